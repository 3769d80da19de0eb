package hob.event;

import hob.tasks.TaskHandler;
import hob.tasks.TaskRunner;

/** Hands work to a worker thread, away from the thread that posts it. */
public final class EventQueue {

  private EventQueue () {
  }

  /** The handler gets kind and arg on a worker thread. */
  public static void post (TaskHandler handler, int kind, Object arg) {
    TaskRunner.execute(handler, kind, arg);
  }
}
