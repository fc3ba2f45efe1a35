package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single-line text field drawn inside the canvas: the address screen's field. While it has the
 * focus, keys edit it in place. On a keypad the digit keys type letters by multi-tap in the "abc"
 * and "ABC" modes and digits in the "123" mode, '#' switches the mode and '*' opens the symbol
 * picker (editor). Other printable key codes, as MicroEmulator delivers them from a PC keyboard,
 * are typed as they come, and so are all keys once the field is set editable (devices that
 * deliver characters). Left and right move the cursor; the clear key deletes.
 */
public final class InputField {
    /** Letters of keys 0 to 9 for multi-tap; the digit itself comes last. */
    private static final String[] KEY_LETTERS = {" 0", ".,/:@-_?!1", "abc2", "def3", "ghi4", "jkl5", "mno6",
            "pqrs7", "tuv8", "wxyz9"};
    /** A second press of the same key within this time changes the last letter instead of adding one. */
    private static final long MULTITAP_TIME = 1000L;
    /** The symbols the picker offers. */
    private static final String SYMBOLS = ".,?!:;/@-_'\"&%*=+#~()<>[]{}$|\\^`";

    /** The symbol picker; it is active while the field is composing. */
    public final SymbolEditor editor = new SymbolEditor();

    private StringBuffer text = new StringBuffer();
    private int maxLength;
    /** 0 "123", 1 "abc", 2 "ABC". */
    private int inputMode;
    private int cursor;
    private boolean editable;
    private boolean focused;
    private Font font = Theme.getActiveFont();
    private Rect bounds = new Rect();
    private int tapKey = -1;
    private int tapIndex;
    private long tapTime;

    public InputField(String text, int maxLength, int inputMode) {
        this.maxLength = maxLength;
        this.inputMode = inputMode;
        this.setText(text);
    }

