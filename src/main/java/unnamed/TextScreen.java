/*
 * Shows a scrollable list of the entries under a static current path and lets the user navigate
 * folders and pick a file or folder. A start method sets the mode, the title and the overwrite
 * setting, then a background thread lists the path and shows the screen. Key, pointer and soft-key
 * events move the cursor, scroll long labels horizontally, and either change directory or finish
 * the flow. Finishing reads a file into the listener, writes through StreamUtils, or reports the
 * choice, then clears the list and goes back.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable list of files/directories used for the move, copy, download and
 * list selection flows. Supports joypad navigation, pointer scrolling and item
 * activation, plus vertical scroll bar rendering driven by {@link UiDraw}.
 */
public final class TextScreen extends PageView implements IntPairCallback, Runnable {

    /**
     * One flag per entry, in the same order as entries. It is reallocated on every listing, so
     * marks are lost when the directory changes.
     */
    private boolean[] selected;

    /**
     * Region under the title bar and above the bottom bar, narrowed by six pixels to leave room
     * for the scroll bar.
     */
    private Rect listArea;
    private int scrollBarY;
    private int rowHeight;
    /**
     * Number of leading characters hidden from the cursor row's label, used to scroll long names
     * sideways.
     */
    private int labelScroll;
    private int cursor;
    /**
     * Index of the first visible entry, while cursor is an absolute index into entries.
     */
    private int topIndex;

    private int visibleRows;
    /**
     * Selects the flow: the start methods set 3 (file pick), 4 (folder pick) or 5 (saved page
     * pick). It drives filtering, activation and soft-key labels.
     */
    private int mode;
    private Vector entries;

    private int prevCursor;
    private int overwriteMode;
    private String nameBuffer;
    private HeaderCallback listener;
    private String title;
    private Vector extensionFilters;

    /**
     * Static, so the folder survives between flows and instances. An empty string means the root
     * list, and directory paths end with a slash.
     */
    private static String currentPath = "";
    private boolean local;
    private int dragY;
    private int dragX;
    /**
     * Set once a press has moved past a threshold, so that release does not activate the row.
     */
    private boolean dragged;

    public TextScreen(AppContext ctx) {
        super(ctx);
        prevCursor = 0;
        overwriteMode = 3;
        nameBuffer = "";
        // Font height plus four pixels of padding; a 16-pixel font gives 20-pixel rows.
        rowHeight = Theme.getActiveFont().getHeight() + 4;
        dragY = -1;
        dragX = -1;
        listArea = new Rect(bounds.x, bounds.y + UiDraw.rowHeight + 4, bounds.width - 5 - 1,
                bounds.height - UiDraw.rowHeight - UiDraw.barHeight - 8);
        // Integer division drops a partial row; a 250-pixel list with 20-pixel rows shows 12 rows.
        visibleRows = listArea.height / rowHeight;
        mode = -1;
        entries = new Vector();
        extensionFilters = new Vector();
        scrollBarY = bounds.height - UiDraw.barHeight - UiDraw.rowHeight;
        updateSoftKeys();
    }

    /**
     * Lists only ".rob" files, starting from the download folder, and on success hands the file's
     * bytes to the listener.
     */
    public final void startSavedPagePick(HeaderCallback listener, int position, String title, int option) {
        mode = 5;
        extensionFilters.addElement(".rob");
        currentPath = FilePickerScreen.downloadPath;
        // The save dialog keeps folders as file URLs; this list works with paths below the roots,
        // so ".." can climb back to the root list.
        if (currentPath.startsWith("file:///")) {
            currentPath = currentPath.substring(8);
        }
        this.listener = listener;
        this.title = title;
        overwriteMode = 3;
        // Local listing skips the unique-name step in readFile and writeFile.
        local = true;
        (new Thread(this)).start();
    }

    /**
     * No extension filters are added, so every file and folder is listed.
     */
    public final void startFilePick(HeaderCallback listener, String title) {
        mode = 3;
        this.listener = listener;
        this.title = title;
        overwriteMode = 1;
        local = false;
        (new Thread(this)).start();
    }

    /**
     * acceptsEntry hides plain files in this mode, so only folders and ".." appear.
     */
    public final void startFolderPick(HeaderCallback listener, String title) {
        mode = 4;
        this.listener = listener;
        this.title = title;
        overwriteMode = 1;
        local = false;
        (new Thread(this)).start();
    }

