package hob.tasks;

/** Does the work of the tasks handed to TaskRunner, on a worker thread. */
public interface TaskHandler {

  void dispatchTask (int taskId, Object param);
}
