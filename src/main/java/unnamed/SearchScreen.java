/*
 * Implements an address-and-search entry screen: the user types text, and tick rebuilds a
 * suggestion list from it that starts with a site-search row, adds scheme and domain completions,
 * then adds matching addresses from four stored lists. A list of recently entered addresses, at
 * most ten and newest first, lives in a static Vector shared by every instance, is loaded from the
 * settings record store once and is saved after each change. The screen has three modes kept in
 * mode (0 typing in the field, 1 moving through suggestions, 2 moving through the recent list),
 * and the key and pointer handlers switch between them through setMode. Menu and soft-key choices
 * arrive as action codes in onValuesChanged, which opens valid URLs, passes other text to search,
 * or edits the field and the recent list. A full-screen TextBox can replace the inline field, and
 * commandAction copies its text back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class SearchScreen extends PageView implements IntPairCallback, CommandListener {
    private AppController controller;
    /**
     * Font metrics are static and computed when the class loads; show() recomputes all three so
     * that a theme font change reaches layout and painting, with lineHeight adding 4 pixels of
     * padding to the font height.
     */
    private static int fontHeight = Theme.getActiveFont().getHeight();
    private static int lineHeight = fontHeight + 4;
    /**
     * Width of the sample label plus 2, used to size the input-mode badge drawn inside the field.
     */
    private static int sampleWidth = Theme.getActiveFont().stringWidth("ABC") + 2;
    private InputField inputField;
    private Rect contentArea;
    /**
     * 0 means the field has focus and selectedIndex is -1; 1 and 2 mean a list row is selected,
     * starting at index 0.
     */
    private int mode = 0;
    /**
     * Element 0 is always the site-search label followed by the typed text, and later elements are
     * addresses; visibleSuggestions holds fitted copies of the first rows that fit.
     */
    private Vector suggestions;
    private boolean suggestionsEnabled = true;
    /**
     * Set by handleKey whenever the field accepts a keystroke, together with refreshPending; tick
     * clears the flag after two idle seconds.
     */
    private long lastInputTime;
    private boolean refreshPending;
    private int selectedIndex = -1;
    private String[] visibleSuggestions;
    /**
     * Shared by every instance and ordered newest first; onValuesChanged caps it at ten entries.
     */
    private static Vector history;
    private String[] historyLines;
    private RecordDatabase recordStore = RecordDatabase.settings();
    /**
     * Replaced by a new TextBox each time openFullEditor runs, with the same 512-character limit
     * as inputField.
     */
    private TextBox fullEditor = new TextBox("Ввести", "", 512, 0);
    private Command fullEditCommand = new Command("Полный", 1, 1);
    private Command cancelCommand = new Command(PopupMenu.getString(1), 2, 1);

    /**
     * Runs on every tick and rebuilds the whole suggestion list from the current text, whether or
     * not that text changed; the repaint is requested first so it happens even on the early
     * returns.
     */
    public final void tick() {
        this.display.repaintClip();
        // Проверка, что текстовое поле существует
        if (this.inputField == null) {
            return; // Если inputField равен null, выходим из метода
        }

        // Once more than two seconds have passed since the last accepted keystroke, only the
        // pending flag and the timer are reset; the rebuild below runs either way.
        if (this.inputField.isEditing() && System.currentTimeMillis() - this.lastInputTime > 2000L && this.refreshPending) {
            this.refreshPending = false;
            this.lastInputTime = System.currentTimeMillis();
        }

        String text;
        if ((text = this.inputField.getText()) == null) {
            return; // Если текст равен null, выходим из метода
        }

        Vector items;
        (items = new Vector()).addElement("Поиск по сайту: " + text);
        String url = text.toLowerCase();
        // The test is true when the typed text is a leading part of the scheme, for example "ht",
        // and also when the text is empty.
        if ("http://".startsWith(url)) {
            items.addElement("http://");
        }

        // Добавление http://, если схема не указана и не начата
        if (!url.startsWith("http://") && !"http://".startsWith(url) && !"hotpre://".startsWith(url) && !"dttp://".startsWith(url) && !"https://".startsWith(url)) {
            url = "http://" + url;
        }

        // Проверка на точку в конце строки
        if (url.endsWith(".")) {
            items.addElement(url + "com");
            items.addElement(url + "cn");
            items.addElement(url + "com.cn");
            items.addElement(url + "net");
            items.addElement(url + "org");
        }

        // Only the single typed letter "w", after the scheme is added above, gets these two
        // prefixes.
        if (url.equals("http://w")) {
            items.addElement("http://wap.");
            items.addElement("http://www.");
        }

        if (this.suggestionsEnabled) {
            text = "";
            if (url.startsWith("http://")) {
                text = url.substring("http://".length());
            } else if (!text.startsWith("http")) {
                text = url;
                url = "http://" + url;
            }

            // Sources are scanned in this order and collectMatches stops adding once the list
            // holds eight entries, so earlier sources take the free places first; the last
            // argument tells collectMatches how to read each element.
            Vector historyEntries = HistoryScreen.loadEntries();
            Vector bookmarks = DataCleaner.getEntries();
            Vector entries = HistoryScreen.getHistory();

            // Проверка на null для vectors
            if (historyEntries != null) {
                collectMatches(historyEntries, items, text, url, 2);
            }
            if (bookmarks != null) {
                collectMatches(bookmarks, items, text, url, 4);
            }
            if (entries != null) {
                collectMatches(entries, items, text, url, 1);
            }
            if (history != null) {
                collectMatches(history, items, text, url, 3);
            }
        }

        this.suggestions = items;
        // Rows left below the label row and the input field with its 2-pixel gap, capped by the
        // number of suggestions; for example, height 200, lineHeight 20 and a 24-pixel field give
        // (200-20-24-2)/20 = 7 rows.
        int count = Math.min((this.contentArea.height - lineHeight - this.inputField.getBounds().height - 2) / lineHeight, this.suggestions.size());
        this.visibleSuggestions = new String[count];

        for (int i = 0; i < this.visibleSuggestions.length; ++i) {
            int maxWidth = this.inputField.getBounds().width - 6;
            // Row 0, the search label, is fitted with the overload that also takes the default
            // character size; address rows use the three-argument overload.
            if (i == 0) {
                this.visibleSuggestions[i] = ByteUtil.fitText((String) this.suggestions.elementAt(i), maxWidth, Theme.getActiveFont(), AppConfig.getDefaultCharSize());
            } else {
                this.visibleSuggestions[i] = ByteUtil.fitText((String) this.suggestions.elementAt(i), Theme.getActiveFont(), maxWidth);
            }
        }
    }

    private static void collectMatches(Vector source, Vector target, String host, String url, int kind) {
        for (int i = 0; i < source.size() && target.size() <= 7; ++i) {
            String address = "";
            switch (kind) {
                case 1:
                    address = ((String[]) source.elementAt(i))[1];
                    break;
                case 2:
                    address = ((String[]) source.elementAt(i))[1];
                    break;
                case 3:
                    address = (String) source.elementAt(i);
                    break;
                case 4:
                    address = ((BookmarkItem) source.elementAt(i)).address;
            }
            // A bookmark folder made in this session has no address.
            if (address == null) {
                continue;
            }

            if (address.toLowerCase().startsWith(url) && !url.equals(address) && target.indexOf(address) < 0) {
                target.addElement(address);
            } else if (!address.toLowerCase().startsWith("http://") && address.toLowerCase().startsWith(host) && !address.equals(host) && target.indexOf(host) < 0 && target.indexOf("http://" + address) < 0) {
                target.addElement("http://" + address);
            }
        }

    }

    /**
     * Places contentArea between a header of UiDraw.rowHeight and a bottom bar of
     * UiDraw.barHeight, then places the field one lineHeight below its top, which leaves room for
     * the label row, and insets it 4 pixels on each side; it reads inputField, so it must run
     * after the field is created.
     */
    public final void onLayout() {
        super.onLayout();
        this.contentArea = new Rect(this.bounds.x, this.bounds.y + UiDraw.rowHeight, this.bounds.width, this.bounds.height - UiDraw.rowHeight - UiDraw.barHeight);
        this.inputField.setBounds(this.contentArea.x + 4, this.contentArea.y + lineHeight, this.contentArea.width - 8);
    }

    /**
     * Only the first instance creates and loads the static history; later instances reuse the list
     * already in memory.
     */
    SearchScreen(AppController controller) {
        super(controller.displayHost);
        this.controller = controller;
        this.inputField = new InputField("", 512, 1);
        this.inputField.setEditable(AppConfig.touchMode);
        this.onLayout();
        this.inputField.setFocused(true);
        this.inputField.setText("");
        this.selectedIndex = -1;
        this.suggestions = new Vector();
        if (history == null) {
            history = new Vector();
            this.loadHistory();
        }

    }

    /**
     * Metrics are refreshed before onLayout because lineHeight feeds the field position, and
     * updateHistoryLines depends on the new contentArea, so it runs after onLayout.
     */
    public final void show() {
        fontHeight = Theme.getActiveFont().getHeight();
        lineHeight = fontHeight + 4;
        this.inputField.setFont(Theme.getActiveFont());
        sampleWidth = Theme.getActiveFont().stringWidth("ABC") + 2;
        this.onLayout();
        this.updateHistoryLines();
        this.lastInputTime = System.currentTimeMillis();
        this.display.show(this, true);
    }

    /**
     * Clears the field, returns to mode 0 and leaves the screen with goBack; callers that open a
     * URL or start a search call it first.
     */
    private void resetInput() {
        this.inputField.setText("");
        this.inputField.setFocused(true);
        this.mode = 0;
        this.selectedIndex = -1;
        this.display.goBack();
    }

    /**
     * The row count leaves out two lineHeights (the field label and the list label) plus the
     * field, and each line is fitted 26 pixels narrower than the field to leave room for the
     * 20-pixel icon and its 4-pixel gap drawn by drawItem.
     */
    private void updateHistoryLines() {
        Image icon = ByteUtil.loadImage("/icon.png");
        Image scaled;
        if ((scaled = UiDraw.scaleIcon(icon, 20, 20)) != null) {
            scaled.getHeight();
        }

        int count = Math.min((this.contentArea.height - (lineHeight << 1) - this.inputField.getBounds().height - 2) / lineHeight, history.size());
        this.historyLines = new String[count];

        for (int i = 0; i < count; ++i) {
            this.historyLines[i] = ByteUtil.fitText((String) history.elementAt(i), this.inputField.getBounds().width - 26, Theme.getActiveFont(), AppConfig.getDefaultCharSize());
        }

    }

    /**
     * Builds the popup menu; each entry carries the action code that comes back to
     * onValuesChanged, and state 2 is given where the entry's condition fails.
     */
    protected final void onAction() {
        super.dialog = new PopupMenu(this.display, 0);
        String text = this.inputField.getText().trim();
        super.dialog.addItem(new ItemEntry(PopupMenu.getString(8), 63, this, 0));
        int recentState = 0;
        if (!RecentItemsMenu.getInstance().hasItems()) {
            recentState = 2;
        }

        super.dialog.addItem(new ItemEntry(PopupMenu.getString(18), 66, this, recentState));
        int textState = 0;
        // Actions 65 and 64 need non-empty text and are marked with state 2 while the recent list
        // is being browsed.
        if (text == null || text.length() == 0 || this.mode == 2) {
            textState = 2;
        }

        super.dialog.addItem(new ItemEntry(PopupMenu.getString(9), 65, this, textState));
        super.dialog.addItem(new ItemEntry(PopupMenu.getString(10), 64, this, textState));
        int deleteState = 0;
        // Action 213 deletes the selected recent entry, so it needs a non-empty list, a selection
        // and a mode other than 0.
        if (history.size() == 0 || this.selectedIndex == -1 || this.mode == 0) {
            deleteState = 2;
        }

        super.dialog.addItem(new ItemEntry(PopupMenu.getString(80), 213, this, deleteState));
        super.dialog.addItem(new ItemEntry(PopupMenu.getString(1), 67, this, 0));
        super.dialog.layout();
    }

    /**
     * Loads and scales the icon on every call; the text starts after the icon plus 4 pixels, or
     * only 4 pixels in when scaling gives null, and both are centred vertically in the row; anchor
     * 20 is TOP|LEFT.
     */
    private static void drawItem(String text, int x, int y, int height, Graphics g) {
        int textX = x;
        Image icon = ByteUtil.loadImage("/icon.png");
        Image scaled = UiDraw.scaleIcon(icon, 20, 20);
        int iconSize;
        if (scaled != null) {
            iconSize = scaled.getHeight();
            UiDraw.drawImageClipped(scaled, x, y + (height - iconSize) / 2, 0, 0, iconSize, iconSize, g);
            textX = x + iconSize;
        }

        textX += 4;
        Theme.drawText(text, textX, y + (height - fontHeight) / 2, 20, g);
    }

    /**
     * Handles only event type 260 unless the composer is active, in which case the composer gets
     * every event. Tapping the field returns to mode 0 from a list mode, or otherwise opens the
     * full editor.
     */
    protected final void onPointerEvent(MessageEvent event) {
        if (this.inputField.isComposing()) {
            this.inputField.editor.handleEvent(event);
        } else if (260 == event.getEventType()) {
            if (this.inputField.getBounds().contains(event.arg1, event.arg2)) {
                if (this.mode != 0) {
                    this.setMode(0);
                    return;
                }

                this.openFullEditor();
                return;
            }

            // Rows are counted from just below the field; the suggestion menu and the recent list
            // both start here, and row 0 of the list area is its label row.
            int top = this.contentArea.y + lineHeight + this.inputField.getBounds().height + 2;
            if (event.arg2 > top) {
                int row = (event.arg2 - top) / lineHeight;
                if (this.visibleSuggestions != null && this.visibleSuggestions.length > 0 && !this.inputField.getText().equals("") && this.inputField.getText().length() != 0) {
                    // Row 0 is the search row: the screen is left first and the label prefix is
                    // stripped to obtain the query; other visible rows copy their address into the
                    // field.
                    if (row == 0) {
                        this.resetInput();
                        String suggestion = (String) this.suggestions.elementAt(row);
                        String query = suggestion.substring("Поиск по сайту: ".length()).trim();
                        this.controller.search(query);
                    } else if (row < this.visibleSuggestions.length) {
                        this.inputField.setText((String) this.suggestions.elementAt(row));
                        return;
                    }
                }

                // Decrementing skips the label row, so with lineHeight 20 a tap 45 pixels below
                // the top gives row 2, which maps to recent entry 1. With an empty list, the first
                // row under the label (row 1 before decrementing) fills in the fixed default
                // address.
                if (--row >= 0 && this.historyLines != null && this.historyLines.length > 0) {
                    if (row < this.historyLines.length) {
                        this.inputField.setText((String) history.elementAt(row));
                        this.setMode(0);
                        return;
                    }
                } else if (row == 0) {
                    this.inputField.setText("http://3g.qq.com");
                    this.setMode(0);
                }
            }
        }

    }

    /**
     * While editing, empty or blank text hides the suggestions; a back key on an empty field
     * leaves the screen, and keys the field accepts restart the idle timer. Keys the field does
     * not take, including that back key, go on to the navigation below.
     */
    private void handleKey(int keyCode) {
        if (this.inputField.isEditing()) {
            if (this.inputField.getLength() == 0 || this.inputField.getText().trim().equalsIgnoreCase("")) {
                this.visibleSuggestions = null;
            }

            if (this.inputField.getLength() <= 0 && this.display.isBackKey(keyCode)) {
                this.resetInput();
            } else if (this.inputField.handleKey(keyCode)) {
                this.lastInputTime = System.currentTimeMillis();
                this.refreshPending = true;
                this.display.requestRepaint();
                return;
            }
        }

        int gameAction = this.display.getGameAction(keyCode);
        if (AppContext.isNumericKey(keyCode)) {
            this.inputField.setFocused(true);
        } else if (gameAction == 8) {
            // Action 8 opens the full editor in touch mode; otherwise it submits the field just as
            // menu action 63 does.
            if (AppConfig.touchMode) {
                this.openFullEditor();
            } else {
                this.onValuesChanged(63, -1);
            }
        } else if (gameAction != 1) {
            // Action 6 moves focus from the field into the suggestion list if any rows are
            // visible, or into the recent list otherwise.
            if (gameAction == 6) {
                this.inputField.setFocused(false);
                this.selectedIndex = 0;
                if (this.visibleSuggestions != null && this.visibleSuggestions.length > 0) {
                    this.setMode(1);
                } else {
                    this.setMode(2);
                }
            }
        }
    }

    /**
     * Modes 1 and 2 both remove focus from the field and select row 0; mode 0 clears the selection
     * and gives focus back; any other value is only stored.
     */
    private void setMode(int mode) {
        if (mode == 0) {
            this.selectedIndex = -1;
            this.inputField.setFocused(true);
        } else if (mode == 2) {
            this.inputField.setFocused(false);
            this.selectedIndex = 0;
        } else if (mode == 1) {
            this.inputField.setFocused(false);
            this.selectedIndex = 0;
        }

        this.mode = mode;
    }

    public final void onValuesChanged(int action, int value) {
        super.onValuesChanged(action, value);
        int index;
        String prefix;
        switch (action) {
            case 63:
                // In modes 0 and 1 the field text is used; in mode 2 it is the selected recent
                // entry, or the fixed default address when the list is empty and row 0 is
                // selected.
                String url = this.mode != 2 ? this.inputField.getText().trim() : (this.selectedIndex != 0 || !history.isEmpty() || this.mode != 2 ? (String) history.elementAt(this.selectedIndex) : "http://3g.qq.com");
                if (url != null && url.length() >= 8) {
                    prefix = url.substring(0, 8).toLowerCase();
                    if (prefix.startsWith("http://")) {
                        url = "http://" + url.substring(7);
                    }

                    if (prefix.startsWith("https://")) {
                        url = "https://" + url.substring(8);
                    }

                    if (url.length() >= 14 && url.substring(0, 14).equalsIgnoreCase("http://http://")) {
                        url = "http://" + url.substring(14);
                    }

                    if (url.length() >= 15 && url.substring(0, 15).equalsIgnoreCase("http://https://")) {
                        url = "https://" + url.substring(15);
                    }

                    if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("page://") && !url.startsWith("hotpre://")) {
                        url = "http://" + url;
                    }
                }

                // Text that passes the URL check is recorded and opened. Anything else is passed
                // to search as a query.
                if (UrlCache.isValidUrl(url)) {
                    if (!AppConfig.historyDisabled) {
                        // Moves an existing equal entry to the front instead of duplicating it;
                        // with ten entries already stored, inserting an eleventh drops the oldest.
                        if ((index = indexOfHistory(url)) != -1) {
                            history.removeElementAt(index);
                        }

                        history.insertElementAt(url, 0);
                        if (history.size() > 10) {
                            history.removeElementAt(history.size() - 1);
                        }

                        this.saveHistory();
                    }

                    // The screen is cleared and left before the URL opens, and the visit is
                    // recorded only when openUrl reports success.
                    this.resetInput();
                    if (this.controller.openUrl(url, false)) {
                        ByteUtil.recordVisit(ByteUtil.ENTRY_TYPE, (byte) 1, url);
                    }
                } else {
                    this.resetInput();
                    this.controller.search(url);
                }
                break;
            case 64:
                this.inputField.setText("");
                this.visibleSuggestions = null;
                break;
            case 65:
                // Adds the current text to the recent-items menu and confirms with a toast.
                RecentItemsMenu.getInstance().addItem(this.inputField.getText());
                super.showToast(PopupMenu.getString(268), false);
                break;
            case 66:
                RecentItemsMenu.getInstance().show(this.inputField, this.controller);
                break;
            case 67:
                this.inputField.setText("");
                this.resetInput();
                break;
            case 93:
                this.inputField.backspace();
                break;
            case 94:
                // Row 0 holds the search label, so its prefix is stripped and only the query goes
                // into the field.
                if (this.selectedIndex == 0) {
                    prefix = (String) this.suggestions.elementAt(this.selectedIndex);
                    prefix = prefix.substring("Поиск по сайту: ".length()).trim();
                    this.inputField.setText(prefix);
                } else {
                    this.inputField.setText((String) this.suggestions.elementAt(this.selectedIndex));
                }

                this.setMode(0);
                break;
            case 95:
                this.visibleSuggestions = null;
                this.setMode(0);
                break;
            // Clears the page stack and then falls through to case 99, which also closes the menu.
            case 98:
                this.controller.pageStack.clearItems();
            case 99:
                super.menu = null;
                this.display.repaintClip();
                break;
            // Cases 101 and 102 return early because they only close the composer, either
            // committing its text or discarding it.
            case 101:
                this.inputField.commit();
                this.display.repaintClip();
                return;
            case 102:
                this.inputField.editor.editorActive = false;
                this.display.repaintClip();
                return;
            case 213:
                // Removes the selected recent entry, saves the list and refits the visible lines;
                // the selection moves up one row but never below 0, so deleting row 0 keeps row 0
                // selected.
                index = this.selectedIndex;
                if (history.size() != 0) {
                    history.removeElementAt(index);
                    this.saveHistory();
                    this.updateHistoryLines();
                }

                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }

                this.display.repaintClip();
        }

    }

    /**
     * Each call builds a new TextBox seeded with the current field text; commandAction receives
     * its commands because this screen is registered as the listener.
     */
    private void openFullEditor() {
        this.fullEditor = new TextBox("Ввести", this.inputField.getText(), 512, 0);
        this.fullEditor.addCommand(this.fullEditCommand);
        this.fullEditor.addCommand(this.cancelCommand);
        this.fullEditor.setCommandListener(this);
        this.display.show(this.fullEditor, true);
    }

    /**
     * Accept copies the editor text into the field and returns to mode 0; cancel only goes back
     * and leaves the field unchanged; any other command is ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.fullEditCommand)) {
            this.inputField.setText(this.fullEditor.getString());
            this.setMode(0);
            this.display.goBack();
        } else if (command.equals(this.cancelCommand)) {
            this.display.goBack();
        }

    }

    /**
     * Paints from top to bottom: title, background, field label, field and input-mode badge, then
     * the list label and recent list. The suggestion menu is drawn over the list area, and the
     * composer is drawn last so it sits on top.
     */
    public final void paintContent(Graphics g) {
        UiDraw.drawTextInRect(PopupMenu.getString(379), this.bounds, 0, g);
        g.setColor(Theme.palette[0]);
        g.fillRect(this.contentArea.x, this.contentArea.y, this.contentArea.width, this.contentArea.height);
        int top;
        int textY = (top = this.contentArea.y) + (lineHeight - fontHeight >> 1);
        int textX = this.contentArea.x + 4;
        g.setColor(Theme.palette[1]);
        Theme.drawText(PopupMenu.getString(121), textX, textY, 20, g);
        int y = top + lineHeight;

        if (this.mode == 0) {
            // The badge sits at the right end of the field and is shifted by contentArea.x below;
            // it is shown only while typing in mode 0 without touch input.
            int badgeX = this.inputField.getBounds().width - sampleWidth - 2;
            // Индикатор режима ввода справа в поле
            if (this.inputField.isEditing() && !AppConfig.touchMode) {
                int inputMode = this.inputField.getInputMode();
                String label = "";
                if (inputMode == 1) {
                    label = "abc";
                } else if (inputMode == 2) {
                    label = "ABC";
                } else if (inputMode == 0) {
                    label = "123";
                }

                badgeX += this.contentArea.x;
                g.setColor(Theme.palette[0]);
                g.fillRect(badgeX, y - lineHeight + 1, sampleWidth + 4, lineHeight - 4);
                g.setColor(Theme.palette[15]);
                g.drawRect(badgeX, y - lineHeight + 1, sampleWidth + 3, lineHeight - 3);
                g.setColor(Theme.palette[1]);
                // Anchor 17 is TOP|HCENTER, centring the mode label inside the badge.
                Theme.drawText(label, badgeX + (sampleWidth + 4 >> 1), y - lineHeight + (lineHeight - fontHeight >> 1), 17, g);
            }
        }

        this.inputField.paint(this.mode == 0, g);
        y += this.inputField.getBounds().height + 2;
        int menuTop = y;
        g.setColor(Theme.palette[1]);
        Theme.drawText(PopupMenu.getString(11), this.contentArea.x + 4, menuTop + (lineHeight - fontHeight >> 1), 20, g);
        y = menuTop + lineHeight;
        if (this.historyLines != null) {
            int count = this.historyLines.length;
            // An empty list shows the fixed default address as its only row, highlighted with
            // white text (0xFFFFFF) when the recent list has focus.
            if (count == 0) {
                if (this.mode == 2) {
                    UiDraw.fillHighlight(this.contentArea.x + 4, y, this.contentArea.width - 8, lineHeight, g);
                    g.setColor(16777215);
                } else {
                    g.setColor(Theme.palette[1]);
                }

                drawItem("http://3g.qq.com", this.contentArea.x + 4, y, lineHeight, g);
                y += lineHeight;
            } else {
                // Stops at the bottom edge of the content area or at the end of the fitted lines;
                // in mode 2 the row at selectedIndex is highlighted.
                for (int i = 0; y + lineHeight < this.contentArea.y + this.contentArea.height && i < count; ++i) {
                    if (this.mode == 2 && i == this.selectedIndex) {
                        UiDraw.fillHighlight(this.contentArea.x + 4, y, this.contentArea.width - 8, lineHeight, g);
                        g.setColor(Theme.palette[2]);
                    } else {
                        g.setColor(Theme.palette[1]);
                    }

                    // Each paint refits the stored line to the full content width minus 8 and
                    // stores the result back in place.
                    this.historyLines[i] = ByteUtil.fitText(this.historyLines[i], this.contentArea.width - 8, Theme.getActiveFont(), AppConfig.getDefaultCharSize());
                    drawItem(this.historyLines[i], this.contentArea.x + 4, y, lineHeight, g);
                    y += lineHeight;
                }
            }
        }

        // The suggestion menu is shown only in modes 0 and 1 with non-blank text, drawn from
        // menuTop over the recent list; the selection passed is -1 in mode 0.
        if ((this.mode == 0 || this.mode == 1) && this.inputField.getText() != null && this.inputField.getText().trim().length() > 0 && this.visibleSuggestions != null && this.suggestions.size() > 0) {
            Rect fieldBounds = this.inputField.getBounds();
            UiDraw.drawMenu(this.visibleSuggestions, Theme.getActiveFont(), this.selectedIndex, fieldBounds.x, menuTop, fieldBounds.width, g);
        }

        if (this.inputField.isComposing()) {
            this.inputField.editor.paint(g);
        }

    }

    /**
     * Soft keys follow a fixed priority: open dialog, then active composer, then field editing,
     * then the idle modes; each carries an action code handled by onValuesChanged or the base
     * class.
     */
    protected final void updateSoftKeys() {
        if (super.dialog != null) {
            super.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 89, this, 0);
            super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 88, this, 0);
        } else if (this.inputField.isComposing()) {
            super.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 101, this, 0);
            super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 102, this, 0);
        } else if (this.inputField.isEditing()) {
            super.leftSoftKey = new ItemEntry(PopupMenu.getString(21), 87, this, 0);
            // With an empty field the right key closes the screen (67); otherwise it deletes a
            // character (93).
            if (this.inputField.getLength() <= 0) {
                super.rightSoftKey = new ItemEntry(PopupMenu.getString(1), 67, this, 0);
            } else {
                super.rightSoftKey = new ItemEntry(PopupMenu.getString(24), 93, this, 0);
            }
        } else {
            if (this.mode == 1) {
                super.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 94, this, 0);
                super.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 95, this, 0);
            } else {
                super.leftSoftKey = new ItemEntry(PopupMenu.getString(21), 87, this, 0);
                super.rightSoftKey = new ItemEntry(PopupMenu.getString(1), 67, this, 0);
            }

        }
    }

    /**
     * Only event type 257 is handled, and every such key ends in a repaint; in mode 0 keys go to
     * the composer if it is active, otherwise to handleKey.
     */
    protected final void onKeyEvent(MessageEvent event) {
        if(event.getEventType() == 257) {
            int gameAction;
            if(this.mode == 0) {
                if(this.inputField.editor.editorActive) {
                    this.inputField.editor.handleKey(event.arg1);
                } else {
                    this.handleKey(event.arg1);
                }
            } else {
                int keyCode;
                if(this.mode == 2) {
                    keyCode = event.arg1;
                    // In the recent list, action 1 moves up and leaves to mode 0 from the top row,
                    // action 6 moves down within the fitted lines, and action 8 copies the entry,
                    // or the default address if the list is empty, into the field.
                    if((gameAction = this.display.getGameAction(keyCode)) == 1) {
                        if(this.selectedIndex > 0) {
                            --this.selectedIndex;
                        } else {
                            this.setMode(0);
                        }
                    } else if(gameAction == 6) {
                        if(this.historyLines != null && this.selectedIndex < this.historyLines.length - 1) {
                            ++this.selectedIndex;
                        }
                    } else if(gameAction == 8) {
                        if(history.size() > 0) {
                            this.inputField.setText((String)history.elementAt(this.selectedIndex));
                        } else {
                            this.inputField.setText("http://3g.qq.com");
                        }

                        this.setMode(0);
                    }
                } else if(this.mode == 1) {
                    keyCode = event.arg1;
                    gameAction = this.display.getGameAction(keyCode);
                    // The select key dismisses the suggestions; back and digit keys return to mode
                    // 0 and then go through handleKey as ordinary input.
                    if(this.display.isSelectKey(keyCode)) {
                        this.visibleSuggestions = null;
                        this.setMode(0);
                    } else if(this.display.isBackKey(keyCode) || AppContext.isNumericKey(keyCode)) {
                        this.setMode(0);
                        this.handleKey(keyCode);
                    } else if(gameAction == 8) {
                        // Row 0 starts a search with the label prefix removed; any other row
                        // copies its address into the field.
                        if(this.selectedIndex == 0) {
                            // resetInput leaves the screen, as the pointer's search row does.
                            this.resetInput();
                            String suggestion = (String)this.suggestions.elementAt(0);
                            suggestion = suggestion.substring("Поиск по сайту: ".length());
                            this.controller.search(suggestion);
                        } else {
                            this.inputField.setText((String)this.suggestions.elementAt(this.selectedIndex));
                            this.setMode(0);
                        }
                    } else if(gameAction == 1) {
                        if(this.selectedIndex <= 0) {
                            this.setMode(0);
                        } else {
                            --this.selectedIndex;
                        }
                    } else if(gameAction == 6) {
                        if(this.visibleSuggestions != null && this.selectedIndex < this.visibleSuggestions.length - 1) {
                            ++this.selectedIndex;
                        }
                    }
                }
            }

            this.display.repaintClip();
        }
    }

    /**
     * Uses an exact, case-sensitive match and returns -1 when the URL is absent.
     */
    private static int indexOfHistory(String url) {
        for(int i = 0; i < history.size(); ++i) {
            String entry = (String)history.elementAt(i);
            if(entry.equals(url)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Writes every non-null entry with writeUTF into one byte array, and count records how many
     * were actually written, so loadHistory reads back exactly that many.
     */
    private void saveHistory() {
        int count = 0;
        ByteArrayOutputStream buffer;
        DataOutputStream out = new DataOutputStream(buffer = new ByteArrayOutputStream());

        try {
            for(int i = 0; i < history.size(); ++i) {
                String entry;
                if((entry = (String)history.elementAt(i)) != null) {
                    out.writeUTF(entry);
                    ++count;
                }
            }

            buffer.flush();
            out.close();
            buffer.close();
        } catch (Exception e) {
        }

        // Ключи 131073..131075: флаг наличия, число записей и сами данные
        if(count > 0) {
            this.recordStore.putBoolean(131073, true);
            this.recordStore.putInt(131074, count);
            this.recordStore.putBytes(131075, buffer.toByteArray());
        } else {
            // An emptied history drops the flag, so the next start loads no stale entries.
            this.recordStore.remove(131073);
        }

    }

    /**
     * Needs the flag, a positive count and non-empty data; it appends exactly count strings, and a
     * read error stops the loop while keeping the entries already read. It runs only when the
     * static list has just been created, so the list starts empty.
     */
    private void loadHistory() {
        boolean stored;
        int count;
        if((stored = this.recordStore.getBoolean(131073)) && (count = this.recordStore.getInt(131074)) > 0) {
            byte[] data;
            if((data = this.recordStore.getBytes(131075)) != null && data.length != 0) {
                try {
                    DataInputStream in = ByteUtil.openStream(data);

                    for(int i = 0; i < count; ++i) {
                        history.addElement(in.readUTF());
                    }

                    in.close();
                    return;
                } catch (Exception e) {
                    return;
                }
            }

        }
    }

    /**
     * Clears the shared list in memory and all three stored records; the fitted lines on screen
     * are rebuilt when show next runs updateHistoryLines.
     */
    public final void clearHistory() {
        history.removeAllElements();
        this.inputField.setText("");
        this.recordStore.remove(131073);
        this.recordStore.remove(131074);
        this.recordStore.remove(131075);
    }
}
