package hob.rdp.clipboard;

import hob.tasks.TaskHandler;

/** A channel that does queued work on a worker thread (hob.event.EventQueue.post). */
interface ProtocolHandler extends TaskHandler {

  void processAsyncQueue (int kind, Object arg);

  default void dispatchTask (int taskId, Object param) {
    processAsyncQueue(taskId, param);
  }
}
