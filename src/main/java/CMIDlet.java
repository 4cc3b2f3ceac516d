/*
 * Creates the game canvas on the first start and resumes it on later starts; pausing only asks for
 * a redraw, and destroying releases the canvas's resources before reporting the MIDlet destroyed.
 */
import javax.microedition.midlet.MIDlet;

public final class CMIDlet extends MIDlet {

    public static CMIDlet instance;

    // the game canvas, once started
    public static GameCanvas mainScreen = null;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (mainScreen == null) {
            mainScreen = new GameCanvas();
        } else {
            mainScreen.resumeDisplay();
        }
    }

    protected void pauseApp() {
        GameCanvas.requestRedraw();
    }

    public void destroyApp(boolean unconditional) {
        mainScreen.releaseResources();
        notifyDestroyed();
    }
}
