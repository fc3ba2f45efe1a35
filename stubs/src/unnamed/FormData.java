package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in side, not part of the program: reads the form data of a request the stand-in server
 * gets: the query of the address, a urlencoded or multipart body, and the file of an upload sent
 * after the broker packet.
 */
final class FormData {

    /** One name and value, or one file (its name and size). */
    static final class Field {
        final String name;
        final String value;
        final String fileName;
        final int size;
        /** The size the request announced for a file, -1 when none. */
        final int declared;

        Field(String name, String value) {
            this(name, value, null, 0, -1);
        }

        Field(String name, String value, String fileName, int size, int declared) {
            this.name = name;
            this.value = value;
            this.fileName = fileName;
            this.size = size;
            this.declared = declared;
        }
    }

    private FormData() {
    }

    /** Every field of the request, in the order query, body, uploaded file. */
    static List<Field> parse(StandInServer.PageRequest pr, String rawQuery) {
        List<Field> fields = new ArrayList<>();
        if (rawQuery != null && rawQuery.length() > 0) {
            urlencoded(rawQuery, fields);
        }
        byte[] body = pr.body;
        if (body != null && body.length > 0) {
            String type = pr.header("Content-Type");
            String delimiter = delimiter(body, type, pr.uploadBoundary);
            if (delimiter != null) {
                multipart(body, delimiter, fields);
            } else {
                urlencoded(new String(body, StandardCharsets.ISO_8859_1), fields);
            }
        }
        if (pr.uploadBytes != null) {
            fields.add(new Field(pr.uploadField == null ? "file" : pr.uploadField, null,
                    pr.uploadName == null ? "" : pr.uploadName, pr.uploadBytes.length, pr.uploadDeclared));
        }
        return fields;
    }

    /**
     * The delimiter line of a multipart body: the body's first line when it starts with "--"
     * (NamedGroup starts the body with it), else "--" and the Content-Type boundary; null for a
     * body that is not multipart.
     */
    private static String delimiter(byte[] body, String type, String uploadBoundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        boolean multipart = (type != null && type.toLowerCase(Locale.ROOT).contains("multipart"))
                || uploadBoundary != null;
        if (uploadBoundary != null && uploadBoundary.length() > 0 && s.startsWith(uploadBoundary)) {
            return uploadBoundary;
        }
        int eol = s.indexOf("\r\n");
        if (s.startsWith("--") && eol > 2 && (multipart || s.substring(eol).startsWith("\r\nContent-Disposition"))) {
            return s.substring(0, eol);
        }
        if (type != null) {
            int b = type.toLowerCase(Locale.ROOT).indexOf("boundary=");
            if (b >= 0) {
                String boundary = type.substring(b + 9).trim();
                int semi = boundary.indexOf(';');
                if (semi >= 0) {
                    boundary = boundary.substring(0, semi).trim();
                }
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
                return "--" + boundary;
            }
        }
        return null;
    }

    private static void urlencoded(String text, List<Field> fields) {
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            fields.add(new Field(decode(name), decode(value)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static void multipart(byte[] body, String delimiter, List<Field> fields) {
        // ISO-8859-1 keeps one char per byte, so indexes are byte offsets.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int pos = s.indexOf(delimiter);
        while (pos >= 0) {
            int after = pos + delimiter.length();
            if (s.startsWith("--", after) || after >= s.length()) {
                break;
            }
            int headStart = s.indexOf("\r\n", after);
            if (headStart < 0) {
                break;
            }
            headStart += 2;
            int headEnd = s.indexOf("\r\n\r\n", headStart);
            if (headEnd < 0) {
                break;
            }
            String head = s.substring(headStart, headEnd);
            int dataStart = headEnd + 4;
            int next = s.indexOf("\r\n" + delimiter, dataStart);
            int dataEnd = next >= 0 ? next : (s.endsWith("\r\n") ? s.length() - 2 : s.length());
            String name = param(head, "name");
            String fileName = param(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    fields.add(new Field(name, null, fileName, dataEnd - dataStart, -1));
                } else {
                    fields.add(new Field(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8)));
                }
            }
            if (next < 0) {
                break;
            }
            pos = next + 2;
        }
    }

    /** A parameter of the Content-Disposition line in a part's head, as UTF-8. */
    private static String param(String head, String key) {
        String lower = head.toLowerCase(Locale.ROOT);
        int i = -1;
        while ((i = lower.indexOf(key + "=", i + 1)) >= 0) {
            // "name=" must not be the tail of "filename="
            if (i > 0 && Character.isLetter(lower.charAt(i - 1))) {
                continue;
            }
            int start = i + key.length() + 1;
            String v;
            if (start < head.length() && head.charAt(start) == '"') {
                int end = head.indexOf('"', start + 1);
                v = head.substring(start + 1, end < 0 ? head.length() : end);
            } else {
                int end = start;
                while (end < head.length() && head.charAt(end) != ';' && head.charAt(end) != '\r') {
                    end++;
                }
                v = head.substring(start, end).trim();
            }
            return new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
