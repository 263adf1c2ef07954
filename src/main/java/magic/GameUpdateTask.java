package magic;

import java.util.TimerTask;

/**
 * Timer task run once per tick. It advances counters only outside play mode, but always repaints.
 */
class GameUpdateTask extends TimerTask {

    GameCanvas game;

    GameUpdateTask(GameCanvas game){
        this.game = game;
    }

    public void run() {
        if (game.screenMode != Main.playMode) {
            // loadCounter cycles through 0..40 and wraps to 0 after 40.
            GameCanvas.loadCounter++;
            if (GameCanvas.loadCounter > 40) {
                GameCanvas.loadCounter = 0;
            }
            if (game.inputPending != 1) {
                // With no input pending, inputCooldown rises 16 per tick to screenWidth/2-2, then
                // scrollOffset rises to the same cap. Width 128 gives 62. The byte casts hold only
                // for widths up to 258.
                if (game.inputCooldown < game.screenWidth / 2 - 2) {
                    game.inputCooldown += 16;
                }
                if (game.inputCooldown >= game.screenWidth / 2 - 2) {
                    game.inputCooldown = (byte) (game.screenWidth / 2 - 2);
                    game.scrollOffset += 16;
                }
                if (game.scrollOffset > game.screenWidth / 2 - 2) {
                    game.scrollOffset = (byte) (game.screenWidth / 2 - 2);
                }
            } else {
                // Pending input drains inputCooldown by 26 per tick until it is below
                // -(width/2)+3. It then clears, and in startState it also switches to play.
                if (game.inputCooldown < -(game.screenWidth / 2) + 3) {
                    if (game.state == Main.startState) {
                        game.screenMode = Main.playMode;
                    }
                    game.inputPending = 0;
                } else {
                    game.inputCooldown -= 26;
                    game.scrollOffset -= 16;
                }
            }
            if (game.state == 0 && game.inputPending != 1) {
                // idleTicks climbs 6 per tick and clamps at 64.
                if (game.idleTicks < 64 && game.idleTicks < game.screenHeight - 64) {
                    game.idleTicks += 6;
                } else {
                    game.idleTicks = 64;
                }
            }
            if (game.idleTicks > -40 && game.inputPending == 1) {
                game.idleTicks -= 16;
            }
        }
        game.repaint();
    }
}
