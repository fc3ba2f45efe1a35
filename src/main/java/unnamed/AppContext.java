/*
 * Runs a full-screen canvas that hosts screen objects, keeps a back stack of screens and other
 * displayables, and drives one background loop thread. Key and pointer callbacks queue events
 * under queueLock. The loop, started by start(), takes one event per pass, handles key repeat and
 * pointer long press, and hands the event to the current screen. It then calls the screen's tick,
 * repaints the pending dirty rectangle and waits for paint to report that it ran. Dirty rectangles
 * and repaint flags are shared with other threads under repaintLock, and notifyRepaint wakes the
 * loop early. setMidlet must be called before any method that looks up the Display.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class AppContext extends Canvas implements Runnable {
   /**
    * Holds at most ten pending events in arrival order; enqueueEvent drops the oldest to make
    * room.
    */
   private Vector eventQueue = new Vector(10);
   private final Object queueLock = new Object();
   /**
    * Set by the first paint, which also copies the real canvas size into clipRect; waitForPaint
    * blocks until then.
    */
   private boolean painted;
   private int frameRate = 60;
   private int tick;
   private volatile boolean running = false;
   private Object stackLock = new Object();
   /**
    * Holds both BaseScreen objects and plain Displayables; the top is the entry goBack works from.
    * Pushes and pops are made under stackLock.
    */
   private Stack screenStack = new Stack();
   private BaseScreen currentScreen;
   private BaseScreen mainScreen;
   /**
    * Covers the whole canvas; addDirtyRect passes it as the bound, and the bar rectangles are
    * placed at its bottom edge.
    */
   private Rect clipRect;
   private MIDlet midlet;
   private static int[] leftSoftKeys = new int[]{-6, -20, 21, -21, -1, -16, -202, 105, 57345};
   private static int[] rightSoftKeys = new int[]{-7, 22, -22, -4, -18, -203, 106, 57346};
   private static int[] backKeys = new int[]{-8};
   private static int[] selectKeys = new int[]{-11};
   // -99999999 means the key code has not been detected yet
   public static int leftKeyCode = -99999999;
   public static int rightKeyCode = -99999999;
   private static int selectKeyCode = -99999999;
   private static int backKeyCode = -99999999;
   private final Object paintLock = new Object();
   private static AppContext instance;
   private final Object repaintLock = new Object();
   private boolean repeating = false;
   /**
    * Idle loop passes left before the first repeated event; stopKeyRepeat restores it to 6.
    */
   private int repeatDelay = 6;
   /**
    * Key being repeated, 50000 for a pointer press, 0 when none.
    */
   private int repeatKey;
   private boolean slowRepaintPending = false;
   /**
    * Cleared when showScreen switches the display to this canvas and set again by any key release,
    * so a key pressed before the switch cannot start a repeat until it has been released.
    */
   private boolean keyReady = true;
   public int pointerX = -1;
   private int pointerY = -1;
   private boolean dragging = false;
   private boolean repaintPending;
   private boolean delayedRepaintPending;
   private boolean scheduledRepaint;
   private boolean resumeRepaintPending;
   /**
    * Set by every dispatched event and by requestResumeRepaint(false); together with
    * repaintPending it selects the 500 ms delayed full repaint in the loop's wait.
    */
   private boolean paused;
   /**
    * True until paint runs; after serviceRepaints the loop waits on paintDoneLock while it stays
    * true, then sets it back.
    */
   private boolean waitingForPaint = true;
   private Object paintDoneLock = new Object();
   private volatile Thread loopThread;
   /**
    * Pending dirty rectangle, written under repaintLock; all four at zero means nothing to
    * repaint, and only then may the loop sleep.
    */
   private int dirtyX;
   private int dirtyY;
   private int dirtyWidth;
   private int dirtyHeight;

   /**
    * clipRect takes the size before the canvas is shown; the first paint and sizeChanged update it
    * later.
    */
   private AppContext() {
      this.setFullScreenMode(true);
      this.clipRect = new Rect(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Lazily creates the single instance on the first call.
    */
   public static AppContext getInstance() {
      if (null == instance) {
         instance = new AppContext();
      }

      return instance;
   }

   public final AppContext setMidlet(MIDlet midlet) {
      this.midlet = midlet;
      return instance;
   }

   /**
    * Marks the whole canvas dirty so the loop repaints everything on its next pass.
    */
   public final void repaintClip() {
      if (null != this.clipRect) {
         this.addDirtyRect(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
      }

   }

   /**
    * A loop thread runs until stop() drops it or a later start() replaces it. stop() does not wake
    * it, so a thread blocked in repaintLock.wait() only exits after the next notifyRepaint.
    */
   public final synchronized void start() {
      if (this.running) {
         return;
      }

      this.running = true;
      (this.loopThread = new Thread(this)).start();
   }

   public final synchronized void stop() {
      if (!this.running) {
         return;
      }

      this.loopThread = null;
      this.running = false;
   }

   public final MIDlet getMidlet() {
      return this.midlet;
   }

   public final Display getDisplay() {
      return Display.getDisplay(this.midlet);
   }

   public final int getFrameRate() {
      return this.frameRate;
   }

   /**
    * Calls onVisibilityChanged(true) on the current screen and ends any key repeat; with no
    * current screen nothing happens.
    */
   protected final void hideNotify() {
      if (null != this.currentScreen) {
         this.currentScreen.onVisibilityChanged(true);
         this.stopKeyRepeat();
      }

   }

   protected final void showNotify() {
      this.stopKeyRepeat();
   }

   /**
    * While set, an idle loop with nothing dirty wakes at least every 300 ms, so the screen's tick
    * keeps running that often.
    */
   public final void enableSlowRepaint() {
      this.slowRepaintPending = true;
      this.notifyRepaint();
   }

   public final void requestRepaint() {
      this.repaintPending = true;
      this.notifyRepaint();
   }

   /**
    * Asks for the bottom bar to be redrawn after up to two seconds; see the wait chain in run.
    */
   public final void requestDelayedBarRepaint() {
      this.delayedRepaintPending = true;
      this.notifyRepaint();
   }

   /**
    * Asks for the bottom bar to be redrawn after up to 500 ms.
    */
   public final void requestBarRepaint() {
      this.scheduledRepaint = true;
      this.notifyRepaint();
   }

   /**
    * Passing false marks the context paused; either way the loop repaints everything after up to
    * two seconds.
    */
   public final void requestResumeRepaint(boolean resumed) {
      this.paused = !resumed;
      this.resumeRepaintPending = true;
      this.notifyRepaint();
   }

   public final void disableSlowRepaint() {
      this.slowRepaintPending = false;
   }

   /**
    * Arms repeat only after a key release since the last canvas switch, except for the pointer
    * marker 50000, which always arms; delay is the number of idle passes before the first repeat.
    */
   private void startKeyRepeat(int keyCode, int delay) {
      if (this.keyReady || keyCode == 50000) {
         this.repeating = true;
         this.repeatKey = keyCode;
         this.repeatDelay = delay;
      }

   }

   public final void stopKeyRepeat() {
      this.repeating = false;
      this.repeatKey = 0;
      this.repeatDelay = 6;
      if (!AppConfig.simpleMode) {
         Theme.disableAltKeys();
      }

   }

   /**
    * Queues a key-press event carrying the key code and its game action, which is -1 for numeric
    * keys.
    */
   protected final void keyPressed(int keyCode) {
      MessageEvent event;
      (event = new MessageEvent(257)).arg1 = keyCode;
      event.arg2 = this.getGameAction(keyCode);
      this.enqueueEvent(event);
   }

   protected final void keyReleased(int keyCode) {
      this.keyReady = true;
      MessageEvent event;
      (event = new MessageEvent(258)).arg1 = keyCode;
      this.enqueueEvent(event);
   }

   /**
    * Runs on the loop thread; marking paused here makes a pending requestRepaint wait 500 ms
    * before it redraws.
    */
   private void dispatchEvent(MessageEvent event) {
      this.paused = true;
      if (null != this.currentScreen) {
         this.currentScreen.handleEvent(event);
      }

   }

   private void enqueueEvent(MessageEvent event) {
      synchronized(this.queueLock) {
         if (this.eventQueue.size() < 10) {
            this.eventQueue.addElement(event);
         } else {
            // drop the oldest event when the queue is full
            this.eventQueue.removeElementAt(0);
            this.eventQueue.addElement(event);
         }
      }

      this.notifyRepaint();
   }

   /**
    * Removes and returns the oldest event, or null when the queue is empty.
    */
   private MessageEvent pollEvent() {
      MessageEvent event = null;
      synchronized(this.queueLock) {
         if (this.eventQueue.size() > 0) {
            event = (MessageEvent)this.eventQueue.elementAt(0);
            this.eventQueue.removeElementAt(0);
         }
      }

      return event;
   }

   /**
    * Resets dragging so the following moves must pass the 5-pixel threshold again.
    */
   protected final void pointerPressed(int x, int y) {
      MessageEvent event = new MessageEvent(260);
      this.pointerX = x;
      event.arg1 = x;
      this.pointerY = y;
      event.arg2 = y;
      this.dragging = false;
      this.enqueueEvent(event);
   }

   /**
    * The threshold is measured from the last reported position: after a press at (100,100), a move
    * to (103,104) is dropped, while one to (106,100) is sent, and from then on every move is sent.
    */
   protected final void pointerDragged(int x, int y) {
      // ignore small movements until a drag has started
      if (!this.dragging && Math.abs(x - this.pointerX) < 5 && Math.abs(y - this.pointerY) < 5) {
         return;
      }

      this.dragging = true;
      MessageEvent event = new MessageEvent(261);
      this.pointerX = x;
      event.arg1 = x;
      this.pointerY = y;
      event.arg2 = y;
      this.enqueueEvent(event);
   }

   /**
    * Sent without a threshold; because its type is neither a key press nor a pointer press, the
    * loop ends any active repeat or pending long press when it handles it.
    */
   protected final void pointerReleased(int x, int y) {
      MessageEvent event;
      (event = new MessageEvent(262)).arg1 = x;
      event.arg2 = y;
      this.enqueueEvent(event);
   }

   /**
    * The first call copies the real canvas size into clipRect and wakes waitForPaint.
    */
   protected final void paint(Graphics graphics) {
      if (!this.painted) {
         synchronized(this.paintLock) {
            this.clipRect.width = this.getWidth();
            this.clipRect.height = this.getHeight();
            this.painted = true;
            this.paintLock.notifyAll();
         }
      }

      graphics.setFont(Theme.getActiveFont());
      if (null != this.currentScreen) {
         this.currentScreen.paint(graphics);
      }

      // Tells the loop, which waits here after serviceRepaints, that this paint has finished.
      synchronized(this.paintDoneLock) {
         this.waitingForPaint = false;
         this.paintDoneLock.notifyAll();
      }
   }

   /**
    * Makes the displayable current, optionally pushes it, then sleeps the calling thread 100 ms;
    * an interrupt only ends the sleep early. A null argument only stops key repeat.
    */
   public final void show(Displayable displayable, boolean push) {
      this.stopKeyRepeat();
      if (displayable != null) {
         Display.getDisplay(this.midlet).setCurrent(displayable);
         if (push) {
            synchronized(this.stackLock) {
               this.screenStack.push(displayable);
            }
         }

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            ;
         }
      }

   }

   public final void show(Displayable displayable) {
      this.show(displayable, true);
   }

   /**
    * Picks what follows the alert: the stack top, or the current displayable when the stack is
    * empty; a BaseScreen on top is replaced by this canvas, since screens are shown by painting on
    * it.
    */
   public final void showAlert(Alert alert) {
      Display display = Display.getDisplay(this.midlet);
      Object next = null;
      try {
         next = this.screenStack.peek();
      } catch (EmptyStackException e) {
         ;
      }

      if (next == null) {
         next = display.getCurrent();
      } else if (next instanceof BaseScreen) {
         next = this;
      }

      display.setCurrent(alert, (Displayable)next);
   }

   /**
    * Uses the stack top and what the display shows. When the top is the entry now on view, it is
    * popped and the one below is shown; otherwise the top itself is shown again. The bottom entry
    * is never popped, and nothing happens when the stack is empty or the display has nothing
    * current.
    */
   public final void goBack() {
      synchronized(this.stackLock) {
         if (!this.screenStack.empty()) {
            Object top = this.screenStack.peek();
            Display display;
            Displayable current;
            if ((current = (display = Display.getDisplay(this.midlet)).getCurrent()) != null) {
               if (current.equals(this)) {
                  if (top.equals(this.currentScreen)) {
                     if (this.screenStack.size() > 1) {
                        this.screenStack.pop();
                        this.popTo(this.screenStack.peek());
                     }
                  } else {
                     // The canvas is on view but another entry is on top, so that entry is shown.
                     this.popTo(top);
                  }
               } else if (top.equals(current)) {
                  if (this.screenStack.size() > 1) {
                     this.screenStack.pop();
                     this.popTo(this.screenStack.peek());
                  }
               } else {
                  this.popTo(top);
               }
            }
         }
      }
   }

   /**
    * Pops entries down to and including target, then shows it with push set so it ends on top
    * again. Example: with A, B, C and C on top, popTo(B) pops C and B, then pushes B back, leaving
    * A, B. A target not in the stack changes nothing; the lock is reentrant, so goBack can call
    * this while holding it.
    */
   private void popTo(Object target) {
      synchronized(this.stackLock) {
         if (this.screenStack.search(target) != -1) {
            Object top;
            // discard everything above the target
            while(!(top = this.screenStack.pop()).equals(target)) {
            }

            if (top instanceof BaseScreen) {
               this.showScreen((BaseScreen)top, true);
            } else {
               this.show((Displayable)top, true);
            }
         }
      }
   }

   public final Rect getClipRect() {
      return this.clipRect;
   }

   /**
    * Hides the previous screen, fits the new one to the viewport, records and optionally pushes
    * it, and brings the canvas to the front if another displayable was current. It then marks the
    * whole canvas dirty. A null screen only stops key repeat.
    */
   public final void showScreen(BaseScreen screen, boolean push) {
      this.stopKeyRepeat();
      if (screen == null) {
         return;
      }

      BaseScreen previous;
      if ((previous = this.currentScreen) != null) {
         previous.onVisibilityChanged(false);
      }

      screen.syncViewport();
      this.currentScreen = screen;
      if (push) {
         synchronized(this.stackLock) {
            this.screenStack.push(this.currentScreen);
         }
      }

      Displayable current;
      if ((current = Display.getDisplay(this.midlet).getCurrent()) == null || !current.equals(this)) {
         Display.getDisplay(this.midlet).setCurrent(this);
         this.setFullScreenMode(true);
         this.keyReady = false;
      }

      this.repaintClip();
   }

   public final BaseScreen getCurrentScreen() {
      return this.currentScreen;
   }

   /**
    * Same as showScreen(BaseScreen, boolean), for callers that show a screen through show.
    */
   public final void show(BaseScreen screen, boolean push) {
      this.showScreen(screen, push);
   }

   /**
    * Same as show(Displayable, boolean), for callers that show a Form, List, TextBox or Alert
    * through showScreen.
    */
   public final void showScreen(Displayable displayable, boolean push) {
      this.show(displayable, push);
   }

   /**
    * The start sets the screen that showMainScreen returns to: AppController.pageStack.
    */
   public final void setMainScreen(BaseScreen screen) {
      this.mainScreen = screen;
   }

   public final BaseScreen getMainScreen() {
      return this.mainScreen;
   }

   /**
    * Leaves whatever Form, TextBox or screen is open and shows the main screen as the only entry of
    * the stack, so a later goBack stays on it. Before the main screen is known it only goes back.
    */
   public final void showMainScreen() {
      if (this.mainScreen == null) {
         this.goBack();
         return;
      }

      synchronized(this.stackLock) {
         this.screenStack.removeAllElements();
      }

      this.showScreen(this.mainScreen, true);
   }

   /**
    * Numeric keys, and codes the platform rejects with IllegalArgumentException, yield -1, so they
    * never count as direction or fire keys.
    */
   public final int getGameAction(int keyCode) {
      int action = -1;
      if (!isNumericKey(keyCode)) {
         try {
            action = super.getGameAction(keyCode);
         } catch (IllegalArgumentException e) {
            ;
         }
      }

      return action;
   }

   public static boolean isNumericKey(int keyCode) {
      if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True for digits, star and pound, and for the UP, LEFT, RIGHT, DOWN and FIRE game actions (1,
    * 2, 5, 6, 8); these can never be learned as soft keys.
    */
   private boolean isActionKey(int keyCode) {
      int action = this.getGameAction(keyCode);
      if (!isNumericKey(keyCode) && action != 1 && action != 6 && action != 2 && action != 5 && action != 8) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Learns the left soft key from the first press whose code is in leftSoftKeys and is not an
    * action key, and stores it in a static field; after that only that exact code matches.
    * Example: a first press of -6 returns true and fixes -6, so a later -21 returns false. The
    * right, select and back checks work the same way with their own tables.
    */
   public final boolean isLeftKey(int keyCode) {
      if (leftKeyCode != -99999999) {
         return keyCode == leftKeyCode;
      } else if (this.isActionKey(keyCode)) {
         return false;
      } else {
         int index;
         if ((index = ByteUtil.indexOf(keyCode, leftSoftKeys)) != -1) {
            leftKeyCode = leftSoftKeys[index];
            return true;
         } else {
            return false;
         }
      }
   }

   public final boolean isRightKey(int keyCode) {
      if (rightKeyCode != -99999999) {
         return keyCode == rightKeyCode;
      } else if (this.isActionKey(keyCode)) {
         return false;
      } else {
         int index;
         if ((index = ByteUtil.indexOf(keyCode, rightSoftKeys)) != -1) {
            rightKeyCode = rightSoftKeys[index];
            return true;
         } else {
            return false;
         }
      }
   }

   public final boolean isSelectKey(int keyCode) {
      if (selectKeyCode != -99999999) {
         return keyCode == selectKeyCode;
      } else if (this.isActionKey(keyCode)) {
         return false;
      } else {
         int index;
         if ((index = ByteUtil.indexOf(keyCode, selectKeys)) != -1) {
            selectKeyCode = selectKeys[index];
            return true;
         } else {
            return false;
         }
      }
   }

   public final boolean isBackKey(int keyCode) {
      if (backKeyCode != -99999999) {
         return keyCode == backKeyCode;
      } else if (this.isActionKey(keyCode)) {
         return false;
      } else {
         int index;
         if ((index = ByteUtil.indexOf(keyCode, backKeys)) != -1) {
            backKeyCode = backKeys[index];
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Wakes the loop from its wait on repaintLock; a notify sent while the loop is busy is lost,
    * but flags and dirty rectangles set before it are still seen on the next pass.
    */
   public final void notifyRepaint() {
      synchronized(this.repaintLock) {
         this.repaintLock.notifyAll();
      }
   }

   public final void run() {
      while(this.loopThread == Thread.currentThread()) {
         try {
            if (this.tick++ >= Integer.MAX_VALUE) {
               this.tick = 0;
            }

            MessageEvent event = this.pollEvent();
            if (event != null) {
               // On a press, direction keys and the back key start repeating after six idle
               // passes; outside simple mode, digit keys 2, 4, 6 and 8 (codes 50, 52, 54, 56) do
               // too.
               if (257 == event.getEventType()) {
                  if (2 != event.arg2 && 5 != event.arg2 && 1 != event.arg2 && 6 != event.arg2 && !this.isBackKey(event.arg1)) {
                     if (!AppConfig.simpleMode && (56 == event.arg1 || 56 == event.arg1 || 50 == event.arg1 || 52 == event.arg1 || 54 == event.arg1)) {
                        this.startKeyRepeat(event.arg1, 6);
                     }
                  } else {
                     this.startKeyRepeat(event.arg1, 6);
                  }
               } else if (260 == event.getEventType()) {
                  // A pointer press arms the long-press countdown of fifteen idle passes.
                  this.startKeyRepeat(50000, 15);
               } else if (this.repeatKey != 0) {
                  this.stopKeyRepeat();
               }

               this.dispatchEvent(event);
               if (RequestManager.remindersOn() && RequestManager.getInstance().timedOut) {
                  RequestManager.getInstance().resume();
               }
            } else if (this.repeating && this.repeatKey != 0) {
               // Counts down one per idle pass, and each such pass waits at most 30 ms while
               // repeating. The delay is not reset after the first repeat, so every later idle
               // pass sends another event.
               if (this.repeatDelay > 0) {
                  --this.repeatDelay;
               } else {
                  MessageEvent repeated;
                  if (50000 == this.repeatKey) {
                     // long press of the pointer
                     (repeated = new MessageEvent(263)).arg1 = this.repeatKey;
                     repeated.arg2 = 144;
                     this.stopKeyRepeat();
                  } else {
                     (repeated = new MessageEvent(257)).arg1 = this.repeatKey;
                     repeated.arg2 = this.getGameAction(this.repeatKey);
                     if (!AppConfig.simpleMode) {
                        Theme.enableAltKeys();
                     }
                  }

                  this.dispatchEvent(repeated);
               }
            } else if (RequestManager.remindersOn()) {
               RequestManager.getInstance().lastRefreshTime = System.currentTimeMillis();
            }

            BaseScreen screen;
            if ((screen = this.currentScreen) != null) {
               screen.tick();
            }

            // With no current screen, goBack tries to restore one from the stack.
            if (this.currentScreen == null) {
               this.goBack();
            } else if (this.currentScreen != null) {
               int x;
               int y;
               int width;
               int height;
               // Takes and clears the dirty rectangle under the lock, so rectangles added during
               // painting are kept for the next pass.
               synchronized(this.repaintLock) {
                  x = this.dirtyX;
                  y = this.dirtyY;
                  width = this.dirtyWidth;
                  height = this.dirtyHeight;
                  this.dirtyHeight = 0;
                  this.dirtyWidth = 0;
                  this.dirtyY = 0;
                  this.dirtyX = 0;
               }
               // Repaints only the taken area, forces the paint, then waits up to one second for
               // paint to report it ran; if it already ran, the flag is false and no wait happens.
               if (width > 0 && height > 0) {
                  this.repaint(x, y, width, height);
                  this.serviceRepaints();
                  synchronized(this.paintDoneLock) {
                     try {
                        if (this.waitingForPaint) {
                           this.paintDoneLock.wait(1000L);
                        }
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }

                     this.waitingForPaint = true;
                  }
               }
            } else {
               this.repaint();
            }

            // With events still queued, the loop skips the wait and takes the next event on its
            // next pass.
            if (this.eventQueue != null && this.eventQueue.size() != 0) {
               continue;
            }

            synchronized(this.repaintLock) {
               try {
                  // Sleeps only when nothing is dirty. The first matching flag sets the length: 30
                  // ms while repeating, 300 ms in slow mode, then 500 ms before a full or bar
                  // repaint, then 2000 ms for the resume and delayed bar repaints, otherwise until
                  // notifyRepaint. A notify ends a timed wait early, and the flag is still
                  // consumed.
                  if (this.dirtyX == 0 && this.dirtyY == 0 && this.dirtyWidth == 0 && this.dirtyHeight == 0) {
                     if (this.repeating) {
                        this.repaintLock.wait(30L);
                     } else if (this.slowRepaintPending) {
                        this.repaintLock.wait(300L);
                     } else if (this.repaintPending && this.paused) {
                        this.repaintPending = false;
                        this.repaintLock.wait(500L);
                        this.repaintClip();
                     } else if (this.scheduledRepaint) {
                        this.repaintLock.wait(500L);
                        this.scheduledRepaint = false;
                        // The bar strip is the bottom barHeight pixels; a 240x320 clip with
                        // barHeight 30 gives the rectangle (0, 290, 240, 30).
                        this.addDirtyRect(0, this.clipRect.height - UiDraw.barHeight, this.clipRect.width, UiDraw.barHeight);
                     } else if (this.resumeRepaintPending) {
                        this.repaintLock.wait(2000L);
                        this.resumeRepaintPending = false;
                        this.repaintClip();
                     } else if (this.delayedRepaintPending) {
                        this.repaintLock.wait(2000L);
                        this.delayedRepaintPending = false;
                        this.addDirtyRect(0, this.clipRect.height - UiDraw.barHeight, this.clipRect.width, UiDraw.barHeight);
                     } else {
                        this.repaintLock.wait();
                     }
                  }
               } catch (InterruptedException e) {
                  ;
               }
            }
         } catch (Throwable e) {
            ;
         }
      }

   }

   /**
    * Passes the pending rectangle, the new one and clipRect to ByteUtil.intersect and stores a
    * non-null result; a null result leaves the pending rectangle unchanged. The loop is woken
    * either way.
    */
   public final void addDirtyRect(int x, int y, int width, int height) {
      Rect merged;
      synchronized(this.repaintLock) {
         if ((merged = ByteUtil.intersect(new Rect(this.dirtyX, this.dirtyY, this.dirtyWidth, this.dirtyHeight), new Rect(x, y, width, height), this.clipRect)) != null) {
            this.dirtyX = merged.x;
            this.dirtyY = merged.y;
            this.dirtyWidth = merged.width;
            this.dirtyHeight = merged.height;
         }
      }

      this.notifyRepaint();
   }

   /**
    * Blocks until the first paint has stored the real canvas size; an interrupt ends the wait
    * early.
    */
   public final void waitForPaint() {
      synchronized(this.paintLock) {
         try {
            while(!this.painted) {
               this.paintLock.wait();
            }
         } catch (InterruptedException e) {
            ;
         }
      }
   }

   /**
    * Updates the size only once a non-zero width is known and the width has actually changed, then
    * lets the current screen refit itself.
    */
   protected final void sizeChanged(int width, int height) {
      if (this.clipRect.width > 0 && this.clipRect.width != width) {
         this.clipRect.width = width;
         this.clipRect.height = height;
         this.currentScreen.syncViewport();
      }

   }
}
