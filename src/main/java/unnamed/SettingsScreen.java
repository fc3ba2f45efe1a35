/*
 * Drives one full-screen page that, depending on which show method ran, is a preference form, a
 * list of data-clearing check boxes, or a reminder setup with an interval field. Each show method
 * lays out rows as positioned items in the page held by list, moving yPos down as it goes, and
 * then hands the screen to the display host. Soft keys and popup entries carry numeric ids that
 * come back through onValuesChanged. That method writes AppConfig, runs the chosen clear actions
 * or saves reminder filters, and then closeScreen returns to the previous page. Most of the
 * remaining listener methods forward to the ImageViewScreen held in form.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * One screen object serves three modes: the settings form, the data-clearing setup and the details
 * page. AppController.optionsShown, clearDataShown and remindersShown pick which title bar
 * and soft keys apply, and closeScreen clears all three.
 */
public final class SettingsScreen extends PageView implements ScreenListener, CommandListener {
   /**
    * Owning controller; it supplies the display host, the page stack and the preference reset,
    * apply and save calls.
    */
   private AppController app;
   /**
    * Created by initLayout. Whether it is null is how every show method decides if rows still need
    * building, and most listener methods forward to it.
    */
   private ImageViewScreen form;
   /**
    * The scrolling page that holds every row. page.block.items gets every drawn item, while
    * page.items gets only the focusable controls, in the order they were added.
    */
   private BrowserController list;
   /**
    * Left inset in pixels for text and check boxes; it is also added as padding after the last
    * row.
    */
   private int margin;
   private int rowHeight;
   /**
    * Height of one wrapped text line and of each choice control; with a 12-pixel font it is 18.
    */
   private int itemHeight;
   /**
    * addTextLines sets this to the width it was given, and placeItems reads it as the left edge of
    * the next choice control.
    */
   private int itemX;
   /**
    * Running top of the next row. addTextLines and measureText do not move it, so their callers
    * add the returned height; placeItems and addCheckBox move it themselves.
    */
   private int yPos;
   private static int KIND_FIRST;
   private static int KIND_RETRY;
   /**
    * The twelve choice controls of the settings form. Each one's type holds the selected option
    * index, and for two-option rows index 0 means the flag is on.
    */
   private ProfileData protocolItem;
   private ProfileData otherItem;
   private ProfileData sslItem;
   private ProfileData encryptItem;
   private ProfileData debugItem;
   private ProfileData sizeItem;
   private ProfileData pageItem;
   private ProfileData imageItem;
   private ProfileData soundItem;
   private ProfileData mailItem;
   private ProfileData cookieItem;
   private ProfileData reportItem;
   /**
    * Set by the constructor, so getInstance returns the most recently built screen, or null before
    * any has been built.
    */
   private static SettingsScreen instance;
   /**
    * The page stack's selectMode as initLayout found it before turning it off; closeScreen puts it
    * back.
    */
   private boolean savedFlag;
   private CheckItem qqCheck;
   private CheckItem msgCheck;
   private CheckItem popupCheck;
   private CheckItem qqMailCheck;
   /**
    * Number field on the reminders page; its text is the interval string, which is reset to "5"
    * when it is empty or zero.
    */
   private CheckItem pageCountField;
   /**
    * Fetched again on each showReminders call; it supplies the stored category ids and the
    * interval.
    */
   private RequestManager prefs;

   /**
    * Returns null until a SettingsScreen has been constructed.
    */
   public static SettingsScreen getInstance() {
      return instance;
   }

   public SettingsScreen(AppController app) {
      super(app.displayHost);
      this.margin = 4;
      // Row pitch for the settings form is font height plus 12. showClearData and showReminders reduce
      // it to plus 6 before they build their rows.
      this.rowHeight = Theme.getActiveFont().getHeight() + 12;
      // Example: a font height of 12 gives rowHeight 24 and itemHeight 18, so wrapped lines sit 18
      // pixels apart while each line counts 24 toward the height addTextLines returns.
      this.itemHeight = Theme.getActiveFont().getHeight() + 6;
      this.itemX = this.margin;
      this.yPos = 0;
      this.app = app;
      instance = this;
   }

   /**
    * Adds one labelled choice row: a full-width background item, the title wrapped into the left
    * half, and the choice control to its right. The title's measured height becomes the row
    * height, and placeItems moves yPos down by it. Example: a bounds width of 240 wraps the title
    * to 120 pixels and leaves itemX at 120, so the control starts at x 120 and is 120 wide.
    */
   private void addSection(ProfileData section, String title, String[] labels) {
      Hashtable attrs = new Hashtable();
      attrs.put("212", "15329769");
      attrs.put("211", "1");
      BaseItem item = new BinaryAttributes(this.list.page.block, BinaryAttributes.encode(attrs));
      item.x = 0;
      item.y = yPos;
      item.width = ((BaseScreen) this).bounds.width;
      item.type = 15;
      this.list.page.block.items.add(item);
      // This measureText call sets itemX to half the width, which is what moves the control to the
      // right.
      int height = measureText(((BaseScreen) this).bounds.width / 2, title, Integer.MIN_VALUE);
      item.height = height;
      placeItems(height, section, labels);
   }

