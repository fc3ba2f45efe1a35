package unnamed;

/**
 * A timer task run by TimedTaskQueue. Every 500 ms tick takes 500 from remaining; when it reaches
 * zero the task is due: remaining starts again from interval, repeats counts down (the value
 * -2147483647 repeats forever) and a type-1 task calls listener.onMessage(id, this). Tasks carrying
 * a request (isRequest) are loaded by RequestManager when they fire, for example a page refresh.
 */
public final class ScheduledTask {
    /**
     * Passed to listener.onMessage when a type-1 task is due.
     */
    public int id;
    /** 1 calls the listener when the task is due; other types are only counted down. */
    public byte type;
    /** Milliseconds between two runs. */
    public int interval;
    /** Milliseconds left until the next run. */
    public int remaining;
    /** Runs left, or -2147483647 for a task that never ends. */
    public int repeats;
    public MessageListener listener;
    /** The name TimedTaskQueue.removeByName removes by: a page key or uid, or "0" for the push refresh. */
    public String key;

    /** The request of a task that loads a page when it fires. */
    public boolean isRequest;
    public String url;
    public String referer;
    public String title;
    /** 1 sends a GET, any other value a POST; 0 also sends body. */
    public int method;
    public byte[] body;

    public ScheduledTask(int id, byte type, int interval, int repeats, MessageListener listener) {
        this.id = id;
        this.type = type;
        this.interval = interval;
        // remaining starts at the full interval, so the first run comes one interval after
        // creation, not at once.
        this.remaining = interval;
        this.repeats = repeats;
        this.listener = listener;
    }
}
