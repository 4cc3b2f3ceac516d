/*
 * Builds a tree of rectangular screen widgets whose behaviour is switched on by bits in flags:
 * images, frame animations, wrapped or paged text, a multi-tap text editor, linked focus
 * navigation, a scrolling list and dialog soft-key labels. Factory methods build common layouts
 * and register keys with Engine, which delivers key events back to handleKey. handleKey changes
 * positions, text and animation state, then asks Engine to repaint once if anything changed. paint
 * walks from the root down to the widget to find its screen origin and clip, draws background,
 * images, frame, text and outline, then the children. Focus, cursor, multi-tap state and the paint
 * ancestor stack are static and shared by every widget.
 */
import javax.microedition.lcdui.Graphics;

public final class Widget {

    /**
     * Both references are read from Engine once, when Widget is initialized; a later reassignment
     * of the Engine fields does not reach these copies.
     */
    public static Engine menuState = Engine.menuState;
    public static Engine gameState = Engine.gameState;

    /**
     * Content offset and size inside outerRect. paint adds left and top after the outerRect
     * position, so a negative top shifts content up (scrolling). Width and height size the fill
     * and the text layout.
     */
    public Rect innerRect;
    /**
     * Position relative to the parent's content origin, and the visible size; paint clips drawing
     * of this widget and its children to it.
     */
    public Rect outerRect;
    /**
     * Feature bits tested by hasFlag: 1 images, 2 frame animation, 4 soft-key command, 8 link
     * navigation, 16 static text, 32 paged text, 64 text editor, 16384 scrolling list, 32768
     * outline. Bits 128, 256, 512 and 4096 change what focus and blur do; 1024 and 2048 change
     * what swapWidgets does.
     */
    public int flags;
    public boolean visible = true;
    /**
     * Under flag 8, keys 14, 15, 12 and 13 move focus to the left, right, up and down link. A list
     * with flag 16384 follows the focused widget's upLink and downLink.
     */
    public Widget leftLink;
    public Widget rightLink;
    public Widget upLink;
    public Widget downLink;
    /**
     * 16711935 acts as a "no fill" marker: paint skips the fill and first repaints the parent
     * behind this widget. -1 also skips the fill, but without repainting the parent.
     */
    public int fillColor;
    /**
     * When not -1, the fill becomes a vertical gradient from fillColor to this color. Children
     * with flag 32768 also use it as their outline color.
     */
    public int borderColor;
    /**
     * Optional third stop. When set, the gradient runs fillColor to borderColor over the top half,
     * then borderColor to this over the bottom half.
     */
    public int gradientColor;
    /**
     * Parallel arrays with five slots, allocated by the first addImage; only entries below
     * imageCount are drawn.
     */
    public int[] imageIds;
    public int[] imageXs;
    public int[] imageYs;
    private int imageCount;
    public int childCount;
    public Widget parent;
    public Widget[] children;
    /**
     * Painted under this widget when it has no fill, clipped to the overlay's own screen area.
     */
    public Widget overlay;
    public int focusImageId;
    /**
     * Collects repaint requests made during one handleKey call, so the widget is repainted once at
     * the end.
     */
    private boolean needsRedraw;
    public int fontId;
    public byte[] text;
    /**
     * Line l spans the byte range from lineOffsets[l] up to lineOffsets[l + 1].
     */
    public int[] lineOffsets;
    /**
     * First line shown in paged mode; innerRect.top is kept at -pageOffset * lineHeight.
     */
    public int pageOffset;
    /**
     * Editor widgets from createTextLine use this as the maximum text length instead of a line
     * count.
     */
    public int lineCount;
    public int actionId;
    /**
     * Reused by mode. Text widgets read it as alignment 1 to 6, editors as the input mode (0, 1 or
     * other), and lists as the highlight style (0 outline, 1 colors).
     */
    public byte alignMode;
    public boolean wrapText;
    public int padding;
    public static int breakLimit;
    /**
     * Stays false until the first edit. The first deletion or character entry replaces the initial
     * text with an empty array.
     */
    public boolean editStarted;
    /**
     * Blink phase of the editor cursor. In list mode it also gives the direction of the focused
     * item's content scroll on key 63.
     */
    public boolean cursorVisible;
    /**
     * Shared by every editor. Characters are inserted at this index, and a repeated multi-tap
     * press replaces the byte just before it.
     */
    public static int cursorPos;
    public static int blinkTimer;
    public static int multiTapTimer;
    public static int pressedKey;
    /**
     * -1 means no multi-tap key is pending, so the next key press inserts a new character instead
     * of cycling the previous one.
     */
    public static int lastKey;
    /**
     * Position within Engine.keyChars[pressedKey] of the character currently shown for a repeated
     * key.
     */
    public static int charIndex;
    /**
     * Animation table. [0] frame index, [1] hold countdown, [2] frame count, [3] advance key, [4]
     * end event, [5] step, [6] nonzero to wrap, [7] and [8] frame size, [9] image id, [10] y
     * offset, [11] nonzero for (column, hold) pairs. From [12] on comes one sheet column per
     * frame, or column-hold pairs when [11] is set.
     */
    private int[] cycleState;
    /**
     * Widgets start idle, so the animation does not advance on its key until swapWidgets clears
     * this. handleKey sets it again when the cycle ends.
     */
    public boolean idle;
    /**
     * Ancestor chain from this widget up to the root, filled by paint and getScreenBounds. With
     * ten slots it allows at most ten levels, including the widget itself.
     */
    public static Widget[] paintStack;
    public static int paintDepth;
    public int commandId;
    /**
     * Timer that the scrolling list restarts before registering key 28; -1 means none to cancel.
     */
    public int timerId;
    /**
     * Event fired by focus each time this widget gains focus.
     */
    public int focusId;
    public static Widget blurredWidget;
    public static Widget focusedWidget;
    /**
     * Extra height added to outerRect on key 62 when the list bottom is within three pixels of
     * fitting; key 12 takes it back off.
     */
    private int scrollDelta;
    /**
     * Holds the clip rectangle while paint draws an overlay, so the clip can be restored
     * afterwards.
     */
    public static Rect clipScratch;

    /**
     * Both rects start as copies of bounds, but innerRect is moved to 0,0 so content starts at the
     * widget's own top-left corner. fillColor starts at the no-fill marker and timerId and
     * commandId at -1 (none).
     */
    public Widget(Rect bounds) {
        this.imageCount = 0;
        this.needsRedraw = false;
        this.pageOffset = 0;
        this.actionId = 0;
        this.padding = 0;
        this.editStarted = false;
        this.cursorVisible = true;
        this.idle = true;
        this.timerId = -1;
        this.commandId = -1;
        this.scrollDelta = 0;
        this.fillColor = 16711935;
        this.borderColor = -1;
        this.gradientColor = -1;
        this.innerRect = new Rect(bounds);
        this.outerRect = new Rect(bounds);
        this.innerRect.moveTo(0, 0);
    }

    /**
     * The first call allocates five slots and sets flag 1 so paint draws the images; a sixth image
     * would overflow the arrays. Each image is loaded through Engine. The return value is the slot
     * index used, e.g. 0 for the first image.
     */
    public final int addImage(final int imageId, final int x, final int y) {
        if (null == this.imageIds) {
            this.setFlag(1);
            this.imageIds = new int[5];
            this.imageXs = new int[5];
            this.imageYs = new int[5];
        }
        this.imageIds[this.imageCount] = imageId;
        this.imageXs[this.imageCount] = x;
        this.imageYs[this.imageCount] = y;
        Engine.loadImage(imageId);
        return this.imageCount++;
    }

    /**
     * Only the count drops; the slot keeps its old values until the next addImage overwrites it.
     * Returns the new count, or 0 when there are no images.
     */
    public final int removeLastImage() {
        if (this.imageCount > 0) {
            return --this.imageCount;
        }
        return 0;
    }

    /**
     * A null widget is ignored and gives -1. The array of 20 is allocated whenever the count is 0,
     * so adding after all children were removed starts a fresh array. A 21st child would overflow
     * it.
     */
    public final int addChild(final Widget widget) {
        if (widget != null) {
            if (0 == this.childCount) {
                this.children = new Widget[20];
            }
            this.children[this.childCount] = widget;
            widget.parent = this;
            return this.childCount++;
        }
        return -1;
    }

