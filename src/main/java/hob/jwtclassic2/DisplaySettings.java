/*
 * Plain holder of display options with public mutable fields. resetDefaults sets every field,
 * clone gives an independent copy, and two static helpers convert between a width and height and a
 * resolution index into DisplayModes.resolutions shifted by 3.
 */
package hob.jwtclassic2;

import hob.cuc.ByteUtils;
import hob.rdp.clipboard.DisplayModes;

/**
 * Mutable display option values.
 */
public final class DisplaySettings implements Cloneable
{
  public int mode;
  public int colorDepth;
  public int frameSkip;
  public int width;
  public int height;
  public int tileSize;
  public int quality;
  public int cursorIndex;

  // boolean option flags
  public boolean fullscreen;
  public boolean showFps;
  public boolean soundEnabled;
  public boolean musicEnabled;
  public boolean hardwareAccel;
  public boolean debugOverlay;
  public boolean vsyncEnabled;
  public boolean windowed;

  // resolution strings of the form "<width> x <height>"; resolution indices are offset by 3
  public static final String[] resolutionNames = DisplayModes.resolutions;

  /**
   * Builds the text "w x h" and looks it up. A match at array position 0 gives index 3, and no
   * match gives -1.
   */
  public static int indexOfResolution(int w, int h)
  {
    int idx = ByteUtils.indexOf(resolutionNames, new StringBuffer().append(w).append(" x ").append(h).toString());

    if (idx < 0)
    {
      return -1;
    }
    return idx + 3;
  }

  /**
   * Inverse of indexOfResolution: index 3 reads array position 0, and an index below 3 or past the
   * end of the array throws ArrayIndexOutOfBoundsException.
   */
  public static int[] decodeResolution(int index)
  {
    return DisplayModes.parseResolution(resolutionNames[index - 3]);
  }

  public final void resetDefaults()
  {
    mode = 0;
    colorDepth = 1;
    frameSkip = 4;
    width = 800;
    height = 600;
    tileSize = 100;
    quality = 90;
    fullscreen = true;
    cursorIndex = 0;
    showFps = false;
    soundEnabled = true;
    musicEnabled = true;
    hardwareAccel = true;
    debugOverlay = false;
    vsyncEnabled = true;
    windowed = false;
  }

  /**
   * All fields are primitives, so the shallow copy from Object.clone shares no state with the
   * original.
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException cnsex)
    {
    }
    DisplaySettings copy = new DisplaySettings();
    copy.resetDefaults();
    return copy;
  }
}
