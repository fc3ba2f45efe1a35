/*
 * Drives the one running program, started by EmulatorTestSupport, through file downloads, uploads
 * and the saved-page list, and checks the results on the host side. Each test builds a small site
 * with BrowserControllerTest.site, serves it with its own StandInServer and opens a page through
 * BrowserControllerTest.open. It then presses device keys and waits on program fields read by
 * reflection. Results are read back as files under EmulatorTestSupport.getFileSystemRoot, or as
 * the text of the form-echo page the server returns. The program and its c/ and e/ roots are
 * shared by the whole JVM, so files and folders one test makes are still there for later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/**
 * Files to and from the phone in the running program, with the stand-in server as proxy: a link
 * that answers with a file opens the save dialog, whose Save key writes the file into the phone's
 * file system; a form's file field takes a file picked in the phone's file system and the form
 * uploads it; the list of saved pages walks the phone's folders.
 */
public class FileTransferTest {

    /**
     * Upper bound for each wait in these tests; waitFor polls and returns as soon as its condition
     * holds.
     */
    private static final long WAIT_MS = 20000L;

    @Test
    public void offeredFileIsSavedUnderItsOwnNameAndRunFromTheDownloadTab() throws Exception {
        // Each row pairs a path under the site with the content served for it; the link's target
        // answers with a plain file, which is what opens the save dialog.
        File site = BrowserControllerTest.site(new String[][] {
                {"files.html", "<html><head><title>Files</title></head><body>"
                        + "<p><a href=\"report.txt\">The report</a></p></body></html>"},
                {"report.txt", "first line\nsecond line\n"}});
        StandInServer server = new StandInServer(0, site);
        server.start();
        // The server is stopped in the finally block, so a failed assertion does not leave it
        // serving.
        try {
            ImageViewScreen tab = BrowserControllerTest.open(server, "http://files.example/files.html", "Files");
            final ItemListScreen main = (ItemListScreen) AppContext.getInstance().getMainScreen();
            // the file goes to the first root under the address's name
            BrowserControllerTest.saveLinkedFile(tab, "http://files.example/report.txt");
            final File saved = new File(EmulatorTestSupport.getFileSystemRoot(), "c/report.txt");
            // The length is polled because the program writes the file on its own threads; 23 is
            // the byte length of "first line\nsecond line\n" (10 + 1 + 11 + 1).
            assertTrue("not saved: " + saved, EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return saved.length() == 23;
                }
            }, WAIT_MS));
            assertEquals("first line\nsecond line\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

            // the download tab is shown; its second group holds the finished file, and "Запустить"
            // (L366) posts the file's path to the open service
            assertTrue(main.getSelectedItem() instanceof BrowserPage);
            // The downloader is taken as finished only once the status of the first entry is 3.
            assertTrue("not finished", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return ((FileDownloader) BrowserPage.entries.elementAt(0)).status == 3;
                }
            }, WAIT_MS));
            BrowserControllerTest.downTo(-2);
            // SELECT is pressed only while the second group is closed, so a group left open by an
            // earlier test stays open.
            if (!GroupedList.secondGroupOpen) {
                EmulatorTestSupport.pressAndSettle("SELECT", new EmulatorTestSupport.Condition() {
                    public boolean holds() {
                        return GroupedList.secondGroupOpen;
                    }
                });
            }
            BrowserControllerTest.downTo(3);
            EmulatorTestSupport.chooseMenuRow(main, new int[] {189});
            // The new tab counts as open once the selected item of the main screen is no longer
            // the download tab's BrowserPage.
            assertTrue("no new tab", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return !(main.getSelectedItem() instanceof BrowserPage);
                }
            }, WAIT_MS));
            ImageViewScreen opened = main.getSelectedItem();
            BrowserControllerTest.waitForTitle(opened, "Form received");
            String text = opened.viewer.getPageText();
            // The echo page must begin with the title and method line and list the path of the
            // saved file as a form field.
            assertTrue(text, text.startsWith("Form received\nPOST") && text.indexOf("qfilepath = file:///c/report.txt") >= 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void pickedFileIsUploadedWithTheForm() throws Exception {
        File site = BrowserControllerTest.site(new String[][] {
                {"upload.html", "<html><head><title>Upload</title></head><body>"
                        + "<form action=\"put\" method=\"post\" enctype=\"multipart/form-data\">"
                        + "<p>File: <input type=\"file\" name=\"doc\"></p>"
                        + "<p><input type=\"submit\" value=\"Send\"></p></form></body></html>"}});
        StandInServer server = new StandInServer(0, site);
        server.start();
        try {
            final ImageViewScreen tab = BrowserControllerTest.open(server, "http://up.example/upload.html", "Upload");
            final AppContext context = AppContext.getInstance();
            final ItemListScreen main = (ItemListScreen) context.getMainScreen();
            // The file is written on the host before the picker opens, so the listing of e/docs/
            // already holds it.
            File folder = new File(EmulatorTestSupport.getFileSystemRoot(), "e/docs");
            folder.mkdirs();
            Files.write(new File(folder, "hello.txt").toPath(), "hello upload\n".getBytes(StandardCharsets.UTF_8));

            // RIGHT moves focus onto the page's first element; the wait then checks that it is the
            // element of kind 7 that SELECT is pressed on next.
            EmulatorTestSupport.pressButton("RIGHT");
            assertTrue(EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    ParsedItem focused = tab.viewer.getFocusedElement();
                    return focused != null && focused.kind == 7;
                }
            }, WAIT_MS));
            // select on a file field offers a file or a snapshot; the first picks a file
            EmulatorTestSupport.pressButton("SELECT");
            assertTrue("no popup", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return main.popup != null;
                }
            }, WAIT_MS));
            // The second SELECT takes the first row of the popup.
            EmulatorTestSupport.pressButton("SELECT");
            assertTrue("no file list", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return context.getCurrentScreen() instanceof TextScreen;
                }
            }, WAIT_MS));
            // Each openEntry steps one level down, from the root list through the folder to the
            // file; a new listing can be read after each step, so the current screen is fetched
            // again each time.
            openEntry((TextScreen) context.getCurrentScreen(), "e/");
            openEntry((TextScreen) context.getCurrentScreen(), "docs/");
            openEntry((TextScreen) context.getCurrentScreen(), "hello.txt");
            // Returning to the main screen is the sign that the picker took the file.
            assertTrue("file not chosen", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return context.getCurrentScreen() == main;
                }
            }, WAIT_MS));

            BrowserControllerTest.focus(tab, "Send");
            EmulatorTestSupport.pressButton("SELECT");
            BrowserControllerTest.waitForTitle(tab, "Form received");
            String text = tab.viewer.getPageText();
            // 13 is the byte length of "hello upload\n", so this also checks that the whole file
            // was sent.
            assertTrue(text, text.indexOf("doc = file hello.txt, 13 bytes") >= 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void pageIsSavedForOfflineReadingFromTheMainMenu() throws Exception {
        File site = BrowserControllerTest.site(new String[][] {
                {"story.html", "<html><head><title>Story</title></head><body><p>Once upon a time</p></body></html>"}});
        StandInServer server = new StandInServer(0, site);
        server.start();
        try {
            BrowserControllerTest.open(server, "http://saved.example/story.html", "Story");
            final ItemListScreen main = (ItemListScreen) AppContext.getInstance().getMainScreen();
            // "Закладки" (L41) > "Сохранить страницу" (L315), then Save in the dialog
            EmulatorTestSupport.chooseMenuRow(main, new int[] {27, 115});
            assertTrue("no save dialog", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return main.filePicker != null;
                }
            }, WAIT_MS));
            // SELECT in the save dialog takes its default action, Save.
            EmulatorTestSupport.pressButton("SELECT");
            // named by the page's title and address; a .rob file starts with its magic 0x012F0AFC
            final File saved = new File(EmulatorTestSupport.getFileSystemRoot(), "c/Story_story.html.rob");
            assertTrue("not saved: " + saved, EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    // More than 8 bytes must be there before the file is read, so the four bytes
                    // checked below exist.
                    return saved.length() > 8;
                }
            }, WAIT_MS));
            byte[] data = Files.readAllBytes(saved.toPath());
            // The first four bytes are joined big-endian; the 0xFF masks keep a byte of 0x80 or
            // more from sign-extending into the higher bits.
            assertEquals(0x012F0AFC, ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
        } finally {
            server.stop();
        }
    }

    @Test
    public void rootListIsShownFromTheTopAfterLeavingAScrolledFolder() throws Exception {
        StandInServer server = new StandInServer(0, new File("stubs/site"));
        server.start();
        try {
            BrowserControllerTest.open(server, "http://list.example/about.html", "About");
            // Twenty folders give the listing of e/ enough rows to scroll; mkdirs does nothing for
            // folders an earlier run in this JVM already made.
            for (int i = 0; i < 20; i++) {
                new File(EmulatorTestSupport.getFileSystemRoot(), "e/folder" + i).mkdirs();
            }
            final AppContext context = AppContext.getInstance();
            // "Закладки" (L41) > "Открыть сохранённую" (L415) lists the folders from the last save folder
            EmulatorTestSupport.chooseMenuRow((ItemListScreen) context.getMainScreen(), new int[] {27, 215});
            assertTrue("no file list", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return context.getCurrentScreen() instanceof TextScreen;
                }
            }, WAIT_MS));
            final TextScreen list = (TextScreen) context.getCurrentScreen();
            // An empty currentPath means the list shows the roots; any other value means it opened
            // inside a folder and must first go up.
            if (!"".equals(EmulatorTestSupport.field(list, "currentPath"))) {
                // in a folder, key 3 puts the cursor on ".."
                EmulatorTestSupport.pressButton("3");
                openEntry(list, "..");
            }
            openEntry(list, "e/");
            waitForField(list, "currentPath", "e/");
            // a press on ".." and a drag one row up scroll the list, ".." stays chosen; select goes up
            Rect area = (Rect) EmulatorTestSupport.field(list, "listArea");
            int rowHeight = ((Integer) EmulatorTestSupport.field(list, "rowHeight")).intValue();
            // The press lands 2 pixels below the list top, on the first row (".."), and the drag
            // moves it up by one row height, so topIndex should move from 0 to 1.
            context.pointerPressed(area.x + 30, area.y + 2);
            context.pointerDragged(area.x + 30, area.y - rowHeight);
            context.pointerReleased(area.x + 30, area.y - rowHeight);
            waitForField(list, "topIndex", new Integer(1));
            EmulatorTestSupport.pressButton("SELECT");
            waitForField(list, "currentPath", "");
            // The point of the test: after going up from a scrolled folder, the root list starts
            // again at its first row.
            assertEquals(new Integer(0), EmulatorTestSupport.field(list, "topIndex"));
            // SOFT2 closes the file list; the wait confirms the main screen is back.
            EmulatorTestSupport.pressButton("SOFT2");
            assertTrue("list not closed", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return context.getCurrentScreen() == context.getMainScreen();
                }
            }, WAIT_MS));
        } finally {
            server.stop();
        }
    }

    /**
     * value.equals is called on the expected value, so it must not be null; Integer and String
     * fields compare by content.
     */
    private static void waitForField(final Object owner, final String name, final Object value) {
        assertTrue(name + " is not " + value, EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return value.equals(EmulatorTestSupport.field(owner, name));
            }
        }, WAIT_MS));
    }

    /** Moves the list's cursor down to the named entry and selects it. */
    private static void openEntry(final TextScreen list, final String name) throws Exception {
        // The entries Vector is fetched once and polled until it holds the name, since the listing
        // may fill in after the screen is shown.
        final Vector entries = (Vector) EmulatorTestSupport.field(list, "entries");
        assertTrue("no " + name + " in the list", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                synchronized (entries) {
                    return entries.contains(name);
                }
            }
        }, WAIT_MS));
        // The cursor only moves down, so the entry must be at or below it; an entry above the
        // cursor gets SELECT on whatever row the cursor is on.
        while (((Integer) EmulatorTestSupport.field(list, "cursor")).intValue() < entries.indexOf(name)) {
            final Object was = EmulatorTestSupport.field(list, "cursor");
            // Each DOWN waits for the cursor to change and for key repeat to end, so one press
            // moves by whole steps and the index is compared again.
            EmulatorTestSupport.pressAndSettle("DOWN", new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return !was.equals(EmulatorTestSupport.field(list, "cursor"));
                }
            });
        }
        EmulatorTestSupport.pressButton("SELECT");
    }
}
