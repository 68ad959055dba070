/*
 * Stand-in for the platform's form operation: an operation key (e.g. "save") run on the record a
 * form view edits, through the operation service.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** Runs the operation on the record. */
    public OperationResult invokeOperation(DynamicObject dataEntity) {
        return OperationServiceHelper.executeOperate(operateKey, dataEntity.getDataEntityType().getName(),
                new DynamicObject[] {dataEntity}, null);
    }

    @Override
    public String toString() {
        return operateKey;
    }
}
