package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable, selectable list of strings, string pairs or bookmark items.
 * In bookmark mode the items form folder groups that can be moved around.
 */
public class ItemListPanel extends BaseScreen {

    public int firstVisibleRow;   // top item on screen
    public int topPadding = 0;
    public int rowHeight;
    public int selectedIndex;
    public int visibleRows;

    private String title;         // shown when the list is empty
    private Image bookmarkIcon;
    private boolean bookmarkMode; // toggles bookmark-folder rendering
    private boolean showAll;      // also show bookmarks that are hidden otherwise
    private boolean compactMode;  // keep the row above the selection visible
    public boolean needsRedraw;   // flash the scrollbar briefly on scroll
    public long lastFlashTime = -1;
    private IntPairCallback listener;
    public Vector items;          // items: String / String[] / BookmarkItem
    public int dragStartY = -1;   // -1 when not dragging
    public boolean dragging;      // latched while the pointer is being dragged

    public ItemListPanel(Vector items, IntPairCallback listener, String title) {
        this.items = items;
        this.listener = listener;
        this.title = title;
    }

    public ItemListPanel(Vector items, IntPairCallback listener, String title,
                         boolean showFolders) {
        this(items, listener, title);
        this.compactMode = true;
    }

    public ItemListPanel(Vector items, IntPairCallback listener, String title,
                         boolean bookmarkMode, boolean showAll) {
        this(items, listener, title);
        this.bookmarkMode = bookmarkMode;
        this.showAll = showAll;
        if (bookmarkMode) {
            this.bookmarkIcon = ByteUtil.loadImage("/bookmark.png");
        }
    }

    /**
     * Touch driver: press selects & arms a drag, move scrolls, release
     * on the selected row without any drag in between activates it.
     */
    public void onInput(MessageEvent e) {
        // Number of display rows; in bookmark mode without showAll it counts only non-hidden
        // items, so it can be smaller than items.size().
        int total = toDisplayIndex(items.size() - 1) + 1;
        if (260 == e.getEventType()) {
            if (e.arg2 > bounds.y + topPadding) {
                int row;
                // The pressed row is the offset below the padded top, minus Ui.alignCenter,
                // divided by rowHeight; e.g. 50 px below the padding with rowHeight 20 and no
                // alignCenter gives row 2.
                if ((row = (e.arg2 - bounds.y - UiDraw.alignCenter - topPadding) / rowHeight) < visibleRows
                        && firstVisibleRow + row < total) {
                    selectedIndex = firstVisibleRow + row;
                    // Arms the drag; move events measure their distance from this y.
                    dragStartY = e.arg2;
                    super.display.requestRepaint();
                }
                return;
            }
        } else {
            if (261 == e.getEventType()) {
                // Moves shorter than one row are ignored, so small jitter neither scrolls nor
                // counts as a drag.
                if (Math.abs(e.arg2 - dragStartY) >= rowHeight) {
                    dragging = true;
                    if (total > visibleRows) {
                        // Dragging the pointer upward gives a positive count and scrolls down;
                        // e.g. 45 px up with rowHeight 20 scrolls 2 rows.
                        int rows = (dragStartY - e.arg2) / rowHeight;

                        // scroll by the number of rows dragged
                        firstVisibleRow += rows;
                        // Re-anchors at the current position so the next move scrolls only by the
                        // new distance.
                        dragStartY = e.arg2;
                        clampScroll();
                        needsRedraw = true;
                        super.display.requestRepaint();
                        return;
                    }
                }
            } else if (262 == e.getEventType()) {
                // A release inside the top padding activates nothing but still disarms the drag.
                if (e.arg2 <= bounds.y + topPadding) {
                    dragStartY = -1;
                    dragging = false;
                    return;
                }
                // Activation needs no drag since the press and a release on the same row that the
                // press selected.
                if (!dragging
                        && (e.arg2 - bounds.y - UiDraw.alignCenter - topPadding) / rowHeight
                        == selectedIndex - firstVisibleRow) {
                    this.requestClose();
                }
                // Disarms the drag.
                dragStartY = -1;
                dragging = false;
            }
        }
    }

