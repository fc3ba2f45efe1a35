/*
 * Keeps HTTP cookies per domain in memory, saves them to a record store, and builds request
 * headers from them. Each entry in domains maps a domain string to an Object[3] of domain,
 * ordinary cookie Vector and "QCookie" Vector, and each cookie is a String[6] of name, value,
 * expires, max-age, path and domain. Response headers reach applyCookies through
 * storeResponseCookies or storeCookies, where they are parsed, split and merged into that table,
 * and getCookies reads the table back for a URL. The singleton loads saved data when created, and
 * save writes only cookies that carry an expires value into record 1 of store "db0".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class CookieStore
{
    /**
     * Shared static handle: openStore reuses it while it is non-null and closeStore sets it back
     * to null, so loadCookies and save each open it and then close it.
     */
    public static RecordStore recordStore;

    /**
     * Cleared by the first save, so only that call closes the store and empties domains.
     */
    private boolean opened = true;

    /**
     * Keys may start with '.' for cookies that apply to subdomains; values are entries built by
     * newEntry.
     */
    public Hashtable domains;

    /**
     * Reused by every save; it is reset before each write, so its bytes always hold one complete
     * snapshot.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private DataOutputStream output = new DataOutputStream(this.buffer);

    private static CookieStore instance;

    private CookieStore()
    {
        this.init();
    }

    /**
     * The instance is created lazily on first call, and its constructor loads the saved cookies,
     * so that first call reads the record store.
     */
    public static CookieStore getInstance()
    {
        if (instance == null) {
            instance = new CookieStore();
        }
        return instance;
    }

    /**
     * clear sets domains to null before calling here, so a fresh table is built before the saved
     * cookies are loaded again.
     */
    private void init()
    {
        if (this.domains == null) {
            this.domains = new Hashtable();
        }
        this.loadCookies();
    }

    /**
     * Appends "name=value; " for each live cookie whose path occurs anywhere inside httpPath (a
     * substring test, not a prefix test); a null path or null httpPath matches. Expired cookies
     * are removed from the stored vector itself, and n-- keeps the element after a removed one
     * from being skipped. Returns the whole buffer text, including what earlier calls appended.
     */
    private String appendCookies(StringBuffer value, Vector cookies, String httpPath)
    {
        if (cookies != null) for (int n = 0; n < cookies.size(); n++)
        {
            String[] item = (String[])cookies.elementAt(n);
            if (isExpired(item))
            {
                cookies.removeElementAt(n--);
            } else if ((item[4] != null) && (httpPath != null) && (httpPath.indexOf(item[4]) < 0))
            {
            } else
            {
                value.append(item[0]).append("=").append(item[1]).append("; ");
            }
        }
        return value.toString();
    }

    /**
     * Walks the host's suffixes: for a.b.example.com it looks up "a.b.example.com",
     * ".b.example.com" and ".example.com", stopping once two labels remain. A two-label host such
     * as example.com is looked up only as ".example.com", and an IP host only as itself. An
     * exception returns the headers built so far.
     */
    public final synchronized Hashtable getCookies(String url)
    {
        Hashtable headers = new Hashtable();
        if (!isAllowed(url)) return headers;
        StringBuffer oldStr = new StringBuffer(30);
        StringBuffer cookieStr = new StringBuffer();
        StringBuffer qCookieStr = new StringBuffer();
        try {
            String[] objs = UrlCache.splitUrl(url);
            if (objs == null) return headers;
            String host = objs[1];
            String httpPath = objs[2];
            int len = 0;
            String[] labels = null;
            int i = 0;
            boolean bIp;
            if (bIp = UrlCache.isIpAddress(host))
            {
                labels = null;
                len = 0;
            } else
            {
                labels = ByteUtil.split(host, ".");
                len = labels.length;
            }
            do
            {
                String domainStr;
                if (bIp)
                {
                    domainStr = host;
                } else
                {
                    oldStr.setLength(0);
                    // A leading dot marks every suffix after the full host, and also the full host
                    // when it has only two labels.
                    if ((i > 0) || ((i == 0) && (len == 2)))
                    {
                        oldStr.append('.');
                    }
                    for (int n = i; n < len; n++) {
                        oldStr.append(labels[n]).append('.');
                    }
                    // Drops the '.' appended after the last label.
                    domainStr = oldStr.deleteCharAt(oldStr.length() - 1).toString();
                }
                if (this.domains.containsKey(domainStr))
                {
                    Object[] item = (Object[])this.domains.get(domainStr);
                    appendCookies(cookieStr, (Vector)item[1], httpPath);
                    appendCookies(qCookieStr, (Vector)item[2], httpPath);
                }
            } while (!bIp && (i++ < len - 2));
            // Ordinary cookies are sent only when cookies are enabled, while QCookie is sent
            // whenever isAllowed let the URL through.
            if (AppConfig.cookiesEnabled && cookieStr.length() > 0)
            {
                // Trims the final "; ", so "a=1; b=2; " becomes "a=1; b=2".
                cookieStr.delete(cookieStr.length() - 2, cookieStr.length());

                headers.put("Cookie", cookieStr.toString());
            }
            if (qCookieStr.length() > 0)
            {
                qCookieStr.delete(qCookieStr.length() - 2, qCookieStr.length());

                headers.put("QCookie", qCookieStr.toString());
            }
            return headers;
        } catch (Exception e)
        {
        }
        return headers;
    }

    public static RecordStore openStore()
    {
        // If opening fails, the method returns whatever recordStore holds, which is null when no
        // store was open.
        if (recordStore != null) return recordStore;
        try {
            recordStore = RecordDatabase.openStore("db0", true);
            return recordStore;
        } catch (Exception e) {
        }
        return recordStore;
    }

    public static void closeStore()
    {
        RecordDatabase.closeStore(recordStore);
        recordStore = null;
    }

    /**
     * Record 1 holds an int block count, then for each block an int cookie count (just -1 for an
     * empty block), a type byte (1 for q-cookies, 0 for ordinary cookies), the domain as UTF and
     * six strings per cookie. Expired cookies are dropped while reading.
     */
    private void loadCookies()
    {
        try {
            openStore();
            // An empty store or a pending upgrade loads nothing; the finally block still closes
            // the store.
            if ((recordStore.getNumRecords() == 0) || (RecordDatabase.upgradePending)) return;
            byte[] data = recordStore.getRecord(1);
            if ((data == null) || (data.length == 0))
                return;
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream bufStream = new DataInputStream(buffer);
            int domainNO = bufStream.readInt();
            for (int i = 0; i < domainNO; i++)
            {
                int cookieNum;
                if ((cookieNum = bufStream.readInt()) == -1) continue;
                byte cookieType = bufStream.readByte();
                String domain = bufStream.readUTF();
                Vector vec = new Vector();
                for (int j = 0; j < cookieNum; j++)
                {
                    String[] cookie = new String[6];
                    readCookie(bufStream, cookie);
                    if (!isExpired(cookie))
                        vec.addElement(cookie);
                }
                Object[] objs;
                if (this.domains.containsKey(domain))
                {
                    objs = (Object[])this.domains.get(domain);
                } else
                {
                    objs = newEntry(domain);
                    // "".endsWith(domain) is true only when domain is empty, so an entry for an
                    // empty domain is built but never added to the table.
                    if (!"".endsWith(domain))
                        this.domains.put(domain, objs);
                }
                // A later block of the same type for the same domain replaces the vector stored
                // earlier.
                if (cookieType == 1) objs[2] = vec;
                else if (cookieType == 0) objs[1] = vec;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            // Runs on every path, including the early returns.
            closeStore();
        }
    }

    /**
     * Writes one block in the layout loadCookies reads; a lone -1 stands for a null entry, an
     * empty vector, or a vector holding only cookies without expires.
     */
    private void writeCookies(Object[] entry, boolean qCookie)
        throws IOException
    {
        if (entry == null)
        {
            this.output.writeInt(-1);
            return;
        }
        Vector vec;
        byte cookieType;
        if (qCookie)
        {
            vec = (Vector)entry[2];
            cookieType = 1;
        } else {
            vec = (Vector)entry[1];
            cookieType = 0;
        }

        if ((vec == null) || (vec.size() <= 0))
        {
            this.output.writeInt(-1);
            return;
        }

        // Session cookies (no expiry) are not persisted
        int count = vec.size();
        // Count skips cookies without expires, so the count written equals the number of cookies
        // the second loop writes.
        for (int n = 0; n < vec.size(); n++) {
            String[] cookie = (String[])vec.elementAt(n);
            if (cookie[2] == null) {
                count--;
            }
        }

        if (count <= 0)
        {
            this.output.writeInt(-1);
            return;
        }

        this.output.writeInt(count);
        this.output.writeByte(cookieType);
        this.output.writeUTF((String) entry[0]);
        for (int n = 0; n < vec.size(); n++) {
            String[] cookie = (String[])vec.elementAt(n);
            if (cookie[2] != null) {
                // A failed write is ignored and the loop moves on to the next cookie.
                try {
                    ByteUtil.writeString(this.output, cookie[0]);
                    ByteUtil.writeString(this.output, cookie[1]);
                    ByteUtil.writeString(this.output, cookie[2]);
                    ByteUtil.writeString(this.output, cookie[3]);
                    ByteUtil.writeString(this.output, cookie[4]);
                    ByteUtil.writeString(this.output, cookie[5]);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads response headers by index until getHeaderFieldKey returns null, keeping Set-Cookie and
     * Set-QCookie headers (in any case) whose values are non-empty. Returns parallel vectors with
     * names at [0] and values at [1]; an IOException ends the walk and keeps what was already
     * gathered.
     */
    private static Vector[] extractSetCookies(HttpConnection connection)
    {
        Vector[] vectors = new Vector[2];Vector keys = new Vector();Vector values = new Vector();
        try {
            int i = 0;String name;
            for (; (name = connection.getHeaderFieldKey(i)) != null; i++) {
                if ((name.equalsIgnoreCase("Set-Cookie")) || (name.equalsIgnoreCase("Set-QCookie"))) {
                    String value;
                    if (((value = connection.getHeaderField(i)) != null) && (value.length() > 0)) {
                        keys.addElement(name);
                        values.addElement(value);
                    }
                }
            }
        }
        catch (IOException e) {
        }
        vectors[0] = keys;
        vectors[1] = values;
        return vectors;
    }

    // Splits a combined Set-Cookie header on the commas that separate cookies,
    // skipping commas that belong to attribute values such as expires
    private static String[] splitCookieHeader(String header)
    {
        int from = 0;
        int to = header.length();int iPos = 0;
        int last = to;
        Vector tokenVct = new Vector();

        // At each comma the code scans ahead. An '=' preceded by an attribute name keeps scanning,
        // any other '=' starts a new cookie and splits, reaching the end splits off the rest, and
        // another comma moves n there. For "a=1; expires=x, y, b=2" the first comma runs into the
        // second, and the second finds "b=", giving "a=1; expires=x, y" and " b=2".
        for (int n = 0; n < to; n++)
        {
            char c = header.charAt(n);
            if (c != ',') continue;
            last = n;if (n == to - 1)
            {
                iPos = 1;
            } else {
                for (int i = n + 1; i < to; i++) {
                    char nextChar = header.charAt(i);
                    if (nextChar == '=') {
                        String cookieContext;
                        // Up to seven characters before the '=' are checked, which is enough to
                        // hold "expires", "max-age", "comment" or "version".
                        if (i - 7 > 0) {
                            cookieContext = header.substring(i - 7, i).toLowerCase();
                        }
                        else {
                            cookieContext = header.substring(0, i).toLowerCase();
                        }

                        if ((cookieContext.endsWith("path")) || (cookieContext.endsWith("domain")) || (cookieContext.endsWith("expires")) || (cookieContext.endsWith("max-age")) || (cookieContext.endsWith("comment")) || (cookieContext.endsWith("version"))) continue;
                        iPos = 1;
                        break;
                    }if (i == to - 1) {
                        last = to;
                        iPos = 1;

                        break;
                    }if (nextChar == ',') {
                        // n is set to i - 1 so that the outer n++ resumes at the comma just found.
                        n = i - 1;
                        break;
                    }
                }
            }
            if (iPos == 1)
            {
                tokenVct.addElement(header.substring(from, last));
                from = last + 1;
                iPos = 0;
            }
        }
        // When nothing was split off, the text up to last is the only token; otherwise any text
        // after the final split becomes the last token.
        if (from == 0) tokenVct.addElement(header.substring(from, last));
        else if (from < to) tokenVct.addElement(header.substring(from));
        String[] tokens = new String[tokenVct.size()];
        for (int n = 0; n < tokens.length; n++)
            tokens[n] = ((String)tokenVct.elementAt(n));
        return tokens;
    }

    /**
     * The first name=value term supplies name and value, and later terms fill expires, Max-Age,
     * Path and Domain, with names matched in any case. Terms with no '=' or a leading '=' are
     * ignored. url is the domain computed by applyCookies. An exception leaves both result slots
     * null.
     */
    private Vector[] parseCookies(String url, Vector[] vectors)
    {
        Vector[] values = new Vector[2];Vector cookieVct = new Vector();Vector qCookieVct = new Vector();
        try {
            Vector keys = vectors[0];Vector vctValues = vectors[1];

            for (int i = 0; i < keys.size(); i++)
            {
                String key;

                boolean isQCookie;
                if ((key = (String)keys.elementAt(i)).equalsIgnoreCase("Set-Cookie"))
                {
                    isQCookie = false;
                } else {
                    if (!key.equalsIgnoreCase("Set-QCookie")) continue;
                    isQCookie = true;
                }
                String value;
                if (((value = (String)vctValues.elementAt(i)) == null) || (value.length() <= 0))
                    continue;
                String[] cookies = splitCookieHeader(value);

                for (int j = 0; j < cookies.length; j++)
                {
                    String[] cookie = new String[6];
                    String[] terms = ByteUtil.split(cookies[j], ";");
                    for (int k = 0; k < terms.length; k++)
                    {
                        int pos;
                        if ((pos = terms[k].indexOf("=")) > 0)
                        {
                            String attr = terms[k].substring(0, pos).trim();
                            String val = terms[k].substring(pos + 1);
                            if (k == 0)
                            {
                                cookie[0] = attr;
                                cookie[1] = val;
                            } else if (attr.equalsIgnoreCase("expires"))
                            {
                                cookie[2] = val;
                            }
                            else if (attr.equalsIgnoreCase("Domain"))
                            {
                                // A Domain of "example.com" becomes ".example.com" unless it
                                // equals url or already starts with '.'.
                                if ((val != null) && (!val.equalsIgnoreCase(url)) && (!val.startsWith(".")))
                                {
                                    val = "." + val;
                                }
                                cookie[5] = val;
                            } else if (attr.equalsIgnoreCase("Max-Age"))
                            {
                                cookie[3] = val;
                            } else if (attr.equalsIgnoreCase("Path"))
                            {
                                cookie[4] = val;
                            }
                        }
                    }
                    String domain;
                    // A cookie is kept when it has no Domain, or when url ends with its Domain and
                    // UrlCache.isSecondLevelDomain returns false for that Domain; all other
                    // cookies are discarded.
                    if (((domain = cookie[5]) == null) || (domain.length() <= 0) || ((url.endsWith(domain)) && (!UrlCache.isSecondLevelDomain(domain))))
                    {
                        if (isQCookie)
                            qCookieVct.addElement(cookie);
                        else
                            cookieVct.addElement(cookie);
                    }
                }
            }
            values[0] = cookieVct;
            values[1] = qCookieVct;
        } catch (Exception e) {
        }
        return values;
    }

    /**
     * The key is the cookie's own Domain, or the fallback domain when it has none. A stored cookie
     * with the same name and path is removed when the incoming one is expired; otherwise its
     * value, expires, max-age and domain are overwritten. Unmatched cookies are appended even when
     * expired, and an unknown key gets a new entry.
     */
    private void mergeCookies(String domain, Vector cookies, boolean qCookie)
    {
        for (int n = 0; n < cookies.size(); n++) {
            String domainStr;
            String[] cookie;
            if (((cookie = (String[])cookies.elementAt(n)) != null) && (cookie[5] != null)) domainStr = cookie[5]; else
                domainStr = domain;
            if (this.domains.containsKey(domainStr))
            {
                Object[] entrys = (Object[])this.domains.get(domainStr);
                Vector srcCookies;
                if (qCookie) srcCookies = (Vector)entrys[2]; else
                    srcCookies = (Vector)entrys[1];
                boolean bMerged = false;
                boolean bExpired = isExpired(cookie);
                for (int i = 0; i < srcCookies.size(); i++) {
                    String[] srcCookie;
                    if (equalCookies(srcCookie = (String[])srcCookies.elementAt(i), cookie))
                    {
                        if (bExpired) srcCookies.removeElementAt(i); else {
                            srcCookie[1] = cookie[1];
                            srcCookie[2] = cookie[2];
                            srcCookie[3] = cookie[3];
                            srcCookie[5] = cookie[5];
                            srcCookies.setElementAt(srcCookie, i);
                        }
                        bMerged = true;
                        break;
                    }
                }
                if (!bMerged)
                    srcCookies.addElement(cookie);
            } else
            {
                Object[] entrys = newEntry(domainStr);
                if (qCookie) ((Vector)entrys[2]).addElement(cookie); else
                    ((Vector)entrys[1]).addElement(cookie);
                this.domains.put(domainStr, entrys);
            }
        }
    }

    private static boolean isAllowed(String value)
    {
        String host = UrlCache.getFullHost(value);
        // A URL is allowed when cookies are enabled, or when its host ends with this fixed suffix,
        // so that host keeps cookies even when cookies are disabled.
        if ((AppConfig.cookiesEnabled) || ((host != null) && (host.endsWith(".browser.example"))))
        {
            return true;
        }
        return false;
    }

    public final synchronized void storeResponseCookies(String url, HttpConnection connection)
    {
        if (!isAllowed(url)) return;
        Vector[] cookieInfo = extractSetCookies(connection);
        applyCookies(url, cookieInfo);
    }

    public final synchronized void storeCookies(String url, Vector[] cookies)
    {
        if (!isAllowed(url)) return;
        applyCookies(url, cookies);
    }

    private void applyCookies(String url, Vector[] cookies)
    {
        String domain = null;String host = null;

        String urlStr = UrlCache.encodeQuery(url, true);
        String[] objs;
        if ((objs = UrlCache.splitUrl(urlStr)) == null) return;
        String urls = objs[0];
        if (UrlCache.isIpAddress((host = objs[1])))
            urls = host;
        domain = host;
        // Registrable domain of the host, e.g. name.com or name.com.cn
        String topDomain = null;
        String lowUrl = null;String[] lowDomain = null;
        int domainLen;
        if ((host != null) && (host.length() >= 3))
        {
            String[] rTopDomains = {
                    "com", "edu", "gov", "info", "net", "org" };

            String[] rcTopDomains = {
                    "cc", "ci", "cl", "cn", "co", "hk", "jp", "kr", "py", "tw", "tz", "ua", "ug", "uk", "us" };

            lowUrl = host.toLowerCase();
            // A host with one label has no registrable domain.
            if ((domainLen = (lowDomain = ByteUtil.split(lowUrl.toLowerCase(), ".")).length) <= 1) topDomain = null; else {
                String domainRoot = lowDomain[(domainLen - 1)];
                String domainSecond = lowDomain[(domainLen - 2)];
                // Under a country root, "x.name.com.cn" gives "name.com.cn" and "x.name.cn" gives
                // "name.cn".
                if (UrlCache.containsString(rcTopDomains, domainRoot))
                {
                    if (((UrlCache.containsString(rTopDomains, domainSecond)) && (domainLen >= 3)) && (lowDomain[(domainLen - 3)].length() > 0))
                    {
                        topDomain = lowDomain[(domainLen - 3)] + "." + domainSecond + "." + domainRoot;
                    } else if ((!UrlCache.containsString(rTopDomains, domainSecond)) && (domainLen >= 2) && (lowDomain[(domainLen - 2)].length() > 0))
                    {
                        topDomain = lowDomain[(domainLen - 2)] + "." + domainRoot;
                    }
                    else
                        topDomain = null;
                }
                else if ((UrlCache.containsString(rTopDomains, domainRoot)) && (lowDomain[(domainLen - 2)].length() > 0))
                {
                    topDomain = lowDomain[(domainLen - 2)] + "." + domainRoot;
                }
                else {
                    topDomain = null;
                }
            }
        }
        if ((topDomain != null) && (topDomain.equalsIgnoreCase(domain))) domain = "." + domain;
        Vector[] valueKeys = parseCookies(domain, cookies);
        String cUrl = urls;

        boolean bChanged = false;
        try
        {
            if ((valueKeys == null) || (valueKeys.length < 2)) return;
            Vector vCookie;
            if (((vCookie = valueKeys[0]) != null) && (vCookie.size() > 0))
            {
                mergeCookies(cUrl, vCookie, false);

                bChanged = true;
            }
            if (((vCookie = valueKeys[1]) != null) && (vCookie.size() > 0))
            {
                mergeCookies(cUrl, vCookie, true);

                bChanged = true;
            }
            // Only the shared handle is closed here; the cookies are written to storage by save.
            if (bChanged)
                closeStore();
        }
        catch (Exception e) {
        }
    }

    /**
     * Name and path are compared in any case, and a null on one side matches only a null on the
     * other.
     */
    private boolean equalCookies(String[] cookie1, String[] cookie2)
    {
        String name1 = cookie1[0];String name2 = cookie2[0];
        String path1 = cookie1[4];String path2 = cookie2[4];

        return ((name1 != null) && (name1.equalsIgnoreCase(name2)) || ((name1 == null) && (name2 == null))) && ((path1 != null) && (path1.equalsIgnoreCase(path2)) || ((path1 == null) && (path2 == null)));
    }

    /**
     * Deletes the stored data, then rebuilds domains through init.
     */
    public final synchronized void clear()
    {
        closeStore();
        RecordDatabase.deleteStore("db0");

        this.domains.clear();

        this.domains = null;
        init();
    }

    /**
     * Max-Age "0" expires a cookie at once. Otherwise expires is parsed by ByteUtil.parseLong and
     * compared with AppConfig.currentTime. A cookie without expires never counts as expired, and a
     * null cookie returns false.
     */
    public static boolean isExpired(String[] cookie)
    {
        if (cookie == null) return false;
        if ("0".equals(cookie[3])) return true;
        String expire;
        if ((expire = cookie[2]) == null) return false;
        if (ByteUtil.parseLong(expire) < AppConfig.currentTime())
        {
            return true;
        }
        return false;
    }

    public final synchronized void save()
    {
        try
        {
            Enumeration keys = this.domains.keys();
            openStore();
            this.buffer.reset();
            int domainNum = this.domains.size();
            // Each domain writes two blocks, q-cookies first and then ordinary cookies, so 3
            // domains give 6, and loadCookies reads 6 blocks with empty ones written as -1.
            this.output.writeInt(domainNum << 1);
            while (keys.hasMoreElements()) {
                String domain = (String)keys.nextElement();
                Object[] entrys = (Object[])this.domains.get(domain);
                writeCookies(entrys, true);
                writeCookies(entrys, false);
            }
            this.buffer.flush();
            byte[] data = this.buffer.toByteArray();
            int id;
            // On an empty store the next ID is 1, so the first save adds the record and later
            // saves overwrite record 1.
            if ((id = recordStore.getNextRecordID()) == 1) recordStore.addRecord(data, 0, data.length); else
                recordStore.setRecord(1, data, 0, data.length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Only the first save closes the store and empties the in-memory table.
            if (!this.opened) return;
            this.opened = false;
            closeStore();

            if (this.domains != null) this.domains.clear(); 
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads the six strings in the order writeCookies writes them; an IOException leaves the
     * remaining slots null.
     */
    public static void readCookie(DataInputStream is, String[] cookie)
    {
        try {
            cookie[0] = ByteUtil.readString(is);
            cookie[1] = ByteUtil.readString(is);
            cookie[2] = ByteUtil.readString(is);
            cookie[3] = ByteUtil.readString(is);
            cookie[4] = ByteUtil.readString(is);
            cookie[5] = ByteUtil.readString(is);
        } catch (IOException e) {
        }
    }

    /**
     * Slot 1 holds ordinary cookies and slot 2 q-cookies; both start as empty vectors.
     */
    public static Object[] newEntry(String domain)
    {
        Object[] entry = new Object[3];
        entry[0] = domain;
        entry[1] = new Vector(1, 1);
        entry[2] = new Vector(1, 1);

        return entry;
    }

    /**
     * Returns the value of a live q-cookie named "msid" (in any case) from a domain that
     * AppConfig.matches accepts, or null if there is none. Once msid holds a non-empty value, each
     * later inner scan stops after its first cookie.
     */
    public final String getMsid()
    {
        String msid = null;
        Enumeration e;
        Object[] objs;
        String domain;
        for (e = this.domains.elements(); e.hasMoreElements(); )
        {
            objs = (Object[])e.nextElement();
            if (!AppConfig.matches(domain = (String)objs[0])) continue;
            Vector cookies = (Vector)objs[2];
            if (cookies == null) continue;
            for (int j = 0; j < cookies.size(); j++)
            {
                String name = ((String[])cookies.elementAt(j))[0];
                String value = ((String[])cookies.elementAt(j))[1];
                if (isExpired((String[])cookies.elementAt(j)))
                {
                    continue;
                }
                if ("msid".equalsIgnoreCase(name)) {
                    msid = value;
                }
                if ((msid == null) || (msid.equals(""))) continue;
                break;
            }
        }
        return msid;
    }
}
