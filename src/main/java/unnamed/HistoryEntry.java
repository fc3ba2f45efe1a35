/*
 * Holds a fetched page (url, body, content type, request method) together with the view state
 * needed to show it again. captureState and captureForm copy view fields and per-item form values
 * out of a ViewState and a DataBlock, and restoreState writes them into a ViewState whose block
 * has the same items. Form values are applied once, since restoreState clears them afterwards,
 * while the scroll, selection and focus values stay and can be restored again.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class HistoryEntry {
   public String url = "";
   public String baseUrl = "";
   public String contentType = "";
   public byte[] body;
   public String method = "GET";
   public String title;
   private int scrollPos;
   private int selectedIndex = -1;
   private Hashtable stateTable = null;
   public Hashtable formValues = null;
   public byte mode;
   public boolean processed = false;
   private int focusIndex = -1;
   public BrokerSecurityResponse response;
   public byte[] responseData;

   /**
    * baseUrl starts equal to url; captureState may later replace both with the view's values.
    */
   public HistoryEntry(String url, byte[] body, String contentType, String method) {
      this.url = url;
      this.baseUrl = url;
      this.body = body;
      this.contentType = contentType;
      this.method = method;
   }

   /**
    * stateTable is stored by reference, so later changes made through the view's table also show
    * up here.
    */
   public final void captureState(ViewState view) {
      this.scrollPos = view.scrollPos;
      this.selectedIndex = view.selectedIndex;
      this.stateTable = view.stateTable;
      this.mode = view.mode;
      this.focusIndex = view.focusIndex;
      this.url = view.url;
      this.baseUrl = view.baseUrl;
      this.title = view.title;
   }

   /**
    * Keys are item indexes as Integer: kinds 3 and 4 store a Boolean of checked, kinds 0, 1, 2 and
    * 12 store the text (null becomes ""), and ProfileData stores its type as an Integer. For
    * example, a checked kind 3 item at 0 and a kind 1 item with null text at 1 give {0: true, 1:
    * ""}. If block.items is null, formValues keeps whatever it held before.
    */
   public final void captureForm(DataBlock block) {
      if (block.items != null) {
         this.formValues = new Hashtable(1);
         int length = block.items.size();

         for(int i = 0; i < length; ++i) {
            BaseItem item;
            if ((item = (BaseItem)block.items.get(i)) instanceof CheckItem) {
               CheckItem checkItem = (CheckItem)item;
               if (checkItem.kind == 3 || checkItem.kind == 4) {
                  this.formValues.put(new Integer(i), new Boolean(checkItem.checked));
               }

               if (checkItem.kind == 2 || checkItem.kind == 1 || checkItem.kind == 0 || checkItem.kind == 12) {
                  this.formValues.put(new Integer(i), checkItem.text == null ? "" : checkItem.text);
               }
            } else if (item instanceof ProfileData) {
               this.formValues.put(new Integer(i), new Integer(((ProfileData)item).type));
            }
         }

         // No field values means null, which makes restoreState skip the restore step.
         if (this.formValues.size() <= 0) {
            this.formValues = null;
         }
      }

   }

   /**
    * Writes the captured state back into the view. The page header must have the same layout as
    * when captureForm ran, because values are put back by index and cast to the type stored for
    * that kind.
    */
   public final void restoreState(ViewState view) {
      // url and baseUrl are not written back, so the view keeps its own values for them.
      view.scrollPos = this.scrollPos;
      view.selectedIndex = this.selectedIndex;
      view.stateTable = this.stateTable;
      view.mode = this.mode;
      view.focusIndex = this.focusIndex;
      view.title = this.title;
      // A focusIndex of -1 means no focused item; any other value must index a CheckItem in the
      // block.
      if (this.focusIndex >= 0) {
         ((CheckItem)view.block.items.get(this.focusIndex)).kind = 1;
      }

      BaseItem item;
      if (this.formValues != null) {
         Enumeration keys = this.formValues.keys();

         while(keys.hasMoreElements()) {
            // Each stored value is cast according to the item's current kind, and a ProfileData's
            // Integer from captureForm is narrowed back to a byte.
            Integer key = (Integer)keys.nextElement();
            if ((item = (BaseItem)view.block.items.get(key.intValue())) instanceof CheckItem) {
               CheckItem checkItem = (CheckItem)item;
               if (checkItem.kind == 3 || checkItem.kind == 4) {
                  checkItem.checked = ((Boolean)this.formValues.get(key)).booleanValue();
               }

               if (checkItem.kind == 2 || checkItem.kind == 1 || checkItem.kind == 0 || checkItem.kind == 12) {
                  checkItem.text = (String)this.formValues.get(key);
               }
            } else if (item instanceof ProfileData) {
               ((ProfileData)item).type = ((Integer)this.formValues.get(key)).byteValue();
            }
         }

         // Cleared so that a later restoreState from this entry leaves the fields as the user left
         // them.
         this.formValues = null;
      }

   }
}
