package hob.cuc;

import hob.awt.InputField;
import hob.event.SessionEvent;

/** Told of the events of a channel or a form. */
public interface ChannelListener {

  /** A form field holds a value that is not allowed; reason may be null. */
  default void onInvalidField (InputField field, Object reason) {
  }

  /** The session's mode changed: 2 and above while it is the active one. */
  void onSessionModeChanged (int mode);

  /** Something the listener watches changed, such as the system clipboard. */
  void onEvent (Object source, Object data);

  void onNotification (SessionEvent event);
}
