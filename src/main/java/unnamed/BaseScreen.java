/*
 * Base for screens drawn on a shared AppContext: each screen keeps a bounds rectangle, and
 * setBounds stores new bounds and then calls onLayout so subclasses can lay themselves out again;
 * the other hooks do nothing by default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
   public AppContext display = AppContext.getInstance();
   public Rect bounds;

   public boolean handleEvent(MessageEvent event) {
      return false;
   }

   protected void syncViewport() {
      if (this.display == null) {
         return;
      }
      Rect rect;
      // When the display's clip differs from bounds it is copied in, and setBounds re-applies the
      // same values only to trigger onLayout; a null clip or null bounds (no-arg constructor)
      // skips this.
      if ((rect = this.display.getClipRect()) != null && this.bounds != null && !rect.equals(this.bounds)) {
         this.bounds.setBounds(rect.x, rect.y, rect.width, rect.height);
         this.setBounds(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
      }
   }

   protected abstract void paint(Graphics g);

   public void setBounds(int x, int y, int w, int h) {
      this.bounds.setBounds(x, y, w, h);
      this.onLayout();
   }

   public void onLayout() {
   }

   public void tick() {
   }

   protected void onVisibilityChanged(boolean visible) {
   }

   public void onDismiss() {
      this.display.repaintClip();
   }

   public BaseScreen(AppContext display) {
      this.display = display;
      this.bounds = new Rect(display.getClipRect());
      // Keeps the clip's size but puts the screen at origin 0,0.
      this.bounds.y = this.bounds.x = 0;
   }

   public BaseScreen() {
   }
}
