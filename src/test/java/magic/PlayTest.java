/*
 * Plays task 1 through Phone on one shared start. Each test begins a new game and then sets units'
 * health, place or heading directly. It steps frames and checks the units, Level's counters and
 * the painted frame. Random is reseeded with 7 before every test so the level's rolls repeat.
 * Level's counters and GameCanvas statics such as sounds and soundEnabled are shared by all tests,
 * so the tune test sets soundEnabled back on at its end.
 */
package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import com.nokia.mid.sound.Sound;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    static GameCanvas canvas;
    static Level level;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
        level = Phone.level;
    }

    @Before
    public void sameDice() {
        // A fresh Random(7) gives every run the same rolls, and the hostile positions checked
        // below depend on them.
        level.random = new Random(7);
    }

    @Test
    public void newGameShowsTaskOnesBriefingAndAnyKeyStartsItsMap() {
        // Fire on entry 1 and settle bring up task 1's briefing, state 5.
        Phone.toMenu();
        Phone.press(Phone.fire());
        Phone.settle();
        assertEquals(5, canvas.state);
        assertNotNull(Phone.frame().text("任务一"));
        // '5' (53) serves as any key to leave the briefing; up to 100 ticks follow until
        // screenMode turns to play.
        Phone.press(53);
        for (int i = 0; i < 100 && canvas.screenMode != Main.playMode; i++) {
            Phone.tick(1);
        }
        assertEquals(0, Level.currentLevel);
        Sprite player = Phone.player();
        assertEquals(Level.marineType, player.type);
        // Positions are in pixels at 16 per tile, so the player starts on tile (3, 3), at 48, 48.
        assertEquals(3 * 16, player.posX);
        assertEquals(3 * 16, player.posY);
        StringBuilder hostiles = new StringBuilder();
        for (int slot = 0; slot < Level.unitSlots; slot++) {
            Sprite unit = level.units[slot];
            if (unit.life > 0 && unit.side == Level.audiType) {
                assertEquals(Level.boneType, unit.type);
                // Each live hostile is written down by tile, so a posX of 240 gives 15; with seed
                // 7 the two stand on tiles (15, 14) and (16, 16).
                hostiles.append(unit.posX / 16).append(',').append(unit.posY / 16).append(' ');
            }
        }
        assertEquals("15,14 16,16 ", hostiles.toString());
        Phone.Frame frame = Phone.frame();
        assertNotNull(frame.text("准备接受新的挑战吧"));
        // The play view draws the clock at 0:00, health at 100 and the score at 0.
        assertTrue("time", frame.texts.contains("0:00"));
        assertTrue("health", frame.texts.contains("100"));
        assertTrue("score", frame.texts.contains("0"));
    }

    @Test
    public void arrowsAndDigitsMoveThePlayerTheViewFollowsAndWallsStopIt() {
        Phone.newGame();
        Sprite player = Phone.player();
        int x = player.posX;
        // -4 moves right, -3 left, '8' (56) down and '6' (54) right; each hold keeps the key down
        // for that many ticks, and ten ticks move more than 10 pixels.
        Phone.hold(-4, 10);
        assertTrue("right", player.posX > x + 10);
        x = player.posX;
        Phone.hold(56, 10);
        assertTrue("8 goes down", player.posY > 3 * 16 + 10);
        Phone.hold(54, 20);
        assertTrue("6 goes right", player.posX > x + 20);
        // A further move right changes the world x but not the screen x of the mark, so the view
        // scrolls along with the player.
        int screenX = selectMarkX();
        int worldX = player.posX;
        Phone.hold(-4, 5);
        assertTrue(player.posX > worldX);
        assertEquals("the view keeps the player in place", screenX, selectMarkX());
        // Eighty frames left would carry the player well past the map's start, but it stops at x
        // 16, one tile in, against the wall.
        Phone.hold(-3, 80);
        assertEquals(16, player.posX);
    }

    /** Where the player's selection mark is drawn on the screen. */
    static int selectMarkX() {
        Phone.Frame frame = Phone.frame();
        // effectImages[8][0] is the selection mark; its index in the frame's image list gives its
        // place, whose first value is the screen x.
        return frame.places.get(frame.images.indexOf(level.effectImages[8][0]))[0];
    }

    @Test
    public void fireShootsOverFriendsAndAKillRaisesKillCountAndScore() {
        Phone.newGame();
        Sprite player = Phone.player();
        // Heading 4 aims the shot at the units placed to the player's right.
        player.heading = 4;
        int friend = Phone.unit(Level.marineType, Level.viperType);
        int hostile = Phone.unit(Level.boneType, Level.audiType);
        // Both are left under the health at which units act, so they stand still.
        level.units[friend].life = 9;
        level.units[hostile].life = 9;
        // The friend sits 24 pixels and the hostile 48 pixels to the right on the same row, so the
        // shot crosses the friend first.
        Phone.place(friend, player.posX + 24, player.posY);
        Phone.place(hostile, player.posX + 48, player.posY);
        // One frame of fire sends the shot and ten more let it travel and land.
        Phone.hold(Phone.fire(), 1);
        Phone.tick(10);
        assertEquals(1, Level.shotsFired);
        // The friend keeps its 9 because the shot passes over friends, while the hostile's 9 is
        // used up, which counts one kill and 20 points.
        assertEquals(9, level.units[friend].life);
        assertEquals(0, level.units[hostile].life);
        assertEquals(1, Level.killCount);
        assertEquals(20, Level.score);
        // '*' (42) fires as well, which brings shotsFired to 2.
        Phone.hold(42, 1);
        assertEquals("'*' shoots too", 2, Level.shotsFired);
    }

    @Test
    public void aShotThatDoesNotKillHurtsOnce() {
        Phone.newGame();
        // The cooldown of a shot from an earlier test runs out first.
        Phone.tick(8);
        Phone.player().heading = 4;
        // Shots of 3 against a hostile of 9, which is under the health at which units act.
        Phone.player().damage = 3;
        int hostile = Phone.unit(Level.boneType, Level.audiType);
        level.units[hostile].life = 9;
        Phone.place(hostile, Phone.player().posX + 48, Phone.player().posY);
        Phone.hold(Phone.fire(), 1);
        Phone.tick(10);
        // 9 minus one hit of 3 leaves 6; ten frames with the shot near the hostile still count one
        // hit only.
        assertEquals(6, level.units[hostile].life);
    }

    @Test
    public void aViperFiringRightAtTheMapsEdgeShootsOn() {
        Phone.newGame();
        int vehicle = Phone.unit(Level.viperType, Level.viperType);
        // '0' (48) boards the empty viper beside the player, which then becomes the player; it is
        // moved two tiles from the map's right edge on row 10.
        Phone.hold(48, 1);
        assertEquals(vehicle, Level.playerIndex);
        Phone.place(vehicle, (Level.mapWidth - 2) * 16, 10 * 16);
        Phone.player().heading = 4;
        // The shell leaves and is tested for hits within this frame, painted here so that a fault
        // reaches the test.
        canvas.keyPressed(Phone.fire());
        Phone.frame();
        canvas.keyReleased(Phone.fire());
        // The shot is counted even though the shell starts at the map's edge.
        assertEquals(1, Level.shotsFired);
    }

    @Test
    public void hostileShotsHurtThePlayer() {
        Phone.newGame();
        Phone.hostileShootsAtThePlayer();
        // The player starts at 100 health, so any hit shows as less.
        assertTrue(Phone.player().life < 100);
    }

    @Test
    public void zeroClimbsIntoTheEmptyVehicleBesideThePlayerAndOutAgain() {
        Phone.newGame();
        int marine = Level.playerIndex;
        int vehicle = Phone.unit(Level.viperType, Level.viperType);
        // crew counts who is inside: 0 for the empty viper and 1 once the player climbs in, while
        // the marine it came from drops to life 0.
        assertEquals(0, level.units[vehicle].crew);
        Phone.hold(48, 1);
        assertEquals(vehicle, Level.playerIndex);
        assertEquals(1, level.units[vehicle].crew);
        assertEquals(0, level.units[marine].life);
        // Two ticks pass before the second '0'; getting out gives a marine with 100 health and
        // sets the viper's crew back to 0.
        Phone.tick(2);
        Phone.hold(48, 1);
        assertEquals(0, level.units[vehicle].crew);
        assertEquals(Level.marineType, Phone.player().type);
        assertEquals(100, Phone.player().life);
    }

    @Test
    public void poundHandsControlToTheFriendInView() {
        Phone.newGame();
        int friend = Phone.unit(Level.marineType, Level.viperType);
        // '#' (35) and one tick hand both player control and the camera to the friendly marine.
        Phone.press(35);
        Phone.tick(1);
        assertEquals(friend, Level.playerIndex);
        assertEquals(friend, Level.cameraTarget);
    }

    @Test
    public void walkingOntoTheMedikitHealsUpTo120AndLeavesSand() {
        Phone.newGame();
        Sprite player = Phone.player();
        // tileImages[104] is the medikit, drawn at the start; forty frames right walk onto it,
        // raise life to 120, and leave the tile undrawn.
        assertTrue(Phone.frame().images.contains(level.tileImages[104]));
        Phone.hold(-4, 40);
        assertEquals(120, player.life);
        assertFalse(Phone.frame().images.contains(level.tileImages[104]));
    }

    @Test
    public void hostilesOffScreenGetRedMarkersAtTheViewsEdge() {
        Phone.newGame();
        Phone.Frame frame = Phone.frame();
        int red = 0;
        for (int i = 0; i < frame.images.size(); i++) {
            // effectImages[5][0] is the red marker; each one sits at viewWidth - 4 on the right
            // edge, and there is one for each of the map's two hostiles.
            if (frame.images.get(i) == level.effectImages[5][0]) {
                assertEquals(Level.viewWidth - 4, frame.places.get(i)[0]);
                red++;
            }
        }
        assertEquals(2, red);
    }

    @Test
    public void leftSoftKeyPausesResumeReturnsToPlayAndQuitToTheMenu() {
        Phone.newGame();
        // The left soft key (-6) opens the pause menu, state 1. Fire resumes play, while -6 again,
        // down (-2) and fire pick the next entry and return to the main menu.
        Phone.press(-6);
        Phone.settle();
        assertEquals(1, canvas.state);
        assertNotNull(Phone.frame().text("游戏暂停"));
        Phone.press(Phone.fire());
        Phone.untilPlay();
        assertEquals(Main.playMode, canvas.screenMode);
        Phone.press(-6);
        Phone.settle();
        Phone.press(-2);
        Phone.press(Phone.fire());
        assertEquals(4, canvas.state);
    }

    @Test
    public void losingTheScreenInPlayOpensThePauseMenu() throws Exception {
        Phone.newGame();
        Display display = Display.getDisplay(canvas.midlet);
        // A Form made current takes the screen from the canvas, as a call would; setting the
        // canvas back and sleeping 200 ms give the emulator's display time to switch before
        // settle.
        display.setCurrent(new Form("call"));
        display.setCurrent(canvas);
        Thread.sleep(200);
        Phone.settle();
        assertEquals(Main.menuMode, canvas.screenMode);
        assertNotNull(Phone.frame().text("游戏暂停"));
    }

    /** Stands in the speaker's place to see what the game asks of its tune. */
    static class Speaker extends Sound {
        /**
         * Counts of play and stop calls. The stub Sound's constructor ignores its arguments, so an
         * empty array serves.
         */
        int plays;
        int stops;

        Speaker() {
            super(new byte[0], 1);
        }

        public void play(int loops) {
            plays++;
        }

        public void stop() {
            stops++;
        }
    }

    @Test
    public void theTitleTuneStartsWithPlayOnlyWhenSoundIsOnAndMenusStopIt() {
        Speaker tune = new Speaker();
        // The counting speaker takes the place of the first entry of GameCanvas.sounds, the tune
        // started when play begins.
        GameCanvas.sounds[0] = tune;
        GameCanvas.soundEnabled = true;
        Phone.newGame();
        // One play happens by the time play runs, and the pause menu stops it. With soundEnabled
        // false, resuming and five more frames add no play.
        assertEquals(1, tune.plays);
        Phone.press(-6);
        Phone.settle();
        assertTrue("the pause menu stops the tune", tune.stops > 0);
        GameCanvas.soundEnabled = false;
        Phone.press(Phone.fire());
        Phone.untilPlay();
        Phone.tick(5);
        assertEquals("not again with sound off", 1, tune.plays);
        // soundEnabled is static and shared by later tests, so it is switched back on.
        GameCanvas.soundEnabled = true;
    }
}
