package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Gives javax.microedition.rms.RecordStore a working back end in a plain JUnit JVM: MicroEmulator
 * 2.0.4's RecordStore asks MIDletBridge for the emulator's record store manager, so a minimal
 * emulator serving an in-memory manager is registered there.
 * When EmulatorTestSupport runs the whole emulator, its own record store manager is replaced instead.
 */
final class RmsTestSupport {

    private RmsTestSupport() {
    }

    /**
     * Starts every test on empty in-memory record stores and forgets the stores RecordDatabase
     * and CookieStore hold open, as a fresh start of the program would.
     */
    static synchronized void useEmptyStores() {
        final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
        // With MicroEmulator itself running (EmulatorTestSupport), the emulator stays in place
        // and only its record store manager is replaced.
        Common running = EmulatorTestSupport.getEmulator();
        // manager.init ties the new manager to the running emulator before setRecordStoreManager
        // makes it the one RecordStore finds, so the emulator keeps running and only its stores
        // change.
        if (running != null) {
            manager.init(running);
            running.setRecordStoreManager(manager);
            restart();
            return;
        }
        // A minimal emulator: there is no launcher, every app property is null, and resources come
        // from the test class path.
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return manager;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return RmsTestSupport.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                // 1 is MIDP's "allowed", so every permission check passes without asking.
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        manager.init(emulator);
        // The manager is initialised before the emulator is registered, so RecordStore never
        // reaches a manager that is not set up.
        MIDletBridge.setMicroEmulator(emulator);
        restart();
    }

    /**
     * Drops the shared RecordDatabase instances and the open cookie store, so the next getter
     * reads its store back from RMS as after a restart; the stores themselves are kept.
     */
    static synchronized void restart() {
        try {
            // Every field of type RecordDatabase is cleared, whatever its name.
            Field[] fields = RecordDatabase.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getType() == RecordDatabase.class) {
                    fields[i].setAccessible(true);
                    // A null target works only for a static field; an instance field of this type
                    // would throw here and end as IllegalStateException.
                    fields[i].set(null, null);
                }
            }
            CookieStore.recordStore = null;
            // The field is found by name, so renaming instance in CookieStore makes every reset
            // fail.
            Field instance = CookieStore.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            // Only the text of the reflection error is kept, not its cause.
            throw new IllegalStateException(e.toString());
        }
    }
}
