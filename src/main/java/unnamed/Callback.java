package unnamed;

/**
 * Receives a page that RequestManager.pushDataWithCallback parsed from bytes it was given, as the
 * snapshot of its page entry.
 */
public interface Callback {
    /**
     * Gets the page after parsing, not its raw bytes.
     */
    public abstract void onLoad(PushMessage page);
}
