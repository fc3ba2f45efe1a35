/*
 * Builds a page in the binary page format from an HTML string: render scans it once, skipping
 * comments and declarations, reading the raw text of script, style, textarea and title, and
 * passing other tags to start or end and text between tags to text. Words gather into one run
 * while the link address and color stay the same; flush writes that run to the PageWriter as a
 * text or link element when either changes, a line ends or an inline box is placed, and y grows by
 * each line's height. Controls carry the form number that the form tag got from the PageWriter,
 * and select and option tags collect their texts until the select closes. toByteArray belongs
 * after render, since it ends the last line and takes the final y plus the margin as the page
 * height. Images with no size from the size function become their alt text in brackets.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in side, not part of the program: a minimal HTML reader for the stand-in server. It turns
 * a small HTML page into the binary page format with PageWriter, laid out top to bottom for the
 * phone's screen width: title, headings h1-h3, paragraphs and line breaks, links, images, and
 * forms with text, password, hidden, checkbox, radio, submit and file inputs, selects and text
 * areas. Text flows in lines, words wrap at the screen edge; links and controls sit in the flow.
 * It is no general HTML engine: other tags are passed over, script and style are dropped.
 */
final class HtmlLayout {

    static final int MARGIN = 4;
    static final int LINE = 16;
    static final int CONTROL = 20;
    static final int BOX = 14;
    static final int TEXT_COLOR = 0x000000;
    static final int HEADING_COLOR = 0x003399;
    static final int BACKGROUND = 0xFFFFFF;

    private final PageWriter w = new PageWriter();
    private final String base;
    private final int width;
    private final int right;
    /** Gives the pixel size of an image address, or null when it has none. */
    private final Function<String, int[]> imageSize;
    private String title;
    private final List<String> images = new ArrayList<>();

    // flow
    private int x = MARGIN;
    private int y = MARGIN;
    private int lineHeight;
    private boolean pendingSpace;
    private int lastGapY = -1;
    // the text run being gathered on the current line
    private final StringBuilder run = new StringBuilder();
    private int runX;
    private String runHref;
    private int runColor;

    // state
    private String href;
    private int heading;
    private int form;
    private String selectName;
    private List<String> optionTexts;
    private List<String> optionValues;
    private int selected;
    private StringBuilder optionText;

    HtmlLayout(String base, int width) {
        this(base, width, null);
    }

    HtmlLayout(String base, int width, Function<String, int[]> imageSize) {
        this.base = base;
        this.width = Math.max(64, width);
        this.right = this.width - MARGIN;
        this.imageSize = imageSize;
    }

    /** The page in the binary page format. */
    byte[] toByteArray() {
        newLine();
        return w.toByteArray(title != null ? title : base, width, y + MARGIN, BACKGROUND);
    }

    /** The addresses of the images the page shows. */
    List<String> images() {
        return images;
    }

    String title() {
        return title;
    }

    void render(String html) {
        int n = html.length();
        int i = 0;
        while (i < n) {
            char c = html.charAt(i);
            if (c != '<') {
                int end = html.indexOf('<', i);
                if (end < 0) {
                    end = n;
                }
                text(entities(html.substring(i, end)));
                i = end;
                continue;
            }
            if (html.startsWith("<!--", i)) {
                int end = html.indexOf("-->", i + 4);
                i = end < 0 ? n : end + 3;
                continue;
            }
            if (html.startsWith("<!", i) || html.startsWith("<?", i)) {
                int end = html.indexOf('>', i);
                i = end < 0 ? n : end + 1;
                continue;
            }
            int j = i + 1;
            boolean closing = j < n && html.charAt(j) == '/';
            if (closing) {
                j++;
            }
            int nameStart = j;
            while (j < n && Character.isLetterOrDigit(html.charAt(j))) {
                j++;
            }
            if (j == nameStart) {
                text("<");
                i++;
                continue;
            }
            String name = html.substring(nameStart, j).toLowerCase(Locale.ROOT);
            Map<String, String> attrs = new LinkedHashMap<>();
            j = attributes(html, j, attrs);
            i = j;
            if (closing) {
                end(name);
                continue;
            }
            if (name.equals("script") || name.equals("style") || name.equals("textarea") || name.equals("title")) {
                // raw text up to the closing tag
                int close = html.toLowerCase(Locale.ROOT).indexOf("</" + name, i);
                int stop = close < 0 ? n : close;
                String raw = html.substring(i, stop);
                int gt = close < 0 ? -1 : html.indexOf('>', close);
                i = gt < 0 ? n : gt + 1;
                if (name.equals("title")) {
                    title = collapse(entities(raw)).trim();
                } else if (name.equals("textarea")) {
                    textArea(attrs, entities(raw));
                }
                continue;
            }
            start(name, attrs);
        }
    }

