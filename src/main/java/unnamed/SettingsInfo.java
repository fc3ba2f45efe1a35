package unnamed;

public final class SettingsInfo {
    public boolean visible;
    public String title;
    public String path;
    public String url;
    public int level;
    public boolean secure = false;

    /**
     * The argument is ignored; every field keeps its default.
     */
    public SettingsInfo(ProfileData obj) {
    }
}
