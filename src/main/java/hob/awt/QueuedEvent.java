package hob.awt;

import hob.cuc.EventTarget;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

/** An event that hands its parameter to its target when the AWT event thread dispatches it. */
public class QueuedEvent extends AWTEvent implements ActiveEvent {

  private final EventTarget target;
  private final Object parameter;

  public QueuedEvent (Object source, EventTarget target, Object parameter) {
    super(source, RESERVED_ID_MAX + 1);
    this.target = target;
    this.parameter = parameter;
  }

  public void dispatch () {
    target.handleEvent(getSource(), parameter);
  }
}
