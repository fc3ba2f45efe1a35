/*
 * Defines the callbacks a host gives each screen: Navigator.createScreen passes one ScreenListener
 * into every BrowserController it builds. Every method is abstract, so an implementor must supply
 * all of them, including those that return a boolean or an int.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface ScreenListener {
  boolean launchLink(String url);

  void dismissOverlay();

  void onStatusEvent(int statusCode, Vector args);

  void showTextInput(String title, String value, boolean isPassword, String inputFormat, int maxLen);

  void goBack();

  void onPause();

  void refreshDisplay();

  void repaintArea(int x, int y, int width, int height);

  void showNotice(String message);

  void onTaskResult(int code, String message);

  void showInfo(String message);

  void showWarning(String message);

  void closeController();

  /**
   * The size arrives as a String, not a number.
   */
  void onDownloadDone(String url, String type, String size, Hashtable headers);

  void openLink(String title, String url);

  boolean processQueue();

  boolean checkEntry(String type, String url);

  void showHintOnce();

  int hashBytes(byte[] data);

  void refreshController();

  void onStop();

  void showDialog(String title, String message);

  void forwardRequest(String text, boolean longer);

  void showStatus(String text, int code);

  void showOverlay(int mode, String message);

  void openMenu();

  void showMainMenu();

  void openList(Vector list);

  void saveSettings();
}
