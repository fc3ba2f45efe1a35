package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A short message or a band of text. Type 0 is the message over a page (PageView.showToast): a
 * strip above the soft-key bar that goes away by itself after two seconds, four when it was made
 * with the long flag. Types 1 and 2 are the band across the top of a tab (ImageViewScreen's
 * overlay), which stays until its tab removes it. A type 2 band takes input (mode 1): its tab
 * gives it focus by setting action to 0 or 1 and takes it back with -1; while it has focus, fire
 * or a tap on it closes the band and down gives the focus back to the page.
 */
public final class Toast {
    /**
     * Display time of a type 0 message in milliseconds; the long flag doubles it to 4000.
     */
    private static final long SHOW_TIME = 2000L;
    /**
     * wrap stops at three lines, and the text after the third line is not shown.
     */
    private static final int MAX_LINES = 3;
    /**
     * One timer thread shared by all toasts, made on the first message painted and never cancelled
     * here.
     */
    private static Timer timer;

    public Rect bounds = new Rect();
    /** True while the toast is on screen; PageView drops it once this turns false. */
    public boolean visible = true;
    /** 1 for a band that takes input before its page, 0 otherwise. */
    public int mode;
    /** Focus state of a mode-1 band: -1 the page has the focus, 0 or 1 the band has it. */
    public int action = -1;

    private byte type;
    private String text;
    private ItemListScreen controller;
    private ImageViewScreen owner;
    private boolean longer;
    private Font font;
    private int lineHeight;
    private Vector lines = new Vector(MAX_LINES);
    private long shownAt;
    private boolean pressed;

    public Toast(byte type, String text, ItemListScreen controller, ImageViewScreen owner, boolean longer) {
        this.type = type;
        this.text = text == null ? "" : text;
        this.controller = controller;
        this.owner = owner;
        this.longer = longer;
        // Only a type 2 band takes input; types 0 and 1 ignore every event.
        this.mode = type == 2 ? 1 : 0;
        this.layout();
    }

    /**
     * Wraps the text to the width of the tab (a band) or of the screen (a message) and sets the
     * size; the position stays.
     */
    public final void layout() {
        this.font = Theme.getActiveFont();
        // Two pixels of leading per line. With a 14 pixel font, lineHeight is 16 and two lines
        // give a height of 2 * 16 + 6 = 38.
        this.lineHeight = this.font.getHeight() + 2;
        int width = AppContext.getInstance().getClipRect().width;
        if (this.owner != null && this.owner.bounds != null) {
            width = this.owner.bounds.width;
        }
        // Six pixels of padding on each side, matching the x + 6 at which paint starts band text.
        int textWidth = width - 12;
        if (this.mode == 1) {
            // room for the close mark at the right end
            textWidth -= this.lineHeight;
        }
        this.wrap(textWidth);
        this.bounds.width = width;
        this.bounds.height = this.lines.size() * this.lineHeight + 6;
    }

    /**
     * Lays the toast out again after the area changed, keeping its bottom edge where it was.
     */
    public final void relayout() {
        // The bottom edge is kept so that a change in line count makes the toast grow or shrink
        // upward.
        int bottom = this.bounds.y + this.bounds.height;
        this.layout();
        this.bounds.y = bottom - this.bounds.height;
        this.repaint();
    }

    public final void setPosition(int x, int y) {
        this.bounds.x = x;
        this.bounds.y = y;
    }

    /**
     * Called on every input event: a message whose time is up goes away now.
     */
    public final void update() {
        // shownAt is 0 until the first paint, so a message that was never painted never expires
        // here.
        if (this.type == 0 && this.shownAt != 0 && this.isExpired()) {
            this.visible = false;
            this.repaint();
        }
    }

    /**
     * A message starts its time on its first paint, and a timer repaints its area when the time
     * is up so that the page shows again.
     */
    public final void paint(Graphics g) {
        if (this.type == 0) {
            if (this.shownAt == 0) {
                this.shownAt = System.currentTimeMillis();
                // The timer is set only once per toast, because shownAt is no longer 0 after this.
                this.scheduleExpiry();
            } else if (this.isExpired()) {
                // Once its time is up, the message stops drawing and tells PageView to drop it.
                this.visible = false;
                return;
            }
        }
        if (!this.visible) {
            return;
        }
        int x = this.bounds.x;
        int y = this.bounds.y;
        int w = this.bounds.width;
        int h = this.bounds.height;
        g.setFont(this.font);
        int textColor;
        if (this.type == 0) {
            UiDraw.drawBorderedRect(x, y, w, h, Theme.palette[15], Theme.palette[26], g);
            textColor = Theme.palette[2];
        } else {
            UiDraw.drawGradientRect(x, y, w, h, Theme.palette[33], Theme.palette[34], 1, false, g);
            g.setColor(Theme.palette[35]);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            textColor = Theme.palette[1];
        }
        g.setColor(textColor);
        for (int i = 0; i < this.lines.size(); i++) {
            // Three pixels of top padding plus one of the line's two leading pixels. For a toast
            // at y 100, the first line starts at 104.
            int lineY = y + 3 + i * this.lineHeight + 1;
            if (this.type == 0) {
                Theme.drawText((String) this.lines.elementAt(i), x + w / 2, lineY, Graphics.TOP | Graphics.HCENTER, g);
            } else {
                Theme.drawText((String) this.lines.elementAt(i), x + 6, lineY, Graphics.TOP | Graphics.LEFT, g);
            }
        }
        if (this.mode == 1) {
            // The close mark: a cross in a box at the right end.
            int size = this.lineHeight - 4;
            int bx = x + w - size - 4;
            int by = y + (h - size) / 2;
            g.setColor(textColor);
            g.drawRect(bx, by, size - 1, size - 1);
            g.drawLine(bx + 3, by + 3, bx + size - 4, by + size - 4);
            g.drawLine(bx + size - 4, by + 3, bx + 3, by + size - 4);
            // The frame shows that the band has the focus.
            if (this.action >= 0) {
                UiDraw.drawPanelFrame(x, y, w, h, g);
            }
        }
    }

