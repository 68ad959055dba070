/*
 * Base of the per-tenant caches of preset dynamic-permission settings (area, show-area and field
 * settings). The caches themselves are static maps in the subclasses; the base holds the rule they
 * share for reading a setting value: a setting is on when it is "open and disabled" or "open, can
 * close".
 */
package kd.opmc.epa.business.domain.permission.utils;

import kd.opmc.epa.common.enums.per.AreaDisplayEnum;

/**
 * 动态权限预置数据map基类
 */
public abstract class AbstractPermissionMap {

    /**
     * True for the setting values OPEN_AND_DISABLED and OPEN_CAN_CLOSE; false for any other value,
     * including null.
     */
    protected static Boolean isOpen(String value) {
        return AreaDisplayEnum.OPEN_AND_DISABLED.getValue().equals(value)
                || AreaDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(value);
    }
}
