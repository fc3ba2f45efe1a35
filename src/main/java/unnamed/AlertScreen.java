/*
 * A scrollable pop-up message box drawn upward from a given bottom edge, with an optional
 * secondary line next to a checkbox. The constructor only stores the raw text. The first paint
 * wraps it into char-array lines under the lock and clears the raw text. paintList then sizes the
 * box between minRows and maxRows rows and draws the text, the optional checkbox row and a scroll
 * bar. handleInput moves scrollOffset and toggles checked, using the touchArea that paintList last
 * set; lock guards text, lines and secondaryLines across these calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AlertScreen {
    private Vector lines = null;
    /**
     * The font is read from Theme once, at construction; wrapping widths, line height and painting
     * all use this instance.
     */
    private final Font font = Theme.getActiveFont();
    private final int fontHeight = font.getHeight();
    /**
     * Two pixels of spacing per row, so a 14-pixel font gives 16-pixel rows.
     */
    private final int lineHeight = fontHeight + 2;
    private int index = -1;
    private AppContext owner;
    /**
     * Index of the first visible row, counting main lines first and then secondary lines; as a
     * byte its range is -128..127.
     */
    private byte scrollOffset = 0;
    /**
     * The box height is clamped between these limits: one wrapped line still gets a 2-row box, and
     * nine lines get 5 rows plus scrolling.
     */
    private byte maxRows = 5;
    private byte minRows = 2;
    // data that will be converted to the internal representation
    private String text = null;
    /**
     * Cleared by the constructor and invalidate; the next paintList draws the checkerboard
     * backdrop once and sets it again.
     */
    private boolean layoutDone = false;
    private static int idCounter = 0;
    private boolean showBackground = true;

    private int type = 1;
    private Object lock = new Object();
    // Checkbox
    private Rect touchArea = new Rect();
    public boolean checked = false;
    private boolean pressed = false;
    private boolean hasSecondary = false;
    private String secondaryText = null;
    private Vector secondaryLines = null;

    /**
     * Returns 0, 1, 2 and so on, on successive calls.
     */
    public static final int nextId() {
        return idCounter++;
    }

    public AlertScreen(AppContext owner, String text, int type, int index, boolean background) {
        // Passes an empty secondary text; types 5 and 6 still follow the rules of the full
        // constructor.
        this(owner, text, type, index, background, "");
    }

    /**
     * Type 5 adds a checkbox, 6 adds a secondary line. The row limit stays at the field's value
     * of 5.
     */
    public AlertScreen(AppContext owner, String text, int type, int index, boolean background, String secondaryText) {
        this.owner = owner;
        // text and lines are reset together, so a paint on another thread sees the pending text
        // and rewraps it.
        synchronized (lock) {
            this.text = text;
            lines = null;
            scrollOffset = 0;
        }
        this.index = index;
        this.layoutDone = false;
        this.type = type;
        this.showBackground = background;
        this.secondaryText = secondaryText;

        // For type 5 the checkbox starts from AppController.showImages. If AppConfig.hideCheckbox
        // is set, no checkbox row is shown and string 407 is appended to the main text; otherwise
        // string 400 becomes the secondary line.
        if (type == 5) {
            checked = AppController.showImages;
            hasSecondary = !AppConfig.hideCheckbox;
            if (hasSecondary) {
                this.secondaryText = PopupMenu.getString(400);
            } else {
                this.text = (new StringBuffer()).append(this.text).append(PopupMenu.getString(407)).toString();
            }
        } else if (type == 6) {
            hasSecondary = true;
        }

        owner.repaintClip();
    }


    /**
     * The box's bottom edge sits at top: with 3 rows of 16 pixels, popupHeight is 56, so for top
     * 300 the box spans y 244 to 299.
     */
    private void paintList(int top, Graphics g) {
        boolean hasButton = hasSecondary;
        int y;
        if (!layoutDone) {
            if (showBackground) {
                UiDraw.drawCheckerboard(g, 0, 0, owner.getClipRect().width, owner.getClipRect().height - UiDraw.barHeight);
            }
            layoutDone = true;
        }
        synchronized (lock) { 
   
            int rows, popupHeight, currY, textX;
            // Determine the exact number of visible rows that will be painted
            int linesSize = lines == null ? 0 : lines.size();
            int totalRows = linesSize;
            totalRows += secondaryLines == null ? 0 : secondaryLines.size();
            // minRows pads short messages and maxRows caps the height; any rows beyond the cap are
            // reached by scrolling.
            if (totalRows < minRows) {
                rows = minRows;
            } else if (totalRows > maxRows) {
                rows = maxRows;
            } else {
                rows = totalRows;
            }

            // Compute the pop-up request dialog height
            int maxPopupWidth = owner.getWidth();
            // Eight pixels of padding, 4 above and 4 below, matching the scroll bar drawn at y + 4
            // with height popupHeight - 8.
            popupHeight = rows * lineHeight + 8;
            y = top - popupHeight;

            // Fill in background
            g.setColor(Theme.palette[7]);
            g.fillRect(0, y, maxPopupWidth, popupHeight);

            // Draw the borders
            g.setColor(6118749);
            g.setColor(Theme.palette[48]);
            // The four edges stop one pixel short of the corners, and the two single dots drawn
            // next put inner pixels at the top corners.
            g.drawLine(0, y + 1, 0, y + popupHeight - 1);
            g.drawLine(maxPopupWidth + 0 - 1, y + 1, maxPopupWidth + 0 - 1, y + popupHeight - 1);
            g.drawLine(0 + 1, y, 0 + maxPopupWidth - 2, y);
            g.drawLine(0, y + popupHeight - 1, maxPopupWidth + 0 - 1, y + popupHeight - 1);

            g.drawLine(0 + 1, y + 1, 0 + 1, y + 1);
            g.drawLine(maxPopupWidth + 0 - 2, y + 1, maxPopupWidth + 0 - 2, y + 1);

            // Draw the text
            g.setColor(Theme.palette[8]);
            // Centers the text block vertically: one line in a 2-row box gives popupHeight 40 and
            // a 16-pixel block, so text starts (40 - 16) / 2 = 12 pixels down.
            currY = y + (popupHeight - (Math.min(maxRows, totalRows) * lineHeight)) / 2;
            // If there is only one line, center it
            if (totalRows == 1 && !hasButton) {
            	 char[] strChar=(char[]) lines.elementAt(0);
                 textX = 0+(maxPopupWidth - font.charsWidth(strChar, 0, strChar.length)) / 2;
            } else {
                textX = 12;
            }
            // Paint the message in the given area
            for (int index = scrollOffset; index < linesSize && index < scrollOffset + rows; index++) {
            	 char[] strChar=(char[]) lines.elementAt(index);
                Theme.drawChars(strChar, 0, strChar.length,textX, currY + (index - scrollOffset) * lineHeight, 20, g);
            }

            // Draw secondary message
            if (hasSecondary) {
                // Secondary lines appear only once the visible window reaches past the main text.
                // They continue the row numbering after linesSize and are indented 20 pixels to
                // leave room for the checkbox.
                if (scrollOffset + rows > linesSize) {
                	 for (int idx2 = 0 ; idx2 < secondaryLines.size() && (idx2 + linesSize) < scrollOffset + rows; idx2++ ) {
                		 char[] strChar=(char[]) secondaryLines.elementAt(idx2);
                         Theme.drawChars(strChar, 0, strChar.length, textX + 20, currY +  lineHeight * (idx2 + linesSize - scrollOffset) , 20, g);
                	 }
                    // The checkbox is centered in the first secondary row, assuming a 16-pixel
                    // box.
                    Navigator.getSkin().drawCheckBox(true, checked, textX, currY + lineHeight * (linesSize - scrollOffset) + (lineHeight - 16) / 2, g);
                    // The hit area is 36 pixels square and starts 10 pixels left of and above that
                    // row's origin, which makes it easier to hit than the drawn box.
                    touchArea = new Rect(textX - 10, currY + lineHeight * (linesSize - scrollOffset) - 10, 16 + 20, 16 + 20);
                }
            }

            // Draw the scroll bar
            paintScrollBar(scrollOffset, y + 4, maxPopupWidth + 0 - 12 + 3, popupHeight - 8 , totalRows - rows + 1, g);
        }

    }

    public final void paint(int top, Graphics g) {
        g.setFont(font);
        boolean needsPartialRepaint;
        synchronized (lock) {
            // Wrapping waits for the first paint, where the font and owner width are used; it is
            // skipped once text has been cleared.
            needsPartialRepaint = text != null && lines == null;
        }
        if (needsPartialRepaint) {
            synchronized (lock) {
                if (text == null) {
                    lines = new Vector();
                } else {
                    // The width is reduced by 24 for the 12-pixel margins on each side; the
                    // secondary text loses another 20 for the checkbox indent.
                    lines = ByteUtil.wrapText(text, font, owner.getWidth() - 24, -1);
                    if (hasSecondary) {
                        secondaryLines = ByteUtil.wrapText(secondaryText, font, owner.getWidth() - 24 - 20, -1);
                    }
                    int numLines = lines.size();
                    if (secondaryLines != null) {
                        numLines += secondaryLines.size();
                    }
                    // If the rows won't fit in maxRows, both texts are rewrapped 4 pixels narrower
                    // to leave room for the 4-pixel scroll bar.
                    if (numLines > maxRows) {
                        lines.removeAllElements();
                        if (secondaryLines != null) {
                            secondaryLines.removeAllElements();
                        }
                        lines = ByteUtil.wrapText(text, font, owner.getWidth() - 24 - 4, -1);
                        if (hasSecondary) {
                            secondaryLines = ByteUtil.wrapText(secondaryText, font, owner.getWidth() - 24 - 20 - 4, -1);
                        }
                    }
                    // Clearing the raw text marks wrapping as done, so later paints reuse lines
                    // and secondaryLines.
                    text = null;
                    secondaryText = null;
                }
            }
        }
        paintList(top, g);
        g.setFont(Theme.smallPlainFont); // reset font
    }

    /**
     * Event 257 carries a key code in arg1, mapped through getGameAction: 1 scrolls up, 6 scrolls
     * down, and 8 or the 5 key toggles checked. Events 260 to 262 carry pointer coordinates in
     * arg1 and arg2.
     */
    public final void handleInput(MessageEvent e) {
        MessageEvent pe;
        switch (e.getEventType()) {
        case 257:
            pe = e;
            int keyVal =pe.arg1, ga;
            if ((ga = owner.getGameAction(keyVal)) == 1) {
                // UP
                if (scrollOffset > 0) {
                    scrollOffset--;
                    owner.repaintClip();
                }
            } else if (ga == 6) {
                // DOWN
                int size;
                synchronized (lock) {
                    size = (lines == null ? 0 : lines.size()) + (secondaryLines == null ? 0 : secondaryLines.size());
                }
                // Scrolling down stops when the last row is in view: with 8 rows total and maxRows
                // 5, offsets go from 0 to 3.
                if (scrollOffset + maxRows < size) {
                    scrollOffset++;
                    owner.repaintClip();
                }
             } else if (ga == 8 || keyVal ==Canvas.KEY_NUM5){
            	// The toggle happens whether or not a checkbox row is shown, and only touchArea is
            	// repainted.
            	checked = !checked;
            	owner.repaint(touchArea.x, touchArea.y, touchArea.width, touchArea.height);
            }
            break;
        case 260:
        case 261:
        case 262:
            pe = e;
            int etype = pe.getEventType();
            // A toggle needs a 260 inside touchArea, no 261 outside it in between, and then a 262
            // inside it.
            if (260 == etype) {
                if (touchArea.contains(pe.arg1, pe.arg2))
                	pressed = true;
                else
                 	pressed = false;
            } else if (261 == etype) {
                if (!touchArea.contains(pe.arg1, pe.arg2)) {
                	pressed = false;
                }
            } else if (262 == etype && touchArea.contains(pe.arg1, pe.arg2) && pressed) {
                // Toggle the checkbox
                checked = !checked;
                owner.repaint(touchArea.x, touchArea.y, touchArea.width, touchArea.height);
            }
            break;
        }
    }

    public final int getIndex() {
        return index;
    }

    /**
     * The move flag is not used; the only effect is that the backdrop is redrawn on the next
     * paint.
     */
    public final void invalidate(boolean move) {
        layoutDone = false;
    }

    public final int getType() {
        return type;
    }

    /**
     * The thumb is height / steps clamped to 8 to 12 pixels. It slides over height - thumb: with
     * height 72 and 4 steps the thumb is 12, and offset 2 puts it at top + 60 * 2 / 3 = top + 40.
     */
    private static void paintScrollBar(int offset, int top, int x, int height, int steps, Graphics g) {
        if (offset >= 0 && offset <= steps - 1 && steps != 1) {
            g.setColor(Theme.palette[16]);
            g.fillRect(x, top, 4, height);
            int thumb = height / steps;
            if (thumb < 8) {
                thumb = 8;
            } else if (thumb > 12) {
                thumb = 12;
            }
            int thumbY = top + (height - thumb) * offset / (steps - 1);
            g.setColor(Theme.palette[17]);
            g.fillRect(x, thumbY, 4, thumb);
            g.setColor(Theme.palette[48]);
            UiDraw.drawCornerMarks(x, thumbY, 4, thumb, g);
        }
    }

    
}
