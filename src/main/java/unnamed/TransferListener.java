/*
 * Runs a worker thread that takes HTTP requests from the communicator's queue, sends each one over
 * an HttpConnection, and reports progress, results and failures as BrokerEntry events on the
 * communicator's event queue. run takes a request and passes it to process. process turns kinds 55
 * and 101 into serialized POST requests, follows up to five redirects, and on a 200 or 206 reply
 * calls readBody to stream the body in 1024-byte reads. Exceptions become response codes in the
 * 6000 range, and I/O failures can re-enter process to retry. The connection, its streams and the
 * idle timestamp are instance fields shared by process, readBody, closeStreams and checkIdle.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

/**
 * TransferListener is the "retrive" thread implementation.
 */
final class TransferListener extends Thread {

    /**
     * Holds the requestId of the request being handled. run sets it to null before each take, and
     * checkIdle treats null as no request in progress.
     */
    String msgName;
    /**
     * Holds the request's userData rather than its URL. It is reset to null together with msgName.
     */
    String msgUrl;
    /**
     * This package-visible flag is checked by isCanceled at each step of sending and reading. run
     * clears it before every request.
     */
    boolean canceled;
    /**
     * Set to true again for each request in run. process clears it so that a kind "10" failure is
     * retried once. A kind "9" failure keeps being retried while AppConfig.countRetries stays
     * positive, and gets one last try after that.
     */
    private boolean retryAllowed;
    /**
     * The one live connection, shared by process, readBody, closeStreams and checkIdle.
     * closeStreams sets it back to null.
     */
    private HttpConnection connection;
    private DataInputStream inputStream;
    /**
     * This is package-visible, unlike the input stream. The listener passes itself to
     * HttpTransport.copyResponseBody.
     */
    OutputStream outputStream;
    /**
     * Set right before and right after each call to process, and set to zero by closeStreams.
     * checkIdle acts only while this is positive.
     */
    private long lastActivityTime;
    /**
     * The owning communicator. It supplies the request queue, event queue, cookie jar, memory
     * cache and running state.
     */
    private final HttpCommunicator manager;

    /**
     * Starts with no request, no streams and retries allowed. Only the manager is fixed for the
     * thread's lifetime.
     */
    TransferListener(HttpCommunicator manager) {
        this.manager = manager;
        msgName = null;
        msgUrl = null;
        canceled = false;
        retryAllowed = true;
        connection = null;
        inputStream = null;
        outputStream = null;
        lastActivityTime = 0;
    }

    /**
     * Takes queued requests and sends them while the communicator is running.
     */
    public final void run() {
        // isRunning is checked only between requests. While a request is being handled, isCanceled
        // stops it at each step.
        while (HttpCommunicator.isRunning(manager)) {
            try {
                // The thread priority picks the first argument to take: 5 when the priority is
                // NORM_PRIORITY, otherwise 0.
                boolean sync = getPriority() == NORM_PRIORITY;
                // Per-request state is cleared before waiting, so values from the previous request
                // cannot affect isCanceled, retries or checkIdle.
                canceled = false;
                retryAllowed = true;
                msgName = null;
                msgUrl = null;
                HttpRequest request;
                if (sync) {
                    request = (HttpRequest) HttpCommunicator.getRequestQueue(manager).take(5,
                            HttpCommunicator.getReferer(manager), 0L);
                } else {
                    request = (HttpRequest) HttpCommunicator.getRequestQueue(manager).take(0,
                            HttpCommunicator.getReferer(manager), 0L);
                }
                // An aborted request is dropped without sending any event.
                if (request.aborted) {
                    continue;
                }
                ByteUtil.trimBuffers();
                // canceled is cleared again after take returns, so a cancel set while this thread
                // waited in take does not apply to the new request.
                canceled = false;
                msgName = request.requestId;
                msgUrl = request.userData;
                lastActivityTime = AppConfig.nowMillis();
                // Any Throwable from take or process is caught and ignored by the handler below,
                // so the loop goes on to the next request.
                process(request, true);
                lastActivityTime = AppConfig.nowMillis();
            } catch (Throwable telEx) {

            }
        }
    }

