package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * Device and runtime configuration plus the saved preferences, all static. The preferences are
 * read and written by AppController.loadPreferences/savePreferences; init() detects the
 * device and loads the state the lite session keeps in the settings store (db3): the server
 * address lists, the routes, the time offset, the cached blobs, the banner, the quick links and
 * the server splash image.
 */
public final class AppConfig {

    // Build identity

    /** Store format version "MMmmpp" (2.5.0.72), split by RecordDatabase.checkVersion. */
    public static String version = "250072";
    /** Client version sent in the lite request. */
    public static String clientVersion = "2.5.0.72";
    /** Mode of a normal lite request; RESET_MODE keeps and resends the homepage label. */
    public static final byte DEFAULT_MODE = 0;
    public static final byte RESET_MODE = 1;
    /** Client kind sent in the lite request and in the default sections (0 = the Java client). */
    public static byte clientMode = 0;

    // Saved preferences (record 0x10001, order fixed by AppController.savePreferences)

    /** 0..2, the first choice of the settings screen (strings 12-14). */
    public static byte connectionType = 0;
    /** 0..4, the second choice of the settings screen (strings 191-195). */
    public static byte imageQuality = Config.defaultImageQuality;
    /** Start with the main screen in full-screen mode (ItemListScreen.fullScreenChosen). */
    public static boolean startWithBookmarks = false;
    public static boolean showStatusBar = true;
    public static boolean loadImages = true;
    public static boolean useCache = true;
    public static boolean wrapText = true;
    public static short defaultScale = 4;
    /** Page size limit in KB: 10, 20, 50, 100 or 200, and 0 for "no page". */
    public static short sizeLimitKb = (short) Config.defaultCacheSize;
    public static boolean showScrollBar = true;
    public static boolean confirmExit = true;
    public static boolean smoothScroll = true;
    public static boolean keySounds = true;
    /** Pages kept: -1, 2, 5 or 10 (the labels "0/2/5/10 pages"). */
    public static short pageCount = Config.defaultPageCount;
    public static boolean incognito = false;
    private static boolean fullScreen = true;

    /** Settings-screen switch with no place in the saved record; it lasts for the run. */
    public static boolean cookiesEnabled = true;

    /** 0 or Config.defaultPageMode; stored as 65541. */
    public static byte pageMode = 0;

    // Device and UI flags

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /** Memory class: Runtime.totalMemory() of 4 MB or more. */
    public static boolean largeDevice = false;
    /** The canvas reports pointer events. */
    public static boolean touchMode = false;
    public static boolean hasSoftKeys = true;
    /** Key hints in the status bar; '2' and '8' move rows in the bookmark lists. */
    public static boolean hintsEnabled = true;
    /** Menu labels carry their key ("[2кл.]" style) and '5' is a shortcut key. */
    public static boolean keypadHints = true;
    /** '1' and '4' step through images, and link jumps scroll by page first. */
    public static boolean numericNav = true;
    /** Theme's primary key map: arrows scroll and jump links, digits are shortcuts. */
    public static boolean usePrimaryKeyMap = true;
    /** No digit-key repeat and no alternative keys while a key is held (the primary map's way). */
    public static boolean simpleMode = true;
    public static boolean historyDisabled = false;
    public static boolean keepInput = false;
    public static boolean hideCheckbox = false;
    /** Saved logins (DataCleaner items) are offered for forms. */
    public static boolean bookmarksEnabled = true;
    public static boolean suppressed = false;
    public static boolean showProgress = true;
    public static boolean usePlatformImages = true;
    public static boolean useProxy = false;
    /** Colour level of palettes and images in tenths: 10 keeps colours (ByteUtil.adjustColor). */
    public static byte colorTint = 10;
    /** Font id of the dropdowns, picked by computeLayout. */
    public static byte dropdownStyle = 0;
    /** 0 small, 1 medium, 2 large (Theme.getActiveFont). */
    public static byte fontSizeSetting = 0;
    /** Font id of list rows and of the page line height. */
    public static final byte FONT_NORMAL = 0;
    /** A stored splash carries a state (getNetState() != -1). */
    public static boolean hasNetInfo = false;

    // Identity and connection defaults

    /** Device IMEI when the platform tells it, else "". */
    public static String appKey = "";
    /** Q-AUTH header value: the session token of the last lite reply, in hex. */
    public static String authToken = "";
    public static String defaultHost = "";
    public static int defaultPort = 80;
    public static int proxyPort = 0;
    public static byte defaultPriority = 0;
    public static int sessionId = 0;
    /** Seconds the broker may spend on a page; 0 leaves it to the broker. */
    public static int defaultTimeout = 30;
    public static byte defaultSocketType = 0;
    /** Connection mode of HttpCommunicator (1 direct, 2 through the gateway), stored as 65539. */
    public static byte networkType = 1;

