/*
 * Opens the launcher through Screen and, unless the activity already finished during setup (as
 * when it goes straight into the game), waits for the sync to settle, prints the three status
 * lines and the button states, and taps play when it is enabled. The last line always prints, and
 * shows null when no activity was started.
 */
package com.dordenix.tghm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (not a test): opens the launcher activity, prints the settled screen, taps VÀO GAME NGAY. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Screen screen = Screen.open();
        System.out.println("manifest: " + System.getProperty("tghm.manifest.url"));
        if (!screen.activity.isFinishing()) {
            screen.settle();
            System.out.println("version:  " + screen.version());
            System.out.println("status 1: " + screen.status1());
            System.out.println("status 2: " + screen.status2());
            System.out.println("THỬ LẠI shown: " + screen.retryShown()
                    + "; VÀO GAME NGAY enabled: " + screen.play().isEnabled());
            if (screen.play().isEnabled()) {
                System.out.println("tapping VÀO GAME NGAY");
                screen.play().performClick();
            }
        }
        System.out.println("finishing: " + screen.activity.isFinishing() + "; started: " + screen.started());
    }
}
