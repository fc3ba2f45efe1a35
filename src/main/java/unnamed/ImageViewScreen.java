/*
 * Shows one browser tab's page through a viewer it creates, and can switch into a full-screen
 * gallery of that page's images. Input arrives through handleEvent (keys and pointer events) and
 * onValuesChanged (menu actions). In page mode both pass the input on to the viewer; in gallery
 * mode they move imageIndex and scrollOffset over imageNames and repaint. The viewer calls back
 * here for status text, progress, text entry through a TextBox, task errors and dirty-rectangle
 * repaints, all shifted down by the height of an optional Toast overlay at the top. Errors that
 * arrive while the tab is not selected wait in pendingCode and pendingMessage until resume shows
 * them, and attachController must run after construction because it creates the viewer that most
 * methods use.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Also serves as the CommandListener for the TextBox built in showTextInput, so commandAction
 * receives its OK, back and action commands.
 */
public class ImageViewScreen extends BaseScreen implements ScreenListener, IntPairCallback, CommandListener, HeaderCallback {
    private AppController host;

    /**
     * Created by attachController and null before that; createView, onFileChosen and loadBytes
     * check for null, while the other methods that use it assume attachController has already run.
     */
    public BrowserController viewer;
    /**
     * -1 means no load is running, and onTaskResult, the stop action, the load-end status codes
     * and onDownloadDone all set it back to -1. During a load it holds 0 to 100, and paintProgress
     * turns it into the width of the bar.
     */
    public int progressPercent;

    /**
     * Label that paintProgress draws with "..." appended; while it is null nothing is drawn.
     */
    private String statusText;
    /**
     * True from a connect status until real byte totals arrive or the load ends; while true, each
     * paintProgress call advances progressPercent by 4, up to 96 at most.
     */
    private boolean connected;

    /**
     * Static and shared by every instance; the static block creates all three commands before any
     * TextBox uses them.
     */
    private static Command backCommand;
    private static Command okCommand;

    /**
     * Added to the text box only when the recent-items menu has entries; it opens that menu over
     * the text box.
     */
    private static Command actionCommand;
    /**
     * A deferred error from onTaskResult, kept for a tab that is not selected; resume shows it and
     * clears both fields, and pendingCode -1 means nothing is waiting.
     */
    private String pendingMessage;
    private int pendingCode;
    /**
     * Optional band at the top of the screen. Its height pushes painting, pointer coordinates,
     * repaint rectangles and the viewer viewport down, and null means there is no band.
     */
    private Toast overlay;
    /**
     * Records that the overlay should stay open when the screen resumes (resume then disables the
     * skin instead of resetting). A press inside the overlay and goBack set it; a press outside,
     * resetOverlay and cancelOverlay clear it.
     */
    private boolean pendingClose;

    private String title;
    protected ItemListScreen controller;

    /**
     * Gallery mode: action 161 switches it on after collecting images, and resetState switches it
     * off; painting and input branch on it.
     */
    protected boolean imageMode;
    /**
     * Position in imageNames of the shown image, or -1 when none is chosen yet; navigate wraps it
     * at both ends.
     */
    private int imageIndex;

    /**
     * Vertical shift of the gallery image in pixels: at most 4, and down to -maxScroll - 4, so the
     * image can move a little past either edge.
     */
    private int scrollOffset;
    /**
     * Cache of the shown image; setting it to null makes paint look the image up again from
     * imageNames.
     */
    private Image currentImage;
    private int dragStartX;
    private int dragLastY;
    /**
     * Bit mask tested and stored by showHintOnce; the constructor sets it to 1.
     */
    private int hintFlag;

    /**
     * Distinct image names collected from the page by action 161, in page order; resetState
     * empties it.
     */
    private Vector imageNames;
    /**
     * Image height minus screen height, recomputed by canScroll only while an image is loaded, so
     * otherwise it keeps the last value.
     */
    private int maxScroll;

    public final String getTitle() {
        // A missing title reads as an empty string, so callers such as createView never get null
        // here.
        if (this.title == null) {
            return "";
        }
        return this.title;
    }

    public final void doNothing() {
    }

    /**
     * Sends a key action through the same path as menu actions, with -1 for the unused second
     * argument.
     */
    public void handleKey(int action) {
        onValuesChanged(action, -1);
    }