   /**
    * Centres the control vertically in a row of the given height: with height 24 and itemHeight 18
    * it sits 3 pixels down. Each label becomes one option entry whose value and text are the label
    * itself, so option indexes follow the array order.
    */
   private void placeItems(int height, ProfileData section, String[] labels) {
      ((BaseItem) section).x = this.itemX;
      section.y = this.yPos + (height - this.itemHeight) / 2;

      for (int index = 0; index < labels.length; ++index) {
         SettingsInfo info = section.createView();
         info.value = labels[index];
         info.text = labels[index];
         section.entries.addElement(info);
      }

      section.width = ((BaseScreen) this).bounds.width - this.itemX;
      section.height = this.itemHeight;
      ((BaseItem) section).type = 22;
      this.yPos += height;
      // The control goes into both lists: into block.items so it is drawn, and into page.items so
      // it can take focus.
      this.list.page.block.items.add(section);
      this.list.page.items.addElement(section);
   }

   /**
    * Wraps and places text with no background item and no indent; it returns the height and leaves
    * yPos unchanged.
    */
   private int measureText(int width, String text, int color) {
      return this.addTextLines(width, text, color, null, 0);
   }

   /**
    * Wraps text to the given width with the active font and adds one item per line at margin plus
    * indent. The first line sits 3 pixels below yPos and later lines itemHeight apart. The
    * returned height is the line count times rowHeight, so two lines with rowHeight 24 give 48.
    * When attrs is given, a background item is added first and its height is set to that total
    * afterwards. Text that contains a newline adds no lines and returns 0.
    */
   private int addTextLines(int width, String text, int color, Hashtable attrs, int indent) {
      int total = 0;
      int y = this.yPos;
      BaseItem item = null;
      // Reused for every line and cleared on each pass, so no key from the previous line carries
      // over.
      Hashtable attrs1 = new Hashtable();
      if (attrs != null) {
         item = new BinaryAttributes(this.list.page.block, BinaryAttributes.encode(attrs));
         item.x = 0;
         item.y = y;
         item.width = width;
         item.height = 0;
         item.type = 15;
         this.list.page.block.items.add(item);
      }

      // Only single-line text (no '\n') is laid out
      if (text.indexOf(10) == -1) {
         Vector lines = ByteUtil.wrapText(text, Theme.getActiveFont(), width, -1);

         for (int i = 0; i < lines.size(); ++i) {
            attrs1.clear();
            String line = new String((char[]) lines.elementAt(i));
            attrs1.put("155", line);
            attrs1.put("7", color + "");
            BaseItem lineItem = new BinaryAttributes(this.list.page.block, BinaryAttributes.encode(attrs1));
            int lineWidth = Theme.getActiveFont().stringWidth(line);
            lineItem.x = this.margin + indent;
            lineItem.y = this.yPos + this.itemHeight * i + 3;
            lineItem.width = lineWidth;
            lineItem.height = this.itemHeight;
            lineItem.type = 3;
            this.list.page.block.items.add(lineItem);
         }

         total = lines.size() * this.rowHeight;
      }

      if (item != null) {
         item.height = total;
      }

      this.itemX = width;
      return total;
   }

   /**
    * Adds a check box at the left margin, placed vertically from rowHeight, with its label wrapped
    * 20 pixels narrower and indented 20 so it clears the box. yPos moves down by the label's
    * height. The box joins page.items, which collectCheckStates reads by position.
    */
   private CheckItem addCheckBox(String text, boolean checked) {
      CheckItem item = new CheckItem(this.list.page.block);
      ((BaseItem) item).x = this.margin;
      item.y = this.yPos + this.rowHeight / 2 - 6;
      ((BaseItem) item).type = 15;
      item.kind = 3;
      item.text = text;
      item.checked = checked;
      this.list.page.block.items.add(item);
      int h = this.addTextLines(((BaseScreen) this).display.getClipRect().width - 20, text, Integer.MIN_VALUE, null, 20);
      item.height = h;
      this.yPos += h;
      this.list.page.items.addElement(item);
      return item;
   }

