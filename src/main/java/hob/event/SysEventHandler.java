package hob.event;

/** Told of the events of the system, such as those of a native clipboard notifier. */
public interface SysEventHandler {

  /** Answers cancel, or another value to change it. */
  int onSysEvent (int type, Object data, int cancel);
}
