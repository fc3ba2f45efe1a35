/*
 * Holds an off-screen image with its Graphics, a clip rectangle and a fill color used when drawing
 * a frame. resize reallocates the image only when the size changes and always resets the clip.
 * clearArea paints the clip area, and intersects tests a rectangle against it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderBuffer {

	public Image image;

	public Graphics graphics;

	/**
	 * As an int this equals -1, the value that clearArea treats as no fill, so by default only the
	 * clip is set.
	 */
	public int fillColor = 0xFFFFFFFF;

	public int originX;

	public int originY;

	public int width;

	public int height;

	public int frameOffset;

	public Rect clipRect;

	
	public final void resize(int recreate, int editable, int width, int height) {
		originX = 0;
		originY = 0;
		// The old image is released and the garbage collector asked to run before the new
		// allocation, so both images never need to fit in memory at once.
		if (width != this.width || height != this.height) {
			this.width = width;
			this.height = height;
			if (image != null) {
				graphics = null;
				image = null;
				System.gc();
			}

			try {
				image = Image.createImage(width, height);
				graphics = image.getGraphics();
			} catch (Throwable e) {
				// After a failure the cache is trimmed and the allocation retried once. A second
				// failure leaves image and graphics null and turns buffering off.
				graphics = null;
				image = null;
				MemoryManager.getInstance().trimCache(3, true);
				// retry once
				try {
					image = Image.createImage(width, height);
					graphics = image.getGraphics();
				} catch (Throwable t) {
					graphics = null;
					image = null;
					AppConfig.usePlatformImages = false;

					Navigator.setBufferEnabled(false);
				}
			}
		}

		// This runs even when the size is unchanged, so the clip always returns to the full area
		// at the origin.
		resetClip();
	}

	public final void resetClip() {
		frameOffset = 0;

		clipRect = new Rect(originX, originY, width, height);
	}

	/**
	 * clear the area frame
	 */
	public final void clearArea() {
		if (clipRect != null) {
			graphics.setClip(clipRect.x, clipRect.y, clipRect.width,
					clipRect.height);

			if (fillColor != -1) {
				graphics.setColor(fillColor);
				graphics.fillRect(clipRect.x, clipRect.y, clipRect.width,
						clipRect.height);
			}
		}
	}

	public final boolean intersects(int x, int y, int width, int height) {
		boolean isIntersected = false;
		// With no clip rectangle the result is false.
		if (clipRect != null) {
			isIntersected = ByteUtil.intersects(x, y, width, height, clipRect.x,
					clipRect.y, clipRect.width, clipRect.height);
		}
		return isIntersected;
	}
}
