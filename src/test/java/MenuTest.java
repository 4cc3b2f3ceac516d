/*
 * Drives the running MIDlet from a freshly opened menu and checks both widget state and screen
 * pixels: the menu's texts and item chain, moving the highlight with the down key and opening an
 * item with fire, and holding every timer while a settings form covers the canvas, then resuming
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    // the colours of a highlighted and a plain menu item
    static final int HIGHLIGHT = 0x9FB3E0, PLAIN = 0x351755;

    @Before
    public void openTheMenu() {
        Phone.start();
        Phone.open(Engine.MENU);
    }

    /**
     * Samples the item's top-left pixel, polling until the colour shows or the wait times out.
     */
    static void waitForColour(Widget item, int colour) {
        Phone.waitFor(() -> Phone.pixel(item.outerRect.left, item.outerRect.top) == colour);
    }

    @Test
    public void startShowsTheMenuWithItsFirstItemHighlighted() {
        // The widgets with action ids 72 and 95 carry the title and the exit label.
        assertEquals("Menu", Phone.text(Engine.findWidget(72, Engine.rootWidget)));
        assertEquals("Exit", Phone.text(Engine.findWidget(95, Engine.rootWidget)));
        // The first item is found as the widget registered for event 18, then the rest by
        // following downLink.
        Widget first = Engine.keyWidgets[18];
        String items = "";
        for (Widget w = first; w != null; w = w.downLink) {
            items += Phone.text(w) + ",";
        }
        assertEquals("Help,About,Name,Settings,Mode settings,", items);
        waitForColour(first, HIGHLIGHT);
        assertEquals(PLAIN, Phone.pixel(first.downLink.outerRect.left, first.downLink.outerRect.top));
    }

    @Test
    public void downMovesTheHighlightOnScreenAndFireOpensTheItem() {
        Widget help = Engine.keyWidgets[18];
        // Key code -2 moves down; afterwards event 13 belongs to the next item, so focus followed
        // the chain.
        Phone.press(-2);
        assertSame(help.downLink, Engine.keyWidgets[13]);
        waitForColour(help.downLink, HIGHLIGHT);
        waitForColour(help, PLAIN);
        // Key code -5 fires the focused item, About, whose command is ABOUT (HELP + 1).
        Phone.press(-5);
        assertEquals(Engine.ABOUT, Engine.currentState);
    }

    @Test
    public void hidingTheCanvasHoldsTheTimersAndShowingResumesThemAndRepaintsTheMenu() {
        Widget help = Engine.keyWidgets[18];
        // The settings form covers the canvas, and every timer must then be held, with column 4 at
        // 1.
        Phone.open(Engine.SETTINGS);
        Phone.waitFor(() -> !CMIDlet.mainScreen.isShown());
        for (int[] timer : Engine.timers) {
            assertEquals(1, timer[4]);
        }
        SettingsForm form = (SettingsForm) Display.getDisplay(CMIDlet.instance).getCurrent();
        // Going back shows the canvas again, which must clear every hold and repaint the
        // highlight.
        form.commandAction(form.backCommand, form);
        Phone.waitFor(() -> CMIDlet.mainScreen.isShown());
        for (int[] timer : Engine.timers) {
            assertEquals(0, timer[4]);
        }
        waitForColour(help, HIGHLIGHT);
    }
}