    /**
     * True: every printable key code is typed as it comes, with no multi-tap and no mode keys.
     */
    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        if (!focused) {
            // Dropping the pending tap here stops a later press of the same key from changing a
            // letter typed before the focus left.
            this.endTap();
            this.editor.editorActive = false;
        }
    }

    /**
     * The field takes keys while it has the focus.
     */
    public final boolean isEditing() {
        return this.focused;
    }

    public final boolean isComposing() {
        return this.editor.editorActive;
    }

    public final int getInputMode() {
        return this.inputMode;
    }

    public final void setFont(Font font) {
        this.font = font;
        // The +6 matches setBounds, so the height stays right whichever is called last.
        this.bounds.height = font.getHeight() + 6;
    }

    /**
     * The height follows the font.
     */
    public final void setBounds(int x, int y, int width) {
        this.bounds.setBounds(x, y, width, this.font.getHeight() + 6);
    }

    public final Rect getBounds() {
        return this.bounds;
    }

    /**
     * Text longer than the maximum length is cut; the cursor goes to the end.
     */
    public final void setText(String value) {
        if (value == null) {
            value = "";
        }
        if (value.length() > this.maxLength) {
            value = value.substring(0, this.maxLength);
        }
        this.text = new StringBuffer(value);
        this.cursor = this.text.length();
        this.endTap();
    }

    public final String getText() {
        return this.text.toString();
    }

    public final int getLength() {
        return this.text.length();
    }

    /**
     * Inserts the text at the cursor, as much of it as the maximum length allows.
     */
    public final void insert(String value) {
        this.endTap();
        if (value == null) {
            return;
        }
        // setText and insertChar keep the length within maxLength, so room is never negative.
        // Example: max 10, length 8, inserting "abcde" adds "ab".
        int room = this.maxLength - this.text.length();
        if (value.length() > room) {
            value = value.substring(0, room);
        }
        this.text.insert(this.cursor, value);
        this.cursor += value.length();
    }

    /**
     * Deletes the character before the cursor.
     */
    public final void backspace() {
        this.endTap();
        if (this.cursor > 0) {
            this.text.deleteCharAt(this.cursor - 1);
            this.cursor--;
        }
    }

    /**
     * Accepts the composition: the symbol chosen in the picker goes into the text and the picker
     * closes, and a pending multi-tap letter is kept.
     */
    public final void commit() {
        if (this.editor.editorActive) {
            this.editor.editorActive = false;
            // At full length insertChar drops the symbol without notice.
            this.insertChar(this.editor.getSymbol());
        }
        this.endTap();
    }

    /**
     * Returns true when the key edited the field. Fire, up, down and the soft keys are left to the
     * screen.
     */
    public final boolean handleKey(int keyCode) {
        AppContext context = AppContext.getInstance();
        // Checked before the editable test, so delete works in both typing styles.
        if (keyCode == 8 || context.isBackKey(keyCode)) {
            this.backspace();
            return true;
        }
        if (!this.editable) {
            if (keyCode >= '0' && keyCode <= '9') {
                if (this.inputMode == 0) {
                    this.endTap();
                    this.insertChar((char) keyCode);
                } else {
                    this.multiTap(keyCode - '0');
                }
                return true;
            }
            if (keyCode == '#') {
                this.endTap();
                // abc, then ABC, then 123, then abc again
                this.inputMode = this.inputMode == 1 ? 2 : (this.inputMode == 2 ? 0 : 1);
                return true;
            }
            if (keyCode == '*') {
                this.endTap();
                this.editor.open();
                return true;
            }
        }
        // 127 (delete) and negative device key codes are not typed; the negative ones go on to the
        // game-action checks.
        if (keyCode >= 32 && keyCode != 127 && keyCode <= 0xFFFF) {
            this.endTap();
            this.insertChar((char) keyCode);
            return true;
        }
        int gameAction = context.getGameAction(keyCode);
        // Canvas.LEFT is 2 and Canvas.RIGHT is 5.
        if (gameAction == 2) {
            this.endTap();
            if (this.cursor > 0) {
                this.cursor--;
            }
            return true;
        }
        if (gameAction == 5) {
            this.endTap();
            if (this.cursor < this.text.length()) {
                this.cursor++;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the field; focused draws the frame, and the cursor shows while the field has the
     * focus.
     */
    public final void paint(boolean focused, Graphics g) {
        g.setFont(this.font);
        UiDraw.drawTextField(this.text.toString(), null, this.font, this.bounds.x, this.bounds.y, this.bounds.width,
                this.bounds.height, this.cursor, focused, this.focused, false, true, g);
    }

    private void multiTap(int key) {
        String letters = KEY_LETTERS[key];
        long now = System.currentTimeMillis();
        // A repeat must be the same key within the time and land after a character, since the
        // letter before the cursor is replaced. Every other edit calls endTap, so only the letter
        // this tap inserted can change.
        if (key == this.tapKey && now - this.tapTime < MULTITAP_TIME && this.cursor > 0) {
            // Wraps round. Example: key 2 pressed five times quickly gives a, b, c, 2, then a
            // again.
            this.tapIndex = (this.tapIndex + 1) % letters.length();
            this.text.setCharAt(this.cursor - 1, this.withCase(letters.charAt(this.tapIndex)));
        } else {
            this.endTap();
            // tapKey is set only when the letter went in, so at full length a repeat press never
            // overwrites the last character.
            if (this.insertChar(this.withCase(letters.charAt(0)))) {
                this.tapKey = key;
                this.tapIndex = 0;
            }
        }
        this.tapTime = now;
    }

    private char withCase(char c) {
        // Only "ABC" upper-cases; digits and punctuation are unchanged by toUpperCase.
        return this.inputMode == 2 ? Character.toUpperCase(c) : c;
    }

    private void endTap() {
        this.tapKey = -1;
        this.tapIndex = 0;
    }

    private boolean insertChar(char c) {
        if (this.text.length() >= this.maxLength) {
            return false;
        }
        this.text.insert(this.cursor, c);
        this.cursor++;
        return true;
    }

    /**
     * The symbol picker: a grid of punctuation drawn over the screen above the soft-key bar. The
     * arrows move over it, fire or a tap puts the symbol into the field, and the clear key, '*'
     * or a tap outside closes it.
     */
    public final class SymbolEditor {
        public boolean editorActive;
        private int index;
        private int columns = 1;
        private int cellWidth;
        private int cellHeight;
        private Rect area = new Rect();
        private int pressedIndex = -1;

        final void open() {
            this.editorActive = true;
            this.index = 0;
            AppContext.getInstance().repaintClip();
        }

        final char getSymbol() {
            return SYMBOLS.charAt(this.index);
        }

        public final boolean handleKey(int keyCode) {
            AppContext context = AppContext.getInstance();
            int count = SYMBOLS.length();
            if (context.isBackKey(keyCode) || keyCode == '*') {
                this.editorActive = false;
            } else {
                switch (context.getGameAction(keyCode)) {
                    case 1:
                        // Adding count first keeps the left side non-negative, because Java's %
                        // keeps the sign. Example: 8 columns, 32 symbols, up from 3 gives (3 - 8 +
                        // 32) % 32 = 27.
                        this.index = (this.index - this.columns + count) % count;
                        break;
                    case 6:
                        this.index = (this.index + this.columns) % count;
                        break;
                    case 2:
                        this.index = (this.index - 1 + count) % count;
                        break;
                    case 5:
                        this.index = (this.index + 1) % count;
                        break;
                    case 8:
                        InputField.this.commit();
                        break;
                    default:
                        // Key 5 commits too, when its game action is none of the cases above.
                        if (keyCode == '5') {
                            InputField.this.commit();
                        }
                        break;
                }
            }
            context.repaintClip();
            return true;
        }

        /**
         * Pointer input while the picker is open; every event is used.
         */
        public final boolean handleEvent(MessageEvent event) {
            int cell = this.cellAt(event.arg1, event.arg2);
            switch (event.getEventType()) {
                case 260:
                    // A press outside the grid closes the picker without inserting anything.
                    if (cell < 0) {
                        this.editorActive = false;
                    } else {
                        this.index = cell;
                        this.pressedIndex = cell;
                    }
                    break;
                case 262:
                    // The symbol goes in only when the release falls on the cell pressed, so
                    // sliding off a cell cancels it.
                    if (cell >= 0 && cell == this.pressedIndex) {
                        this.index = cell;
                        InputField.this.commit();
                    }
                    this.pressedIndex = -1;
                    break;
                default:
                    break;
            }
            AppContext.getInstance().repaintClip();
            return true;
        }

        public final void paint(Graphics g) {
            // Layout runs on every paint, so the grid follows the current clip and font; until the
            // first paint, columns is 1 and cellWidth is 0.
            this.layout();
            g.setFont(InputField.this.font);
            UiDraw.drawBorderedRect(this.area.x, this.area.y, this.area.width, this.area.height, Theme.palette[15],
                    Theme.palette[0], g);
            for (int i = 0; i < SYMBOLS.length(); i++) {
                int x = this.area.x + 2 + (i % this.columns) * this.cellWidth;
                int y = this.area.y + 2 + (i / this.columns) * this.cellHeight;
                if (i == this.index) {
                    UiDraw.fillHighlight(x, y, this.cellWidth, this.cellHeight, g);
                    g.setColor(Theme.palette[2]);
                } else {
                    g.setColor(Theme.palette[1]);
                }
                Theme.drawChar(SYMBOLS.charAt(i), x + this.cellWidth / 2, y + 3, Graphics.TOP | Graphics.HCENTER, g);
            }
        }

        /**
         * Centres the grid over the screen above the soft-key bar.
         */
        private void layout() {
            Font f = InputField.this.font;
            Rect screen = AppContext.getInstance().getClipRect();
            this.cellWidth = f.charWidth('W') + 8;
            this.cellHeight = f.getHeight() + 6;
            // Kept between 1 and 8. Example: width 176 and cellWidth 18 give 168 / 18 = 9, cut to
            // 8 columns, so 32 symbols fill 4 rows.
            this.columns = Math.max(1, Math.min(8, (screen.width - 8) / this.cellWidth));
            int rows = (SYMBOLS.length() + this.columns - 1) / this.columns;
            this.area.width = this.columns * this.cellWidth + 4;
            this.area.height = rows * this.cellHeight + 4;
            this.area.x = (screen.width - this.area.width) / 2;
            this.area.y = (screen.height - UiDraw.barHeight - this.area.height) / 2;
        }

        private int cellAt(int x, int y) {
            // The cellWidth test avoids dividing by zero before the first layout.
            if (!this.area.contains(x, y) || this.cellWidth == 0) {
                return -1;
            }
            int column = (x - this.area.x - 2) / this.cellWidth;
            int row = (y - this.area.y - 2) / this.cellHeight;
            int cell = row * this.columns + column;
            // The area includes a 2-pixel margin and a last row that may be partly filled, so
            // points there fall outside every cell and give -1.
            if (column < 0 || column >= this.columns || row < 0 || cell >= SYMBOLS.length()) {
                return -1;
            }
            return cell;
        }
    }
}
