/*
 * Stand-in for the platform's multi-select base-data field: a collection of rows, each row holding
 * one reference in "fbasedataid" (its id in "fbasedataid_id").
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp implements IBasedataField {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private DynamicObjectType itemType;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of one row: "pkid" and the reference "fbasedataid". */
    public DynamicObjectType getItemType() {
        if (itemType == null) {
            itemType = new DynamicObjectType(getName());
            LongProp pk = new LongProp();
            pk.setName("pkid");
            itemType.addProperty(pk);
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(baseEntityId);
            itemType.addProperty(ref);
        }
        return itemType;
    }
}
