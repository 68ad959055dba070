/*
 * Stand-in for the platform's thread pool: runs work on a JDK executor. The work runs with a
 * copy of a request context: the one given, or else the one of the thread that hands it in.
 * The pools count the work handed in and not yet done, so the scheduler host can wait for it.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private static int pending;
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable command) {
        execute(command, RequestContext.get());
    }

    public void execute(Runnable command, RequestContext context) {
        changePending(1);
        executor.execute(() -> {
            try {
                RequestContext.copyAndSet(context);
                command.run();
            } finally {
                changePending(-1);
            }
        });
    }

    private static synchronized void changePending(int change) {
        pending += change;
        ThreadPool.class.notifyAll();
    }

    /** Waits until no pool has queued or running work. */
    public static synchronized void awaitIdle() throws InterruptedException {
        while (pending > 0) {
            ThreadPool.class.wait();
        }
    }
}
