/*
 * Reads normal-indicator area configurations, entity epa_normalconf, through the shared
 * area-configuration base class, selecting configurations by a list of ids. One lookup returns the
 * id and ispartin flag via the base class's original-array query. The other, deprecated, returns
 * the id and custom area name.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 常规指标区域
 * </p>
 *
 */
@SdkPublic(scriptName = "常规指标区域配置实体服务类")
public class NormalConfigEntityService extends AbstractAreaConfigEntityService {

  /**
   * A single helper bound to epa_normalconf, returned by getServiceHelper, backs every query of
   * this service.
   */
  private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_normalconf");

  @SdkDeprecated
  public static NormalConfigEntityService getInstance() {
    return ServiceFactory.getService(NormalConfigEntityService.class);
  }

  @Override
  protected HRBaseServiceHelper getServiceHelper() {
    return HELPER;
  }

  /**
   * 根据id获取常规指标区域配置
   * @param pks 常规指标区域配置id
   * @return 常规指标区域集合
   */
  public DynamicObject[] queryOriginalConfByPks(List<Long> pks) {
    QFilter qFilter = new QFilter("id", "in", pks);
    // Only id and ispartin are selected, so callers reading other properties will not find them
    // loaded.
    return queryOriginalArray("id, ispartin", new QFilter[] {qFilter});
  }

  /**
   * 根据id获取常规指标区域名称
   * @param pks 常规指标区域配置id
   * @return 常规指标区域集合
   */
  @SdkDeprecated
  public DynamicObject[] queryConfNameByPks(List<Long> pks) {
    QFilter qFilter = new QFilter("id", "in", pks);
    return query("id, areacustname", new QFilter[] {qFilter});
  }
}
