/*
 * Builds an editable table of key bindings and paints it. Each raw entry is an int array whose
 * element 2 picks a label through PopupMenu.getString and whose element 1 is a key code shown as
 * one character. Eleven fixed label/key rows, chosen by AppConfig.usePrimaryKeyMap, follow them.
 * removeGroup rebinds the selected row and swaps keys with any row that already holds the new one,
 * and writeBack copies the edited characters into element 1 of the raw entries.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class KeyMapEditor extends ItemListPanel {
  /**
   * Count of leading rows that are editable bindings; rows at or past it are fixed reference rows.
   * The constructor leaves it at zero, and writeBack indexes entries with the same positions.
   */
  public int itemCount;
  private Vector entries;

  public KeyMapEditor(Vector rawEntries) {
    super(rawEntries, null, "");
    Vector keyMapEntries = rawEntries;
    Vector items = new Vector();
    for (int i = 0; i < keyMapEntries.size(); i++) {
      int actionCode = ((int[]) keyMapEntries.elementAt(i))[2];
      int keyCode = ((int[]) keyMapEntries.elementAt(i))[1];
      // The key code becomes a one-character string, so code 49 shows as "1"; removeGroup and
      // writeBack rely on this single-character form.
      String keyName = String.valueOf((char) keyCode);
      items.addElement(new String[] {PopupMenu.getString(actionCode), keyName});
    }

    // Fixed rows come after the raw entries, so their indices start at rawEntries.size(); the
    // label ids differ between the two key maps.
    if (AppConfig.usePrimaryKeyMap) {
      items.addElement(new String[] {PopupMenu.getString(385), "1"});
      items.addElement(new String[] {PopupMenu.getString(142), "2"});
      items.addElement(new String[] {PopupMenu.getString(138), "3"});
      items.addElement(new String[] {PopupMenu.getString(386), "4"});
      items.addElement(new String[] {PopupMenu.getString(262), "5"});
      items.addElement(new String[] {PopupMenu.getString(139), "6"});
      items.addElement(new String[] {PopupMenu.getString(388), "7"});
      items.addElement(new String[] {PopupMenu.getString(45), "8"});
      items.addElement(new String[] {PopupMenu.getString(387), "9"});
      items.addElement(new String[] {PopupMenu.getString(259), "0"});
      items.addElement(new String[] {PopupMenu.getString(389), "*"});
    } else {
      items.addElement(new String[] {PopupMenu.getString(262), "1"});
      items.addElement(new String[] {PopupMenu.getString(263), "2"});
      items.addElement(new String[] {PopupMenu.getString(387), "3"});
      items.addElement(new String[] {PopupMenu.getString(385), "4"});
      items.addElement(new String[] {PopupMenu.getString(0), "5"});
      items.addElement(new String[] {PopupMenu.getString(386), "6"});
      items.addElement(new String[] {PopupMenu.getString(22), "7"});
      items.addElement(new String[] {PopupMenu.getString(264), "8"});
      items.addElement(new String[] {PopupMenu.getString(142), "9"});
      items.addElement(new String[] {PopupMenu.getString(42), "0"});
      items.addElement(new String[] {PopupMenu.getString(45), "*"});
    }
    // Replaces the list handed to the superclass with the label/key pairs built here.
    super.items = items;
    this.entries = rawEntries;
  }

  public final void requestClose() {}

  public final void removeGroup(int selectedKey) {
    if (super.selectedIndex >= itemCount) {
      return;
    }
    String keyChar = String.valueOf((char) selectedKey);
    String previousBinding = ((String[]) super.items.elementAt(super.selectedIndex))[1];
    if (keyChar.equals(previousBinding)) {
      return;
    }
    // A space marks an unbound row and is never swapped, so several rows may hold it. Otherwise
    // the first editable row holding the new key takes the old one: with the selected row on "3"
    // and row 2 on "5", pressing 5 moves row 2 to "3".
    if (!keyChar.equals(" ")) {
      for (int i = 0; i < itemCount; i++) {
        if (keyChar.equals(((String[]) super.items.elementAt(i))[1])) {
          ((String[]) super.items.elementAt(i))[1] = previousBinding;
          break;
        }
      }
    }
    ((String[]) super.items.elementAt(super.selectedIndex))[1] = keyChar;
  }

  public final void writeBack() {
    for (int i = 0; i < itemCount; i++) {
      // Only the first character is stored, as its int code, so a space writes 32.
      char boundChar = ((String[]) super.items.elementAt(i))[1].charAt(0);
      ((int[]) entries.elementAt(i))[1] = boundChar;
    }
  }

  public final void paint(Graphics graphics) {
    // The clip is saved because each row narrows it for its label; it is restored after the
    // scrollbar.
    int oldClipX = graphics.getClipX();
    int oldClipY = graphics.getClipY();
    int oldClipW = graphics.getClipWidth();
    int oldClipH = graphics.getClipHeight();
    graphics.setFont(Theme.smallFont);
    int itemCount = super.items.size();
    int fontHeight = Theme.smallFont.getHeight();
    int keyColWidth = fontHeight * 2;
    for (int row = 0; row < itemCount; row++) {
      if (row < this.firstVisibleRow || row - this.firstVisibleRow >= this.visibleRows) {
        continue;
      }
      int visibleRow = row - this.firstVisibleRow;
      String[] entry = (String[]) super.items.elementAt(row);
      int listX = bounds.x;
      int listW = bounds.width;
      int textMaxW = listW - 8 - 4 - keyColWidth;
      int itemH = this.rowHeight;
      int itemY = UiDraw.rowHeight + this.topPadding + visibleRow * this.rowHeight;
      int textX = listX + 4 + keyColWidth + 2;
      // Centres the text in the row: a 20-pixel row with a 14-pixel font gives (20 - 14) / 2 + 1 =
      // 4 pixels below the row top.
      int textY = itemY + (itemH - fontHeight) / 2 + 1;
      int rowColor;
      if (InfoScreen.soundOn) {
        rowColor = Theme.palette[1];
      } else {
        rowColor = Theme.palette[10];
      }
      if (row < this.itemCount) {
        graphics.setColor(Theme.palette[10]);
        // Anchor 17 is Graphics.TOP | HCENTER.
        graphics.drawString("#", textX - 4 - (keyColWidth * 3 / 4), textY, 17);
        if (this.selectedIndex == row) {
          graphics.setColor(Theme.palette[15]);
          UiDraw.drawPanelFrame(bounds.x + 2 + keyColWidth / 2, textY, (keyColWidth / 2) + 1, fontHeight, graphics);
          graphics.setColor(Theme.palette[13]);
          // The caret sits at the right edge of the key box and is moved left when the binding is
          // a space.
          int caretX = bounds.x + 2 + keyColWidth - 3;
          if (entry[1].equals(" ")) {
            caretX -= graphics.getFont().stringWidth("#") - 2;
          }
          graphics.drawLine(caretX, textY + 2, caretX, (textY + fontHeight) - 3);
        } else {
          graphics.setColor(Theme.palette[10]);
          graphics.drawRect(bounds.x + 2 + keyColWidth / 2, textY, keyColWidth / 2, fontHeight);
        }
        graphics.setColor(Theme.palette[1]);
        graphics.drawString(entry[1], textX - 4 - (keyColWidth / 4), textY, 17);
      } else {
        graphics.setColor(Theme.palette[10]);
        graphics.drawString(entry[1], (listX + keyColWidth + 4) / 2, textY, 17);
      }
      graphics.setColor(rowColor);
      graphics.setClip(textX, itemY, textMaxW, itemH);
      // Anchor 20 is TOP | LEFT; the label is shortened to the text width and clipped to the row.
      Theme.drawText(ByteUtil.fitText(entry[0], Theme.smallFont, textMaxW), textX + 6 + 1, textY, 20, graphics);
      graphics.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    // Visible rows for the scrollbar come from the display height minus the bottom bar and title
    // bar, divided by rowHeight.
    UiDraw.drawVerticalScroll(this.selectedIndex, super.items.size(),
        (((Displayable) ((BaseScreen) this).display).getHeight() - UiDraw.barHeight - UiDraw.rowHeight) / this.rowHeight,
        bounds.width - 4, UiDraw.rowHeight,
        ((Displayable) ((BaseScreen) this).display).getHeight() - UiDraw.barHeight - UiDraw.rowHeight, graphics);
    graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }
}
