package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The memory and cache manager singleton. It owns two UrlCaches and listens to both:
 * resourceStore holds images and other resources by URL (owned by the pages that use them, with
 * the broker's image id in DataRecord.count) and pageStore holds stored page bodies by
 * ValueListener.buildKey(pageKey, url, body) for loading a page again without the network. Owner
 * keys are page keys or buildKey(pageKey, pageUrl, null). Records of the page last shown
 * (onGroupAccess) are trimmed last.
 */
public final class MemoryManager {
    private static MemoryManager instance;

    /** The most stored pages pageStore keeps. */
    public int maxEntries;
    public RequestManager network;
    public UrlCache resourceStore;
    public UrlCache pageStore;
    /** The page key of the page shown last. */
    private String currentGroup;
    private Hashtable values;

    private MemoryManager() {
        this.maxEntries = Config.connectTimeoutSec;
        this.resourceStore = new UrlCache(this);
        this.pageStore = new UrlCache(this);
        this.values = new Hashtable();
    }

    /**
     * Synchronized so two threads asking at once get one instance.
     */
    public static synchronized MemoryManager getInstance() {
        if (instance == null) {
            instance = new MemoryManager();
        }
        return instance;
    }

    /**
     * Mode 1 empties both caches; any other mode drops the stored pages only and keeps the
     * resources of the pages still open. Records in state 3 stay (UrlCache.evictAll).
     */
    public final synchronized void clear(int mode) {
        this.pageStore.evictAll();
        if (mode == 1) {
            this.resourceStore.evictAll();
        }
    }

    /**
     * Stored pages beyond maxEntries go first, oldest first. Then, while the caches hold more than
     * Config.maxMemoryBytes (Config.minFreeBytes when force is set), the oldest stored page and
     * then the oldest resource of another page go. Level 3 drops every stored page and every
     * resource of another page. force ends with a garbage collection.
     */
    public final synchronized void trimCache(int level, boolean force) {
        long target = force ? Config.minFreeBytes : Config.maxMemoryBytes;
        int keep = level >= 3 ? 0 : this.maxEntries;
        // evictOldest returns false once only protected records are left. That ends each loop even
        // when the size target cannot be met.
        while (this.pageStore.entries.size() > keep && evictOldest(this.pageStore, null, null)) {
        }
        while (totalSize() > target && evictOldest(this.pageStore, null, null)) {
        }
        // At level 3 this runs until only the current page's resources and records in state or
        // level 3 remain.
        while ((level >= 3 || totalSize() > target) && evictOldest(this.resourceStore, this.currentGroup, null)) {
        }
        if (force) {
            System.gc();
        }
    }

    /**
     * The page with this key is shown: its resources are marked as just used.
     */
    public final synchronized void onGroupAccess(String key) {
        // Set even when key is null. A null group protects no page, so trimCache may then drop any
        // resource.
        this.currentGroup = key;
        if (key == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Locks are taken manager first, then cache, here as in evictOldest and releaseGroup.
        synchronized (this.resourceStore) {
            Enumeration records = this.resourceStore.entries.elements();
            while (records.hasMoreElements()) {
                DataRecord record = (DataRecord) records.nextElement();
                if (ownedBy(record, key)) {
                    record.timestamp = now;
                }
            }
        }
    }

    /**
     * Releases everything the page with this key owns in both caches; records left without an
     * owner are dropped.
     */
    public final synchronized void remove(String key) {
        if (key == null) {
            return;
        }
        releaseGroup(this.resourceStore, key);
        releaseGroup(this.pageStore, key);
    }

    public final synchronized void storeValue(String key, String value) {
        if (key == null) {
            return;
        }
        // Hashtable rejects null values, so a null value removes the key instead.
        if (value == null) {
            this.values.remove(key);
        } else {
            this.values.put(key, value);
        }
    }

    /**
     * Called by both caches after a record was stored or read. A stored page beyond maxEntries
     * pushes out the oldest other stored page.
     */
    public final synchronized void onEntryUsed(String sender, DataRecord record) {
        if (record == null) {
            return;
        }
        record.timestamp = System.currentTimeMillis();
        // The record just used is spared, so a newly stored page is never the one pushed out. A
        // call for a resource record also trims pageStore, sparing nothing there.
        while (this.pageStore.entries.size() > this.maxEntries && evictOldest(this.pageStore, null, record)) {
        }
    }

    private int totalSize() {
        return this.resourceStore.totalSize() + this.pageStore.totalSize();
    }

    /** True when one of the record's owners is the page key or a buildKey of it. */
    private static boolean ownedBy(DataRecord record, String key) {
        if (record.entries == null) {
            return false;
        }
        // The "#" keeps page keys apart: key p1 matches owners p1 and p1#x, but not p10.
        String prefix = key + "#";
        for (int i = 0; i < record.entries.size(); i++) {
            String owner = (String) record.entries.elementAt(i);
            if (owner != null && (owner.equals(key) || owner.startsWith(prefix))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the record used least recently, leaving out records in state or level 3 (the home
     * page's, see UrlCache.createEntry), records of the page keepGroup and the record spare. Returns false when nothing could be dropped.
     */
    private static boolean evictOldest(UrlCache cache, String keepGroup, DataRecord spare) {
        synchronized (cache) {
            Object oldestKey = null;
            DataRecord oldest = null;
            Enumeration keys = cache.entries.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                DataRecord record = (DataRecord) cache.entries.get(key);
                if (record == spare || record.state == 3 || record.level == 3 || (keepGroup != null && ownedBy(record, keepGroup))) {
                    continue;
                }
                if (oldest == null || record.timestamp < oldest.timestamp) {
                    oldest = record;
                    oldestKey = key;
                }
            }
            if (oldest == null) {
                return false;
            }
            cache.entries.remove(oldestKey);
            oldest.reset();
            return true;
        }
    }

    private static void releaseGroup(UrlCache cache, String key) {
        // Owners are collected first and released afterwards, so entries is not changed while it
        // is being enumerated.
        Vector owners = new Vector();
        synchronized (cache) {
            Enumeration records = cache.entries.elements();
            String prefix = key + "#";
            while (records.hasMoreElements()) {
                DataRecord record = (DataRecord) records.nextElement();
                if (record.entries == null) {
                    continue;
                }
                for (int i = 0; i < record.entries.size(); i++) {
                    String owner = (String) record.entries.elementAt(i);
                    // Each owner is listed once here; releaseOnce repeats until no record lists
                    // it.
                    if (owner != null && (owner.equals(key) || owner.startsWith(prefix)) && !owners.contains(owner)) {
                        owners.addElement(owner);
                    }
                }
            }
        }
        for (int i = 0; i < owners.size(); i++) {
            // An owner added twice needs one release per addition.
            String owner = (String) owners.elementAt(i);
            while (releaseOnce(cache, owner)) {
            }
        }
    }

    /** Releases the owner once from every record that still lists it; false when none did. */
    private static boolean releaseOnce(UrlCache cache, String owner) {
        boolean listed = false;
        synchronized (cache) {
            Enumeration records = cache.entries.elements();
            while (records.hasMoreElements()) {
                DataRecord record = (DataRecord) records.nextElement();
                // One listing is enough to call release, which covers every record.
                if (record.entries != null && record.entries.contains(owner)) {
                    listed = true;
                    break;
                }
            }
        }
        if (listed) {
            cache.release(owner, null);
        }
        return listed;
    }
}
