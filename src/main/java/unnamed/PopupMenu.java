package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu drawn inside the canvas: the soft-key main menu with its submenus (PageView.dialog) and the
 * context and hotkey popups (PageView.popup). Each row is an ItemEntry; choosing a row sends its
 * value to the entry's owner through onValuesChanged. A row whose entry is a submenu launcher
 * leaves the menu open, and the owner answers with showSubmenu. The class also holds the string
 * table that getString reads from /strings.txt.
 */
public final class PopupMenu {
    /** ItemEntry flag bits as the menu builders use them. */
    private static final int FLAG_SUBMENU = 1;
    /**
     * Only this bit makes a row unselectable; heading rows can still be selected and chosen.
     */
    private static final int FLAG_DISABLED = 2;
    private static final int FLAG_HEADER = 4;
    /**
     * With this bit set, activate passes the entry's kind as the second value instead of -1.
     */
    private static final int FLAG_VALUE = 8;

    /** Horizontal padding inside a row, and room for the submenu arrow. */
    private static final int PADDING = 6;
    private static final int ARROW_WIDTH = 10;

    /** Line i of /strings.txt is the text of index i; loaded on first use. */
    private static String[] strings;

    private AppContext display;
    /** 0 main menu, 1 submenu, 2 context popup. */
    private int style;
    private Vector items = new Vector(8);
    private Rect bounds = new Rect();
    private Font font;
    private int rowHeight;
    private int visibleRows;
    private int topRow;
    private int selected = -1;
    private boolean open = true;
    private boolean visible = true;
    private PopupMenu parent;
    private PopupMenu submenu;
    /** Value of the entry that opened this submenu. */
    private int launcherId = -1;
    /** Pointer state, kept on the root menu: the menu and row under the press. */
    private PopupMenu pressedMenu;
    private int pressedRow = -1;
    private int dragY;

    public PopupMenu(AppContext display) {
        this(display, 0);
    }

    public PopupMenu(AppContext display, int style) {
        this.display = display;
        this.style = style;
    }

    /**
     * Returns the text of the given index in /strings.txt, or "" for an unused or unknown index.
     */
    public static String getString(int index) {
        // The table is read once; an unreadable or missing file leaves an empty table, so every
        // index then gives "".
        if (strings == null) {
            loadStrings();
        }
        if (index < 0 || index >= strings.length || strings[index] == null) {
            return "";
        }
        return strings[index];
    }

