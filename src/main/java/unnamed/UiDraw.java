/*
 * Draws reusable MIDP screen pieces from colors held in Theme.palette: a bottom bar, title bars,
 * buttons, text fields, dropdowns, menus, scroll indicators and file-list rows. It also keeps the
 * single status message shown in the bottom bar. Font-derived sizes sit in static fields that are
 * filled from Theme.smallFont at class load and recomputed by applyFont, so a font change must go
 * through applyFont before drawing. showStatus counts repeated hint events and passes a text to
 * showMessage; drawBottomBar later centers, scrolls or expires that text and keeps requesting bar
 * repaints while it moves. Several helpers write the same static scratch fields, so one drawing
 * call must finish before another starts.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and no instance state exists, so all callers share the message, hint
 * counters and font metrics below.
 */
public final class UiDraw {

    /**
     * Indexes into Theme.palette named after where this class uses them; other palette slots are
     * indexed with bare numbers further down.
     */
    private static final int PALETTE_BG_DARK                   = 0;
    private static final int PALETTE_TEXT_PRIMARY              = 1;
    private static final int PALETTE_TEXT_ON_HIGHLIGHT         = 2;
    private static final int PALETTE_TEXT_STATUS               = 3;
    private static final int PALETTE_TEXT_HINT                 = 4;

    private static final int PALETTE_HIGHLIGHT_SOLID           = 14;

    private static final int PALETTE_SELECT_BORDER             = 15;
    private static final int PALETTE_INPUT_INDICATOR_FILL      = 27;
    private static final int PALETTE_INPUT_INDICATOR_BORDER    = 28;

    private static final int PALETTE_BUTTON_GRADIENT_TOP       = 55;
    private static final int PALETTE_BUTTON_HIGHLIGHT          = 56;
    private static final int PALETTE_BUTTON_SHADOW_INNER       = 57;
    private static final int PALETTE_BUTTON_SHADOW_OUTER       = 58;
    private static final int PALETTE_BOTTOMBAR_HIGHLIGHT       = 42;

    private static final int PALETTE_LIST_ITEM_GRADIENT_START_A = 67;
    private static final int PALETTE_LIST_ITEM_GRADIENT_END_A   = 68;
    private static final int PALETTE_TEXT_LIST_ITEM_A           = 66;

    private static final int PALETTE_PROGRESS_BAR_GRADIENT_START = 69;
    private static final int PALETTE_PROGRESS_BAR_GRADIENT_END   = 70;
    private static final int PALETTE_LIST_ITEM_SEPARATOR          = 71;

    private static final int PALETTE_DROPDOWN_BORDER_OUTER1       = 82;
    private static final int PALETTE_DROPDOWN_BORDER_OUTER2       = 83;

    /**
     * Side of the square tile drawn by drawCheckerboard. The tile positions there use a shift by
     * 4, which equals multiplying by this value only while it stays 16.
     */
    private static final int    patternSize            = 16;

    /**
     * Row and bar heights are the font height plus 4 pixels of padding, so a 14-pixel font gives
     * 18. They start from Theme.smallFont and are replaced by applyFont.
     */
    public static int rowHeight = Theme.smallFont.getHeight() + 4;
    public static int barHeight = Theme.smallFont.getHeight() + 4;
    private static int fontHeight =Theme.smallFont.getHeight();
    /**
     * Width of the digit '1'. drawTextField divides the usable width by it to estimate how many
     * characters fit before it starts scrolling.
     */
    private static int digitWidth = Theme.smallFont.charWidth('1');
    /**
     * Width of a wide CJK glyph. drawTextField passes it as the per-character size to
     * ByteUtil.fitText when it truncates out-of-range text.
     */
    private static int cjkCharWidth= Theme.smallFont.charWidth('国');

    static {
        // Measures the ellipsis once when the class loads; the returned width is not kept.
        Theme.smallFont.stringWidth("...");
    }

    /**
     * Alignment codes for drawTitleBar. drawTitleBar tests alignCenter through this field but
     * tests left alignment against the literal 0, so reassigning alignLeft has no effect there.
     */
    public static int alignLeft=0;
    public static int alignCenter=1;

    /**
     * drawCheckerboard draws nothing while this is false.
     */
    public static boolean patternEnabled;

    /**
     * Scratch clip rectangle written by drawGradientRect and by drawTextField. Each call
     * overwrites it, so a method that saves its clip here must do so after any call it makes into
     * drawGradientRect.
     */
    private static Rect savedClip= new Rect();
    /**
     * Text currently shown in the bottom bar. Null means no message, and drawBottomBar then shows
     * the status text instead.
     */
    private static String message;
    /**
     * Pixel width of message in the font that was active when showMessage ran. drawBottomBar
     * compares it with the message area to choose between centered and scrolling display.
     */
    private static int messageWidth;
    private static long messageStartTime;
    /**
     * Display time in milliseconds. A value of -1 never expires.
     */
    private static long messageDuration;

    /**
     * When false, drawBottomBar leaves out the status text and the arrows even when no message is
     * showing.
     */
    public static boolean enabled=true;
    /**
     * Holds the message area's x, y, width and height, written each time drawBottomBar draws a
     * message.
     */
    private static int[] clipRect=new int[4];
    /**
     * Number of consecutive counted showStatus calls with the same type.
     */
    private static int repeatCount;
    /**
     * Type of the previous counted showStatus call. It starts at 0, and the code never sets it to
     * 11.
     */
    private static byte lastType;
    /**
     * Set by enableHints and cleared after a hint is shown, so each enableHints call allows at
     * most one hint.
     */
    private static boolean hintsPending=false;
    /**
     * Built on first use, then reused as the tile for every drawCheckerboard call.
     */
    private static int[] patternBuffer;


    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Passing null only clears the text: the timing fields stay as they were and no area is marked
     * dirty. A non-null message is measured, starts its clock and marks the bottom barHeight strip
     * of the context clip dirty. A bar repaint is requested only when duration is positive, so 0
     * and -1 depend on some other repaint to appear.
     */
    public static void showMessage(String msg, long duration) {
        message = msg;
        if (msg  != null){
            messageWidth = Theme.getActiveFont().stringWidth(msg);
            messageStartTime = System.currentTimeMillis();
            messageDuration = duration;
            AppContext ctx = AppContext.getInstance();
            ctx.addDirtyRect(0, ctx.getClipRect().height - barHeight,ctx.getClipRect().width,barHeight);
            if (duration>0){
                ctx.requestBarRepaint();
            }
        }
    }

    /**
     * Arms hintsPending, so the next showStatus call that completes a run can show one hint.
     */
    public static void enableHints(boolean enable) {
        hintsPending = true;
    }

