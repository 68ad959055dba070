/*
 * Stand-in for the platform's operation service: the save and delete operations on the store.
 * Save gives a bill without a number the next number of its entity's code rule, if it has one.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import standin.DataStore;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            CodeRuleServiceHelper.injectNumbers(entityNumber, Arrays.asList(objects));
            DataStore.get().save(objects);
        } else if ("delete".equals(operationKey)) {
            Object[] ids = new Object[objects.length];
            for (int i = 0; i < objects.length; i++) {
                ids[i] = objects[i].getPkValue();
            }
            DataStore.get().deleteByIds(entityNumber, ids);
        } else {
            throw new KDException("operation " + operationKey + " is not offered by the stand-in");
        }
        for (DynamicObject object : objects) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}