    /**
     * The removed child keeps its parent reference and its array slot until a later addChild
     * reuses the slot.
     */
    public final void removeLastChild() {
        if (this.childCount > 0) {
            --this.childCount;
        }
    }

    /**
     * Lays out the lines, then sets innerRect to the full text height while outerRect stays the
     * visible viewport.
     */
    public final void setText(final byte[] text, final boolean wrapText) {
        this.text = text;
        this.wrapText = wrapText;
        this.layoutLines();
        final int textHeight = this.lineCount * Engine.lineHeight;
        this.innerRect.setSize(-1, this.lineCount * Engine.lineHeight);
        // Without wrapping, a viewport taller than the text shrinks to the text height.
        if (!wrapText && this.outerRect.height > textHeight) {
            this.outerRect.setSize(-1, textHeight);
        }
        // With wrapping, text taller than the viewport turns on paging (flag 32) and registers
        // keys 12 and 13 for it. Text that fits turns wrapping off and fits the viewport to it;
        // e.g. three lines of 12 in a 37-pixel viewport give a height of 36.
        if (wrapText) {
            if (this.innerRect.height > this.outerRect.height) {
                this.setFlag(32);
                Engine.registerKey(this, 12);
                Engine.registerKey(this, 13);
            }
            else {
                this.wrapText = false;
                this.outerRect.height = this.innerRect.height;
            }
        }
    }

    /**
     * Text widget factory. With bounds, lines wrap at the bounds width; without, the widget is one
     * line high and exactly as wide as the text plus padding on both sides.
     */
    public static final Widget createTextWidget(final Rect bounds, final byte[] text, final byte alignMode, final int fontId, final boolean wrap, final int padding) {
        Widget widget = null;
        if (bounds != null) {
            widget = new Widget(bounds);
            // Height is snapped down to whole lines plus one pixel, e.g. bounds height 40 with
            // lineHeight 12 gives 37. The paging test ((37 - 1) / 12) and the draw loop test (3 *
            // 12 < 37) then both count exactly three visible lines.
            widget.outerRect.setSize(-1, bounds.height / Engine.lineHeight * Engine.lineHeight + 1);
        }
        else {
            widget = new Widget(new Rect(0, 0, Engine.textWidth(text, fontId) + 2 * padding, Engine.lineHeight));
        }
        // Assigned rather than OR-ed, so the text widget starts with only flag 16.
        widget.flags = 16;
        widget.alignMode = alignMode;
        widget.fontId = fontId;
        widget.padding = padding;
        widget.setText(text, wrap);
        return widget;
    }

    /**
     * Header factory: a left cap, a right cap and a stretched middle piece, each a frame
     * animation, with a centered text widget on top.
     */
    public static final Widget createHeaderBar(final int width, final byte[] text, final int fontId) {
        final Widget leftCap = new Widget(Engine.defaultRect);
        leftCap.setAnimation(Engine.headerLeftFrames, 0, -1, -1);
        final Widget rightCap = new Widget(Engine.defaultRect);
        rightCap.setAnimation(Engine.headerRightFrames, 0, -1, -1);
        final Widget middle = new Widget(Engine.defaultRect);
        middle.setAnimation(Engine.headerMiddleFrames, 0, -1, -1);
        int middleWidth = width;
        if (middleWidth < 0) {
            middleWidth = Engine.textWidth(text, fontId);
        }
        // setAnimation has already resized the caps to their frame size. The bar is the middle
        // width plus two left-cap widths, e.g. 100 + 2 * 8 = 116; the right cap is assumed to be
        // as wide as the left.
        final Rect bounds = new Rect(0, 0, middleWidth + 2 * leftCap.outerRect.width, leftCap.outerRect.height);
        final Widget bar = new Widget(bounds);
        bar.addChild(leftCap);
        bar.addChild(rightCap);
        rightCap.outerRect.alignTo(bar.outerRect, 1);
        bar.addChild(middle);
        // The middle piece starts after the left cap and is stretched to middleWidth, which is the
        // text width when width is negative.
        middle.outerRect.translate(leftCap.outerRect.width, 0);
        middle.outerRect.setSize(middleWidth, -1);
        final Widget textWidget = createTextWidget(null, text, (byte)1, fontId, false, 0);
        textWidget.outerRect.alignTo(bar.outerRect, 48);
        textWidget.actionId = 72;
        bar.addChild(textWidget);
        // 2056 is 2048 | 8: link navigation, plus cap and middle children reset to their first or
        // last frame when focus moves away or arrives.
        bar.setFlag(2056);
        return bar;
    }

    /**
     * Editor factory. The width fits maxLength copies of 'm', and the height is one line plus two
     * pixels.
     */
    public static final Widget createTextLine(final byte[] text, final byte alignMode, final int maxLength, final int fontId) {
        final Rect bounds = new Rect(0, 0, Engine.charWidth('m', fontId) * maxLength, Engine.lineHeight + 2);
        final Widget widget = new Widget(bounds);
        widget.fillColor = 16711935;
        widget.flags = 64;
        widget.fontId = fontId;
        widget.text = text;
        // Stored as the editor's maximum text length, which is checked before each insertion.
        widget.lineCount = maxLength;
        widget.alignMode = alignMode;
        System.arraycopy(text, 0, widget.text, 0, text.length);
        // Resets the shared editor state: the cursor goes to the end of the initial text and no
        // key is pending.
        Widget.cursorPos = text.length;
        Widget.pressedKey = -1;
        Widget.lastKey = -1;
        return widget;
    }

    /**
     * Dialog factory: a background image, up to three soft-key labels bound to keys 16, 18 and 17
     * and to the given commands, and up and down arrow widgets. handleKey later finds the arrows
     * by action ids 70 and 71.
     */
    public static final Widget createDialog(final Rect bounds, final byte[] leftText, final int leftCommand, final byte[] middleText, final int middleCommand, final byte[] rightText, final int rightCommand, final boolean canScrollDown) {
        final Widget widget = new Widget(bounds);
        widget.actionId = 1;
        widget.addImage(42, 0, 0);
        // The label strip is one line high at the bottom of the dialog. Its width is (bounds.width
        // - 34) / 2 - 16, e.g. 87 for a width of 240.
        final Rect labelRect = new Rect(bounds.left + 4, bounds.height - Engine.lineHeight, (bounds.width - 16 - 18) / 2 - 16, Engine.lineHeight);
        if (leftText != null) {
            final Widget textWidget = createTextWidget(labelRect, leftText, (byte)1, 0, false, 0);
            textWidget.setFlag(4);
            textWidget.actionId = 93;
            widget.addChild(textWidget);
            textWidget.commandId = leftCommand;
            Engine.registerKey(textWidget, 16);
        }
        Widget middleWidget;
        // Compared by reference, so only the Texts.iconLabel array itself selects the 16 by 15
        // icon; other text with the same bytes becomes a label.
        if (middleText == Texts.iconLabel) {
            middleWidget = new Widget(new Rect((bounds.width - 16) / 2, (bounds.height - 15) / 2, 16, 15));
            middleWidget.addImage(2, 0, 0);
        }
        else if (middleText == null) {
            middleWidget = new Widget(new Rect((bounds.width - 16) / 2, (bounds.height - 15) / 2, 16, 15));
            middleWidget.visible = false;
        }
        else {
            middleWidget = createTextWidget(null, middleText, (byte)1, 0, false, 0);
            middleWidget.outerRect.alignTo(widget.outerRect, 16);
            middleWidget.outerRect.top = labelRect.top;
        }
        widget.addChild(middleWidget);
        middleWidget.setFlag(4);
        middleWidget.actionId = 94;
        middleWidget.commandId = middleCommand;
        // The middle key 18 is registered only when a command was given; the left and right labels
        // always register their keys.
        if (middleCommand != -1) {
            Engine.registerKey(middleWidget, 18);
        }
        if (rightText != null) {
            // The same Rect is reused for the right label and moved so its right edge sits 4
            // pixels inside the dialog.
            labelRect.left = bounds.right() - labelRect.width - 4;
            final Widget textWidget = createTextWidget(labelRect, rightText, (byte)2, 0, false, 0);
            textWidget.setFlag(4);
            textWidget.actionId = 95;
            widget.addChild(textWidget);
            textWidget.commandId = rightCommand;
            Engine.registerKey(textWidget, 17);
        }
        // The arrows sit on either side of the middle widget, each pushed 2 more pixels outward.
        // The up arrow starts hidden; the down arrow shows only when canScrollDown is true. Their
        // command ids 12 and 13 match the scroll keys.
        final Widget upArrow = new Widget(new Rect(0, 0, 9, 12));
        upArrow.setFlag(65536);
        upArrow.addImage(41, -9, 0);
        upArrow.outerRect.placeBeside(middleWidget.outerRect, 34);
        upArrow.outerRect.left -= 2;
        upArrow.actionId = 70;
        upArrow.visible = false;
        upArrow.commandId = 12;
        widget.addChild(upArrow);
        final Widget downArrow = new Widget(new Rect(0, 0, 9, 12));
        downArrow.setFlag(65536);
        downArrow.addImage(41, 0, 0);
        downArrow.outerRect.placeBeside(middleWidget.outerRect, 33);
        downArrow.outerRect.left += 2;
        downArrow.actionId = 71;
        downArrow.visible = canScrollDown;
        downArrow.commandId = 13;
        widget.addChild(downArrow);
        return widget;
    }

