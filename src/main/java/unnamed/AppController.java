/*
 * Drives the user interface of a MIDP web browser. start() sizes limits to the heap and shows a
 * splash, may wait for notifyLoaded() from another thread, then loads preferences, builds the page
 * list with a home page at index 0, restores the saved session and loads the home page. Every
 * form, list and text box built here uses this object as its listener, so the two commandAction
 * methods route each soft key by matching it against the stored Command fields. Fields carry state
 * from the method that shows a screen to the branch that handles its command: the search field and
 * profile choice, pendingUrl with dialogId, the camera player and snapshot, and the pending page
 * from onPageLoaded() for commitPage(). persistState() and restoreState() share one numbered
 * record layout in the session store, and serializeEntry() and loadState() share a length-prefixed
 * one for a single page.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * One instance listens to both whole screens and single items. A command reaches the right branch
 * only if the same Command object that was added to a screen is the one compared in commandAction,
 * so replacing a field after a screen was built breaks that screen's soft key.
 */
public final class AppController implements CommandListener, ItemCommandListener {

    /**
     * Stays null until start() creates it through SessionController.create, which is why
     * applySettings() checks it before use.
     */
    public SessionController downloader;
    /**
     * Set once by the constructor. It is used for every screen switch, alert and repaint, and it
     * is also cast to Canvas for full-screen mode and repaint.
     */
    public AppContext displayHost;
    /**
     * The open pages. Index 0 is the home page added in start(), so the loops that skip, remove or
     * save pages start at 1 and never touch it.
     */
    public ItemListScreen pageStack;
    /**
     * The instance commands are built in the constructor. The numbers are MIDP Command types (1
     * SCREEN, 2 BACK, 3 CANCEL, 4 OK) followed by a priority, where a lower number ranks higher on
     * the soft keys.
     */
    private Command backCommand;
    private Command editCommand;
    private Command openUrlCommand;
    private Command okCommand;
    private Command callCommand;
    private Command sendCommand;
    private Command editItemCommand;
    private Command deleteCommand;
    private Command reloadCommand;
    // identifies which dialog the external-open command belongs to
    private int dialogId;
    /**
     * The static commands are created in the static initializer, so one object serves every
     * instance. closeCommand is added to the confirm-link form, the phone box, the SMS form and
     * the refresh prompt, and it always returns to the main screen.
     */
    private static Command openExternalCommand;
    private static Command closeCommand;
    /**
     * showConfirmLink() sets this after it shows its form. The openExternalCommand branch hands it
     * to platformRequest while dialogId is 2004.
     */
    private String pendingUrl;
    /**
     * Kept across calls, so showSearchForm() can copy the last query into the new field unless
     * incognito is on.
     */
    private TextField urlField;
    /**
     * The find-in-page box from showEditBox(). The confirm and done branches set it back to null,
     * and editAddressCommand targets it while the view state is 3.
     */
    private TextBox editBox;
    /**
     * An index into both the profile names and the profile prefixes. start() reads it from setting
     * 0x8001e and saveProfile() writes it there.
     */
    private int selectedProfile;
    private static Command saveCommand;
    private Command searchCommand;
    private Command clearCommand;
    private Command favoriteCommand;
    private Command editAddressCommand;
    /**
     * Rebuilt by every showSearchForm(). The save and search branches read its selection.
     */
    private ChoiceGroup profileChoice;
    private Command goCommand;
    private Command stopCommand;
    private Command confirmCommand;
    private Command doneCommand;
    /**
     * The last text sent from the find box. showEditBox() puts it back into the new box.
     */
    private String editedText;
    private SearchScreen navigator;
    private List skinList;
    private Command selectCommand;
    private Command removeSkinCommand;
    /**
     * Static, so a camera form left over from an earlier capture is cleared by the next
     * releaseCamera().
     */
    private static Form snapshotForm;
    /**
     * The bytes of the last good snapshot. Null means there is none, and the save, upload and show
     * branches return early in that case.
     */
    private byte[] snapshotData;
    private Player cameraPlayer;
    private VideoControl videoControl;
    /**
     * Chooses which commands appear after a capture: 1 adds the show and save commands, 2 adds
     * uploadCommand. startCamera(3) leaves it unchanged.
     */
    private int captureMode;
    private static Command retakeCommand;
    private static Command snapshotCommand;
    private static Command useSnapshotCommand;
    private static Command saveSnapshotCommand;
    private static Command uploadSnapshotCommand;
    private static Command uploadCommand;
    public HttpCommunicator memoryCache;
    /**
     * The monitor for the startup handshake. Both start() and notifyLoaded() must synchronize on
     * this same object.
     */
    private Object lock;
    /**
     * Records a notification even when it arrives before start() begins to wait, so that wait
     * cannot miss it. It is written only while the lock is held.
     */
    private boolean loadedNotified;

    /**
     * Only builds commands and sets defaults. The page list, session controller and search screen
     * are created later in start(), so calling other methods before start() has run finds them
     * null.
     */
    public AppController(AppContext displayHost) {
        backCommand = new Command(PopupMenu.getString(1), 2, 1);
        editCommand = new Command(PopupMenu.getString(18), 1, 3);
        openUrlCommand = new Command(PopupMenu.getString(124), 1, 1);
        okCommand = new Command(PopupMenu.getString(0), 1, 1);
        callCommand = new Command(PopupMenu.getString(255), 4, 1);
        sendCommand = new Command(PopupMenu.getString(256), 4, 1);
        editItemCommand = new Command(PopupMenu.getString(18), 1, 3);
        deleteCommand = new Command(PopupMenu.getString(0), 4, 1);
        reloadCommand = new Command(PopupMenu.getString(317), 1, 1);
        dialogId = 0;
        pendingUrl = "";
        selectedProfile = 0;
        searchCommand = new Command(PopupMenu.getString(19), 1, 1);
        clearCommand = new Command(PopupMenu.getString(10), 1, 2);
        favoriteCommand = new Command(PopupMenu.getString(9), 1, 3);
        editAddressCommand = new Command(PopupMenu.getString(18), 1, 4);
        goCommand = new Command(PopupMenu.getString(0), 4, 1);
        stopCommand = new Command(PopupMenu.getString(2), 3, 1);
        confirmCommand = new Command(PopupMenu.getString(1), 2, 1);
        doneCommand = new Command(PopupMenu.getString(0), 4, 0);
        editedText = "";
        selectCommand = new Command(PopupMenu.getString(149), 1, 0);
        removeSkinCommand = new Command(PopupMenu.getString(80), 1, 0);
        new Command(PopupMenu.getString(8), 4, 0);
        // Mode 1 is the default, so the first capture offers the show and save commands.
        captureMode = 1;
        lock = new Object();
        // The brightness levels that cycleGesture() steps through. A stored tint that matches none
        // of them wraps to the last entry.
        gestureCodes = (new byte[] {
            1, 2, 4, 8, 10
        });
        downloadsPage = null;
        infoScreen = null;
        dismissCommand = new Command(PopupMenu.getString(1), 2, 1);
        copyCommand = new Command(PopupMenu.getString(375), 1, 1);
        pendingSave = false;
        pendingTitle = null;
        pendingAddress = null;
        // The hosts the user has accepted, filled from setting 0x10013 by loadRecentUrls().
        // onPageLoaded() compares these ignoring case.
        recentUrls = new Vector(1);
        pendingEntry = null;
        // Visit counts per key, written whole to setting 0x10014 on every change.
        visitCounts = new Hashtable();
        startMode = 0;
        this.displayHost = displayHost;
    }