    // Lite session state

    /** 0 failed, 1 logging in, 2 logged in. */
    public static int loginState = 0;
    /** Label of the stored homepage, stored as 524290 and sent back in RESET_MODE. */
    public static String pendingLabel;
    public static Vector pendingPairs;
    /** Local time minus server time in ms, stored as 524307. */
    public static long timeOffset = 0L;
    /** payload, payloadSign and extra of the last login, stored as 524303-524305. */
    public static byte[][] cacheBlobs = new byte[3][];
    /** The hot-keyword section: [1] title link, then {text, url} pairs (524296). */
    public static Vector quickLinks;
    /** Size in bytes of the stored server splash image, 0 when there is none. */
    public static int splashSize = 0;
    public static boolean hasSplash = false;
    /** The splash image, loaded by getProfileImage and dropped by releaseBuffers. */
    public static byte[] profileImage;
    /** The splash timing, loaded with profileImage; null means the default 2 s. */
    public static SplashSettings settings;

    /** Key of the login sent to the server, interleaved with random bytes. */
    public static byte[] keyBytes = {
        (byte) 0x55, (byte) 0x6C, (byte) 0x75, (byte) 0x5C, (byte) 0x03, (byte) 0x15, (byte) 0xf6, (byte) 0x6F,
        (byte) 0x09, (byte) 0xbd, (byte) 0x3a, (byte) 0xCB, (byte) 0x48, (byte) 0xed, (byte) 0x37, (byte) 0x20
    };
    /** Encrypts keyBytes for the server. */
    public static byte[] sessionKey = {
        (byte) 0x15, (byte) 0x84, (byte) 0x4d, (byte) 0x9d, (byte) 0x29, (byte) 0xce, (byte) 0x17, (byte) 0xD3,
        (byte) 0x8c, (byte) 0x0D, (byte) 0x13, (byte) 0xa1, (byte) 0x22, (byte) 0x4b, (byte) 0xb3, (byte) 0x38
    };
    /** Encrypts the body of each lite request. */
    public static byte[] requestKey = {
        (byte) 0xea, (byte) 0x0E, (byte) 0xfd, (byte) 0x08, (byte) 0xbf, (byte) 0x5e, (byte) 0x3E, (byte) 0x68,
        (byte) 0xd8, (byte) 0x8D, (byte) 0x62, (byte) 0xf7, (byte) 0x0b, (byte) 0x8c, (byte) 0x6e, (byte) 0x69
    };
    private static final byte[] localKey = {
        (byte) 0x64, (byte) 0xc7, (byte) 0xc0, (byte) 0x02, (byte) 0x8e, (byte) 0x31, (byte) 0x60, (byte) 0x9c,
        (byte) 0x06, (byte) 0xcf, (byte) 0x0F, (byte) 0x9f, (byte) 0x71, (byte) 0x86, (byte) 0x26, (byte) 0xa3
    };

    /** Timing of the server splash screen. */
    public static final class SplashSettings {
        /** Minimum display time in seconds. */
        public int timeoutSec;
    }

    // Settings-store keys kept by this class.
    private static final int KEY_PAGE_MODE = 65541;
    private static final int KEY_LABEL = 524290;
    private static final int KEY_URLS = 524296;
    private static final int KEY_ROUTES = 524299;
    private static final int KEY_SERVERS = 524301;
    private static final int KEY_BLOBS = 524303;
    private static final int KEY_TIME_OFFSET = 524307;
    private static final int KEY_BANNER = 65540;
    private static final int KEY_NET_MODE = 65539;
    private static final String SPLASH_STORE = "db6";
    private static final String HOMEPAGE_STORE = "db5";
    private static final String GUID_STORE = "guid_db";

    /** The maker's first-party domains (cookies, Q-AUTH, proxy bypass, sharing). */
    private static final String[] ownDomains = {"browser.example", "portal.example", "mobile.example"};

    /** key -> String[] of addresses, the current one at serverCursor; key -> int[]{cursor, failures}. */
    private static Hashtable serverLists = new Hashtable();
    private static Hashtable serverCursor = new Hashtable();
    /** key -> String[][]{names, prefixes}. */
    private static Hashtable routes = new Hashtable();

    private static String bannerText;
    private static String lastHost;
    private static String guid;
    private static String qua;
    private static String userAgent;
    private static String model;
    private static String platform;
    private static String locale;
    private static boolean storageAvailable;
    private static int colorDepth = 16;
    private static int platformMode = 0;
    private static Font[] fonts;

