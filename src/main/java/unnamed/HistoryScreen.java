/*
 * Keeps a list of visited pages as title and URL pairs and shows it on a screen with a popup menu
 * and soft keys. The list is one static Vector that every screen and static helper shares; it is
 * loaded from RecordDatabase.history() on first use and saved back there. Commands from the menu,
 * the soft keys and the keys all go through onValuesChanged. Depending on kind, that method either
 * opens the selected URL or passes the selected pair to a DataCleaner callback. Static helpers
 * also keep a second list of at most 20 scored three-string entries, sorted by descending score
 * and stored as one byte blob in settings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//历史面板
public final class HistoryScreen extends PageView implements IntPairCallback {
    /**
     * The delete-all confirmation is created with this id, and case 98 clears the history only
     * when the closed alert reports it.
     */
    private static final int backCode = AlertScreen.nextId();//下一代码
    /**
     * Set by a single or a bulk delete; the history is written out when onVisibilityChanged is
     * called with false while this is true.
     */
    private boolean dirty = false;//判断是否搞过了的
    private ItemListPanel list = null;//条目列表
    /**
     * Cast to byte and passed to ByteUtil.recordVisit after a URL opens successfully.
     */
    private int mode = 1;//模式
    /**
     * Kind 1 opens the selected URL, kind 2 returns the selected pair through callback, and any
     * other value makes the go-to command do nothing.
     */
    private byte kind;//种类
    private DataCleaner callback;//回调函数
    /**
     * Each element is a String[3] holding word, exp and a score as a decimal string, kept in
     * descending score order.
     */
    private static Vector entries;//字典集合
    /**
     * Once true, the 80% score decay in addDictEntry is skipped for as long as the class stays
     * loaded.
     */
    private static boolean sorted = false;//分数是否已衰减
    private AppController host;
    /**
     * Each element is a String[2] holding title and URL, newest first; addHistory keeps it at 50
     * or fewer.
     */
    private static Vector history;//历史

    public HistoryScreen(AppController host, int mode, byte kind, DataCleaner callback) {
        super(host.displayHost);
        this.mode = mode;
        this.kind = kind;
        this.host = host;
        this.callback = callback;
        // The list panel is built over the shared Vector, so the history must be loaded first.
        ensureHistoryLoaded();
        this.list = new ItemListPanel(history, this, PopupMenu.getString(90));
    }

    public static Vector getHistory() {//加载并返回历史记录
        ensureHistoryLoaded();
        return history;
    }

    public final void onVisibilityChanged(boolean leave) {//离开时保存修改过的历史
        if (!leave && this.dirty) {
            saveHistory();
            this.dirty = false;
        }
    }

    public final void onOpen() {
        this.display.show(this, true);
        // The list fills the area between the title row and the bottom bar.
        Rect rect1 = new Rect(0, UiDraw.rowHeight, this.bounds.width, (this.bounds.height - UiDraw.barHeight) - UiDraw.rowHeight);
        this.list.setBounds(rect1);
    }//打开函数

    private static void ensureHistoryLoaded() {
        if (history == null) {
            // Nothing here sets history back to null, so the store is read once and later calls
            // reuse the same Vector.
            history = RecordDatabase.history().loadEntries((byte) 1);
        }
    }//判断是否加载

    protected final void onAction() {
        this.dialog = new PopupMenu(this.display);
        // With an empty history the popup is still created, but it gets no items and no layout.
        int size = history.size();
        if (size > 0) {
            this.dialog.addItem(new ItemEntry(PopupMenu.getString(35), 43, this, 0));//转到
            this.dialog.addItem(new ItemEntry(PopupMenu.getString(103), 56, this, 0));//快捷登入
            this.dialog.addItem(new ItemEntry(PopupMenu.getString(80), 55, this, 0));//删除
            this.dialog.addItem(new ItemEntry(PopupMenu.getString(87), 44, this, 0));//全部删除
            this.dialog.addItem(new ItemEntry(PopupMenu.getString(1), 45, this, 0));//返回
            this.dialog.layout();
        }
    }

    /**
     * The keys depend on which overlay is open: an alert in menu, a popup in dialog, or neither.
     * An alert of type 1 or 3 gets no right key.
     */
    protected final void updateSoftKeys() {
        this.leftSoftKey = null;
        this.rightSoftKey = null;
        if (this.menu != null) {
            int type = this.menu.getType();
            if (type == 1 || type == 3) {
                this.rightSoftKey = null;
            } else {
                this.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 99, this, 0);
            }
            this.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 98, this, 0);
        } else if (this.dialog != null) {
            this.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 89, this, 0);
            this.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 88, this, 0);
        } else {
            // A left key appears only when there is something to pick. For kind 2 it carries code
            // 142, which returns the selection.
            if (history.size() > 0) {
                if (this.kind == 1) {
                    this.leftSoftKey = new ItemEntry(PopupMenu.getString(21), 87, this, 0);
                } else if (this.kind == 2) {
                    this.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 142, this, 0);
                }
            }
            this.rightSoftKey = new ItemEntry(PopupMenu.getString(1), 45, this, 0);//返回
        }
    }//更新序列

    protected final void paintContent(Graphics graphics) {
        graphics.setColor(Theme.palette[0]);
        graphics.fillRect(0, 0, this.bounds.width, this.bounds.height);
        UiDraw.drawTitleBar(PopupMenu.getString(89), 0, 0, this.bounds.width, UiDraw.alignCenter, graphics);
        //执行绘图
        this.list.paint(graphics);
    }

    /**
     * page is the command code carried by the ItemEntry. super is called first for every code.
     */
    public final void onValuesChanged(int page, int key) {
        super.onValuesChanged(page, key);
        switch (page) {
            case 43://转到
            case 114:
                if (this.kind == 1) {
                    // true selects element 1, the URL. If the history is empty the result is an
                    // empty string and nothing opens.
                    String itemText = getItemText(this.list.getSelectedIndex(), true);
                    if (itemText != null && itemText.length() > 0) {
                        // The screen is left before the URL opens. The visit is recorded only when
                        // openUrl reports success.
                        this.display.goBack();
                        boolean openUrl = this.host.openUrl(itemText, false);
                        if (openUrl) {
                            ByteUtil.recordVisit((byte) this.mode, (byte) 3, itemText);
                        }
                    }
                    return;
                } else if (this.kind == 2) {
                    if (this.callback != null) {
                        // Passes the title first, then the URL.
                        this.callback.onEntrySelected(getItemText(this.list.getSelectedIndex(), false), getItemText(this.list.getSelectedIndex(), true));
                    }
                    this.display.goBack();
                    return;
                } else {
                    return;
                }
            case 44://全部删除
                // Only asks for confirmation; the clearing happens in case 98.
                this.menu = new AlertScreen(this.display, PopupMenu.getString(88), 2, backCode, true);
                return;
            case 45://返回
                this.display.goBack();
                return;
            case 55://删除
                if (history.size() > 0) {
                    this.list.removeSelected();
                    this.dirty = true;
                    this.display.repaintClip();
                    return;
                }
                return;
            case 56://快捷登入
                if (history.size() > 0) {
                    String[] strArr = (String[]) history.elementAt(this.list.getSelectedIndex());
                    if (strArr != null && strArr.length == 2) {
                        this.host.startLogin(strArr[0], strArr[1]);
                    }
                    return;
                }
                return;
            case 98://确认对话框的结果
                // The index is read before menu is dropped, because the next line discards the
                // alert.
                int i = this.menu.getIndex();
                this.menu = null;
                this.display.repaintClip();
                if (i == backCode) {
                    //删除历史数据
                    history.removeAllElements();
                    this.dirty = true;
                    return;
                }
                return;
            case 99://关闭对话框
                this.menu = null;
                this.display.repaintClip();
                return;
            case 142://回传所选条目
                if (this.callback != null) {
                    this.callback.onEntrySelected(getItemText(this.list.getSelectedIndex(), false), getItemText(this.list.getSelectedIndex(), true));
                }
                this.display.goBack();
                return;
            default:
                return;
        }
    }

    protected final void onPointerEvent(MessageEvent messageEvent) {
        this.list.onInput(messageEvent);

    }

    protected final void onKeyEvent(MessageEvent messageEvent) {
        // Only events of type 257 are handled. The select key runs the right soft key's command,
        // the back key deletes the selected entry, and any other key goes to the list.
        if (messageEvent.getEventType() == 257) {
            if (this.display.isSelectKey(messageEvent.arg1)) {
                if (this.rightSoftKey != null) {
                    // The command key fires whatever the right soft key currently holds, so it
                    // follows the state set in updateSoftKeys.
                    this.rightSoftKey.owner.onValuesChanged(this.rightSoftKey.value, -1);
                }
            } else if (this.display.isBackKey(messageEvent.arg1)) {
                // The back key runs delete command 55 on the selected entry instead of closing the
                // screen.
                onValuesChanged(55, -1);
            } else {
                this.list.handleKeyEvent(messageEvent);
            }
        }
    }

    /**
     * Returns "" when the history is null or empty or the element is not a pair. The index is not
     * range-checked.
     */
    private static String getItemText(int index, boolean isUrl) {
        String str = "";
        if (history != null && history.size() != 0) {
            int i = isUrl ? 1 : 0;
            String[] strArr = (String[]) history.elementAt(index);
            if (strArr != null && strArr.length == 2) {
                str = strArr[i];
            }
        }
        return str;
    }

    private static void saveHistory() {
        RecordDatabase.history().saveEntries(history, (byte) 1);
    }

    /**
     * A URL already present moves to the front with the new title. Otherwise an entry with the
     * same title is replaced at the front. Otherwise the list is trimmed to 49 before the insert,
     * so it never exceeds 50. Each of these paths saves right away.
     */
    public static void addHistory(String title, String url) {
        if (history == null) {
            ensureHistoryLoaded();
        }
        if (url == null || url.length() == 0) {
            return;
        }
        if (title == null) {
            title = "Без названия";
        }
        String[] strArr = {title, url};
        // size is read before any removal, and only the trimming branch uses it.
        int size = history.size();
        int findHistoryIndex = findHistoryIndex(strArr[1], 1);
        if (findHistoryIndex != -1) {
            history.removeElementAt(findHistoryIndex);
            history.insertElementAt(strArr, 0);
            saveHistory();
            return;
        }
        int findHistoryIndex2 = findHistoryIndex(strArr[0], 0);
        if (findHistoryIndex2 != -1) {
            history.removeElementAt(findHistoryIndex2);
            history.insertElementAt(strArr, 0);
            saveHistory();
            return;
        }
        // Example: with size 52, indices 51, 50 and 49 are removed, leaving 49; the insert then
        // makes 50.
        if (size >= 50) {
            for (int i = size - 1; i >= 49; i--) {
                history.removeElementAt(i);
            }
        }
        history.insertElementAt(strArr, 0);
        saveHistory();
    }

    /**
     * i chooses the column, 0 for title and anything else for URL. Returns the first exact match,
     * or -1.
     */
    private static int findHistoryIndex(String entry, int i) {
        int i2 = 0;
        while (i2 < history.size()) {
            if ((i == 0 ? ((String[]) history.elementAt(i2))[0] : ((String[]) history.elementAt(i2))[1]).equals(entry)) {
                return i2;
            }
            i2++;
        }
        return -1;
    }

    /**
     * Unlike delete-all on the screen, this saves immediately.
     */
    public static void clearHistory() {
        if (history == null) {
            ensureHistoryLoaded();
        }
        history.removeAllElements();
        saveHistory();
    }

    /**
     * word must be non-null. An entry whose word is "Ошибка" is not recorded.
     */
    public static void addDictEntry(String word, String exp) {
        loadEntries();
        if (word.equals("Ошибка")) {//出错条目不记录
            return;
        }
        if (!sorted) {
            // Integer decay, for example 100 becomes 80 and 55 becomes 44. It runs once, before
            // the first update.
            for (int i = 0; i < entries.size(); i++) {
                String[] strArr = (String[]) entries.elementAt(i);
                strArr[2] = ((Integer.parseInt(strArr[2]) * 80) / 100) + "";
            }
            sorted = true;
        }
        int findIndex = findEntryIndex(word);
        // A new word starts at 100. A known word gets 100 plus its current score, for example 80
        // becomes 180, and is removed so it can be reinserted at its new rank.
        int i2 = 100;
        if (findIndex != -1) {
            i2 = 100 + Integer.parseInt(((String[]) entries.elementAt(findIndex))[2]);
            entries.removeElementAt(findIndex);
        } else if (entries.size() >= 20) {
            entries.removeElementAt(entries.size() - 1);
        }
        String[] strArr2 = {word, exp, new StringBuffer().append(i2).append("").toString()};
        // Inserting at the computed position keeps the scores in descending order.
        entries.insertElementAt(strArr2, findInsertPos(i2));
        saveEntries(entries);
    }

    /**
     * Binary search over descending scores: it moves right past larger scores and returns the
     * index of an equal score. Example: scores [180,100,80] with i=90 give mid=1 (100>90, lo=2),
     * then mid=2 (80<90, hi=1), so it returns 2 and the list becomes [180,100,90,80].
     */
    private static int findInsertPos(int i) {
        int i2 = 0;
        int size = entries.size() - 1;
        while (i2 <= size) {
            int i3 = (i2 + size) >> 1;
            String[] strArr = (String[]) entries.elementAt(i3);
            if (Integer.parseInt(strArr[2]) > i) {
                i2 = i3 + 1;
            } else {
                if (Integer.parseInt(strArr[2]) >= i) {
                    return i3;
                }
                size = i3 - 1;
            }
        }
        return i2;
    }

    private static int findEntryIndex(String word) {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            if (word.equals(((String[]) entries.elementAt(i))[0])) {
                return i;
            }
        }
        return -1;
    }

    public static Vector loadEntries() {
        if (entries == null) {
            entries = new Vector();
            byte[] bytes = RecordDatabase.settings().getBytes(65557);
            if (bytes == null) {
                // Used when settings hold no blob. This default is not stored until saveEntries
                // runs.
                String[] strArr = {PopupMenu.getString(241), Config.homeUrl, "100"};//默认条目
                if (entries.indexOf(strArr) == -1) {
                    entries.insertElementAt(strArr, 0);
                }
                return entries;
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                // The format is an int count followed by three UTF strings per entry, the same one
                // saveEntries writes.
                int readInt = dataInputStream.readInt();
                for (int i = 0; i < readInt; i++) {
                    String[] strArr2 = new String[3];
                    strArr2[0] = dataInputStream.readUTF();
                    strArr2[1] = dataInputStream.readUTF();
                    strArr2[2] = dataInputStream.readUTF();
                    entries.insertElementAt(strArr2, i);
                }
                try {
                    dataInputStream.close();
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                try {
                    dataInputStream.close();
                    byteArrayInputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            } catch (Throwable th) {
                try {
                    dataInputStream.close();
                    byteArrayInputStream.close();
                } catch (IOException e32) {
                    e32.printStackTrace();
                }
                throw th;
            }
        }
        return entries;
    }

    /**
     * Writes the count and then three strings per entry, and stores the bytes under settings key
     * 65557, which loadEntries reads.
     */
    private static void saveEntries(Vector vector) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(vector.size());
            for (int i = 0; i < vector.size(); i++) {
                String[] strArr = (String[]) vector.elementAt(i);
                dataOutputStream.writeUTF(strArr[0]);
                dataOutputStream.writeUTF(strArr[1]);
                dataOutputStream.writeUTF(strArr[2]);
            }
            try {
                dataOutputStream.close();
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            try {
                dataOutputStream.close();
                byteArrayOutputStream.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        } catch (Throwable th) {
            try {
                dataOutputStream.close();
                byteArrayOutputStream.close();
            } catch (IOException e32) {
                e32.printStackTrace();
            }
            throw th;
        }
        RecordDatabase.settings().storeBytes(65557, byteArrayOutputStream.toByteArray());
    }

    /**
     * Leaves only the default entry with score 100 and saves it.
     */
    public static void resetEntries() {
        if (entries == null) {
            loadEntries();
        }
        entries.removeAllElements();
        String[] strArr = {PopupMenu.getString(241), Config.homeUrl, "100"};
        if (entries.indexOf(strArr) == -1) {
            entries.insertElementAt(strArr, 0);
        }
        saveEntries(entries);
    }

}