    /**
     * Sends the request
     *
     * @param request the request
     * @param doBroker whether a WML response is sent again
     */
    private void process(HttpRequest request, boolean doBroker) {
        String errMsg = "";
        // stays true unless the response body was read
        boolean failed = true;
        // Set only by the ConnectionNotFoundException and IOException handlers. Only these
        // failures can lead to a retry.
        boolean interference = false;
        // The connection mode is read once per call. It is saved back as the stored mode after a
        // response arrives.
        int contype = HttpCommunicator.getConnectionMode();
        // Counts redirects that have been followed. It caps them at five and limits event 5000 to
        // the first response.
        int redirect = 0;
        String url = null;
        // Holds the HTTP status, or one of the 6000-range codes set by the catch blocks, and is
        // used when a failure is reported.
        int respcode;
        try {
            // Every call, retries included, stamps the current time as the last fail time and
            // copies it into request.createdAt.
            HttpCommunicator.setLastFailTime(System.currentTimeMillis());
            long timest = HttpCommunicator.getLastFailTime();
            request.createdAt = timest;
            request.reset();
            while (true) {
                // Throwing an IOException here sets interference, but the isCanceled check after
                // the catch blocks returns before any retry or failure event.
                if (isCanceled(request)) {
                    throw new IOException("HttpCommunicator closed or msg caceled! url="
                            + request.url);
                }
                boolean done = true;
                // For kinds 55 and 101, sendRequest is a new POST built around request. The
                // status, headers, redirect URL and method changes are still applied to the
                // original request.
                HttpRequest sendRequest = request;
                // For kind 55 the request is serialized into a new POST, and done is false for
                // the connection call. Kind 101 wraps a push payload instead.
                if (request.kind == 55) {
                    HttpTransport memCache = HttpCommunicator.getMemoryCache(manager);
                    String userData = request.userData;
                    String requestType = request.getAttribute("BrokerRequestType");
                    String jsEvent = request.getAttribute("cJSEvent");
                    String jsNode = request.getAttribute("iJSNode");
                    // The session comes from memCache.responses, keyed by userData. readBody
                    // stores it when a kind 55 response ends, so later requests with the same
                    // userData send its sessionId.
                    BrokerSession session = (BrokerSession) memCache.responses.get(userData);
                    BrokerRequest state;
                    // There are three cases: a JS request (cmdType 1), a request carrying upload
                    // state in request.connection (cmdType 2), or a plain request (cmdType 0).
                    if (requestType != null && requestType.equalsIgnoreCase("BrokerJSRequest")) {
                        state = new BrokerRequest();
                        state.cmdType = 1;
                        if (jsEvent != null && jsEvent.length() > 0) {
                            // A jsEvent that is not a number throws NumberFormatException. That is
                            // an IllegalArgumentException, so it ends as respcode 6003 with no
                            // retry.
                            state.jsEvent = Byte.parseByte(jsEvent);
                        }
                        if (jsNode != null && jsNode.length() > 0) {
                            state.jsNode = Integer.parseInt(jsNode);
                        }
                        state.brokerData = request.brokerData;
                        state.brokerExtra = request.brokerExtra;
                    } else if (request.connection != null) {
                        state = request.connection;
                        state.cmdType = 2;
                        // The file handle is opened only once, and offset takes the file size. For
                        // example, a 300-byte file gives offset 300 and remaining 300.
                        if (state.fileHandle < 0 && state.filePath != null && AppConfig.isStorageAvailable()) {
                            state.fileHandle = StreamUtils.openHandle(state.filePath, "", 1);
                            state.offset = (int) StreamUtils.getFileSize(state.fileHandle);
                        }
                        request.putHeader("Cache-Control", "no-cache");
                        state.uploadMode = 1;
                        state.remaining = state.offset;
                        if ("POST".equals(request.method) && request.requestBody != null) {
                            state.body = request.requestBody;
                        }
                    } else {
                        state = new BrokerRequest();
                        state.cmdType = 0;
                        if ("POST".equals(request.method)) {
                            if (request.requestBody != null) {
                                state.body = request.requestBody;
                            }
                        } else if (request.requestBody == null && request.url.startsWith(Config.userUrl)) {
                            state.body = ("lbmnum=" + AppConfig.getNumber()).getBytes();
                            request.method = "POST";
                        }
                    }
                    state.qua = AppConfig.getQua();
                    state.guid = AppConfig.getGuid();
                    // userData must parse as an int, otherwise the result is 6003. The short cast
                    // wraps larger values, so 70000 becomes 4464.
                    state.pageKey = (short) Integer.parseInt(userData);
                    state.appKey = AppConfig.appKey;
                    state.model = AppConfig.getModel();
                    if (session != null) {
                        state.sessionId = session.sessionId;
                    }
                    memCache.writeRequestHeaders(state, request, session);
                    // The state is serialized under request.serial with the "Simplified" name and
                    // becomes the body of a new POST.
                    sendRequest = HttpTransport.buildPostRequest(request,
                            HttpTransport.serializeRequest(request.serial, "Simplified", state));
                    done = false;
                } else if (request.kind == 101) {
                    //Push
                    HttpTransport memCache = HttpCommunicator.getMemoryCache(manager);
                    // Most fields come from AppConfig. The message starts empty and only gets the
                    // QCookie value when the cookie store has one for the Config.userUrl host.
                    PushRequest pushReq = new PushRequest();
                    pushReq.payload = AppConfig.getQua();
                    pushReq.pushToken = AppConfig.getGuid();
                    pushReq.seqNo = 1;
                    pushReq.imei = AppConfig.appKey;
                    pushReq.channel = AppConfig.getModel();
                    pushReq.appId = "";
                    // expireTime is filled from the request's sequence number.
                    pushReq.expireTime = request.sequence;
                    pushReq.message = "";
                    Hashtable rawCk = memCache.cookieStore.getCookies("http://" + UrlCache.getFullHost(Config.userUrl));
                    Object qcookie = rawCk.get("QCookie");
                    if (qcookie != null) {
                        pushReq.message += qcookie.toString();
                    }
                    pushReq.codes = request.codes;
                    sendRequest = HttpTransport.buildPostRequest(request,
                            HttpTransport.serializeRequest(request.serial, "SPush", pushReq));
                }
                // Saved for AppConfig.countRetries in the retry path. It is the URL actually sent,
                // which for kinds 55 and 101 belongs to the wrapping POST.
                url = sendRequest.currentUrl;
                closeStreams(HttpCommunicator.keepsConnections());
                boolean secure = true;
                // A null connection becomes an IOException, so it is handled like any network
                // failure: respcode 6001 and a possible retry.
                connection = HttpCommunicator.openConnectionFor(manager, sendRequest, contype, secure, done);
                if (connection == null) {
                    throw new IOException("get http connection fail.");
                }
                // Content-Length comes from requestBody plus any upload offset, not from the
                // length of data. A 100-byte body with offset 300 declares 400.
                if (sendRequest.getMethod().equals("POST")) {
                    byte[] data = sendRequest.getBody();
                    if (data != null) {
                        int contentlen = 0;
                        if (sendRequest.requestBody != null) {
                            contentlen = sendRequest.requestBody.length;
                            if (sendRequest.connection != null && sendRequest.connection.offset > 0) {
                                contentlen += sendRequest.connection.offset;
                            }
                        }
                        connection.setRequestProperty("Content-Length", String.valueOf(contentlen));
                        outputStream = connection.openOutputStream();
                        outputStream.write(data);
                        // The second stamp is a running total of bytes written. It grows by the
                        // body length here and by the copied file bytes below.
                        HttpCommunicator.setSecondStamp(HttpCommunicator.getSecondStampValue() + data.length);
                    } else {
                        connection.setRequestProperty("Content-Length", "0");
                    }
                    if (request.connection != null) {
                        // A result of zero or less throws a plain Exception. That reaches the
                        // Throwable handler as 6000, which is not retried.
                        int tbl = HttpTransport.copyResponseBody(request, this);
                        if (tbl <= 0) {
                            throw new Exception("http send file fail.");
                        }
                        HttpCommunicator.setSecondStamp(HttpCommunicator.getSecondStampValue() + tbl);
                    }
                }
                respcode = connection.getResponseCode();
                request.setStatusCode(respcode);
                if (isCanceled(request)) {
                    throw new Exception("HttpCommunicator closed or msg caceled! url="
                            + request.getUrl());
                }
                if (redirect == 0) {
                    // Event 5000 goes out only for the first response, not for the responses after
                    // a redirect.
                    sendEvent(5000, request, null);
                }
                HttpCommunicator.setBusy(true);
                // The connection mode is saved when none is stored yet or when contype differs
                // from the current mode.
                if (HttpCommunicator.getStoredMode() == 0 || HttpCommunicator.getConnectionMode() != contype) {
                    HttpCommunicator.setConnectionModeFor(manager, contype);
                    HttpCommunicator.setStoredMode(contype);
                }
                // Any response, whatever its status, records the host as reachable. Only the
                // IOException handler records it as failed.
                HttpCommunicator.recordHost(manager, request.getCurrentUrl(), true);
                // A 301 or 302 is followed up to five times. On a sixth redirect response, the
                // code falls to the non-200 break and is reported as a failure with that status.
                if ((respcode == HttpConnection.HTTP_MOVED_TEMP
                        || respcode == HttpConnection.HTTP_MOVED_PERM)
                        && redirect < 5) {
                    HttpConnection respconn = connection;
                    HttpRequest req = request;
                    String location = respconn.getHeaderField("Location");
                    // Cookies set on the redirect response are stored before the new location is
                    // requested.
                    manager.cookieJar.storeResponseCookies(req.getCurrentUrl(), respconn);
                    if (location != null) {
                        closeStreams(!HttpCommunicator.keepsConnections());
                        // The Location value is resolved against the current URL, and the old URL
                        // becomes the Referer. The request is sent again as a GET.
                        String newurl = UrlCache.resolveAndEncode(location,
                                req.getCurrentUrl());
                        req.putHeader("Referer", req.getCurrentUrl());
                        req.setCurrentUrl(newurl);
                        req.setMethod("GET");
                        redirect++;
                        continue;
                    } else {
                        throw new IOException("Redirect failed!");
                    }
                } else if ((respcode == HttpConnection.HTTP_OK || respcode == 416) && request.getKind() == 56) {
                    String cqosfloat = request.getHeader("range");
                    if (cqosfloat != null && cqosfloat.length() > 0) {
                        Vector loadedargs = new Vector();
                        loadedargs.addElement(new Boolean(false));
                        sendEvent(6009, request, loadedargs);
                        return;
                    }
                }
                // Only 200 and 206 count as success. Any other status leaves failed set and is
                // reported with that status as respcode.
                if (respcode == HttpConnection.HTTP_OK
                        || respcode == HttpConnection.HTTP_PARTIAL) {
                    readBody(connection, request, doBroker);
                    failed = false;
                    break;
                } else {
                    break;
                }
            }
        } catch (IllegalArgumentException iae) {
            // This also catches NumberFormatException from the parsing steps in process and
            // readBody.
            respcode = 6003;
        } catch (ConnectionNotFoundException connEx) {
            interference = true;
            respcode = 6001;
        } catch (IOException e) {
            interference = true;
            respcode = 6001;
            // Unlike ConnectionNotFoundException, a general IOException marks the host as failed.
            HttpCommunicator.recordHost(manager, request.getCurrentUrl(), false);
        } catch (SecurityException sce) {
            respcode = 6004;
        } catch (OutOfMemoryError oome) {
            // The memory manager's cache is trimmed before the failure is reported with 6005.
            MemoryManager.getInstance().trimCache(2, true);
            respcode = 6005;
        } catch (Throwable telEx) {
            respcode = 6000;
        } finally {
            // Runs on every path, including the early return for kind 56.
            closeStreams(!HttpCommunicator.keepsConnections());
        }
        try {
            if (!failed) {
                return;
            }
            // A canceled or aborted request, or a stopped communicator, ends quietly without a
            // failure event.
            if (isCanceled(request)) {
                return;
            }
            if (interference) {
                String caddr = null;
                // Only I/O-type failures are retried. Kind 100 uses "9", other kinds except
                // 56 use "10", and 56 is never retried.
                if (request.getKind() == 100) {
                    caddr = "9";
                } else if (request.getKind() != 56) {
                    caddr = "10";
                }
                if (caddr != null) {
                    // The count comes from the URL of the last attempt. A count of zero or less
                    // still allows this one retry but blocks any after it.
                    int retryCount = AppConfig.countRetries(caddr, url);
                    if (retryAllowed) {
                        if (retryCount <= 0) {
                            retryAllowed = false;
                        }
                        if ("9".equals(caddr)) {
                            // A kind 100 retry switches to the service URL "9". If the request is
                            // retryable, it also increments the manager's replyId.
                            request.setUrl(AppConfig.getServiceUrl("9"));
                            if (request.retryable) {
                                manager.replyId++;
                            }
                        } else if ("10".equals(caddr)) {
                            retryAllowed = false;
                        }
                        // The retry reruns all of process, including request.reset, a new
                        // createdAt and the rebuilding of kind 55 and 101 bodies.
                        process(request, doBroker);
                        return;
                    }
                }
            }
            // On failure, event 5003 is sent first. Then the status code is replaced by respcode,
            // which may be a 6000-range code, and a result entry carrying respcode is posted.
            sendEvent(5003, request, null);
            request.setStatusCode(respcode);
            BrokerEntry bentry = new BrokerEntry((byte) 2, respcode, request.getUserData(),
                    request.getId(), null);
            bentry.addItem(request);
            bentry.addItem(errMsg);
            HttpCommunicator.getEventQueue(manager).post(bentry, 5);
            if (HttpCommunicator.hostLimitReachedFor(manager)) {
                // When the host limit is reached, the manager is asked to start a worker thread.
                manager.startWorkerThread(true);
            }
        } catch (Throwable telEx) {

        }
    }

