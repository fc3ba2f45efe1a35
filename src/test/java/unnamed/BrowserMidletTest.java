package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

/**
 * The start: BrowserMidlet runs in a headless MicroEmulator with the stand-in server as its proxy,
 * the startup exchange puts the stand-in's start page into the first tab, the first-start hint is
 * closed with its OK key, and then the device's left soft key opens the main menu. The menu's
 * right soft key closes it again, which leaves the shared program as the next test expects it.
 * A search goes to the engine that the startup exchange delivered. The startup reply's service
 * addresses (tags 102, 116) serve the menu's help row, its splash the splash submenu's info row,
 * and its session token (tag 31) goes back as Q-AUTH with the next startup request.
 */
public class BrowserMidletTest {

    /**
     * Every wait below polls and returns as soon as its condition holds, so this is only the upper
     * bound for the startup exchange and page loads through the local proxy.
     */
    private static final long WAIT_MS = 20000L;

    @Test
    public void startShowsTheHomePageAndLeftSoftKeyOpensTheMainMenu() {
        // started() also closes the first-start hint, which the left soft key must be free of
        // before it opens the menu.
        final ItemListScreen main = started();
        assertEquals("Stand-in start page", main.getItem(0).viewer.getTitle());
        assertTrue(main.getItem(0).viewer.getPageText().indexOf("About this site") >= 0);

        EmulatorTestSupport.openMenu(main);
        assertTrue(main.dialog.isOpen());
        // bookmarks, go to, tabs, tools, navigation, settings, other, exit
        assertEquals(8, main.dialog.getItemCount());

        // The menu has to be closed before the test ends: openMenu in a later test first waits for
        // dialog to be null, and the program is shared across the JVM.
        EmulatorTestSupport.pressButton("SOFT2");
        assertTrue("menu not closed", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return main.dialog == null;
            }
        }, WAIT_MS));
    }

    @Test
    public void searchOpensTheResultsOfTheDeliveredEngine() {
        // Only startProgram here: the search goes through the controller rather than keys, so the
        // hint is not closed.
        AppContext context = EmulatorTestSupport.startProgram();
        final ItemListScreen main = (ItemListScreen) context.getMainScreen();
        assertTrue("no engine from the startup exchange", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // The engine names under profile "0" come from the startup reply, so this waits
                // for that reply before the search is run.
                String[] names = AppConfig.getProfileNames("0");
                return names.length == 2 && "Site search".equals(names[0]) && "Page titles".equals(names[1]);
            }
        }, WAIT_MS));

        assertTrue(main.controller.search("upload"));
        // Read once, right after the search, so the wait below follows this tab even if the
        // selection changes later.
        final ImageViewScreen tab = main.getSelectedItem();
        assertTrue("no results", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // A negative progressPercent is taken as the load having ended; title and content
                // alone can be set while the page is still loading.
                return tab.viewer.hasContent() && "Search".equals(tab.viewer.getTitle()) && tab.progressPercent < 0;
            }
        }, WAIT_MS));
        assertEquals("http://search.example/find?q=upload", tab.viewer.getUrl());
        String text = tab.viewer.getPageText();
        assertTrue(text, text.indexOf("Upload") >= 0 && text.indexOf("2 page(s) found.") >= 0);
    }

    @Test
    public void startupReplySetsTheServiceAddressesOfTheHelpRows() throws Exception {
        final ItemListScreen main = started();
        // help > online help opens service 3, which the startup reply's table (102) names
        EmulatorTestSupport.chooseMenuRow(main, new int[] {5, 58});
        assertTrue("no help page", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                ImageViewScreen tab = main.getSelectedItem();
                return tab.viewer.hasContent() && "Help".equals(tab.viewer.getTitle()) && tab.progressPercent < 0
                        && Config.helpUrl.equals(tab.viewer.getUrl());
            }
        }, WAIT_MS));
        // the table's number (116) is kept in db5i, sent back with the next request
        byte[] db5i = RecordDatabase.readFirstRecord("db5i", 1);
        assertEquals(1L, new DataBuffer(db5i, 0).readLong(1, true));
    }

    @Test
    public void splashInfoRowReportsTheStoredSplash() throws Exception {
        final ItemListScreen main = started();
        assertTrue("no splash stored", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // The splash can be stored after the start page appears, so the info row is chosen
                // only once splashSize is positive.
                return AppConfig.splashSize > 0;
            }
        }, WAIT_MS));
        // settings > splash > splash info
        EmulatorTestSupport.chooseMenuRow(main, new int[] {69, 152, 153});
        assertTrue("no toast " + PopupMenu.getString(304), EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                Toast toast = main.toast;
                // The toast's text is private and read by reflection; it must equal string 304
                // exactly, not just contain it.
                return toast != null && PopupMenu.getString(304).equals(EmulatorTestSupport.field(toast, "text"));
            }
        }, WAIT_MS));
    }

    @Test
    public void nextStartupRequestSendsBackTheSessionToken() {
        final ItemListScreen main = started();
        // the startup reply's session token (tag 31), kept in hex
        assertTrue("no session token", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // Sixteen hex characters are eight bytes; a token that is still empty or only
                // partly stored fails this wait.
                return AppConfig.authToken.length() == 16;
            }
        }, WAIT_MS));
        String token = AppConfig.authToken;
        // other > check for a new version (L40 > L118) asks again, with the token as Q-AUTH
        EmulatorTestSupport.assertPrinted("getLite Q-AUTH \"" + token + "\"", new Runnable() {
            public void run() {
                EmulatorTestSupport.chooseMenuRow(main, new int[] {5, 61});
            }
        });
        // its question (L155) closes with OK, and so does the answer (L156) should it come
        while (EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return main.menu != null;
            }
        }, 2000L)) {
            EmulatorTestSupport.pressButton("SOFT1");
            assertTrue("alert not closed", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return main.menu == null;
                }
            }, WAIT_MS));
        }
    }

    @Test
    public void stopThenStartLeavesOnePaintLoop() throws InterruptedException {
        final AppContext context = EmulatorTestSupport.startProgram();
        // the loop waits for work; a pause and resume stop and start it at once
        context.stop();
        context.start();
        // the new loop is under way; the old one wakes to the next repaint
        Thread.sleep(500L);
        assertTrue("two paint loops", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // The repaint wakes the old loop, which is waiting for work, so it can leave run;
                // without it the old thread would stay parked and be counted.
                context.repaintClip();
                int loops = 0;
                Iterator stacks = Thread.getAllStackTraces().values().iterator();
                while (stacks.hasNext()) {
                    StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
                    for (int i = 0; i < stack.length; i++) {
                        // Counts AppContext.run frames on every thread's stack; exactly one means
                        // stop and start left no second loop behind.
                        if (AppContext.class.getName().equals(stack[i].getClassName()) && "run".equals(stack[i].getMethodName())) {
                            loops++;
                        }
                    }
                }
                return loops == 1;
            }
        }, 5000L));
    }

    /** The program started, its home page shown and the hint shown once after it closed by its OK key. */
    private static ItemListScreen started() {
        final ItemListScreen main = (ItemListScreen) EmulatorTestSupport.startProgram().getMainScreen();
        // The hint appears only after the first page, so content in the first tab is awaited
        // before closeHint looks for it.
        assertTrue("no start page", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                ImageViewScreen home = main.getItem(0);
                return home != null && home.viewer.hasContent();
            }
        }, WAIT_MS));
        EmulatorTestSupport.closeHint(main);
        return main;
    }
}
