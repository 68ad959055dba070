/* Stand-in for the platform's deep-clone helper of dynamic objects (entries included, references shared). */
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean clearPrimaryKey;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public Object clone(DynamicObject source) {
        return source.copy(clearPrimaryKey, false);
    }
}
