package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Callbacks given to Navigator.createScreen, one listener for each BrowserController.
 */
public interface ScreenListener {
  boolean launchLink(String paramString);

  void dismissOverlay();

  void onStatusEvent(int paramInt, Vector paramVector);

  void showTextInput(String paramString1, String paramString2, boolean paramBoolean, String paramString3, int paramInt);

  void goBack();

  void onPause();

  void refreshDisplay();

  void forwardTouch(int paramInt1, int paramInt2, int paramInt3, int paramInt4);

  void showNotice(String paramString);

  void onTaskResult(int paramInt, String paramString);

  void showInfo(String paramString);

  void showWarning(String paramString);

  void closeController();

  void onDownloadDone(String paramString1, String paramString2, String paramString3, Hashtable paramHashtable);

  void openLink(String paramString1, String paramString2);

  boolean processQueue();

  boolean checkEntry(String paramString1, String paramString2);

  void showHintOnce();

  int hashBytes(byte[] paramArrayOfByte);

  void refreshController();

  void onStop();

  void showDialog(String paramString1, String paramString2);

  void forwardRequest(String paramString, boolean paramBoolean);

  void showStatus(String paramString, int paramInt);

  void showOverlay(int paramInt, String paramString);

  void openMenu();

  void showMainMenu();

  void openList(Vector paramVector);

  void saveSettings();
}
