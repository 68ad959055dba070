/*
 * Default indicator checks of a batch: the import's indicator validators (repeated rows, indicator
 * types, names and numbers against the stored indicators, scores and weights against the area
 * totals, adjustment bounds, interval schemes) run one after another on the batch. They live as long
 * as the import, so the area totals and the values seen carry over from batch to batch. Bills the
 * validators remove are counted as finished, as they will not be saved; the time of each validator
 * goes to the import monitor.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.validators.InnerValidateHandler;
import kd.opmc.epa.business.domain.indicator.imp.validators.extpoint.IDataValidateService;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndImportWorker;

/**
 * 数据校验默认实现
 */
public class DataValidateServiceImpl implements IDataValidateService {

    private static final Log LOGGER = LogFactory.getLog(DataValidateServiceImpl.class);

    @Override
    public Integer dataValidate(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit, IndImportWorker worker) {
        IndImportStart importStart = worker.getImportStart();
        if (batchData.isEmpty() || importStart.isStoped()) {
            return 0;
        }
        List<ImportBillData> before = new ArrayList<>(batchData);
        for (InnerValidateHandler validator : importStart.getIndicatorValidators()) {
            if (importStart.isStoped()) {
                break;
            }
            long start = System.currentTimeMillis();
            validator.validate(batchData, importContext.getImportLog());
            importStart.getMonitor().addExpenseStatistics(validator.getClass().getSimpleName(), System.currentTimeMillis() - start, false);
        }
        Set<ImportBillData> kept = Collections.newSetFromMap(new IdentityHashMap<>(batchData.size()));
        kept.addAll(batchData);
        int removedBills = 0;
        int removedCount = 0;
        for (ImportBillData billData : before) {
            if (!kept.contains(billData)) {
                removedBills++;
                removedCount += ImportUtil.statisticsBillCount(billData);
            }
        }
        importContext.addFinishedBillCount(removedCount);
        LOGGER.info("DataValidateServiceImpl.dataValidate: {} of {} bills failed the indicator checks", removedCount, countInit.get());
        return removedBills;
    }
}
