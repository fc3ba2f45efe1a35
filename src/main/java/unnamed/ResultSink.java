package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns the requests Session gets back from the network into pages and load events. Session keeps
 * one sink per response id (the uid of a page entry) in its timeouts table while the page loads;
 * the single getInstance() sink takes push replies, transport events and the reports of
 * RequestManager and Session.
 *
 * A page (kind 55 or 57) arrives in slices: they are collected and parsed by one
 * BinaryFormParser into a new DataBlock of the page entry. Images (52) go to the resource cache
 * under their URL with the broker's wImgCacheFNV id, owned by the page. A file answer (54) offers
 * the download, a notice (58) asks for the location. A page whose entry is gone or belongs to a
 * later load (RequestManager.reportVisit) is kept as the stored page of its key, with its images
 * and notices in Session.pageLists, so RequestManager.executeRequest can replay it.
 *
 * Commands sent with Session.events to the page engine (a ServiceCallback registered under
 * the page key; value is the response id unless said otherwise):
 * EVENT_PAGE [PushMessage snapshot] the page was parsed further or is complete (snapshot.complete);
 * EVENT_IMAGE [image URL] an image of the page is in the resource cache;
 * EVENT_VISIT value title, [url, referer]: the stored page of the key already holds url;
 * 511/711 the server answered; 512/712 [KB received, KB total] received; 701 [KB sent, KB total]
 * upload; 515, then 516 [count], images received; 518/713 the load ended; 1004 [url,
 * file name, length, referer] a file is offered; 1006 [q-nkey, q-tip, address] the page asks
 * for the location (q-need); 1006 [items] push reply;
 * 5013 (5014 when the network was refused) [text] the load failed. The 7xx codes are those of
 * kind 57, the 5xx codes those of every other kind.
 */
public final class ResultSink {
    /**
     * Codes below 500 reach ServiceCallback.onEvent; the 5xx and 7xx status codes go to onStatus.
     */
    public static final int EVENT_PAGE = 1;
    public static final int EVENT_IMAGE = 2;
    public static final int EVENT_VISIT = 3;

    /**
     * Created lazily by the synchronized getInstance, so every caller gets the same shared sink.
     */
    private static ResultSink instance;

    private long deadline;
    /** Response bytes collected so far, per request (the requests of one page share the sink). */
    private Hashtable bodies = new Hashtable(2);
    /** The page entry being built and its parser. */
    private ValueListener entry;
    private BinaryFormParser parser;
    private boolean pageDone;
    private boolean ended;
    private boolean fileOffered;
    private int images;

    /**
     * Public so Session can make one sink per response id besides the shared instance.
     */
    public ResultSink() {
    }

    public static synchronized ResultSink getInstance() {
        if (instance == null) {
            instance = new ResultSink();
        }
        return instance;
    }

    /** The sink lives for Config.pageTimeoutMs after it last received something. */
    public final void refreshDeadline() {
        this.deadline = System.currentTimeMillis() + (long) Config.pageTimeoutMs;
    }

    public final long getDeadline() {
        return this.deadline;
    }

    /**
     * Called when Session drops the sink: the collected bytes and the parser are let go; the page
     * entry keeps its document.
     */
    public final synchronized void release() {
        // The entry is dropped too, so the next delivery for that page starts a fresh document and
        // parser.
        this.bodies.clear();
        this.parser = null;
        this.entry = null;
    }