    /**
     * Reads the response body and posts the finished requests to the event queue.
     */
    private void readBody(HttpConnection connection, HttpRequest request, boolean doBroker) throws IOException {
        // This local monitor is used only for a 200 ms pause after a read that returned zero
        // bytes.
        Object synch = new Object();
        // The content type is lowercased, and a null type becomes an empty string, so the WML
        // checks below match whatever the case.
        String type = connection.getType();
        try {
            String valueField;
            if (type == null) {
                type = "";
            } else {
                type = type.toLowerCase();
            }
            // A WML reply to a kind 100 request is sent once more with doBroker false, so this
            // branch can recurse only once.
            if (doBroker && request.kind == 100
                    && (type.indexOf("text/vnd.wap.wml") != -1 || type
                            .indexOf("application/vnd.wap.wmlc") != -1)) {
                doBroker = false;
                // The nested process makes a new request and reads that reply itself. This call
                // returns without reading the current body.
                process(request, doBroker);
                return;
            }
            try {
                // These header copies are wrapped in their own catch, so a failure here does not
                // stop the body from being read.
                request.putHeader("Content-Type", type);
                valueField = connection.getHeaderField("cache-control");
                if (valueField != null) {
                    request.putHeader("cache-control", valueField);
                }
                request.putHeader("last-modified", Long.toString(connection.getLastModified()));
                request.putHeader("Content-Length", connection.getHeaderField("Content-Length"));
                request.putHeader("Content-Disposition",
                        connection.getHeaderField("Content-Disposition"));
                request.putHeader("Content-Range", connection.getHeaderField("Content-Range"));
            } catch (Exception telEx) {

            }
            manager.cookieJar.storeResponseCookies(request.currentUrl, connection);
            valueField = connection.getHeaderField("Content-Length");
            if (valueField != null && valueField.length() > 0) {
                // A Content-Length that is not a number throws NumberFormatException out of
                // readBody. process handles it as 6003.
                request.contentLength = Integer.parseInt(valueField);
            }
            inputStream = connection.openDataInputStream();
            byte[] readBuffer = new byte[1024];
            // set when the body is content-encoded
            int contentlen = 0;
            InputStream contentSrc = inputStream;
            DecodingInputStream gzip = null;
            String contentEncoding = connection.getHeaderField("Content-Encoding");
            if (contentEncoding != null && contentEncoding.length() > 0) {
                // Any non-empty Content-Encoding value sends the stream through a
                // DecodingInputStream.
                gzip = new DecodingInputStream(inputStream, 1024, 1, true);
                contentSrc = gzip;
                contentlen = 1;
            }
            GrowableBuffer completeResponse = null;
            boolean complete;
            do {
                if (isCanceled(request)) {
                    throw new IOException("HttpCommunicator closed or msg caceled! url="
                            + request.url);
                }
                int length = contentSrc.read(readBuffer);
                // Reading ends when read returns a negative value. A zero-length read waits below,
                // and the loop tries again.
                complete = length < 0;
                if (isCanceled(request)) {
                    throw new IOException("HttpCommunicator closed or msg caceled! url="
                            + request.url);
                }
                if (length == 0) {
                    synchronized (synch) {
                        try {
                            synch.wait(200);
                        } catch (InterruptedException telEx) {

                        }
                    }
                } else {
                    if (length > 0) {
                        // With decoding, bytesReceived becomes the encoded bytes consumed so far
                        // rather than a sum of decoded chunk lengths.
                        if (contentlen != 0) {
                            request.bytesReceived = gzip.getBytesConsumed();
                        } else {
                            request.bytesReceived += length;
                        }
                    }
                    Object[] requests = null;
                    // hasMore tells the parser, and appendResponse, whether more data will follow.
                    boolean hasMore = !complete;
                    if (request.kind == 55) {
                        if (completeResponse == null) {
                            // For kind 55, bytes are gathered until the buffer reaches
                            // Config.maxCacheEntries or the stream ends.
                            completeResponse = new GrowableBuffer((byte) 1, Config.maxCacheEntries);
                            completeResponse.setGrowth(512);
                        }
                        if (length > 0) {
                            completeResponse.addBytes(readBuffer, 0, length);
                        }
                        if (!complete && completeResponse.size() < Config.maxCacheEntries) {
                            continue;
                        }
                        // Without useCache, a full buffer is not flushed. It keeps growing until
                        // the end, so the whole response is parsed in one call.
                        if (request.useCache || complete) {
                            byte[] content = completeResponse.toByteArray();
                            if (complete) {
                                // At the end of the stream, the buffer is reset and dropped.
                                // Otherwise it is cleared and reused for the next chunk.
                                completeResponse.reset();
                                completeResponse = null;
                            } else {
                                completeResponse.clear();
                            }
                            HttpTransport memCache = HttpCommunicator.getMemoryCache(manager);
                            String sessionKey = request.serial;
                            BrokerResponseParser parser;
                            // One parser per serial key lives in memCache across chunks so
                            // partial data carries over. The finally block closes that session
                            // when reading ends.
                            if (memCache.parsers.containsKey(sessionKey)) {
                                parser = (BrokerResponseParser) memCache.parsers.get(sessionKey);
                            } else {
                                parser = new BrokerResponseParser();
                                memCache.parsers.put(sessionKey, parser);
                            }
                            // The parser returns the requests completed by this chunk, or null
                            // when it needs more data.
                            Object[] parsed = parser.parseResponse(request, content, 0, content.length, hasMore);
                            TransferResponse info = parser.transferResponse;
                            if (info != null && info.header != null) {
                                request.responseData = info.header;
                            }
                            if (info != null) {
                                request.responseFlag = info.flag;
                            }
                            // At the end, the transfer's id and token are saved as the session for
                            // this userData, and the parser's cookies are stored. The last request
                            // returned is marked done, or the request itself is posted if the
                            // parser returned none.
                            if (!hasMore) {
                                if (info != null) {
                                    BrokerSession ses = new BrokerSession(memCache);
                                    ses.sessionId = info.transferId;
                                    ses.sessionKey = info.token;
                                    memCache.responses.put(request.userData, ses);
                                }
                                Vector[] cookieHeader = parser.cookieValues;
                                if (cookieHeader != null) {
                                    memCache.cookieStore.storeCookies(request.currentUrl, cookieHeader);
                                }
                                if (parsed != null && parsed.length > 0) {
                                    ((HttpRequest) parsed[parsed.length - 1]).done = true;
                                } else {
                                    parsed = new Object[1];
                                    request.done = true;
                                    parsed[0] = request;
                                }
                            }
                            requests = parsed;
                            // parsed can be null only while hasMore is true. The break then stops
                            // reading early, and readBody returns normally, so process treats the
                            // request as successful.
                            if (parsed == null) {
                                break;
                            }
                        }
                    } else {
                        // Other kinds append to the request's own buffer. Without useCache,
                        // nothing is posted until the end, even after the buffer passes
                        // Config.maxCacheEntries.
                        request.appendResponse(readBuffer, 0, length, hasMore);
                        requests = new Object[]{request};
                        if (!complete && request.buffer.size() < Config.maxCacheEntries) {
                            continue;
                        }
                    }
                    if (request.useCache || complete) {
                        if (request.kind == 101) {
                            // A kind 101 response is parsed by HttpTransport before it is posted.
                            HttpTransport.parseResponse(request);
                        }

                        Vector params = new Vector(1);
                        // Progress is given in whole kilobytes. For example, 5000 bytes received
                        // gives "4".
                        params.addElement(String.valueOf(request.bytesReceived / 1024L));

                        // The final read returns a negative length, so the progress event comes
                        // only with a chunk that carried data.
                        if (length > 0) {
                            sendEvent(5002, request, params);
                        }

                        if (requests != null) {
                            // Each finished request is posted as its own entry with code 1000.
                            for (int i = 0; i < requests.length; i++) {
                                HttpRequest item = (HttpRequest) requests[i];
                                BrokerEntry bentry = new BrokerEntry(
                                        (byte) 2, 1000, item.userData, item.requestId, null);
                                bentry.addItem(item);
                                HttpCommunicator.getEventQueue(manager).post(bentry, 5);
                            }

                            try {
                                // After posting, the thread pauses for 5 ms.
                                Thread.sleep(5);
                            } catch (InterruptedException telEx) {

                            }
                        }
                    }
                    if (complete) {
                        gzip = null;
                        // The first stamp adds this response's byte count once, at the end of the
                        // stream.
                        HttpCommunicator.setFirstStamp(HttpCommunicator.getFirstStampValue() + request.bytesReceived);
                    }
                }
            } while (!complete);
        } finally {
            try {
                if (HttpCommunicator.getMemoryCache(manager) != null) {
                    // The serial's session in the memory cache is closed whether reading succeeds,
                    // stops early or throws. This happens for every kind, not just 55.
                    HttpCommunicator.getMemoryCache(manager).closeSession(request.serial);
                }
            } catch (Exception telEx) {

            }
        }
    }

