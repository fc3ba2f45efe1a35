package javax.microedition.content;

import java.io.IOException;

/**
 * Stand-in for JSR-211's content handler Registry, which MicroEmulator 2.0.4 does not ship.
 * This machine has no content handlers, so every invocation is refused, as a real registry
 * refuses content that no handler is registered for.
 */
public class Registry {

    private Registry() {
    }

    public static Registry getRegistry(String classname) {
        return new Registry();
    }

    public boolean invoke(Invocation invocation) throws IOException {
        throw new IOException("No content handler for " + invocation.getURL());
    }
}