    /**
     * Sets flag 2, loads the animation table, selects the starting frame and resizes both rects to
     * the frame size, replacing the constructor's bounds. The advance key is registered only when
     * it is not -1.
     */
    public final void setAnimation(final int[] frames, final int index, final int key, final int endEvent) {
        this.setFlag(2);
        // The short form makes a non-wrapping two-frame cycle: columns 0 and 1, step 1, one sheet
        // column per frame.
        if (frames.length == 4) {
            // short form: frame width, frame height, y offset, image id
            this.cycleState = new int[14];
            this.cycleState[7] = frames[0];
            this.cycleState[8] = frames[1];
            this.cycleState[9] = frames[3];
            this.cycleState[10] = frames[2];
            this.cycleState[4] = (this.cycleState[3] = -1);
            this.cycleState[2] = 2;
            this.cycleState[5] = 1;
            this.cycleState[13] = 1;
        }
        else {
            // Any other length is taken as a full table laid out as described for cycleState.
            this.cycleState = new int[frames.length];
            System.arraycopy(frames, 0, this.cycleState, 0, frames.length);
        }
        this.cycleState[0] = index;
        // In paired mode the hold countdown starts at the hold of the starting frame, entry 12 +
        // index * 2 + 1.
        if (this.cycleState[11] != 0) {
            this.cycleState[1] = this.cycleState[12 + index * 2 + 1];
        }
        this.cycleState[3] = key;
        this.cycleState[4] = endEvent;
        this.outerRect.setSize(this.cycleState[7], this.cycleState[8]);
        this.innerRect.setSize(this.outerRect.width, this.outerRect.height);
        if (key != -1) {
            Engine.registerKey(this, key);
        }
        Engine.loadImage(this.cycleState[9]);
    }

    /**
     * Moves the frame by the step and returns false only when a non-wrapping cycle would leave its
     * range. In that case it fires the end event and keeps the current frame. With the short form
     * at frame 0 and step 1, the first call moves to frame 1 and returns true; the next call
     * computes 2, which equals the frame count, so it fires the event and returns false.
     */
    public final boolean advanceCycle() {
        int next = 0;
        if (this.cycleState[11] == 0) {
            next = this.cycleState[0] + this.cycleState[5];
        }
        else if (this.cycleState[1] == 0) {
            next = this.cycleState[0] + this.cycleState[5];
            try {
                // When next runs past the table, this read throws and is ignored, and the old
                // countdown is decremented instead; the range checks below then end or wrap the
                // cycle.
                this.cycleState[1] = this.cycleState[12 + next * 2 + 1];
            }
            catch (Exception ex) {}
            --this.cycleState[1];
        }
        else {
            next = this.cycleState[0];
            --this.cycleState[1];
        }
        if (this.cycleState[6] == 0) {
            if (next >= this.cycleState[2] || next < 0) {
                Engine.fireEvent(this.cycleState[4]);
                return false;
            }
            this.cycleState[0] = next;
            return true;
        }
        else {
            // Wrapping mode goes from below 0 to the last frame and from past the end to frame 0.
            // Either way it reloads that frame's hold, fires the end event and still returns true.
            this.cycleState[0] = next;
            if (next < 0) {
                this.cycleState[0] = this.cycleState[2] - 1;
                if (this.cycleState[11] != 0) {
                    this.cycleState[1] = this.cycleState[12 + this.cycleState[2] * 2 - 1];
                }
                Engine.fireEvent(this.cycleState[4]);
            }
            if (next >= this.cycleState[2]) {
                this.cycleState[0] = 0;
                if (this.cycleState[11] != 0) {
                    this.cycleState[1] = this.cycleState[13];
                }
                Engine.fireEvent(this.cycleState[4]);
            }
            return true;
        }
    }

    /**
     * A negative index selects the last frame. The hold countdown is not changed.
     */
    public final void setCycleIndex(final int index) {
        if (index >= 0) {
            this.cycleState[0] = index;
        }
        else {
            this.cycleState[0] = this.cycleState[2] - 1;
        }
    }

    /**
     * Undoes what focus registered or applied for the same flags. Under flag 512 it drops the last
     * image, which is the focus image only if nothing was added after focus.
     */
    public final void blur() {
        if (this.commandId != -1) {
            Engine.unregisterKey(18);
        }
        if (this.hasFlag(256)) {
            Engine.unregisterKey(14);
            Engine.unregisterKey(15);
        }
        if (this.hasFlag(128)) {
            Engine.unregisterKey(12);
            Engine.unregisterKey(13);
        }
        if (this.hasFlag(4096)) {
            for (int i = 0; i < this.childCount; ++i) {
                this.children[i].outerRect.translate(0, -2);
            }
        }
        if (this.hasFlag(512)) {
            this.removeLastImage();
        }
        Widget.blurredWidget = this;
    }

    /**
     * Registers the keys this widget's flags need. Under flag 4096 it moves every child down 2
     * pixels (blur moves them back), and under 512 it adds the focus image. It then records the
     * widget as focused and fires focusId.
     */
    public final void focus() {
        if (this.commandId != -1) {
            Engine.registerKey(this, 18);
        }
        if (this.hasFlag(128)) {
            Engine.registerKey(this, 12);
            Engine.registerKey(this, 13);
        }
        if (this.hasFlag(256)) {
            Engine.registerKey(this, 14);
            Engine.registerKey(this, 15);
        }
        if (this.hasFlag(4096)) {
            for (int i = 0; i < this.childCount; ++i) {
                this.children[i].outerRect.translate(0, 2);
            }
        }
        if (this.hasFlag(512)) {
            this.addImage(this.focusImageId, 0, 0);
        }
        Widget.focusedWidget = this;
        Engine.fireEvent(this.focusId);
    }

    /**
     * Starts the blink and multi-tap timers from zero and puts the cursor at the end of the text.
     * It registers keys 47 and 48, the cursor keys 14 and 15, key 19, and keys 0 to 9 and 11,
     * which readPressedKey maps to key-character sets.
     */
    public final void showEditor() {
        Widget.lastKey = -1;
        Engine.resetTimer(Widget.blinkTimer);
        Engine.resetTimer(Widget.multiTapTimer);
        Engine.startTimer(Widget.blinkTimer);
        Engine.startTimer(Widget.multiTapTimer);
        this.cursorVisible = true;
        Widget.cursorPos = this.text.length;
        Widget.lastKey = -1;
        Engine.registerKey(this, 47);
        Engine.registerKey(this, 48);
        Engine.registerKey(this, 14);
        Engine.registerKey(this, 15);
        Engine.registerKey(this, 19);
        Engine.registerKey(this, 0);
        Engine.registerKey(this, 1);
        Engine.registerKey(this, 2);
        Engine.registerKey(this, 3);
        Engine.registerKey(this, 4);
        Engine.registerKey(this, 5);
        Engine.registerKey(this, 6);
        Engine.registerKey(this, 7);
        Engine.registerKey(this, 8);
        Engine.registerKey(this, 9);
        Engine.registerKey(this, 11);
    }

