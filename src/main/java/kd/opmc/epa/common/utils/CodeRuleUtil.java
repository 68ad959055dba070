/*
 * Numbers for new records from the code rules of their entity (bos_coderule).
 */
package kd.opmc.epa.common.utils;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleUtil {

    private CodeRuleUtil() {
    }

    /**
     * The next number of the code rule of the given entity for the given (new) record. When the
     * entity has no rule, or its rule gives no number, the record's own id is its number; a record
     * without an id then gets none (null).
     *
     * @param entityNumber entity whose code rule numbers the record
     * @param dataEntity   the record to number
     * @return the number
     */
    public static String getNumber(String entityNumber, DynamicObject dataEntity) {
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entityNumber, dataEntity, null);
        String number = codeRule == null ? null : CodeRuleServiceHelper.getNumber(codeRule, dataEntity);
        if (number != null && !number.trim().isEmpty()) {
            return number;
        }
        Object pk = dataEntity == null ? null : dataEntity.getPkValue();
        if (pk == null || "0".equals(String.valueOf(pk))) {
            return null;
        }
        return String.valueOf(pk);
    }
}