    /** Reads the attributes of a tag from i; returns the index after its '>'. */
    private static int attributes(String html, int i, Map<String, String> attrs) {
        int n = html.length();
        while (i < n) {
            char c = html.charAt(i);
            if (c == '>') {
                return i + 1;
            }
            if (Character.isWhitespace(c) || c == '/') {
                i++;
                continue;
            }
            int s = i;
            while (i < n && !Character.isWhitespace(html.charAt(i)) && html.charAt(i) != '=' && html.charAt(i) != '>'
                    && html.charAt(i) != '/') {
                i++;
            }
            String key = html.substring(s, i).toLowerCase(Locale.ROOT);
            while (i < n && Character.isWhitespace(html.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && html.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(html.charAt(i))) {
                    i++;
                }
                if (i < n && (html.charAt(i) == '"' || html.charAt(i) == '\'')) {
                    char q = html.charAt(i);
                    int e = html.indexOf(q, i + 1);
                    if (e < 0) {
                        e = n;
                    }
                    value = html.substring(i + 1, e);
                    i = Math.min(n, e + 1);
                } else {
                    int vs = i;
                    while (i < n && !Character.isWhitespace(html.charAt(i)) && html.charAt(i) != '>') {
                        i++;
                    }
                    value = html.substring(vs, i);
                }
            }
            if (key.length() > 0) {
                attrs.put(key, entities(value));
            }
        }
        return n;
    }

