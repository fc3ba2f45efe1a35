package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The page engine of one tab (its tab keeps it as viewer). It loads pages through
 * RequestManager and Session and receives them, with the load's status, as the ServiceCallback
 * registered with Session.events under its own page key. It keeps the tab's history
 * (HistoryEntry records), draws the page's elements at their server-given positions minus the
 * scroll offset, scrolls, moves the focus between links and form fields, edits and submits forms
 * (NamedGroup), and reports to its ScreenListener: the tab, or SettingsScreen as a form host.
 *
 * Modes (mode, also read as pageType): 101 browsing, 102 a drop-down list is open, 103 a text
 * field is edited in place with the keypad.
 */
public final class BrowserController implements ServiceCallback {

    /** The pseudo address RequestManager gives the home page. */
    private static final String HOME_URL = "tencent://homepage/";

    /**
     * Links without a color attribute (7) take LINK_COLOR; a link found in visitedLinks takes
     * VISITED_COLOR even over the page's own color.
     */
    private static final int LINK_COLOR = 0x0000CC;
    private static final int VISITED_COLOR = 0x660099;
    private static final int TEXT_COLOR = 0x000000;

    /** The viewport of the engine and its vertical scroll offset (0 or negative). */
    public static final class Layout {
        public int width;
        public int height;
        /** The band at the top of the tab kept for its overlay; the page is drawn below it. */
        public int topInset;
        public int scrollOffset;
    }

    /**
     * Every mode change in this class goes through setMode, which writes mode and pageType
     * together.
     */
    public int mode = 101;
    /** The same value as mode, under the name some callers use. */
    public int pageType = 101;
    public ViewState page = new ViewState();
    /** The history record of the page shown or being loaded, or null before the first load. */
    public HistoryEntry currentPage;
    public final Layout layout = new Layout();
    public Vector history = new Vector();
    /** Resources (image addresses) of the current page, written by Navigator.serializePending. */
    public Vector imageUrls = new Vector();
    /** Set while the page refreshes itself by a timer (the badge on the tab). */
    public boolean autoRefresh;

    /** The engine in find (cursor) mode, read by hasCursorAction. */
    private static BrowserController cursorOwner;
    /** Links opened in any tab. */
    private static Hashtable visitedLinks = new Hashtable();

    private final ScreenListener listener;
    private final String pageKey;
    private boolean registered;
    /**
     * The index of currentPage in history, or -1 before any entry exists.
     */
    private int historyIndex = -1;
    /** Response id of the load this engine waits for; null accepts any (the home page). */
    private String responseId;
    private boolean loading;
    /** Whether the shown page belongs to currentPage. */
    private boolean arrived;
    /** The history record shown before the load in progress. */
    private HistoryEntry previousPage;
    private int previousIndex;
    /**
     * True when the load in progress appended its entry to history (navigate), so revert removes
     * that entry again if nothing arrives.
     */
    private boolean pushed;
    private String address;
    private boolean homePage;
    private byte[] homeBytes;
    private boolean enabled = true;
    private boolean hintShown;

    private boolean loginPending;
    private String[] pendingLogin;
    /**
     * 0 when no timer runs; while above 0, showPage re-arms the refresh after every complete page.
     */
    private int refreshSeconds;
    /**
     * The form entry reload asked about; confirmResend sends it only if it is still the current
     * page.
     */
    private HistoryEntry pendingResend;

    /** The field edited through the tab's text box. */
    private CheckItem editTarget;
    /** The highlighted entry of the open list (mode 102). */
    private int listIndex;

    private int lastX;
    private int lastY;
    private int downX;
    private int downY;
    private boolean dragged;
    private BaseItem pressed;

    private Vector matches;
    private int matchIndex;

    /** 0 no selection, 1 placing the caret, 2 extending the selection from the anchor. */
    private int selState;
    private Vector runs;
    private int anchorRun;
    private int anchorChar;
    private int caretRun;
    private int caretChar;

    public BrowserController(ScreenListener listener) {
        this.listener = listener;
        // The key under which Session.events delivers this engine's replies and under which the
        // timer queue names its refresh task.
        this.pageKey = ByteUtil.nextId();
        // Link and form-action addresses of the page are URL-decoded before they are resolved
        // (linkOf, submitForm).
        this.page.decodeUrls = true;
        register();
    }

    /** Registers with Session.events once it exists; never called while holding this lock. */
    private void register() {
        if (!registered) {
            EventDispatcher events = Session.getInstance().events;
            if (events != null) {
                // The result is kept, so a refused registration is tried again by the next load.
                registered = events.addListener(pageKey, this);
            }
        }
    }

    public static boolean hasCursorAction() {
        // The static owner is read once into a local, so a concurrent leaveCursorMode clearing it
        // cannot leave a null between the check and the lock.
        BrowserController owner = cursorOwner;
        if (owner == null) {
            return false;
        }
        // The owner's matches are guarded by the owner's lock, not by the caller's.
        synchronized (owner) {
            BaseItem item = owner.currentMatch();
            return item != null && isFocusable(item);
        }
    }

    public void setViewport(int width, int height, int topInset) {
        synchronized (this) {
            layout.width = width;
            layout.height = height;
            layout.topInset = topInset;
            // Re-applies the current offsets so they are clamped to the new size; with no inset, a
            // page 800 high scrolled to 500 drops back to 100 when the view grows to 700.
            scrollTo(-page.offsetX, -page.offsetY);
        }
    }

    /** Unregisters the engine and drops its page entry, requests and timer. */
    public void release() {
        // The refresh task is removed first, so it cannot reload a page whose engine is gone.
        stopTimer();
        EventDispatcher events = Session.getInstance().events;
        if (events != null) {
            events.removeListener(this);
        }
        registered = false;
        // A failure of removeEntry is ignored, so the static find owner is still cleared.
        try {
            RequestManager.getInstance().removeEntry(pageKey);
        } catch (RuntimeException e) {
        }
        // The static find owner must not keep a released engine.
        if (cursorOwner == this) {
            cursorOwner = null;
        }
    }

    /** Drops a pending pointer gesture before the tab is shown again and repaints it all. */
    public void resume() {
        synchronized (this) {
            // A press begun before the tab was hidden must not be activated by a later release.
            pressed = null;
            dragged = false;
            measure();
            scrollTo(-page.offsetX, -page.offsetY);
        }
        listener.refreshDisplay();
    }

    /** The tab is hidden: an open list or an in-place edit is left, keeping the field's text. */
    public void suspend() {
        synchronized (this) {
            // From here on, setInputText writes to the focused text field, not to the field the
            // text box was opened for.
            editTarget = null;
            setMode(101);
        }
    }

    /** The skin changed: the page is drawn again with it. */
    public void onSkinChanged() {
        invalidateContent();
    }

    /** The page's size or the fonts changed: the page is measured and drawn again. */
    public void invalidateContent() {
        synchronized (this) {
            measure();
            scrollTo(-page.offsetX, -page.offsetY);
        }
        listener.refreshDisplay();
    }

    /** Whether keys and the pointer act on the page. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The home tab opens links in new tabs and keeps no history. */
    public void setHomePage(boolean homePage) {
        this.homePage = homePage;
    }

    /** Ends the wait of a save-login alert; the saved pair is dropped. */
    public void setLoginPending(boolean pending) {
        loginPending = pending;
        if (!pending) {
            pendingLogin = null;
        }
    }

    /** Keeps only the current page in the history. */
    public void clearHistory() {
        synchronized (this) {
            history.removeAllElements();
            historyIndex = -1;
            if (currentPage != null) {
                history.addElement(currentPage);
                historyIndex = 0;
            }
        }
    }

    /** Reloads the page every seconds seconds until stopTimer. */
    public void startTimer(int seconds) {
        // A non-positive interval, or a tab without a page, starts no timer.
        if (seconds <= 0 || currentPage == null) {
            return;
        }
        refreshSeconds = seconds;
        autoRefresh = true;
        scheduleRefresh();
        listener.refreshDisplay();
    }

    /** Stops the timer of startTimer. */
    public void stopTimer() {
        refreshSeconds = 0;
        autoRefresh = false;
        // The queue may not exist yet; the task is found by its name, the page key.
        TimedTaskQueue timers = Session.getInstance().eventQueue;
        if (timers != null) {
            timers.removeByName(pageKey);
        }
    }

    private void scheduleRefresh() {
        TimedTaskQueue timers = Session.getInstance().eventQueue;
        HistoryEntry rq = currentPage;
        if (timers == null || rq == null || refreshSeconds <= 0) {
            return;
        }
        // The old task is removed first, so at most one refresh task per page key is queued.
        timers.removeByName(pageKey);
        // a plain task: when it fires, RequestManager sends command 1000 back to this page key
        ScheduledTask task = new ScheduledTask(pageKey.hashCode(), (byte) 1, refreshSeconds * 1000, 1,
                RequestManager.getInstance());
        task.key = pageKey;
        task.url = rq.url;
        // The referer is the address the page was finally loaded from.
        task.referer = address;
        timers.add(task);
    }

    public void load(String url) {
        if (url != null) {
            // the download tab's "run" opens openFileUrl with the file it picked as the body
            byte[] body = url.equals(Config.openFileUrl) ? BrowserPage.buildPayload() : null;
            // Every other address is a GET without a body; a null address loads nothing.
            load(new HistoryEntry(url, body, "", body == null ? "GET" : "POST"));
        }
    }

    /** Loads a prepared request (a POST body and its content type) as a new history entry. */
    public void load(HistoryEntry rq) {
        navigate(rq, null);
    }

    /** Posts text to the publishing service in this tab. */
    public void postContent(String text) {
        // A null text is posted as an empty content field; the body is "content=" and the
        // URL-encoded text, as UTF-8 bytes.
        byte[] body = ByteUtil.toUtf8Bytes("content=" + UrlCache.urlEncode(text == null ? "" : text, true));
        load(new HistoryEntry(Config.infoUrl, body, "application/x-www-form-urlencoded", "POST"));
    }

    /** Posts the location query the page at address asked for. */
    public void postCellId(String query, String addr) {
        // Without an address nothing is sent.
        if (addr != null) {
            load(new HistoryEntry(addr, ByteUtil.toUtf8Bytes(query), "application/x-www-form-urlencoded", "POST"));
        }
    }

