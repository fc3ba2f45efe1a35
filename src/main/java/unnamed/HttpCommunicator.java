/*
 * Queues outgoing HTTP requests and runs them on a pool of TransferListener worker threads, with
 * an EventDispatcher handling replies, behind a single shared instance. fetchText accepts requests
 * only between start() and reset(), and reset() replaces the workers so that start() can run
 * again. openConnection builds each connection: it adds a default port, either connects directly
 * or goes through a fixed gateway address with the real host in X-Online-Host, then copies the
 * request headers and optional app headers and cookies. The busy and started flags, per-host
 * counts, last failure time and connection mode are static and shared by all callers. The stamps
 * and the mode are loaded from and saved to RecordDatabase settings.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpCommunicator {
	/** Number of connections opened per host */
	private static Hashtable hostCounts = new Hashtable(6);

	private static boolean busy;
	/** Time of the most recent failed connection */
	private static long lastFailTime = -1L;
	/**
	 * Held by startWorkerThread so that checking and setting the started flag happens as one step.
	 */
	private static final Object lock = new Object();
	private static boolean started;

	/** Pending text requests */
	private BoundedQueue requestQueue = new BoundedQueue();

	/** The number of threads the Communicator has */
	private final int threadCount;

	/** The threads for downloading data */
	private TransferListener[] workers;

	/** The number of higher-priority threads */
	private int priorityThreads = 1;

	/** Whether the communicator has been started */
	private boolean running;
	public CookieStore cookieJar = CookieStore.getInstance();

	private HttpTransport memoryCache;

	private static HttpCommunicator instance;

	public int replyId;
	private static boolean keepConnections = true;

	/**
	 * Only the first call builds the instance. Later calls return it unchanged, whatever arguments
	 * they pass.
	 */
	public static HttpCommunicator create(int threadCount, int hostLimit) {
		if (instance == null) {
			instance = new HttpCommunicator(threadCount, 10);
		}
		return instance;
	}

	public static HttpCommunicator getInstance() {
		return instance;
	}

	private HttpCommunicator(int count, int maximumNumberOfHostsAllowed) {
		this.threadCount = count;

		// With a count of 1, priorityThreads (1) is >= 1, so it drops to 0 and the single worker
		// runs at MIN_PRIORITY.
		if (priorityThreads >= count) {
			priorityThreads = 0;
		}

		workers = new TransferListener[count];

		for (int i = 0; i < priorityThreads; i++) {
			workers[i] = new TransferListener(this);
			workers[i].setPriority(Thread.NORM_PRIORITY);
		}

		for (int i = priorityThreads; i < count; i++) {
			workers[i] = new TransferListener(this);
			workers[i].setPriority(Thread.MIN_PRIORITY);
		}

		firstStamp = RecordDatabase.settings().getLong(262145);
		secondStamp = RecordDatabase.settings().getLong(262146);
		storedMode = RecordDatabase.settings().getInt(65539);
		// A stored mode of zero or below, as when nothing has been saved yet, falls back to mode
		// 1.
		if (storedMode <= 0) {
			connectionMode = 1;
		} else {
			connectionMode = storedMode;
		}
		memoryCache = new HttpTransport();
	}

	/**
	 * whether the number of hosts in the current batch reached the limit
	 */
	private static boolean hostLimitReached() {
		// This counts distinct hosts, not visits: five hosts seen once each already reach the
		// limit.
		synchronized (hostCounts) {
			if (hostCounts.size() >= 5) {
				return true;
			}
			return false;
		}
	
	}

	public static boolean isStarted() {
		return started;
	}

	public static boolean isBusy() {
		return busy;
	}

	public static boolean resetBusy(boolean isReset) {
		busy = false;
		return false;
	}

	
	/**
	 *  connect to server
	 */
	private HttpConnection openConnection(HttpRequest req, int useHttp,
			boolean useQNet, boolean sendQnmHeaders) throws IOException {
		String urlString = req.currentUrl;

		HttpConnection conn = null;
		
		// The query is encoded before the host is extracted, so the host is read from the encoded
		// string.
		urlString = UrlCache.encodeQuery(urlString, true);
		String hostName = UrlCache.getHostName(false, urlString);
		
		// add the default port when the URL has none
		if(hostName.indexOf(':') < 0) {
			// pos indexes urlString, which relies on hostName being its leading part. For a host H
			// and URL H + "/x" the result is H + ":80/x", a suffix "?q" gives H + ":80/?q", and a
			// URL equal to H becomes H + ":80".
			int pos = hostName.length();
			if(pos < urlString.length() && (urlString.charAt(pos) != ':')) {
				String suffix = urlString.substring(pos);
				if(suffix.charAt(0) != '/') {
					urlString = hostName + ":80/" + suffix;
					
				}else {
					urlString = hostName + ":80" + suffix;
				}
			}else {
				urlString = urlString + ":80";
			}
		}

		// Mode 1 connects directly. Any other mode sends the request to the gateway on port 80 and
		// names the real host in X-Online-Host.
		if (useHttp == 1) {


			conn = (HttpConnection) Connector.open(urlString,
					Connector.READ_WRITE, useQNet);
		} else {
			final String schemeUnderProxy = "http://";
			int skipLen = schemeUnderProxy.length();
			String host = null;
			String path = "";
			int idx2 = urlString.indexOf('/', skipLen);
			if (idx2 < 0) {
				host = urlString.substring(skipLen);
			} else {
				host = urlString.substring(skipLen, idx2);
				path = urlString.substring(idx2);
			}

			urlString = "http://10.0.0.172:"
			+ "80"
				+ path;

			conn = (HttpConnection) Connector.open(urlString,
					Connector.READ_WRITE, useQNet);
			if (conn != null) {
				conn.setRequestProperty("X-Online-Host", host);
			}
		}
		if (conn == null) {
			return null;
		}

		conn.setRequestMethod(req.method);

		// A request of kind 56 never asks for gzip.
		if (Config.gzipEnabled && req.kind != 56) {
			req.putHeader("Accept-Encoding", "gzip");
		}

		for (Enumeration e = req.headers.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			conn.setRequestProperty(key, req.getHeader(key));
		}

		// runProbeConnection passes false here, so probes carry no auth, app or cookie headers.
		if (sendQnmHeaders) {
			// Q-AUTH is sent only for requests marked sendsAuth, and Q-REP only when the kind
			// is also 100.
			if (req.sendsAuth) {
				conn.setRequestProperty("Q-AUTH", AppConfig.authToken);
				if (req.kind == 100) {
					conn.setRequestProperty("Q-REP", String.valueOf(replyId));
				}
			}

			conn.setRequestProperty("Q-UA", AppConfig.getQua());

			conn.setRequestProperty("Q-GUID", AppConfig.getGuid());

			String ua = AppConfig.getUserAgent();
			if (ua != null && ua.length() > 0) {
				conn.setRequestProperty("User-Agent", ua);
			}

			CookieStore cookies = cookieJar;
			// Cookies are looked up by the request's own URL, not the port-adjusted string built
			// above.
			Hashtable cook = cookies.getCookies(req.currentUrl);

			Object c = cook.get("Cookie");
			if (c != null) {
				conn.setRequestProperty("Cookie", c.toString());
			}
			c = cook.get("QCookie");

			if (c != null) {
				conn.setRequestProperty("QCookie", c.toString());
			}
		}

		return conn;
	}

	/**
	 * Swaps 1 and 2 and passes any other value through unchanged, so 3 stays 3.
	 */
	public static int flipMode(int a) {
		return a == 1 ? 2 : a == 2 ? 1
				: a;
	}

	/**
	 * detect whether the specific connection is valid
	 */
	private boolean runProbeConnection(int mode) {
		// Success only means that getResponseCode returned without an exception, whatever the
		// status code. Any exception, including one from a null connection, gives false, and the
		// finally block closes whatever was opened.
		HttpConnection conn = null;
		boolean succeeded = false;
		String checkURL = "http://probe.example/";
		try {
			HttpRequest request = new HttpRequest(51,
					checkURL, null);
			conn = openConnection(request, mode, true, false);
			conn.getResponseCode();
			succeeded = true;
		} catch (Exception e) {

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {

				}
			}
		}

		return succeeded;
	}
	
	public final void startWorkerThread(boolean onlyTestConnection) {
		synchronized (HttpCommunicator.getLock()) {
			// started is set before the test thread is spawned, so a second caller returns here
			// until clearStarted runs.
			if (isStarted() || isBusy()) {
				return;
			}
			started = true;
			Boolean testConnection = new Boolean(onlyTestConnection);
			new Thread(new ConnectionTestTask(this, testConnection)).start();
		}
	}

	/**
	 * main entry when sending text data
	 */
	public final String fetchText(HttpRequest request) {
		// Returns null for a null request, when the communicator is stopped, or when put fails.
		// Otherwise it returns the request's serial.
		if (request == null) {
			return null;
		}
		try {
			if (!running) {
				return null;
			}

			requestQueue.put(request, request.queuePosition);
			return request.serial;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Starts the worker threads and the event queue
	 */
	public final void start() {
		// A Thread can be started only once, so a second start() without reset() in between would
		// fail on the workers.
		if (running) {
			throw new IllegalStateException(
					"HttpCommunicator already in using or disposed!");
		}

		running = true;
		// reopens the queue if reset() stopped it
		requestQueue.init();
		for (int i = 0; i < threadCount; i++) {
			workers[i].start();
		}

		eventQueue.start();
	}

	/**
	 * Stops the communicator and switches the connection mode after a long
	 * failure period
	 */
	public final void reset() {
		running = false;
		requestQueue.reset();
		// The stopped workers cannot be started again, so the next start() gets new ones.
		for (int i = 0; i < threadCount; i++) {
			int priority = workers[i].getPriority();
			workers[i] = new TransferListener(this);
			workers[i].setPriority(priority);
		}

		if (hostCounts != null) {
			hostCounts.clear();
		}

		if (eventQueue != null) {
			eventQueue.stop();
		}

		// The mode only flips when no test is busy and at least 90000 ms have passed since the
		// last failure. A failure at time t followed by a reset at t + 90000 changes mode 1 to 2
		// and saves it.
		if (!isBusy() && lastFailTime > 0) {
			long nowtime = System.currentTimeMillis();
			long secs = nowtime - lastFailTime;

			if (secs >= 90000L) {
				connectionMode = flipMode(connectionMode);
				saveConnectionMode(connectionMode);
			}
		}

	}

	/**
	 * record the number of visits to the host
	 */
	static void recordHost(HttpCommunicator http, String hostName,
			boolean reset) {
		synchronized (hostCounts) {
			if (reset) {
				hostCounts.clear();
				return;
			}

			// The first visit to a host stores 1, and each later visit adds one.
			hostName = UrlCache.getFullHost(hostName);
			if (hostCounts.containsKey(hostName)) {
				Integer num = (Integer) hostCounts.get(hostName);
				Integer n = new Integer(num.intValue() + 1);
				hostCounts.put(hostName, n);
			} else {
				Integer n = new Integer(1);
				hostCounts.put(hostName, n);
			}
		}
	}

	public static int getConnectionMode() {
		return connectionMode;
	}

	private static int connectionMode = 1;
	private static int storedMode = 0;

	
	/**
	 * This synchronizes on the instance while writing a static field, and the new value is
	 * persisted under the same settings key the constructor reads.
	 */
	private synchronized void saveConnectionMode(int mode) {
		connectionMode = mode;
		RecordDatabase.settings().putInt(65539, connectionMode);
	}

	/**
	 * labeled the error state by URL
	 */
	public final void abortUrl(String url) {
		if (url == null) {
			return;
		}
		for (int i = 0; i < threadCount; i++) {
			TransferListener conn = workers[i];
			// Workers are only flagged here. Queued requests for the URL stay in the queue, unlike
			// abortByHost, which also removes them.
			if (url.equals(conn.msgUrl)) {
				conn.canceled = true;
			}
		}

		if (memoryCache != null) {
			if (memoryCache.responses != null) {
				memoryCache.responses.remove(url);
			}
		}
	}

	/**
	 * label the error state by host
	 */
	public final void abortByHost(String host) {

		if (host == null) {
			return;
		}
		// Queued requests for the host are dropped first, then any worker already handling that
		// host is flagged.
		requestQueue.remove(host);

		for (int i = 0; i < threadCount; i++) {
			TransferListener conn = workers[i];
			if (host.equals(conn.msgName)) {
				conn.canceled = true;
			}
		}

	}

	/**
	 * labeled request as canceled
	 */
	public final void cancelAll() {
		for (int i = 0; i < threadCount; i++) {
			TransferListener conn = workers[i];
			conn.checkIdle();
		}
	}

	public static long getFirstStampValue() {
		return firstStamp;
	}

	public static long getSecondStamp() {
		return secondStamp;
	}

	public final void addKeyedListener(byte key, ResponseHandler listener) {
		if (eventQueue != null) {
			// The byte key becomes its decimal text, so key 5 registers under "5".
			eventQueue.addListener(String.valueOf(key), listener);
		}
	}

	public final void detach(ResponseHandler listener) {
		if (eventQueue != null) {
			eventQueue.removeListener(listener);
		}
	}

	public final void setReferer(String url) {
		if (this.eventQueue != null) {
			// The referer also becomes the event queue's filter, as long as a queue exists.
			this.eventQueue.filter = url;
		}
		this.referer = url;
	}


	private EventDispatcher eventQueue = new EventDispatcher();
	
	static int getStoredMode() {
		return storedMode;
	}

	private static long firstStamp = 0;
	private static long secondStamp = 1;
	private String referer;

	static boolean runProbe(HttpCommunicator httpCommunicator, int mode) {

		return httpCommunicator.runProbeConnection(mode);
	}

	static boolean setBusy(boolean isBusy) {
		busy = isBusy;
		return isBusy;
	}

	static void setConnectionModeFor(HttpCommunicator httpCommunicator,
			int connectionMode) {
		httpCommunicator.saveConnectionMode(connectionMode);
	}

	static Object getLock() {
		return lock;
	}

	static boolean clearStarted(boolean b) {
		started = false;
		return false;
	}

	static boolean isRunning(HttpCommunicator httpCommunicator) {
		return httpCommunicator.running;
	}

	static String getReferer(HttpCommunicator httpCommunicator) {
		return httpCommunicator.referer;
	}

	static BoundedQueue getRequestQueue(HttpCommunicator httpCommunicator) {
		return httpCommunicator.requestQueue;
	}

	static long setLastFailTime(long time) {
		lastFailTime = time;
		return time;
	}

	static long getLastFailTime() {
		return lastFailTime;
	}

	static HttpTransport getMemoryCache(HttpCommunicator httpCommunicator) {
		return httpCommunicator.memoryCache;
	}

	static boolean keepsConnections() {
		return keepConnections;
	}

	static HttpConnection openConnectionFor(HttpCommunicator httpCommunicator,
			HttpRequest request, int mode, boolean useQnet, boolean useQnetHeaders)
			throws IOException {
		return  httpCommunicator.openConnection(request, mode, true, useQnetHeaders);
	}

	static long getSecondStampValue() {
		return secondStamp;
	}

	static void setSecondStamp(long stamp) {
		secondStamp = stamp;
		// Every change is written to settings so the constructor can reload it next time.
		RecordDatabase.settings().putLong(262146, secondStamp);
	}

	static int setStoredMode(int mode) {
		storedMode = mode;
		return mode;
	}

	static boolean hostLimitReachedFor(HttpCommunicator httpCommunicator) {
		return hostLimitReached();
	}

	static long getFirstStamp() {
		return firstStamp;
	}

	static void setFirstStamp(long stamp) {
		firstStamp = stamp;
		// Persisted under the same key the constructor reads into firstStamp.
		RecordDatabase.settings().putLong(262145, stamp);
	}

	static EventDispatcher getEventQueue(HttpCommunicator httpCommunicator) {
		return httpCommunicator.eventQueue;
	}

}
