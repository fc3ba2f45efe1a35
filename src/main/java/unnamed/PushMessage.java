package unnamed;

/**
 * A snapshot of a page entry (ValueListener.snapshot): the parsed page and what is known about its
 * load. ResultSink hands it to the page engine with every page update.
 */
public final class PushMessage {
    /** The parsed page. */
    public DataBlock document;
    /** The stored-page state byte the page was loaded with (-1 for none). */
    public byte cacheState;
    public String title;
    /** The URL the page was finally fetched from (the broker's CurUrl). */
    public String url;
    /** The URL the page was requested with. */
    public String requestUrl;
    /** The page key. */
    public String pageKey;
    /** The security information the broker sent with the page. */
    public BrokerSecurityResponse security;
    /** The broker's response flag. */
    public byte responseFlag;
    /** True once the page is completely loaded. */
    public boolean complete;

    /**
     * Every field starts null, 0 or false; cacheState starts at 0, not -1, so the builder has to
     * set -1 itself to mean none.
     */
    public PushMessage() {
    }
}