    /**
     * Sends a title, an address and optionally data as a multipart form: type 0 uploads data to
     * url, type 1 shares an image, any other type sends the page or text to the server.
     */
    public void submitMultipart(String title, String url, byte[] data, int type) {
        DataBlock block = new DataBlock();
        NamedGroup form = new NamedGroup();
        // Without a target address (an unset config entry) nothing is sent.
        String target = type == 0 ? url : (type == 1 ? Config.imageShareUrl : Config.nodeUrl);
        if (target == null) {
            return;
        }
        addPart(form, block, (byte) 0, "title", title);
        // Type 0 sends no url part, since its url is the target itself.
        if (type != 0) {
            addPart(form, block, (byte) 0, "url", url);
        }
        if (data != null) {
            // type 0's url is the upload address, which names no file
            String name = type == 0 ? null : ByteUtil.fileNameFromUrl(url);
            // A name that cannot be taken from the address falls back to "image.jpg".
            CheckItem file = addPart(form, block, (byte) 2, "file", name == null || name.length() == 0 ? "image.jpg" : name);
            file.fileData = data;
        }
        // Method 0 is not the GET method (1) of sendForm, and multipart true makes sendForm build
        // a multipart body.
        form.method = 0;
        // A refused multipart build shows a warning and sends nothing.
        sendForm(form, target, new CheckItem(block), true);
    }

    private static CheckItem addPart(NamedGroup form, DataBlock block, byte kind, String name, String value) {
        CheckItem part = new CheckItem(block);
        part.kind = kind;
        part.name = name;
        // A null value becomes an empty part.
        part.text = value == null ? "" : value;
        form.parts.addElement(part);
        return part;
    }

    /** Loads the home page bytes through RequestManager, which adds the recent sites. */
    public void loadHomepage(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        // Registration runs before taking the lock, as register requires.
        register();
        synchronized (this) {
            homeBytes = bytes;
            leaveInput();
            // The home page replaces the whole history with one entry.
            currentPage = new HistoryEntry(HOME_URL, null, "", "GET");
            history.removeAllElements();
            history.addElement(currentPage);
            historyIndex = 0;
            // Not pushed, so a failed home load does not remove the single entry.
            pushed = false;
            loading = true;
            arrived = false;
            // A null id lets showPage accept the home page whatever id it arrives with.
            responseId = null;
            RequestManager rm = RequestManager.getInstance();
            PairKeyComparator msg = new PairKeyComparator(rm);
            msg.type = 1;
            // The message carries the page key and the bytes; the page arrives later through
            // onEvent like a network load.
            msg.keys.add(pageKey);
            msg.keys.add(bytes);
            rm.enqueue(msg);
        }
    }

    /** Applies the server's quick links (text and address pairs) to the home page. */
    public void applyQuickLinks(Vector links) {
        AppConfig.setUrlList(links);
        // The home page is rebuilt only when it was loaded before; otherwise the links wait for
        // the first loadHomepage.
        if (homeBytes != null) {
            loadHomepage(homeBytes);
        }
    }

    /** Loads the current page again from the network. A form answer asks first. */
    public void reload() {
        // The home tab reloads from its stored bytes, not from the network.
        if (homePage && homeBytes != null) {
            loadHomepage(homeBytes);
            return;
        }
        HistoryEntry rq = currentPage;
        if (rq == null) {
            return;
        }
        // A request with a non-empty body is not resent at once: the question is shown and
        // confirmResend sends it.
        if (rq.body != null && rq.body.length > 0) {
            pendingResend = rq;
            listener.showStatus("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 "
                    + "\u0444\u043e\u0440\u043c\u044b \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e?", AppController.ERROR_QUOTA);
            return;
        }
        resend(rq);
    }

    /** The resend question of reload was confirmed. */
    public void confirmResend() {
        HistoryEntry rq = pendingResend;
        pendingResend = null;
        // A newer page since the question drops the resend.
        if (rq != null && rq == currentPage) {
            resend(rq);
        }
    }

    private void resend(HistoryEntry rq) {
        register();
        synchronized (this) {
            saveCurrent();
            // previousPage is the page itself, so a failed reload finds currentPage ==
            // previousPage in revert and keeps the entry.
            previousPage = rq;
            previousIndex = historyIndex;
            pushed = false;
            // A reload always goes to the network, never to the cache.
            startRequest(rq, null, false);
        }
    }

    /** Stops the load in progress. */
    public void stopLoad() {
        synchronized (this) {
            if (!loading) {
                return;
            }
            loading = false;
            // Replacing the id makes replies that still carry the stopped load's id no longer
            // match in showPage and onFailure.
            responseId = "";
            if (currentPage != null) {
                RequestManager.getInstance().cancelLoad(pageKey, currentPage.url);
            }
            // A page that already arrived stays; a load that showed nothing goes back to the
            // previous entry.
            if (!arrived) {
                revert();
            }
        }
        listener.refreshDisplay();
    }

