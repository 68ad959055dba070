/*
 * Stand-in for the platform's metadata cache. An entity's type is read once from
 * metadata/<entity>.json on the class path:
 *   {"name": "display name", "app": "app id", "mainOrg": "org field",
 *    "fields": {"number": "text", "activity": "ref:epa_activity", "level": {"type": "combo", "items": {"1": "A"}}},
 *    "entries": {"entryentity": {"fields": {...}, "entries": {...}}}}
 * Field types: text, mtext, largetext, long, int, decimal, boolean, date, datetime, combo,
 * ref:<entity>, mref:<entity>; also varchar (plain text), time (seconds since midnight),
 * amount and price (decimals whose precision comes from the currency field named by the option
 * "currency"), mcombo (multi-select drop-down, "items" as for combo), admindivision and flex.
 * A drop-down may hide some of its items from choice lists: "hiddenItems": ["3"]. A field takes
 * part in import and export unless its options say "importable": false / "exportable": false, and
 * shows zero values with "zeroShow": true.
 * Two entities may share rows, as the platform's entity over another entity's entry table: the
 * owner lists them ("views": ["epa_objgenareaind"]) and each names its rows' place
 * ("entryOf": {"entity": "epa_objgenareains", "entry": "entryentity", "link": "instanceid"});
 * the store keeps the fields both have equal on either side (see standin.DataStore). Two entity
 * numbers may also stand for one set of records, each naming the other: "sameRowsAs": "epa_objgenareains".
 * Every type gets "id"; entry rows also get "seq". A field's options may also carry how its
 * control shows it ("mask", "displayFormat", "noDisplayScaleZero"; see
 * kd.bos.metadata.form.ControlAp), read by kd.hr.hies.common.util.ExcelStyleUtil.
 */
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = findDataEntityType(entityNumber);
        if (type == null) {
            throw new KDException("no metadata for entity " + entityNumber + " (metadata/" + entityNumber + ".json)");
        }
        return type;
    }

    /** The entity's type, or null when no metadata file describes it. */
    public static MainEntityType findDataEntityType(String entityNumber) {
        if (entityNumber == null) {
            return null;
        }
        MainEntityType cached = TYPES.get(entityNumber);
        if (cached != null) {
            return cached;
        }
        JSONObject json = read(entityNumber);
        if (json == null) {
            return null;
        }
        MainEntityType type = new MainEntityType(entityNumber);
        type.setAppId(json.getString("app"));
        type.setMainOrg(json.getString("mainOrg"));
        JSONArray views = json.getJSONArray("views");
        if (views != null) {
            type.getViews().addAll(views.toJavaList(String.class));
        }
        JSONObject entryOf = json.getJSONObject("entryOf");
        if (entryOf != null) {
            type.setEntryOf(entryOf.getString("entity"), entryOf.getString("entry"), entryOf.getString("link"));
        }
        type.setSameRowsAs(json.getString("sameRowsAs"));
        if (json.containsKey("name")) {
            type.setDisplayName(new LocaleString(json.getString("name")));
        }
        fill(type, json, false);
        MainEntityType previous = TYPES.putIfAbsent(entityNumber, type);
        return previous == null ? type : previous;
    }

    /** The metadata file of an entity as JSON (field options included), or null when there is none. */
    public static JSONObject read(String entityNumber) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream("metadata/" + entityNumber + ".json")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDException("cannot read metadata of " + entityNumber + ": " + e.getMessage());
        }
    }

    private static void fill(DynamicObjectType type, JSONObject json, boolean entry) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields == null || !fields.containsKey("id")) {
            type.addProperty(named(new LongProp(), "id"));
        }
        if (entry && (fields == null || !fields.containsKey("seq"))) {
            type.addProperty(named(new IntegerProp(), "seq"));
        }
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                type.addProperty(field(f.getKey(), f.getValue()));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                EntryType entryType = new EntryType(entryName);
                fill(entryType, entries.getJSONObject(entryName), true);
                EntryProp prop = named(new EntryProp(), entryName);
                prop.setItemType(entryType);
                type.addProperty(prop);
            }
        }
    }

    private static DynamicProperty field(String name, Object spec) {
        JSONObject options = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof JSONObject ? options.getString("type") : String.valueOf(spec);
        String target = null;
        int colon = kind.indexOf(':');
        if (colon > 0) {
            target = kind.substring(colon + 1);
            kind = kind.substring(0, colon);
        }
        DynamicProperty prop;
        switch (kind) {
            case "text":
                prop = new TextProp();
                break;
            case "mtext":
                prop = new MuliLangTextProp();
                break;
            case "long":
                prop = new LongProp();
                break;
            case "int":
                prop = new IntegerProp();
                break;
            case "decimal":
                prop = new DecimalProp();
                break;
            case "boolean":
                prop = new BooleanProp();
                break;
            case "date":
                prop = new DateProp();
                break;
            case "datetime":
                prop = new DateTimeProp();
                break;
            case "largetext":
                prop = new LargeTextProp();
                break;
            case "varchar":
                prop = new VarcharProp();
                break;
            case "time":
                prop = new TimeProp();
                break;
            case "amount":
                AmountProp amount = new AmountProp();
                amount.setControlPropName(options.getString("currency"));
                prop = amount;
                break;
            case "price":
                PriceProp price = new PriceProp();
                price.setControlPropName(options.getString("currency"));
                prop = price;
                break;
            case "admindivision":
                prop = new AdminDivisionProp();
                break;
            case "flex":
                prop = new FlexProp();
                break;
            case "combo":
            case "mcombo":
                ComboProp combo = "mcombo".equals(kind) ? new MulComboProp() : new ComboProp();
                JSONObject items = options.getJSONObject("items");
                JSONArray hidden = options.getJSONArray("hiddenItems");
                if (items != null) {
                    for (String value : items.keySet()) {
                        ValueMapItem item = new ValueMapItem(value, new LocaleString(items.getString(value)));
                        item.setItemVisible(hidden == null || !hidden.contains(value));
                        combo.getComboItems().add(item);
                    }
                }
                prop = combo;
                break;
            case "ref":
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(target);
                prop = ref;
                break;
            case "mref":
                MulBasedataProp mref = new MulBasedataProp();
                mref.setBaseEntityId(target);
                prop = mref;
                break;
            default:
                throw new KDException("unknown field type " + kind + " of field " + name);
        }
        prop.setName(name);
        if (options.containsKey("name")) {
            prop.setDisplayName(new LocaleString(options.getString("name")));
        }
        if (prop instanceof DecimalProp && options.containsKey("scale")) {
            ((DecimalProp) prop).setScale(options.getInteger("scale"));
        }
        if (prop instanceof FieldProp) {
            FieldProp field = (FieldProp) prop;
            field.setImportable(!Boolean.FALSE.equals(options.getBoolean("importable")));
            field.setExportable(!Boolean.FALSE.equals(options.getBoolean("exportable")));
            field.setZeroShow(Boolean.TRUE.equals(options.getBoolean("zeroShow")));
        }
        return prop;
    }

    private static <T extends DynamicProperty> T named(T prop, String name) {
        prop.setName(name);
        return prop;
    }
}