   /**
    * The steps run in this order: clear the mode flags so painting and soft keys stop matching
    * this screen, restore selectMode, drop the list from the navigator, return to the previous
    * screen, then resume and invalidate the selected page's viewer so it redraws.
    */
   private void closeScreen() {
      AppController.optionsShown = false;
      AppController.clearDataShown = false;
      AppController.remindersShown = false;
      // When selectMode was on before, the skin is disabled; paintContent turns it back on each
      // time this screen paints.
      if (this.savedFlag) {
         Navigator.getSkin().setEnabled(false);
      }

      this.form.controller.selectMode = this.savedFlag;
      Navigator.removeScreen(this.list);
      this.app.displayHost.goBack();
      this.app.pageStack.getSelectedItem().viewer.resume();
      this.app.pageStack.getSelectedItem().viewer.invalidateContent();
      // Scrolls the previous page to the bottom only when its scrollOnReturn is 1.
      if (this.app.pageStack.scrollOnReturn == 1) {
         this.app.pageStack.scrollToBottom();
      }

      ((BaseScreen) this).display.requestRepaint();
   }

   /**
    * Sizes the form and the list to the full width and to the height left between the title row
    * and the bottom bar. It moves the page stack's selectMode into savedFlag and turns it off
    * while this screen is up. A page that has no block gets a new one at offset 0,0, as wide as
    * the screen.
    */
   private void initLayout() {
      ((BaseScreen) this).bounds = ((BaseScreen) this).display.getClipRect();
      this.form = new ImageViewScreen("", this.app);
      ((BaseScreen) this.form).bounds = new Rect(0, UiDraw.rowHeight, ((Displayable)((BaseScreen) this).display).getWidth(), ((Displayable)((BaseScreen) this).display).getHeight() - UiDraw.rowHeight - UiDraw.barHeight);
      // The same BrowserController is stored as the form's viewer and as list, so painting and
      // events reach a single page.
      this.list = this.form.viewer = Navigator.createScreen(this, ((Displayable)this.app.displayHost).getWidth(), ((Displayable)this.app.displayHost).getHeight() - UiDraw.rowHeight - UiDraw.barHeight, 0);
      this.form.controller = this.app.pageStack;
      this.savedFlag = this.form.controller.selectMode;
      this.form.controller.selectMode = false;
      if (this.list.page.block == null) {
         ViewState page = this.list.page;
         this.list.page.offsetX = 0;
         page.offsetY = 0;
         this.list.page.block = new DataBlock();
         this.list.page.block.width = ((BaseScreen) this).bounds.width;
      }
   }

