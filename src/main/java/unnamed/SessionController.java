/*
 * Drives a session with a remote service. sendRequest builds a LiteRequest whose fields depend on
 * a bit mask of flags, encrypts it, wraps it in a WupPacket and posts it through the
 * HttpCommunicator. onResponse decodes the reply and runs one handler for each bit set in that
 * same mask. The mask is kept in requestFlags between the two calls, so a reply is read with the
 * flags of the latest send. reload, stop and goBack choose the masks 2, 111 and 4, and onEventText
 * handles transport failures for the same masks. Results go to AppConfig statics, the settings
 * RecordDatabase and the AppController.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Coordinates page fetching and session state.
 *
 * <p>Builds requests through the codec, dispatches them through the
 * transport, decodes responses, and applies them to the UI controller.
 */
public final class SessionController implements ResponseHandler {
    /**
     * Mode of the latest request; applyResponse saves it with the session data.
     */
    private byte mode = AppConfig.DEFAULT_MODE;
    private HttpCommunicator transport;
    private AppController uiManager;
    private AppContext display;
    /**
     * Set from the error-code handling in onResponse and read through getRedirectUrl; cleared when
     * the code is 0 or when the reload error is shown.
     */
    private String redirectUrl;
    private RecordDatabase settings = RecordDatabase.settings();
    private boolean secureRedirect;
    /**
     * Mask of the request in flight; onResponse and onEventText read it to decide what the reply
     * means.
     */
    private int requestFlags;
    private static SessionController instance;
    /**
     * Filled by buildPairs from the response index and sent back as the request revision when bit
     * 64 is set.
     */
    private static int sessionId = 0;

    public static SessionController create(AppContext display,
            HttpCommunicator requestDispatcher, AppController uiManager) {
        // Only the first call's arguments are used; later calls return the existing instance
        // unchanged.
        if (instance == null) {
            instance = new SessionController(display, requestDispatcher,
                    uiManager);
        }

        return instance;
    }

    /**
     * Returns null until create has run.
     */
    public static SessionController getInstance() {
        return instance;
    }

    private SessionController(AppContext display,
            HttpCommunicator requestDispatcher, AppController uiManager) {
        this.display = display;
        transport = requestDispatcher;
        this.uiManager = uiManager;
        // Registers under key 2, so replies and failures for these requests come back through
        // onResponse and onEventText.
        transport.addKeyedListener((byte) 2, this);
    }