    /**
     * Reads the table once, as UTF-8. The two characters backslash and n in a line stand for a
     * line break. A missing file gives an empty table.
     */
    private static synchronized void loadStrings() {
        // A second caller that waited on the lock finds the table already built.
        if (strings != null) {
            return;
        }
        Vector lines = new Vector(512);
        InputStream in = null;
        try {
            in = PopupMenu.class.getResourceAsStream("/strings.txt");
            if (in != null) {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                char[] buffer = new char[1024];
                int count;
                // Lines split on '\n' only; '\r' and the byte-order mark are dropped, so files
                // with CRLF endings or a BOM give the same table.
                while ((count = reader.read(buffer, 0, buffer.length)) != -1) {
                    for (int i = 0; i < count; i++) {
                        char c = buffer[i];
                        if (c == '\n') {
                            lines.addElement(unescape(line));
                            line.setLength(0);
                        } else if (c != '\r' && c != '\uFEFF') {
                            line.append(c);
                        }
                    }
                }
                // A last line without a trailing newline is kept. Empty lines in the middle are
                // kept as "", so the indices of later lines do not shift.
                if (line.length() > 0) {
                    lines.addElement(unescape(line));
                }
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // After a read error the lines read so far still form the table.
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        // The field is set only after the array is filled, so getString sees either null or a
        // complete table.
        strings = table;
    }

    private static String unescape(StringBuffer line) {
        StringBuffer out = new StringBuffer(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A backslash before n always becomes a line break, so a literal backslash-n cannot be
            // written. A backslash at the end of a line is kept as is.
            if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The first row that can be chosen starts out selected.
     */
    public final void addItem(ItemEntry entry) {
        this.items.addElement(entry);
        // If no row can be chosen, selected stays -1 and choosing does nothing.
        if (this.selected < 0 && isSelectable(entry)) {
            this.selected = this.items.size() - 1;
        }
    }

    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Sizes the menu to its labels. The main menu is at least two fifths of the screen wide, other
     * menus a quarter; no menu is wider than the screen. A menu taller than the space above the
     * soft-key bar shows as many rows as fit and scrolls.
     */
    public final void layout() {
        this.font = Theme.getActiveFont();
        this.rowHeight = this.font.getHeight() + 6;
        Rect screen = this.display.getClipRect();
        int textWidth = 0;
        int extraWidth = 0;
        for (int i = 0; i < this.items.size(); i++) {
            ItemEntry entry = (ItemEntry) this.items.elementAt(i);
            textWidth = Math.max(textWidth, this.font.stringWidth(labelOf(entry)));
            int extra = 0;
            if ((entry.flags & FLAG_SUBMENU) != 0) {
                extra += ARROW_WIDTH;
            }
            if (entry.shortcut != 0) {
                extra += this.font.charWidth((char) entry.shortcut) + PADDING;
            }
            extraWidth = Math.max(extraWidth, extra);
        }
        // Two pixels of border on each side. Example: widest label 60 and a submenu arrow give 60
        // + 10 + 12 + 4 = 86.
        int width = textWidth + extraWidth + 2 * PADDING + 4;
        // On a 240-pixel-wide screen the main menu is at least 96 wide and the other menus at
        // least 60.
        int minWidth = this.style == 0 ? screen.width * 2 / 5 : screen.width / 4;
        if (width < minWidth) {
            width = minWidth;
        }
        if (width > screen.width) {
            width = screen.width;
        }
        // Example: height 320, bar 20, row 20 gives (320 - 20 - 4) / 20 = 14 rows. At least one
        // row is kept even when none fits.
        int maxRows = (screen.height - UiDraw.barHeight - 4) / this.rowHeight;
        if (maxRows < 1) {
            maxRows = 1;
        }
        this.visibleRows = Math.min(this.items.size(), maxRows);
        this.bounds.width = width;
        // The 4 adds two pixels of border above and below the rows.
        this.bounds.height = this.visibleRows * this.rowHeight + 4;
        // Keeps the selected row in view after the row count changes.
        this.scrollToSelected();
    }

    private void ensureLayout() {
        // font stays set after the first layout, so rows added later are only measured by an
        // explicit layout() call.
        if (this.font == null) {
            this.layout();
        }
    }

    public final int getWidth() {
        this.ensureLayout();
        return this.bounds.width;
    }

    public final int getHeight() {
        this.ensureLayout();
        return this.bounds.height;
    }

    /**
     * Moves the menu; an open submenu moves with it.
     */
    public final void setPosition(int x, int y) {
        this.bounds.x = x;
        this.bounds.y = y;
        // The submenu's place depends on this menu's bounds, so it is recomputed here.
        if (this.submenu != null) {
            this.placeSubmenu();
        }
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        this.repaint();
    }

    /**
     * An empty menu counts as closed.
     */
    public final boolean isOpen() {
        return this.open && this.items.size() > 0;
    }

    /**
     * True when the clip lies inside this menu or inside its open submenu, so that painting the
     * menu alone repaints that area.
     */
    public final boolean hitTest(Rect clip) {
        if (!this.visible || this.items.size() == 0) {
            return false;
        }
        this.ensureLayout();
        // The whole clip has to lie inside one menu's area; a clip spanning both menus gives
        // false.
        return this.area().contains(clip) || this.submenu != null && this.submenu.hitTest(clip);
    }

    /**
     * Closes the innermost open submenu, or the menu itself when no submenu is open.
     */
    public final void close() {
        // close works on the innermost level only, so each call backs out one submenu.
        PopupMenu menu = this.deepest();
        if (menu.parent != null) {
            menu.parent.closeSubmenu();
        } else {
            this.open = false;
        }
    }

    /**
     * Chooses the selected row of the innermost open menu.
     */
    public final void activateCurrent() {
        PopupMenu menu = this.deepest();
        // With no selectable row, selected is -1 and activate ignores it.
        menu.activate(menu.selected);
    }

    /**
     * Opens sub beside the row with the given value in the innermost open menu. The row is the
     * launcher that was just chosen. An empty submenu is not shown.
     */
    public final void showSubmenu(PopupMenu sub, int command) {
        if (sub == null || sub.items.size() == 0) {
            return;
        }
        PopupMenu menu = this.deepest();
        // The parent link lets close, root and menuAt walk back up the tree.
        sub.parent = menu;
        sub.launcherId = command;
        // The submenu is laid out first because placeSubmenu needs its width and height.
        sub.layout();
        menu.submenu = sub;
        menu.placeSubmenu();
        sub.repaint();
    }

    /**
     * Keys go to the innermost open menu; pointer events go to the menu under the pointer, and a
     * press outside every menu closes them all. Every event is consumed.
     */
    public final boolean handleEvent(MessageEvent event) {
        switch (event.getEventType()) {
            // Key events always go to the innermost menu, whichever menu this is.
            case 257:
                this.deepest().handleKey(event.arg1, event.arg2);
                break;
            case 260:
            case 261:
            case 262:
                this.handlePointer(event.getEventType(), event.arg1, event.arg2);
                break;
            default:
                break;
        }
        // Returning true for every event, even unhandled ones, keeps input from reaching the page
        // under the menu.
        return true;
    }

    public final void paint(Graphics g) {
        if (!this.visible || this.items.size() == 0) {
            return;
        }
        this.ensureLayout();
        int x = this.bounds.x;
        int y = this.bounds.y;
        int w = this.bounds.width;
        int h = this.bounds.height;
        g.setFont(this.font);
        if (this.style == 2) {
            // The context popup casts a one-pixel shadow to the right and below.
            g.setColor(Theme.palette[10]);
            g.drawLine(x + 2, y + h, x + w, y + h);
            g.drawLine(x + w, y + 2, x + w, y + h);
        }
        UiDraw.drawBorderedRect(x, y, w, h, Theme.palette[15], Theme.palette[0], g);
        boolean scrolls = this.items.size() > this.visibleRows;
        // Four pixels of border, plus four more for the scroll bar when the menu scrolls.
        int rowWidth = w - 4 - (scrolls ? 4 : 0);
        // The second test stops at the last row when topRow leaves fewer rows than visibleRows.
        for (int row = 0; row < this.visibleRows && this.topRow + row < this.items.size(); row++) {
            int index = this.topRow + row;
            this.paintRow((ItemEntry) this.items.elementAt(index), index == this.selected, x + 2,
                    y + 2 + row * this.rowHeight, rowWidth, g);
        }
        if (scrolls) {
            // Example: 20 rows with 14 visible give 7 scroll positions, topRow 0 to 6.
            UiDraw.drawVerticalScroll(this.topRow, this.items.size() - this.visibleRows + 1, 1, x + w - 6, y + 2,
                    h - 4, g);
        }
        if (this.submenu != null) {
            // The submenu is painted after this menu so that it lies on top.
            this.submenu.paint(g);
        }
    }

    private void paintRow(ItemEntry entry, boolean highlighted, int x, int y, int w, Graphics g) {
        boolean enabled = (entry.flags & FLAG_DISABLED) == 0;
        int textColor;
        // A selected but disabled row is never highlighted.
        if (highlighted && enabled) {
            UiDraw.fillHighlight(x, y, w, this.rowHeight, g);
            textColor = Theme.palette[2];
        } else if (enabled) {
            textColor = Theme.palette[1];
        } else {
            textColor = Theme.palette[10];
        }
        // right moves leftward: the arrow, then the shortcut, and the label gets what is left.
        int right = x + w - PADDING;
        int textY = y + (this.rowHeight - this.font.getHeight()) / 2;
        g.setColor(textColor);
        if ((entry.flags & FLAG_SUBMENU) != 0) {
            // A small right-pointing arrow marks a submenu launcher.
            int cy = y + this.rowHeight / 2;
            // The arrow is 4 pixels wide and 8 tall, its tip at the right edge.
            g.fillTriangle(right - 4, cy - 4, right - 4, cy + 4, right, cy);
            right -= ARROW_WIDTH;
        }
        if (entry.shortcut != 0) {
            String key = String.valueOf((char) entry.shortcut);
            Theme.drawText(key, right, textY, Graphics.TOP | Graphics.RIGHT, g);
            right -= this.font.stringWidth(key) + PADDING;
        }
        String label = labelOf(entry);
        int room = right - (x + PADDING);
        // The label is only cut down when it does not fit.
        if (this.font.stringWidth(label) > room) {
            label = ByteUtil.fitText(label, this.font, room);
        }
        g.setColor(textColor);
        Theme.drawText(label, x + PADDING, textY, Graphics.TOP | Graphics.LEFT, g);
        if ((entry.flags & FLAG_HEADER) != 0) {
            // A heading row is underlined across the menu.
            g.setColor(Theme.palette[15]);
            g.drawLine(x, y + this.rowHeight - 1, x + w - 1, y + this.rowHeight - 1);
        }
    }

    private static String labelOf(ItemEntry entry) {
        return entry.label == null ? "" : entry.label;
    }

    private static boolean isSelectable(ItemEntry entry) {
        return (entry.flags & FLAG_DISABLED) == 0;
    }

    private PopupMenu root() {
        PopupMenu menu = this;
        while (menu.parent != null) {
            menu = menu.parent;
        }
        return menu;
    }

    private PopupMenu deepest() {
        PopupMenu menu = this;
        while (menu.submenu != null) {
            menu = menu.submenu;
        }
        return menu;
    }

    /**
     * A disabled row does nothing. A submenu launcher tells its owner and stays open; any other
     * row closes the whole menu first and then tells its owner. Rows flagged 8 pass their kind as
     * the second value, all others -1.
     */
    private void activate(int index) {
        if (index < 0 || index >= this.items.size()) {
            return;
        }
        ItemEntry entry = (ItemEntry) this.items.elementAt(index);
        if (!isSelectable(entry)) {
            return;
        }
        int param = (entry.flags & FLAG_VALUE) != 0 ? entry.kind : -1;
        // A non-launcher row shuts the whole tree before the owner is told, so the owner's
        // callback runs with the menu already closed.
        if ((entry.flags & FLAG_SUBMENU) == 0) {
            PopupMenu top = this.root();
            top.open = false;
            this.display.repaintClip();
        }
        if (entry.owner != null) {
            entry.owner.onValuesChanged(entry.value, param);
        }
    }

    private void closeSubmenu() {
        this.submenu = null;
        this.display.repaintClip();
    }

    /**
     * The submenu starts a quarter of this menu's width from its right edge, level with its
     * launcher row, and is pushed back inside the screen and above the soft-key bar.
     */
    private void placeSubmenu() {
        Rect screen = this.display.getClipRect();
        // The launcher is found by value; with duplicate values the first row wins, and with no
        // match the selected row is used.
        int row = this.indexOfValue(this.submenu.launcherId);
        if (row < 0) {
            row = this.selected;
        }
        // Example: a menu at x 0 that is 100 wide puts the submenu at x 75.
        int x = this.bounds.x + this.bounds.width - this.bounds.width / 4;
        if (x + this.submenu.bounds.width > screen.width) {
            x = screen.width - this.submenu.bounds.width;
        }
        // This runs after the right-edge push, so a submenu wider than the screen starts at 0.
        if (x < 0) {
            x = 0;
        }
        // Subtracting topRow places the submenu level with where the launcher row is drawn now,
        // not where it would be unscrolled; the 2 is the border.
        int y = this.bounds.y + 2 + (row - this.topRow) * this.rowHeight;
        int bottom = screen.height - UiDraw.barHeight;
        if (y + this.submenu.bounds.height > bottom) {
            y = bottom - this.submenu.bounds.height;
        }
        // The top clamp runs last, so a submenu taller than the space starts at 0 and runs into
        // the bar.
        if (y < 0) {
            y = 0;
        }
        // setPosition moves any nested submenu along with this one.
        this.submenu.setPosition(x, y);
    }

    private int indexOfValue(int value) {
        for (int i = 0; i < this.items.size(); i++) {
            if (((ItemEntry) this.items.elementAt(i)).value == value) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfShortcut(int keyCode) {
        for (int i = 0; i < this.items.size(); i++) {
            if (((ItemEntry) this.items.elementAt(i)).shortcut == keyCode) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A key that is some row's shortcut chooses that row. Up and down move over the rows that can
     * be chosen and wrap around; right opens a submenu launcher; left closes a submenu; fire, or
     * key 5 when no row uses it, chooses the row; the clear and back keys close the innermost menu.
     */
    private void handleKey(int keyCode, int gameAction) {
        // Shortcuts are checked before any other key, so a row's shortcut overrides the back,
        // select and 5 keys. A disabled row's shortcut takes the key and does nothing.
        int index = this.indexOfShortcut(keyCode);
        if (index >= 0) {
            if (isSelectable((ItemEntry) this.items.elementAt(index))) {
                this.select(index);
                this.activate(index);
            }
            return;
        }
        if (this.display.isBackKey(keyCode) || this.display.isSelectKey(keyCode)) {
            // root().close() shuts only the innermost level, so each press backs out one submenu.
            this.root().close();
            return;
        }
        // These are the MIDP Canvas game actions: UP 1, DOWN 6, RIGHT 5, LEFT 2, FIRE 8.
        switch (gameAction) {
            case 1:
                this.move(-1);
                break;
            case 6:
                this.move(1);
                break;
            case 5:
                // Right only opens a submenu launcher; on other rows it is ignored.
                if (this.selected >= 0 && (((ItemEntry) this.items.elementAt(this.selected)).flags & FLAG_SUBMENU) != 0) {
                    this.activate(this.selected);
                }
                break;
            case 2:
                // Left on the top menu does nothing.
                if (this.parent != null) {
                    this.parent.closeSubmenu();
                }
                break;
            case 8:
                this.activate(this.selected);
                break;
            default:
                // 53 is KEY_NUM5. It only gets here when no row has it as its shortcut.
                if (keyCode == 53) {
                    this.activate(this.selected);
                }
                break;
        }
    }

    private void move(int step) {
        int count = this.items.size();
        int index = this.selected;
        // At most one full round, so with no selectable row the selection stays. From -1, down
        // lands on row 0 and up on the last row.
        for (int i = 0; i < count; i++) {
            index += step;
            if (index < 0) {
                index = count - 1;
            } else if (index >= count) {
                index = 0;
            }
            if (isSelectable((ItemEntry) this.items.elementAt(index))) {
                this.select(index);
                return;
            }
        }
    }

    private void select(int index) {
        if (index != this.selected) {
            this.selected = index;
            this.scrollToSelected();
            this.repaint();
        }
    }

    private void scrollToSelected() {
        // visibleRows is 0 until the first layout.
        if (this.selected < 0 || this.visibleRows <= 0) {
            return;
        }
        if (this.selected < this.topRow) {
            this.topRow = this.selected;
        } else if (this.selected >= this.topRow + this.visibleRows) {
            // Example: 14 visible rows with row 15 selected moves topRow from 0 to 2.
            this.topRow = this.selected - this.visibleRows + 1;
        }
    }

    private void repaint() {
        // Before the first layout the bounds are unknown, so there is nothing to mark dirty.
        if (this.font != null) {
            Rect area = this.area();
            this.display.addDirtyRect(area.x, area.y, area.width, area.height);
        }
    }

    /**
     * The box plus the shadow of a context popup.
     */
    private Rect area() {
        int shadow = this.style == 2 ? 1 : 0;
        return new Rect(this.bounds.x, this.bounds.y, this.bounds.width + shadow, this.bounds.height + shadow);
    }

    private PopupMenu menuAt(int x, int y) {
        // The search starts at the innermost menu, so a submenu overlapping its parent takes the
        // point. The one-pixel shadow is not part of bounds and never hits.
        PopupMenu menu = this.deepest();
        while (menu != null) {
            if (menu.bounds.contains(x, y)) {
                return menu;
            }
            menu = menu.parent;
        }
        return null;
    }

    private int rowAt(int y) {
        int row = (y - this.bounds.y - 2) / this.rowHeight;
        // The y test is needed because integer division truncates toward zero. Example: one pixel
        // above the first row gives (-1) / rowHeight = 0, which would read as row 0.
        if (y < this.bounds.y + 2 || row >= this.visibleRows || this.topRow + row >= this.items.size()) {
            return -1;
        }
        return this.topRow + row;
    }

    /**
     * A press selects the row under it and closes any submenu of that menu; a drag of a row's
     * height or more scrolls a long menu and cancels the press; a release on the pressed row
     * chooses it.
     */
    private void handlePointer(int type, int x, int y) {
        PopupMenu top = this.root();
        PopupMenu menu = top.menuAt(x, y);
        if (type == 260) {
            top.pressedMenu = null;
            top.pressedRow = -1;
            if (menu == null) {
                // A press outside every menu closes the whole tree, not just one level.
                top.open = false;
                this.display.repaintClip();
                return;
            }
            // Pressing on a menu that has a submenu open closes that submenu.
            if (menu.submenu != null) {
                menu.closeSubmenu();
            }
            int row = menu.rowAt(y);
            // A press on a border or a disabled row arms nothing, so its release chooses nothing.
            if (row >= 0 && isSelectable((ItemEntry) menu.items.elementAt(row))) {
                menu.select(row);
                top.pressedMenu = menu;
                top.pressedRow = row;
                top.dragY = y;
            }
        } else if (type == 261) {
            PopupMenu pressed = top.pressedMenu;
            // Only a menu longer than its visible rows scrolls, and only after a drag of at least
            // one row height.
            if (pressed != null && pressed.items.size() > pressed.visibleRows
                    && Math.abs(y - top.dragY) >= pressed.rowHeight) {
                // Dragging up scrolls down. Example: row height 20, drag from 200 to 150 gives 2
                // rows. The leftover 10 pixels are lost when dragY is reset.
                int rows = (top.dragY - y) / pressed.rowHeight;
                int maxTop = pressed.items.size() - pressed.visibleRows;
                pressed.topRow = Math.max(0, Math.min(maxTop, pressed.topRow + rows));
                top.dragY = y;
                // A drag that scrolled cancels the press, so the release chooses nothing.
                top.pressedRow = -1;
                pressed.repaint();
            }
        } else if (type == 262) {
            PopupMenu pressed = top.pressedMenu;
            int row = top.pressedRow;
            top.pressedMenu = null;
            top.pressedRow = -1;
            // The release must land on the same row of the same menu that was pressed.
            if (pressed != null && menu == pressed && row >= 0 && pressed.rowAt(y) == row) {
                pressed.activate(row);
            }
        }
    }
}
