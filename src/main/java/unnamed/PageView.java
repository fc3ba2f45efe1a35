/*
 * Base for full screens that routes input and painting through shared overlay layers: a menu, a
 * dialog, a popup, a toast and a bottom bar with two soft keys. handleEvent updates the toast,
 * then lets the soft keys and after them the open overlay claim the event. Only when neither does
 * is the event passed to the subclass's key, pointer or command hooks. paint has the subclass
 * refresh its soft keys, repaints only an overlay when the clip falls inside one, and otherwise
 * draws the content, the bar and the overlays. Soft keys and overlay actions report back through
 * onValuesChanged, which maps command codes 87 to 91 onto actions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class PageView extends BaseScreen implements IntPairCallback {
  /**
   * When set, the menu receives every event ahead of the dialog and the popup.
   */
  public AlertScreen menu;
  /**
   * Set back to null once it reports that it is closed.
   */
  public PopupMenu dialog;
  public PopupMenu popup;
  /**
   * Set to null after a paint in which it is no longer visible.
   */
  public Toast toast;
  /**
   * Set when a pointer press lands in the bottom bar, so that the move and release that follow are
   * also consumed.
   */
  private boolean keyHeld = false;
  
  /**
   * Its label is drawn on the bar, and pressing it calls owner.onValuesChanged(value, -1); a null
   * key shows no label and does nothing.
   */
  public ItemEntry leftSoftKey;
  
  public ItemEntry rightSoftKey;
  
  /**
   * When true, a checkerboard is drawn over the content area behind the dialog.
   */
  public boolean fullScreen;
  
  /** Set by ItemListScreen; nothing reads it. */
  public boolean keepAlive;
  
  public PageView(AppContext display) {
    super(display);
  }
  
  /**
   * Always returns true, so every event counts as handled whichever branch runs.
   */
  public boolean handleEvent(MessageEvent paramMessageEvent) {
    // The toast is updated on every event, including events the soft keys or overlays then
    // consume.
    if (this.toast != null)
      this.toast.update(); 
    if (handleSoftKeys(paramMessageEvent))
      return true; 
    if (dispatchToPopup(paramMessageEvent))
      return true; 
    switch (paramMessageEvent.getEventType()) {
      case 257:
      case 258:
        onKeyEvent(paramMessageEvent);
        break;
      case 260:
      case 261:
      case 262:
      case 264:
        onPointerEvent(paramMessageEvent);
        break;
      case 263:
        onKeyCommand(paramMessageEvent.arg2);
        break;
    } 
    return true;
  }
  
  protected abstract void onKeyEvent(MessageEvent paramMessageEvent);
  
  protected abstract void onPointerEvent(MessageEvent paramMessageEvent);
  
  /**
   * updateSoftKeys runs first so that the labels drawn later are current.
   */
  public final void paint(Graphics paramGraphics) {
    updateSoftKeys();
    // If the clip lies within an open popup or dialog, only that overlay is repainted and the
    // content is skipped.
    if (paintOverlays(paramGraphics))
      return; 
    paintContent(paramGraphics);
    paintSoftKeys(paramGraphics);
    paintPopups(paramGraphics);
  }
  
  protected void paintSoftKeys(Graphics paramGraphics) {
    String leftLabel = (this.leftSoftKey == null) ? null : this.leftSoftKey.label;
    String rightLabel = (this.rightSoftKey == null) ? null : this.rightSoftKey.label;
    Rect rect = ByteUtil.getClip(paramGraphics);
    // only redraw the bottom bar when the clip touches it
    if (ByteUtil.intersects(rect.x, rect.y, rect.width, rect.height, 0, this.bounds.height - UiDraw.barHeight, this.bounds.width, UiDraw.barHeight))
      UiDraw.drawBottomBar(this.display.getClipRect(), leftLabel, rightLabel, paramGraphics, isMenuAllowed()); 
    // The toast is re-anchored just above the bar on each paint, so its bottom edge meets the bar.
    if (this.toast != null)
      this.toast.setPosition(0, this.display.getClipRect().height - UiDraw.barHeight - this.toast.bounds.height); 
  }
  
  /**
   * Returns true whenever the event belongs to the soft keys or the bar, even if no soft key is
   * set there.
   */
  public boolean handleSoftKeys(MessageEvent paramMessageEvent) {
    boolean bool = false;
    
    if (257 == paramMessageEvent.getEventType()) {
      // For key events, arg1 is the key code checked against the left and right soft keys.
      if (this.display.isLeftKey(paramMessageEvent.arg1)) {
        if (this.leftSoftKey != null)
          this.leftSoftKey.owner.onValuesChanged(this.leftSoftKey.value, -1); 
        bool = true;
      } else if (this.display.isRightKey(paramMessageEvent.arg1)) {
        if (this.rightSoftKey != null)
          this.rightSoftKey.owner.onValuesChanged(this.rightSoftKey.value, -1); 
        bool = true;
      }
    
    }
    else if (260 == paramMessageEvent.getEventType() && paramMessageEvent.arg2 >= this.bounds.y + this.bounds.height - UiDraw.barHeight) {
      // the bottom bar is split into quarters: left key, two middle halves, right key
      int i = this.bounds.width / 4;
      
      // Example with width 240: i is 60, so x below 60 hits the left key, x above 180 the right
      // key, and x strictly between 60 and 180 the middle. A press at exactly 60 or 180 is
      // consumed with no action.
      if (paramMessageEvent.arg1 < i && this.leftSoftKey != null) {
        this.leftSoftKey.owner.onValuesChanged(this.leftSoftKey.value, -1);
      } else if (paramMessageEvent.arg1 > this.bounds.width - i && this.rightSoftKey != null) {
        this.rightSoftKey.owner.onValuesChanged(this.rightSoftKey.value, -1);
      } else if (paramMessageEvent.arg1 < i * 3 && paramMessageEvent.arg1 > i && isMenuAllowed()) {
        MessageEvent messageEvent = new MessageEvent(257);
        
        // The left half of the middle (x below 120 in that example) sends the char for key code 20
        // and the right half the char for 19, delivered as a synthetic key event through
        // onKeyEvent.
        char c = (paramMessageEvent.arg1 < i << 1) ? Theme.keyCodeToChar(20) : Theme.keyCodeToChar(19);
        
        messageEvent.arg1 = c;
        messageEvent.arg2 = this.display.getGameAction(c);
        onKeyEvent(messageEvent);
      } 
      bool = true;
      this.keyHeld = true;
    } else if (261 == paramMessageEvent.getEventType() && this.keyHeld) {
      bool = true;
    } else if (262 == paramMessageEvent.getEventType() && this.keyHeld) {
      bool = true;
      this.keyHeld = false;
    } 
    
    return bool;
  }
  
  /**
   * Layers are drawn in the order toast, dialog, popup, menu, so later layers end up on top.
   */
  protected void paintPopups(Graphics paramGraphics) {
    if (this.toast != null) {
      this.toast.paint(paramGraphics);
      if (!this.toast.visible)
        this.toast = null; 
    } 
    if (this.dialog != null) {
      if (this.fullScreen)
        UiDraw.drawCheckerboard(paramGraphics, 0, 0, this.display.getClipRect().width, this.display.getClipRect().height - UiDraw.barHeight); 
      // The dialog is anchored so that its bottom edge sits on the bar.
      this.dialog.setPosition(0, this.display.getClipRect().height - UiDraw.barHeight - this.dialog.getHeight());
      this.dialog.paint(paramGraphics);
    } 
    if (this.popup != null)
      this.popup.paint(paramGraphics); 
    // The menu is invalidated on each paint and given the height above the bar.
    if (this.menu != null) {
      this.menu.invalidate(false);
      this.menu.paint(this.display.getClipRect().height - UiDraw.barHeight, paramGraphics);
    } 
  }
  
  /**
   * The popup is checked before the dialog, so it wins where the two overlap the clip.
   */
  protected boolean paintOverlays(Graphics paramGraphics) {
    Rect rect = ByteUtil.getClip(paramGraphics);
    
    if (this.popup != null && this.popup.hitTest(rect)) {
      this.popup.paint(paramGraphics);
      return true;
    } 
    if (this.dialog != null && this.dialog.hitTest(rect)) {
      this.dialog.paint(paramGraphics);
      return true;
    } 
    
    return false;
  }
  
  protected abstract void paintContent(Graphics paramGraphics);
  
  protected abstract void onAction();
  
  protected abstract void updateSoftKeys();
  
  /**
   * Only the highest open layer sees the event, in the order menu, dialog, popup, and any open
   * layer stops the event from reaching the screen. A dialog or popup that closes is dropped and
   * the screen is repainted.
   */
  protected boolean dispatchToPopup(MessageEvent paramMessageEvent) {
    if (this.menu != null) {
      this.menu.handleInput(paramMessageEvent);
      return true;
    }  if (this.dialog != null) {
      this.dialog.handleEvent(paramMessageEvent);
      if (!this.dialog.isOpen()) {
        
        this.dialog = null;
        this.display.repaintClip();
      } 
      return true;
    }  if (this.popup != null) {
      this.popup.handleEvent(paramMessageEvent);
      if (!this.popup.isOpen()) {
        this.popup = null;
        this.display.repaintClip();
      } 
      return true;
    } 
    return false;
  }
  
  /**
   * Receives arg2 of event 263, and does nothing unless a subclass overrides it.
   */
  protected void onKeyCommand(int command) {}
  
  /**
   * Replaces any current toast, so the earlier one is never painted again.
   */
  public final void showToast(String text, boolean longer) {
    this.toast = new Toast((byte)0, text, null, null, longer);
    this.display.repaintClip();
  }
  
  /**
   * The middle of the bar works only when no overlay is open and the current screen is not a
   * search, info or text screen. On an item list screen it also needs the tab switcher not shown
   * and the file picker hidden.
   */
  private boolean isMenuAllowed() {
    if (this.menu == null && this.popup == null && this.dialog == null && !(this.display.getCurrentScreen() instanceof SearchScreen) && !(this.display.getCurrentScreen() instanceof InfoScreen) && !(this.display.getCurrentScreen() instanceof TextScreen)) {
      if (this.display.getCurrentScreen() instanceof ItemListScreen) {
        ItemListScreen itemListScreen = (ItemListScreen)this.display.getCurrentScreen();
        if ((itemListScreen.tabSwitcher != null && itemListScreen.tabSwitcher.shown) || (itemListScreen.filePicker != null && itemListScreen.filePicker.isPending()))
          return false; 
      } 
      return true;
    } 
    return false;
  }
  
  /**
   * 87 calls onAction, while 88 and 89 close or activate the dialog and expect it to be set. 90
   * activates the popup and then drops it, and 91 drops the popup without activating it. Only
   * these five codes trigger a repaint, and any other code is ignored.
   */
  public void onValuesChanged(int command, int param) {
    boolean handled = true;
    
    switch (command) {
      case 87:
        onAction();
        break;
      case 88:
        this.dialog.close();
        if (!this.dialog.isOpen())
          this.dialog = null; 
        break;
      case 89:
        this.dialog.activateCurrent();
        if (!this.dialog.isOpen())
          this.dialog = null; 
        break;
      case 90:
        this.popup.activateCurrent();
        this.popup = null;
        break;
      case 91:
        this.popup = null;
        break;
      default:
        handled = false;
        break;
    } 
    if (handled)
      this.display.repaintClip(); 
  }
}
