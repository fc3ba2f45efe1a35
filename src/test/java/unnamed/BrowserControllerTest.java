/*
 * Runs the program headless against a StandInServer that serves pages written to a temporary
 * directory. Each tab is driven through emulated key presses, commandAction and handleKey, and the
 * outcome is checked through the tab's viewer. Pages load and screens change asynchronously, so
 * every triggering step is followed by EmulatorTestSupport.waitFor with a condition. A failed wait
 * ends the test with a message built from the tab's state. The package-visible static helpers
 * open, focus, waitForTitle, saveLinkedFile and downTo read the program's shared state through
 * AppContext.getInstance(). Each test starts its own server and stops it in a finally block, so a
 * failed assertion does not leave it running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The page engine of a tab in the running program (headless MicroEmulator), with the stand-in
 * server as the HTTP proxy serving a small site of its own: a page is loaded into a new tab, the
 * device's keys move the focus to its link and open it, the right soft key goes back; a text field
 * of a form is filled through the tab's text box and the form is submitted.
 */
public class BrowserControllerTest {

    /**
     * Limit given to each waitFor; a condition not met within it fails the assertion wrapped
     * around the wait.
     */
    private static final long WAIT_MS = 20000L;

    /**
     * Each row is a file name and its HTML, written as UTF-8. The directory is registered for
     * deletion before its files, and deleteOnExit deletes in reverse order of registration, so the
     * files go first and the then-empty directory can be removed.
     */
    static File site(String[][] pages) throws Exception {
        File dir = Files.createTempDirectory("engine-site").toFile();
        dir.deleteOnExit();
        for (int i = 0; i < pages.length; i++) {
            File f = new File(dir, pages[i][0]);
            Files.write(f.toPath(), pages[i][1].getBytes(StandardCharsets.UTF_8));
            f.deleteOnExit();
        }
        return dir;
    }