   /**
    * Builds the settings form on first use, then always copies the saved AppConfig preferences into
    * the controls. The 200 handler calls it again after reset so the controls show the defaults.
    */
   private void buildItems() {
      if (this.form == null) {
         this.initLayout();
         Hashtable attrs = new Hashtable();
         attrs.put("8", "14544639");
         attrs.put("206", "12312063");
         attrs.put("205", "1");
         // The heading's height is added here because addTextLines does not move yPos.
         int text = this.addTextLines(((BaseScreen) this).display.getClipRect().width, PopupMenu.getString(408), 1144780, attrs, 0);
         this.yPos += text;
         this.addSection(this.protocolItem = new ProfileData(this.list.page.block), PopupMenu.getString(57), new String[]{PopupMenu.getString(12), PopupMenu.getString(13), PopupMenu.getString(14)});
         this.addSection(this.otherItem = new ProfileData(this.list.page.block), PopupMenu.getString(58), new String[]{PopupMenu.getString(191), PopupMenu.getString(192), PopupMenu.getString(193), PopupMenu.getString(194), PopupMenu.getString(195)});
         this.addSection(this.sslItem = new ProfileData(this.list.page.block), PopupMenu.getString(59), new String[]{PopupMenu.getString(8), PopupMenu.getString(15)});
         this.addSection(this.mailItem = new ProfileData(this.list.page.block), PopupMenu.getString(243), new String[]{PopupMenu.getString(8), PopupMenu.getString(15)});
         this.addSection(this.encryptItem = new ProfileData(this.list.page.block), PopupMenu.getString(145), new String[]{PopupMenu.getString(146), PopupMenu.getString(147)});
         text = this.addTextLines(((BaseScreen) this).display.getClipRect().width, PopupMenu.getString(409), 1144780, attrs, 0);
         this.yPos += text;
         this.addSection(this.debugItem = new ProfileData(this.list.page.block), PopupMenu.getString(148), new String[]{PopupMenu.getString(149), PopupMenu.getString(150)});
         this.addSection(this.sizeItem = new ProfileData(this.list.page.block), PopupMenu.getString(199), new String[]{"10K", "20K", "50K", "100K", "200K", "\u041d\u0435\u0442 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b"});
         this.addSection(this.pageItem = new ProfileData(this.list.page.block), PopupMenu.getString(275), new String[]{"0 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430", "2 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430", "5 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430", "10 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430"});
         this.addSection(this.imageItem = new ProfileData(this.list.page.block), PopupMenu.getString(208), new String[]{PopupMenu.getString(209), PopupMenu.getString(210)});
         text = this.addTextLines(((BaseScreen) this).display.getClipRect().width, PopupMenu.getString(410), 1144780, attrs, 0);
         this.yPos += text;
         this.addSection(this.soundItem = new ProfileData(this.list.page.block), PopupMenu.getString(238), new String[]{PopupMenu.getString(8), PopupMenu.getString(15)});
         this.addSection(this.cookieItem = new ProfileData(this.list.page.block), PopupMenu.getString(271), new String[]{PopupMenu.getString(8), PopupMenu.getString(15)});
         this.addSection(this.reportItem = new ProfileData(this.list.page.block), PopupMenu.getString(396), new String[]{PopupMenu.getString(8), PopupMenu.getString(15)});
         int height1 = this.measureText(((BaseScreen) this).display.getClipRect().width - this.margin, PopupMenu.getString(397), 16711680);
         this.yPos += height1;
         // The final yPos, including a trailing margin, becomes the scroll extent of both the page
         // and the block.
         this.yPos += this.margin;
         this.list.page.contentHeight = this.yPos;
         this.list.page.block.height = this.yPos;
      }

      // Copies each saved value into its control's selected index. This runs on every call, so
      // reopening the form or resetting it shows the stored values.
      this.protocolItem.type = AppConfig.connectionType;
      this.otherItem.type = AppConfig.imageQuality;
      this.sslItem.type = (byte)(AppConfig.showStatusBar ? 0 : 1);
      this.encryptItem.type = (byte)(AppConfig.wrapText ? 0 : 1);
      this.debugItem.type = (byte)(AppConfig.useCache ? 0 : 1);
      // Kilobyte limits map to option indexes in label order, and 0 maps to the last option, index
      // 5. Example: 50 selects index 2. A value that is not listed keeps the control's previous
      // index.
      switch(AppConfig.sizeLimitKb) {
      case 0:
         this.sizeItem.type = 5;
         break;
      case 10:
         this.sizeItem.type = 0;
         break;
      case 20:
         this.sizeItem.type = 1;
         break;
      case 50:
         this.sizeItem.type = 2;
         break;
      case 100:
         this.sizeItem.type = 3;
         break;
      case 200:
         this.sizeItem.type = 4;
      }

      // -1 maps to index 0, and 2, 5 and 10 map to indexes 1 to 3; any other value leaves the
      // index unchanged.
      switch(AppConfig.pageCount) {
      case -1:
         this.pageItem.type = 0;
         break;
      case 2:
         this.pageItem.type = 1;
         break;
      case 5:
         this.pageItem.type = 2;
         break;
      case 10:
         this.pageItem.type = 3;
      }

      this.imageItem.type = (byte)(AppConfig.loadImages ? 0 : 1);
      this.soundItem.type = (byte)(AppConfig.keySounds ? 0 : 1);
      this.mailItem.type = (byte)(AppConfig.showScrollBar ? 0 : 1);
      this.cookieItem.type = (byte)(AppConfig.cookiesEnabled ? 0 : 1);
      this.reportItem.type = (byte)(AppConfig.confirmExit ? 0 : 1);
   }

   /**
    * Builds or refreshes the form, resumes the list and passes true to showScreen, as
    * showReminders does; showClearData passes false and does not resume the list.
    */
   public final void show() {
      this.buildItems();
      this.list.resume();
      this.app.displayHost.showScreen(this, true);
   }

   /**
    * Sets the row pitch to font height plus 6 before any row is added. The nine check boxes are
    * built only when form is null, and the first three start checked. Their order sets the flag
    * indexes that command 218 reads.
    */
   public final void showClearData() {
      this.rowHeight = Theme.getActiveFont().getHeight() + 6;
      if (this.form == null) {
         this.initLayout();
         this.addCheckBox(PopupMenu.getString(44), true);
         this.addCheckBox(PopupMenu.getString(130), true);
         this.addCheckBox(PopupMenu.getString(250), true);
         this.addCheckBox(PopupMenu.getString(131), false);
         this.addCheckBox(PopupMenu.getString(129), false);
         this.addCheckBox(PopupMenu.getString(190), false);
         this.addCheckBox(PopupMenu.getString(41), false);
         this.addCheckBox(PopupMenu.getString(225), false);
         this.addCheckBox(PopupMenu.getString(411), false);
         this.list.page.contentHeight = this.yPos;
         this.list.page.block.height = this.yPos;
      }

      this.app.displayHost.showScreen(this, false);
   }

