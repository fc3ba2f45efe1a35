/*
 * Prepares and completes HTTP exchanges sent through a broker. buildPostRequest wraps a payload in
 * a POST request aimed at a configured service endpoint, and writeRequestHeaders copies connection
 * settings from AppConfig into a BrokerRequest and renders the raw HTTP head text.
 * serializeRequest and parseResponse encode and decode the RPC body as a WupPacket, and
 * copyResponseBody streams a finished response to a listener. The parsers table holds per-session
 * response parsers, which closeSession removes and resets.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HttpTransport {

    Hashtable responses = new Hashtable();
    /**
     * Maps a session key to its BrokerResponseParser; closeSession removes entries from here.
     */
    Hashtable parsers = new Hashtable();
    /**
     * Supplies the Cookie and QCookie values that writeRequestHeaders adds for the request URL.
     */
    CookieStore cookieStore = CookieStore.getInstance();

    static HttpRequest buildPostRequest(HttpRequest source,
            byte[] payload) {
        String host = AppConfig.getServiceUrl("10");
        boolean secure = UrlCache.getSchemeType(source.currentUrl) == 5;

        // scheme type 5 uses the "s" variant of the endpoint
        if (secure) {
            host = host + "s";
        }

        // Copies the source's kind, cache, redirect, queue and auth settings and shares its
        // connection object, so both requests see the same connection state.
        HttpRequest req = new HttpRequest(source.kind, host, payload);
        req.useCache = source.useCache;
        req.redirectsEnabled = source.redirectsEnabled;
        req.queuePosition = source.queuePosition;
        req.sendsAuth = source.sendsAuth;

        req.connection = source.connection;

        // The method is forced to POST and the body typed as text/xml whatever the source used,
        // and writeRequestHeaders then adds a Content-Length line for it.
        req.method = "POST";
        req.queuePosition = source.queuePosition;
        req.putHeader("Content-Type", "text/xml");
        return req;
    }

    /**
     * Most settings come from global AppConfig and Config values; only the URL, method, body,
     * headers, auth flag and image ids come from source. The request line always targets "/", and
     * the head ends with the Content-Length, source headers, Q-AUTH, User-Agent and cookie lines
     * in that order.
     */
    void writeRequestHeaders(BrokerRequest conn, HttpRequest source, BrokerSession proxy) {
        conn.host = AppConfig.defaultHost;
        conn.port = AppConfig.defaultPort;
        conn.proxyHost = AppConfig.getProxyHost();
        conn.proxyPort = AppConfig.proxyPort;

        byte drop = AppConfig.defaultPriority;
        // Only when an auth value exists for the default priority does the connection get it and
        // source.priorityLevel take that priority; otherwise both are left as they were.
        String auth = AppConfig.lookupProxyAuth(drop);
        if (auth != null) {
            conn.proxyAuth = AppConfig.lookupProxyAuth(drop);
            source.priorityLevel = drop;
        }

        conn.sessionId = AppConfig.sessionId;

        // Zero or negative configured timeouts are stored as 0.
        if (AppConfig.defaultTimeout > 0) {
            conn.timeoutSeconds = AppConfig.defaultTimeout;
        } else {
            conn.timeoutSeconds = 0;
        }

        conn.currentUrl = source.currentUrl;
        conn.connectionType = 5;

        StringBuffer sb = new StringBuffer();
        sb.append(source.method);
        sb.append(" ");
        sb.append("/");
        sb.append(" ");
        sb.append("HTTP/1.1");
        sb.append("\r\n");

        // A POST with a null body still declares Content-Length: 0, so the head always states a
        // length for POST.
        if ("POST".equals(source.method)) {
            byte[] payload = source.requestBody;
            if (payload != null) {
                sb.append("Content-Length");
                sb.append(": ");
                sb.append(String.valueOf(payload.length));
                sb.append("\r\n");
            } else {
                sb.append("Content-Length");
                sb.append(": ");
                sb.append("0");
                sb.append("\r\n");
            }
        }

        Enumeration keys = source.headers.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = source.getHeader(key);
            sb.append(key);
            sb.append(": ");
            sb.append(value);
            sb.append("\r\n");
        }

        // When source.sendsAuth is set, the request carries the Q-AUTH token header.
        if (source.sendsAuth) {
            sb.append("Q-AUTH");
            sb.append(": ");
            sb.append(AppConfig.authToken);
            sb.append("\r\n");
        }

        String agent = AppConfig.getUserAgent();
        if (agent != null && agent.length() > 0) {
            sb.append("User-Agent");
            sb.append(": ");
            sb.append(agent);
            sb.append("\r\n");
        }

        Hashtable cookies = this.cookieStore.getCookies(source.currentUrl);
        Object cookieVal = cookies.get("Cookie");
        if (cookieVal != null) {
            sb.append("Cookie");
            sb.append(": ");
            sb.append(cookieVal.toString());
            sb.append("\r\n");
        }

        Object qCookie = cookies.get("QCookie");
        if (qCookie != null) {
            sb.append("QCookie");
            sb.append(": ");
            sb.append(qCookie.toString());
            sb.append("\r\n");
        }

        // The empty line ends the header block, which HTTP needs before any body.
        sb.append("\r\n");

        conn.headText = sb.toString();

        // The proxy's label names the encoding when it is non-empty; otherwise "utf-8" is used.
        if (proxy != null && proxy.label != null && proxy.label.length() > 0) {
            conn.encoding = proxy.label;
        } else {
            conn.encoding = "utf-8";
        }

        if (Config.keepAlive) {
            conn.keepAliveFlag = 1;
        } else {
            conn.keepAliveFlag = 0;
        }

        conn.socketType = AppConfig.defaultSocketType;

        // When parsePair returns Integer.MIN_VALUE the versions are left unchanged; otherwise the
        // high bits give the major version and the low byte the minor, so 0x0102 gives major 1 and
        // minor 2.
        int version = ByteUtil.parsePair(source.url);
        if (version != 0x80000000) {
            conn.majorVersion = version >> 8;
            conn.minorVersion = version & 0xFF;
        }

        // bypassProxy is 1 only when a proxy is enabled and the request host is not on its bypass
        // list; it is 0 in every other case.
        if (AppConfig.useProxy) {
            if (AppConfig.isBypassed(UrlCache.getFullHost(source.currentUrl))) {
                conn.bypassProxy = 0;
            } else {
                conn.bypassProxy = 1;
            }
        } else {
            conn.bypassProxy = 0;
        }

        conn.imageIds = source.imageIds;

        conn.gzipFlag = (byte) (Config.gzipEnabled ? 1 : 0);
    }

    /**
     * The request id is sid parsed as a decimal int, or a timestamp when sid is null, and a
     * non-numeric sid throws NumberFormatException. The function and servant names are both set to
     * name and the object is stored under it. Returns null if encoding throws IOException.
     */
    static byte[] serializeRequest(String sid, String name, Object req) {
        WupPacket rpc = new WupPacket();

        rpc.setFuncName(name);
        rpc.setRequestId(sid != null ?
                Integer.parseInt(sid) : ByteUtil.getTimestamp());
        rpc.setServantName(name);

        byte[] data = null;
        try {
            rpc.put(name, req);
            data = rpc.encode();
        } catch (IOException e) {
        }
        return data;
    }

    /**
     * Returns null when decoding fails; on success the single element is the same request, with
     * the decoded "SPRsp" response in its pushReply field.
     */
    public static Object[] parseResponse(HttpRequest response) {
        Object[] results = new Object[1];

        response.readResponse();

        // Any exception while decoding, including a missing or malformed body, prints its stack
        // trace and makes the method return null.
        try {
            WupPacket rpc = new WupPacket();
            rpc.setEncoding("UTF-8");

            rpc.decode(response.responseBody);
            response.pushReply = (SoapResponse) rpc.get(new SoapResponse(), "SPRsp");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        results[0] = response;
        return results;
    }

    /**
     * Returns the number of bytes written, or -1 on IOException; any other Throwable returns the
     * bytes copied so far. In-memory fileData is written in one call. Otherwise the file handle is
     * read in Config.chunkSize chunks, and each chunk sends event 5001 with the kilobytes copied
     * and ctx.offset in kilobytes as strings, so 5000 bytes copied is sent as "4". Cancellation is
     * checked after each read, so the chunk just read is dropped. A null stream or output stream
     * returns 0.
     */
    public static int copyResponseBody(HttpRequest response,
            TransferListener task) {
        int totalRead = 0;

        try {
            BrokerRequest ctx = response.connection;
            if (ctx.fileData != null) {
                task.outputStream.write(ctx.fileData, 0, ctx.fileData.length);
                totalRead = ctx.fileData.length;
            } else {
                InputStream stream = StreamUtils.openInputStream(ctx.fileHandle);
                if (stream != null && task.outputStream != null) {
                    byte[] buffer = new byte[Config.chunkSize];
                    int bytesRead;
                    while ((bytesRead = stream.read(buffer)) > 0) {
                        if (task.isCanceled(response)) {
                            break;
                        }
                        task.outputStream.write(buffer, 0, bytesRead);
                        totalRead += bytesRead;
                        Vector progress = new Vector(1);
                        progress.addElement(String.valueOf(totalRead / 1024));
                        progress.addElement(String.valueOf(ctx.offset / 1024));
                        task.sendEvent(5001, response, progress);
                    }
                }
            }
        } catch (IOException e) {
            return -1;
        } catch (Throwable e) {
            return totalRead;
        } finally {
            // Runs on every exit, including the -1 return, and closes and clears the handle only
            // for file-backed responses.
            if (response.connection != null && response.connection.fileData == null) {
                StreamUtils.closeHandle(response.connection.fileHandle);
                response.connection.fileHandle = -1;
            }
        }
        return totalRead;
    }

    /**
     * An unknown key does nothing. Otherwise the parser is removed from the table, its buffers,
     * counters and references are cleared and its state is set to 2, so any other holder of that
     * parser sees it reset.
     */
    public final void closeSession(String key) {
        BrokerResponseParser parser = (BrokerResponseParser) this.parsers.remove(key);
        if (parser != null) {
            parser.headerSize = 0;
            parser.bytesRead = 0;
            parser.offset = 0;
            parser.pending = null;
            parser.currentRequest = null;
            parser.chunkRead = 0;
            parser.cookieValues = null;
            parser.transferResponse = null;
            parser.headInfo = null;
            parser.imageInfo = null;
            parser.otherInfo = null;
            parser.collector.clear();
            parser.state = 2;
        }
    }
}
