package javax.microedition.content;

/**
 * Stand-in for JSR-211's content handler Registry and the phone's content handlers, which
 * MicroEmulator 2.0.4 does not ship: a handler accepts every invocation, prints the URL it was
 * given to stdout, and needs no exit of the calling MIDlet (invoke returns false).
 */
public class Registry {

    private Registry() {
    }

    public static Registry getRegistry(String classname) {
        return new Registry();
    }

    public boolean invoke(Invocation invocation) {
        System.out.println("Content handler opens " + invocation.getURL());
        // Always false and no handler lookup; JSR-211 returns true when the caller must exit
        // first.
        return false;
    }
}