    public boolean handleEvent(MessageEvent event) {
        boolean handled = false;
        // A mode-1 overlay sees every event first: a press (type 260) inside its bounds marks it
        // to stay open, and a press outside re-enables the skin. If the overlay then handles the
        // event, nothing below runs.
        if (this.overlay != null && this.overlay.mode == 1) {
            if (event.getEventType() == 260) {
                if (this.overlay.bounds.contains(event.arg1, event.arg2)) {
                    this.pendingClose = true;
                } else {
                    this.pendingClose = false;
                    Navigator.getSkin().setEnabled(true);
                }
            }

            boolean result = this.overlay.handleEvent(event);
            handled = result;
            if (result) {
                return true;
            }
        }
        // Converts the pointer y into content coordinates: first relative to this screen, then
        // below the overlay band. repaintArea applies the inverse shift.
        int y = event.arg2 - super.bounds.y;
        if (this.overlay != null) {
            y -= this.overlay.bounds.height;
        }
        // Type 257 is a key event; 260, 261 and 262 are the press, drag and release events, since
        // in page mode they go to the viewer's onPointerDown, onPointerDrag and onPointerUp.
        switch (event.getEventType()) {
            case 257: {
                MessageEvent ev = event;
                ImageViewScreen self = this;
                boolean consumed;
                // In gallery mode every key is consumed. Keys 49 and 52 (MIDP '1' and '4') go to
                // the previous and next image when numeric navigation is on, and 48 ('0') cycles
                // the host's gesture setting.
                if (self.imageMode) {
                    if (ev.arg1 == 49 && AppConfig.numericNav) {
                        self.navigate(164);
                    }
                    if (ev.arg1 == 52 && AppConfig.numericNav) {
                        self.navigate(163);
                    }
                    // arg2 values 2 and 5 step to the previous and next image, and 1 and 6 scroll
                    // by 20 pixels, only when the image is taller than the screen.
                    if (ev.arg2 == 1 || ev.arg2 == 6 || ev.arg2 == 2 || ev.arg2 == 5) {
                        int action = ev.arg2;
                        ImageViewScreen target = self;
                        boolean scrollable = target.canScroll();
                        if (action == 2) {
                            target.navigate(164);
                        } else if (action == 5) {
                            target.navigate(163);
                        } else {
                            // Scrolling up adds 20 and snaps any non-negative result to 4. For
                            // example -50 becomes -30, and -10 becomes 10 and then 4.
                            if (action == 1 && scrollable && target.maxScroll > 0) {
                                target.scrollOffset += 20;
                                if (target.scrollOffset >= 0) {
                                    target.scrollOffset = 4;
                                }
                            }
                            // Scrolling down subtracts 20 and stops at -maxScroll - 4. With
                            // maxScroll 100, -90 becomes -110, and because 100 - 110 is not above
                            // 0 it is set to -104.
                            if (action == 6 && scrollable && target.maxScroll > 0) {
                                target.scrollOffset -= 20;
                                if (target.maxScroll + target.scrollOffset <= 0) {
                                    target.scrollOffset = -target.maxScroll - 4;
                                }
                            }
                            target.refreshDisplay();
                        }
                    }
                    if (ev.arg1 == 48) {
                        self.host.cycleGesture();
                        self.refreshDisplay();
                    }
                    consumed = true;
                } else if (self.viewer.mode == 101) {
                    if (!AppConfig.numericNav && 53 == ev.arg1) {
                        ev.arg2 = 8;
                    }
                    if (ev.arg2 == 8) {
                        consumed = self.viewer.onFire();
                    } else if (self.display.isBackKey(ev.arg1)) {
                        PageView page = self.controller;
                        int keyCode = 53;
                        page.onValuesChanged(keyCode, -1);
                        consumed = true;
                    } else if (self.display.isSelectKey(ev.arg1)) {
                        if (self.viewer.canGoBack()) {
                            self.viewer.goBack();
                        }
                        consumed = true;
                    } else {
                        consumed = false;
                    }
                } else {
                    // Mode 102 activates the item on arg2 8 and otherwise passes the key code on.
                    // Mode 103 cancels the edit on 8, deletes a character on the back key and
                    // otherwise types the key; any other mode ignores the key but still consumes
                    // it.
                    switch (self.viewer.mode) {
                        case 102:
                            if (ev.arg2 == 8) {
                                self.viewer.activateItem();
                            } else {
                                self.viewer.handleKeyCode(ev.arg2);
                            }
                            break;
                        case 103:
                            if (ev.arg2 == 8) {
                                self.viewer.cancelEdit();
                            } else if (self.display.isBackKey(ev.arg1)) {
                                self.viewer.deleteChar();
                            } else {
                                self.viewer.handleInputKey(ev.arg1, ev.arg2);
                            }
                            break;
                        default:
                            break;
                    }
                    consumed = true;
                }
                return consumed;
            }
            case 260:
                // In gallery mode a press only records its start point, which the drag and release
                // handlers need.
                if (this.imageMode) {
                    this.dragStartX = event.arg1;
                    this.dragLastY = y;
                } else {
                    handled = this.viewer.onPointerDown(event.arg1, y);
                }
                break;
            case 261:
                if (this.imageMode) {
                    int pos = y;
                    ImageViewScreen self = this;
                    // A drag moves the image by the change in y since the last event, clamped to
                    // the range 4 down to -maxScroll - 4. For example, dragging up 30 pixels from
                    // offset -10 gives -40.
                    if (self.canScroll()) {
                        int delta = pos - self.dragLastY;
                        self.scrollOffset += delta;
                        if (self.scrollOffset > 4) {
                            self.scrollOffset = 4;
                        }
                        if (self.scrollOffset + self.maxScroll < 0) {
                            self.scrollOffset = -self.maxScroll - 4;
                        }
                        self.dragLastY = pos;
                        self.refreshDisplay();
                    }
                } else {
                    handled = this.viewer.onPointerDrag(event.arg1, y);
                }
                break;
            case 262:
                if (this.imageMode) {
                    // a horizontal swipe wider than a third of the screen shows the next image
                    if (Math.abs(event.arg1 - this.dragStartX) > super.bounds.width / 3) {
                        handleKey(163);
                    }
                    // The drag start is cleared so that a later release without a press measures
                    // from x = 0.
                    this.dragStartX = 0;
                    this.dragLastY = 0;
                } else {
                    handled = this.viewer.onPointerUp(event.arg1, y);
                }
                break;
        }
        return handled;
    }

    /**
     * The overlay is painted at the top and everything else is drawn translated down by its
     * height; every exit translates back so the caller's Graphics origin is restored.
     */
    public void paint(Graphics graphics) {
        int shift = 0;
        if (this.overlay != null) {
            shift = this.overlay.bounds.height;
            this.overlay.paint(graphics);
        }
        graphics.translate(0, shift);
        if (this.imageMode) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, super.bounds.width, super.bounds.height);
            // Loads the image lazily: the viewer page's image cache is tried first and
            // Navigator.loadImage second. An index outside imageNames or a null name leaves the
            // image null, and nothing is drawn beyond the black fill.
            if (this.currentImage == null) {
                int index = this.imageIndex;
                ImageViewScreen self = this;
                Image img;
                if (index < self.imageNames.size() && index >= 0) {
                    Image cached = null;
                    String name;
                    if ((name = (String) self.imageNames.elementAt(index)) != null
                            && (cached = (Image) self.viewer.page.imageCache.get(name)) == null) {
                        Image loaded = Navigator.loadImage(name);
                        cached = loaded;
                    }
                    img = cached;
                } else {
                    img = null;
                }
                this.currentImage = img;
            }
            if (this.currentImage == null) {
                graphics.translate(0, -shift);
                return;
            }
            // Centers the image, but an image larger than the screen is anchored at 0 on that axis
            // so scrolling starts from its top or left edge.
            int offsetX = (super.bounds.width - this.currentImage.getWidth()) / 2;
            int offsetY = (super.bounds.height - this.currentImage.getHeight()) / 2;
            int drawX = offsetX < 0 ? 0 : offsetX;
            int drawY = offsetY < 0 ? 0 : offsetY;
            Rect clip = new Rect(0, 0, super.bounds.width, super.bounds.height);
            UiDraw.drawImageSliced(this.currentImage, graphics, drawX, drawY + this.scrollOffset, clip);