    /**
     * Takes one delivery of a request whose response bytes since the last delivery are in
     * responseBody. complete is true when no more bytes follow for this request. isNew tells
     * whether Session made this sink for it; the sink keeps its own state, so it is not needed.
     */
    public final synchronized void handleResponse(HttpRequest req, boolean isNew, boolean complete) {
        // Aborted requests leave the deadline unchanged and produce no events.
        if (req == null || req.aborted) {
            return;
        }
        // Refreshed before the kind is checked, so even unknown kinds keep the sink alive.
        refreshDeadline();
        switch (req.kind) {
            case 101:
                // Push replies return here and never reach the end-of-load check below.
                this.handlePush(req);
                return;
            case 50:
            case 55:
            case 57:
                this.handlePage(req, complete);
                break;
            case 52:
                this.handleImage(req, complete);
                break;
            case 54:
                this.handleFile(req);
                break;
            case 58:
                this.handleNotice(req);
                break;
            default:
                return;
        }
        // The last item of a broker answer is marked done; a page read from the cache (never
        // sent, so responseCode -1) ends with its own last bytes.
        if (liveEntry(req) != null && (req.done || (this.pageDone && req.responseCode == -1 && req.kind != 52 && req.kind != 58))) {
            this.end(req);
        }
    }

    private GrowableBuffer collect(HttpRequest req) {
        GrowableBuffer body = (GrowableBuffer) this.bodies.get(req);
        if (body == null) {
            body = new GrowableBuffer((byte) 1, 0);
            this.bodies.put(req, body);
        }
        byte[] chunk = req.responseBody;
        if (chunk != null && chunk.length > 0) {
            body.addBytes(chunk, 0, chunk.length);
        }
        return body;
    }

    /**
     * The parser is given the whole body collected so far on every slice, not only the new bytes.
     */
    private void handlePage(HttpRequest req, boolean complete) {
        GrowableBuffer body = this.collect(req);
        ValueListener page = liveEntry(req);
        if (page == null) {
            // Without a waiting entry, slices pile up until the last one; only then is the full
            // body stored as the key's page.
            if (complete) {
                this.bodies.remove(req);
                req.responseBody = body.toByteArray();
                Session.getInstance().putPage(req.userData, req);
            }
            return;
        }
        // fileOffered is not reset here, so one sink offers at most one file in its lifetime.
        if (this.entry != page) {
            // the first bytes of this page entry
            this.entry = page;
            this.pageDone = false;
            this.ended = false;
            this.images = 0;
            page.document = new DataBlock();
            this.parser = new BinaryFormParser(page, page.document, false);
        }
        // Once the page is complete, later slices for this entry are not parsed.
        if (this.pageDone) {
            return;
        }
        page.finalUrl = req.currentUrl;
        page.security = req.responseData;
        page.responseFlag = req.responseFlag;
        page.cacheState = req.cacheState;
        byte[] bytes = body.toByteArray();
        if (bytes.length > 0) {
            page.document.load(bytes);
            this.parser.parse(bytes);
        }
        if (complete) {
            this.pageDone = true;
            this.bodies.remove(req);
            // The entry is closed before the page is stored.
            page.close(true);
            storePage(page, req, bytes);
        }
        // Sent after every slice, so the page engine sees partial pages; the snapshot tells
        // whether it is complete.
        this.reportCompletion(page);
    }

    /** Keeps a finished page in pageStore for RequestManager's loads from the cache. */
    private static void storePage(ValueListener page, HttpRequest req, byte[] bytes) {
        if (!Session.getInstance().cacheEnabled || bytes.length == 0) {
            return;
        }
        // The request body is part of the key, so POSTs to one address with different bodies are
        // stored apart.
        String key = ValueListener.buildKey(page.host, req.url, req.requestBody);
        DataRecord record = new DataRecord((byte) 1, page.host, key, null, bytes);
        record.state = page.cacheState;
        MemoryManager.getInstance().pageStore.storeEntry(record);
    }

