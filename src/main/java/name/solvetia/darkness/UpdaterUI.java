package name.solvetia.darkness;

public abstract class UpdaterUI {
  /**
   * warn and inform only give YES or CANCEL; confirm alone can give NO.
   */
  public enum ConfirmResult {
    YES,NO,CANCEL,
  };
  public abstract void setCurTask(String task);
  // determines whether setIndeterminate and setDeterminateProgress can be
  // useful (if not, the "bar" can just spin or be simple text)
  public abstract boolean usesProgress();
  // determines whether the bar's text should be displayed, and what it should
  // say
  public abstract void setProgressString(String s);
  public abstract void setIndeterminate();
  /**
   * min and max bound the values later passed to setDeterminateProgress.
   */
  public abstract void setDeterminateBounds(int min, int max);
  public abstract void setDeterminateProgress(int progress);
  public abstract ConfirmResult confirm(String title, String body);
  public abstract ConfirmResult warn(String title, String body);
  public abstract ConfirmResult inform(String title, String body);
  public abstract void error(String title, String body);
  public abstract void message(String s);
  /**
   * Call once, after the last prompt or progress update.
   */
  public abstract void dispose();
}
