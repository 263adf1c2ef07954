package magic;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts magic.Main the way the README's headless start does (MicroEmulator, memory record store)
 * and drives it as a player would: frames are the update task's ticks, each painted through the
 * emulator's display, and keys go to the canvas. One start per JVM; surefire forks one per class.
 */
final class Phone {

    static final String[] HEADLESS = {"--rms", "memory", "--appclassloader", "system", "magic.Main"};
    static GameCanvas canvas;
    static Level level;

    private Phone() {
    }

    /**
     * Launches the MIDlet and waits, with its own timer running, until the main menu is up. The timer
     * is then stopped (and kept, so paint does not start another) so that tests step the frames, and
     * the menu is stepped until it takes keys.
     */
    static GameCanvas start() throws Exception {
        Headless.main(HEADLESS);
        return awaitMenu();
    }

    /** Exits through the menu's last entry, then starts the game again with the same record store. */
    static GameCanvas restart() throws Exception {
        toMenu();
        press(-1);
        press(fire());
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return awaitMenu();
    }

    private static GameCanvas awaitMenu() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while ((Main.gameCanvas == null || Main.gameCanvas == canvas || Main.gameCanvas.state != 4
                || Main.gameCanvas.timer == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // A start in a running emulator may post its first paint to the display it replaces;
            // ask again, as the emulator's window does when it is shown.
            if (Main.gameCanvas != null && Main.gameCanvas.timer == null) {
                Main.gameCanvas.repaint();
            }
        }
        canvas = Main.gameCanvas;
        level = canvas.gameState;
        canvas.timer.cancel();
        Thread.sleep(200);
        canvas.serviceRepaints();
        settle();
        return canvas;
    }

    static Displayable current() {
        return Display.getDisplay(canvas.midlet).getCurrent();
    }

    /** One timer tick: the update task runs and the frame it asks for is painted. */
    static void tick(int count) {
        for (int i = 0; i < count; i++) {
            new GameUpdateTask(canvas).run();
            canvas.serviceRepaints();
        }
    }

    /** Ticks until the menus take keys again after a transition. */
    static void settle() {
        for (int i = 0; i < 200 && (canvas.inputPending == 1 || canvas.inputCooldown <= canvas.screenWidth / 2 - 5); i++) {
            tick(1);
        }
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** A key held down for the given number of frames. */
    static void hold(int keyCode, int frames) {
        canvas.keyPressed(keyCode);
        tick(frames);
        canvas.keyReleased(keyCode);
    }

    static int fire() {
        return canvas.getKeyCode(Canvas.FIRE);
    }

    /** Back at the main menu with the first entry chosen, as after quitting a task. */
    static void toMenu() {
        canvas.switchScreen(4);
        canvas.menuCursor = 1;
        settle();
    }

    /** From the main menu: entry 1, then a key on the briefing; ticks until task 1 is in play. */
    static void newGame() {
        toMenu();
        press(fire());
        settle();
        press(fire());
        untilPlay();
    }

    /** Ticks until play runs: out of the menus and past the opening message. */
    static void untilPlay() {
        for (int i = 0; i < 200 && (canvas.screenMode != Main.playMode || canvas.messageDone != 1); i++) {
            tick(1);
        }
    }

    static Sprite player() {
        return level.units[Level.playerIndex];
    }

    /** The first live unit of the given type and side other than the player. */
    static int unit(byte type, byte side) {
        for (int slot = 0; slot < Level.unitSlots; slot++) {
            Sprite unit = level.units[slot];
            if (slot != Level.playerIndex && unit.life > 0 && unit.type == type && unit.side == side) {
                return slot;
            }
        }
        return -1;
    }

    static void place(int slot, int x, int y) {
        level.units[slot].posX = x;
        level.units[slot].posY = y;
    }

    /**
     * The first hostile, left under the health at which units act so it stands still, is put to the
     * player's right, facing it, with a shot armed; the shot is given ten frames to land.
     */
    static void hostileShootsAtThePlayer() {
        int hostile = unit(Level.boneType, Level.audiType);
        level.units[hostile].life = 9;
        level.units[hostile].heading = 12;
        level.units[hostile].cooldown = Level.boneCooldown;
        place(hostile, player().posX + 40, player().posY);
        tick(10);
    }

    /** From the main menu, entry 2 to the saved task's briefing. */
    static void continueGame() {
        toMenu();
        press(-2);
        press(fire());
        settle();
    }

    /** One more frame, painted into a Graphics that keeps what is drawn. */
    static Frame frame() {
        Frame frame = new Frame();
        canvas.paint(frame);
        return frame;
    }

    static final class Frame extends Graphics {
        final List<String> texts = new ArrayList<String>();
        final List<Image> images = new ArrayList<Image>();
        final List<int[]> places = new ArrayList<int[]>();

        public void setFont(javax.microedition.lcdui.Font font) {
        }

        public void setColor(int rgb) {
        }

        public void setColor(int red, int green, int blue) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawString(String text, int x, int y, int anchor) {
            texts.add(text);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            if (image == null) {
                throw new NullPointerException("no image");
            }
            images.add(image);
            places.add(new int[] {x, y});
        }

        /** The first text drawn that starts with the given words, or null. */
        String text(String start) {
            for (String text : texts) {
                if (text.startsWith(start)) {
                    return text;
                }
            }
            return null;
        }
    }
}
