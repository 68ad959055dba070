/*
 * Stand-in for the platform's thread pool: runs work on a JDK executor. The work runs with a
 * copy of a request context: the one given, or else the one of the thread that hands it in.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable command) {
        execute(command, RequestContext.get());
    }

    public void execute(Runnable command, RequestContext context) {
        executor.execute(() -> {
            RequestContext.copyAndSet(context);
            command.run();
        });
    }
}
