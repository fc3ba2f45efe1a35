/*
 * Shows BrowserPage.entries as a flat list of FileDownloader rows in two groups. rebuildItems lays
 * out a status -1 header, the entries whose status is not 3, a status -2 header, and then the
 * status-3 entries; each group is listed only while its static open flag is set. onInput turns
 * pointer press, drag and release into selection and row scrolling, and a tap release into
 * requestClose, which moves the selected entry's status on or toggles a group. paint lays the rows
 * out with the static heights, which refreshLayout recomputes when the font size setting changes.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grouped/collapsible list view. Renders DownloadRequest entries under two section headers.
 * Supports expand/collapse groups and ItemListPanel-style navigation.
 */
public final class GroupedList extends ItemListPanel {

    private BrowserPage screen;

    /**
     * Shared by every instance. The open flags outlive a list, so a new list keeps the previous
     * expand state.
     */
    public static int itemRowHeight;  // per-item row height
    public static int headerRowHeight;  // header row height
    public static boolean firstGroupOpen;  // first group expand state
    public static boolean secondGroupOpen;  // second group expand state

    /**
     * Equals twice the font height minus 8. It trims the row count in updatePageCount, shortens
     * the scroll thumb length and feeds the bottom-scroll check in onInput.
     */
    private static int padding;
    /**
     * Holds the font size setting the static sizes were computed for; refreshLayout compares it
     * with AppConfig.fontSizeSetting.
     */
    private static byte layoutStamp;

    // Initialize sizes
    static {
        // With a 12-pixel font, items are 8 + 24 = 32 pixels, headers 12 + 12 = 24 and padding 2 *
        // 8 = 16.
        itemRowHeight = 8 + (Theme.getActiveFont().getHeight() << 1);
        headerRowHeight = 12 + Theme.getActiveFont().getHeight();
        padding = 2 * (Theme.getActiveFont().getHeight() - 4);
        layoutStamp = AppConfig.fontSizeSetting;
    }

    /**
     * Full pixel height of the list, set by rebuildItems.
     */
    public int contentHeight;

    public GroupedList(BrowserPage screen) {
        super(null, screen, "", true);
        this.screen = screen;

        if (super.items == null)
            super.items = new Vector();
        if (BrowserPage.entries.size() != 0) {
            Object entryArray[] = new Object[BrowserPage.entries.size()];
            BrowserPage.entries.copyInto(entryArray);
            for (int i = 0; i < entryArray.length; ++i)
                super.items.addElement(entryArray[i]);
        }
        // rebuildItems copies the entries into its own group vectors before clearing items, so
        // passing items itself regroups them under the two headers.
        rebuildItems(super.items);

        // Row math divides by rowHeight, so it is the item height; the shorter header rows are
        // corrected for separately.
        rowHeight = itemRowHeight;
    }

    /**
     * Copies the rectangle, recounts the rows that fit, and returns the view and selection to the
     * top.
     */
    public final void setBounds(Rect bounds) {
        this.bounds = new Rect(bounds);
        updatePageCount();
        this.firstVisibleRow = 0;
        this.selectedIndex = 0;
    }

    /**
     * Does nothing unless the font size setting differs from layoutStamp; on a change it
     * recomputes the sizes and row counts and resets scroll and selection to the top.
     */
    public final void refreshLayout() {
        if (layoutStamp != AppConfig.fontSizeSetting) {
            itemRowHeight = 8 + (Theme.getActiveFont().getHeight() << 1);
            headerRowHeight = 12 + Theme.getActiveFont().getHeight();
            padding = 2 * (Theme.getActiveFont().getHeight() - 4);
            rowHeight = itemRowHeight;
            this.visibleRows = this.bounds.height / rowHeight;
            updatePageCount();
            this.firstVisibleRow = 0;
            this.selectedIndex = 0;
            layoutStamp = AppConfig.fontSizeSetting;
        }
    }