    /**
     * Counts runs of the same type and fires on the exact count. Example with repeatsNeeded 2:
     * type 3, then type 3 again reaches a count of 2, the hint for type 3 is shown if one is
     * pending, and the count drops to 0. Two more type-3 calls reach 2 again. A different type
     * restarts the count at 1. The method does nothing unless AppConfig.hintsEnabled is set.
     */
    public static void showStatus(byte type,int repeatsNeeded) {
        if (!AppConfig.hintsEnabled) return;
        if (type ==lastType){
            ++repeatCount;
        }else{
            // Leaving type 5 also drops the message, which is the ENTER edit prompt that case 5
            // sets.
            if (lastType == 5){
                message = null;
            }
            // A type-11 call that differs from lastType neither replaces lastType nor resets the
            // count, so it does not break a run of another type.
            if (type!=11){
                lastType = type;
                repeatCount =1;
            }
        }

        // A hint shows only when the same type has been reported exactly repeatsNeeded times in a
        // row. Type 11 never shows a hint and never becomes lastType.
        if (repeatsNeeded != repeatCount || type==11) return;

        // The count is still reset to 0 below when no hint is pending, so a completed run is used
        // up whether or not a hint appears.
        if (hintsPending){ //处理一次的提示
            byte b=type;
                if (b!=-1){
                    // Most cases build a key label with buildKeyLabel. That label can be null, and
                    // showMessage(null, 0) then only clears the current message. Timed hints last
                    // 2000 ms.
                    switch (b){
                        case 1:
                            showMessage(buildKeyLabel(20,(short)136),2000);
                            break;
                        case 2:
                            showMessage(buildKeyLabel(19,(short)47),2000);
                            break;
                        case 3:
                            showMessage(buildKeyLabel(22,(short)138),2000);
                            break;
                        case 4:
                            showMessage(buildKeyLabel(21,(short)139),2000);
                            break;
                        default:
                            switch(b){
                                case 5:
                                    showMessage("Нажмите кнопку ENTER для редактирования",2000); //Нажмите кнопку ENTER для редактирования
                                    break;
                                case 6:
                                    showMessage(buildKeyLabel(10,(short)142),2000);
                                    break;
                                case 7:
                                    showMessage(buildKeyLabel(52,(short)141),2000);
                                    break;
                                case 8:
                                    showMessage(buildKeyLabel(51,(short)140),2000);
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                case 21:
                                // Types 9, 10, 21 and any type without its own case clear the
                                // message. Type 11 never reaches this switch because of the return
                                // above.
                                default:
                                    showMessage(null, 0);
                                    break;
                                case 12: //Пожалуйста, выберите отправной точкой
                                    showMessage("Пожалуйста, выберите отправной точкой",2000);
                                    break;
                                case 13: //Репликация успешна
                                    showMessage("Репликация успешна",2000);
                                    break;
                                case 14:
                                    showMessage(buildKeyLabel(23,(short)263),2000);
                                    break;
                                case 15:
                                    showMessage(buildKeyLabel(24,(short)264),2000);
                                    break;
                                case 16:
                                    showMessage(buildKeyLabel(144,(short)262),2000);
                                    break;
                                case 17:
                                    showMessage(buildKeyLabel(1,(short)144),2000);
                                    break;
                                case 18:
                                    showMessage(buildKeyLabel(156, (short)259),2000);
                                    break;
                                case 19:
                                    // Integer.MAX_VALUE is used as the duration, and because it is
                                    // positive it also triggers repeated bar repaints.
                                    showMessage("1 ключ для выключения выбранной",Integer.MAX_VALUE); //1 ключ для выключения выбранной
                                    break;
                                case 20:
                                    showMessage(buildKeyLabel(10, (short)265),2000);
                                    break;
                                case 22: //2 ключа
                                    showMessage("2 ключа"+PopupMenu.getString(176),2000); //2 ключа
                                    break;
                                case 23: //8 ключевых
                                    showMessage("8 ключевых"+PopupMenu.getString(177),2000); //8 ключевых
                                    break;
                            }

                    }
                }
            hintsPending = false;
        }
            // Runs after every completed run, whether or not a hint was shown.
            repeatCount=0;

    }

    public static String buildKeyLabel(int keyCode, short keyTextId) {
        char label = Theme.keyCodeToChar(keyCode);
        String result = null;
        if (label != 255) {
            StringBuffer ins = new StringBuffer();
            ins.append(label).append('\u952e');
            ins.append(PopupMenu.getString(keyTextId));
            result = ins.toString();
        }
        return result;
    }

    /**
     * Same bottom bar with the two pointer arrows turned off.
     */
    public static void drawBottomBarDefault(Rect bar,String leftHint,String rightHint, Graphics g) {
        drawBottomBar(bar,leftHint,rightHint,g,false );
    }

