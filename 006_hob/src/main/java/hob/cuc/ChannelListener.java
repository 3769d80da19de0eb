package hob.cuc;

import hob.awt.InputField;

/** Told of the events of a channel or a form. */
public interface ChannelListener {

  /** A form field holds a value that is not allowed; reason may be null. */
  default void onInvalidField (InputField field, Object reason) {
  }
}
