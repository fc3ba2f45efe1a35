package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ValueListener
{
    public String uid;
    public DataBlock document;
    public Hashtable children = new Hashtable(8);
    public boolean enabled;
    public boolean flagged;
    String key;
    public boolean secure;
    public boolean destroyed;
    public boolean dirty;
    public boolean closed;
    public String host;
    public String icon;
    public byte priority = -1;

    public String path;
    public String title;
    public Vector pending;
    public int count;
    public int index;
    public String label;
    public BrokerSecurityResponse location;
    public byte state;
    /** The page came from a stored response (RequestManager's cache and homepage loads). */
    public boolean fromCache;
    /** The page bytes were handed over whole instead of being fetched. */
    public boolean buffered;
    /** The page was loaded by a timer task. */
    public boolean keepAlive;
    public boolean active;
    public String charset;
    protected long expiry;
    private Vector cookieNames;

    public ValueListener()
    {
        new Vector();
        this.state = -1;
        this.cookieNames = new Vector();
        this.pending = new Vector();

        this.uid = ByteUtil.nextId();

        this.expiry = (System.currentTimeMillis() + Config.sessionTimeoutMs);
    }

    public final boolean isClosed()
    {
        return this.closed;
    }

    public final void close(boolean protocol)
    {
        if (this.closed) return;

        this.closed = true;
        if (this.closed)
            this.dirty = true;
    }

    public final void onText(String title)
    {
        if ((title == null) || (title.length() == 0)) return;
        String value = title.trim();

        this.document.reason = value;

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

        message.type = this.priority;
        message.title = this.title;
        message.url = this.icon;
        message.body = this.path;
        message.sender = this.key;

        message.header = this.location;
        message.status = this.state;

        message.sent = this.closed;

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

        removeCookies();
    }

    private void removeCookies()
    {
        Session cacheManager = Session.getInstance();
        MemoryManager cacheList = cacheManager.memoryManager;

        UrlCache cvt = cacheList.resourceStore;
        for (int i = 0; i < this.cookieNames.size(); i++)
        {
            cvt.release(buildKey(this.host, this.path, null), (String)this.cookieNames.elementAt(i));
        }

        this.cookieNames.removeAllElements();
    }

    public final synchronized void attachCookies(HttpRequest request)
    {
        Session cacheManager = Session.getInstance();
        MemoryManager cacheList = cacheManager.memoryManager;

        UrlCache cvt = cacheList.resourceStore;
        String url = UrlCache.getDomain(request.currentUrl);

        removeCookies();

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
                    this.cookieNames.addElement(record.title);
                    cvt.addOwner(buildKey(this.host, this.path, null), record.title);

                    observers.addElement(new Short(record.count));
                    break;
                }
            }
        }
    }

    public final synchronized void detachCookies()
    {
        if ((this.cookieNames == null) || (this.cookieNames.size() <= 0)) return;
        boolean[] referCookies = new boolean[this.cookieNames.size()];
        for (int j = 0; j < this.document.items.size(); j++) {
            BaseItem item;
            String cookieName;
            if (((item = (BaseItem)this.document.items.get(j)).type != 36) ||
                    ((cookieName = item.getStringAttribute((short)148)) == null) ||
                    (cookieName.length() <= 0) ||
                    (!this.cookieNames.contains(cookieName))) continue;
            referCookies[this.cookieNames.indexOf(cookieName)] = true;
        }
        String ownerKey = buildKey(this.host, this.path, null);

        Session cacheManager = Session.getInstance();
        MemoryManager cacheList = cacheManager.memoryManager;

        UrlCache cvt = cacheList.resourceStore;
        for (int j = 0; j < this.cookieNames.size(); j++)
            if (!referCookies[j])
                cvt.release(ownerKey, (String)this.cookieNames.elementAt(j));
        this.cookieNames.removeAllElements();
    }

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
