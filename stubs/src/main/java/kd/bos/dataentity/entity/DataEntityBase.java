/* Stand-in for the platform's base class of data entities: the primary key value. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