    /**
     * Restores a tab saved by serializeHistory and serializePage: the history, the title, and
     * the page from its bytes without the network.
     */
    public void restoreTab(byte[] titleBytes, byte[] historyBytes) {
        register();
        String title = null;
        synchronized (this) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(historyBytes));
                // The layout of serializeHistory: count, index, then per entry five UTF strings
                // and a body length (-1 for none) followed by that many bytes.
                int count = in.readInt();
                int index = in.readInt();
                history.removeAllElements();
                for (int i = 0; i < count; i++) {
                    HistoryEntry rq = new HistoryEntry(in.readUTF(), null, "", "GET");
                    rq.baseUrl = in.readUTF();
                    rq.method = in.readUTF();
                    rq.contentType = in.readUTF();
                    rq.title = emptyToNull(in.readUTF());
                    int len = in.readInt();
                    // A length of -1 leaves the body null, which keeps a GET apart from a POST
                    // with an empty body.
                    if (len >= 0) {
                        rq.body = new byte[len];
                        in.readFully(rq.body);
                    }
                    history.addElement(rq);
                }
                if (count > 0) {
                    // An index outside 0..count-1 falls back to the last entry; count 3 with index
                    // 7 gives 2.
                    historyIndex = index < 0 || index >= count ? count - 1 : index;
                    currentPage = (HistoryEntry) history.elementAt(historyIndex);
                    address = currentPage.baseUrl;
                }
            } catch (Exception e) {
            }
            byte[] bytes = null;
            try {
                // The layout of serializePage: the title as UTF, then the page length and its
                // bytes.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(titleBytes));
                title = emptyToNull(in.readUTF());
                int len = in.readInt();
                // A length of 0 means no saved page: the tab gets its title but no load is
                // started.
                if (len > 0) {
                    bytes = new byte[len];
                    in.readFully(bytes);
                }
            } catch (Exception e) {
            }
            // A title stored with the entry wins over the saved page title.
            if (currentPage != null && currentPage.title == null) {
                currentPage.title = title;
            }
            if (bytes != null && currentPage != null) {
                loading = true;
                arrived = false;
                pushed = false;
                // previousPage is the restored entry itself, so a failed restore has nothing else
                // to revert to.
                previousPage = currentPage;
                previousIndex = historyIndex;
                // The saved bytes are shown as a page without a request; the returned id is what
                // showPage waits for.
                responseId = RequestManager.getInstance().sendBuffer(pageKey, bytes, (byte) -1);
            }
        }
        // The listener is called after the lock is released.
        if (title != null) {
            Vector args = new Vector(1);
            args.addElement(title);
            listener.onStatusEvent(513, args);
        }
    }

    /** The history as bytes: all entries, or with all false only the current one. */
    public byte[] serializeHistory(boolean all) {
        synchronized (this) {
            if (currentPage == null) {
                return null;
            }
            // The shown page's scroll, focus and form values are first copied into its history
            // entry.
            saveCurrent();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                if (all) {
                    out.writeInt(history.size());
                    out.writeInt(historyIndex);
                    for (int i = 0; i < history.size(); i++) {
                        writeEntry(out, (HistoryEntry) history.elementAt(i));
                    }
                } else {
                    // Only the current entry is written, as entry 0 of a one-entry history.
                    out.writeInt(1);
                    out.writeInt(0);
                    writeEntry(out, currentPage);
                }
                out.flush();
            } catch (IOException e) {
                // On a write error no partial history is returned.
                return null;
            }
            return bytes.toByteArray();
        }
    }

    private static void writeEntry(DataOutputStream out, HistoryEntry rq) throws IOException {
        // Null strings are written as empty strings; restoreTab turns only an empty title back
        // into null.
        out.writeUTF(nullToEmpty(rq.url));
        out.writeUTF(nullToEmpty(rq.baseUrl));
        out.writeUTF(nullToEmpty(rq.method));
        out.writeUTF(nullToEmpty(rq.contentType));
        out.writeUTF(nullToEmpty(rq.title));
        if (rq.body == null) {
            // -1 keeps "no body" apart from an empty body, which writes 0.
            out.writeInt(-1);
        } else {
            out.writeInt(rq.body.length);
            out.write(rq.body);
        }
    }

    /** The page's title and its page bytes, so restoreTab shows it again without the network. */
    public byte[] serializePage() {
        synchronized (this) {
            if (currentPage == null) {
                return null;
            }
            // Only a page that arrived for currentPage is saved; otherwise the length is 0 and
            // restoreTab shows only the title.
            byte[] bytes = arrived && page.block != null ? page.block.payload : null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            try {
                data.writeUTF(nullToEmpty(getTitle()));
                data.writeInt(bytes == null ? 0 : bytes.length);
                if (bytes != null) {
                    data.write(bytes);
                }
                data.flush();
            } catch (IOException e) {
                return null;
            }
            return out.toByteArray();
        }
    }

    /** Makes rq the current history entry (after the current one when push) and requests it. */
    private void navigate(HistoryEntry rq, HttpRequest prepared) {
        if (rq == null) {
            return;
        }
        // Registration runs before taking the lock, as register requires.
        register();
        boolean endSelection;
        synchronized (this) {
            // Read before startRequest clears the selection and the find owner, so the listener
            // can be told after the lock.
            endSelection = selState != 0 || cursorOwner == this;
            saveCurrent();
            previousPage = currentPage;
            previousIndex = historyIndex;
            if (homePage) {
                // The home tab keeps only the entry being loaded.
                history.removeAllElements();
                historyIndex = -1;
            }
            // Forward entries are dropped: a history of 5 at index 1 keeps entries 0 and 1, then
            // rq becomes entry 2.
            while (history.size() > historyIndex + 1) {
                history.removeElementAt(history.size() - 1);
            }
            history.addElement(rq);
            historyIndex = history.size() - 1;
            currentPage = rq;
            // Pushed, so revert removes this entry if the load shows nothing.
            pushed = true;
            startRequest(rq, prepared, false);
        }
        if (endSelection) {
            listener.refreshController();
        }
    }

    /** Moves to history entry index and loads it from the cache, or the network on a miss. */
    private boolean goTo(int index) {
        register();
        boolean endSelection;
        synchronized (this) {
            // The home tab has no history moves; an index out of range or equal to the current one
            // moves nothing.
            if (homePage || index < 0 || index >= history.size() || index == historyIndex) {
                return false;
            }
            endSelection = selState != 0 || cursorOwner == this;
            saveCurrent();
            previousPage = currentPage;
            previousIndex = historyIndex;
            // The entry is already in history, so revert must not remove it.
            pushed = false;
            historyIndex = index;
            currentPage = (HistoryEntry) history.elementAt(index);
            // History moves try RequestManager's cache first; a miss (5011) is retried from the
            // network in onFailure.
            startRequest(currentPage, null, true);
        }
        if (endSelection) {
            listener.refreshController();
        }
        return true;
    }

    /** Sends the request of rq (or prepared); with fromCache, RequestManager tries its cache first. */
    private void startRequest(HistoryEntry rq, HttpRequest prepared, boolean fromCache) {
        // Read before arrived is cleared below; a page that never arrived sends no referer.
        String referer = arrived ? address : null;
        leaveInput();
        endSelectionState();
        loading = true;
        arrived = false;
        RequestManager rm = RequestManager.getInstance();
        try {
            // A failure of setCurrentUrl does not stop the load.
            Session.getInstance().setCurrentUrl(pageKey);
        } catch (RuntimeException e) {
        }
        if (fromCache) {
            // The cache path makes its own id before enqueueing, so the reply can be matched to
            // this load.
            responseId = ByteUtil.nextId();
            PairKeyComparator msg = new PairKeyComparator(rm);
            msg.type = 2;
            msg.keys.add(pageKey);
            msg.keys.add(rq.url);
            msg.keys.add(referer);
            msg.keys.add("utf-8");
            msg.keys.add(rq.body);
            msg.keys.add(responseId);
            rm.enqueue(msg);
            return;
        }
        // A prepared request (a multipart form) is sent as it was built.
        HttpRequest req = prepared != null ? prepared : new HttpRequest(55, rq.url, rq.body);
        if (referer != null) {
            req.putHeader("Referer", referer);
        }
        // A content type is sent only together with a body.
        if (rq.body != null && rq.contentType != null && rq.contentType.length() > 0) {
            req.putHeader("Content-Type", rq.contentType);
        }
        responseId = rm.sendRequest(pageKey, req);
        // A null id means the request was refused: the load ends and the previous entry is current
        // again.
        if (responseId == null) {
            loading = false;
            revert();
        }
    }

    /** A load that showed nothing: the page shown before is the current entry again. */
    private void revert() {
        // Nothing to go back to, or a reload of the same entry: the history stays as it is.
        if (previousPage == null || currentPage == previousPage) {
            return;
        }
        // Only the entry this load appended is removed, and only while it is still the last one.
        if (pushed && historyIndex == history.size() - 1 && history.size() > 0) {
            history.removeElementAt(historyIndex);
        }
        currentPage = previousPage;
        // The index is looked up again because history may have been cut; the fallback clamps, so
        // previousIndex 4 with 3 entries gives 2.
        historyIndex = history.indexOf(previousPage);
        if (historyIndex < 0) {
            historyIndex = Math.min(previousIndex, history.size() - 1);
        }
        pushed = false;
        // The entry counts as shown again only while a page block is still on screen.
        arrived = page.block != null;
    }

    /** Keeps the scroll position, focus and form values of the shown page in its history entry. */
    private void saveCurrent() {
        // Only a page that arrived is saved, so a half-started load never overwrites an entry's
        // state.
        if (currentPage == null || !arrived || page.block == null) {
            return;
        }
        // The focus is kept as an index because the item list is rebuilt on every load.
        page.selectedIndex = page.items.indexOf(page.focusedItem);
        page.url = currentPage.url;
        page.baseUrl = address;
        page.title = currentPage.title;
        page.focusIndex = -1;
        currentPage.captureState(page);
        currentPage.captureForm(page.block);
    }

    /** Command 1000: the refresh timer fired. */
    public void onTimer(String key, String url, String referer) {
        HistoryEntry rq = currentPage;
        // The same page is reloaded (with the resend question for a form answer); any other
        // address loads as a new entry.
        if (rq != null && url != null && url.equals(rq.url)) {
            reload();
        } else {
            load(url);
        }
    }

    public void onText(String text) {
        listener.showNotice(text);
    }

    /** The link answered with a file: the page stays, the download is offered. */
    public void onFileOffered(String name, String url, String length, Hashtable headers) {
        synchronized (this) {
            loading = false;
            // A load that showed nothing puts the previous entry back before the download is
            // offered.
            if (!arrived) {
                revert();
            }
        }
        listener.onDownloadDone(name, url, length, headers);
    }

    /** A notice of the server for the page, shown in the tab's top band. */
    public void onNotice(String key, String tip) {
        if (tip != null && tip.length() > 0) {
            listener.showOverlay(1, tip);
        }
    }

    /** The page asks for the location: [title, text, address] of the prompt. */
    public void onItems(Vector items) {
        listener.openList(items);
    }

    public void onEvent(int id, String value, Object head, Vector rest) {
        if (id == ResultSink.EVENT_PAGE && head instanceof PushMessage) {
            showPage(value, (PushMessage) head);
        } else if (id == ResultSink.EVENT_IMAGE && head instanceof String) {
            String url = (String) head;
            synchronized (this) {
                // Each image address is listed once per page; showPage clears the list for a new
                // page.
                if (!imageUrls.contains(url)) {
                    imageUrls.addElement(url);
                }
            }
            // Called outside the lock.
            Navigator.getInstance().addPendingName(url);
            listener.refreshDisplay();
        }
    }

    public void onStatus(int id, Vector args) {
        // Only these two ids end the load state; every id is still passed on to the listener.
        if (id == 518 || id == 713) {
            synchronized (this) {
                loading = false;
            }
        }
        listener.onStatusEvent(id, args);
    }

    public void onFailure(int id, String value, String text) {
        HistoryEntry retry = null;
        synchronized (this) {
            // A failure of another load is ignored; with a null id (the home page) every failure
            // is ignored.
            if (responseId == null || !responseId.equals(value)) {
                return;
            }
            if (id == 5011) {
                // not in the cache: the entry is requested from the network
                retry = currentPage;
            } else {
                loading = false;
                if (!arrived) {
                    revert();
                }
            }
            if (retry != null) {
                // The retry gets a fresh id inside the lock, and the listener is not told of the
                // miss.
                startRequest(retry, null, false);
                return;
            }
        }
        // Called outside the lock.
        listener.onTaskResult(id, text);
    }

    private void showPage(String value, PushMessage m) {
        boolean complete;
        String title;
        String url;
        synchronized (this) {
            // With a null id any value is accepted; otherwise only the reply of the load waited
            // for is shown.
            if (m.document == null || (responseId != null && !responseId.equals(value)) || currentPage == null) {
                return;
            }
            // The same document delivered again keeps focus, scroll and images; only a new
            // document resets them.
            if (page.block != m.document) {
                page.block = m.document;
                page.focusedItem = null;
                page.imageCache.clear();
                page.offsetX = 0;
                page.offsetY = 0;
                layout.scrollOffset = 0;
                page.scrollPos = 0;
                runs = null;
                matches = null;
                imageUrls.removeAllElements();
                setMode(101);
            }
            arrived = true;
            // The address is the reply's final address, else for the home page the requested one,
            // else the entry's stored base.
            if (m.url != null && m.url.length() > 0) {
                address = m.url;
            } else if (homePage && m.requestUrl != null) {
                address = m.requestUrl;
            } else {
                address = currentPage.baseUrl;
            }
            currentPage.baseUrl = address;
            if (m.title != null) {
                currentPage.title = m.title;
            }
            if (m.security != null) {
                currentPage.response = m.security;
            }
            // Items are collected before measuring, and both run on every delivery, partial or
            // complete.
            collectItems();
            measure();
            complete = m.complete;
            // Only a complete page restores the saved scroll and focus; partial deliveries stay at
            // the top.
            if (complete) {
                loading = false;
                try {
                    // A failure restoring the saved state leaves the page at its reset position.
                    currentPage.restoreState(page);
                } catch (RuntimeException e) {
                }
                scrollTo(0, page.scrollPos);
                // The saved index is checked because the page may now have fewer elements.
                if (page.selectedIndex >= 0 && page.selectedIndex < page.items.size()) {
                    page.focusedItem = (BaseItem) page.items.elementAt(page.selectedIndex);
                }
                scheduleRefresh();
            }
            title = currentPage.title;
            url = currentPage.url;
        }
        // The listener is called outside the lock; the home tab reports no opened link.
        if (complete && !homePage) {
            listener.openLink(title, url);
            // The hint appears once per engine, on its first complete page.
            if (!hintShown) {
                hintShown = true;
                listener.showHintOnce();
            }
        }
        listener.refreshDisplay();
    }

    /** The focusable elements of the page, in page order. */
    private void collectItems() {
        Vector items = new Vector();
        GrowableBuffer all = page.block.items;
        for (int i = 0; i < all.size(); i++) {
            BaseItem item = (BaseItem) all.get(i);
            if (isFocusable(item)) {
                items.addElement(item);
            }
        }
        page.items = items;
        // A focus that is no longer focusable on the new list is dropped.
        if (page.focusedItem != null && !items.contains(page.focusedItem)) {
            page.focusedItem = null;
        }
    }

    private static boolean isFocusable(BaseItem item) {
        try {
            // Type 8 and locked lists never take the focus; an exception from the element counts
            // as not focusable.
            if (item == null || item.type == 8 || (item instanceof ProfileData && ((ProfileData) item).locked)) {
                return false;
            }
            return item.isActiveType();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The page height from its block and elements. */
    private void measure() {
        DataBlock block = page.block;
        if (block == null) {
            return;
        }
        int bottom = Math.max(block.height, page.contentHeight);
        for (int i = 0; i < block.items.size(); i++) {
            Rect r = ((BaseItem) block.items.get(i)).getBounds();
            // The lowest element bottom counts: an element at y 380 of height 40 makes the height
            // at least 420.
            bottom = Math.max(bottom, r.y + r.height);
        }
        page.contentHeight = bottom;
    }

    private int contentWidth() {
        DataBlock block = page.block;
        if (block == null) {
            return 0;
        }
        int right = block.width;
        for (int i = 0; i < block.items.size(); i++) {
            Rect r = ((BaseItem) block.items.get(i)).getBounds();
            right = Math.max(right, r.x + r.width);
        }
        return right;
    }

    public boolean goBack() {
        return goTo(historyIndex - 1);
    }

    public boolean goForward() {
        return goTo(historyIndex + 1);
    }

    public boolean canGoBack() {
        return !homePage && historyIndex > 0;
    }

    public boolean canGoForward() {
        // False while history is empty (index -1).
        return !homePage && historyIndex >= 0 && historyIndex < history.size() - 1;
    }

    public String getTitle() {
        HistoryEntry rq = currentPage;
        return rq == null ? null : rq.title;
    }

    /** The address the page was requested with. */
    public String getUrl() {
        HistoryEntry rq = currentPage;
        return rq == null ? null : rq.url;
    }

    /** The address the page was finally loaded from. */
    public String getAddress() {
        HistoryEntry rq = currentPage;
        // The final address is used only once the page arrived; while loading, the requested
        // address is returned.
        if (address != null && arrived) {
            return address;
        }
        return rq == null ? null : rq.url;
    }

    /** The address relative links of the page resolve against. */
    public String getBaseUrl() {
        return getAddress();
    }

    /** The page's address as the page info shows it. */
    public String getDocumentName() {
        return getAddress();
    }

    public boolean hasRedirect() {
        String url = getUrl();
        String addr = getAddress();
        return url != null && addr != null && !url.equals(addr);
    }

    public String getRedirectUrl() {
        return getAddress();
    }

    /** The page size in kilobytes, or null without a page. */
    public String getPageSize() {
        DataBlock block = page.block;
        if (block == null || block.payload == null) {
            return null;
        }
        // Rounded up: 1 byte gives 1, 1024 gives 1, 1025 gives 2.
        return String.valueOf((block.payload.length + 1023) / 1024);
    }

    public boolean hasContent() {
        DataBlock block = page.block;
        // An arrived page without elements counts as empty.
        return arrived && block != null && block.items.size() > 0;
    }

    /** Whether the page may be sent to the server: a loaded web page. */
    public boolean canShare() {
        String addr = getAddress();
        int scheme = UrlCache.getSchemeType(addr);
        // Only scheme types 1 and 5, which openLink loads in the tab.
        return hasContent() && !homePage && (scheme == 1 || scheme == 5);
    }

    /** The text of the page, its elements on one line joined by spaces, lines by line breaks. */
    public String getPageText() {
        StringBuffer text = new StringBuffer();
        synchronized (this) {
            Vector all = textRuns();
            for (int i = 0; i < all.size(); i++) {
                BaseItem run = (BaseItem) all.elementAt(i);
                if (i > 0) {
                    // Runs on the same y are joined by a space, others by a line break.
                    text.append(run.y == ((BaseItem) all.elementAt(i - 1)).y ? ' ' : '\n');
                }
                text.append(runText(run));
            }
        }
        return text.toString();
    }

    /** Marks the focused link as visited. */
    public void markVisited() {
        String href = linkOf(page.focusedItem);
        if (href != null) {
            // The table is static, so a visited link shows as visited in every tab; the key is the
            // absolute address.
            visitedLinks.put(href, Boolean.TRUE);
            listener.refreshDisplay();
        }
    }

    /** Whether the page has a login form (a password field). */
    public boolean hasLoginForm() {
        synchronized (this) {
            return loginForm() != null;
        }
    }

    /** The login and password of the page's login form, or of the login waiting to be saved. */
    public String[] getLoginValues() {
        synchronized (this) {
            // While the save-login alert waits, the submitted pair is returned, since the shown
            // page may already be another one.
            if (loginPending && pendingLogin != null) {
                return pendingLogin;
            }
            return loginValues(loginForm());
        }
    }

    /** Fills the page's login form with a saved login and submits it; false without one. */
    public boolean fillLogin(String login, String password) {
        NamedGroup form;
        synchronized (this) {
            form = loginForm();
            if (form == null) {
                return false;
            }
            CheckItem[] fields = loginFields(form);
            // The login field may be missing; the password field exists because loginForm chose
            // this form by it.
            if (fields[0] != null) {
                fields[0].text = login == null ? "" : login;
            }
            fields[1].text = password == null ? "" : password;
        }
        // Submitted outside the lock.
        submitForm(form, null);
        return true;
    }

    private NamedGroup loginForm() {
        DataBlock block = page.block;
        if (block == null || !arrived) {
            return null;
        }
        for (int i = 0; i < block.forms.size(); i++) {
            NamedGroup form = (NamedGroup) block.forms.get(i);
            if (loginFields(form)[1] != null) {
                return form;
            }
        }
        return null;
    }

    /** {login field, password field}: the password and the last text field before it. */
    private static CheckItem[] loginFields(NamedGroup form) {
        CheckItem[] fields = new CheckItem[2];
        // The scan stops at the first password field (kind 1); fields[0] is the last kind-0 field
        // before it.
        for (int i = 0; i < form.parts.size() && fields[1] == null; i++) {
            Object part = form.parts.elementAt(i);
            if (part instanceof CheckItem) {
                CheckItem field = (CheckItem) part;
                if (field.kind == 1) {
                    fields[1] = field;
                } else if (field.kind == 0) {
                    fields[0] = field;
                }
            }
        }
        return fields;
    }

    private static String[] loginValues(NamedGroup form) {
        String[] values = new String[2];
        // Without a form both values are null.
        if (form != null) {
            CheckItem[] fields = loginFields(form);
            values[0] = fields[0] == null ? null : fields[0].text;
            values[1] = fields[1].text;
        }
        return values;
    }

    private int viewHeight() {
        return layout.height - layout.topInset;
    }

    private int lineHeight() {
        // Two pixels are added to the font height for a line step.
        return Theme.getActiveFont().getHeight() + 2;
    }

    /** Scrolls so content point (x, y) is at the view's top left, kept inside the page. */
    private boolean scrollTo(int x, int y) {
        // For a page shorter than the view maxY is negative; the later clamp to 0 wins, so content
        // 300 in a view of 400 stays at 0.
        int maxY = page.contentHeight - viewHeight();
        int maxX = contentWidth() - layout.width;
        if (y > maxY) {
            y = maxY;
        }
        if (y < 0) {
            y = 0;
        }
        if (x > maxX) {
            x = maxX;
        }
        if (x < 0) {
            x = 0;
        }
        // Compared with the old offsets, before they are overwritten.
        boolean moved = y != -page.offsetY || x != -page.offsetX;
        page.offsetX = -x;
        page.offsetY = -y;
        page.scrollPos = y;
        layout.scrollOffset = -y;
        if (moved) {
            // Any move clears the bottom mark; scrollToBottom sets it again after scrolling.
            page.atBottom = 0;
        }
        return moved;
    }

    /** Scrolls by dy and returns the new scroll position, or -1 when it did not move. */
    private int scrollBy(int dy) {
        int y = -page.offsetY;
        if (!scrollTo(-page.offsetX, y + dy)) {
            return -1;
        }
        // Scrolling up looks for the new focus from the bottom of the view.
        refocusVisible(dy < 0);
        return -page.offsetY;
    }

    /** After a scroll, a focus that left the view moves to a visible element. */
    private void refocusVisible(boolean last) {
        if (page.focusedItem != null && isVisible(page.focusedItem)) {
            return;
        }
        page.focusedItem = null;
        for (int i = 0; i < page.items.size(); i++) {
            BaseItem item = (BaseItem) page.items.elementAt(last ? page.items.size() - 1 - i : i);
            if (isVisible(item)) {
                page.focusedItem = item;
                return;
            }
        }
    }

    private boolean isVisible(BaseItem item) {
        Rect r = item.getBounds();
        int top = -page.offsetY;
        // Only an element wholly inside the view counts as visible.
        return r.y >= top && r.y + r.height <= top + viewHeight();
    }

    public int scrollUp() {
        int result;
        boolean atTop;
        synchronized (this) {
            // The focus moves first; the page scrolls a line only when no element is near.
            result = stepFocus(-1, true);
            if (result == -1) {
                result = scrollBy(-lineHeight());
            }
            // True only when nothing moved and the view is already at the top.
            atTop = result == -1 && -page.offsetY == 0;
        }
        if (atTop) {
            // above the page: the tab's band or the tab row take the focus
            listener.goBack();
        }
        // Repainted outside the lock, after the listener's own handling.
        repaint();
        return result;
    }

    public int scrollDown() {
        int result;
        synchronized (this) {
            result = stepFocus(1, true);
            if (result == -1) {
                result = scrollBy(lineHeight());
            }
        }
        repaint();
        return result;
    }

    public int scrollPageDown() {
        int result;
        synchronized (this) {
            // A page step keeps one line of overlap: a view of 300 with lines of 18 scrolls 282.
            result = scrollBy(viewHeight() - lineHeight());
        }
        repaint();
        return result;
    }

    /** Scrolls up a page; with focusLast the focus goes to the lowest visible element. */
    public int scrollByPage(boolean focusLast) {
        int result;
        synchronized (this) {
            int y = -page.offsetY;
            if (!scrollTo(-page.offsetX, y - (viewHeight() - lineHeight()))) {
                result = -1;
            } else {
                if (focusLast) {
                    // Clearing the focus makes refocusVisible pick the lowest visible element.
                    page.focusedItem = null;
                }
                refocusVisible(focusLast);
                result = -page.offsetY;
            }
        }
        repaint();
        return result;
    }

    public int scrollToPrevItem() {
        int result;
        synchronized (this) {
            result = stepFocus(-1, false);
        }
        repaint();
        return result;
    }

    public int scrollToNextItem() {
        int result;
        synchronized (this) {
            result = stepFocus(1, false);
        }
        repaint();
        return result;
    }

    public void scrollToTop() {
        synchronized (this) {
            scrollTo(-page.offsetX, 0);
            page.focusedItem = null;
            refocusVisible(false);
        }
        repaint();
    }

    public void scrollToBottom() {
        synchronized (this) {
            // scrollTo clamps the page height to the last full view.
            scrollTo(-page.offsetX, page.contentHeight);
            page.focusedItem = null;
            refocusVisible(true);
            page.atBottom = 1;
        }
        repaint();
    }

    /**
     * Moves the focus to the next (dir 1) or previous element and scrolls it into view. With
     * nearOnly, only an element that is at least partly in view or within a line of it is taken.
     * Returns its index, or -1 when the focus did not move.
     */
    private int stepFocus(int dir, boolean nearOnly) {
        int next = nextIndex(dir);
        if (next < 0) {
            return -1;
        }
        BaseItem item = (BaseItem) page.items.elementAt(next);
        Rect r = item.getBounds();
        int top = -page.offsetY;
        // With the view top at 100, a height of 200 and lines of 18, an element whose bottom is
        // above 82 or whose top is below 318 is not taken.
        if (nearOnly && (r.y + r.height < top - lineHeight() || r.y > top + viewHeight() + lineHeight())) {
            return -1;
        }
        page.focusedItem = item;
        showRect(r);
        return next;
    }

    /**
     * The index of the element the focus moves to in direction dir: the neighbour of the focused
     * one, or without a focus the first element from the top (or last from the bottom) of the
     * view; -1 when there is none.
     */
    private int nextIndex(int dir) {
        if (!enabled || page.block == null || page.items.size() == 0) {
            return -1;
        }
        int index = page.items.indexOf(page.focusedItem);
        if (index >= 0) {
            int next = index + dir;
            // The focus does not wrap at either end of the list.
            return next < 0 || next >= page.items.size() ? -1 : next;
        }
        int top = -page.offsetY;
        for (int i = 0; i < page.items.size(); i++) {
            int k = dir > 0 ? i : page.items.size() - 1 - i;
            Rect r = ((BaseItem) page.items.elementAt(k)).getBounds();
            // Forward: the first element whose bottom is below the view top; backward: the last
            // whose top is above the view bottom.
            if (dir > 0 ? r.y + r.height > top : r.y < top + viewHeight()) {
                return k;
            }
        }
        return -1;
    }

    /** Scrolls the least amount that shows r. */
    private void showRect(Rect r) {
        int top = -page.offsetY;
        int left = -page.offsetX;
        int y = top;
        int x = left;
        // An element taller than the view is aligned to its top.
        if (r.y < top || r.height > viewHeight()) {
            y = r.y;
        } else if (r.y + r.height > top + viewHeight()) {
            y = r.y + r.height - viewHeight();
        }
        if (r.x < left) {
            x = r.x;
        } else if (r.x + r.width > left + layout.width && r.width <= layout.width) {
            x = r.x + r.width - layout.width;
        }
        scrollTo(x, y);
    }

    /** The focused element as the menus read it, or null. */
    public ParsedItem getFocusedElement() {
        synchronized (this) {
            return parsed(page.focusedItem);
        }
    }

    public ParsedItem getCurrentTarget() {
        return getFocusedElement();
    }

    /** The element the focus would move to backwards, without moving it. */
    public ParsedItem getPrevTarget() {
        return neighbour(-1);
    }

    public ParsedItem getNextTarget() {
        return neighbour(1);
    }

    private ParsedItem neighbour(int dir) {
        synchronized (this) {
            int index = nextIndex(dir);
            return index < 0 ? null : parsed((BaseItem) page.items.elementAt(index));
        }
    }

    /** ParsedItem of item with its link and image addresses made absolute. */
    private ParsedItem parsed(BaseItem item) {
        if (item == null || page.block == null) {
            return null;
        }
        ParsedItem p = ParsedItem.parseItem(page, item);
        p.name = resolve(p.name);
        // Only kind 2 carries a link to resolve; the name is resolved for every kind.
        if (p.kind == 2) {
            p.link = resolve(p.link);
        }
        return p;
    }

    private String resolve(String href) {
        if (href == null || href.length() == 0) {
            return href;
        }
        String base = getAddress();
        // Only scheme type 0 is resolved against the page address; any other address, or a tab
        // without one, is returned as it is.
        if (base == null || UrlCache.getSchemeType(href) != 0) {
            return href;
        }
        try {
            return UrlCache.resolveAndEncode(href, base);
        } catch (RuntimeException e) {
            return href;
        }
    }

    /** The absolute address an element links to, or null. */
    private String linkOf(BaseItem item) {
        if (item == null || item instanceof CheckItem || item instanceof ProfileData) {
            return null;
        }
        int role = item.getIntAttribute((short) 12);
        // Type 3 with role 93 is a form button, which activate submits instead of following.
        if (item.type == 36 || role == 2 || item.type == 49 || (item.type == 3 && role != 93)) {
            String href = item.getStringAttribute((short) 110);
            if (href != null && href.length() > 0) {
                return resolve(UrlCache.urlDecode(href, page.decodeUrls));
            }
        }
        return null;
    }

    /** FIRE while browsing: opens the focused link or acts on the focused form field. */
    public boolean onFire() {
        if (!enabled) {
            return false;
        }
        BaseItem item;
        synchronized (this) {
            item = page.focusedItem;
        }
        if (item == null) {
            // A tab with no page and no load in progress opens the address screen.
            if (!hasContent() && !loading) {
                // an empty tab: the address screen opens
                listener.onPause();
                return true;
            }
            return false;
        }
        return activate(item);
    }

    private boolean activate(BaseItem item) {
        if (item instanceof ProfileData) {
            synchronized (this) {
                ProfileData list = (ProfileData) item;
                // The highlight starts on the list's chosen entry.
                listIndex = list.type;
                setMode(102);
            }
            repaint();
            return true;
        }
        if (item instanceof CheckItem) {
            return activateField((CheckItem) item);
        }
        if (item.type == 28672) {
            // "more history" under the recent sites of the home page
            listener.showMainMenu();
            return true;
        }
        if (item.type == 3 && item.getIntAttribute((short) 12) == 93) {
            NamedGroup form = formOf(item);
            if (form != null) {
                // A kind-7 submitter carries the button's name and value into the form data.
                CheckItem submitter = new CheckItem(item.owner);
                submitter.kind = 7;
                submitter.name = item.getStringAttribute((short) 148);
                submitter.text = item.getStringAttribute((short) 160);
                submitForm(form, submitter);
                return true;
            }
        }
        String href = linkOf(item);
        if (href == null) {
            return false;
        }
        return openLink(href);
    }

    /** Opens an address the page links to, by its scheme. */
    private boolean openLink(String href) {
        switch (UrlCache.getSchemeType(href)) {
            case 1:
            case 5:
            case 9:
                if (homePage) {
                    // The home tab hands web links to the listener instead of loading them itself.
                    return listener.launchLink(href);
                }
                load(href);
                return true;
            case 2: {
                // The number follows "tel:" or the first ';'; with neither, indexOf gives -1 and
                // the whole address is shown.
                int start = href.toLowerCase().startsWith("tel:") ? 4 : href.indexOf(';') + 1;
                listener.showNotice(href.substring(start));
                return true;
            }
            case 6: {
                // The first 4 characters are the scheme prefix; for "xxx:123?body=a%20b" the
                // number is 123 and the body "a b".
                String number = href.substring(4);
                String body = "";
                int q = number.indexOf('?');
                if (q >= 0) {
                    String query = number.substring(q + 1);
                    number = number.substring(0, q);
                    String text = ByteUtil.getParam("body", query);
                    if (text != null) {
                        body = UrlCache.urlDecode(text, true);
                    }
                }
                listener.showDialog(number, body);
                return true;
            }
            default:
                return false;
        }
    }

    private boolean activateField(CheckItem field) {
        switch (field.kind) {
            case 3:
                field.checked = !field.checked;
                repaint();
                return true;
            case 4:
                if (field.parent != null) {
                    field.parent.selectRadio(field);
                } else {
                    // A radio button without a group is only switched on, never off.
                    field.checked = true;
                }
                repaint();
                return true;
            case 2:
                // the tab's popup offers a file or a snapshot
                listener.closeController();
                return true;
            case 5:
            case 6:
            case 7: {
                // The form is the field's parent, or the one it names by attribute 201.
                NamedGroup form = field.parent != null ? field.parent : formOf(field);
                if (form == null) {
                    return false;
                }
                submitForm(form, field);
                return true;
            }
            case 0:
            case 1:
            case 12:
                // An input format holding 'n' is edited in place with the keypad (mode 103)
                // instead of the text box.
                if (field.inputFormat != null && field.inputFormat.toLowerCase().indexOf('n') >= 0) {
                    synchronized (this) {
                        setMode(103);
                    }
                    repaint();
                    return true;
                }
                NamedGroup form = field.parent;
                // When processQueue returns false, the text box opens as for any other field.
                if (form != null && loginFields(form)[1] != null && listener.processQueue()) {
                    // saved logins are offered first
                    return true;
                }
                editField(field);
                return true;
            default:
                return false;
        }
    }

    private void editField(CheckItem field) {
        editTarget = field;
        int max = field.getIntAttribute((short) 123);
        String label = field.label != null ? field.label : (field.placeholder != null ? field.placeholder : "");
        // An absent length attribute (Integer.MIN_VALUE) is passed as 0.
        listener.showTextInput(label, field.text, field.kind == 1, field.inputFormat, max == Integer.MIN_VALUE ? 0 : max);
    }

    /** The form an element names by attribute 201. */
    private NamedGroup formOf(BaseItem item) {
        DataBlock block = page.block;
        int id = item.getIntAttribute((short) 201);
        if (block == null || id == Integer.MIN_VALUE) {
            return null;
        }
        for (int i = 0; i < block.forms.size(); i++) {
            NamedGroup form = (NamedGroup) block.forms.get(i);
            if (form.groupId == id) {
                return form;
            }
        }
        return null;
    }

    /** Submits form: a GET with its query, or a POST with an encoded or multipart body. */
    private void submitForm(NamedGroup form, CheckItem submitter) {
        String[] login = null;
        String action;
        boolean file = false;
        synchronized (this) {
            if (submitter == null) {
                // Without a pressed button, a nameless kind-7 submitter is used.
                submitter = new CheckItem(page.block);
                submitter.kind = 7;
            }
            if (loginFields(form)[1] != null) {
                // The login pair is read before sending, while the fields still hold it.
                login = loginValues(form);
            }
            // An empty action posts to the page's own address.
            action = form.action == null || form.action.length() == 0 ? getAddress()
                    : resolve(UrlCache.urlDecode(form.action, page.decodeUrls));
            for (int i = 0; i < form.parts.size(); i++) {
                Object part = form.parts.elementAt(i);
                // The body is multipart only when some file field has a chosen file.
                if (part instanceof CheckItem && ((CheckItem) part).kind == 2 && ((CheckItem) part).text != null
                        && ((CheckItem) part).text.length() > 0) {
                    file = true;
                }
            }
        }
        if (action == null || !sendForm(form, action, submitter, file)) {
            return;
        }
        // Offered for saving only when the form was sent, the password is not empty and checkEntry
        // returns true.
        if (login != null && login[1] != null && login[1].length() > 0
                && listener.checkEntry(login[0] == null ? "" : login[0], login[1])) {
            pendingLogin = login;
            loginPending = true;
        }
    }

    /** Builds and sends the request of a form to the absolute address action; false when refused. */
    private boolean sendForm(NamedGroup form, String action, CheckItem submitter, boolean multipart) {
        // The form's charset, or utf-8 when it names none.
        String charset = form.defaultCharset != null && form.defaultCharset.length() > 0 ? form.defaultCharset : "utf-8";
        if (form.method == 1) {
            String query = form.buildQuery(submitter, charset);
            String url = action;
            // The fragment is cut before the query is added: "a.html?x=1#top" with "q=2" gives
            // "a.html?x=1&q=2".
            int hash = url.indexOf('#');
            if (hash >= 0) {
                url = url.substring(0, hash);
            }
            if (query.length() > 0) {
                url = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
            }
            load(url);
            return true;
        }
        if (multipart) {
            HttpRequest req = new HttpRequest(55, action, null);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int result = form.writeMultipart(req, body, submitter);
            // Any result but 1 shows a warning (one text for 5, another for the rest) and sends
            // nothing.
            if (result != 1) {
                listener.showWarning(PopupMenu.getString(result == 5 ? 364 : 418));
                return false;
            }
            req.requestBody = body.toByteArray();
            // The header omits the first two characters of form.boundary.
            String type = "multipart/form-data; boundary=" + form.boundary.substring(2);
            // The built request is passed on, so navigate sends it unchanged.
            navigate(new HistoryEntry(action, req.requestBody, type, "POST"), req);
            return true;
        }
        // The query is built with the form's charset and sent as UTF-8 bytes.
        byte[] body = ByteUtil.toUtf8Bytes(form.buildQuery(submitter, charset));
        load(new HistoryEntry(action, body, "application/x-www-form-urlencoded", "POST"));
        return true;
    }

    private void setMode(int newMode) {
        mode = newMode;
        pageType = newMode;
    }

    private void leaveInput() {
        editTarget = null;
        setMode(101);
    }

    /** Mode 102: chooses the highlighted entry (a multiple list toggles it); else acts on the focus. */
    public void activateItem() {
        BaseItem item;
        synchronized (this) {
            item = page.focusedItem;
            if (mode == 102 && item instanceof ProfileData) {
                ProfileData list = (ProfileData) item;
                // Only SettingsInfo entries can be chosen; other entries are just labels.
                if (listIndex >= 0 && listIndex < list.entries.size() && list.entries.elementAt(listIndex) instanceof SettingsInfo) {
                    if (list.multiple) {
                        SettingsInfo entry = (SettingsInfo) list.entries.elementAt(listIndex);
                        entry.selected = !entry.selected;
                    } else {
                        list.type = (byte) listIndex;
                        setMode(101);
                    }
                }
                // The list handled the action, so the focused element is not activated as well.
                item = null;
            }
        }
        // Activation runs outside the lock and only while browsing.
        if (item != null && mode == 101) {
            activate(item);
        }
        repaint();
    }

    /** Mode 102: closes the list unchanged; while browsing it toggles a focused check box. */
    public void toggleCheck() {
        synchronized (this) {
            if (mode == 102) {
                setMode(101);
            } else if (page.focusedItem instanceof CheckItem) {
                CheckItem box = (CheckItem) page.focusedItem;
                if (box.kind == 3) {
                    box.checked = !box.checked;
                } else if (box.kind == 4) {
                    if (box.parent != null) {
                        box.parent.selectRadio(box);
                    } else {
                        box.checked = true;
                    }
                }
            }
        }
        repaint();
    }

    /** Moves the highlight of the open list with the game action UP (1) or DOWN (6). */
    public void handleKeyCode(int gameAction) {
        synchronized (this) {
            if (mode != 102 || !(page.focusedItem instanceof ProfileData)) {
                return;
            }
            Vector entries = ((ProfileData) page.focusedItem).entries;
            // The game actions UP (1) and DOWN (6); any other key is ignored.
            int dir = gameAction == 1 ? -1 : (gameAction == 6 ? 1 : 0);
            if (dir == 0) {
                return;
            }
            // Entries that are not SettingsInfo are skipped; at either end the highlight stays.
            for (int i = listIndex + dir; i >= 0 && i < entries.size(); i += dir) {
                if (entries.elementAt(i) instanceof SettingsInfo) {
                    listIndex = i;
                    break;
                }
            }
        }
        repaint();
    }

    /** Mode 103: the key's character is typed into the field. */
    public void handleInputKey(int keyCode, int gameAction) {
        CheckItem field = editedField();
        // Key codes below 32, negative codes and codes above 0xFFFF type nothing.
        if (field == null || keyCode < 32 || keyCode > 0xFFFF) {
            return;
        }
        String text = field.text == null ? "" : field.text;
        field.setText(text + (char) keyCode);
        repaint();
    }

    /** Mode 103: the last character is erased. */
    public void deleteChar() {
        CheckItem field = editedField();
        if (field != null && field.text != null && field.text.length() > 0) {
            field.text = field.text.substring(0, field.text.length() - 1);
        }
        repaint();
    }

    /** Mode 103: editing ends, the field keeps its text. */
    public void cancelEdit() {
        synchronized (this) {
            setMode(101);
        }
        repaint();
    }

    private CheckItem editedField() {
        synchronized (this) {
            return textField(page.focusedItem);
        }
    }

    private static CheckItem textField(Object item) {
        if (item instanceof CheckItem) {
            CheckItem field = (CheckItem) item;
            if (field.kind == 0 || field.kind == 1 || field.kind == 12) {
                return field;
            }
        }
        return null;
    }

    /** The text of the field being edited or focused, or null when it is no text field. */
    public String getInputText() {
        CheckItem field = editTarget != null ? editTarget : editedField();
        if (field == null) {
            return null;
        }
        return field.text == null ? "" : field.text;
    }

    /** Puts text into the edited or focused text field; false when it refused it. */
    public boolean setInputText(String text) {
        CheckItem field = editTarget != null ? editTarget : editedField();
        editTarget = null;
        if (field == null || text == null) {
            return false;
        }
        boolean cut = field.setText(text);
        repaint();
        // True when setText returned true or the field now holds exactly text.
        return cut || text.equals(field.text);
    }

    /** Attaches a chosen file (its address) or snapshot (address and data) to the focused file field. */
    public void setInputValue(String url, byte[] data) {
        synchronized (this) {
            BaseItem item = page.focusedItem;
            // Only a focused file field (kind 2) takes the file.
            if (!(item instanceof CheckItem) || ((CheckItem) item).kind != 2) {
                return;
            }
            CheckItem field = (CheckItem) item;
            field.text = url;
            field.fileData = data;
        }
        repaint();
    }

    /** Opens the text input of the focused field. */
    public void openTextInput() {
        CheckItem field = editedField();
        if (field != null) {
            editField(field);
        }
    }

    /** A press at (x, y) of the view: the element under it takes the focus. */
    public boolean onPointerDown(int x, int y) {
        if (!enabled) {
            return false;
        }
        synchronized (this) {
            downX = lastX = x;
            downY = lastY = y;
            dragged = false;
            pressed = null;
            // A press on a row of the open list highlights it; a press elsewhere closes the list
            // and is handled as a page press.
            if (mode == 102 && page.focusedItem instanceof ProfileData) {
                int row = listRow(x, y);
                if (row >= 0) {
                    listIndex = row;
                    pressed = page.focusedItem;
                    return true;
                }
                setMode(101);
            }
            // Offsets are 0 or negative: a press at y 50 with offsetY -200 hits content y 250.
            BaseItem item = itemAt(x - page.offsetX, y - page.offsetY);
            if (item != null) {
                // Pressing another element leaves the in-place edit.
                if (mode == 103 && item != page.focusedItem) {
                    setMode(101);
                }
                page.focusedItem = item;
                pressed = item;
            }
        }
        repaint();
        return true;
    }

    /** A drag scrolls the page. */
    public boolean onPointerDrag(int x, int y) {
        if (!enabled) {
            return false;
        }
        synchronized (this) {
            // Moves of up to 6 pixels (x plus y) still count as a tap.
            if (!dragged && Math.abs(x - downX) + Math.abs(y - downY) <= 6) {
                return true;
            }
            dragged = true;
            // The page follows the pointer: dragging 20 pixels up scrolls 20 down.
            scrollTo(-page.offsetX + lastX - x, -page.offsetY + lastY - y);
            lastX = x;
            lastY = y;
        }
        repaint();
        return true;
    }

    /** A release where the press began, without a drag, activates the element. */
    public boolean onPointerUp(int x, int y) {
        if (!enabled) {
            return false;
        }
        BaseItem item;
        synchronized (this) {
            item = dragged ? null : pressed;
            pressed = null;
            dragged = false;
        }
        if (item != null) {
            if (mode == 102) {
                activateItem();
            } else if (item == page.focusedItem && mode == 101) {
                activate(item);
            }
        }
        return true;
    }

    /** The last focusable element whose bounds hold content point (x, y). */
    private BaseItem itemAt(int x, int y) {
        BaseItem found = null;
        for (int i = 0; i < page.items.size(); i++) {
            BaseItem item = (BaseItem) page.items.elementAt(i);
            Rect r = item.getBounds();
            // An element without size is hit as 16 by 16.
            int w = r.width > 0 ? r.width : 16;
            int h = r.height > 0 ? r.height : 16;
            if (x >= r.x && x < r.x + w && y >= r.y && y < r.y + h) {
                // Later elements win, so where elements overlap the one drawn last takes the
                // press.
                found = item;
            }
        }
        return found;
    }

    /** Finds the text runs holding text and puts the cursor on the first. */
    public void findInPage(String text) {
        synchronized (this) {
            matches = new Vector();
            matchIndex = 0;
            if (text != null && text.length() > 0) {
                // Case-insensitive, within single runs; text split across runs is not found.
                String wanted = text.toLowerCase();
                Vector all = textRuns();
                for (int i = 0; i < all.size(); i++) {
                    BaseItem run = (BaseItem) all.elementAt(i);
                    if (runText(run).toLowerCase().indexOf(wanted) >= 0) {
                        matches.addElement(run);
                    }
                }
            }
            // The static owner is set even with no matches, so getCursorStatus can report none.
            cursorOwner = this;
            showMatch();
        }
        repaint();
    }

    private BaseItem currentMatch() {
        if (matches == null || matches.size() == 0) {
            return null;
        }
        return (BaseItem) matches.elementAt(matchIndex);
    }

    private void showMatch() {
        BaseItem run = currentMatch();
        if (run != null) {
            showRect(run.getBounds());
            // The focus moves only to a match that can take it; the cursor still shows any match.
            if (isFocusable(run)) {
                page.focusedItem = run;
            }
        }
    }

    private void stepMatch(int dir, boolean wrap) {
        synchronized (this) {
            if (matches == null || matches.size() == 0) {
                return;
            }
            int next = matchIndex + dir;
            if (next < 0 || next >= matches.size()) {
                if (!wrap) {
                    return;
                }
                // Wrapping goes from the first to the last match and from the last to the first.
                next = next < 0 ? matches.size() - 1 : 0;
            }
            matchIndex = next;
            showMatch();
        }
        repaint();
    }

    public void moveCursorDown() {
        stepMatch(1, true);
    }

    public void moveCursorRight() {
        stepMatch(1, true);
    }

    public void moveCursorUp() {
        stepMatch(-1, true);
    }

    /** The previous match; wrap allows going from the first to the last. */
    public void moveCursorLeft(boolean wrap) {
        stepMatch(-1, wrap);
    }

    /** "match/matches", or the not-found text. */
    public String getCursorStatus() {
        synchronized (this) {
            if (matches == null || matches.size() == 0) {
                return "\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e";
            }
            // Counted from 1: the first of 4 matches shows "1/4".
            return (matchIndex + 1) + "/" + matches.size();
        }
    }

    /** "Press": acts on the element under the cursor. */
    public void applyCursorAction() {
        BaseItem item;
        synchronized (this) {
            item = currentMatch();
        }
        if (item != null && isFocusable(item)) {
            activate(item);
        }
    }

    public void leaveCursorMode() {
        synchronized (this) {
            matches = null;
            if (cursorOwner == this) {
                cursorOwner = null;
            }
        }
        repaint();
    }

    /** Starts placing the selection caret on the first visible text. */
    public void startTextSelection() {
        synchronized (this) {
            runs = textRuns();
            selState = 1;
            caretRun = 0;
            caretChar = 0;
            int top = -page.offsetY;
            for (int i = 0; i < runs.size(); i++) {
                // The caret starts on the first run at or below the view top, or on run 0 when
                // none is.
                if (((BaseItem) runs.elementAt(i)).y >= top) {
                    caretRun = i;
                    break;
                }
            }
            anchorRun = caretRun;
            anchorChar = 0;
        }
        repaint();
    }

    /** The caret's place becomes the anchor; moves now extend the selection. */
    public void startSelectionMode() {
        synchronized (this) {
            selState = 2;
            anchorRun = caretRun;
            anchorChar = caretChar;
        }
        repaint();
    }

    public void endTextSelection() {
        synchronized (this) {
            endSelectionState();
        }
        repaint();
    }

    private void endSelectionState() {
        selState = 0;
        runs = null;
        matches = null;
        if (cursorOwner == this) {
            cursorOwner = null;
        }
    }

    public void moveSelectionLeft() {
        moveCaret(0, -1);
    }

    public void moveSelectionRight() {
        moveCaret(0, 1);
    }

    public void moveSelectionUp() {
        moveCaret(-1, 0);
    }

    public void moveSelectionDown() {
        moveCaret(1, 0);
    }

    private void moveCaret(int lines, int chars) {
        synchronized (this) {
            if (selState == 0 || runs == null || runs.size() == 0) {
                return;
            }
            if (lines != 0) {
                // Up and down go run by run; the caret column is cut to the new run's length.
                caretRun = Math.max(0, Math.min(runs.size() - 1, caretRun + lines));
                caretChar = Math.min(caretChar, runText((BaseItem) runs.elementAt(caretRun)).length());
            } else {
                caretChar += chars;
                if (caretChar < 0) {
                    if (caretRun > 0) {
                        caretRun--;
                        caretChar = runText((BaseItem) runs.elementAt(caretRun)).length();
                    } else {
                        caretChar = 0;
                    }
                } else if (caretChar > runText((BaseItem) runs.elementAt(caretRun)).length()) {
                    if (caretRun < runs.size() - 1) {
                        caretRun++;
                        caretChar = 0;
                    } else {
                        // At the end of the last run the caret stays at its length.
                        caretChar--;
                    }
                }
            }
            BaseItem run = (BaseItem) runs.elementAt(caretRun);
            showRect(new Rect(run.x, run.y, 1, run.height));
        }
        repaint();
    }

    /** The selected text ("" without a selection). */
    public String getSelectedText() {
        synchronized (this) {
            if (selState != 2 || runs == null) {
                return "";
            }
            int[] range = selectionRange();
            StringBuffer text = new StringBuffer();
            for (int i = range[0]; i <= range[2]; i++) {
                BaseItem run = (BaseItem) runs.elementAt(i);
                String s = runText(run);
                // Offsets are clamped to the run's text length.
                int from = i == range[0] ? Math.min(range[1], s.length()) : 0;
                int to = i == range[2] ? Math.min(range[3], s.length()) : s.length();
                if (i > range[0]) {
                    text.append(run.y == ((BaseItem) runs.elementAt(i - 1)).y ? ' ' : '\n');
                }
                if (to > from) {
                    text.append(s.substring(from, to));
                }
            }
            return text.toString();
        }
    }

    /** {x, y, height} of the caret in the view. */
    public int[] getSelectionBounds() {
        synchronized (this) {
            int[] bounds = new int[3];
            // Without runs, or with the caret past them, the caret is {0, 0, 0}.
            if (runs != null && caretRun < runs.size()) {
                BaseItem run = (BaseItem) runs.elementAt(caretRun);
                String s = runText(run);
                bounds[0] = run.x + page.offsetX + Theme.getActiveFont().substringWidth(s, 0, Math.min(caretChar, s.length()));
                bounds[1] = run.y + page.offsetY;
                bounds[2] = run.height;
            }
            return bounds;
        }
    }

    /** {first run, its first char, last run, its end char} of the selection. */
    private int[] selectionRange() {
        // Anchor and caret are put in page order, so a selection made backwards reads the same.
        if (anchorRun < caretRun || (anchorRun == caretRun && anchorChar <= caretChar)) {
            return new int[] {anchorRun, anchorChar, caretRun, caretChar};
        }
        return new int[] {caretRun, caretChar, anchorRun, anchorChar};
    }

    /** The elements that show text, children in place of their parent, in page order. */
    private Vector textRuns() {
        Vector all = new Vector();
        DataBlock block = page.block;
        if (block == null) {
            return all;
        }
        for (int i = 0; i < block.items.size(); i++) {
            BaseItem item = (BaseItem) block.items.get(i);
            // A parent's children stand in its place; fields and lists give no text.
            if (item.children != null) {
                for (int j = 0; j < item.children.length; j++) {
                    if (runText(item.children[j]).length() > 0) {
                        all.addElement(item.children[j]);
                    }
                }
            } else if (!(item instanceof CheckItem) && !(item instanceof ProfileData) && runText(item).length() > 0) {
                all.addElement(item);
            }
        }
        return all;
    }

    private static String runText(BaseItem item) {
        String text = null;
        // Types 3, 49 and 28672 take their text from attribute 155, type 50 from 203; every other
        // type has none.
        if (item.type == 3 || item.type == 49 || item.type == 28672) {
            text = item.getStringAttribute((short) 155);
        } else if (item.type == 50) {
            text = item.getStringAttribute((short) 203);
        }
        return text == null ? "" : text;
    }

    private void repaint() {
        listener.refreshDisplay();
    }

    public void paint(Graphics g) {
        // Set before the lock is taken.
        Navigator.setCurrentScreen(this);
        synchronized (this) {
            int w = layout.width;
            int h = viewHeight();
            Rect clip = ByteUtil.getClip(g);
            // Drawing is kept inside the view; the caller's clip is restored at the end.
            g.clipRect(0, 0, w, h);
            DataBlock block = page.block;
            int background = 0xFFFFFF;
            // The page's background is used only when the block sets attribute 8; white otherwise.
            if (block != null && block.getIntAttribute((short) 8) != Integer.MIN_VALUE) {
                background = block.background;
            }
            g.setColor(background);
            g.fillRect(0, 0, w, h);
            if (block != null) {
                Font font = Theme.getActiveFont();
                g.setFont(font);
                int top = -page.offsetY;
                for (int i = 0; i < block.items.size(); i++) {
                    BaseItem item = (BaseItem) block.items.get(i);
                    Rect r = item.getBounds();
                    // Elements wholly outside the view are skipped; heights below 16 are taken as
                    // 16 for this test.
                    if (r.y > top + h || r.y + Math.max(r.height, 16) < top) {
                        continue;
                    }
                    drawItem(item, font, g);
                }
                // Marks and the open list are drawn after the elements, so they stay on top.
                paintMarks(font, g);
                if (mode == 102 && page.focusedItem instanceof ProfileData) {
                    paintList((ProfileData) page.focusedItem, font, g);
                }
                if (AppConfig.showScrollBar) {
                    UiDraw.drawScrollThumb(top, page.contentHeight, w, 0, h, g);
                }
            }
            ByteUtil.restoreClip(clip, g);
        }
    }

    private void drawItem(BaseItem item, Font font, Graphics g) {
        int x = item.x + page.offsetX;
        int y = item.y + page.offsetY;
        boolean focused = item == page.focusedItem;
        if (item instanceof CheckItem) {
            drawField((CheckItem) item, x, y, focused, font, g);
            return;
        }
        if (item instanceof ProfileData) {
            ProfileData list = (ProfileData) item;
            UiDraw.drawDropdown(listLabel(list), focused, x, y, item.width, item.height, (byte) 0, g);
            return;
        }
        switch (item.type) {
            case 8:
                return;
            case 15:
            case 28673: {
                int fill = item.getIntAttribute((short) 8);
                if (fill == Integer.MIN_VALUE) {
                    // Attribute 212 is the fill when attribute 8 is absent.
                    fill = item.getIntAttribute((short) 212);
                }
                if (fill != Integer.MIN_VALUE) {
                    g.setColor(fill);
                    g.fillRect(x, y, item.width, item.height);
                }
                int border = item.getIntAttribute((short) 206);
                // A border needs both a color (206) and attribute 205 equal to 1.
                if (border != Integer.MIN_VALUE && item.getIntAttribute((short) 205) == 1) {
                    g.setColor(border);
                    g.drawRect(x, y, item.width - 1, item.height - 1);
                }
                return;
            }
            case 36: {
                Image img = image(item.getStringAttribute((short) 148));
                Rect clip = ByteUtil.getClip(g);
                // An image is cut to its element's bounds.
                g.clipRect(x, y, item.width, item.height);
                if (img != null) {
                    g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0xCCCCCC);
                    g.drawRect(x, y, item.width - 1, item.height - 1);
                }
                ByteUtil.restoreClip(clip, g);
                if (focused) {
                    drawFocus(item.getBounds(), g);
                }
                return;
            }
            case 50: {
                g.setColor(TEXT_COLOR);
                Font bold = AppConfig.getFont(3);
                g.setFont(bold);
                Theme.drawText(nullToEmpty(item.getStringAttribute((short) 203)), x, y + (item.height - bold.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT, g);
                g.setFont(font);
                return;
            }
            default:
                break;
        }
        int role = item.getIntAttribute((short) 12);
        if (item.type == 3 && role == 93) {
            UiDraw.drawButton(focused, x, y, item.width, item.height, nullToEmpty(item.getStringAttribute((short) 155)), g);
            return;
        }
        boolean link = role == 2 || item.type == 49 || item.type == 28672;
        int color = item.getIntAttribute((short) 7);
        if (link) {
            String href = linkOf(item);
            // A visited link takes VISITED_COLOR even over the page's own color.
            color = href != null && visitedLinks.containsKey(href) ? VISITED_COLOR : (color == Integer.MIN_VALUE ? LINK_COLOR : color);
        } else if (color == Integer.MIN_VALUE) {
            color = TEXT_COLOR;
        }
        if (item.children != null) {
            for (int i = 0; i < item.children.length; i++) {
                BaseItem child = item.children[i];
                drawText(runText(child), child.x + page.offsetX, child.y + page.offsetY, child.height, color, link, font, g);
            }
        } else {
            drawText(runText(item), x, y, item.height, color, link, font, g);
        }
        if (focused) {
            drawFocus(item.getBounds(), g);
        }
    }

    private static void drawText(String text, int x, int y, int height, int color, boolean underline, Font font, Graphics g) {
        if (text.length() == 0) {
            return;
        }
        // Centered in the element: a height of 20 with a font of 14 draws 3 pixels lower; taller
        // fonts are not moved up.
        int ty = y + Math.max(0, (height - font.getHeight()) / 2);
        g.setColor(color);
        Theme.drawText(text, x, ty, Graphics.TOP | Graphics.LEFT, g);
        if (underline) {
            g.drawLine(x, ty + font.getHeight() - 1, x + font.stringWidth(text) - 1, ty + font.getHeight() - 1);
        }
    }

    private void drawFocus(Rect r, Graphics g) {
        g.setColor(Navigator.getSkin().getFocusColor());
        // The frame is one pixel outside the element on every side.
        g.drawRect(r.x + page.offsetX - 1, r.y + page.offsetY - 1, r.width + 1, r.height + 1);
    }

    private void drawField(CheckItem field, int x, int y, boolean focused, Font font, Graphics g) {
        switch (field.kind) {
            case 3:
            case 4:
                Navigator.getSkin().drawCheckBox(focused, field.checked, x, y, g);
                return;
            case 5:
            case 7:
                UiDraw.drawButton(focused, x, y, field.width, field.height,
                        field.text != null ? field.text : nullToEmpty(field.getStringAttribute((short) 155)), g);
                return;
            case 6: {
                Image img = image(field.getStringAttribute((short) 148));
                if (img != null) {
                    g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    UiDraw.drawButton(focused, x, y, field.width, field.height, nullToEmpty(field.text), g);
                }
                if (focused) {
                    drawFocus(field.getBounds(), g);
                }
                return;
            }
            case 9:
                return;
            default: {
                if (field.width <= 6) {
                    // no room for the field's frame and text
                    return;
                }
                String text = field.text == null ? "" : field.text;
                if (field.kind == 1) {
                    // A password shows one '*' per character.
                    StringBuffer masked = new StringBuffer();
                    for (int i = 0; i < text.length(); i++) {
                        masked.append('*');
                    }
                    text = masked.toString();
                }
                UiDraw.drawTextField(text, field.placeholder, font, x, y, field.width, field.height, text.length(), focused,
                        focused && mode == 103, false, true, g);
            }
        }
    }

    /** The text shown in a closed list: its chosen entry, or the chosen entries of a multiple list. */
    private static String listLabel(ProfileData list) {
        if (!list.multiple) {
            if (list.type >= 0 && list.type < list.entries.size() && list.entries.elementAt(list.type) instanceof SettingsInfo) {
                return entryLabel(list.entries.elementAt(list.type));
            }
            return "";
        }
        StringBuffer label = new StringBuffer();
        for (int i = 0; i < list.entries.size(); i++) {
            Object entry = list.entries.elementAt(i);
            if (entry instanceof SettingsInfo && ((SettingsInfo) entry).selected) {
                if (label.length() > 0) {
                    label.append(", ");
                }
                label.append(entryLabel(entry));
            }
        }
        return label.toString();
    }

    private static String entryLabel(Object entry) {
        if (entry instanceof SettingsInfo) {
            SettingsInfo info = (SettingsInfo) entry;
            return nullToEmpty(info.text != null ? info.text : info.value);
        }
        return entry instanceof TaggedValue ? nullToEmpty(((TaggedValue) entry).text) : "";
    }

    /** The rectangle of the open list in the view: below its select, or above when it does not fit. */
    private Rect listRect(ProfileData list, Font font) {
        int row = font.getHeight() + 4;
        // Rows are font height plus 4: 5 entries with a font of 14 give 92 pixels, capped at the
        // view height.
        int height = Math.min(list.entries.size() * row + 2, viewHeight());
        int x = list.x + page.offsetX;
        int y = list.y + page.offsetY + list.height;
        if (y + height > viewHeight()) {
            // A list that does not fit below opens above its select, but not above the view top.
            y = Math.max(0, list.y + page.offsetY - height);
        }
        // The list is at least 40 pixels wide.
        return new Rect(x, y, Math.max(list.width, 40), height);
    }

    private int listRow(int x, int y) {
        ProfileData list = (ProfileData) page.focusedItem;
        Font font = Theme.getActiveFont();
        Rect r = listRect(list, font);
        if (!r.contains(x, y)) {
            return -1;
        }
        // The row is counted from the first shown entry: with rows of 18, y 40 below the top is
        // the third shown row.
        int row = (y - r.y - 1) / (font.getHeight() + 4) + listFirstRow(list, r, font);
        if (row >= 0 && row < list.entries.size() && list.entries.elementAt(row) instanceof SettingsInfo) {
            return row;
        }
        return -1;
    }

    /** The first entry shown, so the highlighted one stays inside the list's rectangle. */
    private int listFirstRow(ProfileData list, Rect r, Font font) {
        int rows = Math.max(1, (r.height - 2) / (font.getHeight() + 4));
        // Keeps the highlight on the last shown row: 4 rows with entry 6 highlighted start at 3;
        // with 8 entries the start is at most 4.
        return Math.max(0, Math.min(listIndex - rows + 1, list.entries.size() - rows));
    }

    private void paintList(ProfileData list, Font font, Graphics g) {
        Rect r = listRect(list, font);
        int row = font.getHeight() + 4;
        g.setColor(0xFFFFFF);
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(0x000000);
        g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
        int first = listFirstRow(list, r, font);
        // Only rows that fit wholly inside the rectangle are drawn.
        for (int i = first; i < list.entries.size() && (i - first + 1) * row <= r.height; i++) {
            int y = r.y + 1 + (i - first) * row;
            Object entry = list.entries.elementAt(i);
            if (i == listIndex) {
                g.setColor(Navigator.getSkin().getFocusColor());
                g.fillRect(r.x + 1, y, r.width - 2, row);
            }
            String label = entryLabel(entry);
            if (list.multiple && entry instanceof SettingsInfo) {
                label = (((SettingsInfo) entry).selected ? "[x] " : "[ ] ") + label;
            }
            g.setColor(entry instanceof SettingsInfo ? TEXT_COLOR : 0x808080);
            Theme.drawText(label, r.x + 3, y + 2, Graphics.TOP | Graphics.LEFT, g);
        }
    }

    /** The find cursor, the selection and the selection caret. */
    private void paintMarks(Font font, Graphics g) {
        // The find cursor is drawn only in the engine that owns find mode.
        BaseItem match = cursorOwner == this ? currentMatch() : null;
        if (match != null) {
            Rect r = match.getBounds();
            g.setColor(0xFF8800);
            g.drawRect(r.x + page.offsetX - 1, r.y + page.offsetY - 1, r.width + 1, r.height + 1);
        }
        if (selState == 0 || runs == null || runs.size() == 0) {
            return;
        }
        if (selState == 2) {
            int[] range = selectionRange();
            for (int i = range[0]; i <= range[2] && i < runs.size(); i++) {
                BaseItem run = (BaseItem) runs.elementAt(i);
                String s = runText(run);
                int from = i == range[0] ? Math.min(range[1], s.length()) : 0;
                int to = i == range[2] ? Math.min(range[3], s.length()) : s.length();
                if (to <= from) {
                    continue;
                }
                int x = run.x + page.offsetX + font.substringWidth(s, 0, from);
                int y = run.y + page.offsetY + Math.max(0, (run.height - font.getHeight()) / 2);
                g.setColor(0x3366FF);
                g.fillRect(x, y, font.substringWidth(s, from, to - from), font.getHeight());
                g.setColor(0xFFFFFF);
                Theme.drawText(s.substring(from, to), x, y, Graphics.TOP | Graphics.LEFT, g);
            }
        }
        int[] caret = getSelectionBounds();
        g.setColor(0xFF0000);
        // The caret is at least one font line high, even for a zero-height run.
        g.fillRect(caret[0], caret[1], 2, Math.max(caret[2], font.getHeight()));
    }

    /** An image of the page by its address: decoded ones are kept for the page. */
    private Image image(String src) {
        if (src == null || src.length() == 0) {
            return null;
        }
        // Cached under the address as the page wrote it; the absolute address is tried on a miss.
        Image img = (Image) page.imageCache.get(src);
        if (img == null) {
            RequestManager rm = RequestManager.getInstance();
            img = rm.getImage(src);
            if (img == null) {
                String absolute = resolve(src);
                if (absolute != null && !absolute.equals(src)) {
                    img = rm.getImage(absolute);
                }
            }
            // Only images that were found are kept, so a missing one is looked up again on the
            // next paint.
            if (img != null) {
                page.imageCache.put(src, img);
            }
        }
        return img;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }
}
