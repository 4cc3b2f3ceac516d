/*
 * Starts the MIDlet, presses key code -7 once the game loop takes keys, and checks that the loop
 * finishes, the image cache is cleared and the emulator stops running this MIDlet.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        Phone.start();
        CMIDlet midlet = CMIDlet.instance;
        Phone.waitFor(() -> GameCanvas.keyReady);
        CMIDlet.mainScreen.keyPressed(-7);
        Phone.waitFor(() -> Engine.images == null);
        assertTrue(GameCanvas.finished);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
