/* Stand-in for the platform's field permission rule: the fields a user may not read and may not write. */
package kd.bos.permission.api;

import java.util.Set;

public class FieldControlRule {
    private final Set<String> canNotReadFields;
    private final Set<String> canNotWriteFields;

    public FieldControlRule(Set<String> canNotReadFields, Set<String> canNotWriteFields) {
        this.canNotReadFields = canNotReadFields;
        this.canNotWriteFields = canNotWriteFields;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }
}
