package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The start: binds the canvas to this MIDlet, brings the record stores to the current version and
 * runs AppController.start on its own thread (it blocks on the first-run network test and
 * does record-store and network work), then shows the main screen it built.
 */
public final class BrowserMidlet extends MIDlet {
   private AppController controller;

   protected void startApp() {
      if (this.controller != null) {
         return;
      }

      final AppContext context = AppContext.getInstance().setMidlet(this);
      RecordDatabase.checkVersion();
      this.controller = new AppController(context);
      new Thread() {
         public void run() {
            BrowserMidlet.this.controller.start();
            context.setMainScreen(BrowserMidlet.this.controller.pageStack);
            context.showMainScreen();
         }
      }.start();
   }

   protected void pauseApp() {
   }

   /**
    * Only the platform calls this; exitApp saves the state itself before notifyDestroyed.
    */
   protected void destroyApp(boolean unconditional) {
      this.controller.persistState();
      AppContext.getInstance().stop();
   }
}
