/*
 * Stand-in for the billing SDK's launch-limited trial, which no registry serves. It always answers
 * unpaid: it counts launches in a record store of its own and, once the trial's launches are used
 * up, puts a plain "trial expired" screen on the MIDlet's display. No key, setting or date passes it.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TrialOnLaunches {

    private static final int TRIAL_LAUNCHES = 5;
    private static final String STORE_NAME = "TrialLaunches";
    /**
     * Set once this run's launch has been counted and passed.
     */
    private static boolean checked = false;

    private TrialOnLaunches() {
    }

    /**
     * Counts this run's launch unless it is already checked. Returns true, with the expired screen
     * shown, when the trial's launches were used up before this one.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        int used = TRIAL_LAUNCHES;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(new byte[] {0}, 0, 1);
                }
                used = store.getRecord(1)[0];
                if (!checked && used < TRIAL_LAUNCHES) {
                    store.setRecord(1, new byte[] {(byte) (used + 1)}, 0, 1);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // A store that cannot be read leaves the trial counted as used up.
        }
        if (used >= TRIAL_LAUNCHES) {
            Form expired = new Form("Trial expired");
            expired.append("The trial's " + TRIAL_LAUNCHES + " launches are used up.");
            Display.getDisplay(midlet).setCurrent(expired);
            return true;
        }
        return false;
    }

    public static void setIsCheckedExpiration() {
        checked = true;
    }
}
