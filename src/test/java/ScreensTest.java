/*
 * Exercises each menu screen on the running MIDlet, starting every test from a freshly opened
 * menu. It covers scrolling the help list and its arrows, a tall paragraph that scrolls itself,
 * paging the about text by keys and by a tap, multi-tap name entry with delete and save, a hidden
 * editor that ignores keys, the layout of long words and newlines, and the settings forms'
 * refusals, back and save. The tests read engine state directly and use the phone helper for keys,
 * taps and waits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

public class ScreensTest {

    @Before
    public void startAtTheMenu() {
        Phone.start();
        Phone.open(Engine.MENU);
    }

    /**
     * The arrow with action id 71 pages down (a tap on it raises pageOffset) and the one with 70
     * pages up.
     */
    static Widget arrow(int actionId) {
        return Engine.findWidget(actionId, Engine.rootWidget);
    }

    static void pressDownUntil(java.util.function.BooleanSupplier done) {
        // At most 40 presses, so a goal that is never reached fails the assertion below instead of
        // looping forever.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            Phone.press(-2);
            // the list scrolls to the highlight before it takes the next key
            Phone.waitFor(() -> Engine.keyWidgets[62] == null);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void helpListScrollsToItsEnd() {
        Phone.open(Engine.HELP);
        // The help list is the widget holding event 13, which showScreen registers for it.
        Widget list = Engine.keyWidgets[13];
        assertTrue(arrow(71).visible);
        assertFalse(arrow(70).visible);
        pressDownUntil(() -> Widget.focusedWidget.downLink == null);
        Phone.waitFor(() -> Engine.keyWidgets[62] == null);
        assertSame(list.children[list.childCount - 1], Widget.focusedWidget);
        // Scrolled to the end, the bottom of the content meets the bottom of the list frame within
        // 3 pixels.
        assertTrue(Math.abs(list.innerRect.bottom() - list.outerRect.height) <= 3);
        assertFalse(arrow(71).visible);
        assertTrue(arrow(70).visible);
    }

    @Test
    public void aHelpParagraphTallerThanTheListScrollsItselfAfterAPause() {
        Phone.open(Engine.HELP);
        Widget list = Engine.keyWidgets[13];
        Widget tall = null;
        for (int i = 0; i < list.childCount; i++) {
            // Picks the last paragraph whose laid-out text is taller than the list frame;
            // showScreen caps only its frame height, so the text inside still overflows.
            if (list.children[i].innerRect.height > list.outerRect.height) {
                tall = list.children[i];
            }
        }
        final Widget paragraph = tall;
        pressDownUntil(() -> Widget.focusedWidget == paragraph);
        // With the tall paragraph focused, the list takes the per-frame event 63, and after the
        // pause the paragraph's text must have moved up more than 10 pixels.
        Phone.waitFor(() -> Engine.keyWidgets[63] == list);
        Phone.waitFor(() -> paragraph.innerRect.top < -10);
    }

    @Test
    public void aboutTextPagesByKeysAndByATapOnAnArrow() {
        Phone.open(Engine.ABOUT);
        Widget about = Engine.keyWidgets[13];
        // Lines that fit in the frame; with a 240-pixel frame and a 16-pixel font that is 15, and
        // the about text must be longer.
        int shown = about.outerRect.height / Engine.lineHeight;
        assertTrue(about.lineCount > shown);
        // Key code -2 pages down by one line and shows the up arrow; -1 pages back and hides it.
        Phone.press(-2);
        assertEquals(1, about.pageOffset);
        assertTrue(arrow(70).visible);
        Phone.press(-1);
        assertEquals(0, about.pageOffset);
        assertFalse(arrow(70).visible);
        Phone.tap(arrow(71));
        assertEquals(1, about.pageOffset);
        pressDownUntil(() -> !arrow(71).visible);
        // The last page starts at lineCount - shown, so 20 lines with 15 shown stop at 5, and a
        // further down press leaves the offset there.
        assertEquals(about.lineCount - shown, about.pageOffset);
        Phone.press(-2);
        assertEquals(about.lineCount - shown, about.pageOffset);
    }

    @Test
    public void nameEntryTypesByMultiTapDeletesAndSaves() {
        Phone.open(Engine.NAME);
        Widget editor = Engine.keyWidgets[2];
        assertFalse(GameCanvas.alternateKeys);
        // The first letter comes out as a capital; two quick presses of key 2 then step to the
        // second character of "abc2", which is b.
        Phone.press(Canvas.KEY_NUM2);
        assertEquals("A", Phone.text(editor));
        // the multi-tap ends when its timer fires
        Phone.waitFor(() -> Widget.lastKey == -1);
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM2);
        assertEquals("Ab", Phone.text(editor));
        // Key code -8 deletes the last letter; -6 triggers the left command, SAVE_NAME, which
        // stores the name, rebuilds the menu and turns alternateKeys back on.
        Phone.press(-8);
        assertEquals("A", Phone.text(editor));
        Phone.press(-6);
        assertEquals("A", new String(Settings.plainValue));
        assertEquals(Engine.MENU, Engine.currentState);
        assertTrue(GameCanvas.alternateKeys);
    }

    @Test
    public void keyZeroNoLongerReachesAHiddenEditor() {
        Phone.open(Engine.NAME);
        // The editor also holds event 0; once hidden, key 0 must leave its text equal to the saved
        // name.
        Widget editor = Engine.keyWidgets[0];
        editor.hideEditor();
        Phone.press(Canvas.KEY_NUM0);
        assertEquals(new String(Settings.plainValue), Phone.text(editor));
    }

    @Test
    public void aWordWiderThanTheLineKeepsItsLetters() {
        String words = "Incomprehensibilities are long words";
        // A 60-pixel box forces the long word across lines, and the stored text must still read
        // the same.
        Widget w = Widget.createTextWidget(new Rect(0, 0, 60, 200), words.getBytes(), (byte) 1, 0, true, 0);
        assertEquals(words, Phone.text(w));
        assertTrue(w.lineCount > 1);
    }

    @Test
    public void aShortTextOfNewlinesLaysOutALineForEach() {
        Widget w = Widget.createTextWidget(new Rect(0, 0, 60, 200), "a\n".getBytes(), (byte) 1, 0, true, 0);
        // A trailing newline starts an empty line: "a\n" lays out 2 lines and "\n\n" lays out 3.
        assertEquals(2, w.lineCount);
        w.setText("\n\n".getBytes(), true);
        assertEquals(3, w.lineCount);
    }

    static Displayable current() {
        return Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    static SettingsForm openForm(int screen) {
        Phone.open(screen);
        // The settings form is a separate screen from the canvas, so the test waits until it is
        // both current and shown.
        Phone.waitFor(() -> current() instanceof SettingsForm && current().isShown());
        return (SettingsForm) current();
    }

    @Test
    public void settingsFormRefusesBadInputAndBackKeepsTheSavedValue() {
        SettingsForm form = openForm(Engine.SETTINGS);
        String before = new String(Settings.plainValue);
        // Each pair must be refused with the form left current: a blank value, the value "Player",
        // and an empty, zero or non-numeric count.
        String[][] refused = {{" ", "3"}, {"Player", "3"}, {"Bob", ""}, {"Bob", "0"}, {"Bob", "-"}};
        for (String[] input : refused) {
            form.valueField.setString(input[0]);
            form.countField.setString(input[1]);
            form.commandAction(form.okCommand, form);
            assertSame(form, current());
        }
        // Back returns to the canvas and leaves the plain value as it was before the refused
        // attempts.
        form.commandAction(form.backCommand, form);
        Phone.waitFor(() -> CMIDlet.mainScreen.isShown());
        assertEquals(before, new String(Settings.plainValue));
    }

    @Test
    public void modeSettingsSaveReturnsToTheMenuAndShowsWhatWasSaved() {
        SettingsForm form = openForm(Engine.MODE_SETTINGS);
        form.valueField.setString("Bob");
        form.countField.setString("3");
        // With option 0 chosen, the save leaves modeFlag false and useDefault true.
        form.modeChoice.setSelectedIndex(0, true);
        form.commandAction(form.okCommand, form);
        Phone.waitFor(() -> CMIDlet.mainScreen.isShown());
        assertEquals("Bob", new String(Settings.modeValue));
        assertEquals("3", new String(Settings.modeCount));
        assertFalse(Settings.modeFlag);
        assertTrue(Settings.useDefault);
        // Back on the canvas, the first menu item is painted highlighted again.
        MenuTest.waitForColour(Engine.keyWidgets[18], MenuTest.HIGHLIGHT);
        // Reopening the mode form fills its fields from the saved mode value and count.
        form = openForm(Engine.MODE_SETTINGS);
        assertEquals("Bob", form.valueField.getString());
        assertEquals("3", form.countField.getString());
        form.commandAction(form.backCommand, form);
    }
}
