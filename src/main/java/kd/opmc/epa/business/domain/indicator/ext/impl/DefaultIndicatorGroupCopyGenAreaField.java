/*
 * Default field list of the normal-area copy: the caller's default list, cleaned up so that the
 * copy can split it safely. Blank items and repeated names are dropped, surrounding spaces are
 * trimmed and the original order is kept; for example " areascore,,areaweight,areascore" becomes
 * "areascore,areaweight".
 */
package kd.opmc.epa.business.domain.indicator.ext.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.opmc.epa.business.domain.indicator.ext.IIndicatorGroupCopyGenAreaField;

/**
 * 指标分组复制基础结果区字段默认实现
 */
public class DefaultIndicatorGroupCopyGenAreaField implements IIndicatorGroupCopyGenAreaField {

    @Override
    public String setCustomField(String defaultField) {
        if (defaultField == null) {
            return "";
        }
        Set<String> fields = new LinkedHashSet<>(16);
        for (String field : defaultField.split(",")) {
            String name = field.trim();
            if (!name.isEmpty()) {
                fields.add(name);
            }
        }
        return String.join(",", fields);
    }
}
