package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One network request and the response collected for it. It travels from the caller through
 * HttpCommunicator's queue to a TransferListener worker, and back through the EventDispatcher to a
 * ResponseHandler. As a PairComparator it matches a page uid against its requestId, so the queue
 * can pick or drop the requests of one page.
 */
public final class HttpRequest implements PairComparator {

    /** Source of the default per-request serial. */
    private static int serialCounter;

    /** The request kind: 51 probe, 52 image, 54 file, 55 page, 56 download, 58 notice, 100 lite, 101 push. */
    public int kind;
    /** The URL the request was made for. */
    public String url;
    /** The URL actually fetched; redirects and the broker's CurUrl/FileURL move it. */
    public String currentUrl;
    public String method;
    /** The body sent with a POST. */
    public byte[] requestBody;
    public Hashtable headers;
    /** Attributes of the request that are not sent as headers (BrokerRequestType, cJSEvent, iJSNode). */
    public Hashtable attributes;
    /** The page key the request belongs to. */
    public String userData;
    /** The response id (page uid) the request belongs to. */
    public String requestId;
    /** A per-request serial: the WUP version of a broker request and the key of its parser. */
    public String serial;
    public int sequence;
    /** Queue position passed to BoundedQueue.put: 10 head, 5 priority segment, 1 tail. */
    public int queuePosition;
    public boolean retryable;
    /** When set, the request carries the Q-AUTH header. */
    public boolean sendsAuth;
    /** When set, the response is handed on in slices while it arrives. */
    public boolean useCache;
    public boolean redirectsEnabled;
    public boolean showProgress;
    /** Upload or broker descriptor of the request. */
    public BrokerRequest connection;
    public boolean aborted;
    public long createdAt;
    /** Bytes of the response received so far. */
    public long bytesReceived;
    /** The Content-Length of the response. */
    public int contentLength;
    /** Response bytes not yet taken by readResponse. */
    public GrowableBuffer buffer;
    /** The bytes taken by the last readResponse. */
    public byte[] responseBody;
    /** The HTTP status or an error code 6000..6005; -1 while pending. */
    public int responseCode;
    /** Whether more response data follows the data taken by the last readResponse. */
    public boolean finished;
    /** Set on the last item parsed from a broker response. */
    public boolean done;
    public BrokerSecurityResponse responseData;
    public byte responseFlag;
    /** Cache ids (Short) the client already holds. */
    public Vector imageIds;
    /** The decoded push reply. */
    public SoapResponse pushReply;
    public byte priorityLevel;
    public short[] codes;
    public int flags;
    public boolean authRequired;
    public byte cacheState;
    /** The resolved URL of the page. */
    public String resolvedUrl;
    public byte[] brokerData;
    public String brokerExtra;

    /** Whether more data follows the bytes now in buffer. */
    private boolean moreData;

    public HttpRequest(int kind, String url, byte[] body) {
        this.kind = kind;
        this.url = url;
        this.currentUrl = url;
        this.requestBody = body;
        this.method = "GET";
        this.headers = new Hashtable();
        this.attributes = new Hashtable(2);
        this.imageIds = new Vector();
        this.buffer = new GrowableBuffer((byte) 1, 0);
        this.responseCode = -1;
        this.createdAt = System.currentTimeMillis();
        // The class lock keeps two requests built at once from getting the same serial.
        synchronized (HttpRequest.class) {
            this.serial = String.valueOf(++serialCounter);
        }
    }

    /**
     * A null name or value is ignored.
     */
    public final void putHeader(String name, String value) {
        // Hashtable.put throws on a null name or value; catching it turns that call into a no-op.
        try {
            this.headers.put(name, value);
        } catch (Exception e) {
        }
    }

    public final String getHeader(String name) {
        if (name == null) {
            return null;
        }
        return (String) this.headers.get(name);
    }

    public final String getAttribute(String name) {
        if (name == null) {
            return null;
        }
        return (String) this.attributes.get(name);
    }

    /**
     * Adds response bytes; a negative length (the end-of-stream read) only records whether more
     * data follows.
     */
    public final synchronized void appendResponse(byte[] data, int off, int len, boolean more) {
        // A zero or negative length adds nothing but still updates moreData.
        if (data != null && len > 0) {
            this.buffer.addBytes(data, off, len);
        }
        this.moreData = more;
    }

    /**
     * Replaces the response data, as for a response replayed from a cache.
     */
    public final synchronized void setBody(byte[] data, boolean more) {
        // Cleared first so the new data replaces what arrived before instead of being appended.
        this.buffer.clear();
        if (data != null) {
            this.buffer.addBytes(data, 0, data.length);
        }
        this.moreData = more;
    }

    /**
     * Moves the collected bytes into responseBody and returns them; finished tells whether more
     * data follows them.
     */
    public final synchronized byte[] readResponse() {
        // Clearing after the copy means each call returns only the bytes added since the previous
        // call.
        this.responseBody = this.buffer.toByteArray();
        this.buffer.clear();
        // Copied under the same lock as appendResponse, so the flag always matches the bytes just
        // returned.
        this.finished = this.moreData;
        return this.responseBody;
    }

    /**
     * Clears the response state before the request is sent.
     */
    public final synchronized void reset() {
        // Only the response side is reset; aborted, the URLs and the headers are kept.
        this.buffer.clear();
        this.responseBody = null;
        this.responseCode = -1;
        this.bytesReceived = 0L;
        this.contentLength = 0;
        this.finished = false;
        this.moreData = false;
        this.done = false;
    }

    public final void abort() {
        // Only sets the flag; nothing here stops a transfer already running.
        this.aborted = true;
    }

    public final void setStatusCode(int code) {
        this.responseCode = code;
    }

    /**
     * Sets both the request URL and the URL fetched.
     */
    public final void setUrl(String url) {
        this.url = url;
        this.currentUrl = url;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setCurrentUrl(String url) {
        this.currentUrl = url;
    }

    public final String getCurrentUrl() {
        return this.currentUrl;
    }

    /**
     * Only currentUrl moves, so url keeps the address first asked for.
     */
    public final void setRedirect(String url) {
        this.currentUrl = url;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final String getMethod() {
        return this.method;
    }

    public final byte[] getBody() {
        return this.requestBody;
    }

    public final int getKind() {
        return this.kind;
    }

    public final String getUserData() {
        return this.userData;
    }

    public final String getId() {
        return this.requestId;
    }

    /**
     * Returns 0 when the request a belongs to the page uid b (a String or another request).
     */
    public final int compare(Object a, Object b) {
        return matchId(a, b);
    }

    public final int compareValues(Object a, Object b) {
        return matchId(a, b);
    }

    /**
     * Any result but 0 means no match: a non-request a, a null b or a missing id all give -1.
     */
    private static int matchId(Object a, Object b) {
        if (!(a instanceof HttpRequest) || b == null) {
            return -1;
        }
        String id = ((HttpRequest) a).requestId;
        // Anything that is not a request is compared by its toString, so "p7" matches a request
        // whose requestId is "p7".
        String other = b instanceof HttpRequest ? ((HttpRequest) b).requestId : b.toString();
        if (id == null || other == null) {
            return -1;
        }
        // String.compareTo gives 0 only for equal ids; the sign of other results orders ids by
        // text.
        return id.compareTo(other);
    }
}
