import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// Starts the real MIDlet once in this test JVM, on MicroEmulator with no window, and works it.
final class Phone {

    static void start() {
        start("--device", "org/microemu/device/large/device.xml");
    }

    static void start(String option, String... values) {
        // The MIDlet starts only once per JVM; later calls only wait for its canvas.
        if (CMIDlet.mainScreen == null) {
            // Example: start("--resizableDevice", "320", "240") gives five arguments, with the
            // MIDlet class name last.
            String[] args = new String[values.length + 3];
            args[0] = "--usesystemclassloader";
            args[1] = option;
            System.arraycopy(values, 0, args, 2, values.length);
            args[args.length - 1] = "CMIDlet";
            // Runs on its own thread so that the test goes on while the emulator runs.
            new Thread(() -> Headless.main(args)).start();
        }
        waitFor(() -> CMIDlet.mainScreen != null && CMIDlet.mainScreen.isShown());
        // the emulator makes its display image on the first paint, which may come a little later
        waitFor(() -> display() != null);
    }

    // fires a screen's event, as a command does, and waits until the game loop has built it
    static void open(int screen) {
        Engine.fireEvent(screen);
        // Two passes: the first may have already been under way when the event was queued, and so
        // may miss it.
        frame();
        frame();
    }

    // presses a key as MicroEmulator sends it and waits until the game loop has handled it
    static void press(int keyCode) {
        // Waits until the previous key has been taken before pressing another one.
        waitFor(() -> GameCanvas.keyReady);
        CMIDlet.mainScreen.keyPressed(keyCode);
        waitFor(() -> GameCanvas.keyReady);
        frame();
    }

    static void tap(Widget w) {
        Rect r = w.getScreenBounds(null, true);
        waitFor(() -> GameCanvas.keyReady);
        // One pixel inside the top-left corner, because the hit test leaves out the right and
        // bottom edges.
        CMIDlet.mainScreen.pointerPressed(r.left + 1, r.top + 1);
        waitFor(() -> GameCanvas.keyReady);
        frame();
    }

    // waits for the end of a whole pass of the game loop
    static void frame() {
        // Cleared here; the game loop sets it again at the end of a pass.
        GameCanvas.keyReady = false;
        waitFor(() -> GameCanvas.keyReady);
    }

    static void waitFor(BooleanSupplier done) {
        // Gives up after 10 seconds, checking every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Image display() {
        return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        display().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static String text(Widget w) {
        // Decoded with the platform charset, which suits ASCII text.
        return new String(w.text);
    }
}