   /**
    * When form is null, builds a heading, four check boxes, a number field and constant help text.
    * Each stored category id 101, 102, 106 or 107 checks its matching box, and other ids are
    * ignored. A null categoryIds leaves all four boxes unchecked.
    */
   public final void showReminders() {
      this.rowHeight = Theme.getActiveFont().getHeight() + 6;
      this.prefs = RequestManager.getInstance();
      if (this.form == null) {
         this.initLayout();
         Hashtable attrs = new Hashtable();
         attrs.put("8", "14544639");
         attrs.put("206", "12312063");
         attrs.put("205", "1");
         int text = this.addTextLines(((BaseScreen) this).display.getClipRect().width, PopupMenu.getString(281), 1144780, attrs, 0);
         this.yPos += text;
         this.qqCheck = this.addCheckBox(PopupMenu.getString(280), false);
         this.msgCheck = this.addCheckBox(PopupMenu.getString(279), false);
         this.popupCheck = this.addCheckBox(PopupMenu.getString(414), false);
         this.qqMailCheck = this.addCheckBox("QQ-\u043f\u043e\u0447\u0442\u0430", false);
         if (this.prefs.categoryIds != null) {
            for (int i = 0; i < this.prefs.categoryIds.size(); ++i) {
               switch((Integer)this.prefs.categoryIds.elementAt(i)) {
               case 101:
                  this.qqCheck.checked = true;
                  break;
               case 102:
                  this.msgCheck.checked = true;
                  break;
               case 106:
                  this.popupCheck.checked = true;
                  break;
               case 107:
                  this.qqMailCheck.checked = true;
               }
            }
         }

         this.yPos += 3;
         text = this.addTextLines(((BaseScreen) this).display.getClipRect().width, PopupMenu.getString(422), 1144780, attrs, 0);
         this.yPos += text;
         Hashtable encoded = new Hashtable();
         encoded.put("123", "3");
         // The number field is a CheckItem of type 30, the type onKeyEvent tests to know that the
         // field has focus; it takes a quarter of the clip width.
         this.pageCountField = new CheckItem(this.list.page.block, BinaryAttributes.encode(encoded));
         ((BaseItem) this.pageCountField).type = 30;
         this.pageCountField.kind = 0;
         ((BaseItem) this.pageCountField).x = this.margin;
         this.pageCountField.y = this.yPos + this.margin;
         this.pageCountField.width = ((BaseScreen) this).display.getClipRect().width / 4;
         this.pageCountField.height = this.rowHeight;
         this.pageCountField.inputFormat = "n";
         // Shows the stored interval, or 5 when it is 0.
         this.pageCountField.text = new StringBuffer().append(this.prefs.refreshIntervalMinutes != 0 ? this.prefs.refreshIntervalMinutes : 5).append("").toString();
         this.list.page.block.items.add(this.pageCountField);
         this.list.page.items.addElement(this.pageCountField);
         // A label placed to the right of the field, indented by a quarter of the width plus 5;
         // its returned height is not used.
         this.addTextLines(((BaseScreen) this).display.getClipRect().width * 3 / 4, "(\u041f\u0440\u043e\u0442\u043e\u043a\u043e\u043b)", 0, null, ((BaseScreen) this).display.getClipRect().width / 4 + 5);
         // yPos moves down by text, which still holds the second heading's height.
         this.yPos += text;
         text = this.measureText(((BaseScreen) this).display.getClipRect().width - this.margin, "\u0421\u043e\u0432\u0435\u0442\u044b:", 0);
         this.yPos += text;
         text = this.measureText(((BaseScreen) this).display.getClipRect().width - this.margin, "1. \u044d\u0442\u0430 \u0444\u0443\u043d\u043a\u0446\u0438\u044f \u0434\u043b\u044f \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439 QQ. \u043e\u043a\u043d\u043e \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f, \u0447\u0442\u043e\u0431\u044b \u043d\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u044c.", 0);
         this.yPos += text;
         text = this.measureText(((BaseScreen) this).display.getClipRect().width - this.margin, "2. \u0437\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u0443\u044e, \u043f\u0435\u0440\u0435\u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u0430. \u0414\u043e \u0441\u0438\u0445 \u043f\u043e\u0440 \u0432\u0441\u0442\u0443\u043f\u044f\u0442 \u0432 \u0441\u0438\u043b\u0443.", 0);
         this.yPos += text;
         text = this.measureText(((BaseScreen) this).display.getClipRect().width - this.margin, "3. \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u044c \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0441\u0435\u0442\u044c \u0438\u043b\u0438 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044e \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u044b\u0445 \u0446\u0435\u043d\u0442\u0440\u043e\u0432.", 0);
         this.yPos += text;
         this.yPos += this.margin;
         this.list.page.contentHeight = this.yPos;
         this.list.page.block.height = this.yPos;
      }

      this.list.resume();
      this.app.displayHost.showScreen(this, true);
   }

   /**
    * Empty: LCDUI commands are not acted on; input arrives through onKeyEvent, onPointerEvent and
    * onValuesChanged.
    */
   public final void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Applies the current AppConfig values through the controller and then stores them. Command 209
    * calls it after writing the controls back, and command 200 calls it after restoring defaults.
    */
   public final void resetState() {
      this.app.applySettings();
      AppController.savePreferences();
   }