    /**
     * Scroll offset can be at most (total items - visible rows).
     */
    public final void clampScroll() {
        // Clamping works in display rows, not raw item indices, so hidden bookmarks do not count
        // toward the scroll range.
        int totalVisible = toDisplayIndex(items.size() - 1) + 1;
        if (firstVisibleRow + visibleRows > totalVisible) {
            // Can go negative when all rows fit on screen; the next check then pins it to 0.
            firstVisibleRow = totalVisible - visibleRows;
        }
        if (firstVisibleRow < 0) {
            firstVisibleRow = 0;
        }
    }

    /**
     * Keyboard navigation. Returns true if the key was handled.
     */
    public final boolean handleKeyEvent(MessageEvent e) {
        // handled and activated are tracked separately: activation alone still returns true and
        // repaints, but does not flash the scrollbar.
        int handled = 1;
        int activated = 0;
        if (e.getEventType() == 257) {
            // position 8 or key 53 (without soft keys) activates the selection
            if (e.arg2 == 8
                    || (!AppConfig.hasSoftKeys && e.arg1 == 53)) {
                this.requestClose();
                activated = 1;
            }
            int code;
            // The key code is mapped first; only when it has no mapping is the position value
            // tried.
            if ((code = Theme.lookupKeyCode(e.arg1)) == -1) {
                code = Theme.lookupKeyCode(e.arg2);
            }

            switch (code) {
                case 20:
                    // page up
                    selectedIndex -= this.visibleRows;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }

                    this.setSelected(selectedIndex);
                    break;
                case 19:
                    // page down
                    if (this.items.size() > 0) {
                        selectedIndex += this.visibleRows;
                        // code is reused here to hold the last display index.
                        code = this.toDisplayIndex(this.items.size() - 1);
                        if (selectedIndex > code) {
                            selectedIndex = code;
                        }

                        this.setSelected(selectedIndex);
                    }
                    break;
                case 22:
                    // jump to start
                    this.setSelected(0);
                    break;
                case 21:
                    // jump to end
                    this.scrollToBottom();

                    super.display.requestRepaint();
                    break;
                case 23: // up
                case 25:
                    // Up from the first row wraps to the last one.
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else if (this.items.size() > 0) {
                        selectedIndex = this.toDisplayIndex(this.items.size() - 1);
                    }
                    this.setSelected(selectedIndex);
                    break;
                case 24: // down
                case 26:
                    code = this.toDisplayIndex(this.items.size() - 1);
                    // Down from the last row wraps to the first; with an empty list the last index
                    // is -1, so this sets 0.
                    if (selectedIndex < code) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                    this.setSelected(selectedIndex);
                    break;
                default:
                    handled = 0;
                    break;
            }

            if (handled != 0) {
                needsRedraw = true;
            }

            if (handled != 0 || activated != 0) {
                super.display.requestRepaint();
            }
        } else {
            handled = 0;
        }

        // was it one of our keys?
        if (handled == 0 && activated == 0) {
            return false;
        }

