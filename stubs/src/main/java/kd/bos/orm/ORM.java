/* Stand-in for the platform's ORM facade: id generation for new records. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public Long genLongId(String entityNumber) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityNumber, int count) {
        return ID.genLongIds(count);
    }

    /** Gives the object an id when it has none yet. */
    public void setPrimaryKey(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            object.set("id", ID.genLongId());
        }
    }
}