   /**
    * Turns the skin on and, if nothing has focus, focuses the first item in page.items, which must
    * then be non-empty. The title row is drawn at the top and the graphics origin moves down one
    * row so the list paints below it; the final translate undoes that shift.
    */
   protected final void paintContent(Graphics g) {
      Navigator.getSkin().setEnabled(true);
      if (this.list.page.focusedItem == null) {
         this.list.page.focusedItem = (BaseItem)this.list.page.items.elementAt(0);
      }

      if (AppController.optionsShown) {
         UiDraw.drawTitleBar(PopupMenu.getString(39), 0, 0, ((BaseScreen) this).bounds.width, UiDraw.alignCenter, g);
         g.translate(0, UiDraw.rowHeight);
         this.list.paint(g);
      } else if (AppController.clearDataShown) {
         UiDraw.drawTitleBar(PopupMenu.getString(126), 0, 0, ((BaseScreen) this).bounds.width, UiDraw.alignCenter, g);
         g.translate(0, UiDraw.rowHeight);
         this.list.paint(g);
      } else if (AppController.remindersShown) {
         UiDraw.drawTitleBar(PopupMenu.getString(282), 0, 0, ((BaseScreen) this).bounds.width, UiDraw.alignCenter, g);
         g.translate(0, UiDraw.rowHeight);
         this.list.paint(g);
      }

      g.translate(0, -UiDraw.rowHeight);
   }

   /**
    * Opens a popup only in settings mode; its entries send 209 and 210 back through
    * onValuesChanged.
    */
   protected final void onAction() {
      if (AppController.optionsShown) {
         super.dialog = new PopupMenu(((BaseScreen) this).display);
         super.dialog.addItem(new ItemEntry(PopupMenu.getString(5), 209, this, 0));
         super.dialog.addItem(new ItemEntry(PopupMenu.getString(6), 210, this, 0));
         super.dialog.layout();
      }

   }

