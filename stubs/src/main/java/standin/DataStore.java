/*
 * Part of the platform stand-in: the one in-memory store of records, by entity number, that
 * every data service of the stand-in reads and writes. Records are kept as DynamicObjects whose
 * references hold only ids. Loading returns copies (references load lazily from the store);
 * saving assigns ids to new records and entry rows and keeps a copy. Filters (QFilter) are
 * evaluated over dotted paths through references, multi-select fields and entries; flat queries
 * project a select list into rows (one row per entry row when an entry field is selected) and
 * honour "order by" (also on entry rows). An entity whose records are the rows of another entity's
 * entry (metadata "views" and "entryOf"), and two entity numbers for one set of records
 * ("sameRowsAs"), are kept in step on every save and delete. The store reads and writes a JSON
 * data file: {"entity": [{record}, ...]}.
 */
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final DataStore INSTANCE = new DataStore();
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final Map<String, LinkedHashMap<Long, DynamicObject>> tables = new TreeMap<>();

    private DataStore() {
    }

    public static DataStore get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables.clear();
    }

    private LinkedHashMap<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    // ------------------------------------------------------------------ loading

    /** A copy of the record, or null when the store has none (or no metadata for the entity). */
    public synchronized DynamicObject loadReference(String entity, long id) {
        DynamicObject stored = table(entity).get(id);
        return stored == null ? null : stored.copy(false, false);
    }

    public synchronized DynamicObject[] loadByIds(String entity, Object[] ids) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject stored = table(entity).get(toId(id));
            if (stored != null) {
                result.add(stored.copy(false, false));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (matches(record, filters, Collections.emptyMap())) {
                found.add(record);
            }
        }
        sort(found, orderBy, (record, path) -> first(resolve(record, path, Collections.emptyMap())));
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : found) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject copy = record.copy(false, false);
            sortEntries(copy, orderBy);
            result.add(copy);
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** A record's entry rows follow the order-by parts that name their fields ("entryentity.score asc"). */
    private void sortEntries(DynamicObject record, String orderBy) {
        if (orderBy == null) {
            return;
        }
        DynamicObjectType type = record.getDynamicObjectType();
        Map<String, List<String>> partsByEntry = new LinkedHashMap<>();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = qualify(type, words[0]);
            int dot = path.indexOf('.');
            if (dot > 0 && type.getProperty(path.substring(0, dot)) instanceof EntryProp) {
                partsByEntry.computeIfAbsent(path.substring(0, dot), e -> new ArrayList<>())
                        .add(path.substring(dot + 1) + (words.length > 1 ? " " + words[1] : ""));
            }
        }
        for (Map.Entry<String, List<String>> entry : partsByEntry.entrySet()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) record.rawValue(entry.getKey());
            List<DynamicObject> sorted = new ArrayList<>(rows);
            sort(sorted, String.join(",", entry.getValue()), (row, path) -> first(resolve(row, path, Collections.emptyMap())));
            rows.clear();
            rows.addAll(sorted);
        }
    }

    public synchronized int count(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : table(entity).values()) {
            if (matches(record, filters, Collections.emptyMap())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Flat rows of the selected fields ("a, b.c as x"), one per record, or one per row of the
     * entry whose fields are selected. A reference gives its id, a multi-language text its text.
     */
    public synchronized DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> items = parseSelect(select);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> entryChain = new ArrayList<>();
        for (String[] item : items) {
            item[0] = qualify(type, item[0]);
            DynamicProperty source = propertyAt(type, item[0]);
            DynamicProperty column;
            if (source instanceof BasedataProp || source instanceof MulBasedataProp || source instanceof EntryProp) {
                column = new LongProp();
                column.setName(item[1]);
            } else if (source instanceof MuliLangTextProp) {
                column = new TextProp();
                column.setName(item[1]);
            } else {
                column = source.copyAs(item[1]);
            }
            rowType.addProperty(column);
            List<String> chain = entryChain(type, item[0]);
            if (chain.size() > entryChain.size()) {
                entryChain = chain;
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            for (Map<String, DynamicObject> bound : bindings(record, entryChain, 0, new HashMap<>())) {
                if (!matches(record, filters, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] item : items) {
                    row.set(item[1], plain(first(resolve(record, item[0], bound))));
                }
                rows.add(new Object[] {row, record, bound});
            }
        }
        sort(rows, orderBy, (r, path) -> {
            DynamicObject row = (DynamicObject) r[0];
            if (row.containsProperty(path)) {
                return row.get(path);
            }
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> bound = (Map<String, DynamicObject>) r[2];
            return first(resolve((DynamicObject) r[1], path, bound));
        });
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) r[0]);
        }
        return result;
    }

    private static List<String[]> parseSelect(String select) {
        List<String[]> items = new ArrayList<>();
        for (String part : select.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+(?i:as)\\s+");
            items.add(new String[] {words[0].trim(), (words.length > 1 ? words[1] : words[0]).trim()});
        }
        return items;
    }

    /**
     * The path with its entry prefix: an entry field may be named without its entry
     * ("indicator" for "entryentity.indicator") when the entity itself has no field of that name.
     */
    static String qualify(DynamicObjectType type, String path) {
        String head = path.split("\\.")[0];
        if (type.getProperty(head) != null || type.isLoose()
                || (head.endsWith("_id") && type.getProperty(head.substring(0, head.length() - 3)) != null)) {
            return path;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                String inner = qualify(((EntryProp) p).getItemType(), path);
                if (((EntryProp) p).getItemType().getProperty(inner.split("\\.")[0]) != null) {
                    return p.getName() + "." + inner;
                }
            }
        }
        return path;
    }

    /** The entries (and sub-entries) that a path walks through from the entity itself. */
    private static List<String> entryChain(DynamicObjectType type, String path) {
        List<String> chain = new ArrayList<>();
        DynamicObjectType current = type;
        for (String segment : path.split("\\.")) {
            IDataEntityProperty p = current.getProperty(segment);
            if (!(p instanceof EntryProp)) {
                break;
            }
            chain.add(p.getName());
            current = ((EntryProp) p).getItemType();
        }
        return chain;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject owner, List<String> chain, int level, Map<String, DynamicObject> bound) {
        if (level == chain.size()) {
            return Collections.singletonList(new HashMap<>(bound));
        }
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        DynamicObjectCollection rows = owner == null ? null : (DynamicObjectCollection) owner.rawValue(chain.get(level));
        if (rows == null || rows.isEmpty()) {
            for (int i = level; i < chain.size(); i++) {
                bound.put(chain.get(i), null);
            }
            result.add(new HashMap<>(bound));
            return result;
        }
        for (DynamicObject row : rows) {
            bound.put(chain.get(level), row);
            result.addAll(bindings(row, chain, level + 1, bound));
        }
        return result;
    }

    /** The property that a dotted path ends at. */
    private static DynamicProperty propertyAt(DynamicObjectType type, String path) {
        String[] segments = path.split("\\.");
        DynamicObjectType current = type;
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            IDataEntityProperty p = current.getProperty(segment);
            if (p == null && segment.endsWith("_id")
                    && current.getProperty(segment.substring(0, segment.length() - 3)) instanceof BasedataProp) {
                p = current.getProperty(segment.substring(0, segment.length() - 3));
            }
            if (p == null) {
                throw new KDException("entity " + type.getName() + " has no field " + path);
            }
            if (i == segments.length - 1) {
                return (DynamicProperty) p;
            }
            if (p instanceof EntryProp) {
                current = ((EntryProp) p).getItemType();
            } else if (p instanceof MulBasedataProp) {
                if ("fbasedataid".equals(segments[i + 1]) && i + 2 < segments.length) {
                    i++;
                } else if ("fbasedataid_id".equals(segments[i + 1]) || "fbasedataid".equals(segments[i + 1])) {
                    return (DynamicProperty) p;
                }
                current = EntityMetadataCache.getDataEntityType(((MulBasedataProp) p).getBaseEntityId());
            } else if (p instanceof BasedataProp) {
                current = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else {
                throw new KDException("entity " + type.getName() + " field " + path + " goes through a plain field");
            }
        }
        throw new KDException("empty field path");
    }

    // ------------------------------------------------------------------ saving and deleting

    /** Stores the objects (new ones get ids, entry rows get ids and seq) and returns them. */
    public synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DynamicObjectType type = object.getDynamicObjectType();
            if (!(type instanceof MainEntityType)) {
                throw new KDException("only records of an entity can be saved, not " + type.getName());
            }
            assignIds(object);
            long id = toId(object.getPkValue());
            boolean existed = table(type.getName()).containsKey(id);
            DynamicObject stored = object.copy(false, true);
            table(type.getName()).put(id, stored);
            syncViews((MainEntityType) type, stored, existed);
            syncOwner((MainEntityType) type, stored);
            syncPartner((MainEntityType) type, stored);
        }
        return objects;
    }

    /**
     * An owner's entry rows are the records of its views: each row is a view record with the
     * row's id, the fields both share and the owner's id in the link field; rows dropped from an
     * owner that was stored before drop their view records.
     */
    private void syncViews(MainEntityType type, DynamicObject owner, boolean existed) {
        long ownerId = toId(owner.getPkValue());
        for (String viewName : type.getViews()) {
            MainEntityType viewType = EntityMetadataCache.getDataEntityType(viewName);
            String[] place = viewType.getEntryOf();
            LinkedHashMap<Long, DynamicObject> views = table(viewName);
            List<Long> rowIds = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) owner.rawValue(place[1])) {
                long rowId = toId(row.getPkValue());
                rowIds.add(rowId);
                DynamicObject view = views.get(rowId);
                if (view == null) {
                    view = new DynamicObject(viewType);
                    view.set("id", rowId);
                    views.put(rowId, view);
                }
                copyShared(row, view);
                view.set(place[2], ownerId);
            }
            if (existed) {
                views.values().removeIf(view -> toId(view.rawValue(place[2])) == ownerId && !rowIds.contains(toId(view.getPkValue())));
            }
        }
    }

    /** A view record is also its owner's entry row: the row is added or updated with the fields both share. */
    private void syncOwner(MainEntityType type, DynamicObject view) {
        String[] place = type.getEntryOf();
        DynamicObject owner = place == null ? null : table(place[0]).get(toId(view.rawValue(place[2])));
        if (owner == null) {
            return;
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) owner.rawValue(place[1]);
        long viewId = toId(view.getPkValue());
        DynamicObject row = rows.stream().filter(r -> toId(r.getPkValue()) == viewId).findFirst().orElse(null);
        if (row == null) {
            row = new DynamicObject(rows.getDynamicObjectType());
            row.set("id", viewId);
            if (row.containsProperty("seq")) {
                row.set("seq", rows.size() + 1);
            }
            rows.add(row);
        }
        copyShared(view, row);
        syncPartner(EntityMetadataCache.getDataEntityType(place[0]), owner);
    }

    /**
     * Two entity numbers for one set of records (metadata "sameRowsAs"): the other entity's record
     * with the same id takes the fields both have, on the header and on the entry rows, and its
     * views follow.
     */
    private void syncPartner(MainEntityType type, DynamicObject record) {
        if (type.getSameRowsAs() == null) {
            return;
        }
        MainEntityType partnerType = EntityMetadataCache.getDataEntityType(type.getSameRowsAs());
        long id = toId(record.getPkValue());
        DynamicObject partner = table(partnerType.getName()).get(id);
        boolean existed = partner != null;
        if (partner == null) {
            partner = new DynamicObject(partnerType);
            partner.set("id", id);
            table(partnerType.getName()).put(id, partner);
        }
        copyWithRows(record, partner);
        syncViews(partnerType, partner, existed);
    }

    private static void copyWithRows(DynamicObject source, DynamicObject target) {
        copyShared(source, target);
        for (IDataEntityProperty p : target.getDynamicObjectType().getProperties()) {
            if (!(p instanceof EntryProp) || !(source.getDynamicObjectType().getProperty(p.getName()) instanceof EntryProp)) {
                continue;
            }
            DynamicObjectCollection targetRows = (DynamicObjectCollection) target.rawValue(p.getName());
            Map<Long, DynamicObject> known = new HashMap<>();
            for (DynamicObject row : targetRows) {
                known.put(toId(row.getPkValue()), row);
            }
            targetRows.clear();
            for (DynamicObject row : (DynamicObjectCollection) source.rawValue(p.getName())) {
                DynamicObject copy = known.get(toId(row.getPkValue()));
                if (copy == null) {
                    copy = new DynamicObject(((EntryProp) p).getItemType());
                    copy.set("id", row.getPkValue());
                }
                copy.set("seq", row.rawValue("seq"));
                copyWithRows(row, copy);
                targetRows.add(copy);
            }
        }
    }

    private static void copyShared(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty p : target.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            IDataEntityProperty sourceProperty = source.getDynamicObjectType().getProperty(name);
            if ("id".equals(name) || "seq".equals(name) || p instanceof EntryProp
                    || sourceProperty == null || sourceProperty instanceof EntryProp) {
                continue;
            }
            target.set(name, source.rawValue(name));
        }
    }

    /**
     * Keeps owners, views and partners in step when records go: an owner's view records go with
     * it, a view record leaves its owner's entry, and the partner's record with the same id goes.
     */
    private void removed(String entity, List<DynamicObject> records) {
        MainEntityType type = EntityMetadataCache.findDataEntityType(entity);
        if (type == null || records.isEmpty()) {
            return;
        }
        for (DynamicObject record : records) {
            long id = toId(record.getPkValue());
            for (String viewName : type.getViews()) {
                String link = EntityMetadataCache.getDataEntityType(viewName).getEntryOf()[2];
                table(viewName).values().removeIf(view -> toId(view.rawValue(link)) == id);
            }
            String[] place = type.getEntryOf();
            DynamicObject owner = place == null ? null : table(place[0]).get(toId(record.rawValue(place[2])));
            if (owner != null) {
                ((DynamicObjectCollection) owner.rawValue(place[1])).removeIf(row -> toId(row.getPkValue()) == id);
                syncPartner(EntityMetadataCache.getDataEntityType(place[0]), owner);
            }
            DynamicObject partner = type.getSameRowsAs() == null ? null : table(type.getSameRowsAs()).remove(id);
            if (partner != null) {
                removed(type.getSameRowsAs(), Collections.singletonList(partner));
            }
        }
    }

    private static void assignIds(DynamicObject object) {
        if (toId(object.getPkValue()) == 0L) {
            object.set(object.containsProperty("id") ? "id" : "pkid", ID.genLongId());
        } else {
            ID.observe(toId(object.getPkValue()));
        }
        for (IDataEntityProperty p : object.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) object.rawValue(p.getName());
                int seq = 1;
                for (DynamicObject row : rows) {
                    assignIds(row);
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                }
            }
        }
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> gone = new ArrayList<>();
        table(entity).values().removeIf(record -> matches(record, filters, Collections.emptyMap()) && gone.add(record));
        removed(entity, gone);
        return gone.size();
    }

    public synchronized int deleteByIds(String entity, Object[] ids) {
        List<DynamicObject> gone = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = table(entity).remove(toId(id));
            if (record != null) {
                gone.add(record);
            }
        }
        removed(entity, gone);
        return gone.size();
    }

    // ------------------------------------------------------------------ filters

    private boolean matches(DynamicObject record, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !test(record, filter, bound)) {
                return false;
            }
        }
        return true;
    }

    private boolean test(DynamicObject record, QFilter filter, Map<String, DynamicObject> bound) {
        boolean result = testOne(record, filter, bound);
        List<QFilter> nested = filter.getNested();
        for (int i = 0; i < nested.size(); i++) {
            boolean next = test(record, nested.get(i), bound);
            result = filter.getNestedIsAnd().get(i) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOne(DynamicObject record, QFilter filter, Map<String, DynamicObject> bound) {
        String property = filter.getProperty();
        List<Object> values = property.matches("\\d+")
                ? Collections.singletonList(Long.valueOf(property)) : resolve(record, property, bound);
        String cp = filter.getCP();
        for (Object value : values) {
            if (compare(value, cp, filter.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object value, String cp, Object expected) {
        Object a = plain(value);
        switch (cp) {
            case "=":
                return expected == null ? a == null : same(a, expected);
            case "!=":
            case "<>":
                return a != null && !same(a, expected);
            case "in":
                return a != null && anyOf(expected).stream().anyMatch(e -> same(a, e));
            case "not in":
                return a != null && anyOf(expected).stream().noneMatch(e -> same(a, e));
            case ">":
                return a != null && expected != null && order(a, expected) > 0;
            case ">=":
                return a != null && expected != null && order(a, expected) >= 0;
            case "<":
                return a != null && expected != null && order(a, expected) < 0;
            case "<=":
                return a != null && expected != null && order(a, expected) <= 0;
            case "like":
                return a != null && like(a.toString(), String.valueOf(expected), false);
            case "not like":
                return a != null && !like(a.toString(), String.valueOf(expected), false);
            case "ilike":
                return a != null && like(a.toString(), String.valueOf(expected), true);
            case "is null":
                return isNull(value);
            case "is not null":
                return !isNull(value);
            default:
                throw new KDException("unsupported filter operator " + cp);
        }
    }

    private static boolean isNull(Object value) {
        if (value instanceof DynamicObject.RefId) {
            return ((DynamicObject.RefId) value).id == 0L;
        }
        return value == null || "".equals(plain(value).toString().trim());
    }

    private static Collection<?> anyOf(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        if (expected instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long v : (long[]) expected) {
                list.add(v);
            }
            return list;
        }
        return Collections.singletonList(expected);
    }

    private static boolean like(String text, String pattern, boolean ignoreCase) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL)
                .matcher(text).matches();
    }

    private static boolean same(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == y;
        }
        return order(x, y) == 0;
    }

    private static int order(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if (nx != null && ny != null) {
            return nx.compareTo(ny);
        }
        return x.toString().compareTo(y.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    /** A value as compared and as shown in flat rows: ids for references, text for locale strings. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject.RefId) {
            return ((DynamicObject.RefId) v).id;
        }
        if (v instanceof DynamicObject) {
            return toId(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    // ------------------------------------------------------------------ paths

    private List<Object> resolve(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(record, qualify(record.getDynamicObjectType(), path.trim()).split("\\."), 0, bound, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private void walk(DynamicObject object, String[] segments, int i, Map<String, DynamicObject> bound, List<Object> out) {
        if (object == null) {
            out.add(null);
            return;
        }
        DynamicObjectType type = object.getDynamicObjectType();
        String segment = segments[i];
        boolean last = i == segments.length - 1;
        IDataEntityProperty p = type.getProperty(segment);
        if (p == null) {
            IDataEntityProperty base = segment.endsWith("_id") ? type.getProperty(segment.substring(0, segment.length() - 3)) : null;
            if (base instanceof BasedataProp && last) {
                out.add(new DynamicObject.RefId((Long) object.rawValue(base.getName())));
                return;
            }
            if (type.isLoose() && last) {
                out.add(object.rawValue(segment));
                return;
            }
            throw new KDException("entity " + type.getName() + " has no field " + String.join(".", segments));
        }
        if (p instanceof BasedataProp) {
            long id = (Long) object.rawValue(p.getName());
            if (last || (i + 2 == segments.length && "id".equals(segments[i + 1]))) {
                out.add(new DynamicObject.RefId(id));
                return;
            }
            walk(id == 0L ? null : table(((BasedataProp) p).getBaseEntityId()).get(id), segments, i + 1, bound, out);
            return;
        }
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) object.rawValue(p.getName());
            int next = i + 1;
            if (next < segments.length && "fbasedataid".equals(segments[next])) {
                next++;
            }
            for (DynamicObject row : rows) {
                long id = (Long) row.rawValue("fbasedataid");
                if (next >= segments.length || (next == segments.length - 1
                        && ("id".equals(segments[next]) || "fbasedataid_id".equals(segments[next])))) {
                    out.add(new DynamicObject.RefId(id));
                } else {
                    walk(table(((MulBasedataProp) p).getBaseEntityId()).get(id), segments, next, bound, out);
                }
            }
            return;
        }
        if (p instanceof EntryProp) {
            Collection<DynamicObject> rows = bound.containsKey(p.getName())
                    ? Collections.singletonList(bound.get(p.getName()))
                    : (DynamicObjectCollection) object.rawValue(p.getName());
            for (DynamicObject row : rows) {
                if (last) {
                    // an entry named as a field stands for its rows' ids, as in a join on the entry
                    out.add(row.getPkValue());
                } else {
                    walk(row, segments, i + 1, bound, out);
                }
            }
            return;
        }
        if (!last) {
            throw new KDException("entity " + type.getName() + " field " + String.join(".", segments) + " goes through a plain field");
        }
        out.add(object.rawValue(p.getName()));
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private interface KeyReader<T> {
        Object read(T item, String path);
    }

    private static <T> void sort(List<T> items, String orderBy, KeyReader<T> reader) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> one = (x, y) -> {
                Object a = plain(reader.read(x, path));
                Object b = plain(reader.read(y, path));
                if (a == null || b == null) {
                    return a == null ? (b == null ? 0 : -1) : 1;
                }
                return order(a, b);
            };
            one = desc ? one.reversed() : one;
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        items.sort(comparator);
    }

    private static long toId(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof DynamicObject) {
            return toId(((DynamicObject) id).getPkValue());
        }
        String text = id.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    // ------------------------------------------------------------------ JSON data files

    /**
     * Adds the records of a data file: {"entity": [{"id": 1, "field": value, "entry": [{...}]}]}.
     * A record (or entry row) that the store already holds through an owner or view of its
     * entity keeps the values it has and takes the fields the file gives.
     */
    public synchronized void loadJson(String text) {
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        for (String entity : data.keySet()) {
            if (entity.startsWith("_")) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object item : data.getJSONArray(entity)) {
                JSONObject json = (JSONObject) item;
                DynamicObject known = table(entity).get(toId(json.get("id")));
                DynamicObject record = known == null ? new DynamicObject(type) : known.copy(false, false);
                fromJson(record, json);
                save(new DynamicObject[] {record});
            }
        }
    }

    private void fromJson(DynamicObject object, JSONObject json) {
        DynamicObjectType type = object.getDynamicObjectType();
        for (String key : json.keySet()) {
            IDataEntityProperty p = type.getProperty(key);
            Object value = json.get(key);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) object.get(key);
                rows.clear();
                for (Object item : (JSONArray) value) {
                    DynamicObject row = new DynamicObject(((EntryProp) p).getItemType());
                    DynamicObject view = viewOfRow(type, p.getName(), toId(((JSONObject) item).get("id")));
                    if (view != null) {
                        copyShared(view, row);
                    }
                    fromJson(row, (JSONObject) item);
                    rows.add(row);
                }
            } else {
                object.set(key, value);
            }
        }
    }

    /** The view record that an owner's entry row with this id already stands for, or null. */
    private DynamicObject viewOfRow(DynamicObjectType ownerType, String entry, long rowId) {
        if (!(ownerType instanceof MainEntityType) || rowId == 0L) {
            return null;
        }
        for (String viewName : ((MainEntityType) ownerType).getViews()) {
            if (entry.equals(EntityMetadataCache.getDataEntityType(viewName).getEntryOf()[1])) {
                return table(viewName).get(rowId);
            }
        }
        return null;
    }

    /** All records, by entity number, in the data-file form. */
    public synchronized String toJson() {
        JSONObject data = new JSONObject(true);
        for (Map.Entry<String, LinkedHashMap<Long, DynamicObject>> table : tables.entrySet()) {
            if (table.getValue().isEmpty()) {
                continue;
            }
            JSONArray records = new JSONArray();
            for (DynamicObject record : table.getValue().values()) {
                records.add(toJson(record));
            }
            data.put(table.getKey(), records);
        }
        return JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    private static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : object.getDynamicObjectType().getProperties()) {
            Object value = object.rawValue(p.getName());
            if (p instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (p instanceof MulBasedataProp) {
                JSONArray ids = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    ids.add(row.rawValue("fbasedataid"));
                }
                value = ids;
            } else if (value instanceof Date) {
                value = new SimpleDateFormat(DATE_FORMAT).format((Date) value);
            } else {
                value = plain(value);
            }
            json.put(p.getName(), value);
        }
        return json;
    }
}
