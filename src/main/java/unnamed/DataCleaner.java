/*
 * Keeps two persisted lists behind one screen: a tree of bookmark rows (BookmarkItem folders and
 * entries linked by parentId, 0 meaning top level) and a flat list of three-string rows. Both live
 * in static Vectors that are loaded once from RecordDatabase and shared by every instance and by
 * the static helpers. The byte field mode switches the screen between the list, three edit forms
 * and a parent-folder picker. Menus, soft keys and alerts raise event ids that onValuesChanged
 * dispatches. Editing is two-phase: text boxes fill the form fields through commandAction, then
 * SAVE validates them, updates the Vector and writes it back through refreshAfterChange or
 * saveItems.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Receives menu, soft-key and alert events through onValuesChanged, which serves as the
 * IntPairCallback method, and receives the LCDUI TextBox commands through commandAction.
 */
public final class DataCleaner extends PageView implements IntPairCallback, CommandListener {
    /**
     * Used to open addresses, run the allow check for three-string rows and show the history
     * screen; none of these calls is made from the static helpers.
     */
    private AppController midlet;
    /**
     * Alert ids that let ALERT_OK tell a delete confirmation (confirmId) from an
     * overwrite-duplicate confirmation (errorId) by comparing menu.getIndex().
     */
    private static final int confirmId = AlertScreen.nextId();
    private static final int errorId   = AlertScreen.nextId();
    /**
     * Every bookmark row, folders included, in display order. The insertion code places a new row
     * after its folder's block, and findParentIndex relies on nested rows sitting directly after
     * their folder. It stays null until ensureEntriesLoaded or loadEntries runs.
     */
    private static Vector entries;
    /**
     * Each element is a String[3] holding {itemName, itemUrl, itemPassword} as saveItem and the
     * overwrite branch build it; indexOfPair and LOGIN_ITEM read slots 1 and 2.
     */
    public static Vector items;

    /**
     * listType decides which shared Vector the list panel shows and which branch every later
     * handler takes; mode starts at its default 0, the list view.
     */
    public DataCleaner(AppController midlet, byte listType) {
        super(midlet.displayHost);
        this.listType = listType;
        this.midlet = midlet;
        if (listType == LIST_BOOKMARKS) {
            ensureEntriesLoaded();
            entryList = new ItemListPanel(entries, this, PopupMenu.getString(168), true, false);
        } else if (listType == LIST_ITEMS) {
            ensureItemsLoaded();
            entryList = new ItemListPanel(items, this, PopupMenu.getString(219));
        }
    }

    /**
     * The list fills the area between the title row and the bottom bar. Form hit rectangles copy
     * the stride paintContent draws: label, then lineHeight+4, then field, then lineHeight+8,
     * giving 2*lineHeight+12 per row. With a font height of 14 and UiDraw.rowHeight of 20,
     * lineHeight is 16, row0.y is 40, row1.y is 84 and row2.y is 128.
     */
    public final void layoutScreen() {
        Rect listViewport = new Rect(
            0, UiDraw.rowHeight,
            bounds.width, bounds.height - UiDraw.barHeight - UiDraw.rowHeight
        );
        entryList.setBounds(listViewport);
        int lineHeight = Theme.getActiveFont().getHeight() + 2;
        int r1_y = UiDraw.rowHeight + lineHeight + 4;

        row0.setBounds(6, r1_y, bounds.width - 8 - 10, lineHeight);
        row1.copyFrom(row0);
        row1.y += lineHeight + lineHeight + 12;
        row2.copyFrom(row1);
        row2.y += lineHeight + lineHeight + 12;
        // Every mode switch calls layoutScreen, so it also re-shows this screen on the display.
        display.show(this, true);
    }

    /**
     * Finds the first row whose first slot equals the name exactly, case-sensitively, or returns
     * -1. It expects items to be loaded already.
     */
    private static int indexOfName(String what) {
        for (int i = 0; i < items.size(); i++) {
            String s = ((String[])items.elementAt(i))[0];
            if (s.equals(what)) { return i; }
        }
        return -1;
    }