    /**
     * Input for a mode-1 band. Presses on the band are taken; keys are taken only while the band
     * has the focus. Returns true when the event was used.
     */
    public final boolean handleEvent(MessageEvent event) {
        if (this.mode != 1) {
            return false;
        }
        switch (event.getEventType()) {
            case 257:
                // Keys reach the band only while it has the focus; otherwise they go to the page.
                if (this.action < 0) {
                    return false;
                }
                int gameAction = event.arg2;
                // In MIDP numbering, game action 8 is FIRE and key code 53 is the 5 key; either
                // one closes the band.
                if (gameAction == 8 || event.arg1 == 53) {
                    this.close();
                    return true;
                }
                if (gameAction == 6) {
                    this.leave();
                    return true;
                }
                // UP, LEFT and RIGHT are used up so they do not move the page while the band has
                // the focus.
                return gameAction == 1 || gameAction == 2 || gameAction == 5;
            case 260:
                // A tap counts only when it is pressed inside the band. The drag and release after
                // it are taken only for such a press.
                this.pressed = this.bounds.contains(event.arg1, event.arg2);
                return this.pressed;
            case 261:
                return this.pressed;
            case 262:
                if (this.pressed) {
                    this.pressed = false;
                    // A release outside the band cancels the tap, but the event is still used.
                    if (this.bounds.contains(event.arg1, event.arg2)) {
                        this.close();
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * A command for a focused mode-1 band: 24 (down) gives the focus back to the page, 23 (up)
     * keeps it on the band. Returns true when the command was used.
     */
    public final boolean handleKey(int command) {
        if (this.mode != 1 || this.action < 0) {
            return false;
        }
        if (command == 24) {
            this.leave();
            return true;
        }
        return command == 23;
    }

    private boolean isExpired() {
        // Elapsed time is compared, so a message expires at shownAt + 2000, or + 4000 with the
        // long flag.
        return System.currentTimeMillis() - this.shownAt >= this.duration();
    }

    private long duration() {
        return this.longer ? SHOW_TIME * 2 : SHOW_TIME;
    }

    private void scheduleExpiry() {
        synchronized (Toast.class) {
            if (timer == null) {
                timer = new Timer();
            }
        }
        timer.schedule(new TimerTask() {
            public void run() {
                Toast.this.repaint();
            }
        }, this.duration() + 50L);
    }

    private void repaint() {
        // A band repaints only while its tab is the one shown.
        if (this.owner != null && this.controller != null && this.controller.getSelectedItem() != this.owner) {
            return;
        }
        AppContext.getInstance().addDirtyRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    }

    /**
     * Closes the band: the tab remembers the site and removes it.
     */
    private void close() {
        // The focus is dropped before the tab removes the band.
        this.action = -1;
        if (this.owner != null) {
            this.owner.confirmOverlay();
        }
    }

    /**
     * Gives the focus back to the page.
     */
    private void leave() {
        if (this.owner != null) {
            this.owner.cancelOverlay();
            this.owner.resetOverlay();
        }
        this.action = -1;
        this.repaint();
    }

    /**
     * Breaks the text into at most MAX_LINES lines of the given width, at spaces where possible
     * and at line breaks always.
     */
    private void wrap(int width) {
        this.lines.removeAllElements();
        String rest = this.text;
        // No more lines are built after MAX_LINES; the rest of the text is dropped.
        while (rest.length() > 0 && this.lines.size() < MAX_LINES) {
            int end = 0;
            int lastSpace = -1;
            // The line grows one character at a time until the next character would pass the width
            // or a newline comes.
            while (end < rest.length() && rest.charAt(end) != '\n'
                    && this.font.substringWidth(rest, 0, end + 1) <= width) {
                if (rest.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next;
            if (end < rest.length() && rest.charAt(end) == '\n') {
                next = end + 1;
            } else if (end < rest.length() && lastSpace > 0) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                if (end == 0) {
                    // a single character wider than the line still takes a line of its own
                    end = 1;
                }
                // With no space to break at, the word is cut at the width.
                next = end;
            }
            this.lines.addElement(rest.substring(0, end));
            rest = rest.substring(next);
        }
        // An empty text still gets one line, so the toast keeps the height of one line.
        if (this.lines.size() == 0) {
            this.lines.addElement("");
        }
    }
}