    /**
     * Hides the cursor, stops both editor timers and unregisters every key showEditor registered.
     */
    public final void hideEditor() {
        this.cursorVisible = false;
        Engine.stopTimer(Widget.blinkTimer);
        Engine.stopTimer(Widget.multiTapTimer);
        Engine.unregisterKey(47);
        Engine.unregisterKey(48);
        Engine.unregisterKey(14);
        Engine.unregisterKey(15);
        Engine.unregisterKey(19);
        Engine.unregisterKey(0);
        Engine.unregisterKey(1);
        Engine.unregisterKey(2);
        Engine.unregisterKey(3);
        Engine.unregisterKey(4);
        Engine.unregisterKey(5);
        Engine.unregisterKey(6);
        Engine.unregisterKey(7);
        Engine.unregisterKey(8);
        Engine.unregisterKey(9);
        Engine.unregisterKey(11);
    }

    public final void setFlag(final int flag) {
        this.flags |= flag;
    }

    /**
     * True when any bit of the mask is set, so hasFlag(2056) is true with either bit 8 or bit
     * 2048.
     */
    public final boolean hasFlag(final int flag) {
        return (this.flags & flag) != 0x0;
    }

    public final void clearFlag(final int flag) {
        this.flags &= ~flag;
    }

    /**
     * Maps key 1 to 9 onto indices 0 to 8, key 0 onto 9 and key 11 onto 10, each an index into
     * Engine.keyChars. If several keys are down, the last match in this order wins; -1 means none.
     */
    private final int readPressedKey() {
        Widget.pressedKey = -1;
        if (Engine.isKeyDown(1)) {
            Widget.pressedKey = 0;
        }
        if (Engine.isKeyDown(2)) {
            Widget.pressedKey = 1;
        }
        if (Engine.isKeyDown(3)) {
            Widget.pressedKey = 2;
        }
        if (Engine.isKeyDown(4)) {
            Widget.pressedKey = 3;
        }
        if (Engine.isKeyDown(5)) {
            Widget.pressedKey = 4;
        }
        if (Engine.isKeyDown(6)) {
            Widget.pressedKey = 5;
        }
        if (Engine.isKeyDown(7)) {
            Widget.pressedKey = 6;
        }
        if (Engine.isKeyDown(8)) {
            Widget.pressedKey = 7;
        }
        if (Engine.isKeyDown(9)) {
            Widget.pressedKey = 8;
        }
        if (Engine.isKeyDown(0)) {
            Widget.pressedKey = 9;
        }
        if (Engine.isKeyDown(11)) {
            Widget.pressedKey = 10;
        }
        return Widget.pressedKey;
    }

    /**
     * Puts every animated child at its first frame, or at its last when toEnd is true.
     */
    public final void setChildrenCycle(final boolean toEnd) {
        for (int i = 0; i < this.childCount; ++i) {
            if (this.children[i].hasFlag(2)) {
                this.children[i].setCycleIndex(toEnd ? -1 : 0);
            }
        }
    }

    /**
     * Moves focus from widget to target. blur runs first and focus last, so focusedWidget ends as
     * target. With two-frame short-form animations, widget steps back from frame 1 to 0 and target
     * forward from 0 to 1. The 2048 and 1024 effects depend on the flags of widget, not target.
     */
    public static final void swapWidgets(final Widget widget, final Widget target) {
        widget.blur();
        if (widget.hasFlag(2)) {
            widget.idle = false;
            widget.cycleState[5] = -1;
            widget.advanceCycle();
            target.idle = false;
            target.cycleState[5] = 1;
            target.advanceCycle();
        }
        if (widget.hasFlag(2048)) {
            widget.setChildrenCycle(false);
            target.setChildrenCycle(true);
        }
        if (widget.hasFlag(1024)) {
            widget.setColors(3479381, -1, -1);
            target.setColors(10466272, 1650793, 10466272);
        }
        Engine.repaint(widget);
        Engine.repaint(target);
        target.focus();
    }

