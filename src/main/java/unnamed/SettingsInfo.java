/*
 * Holds one settings row: text, value, path, nesting level, and selected and secure flags.
 */
package unnamed;

public final class SettingsInfo {
    public boolean selected;
    public String value;
    public String path;
    public String text;
    public int level;
    public boolean secure = false;

    public SettingsInfo(ProfileData obj) {
    }
}
