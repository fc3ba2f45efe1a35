/*
 * Keeps small keyed settings and lists in MIDP record stores, holding each store's content in
 * memory as a table from int keys to byte arrays. Each static accessor lazily builds one instance
 * per store name and loads it through open, which reads the single record with ID 1, parses it and
 * closes the store again. The typed put and get methods change only the in-memory table, and
 * nothing reaches the device until save serializes the whole table back into record 1.
 * checkVersion compares the stored format version with the build's, imports or deletes older
 * stores, and may set upgradePending. While that flag is set, the next open of each store converts
 * the earlier layout, which used one record per key.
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

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordDatabase {
    private String storeName;
    /**
     * Handle to the open record store, or null while closed. ensureOpen reopens it on demand, and
     * save, readRaw and getFreeSpace close it and set it back to null.
     */
    private RecordStore store;
    /**
     * In-memory content of the store, mapping Integer keys to byte arrays. open fills it,
     * clearRecords sets it to null and release only empties it.
     */
    private Hashtable records;
    private boolean opened = false;

    private static RecordDatabase settingsDb;
    private static RecordDatabase bookmarksDb;
    private static RecordDatabase historyDb;
    private static RecordDatabase sessionDb;
    private static RecordDatabase skinsDb;
    private static RecordDatabase cacheDb;

    /**
     * Set to true by checkVersion whenever the stored version differs from the current one.
     */
    public static boolean needsRecovery = false;
    /**
     * Set by checkVersion when the stored first version part is below 24. While it is true, open
     * converts legacy stores and clearStores imports the db0 cookie store; clearStores then clears
     * the flag.
     */
    public static boolean upgradePending = false;

    public RecordDatabase() {
        this.records = new Hashtable(1);
    }

    /**
     * Returns the shared instance for store db3, creating and loading it on the first call. Later
     * calls reuse it without reloading, so entries put in memory are seen by every caller.
     */
    public synchronized static RecordDatabase settings() {
        if (settingsDb == null) {
            settingsDb = new RecordDatabase();
            settingsDb.open("db3", true);
        }
        return settingsDb;
    }

    /**
     * Same lazy pattern as settings, for store db1.
     */
    public synchronized static RecordDatabase bookmarks() {
        if (bookmarksDb == null) {
            bookmarksDb = new RecordDatabase();
            bookmarksDb.open("db1", true);
        }
        return bookmarksDb;
    }

    /**
     * Same lazy pattern, for store db8; when upgradePending is set, open deletes this store
     * instead of converting it.
     */
    public synchronized static RecordDatabase skins() {
        if (skinsDb == null) {
            skinsDb = new RecordDatabase();
            skinsDb.open("db8", true);
        }
        return skinsDb;
    }

    /**
     * Same lazy pattern, for store db2.
     */
    public synchronized static RecordDatabase history() {
        if (historyDb == null) {
            historyDb = new RecordDatabase();
            historyDb.open("db2", true);
        }
        return historyDb;
    }

    /**
     * Same lazy pattern, for store db4.
     */
    public synchronized static RecordDatabase session() {
        if (sessionDb == null) {
            sessionDb = new RecordDatabase();
            sessionDb.open("db4", true);
        }
        return sessionDb;
    }

    /**
     * Same lazy pattern, for store db9; like db8, it is deleted rather than converted during an
     * upgrade.
     */
    public synchronized static RecordDatabase cache() {
        if (cacheDb == null) {
            cacheDb = new RecordDatabase();
            cacheDb.open("db9", true);
        }
        return cacheDb;
    }

    /**
     * Loads the named store into the emptied table and returns false only when the store cannot be
     * opened or created. In the normal path a parse error keeps whatever entries were read before
     * it.
     */
    private boolean open(String name, boolean isTable) {
        this.records.clear();
        this.storeName = name;
        RecordEnumeration retval = null;

        if (this.ensureOpen(true)) {


            // Legacy layout: each record holds one entry, a 4-byte big-endian key followed by the
            // value bytes.
            if (upgradePending == true) {
                // Stores db8 and db9 are not converted. They are closed and deleted, and the
                // instance starts with an empty table.
                if ((this.storeName.equals("db8")) || (this.storeName.equals("db9"))) {
                    try {
                        this.store.closeRecordStore();
                    } catch (javax.microedition.rms.RecordStoreNotOpenException ex) {
                        ex.printStackTrace();
                    } catch (javax.microedition.rms.RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                    this.store = null;

                    RecordDatabase.deleteStore(name);

                    return true;
                }

                try {
                    retval = this.store.enumerateRecords(null, null, false);
                    while (retval.hasNextElement()) {
                        Integer rid = new Integer(retval.nextRecordId());
                        byte[] data = this.store.getRecord(rid.intValue());
                        DataInputStream dis = ByteUtil.openStream(data);
                        // For example, a record {0,0,0,7,0x41,0x42} gives key 7 with the two-byte
                        // value {0x41,0x42}. The value is everything after the first four bytes.
                        int key = dis.readInt();
                        byte[] key_data = new byte[data.length - 4];
                        System.arraycopy(data, 4, key_data, 0, key_data.length);
                        this.records.put(new Integer(key), key_data);
                    }
                    this.store.closeRecordStore();
                    this.store = null;

                    // The legacy store is deleted once all its records are in memory, and they
                    // are written back straight away, as a single record in the new format.
                    RecordDatabase.deleteStore(name);

                    // The store is recreated empty, so the addRecord path inside save gives the
                    // new single record ID 1, where readRaw looks for it.
                    this.store = RecordStore.openRecordStore(this.storeName, true);
                    this.save();

                    return true;
                } catch (Exception ex) {
                    // Any failure while converting wipes the table and deletes and recreates the
                    // store, so the instance goes on with an empty store rather than a partial
                    // one.
                    this.reset();
                } finally {
                    if (retval != null) {
                        retval.destroy();
                    }
                }
                // open still reports success after a failed conversion, since the store exists
                // again, empty.
                return true;
            } else
            {
                try {
                    // readRaw returns null when no record has ever been added, which leaves the
                    // table empty; it also closes the store.
                    byte[] payload = this.readRaw();
                    if (payload != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(payload);

                        DataInputStream dis = new DataInputStream(bais);
                        // This is the layout serialize writes: an entry count, then for each entry
                        // the key, the value length and the value bytes.
                        int recordCount = dis.readInt();
                        while (recordCount-- > 0) {
                            int key = dis.readInt();
                            int size = dis.readInt();
                            byte[] data = new byte[size];
                            dis.read(data);
                            this.records.put(new Integer(key), data);
                        }
                    }
                } catch (Exception ex) {
                } finally {
                    // readRaw has already closed the store and cleared the field, so this call
                    // receives null and does nothing.
                    this.closeStore(this.store);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when a handle is already held or openStore yields one. openStore itself deletes
     * and recreates the store once if opening fails, and any exception here is swallowed, so
     * callers only see false.
     */
    private synchronized boolean ensureOpen(boolean createIfNecessary) {
        if (this.store != null) {
            return true;
        }

        try {
            this.store = RecordDatabase.openStore(this.storeName, createIfNecessary);
        } catch (Exception ex) {
        }

        if (this.store != null) {
            return true;
        }

        return false;
    }

    /**
     * Writes the whole table as one record and then closes the store, so the next operation has to
     * reopen it. Returns false when serialization fails or writeRecord refuses the write for lack
     * of space or an error; the in-memory table is kept either way.
     */
    public final synchronized boolean save() {
        boolean retval = false;
        if (this.writeRecord(this.serialize())) {
            retval = true;
        }

        closeStore(this.store);
        this.store = null;
        return retval;
    }

    /**
     * Discards every entry both in memory and on the device. The store is closed, deleted and
     * created again empty, and it is left open afterwards.
     */
    public final void reset() {
        this.records = new Hashtable(16);
        RecordDatabase.closeStore(this.store);
        this.store = null;
        RecordDatabase.deleteStore(this.storeName);
        this.ensureOpen(true);
    }

    public final boolean hasRecord(int recordId) {
        if (null != this.records.get(new Integer(recordId))) {
            return true;
        }
        return false;
    }

    public final byte[] getBytes(int recordId) {
        byte[] data = (byte[]) this.records.get(new Integer(recordId));
        return data;
    }

    /**
     * Reads the value as big-endian 16-bit chars, two bytes each; for example, bytes
     * {0x00,0x41,0x01,0x00} give the chars 0x0041 and 0x0100. Returns null for a missing, empty or
     * odd-length value.
     */
    public final char[] getChars(int recordId) {
        byte[] data = this.getBytes(recordId);
        if (data == null || data.length <= 0 || (data.length & 1) > 0) {
            return null;
        }
        char[] chars = new char[data.length >> 1];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (((data[(i << 1)] & 0xFF) << 8) | (data[(i << 1) + 1] & 0xFF));
        }
        return chars;
    }

    /**
     * Inverse of getChars: each char becomes its high byte, then its low byte. storeBytes refuses
     * a null or empty array, so such a call returns false and leaves any existing value in place.
     */
    public final boolean putChars(int recordId, char[] value) {
        byte[] data = null;
        if (value != null) {
            data = new byte[(value.length << 1)];
            for (int i = 0; i < value.length; i++) {
                data[(i << 1)] = (byte) ((value[i] >> 8) & 0xFF); //high-byte
                data[(i << 1) + 1] = (byte) value[i]; //low-byte
            }
        }
        return this.storeBytes(recordId, data);
    }

    /**
     * A missing or empty value reads as false. Because Java bytes are signed, only a first byte
     * from 1 to 127 counts as true; putBoolean writes only 1 or 0.
     */
    public final boolean getBoolean(int recordId) {
        byte[] data = this.getBytes(recordId);
        if (data == null || data.length <= 0) {
            return false;
        }
        return (data[0] > 0) ? true : false;
    }

    public final boolean putBoolean(int recordId, boolean value) {
        byte[] yes = new byte[]{(byte) 1};
        byte[] _false = new byte[]{(byte) 0};
        return this.storeBytes(recordId, (value == true) ? yes : _false);
    }

    /**
     * Decodes exactly four bytes, big-endian; any other length reads as 0, so 0 cannot tell a
     * stored zero from a missing key. For example, {0,0,1,2} gives 256 + 2 = 258.
     */
    public final int getInt(int recordId) {
        byte[] data = this.getBytes(recordId);
        if (data == null || data.length != 4) {
            return 0;
        }
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    /**
     * Writes value high byte first, the order getInt reads it in; -1 becomes
     * {0xFF,0xFF,0xFF,0xFF}.
     */
    public final boolean putInt(int recordId, int value) {
        byte[] data = new byte[4];
        data[0] = (byte) (value >> 24);
        data[1] = (byte) ((value >> 16) & 0xFF);
        data[2] = (byte) ((value >> 8) & 0xFF);
        data[3] = (byte) value;
        return this.storeBytes(recordId, data);
    }

    /**
     * Works like getInt over eight bytes. Each byte is masked with 0xFFL before shifting, so sign
     * extension does not spread into the higher bytes.
     */
    public final long getLong(int recordId) {
        byte[] data = this.getBytes(recordId);
        if (data == null || data.length != 8) {
            return 0;
        }
        return
                ((data[0] & 0xFFL) << 56) |
                ((data[1] & 0xFFL) << 48) |
                ((data[2] & 0xFFL) << 40) |
                ((data[3] & 0xFFL) << 32) |
                ((data[4] & 0xFFL) << 24) |
                ((data[5] & 0xFFL) << 16) |
                ((data[6] & 0xFFL) << 8) |
                (data[7] & 0xFFL);
    }

    /**
     * Each step masks one byte of value and shifts it down to the low byte, writing big-endian so
     * getLong reads it back. For 258, only data[6] = 1 and data[7] = 2 are nonzero.
     */
    public final boolean putLong(int recordId, long value) {
        byte[] data = new byte[8];
        long filter = 0xFF00000000000000L;
        data[0] = (byte) ((value & filter) >> 56);
        filter = 0xFF000000000000L;
        data[1] = (byte) ((value & filter) >> 48);
        filter = 0xFF0000000000L;
        data[2] = (byte) ((value & filter) >> 40);
        filter = 0xFF00000000L;
        data[3] = (byte) ((value & filter) >> 32);
        filter = 0xFF000000L;
        data[4] = (byte) ((value & filter) >> 24);
        filter = 0xFF0000L;
        data[5] = (byte) ((value & filter) >> 16);
        filter = 0xFF00L;
        data[6] = (byte) ((value & filter) >> 8);
        filter = 0xFFL;
        data[7] = (byte) (value & filter);
        return this.storeBytes(recordId, data);
    }

    /**
     * Reads the string list held under key 524298, appends the elements of value and writes the
     * list back under that same key. A null or empty value changes nothing and returns false, and
     * when nothing is stored yet, value itself becomes the list. The key has bit 524288 set, so
     * removeFlaggedKeys removes it.
     */
    public final boolean appendVector(int recordId, int type, Vector value) {
        if (value != null && value.size() != 0) {
            //merge with existing items
            Vector items = this.getVector(524298, 1); //hardcoded, yes
            if (items == null) {
                items = value;
            } else {
                for (int i = 0; i < value.size(); i++) {
                    items.addElement(value.elementAt(i));
                }
            }
            return this.putVector(524298, items); //hardcoded,yes
        }
        return false;
    }

    /**
     * Encodes a count followed by each element, Strings with writeUTF and Integers with writeInt.
     * No per-element tag is written, so getVector must be told which type to expect. A null or
     * empty vector returns false and leaves the stored value unchanged.
     */
    public final boolean putVector(int recordId, Vector value) {
        if (value == null || value.size() == 0) {
            return false;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int size = value.size();
        try {
            dos.writeInt(size);
            for (int i = 0; i < size; i++) {
                Object object = value.elementAt(i);
                if (object instanceof String) {
                    dos.writeUTF((String) object);
                } else if (object instanceof Integer) {
                    dos.writeInt(((Integer) object).intValue());
                }
            }

            // Closing the data stream flushes it before toByteArray is read.
            dos.close();
            dos = null;

            byte[] data = baos.toByteArray();
            baos.close();
            baos = null;

            if (data != null && data.length > 0) {
                return this.storeBytes(recordId, data);
            }

        } catch (Exception ex) {
        }

        // Reached only after a failure; closes whichever stream is still open.
        try {
            if (dos != null) {
                dos.close();
            }
            if (baos != null) {
                baos.close();
            }
        } catch (Exception ex2) {
        }

        return false;
    }

    /**
     * Decodes the putVector layout: type 1 reads each element as a UTF string and type 2 as an
     * Integer, and any other type returns an empty Vector. On a decoding error the elements read
     * so far are returned, and a missing or empty value gives null.
     */
    public final Vector getVector(int recordId, int type) {
        byte[] data = this.getBytes(recordId);
        if (data == null || data.length <= 0) {
            return null;
        }

        Vector items = null;

        DataInputStream dis = ByteUtil.openStream(data);
        try {
            int size = dis.readInt();
            items = new Vector(size);
            for (int i = 0; i < size; i++) {
                if (type == 1) {
                    items.addElement(dis.readUTF());
                } else if (type == 2) {
                    items.addElement(new Integer(dis.readInt()));
                }
            }
        } catch (Exception ex0) {
        }
        try {
            if (dis != null) {
                dis.close();
            }
        } catch (IOException ex) {
        }

        return items;
    }

    /**
     * The table lives in record 1. addRecord is used while the store has never had a record, which
     * gives ID 1 in a fresh store, and setRecord(1, ...) overwrites that record afterwards.
     */
    private synchronized boolean writeRecord(byte[] data) {
        if (data == null || data.length <= 0 || !this.ensureOpen(true)) {
            return false;
        }
        if (data != null) {
            try {
                int freeSpace = this.store.getSizeAvailable();
                int writeReserve = 1024;
                int dataLen = data.length;

                // The write happens only while at least 1024 bytes would stay free. For example, a
                // 3000-byte payload needs more than 4024 bytes available. When there is too little
                // space the write is skipped and the method returns false.
                if ((dataLen + writeReserve) < freeSpace) {
                    if (this.store.getNextRecordID() == 1) {
                        this.store.addRecord(data, 0, data.length);
                    } else {
                        this.store.setRecord(1, data, 0, data.length);
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    public final boolean putBytes(int recordId, byte[] value) {
        return this.storeBytes(recordId, value);
    }

    /**
     * Changes only the in-memory table. Hashtable keeps the array itself, so a caller that later
     * edits the array changes the stored value too. Null or empty data is refused with false.
     */
    public final boolean storeBytes(int recordId, byte[] data) {
        if (data == null || data.length <= 0) {
            return false;
        }
        this.records.put(new Integer(recordId), data);
        return true;
    }

    /**
     * Removes the key from memory only; the stored record still holds it until the next save.
     */
    public final synchronized void remove(int recordId) {
        this.records.remove(new Integer(recordId));
    }

    /**
     * Returns without removing anything when the list is empty or the store cannot be opened.
     * Otherwise it removes each listed key and leaves the store open.
     */
    private synchronized void removeKeys(Vector entries) {
        if (entries.size() <= 0 || !this.ensureOpen(true)) {
            return;
        }
        for (Enumeration enum0 = entries.elements(); enum0.hasMoreElements();) {
            this.remove(((Integer) enum0.nextElement()).intValue());
        }
    }

    // the flag mask is fixed; the parameter is not consulted
    private void removeFlaggedKeys(int type) {
        // Keys are first gathered into a separate vector, so the table is not changed while its
        // keys are being enumerated. For example, key 524298 (524288 + 10) has the bit set and is
        // removed, while key 10 is kept.
        Vector entries = new Vector(16);
        Integer key = null;
        for (Enumeration enum0 = this.records.keys(); enum0.hasMoreElements();) {
            key = (Integer) enum0.nextElement();
            if (0 != (key.intValue() & 524288)) {
                entries.addElement(key);
            }
        }
        this.removeKeys(entries);
    }

    /**
     * Reports the space the store has left, opening the store if needed and closing it again in
     * finally; -1 means the store was not open.
     */
    public final int getFreeSpace() {
        try {
            if (this.store != null) {
                return this.store.getSizeAvailable();
            }
            this.ensureOpen(true);
            return this.store.getSizeAvailable();
        } catch (javax.microedition.rms.RecordStoreNotOpenException rsnoe) {
            return -1;
        } finally {
            RecordDatabase.closeStore(this.store);
            this.store = null;
        }
    }

    /**
     * Deletes the store only when listRecordStores lists a name equal to it, ignoring case. A
     * missing store or a null name still returns true, and false means an exception was thrown.
     */
    public static boolean deleteStore(String recordStoreName) {

        try {
            boolean storeExists = false;
            String[] stores = null;

            if ((recordStoreName != null) && ((stores = RecordStore.listRecordStores()) != null)) {
                for (int i = 0; i < stores.length; i++) {
                    if (recordStoreName.equalsIgnoreCase(stores[i])) {
                        storeExists = true;
                        break;
                    }
                }
            }

            if (storeExists == true) {
                RecordStore.deleteRecordStore(recordStoreName);
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Closes rs when it is not null and swallows any exception; a null argument does nothing.
     */
    public static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return;
    }

    /**
     * Returns null for a null or empty name. When opening fails with a RecordStoreException, the
     * store is deleted and opened once more, so it is replaced by a new empty one when
     * allowCreation is true. A second failure is thrown to the caller.
     */
    public static RecordStore openStore(String recordStoreName, boolean allowCreation) throws RecordStoreException {
        if (recordStoreName == null || recordStoreName.length() <= 0) {
            return null;
        }

        try {
            return RecordStore.openRecordStore(recordStoreName, allowCreation);
        } catch (javax.microedition.rms.RecordStoreException rse) {
            RecordDatabase.closeStore(null);
            RecordDatabase.deleteStore(recordStoreName);

            return RecordStore.openRecordStore(recordStoreName, allowCreation);
        }
    }

    /**
     * Reads record 1 of the named store, creating the store if it is absent. Returns null when the
     * store is empty or on any error, and always closes it.
     */
    public static synchronized byte[] readFirstRecord(String storeName, int flags) {
        RecordStore rs = null;
        try {
            rs = openStore(storeName, true);
            if (rs == null || rs.getNumRecords() == 0) {
                return null;
            }

            return rs.getRecord(1); //record Id 1
        } catch (Exception ex) {
        } finally {
            RecordDatabase.closeStore(rs);
        }

        return null;
    }

    /**
     * Returns the record ID written to, or -1 on error. For example, with 20 IDs ever issued and 1
     * record left, getNextRecordID is 21 and delta is 20 > 10, so the store is deleted and
     * recreated and the add returns ID 1. An empty store with a small delta goes straight to
     * addRecord, which returns the store's next ID.
     */
    public static synchronized int writeFirstRecord(byte[] data, String storeName, int flags) {
        RecordStore rs = null;
        try {
            rs = openStore(storeName, true);

            int maxReuseDelta = 10; //don't reuse record if next record ID is too large
            int delta = Math.abs(rs.getNextRecordID() - rs.getNumRecords());
            if (rs.getNumRecords() <= 0 || delta > maxReuseDelta) {
                if (delta > maxReuseDelta) {
                    RecordDatabase.closeStore(rs);
                    rs = null;

                    RecordDatabase.deleteStore(storeName);
                    rs = openStore(storeName, true);
                }

                return rs.addRecord(data, 0, data.length);
            }

            rs.setRecord(1, data, 0, data.length);

            return 1;
        } catch (Exception ex) {
        } finally {
            RecordDatabase.closeStore(rs);
        }

        return -1;
    }

    /**
     * Parses AppConfig.version as three two-digit decimal parts, taken at positions 0, 2 and 4,
     * into the bytes of base.
     */
    public static void checkVersion() {
        String version = AppConfig.version;
        byte[] base = new byte[3];
        base[0] = Byte.parseByte(version.substring(0, 2));
        base[1] = Byte.parseByte(version.substring(2, 4));
        base[2] = Byte.parseByte(version.substring(4, 6));

        RecordStore rs = null;

        try {
            rs = openStore("rmsver", true);
            // No version record means a first run: every store except rmsver is deleted before the
            // current version is recorded.
            if (rs.getNumRecords() == 0) {
                clearStores(true);
                rs.addRecord(base, 0, base.length);
            } else {
                byte[] latest = rs.getRecord(1);
                // Both versions are packed into one number with the first part highest, so a
                // difference in any part counts as a change. The per-part checks below use the
                // stored bytes in latest.
                int version0 = ((latest[0] & 0xFF) << 16) + ((latest[1] & 0xFF) << 8) + (latest[2] & 0xFF);
                int version1 = ((base[0] & 0xFF) << 16) + ((base[1] & 0xFF) << 8) + (base[2] & 0xFF);

                if (version0 != version1) {
                    needsRecovery = true;

                    // Below part 21, records are read from store D1. Each holds a one-byte key, a
                    // four-byte length and the value, and records whose length does not match the
                    // rest of the record are skipped. Keys 2 and 5 go into bookmarks and key 1
                    // into history, in memory only, until those instances are saved.
                    if (latest[0] < 21) {
                        RecordStore oldDb1 = null;
                        try {
                            oldDb1 = openStore("D1", false);

                            RecordEnumeration renum = oldDb1.enumerateRecords(null, null, false);
                            while (renum.hasNextElement()) {
                                byte[] raw = oldDb1.getRecord(renum.nextRecordId());
                                if (raw == null) {
                                    continue;
                                }

                                DataInputStream dis = ByteUtil.openStream(raw);
                                int recordId = dis.readByte();
                                int len = dis.readInt();
                                if (len != raw.length - 5) {
                                    continue;
                                }

                                byte[] buf = new byte[len];
                                dis.read(buf);

                                if (recordId == 2 || recordId == 5) {
                                    bookmarks().storeBytes(recordId, buf);

                                } else if (recordId == 1) {
                                    history().storeBytes(recordId, buf);
                                }
                            }
                        } catch (Exception ex0) {
                        }

                        closeStore(oldDb1);
                        RecordDatabase.deleteStore("D1");
                    }

                    // Below part 22, the records of C1 are copied into store db0, which
                    // clearStores then reads as the cookie store, since upgradePending is also set
                    // in that case.
                    if (latest[0] < 22) {
                        try {
                            RecordStore old_C1 = openStore("C1", false);
                            RecordStore result = moveStore(old_C1, "C1", "db0");
                            if (result != null) {
                                closeStore(result);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // stores written before format 24 are migrated when they are next opened
                    if (latest[0] < 24) {
                        upgradePending = true;
                    }

                    // a change in the last version part invalidates the db8 and db9 stores
                    if (latest[2] != base[2]) {
                        RecordDatabase.deleteStore("db9");
                        RecordDatabase.deleteStore("db8");
                    }

                    // Deletes stores outside the keep list and opens each kept one, which runs the
                    // conversion in open while upgradePending is set. The new version is written
                    // only after this returns.
                    clearStores(false);
                    rs.setRecord(1, base, 0, base.length);
                }
            }
            closeStore(rs);

        } catch (Throwable ex) {
            // On any failure the version store is deleted, so the next call finds no version
            // record and takes the first-run path, which deletes every other store.
            upgradePending = false;
            closeStore(rs);
            deleteStore("rmsver");
        }
    }

    /**
     * With destroy set, every store but rmsver is deleted. Otherwise stores outside the fixed keep
     * list are deleted, kept stores that have a static accessor are loaded through it, and when
     * upgradePending is set db0 is imported into CookieStore and then deleted. guid_db, db6 and
     * db7 are kept without being opened.
     */
    private static boolean clearStores(boolean destroy) {
        String[] file_list = RecordStore.listRecordStores();
        RecordStore rs = null;

        if (file_list != null) {
            storeLoop:
            for (int i = 0; i < file_list.length; i++) {
                String store_name = file_list[i];

                if (!store_name.equalsIgnoreCase("rmsver")
                        && (destroy
                        || (!store_name.equalsIgnoreCase("db1")
                        && !store_name.equalsIgnoreCase("db2")
                        && !store_name.equalsIgnoreCase("guid_db")
                        && !store_name.equalsIgnoreCase("db3")
                        && !store_name.equalsIgnoreCase("db0")
                        && !store_name.equalsIgnoreCase("db8")
                        && !store_name.equalsIgnoreCase("db4")
                        && !store_name.equalsIgnoreCase("db6")
                        && !store_name.equalsIgnoreCase("db7")
                        && !store_name.equalsIgnoreCase("db9")))) {
                    deleteStore(store_name);

                } else {

                    if (store_name.equalsIgnoreCase("db1")) {
                        bookmarks();

                    } else if (store_name.equalsIgnoreCase("db3")) {
                        settings();

                    } else if (store_name.equalsIgnoreCase("db8")) {
                        skins();

                    } else if (store_name.equalsIgnoreCase("db4")) {
                        session();

                    } else if (store_name.equalsIgnoreCase("db2")) {
                        history();

                    } else if (store_name.equalsIgnoreCase("db9")) {
                        cache();

                    } else if (store_name.equalsIgnoreCase("db0") && (upgradePending == true)) {
                        // Each db0 record holds a type byte, a domain string, a count and that
                        // many cookies, each read into a six-element array. Expired cookies are
                        // dropped; type 0 fills slot 1 of the domain's entry and type 1 fills slot
                        // 2.
                        CookieStore cookieStore = CookieStore.getInstance();

                        if (cookieStore.domains == null) {
                            cookieStore.domains = new Hashtable();
                        }

                        try {
                            CookieStore.openStore();
                            rs = CookieStore.recordStore;
                            CookieStore.recordStore = rs;
                            RecordEnumeration renum = rs.enumerateRecords(null, null, true);
                            while (renum.hasNextElement()) {
                                int recordId = renum.nextRecordId();
                                byte[] raw = CookieStore.recordStore.getRecord(recordId);
                                if (raw == null || raw.length <= 0) {
                                    continue;
                                }

                                DataInputStream dis = ByteUtil.openStream(raw);
                                byte type = dis.readByte();
                                String domain = dis.readUTF();

                                // An empty domain discards every domain read so far, deletes db0
                                // and moves on to the next store name.
                                if (domain == null || "".equals(domain)) {
                                    if (cookieStore.domains != null) {
                                        cookieStore.domains.clear();
                                    }
                                    CookieStore.closeStore();
                                    RecordDatabase.deleteStore("db0");
                                    continue storeLoop;
                                }

                                Object[] data = null;
                                if (cookieStore.domains.containsKey(domain)) {
                                    data = (Object[]) cookieStore.domains.get(domain);
                                } else {
                                    data = CookieStore.newEntry(domain);
                                    cookieStore.domains.put(domain, data);
                                }

                                int count = dis.readInt();

                                Vector items = new Vector();
                                for (int j = 0; j < count; j++) {
                                    String cookie[] = new String[6];
                                    CookieStore.readCookie(dis, cookie);
                                    if (!CookieStore.isExpired(cookie)) {
                                        items.addElement(cookie);
                                    }
                                }

                                if (type == 1) {
                                    data[2] = items;
                                } else if (type == 0) {
                                    data[1] = items;
                                }
                            }
                        } catch (Throwable ex) {
                            //ok, move along...
                            cookieStore.domains.clear();
                        }

                        // db0 is closed and deleted after the import whether or not reading
                        // succeeded.
                        CookieStore.closeStore();
                        RecordDatabase.deleteStore("db0");
                    }
                }
            }
        }

        // The flag is cleared only after the kept stores listed above have been opened, so their
        // conversions in open have already run. settings is then loaded, creating db3 if it was
        // deleted, and its keys with bit 524288 are dropped from memory.
        upgradePending = false;
        RecordDatabase rdb = settings();
        rdb.removeFlaggedKeys(524288);

        return true;
    }

    /**
     * Copies every record of source into memory, deletes the source store, creates destName and
     * re-adds the records in enumeration order. It returns the new handle still open, and the
     * caller closes it. Returns source untouched for null arguments, or when source is empty and
     * both names match.
     */
    private static RecordStore moveStore(RecordStore source, String sourceName, String destName) {
        if (sourceName == null || destName == null || source == null) {
            return source;
        }

        try {
            Vector items = new Vector();
            RecordEnumeration renum = source.enumerateRecords(null, null, false);
            byte[] buf;

            while (renum.hasNextElement()) {
                buf = source.getRecord(renum.nextRecordId());
                if (buf != null) {
                    items.addElement(buf);
                }
            }

            if (items.size() <= 0 && sourceName.equalsIgnoreCase(destName)) {
                return source;
            }

            closeStore(source);
            deleteStore(sourceName);
            source = openStore(destName, true);

            for (int i = 0; i < items.size(); i++) {
                buf = (byte[]) items.elementAt(i);
                source.addRecord(buf, 0, buf.length);
            }
            return source;
        } catch (Exception ex) {
            return source;
        }
    }

    /**
     * Decodes a list value: a count, then for each item a length and that many bytes. Items under
     * key 5 are decrypted with AppConfig.getKey(). A decoding error returns the items read so far,
     * and a missing value gives an empty vector.
     */
    private Vector readRecords(int recordId) {
        Vector entries = new Vector(0);
        try {
            byte[] fileBuff = null;
            Cipher cipher = null;

            fileBuff = this.getBytes(recordId);
            if (fileBuff != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(fileBuff);
                DataInputStream dis = new DataInputStream(bais);
                int itemCount = dis.readInt();
                if (itemCount > 0) {
                    for (int i = 0; i < itemCount; i++) {
                        int buffSize = dis.readInt();
                        byte[] itemBuff = new byte[buffSize];
                        dis.read(itemBuff);

                        // entries of type 5 are stored encrypted
                        if (recordId == 5) {
                            if (null == cipher) {
                                cipher = new Cipher();
                            }
                            itemBuff = cipher.decrypt(itemBuff, AppConfig.getKey());
                        }

                        entries.addElement(itemBuff);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return entries;
    }

    /**
     * dbType is both the key read and the item shape. Type 3 gives Strings, type 5 three-string
     * arrays, type 1 two-string arrays and type 2 BookmarkItems, and any other type gives an empty
     * vector.
     */
    public final Vector loadEntries(byte dbType) {
        Vector data = new Vector();
        Vector entries = this.readRecords((int) dbType);

        if (entries != null && entries.size() > 0) {
            try {
                for (int i = 0; i < entries.size(); i++) {
                    byte[] itemBuff = (byte[]) entries.elementAt(i);
                    DataInputStream dis = ByteUtil.openStream(itemBuff);
                    if (dbType == 3) {
                        data.addElement(dis.readUTF());
                    } else if (dbType == 5 || dbType == 1) {
                        String item[] = null;
                        if (dbType == 5) {
                            item = new String[3];
                        } else {
                            item = new String[2];
                        }

                        for (int j = 0; j < item.length; j++) {
                            item[j] = dis.readUTF();
                        }
                        data.addElement(item);
                    } else if (dbType == 2) {
                        BookmarkItem item = new BookmarkItem();
                        item.name = dis.readUTF();
                        item.address = dis.readUTF();

                        // entries without the trailing integer values fall
                        // back to defaults
                        try {
                            item.id = dis.readInt();
                            item.parentId = dis.readInt();
                            item.type = dis.readByte();
                        } catch (Exception ex) {
                            // For example, the third entry (i = 2) without the trailing fields
                            // gets id 3, parent 0 and type 1.
                            item.id = i + 1;
                            item.parentId = 0;
                            item.type = 1;
                        }
                        data.addElement(item);
                    }

                    dis.close();
                }
            } catch (Exception ex) {
            }
        }

        return data;
    }

    /**
     * Packs the items in the layout readRecords expects and stores the result under recordId; 0
     * means stored and 5 means failure. A null or empty list still stores a four-byte zero count,
     * replacing the previous value.
     */
    private short saveRecords(int recordId, Vector entries) {
        short retval = 0;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (entries == null || entries.size() == 0) {
                dos.writeInt(0);
            } else {
                dos.writeInt(entries.size());
                for (int i = 0; i < entries.size(); i++) {
                    byte[] buff = (byte[]) entries.elementAt(i);

                    dos.writeInt(buff.length);
                    dos.write(buff);
                }
            }

            dos.flush();
            boolean retValue = this.storeBytes(recordId, baos.toByteArray());
            if (true == retValue) {
                retval = 0;
            } else {
                retval = 5;
            }
        } catch (Exception ex) {
            retval = 5;
            ex.printStackTrace();
        }

        return retval;
    }

    /**
     * Encodes each item by its class: Strings, string arrays with null slots written as empty
     * strings, or BookmarkItems. For dbType 5 each encoded item is encrypted, and the list then
     * goes to saveRecords under key dbType. Returns 0 on success and 5 on failure, and like the
     * other puts it changes memory only until save.
     */
    public final short saveEntries(Vector entries, byte dbType) {
        short retval = 5;

        int entryCount = entries.size();
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            Cipher cipher = null;
            Vector tempEntries = new Vector();
            for (int i = 0; i < entryCount; i++) {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                Object item = entries.elementAt(i);
                if (item instanceof String) {
                    dos.writeUTF((String) item);
                } else if (item instanceof String[]) {
                    String[] buff = (String[]) item;
                    for (int j = 0; j < buff.length; j++) {
                        if (buff[j] == null) {
                            dos.writeUTF("");
                        } else {
                            dos.writeUTF(buff[j]);
                        }
                    }
                } else if (item instanceof BookmarkItem) {
                    BookmarkItem bm = (BookmarkItem) item;
                    dos.writeUTF((bm.name == null) ? "" : bm.name);
                    dos.writeUTF((bm.address == null) ? "" : bm.address);
                    dos.writeInt(bm.id);
                    dos.writeInt(bm.parentId);
                    dos.writeByte(bm.type);
                }

                // The stream is closed before toByteArray, so every buffered byte is included.
                baos.flush();
                dos.close();
                baos.close();
                byte[] buff = baos.toByteArray();

                boolean encrypt = (dbType == 5);
                if (encrypt) {
                    if (null == cipher) {
                        cipher = new Cipher();
                    }
                    buff = cipher.encrypt(buff, AppConfig.getKey());
                }
                tempEntries.addElement(buff);
            }

            entries = tempEntries;

            retval = this.saveRecords(dbType, entries);

        } catch (Exception ex) {
            retval = 5;
            ex.printStackTrace();
        }

        return retval;
    }

    /**
     * Returns null on any error, including running out of memory, which makes save return false
     * without writing. Entries come out in the Hashtable's enumeration order, and open does not
     * depend on that order.
     */
    private byte[] serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] buff = null;

        try {
            Enumeration keys = this.records.keys();
            Integer key = null;
            byte[] data = null;

            // The count is written even for an empty map, so a save after the last key is
            // removed replaces the stored record with an empty one.
            int size = this.records.size();
            // For example, one entry with key 7 and value {1} gives 13 bytes: count 1, key 7,
            // length 1 and the single byte.
            dos.writeInt(size);

            while (keys.hasMoreElements()) {
                key = (Integer) keys.nextElement();
                data = (byte[]) this.records.get(key);
                int dataLen = data.length;

                dos.writeInt(key.intValue()); //record ID
                dos.writeInt(dataLen); //data block length
                dos.write(data); //data block
            }
            buff = baos.toByteArray();
        } catch (Exception ex) {
            buff = null;
        } catch (OutOfMemoryError ex) {
            buff = null;
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return buff;
    }

    /**
     * Returns record 1, or null when the store has never had a record added (next ID still 1) or
     * reading fails. The store is closed and the field cleared in every case, so later work goes
     * through ensureOpen.
     */
    private byte[] readRaw() {
        byte[] buf = null;
        try {
            if (this.store.getNextRecordID() == 1) {
                return null;
            }

            buf = this.store.getRecord(1);
        } catch (Exception ex) {
        } finally {
            if (this.store != null) {
                try {
                    this.store.closeRecordStore();
                } catch (javax.microedition.rms.RecordStoreNotOpenException ex) {
                    ex.printStackTrace();
                } catch (javax.microedition.rms.RecordStoreException ex) {
                    ex.printStackTrace();
                }
                this.store = null;
            }
        }

        return buf;
    }

    /**
     * Sets the table to null, unlike release, which empties it; methods that read or write the
     * table need it non-null.
     */
    public final void clearRecords() {
        this.records = null;
    }

    /**
     * Saves first, then drops the table. In the reverse order serialize would find no table, so
     * nothing would be written.
     */
    public final void shutdown() {
        this.save();
        this.clearRecords();
    }

    /**
     * Drops the records held in memory once they have been read, without touching the store:
     * the stored copy stays until the next save, which writes whatever was put since.
     */
    public final synchronized void release() {
        this.records.clear();
    }
}
