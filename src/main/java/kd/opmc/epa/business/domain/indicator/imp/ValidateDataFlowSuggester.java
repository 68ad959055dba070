/*
 * Real-time advice on how many validation tasks may run at once. Validated bills wait in the save
 * queue until the save side takes them; while that backlog grows, running more validation tasks only
 * piles up more bills, so the advice drops by one task per BACKLOG_PER_THREAD waiting bills, down to
 * one task. Without a backlog every thread may be used. A stopped import gets no task at all.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;

/**
 * 校验速度实时建议器
 */
public class ValidateDataFlowSuggester {

    /**
     * Waiting bills in the save queue that cost one validation task.
     */
    private static final int BACKLOG_PER_THREAD = 2000;

    private final IndImportStart importStart;

    private final int maxThread;

    private final ImportQueue<ImportBillData> outQueue;

    private volatile int suggestThreads;

    public ValidateDataFlowSuggester(IndImportStart importStart, int maxThread, ImportQueue<ImportBillData> outQueue) {
        this.importStart = importStart;
        this.maxThread = Math.max(1, maxThread);
        this.outQueue = outQueue;
        this.suggestThreads = this.maxThread;
    }

    /**
     * 根据待保存数据量计算建议线程数
     */
    public void runDataFlowSuggest() {
        if (importStart.isStoped()) {
            suggestThreads = 0;
            return;
        }
        int backlog = outQueue.size();
        suggestThreads = Math.max(1, maxThread - backlog / BACKLOG_PER_THREAD);
    }

    public int getSuggestThreads() {
        return suggestThreads;
    }
}
