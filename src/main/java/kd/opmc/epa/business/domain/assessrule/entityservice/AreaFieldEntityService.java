/*
 * Reads the registry of fields per assessment-rule area, entity epa_areafieldreg, to get the
 * default or requested fields of each area. Every method builds filters on the area key and
 * related columns and calls the inherited query with a select list, sorting by "index" so fields
 * come back in configured order. Normal-indicator and summary lookups widen the default set with
 * fields that depend on the scoring and evaluation way.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.constants.AreaFieldConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * <p>
 * 区域-字段注册表 服务类
 * </p>
 *
 */
public class AreaFieldEntityService extends OpmcEntityService implements AreaFieldConstants {

  /**
   * One helper bound to the registry entity is shared by all instances of this service.
   */
  private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_areafieldreg");


  public static AreaFieldEntityService getInstance() {
    return ServiceFactory.getService(AreaFieldEntityService.class);
  }


  @Override
  protected HRBaseServiceHelper getServiceHelper() {
    // Supplies the base class with the helper bound to epa_areafieldreg.
    return HELPER;
  }

  /**
   * 根据计分方式，评价方式获取常规指标的默认字段
   * @param scoreCalcWayEnum 计分方式
   * @param evalWayEnum 评价方式
   * @return 满足条件的默认字段、顺序
   */
  public DynamicObject[] queryDefaultNormalFields(ScoreCalcWayEnum scoreCalcWayEnum, EvalWayEnum evalWayEnum) {
    // Filters in the array are combined with AND, so results stay within the normal-indicator
    // area.
    QFilter areaFilter = new QFilter("area", "=", AssessRuleConstants.NORM_INDCTR_AREA_PK);
    QFilter qFilter = new QFilter("isdefault", "=", true);
    List<String> numberList = new ArrayList<>(3);
    // Example: weighted scoring with score evaluation requests weight and evalscore. Sum scoring
    // with score evaluation requests evalscore and indctrscore, and sum scoring with level
    // evaluation requests weight only.
    if (ScoreCalcWayEnum.WEIGHT == scoreCalcWayEnum || EvalWayEnum.LEVEL == evalWayEnum) {
      numberList.add("weight");
    }
    if (EvalWayEnum.SCORE == evalWayEnum) {
      numberList.add("evalscore");
      if (ScoreCalcWayEnum.SUM == scoreCalcWayEnum) {
        numberList.add("indctrscore");
      }
    }
    if (numberList.size() > 0) {
      // Widens the filter in place to "isdefault = true OR number in list", so the listed fields
      // are returned even when they are not marked default.
      qFilter.or("number", "in", numberList);
    }
    return query("ismustinput", new QFilter[] {areaFilter, qFilter}, "index");
  }

  /**
   * 获取默认的增减分字段
   * @return 增减分默认配置字段
   */
  public DynamicObject[] queryDefaultPlusMinusFields() {
    QFilter qFilter = new QFilter("area", "=", AssessRuleConstants.PLUS_MINUS_AREA_PK)
        .and("isdefault", "=", Boolean.valueOf(true));
    return query("ismustinput", new QFilter[] {qFilter}, "index");
  }

  /**
   * 获取默认的附件字段
   * @return 附件默认配置字段
   */
  public DynamicObject[] queryDefaultAttachFields() {
    QFilter qFilter = new QFilter("area", "=", AssessRuleConstants.ATTACH_AREA_PK)
        .and("isdefault", "=", Boolean.valueOf(true));
    return query("ismustinput", new QFilter[] {qFilter}, "index");
  }

  /**
   * 根据字段编号集合获取相关字段
   * @param areaPk 区域id
   * @param numberList 字段编号集合
   * @return [是否必填，属性类型，最大值]
   */
  public DynamicObject[] queryRelatedFields(Long areaPk, List<String> numberList) {
    // Fields are matched by number within one area; numbers absent from the registry are just not
    // returned.
    QFilter qFilter = new QFilter("area", "=", areaPk)
        .and("number", "in", numberList);
    return query("ismustinput,proptype,max", new QFilter[] {qFilter}, "index");
  }

  /**
   * 获取默认的汇总字段
   * @param isSetSumPerfLevel 汇总考核是否设定汇总绩效等级
   * @param evalWayEnum 评价方式
   * @return 汇总字段默认配置
   */
  public DynamicObject[] queryDefaultSumFields(boolean isSetSumPerfLevel, EvalWayEnum evalWayEnum) {
    QFilter areaFilter = new QFilter("area", "=", AssessRuleConstants.SUM_AREA_PK);
    QFilter qFilter = new QFilter("isdefault", "=", true);
    List<String> numberList = new ArrayList<>(2);
    // "ole" is needed whenever a summary performance level is set or the evaluation is by level;
    // "ose" is needed for score evaluation. Both apply together when both conditions hold.
    if (isSetSumPerfLevel || EvalWayEnum.LEVEL == evalWayEnum) {
      numberList.add("ole");
    }
    if (EvalWayEnum.SCORE == evalWayEnum) {
      numberList.add("ose");
    }
    if (numberList.size() > 0) {
      qFilter.or("number", "in", numberList);
    }
    return query(new QFilter[] {areaFilter, qFilter}, "index");
  }

  /**
   * 获取人员所属信息区域的字段（含是否默认）
   * @return 人员所属信息配置字段
   */
  public DynamicObject[] queryDefaultEmpInfoFields() {
    QFilter qFilter = new QFilter("area", "=", AssessRuleConstants.EMP_INFO_AREA_PK);
    // Unlike the other lookups this one does not filter on isdefault; it returns every field of
    // the area and includes isdefault so callers can tell the defaults apart.
    return query("isdefault", new QFilter[] {qFilter}, "index");
  }

  /**
   * 获取默认自定义信息的类型
   * @return 自定义信息的类型
   */
  public DynamicObject[] queryDefaultCustomConfFields() {
    QFilter qFilter = new QFilter("area", "=", AssessRuleConstants.CUSTOM_AREA_PK);
    qFilter.and("isdefault", "=", Boolean.TRUE);
    return query("proptype,isdefault", new QFilter[] {qFilter}, "index");
  }
  /**
   * 根据区域id获取其下的预设配置字段ids
   * @param areaId 区域Id
   * @return 预设字段ids [唯一标识]
   */
  public DynamicObject[] querySysPresetFieldsByAreaId(Long areaId) {
    QFilter qFilter = new QFilter("area", "=", areaId);
    // Returns every registered field of the area, default or not, with only its id.
    return query("id", new QFilter[] {qFilter}, "index");
  }


}
