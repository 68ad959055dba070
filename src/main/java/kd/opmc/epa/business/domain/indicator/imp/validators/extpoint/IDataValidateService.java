/*
 * Extension point of the indicator checks of the import: called by the validation manager on its
 * own thread for every batch, in batch order, before the batch's built-in checks run on a worker
 * thread. It validates the bills against the import target (stored indicators, area scores and
 * weights, score bounds, indicator types, repeated rows), logs row errors and removes failing bills
 * from the batch.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators.extpoint;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndImportWorker;

/**
 * 数据校验扩展
 */
public interface IDataValidateService {

    /**
     * @param batchData     本批单据（校验失败的单据从中移除）
     * @param importContext 导入上下文
     * @param countInit     本批单据数
     * @param worker        校验管理器
     * @return 移除的单据数
     */
    Integer dataValidate(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit, IndImportWorker worker);
}
