package unnamed;

/**
 * Static defaults, set once when the class loads. Session reads autoSave, connectTimeoutSec,
 * threadPoolSize, priority and pageTimeoutMs.
 */
public final class Config {

    public static boolean useCache;
    public static boolean useNetwork;

    
    public static byte maxRetries;
    public static byte maxHistoryItems;
    

    public static int chunkSize;
    public static boolean autoSave;
    public static int pageTimeoutMs;
    public static int sessionTimeoutMs;
    public static int threadPoolSize;
    public static int priority;
    public static boolean showSplash;
    public static boolean enableAnimation;
    public static int maxCacheEntries;

    public static short connectTimeoutSec;
    public static short retryDelaySec;
    public static short maxRedirects;

    public static long maxMemoryBytes;
    public static long maxDiskBytes;
    public static long minFreeBytes;

    public static String mailboxUrl;
    public static String bookmarkUrl;
    public static String userUrl;
    public static String infoUrl;
    public static String novelUrl;
    public static String shareUrl;
    public static String imageShareUrl;
    public static String reportUrl;
    public static String nodeUrl;
    public static String uploadUrl;
    public static String fetchNewUrl;
    public static String skinUrl;
    public static String helpUrl;
    public static String fetchPicUrl;
    public static String loginUrl;

    static {
    	useCache = true;
    	useNetwork = true;
    	
        maxRetries = 3;
        maxHistoryItems = 20;
        // 5120 bytes is 5 KiB.
        chunkSize = 5120;
        autoSave = true;
        // 480000 ms is 8 minutes. Session aborts requests older than this.
        pageTimeoutMs = 480000;
        // 600000 ms is 10 minutes.
        sessionTimeoutMs = 600000;
        // Session uses this as the initial capacity of its sink table.
        threadPoolSize = 5;
        priority = 2;
        showSplash = true;
        enableAnimation = true;
        maxCacheEntries = 2048;


        // Session copies this into AppSettings.maxEntries.
        connectTimeoutSec = (short)30;
        retryDelaySec = (short)5;
        maxRedirects = (short)2;

        // 307200 bytes is 300 KiB. 153600 below is 150 KiB.
        maxMemoryBytes = 307200L;
        maxDiskBytes = 307200L;
        minFreeBytes = 153600L;

        mailboxUrl = "http://mbox.portal.example/index.jsp";
        bookmarkUrl = "http://bm.portal.example/browser_wapapp/bookmark";
        userUrl = "http://my.portal.example/u";
        infoUrl = "http://info.portal.example/t";
        novelUrl = "http://novel.portal.example/n";
        shareUrl = "http://ti.mobile.example/open/s?aid=qshare";
        imageShareUrl = "http://tfileup.mobile.example:8080/fileupload/s?aid=image_share";
        reportUrl = "http://sec.portal.example/Security/report.jsp";
        nodeUrl = "http://nd.portal.example/u";
        uploadUrl = "http://nd.portal.example/u?action=upload";
        fetchNewUrl = "http://nd.portal.example/u?action=fetchnew";
        skinUrl = "http://mdc.portal.example/skin/s?action=index";
        helpUrl = "http://res.portal.example/minihelp/javamini_help25.htm";
        fetchPicUrl = "http://nd.portal.example/u?action=fetchpagepic";
        loginUrl = "http://w.mail.example/cgi-bin/login";
    }

    // Read by AppController, HttpCommunicator, HttpTransport, BrowserPage, HistoryScreen and
    // SessionController. The URLs are portal pages, loaded through the broker like any page.

    /** Image cache size; AppController halves it to 1024 on low-memory devices. */
    public static int imageCacheSize;
    /** Worker threads of HttpCommunicator; 1 on low-memory devices. */
    public static int threadCount;
    /** Pages open at once; AppController sets it from the memory size. */
    public static int maxPages;

    public static String licenseUrl;
    public static String historyUrl;
    public static String downloadsUrl;
    public static String settingsUrl;
    public static String homeUrl;
    public static String addressUrl;
    /** Opened in the background after the first login (title string 40). */
    public static String welcomeUrl;
    /** Opens a downloaded file through the portal; BrowserPage.buildPayload posts its path. */
    public static String openFileUrl;
    /** Target of the default address-completion entry of HistoryScreen. */
    public static String defaultName;

    /** Defaults that AppController.resetPreferences restores. */
    public static byte defaultImageQuality;
    public static int defaultCacheSize;
    public static short defaultPageCount;
    /** The page mode ItemListScreen toggles to from mode 0. */
    public static byte defaultPageMode;

    /** Ask for gzip bodies (Accept-Encoding) and flag the broker request for them. */
    public static boolean gzipEnabled;
    /** Keep connections alive: the broker request flag and the lite request field. */
    public static boolean keepAlive;

    static {
        imageCacheSize = 2048;
        threadCount = 2;
        maxPages = 3;

        licenseUrl = "http://res.portal.example/minihelp/license.htm";
        historyUrl = "http://bm.portal.example/browser_wapapp/history";
        downloadsUrl = "http://bm.portal.example/browser_wapapp/download";
        settingsUrl = "http://bm.portal.example/browser_wapapp/setting";
        homeUrl = "http://m.portal.example/";
        addressUrl = "http://bm.portal.example/browser_wapapp/address";
        welcomeUrl = "http://res.portal.example/minihelp/welcome.htm";
        openFileUrl = "http://nd.portal.example/u?action=openfile";
        defaultName = homeUrl;

        defaultImageQuality = 2;
        // 50 KB, one of the choices 10, 20, 50, 100 and 200 of the settings screen.
        defaultCacheSize = 50;
        // One of the choices -1, 2, 5 and 10 of the settings screen.
        defaultPageCount = 5;
        defaultPageMode = 1;

        gzipEnabled = true;
        keepAlive = true;
    }
}
