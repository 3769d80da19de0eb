package hob.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks on worker threads (daemons, made as needed and reused). */
public final class TaskRunner {

  private static final ExecutorService workers = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "tasks");
    t.setDaemon(true);
    return t;
  });

  private TaskRunner () {
  }

  public static void execute (TaskHandler handler, int taskId, Object param) {
    workers.execute(() -> handler.dispatchTask(taskId, param));
  }
}