    public final void handleKey(final int key) {
        boolean scrollDone = false;
        // An animation advances only on its own key and only while not idle. When advanceCycle
        // reports the end, the widget goes idle again.
        if (this.hasFlag(2) && this.cycleState[3] == key && !this.idle) {
            if (this.advanceCycle()) {
                this.needsRedraw = true;
            }
            else {
                this.idle = true;
            }
        }
        if (this.hasFlag(4) && (key == 16 || key == 17 || key == 18) && this.commandId != -1) {
            Engine.sendCommand(key, this.commandId);
        }
        // Key 18 sends this widget's command. A direction key with a non-null link moves focus
        // there through swapWidgets.
        if (this.hasFlag(8)) {
            Widget widget = null;
            if (key == 18) {
                Engine.sendCommand(18, this.commandId);
            }
            if (key == 14 && this.leftLink != null) {
                widget = this.leftLink;
            }
            if (key == 15 && this.rightLink != null) {
                widget = this.rightLink;
            }
            if (key == 12 && this.upLink != null) {
                widget = this.upLink;
            }
            if (key == 13 && this.downLink != null) {
                widget = this.downLink;
            }
            if (widget != null) {
                swapWidgets(this, widget);
            }
        }
        // List mode scrolls this widget's content (innerRect.top) so the focused child stays
        // visible. A focus change registers key 62, which then steps the scroll on each delivery
        // until the target is in view.
        if (this.hasFlag(16384)) {
            Widget next = null;
            // Scrolling up is allowed only while the focused item's bottom is still below the
            // visible top (-innerRect.top). The extra height added on key 62 is removed first so
            // the list returns to its base size.
            if (key == 12 && Widget.focusedWidget.upLink != null && Widget.focusedWidget.outerRect.bottom() > -this.innerRect.top) {
                if (this.scrollDelta != 0) {
                    this.outerRect.height -= this.scrollDelta;
                    this.scrollDelta = 0;
                }
                next = Widget.focusedWidget.upLink;
                Widget.focusedWidget.innerRect.top = 0;
            }
            // Moving down is allowed while the focused item's top is above the bottom of the
            // visible area. The item being left keeps its content scrolled to its end.
            if (key == 13 && Widget.focusedWidget.downLink != null && Widget.focusedWidget.outerRect.top < this.outerRect.height - this.innerRect.top) {
                next = Widget.focusedWidget.downLink;
                Widget.focusedWidget.innerRect.top = Widget.focusedWidget.outerRect.height - Widget.focusedWidget.innerRect.height;
            }
            if (next != null) {
                // Style 0 moves the outline flag to the new item. Style 1 gives the new item the
                // highlight gradient and returns the old one to the no-fill marker.
                switch (this.alignMode) {
                    case 0: {
                        next.setFlag(32768);
                        Widget.focusedWidget.clearFlag(32768);
                        break;
                    }
                    case 1: {
                        next.setColors(10466272, 1650793, 10466272);
                        Widget.focusedWidget.fillColor = 16711935;
                        break;
                    }
                }
                Widget.focusedWidget = next;
                next.innerRect.top = 0;
                // Cancels any pending content-scroll timer for the previous item.
                if (this.timerId >= 0) {
                    Engine.cancelTimer(this.timerId);
                }
                Engine.repaint(this);
                Engine.registerKey(this, 62);
            }
            if (key == 62) {
                // The content extends more than 3 pixels below the viewport and the focused item
                // starts below the visible top, so scroll up by fontId pixels (plus 3 unless the
                // style is 1). The scroll is clamped so it does not pass the item's top or leave a
                // gap at the bottom.
                if (Widget.focusedWidget.outerRect.top > -this.innerRect.top && this.innerRect.bottom() - 3 > this.outerRect.height) {
                    this.innerRect.top -= this.fontId;
                    if (this.alignMode != 1) {
                        this.innerRect.top -= 3;
                    }
                    if (Widget.focusedWidget.outerRect.top < -this.innerRect.top) {
                        this.innerRect.top = -Widget.focusedWidget.outerRect.top;
                        scrollDone = true;
                    }
                    if (this.innerRect.bottom() < this.outerRect.height) {
                        this.innerRect.top = this.outerRect.height - this.innerRect.height;
                        scrollDone = true;
                    }
                    this.needsRedraw = true;
                }
                else if (Widget.focusedWidget.outerRect.top > -this.innerRect.top && this.innerRect.bottom() > this.outerRect.height && this.innerRect.bottom() <= this.outerRect.height + 3) {
                    this.scrollDelta = this.innerRect.bottom() - this.outerRect.height;
                    this.outerRect.height += this.scrollDelta;
                }
                else if (Widget.focusedWidget.outerRect.top < -this.innerRect.top) {
                    this.innerRect.top += this.fontId;
                    if (Widget.focusedWidget.outerRect.top > -this.innerRect.top) {
                        this.innerRect.top = -Widget.focusedWidget.outerRect.top;
                        scrollDone = true;
                    }
                    this.needsRedraw = true;
                }
                else {
                    scrollDone = true;
                }
                // Scrolling stops taking key 62. If the focused item is taller than the list, its
                // timer is restarted and key 28 is registered to start scrolling its own content.
                if (scrollDone) {
                    Engine.unregisterKey(62);
                    if (Widget.focusedWidget.innerRect.height > this.outerRect.height) {
                        Engine.resetTimer(this.timerId);
                        Engine.startTimer(this.timerId);
                        Engine.registerKey(this, 28);
                    }
                }
            }
            // Key 28 switches over to the stepping key 63.
            if (key == 28) {
                Engine.registerKey(this, 63);
                Engine.unregisterKey(28);
            }
            // Scrolls the focused item's own content 2 pixels per step. cursorVisible selects the
            // direction: true goes up until its bottom edge is reached, false goes back down to 0.
            // Each end flips the direction and waits on the timer again, so tall items move back
            // and forth.
            if (key == 63) {
                scrollDone = false;
                final Widget focused = Widget.focusedWidget;
                if (this.cursorVisible) {
                    focused.innerRect.top -= 2;
                    if (focused.innerRect.bottom() <= focused.outerRect.height) {
                        focused.innerRect.top = focused.outerRect.height - focused.innerRect.height - 2;
                        scrollDone = true;
                    }
                }
                else {
                    focused.innerRect.top += 2;
                    if (focused.innerRect.top >= 0) {
                        focused.innerRect.top = 0;
                        scrollDone = true;
                    }
                }
                this.needsRedraw = true;
                if (scrollDone) {
                    Engine.unregisterKey(63);
                    Engine.resetTimer(this.timerId);
                    Engine.startTimer(this.timerId);
                    Engine.registerKey(this, 28);
                    this.cursorVisible = !this.cursorVisible;
                }
            }
            // Both lookups are used without a null check, so this mode needs arrows with action
            // ids 70 and 71 under Engine.rootWidget, as createDialog builds.
            final Widget downArrow = Engine.findWidget(71, Engine.rootWidget);
            final Widget upArrow = Engine.findWidget(70, Engine.rootWidget);
            if (this.innerRect.top == 0) {
                upArrow.visible = false;
                Engine.repaint(upArrow);
            }
            else if (!upArrow.visible) {
                upArrow.visible = true;
                Engine.repaint(upArrow);
            }
            // The down arrow hides when content bottom and viewport height differ by 3 pixels or
            // less, e.g. 102 against 100.
            if (Math.abs(this.innerRect.bottom() - this.outerRect.height) - 3 <= 0) {
                downArrow.visible = false;
                Engine.repaint(downArrow);
            }
            else if (!downArrow.visible) {
                downArrow.visible = true;
                Engine.repaint(downArrow);
            }
        }
        // The editor reads key state from Engine.isKeyDown instead of the key argument, so several
        // keys can be handled in one call. Any exception in this block is swallowed.
        if (this.hasFlag(64)) {
            try {
                // Key 47 toggles the cursor for blinking, but only when no multi-tap character is
                // pending.
                if (Engine.isKeyDown(47) && Widget.lastKey == -1) {
                    Engine.releaseKey(47);
                    Engine.resetTimer(Widget.blinkTimer);
                    Engine.startTimer(Widget.blinkTimer);
                    this.cursorVisible = !this.cursorVisible;
                    this.needsRedraw = true;
                }
                // Cursor moves are allowed only after editing started. Each move also ends a
                // pending multi-tap and shows the cursor.
                if (Engine.isKeyDown(14) && this.editStarted && Widget.cursorPos > 0) {
                    this.cursorVisible = true;
                    Engine.resetTimer(Widget.blinkTimer);
                    Engine.startTimer(Widget.blinkTimer);
                    Engine.releaseKey(48);
                    Widget.lastKey = -1;
                    Widget.charIndex = 0;
                    --Widget.cursorPos;
                    this.needsRedraw = true;
                }
                if (Engine.isKeyDown(15) && this.editStarted && Widget.cursorPos < this.text.length) {
                    this.cursorVisible = true;
                    Engine.resetTimer(Widget.blinkTimer);
                    Engine.startTimer(Widget.blinkTimer);
                    Engine.releaseKey(48);
                    Widget.lastKey = -1;
                    Widget.charIndex = 0;
                    ++Widget.cursorPos;
                    this.needsRedraw = true;
                }
                // Deletes the byte before the cursor. Before editing has started, key 19 or a
                // cursor key instead clears the whole initial text; cursorPos is set to 1 so the
                // shared decrement below leaves it at 0.
                if (Engine.isKeyDown(19) || ((Engine.isKeyDown(14) || Engine.isKeyDown(15)) && !this.editStarted)) {
                    final int cursorPos = Widget.cursorPos;
                    if (cursorPos > 0) {
                        if (!this.editStarted) {
                            this.text = "".getBytes();
                            Widget.cursorPos = 1;
                            this.editStarted = true;
                        }
                        else {
                            // The byte after a deleted space joins the previous word, so a capital
                            // there is lowered. The byte after a deleted word-start letter now
                            // starts a word, so a lowercase letter there is raised.
                            if (this.text[cursorPos - 1] == 32 && cursorPos < this.text.length) {
                                if ((cursorPos <= 1 || this.text[cursorPos - 2] != 32) && this.text[cursorPos] >= 65 && this.text[cursorPos] <= 90) {
                                    this.text[cursorPos] += 32;
                                }
                            }
                            else if (this.text[cursorPos - 1] != 32 && cursorPos < this.text.length && (cursorPos == 1 || (cursorPos > 1 && this.text[cursorPos - 2] == 32)) && this.text[cursorPos] >= 97 && this.text[cursorPos] <= 122) {
                                this.text[cursorPos] -= 32;
                            }
                            // Shifts the rest of the text left over the deleted byte, then copies
                            // it into an array one byte shorter.
                            int pos = cursorPos;
                            while (pos != this.text.length) {
                                this.text[pos - 1] = this.text[pos++];
                            }
                            final byte[] shorter = new byte[this.text.length - 1];
                            System.arraycopy(this.text, 0, shorter, 0, this.text.length - 1);
                            this.text = shorter;
                        }
                        this.cursorVisible = true;
                        Engine.resetTimer(Widget.blinkTimer);
                        Engine.startTimer(Widget.blinkTimer);
                        Engine.releaseKey(47);
                        Engine.releaseKey(48);
                        --Widget.cursorPos;
                        this.needsRedraw = true;
                    }
                    Widget.lastKey = -1;
                }
                // Key 48 ends a pending multi-tap, so the next press of the same key inserts a new
                // character; it also toggles the cursor.
                if (Engine.isKeyDown(48)) {
                    Engine.releaseKey(48);
                    Widget.lastKey = -1;
                    Widget.charIndex = 0;
                    Engine.resetTimer(Widget.blinkTimer);
                    Engine.startTimer(Widget.blinkTimer);
                    this.cursorVisible = !this.cursorVisible;
                    this.needsRedraw = true;
                }
                if ((Widget.pressedKey = this.readPressedKey()) != -1) {
                    // A repeat of the pending key cycles the character before the cursor. Mode 1
                    // never cycles, and mode 0 leaves the last character of the key's set out of
                    // the cycle. For a four-character set, mode 0 cycles charIndex 0, 1, 2, 0,
                    // while modes other than 0 and 1 cycle 0 to 3.
                    if (Widget.pressedKey == Widget.lastKey) {
                        if (Engine.keyChars[Widget.pressedKey].length() > 1 && this.alignMode != 1) {
                            Widget.charIndex = (Widget.charIndex + 1) % ((this.alignMode != 0) ? Engine.keyChars[Widget.pressedKey].length() : (Engine.keyChars[Widget.pressedKey].length() - 1));
                            char c = Engine.keyChars[Widget.pressedKey].charAt(Widget.charIndex);
                            // A space as the first character becomes '0'.
                            if (c == ' ' && Widget.cursorPos == 1) {
                                c = '0';
                            }
                            // A letter that starts the text or follows a space is capitalized. The
                            // following byte is then lowered if the new character is not a space,
                            // or raised if it is, so only word starts stay capital.
                            if (((Widget.cursorPos - 2 >= 0 && this.text[Widget.cursorPos - 2] == 32) || Widget.cursorPos - 2 < 0) && c >= 'a' && c <= 'z') {
                                c -= 32;
                            }
                            if (c != ' ' && Widget.cursorPos < this.text.length && this.text[Widget.cursorPos] >= 65 && this.text[Widget.cursorPos] <= 90) {
                                this.text[Widget.cursorPos] += 32;
                            }
                            else if (c == ' ' && Widget.cursorPos < this.text.length && this.text[Widget.cursorPos] >= 97 && this.text[Widget.cursorPos] <= 122) {
                                this.text[Widget.cursorPos] -= 32;
                            }
                            this.text[Widget.cursorPos - 1] = (byte)c;
                            this.cursorVisible = true;
                            Engine.resetTimer(Widget.multiTapTimer);
                            Engine.startTimer(Widget.multiTapTimer);
                            Engine.releaseKey(48);
                            this.needsRedraw = true;
                        }
                    }
                    else if (Engine.keyChars[Widget.pressedKey].length() > 1 || this.alignMode != 0) {
                        if (!this.editStarted) {
                            this.text = "".getBytes();
                            Widget.cursorPos = 0;
                            this.editStarted = true;
                        }
                        if (this.text.length < this.lineCount) {
                            Engine.resetTimer(Widget.multiTapTimer);
                            Engine.startTimer(Widget.multiTapTimer);
                            Engine.releaseKey(48);
                            this.cursorVisible = true;
                            final byte[] newText = new byte[this.text.length + 1];
                            System.arraycopy(this.text, 0, newText, 0, Widget.cursorPos);
                            char c2;
                            // Mode 1 enters the last character of the set and rejects a space. It
                            // also rejects a leading '0' unless Engine.currentState is 44.
                            if (this.alignMode == 1) {
                                c2 = Engine.keyChars[Widget.pressedKey].charAt(Engine.keyChars[Widget.pressedKey].length() - 1);
                                if (c2 == ' ') {
                                    return;
                                }
                                if (Widget.cursorPos == 0 && c2 == '0' && Engine.currentState != 44) {
                                    return;
                                }
                            }
                            else {
                                // Other modes enter the set's first character, with the same
                                // leading-space-to-'0' rule and word-start capitalization as
                                // repeat presses.
                                c2 = Engine.keyChars[Widget.pressedKey].charAt(0);
                                if (c2 == ' ' && Widget.cursorPos == 0) {
                                    c2 = '0';
                                }
                                if ((Widget.cursorPos - 1 >= 0 && this.text[Widget.cursorPos - 1] == 32) || Widget.cursorPos - 1 < 0) {
                                    if (c2 >= 'a' && c2 <= 'z') {
                                        c2 -= 32;
                                    }
                                    if (Widget.cursorPos < this.text.length && this.text[Widget.cursorPos] >= 65 && this.text[Widget.cursorPos] <= 90) {
                                        this.text[Widget.cursorPos] += 32;
                                    }
                                }
                            }
                            if (c2 == ' ' && Widget.cursorPos < this.text.length && this.text[Widget.cursorPos] >= 97 && this.text[Widget.cursorPos] <= 122) {
                                this.text[Widget.cursorPos] -= 32;
                            }
                            newText[Widget.cursorPos] = (byte)c2;
                            // The bytes from the cursor onward move one place right behind the new
                            // character, and the cursor advances past it.
                            System.arraycopy(this.text, Widget.cursorPos, newText, Widget.cursorPos + 1, this.text.length - Widget.cursorPos);
                            ++Widget.cursorPos;
                            this.text = newText;
                            // Remembering the key lets the next press of the same key cycle this
                            // character instead of adding another.
                            Widget.lastKey = Widget.pressedKey;
                            Widget.charIndex = 0;
                            this.needsRedraw = true;
                        }
                    }
                }
            }
            catch (Exception ex) {}
        }
        // Paged text moves one line per key 12 or 13, and shows or hides the dialog arrows at
        // either end.
        if (this.hasFlag(32)) {
            if (key == 12 && this.pageOffset > 0) {
                --this.pageOffset;
                this.innerRect.top = -this.pageOffset * Engine.lineHeight;
                this.needsRedraw = true;
                if (this.pageOffset == 0) {
                    final Widget upArrow = Engine.findWidget(70, Engine.rootWidget);
                    upArrow.visible = false;
                    Engine.repaint(upArrow);
                }
                final Widget downArrow = Engine.findWidget(71, Engine.rootWidget);
                if (!downArrow.visible) {
                    downArrow.visible = true;
                    Engine.repaint(downArrow);
                }
            }
            // Visible lines are (height - 1) / lineHeight, e.g. (37 - 1) / 12 = 3. With five
            // lines, paging down stops at pageOffset 2, which is where 2 + 37 / 12 reaches 5 and
            // the down arrow hides.
            if (key == 13 && this.pageOffset + (this.outerRect.height - 1) / Engine.lineHeight < this.lineCount) {
                ++this.pageOffset;
                this.innerRect.top = -this.pageOffset * Engine.lineHeight;
                this.needsRedraw = true;
                if (this.pageOffset + this.outerRect.height / Engine.lineHeight >= this.lineCount) {
                    final Widget downArrow = Engine.findWidget(71, Engine.rootWidget);
                    downArrow.visible = false;
                    Engine.repaint(downArrow);
                }
                final Widget upArrow = Engine.findWidget(70, Engine.rootWidget);
                if (!upArrow.visible) {
                    upArrow.visible = true;
                    Engine.repaint(upArrow);
                }
            }
        }
        if (this.needsRedraw) {
            Engine.repaint(this);
            this.needsRedraw = false;
        }
    }

