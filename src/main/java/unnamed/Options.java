package unnamed;

/**
 * One switch of the page engine's options, kept by Navigator (setStatusBarShown / isStatusBarShown).
 */
public final class Options {
  /**
   * Starts false until setFlag is called.
   */
  private boolean flag;

  public final void setFlag(boolean flag) {
    this.flag = flag;
  }

  public final boolean isFlagSet() {
    return this.flag;
  }
}
