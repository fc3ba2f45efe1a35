package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The clipboard: texts the user copied (page text, addresses of the page, a link or an image,
 * selected text, the address field...), most recent first. show() lists them, and the chosen one
 * is pasted into the field the list was opened for: an LCDUI TextField or TextBox, the focused
 * input of a page (ImageViewScreen) or the address screen's InputField. Opened for no field, the
 * list shows the chosen text in full. The list is kept in record 3 of db2, so it survives a
 * restart; "clear data" empties it.
 */
public final class RecentItemsMenu implements CommandListener {
    private static final int MAX_ITEMS = 10;
    private static final byte RECORD_ITEMS = 3;

    private static RecentItemsMenu instance;

    private Vector items;
    private Object target;
    private AppController host;
    private List list;
    private Command selectCommand = new Command(PopupMenu.getString(4), Command.ITEM, 1);
    private Command backCommand = new Command(PopupMenu.getString(1), Command.BACK, 1);

    private RecentItemsMenu() {
        // Read once, on the first getInstance call; later changes live in items and are written
        // back by save.
        this.items = RecordDatabase.history().loadEntries(RECORD_ITEMS);
    }

    public static synchronized RecentItemsMenu getInstance() {
        if (instance == null) {
            instance = new RecentItemsMenu();
        }
        return instance;
    }

    /**
     * Puts the text first; an equal older entry is dropped, and so is the oldest once there are
     * more than MAX_ITEMS. Empty text is ignored.
     */
    public final void addItem(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        // removeElement compares with equals, so a repeated text moves to the front instead of
        // appearing twice. Example: [a, b] plus b gives [b, a].
        this.items.removeElement(text);
        this.items.insertElementAt(text, 0);
        if (this.items.size() > MAX_ITEMS) {
            // setSize cuts the tail, so the oldest entries are dropped.
            this.items.setSize(MAX_ITEMS);
        }
        // Every change is stored right away, so it survives a restart.
        this.save();
    }

    public final boolean hasItems() {
        return this.items.size() > 0;
    }

    public final void clearItems() {
        this.items.removeAllElements();
        this.save();
    }

    /**
     * Shows the list over the current screen. Choosing an entry pastes it into target and goes
     * back; back leaves target as it was.
     */
    public final void show(Object target, AppController host) {
        // With no entries nothing is shown, and target and host are left as they were.
        if (this.items.size() == 0) {
            return;
        }
        this.target = target;
        this.host = host;
        this.list = new List(PopupMenu.getString(250), List.IMPLICIT);
        for (int i = 0; i < this.items.size(); i++) {
            // Line breaks are flattened only for the list row; pasting uses the stored text.
            this.list.append(oneLine((String) this.items.elementAt(i)), null);
        }
        this.list.setSelectCommand(this.selectCommand);
        this.list.addCommand(this.backCommand);
        this.list.setCommandListener(this);
        host.displayHost.show(this.list, true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        AppContext display = this.host.displayHost;
        // The viewer's back command comes here too and returns to the list.
        if (command == this.backCommand) {
            display.goBack();
            return;
        }
        if (displayable != this.list || command != this.selectCommand) {
            return;
        }
        int index = this.list.getSelectedIndex();
        // Guards against a list index that no longer matches items.
        if (index < 0 || index >= this.items.size()) {
            return;
        }
        String text = (String) this.items.elementAt(index);
        if (this.target == null) {
            display.show(this.viewer(text), true);
            return;
        }
        this.paste(text);
        display.goBack();
    }

    private void paste(String text) {
        Object field = this.target;
        if (field instanceof TextField) {
            TextField textField = (TextField) field;
            try {
                // Only as much text as the field has room for is inserted. Example: max 100
                // holding 95 takes the first 5 characters; a full field gets "".
                textField.insert(fit(text, textField.getMaxSize() - textField.size()), textField.getCaretPosition());
            } catch (IllegalArgumentException e) {
                // the field's constraints refuse the text
            }
        } else if (field instanceof TextBox) {
            TextBox textBox = (TextBox) field;
            try {
                textBox.insert(fit(text, textBox.getMaxSize() - textBox.size()), textBox.getCaretPosition());
            } catch (IllegalArgumentException e) {
                // the box's constraints refuse the text
            }
        } else if (field instanceof InputField) {
            ((InputField) field).insert(text);
        } else if (field instanceof ImageViewScreen) {
            BrowserController viewer = ((ImageViewScreen) field).viewer;
            String current = viewer.getInputText();
            // The text is appended at the end of the input, not at the caret.
            viewer.setInputText(current == null ? text : current + text);
        }
    }

    /**
     * A read-only box with the whole text; its back command returns to the list.
     */
    private TextBox viewer(String text) {
        TextBox box;
        try {
            // A TextBox refuses a maximum size of 0, hence at least 1. If the implementation
            // refuses the full length, the first 1000 characters are shown instead.
            box = new TextBox(PopupMenu.getString(250), text, Math.max(1, text.length()),
                    TextField.ANY | TextField.UNEDITABLE);
        } catch (IllegalArgumentException e) {
            box = new TextBox(PopupMenu.getString(250), fit(text, 1000), 1000, TextField.ANY | TextField.UNEDITABLE);
        }
        box.addCommand(this.backCommand);
        box.setCommandListener(this);
        return box;
    }

    private void save() {
        RecordDatabase db = RecordDatabase.history();
        db.saveEntries(this.items, RECORD_ITEMS);
        db.save();
    }

    private static String fit(String text, int room) {
        if (room <= 0) {
            return "";
        }
        return text.length() > room ? text.substring(0, room) : text;
    }

    private static String oneLine(String text) {
        return text.replace('\n', ' ').replace('\r', ' ');
    }
}
