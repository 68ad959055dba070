/* Stand-in for the platform's change-tracking state of a data entity: the dirty and business-change flags. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private long[] dirtyFlags = new long[0];
    private long[] bizChangeFlags = new long[0];

    public void setDirtyFlags(long[] dirtyFlags) {
        this.dirtyFlags = dirtyFlags.clone();
    }

    public void setBizChangeFlags(long[] bizChangeFlags) {
        this.bizChangeFlags = bizChangeFlags.clone();
    }
}