    /**
     * Filters are emptied too, otherwise the ".rob" filter added by startSavedPagePick would stay for
     * the next flow.
     */
    private void clearState() {
        entries.removeAllElements();
        extensionFilters.removeAllElements();
        // Also reached after a successful pick, so every flow ends by leaving this screen.
        display.goBack();
    }

    /**
     * Returns false when StreamUtils.readAll yields null. On success the bytes go to the listener,
     * which must be an ImageViewScreen for the cast to work.
     */
    private boolean readFile(String name, String dir, int overwrite) {
        String fileName = name;
        // Only remote listings in mode 0 get a name made unique within the target folder.
        if (!local && mode == 0) {
            fileName = StreamUtils.uniqueFileName(fileName, dir);
        }

        byte[] data = StreamUtils.readAll(fileName, dir, overwrite);
        if (data == null) {
            return false;
        } else {
            ((ImageViewScreen) listener).sendPayload(data);
            return true;
        }
    }

    private void writeFile(String name, String dir, int overwrite) {
        String fileName = name;
        if (!local && mode == 0) {
            fileName = StreamUtils.uniqueFileName(fileName, dir);
        }

        // The handle returned here is not kept.
        StreamUtils.openHandle(fileName, dir, overwrite);
    }

    /**
     * Activates the cursor entry: folders and ".." always navigate, whatever the mode; files are
     * then handled per mode.
     */
    private void openSelected() {
        String entry = (String) entries.elementAt(cursor);

        if (entry.endsWith("/") || entry.equals("..")) {
            changeDirectory(entry, true);
            return;
        }

        if (mode == 1) {
            writeFile(entry, currentPath, overwriteMode);
            clearState();
            return;
        }

        if (mode == 5) {
            if (readFile(entry, currentPath, overwriteMode)) {
                clearState();
            } else {
                // On failure a toast is shown and the screen stays open.
                showToast(PopupMenu.getString(418), false);
            }
            return;
        }

        if (mode == 3) {
            listener.onFileChosen(entry, currentPath);
            clearState();
            return;
        }

        if (mode == 2) {
            if (entry.endsWith("/") || entry.equals("..")) {
                changeDirectory(entry, true);
                return;
            }
            // Multi-select toggles the flag; the marked files are written later from the soft-key
            // action.
            selected[cursor] = !selected[cursor];
        }
    }

    protected final void onPointerEvent(MessageEvent event) {
        int type = event.getEventType();

        // 260: pressed, 261: dragged, 262: released
        if (260 == type) {
            updateSoftKeys();
            if (event.arg2 > listArea.y) {
                // With the list at y=30 and 20-pixel rows, a press at y=75 gives (75-30)/20 = 2,
                // so the cursor goes to topIndex+2.
                int rowIndex = (event.arg2 - listArea.y) / rowHeight;
                // Presses on blank rows below the last entry neither move the cursor nor set a
                // drag origin.
                if (rowIndex < visibleRows && topIndex + rowIndex < entries.size()) {
                    cursor = topIndex + rowIndex;
                    dragY = event.arg2;
                    dragX = event.arg1;
                }
                if (prevCursor != cursor) {
                    labelScroll = 0;
                    prevCursor = cursor;
                }
            }
        } else if (261 == type) {
            // dragX is not updated here, so each drag event past ten pixels shifts the label by
            // one character. Moving left hides another leading character while the rest is wider
            // than the text room (width minus 9 margin and 16 icon pixels).
            if (Math.abs(event.arg1 - dragX) >= 10) {
                dragged = true;
                if (event.arg1 - dragX < 0) {
                    String label = (String) entries.elementAt(cursor);
                    label = label.substring(labelScroll, label.length());
                    if (Theme.getActiveFont().stringWidth(label) > listArea.width - 9 - 16) {
                        labelScroll++;
                    }
                } else if (event.arg1 - dragX > 0) {
                    if (labelScroll > 0) {
                        labelScroll--;
                    }
                }
            }
            // Dragging up scrolls forward: dragY 200, now 158, rows of 20 give delta 2. topIndex
            // is clamped to 0..size-visibleRows, and dragY moves so the next step is measured from
            // here. The cursor is not moved.
            if (Math.abs(event.arg2 - dragY) >= rowHeight) {
                dragged = true;
                if (entries.size() > visibleRows) {
                    int delta = (dragY - event.arg2) / rowHeight;
                    topIndex += delta;
                    if (topIndex + visibleRows > entries.size()) {
                        topIndex = entries.size() - visibleRows;
                    }
                    if (topIndex < 0) {
                        topIndex = 0;
                    }
                    dragY = event.arg2;
                }
            }
        } else if (262 == type) {
            // The press already put the cursor on the tapped row, so a tap without drag that ends
            // on the same row opens it.
            if (!dragged && event.arg2 > listArea.y) {
                int relRow = (event.arg2 - listArea.y) / rowHeight;
                if (relRow == cursor - topIndex) {
                    openSelected();
                }
            }
            dragY = -1;
            dragX = -1;
            dragged = false;
        }

        display.repaintClip();
    }

