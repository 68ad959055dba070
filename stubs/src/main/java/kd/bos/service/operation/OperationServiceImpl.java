/*
 * Stand-in for the platform's operation service, run locally on the store. "submit" marks each
 * bill as submitted (billstatus "B", where the entity has that field) and, when the entity has an
 * enabled process definition, starts its approval process (a running wf_procinst record, see
 * kd.bos.servicehelper.workflow.WorkflowServiceHelper); a bill that is missing or already in a
 * running process fails. Other operations are those of the core OperationServiceHelper.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import standin.DataStore;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        DynamicObject[] bills = DataStore.get().loadByIds(entityNumber, ids);
        // Only submit is carried out here, as fixed steps; the platform runs the operation set up
        // in the entity's metadata, with its validators and plugins, which this stub does not
        // consult.
        if (!"submit".equals(operationKey)) {
            return OperationServiceHelper.executeOperate(operationKey, entityNumber, bills, option);
        }
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult();
        List<Object> found = new ArrayList<>();
        for (DynamicObject bill : bills) {
            found.add(bill.getPkValue());
        }
        for (Object id : ids) {
            if (!found.contains(Long.valueOf(String.valueOf(id)))) {
                errors.getAllErrorInfo().add(new OperateErrorInfo(id, "bill " + id + " of " + entityNumber + " does not exist"));
            }
        }
        List<Map<String, Object>> definitions = WorkflowServiceHelper.getEnabledProcDefByEntityNumber(entityNumber);
        List<DynamicObject> submitted = new ArrayList<>();
        List<DynamicObject> processes = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String businessKey = String.valueOf(bill.getPkValue());
            if (WorkflowServiceHelper.inProcess(businessKey)) {
                errors.getAllErrorInfo().add(new OperateErrorInfo(bill.getPkValue(), "bill " + businessKey + " is already in a process"));
                continue;
            }
            if (bill.containsProperty("billstatus")) {
                bill.set("billstatus", "B");
            }
            submitted.add(bill);
            if (!definitions.isEmpty()) {
                DynamicObject process = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_procinst"));
                process.set("businesskey", businessKey);
                process.set("entitynumber", entityNumber);
                process.set("procdef", definitions.get(0).get("id"));
                process.set("state", WorkflowServiceHelper.STATE_RUNNING);
                processes.add(process);
            }
        }
        DataStore.get().save(submitted.toArray(new DynamicObject[0]));
        DataStore.get().save(processes.toArray(new DynamicObject[0]));
        for (DynamicObject bill : submitted) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(errors);
        }
        result.setSuccess(errors.getAllErrorInfo().isEmpty());
        result.setMessage(result.getValidateResult().getMessage());
        return result;
    }
}