    private void handleImage(HttpRequest req, boolean complete) {
        GrowableBuffer body = this.collect(req);
        if (!complete) {
            return;
        }
        this.bodies.remove(req);
        byte[] bytes = body.toByteArray();
        ValueListener page = liveEntry(req);
        if (page == null) {
            req.responseBody = bytes;
            keepWithStoredPage(req);
            return;
        }
        // A missing or non-numeric header leaves the id at 0. The cast keeps the low 16 bits:
        // 70000 becomes 4464.
        short id = 0;
        try {
            id = (short) Integer.parseInt(req.getHeader("wImgCacheFNV"));
        } catch (Exception e) {
        }
        // The image is owned by the page's host and path, not by the image's own address.
        MemoryManager.getInstance().resourceStore.createEntry(ValueListener.buildKey(page.host, page.path, null), req.url, id, bytes);
        this.images++;
        // The first image sends 515, each later one 516 with the running count, e.g. "3" for the
        // third. Status stops once the load has ended; EVENT_IMAGE is still sent.
        if (!this.ended) {
            if (this.images == 1) {
                send(515, req, null);
            } else {
                Vector count = new Vector(1);
                count.addElement(String.valueOf(this.images));
                send(516, req, count);
            }
        }
        Vector url = new Vector(1);
        url.addElement(req.url);
        send(EVENT_IMAGE, req, url);
    }

    private void handleFile(HttpRequest req) {
        // A file of a load nobody waits for is dropped, not kept with the stored page.
        if (this.fileOffered || liveEntry(req) == null) {
            return;
        }
        this.fileOffered = true;
        String referer = req.getHeader("Referer");
        Vector args = new Vector(4);
        // EventDispatcher hands the second item on as the name, the first as the address; an
        // empty name lets the save dialog take the file's name from the address
        args.addElement(req.currentUrl);
        args.addElement("");
        args.addElement(orEmpty(req.getHeader("Content-Length")));
        // Without a Referer header the request's own url stands in.
        args.addElement(referer != null ? referer : req.url);
        send(1004, req, args);
    }

    private void handleNotice(HttpRequest req) {
        if (liveEntry(req) == null) {
            keepWithStoredPage(req);
            return;
        }
        // the page asks for the location (q-need): [q-nkey, q-tip, the page's address] go on as
        // the title, text and address of the prompt (ServiceCallback.onItems, ScreenListener.openList)
        Vector args = new Vector(3);
        args.addElement(orEmpty(req.getHeader("q-nkey")));
        args.addElement(orEmpty(req.getHeader("q-tip")));
        args.addElement(req.currentUrl);
        send(1006, req, args);
    }

    private void handlePush(HttpRequest req) {
        SoapResponse reply = req.pushReply;
        // Only a reply with result 0 and at least one item is passed on; no page entry needs to
        // wait for it.
        if (reply == null || reply.resultCode != 0 || reply.items == null || reply.items.size() == 0) {
            return;
        }
        EventDispatcher ui = Session.getInstance().events;
        if (ui != null) {
            ui.sendCommand(1006, req.userData, req.requestId, reply.items, 5);
        }
    }

    /** An image or notice of a page nobody waits for joins the stored page of the same load. */
    private static void keepWithStoredPage(HttpRequest req) {
        Session session = Session.getInstance();
        HttpRequest stored = session.getPage(req.userData);
        // The request joins only when the stored page has the same request id, that is, the same
        // load.
        if (stored == null || req.requestId == null || !req.requestId.equals(stored.requestId)) {
            return;
        }
        synchronized (session.listLock) {
            Vector list = (Vector) session.pageLists.get(req.userData);
            if (list == null) {
                list = new Vector(4);
                session.pageLists.put(req.userData, list);
            }
            list.addElement(req);
        }
    }

    private void end(HttpRequest req) {
        // The end code goes out at most once per page entry; a new entry clears ended.
        if (this.ended) {
            return;
        }
        this.ended = true;
        send(endCode(req.kind), req, null);
    }