   /**
    * Soft keys are chosen in priority order: an open alert first, then an open popup, then the
    * current mode. In reminders mode, list mode 103 swaps in keys 92 and 93 for the number field;
    * otherwise list mode 102 gives keys 94 and 95.
    */
   protected final void updateSoftKeys() {
      super.leftSoftKey = null;
      super.rightSoftKey = null;
      if (super.menu != null) {
         int state;
         // The right key that dismisses the alert (99) is offered unless the alert's type is 1 or
         // 3.
         if ((state = super.menu.getType()) != 1 && state != 3) {
            super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 99, this, 0);
         } else {
            super.rightSoftKey = null;
         }

         // Example: the 210 alert is built with KIND_FIRST, so its left key sends 200, which
         // resets the preferences.
         if (super.menu.getIndex() == KIND_FIRST) {
            super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 200, this, 0);
         } else if (super.menu.getType() == KIND_RETRY) {
            super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 218, this, 0);
         } else {
            super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 98, this, 0);
         }
      } else if (super.dialog != null) {
         super.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 89, this, 0);
         super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 88, this, 0);
      } else if (AppController.clearDataShown) {
         super.leftSoftKey = new ItemEntry(PopupMenu.getString(24), 217, this, 0);
         super.rightSoftKey = new ItemEntry(PopupMenu.getString(1), 211, this, 0);
      } else if (AppController.remindersShown) {
         if (this.list.mode == 103) {
            super.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 92, this, 0);
            super.rightSoftKey = new ItemEntry(PopupMenu.getString(24), 93, this, 0);
         } else {
            super.leftSoftKey = new ItemEntry(PopupMenu.getString(86), 219, this, 0);
            super.rightSoftKey = new ItemEntry(PopupMenu.getString(1), 211, this, 0);
         }
      } else if (this.list.mode == 102) {
         super.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 94, this, 0);
         super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 95, this, 0);
      } else {
         super.leftSoftKey = new ItemEntry(PopupMenu.getString(21), 87, this, 0);
         super.rightSoftKey = new ItemEntry(PopupMenu.getString(1), 211, this, 0);
      }

   }

   /**
    * Handles only event type 257. In reminders mode with the number field focused, certain key
    * codes first reset an empty or zero interval to "5"; text outside the short range makes
    * Short.parseShort throw NumberFormatException. The form gets the event first. If it declines,
    * the key is looked up through Theme.lookupKeyCode from arg1 and then arg2, passed to
    * onKeyCommand, and also passed to form.handleKey unless it is 2, 97 or 10.
    */
   protected final void onKeyEvent(MessageEvent event) {
      int index = 0;
      if (257 == event.getEventType()) {
         // An empty or zero interval field falls back to 5
         if (event.arg2 == 8 && AppController.remindersShown && ((BaseItem)this.list.page.focusedItem).type == 30 && (this.pageCountField.text.equals("") || Short.parseShort(this.pageCountField.text) == 0)) {
            this.pageCountField.text = "5";
         }

         if ((event.arg2 == 6 || event.arg2 == 1) && AppController.remindersShown && ((BaseItem)this.list.page.focusedItem).type == 30) {
            if (this.pageCountField.text.equals("") || Short.parseShort(this.pageCountField.text) == 0) {
               this.pageCountField.text = "5";
            }

            // Redraws the page so the corrected value shows.
            this.list.invalidateContent();
         }

         boolean handled;
         if (!(handled = this.form.handleEvent(event))) {
            if ((index = Theme.lookupKeyCode(event.arg1)) == -1) {
               index = Theme.lookupKeyCode(event.arg2);
            }

            if (index != -1) {
               super.onKeyCommand(index);
               if (index != 2 && index != 97 && index != 10) {
                  this.form.handleKey(index);
               }
            }
         }
      }

   }

   /**
    * Pointer events go only to the form, without the interval check.
    */
   protected final void onPointerEvent(MessageEvent event) {
      this.form.handleEvent(event);
   }

   /**
    * Soft-key and menu command dispatch. The ids match the ItemEntry codes set in updateSoftKeys,
    * onAction and the alerts.
    */
   public final void onValuesChanged(int i, int i1) {
      super.onValuesChanged(i, i1);
      switch(i) {
      case 92:
         if (this.pageCountField.text.equals("") || Short.parseShort(this.pageCountField.text) == 0) {
            this.pageCountField.text = "5";
         }

         this.list.cancelEdit();
         break;
      case 93:
         this.list.deleteChar();
         break;
      case 94:
         this.list.activateItem();
         break;
      case 95:
         this.list.toggleCheck();
         break;
      // Dismisses an alert without acting on it.
      case 99:
         super.menu = null;
         ((BaseScreen) this).display.requestRepaint();
         break;
      // Restores default preferences, applies and stores them, then runs buildItems again; because
      // form already exists, only the control indexes are refreshed.
      case 200:
         super.menu = null;
         this.app.resetPreferences();
         this.resetState();
         this.buildItems();
         ((BaseScreen) this).display.requestRepaint();
         break;
      case 209:
         // Copies every control back into the AppConfig preferences, saves through resetState, closes the
         // screen, and navigates on.
         AppConfig.connectionType = this.protocolItem.type;
         // countVisit is called only when the choice changes to option 0, not when it was already
         // 0.
         if (AppConfig.imageQuality != this.otherItem.type && this.otherItem.type == 0) {
            this.app.countVisit("othcp");
         }

         AppConfig.imageQuality = this.otherItem.type;
         AppConfig.showStatusBar = this.sslItem.type == 0;
         AppConfig.wrapText = this.encryptItem.type == 0;
         AppConfig.useCache = this.debugItem.type == 0;
         // The reverse of the buildItems mapping: index 2 stores 50 and index 5 stores 0. An index
         // outside 0 to 5 leaves the limit unchanged.
         switch(this.sizeItem.type) {
         case 0:
            AppConfig.sizeLimitKb = 10;
            break;
         case 1:
            AppConfig.sizeLimitKb = 20;
            break;
         case 2:
            AppConfig.sizeLimitKb = 50;
            break;
         case 3:
            AppConfig.sizeLimitKb = 100;
            break;
         case 4:
            AppConfig.sizeLimitKb = 200;
            break;
         case 5:
            AppConfig.sizeLimitKb = 0;
         }

         // Index 0 stores -1, and indexes 1 to 3 store 2, 5 and 10.
         switch(this.pageItem.type) {
         case 0:
            AppConfig.pageCount = -1;
            break;
         case 1:
            AppConfig.pageCount = 2;
            break;
         case 2:
            AppConfig.pageCount = 5;
            break;
         case 3:
            AppConfig.pageCount = 10;
         }

         if (this.imageItem.type == 0) {
            AppConfig.loadImages = true;
         } else {
            AppConfig.loadImages = false;
         }

         AppConfig.keySounds = this.soundItem.type == 0;
         AppConfig.showScrollBar = this.mailItem.type == 0;
         AppConfig.cookiesEnabled = this.cookieItem.type == 0;
         AppConfig.confirmExit = this.reportItem.type == 0;
         // Settings are applied and stored before the screen closes, and the toast then appears on
         // the page stack.
         this.resetState();
         this.closeScreen();
         this.app.pageStack.showToast(PopupMenu.getString(269), false);
         break;
      // Asks for confirmation; the alert carries KIND_FIRST, so its left key becomes 200.
      case 210:
         super.menu = new AlertScreen(((BaseScreen) this).display, PopupMenu.getString(171), 2, KIND_FIRST, true);
         break;
      case 211:
         this.closeScreen();
         break;
      // Asks for confirmation; updateSoftKeys picks this alert's left key, which leads to 218.
      case 217:
         super.menu = new AlertScreen(((BaseScreen) this).display, PopupMenu.getString(207), 2, 218, true);
         break;
      case 218:
         // Clears the alert, reads the nine check boxes by position, runs each checked clear
         // action, then closes the screen and shows a toast.
         super.menu = null;
         boolean[] checks;
         // Each flag index matches the order of the checkboxes in showClearData.
         if ((checks = this.collectCheckStates())[0]) {
            HistoryScreen.clearHistory();
         }

         if (checks[1]) {
            Navigator.setMode(1);
         }

         if (checks[2]) {
            RecentItemsMenu.getInstance().clearItems();
         }

         if (checks[3]) {
            HistoryScreen.resetEntries();
         }

         if (checks[4]) {
            CookieStore.getInstance().clear();
         }

         if (checks[5]) {
            this.app.hideTabs();
         }

         if (checks[6]) {
            DataCleaner.reloadEntries();
         }

         if (checks[7]) {
            DataCleaner.reloadItems();
         }

         if (checks[8]) {
            this.app.clearHistory();
         }

         this.closeScreen();
         this.app.pageStack.showToast(PopupMenu.getString(132), false);
         break;
      case 219:
         // Resets the interval: "" becomes "5", and then a parsed 0 also becomes "5". The text and
         // the check flags (the four boxes, then the number field's own checked flag) go to
         // setFilterTypes before the screen closes.
         if (this.pageCountField.text.equals("")) {
            this.pageCountField.text = "5";
         }

         this.pageCountField.text = Short.parseShort(this.pageCountField.text) == 0 ? "5" : this.pageCountField.text;
         AppController.setFilterTypes(this.pageCountField.text, this.collectCheckStates());
         this.closeScreen();
      }

   }

   /**
    * Returns the checked flag of each item in page.items, in order. Every item there must be a
    * CheckItem, which holds in the clear-data and reminders modes, where only check boxes and the
    * number field are added.
    */
   private boolean[] collectCheckStates() {
      boolean[] flags = new boolean[this.list.page.items.size()];

      for (int i = 0; i < flags.length; ++i) {
         flags[i] = ((CheckItem)this.list.page.items.elementAt(i)).checked;
      }

      return flags;
   }

   /**
    * These listener calls forward to form, which initLayout creates; form is null until one of the
    * show methods has run.
    */
   public final void showNotice(String text) {
      this.form.showNotice(text);
   }

   public final void repaintArea(int x, int y, int width, int height) {
      this.form.repaintArea(x, y, width, height);
   }

   public final void closeController() {
      this.form.closeController();
   }

   public final void onDownloadDone(String s1, String s2, String s3, Hashtable hashtable) {
      this.form.onDownloadDone(s1, s2, s3, hashtable);
   }

   public final void onTaskResult(int i, String s1) {
      this.form.onTaskResult(i, s1);
   }

   public final void showInfo(String s1) {
      this.form.showInfo(s1);
   }

   public final void showWarning(String s1) {
      this.form.showWarning(s1);
   }

   public final void showHintOnce() {
      this.form.showHintOnce();
   }

   public final boolean launchLink(String s1) {
      return this.form.launchLink(s1);
   }

   public final void showOverlay(int i, String s1) {
      this.form.showOverlay(i, s1);
   }

   public final void refreshController() {
      this.form.refreshController();
   }

   public final void refreshDisplay() {
      this.form.refreshDisplay();
   }

   public final void openLink(String s1, String s2) {
      this.form.openLink(s1, s2);
   }

   /**
    * Empty, as are openList, showMainMenu, saveSettings and dismissOverlay.
    */
   public final void goBack() {
   }

   // Never returns
   public final int hashBytes(byte[] bs) {
      while(true) {
      }
   }

   public final void showDialog(String s1, String s2) {
      this.form.showDialog(s1, s2);
   }

   public final void showStatus(String s1, int i) {
      this.form.showStatus(s1, i);
   }

   public final boolean processQueue() {
      return this.form.processQueue();
   }

   public final void showTextInput(String s1, String s2, boolean z1, String s3, int i) {
      this.form.showTextInput(s1, s2, z1, s3, i);
   }

   public final void onPause() {
      this.form.onPause();
   }

   public final void onStop() {
      this.form.onStop();
   }

   public final boolean checkEntry(String s1, String s2) {
      return this.form.checkEntry(s1, s2);
   }

   public final void openMenu() {
      this.form.openMenu();
   }

   public final void onStatusEvent(int i, Vector vector) {
      this.form.onStatusEvent(i, vector);
   }

   public final void openList(Vector vector) {
   }

   public final void showMainMenu() {
   }

   public final void saveSettings() {
   }

   public final void dismissOverlay() {
   }

   /**
    * Goes to this screen's own showToast rather than to form.
    */
   public final void forwardRequest(String s1, boolean z1) {
      this.showToast(s1, z1);
   }

   static {
      // Alert kind values compared with menu.getKind() and menu.getState() in updateSoftKeys.
      KIND_FIRST = 1;
      KIND_RETRY = 2;
   }
}
