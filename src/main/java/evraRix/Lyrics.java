/*
 * Declares what a lyrics display offers: taking text as fragments or lines, being opened, started,
 * stopped, reset and closed, and having its font, size, four colors and playback positions set.
 */
package evraRix;

import java.awt.Color;
import java.awt.Font;

import evraRix.helperClasses.TextFragment;

public interface Lyrics {
  public void setTextFragments(TextFragment[] lyrics);

  public void setLines(String[] lyrics);

  public void setIsKarFile(boolean isKarfile);

  public void openDisplay();

  public void startUpdating();

  public void stopUpdating();

  public void closeDisplay();

  public void resetDisplay();

  public void setFont(Font f, boolean fontchange);

  public void setFontSize(int size, boolean change);

  public void updateColors(Color c1, Color c2, Color c3, Color c4);

  public void setnewPosition(int position);

  public void setAheadPosition(int position);

}