    static {
        putServers("9", new String[]{"http://lite.browser.example/"});
        putServers("10", new String[]{"http://broker.browser.example/"});
        putServers("3", new String[]{"http://app.portal.example/s?id=3"});
        putServers("4", new String[]{"http://app.portal.example/s?id=4"});
        putServers("6", new String[]{"http://www.browser.example/"});
        routes.put("0", new String[][]{{"WWW"}, {"http://"}});
        // The property exists only when JSR-75 file access is present. init checks it again at
        // start-up.
        storageAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    private AppConfig() {
    }

    /**
     * Detects the device and loads the stored state. Each part fails on its own, so a missing
     * store or an odd platform leaves the defaults.
     */
    public static void init() {
        // Each detection step sits in its own try, so a canvas or display that cannot be queried
        // keeps the 240x320 size, the pointer default and 16-bit colour, and the remaining steps
        // still run.
        try {
            AppContext canvas = AppContext.getInstance();
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            touchMode = canvas.hasPointerEvents();
            Display display = canvas.getDisplay();
            int colors = display.numColors();
            int bits = 0;
            // Takes the base-2 logarithm of the colour count by halving it. For example, 65536
            // colours gives 16 bits and 4096 gives 12. A count of 1 or less leaves bits at 0, and
            // the stored depth then stays at its default.
            while (colors > 1) {
                colors >>= 1;
                bits++;
            }
            if (bits > 0) {
                colorDepth = bits;
            }
        } catch (Throwable t) {
        }
        // 4L * 1024L * 1024L is 4194304 bytes. The long literals keep the product out of int
        // arithmetic.
        largeDevice = Runtime.getRuntime().totalMemory() >= 4L * 1024L * 1024L;
        storageAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
        // Must run after the screen size is read, because the Q-UA string built here embeds
        // screenWidth and screenHeight.
        detectPlatform();
        // getNetState reads the db6 store, so this flag reflects the splash saved in an earlier
        // run.
        hasNetInfo = getNetState() != -1;
        try {
            loadState(RecordDatabase.settings());
        } catch (Throwable t) {
        }
        try {
            loadSplash(false);
        } catch (Throwable t) {
        }
        // Forces the installation GUID to be read, or created and stored, during start-up rather
        // than on the first request.
        getGuid();
    }

    private static void detectPlatform() {
        model = System.getProperty("microedition.platform");
        if (model == null || model.length() == 0) {
            model = "j2me";
        }
        // The model prefix picks the platform family. Samsung devices report both capitalisations.
        if (model.startsWith("Nokia")) {
            platformMode = 1;
        } else if (model.startsWith("SonyEricsson")) {
            platformMode = 2;
        } else if (model.startsWith("Samsung") || model.startsWith("SAMSUNG")) {
            platformMode = 3;
        } else if (model.startsWith("Moto")) {
            platformMode = 4;
        } else {
            platformMode = 0;
        }
        String profiles = System.getProperty("microedition.profiles");
        String configuration = System.getProperty("microedition.configuration");
        if (profiles == null || profiles.length() == 0) {
            profiles = "MIDP-2.0";
        }
        if (configuration == null || configuration.length() == 0) {
            configuration = "CLDC-1.1";
        }
        platform = profiles + "/" + configuration;
        locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() == 0) {
            locale = "ru-RU";
        }
        String[] imeiKeys = {"com.nokia.IMEI", "com.nokia.mid.imei", "com.sonyericsson.imei",
            "com.samsung.imei", "com.siemens.IMEI", "com.motorola.IMEI", "phone.imei"};
        // The first non-empty property in this order wins. When none is set, appKey stays "" and
        // getDeviceId falls back to the GUID.
        for (int i = 0; i < imeiKeys.length; i++) {
            String imei = System.getProperty(imeiKeys[i]);
            if (imei != null && imei.length() > 0) {
                appKey = imei;
                break;
            }
        }
        userAgent = model + " Profile/" + profiles + " Configuration/" + configuration
            + " PocketView/" + clientVersion;
        qua = "PocketView/" + clientVersion + "&" + profiles + "&" + model + "&" + screenWidth + "*"
            + screenHeight + "&" + locale;
    }

