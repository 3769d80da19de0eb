package hob.awt;

import java.awt.Toolkit;

/** Delivers queued events on the AWT event thread, in the order they were posted. */
public final class EventDispatcher {

  private static final EventDispatcher instance = new EventDispatcher();

  public static EventDispatcher getInstance () {
    return instance;
  }

  public void post (QueuedEvent event) {
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
  }
}
