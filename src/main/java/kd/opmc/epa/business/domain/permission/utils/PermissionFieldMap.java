/*
 * Caches, per tenant, the preset display, edit and required settings of the fields of every
 * permission area, read from the performance settings' field rows of the employee-info,
 * normal-indicator, plus/minus, attachment, summary and custom areas. Each entry is keyed by
 * activity, node type id, node parameter and area field registration id, joined with hyphens (the
 * key MapKeyUtils builds for a field). Every getter loads the current tenant first when its map has
 * no entry for it. A key keeps the first value loaded for it.
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.permission.entityservice.PerformaceSettingsEntityService;

/**
 * 动态权限字段预置数据map
 */
public class PermissionFieldMap extends AbstractPermissionMap {

    private static final Log LOGGER = LogFactory.getLog(PermissionFieldMap.class);

    /**
     * Tenant id to (field key to raw fielddisplay value).
     */
    private static final ConcurrentHashMap<String, Map<String, String>> FIELD_DISPLAY_MAP = new ConcurrentHashMap<>();

    /**
     * Tenant id to (field key to raw fieldupdate value).
     */
    private static final ConcurrentHashMap<String, Map<String, String>> FIELD_UPDATE_MAP = new ConcurrentHashMap<>();

    /**
     * Tenant id to (field key to raw fieldrequired value).
     */
    private static final ConcurrentHashMap<String, Map<String, String>> FIELD_REQUIRED_MAP = new ConcurrentHashMap<>();

    public static String getAreaDisplayMapValue(String key) {
        return tenantMap(FIELD_DISPLAY_MAP).get(key);
    }

    public static String getAreaUpdateMapValue(String key) {
        return tenantMap(FIELD_UPDATE_MAP).get(key);
    }

    public static String getAreaRequiredMapValue(String key) {
        return tenantMap(FIELD_REQUIRED_MAP).get(key);
    }

    /**
     * Whether the field is shown; an unknown key gives false.
     */
    public static Boolean getAreaDisplay(String key) {
        return isOpen(getAreaDisplayMapValue(key));
    }

    /**
     * Whether the field can be edited; an unknown key gives false.
     */
    public static Boolean getAreaUpdate(String key) {
        return isOpen(getAreaUpdateMapValue(key));
    }

    /**
     * Whether the field must be filled in; an unknown key gives false.
     */
    public static Boolean getAreaRequired(String key) {
        return isOpen(getAreaRequiredMapValue(key));
    }

    private static Map<String, String> tenantMap(ConcurrentHashMap<String, Map<String, String>> cache) {
        String tenantId = PermissionAreaMap.getTenantId();
        if (!cache.containsKey(tenantId)) {
            updateMap(tenantId);
        }
        return cache.get(tenantId);
    }

    /**
     * Loads the field settings of all permission areas for the tenant into the three maps.
     */
    private static void updateMap(String tenantId) {
        LOGGER.info("动态控权字段预置数据配置读取：加载租户{}配置", tenantId);
        PerformaceSettingsEntityService settingsService = new PerformaceSettingsEntityService();
        Map<String, String> displayMap = new HashMap<>(64);
        Map<String, String> updateMap = new HashMap<>(64);
        Map<String, String> requiredMap = new HashMap<>(64);
        DynamicObject[][] areaSettings = {
            settingsService.queryEmpFieldPermission(),
            settingsService.queryNormalFieldPermission(),
            settingsService.queryPlusFieldPermission(),
            settingsService.queryAttachFieldPermission(),
            settingsService.querySumFieldPermission(),
            settingsService.queryCustomFieldPermission()
        };
        for (DynamicObject[] settings : areaSettings) {
            for (DynamicObject item : settings) {
                String keyPrefix = item.getString("activity") + "-" + item.getLong("pbsnodetypeid.id")
                        + "-" + item.getString("nodeparameter") + "-";
                DynamicObjectCollection fieldEntry = item.getDynamicObjectCollection("fieldentry");
                for (DynamicObject field : fieldEntry) {
                    String key = keyPrefix + field.getLong("areafieldregid.id");
                    displayMap.putIfAbsent(key, field.getString("fielddisplay"));
                    updateMap.putIfAbsent(key, field.getString("fieldupdate"));
                    requiredMap.putIfAbsent(key, field.getString("fieldrequired"));
                }
            }
        }
        FIELD_DISPLAY_MAP.putIfAbsent(tenantId, displayMap);
        FIELD_UPDATE_MAP.putIfAbsent(tenantId, updateMap);
        FIELD_REQUIRED_MAP.putIfAbsent(tenantId, requiredMap);
    }
}
