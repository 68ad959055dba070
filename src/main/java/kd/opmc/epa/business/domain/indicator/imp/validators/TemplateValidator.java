/*
 * Checks an imported indicator workbook against the area configurations it was built from, and
 * returns the collected error text, which is empty when nothing is wrong. validate loads each
 * configured area record by id and keys it by its custom area name. It then builds a field map per
 * area from the entry rows, drops the fields ignored for that area type, and adds generated
 * columns for reverse points, option scoring and the editable flag. Sheet count and sheet names
 * are checked against those area names, and the first structural mismatch returns at once.
 * Otherwise every sheet in data goes to validateRowData, which checks its header rows; the name
 * check walks realSheetNames while that loop walks the keys of data, so both are expected to name
 * the same sheets.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;

import org.springframework.util.MultiValueMap;

/**
 * 校验表单、表单单据体，工作表名称，结构完整性
 *
 */
public class TemplateValidator extends AbstractTemplateValidator {

    private static final Log LOGGER = LogFactory.getLog(TemplateValidator.class);

    /**
     * 从excel中读取到的sheet名称
     */
    private List<String> realSheetNames;

    /**
     * Stores the sheet names read from the workbook as given; validate later compares their count
     * and names with the configured areas.
     */
    public TemplateValidator(List<String> realSheetNames) {
        this.realSheetNames = realSheetNames;
    }