    /**
     * Applies a decoded lite-session response to the UI and settings.
     *
     * @param gzipDecodeFlag decode status from the caller
     * @param gzipResponse   the decoded response, may be {@code null}
     */
    private void applyResponse(int gzipDecodeFlag, LiteResponse gzipResponse) {
        // onResponse only ever passes 0 here, because it copies the flag from a return code it has
        // already checked to be zero.
        if (gzipDecodeFlag != 0) {
            return;
        }

        if (gzipResponse == null) {
            return;
        }

        int prevPageNum = 0;

        // A new page image is applied only when the text is present, differs from the pending
        // label, and the image is non-empty; otherwise the cookie pairs gathered under bit 64, if
        // any, are handed to the UI instead.
        if ((gzipResponse.text != null)
                && !gzipResponse.text.equals(AppConfig.pendingLabel)
                && (gzipResponse.image != null)
                && (gzipResponse.image.length > 0)) {
            AppConfig.saveSession(mode, gzipResponse.image, gzipResponse.text,
                    gzipResponse.headerCount, gzipResponse.headers);

            // The first long of this record is the page number compared below; if the read fails,
            // prevPageNum stays 0.
            byte[] prevPage = RecordDatabase.readFirstRecord("db5i", 1);

            if (prevPage != null) {
                DataBuffer data = new DataBuffer(prevPage, 0);

                try {
                    prevPageNum = (int) data.readLong(1, false);
                } catch (IOException e) {
                }
            }

            // For example, with headerCount 7 a stored 7 skips the update, while a stored 0 or 5
            // triggers it; a headerCount of -1 never updates.
            if (((gzipResponse.headerCount != -1) && ((prevPageNum == 0) ||
                    (prevPageNum != gzipResponse.headerCount)))) {
                AppConfig.setServiceTable(gzipResponse.headerCount, gzipResponse.headers);
            }

            uiManager.loadHomepage(gzipResponse.image);
        } else {
            if (AppConfig.pendingPairs != null) {
                uiManager.setCookies(AppConfig.pendingPairs);
            }
        }

        // The count comes from folderList, and fileList is read at the same positions, so the two
        // lists are paired by index.
        if ((gzipResponse.folderList != null) &&
                (gzipResponse.folderList.size() > 0)) {
            int x = gzipResponse.folderList.size();
            String[] sourceAddresses = new String[x];
            String[] targetAddresses = new String[x];

            for (int i = 0; i < x; i++) {
                sourceAddresses[i] = (String) gzipResponse.fileList.elementAt(i);
                targetAddresses[i] = (String) gzipResponse.folderList.elementAt(i);

                if (!targetAddresses[i].startsWith("http://")) {
                    targetAddresses[i] = new StringBuffer().append("http://")
                                                           .append(targetAddresses[i])
                                                           .toString();
                }
            }

            AppConfig.setStringArrays("0", sourceAddresses, targetAddresses);
            AppConfig.commitRoutes();
            // The stored flags are sent back as the y field by populateRequest.
            settings.putInt(524294, gzipResponse.flags);
        }

        if ((gzipResponse.urls != null) && (gzipResponse.urls.size() > 0)) {
            // The version is stored only when the vector write reports success, and
            // populateRequest later sends it back as z.
            boolean sourcehistory = settings.putVector(524296,
                    gzipResponse.urls);

            if (sourcehistory) {
                settings.putInt(524295, gzipResponse.version);
                AppConfig.setUrlList(gzipResponse.urls);
            }
        }

        // totalCount and pageSize are later sent back as offsetY and offsetX of the request.
        if ((gzipResponse.pageIndex != -1) &&
                (gzipResponse.attributes != null)) {
            settings.putInt(524297, gzipResponse.totalCount);
            settings.putInt(524319, gzipResponse.pageSize);
            AppConfig.setPageAttributes(gzipResponse.pageIndex,
                gzipResponse.attributes);
        }
    }