    /**
     * Transport events of a request (5000 answered, 5001 upload progress, 5002 download
     * progress), sent on as status codes while the page entry waits for it. 5003 is followed by
     * the failure code, which dispatchEventWithText takes.
     */
    public final void dispatchEvent(int code, HttpRequest req, Vector args) {
        if (req == null || liveEntry(req) == null) {
            return;
        }
        // Only kind 57 maps to the 7xx codes; 5001 goes out as 701 for every kind.
        boolean variant = req.kind == 57;
        switch (code) {
            case 5000:
                send(variant ? 711 : 511, req, null);
                break;
            case 5001:
                send(701, req, args);
                break;
            case 5002:
                Vector progress = new Vector(2);
                // Without arguments the count comes from integer division: 2560 bytes give "2".
                if (args != null && args.size() > 0) {
                    progress.addElement(args.elementAt(0));
                } else {
                    progress.addElement(String.valueOf(req.bytesReceived / 1024L));
                }
                // contentLength holds the Content-Length, which gives the share loaded
                if (req.contentLength > 0) {
                    progress.addElement(String.valueOf(req.contentLength / 1024));
                }
                send(variant ? 712 : 512, req, progress);
                break;
            default:
                break;
        }
    }

    /**
     * A request failed (an HTTP status, 6000..6005, or 5002 from Session for a request that took
     * too long): the page engine gets 5013 with the text (5014 when the network was refused,
     * 6004) and the end of the load.
     */
    public final void dispatchEventWithText(int code, HttpRequest req, String text) {
        if (req == null || liveEntry(req) == null) {
            return;
        }
        EventDispatcher ui = Session.getInstance().events;
        if (ui != null) {
            // 6004, a refused network, becomes 5014; every other failure becomes 5013.
            ui.sendCommandWithReferer(code == 6004 ? 5014 : 5013, req.userData, req.requestId, text, 5);
        }
        // Sent directly rather than through end(), so the ended flag is neither checked nor set.
        send(endCode(req.kind), req, null);
    }

    /** Sends the page entry's document and state to the page engine. */
    public final void reportCompletion(ValueListener page) {
        if (page == null) {
            return;
        }
        Vector args = new Vector(1);
        args.addElement(page.snapshot());
        sendCommand(EVENT_PAGE, page.host, page.uid, args);
    }

    /** The load of the page entry has ended. */
    public final void post(ValueListener page) {
        if (page == null) {
            return;
        }
        sendCommand(518, page.host, page.uid, null);
    }

    /** The page entry was loaded by req: its page, then the end of the load. */
    public final void complete(ValueListener page, HttpRequest req) {
        if (page == null) {
            return;
        }
        this.reportCompletion(page);
        // Without a request the page counts as kind 55 and ends with 518.
        sendCommand(endCode(req != null ? req.kind : 55), page.host, page.uid, null);
    }

    /** The stored page of pageKey already holds url, so a visit needs no request. */
    public final void notifyVisit(String pageKey, String title, String url, String referer) {
        Vector args = new Vector(2);
        args.addElement(url);
        args.addElement(referer);
        // The title travels in the value slot, where other page events carry the response id.
        sendCommand(EVENT_VISIT, pageKey, title, args);
    }

    /** The page entry that waits for req, or null when the entry is gone or belongs to another load. */
    private static ValueListener liveEntry(HttpRequest req) {
        ValueListener page = Session.getInstance().getEntry(req.userData);
        // An entry whose uid differs from the request id belongs to another load and counts as
        // gone.
        if (page == null || page.destroyed || req.requestId == null || !req.requestId.equals(page.uid)) {
            return null;
        }
        return page;
    }

    private static int endCode(int kind) {
        return kind == 57 ? 713 : 518;
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    private static void send(int code, HttpRequest req, Vector args) {
        sendCommand(code, req.userData, req.requestId, args);
    }

    private static void sendCommand(int code, String pageKey, String value, Vector args) {
        EventDispatcher ui = Session.getInstance().events;
        if (ui != null) {
            // With no page engine registered, commands are dropped without error.
            ui.sendCommand(code, pageKey, value, args, 5);
        }
    }
}
