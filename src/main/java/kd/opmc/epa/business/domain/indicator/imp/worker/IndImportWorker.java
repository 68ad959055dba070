/*
 * Base of the stages of the indicator import pipeline (validation, saving). A stage runs as a
 * Callable on a thread of its own: it takes batches from its input queue, hands each batch to a task
 * on its own pool and passes its results to its output queue.
 *
 * At most maxThread tasks run at once: submitWithTimeOut takes a permit of childThreadSemaphore
 * before it submits a task, and every task gives its permit back (release) when it ends, whatever
 * its outcome; childThreadMonitor counts the task bodies running. getBatchData sets isEnd once the
 * input queue is finished and drained. end waits until every task has given back its permit (at
 * most TASK_TIMEOUT_MINUTES), closes the pool and marks the output queue finished, so the next stage
 * knows no more data follows. A stage that fails badly interrupts the thread that started the
 * import, which then stops the import.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;

/**
 * 导入工作者
 */
public abstract class IndImportWorker implements Callable<Object> {

    private static final Log LOGGER = LogFactory.getLog(IndImportWorker.class);

    /**
     * Longest time end waits for the running tasks, and submitWithTimeOut for a free task slot.
     */
    private static final long TASK_TIMEOUT_MINUTES = 30L;

    /**
     * How long getBatchData waits for the first item of a batch.
     */
    private static final long POLL_MILLIS = 200L;

    private final String name;

    protected final IndImportStart importStart;

    private final ImportQueue<ImportBillData> inQueue;

    private final ImportQueue<ImportBillData> outQueue;

    private final int maxThread;

    private final ExecutorService executor;

    /**
     * Set once the input queue is finished and drained; the stage's loop then ends.
     */
    protected volatile boolean isEnd;

    /**
     * Task bodies running now.
     */
    protected final AtomicInteger childThreadMonitor = new AtomicInteger();

    /**
     * One permit per task that may run; a task takes one when submitted and gives it back when it
     * ends.
     */
    protected final Semaphore childThreadSemaphore;

    /**
     * @param name           工作者名称
     * @param importStart    导入启动器
     * @param inQueue        输入队列
     * @param outQueue       输出队列
     * @param maxThread      最大线程数
     */
    protected IndImportWorker(String name, IndImportStart importStart, ImportQueue<ImportBillData> inQueue,
                              ImportQueue<ImportBillData> outQueue, int maxThread) {
        this.name = name;
        this.importStart = importStart;
        this.inQueue = inQueue;
        this.outQueue = outQueue;
        this.maxThread = Math.max(1, maxThread);
        this.childThreadSemaphore = new Semaphore(this.maxThread);
        AtomicInteger threadNumber = new AtomicInteger();
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, name + "-" + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        this.executor = Executors.newFixedThreadPool(this.maxThread, threadFactory);
    }

    public String getName() {
        return name;
    }

    public IndImportStart getImportStart() {
        return importStart;
    }

    /**
     * Takes up to max bills from the input queue, waiting a moment for the first one. Once the input
     * queue is finished and drained it sets isEnd and gives what is left (possibly nothing).
     */
    protected List<ImportBillData> getBatchData(int max) {
        List<ImportBillData> batch;
        try {
            batch = inQueue.poll(max, POLL_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException(name + ": interrupted while waiting for data");
        }
        if (batch.isEmpty() && inQueue.isDrained()) {
            isEnd = true;
        }
        return batch;
    }

    /**
     * Passes bills on to the next stage.
     */
    protected void putToOutQueue(List<ImportBillData> billDatas) {
        if (outQueue != null) {
            outQueue.put(billDatas);
        }
    }

    /**
     * Runs the task on the stage's pool once a task slot is free; a slot that does not come free
     * within TASK_TIMEOUT_MINUTES, or a stopped import, ends the stage with an error.
     */
    protected void submitWithTimeOut(Supplier<Object> task) {
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(TASK_TIMEOUT_MINUTES);
        while (!tryAcquireSlot()) {
            if (importStart.isStoped()) {
                throw new KDBizException(name + ": the import was stopped");
            }
            if (System.currentTimeMillis() > deadline) {
                throw new KDBizException(name + ": no task slot came free within " + TASK_TIMEOUT_MINUTES + " minutes");
            }
        }
        executor.execute(task::get);
    }

    private boolean tryAcquireSlot() {
        try {
            return childThreadSemaphore.tryAcquire(POLL_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException(name + ": interrupted while waiting for a task slot");
        }
    }

    /**
     * Waits for the running tasks (all maxThread permits back), closes the pool and marks the output
     * queue finished.
     */
    protected void end(int maxThread) {
        int permits = Math.min(Math.max(1, maxThread), this.maxThread);
        try {
            if (childThreadSemaphore.tryAcquire(permits, TASK_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                childThreadSemaphore.release(permits);
            } else {
                LOGGER.warn("{}: tasks still running after {} minutes", name, TASK_TIMEOUT_MINUTES);
                importStart.writeErrorLog(new KDBizException(name + ": tasks still running after " + TASK_TIMEOUT_MINUTES + " minutes"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            importStart.writeErrorLog(e);
        } finally {
            executor.shutdown();
            if (outQueue != null) {
                outQueue.finish();
            }
        }
    }

    /**
     * Makes the thread that started the import give up waiting, which stops the import.
     */
    protected void interruptMainThread() {
        importStart.interruptMainThread();
    }
}
