package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The phone's own services in the running program, each reached from the program's menus by keys:
 * the camera (a snapshot saved to a file, or uploaded), a text message (printed by the stand-in sms:
 * connection) and opening a finished download with the phone's content handler (which prints the
 * file's URL).
 */
public class PhoneServicesTest {

    private static final long WAIT_MS = 20000L;

    private static StandInServer server;
    private static ItemListScreen main;

    /** Opens a page of a site of its own in a new tab (a download tab's menu has no tools). */
    private static ImageViewScreen openPage() throws Exception {
        // The server is built once and shared by all tests of the class; each test still opens its
        // page again.
        if (server == null) {
            server = new StandInServer(0, BrowserControllerTest.site(new String[][] {
                    {"files.html", "<html><head><title>Files</title></head><body>"
                            + "<p><a href=\"report.txt\">The report</a></p></body></html>"},
                    {"report.txt", "first line\nsecond line\n"}}));
            server.start();
        }
        ImageViewScreen tab = BrowserControllerTest.open(server, "http://files.example/files.html", "Files");
        // Read again after each open, since the tests use it from their wait conditions.
        main = (ItemListScreen) AppContext.getInstance().getMainScreen();
        return tab;
    }

    /** Opens a page, then the row of the command in the tools' "Связь" submenu, and waits for the form it shows. */
    private static Form openForm(String what, int command) throws Exception {
        openPage();
        EmulatorTestSupport.chooseMenuRow(main, new int[] {108, 140, command});
        final AppContext context = AppContext.getInstance();
        assertTrue("no " + what, EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // Any Form counts; the caller's label only names the failure.
                return context.getDisplay().getCurrent() instanceof Form;
            }
        }, WAIT_MS));
        return (Form) context.getDisplay().getCurrent();
    }

    /** Opens the camera from the menu and takes a snapshot with its soft key. */
    private static void takeSnapshot() throws Exception {
        // "Инструменты" (L196) > "Связь" (L254) > "Снимок" (L324)
        final Form camera = openForm("camera", 166);
        EmulatorTestSupport.pressSoftButton("SOFT2", PopupMenu.getString(324));
        assertTrue("no snapshot", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // Once the snapshot is taken, the form holds just its ImageItem.
                return camera.size() == 1 && camera.get(0) instanceof ImageItem;
            }
        }, WAIT_MS));
    }

    @Test
    public void cameraSnapshotIsSavedAsAnImageFile() throws Exception {
        takeSnapshot();
        AppContext context = AppContext.getInstance();
        EmulatorTestSupport.pressSoftButton("SOFT2", PopupMenu.getString(329));
        // the save panel's left soft key (OK) writes the file
        assertTrue("no save panel", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // The save panel is shown once the file picker exists and the left soft key has
                // value 112.
                return main.filePicker != null && main.leftSoftKey != null && main.leftSoftKey.value == 112;
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SOFT1");
        final File folder = new File(EmulatorTestSupport.getFileSystemRoot(), "c");
        final File[] saved = new File[1];
        assertTrue("not saved", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                File[] files = folder.listFiles();
                for (int i = 0; i < files.length; i++) {
                    // Only a non-empty file counts, so one still being written is not taken.
                    if (files[i].getName().startsWith("PocketView_IMG") && files[i].length() > 0) {
                        saved[0] = files[i];
                    }
                }
                return saved[0] != null;
            }
        }, WAIT_MS));
        // a blank snapshot of the screen's size
        BufferedImage image = ImageIO.read(saved[0]);
        // The snapshot has the screen's width and height.
        assertEquals(context.getWidth(), image.getWidth());
        assertEquals(context.getHeight(), image.getHeight());
    }

    @Test
    public void cameraSnapshotIsUploadedUnderTheFallbackName() throws Exception {
        takeSnapshot();
        // "Отправить" (L247) uploads it to Config.uploadUrl, which names no file. MicroEmulator
        // lists the form's further commands under "Menu": down to the row, then the joystick's
        // select (the list's "Select" soft key shows the form again before it reads the row)
        EmulatorTestSupport.pressSoftButton("SOFT1", "Menu");
        final AppContext context = AppContext.getInstance();
        assertTrue("no command list", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return context.getDisplay().getCurrent() instanceof List;
            }
        }, WAIT_MS));
        final List commands = (List) context.getDisplay().getCurrent();
        // Bounded by the list's size, so a missing row ends the loop instead of pressing forever.
        // The loop stops when the selected row reads label 247.
        for (int i = 0; i < commands.size() && !PopupMenu.getString(247).equals(commands.getString(commands.getSelectedIndex())); i++) {
            final int row = commands.getSelectedIndex();
            // Each press waits for the selection to move, so no press is lost to the next one.
            EmulatorTestSupport.pressAndSettle("DOWN", new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    return commands.getSelectedIndex() != row;
                }
            });
        }
        EmulatorTestSupport.pressButton("SELECT");
        assertTrue("no upload answer", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                ImageViewScreen tab = main.getSelectedItem();
                return tab.viewer.hasContent() && "Form received".equals(tab.viewer.getTitle()) && tab.progressPercent < 0;
            }
        }, WAIT_MS));
        String text = main.getSelectedItem().viewer.getPageText();
        assertTrue(text, text.indexOf("file = file image.jpg") >= 0);
    }

    @Test
    public void textMessageIsSentToTheNumber() throws Exception {
        // "Инструменты" (L196) > "Связь" (L254) > "Отправить SMS" (L256)
        Form form = openForm("message form", 138);
        // MicroEmulator's phone keys type nothing into a phone-number field
        ((TextField) form.get(0)).setString("+15550100");
        ((TextField) form.get(1)).setString("See you at noon");
        // The action runs inside assertPrinted, which checks the line printed by the sms:
        // connection.
        EmulatorTestSupport.assertPrinted("SMS to +15550100: See you at noon", new Runnable() {
            public void run() {
                EmulatorTestSupport.pressSoftButton("SOFT2", PopupMenu.getString(256));
            }
        });
    }

    @Test
    public void finishedDownloadOpensWithThePhonesHandler() throws Exception {
        ImageViewScreen tab = openPage();
        BrowserControllerTest.saveLinkedFile(tab, "http://files.example/report.txt");
        // the download tab: expand its finished group and go down to the file
        assertTrue("no download tab", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // The download tab is current and its queue holds two items.
                return main.getSelectedItem() instanceof BrowserPage && BrowserPage.getQueue().getItemCount() == 2;
            }
        }, WAIT_MS));
        BrowserControllerTest.downTo(-2);
        // the first row, "Развернуть" (L367) on a group, "Открыть" (L8) on a finished file
        EmulatorTestSupport.chooseMenuRow(main, new int[] {171});
        // Moves to the finished file below the expanded group.
        BrowserControllerTest.downTo(3);
        EmulatorTestSupport.assertPrinted("Content handler opens file:///c/report.txt", new Runnable() {
            public void run() {
                EmulatorTestSupport.chooseMenuRow(main, new int[] {171});
            }
        });
        // Opening the file closes the menu.
        assertNull(main.menu);
    }
}
