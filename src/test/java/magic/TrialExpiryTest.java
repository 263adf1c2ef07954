package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Each start loads the game afresh through MicroEmulator's own MIDlet class loader, as a new run
 * on the phone would, while the emulator's record store stays.
 */
public class TrialExpiryTest {

    @Test
    public void onceTheTrialsLaunchesAreUsedUpTheGameDoesNotStart() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "magic.Main"});
        MIDlet main = null;
        for (int launch = 1; launch <= 6; launch++) {
            if (main != null) {
                ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            }
            main = awaitStart(main);
            if (launch <= 5) {
                assertTrue("launch " + launch + " passes", trialPassed(main));
                assertEquals("magic.GameCanvas", Display.getDisplay(main).getCurrent().getClass().getName());
            }
        }
        assertEquals("javax.microedition.lcdui.Form", Display.getDisplay(main).getCurrent().getClass().getName());
        assertFalse(trialPassed(main));
    }

    /** Main's own record of a passed check, read across the class loader that loaded this start. */
    private static boolean trialPassed(MIDlet main) throws Exception {
        Field passed = main.getClass().getDeclaredField("isMasTrialStarted");
        passed.setAccessible(true);
        return passed.getBoolean(null);
    }

    /** Waits for the start after the previous one until its check has passed or another screen shows. */
    private static MIDlet awaitStart(MIDlet previous) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        MIDlet midlet = null;
        while (System.currentTimeMillis() < end) {
            midlet = MIDletBridge.getCurrentMIDlet();
            Displayable shown = midlet == previous ? null : Display.getDisplay(midlet).getCurrent();
            if (shown != null && midlet.getClass().getName().equals("magic.Main")
                    && (trialPassed(midlet) || !shown.getClass().getName().equals("magic.GameCanvas"))) {
                break;
            }
            Thread.sleep(20);
        }
        return midlet;
    }
}
