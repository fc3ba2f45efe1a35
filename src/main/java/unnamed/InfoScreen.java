/*
 * Hotkey editor screen: a table of int triples, whose first two values are an entry id and an
 * assigned key code, starts from defaults, is overlaid with pairs saved in the settings store, and
 * is edited through a KeyMapEditor drawn below the title bar. The static latest instance and
 * soundOn flag are shared, so show reopens the last screen, and resume reloads the table from
 * storage, which drops unsaved edits. Key and pointer events go to the editor, and the popup
 * menu's two save actions write the sound flag and the id/key pairs back before leaving.
 * getSortedEntries and getCharForKey give read access to the current table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InfoScreen extends PageView {
   private Vector items = null;
   private KeyMapEditor keyEditor;
   /**
    * Static, so one value serves every instance; it is written as the first field of the saved
    * record and read back by loadItems.
    */
   public static boolean soundOn = true;

   /** The screen made last; show(AppContext) opens it again, so the hotkeys read one table. */
   private static InfoScreen latest;

   /**
    * Opens the hotkey editor: the one AppController already made, or a new one.
    */
   public static void show(AppContext display) {
      // The constructor assigns latest, so latest is non-null from here on; resume then shows the
      // screen and reloads its table.
      if (latest == null) {
         new InfoScreen(display);
      }
      latest.resume();
   }

   public InfoScreen(AppContext display) {
      super(display);
      // latest is set before loading, and loadItems must run before initLayout because the editor
      // is built over items.
      latest = this;
      this.loadItems();
      this.initLayout();
   }

   /**
    * Built fresh on each call, so edits to one table's arrays never reach the defaults. Each row
    * is {id, key code, third value}; key 32 marks a row with no key, and keys 48 to 57, 42 and 35
    * are the digit, '*' and '#' codes. The id 68 row is the one getCharForKey reads.
    */
   private static Vector buildKeyTable() {
      Vector table;
      (table = new Vector(27)).addElement(new int[]{68, 35, 122});
      table.addElement(new int[]{35, 48, 19});
      table.addElement(new int[]{8, 49, 379});
      table.addElement(new int[]{109, 50, 197});
      table.addElement(new int[]{29, 51, 36});
      table.addElement(new int[]{36, 52, 380});
      table.addElement(new int[]{53, 53, 101});
      table.addElement(new int[]{125, 54, 244});
      table.addElement(new int[]{204, 55, 381});
      table.addElement(new int[]{157, 56, 134});
      table.addElement(new int[]{136, 57, 250});
      table.addElement(new int[]{190, 42, 346});
      table.addElement(new int[]{50, 32, 98});
      table.addElement(new int[]{70, 32, 126});
      table.addElement(new int[]{54, 32, 102});
      table.addElement(new int[]{78, 32, 173});
      table.addElement(new int[]{111, 32, 211});
      table.addElement(new int[]{7, 32, 44});
      table.addElement(new int[]{124, 32, 241});
      table.addElement(new int[]{135, 32, 249});
      table.addElement(new int[]{123, 32, 242});
      table.addElement(new int[]{202, 32, 382});
      table.addElement(new int[]{203, 32, 247});
      table.addElement(new int[]{110, 32, 398});
      table.addElement(new int[]{121, 32, 225});
      table.addElement(new int[]{206, 32, 393});
      table.addElement(new int[]{205, 32, 392});
      table.addElement(new int[]{115, 32, 315});
      return table;
   }

   public final void paintContent(Graphics g) {
      g.setColor(Theme.palette[0]);
      g.fillRect(0, 0, this.bounds.width, this.bounds.height);
      UiDraw.drawTitleBar(PopupMenu.getString(376), 0, 0, this.bounds.width, UiDraw.alignCenter, g);
      this.keyEditor.paint(g);
   }

   protected final void onAction() {
      this.dialog = new PopupMenu(super.display);
      this.dialog.addItem(new ItemEntry(PopupMenu.getString(377), 198, this, 0));
      this.dialog.addItem(new ItemEntry(PopupMenu.getString(378), 199, this, soundOn ? 0 : 2));
      this.dialog.addItem(new ItemEntry(PopupMenu.getString(6), 200, this, 0));
      this.dialog.layout();
   }

   /**
    * With the popup open, both soft keys get their own action codes; otherwise the right key
    * carries action 0, which onValuesChanged turns into goBack.
    */
   protected final void updateSoftKeys() {
      this.leftSoftKey = null;
      this.rightSoftKey = null;
      if (this.dialog != null) {
         this.leftSoftKey = new ItemEntry(PopupMenu.getString(4), 89, this, 0);
         this.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 88, this, 0);
      } else {
         this.leftSoftKey = new ItemEntry(PopupMenu.getString(21), 87, this, 0);
         this.rightSoftKey = new ItemEntry(PopupMenu.getString(1), 0, this, 0);
      }

   }

   public final void onValuesChanged(int action, int value) {
      // super handles the action first for every code; the cases below cover only this screen's
      // own actions.
      super.onValuesChanged(action, value);
      switch(action) {
         case 0:
            super.display.goBack();
            break;
         case 198:
            // Actions 198 and 199 differ only in the flag, which is set before saveItems writes it
            // as the record's first field; the screen then leaves with goBack.
            soundOn = true;
            this.keyEditor.writeBack();
            saveItems(this.items);
            super.display.goBack();
            break;
         case 199:
            soundOn = false;
            this.keyEditor.writeBack();
            saveItems(this.items);
            super.display.goBack();
            break;
         case 200:
            // Action 200 restores the defaults and needs a new editor, since the old one was built
            // over the previous Vector; the defaults are saved at once and the screen stays open.
            InfoScreen screen = this;
            this.items = buildKeyTable();
            this.initLayout();
            saveItems(this.items);
      }

      ((Canvas)super.display).repaint();
   }

   protected final void onKeyEvent(MessageEvent event) {
      // Only events of type 257 are handled, but the repaint below still runs for every event.
      if (event.getEventType() == 257) {
         if (super.display.isSelectKey(event.arg1)) {
            // The select key acts as if the right soft key had been chosen, passing -1 as the
            // value.
            if (this.rightSoftKey != null) {
               ItemEntry item;
               (item = this.rightSoftKey).owner.onValuesChanged((item = this.rightSoftKey).value, -1);
            }
         } else if (AppContext.isNumericKey(event.arg1)) {
            this.keyEditor.removeGroup(event.arg1);
         } else if (super.display.isBackKey(event.arg1)) {
            this.keyEditor.removeGroup(32);
         } else {
            this.keyEditor.handleKeyEvent(event);
         }
      }

      ((Canvas)super.display).repaint();
   }

   protected final void onPointerEvent(MessageEvent event) {
      this.keyEditor.onInput(event);
      ((Canvas)super.display).repaint();
   }

   public final void resume() {
      super.display.showScreen(this, true);
      this.loadItems();
      this.initLayout();
   }

   private void initLayout() {
      // The editor area starts one rowHeight down, under the title bar drawn in paintContent, and
      // leaves barHeight free at the bottom; with height 320, rowHeight 20 and barHeight 30, the
      // area runs from y 20 and is 270 tall.
      Rect area = new Rect(0, UiDraw.rowHeight, this.bounds.width, this.bounds.height - UiDraw.barHeight - UiDraw.rowHeight);
      this.keyEditor = new KeyMapEditor(this.items);
      this.keyEditor.itemCount = this.items.size();
      this.keyEditor.setBounds(area);
   }

   /**
    * Record layout: a boolean soundOn, an int count, then count pairs of int id and int key. The
    * third value of each row is not stored because buildKeyTable supplies it on load. Any
    * exception is swallowed, so a failed save is silent.
    */
   private static void saveItems(Vector items) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeBoolean(soundOn);
         out.writeInt(items.size());

         for(int i = 0; i < items.size(); ++i) {
            int[] entry = (int[])items.elementAt(i);
            out.writeInt(entry[0]);
            out.writeInt(entry[1]);
         }

         bytes.flush();
         RecordDatabase.settings().putBytes(65554, bytes.toByteArray());
      } catch (Exception e) {
      } finally {
         try {
            out.close();
            bytes.close();
         } catch (Exception e) {
         }

      }

   }

   /**
    * Starts from the defaults, so with no record the table stays as built and soundOn keeps its
    * current value; each stored pair then overrides one row.
    */
   private void loadItems() {
      this.items = buildKeyTable();
      byte[] data = RecordDatabase.settings().getBytes(65554);
      if (data == null) {
         ;
      } else {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);

         // A truncated record stops at the read that fails, and the pairs already applied are
         // kept.
         try {
            soundOn = in.readBoolean();
            int count = in.readInt();

            for(int i = 0; i < count; ++i) {
               int id = in.readInt();
               int key = in.readInt();
               // stored id 147 is read as 157
               if (id == 147) {
                  id = 157;
               }

               // A pair whose id matches no row is skipped, so stored ids missing from the
               // defaults have no effect.
               boolean found = false;

               for(int j = 0; j < this.items.size(); ++j) {
                  if (id == ((int[])this.items.elementAt(j))[0]) {
                     found = true;
                  }
               }

               if (found) {
                  int idx;
                  // A key belongs to one row at a time: every row holding it is first set to 32,
                  // then the row with this id takes it. For example, the stored pair (36, 48)
                  // clears row 35's default key 48 and gives key 48 to row 36.
                  for(idx = 0; idx < this.items.size(); ++idx) {
                     if (key == ((int[])this.items.elementAt(idx))[1]) {
                        ((int[])this.items.elementAt(idx))[1] = 32;
                     }
                  }

                  for(idx = 0; idx < this.items.size(); ++idx) {
                     if (((int[])this.items.elementAt(idx))[0] == id) {
                        ((int[])this.items.elementAt(idx))[1] = key;
                        break;
                     }
                  }
               }
            }
         } catch (Exception e) {
         } finally {
            try {
               in.close();
               bytes.close();
            } catch (Exception e) {
            }

         }

      }
   }

   /**
    * Returns only the rows whose key is a digit, '*' or '#', ordered by key, and rows with other
    * keys such as 32 are left out; the elements are the same arrays held in items.
    */
   public final Vector getSortedEntries() {
      Vector sorted = new Vector(12);

      for(int i = 0; i < this.items.size(); ++i) {
         this.insertSorted(sorted, (int[])this.items.elementAt(i));
      }

      return sorted;
   }

   private void insertSorted(Vector table, int[] item) {
      int key;
      boolean numeric = false;
      if ((48 <= (key = item[1]) && 57 >= key) || key == 42 || key == 35) {
         numeric = true;
      }

      // Rows with any other key are not inserted at all.
      if (numeric) {
         // '*' and '#' sort after the digits
         if (42 == key) {
            key += 50;
         }

         key = 35 == key ? key + 60 : key;

         // Digits rank as their codes 48 to 57, '*' as 92 and '#' as 95. The scan goes from the
         // end to the first smaller rank and inserts after it, so ranks [48, 50] with 49 give [48,
         // 49, 50]. A row whose rank equals an existing one goes before it.
         for(int pos = table.size() - 1; pos >= 0; --pos) {
            int other;
            if ((other = ((int[])table.elementAt(pos))[1]) == 42) {
               other += 50;
            }

            if ((other = 35 == other ? other + 60 : other) < key) {
               table.insertElementAt(item, pos + 1);
               return;
            }
         }

         table.insertElementAt(item, 0);
      }
   }

   /**
    * Returns the key code of the row with id 68 as a char, which buildKeyTable's first row
    * provides; the key argument is not read.
    */
   public final char getCharForKey(int key) {
      for(int k = 0; k <= this.items.size(); ++k) {
         if (68 == ((int[])this.items.elementAt(k))[0]) {
            return (char)((int[])this.items.elementAt(k))[1];
         }
      }

      return ' ';
   }
}