    /**
     * Draws this widget and, if asked, its subtree. paintBackground repaints what lies behind a
     * widget with no fill; noClip keeps the caller's clip instead of narrowing it.
     */
    public final void paint(final Graphics graphics, final boolean paintChildren, final boolean paintBackground, final boolean noClip) {
        if (!noClip) {
            // Starts from a fixed 240 by 298 area when clipping is wanted.
            graphics.setClip(0, 0, 240, 298);
        }
        Widget.paintDepth = 0;
        Widget.paintStack[Widget.paintDepth] = this;
        int x = 0;
        int y = 0;
        for (Widget widget = this.parent; widget != null; widget = widget.parent) {
            Widget.paintStack[++Widget.paintDepth] = widget;
        }
        // Walks from the root down to this widget. Each level adds its outerRect position and then
        // its innerRect offset. For example, a parent at top 20 with innerRect.top -24 and a child
        // at top 5 put the child's content at y = 1.
        for (int i = Widget.paintDepth; i >= 0; --i) {
            final Rect rect = Widget.paintStack[i].outerRect;
            final int clipX = x + rect.left;
            final int clipY = y + rect.top;
            if (!noClip) {
                graphics.clipRect(clipX, clipY, rect.width, rect.height);
                // An empty clip means the widget is fully outside an ancestor's area, so nothing
                // of it or its children is drawn.
                if (graphics.getClipWidth() == 0 || graphics.getClipHeight() == 0) {
                    return;
                }
            }
            x = clipX + Widget.paintStack[i].innerRect.left;
            y = clipY + Widget.paintStack[i].innerRect.top;
        }
        // Only the parent's own layer is repainted, with noClip set, so it is limited to the area
        // already clipped to this widget. paintStack can be reused here because the walk above is
        // finished.
        if (paintBackground && this.fillColor == 16711935) {
            if (this.parent != null) {
                this.parent.paint(graphics, false, true, true);
            }
            // The current clip is saved first because getScreenBounds narrows the clip to the
            // overlay; it is restored after the overlay is drawn.
            if (this.overlay != null) {
                Widget.clipScratch.left = graphics.getClipX();
                Widget.clipScratch.top = graphics.getClipY();
                Widget.clipScratch.width = graphics.getClipWidth();
                Widget.clipScratch.height = graphics.getClipHeight();
                graphics.setClip(0, 0, 240, 298);
                // clip to the overlay's screen area, then to the saved clip
                this.overlay.getScreenBounds(graphics, false);
                graphics.clipRect(Widget.clipScratch.left, Widget.clipScratch.top, Widget.clipScratch.width, Widget.clipScratch.height);
                this.overlay.paint(graphics, false, false, true);
                graphics.setClip(0, 0, 240, 298);
                graphics.setClip(Widget.clipScratch.left, Widget.clipScratch.top, Widget.clipScratch.width, Widget.clipScratch.height);
            }
        }
        if (this.visible) {
            if (this.fillColor != -1 && this.fillColor != 16711935) {
                if (this.borderColor == -1) {
                    graphics.setColor(this.fillColor);
                    graphics.fillRect(x, y, this.innerRect.width, this.innerRect.height);
                }
                else {
                    // Each row interpolates every channel linearly. With 10 rows, a red channel
                    // going from 0 to 200 gives row 5 a red of 0 + 5 * 200 / 10 = 100.
                    final int startRed = (this.fillColor & 0xFF0000) >> 16;
                    final int endRed = (this.borderColor & 0xFF0000) >> 16;
                    final int startGreen = (this.fillColor & 0xFF00) >> 8;
                    final int endGreen = (this.borderColor & 0xFF00) >> 8;
                    final int startBlue = this.fillColor & 0xFF;
                    final int endBlue = this.borderColor & 0xFF;
                    int rows = this.innerRect.height;
                    if (this.gradientColor != -1) {
                        rows = this.innerRect.height >> 1;
                    }
                    for (int j = 0; j < rows; ++j) {
                        graphics.setColor((startRed + j * (endRed - startRed) / rows << 16) | (startGreen + j * (endGreen - startGreen) / rows << 8) | (startBlue + j * (endBlue - startBlue) / rows));
                        graphics.fillRect(x, y + j, this.innerRect.width, 1);
                    }
                    // The second half runs from borderColor to gradientColor, drawn below the
                    // first half's rows.
                    if (this.gradientColor != -1) {
                        final int lastRed = (this.gradientColor & 0xFF0000) >> 16;
                        final int lastGreen = (this.gradientColor & 0xFF00) >> 8;
                        final int lastBlue = this.gradientColor & 0xFF;
                        for (int k = 0; k < rows; ++k) {
                            graphics.setColor((endRed + k * (lastRed - endRed) / rows << 16) | (endGreen + k * (lastGreen - endGreen) / rows << 8) | (endBlue + k * (lastBlue - endBlue) / rows));
                            graphics.fillRect(x, y + k + rows, this.innerRect.width, 1);
                        }
                    }
                }
            }
            if (this.hasFlag(1)) {
                for (int l = 0; l < this.imageCount; ++l) {
                    graphics.drawImage(Engine.images[this.imageIds[l]], x + this.imageXs[l], y + this.imageYs[l], Graphics.TOP | Graphics.LEFT);
                }
            }
            // Shifts the sheet left by frame width times the frame's column, so only that frame
            // falls inside the clipped widget, and shifts it up by the y offset.
            if (this.hasFlag(2)) {
                int frameX;
                if (this.cycleState[11] == 0) {
                    frameX = x - this.cycleState[7] * this.cycleState[12 + this.cycleState[0]];
                }
                else {
                    frameX = x - this.cycleState[7] * this.cycleState[12 + this.cycleState[0] * 2];
                }
                graphics.drawImage(Engine.images[this.cycleState[9]], frameX, y - this.cycleState[10], Graphics.TOP | Graphics.LEFT);
            }
            if (this.hasFlag(16)) {
                final int lineHeight = Engine.lineHeight;
                int offsetY = 0;
                // The text block is centered vertically: with a height of 37 and two lines of 12,
                // offsetY is (37 - 24) >> 1 = 6.
                if (this.alignMode == 6 || (this.alignMode == 5 && this.innerRect.height <= this.outerRect.height)) {
                    offsetY = this.outerRect.height - this.lineCount * lineHeight >> 1;
                }
                int offsetX = 0;
                final int savedSpacing = Engine.extraSpacing;
                // Drawing starts at pageOffset. y already includes innerRect.top = -pageOffset *
                // lineHeight, so using l * lineHeight puts that line at the top. While wrapping,
                // drawing stops before a line whose bottom would reach the viewport height.
                for (int l = this.pageOffset; l < this.lineCount && (!this.wrapText || (l - this.pageOffset + 1) * lineHeight < this.outerRect.height); ++l) {
                    switch (this.alignMode) {
                        case 1:
                        case 6: {
                            offsetX = this.padding;
                            break;
                        }
                        case 2: {
                            offsetX = this.innerRect.width - Engine.rangeWidth(this.text, this.lineOffsets[l], this.lineOffsets[l + 1], this.fontId) - 1 - this.padding;
                            break;
                        }
                        case 3: {
                            offsetX = (this.innerRect.width - Engine.rangeWidth(this.text, this.lineOffsets[l], this.lineOffsets[l + 1], this.fontId)) / 2;
                            break;
                        }
                        case 4:
                        // Justified lines, except the last: extraSpacing rises one step per pass
                        // until rangeWidth no longer reports the line narrower than the inner
                        // width, then drops back one step. With breakLimit below 2 at most one
                        // step is added. A line already full width loops zero times and is drawn
                        // one step tighter.
                        case 5: {
                            offsetX = this.padding;
                            final boolean isLastLine = l == this.lineCount - 1;
                            if (!isLastLine) {
                                while (this.innerRect.width - 2 * this.padding > Engine.rangeWidth(this.text, this.lineOffsets[l], this.lineOffsets[l + 1], this.fontId)) {
                                    ++Engine.extraSpacing;
                                    if (Widget.breakLimit < 2) {
                                        break;
                                    }
                                }
                                --Engine.extraSpacing;
                                break;
                            }
                            break;
                        }
                    }
                    Engine.drawText(this.text, this.lineOffsets[l], this.lineOffsets[l + 1], x + offsetX, y + offsetY + l * lineHeight, graphics, this.fontId);
                    // The shared spacing is restored after every line, so justification never
                    // leaks into other text.
                    Engine.extraSpacing = savedSpacing;
                }
            }
            // The editor line is centered horizontally. Before editing starts, a filled bar sits
            // behind the whole text while the cursor phase is on. The cursor line is drawn at the
            // width of the text before cursorPos.
            if (this.hasFlag(64)) {
                final int lineHeight = Engine.lineHeight;
                final int textWidth = Engine.textWidth(this.text, this.fontId);
                final int offsetX = this.outerRect.width - textWidth >> 1;
                if (!this.editStarted && this.cursorVisible) {
                    graphics.setColor(1259611);
                    graphics.fillRect(x + offsetX, y, textWidth, lineHeight);
                }
                Engine.drawText(this.text, 0, this.text.length, x + offsetX, y, graphics, this.fontId);
                if (this.cursorVisible) {
                    try {
                        final int cursorX = offsetX + ((this.text.length > 0) ? Engine.rangeWidth(this.text, 0, Widget.cursorPos, this.fontId) : 0);
                        graphics.setColor(16777215);
                        graphics.drawLine(x + cursorX, y, x + cursorX, y + lineHeight);
                    }
                    catch (Exception ex) {}
                }
            }
            if (this.hasFlag(32768)) {
                if (this.parent != null) {
                    graphics.setColor(this.parent.borderColor);
                }
                else {
                    graphics.setColor(16777215);
                }
                // The outline uses the widget's outer origin (the inner offset is taken back out).
                // It is an inner rectangle plus four edge lines one pixel further out that stop
                // two pixels short of each corner.
                graphics.drawRect(x - this.innerRect.left + 1, y - this.innerRect.top + 1, this.innerRect.width - 3, this.innerRect.height - 3);
                graphics.drawLine(x - this.innerRect.left + 2, y - this.innerRect.top, x - this.innerRect.left + this.innerRect.width - 3, y - this.innerRect.top);
                graphics.drawLine(x - this.innerRect.left + 2, y - this.innerRect.top + this.innerRect.height - 1, x - this.innerRect.left + this.innerRect.width - 3, y - this.innerRect.top + this.innerRect.height - 1);
                graphics.drawLine(x - this.innerRect.left, y - this.innerRect.top + 2, x - this.innerRect.left, y - this.innerRect.top + this.innerRect.height - 3);
                graphics.drawLine(x - this.innerRect.left + this.innerRect.width - 1, y - this.innerRect.top + 2, x - this.innerRect.left + this.innerRect.width - 1, y - this.innerRect.top + this.innerRect.height - 3);
            }
            // Children are painted with clipping and without background repaint, each narrowing
            // the clip to its own area.
            if (paintChildren) {
                for (int l = 0; l < this.childCount; ++l) {
                    this.children[l].paint(graphics, true, false, false);
                }
            }
        }
    }

