/*
 * Each test writes through a RecordDatabase getter and saves. It then calls
 * RmsTestSupport.restart, so the next getter must rebuild its instance from the in-memory record
 * stores instead of reusing the cached one. The checks cover int, char, long and Vector values, a
 * removal that must itself persist, and entry rows whose stored bytes must not show their plain
 * text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Stores written through RecordDatabase are read back after a restart (RMS from MicroEmulator,
 * kept in memory): the settings store, also once its last key is removed, and the saved logins of
 * db1 whose rows are encrypted.
 */
public class RecordDatabaseTest {

    /**
     * Runs before every test, so a key saved by one test can never satisfy another test's
     * read-back check.
     */
    @Before
    public void emptyStores() {
        RmsTestSupport.useEmptyStores();
    }

    @Test
    public void settingsAreReadBackAfterRestart() {
        RecordDatabase settings = RecordDatabase.settings();
        settings.putInt(0x10005, 3);
        settings.putChars(0x80016, "file:///e/Downloads/".toCharArray());
        settings.putLong(262145, 1300000000123L);
        Vector categories = new Vector();
        categories.addElement(new Integer(7));
        categories.addElement(new Integer(-2));
        settings.putVector(65543, categories);
        // Save must succeed before the restart, because restart only drops the cached instances
        // and anything not yet written to the record store is gone.
        assertTrue(settings.save());

        RmsTestSupport.restart();
        RecordDatabase again = RecordDatabase.settings();
        assertEquals(3, again.getInt(0x10005));
        assertEquals("file:///e/Downloads/", new String(again.getChars(0x80016)));
        assertEquals(1300000000123L, again.getLong(262145));
        // getVector gets a second argument, here 2, the same as the number of elements written;
        // Vector equality compares element by element, so both order and values must match.
        assertEquals(categories, again.getVector(65543, 2));
    }

    @Test
    public void lastKeyRemovedStaysRemovedAfterRestart() {
        RecordDatabase settings = RecordDatabase.settings();
        settings.putInt(0x10005, 3);
        assertTrue(settings.save());
        // Removing the only key and saving again checks that the removal itself reaches the record
        // store, not just the in-memory copy.
        settings.remove(0x10005);
        assertTrue(settings.save());

        RmsTestSupport.restart();
        assertFalse(RecordDatabase.settings().hasRecord(0x10005));
    }

    @Test
    public void savedLoginsAreEncryptedAndReadBack() throws Exception {
        Vector logins = new Vector();
        logins.addElement(new String[] {"mail.example", "anna", "s3cret-Pass"});
        // The null password is stored without failing and, as the last check shows, comes back as
        // an empty string.
        logins.addElement(new String[] {"forum.example", "\u0410\u043d\u043d\u0430", null});
        RecordDatabase db1 = RecordDatabase.bookmarks();
        // saveEntries returns 0 here; the rows go under id 5, the same number later given to
        // getBytes and loadEntries.
        assertEquals(0, db1.saveEntries(logins, (byte) 5));
        assertTrue(db1.save());

        RmsTestSupport.restart();
        RecordDatabase again = RecordDatabase.bookmarks();
        // ISO-8859-1 maps each byte to one char, so the raw record can be searched for the ASCII
        // password and host without decoding errors.
        String stored = new String(again.getBytes(5), "ISO-8859-1");
        assertFalse(stored.indexOf("s3cret-Pass") >= 0);
        assertFalse(stored.indexOf("mail.example") >= 0);
        Vector back = again.loadEntries((byte) 5);
        assertEquals(2, back.size());
        assertArrayEquals(new String[] {"mail.example", "anna", "s3cret-Pass"}, (String[]) back.elementAt(0));
        assertArrayEquals(new String[] {"forum.example", "\u0410\u043d\u043d\u0430", ""}, (String[]) back.elementAt(1));
    }
}