    /**
     * Runs the whole startup on the calling thread. Any exception ends it quietly at that point.
     * The inner try around the page list setup lets the rest of startup go on even when that part
     * fails.
     */
    public final void start()
    {
        try
        {
            System.currentTimeMillis();
            displayHost.start();
            // The splash is shown and waitForPaint() is called before the slower config load, so
            // the user sees it at once.
            LoadingScreen splashScreen = new LoadingScreen(this, 0);
            displayHost.showScreen(splashScreen, false);
            displayHost.waitForPaint();
            AppConfig.init();
            // Total heap in KB, which decides both the drawing mode and the page limit. For
            // example, 1,048,576 bytes gives 1024, which enables UiDraw because it is above 900
            // and allows 7 pages.
            long l10 = Runtime.getRuntime().totalMemory() / 1024L;
            // A device that is not marked large and has 900 KB or less turns UiDraw off, uses a
            // 1024 image cache and a single thread. A large device keeps the defaults whatever its
            // heap.
            if(AppConfig.largeDevice || l10 > 900L)
            {
                UiDraw.enabled = true;
            } else
            {
                UiDraw.enabled = false;
                Config.imageCacheSize = 1024;
                Config.threadCount = 1;
            }
            // number of pages that may be open at once, by available memory
            if(AppConfig.largeDevice)
            {
                Config.maxPages = 21;
            } else
            if(l10 >= 2048L)
            {
                Config.maxPages = 16;
            } else
            if(l10 >= 1536L)
            {
                Config.maxPages = 11;
            } else
            if(l10 >= 1024L)
            {
                Config.maxPages = 7;
            } else
            if(l10 >= 700L)
            {
                Config.maxPages = 4;
            } else
            {
                // Anything under 700 KB, 640 for example, allows only 3 pages.
                Config.maxPages = 3;
            }
            // The screen size is taken from the display host's clip rectangle, and computeLayout
            // below is fed the same size.
            AppConfig.screenWidth = displayHost.getClipRect().width;
            AppConfig.screenHeight = displayHost.getClipRect().height;
            // Layout modes 1, 2 and 3 set the theme's Y offset to -1, +1 and 0. Any other mode
            // leaves the offset as it is.
            switch(AppConfig.getLayoutMode())
            {
            case 1:
                Theme.setYOffset(-1);
                break;

            case 2:
                Theme.setYOffset(1);
                break;

            case 3:
                Theme.setYOffset(0);
                break;
            default:
                break;
            }
            // When key codes -6 and -7 both map to game action 8 (Canvas.FIRE), those two codes
            // are stored as the left and right key codes. Otherwise the existing values stay.
            if(displayHost.getGameAction(-6) == 8 && displayHost.getGameAction(-7) == 8)
            {
                AppContext.leftKeyCode = -6;
                AppContext.rightKeyCode = -7;
            }
            // The shared HTTP layer gets Config.threadCount threads, which is 1 on low-memory
            // devices, set just above.
            memoryCache = HttpCommunicator.create(Config.threadCount, 10);
            // Layout depends on the screen size and the small font height, so it must come after
            // the screen size is read.
            AppConfig.applyLayout(AppConfig.computeLayout(displayHost.getClipRect().width, displayHost.getClipRect().height, Theme.smallFont.getHeight()));
            if(RecordDatabase.settings().getInt(0x10003) == 0)
            {
                LoadingScreen connectionScreen = new LoadingScreen(this, 2);
                displayHost.showScreen(connectionScreen, false);
                // Blocks startup until notifyLoaded() has run, also when it ran before this wait
                // began. This wait happens only while setting 0x10003 reads 0.
                synchronized(lock)
                {
                    try
                    {
                        while(!loadedNotified)
                            lock.wait();
                    }
                    catch(InterruptedException e) { }
                }
                // Stops the screen's repaint ticker (PollingTask).
                connectionScreen.finishLoading(false);
            }
            Navigator.startSession();
            Navigator.startSession();
            final HttpCommunicator cache = memoryCache;
            final AppController browserController = this;
            try
            {
                // Must run before the page list is built, because it sets
                // AppConfig.startWithBookmarks, which is read just below, and applySettings() uses
                // the scale and flags it loads.
                loadPreferences();
                browserController.selectedProfile = RecordDatabase.settings().getInt(0x8001e);
                browserController.pageStack = new ItemListScreen(browserController.displayHost);
                // Starting with bookmarks chooses full screen and display mode 1. Otherwise
                // display mode 2 is used.
                if(AppConfig.startWithBookmarks)
                {
                    pageStack.fullScreenChosen = true;
                    pageStack.displayMode = 1;
                }else
                {
                    pageStack.displayMode = 2;
                }
                browserController.pageStack.controller = browserController;
                // Created after pageStack exists, so the applySettings() call that follows finds
                // both pageStack and the downloader.
                browserController.downloader = SessionController.create(browserController.displayHost, cache, browserController);
                browserController.applySettings();
                // This page becomes index 0. It is marked as the home page, and loadHomepage()
                // later fills it.
                final ImageViewScreen entry = new ImageViewScreen(PopupMenu.getString(42), browserController);
                browserController.pageStack.addItem(entry);
                entry.viewer.setHomePage(true);
                browserController.pageStack.setSelectMode(false);
                browserController.pageStack.selectItem(0);
                browserController.navigator = new SearchScreen(browserController);
            }
            catch(Exception ex) {}

            // Restores the skin that selectSkin() stored under setting 0x10002.
            Theme.setMode(RecordDatabase.settings().getInt(0x10002));
            // The brightness that setZoom() stored. A value of zero or less is replaced with 10
            // below, before applyZoom() uses it.
            AppConfig.colorTint = (byte)RecordDatabase.settings().getInt(0x10005);
            char[] pathChars;
            // The download folder is replaced only when a non-empty path is stored.
            if((pathChars = RecordDatabase.settings().getChars(0x80016)) != null && pathChars.length > 0)
                FilePickerScreen.downloadPath = new String(pathChars);
            if(AppConfig.colorTint <= 0)
                AppConfig.colorTint = 10;
            applyZoom(AppConfig.colorTint);

            // Accepted hosts are loaded before any page can report a load to onPageLoaded().
            loadRecentUrls();
            restoreState();
            // restoreState() has already added the saved pages after index 0, and this fills the
            // home page itself.
            loadHomepage(null);
            downloader.stop();
            // The splash stays up for at least its minimum time, then its repaint ticker stops;
            // the start shows the main screen after start returns.
            splashScreen.finishLoading(false);
            // Static, so other classes can tell that startup ran to this point.
            startupDone = true;
            // Created here, so the first showInfoScreen() calls resume() rather than creating a
            // new screen.
            infoScreen = new InfoScreen(displayHost);
        }
        catch(Exception exception)
        {
        }
    }

    public final void notifyLoaded()
    {
        // Wakes the startup thread parked in start(). It must synchronize on the same lock
        // object, or notifyAll throws IllegalMonitorStateException.
        synchronized(lock)
        {
            loadedNotified = true;
            lock.notifyAll();
        }
    }

    /**
     * abyte0 is the page record and abyte1 the history record, the reverse of the order they are
     * written in, and both callers pass them swapped to match. restoreState() passes flag true, so
     * the selection is set once at the end from the saved index. The method always returns true.
     */
    private boolean insertPage(byte abyte0[], byte abyte1[], boolean flag)
    {
        ImageViewScreen imageviewscreen = new ImageViewScreen(PopupMenu.getString(20), this);
        pageStack.addItem(imageviewscreen);
        imageviewscreen.viewer.restoreTab(abyte0, abyte1);
        // The new page is last, so count minus one selects it.
        if(!flag)
            pageStack.selectItem(pageStack.getItemCount() - 1);
        return true;
    }

