/*
 * Plays tasks to their ends on one shared start, with Random reseeded with 7 before each test.
 * Walking into the flag finishes a task, adds a bonus, shows the stats and saves the next task's
 * index in record 8. The sixth task ends in victory, and losing the last soldier ends in failure.
 * Restart starts the game again over the same record store, so a saved task must survive it.
 */
package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TaskEndTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void sameDice() {
        Phone.level.random = new Random(7);
    }

    /** Puts the player left of the flag and walks into it. */
    static void walkIntoTheFlag() {
        // Tile (16, 17) in pixels lies left of the flag; twenty frames right reach it, and settle
        // plays out the transition to the stats screen.
        Phone.player().posX = 16 * 16;
        Phone.player().posY = 17 * 16;
        Phone.hold(-4, 20);
        Phone.settle();
    }

    static int savedTask() {
        // Record 8 holds the saved task index, read with the same find-then-get used for scores.
        Phone.canvas.recordStore.findScoreRecord(8);
        return Phone.canvas.recordStore.getScore();
    }

    @Test
    public void reachingTheFlagAddsTheBonusShowsTheStatsAndSavesTheNextTask() {
        Phone.newGame();
        // With 3 kills for 4 shots set beforehand, the bonus comes to 1500 over the score before.
        Level.killCount = 3;
        Level.shotsFired = 4;
        int before = Level.score;
        walkIntoTheFlag();
        // State 11 is the stats screen.
        assertEquals(11, Phone.canvas.state);
        assertEquals("3 kills for 4 shots", 1500, Level.score - before);
        Phone.Frame stats = Phone.frame();
        assertEquals("开火 : 4", stats.text("开火"));
        assertEquals("杀死敌人 : 3", stats.text("杀死敌人"));
        assertNotNull(stats.text("用时 : 0:"));
        assertEquals("得分 : 1500", stats.text("得分"));
        // '5' (53) leaves the stats; after settle, task two's briefing shows and record 8 holds 1,
        // the next task's index.
        Phone.press(53);
        Phone.settle();
        assertEquals(5, Phone.canvas.state);
        assertNotNull(Phone.frame().text("任务二"));
        assertEquals(1, savedTask());
    }

    @Test
    public void afterTheSixthTaskComesTheVictoryScreen() {
        // savedLevel 5 makes continue open the sixth task, index 5; finishing it leads to state 2
        // with the victory text and saves 6.
        Level.savedLevel = 5;
        Phone.continueGame();
        assertNotNull(Phone.frame().text("任务六"));
        Phone.press(Phone.fire());
        Phone.untilPlay();
        walkIntoTheFlag();
        Phone.press(53);
        Phone.settle();
        assertEquals(2, Phone.canvas.state);
        assertNotNull(Phone.frame().text("我们胜利了"));
        assertEquals(6, savedTask());
    }

    @Test
    public void whenTheLastSoldierDiesTheTaskFailsAndTheScoreIsKept() {
        Phone.newGame();
        GameCanvas.difficulty = 2;
        Level.score = 300;
        // Health 5 and the friendly marine at life 0 leave the player as the last soldier, so the
        // hostile's shot ends the task.
        Phone.player().life = 5;
        Phone.level.units[Phone.unit(Level.marineType, Level.viperType)].life = 0;
        Phone.hostileShootsAtThePlayer();
        Phone.settle();
        assertEquals(2, Phone.canvas.state);
        assertNotNull(Phone.frame().text("你的任务失败"));
        Phone.press(53);
        // A key on the failure screen goes straight to the main menu without settle, and the 300
        // scored is kept as difficulty 2's best.
        assertEquals(4, Phone.canvas.state);
        Phone.canvas.recordStore.findScoreRecord(2);
        assertEquals(300, Phone.canvas.recordStore.getScore());
    }

    @Test
    public void continueResumesTheSavedTaskAfterTheGameStartsAgain() throws Exception {
        Phone.level.currentLevel = 3;
        // saveProgress stores index 3, and savedLevel is cleared so that continue can find 3 only
        // in the store after the restart.
        Phone.canvas.saveProgress();
        Level.savedLevel = 0;
        Phone.restart();
        Phone.continueGame();
        assertEquals(3, Level.currentLevel);
        assertNotNull(Phone.frame().text("任务四"));
    }

    @Test
    public void aSavedTaskPastTheLastOneContinuesAtTaskOne() throws Exception {
        // Index 6 lies past the last task, index 5, so continue starts over at task one, index 0.
        Phone.level.currentLevel = 6;
        Phone.canvas.saveProgress();
        Phone.restart();
        Phone.continueGame();
        assertEquals(0, Level.currentLevel);
        assertNotNull(Phone.frame().text("任务一"));
    }
}