    /**
     * Paints, in order: two separator lines, a gradient, a tiled image, the left and right hints,
     * then either the message or the status text with optional arrows. The message branch also
     * expires or scrolls the message and requests repaints while it is timed or scrolling.
     */
    public static void drawBottomBar(Rect bar, String leftHint, String rightHint, Graphics g, boolean showSignal) {
        int textColor = Theme.palette[PALETTE_TEXT_HINT];
        int topLineColor = Theme.palette[44];
        int secondLineColor = Theme.palette[45];
        int gradientStart = Theme.palette[46];
        int gradientEnd = Theme.palette[47];

        g.setFont(Theme.getActiveFont());
        // The bar covers the last barHeight pixels of bar. For example, y 0, height 320 and
        // barHeight 18 give barTop 302.
        int barTop = bar.y+ bar.height -barHeight;
        int textYOffset = (barHeight - Theme.getActiveFont().getHeight()) / 2;
        g.setColor(topLineColor);
        g.drawLine(bar.x, barTop, bar.x+bar.width, barTop);
        g.setColor(secondLineColor );
        g.drawLine(bar.x, barTop+1, bar.x+bar.width, barTop+1);
        UiDraw.drawGradientRect(bar.x, barTop+2, bar.width, barHeight-2,gradientStart,gradientEnd, 1,false,g);
        Image bgImage = Theme.images[0];
        // The tile is right-aligned and repeated leftwards over the gradient; a null image is
        // skipped.
        drawTiledImage(bgImage, bar.x, barTop+2, bar.width, barHeight-2,true,true,g);
        g.setColor(textColor);
        // Each hint gets a reserved slot as wide as string 21 plus 10 pixels. The message area
        // lies between the two slots.
        int hintMaxWidth = Theme.getActiveFont().stringWidth(PopupMenu.getString(21)) + 10;
        if (leftHint != null) {
            // The hints are anchored TOP|LEFT (20) at x 2 and TOP|RIGHT (24) at bar.width-2. Both
            // positions are measured from 0, not from bar.x.
            Theme.drawText(leftHint, 2, barTop + textYOffset, 20, g);
        }
        if (rightHint != null) {
            Theme.drawText(rightHint, bar.width - 2, barTop + textYOffset, 24, g);
        }
        if (message != null) {
            // This local shadows the static field, which is reached below as UiDraw.messageWidth.
            // Example: a bar 240 wide with a 50-pixel slot gives an area 134 wide starting at x
            // 53.
            int messageWidth = bar.width - (hintMaxWidth << 1) - 6;
            int messageHeight = barHeight - 2;
            int msgY = barTop + 2;
            int msgX = hintMaxWidth + 3;
            // The caller's clip is saved here and set back after the message is drawn, so the
            // narrow message clip does not affect the drawing that follows.
            Rect savedClip =ByteUtil.getClip(g);
            g.setClip(msgX, msgY, messageWidth, messageHeight);
            UiDraw.clipRect[0]=msgX;
            UiDraw.clipRect[1]=msgY;
            UiDraw.clipRect[2]=messageWidth;
            UiDraw.clipRect[3]=messageHeight;
            int baseTextY = msgY + (messageHeight - UiDraw.fontHeight) / 2;
            long currentTime = System.currentTimeMillis();
            g.setColor(Theme.palette[61]);
            if (message != null) {
                // An expired message is cleared during painting, and nothing is drawn for it in
                // this frame.
                if (messageDuration != -1 && currentTime - messageStartTime > messageDuration ) {
                    //显示时间已经超过 duration 了
                    UiDraw.showMessage(null, 0);
                } else {
                    // A timed message keeps requesting repaints so that this expiry check runs
                    // again.
                    if (messageDuration != -1) {
                        AppContext.getInstance().requestBarRepaint();
                    }
                    // A message narrower than the area is centered with TOP|HCENTER (17) and stays
                    // still.
                    if (UiDraw.messageWidth < messageWidth) {
                        Theme.drawText(message, msgX + messageWidth / 2, baseTextY, 17, g);
                    } else {
                        // The cast applies to the elapsed long before dividing. The offset is the
                        // number of whole 500 ms ticks times a speed that grows with the overflow.
                        // Example: a message 200 wide in an area 134 wide gives a speed of
                        // (66+50)/4+1 = 30, so after 1200 ms the offset is 2*30 = 60. The modulo
                        // wraps every 250 pixels.
                        int scrollSteps = (int) (currentTime - messageStartTime) / 500 * ((UiDraw.messageWidth - messageWidth + 50) / 4 + 1);
                        // Only products below -2147483548 are reset to 0 here.
                        if (scrollSteps < -2147483548){ //溢出保护
                            scrollSteps = 0 ;
                        }
                        scrollSteps = scrollSteps % (UiDraw.messageWidth + 50);
                        int scrollOffset = -scrollSteps;
                        // Two copies are drawn messageWidth+50 apart, starting 25 pixels in. As
                        // the first copy scrolls out the second enters, so the modulo wrap shows
                        // no jump.
                        Theme.drawText(message, scrollOffset + 25 + msgX, baseTextY, 20, g);
                        Theme.drawText(message, 50 + scrollOffset + UiDraw.messageWidth + 25 + msgX, baseTextY, 20, g);
                        AppContext.getInstance().requestBarRepaint();
                    }
                }
            }
            g.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
        }
        // The status text and the arrows appear only while no message is set.
        if (message == null && enabled && Navigator.isStatusBarShown()) {
            // The status text is the session size converted by ByteUtil.toStatusText. A null text
            // skips only this label, not the arrows.
            String text = ByteUtil.toStatusText(Session.getInstance().computeSize());
            if (text != null) {
                g.setColor(Theme.palette[PALETTE_TEXT_STATUS]);
                Theme.drawText(text, bar.x + bar.width / 2, barTop + textYOffset, 17, g);
            }
            if (AppContext.getInstance().pointerX != -1) {
                if (showSignal) {
                    g.setColor(textColor);
                    // Each arrow is 12 pixels wide, so subtracting 6 centers it near 5/16 and
                    // 11/16 of the bar width.
                    drawArrow(bar.width * 5 / 16 - 6, barTop + Theme.getActiveFont().getHeight() / 2, true, g);
                    drawArrow(bar.width * 11 / 16 - 6, barTop + Theme.getActiveFont().getHeight() / 2, false, g);
                }
            }
        }
    }

    /**
     * Draws a filled triangle 12 pixels wide and 7 rows tall, always in the hint color, whatever
     * color the caller set. The upward shape widens from x+5..x+6 on its first row to a full-width
     * base. The downward shape starts with the base and narrows over the six rows below it.
     */
    private static void drawArrow(int x, int y, boolean upward, Graphics g) {
        g.setColor(Theme.palette[PALETTE_TEXT_HINT]);
        int offset;
        if (upward) {
            offset = 5;
            for (int step = 0; step < 6; ++step) {
                g.drawLine(x + offset, y, x+11 - offset, y);
                --offset;
                ++y;
            }
            g.drawLine(x, y, x + 11, y);
        } else {
            int rows = 6;
            offset = 0;
            g.drawLine(x, y, x + 11, y );
            while (rows > 0) {
                g.drawLine(x+ offset, y + 1, x + 11 - offset, y + 1);
                ++offset;
                ++y;
                --rows;
            }
        }
    }

    /**
     * Fills a gradient inset by 1, draws two rounded outlines over it, and adds the selection
     * frame when focused. The label is centered with TOP|HCENTER (17). The caller's font and color
     * are restored at the end.
     */
    public static void drawButton(boolean focused, int x, int y, int width, int height, String label, Graphics g) {
        int prevColor = g.getColor();
        UiDraw.drawGradientRect(x + 1, y + 1, width - 2, height - 2,
                Theme.palette[PALETTE_BUTTON_GRADIENT_TOP],
                Theme.palette[PALETTE_BUTTON_HIGHLIGHT], 1, false, g);
        UiDraw.drawBorderLines(x + 2, y + 2, width - 5, height - 5,
                Theme.palette[PALETTE_BUTTON_SHADOW_OUTER], g);
        UiDraw.drawBorderLines(x + 1, y + 1, width - 3, height - 3,
                Theme.palette[PALETTE_BUTTON_SHADOW_INNER], g);

        if (focused) {
            UiDraw.drawPanelFrame(x, y, width, height, g);
        }
        g.setColor(Theme.palette[PALETTE_TEXT_PRIMARY]);
        Font currentFont = g.getFont();
        // A label too wide for the current font is tried first in AppConfig font 1, then in font
        // 0. If neither fits, it is truncated with ByteUtil.fitText using the current font.
        if (currentFont.stringWidth(label) > width) {
            if (AppConfig.getFont(1).stringWidth(label) <= width) {
                g.setFont(AppConfig.getFont(1));
            } else if (AppConfig.getFont(0).stringWidth(label) <= width) {
                g.setFont(AppConfig.getFont(0));
            } else {
                label = ByteUtil.fitText(label, width, currentFont, AppConfig.getDefaultCharSize());
            }
        }
        g.drawString(label, x + width / 2, y + (height - g.getFont().getHeight()) / 2,
                17);
        g.setFont(currentFont);
        g.setColor(prevColor);
    }

    /**
     * Draws the four sides one pixel outside the given box with the outer corner pixels left out,
     * then dots the box's own four corners. The result is a rounded outline rectWidth+3 by
     * rectHeight+3 pixels.
     */
    private static void drawBorderLines(int x, int y, int rectWidth, int rectHeight, int color, Graphics g) {
        g.setColor(color);
        g.drawLine(x, y - 1, x + rectWidth, y - 1);
        g.drawLine(x, y + rectHeight +1, x + rectWidth, y + rectHeight +1);
        g.drawLine(x - 1, y, x - 1, y + rectHeight);
        g.drawLine(x + rectWidth +1, y, x + rectWidth +1, y + rectHeight);
        g.drawLine(x, y, x, y);
        g.drawLine(x+ rectWidth, y, x + rectWidth, y);
        g.drawLine(x, y  + rectHeight , x  , y  + rectHeight );
        g.drawLine(x + rectWidth , y  + rectHeight , x + rectWidth , y + rectHeight );
    }