    private static void loadState(RecordDatabase db) {
        char[] label = db.getChars(KEY_LABEL);
        pendingLabel = label != null ? new String(label) : null;
        char[] banner = db.getChars(KEY_BANNER);
        bannerText = banner != null ? new String(banner) : null;
        timeOffset = db.getLong(KEY_TIME_OFFSET);
        // The three blobs sit under consecutive keys 524303, 524304 and 524305. A missing or empty
        // blob keeps whatever the slot already holds.
        for (int i = 0; i < cacheBlobs.length; i++) {
            byte[] blob = db.getBytes(KEY_BLOBS + i);
            if (blob != null && blob.length > 0) {
                cacheBlobs[i] = blob;
            }
        }
        int mode = db.getInt(KEY_NET_MODE);
        // Zero or a negative value gives 1, the direct connection mode.
        networkType = (byte) (mode <= 0 ? 1 : mode);
        // A stored value of 0 leaves pageMode as it is. Only a nonzero value overrides it.
        byte stored = (byte) db.getInt(KEY_PAGE_MODE);
        if (stored != 0) {
            pageMode = stored;
        }
        // An empty stored vector does not replace quickLinks.
        Vector urls = db.getVector(KEY_URLS, 1);
        if (urls != null && urls.size() > 0) {
            quickLinks = urls;
        }
        Vector servers = db.getVector(KEY_SERVERS, 1);
        if (servers != null) {
            for (int i = 0; i + 1 < servers.size(); ) {
                String key = (String) servers.elementAt(i++);
                int n = Integer.parseInt((String) servers.elementAt(i++));
                String[] list = new String[n];
                for (int j = 0; j < n; j++) {
                    list[j] = (String) servers.elementAt(i++);
                }
                // An empty group is skipped, so the address list from the static block stays in
                // force for that key. A stored list for the same key replaces the default.
                if (n > 0) {
                    putServers(key, list);
                }
            }
        }
        Vector routeData = db.getVector(KEY_ROUTES, 1);
        if (routeData != null) {
            for (int i = 0; i + 1 < routeData.size(); ) {
                String key = (String) routeData.elementAt(i++);
                int n = Integer.parseInt((String) routeData.elementAt(i++));
                String[] names = new String[n];
                String[] prefixes = new String[n];
                for (int j = 0; j < n; j++) {
                    names[j] = (String) routeData.elementAt(i++);
                }
                for (int j = 0; j < n; j++) {
                    prefixes[j] = (String) routeData.elementAt(i++);
                }
                if (n > 0) {
                    routes.put(key, new String[][]{names, prefixes});
                }
            }
        }
    }

    // Preferences

    public static void setFullScreen(boolean on) {
        fullScreen = on;
    }

    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static void setPageMode(byte mode) {
        pageMode = mode;
        // The mode is written to the settings store at once, not with the preference record.
        RecordDatabase.settings().putInt(KEY_PAGE_MODE, mode);
    }

    // Fonts and metrics

    /**
     * Font by id: 0 small, 1 medium, 2 large (plain system faces), 3 to 5 the same sizes bold.
     * Other ids give the small font.
     */
    public static Font getFont(int id) {
        // The six fonts are created once, on first use. Index i uses size i % 3, and only indexes
        // 3 to 5 are bold.
        if (fonts == null) {
            int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
            Font[] all = new Font[6];
            for (int i = 0; i < 6; i++) {
                all[i] = Font.getFont(Font.FACE_SYSTEM, i < 3 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                    sizes[i % 3]);
            }
            fonts = all;
        }
        // An out-of-range id falls back to the small plain font rather than throwing.
        if (id < 0 || id >= fonts.length) {
            id = 0;
        }
        return fonts[id];
    }

    /** Height of font id, the row height its text needs. */
    public static int getLineHeight(int font) {
        return getFont(font).getHeight();
    }

    /**
     * Extra upward shift of the text of font id. MIDP's TOP anchor already places the glyphs at
     * the top of the line, so no font needs one here; page-wide shifts go through getLayoutMode.
     */
    public static byte getBaselineOffset(byte font) {
        return 0;
    }

    /** Width of a wide (CJK) glyph of the active font, the hint ByteUtil.fitText takes. */
    public static byte getDefaultCharSize() {
        int w = Theme.getActiveFont().charWidth('\u56fd');
        // Clamped to 127 because the width must fit in a signed byte.
        return (byte) (w > 127 ? 127 : w);
    }

    /**
     * Baseline fix of the platform: 1 lifts text by a pixel, 2 lowers it, 3 keeps it. 0 means the
     * platform needs no fix, which holds for MIDP TOP-anchored text.
     */
    public static int getLayoutMode() {
        return 0;
    }

