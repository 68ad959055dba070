/*
 * Caches, per tenant, the preset display and edit settings for permission areas, read from the
 * performance settings area query. Each entry is keyed by activity, node type id, node parameter
 * and area page registration id, joined with hyphens. The static block loads the tenant current at
 * class load, and every getter calls updateMap first when its map has no entry for the current
 * tenant. The boolean getters count two AreaDisplayEnum values as enabled. The inner maps are
 * filled with putIfAbsent, so a key keeps its first loaded value for the life of the process.
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.permission.entityservice.PerformaceSettingsEntityService;
import kd.opmc.epa.common.enums.per.AreaDisplayEnum;

/**
 * 动态权限预置数据map
 */
public class PermissionAreaMap extends AbstractPermissionMap {

  /**
   * Tenant id to (composite area key to raw areadisplay value).
   */
  private static final ConcurrentHashMap<String, Map<String, String>> AREA_DISPlAY_MAP =
      new ConcurrentHashMap<>();
  /**
   * Tenant id to (composite area key to raw areaupdate value), built from the same rows as the
   * display map.
   */
  private static final ConcurrentHashMap<String, Map<String, String>> AREA_UPDATE_MAP =
      new ConcurrentHashMap<>();
  private static Log LOGGER = LogFactory.getLog(PermissionAreaMap.class);

  /**
   * Tenant key used when there is no RequestContext, for example when the class is initialised
   * outside a request.
   */
  private static final String DEFAULT_TENANTID = "DEFAULT_TENANTID";

  static {
    // Loads only the tenant resolved at class initialisation; other tenants are loaded later by
    // the getters.
    updateMap();
  }

  public static String getAreaDisplayMapValue(String key) {
    if (!AREA_DISPlAY_MAP.containsKey(getTenantId())) {
      updateMap();
    }
    // Returns null when the tenant's map has no such key.
    return AREA_DISPlAY_MAP.get(getTenantId()).get(key);
  }

  public static String getAreaUpdateMapValue(String key) {
    if (!AREA_UPDATE_MAP.containsKey(getTenantId())) {
      updateMap();
    }
    return AREA_UPDATE_MAP.get(getTenantId()).get(key);
  }

  /**
   * True only for OPEN_AND_DISABLED or OPEN_CAN_CLOSE; an unknown key gives a null value and so
   * false.
   */
  public static Boolean getAreaDisplay(String key) {
    if (!AREA_DISPlAY_MAP.containsKey(getTenantId())) {
      updateMap();
    }
    String value = AREA_DISPlAY_MAP.get(getTenantId()).get(key);
    if (AreaDisplayEnum.OPEN_AND_DISABLED.getValue().equals(value)) {
      return Boolean.TRUE;
    }
    if (AreaDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(value)) {
      return Boolean.TRUE;
    }
    return false;
  }

  /**
   * Same rule as getAreaDisplay, applied to the areaupdate values.
   */
  public static Boolean getAreaUpdate(String key) {
    if (!AREA_UPDATE_MAP.containsKey(getTenantId())) {
      updateMap();
    }
    String value = AREA_UPDATE_MAP.get(getTenantId()).get(key);
    if (AreaDisplayEnum.OPEN_AND_DISABLED.getValue().equals(value)) {
      return Boolean.TRUE;
    }
    if (AreaDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(value)) {
      return Boolean.TRUE;
    }
    return false;
  }

  /**
   * 刷新缓存方法
   */
  public static synchronized void updateMap() {
    // Read once so that both maps are filled under the same tenant key.
    String tenantId = getTenantId();
    LOGGER.info("动态控权预置数据配置读取：加载租户{}配置", tenantId);
    // The query runs on every call, even when the tenant's maps already exist.
    DynamicObject[] result =
        new PerformaceSettingsEntityService().queryAreaPermission();
    // 加载显示区域预置数据
    // Copies are filled and then published whole, so readers never see a partly filled map.
    Map<String, String> displayMap =
        new HashMap<>(AREA_DISPlAY_MAP.getOrDefault(tenantId, new HashMap<>()));
    Map<String, String> areaUpdateMap =
        new HashMap<>(AREA_UPDATE_MAP.getOrDefault(tenantId, new HashMap<>()));
    // Example: activity "A", node type id 1, parameter "p", area page id 2 gives key "A-1-p-2";
    // for duplicate rows the first value wins.
    for (DynamicObject item : result) {
      // 加载区域显示预置数据
      displayMap
          .putIfAbsent(new StringBuilder(item.getString("activity"))
              .append("-").append(item.getLong("pbsnodetypeid.id"))
              .append("-").append(item.getString("nodeparameter"))
              .append("-").append(item.getLong("areapageregid.id")).toString(),
              item.getString("areadisplay"));
      // 加载区域可编辑预置数据
      areaUpdateMap
          .putIfAbsent(new StringBuilder(item.getString("activity"))
              .append("-").append(item.getLong("pbsnodetypeid.id"))
              .append("-").append(item.getString("nodeparameter"))
              .append("-")
              .append(item.getLong("areapageregid.id")).toString(),
              item.getString("areaupdate"));
    }
    AREA_DISPlAY_MAP.put(tenantId, displayMap);
    AREA_UPDATE_MAP.put(tenantId, areaUpdateMap);
  }

  /**
   * 获取当前租户ID
   */
  public static String getTenantId() {
    // Falls back to DEFAULT_TENANTID when no request context is bound.
    return RequestContext.get() != null ? RequestContext.get().getTenantId() : DEFAULT_TENANTID;
  }
}
