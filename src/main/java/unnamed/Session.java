/*
 * Keeps one shared registry of the browser's page entries, the requests attached to them, cached
 * pages with their related lists, and one ResultSink per request id. start() wires up the memory
 * manager, dispatcher, communicator and request manager, then queues a task carrying this session.
 * onMessage, the callback that receives a ScheduledTask, sweeps out sinks past their deadline,
 * entries past expiry and requests older than Config.pageTimeoutMs. Responses come back through
 * onResponse, which pairs each one with its sink. Separate locks guard request keys, page tables
 * and entries, and removing an entry undoes each of these links.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Session implements MessageListener, ResponseHandler {
    private boolean initialized;
    /**
     * Taken from Config.connectTimeoutSec (30); start() passes it on as memoryManager.maxEntries.
     */
    private int maxMemory;
    /**
     * Taken from Config.threadPoolSize (5) and used only as the initial capacity of timeouts.
     */
    private int timeout;
    /**
     * counter counts busy ticks in onMessage; the session is stopped whenever counter reaches a
     * multiple of cleanupInterval, which starts at 1.
     */
    private int counter;
    private int cleanupInterval;
    /**
     * Maps a URL to its cached page request; listLock guards this map together with pageLists.
     */
    private Hashtable pagesByUrl;
    /**
     * Maps a URL, a page's userData, to a Vector of related requests; computeSize adds their bytes
     * to the page's total.
     */
    Hashtable pageLists;
    /**
     * Holds entries keyed by host under entryLock; findByContent and removeByUrl search it by uid
     * instead.
     */
    private Hashtable pageEntries;
    /**
     * Maps a request serial to its owning entry under keyLock; that entry's children map holds the
     * same serial pointing at the request.
     */
    private Hashtable keyIndex;
    private Object keyLock;
    Object listLock;
    private Object entryLock;
    /**
     * Maps a request id to its ResultSink; prepareHandler and removeTimeout use it under the
     * session's own monitor.
     */
    private Hashtable timeouts;
    private static Session instance;
    String currentUrl;
    public boolean cacheEnabled;
    MemoryManager memoryManager;
    public HttpCommunicator network;
    public EventDispatcher events;
    public TimedTaskQueue eventQueue;
    public Session manager;
    private RequestManager connector;

    private Session() {
        this.cacheEnabled = Config.autoSave;
        this.maxMemory = Config.connectTimeoutSec;
        this.timeout = Config.threadPoolSize;
        this.pagesByUrl = new Hashtable(8);
        this.pageLists = new Hashtable(8);
        this.pageEntries = new Hashtable(8);
        this.keyIndex = new Hashtable(8);
        this.keyLock = new Object();
        this.listLock = new Object();
        this.entryLock = new Object();
        this.counter = 0;
        this.cleanupInterval = 1;
        this.timeouts = new Hashtable(this.timeout);
    }

    /**
     * The constructor is private, so this is the only Session ever built. Its network, eventQueue
     * and memoryManager stay null until start() runs.
     */
    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    /**
     * Runs once, with initialized set before any work. It registers this session as keyed listener
     * 1 on network and queues a Task2 that carries this session as its handler.
     */
    public final void start() {
        if (!this.initialized) {
            this.initialized = true;
            this.memoryManager = MemoryManager.getInstance();
            this.memoryManager.maxEntries = this.maxMemory;
            this.events = new EventDispatcher();
            this.events.start();
            this.network = HttpCommunicator.create(Config.priority, 10);
            this.eventQueue = new TimedTaskQueue();
            // The singleton, which is this same session.
            this.manager = getInstance();
            this.connector = RequestManager.getInstance();
            // The request manager is reset here and shared with the memory manager as its network.
            this.connector.reinitialize();
            this.memoryManager.network = this.connector;
            // If create returned null, listener registration is skipped but the task below is
            // still queued.
            if (this.network != null) {
                this.network.start();
                this.network.addKeyedListener((byte)1, this.manager);
            }
            ScheduledTask task = new ScheduledTask(this.hashCode(), (byte)1, 2000, -2147483647, this);
            this.eventQueue.add(task);
        }
    }

    protected final MemoryManager getMemoryManager() {
        return this.memoryManager;
    }

    /**
     * Empties the page tables first. It then clears memory group 1 for mode 1 and group 2 for any
     * other mode; before start() only the tables are cleared.
     */
    public final void setMode(int mode) {
        this.clearAll();
        if (this.memoryManager != null) {
            if (mode == 1) {
                this.memoryManager.clear(1);
            } else {
                this.memoryManager.clear(2);
            }
        }

    }

    /**
     * Needs start() first, since memoryManager is used without a null check. The entry under this
     * host key supplies its uid as both the event filter and the referer; with no entry, both get
     * null.
     */
    public final void setCurrentUrl(String url) {
        this.currentUrl = url;
        this.memoryManager.onGroupAccess(url);
        String uid = null;
        ValueListener entry;
        if ((entry = this.getEntry(url)) != null) {
            uid = String.valueOf(entry.uid);
        }

        if (this.events != null) {
            this.events.filter = uid;
        }

        if (this.network != null) {
            this.network.setReferer(uid);
        }

    }

    /**
     * A null key gives null; lookup is by host key under entryLock.
     */
    protected final ValueListener getEntry(String key) {
        if (key == null) {
            return null;
        } else {
            ValueListener entry = null;
            synchronized(this.entryLock) {
                if (this.pageEntries.containsKey(key)) {
                    entry = (ValueListener)this.pageEntries.get(key);
                }

                return entry;
            }
        }
    }

    /**
     * Searches linearly under entryLock for the first entry whose uid equals content, and returns
     * null when none matches.
     */
    protected final ValueListener findByContent(String content) {
        if (content == null) {
            return null;
        } else {
            synchronized(this.entryLock) {
                Enumeration entries = this.pageEntries.elements();

                ValueListener entry;
                do {
                    if (!entries.hasMoreElements()) {
                        return null;
                    }

                    entry = (ValueListener)entries.nextElement();
                } while(!content.equals(entry.uid));

                return entry;
            }
        }
    }

    /**
     * Finds the first entry whose uid equals url and removes it under its host key.
     */
    private ValueListener removeByUrl(String url) {
        if (url == null) {
            return null;
        } else {
            ValueListener entry = null;
            boolean found = false;
            synchronized(this.entryLock) {
                Enumeration entries = this.pageEntries.elements();

                while(entries.hasMoreElements()) {
                    entry = (ValueListener)entries.nextElement();
                    if (url.equals(entry.uid)) {
                        found = true;
                        break;
                    }
                }

                if (entry != null && found) {
                    this.pageEntries.remove(entry.host);
                }

                return null;
            }
        }
    }

    /**
     * Entries are keyed by host, so a second entry with the same host replaces the first one.
     */
    protected final String storeEntry(ValueListener entry) {
        synchronized(this.entryLock) {
            this.pageEntries.put(entry.host, entry);
        }

        return entry.host;
    }

    private ValueListener takeEntry(String key) {
        if (key == null) {
            return null;
        } else {
            ValueListener entry = null;
            synchronized(this.entryLock) {
                entry = (ValueListener)this.pageEntries.remove(key);
                return entry;
            }
        }
    }

    /**
     * Order: cancel the task queued under uid (only when keepAlive), drop the entry, drop its
     * request keys, abort its network requests, drop its sink, then destroy it.
     */
    protected final ValueListener removeEntry(ValueListener entry, boolean keepAlive) {
        if (entry == null) {
            return null;
        } else {
            String uid = entry.uid;
            if (keepAlive) {
                getInstance().eventQueue.removeByName(uid);
            }
            this.removeByUrl(uid);
            // drop every request key that still points at this entry
            if (uid != null) {
                synchronized(this.keyLock) {
                    Vector matchingKeys = new Vector(1, 1);
                    Enumeration keys = this.keyIndex.keys();

                    String key;
                    while(keys.hasMoreElements()) {
                        key = (String)keys.nextElement();
                        if (uid.equals(((ValueListener)this.keyIndex.get(key)).uid)) {
                            matchingKeys.addElement(key);
                        }
                    }

                    for(int i = 0; i < matchingKeys.size(); ++i) {
                        key = (String)matchingKeys.elementAt(i);
                        this.keyIndex.remove(key);
                    }

                }
            }

            // network stays null before start() or if create returned null.
            if (getInstance().network != null) {
                getInstance().network.abortByHost(uid);
            }
            this.removeTimeout(uid);
            entry.destroy();
            return entry;
        }
    }

    /**
     * Works by host and needs start(), since eventQueue is used directly. It cancels the task
     * queued under url, drops request keys whose entry host is url, then takes the entry out. With
     * an entry found, requests under its uid are aborted and its sink is released; without one,
     * the URL itself is aborted.
     */
    protected final ValueListener removeByKey(String url) {
        if (url == null) {
            return null;
        } else {
            ValueListener entry = null;
            getInstance().eventQueue.removeByName(url);
            // drop every request key that belongs to this host
            if (url != null) {
                synchronized(this.keyLock) {
                    Vector matchingKeys = new Vector(1, 1);
                    Enumeration keys = this.keyIndex.keys();

                    String key;
                    while(keys.hasMoreElements()) {
                        key = (String)keys.nextElement();
                        if (url.equals(((ValueListener)this.keyIndex.get(key)).host)) {
                            matchingKeys.addElement(key);
                        }
                    }

                    for(int i = 0; i < matchingKeys.size(); ++i) {
                        key = (String)matchingKeys.elementAt(i);
                        this.keyIndex.remove(key);
                    }

                }
            }

            if ((entry = this.takeEntry(url)) != null) {
                getInstance().network.abortByHost(entry.uid);
                this.removeTimeout(entry.uid);
                entry.destroy();
            } else {
                this.network.abortUrl(url);
            }

            return entry;
        }
    }

    /**
     * Makes two lookups under keyLock: the key gives the owning entry, then that entry's children
     * give the request. Unknown keys give null.
     */
    protected final HttpRequest getItem(String key) {
        if (key == null) {
            return null;
        } else {
            synchronized(this.keyLock) {
                ValueListener entry;
                return (entry = (ValueListener)this.keyIndex.get(key)) != null ? (HttpRequest)entry.children.get(key) : null;
            }
        }
    }

    /**
     * The key stored is item.serial, but the value returned is item.requestId. Returns null
     * when the host has no entry.
     */
    protected final String attachItem(String host, HttpRequest item) {
        ValueListener entry;
        if ((entry = this.getEntry(host)) == null) {
            return null;
        } else {
            String key = item.serial;
            synchronized(this.keyLock) {
                this.keyIndex.put(key, entry);
                entry.children.put(key, item);
            }

            return item.requestId;
        }
    }

    /**
     * Undoes attachItem by removing the key from keyIndex and from the owning entry's children.
     */
    protected final HttpRequest removeItem(String key) {
        if (key == null) {
            return null;
        } else {
            synchronized(this.keyLock) {
                ValueListener entry;
                return (entry = (ValueListener)this.keyIndex.remove(key)) != null ? (HttpRequest)entry.children.remove(key) : null;
            }
        }
    }

    /**
     * If url already has a related list, that list and any page under url are dropped first. The
     * new page is then stored with no list.
     */
    protected final void putPage(String url, HttpRequest page) {
        if (url == null) {
        } else {
            if (this.pageLists.containsKey(url)) {
                this.removePage(url);
            }

            synchronized(this.listLock) {
                this.pagesByUrl.put(url, page);
            }
        }
    }

    protected final HttpRequest getPage(String url) {
        if (url == null) {
            return null;
        } else {
            synchronized(this.listLock) {
                return (HttpRequest)this.pagesByUrl.get(url);
            }
        }
    }

    protected final Vector getPageList(String url) {
        if (url == null) {
            return null;
        } else {
            synchronized(this.listLock) {
                return (Vector)this.pageLists.get(url);
            }
        }
    }

    protected final void removePage(String url) {
        if (url == null) {
        } else {
            synchronized(this.listLock) {
                this.pagesByUrl.remove(url);
                this.pageLists.remove(url);
            }
        }
    }

    public final void clearAll() {
        synchronized(this.listLock) {
            this.pagesByUrl.clear();
            this.pageLists.clear();
        }
    }

    /**
     * Sums bytesReceived over every cached page and over the related list stored under that page's
     * userData. For example, a 4000-byte page whose list holds 1000 and 500 bytes adds 5500.
     */
    public final long computeSize() {
        long total = 0L;
        synchronized(this.listLock) {
            Enumeration pages = this.pagesByUrl.elements();

            while(pages.hasMoreElements()) {
                HttpRequest page = (HttpRequest)pages.nextElement();
                total += page.bytesReceived;
                Vector related = (Vector)this.pageLists.get(page.userData);
                if (related != null) {
                    for(int i = 0; i < related.size(); ++i) {
                        HttpRequest item = (HttpRequest)related.elementAt(i);
                        total += item.bytesReceived;
                    }
                }
            }
        }

        return total;
    }

    /**
     * Each tick runs in order: a throttled stop while busy on connection type 0, removal of sinks
     * past their deadline, cancelAll on the communicator, then the entry and request sweep.
     * Expired items are collected under entryLock and handled after the lock is released.
     */
    public final void onMessage(int messageId, ScheduledTask task) {
        GrowableBuffer expiredEntries = new GrowableBuffer();
        GrowableBuffer staleRequests = new GrowableBuffer();
        long now = System.currentTimeMillis();
        if (AppConfig.connectionType == 0 && HttpCommunicator.isBusy()) {
            // For example, with intervals 1, 2 and 4, stops come on the 1st busy tick, then 2
            // ticks later, then 4 later. Growth ends at 1024, since 2048 fails the test.
            ++this.counter;
            // the interval doubles after every stop, staying below 2048 ticks
            if (this.counter % this.cleanupInterval == 0) {
                this.counter = 0;
                if (this.cleanupInterval << 1 < 2048) {
                    this.cleanupInterval <<= 1;
                }
                SessionController.getInstance().stop();
            }
        }

        // Expired keys are collected first and removed afterwards, so timeouts is not changed
        // while its keys are enumerated.
        long checkTime = System.currentTimeMillis();
        if (this.timeouts != null && this.timeouts.size() > 0) {
            GrowableBuffer expiredKeys = new GrowableBuffer();
            Enumeration keys = this.timeouts.keys();

            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                if (checkTime > ((ResultSink)this.timeouts.get(key)).getDeadline()) {
                    expiredKeys.add(key);
                }
            }

            for(int i = 0; i < expiredKeys.size(); ++i) {
                this.removeTimeout((String)expiredKeys.get(i));
            }
        }

        if (this.network != null) {
            this.network.cancelAll();
        }
        synchronized(this.entryLock) {
            Enumeration entries = this.pageEntries.elements();

            while(entries.hasMoreElements()) {
                ValueListener entry = (ValueListener)entries.nextElement();
                // An expired entry is handled as a whole, so its children are not checked for
                // staleness.
                if (now > entry.expiry) {
                    expiredEntries.add(entry);
                    continue;
                }

                Enumeration children = entry.children.elements();
                while(children.hasMoreElements()) {
                    HttpRequest request = (HttpRequest)children.nextElement();
                    // For example, a request created 500000 ms ago exceeds 480000 and gets event
                    // 5002, then an abort.
                    if (now - request.createdAt > (long)Config.pageTimeoutMs) {
                        staleRequests.add(request);
                    }
                }
            }
        }

        // Each expired entry is closed and event 5003 is sent with its host and uid. Its
        // completion is reported if close left it closed, and then it is fully removed with its
        // queued task cancelled.
        for(int i = 0; i < expiredEntries.size(); ++i) {
            ValueListener entry = (ValueListener)expiredEntries.get(i);
            entry.close(true);
            this.events.sendCommandWithReferer(5003, entry.host, entry.uid, (String)null, 5);
            if (entry.closed) {
                ResultSink.getInstance().reportCompletion(entry);
            }

            this.removeEntry(entry, true);
        }

        for(int i = 0; i < staleRequests.size(); ++i) {
            HttpRequest request = (HttpRequest)staleRequests.get(i);
            ResultSink.getInstance().dispatchEventWithText(5002, request, (String)null);
            request.abort();
        }

    }

    /**
     * readResponse runs first. Kind 101 goes to the shared sink. Otherwise only kind 55 uses
     * the real isNew, and every other value counts as new, which trims the cache every time.
     */
    public final void onResponse(HttpRequest req) {
        if (req == null) {
        } else {
            req.readResponse();
            if (req.kind == 101) {
                ResultSink.getInstance().handleResponse(req, false, false);
            } else {
                Object[] handlerInfo;
                if ((handlerInfo = this.prepareHandler(req)) != null) {
                    ResultSink sink = (ResultSink)handlerInfo[0];
                    boolean isNew;
                    boolean notFinished;
                    if (req.kind == 55) {
                        isNew = (Boolean)handlerInfo[1];
                        notFinished = (Boolean)handlerInfo[2];
                    } else {
                        isNew = true;
                        notFinished = (Boolean)handlerInfo[2];
                    }

                    if (isNew) {
                        this.memoryManager.trimCache(2, false);
                    }

                    sink.handleResponse(req, isNew, notFinished);
                }
            }
        }
    }

    /**
     * Both event callbacks go to the shared ResultSink instance, not to a per-request sink.
     */
    public final void onEvent(int callbackId, HttpRequest request, Vector items) {
        ResultSink.getInstance().dispatchEvent(callbackId, request, items);
    }

    public final void onEventText(int callbackId, HttpRequest request, String data) {
        ResultSink.getInstance().dispatchEventWithText(callbackId, request, data);
    }

    // returns the sink for the request, whether it was newly created, and whether the request is unfinished
    private synchronized Object[] prepareHandler(HttpRequest request) {
        Object[] result = new Object[3];
        boolean notFinished = request.finished ? false : true;
        boolean isNew;
        ResultSink sink;
        // The first response for a request id creates its sink with a fresh deadline. Later
        // responses reuse that sink until removeTimeout or the onMessage sweep drops it.
        if (!this.timeouts.containsKey(request.requestId)) {
            isNew = true;
            sink = new ResultSink();
            sink.refreshDeadline();
            this.timeouts.put(request.requestId, sink);
        } else {
            isNew = false;
            sink = (ResultSink)this.timeouts.get(request.requestId);
        }

        result[0] = sink;
        result[1] = new Boolean(isNew);
        result[2] = new Boolean(notFinished);
        return result;
    }

    /**
     * No-op for null or unknown keys. A removed sink gets release() before it is dropped.
     */
    protected final synchronized void removeTimeout(String url) {
        if (url == null) {
        } else {
            if (!this.timeouts.containsKey(url)) {
            } else {
                ResultSink sink = (ResultSink)this.timeouts.remove(url);
                sink.release();
            }
        }
    }
}
