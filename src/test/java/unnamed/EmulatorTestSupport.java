package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the program in MicroEmulator 2.0.4 inside a JUnit JVM, without a window, the way
 * org.microemu.app.Headless does: an EmulatorContext with MicroEmulator's no-UI display, the J2SE
 * input method, display and fonts, then Common.initParams with the default J2SE device and
 * Common.initMIDlet. The MIDlet is loaded by the system class loader, so a test sees the same
 * classes (AppContext and the rest) as the running program. Record stores are in memory
 * (RmsTestSupport), the JSR-75 file roots c/ and e/ are in a temporary folder, sms: is the
 * stand-in StandInSms (as --impl registers it in the README's start), and every HTTP
 * connection goes through the proxy 127.0.0.1:port that the caller names.
 *
 * MicroEmulator keeps its device and emulator in static fields, and AppContext is a singleton, so
 * the program runs once per JVM: the first caller of startProgram starts it and later callers share
 * it. Keys are pressed through the device's own buttons (J2SEInputMethod), as a key of the phone
 * would be: MicroEmulator's event thread calls the canvas' keyPressed and keyReleased.
 */
final class EmulatorTestSupport {

    /** What waitFor waits for. */
    interface Condition {
        boolean holds();
    }

    /** How long startProgram waits for the main screen. */
    private static final long START_TIMEOUT_MS = 60000L;

    /** How long a menu, a submenu or the hint may take to open or close. */
    private static final long MENU_TIMEOUT_MS = 20000L;

    /**
     * Set once the hint is closed; the program shows the hint once, so later callers in the JVM
     * skip waiting for it.
     */
    private static boolean hintClosed;

    /**
     * These fields last for the whole JVM, because the program is started only once and later
     * tests share it.
     */
    private static Common emulator;
    private static Device device;
    private static String midletClassName;
    private static StandInServer server;
    private static File fileSystemRoot;
    /**
     * Never cleared: requests made in earlier tests of the JVM stay in it, oldest first.
     */
    private static final Vector platformRequests = new Vector();

    private EmulatorTestSupport() {
    }

    /**
     * Starts the program as the README's start command does: on the stand-in server serving
     * stubs/site (one for the JVM, started on first use).
     */
    static synchronized AppContext startProgram() {
        // The server is stored only after start succeeds, so after a failure the next caller tries
        // again.
        if (server == null) {
            try {
                // Port 0; the port actually used is read back with getPort below.
                StandInServer started = new StandInServer(0, new File("stubs/site"));
                started.start();
                server = started;
            } catch (IOException e) {
                throw new IllegalStateException(e.toString());
            }
        }
        return startProgram(server.getPort());
    }

    /**
     * Starts BrowserMidlet on a fresh install (empty record stores, so the first-run network test
     * runs against the proxy) and waits until its main screen is shown and painted, ready for keys.
     * With the program already running it only points the proxy at the new port (and puts back
     * the emulator's device and emulator, should a test have replaced them). proxyPort is the port
     * of a local server acting as HTTP proxy. What the program gets at its start (the network
     * test, the startup exchange) stays with it for later callers.
     */
    static synchronized AppContext startProgram(int proxyPort) {
        // Set even on a running program, since the JVM reads these properties for each connection.
        useProxy(proxyPort);
        if (midletClassName == null) {
            // Unit tests that ran earlier in this JVM may have created and started the network
            // and page engine services; the program starts them itself, once.
            dropInstances(HttpCommunicator.class);
            dropInstances(Session.class);
            startMidlet("unnamed.BrowserMidlet");
        } else if (!"unnamed.BrowserMidlet".equals(midletClassName)) {
            throw new IllegalStateException("this JVM runs " + midletClassName);
        } else {
            // Puts back the emulator's own device and emulator in case a test replaced them in the
            // static fields.
            DeviceFactory.setDevice(device);
            MIDletBridge.setMicroEmulator(emulator);
        }
        final AppContext context = AppContext.getInstance();
        // The main screen sets its soft keys when it is first painted; a key that comes before
        // that finds no soft key and is dropped.
        boolean shown = waitFor(new Condition() {
            public boolean holds() {
                BaseScreen main = context.getMainScreen();
                // A key pressed before the left soft key is set would be dropped, so readiness
                // includes it.
                return main != null && context.getCurrentScreen() == main && ((PageView) main).leftSoftKey != null;
            }
        }, START_TIMEOUT_MS);
        if (!shown) {
            throw new AssertionError("the main screen was not shown within " + START_TIMEOUT_MS + " ms, current screen: "
                    + context.getCurrentScreen());
        }
        return context;
    }

    /**
     * Sets the static fields of the class that hold its own single instance to null, so the next
     * getInstance or create makes a new one.
     */
    private static void dropInstances(Class type) {
        try {
            Field[] fields = type.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                // Only static fields whose type is exactly the class are cleared; fields typed as
                // a supertype or interface are left.
                if (fields[i].getType() == type && Modifier.isStatic(fields[i].getModifiers())) {
                    fields[i].setAccessible(true);
                    fields[i].set(null, null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Sends every HTTP and HTTPS connection of this JVM (MicroEmulator's HttpConnection opens a
     * java.net.URLConnection) to the proxy 127.0.0.1:port. The JVM reads these properties on each
     * connection, so the port can change while the program runs.
     */
    static void useProxy(int port) {
        String value = String.valueOf(port);
        // HTTPS gets the same proxy, so both schemes reach the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", value);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", value);
    }

    /**
     * Starts MicroEmulator and the named MIDlet, once per JVM; startApp runs on the calling thread.
     */
    static synchronized void startMidlet(String className) {
        if (midletClassName != null) {
            // Calling again with the same name does nothing, so startProgram can rely on it being
            // started once.
            if (midletClassName.equals(className)) {
                return;
            }
            throw new IllegalStateException("this JVM runs " + midletClassName);
        }
        EmulatorContext context = new EmulatorContext() {
            // Each object is created once per context, so MicroEmulator gets the same instance on
            // every call.
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the MIDlet's class, which the system class
                // loader loaded, so they come from the test classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // The URL is only recorded; returning false tells the MIDlet that it need not exit
                // for the request to be handled.
                platformRequests.addElement(url);
                return false;
            }
        };
        Common common = new Common(context);
        List params = new ArrayList();
        // Naming the device descriptor makes initParams create the device even when a test has
        // already put a stand-in device into DeviceFactory.
        params.add("--device");
        params.add(DeviceImpl.DEFAULT_LOCATION);
        params.add("--rms");
        params.add("memory");
        params.add("--appclassloader");
        params.add("system");
        params.add(className);
        DeviceEntry defaultDevice = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, defaultDevice, J2SEDevice.class);
        // pressButton and keyCodeOf cast to J2SE types, so any other device is refused here rather
        // than later.
        if (!(DeviceFactory.getDevice() instanceof J2SEDevice)) {
            throw new IllegalStateException("MicroEmulator made no J2SE device");
        }
        Map fileSystem = new HashMap();
        fileSystem.put("fsRoot", newFileSystemRoot().getAbsolutePath());
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fileSystem, false);
        common.registerImplementation("unnamed.StandInSms", null, false);
        emulator = common;
        // Kept so startProgram can put it back into DeviceFactory for later callers.
        device = DeviceFactory.getDevice();
        // The stores must be empty before initMIDlet, because startApp runs on this thread and
        // reads them at once; that empty start is what makes a fresh install.
        RmsTestSupport.useEmptyStores();
        // Set before initMIDlet, so even if the start throws, a later call does not start a second
        // MIDlet.
        midletClassName = className;
        common.initMIDlet(true);
    }

    /**
     * A temporary folder with the two roots MicroEmulator makes in its own file system folder,
     * c/ and e/; it is deleted when the JVM exits.
     */
    private static File newFileSystemRoot() {
        try {
            // createTempFile reserves a unique name; the file is deleted so that the name can be
            // used for a folder by mkdirs.
            File root = File.createTempFile("microemu-fs", "");
            root.delete();
            new File(root, "c").mkdirs();
            new File(root, "e").mkdirs();
            deleteOnExit(root);
            fileSystemRoot = root;
            return root;
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static void deleteOnExit(final File root) {
        // A shutdown hook rather than File.deleteOnExit, which cannot remove a folder that still
        // has files in it.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                delete(root);
            }
        });
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file, which is then just deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        file.delete();
    }

    /** The folder that file:/// URLs of the running program resolve in (its roots are c/ and e/). */
    static File getFileSystemRoot() {
        return fileSystemRoot;
    }

    /** The running emulator, whose record store manager RmsTestSupport replaces. */
    static Common getEmulator() {
        return emulator;
    }

    /** URLs the program handed to MIDlet.platformRequest, oldest first. */
    static Vector getPlatformRequests() {
        return platformRequests;
    }

    /**
     * Presses and releases the device button with the given MicroEmulator name (SOFT1, SOFT2, UP,
     * DOWN, LEFT, RIGHT, SELECT, 0 to 9, ASTERISK, POUND) through the device's input method.
     */
    static void pressButton(String name) {
        J2SEButton button = findButton(name);
        J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
        // Press and release go out back to back; the program may repeat the key until the release
        // arrives, which pressAndSettle waits out.
        input.buttonPressed(button, '\0');
        input.buttonReleased(button, '\0');
    }

    /**
     * Closes the hint the main screen shows once after the program's first page, with its OK key
     * (SOFT1); later calls in the JVM find it closed.
     */
    static synchronized void closeHint(final ItemListScreen main) {
        if (hintClosed) {
            return;
        }
        // menu != null is taken as the hint being shown.
        if (!waitFor(new Condition() {
            public boolean holds() {
                return main.menu != null;
            }
        }, MENU_TIMEOUT_MS)) {
            throw new AssertionError("no first-start hint");
        }
        pressButton("SOFT1");
        if (!waitFor(new Condition() {
            public boolean holds() {
                return main.menu == null;
            }
        }, MENU_TIMEOUT_MS)) {
            throw new AssertionError("hint not closed");
        }
        hintClosed = true;
    }

    /**
     * Opens the screen's in-canvas menu with the left soft key once that key is the menu's (87)
     * and waits until the menu is open and painted (its right soft key is the menu's, 88).
     */
    static void openMenu(final PageView screen) {
        if (!waitFor(new Condition() {
            public boolean holds() {
                // Waiting for no open dialog first keeps a menu left open by an earlier step from
                // being taken for the new one.
                return screen.dialog == null && screen.leftSoftKey != null && screen.leftSoftKey.value == 87;
            }
        }, START_TIMEOUT_MS)) {
            throw new AssertionError("the left soft key does not open the menu");
        }
        pressButton("SOFT1");
        if (!waitFor(new Condition() {
            public boolean holds() {
                // The menu's right soft key (88) appears only once the menu is painted, so keys
                // sent after this reach it.
                return screen.dialog != null && screen.rightSoftKey != null && screen.rightSoftKey.value == 88;
            }
        }, MENU_TIMEOUT_MS)) {
            throw new AssertionError("no menu opened");
        }
    }

    /** chooseMenuRow with any kind of the last row. */
    static void chooseMenuRow(PageView screen, int[] commands) {
        chooseMenuRow(screen, commands, -1);
    }

    /**
     * Opens the screen's menu (openMenu), then on each level presses DOWN until the selected row
     * runs the next command (ItemEntry.value; the last row also of the given kind, for a row of
     * value choices, unless kind is -1), RIGHT into its submenu, SELECT on the last. A key of the
     * device repeats until its release comes, so one DOWN can move more than one row: each DOWN
     * waits for the selection to change and the selected row is read again.
     */
    static void chooseMenuRow(final PageView screen, int[] commands, int kind) {
        openMenu(screen);
        for (int i = 0; i < commands.length; i++) {
            final int depth = i;
            if (!waitFor(new Condition() {
                public boolean holds() {
                    return selectedRow(screen.dialog, depth) != null;
                }
            }, MENU_TIMEOUT_MS)) {
                throw new AssertionError("no menu for command " + commands[i]);
            }
            // The kind is checked only on the last level; submenus are matched by command alone.
            int wanted = i == commands.length - 1 ? kind : -1;
            // At most 30 DOWN presses per level; a row not found by then fails below with the list
            // of rows at that level.
            for (int n = 0; n < 30 && !runs(selectedRow(screen.dialog, depth), commands[i], wanted); n++) {
                // Taken before the press, so the wait can tell that the selection has moved.
                final ItemEntry was = selectedRow(screen.dialog, depth);
                pressAndSettle("DOWN", new Condition() {
                    public boolean holds() {
                        ItemEntry now = selectedRow(screen.dialog, depth);
                        return now != null && now != was;
                    }
                });
            }
            if (!runs(selectedRow(screen.dialog, depth), commands[i], wanted)) {
                StringBuffer rows = new StringBuffer();
                Vector items = (Vector) field(submenu(screen.dialog, depth), "items");
                for (int r = 0; r < items.size(); r++) {
                    rows.append(' ').append(((ItemEntry) items.elementAt(r)).value);
                }
                throw new AssertionError("no menu row for command " + commands[i] + ", rows:" + rows);
            }
            // RIGHT enters each submenu, and SELECT runs only the last row.
            pressButton(i < commands.length - 1 ? "RIGHT" : "SELECT");
        }
    }

    /**
     * Presses the button, then waits until the condition holds (what the key moves has moved) and
     * the key's repeat has ended: the program repeats a held key until its release, which
     * MicroEmulator sends later, so a row read before that can still move on.
     */
    static void pressAndSettle(String name, Condition moved) {
        pressButton(name);
        // Both results are ignored: if the row did not move or the repeat did not end, the
        // caller's loop reads the selected row again.
        waitFor(moved, 1000L);
        final AppContext context = AppContext.getInstance();
        waitFor(new Condition() {
            public boolean holds() {
                return !((Boolean) field(context, "repeating")).booleanValue();
            }
        }, 1000L);
    }

    private static boolean runs(ItemEntry row, int command, int kind) {
        return row != null && row.value == command && (kind < 0 || row.kind == kind);
    }

    /**
     * The selected row of the menu depth submenus below the given one: null while that menu is
     * not open or has no row selected.
     */
    private static ItemEntry selectedRow(PopupMenu menu, int depth) {
        menu = submenu(menu, depth);
        if (menu == null) {
            return null;
        }
        // A negative index means no row is selected.
        int selected = ((Integer) field(menu, "selected")).intValue();
        return selected < 0 ? null : (ItemEntry) ((Vector) field(menu, "items")).elementAt(selected);
    }

    /** The menu open depth submenus below the given one, or null. */
    private static PopupMenu submenu(PopupMenu menu, int depth) {
        // Stops at the first level with no open submenu and returns null.
        for (int i = 0; i < depth && menu != null; i++) {
            menu = (PopupMenu) field(menu, "submenu");
        }
        return menu;
    }

    /** The value of the named field declared by the owner's class, read by reflection. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, so a field declared in a
            // superclass ends in an IllegalStateException.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Waits until MicroEmulator shows the command with the given label on the named soft button
     * (SOFT1, SOFT2) of an LCDUI screen, then presses it.
     */
    static void pressSoftButton(final String name, final String label) {
        boolean shown = waitFor(new Condition() {
            public boolean holds() {
                Vector buttons = device.getSoftButtons();
                for (int i = 0; i < buttons.size(); i++) {
                    SoftButton button = (SoftButton) buttons.elementAt(i);
                    // An empty soft button has no command.
                    if (name.equals(button.getName()) && button.getCommand() != null
                            && label.equals(button.getCommand().getLabel())) {
                        return true;
                    }
                }
                return false;
            }
        }, START_TIMEOUT_MS);
        if (!shown) {
            throw new AssertionError("no " + label + " on " + name);
        }
        pressButton(name);
    }

    /** The device key code of the named button, e.g. -6 for SOFT1 on the default device. */
    static int keyCodeOf(String name) {
        return findButton(name).getKeyCode();
    }

    private static J2SEButton findButton(String name) {
        Vector buttons = device.getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton button = (J2SEButton) buttons.elementAt(i);
            if (name.equals(button.getName())) {
                return button;
            }
        }
        throw new IllegalArgumentException("the device has no button " + name);
    }

    /**
     * Polls the condition every 20 ms until it holds or the time is up; says whether it held.
     */
    static boolean waitFor(Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            // The deadline is checked only after a failed check, so a condition that holds at the
            // end still counts.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // The interrupt flag is set again for the caller, and the condition gets one last
                // check instead of the remaining wait.
                Thread.currentThread().interrupt();
                return condition.holds();
            }
        }
        return true;
    }

    /** Waits until System.out has printed the line, reading it while the keys run. */
    static void assertPrinted(final String line, Runnable keys) {
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is global, so lines printed by any thread while the keys run are captured;
        // autoflush makes each println visible at once.
        System.setOut(new PrintStream(printed, true));
        try {
            keys.run();
            if (!waitFor(new Condition() {
                public boolean holds() {
                    // Searches everything printed so far on each poll, using the platform's
                    // default charset.
                    return printed.toString().indexOf(line) >= 0;
                }
            }, MENU_TIMEOUT_MS)) {
                throw new AssertionError("not printed: " + line);
            }
        } finally {
            // Restored even when the assertion fails, so later tests print to the console again.
            System.setOut(out);
        }
    }
}