    /**
     * Handles the reply for an in-flight page request, decoding the response
     * and dispatching work as required by the request's flags.
     */
    public final void onResponse(HttpRequest liteSessionRequest) {
        byte[] responseBytes = liteSessionRequest.readResponse();

        // Anything shorter than four bytes cannot hold the length prefix read next.
        if ((responseBytes == null) || (responseBytes.length < 4)) {
            return;
        }

        LiteResponse gzipResponse = null;
        WupPacket decoder;
        byte[] tempBuf;

        try {
            // The first four bytes give the packet length, and the copy drops any trailing bytes.
            // A length larger than the array makes arraycopy throw, and the catch below returns
            // without repainting.
            int packetLength = ByteUtil.readInt(responseBytes, 0);
            tempBuf = new byte[packetLength];
            System.arraycopy(responseBytes, 0, tempBuf, 0, packetLength);

            WupPacket d = new WupPacket();

            d.decode(tempBuf);
            decoder = d;

            Integer ret = (Integer) decoder.get(new Integer(-1), "");
            int gzipDecodeFlag = 0;

            // Only a return code of 0 yields a response; a missing or non-zero code leaves it null
            // and ends the method at the next check.
            if ((ret != null) && (ret.intValue() == 0)) {
                gzipResponse = (LiteResponse) decoder.get(new LiteResponse(),
                        "stLiteRsp");
                gzipDecodeFlag = ret.intValue();
                // A login state of 2 marks a successful reply; stop sets 1 before sending, and a
                // failed stop resets it to 0.
                AppConfig.loginState = 2;
            }

            if (gzipResponse == null) {
                return;
            }

            if ((requestFlags & 64) == 64) {
                // Bit 64 keeps the interleaved entry pairs in AppConfig, where applyResponse's
                // fallback branch passes them to the UI.
                AppConfig.pendingPairs = buildPairs(gzipResponse);
            }

            if ((requestFlags & 1) == 1) {
                if ((gzipDecodeFlag == 0) && (gzipResponse != null)) {
                    AppConfig.setToken(gzipResponse.token);

                    String bannerText = ByteUtil.decodeUtf8(gzipResponse.nonce,
                            0, gzipResponse.nonce.length);

                    if ((bannerText != null) && (bannerText.length() != 0)) {
                        AppConfig.setBannerText(bannerText);
                        settings.putChars(65540, bannerText.toCharArray());
                    }

                    // statusCode is counted in seconds, so a value of 100 gives an offset of the
                    // current time minus 100000 ms.
                    AppConfig.timeOffset = (System.currentTimeMillis() -
                            (gzipResponse.statusCode * 1000l));
                    settings.putLong(524307, AppConfig.timeOffset);
                    AppConfig.setVectorValue("9", gzipResponse.servers);
                    AppConfig.setVectorValue("10", gzipResponse.ports);

                    // The welcome page opens only while the stored value is 0; writing 1
                    // afterwards stops it from opening again.
                    int clientMode = settings.getInt(524308);

                    if (0 == clientMode) {
                        uiManager.openLink(0,
                            PopupMenu.getString(40),
                            Config.welcomeUrl);
                        settings.putInt(524308, 1);
                    }

                    // These blobs land in settings 524303 to 524305; while they are non-empty,
                    // sendRequest no longer builds the iv, key and signature sections.
                    if ((gzipResponse.payload != null) &&
                            (gzipResponse.payload.length > 0)) {
                        AppConfig.cacheBlobs[0] = gzipResponse.payload;
                        settings.putBytes(524303, gzipResponse.payload);
                    }

                    if ((gzipResponse.payloadSign != null) &&
                            (gzipResponse.payloadSign.length > 0)) {
                        AppConfig.cacheBlobs[1] = gzipResponse.payloadSign;
                        settings.putBytes(524304, gzipResponse.payloadSign);
                    }

                    if ((gzipResponse.extra != null) &&
                            (gzipResponse.extra.length > 0)) {
                        AppConfig.cacheBlobs[2] = gzipResponse.extra;
                        settings.putBytes(524305, gzipResponse.extra);
                    }
                }
            }

            if ((requestFlags & 4) == 4) {
                applyResponse(gzipDecodeFlag, gzipResponse);
            }

            if ((requestFlags & 2) == 2) {
                if ((gzipDecodeFlag == 0) && (gzipResponse != null)) {
                    // Errors are shown only for a bare reload, whose mask is exactly 2; stop's
                    // mask 111 includes bit 2 but stays quiet. An error code of 3 is mapped to 1
                    // on reload and to 0 otherwise.
                    boolean showError = (requestFlags == 2);
                    secureRedirect = false;

                    if (3 == gzipResponse.errorCode) {
                        if (showError) {
                            gzipResponse.errorCode = 1;
                        } else {
                            gzipResponse.errorCode = 0;
                        }
                    }

                    // Code 0 clears the redirect. Codes 1 and 2 store the title as the redirect
                    // and show the URL, and code 2 also sets secureRedirect. Any other code shows
                    // an error only on reload.
                    if (gzipResponse.errorCode == 0) {
                        redirectUrl = null;

                        if (showError) {
                            uiManager.showErrorPage(PopupMenu.getString(156),
                                1, AppController.ERROR_NO_NETWORK);
                        }
                    } else if (gzipResponse.errorCode == 1) {
                        redirectUrl = gzipResponse.title;
                        uiManager.showErrorPage(gzipResponse.url, 1,
                            AppController.ERROR_STORAGE);
                    } else if (gzipResponse.errorCode == 2) {
                        secureRedirect = true;
                        redirectUrl = gzipResponse.title;
                        uiManager.showErrorPage(gzipResponse.url, 1,
                            AppController.ERROR_LOW_MEMORY);
                    } else {
                        if (showError) {
                            showErrorAndReset();
                        }
                    }

                    ((Canvas) display).repaint();
                } else {
                    showErrorAndReset();
                }
            }

            if ((requestFlags & 8) == 8) {
                int iconLength = (gzipResponse.icon != null)
                    ? gzipResponse.icon.length : 0;

                if (iconLength > 0) {
                    boolean largeIcon = false;
                    int pixelCount = ((Displayable) display).getWidth() *
                        ((Displayable) display).getHeight();
                    int freeSpace = settings.getFreeSpace();
                    long allocatedMemory = Runtime.getRuntime().totalMemory();

                    // The icon must leave 30720 bytes of free storage, and the runtime must hold
                    // at least 819200 bytes or report a large heap. For example, a 240x320 screen
                    // is 76800 pixels, so the icon may be up to 20480 bytes; a larger screen
                    // allows up to 30720. If any test fails, the flag stays false, but the icon is
                    // still passed on.
                    if ((freeSpace - 30720) > iconLength) {
                        if ((allocatedMemory >= 819200L) ||
                                ByteUtil.isLargeHeap()) {
                            if ((pixelCount <= 76800) && (iconLength <= 20480)) {
                                largeIcon = true;
                            } else if ((pixelCount > 76800) && (iconLength <= 30720)) {
                                largeIcon = true;
                            }
                        }
                    }

                    AppConfig.applyResponse(gzipResponse, largeIcon);
                }
            }
        } catch (Exception e) {
            return;
        }

        // Reached only when no earlier return or exception cut the handling short.
        display.repaintClip();
    }

