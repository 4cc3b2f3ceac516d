/*
 * Pins down Rect's placement arithmetic against a 100 by 50 frame at (10, 20): alignTo positions
 * relative to the frame, align positions on screen, placeBeside puts the rectangle outside the
 * frame, centring flags override edge flags, and intersectWith clips and reports whether anything
 * overlaps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RectTest {

    private final Rect frame = new Rect(10, 20, 100, 50);

    @Test
    public void alignToIsRelativeToTheFrameAndAlignAddsItsOffset() {
        Rect r = new Rect(0, 0, 30, 10);
        // Relative to the frame, at its right and bottom: 100 - 30 = 70 and 50 - 10 = 40.
        r.alignTo(frame, 0x01 | 0x08);
        assertEquals("[70, 40, 30, 10]", r.toString());
        // align adds the frame's corner: 70 + 10 = 80 and 40 + 20 = 60.
        r.align(frame, 0x01 | 0x08);
        assertEquals("[80, 60, 30, 10]", r.toString());
        // only the axis whose flag was given moves
        r.align(frame, 0x02);
        // 0x02 is the left edge, so only x moves to the frame's left, 10.
        assertEquals("[10, 60, 30, 10]", r.toString());
    }

    @Test
    public void centringOverridesTheEdgeFlags() {
        Rect r = new Rect(0, 0, 30, 10);
        r.align(frame, 0x01 | 0x10 | 0x04 | 0x20);
        // Centred on both axes: 10 + (100 - 30) / 2 = 45 and 20 + (50 - 10) / 2 = 40.
        assertEquals("[45, 40, 30, 10]", r.toString());
    }

    @Test
    public void placeBesideLeavesAOnePixelGapRightAboveAndBelow() {
        Rect r = new Rect(0, 0, 30, 10);
        r.placeBeside(frame, 0x01 | 0x08);
        // Right and below with a one-pixel gap: 10 + 100 + 1 = 111 and 20 + 50 + 1 = 71.
        assertEquals("[111, 71, 30, 10]", r.toString());
        r.placeBeside(frame, 0x02 | 0x04);
        // Left edge meets the frame with no gap, 10 - 30 = -20; above with a gap, 20 - 10 - 1 = 9.
        assertEquals("[-20, 9, 30, 10]", r.toString());
        r.placeBeside(frame, 0x02 | 0x10 | 0x20);
        assertEquals("[45, 40, 30, 10]", r.toString());
    }

    @Test
    public void intersectWithClipsToTheFrameAndNeverLeavesANegativeSize() {
        Rect r = new Rect(20, 30, 200, 100);
        assertTrue(r.intersectWith(frame));
        // Clipped to the frame's right 110 and bottom 70: widths 110 - 20 = 90 and 70 - 30 = 40.
        assertEquals("[20, 30, 90, 40]", r.toString());
        Rect aboveLeft = new Rect(0, 0, 50, 40);
        assertTrue(aboveLeft.intersectWith(frame));
        assertEquals("[10, 20, 40, 20]", aboveLeft.toString());
        Rect apart = new Rect(200, 30, 10, 10);
        assertFalse(apart.intersectWith(frame));
        // No overlap: the width becomes 0 instead of 110 - 200 = -90, the height 10 is kept, and
        // false is returned.
        assertEquals("[200, 30, 0, 10]", apart.toString());
    }
}
