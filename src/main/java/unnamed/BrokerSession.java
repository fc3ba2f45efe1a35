package unnamed;

/**
 * The broker session of one page key, kept in HttpTransport.responses between requests: the ids
 * the broker returned with its last reply, sent back with the next request of that page, and the
 * charset label the request is encoded with.
 */
final class BrokerSession {
    /** The transport that keeps this session. */
    final HttpTransport transport;
    /** The transfer id of the broker's last reply. */
    int sessionId;
    /** The token of the broker's last reply. */
    String sessionKey;
    /** The charset of the page; utf-8 is used when it is not set. */
    String label;

    /**
     * Only the transport is set here; sessionId, sessionKey and label keep their defaults (0,
     * null, null) until a reply of the broker fills them.
     */
    BrokerSession(HttpTransport transport) {
        this.transport = transport;
    }
}