    /**
     * Does nothing when the content fits. The thumb length is proportional to the visible share,
     * with a 14-pixel minimum. Example: height 100 and totalHeight 400 give a thumb of 25. At
     * scrollOffset 300 the thumb sits at y + 75*300/301 = y+74.
     */
    public static void drawScrollThumb(int scrollOffset, int totalHeight, int trackX, int y, int height, Graphics g) {
        if (totalHeight<=height) return;
        int thumbHeight = height*height/totalHeight;
        if (thumbHeight<14){
            thumbHeight = 14;
        }
        // The +1 keeps the divisor at least 2, since totalHeight exceeds height here. The clamp
        // below keeps the thumb inside the track when rounding or the 14-pixel minimum push it
        // past the end.
        int thumbY = y+(height-thumbHeight)*scrollOffset/(totalHeight-height+1);
        if (thumbY+thumbHeight >y+height){
            thumbY = y+height-thumbHeight;
        }
        g.setColor(Theme.palette[PALETTE_HIGHLIGHT_SOLID]);
        // The thumb is a rounded bar 4 pixels wide, placed just left of trackX.
        g.fillRoundRect(trackX-4,thumbY,4,thumbHeight,4,4);

    }

    /**
     * Draws a rounded two-pixel selection border in palette slot 15. The outer ring leaves its
     * corner pixels empty. A closed ring one pixel inside it and corner dots two pixels in round
     * off the corners.
     */
    public static void drawPanelFrame(int x, int y, int width, int height, Graphics g) {
        g.setColor(Theme.palette[PALETTE_SELECT_BORDER]);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        drawCornerMarks(x + 1, y + 1, width - 2, height - 2, g);

        g.drawLine(x + 2, y + 2, x + 2, y + 2);
        g.drawLine(x + width - 3, y + 2, x + width - 3, y + 2);
        g.drawLine(x + 2, y + height - 3, x + 2, y + height - 3);
        g.drawLine(x + width - 3, y + height - 3, x + width - 3, y + height - 3);
    }

    /**
     * Draws a closed one-pixel outline of width by height in the current color, which the caller
     * must set. The top and bottom lines stop one pixel short at each end because the side lines
     * already cover the corners.
     */
    public static void drawCornerMarks(int x, int y, int width, int height, Graphics g) {
        g.drawLine(x, y, x, y + height - 1);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
    }

    public static void drawVerticalScroll(int scrollOffset, int totalItems, int visibleItems,
                                     int x, int y, int height, Graphics graphics) {
        // Returns early for an out-of-range offset and for a single item; the single-item check
        // also keeps totalItems-1 in the division below from being 0. It also returns when
        // everything is visible.
        if (scrollOffset < 0 || scrollOffset > totalItems - 1 || totalItems == 1) return;
        if ( totalItems <= visibleItems) return;

        graphics.setColor(Theme.palette[84]);
        graphics.fillRect(x, y, 3, height);

        graphics.setColor(Theme.palette[85]);
        graphics.drawRect(x, y, 3, height);

        // Example: height 100 and 10 items give 10, which is raised to the 14-pixel minimum. The
        // thumb then moves y + 86*offset/9, reaching y+86 at offset 9. Thumbs never exceed 42
        // pixels.
        int thumbHeight = height / totalItems;
        if (thumbHeight < 14) thumbHeight = 14;
        if (thumbHeight > 42) thumbHeight = 42;

        int thumbY = y + (height - thumbHeight) * scrollOffset / (totalItems - 1);

        graphics.setColor(Theme.palette[PALETTE_HIGHLIGHT_SOLID]);
        graphics.fillRect(x, thumbY, 3, thumbHeight);
    }


    /**
     * Fills inside a one-pixel border whose four corner pixels are left undrawn, so whatever was
     * already there shows at the corners.
     */
    public static void drawBorderedRect(int x, int y, int rectWidth, int rectHeight,
                                 int borderColor, int fillColor, Graphics graphics) {
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, rectWidth - 2, rectHeight - 2);

