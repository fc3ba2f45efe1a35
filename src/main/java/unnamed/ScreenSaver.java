package unnamed;

/**
 * The screen saver state AppContext keeps up to date while AppConfig.screenSaverEnabled is set:
 * the time of the last idle pass, and whether the saver is showing. Any input hides it.
 */
public final class ScreenSaver {
    private static ScreenSaver instance;

    /** The saver is showing. */
    public boolean active;
    /** Time in ms of the last loop pass with no input. */
    public long lastActivity;

    private ScreenSaver() {
        this.lastActivity = System.currentTimeMillis();
    }

    public static synchronized ScreenSaver getInstance() {
        if (instance == null) {
            instance = new ScreenSaver();
        }
        return instance;
    }

    /** Leaves the saver and repaints the screen under it. */
    public void hide() {
        this.active = false;
        this.lastActivity = System.currentTimeMillis();
        AppContext.getInstance().repaintClip();
    }
}
