/* Stand-in for the platform's carrier of one field permission rule. */
package kd.bos.permission.api;

public class FieldControlRuleDto {
    private final FieldControlRule fieldControlRule;

    public FieldControlRuleDto(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}