    /**
     * Loads the rows if needed and returns the first row whose slot 1 equals url and slot 2 equals
     * userName, or -1. Both arguments are dereferenced, so they must be non-null.
     */
    public static int indexOfPair(String url, String userName) {
        ensureItemsLoaded();
        int n = items.size();

        for (int i = 0; i < n; i++) {
            final String[] item = (String[])items.elementAt(i);
            if (url.equals(item[1]) && userName.equals(item[2])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Prepares the form for a new bookmark. The limit counts only entry rows, so folders never
     * block it. When the limit is reached, the alert is attached to whichever PageView is current,
     * and the form is not opened.
     */
    public final void openEntryEditor(String name, String url) {
        if (name == null) {
            name = "";
        }
        if (url == null) {
            url = "";
        }
        this.entryTitle = name;
        this.entryUrl = url;
        int n = countLocalEntries();

        if (n >= MAX_ENTRIES) {
            BaseScreen scr = display.getCurrentScreen();
            if (scr instanceof PageView) {
                ((PageView)scr).menu =
                    new AlertScreen(display,
                        PopupMenu.getString(77), ALERT_INFO,
                        AppController.ERROR_NO_NETWORK, true);
            }

            return;
        }

        // selectedIndex -1 marks a new row. paintContent uses it to show the third, parent-folder
        // row and the new-row title. parentEntry null starts the row at top level.
        mode = MODE_TEXTPANELS;
        cursor = 0;
        parentEntry = null;
        selectedIndex = -1;

        layoutScreen();
    }

    /**
     * Prepares the form for a new three-string row. The first argument goes to itemName and is cut
     * to 256 characters, the same size its text box allows. The second goes to itemUrl and the
     * third to itemPassword. The limit reads items.size() directly, so items must already be
     * loaded.
     */
    public final void openItemEditor(String datableed, String url, String name) {
        if (datableed == null) {
            datableed = "";
        }
        if (url == null) {
            url = "";
        }
        if (name == null) {
            name = "";
        }
        if (datableed.length() > 256) {
            datableed = datableed.substring(0, 256);
        }
        this.itemName = datableed;
        this.itemUrl = url;
        this.itemPassword = name;
        int n = items.size();

        if (n >= MAX_ENTRIES) {
            BaseScreen scr = display.getCurrentScreen();
            if (scr instanceof PageView) {
                ((PageView)scr).menu =
                    new AlertScreen(display,
                        PopupMenu.getString(233), ALERT_INFO,
                        AppController.ERROR_NO_NETWORK, true);
            }

            return;
        }

        mode = MODE_DATABLEED;
        cursor = 0;
        layoutScreen();
        selectedIndex = -1;
    }

    /**
     * Validates the bookmark form and then inserts or updates a row. index is -1 for a new row;
     * otherwise it is the row being edited. Each failed check shows an alert and leaves the form
     * open, except the limit check, which returns to the list.
     */
    private synchronized void saveEntry(int index, String name, String url) {
        if (name == null || name.trim().length() <= 0) {
            StringBuffer sbuf =
                new StringBuffer(16).
                    append(PopupMenu.getString(83)).
                    append(PopupMenu.getString(73));
            super.menu =
                new AlertScreen(display,
                    sbuf.toString(), ALERT_INFO, AppController.ERROR_NO_NETWORK, true
                );
            return;
        }

        url = url == null ? null : url.trim();
        if (url != null && url.startsWith("http://http://")) {
            url = url.substring(7);
        }
        if (!UrlCache.isValidUrl(url)) {
            StringBuffer sbuf =
                new StringBuffer(16).
                    append(PopupMenu.getString(84)).
                    append(PopupMenu.getString(73));
            super.menu =
                new AlertScreen(display,
                    sbuf.toString(), ALERT_INFO, AppController.ERROR_NO_NETWORK, true
                );
            return;
        }
        // The limit is checked again at save time because rows may have been added since the form
        // opened.
        if (index == -1) {
            // Check for maximum number of entries
            final int curCount = countLocalEntries();
            if (curCount >= MAX_ENTRIES) {
                super.menu =
                    new AlertScreen(display,
                        PopupMenu.getString(77), ALERT_INFO,
                        AppController.ERROR_NO_NETWORK, true
                    );
                mode = MODE_BOOKMARKS;
                display.goBack();
                return;
            }
        }

        // Duplicates are looked up in the edited row's own folder, or for a new row in the folder
        // chosen on the form; parentEntry null means top level, id 0.
        final int parentId = index != -1 ? ((BookmarkItem)entries.elementAt(index)).parentId
            : parentEntry == null ? 0 : parentEntry.id;

        // matchIndex is kept for the errorId branch of ALERT_OK, which overwrites that row if the
        // user confirms. A match is a conflict for a new row, or for an edited row when it is some
        // other row; an edited row matching itself saves normally.
        matchIndex = indexOfEntry(name, parentId, TYPE_ENTRY);
        if ((matchIndex != -1 && index == -1) || (index != -1 && matchIndex != -1 && matchIndex != index)) {
            // Same title already exists in this folder: ask whether to overwrite
            super.menu =
                new AlertScreen(display,
                    PopupMenu.getString(78), ALERT_CONFIRM,
                    errorId, true
                );
            return;
        }
        BookmarkItem ent;

        // A new row gets the smallest free id and goes right after the last row of its folder's
        // block. When findParentIndex finds no anchor, -1, it is appended. updateMatchFlags then
        // sets isFolder on every enclosing folder, and the new row is selected, falling back to
        // the first row if it maps to no visible position.
        if (index == -1) {
            ent = new BookmarkItem();
            ent.name = name;
            ent.address = url;
            ent.id = nextFreeId();
            ent.parentId = parentId;
            ent.type = TYPE_ENTRY;
            index = findParentIndex(parentId, false);
            if (index >= 0) {
                entries.insertElementAt(ent, index + 1);
            } else {
                entries.addElement(ent);
            }
            updateMatchFlags(ent);
            entryList.setSelected(entryList.toDisplayIndex(entries.indexOf(ent)));
            if (entryList.getSelectedIndex() < 0) {
                entryList.setSelected(0);
            }
        } else {
            ent = (BookmarkItem)entries.elementAt(index);
            ent.name = name;
            ent.address = url;
            entries.setElementAt(ent, index);
        }
        // Passing true makes a successful write show the extra toast; the save is done after
        // leaving the form.
        mode = MODE_BOOKMARKS;
        display.goBack();
        refreshAfterChange(true);
    }

    /**
     * Counts entry rows at every depth while ignoring folders. For example, two folders plus three
     * entries give 3, and that count is what MAX_ENTRIES limits.
     */
    private static int countLocalEntries() {
        int count = 0;
        for (int i = 0, n = entries.size(); i < n; i++) {
            BookmarkItem ent = (BookmarkItem)entries.elementAt(i);
            if (ent.type == TYPE_ENTRY) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets isFolder, the same flag SELECT toggles on a folder, on each row that isAncestor reports
     * as lying on newEntry's parent chain. For a top-level newEntry no row matches, because the
     * chain ends at id 0, which no row has.
     */
    private static void updateMatchFlags(BookmarkItem newEntry) {
        for (int i = 0; i < entries.size(); i++) {
            BookmarkItem ent = (BookmarkItem)entries.elementAt(i);
            if (isAncestor(ent.id, newEntry)) {
                ent.isFolder = true;
            }
        }
    }

    /**
     * Returns the index after which a row for folder parentId should be inserted, or -1 if nothing
     * matches. Scanning from the end, it takes the first row that is the folder itself or lies in
     * it, counting only folder rows when includeSubentries is true. If that row is a subfolder,
     * the anchor moves past its nested rows. Example: rows F(id1,p0) A(id2,p1) G(id3,p1) B(id4,p3)
     * C(id5,p0) with parentId 1 give 3, so insertion lands between B and C.
     */
    public static int findParentIndex(int parentId, boolean includeSubentries) {
        int anchorIndex = -1;

        for (int i = entries.size() - 1; i >= 0; i--) {
            BookmarkItem ent = (BookmarkItem)entries.elementAt(i);

            if (ent.parentId == parentId || ent.id == parentId) {
                if ((includeSubentries && ent.type == TYPE_GROUP) || !includeSubentries) {
                    anchorIndex = i;
                    if (ent.type == TYPE_GROUP && ent.id != parentId) {
                        // Skip past everything nested in this folder
                        for (int j = i + 1; j < entries.size(); j++) {
                            BookmarkItem ent2 = (BookmarkItem)entries.elementAt(j);
                            if (isAncestor(ent.id, ent2)) {
                                anchorIndex = j;
                            } else {
                                return anchorIndex;
                            }
                        }
                    }
                    // Only the last matching row matters. If the nested scan runs off the end, the
                    // anchor is the final row.
                    break;
                }
            }
        }
        return anchorIndex;
    }

    /**
     * Creates a folder from the MODE_GROUP form, with searchText as the name and parentEntry as
     * the target. Unlike entries, a duplicate name in the same folder is refused with a toast, and
     * no overwrite is offered.
     */
    private synchronized void saveGroup(String name) {
        if (name == null || name.trim().length() <= 0) {
            StringBuffer sbuf =
                new StringBuffer(16).
                append(PopupMenu.getString(291)).
                append(PopupMenu.getString(73));
            super.menu =
                new AlertScreen(display,
                    sbuf.toString(), ALERT_INFO, AppController.ERROR_NO_NETWORK, true
                );
            return;
        }

        // Ensure unique name for new folder
        final int parentId = parentEntry == null ? 0 : parentEntry.id;
        int pos = indexOfEntry(name, parentId, TYPE_GROUP);
        if (pos >= 0) {
            ((PageView)this).showToast(
                PopupMenu.getString(289) + PopupMenu.getString(295),
                false
            );
            return;
        }
        // With includeSubentries true, plain entries do not anchor, so the new folder follows the
        // parent's last subfolder block or the parent itself, ahead of plain entries. Example: at
        // top level with no folders yet the result is -1, so the folder is inserted at index 0.
        pos = findParentIndex(parentId, true);
        BookmarkItem ent = new BookmarkItem();
        ent.id = nextFreeId();
        ent.parentId = parentId;
        ent.name = name;
        ent.type = TYPE_GROUP;
        entries.insertElementAt(ent, pos + 1);
        updateMatchFlags(ent);
        entryList.setSelected(entryList.toDisplayIndex(pos + 1));
        mode = MODE_BOOKMARKS;
        display.goBack();
        refreshAfterChange(false);
    }

    /**
     * Returns the smallest id from 1 to n that no row uses, where n is the row count, or n+1 when
     * all are taken. Example: ids {1,2,4} give 3, ids {1,2,3} give 4, and an empty list gives 1.
     * Ids above n cannot fill a slot, so they are skipped. Ids must be at least 1, because id-1
     * indexes the array.
     */
    private static int nextFreeId() {
        final int entryCount = entries.size();
        boolean usedIds[] = new boolean[entryCount];
        for (int i = 0; i < entryCount; i++) {
            BookmarkItem ent = (BookmarkItem)entries.elementAt(i);
            if (ent.id <= entryCount) {
                usedIds[ent.id - 1] = true;
            }
        }
        int firstFreeId = entryCount + 1;
        for (int i = 0; i < entryCount; i++) {
            if (!usedIds[i]) {
                firstFreeId = i + 1;
                break;
            }
        }
        return firstFreeId;
    }

    /**
     * Returns the first row with the given type and parent whose name matches exactly, or -1. name
     * must be non-null.
     */
    private static int indexOfEntry(String name, int parentId, int type) {
        for (int i = 0, n = entries.size(); i < n; i++) {
            BookmarkItem ent = (BookmarkItem)entries.elementAt(i);
            if (ent.type == type && ent.parentId == parentId) {
                if (name.equals(ent.name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Validates the three item fields in order and reports only the first blank one. It then
     * checks the limit for new rows and the uniqueness of the first slot. Finally it stores a
     * fresh array, either appended or replacing the edited row.
     */
    private synchronized void saveItem(int index, String name, String datableed, String url) {
        StringBuffer sbuf = new StringBuffer(16);
        if (name == null || name.trim().length() <= 0) {
            sbuf = sbuf.append(PopupMenu.getString(222));
        } else if (datableed == null || datableed.trim().length() <= 0) {
            sbuf = sbuf.append(PopupMenu.getString(223));
        } else if (url == null || url.trim().length() <= 0) {
            sbuf = sbuf.append(PopupMenu.getString(224));
        } else {
            sbuf = null;
        }

        if (sbuf != null) {
            sbuf.append(PopupMenu.getString(73));
            super.menu =
                new AlertScreen(display, sbuf.toString(),
                    ALERT_INFO, AppController.ERROR_NO_NETWORK, true
                );
            return;
        }
        if (index == -1) {
            // Check for maximum number of entries
            final int curCount = items.size();
            if (curCount >= MAX_ENTRIES) {
                super.menu =
                    new AlertScreen(display,
                        PopupMenu.getString(233), ALERT_INFO,
                        AppController.ERROR_NO_NETWORK, true
                    );
                mode = MODE_BOOKMARKS;
                display.goBack();
                return;
            }
        }
        // A duplicate name raises the overwrite confirmation. On confirmation, ALERT_OK writes
        // into matchIndex and drops the edited row.
        matchIndex = indexOfName(name);
        if ((matchIndex != -1 && index == -1) || (index != -1 && matchIndex != -1 && matchIndex != index)) {
            super.menu =
                new AlertScreen(display,
                    PopupMenu.getString(232), ALERT_CONFIRM,
                    errorId, true
                );
            return;
        }
        String item[] = new String[3];
        item[0] = name;
        item[1] = datableed;
        item[2] = url;

        if (index == -1) {
            items.addElement(item);
        } else {
            items.setElementAt(item, index);
        }
        // mode is reset before saveItems, so a storage-error alert appears over the list view
        // after goBack.
        mode = MODE_BOOKMARKS;
        saveItems();
        display.goBack();
    }

    /**
     * Writes all bookmark rows and then commits. A failed commit after a successful write is
     * reported as DB_WRITE_ERROR. The outcome is shown only when the current screen is a PageView:
     * a full store and any other error get different alerts, and success shows a toast only when
     * obsoleteCache is true.
     */
    private synchronized void refreshAfterChange(boolean obsoleteCache) {
        short result = RecordDatabase.bookmarks().saveEntries(entries, RECORD_BOOKMARKS);
        if (result == DB_OK && !RecordDatabase.bookmarks().save()) {
            result = DB_WRITE_ERROR;
        }
        BaseScreen scr = display.getCurrentScreen();
        if (scr instanceof PageView) {
            PageView viewScreen = (PageView)scr;
            if (result != DB_OK) {
                if (result == DB_FULL) {
                    viewScreen.menu =
                        new AlertScreen(display,
                            PopupMenu.getString(186), ALERT_INFO,
                            AppController.ERROR_NO_NETWORK, true
                        );
                } else {
                    viewScreen.menu =
                        new AlertScreen(display,
                            PopupMenu.getString(187), ALERT_INFO,
                            AppController.ERROR_NO_NETWORK, true
                        );
                }

                return;
            } else if (obsoleteCache) {
                viewScreen.showToast(PopupMenu.getString(270), false);
            }
        }
    }

    /**
     * Same write-and-commit sequence for the three-string rows. Errors are alerted on this screen,
     * and success shows nothing.
     */
    private synchronized void saveItems() {
        short result = RecordDatabase.bookmarks().saveEntries(items, RECORD_ITEMS);
        if (result == DB_OK && !RecordDatabase.bookmarks().save()) {
            result = DB_WRITE_ERROR;
        }
        if (result != DB_OK) {
            if (result == DB_FULL) {
                super.menu =
                    new AlertScreen(display,
                        PopupMenu.getString(186), ALERT_INFO,
                        AppController.ERROR_NO_NETWORK, true
                    );
            } else {
                super.menu =
                    new AlertScreen(display,
                        PopupMenu.getString(187), ALERT_INFO,
                        AppController.ERROR_NO_NETWORK, true
                    );
            }
        }
    }

    /**
     * Loads only once. Later calls reuse the same Vector, which is why changes made through the
     * panel and later writes act on one shared object.
     */
    private static void ensureEntriesLoaded() {
        if (entries == null) {
            entries = RecordDatabase.bookmarks().loadEntries(RECORD_BOOKMARKS);
        }
    }

    /**
     * Public so that other screens can load the rows before calling indexOfPair or reading items.
     */
    public static void ensureItemsLoaded() {
        if (items == null) {
            items = RecordDatabase.bookmarks().loadEntries(RECORD_ITEMS);
        }
    }

    /**
     * Builds the main menu only in list mode; other modes leave dialog as an empty menu. Item
     * actions need a selected row, and the move submenu also needs more than one row. Example: one
     * selected row enables edit and remove but disables move.
     */
    protected final void onAction() {
        dialog = new PopupMenu(display);
        switch (mode) {
            case MODE_BOOKMARKS: {
                int count = 0;
                if (listType == LIST_BOOKMARKS) {
                    count = entries.size();
                } else if (listType == LIST_ITEMS) {
                    count = items.size();
                }
                int addStatus = STATUS_ENABLED;
                int itemStatus;
                int moveStatus;
                if (count > 0 && entryList.getSelectedIndex() >= 0) {
                    itemStatus = STATUS_ENABLED;
                    if (count > 1) {
                        moveStatus = STATUS_SUBMENU;
                    } else {
                        moveStatus = STATUS_DISABLED;
                    }
                } else {
                    itemStatus = STATUS_DISABLED;
                    moveStatus = STATUS_DISABLED;
                }
                // For bookmarks, Add opens a submenu with entry and folder choices; for items,
                // ADD_MENU opens the item form directly.
                if (listType == LIST_BOOKMARKS) {
                    addStatus = STATUS_SUBMENU;
                    int openStatus = itemStatus;
                    // Folders cannot be opened as pages
                    if (itemStatus == STATUS_ENABLED
                            && ((BookmarkItem)entries.elementAt(entryList.getSelectedIndex())).type == TYPE_GROUP) {
                        openStatus = STATUS_DISABLED;
                    }
                    dialog.addItem(new ItemEntry(PopupMenu.getString(79), OPEN_ENTRY, this, openStatus));
                    dialog.addItem(new ItemEntry(PopupMenu.getString(312), OPEN_IN_WINDOW, this, openStatus));
                } else if (listType == LIST_ITEMS) {
                    dialog.addItem(new ItemEntry(PopupMenu.getString(0), LOGIN_ITEM, this, itemStatus));
                }
                dialog.addItem(new ItemEntry(PopupMenu.getString(81), ADD_MENU, this, addStatus));
                dialog.addItem(new ItemEntry(PopupMenu.getString(82), EDIT_ENTRY, this, itemStatus));
                dialog.addItem(new ItemEntry(PopupMenu.getString(80), REMOVE_ENTRY, this, itemStatus));
                dialog.addItem(new ItemEntry(PopupMenu.getString(180), ACTIONS_MENU, this, moveStatus));
                if (listType == LIST_BOOKMARKS) {
                    dialog.addItem(new ItemEntry(PopupMenu.getString(235), SHOW_ITEMS, this, STATUS_ENABLED));
                }
                dialog.layout();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The ADD_MENU submenu offers a new entry or a new folder, the ACTIONS_MENU submenu holds the
     * move actions, and any other id yields an empty menu.
     */
    private PopupMenu createActionMenu(int id) {
        PopupMenu ddoLabel = new PopupMenu(display, 1);
        switch (id) {
            case ADD_MENU:
            {
                ddoLabel.addItem(
                    new ItemEntry(PopupMenu.getString(41), ADD_ENTRY, this, STATUS_ENABLED)
                );
                ddoLabel.addItem(
                    new ItemEntry(PopupMenu.getString(289), ADD_FOLDER, this, STATUS_ENABLED)
                );
                break;
            }
            case ACTIONS_MENU:
            {
                addEntryActions(ddoLabel);
                break;
            }
            default:
                break;
        }
        return ddoLabel;
    }

    /**
     * Up and to-top share canMoveUp; down and to-bottom share canMoveDown. Folders cannot be
     * opened in a window.
     */
    private void addEntryActions(PopupMenu tgMenu) {
        // With no selection the menu stays empty, and showContextMenu then skips showing it.
        int selIndex = entryList.getSelectedIndex();
        if (selIndex < 0) {
            return;
        }
        int upState = STATUS_ENABLED;
        int downState = STATUS_ENABLED;
        if (!canMoveUp()) {
            upState = STATUS_DISABLED;
        }
        if (!canMoveDown()) {
            downState = STATUS_DISABLED;
        }

        String upLabel = ByteUtil.getMenuLabel((short) 176, SHIFT_UP);
        tgMenu.addItem(
            new ItemEntry(upLabel, SHIFT_UP, this, upState)
        );

        String downLabel = ByteUtil.getMenuLabel((short) 177, SHIFT_DOWN);
        tgMenu.addItem(
            new ItemEntry(downLabel, SHIFT_DOWN, this, downState)
        );
        tgMenu.addItem(
            new ItemEntry(PopupMenu.getString(178), MOVE_TOP, this, upState)
        );
        tgMenu.addItem(
            new ItemEntry(PopupMenu.getString(179),
                MOVE_BOTTOM, this, downState)
        );
        // The parent switch and window actions are added only for bookmark rows.
        if (listType == LIST_BOOKMARKS) {
            tgMenu.addItem(
                new ItemEntry(PopupMenu.getString(294), SWITCH_PARENT, this, STATUS_ENABLED)
            );
            int windowState = STATUS_ENABLED;
            BookmarkItem curItem = (BookmarkItem)entries.elementAt(entryList.getSelectedIndex());
            if (curItem.type == TYPE_GROUP) {
                windowState = STATUS_DISABLED;
            }
            tgMenu.addItem(
                new ItemEntry(PopupMenu.getString(312), OPEN_IN_WINDOW, this,
                    windowState)
            );
        }
    }

    /**
     * For bookmarks, a row can move up only if an earlier row shares its parent before the scan
     * reaches the parent folder's own row. Example: F(id1,p0) followed by A(id2,p1), with A
     * selected, stops at F and returns false. Rows nested in a preceding subfolder have a
     * different parentId and are passed over.
     */
    private boolean canMoveUp() {
        int index = entryList.getSelectedIndex();
        if (index < 0) {
            return false;
        }
        boolean canMove = false;

        if (listType == LIST_BOOKMARKS) {
            BookmarkItem curItem = (BookmarkItem)entries.elementAt(index);
            BookmarkItem prevItem = null;
            for (int i = index - 1; i >= 0; i--) {
                BookmarkItem entry = (BookmarkItem)entries.elementAt(i);
                if (entry.parentId == curItem.parentId) {
                    prevItem = entry;
                    break;
                } else if (entry.id == curItem.parentId) {
                    break;
                }
            }
            return prevItem != null;
        } else if (listType == LIST_ITEMS) {
            int dispIndex = entryList.toDisplayIndex(items.size());
            canMove = dispIndex > 0 && index > 0;
        }

        return canMove;
    }

    /**
     * For bookmarks, a row can move down if any later row shares its parentId; the scan runs to
     * the end of the list. For items, the selection must lie before the last display position.
     */
    private boolean canMoveDown() {
        int selIndex = entryList.getSelectedIndex();
        if (selIndex < 0) {
            return false;
        }

        boolean canMove = false;

        if (listType == LIST_BOOKMARKS) {
            BookmarkItem curItem = (BookmarkItem)entries.elementAt(selIndex);
            BookmarkItem nextEntry = null;

            for (int i = selIndex + 1; i < entries.size(); i++) {
                BookmarkItem entry = (BookmarkItem)entries.elementAt(i);

                if (entry.parentId == curItem.parentId) {
                    nextEntry = entry;
                    break;
                }
            }
            return nextEntry != null;
        } else if (listType == LIST_ITEMS) {
            int dispIndex = entryList.toDisplayIndex(items.size());
            canMove = dispIndex > 0 && selIndex < dispIndex - 1;
        }

        return canMove;
    }

    /**
     * Shows the move actions as a popup near the right edge, 20 pixels in, at the row below the
     * selection. Example: with a title row of 20, a list row height of 18, selection 5 and scroll
     * offset 2, py is 20+4*18 = 92. If the popup would cross the bottom bar, it is lifted to sit
     * on the bar.
     */
    private void showContextMenu() {
        popup = new PopupMenu(display);
        int n = entryList.getSelectedIndex();
        addEntryActions(popup);
        if (popup.getItemCount() > 0) {
            popup.layout();
            int px = ((Displayable)display).getWidth() - popup.getWidth() - 20;
            int py = UiDraw.rowHeight + (n - entryList.getScrollOffset() + 1) * entryList.rowHeight;
            if ((py + popup.getHeight()) > display.getClipRect().height - UiDraw.barHeight) {
                py = display.getClipRect().height - UiDraw.barHeight - popup.getHeight();
            }
            popup.setPosition(px, py);
            display.repaint();
        }
    }

    /**
     * The superclass handles each event first; the cases below then act by mode and listType.
     */
    public final void onValuesChanged(int eventId, int messageId) {
        super.onValuesChanged(eventId, messageId);

        switch (eventId) {
            case OPEN_ENTRY: {
                // goBack runs before the address is opened. A visit is recorded only when openUrl
                // reports success.
                if (entries.size() > 0) {
                    display.goBack();
                    BookmarkItem ent = (BookmarkItem)entries.elementAt(entryList.getSelectedIndex());
                    boolean done = midlet.openUrl(ent.address, false);
                    if (done) {
                        ByteUtil.recordVisit(ByteUtil.ENTRY_TYPE, (byte) 2, ent.address);
                    }
                    return;
                }
                break;
            }
            case ADD_MENU: {
                if (listType == LIST_BOOKMARKS) {
                    dialog.showSubmenu(createActionMenu(eventId), eventId);
                    return;
                }
                if (listType == LIST_ITEMS) {
                    openItemEditor("", "", "");
                    return;
                }
                break;
            }
            // In the picker, the saved returnMode is restored. In a form, the screen returns to
            // the list. In the list itself, only goBack happens.
            case CANCEL: {
                display.goBack();
                if (mode == MODE_DROPDOWN_MENU) {
                    popupList = null;
                    mode = returnMode;
                    return;
                }
                if (mode != MODE_BOOKMARKS) {
                    mode = MODE_BOOKMARKS;
                    return;
                }
                break;
            }
            // Bookmark entries open the form with selectedIndex set, which hides the parent row
            // because visibleRowCount returns 2. Folders stay in list mode with cursor 0, so
            // commandAction's final branch handles the rename.
            case EDIT_ENTRY: {
                if (listType == LIST_BOOKMARKS) {
                    BookmarkItem ent = (BookmarkItem)entries.elementAt(entryList.getSelectedIndex());
                    cursor = 0;
                    selectedIndex = entryList.getSelectedIndex();
                    if (ent.type == TYPE_ENTRY) {
                        entryUrl = ent.address;
                        entryTitle = ent.name;
                        mode = MODE_TEXTPANELS;
                        layoutScreen();
                        break;
                    }
                    // Folders are renamed directly in a text box
                    openTextBox(PopupMenu.getString(291), ent.name, 256, 0);
                    return;
                }
                // A null slot leaves the previous form value in place instead of clearing it.
                if (listType == LIST_ITEMS) {
                    String[] item = (String[])items.elementAt(entryList.getSelectedIndex());
                    String datableed = item[0];
                    String url = item[1];
                    String name = item[2];
                    if (datableed != null) {
                        itemName = datableed;
                    }
                    if (url != null) {
                        itemUrl = url;
                    }
                    if (name != null) {
                        itemPassword = name;
                    }
                    mode = MODE_DATABLEED;
                    cursor = 0;
                    selectedIndex = entryList.getSelectedIndex();
                    layoutScreen();
                    return;
                }
                break;
            }
            // Only a confirmation is shown here; the row is removed when ALERT_OK arrives with
            // confirmId. Folders get a different confirmation text.
            case REMOVE_ENTRY: {
                if (listType == LIST_BOOKMARKS) {
                    if (entryList.getSelectedIndex() >= 0 && entries.size() > 0) {
                        int fId = 74;
                        BookmarkItem curItem = (BookmarkItem)entries.elementAt(entryList.getSelectedIndex());
                        if (curItem.type == TYPE_GROUP) {
                            fId = 298;
                        }
                        super.menu =
                            new AlertScreen(display, PopupMenu.getString(fId), ALERT_CONFIRM,
                                confirmId, true
                            );
                        return;
                    }
                    break;
                }
                if (listType == LIST_ITEMS && entryList.getSelectedIndex() >= 0 && items.size() > 0) {
                    super.menu =
                        new AlertScreen(display, PopupMenu.getString(231),
                            ALERT_CONFIRM, confirmId, true
                        );
                    return;
                }
                break;
            }
            case SHIFT_UP: {
                moveUp(AppConfig.hintsEnabled);
                return;
            }
            case SHIFT_DOWN: {
                moveDown(AppConfig.hintsEnabled);
                return;
            }
            // The data is persisted only when the panel reports that a move happened.
            case MOVE_TOP: {
                if (entryList.moveToTop()) {
                    if (listType == LIST_BOOKMARKS) {
                        refreshAfterChange(false);
                        return;
                    }
                    if (listType == LIST_ITEMS) {
                        saveItems();
                        return;
                    }
                }
                break;
            }
            case MOVE_BOTTOM: {
                if (entryList.moveToBottom()) {
                    if (listType == LIST_BOOKMARKS) {
                        refreshAfterChange(false);
                        return;
                    }
                    if (listType == LIST_ITEMS) {
                        saveItems();
                        return;
                    }
                }
                break;
            }
            case ACTIONS_MENU: {
                dialog.showSubmenu(createActionMenu(eventId), eventId);
                return;
            }
            // Saves whichever form is open, using the field values collected by the text boxes;
            // selectedIndex tells a new row (-1) from an edit.
            case SAVE: {
                if (mode == MODE_TEXTPANELS) {
                    saveEntry(selectedIndex, entryTitle, entryUrl);
                    return;
                }
                if (mode == MODE_DATABLEED) {
                    saveItem(selectedIndex, itemName, itemUrl, itemPassword);
                    return;
                }
                if (mode == MODE_GROUP) {
                    saveGroup(searchText);
                    return;
                }
                break;
            }
            case SHOW_MENU: {
                onAction();
                return;
            }
            // Info alerts in this class are created with AppController.ERROR_NO_NETWORK as their
            // id, so the last branch only dismisses them.
            case ALERT_OK: {
                if (menu.getIndex() == confirmId) {
                    // Confirmed deletion of the selected row
                    entryList.removeSelected();
                    if (listType == LIST_BOOKMARKS) {
                        refreshAfterChange(false);
                    } else if (listType == LIST_ITEMS) {
                        saveItems();
                    }
                    menu = null;
                } else if (menu.getIndex() == errorId) {
                    // Confirmed overwrite of an existing row with the same name
                    if (listType == LIST_BOOKMARKS) {
                        // When no duplicate index was recorded, the current selection is the row
                        // that gets overwritten.
                        if (matchIndex == -1) {
                            matchIndex = entryList.getSelectedIndex();
                        }
                        BookmarkItem ent = (BookmarkItem)entries.elementAt(matchIndex);
                        ent.name = entryTitle;
                        ent.address = entryUrl;
                        mode = MODE_BOOKMARKS;
                        refreshAfterChange(true);
                        display.goBack();
                    } else if (listType == LIST_ITEMS) {
                        String[] item = new String[3];
                        item[0] = itemName;
                        item[1] = itemUrl;
                        item[2] = itemPassword;
                        if (matchIndex == -1) {
                            matchIndex = entryList.getSelectedIndex();
                        }
                        // The matched row gets the new values and the edited row, if any, is
                        // removed. Removing it after the overwrite means only the matched position
                        // changes before the removal.
                        items.setElementAt(item, matchIndex);
                        if (selectedIndex >= 0) {
                            items.removeElementAt(selectedIndex);
                        }
                        mode = MODE_BOOKMARKS;
                        saveItems();
                        display.goBack();
                    }
                    menu = null;
                } else if (menu.getIndex() == AppController.ERROR_NO_NETWORK) {
                    menu = null;
                }
                display.repaint();
                return;
            }
            case ALERT_CANCEL: {
                super.menu = null;
                display.repaint();
                return;
            }
            // In the picker, fire confirms the choice. On a folder it flips isFolder, clamps the
            // scroll and repaints. On an entry it opens the address, and on an item row it runs
            // LOGIN_ITEM.
            case SELECT: {
                if (mode == MODE_DROPDOWN_MENU) {
                    onValuesChanged(CHOOSE_PARENT, -1);
                    return;
                }
                if (listType == LIST_BOOKMARKS && entries.size() > 0) {
                    BookmarkItem ent = (BookmarkItem)entries.elementAt(entryList.getSelectedIndex());
                    if (ent.type == TYPE_GROUP) {
                        ent.isFolder = !ent.isFolder;
                        entryList.clampScroll();
                        display.repaint();
                        break;
                    }
                    onValuesChanged(OPEN_ENTRY, -1);
                    return;
                }
                if (listType == LIST_ITEMS) {
                    onValuesChanged(LOGIN_ITEM, -1);
                    return;
                }
                break;
            }
            // The selected row's slots 1 and 2 are passed to the allow check. When the check
            // returns false, an info alert is shown and the screen stays.
            case LOGIN_ITEM: {
                if (items.size() > 0) {
                    String[] item = (String[])items.elementAt(entryList.getSelectedIndex());
                    if (midlet.isSiteAllowed(item[1], item[2])) {
                        display.goBack();
                        break;
                    }
                    super.menu =
                        new AlertScreen(display, PopupMenu.getString(234), ALERT_INFO,
                            AppController.ERROR_NO_NETWORK, true
                        );
                    return;
                }
                break;
            }
            case SHOW_ITEMS: {
                display.goBack();
                midlet.showHistory(1);
                return;
            }
            // The history screen gets this instance as its callback, so a choice can fill
            // entryTitle and entryUrl through onEntrySelected.
            case FROM_HISTORY: {
                if (listType == LIST_BOOKMARKS) {
                    HistoryScreen historyList = new HistoryScreen(midlet, 1, (byte) 2, this);
                    historyList.onOpen();
                    return;
                }
                break;
            }
            case ADD_ENTRY: {
                openEntryEditor("", "http://");
                return;
            }
            // The folder form uses searchText for the name and parentEntry, reset to top level,
            // for the target folder.
            case ADD_FOLDER: {
                this.mode = MODE_GROUP;
                this.cursor = 0;
                selectedIndex = -1;
                parentEntry = null;
                searchText = "";
                layoutScreen();
                return;
            }
            // selectedIndex records the row being moved, so CHOOSE_PARENT treats the pick as a
            // move rather than as a form choice.
            case SWITCH_PARENT: {
                int n = entryList.getSelectedIndex();
                selectedIndex = n;
                BookmarkItem curItem = (BookmarkItem)entries.elementAt(n);
                openParentPicker(curItem);
                return;
            }
            // Picker index 0 is the synthetic top-level row and becomes parentEntry null, meaning
            // id 0. When selectedIndex is -1, only parentEntry changes, ready for a later save.
            // When it is 0 or more, the row is moved unless that folder already holds a row of the
            // same type and name.
            case CHOOSE_PARENT: {
                final int result = popupList.getSelectedIndex();
                if (result != 0 && parentChoices.size() > 0) {
                    this.parentEntry = (BookmarkItem)parentChoices.elementAt(result);
                } else {
                    this.parentEntry = null;
                }
                if (selectedIndex >= 0) {
                    BookmarkItem curItem = (BookmarkItem)entries.elementAt(selectedIndex);
                    final int phc = parentEntry == null ? 0 : parentEntry.id;
                    if (curItem.parentId != phc) {
                        int sId = indexOfEntry(curItem.name, phc, curItem.type);
                        if (sId >= 0) {
                            String what = curItem.type == TYPE_ENTRY ? PopupMenu.getString(41) : PopupMenu.getString(289);
                            ((PageView)this).showToast(what + PopupMenu.getString(295), false);
                        } else {
                            // The row is placed after the target folder's block, is then given its
                            // new parentId, and has its new ancestors flagged with isFolder before
                            // being selected and saved.
                            final int beforeId = findParentIndex(phc, curItem.type == TYPE_GROUP);

                            entryList.moveItems(selectedIndex, beforeId + 1);
                            curItem.parentId = phc;
                            updateMatchFlags(curItem);
                            entryList.setSelected(entryList.toDisplayIndex(entries.indexOf(curItem)));
                            refreshAfterChange(false);
                        }
                    }
                }
                mode = returnMode;
                popupList = null;
                display.goBack();
                break;
            }
            // Rows with an empty address do nothing. goBack runs only when opening fails; on
            // success the handler breaks instead.
            case OPEN_IN_WINDOW: {
                if (entries.size() > 0) {
                    BookmarkItem ent = (BookmarkItem)entries.elementAt(entryList.getSelectedIndex());
                    String address = ent.address;
                    if (!"".equals(address)) {
                        boolean done = midlet.openUrl(address, true);
                        if (done) {
                            ByteUtil.recordVisit(ByteUtil.ENTRY_TYPE, (byte) 2, ent.address);
                            break;
                        }
                        display.goBack();
                    }
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Persists after a successful move. The status hint shows only if useToast and the global hint
     * setting are both on; the key path passes false.
     */
    private void moveUp(boolean useToast) {
        if (entryList.moveUp()) {
            if (listType == LIST_BOOKMARKS) {
                refreshAfterChange(false);
            } else if (listType == LIST_ITEMS) {
                saveItems();
            }
            if (useToast && AppConfig.hintsEnabled) {
                UiDraw.showStatus((byte) 22, 1);
            }
        }
    }

    private void moveDown(boolean useToast) {
        if (entryList.moveDown()) {
            if (listType == LIST_BOOKMARKS) {
                refreshAfterChange(false);
            } else if (listType == LIST_ITEMS) {
                saveItems();
            }
            if (useToast) {
                UiDraw.showStatus((byte) 23, 1);
            }
        }
    }

    /**
     * Follows the parent chain upward and returns true once ancestorId appears, the direct parent
     * included. It returns false when a parent id matches no row. Example: isAncestor(0, x) is
     * true for any row whose chain reaches top level, while a real folder id absent from the chain
     * ends at 0 and returns false. Parent links must not form a cycle, or the loop never ends.
     */
    public static boolean isAncestor(int ancestorId, BookmarkItem entry) {
        boolean success = false;
        int parentId = entry.parentId;
        while (parentId != ancestorId) {
            int i = 0;
            for (; i < entries.size(); i++) {
                BookmarkItem ent2 = (BookmarkItem)entries.elementAt(i);
                if (ent2.id == parentId) {
                    parentId = ent2.parentId;
                    break;
                }
            }
            if (i == entries.size()) {
                return success;
            }
        }
        success = true;
        return success;
    }

    /**
     * Walks the parent chain up to top level (id 0). Returns true at the first folder whose
     * isFolder flag is false, and false if every enclosing folder has it set or a parent id is
     * not found among the rows.
     */
    public static boolean hasVisibleAncestor(BookmarkItem entry) {
        int parentId = entry.parentId;
        // A top-level row never enters the loop and returns false.
        while (parentId > 0) {
            int i = 0;
            for (; i < entries.size(); i++) {
                BookmarkItem ent2 = (BookmarkItem)entries.elementAt(i);
                if (ent2.id == parentId) {
                    if (!ent2.isFolder) {
                        return true;
                    }
                    parentId = ent2.parentId;
                    break;
                }
            }
            if (i == entries.size()) {
                return false;
            }
        }
        return false;
    }

    /**
     * In the list and picker modes, pointer input goes to the panel. In the forms, a press
     * hit-tests the rectangles from layoutScreen, ignores rows beyond visibleRowCount and
     * activates the hit row just as the fire key would.
     */
    protected final void onPointerEvent(MessageEvent event) {
        if (mode == MODE_BOOKMARKS) {
            entryList.onInput(event);
        } else if (mode == MODE_DROPDOWN_MENU) {
            popupList.onInput(event);
        } else {
            if (EVENT_POINTER_PRESS == event.getEventType()) {
                int visible = visibleRowCount();
                int row = -1;
                if (row0.contains(event.arg1, event.arg2)) {
                    row = 0;
                } else if (row1.contains(event.arg1, event.arg2)) {
                    row = 1;
                } else if (row2.contains(event.arg1, event.arg2)) {
                    row = 2;
                }
                if (row >= 0 && row < visible) {
                    cursor = row;
                    activateRow();
                }
            }
        }
    }

    /**
     * Builds the folder choices with a synthetic top-level row at index 0, which shares its
     * objects with entries. For a new row (selItem null), every folder is offered and parentEntry
     * is preselected. For a move, the row itself and its descendants are left out, which keeps
     * parent links free of cycles. A top-level row has no initialEntry, so indexOf returns -1 and
     * the selection falls back to 0.
     */
    private void openParentPicker(BookmarkItem selItem) {
        parentChoices = new Vector();
        BookmarkItem root = new BookmarkItem();
        root.type = TYPE_GROUP;
        root.id = 0;
        root.name = PopupMenu.getString(290);
        parentChoices.addElement(root);

        BookmarkItem initialEntry = null;
        for (int i = 0; i < entries.size(); i++) {
            BookmarkItem pe = (BookmarkItem)entries.elementAt(i);
            // A folder cannot become its own parent or move below itself
            if (pe.type == TYPE_GROUP && (selItem == null || (selItem != pe && !isAncestor(selItem.id, pe)))) {
                if (selItem != null && selItem.parentId == pe.id) {
                    initialEntry = pe;
                }
                parentChoices.addElement(pe);
            }
        }
        int initialSelection = 0;
        if (selItem != null) {
            initialSelection = parentChoices.indexOf(initialEntry);
        } else if (parentEntry != null) {
            initialSelection = parentChoices.indexOf(parentEntry);
        }
        if (initialSelection < 0) {
            initialSelection = 0;
        }
        popupList = new ItemListPanel(parentChoices, this, null, true, true);
        Rect pprt =
            new Rect(
                0, UiDraw.rowHeight,
                bounds.width, bounds.height - UiDraw.barHeight - UiDraw.rowHeight
            );
        popupList.setBounds(pprt);
        popupList.setSelected(initialSelection);
        // returnMode lets CANCEL and CHOOSE_PARENT restore the mode that opened the picker.
        returnMode = mode;
        mode = MODE_DROPDOWN_MENU;
        layoutScreen();
    }

    /**
     * Opens a native LCDUI text box. Its result comes back through commandAction, where cursor, at
     * the time the box opened, picks which field receives it. The extra input command is added
     * only when RecentItemsMenu has entries.
     */
    private void openTextBox(String title, String text, int maxSize, int constraints) {
        TextBox box = new TextBox(title, text, maxSize, constraints);
        box.addCommand(okCommand);
        box.addCommand(cancelCommand);
        if (RecentItemsMenu.getInstance().hasItems()) {
            box.addCommand(inputMethodCommand);
        }
        box.setCommandListener(this);
        display.show(box, true);
    }

    /**
     * On OK, the text goes to the field chosen by cursor and mode, and goBack returns to this
     * screen. In list mode with cursor 0, the text renames the selected folder instead.
     */
    public final void commandAction(Command cmd, Displayable dsp) {
        if (dsp instanceof TextBox) {
            TextBox box = (TextBox)dsp;

            if (cmd.equals(okCommand)) {
                String resultText = box.getString();
                if (cursor == 0) {
                    if (mode == MODE_TEXTPANELS) {
                        entryTitle = resultText;
                    } else if (mode == MODE_DATABLEED) {
                        itemName = resultText;
                    } else if (mode == MODE_GROUP) {
                        searchText = resultText;
                    } else {
                        // Renaming a folder from the list
                        if (resultText == null || resultText.trim().length() <= 0) {
                            // A blank folder name is ignored without calling goBack, so the text
                            // box stays open.
                            return;
                        }
                        BookmarkItem ent = (BookmarkItem)entries.elementAt(selectedIndex);
                        int index = indexOfEntry(resultText, ent.parentId, TYPE_GROUP);
                        // The folder can keep its own name; only a different sibling folder with
                        // that name blocks the rename.
                        if (index >= 0 && index != selectedIndex) {
                            ((PageView)this).showToast(
                                PopupMenu.getString(289) + PopupMenu.getString(295),
                                false
                            );
                        } else {
                            ent.name = resultText;
                            refreshAfterChange(false);
                        }
                    }
                }
                else if (cursor == 1) {
                    if (mode == MODE_TEXTPANELS) {
                        entryUrl = resultText;
                    } else if (mode == MODE_DATABLEED) {
                        itemUrl = resultText;
                    }
                } else {
                    // An empty result keeps the previous third-field value, because activateRow
                    // always opens this box empty.
                    if (cursor == 2 && box.getString().length() > 0) {
                        itemPassword = resultText;
                    }
                }
                display.goBack();
            } else if (cmd.equals(cancelCommand)) {
                display.goBack();
            } else if (cmd.equals(inputMethodCommand)) {
                RecentItemsMenu.getInstance().show(box, midlet);
            }
        }
    }

    /**
     * Returns the shared Vector itself, which is null until it has been loaded.
     */
    public static Vector getEntries() {
        return entries;
    }

    /**
     * The list and the picker share one layout: background, a title chosen by mode and listType,
     * then the panel. The form modes draw two or three labelled fields inside a vertically
     * scrolled area below the title bar.
     */
    protected final void paintContent(Graphics gc) {
        switch (mode) {
            case MODE_BOOKMARKS:
            case MODE_DROPDOWN_MENU: {
                gc.setColor(Theme.palette[0]);
                gc.fillRect(0, 0, bounds.width, bounds.height);

                String title = null;
                ItemListPanel panel = entryList;
                if (mode == MODE_DROPDOWN_MENU) {
                    title = PopupMenu.getString(293);
                    panel = popupList;
                } else if (listType == LIST_BOOKMARKS) {
                    title = PopupMenu.getString(41);
                } else if (listType == LIST_ITEMS) {
                    title = PopupMenu.getString(225);
                }
                UiDraw.drawTitleBar(title, 0, 0, bounds.width, UiDraw.alignCenter, gc);
                panel.paint(gc);
                return;
            }
            case MODE_TEXTPANELS:
            case MODE_GROUP:
            case MODE_DATABLEED: {
                gc.setColor(Theme.palette[0]);
                int oldW = bounds.width;
                int oldH = bounds.height;
                gc.fillRect(0, 0, oldW, oldH);
                int panelHeight = oldH - UiDraw.rowHeight - UiDraw.barHeight;
                int fontHeight = Theme.getActiveFont().getHeight();
                int lineHeight = fontHeight + 2;
                // Same stride as layoutScreen, 2*lineHeight+12. Scrolling puts the focused row at
                // the top, clamped to the content height. Example: with lineHeight 16 the stride
                // is 44, three rows make 132, and with a panel of 100 and cursor 2, y is 88 before
                // clamping and 32 after.
                int rowHeight = lineHeight * 2 + 4;
                rowHeight += 8;
                int totalHeight = visibleRowCount() * rowHeight;
                // Scroll so that the focused row stays visible
                int y = rowHeight * cursor;
                if ((y + panelHeight) > totalHeight) {
                    y = totalHeight - panelHeight;
                }
                if (y < 0) {
                    y = 0;
                }
                gc.translate(0, -y);
                gc.setFont(Theme.getActiveFont());
                String title = null;
                String value = null;

                int entryY = UiDraw.rowHeight;
                if (mode == MODE_TEXTPANELS) {
                    title = PopupMenu.getString(83);
                    value = entryTitle;
                } else if (mode == MODE_DATABLEED) {
                    title = PopupMenu.getString(222);
                    value = itemName;
                } else if (mode == MODE_GROUP) {
                    title = PopupMenu.getString(291);
                    value = searchText;
                }
                gc.setColor(Theme.palette[1]);
                Theme.drawText(title, 6, entryY, 20, gc);
                entryY += lineHeight + 4;
                UiDraw.drawTextField(
                    value, null, Theme.getActiveFont(), 6, entryY, bounds.width - 8 - 10,
                    lineHeight, value.length(), false, false, true, false, gc
                );
                if (cursor == 0) {
                    UiDraw.drawPanelFrame(6, entryY, bounds.width - 8 - 10, lineHeight, gc);
                }
                entryY += lineHeight + 8;
                if (mode == MODE_TEXTPANELS) {
                    title = PopupMenu.getString(84);
                    value = entryUrl;
                } else if (mode == MODE_DATABLEED) {
                    title = PopupMenu.getString(223);
                    value = itemUrl;
                } else if (mode == MODE_GROUP) {
                    title = PopupMenu.getString(289);
                    value = parentEntry == null ? PopupMenu.getString(290) : parentEntry.name;
                }
                gc.setColor(Theme.palette[1]);
                Theme.drawText(title, 6, entryY, 20, gc);
                entryY += lineHeight + 4;
                // In the folder form, the second row is a dropdown naming the target folder, or
                // the top-level name when parentEntry is null.
                if (mode == MODE_GROUP) {
                    UiDraw.drawDropdown(
                        value, cursor == 1,
                        6, entryY, bounds.width - 8 - 10, lineHeight, AppConfig.dropdownStyle, gc
                    );
                } else {
                    UiDraw.drawTextField(
                        value, null, Theme.getActiveFont(), 6, entryY, bounds.width - 8 - 10,
                        lineHeight, value.length(), false, false, true, false, gc
                    );
                    if (cursor == 1) {
                        UiDraw.drawPanelFrame(6, entryY, bounds.width - 8 - 10, lineHeight, gc);
                    }
                }
                entryY += lineHeight + 8;
                gc.setColor(Theme.palette[1]);
                // The third row exists only for a new bookmark (a parent-folder dropdown) and in
                // the item form.
                if (mode == MODE_TEXTPANELS && selectedIndex < 0) {
                    title = PopupMenu.getString(289);
                    Theme.drawText(title, 6, entryY, 20, gc);
                    entryY += lineHeight + 4;
                    value = parentEntry == null ? PopupMenu.getString(290) : parentEntry.name;
                    UiDraw.drawDropdown(value, cursor == 2,
                        6, entryY, bounds.width - 8 - 10, lineHeight, AppConfig.dropdownStyle, gc
                    );
                } else if (mode == MODE_DATABLEED) {
                    title = PopupMenu.getString(224);
                    Theme.drawText(title, 6, entryY, 20, gc);
                    entryY += lineHeight + 4;
                    // The third field is shown masked
                    StringBuffer bul = new StringBuffer(itemPassword);
                    for (int i = 0; i < itemPassword.length(); i++) {
                        bul.setCharAt(i, '*');
                    }
                    UiDraw.drawTextField(
                        bul.toString(), null, Theme.getActiveFont(), 6, entryY, bounds.width - 8 - 10,
                        lineHeight, itemPassword.length(), false, false, true, false, gc
                    );
                    if (cursor == 2) {
                        UiDraw.drawPanelFrame(6, entryY, bounds.width - 8 - 10, lineHeight, gc);
                    }
                }
                // The translation is undone before the title bar is drawn, so the title stays
                // fixed while the fields scroll.
                gc.translate(0, y);
                title = null;
                // New rows and edits get different titles; the folder form has only the new-row
                // title, since folder renames go through a text box.
                if (selectedIndex < 0) {
                    if (mode == MODE_TEXTPANELS) {
                        title = PopupMenu.getString(36);
                    } else if (mode == MODE_DATABLEED) {
                        title = PopupMenu.getString(220);
                    } else if (mode == MODE_GROUP) {
                        title = PopupMenu.getString(292);
                    }
                } else if (selectedIndex >= 0) {
                    if (mode == MODE_TEXTPANELS) {
                        title = PopupMenu.getString(85);
                    } else if (mode == MODE_DATABLEED) {
                        title = PopupMenu.getString(221);
                    }
                }
                UiDraw.drawTitleBar(title, 0, 0, bounds.width, UiDraw.alignCenter, gc);
                UiDraw.drawScrollThumb(
                    y, totalHeight, bounds.width, bounds.y + UiDraw.rowHeight, panelHeight, gc
                );
                break;
            }
            default:
                break;
        }
    }

    /**
     * While an alert is up, the left key confirms it as ALERT_OK. In the list, the keys change
     * while a menu or popup is open. In the picker, the left key confirms the choice as
     * CHOOSE_PARENT.
     */
    protected final void updateSoftKeys() {
        if (menu != null) {
            leftSoftKey = new ItemEntry(PopupMenu.getString(0), ALERT_OK, this, STATUS_ENABLED);
            int type = menu.getType();
            // Alert types 1 and 3 have no cancel key
            if (type != 1 && type != 3) {
                rightSoftKey =
                    new ItemEntry(PopupMenu.getString(2), ALERT_CANCEL, this, STATUS_ENABLED);
                return;
            }
            rightSoftKey = null;
        } else if (mode == MODE_BOOKMARKS) {
            leftSoftKey = new ItemEntry(PopupMenu.getString(21), SHOW_MENU, this, STATUS_ENABLED);
            rightSoftKey = new ItemEntry(PopupMenu.getString(1), CANCEL, this, STATUS_ENABLED);
            if (dialog != null) {
                leftSoftKey = new ItemEntry(PopupMenu.getString(4), MENU_SELECT, this, STATUS_ENABLED);
                rightSoftKey = new ItemEntry(PopupMenu.getString(2), MENU_BACK, this, STATUS_ENABLED);
                return;
            }
            if (popup != null) {
                leftSoftKey = new ItemEntry(PopupMenu.getString(4), POPUP_SELECT, this, STATUS_ENABLED);
                rightSoftKey = new ItemEntry(PopupMenu.getString(2), POPUP_BACK, this, STATUS_ENABLED);
                return;
            }
        } else {
            if (mode == MODE_DROPDOWN_MENU) {
                this.leftSoftKey = new ItemEntry(PopupMenu.getString(0), CHOOSE_PARENT, this, STATUS_ENABLED);
                this.rightSoftKey = new ItemEntry(PopupMenu.getString(1), CANCEL, this, STATUS_ENABLED);
                return;
            }
            // An empty new bookmark can be filled from the history instead
            if (mode == MODE_TEXTPANELS && ("".equals(entryTitle) || "http://".equals(entryUrl) || "".equals(entryUrl))
                    && HistoryScreen.getHistory() != null && !HistoryScreen.getHistory().isEmpty()) {
                leftSoftKey = new ItemEntry(PopupMenu.getString(266), FROM_HISTORY, this, STATUS_ENABLED);
            } else {
                leftSoftKey = new ItemEntry(PopupMenu.getString(86), SAVE, this, STATUS_ENABLED);
            }
            rightSoftKey = new ItemEntry(PopupMenu.getString(1), CANCEL, this, STATUS_ENABLED);
        }
    }

    /**
     * Only key presses are handled. In the list, the back key requests deletion of the selected
     * row.
     */
    protected final void onKeyEvent(MessageEvent event) {
        if (event.getEventType() == EVENT_KEY_PRESS) {
            switch (mode) {
                case MODE_BOOKMARKS: {
                    if (display.isBackKey(event.arg1)) {
                        onValuesChanged(REMOVE_ENTRY, -1);
                        return;
                    }
                    // Keys '2' and '8' move the selected row
                    if (AppConfig.hintsEnabled && event.arg1 == 50) {
                        if (canMoveUp()) {
                            moveUp(false);
                            display.repaint();
                        }
                        return;
                    }
                    if (AppConfig.hintsEnabled && event.arg1 == 56) {
                        if (canMoveDown()) {
                            moveDown(false);
                            display.repaint();
                        }
                        return;
                    }
                    // The context key opens the move popup only when none is showing, and for
                    // bookmarks only when rows exist; other keys go to the panel.
                    int n2 = Theme.lookupKeyCode(event.arg1);
                    if (n2 == KEY_CONTEXT) {
                        if (popup == null && (listType != LIST_BOOKMARKS || entries.size() > 0)) {
                            showContextMenu();
                        }
                    } else {
                        entryList.handleKeyEvent(event);
                    }
                    return;
                }

                case MODE_TEXTPANELS:
                case MODE_GROUP:
                case MODE_DATABLEED: {
                    int n3 = visibleRowCount();
                    // Form navigation wraps around: with 3 rows, up from row 0 gives (0+3-1)%3 =
                    // 2, and down from row 2 gives 0. These cases read arg2, while the list cases
                    // read arg1.
                    switch (event.arg2) {
                        case KEY_UP: {
                            cursor = (cursor + n3 - 1) % n3;
                            display.repaint();
                            return;
                        }
                        case KEY_DOWN: {
                            cursor = (cursor + 1) % n3;
                            display.repaint();
                            return;
                        }
                        case KEY_FIRE: {
                            activateRow();
                            return;
                        }
                        default:
                            break;
                    }
                    return;
                }

                case MODE_DROPDOWN_MENU: {
                    popupList.handleKeyEvent(event);
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Gives 2 rows for the folder form and for editing an existing bookmark, where no parent row
     * is shown, and 3 for a new bookmark and the item form.
     */
    private int visibleRowCount() {
        return mode == MODE_GROUP || (mode == MODE_TEXTPANELS && selectedIndex >= 0) ? 2 : 3;
    }

    /**
     * Opens the editor for the focused row. Titles and names allow 256 characters. The bookmark
     * address allows 1024 with the URL constraint. The third item field opens empty with the
     * PASSWORD constraint. Parent rows open the picker with no row to exclude.
     */
    private void activateRow() {
        if (cursor == 0) {
            if (mode == MODE_TEXTPANELS) {
                openTextBox(PopupMenu.getString(83), entryTitle, 256, 0);
            } else if (mode == MODE_DATABLEED) {
                openTextBox(PopupMenu.getString(222), itemName, 256, 0);
            } else if (mode == MODE_GROUP) {
                openTextBox(PopupMenu.getString(291), searchText, 256, 0);
            }
        } else if (cursor == 1) {
            if (mode == MODE_TEXTPANELS) {
                openTextBox(PopupMenu.getString(84), entryUrl, 1024, TextField.URL);
            } else if (mode == MODE_DATABLEED) {
                openTextBox(PopupMenu.getString(223), itemUrl, 256, 0);
            } else if (mode == MODE_GROUP) {
                openParentPicker(null);
            }
        } else if (cursor == 2) {
            if (mode == MODE_TEXTPANELS) {
                openParentPicker(null);
            } else if (mode == MODE_DATABLEED) {
                openTextBox(PopupMenu.getString(224), "", 256, TextField.PASSWORD);
            }
        }
    }

    /**
     * Opens the move popup under the same guard as the context key in onKeyEvent.
     */
    protected final void onKeyCommand(int value) {
        if (mode == MODE_BOOKMARKS && value == KEY_CONTEXT && popup == null
                && (listType != LIST_BOOKMARKS || entries.size() > 0)) {
            showContextMenu();
        }
    }

    /**
     * Empties the shared bookmark Vector in place, keeping the same object, and writes and commits
     * the empty list; both storage results are ignored.
     */
    public static void reloadEntries() {
        ensureEntriesLoaded();

        entries.removeAllElements();

        RecordDatabase.bookmarks().saveEntries(entries, RECORD_BOOKMARKS);
        RecordDatabase.bookmarks().save();
    }

    /**
     * Replaces the bookmark rows with those parsed from UTF-8 data and persists them. The result
     * holds the storage status (or -1 after any exception) in slot 0 and the number of parsed rows
     * in slot 1. Copying stops once 50 top-level entries have been taken.
     */
    public static int[] loadEntries(byte data[]) {
        int[] result = new int[2];
        try {
            BookMarkList reader = new BookMarkList();
            DataBuffer buf = new DataBuffer(data, 0);
            buf.setEncoding("UTF-8");
            reader.readFrom(buf);

            entries = new Vector();
            Vector newEntries = reader.items;

            if (newEntries != null && newEntries.size() > 0) {
                result[1] = newEntries.size();
                int rootEntries = 0;
                int normalEntries = 0;
                for (int i = 0; i < newEntries.size(); i++) {
                    BookmarkItem ent = (BookmarkItem)newEntries.elementAt(i);
                    entries.addElement(ent);
                    if (ent.type == TYPE_ENTRY) {
                        if (ent.parentId == 0) {
                            rootEntries++;
                        }
                        normalEntries++;
                    }
                    if (rootEntries >= MAX_ENTRIES) {
                        break;
                    }
                }
                // The second pass continues rootEntries and also counts nested entries. Once the
                // count reaches 50, every later folder and nested row is dropped and only
                // top-level entries are kept. Example: 40 top-level and 20 nested entries give 60;
                // after the tenth nested entry the count is 50.
                if (normalEntries > MAX_ENTRIES) {
                    // Too many entries: once the limit is reached keep only top-level entries
                    for (int i = 0; i < entries.size(); i++) {
                        BookmarkItem ent = (BookmarkItem)entries.elementAt(i);
                        if (rootEntries >= MAX_ENTRIES) {
                            if (ent.parentId != 0 || ent.type == TYPE_GROUP) {
                                entries.removeElementAt(i);
                                i--;
                            }
                        } else if (ent.type == TYPE_ENTRY && ent.parentId != 0) {
                            rootEntries++;
                        }
                    }
                }
            }
            result[0] = RecordDatabase.bookmarks().saveEntries(entries, RECORD_BOOKMARKS);
            RecordDatabase.bookmarks().save();
            return result;
        } catch (Exception e) {
            result[0] = -1;
            return result;
        }
    }

    /**
     * Wraps every bookmark row in a BookMarkList and encodes it. The method returns null if
     * encoding throws.
     */
    public static byte[] serializeEntries() {
        ensureEntriesLoaded();
        BookMarkList bl = new BookMarkList();
        for (int i = 0; i < entries.size(); i++) {
            BookmarkItem ent = (BookmarkItem)entries.elementAt(i);
            bl.items.addElement(ent);
        }
        byte[] result = null;
        try {
            DataBuffer buf = new DataBuffer();
            bl.writeTo(buf);
            result = buf.toByteArray();
        }
        catch (Exception e) { }
        return result;
    }

    /**
     * Loads the rows if needed; the null check covers a load that produced no Vector.
     */
    public static int entryCount() {
        ensureEntriesLoaded();
        return entries != null ? entries.size() : 0;
    }

    /**
     * Empties the shared item Vector in place and persists the empty list, ignoring both storage
     * results.
     */
    public static void reloadItems() {
        ensureItemsLoaded();

        items.removeAllElements();

        RecordDatabase.bookmarks().saveEntries(items, RECORD_ITEMS);
        RecordDatabase.bookmarks().save();
    }

    /**
     * Only sets the bookmark form's title and address; no layout or repaint happens here.
     */
    public final void onEntrySelected(String title, String url) {
        this.entryUrl = url;
        this.entryTitle = title;
    }

    private static final byte LIST_BOOKMARKS        = 0;
    private static final byte LIST_ITEMS            = 1;

    /**
     * Record ids passed to RecordDatabase to keep the two lists apart.
     */
    private static final byte RECORD_BOOKMARKS      = 2;
    private static final byte RECORD_ITEMS          = 5;

    /**
     * Status codes compared with the result of saveEntries; refreshAfterChange and saveItems show
     * one alert for DB_FULL and another for any other non-OK value.
     */
    private static final int DB_OK                  = 0;
    private static final int DB_FULL                = 3;
    private static final int DB_WRITE_ERROR         = 5;

    /**
     * Caps the bookmark entry rows (folders excluded), the item rows and the top-level entries
     * kept by loadEntries.
     */
    private static final int MAX_ENTRIES            = 50;

    private static final int TYPE_ENTRY             = 1;
    private static final int TYPE_GROUP             = 2;

    private static final int ALERT_INFO             = 1;
    private static final int ALERT_CONFIRM          = 2;

    /**
     * Item states given to ItemEntry; onAction uses SUBMENU for entries that open a submenu.
     */
    private static final int STATUS_ENABLED         = 0;
    private static final int STATUS_SUBMENU         = 1;
    private static final int STATUS_DISABLED        = 2;

    /**
     * Event types and key codes compared against MessageEvent fields in onKeyEvent and
     * onPointerEvent.
     */
    private static final int EVENT_KEY_PRESS        = 257;
    private static final int EVENT_POINTER_PRESS    = 260;
    private static final int KEY_UP                 = 1;
    private static final int KEY_DOWN               = 6;
    private static final int KEY_FIRE               = 8;
    private static final int KEY_CONTEXT            = 144;

    private static final int MODE_BOOKMARKS         = 0;
    private static final int MODE_TEXTPANELS        = 1;
    private static final int MODE_GROUP             = 2;
    private static final int MODE_DATABLEED         = 3;
    private static final int MODE_DROPDOWN_MENU     = 4;

    /**
     * Event ids carried by ItemEntry and alerts back into onValuesChanged; each must be distinct,
     * since they share one switch.
     */
    private static final int OPEN_ENTRY             = 38;
    private static final int ADD_MENU               = 39;
    private static final int CANCEL                 = 40;
    private static final int EDIT_ENTRY             = 41;
    private static final int REMOVE_ENTRY           = 42;
    private static final int SHIFT_UP               = 80;
    private static final int SHIFT_DOWN             = 81;
    private static final int MOVE_TOP               = 82;
    private static final int MOVE_BOTTOM            = 83;
    private static final int ACTIONS_MENU           = 84;
    private static final int SAVE                   = 85;
    private static final int SHOW_MENU              = 87;
    private static final int MENU_BACK              = 88;
    private static final int MENU_SELECT            = 89;
    private static final int POPUP_SELECT           = 90;
    private static final int POPUP_BACK             = 91;
    private static final int ALERT_OK               = 98;
    private static final int ALERT_CANCEL           = 99;
    private static final int SELECT                 = 114;
    private static final int LOGIN_ITEM             = 120;
    private static final int SHOW_ITEMS             = 122;
    private static final int FROM_HISTORY           = 142;
    private static final int ADD_ENTRY              = 149;
    private static final int ADD_FOLDER             = 150;
    private static final int SWITCH_PARENT          = 151;
    private static final int CHOOSE_PARENT          = 158;
    private static final int OPEN_IN_WINDOW         = 159;

    /**
     * Target folder for a new row, or null for top level. CHOOSE_PARENT sets it to one of the live
     * rows in entries.
     */
    private BookmarkItem parentEntry;

    /**
     * Form hit areas set by layoutScreen and read only by onPointerEvent.
     */
    private Rect row0 = new Rect();
    private Rect row1 = new Rect();
    private Rect row2 = new Rect();

    /**
     * LCDUI Command types 4, 1 and 2 are OK, SCREEN and BACK; commandAction compares commands by
     * identity through equals.
     */
    private Command okCommand = new Command(PopupMenu.getString(0), 4, 1);
    private Command inputMethodCommand = new Command(PopupMenu.getString(18), 1, 3);
    private Command cancelCommand = new Command(PopupMenu.getString(1), 2, 2);

    /**
     * Focused form row, 0 to 2. It also tells commandAction which field a text box result belongs
     * to.
     */
    private int cursor;
    private String entryTitle = "";
    private String entryUrl = "";
    private byte mode;
    private byte returnMode;

    /**
     * Item form fields, kept in the slot order of the stored arrays.
     */
    private String itemName = "";
    private String itemUrl = "";
    private String itemPassword = "";

    private ItemListPanel entryList;
    /**
     * Set only while the parent picker is open, and cleared on CANCEL or CHOOSE_PARENT.
     */
    private ItemListPanel popupList;
    private byte listType;
    /**
     * -1 for a new row in a form; otherwise the index of the row being edited, renamed or moved.
     */
    private int selectedIndex;
    /**
     * Holds the folder name typed in the MODE_GROUP form.
     */
    private String searchText = "";
    private Vector parentChoices;
    /**
     * Index of the duplicate found by the last save check, read by the overwrite confirmation in
     * ALERT_OK.
     */
    private int matchIndex;

}
