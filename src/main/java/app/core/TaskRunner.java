package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs work on the one task thread that players are created and driven on: the main thread.
 * getExecutor() is a separate background thread for work that must not block that thread.
 */
public final class TaskRunner {

    private static final TaskRunner INSTANCE = new TaskRunner();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "TaskRunner-background");
        thread.setDaemon(true);
        return thread;
    });

    private TaskRunner() {}

    public static TaskRunner getInstance() {
        return INSTANCE;
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }

    /**
     * Queues the task on the task thread and returns at once.
     */
    public void execute(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Runs the task on the task thread and blocks until it is done; on that thread it runs
     * inline. An exception thrown by the task is rethrown to the caller.
     */
    public void executeAndWait(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(task, null);
        execute(future);
        try {
            future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
