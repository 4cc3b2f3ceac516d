/*
 * Runs a widget-based set of menu screens from a queue of numbered events. Key, timer, pointer and
 * command events are queued by fireEvent and handed out once per frame by updateFrame. Each event
 * goes to the widget registered for it, becomes the command of a tapped arrow, or goes to
 * showScreen, which rebuilds the widget tree for a screen id. Timers are rows of a shared table
 * counted down by each frame's elapsed time. Widgets ask for painting through repaint, and paint
 * draws and empties that queue. Text is ISO-8859-1 bytes measured and drawn a character at a time
 * with one font.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine {

    public static Engine menuState;
    public static Engine gameState;
    public static Engine activeCanvas;
    public static Object feature;
    public static boolean cheatsOn;

    // screens and commands, numbered above the keys and clear of the timer and tick events
    static final int MENU = 21, HELP = 22, ABOUT = 23, NAME = 24, SETTINGS = 25, MODE_SETTINGS = 26, EXIT = 27, SAVE_NAME = 29;

    // screen currently built
    public static int currentState;

    // time of the last frame
    public static long elapsedMillis;

    // last pointer press
    public static int pointerX, pointerY;

    // touch key rectangles; none on this screen layout
    public static Rect[] rects;

    /**
     * Root of the current screen's widget tree; showScreen replaces it and widgetAt searches it
     * for pointer presses.
     */
    public static Widget rootWidget;

    // the widget each event is handed to, the events down this frame and the queue of events
    static final Widget[] keyWidgets = new Widget[64];
    /**
     * True for each event fired and not yet released; after each frame it is rebuilt so only
     * events still waiting in the queue stay marked.
     */
    private static final boolean[] keysDown = new boolean[64];
    /**
     * Events wait here in firing order; once all 64 slots are full, fireEvent still marks a new
     * event down but does not queue it.
     */
    private static final int[] queue = new int[64];
    /**
     * Number of waiting events at the front of queue; read and changed only under the queue's
     * lock.
     */
    private static int queued = 0;

    // widgets waiting to be painted
    private static final Vector paintQueue = new Vector();

    // timers, a row each: delay in ms, event, ms left, running, held
    static final int[][] timers = {{500, 47, 0, 0, 0}, {1000, 48, 0, 0, 0}, {1500, 28, 0, 0, 0}};

    // the text line that has the editor, while it is shown
    private static Widget editor = null;

    /**
     * Only one font exists, so every fontId passed to the text helpers below must be 0.
     */
    private static final Font[] fonts = {Font.getDefaultFont()};
    /**
     * Height of the default font, used as the row height of single-line text widgets and as the
     * line step when text is paged.
     */
    public static int lineHeight = fonts[0].getHeight();
    // pixels added after each character
    public static int extraSpacing = 0;

    // multi-tap characters of keys 1..9, 0 and '#'
    public static String[] keyChars = {".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", " 0", "#"};

    /**
     * Image cache indexed by image id, filled lazily by loadImage; ids must be below 64.
     */
    public static Image[] images = new Image[64];

    // header pieces in setAnimation's short form: frame width, frame height, y offset, image id
    public static Rect defaultRect = new Rect(0, 0, 0, 0);
    public static int[] headerLeftFrames = {4, 20, 0, 43};
    public static int[] headerRightFrames = {4, 20, 0, 43};
    /**
     * The middle piece is 232 pixels wide, the same width dialog gives to createHeaderBar.
     */
    public static int[] headerMiddleFrames = {232, 20, 0, 44};

    public static Texts stringTable = new Texts();

    /**
     * Resets the frame clock to now, so the first updateFrame counts timers down only by the time
     * since construction, not since class loading.
     */
    public Engine() {
        elapsedMillis = System.currentTimeMillis();
        Widget.blinkTimer = 0;
        Widget.multiTapTimer = 1;
        // Built here, not queued: the game loop drops queued events until the canvas is shown.
        showScreen(MENU);
    }

    /**
     * Ids must be below 64, the size of keysDown and keyWidgets; negative ids are dropped
     * silently. Locking on queue lets another thread fire events while a frame drains them.
     */
    public static void fireEvent(int e) {
        if (e < 0) {
            return;
        }
        synchronized (queue) {
            keysDown[e] = true;
            if (queued < queue.length) {
                queue[queued++] = e;
            }
        }
    }

    /**
     * The key argument is not used; the command id is fired as an ordinary event, so a tapped
     * arrow's command is handled later in the same drain if the bound allows.
     */
    public static void sendCommand(int key, int commandId) {
        fireEvent(commandId);
    }

    /**
     * Runs one frame: advances timers by the real time since the last call, fires events 62 and 63
     * while a widget holds them, then drains the queue and routes each event. Events added while
     * handling are handled in this same call, up to 64 in all; the rest wait for the next frame.
     */
    public final void updateFrame() {
        long now = System.currentTimeMillis();
        // The step is wall-clock time, so a long pause between frames expires every running timer
        // at once on the next frame.
        int step = (int) (now - elapsedMillis);
        elapsedMillis = now;
        for (int i = 0; i < timers.length; i++) {
            // A timer counts only while running and not held; because && short-circuits, a stopped
            // or held timer keeps its remaining time. Example: a row with 100 ms left and a 120 ms
            // step drops to -20, stops and fires its event once.
            if (timers[i][3] == 1 && timers[i][4] == 0 && (timers[i][2] -= step) <= 0) {
                timers[i][3] = 0;
                fireEvent(timers[i][1]);
            }
        }
        // Events 62 and 63 repeat every frame for as long as a widget stays registered for them,
        // so a widget uses them as a per-frame tick and unregisters to stop it.
        if (keyWidgets[62] != null) {
            fireEvent(62);
        }
        if (keyWidgets[63] != null) {
            fireEvent(63);
        }
        // Each event is released once handed on, so a widget that reads the keys down sees it
        // only once; events fired while handling wait, within a bound, for this same frame.
        for (int n = 0; n < queue.length; n++) {
            int e;
            synchronized (queue) {
                if (queued == 0) {
                    break;
                }
                e = queue[0];
                // Takes the head and shifts the rest down under the lock; with 3 queued, elements
                // 1 and 2 move to slots 0 and 1 and queued becomes 2.
                System.arraycopy(queue, 1, queue, 0, --queued);
            }
            // A registered widget always wins; event 10 with no owner is a pointer press turned
            // into the command of the arrow under it, and anything else is treated as a screen id.
            if (keyWidgets[e] != null) {
                keyWidgets[e].handleKey(e);
            } else if (e == 10) {
                Widget hit = widgetAt(rootWidget);
                if (hit != null) {
                    sendCommand(10, hit.commandId);
                }
            } else {
                showScreen(e);
            }
            // Released right after handling, so a widget reading isKeyDown during a later event of
            // this drain no longer sees it.
            releaseKey(e);
        }
        // Only events still queued, fired past the drain bound or by another thread meanwhile,
        // stay marked down into the next frame.
        synchronized (queue) {
            for (int i = 0; i < keysDown.length; i++) {
                keysDown[i] = false;
            }
            for (int i = 0; i < queued; i++) {
                keysDown[queue[i]] = true;
            }
        }
    }

    // the visible arrow (flag 65536) under the last pointer press
    private static Widget widgetAt(Widget w) {
        if (w == null) {
            return null;
        }
        // Invisible arrows are skipped, but their children are still searched; a parent is tested
        // before its children, so the first match in depth-first order is returned.
        if (w.visible && w.hasFlag(65536)) {
            Rect r = w.getScreenBounds(null, true);
            // The bounds are half-open: a press at x equal to r.right() or y equal to r.bottom()
            // misses.
            if (pointerX >= r.left && pointerX < r.right() && pointerY >= r.top && pointerY < r.bottom()) {
                return w;
            }
        }
        for (int i = 0; i < w.childCount; i++) {
            Widget hit = widgetAt(w.children[i]);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /**
     * One widget per event: registering replaces any widget held before, and showScreen clears
     * every binding when it builds a screen.
     */
    public static void registerKey(Widget w, int e) {
        keyWidgets[e] = w;
    }

    public static void unregisterKey(int e) {
        keyWidgets[e] = null;
    }

    /**
     * Ids must be below 64; the flag is set by fireEvent and cleared after handling or at the end
     * of the frame.
     */
    public static boolean isKeyDown(int e) {
        return keysDown[e];
    }

    public static void releaseKey(int e) {
        keysDown[e] = false;
    }

    /**
     * Drops every waiting event and clears all down flags under the same lock fireEvent takes, so
     * nothing fired before the call is handled afterwards.
     */
    public static void flushGameState() {
        synchronized (queue) {
            queued = 0;
            for (int i = 0; i < keysDown.length; i++) {
                keysDown[i] = false;
            }
        }
    }

    /**
     * Reloads the full delay without touching the running flag; a negative id means no timer and
     * is ignored.
     */
    public static void resetTimer(int id) {
        if (id >= 0) {
            timers[id][2] = timers[id][0];
        }
    }

    /**
     * Keeps the remaining time, so a timer started with 0 left fires on the very next frame; call
     * resetTimer first for a full delay.
     */
    public static void startTimer(int id) {
        if (id >= 0) {
            timers[id][3] = 1;
        }
    }

    /**
     * Keeps the remaining time; startTimer alone continues from it.
     */
    public static void stopTimer(int id) {
        if (id >= 0) {
            timers[id][3] = 0;
        }
    }

    // stops the timer and drops the time it had run
    public static void cancelTimer(int id) {
        stopTimer(id);
        resetTimer(id);
    }

    // -1000 holds every timer
    public static void pauseTimer(int id) {
        holdTimers(id, 1);
    }

    public static void resumeTimer(int id) {
        holdTimers(id, 0);
    }

    /**
     * A held timer keeps both its remaining time and its running flag, and frames that pass while
     * it is held are not counted, so resuming continues the countdown where it stopped.
     */
    private static void holdTimers(int id, int held) {
        for (int i = 0; i < timers.length; i++) {
            if (id == -1000 || id == i) {
                timers[i][4] = held;
            }
        }
    }

    /**
     * A widget is queued at most once between paints, however often it asks; Vector.contains
     * compares with equals.
     */
    public static void repaint(Widget w) {
        synchronized (paintQueue) {
            if (!paintQueue.contains(w)) {
                paintQueue.addElement(w);
            }
        }
    }

    /**
     * Widgets are painted in request order under the paint lock, so a repaint from another thread
     * waits until this pass has drawn and emptied the queue.
     */
    public final void paint(Graphics g) {
        synchronized (paintQueue) {
            for (int i = 0; i < paintQueue.size(); i++) {
                ((Widget) paintQueue.elementAt(i)).paint(g, true, true, false);
            }
            paintQueue.removeAllElements();
        }
    }

    // depth first; null if no widget has the action id
    public static Widget findWidget(int actionId, Widget root) {
        // The root is checked before its children, so an ancestor with the wanted id hides matches
        // below it; a null root gives null.
        if (root == null || root.actionId == actionId) {
            return root;
        }
        for (int i = 0; i < root.childCount; i++) {
            Widget w = findWidget(actionId, root.children[i]);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /**
     * Every character gets extraSpacing added, so a 6-pixel character takes 7 pixels when the
     * spacing is 1.
     */
    public static int charWidth(char c, int fontId) {
        return fonts[fontId].charWidth(c) + extraSpacing;
    }

    // bytes are ISO-8859-1 characters; byte 10 takes no room
    public static int rangeWidth(byte[] text, int start, int end, int fontId) {
        // The end index is exclusive; bytes a, newline, b in a font 5 pixels wide measure 10.
        int width = 0;
        for (int i = start; i < end; i++) {
            if (text[i] != 10) {
                width += charWidth((char) (text[i] & 0xff), fontId);
            }
        }
        return width;
    }

    public static int textWidth(byte[] text, int fontId) {
        return rangeWidth(text, 0, text.length, fontId);
    }

    /**
     * Always draws white and anchors each character at its top left, advancing by charWidth so the
     * drawn text is as wide as rangeWidth measures; the font stays set on g afterwards.
     */
    public static void drawText(byte[] text, int start, int end, int x, int y, Graphics g, int fontId) {
        g.setFont(fonts[fontId]);
        g.setColor(0xffffff);
        for (int i = start; i < end; i++) {
            if (text[i] != 10) {
                char c = (char) (text[i] & 0xff);
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += charWidth(c, fontId);
            }
        }
    }

    // loads /<id>.png once
    public static void loadImage(int id) {
        // A missing or unreadable image leaves its slot null, so each later call tries to load it
        // again.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
            }
        }
    }

    private static byte[] text(int n) {
        return stringTable.loadString(n);
    }

    // a full-screen dialog under a header bar with the title of text line title; the middle has no command
    private static Widget dialog(int title, byte[] left, int leftCommand, byte[] middle, byte[] right, int rightCommand, boolean canScrollDown) {
        // Every dialog fills 240 by 298 pixels at the origin; a null label with command -1 leaves
        // that side without a command.
        Widget root = Widget.createDialog(new Rect(0, 0, 240, 298), left, leftCommand, middle, -1, right, rightCommand, canScrollDown);
        root.addChild(Widget.createHeaderBar(232, text(title), 0));
        return root;
    }

    // Opens the screen an event names; other events are left alone.
    private static void showScreen(int state) {
        // EXIT and the two settings screens return before the widget tree is touched, so the
        // current widgets and key bindings stay as they were; SAVE_NAME stores the name and then
        // rebuilds the menu.
        switch (state) {
            case EXIT:
                GameCanvas.finished = true;
                return;
            case SETTINGS:
            case MODE_SETTINGS:
                boolean showMode = state == MODE_SETTINGS;
                new SettingsForm().populate(text(showMode ? 5 : 4), text(7), text(8), text(10), text(11), text(12),
                        showMode ? Settings.modeValue : Settings.plainValue, text(13), text(14), text(15), showMode, 12, 3);
                return;
            case SAVE_NAME:
                // Stores the editor's own array, not a copy; the editor was given a copy of the
                // old value, so the setting changes only here.
                Settings.plainValue = editor.text;
                state = MENU;
                break;
            case MENU:
            case HELP:
            case ABOUT:
            case NAME:
                break;
            default:
                return;
        }
        // Leaving the name screen hides its editor and turns alternateKeys back on, since the name
        // screen turns them off while typing.
        if (editor != null) {
            editor.hideEditor();
            editor = null;
            GameCanvas.alternateKeys = true;
        }
        // Every binding of the old screen is dropped, so each event of the new screen reaches only
        // widgets registered after this point.
        for (int i = 0; i < keyWidgets.length; i++) {
            keyWidgets[i] = null;
        }
        currentState = state;
        Widget root;
        if (state == MENU) {
            // The menu has no left command, the icon label in the middle and the EXIT command on
            // the right.
            root = dialog(0, null, -1, Texts.iconLabel, text(6), EXIT, false);
            Widget[] items = new Widget[5];
            for (int i = 0; i < items.length; i++) {
                items[i] = Widget.createTextWidget(new Rect(40, 36 + i * 20, 160, lineHeight), text(1 + i), (byte) 3, 0, false, 0);
                items[i].setFlag(8 | 128 | 1024);
                // 3479381 is 0x351755, the colour MenuTest checks for a plain item.
                items[i].setColors(3479381, -1, -1);
                // Item i fires HELP + i: Help 22, About 23, Name 24, Settings 25 and Mode settings
                // 26.
                items[i].commandId = HELP + i;
                // Links form a top-to-bottom chain that the menu's up and down moves follow.
                if (i > 0) {
                    items[i].upLink = items[i - 1];
                    items[i - 1].downLink = items[i];
                }
                root.addChild(items[i]);
            }
            // 10466272 is 0x9FB3E0, the highlight MenuTest expects on the focused item; only the
            // first item gets it before taking focus.
            items[0].setColors(10466272, 1650793, 10466272);
            items[0].focus();
        } else if (state == HELP) {
            root = dialog(1, null, -1, text(9), text(7), MENU, true);
            // The list frame is 240 by 240 from y 30; its inner height, set below, is what lets it
            // scroll.
            Widget list = new Widget(new Rect(0, 30, 240, 240));
            list.setFlag(16384);
            list.alignMode = 1;
            list.timerId = 2;
            list.fontId = 10;
            Widget last = null;
            int height = 0;
            // the help paragraphs are lines 18 to 36 of the texts
            for (int n = 18; n < 37; n++) {
                // Each paragraph starts at the running height in a 1000-pixel-tall box before its
                // frame height is capped below.
                Widget item = Widget.createTextWidget(new Rect(0, height, 240, 1000), text(n), (byte) 1, 0, true, 4);
                // a paragraph taller than the list scrolls itself inside a frame the list's height
                item.outerRect.height = Math.min(item.outerRect.height, list.outerRect.height);
                if (last != null) {
                    item.upLink = last;
                    last.downLink = item;
                }
                list.addChild(item);
                // The running height places the next paragraph; paragraphs of 60 and 240 pixels
                // put the third at y 300.
                height += item.outerRect.height;
                last = item;
            }
            // The inner height is the sum of every paragraph frame, so scrolling to the end brings
            // the last paragraph's bottom to the list frame's bottom.
            list.innerRect.height = height;
            list.children[0].setColors(10466272, 1650793, 10466272);
            list.children[0].focus();
            // The list, not a paragraph, takes events 12 and 13, so it moves the focus and scrolls
            // to it.
            registerKey(list, 12);
            registerKey(list, 13);
            root.addChild(list);
        } else if (state == ABOUT) {
            root = dialog(2, null, -1, text(9), text(7), MENU, true);
            root.addChild(Widget.createTextWidget(new Rect(0, 30, 240, 240), text(17), (byte) 1, 0, true, 4));
        } else {
            // The name screen saves with its left command (SAVE_NAME) and goes back to the menu
            // without saving with its right one.
            root = dialog(3, text(8), SAVE_NAME, null, text(7), MENU, false);
            Widget prompt = Widget.createTextWidget(new Rect(0, 100, 240, lineHeight), text(16), (byte) 3, 0, false, 0);
            root.addChild(prompt);
            // The editor works on a copy, so typing and backing out leave the saved name
            // untouched.
            byte[] value = new byte[Settings.plainValue.length];
            System.arraycopy(Settings.plainValue, 0, value, 0, value.length);
            editor = Widget.createTextLine(value, (byte) 0, 12, 0);
            // Flag 0x08 is the one RectTest shows putting a rectangle one pixel below another;
            // 0x10 is a centring flag.
            editor.outerRect.placeBeside(prompt.outerRect, 0x08 | 0x10);
            root.addChild(editor);
            editor.showEditor();
            // Stays off until the next screen is built and hides this editor.
            GameCanvas.alternateKeys = false;
        }
        // Pending paints of the old tree are discarded, and the whole new root is painted next.
        rootWidget = root;
        paintQueue.removeAllElements();
        repaint(root);
    }
}
