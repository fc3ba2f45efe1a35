package javax.microedition.content;

/**
 * Stand-in for JSR-211's Invocation, which MicroEmulator 2.0.4 does not ship: a request to open
 * the content at a URL with the platform's handler.
 */
public class Invocation {

    private final String url;

    public Invocation(String url) {
        // Keeps only the URL; JSR-211's Invocation also carries a type, an action and arguments.
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
