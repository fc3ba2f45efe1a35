package unnamed;

/**
 * One switch of the page engine's options, kept by Navigator (setOptionFlag / isOptionSet).
 */
public final class Options {
  private boolean flag;

  public final void setFlag(boolean flag) {
    this.flag = flag;
  }

  public final boolean isFlagSet() {
    return this.flag;
  }
}