    /**
     * Any exception leaves the remaining fields at their defaults, and the request is still sent.
     */
    private void populateRequest(LiteRequest fe, byte mode) {
        try {
            this.mode = mode;

            // Outside reset mode, the pending label and its stored record are cleared, so the
            // label sent is empty; in reset mode, the pending label is kept.
            if (mode != AppConfig.RESET_MODE) {
                AppConfig.pendingLabel = null;
                settings.remove(524290);
            }

            fe.retries = 3;
            // Integer division: a width of 240 with depth 16 gives 239/16 = 14, so the priority is
            // 28. The byte cast wraps any results above 127.
            fe.priority = (byte) (2 * ((AppConfig.screenWidth - 1) / AppConfig.getColorDepth()));

            if ((AppConfig.pendingLabel != null) &&
                    (AppConfig.pendingLabel.length() > 0)) {
                fe.label = AppConfig.pendingLabel;
            } else {
                fe.label = "";
            }

            fe.width = AppConfig.screenWidth;
            fe.height = AppConfig.screenHeight;
            fe.depth = AppConfig.getColorDepth();
            fe.mode = AppConfig.clientMode;
            fe.icon = AppConfig.iconFor(AppConfig.DEFAULT_MODE);
            fe.level = 0x05;
            fe.x = 1;
            fe.y = settings.getInt(524294);

            // A stored -1 is sent as 0, and the same holds for z and offsetY below; offsetX is
            // sent as stored.
            if (-1 == fe.y) {
                fe.y = 0;
            }

            fe.z = settings.getInt(524295);

            if (-1 == fe.z) {
                fe.z = 0;
            }

            fe.offsetY = settings.getInt(524297);

            if (fe.offsetY == -1) {
                fe.offsetY = 0;
            }

            // 21 bytes, with indices 0, 6 to 11 and 20 set to 1 and all others 0.
            fe.data = new byte[21];
            fe.data[0] = 1;

            for (int i = 6; i <= 11; i++) {
                fe.data[i] = 1;
            }

            fe.data[20] = 1;
            fe.offsetX = settings.getInt(524319);

            byte[] recordBytes = RecordDatabase.readFirstRecord("db5i", 1);

            if (recordBytes != null) {
                DataBuffer in = new DataBuffer(recordBytes, 0);
                int _pageNum = (int) in.readLong(1, false);

                // A stored page number of 0 leaves count unset.
                if (_pageNum != 0) {
                    fe.count = _pageNum;
                }
            }
        } catch (Exception e) {
        }
    }

