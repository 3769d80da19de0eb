package hob.awt;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;

/** Waits for images to load. */
public final class ImageLoadTracker {

  private ImageLoadTracker () {
  }

  /** False when loading failed or the wait was interrupted. */
  public static boolean waitForLoad (Image image, Component component) {
    MediaTracker tracker = new MediaTracker(component);
    tracker.addImage(image, 0);
    try {
      tracker.waitForID(0);
    } catch (InterruptedException ex) {
      return false;
    }
    return !tracker.isErrorID(0);
  }
}
