/*
 * Reading helpers of the indicator import: the value of a field in an imported row's JSON (dotted
 * keys go into nested objects, as the reader stores "indctrtype.number" under "indctrtype"), and the
 * telephone area codes of the countries for the telephone check.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 导入服务帮助类
 */
public final class ImportServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ImportServiceHelper.class);

    private ImportServiceHelper() {
    }

    /**
     * The value under the key in the row, following dotted keys through nested objects: for
     * "intervalscore.name" the "name" of the row's "intervalscore" object. A missing value, or a
     * text that is blank, gives null, so an empty cell reads as no value.
     */
    public static Object getObjectValue(JSONObject row, String key) {
        if (row == null || key == null) {
            return null;
        }
        Object value = row;
        for (String part : key.split("\\.")) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).get(part);
        }
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        return value;
    }

    /**
     * Country number to telephone area code, from the enabled countries. When the country list
     * cannot be read, the telephone check works without area codes and an empty map is returned.
     */
    public static Map<String, String> getCountries() {
        Map<String, String> countries = new HashMap<>(256);
        try {
            DynamicObject[] enabled = new HRBaseServiceHelper("bd_country").queryOriginalArray("number,areacode",
                    new QFilter[]{new QFilter("enable", "=", "1")});
            for (DynamicObject country : enabled) {
                countries.put(country.getString("number"), country.getString("areacode"));
            }
        } catch (KDException e) {
            LOGGER.warn("ImportServiceHelper.getCountries: country list not read: {}", e.getMessage());
        }
        return countries;
    }
}