        return true;
    }

    public final void scrollToTop() {
        this.setSelected(0);
    }

    public final void scrollToBottom() {
        int i;

        if ((i = this.items.size()) > 0) {
            // The +1 and -1 cancel out; this selects the last display row.
            this.setSelected(this.toDisplayIndex(i - 1) + 1 - 1);
        }
    }

    public final int getSelectedIndex() {
        return this.toItemIndex(selectedIndex);
    }

    public final int getScrollOffset() {
        return firstVisibleRow;
    }

    public final int getVisibleRows() {
        return visibleRows;
    }

    public void setBounds(Rect bounds) {
        this.bounds = new Rect(bounds);
        // Rows are the font height plus 4 pixels of spacing.
        rowHeight = Theme.getActiveFont().getHeight() + 4;
        visibleRows = this.bounds.height / this.rowHeight;
        // When every item fits there is no padding; otherwise the leftover height is split evenly
        // above and below.
        if (this.items == null || this.visibleRows >= this.items.size()) {
            topPadding = 0;
            return;
        }

        topPadding = (this.bounds.height - this.rowHeight * this.visibleRows) / 2;
    }

    public void removeSelected() {
        // The display index is turned into an item index before removal, since hidden bookmarks
        // may sit in between.
        int itemIndex = this.toItemIndex(selectedIndex);
        if (bookmarkMode) {
            // In bookmark mode the item and its whole group go, not a single element.
            this.removeGroup(itemIndex);
        } else {
            this.items.removeElementAt(itemIndex);
        }

        int lastIndex = this.toDisplayIndex(this.items.size() - 1);
        if (selectedIndex > lastIndex) {
            // Keeps the selection on the new last row after removing from the end; with an empty
            // list this yields -1.
            selectedIndex = lastIndex;
        }

        this.clampScroll();
    }

    public void requestClose() {
        // send command 114 to the listener
        this.listener.onValuesChanged(114, -1);
    }

    public void paint(Graphics g) {
        // An empty list draws only the title text.
        if (this.items.size() == 0) {
            g.setColor(Theme.palette[1]);
            Theme.drawText(this.title, bounds.x + 4, bounds.y, 20, g);
            return;
        }

        // save the 'local' clip region
        Rect clip = ByteUtil.getClip(g);
        int rowCount = 0;
        g.setFont(Theme.getActiveFont());
        int lineHeight = Theme.getActiveFont().getHeight();

        //---render with scroll---
        if (this.items.size() > 0) {
            for (int i = 0; i < this.items.size(); i++) {
                byte type = 0;       // bookmark row type for icon lookup
                int iconStyle = 0;    // icon subtype within the strip

                // calc the item's row relative to the first visible item's
                int row;

                // Items are walked in storage order; their display row decides visibility, so
                // hidden bookmarks map onto the same row as their visible neighbour and are
                // skipped below by having no text.
                if ((row = this.toDisplayIndex(i)) < firstVisibleRow) {
                    continue;
                }

                // past the last visible row -> stop
                if (row - firstVisibleRow >= visibleRows) {
                    break;
                }
                row -= firstVisibleRow; // translate to onscreen row
                int indentPerLevel = 0;   // indent is cumulative while walking up

                //---get the item text (string, folder bar or site entry)---
                String text = null;    // label text for the row
                String countSuffix = null;
                int iconW = 0;       // set to icon width if an icon is drawn
                Object item = this.items.elementAt(i);
                if (item instanceof String) {
                    text = (String) item;
                } else if (item instanceof String[]) {
                    String[] s = (String[]) item;
                    // For a string pair the first entry is the label, falling back to the second
                    // when it is null or empty.
                    if ((text = s[0]) == null || text.length() == 0) {
                        text = s[1];
                    }
                } else if (item instanceof BookmarkItem) {
                    BookmarkItem bi = (BookmarkItem) item;
                    int n;

                    // check visibility filter
                    if (this.showAll || !DataCleaner.hasVisibleAncestor(bi)) {
                        text = bi.name;
                        if (bi.type == 2) {
                            int count = 0;
                            // Counts plain bookmarks (type 1) in the folder's group, which follows
                            // the folder directly in the vector.
                            for (int j = i + 1; j < this.items.size(); j++) {
                                BookmarkItem next = (BookmarkItem) this.items.elementAt(j);
                                if (!DataCleaner.isAncestor(bi.id, next)) break;
                                if (next.type == 1)
                                    count++;
                            }
                            if (!this.showAll) {
                                countSuffix = "(" + count + ")";
                            }

                        }
                        n = bi.parentId;
                        // With showAll every item except id 0 gets one extra level of indent.
                        if (this.showAll && bi.id != 0) {
                            indentPerLevel += 10;
                        }
                        // walk up until parent = 0, or to a parent not in the list

                        while (n > 0) {
                            int k = 0, size = this.items.size();
                            for (; k < size; k++) {
                                BookmarkItem parent;
                                if ((n == (parent = (BookmarkItem) this.items.elementAt(k)).id)) {
                                    n = parent.parentId;
                                    break;
                                }
                            }
                            if (k == size) {
                                break;
                            }
                            indentPerLevel += 10;
                        }
                        if ((type = bi.type) == 2) {
                            // Selects the icon frame from the strip: frame 2 when showAll or a
                            // folder, else frame 1. Non-folder rows keep frame 0.
                            iconStyle = this.showAll ? 2 : bi.isFolder ? 2 : 1;
                        }
                    }
                }
                // if no text to draw continue
                if (text == null || text.length() == 0) continue;
                // if we have an icon
                if (type != 0) {
                    iconW = 14;
                }
                int leftMargin = 6 + bounds.x;
                int listWidth = bounds.width - 8 - 5;
                int rowH = this.rowHeight;
                int rowTop = bounds.y + topPadding;
                int rowY = rowTop + row * this.rowHeight;
                int lineThickness = lineHeight;
                int textY = rowY + (rowH - lineThickness) / 2; // text vertical middle pos
                // Text starts after the margin, the indent and the icon; e.g. x 0, indent 20, icon
                // 14 gives 42.
                int infoX = leftMargin + 2 + indentPerLevel + iconW;
                if (selectedIndex == row + firstVisibleRow) {
                    // Each row is clipped to its own box so long text and the highlight cannot
                    // spill into neighbours.
                    g.setClip(leftMargin, rowY, listWidth, rowH);
                    UiDraw.fillHighlight(leftMargin, rowY, listWidth,
                            rowH,
                            g);
                    g.setColor(Theme.palette[2]);
                } else {
                    // reset clip region
                    g.setClip(leftMargin, rowY, listWidth, rowH);
                    g.setColor(Theme.palette[1]);
                }

                // render the icon
                if (type != 0) {
                    int iconX = (infoX - iconW) - 2;
                    int iconY = rowY + ((rowH - iconW) / 2);
                    UiDraw.drawImageClipped(this.bookmarkIcon, iconX, iconY,
                            iconW * iconStyle, 0, iconW, iconW, g);
                }

                int trailingWidth = 0;
                // calc the size of the trailing string
                if (countSuffix != null) {
                    trailingWidth = Theme.getActiveFont().stringWidth(countSuffix);
                }
                // The width left for text subtracts indent, icon and the count suffix, so the
                // suffix is never cut off.
                String label = ByteUtil.fitText(
                        text,
                        listWidth - indentPerLevel - iconW - trailingWidth,
                        g.getFont(),
                        AppConfig.getDefaultCharSize());
                if (countSuffix != null) {
                    label = label + countSuffix;
                }

                // render the text
                Theme.drawText(label, infoX, textY, 20, g);
                // Restores the panel clip before the next row sets its own.
                g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
            }
            //---render the scrollbar---
            rowCount = this.toDisplayIndex(this.items.size() - 1) + 1;
            // The thumb stays visible for more than 500 ms after the first repaint that shows it,
            // then is hidden until the next scroll.
            if (needsRedraw) {
                UiDraw.drawScrollThumb(
                        this.firstVisibleRow * this.rowHeight,
                        rowCount * this.rowHeight + 2 * topPadding,
                        bounds.x + bounds.width,
                        bounds.y,
                        bounds.height, g);

                // Asks for a repaint about 500 ms later, which hides the thumb again.
                super.display.requestRepaint();

                long currentTime = System.currentTimeMillis();
                if (lastFlashTime == -1) {
                    lastFlashTime = currentTime;
                } else {
                    // reset after 500ms
                    if (currentTime - lastFlashTime > 500) {
                        lastFlashTime = -1;
                        needsRedraw = false;
                    }
                }
            }

        }

        // restore the 'global' clip region
        g.setClip(clip.x, clip.y, clip.width, clip.height);
    }
    public final int toDisplayIndex(int index) {
        int result = index;
        if (bookmarkMode && !showAll) {
            // Starts at -1 so the first visible item maps to 0; an index whose items are all
            // hidden also gives -1.
            result = -1;

            // count visible items up to this index
            for (int k = 0; k <= index; k++) {
                BookmarkItem b = (BookmarkItem) items.elementAt(k);

                // if not hidden
                if (!DataCleaner.hasVisibleAncestor(b)) {
                    result++;
                }
            }
        }
        // without the visibility filter the index is unchanged
        return result;
    }
    /**
     * Inverse of toDisplayIndex: returns the index of the (index+1)-th non-hidden item, or
     * items.size() when there are not that many.
     */
    private int toItemIndex(int index) {
        int i = index;

        // bookmark mode without showAll: translate the visible index into the real item index
        if (bookmarkMode && !showAll) {
            int k = 0;
            int j;

            for (j = 0; j < this.items.size(); j++) {


                // if not hidden
                if (!DataCleaner
                        .hasVisibleAncestor(
                                (BookmarkItem) this.items
                                        .elementAt(j))) {
                    if (++k == index + 1) {
                        return j;
                    }
                }
            }

            return j;
        }

        return i;
    }

    // move the current item up one position
    public final boolean moveUp() {

        // if there are no items OR the current item position is already at zero, return false
        if (this.items.size() <= 0 || selectedIndex <= 0) {
            return false;
        }

        // convert virtual index to the actual index in the vector
        int itemIndex = this.toItemIndex(selectedIndex);
        int previousIndex = this.toItemIndex(selectedIndex - 1);

        // get the item one in front of the current item
        Object item = this.items.elementAt(previousIndex);

        // bookmark mode needs more precise code to determine where group boundaries start and end
        if (bookmarkMode) {
            // get the current bookmarkitem
            BookmarkItem currentItem = (BookmarkItem) this.items.elementAt(itemIndex);
            BookmarkItem bookmarkItem = currentItem;
            int i = itemIndex - 1;

            // walk backwards to the nearest item with the same parent as the current item
            while (i >= 0
                    && (bookmarkItem = (BookmarkItem) this.items.elementAt(i)).parentId != currentItem.parentId) {
                i--;
            }
            // The first child of a folder has no earlier sibling and stays where it is.
            if (i < 0) {
                return false;
            }

            // move the item(s)
            this.moveItems(itemIndex, i);

            // recompute the virtual index by locating the current item
            selectedIndex = this.toDisplayIndex(this.items.indexOf(currentItem));
        } else {
            // simple common case - just swap the items
            this.items.setElementAt(this.items.elementAt(selectedIndex), selectedIndex - 1);
            this.items.setElementAt(item, selectedIndex);
            selectedIndex--;
        }

        // change the scroll position
        this.setSelected(selectedIndex);
        return true;
    }

    /**
     * Moves the group that starts at index i (the item and the entries after it in the same group)
     * so it begins at index j, by copying it there first and then deleting the originals.
     */
    public final void moveItems(int i, int j) {

        // get current vector size
        int oldSize = this.items.size();
        int target = j;
        int start = i;

        // get the current item
        Object item = this.items.elementAt(i);
        // When the target lies before the source, each insert pushes the source items one place
        // further, so k must skip an extra step.
        int shiftsSource = i > j ? 1 : 0; // inserting before the source shifts it further each time
        for (int k = i; k < this.items.size(); k++) {
            BookmarkItem bookmarkItem = (BookmarkItem) this.items.elementAt(k);

            // stop at the first item outside the moved group
            if (k != start && !DataCleaner.isAncestor(((BookmarkItem) item).id, bookmarkItem)) {
                break;
            }

            // insert and continue to next
            this.items.insertElementAt(bookmarkItem, target);
            target++;

            // the source moved one further because of the insert
            if (shiftsSource != 0) k++;

        }

        // moved upwards?
        if (i > j) {
            // bump by difference (= amount of inserted items)
            i += this.items.size() - oldSize;
        }

        // remove the 'old' group
        this.removeGroup(i);
    }

    /**
     * Removes the item at i and the following entries in its group; does nothing outside bookmark
     * mode.
     */
    private void removeGroup(int i) {

        // only available in bookmarkmode
        if (bookmarkMode) {

            // get the current bookmarkitem
            BookmarkItem parent = (BookmarkItem) items.elementAt(i);

            // collect all indexes belonging to the group
            Vector indexes = new Vector();
            indexes.addElement(new Integer(i));

            for (int k = i + 1; k < items.size(); k++) {
                BookmarkItem nextItem = (BookmarkItem) items.elementAt(k);

                // break on the first item outside the group
                if (!DataCleaner.isAncestor(parent.id, nextItem)) break;

                indexes.addElement(new Integer(k));
            }

            // then in reverse order
            for (int k = indexes.size() - 1; k >= 0; k--) {
                // remove item
                items.removeElementAt(((Integer) indexes.elementAt(k)).intValue());
            }
        }
    }

    // move the current item down one position
    public final boolean moveDown() {

        // calc virtual end index
        int maxIndex = this.toDisplayIndex(this.items.size() - 1);

        // not at end yet?
        if (this.items.size() <= 0 || selectedIndex >= maxIndex) {
            return false;
        }

        // Read by raw selectedIndex; only used in the non-bookmark branch, where that matches the
        // item index.
        Object item = this.items.elementAt(selectedIndex + 1);

        // bookmark 'extra' handling
        if (bookmarkMode) {

            // convert virtual index to 'real' index
            int itemIndex = this.toItemIndex(selectedIndex);

            //get current item
            BookmarkItem currentItem = (BookmarkItem) this.items.elementAt(itemIndex);
            int i = itemIndex + 1;

            // look for the next sibling
            while (i < this.items.size()) {

                // get next item
                BookmarkItem bookmarkItem;

                // same parent?
                if ((bookmarkItem = (BookmarkItem) this.items.elementAt(i)).parentId == currentItem.parentId) {

                    // extend over the sibling's group
                    for (int j = i + 1; j < this.items.size(); j++) {

                        // get next item
                        BookmarkItem member = (BookmarkItem) this.items.elementAt(j);

                        // if not in the group, then break loop
                        if (!DataCleaner.isAncestor(bookmarkItem.id, member)) {
                            break;
                        }

                        // set as last member so far
                        i = j;
                    }
                    break;
                }

                i++;
            }
            // The last child of a folder has no later sibling and stays where it is.
            if (i == this.items.size()) {
                return false;
            }

            // move the items
            this.moveItems(itemIndex, i + 1);

            // determine new item position
            selectedIndex = this.toDisplayIndex(this.items.indexOf(currentItem));
        } else {

            // just swap the items
            this.items.setElementAt(this.items.elementAt(selectedIndex), selectedIndex + 1);
            this.items.setElementAt(item, selectedIndex);
            selectedIndex++;
        }

        // set new position
        setSelected(selectedIndex);
        return true;
    }

    // move the current item to the top of the vector
    public final boolean moveToTop() {

        // if bookmarkmode
        if (bookmarkMode) {

            // locate the parent item
            int itemIndex = this.toItemIndex(selectedIndex);
            BookmarkItem item = (BookmarkItem) this.items.elementAt(itemIndex);
            // Stays -1 when the parent is not found above, so the group goes to index 0.
            int j = -1;
            for (int i = itemIndex - 1; i >= 0; i--) {

                // use parent to identify
                BookmarkItem bookmarkitem;
                if ((bookmarkitem = (BookmarkItem) this.items.elementAt(i)).id == item.parentId) {
                    j = i;
                    break;
                }
            }
            // move the items
            this.moveItems(itemIndex, j + 1);

            // determine new item position
            setSelected(this.toDisplayIndex(this.items.indexOf(item)));
            return true;
        }

        // if not already at top
        if (this.items.size() > 0 && selectedIndex > 0) {
            Object item = this.items.elementAt(selectedIndex);

            // remove it
            this.items.removeElementAt(selectedIndex);

            // and insert at the beginning of the vector
            this.items.insertElementAt(item, 0);
            this.setSelected(0);
            return true;
        }
        return false;

    }

    // move the current item to the bottom of the vector
    public final boolean moveToBottom() {
        if (bookmarkMode) {
            int itemIndex = toItemIndex(selectedIndex);
            BookmarkItem bookmarkitem = (BookmarkItem) this.items.elementAt(itemIndex);
            // The target is one past the last item of the parent's group as reported by
            // BookmarkUtil.lastInGroup.
            moveItems(itemIndex, DataCleaner.findParentIndex((bookmarkitem).parentId, false) + 1);
            setSelected(toDisplayIndex(this.items.indexOf(bookmarkitem)));
            return true;
        }
        if (this.items.size() > 0 && selectedIndex < this.items.size() - 1) {

            // store item
            Object item = this.items.elementAt(selectedIndex);

            // remove from current position
            this.items.removeElementAt(selectedIndex);

            // and add at end of the vector
            this.items.addElement(item);

            //retrieve new size of vector
            int size;

            // jump to end of the vector
            if ((size = this.items.size()) > 0) {
                setSelected(size - 1);
            }

            return true;
        }

        return false;
    }

    // select a row and scroll it into view
    public final void setSelected(int i) {

        // update
        this.selectedIndex = i;

        // if current position is above the screen, scroll up to it
        if (firstVisibleRow > i) {
            firstVisibleRow = i;
        }

        // if current position is below the screen, scroll down to it
        if (i >= this.firstVisibleRow + this.visibleRows) {
            // Puts the selection on the bottom row; compact mode scrolls one more so the row below
            // stays visible.
            firstVisibleRow = i - this.visibleRows + 1;
            if (compactMode) {
                this.firstVisibleRow++;
            }
        }

        // keep the row above the selection visible
        if (compactMode) {
            keepSelectionVisible();
        }
        // Clamping runs last so the adjustments above cannot leave the offset outside the valid
        // range.
        clampScroll();
    }

    public final int getPadding() {
        return topPadding;
    }

    // keep the row above the selection visible
    public final void keepSelectionVisible() {
        // Scrolls one row up when the selection sits at the top, keeping its predecessor visible.
        if (selectedIndex != 0 && firstVisibleRow >= selectedIndex) {
            firstVisibleRow = selectedIndex - 1;
        }
    }
}