    /**
     * 当前导入的excel中，字段及是否必填项
     * @param data      excel中sheet、数据
     * @param param     excel文件中配置的字段
     */
    @Override
    public String validate(MultiValueMap<String, Map<Integer, String>> data, List<Map<String, Object>> param) {

        LOGGER.info("TemplateValidator.validate(),data:{}", data.toString());

        StringBuilder errMsg = new StringBuilder();
        // With no area configuration at all, only this one message is returned and no sheet is
        // examined.
        if (CollectionUtils.isEmpty(param)) {
            return errMsg.append(ResManager.loadKDString("未检测到指标区配置信息。", "TemplateValidator_0", "opmc-epa-business"))
                    .append(IndConstant.LINE_SEPARATOR).toString();
        }

        // 指标区配置表，是否“高低为反项”
        Map<String, Boolean> nameConfig = new HashMap<>(16);
        // 指标区配置表，随机序号
        Map<String, String> numberConfig = new HashMap<>(16);
        // 指标区配置表单据体
        Map<String, DynamicObjectCollection> entryMap = new HashMap<>(16);
        // 指标区配置表
        Map<String, DynamicObject> areaConfMap = new HashMap<>(16);
        // 指标区域
        Map<String, Long> entryRegMap = new HashMap<>(16);

        // 遍历当前导入的指标分类、指标区域所有字段
        param.stream().forEach(item -> {
            // Each param item must carry confid and arearegid as Long and entityConf as String, or
            // these casts throw.
            Long confId = (Long)item.get("confid");
            Long areaRegId = (Long)item.get("arearegid");
            String entityConf = (String)item.get("entityConf");

            // A helper is made per item because each item may name a different configuration
            // entity.
            HRBaseServiceHelper HELPER = new HRBaseServiceHelper(entityConf);
            DynamicObject areaConf = HELPER.queryOne(confId);
            // The custom area name is the shared key of all five maps, so two items with the same
            // name leave only the last one's data.
            String customName = areaConf.getString("areacustname");
            areaConfMap.put(customName, areaConf);
            DynamicObjectCollection entryEntity = areaConf.getDynamicObjectCollection("entryentity");
            entryMap.put(customName, entryEntity);
            entryRegMap.put(customName, areaRegId);
            // 若导入的是基础结果区配置------reversePoints（高低为反项）
            if(IndAreaRegEnum.GEN_AREA_IND.getAreaConfEntity().equals(entityConf)) {
                boolean reversePoints = areaConf.getBoolean("reversepoints");
                // 调整类型
                String adjustType = areaConf.getString("adjusttype");
                // Reverse points count only when the flag is set and the adjust type is not "1":
                // reversepoints true with adjusttype "1" stores false. Only base result areas get
                // an entry here.
                nameConfig.put(customName, reversePoints && !"1".equals(adjustType));
            }
            String entityName = (String)item.get("entityName");
            // Kept so validateRowData can compare it with the value taken from the sheet's first
            // cell.
            numberConfig.put(customName, entityName);
        });

        // 不需要导入的基础结果区字段
        Set<String> genNotLoadFiled = Arrays.stream(AssessTableConfConstants.GEN_IGNORE_FIELD).collect(Collectors.toSet());
        // 不需要导入的增减分元素信息区字段
        Set<String> addSubNotLoadFiled = Arrays.stream(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD).collect(Collectors.toSet());
        // 不需要导入的附生指标区字段
        Set<String> attachNotLoadFiled = Arrays.stream(AssessTableConfConstants.ATTACH_IGNORE_FIELD).collect(Collectors.toSet());

        /**
         * 需要校验的字段
         * key：sheet名称、数据
         * value：该sheet名称对应指标区域配置表中的单据体
         * key：指标区字段、值：DynamicObject，单据体中的每一行信息
         */
        Map<String, Map<String, DynamicObject>> areaFieldMap = entryMap.entrySet().stream().collect(Collectors.toMap(itemK -> itemK.getKey(), itemV -> {
            // 指标区字段：指标区域字段名称
            Map<String, DynamicObject> fieldMap = new HashMap<>(16);
            // 当前导入的数据所属区域名称
            String areaName = itemV.getKey();
            // 区域类型
            Long areaRegId = entryRegMap.get(areaName);
            // 当前导入的数据，包含的指标区域字段
            for (DynamicObject fieldInfo : itemV.getValue()) {
                // 单据体中的数据
                String fieldKey = fieldInfo.getString("areafield.number");
                // Each area type is filtered only by its own ignore set; an area whose
                // registration id matches none of the three keeps every field.
                if ((IndAreaRegEnum.GEN_AREA_IND.getAreaRegId().equals(areaRegId) && genNotLoadFiled.contains(fieldKey))
                        || (IndAreaRegEnum.ADDSUB_AREA_IND.getAreaRegId().equals(areaRegId) && addSubNotLoadFiled.contains(fieldKey))
                        || (IndAreaRegEnum.ATTACH_AREA_IND.getAreaRegId().equals(areaRegId) && attachNotLoadFiled.contains(fieldKey))) {
                    continue;
                }
                // The map value is the referenced field-library object, keyed by its number; rows
                // that share a number keep the last one.
                DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
                // entryentity（单据体）-->areafield（指标区字段，实际获取的是“指标区—字段库”中的数据）
                fieldMap.put(fieldKey, areaField);
            }
            return fieldMap;
        }));
        // areaName：指在指标区域配置表中的key---字段库的key
        for (Entry<String, Map<String, DynamicObject>> stringMapEntry : areaFieldMap.entrySet()) {
            String key = stringMapEntry.getKey();
            Long areaRegId = entryRegMap.get(key);
            DynamicObject conf = areaConfMap.get(key);
            Map<String, DynamicObject> value = stringMapEntry.getValue();
            // Field-library metadata is used to build generated field objects that carry number,
            // name and ismustinput, the only data validateRowData reads from the map values
            // besides the key.
            MainEntityType EntityType = EntityMetadataCache.getDataEntityType("epa_areafieldreg");
            // 当前区域，为“高低为反项“
            if (nameConfig.get(key) != null && nameConfig.get(key)) {
                // nameConfig has entries only for base result areas, hence the null check above;
                // reverse-point areas must also supply both min and max adjust score columns.
                DynamicObject minEvalScoreField = new DynamicObject(EntityType);
                minEvalScoreField.set("number", "minevalscore");
                minEvalScoreField.set("name", ResManager.loadKDString("调整分下限", "TemplateValidator_1", "opmc-epa-formplugin"));
                minEvalScoreField.set("ismustinput", Boolean.TRUE);
                value.put("minevalscore", minEvalScoreField);

                DynamicObject maxEvalScoreField = new DynamicObject(EntityType);
                maxEvalScoreField.set("number", "maxevalscore");
                maxEvalScoreField.set("name", ResManager.loadKDString("调整分上限", "TemplateValidator_2", "opmc-epa-formplugin"));
                maxEvalScoreField.set("ismustinput", Boolean.TRUE);
                value.put("maxevalscore", maxEvalScoreField);
            }

            // 基础结果区或增减分区
            if (IndAreaRegEnum.GEN_AREA_IND.getAreaRegId().equals(areaRegId)
                    || IndAreaRegEnum.ADDSUB_AREA_IND.getAreaRegId().equals(areaRegId)) {
                // 评估模式
                String evalmodel = conf.getString("evalmode");

                // 评估模式为选项评分
                if (EvalModeEnum.OPTION.getValue().equals(evalmodel)) {
                    // Option-scored base or add/subtract areas must supply an interval score
                    // column, which validateRowData later renames to intervalscore.name.
                    DynamicObject intervalscoreField = new DynamicObject(EntityType);
                    intervalscoreField.set("number", "intervalscore");
                    intervalscoreField.set("name", ResManager.loadKDString("评分间隔方案" , "ExportWriterBuilder_19", "opmc-epa-business"));
                    intervalscoreField.set("ismustinput", Boolean.TRUE);
                    value.put("intervalscore", intervalscoreField);
                }

            }

            // 是否可修改
            DynamicObject maxEvalScoreField = new DynamicObject(EntityType);
            // Every area gets an iseditable column that is allowed in a sheet but never required.
            maxEvalScoreField.set("number", "iseditable");
            maxEvalScoreField.set("name", ResManager.loadKDString("允许修改", "TemplateValidator_3", "opmc-epa-formplugin"));
            maxEvalScoreField.set("ismustinput", Boolean.FALSE);
            value.put("iseditable", maxEvalScoreField);
        }

        // 校验sheet个数：excel中sheet个数与配置的“指标区域配置表”中的单据体的个数是否一致
        if (realSheetNames.size() != areaFieldMap.size()) {
            // Counting first means the name loop below proves a one-to-one match: with equal
            // counts and distinct sheet names, each found name accounts for exactly one area.
            return errMsg.append(ResManager.loadKDString("Excel文档中sheet“数量”需应与评估表单中区域“数量”保持一致。",
                    "TemplateValidator_4", "opmc-epa-business")).append(IndConstant.LINE_SEPARATOR).toString();
        }

        // 校验sheet名称：realSheetNames是从excel导入数据中得到的sheetName
        for (String sheetName : realSheetNames) {
            // Only the first unknown sheet name is reported, and validation stops there.
            if (!areaFieldMap.containsKey(sheetName)) {
                return errMsg.append(ResManager.loadKDString("Excel文档中“sheet名称”应与评估表单中“区域名称”保持一致。",
                        "TemplateValidator_5", "opmc-epa-business"))
                        .append(IndConstant.LINE_SEPARATOR).toString();
            }
        }

        // 判断Excel文档全部sheet是否为空
        boolean flag = Boolean.FALSE;
        // A sheet counts as holding data only when it has more than this many rows; a sheet
        // holding just the four header rows leaves flag false.
        int firstDataRowNum = 6;
        for (Entry<String, List<Map<Integer, String>>> sheetDatas : data.entrySet()) {
            // Every sheet is validated before the emptiness decision, so per-sheet messages come
            // before the empty-template message.
            validateRowData(areaFieldMap, sheetDatas, numberConfig, errMsg);
            if(sheetDatas.getValue().size()>firstDataRowNum){
                flag = Boolean.TRUE;
            }
        }
        // The empty-template message is appended to any errors already collected rather than
        // returned on its own.
        if(!flag){
            errMsg.append(ResManager.loadKDString("文件中所有sheet页的前10行无数据，该文件已被视为空模板，请修改后重新上传。", "TemplateValidator_6", "opmc-epa-business"))
                    .append(IndConstant.LINE_SEPARATOR);
        }


        // An empty string means the workbook passed every check.
        return errMsg.toString();
    }

