/*
 * Mutable integer rectangle with copy, point and rectangle containment tests, and value equality.
 */
package unnamed;

public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * r must be non-null; its four fields are copied.
	 */
	public Rect(Rect r) {
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}

	public Rect(int x0, int y0, int w, int h) {
		x = x0;
		y = y0;
		width = w;
		height = h;
	}

	public Rect() {
	}

	/**
	 * Tests whether the point lies inside this rectangle (right and bottom edges excluded).
	 */
	public final boolean contains(int x0, int y0) {
		if (x0 >= x && x0 < x + width && y0 >= y && y0 < y + height) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Edges are inclusive, so a rectangle contains itself: (0,0,10,10) contains (5,5,5,5), because
	 * 0+10 >= 5+5.
	 */
	public final boolean contains(Rect r) {
		if (x <= r.x && x + width >= r.x + r.width && y <= r.y && y + height >= r.y + r.height) {
			return true;
		}
		else {
			return false;
		}
	}

	public final void setBounds(int x0, int y0, int w, int h) {
		x = x0;
		y = y0;
		width = w;
		height = h;
	}

	public final void copyFrom(Rect r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	/**
	 * True only for another Rect with all four fields equal.
	 */
	public final boolean equals(Object obj) {
		if (obj instanceof Rect) {
			Rect rc = (Rect) obj;
			if (rc.x == x && rc.y == y && rc.width == width && rc.height == height) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
}