    /**
     * Sums only outerRect positions from the root down, so ancestors' innerRect offsets are not
     * included, unlike in paint. Unless noClip is true, it also narrows the graphics clip at each
     * level. The returned width and height are this widget's own, unclipped.
     */
    public final Rect getScreenBounds(final Graphics graphics, final boolean noClip) {
        Widget.paintDepth = 0;
        Widget.paintStack[Widget.paintDepth] = this;
        int x = 0;
        int y = 0;
        for (Widget widget = this.parent; widget != null; widget = widget.parent) {
            Widget.paintStack[++Widget.paintDepth] = widget;
        }
        Rect rect = null;
        for (int i = Widget.paintDepth; i >= 0; --i) {
            rect = Widget.paintStack[i].outerRect;
            x += rect.left;
            y += rect.top;
            if (!noClip) {
                graphics.clipRect(x, y, rect.width, rect.height);
            }
        }
        return new Rect(x, y, rect.width, rect.height);
    }

    /**
     * Grows the outer area by an even amount centered on the old position and moves the content
     * the other way. An odd width of 5 becomes 6: the outer rect moves left 3 and the inner offset
     * right 3.
     */
    public final void setSize(final int width, final int height) {
        int evenWidth = width;
        int evenHeight = height;
        if (evenWidth % 2 != 0) {
            ++evenWidth;
        }
        if (evenHeight % 2 != 0) {
            ++evenHeight;
        }
        this.outerRect.grow(evenWidth, evenHeight);
        this.outerRect.translate(-evenWidth / 2, -evenHeight / 2);
        this.innerRect.translate(evenWidth / 2, evenHeight / 2);
    }

