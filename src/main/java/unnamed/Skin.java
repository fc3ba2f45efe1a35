/*
 * Holds the active colour palette and draws widgets from it. The constructor calls resetPalette,
 * which takes getPalette(0) and passes it through ByteUtil.adaptPalette with AppConfig.colorTint;
 * setPalette repeats that step for another mode. The drawing methods read fixed slots of colors,
 * so slot numbers must match the order of getPalette's arrays. drawMenuItem keeps drawTopLine
 * between calls, so menu items must be drawn in sequence for the line above the item after a
 * focused one to appear.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI theming and drawing primitives. All coordinates are absolute pixel positions.
 * Palette arrays define 49 colors used across widgets.
 */
public final class Skin {

	/** Active color palette (0x00RRGGBB). */
	private int[] colors;

	/** Pre-computed default palette. */
	public int[] defaultColors;

	/**
	 * Set by drawMenuItem after a focused type-0 item; the next type-0 item draws a separator line
	 * above itself and clears the flag.
	 */
	private boolean drawTopLine = false;

	/** Current border/separator thickness in pixels. */
	private int thickness = 4;

	/**
	 * When false, pickMarkColor returns -1 whatever the other flags are.
	 */
	private boolean enabled = true;

	/** Icon image from /image.png. */
	private Image icon = ByteUtil.loadImage("/image.png");

	/** When set, explicit colors are ignored in favor of the palette. */
	public boolean ignorePageColors;

	/**
	 * Fills colors before any drawing method reads it.
	 */
	public Skin() {
		this.resetPalette();
	}

	public final void setThickness(int t) {
		this.thickness = t;
	}

	public final int getThickness() {
		return this.thickness;
	}

	public final int getBackColor() {
		return this.colors[0];
	}

