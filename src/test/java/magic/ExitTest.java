/*
 * Up from the first menu entry wraps to the last; firing it must clear the update timer and make
 * another MIDlet current.
 */
package magic;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void theLastEntryStopsTheTimerAndEndsTheMidlet() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.press(-1);
        Phone.press(Phone.fire());
        assertNull(canvas.timer);
        assertNotSame(canvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
