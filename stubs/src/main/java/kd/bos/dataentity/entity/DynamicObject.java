/*
 * Stand-in for the platform's dynamic object: one record of an entity (or one entry row, or one
 * flat query row) with its values by property name. get/set follow dotted names through
 * references ("scheme.org.id"), and "x_id" reads or sets the id of reference x. A reference read
 * from the store holds only the id until first read, when the record is loaded from the store.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import standin.DataStore;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    /** The id of a reference whose record is not loaded yet. */
    public static final class RefId implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        public final long id;

        public RefId(long id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }

    public DynamicObject() {
        this(looseType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), initialValue(p));
        }
    }

    private static DynamicObjectType looseType() {
        DynamicObjectType t = new DynamicObjectType("");
        t.setLoose(true);
        return t;
    }

    private Object initialValue(IDataEntityProperty p) {
        if (p instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
        }
        if (p instanceof MulBasedataProp) {
            return new MulBasedataDynamicObjectCollection(((MulBasedataProp) p).getItemType(), this);
        }
        return p instanceof DynamicProperty ? ((DynamicProperty) p).getDefaultValue() : null;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    @Override
    public Object getPkValue() {
        if (type.getProperty("id") != null) {
            return values.get("id");
        }
        return values.get("pkid");
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    // ------------------------------------------------------------------ read

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return read(p);
        }
        if (type.isLoose()) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof BasedataProp) {
                return refId(values.get(base.getName()));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, dot));
            if (ref instanceof BasedataProp && "id".equals(name.substring(dot + 1))) {
                Long id = refId(values.get(ref.getName()));
                return id == 0L ? null : id;
            }
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new KDException("entity " + type.getName() + " has no property " + name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(Object key) {
        return key instanceof IDataEntityProperty ? get((IDataEntityProperty) key) : get(String.valueOf(key));
    }

    private Object read(IDataEntityProperty p) {
        Object v = values.get(p.getName());
        if (v instanceof RefId && p instanceof BasedataProp) {
            DynamicObject loaded = DataStore.get().loadReference(((BasedataProp) p).getBaseEntityId(), ((RefId) v).id);
            if (loaded != null) {
                values.put(p.getName(), loaded);
            }
            return loaded;
        }
        return v;
    }

    /** The value as held, without loading a reference (a reference gives its id, 0 when empty). */
    public Object rawValue(String name) {
        IDataEntityProperty p = type.getProperty(name);
        Object v = values.get(p == null ? name : p.getName());
        if (p instanceof BasedataProp) {
            return refId(v);
        }
        return v;
    }

    private static Long refId(Object v) {
        if (v instanceof RefId) {
            return ((RefId) v).id;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return v == null ? 0L : toLong(v);
    }

    public long getLong(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof BasedataProp) {
            return refId(values.get(p.getName()));
        }
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return (int) toLong(v);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String text = v.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        return (Date) new DateTimeProp().convert(v);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof RefId) {
            return ((RefId) v).id;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String text = v.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    // ------------------------------------------------------------------ write

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            IDataEntityProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof BasedataProp) {
                p = base;
                value = value instanceof DynamicObject ? value : (Object) toLong(value);
            }
        }
        if (p == null) {
            if (type.isLoose()) {
                values.put(name, value);
                return;
            }
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) instanceof BasedataProp) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    ((DynamicObject) head).set(name.substring(dot + 1), value);
                    return;
                }
            }
            throw new KDException("entity " + type.getName() + " has no property " + name);
        }
        values.put(p.getName(), convert(p, value));
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    private Object convert(IDataEntityProperty p, Object value) {
        if (p instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject || value instanceof RefId) {
                return value;
            }
            long id = toLong(value);
            return id == 0L ? null : new RefId(id);
        }
        if (p instanceof MulBasedataProp) {
            return toMulBasedata((MulBasedataProp) p, value);
        }
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            if (value instanceof Collection) {
                for (Object row : (Collection<?>) value) {
                    rows.add((DynamicObject) row);
                }
            }
            return rows;
        }
        return p instanceof DynamicProperty ? ((DynamicProperty) p).convert(value) : value;
    }

    private MulBasedataDynamicObjectCollection toMulBasedata(MulBasedataProp p, Object value) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(p.getItemType(), this);
        Iterable<?> items = value instanceof Iterable ? (Iterable<?>) value
                : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : value == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(value);
        for (Object item : items) {
            if (item == null) {
                continue;
            }
            DynamicObject row;
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                row = ((DynamicObject) item).copy(false, false);
            } else {
                row = new DynamicObject(p.getItemType());
                row.set("fbasedataid", item);
            }
            rows.add(row);
        }
        return rows;
    }

    // ------------------------------------------------------------------ copy

    /**
     * A deep copy: entry and multi-select rows are copied, references are shared (or reduced to
     * their ids when refsAsIds is set); clearIds empties the ids of the copy and of its rows.
     */
    public DynamicObject copy(boolean clearIds, boolean refsAsIds) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection source = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = v instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(source.getDynamicObjectType(), copy)
                        : new DynamicObjectCollection(source.getDynamicObjectType(), copy);
                for (DynamicObject row : source) {
                    rows.add(row == null ? null : row.copy(clearIds, refsAsIds));
                }
                v = rows;
            } else if (p instanceof BasedataProp && refsAsIds && v instanceof DynamicObject) {
                long id = toLong(((DynamicObject) v).getPkValue());
                v = id == 0L ? null : new RefId(id);
            } else if (clearIds && p != null && ("id".equals(p.getName()) || "pkid".equals(p.getName()))) {
                v = 0L;
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
