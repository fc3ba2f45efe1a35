/*
 * Each test opens a page on its own host through the shared server so that a tab is loaded. It
 * then drives the program with pressed keys and menu rows, and waits for the screen or state it
 * expects with polling conditions bounded by WAIT_MS. The server is started once for the class and
 * stopped after all its tests. State the screens keep in private fields, such as the focused item,
 * the last poll and the typed-address history, is read by reflection in the helpers at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs reached from the main menu's rows by the device's keys, in the running program with the
 * stand-in server (stubs/site) as proxy: clearing the cookies (tools, clear data), the message
 * reminders' poll (settings, reminders), a skin installed from the skin catalogue (settings,
 * skins, more skins), the address screen's typed-address history (go to, address) and the
 * bookmarks manager (bookmarks, bookmarks) after a restore.
 */
public class MenuJobsTest {

    /**
     * Upper bound in milliseconds for every polling wait; a condition still false after 20 seconds
     * fails its assertion.
     */
    private static final long WAIT_MS = 20000L;
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port; the files it serves come from the stubs/site
        // folder.
        server = new StandInServer(0, new File("stubs/site"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void clearDataWithTheCookiesBoxEmptiesTheCookieStore() throws Exception {
        BrowserControllerTest.open(server, "http://www.cookies.example/login?user=alice", "Signed in");
        // The cookie value is also the failure message, so a failing run shows what the store held
        // instead.
        assertTrue(String.valueOf(cookies()), String.valueOf(cookies()).indexOf("user=alice") >= 0);

        EmulatorTestSupport.chooseMenuRow(main(), new int[] {108, 70});
        final SettingsScreen screen = (SettingsScreen) waitForScreen(SettingsScreen.class);
        // the fifth box is the cookies box
        for (int i = 0; i < 4; i++) {
            // Four presses move the focus from the first box to the fifth.
            EmulatorTestSupport.pressButton("DOWN");
        }
        // Waiting for the focus, not just pressing, makes sure the SELECT that follows ticks the
        // cookies box and no other box.
        assertTrue("focus not on the cookies box", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                Object focused = focused(screen);
                return focused instanceof CheckItem && PopupMenu.getString(129).equals(((CheckItem) focused).text);
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SELECT");
        // The tick is checked before saving; saving with the box unticked would leave the cookies
        // in place.
        assertTrue("cookies box not ticked", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return ((CheckItem) focused(screen)).checked;
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SOFT1");
        // The first SOFT1 only shows the confirmation, recognised by an open menu and a left soft
        // key of value 218; the second SOFT1 confirms.
        assertTrue("no confirmation", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return screen.menu != null && screen.leftSoftKey != null && screen.leftSoftKey.value == 218;
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SOFT1");
        waitForScreen(ItemListScreen.class);
        // Once the main screen is back, the cookies site has no Cookie value at all, not merely a
        // value without user=alice.
        assertNull(cookies());
    }

    @Test
    public void remindersSavedFromTheSettingsRowArePolledAtTheirInterval() throws Exception {
        BrowserControllerTest.open(server, "http://www.reminders.example/about.html", "About");
        EmulatorTestSupport.chooseMenuRow(main(), new int[] {69, 214});
        final SettingsScreen screen = (SettingsScreen) waitForScreen(SettingsScreen.class);
        // the first box (messages, category 101) has the focus; tick it and save with the interval shown
        assertTrue(EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                Object focused = focused(screen);
                return focused instanceof CheckItem && PopupMenu.getString(280).equals(((CheckItem) focused).text);
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SELECT");
        EmulatorTestSupport.pressButton("SOFT1");
        waitForScreen(ItemListScreen.class);
        final RequestManager manager = RequestManager.getInstance();
        // Only the messages category is ticked, so the saved list holds one id, printed as [101].
        assertEquals("[101]", String.valueOf(manager.categoryIds));
        assertEquals(5, manager.refreshIntervalMinutes);

        // the poll's timer: its interval is the chosen one; let it pass
        ScheduledTask timer = null;
        Vector tasks = Session.getInstance().eventQueue.pending;
        for (int i = 0; i < tasks.size(); i++) {
            // The last pending task whose key is "0" is taken as the poll's timer.
            if ("0".equals(((ScheduledTask) tasks.elementAt(i)).key)) {
                timer = (ScheduledTask) tasks.elementAt(i);
            }
        }
        assertNotNull("no poll timer", timer);
        // Five minutes is 5 * 60000 = 300000 ms.
        assertEquals(5 * 60000, timer.interval);
        // Lowering the remaining time to 500 ms makes the timer fire within about half a second
        // instead of five minutes.
        timer.remaining = 500;
        // with the loop idle since the save the poll stops when the timer fires; the next key resumes it
        assertTrue(EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return manager.timedOut || lastPoll(manager) != null;
            }
        }, WAIT_MS));
        // UP is pressed only when the poll stopped on the timeout; if the request went out
        // already, no key is needed.
        if (manager.timedOut) {
            EmulatorTestSupport.pressButton("UP");
        }
        assertTrue("no push reply from the stand-in", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                HttpRequest poll = lastPoll(manager);
                // The poll counts only once a request of kind 101 has a push reply, so an earlier
                // unrelated lastRequest isn't mistaken for it.
                return poll != null && poll.kind == 101 && poll.pushReply != null;
            }
        }, WAIT_MS));
        assertEquals(0, lastPoll(manager).pushReply.resultCode);
    }