    /**
     * Soft-key callback: id 105 comes from the left key and 0 from the right key, which cancels.
     * Other ids are ignored.
     */
    public final void onValuesChanged(int actionId, int value) {
        if (actionId != 0) {
            if (actionId == 105) {
                String entry = (String) entries.elementAt(cursor);
                // Mode 0 outside the root writes the name buffer with overwrite setting 3.
                if (mode == 0 && !currentPath.equals("")) {
                    writeFile(nameBuffer, currentPath, 3);
                } else if (mode != 1 && mode != 3 && mode != 5) {
                    if (mode == 4) {
                        // In folder pick ".." still navigates; any other entry is a folder and is
                        // reported as the choice.
                        if (entry.equals("..")) {
                            changeDirectory(entry, true);
                            display.repaintClip();
                            return;
                        }

                        listener.onFileChosen(entry, currentPath);
                    } else if (mode != 2) {
                        // Modes other than those handled return without closing the screen.
                        return;
                    } else {
                        // Writes every entry whose flag is set, in list order.
                        for (int i = 0; i < entries.size(); i++) {
                            if (selected[i]) {
                                writeFile((String) entries.elementAt(i), currentPath, overwriteMode);
                            }
                        }
                    }
                } else {
                    // Modes 1, 3 and 5 navigate when the cursor is on a folder instead of
                    // finishing.
                    if (entry.endsWith("/") || entry.equals("..")) {
                        changeDirectory(entry, true);
                        display.repaintClip();
                        return;
                    }

                    if (mode == 3) {
                        listener.onFileChosen(entry, currentPath);
                    } else if (mode == 5) {
                        if (!readFile(entry, currentPath, overwriteMode)) {
                            showToast(PopupMenu.getString(418), false);
                            return;
                        }
                    } else {
                        String label = entry.toLowerCase();
                        // Files ending in ".jpg", ".gif" or ".bmp", in any letter case, are
                        // refused and the screen stays open.
                        if (label.endsWith(".jpg") || label.endsWith(".gif") || label.endsWith(".bmp")) {
                            return;
                        }
                        writeFile(entry, currentPath, overwriteMode);
                    }
                }
                // Reached only after a finished action, so failures above leave the screen and its
                // list in place.
                clearState();
            }
        } else {
            clearState();
        }
    }

    /**
     * Runs on the thread the start methods create. If the saved path cannot be listed, it falls
     * back to the root list before showing the screen at the top.
     */
    public final void run() {
        if (!listDirectory()) {
            currentPath = "";
            listDirectory();
        }
        topIndex = 0;
        cursor = 0;
        display.showScreen(this, true);
    }

    /**
     * Returns false only when StreamUtils.listFiles gives null, leaving the old entries untouched.
     * Filling is synchronized on entries, and ".." leads every list except the root.
     */
    private boolean listDirectory() {
        Enumeration items = StreamUtils.listFiles(currentPath, true);
        if (items == null) {
            return false;
        }

        synchronized (entries) {
            entries.removeAllElements();
            if (!currentPath.equals("")) {
                entries.addElement("..");
            }

            while (items.hasMoreElements()) {
                String entry = (String) items.nextElement();
                if (acceptsEntry(entry)) {
                    entries.addElement(entry);
                }
            }
        }

        selected = new boolean[entries.size()];
        return true;
    }