    /** Font id for dropdowns: the medium font once 16 rows of the small font fit. */
    public static byte computeLayout(int width, int height, int fontHeight) {
        // Each row needs the font height plus 4 pixels. For example, 320 / (14 + 4) = 17 rows; at
        // a width of 240 or more that selects the medium font, id 1.
        int rows = height / (fontHeight + 4);
        if (rows >= 16 && width >= 240) {
            return 1;
        }
        return 0;
    }

    public static void applyLayout(byte dropdownFont) {
        dropdownStyle = dropdownFont;
    }

    /** Bits per pixel of the display. */
    public static int getColorDepth() {
        return colorDepth;
    }

    // Device

    /** JSR-75 file access is present, so files can be picked, saved and uploaded. */
    public static boolean isStorageAvailable() {
        return storageAvailable;
    }

    /** Platform family: 1 Nokia, 2 Sony Ericsson, 3 Samsung, 4 Motorola, 0 other. */
    public static int getMode() {
        return platformMode;
    }

    public static String getModel() {
        if (model == null) {
            detectPlatform();
        }
        return model;
    }

    public static String getPlatform() {
        if (platform == null) {
            detectPlatform();
        }
        return platform;
    }

    public static String getLocale() {
        if (locale == null) {
            detectPlatform();
        }
        return locale;
    }

    public static String getUserAgent() {
        if (userAgent == null) {
            detectPlatform();
        }
        return userAgent;
    }

    /** The Q-UA header: product, version, profile, model, screen and locale. */
    public static String getQua() {
        if (qua == null) {
            detectPlatform();
        }
        return qua;
    }

    /**
     * The Q-GUID header: 32 hex digits made once per installation and kept in the guid_db store.
     */
    public static String getGuid() {
        if (guid == null) {
            byte[] stored = RecordDatabase.readFirstRecord(GUID_STORE, 1);
            if (stored != null && stored.length > 0) {
                guid = new String(stored);
            } else {
                // The seed mixes the clock with the free memory, so two devices started at the
                // same millisecond still tend to differ.
                Random random = new Random(System.currentTimeMillis() ^ Runtime.getRuntime().freeMemory());
                byte[] bytes = new byte[16];
                for (int i = 0; i < bytes.length; i++) {
                    // Only the low 8 bits of each nextInt value are kept.
                    bytes[i] = (byte) random.nextInt();
                }
                guid = toHex(bytes);
                // The GUID is stored as its ASCII hex text, which the read above turns back into
                // the same string.
                RecordDatabase.writeFirstRecord(guid.getBytes(), GUID_STORE, 1);
            }
        }
        return guid;
    }

    /** The IMEI when known, else the installation GUID. */
    public static String getDeviceId() {
        if (appKey != null && appKey.length() > 0) {
            return appKey;
        }
        return getGuid();
    }

    /** The subscriber number where the platform tells it (Nokia's msisdn property), else "". */
    public static String getNumber() {
        String number = System.getProperty("com.nokia.mid.msisdn");
        return number != null ? number : "";
    }

    /** The state of the stored splash (db6), or -1 when none is stored. */
    public static int getNetState() {
        LiteResponse splash = loadSplash(false);
        return splash != null ? splash.state : -1;
    }

