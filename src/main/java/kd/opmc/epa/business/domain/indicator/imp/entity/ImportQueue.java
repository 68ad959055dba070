/*
 * Hand-over queue between two stages of the indicator import (reader to validation, validation to
 * saving). The producing stage adds items and finally marks the queue finished; the consuming
 * stage takes items in batches and knows it is done once the queue is finished and drained.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 导入数据队列
 *
 * @param <T> 队列元素
 */
public class ImportQueue<T> {

    private final LinkedBlockingQueue<T> items = new LinkedBlockingQueue<>();

    /**
     * Set by the producer once it has put its last item.
     */
    private volatile boolean finished;

    /**
     * 放入数据
     */
    public void put(Collection<T> values) {
        if (finished) {
            throw new IllegalStateException("the import queue is already finished");
        }
        items.addAll(values);
    }

    /**
     * Takes up to max items. It waits at most waitMillis for the first item and then takes what is
     * there without waiting, so a batch is never held back for items still being produced.
     */
    public List<T> poll(int max, long waitMillis) throws InterruptedException {
        List<T> batch = new ArrayList<>(Math.min(max, 1024));
        T first = items.poll(waitMillis, TimeUnit.MILLISECONDS);
        if (first == null) {
            return batch;
        }
        batch.add(first);
        items.drainTo(batch, max - 1);
        return batch;
    }

    /**
     * 标记生产结束
     */
    public void finish() {
        finished = true;
    }

    /**
     * True once the producer has finished and every item has been taken.
     */
    public boolean isDrained() {
        return finished && items.isEmpty();
    }

    public int size() {
        return items.size();
    }
}
