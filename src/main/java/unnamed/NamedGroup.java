/*
 * Holds a form's controls in parts and turns their current values into a submission. buildQuery
 * makes an ampersand-joined, URL-encoded string. writeMultipart writes multipart/form-data parts
 * into a byte stream and attaches a file field to the request as a BrokerRequest descriptor. A
 * CheckItem's kind decides how it is sent, and ProfileData lists send their selected entries
 * through getValue. selectRadio and refreshValues change the values before either encoding. The
 * submitting item goes last: in multipart whenever it has a name, in the query only for kind 7
 * with text.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class NamedGroup { 
    // Set by BinaryFormParser from the form's item: mode from the attribute 12 value (33, 97, 105,
    // 101 give 0, 1, 2, 3), method 1 for "get" (attribute 125) and 0 otherwise, action
    // (attribute 69 or 110), defaultCharset (attribute 103), required (attribute 173 "true") and
    // groupId (attribute 201), which the form's controls name to join parts.
    public byte mode = 0; public boolean required = false; public byte method = 1; 
    /**
     * Form order is kept. Both encoders only act on CheckItem and ProfileData elements; any other
     * object is skipped.
     */
    public String defaultCharset; public int groupId; public Vector parts = new Vector();
    public String boundary; public String action; 
    

    // Checks the given radio item and unchecks the others with the same name
    public final void selectRadio(CheckItem item) {
        int partsSize = parts.size();
        CheckItem checkItem;
        Object partItem;
        for (int strIndex = 0; strIndex < partsSize; strIndex++) {
        	partItem = parts.elementAt(strIndex);
            if (partItem instanceof CheckItem) {
            	checkItem = (CheckItem) partItem;
                // Names are compared ignoring case and only kind 4 items are cleared; if item
                // itself is in parts it is cleared here and checked again after the loop.
                if (checkItem.kind == 4
                        && checkItem.name != null && checkItem.name.equalsIgnoreCase(item.name))
                	checkItem.checked = false;
            }
        }
        item.checked = true;
    }


    /**
     * Reloads each part's current value. Kinds 3 and 4 can only go from checked to unchecked here,
     * never the other way. A ProfileData selection is reset to its defaultIndex.
     */
    public final void refreshValues() {
        CheckItem checkItem;
        Object partItem;

        int partsSize = parts.size();
        for (int i = 0; i < partsSize; i++) {
            partItem = parts.elementAt(i);
            if (partItem instanceof CheckItem) {
                checkItem = (CheckItem) partItem;
                switch (checkItem.kind) {
                case 0:
                case 1:
                case 2:
                case 9:
                case 12:
                    // Kinds 0, 1, 2, 9 and 12 reread their text from attribute 160, so a file
                    // field's path is reset as well.
                    checkItem.text = checkItem.getStringAttribute((short) 160);
                    break;
                case 3:
                case 4:
                    if (checkItem.checked) {
                    	// Combined with attribute 83: a checked item stays checked only if that
                    	// attribute is true.
                    	checkItem.checked = checkItem.getBoolAttr((short) 83);
                    }
                    break;
                }
            } else if(partItem instanceof ProfileData) {
                ProfileData mp = (ProfileData)partItem;
                mp.type = mp.defaultIndex;
            }
            
        }
    }

    /**
     * Returns 1 once the closing delimiter is written. Any other code from prepareUpload is
     * returned at once, and the stream is then left without its closing delimiter.
     */
    public final int writeMultipart(HttpRequest request, ByteArrayOutputStream stream, CheckItem item) {
        if (stream == null) {
            stream = new ByteArrayOutputStream();
        }
        // The field boundary holds this delimiter line, "--" plus 24 random characters. It is
        // regenerated on every call, so each body gets its own delimiter.
        boundary = (new StringBuffer()).append("--").append(ByteUtil.randomString(24, true)).toString();
        Object obj;

        int size = parts.size();
        for (int i = 0; i < size; i++) {
            obj = parts.elementAt(i);
            if (obj instanceof CheckItem) {
                CheckItem checkItem = (CheckItem) parts.elementAt(i);
                if (checkItem.name == null) {
                    continue;
                }
                // Kinds 0, 1, 9 and 12 always send their text, and kinds 3 and 4 only when
                // checked. Kind 2 writes nothing to the stream and goes through prepareUpload
                // instead.
                switch (checkItem.kind) {
                case 0:
                case 1:
                case 9:
                case 12:
                	writePart(stream, checkItem.name, checkItem.text, boundary);
                    break;
                case 3:
                case 4:
                    if (checkItem.checked) {
                    	writePart(stream, checkItem.name, checkItem.text, boundary);
                    }
                    break;
                case 2:
                    // The file path and the file name both come from the item's text;
                    // prepareUpload strips the directory part from the name.
                    int upload = prepareUpload(request, checkItem.name, checkItem.text, checkItem.text, checkItem.fileData, boundary);
                    // The buffered bytes are dropped once the descriptor holds them, so a later
                    // submit measures the file again from its path.
                    checkItem.fileData = null;
                    if (upload != 1) {
                        return upload;
                    }
                    continue;
                }
            } else if (obj instanceof ProfileData) {
                ProfileData mp = (ProfileData) obj;
                if (mp.name == null) {
                    continue;
                }
                if (!mp.multiple) {
                    // A single-choice list sends only its selected entry; type must be a valid index
                    // into entries or elementAt throws. A multiple list sends one part per selected
                    // entry, all under the same name.
                    SettingsInfo si = (SettingsInfo) mp.entries.elementAt(mp.type);
                    String value = getValue(si);
                    writePart(stream, mp.name, value, boundary);
                } else {
                    for (int eListSize = mp.entries.size(), eListIdx = 0; eListIdx < eListSize; eListIdx++) {
                        Object eObj = mp.entries.elementAt(eListIdx);
                        if (eObj instanceof SettingsInfo) {
                            SettingsInfo si = (SettingsInfo) eObj;
                            if (si.selected) {
                                String value = getValue(si);
                                writePart(stream, mp.name, value, boundary);
                            }
                        }
                    }
                }
            }
        }

        // Append a submit button
        if (item.name != null) {
            // A null text becomes "" so the part body is not the literal "null" that
            // StringBuffer.append would produce.
            if (item.text == null) {
                item.text = "";
            }
            writePart(stream, item.name, item.text, boundary);
        }

        // Write the final boundary
        writeString(stream, (new StringBuffer()).append(boundary).append("--\r\n").toString());

        return 1;
    }

    
    private static void writeString(ByteArrayOutputStream stream, String s) {
        // The whole string is UTF-8 encoded, including the field name in the header.
        byte[]bSet= ByteUtil.toUtf8Bytes(s);
        stream.write(bSet, 0, bSet.length);
    }

    private void writePart(ByteArrayOutputStream stream, String name, String text,
            String delimiter) {
        // Name "q" with text "x" and boundary "--B" gives "--B", CRLF, the header with name="q", a
        // blank line, then "x" and CRLF. The name is inserted without escaping.
        StringBuffer sb = new StringBuffer();
        sb.append((new StringBuffer()).append(delimiter).append("\r\n").toString());
        sb.append("Content-Disposition: form-data; name=\"");
        sb.append(name);
        sb.append("\"");
        sb.append("\r\n\r\n");
        sb.append(text);
        sb.append("\r\n");
        String value = sb.toString();

        writeString(stream, value);
    }

    /**
     * Returns 1 when the upload is attached or the path is empty (nothing attached), 3 when the
     * size is zero or unknown, 4 when over 1 MiB, and 5 when the file cannot be opened and its
     * name has characters above 127.
     */
    private static int prepareUpload(HttpRequest request, String fieldName, String filePath, String fileName, byte[] fileData,
            String boundary) {

        int resultCode = 1;
        long fileSize = 0;
        int fileHandle=0;

        if (filePath == null || filePath.length() <= 0) {
            return 1;
        }

        // Determine the upload size, opening the file when no data is given
        if (fileData != null) {
            fileSize = fileData.length;
        } else if (AppConfig.isStorageAvailable()) {
            // Only when no bytes are given and storage is available is the path opened, with mode
            // 1.
            fileHandle = StreamUtils.openHandle(filePath, "", 1);
            // When the open fails and every character is ASCII, the code continues with handle -1
            // to the size query.
            if (fileHandle == -1) {
                char[] fileNameChars = filePath.toCharArray();
                for (int i = 0; i < fileNameChars.length; i++) {
                    if (fileNameChars[i] < -127 || fileNameChars[i] > 127) { // non-ascii
                        return 5;
                    }
                }
            }
            fileSize = StreamUtils.getFileSize(fileHandle);
        } else {
            // With no data and no storage the size stays 0, so the call returns 3 below.
            if (fieldName == null) {
                fieldName = "";
            }
            if (fileName == null) {
                fileName = "";
            }
        }

        // Code 4 is only recorded here, so the descriptor is still attached; writeMultipart then
        // stops on the 4.
        if (fileSize > 1048576L) {
            resultCode = 4;
        }
        // Closes the handle from the open, if one was made, before rejecting an empty or unknown
        // size.
        if (fileSize <= 0) {
            StreamUtils.closeHandle(fileHandle);
            return 3;
        }
        // Keeps only the last path segment, so "/a/b/c.txt" becomes "c.txt".
        int slash = fileName.lastIndexOf('/');
        if (slash >= 0) {
            fileName = fileName.substring(slash + 1);
        }

        // Describe the pending file upload
        BrokerRequest descriptor = new BrokerRequest();
        descriptor.boundary = boundary;
        descriptor.escapedName = UrlCache.percentEncode(ByteUtil.toUtf8Bytes(fileName));
        descriptor.fileName = fileName;
        descriptor.fieldName = fieldName;
        descriptor.level = 0;
        descriptor.offset = (int)fileSize;
        descriptor.mode = 0;
        descriptor.filePath = filePath;
        descriptor.fileHandle = fileHandle;
        descriptor.fileData = fileData;

        // The request gets this descriptor, and it replaces any descriptor set by an earlier file
        // field in the same call.
        request.connection = descriptor;
        return resultCode;
    }

    public final String buildQuery(CheckItem item, String charset) {
        int partsIdx, partsSize = parts.size();
        Object partItem;
        CheckItem checkItem;
        ProfileData profileData;
        StringBuffer sb = new StringBuffer();
        // Accepts both "utf-8" and "charset=utf-8": eight characters are cut off and the rest is
        // trimmed.
        if (charset != null && charset.startsWith("charset=")) {
            charset = charset.substring(8, charset.length()).trim();
        }
        // List values, kind 12 and the submit item are encoded with this UTF-8 flag. Kinds 0, 1,
        // 9, 3 and 4 use urlEncodeCharset with the named charset, and kind 2 files are left out.
        boolean useUTF8 = "utf-8".equalsIgnoreCase(charset);

        for (partsIdx = 0; partsIdx < partsSize; partsIdx++) {
        	partItem = parts.elementAt(partsIdx);
        	if (partItem instanceof ProfileData) {
                profileData = (ProfileData) partItem;
                if (!profileData.multiple) {
                    SettingsInfo selected = (SettingsInfo) profileData.entries.elementAt(profileData.type);
                    String value = getValue(selected);
                    sb.append(profileData.name).append("=")
                            .append(UrlCache.urlEncode(value, useUTF8)).append("&");
                } else {
                    for (int i = 0, entrySize = profileData.entries.size(); i < entrySize; i++) {
                    	partItem = profileData.entries.elementAt(i);
                    	if (partItem instanceof SettingsInfo) {
                    		SettingsInfo option = (SettingsInfo) partItem;
                            if (option.selected) {
                                String data = getValue(option);
                                sb.append(profileData.name).append("=").append(UrlCache.urlEncode(data, useUTF8)).append("&");
                            }
                        }
                    }
                }
            } else if (partItem instanceof CheckItem) {
            	checkItem = (CheckItem) partItem;
                if (checkItem.name == null) {
                    continue;
                }
                switch (checkItem.kind) {
                case 0:
                case 1:
                case 9:
                    sb.append(checkItem.name).append("=").append(UrlCache.urlEncodeCharset(checkItem.text, charset)).append("&");
                    break;
                case 12:
                    sb.append(checkItem.name).append("=").append(UrlCache.urlEncode(checkItem.text, useUTF8)).append("&");
                    break;
                case 3:
                case 4:
                    if (checkItem.checked) {
                        sb.append(checkItem.name).append("=").append(UrlCache.urlEncodeCharset(checkItem.text, charset)).append("&");
                    }
                    break;
                }
            }
        }

        // The submit item is added only for kind 7 and gets no trailing ampersand.
        if (item.kind == 7 && item.text != null && item.name != null) {
            sb.append(item.name).append("=").append(UrlCache.urlEncode(item.text, useUTF8));
        }

        String result;
        // Drops the one trailing ampersand left by the last part: "a=1&b=2&" becomes "a=1&b=2".
        if (sb.toString().endsWith("&")) {
            result = sb.toString().substring(0, sb.length() - 1);
        } else {
            result = sb.toString();
        }
        return result;
    }

    /**
     * Prefers value over text. A null entry gives "", but an entry with both fields null gives
     * null.
     */
    public static String getValue(SettingsInfo si) {
        String s;
        if (si == null)
            return "";
        else if (si.value != null)
            s = si.value;
        else
            s = si.text;
        return s;
    }

   
}
