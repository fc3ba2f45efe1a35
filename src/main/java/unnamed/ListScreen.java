/*
 * Shows the items of an ItemListScreen as a list docked to the bottom of the display, with a
 * title, an eye icon on the model's selected row and a bottom bar. Each item's createView result
 * becomes a panel row, and layoutList shrinks the screen when the items need less height. Select
 * or '#' closes the list, and '1' deletes the selected row from both the model and the panel. A
 * value change with flag 114 closes it and passes the list's selection to the model.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListScreen extends BaseScreen implements IntPairCallback {
  private ItemListScreen model;
  private ItemListPanel list;
  private Vector items;
  public boolean shown;

  /**
   * The argument is ignored; any call shows the list.
   */
  public final void show(boolean visible) {
    shown = true;
  }

  /**
   * Closing clears the model's tabSwitcher, marks the covered area dirty and clears the message
   * line.
   */
  public final void exit() {
    model.tabSwitcher = null;
    shown = false;
    super.display.addDirtyRect(bounds.x, bounds.y, bounds.width, bounds.height);
    UiDraw.showMessage(null, 0L);
  }

  public ListScreen(AppContext context, ItemListScreen itemScreen) {
    this.display = context;
    this.model = itemScreen;
    this.bounds = new Rect(context.getClipRect());
    this.items = new Vector(3, 2);

    for (int j = 0; j < itemScreen.getItemCount(); j++) {
      this.items.addElement(itemScreen.getItem(j).createView());
    }

    this.list = new ItemListPanel(this.items, this, null);
    this.layoutList();
    this.list.setSelected(itemScreen.getSelectedIndex());
  }

  public final void layoutList() {
    int itemCount = model.getItemCount();
    list.rowHeight = Theme.getActiveFont().getHeight() + 4;

    // When all items fit, the height becomes rows plus both bars and the screen moves to the
    // bottom: 3 items with 16-pixel rows and bars of 20 each give a height of 88.
    if (itemCount < (bounds.height - UiDraw.barHeight - UiDraw.rowHeight) / list.rowHeight) {
      bounds.height = itemCount * list.rowHeight + UiDraw.barHeight + UiDraw.rowHeight;
      bounds.y = super.display.getClipRect().height - bounds.height;
    }

    Rect listBounds = new Rect(11, bounds.y + UiDraw.rowHeight, bounds.width - 11, bounds.height - UiDraw.barHeight - UiDraw.rowHeight);
    list.setBounds(listBounds);
  }

  public final boolean handleEvent(MessageEvent event) {
    switch (event.getEventType()) {
    case 257:
      // Select and key 35 ('#') close the list.
      if (!super.display.isSelectKey(event.arg1) && event.arg1 != 35) {
        if (event.arg1 == 49) { // key 1 removes the selected entry
          // Row 0 is never removed.
          if (list.getSelectedIndex() != 0) {
            model.removeItem(list.getSelectedIndex());
            list.removeSelected();
            layoutList();
            super.display.repaint();
          }
        } else {
          list.handleKeyEvent(event);
        }
      } else {
        exit();
      }
      break;
    case 260:
    case 261:
    case 262:
      list.onInput(event);
      break;
    }
    // Every event is consumed.
    return true;
  }

  protected final void paint(Graphics graphics) {

    if (items == null) {
      return;
    }
    graphics.setFont(Theme.getActiveFont());
    graphics.setColor(Theme.palette[0]);
    graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    UiDraw.drawTitleBar(PopupMenu.getString(122), bounds.x, bounds.y, bounds.width, UiDraw.alignCenter, graphics);
    list.paint(graphics);
    // The eye is drawn only when the model's selected row lies in the visible window, centred
    // vertically in that row.
    if (model.getSelectedIndex() >= list.getScrollOffset()
        && model.getSelectedIndex() < list.getScrollOffset() + list.getVisibleRows()) {
      UiDraw.drawImageClipped(ByteUtil.loadImage("/eye.png"), bounds.x + 4,
          (bounds.y + UiDraw.rowHeight) + list.getPadding()
              + list.rowHeight * (model.getSelectedIndex() - list.getScrollOffset()) + (list.rowHeight - 11) / 2,
          0, 0, 11, 11, graphics);
    }
    UiDraw.drawBottomBarDefault(bounds, PopupMenu.getString(4), PopupMenu.getString(1), graphics);
  }

  public final void onValuesChanged(int changedFlags, int settingId) {
    if (changedFlags == 114) {
      exit();
      model.trySelectIndex(list.getSelectedIndex());
    }
  }

  public final int getSelectedIndex() {
    return list.getSelectedIndex();
  }

}
