/*
 * Holds a profile's data on top of BaseItem. The constructor sets level 0, priority 5, score and
 * rank 0, an empty entry list and empty bounds. createView wraps the profile in a SettingsInfo,
 * and isUnlocked returns the opposite of locked.
 */
package unnamed;

import java.util.Vector;

public final class ProfileData extends BaseItem {

  public boolean locked;
  public boolean multiple;
  public byte type;
  public byte level;
  public String name;
  public byte priority;
  public int x = 0;
  public int score;
  public int rank;
  public byte defaultIndex;
  public Vector entries;
  public Rect bounds;

  public ProfileData(DataBlock document) {
    super(document);
    this.level = 0;
    this.priority = 5;
    this.score = 0;
    this.rank = 0;
    this.entries = new Vector();
    this.bounds = new Rect();
  }

  public final SettingsInfo createView() {
    SettingsInfo view = new SettingsInfo(this);
    return view;
  }

  public final boolean isUnlocked() {
    if (!this.locked) {
      return true;
    }
    return false;
  }

}
