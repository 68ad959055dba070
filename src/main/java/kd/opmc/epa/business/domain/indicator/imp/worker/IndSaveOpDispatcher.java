/*
 * Save stage of the indicator import. It waits until the validation stage has prepared the entity
 * form views (the validation manager releases entityBlankDynamicObjectSemaphore), then prepares one
 * blank object per target entity as the template of the converted rows. It then takes the validated
 * bills from the save queue, splits each batch by sheet (one sheet is one area, saved into one
 * entity) and runs a CallSingleOperationTask per sheet batch. A save task numbers its rows after the
 * rows already stored in the area, so the tasks run one after another (one task slot).
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.task.CallSingleOperationTask;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

/**
 * 指标保存调度器
 */
public class IndSaveOpDispatcher extends IndImportWorker {

    private static final Log LOGGER = LogFactory.getLog(IndSaveOpDispatcher.class);

    /**
     * Bills taken from the save queue at a time.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * Save tasks run one after another.
     */
    private static final int SAVE_THREADS = 1;

    /**
     * Released by the validation manager once the entity form views are ready.
     */
    private final Semaphore entityBlankDynamicObjectSemaphore = new Semaphore(0);

    /**
     * Entity number to a blank object of it, the template of the converted rows.
     */
    private final Map<String, DynamicObject> entityBlankDynamicObject = new ConcurrentHashMap<>(8);

    /**
     * Raised by every save task when it is created and lowered when a task gives up on its rows, so
     * it counts the tasks that went on to save.
     */
    private final AtomicInteger dataCanStopFlag = new AtomicInteger();

    public IndSaveOpDispatcher(IndImportStart importStart, ImportQueue<ImportBillData> saveQueue) {
        super(IndSaveOpDispatcher.class.getSimpleName(), importStart, saveQueue, null, SAVE_THREADS);
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }

    public Semaphore getEntityBlankDynamicObjectSemaphore() {
        return entityBlankDynamicObjectSemaphore;
    }

    public Map<String, DynamicObject> getEntityBlankDynamicObject() {
        return entityBlankDynamicObject;
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        try {
            while (!entityBlankDynamicObjectSemaphore.tryAcquire(200L, TimeUnit.MILLISECONDS)) {
                if (importStart.isStoped()) {
                    super.end(SAVE_THREADS);
                    return null;
                }
            }
            importStart.getImportContext().getAreaConfigMap().values().forEach(area -> {
                String entityName = (String) area.get("entityName");
                entityBlankDynamicObject.computeIfAbsent(entityName, key -> new HRBaseServiceHelper(key).generateEmptyDynamicObject());
            });
            while (!importStart.isStoped() && !isEnd) {
                List<ImportBillData> batch = super.getBatchData(BATCH_SIZE);
                if (batch.isEmpty()) {
                    continue;
                }
                for (Map.Entry<String, List<ImportBillData>> sheet : splitBySheet(batch).entrySet()) {
                    Map<String, Object> area = importStart.getImportContext().getAreaConfigMap().get(sheet.getKey());
                    String formId = area == null ? sheet.getValue().get(0).getMainEntityId() : (String) area.get("entityName");
                    CallSingleOperationTask task = new CallSingleOperationTask(sheet.getValue(), importStart, formId, this,
                            childThreadMonitor, dataCanStopFlag);
                    super.submitWithTimeOut(task::call);
                }
            }
            super.end(SAVE_THREADS);
            LOGGER.info("IndSaveOpDispatcher_end, save tasks that went on to save their rows: {}", dataCanStopFlag.get());
        } catch (Throwable e) {
            LOGGER.error("IndSaveOpDispatcher-call() error:", e);
            importStart.writeErrorLog(e);
            super.interruptMainThread();
            super.end(SAVE_THREADS);
        }
        importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
        return null;
    }

    private static Map<String, List<ImportBillData>> splitBySheet(List<ImportBillData> batch) {
        Map<String, List<ImportBillData>> sheets = new LinkedHashMap<>(4);
        for (ImportBillData billData : batch) {
            sheets.computeIfAbsent(billData.getSheetName(), key -> new ArrayList<>(batch.size())).add(billData);
        }
        return sheets;
    }
}