    public final void onInput(MessageEvent event) {
        // Sums the pixel height of every row above the second header. Headers count headerRowHeight
        // and items count itemRowHeight.
        int cumHeight = 0;
        for (int i = 0; i < super.items.size(); i++) {
            FileDownloader dr = (FileDownloader) super.items.elementAt(i);
            if (dr.status == -2) break;
            if (dr.status == -1) cumHeight += headerRowHeight;
            else cumHeight += itemRowHeight;
        }

        int adjustedY;
        // Headers are shorter than rowHeight, so the tap y is raised by the height difference once
        // for each header above it, or twice past the second header. The shift binds looser than
        // the minus, so this branch doubles the difference. With items 32 and headers 24 it adds
        // 16 instead of 8.
        if (event.arg2 + (firstVisibleRow * itemRowHeight) > cumHeight) {
            adjustedY = event.arg2 - UiDraw.alignCenter - topPadding + ((itemRowHeight - headerRowHeight << 1));
        } else {
            adjustedY = event.arg2 - UiDraw.alignCenter - topPadding + (itemRowHeight - headerRowHeight);
        }

        if (260 == event.getEventType()) {
            // Pointer pressed; ignore taps in the top padding
            if (event.arg2 > topPadding) {
                int tapRow;
                // One row beyond visibleRows is accepted because paint draws a partial extra row.
                // For example, adjustedY 70 with rowHeight 32 gives row 2; with firstVisibleRow 3,
                // row 5 is selected.
                if ((tapRow = adjustedY / rowHeight) <= visibleRows &&
                        firstVisibleRow + tapRow < super.items.size()) {
                    selectedIndex = firstVisibleRow + tapRow;
                    // Stored so a drag measures from the press point and a release can tell a tap
                    // from a drag.
                    dragStartY = event.arg2;
                    display.repaint();
                }
            }
        }
        else if (261 == event.getEventType()) {
            // Pointer dragged
            if (Math.abs(event.arg2 - dragStartY) >= rowHeight) {
                dragging = true;
                // A list that fits never scrolls. The delta truncates: a drag from y 200 to 130
                // with 32-pixel rows moves 2 rows, and the 6 leftover pixels are lost when
                // dragStartY resets.
                if (super.items.size() > visibleRows) {
                    // Scroll by the number of rows dragged
                    int scrollDelta = (dragStartY - event.arg2) / rowHeight;
                    // Dragging upward, where event.arg2 is less than dragStartY, gives a positive
                    // delta and scrolls toward later rows.
                    firstVisibleRow += scrollDelta;
                    // Block the scroll if more than end of virtual list reached
                    if (firstVisibleRow + visibleRows > super.items.size())
                        firstVisibleRow = super.items.size() - visibleRows;
                    // At the bottom, paint still draws visibleRows + 1 rows. If the bounds plus
                    // twice the padding exceed that many item rows, the view steps back one so the
                    // extra slot shows an item. For example, height 200, padding 16, rows 32 and
                    // visibleRows 5 give 232 - 192 = 40 > 0.
                    if (firstVisibleRow + visibleRows == super.items.size())
                        if (bounds.height + (2 * padding) -
                                ((visibleRows + 1) * itemRowHeight) > 0)
                            firstVisibleRow--;
                    // Clamp to the top
                    if (firstVisibleRow < 0) firstVisibleRow = 0;
                    // Later drag events measure from here, so each event scrolls only by its own
                    // movement.
                    dragStartY = event.arg2;
                    display.repaint();
                    // Keeps the scroll thumb painted until paint's 500 ms timer clears it.
                    needsRedraw = true;
                }
            }
        }
        else if (262 == event.getEventType()) {
            // Pointer released
            if (!dragging)
                if (adjustedY / rowHeight == selectedIndex - firstVisibleRow) {
                    // Only a tap released on the row it selected opens that row; releasing
                    // anywhere else keeps the selection without acting.
                    keepSelectionVisible();
                    requestClose();
                }
            dragStartY = -1;
            dragging = false;
        }
    }