    /**
     * Returns true once the communicator stops, the listener's canceled flag is set, or the
     * request is marked aborted.
     */
    protected final boolean isCanceled(HttpRequest request) {
        if (!HttpCommunicator.isRunning(manager) || canceled || request.aborted) {
            return true;
        }
        return false;
    }

    /**
     * Method closeStreams.
     */
    private void closeStreams(boolean force) {
        // When force is false, nothing happens. process passes values based on
        // HttpCommunicator.keepsConnections to decide whether the connection stays open.
        if (!force) {
            return;
        }
        System.currentTimeMillis();
        // Setting this to zero keeps checkIdle from acting again until run records new activity.
        lastActivityTime = 0;
        // Each resource is closed in its own try, so a failure closing one still lets the others
        // close. Each field is set to null afterwards.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {

            } finally {
                inputStream = null;
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {

            } finally {
                outputStream = null;
            }
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception telEx) {

            } finally {
                connection = null;
            }
        }
    }

    protected final void sendEvent(int event, HttpRequest request, Vector extra) {
        // Each event entry carries type 2, the event code, the request's userData and requestId,
        // then the request and the extra vector, which may be null.
        BrokerEntry ent = new BrokerEntry((byte) 2, event, request.userData, request.requestId, null);
        ent.addItem(request);
        ent.addItem(extra);
        HttpCommunicator.getEventQueue(manager).post(ent, 5);
    }

    /**
     * Closes the connection after 15 minutes without activity.
     */
    protected final void checkIdle() {
        // This closes only a connection left open after an earlier request, while run waits for
        // new work with msgName null. The limit is 900000 ms.
        if (connection != null && msgName == null && lastActivityTime > 0) {
            long deltaTime = AppConfig.nowMillis() - lastActivityTime;
            if (deltaTime > 900000) {
                closeStreams(true);
            }
        }
    }

}
