package hob.cuc;

/** Receives the events queued for it (hob.awt.QueuedEvent) on the event thread. */
public interface EventTarget {

  void handleEvent (Object source, Object parameter);
}
