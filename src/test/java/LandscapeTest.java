import javax.microedition.lcdui.Display;

import org.junit.Test;

public class LandscapeTest {

    /**
     * Set on the display's event thread and polled from the test thread.
     */
    private static boolean served = false;

    @Test
    public void aLandscapeScreenShowsOnlyTheMessageAndThePhoneGoesOn() {
        // A 320 by 240 display is wider than it is tall.
        Phone.start("--resizableDevice", "320", "240");
        // the display starts white until the canvas paints its black background
        Phone.waitFor(() -> Phone.pixel(5, 5) == 0);
        // white letters of the message's first line on black
        Phone.waitFor(() -> {
            for (int x = 0; x < 300; x++) {
                if (Phone.pixel(x, 55) == 0xffffff) {
                    return true;
                }
            }
            return false;
        });
        // the phone's event thread, which shows screens and delivers keys, still runs
        Display.getDisplay(CMIDlet.instance).callSerially(() -> served = true);
        Phone.waitFor(() -> served);
    }
}
