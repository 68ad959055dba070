/*
 * Stand-in for the performance-base module's wrapper of the HR tip service: tips are records of
 * entity hrcs_tip (entitynumber = form, tipkey, content) in the store. A content may name fields
 * of the data object as ${field} or ${field.subfield}; they are replaced by the object's values
 * (empty when the object has no such value).
 */
package kd.opmc.pbs.business.external.hrcs.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

public class HRCSTipServiceImpl implements IHRCSTipService {
    private static final HRBaseServiceHelper TIP_HELPER = new HRBaseServiceHelper("hrcs_tip");
    private static final Pattern FIELD = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)}");

    @Override
    public List<String> getTips(String formId, String key, DynamicObject data) {
        DynamicObject[] tips = TIP_HELPER.queryOriginalArray("content",
                new QFilter[] {new QFilter("entitynumber", "=", formId), new QFilter("tipkey", "=", key)});
        List<String> result = new ArrayList<>(tips.length);
        for (DynamicObject tip : tips) {
            String content = tip.getString("content");
            if (content != null) {
                result.add(fill(content, data));
            }
        }
        return result;
    }

    private static String fill(String content, DynamicObject data) {
        Matcher matcher = FIELD.matcher(content);
        StringBuffer filled = new StringBuffer(content.length());
        while (matcher.find()) {
            matcher.appendReplacement(filled, Matcher.quoteReplacement(valueOf(data, matcher.group(1))));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    private static String valueOf(DynamicObject data, String path) {
        if (data == null || !data.containsProperty(path.split("\\.")[0])) {
            return "";
        }
        Object value = data.get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : value.toString();
    }
}
