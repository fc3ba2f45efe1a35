package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start: BrowserMidlet runs in a headless MicroEmulator with the stand-in server as its proxy,
 * the startup exchange puts the stand-in's start page into the first tab, the first-start hint is
 * closed with its OK key, and then the device's left soft key opens the main menu. The menu's
 * right soft key closes it again, which leaves the shared program as the next test expects it.
 * A search goes to the engine that the startup exchange delivered.
 */
public class BrowserMidletTest {

    private static final long WAIT_MS = 20000L;

    @Test
    public void startShowsTheHomePageAndLeftSoftKeyOpensTheMainMenu() {
        AppContext context = EmulatorTestSupport.startProgram();
        final ItemListScreen main = (ItemListScreen) context.getMainScreen();

        assertTrue("no start page in the first tab", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                ImageViewScreen home = main.getItem(0);
                return home != null && home.viewer.hasContent() && "Stand-in start page".equals(home.viewer.getTitle());
            }
        }, WAIT_MS));
        assertTrue(main.getItem(0).viewer.getPageText().indexOf("About this site") >= 0);
        // the hint shown once after the first page: its OK key closes it
        assertTrue("no hint", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return main.menu != null;
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SOFT1");
        assertTrue("hint not closed", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return main.menu == null;
            }
        }, WAIT_MS));

        EmulatorTestSupport.pressButton("SOFT1");
        // open and painted: the soft keys are now the menu's (88 closes it)
        assertTrue("no menu opened", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                ItemEntry right = main.rightSoftKey;
                return main.dialog != null && right != null && right.value == 88;
            }
        }, WAIT_MS));
        assertTrue(main.dialog.isOpen());
        // bookmarks, go to, tabs, tools, navigation, settings, other, exit
        assertEquals(8, main.dialog.getItemCount());

        EmulatorTestSupport.pressButton("SOFT2");
        assertTrue("menu not closed", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return main.dialog == null;
            }
        }, WAIT_MS));
    }

    @Test
    public void searchOpensTheResultsOfTheDeliveredEngine() {
        AppContext context = EmulatorTestSupport.startProgram();
        final ItemListScreen main = (ItemListScreen) context.getMainScreen();
        assertTrue("no engine from the startup exchange", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                String[] names = AppConfig.getProfileNames("0");
                return names.length == 1 && "Site search".equals(names[0]);
            }
        }, WAIT_MS));

        assertTrue(main.controller.openBookmark("upload"));
        final ImageViewScreen tab = main.getSelectedItem();
        assertTrue("no results", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return tab.viewer.hasContent() && "Search".equals(tab.viewer.getTitle()) && tab.progressPercent < 0;
            }
        }, WAIT_MS));
        assertEquals("http://search.example/find?q=upload", tab.viewer.getUrl());
        String text = tab.viewer.getPageText();
        assertTrue(text, text.indexOf("Upload") >= 0 && text.indexOf("2 page(s) found.") >= 0);
    }
}