    private void sendRequest(int flags, byte mode) {
        this.mode = mode;

        try {
            // Stored before the request is built, so the reply handlers see the same mask even if
            // building fails part way.
            requestFlags = flags;

            LiteRequest fe = new LiteRequest();

            fe.flags = flags;
            fe.body = AppConfig.getDeviceId();
            fe.contentType = AppConfig.networkType;
            fe.method = AppConfig.getPlatform();
            fe.charset = AppConfig.getLocale();
            fe.version = AppConfig.clientVersion;
            fe.keepAlive = (byte) (Config.keepAlive ? 1 : 0);

            if ((flags & 1) == 1) {
                try {
                    // Interleave each key byte with a random padding byte before encrypting
                    Random rand = new Random();
                    // Each key byte is followed by one random byte, so a 3-byte key becomes 6
                    // bytes: k0 r k1 r k2 r. This block is encrypted with the session key, while
                    // the whole body later uses the request key.
                    byte[] extra = new byte[AppConfig.keyBytes.length << 1];

                    for (int i = 0; i < AppConfig.keyBytes.length; i++) {
                        extra[i << 1] = AppConfig.keyBytes[i];
                        extra[(i << 1) + 1] = (byte) Math.abs(rand.nextInt());
                    }

                    Cipher ss = new Cipher();

                    fe.extra = ss.encrypt(extra, AppConfig.sessionKey);
                    fe.timeout = 0;

                    // Each section is requested only when the blob saved from an earlier bit-1
                    // reply is missing or empty.
                    byte[] storedBytes = settings.getBytes(524303);

                    if ((storedBytes == null) || (storedBytes.length == 0)) {
                        fe.iv = AppConfig.buildSection((byte) 0, (byte) 2,
                                AppConfig.clientMode);
                    }

                    storedBytes = settings.getBytes(524304);

                    if ((storedBytes == null) || (storedBytes.length == 0)) {
                        fe.key = AppConfig.buildSection((byte) 1, (byte) 2,
                                AppConfig.clientMode);
                    }

                    storedBytes = settings.getBytes(524305);

                    if ((storedBytes == null) || (storedBytes.length == 0)) {
                        fe.signature = AppConfig.buildSection((byte) 2,
                                (byte) 2, AppConfig.clientMode);
                    }
                } catch (Exception e) {
                }
            }

            if ((flags & 4) == 4) {
                populateRequest(fe, mode);
            }

            if ((flags & 8) == 8) {
                try {
                    LiteResponse lastResponse;

                    if ((lastResponse = AppConfig.getLastResponse()) != null) {
                        fe.titleKey = lastResponse.nickname;
                        fe.subtitle = lastResponse.description;
                    }
                } catch (Exception e) {
                }
            }

            // Bit 32 attaches the encoded visit list when it is non-empty; saveVisits runs either
            // way.
            if ((flags & 32) == 32) {
                if ((AppController.encodeVisits() != null) &&
                        (AppController.encodeVisits().length() > 0)) {
                    fe.footer = AppController.encodeVisits();
                    System.out.println(fe.footer);
                }

                uiManager.saveVisits();
            }

            if ((flags & 64) == 64) {
                fe.revision = sessionId;
            }

            DataBuffer outInner = new DataBuffer();

            // The request is serialized, then the whole body is encrypted with the request key
            // before being wrapped as the getLite call.
            fe.writeTo(outInner);

            byte[] body = outInner.toByteArray();
            Cipher ss = new Cipher();

            body = ss.encrypt(body, AppConfig.requestKey);

            byte[] requestBody = buildPayload("getLite", ByteUtil.getTimestamp(),
                    "lite", "cb", body);

            // buildPayload returns null on any exception; in that case nothing is sent and no
            // reply or failure callback follows.
            if ((requestBody != null) && (requestBody.length > 0)) {
                int timeStamp = ByteUtil.getTimestamp();

                // The host comes from service list 9, which a bit-1 reply refreshes from the
                // server list.
                String host = AppConfig.getServiceUrl("9");
                HttpRequest req = new HttpRequest(100,
                        host, requestBody);

                req.method = "POST";
                req.queuePosition = 5;
                req.putHeader("Content-Type", "text/xml");
                req.sendsAuth = true;
                req.retryable = true;
                req.serial = String.valueOf(timeStamp);

                if (transport != null) {
                    transport.fetchText(req);
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    public final void reload() {
        sendRequest(2, AppConfig.DEFAULT_MODE);
    }

    /**
     * Wraps the body under methodName in a packet addressed by function and servant name, and
     * returns null if encoding throws.
     */
    private static byte[] buildPayload(String requestName, int requestId,
        String moduleName, String methodName, Object body) {
        try {
            WupPacket encoder = new WupPacket();

            encoder.setFuncName(requestName);
            encoder.setRequestId(requestId);
            encoder.setServantName(moduleName);
            encoder.put(methodName, body);

            return encoder.encode();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Acts only for a bare reload, so the other masks fail without an error page.
     */
    private void showErrorAndReset() {
        if (requestFlags == 2) {
            uiManager.showErrorPage(PopupMenu.getString(157),
                3, AppController.ERROR_NO_NETWORK);
            ((Canvas) display).repaint();

            redirectUrl = null;
        }
    }

    public final void clearRedirectUrl() {
        redirectUrl = null;
    }

    public final String getRedirectUrl() {
        return redirectUrl;
    }

    public final void onEventText(int errorCode, HttpRequest network, String e) {
        // A failed stop (mask 111) resets the login state to 0; a failed reload shows the error
        // page; other masks are ignored.
        if (requestFlags == 111) {
            AppConfig.loginState = 0;
        } else if (requestFlags == 2) {
            showErrorAndReset();
        }
    }

    public final void onEvent(int statusCode, HttpRequest netword, Vector e) {
    }

    public final boolean isSecureRedirect() {
        return secureRedirect;
    }

    public final void stop() {
        // Mask 111 sets bits 1, 2, 4, 8, 32 and 64, so the reply runs every handler in onResponse.
        AppConfig.loginState = 1;
        sendRequest(111, AppConfig.DEFAULT_MODE);
    }

    public final void goBack() {
        // Sends mask 4 only when the default mode is not the reset mode.
        if (AppConfig.DEFAULT_MODE == AppConfig.RESET_MODE) {
            return;
        }

        sendRequest(4, AppConfig.DEFAULT_MODE);
    }

    /**
     * Interleaves entries with groups: entries [a, b] and groups [x, y] give [a, x, b, y]. If
     * either list is missing, it returns null and leaves sessionId unchanged.
     */
    private static Vector buildPairs(LiteResponse response) {
        Vector pairedElems = null;
        Vector currentElems = response.entries;
        Vector containedElems = response.groups;

        if ((currentElems == null) || (containedElems == null)) {
            return null;
        }

        pairedElems = new Vector(currentElems.size() << 1);

        int cookieSize = currentElems.size();

        for (int i = 0; i < cookieSize; i++) {
            pairedElems.addElement(currentElems.elementAt(i));
            pairedElems.addElement(containedElems.elementAt(i));
        }

        sessionId = response.index;

        return pairedElems;
    }
}
