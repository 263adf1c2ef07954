/*
 * A fresh start passes the trial and shows the main menu, state 4, on the display, with entry 1
 * chosen and the cursor image loaded.
 */
package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void startPassesTheTrialAndOpensTheMainMenu() throws Exception {
        GameCanvas canvas = Phone.start();
        assertEquals(4, canvas.state);
        assertSame(canvas, Phone.current());
        assertEquals(1, canvas.menuCursor);
        assertNotNull(canvas.gameState.cursorImage);
    }
}