    // session record layout: 1 = flag, 2 = page count, 3 = selected page, then page entries, then history
    private void restoreState()
    {
        // Reads what persistState() wrote. Any exception stops restoring the remaining records,
        // and the finally block releases the session store either way.
        try
        {
            RecordDatabase db = RecordDatabase.session();
            byte[] restoreBuffer;
            int restoreIndex = 1;

            restoreBuffer = db.getBytes(restoreIndex++);
            // Record 1 holds the show-images flag as one byte, where 1 means true.
            showImages = restoreBuffer[0] == 1;
            restoreBuffer = RecordDatabase.session().getBytes(restoreIndex++);
            // Record 2 is the page count and record 3 the selected index. With 2 pages and
            // selection 1, the pages occupy records 4 and 5, then 6 and 7, and the navigator data
            // is record 8.
            int i = restoreBuffer[0];
            restoreBuffer = RecordDatabase.session().getBytes(restoreIndex++);
            int j = restoreBuffer[0];

            for(int k = 0; k < i; k++)
            {
                try
                {
                    // The index advances even when a read throws, because the increment happens
                    // while the argument is evaluated. A failing page therefore does not shift the
                    // records of later pages.
                    byte abyte3[] = RecordDatabase.session().getBytes(restoreIndex++);
                    byte abyte4[] = RecordDatabase.session().getBytes(restoreIndex++);
                    // A page with no page record is skipped. Its two indexes are still used up.
                    if(abyte4 != null)
                        insertPage(abyte4, abyte3, true);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            byte abyte2[];
            abyte2 = RecordDatabase.session().getBytes(restoreIndex);
            if(abyte2 != null)
            {
                Navigator.restoreResources(abyte2);
            }
            // Index 0 is the home page, which needs no extra steps. Any other saved selection
            // turns on select mode, disables the skin and switches to display mode 3 unless mode 1
            // is active.
            if(j != 0)
            {
                pageStack.selectItem(j);
                pageStack.selectMode = true;
                Navigator.getSkin().setEnabled(false);
                if(1 != pageStack.displayMode)
                    pageStack.displayMode = 3;
            }
        }catch(Exception e)
        {
        }
        finally
        {
            RecordDatabase.session().release();
        }
    }

    /**
     * Opens one page from a blob made by serializeEntry(): three blocks of history, page and
     * navigator data, each preceded by an int length.
     */
    public final void loadState(byte[] stateBytes)
    {
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        byte abyte1[];
        byte abyte2[];
        byte abyte3[];

        bytearrayinputstream = new ByteArrayInputStream(stateBytes);
        datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            int i = datainputstream.readInt();
            abyte1 = new byte[i];
            datainputstream.read(abyte1);

            int j = datainputstream.readInt();
            abyte2 = new byte[j];
            datainputstream.read(abyte2);

            int size = datainputstream.readInt();
            abyte3 = new byte[size];
            datainputstream.read(abyte3);

            // At the page limit nothing is added, and the too-many-pages alert becomes the page
            // list's menu.
            if(pageStack.getItemCount() >= Config.maxPages)
            {
                ((PageView)pageStack).menu = new AlertScreen(displayHost, PopupMenu.getString(96), 3, ERROR_TOO_MANY_PAGES, true);
            } else
            {
                // The page is selected because the last argument is false. The navigator data is
                // restored only when its block is not empty.
                insertPage(abyte2, abyte1, false);
                if(abyte3.length > 0)
                {
                    Navigator.restoreResources(abyte3);
                }
                // Leaves the same view state as restoreState() does after a restored selection.
                pageStack.selectMode = true;
                Navigator.getSkin().setEnabled(false);
                if(1 != pageStack.displayMode)
                    pageStack.displayMode = 3;
            }
        }
        catch(Exception exception)
        {
        }
        finally
        {
            // The streams are closed even when parsing failed. A failed close is only printed.
            try
            {
                datainputstream.close();
                bytearrayinputstream.close();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
    }

    /**
     * Builds the blob that loadState() reads: history bytes, page bytes and the navigator's
     * pending data, each preceded by its length. A missing history or page block is written as
     * length -1 with no bytes.
     */
    public final byte[] serializeEntry(int i)
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            ImageViewScreen imageviewscreen = pageStack.getItem(i);
            try
            {
                // A failure in either page block is caught here, so the navigator block below is
                // still written.
                byte abyte0[] = imageviewscreen.viewer.serializeHistory(false);
                if(abyte0 != null)
                {
                    dataoutputstream.writeInt(abyte0.length);
                    dataoutputstream.write(abyte0);
                }
                else
                {
                    dataoutputstream.writeInt(-1);
                }
                byte abyte1[] = imageviewscreen.viewer.serializePage();
                if(abyte1 != null)
                {
                    dataoutputstream.writeInt(abyte1.length);
                    dataoutputstream.write(abyte1);
                }
                else
                {
                    dataoutputstream.writeInt(-1);
                }
            }
            catch(Exception exception) { }
            // Written for every call, even when the page part failed. An exception here is only
            // printed, and whatever was written so far is returned.
            byte[] abyte0 = Navigator.getInstance().serializePending(false);
            dataoutputstream.writeInt(abyte0.length);
            dataoutputstream.write(abyte0);
            dataoutputstream.flush();
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Saves every store and the open pages. exitApp() calls it just before notifyDestroyed(). The
     * display host is stopped before the stores are saved.
     */
    public final void persistState()
    {
        try {
            // A failure while releasing the session is ignored, so the saves below still run.
            Navigator.releaseSession();
        } catch(Exception exception3) {
        }

        BrowserPage.saveEntries();
        if(displayHost != null)
            displayHost.stop();
        RecordDatabase.skins().save();
        RecordDatabase.cache().save();
        RecordDatabase.history().save();
        RecordDatabase.settings().save();
        CookieStore.getInstance().save();
        RecordDatabase.bookmarks().save();
        final AppController browserController = this;
        try
        {
            RecordDatabase db = RecordDatabase.session();
            int item = 1;
            // Record 1 is always written, so restoreState() can read the flag even when no pages
            // were saved.
            byte[] imageFlag = new byte[1];
            imageFlag[0] = (byte)(showImages ? 1 : 0);
            db.putBytes(item, imageFlag);
            item++;
            // Pages are saved when pendingSave is set, or when images are shown and incognito is
            // off. Because && binds tighter than ||, pendingSave alone is enough.
            if(pendingSave || showImages && !AppConfig.incognito)
            {
                // insertAt starts as the number of pages after the home page and ends as the
                // number that will be saved.
                int originCount = browserController.pageStack.getItemCount();
                int selectedIndex = browserController.pageStack.getSelectedIndex();
                int insertAt = originCount - 1;
                if(originCount > 1)
                {
                    // When the downloads page is selected, the home page is restored as the
                    // selection, because that page is dropped below.
                    if(browserController.pageStack.getSelectedItem() instanceof BrowserPage)
                    {
                        selectedIndex = 0;
                    }
                    // drop the downloads page and pages without an address
                    for(int i = 1; i < originCount; i++)
                    {
                        ImageViewScreen entry = browserController.pageStack.getItem(i);
                        if(entry instanceof BrowserPage
                                || entry.viewer == null || entry.viewer.currentPage == null || entry.viewer.currentPage.url == null)
                        {
                            // Removing a page shifts the later ones down, so i-- checks the same
                            // index again. For pages [home, A, downloads, B] with B selected at 3,
                            // removing index 2 leaves selection 2, count 3 and insertAt 2.
                            browserController.pageStack.removeItem(i);
                            if(selectedIndex > i)
                                selectedIndex--;
                            originCount--;
                            insertAt--;
                            i--;
                        }
                    }
                }
                // With no pages left after the home page, only record 1 is written in this call.
                if(insertAt > 0)
                {
                    // The count fits in one byte, because Config.maxPages is at most 21.
                    db.putBytes(item++, new byte[] {
                        (byte)insertAt
                    });
                    db.putBytes(item++, new byte[] {
                        (byte)selectedIndex
                    });
                    // Writes the history record before the title record for each page, the order
                    // restoreState() expects. Each page keeps its two indexes even when a record
                    // is null or fails, so later indexes stay in step with that reader.
                    for(int k = 1; k < originCount; k++)
                    {
                        if(browserController.pageStack.getItem(k) instanceof ImageViewScreen)
                        {
                            int pageItem = item;
                            item += 2;
                            try
                            {
                                ImageViewScreen browserEntry = browserController.pageStack.getItem(k);
                                byte[] url = browserEntry.viewer.serializeHistory(true);
                                if(url != null)
                                {
                                    db.putBytes(pageItem, url);
                                }
                                byte title[] = browserEntry.viewer.serializePage();
                                if(title != null)
                                    db.putBytes(pageItem + 1, title);
                            }
                            catch(Exception exception) { }
                        }
                    }
                    // Written at the first index after the last page pair, which is where
                    // restoreState() reads the navigator data.
                    byte navigatorHistory[] = Navigator.getInstance().serializePending(true);
                    db.putBytes(item, navigatorHistory);
                }
            }
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
        catch(Error error2)
        {
            error2.printStackTrace();
        }
        Navigator.setMode(2);
        // The session store is saved last, after all of its records have been put.
        RecordDatabase.session().save();
    }

    /**
     * Builds a new search form on each call, with the query field, an exclusive profile choice and
     * the search commands.
     */
    public final void showSearchForm()
    {
        String profileNames[] = AppConfig.getProfileNames("0");
        profileChoice = new ChoiceGroup("", 1, profileNames, null);
        // The stored profile is preselected only when it is within the current list of names.
        if(selectedProfile < profileNames.length)
            profileChoice.setSelectedIndex(selectedProfile, true);
        String url;
        // The earlier query is carried over, or the field starts empty when there was no earlier
        // form or incognito is on.
        if(urlField == null)
            url = "";
        else
        {
            if(!AppConfig.incognito)
                url = urlField.getString();
            else
                url = "";
        }
        Form form = new Form(PopupMenu.getString(19));
        // Holds at most 30 characters. Constraint 0 is TextField.ANY.
        urlField = new TextField(PopupMenu.getString(26), url, 30, 0);
        form.append(urlField);
        form.append(profileChoice);
        form.addCommand(saveCommand);
        form.addCommand(searchCommand);
        form.addCommand(favoriteCommand);
        // The recent-items command is added only when items exist. The favourite branch adds it
        // once an item has been stored.
        if(RecentItemsMenu.getInstance().hasItems())
            form.addCommand(editAddressCommand);
        form.addCommand(clearCommand);
        form.setCommandListener(this);
        displayHost.showScreen(form, true);
    }

    /**
     * The search form with s as its query, for a search on selected text. Text longer than the
     * field is cut to fit.
     */
    public final void showSearchFor(String s)
    {
        showSearchForm();
        if(s != null)
        {
            // For example, a 45-character selection is cut to its first 30 characters, the field's
            // maximum.
            if(s.length() > urlField.getMaxSize())
                s = s.substring(0, urlField.getMaxSize());
            urlField.setString(s);
        }
    }

    /**
     * Shows a two-button confirmation for opening s outside the browser. The address is kept until
     * the user answers.
     */
    public final void showConfirmLink(String s)
    {
        String s1 = PopupMenu.getString(27);
        String s2 = PopupMenu.getString(28);
        int i = 2004;
        String s3 = s2;
        String s4 = s1;
        Form form;
        (form = new Form(s4)).addCommand(openExternalCommand);
        form.addCommand(closeCommand);
        form.append(s3);
        form.setCommandListener(this);
        // 2004 is the only dialog id that the openExternalCommand branch acts on.
        dialogId = i;
        displayHost.showScreen(form, true);
        // Set after the form is shown, but before any command can be handled, because commands
        // arrive as later UI events.
        pendingUrl = s;
    }

    /**
     * flag true opens s in a background page: a new page is inserted after the current one, but
     * the current page stays selected. Returns false at the page limit, after the alert has been
     * shown.
     */
    public final boolean openUrl(String s, boolean flag)
    {
        boolean flag1;
        if(!(flag1 = addNewPage(flag)))
            return false;

        ImageViewScreen imageviewscreen = pageStack.getSelectedItem();
        // In the background case the new page sits at currentIndex + 1, just after the
        // still-selected page.
        if(flag)
            imageviewscreen = pageStack.getItem(pageStack.currentIndex + 1);
        String s1 = UrlCache.withScheme(s, "http://");
        imageviewscreen.viewer.load(s1);
        return true;
    }

    /**
     * Inserts an empty page right after the current one. With 3 pages and the current page at 1,
     * the new page goes to 2. flag false also selects it and switches to display mode 3 unless
     * mode 1 is active.
     */
    public final boolean addNewPage(boolean flag)
    {
        int i;
        if((i = pageStack.getItemCount()) >= Config.maxPages)
        {
            ((PageView)pageStack).menu = new AlertScreen(displayHost, PopupMenu.getString(96), 3, ERROR_TOO_MANY_PAGES, true);
            return false;
        }
        else
        {
            ImageViewScreen imageviewscreen = new ImageViewScreen(PopupMenu.getString(20), this);
            int j = pageStack.currentIndex + 1;
            pageStack.insertItem(imageviewscreen, j);
            // A background page is inserted but not selected, so the display mode stays as it is.
            if(!flag)
            {
                pageStack.selectItem(j);
                if(1 != pageStack.displayMode)
                    pageStack.setDisplayMode(3);
            }
            return true;
        }
    }

    public final void commandAction(Command command, Item item)
    {
        // editCommand and editItemCommand share a label, so they are told apart by identity
        // through equals. editItemCommand always opens the menu for messageField, whatever item was
        // used.
        if(command.equals(editCommand))
        {
            if(item instanceof TextField)
                RecentItemsMenu.getInstance().show(item, this);
            return;
        } if(command.equals(editItemCommand))
            if(item instanceof TextField)
                RecentItemsMenu.getInstance().show(messageField, this);
    }

    /**
     * Each branch checks one command, handles it and returns, so only the first match runs.
     * Branches that read a screen's field assume that screen's command triggered them.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Besides returning to the main screen, closing clears any alert menu on the page list and
        // repaints.
        if(command.equals(closeCommand))
        {
            displayHost.showMainScreen();
            ((PageView)pageStack).menu = null;
            displayHost.repaintClip();
            return;
        }
        if(command.equals(editCommand))
        {
            if(displayable instanceof TextBox)
                RecentItemsMenu.getInstance().show(displayable, this);
            return;
        }
        if(command.equals(openExternalCommand))
        {
            // Only dialog 2004 opens pendingUrl. If the platform refuses the request, the dialog
            // stays on screen.
            switch (dialogId)
            {
            case 2004:
                try
                {
                    displayHost.getMidlet().platformRequest(pendingUrl);
                    displayHost.showMainScreen();
                    displayHost.repaintClip();
                }
                catch(ConnectionNotFoundException connectionnotfoundexception) { }
                break;
            }
            return;
        }
        // Stores the chosen profile without searching.
        if(command.equals(saveCommand))
        {
            saveProfile(profileChoice.getSelectedIndex());
            displayHost.showMainScreen();
            return;
        }
        if(command.equals(searchCommand))
        {
            if(urlField != null)
            {
                String strVal = urlField.getString();
                // An empty query shows an info alert and leaves the form open.
                if(strVal == null || strVal.length() <= 0)
                {
                    Alert alert = new Alert(PopupMenu.getString(60), PopupMenu.getString(66), null, AlertType.INFO);
                    displayHost.showAlert(alert);
                } else
                {
                    // The profile is saved before opening, because search() reads
                    // selectedProfile to pick the prefix.
                    saveProfile(profileChoice.getSelectedIndex());
                    displayHost.showMainScreen();
                    search(strVal);
                }
            }
            return;
        }
        if(command.equals(clearCommand))
        {
            if(urlField != null)
            {
                urlField.setString("");
            }
            return;
        }
        // Stores the current query as a recent item and adds the recent-items command to this
        // screen. MIDP ignores adding a command the screen already has.
        if(command.equals(favoriteCommand))
        {
            if(urlField != null)
            {
                final String tmppUrl = urlField.getString();
                if(tmppUrl != null && tmppUrl.length() > 0)
                {
                    RecentItemsMenu.getInstance().addItem(tmppUrl);
                }
                displayable.addCommand(editAddressCommand);
            }
            return;
        }
        if(command.equals(editAddressCommand))
        {
            // While the page list's view state is 3, the recent-items menu fills the find box.
            // Otherwise it fills the search field.
            if(ItemListScreen.getViewState() != 3)
            {
                if(urlField != null)
                {
                    RecentItemsMenu.getInstance().show(urlField, this);
                }
            }
            else
            {
                if(editBox != null)
                {
                    RecentItemsMenu.getInstance().show(editBox, this);
                }
            }
            return;
        }
        if(command.equals(backCommand))
        {
            displayHost.showMainScreen();
            return;
        }
        if(command.equals(openUrlCommand))
        {
            openUrl(AppConfig.getServiceUrl("6"), false);
            displayHost.showMainScreen();
            return;
        }
        // When the session controller reports a secure redirect, this exits the application.
        // Otherwise it only returns to the main screen.
        if(command == stopCommand)
        {
            if(downloader.isSecureRedirect())
            {
                exitApp();
                return;
            }
            else
            {
                displayHost.showMainScreen();
                return;
            }
        }
        // Opens the redirect address outside the browser and exits. Without an address it only
        // returns to the main screen. If the platform refuses, the application keeps running.
        if(command == goCommand)
        {
            String s5;
            if((s5 = downloader.getRedirectUrl()) == null)
            {
                displayHost.showMainScreen();
                return;
            }   else
            {
                try
                {
                    if(s5.indexOf("://") < 0)
                    {
                        s5 = (new StringBuffer()).append("http://").append(s5).toString();
                    }
                    s5 = UrlCache.encodeQuery(s5, true);
                    displayHost.getMidlet().platformRequest(s5);
                    exitApp();
                    return;
                }
                catch(ConnectionNotFoundException connectionnotfoundexception1) {}
            }
            return;
        }
        // Applies the chosen list index as the skin and shows status message 18.
        if(command.equals(selectCommand))
        {
            selectSkin(skinList.getSelectedIndex());
            displayHost.showMainScreen();
            UiDraw.showStatus((byte)18, 1);
            return;
        }
        if(command.equals(okCommand))
        {
            // This branch assumes the current screen is the timer text box from showRefreshPrompt().
            String s6 = ((TextBox)displayable).getString();
            if(s6 != null && s6.length() > 0)
            {
                try
                {
                    int i1;
                    // Values below 20 show a 2-second alert and keep the box. "15" is refused,
                    // while the default "30" starts a 30 timer on the selected page. Input that is
                    // not a number throws in parseInt, so nothing happens.
                    if((i1 = Integer.parseInt(s6)) < 20)
                    {
                        Alert alert3;
                        (alert3 = new Alert("")).setString(PopupMenu.getString(229));
                        alert3.setTimeout(2000);
                        displayHost.showScreen(alert3, false);
                        return;
                    }
                    // The timer belongs to the page selected at the moment OK is pressed.
                    pageStack.getSelectedItem().viewer.startTimer(i1);
                    displayHost.showMainScreen();
                }
                catch(Exception exception6) { }
            }
            return;
        }
        if(command.equals(callCommand))
        {
            try
            {
                displayHost.showMainScreen();
                String s1;
                // The number is dialled as "tel:" plus the text through platformRequest. An empty
                // box shows a 2-second message instead.
                if((s1 = telephoneBox.getString()) != null && s1.length() > 0)
                {
                    s1 = (new StringBuffer()).append("tel:").append(s1).toString();
                    displayHost.getMidlet().platformRequest(s1);
                } else
                    UiDraw.showMessage(PopupMenu.getString(287), 2000L);
            }
            catch(ConnectionNotFoundException connectionnotfoundexception)
            {
                return;
            }
            return;
        }
        // Reads both SMS fields and sends them on a background thread, so the UI does not wait.
        if(command.equals(sendCommand))
        {
            displayHost.showMainScreen();
            sendSms(numberField.getString(), messageField.getString(), this);
            return;
        }
        if(command.equals(removeSkinCommand))
        {
            int selected = skinList.getSelectedIndex();
            Alert obj;
            // The first two list entries are the fixed ones added by fillSkinList(), so they
            // only get an info alert and cannot be deleted.
            if(selected < 2)
                obj = new Alert(PopupMenu.getString(62), PopupMenu.getString(308), null, AlertType.INFO);
            else
            {
                // The warning text for the current skin differs from the one for other skins. Both
                // alerts offer delete and back.
                String s9 = selected == Theme.getCurrentMode() ? PopupMenu.getString(310) : PopupMenu.getString(309);
                Alert alert7;
                (alert7 = new Alert(PopupMenu.getString(62), s9, null, AlertType.ERROR)).addCommand(deleteCommand);
                alert7.addCommand(backCommand);
                alert7.setCommandListener(this);
                obj = alert7;
            }
            displayHost.showAlert(obj);
            return;
        }
        // deleteCommand appears only on the alert from the remove branch, so the skin list still
        // holds the entry chosen there. The list is refilled only when the slot was removed.
        if(command.equals(deleteCommand))
        {
            if(Theme.removeSlot(skinList.getSelectedIndex()))
                fillSkinList();
            displayHost.showMainScreen();
            return;
        }
        // Opens Config.licenseUrl in a new page. This command sits on the license form.
        if(command.equals(reloadCommand))
        {
            openUrl(Config.licenseUrl, false);
            displayHost.showMainScreen();
            return;
        }
        // Ignored unless startCamera() got a video control.
        if(command.equals(snapshotCommand))
        {
            if(this.videoControl != null)
            {
                takeSnapshot();
            }
            return;
        }
        // Restarts the camera with mode 3, so the previous capture mode is kept.
        if(command.equals(useSnapshotCommand))
        {
            startCamera(3);
            return;
        }
        // Sends the snapshot to Config.uploadUrl in a new page, then closes the camera. Running
        // out of memory restores full screen and shows a toast instead.
        if(command.equals(saveSnapshotCommand))
        {
            if(snapshotData == null)
                return;
            try
            {
                sendForm(null, Config.uploadUrl, snapshotData, 0);
                displayHost.showMainScreen();
                releaseCamera();
                return;
            }
            catch(OutOfMemoryError outofmemoryerror)
            {
                ((Canvas)displayHost).setFullScreenMode(true);
                displayHost.showMainScreen();
                releaseCamera();
                pageStack.showToast(PopupMenu.getString(328), false);
            }
            return;
        }
        // Closes the camera and drops any snapshot without using it.
        if(command.equals(retakeCommand))
        {
            displayHost.showMainScreen();
            releaseCamera();
            return;
        }
        // Shows the snapshot on the page list under a name derived from its bytes, then closes the
        // camera.
        if(command.equals(uploadSnapshotCommand))
        {
            if(this.snapshotData == null)
                return;
            displayHost.showMainScreen();
            pageStack.showImage(snapshotName(snapshotData), snapshotData);
            releaseCamera();
            return;
        }
        // Hands the snapshot to the selected page, if there is one, then closes the camera.
        if(command.equals(uploadCommand))
        {
            if(snapshotData == null)
                return;
            ImageViewScreen itemviewscreen = pageStack.getSelectedItem();
            if(itemviewscreen != null)
                itemviewscreen.loadBytes(snapshotName(snapshotData), snapshotData);
            displayHost.showMainScreen();
            releaseCamera();
            return;
        }
        // Closes the find box without searching. The skin is enabled again unless select mode is
        // on, and the view state is reset to 0.
        if(command.equals(confirmCommand))
        {
            Skin theme;
            theme = Navigator.getSkin();
            theme.setEnabled(!pageStack.selectMode);
            pageStack.setViewState((byte)0);
            editBox = null;
            displayHost.showMainScreen();
            displayHost.repaintClip();
            return;
        }
        // The entered text is kept in editedText for the next showEditBox(), even when it is
        // empty.
        if(command.equals(doneCommand))
        {
            editedText = editBox.getString();
            ImageViewScreen entry = pageStack.getSelectedItem();
            BrowserController viewer;
            viewer = entry.viewer;
            // An empty text leaves the find box open and editBox set.
            if("".equals(editedText))
                return;
            viewer.findInPage(editedText);
            editBox = null;
            displayHost.showMainScreen();
            return;
        }
        if(command.equals(dismissCommand))
        {
            displayHost.showMainScreen();
            return;
        }
        // Copies the current page's address, without the page prefix, into the recent items.
        // Nothing happens when the page has no document name.
        if(command.equals(copyCommand))
        {
            String ss;
            if((ss = pageStack.getSelectedItem().viewer.getDocumentName()) == null)
            {
                return;
            }

            ss = UrlCache.stripPagePrefix(ss);
            RecentItemsMenu.getInstance().addItem(ss);
            displayHost.showMainScreen();
            pageStack.showToast(PopupMenu.getString(268), false);
        }
    }

    /**
     * Writes setting 0x8001e only when the choice changed, so repeated searches with the same
     * profile cause no store write.
     */
    private void saveProfile(int i)
    {
        if(selectedProfile != i)
        {
            selectedProfile = i;
            RecordDatabase.settings().putInt(0x8001e, selectedProfile);
        }
    }

    /**
     * State must be saved before notifyDestroyed(), because the MIDlet may be stopped right after
     * that call.
     */
    public final void exitApp()
    {
        persistState();
        displayHost.getMidlet().notifyDestroyed();
    }

    /**
     * Pushes the AppConfig values for scale, status bar, cache and font into the skin, navigator
     * and drawing code, then lays the pages out again and repaints.
     */
    public final void applySettings()
    {
        AppController controller;
        controller = this;
        Skin theme;
        theme = Navigator.getSkin();
        theme.setThickness(AppConfig.defaultScale);

        Navigator.setStatusBarShown(AppConfig.showStatusBar);
        Navigator.setCacheEnabled(AppConfig.useCache);
        UiDraw.applyFont(Theme.getActiveFont());
        controller.pageStack.relayout();
        controller.displayHost.repaintClip();
        // The session controller is called only once it exists; during start() this runs right
        // after it is created.
        if(controller.downloader != null)
            controller.downloader.goBack();
    }

    /**
     * The text is a fixed name and version followed by string 120. openUrlCommand on this form
     * opens service URL "6".
     */
    public final void showAboutForm()
    {
        Form form = new Form(PopupMenu.getString(119));
        form.append((new StringBuffer()).append("PocketView 2.5.0.72").append(PopupMenu.getString(120)).toString());
        form.addCommand(backCommand);
        form.addCommand(openUrlCommand);
        form.setCommandListener(this);
        displayHost.showScreen(form, true);
    }

    /**
     * Offers go and stop. Go opens the redirect address outside and exits, while stop exits only
     * when the redirect is secure.
     */
    public final void showHelp()
    {
        Form form = new Form(PopupMenu.getString(62));
        form.addCommand(goCommand);
        form.addCommand(stopCommand);
        form.append(PopupMenu.getString(63));
        form.setCommandListener(this);
        displayHost.showScreen(form, false);
    }

    /**
     * The confirm key of the upgrade alerts (ERROR_STORAGE, ERROR_LOW_MEMORY): the same as the go
     * command of showHelp(), which opens the address of the new version and exits, or only returns
     * to the main screen when no address is known.
     */
    public final void retryConnection()
    {
        commandAction(goCommand, (Displayable)null);
    }

    /**
     * Loads the home page into page 0. A null or empty argument falls back to the default home
     * page bytes.
     */
    public final void loadHomepage(byte[] abyte0)
    {
        Hashtable hashtable;

        DataBuffer reader;
        BrowserController viewer;
        viewer = pageStack.getItem(0).viewer;
        if(abyte0 == null || abyte0.length <= 0)
            abyte0 = AppConfig.getDefaultHomepage();
        // Seeded with Integer 0 mapped to an empty array before it is passed to readHashtable as
        // the starting table.
        hashtable = new Hashtable();
        byte abyte1[] = new byte[0];
        Integer integer1 = new Integer(0);
        hashtable.put(integer1, abyte1);
        byte[] homepageRecord;
        // Only when record 1 of store "db5i" exists are its entries pushed to the request manager.
        // A read error is printed, and the home page still loads.
        if((homepageRecord = RecordDatabase.readFirstRecord("db5i", 1)) != null)
        {
            reader = new DataBuffer(homepageRecord, 0);
            Hashtable entries;
            try
            {
                entries = reader.readHashtable(hashtable, 0, false);
                pushHomepageData(entries);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        viewer.loadHomepage(abyte0);
    }

    /**
     * Shows the alert as the page list's menu rather than as a separate screen.
     */
    public final void showErrorPage(String s, int i, int j)
    {
        ((PageView)pageStack).menu = new AlertScreen(displayHost, s, i, j, true);
    }

    /**
     * An implicit list (type 3) with selectCommand as its select command, so choosing an entry
     * applies it directly.
     */
    public final void showSkinList()
    {
        skinList = new List(PopupMenu.getString(296), 3);
        fillSkinList();
        skinList.setSelectedIndex(Theme.getCurrentMode(), true);
        skinList.addCommand(selectCommand);
        skinList.addCommand(removeSkinCommand);
        skinList.addCommand(backCommand);
        skinList.setCommandListener(this);
        skinList.setSelectCommand(selectCommand);
        displayHost.showScreen(skinList, true);
    }

    /**
     * Synchronized, so two callers cannot interleave the read of the current mode and the store
     * write.
     */
    public final synchronized void selectSkin(int i)
    {
        int j;
        // -1 asks for the theme's next slot instead of a given index.
        if(i == -1)
            j = Theme.nextSlot();
        else
            j = i;
        int k = Theme.getCurrentMode();
        Theme.setMode(j);
        // Setting 0x10002 is written only when the mode actually changed.
        if(k != j)
        {
            RecordDatabase.settings().putInt(0x10002, j);
        }
    }

    public final void showLicense()
    {
        Form form = new Form(PopupMenu.getString(114));
        form.append(PopupMenu.getString(125));
        form.addCommand(backCommand);
        form.addCommand(reloadCommand);
        form.setCommandListener(this);
        displayHost.showScreen(form, true);
    }

    public final void showProgress()
    {
        LoadingScreen progressTask = new LoadingScreen(this, 1);
        displayHost.showScreen(progressTask, true);
    }

    /**
     * optionsShown is static and set each time the options screen is opened.
     */
    public final void showOptions()
    {
        SettingsScreen settingsScreen = new SettingsScreen(this);
        optionsShown = true;
        settingsScreen.show();
    }

    /**
     * The argument is not used. The history screen is always opened with mode 1.
     */
    public final void startSync(int i)
    {
        HistoryScreen bookmarkscreen = new HistoryScreen(this, 1, (byte)1, null);
        bookmarkscreen.onOpen();
    }

    public final void startLogin(String s, String s1)
    {
        DataCleaner datacleaner = new DataCleaner(this, (byte)0);
        datacleaner.openEntryEditor(s, s1);
    }

    public final void showReminders()
    {
        SettingsScreen settingsScreen = new SettingsScreen(this);
        remindersShown = true;
        settingsScreen.showReminders();
    }

    public final void startBackup()
    {
        SettingsScreen settingsScreen = new SettingsScreen(this);
        settingsScreen.resetState();
    }

    public final void startBrowse()
    {
        DataCleaner datacleaner = new DataCleaner(this, (byte)0);
        datacleaner.layoutScreen();
    }

    /**
     * The argument is not used. The downloads page opens without adding an entry.
     */
    public final void showDownloadsPage(int i)
    {
        openDownloadsPage(null);
    }

    /**
     * Shows the downloads page and, when a downloader is given, adds it there. The loop stops at
     * index 1, so page 0 is never taken as the downloads page.
     */
    public final void openDownloadsPage(FileDownloader fileDownloader)
    {
        int itemCount = pageStack.getItemCount();
        ImageViewScreen imageviewscreen;
        int i = -1;
        int j;
        // find the last downloads page, if one is open
        for(j = pageStack.getItemCount() - 1; j > 0; j--)
        {
            ImageViewScreen imageviewscreen1 = pageStack.getItem(j);
            if(imageviewscreen1 instanceof BrowserPage)
            {
                i = j;
                break;
            }
        }

        if(i >= 0)
        {
            imageviewscreen = pageStack.getItem(i);
            if(fileDownloader != null)
            {
                // While busy, the entry goes to the cached downloadsPage only if the queue has room,
                // otherwise a limit alert is shown. The page is not selected in either case.
                if(BrowserPage.isFull())
                {
                    if(BrowserPage.canAdd())
                        downloadsPage.addEntry(fileDownloader);
                    else
                        ((PageView)pageStack).menu = new AlertScreen(displayHost, PopupMenu.getString(357), 2, ERROR_PAGE_LIMIT, true);
                    return;
                }
                ((BrowserPage)imageviewscreen).addEntry(fileDownloader);
            }
            pageStack.selectItem(i);
            return;
        }
        // The BrowserPage is created once and kept, so later openings insert the same instance
        // again at the end of the list.
        if(downloadsPage == null)
            downloadsPage = new BrowserPage(this, PopupMenu.getString(346), pageStack);
        pageStack.insertItem(downloadsPage, itemCount);
        pageStack.selectItem(itemCount);
        // Display mode 3 is set only when the page was opened without a new download.
        if(fileDownloader == null)
            if(1 != pageStack.displayMode)
                pageStack.setDisplayMode(3);

        // When the queue is not full, the entry is always added. When it is full, it is added only
        // if canAdd() allows it, and otherwise the limit alert is shown.
        if(fileDownloader != null)
        {
            if(!BrowserPage.isFull())
            {
                downloadsPage.addEntry(fileDownloader);
            }
            else if(BrowserPage.canAdd())
                downloadsPage.addEntry(fileDownloader);
            else
                ((PageView)pageStack).menu = new AlertScreen(displayHost, PopupMenu.getString(357), 2, ERROR_PAGE_LIMIT, true);
        }
    }

    /**
     * Returns the first value that DataCleaner.loadEntries gives for the bytes.
     */
    public static int decodeFirstInt(byte abyte0[])
    {
        int ai[];
        ai = DataCleaner.loadEntries(abyte0);
        return ai[0];
    }

    public final void showTabs()
    {
        navigator.show();
    }

    /**
     * Codes 192 and 215 open a file picker and a saved-page picker for target. Other codes do
     * nothing. When storage is unavailable, an alert is shown whatever the code.
     */
    public final void handleKey(HeaderCallback target, int i)
    {
        if(AppConfig.isStorageAvailable())
        {
            TextScreen textscreen;
            if(i == 192)
            {
                textscreen = new TextScreen(displayHost);
                textscreen.startFilePick(target, PopupMenu.getString(288));
                return;
            } else
            if(i == 215)
            {
                textscreen = new TextScreen(displayHost);
                textscreen.startSavedPagePick(target, 3, PopupMenu.getString(288), 215);
                return;
            }
        }
        else
            ((PageView)pageStack).menu = new AlertScreen(displayHost, PopupMenu.getString(200), 1, ERROR_NO_NETWORK, true);
    }

    public final void hideTabs()
    {
        navigator.clearHistory();
    }

    /**
     * The argument is not used. Mode 1 sends the address through openUrl, so the title passed here
     * is not used either.
     */
    public final void showBookmarks(int i)
    {
        openLink(1, PopupMenu.getString(204), Config.bookmarkUrl);
    }

    public final void showHistory(int i)
    {
        openLink(1, PopupMenu.getString(235), Config.historyUrl);
    }

    public final void showDownloads(int i)
    {
        openLink(1, PopupMenu.getString(242), Config.downloadsUrl);
    }

    public final void showSettingsMenu(int i)
    {
        openLink(1, PopupMenu.getString(382), Config.settingsUrl);
    }

    public final void openLink(int i, String s, String s1)
    {
        // Only this mode repaints directly. The other path relies on the page list's own updates.
        if(i == 0)
        {
            ImageViewScreen imageviewscreen = new ImageViewScreen(s, this);
            pageStack.addItem(imageviewscreen);
            imageviewscreen.viewer.load(s1);
            displayHost.repaintClip();
            return;
        }
        openUrl(s1, false);
    }

    public final void startRefresh()
    {
        DataCleaner datacleaner = new DataCleaner(this, (byte)1);
        datacleaner.layoutScreen();
    }

    public final void startCopy(String s, String s1, String s2)
    {
        DataCleaner datacleaner = new DataCleaner(this, (byte)1);
        datacleaner.openItemEditor(s, s1, s2);
    }

    /**
     * The answer comes from the selected page's fillLogin(s, s1).
     */
    public final boolean isSiteAllowed(String s, String s1)
    {
        ImageViewScreen imageviewscreen = pageStack.getSelectedItem();
        BrowserController viewer = imageviewscreen.viewer;
        return viewer.fillLogin(s, s1);
    }

    /**
     * A numeric text box (constraint 2) of up to 5 digits that starts at "30". The okCommand
     * branch reads it and refuses values below 20.
     */
    public final void showRefreshPrompt()
    {
        Displayable obj;

        (
            obj = new TextBox((new StringBuffer())
            .append(PopupMenu.getString(228))
            .append("(\u0412\u0442\u043E\u0440\u043E\u0439) ")
            .toString()
            , "30", 5, 2)
        ).addCommand(okCommand);
        // Close returns to the main screen without starting a timer.
        obj.addCommand(closeCommand);
        obj.setCommandListener(this);
        displayHost.showScreen(obj, false);
    }

    public final void showHome()
    {
        openLink(1, null, Config.homeUrl);
    }

    public final void showAddressBar()
    {
        openLink(1, null, Config.addressUrl);
    }

    /**
     * The site directory page of the "go to" menu, opened in a new page.
     */
    public final void showFileManager()
    {
        showAddressBar();
    }

    /**
     * Encodes the query, puts the selected profile's prefix in front and opens the result in a new
     * page. With profile 1, that is prefixes[1] followed by the encoded text.
     */
    public final boolean search(String s)
    {
        boolean ok;
        String str;
        // The query must be encoded before the prefix is added, so the prefix itself stays
        // unencoded.
        str = UrlCache.urlEncode(s, true);
        String prefixes[] = AppConfig.getProfilePrefixes("0");
        final String u = prefixes[selectedProfile];
        str = u + str;
        ByteUtil.recordVisit(ByteUtil.ENTRY_TYPE, (byte)7, str);

        ok = openUrl(str, false);
        // When the page could not open because of the page limit, the visit just recorded is
        // removed again.
        if(!ok)
            ByteUtil.remove(str);
        return ok;
    }

    /**
     * Submits the bytes from a new, selected page. At the page limit, addNewPage() has already
     * shown the alert and nothing is sent.
     */
    public final void sendForm(String s, String s1, byte abyte0[], int i)
    {
        boolean ok;

        if(!(ok = addNewPage(false)))
            return;
        ImageViewScreen itemviewscreen = pageStack.getSelectedItem();
        itemviewscreen.viewer.submitMultipart(s, s1, abyte0, i);
    }

    /**
     * The same as sendForm(), but the new page posts s.
     */
    public final void uploadFile(String s)
    {
        boolean ok;

        if(!(ok = addNewPage(false)))
            return;
        ImageViewScreen itemviewscreen = pageStack.getSelectedItem();
        itemviewscreen.viewer.postContent(s);
    }

    /**
     * Up to 512 characters, prefilled with the last find text. Done searches and confirm closes
     * the box.
     */
    public final void showEditBox()
    {
        editBox = new TextBox(PopupMenu.getString(393), editedText, 512, TextField.ANY);
        editBox.addCommand(doneCommand);
        editBox.addCommand(confirmCommand);
        if(RecentItemsMenu.getInstance().hasItems())
        {
            editBox.removeCommand(editAddressCommand);
            editBox.addCommand(editAddressCommand);
        }
        editBox.setCommandListener(this);
        displayHost.showScreen(editBox, true);
    }

    /**
     * A phone-number box (constraint 3) of up to 32 characters. The call branch reads it through
     * telephoneBox.
     */
    public final void showPhoneBox(String s)
    {
        if(s == null)
            s = "";
        telephoneBox = new TextBox(PopupMenu.getString(255), s, 32, 3);
        telephoneBox.addCommand(callCommand);
        telephoneBox.addCommand(closeCommand);
        telephoneBox.setCommandListener(this);
        displayHost.showScreen(telephoneBox, true);
    }

    /**
     * Builds the number and message fields that the send branch reads later through numberField
     * and messageField.
     */
    public final void showSmsForm(String s)
    {
        Form form = new Form(PopupMenu.getString(256));
        if(s == null)
            s = "";
        // The size limit is the given text's length plus 512, so a prefilled text always fits with
        // 512 characters to spare.
        messageField = new TextField(PopupMenu.getString(257), s, (s.length() + 512), TextField.ANY);
        numberField = new TextField(PopupMenu.getString(258), "", 32, 3);
        if(RecentItemsMenu.getInstance().hasItems())
        {
            messageField.addCommand(editItemCommand);
            messageField.setItemCommandListener(this);
        }
        form.append(numberField);
        form.append(messageField);
        form.append(PopupMenu.getString(286));
        form.addCommand(sendCommand);
        form.addCommand(closeCommand);
        form.setCommandListener(this);
        displayHost.showScreen(form, true);
    }

    /**
     * Sends the message on a background thread.
     */
    public final void sendSms(String number, String text, AppController h)
    {
        SmsTask smsTask = new SmsTask(this, number, text, h);
        Thread thread = new Thread(smsTask);
        thread.start();
    }

    /**
     * Steps to the previous brightness level, wrapping around.
     */
    public final void cycleGesture()
    {
        int i;
        // Finds the index of the current tint. When it matches no level, the loop ends with i
        // equal to the array length.
        for(i = 0; i < gestureCodes.length && gestureCodes[i] != AppConfig.colorTint; i++);
        // Steps back one index and wraps. A tint of 4 is at index 2 and moves to index 1, level 2.
        // Level 1 at index 0 wraps to index 4, level 10. An unknown tint gives (5 + 4) % 5 = 4,
        // also level 10.
        int j = (i + gestureCodes.length - 1) % gestureCodes.length;
        setZoom(gestureCodes[j]);
    }

    /**
     * Does nothing when the level is unchanged. Otherwise it stores the level, recolours and
     * redraws the selected page.
     */
    public final void setZoom(byte byte0)
    {
        if(byte0 != AppConfig.colorTint)
        {
            AppConfig.colorTint = byte0;
            RecordDatabase.settings().putInt(0x10005, AppConfig.colorTint);
            // The settings store is saved at once, so the level survives even if the application
            // is not closed through exitApp().
            RecordDatabase.settings().save();
            AppController.applyZoom(AppConfig.colorTint);
            ImageViewScreen imageviewscreen = pageStack.getSelectedItem();
            imageviewscreen.viewer.invalidateContent();
            ((Canvas)displayHost).repaint();
        }
    }

    /**
     * The palette and the skin's colours both follow the brightness level, so they change together.
     */
    private static void applyZoom(byte byte0)
    {
        Theme.applyPaletteTint(byte0);
        Skin theme;
        theme = Navigator.getSkin();
        theme.setPalette(AppConfig.colorTint);
    }

    /**
     * Lays out the current page again after AppConfig.pageMode changed, as setZoom() does after a
     * zoom change.
     */
    public final void applyPageMode()
    {
        ImageViewScreen imageviewscreen = pageStack.getSelectedItem();
        imageviewscreen.viewer.invalidateContent();
        ((Canvas)displayHost).repaint();
    }

    public final void showClearData()
    {
        if(!ByteUtil.isAvailable(null, Config.homeUrl))
        {
            showErrorPage(PopupMenu.getString(283), 3, ERROR_HTTP);
        } else
        {
            SettingsScreen settingsScreen = new SettingsScreen(this);
            AppController.clearDataShown = true;
            settingsScreen.showClearData();
        }
    }

    /**
     * Configures the request manager with the chosen type codes and a count parsed from s. A null
     * s returns early, and a non-numeric s is ignored.
     */
    public static void setFilterTypes(String s, boolean flag[])
    {
        RequestManager requestManager = RequestManager.getInstance();
        if(s == null)
        {
            return;
        }
        try
        {
            // A count of zero or less is replaced with 5.
            short i = Short.parseShort(s);
            Vector vector = new Vector(4);
            if(i <= 0)
                i = 5;
            // flag needs at least four entries. A shorter array throws inside the try, so
            // configure() is never called.
            if(flag[0])
                vector.addElement(new Integer(101));
            if(flag[1])
                vector.addElement(new Integer(102));
            if(flag[2])
                vector.addElement(new Integer(106));
            if(flag[3])
                vector.addElement(new Integer(107));
            requestManager.configure(vector, i);
        }
        catch(Exception exception) { }
    }

    /**
     * Reads the values in exactly the order savePreferences() writes them, so both must change
     * together. An exception stops reading, and the fields not yet read keep their current values.
     */
    private static boolean loadPreferences()
    {
        boolean flag = false;
        byte abyte0[] = RecordDatabase.settings().getBytes(0x10001);
        DataInputStream datainputstream = null;
        if(abyte0 != null && abyte0.length > 0)
        {
            datainputstream = ByteUtil.openStream(abyte0);
            try
            {
                // savePreferences() always writes true here, so the result is true once
                // preferences have been saved and false when nothing is stored.
                flag = datainputstream.readBoolean();
                int i = datainputstream.readInt();
                // A stored connection type above 2 becomes 0. For example, 5 becomes 0, while 2
                // stays 2.
                AppConfig.connectionType = (byte)(i > 2 ? 0 : i);
                AppConfig.imageQuality = datainputstream.readByte();
                AppConfig.startWithBookmarks = datainputstream.readBoolean();
                AppConfig.showStatusBar = datainputstream.readBoolean();
                // This slot holds the UiDraw flag written by savePreferences(). It is read only to
                // keep the position and is not applied.
                datainputstream.readBoolean();
                AppConfig.loadImages = datainputstream.readBoolean();
                AppConfig.useCache = datainputstream.readBoolean();
                AppConfig.wrapText = datainputstream.readBoolean();
                AppConfig.defaultScale = datainputstream.readShort();
                AppConfig.sizeLimitKb = datainputstream.readShort();
                AppConfig.setFullScreen(datainputstream.readBoolean());
                AppConfig.showScrollBar = datainputstream.readBoolean();
                AppConfig.confirmExit = datainputstream.readBoolean();
                AppConfig.smoothScroll = datainputstream.readBoolean();
                AppConfig.keySounds = datainputstream.readBoolean();
                AppConfig.pageCount = datainputstream.readShort();
                AppConfig.incognito = datainputstream.readBoolean();
            }
            catch(Exception exception1)
            {
            }
            finally {
                try
                {
                    if(datainputstream != null)
                        datainputstream.close();
                }
                catch(Exception exception2) { }
            }
        }
        return flag;
    }

    /**
     * Resets the saved options to their defaults and stores them at once. The UiDraw flag and
     * full-screen mode are not reset, so their current values are stored.
     */
    public final void resetPreferences()
    {
        AppConfig.connectionType = 0;
        AppConfig.imageQuality = Config.defaultImageQuality;
        AppConfig.showStatusBar = true;
        AppConfig.wrapText = true;
        AppConfig.useCache = true;
        AppConfig.defaultScale = 4;
        AppConfig.loadImages = true;
        AppConfig.startWithBookmarks = false;
        AppConfig.sizeLimitKb = (short)Config.defaultCacheSize;
        AppConfig.pageCount = Config.defaultPageCount;
        AppConfig.showScrollBar = true;
        AppConfig.confirmExit = true;
        AppConfig.smoothScroll = true;
        AppConfig.keySounds = true;
        AppConfig.incognito = false;
        savePreferences();
    }

    /**
     * Writes a leading true marker and then the options in a fixed order, all under setting
     * 0x10001, and saves the store. Any failure is ignored and the streams are still closed.
     */
    public static void savePreferences()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            // The leading true is what loadPreferences() returns, so a stored record can be told
            // apart from none.
            dataoutputstream.writeBoolean(true);
            dataoutputstream.writeInt(AppConfig.connectionType);
            dataoutputstream.writeByte(AppConfig.imageQuality);
            dataoutputstream.writeBoolean(AppConfig.startWithBookmarks);
            dataoutputstream.writeBoolean(AppConfig.showStatusBar);
            dataoutputstream.writeBoolean(UiDraw.isEnabled());
            dataoutputstream.writeBoolean(AppConfig.loadImages);
            dataoutputstream.writeBoolean(AppConfig.useCache);
            dataoutputstream.writeBoolean(AppConfig.wrapText);
            dataoutputstream.writeShort(AppConfig.defaultScale);
            dataoutputstream.writeShort(AppConfig.sizeLimitKb);
            dataoutputstream.writeBoolean(AppConfig.isFullScreen());
            dataoutputstream.writeBoolean(AppConfig.showScrollBar);
            dataoutputstream.writeBoolean(AppConfig.confirmExit);
            dataoutputstream.writeBoolean(AppConfig.smoothScroll);
            dataoutputstream.writeBoolean(AppConfig.keySounds);
            dataoutputstream.writeShort(AppConfig.pageCount);
            dataoutputstream.writeBoolean(AppConfig.incognito);
            bytearrayoutputstream.flush();
            RecordDatabase.settings().putBytes(0x10001, bytearrayoutputstream.toByteArray());
            RecordDatabase.settings().save();
        }
        catch(Exception exception) { }
        finally {
            try
            {
                dataoutputstream.close();
            }
            catch(Exception exception1) { }
            try
            {
                bytearrayoutputstream.close();
            }
            catch(Exception exception2) { }
        }
    }

    /**
     * Fills the skin list with two fixed entries followed by each non-null stored slot name, then
     * marks and selects the entry at the current theme mode.
     */
    private void fillSkinList()
    {
        Object as[];
        String s4;
        if(skinList == null)
            skinList = new List("", 3);
        // The list is cleared first, so refilling it after a delete does not repeat entries.
        skinList.deleteAll();
        skinList.append(PopupMenu.getString(166), null);
        skinList.append(PopupMenu.getString(167), null);
        int i = Theme.getCurrentMode();
        // Null slots are not listed.
        if((as = Theme.getStoredSlots()) != null)
        {
            for(int j = 0; j < as.length; j++)
                if(as[j] != null)
                    skinList.append((String)as[j], null);
        }
        // mark the current entry
        s4 = (new StringBuffer()).append(skinList.getString(i)).append(PopupMenu.getString(307)).toString();
        skinList.set(i, s4, null);
        skinList.setSelectedIndex(i, true);
    }

    public final void openSkinCatalog()
    {
        openLink(1, null, Config.skinUrl);
    }

    /**
     * Closes the player and drops the control, the snapshot and the camera form. It can run
     * repeatedly, and any exception is ignored.
     */
    private void releaseCamera()
    {
        try
        {
            if(cameraPlayer != null)
            {
                cameraPlayer.close();
                cameraPlayer = null;
            }
            videoControl = null;
            snapshotData = null;
            if(snapshotForm != null)
            {
                snapshotForm.deleteAll();
                snapshotForm = null;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Captures a still image and swaps the live preview for it. On failure it closes the camera,
     * returns to the main screen and shows a toast.
     */
    private void takeSnapshot()
    {
        int errorStatus = 0;
        // Tried in order until one gives bytes that decode as an image. null asks the control for
        // its default encoding.
        String[] encodings = {null, "encoding=png", "encoding=jpg", "encoding=jpeg", "encoding=png&width=320&height=240", "encoding=jpeg&width=320&height=240"};
        ImageItem imageItem = null;
        // try each encoding until one gives a usable image
        for(int i = 0; i < encodings.length; i++)
        {
            try
            {
                snapshotData = videoControl.getSnapshot(encodings[i]);
                Image image = Image.createImage(snapshotData, 0, snapshotData.length);
                imageItem = new ImageItem("", image, 3, "");
                errorStatus = 0;
                break;
            }
            catch(Exception e)
            {
                errorStatus = 1;
            }
            catch(OutOfMemoryError e2)
            {
                errorStatus = 2;
            }
        }
        // The player is closed whether or not a capture worked. After a success, only snapshotData
        // remains.
        if(cameraPlayer != null)
        {
            cameraPlayer.close();
            cameraPlayer = null;
        }
        videoControl = null;
        // errorStatus is the result of the last attempt: 0 for success, 1 if it threw an
        // exception, 2 if it ran out of memory.
        if(errorStatus == 0)
        {
            snapshotForm.delete(0);
            snapshotForm.append(imageItem);
            snapshotForm.removeCommand(snapshotCommand);
            // The preview at form index 0 is replaced by the image. Mode 1 adds the show and save
            // commands, mode 2 adds the upload command, and every mode adds the command that
            // restarts the camera.
            if(1 == captureMode)
            {
                snapshotForm.addCommand(uploadSnapshotCommand);
                snapshotForm.addCommand(saveSnapshotCommand);
            } else
            if(2 == captureMode)
            {
                snapshotForm.addCommand(uploadCommand);
            }
            snapshotForm.addCommand(useSnapshotCommand);
        }
        else
        {
            releaseCamera();
            ((Canvas)displayHost).setFullScreenMode(true);
            displayHost.showMainScreen();
        }
        // The toast text differs for a failed capture and for running out of memory.
        if(1 == errorStatus)
        {
            pageStack.showToast((new StringBuffer()).append(PopupMenu.getString(324)).append(PopupMenu.getString(326)).append("!").toString(), false);
            return;
        }
        if(2 == errorStatus)
            pageStack.showToast(PopupMenu.getString(328), false);
    }

    /**
     * Opens the camera preview form. Any mode except 3 becomes the new capture mode. Mode 3
     * restarts the camera and keeps the mode it had before.
     */
    public final void startCamera(int i)
    {
        if(3 != i)
            captureMode = i;
        releaseCamera();
        snapshotForm = new Form(PopupMenu.getString(324));
        try
        {
            try
            {
                // Tries the image capture locator first. If that fails, the video capture locator
                // is tried, and a failure there falls to the outer catch.
                cameraPlayer = Manager.createPlayer("capture://image");
            }
            catch(Exception e)
            {
            }
            if(cameraPlayer == null)
                cameraPlayer = Manager.createPlayer("capture://video");
            cameraPlayer.realize();
            cameraPlayer.prefetch();
            videoControl = (VideoControl)cameraPlayer.getControl("VideoControl");
            if(videoControl != null)
            {
                // Display mode 0 is VideoControl.USE_GUI_PRIMITIVE, which gives an Item that is
                // appended to the form. The preview is sized to the main canvas.
                Item item = (Item)videoControl.initDisplayMode(0, null);
                videoControl.setDisplaySize(((Displayable)AppContext.getInstance()).getWidth(), ((Displayable)AppContext.getInstance()).getHeight());
                snapshotForm.append(item);
            }
            cameraPlayer.start();
            snapshotForm.addCommand(retakeCommand);
            snapshotForm.addCommand(snapshotCommand);
            snapshotForm.setCommandListener(this);
            // The form is set on the Display directly, not through displayHost.
            AppContext.getInstance().getDisplay().setCurrent(snapshotForm);
        }
        catch(Exception exception)
        {
            releaseCamera();
            ((Canvas)displayHost).setFullScreenMode(true);
            displayHost.showMainScreen();
            pageStack.showToast(PopupMenu.getString(327), false);
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            releaseCamera();
            ((Canvas)displayHost).setFullScreenMode(true);
            displayHost.showMainScreen();
            pageStack.showToast(PopupMenu.getString(328), false);
        }
    }

    /**
     * A fixed prefix followed by ByteUtil.digest of the bytes, so the same image always gets the
     * same name. Returns null for null.
     */
    private static String snapshotName(byte abyte0[])
    {
        if(abyte0 == null)
        {
            return null;
        } else
        {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("PocketView_IMG");
            stringbuffer.append(ByteUtil.digest(abyte0));
            return stringbuffer.toString();
        }
    }

    public final void showInfoScreen()
    {
        // An existing info screen is shown again by resume(), with its table reloaded.
        if(infoScreen != null)
        {
            infoScreen.resume();
            return;
        } else
        {
            infoScreen = new InfoScreen(displayHost);
            displayHost.showScreen(infoScreen, false);
            return;
        }
    }

    /**
     * Lists the selected page's title, its address without the page prefix, and its size followed
     * by "K". The form offers dismiss and copy.
     */
    public final void showPageInfo()
    {
        Form f;

        f = new Form(PopupMenu.getString(392));
        f.addCommand(dismissCommand);
        f.addCommand(copyCommand);

        String title = pageStack.getSelectedItem().getTitle();
        String address = pageStack.getSelectedItem().viewer.getDocumentName();
        String url = UrlCache.stripPagePrefix(address);
        String size = pageStack.getSelectedItem().viewer.getPageSize();

        // A missing address shows as empty and a missing size as "0".
        if(url == null)
            url = "";
        if(size == null)
            size = "0";
        f.append((new StringBuffer()).append("\u041D\u0430\u0437\u0432\u0430\u043D\u0438\u0435: ")
                                     .append(title)
                                     .toString());
        f.append((new StringBuffer()).append("\u0410\u0434\u0440\u0435\u0441 \u0441\u0442\u0440\u0430\u043D\u0438\u0446\u044B: ")
                                     .append(url)
                                     .toString());
        f.append((new StringBuffer()).append("\u0420\u0430\u0437\u043C\u0435\u0440 \u0441\u0442\u0440\u0430\u043D\u0438\u0446\u044B: ")
                                     .append(size)
                                     .append("K")
                                     .toString());
        displayHost.show(f, true);
        f.setCommandListener(this);
    }

    /**
     * Reads setting 0x10013 as an int count followed by that many UTF strings. Truncated data
     * stops reading but keeps the hosts read so far.
     */
    private void loadRecentUrls()
    {
        byte abyte0[] = RecordDatabase.settings().getBytes(0x10013);
        if(abyte0 == null)
            return;
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            int j = datainputstream.readInt();
            for(int k = 0; k < j; k++)
            {
                String s = datainputstream.readUTF();
                recentUrls.addElement(s);
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Empties the accepted hosts and stores a count of 0 under setting 0x10013.
     */
    public final void clearHistory()
    {
        recentUrls.removeAllElements();
        recentUrls = new Vector(1);
        saveRecentUrls();
    }

    /**
     * Writes the same layout that loadRecentUrls() reads: the count, then each host as UTF.
     */
    private void saveRecentUrls()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.writeInt(recentUrls.size());
            for(int j = 0; j < recentUrls.size(); j++)
            {
                String s = (String)recentUrls.elementAt(j);
                dataoutputstream.writeUTF(s);
            }
        }
        catch(Exception exception) { }
        RecordDatabase.settings().putBytes(0x10013, bytearrayoutputstream.toByteArray());
    }

    /**
     * Checks the loaded page's host against the accepted hosts. A known host is committed at once,
     * while an unknown one shows an alert with the page's message.
     */
    public final void onPageLoaded(ImageViewScreen itemviewscreen, Vector vector)
    {
        String s = null;
        pendingEntry = itemviewscreen;
        // Only a vector of exactly three entries (title, encoded message, address) replaces the
        // pending values. Any other size keeps those from an earlier call.
        if(vector.size() == 3)
        {
            pendingTitle = (String)vector.elementAt(0);
            s = UrlCache.urlDecode((String)vector.elementAt(1), true);
            pendingAddress = (String)vector.elementAt(2);
        }
        String host = UrlCache.getFullHost(pendingAddress);
        boolean unknownHost = true;
        // The comparison ignores case, so a host stored in one case matches the same host in
        // another.
        for(int i = 0; i < recentUrls.size(); i++)
        {
            if(host.equalsIgnoreCase((String)recentUrls.elementAt(i)))
            {
                unknownHost = false;
                break;
            }
        }

        if(unknownHost)
        {
            // An empty or missing address text falls back to a stock message.
            if(s == null || s.length() == 0)
                s = PopupMenu.getString(412);
            showErrorPage(s, 1, ERROR_MEMORY);
            return;
        }
        // commitPage(false) skips adding the host, because it is already accepted.
        commitPage(false);
    }

    /**
     * true first adds the pending host to the accepted list and stores it, so later loads from
     * that host skip the alert. onPageLoaded() must have set pendingEntry first.
     */
    public final void commitPage(boolean flag)
    {
        if(flag)
        {
            String host = UrlCache.getFullHost(pendingAddress);
            recentUrls.addElement(host);
            saveRecentUrls();
        }
        String latitude = AppConfig.getLatitude();
        String longitude = AppConfig.getLongitude();
        String accuracy = AppConfig.getAccuracy();
        String addrDesc;
        // With a non-empty description the location string is "lat,lon,acc,desc". For example 1,
        // 2, 3 and X give "1,2,3,X". Without a description it is "na".
        if((addrDesc = AppConfig.getAddressDescription()).length() > 0)
            addrDesc = new StringBuffer()
            .append(latitude).append(",").append(longitude).append(",").append(accuracy)
            .append(",").append(addrDesc).toString();
        else
            addrDesc = "na";
        String str = AppConfig.buildLocationQuery(addrDesc, pendingTitle);
        pendingEntry.viewer.postCellId(str, pendingAddress);
        // The pending values are cleared after posting, so each load is committed only once.
        pendingTitle = null;
        pendingAddress = null;
        pendingEntry = null;
    }

    /**
     * Null or empty keys are ignored. Otherwise the count goes up by one, from 0 for a new key,
     * and the whole table is saved.
     */
    public final void countVisit(String s)
    {
        if(s == null || s.length() == 0)
        {
            return;
        } else
        {
            Integer integer = (Integer)visitCounts.get(s);
            int i = integer == null ? 0 : integer.intValue();
            i++;
            visitCounts.put(s, new Integer(i));
            saveVisits();
            return;
        }
    }

    /**
     * Writes the entry count, then each key as UTF with its int count, under setting 0x10014.
     * encodeVisits() reads this layout.
     */
    public final synchronized void saveVisits()
    {
        int i;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        i = visitCounts.size();
        try
        {
            dataoutputstream.writeInt(i);
            String s;
            Integer integer;
            // The key is written in the loop body and its count in the update clause, so each pair
            // is stored as key then count.
            for(Enumeration enumeration = visitCounts.keys(); enumeration.hasMoreElements(); dataoutputstream.writeInt(integer.intValue()))
            {
                s = (String)enumeration.nextElement();
                integer = (Integer)visitCounts.get(s);
                dataoutputstream.writeUTF(s);
            }

            dataoutputstream.flush();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        RecordDatabase.settings().putBytes(0x10014, bytearrayoutputstream.toByteArray());
    }

    /**
     * Turns the stored visit counts into "key=count" pairs joined by '&'. For example, a: 2 and b:
     * 1 give "a=2&b=1", in the order the table was enumerated when saved. Returns "" when nothing
     * is stored.
     */
    public static String encodeVisits()
    {
        byte abyte0[];
        if((abyte0 = RecordDatabase.settings().getBytes(0x10014)) == null)
        {
            return "";
        } else
        {
            String s1 = "";
            StringBuffer stringbuffer = new StringBuffer();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try
            {
                int i = datainputstream.readInt();
                for(int j = 0; j < i; j++)
                {
                    String s2 = datainputstream.readUTF();
                    int l = datainputstream.readInt();
                    stringbuffer.append(s2).append('=').append(l).append('&');
                }
                s1 = stringbuffer.toString();
                // The trailing '&' is cut. With no entries the text stays "", because its length
                // is not above 1.
                if(s1 != null && s1.length() > 1)
                    s1 = s1.substring(0, s1.length() - 1);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }

            return s1;
        }
    }

    /**
     * Hands each entry to the request manager under the fixed homepage prefix, with the key's
     * string form as its name.
     */
    public static void pushHomepageData(Hashtable hashtable)
    {
        Enumeration enumeration = hashtable.keys();
        while(enumeration.hasMoreElements())
        {
            Object key = enumeration.nextElement();
            byte abyte0[] = (byte[])hashtable.get(key);
            RequestManager requestmanager;
            (requestmanager = RequestManager.getInstance()).pushData("pocketview://homepage/", key.toString(), abyte0, false);
        }
    }

    /**
     * Passes the vector to the home page's applyQuickLinks().
     */
    public final void setCookies(Vector vector)
    {
        BrowserController viewer = pageStack.getItem(0).viewer;
        viewer.applyQuickLinks(vector);
    }

    /**
     * These ids are assigned in the static block below, in the order of the nextId() calls there.
     */
    public static final int ERROR_NO_NETWORK;
    public static final int ERROR_TIMEOUT;
    public static final int ERROR_CANCEL;
    public static final int ERROR_DISK_FULL;
    public static final int ERROR_PARSE;
    public static final int ERROR_SECURE;
    public static final int ERROR_PAGE_LIMIT;
    public static final int ERROR_UNKNOWN_TYPE;
    public static final int ERROR_HTTP;
    public static final int ERROR_REDIRECT;
    public static final int ERROR_QUOTA;
    public static final int ERROR_ABORT;
    public static final int ERROR_BAD_URL;
    public static final int ERROR_SSL;
    public static final int ERROR_MEMORY;
    public static final int ERROR_CAMERA;
    public static final int ERROR_STORAGE;
    public static final int ERROR_LOW_MEMORY;
    public static final int ERROR_TOO_MANY_PAGES;
    /**
     * These are set by showPhoneBox() and showSmsForm(). The call and send branches read them, so
     * those screens must be shown first.
     */
    private TextBox telephoneBox;
    private TextField messageField;
    private TextField numberField;
    /**
     * Final, and filled in the constructor with the five levels used by cycleGesture().
     */
    public final byte gestureCodes[];
    public static boolean startupDone;
    private BrowserPage downloadsPage;
    public InfoScreen infoScreen;
    private Command dismissCommand;
    private Command copyCommand;
    /**
     * Static. restoreState() reads it from session record 1, and persistState() writes it back on
     * exit.
     */
    public static boolean showImages;
    /**
     * When set, persistState() saves the open pages even with images off or incognito on.
     */
    public boolean pendingSave;
    private String pendingTitle;
    private String pendingAddress;
    private Vector recentUrls;
    private ImageViewScreen pendingEntry;
    private Hashtable visitCounts;
    public int startMode;
    public static boolean remindersShown;
    public static boolean optionsShown;
    public static boolean clearDataShown;

    // ids are handed out in sequence, so the order of these calls matters
    static {
        ERROR_NO_NETWORK = AlertScreen.nextId();
        ERROR_TIMEOUT = AlertScreen.nextId();
        ERROR_CANCEL = AlertScreen.nextId();
        // This result and the one below are not kept, but each call still uses up an id. Removing
        // either would shift every later constant.
        AlertScreen.nextId();
        ERROR_DISK_FULL = AlertScreen.nextId();
        ERROR_PARSE = AlertScreen.nextId();
        ERROR_SECURE = AlertScreen.nextId();
        ERROR_PAGE_LIMIT = AlertScreen.nextId();
        AlertScreen.nextId();
        ERROR_UNKNOWN_TYPE = AlertScreen.nextId();
        ERROR_HTTP = AlertScreen.nextId();
        ERROR_REDIRECT = AlertScreen.nextId();
        ERROR_QUOTA = AlertScreen.nextId();
        ERROR_ABORT = AlertScreen.nextId();
        ERROR_BAD_URL = AlertScreen.nextId();
        ERROR_SSL = AlertScreen.nextId();
        ERROR_MEMORY = AlertScreen.nextId();
        // Creating these commands does not call nextId(), so they do not affect the ids.
        openExternalCommand = new Command(PopupMenu.getString(0), 1, 1);
        closeCommand = new Command(PopupMenu.getString(2), 3, 1);
        saveCommand = new Command(PopupMenu.getString(1), 2, 1);
        retakeCommand = new Command(PopupMenu.getString(1), 2, 1);
        snapshotCommand = new Command(PopupMenu.getString(324), 4, 1);
        useSnapshotCommand = new Command(PopupMenu.getString(325), 1, 3);
        saveSnapshotCommand = new Command(PopupMenu.getString(247), 1, 3);
        uploadSnapshotCommand = new Command(PopupMenu.getString(329), 1, 3);
        uploadCommand = new Command(PopupMenu.getString(0), 4, 3);
        // These ids follow ERROR_MEMORY in sequence.
        ERROR_CAMERA = AlertScreen.nextId();
        ERROR_STORAGE = AlertScreen.nextId();
        ERROR_LOW_MEMORY = AlertScreen.nextId();
        ERROR_TOO_MANY_PAGES = AlertScreen.nextId();
        startupDone = false;
        showImages = true;
        remindersShown = false;
        optionsShown = false;
        clearDataShown = false;
    }

    /**
     * Ids of the dialogs ItemListScreen gives their own soft keys: a notice has only OK; the
     * download page asks before deleting (with a checkbox) and before downloading again.
     */
    public static final int DIALOG_NOTICE = AlertScreen.nextId();
    /**
     * Static field initializers run after the static block, in textual order, so DIALOG_NOTICE
     * takes the id after ERROR_TOO_MANY_PAGES and these follow it.
     */
    public static final int DIALOG_DOWNLOAD_INPUT = AlertScreen.nextId();
    // BrowserPage's download-again prompt is the only user of ERROR_SECURE.
    public static final int DIALOG_DOWNLOAD_CONFIRM = ERROR_SECURE;
    public static final int DIALOG_DOWNLOAD_DONE = AlertScreen.nextId();
    public static final int DIALOG_OPEN_FILE = AlertScreen.nextId();
}
