/*
 * Stand-in for the HR import/export service's style helpers: the control appearance of each field
 * of an entity, and the display settings read from it. The controls' settings are the fields'
 * options in metadata/<entity>.json (see kd.bos.metadata.form.ControlAp): "mask",
 * "displayFormat" and "noDisplayScaleZero"; fields of entries are included. A field without
 * options has no mask and no display format.
 */
package kd.hr.hies.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDException;
import kd.bos.metadata.form.ControlAp;

public class ExcelStyleUtil {
    private ExcelStyleUtil() {
    }

    /** The control appearance of every field of the entity and its entries, by field name. */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String entityNumber) {
        Map<String, ControlAp<?>> aps = new LinkedHashMap<>();
        JSONObject metadata = EntityMetadataCache.read(entityNumber);
        if (metadata == null) {
            throw new KDException("no metadata for entity " + entityNumber + " (metadata/" + entityNumber + ".json)");
        }
        collect(metadata, aps);
        return aps;
    }

    /** The date/time mask of a date, date-time or time field, or null. */
    public static String getMask(Map<String, ControlAp<?>> aps, IDataEntityProperty prop) {
        ControlAp<?> ap = aps.get(prop.getName());
        return ap != null && prop instanceof DateTimeProp ? ap.getMask() : null;
    }

    /** The number mask of a number field, or null. */
    public static String getNumberMask(Map<String, ControlAp<?>> aps, IDataEntityProperty prop) {
        ControlAp<?> ap = aps.get(prop.getName());
        boolean number = prop instanceof DecimalProp || prop instanceof IntegerProp || prop instanceof LongProp;
        return ap != null && number ? ap.getMask() : null;
    }

    public static String getDisplayFormatString(Map<String, ControlAp<?>> aps, IDataEntityProperty prop) {
        ControlAp<?> ap = aps.get(prop.getName());
        return ap == null ? null : ap.getDisplayFormatString();
    }

    public static boolean getNoDisplayScaleZero(Map<String, ControlAp<?>> aps, IDataEntityProperty prop) {
        ControlAp<?> ap = aps.get(prop.getName());
        return ap != null && ap.isNoDisplayScaleZero();
    }

    private static void collect(JSONObject json, Map<String, ControlAp<?>> aps) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                JSONObject options = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue() : new JSONObject();
                aps.putIfAbsent(field.getKey(), new ControlAp<Object>(field.getKey(), options.getString("mask"),
                        options.getString("displayFormat"), Boolean.TRUE.equals(options.getBoolean("noDisplayScaleZero"))));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                collect(entries.getJSONObject(entry), aps);
            }
        }
    }
}
