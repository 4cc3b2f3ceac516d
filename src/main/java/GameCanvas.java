/*
 * Drives the game's full-screen canvas. The constructor creates the Engine, makes the canvas
 * current and starts a thread. That thread's run loop repaints, calls Engine.updateFrame and
 * sleeps to hold frames near 50 ms until finished is set. Painting hands off to Engine when the
 * width is 240 and otherwise draws a centred three-line landscape warning. Key and pointer presses
 * become Engine.fireEvent calls, gated by keyReady so at most one press is taken between frames,
 * while hideNotify, showNotify and sizeChanged pause and resume Engine's timer through static
 * flags shared with Engine and SettingsForm.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Both state fields copy Engine's values once when the class loads, so later assignments in
     * Engine are not seen here.
     */
    public static Engine menuState = Engine.menuState;

    public static Engine gameState = Engine.gameState;

    // Engine instance
    public Engine game = null;

    // pause timer variable
    public static long pauseTime;

    public static String landscapeMessage = "This application cannot run in landscape mode. Please switch back to portrait mode";

    /**
     * Refers to the same string; paint takes its line breaks from this copy while measuring the
     * full width from landscapeMessage.
     */
    public static String landscapeMessageCopy = landscapeMessage;

    //frame timing variables
    private static long frameStart, frameTime;

    // set while hidden so the canvas is made current again on resume
    public static boolean needsRedraw = false;

    // stops the game loop when set
    public static boolean finished = false;

    //boolean showing if game is being painted
    public static boolean painting = false;

    //static flag to show if form is displayed
    public static boolean formShown = false;

    //boolean for keeping track of hidden state
    public static boolean wasHidden = false;

    //game thread
    private Thread gameThread;

    //key mappings
    public static boolean alternateKeys = true;
    public static boolean touchControls = true;
    /**
     * Indexed by keyCode minus Canvas.KEY_NUM0 in mapKeyCode, giving the event for each digit that
     * no earlier rule claims.
     */
    public int digitKeyMap[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Cleared by each accepted key or pointer press and set again at the end of every loop pass,
     * so further presses in the same frame are dropped.
     */
    public static boolean keyReady = true;
    public static String prompt = ">";

    public GameCanvas() {
        // intialize variables
        finished = false;
        // Created before the game thread starts, so run never sees game as null on its first pass.
        game = new Engine();

        // maintain active canvas reference
        Engine.activeCanvas = this.game;

        // sets the MIDlet's screen to this canvas
        Display.getDisplay(CMIDlet.instance).setCurrent(this);

        //set to fullscreenmode
        this.setFullScreenMode(true);

        // Started last, after the canvas is current and full screen.
        gameThread = new Thread(this);
        gameThread.start();
    }

    // checks if a redraw is pending and sets the display to
    // the canvas if needed
    public final void resumeDisplay() {
        // Acts once per hide: the flag is cleared before the canvas is made current again.
        if (needsRedraw) {
            needsRedraw = false;
            Display.getDisplay(CMIDlet.instance).setCurrent(this);
            this.setFullScreenMode(true);
        }
    }

    // sets the redraw flag to true
    public static final void requestRedraw() {
        needsRedraw = true;
    }

    public final void sizeChanged(int w, int h) {
        // Any width other than 240 is treated as landscape: the game is paused through hideNotify
        // and a repaint shows the warning, while a width of 240 resumes through showNotify.
        if(this.getWidth() != 240){
            this.hideNotify();
            this.repaint();
            // MicroEmulator calls this before the canvas is current when it starts in landscape,
            // and its serviceRepaints then fails; the repaint is served once the canvas is shown.
            if (this.isShown()) {
                this.serviceRepaints();
            }
        }
        else {
            this.showNotify();
        }
    }

    //main gameplay loop
    public final void run() {
        // Each pass catches Throwable, so a failure in one frame is dropped and the loop carries
        // on.
        while (!finished) {
            try {
                // set frame start timer for the frame duration
                frameStart = System.currentTimeMillis();

                // update and paint the current state
                if (this.isShown()) {
                    
                    // serviceRepaints blocks until paint has run, so the frame is drawn before
                    // updateFrame and, unless paint left painting set, drawn again after it.
                    this.repaint();
                    this.serviceRepaints();
                    game.updateFrame();
                    // paint leaves painting true when it returns from the landscape warning, so
                    // the second repaint is skipped in landscape.
                    if (!painting) {
                        this.repaint();
                        this.serviceRepaints();
                    }
                } else {

                    // While another screen is current, the game state is flushed on every pass and
                    // wasHidden stays set.
                    Engine.flushGameState();
                    wasHidden = true;
                }
                // Requests a collection whenever free heap falls below 100 KB.
                if (Runtime.getRuntime().freeMemory() / 1024 < 100) {
                    System.gc();
                }
                frameTime = System.currentTimeMillis() - frameStart;
                // Pads each frame to 50 ms: a 12 ms frame waits 38 ms, while a frame of 50 ms or
                // more, or a negative time from the clock stepping back, only yields.
                if (frameTime >= 0 && frameTime < 50) {
                    synchronized (this) {
                        this.wait(50 - frameTime);
                    }
                } else {
                    Thread.yield();
                }
                keyReady = true;
            } catch (Throwable e) {
            }
        }
        // Reached only after finished is set, and ends the MIDlet.
        CMIDlet.instance.destroyApp(true);
    }

    // releases the game resources
    public final void releaseResources() {
        // game image data
        for (int i = Engine.images.length - 1; i >= 0; i--) {
            // Each image slot is cleared before the array itself is dropped.
            Engine.images[i] = null;
        }

        //release all resources loaded by this MIDlet
        Engine.feature = null;
        Engine.images = null;
        gameThread = null;
        game = null;
        System.gc();
    }

    public final void paint(Graphics g) {
        // Drawn before painting is set, in a 60 by 11 box at the right edge of a 240-wide screen.
        if(Engine.cheatsOn){
            g.setColor(0xffffff);
            g.fillRect(180, 0, 60, 11);
            g.setColor(0xff0000);
            g.drawString("CHEATS", 240 - 50, 0, 0);
        }
        painting = true;
        if(this.getWidth() != 240){
            Engine.flushGameState();
            this.setFullScreenMode(true);
            g.setColor(0x000000);
            g.fillRect(0, 0, 304, 240);
            g.setColor(0xffffff);
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(f);
            // Each line break falls at the first space after a prefix wider than a third of the
            // whole message, giving three lines; each line is centred against 298 and drawn at y
            // 50, 65 and 80.
            int width = f.stringWidth(landscapeMessage);
            int space = 0;
            for(int i = 0; true; i++) {
                space = 0;
                if(f.stringWidth(landscapeMessageCopy.substring(0, i)) > width/3){
                    if(landscapeMessageCopy.charAt(i) == ' ')
                    {
                        space = i;
                        int x = 298 - f.stringWidth(landscapeMessageCopy.substring(0, i));
                        g.drawString(landscapeMessageCopy.substring(0, i), x/2, 50, 0);
                        break;
                    }
                }
            }
            
            // The second line is measured from the first break, and everything after its own break
            // becomes the third line.
            if (space != 0) {
                for(int i = space; true; i++) {
                    if (f.stringWidth(landscapeMessageCopy.substring(space, i)) > width/3) {
                        if (landscapeMessageCopy.charAt(i) == ' ') {
                            int x = 298 - f.stringWidth(landscapeMessageCopy.substring(space, i));
                            g.drawString(landscapeMessageCopy.substring(space, i), x / 2, 65, 0);
                            x = 298 - f.stringWidth(landscapeMessageCopy.substring(i, landscapeMessageCopy.length()));
                            g.drawString(landscapeMessageCopy.substring(i, landscapeMessageCopy.length()), x / 2, 80, 0);
                            // Returns with painting still true.
                            return;
                        }
                    }
                }
            }
        } else {

            game.paint(g);
        }
        painting = false;
    }

    public final void hideNotify() {
        wasHidden = true;
        // The pauseTime recorded next is what showNotify checks to decide whether to resume.
        Engine.pauseTimer(-1000);
        pauseTime = System.currentTimeMillis();
        needsRedraw = true;
    }

    public final void showNotify() {
        wasHidden = true;
        // Resumes the timer only if hideNotify ran since the last resume; elapsedMillis is reset
        // to now first, and pauseTime is cleared so a second showNotify does nothing.
        if (pauseTime != 0) {
            Engine.elapsedMillis = System.currentTimeMillis();
            Engine.resumeTimer(-1000);
            pauseTime = 0;
        }
        needsRedraw = false;

        // Redraws the root widget only when one exists.
        if (Engine.rootWidget != null) {
            Engine.repaint(Engine.rootWidget);
        }
    }

    public final void keyPressed(final int keyCode) {
        if (!keyReady) {
            return;
        }
        keyReady = false;

        int k = mapKeyCode(keyCode);
        Engine.fireEvent(k);
        // Every press except keyCode 0 is followed by event 20, after the mapped event.
        if(keyCode != 0){
            Engine.fireEvent(20);
        }
    }

    public final void keyRepeated(int keyCode) {

    }

    public final void keyReleased(int keyCode) {

    }

    public final void pointerPressed(int x, int y) {
        Rect[] r;
        if (!keyReady) {
            return;
        }
        keyReady = false;
        Engine.pointerX = x;
        Engine.pointerY = y;
        if(touchControls){
            if((r = Engine.rects) != null) {
                // Only the first three entries of Engine.rects are checked, with inclusive edges:
                // a rect at left 10 with width 20 ignores x from 10 to 30. keyReady is already
                // cleared, so an ignored press still uses up this frame.
                for(int i = 0; i < 3; i++) {
                    //ignores presses that fall inside one of the key rectangles
                    if (r[i] != null && Engine.pointerX >= r[i].left
                            && Engine.pointerX <= r[i].right() && Engine.pointerY >= r[i].top
                            && Engine.pointerY <= r[i].bottom()) {
                        return;
                    }
                }
            }
            // Presses outside those rects fire event 10 then 20; with touchControls off, nothing
            // fires.
            Engine.fireEvent(10);
            Engine.fireEvent(20);
        }
    }

    //maps keyCodes to be device independent
    private final int mapKeyCode(final int keyCode) {
        // Fixed codes are checked first so they win over the digit rules; KEY_STAR returns -1, the
        // same as an unmapped key.
        switch (keyCode) {
            case -204:
            case -16:
            case -8:
                return 19;
            case -203:
            case -7:
                return 17;
            case -202:
            case -6:
                return 16;
            case -5:
                return 18;
            case -4:
                return 15;
            case -3:
                return 14;
            case -2:
                return 13;
            case -1:
                return 12;
            case Canvas.KEY_POUND:
                return 11;
            case Canvas.KEY_STAR:
                return -1;
        }

        // With alternateKeys set, digits 2, 4, 5, 6 and 8 take the same events as codes -1, -3,
        // -5, -4 and -2.
        if (alternateKeys) {
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                    return 12;
                case Canvas.KEY_NUM4:
                    return 14;
                case Canvas.KEY_NUM5:
                    return 18;
                case Canvas.KEY_NUM6:
                    return 15;
                case Canvas.KEY_NUM8:
                    return 13;
            }
        }

        //numeric key map
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM7 gives index 7, so with the default table the event equals the digit.
            return digitKeyMap[keyCode - Canvas.KEY_NUM0];
        }
        return -1;
    }
}