        graphics.setColor(borderColor);
        graphics.drawLine(x + 1, y, x + rectWidth - 2, y);
        graphics.drawLine(x + 1, y + rectHeight - 1, x + rectWidth - 2, y + rectHeight - 1);
        graphics.drawLine(x, y + 1, x, y + rectHeight - 2);
        graphics.drawLine(x + rectWidth - 1, y + 1, x + rectWidth - 1, y + rectHeight - 2);
    }

    /**
     * Fills with colorTop first, then repaints each row with a per-channel blend, working under a
     * clip narrowed to the box. someNum and addBoolean are not read.
     */
    public static void drawGradientRect(int x, int y, int width, int height, int colorTop, int colorBottom, int someNum
            , boolean addBoolean,Graphics g) {

        g.setColor(colorTop);
        g.fillRect(x, y, width, height);
        // The clip is saved into the shared savedClip and restored at the end, so callers may rely
        // on their clip afterwards but not on savedClip.
        savedClip.setBounds(g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight());
        g.clipRect(x, y, width, height);
        for (int i = 0; i < height; i++) {
            // Each channel is (bottom*i + top*(height-i))/height, and the masks keep each result
            // in its own byte. Example: top red 0, bottom red 200, height 4 gives rows of 0, 50,
            // 100 and 150; the last row never quite reaches colorBottom. A height of 0 skips the
            // loop, so no division by zero happens.
            int alpha = ((colorBottom >>> 24) *i+ (colorTop >>> 24) *(height -i)) / height << 24 & -16777216;
            int red = ((colorBottom >> 16 & 255) * i + (colorTop >>> 16 & 255) *(height -i)) / height << 16 & 16711680;
            int green = ((colorBottom >> 8 & 255) * i+ (colorTop >>> 8 & 255) *(height -i)) / height << 8 & 65280;
            int blue = (((colorBottom & 255) * i+ (colorTop & 255) *(height -i)) / height) & 255;
            g.setColor(alpha | red | green | blue);
            g.fillRect(x, y + i, width, 1);
        }
        ByteUtil.restoreClip(savedClip, g);
    }

    //上下两种颜色
    public static void drawBeveledRect(int x, int y, int width,int height,
                                       int borderColor, int depthColor, int topHighlight, int bottomShadow, Graphics g) {
        // Fills the inside with depthColor and draws a border with open corners. bottomShadow
        // marks both bottom corners and a line at y+height, one pixel below the box. topHighlight
        // marks the first inner row. The shape therefore covers height+1 rows.
        g.setColor(depthColor);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);

        g.setColor(borderColor);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);

        g.setColor(bottomShadow);
        g.drawLine(x, y + height - 1, x, y + height - 1);
        g.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + 1, y + height, x + width - 2, y + height);

        g.setColor(topHighlight);
        g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
    }

    public static void fillHighlight(int x, int y, int width, int height, Graphics g) {
        // Solid fill in palette slot 26, the selection background used by drawMenu and selected
        // group headers.
        g.setColor(Theme.palette[26]);
        g.fillRect(x, y, width, height);
    }

    public static void drawTextInRect(String text, Rect rect, int alignment, Graphics g) {
        // Only rect.x, rect.y and rect.width are used; the bar is always rowHeight tall.
        UiDraw.drawTitleBar(text, rect.x, rect.y, rect.width, alignment, g);
    }

    public static void drawTitleBar(String text, int x, int y, int width,
                                    int alignment, Graphics g) {
        // Draws a rowHeight bar: a line in slot 42 at y+1, then a gradient and tiled image from
        // y+2, then top and bottom border lines in slot 35 laid over them, then the text in slot
        // 43.
        int borderColor = Theme.palette[35];
        int bgColor = Theme.palette[PALETTE_BOTTOMBAR_HIGHLIGHT];
        int gradientColorB =Theme.palette[33];
        int gradientColorC = Theme.palette[34];
        int textColor = Theme.palette[PALETTE_BOTTOMBAR_HIGHLIGHT + 1];
        g.setColor(bgColor);
        g.drawLine(x, y + 1, x + width, y + 1);
        UiDraw.drawGradientRect(x, y + 2, width, rowHeight - 3, gradientColorB, gradientColorC, 1, false, g);
        Image bgImage = Theme.images[1];
        UiDraw.drawTiledImage(bgImage, x, y + 2, width, rowHeight - 3, true, true, g);
        g.setColor(borderColor);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + rowHeight - 1, x + width, y + rowHeight - 1);
        g.setColor(textColor);
        g.setFont(Theme.getActiveFont());
        int fontHeight = Theme.getActiveFont().getHeight();
        int textYOffset = (rowHeight - fontHeight) / 2;
        // 0 anchors TOP|LEFT at x+4, alignCenter anchors TOP|HCENTER in the middle, and any other
        // value anchors TOP|RIGHT at x+width-4.
        if (alignment == 0) {
            Theme.drawText(text, x + 4, y + textYOffset, 20, g);
        } else if (alignment == UiDraw.alignCenter) {
            Theme.drawText(text, x + width / 2, y + textYOffset, 17, g);
        } else {
            Theme.drawText(text, x + width - 4, y + textYOffset, 24, g);
        }
    }

    public static void drawTextField(String text, String hint, Font font, int x, int y, int width, int height,
                        int curPos, boolean active, boolean editing,boolean onLeft,boolean rangeOk, Graphics g) {
        // Draws a bordered field with a 4-pixel gradient strip at its top, plus the selection
        // frame when active. It then chooses which part of the text to show, draws the cursor and
        // draws the text clipped to the usable width, which is width minus 6.
        int textHeight = font.getHeight();
        int fillColor = Theme.palette[11];
        int borderColor = Theme.palette[12];
        int gradientTopColor = Theme.palette[PALETTE_INPUT_INDICATOR_FILL];
        int gradientBottomColor = Theme.palette[PALETTE_INPUT_INDICATOR_BORDER];
        int textColor = Theme.palette[13];
        drawBorderedRect(x, y, width, height, borderColor, fillColor, g);
        drawGradientRect(x + 1, y + 1, width - 2, 4, gradientTopColor, gradientBottomColor, 1, false, g);

        if (active) {
            drawPanelFrame(x, y, width, height, g);
        }

        // The text's left edge is 3 px inside the field.
        int textX = x + 3;
        String shown = text;
        // An empty or null text in an inactive field shows the hint in palette slot 10. An active
        // field shows nothing instead.
        if(shown==null ||shown.length()<=0 ){
            if (!active && hint != null) {
                shown = hint;
                textColor = Theme.palette[10];
            } else {
                shown = "";
            }
        }

        int maxWidth = width - 6;
        // Out of range, the text is truncated to fit and the cursor index moves to its end. The
        // cursor line itself is then not drawn.
        if (!rangeOk){
            shown = ByteUtil.fitText( shown, maxWidth, font, (byte)UiDraw.cjkCharWidth);
            curPos = shown.length();
        }else{
            // Scrolls only when the string is longer than the number of '1' digits that fit, minus
            // one. Example: maxWidth 100 and digitWidth 6 give 15 characters. The check uses the
            // character count, not the pixel width.
            if (shown.length() > maxWidth/ UiDraw.digitWidth -1){ //如果长度超过的话滚动
                //剪完之后留下的是子字符串
                int strWidth = font.stringWidth(shown.substring(0, curPos));
                int strOffset = 0;
                String remainingStr = "";
                if (strWidth > maxWidth) {
                    // Drops leading characters one by one until the text before the cursor fits.
                    // The shown text then ends at the cursor and the cursor index is shifted by
                    // the same count. Text after the cursor is not shown.
                    while (strWidth > maxWidth) {
                        strOffset++;
                        remainingStr = shown.substring(strOffset, curPos);
                        strWidth = font.stringWidth(remainingStr);
                    }
                    shown = remainingStr;
                    curPos = curPos - strOffset;
                }
            }
        }
        // curPos must be between 0 and the shown string's length, or substring throws
        // StringIndexOutOfBoundsException. When the hint is displayed, this length is the hint's.
        int strWidth = font.stringWidth(shown.substring(0, curPos));
        // The clip is saved only after the drawGradientRect call above, because that call
        // overwrites the same static savedClip.
        savedClip.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(textColor);
        // The cursor line is drawn only when the field is active, in range and editing. When
        // the text overflows, the cursor is pinned to the right edge.
        if(editing && rangeOk && active){
            if(onLeft) //如果在左边的话
                g.drawLine(textX + strWidth, y + 2, textX + strWidth, y + height - 3);
            else {
                if (strWidth <= maxWidth) {
                    //如果显示的东西十分偏左
                    g.drawLine(textX + strWidth, y + 2, textX + strWidth, y + height - 3);
                } else {
                    //如果显示的东西十分偏右
                    g.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 3);
                }
            }
        }

        // The text is clipped to the usable width, so a right-anchored string that is too long
        // loses its left end.
        g.clipRect(textX, y, maxWidth, height);
        if(onLeft){
            Theme.drawText(shown, textX, y+(height-textHeight)/2,20, g);
        }else{
            if (strWidth <= maxWidth) {
                //如果显示的东西十分偏左
                Theme.drawText(shown, textX, y+(height-textHeight)/2,20, g);
            } else {
                //如果显示的东西十分偏右
                Theme.drawText(shown,x+width-3,y+(height-textHeight)/2,24, g);
            }
        }
        ByteUtil.restoreClip(savedClip, g);
    }


    public static void drawMenu(String[] items, Font font, int selectedIndex, int x, int y, int width, Graphics graphics) {
        if(items==null || items.length==0) return;
        // Each row is fontHeight+4 tall and the menu height is that times the item count. An empty
        // or null array draws nothing.
        int fontHeight = font.getHeight();
        int menuHeight = items.length*(fontHeight + 4);

        graphics.setColor(Theme.palette[PALETTE_BG_DARK]);
        graphics.fillRect(x, y , width , menuHeight);

        graphics.setColor(Theme.palette[PALETTE_TEXT_PRIMARY]);
        // drawRect covers menuHeight+1 rows, so the outline extends one pixel below the filled
        // area.
        graphics.drawRect(x, y, width-1 , menuHeight);

        graphics.setFont(font);
        for (int menuIndex = 0; menuIndex < items.length; menuIndex++) {
            if (selectedIndex == menuIndex){
                // The selected row's highlight is inset 2 pixels from the menu edge, and its text
                // switches to palette slot 2.
                UiDraw.fillHighlight(x+2, y+ (fontHeight + 4)*menuIndex +2,width-4,fontHeight+4-2,graphics);
                graphics.setColor(Theme.palette[PALETTE_TEXT_ON_HIGHLIGHT]);
            }else{
                graphics.setColor(Theme.palette[PALETTE_TEXT_PRIMARY]);
            }
            Theme.drawText(items[menuIndex],x + 4, y + (fontHeight + 4)*menuIndex + 2,20, graphics);
        }
    }


    /**
     * Resamples to a fixed 20×20 with nearest-neighbor sampling, in two passes: columns first into
     * a 20×srcHeight image, then rows into the result. An image that is already 20×20 is returned
     * as it is.
     */
    public static Image scaleIcon(Image source, int targetWidth, int targetHeight) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        if (srcWidth == 20 && srcHeight ==20) {
            return source;
        }
        else  {
            Image resultImage = Image.createImage(20,srcHeight);
            Graphics resultGraphics = resultImage.getGraphics();
            // 16.16 fixed point: the step is srcWidth/20 and sampling starts half a step in.
            // Example: srcWidth 40 gives a step of 2 and a start of 1, so output columns take
            // source columns 1, 3, 5 and so on. Each column is drawn shifted by the sampled index
            // under a one-pixel clip, so only that source column lands there.
            int widthIndex = srcWidth<<16;
            int widthIndexAdvanced = widthIndex / 20;
            int srcOffset = widthIndexAdvanced / 2;
            for (int col = 0; col <20; ++col) {
                resultGraphics.setClip(col, 0, 1, srcHeight);
                resultGraphics.drawImage(source, col -(srcOffset >> 16), 0, 20);
                srcOffset += widthIndexAdvanced;
            }
            // The second pass repeats the same sampling vertically on the column-scaled image.
            Image tempImage = Image.createImage(20, 20);
            Graphics tempGraphics = tempImage.getGraphics();
            int heightIndex = srcHeight << 16;
            int heightIntegerInc = heightIndex/ 20;
            int heightIntegerOffset = heightIntegerInc / 2;
            for(int row = 0; row < 20; ++row) {
                tempGraphics.setClip(0, row,20, 1);
                tempGraphics.drawImage(resultImage, 0, row - (heightIntegerOffset >> 16), 20);
                heightIntegerOffset += heightIntegerInc;
            }
            return tempImage;
        }
    }

    /**
     * Places the image so that its point (clipOffsetX, clipOffsetY) lands at (x, y). It draws only
     * inside a clipWidth×clipHeight window there and then restores the caller's clip. A null image
     * draws nothing.
     */
    public static void drawImageClipped(Image image, int x, int y, int clipOffsetX, int clipOffsetY,
                                   int clipWidth, int clipHeight, Graphics g) {
        if (image == null) {
            return;
        }
        Rect savedClip = ByteUtil.getClip(g);
        int clipX = x-clipOffsetX ;
        int clipY = y - clipOffsetY;
        g.clipRect(x, y, clipWidth, clipHeight);
        drawImageSliced(image,g, clipX, clipY,null );
        g.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
    }

    public static void drawImageSliced(Image image, Graphics g, int x, int y,Rect clipRect) {
        // Tint 10 draws the image directly. Any other tint reads the pixels in horizontal bands,
        // recolors them with ByteUtil.convertPixels and draws them with drawRGB.
        if (AppConfig.colorTint == 10) {
            g.drawImage(image, x , y, 20);
        } else {
            int imageWidth = image.getWidth();
            // The band height keeps each band to at most 2560 pixels. Example: width 100 gives 25
            // rows and a 2500-int buffer, so a height of 60 draws bands at 0 and 25 plus a 10-row
            // remainder from 50. The image width must not exceed 2560, or the band height is 0 and
            // the division below throws ArithmeticException.
            int slicesPer2560Pixels = 2560 / image.getWidth();
            int fullSliceCount = image.getHeight() / slicesPer2560Pixels;
            int[] pixelBuffer = new int[imageWidth * slicesPer2560Pixels];
            for (int sliceIndex = 0; sliceIndex < fullSliceCount; sliceIndex++) {
                int sourceSlicestartY = sliceIndex * slicesPer2560Pixels;
                drawImageRows(image, g, x, y, sourceSlicestartY, slicesPer2560Pixels, pixelBuffer,clipRect);
            }

            int remainingHeight = image.getHeight() % slicesPer2560Pixels;
            if (remainingHeight > 0) {
                int lastSliceStartY = image.getHeight() - remainingHeight;
                drawImageRows(image, g, x, y, lastSliceStartY, remainingHeight, pixelBuffer,clipRect);
            }
        }
    }
    /**
     * Draws rows rawStartY..rawStartY+h of the image at (x, y+rawStartY). When a clip rectangle is
     * given, bands that miss it are skipped before any pixels are read.
     */
    private static void drawImageRows(Image image, Graphics g, int x, int y,
                                      int rawStartY, int h, int[] pixelBuffer,Rect clip) {
        int imageWidth = image.getWidth();
        if (clip!=null) {
            if (!ByteUtil.intersects( x , y + rawStartY, imageWidth , h,
                    clip.x, clip.y, clip.width , clip.height  )) {
                return;
            }
        }
        image.getRGB(pixelBuffer, 0, imageWidth, 0, rawStartY, imageWidth, h);
        int[] convertedPixels = ByteUtil.convertPixels(pixelBuffer, AppConfig.colorTint);
        // The translation is set to zero for drawRGB, with the saved vertical translation added
        // back into the y position. The old translation is reinstated afterwards.
        int translateY = g.getTranslateY();
        int translateX = g.getTranslateX();
        g.translate(-translateX, -translateY);

        // Any exception from drawRGB is dropped, so a failed band is simply missing and the
        // translation is still restored.
        try {
            g.drawRGB(convertedPixels, 0, imageWidth, x , translateY + y + rawStartY, imageWidth, h, false);
        } catch (Exception e) {
        }
        g.translate(translateX, translateY);
    }

    public static void drawDropdown(String label, boolean selected, int x, int y, int width, int height, byte type, Graphics g) {
        // Fills the box, draws its border and the selection frame, draws a down-pointing triangle
        // 10 pixels wide at the right edge, then draws the label truncated to width-15. The
        // caller's color is restored; the font is not changed.
        int prevColor = g.getColor();
        int fillColor = Theme.palette[11];
        g.setColor(fillColor);
        g.fillRect(x, y, width - 1, height);
        drawBorderedRect(x, y, width - 1, height, Theme.palette[12], fillColor, g);

        if (selected) {
            drawPanelFrame(x, y, width, height, g);
        }
        g.setColor(Theme.palette[PALETTE_TEXT_PRIMARY]);
        g.fillTriangle(x+width-15, y+7,x+width-5, y+7, x+width-10, y+12);

        // The line height and baseline offset for this type center the label vertically, with
        // textY moving it up by the baseline offset.
        byte extentHeight= (byte) AppConfig.getLineHeight(type);
        int textY =-AppConfig.getBaselineOffset(type);
        label = ByteUtil.fitText(label, width - 15, AppConfig.getFont(type), extentHeight);
        g.setColor(Theme.palette[PALETTE_TEXT_PRIMARY]);
        g.drawString(label, x + 2, y + (height - extentHeight) / 2+ textY, 20);
        g.setColor(prevColor);
    }

    /**
     * The first tile is right-aligned and either top-aligned (upwardFirst) or bottom-aligned. When
     * leftward is set, copies step left until one starts at or before x, with the clip trimming
     * any overhang. Example: width 100 and a 30-pixel image give tiles at x+70, 40, 10 and -20.
     * Only one row of tiles is drawn.
     */
    public static void drawTiledImage(Image bgImage, int x, int y, int width, int height, boolean upwardFirst, boolean leftward,Graphics g) {
       //从右向左平铺
        if (bgImage!=null) {
            Rect savedClip = ByteUtil.getClip(g);
            g.clipRect(x, y, width, height);
            int starterX = x + width-bgImage.getWidth();
            int starterY = y;
            if(!upwardFirst){
                starterY = y+(height-bgImage.getHeight());
            }
            drawImageSliced( bgImage, g, starterX, starterY,null);
            if (leftward) {
                while (starterX > x  ) {
                    starterX -= bgImage.getWidth();
                    drawImageSliced( bgImage, g, starterX, starterY,null);
                }
            }
            ByteUtil.restoreClip(savedClip, g);
        }
    }


    /**
     * Draws one download-list row. A status of -1 or -2 makes it a group header; any other status
     * draws a progress bar, the name, an icon, a size and a status word. fileDown.description is
     * rewritten here as a cached display name.
     */
    public static void drawFileItem(Graphics graphics, String fileName, int downloadedSize, int totalSize, boolean isSelected,
                                    int startY, int areaWidth, int itemHeight, Image iconImage,FileDownloader fileDown) {
        int backgroundColor;
        int stateColor;
        int backgroundColor11;
        Font originalFont = Theme.getActiveFont();
        if (isSelected) {
            backgroundColor = Theme.palette[PALETTE_TEXT_ON_HIGHLIGHT];
            backgroundColor11 = Theme.palette[PALETTE_TEXT_ON_HIGHLIGHT];
            stateColor = Theme.palette[65];
        } else {
            backgroundColor = Theme.palette[PALETTE_LIST_ITEM_GRADIENT_START_A];
            backgroundColor11 = Theme.palette[PALETTE_LIST_ITEM_GRADIENT_END_A];
            stateColor = Theme.palette[PALETTE_TEXT_LIST_ITEM_A];
        }

        graphics.setColor(backgroundColor11);
        // Group headers: status -1 uses string 339 and GroupedList.firstGroupOpen, status -2 uses
        // string 343 and secondGroupOpen, and each is followed by the mode in parentheses.
        if (fileDown.status == -1 || fileDown.status == -2) {
            if (isSelected) {
                fillHighlight(0, startY, areaWidth, itemHeight, graphics);
            } else {
                drawGradientRect(0, startY, areaWidth, itemHeight, backgroundColor, backgroundColor11, 1, false, graphics);
            }

            graphics.setColor(stateColor);
            graphics.setFont(originalFont);
            boolean isExpanded;
            if (fileDown.status == -1) {
                graphics.drawString(PopupMenu.getString(339) + " (" + fileDown.mode + ")", 2, startY + 6, 0);
                isExpanded = GroupedList.firstGroupOpen;
            } else {
                graphics.drawString(PopupMenu.getString(343) + " (" + fileDown.mode + ")", 2, startY + 6, 0);
                isExpanded = GroupedList.secondGroupOpen;
            }
            graphics.setColor(Theme.palette[PALETTE_LIST_ITEM_SEPARATOR]);
            graphics.drawLine(0, startY + itemHeight - 1, areaWidth, startY + itemHeight - 1);

            // Both names read the color set for the separator, so the triangle is drawn in that
            // color either way.
            int selectedColor = graphics.getColor();
            int normalColor = graphics.getColor();
            int buttonSize = 10;
            int buttonX = areaWidth + 0 - 16;
            int buttonY = startY + 8;

            if (isSelected) {
                graphics.setColor(selectedColor);
            } else {
                graphics.setColor(normalColor);
            }

            // An open group gets a down-pointing triangle shifted 5 left and 3 down; a closed
            // group gets a right-pointing one.
            if (isExpanded) {
                buttonY += 3;
                buttonX -= 5;
                //展开：向下三角
                graphics.fillTriangle(buttonX, buttonY, buttonX + buttonSize, buttonY, buttonX + buttonSize / 2, buttonY + buttonSize / 2);
            } else {
                //折叠：向右三角
                graphics.fillTriangle(buttonX, buttonY, buttonX + buttonSize / 2, buttonY + buttonSize / 2, buttonX, buttonY + buttonSize);
            }
        } else {
            if (downloadedSize < totalSize) {
                int barStartColor = Theme.palette[PALETTE_PROGRESS_BAR_GRADIENT_START];
                int barEndColor = Theme.palette[PALETTE_PROGRESS_BAR_GRADIENT_END];
                if(fileDown.status == 2 || fileDown.status == 0){
                    barStartColor = Theme.palette[PALETTE_DROPDOWN_BORDER_OUTER1];
                    barEndColor = Theme.palette[PALETTE_DROPDOWN_BORDER_OUTER2];
                }
                // The multiplication by 100 is done in long before dividing, and the whole-percent
                // result then scales the width. Example: 512 of 2048 bytes is 25%, which gives 60
                // pixels on a 240-pixel row. Statuses 2 and 0 use the alternate bar colors.
                int barWidth = (int) ((long) downloadedSize * 100 / totalSize) * areaWidth / 100;
                drawGradientRect(0, startY,barWidth, itemHeight,
                        barStartColor, barEndColor, 1, false, graphics);
            }  else if(totalSize == 0&& downloadedSize>0){
                int barStartColor = Theme.palette[PALETTE_PROGRESS_BAR_GRADIENT_START];
                int barEndColor = Theme.palette[PALETTE_PROGRESS_BAR_GRADIENT_END];
                if(fileDown.status == 2 || fileDown.status == 0){
                    barStartColor = Theme.palette[PALETTE_DROPDOWN_BORDER_OUTER1];
                    barEndColor = Theme.palette[PALETTE_DROPDOWN_BORDER_OUTER2];
                }
                // With an unknown total, the bar grows by 1% of the row width per whole KB and is
                // capped at 90%. Example: 50 KB on 240 pixels gives 120; 100 KB would give 240,
                // capped to 216.
                int barWidth = downloadedSize / 1024 * areaWidth / 100;
                int MaxWidth = (int)((double)areaWidth * 0.9D);
                if (barWidth > MaxWidth) {
                    barWidth = MaxWidth;
                }
                drawGradientRect(0, startY,barWidth,  itemHeight,
                        barStartColor, barEndColor, 1, false, graphics);
            }
            // Three nested outlines in palette slot 63 mark the selected row.
            if (isSelected) {
                graphics.setColor(Theme.palette[63]);
                graphics.drawRect(0, startY, areaWidth - 1, itemHeight - 1);
                graphics.drawRect(1, startY, areaWidth - 2, itemHeight - 2);
                graphics.drawRect(1, startY + 1, areaWidth - 3, itemHeight - 4);
            }

            graphics.setColor(Theme.palette[PALETTE_LIST_ITEM_SEPARATOR]);
            graphics.drawLine(0, startY + itemHeight - 1, areaWidth, startY + itemHeight - 1);

            int innerY = startY + 2;
            int rightIconAreaWidth = areaWidth - (iconImage == null ? 16 : iconImage.getWidth() + 8);
            // The cached description is rebuilt when it is empty or too wide. A name that fits is
            // used as it is.
            if (fileDown.description.equals("") || originalFont.stringWidth(fileDown.description) > rightIconAreaWidth) {
                if (originalFont.stringWidth(fileName) > rightIconAreaWidth) {
                    String[] nameParts = StreamUtils.splitName(fileName);
                    // Shortens the first name part one character at a time, starting 4 characters
                    // short, and joins it with "..." to the tail of fileName from suffixStart. It
                    // stops once the result is narrower than the space. If the prefix runs out
                    // first, the last attempt stays; a first part of 4 characters or fewer leaves
                    // the description unchanged.
                    int prefixLength = nameParts[0].length() - 4;
                    int targetWidth = rightIconAreaWidth;
                    int suffixStart = fileName.length() - 4 - nameParts[1].length();

                    while (true) {
                        if (prefixLength <= 0) {
                            break;
                        }

                        fileDown.description = nameParts[0].substring(0, prefixLength) + "..." + fileName.substring(suffixStart);
                        if (originalFont.stringWidth(fileDown.description) < targetWidth) {
                            break;
                        }

                        --prefixLength;
                    }
                } else {
                    fileDown.description = fileName;
                }
            }

            graphics.setFont(originalFont);
            graphics.setColor(Theme.palette[PALETTE_TEXT_LIST_ITEM_A]);
            // Text starts 8 pixels right of the icon, or at x 16 when there is no icon.
            graphics.drawString(fileDown.description, iconImage == null ? 16 : iconImage.getWidth() + 8, innerY, 0);
            innerY = innerY + (5 + originalFont.getHeight());
            int iconHeight = originalFont.getHeight() + 2;
            // The icon is centered vertically around innerY. It is drawn both with drawImage and
            // through drawImageSliced, with the band check limited to the icon's own rectangle.
            if (iconImage != null) {
                int iconVerticalPadding = (itemHeight - iconImage.getHeight()) / 2;
                graphics.drawImage(iconImage, 4, innerY - iconVerticalPadding, 0);
                drawImageSliced(iconImage, graphics, 4, innerY - iconVerticalPadding,
                        new Rect(4, innerY - iconVerticalPadding, iconImage.getWidth(),iconImage.getHeight()));
            }

            graphics.setColor(Theme.palette[PALETTE_TEXT_LIST_ITEM_A]);
            int textVerticalPadding = (iconHeight - originalFont.getHeight()) / 2;
            // With iconHeight equal to the font height plus 2, the padding is 1 - 4 = -3, so the
            // size and status lines sit 3 pixels above innerY.
            textVerticalPadding = textVerticalPadding - 4 ;

            String sizeText;
            // Sizes up to 1 KB are shown in bytes: "totalB" when complete and "downloadedB/totalB"
            // otherwise. Larger sizes are shown in whole KB, so 3000 of 5000 bytes reads "2K/4K",
            // and a complete file reads "totalK". An unknown total shows string 212.
            if (totalSize <= 1024 && (downloadedSize <= 1024 || totalSize != 0)) {
                if (downloadedSize >= totalSize && totalSize != 0) {
                    sizeText = totalSize + "B";
                } else if (totalSize == 0) {
                    sizeText = PopupMenu.getString(212);
                } else {
                    sizeText = downloadedSize + "B/" + (totalSize == 0 ? PopupMenu.getString(212) : totalSize + "B");
                }
            } else if (downloadedSize < totalSize || totalSize == 0) {
                if (totalSize == 0) {
                    sizeText = PopupMenu.getString(212);
                } else {
                    sizeText = downloadedSize / 1024 + "K/" + (totalSize == 0 ? PopupMenu.getString(212) : totalSize / 1024 + "K");
                }
            } else {
                sizeText = totalSize / 1024 + "K";
            }

            int iconRightX = iconImage == null ? 16 : iconImage.getWidth() + 8;
            graphics.setFont(originalFont);
            int statusRightX = areaWidth - 4;
            graphics.drawString(sizeText, iconRightX, innerY + textVerticalPadding, 0);

            String statusText;
            // Statuses 3, 2, 0 and 1 map to strings 333, 341, 342 and 340. Any other status shows
            // string 326, right-anchored (24) 4 pixels from the edge.
            if (fileDown.status == 3) {
                statusText = PopupMenu.getString(333);
            } else if (fileDown.status == 2) {
                statusText = PopupMenu.getString(341);
            } else if (fileDown.status == 0) {
                statusText = PopupMenu.getString(342);
            } else if (fileDown.status == 1) {
                statusText = PopupMenu.getString(340);
            } else {
                statusText = PopupMenu.getString(326);
            }

            graphics.drawString(statusText, statusRightX, innerY + textVerticalPadding, 24);
        }
    }

    public static Image loadIcon(String iconPath, int columnIndex, int rowIndex,int tilePixelWidth, int tilePixelSize) {
        // Crops the 16×16 tile at column*16, row*16 from the loaded sheet. Returns null when
        // ByteUtil.loadImage returns null.
        Image result =null;
        Image tmp = ByteUtil.loadImage(iconPath);
        if (tmp!=null){
            result = Image.createImage(tmp,columnIndex << 4, rowIndex<<4, 16, 16,0 );
        }
        return result;
    }


    public static void drawCheckerboard(Graphics g, int x, int y, int width, int height) {
        if (!patternEnabled) {
            return;
        }
        // The tile is filled once with a single constant ARGB value and drawn with alpha
        // processing on, so it blends over what is already drawn.
        if (patternBuffer == null){
            patternBuffer = new int[patternSize *patternSize];
            for(int index = 0; index < UiDraw.patternBuffer.length; ++index) {
                UiDraw.patternBuffer[index] = -1358954496;
            }
        }

        Rect savedClip = ByteUtil.getClip(g);
        int clipX = 0 + 0;
        int clipY = 0 + 0;
        g.clipRect(clipX, clipY, width, height);
        // Rounds up so the tiles cover the whole area. Example: width 40 gives 3 columns, and the
        // clip trims the last 8 pixels. Tiling starts at 0,0 and the clip is width×height from
        // 0,0.
        int patternColumns = (width + patternSize - 1) / patternSize;
        int patternRows = (height + patternSize - 1) / patternSize;

        for(int col = 0; col < patternColumns; ++col) {
            for(int row = 0; row < patternRows; ++row) {
                g.drawRGB(patternBuffer, 0, patternSize, clipX + (col << 4), clipY + (row << 4), patternSize, patternSize, true);
            }
        }

        ByteUtil.restoreClip(savedClip, g);

    }

    /**
     * Recomputes every font-derived size from f, the same way the static initializers do from
     * Theme.smallFont. It must run before drawing with a new font, or bars and rows keep their old
     * heights.
     */
    public static void applyFont(Font f) {
        rowHeight = f.getHeight() + 4;
        barHeight = f.getHeight() + 4;
        fontHeight = f.getHeight();
        digitWidth = f.charWidth('1');
        cjkCharWidth = f.charWidth('国');
        f.stringWidth("...");
    }

}
