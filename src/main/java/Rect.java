import javax.microedition.lcdui.Image;

public final class Rect {
    
    //member variables
    public int left,top,width,height;
    
    //basic constructor
    public Rect(final int _left, final int _top, final int _width, final int _height) {
        this.left = _left;
        this.top = _top;
        this.width = _width;
        this.height = _height;
    }

    public Rect()
    {
    }

    // copy constructor
    public Rect(final Rect r) {
        this.left = r.left;
        this.top = r.top;
        this.width = r.width;
        this.height = r.height;
    }

    public Rect(final int _left, final int _top, final Image image) {
        left = _left;
        top = _top;
        width = image.getWidth();
        height = image.getHeight();
    }

    // sets values for all object members at once
    public final void set(final int _left, final int _top, final int _width, final int _height) {
        left = _left;
        top = _top;
        width = _width;
        height = _height;
    }

    // copy function that behaves similarly to the copy constructor
    public final void copyFrom(final Rect r) {
        this.left = r.left;
        this.top = r.top;
        this.width = r.width;
        this.height = r.height;
    }

    // returns value of object's right bound
    public final int right() {
        // Exclusive edge: left plus width.
        return this.left + this.width;
    }

    // returns value of object's bottom bound
    public final int bottom() {
        return this.top + this.height;
    }

    // translate an object's X and Y values by passed in amounts
    public final Rect translate(final int x, final int y) {
        this.left += x;
        this.top += y;
        return this;
    }

    public final void moveTo(final int _left, final int _top) {
        left = _left;
        top = _top;
    }

    // alter an object's width and height values by passed in amounts
    public final void grow(final int _width, final int _height) {
        this.width += _width;
        this.height += _height;
    }

    /**
     * Negative sizes are ignored, so each axis can be set on its own.
     */
    public final void setSize(final int _width, final int _height) {
        if (_width >= 0) {
            this.width = _width;
        }
        if (_height >= 0) {
            this.height = _height;
        }
    }

    // clips this rectangle to r; returns whether any area remains
    public final boolean intersectWith(final Rect r) {
        // top and left are raised to r's edges first; the sizes then run from these new edges to
        // the nearer of the old and r's bottom and right edges.
        int w, h;
        final int oldBottom = this.bottom(), oldRight = this.right();

        if (this.top < r.top) {
            this.top = r.top;
        }
        if (this.left < r.left) {
            this.left = r.left;
        }

        h = Math.min(oldBottom, r.bottom()) - this.top;
        w = Math.min(oldRight, r.right()) - this.left;

        h = Math.max(0, h);
        w = Math.max(0, w);

        this.height = h;
        this.width = w;

        // Returns false when either side is zero; the sizes are never left negative.
        return h * w != 0;
    }

    // align is a bit mask of 0x01, 0x02, 0x04, 0x08, 0x10 and 0x20
    public final void alignTo(final Rect r, final int align) {

        // Results are relative to r's origin; align adds r's offset. Example: r at (10,20) sized
        // 100x50 and a width of 30 give left 70 here and 80 after align.
        if ((align & 0x01) != 0) {
            this.left = r.right() - this.width;
            this.left -= r.left;
        }

        if ((align & 0x02) != 0) {
            this.left = 0;
        }

        if ((align & 0x04) != 0) {
            this.top = 0;
        }

        if ((align & 0x08) != 0) {
            this.top = r.height - this.height;
        }

        // Centring is checked after the edge flags, so it overrides them when both are set.
        if ((align & 0x10) != 0) {
            this.left = (r.width - this.width) / 2;
        }

        if ((align & 0x20) != 0) {
            this.top = (r.height - this.height) / 2;
        }

    }

    public final void align(final Rect r, final int align) {
        this.alignTo(r, align);
        // Only the axes whose flag was applied are moved by r's offset.
        if ((align & 0x02) != 0 || (align & 0x10) != 0 || (align & 0x01) != 0) {
            this.translate(r.left, 0);
        }
        if ((align & 0x04) != 0 || (align & 0x08) != 0 || (align & 0x20) != 0) {
            this.translate(0, r.top);
        }
    }

    /**
     * Positions this rectangle just outside r: right, above or below with a one-pixel gap.
     * Centring flags run last and override the other flags on the same axis.
     */
    public final void placeBeside(final Rect r, final int align) {
        if ((align & 0x01) != 0) {
            this.left = r.right() + 1;
        }

        if ((align & 0x02) != 0) {
            this.left = r.left - this.width;
        }

        if ((align & 0x04) != 0) {
            this.top = r.top - this.height - 1;
        }

        if ((align & 0x08) != 0) {
            this.top = r.bottom() + 1;
        }

        if ((align & 0x20) != 0) {
            this.top = r.top + (r.height - this.height) / 2;
        }

        if ((align & 0x10) != 0) {
            this.left = r.left + (r.width - this.width) / 2;
        }

    }

    //returns object data
    public final String toString() {
        return "[" + this.left + ", " + this.top + ", " + this.width + ", " + this.height + "]";
    }
}