    /**
     * Returns false for plain files. The forward flag does not affect the result.
     */
    private boolean changeDirectory(String entry, boolean forward) {
        if (!(entry.endsWith("/") || entry.equals(".."))) {
            return false;
        }

        String prevPath = currentPath;
        if (entry.equals("..")) {
            if (currentPath.length() > 0) {
                // Searching from two characters before the end skips the trailing slash: "a/b/"
                // finds index 1 and becomes "a/", while "a/" finds none and becomes "". At the
                // root, ".." keeps "" and relists.
                int slash = currentPath.lastIndexOf(47, currentPath.length() - 2);
                if (slash != -1) {
                    currentPath = currentPath.substring(0, slash + 1);
                } else {
                    currentPath = "";
                }
            }
        } else {
            currentPath = currentPath + entry;
        }

        topIndex = 0;
        cursor = 0;
        if (listDirectory()) {
            if (currentPath.length() > 0 && entries.size() > 1) {
                // Outside the root, the cursor starts on the first real entry rather than "..".
                cursor = 1;
            }
            return true;
        }

        // On failure the old path is restored, but cursor and topIndex have already been reset to
        // 0.
        currentPath = prevPath;
        return false;
    }

    private boolean acceptsEntry(String entry) {
        // A trailing slash marks a directory. Directories pass every filter, apart from files
        // being hidden in folder pick.
        boolean isDir = entry.charAt(entry.length() - 1) == '/';
        if (mode == 4 && !isDir) {
            return false;
        }

        if (isDir) {
            return true;
        }

        if (extensionFilters.isEmpty()) {
            return true;
        }

        try {
            int dot = entry.lastIndexOf('.');
            if (dot >= 0) {
                // The extension runs from the last dot and is lowercased, so "Page.ROB" matches
                // ".rob". With filters set, names without a dot are rejected.
                String ext = entry.toLowerCase().substring(dot);
                return extensionFilters.indexOf(ext) >= 0;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    protected final void paintContent(Graphics g) {
        g.setColor(Theme.palette[0]);
        g.fillRect(0, 0, bounds.width, bounds.height);

        UiDraw.drawTitleBar(title, 0, 0, bounds.width, UiDraw.alignCenter, g);

        if (entries.size() == 0) {
            return;
        }

        Rect oldClip = ByteUtil.getClip(g);
        int i = 0;
        Font font = Theme.getActiveFont();
        int textHeight = font.getHeight();

        // The clip stops three pixels short of the list's right edge so labels never reach the
        // scroll bar.
        g.setClip(listArea.x, bounds.y, listArea.width - 3, bounds.height);
        g.setFont(font);

        i = topIndex;
        // Draws at most visibleRows rows, starting at topIndex.
        while (i < entries.size() && i <= topIndex + visibleRows - 1) {
            if (i == cursor) {
                int rowY = listArea.y + (i - topIndex) * rowHeight + 1;
                UiDraw.fillHighlight(listArea.x, rowY, listArea.width - 1, rowHeight, g);
                g.setColor(Theme.palette[2]);
            } else {
                g.setColor(Theme.palette[1]);
            }

            String entry = (String) entries.elementAt(i);
            if (entry.equals("..")) {
                // ".." is shown with a longer caption; the stored entry stays "..".
                entry = "..上级目录";
            }

            // Text starts after a 3-pixel margin, a 16-pixel icon slot and a 3-pixel gap.
            int iconX = listArea.x + 3 + 16 + 3;
            if (i == cursor) {
                // Only the cursor row is scrolled, and only when its label is at least as wide as
                // the text room; other long rows are simply clipped.
                if (font.stringWidth(entry) >= listArea.width - 9 - 16) {
                    entry = entry.substring(labelScroll, entry.length());
                }
            } else {
                g.setColor(Theme.palette[1]);
            }
            // Centres the text in its row: 20-pixel rows and 16-pixel text give an offset of 2.
            int textY = listArea.y + (i - topIndex) * rowHeight + (rowHeight - textHeight) / 2;
            Theme.drawText(entry, iconX, textY, 0x14, g);
            i++;
        }

        g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
        // Passes the scroll offset and the content height in pixels, using the height of all rows.
        UiDraw.drawScrollThumb(topIndex * rowHeight, entries.size() * rowHeight + scrollBarY % rowHeight, bounds.width, UiDraw.rowHeight, scrollBarY, g);
    }

    protected final void onAction() {
    }

    protected final void updateSoftKeys() {
        String selectLabel;
        // In saved page pick the left label changes when the cursor is on a file rather than a
        // folder or "..".
        if (entries.size() != 0 && mode == 5) {
            String entry = (String) entries.elementAt(cursor);
            if (!entry.endsWith("/") && !entry.equals("..")) {
                selectLabel = PopupMenu.getString(8);
            } else {
                selectLabel = PopupMenu.getString(4);
            }
        } else {
            selectLabel = PopupMenu.getString(4);
        }

        // Both soft keys call back into onValuesChanged, with ids 105 and 0.
        leftSoftKey = new ItemEntry(selectLabel, 105, this, 0);
        rightSoftKey = new ItemEntry(PopupMenu.getString(1), 0, this, 0);
    }

    protected final void onKeyEvent(MessageEvent event) {
        // 257: key released
        if (event.getEventType() == 257) {
            updateSoftKeys();

            int key = event.arg1;
            if (display.isSelectKey(key)) {
                labelScroll = 0;
                // The select key climbs one folder level; opening the cursor entry is handled by
                // game action 8 below.
                changeDirectory("..", true);
            } else if (key == 0x33) {
                labelScroll = 0;
                topIndex = 0;
                cursor = 0;
            } else if (key == 0x36) {
                labelScroll = 0;
                int count = entries.size();
                if (count > 0) {
                    cursor = count - 1;
                    if (count <= visibleRows) {
                        topIndex = 0;
                    } else {
                        topIndex = cursor + 1 - visibleRows;
                    }
                }
            } else if (key == 0x31) {
                labelScroll = 0;
                // Pages up one screen; topIndex only follows when the cursor moves above it.
                cursor -= visibleRows;
                if (cursor < 0) {
                    cursor = 0;
                }

                if (topIndex > cursor) {
                    topIndex = cursor;
                }
            } else if (key == 0x34) {
                labelScroll = 0;
                int count = entries.size();
                if (count > 0) {
                    cursor += visibleRows;
                    if (cursor > count - 1) {
                        cursor = count - 1;
                    }

                    if (count <= visibleRows) {
                        topIndex = 0;
                    } else {
                        // Pages down: with 30 entries, 12 rows and cursor 5, the cursor goes to 17
                        // and topIndex to min(17, 18) = 17.
                        topIndex = Math.min(cursor, count - visibleRows);
                    }
                }
            } else {
                switch (display.getGameAction(key)) {
                    // Moves up one row, scrolling when leaving the top. From the first entry it
                    // wraps to the last.
                    case 1:
                        labelScroll = 0;
                        if (cursor > 0) {
                            --cursor;
                            if (cursor < topIndex) {
                                --topIndex;
                                break;
                            }
                            break;
                        }

                        int count = entries.size();
                        if (count > 0) {
                            cursor = count - 1;
                            if (count <= visibleRows) {
                                topIndex = 0;
                            } else {
                                topIndex = cursor + 1 - visibleRows;
                            }
                        }
                        break;
                    // Hides one more leading character while the rest of the label is wider than
                    // the text room.
                    case 2:
                        String label = (String) entries.elementAt(cursor);
                        label = label.substring(labelScroll, label.length());
                        if (Theme.getActiveFont().stringWidth(label) > listArea.width - 9 - 16) {
                            ++labelScroll;
                        }
                        break;

                    // Shows one more leading character, never going below zero.
                    case 5:
                        if (labelScroll > 0) {
                            --labelScroll;
                        }

                        if (labelScroll < 0) {
                            labelScroll = 0;
                        }
                        break;

                    // Moves down one row, scrolling when passing the bottom. From the last entry
                    // it wraps to the top.
                    case 6:
                        labelScroll = 0;
                        count = entries.size();
                        if (cursor < count - 1) {
                            ++cursor;
                            if (cursor > topIndex + visibleRows - 1) {
                                ++topIndex;
                                break;
                            }
                            break;
                        } else {
                            cursor = 0;
                            topIndex = 0;
                            break;
                        }
                    case 8:
                        labelScroll = 0;
                        openSelected();
                }
            }

            // Keeps prevCursor in step so that the next pointer press resets labelScroll only when
            // the row really changes.
            prevCursor = cursor;
            display.repaintClip();
        }
    }
}
