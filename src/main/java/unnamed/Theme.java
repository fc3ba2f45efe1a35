/*
 * Holds shared drawing state: fonts, a tinted colour palette, skin images, a y offset for text,
 * and two key maps linking key codes to action numbers. setMode picks mode 0 or 1 for the built-in
 * palettes, or mode 2 and up for the stored skin at position mode - 2 in activeSlots. Its first
 * call loads the slot list from settings record 65551, or by scanning the five slot records when
 * that record is absent. storeSlot saves skin data into a slot and switches to it, while
 * removeSlot deletes a slot and shifts the current mode.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Theme {
  public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  static {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  }

  public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  public static final Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static final Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  private static int yOffset = 0;
  /**
   * -1 means setMode has not yet created and loaded the slot buffers, which slotIndexOf,
   * findFreeSlot and getStoredSlots need.
   */
  private static int currentMode = -1;
  public static Image[] images;
  /**
   * Result of ByteUtil.adaptPalette on basePalette with the current tint; each place here that
   * changes basePalette calls applyPaletteTint next.
   */
  public static int[] palette = null;
  private static int[] basePalette;

  /**
   * Slot indices in mode order: position p holds the slot shown in mode p + 2, and slotKeys holds
   * the matching titles at the same positions.
   */
  private static GrowableBuffer activeSlots;
  private static GrowableBuffer slotKeys;
  /**
   * Per slot index, the id read from the first four bytes of that slot's data; Integer.MIN_VALUE
   * marks a removed slot.
   */
  private static int[] slotIds;
  private static final int[] slotFileIds = {65546, 65547, 65548, 65549, 65550};
  private static int slotCount = slotFileIds.length;

  /**
   * Rows are {key code, action}. Lookups stop at the first match, so in the primary map key 50,
   * which has two rows, maps to 10, and action 10 maps back to key 50.
   */
  private static int[][] primaryKeyMap;
  private static int[][] secondaryKeyMap;

  static {
    initPalette();
    primaryKeyMap = new int[][] {{49, 20}, {52, 19}, {51, 22}, {54, 21}, {2, 25}, {5, 26}, {1, 23}, {6, 24},
        {53, 144}, {48, 156}, {35, 68}, {42, 1}, {56, 2},
        {55, 51}, {57, 52},
        {50, 10}, {50, 80}, {56, 81}
    };
    secondaryKeyMap = new int[][] {{2, 20}, {5, 19}, {42, 2}, {6, 26}, {1, 25}, {49, 144}, {50, 25}, {51, 52},
        {52, 20}, {54, 19}, {55, 97}, {56, 26}, {57, 10}, {48, 9}, {35, 68}
    };
  }

  private static RecordDatabase recordStore = RecordDatabase.skins();

  public static int getCurrentMode() {
    return currentMode;
  }

  public static void applyPaletteTint(byte tintLevel) {
    palette = ByteUtil.adaptPalette(basePalette, tintLevel);
  }

  /**
   * Slot data starts with a 4-byte id, and its chunks start at offset 8. A slot is kept only if it
   * has a title chunk (tag 3). A new id is appended to the active list; an id already stored moves
   * its entry to the end with the new slot index. Data without a title has its record deleted and
   * returns false.
   */
  private static boolean loadSlot(byte[] slotData, int slotIndex) {
    int slotId = ByteUtil.readInt(slotData, 0);
    int[] titleChunk = findChunk(slotData, (short) 3, 0);
    if (titleChunk != null) {
      String title = BinaryFormParser.readString(slotData, titleChunk[1], titleChunk[2]);
      int existingIndex;
      if ((existingIndex = ByteUtil.indexOf(slotId, slotIds)) < 0) {
        slotKeys.add(title);
        slotIds[slotIndex] = slotId;
        activeSlots.addByte((byte) slotIndex);
      } else {
        int activeIndex = 0;
        byte[] ids = activeSlots.toByteArray();
        for (; activeIndex < ids.length && existingIndex != ids[activeIndex]; activeIndex++);
        slotKeys.removeAt(activeIndex);
        slotKeys.add(title);
        activeSlots.removeByteAt(activeIndex);
        activeSlots.addByte((byte) slotIndex);
      }
      return true;
    } else {
      recordStore.remove(slotFileIds[slotIndex]);
      return false;
    }
  }

  public static void setMode(int themeMode) {
    if (themeMode == currentMode) {
      return;
    }
    images = new Image[5];
    // Load active slots once (on first use)
    if (currentMode == -1) {
      slotKeys = new GrowableBuffer((byte) 8, slotCount);
      slotIds = new int[slotCount];
      activeSlots = new GrowableBuffer((byte) 1, slotCount);

      // Record 65551 lists the active slot indices in mode order; when it is missing, the slots
      // are found by scanning and the order found is written back.
      if (RecordDatabase.settings().hasRecord(65551)) {
        byte[] activeRecord = RecordDatabase.settings().getBytes(65551);
        if (activeRecord != null) {
          int activeLen = activeRecord.length;
          for (int i = 0; i < activeLen; i++) {
            byte[] bmpData = recordStore.getBytes(slotFileIds[activeRecord[i]]);
            if (bmpData != null) {
              loadSlot(bmpData, activeRecord[i]);
            }
          }
        }
      } else {
        for (int i = 0; i < slotCount; i++) {
          if (recordStore.hasRecord(slotFileIds[i])) {
            byte[] bmpData;
            if ((bmpData = recordStore.getBytes(slotFileIds[i])) != null) {
              loadSlot(bmpData, i);
            }
          }
        }
        RecordDatabase.settings().putBytes(65551, activeSlots.toByteArray());
      }
      recordStore.save();
      RecordDatabase.settings().save();
    }
    currentMode = themeMode;
    Skin screenTheme = Navigator.getSkin();
    if (themeMode == 0) {
      initPalette();
      screenTheme.resetPalette();
    } else if (themeMode == 1) {
      basePalette = buildPalette(1);
      applyPaletteTint(AppConfig.colorTint);
      screenTheme.defaultColors = Skin.getPalette(1);
      screenTheme.ignorePageColors = true;
      screenTheme.setPalette(AppConfig.colorTint);
    } else if (themeMode >= 2) {
      int slotIndex;
      // currentMode already equals themeMode here. An out-of-range position falls back to mode 0,
      // and missing or invalid slot data removes the slot, which also moves to mode 0.
      if ((slotIndex = slotIndexOf(currentMode)) >= slotCount || slotIndex < 0) {
        setMode(0);
      } else {
        byte[] bmpData;
        if ((bmpData = recordStore.getBytes(slotFileIds[slotIndex])) == null || bmpData.length <= 0 || !loadBitmapData(bmpData)) {
          removeSlot(currentMode);
        }
      }
    }
    Navigator.setSkin(screenTheme);
  }

  private static int[] buildPalette(int mode) {
    switch (mode) {
      case 1:
        return new int[] {
          855568, 5329233, 11711154, 7039851, 7039851, 16772778, 12285747, 0, 5329233, 10132122, 3355443, 2236962,
          2829099, 5263440, 2829099, 2048093, 5789527, 2631720, 0, 11574, 931414, 7042169, 5201766, 4662276, 10000536,
          6845561, 2048093, 1842204, 2236962, 4144959, 5066061, 2105633, 0, 4868682, 1907997, 1645082, 6107401,
          10384897, 5256204, 6052956, 10980155, 0, 1842204, 10000536, 5066061, 6447714, 4868682, 1907997, 864850,
          2048093, 2048093, 2763306, 2368291, 5592405, 2368291, 3158064, 2631720, 1973790, 3026478, 15774229, 14553361,
          16764231, 0, 2181483, 1653074, 6710886, 6710886, 1645593, 527368, 4342082, 2170913, 2170913, 1191950, 1319689,
          5728889, 1781567, 5263440, 2894892, 2002398, 2002398, 263172, 6710886, 4342082, 2170913, 1710618, 3026478
        };
      default:
        return new int[] {
          16777215, 0, 16777215, 8040178, 16777215, 16772778, 12285747, 14938620, 0, 16777215, 11184810, 16119537,
          10132122, 0, 9288153, 562678, 529697, 9879798, 16777215, 1591931, 943272, 15135995, 11454165, 9585708,
          808849, 13033444, 562678, 14013909, 16777215, 16777215, 13885677, 2183552, 11059917, 2397919, 1074604,
          1591931, 10504960, 16104704, 14256640, 14869218, 15378432, 14017001, 1736390, 16777215, 1134455, 9356520,
          1803725, 22935, 3636173, 3975401, 559832, 7446998, 10733511, 1144780, 10733511, 16382457, 13619153, 10132122,
          15592941, 15774229, 14553361, 16764231, 16777215, 1154038, 159947, 16777215, 0, 16250879, 16777215, 13692334,
          12050057, 12437198, 14677450, 12381337, 5728889, 6129355, 0, 14541286, 1755609, 2281681, 16120831, 13100023,
          16642482, 16245891, 14474460, 11059917
        };
    }
  }

  private static void initPalette() {
    basePalette = buildPalette(0);
    applyPaletteTint(AppConfig.colorTint);
  }

  public static void setYOffset(int offset) {
    yOffset = offset;
  }

  public static void drawText(String text, int x, int y, int anchor, Graphics g) {
    if (text == null) {
      return;
    }
    if (yOffset == 0) {
      g.drawString(text, x, y, anchor);
    } else {
      g.drawString(text, x, y + yOffset, anchor);
    }
  }

  public static void drawChar(char character, int x, int y, int anchor, Graphics g) {
    if (yOffset == 0) {
      g.drawChar(character, x, y, anchor);
    } else {
      g.drawChar(character, x, y + yOffset, anchor);
    }
  }

  public static void drawChars(char[] data, int offset, int length, int x, int y, int anchor, Graphics g) {
    if (data == null) {
      return;
    }
    if (yOffset == 0) {
      g.drawChars(data, 0, length, x, y, 20);
    } else {
      g.drawChars(data, 0, length, x, y + yOffset, 20);
    }
  }

  public static Font getActiveFont() {
    Font activeFont = smallFont;
    if (AppConfig.fontSizeSetting == 1) {
      activeFont = mediumFont;
    } else if (AppConfig.fontSizeSetting == 2) {
      activeFont = largeFont;
    }
    return activeFont;
  }

  /**
   * In the secondary map this turns key 50 from action 25 to 23 and key 56 from 26 to 24;
   * disableAltKeys restores them.
   */
  public static void enableAltKeys() {
    secondaryKeyMap[6][1] = 23;
    secondaryKeyMap[11][1] = 24;
  }

  public static void disableAltKeys() {
    secondaryKeyMap[6][1] = 25;
    secondaryKeyMap[11][1] = 26;
  }

  public static int lookupKeyCode(int keyCode) {
    int[][] keyMap = AppConfig.usePrimaryKeyMap ? primaryKeyMap : secondaryKeyMap;
    int result = -1;
    for (int i = 0; i < keyMap.length; i++) {
      if (keyMap[i][0] == keyCode) {
        return keyMap[i][1];
      }
    }
    return result;
  }

  /**
   * Returns the key of the first row with this action whose key is a digit, '#' or '*'; rows with
   * other keys are passed over. Action 144 in the primary map gives '5', and 255 means no such
   * row.
   */
  public static char keyCodeToChar(int number) {
    int[][] keyMap = AppConfig.usePrimaryKeyMap ? primaryKeyMap : secondaryKeyMap;
    char result = 255;
    for (int i = 0; i < keyMap.length; i++) {
      if (keyMap[i][1] == number) {
        int i1;
        if ((i1 = keyMap[i][0]) >= 48 && i1 <= 57) {
          return (char) (i1 + 48 - 48);
        }
        if (i1 == 35) {
          return '#';
        }
        if (i1 == 42) {
          return '*';
        }
      }
    }
    return result;
  }

  public static Object[] getStoredSlots() {
    return slotKeys.toObjectArray();
  }

  /**
   * Mode 2 maps to the slot index at position 0 of activeSlots; modes below 2 or past the list
   * give -1.
   */
  private static int slotIndexOf(int mode) {
    if (mode >= 2 && mode - 2 < activeSlots.size()) {
      return activeSlots.getByte(mode - 2);
    } else {
      return -1;
    }
  }

  /**
   * True when a free slot exists or this id is already stored, since storeSlot then reuses its
   * slot.
   */
  public static boolean isSlotAvailable(int slotId) {
    if (findFreeSlot() == -1 && !containsSlot(slotId)) {
      return false;
    } else {
      return true;
    }
  }

  public static boolean containsSlot(int slotId) {
    if (ByteUtil.indexOf(slotId, slotIds) >= 0) {
      return true;
    }
    return false;
  }

  private static int findFreeSlot() {
    byte[] ids = activeSlots.toByteArray();
    for (int i = 0; i < slotCount; i++) {
      int j = 0;
      while (j < ids.length && ids[j] != (byte) i) {
        j++;
      }
      if (j == ids.length) {
        return i;
      }
    }
    return -1;
  }

  /**
   * On success the skin's palettes replace basePalette and the skin's default colours, and page
   * colours stop being ignored.
   */
  private static boolean loadBitmapData(byte[] data) {
    Skin screenTheme = Navigator.getSkin();
    images = new Image[5];
    int[][] parsedData;
    if ((parsedData = parseBitmapBlock(data)) != null) {
      basePalette = parsedData[0];
      applyPaletteTint(AppConfig.colorTint);
      screenTheme.defaultColors = parsedData[1];
      screenTheme.ignorePageColors = false;
      screenTheme.setPalette(AppConfig.colorTint);
      return true;
    }
    return false;
  }

  /**
   * Walks the chunk headers from offset 8 and returns the first with tag 3, or null when the data
   * ends or reading fails.
   */
  private static int[] findChunk(byte[] data, short targetTag, int offset) {
    try {
      int[] chunk = readChunkHeader(data, 8);
      while (chunk != null && (short) chunk[0] != 3) {
        chunk = readChunkHeader(data, chunk[1] + chunk[2]);
      }
      return chunk;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return null;
  }

  /**
   * Returns {tag, payload offset, payload length}. The top two bits of the 16-bit tag pick the
   * length: 00 means a 4-byte length follows, 10 means a fixed 4-byte payload, and anything else
   * means none. For example 33288 has bits 10 and tag 520, so its payload is the next 4 bytes.
   */
  private static int[] readChunkHeader(byte[] data, int offset) {
    if (data == null || offset >= data.length) {
      return null;
    }
    int[] chunk = new int[3];
    short tag = BinaryFormParser.readUnsignedShort(data, offset);
    offset += 2;
    int dataLength = 0;
    if ((tag & 49152) == 0) {
      dataLength = BinaryFormParser.readInt(data, offset);
      offset += 4;
    } else if ((tag & 49152) == 32768) {
      dataLength = 4;
    }
    chunk[0] = (short) (tag & 16383);
    chunk[1] = offset;
    chunk[2] = dataLength;
    return chunk;
  }

  private static int[][] parseBitmapBlock(byte[] data) {
    int[][] palettes = {null, null};
    try {
      // The header words at offsets 4 and 6 must hold 4106 and 256, or the data is rejected.
      if (BinaryFormParser.readUnsignedShort(data, 4) != 4106 || BinaryFormParser.readUnsignedShort(data, 6) != 256) {
        return null;
      }
      int[] chunk = readChunkHeader(data, 8);
      palettes[0] = buildPalette(0);
      palettes[1] = Skin.getPalette(0);
      while (chunk != null) {
        short tag;
        switch (tag = (short) chunk[0]) {
        case 4:
          int paletteEnd = chunk[1] + chunk[2];
          int[] entry = readChunkHeader(data, chunk[1]);
          while (entry != null && entry[1] + entry[2] <= paletteEnd) {
            // Ids 500 to 1499 set palette entry id - 500, and ids 1500 to 2499 set skin colour id
            // - 1500, so tag 520 sets palette entry 20.
            if (entry[0] < 1500) {
              palettes[0][entry[0] - 500] = ByteUtil.readInt(data, entry[1]);
            } else if (entry[0] < 2500) {
              palettes[1][entry[0] - 1500] = ByteUtil.readInt(data, entry[1]);
            }
            entry = readChunkHeader(data, entry[1] + entry[2]);
          }
          break;
        case 6:
          int imageEnd = chunk[1] + chunk[2];
          int[] imgEntry = readChunkHeader(data, chunk[1]);
          while (imgEntry != null && imgEntry[1] + imgEntry[2] <= imageEnd) {
            if (imgEntry[0] >= 2500 && imgEntry[0] < 3000) {
              // A 4-byte payload is a reference that copies the image already stored under another
              // id from 2500 to 2999. Longer payloads are image bytes, and an entry that fails to
              // decode stays empty.
              if (imgEntry[2] == 4) {
                int imageIndex;
                if ((imageIndex = ByteUtil.readInt(data, imgEntry[1])) >= 2500 && imageIndex < 3000) {
                  images[imgEntry[0] - 2500] = images[imageIndex - 2500];
                }
              } else {
                try {
                  images[imgEntry[0] - 2500] = Image.createImage(data, imgEntry[1], imgEntry[2]);
                } catch (Exception exception) {
                  // Image creation failed, skip this entry
                }
              }
            }
            imgEntry = readChunkHeader(data, imgEntry[1] + imgEntry[2]);
          }
          break;
        }

        chunk = readChunkHeader(data, chunk[1] + chunk[2]);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
      return null;
    }
    return palettes;
  }

  /**
   * Here mode is the skin id written in front of the data, not a display mode. Null or empty data
   * changes nothing and returns true.
   */
  public static boolean storeSlot(byte[] bitmapData, int mode) {
    boolean success = true;
    if (mode <= 0) {
      return false;
    }

    if (bitmapData != null && bitmapData.length > 0) {
      int slotIndex;
      // An id already stored reuses its slot; otherwise the lowest free slot is taken.
      if ((slotIndex = ByteUtil.indexOf(mode, slotIds)) < 0) {
        slotIndex = findFreeSlot();
      }
      if (slotIndex == -1) {
        success = false;
      } else {
        byte[] data;
        // Prefixing the 4-byte id gives the layout that loadSlot and setMode read: the id, then
        // the caller's data, whose header words then sit at offsets 4 and 6.
        ByteUtil.putInt(data = new byte[bitmapData.length + 4], 0, (long) mode);
        ByteUtil.putBytes(data, 4, bitmapData, bitmapData.length);
        if (recordStore.putBytes(slotFileIds[slotIndex], data)) {
          // Data without a title chunk is dropped by loadSlot, and the mode stays as it was.
          if (loadBitmapData(data) && loadSlot(data, slotIndex)) {
            // loadSlot leaves this slot last in activeSlots, so its mode is size + 1: with three
            // active slots the new mode is 4.
            currentMode = activeSlots.size() + 2 - 1;
            // Settings record 65538 holds the current mode, and record 65551 holds the slot order.
            RecordDatabase.settings().putInt(65538, currentMode);
            RecordDatabase.settings().putBytes(65551, activeSlots.toByteArray());
          } else {
            success = false;
          }
        } else {
          recordStore.remove(slotFileIds[slotIndex]);
          success = false;
        }
        recordStore.save();
        RecordDatabase.settings().save();
      }
    }
    return success;
  }

  public static boolean removeSlot(int mode) {
    int slotIndex;
    if ((slotIndex = slotIndexOf(mode)) >= 0) {
      recordStore.remove(slotFileIds[slotIndex]);
      // Positions in slotKeys and activeSlots are mode - 2. Modes above the removed one shift down
      // by one, so a current mode of 4 becomes 3 after mode 3 is removed and still shows the same
      // skin. Removing the current mode returns to mode 0.
      slotKeys.removeAt(mode - 2);
      activeSlots.removeByteAt(mode - 2);
      slotIds[slotIndex] = Integer.MIN_VALUE;
      int oldMode = currentMode;
      if (oldMode > mode) {
        setMode(oldMode - 1);
        RecordDatabase.settings().putInt(65538, oldMode - 1);
      } else if (oldMode == mode) {
        setMode(0);
        RecordDatabase.settings().putInt(65538, 0);
      }
      RecordDatabase.settings().putBytes(65551, activeSlots.toByteArray());
      recordStore.save();
      RecordDatabase.settings().save();
      return true;
    }
    return false;
  }

  public static int parseIdParam(String queryParams) {
    String idParam;
    if ((idParam = ByteUtil.getParam("id", queryParams)) != null && idParam.length() > 0) {
      try {
        return Integer.parseInt(idParam);
      } catch (Exception exception) {
        return 0;
      }
    } else {
      return 0;
    }
  }

  /**
   * Cycles through 0, 1, then each stored skin, and wraps to 0; with two stored skins, mode 3 is
   * followed by 0.
   */
  public static int nextSlot() {
    int nextMode = currentMode + 1;
    if (nextMode < 0 || nextMode >= 2 + activeSlots.size()) {
      nextMode = 0;
    }
    return nextMode;
  }

}