    /**
     * Fills lineOffsets and lineCount from text. Null text gives 0 lines. Text of 0 or 1 bytes
     * gives one line with offsets [0, length].
     */
    private final void layoutLines() {
        if (this.text == null) {
            this.lineCount = 0;
            return;
        }
        if (this.text.length <= 1) {
            this.lineCount = 1;
            this.lineOffsets = new int[2];
            this.lineOffsets[this.text.length] = this.text.length;
            return;
        }
        final int length = this.text.length;
        // The offsets array is sized to the text length plus two, room for the start, the end and
        // one break at each newline even when every byte is one, and the wrapping branch trims it
        // to lineIndex + 1 entries at the end.
        this.lineOffsets = new int[length + 2];
        final int maxWidth = this.innerRect.width - 2 * this.padding;
        int lineIndex = 0;
        int breakPos = 0;
        this.lineCount = 0;
        this.lineOffsets[lineIndex++] = 0;
        // Text narrower than the line breaks only at newlines. Each offset is the newline's own
        // index, so that byte begins the next line: "ab\ncd" gives offsets 0, 2, 5 and two lines.
        // This branch keeps the full-size array.
        if (Engine.rangeWidth(this.text, this.lineOffsets[0], length, this.fontId) < maxWidth) {
            for (int j = 0; j < length; ++j) {
                if (this.text[j] == 10) {
                    ++this.lineCount;
                    this.lineOffsets[lineIndex++] = j;
                }
            }
            this.lineOffsets[lineIndex] = length;
            ++this.lineCount;
        }
        else {
            // Otherwise, each space, hyphen and newline measures the line so far. A line that
            // became too wide breaks at the last break point, so if "aaaa bbbb" fits but "aaaa
            // bbbb cccc" does not, the lines are "aaaa bbbb" and " cccc".
            for (int k = 0; k < length; ++k) {
                final boolean isNewline = this.text[k] == 10;
                if (isNewline) {
                    int width = Engine.rangeWidth(this.text, this.lineOffsets[lineIndex - 1], k, this.fontId);
                    ++this.lineCount;
                    if (width <= maxWidth) {
                        this.lineOffsets[lineIndex++] = k;
                    }
                    else {
                        this.lineOffsets[lineIndex++] = breakPos;
                        this.lineOffsets[lineIndex++] = k;
                        ++this.lineCount;
                    }
                }
                else if (this.text[k] == 32 || this.text[k] == 45) {
                    int width = Engine.rangeWidth(this.text, this.lineOffsets[lineIndex - 1], k, this.fontId);
                    if (width > maxWidth) {
                        // a word wider than the line keeps its bytes and overflows its line
                        this.lineOffsets[lineIndex++] = breakPos;
                        ++this.lineCount;
                    }
                    // A space becomes the next line's first byte, while a hyphen stays at the end
                    // of the current line because its break point is one byte later.
                    breakPos = k;
                    if (this.text[k] == 45) {
                        ++breakPos;
                    }
                }
            }
            // The tail after the last break point is measured the same way, so a final overlong
            // line still breaks at the last space or hyphen.
            int width = Engine.rangeWidth(this.text, this.lineOffsets[lineIndex - 1], length, this.fontId);
            if (width > maxWidth) {
                ++this.lineCount;
                this.lineOffsets[lineIndex++] = breakPos;
            }
            ++this.lineCount;
            this.lineOffsets[lineIndex] = length;
            final int[] trimmedOffsets = new int[lineIndex + 1];
            System.arraycopy(this.lineOffsets, 0, trimmedOffsets, 0, lineIndex + 1);
            this.lineOffsets = trimmedOffsets;
        }
    }

    /**
     * A negative border or gradient color leaves that stop unset (-1), so setColors(c, -1, -1)
     * gives a solid fill.
     */
    public final void setColors(final int fillColor, final int borderColor, final int gradientColor) {
        this.fillColor = fillColor;
        this.gradientColor = -1;
        this.borderColor = -1;
        if (borderColor >= 0) {
            this.borderColor = borderColor;
        }
        if (gradientColor >= 0) {
            this.gradientColor = gradientColor;
        }
    }

    static {
        // Timers start at -1 until assigned, and the paint stack allows ten levels.
        Widget.cursorPos = 0;
        Widget.blinkTimer = -1;
        Widget.multiTapTimer = -1;
        Widget.charIndex = 0;
        Widget.paintStack = new Widget[10];
        Widget.paintDepth = 0;
        Widget.blurredWidget = null;
        Widget.focusedWidget = null;
        Widget.clipScratch = new Rect(0, 0, 0, 0);
    }
}
