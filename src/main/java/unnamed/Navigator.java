/*
 * Holds app-wide browser state in one eagerly built instance: the options, the skin, every screen
 * made through createScreen, and the current screen. Static methods pass session start, release
 * and stop to Session, along with cache and mode settings, and send resource reads to
 * RequestManager. Changing the skin or the buffering notifies the current screen at once.
 * serializePending writes cached resources as a byte record of names and bytes, and
 * restoreResources reads that record back into the cache.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Navigator {
  private static Navigator instance = new Navigator();

  /**
   * Set only through setCurrentScreen. setSkin and setBufferEnabled notify it when it is present.
   */
  private BrowserController currentScreen;

  private Options options;

  private Skin skin;

  /**
   * Every screen from createScreen until removeScreen. setMode and countOpenItems walk it.
   */
  private Vector screens;

  /**
   * Created on first use, and holds each name at most once.
   */
  private Vector pendingNames;

  private static boolean bufferEnabled = true;

  private Navigator() {
    this.options = new Options();
    this.skin = new Skin();
    this.screens = new Vector(0);
  }

  public static void startSession() {
    Session.getInstance().start();
  }

  /**
   * Detaches the manager from network before flushing, then clears the queue and closes history.
   * Each step is skipped when its part is null.
   */
  public static void releaseSession() {
    Session session = Session.getInstance();
    if (session.network != null) {
      session.network.detach(session.manager);
      session.network.reset();
    } 
    if (session.eventQueue != null)
      session.eventQueue.stop(); 
    if (session.events != null)
      session.events.stop(); 
  }

  public static Navigator getInstance() {
    return instance;
  }

  public static Options getOptions() {
    return instance.options;
  }

  public static void setSkin(Skin skin) {
    instance.skin = skin;
    if (instance.currentScreen != null)
      instance.currentScreen.onSkinChanged(); 
  }

  public static Skin getSkin() {
    return instance.skin;
  }

  /**
   * Registers the new screen but does not make it current.
   */
  public static BrowserController createScreen(ScreenListener listener, int left, int top, int right) {
    BrowserController screen = new BrowserController(listener);
    screen.setViewport(left, top, right);
    instance.screens.addElement(screen);
    return screen;
  }

  static void setCurrentScreen(BrowserController screen) {
    instance.currentScreen = screen;
  }

  static BrowserController getCurrentScreen() {
    return instance.currentScreen;
  }

  public static void setCacheEnabled(boolean enabled) {
    Session.getInstance().cacheEnabled = enabled;
  }

  /**
   * Every screen loses its history before the switch. Any mode other than 1 becomes mode 2, so
   * setMode(0) acts like setMode(2).
   */
  public static void setMode(int mode) {
    int size = instance.screens.size();
    for (int i = 0; i < size; i++)
      ((BrowserController)instance.screens.elementAt(i)).clearHistory(); 
    if (mode == 1) {
      Session.getInstance().setMode(1);
    } else {
      Session.getInstance().setMode(2);
    } 
  }

  /**
   * Stops only the event queue reached through HttpCommunicator, and only when both the network
   * and that queue exist.
   */
  public static void stopSession() {
    Session session = Session.getInstance();
    if (session.network != null && HttpCommunicator.getEventQueue(session.network) != null)
      HttpCommunicator.getEventQueue(session.network).stop(); 
  }

  public static Image loadImage(String url) {
    return RequestManager.getInstance().getImage(url);
  }

  /**
   * Returns the byte length of a copied cache entry's payload. A null url, a missing entry or an
   * entry without payload gives 0.
   */
  public static long getResourceSize(String url) {
    RequestManager manager = RequestManager.getInstance();
    if (url != null) {
      long size = 0L;
      DataRecord entry = manager.resourceLoader.copyEntry(url);
      if (entry != null && entry.payload != null)
        size = entry.payload.length;
      return size;
    }
    return 0L;
  }

  public static byte[] loadBytes(String url) {
    return RequestManager.getInstance().getResourceBytes(url);
  }

  public static void removeScreen(BrowserController screen) {
    if (instance.screens != null) {
      screen.release();
      instance.screens.removeElement(screen);
    } 
  }

  /**
   * False once even a retried off-screen image could not be allocated (RenderBuffer): screens then
   * paint straight to the canvas. The current screen lays its content out again at once.
   */
  public static void setBufferEnabled(boolean buffered) {
    bufferEnabled = buffered;
    if (instance.currentScreen != null)
      instance.currentScreen.invalidateContent(); 
  }

  public static boolean isBufferEnabled() {
    return bufferEnabled;
  }

  public static void setStatusBarShown(boolean enabled) {
    instance.options.setFlag(enabled);
  }

  public static boolean isStatusBarShown() {
    return instance.options.isFlagSet();
  }

  /**
   * Sums history sizes over all screens and subtracts one per screen. Two screens with histories
   * of 3 and 1 give 4 - 2 = 2.
   */
  public static int countOpenItems() {
    int size = 0;
    for (int i = 0; i < instance.screens.size(); i++)
      size += ((BrowserController)instance.screens.elementAt(i)).history.size(); 
    return size - instance.screens.size();
  }

  /**
   * Null names are ignored, and so are names already present by equals.
   */
  final void addPendingName(String name) {
    if (this.pendingNames == null)
      this.pendingNames = new Vector(); 
    if (name != null && !this.pendingNames.contains(name))
      this.pendingNames.addElement(name); 
  }

  /**
   * Layout: int count, then for each name with cached bytes a UTF name, an int length and the
   * bytes. The count includes names skipped for lack of data, so fewer records may follow.
   * imageUrls is emptied in every case, so currentScreen must be set.
   */
  public final byte[] serializePending(boolean streaming) {
    if (this.pendingNames == null)
      this.pendingNames = new Vector(0); 
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      Enumeration en;
      // Streaming writes the pending names, otherwise the current screen's image URLs.
      // pendingNames is not cleared here.
      if (streaming) {
        en = this.pendingNames.elements();
        dos.writeInt(this.pendingNames.size());
      } else {
        en = this.currentScreen.imageUrls.elements();
        dos.writeInt(this.currentScreen.imageUrls.size());
      } 
      while (en.hasMoreElements()) {
        String name = (String)en.nextElement();
        byte[] data = RequestManager.getInstance().getResourceBytes(name);
        if (data != null) {
          dos.writeUTF(name);
          dos.writeInt(data.length);
          dos.write(data);
        } 
        baos.flush();
      } 
      return baos.toByteArray();
    } catch (IOException e) {
      // An IOException gives null instead of a partial record.
      return null;
    } finally {
      try {
        dos.close();
      } catch (Exception exception) {} 
      try {
        baos.close();
      } catch (Exception exception) {} 
      this.currentScreen.imageUrls.removeAllElements(); 
    } 
  }

  /**
   * Reads the record serializePending writes and pushes each resource into RequestManager. A
   * negative length, or one larger than the bytes left, stops the loop. Any exception also ends it
   * quietly, and resources pushed before that stay cached.
   */
  public static void restoreResources(byte[] data) {
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bais);
    try {
      int count = dis.readInt();
      for (int i = 0; i < count; i++) {
        String name = dis.readUTF();
        int size = dis.readInt();
        if (size < 0 || size > bais.available())
          break;
        byte[] raw = new byte[size];
        dis.read(raw);
        RequestManager.getInstance().pushData(null, name, raw, false);
      } 
    } catch (EOFException e) {
    
    } catch (Exception exception) {
    
    } finally {
      try {
        dis.close();
      } catch (Exception exception) {} 
      try {
        bais.close();
      } catch (Exception exception) {} 
    } 
  }
}