    /**
     * Acts on the selected row by its status. Status 0 and 1 add a chunkSize step and become 2,
     * and 1 also aborts the screen's request. Status 2 becomes 3 once all bytes arrived, otherwise
     * 0. Headers toggle their group, 3 notifies the controller, and 4 resets the screen's current
     * entry. Every case that does not return, unknown statuses included, ends with fetchNext and a
     * repaint.
     */
    public final void requestClose() {
        FileDownloader dr = (FileDownloader) super.items.elementAt(selectedIndex);
        if (dr.status == 1) {
            dr.chunkSize++;
            dr.status = 2;
            screen.abortRequest();
            display.repaint();
        } else if (dr.status == 0) {
            dr.chunkSize++;
            dr.status = 2;
        } else if (dr.status == 2) {
            // The non-zero check keeps an entry of unknown size from counting as complete, since 0
            // equals 0.
            if (dr.downloadBytes == dr.totalBytes && dr.totalBytes != 0) {
                dr.status = 3;
                // A status-3 entry moves to the second group, so the list is regrouped from the
                // shared entries.
                rebuildItems(BrowserPage.entries);
                display.repaint();
            } else {
                dr.status = 0;
            }
        } else if (dr.status == -1) {
            // Toggle first group
            firstGroupOpen = !firstGroupOpen;
            rebuildItems(BrowserPage.entries);
            display.repaint();
            // Header toggles return early so fetchNext is not called.
            return;
        } else if (dr.status == -2) {
            // Toggle second group
            secondGroupOpen = !secondGroupOpen;
            rebuildItems(BrowserPage.entries);
            display.repaint();
            return;
        } else if (dr.status == 3) {
            screen.controller.onValuesChanged(194, -1);
            return;
        } else if (dr.status == 4) {
            screen.resetCurrent();
        }

        screen.fetchNext();
        display.repaint();
    }

    public final void paint(Graphics g) {
        // Sums the row heights above firstVisibleRow, with headers at header height; the total
        // positions the scroll thumb.
        int paintedHeight = 0;

        if (super.items.size() > 0) {
            for (int i = 0; i < super.items.size(); i++) {
                FileDownloader dr = (FileDownloader) super.items.elementAt(i);

                if (firstVisibleRow > i) {
                    if (dr.status == -1 || dr.status == -2)
                        paintedHeight += headerRowHeight;
                    else
                        paintedHeight += rowHeight;
                }

                if (i < firstVisibleRow || i - firstVisibleRow >= visibleRows + 1)
                    continue;

                int rowOffset = i - firstVisibleRow;
                // Gives y from the list top, counting one header above a row, or two for status-3
                // rows in the second group. For offset 3 with header 24 and item 32, status 0
                // gives 24 + 64 = 88 and status 3 gives 48 + 32 = 80; the first header stays at 0.
                int rowY = 0;
                if (dr.status != -1) {
                    if (dr.status == 3)
                        rowY += (headerRowHeight << 1) + (itemRowHeight * (rowOffset - 2));
                    else
                        rowY += headerRowHeight + (itemRowHeight * (rowOffset - 1));
                }

                // partial sub header paint
                if (i == firstVisibleRow + 1) {
                    // Moves the thumb on when the second visible row starts above a full row. For
                    // example, a status-3 row at offset 1 has rowY 48 - 32 = 16, so paintedHeight
                    // grows by 16.
                    if (dr.status == -2) {
                        if (rowY < headerRowHeight)
                            paintedHeight += headerRowHeight - rowY;
                    } else {
                        if (rowY < rowHeight && rowY != headerRowHeight)
                            paintedHeight += rowHeight - rowY;
                    }
                }

                // The selection is shown only while the screen reports it can scroll.
                boolean isSelected  = selectedIndex == i && screen.canScroll();
                boolean isOdd       = i % 2 == 1;

                // Pick the status icon for the row
                Image icon = null;
                // Headers and unknown statuses keep slot 0, the same slot as status 3.
                int iconIndex = 0;
                if (dr.status == 0) {
                    iconIndex = 4;
                } else if (dr.status == 1) {
                    iconIndex = 1;
                } else if (dr.status == 2) {
                    iconIndex = 3;
                } else if (dr.status == 3) {
                    iconIndex = 0;
                } else if (dr.status == 4) {
                    iconIndex = 2;
                }
                if (BrowserPage.icons != null) {
                    icon = BrowserPage.icons[iconIndex];
                }
                int rowH = itemRowHeight;
                if (dr.status == -2 || dr.status == -1) {
                    rowH = headerRowHeight;
                }
                UiDraw.drawFileItem(g, dr.fileName, dr.downloadBytes, dr.totalBytes, isSelected, rowY,
                        bounds.width, rowH, icon, dr);
            }
        }

        // The thumb length is every row at item height less the padding. The timer starts at the
        // first paint that sees needsRedraw; the first paint more than 500 ms later resets it and
        // hides the thumb.
        if (needsRedraw) {
            UiDraw.drawScrollThumb(paintedHeight,
                    super.items.size() * rowHeight - padding, bounds.width, 0, bounds.height, g);
            screen.refreshDisplay();

            long now = System.currentTimeMillis();
            if (lastFlashTime == -1L)
                lastFlashTime = now;
            else if (now - lastFlashTime > 500L) {
                lastFlashTime = -1L;
                needsRedraw = false;
            }
        }
    }

