/* Stand-in for the platform's main entity type, built from metadata/<entity>.json on the class path. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;
    private String appId;
    private String mainOrg;
    private LocaleString displayName;
    private final List<String> views = new ArrayList<>();
    private String[] entryOf;
    private String sameRowsAs;

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), fields);
            } else {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The entities whose records are the rows of one of this entity's entries. */
    public List<String> getViews() {
        return views;
    }

    /** For an entity whose records are the rows of another entity's entry: that entity, the entry and the field holding the owning record's id; else null. */
    public String[] getEntryOf() {
        return entryOf;
    }

    public void setEntryOf(String entity, String entry, String link) {
        this.entryOf = new String[] {entity, entry, link};
    }

    /** The other entity number under which the same records are kept, or null. */
    public String getSameRowsAs() {
        return sameRowsAs;
    }

    public void setSameRowsAs(String sameRowsAs) {
        this.sameRowsAs = sameRowsAs;
    }
}
