/*
 * Stand-in for AppCompat's internal serial executor (generated name, not public in any served
 * package): runs the tasks given to it one after another on a backing executor. Each task runs
 * inside a TaskRunnable of kind 4, which calls a() to start the next queued task when it ends.
 */
package g;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import app.filesystem.TaskRunnable;

public final class p_2 implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final Executor executor;
    private Runnable active;

    public p_2(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(new TaskRunnable(4, this, task));
        if (active == null) {
            a();
        }
    }

    public synchronized void a() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