    /**
     * Removes screen.activeEntry, not the row at selectedIndex, from the shown items. It then
     * deletes only the first shared entry with the same fileName.
     */
    public final void removeSelected() {
        FileDownloader nonGroupEntry = screen.activeEntry;
        super.items.removeElement(nonGroupEntry);
        for (int i = 0; i < BrowserPage.entries.size(); i++) {
            FileDownloader dr = (FileDownloader) BrowserPage.entries.elementAt(i);
            if (dr.fileName.equals(nonGroupEntry.fileName)) {
                BrowserPage.entries.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Returns null when the list is empty or the selected index is -1.
     */
    public final Object getSelectedItem() {
        return super.items.size() != 0 && getSelectedIndex() != -1 ? super.items.elementAt(getSelectedIndex()) : null;
    }

    public final int getItemCount() {
        return super.items.size();
    }

    /**
     * A null source leaves the items unchanged. Each header carries its group's full entry count
     * in mode, even while the group is collapsed.
     */
    public final void rebuildItems(Vector entries) {
        if (entries == null) return;

        Vector downloads = new Vector();
        Vector uploads = new Vector();
        int numDownloads = 0;
        int numUploads = 0;
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            FileDownloader dr = (FileDownloader) e.nextElement();
            // Header rows already in the source are skipped, so regrouping items itself adds no
            // duplicate headers.
            if (dr.status != -1 && dr.status != -2) {
                if (dr.status == 3) {
                    uploads.addElement(dr);
                    numUploads++;
                } else {
                    downloads.addElement(dr);
                    numDownloads++;
                }
            }
        }

        if (super.items == null) return;
        super.items.removeAllElements();

        FileDownloader dr = new FileDownloader();
        dr.status = -1;
        dr.mode = numDownloads;
        super.items.addElement(dr);
        if (firstGroupOpen) {
            Enumeration downEnum = downloads.elements();
            while (downEnum.hasMoreElements()) {
                FileDownloader de = (FileDownloader) downEnum.nextElement();
                super.items.addElement(de);
            }
        }
        FileDownloader uploadHeader = new FileDownloader();
        uploadHeader.status = -2;
        uploadHeader.mode = numUploads;
        super.items.addElement(uploadHeader);
        if (secondGroupOpen) {
            Enumeration uploadEnum = uploads.elements();
            while (uploadEnum.hasMoreElements()) {
                FileDownloader ue = (FileDownloader) uploadEnum.nextElement();
                super.items.addElement(ue);
            }
        }

        // Two headers are present at this point. For example, 5 rows with items 32 and headers 24
        // give 3 * 32 + 48 = 144.
        if (super.items.size() > 0)
            contentHeight = ((super.items.size() - 2) * itemRowHeight) + (headerRowHeight << 1);
        if (super.items.size() < visibleRows)
            firstVisibleRow = 0;
    }

    public final boolean isLastSelected() {
        return selectedIndex == super.items.size() - 1;
    }

    public final void requestRepaint() {
        display.repaint();
    }

    /**
     * Counts whole rows, then drops one if a partial row of rowHeight - padding would overflow.
     * For example, height 200, rows 32 and padding 16 give 192 + 16 = 208 > 200, so 5 rows.
     */
    private void updatePageCount() {
        visibleRows = bounds.height / rowHeight;
        if (((rowHeight * visibleRows)) + (rowHeight - padding) > bounds.height)
            visibleRows--;
    }

}
