package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The view state of one displayed page: its parsed block, the elements that can take focus, the
 * focused element, the scroll and layout values, and the images already decoded for it.
 * HistoryEntry copies the history part (scrollPos to title) in and out.
 */
public final class ViewState {

  /** The page being shown. */
  public DataBlock block;

  /** The elements that can take focus (BaseItem), in page order. */
  public Vector items = new Vector();

  /** The element that has the focus, or null. */
  public BaseItem focusedItem;

  /** Where the page's origin sits in the view: screen position = element position + offset. */
  public int offsetX;

  /**
   * The vertical part of the same offset: screen y = element y + offsetY.
   */
  public int offsetY;

  /** Height of the laid-out page in pixels. */
  public int contentHeight;

  /** 1 after scrollToBottom, 0 again once the page scrolls. */
  public int atBottom;

  /** Decoded images of this page by name (String to javax.microedition.lcdui.Image). */
  public Hashtable imageCache = new Hashtable();

  /**
   * The history part that HistoryEntry copies starts here and runs through title.
   */
  public int scrollPos;

  /**
   * Starts at -1, like focusIndex, before anything is selected.
   */
  public int selectedIndex = -1;

  public Hashtable stateTable;

  public byte mode;

  /** Index in block.items of the focused form field, or -1. */
  public int focusIndex = -1;

  public String url;

  public String baseUrl;

  public String title;

  /** Whether links are URL-decoded as UTF-8. */
  public boolean decodeUrls;
}
