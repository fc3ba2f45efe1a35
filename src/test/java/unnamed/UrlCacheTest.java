/*
 * Most tests call one UrlCache helper with a single input and check the exact string it returns.
 * One test checks the reference count of a cached record. Only the cookie test touches record
 * stores, so only it resets them first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Addresses as pages give them (UrlCache), the records cached for them and the cookies kept for
 * them (CookieStore).
 */
public class UrlCacheTest {

    @Test
    public void anchorLinkResolvesToThePageItself() {
        // A bare fragment resolves against the base address and keeps its directory and file.
        assertEquals("http://pages.example/dir/first.html#end",
                UrlCache.resolveAndEncode("#end", "http://pages.example/dir/first.html"));
    }

    @Test
    public void pageAddressWithoutWebAddressIsKept() {
        assertEquals("page://saved/1", UrlCache.stripPagePrefix("page://saved/1"));
    }

    @Test
    public void questionMarkInTheFragmentIsNoQuery() {
        // The question mark comes after the fragment sign, so the address comes back unchanged.
        assertEquals("http://pages.example/a.html#top?x", UrlCache.encodeQuery("http://pages.example/a.html#top?x", true));
    }

    @Test
    public void plainTextDecodesAsItIsWithoutUtf8() {
        // With false, %20 becomes a space and the equals sign is kept.
        assertEquals("a b=c", UrlCache.urlDecode("a%20b=c", false));
    }

    @Test
    public void recordStaysCachedWhileItsSecondOwnerUsesIt() {
        UrlCache cache = new UrlCache(null);
        cache.createEntry("tab1", "http://pages.example/logo.png", (short) 0, new byte[] {1});
        cache.createEntry("tab2", "http://pages.example/logo.png", (short) 0, new byte[] {1});
        // Both owners created the same address, so releasing tab1 still leaves tab2 holding the
        // record.
        cache.release("tab1", "http://pages.example/logo.png");
        assertTrue(cache.contains("http://pages.example/logo.png"));
    }

    @Test
    public void combinedSetCookieHeaderKeepsEveryCookie() {
        // Resetting the stores also drops CookieStore's instance, so no cookie from an earlier
        // test is seen.
        RmsTestSupport.useEmptyStores();
        Vector names = new Vector();
        names.addElement("Set-Cookie");
        Vector values = new Vector();
        // One header value carries two cookies separated by a comma; both must come back joined by
        // "; " in the Cookie header.
        values.addElement("a=1; path=/, b=2; path=/");
        // Headers are passed as two vectors, names first and values second, matched by index.
        CookieStore.getInstance().storeCookies("http://www.cookies.example/", new Vector[] {names, values});
        assertEquals("a=1; b=2", CookieStore.getInstance().getCookies("http://www.cookies.example/").get("Cookie"));
    }
}