    private void start(String name, Map<String, String> a) {
        switch (name) {
            case "h1":
            case "h2":
            case "h3":
                block();
                heading = name.charAt(1) - '0';
                break;
            case "p":
            case "div":
            case "ul":
            case "ol":
            case "table":
            case "tr":
            case "hr":
                block();
                break;
            case "li":
                newLine();
                text("- ");
                break;
            case "br":
                if (x == MARGIN && run.length() == 0) {
                    y += LINE;
                } else {
                    newLine();
                }
                break;
            case "a":
                href = a.containsKey("href") ? resolve(a.get("href")) : null;
                break;
            case "img":
                image(a);
                break;
            case "form":
                block();
                form = w.form(resolve(a.containsKey("action") ? a.get("action") : ""),
                        a.containsKey("method") ? a.get("method").toLowerCase(Locale.ROOT) : "get");
                break;
            case "input":
                input(a);
                break;
            case "select":
                selectName = a.get("name");
                optionTexts = new ArrayList<>();
                optionValues = new ArrayList<>();
                selected = -1;
                optionText = null;
                break;
            case "option":
                endOption();
                if (optionTexts != null) {
                    optionText = new StringBuilder();
                    optionValues.add(a.get("value"));
                    if (a.containsKey("selected")) {
                        selected = optionValues.size() - 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void end(String name) {
        switch (name) {
            case "h1":
            case "h2":
            case "h3":
                flush();
                heading = 0;
                block();
                break;
            case "p":
            case "div":
            case "ul":
            case "ol":
            case "table":
            case "tr":
                block();
                break;
            case "a":
                href = null;
                break;
            case "form":
                block();
                form = 0;
                break;
            case "option":
                endOption();
                break;
            case "select":
                endOption();
                select();
                break;
            default:
                break;
        }
    }

    private void text(String s) {
        if (optionText != null) {
            optionText.append(s);
            return;
        }
        if (optionTexts != null) {
            return;
        }
        if (s.length() == 0) {
            return;
        }
        String t = collapse(s);
        if (t.startsWith(" ")) {
            pendingSpace = true;
        }
        String[] words = t.trim().split(" ");
        for (int k = 0; k < words.length; k++) {
            if (words[k].length() == 0) {
                continue;
            }
            if (k > 0) {
                pendingSpace = true;
            }
            word(words[k]);
        }
        if (t.endsWith(" ") && t.trim().length() > 0) {
            pendingSpace = true;
        }
    }

    private void word(String word) {
        String h = href;
        int color = heading > 0 ? HEADING_COLOR : TEXT_COLOR;
        if (run.length() > 0 && (!same(h, runHref) || color != runColor)) {
            flush();
        }
        int space = pendingSpace && x > MARGIN ? width(" ") : 0;
        int ww = width(word);
        if (x + space + ww > right && x > MARGIN) {
            newLine();
            space = 0;
        }
        // a word longer than the line is cut where the line ends
        while (ww > right - MARGIN) {
            int k = 1;
            while (k < word.length() && width(word.substring(0, k + 1)) <= right - x - space) {
                k++;
            }
            append(word.substring(0, k), space, h, color);
            newLine();
            space = 0;
            word = word.substring(k);
            ww = width(word);
        }
        append(word, space, h, color);
    }

    private void append(String word, int space, String h, int color) {
        if (run.length() == 0) {
            x += space;
            runX = x;
            runHref = h;
            runColor = color;
        } else if (space > 0) {
            run.append(' ');
            x += space;
        }
        run.append(word);
        x += width(word);
        lineHeight = Math.max(lineHeight, LINE);
        pendingSpace = false;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Writes the gathered text run as one text or link element. */
    private void flush() {
        if (run.length() == 0) {
            return;
        }
        String s = run.toString();
        int rw = Math.max(1, x - runX);
        if (runHref != null) {
            w.link(runX, y, rw, LINE, s, runHref);
        } else {
            w.text(runX, y, rw, LINE, s, runColor);
        }
        run.setLength(0);
    }

    private void newLine() {
        flush();
        if (x > MARGIN || lineHeight > 0) {
            y += Math.max(lineHeight, LINE);
        }
        x = MARGIN;
        lineHeight = 0;
        pendingSpace = false;
    }

    /** Ends the line and leaves a small gap, once, before a block. */
    private void block() {
        newLine();
        if (y != lastGapY && y > MARGIN) {
            y += 4;
            lastGapY = y;
        }
    }

    /** Places an inline box of the given size in the flow; returns its x (y is the line's). */
    private int box(int bw, int bh) {
        flush();
        int space = pendingSpace && x > MARGIN ? width(" ") : 0;
        if (x + space + bw > right && x > MARGIN) {
            newLine();
            space = 0;
        }
        int bx = x + space;
        x = bx + bw;
        lineHeight = Math.max(lineHeight, bh);
        pendingSpace = true;
        return bx;
    }

    private void image(Map<String, String> a) {
        String src = a.get("src");
        if (src == null) {
            return;
        }
        String url = resolve(src);
        int[] size = imageSize != null ? imageSize.apply(url) : null;
        if (size == null) {
            String alt = a.get("alt");
            if (alt != null) {
                text(" [" + alt + "] ");
            }
            return;
        }
        int iw = Math.max(1, size[0]);
        int ih = Math.max(1, size[1]);
        int max = right - MARGIN;
        if (iw > max) {
            ih = Math.max(1, ih * max / iw);
            iw = max;
        }
        int bx = box(iw, ih);
        w.image(bx, y, iw, ih, url, href);
        if (!images.contains(url)) {
            images.add(url);
        }
    }

    private void input(Map<String, String> a) {
        String type = a.containsKey("type") ? a.get("type").toLowerCase(Locale.ROOT) : "text";
        String name = a.get("name");
        String value = a.get("value");
        switch (type) {
            case "hidden":
                w.textInput(x, y, 0, 0, form, name, value, 9);
                break;
            case "text":
            case "password": {
                int fw = Math.min(right - MARGIN, 120);
                if (a.containsKey("size")) {
                    try {
                        fw = Math.max(40, Math.min(right - MARGIN, Integer.parseInt(a.get("size").trim()) * 6 + 8));
                    } catch (NumberFormatException e) {
                    }
                }
                int bx = box(fw, CONTROL);
                w.textInput(bx, y, fw, CONTROL, form, name, value, type.equals("password") ? 1 : 0);
                break;
            }
            case "checkbox":
            case "radio": {
                int bx = box(BOX, BOX);
                w.checkbox(bx, y + 1, BOX, BOX, form, name, value == null ? "on" : value, a.containsKey("checked"),
                        type.equals("radio"));
                break;
            }
            case "submit": {
                String label = value != null ? value : "Submit";
                int bw = width(label) + 12;
                int bx = box(bw, CONTROL);
                w.submit(bx, y, bw, CONTROL, form, label);
                break;
            }
            case "file": {
                int fw = Math.min(right - MARGIN, 140);
                int bx = box(fw, CONTROL);
                w.fileInput(bx, y, fw, CONTROL, form, name);
                break;
            }
            default:
                break;
        }
    }

    private void endOption() {
        if (optionText != null && optionTexts != null) {
            optionTexts.add(collapse(optionText.toString()).trim());
        }
        optionText = null;
    }

    private void select() {
        if (optionTexts == null) {
            return;
        }
        String[] texts = optionTexts.toArray(new String[0]);
        String[] values = new String[texts.length];
        int widest = 20;
        for (int k = 0; k < texts.length; k++) {
            String v = optionValues.get(k);
            values[k] = v != null ? v : texts[k];
            widest = Math.max(widest, width(texts[k]));
        }
        String name = selectName;
        optionTexts = null;
        optionValues = null;
        int sw = Math.min(right - MARGIN, widest + 24);
        int bx = box(sw, CONTROL);
        w.select(bx, y, sw, CONTROL, form, name, texts, values, selected);
    }

    private void textArea(Map<String, String> a, String value) {
        int rows = 3;
        try {
            if (a.containsKey("rows")) {
                rows = Math.max(1, Math.min(10, Integer.parseInt(a.get("rows").trim())));
            }
        } catch (NumberFormatException e) {
        }
        newLine();
        int tw = right - MARGIN;
        int th = rows * LINE + 4;
        int bx = box(tw, th);
        // the first line break after the tag is not part of the value
        if (value.startsWith("\r\n")) {
            value = value.substring(2);
        } else if (value.startsWith("\n")) {
            value = value.substring(1);
        }
        w.textArea(bx, y, tw, th, form, a.get("name"), value);
        newLine();
    }

    /** The address of a link, image or form, made absolute against the page's address. */
    String resolve(String ref) {
        String r = ref.trim();
        try {
            return StandInServer.uri(base).resolve(StandInServer.uri(r)).toString();
        } catch (IllegalArgumentException e) {
            return r;
        }
    }

    /**
     * The width of a text in the phone's default font, estimated per character (the stand-in
     * cannot ask the phone): narrow letters 3-4 pixels, wide ones 9, capitals 7, the rest 6.
     */
    static int width(String s) {
        int total = 0;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if ("ijl.,:;'!|".indexOf(c) >= 0) {
                total += 3;
            } else if ("frt ()[]".indexOf(c) >= 0) {
                total += 4;
            } else if ("mwMW@".indexOf(c) >= 0) {
                total += 9;
            } else if (c >= 'A' && c <= 'Z') {
                total += 7;
            } else if (c > 0x2E80) {
                total += 12;
            } else {
                total += 6;
            }
        }
        return total;
    }

    private static String collapse(String s) {
        StringBuilder b = new StringBuilder(s.length());
        boolean space = false;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                if (!space) {
                    b.append(' ');
                }
                space = true;
            } else {
                b.append(c == '\u00A0' ? ' ' : c);
                space = false;
            }
        }
        return b.toString();
    }

    private static String entities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        int k = 0;
        while (k < s.length()) {
            char c = s.charAt(k);
            int semi = c == '&' ? s.indexOf(';', k) : -1;
            if (semi > k + 1 && semi - k <= 10) {
                String e = s.substring(k + 1, semi);
                String r = null;
                if (e.startsWith("#x") || e.startsWith("#X")) {
                    try {
                        r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                    } catch (IllegalArgumentException ex) {
                    }
                } else if (e.startsWith("#")) {
                    try {
                        r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                    } catch (IllegalArgumentException ex) {
                    }
                } else if (e.equals("amp")) {
                    r = "&";
                } else if (e.equals("lt")) {
                    r = "<";
                } else if (e.equals("gt")) {
                    r = ">";
                } else if (e.equals("quot")) {
                    r = "\"";
                } else if (e.equals("apos")) {
                    r = "'";
                } else if (e.equals("nbsp")) {
                    r = "\u00A0";
                } else if (e.equals("copy")) {
                    r = "\u00A9";
                }
                if (r != null) {
                    b.append(r);
                    k = semi + 1;
                    continue;
                }
            }
            b.append(c);
            k++;
        }
        return b.toString();
    }

    /** The pixel size of an image file (PNG, GIF or JPEG), or null. */
    static int[] imageFileSize(File f) {
        if (f == null || !f.isFile()) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[(int) Math.min(f.length(), 65536)];
            in.readFully(h);
            if (h.length >= 24 && (h[0] & 0xFF) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') {
                return new int[] {StandInServer.readInt(h, 16), StandInServer.readInt(h, 20)};
            }
            if (h.length >= 10 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F') {
                return new int[] {(h[6] & 0xFF) | (h[7] & 0xFF) << 8, (h[8] & 0xFF) | (h[9] & 0xFF) << 8};
            }
            if (h.length >= 4 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8) {
                int p = 2;
                while (p + 9 < h.length) {
                    if ((h[p] & 0xFF) != 0xFF) {
                        return null;
                    }
                    int marker = h[p + 1] & 0xFF;
                    int len = (h[p + 2] & 0xFF) << 8 | (h[p + 3] & 0xFF);
                    if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                        return new int[] {(h[p + 7] & 0xFF) << 8 | (h[p + 8] & 0xFF), (h[p + 5] & 0xFF) << 8 | (h[p + 6] & 0xFF)};
                    }
                    p += 2 + len;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
