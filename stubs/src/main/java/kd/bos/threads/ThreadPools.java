/*
 * Stand-in for the platform's thread pool factory: pools handing on to JDK executors. A "cached"
 * pool keeps its core threads, adds threads up to its maximum while work arrives, queues the rest
 * and lets the extra threads go after a minute idle. Threads are daemons named after the pool.
 */
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        GrowFirstQueue queue = new GrowFirstQueue();
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60L, TimeUnit.SECONDS,
                queue, factory, (runnable, pool) -> queue.put(runnable));
        queue.executor = executor;
        return new ThreadPool(executor);
    }

    /**
     * A work queue that refuses work while the pool may still grow, so the executor adds a thread
     * first (the JDK executor otherwise only grows when its queue is full); work refused at the
     * maximum is queued by the rejection handler.
     */
    private static final class GrowFirstQueue extends LinkedBlockingQueue<Runnable> {
        private static final long serialVersionUID = 1L;
        private transient ThreadPoolExecutor executor;

        @Override
        public boolean offer(Runnable runnable) {
            if (executor.getPoolSize() < executor.getMaximumPoolSize()) {
                return false;
            }
            return super.offer(runnable);
        }

        /** Queues work whatever the pool's size (for work refused at the maximum). */
        @Override
        public void put(Runnable runnable) {
            super.offer(runnable);
        }
    }
}
