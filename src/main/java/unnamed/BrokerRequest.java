package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The broker "Simplified" request struct: one page request (or script event, or form upload)
 * sent through the broker with the real URL, the HTTP head and the body. A form with a file upload
 * hangs one on HttpRequest.connection as its upload descriptor; the file itself (fileHandle or
 * fileData) stays on the phone and is not part of the struct.
 */
public final class BrokerRequest extends Persistent {

    /** 0 page, 1 script event, 2 form with a file upload. */
    public int cmdType;
    public String host;
    public int port;
    public String proxyHost;
    public int proxyPort;
    public String proxyAuth;
    /** The broker session of the page, from its last reply. */
    public int sessionId;
    public int timeoutSeconds;
    /** The real URL of the request. */
    public String currentUrl;
    public int connectionType;
    /** The HTTP request head: "METHOD / HTTP/1.1", the headers and a blank line. */
    public String headText;
    public String encoding;
    public int keepAliveFlag;
    public int socketType;
    public int majorVersion;
    public int minorVersion;
    public int bypassProxy;
    /** Ids (Short) of the images the page already holds. */
    public Vector imageIds;
    public byte gzipFlag;
    public byte jsEvent;
    public int jsNode;
    public byte[] brokerData;
    public String brokerExtra;
    /** The request body of a POST. */
    public byte[] body;
    public String qua;
    public String guid;
    /** The page key. */
    public short pageKey;
    public String appKey;
    public String model;
    public int uploadMode;
    /** The size of the uploaded file. */
    public int offset;
    public int remaining;
    /** The multipart boundary of the upload. */
    public String boundary;
    /** The escaped file name. */
    public String escapedName;
    /** The file name. */
    public String fileName;
    /** The form field of the file. */
    public String fieldName;
    public int level;
    public int mode;

    /** Handle of the file to upload from StreamUtils; -1 while none is open. */
    public int fileHandle = -1;
    /** Path of the file to upload. */
    public String filePath;
    /** The bytes to upload when they are held in memory rather than in a file. */
    public byte[] fileData;

    /**
     * This is the struct name of the request; the side that decodes it has to use the same name.
     */
    public final String getName() {
        return "MTT.BrokerSimplifiedRequest";
    }

    /**
     * Writes the wire fields under tags 0 to 37 in declaration order; null strings and arrays are
     * left out.
     */
    public final void writeTo(DataBuffer out) throws IOException {
        // Integer fields are written even when zero, while strings and arrays are written only
        // when non-null. fileHandle, filePath and fileData have no tag, so a decoded request
        // always has fileHandle -1 and no file path or file data.
        out.write(cmdType, 0);
        if (host != null) {
            out.write(host, 1);
        }
        out.write(port, 2);
        if (proxyHost != null) {
            out.write(proxyHost, 3);
        }
        out.write(proxyPort, 4);
        if (proxyAuth != null) {
            out.write(proxyAuth, 5);
        }
        out.write(sessionId, 6);
        out.write(timeoutSeconds, 7);
        if (currentUrl != null) {
            out.write(currentUrl, 8);
        }
        out.write(connectionType, 9);
        if (headText != null) {
            out.write(headText, 10);
        }
        if (encoding != null) {
            out.write(encoding, 11);
        }
        out.write(keepAliveFlag, 12);
        out.write(socketType, 13);
        out.write(majorVersion, 14);
        out.write(minorVersion, 15);
        out.write(bypassProxy, 16);
        if (imageIds != null) {
            // The vector is expected to hold Short elements, which is the type readFrom decodes
            // tag 17 into.
            out.write(imageIds, 17);
        }
        out.write(gzipFlag, 18);
        out.write(jsEvent, 19);
        out.write(jsNode, 20);
        if (brokerData != null) {
            out.write(brokerData, 21);
        }
        if (brokerExtra != null) {
            out.write(brokerExtra, 22);
        }
        if (body != null) {
            out.write(body, 23);
        }
        if (qua != null) {
            out.write(qua, 24);
        }
        if (guid != null) {
            out.write(guid, 25);
        }
        out.write(pageKey, 26);
        if (appKey != null) {
            out.write(appKey, 27);
        }
        if (model != null) {
            out.write(model, 28);
        }
        out.write(uploadMode, 29);
        out.write(offset, 30);
        out.write(remaining, 31);
        if (boundary != null) {
            out.write(boundary, 32);
        }
        if (escapedName != null) {
            out.write(escapedName, 33);
        }
        if (fileName != null) {
            out.write(fileName, 34);
        }
        if (fieldName != null) {
            out.write(fieldName, 35);
        }
        out.write(level, 36);
        out.write(mode, 37);
    }

    /**
     * Reads the wire fields back; every field is optional.
     */
    public final void readFrom(DataBuffer in) throws IOException {
        // Each tag here must match the tag writeTo uses for the same field; a new field needs the
        // same tag in both methods, or its value lands in the wrong member.
        cmdType = (int) in.readLong(0, false);
        host = in.readString(1, false);
        port = (int) in.readLong(2, false);
        proxyHost = in.readString(3, false);
        proxyPort = (int) in.readLong(4, false);
        proxyAuth = in.readString(5, false);
        sessionId = (int) in.readLong(6, false);
        timeoutSeconds = (int) in.readLong(7, false);
        currentUrl = in.readString(8, false);
        connectionType = (int) in.readLong(9, false);
        headText = in.readString(10, false);
        encoding = in.readString(11, false);
        keepAliveFlag = (int) in.readLong(12, false);
        socketType = (int) in.readLong(13, false);
        majorVersion = (int) in.readLong(14, false);
        minorVersion = (int) in.readLong(15, false);
        bypassProxy = (int) in.readLong(16, false);
        // The single Short element only tells readVector the element type, so tag 17 decodes into
        // a Vector of Short ids; its value 0 is never kept.
        Vector template = new Vector(1);
        template.addElement(new Short((short) 0));
        imageIds = in.readVector(template, 17, false);
        gzipFlag = (byte) in.readLong(18, false);
        jsEvent = (byte) in.readLong(19, false);
        jsNode = (int) in.readLong(20, false);
        // The byte template makes readObject return a byte array for this tag.
        brokerData = in.readObject((byte) 0, 21, false);
        brokerExtra = in.readString(22, false);
        body = in.readObject((byte) 0, 23, false);
        qua = in.readString(24, false);
        guid = in.readString(25, false);
        // The cast keeps the low 16 bits, so a wire value of 70000 reads back as 4464; the int and
        // byte casts on the other tags wrap the same way.
        pageKey = (short) in.readLong(26, false);
        appKey = in.readString(27, false);
        model = in.readString(28, false);
        uploadMode = (int) in.readLong(29, false);
        offset = (int) in.readLong(30, false);
        remaining = (int) in.readLong(31, false);
        boundary = in.readString(32, false);
        escapedName = in.readString(33, false);
        fileName = in.readString(34, false);
        fieldName = in.readString(35, false);
        level = (int) in.readLong(36, false);
        mode = (int) in.readLong(37, false);
    }
}
