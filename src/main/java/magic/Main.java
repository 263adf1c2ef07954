/*
 * Runs the game as a MIDP MIDlet. The constructor creates the shared GameCanvas, sets its state to
 * 13 and its mode to menuMode, and shows it. startApp runs the TrialOnLaunches check until it
 * passes once and returns early while that check reports expiry. destroyApp clears the display,
 * stops the canvas timer and then notifies the platform.
 */
package magic;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet implements CommandListener {
    /**
     * These values are compared with GameCanvas.state and screenMode, so changing one changes
     * which branch the update task takes.
     */
    public static int startState = 99;
    public static int menuMode = 1;
    public static int playMode = 0;
    private static boolean isMasTrialStarted = false;
    
    public static GameCanvas gameCanvas;    
    Display display;

    public void mas_startAppienwpkdoz() {
    }

    public Main() {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
        gameCanvas.state = 13;
        // The update task advances game state only while screenMode differs from playMode, so
        // starting at menuMode keeps it running.
        gameCanvas.screenMode = menuMode;
        display.setCurrent(gameCanvas);
    }

    protected void startApp() throws MIDletStateChangeException {
        // The flag is static, so after one passing check, later startApp calls on resume skip the
        // trial check.
        if (!isMasTrialStarted) {
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            }
            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
            
        }
        mas_startAppienwpkdoz();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean arg0) {
        try {
            display.setCurrent(null);
            gameCanvas.stopTimer(); 
            notifyDestroyed();
        } catch (Exception e) {
            System.out.println("here");
        }
    }

    public void commandAction(Command c, Displayable d) {
    }
}