            graphics.setColor(Theme.palette[14]);
            // The scroll thumb is two-thirds of the screen tall and travels over the top third.
            // With a screen height of 300, an image height of 500 (range 200) and offset -100, it
            // starts at 50*100/100 = 50 and spans 50 to 250.
            if (this.currentImage.getHeight() > super.bounds.height) {
                int scrollRange = this.currentImage.getHeight() - super.bounds.height;
                graphics.fillRoundRect(super.bounds.width - 4,
                        (-this.scrollOffset * 100 / scrollRange) * (super.bounds.height / 3) / 100, 4,
                        (super.bounds.height << 1) / 3, 4, 4);
            }
        } else {
            viewer.paint(graphics);
        }
        graphics.translate(0, -shift);
    }

    public void suspend() {
        this.viewer.suspend();
    }

    /**
     * Runs the pending work: it resumes the viewer, settles the overlay and menu bar, and
     * shows any deferred error.
     */
    public void resume() {
        // At controller index 0, resuming sets the shared navigation state to 2 before the viewer
        // resumes.
        if (controller.currentIndex == 0) {
            ByteUtil.navigationState = 2;
        }
        this.viewer.resume();
        // Except in controller display mode 3 (the mode goBack sets), an overlay kept by
        // pendingClose disables the skin; in every other case resetOverlay clears the flag and
        // re-enables the skin.
        if (this.controller.displayMode != 3) {
            if (this.overlay == null || !this.pendingClose) {
                resetOverlay();
            } else {
                Navigator.getSkin().setEnabled(false);
            }
        }
        // Code 5014 is shown as a cancel error and any other stored code as a no-network error,
        // matching onTaskResult; clearing both fields afterwards shows the error only once.
        if (this.pendingCode != -1 && this.pendingMessage != null) {
            int errorCode = AppController.ERROR_NO_NETWORK;
            if (this.pendingCode == 5014) {
                errorCode = AppController.ERROR_CANCEL;
            }
            host.showErrorPage(this.pendingMessage, 1, errorCode);
            this.pendingMessage = null;
            this.pendingCode = -1;
        }
    }

    /**
     * Gives the viewer back to Navigator; the viewer field itself is left as it is.
     */
    public final void releaseViewer() {
        Navigator.removeScreen(this.viewer);
    }

    /** The tab became the selected one. */
    public final void onShow() {
        resume();
    }

    /** Another tab was selected. */
    public final void onHide() {
        suspend();
    }

    /** The tab's row in the tab list: its title and address. */
    public final String[] createView() {
        return new String[] {getTitle(), this.viewer == null ? null : this.viewer.getUrl()};
    }

    /**
     * A mode-1 overlay that handles the key ends processing. Otherwise the action is dispatched
     * below, and afterwards the status hint is always refreshed from the viewer's current target.
     */
    public void onValuesChanged(int action, int arg) {
        if (this.overlay != null && this.overlay.mode == 1 && this.overlay.handleKey(action)) {
            return;
        }
        this.viewer.getCurrentTarget();
        switch (action) {
            case 2:
                // Reload is skipped while the controller's selected index is 0.
                if (this.controller.getSelectedIndex() != 0) {
                    this.viewer.reload();
                }
                break;
            case 10:
                if (this.viewer.goForward()) {
                    UiDraw.showStatus((byte) 10, 3);
                }
                // Start modes 0 and 1 count the forward action under different visit keys; other
                // modes count nothing.
                if (this.host.startMode == 0) {
                    this.host.countVisit("otherforward");
                } else if (this.host.startMode == 1) {
                    this.host.countVisit("mforward");
                }
                break;
            case 19:
                // In select mode, most scroll actions reset the controller's view instead of
                // scrolling. A status hint is shown only when the viewer reports a move, that is,
                // when it does not return -1.
                if (this.controller.selectMode) {
                    this.controller.resetView();
                } else if (-1 != this.viewer.scrollPageDown()) {
                    UiDraw.showStatus((byte) 4, 3);
                }
                break;
            case 20:
                if (!this.controller.selectMode && -1 != this.viewer.scrollByPage(false)) {
                    UiDraw.showStatus((byte) 3, 3);
                }
                break;
            case 21:
                if (this.controller.selectMode) {
                    this.controller.resetView();
                } else {
                    this.viewer.scrollToBottom();
                }
                break;
            case 22:
                if (!this.controller.selectMode) {
                    this.viewer.scrollToTop();
                }
                break;
            case 23:
                if (!this.controller.selectMode && -1 != this.viewer.scrollUp()) {
                    UiDraw.showStatus((byte) 1, 10);
                }
                break;
            case 24:
                if (this.controller.selectMode) {
                    this.controller.resetView();
                } else if (-1 != this.viewer.scrollDown()) {
                    UiDraw.showStatus((byte) 2, 10);
                }
                break;
            case 25:
                // With numeric navigation, when the previous focus target is missing or lies more
                // than a font height above the top, the viewer pages up instead. With item y -40,
                // height 10 and font height 16, -40 + 10 + 16 = -14 < 0 pages.
                if (!this.controller.selectMode) {
                    ParsedItem prevTarget = this.viewer.getPrevTarget();
                    int fontHeight = AppConfig.getFont(AppConfig.FONT_NORMAL).getHeight();
                    if (AppConfig.numericNav && (prevTarget == null || prevTarget.y + prevTarget.itemHeight + fontHeight < 0)) {
                        this.viewer.scrollByPage(true);
                    } else {
                        if (this.viewer.scrollToPrevItem() != -1) {
                            UiDraw.showStatus((byte) 14, 8);
                        }
                    }
                }
                break;
            case 26:
                if (this.controller.selectMode) {
                    this.controller.resetView();
                } else {
                    ParsedItem nextTarget = this.viewer.getNextTarget();
                    int fontHeight2 = AppConfig.getFont(AppConfig.FONT_NORMAL).getHeight();
                    // Mirror of action 25: with numeric navigation, when the next target is
                    // missing or starts more than a font height below the screen bottom, the
                    // viewer pages down instead of moving focus.
                    if (AppConfig.numericNav && (nextTarget == null || nextTarget.y - fontHeight2 > super.bounds.height)) {
                        this.viewer.scrollPageDown();
                    } else {
                        if (this.viewer.scrollToNextItem() != -1) {
                            UiDraw.showStatus((byte) 15, 8);
                        }
                    }
                }
                break;
            // Actions 30, 31, 32, 72 and 73 each add a string from the page or the focused item to
            // the recent items and show a toast through forwardRequest.
            case 30:
                String pageText = this.viewer.getPageText();
                addRecentItem(pageText);
                break;
            case 31:
                String baseUrl = this.viewer.getBaseUrl();
                addRecentItem(baseUrl);
                break;
            case 32:
                ParsedItem linkItem = this.viewer.getCurrentTarget();
                if (linkItem != null) {
                    addRecentItem(linkItem.name);
                }
                break;
            case 33:
                // The recent-items menu opens only while the viewer has input text.
                if (this.viewer.getInputText() != null) {
                    RecentItemsMenu.getInstance().show(this, this.host);
                }
                break;
            case 50:
            case 159:
                // Action 159 opens the focused link in a new tab and 50 in the current one. A
                // successful open marks the link visited, and only on controller index 0 is it
                // also recorded in the visit log.
                ParsedItem targetForLoad = this.viewer.getCurrentTarget();
                if (targetForLoad != null && targetForLoad.name != null) {
                    boolean newTab;
                    boolean ok;
                    if ((ok = this.host.openUrl(targetForLoad.name, newTab = action == 159)) && this.controller.currentIndex == 0) {
                        ByteUtil.recordVisit((byte) 2, (byte) 0, targetForLoad.name);
                    }
                    if (ok) {
                        this.viewer.markVisited();
                    }
                    // Only new-tab opens are counted, and only for start modes 1 and 3.
                    if (newTab) {
                        if (this.host.startMode == 1) {
                            this.host.countVisit("mbopen");
                        } else if (this.host.startMode == 3) {
                            this.host.countVisit("fbopen");
                        }
                    }
                }
                break;
            case 72:
                ParsedItem textItem = this.viewer.getCurrentTarget();
                if (textItem != null) {
                    addRecentItem(textItem.content);
                }
                break;
            case 73:
                ParsedItem imageItem = this.viewer.getCurrentTarget();
                if (imageItem != null) {
                    addRecentItem(imageItem.link);
                }
                break;
            case 92:
                this.viewer.cancelEdit();
                break;
            case 93:
                this.viewer.deleteChar();
                break;
            case 94:
                this.viewer.activateItem();
                break;
            case 95:
                this.viewer.toggleCheck();
                break;
            case 96:
                this.viewer.stopLoad();
                // Stopping also ends progress display, so a later action 212 becomes allowed.
                this.progressPercent = -1;
                this.display.repaintClip();
                break;
            case 97:
                if (this.viewer.goBack()) {
                    UiDraw.showStatus((byte) 6, 2);
                }
                break;
            case 111:
                ParsedItem target = this.viewer.getCurrentTarget();
                // In gallery mode the dialog describes the shown image, and an index out of range
                // or an empty name opens nothing. In page mode it describes the focused item, and
                // nothing happens when there is none.
                if (this.imageMode) {
                    String imgSrc = "";
                    if (this.imageIndex >= 0 && this.imageIndex < this.imageNames.size()) {
                        imgSrc = (String) this.imageNames.elementAt(this.imageIndex);
                    }
                    if (imgSrc != null && imgSrc.length() > 0) {
                        this.controller.showDialog((byte) 1, "", imgSrc, 0L, -1, null);
                    }
                } else if (target != null) {
                    this.controller.showDialog((byte) 1, target.content, target.link, target.size, -1, null);
                }
                break;
            case 115:
                // Dialog type 4 describes the whole page, with the controller's selected index
                // passed along.
                this.controller.showDialog((byte) 4, this.viewer.getTitle(), this.viewer.getBaseUrl(), 0L,
                        this.controller.getSelectedIndex(), null);
                break;
            case 119:
                this.viewer.openTextInput();
                break;
            case 161:
                // collect the distinct, already loaded images of the page larger than 32 pixels
                ImageViewScreen self = this;
                self.resetState();
                self.imageMode = true;
                if (self.viewer.page != null && self.viewer.page.items != null) {
                    int size = self.viewer.page.items.size();
                    for (int itemIndex = 0; itemIndex < size; itemIndex++) {
                        BaseItem item;
                        // Only items of type 36 count; attribute 148 is used when non-empty,
                        // otherwise attribute 110.
                        if ((item = (BaseItem) self.viewer.page.items.elementAt(itemIndex)) != null
                                && item.type == 36) {
                            String attrSrcSet = item.getStringAttribute((short) 148);
                            String attributeSrcLegacy = item.getStringAttribute((short) 110);
                            String name;
                            if ((name = attrSrcSet != null && attrSrcSet.length() > 0 ? attrSrcSet : attributeSrcLegacy) != null
                                    && name.length() > 0) {
                                // An image counts only if Navigator already returns non-empty
                                // bytes for it and the item is wider or taller than 32 pixels; a
                                // name already in the list is not added again.
                                byte[] imgData = Navigator.loadBytes(name);
                                if (imgData != null && imgData.length > 0 && (item.height > 32 || item.width > 32)) {
                                    boolean found = false;
                                    for (int j = 0; j < self.imageNames.size(); j++) {
                                        String existing;
                                        if ((existing = (String) self.imageNames.elementAt(j)) != null
                                                && name.equals(existing)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        self.imageNames.addElement(name);
                                    }
                                }
                            }
                        }
                    }
                }
                // The gallery opens on the focused image. If nothing is focused or the focused item
                // is not a collected image, the index is -1 and the counter reads "0/N" until the
                // first navigation.
                BaseItem focused = self.viewer.page.focusedItem;
                String attrSrcSet = focused == null ? null : focused.getStringAttribute((short) 148);
                String attributeSrcLegacy = focused == null ? null : focused.getStringAttribute((short) 110);
                String name;
                if ((name = attrSrcSet != null && attrSrcSet.length() > 0 ? attrSrcSet : attributeSrcLegacy) != null
                        && focused.type == 36) {
                    self.imageIndex = self.imageNames.indexOf(name);
                } else {
                    self.imageIndex = -1;
                }
                // Shows the position counter, for example "3/7" for index 2 of seven images, with
                // -1L as the duration argument.
                UiDraw.showMessage(
                        (self.imageIndex + 1) + "/" + self.getImageCount(),
                        -1L);
                break;
            case 163:
                navigate(163);
                break;
            case 164:
                navigate(164);
                break;
            case 212:
                // Acts only when no load is in progress (progressPercent is negative). A page with
                // atBottom set jumps to the top; otherwise it jumps to the bottom and is invalidated.
                if (this.progressPercent < 0) {
                    if (this.viewer.page != null && this.viewer.page.atBottom != 0) {
                        this.viewer.scrollToTop();
                    } else if (this.viewer.page != null) {
                        this.viewer.scrollToBottom();
                        this.viewer.invalidateContent();
                    }
                    Navigator.getSkin().setEnabled(false);
                }
                break;
            case 216:
                ParsedItem handleItem = this.viewer.getCurrentTarget();
                if (handleItem == null) {
                    break;
                }
                // The dialog title prefers the item's non-empty link over its name, and items of
                // kind 2 get dialog type 3 instead of 2.
                String titleStr = handleItem.link != null && handleItem.link.length() > 0 ? handleItem.link : handleItem.name;
                int dialogType = 2;
                if (handleItem.kind == 2) {
                    dialogType = 3;
                }
                this.controller.showDialog((byte) dialogType, handleItem.content, titleStr, 0L, -1, null);
                break;
        }
        ParsedItem item;
        // Items of kinds 4, 5 and 6 show hint 5 with argument 1; everything else shows hint 11
        // with Integer.MAX_VALUE.
        if ((item = this.viewer.getCurrentTarget()) != null && (item.kind == 6 || item.kind == 5 || item.kind == 4)) {
            UiDraw.showStatus((byte) 5, 1);
        } else {
            UiDraw.showStatus((byte) 11, Integer.MAX_VALUE);
        }
    }

    /**
     * Adds the text to the shared recent-items list, then shows a fixed toast through the
     * controller.
     */
    private void addRecentItem(String item) {
        RecentItemsMenu.getInstance().addItem(item);
        forwardRequest(PopupMenu.getString(268), false);
    }

    public final void exitApp() {
        this.host.exitApp();
    }

    public final void onStatusEvent(int statusCode, Vector args) {
        String label;
        // Status codes come in groups that share a handler. The start codes reset progress to 0
        // and set connected, so the bar creeps; the count codes compute a real percentage; the end
        // codes set progress back to -1.
        switch (statusCode) {
            case 510:
            case 710:
                label = new StringBuffer().append("").append("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435").toString();
                // enableSlowRepaint keeps repaints coming while connected, and each repaint calls
                // paintProgress, which advances the bar.
                this.progressPercent = 0;
                this.statusText = label;
                this.connected = true;
                this.display.enableSlowRepaint();
                break;
            case 511:
            case 711:
                String label2 = "\u041f\u0440\u0438\u0435\u043c \u0434\u0430\u043d\u043d\u044b\u0445: \u041e\u041a";
                this.progressPercent = 0;
                this.statusText = label2;
                break;
            case 512:
            case 602:
            case 701:
            case 712:
                // Counts are used only while a load is in progress and arguments are present.
                // Element 0 is the received size in K, and element 1 the total, which may be
                // absent or "0".
                if (this.progressPercent >= 0 && args != null) {
                    String label3;
                    if (statusCode == 602) {
                        label3 = "\u0421\u043a\u0430\u0447\u0430\u0442\u044c: ";
                    } else if (statusCode == 701) {
                        label3 = "\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c:  ";
                    } else {
                        label3 = "\u041f\u0440\u0438\u0435\u043c \u0434\u0430\u043d\u043d\u044b\u0445";
                    }
                    String label4 = new StringBuffer().append(label3).append(args.elementAt(0)).append("K").toString();
                    String sizeStr;
                    // With a total, the label shows received/total and the percentage becomes
                    // exact: "30" of "120" gives 100*30/120 = 25. Creeping stops because connected
                    // is cleared. Both values go through Integer.parseInt, so text that is not a
                    // number throws NumberFormatException out of this method.
                    if (args.size() > 1 && (sizeStr = (String) args.elementAt(1)) != null && !sizeStr.equals("0")) {
                        label4 = new StringBuffer().append(label4).append("/").append(args.elementAt(1)).append("K")
                                .toString();
                        this.connected = false;
                        this.progressPercent = 100 * Integer.parseInt((String) args.elementAt(0))
                                / Integer.parseInt((String) args.elementAt(1));
                    }
                    this.statusText = label4;
                }
                break;
            case 513:
                // Code 513 replaces the tab title with the first argument, which getTitle and
                // createView then report.
                String newTitle = (String) args.elementAt(0);
                this.title = newTitle;
                break;
            case 515:
                String label5 = "\u041f\u0440\u0438\u0435\u043c \u0438\u0437\u043e\u0431\u0440.";
                this.progressPercent = 0;
                this.statusText = label5;
                break;
            case 516:
                // Code 516 appends the first argument between two fixed label parts and leaves the
                // percentage unchanged.
                if (args != null) {
                    String label6 = new StringBuffer().append("\u041f\u0440\u0438\u0435\u043c \u0438\u0437\u043e\u0431\u0440.")
                            .append(args.elementAt(0)).append("\u0427\u0436\u0430\u043d").toString();
                    this.statusText = label6;
                }
                break;
            case 518:
            case 603:
            case 713:
                // The load has ended: the bar stops creeping (paintProgress may still be running
                // for the last frame). If a progress screen other than state 1 is on top, the
                // controller is brought back.
                this.connected = false;
                this.progressPercent = -1;
                if (this.display.getCurrentScreen() instanceof LoadingScreen
                        && 1 != ((LoadingScreen) this.display.getCurrentScreen()).mode) {
                    this.display.showScreen(this.controller, true);
                }
                this.display.repaintClip();
                break;
            case 519:
                this.controller.resetView();
                break;
            case 600:
                // Code 600 starts a download the same way codes 510 and 710 start a page load,
                // with a download prefix on the label.
                String label7 = new StringBuffer().append("\u0421\u043a\u0430\u0447\u0430\u0442\u044c: ")
                        .append("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435").toString();
                this.progressPercent = 0;
                this.statusText = label7;
                this.connected = true;
                this.display.enableSlowRepaint();
                break;
            case 601:
                String label8 = "\u0421\u043a\u0430\u0447\u0430\u0442\u044c: \u041e\u041a";
                this.progressPercent = 0;
                this.statusText = label8;
                break;
        }

    }

    public final boolean launchLink(String url) {
        // Opens the link in the current tab, the same call that action 50 makes.
        return this.host.openUrl(url, false);
    }

    public void refreshDisplay() {
        this.display.repaintClip();
    }

    public final void showTextInput(String title, String value, boolean isPassword, String inputFormat, int maxLen) {
        // Length defaults to 256 when no positive limit is given, and the initial value is cut to
        // that length, since a TextBox rejects longer content.
        int maxLength = 256;
        if (maxLen > 0) {
            maxLength = maxLen;
        }
        int flags;
        // an 'n' in the format selects the phone number constraint (3)
        if (inputFormat != null && inputFormat.toLowerCase().indexOf(110) != -1) {
            flags = 3;
        } else {
            flags = 0;
        }
        if (isPassword) {
            // TextField.PASSWORD
            flags |= 0x10000;
        }
        if (title == null) {
            title = "";
        }
        if (value == null) {
            value = "";
        }
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        // The text box gets OK, back and, only when recent items exist, the action command.
        // commandAction handles all three because this screen is the listener.
        Displayable input;
        (input = new TextBox(title, value, maxLength, flags)).addCommand(okCommand);
        input.addCommand(backCommand);
        if (RecentItemsMenu.getInstance().hasItems()) {
            input.addCommand(actionCommand);
        }
        input.setCommandListener(this);
        this.display.show(input, true);
    }

    public final void showNotice(String message) {
        this.host.showPhoneBox(message);
    }

    public final void onTaskResult(int code, String message) {
        // Any task result ends progress display, but only codes 5013 and 5014 report an error,
        // 5014 as a cancel error and 5013 as a no-network error.
        this.progressPercent = -1;
        if (code == 5014 || code == 5013) {
            // The error is shown at once only when this screen is the controller's selected item.
            if (this.controller.getSelectedItem() == this) {
                int errorCode = AppController.ERROR_NO_NETWORK;
                if (code == 5014) {
                    errorCode = AppController.ERROR_CANCEL;
                }
                host.showErrorPage(message, 1, errorCode);
            } else {
                // shown later, once this screen is selected again
                this.pendingCode = code;
                this.pendingMessage = message;
            }
            this.display.repaintClip();
        }
    }

    /**
     * With a mode-1 overlay open, back keeps the overlay, sets its action to 1 and repaints.
     * Otherwise it switches the controller to display mode 3, which resume then treats specially.
     */
    public final void goBack() {
        Navigator.getSkin().setEnabled(false);
        if (this.overlay != null && this.overlay.mode == 1) {
            this.pendingClose = true;
            this.overlay.action = 1;
            refreshDisplay();
        } else {
            this.controller.setDisplayMode(3);
        }
    }

    public final void showInfo(String message) {
        host.showErrorPage(message, 1, AppController.ERROR_NO_NETWORK);
    }

    public final void showWarning(String message) {
        host.showErrorPage(message, 1, AppController.ERROR_NO_NETWORK);
    }

    public final void closeController() {
        this.controller.showContextMenu(false);
    }

    public final void onPause() {
        this.host.showTabs();
    }

    public final void onStop() {
        this.host.showSearchForm();
    }

    public void commandAction(Command command, Displayable displayable) {
        // OK copies the text box content into the viewer's input before returning; back returns
        // without changing anything.
        if (command.equals(backCommand)) {
            this.display.goBack();
        } else if (command.equals(okCommand)) {
            this.viewer.setInputText(((TextBox) displayable).getString());
            this.display.goBack();
        } else if (command.equals(actionCommand)) {
            RecentItemsMenu.getInstance().show(displayable, this.host);
        }
    }

    /**
     * After the base bounds change, the overlay is laid out again and pinned to the new top. The
     * viewer's viewport always reserves the overlay height, or 0 without an overlay.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        if (this.overlay != null) {
            this.overlay.layout();
            this.overlay.setPosition(0, super.bounds.y);
        }
        this.viewer.setViewport(width, height, this.overlay == null ? 0 : this.overlay.bounds.height);
    }

    /**
     * Takes the controller's area as this screen's bounds and creates the viewer sized to it. UI
     * hints are enabled afterwards, so this call must come before any method that uses the viewer.
     */
    public void attachController(ItemListScreen ctrl) {
        this.controller = ctrl;
        super.bounds = new Rect(ctrl.area);
        this.viewer = Navigator.createScreen(this, super.bounds.width, super.bounds.height,
                this.overlay == null ? 0 : this.overlay.bounds.height);
        UiDraw.enableHints(true);
    }

    public final void onFileChosen(String url, String data) {
        if (this.viewer != null) {
            // The chosen file's name joined to its folder as a file:/// address; no bytes are passed.
            this.viewer.setInputValue(StreamUtils.buildUrl(url, data), (byte[]) null);
        }
    }

    /**
     * Passes the URL and bytes straight into the viewer's current input; nothing happens before
     * attachController has created the viewer.
     */
    public final void loadBytes(String url, byte[] data) {
        if (this.viewer != null) {
            this.viewer.setInputValue(url, data);
        }
    }

    public final void onDownloadDone(String url, String type, String size, Hashtable headers) {
        // The size text is parsed leniently: an unparsable value leaves 0. Without storage, the
        // host is asked to confirm the link by its type instead of opening a download dialog.
        this.progressPercent = -1;
        if (AppConfig.isStorageAvailable()) {
            long sizeVal = 0L;
            try {
                sizeVal = Long.parseLong(size);
            } catch (Exception e) {
            }
            this.host.pageStack.showDialog((byte) 2, url, type, sizeVal, -1, headers);
        } else {
            this.host.showConfirmLink(type);
        }
        this.display.repaintClip();
    }

    public final void openLink(String title, String url) {
        // Every non-null URL except one fixed homepage address is added both to the dictionary and
        // to the history.
        if (url != null && !url.equals("tencent://homepage/")) {
            HistoryScreen.addDictEntry(title, url);
            HistoryScreen.addHistory(title, url);
        }
    }

    public final void repaintArea(int x, int y, int eventType, int state) {
        // Inverse of the shift in handleEvent: with bounds.y 20, an overlay height of 30 and y 10,
        // the rectangle is queued at y 60.
        int adjustedY = super.bounds.y + y;
        if (this.overlay != null) {
            adjustedY += this.overlay.bounds.height;
        }
        this.display.addDirtyRect(x, adjustedY, eventType, state);
    }

    /**
     * Returns true only when bookmarks are enabled and the cleaner holds items, in which case the
     * controller's context menu is shown with argument false.
     */
    public final boolean processQueue() {
        if (!AppConfig.bookmarksEnabled) {
            return false;
        }
        DataCleaner.ensureItemsLoaded();
        if (DataCleaner.items.size() == 0) {
            return false;
        }
        this.controller.showContextMenu(false);
        return true;
    }

    /**
     * Returns true only when bookmarks are enabled and the type/URL pair is not in the cleaner's
     * list yet; in that case a timeout-kind error page is shown.
     */
    public final boolean checkEntry(String type, String url) {
        if (!AppConfig.bookmarksEnabled) {
            return false;
        }
        if (DataCleaner.indexOfPair(type, url) >= 0) {
            return false;
        }
        this.host.showErrorPage(PopupMenu.getString(227), 4, AppController.ERROR_TIMEOUT);
        return true;
    }

    public final int hashBytes(byte[] data) {
        return AppController.decodeFirstInt(data);
    }

    public final void openMenu() {
        PageView page = this.controller;
        // Sends action 128 to the controller as its menu action.
        int code = 128;
        page.onValuesChanged(code, -1);
    }

    public final void refreshController() {
        this.controller.endSelection();
    }

    public final void addInput(String text) {
        String current = this.viewer.getInputText();
        // Appends the text to the viewer's current input; a toast is shown only when the viewer
        // reports the change as accepted.
        if (this.viewer.setInputText(new StringBuffer().append(current).append(text).toString())) {
            this.controller.showToast(PopupMenu.getString(61), false);
        }
    }

    public final void showDialog(String title, String message) {
        this.host.sendSms(title, message, this.host);
    }

    public final void dismissOverlay() {
        // With a mode-1 overlay and the skin disabled, the overlay stays: its action becomes 0,
        // pendingClose is set, and the skin stays off. In every other case the overlay state is
        // reset.
        if (this.overlay != null && this.overlay.mode == 1) {
            if (!Navigator.getSkin().isEnabled()) {
                this.overlay.action = 0;
                this.pendingClose = true;
                return;
            }
        }
        resetOverlay();
    }

    public final void resetOverlay() {
        this.pendingClose = false;
        Navigator.getSkin().setEnabled(true);
    }

    public final void cancelOverlay() {
        this.pendingClose = false;
        if (this.overlay != null) {
            this.overlay.action = -1;
        }
    }

    public final void confirmOverlay() {
        // The full host of the current page is stored as the last URL, then the overlay is dropped
        // and the viewer gets the whole screen height again.
        AppConfig.setLastUrl(UrlCache.getFullHost(this.viewer.getBaseUrl()));
        this.overlay = null;
        this.viewer.setViewport(super.bounds.width, super.bounds.height, 0);
        dismissOverlay();
        refreshDisplay();
    }

    public final void showHintOnce() {
        int stored;
        // the stored record keeps one bit per hint already shown
        if (((stored = RecordDatabase.settings().getInt(524327)) & hintFlag) == 0) {
            this.host.showErrorPage(PopupMenu.getString(274), 1, AppController.ERROR_REDIRECT);
            RecordDatabase.settings().putInt(524327, stored | hintFlag);
        }
    }

    /**
     * Leaves gallery mode and empties the list; because imageNames is emptied rather than
     * replaced, the constructor must have created it.
     */
    public final void resetState() {
        this.imageMode = false;
        this.imageIndex = -1;
        this.scrollOffset = 0;
        this.currentImage = null;
        this.imageNames.removeAllElements();
    }

    public final void showMainMenu() {
        this.host.startSync(1);
    }

    public final void saveSettings() {
        this.host.showClearData();
    }

    public final void sendPayload(byte[] payload) {
        this.host.loadState(payload);
    }

    /**
     * Both directions wrap: with three images, index 2 goes next to 0 and index 0 goes back to 2,
     * and from -1 next goes to 0. Any change clears the cached image and scroll, so paint loads
     * the new image from the top.
     */
    private void navigate(int action) {
        if (action == 163) {
            imageIndex++;
            currentImage = null;
            scrollOffset = 0;
            if (imageIndex >= getImageCount()) {
                imageIndex = 0;
            }
        }
        if (action == 164) {
            imageIndex--;
            currentImage = null;
            scrollOffset = 0;
            if (imageIndex < 0) {
                imageIndex = getImageCount() - 1;
            }
        }
        UiDraw.showMessage((imageIndex + 1) + "/" + getImageCount(), -1L);
        refreshDisplay();
    }

    public final void openList(Vector list) {
        this.host.onPageLoaded(this, list);
    }

    public final int getImageCount() {
        return this.imageNames.size();
    }

    /**
     * Scrolling needs the image to be taller than the screen, for example 500 on 300 gives
     * maxScroll 200. With no image loaded, the previous maxScroll decides.
     */
    private boolean canScroll() {
        boolean result = false;
        if (this.currentImage != null) {
            maxScroll = currentImage.getHeight() - bounds.height;
        }
        if (maxScroll > 0) {
            result = true;
        }
        return result;
    }

    public final void forwardRequest(String url, boolean flag) {
        this.controller.showToast(url, flag);
    }

    public final void showStatus(String text, int code) {
        int type = 1;
        // A quota error is shown with type 4, and any other code with type 1.
        if (code == AppController.ERROR_QUOTA) {
            type = 4;
        }
        host.showErrorPage(text, type, code);
    }

    public final void paintProgress(int x, int y, int width, int height, Graphics g) {
        // Draws the status bar inside the given box: the background, then a fill of
        // progressPercent of the inner width, then the label. Example: width 104 at 50 percent
        // gives progressWidth 50.
        if (this.statusText == null) {
            return;
        }
        String label = new StringBuffer().append(this.statusText).append("...").toString();
        Font font = Theme.getActiveFont();
        g.setFont(font);
        String display = ByteUtil.fitText(label, width, font, AppConfig.getDefaultCharSize());
        int borderColor = Theme.palette[19];
        g.setColor(Theme.palette[18]);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(borderColor);
        UiDraw.drawCornerMarks(x, y, width, height, g);
        int progressWidth;
        // A negative percentage (no load) gives a width of zero or below, so the fill is skipped;
        // the two divider lines are still drawn next to the left edge.
        if ((progressWidth = this.progressPercent * (width - 4) / 100) > 0) {
            g.setColor(Theme.palette[25]);
            g.fillRect(x + 1, y + 1, progressWidth - 2, height - 2);
        }
        int textColor = Theme.palette[20];
        int barFill1 = Theme.palette[21];
        int barFill2 = Theme.palette[22];
        g.setColor(barFill1);
        g.drawLine(x + progressWidth - 1, y + 1, x + progressWidth - 1, y + height - 2);
        g.setColor(barFill2);
        g.drawLine(x + progressWidth, y + 1, x + progressWidth, y + height - 2);
        g.setColor(textColor);
        Theme.drawText(display, x + 3, y + (height - font.getHeight()) / 2, 20, g);
        Rect clip = ByteUtil.getClip(g);
        g.setClip(x, y, progressWidth, height);
        ByteUtil.restoreClip(clip, g);
        // while only connecting, the bar creeps forward on each repaint
        if (this.progressPercent < 96 && this.connected) {
            this.progressPercent += 4;
        }
    }

    public final void showOverlay(int mode, String message) {
        // Mode 1 creates a type-2 toast and any other positive mode a type-1 toast; zero or
        // negative removes the overlay. In both cases the viewer viewport is adjusted to the new
        // overlay height.
        if (mode > 0) {
            int overlayType = 1;
            if (mode == 1) {
                overlayType = 2;
            }
            this.overlay = new Toast((byte) overlayType, message, this.controller, this, false);
            this.overlay.setPosition(0, super.bounds.y);
            this.viewer.setViewport(super.bounds.width, super.bounds.height, this.overlay.bounds.height);
        } else {
            this.overlay = null;
            this.viewer.setViewport(super.bounds.width, super.bounds.height, 0);
        }
    }

    public ImageViewScreen(String title, AppController host) {
        // Starts with no progress, no pending error, no gallery position and an empty image list;
        // viewer and controller stay null until attachController.
        this.progressPercent = -1;
        this.pendingMessage = null;
        this.pendingCode = -1;
        this.imageIndex = -1;
        this.dragStartX = 0;
        this.dragLastY = 0;
        this.hintFlag = 1;
        this.imageNames = new Vector();
        this.maxScroll = 0;

        this.title = title;
        this.host = host;
    }

    static {
        // MIDP command types: back uses BACK (2) with priority 2, OK uses OK (4) with priority 1,
        // and the recent-items command uses SCREEN (1) with priority 3.
        backCommand = new Command(PopupMenu.getString(1), 2, 2);
        okCommand = new Command(PopupMenu.getString(0), 4, 1);
        actionCommand = new Command(PopupMenu.getString(18), 1, 3);
    }
}