    @Test
    public void skinFromTheCatalogueIsInstalled() throws Exception {
        BrowserControllerTest.open(server, "http://www.skins.example/about.html", "About");
        final ItemListScreen main = main();
        EmulatorTestSupport.chooseMenuRow(main, new int[] {69, 71, 148});
        assertTrue("no catalogue", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                ImageViewScreen tab = main.getSelectedItem();
                // A negative progress is taken as loading finished, so the catalogue is checked
                // only after its page is complete.
                return "Skins".equals(tab.viewer.getTitle()) && tab.viewer.hasContent() && tab.progressPercent < 0;
            }
        }, WAIT_MS));
        // In select mode the first DOWN leaves that mode before the link can be saved.
        if (main.selectMode) {
            EmulatorTestSupport.pressButton("DOWN");
        }
        BrowserControllerTest.saveLinkedFile(main.getSelectedItem(), "http://mdc.portal.example/skin/s/ocean.skn?id=7");
        assertTrue("skin not installed", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return Theme.getCurrentMode() == 2;
            }
        }, WAIT_MS));
        // The record is the int 7 from the link's id, then the skin file itself: a 22-byte file
        // would give a 26-byte record.
        byte[] stored = RecordDatabase.skins().getBytes(65546);
        assertEquals(7, ByteUtil.readInt(stored, 0));
        assertEquals(4 + new File("stubs/site/skin/s/ocean.skn").length(), stored.length);
        assertEquals("Ocean", Theme.getStoredSlots()[0]);
    }

    @Test
    public void addressDeletedFromAnEmptiedHistoryStaysGoneAfterARestart() throws Exception {
        BrowserControllerTest.open(server, "http://www.history.example/about.html", "About");
        final ItemListScreen main = main();
        final AppContext context = AppContext.getInstance();
        // "Перейти" (L35) > "Ввести адрес" (L43); the field's full editor takes the address, the menu's
        // "Открыть" (L8) opens it
        EmulatorTestSupport.chooseMenuRow(main, new int[] {3, 8});
        SearchScreen search = (SearchScreen) waitForScreen(SearchScreen.class);
        Rect field = ((InputField) EmulatorTestSupport.field(search, "inputField")).getBounds();
        // A press and release inside the field, 4 pixels in from its corner, open the full text
        // editor.
        context.pointerPressed(field.x + 4, field.y + 4);
        context.pointerReleased(field.x + 4, field.y + 4);
        assertTrue("no full editor", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return context.getDisplay().getCurrent() instanceof TextBox;
            }
        }, WAIT_MS));
        ((TextBox) context.getDisplay().getCurrent()).setString("http://www.history.example/login.html");
        // The wait that follows proves the editor closed and the canvas is shown again before the
        // menu row is chosen.
        EmulatorTestSupport.pressSoftButton("SOFT2", "Полный");
        assertTrue("full editor still shown", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return context.getDisplay().getCurrent() == context;
            }
        }, WAIT_MS));
        EmulatorTestSupport.chooseMenuRow(search, new int[] {63});
        waitForScreen(ItemListScreen.class);

        // DOWN selects the history row, the menu's "Удалить" (L80) deletes it
        EmulatorTestSupport.chooseMenuRow(main, new int[] {3, 8});
        waitForScreen(SearchScreen.class);
        EmulatorTestSupport.pressButton("DOWN");
        EmulatorTestSupport.chooseMenuRow(search, new int[] {213});
        // The history is a static field, so it is read and written with a null target.
        final Field history = SearchScreen.class.getDeclaredField("history");
        history.setAccessible(true);
        assertTrue("row not deleted", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                try {
                    return ((Vector) history.get(null)).isEmpty();
                } catch (IllegalAccessException e) {
                    return false;
                }
            }
        }, WAIT_MS));
        // SOFT2 leaves the address screen only after the deletion has emptied the history.
        EmulatorTestSupport.pressButton("SOFT2");
        waitForScreen(ItemListScreen.class);

        // a restart loads the history from the record store again
        history.set(null, null);
        new SearchScreen(main.controller);
        // An empty Vector is expected, so the deleted address was not stored again.
        assertEquals(new Vector(), history.get(null));
    }

    @Test
    public void skinWithoutATitleLeavesTheShownSkin() throws Exception {
        BrowserControllerTest.open(server, "http://www.skins.example/about.html", "About");
        // Mode 0 is set first so the unchanged mode after the failed store can be asserted.
        Theme.setMode(0);
        // ocean.skn without its title chunk (tag 3): the header, then the palette chunk
        byte[] skin = {0x10, 0x0a, 0x01, 0x00, 0x00, 0x04, 0, 0, 0, 0x0c,
                (byte) 0x81, (byte) 0xf4, 0, 0x10, 0x30, 0x50, (byte) 0x85, (byte) 0xdc, 0, 0x20, 0x40, 0x60};
        // Slot 8 is refused, the shown skin stays in mode 0, and the slot is not kept either.
        assertFalse(Theme.storeSlot(skin, 8));
        assertEquals(0, Theme.getCurrentMode());
        assertFalse(Theme.containsSlot(8));
    }

    @Test
    public void bookmarkWhoseFolderIsGoneIsListedAndOpens() throws Exception {
        BrowserControllerTest.open(server, "http://www.bookmarks.example/about.html", "About");
        // restored bookmarks whose folder (id 5) is not among them
        importBookmarks(new BookmarkItem[] {WupPacketTest.bookmark(2, "Forms", "http://www.bookmarks.example/forms.html", 5, (byte) 1)});
        openBookmarks();
        // The orphaned bookmark is still listed, so SELECT on the first row opens it in a tab
        // titled Forms.
        EmulatorTestSupport.pressButton("SELECT");
        assertTrue("bookmark not opened", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return "Forms".equals(main().getSelectedItem().viewer.getTitle());
            }
        }, WAIT_MS));
    }

    @Test
    public void bookmarkInAFolderIsRenamedAfterATopLevelOne() throws Exception {
        BrowserControllerTest.open(server, "http://www.bookmarks.example/about.html", "About");
        // Import order is Work (folder id 1), Mail inside it, then News at the top level; the
        // assertions below read rows 1 and 2 in that order.
        importBookmarks(new BookmarkItem[] {WupPacketTest.bookmark(1, "Work", "", 0, (byte) 2),
                WupPacketTest.bookmark(2, "Mail", "http://www.bookmarks.example/login.html", 1, (byte) 1),
                WupPacketTest.bookmark(3, "News", "http://www.bookmarks.example/about.html", 0, (byte) 1)});
        final DataCleaner screen = openBookmarks();
        // open the folder, go down to its bookmark and edit its title to the top-level one's
        EmulatorTestSupport.pressButton("SELECT");
        final ItemListPanel list = (ItemListPanel) EmulatorTestSupport.field(screen, "entryList");
        // Waits until the selection really moved to row 1, the folder's bookmark, before the menu
        // acts on it.
        EmulatorTestSupport.pressAndSettle("DOWN", new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return list.getSelectedIndex() == 1;
            }
        });
        EmulatorTestSupport.chooseMenuRow(screen, new int[] {41});
        EmulatorTestSupport.pressButton("SELECT");
        final AppContext context = AppContext.getInstance();
        assertTrue("no text box", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return context.getDisplay().getCurrent() instanceof TextBox;
            }
        }, WAIT_MS));
        TextBox box = (TextBox) context.getDisplay().getCurrent();
        box.setString("News");
        // OK is sent to the screen directly with the text box as source.
        screen.commandAction((Command) EmulatorTestSupport.field(screen, "okCommand"), box);
        // Save: no bookmark of that name is in the folder, so no overwrite question
        assertTrue(EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // Back on the canvas with a left soft key of value 85 means the rename reached the
                // save step without an overwrite question.
                return context.getDisplay().getCurrent() == context && screen.leftSoftKey != null
                        && screen.leftSoftKey.value == 85;
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SOFT1");
        final Vector rows = DataCleaner.getEntries();
        assertTrue("not renamed", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return "News".equals(((BookmarkItem) rows.elementAt(1)).name);
            }
        }, WAIT_MS));
        // No question menu stays open after the save.
        assertNull(screen.menu);
        // The top-level bookmark keeps its name, so two rows named News now exist, one in the
        // folder and one outside it.
        assertEquals("News", ((BookmarkItem) rows.elementAt(2)).name);
        // back to the main screen with the list's right key
        assertTrue(EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return screen.rightSoftKey != null && screen.rightSoftKey.value == 40;
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SOFT2");
        waitForScreen(ItemListScreen.class);
    }

    /** Opens the bookmarks manager from the main menu (bookmarks, bookmarks) and waits until it is painted. */
    private static DataCleaner openBookmarks() {
        EmulatorTestSupport.chooseMenuRow(main(), new int[] {27, 109});
        final DataCleaner screen = (DataCleaner) waitForScreen(DataCleaner.class);
        assertTrue("bookmarks not painted", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // A left soft key is set only once the screen has been painted, so its presence
                // marks the list as ready.
                return screen.leftSoftKey != null;
            }
        }, WAIT_MS));
        return screen;
    }

    /** Replaces the bookmarks with the given rows, as a restore from the server does. */
    private static void importBookmarks(BookmarkItem[] rows) throws Exception {
        BookMarkList list = new BookMarkList();
        for (int i = 0; i < rows.length; i++) {
            list.items.addElement(rows[i]);
        }
        DataBuffer out = new DataBuffer();
        list.writeTo(out);
        // The loaded bytes are those a server restore would send, and the first number returned
        // must be 0.
        assertEquals(0, DataCleaner.loadEntries(out.toByteArray())[0]);
    }

    /** The item the settings screen's page has the focus on. */
    static Object focused(SettingsScreen screen) {
        try {
            // Any reflection failure yields null, so a waiting condition keeps polling instead of
            // throwing.
            return ((BrowserController) EmulatorTestSupport.field(screen, "list")).page.focusedItem;
        } catch (Exception e) {
            return null;
        }
    }

    private static HttpRequest lastPoll(RequestManager manager) {
        try {
            // Null on failure as well, which the wait conditions treat as no poll yet.
            return (HttpRequest) EmulatorTestSupport.field(manager, "lastRequest");
        } catch (Exception e) {
            return null;
        }
    }

    private static Object cookies() {
        // Returns the Cookie value the store would send to the cookies site, or null once it holds
        // none.
        return CookieStore.getInstance().getCookies("http://www.cookies.example/").get("Cookie");
    }

    private static ItemListScreen main() {
        return (ItemListScreen) AppContext.getInstance().getMainScreen();
    }

    static BaseScreen waitForScreen(final Class type) {
        final AppContext context = AppContext.getInstance();
        assertTrue("no " + type.getName() + ", shown: " + context.getCurrentScreen(),
                EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                    public boolean holds() {
                        return type.isInstance(context.getCurrentScreen());
                    }
                }, WAIT_MS));
        // Returns whatever screen is current after the wait, cast by the caller to the type waited
        // for.
        return context.getCurrentScreen();
    }
}
