/*
 * Drives the main menu through Phone on one shared start. The cursor wraps between the first and
 * seventh entries, fire and other keys open entries, and the right soft key returns to state 4,
 * the main menu. Each test begins at the menu through toMenu or choose. The record store and
 * static fields such as GameCanvas.difficulty carry over from one test to the next.
 */
package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
    }

    /** From the main menu, down to the given entry and chosen with the given key. */
    static void choose(int entry, int key) {
        // toMenu leaves entry 1 under the cursor, so entry minus one presses of down (-2) reach
        // the wanted entry; entry 4, for example, takes three presses.
        Phone.toMenu();
        for (int i = 1; i < entry; i++) {
            Phone.press(-2);
        }
        Phone.press(key);
        // Ticks through the transition so that the new screen takes keys and its frame shows its
        // final content.
        Phone.settle();
    }

    static void back() {
        Phone.press(-7);
        Phone.settle();
        // Every screen that back leaves must land on state 4, the main menu.
        assertEquals(4, canvas.state);
    }

    static int cursorY() {
        Phone.Frame frame = Phone.frame();
        // Finds the cursor image object in the frame's image list and returns the y it was drawn
        // at; the menu frame must draw that image, or indexOf gives -1 and get throws.
        return frame.places.get(frame.images.indexOf(Phone.level.cursorImage))[1];
    }

    @Test
    public void upAndDownWrapTheCursorAndFireStarPoundOrLeftSoftKeyChoose() {
        Phone.toMenu();
        int first = cursorY();
        Phone.press(-1);
        // From entry 1, up (-1) wraps to entry 7, and down then wraps back to 1 with the cursor
        // drawn where it started.
        assertEquals(7, canvas.menuCursor);
        assertTrue("the cursor image moves beside the chosen entry", cursorY() > first);
        Phone.press(-2);
        assertEquals(1, canvas.menuCursor);
        assertEquals(first, cursorY());
        // The fire key's code, '*' (42), '#' (35) and the left soft key (-6) must each open entry
        // 4, state 101.
        int[] keys = {Phone.fire(), 42, 35, -6};
        for (int key : keys) {
            choose(4, key);
            assertEquals("key " + key, 101, canvas.state);
        }
    }

    @Test
    public void settingsCycleTheDifficultyAndToggleTheSound() {
        GameCanvas.difficulty = 1;
        GameCanvas.soundEnabled = true;
        // Entry 3 opens the settings, state 102: the first line shows the difficulty and the
        // second the sound.
        choose(3, Phone.fire());
        assertEquals(102, canvas.state);
        assertNotNull(Phone.frame().text("难度 简单"));
        // Each fire on the difficulty line steps it from 1 to 2 to 3, and the third fire wraps it
        // back to 1.
        Phone.press(Phone.fire());
        assertNotNull(Phone.frame().text("难度 中等"));
        Phone.press(Phone.fire());
        assertNotNull(Phone.frame().text("难度 噩梦"));
        Phone.press(Phone.fire());
        assertEquals(1, GameCanvas.difficulty);
        // Down moves to the sound line, where each fire flips soundEnabled and its label.
        Phone.press(-2);
        Phone.press(Phone.fire());
        assertFalse(GameCanvas.soundEnabled);
        assertNotNull(Phone.frame().text("声音 关"));
        Phone.press(Phone.fire());
        assertTrue(GameCanvas.soundEnabled);
        back();
    }

    @Test
    public void aboutAndHelpShowTheirTextsAndTheRightSoftKeyGoesBack() {
        choose(4, Phone.fire());
        assertNotNull(Phone.frame().text("发行单位"));
        back();
        choose(5, Phone.fire());
        assertNotNull(Phone.frame().text("按#键可切换当前控制人物"));
        back();
    }

    @Test
    public void highScoresShowTheBestOfEachDifficultyFromTheRecordStore() {
        ScoreStore store = canvas.recordStore;
        // saveSettings picks the difficulty whose best the next saveScore writes: 120 goes to
        // difficulty 1 and 4500 to difficulty 3.
        store.saveSettings(1);
        store.saveScore(120, 0);
        store.saveSettings(3);
        store.saveScore(4500, 0);
        // Entry 6 opens the high scores, state 9, with one line per difficulty.
        choose(6, Phone.fire());
        assertEquals(9, canvas.state);
        Phone.Frame frame = Phone.frame();
        assertEquals("简单 :120", frame.text("简单"));
        assertEquals("中等 :0", frame.text("中等"));
        assertEquals("噩梦 :4500", frame.text("噩梦"));
        back();
    }

    @Test
    public void onlyAHigherScoreReplacesTheBestOfItsDifficulty() {
        ScoreStore store = canvas.recordStore;
        // findScoreRecord places the store on difficulty 1's record so that getScore reads its
        // best, which is kept to show that another difficulty is left alone.
        store.findScoreRecord(1);
        int easy = store.getScore();
        GameCanvas.difficulty = 2;
        Level.score = 800;
        // saveScore writes Level.score under the current difficulty only when it is higher: 800 is
        // stored, 300 leaves 800, and 900 replaces it.
        canvas.saveScore();
        Level.score = 300;
        canvas.saveScore();
        store.findScoreRecord(2);
        assertEquals(800, store.getScore());
        Level.score = 900;
        canvas.saveScore();
        store.findScoreRecord(2);
        assertEquals(900, store.getScore());
        store.findScoreRecord(1);
        assertEquals("another difficulty keeps its own", easy, store.getScore());
    }

    @Test
    public void keysAreDroppedUntilTheLastTransitionHasPlayedOut() {
        Phone.toMenu();
        // Fire on entry 1 opens the briefing, state 5, while its transition is still playing.
        Phone.press(Phone.fire());
        assertEquals(5, canvas.state);
        // The key is pressed before settle, while the transition still runs, so state 5 must stay.
        Phone.press(42);
        assertEquals("dropped while the briefing comes in", 5, canvas.state);
        Phone.settle();
        // Once settled, the same key leaves the briefing for Main.startState.
        Phone.press(42);
        assertEquals(Main.startState, canvas.state);
    }
}
