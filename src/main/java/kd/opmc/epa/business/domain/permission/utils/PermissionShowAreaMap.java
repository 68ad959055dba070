/*
 * Caches, per tenant, which score show area record applies to each activity, node type, node
 * parameter and score content. It walks every row returned by queryShowAreaPermission and each
 * row's scoreentry children. It also holds a fixed, tenant-independent display order for the score
 * content values. The tenant key comes from PermissionAreaMap, so both caches use the same tenant
 * resolution.
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.permission.entityservice.PerformaceSettingsEntityService;
import kd.opmc.epa.common.enums.per.ScoreContentEnum;

/**
 * 数据展示区预置数据
 */
public class PermissionShowAreaMap extends AbstractPermissionMap {

  /**
   * Tenant id to (activity-nodetype-parameter-scorecontent key to scoreshowareaid.id).
   */
  private static final ConcurrentHashMap<String, Map<String, Long>> SHOW_AREA_MAP =
      new ConcurrentHashMap<>();

  /**
   * Score content value to its sort order, shared by all tenants.
   */
  private static final ConcurrentHashMap<Long, Integer> SHOW_AREA_SEQ_MAP =
      new ConcurrentHashMap<>();

  static {
    updateMap();
    // Orders step by 10, from EVALSCORE at 10 to OTHER_EVA at 70.
    SHOW_AREA_SEQ_MAP.putIfAbsent(ScoreContentEnum.EVALSCORE.getValue(), 10);
    SHOW_AREA_SEQ_MAP.putIfAbsent(ScoreContentEnum.EVALDESC.getValue(), 20);
    SHOW_AREA_SEQ_MAP.putIfAbsent(ScoreContentEnum.OLE.getValue(), 30);
    SHOW_AREA_SEQ_MAP.putIfAbsent(ScoreContentEnum.OSE.getValue(), 40);
    SHOW_AREA_SEQ_MAP.putIfAbsent(ScoreContentEnum.EVAL.getValue(), 50);
    SHOW_AREA_SEQ_MAP.putIfAbsent(ScoreContentEnum.WEIGHT.getValue(), 60);
    SHOW_AREA_SEQ_MAP.putIfAbsent(ScoreContentEnum.OTHER_EVA.getValue(), 70);
  }

  public static Long getAreaDisplayMapValue(String key) {
    if (!SHOW_AREA_MAP.containsKey(getTenantId())) {
      updateMap();
    }
    // Null when no show area is configured for the key.
    return SHOW_AREA_MAP.get(getTenantId()).get(key);
  }

  public static Integer getAreaSeqMapValue(Long key) {
    // Null for any score content value outside the seven seeded ones.
    return SHOW_AREA_SEQ_MAP.get(key);
  }

  /**
   * 刷新缓存方法
   */
  public static void updateMap() {
    String tenantId = getTenantId();
    DynamicObject[] result =
        new PerformaceSettingsEntityService().queryShowAreaPermission();
    // 加载数据展示区域预置数据
    Map<String, Long> tenantMap =
        SHOW_AREA_MAP.getOrDefault(tenantId, new ConcurrentHashMap<>());
    for (DynamicObject item : result) {
      // Each settings row yields one cache entry per scoreentry child row.
      for (DynamicObject areaContent : item.getDynamicObjectCollection("scoreentry")) {
        // 加载数据内容
        StringBuilder sbStr = new StringBuilder(item.getString("activity"))
            .append("-").append(item.getLong("pbsnodetypeid.id"))
            .append("-").append(item.getString("nodeparameter"))
            .append("-");
        // Example: "A-1-p-" plus score content id 5 gives "A-1-p-5"; a later duplicate key keeps
        // its first show area id.
        sbStr.append(areaContent.getLong("scoreshowareaid.scorecontent.id"));
        tenantMap
            .putIfAbsent(sbStr.toString(),
                areaContent.getLong("scoreshowareaid.id"));
      }
    }
    SHOW_AREA_MAP.putIfAbsent(tenantId, tenantMap);
  }

  /**
   * Delegates so that this cache keys tenants exactly as PermissionAreaMap does.
   */
  private static String getTenantId() {
    return PermissionAreaMap.getTenantId();
  }
}