	public final int getTextColor() {
		return this.colors[1];
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Each element must be a char[]. Lines start at y + lineH / 2 and advance by the font height
	 * plus lineH / 2: with lineH 10 and a 12-pixel font they sit at y + 5, y + 22 and y + 39.
	 * Anchor 20 is TOP | LEFT.
	 */
	public final void drawList(Vector items, Font font, int x, int y, int w, int h, int lineH, Graphics g) {
		if (items == null) return;
		UiDraw.drawBorderedRect(x, y, w, h, this.colors[4], this.colors[3], g);
		UiDraw.drawGradientRect(x + 1, y + 1, w - 2, 4, this.colors[19], this.colors[20], 1, false, g);
		int tx = x + 3;
		g.setColor(this.colors[1]);
		int ty = y + lineH / 2;
		for (int i = 0; i < items.size(); i++) {
			char[] ch = (char[]) items.elementAt(i);
			g.drawChars(ch, 0, ch.length, tx, ty, 20);
			ty += font.getHeight() + lineH / 2;
		}
	}

	/**
	 * The box is 16 by 16, and focus adds a frame of the same size.
	 */
	public final void drawCheckBox(boolean focused, boolean checked, int x, int y, Graphics g) {
		paintCheckBox(checked, x, y, g);
		if (focused) {
			UiDraw.drawPanelFrame(x, y, 16, 16, g);
		}
	}

	/**
	 * The font byte only guides ByteUtil.fitText; the label is drawn in the Graphics font already
	 * set. It sits 6 pixels in and is centred vertically: h 20 with a 14-pixel font gives y + 3.
	 */
	public final void drawButton(String label, int x, int y, int w, int h, boolean focused, Graphics g, byte font) {
		int fillColor = this.colors[22];
		int textColor = this.colors[11];
		int borderColor = this.colors[21];
		int highlightColor = this.colors[44];
		int shadowColor = this.colors[45];
		Font savedFont = g.getFont();
		UiDraw.drawBeveledRect(x, y, w, h, borderColor, fillColor, highlightColor, shadowColor, g);
		int tx = x + 6;
		String truncated = ByteUtil.fitText(label, w, savedFont, font);
		truncated.length();
		int lineH = savedFont.getHeight();
		g.setColor(textColor);
		Font savedFont2 = g.getFont();
		g.setFont(savedFont);
		drawString(truncated, tx, y + (h - lineH) / 2, 20, g);
		g.setFont(savedFont2);
		if (focused) {
			// The focus frame is one pixel wider and taller than the button.
			UiDraw.drawPanelFrame(x, y, w + 1, h + 1, g);
		}
	}

	/**
	 * Passes every argument to UiDraw.drawTextField unchanged.
	 */
	public static void drawStyledText(String text, String hint, Font font,
							   int x, int y, int width, int height, int curPos,
							   boolean active, boolean editing, boolean onLeft,
							   boolean rangeOk, Graphics g) {
		UiDraw.drawTextField(text, hint, font, x, y, width, height, curPos,
				active, editing, onLeft, rangeOk, g);
	}

	/**
	 * Skips null text and anchors at 20, TOP | LEFT, whatever anchor is passed.
	 */
	private static void drawString(String text, int x, int y, int anchor, Graphics g) {
		if (text != null) {
			g.drawString(text, x, y, 20);
		}
	}

	/**
	 * Draws len characters starting at index 0 with anchor 20; the offset and anchor arguments are
	 * not applied.
	 */
	private static void drawChars(char[] buf, int offset, int len, int x, int y, int anchor, Graphics g) {
		g.drawChars(buf, 0, len, x, y, 20);
	}

	public final int pickColor(int explicitColor, boolean isFocused, boolean isHovered, boolean isPressed,
							   boolean highlighted, boolean active, boolean selected) {
		// Focused state picks, in order: all three flags (13), pressed (15), hovered (14), an
		// explicit colour adjusted for the theme, then slot 11. Integer.MIN_VALUE means no
		// explicit colour, and ignorePageColors forces the palette.
		int color;
		if (isFocused) {
			if (highlighted && active && selected) {
				color = this.colors[13];
			} else if (isPressed) {
				color = this.colors[15];
			} else if (isHovered) {
				color = this.colors[14];
			} else if (explicitColor != Integer.MIN_VALUE && !this.ignorePageColors) {
				color = ByteUtil.adjustColor(explicitColor, AppConfig.colorTint);
			} else {
				color = this.colors[11];
			}
		} else if (explicitColor != Integer.MIN_VALUE && !this.ignorePageColors) {
			color = ByteUtil.adjustColor(explicitColor, AppConfig.colorTint);
		} else {
			color = this.colors[1];
		}
		return color;
	}

	/**
	 * A return of -1 means no mark and comes back when the skin is disabled or the item is not
	 * highlighted. Otherwise hover picks slot 16 and any other state slot 12.
	 */
	public final int pickMarkColor(boolean isFocused, boolean isHovered, boolean isPressed,
									boolean highlighted) {
		int color = -1;
		if (this.enabled && highlighted) {
			if (isHovered) {
				color = this.colors[16];
			} else {
				color = this.colors[12];
			}
		}
		return color;
	}

	/**
	 * The highlight bar is two pixels taller than a line and centred with the text. With h 20 and
	 * a 14-pixel font, the bar sits at y + 2, 16 tall, and the text at y + 3. The caller's colour
	 * is restored.
	 */
	public final void drawItem(char[] buf, boolean selected, int x, int y, int w, int h, Graphics g) {
		int savedColor = g.getColor();
		int lineH = g.getFont().getHeight();
		if (selected) {
			fillHighlight(x, y + (h - lineH - 2) / 2, w, lineH + 2, g);
			g.setColor(this.colors[2]);
		} else {
			g.setColor(this.colors[1]);
		}
		drawChars(buf, 0, buf.length, x + 1, y + (h - lineH) / 2, 20, g);
		g.setColor(savedColor);
	}

	private void fillHighlight(int x, int y, int w, int h, Graphics g) {
		g.setColor(this.colors[18]);
		g.fillRect(x, y, w, h);
	}

	public final void drawFrame(int x, int y, int w, int h, Graphics g) {
		UiDraw.drawBorderedRect(x, y, w, h, this.colors[10], this.colors[9], g);
	}

	/**
	 * The box sits at (x + 2, y + 4). Text starts 20 pixels past the box x (16 box plus 4 gap) at
	 * row top + 2. The highlight starts at the same x, is w - 22 wide and is shifted down by
	 * padding / 2.
	 */
	public final void drawCheckItem(char[] buf, boolean checked, boolean selected, int x, int y, int w, int h, int padding, Graphics g) {
		g.setColor(this.colors[12]);
		int cbx = x + 2;
		int cby = y + 4;
		paintCheckBox(checked, cbx, cby, g);
		// Returns to the row top, so the offsets below are measured from y.
		cby -= 4;
		if (selected) {
			fillHighlight(cbx + 16 + 4, cby + padding / 2, w - 16 - 6, h, g);
			g.setColor(this.colors[2]);
		} else {
			g.setColor(this.colors[1]);
		}
		int tx = cbx + 16 + 2 + 2;
		int ty = cby + 2;
		drawChars(buf, 0, buf.length, tx, ty, 20, g);
	}

	/**
	 * Fills the 14 by 14 interior, then draws inner and outer corner marks. A checked box gets
	 * three stacked ticks one pixel apart, each running from x + 5 down to x + 7 and up to x + 11,
	 * which makes a 3-pixel-thick mark.
	 */
	private void paintCheckBox(boolean checked, int x, int y, Graphics g) {
		g.setColor(this.colors[5]);
		g.fillRect(x + 1, y + 1, 14, 14);
		g.setColor(this.colors[7]);
		UiDraw.drawCornerMarks(x + 1, y + 1, 14, 14, g);
		g.setColor(this.colors[6]);
		UiDraw.drawCornerMarks(x, y, 16, 16, g);
		if (checked) {
			g.setColor(this.colors[8]);
			g.drawLine(x + 5, y + 7, x + 7, y + 9);
			g.drawLine(x + 11, y + 5, x + 7, y + 9);
			g.drawLine(x + 5, y + 8, x + 7, y + 10);
			g.drawLine(x + 11, y + 6, x + 7, y + 10);
			g.drawLine(x + 5, y + 9, x + 7, y + 11);
			g.drawLine(x + 11, y + 7, x + 7, y + 11);
		}
	}

	/**
	 * The tip is at y for the top case, otherwise 16 below the bar's end. Each call below is one
	 * pixel higher and 2 smaller, so the eight outlines nest into one filled 16-pixel diamond,
	 * shading from slot 28 at the rim to slot 31 at the centre. A 2-pixel bar h tall in slot 25
	 * follows at x, y.
	 */
	public final void drawShadow(Graphics g, int x, int y, int h, boolean top) {
		int tipY = top ? y : y + h + 16;
		drawArrow(g, x, tipY - 1, 16, this.colors[28]);
		drawArrow(g, x, tipY - 2, 14, this.colors[29]);
		drawArrow(g, x, tipY - 3, 12, this.colors[29]);
		drawArrow(g, x, tipY - 4, 10, this.colors[30]);
		drawArrow(g, x, tipY - 5, 8, this.colors[31]);
		drawArrow(g, x, tipY - 6, 6, this.colors[31]);
		drawArrow(g, x, tipY - 7, 4, this.colors[31]);
		drawArrow(g, x, tipY - 8, 2, this.colors[31]);
		g.setColor(this.colors[25]);
		g.fillRect(x, y, 2, h);
	}

	/**
	 * Draws a diamond outline size pixels tall and wide: a V whose lowest point is (cx, tipY), and
	 * an inverted V whose top is size - 1 above it. Size 16 spans tipY - 15 to tipY and cx - 7 to
	 * cx + 8.
	 */
	private static void drawArrow(Graphics g, int cx, int tipY, int size, int color) {
		g.setColor(color);
		int half = size / 2;
		g.drawLine(cx - half + 1, tipY - half + 1, cx, tipY);
		g.drawLine(cx + 1, tipY, cx + half, tipY - half + 1);
		g.drawLine(cx - half + 1, tipY - half, cx, tipY - size + 1);
		g.drawLine(cx + 1, tipY - size + 1, cx + half, tipY - half);
	}

	/**
	 * Builds a new array of 49 values on each call; index 1 gives the dark set and any other index
	 * the light set.
	 */
	public static int[] getPalette(int index) {
		switch (index) {
			case 1: // Dark theme
				return new int[]{
					855568, 5329233, 11711154, 2236962, 2829099, 2105376, 2829099, 1973790,
					2048093, 1644825, 2434341, 1127510, 1127510, 5336973, 4140901, 1856098,
					346133, 2039583, 2048093, 1842204, 2236962, 2829099, 2302755, 5132369,
					4144959, 1140394, 11194367, 17599, 10264996, 16777215, 1994404, 2726116,
					2236962, 2105376, 16764526, 16748332, 10033433, 2566959, 3948350, 1907997,
					1062745, 268844, 0, 0, 2302755, 0, 5329233, 1250583, 1646116
				};
			default: // Light theme
				return new int[]{
					16777215, 0, 16777215, 16777215, 10132122, 16777215, 8947848, 14277081,
					94413, 16777215, 10132122, 943272, 1020910, 16777215, 11497414, 1616038,
					35584, 16251130, 562678, 14013909, 16777215, 8894424, 16777215, 9151931,
					12502474, 1140394, 11194367, 17599, 10264996, 16777215, 1994404, 2726116,
					11184810, 14406609, 16764526, 16748332, 10033433, 13555676, 16777215, 15658734,
					4632050, 1019361, 16777215, 13885677, 14476779, 15331317, 943272, 16053492,
					13490396
				};
		}
	}

	/**
	 * Starts from index 0, the light set, and clears ignorePageColors before applying the tint.
	 */
	public final void resetPalette() {
		defaultColors = getPalette(0);
		ignorePageColors = false;
		setPalette(AppConfig.colorTint);
	}

	public final int getSeparatorColor() {
		return this.colors[26];
	}

	public final int getSelectedColor() {
		return this.colors[34];
	}

	public final int getDisabledColor() {
		return this.colors[35];
	}

	public final int getPressedColor() {
		return this.colors[36];
	}

	public final int getFocusColor() {
		return this.colors[27];
	}

	/**
	 * Type 0 draws a full-width band from x 0, a separator under unselected items, a 4-row
	 * triangle 20 pixels from the right edge and the text. Other types draw a 12 by 12 icon cell
	 * from /mtt.png, shift the text 16 pixels right, and frame a selected item at the original x.
	 */
	public final void drawMenuItem(String text, byte itemType, boolean selected, boolean isFocused,
							 int x, int y, int w, int h, Graphics g, byte font) {
		int textColor = this.colors[1];
		int baseX = x;
		if (itemType == 0) {
			textColor = this.colors[46];
			int separatorColor = this.colors[37];
			int defaultGradTop = this.colors[38];
			int defaultGradBot = this.colors[39];
			int gradTop;
			int gradBot;
			if (selected) {
				gradTop = this.colors[40];
				gradBot = this.colors[41];
				textColor = this.colors[13];
			} else {
				gradTop = defaultGradTop;
				gradBot = defaultGradBot;
			}
			if (!selected) {
				g.setColor(separatorColor);
				g.drawLine(0, y + h - 1, x + w - 1, y + h - 1);
			}
			UiDraw.drawGradientRect(0, y, w, h - 1, gradTop, gradBot, 1, false, g);
			if (drawTopLine) {
				g.setColor(separatorColor);
				g.drawLine(0, y - 1, x + w - 1, y - 1);
				drawTopLine = false;
			}
			if (isFocused) {
				drawTopLine = true;
			}
			// The size is rounded up to even, but only its half sets the triangle's y. A 20-pixel
			// font gives 8 and half 4, so with h 30 the triangle starts at y + 13.
			int arrowSize = AppConfig.getFont(font).getHeight() / 2 - 2;
			if (arrowSize % 2 == 1) {
				arrowSize++;
			}
			Graphics g2 = g;
			int ay;
			int ax;
			int halfAs;
			int endX;
			int i;
			int startX;
			int iy;
			if (selected) {
				g.setColor(this.colors[13]);
				halfAs = arrowSize / 2;
				ax = x + w - 20;
				ay = y + (h - halfAs) / 2;
			} else {
				g.setColor(this.colors[46]);
				halfAs = arrowSize / 2;
				ax = x + w - 20;
				ay = y + (h - halfAs) / 2;
			}
			// Expanded items get a downward arrow, collapsed ones the other way
			if (isFocused) {
				// Focused rows widen from 1 to 7 pixels going down, so the apex is at the top; the
				// other branch narrows from 7 to 1, apex at the bottom.
				i = 0;
				while (i < 4) {
					startX = ax + 3 - i;
					endX = ax + 3 + i;
					iy = ay + i;
					g.drawLine(startX, iy, endX, iy);
					i++;
				}
			} else {
				i = 0;
				while (i < 4) {
					startX = ax + i;
					endX = ax + 6 - i;
					iy = ay + i;
					g.drawLine(startX, iy, endX, iy);
					i++;
				}
			}
		} else {
			Image icon;
			// The image is loaded on every call; the focused cell is at source x 12 and the plain
			// one at 0. Without the image the text is not shifted.
			if ((icon = ByteUtil.loadImage("/mtt.png")) != null) {
				int iy = y + (h - 12) / 2;
				if (isFocused) {
					UiDraw.drawImageClipped(icon, x + 2, iy, 12, 0, 12, 12, g);
				} else {
					UiDraw.drawImageClipped(icon, x + 2, iy, 0, 0, 12, 12, g);
				}
				x += 16;
			}
		}
		g.setFont(AppConfig.getFont(font));
		g.setColor(textColor);
		byte baselineOffset = AppConfig.getBaselineOffset(font);
		// Centres the line height in h, then lifts the text by the font's baseline offset.
		int baseline = (h - AppConfig.getLineHeight(font)) / 2;
		drawString(text, x + 3, y + baseline - baselineOffset, 20, g);
		if (itemType != 0) {
			if (selected) {
				UiDraw.drawPanelFrame(baseX, y, w, h, g);
			}
		}
	}

	/**
	 * Rebuilds the active colours from defaultColors for the given mode, so later drawing uses the
	 * new palette.
	 */
	public final void setPalette(byte mode) {
		this.colors = ByteUtil.adaptPalette(this.defaultColors, mode);
	}

	/**
	 * Without an image, it clips to the bar, draws corner marks, the skin icon and the title, then
	 * restores the earlier clip. The title uses the slot-32 colour left by the corner marks. With
	 * an image, only the sliced image is drawn.
	 */
	public final void drawTitleBar(Graphics g, Image img, String title, byte font,
			int x, int y, int w, int h, Rect clipRect) {
		if (img == null) {
			Rect savedClip = ByteUtil.getClip(g);
			g.clipRect(x, y, w, h);
			g.setColor(this.colors[32]);
			UiDraw.drawCornerMarks(x, y, w, h, g);
			UiDraw.drawImageSliced(icon, g, x + 1, y + 1, clipRect);
			g.setFont(AppConfig.getFont(font));
			drawString(title, x + icon.getWidth() + 2, y - AppConfig.getBaselineOffset(font) + 2, 20, g);
			g.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
		} else {
			UiDraw.drawImageSliced(img, g, x, y, clipRect);
		}
	}

	/**
	 * The gradient is 2 pixels wider and 2 shorter than the given size; a slot-37 line at y + h -
	 * 2 closes it.
	 */
	public final void drawSeparator(int x, int y, int w, int h, Graphics g) {
		int topColor = this.colors[42];
		int botColor = this.colors[43];
		int sepColor = this.colors[37];
		UiDraw.drawGradientRect(x, y, w + 2, h - 2, topColor, botColor, 1, false, g);
		g.setColor(sepColor);
		g.drawLine(x, y + h - 2, x + w + 2, y + h - 2);
	}

	/**
	 * With h 10, slot-48 lines sit at y and y + 9, and the slot-47 fill runs from y + 1, 8 rows
	 * tall.
	 */
	public final void drawDivider(int x, int y, int w, int h, Graphics g) {
		int dividerFill = this.colors[47];
		int dividerLine = this.colors[48];
		g.setColor(dividerLine);
		g.drawLine(x, y, x + w, y);
		g.setColor(dividerFill);
		g.fillRect(x, y + 1, w, h - 1 - 1);
		g.setColor(dividerLine);
		g.drawLine(x, y + h - 1, x + w, y + h - 1);
	}

}
