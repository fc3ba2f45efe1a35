/*
 * Tracks one page load: its document, title and URLs, the child HttpRequests it started, and the
 * shared resources it claimed from the session's resource store. attachResources claims records
 * whose URLs share the request's domain, releaseUnusedResources gives back those the document does
 * not use, and destroy aborts the children and releases the rest. Ownership is registered under
 * buildKey(host, path, null), so claiming and releasing use the same key only while host and path
 * stay unchanged. snapshot copies the current state into a PushMessage.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ValueListener
{
    public String uid;
    public DataBlock document;
    /**
     * Values are HttpRequest objects, each aborted by destroy.
     */
    public Hashtable children = new Hashtable(8);
    public boolean enabled;
    public boolean flagged;
    String key;
    public boolean secure;
    public boolean destroyed;
    public boolean dirty;
    public boolean closed;
    public String host;
    public String finalUrl;
    /**
     * Stays -1 until set; snapshot copies it, together with responseFlag.
     */
    public byte cacheState = -1;

    public String path;
    public String title;
    public Vector pending;
    public int count;
    public int index;
    public String label;
    public BrokerSecurityResponse security;
    public byte responseFlag;
    /** The page came from a stored response (RequestManager's cache and homepage loads). */
    public boolean fromCache;
    /** The page bytes were handed over whole instead of being fetched. */
    public boolean buffered;
    /** The page was loaded by a timer task. */
    public boolean keepAlive;
    public boolean active;
    public String charset;
    /**
     * Set to creation time plus Config.sessionTimeoutMs.
     */
    protected long expiry;
    /**
     * Titles of resource-store records claimed under this page's owner key.
     */
    private Vector resourceUrls;

    public ValueListener()
    {
        new Vector();
        this.responseFlag = -1;
        this.resourceUrls = new Vector();
        this.pending = new Vector();

        this.uid = ByteUtil.nextId();

        this.expiry = (System.currentTimeMillis() + Config.sessionTimeoutMs);
    }

    public final boolean isClosed()
    {
        return this.closed;
    }

    /**
     * A repeat call returns at once; the first call marks the listener both closed and dirty.
     */
    public final void close(boolean protocol)
    {
        if (this.closed) return;

        this.closed = true;
        if (this.closed)
            this.dirty = true;
    }

    /**
     * A null or empty title is ignored. Otherwise the trimmed title is stored on the document and
     * on this listener, then command 513 is sent with params [title, path].
     */
    public final void onText(String title)
    {
        if ((title == null) || (title.length() == 0)) return;
        String value = title.trim();

        this.document.title = value;

        this.title = value;

        Vector params = new Vector(2);
        params.addElement(value);
        params.addElement(this.path);

        Session cacheManager = Session.getInstance();
        cacheManager.events.sendCommand(513, this.host, this.uid, params, 5);
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final PushMessage snapshot()
    {
        PushMessage message = new PushMessage();
        message.document = this.document;

        message.cacheState = this.cacheState;
        message.title = this.title;
        message.url = this.finalUrl;
        message.requestUrl = this.path;
        message.pageKey = this.key;

        message.security = this.security;
        message.responseFlag = this.responseFlag;

        // complete becomes true once close has run.
        message.complete = this.closed;

        return message;
    }

    public final void destroy()
    {
        this.destroyed = true;

        if (this.children != null) {
            Enumeration e = this.children.elements();
            while (e.hasMoreElements()) {
                HttpRequest child = (HttpRequest)e.nextElement();
                child.abort();
            }
        }
        if (this.pending != null) this.pending.removeAllElements();

        // Runs after the children are aborted, so every claimed resource is given back.
        releaseResources();
    }

    private void releaseResources()
    {
        Session cacheManager = Session.getInstance();
        MemoryManager cacheList = cacheManager.memoryManager;

        UrlCache cvt = cacheList.resourceStore;
        for (int i = 0; i < this.resourceUrls.size(); i++)
        {
            // Each claimed title is released under the "host#path" owner key.
            cvt.release(buildKey(this.host, this.path, null), (String)this.resourceUrls.elementAt(i));
        }

        this.resourceUrls.removeAllElements();
    }

    public final synchronized void attachResources(HttpRequest request)
    {
        Session cacheManager = Session.getInstance();
        MemoryManager cacheList = cacheManager.memoryManager;

        UrlCache cvt = cacheList.resourceStore;
        String url = UrlCache.getDomain(request.currentUrl);

        // Releasing first keeps repeated calls from claiming the same records twice.
        releaseResources();

        Vector observers = request.imageIds;
        Enumeration records;
        if ((records = cvt.entries.elements()) == null) return;
        for (Enumeration e = records; e.hasMoreElements(); )
        {
            DataRecord record = (DataRecord)e.nextElement();
            if (record.entries == null) continue;
            for (int k = 0; k < record.entries.size(); k++) {
                String curl = (String)record.entries.elementAt(k);

                String domain = UrlCache.getDomain(curl);
                if ((domain != null) && (domain.equalsIgnoreCase(url)))
                {
                    this.resourceUrls.addElement(record.title);
                    cvt.addOwner(buildKey(this.host, this.path, null), record.title);

                    observers.addElement(new Short(record.count));
                    // Stops at the first matching URL, so each record is claimed and its count
                    // added to imageIds only once.
                    break;
                }
            }
        }
    }

    /**
     * Marks each claimed title referenced by a type-36 item's attribute 148, releases the rest,
     * then forgets them all. For claims [a, b] where the document uses only a, b is released and a
     * stays owned but is no longer tracked.
     */
    public final synchronized void releaseUnusedResources()
    {
        if ((this.resourceUrls == null) || (this.resourceUrls.size() <= 0)) return;
        boolean[] used = new boolean[this.resourceUrls.size()];
        for (int j = 0; j < this.document.items.size(); j++) {
            BaseItem item;
            String src;
            if (((item = (BaseItem)this.document.items.get(j)).type != 36) ||
                    ((src = item.getStringAttribute((short)148)) == null) ||
                    (src.length() <= 0) ||
                    (!this.resourceUrls.contains(src))) continue;
            used[this.resourceUrls.indexOf(src)] = true;
        }
        String ownerKey = buildKey(this.host, this.path, null);

        Session cacheManager = Session.getInstance();
        MemoryManager cacheList = cacheManager.memoryManager;

        UrlCache cvt = cacheList.resourceStore;
        for (int j = 0; j < this.resourceUrls.size(); j++)
            if (!used[j])
                cvt.release(ownerKey, (String)this.resourceUrls.elementAt(j));
        this.resourceUrls.removeAllElements();
    }

    /**
     * buildKey("h", "/p", null) gives "h#/p", and a null curl gives "#/p". A non-empty body
     * appends '#' and the hashCode of ByteUtil.digest(body).
     */
    public static String buildKey(String curl, String path, byte[] body)
    {
        if (curl == null)
            curl = "";
        StringBuffer coder = new StringBuffer(200);
        if ((body != null) && (body.length > 0)) {
            int hashCode = ByteUtil.digest(body).hashCode();
            coder.append(curl).append('#').append(path).append('#').append(hashCode);
        }
        else {
            coder.append(curl).append('#').append(path);
        }
        return coder.toString();
    }
}