    /** A URL with no host is served from the cache. */
    public static boolean isEmpty(String host) {
        return host == null || host.length() == 0;
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /** Server time in seconds, from the offset of the last lite reply; cookie expiries use it. */
    public static long currentTime() {
        // Example: a local time of 1000000 ms with an offset of 4000 ms gives 996 s of server
        // time.
        return (System.currentTimeMillis() - timeOffset) / 1000L;
    }

    // Location (no JSR-179 on this platform)

    public static String getLatitude() {
        return "";
    }

    public static String getLongitude() {
        return "";
    }

    public static String getAccuracy() {
        return "";
    }

    public static String getAddressDescription() {
        return "";
    }

    /** The form body posted with the cell/location info of a page. */
    public static String buildLocationQuery(String address, String title) {
        return new StringBuffer().append("loc=").append(UrlCache.urlEncode(address, true))
            .append("&title=").append(UrlCache.urlEncode(title, true)).toString();
    }

    // Hosts

    private static boolean isOwnHost(String host) {
        if (host == null) {
            return false;
        }
        // Hosts are compared in lower case with any port removed.
        host = host.toLowerCase();
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        for (int i = 0; i < ownDomains.length; i++) {
            // A match needs the exact name or a dot before it. For example, "a.portal.example"
            // matches, but "xportal.example" does not.
            if (host.equals(ownDomains[i]) || host.endsWith("." + ownDomains[i])) {
                return true;
            }
        }
        return false;
    }

    /** A first-party host is fetched by the broker itself, not through a proxy. */
    public static boolean isBypassed(String host) {
        return isOwnHost(host);
    }

    /** Requests to first-party hosts carry Q-AUTH. */
    public static boolean needsAuth(String host) {
        return isOwnHost(host);
    }

    /** The msid cookie is taken from first-party domains only. */
    public static boolean matches(String domain) {
        // Cookie domains may start with a dot, as in ".portal.example". The dot is removed before
        // the host check.
        if (domain != null && domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        return isOwnHost(domain);
    }

    /** Pages of first-party hosts may always be shared. */
    public static boolean isShareable(String host) {
        return isOwnHost(host);
    }

    public static String getProxyHost() {
        return "";
    }

    /** Proxy credential for a priority level; this client is given none. */
    public static String lookupProxyAuth(byte priority) {
        return null;
    }

    // Server addresses with failover: "9" lite server, "10" broker, "3"/"4"/"6" service pages

    private static void putServers(String key, String[] list) {
        serverLists.put(key, list);
        // Every new or replaced list gets a fresh cursor {0, 0}, so it starts at its first address
        // with no failures counted.
        serverCursor.put(key, new int[2]);
    }

    /** Replaces the address list of key with the one the server sent, and stores it. */
    public static void setVectorValue(String key, Vector values) {
        if (key == null || values == null || values.size() == 0) {
            return;
        }
        Vector list = new Vector();
        for (int i = 0; i < values.size(); i++) {
            String url = (String) values.elementAt(i);
            if (url == null || url.length() == 0) {
                continue;
            }
            if (url.indexOf("://") < 0) {
                url = "http://" + url;
            }
            list.addElement(url);
        }
        // When every entry is blank, the current list of the key is kept and nothing is stored.
        if (list.size() == 0) {
            return;
        }
        String[] urls = new String[list.size()];
        list.copyInto(urls);
        // The list and its cursor are swapped under the same lock that getServiceUrl and
        // countRetries use, so a reader never pairs a new list with an old cursor.
        synchronized (serverLists) {
            putServers(key, urls);
        }
        saveServers();
    }

    private static void saveServers() {
        Vector out = new Vector();
        synchronized (serverLists) {
            // Hashtable order is unspecified. loadState reads the groups key by key, so the order
            // does not matter.
            for (Enumeration e = serverLists.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                String[] list = (String[]) serverLists.get(key);
                out.addElement(key);
                out.addElement(String.valueOf(list.length));
                for (int i = 0; i < list.length; i++) {
                    out.addElement(list[i]);
                }
            }
        }
        // The whole set of lists is rewritten each time, including the static defaults.
        RecordDatabase.settings().putVector(KEY_SERVERS, out);
    }

    /** The address of key in use now, or null for an unknown key. */
    public static String getServiceUrl(String key) {
        synchronized (serverLists) {
            String[] list = (String[]) serverLists.get(key);
            if (list == null) {
                return null;
            }
            int[] cursor = (int[]) serverCursor.get(key);
            // The modulo keeps the index inside the list even if its length changed.
            return list[cursor[0] % list.length];
        }
    }

    /**
     * Reports a failure of failedUrl on key. When it is the address in use, the next one of the
     * list takes over. Returns how many addresses of the list have not failed yet; after a whole
     * round the count starts again.
     */
    public static int countRetries(String key, String failedUrl) {
        synchronized (serverLists) {
            String[] list = (String[]) serverLists.get(key);
            if (list == null) {
                return 0;
            }
            int[] cursor = (int[]) serverCursor.get(key);
            String current = list[cursor[0] % list.length];
            // failedUrl may be a full request URL that begins with the base address in use. A
            // failure reported for an address that is no longer current does not advance the
            // cursor again, so several requests failing on one address move it only once. A null
            // failedUrl counts against the current address.
            if (failedUrl == null || failedUrl.startsWith(current)) {
                cursor[0] = (cursor[0] + 1) % list.length;
                cursor[1]++;
            }
            // Example with 3 addresses: the first failure moves to index 1 and returns 2, the
            // second returns 1, and the third returns 0. The third failure also resets the failure
            // count, and the cursor is back at index 0 (3 % 3), so the next round starts over.
            int left = list.length - cursor[1];
            if (left <= 0) {
                cursor[1] = 0;
                left = 0;
            }
            return left;
        }
    }

    // Routes: key "0" holds the profile names and the URL prefixes of the address form

    public static void setStringArrays(String key, String[] names, String[] prefixes) {
        // Names and prefixes must be non-empty and of equal length, since commitRoutes and
        // loadState pair them by index. The table is only kept in memory until commitRoutes runs.
        if (key == null || names == null || prefixes == null || names.length == 0
                || names.length != prefixes.length) {
            return;
        }
        routes.put(key, new String[][]{names, prefixes});
    }

    /** Stores every route table. */
    public static void commitRoutes() {
        Vector out = new Vector();
        for (Enumeration e = routes.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String[][] table = (String[][]) routes.get(key);
            out.addElement(key);
            // The count written is the names length. The prefixes follow with the same length,
            // which setStringArrays and loadState both ensure.
            out.addElement(String.valueOf(table[0].length));
            for (int i = 0; i < table[0].length; i++) {
                out.addElement(table[0][i]);
            }
            for (int i = 0; i < table[1].length; i++) {
                out.addElement(table[1][i]);
            }
        }
        RecordDatabase.settings().putVector(KEY_ROUTES, out);
    }

    public static String[] getProfileNames(String key) {
        String[][] table = (String[][]) routes.get(key);
        // An unknown key gives an empty array, never null.
        return table != null ? table[0] : new String[0];
    }

    public static String[] getProfilePrefixes(String key) {
        String[][] table = (String[][]) routes.get(key);
        return table != null ? table[1] : new String[0];
    }

    // Lite session replies

    /** The session token of a login reply becomes the Q-AUTH value. */
    public static void setToken(byte[] token) {
        // A null token clears the Q-AUTH value.
        authToken = token != null ? toHex(token) : "";
    }

    public static void setBannerText(String text) {
        bannerText = text;
    }

    /** The quick-link section the server sent (the caller stores it as 524296). */
    public static void setUrlList(Vector urls) {
        quickLinks = urls;
    }

    /**
     * Stores the homepage resources of page pageIndex in store db5i: tag 0 the map of resource id
     * to bytes (registered as pocketview://homepage/id), tag 1 the page number that the next
     * request sends back.
     */
    public static void setPageAttributes(int pageIndex, Hashtable attributes) {
        try {
            DataBuffer out = new DataBuffer();
            // db5i holds a single record: tag 0 is the resource map and tag 1 is the page number.
            // Writing it replaces the previous record, and any exception is dropped.
            out.write(attributes, 0);
            out.write(pageIndex, 1);
            RecordDatabase.writeFirstRecord(out.toByteArray(), "db5i", 1);
        } catch (Exception e) {
        }
    }

    /**
     * The service address table of a reply (tag 102: service key -> its addresses, as tags 34 and
     * 35 give "9" and "10") replaces those lists; its number (tag 116) is kept as the number of
     * db5i, which the next request sends back, with the homepage resources of db5i kept as they are.
     */
    public static void setServiceTable(int number, Hashtable table) {
        // Each key goes through setVectorValue, which stores the whole server set, so a table with
        // several keys writes the store several times.
        for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            setVectorValue(key.toString(), (Vector) table.get(key));
        }
        Hashtable kept = new Hashtable();
        kept.put(new Integer(0), new byte[0]);
        try {
            // The record's tag 0 is read into kept. If db5i cannot be read, for example because no
            // record exists yet, the number is stored with an empty map and the earlier resources
            // are gone.
            kept = new DataBuffer(RecordDatabase.readFirstRecord("db5i", 1), 0).readHashtable(kept, 0, false);
        } catch (Exception e) {
            kept = null;
        }
        setPageAttributes(number, kept != null ? kept : new Hashtable());
    }

    /**
     * Keeps a homepage the server sent: its page bytes become the homepage of the next start
     * (getDefaultHomepage) and its label the one sent back in RESET_MODE.
     */
    public static void saveSession(byte mode, byte[] image, String text, int count, Hashtable headers) {
        // A null or empty image keeps the previously stored homepage.
        if (image != null && image.length > 0) {
            RecordDatabase.writeFirstRecord(image, HOMEPAGE_STORE, 1);
        }
        // The label in memory is always replaced, even by null. The stored label changes only for
        // non-empty text, so the next start reads back the last non-empty one.
        pendingLabel = text;
        if (text != null && text.length() > 0) {
            RecordDatabase.settings().putChars(KEY_LABEL, text.toCharArray());
        }
    }

    /**
     * The homepage of the last server reply, in the binary page format, or null when none is
     * stored. The code carries no built-in homepage; without a stored one the homepage comes from
     * the server.
     */
    public static byte[] getDefaultHomepage() {
        return RecordDatabase.readFirstRecord(HOMEPAGE_STORE, 1);
    }

    /** The default iv (0), key (1) or signature (2) section of version, sent while none is stored. */
    public static byte[] buildSection(byte section, byte version, byte mode) {
        // A three-byte section: {section, version, mode}.
        return new byte[]{section, version, mode};
    }

    // Server splash (store db6: icon, nickname, description, level = seconds, state, mode, kind)

    /** Keeps the splash image of a reply when the device has room for it (largeIcon). */
    public static void applyResponse(LiteResponse response, boolean largeIcon) {
        // Record layout of db6: int icon length, icon bytes, UTF nickname, UTF description, int
        // level, int state, byte mode, byte kind. loadSplash reads the fields in this same order.
        // Null strings are written as "".
        if (!largeIcon || response.icon == null || response.icon.length == 0) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(response.icon.length);
            out.write(response.icon);
            out.writeUTF(response.nickname != null ? response.nickname : "");
            out.writeUTF(response.description != null ? response.description : "");
            out.writeInt(response.level);
            out.writeInt(response.state);
            out.writeByte(response.mode);
            out.writeByte(response.kind);
            out.close();
            // The flags change only when the write reports success (a result of 0 or more).
            if (RecordDatabase.writeFirstRecord(bytes.toByteArray(), SPLASH_STORE, 1) >= 0) {
                splashSize = response.icon.length;
                hasSplash = true;
                hasNetInfo = response.state != -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the stored splash. The result holds the descriptor, plus the image when withImage is
     * set; null when nothing is stored.
     */
    private static LiteResponse loadSplash(boolean withImage) {
        byte[] data = RecordDatabase.readFirstRecord(SPLASH_STORE, 1);
        // Fewer than 4 bytes cannot hold the image length, so the record counts as no splash.
        if (data == null || data.length < 4) {
            splashSize = 0;
            hasSplash = false;
            return null;
        }
        LiteResponse splash = new LiteResponse();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int size = in.readInt();
            // Without withImage the image bytes are skipped rather than allocated. The descriptor
            // reads in getNetState and iconFor therefore cost no image memory.
            if (withImage) {
                splash.icon = new byte[size];
                in.readFully(splash.icon);
            } else {
                splash.icon = null;
                in.skipBytes(size);
            }
            splash.nickname = in.readUTF();
            splash.description = in.readUTF();
            splash.level = in.readInt();
            splash.state = in.readInt();
            splash.mode = in.readByte();
            splash.kind = in.readByte();
            splashSize = size;
            // A descriptor whose image is empty still returns a result, but hasSplash is false.
            hasSplash = size > 0;
        } catch (Exception e) {
            splashSize = 0;
            hasSplash = false;
            return null;
        }
        return splash;
    }

    /** The stored splash descriptor (nickname, description...) the server is told about. */
    public static LiteResponse getLastResponse() {
        return loadSplash(false);
    }

    /** The kind of the stored splash when it was sent for mode, else 0. */
    public static byte iconFor(byte mode) {
        LiteResponse splash = loadSplash(false);
        if (splash == null || splash.mode != mode) {
            return 0;
        }
        return splash.kind;
    }

    /** Loads profileImage and settings for the start screen. */
    public static void getProfileImage() {
        LiteResponse splash = loadSplash(true);
        if (splash == null) {
            profileImage = null;
            settings = null;
            return;
        }
        profileImage = splash.icon;
        // level is the display time in seconds. A value of 0 or less leaves settings null, which
        // means the 2 s default.
        if (splash.level > 0) {
            settings = new SplashSettings();
            settings.timeoutSec = splash.level;
        } else {
            settings = null;
        }
    }

    public static void releaseBuffers() {
        profileImage = null;
        settings = null;
    }

    /** The stored splash image, saved as "splash.png". */
    public static byte[] currentImageData() {
        LiteResponse splash = loadSplash(true);
        return splash != null ? splash.icon : null;
    }

    public static void resetSplash() {
        // Deleting the store also clears every cached view of it, so later loads find nothing.
        RecordDatabase.deleteStore(SPLASH_STORE);
        splashSize = 0;
        hasSplash = false;
        hasNetInfo = false;
        profileImage = null;
        settings = null;
    }

    /** The host whose page notice was confirmed last. */
    public static void setLastUrl(String host) {
        lastHost = host;
    }

    /** Key of the saved login rows (db1 key 5). */
    public static byte[] getKey() {
        return localKey;
    }

    private static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xF undoes sign extension. For (byte) 0xF0, >> 4 gives -1, and masking that
            // yields 0xF, so the byte prints as "f0". A 16-byte GUID becomes 32 digits.
            sb.append("0123456789abcdef".charAt((bytes[i] >> 4) & 0xF));
            sb.append("0123456789abcdef".charAt(bytes[i] & 0xF));
        }
        return sb.toString();
    }
}
