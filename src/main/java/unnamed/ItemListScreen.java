/*
 * Keeps an ordered set of tab pages (ImageViewScreen), one of them selected, lays every page out
 * in a shared area below a tab strip, and paints that strip with up to three cells and scroll
 * arrows. Soft keys, menus, popups, mapped keys and touches all end in command ids that
 * onValuesChanged sends to the controller, the selected page or local helpers. updateSoftKeys,
 * onAction, createMenu and showContextMenu build the ItemEntry objects that carry those ids. The
 * static viewState switches key handling between browsing (0), text selection (1, 2) and cursor
 * editing (3). displayMode picks full screen (1), page with strip (2) or tab choosing on the strip
 * (3), and the filePicker and tabSwitcher overlays see events before the base class.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListScreen extends PageView implements IntPairCallback {

   /**
    * Tabs in strip order. removeItem refuses index 0, and clearItems and removeOtherItems stop
    * their loops at index 1, so the first tab is never removed by these methods. Many menu entries
    * are given state 2 when currentIndex is 0 for the same reason.
    */
   private Vector items;
   /**
    * True while the strip has focus: setDisplayMode(3) sets it and modes 1 and 2 clear it. While
    * it is true, left and right keys change tabs, the strip is drawn in its active colours and
    * several menus build their send entries differently.
    */
   public boolean selectMode;
   /**
    * 1 is full screen, 2 is the page below the strip, 3 is strip focus. It starts at 3, so
    * relayout takes the strip layout. Because setDisplayMode returns early when the mode is
    * unchanged, a first setDisplayMode(3) does nothing.
    */
   public int displayMode = 3;
   /**
    * Full-screen preference toggled by command 1 and stored in AppConfig.startWithBookmarks.
    * resetView and the pointer handler use it to choose mode 1 or 2 when focus leaves the strip.
    */
   public boolean fullScreenChosen;
   /**
    * Raw selection index, -1 until something is selected. getSelectedIndex and getSelectedItem
    * check its range and give -1 or null when it points outside the vector.
    */
   public int currentIndex;
   /**
    * Rectangle handed to every page by updateItemBounds. Its y is 8 in full screen and rowHeight
    * otherwise, and its height leaves room for the bottom bar only when the strip is shown.
    */
   public Rect area;
   /**
    * Strip height: the active font height plus 6 pixels. It is recomputed in relayout so that a
    * font change also moves the page area and the touch strip.
    */
   private int rowHeight;
   /**
    * Horizontal distance between tab anchor points. It is written and read only by findTabX.
    */
   private static int itemStep;
   /**
    * Index of the leftmost tab shown in the strip. Painting shows firstVisible up to firstVisible
    * + 2 (indices taken modulo the tab count), and the selection helpers move it so that the
    * selected tab stays inside that window.
    */
   private int firstVisible;
   public AppController controller;
   private Image badgeImage;
   /**
    * Time of the last bottom-bar repaint that tick requested, used to limit those repaints to one
    * every 100 ms.
    */
   private long lastRepaintTime;
   /**
    * Hit rectangle of the strip at the screen origin, as wide as area and rowHeight tall. Touches
    * inside it go to the strip logic and touches outside go to the page.
    */
   private Rect touchArea;
   private boolean dragging;
   /**
    * X of the last point where a gesture started or where the strip last shifted. It is -1 when no
    * gesture is tracked, and several checks require it to be above 0.
    */
   private int touchStartX;
   /**
    * Width of the arrow zones at each end of the strip, matching the 7-pixel arrow cells that
    * paintContent draws.
    */
   private int edgeMarginLeft;
   private int edgeMarginRight;
   public ListScreen tabSwitcher;
   private boolean softKeysShown;
   public FilePickerScreen filePicker;
   /**
    * Whether the strip already had focus when the touch started. Together with previousIndex it
    * lets a release on the already selected tab pass key 212 to the page instead of only selecting
    * the tab.
    */
   private boolean wasSelectedOnTouch;
   private int previousIndex;
   /**
    * Static, so every instance and the static getters share it: 0 browsing, 1 text selection
    * started, 2 selecting, 3 cursor editing.
    */
   public static byte viewState = 0;
   private boolean skipStripPaint;
   /**
    * Set once a horizontal swipe over the page has sent back or forward for the current gesture,
    * so moving further does not send it again. The release clears it.
    */
   private boolean scrolling;
   /**
    * Read by SettingsScreen when it closes: 1 makes it scroll the selected tab's page to the
    * bottom (scrollToBottom). Nothing in this class sets it.
    */
   public int scrollOnReturn;


   /**
    * Starts with an empty tab list, no selection and the strip layout (displayMode 3). The
    * relayout at the end needs super.display from the PageView constructor.
    */
   public ItemListScreen(AppContext host) {
      super(host);
      this.items = new Vector(5);
      this.currentIndex = -1;
      this.rowHeight = Theme.getActiveFont().getHeight() + 6;
      this.firstVisible = 0;
      this.touchArea = new Rect();
      this.dragging = false;
      this.touchStartX = -1;
      this.edgeMarginLeft = 7;
      this.edgeMarginRight = 7;
      this.tabSwitcher = null;
      this.softKeysShown = false;
      this.filePicker = null;
      this.wasSelectedOnTouch = false;
      this.previousIndex = -1;
      this.skipStripPaint = false;
      this.scrolling = false;
      super.keepAlive = true;
      // With no tabs yet, updateItemBounds only relays out a toast, but area and touchArea are
      // ready for the first addItem.
      this.relayout();
   }

   /**
    * Recomputes the strip height and the page area from the current font and clip. Example: clip
    * 240x320 and font height 16 give rowHeight 22, so modes 2 and 3 get area (0, 22, 240, 298 -
    * barHeight) and full screen gets (0, 8, 240, 312).
    */
   public final void relayout() {
      this.rowHeight = Theme.getActiveFont().getHeight() + 6;
      if(this.displayMode == 1) {
         this.area = new Rect(0, 8, super.display.getClipRect().width, super.display.getClipRect().height - 8);
      } else {
         this.area = new Rect(0, this.rowHeight, super.display.getClipRect().width, super.display.getClipRect().height - this.rowHeight - UiDraw.barHeight);
      }

      // The strip hit area follows area.width, so touch handling and strip painting agree after a
      // resize.
      this.touchArea.setBounds(0, 0, this.area.width, this.rowHeight);
      this.updateItemBounds();
   }

   /**
    * Paints the selected page shifted below the strip, then repaints the strip only when the clip
    * touches it. In full screen the page is shifted 8 pixels instead, and a black band with a
    * small centred triangle is drawn above it. Nothing is painted while no tab is selected.
    */
   protected final void paintContent(Graphics g) {
      ImageViewScreen item;
      if((item = this.getSelectedItem()) != null) {
         if(this.displayMode != 1) {
            // The page paints in its own coordinates, so the origin is moved to the top of the
            // page area and moved back before the strip is drawn at y = 0.
            g.translate(0, this.rowHeight);
            item.paint(g);
            g.translate(0, -this.rowHeight);
            Rect clip;
            // Skips the strip when the repaint region lies entirely inside the page, for example
            // during progress-bar updates.
            if(ByteUtil.intersects((clip = ByteUtil.getClip(g)).x, clip.y, clip.width, clip.height, 0, 0, super.bounds.width, this.rowHeight)) {
               // skipStripPaint holds the strip back for one paint during a short horizontal drag.
               // It is reset after the check at the end of this block.
               if(!this.skipStripPaint) {
                  int arrowWidth = 7;
                  // With a single tab no arrows are drawn, and the cells start at x = 0 and end at
                  // the screen edge.
                  if(this.items.size() < 2) {
                     arrowWidth = 0;
                  } else {
                     this.paintScrollArrow(false, this.selectMode, 0, g);
                     this.paintScrollArrow(true, this.selectMode, super.display.getWidth() - 7, g);
                  }

                  if(this.badgeImage == null) {
                     this.badgeImage = ByteUtil.loadImage("/mtt.png", 2, 0, 12, 12);
                  }

                  int x = arrowWidth;
                  int size;
                  // Example: a width of 240 with three or more tabs gives cells of (240 - 14) / 3
                  // = 75 pixels. With one tab the only cell is also the last, so the rule below
                  // widens it to the full width anyway.
                  int visible = Math.min(size = this.items.size(), 3);
                  int cellWidth;
                  if(size < 2) {
                     cellWidth = (super.display.getWidth() - arrowWidth * 2) / 2;
                  } else {
                     cellWidth = (super.display.getWidth() - arrowWidth * 2) / visible;
                  }

                  // Walks the visible window. The modulo keeps indices inside the vector, and a
                  // null tab stops the loop early.
                  for(int index = this.firstVisible; index < this.firstVisible + visible; ++index) {
                     int itemIndex = index % size;
                     ImageViewScreen tab;
                     if((tab = this.getItem(itemIndex)) == null) {
                        break;
                     }

                     // The last cell takes whatever width remains, so integer-division leftovers
                     // leave no gap. For width 240 with three cells, x is 157 here and the last
                     // cell becomes 240 - 7 - 157 = 76.
                     if(index == this.firstVisible + visible - 1) {
                        cellWidth = super.display.getWidth() - arrowWidth - x;
                     }

                     int textColor;
                     // The selected cell gets different text colours depending on strip focus and
                     // on whether it is the only visible cell. All other cells use one colour.
                     if(itemIndex == this.getSelectedIndex()) {
                        if(1 == visible) {
                           textColor = this.selectMode?Theme.palette[23]:Theme.palette[43];
                        } else {
                           textColor = this.selectMode?Theme.palette[23]:Theme.palette[24];
                        }

                        this.drawCellBackground(x, cellWidth, g, true, this.selectMode, true, true);
                     } else {
                        textColor = Theme.palette[43];
                        this.drawCellBackground(x, cellWidth, g, false, this.selectMode, true, true);
                     }

                     // The badge image marks tabs whose viewer has autoRefresh set, and it takes
                     // width from the title space.
                     boolean hasBadge = this.badgeImage != null && tab.viewer.autoRefresh;
                     int badgeWidth = 0;
                     if(hasBadge) {
                        badgeWidth = this.badgeImage.getWidth();
                     }

                     g.setColor(textColor);
                     // The title is fitted into the cell minus 4 pixels of padding and the badge
                     // width.
                     String title = ByteUtil.fitText(tab.getTitle(), cellWidth - 4 - badgeWidth, Theme.getActiveFont(), AppConfig.getDefaultCharSize());
                     g.setFont(Theme.getActiveFont());
                     // Centres the badge, a 2-pixel gap and the text as one block. Example: a
                     // 75-pixel cell with 40 pixels of text and no badge gives textX = x + 16.
                     int textX = x + (cellWidth - g.getFont().stringWidth(title) - badgeWidth - 2) / 2;
                     if(hasBadge) {
                        // The badge is placed vertically using its width as its height, centring
                        // it in the strip.
                        UiDraw.drawImageSliced(this.badgeImage, g, textX, 0 + (this.rowHeight - badgeWidth) / 2, null);
                     }

                     if(title != null) {
                        // Anchor 20 is Graphics.TOP | LEFT (16 + 4), so y is the top of the text,
                        // centred in the strip by the font height.
                        Theme.drawText(title, textX + badgeWidth + 2, (this.rowHeight - Theme.getActiveFont().getHeight()) / 2 + 0, 20, g);
                     }

                     x += cellWidth;
                  }

                  // The two-line separator under the strip is drawn only when several cells are
                  // shown, in colours that depend on strip focus.
                  if(visible > 1) {
                     int topColor = Theme.palette[30];
                     int bottomColor = Theme.palette[32];
                     if(this.selectMode) {
                        topColor = Theme.palette[38];
                        bottomColor = Theme.palette[36];
                     }

                     g.setColor(topColor);
                     g.drawLine(0, this.rowHeight - 2, super.display.getWidth(), this.rowHeight - 2);
                     g.setColor(bottomColor);
                     g.drawLine(0, this.rowHeight - 1, super.display.getWidth(), this.rowHeight - 1);
                  }
               }

               this.skipStripPaint = false;
            }
         } else {
            // Full-screen branch: only the 8-pixel band above the page is drawn, with a triangle
            // whose rows widen from 1 to 9 pixels around the centre.
            g.translate(0, 8);
            item.paint(g);
            g.translate(0, -8);
            g.setColor(0);
            g.fillRect(0, 0, super.display.getWidth(), 8);
            g.setColor(Theme.palette[2]);
            int center = super.display.getWidth() / 2;
            g.drawLine(center, 2, center, 2);
            g.drawLine(center - 1, 3, center + 1, 3);
            g.drawLine(center - 2, 4, center + 2, 4);
            g.drawLine(center - 3, 5, center + 3, 5);
            g.drawLine(center - 4, 6, center + 4, 6);
         }
      }

   }

   /**
    * In full screen, with no dialog, popup, menu or running progress, the soft keys are not
    * painted and only the toast is moved to the bottom of the page area. Otherwise status 11 is
    * shown for an indefinite time while any of those overlays or a progress is active, and the
    * base class paints the keys.
    */
   protected final void paintSoftKeys(Graphics g) {
      ImageViewScreen item = this.getSelectedItem();
      if(this.displayMode == 1 && !this.softKeysShown && super.dialog == null && super.popup == null && super.menu == null && item.progressPercent < 0) {
         if(super.toast != null) {
            super.toast.setPosition(0, this.area.y + this.area.height - super.toast.bounds.height);
         }

      } else {
         if(super.dialog != null || super.popup != null || super.menu != null || item.progressPercent >= 0) {
            UiDraw.showStatus((byte)11, Integer.MAX_VALUE);
         }

         super.paintSoftKeys(g);
      }
   }

   /**
    * After the base popups, draws the page's progress bar in the bottom bar between the two soft
    * key labels. With labels 30 and 40 pixels wide on a 240-pixel screen it starts at x = 40 and
    * is 150 wide, leaving 50 pixels for the right label. The tab switcher and then the file picker
    * are painted over that.
    */
   protected final void paintPopups(Graphics g) {
      super.paintPopups(g);
      ImageViewScreen item;
      if((item = this.getSelectedItem()).progressPercent >= 0 && super.menu == null) {
         int labelWidth = super.display.getWidth() - Theme.getActiveFont().stringWidth(PopupMenu.getString(24)) - 20 - Theme.getActiveFont().stringWidth(PopupMenu.getString(21));
         item.paintProgress(Theme.getActiveFont().stringWidth(PopupMenu.getString(21)) + 10, super.display.getClipRect().height - UiDraw.barHeight, labelWidth, UiDraw.barHeight, g);
      }

      if(this.tabSwitcher != null && this.tabSwitcher.shown) {
         this.tabSwitcher.paint(g);
      }

      if(this.filePicker != null && this.filePicker.isPending()) {
         this.filePicker.paint(g);
      }

   }

   /**
    * Central command dispatcher. Its ids come from ItemEntry objects that name this screen as
    * callback, from onKeyCommand (param -1) and from popup entries whose kind selects an item
    * through param. Each case ends the method with return or break. viewer is read from the
    * selected tab up front, so a tab must be selected before any command arrives.
    */
   public final void onValuesChanged(int command, int param) {
      super.onValuesChanged(command, param);
      BrowserController viewer = this.getSelectedItem().viewer;
      switch(command) {
      // Toggles the full-screen preference unless the page is in image mode, saves it, and in the
      // full-screen direction shows a key hint toast when buildKeyLabel returns one.
      case 1:
         if(!this.getSelectedItem().imageMode) {
            if(this.fullScreenChosen) {
               this.fullScreenChosen = false;
               this.setDisplayMode(2);
               UiDraw.showStatus((byte)17, 1);
            } else {
               this.fullScreenChosen = true;
               this.setDisplayMode(1);
               String hint;
               if((hint = UiDraw.buildKeyLabel(command, (short)143)) != null) {
                  this.showToast(hint, false);
               }

               // The visit key depends on controller.startMode, which records where the command
               // came from: 0 for a plain key, 1 for the options menu, 2 for the hotkey popup, 3
               // for a context menu.
               if(this.controller.startMode == 0) {
                  this.controller.countVisit("othfs");
               } else if(this.controller.startMode == 1) {
                  this.controller.countVisit("mfs");
               }
            }

            AppConfig.startWithBookmarks = this.fullScreenChosen;
            AppController.savePreferences();
            return;
         }
         break;
      // These ids open a submenu inside the options dialog that onAction created, so super.dialog
      // must exist when they arrive.
      case 3:
      case 27:
         ByteUtil.lastAction = 1;
         super.dialog.showSubmenu(this.createMenu(command), command);
         return;
      case 4:
         this.controller.showOptions();
         return;
      case 5:
      case 17:
      case 18:
      case 49:
      case 69:
      case 71:
      case 108:
      case 140:
      case 141:
      case 152:
         super.dialog.showSubmenu(this.createMenu(command), command);
         return;
      case 7:
         this.controller.startSync(1);
         return;
      case 8:
         this.controller.showTabs();
         return;
      case 9:
         this.trySelectIndex(0);
         return;
      case 16:
         return;
      case 28:
         this.controller.startBrowse();
         return;
      case 29:
         String title = viewer.getTitle();
         String url = viewer.getUrl();
         String address = viewer.getAddress();
         // When the page URL and the address share a host name, the address is passed on instead
         // of the URL.
         if(url != null && address != null) {
            String normalizedUrl = UrlCache.getHostName(true, url);
            String normalizedAddress = UrlCache.getHostName(true, address);
            if(normalizedUrl != null && normalizedUrl.equalsIgnoreCase(normalizedAddress)) {
               url = address;
            }
         }

         this.controller.startLogin(title, url);
         return;
      case 35:
         this.controller.showSearchForm();
         return;
      case 36:
         this.selectItem(0);
         return;
      case 37:
         super.menu = new AlertScreen(super.display, PopupMenu.getString(399), 5, AppController.ERROR_NO_NETWORK, true);
         return;
      case 51:
         if(this.getItemCount() > 1 && !this.getSelectedItem().imageMode) {
            this.selectPrevious();
            this.setDisplayMode(this.displayMode);
            return;
         }
         break;
      case 52:
         if(this.getItemCount() > 1 && !this.getSelectedItem().imageMode) {
            this.selectNext();
            this.setDisplayMode(this.displayMode);
            return;
         }
         break;
      // Closes the current tab. selectItem inside removeItem has already adjusted the window,
      // which is then moved one step left, clamped at 0, and moved back right when the selected
      // tab would sit more than two cells from its left edge.
      case 53:
         this.removeItem(this.currentIndex);
         --this.firstVisible;
         if(this.firstVisible < 0) {
            this.firstVisible = 0;
         }

         if(this.currentIndex - this.firstVisible > 2) {
            ++this.firstVisible;
         }

         if(this.controller.startMode == 0) {
            this.controller.countVisit("othcp");
            return;
         }

         if(this.controller.startMode == 1) {
            this.controller.countVisit("mcp");
            return;
         }

         if(this.controller.startMode == 2) {
            this.controller.countVisit("jcp");
            return;
         }

         if(this.controller.startMode == 3) {
            this.controller.countVisit("fcp");
            return;
         }
         break;
      case 54:
         this.clearItems();
         return;
      case 57:
         this.controller.showLicense();
         return;
      case 58:
         String serviceUrl = AppConfig.getServiceUrl("3");
         this.controller.openUrl(serviceUrl, false);
         return;
      case 59:
         String otherServiceUrl = AppConfig.getServiceUrl("4");
         this.controller.openUrl(otherServiceUrl, false);
         return;
      case 60:
         InfoScreen.show(super.display);
         return;
      case 61:
         super.menu = new AlertScreen(super.display, PopupMenu.getString(155), 4, AppController.ERROR_PARSE, true);
         this.controller.downloader.reload();
         return;
      case 62:
         this.controller.showAboutForm();
         return;
      case 68:
         // Opens the tab switcher list over the page. Status 19 is shown only when there is more
         // than one tab to switch to.
         if(!this.getSelectedItem().imageMode) {
            this.tabSwitcher = new ListScreen(super.display, this);
            this.tabSwitcher.show(true);
            if(this.getItemCount() > 1) {
               UiDraw.showStatus((byte)19, 1);
            }

            super.display.repaintClip();
            return;
         }
         break;
      case 70:
         this.controller.showClearData();
         return;
      case 78:
         this.removeOtherItems();
         this.firstVisible = 0;
         return;
      case 86:
         this.controller.showProgress();
         return;
      case 98:
         this.handleResult();
         return;
      // Right key of an alert in super.menu. The dialog id decides the cleanup (clear the
      // redirect, exit, or cancel a pending login) before the alert is dropped.
      case 99:
         int dialogId;
         if((dialogId = super.menu.getIndex()) == AppController.ERROR_STORAGE) {
            this.controller.downloader.clearRedirectUrl();
         } else if(dialogId == AppController.ERROR_LOW_MEMORY) {
            this.controller.exitApp();
         } else if(dialogId == AppController.ERROR_TIMEOUT) {
            this.getSelectedItem().viewer.setLoginPending(false);
         }

         super.menu = null;
         super.display.repaintClip();
         return;
      case 106:
         // Confirm in the tab switcher selects the tab it highlights and closes it. Command 107
         // closes it without selecting.
         this.trySelectIndex(this.tabSwitcher.getSelectedIndex());
         this.tabSwitcher.exit();
         return;
      case 107:
         this.tabSwitcher.exit();
         return;
      case 109:
         this.controller.startBrowse();
         return;
      case 110:
         this.controller.showBookmarks(1);
         return;
      case 111:
         ParsedItem element = this.getSelectedItem().viewer.getFocusedElement();
         this.showDialog((byte)1, element.content, element.link, element.size, -1, null);
         return;
      case 112:
         // The picker stops taking events first. Only picker kinds 1, 5 and 6 write a file; a
         // non-zero saveToFile result shows an error page and zero shows a success toast.
         this.filePicker.setPending(false);
         if(this.filePicker.kind == 1 || this.filePicker.kind == 5 || 6 == this.filePicker.kind) {
            int result;
            if((result = this.filePicker.saveToFile()) != 0) {
               this.controller.showErrorPage("Сохранить изображение не удается, проверьте следующие возможные причины: путь  сохранения, выбрана ли вверно папка, правильно ли\nимя файла записано", 1, AppController.ERROR_NO_NETWORK);
            } else {
               this.showToast("Успешно сохранено!", false);
            }
         }

         this.filePicker = null;
         super.display.repaintClip();
         return;
      case 113:
         this.filePicker.setPending(false);
         this.filePicker = null;
         super.display.repaintClip();
         return;
      case 115:
         this.showDialog((byte)4, viewer.getTitle(), viewer.getAddress(), 0L, this.getSelectedIndex(), null);
         return;
      case 116:
         this.controller.showRefreshPrompt();
         return;
      case 117:
         viewer.stopTimer();
         return;
      case 118:
         BrowserController sourceViewer;
         // The copy is named after the page title plus the first login value, and both login
         // values are passed to startCopy.
         String[] source = (sourceViewer = this.getSelectedItem().viewer).getLoginValues();
         this.controller.startCopy(sourceViewer.getTitle() + "-" + source[0], source[0], source[1]);
         return;
      case 121:
         // A non-negative param is an index into DataCleaner.items, whose String[] entries 1 and 2
         // are checked with isSiteAllowed. Without a param a refresh starts.
         if(param >= 0) {
            String[] bookmark = (String[])DataCleaner.items.elementAt(param);
            this.controller.isSiteAllowed(bookmark[1], bookmark[2]);
            return;
         }

         this.controller.startRefresh();
         return;
      case 122:
         this.controller.showHistory(1);
         return;
      case 123:
         this.controller.showDownloads(1);
         return;
      case 124:
         this.controller.showHome();
         return;
      case 125:
         // Starts text selection in state 1: the page is suspended and the navigator skin disabled
         // until endSelection enables it again.
         viewState = 1;
         UiDraw.showStatus((byte)12, 1);
         viewer.startTextSelection();
         this.resetView();
         this.getSelectedItem().suspend();
         Navigator.getSkin().setEnabled(false);
         if(this.controller.startMode == 1) {
            this.controller.countVisit("mfc");
            return;
         }

         if(this.controller.startMode == 2) {
            this.controller.countVisit("jfc");
            return;
         }

         if(this.controller.startMode == 3) {
            this.controller.countVisit("ffc");
            return;
         }
         break;
      case 126:
         this.endSelection();
         return;
      case 127:
         this.showContextMenu(false);
         return;
      case 128:
         this.beginSelection();
         super.display.repaintClip();
         return;
      case 129:
         // The selected text is read before endSelection, which leaves selection mode through the
         // viewer.
         String titleText = viewer.getSelectedText();
         this.endSelection();
         this.controller.showSearchFor(titleText);
         return;
      case 130:
         String copiedText = viewer.getSelectedText();
         this.endSelection();
         RecentItemsMenu.getInstance().addItem(copiedText);
         this.showToast(PopupMenu.getString(268), false);
         return;
      case 131:
         String formText = viewer.getSelectedText();
         this.endSelection();
         this.controller.sendForm(formText, null, null, -1);
         return;
      case 132:
      case 134:
         // Sending the page prefers the redirect URL when the viewer has one.
         if(viewer.hasRedirect()) {
            this.controller.sendForm(viewer.getTitle(), viewer.getRedirectUrl(), null, -1);
            return;
         }

         this.controller.sendForm(viewer.getTitle(), viewer.getUrl(), null, -1);
         return;
      case 133:
         ParsedItem image = viewer.getFocusedElement();
         this.controller.sendForm(image.content, image.link, image.data, 1);
         return;
      case 135:
         this.controller.showFileManager();
         return;
      case 136:
         RecentItemsMenu recent;
         if((recent = RecentItemsMenu.getInstance()).hasItems()) {
            recent.show(null, this.controller);
            return;
         }

         this.showToast(PopupMenu.getString(252), false);
         return;
      case 137:
         this.controller.showPhoneBox(null);
         return;
      case 138:
         this.controller.showSmsForm(null);
         return;
      case 139:
         String addressText = viewer.getSelectedText();
         this.endSelection();
         this.controller.showSmsForm(addressText);
         return;
      case 143:
         this.controller.showHelp();
         return;
      case 144:
         if(!this.getSelectedItem().imageMode) {
            this.showContextMenu(true);
            return;
         }
         break;
      case 145:
         String phoneText = viewer.getSelectedText();
         this.endSelection();
         this.controller.showPhoneBox(ByteUtil.parseId(phoneText));
         return;
      case 146:
         // For any tab other than index 0, the share URL gets the current title and address,
         // URL-encoded. For tab 0 null values are passed to urlEncode.
         StringBuffer shareUrl = new StringBuffer(Config.shareUrl);
         String pageTitle = null;
         String pageAddress = null;
         if(this.getSelectedIndex() != 0) {
            pageTitle = viewer.getTitle();
            pageAddress = viewer.getAddress();
         }

         shareUrl.append("&title=").append(UrlCache.urlEncode(pageTitle, true)).append("&addr=").append(UrlCache.urlEncode(pageAddress, true));
         this.controller.openUrl(shareUrl.toString(), false);
         return;
      case 147:
         this.controller.showSkinList();
         return;
      case 148:
         this.controller.openSkinCatalog();
         return;
      case 153:
         int netState = AppConfig.getNetState();
         String message = PopupMenu.getString(304);
         if(netState == -1) {
            message = PopupMenu.getString(305);
         }

         this.showToast(message, false);
         return;
      case 154:
         if(AppConfig.splashSize > 0) {
            this.showDialog((byte)5, "splash.png", null, AppConfig.splashSize, -1, null);
            return;
         }
         break;
      case 155:
         AppConfig.resetSplash();
         return;
      case 156:
         // Entries from createMenu case 141 carry the index into gestureCodes as param. Without a
         // param the controller cycles to the next value.
         if(param >= 0) {
            this.controller.setZoom(this.controller.gestureCodes[param]);
            UiDraw.showStatus((byte)18, 1);
            this.controller.countVisit("mba");
            return;
         }

         this.controller.cycleGesture();
         this.controller.countVisit("othba");
         return;
      case 157:
         this.controller.selectSkin(param);
         UiDraw.showStatus((byte)18, 1);
         if(this.controller.startMode == 1) {
            this.controller.countVisit("mups");
            return;
         }

         if(this.controller.startMode == 2) {
            this.controller.countVisit("jups");
            return;
         }
         break;
      case 162:
         this.getSelectedItem().resetState();
         UiDraw.showMessage(null, 0L);
         super.display.repaintClip();
         return;
      case 166:
         this.controller.startCamera(1);
         return;
      case 171:
      case 172:
      case 173:
      case 174:
      case 181:
      case 183:
      case 184:
      case 185:
      case 186:
      case 188:
      case 189:
      case 191:
         this.getSelectedItem().handleKey(command);
         return;
      case 176:
         ImageViewScreen downloadItem;
         // Only a BrowserPage takes the menu's checked flag. The alert is dropped for any page
         // type.
         if((downloadItem = this.getSelectedItem()) instanceof BrowserPage) {
            ((BrowserPage)downloadItem).finish(super.menu.checked);
         }

         super.menu = null;
         return;
      case 178:
         super.menu = null;
         ImageViewScreen retryItem;
         if((retryItem = this.getSelectedItem()) instanceof BrowserPage) {
            ((BrowserPage)retryItem).retry();
            return;
         }
         break;
      case 180:
         super.menu = null;
         super.display.repaintClip();
         return;
      case 190:
         this.controller.showDownloadsPage(1);
         return;
      case 192:
         this.controller.handleKey(this.getSelectedItem(), 192);
         return;
      case 193:
         this.controller.startCamera(2);
         return;
      case 194:
         super.menu = null;
         super.display.repaintClip();
         ImageViewScreen openItem;
         // Opens the file selected in the download queue through the content handler registry. Any
         // Exception or Error replaces the alert with a failure alert.
         if((openItem = this.getSelectedItem()) instanceof BrowserPage) {
            FileDownloader download = (FileDownloader)BrowserPage.getQueue().getSelectedItem();
            String path = download.rootPath + download.fileName;

            try {
               Registry.getRegistry("com.qq.main.MainMidlet").invoke(new Invocation(path));
            } catch (Exception e) {
               super.menu = new AlertScreen(super.display, PopupMenu.getString(374), 1, AppController.ERROR_SSL, true);
            } catch (Error e) {
               super.menu = new AlertScreen(super.display, PopupMenu.getString(374), 1, AppController.ERROR_SSL, true);
               return;
            }
         }
         break;
      case 195:
         String uploadText = viewer.getSelectedText();
         this.endSelection();
         this.controller.uploadFile(uploadText);
         return;
      case 196:
         // Confirm on the picker's own dialog: for the disk-full dialog the download is started
         // and the picker dropped when startDownload succeeds; any other dialog is just closed.
         if(this.filePicker != null && this.filePicker.dialog != null) {
            if(this.filePicker.dialog.getIndex() == AppController.ERROR_DISK_FULL) {
               this.filePicker.dialog = null;
               if(this.filePicker.startDownload()) {
                  this.filePicker = null;
               }
            } else {
               this.filePicker.dialog = null;
            }

            super.display.repaint();
            return;
         }
         break;
      case 197:
         if(this.filePicker != null && this.filePicker.dialog != null) {
            this.filePicker.dialog = null;
            this.filePicker.dismiss();
            this.filePicker = null;
            super.display.repaint();
            return;
         }
         break;
      case 201:
         this.controller.showInfoScreen();
         return;
      case 214:
         this.controller.showReminders();
         return;
      case 202:
         this.controller.showSettingsMenu(1);
         return;
      case 204:
         // Toggles the page mode between 0 and the configured default and lets the controller
         // apply it.
         AppConfig.setPageMode(AppConfig.pageMode == 0?Config.defaultPageMode:(byte)0);
         this.controller.applyPageMode();
         if(AppConfig.pageMode == 0) {
            this.controller.countVisit("jcp");
            return;
         }
         break;
      case 205:
         if(this.controller.startMode == 2) {
            this.controller.countVisit("jpf");
         } else if(this.controller.startMode == 3) {
            this.controller.countVisit("fpf");
         }

         this.controller.showPageInfo();
         return;
      case 206:
         // Enters cursor editing (viewState 3): the page is suspended, the skin disabled and the
         // edit box shown. finishAction leaves this mode again.
         this.setViewState((byte)3);
         this.resetView();
         this.getSelectedItem().suspend();
         Navigator.getSkin().setEnabled(false);
         this.controller.showEditBox();
         return;
      case 207:
         this.finishAction();
         return;
      case 208:
         this.cancelAction();
         return;
      case 215:
         this.controller.handleKey(this.getSelectedItem(), 215);
         break;
      default:
         return;
      }

   }

   /**
    * Moves from selection state 1 to 2 and gives the strip no focus, so keys reach the selection
    * code in onKeyEvent.
    */
   private void beginSelection() {
      viewState = 2;
      this.getSelectedItem().viewer.startSelectionMode();
      this.selectMode = false;
      Navigator.getSkin().setEnabled(false);
   }

   /**
    * Does nothing when no selection or cursor mode is active. Otherwise it ends the viewer's
    * selection, enables the skin again unless the strip has focus, and clears the status message.
    */
   public final void endSelection() {
      if(viewState != 0) {
         viewState = 0;
         this.getSelectedItem().viewer.endTextSelection();
         Navigator.getSkin().setEnabled(!this.selectMode);
         UiDraw.showMessage(null, 0L);
      }

   }

   /**
    * Leaves cursor editing only when a special view state is active.
    */
   private void finishAction() {
      if(viewState != 0) {
         viewState = 0;
         this.getSelectedItem().viewer.leaveCursorMode();
      }

   }

   private void cancelAction() {
      this.getSelectedItem().viewer.applyCursorAction();
   }

   /**
    * Left key of an alert in super.menu. The dialog id is read before super.menu is cleared. Type
    * 5 alerts store the checkbox in showImages (unless keepInput is set) and exit. Storage and
    * low-memory dialogs both end in retryConnection; other ids run their own follow-up.
    */
   private void handleResult() {
      int dialogId = super.menu.getIndex();
      if(super.menu.getType() == 5) {
         if(!AppConfig.keepInput) {
            AppController.showImages = super.menu.checked;
         }

         this.controller.exitApp();
      }

      super.menu = null;
      super.display.repaintClip();
      if(dialogId != AppController.ERROR_STORAGE && dialogId != AppController.ERROR_LOW_MEMORY) {
         if(dialogId == AppController.ERROR_PARSE) {
            this.controller.downloader.clearRedirectUrl();
            return;
         }

         if(dialogId == AppController.ERROR_TOO_MANY_PAGES) {
            this.removeOtherItems();
            this.firstVisible = 0;
            return;
         }

         if(dialogId == AppController.ERROR_TIMEOUT) {
            BrowserController sourceViewer;
            String[] source = (sourceViewer = this.getSelectedItem().viewer).getLoginValues();
            this.controller.startCopy(sourceViewer.getTitle() + "-" + source[0], source[0], source[1]);
            sourceViewer.setLoginPending(false);
            return;
         }

         if(dialogId == AppController.ERROR_CANCEL) {
            this.controller.showProgress();
            return;
         }

         if(dialogId == AppController.ERROR_QUOTA) {
            this.getSelectedItem().viewer.confirmResend();
            return;
         }

         if(dialogId == AppController.ERROR_MEMORY) {
            this.controller.commitPage(true);
            return;
         }

         if(dialogId == AppController.ERROR_HTTP) {
            this.controller.openUrl(Config.helpUrl, false);
         }

         return;
      }

      this.controller.retryConnection();
   }

   /**
    * Chooses the two soft keys in priority order: selection states, cursor mode, file picker, tab
    * switcher, alert, dialog, popup, then the page's own state. The left key starts as command 87,
    * so any branch that returns without setting it keeps that default.
    */
   protected final void updateSoftKeys() {
      super.leftSoftKey = new ItemEntry(PopupMenu.getString(21), 87, this, 0);
      super.rightSoftKey = null;
      // State 1 offers command 128 (begin selection) and 126 (end selection).
      if(viewState == 1) {
         super.leftSoftKey = new ItemEntry(PopupMenu.getString(245), 128, this, 0);
         super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 126, this, 0);
         return;
      }

      if(viewState == 2) {
         if(super.popup != null) {
            super.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 90, this, 0);
            super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 91, this, 0);
            return;
         }

         super.leftSoftKey = new ItemEntry(PopupMenu.getString(246), 127, this, 0);
         super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 126, this, 0);
         return;
      }

      if(viewState == 3) {
         // In cursor mode the right key finishes with command 207. The left key becomes 208 only
         // when BrowserController.hasCursorAction reports one.
         super.rightSoftKey = new ItemEntry(PopupMenu.getString(1), 207, this, 0);
         this.getSelectedItem();
         if(BrowserController.hasCursorAction()) {
            super.leftSoftKey = new ItemEntry(PopupMenu.getString(394), 208, this, 0);
            return;
         }
      } else {
         super.leftSoftKey = new ItemEntry(PopupMenu.getString(21), 87, this, 0);
         super.rightSoftKey = null;
         // On the first tab the right key opens command 109.
         if(this.currentIndex == 0) {
            super.rightSoftKey = new ItemEntry(PopupMenu.getString(41), 109, this, 0);
         }

         if(this.filePicker != null && this.filePicker.isPending()) {
            if(this.filePicker.dialog == null) {
               // Picker kinds other than 1, 5 and 6 get only a right key with 113, which dismisses
               // the picker without saving.
               if(this.filePicker.kind != 1 && this.filePicker.kind != 5 && 6 != this.filePicker.kind) {
                  super.leftSoftKey = null;
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(1), 113, this, 0);
                  return;
               }

               super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 112, this, 0);
               super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 113, this, 0);
               return;
            }

            if(this.filePicker.dialog.getIndex() == AppController.DIALOG_NOTICE) {
               super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 196, this, 0);
               super.rightSoftKey = null;
               return;
            }

            if(this.filePicker.dialog.getIndex() == AppController.ERROR_DISK_FULL) {
               super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 196, this, 0);
               super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 197, this, 0);
               return;
            }
         } else {
            if(this.tabSwitcher != null && this.tabSwitcher.shown) {
               super.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 106, this, 0);
               super.rightSoftKey = new ItemEntry(PopupMenu.getString(1), 107, this, 0);
               return;
            }

            // Alerts default to 98 on the left (handleResult) and 99 on the right (the cancel
            // branch of onValuesChanged). Types 1 and 3 get no right key, and the dialog ids below
            // replace the labels or commands.
            if(super.menu != null) {
               super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 98, this, 0);
               int type;
               if((type = super.menu.getType()) != 1 && type != 3) {
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 99, this, 0);
               } else {
                  super.rightSoftKey = null;
               }

               int dialogId;
               if((dialogId = super.menu.getIndex()) == AppController.ERROR_STORAGE) {
                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(161), 98, this, 0);
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 99, this, 0);
               } else if(dialogId == AppController.ERROR_LOW_MEMORY) {
                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(161), 98, this, 0);
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(3), 99, this, 0);
               } else if(dialogId == AppController.ERROR_TOO_MANY_PAGES) {
                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(15), 98, this, 0);
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 99, this, 0);
               } else if(dialogId == AppController.ERROR_CANCEL) {
                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(181), 98, this, 0);
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 99, this, 0);
               } else if(super.menu.getIndex() == AppController.DIALOG_DOWNLOAD_CONFIRM) {
                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 178, this, 0);
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 99, this, 0);
               } else if(super.menu.getIndex() == AppController.DIALOG_DOWNLOAD_DONE) {
                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 180, this, 0);
                  super.rightSoftKey = null;
               } else if(super.menu.getIndex() == AppController.DIALOG_OPEN_FILE) {
                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 194, this, 0);
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 99, this, 0);
               } else if(super.menu.getIndex() == AppController.DIALOG_DOWNLOAD_INPUT) {
                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 176, this, 0);
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 99, this, 0);
               } else if(super.menu.getIndex() == AppController.ERROR_SSL) {
                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 99, this, 0);
                  super.rightSoftKey = null;
               } else {
                  // Ids not named in this chain keep the defaults set above; ERROR_MEMORY and
                  // ERROR_HTTP set the same pair explicitly.
                  if(super.menu.getIndex() != AppController.ERROR_MEMORY) {
                     if(super.menu.getIndex() == AppController.ERROR_HTTP) {
                        super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 98, this, 0);
                        super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 99, this, 0);
                     }

                     return;
                  }

                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 98, this, 0);
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 99, this, 0);
               }
            } else {
               if(super.dialog != null) {
                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 89, this, 0);
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 88, this, 0);
                  return;
               }

               if(super.popup != null) {
                  super.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 90, this, 0);
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 91, this, 0);
                  return;
               }

               // A BrowserPage tab gets command 53 on the right, which closes the tab.
               if(this.getSelectedItem() instanceof BrowserPage) {
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(15), 53, this, 0);
                  return;
               }

               ImageViewScreen current;
               // A loading page gets cancel (96) on the right, sent to the page itself. Otherwise
               // pageType picks the pair: 103 and 102 get page-level pairs, 101 gets back (97)
               // when the viewer can go back.
               if((current = this.getSelectedItem()).progressPercent >= 0) {
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 96, current, 0);
               } else if(current.viewer.pageType != 101) {
                  if(current.viewer.pageType == 103) {
                     super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 92, current, 0);
                     super.rightSoftKey = new ItemEntry(PopupMenu.getString(24), 93, current, 0);
                  } else if(current.viewer.pageType == 102) {
                     super.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 94, current, 0);
                     super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 95, current, 0);
                  }
               } else if(current.viewer.canGoBack()) {
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(22), 97, current, 0);
               }

               // Image mode overrides the right key with 162, which resets the page state.
               if(current.imageMode) {
                  super.rightSoftKey = new ItemEntry(PopupMenu.getString(1), 162, this, 0);
               }
            }
         }
      }
   }

   /**
    * While the selected page shows progress, switches the display to slow repaint and marks the
    * bottom bar dirty at most once per 100 ms. Calls at 0, 50 and 120 ms give repaints at 0 and
    * 120. Without progress, slow repaint is switched off.
    */
   public final void tick() {
      if(this.getSelectedItem() != null && this.getSelectedItem().progressPercent >= 0) {
         super.display.enableSlowRepaint();
         long now;
         if((now = System.currentTimeMillis()) - this.lastRepaintTime > 100L) {
            super.display.addDirtyRect(0, super.display.getClipRect().height - UiDraw.barHeight, super.display.getClipRect().width, UiDraw.barHeight);
            this.lastRepaintTime = now;
         }

         return;
      }

      super.display.disableSlowRepaint();
   }

   /**
    * Draws a 7-pixel arrow cell at x. Each arrow is four vertical lines: the right arrow shrinks
    * from 7 pixels to 1 towards the right, and the left arrow grows from 1 to 7, so each tip
    * points outward.
    */
   private void paintScrollArrow(boolean right, boolean active, int x, Graphics g) {
      this.drawCellBackground(x, 7, g, false, active, right, !right);
      int color = Theme.palette[39];
      // Greyed out when there is nothing more to scroll in that direction
      if(right && this.items.size() <= this.firstVisible + 3 || !right && this.firstVisible <= 0) {
         color = Theme.palette[51];
      }

      g.setColor(color);
      if(right) {
         int left = x + 7 - 2 - 2 - 1;
         for(int step = 0; step < 4; ++step) {
            g.drawLine(left + step, this.rowHeight / 2 - 3 + step, left + step, this.rowHeight / 2 - 3 + 6 - step);
         }

         return;
      }

      int left = x + 2 - 1;
      for(int step = 0; step < 4; ++step) {
         g.drawLine(left + step, this.rowHeight / 2 - step, left + step, this.rowHeight / 2 + step);
      }
   }

   /**
    * Draws one strip cell. Colours and the tile image come from the theme, chosen by whether the
    * cell is selected and the strip has focus. Cells wider than half the display are drawn the
    * full rowHeight tall, others stop 2 pixels short.
    */
   private void drawCellBackground(int x, int width, Graphics g, boolean selected, boolean active, boolean leftEdge, boolean rightEdge) {
      int height = this.rowHeight - 2;
      int frameColor = Theme.palette[35];
      int highlightColor = Theme.palette[42];
      int gradientTop = Theme.palette[33];
      int gradientBottom = Theme.palette[34];
      Image image = Theme.images[1];
      if(selected && active) {
         frameColor = Theme.palette[36];
         highlightColor = Theme.palette[40];
         gradientTop = Theme.palette[37];
         gradientBottom = Theme.palette[38];
         if(width > super.display.getWidth() / 2) {
            height = this.rowHeight;
         }

         image = Theme.images[2];
      } else if(width > super.display.getWidth() / 2) {
         height = this.rowHeight;
      } else if(selected) {
         frameColor = Theme.palette[31];
         highlightColor = Theme.palette[41];
         gradientTop = Theme.palette[29];
         gradientBottom = Theme.palette[30];
         image = null;
      }

      // Order matters: highlight line, gradient, optional tile, then the frame on top. Cells of 7
      // pixels or less (the arrows) get no tile.
      g.setColor(highlightColor);
      g.drawLine(x, 1, x + width, 1);
      UiDraw.drawGradientRect(x, 2, width, height - 3, gradientTop, gradientBottom, 1, false, g);
      if(width > 7) {
         UiDraw.drawTiledImage(image, x, 2, width, height - 3, true, true, g);
      }

      g.setColor(frameColor);
      // Normal cells get corner marks; a selected narrow cell also gets a bottom line in its
      // gradient colour. Arrow cells, where only one edge flag is set, get plain top and bottom
      // lines instead.
      if(leftEdge && rightEdge) {
         UiDraw.drawCornerMarks(x, 0, width, height, g);
         if(selected && width <= super.display.getWidth() / 2) {
            g.setColor(gradientBottom);
            g.drawLine(x + 1, height - 1, x + width - 2, height - 1);
         }

         return;
      }

      g.drawLine(x, 0, x + width, 0);
      g.drawLine(x, height - 1, x + width, height - 1);
   }

   /**
    * Builds the options dialog. A BrowserPage tab without strip focus gets six download-queue
    * entries whose states follow BrowserPage.currentState. An image-mode page gets image
    * navigation entries, and any other page gets the main submenu entries. startMode is set to 1
    * so counted visits know the command came from this menu.
    */
   protected final void onAction() {
      super.dialog = new PopupMenu(super.display);
      if(this.getSelectedItem() instanceof ImageViewScreen) {
         ImageViewScreen current = this.getSelectedItem();
         if(!this.selectMode && current instanceof BrowserPage) {
            int[] states = new int[]{2, 2, 2, 2, 2, 2};
            String firstLabel = PopupMenu.getString(8);
            int downloadState;
            // -1 and -2 leave only the first entry at state 0. State 3 sets all six to 0, states 1
            // and 2 set entries 0, 1 and 4, state 4 sets entries 0, 1, 3 and 4, and state 0 sets
            // entries 0, 1 and 4. Entries left at 2 correspond to the states where they were not
            // set.
            if((downloadState = BrowserPage.currentState()) != -1 && downloadState != -2) {
               if(downloadState == 3) {
                  states[0] = 0;
                  states[1] = 0;
                  states[2] = 0;
                  states[3] = 0;
                  states[4] = 0;
                  states[5] = 0;
               } else if(downloadState != 2 && downloadState != 1) {
                  if(downloadState == 4) {
                     firstLabel = PopupMenu.getString(358);
                     states[0] = 0;
                     states[1] = 0;
                     states[3] = 0;
                     states[4] = 0;
                  } else if(downloadState == 0) {
                     states[0] = 0;
                     states[1] = 0;
                     states[4] = 0;
                  }
               } else {
                  states[0] = 0;
                  states[1] = 0;
                  if(downloadState == 2) {
                     firstLabel = PopupMenu.getString(358);
                  } else {
                     firstLabel = PopupMenu.getString(341);
                  }

                  states[4] = 0;
               }
            } else {
               states[0] = 0;
               firstLabel = PopupMenu.getString(367);
            }

            // The first entry runs command 171 for states 0, 1, 3, -1 and -2, and command 181 for
            // the other states. State 0 always shows label 341.
            if(downloadState != 3 && downloadState != -2 && downloadState != -1) {
               if(downloadState == 0) {
                  super.dialog.addItem(new ItemEntry(PopupMenu.getString(341), 171, this, states[0]));
               } else if(downloadState == 1) {
                  super.dialog.addItem(new ItemEntry(firstLabel, 171, this, states[0]));
               } else {
                  super.dialog.addItem(new ItemEntry(firstLabel, 181, this, states[0]));
               }
            } else {
               super.dialog.addItem(new ItemEntry(firstLabel, 171, this, states[0]));
            }

            super.dialog.addItem(new ItemEntry(PopupMenu.getString(80), 172, this, states[1]));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(360), 188, this, states[2]));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(352), 173, this, states[3]));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(353), 174, this, states[4]));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(366), 189, this, states[5]));
         } else if(current.imageMode) {
            boolean hints = AppConfig.keypadHints;
            // The two image navigation entries get state 2 when the page has only one image.
            int state = current.getImageCount() > 1?0:2;
            super.dialog.addItem(new ItemEntry(hints?PopupMenu.getString(319) + PopupMenu.getString(320):PopupMenu.getString(319), 163, current, state));
            super.dialog.addItem(new ItemEntry(hints?PopupMenu.getString(321) + PopupMenu.getString(322):PopupMenu.getString(321), 164, current, state));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(211), 111, current, 0));
         } else {
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(41), 27, this, 1));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(35), 3, this, 1));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(97), 49, this, 1));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(196), 108, this, 1));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(37), 17, this, 1));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(133), 69, this, 1));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(40), 5, this, 1));
            super.dialog.addItem(new ItemEntry(PopupMenu.getString(3), 37, this, 0));
         }
      }

      super.dialog.layout();
      this.controller.startMode = 1;
      BrowserController viewer;
      // Status 16 is shown when a page element has focus, the strip has no focus and the page is
      // not in image mode.
      if(!this.selectMode && (viewer = this.getSelectedItem().viewer) != null && viewer.getFocusedElement() != null && !this.getSelectedItem().imageMode) {
         UiDraw.showStatus((byte)16, 1);
      }
   }

   /**
    * Builds the submenu for a parent command id. Entry states are computed from the selected tab,
    * its viewer and its focused element, and each entry routes either to this screen or to the
    * page. An unknown id returns an empty submenu.
    */
   private PopupMenu createMenu(int command) {
      PopupMenu submenu = new PopupMenu(super.display, 1);
      BrowserController viewer = this.getSelectedItem().viewer;
      ImageViewScreen current = this.getSelectedItem();
      switch(command) {
      case 3:
         submenu.addItem(new ItemEntry(PopupMenu.getString(42), 36, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(19), 35, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(43), 8, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(44), 7, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(225), 121, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(241), 124, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(249), 135, this, 0));
         break;
      case 5:
         submenu.addItem(new ItemEntry(PopupMenu.getString(114), 57, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(115), 58, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(116), 59, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(117), 60, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(118), 61, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(181), 86, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(273), 146, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(119), 62, this, 0));
         break;
      case 17: {
         String backLabel = ByteUtil.getMenuLabel((short)45, 2);
         int backState = 0;
         // Back gets state 2 for BrowserPage tabs and while loading. Forward gets state 0 only
         // when the viewer can go forward and nothing is loading.
         if(this.getSelectedItem() instanceof BrowserPage || current.progressPercent >= 0) {
            backState = 2;
         }

         submenu.addItem(new ItemEntry(backLabel, 2, this.getSelectedItem(), backState));
         int forwardState = 2;
         if(viewer.canGoForward()) {
            forwardState = 0;
            if(current.progressPercent >= 0) {
               forwardState = 2;
            }
         }

         String forwardLabel = ByteUtil.getMenuLabel((short)142, 10);
         submenu.addItem(new ItemEntry(forwardLabel, 10, this.getSelectedItem(), forwardState));
         String topLabel = ByteUtil.getMenuLabel((short)138, 22);
         submenu.addItem(new ItemEntry(topLabel, 22, this.getSelectedItem(), 0));
         String bottomLabel = ByteUtil.getMenuLabel((short)139, 21);
         submenu.addItem(new ItemEntry(bottomLabel, 21, this.getSelectedItem(), 0));
         String pageUpLabel = ByteUtil.getMenuLabel((short)136, 20);
         submenu.addItem(new ItemEntry(pageUpLabel, 20, this.getSelectedItem(), 0));
         String pageDownLabel = ByteUtil.getMenuLabel((short)47, 19);
         submenu.addItem(new ItemEntry(pageDownLabel, 19, this.getSelectedItem(), 0));
         String contextLabel = ByteUtil.getMenuLabel((short)262, 144);
         submenu.addItem(new ItemEntry(contextLabel, 144, this, 0));
         break;
      }
      case 18: {
         Skin navigator = Navigator.getSkin();
         ParsedItem element = viewer.getFocusedElement();
         int textState = 0;
         // Each element entry gets state 2 when there is no focused element of the right kind with
         // the needed text, link or name, or when the navigator skin is disabled.
         if(element == null || element.content == null || element.content.length() <= 0 || !navigator.isEnabled()) {
            textState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(162), 72, this.getSelectedItem(), textState));
         int linkState = 0;
         if(element == null || element.kind != 1 || element.name == null || !navigator.isEnabled()) {
            linkState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(56), 32, this.getSelectedItem(), linkState));
         int imageState = 0;
         if(element == null || element.kind != 2 || element.link == null || element.link.length() == 0 || !navigator.isEnabled()) {
            imageState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(163), 73, this.getSelectedItem(), imageState));
         int pageState = 0;
         if(viewer.getUrl() == null || viewer.getAddress() == null) {
            pageState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(55), 31, this.getSelectedItem(), pageState));
         int contentState = 0;
         if(!viewer.hasContent()) {
            contentState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(54), 30, this.getSelectedItem(), contentState));
         break;
      }
      case 27: {
         submenu.addItem(new ItemEntry(PopupMenu.getString(197), 109, this, 0));
         int sendState = 0;
         // Send and save get state 2 on the first tab and on BrowserPage tabs; send also when
         // there is no URL, save also when the title is null or empty.
         if(this.currentIndex == 0 || this.getSelectedItem() instanceof BrowserPage || null == viewer.getUrl()) {
            sendState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(36), 29, this, sendState));
         submenu.addItem(new ItemEntry(PopupMenu.getString(235), 122, this, 0));
         int saveState = 0;
         if(this.currentIndex == 0 || this.getSelectedItem() instanceof BrowserPage || viewer.getTitle() == null || "".equals(viewer.getTitle())) {
            saveState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(315), 115, this.getSelectedItem(), saveState));
         submenu.addItem(new ItemEntry(PopupMenu.getString(415), 215, this, 0));
         break;
      }
      case 49: {
         int linkState = 2;
         ParsedItem element = viewer.getFocusedElement();
         // Link entries need a named focused element and are given state 2 while the strip has
         // focus (mode 3).
         if(this.displayMode != 3 && element != null && element.name != null && element.name.length() > 0) {
            linkState = 0;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(98), 50, this.getSelectedItem(), linkState));
         submenu.addItem(new ItemEntry(PopupMenu.getString(312), 159, this.getSelectedItem(), linkState));
         int closeState = 0;
         if(this.currentIndex == 0) {
            closeState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(101), 53, this, closeState));
         int clearState = 0;
         if(this.getItemCount() <= 2) {
            clearState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(102), 54, this, clearState));
         int switchState = 0;
         if(this.getItemCount() < 2) {
            switchState = 2;
         }

         String previousLabel = ByteUtil.getMenuLabel((short)140, 51);
         submenu.addItem(new ItemEntry(previousLabel, 51, this, switchState));
         if(this.getItemCount() < 2) {
            switchState = 2;
         }

         String nextLabel = ByteUtil.getMenuLabel((short)141, 52);
         submenu.addItem(new ItemEntry(nextLabel, 52, this, switchState));
         // The info screen is created here on first use, because the tab list label asks it for
         // the key bound to command 68.
         if(this.controller.infoScreen == null) {
            this.controller.infoScreen = new InfoScreen(this.controller.displayHost);
         }

         char key = this.controller.infoScreen.getCharForKey(68);
         String tabsLabel;
         // A space from getCharForKey gives the bare label; any other char is appended to the
         // label in brackets.
         if(!InfoScreen.soundOn) {
            tabsLabel = ByteUtil.getMenuLabel((short)122, 68);
         } else if(key == ' ') {
            tabsLabel = PopupMenu.getString(122);
         } else {
            tabsLabel = PopupMenu.getString(122) + "[#" + key + "кл.]";
         }

         submenu.addItem(new ItemEntry(tabsLabel, 68, this, 0));
         break;
      }
      case 69: {
         String fullScreenLabel;
         if(this.fullScreenChosen) {
            fullScreenLabel = ByteUtil.getMenuLabel((short)143, 1);
         } else {
            fullScreenLabel = ByteUtil.getMenuLabel((short)144, 1);
         }

         submenu.addItem(new ItemEntry(fullScreenLabel, 1, this, 0));
         String serverLabel = PopupMenu.getString(134);
         submenu.addItem(new ItemEntry(serverLabel, 71, this, 1));
         String levelLabel = ByteUtil.getMenuLabel((short)259, 141);
         submenu.addItem(new ItemEntry(levelLabel, 141, this, 1));
         submenu.addItem(new ItemEntry(PopupMenu.getString(39), 4, this, 0));
         String splashLabel = PopupMenu.getString(302);
         submenu.addItem(new ItemEntry(splashLabel, 152, this, 1));
         // The auto-refresh entry toggles between stop (117) and start (116). It gets state 2 when
         // there is no address or the address is the fixed home address.
         if(viewer.getAddress() != null && !"example://homepage/".equalsIgnoreCase(viewer.getAddress())) {
            if(viewer.autoRefresh) {
               submenu.addItem(new ItemEntry(PopupMenu.getString(230), 117, this, 0));
            } else {
               submenu.addItem(new ItemEntry(PopupMenu.getString(228), 116, this, 0));
            }
         } else {
            submenu.addItem(new ItemEntry(PopupMenu.getString(228), 116, this, 2));
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(278), 143, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(376), 201, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(282), 214, this, 0));
         break;
      }
      case 71: {
         // Theme entries all run command 157, with kind set to the slot number: 0 and 1 for the
         // built-in ones, i + 2 for stored slots. Null slots are skipped without shifting the
         // numbering, and the current slot gets the suffix string 402.
         int server = Theme.getCurrentMode();
         ItemEntry firstServer;
         (firstServer = new ItemEntry(PopupMenu.getString(166) + (server == 0?PopupMenu.getString(402):""), 157, this, 8)).kind = 0;
         submenu.addItem(firstServer);
         ItemEntry secondServer;
         (secondServer = new ItemEntry(PopupMenu.getString(167) + (server == 1?PopupMenu.getString(402):""), 157, this, 8)).kind = 1;
         submenu.addItem(secondServer);
         Object[] customServers;
         if((customServers = Theme.getStoredSlots()) != null && customServers.length > 0) {
            for(int i = 0; i < customServers.length; ++i) {
               if(customServers[i] != null) {
                  ItemEntry entry;
                  (entry = new ItemEntry((String)customServers[i] + (server == i + 2?PopupMenu.getString(402):""), 157, this, 8)).kind = (byte)(i + 2);
                  submenu.addItem(entry);
               }
            }
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(296), 147, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(297), 148, this, 0));
         break;
      }
      case 108: {
         int selectState = 0;
         if(!viewer.hasContent() || current != null && current.progressPercent >= 0) {
            selectState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(244), 125, this, selectState));
         submenu.addItem(new ItemEntry(PopupMenu.getString(9), 18, this, 1));
         ParsedItem element = viewer.getFocusedElement();

         // Any exception while checking the paste conditions leaves the submenu without a paste
         // entry.
         try {
            if(RecentItemsMenu.getInstance().hasItems() && element != null && (element.kind == 4 || element.kind == 5)) {
               submenu.addItem(new ItemEntry(PopupMenu.getString(18), 33, this.getSelectedItem(), 0));
            } else {
               submenu.addItem(new ItemEntry(PopupMenu.getString(18), 33, this.getSelectedItem(), 2));
            }
         } catch (Exception e) {
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(250), 136, this, 0));
         int sendState = 2;
         int sendCommand = 132;
         boolean shareable = AppConfig.isShareable(UrlCache.getFullHost(viewer.getUrl()));
         // Send picks its command: page send 134 when the strip has focus, image send 133 for a
         // focused image, and page send 132 otherwise. It gets state 2 unless the viewer or the
         // host allows sharing (or an image is focused), and while loading when an element has
         // focus.
         if(this.selectMode) {
            if(this.currentIndex != 0 && (viewer.canShare() || shareable)) {
               sendState = 0;
               sendCommand = 134;
            }
         } else if(element != null) {
            if(element.kind == 2) {
               sendState = 0;
               sendCommand = 133;
            } else if(viewer.canShare() || shareable) {
               sendState = 0;
            }

            if(current.progressPercent >= 0) {
               sendState = 2;
            }
         } else if(viewer.canShare() || shareable) {
            sendState = 0;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(247), sendCommand, this, sendState));
         int downloadState = 0;
         if(!canDownload(element)) {
            downloadState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(211), 111, this.getSelectedItem(), downloadState));
         submenu.addItem(new ItemEntry(PopupMenu.getString(126), 70, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(346), 190, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(254), 140, this, 1));
         int cursorState = 0;
         if(this.getSelectedItem() instanceof BrowserPage || current.progressPercent >= 0) {
            cursorState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(393), 206, this, cursorState));
         break;
      }
      case 140:
         submenu.addItem(new ItemEntry(PopupMenu.getString(255), 137, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(256), 138, this, 0));
         submenu.addItem(new ItemEntry(PopupMenu.getString(324), 166, this, 0));
         break;
      case 141:
         // One entry per gesture code, labelled with the code plus "0%" (a code of 12 reads
         // "120%"). kind carries the index that command 156 receives as param.
         for(int i = 0; i < this.controller.gestureCodes.length; ++i) {
            ItemEntry entry;
            (entry = new ItemEntry(this.controller.gestureCodes[i] + "0%", 156, this, 8)).kind = (byte)i;
            submenu.addItem(entry);
         }
         break;
      case 152: {
         int netState = 0;
         // Each entry gets state 2 when the config flag it depends on is missing. The third needs
         // either flag.
         if(!AppConfig.hasNetInfo) {
            netState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(303), 153, this, netState));
         int resetState = 0;
         if(!AppConfig.hasSplash) {
            resetState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(314), 155, this, resetState));
         int splashState = 0;
         if(!AppConfig.hasNetInfo && !AppConfig.hasSplash) {
            splashState = 2;
         }

         submenu.addItem(new ItemEntry(PopupMenu.getString(306), 154, this, splashState));
         break;
      }
      default:
         break;
      }

      return submenu;
   }

   /**
    * Handles key events of type 257 in this order: the hotkey popup on '#', strip navigation while
    * the strip has focus, selection keys in view states 1 and 2, cursor keys in state 3, and
    * finally the page and the key map. arg2 is compared with the MIDP game actions UP 1, LEFT 2,
    * RIGHT 5, DOWN 6 and FIRE 8.
    */
   protected final void onKeyEvent(MessageEvent event) {
      boolean handled = false;
      if(257 == event.getEventType()) {
         // Key code 35 is the '#' key. The popup is skipped in image mode, outside browsing and
         // for pageType 102.
         if(InfoScreen.soundOn && 35 == event.arg1 && viewState == 0 && !this.getSelectedItem().imageMode && this.getSelectedItem() instanceof ImageViewScreen) {
            ImageViewScreen selected;
            if((selected = this.getSelectedItem()).viewer.pageType == 102) {
               return;
            }

            super.popup = new PopupMenu(super.display, 2);
            BrowserController viewer = this.getSelectedItem().viewer;
            ImageViewScreen current = this.getSelectedItem();
            if(viewer == null) {
               return;
            }

            ParsedItem element = viewer.getFocusedElement();
            // Uses controller.infoScreen without creating it; createMenu case 49 is the place here
            // that creates it. Each entry is an int[] of command id, shortcut and label string id.
            Vector entries = this.controller.infoScreen.getSortedEntries();

            for(int i = 0; i < entries.size(); ++i) {
               int[] hotkey = (int[])entries.elementAt(i);
               int state = 0;
               String label = PopupMenu.getString(hotkey[2]);
               int commandId = hotkey[0];
               IntPairCallback callback = this;
               // The state rules repeat those of createMenu and showContextMenu. Link and
               // image-save entries are routed to the page instead of this screen, and command 203
               // is replaced by the matching send command 132, 133 or 134.
               switch(commandId) {
               case 29:
                  state = 0;
                  if(this.getSelectedItem() instanceof BrowserPage || this.currentIndex == 0 || null == viewer.getUrl()) {
                     state = 2;
                  }
                  break;
               case 50:
                  if(this.getSelectedItem() instanceof ImageViewScreen && !this.selectMode && element != null && 1 == element.kind) {
                     state = 0;
                  } else {
                     state = 2;
                  }

                  callback = this.getSelectedItem();
                  break;
               case 53:
                  state = this.currentIndex == 0?2:0;
                  break;
               case 54:
                  state = this.items.size() < 2?2:0;
                  break;
               case 78:
                  // Closing the other tabs gets state 2 when nothing would be closed: fewer than 2
                  // tabs on the first tab, fewer than 3 elsewhere, because tab 0 is always kept.
                  if(this.currentIndex != 0 && this.items.size() < 3 || this.currentIndex == 0 && this.items.size() < 2) {
                     state = 2;
                  }
                  break;
               case 111:
                  if(!this.selectMode && element != null && element.kind == 2) {
                     state = 0;
                  } else {
                     state = 2;
                  }

                  callback = this.getSelectedItem();
                  break;
               case 115:
                  if(this.currentIndex == 0 || this.getSelectedItem() instanceof BrowserPage || viewer.getTitle() == null || "".equals(viewer.getTitle())) {
                     state = 2;
                  }
                  break;
               case 125:
                  if(!viewer.hasContent() || this.getSelectedItem() instanceof BrowserPage || current.progressPercent >= 0) {
                     state = 2;
                  }
                  break;
               case 203: {
                  String host = UrlCache.getFullHost(viewer.getUrl());
                  state = 2;
                  if(this.selectMode) {
                     if(this.currentIndex != 0 && (viewer.canShare() || AppConfig.isShareable(host))) {
                        state = 0;
                        commandId = 134;
                     }
                  } else if(element != null) {
                     if(element.kind == 2) {
                        commandId = 133;
                        state = 0;
                     } else if(viewer.canShare() || AppConfig.isShareable(host)) {
                        state = 0;
                        commandId = 132;
                     }
                  } else if(viewer.canShare() || AppConfig.isShareable(host)) {
                     state = 0;
                     commandId = 132;
                  }

                  if(current.progressPercent >= 0) {
                     state = 2;
                  }
                  break;
               }
               case 204:
                  state = this.getSelectedItem() instanceof BrowserPage?2:0;
                  label = PopupMenu.getString(AppConfig.pageMode == 0?390:391);
                  break;
               case 205:
                  if(this.currentIndex == 0 || this.getSelectedItem() instanceof BrowserPage) {
                     state = 2;
                  }
                  break;
               case 206:
                  if(this.getSelectedItem() instanceof BrowserPage || current.progressPercent >= 0) {
                     state = 2;
                  }
                  break;
               default:
                  break;
               }

               ItemEntry entry = new ItemEntry(label, commandId, callback, state);
               if(entry != null) {
                  entry.shortcut = hotkey[1];
                  super.popup.addItem(entry);
               }
            }

            if(super.popup.getItemCount() > 0) {
               super.popup.layout();
               // Centres the popup on the clip, clamped at 0, 4 pixels below the top of the page
               // area. A 100-pixel popup on a 240 clip lands at x = 70.
               int x;
               if((x = (super.display.getClipRect().width - super.popup.getWidth()) / 2) < 0) {
                  x = 0;
               }

               super.popup.setPosition(x, this.area.y + 4);
               super.popup.setVisible(true);
               super.display.repaintClip();
               this.controller.startMode = 2;
               return;
            }

            super.popup = null;
            return;
         }

         // With strip focus, LEFT and RIGHT change tabs, DOWN returns to the page, and FIRE (or
         // key 53, the 5 key, when keypad hints are off) opens the tab context menu. These flags
         // do not stop the steps below.
         if(this.selectMode) {
            if(2 == event.arg2) {
               handled = true;
               this.selectPrevious();
            } else if(5 == event.arg2) {
               handled = true;
               this.selectNext();
            } else if(6 == event.arg2) {
               this.resetView();
               handled = true;
            } else if(event.arg2 == 8 || 53 == event.arg1 && !AppConfig.keypadHints) {
               this.showContextMenu(true);
               handled = true;
            }
         }

         // In selection states the arrows move the selection. FIRE opens the selection menu in
         // state 2 and moves state 1 to 2, so the first FIRE fixes the start point.
         if(viewState == 2 || viewState == 1) {
            BrowserController viewer = this.getSelectedItem().viewer;
            if(event.arg2 == 2) {
               viewer.moveSelectionLeft();
            } else if(event.arg2 == 5) {
               viewer.moveSelectionRight();
            } else if(event.arg2 == 1) {
               viewer.moveSelectionUp();
            } else if(event.arg2 == 6) {
               viewer.moveSelectionDown();
            } else if(event.arg2 == 8) {
               if(viewState == 2) {
                  this.showContextMenu(false);
               } else if(viewState == 1) {
                  this.beginSelection();
                  super.display.repaintClip();
               }
            }

            if(viewState == 2) {
               this.showSelectionCount();
            }

            return;
         }

         if(viewState == 3) {
            BrowserController viewer = this.getSelectedItem().viewer;
            if(event.arg2 == 2) {
               viewer.moveCursorLeft(false);
            } else if(event.arg2 == 5) {
               viewer.moveCursorRight();
            } else if(event.arg2 == 1) {
               viewer.moveCursorUp();
            } else if(event.arg2 == 6) {
               viewer.moveCursorDown();
            }

            UiDraw.showMessage(this.getSelectedItem().viewer.getCursorStatus(), -1L);
            return;
         }

         // Plain browsing marks commands as coming from a key (startMode 0). The page gets the
         // event first, and only an unhandled key is looked up in the key map, by key code and
         // then by game action.
         this.controller.startMode = 0;
         if(!handled) {
            handled = this.getSelectedItem().handleEvent(event);
         }

         if(!handled) {
            int mapped;
            if((mapped = Theme.lookupKeyCode(event.arg1)) == -1) {
               mapped = Theme.lookupKeyCode(event.arg2);
            }

            if(mapped != -1) {
               this.onKeyCommand(mapped);
               return;
            }
         }
      }
   }

   private void showSelectionCount() {
      // Shows the length of the selected text as a status message with no timeout.
      UiDraw.showMessage("Выбранно " + this.getSelectedItem().viewer.getSelectedText().length() + " симв.", -1L);
   }

   /**
    * The file picker takes events before the tab switcher. The picker reference is dropped as soon
    * as an event leaves it no longer pending, and anything not handled goes to the base popups.
    */
   protected final boolean dispatchToPopup(MessageEvent event) {
      boolean handled = false;
      if(this.filePicker != null && this.filePicker.isPending()) {
         handled = this.filePicker.handleEvent(event);
         if(!this.filePicker.isPending()) {
            this.filePicker = null;
         }
      } else if(this.tabSwitcher != null && this.tabSwitcher.shown) {
         handled = this.tabSwitcher.handleEvent(event);
      }

      if(!handled) {
         handled = super.dispatchToPopup(event);
      }

      return handled;
   }

   /**
    * Ignored in cursor mode. Otherwise the command goes both to this screen's dispatcher and to
    * the selected page's handleKey, so either receiver may act on it.
    */
   protected final void onKeyCommand(int command) {
      if(viewState != 3) {
         this.onValuesChanged(command, -1);
         this.getSelectedItem().handleKey(command);
      }
   }

   /**
    * Touch handling outside special view states and image mode. 260 starts a gesture, 261 moves it
    * and 262 ends it. Type 264 is rewritten to 261 on the event, but the local type keeps 264, so
    * none of the branches run for it and it only reaches the page through the fallback below.
    */
   protected final void onPointerEvent(MessageEvent event) {
      boolean handled = false;
      if(viewState == 0 && !this.getSelectedItem().imageMode) {
         int type;
         if((type = event.getEventType()) == 264) {
            event.setEventType(261);
         }

         if(260 == type) {
            this.touchStartX = event.arg1;
            this.wasSelectedOnTouch = false;
            // A touch on the strip gives it focus. Touches in the edge margins move the window by
            // one tab, and touches between them select the cell under the finger. Example: width
            // 240 with three visible tabs gives 75-pixel cells, so x = 100 maps to cell (100 - 7)
            // / 75 = 1.
            if(this.touchArea.contains(event.arg1, event.arg2)) {
               this.dragging = true;
               handled = true;
               this.wasSelectedOnTouch = this.selectMode;
               this.previousIndex = this.currentIndex;
               this.setDisplayMode(3);
               int visible;
               if((visible = Math.min(this.items.size(), 3)) >= 2) {
                  if(event.arg1 < this.touchArea.x + this.edgeMarginLeft) {
                     if(this.firstVisible > 0) {
                        --this.firstVisible;
                     }
                  } else if(event.arg1 > this.touchArea.x + this.touchArea.width - this.edgeMarginRight) {
                     if(this.firstVisible + 3 < this.items.size()) {
                        ++this.firstVisible;
                     }
                  } else {
                     int cellWidth = (this.touchArea.width - this.edgeMarginLeft - this.edgeMarginRight) / visible;
                     int cell = (event.arg1 - this.touchArea.x - this.edgeMarginLeft) / cellWidth;
                     this.trySelectIndex(this.firstVisible + cell);
                  }
               }
            }
         } else if(261 == type) {
            if(this.touchStartX > 0 && Math.abs(event.arg1 - this.touchStartX) < super.display.getClipRect().width / 3) {
               this.skipStripPaint = true;
            }

            // Dragging the strip moves the window by whole cells. Starting at 200 and moving to
            // 100 is more than 75 pixels, so the window moves (200 - 100) / 75 = 1 tab right,
            // clamped to 0 .. size - 3. The start point is reset so the next step counts from
            // here.
            if(this.dragging) {
               handled = true;
               if(this.items.size() > 1) {
                  int visible = Math.min(this.items.size(), 3);
                  int cellWidth = (this.touchArea.width - this.edgeMarginLeft - this.edgeMarginRight) / visible;
                  if(Math.abs(event.arg1 - this.touchStartX) > cellWidth) {
                     int shift = (this.touchStartX - event.arg1) / cellWidth;
                     this.firstVisible += shift;
                     if(this.firstVisible + 3 > this.items.size()) {
                        this.firstVisible = this.items.size() - 3;
                     }

                     if(this.firstVisible < 0) {
                        this.firstVisible = 0;
                     }

                     this.touchStartX = event.arg1;
                     super.display.repaintClip();
                  }
               }
            } else if(this.touchStartX > 0) {
               // A horizontal swipe over the page longer than a third of the width (80 pixels on
               // 240) sends 97 to the page when moving right and 10 when moving left. These are
               // the back and forward commands used by the soft keys and the navigation submenu.
               if(this.items.size() > 1 && Math.abs(event.arg1 - this.touchStartX) > super.display.getClipRect().width / 3 && !this.scrolling) {
                  this.scrolling = true;
                  this.skipStripPaint = false;
                  if(event.arg1 > this.touchStartX) {
                     this.getSelectedItem().onValuesChanged(97, -1);
                  } else {
                     this.getSelectedItem().onValuesChanged(10, -1);
                  }
               }
            }
         } else if(262 == type) {
            if(this.scrolling) {
               handled = true;
               this.scrolling = false;
            }

            if(this.dragging) {
               this.touchStartX = -1;
               handled = true;
               this.dragging = false;
               // Ending a strip drag on the tab that was already selected while the strip had
               // focus passes key 212 to the page.
               if(this.wasSelectedOnTouch && this.previousIndex == this.currentIndex) {
                  this.getSelectedItem().handleKey(212);
               }
            }
         }
      }

      // Unhandled touches outside the strip give focus back to the page in the preferred mode and
      // then go to the page. The selection count is refreshed because a touch may change the
      // selection.
      if(!handled && !this.touchArea.contains(event.arg1, event.arg2)) {
         if(this.selectMode) {
            if(this.fullScreenChosen) {
               this.setDisplayMode(1);
            } else {
               this.setDisplayMode(2);
            }
         }

         this.getSelectedItem().handleEvent(event);
         if(viewState == 2) {
            this.showSelectionCount();
         }
      }

   }

   /**
    * Moves to the next tab, wrapping from the last to index 0 with the window reset. Otherwise the
    * window is moved so the new tab is the last visible one: index 3 with firstVisible 0 gives
    * firstVisible 1. Status 8 follows a successful selection.
    */
   private boolean selectNext() {
      int size = this.items.size();
      int index = this.getSelectedIndex();
      if(this.getSelectedIndex() >= 0 && this.getSelectedIndex() <= size - 1 && size != 0) {
         if(index < size - 1) {
            ++index;
            if(index >= this.firstVisible + 3) {
               this.firstVisible = index - 3 + 1;
            }
         } else {
            index = 0;
            this.firstVisible = 0;
         }

         boolean selected;
         if(selected = this.selectItem(index)) {
            UiDraw.showStatus((byte)8, 1);
         }

         return selected;
      } else {
         return false;
      }
   }

   /**
    * Moves to the previous tab. From index 0 it wraps to the last tab and shows the last three: 5
    * tabs give firstVisible 2, and 2 tabs give -1, clamped to 0. Status 7 follows a successful
    * selection.
    */
   private boolean selectPrevious() {
      int size = this.items.size();
      int index;
      if((index = this.getSelectedIndex()) >= 0 && index <= size - 1 && size != 0) {
         if(index > 0) {
            --index;
            if(index < this.firstVisible) {
               this.firstVisible = index;
            }
         } else {
            index = size - 1;
            this.firstVisible = size - 3;
            if(this.firstVisible < 0) {
               this.firstVisible = 0;
            }
         }

         boolean selected;
         if(selected = this.selectItem(index)) {
            UiDraw.showStatus((byte)7, 1);
         }

         return selected;
      } else {
         return false;
      }
   }

   /**
    * Range-checked entry point for callers with indices from outside, such as the tab switcher or
    * strip taps.
    */
   public final boolean trySelectIndex(int index) {
      if(index >= 0 && index < this.items.size()) {
         return this.selectItem(index);
      }

      return false;
   }

   /**
    * Keeps the selected index inside the three-cell window, then moves the window one step left
    * when fewer than three tabs remain to its right, so the strip stays full. Example: 5 tabs with
    * firstVisible 3 and index 3 leave 2 on the right, so firstVisible becomes 2.
    */
   public final boolean selectItem(int index) {
      if(this.firstVisible > index) {
         this.firstVisible = index;
      }

      if(index >= this.firstVisible + 3) {
         this.firstVisible = index - 3 + 1;
      }

      if(this.items.size() - this.firstVisible < 3) {
         if(this.items.size() >= 3) {
            if(this.firstVisible > 0) {
               --this.firstVisible;
            } else {
               index = 2;
            }
         }
      }

      return this.selectItemAt(index);
   }

   /**
    * Gives the x where the selected tab's anchor lies, for placing the tab context menu. With
    * width 240 and three visible tabs the step is (240 - 16) / 2 / 2 = 56, so anchors are at x +
    * 9, x + 65 and x + 121. It returns 0 when fewer than two tabs are shown or the selection is
    * outside the window, and the caller then centres the popup.
    */
   private int findTabX() {
      int size;
      int visible;
      if((visible = Math.min(size = this.items.size(), 3)) > 1) {
         itemStep = (super.bounds.width - 16) / 2 / (visible - 1);
         int position = super.bounds.x + 8 + 1;

         for(int index = this.firstVisible; index < visible + this.firstVisible; ++index) {
            if(index % size == this.getSelectedIndex()) {
               return position;
            }

            position += itemStep;
         }

         return 0;
      } else {
         return 0;
      }
   }

   /**
    * Does nothing when the mode is unchanged. Modes 1 and 2 set the page area and resume the
    * selected page; mode 3 suspends every page, disables the skin and shows status 11 with no
    * timeout. In each case updateItemBounds then gives the new area to all pages before the mode
    * is stored.
    */
   public final void setDisplayMode(int mode) {
      if(mode != this.displayMode) {
         Skin navigator = Navigator.getSkin();
         this.skipStripPaint = false;
         switch(mode) {
         case 1:
            this.area.y = 8;
            this.area.height = super.display.getClipRect().height - 8;
            this.selectMode = false;
            this.getSelectedItem().resume();
            break;
         case 2:
            this.area.y = this.rowHeight;
            this.area.height = super.display.getClipRect().height - this.rowHeight - UiDraw.barHeight;
            // Modes 2 and 3 bring this screen to the front when another screen is current.
            if(!super.display.getCurrentScreen().equals(this)) {
               super.display.showScreen(this, false);
            }

            this.selectMode = false;
            this.getSelectedItem().resume();
            break;
         case 3:
            this.area.y = this.rowHeight;
            this.area.height = super.display.getClipRect().height - this.rowHeight - UiDraw.barHeight;
            navigator.setEnabled(false);
            int size = this.items.size();

            for(int i = 0; i < size; ++i) {
               this.getItem(i).suspend();
            }

            if(!super.display.getCurrentScreen().equals(this)) {
               super.display.showScreen(this, false);
            }

            UiDraw.showStatus((byte)11, Integer.MAX_VALUE);
            this.selectMode = true;
            break;
         default:
            break;
         }

         this.updateItemBounds();
         this.displayMode = mode;
         super.display.repaintClip();
      }

   }

   /**
    * Opens a context popup. Nothing happens while the page is loading, and a BrowserPage that can
    * scroll gets command 144 instead. There are three layouts: one for selected text (view state
    * 2), one for a focused element or for the tab itself when called from the tab strip, and one
    * for a focused element otherwise. The popup is anchored below its target and kept inside the
    * page area.
    */
   public final void showContextMenu(boolean fromTabs) {
      if(this.getSelectedItem().progressPercent >= 0) {
         return;
      }

      if(this.getSelectedItem() instanceof BrowserPage && ((BrowserPage)this.getSelectedItem()).canScroll()) {
         ((BrowserPage)this.getSelectedItem()).handleKey(144);
         return;
      }

      super.popup = new PopupMenu(super.display, 2);
      int state = 0;
      int x = 0;
      int y = 0;
      BrowserController viewer = this.getSelectedItem().viewer;
      Skin navigator = Navigator.getSkin();
      ParsedItem element = viewer.getFocusedElement();
      if(viewState == 2) {
         String selectedText;
         // All text actions get state 2 when the selection is empty. The phone entry also needs
         // parseId to find a value in the text.
         if((selectedText = viewer.getSelectedText()) == null || selectedText.length() <= 0) {
            state = 2;
         }

         super.popup.addItem(new ItemEntry(PopupMenu.getString(9), 130, this, state));
         super.popup.addItem(new ItemEntry(PopupMenu.getString(19), 129, this, state));
         super.popup.addItem(new ItemEntry(PopupMenu.getString(247), 131, this, state));
         super.popup.addItem(new ItemEntry(PopupMenu.getString(253), 139, this, state));
         super.popup.addItem(new ItemEntry(PopupMenu.getString(370), 195, this, state));
         int phoneState = 0;
         if(ByteUtil.parseId(selectedText) == null) {
            phoneState = 2;
         }

         super.popup.addItem(new ItemEntry(PopupMenu.getString(94), 145, this, phoneState));
         int[] selectionBounds;
         // The popup is placed at entry 0 of the selection bounds and at entry 1 plus entry 2,
         // just below the selection.
         x = (selectionBounds = viewer.getSelectionBounds())[0];
         y = selectionBounds[1] + selectionBounds[2];
      } else if(fromTabs) {
         int index;
         // Element menus are used only for an element that is on screen while the strip does not
         // have focus. Otherwise the tab menu in the else branch is built.
         if((index = this.currentIndex) >= 0 && viewer != null && element != null && this.isOnScreen(element) && this.displayMode != 3) {
            byte kind;
            if((kind = element.kind) == 1) {
               int linkState = 0;
               if(element.name == null || element.name.length() == 0) {
                  linkState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(98), 50, this.getSelectedItem(), linkState));
               super.popup.addItem(new ItemEntry(PopupMenu.getString(312), 159, this.getSelectedItem(), linkState));
               int closeState = 0;
               if(index == 0) {
                  closeState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(101), 53, this, closeState));
               super.popup.addItem(new ItemEntry(PopupMenu.getString(244), 125, this, 0));
               int copyState = 0;
               if(element.name == null || !navigator.isEnabled()) {
                  copyState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(56), 32, this.getSelectedItem(), copyState));
               super.popup.addItem(new ItemEntry(PopupMenu.getString(250), 136, this, 0));
               int sendState = 0;
               String host = UrlCache.getFullHost(viewer.getUrl());
               if(!viewer.canShare() && !AppConfig.isShareable(host)) {
                  sendState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(247), 132, this, sendState));
               int saveState = 0;
               if(index == 0 || !AppConfig.isStorageAvailable()) {
                  saveState = 2;
               }

               ParsedItem focused;
               String target;
               String fileName;
               int fileType;
               // The file name is taken from the element's link when it is non-empty, otherwise
               // from its name. A known file type gives a direct download entry (216), anything
               // else the save entry (115).
               if((fileType = ByteUtil.getFileType(fileName = ByteUtil.fileNameFromUrl(target = (focused = viewer.getFocusedElement()).link != null && focused.link.length() > 0?focused.link:focused.name))) > 0) {
                  super.popup.addItem(new ItemEntry("Скачать файл", 216, this.getSelectedItem(), saveState));
               } else {
                  super.popup.addItem(new ItemEntry(PopupMenu.getString(315), 115, this.getSelectedItem(), saveState));
               }
            } else if(kind == 2) {
               int linkState = 0;
               if(element.name == null || element.name.length() == 0) {
                  linkState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(98), 50, this.getSelectedItem(), linkState));
               super.popup.addItem(new ItemEntry(PopupMenu.getString(312), 159, this.getSelectedItem(), linkState));
               int closeState = 0;
               if(index == 0) {
                  closeState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(101), 53, this, closeState));
               int imageState = 0;
               if(element.link == null || element.link.length() == 0) {
                  imageState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(163), 73, this.getSelectedItem(), imageState));
               int copyState = 0;
               if(element.name == null || !navigator.isEnabled()) {
                  copyState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(56), 32, this.getSelectedItem(), copyState));
               int downloadState = 0;
               if(!canDownload(element)) {
                  downloadState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(211), 111, this.getSelectedItem(), downloadState));
               int zoomState = 2;
               String source = element.link != null && element.link.length() > 0?element.link:element.name;
               // Zoom gets state 0 only when the image has data and a source and is larger than 32
               // pixels in either dimension.
               if(element.data != null && source != null && source.length() > 0 && (element.itemWidth > 32 || element.itemHeight > 32)) {
                  zoomState = 0;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(318), 161, this.getSelectedItem(), zoomState));
               int originalState = 0;
               if(!AppConfig.isStorageAvailable()) {
                  originalState = 2;
               }

               super.popup.addItem(new ItemEntry("Скачать оригинал", 216, this.getSelectedItem(), originalState));
               super.popup.addItem(new ItemEntry(PopupMenu.getString(247), 133, this, 0));
            } else if(kind == 4 || kind == 6 || kind == 5) {
               // Login form entries appear only on tabs other than the first. The copy entry gets
               // state 2 when either login value is missing.
               if(this.currentIndex != 0 && viewer.hasLoginForm()) {
                  super.popup.addItem(new ItemEntry(PopupMenu.getString(239), 121, this, 0));
                  String[] sourceInfo = viewer.getLoginValues();
                  int copyState = 0;
                  if(sourceInfo[0] == null || sourceInfo[0].length() == 0 || sourceInfo[1] == null || sourceInfo[1].length() == 0) {
                     copyState = 2;
                  }

                  super.popup.addItem(new ItemEntry(PopupMenu.getString(237), 118, this, copyState));
               }

               int textState = 0;
               if(element.content == null || element.content.equals("") || !navigator.isEnabled() || kind == 5) {
                  textState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(9), 72, this.getSelectedItem(), textState));
               if(RecentItemsMenu.getInstance().hasItems()) {
                  super.popup.addItem(new ItemEntry(PopupMenu.getString(18), 33, this.getSelectedItem(), 0));
               } else {
                  super.popup.addItem(new ItemEntry(PopupMenu.getString(18), 33, this.getSelectedItem(), 2));
               }

               int closeState = 0;
               if(index == 0) {
                  closeState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(101), 53, this, closeState));
               int clearState = 0;
               if(this.getItemCount() <= 2) {
                  clearState = 2;
               }

               super.popup.addItem(new ItemEntry(PopupMenu.getString(102), 54, this, clearState));
            }

            // Element popups are anchored at the element's bottom-right corner in page
            // coordinates.
            x = element.x + element.itemWidth;
            y = element.y + element.itemHeight;
         } else {
            int closeState = 0;
            if(index == 0) {
               closeState = 2;
            }

            super.popup.addItem(new ItemEntry(PopupMenu.getString(101), 53, this, closeState));
            int closeOthersState = 0;
            // Same rule as the hotkey popup: closing the others needs at least one tab besides tab
            // 0 and the current one.
            if(index != 0 && this.getItemCount() < 3 || index == 0 && this.getItemCount() < 2) {
               closeOthersState = 2;
            }

            super.popup.addItem(new ItemEntry(PopupMenu.getString(173), 78, this, closeOthersState));
            int clearState = 0;
            if(this.getItemCount() <= 2) {
               clearState = 2;
            }

            super.popup.addItem(new ItemEntry(PopupMenu.getString(102), 54, this, clearState));
            if(viewer.getAddress() != null && !"example://homepage/".equalsIgnoreCase(viewer.getAddress())) {
               if(viewer.autoRefresh) {
                  super.popup.addItem(new ItemEntry(PopupMenu.getString(230), 117, this, 0));
               } else {
                  super.popup.addItem(new ItemEntry(PopupMenu.getString(228), 116, this, 0));
               }
            }

            int selectState = 0;
            if(!viewer.hasContent()) {
               selectState = 2;
            }

            super.popup.addItem(new ItemEntry(PopupMenu.getString(244), 125, this, selectState));
            int sendState = 0;
            String host = UrlCache.getFullHost(viewer.getUrl());
            if(this.currentIndex == 0 || !viewer.canShare() && !AppConfig.isShareable(host)) {
               sendState = 2;
            }

            super.popup.addItem(new ItemEntry(PopupMenu.getString(247), 134, this, sendState));
            int saveState = 0;
            if(index == 0 || !AppConfig.isStorageAvailable() || !viewer.hasContent()) {
               saveState = 2;
            }

            super.popup.addItem(new ItemEntry(PopupMenu.getString(315), 115, this, saveState));
            int featuresState = 0;
            if(this.currentIndex == 0 || this.getSelectedItem() instanceof BrowserPage) {
               featuresState = 2;
            }

            super.popup.addItem(new ItemEntry(PopupMenu.getString(392), 205, this, featuresState));
            // The tab menu hangs from the selected tab's anchor at the top. When findTabX gives 0
            // it is centred on the page area.
            if((x = this.findTabX()) == 0) {
               x = this.area.x + (this.area.width - super.popup.getWidth()) / 2;
            }

            y = 0;
         }
      } else if(viewer != null && element != null && this.isOnScreen(element)) {
         if(element.kind == 7) {
            super.popup.addItem(new ItemEntry(PopupMenu.getString(368), 192, this, 0));
            super.popup.addItem(new ItemEntry(PopupMenu.getString(369), 193, this, 0));
         } else {
            super.popup.addItem(new ItemEntry(PopupMenu.getString(226), 119, this.getSelectedItem(), 0));
            super.popup.addItem(new ItemEntry(PopupMenu.getString(240), 121, this, 4));
            // Shows at most three entries from DataCleaner.items, with kind set to the entry's
            // index.
            int count = DataCleaner.items.size() > 3?3:DataCleaner.items.size();

            for(int i = 0; i < count; ++i) {
               String bookmarkTitle = ((String[])DataCleaner.items.elementAt(i))[1];
               ItemEntry entry;
               (entry = new ItemEntry(bookmarkTitle, 121, this, 8)).kind = (byte)i;
               super.popup.addItem(entry);
            }
         }

         x = element.x + element.itemWidth;
         y = element.y + element.itemHeight;
      }

      if(super.popup.getItemCount() > 0) {
         super.popup.layout();
         // Converts to screen coordinates and keeps the popup 5 pixels inside the right edge and
         // above the bottom bar. When the top would fall within the first UiDraw.rowHeight pixels
         // while the page is scrolled that far, it is pushed just below that row.
         int left = x + this.area.x;
         int top = y + this.area.y;
         if(left + super.popup.getWidth() > this.area.width) {
            left = this.area.width - super.popup.getWidth() - 5;
         }

         if(top + super.popup.getHeight() > super.display.getClipRect().height - UiDraw.barHeight) {
            top = super.display.getClipRect().height - UiDraw.barHeight - super.popup.getHeight();
         }

         if(top < Math.abs(viewer.layout.scrollOffset) && top < UiDraw.rowHeight) {
            top = UiDraw.rowHeight + 2;
         }

         super.popup.setPosition(left, top);
         super.display.repaintClip();
         this.controller.startMode = 3;
         return;
      }

      super.popup = null;
   }

   /**
    * True when the element's vertical span overlaps 0 .. area.height. An element at y = -10 with
    * height 12 still counts.
    */
   private boolean isOnScreen(ParsedItem element) {
      if(element == null) {
         return false;
      } else {
         int top;
         return (top = element.y) < this.area.height && top + element.itemHeight > 0;
      }
   }

   public final boolean handleEvent(MessageEvent event) {
      boolean handled;
      // A mapped key in full screen with no right soft key shows the soft keys briefly. The thread
      // clears softKeysShown again.
      if(257 == event.getEventType() && (super.display.isLeftKey(event.arg1) || super.display.isRightKey(event.arg1)) && this.displayMode == 1 && super.rightSoftKey == null) {
         handled = true;
         this.softKeysShown = true;
         super.display.repaintClip();
         (new Thread(new DelayedResetTask(this))).start();
      } else {
         handled = super.handleEvent(event);
      }

      return handled;
   }

   /**
    * Creates the file picker for a download or save and marks it pending, so dispatchToPopup sends
    * events to it and paintPopups draws it until it is dismissed.
    */
   public final void showDialog(byte kind, String name, String url, long size, int fileId, Hashtable headers) {
      this.filePicker = new FilePickerScreen(kind, this, name, UrlCache.stripPagePrefix(url), this.controller);
      this.filePicker.headers = headers;
      this.filePicker.size = size;
      this.filePicker.fileId = fileId;
      this.filePicker.setPending(true);
      super.display.repaintClip();
   }

   /**
    * Saves in-memory image bytes: picker kind 6, with the data length as the size. The bytes are
    * attached only after showDialog creates the picker.
    */
   public final void showImage(String name, byte[] data) {
      this.showDialog((byte)6, name, null, data.length, -1, null);
      this.filePicker.data = data;
   }

   /**
    * When the clip lies fully inside an overlay, only that overlay is painted and true is returned
    * so nothing beneath is redrawn. The file picker is checked first.
    */
   protected final boolean paintOverlays(Graphics g) {
      Rect clip = ByteUtil.getClip(g);
      if(this.filePicker != null && this.filePicker.bounds.contains(clip)) {
         this.filePicker.paint(g);
         return true;
      } else if(this.tabSwitcher != null && this.tabSwitcher.bounds.contains(clip)) {
         this.tabSwitcher.paint(g);
         return true;
      } else {
         return super.paintOverlays(g);
      }
   }

   /**
    * A download needs a focused element with a link, available storage, an enabled skin and a
    * positive resource size from the navigator.
    */
   private static boolean canDownload(ParsedItem element) {
      if(element == null) {
         return false;
      } else {
         return AppConfig.isStorageAvailable() && Navigator.getSkin().isEnabled() && element.link != null && Navigator.getResourceSize(element.link) > 0L;
      }
   }

   public static byte getViewState() {
      return viewState;
   }

   public final void setViewState(byte state) {
      ItemListScreen.viewState = state;
   }

   /**
    * Appends a tab and attaches this screen as its controller without selecting it. A tab already
    * in the list is rejected with -1.
    */
   public final synchronized int addItem(ImageViewScreen item) {
      if(this.items.contains(item)) {
         return -1;
      } else {
         this.items.addElement(item);
         item.attachController(this);
         return this.items.size() - 1;
      }
   }

   /**
    * Inserts a tab at a position. When it goes in at or before the selection, the selection moves
    * to currentIndex + 1, where the previously selected page now lies. Duplicates are ignored.
    */
   public final synchronized void insertItem(ImageViewScreen item, int position) {
      if(this.items.contains(item)) {
         return;
      }

      this.items.insertElementAt(item, position);
      item.attachController(this);
      if(this.currentIndex < 0) {
         return;
      }

      if(position <= this.currentIndex) {
         this.selectItem(this.currentIndex + 1);
      }

   }

   /**
    * Removes a tab other than the first after releasing its viewer. currentIndex moves to the new
    * last tab when it ran past the end, and moves down by one when an earlier tab was removed;
    * removing the selected tab in the middle leaves the index on the tab that followed it.
    * Example: 5 tabs with current 3, removing 1 gives current 2.
    */
   public final boolean removeItem(int index) {
      int size = this.items.size();
      if(index < size && index > 0) {
         this.getItem(index).releaseViewer();
         this.items.removeElementAt(index);
         --size;
         if(size > 0) {
            if(this.currentIndex >= size) {
               this.currentIndex = size - 1;
            } else if(index < this.currentIndex) {
               --this.currentIndex;
            }
         }

         this.selectItem(this.currentIndex);
         // selectItemAt calls onShow only when the index changes, so the page that takes the
         // removed tab's place is shown explicitly here.
         this.getSelectedItem().onShow();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Swaps the selection under the instance lock and calls onHide and onShow outside it, only when
    * the index really changes. Out-of-range indices return false without a repaint.
    */
   private boolean selectItemAt(int index) {
      int previous = this.currentIndex;
      ImageViewScreen oldItem;
      ImageViewScreen newItem;
      synchronized(this) {
         if(index < 0 || index > this.items.size() - 1) {
            return false;
         }

         oldItem = this.getSelectedItem();
         this.currentIndex = index;
         newItem = this.getSelectedItem();
      }

      if(previous != index && oldItem != null) {
         oldItem.onHide();
      }

      if(previous != index && newItem != null) {
         newItem.onShow();
      }

      super.display.repaintClip();
      return true;
   }

   /**
    * Unsynchronized range check; -1 means no valid selection.
    */
   public final int getSelectedIndex() {
      return this.currentIndex >= 0 && this.currentIndex <= this.items.size() - 1?this.currentIndex:-1;
   }

   public final synchronized ImageViewScreen getSelectedItem() {
      ImageViewScreen item;
      if(this.currentIndex >= 0 && this.currentIndex <= this.items.size() - 1) {
         item = (ImageViewScreen)this.items.elementAt(this.currentIndex);
      } else {
         item = null;
      }

      return item;
   }

   public final int getItemCount() {
      return this.items.size();
   }

   public final synchronized ImageViewScreen getItem(int index) {
      ImageViewScreen item;
      if(index >= 0 && index <= this.items.size() - 1) {
         item = (ImageViewScreen)this.items.elementAt(index);
      } else {
         item = null;
      }

      return item;
   }

   public final void setSelectMode(boolean selectMode) {
      this.selectMode = selectMode;
   }

   /**
    * Every tab page gets the same area, so all tabs stay laid out for the current mode and only
    * the selected one is painted.
    */
   public final void updateItemBounds() {
      int size = this.items.size();

      for(int i = 0; i < size; ++i) {
         this.getItem(i).setBounds(this.area.x, this.area.y, this.area.width, this.area.height);
      }

      if(super.toast != null) {
         super.toast.relayout();
      }

   }

   /**
    * Removes every tab except tab 0 and the selected one, walking backwards so that removal does
    * not shift the indices still to be visited. It then reselects the kept page by its new index:
    * with 5 tabs and tab 3 selected, tabs 0 and 3 remain and index 1 is selected.
    */
   public final void removeOtherItems() {
      int size = this.items.size();
      ImageViewScreen selected = this.getSelectedItem();

      for(int i = size - 1; i > 0; --i) {
         ImageViewScreen item;
         if((item = this.getItem(i)) != selected) {
            item.releaseViewer();
            this.items.removeElement(item);
         }
      }

      this.selectItem(this.items.indexOf(selected));
   }

   /**
    * Removes all tabs but the first, releasing each viewer, and selects tab 0.
    */
   public final void clearItems() {
      for(int i = this.items.size() - 1; i > 0; --i) {
         this.getItem(i).releaseViewer();
         this.items.removeElementAt(i);
      }

      this.selectItem(0);
      this.setDisplayMode(this.displayMode);
   }

   /**
    * Gives focus back to the page in the preferred mode and resumes it, also when the mode was
    * already 1 or 2.
    */
   public final void resetView() {
      if(this.fullScreenChosen) {
         this.setDisplayMode(1);
      } else {
         this.setDisplayMode(2);
      }

      this.selectMode = false;
      this.getSelectedItem().resume();
   }

   /**
    * Scrolls the selected tab's page to its end.
    */
   public final void scrollToBottom() {
      this.getSelectedItem().viewer.scrollToBottom();
   }

   /**
    * Package-level hook that clears softKeysShown on the given screen. The value argument is
    * ignored and the result is always false.
    */
   static boolean hideSoftKeys(ItemListScreen screen, boolean value) {
      screen.softKeysShown = false;
      return false;
   }

}
