/*
 * Stand-in for the platform's code rule service: sequential numbers per entity. An entity's rule
 * is its bos_coderule record in the store: "bizobject" (the entity number), "prefix" (text),
 * "seqlength" (digits of the sequence, zero-padded; 0 for no padding) and "currentseq" (the last
 * number given out, kept in the record). A number is prefix + next sequence, e.g. "ACT000042".
 * An entity without a rule has no numbers: its rule is null and its numbers are null. Rules apply
 * to every org.
 */
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class CodeRuleServiceHelper {
    private static final String RULE_ENTITY = "bos_coderule";

    private CodeRuleServiceHelper() {
    }

    /** The entity's rule, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        DynamicObject rule = findRule(entityNumber);
        return rule == null ? null : new CodeRuleInfo(rule.getLong("id"));
    }

    public static boolean isExist(String entityNumber, DynamicObject data, String orgId) {
        return findRule(entityNumber) != null;
    }

    /** The next number of the rule; null without a rule. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject data) {
        return codeRule == null ? null : nextNumbers(codeRule.getId(), 1)[0];
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return getNumber(getCodeRule(entityNumber, data, orgId), data);
    }

    /** The next count numbers of the entity's rule; without a rule, count nulls. */
    public static String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        CodeRuleInfo codeRule = getCodeRule(entityNumber, data, orgId);
        return codeRule == null ? new String[count] : nextNumbers(codeRule.getId(), count);
    }

    /** Gives each object without a number ("number" blank) the next number of the entity's rule. */
    public static void injectNumbers(String entityNumber, List<DynamicObject> objects) {
        CodeRuleInfo codeRule = getCodeRule(entityNumber, null, null);
        if (codeRule == null) {
            return;
        }
        for (DynamicObject object : objects) {
            String number = object.getString("number");
            if (number == null || number.trim().isEmpty()) {
                object.set("number", nextNumbers(codeRule.getId(), 1)[0]);
            }
        }
    }

    private static DynamicObject findRule(String entityNumber) {
        DynamicObject[] rules = DataStore.get().load(RULE_ENTITY,
                new QFilter[] {new QFilter("bizobject", "=", entityNumber)}, "id", 1);
        return rules.length == 0 ? null : rules[0];
    }

    private static synchronized String[] nextNumbers(long ruleId, int count) {
        DynamicObject rule = DataStore.get().loadReference(RULE_ENTITY, ruleId);
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        int length = rule.getInt("seqlength");
        long seq = rule.getLong("currentseq");
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            seq++;
            numbers[i] = prefix + (length > 0 ? String.format("%0" + length + "d", seq) : String.valueOf(seq));
        }
        rule.set("currentseq", seq);
        DataStore.get().save(new DynamicObject[] {rule});
        return numbers;
    }
}
