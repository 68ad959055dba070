/*
 * Builds the data for printing evaluation objects: a grid of indicator values for each assessment
 * area, and a list of labelled basic employee fields for each object. queryIndicatorAreas reads
 * each object's "areaentry" rows twice. The first pass sorts area instance ids by area kind
 * (regular, plus/minus, attachment) so that each kind is fetched in one batch query. The second
 * pass turns each area into an IndicatorPrintAreaBO through setIndicatorArea, using the area
 * configuration that queryIndicatorAreaConfig loads from the first object only.
 * queryBaseInfoByObjIds works on its own: it loads the enabled fields of the assessment form's
 * employee-info configuration and fills them from the performance file and a batch service-age
 * query.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaBO;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaConfBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;
import kd.opmc.pbs.business.external.hrpi.impl.EmployeeServiceImpl;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * Holds no instance state; every call loads what it needs and returns new maps keyed by evaluation
 * object id.
 */
public class ActEvalObjPrintDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjPrintDomainService.class);

    /**
     * Instances are obtained from ServiceFactory rather than constructed by callers.
     */
    public static ActEvalObjPrintDomainService getInstance() {

        return ServiceFactory.getService(ActEvalObjPrintDomainService.class);
    }

    /**
     * 查询评估对象下的所有的指标信息
     */
    public Map<Long, List<IndicatorPrintAreaBO>> queryIndicatorAreas(DynamicObject[] evalObj) {
        // The result maps each evaluation object id to that object's areas, in "areaentry" order.
        Map<Long, List<IndicatorPrintAreaBO>> ret = Maps.newHashMapWithExpectedSize(evalObj.length);

        // These lists gather area instance ids from every object, so each area kind needs only one
        // query instead of one per object.
        List<Long> normIns = Lists.newArrayListWithExpectedSize(10);
        List<Long> plusMinusIns = Lists.newArrayListWithExpectedSize(10);
        List<Long> attachIns = Lists.newArrayListWithExpectedSize(10);

        // 考核对象对应的区域配置
        List<IndicatorPrintAreaConfBO> indicatorAreaPrintBOS = queryIndicatorAreaConfig(evalObj[0]);

        // Area configuration is read only from evalObj[0], so the array must not be empty and
        // every object is expected to share the same area configurations.
        Arrays.stream(evalObj).forEach(object -> {

            // 获取评估对象相关的所有的指标实例id
            DynamicObjectCollection areaEntry = object.getDynamicObjectCollection("areaentry");
            areaEntry.forEach(area -> {
                // An entry whose registration matches none of the three known kinds adds no id
                // here.
                AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id")); // 区域注册信息
                Long areaIns = area.getLong("areains"); // 区域实例信息
                if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                    normIns.add(areaIns);

                } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                    plusMinusIns.add(areaIns);

                } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                    attachIns.add(areaIns);
                }

            });
        });
        // An empty id list is still passed through; the grouping below then simply yields an empty
        // map.
        DynamicObject[] genAreaInsList = new ObjGenAreaIndicatorEntityService().queryAllIndicatorInfoByIds(normIns);

        // 根据id 批量查询减加指标数据
        DynamicObject[] addSubAreaInsList = new ObjAddSubAreaIndicatorEntityService().queryAllIndicatorInfoByIds(plusMinusIns);
        // 附加信息数据
        DynamicObject[] attachAreaInsList = new ObjAttachAreaIndicatorEntityService().queryAllIndicatorInfoByIds(attachIns);


        // 考核指标实例
        Map<Long, List<DynamicObject>> genAreaGroup = Arrays.stream(genAreaInsList)
                .collect(Collectors.groupingBy(gen -> gen.getLong("instanceid"))); // 常规考核指标实例 hashMap
        // Grouping by "instanceid" lets one area instance own several indicator records; each
        // record later becomes one printed row.
        Map<Long, List<DynamicObject>> addSubAreaGroup = Arrays.stream(addSubAreaInsList)
                .collect(Collectors.groupingBy(gen -> gen.getLong("instanceid"))); // 加减分考核指标实例
        Map<Long, List<DynamicObject>> attachAreaGroup = Arrays.stream(attachAreaInsList)
                .collect(Collectors.groupingBy(gen -> gen.getLong("instanceid"))); // 附加指标实例
        // 考核表区域对应配置
        Map<Long, IndicatorPrintAreaConfBO> areaConfigMap = indicatorAreaPrintBOS.stream()
                .collect(Collectors.toMap(IndicatorPrintAreaConfBO::getId, ind -> ind));
        // areaConfigMap is built with toMap, so if the first object lists the same areaconf twice,
        // an IllegalStateException is thrown before this point.
        LOG.info("考核表打印，获取所有的区域配置的信息: {}", areaConfigMap);

        // 获取考核指标信息
        Arrays.stream(evalObj).forEach(object -> {
            // 获取评估对象相关的所有的指标实例id
            DynamicObjectCollection areaEntry = object.getDynamicObjectCollection("areaentry");
            // Holds one entry for every area row of this object, in the same order as "areaentry".
            List<IndicatorPrintAreaBO> indicatorInsPerObj = Lists.newArrayListWithExpectedSize(areaEntry.size()); // 每个对象的的实例信息

            areaEntry.forEach(area -> {
                // A BO is created even for an unknown area kind; such an entry is added to the
                // result with nothing set on it.
                IndicatorPrintAreaBO indicatorAreaPrintBO = IndicatorPrintAreaBO.create();
                AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id")); // 区域注册信息
                Long areaIns = area.getLong("areains"); // 区域实例信息
                // This id is the lookup key into areaConfigMap, which only holds configurations
                // found in the first object and returned by the config queries.
                Long areaConf = area.getLong("areaconf");
                if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                    //常规
                    setIndicatorArea(genAreaGroup.get(areaIns), areaConfigMap.get(areaConf), indicatorAreaPrintBO);
                } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                    //加减
                    setIndicatorArea(addSubAreaGroup.get(areaIns), areaConfigMap.get(areaConf), indicatorAreaPrintBO);
                } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                    //附加
                    setIndicatorArea(attachAreaGroup.get(areaIns), areaConfigMap.get(areaConf), indicatorAreaPrintBO);
                }
                // The entry is added whether or not setIndicatorArea found any instances, so the
                // printed area count always matches the number of area rows.
                indicatorInsPerObj.add(indicatorAreaPrintBO);
            });
            // If two objects share an id, the later one replaces the earlier one's areas.
            ret.put(object.getLong("id"), indicatorInsPerObj);
        });
        return ret;
    }

    /**
     * Fills one print area as a grid with one row per instance record and one column per
     * configured field. Name, column count and config are set when a configuration is found. When
     * there is no configuration, or there are no records,
     * the method returns early and row count and values are left unset. Each cell is a string
     * formatted by the type of the value.
     */
    private void setIndicatorArea(List<DynamicObject> areaInsList, IndicatorPrintAreaConfBO indicatorConf, IndicatorPrintAreaBO indicatorAreaPrintBO) {
        if (indicatorConf == null) {
            LOG.info("这个区域没有区域配置");
            return;
        }
        indicatorAreaPrintBO.setAreaColumn(indicatorConf.getIndicatorName().size()); // 设置区域的列数
        indicatorAreaPrintBO.setAreaName(indicatorConf.getAreaName()); // 区域名称
        indicatorAreaPrintBO.setIndicatorConf(indicatorConf);
        if (HRCollUtil.isEmpty(areaInsList)) {
            LOG.info("这个区域没有实例 ，区域配置id ：{}", indicatorConf.getId());
            return;
        }
        List<List<String>> indicatorInsValue = Lists.newArrayListWithExpectedSize(areaInsList.size()); // 区域行数
        areaInsList.forEach(areains -> {
            // The capacity comes from getFieldCount, but the cells actually added follow
            // getIndicatorName, one per configured field.
            List<String> indicatorInsItem = Lists.newArrayListWithExpectedSize(indicatorConf.getFieldCount()); // 获取指标的列数
            indicatorConf.getIndicatorName().forEach(conf -> {
                try {
                    // item1 is the field key from the area config; the record's own metadata
                    // decides whether that property exists.
                    if (areains.getDynamicObjectType().getProperties().containsKey(conf.item1)) {
                        Object value = areains.get(conf.item1);
                        // These two combo fields are always resolved against the
                        // "epa_normindctrarea" entity metadata, whatever the area kind, to show
                        // the item name instead of the stored value.
                        if ("evaltype".equals(conf.item1) || "evalmode".equals(conf.item1)) {
                            String evalTypeValue = EntityMetaDataUtils.getEntityComboFieldItemName("epa_normindctrarea", conf.item1, areains.getString(conf.item1));
                            indicatorInsItem.add(evalTypeValue);
                        } else if (value instanceof BigDecimal) {
                            // stripTrailingZeros with toPlainString prints 85.500 as "85.5" and
                            // 100.00 as "100" rather than "1E+2".
                            indicatorInsItem.add(((BigDecimal) value).stripTrailingZeros().toPlainString());
                        } else if (value instanceof Timestamp) { // 时间类型
                            // Timestamps keep only the date part, e.g. "2020-03-15".
                            indicatorInsItem.add(HRDateTimeUtils.format((Timestamp) value, "yyyy-MM-dd"));
                        } else if (value instanceof DynamicObject) {
                            // Reference values print their "name" property.
                            indicatorInsItem.add(((DynamicObject) value).getString("name"));
                        } else {
                            indicatorInsItem.add(areains.getString(conf.item1));
                        }
                    } else {
                        // The empty cell keeps later columns aligned with the header when a record
                        // lacks a configured field.
                        indicatorInsItem.add("");
                        LOG.error("Indicator instance[{}] have no field [{}] in the indicator area config[{}].", areains.get("id"), conf.item1, indicatorConf.getId());
                    }
                } catch (Exception exception) {
                    // When an exception is caught, an empty cell is added for that field, so later
                    // columns stay aligned with the header.
                    indicatorInsItem.add("");
                    LOG.error("Indicator instance[{}] have no field [{}] in the indicator area config[{}]. " + " exception msg: {}", areains.get("id"), conf.item1, indicatorConf.getId(), exception.getMessage());
                }

            });
            indicatorInsValue.add(indicatorInsItem);
        });
        // The row count equals the number of instance records grouped under this area instance.
        indicatorAreaPrintBO.setAreaRow(areaInsList.size());
        indicatorAreaPrintBO.setIndicatorValue(indicatorInsValue);  // 设置指标值 (区域行数 ，列数)
    }

    /**
     * 查询评估对象区域配置信息
     */
    private List<IndicatorPrintAreaConfBO> queryIndicatorAreaConfig(DynamicObject evalObjSingle) {
        // 获取所有的区域的对应
        DynamicObjectCollection areaEntry = (DynamicObjectCollection) evalObjSingle.getDynamicObjectCollection("areaentry").stream()
                .sorted(Comparator.comparing(area -> area.getInt("seq")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        // 区域配置信息
        List<IndicatorPrintAreaConfBO> ret = Lists.newArrayListWithExpectedSize(areaEntry.size());
        // Entries were sorted by "seq", so configurations are produced in display order.
        for (DynamicObject area : areaEntry) {
            IndicatorPrintAreaConfBO tempIapbo = new IndicatorPrintAreaConfBO();
            AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id")); // 区域注册信息
            // This same id becomes the BO id, which is how queryIndicatorAreas matches entries to
            // configurations.
            Long areaconf = area.getLong("areaconf"); // 区域配置信息
            // 获取原始的区域配置信息
            DynamicObject[] areaConfig = null;
            // An unknown area kind leaves areaConfig null, and the entry is skipped below.
            if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                // 获取考核常规指标的 区域配置信息
                areaConfig = new NormalConfigEntityService().queryOriginAreaConfByPkt(areaconf);

            } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                // 获取考核加减指标的 区域配置信息
                areaConfig = new PlusMinusConfigEntityService().queryOriginAreaConfByPkt(areaconf);

            } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                // 获取考核附加指标的 区域配置信息
                areaConfig = new AttachConfigEntityService().queryOriginAreaConfByPkt(areaconf);
            }

            // Areas with no configuration rows produce no BO, so their areaconf is missing from
            // the later lookup map.
            if (areaConfig != null && areaConfig.length > 0) {
                // The area name is read from the first returned row; the field key and name are
                // read from every row.
                tempIapbo.setId(areaconf);
                // 区域名称
                tempIapbo.setAreaName(areaConfig[0].getString("areacustname"));
                // 不需要加载的字段
                Set<String> genNotLoadFiled = Arrays.stream(AssessTableConfConstants.GEN_IGNORE_FIELD).collect(Collectors.toSet());
                // All three ignore sets are built on each pass, but the filter below uses only the
                // one that matches this area's kind.
                Set<String> addNotLoadFiled = Arrays.stream(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD).collect(Collectors.toSet());
                Set<String> attNotLoadFiled = Arrays.stream(AssessTableConfConstants.ATTACH_IGNORE_FIELD).collect(Collectors.toSet());
                // 指标名称， key 为指标的字段key ，value 为指标的字段名称
                List<Tuple<String, String>> indicatorName = Arrays.stream(areaConfig)
                        .filter(notLoad -> {
                            // Rows whose field number is in the kind's ignore list are dropped;
                            // every other row becomes one print column.
                            if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                                return !genNotLoadFiled.contains(notLoad.getString("entryentity.areafield.number"));
                            } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                                return !addNotLoadFiled.contains(notLoad.getString("entryentity.areafield.number"));
                            } else {
                                return !attNotLoadFiled.contains(notLoad.getString("entryentity.areafield.number"));
                            }
                        })
                        .map(normal -> Tuple.create(normal.getString("entryentity.areafield.number"), normal.getString("entryentity.fieldcustname")))
                        .collect(Collectors.toList());
                // Tuple item1 is the field key, which setIndicatorArea uses as the property name
                // on instance records; item2 is the column caption.
                tempIapbo.setIndicatorName(indicatorName);
                // Only areas with at least one configuration row reach this list.
                ret.add(tempIapbo);
            }
        }
        return ret;
    }

    /**
     * 根据对象id 查询基本数据信息
     */
    public Map<Long, List<Tuple<String, Object>>> queryBaseInfoByObjIds(DynamicObject[] evalObjValue) {
        // The result maps object id to a list of (field caption, value) pairs in configured order.
        Map<Long, List<Tuple<String, Object>>> ret = Maps.newHashMapWithExpectedSize(evalObjValue.length);
        // 获取任务实例和实例考核方案
        long assessFormId = evalObjValue[0].getDynamicObject("activity").getLong("assessform.id");
        // 查询考核方案
        DynamicObject assessForms = new AssessFormEntityService().queryAssessForm(assessFormId);
        // 获取 考核表配置信息
        DynamicObject empInfoConf = new AssessRuleDomainService().queryEmpInfoConfigByPk(assessForms.getLong("empinfoconf"));
        // 按照seq 排序获取 已经启用的字段信息
        DynamicObjectCollection entryEntity = empInfoConf.getDynamicObjectCollection("entryentity");
        // Keeps only fields with "isshow" set, drops "headsculpture", and sorts by "seq"; the
        // assessment form is taken from the first object's activity, so the array must not be
        // empty.
        List<DynamicObject> empBaseInfoConf = entryEntity.stream()
                .filter(emp -> emp.getBoolean("isshow")) // 是否启用
                .filter(emp -> !emp.getString("areafield.number").equals("headsculpture"))
                .sorted(Comparator.comparing(emp -> emp.getInt("seq"))) // 根据序号排序
                .collect(Collectors.toList());

        //工龄和司龄查询
        Map<String, Object> requestParam = Maps.newHashMapWithExpectedSize(3);
        // Maps object id to employee id so that the age results, keyed by employee, can be found
        // per object; duplicate object ids make toMap throw.
        Map<Long, Long> objIdMap = Arrays.stream(evalObjValue).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("employee.id")));
        // Every object's employee id is sent in one request, so service ages are fetched in a
        // single call.
        List<Object> employeeIds = Arrays.stream(evalObjValue).map(obj -> obj.getLong("employee.id")).collect(Collectors.toList());
        requestParam.put("sign", "employee");
        requestParam.put("signList", employeeIds);
        // The current date is the reference date for computing work and company service age.
        requestParam.put("dateTime", new Date());
        IEmployeeService employeeService = new EmployeeServiceImpl();
        Map<String, Object> queryResult = employeeService.listPersonServiceAgeWithIds(requestParam);
        // Starts empty so that, when the query does not report success, the age fields simply stay
        // blank.
        Map<Long, Map> ageRetMap = Maps.newHashMapWithExpectedSize(evalObjValue.length);
        Boolean success = (Boolean) queryResult.get("success");
        if (success) {
            // The data map is read by employee id, following objIdMap below.
            ageRetMap = (Map<Long, Map>) queryResult.get("data");
        }

        // Each object produces one list with the same fields in the same order, so printed rows
        // line up.
        for (DynamicObject evlObj: evalObjValue) {
            Long objId = evlObj.getLong("id");
            // 基本信息 key 为基本字段显示名称 ，value 为字段值
            List<Tuple<String, Object>> baseInfoList = Lists.newArrayListWithExpectedSize(empBaseInfoConf.size());
            for (DynamicObject baseInfoConf : empBaseInfoConf) {
                String number = baseInfoConf.getString("areafield.number"); // 基本信息配置的数字
                // Any field not matched below, or any field whose lookup throws before assignment,
                // keeps this empty string.
                String baseValue = "";

                try {
                    switch (number) {
                        case "name": // 姓名
                            baseValue = evlObj.getString("perffile.name");
                            break;
                        case "number": // 工号
                            baseValue = evlObj.getString("perffile.billno");
                            break;
                        case "company": // 公司
                            baseValue = evlObj.getString("perffile.company.name");
                            // Organisational fields, dates and the superior print "-" when empty;
                            // name, number and adminorg are left as read.
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "position": // 岗位
                            baseValue = evlObj.getString("perffile.position.name");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "job": // 职位
                            baseValue = evlObj.getString("perffile.job.name");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "joblevel": // 职级
                            baseValue = evlObj.getString("perffile.joblevel.name");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "jobseq": // 序列
                            baseValue = evlObj.getString("perffile.jobseq.name");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "finishdate": // 试用期到期日
                            // An absent or empty formatted date also becomes "-".
                            baseValue = HRDateTimeUtils.format(evlObj.getDate("perffile.finishdate"), "yyyy-MM-dd");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "superior": // 上级负责人
                            // The superior text is resolved from the performance file's "depemp"
                            // id.
                            baseValue = new PerfPersonFiledService().getSuperiorUserIdsByPersonIds(evlObj.getLong("perffile.depemp.id"));
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;

                        case "entrytime": // 入职时间
                            baseValue = HRDateTimeUtils.format(evlObj.getDate("perffile.employedate"), "yyyy-MM-dd");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;

                        case "adminorg": // 行政组织
                            baseValue = evlObj.getString("perffile.adminorg.name");
                        break;
                    case "workyear":  //工龄
                        // A missing age entry or a missing key leaves the value as "", while a
                        // present but null age prints "0".
                        Map map = ageRetMap.get(objIdMap.get(objId));
                        if (map != null && map.containsKey("socialWorkAge")) {
                            BigDecimal socialWorkAge = (BigDecimal) map.get("socialWorkAge");
                            // A work age of 3.50 prints as "3.5".
                            baseValue = socialWorkAge == null ? "0" : socialWorkAge.stripTrailingZeros().toPlainString();
                        }
                        break;

                    case "entservicelen":  //司龄
                        Map map1 = ageRetMap.get(objIdMap.get(objId));
                        if (map1 != null && map1.containsKey("companyWorkAge")) {
                            BigDecimal socialWorkAge = (BigDecimal) map1.get("companyWorkAge");
                            // Same rule as work age, but read from "companyWorkAge".
                            baseValue = socialWorkAge == null ? "0" : socialWorkAge.stripTrailingZeros().toPlainString();
                        }
                        break;
                    // Field numbers not listed here print as an empty value.
                    default:
                        break;
                }
                } catch (Exception exception) {
                    // Only the object id is logged; the field keeps whatever value it had before
                    // the exception.
                    LOG.error("There is an exception when get basic information values from the evaluation object[{}]. " + "You should check the value of the performance file.", objId);
                }

                // 基本信息
                Tuple<String, Object> fieldValue = Tuple.create(baseInfoConf.getString("areafield.name"), baseValue == null ? "" : baseValue);
                // The caption is the configured field name, and a null value is stored as "".
                baseInfoList.add(fieldValue);
            }
            // Objects with duplicate ids overwrite earlier entries.
            ret.put(objId, baseInfoList);
        }


        return ret;
    }
}
