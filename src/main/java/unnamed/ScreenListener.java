package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Callbacks given to Navigator.createScreen, one listener for each BrowserController.
 */
public interface ScreenListener {
  boolean isSupported(String paramString);

  void onShow();

  void setItems(int paramInt, Vector paramVector);

  void addEntry(String paramString1, String paramString2, boolean paramBoolean, String paramString3, int paramInt);

  void onHide();

  void onPause();

  void onLayout();

  void setBounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4);

  void setTitle(String paramString);

  void setLabel(int paramInt, String paramString);

  void setStatus(String paramString);

  void showMessage(String paramString);

  void onClose();

  void addRecord(String paramString1, String paramString2, String paramString3, Hashtable paramHashtable);

  void setField(String paramString1, String paramString2);

  boolean canGoBack();

  boolean isSameKey(String paramString1, String paramString2);

  void onFocus();

  int writeData(byte[] paramArrayOfByte);

  void onDestroy();

  void onUpdate();

  void setPair(String paramString1, String paramString2);

  void setFlag(String paramString, boolean paramBoolean);

  void setNumber(String paramString, int paramInt);

  void setText(int paramInt, String paramString);

  void scrollDown();

  void onRefresh();

  void setList(Vector paramVector);

  void onReset();
}