    /** Starts the program on the server and opens url in a new tab; returns the tab. */
    static ImageViewScreen open(StandInServer server, String url, final String title) {
        // Starts the program with the server's port; openUrl must accept the address, and the new
        // tab is taken as the selected item.
        AppContext context = EmulatorTestSupport.startProgram(server.getPort());
        final ItemListScreen main = (ItemListScreen) context.getMainScreen();
        assertTrue(main.controller.openUrl(url, false));
        final ImageViewScreen tab = main.getSelectedItem();
        // A page counts as shown when it has content, the expected title and a negative
        // progressPercent; the waits here treat that as loading finished.
        boolean shown = EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return tab.viewer.hasContent() && title.equals(tab.viewer.getTitle()) && tab.progressPercent < 0;
            }
        }, WAIT_MS);
        assertTrue("page not shown: " + state(tab), shown);
        // Once the hint is closed, key presses go to the tab row or the page and not to the hint.
        EmulatorTestSupport.closeHint(main);
        if (main.selectMode) {
            // a new tab starts in the tab row; DOWN goes into the page
            EmulatorTestSupport.pressButton("DOWN");
            // Waiting for selectMode to clear makes sure later key presses reach the page and not
            // the tab row.
            assertTrue("still in the tab row", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return !main.selectMode;
                }
            }, WAIT_MS));
        }
        return tab;
    }

    /**
     * Builds the failure text: title, content flag, progress and URL of the tab.
     */
    private static String state(ImageViewScreen tab) {
        return "title " + tab.viewer.getTitle() + ", content " + tab.viewer.hasContent() + ", progress "
                + tab.progressPercent + ", url " + tab.viewer.getUrl();
    }

    /**
     * Presses RIGHT once, then waits for focus on an element whose name, link or content equals
     * what. Links are therefore found by their resolved address and buttons by their label, but
     * only if a single press brings the focus there.
     */
    static void focus(final ImageViewScreen tab, final String what) {
        EmulatorTestSupport.pressButton("RIGHT");
        boolean reached = EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                ParsedItem focused = tab.viewer.getFocusedElement();
                return focused != null && (what.equals(focused.name) || what.equals(focused.link)
                        || what.equals(focused.content));
            }
        }, WAIT_MS);
        // Read again after the wait so the failure message names the element that actually has the
        // focus.
        ParsedItem focused = tab.viewer.getFocusedElement();
        assertTrue("focus did not reach " + what + ", it is on " + (focused == null ? "nothing" : focused.name + " "
                + focused.content), reached);
    }

    /**
     * Uses the same readiness test as open, for navigation inside an existing tab.
     */
    static void waitForTitle(final ImageViewScreen tab, final String title) {
        assertTrue("no page " + title + ", shown: " + state(tab),
                EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                    public boolean holds() {
                        return title.equals(tab.viewer.getTitle()) && tab.viewer.hasContent() && tab.progressPercent < 0;
                    }
                }, WAIT_MS));
    }

    /** Follows the link to the save dialog of the file it answers with and saves with Save, which has the focus. */
    static void saveLinkedFile(ImageViewScreen tab, String link) {
        focus(tab, link);
        EmulatorTestSupport.pressButton("SELECT");
        final ItemListScreen main = (ItemListScreen) AppContext.getInstance().getMainScreen();
        // A non-null filePicker marks the save dialog as open; the second SELECT then acts on it.
        assertTrue("no save dialog", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return main.filePicker != null;
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SELECT");
    }

    /** Presses DOWN on the download tab until its list (not the tab row) has the row of the given status selected. */
    static void downTo(final int status) {
        final ItemListScreen main = (ItemListScreen) AppContext.getInstance().getMainScreen();
        // At most eight presses; the loop ends early once the list, not the tab row, has a row of
        // the wanted status selected.
        for (int i = 0; i < 8 && (main.selectMode || BrowserPage.currentState() != status); i++) {
            // The selection and tab-row flag before the press feed the settle condition, so each
            // iteration sees the effect of the previous press.
            final Object was = BrowserPage.getQueue().getSelectedItem();
            final boolean wasTabRow = main.selectMode;
            EmulatorTestSupport.pressAndSettle("DOWN", new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return BrowserPage.getQueue().getSelectedItem() != was || main.selectMode != wasTabRow;
                }
            });
        }
        // Fails if eight presses did not reach such a row.
        assertTrue("no download row of status " + status + ", at " + BrowserPage.currentState() + ", tab row "
                + main.selectMode, !main.selectMode && BrowserPage.currentState() == status);
    }

    @Test
    public void linkIsFollowedAndBackShowsTheFirstPageAgain() throws Exception {
        // first.html links to second.html by a relative address, which is expected to resolve
        // against the page URL.
        File site = site(new String[][] {
                {"first.html", "<html><head><title>First</title></head><body><p>Start here</p>"
                        + "<p><a href=\"second.html\">Go on</a></p></body></html>"},
                {"second.html", "<html><head><title>Second</title></head><body><p>Arrived</p></body></html>"}});
        StandInServer server = new StandInServer(0, site);
        server.start();
        try {
            ImageViewScreen tab = open(server, "http://pages.example/first.html", "First");
            assertTrue(tab.viewer.getPageText().indexOf("Start here") >= 0);

            // The focus is matched by the resolved link, not the link text.
            focus(tab, "http://pages.example/second.html");
            EmulatorTestSupport.pressButton("SELECT");
            waitForTitle(tab, "Second");
            assertEquals("http://pages.example/second.html", tab.viewer.getUrl());
            assertTrue(tab.viewer.getPageText().indexOf("Arrived") >= 0);
            // Loading a second page in the same tab gives it history to go back to.
            assertTrue(tab.viewer.canGoBack());

            // the right soft key is "back" on a page with history
            EmulatorTestSupport.pressButton("SOFT2");
            waitForTitle(tab, "First");
            assertEquals("http://pages.example/first.html", tab.viewer.getUrl());
            assertTrue(tab.viewer.getPageText().indexOf("Start here") >= 0);
            // Going back leaves the later page available as forward history.
            assertTrue(tab.viewer.canGoForward());
            // the page read back from the cache is not swept as timed out (an empty alert) later
            final ItemListScreen main = (ItemListScreen) AppContext.getInstance().getMainScreen();
            // The condition must not hold within five seconds, so the test spends that long here
            // and passes only if no alert opens.
            assertFalse("alert after back", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return main.menu != null;
                }
            }, 5000L));
            // The next wait expects Second again, so key 2 has to move forward in history.
            EmulatorTestSupport.pressButton("2");
            waitForTitle(tab, "Second");
        } finally {
            server.stop();
        }
    }

    @Test
    public void siteGetsTheLocationAfterTheUserAllowsIt() throws Exception {
        File site = site(new String[][] {
                {"start.html", "<html><head><title>Start</title></head><body><p><a href=\"where\">Where am I</a></p></body></html>"}});
        StandInServer server = new StandInServer(0, site);
        server.start();
        try {
            ImageViewScreen tab = open(server, "http://pages.example/start.html", "Start");
            final ItemListScreen main = (ItemListScreen) AppContext.getInstance().getMainScreen();
            focus(tab, "http://pages.example/where");
            EmulatorTestSupport.pressButton("SELECT");
            // the page's q-need header brings the prompt (the site is not known yet); OK allows it
            assertTrue("no prompt", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    // The prompt is recognized by main.menu having index
                    // AppController.ERROR_MEMORY.
                    return main.menu != null && main.menu.getIndex() == AppController.ERROR_MEMORY;
                }
            }, WAIT_MS));
            EmulatorTestSupport.pressButton("SOFT1");
            // no location source on this phone: "na" is posted back to the page's address
            waitForTitle(tab, "Form received");
            String text = tab.viewer.getPageText();
            // The reply page lists the method and the posted fields as "name = value" lines, which
            // these checks search for.
            assertTrue(text, text.startsWith("Form received\nPOST"));
            assertEquals("http://pages.example/where", tab.viewer.getUrl());
            assertTrue(text, text.indexOf("loc = na") >= 0 && text.indexOf("title = where") >= 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void filledTextFieldIsSubmittedWithTheForm() throws Exception {
        File site = site(new String[][] {
                {"form.html", "<html><head><title>Message</title></head><body>"
                        + "<form action=\"send\" method=\"post\"><p>Name: <input type=\"text\" name=\"name\"></p>"
                        + "<p><input type=\"submit\" value=\"Send\"></p></form></body></html>"}});
        StandInServer server = new StandInServer(0, site);
        server.start();
        try {
            final ImageViewScreen tab = open(server, "http://forms.example/form.html", "Message");
            final AppContext context = AppContext.getInstance();

            // One RIGHT press, then a wait for the element of kind 4, on which SELECT opens a
            // TextBox.
            EmulatorTestSupport.pressButton("RIGHT");
            assertTrue(EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    ParsedItem focused = tab.viewer.getFocusedElement();
                    return focused != null && focused.kind == 4;
                }
            }, WAIT_MS));
            EmulatorTestSupport.pressButton("SELECT");
            assertTrue("no text box", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return context.getDisplay().getCurrent() instanceof TextBox;
                }
            }, WAIT_MS));
            TextBox box = (TextBox) context.getDisplay().getCurrent();
            // The text is put straight into the box instead of being typed with keys.
            box.setString("Alice Smith");
            // okCommand is private and static, so reflection reads it with get(null). Passing it
            // to commandAction with the box stores the text, as getInputText shows.
            Field ok = ImageViewScreen.class.getDeclaredField("okCommand");
            ok.setAccessible(true);
            tab.commandAction((Command) ok.get(null), box);
            assertEquals("Alice Smith", tab.viewer.getInputText());
            // After OK, the display is expected to return to the AppContext itself.
            assertTrue("text box still shown", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return context.getDisplay().getCurrent() == context;
                }
            }, WAIT_MS));

            // The submit button is found by its label, Send.
            focus(tab, "Send");
            EmulatorTestSupport.pressButton("SELECT");
            waitForTitle(tab, "Form received");
            String text = tab.viewer.getPageText();
            assertTrue(text, text.startsWith("Form received\nPOST"));
            // The form's action "send" resolves against the form page's address.
            assertEquals("http://forms.example/send", tab.viewer.getUrl());
            assertTrue(text, text.indexOf("name = Alice Smith") >= 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void focusActionsWithNothingFocusedLeaveThePage() throws Exception {
        File site = site(new String[][] {
                {"plain.html", "<html><head><title>Plain</title></head><body><p>No links here</p></body></html>"}});
        StandInServer server = new StandInServer(0, site);
        server.start();
        try {
            final ImageViewScreen tab = open(server, "http://plain.example/plain.html", "Plain");
            // A page without links has no target under the focus.
            assertEquals(null, tab.viewer.getCurrentTarget());
            // open here, open in a new tab, copy link, text and image address, save the original
            int[] actions = {50, 159, 32, 72, 73, 216};
            // After all these keys the tab must still show the same page, as the URL check below
            // confirms.
            for (int i = 0; i < actions.length; i++) {
                tab.handleKey(actions[i]);
            }
            assertEquals("http://plain.example/plain.html", tab.viewer.getUrl());
            // the gallery of a page without images is empty; its right soft key leaves it
            tab.handleKey(161);
            assertTrue(tab.imageMode);
            assertEquals(0, tab.getImageCount());
            final ItemListScreen main = (ItemListScreen) AppContext.getInstance().getMainScreen();
            // A repaint is requested, then the wait looks for the right soft key with value 162.
            AppContext.getInstance().repaintClip();
            assertTrue("no gallery soft key", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return main.rightSoftKey != null && main.rightSoftKey.value == 162;
                }
            }, WAIT_MS));
            EmulatorTestSupport.pressButton("SOFT2");
            assertTrue("still in the gallery", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return !tab.imageMode;
                }
            }, WAIT_MS));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pageLinkIsSharedWithItsTitle() throws Exception {
        File site = site(new String[][] {
                {"news.html", "<html><head><title>News</title></head><body><p>Today</p></body></html>"}});
        StandInServer server = new StandInServer(0, site);
        server.start();
        try {
            open(server, "http://share.example/news.html", "News");
            final ItemListScreen main = (ItemListScreen) AppContext.getInstance().getMainScreen();
            // "Помощь" (L40) > "Поделиться" (L273)
            EmulatorTestSupport.chooseMenuRow(main, new int[] {5, 146});
            // Sharing opens a tab whose page is the form reply, so the wait watches the selected
            // tab's title.
            assertTrue(EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return "Form received".equals(main.getSelectedItem().viewer.getTitle());
                }
            }, WAIT_MS));
            String text = main.getSelectedItem().viewer.getPageText();
            // The posted fields must include aid = qshare followed directly by the page title.
            assertTrue(text, text.indexOf("aid = qshare\ntitle = News\n") >= 0);
        } finally {
            server.stop();
        }
    }
}