    /**
     * 校验每个sheet中的数据
     * 校验前4行
     *
     * @param fieldSetMapping
     * @param sheetDatas
     * @param errMsg
     * @param numberConfig
     */
    private void validateRowData(Map<String, Map<String, DynamicObject>> fieldSetMapping,
                                 Entry<String, List<Map<Integer, String>>> sheetDatas,
                                 Map<String, String> numberConfig, StringBuilder errMsg) {
        // One list is reused for each check and cleared after each report, so names from one check
        // never reach the next message.
        List<String> errInfo = Lists.newArrayList();
        // sheet名称
        String sheetName = sheetDatas.getKey();
        // sheet数据
        List<Map<Integer, String>> sheetData = sheetDatas.getValue();
        // The field map is looked up by the sheet name taken from data.
        Map<String, DynamicObject> fieldMap = fieldSetMapping.get(sheetName);
        // “应填字段”，导入的数据中必须包含的指标区字段名称
        List<String> ismustinputFields = fieldMap.entrySet().stream().filter(item -> item.getValue().getBoolean("ismustinput"))
                .map(it -> it.getKey()).collect(Collectors.toList());
        // 必填字段(包括：应填、可填字段)
        List<String> allConfigFields = fieldMap.entrySet().stream().map(it -> it.getKey()).collect(Collectors.toList());
        // indctrtype字段，字段库中编码是number
        if (ismustinputFields.contains("indctrtype")) {
            // ismustinputFields替换为indctrtype.number
            ismustinputFields = ismustinputFields.stream().filter(data -> !data.equals("indctrtype"))
                    .collect(Collectors.toList());
            // The indicator type is matched by number, so only indctrtype.number is required.
            ismustinputFields.add("indctrtype.number");
        }
        // The template writes a configured indicator type, mandatory or not, as the two columns
        // indctrtype.number and indctrtype.name.
        if (allConfigFields.contains("indctrtype")) {
            // allConfigFields替换为indctrtype.number和indctrtype.name
            allConfigFields = allConfigFields.stream().filter(data -> !data.equals("indctrtype"))
                    .collect(Collectors.toList());
            allConfigFields.add("indctrtype.number");
            allConfigFields.add("indctrtype.name");
        }
        if (ismustinputFields.contains("intervalscore")) {
            // ismustinputFields替换为intervalscore.name
            ismustinputFields = ismustinputFields.stream().filter(data -> !data.equals("intervalscore"))
                    .collect(Collectors.toList());
            // A required interval score is matched by name, so a sheet must head it
            // intervalscore.name.
            ismustinputFields.add("intervalscore.name");
        }
        // The template writes a configured interval score, mandatory or not, as the one column
        // intervalscore.name.
        if (allConfigFields.contains("intervalscore")) {
            // allConfigFields替换为intervalscore.name
            allConfigFields = allConfigFields.stream().filter(data -> !data.equals("intervalscore"))
                    .collect(Collectors.toList());
            allConfigFields.add("intervalscore.name");
        }
        // 前4行（注释、实体编码、显示名称、字段key）
        if (sheetData.size() < 4) {
            // With fewer than four rows the header rows are missing, so the sheet name is reported
            // and the later checks, which read rows 0 and 3, are skipped.
            errInfo.add(sheetName);
            addErrMsg("-2", errMsg, sheetName, 6, errInfo);
            // 当前sheet为空，直接return，不在执行后续代码
            return;
        }
        // 校验sheet页的随机序号：是否与当前sheet对应的随机序号一致
        String numberRow = sheetData.get(0).get(0);
        // The value taken from the first cell of the first row is compared with the entity name
        // configured for this sheet.
        String entityNameSp = CommonUtil.getSplitValue(numberRow);
        String entityName = numberConfig.get(sheetName);
        // The check runs only when a non-empty entity name was configured for the sheet.
        if (StringUtils.isNotEmpty(entityName)) {
            if(!entityName.equals(entityNameSp)) {
                errInfo.add(entityNameSp);
                addErrMsg("-6", errMsg, sheetName, 2, errInfo);
                errInfo.clear();
            }
        }
        // sheet页第4行为字段key
        Collection<String> sheetFieldCollection = sheetData.get(3).values();
        if (CollectionUtils.isNotEmpty(ismustinputFields)) {
            // 校验必输字段是否存在该sheet中
            ismustinputFields.stream().forEach(ismustinputField -> {
                // The fourth row maps column index to field key, so a required key counts as
                // present in any column.
                if (!sheetFieldCollection.contains(ismustinputField)) {
                    errInfo.add(ismustinputField);
                }
            });
            // 必输字段不存在
            if (CollectionUtils.isNotEmpty(errInfo)) {
                // All missing required keys for the sheet go into one message.
                addErrMsg("2", errMsg, sheetName, 5, errInfo);
                errInfo.clear();
            }
        }
        // 检验Sheet页中，每个字段是否存在于该实体中；存在非该实体下的字段，记录错误信息（除ID之外）
        if (CollectionUtils.isNotEmpty(sheetFieldCollection)) {
            // Copied to an effectively final local so the lambda can read the list that may have
            // been replaced above.
            List<String> finalAllConfigFields = allConfigFields;
            sheetFieldCollection.stream().forEach(field -> {
                // An id column is accepted in any letter case even though no area configures it;
                // every other unconfigured key is reported.
                if (!finalAllConfigFields.contains(field) && !field.equalsIgnoreCase("id")) {
                    errInfo.add(field);
                }
            });
            if (CollectionUtils.isNotEmpty(errInfo)) {
                // All unknown keys for the sheet are reported together, after any missing-key
                // message.
                addErrMsg("3", errMsg, sheetName, 5, errInfo);
                errInfo.clear();
            }
        }
    }

}
