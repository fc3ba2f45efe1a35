package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in, not part of the program: it stands in for the maker's server, which the program
 * reaches for everything it does on the network and which cannot be had here.
 *
 * <p>It is an HTTP proxy on 127.0.0.1. The program (in MicroEmulator) is started with
 * {@code -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>}, so every request it makes arrives
 * here in absolute form ({@code POST http://host/path HTTP/1.1}) and is routed on its host:
 * <ul>
 * <li>the probe host of the startup network test (HttpCommunicator.runProbeConnection): 200;</li>
 * <li>the session server and broker hosts (AppConfig lists "9" and "10"): a WUP packet in the
 * body, answered by its data key: "cb" is the startup exchange getLite, answered with return code
 * 0 and an LiteRsp struct (its server lists point here again, and it carries a session token, a
 * home page, two search engines, a blank splash, the service addresses and the update check);
 * "Simplified" is a page request, answered in the broker reply layout with the page turned from
 * the HTML of a small site into the binary page format; "SPush" is the push poll;</li>
 * <li>any other host: the site's files fetched directly (downloads, with Range in slices), and
 * direct posts, answered with what they carried.</li>
 * </ul>
 * Every answer is computed from the request with the program's own wire classes (WupPacket,
 * RequestPacket, DataBuffer, BrokerRequest, LiteRequest, BrokerContentInfo, Cipher) and the
 * page encoder PageWriter. The site is a folder of HTML files and the files they link to; any host
 * serves it, the path of the address picks the file.
 *
 * <p>Start: {@code java -cp <program classes and MicroEmulator jars> unnamed.StandInServer <port>
 * [site folder] [latest version]}; the site folder defaults to stubs/site. The update check of the
 * startup exchange offers the latest version when the version the request carries is older.
 */
public final class StandInServer {

    /** The host HttpCommunicator.runProbeConnection sends its probe to. */
    static final String PROBE_HOST = "probe.example";

    private final File site;
    private final ServerSocket socket;
    /** The session server and broker addresses handed out in getLite's tags 34 and 35. */
    private final String liteUrl;
    private final String brokerUrl;
    /** The newest version of the program, offered by the update check; null offers none. */
    private final String latestVersion;
    private volatile boolean running = true;

    /**
     * Listens on 127.0.0.1:port (0 picks a free port) and serves the site in the given folder.
     */
    public StandInServer(int port, File site) throws IOException {
        this(port, site, null);
    }

    /** As above; the update check offers latestVersion (null: none) to older versions. */
    public StandInServer(int port, File site, String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        this.site = site.getCanonicalFile();
        if (!this.site.isDirectory()) {
            throw new IOException("no site folder " + site);
        }
        // The program's own defaults: the proxy sees them as host names and routes them here.
        this.liteUrl = AppConfig.getServiceUrl("9");
        this.brokerUrl = AppConfig.getServiceUrl("10");
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <port> [site folder] [latest version]");
            System.exit(2);
        }
        File site = new File(args.length > 1 ? args[1] : "stubs/site");
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), site, args.length > 2 ? args[2] : null);
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort() + ", site " + server.site
                + ", session server " + server.liteUrl + ", broker " + server.brokerUrl);
        server.run();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Serves in a background thread. */
    public void start() {
        Thread t = new Thread(this::run, "stand-in server");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /** Accepts connections until stopped; each is served on its own thread. */
    public void run() {
        while (running) {
            final Socket s;
            try {
                s = socket.accept();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
                return;
            }
            Thread t = new Thread(() -> serve(s), "stand-in connection");
            t.setDaemon(true);
            t.start();
        }
    }

    /** One request as it arrived. */
    static final class Request {
        String method;
        /** The absolute address, host taken from X-Online-Host (gateway mode) or Host if needed. */
        String url;
        String host;
        String path;
        String query;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** One answer. */
    static final class Response {
        int status = 200;
        String reason = "OK";
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        Response(int status, String reason, String type, byte[] body) {
            this.status = status;
            this.reason = reason;
            if (type != null) {
                headers.put("Content-Type", type);
            }
            this.body = body;
        }
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(60000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Request req = readRequest(in);
            if (req == null) {
                return;
            }
            Response resp;
            try {
                resp = route(req);
            } catch (Exception e) {
                e.printStackTrace();
                resp = new Response(500, "Internal Server Error", "text/plain", bytes(String.valueOf(e)));
            }
            log(req.method + " " + req.url + " -> " + resp.status + " (" + resp.body.length + " bytes)");
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(resp.status).append(' ').append(resp.reason).append("\r\n");
            for (Map.Entry<String, String> h : resp.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(resp.body.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(req.method)) {
                out.write(resp.body);
            }
            out.flush();
        } catch (IOException e) {
            log("connection: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    static Request readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null || line.length() == 0) {
            return null;
        }
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + line);
        }
        Request req = new Request();
        req.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        String h;
        while ((h = readLine(in)) != null && h.length() > 0) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = h.substring(colon + 1).trim();
                String old = req.headers.get(name);
                req.headers.put(name, old == null ? value : old + ", " + value);
            }
        }
        // The body: by Content-Length, chunked, or none.
        String te = req.header("Transfer-Encoding");
        String cl = req.header("Content-Length");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                if (n == 0) {
                    while ((h = readLine(in)) != null && h.length() > 0) {
                        // trailers
                    }
                    break;
                }
                body.write(readFully(in, n));
                readLine(in);
            }
            req.body = body.toByteArray();
        } else if (cl != null) {
            req.body = readFully(in, Integer.parseInt(cl.trim()));
        }

        // Absolute form through the proxy, origin form when called directly.
        String url;
        if (target.regionMatches(true, 0, "http://", 0, 7) || target.regionMatches(true, 0, "https://", 0, 8)) {
            url = target;
        } else {
            url = "http://" + req.header("Host") + target;
        }
        // Gateway mode (connection mode 2) names the real host in X-Online-Host.
        String online = req.header("X-Online-Host");
        if (online != null && online.length() > 0) {
            URI u = uri(url);
            url = u.getScheme() + "://" + online + (u.getRawPath() == null ? "/" : u.getRawPath())
                    + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
        }
        setUrl(req, url);
        return req;
    }

    static void setUrl(Request req, String url) {
        URI u = uri(url);
        req.url = url;
        req.host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        req.path = u.getRawPath() == null || u.getRawPath().length() == 0 ? "/" : u.getRawPath();
        req.query = u.getRawQuery();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("body ended after " + off + " of " + n + " bytes");
            }
            off += r;
        }
        return b;
    }

    Response route(Request req) throws IOException {
        if (req.method.equals("CONNECT")) {
            return new Response(501, "Not Implemented", "text/plain", bytes("no tunnels here"));
        }
        if (req.host.equals(PROBE_HOST)) {
            return new Response(200, "OK", "text/plain", bytes("ok"));
        }
        if (req.host.equals(hostOf(liteUrl)) || req.host.equals(hostOf(brokerUrl))) {
            return service(req);
        }
        return direct(req);
    }

    private static String hostOf(String url) {
        String host = uri(url).getHost();
        return host == null ? "" : host.toLowerCase(Locale.ROOT);
    }

    /** A WUP packet to the session server or broker, answered by the data key it carries. */
    private Response service(Request req) throws IOException {
        byte[] body = req.body;
        if (body.length < 4 || readInt(body, 0) > body.length || readInt(body, 0) < 4) {
            return new Response(400, "Bad Request", "text/plain", bytes("not a WUP packet"));
        }
        int wupLength = readInt(body, 0);
        byte[] packetBytes = new byte[wupLength];
        System.arraycopy(body, 0, packetBytes, 0, wupLength);
        // An upload sends the file's bytes straight after the packet.
        byte[] trailing = new byte[body.length - wupLength];
        System.arraycopy(body, wupLength, trailing, 0, trailing.length);

        RequestPacket head = new RequestPacket();
        head.readFrom(new DataBuffer(packetBytes, 4));
        WupPacket packet = new WupPacket();
        packet.decode(packetBytes);

        BrokerRequest page = (BrokerRequest) packet.get(new BrokerRequest(), "Simplified");
        if (page != null) {
            return binary(broker(req, head, page, trailing));
        }
        byte[] lite = (byte[]) packet.get(new byte[0], "cb");
        if (lite != null) {
            return binary(getLite(req, head, lite));
        }
        if (packet.get(new PushRequest(), "SPush") != null) {
            WupPacket reply = reply(head);
            reply.put("SPRsp", new PushReply());
            return binary(reply.encode());
        }
        return new Response(400, "Bad Request", "text/plain", bytes("unknown exchange " + head.funcName));
    }

    private static Response binary(byte[] body) {
        return new Response(200, "OK", "application/octet-stream", body);
    }

    /** A reply packet for the same servant, function and request id. */
    private static WupPacket reply(RequestPacket head) {
        WupPacket reply = new WupPacket();
        reply.setServantName(head.servantName);
        reply.setFuncName(head.funcName);
        reply.setRequestId(head.requestId);
        return reply;
    }

    /**
     * The startup exchange: return code 0 and LiteRsp with the server time, the session server
     * and broker lists (this server's host names again), and, when the request asks for it (flag
     * 4), the home page: the site's start page laid out for the screen width the request gives.
     */
    private byte[] getLite(Request req, RequestPacket head, byte[] sealed) throws IOException {
        LiteRequest lite = null;
        try {
            lite = new LiteRequest();
            lite.readFrom(new DataBuffer(Cipher.decrypt(sealed, AppConfig.requestKey), 0));
        } catch (Exception e) {
            // Sealed with another key: answered without its details.
            log("getLite: request not readable (" + e.getMessage() + ")");
            lite = null;
        }
        if (lite != null) {
            log("  getLite flags " + lite.flags + ", version " + lite.version + ", table number " + lite.count);
        }
        int width = lite != null && lite.width > 0 ? lite.width : screenWidth(req.header("Q-UA"));
        LiteReply rsp = new LiteReply();
        rsp.serverTime = (int) (System.currentTimeMillis() / 1000L);
        // The session token (31): the request's hash and the server time; the program sends it
        // back in hex as Q-AUTH with its next getLite
        long token = ((long) fnv(sealed) << 32) | (rsp.serverTime & 0xFFFFFFFFL);
        rsp.token = java.nio.ByteBuffer.allocate(8).putLong(token).array();
        log("  getLite Q-AUTH \"" + req.header("Q-AUTH") + "\", token sent " + String.format("%016x", token));
        rsp.servers.addElement(liteUrl);
        rsp.brokers.addElement(brokerUrl);
        if (lite == null || (lite.flags & 4) == 4) {
            Page p = answer(new PageRequest(Config.homeUrl, "GET", width));
            rsp.homePage = p.bytes;
            rsp.homeLabel = "home-" + Integer.toHexString(fnv(p.bytes));
        }
        String version = lite != null ? lite.version : null;
        if (latestVersion != null && version != null && compareVersions(latestVersion, version) > 0) {
            // an update the user may take (errorCode 1): tag 51 where to get it, 52 the message
            rsp.errorCode = 1;
            rsp.updateUrl = Config.homeUrl;
            rsp.updateText = "Version " + latestVersion + " is available (this is " + version + ").";
        }
        rsp.splash = blankImage(width, lite != null && lite.height > 0 ? lite.height : width * 4 / 3);
        WupPacket reply = reply(head);
        reply.put("", new Integer(0));
        reply.put("stLiteRsp", rsp);
        return reply.encode();
    }

    /** Compares dotted version numbers ("2.5.0.72") part by part. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].trim()) : 0,
                    i < y.length ? Integer.parseInt(y[i].trim()) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** A white PNG of the given size: the splash image the startup exchange hands out. */
    static byte[] blankImage(int width, int height) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Writes what LiteResponse.readFrom reads (LiteResponse itself only reads). */
    static final class LiteReply extends Persistent {
        int serverTime;
        byte[] token;
        final Vector servers = new Vector();
        final Vector brokers = new Vector();
        int errorCode;
        String updateUrl;
        String updateText;
        String homeLabel;
        byte[] homePage;
        byte[] splash;

        public String getName() {
            return new LiteResponse().getName();
        }

        public void writeTo(DataBuffer out) throws IOException {
            // The banner (tag 32) is read without a null check (SessionController.onResponse):
            // it is always sent, empty for no banner.
            out.write(token, 31);
            out.write(new byte[0], 32);
            out.write((long) serverTime, 33);
            out.write(servers, 34);
            out.write(brokers, 35);
            out.write((long) errorCode, 50);
            if (updateUrl != null) {
                out.write(updateUrl, 51);
                out.write(updateText, 52);
            }
            if (homePage != null) {
                out.write(homeLabel, 81);
                out.write(homePage, 83);
            }
            // Two search engines, the site search below over the pages' text or over their titles,
            // in tag order (SessionController adds the http://)
            Vector names = new Vector();
            names.addElement("Site search");
            names.addElement("Page titles");
            out.write(names, 87);
            Vector prefixes = new Vector();
            prefixes.addElement("search.example/find?q=");
            prefixes.addElement("search.example/find?in=title&q=");
            out.write(prefixes, 88);
            // The splash (95): its time in seconds (96), state (97), mode (98), name (99),
            // description (100) and kind (101)
            out.write(splash, 95);
            out.write(3L, 96);
            out.write(1L, 97);
            out.write(0L, 98);
            out.write("stand-in", 99);
            out.write("blank splash", 100);
            out.write(1L, 101);
            // The service addresses (102: service key -> addresses, as 34 and 35 give "9" and
            // "10"): online help (3), feedback (4), the maker's site (6); table number 1 (116)
            Hashtable services = new Hashtable();
            services.put(new Integer(3), list(Config.helpUrl));
            services.put(new Integer(4), list(Config.homeUrl + "forms.html"));
            services.put(new Integer(6), list(Config.homeUrl));
            out.write(services, 102);
            out.write(1L, 116);
        }

        private static Vector list(String url) {
            Vector v = new Vector();
            v.addElement(url);
            return v;
        }
    }

    /** Writes what SoapResponse.readFrom reads: result code 0, nothing pushed. */
    static final class PushReply extends Persistent {
        public String getName() {
            return new SoapResponse().getName();
        }

        public void writeTo(DataBuffer out) throws IOException {
            out.write(0L, 0);
        }
    }

    /** Writes what TransferResponse.readFrom reads (TransferResponse itself only reads). */
    static final class TransferReply extends Persistent {
        String token = "";
        String url = "";
        /** The bytes that follow this block; also the session id the page sends back. */
        int remaining;

        public String getName() {
            return new TransferResponse().getName();
        }

        public void writeTo(DataBuffer out) throws IOException {
            out.write(token, 0);
            out.write(0L, 1);
            out.write(url, 2);
            out.write((long) remaining, 3);
            out.write("", 4);
            out.write((long) remaining, 5);
            out.write("", 6);
            out.write((long) remaining, 7);
        }
    }

    /** What a page request asks for, from the broker struct. */
    static final class PageRequest {
        String url;
        String method;
        int width;
        final Map<String, String> headers = new LinkedHashMap<>();
        /** The request body: form data of a POST. */
        byte[] body;
        /** Images the page already holds (their ids). */
        final List<Short> held = new ArrayList<>();
        /** A file upload: its form field, file name and the bytes after the packet. */
        String uploadField;
        String uploadName;
        byte[] uploadBytes;
        int uploadDeclared;
        String uploadBoundary;

        PageRequest(String url, String method, int width) {
            this.url = url;
            this.method = method;
            this.width = width;
        }

        String header(String name) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey().equalsIgnoreCase(name)) {
                    return h.getValue();
                }
            }
            return null;
        }
    }

    /** A page answered through the broker. */
    static final class Page {
        String status = "HTTP/1.1 200 OK";
        String finalUrl;
        final List<String> headers = new ArrayList<>();
        byte[] bytes = new byte[0];
        /** Image addresses the page shows, in order. */
        final List<String> images = new ArrayList<>();
    }

    /**
     * A page request: the real address, method, headers and body come from the broker struct; the
     * answer is the transfer header, then the page entry (its header text with the final address
     * and cookies, then the page), then one entry per image of the page the phone lacks.
     */
    private byte[] broker(Request req, RequestPacket head, BrokerRequest state, byte[] trailing)
            throws IOException {
        PageRequest pr = new PageRequest(state.currentUrl, "GET", screenWidth(state.qua));
        if (state.headText != null) {
            String[] lines = state.headText.split("\r\n");
            String[] first = lines[0].split(" ");
            if (first.length > 0 && first[0].length() > 0) {
                pr.method = first[0].toUpperCase(Locale.ROOT);
            }
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    pr.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
                }
            }
        }
        pr.body = state.body;
        if (state.imageIds != null) {
            for (int i = 0; i < state.imageIds.size(); i++) {
                pr.held.add((Short) state.imageIds.elementAt(i));
            }
        }
        if (state.cmdType == 2) {
            pr.uploadField = state.fieldName;
            pr.uploadName = state.fileName;
            pr.uploadBytes = trailing;
            pr.uploadDeclared = state.offset;
            pr.uploadBoundary = state.boundary;
        }
        if (pr.url == null || pr.url.length() == 0) {
            pr.url = Config.homeUrl;
        }

        Page page = answer(pr);
        log("  page " + pr.method + " " + pr.url + " -> " + page.status);

        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        StringBuilder headText = new StringBuilder(page.status).append("\r\n");
        headText.append("CurUrl: ").append(page.finalUrl).append("\r\n");
        for (String h : page.headers) {
            headText.append(h).append("\r\n");
        }
        rest.write(contentInfo(0, headText.toString(), page.finalUrl, 0, page.bytes.length));
        rest.write(page.bytes);
        for (String image : page.images) {
            File f = siteFile(pathOf(image));
            short id = (short) fnv(bytes(image));
            if (f == null || !f.isFile() || pr.held.contains(new Short(id))) {
                continue;
            }
            byte[] data = Files.readAllBytes(f.toPath());
            rest.write(contentInfo(5, "HTTP/1.1 200 OK\r\nContent-Type: " + contentType(f.getName()) + "\r\n",
                    image, id, data.length));
            rest.write(data);
        }

        TransferReply transfer = new TransferReply();
        transfer.token = Integer.toHexString(fnv(bytes(page.finalUrl)));
        transfer.url = page.finalUrl;
        transfer.remaining = rest.size();
        WupPacket first = reply(head);
        first.put("BrokerTransferResponse", transfer);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(first.encode());
        rest.writeTo(all);
        return all.toByteArray();
    }

    static byte[] contentInfo(int kind, String headText, String url, int id, int size) throws IOException {
        BrokerContentInfo info = new BrokerContentInfo();
        info.level = (byte) kind;
        info.title = headText;
        info.url = url;
        info.version = (short) id;
        info.size = size;
        WupPacket packet = new WupPacket();
        packet.setServantName("BrokerContentInfo");
        packet.setFuncName("BrokerContentInfo");
        packet.put("BrokerContentInfo", info);
        return packet.encode();
    }

    /** Picks the answer to a page request: a site page, a file offer, a form echo or an error. */
    Page answer(PageRequest pr) throws IOException {
        URI u = uri(pr.url);
        String path = u.getRawPath() == null || u.getRawPath().length() == 0 ? "/" : u.getRawPath();
        String finalUrl = u.getScheme() + "://" + u.getRawAuthority() + path
                + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
        File f = siteFile(path);
        if (f != null && f.isDirectory()) {
            if (!path.endsWith("/")) {
                path = path + "/";
                finalUrl = u.getScheme() + "://" + u.getRawAuthority() + path
                        + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
            }
            f = new File(f, "index.html");
        }
        pr.url = finalUrl;
        List<FormData.Field> fields = FormData.parse(pr, u.getRawQuery());
        boolean isLogin = path.equals("/login");
        if (!isLogin && f != null && f.isFile()) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".html") || name.endsWith(".htm")) {
                return page(pr, f, finalUrl);
            }
            return fileOffer(f, finalUrl);
        }
        if (path.equals("/find")) {
            return search(pr, fields, finalUrl);
        }
        if (path.equals("/where") && fields.isEmpty()) {
            return where(pr, finalUrl);
        }
        if (isLogin || !fields.isEmpty()) {
            return echo(pr, fields, finalUrl, isLogin);
        }
        return error(pr, finalUrl);
    }

    /** A site page turned into the binary page format. */
    Page page(PageRequest pr, File f, String finalUrl) throws IOException {
        return htmlPage(pr, finalUrl, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** HTML laid out for the phone's width in the binary page format, with the images it shows. */
    private Page htmlPage(PageRequest pr, String finalUrl, String html) {
        HtmlLayout layout = new HtmlLayout(finalUrl, pr.width, this::imageSize);
        layout.render(html);
        Page p = new Page();
        p.finalUrl = finalUrl;
        p.headers.add("Content-Type: text/html; charset=utf-8");
        p.bytes = layout.toByteArray();
        p.images.addAll(layout.images());
        return p;
    }

    /** A link to a file that is no page: the entry names it (FileURL) and the phone fetches it. */
    private static Page fileOffer(File f, String finalUrl) {
        Page p = new Page();
        p.finalUrl = finalUrl;
        p.headers.add("FileURL: " + finalUrl);
        p.headers.add("Content-Type: " + contentType(f.getName()));
        p.headers.add("Content-Length: " + f.length());
        p.headers.add("Content-Disposition: attachment; filename=\"" + f.getName() + "\"");
        return p;
    }

    /**
     * The answer to a form: the method, every name and value received (a file as its name and
     * size) and the cookies the request carried. The login address also sets the cookies of a
     * signed-in user (Set-Cookie, and the portal's msid QCookie).
     */
    private Page echo(PageRequest pr, List<FormData.Field> fields, String finalUrl, boolean isLogin) {
        String user = null;
        StringBuilder html = new StringBuilder();
        html.append("<title>").append(isLogin ? "Signed in" : "Form received").append("</title>");
        html.append("<h2>").append(isLogin ? "Signed in" : "Form received").append("</h2>");
        html.append("<p>").append(esc(pr.method)).append(' ').append(esc(finalUrl)).append("</p>");
        html.append("<p>").append(fields.size()).append(" field(s):</p>");
        for (FormData.Field field : fields) {
            html.append("<p>").append(esc(field.name)).append(" = ");
            if (field.fileName != null) {
                html.append("file ").append(esc(field.fileName)).append(", ").append(field.size).append(" bytes");
                if (field.declared >= 0 && field.declared != field.size) {
                    html.append(" (").append(field.declared).append(" announced)");
                }
            } else {
                html.append(esc(field.value));
            }
            html.append("</p>");
            if (field.name.equals("user") && field.value != null && field.value.length() > 0) {
                user = field.value;
            }
        }
        String cookie = pr.header("Cookie");
        html.append("<p>Cookies: ").append(esc(cookie == null ? "none" : cookie)).append("</p>");
        boolean signIn = isLogin && user != null;
        if (signIn) {
            html.append("<p>Welcome, ").append(esc(user)).append(".</p>");
        }
        html.append("<p><a href=\"/\">Back to the start page</a></p>");
        Page p = htmlPage(pr, finalUrl, html.toString());
        if (signIn) {
            p.headers.add("Set-Cookie: user=" + urlEncode(user) + "; path=/");
            p.headers.add("Set-QCookie: msid=" + Integer.toHexString(fnv(bytes(user))) + "; path=/");
        }
        return p;
    }

    /**
     * A page that asks for the phone's location (q-need, with the prompt's name q-nkey and text
     * q-tip, percent-encoded); the phone posts its answer back to the same address, which echoes it.
     */
    private Page where(PageRequest pr, String finalUrl) {
        Page p = htmlPage(pr, finalUrl, "<title>Where am I</title><h2>Where am I</h2>"
                + "<p>This page asks for the phone's location.</p>");
        p.headers.add("q-need: 1");
        p.headers.add("q-nkey: where");
        p.headers.add("q-tip: " + urlEncode("This site asks for your location. Allow it?").replace("+", "%20"));
        return p;
    }

    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>");

    /** The site search: a link to each page of the site whose text holds the words of q. */
    private Page search(PageRequest pr, List<FormData.Field> fields, String finalUrl) throws IOException {
        String q = "";
        boolean titles = false;
        for (FormData.Field field : fields) {
            if (field.name.equals("q") && field.value != null) {
                q = field.value.trim();
            }
            titles |= field.name.equals("in") && "title".equals(field.value);
        }
        StringBuilder html = new StringBuilder("<title>Search</title><h2>Search: ").append(esc(q)).append("</h2>");
        int found = 0;
        File[] pages = q.length() == 0 ? new File[0] : site.listFiles();
        java.util.Arrays.sort(pages);
        for (File f : pages) {
            if (!f.getName().endsWith(".html")) {
                continue;
            }
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Matcher title = TITLE.matcher(text);
            String name = title.find() ? title.group(1) : f.getName();
            String plain = (titles ? name : text.replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
            if (plain.indexOf(q.toLowerCase(Locale.ROOT)) >= 0) {
                found++;
                html.append("<p><a href=\"").append(Config.homeUrl).append(f.getName()).append("\">")
                        .append(name).append("</a></p>");
            }
        }
        html.append("<p>").append(found).append(" page(s) found.</p>");
        return htmlPage(pr, finalUrl, html.toString());
    }

    /** An address the site does not have. */
    private Page error(PageRequest pr, String finalUrl) {
        Page p = htmlPage(pr, finalUrl, "<title>Not found</title><h2>Not found</h2><p>There is no page at "
                + esc(finalUrl) + ".</p><p><a href=\"/\">Back to the start page</a></p>");
        p.status = "HTTP/1.1 404 Not Found";
        return p;
    }

    private static final Pattern RANGE = Pattern.compile("bytes\\s*=\\s*(\\d*)\\s*-\\s*(\\d*)");

    /**
     * A request straight to a site host: a GET gets the file (Range gives 206 with Content-Range,
     * an impossible range 416); a POST gets a plain-text list of what it carried.
     */
    private Response direct(Request req) throws IOException {
        if (req.method.equals("POST")) {
            PageRequest pr = new PageRequest(req.url, "POST", 240);
            pr.headers.putAll(req.headers);
            pr.body = req.body;
            StringBuilder text = new StringBuilder("received ").append(req.body.length).append(" bytes\n");
            for (FormData.Field field : FormData.parse(pr, req.query)) {
                text.append(field.name).append(" = ");
                text.append(field.fileName != null ? "file " + field.fileName + ", " + field.size + " bytes" : field.value);
                text.append('\n');
            }
            return new Response(200, "OK", "text/plain; charset=utf-8", bytes(text.toString()));
        }
        if (!req.method.equals("GET") && !req.method.equals("HEAD")) {
            return new Response(405, "Method Not Allowed", "text/plain", bytes("GET, HEAD or POST"));
        }
        File f = siteFile(req.path);
        if (f != null && f.isDirectory()) {
            f = new File(f, "index.html");
        }
        if (f == null || !f.isFile()) {
            return new Response(404, "Not Found", "text/plain", bytes("no file at " + req.url));
        }
        byte[] data = Files.readAllBytes(f.toPath());
        String range = req.header("Range");
        if (range == null) {
            Response r = new Response(200, "OK", contentType(f.getName()), data);
            r.headers.put("Accept-Ranges", "bytes");
            return r;
        }
        Matcher m = RANGE.matcher(range);
        long total = data.length;
        long from;
        long to;
        if (!m.find() || (m.group(1).length() == 0 && m.group(2).length() == 0)) {
            from = total;
            to = -1;
        } else if (m.group(1).length() == 0) {
            // the last n bytes
            from = Math.max(0, total - Long.parseLong(m.group(2)));
            to = total - 1;
        } else {
            from = Long.parseLong(m.group(1));
            to = m.group(2).length() == 0 ? total - 1 : Math.min(total - 1, Long.parseLong(m.group(2)));
        }
        if (from >= total || to < from) {
            Response r = new Response(416, "Range Not Satisfiable", "text/plain", new byte[0]);
            r.headers.put("Content-Range", "bytes */" + total);
            return r;
        }
        byte[] slice = new byte[(int) (to - from + 1)];
        System.arraycopy(data, (int) from, slice, 0, slice.length);
        Response r = new Response(206, "Partial Content", contentType(f.getName()), slice);
        r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + total);
        r.headers.put("Accept-Ranges", "bytes");
        return r;
    }

    /** The site file of a raw (percent-encoded) path, or null when it would leave the site. */
    File siteFile(String rawPath) {
        String path = rawPath;
        try {
            // percent-decoding only: a '+' in a path is a plus sign
            path = java.net.URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
        }
        File f = new File(site, path.startsWith("/") ? path.substring(1) : path);
        try {
            f = f.getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
        if (!f.getPath().equals(site.getPath()) && !f.getPath().startsWith(site.getPath() + File.separator)) {
            return null;
        }
        return f;
    }

    /** The pixel size of the site image at an address, or null when the site has none there. */
    int[] imageSize(String url) {
        return HtmlLayout.imageFileSize(siteFile(pathOf(url)));
    }

    private static String pathOf(String url) {
        try {
            String p = uri(url).getRawPath();
            return p == null || p.length() == 0 ? "/" : p;
        } catch (IllegalArgumentException e) {
            return "/";
        }
    }

    /**
     * An address as a URI; characters a URI may not hold (spaces, letters beyond ASCII) are
     * percent-encoded as UTF-8 first.
     */
    static URI uri(String url) {
        try {
            return new URI(url);
        } catch (java.net.URISyntaxException e) {
            StringBuilder b = new StringBuilder();
            for (byte c : bytes(url)) {
                int v = c & 0xFF;
                if (v > 0x20 && v < 0x7F && "\"<>\\^`{|}".indexOf(v) < 0) {
                    b.append((char) v);
                } else {
                    b.append('%').append(Character.toUpperCase(Character.forDigit(v >> 4, 16)))
                            .append(Character.toUpperCase(Character.forDigit(v & 15, 16)));
                }
            }
            return URI.create(b.toString());
        }
    }

    /** The screen width in a Q-UA string ("...&240*320&..."), 240 when it names none. */
    static int screenWidth(String qua) {
        if (qua != null) {
            Matcher m = Pattern.compile("(\\d{2,4})\\*(\\d{2,4})").matcher(qua);
            if (m.find()) {
                int w = Integer.parseInt(m.group(1));
                if (w >= 64) {
                    return w;
                }
            }
        }
        return 240;
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        if (n.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".jar")) {
            return "application/java-archive";
        }
        if (n.endsWith(".jad")) {
            return "text/vnd.sun.j2me.app-descriptor";
        }
        return "application/octet-stream";
    }

    /** FNV-1a, 32 bits. */
    static int fnv(byte[] data) {
        int h = 0x811C9DC5;
        for (int i = 0; i < data.length; i++) {
            h ^= data[i] & 0xFF;
            h *= 0x01000193;
        }
        return h;
    }

    static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String urlEncode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static void log(String line) {
        if (!Boolean.getBoolean("standin.quiet")) {
            System.out.println("[stand-in] " + line);
        }
    }
}
