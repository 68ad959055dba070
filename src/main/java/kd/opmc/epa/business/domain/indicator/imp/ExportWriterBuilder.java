/*
 * Builds the column descriptions for importing and exporting one assessment-table area of an
 * entity. build turns the area configuration's entry rows into an ordered map of field key to
 * field object, drops the fields the area ignores and adds generated columns such as ID,
 * adjustment limits, interval scheme and editable flag. It then calls parse for the main entity's
 * metadata. parse matches each key to an entity property, applies the per-field display and
 * mandatory settings decoded from a JSON permission string, and writes one property map per column
 * into an ExportHeaderWriterFormat. The map's insertion order becomes the column order.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportHeaderWriterFormat;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

public class ExportWriterBuilder {


    /**
     * Shared logger, used when reading combo items fails.
     */
    private final static Log log = LogFactory.getLog(ExportWriterBuilder.class);

    private final static String NUMBER = "number";
    /**
     * Decimal places applied to every decimal column. The default is 2 unless a constructor
     * supplies another value.
     */
    private Integer numAccuracy = 2;

    /**
     * Score calculation mode. Under average weighting the weight column is never mandatory; parse
     * applies this.
     */
    private String scoreCalcWay = ScoreCalcWayEnum.SUM.getValue();


    private static final String FLEX_PROP_GROUPS = "flexpropgroups";
    /**
     * Localized suffixes for generated column titles. For example, a field named X yields an "X"
     * plus code-label column for indctrtype.
     */
    private String kdName = ResManager.loadKDString("名称","ExportWriterBuilder_0","opmc-epa-business", new Object[0]);
    private String kdCode = ResManager.loadKDString("编码","ExportWriterBuilder_1","opmc-epa-business", new Object[0]);
    private String kdId = ResManager.loadKDString("内码","ExportWriterBuilder_2","opmc-epa-business", new Object[0]);

    /**
     * Field initializers run in textual order, so kdId, kdName and kdCode are already loaded when
     * this map is built. Moving this line above them would fill the map with nulls.
     */
    private Map<String, String> defaultFieldNameMap = this.getDefaultFieldNameMap();

    public ExportWriterBuilder() {
    }

    public ExportWriterBuilder(Integer numAccuracy) {
        this.numAccuracy = numAccuracy;
    }

    public ExportWriterBuilder(Integer numAccuracy, String scoreCalcWay) {
        this.numAccuracy = numAccuracy;
        this.scoreCalcWay = scoreCalcWay;
    }

    /**
     * Returns one writer format per entity type, and only the main entity is put in the list here.
     * Preconditions: conf, areaRegId and isTask must be non-null, because they are dereferenced or
     * unboxed. Synthetic columns use the epa_areafieldreg entity type, so they can hold number,
     * name and ismustinput.
     */
    public List<ExportHeaderWriterFormat> build(DynamicObject conf, String entityName, Long areaRegId, String areaPermStr, Boolean isTask) {
        String entitytype = "SE";

        String mainEntityName = entityName;
        Map<String, Map<String, DynamicObject>> fieldSetMapping = new HashMap<>(16);
        Map<String, Boolean> entityHasFieldimportdesc = Maps.newHashMapWithExpectedSize(4);

        boolean isForImport = true;

        List<MainEntityType> entityTypes = new ArrayList<>();
        // Metadata for the entity being exported. parse later matches field keys against its
        // properties.
        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(mainEntityName);
        entityTypes.add(mianEntityType);
        // Three ignore lists, one per area. A field key is dropped only when it is in the list
        // that belongs to the current areaRegId.
        Set<String> genNotLoadFiled = Arrays.stream(AssessTableConfConstants.GEN_IGNORE_FIELD).collect(Collectors.toSet());
        Set<String> addSubNotLoadFiled = Arrays.stream(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD).collect(Collectors.toSet());
        Set<String> attachNotLoadFiled = Arrays.stream(AssessTableConfConstants.ATTACH_IGNORE_FIELD).collect(Collectors.toSet());


        // LinkedHashMap keeps the ID column first, then configured fields in entry order, then
        // generated fields. Putting a key that already exists replaces the value but keeps its
        // original position.
        Map<String, DynamicObject> fieldSet = new LinkedHashMap<>(16);

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // 内码先放第一个
        MainEntityType EntityType = EntityMetadataCache.getDataEntityType("epa_areafieldreg");

        // 内码
        DynamicObject idField = new DynamicObject(EntityType);
        // The ID column is never mandatory. parse recognises it by the property name "id" and not
        // by this number.
        idField.set(NUMBER, "ID");
        idField.set("name", "ID");
        idField.set("ismustinput", Boolean.FALSE);


        fieldSet.put("id",idField );
        // 过滤掉不导入的字段
        for (DynamicObject fieldInfo : entryEntity) {
            // 按所属区域跳过对应的忽略字段
            String fieldKey = fieldInfo.getString("areafield.number");
            // Example: a key listed in GEN_IGNORE_FIELD is skipped when areaRegId equals
            // NORM_INDCTR_AREA_PK. The same key is kept for the plus/minus or attachment area,
            // unless it also appears in that area's list.
            if ((genNotLoadFiled.contains(fieldKey) && AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId))
                    || (addSubNotLoadFiled.contains(fieldKey) && AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId))
                    || (attachNotLoadFiled.contains(fieldKey) && AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId))) {
               continue;
            }
            // The custom name is written onto the referenced areafield object itself, and parse
            // uses it later as the column title.
            String custName = fieldInfo.getString("fieldcustname");
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            areaField.set("name", custName);
            fieldSet.put(fieldKey, areaField);
        }

        //启用反向计分且调整类型不为"1"时，新增调整分上下限字段
        if(areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)){

            // Example: reversepoints true with adjusttype "2" adds both mandatory limit columns.
            // With adjusttype "1", or with reversepoints false, neither is added.
            boolean reversePoints = conf.getBoolean("reversepoints");
            String adjustType = conf.getString("adjusttype");
            if(reversePoints && !"1".equals(adjustType)){
                DynamicObject f;
                f = new DynamicObject(EntityType);
                f.set(NUMBER, "minevalscore");
                f.set("name", ResManager.loadKDString("调整分下限", "ExportWriterBuilder_3", "opmc-epa-business", new Object[0]));
                f.set("ismustinput", Boolean.TRUE);
                fieldSet.put("minevalscore", f);

                f = new DynamicObject(EntityType);
                f.set(NUMBER, "maxevalscore");
                f.set("name", ResManager.loadKDString("调整分上限", "ExportWriterBuilder_4", "opmc-epa-business", new Object[0]));
                f.set("ismustinput", Boolean.TRUE);
                fieldSet.put("maxevalscore", f);
            }
           }
        //评分方式为选项时，新增必填字段“评分间隔方案”
        if(areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)||areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            // Only the normal-indicator and plus/minus areas read evalmode. When it equals the
            // OPTION value, a mandatory intervalscore column is added, and parse later emits it as
            // a mandatory ".name" column.
            String evalmodel = conf.getString("evalmode");
            if(EvalModeEnum.OPTION.getValue().equals(evalmodel)){
                DynamicObject f;
                f = new DynamicObject(EntityType);
                f.set(NUMBER, "intervalscore");
                f.set("name", ResManager.loadKDString("评分间隔方案", "ExportWriterBuilder_19", "opmc-epa-business", new Object[0]));
                f.set("ismustinput", Boolean.TRUE);
                fieldSet.put("intervalscore", f);
            }
        }
        //非任务时，新增“允许修改”字段
        if(!isTask){
            DynamicObject f;
            f = new DynamicObject(EntityType);
            f.set(NUMBER, "iseditable");
            f.set("name", ResManager.loadKDString("允许修改", "ExportWriterBuilder_5", "opmc-epa-business", new Object[0]));
            f.set("ismustinput", Boolean.FALSE);

            fieldSet.put("iseditable", f);
        }
        // The key set stored here is later passed to writer.ready as the list of configured
        // columns for the entity.
        fieldSetMapping.put(mainEntityName, fieldSet);

        IInteService service = ServiceFactory.getService(IInteService.class);
        // The enabled languages are fetched once and handed to parse for every entity type.
        List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();
        List<ExportHeaderWriterFormat> formatlist = new ArrayList<>(10);

        for (MainEntityType entityType : entityTypes) {
            String enitytName = entityType.getName();
            // Row numbering starts at 0 for the main entity. Only an entity type of "MESS" that is
            // not the main entity would start at row 1.
            ExportHeaderWriterFormat writer = new ExportHeaderWriterFormat(enitytName, entityType.getDisplayName().toString(), 0);
            writer.setBelongEntityName(enitytName);
            if (enitytName.equals(mainEntityName)) {
                writer.setMainEntity(true);
                writer.setRowStartIndex(0);
            } else if ("MESS".equals(entitytype)) {
                writer.setRowStartIndex(1);
            }
            writer.setHasFieldimportdesc(entityHasFieldimportdesc.containsKey(enitytName));
            // This check guards against an entity with no columns and stops the export with a
            // business exception.
            if (fieldSet == null || fieldSet.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("每个实体至少配置一个导入/导出字段。","ExportWriterBuilder_6","opmc-epa-business",new Object[0]));

            }
            this.parse(entityType, fieldSet, writer, multiLangEnabledLang, isForImport, areaPermStr);
            // ready receives the field keys registered for this entity name, or an empty set when
            // none were registered.
            formatlist.add(writer.ready(fieldSetMapping.getOrDefault(enitytName, new HashMap<>()).keySet()));
        }
        return formatlist;
    }

    /**
     * Walks fieldSet in order and adds a column for each key that matches a property of entityType
     * and passes the import/export checks. Keys with no matching property are skipped silently.
     * The value returned is the writer's start column, read on entry.
     */
    private int parse(DynamicObjectType entityType, Map<String, DynamicObject> fieldSet, ExportHeaderWriterFormat writer, List<EnabledLang> enableLangs, boolean isForImport, String areaPermStr) {
        int col = writer.getStartColNumber();
        DataEntityPropertyCollection properties = entityType.getProperties();
        // Indexes properties by name. Collectors.toMap throws if two properties share a name.
        Map<String, IDataEntityProperty> propertyMap = (Map)properties.stream().collect(Collectors.toMap((x)->{
            return x.getName();
        }, (y)->{
            return y;
        }));
        Map<Long, ContentFieldEntryEvaDto> fieldPermMap = new HashMap<>(16);
        // With no permission string the map stays empty, so only the field's own ismustinput
        // decides whether a column is mandatory and every column is shown.
        if (StringUtils.isNotEmpty(areaPermStr)) {
            List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = JSON.parseArray(areaPermStr, ContentFieldEntryEvaDto.class);
            fieldPermMap = this.change2PermMap(fieldEntryEvaDtos);
        }
        Iterator<Map.Entry<String, DynamicObject>> entrySet = fieldSet.entrySet().iterator();
        while(true) {
            while(true) {
                while(entrySet.hasNext()) {
                    Map.Entry<String, DynamicObject> entry = entrySet.next();
                    String number = entry.getKey();
                    // 实体字段
                    DynamicObject field = entry.getValue();
                    // The area field's id is the key used to look up its permission entry in
                    // fieldPermMap.
                    Long fieldId = field.getLong("id");
                    IDataEntityProperty prop = propertyMap.get(number);
                    //没有匹配项，跳过
                    if (prop == null) {
                        continue;
                    }

                    boolean isID = "id".equalsIgnoreCase(prop.getName());
                    String propName = prop.getName();
                    // Only non-main entity types get their ID column prefixed with the parent
                    // name, e.g. "parent.id". build passes a MainEntityType, so the name stays
                    // "id".
                    if (isID && !(entityType instanceof MainEntityType)) {
                        propName = prop.getParent().getName() + "." + propName;
                    }

                    // Link-entry properties produce no column.
                    if (prop instanceof LinkEntryProp) {

                        // 关联分录不处理
                    } else if (prop instanceof IFieldHandle && ((isID && isForImport) || ((IFieldHandle)prop).isImportable() || ((IFieldHandle)prop).isExportable())) {
                        // 可导入或可导出的字段；导入时ID始终处理

                        String currLang = RequestContext.getOrCreate().getLang().name();
                        // These lists are shared by the number and name columns of indctrtype, so
                        // both property maps may reference the same list objects through DataKey.
                        List<String> props = new LinkedList<>();
                        List<String> dataKeyProps = new LinkedList<>();

                        // 是否为基础资料属性
                        boolean isBasedata = prop instanceof IBasedataField;
                        boolean isMultiLang = false;
                        boolean isLargeText = prop instanceof LargeTextProp;
                        // indctrtype is split into two columns: "indctrtype.number", titled name
                        // plus code label and subject to permissions, and "indctrtype.name",
                        // titled name plus name label and always optional.
                        if(HRStringUtils.equalsIgnoreCase(propName, "indctrtype")){
                            // 解析编码列
                            Map<String, Object> propertyNumber = new HashMap<>(16);
                            propertyNumber.put("Prop", prop);
                            propertyNumber.put("propName", propName + ".number");
                            propertyNumber.put("DisplayName", field.getString("name") + this.kdCode);
                            boolean isMustInput = field.getBoolean("ismustinput");
                            // A permission entry can hide the field. The continue then skips this
                            // key entirely, so neither of the two indctrtype columns is written.
                            // Otherwise the entry's mandatory flag replaces the field's own.
                            if(!fieldPermMap.isEmpty()){
                                ContentFieldEntryEvaDto fieldDto = fieldPermMap.get(fieldId);
                                if(fieldDto != null){
                                    if(!fieldDto.getFieldDisplayItem()){
                                        continue;
                                    }
                                    isMustInput = fieldDto.getFieldMustInputItem();
                                }
                            }
                            propertyNumber.put("MustInput", isMustInput);

                            this.parseProp(prop, isID, isBasedata, isMultiLang, isLargeText, propertyNumber);
                            // 解析数据键
                            this.parseMultiProp(prop, currLang, props, dataKeyProps, isMultiLang, isLargeText, propertyNumber);
                            writer.getFields().add(propName + ".number");
                            writer.getProperties().put(propName + ".number", propertyNumber);
                        }
                        // intervalscore gets only a ".name" column, which is always mandatory and
                        // not checked against permissions. Every other field takes the else branch
                        // and gets a single column named after the property.
                        if(HRStringUtils.equalsIgnoreCase(propName, "indctrtype") || HRStringUtils.equalsIgnoreCase(propName, "intervalscore")) {
                            // 解析名称列
                            Map<String, Object> propertyName = new HashMap<>(16);
                            propertyName.put("Prop", prop);
                            propertyName.put("propName", propName + ".name");
                            propertyName.put("DisplayName", field.getString("name") + this.kdName);
                            if(HRStringUtils.equalsIgnoreCase(propName, "intervalscore")){
                                propertyName.put("MustInput", true);
                            }else{
                                propertyName.put("MustInput", false);
                            }
                            this.parseProp(prop, isID, isBasedata, isMultiLang, isLargeText, propertyName);
                            // 解析数据键
                            this.parseMultiProp(prop, currLang, props, dataKeyProps, isMultiLang, isLargeText, propertyName);
                            writer.getFields().add(propName + ".name");
                            writer.getProperties().put(propName + ".name", propertyName);
                        }else{
                            Map<String, Object> property = new HashMap<>(16);
                            property.put("Prop", prop);
                            property.put("propName", propName);
                            property.put("DisplayName", field.getString("name"));
                            boolean isMustInput = field.getBoolean("ismustinput");
                            // A hidden field is dropped here before any column data is written, so
                            // the writer gets neither a field name nor property map for it.
                            if(!fieldPermMap.isEmpty()){
                                ContentFieldEntryEvaDto fieldDto = fieldPermMap.get(fieldId);
                                if(fieldDto != null){
                                    if(!fieldDto.getFieldDisplayItem()){
                                        continue;
                                    }
                                    isMustInput = fieldDto.getFieldMustInputItem();
                                }
                            }
                            // 权重为平均分，不必填
                            if(ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay) && propName.equals("weight")){
                                isMustInput = false;
                            }
                            property.put("MustInput", isMustInput);
                            this.parseProp(prop, isID, isBasedata, isMultiLang, isLargeText, property);
                            // 解析数据键
                            this.parseMultiProp(prop, currLang, props, dataKeyProps, isMultiLang, isLargeText, property);
                            writer.getFields().add(propName);
                            // The field order list and the property map are filled together. Both
                            // use the same column key, which build's writer.ready later works
                            // with.
                            writer.getProperties().put(propName, property);
                        }

                    }
                }
                return col;
            }
        }
    }

    /**
     * A null list gives an empty map and null items are skipped. If two items share an area field
     * id, the later one wins.
     */
    private Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        if (fieldEntryEvaDtos != null) {
            for(ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null) {
                    continue;
                }

                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }

        return filePermMap;
    }

    /**
     * Picks the column input type from the first matching case in order: ID, large text,
     * multilingual, multilingual text, plain text, then by property class. Administrative-division
     * properties and properties that match no case get no InputType from this method.
     */
    private void parseProp(IDataEntityProperty prop, boolean isID, boolean isBasedata, boolean isMultiLang, boolean isLargeText, Map<String, Object> property) {
        if (isID) {
            property.put("InputType", "id");
            property.put("InputDesc", ResManager.loadKDString("内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性。","ExportWriterBuilder_7","opmc-epa-business", new Object[0]));
            // The ID column is widened to 180 and described as the unique row identifier.
            property.put("ColWidth", 180);
        } else if (isLargeText) {
            property.put("InputType", "largetext");
        } else if (isMultiLang) {
            property.put("InputType", "multilang");
        } else if (prop instanceof MuliLangTextProp) {
            property.put("InputType", "varchar");
            property.put("InputDesc", ResManager.loadKDString("文本","ExportWriterBuilder_8","opmc-epa-business", new Object[0]));
        } else if (prop instanceof TextProp || prop instanceof VarcharProp) {
            // 文本框
            property.put("InputType", "varchar");
            property.put("InputDesc", ResManager.loadKDString("文本","ExportWriterBuilder_8","opmc-epa-business", new Object[0]));
        } else {
            if (prop instanceof AdminDivisionProp) {
                // 行政区域不处理
            } else if (prop instanceof DecimalProp) {
                // 数字
                property.put("InputType", "decimal");
                Map<String, Object> decimalformat = new HashMap<>();
                // The scale is set on a copy of the property object and also recorded in
                // DecimalFormat. With numAccuracy 2, both carry scale 2.
                DecimalProp fieldProp = (DecimalProp) ((DecimalProp) property.get("Prop")).clone();
                fieldProp.setScale(this.numAccuracy);
                property.put("Prop", fieldProp);
                decimalformat.put("scale", this.numAccuracy);
                property.put("DecimalFormat", decimalformat);
                property.put("InputDesc", ResManager.loadKDString("数字","ExportWriterBuilder_9","opmc-epa-business", new Object[0]));
            } else if (isBasedata) {
                // 基础资料
                property.put("InputType", "");
            } else if (prop instanceof TimeProp) {
                // 时间
                property.put("InputType", "time");
                property.put("InputDesc", ResManager.loadKDString("时间，示例：12:00:00","ExportWriterBuilder_10","opmc-epa-business", new Object[0]));
            } else if (prop instanceof DateProp) {
                // 日期
                property.put("InputType", "date");
                property.put("InputDesc", ResManager.loadKDString("日期，示例：2018-05-01","ExportWriterBuilder_11","opmc-epa-business", new Object[0]));
            } else if (prop instanceof DateTimeProp) {
                // 时间日期
                property.put("InputType", "datetime");
                property.put("InputDesc", ResManager.loadKDString("日期时间，示例：2018-05-01 12:00:00","ExportWriterBuilder_12","opmc-epa-business", new Object[0]));
            } else if (prop instanceof BooleanProp) {
                // 布尔
                property.put("InputType", "boolean");
                // Boolean columns offer a two-item dropdown of the localized yes and no labels, in
                // that order.
                List<String> predata = new ArrayList<>(2);
                predata.add(ResManager.loadKDString("是","ExportWriterBuilder_13","opmc-epa-business", new Object[0]));
                predata.add(ResManager.loadKDString("否","ExportWriterBuilder_14","opmc-epa-business", new Object[0]));
                property.put("DropdownValues", predata);
                property.put("InputDesc", ResManager.loadKDString("选项，是/否","ExportWriterBuilder_15","opmc-epa-business", new Object[0]));
            } else if (prop instanceof ComboProp) {
                // 下拉选项
                this.parseComboProp(prop, property);
            }
        }
    }

    /**
     * Sets DataKey, the sub-key under which a cell's value is read. Multilingual uses the current
     * language name, large text uses "largetext" and flex properties use "value". Basedata uses a
     * key list, and non-basedata text, dates and numbers get no DataKey.
     */
    private void parseMultiProp(IDataEntityProperty prop, String currLang, List<String> props, List<String> dataKeyProps, boolean isMultiLang, boolean isLargeText, Map<String, Object> property) {
        if (isMultiLang) {
            property.put("DataKey", currLang);
        } else if (isLargeText) {
            property.put("DataKey", "largetext");
        } else if (prop instanceof FlexProp) {
            // 辅助资料
            property.put("DataKey", "value");
        } else if (prop instanceof IBasedataField) {
            // 基础资料
            List<String> mulDataKey = null;
            // For multi-basedata, each entry in props is prefixed, e.g. "number" becomes
            // "fbasedataid.number". Single basedata uses dataKeyProps as is.
            if (prop instanceof MulBasedataProp) {
                mulDataKey = new ArrayList<>(props.size());
                for (String p : props) {
                    mulDataKey.add("fbasedataid." + p);
                }
            }
            property.put("DataKey", mulDataKey == null ? dataKeyProps : mulDataKey);
        }
    }

    /**
     * 解析下拉选项的导入数据保存格式
     */
    private void parseComboProp(IDataEntityProperty prop, Map<String, Object> property) {
        try {
            // Copies the combo items so that removing hidden ones does not change the property's
            // own item list.
            List<ValueMapItem> itemList = new ArrayList(((ComboProp) prop).getComboItems());
            // 不可见的值排除
            Iterator<ValueMapItem> iterator = itemList.iterator();
            while (iterator.hasNext()) {
                ValueMapItem next = iterator.next();
                if (!next.isItemVisible()) {
                    iterator.remove();
                }
            }
            // items and itemDesc hold the same visible names in the same order. The list feeds the
            // dropdown and the array builds the multi-select hint.
            List<String> items = new ArrayList(itemList.size());
            String[] itemDesc = new String[itemList.size()];
            for (int index = 0; index < itemList.size(); index++) {
                String name = itemList.get(index).getName().toString();
                items.add(name);
                itemDesc[index] = name;
            }
            property.put("DropdownValues", items);// 下拉选项
            property.put("InputType", "dropdownList");
            if (prop instanceof MulComboProp) {
                property.put("PropType", "MulComboProp");
                StringBuilder stringBuilder = new StringBuilder();
                // Joins names with "、" and no trailing separator. For example, A, B, C gives
                // "A、B、C", which is then placed into the localized hint.
                for (int i = 0; i < itemDesc.length; i++) {
                    if (i != itemDesc.length - 1) {
                        stringBuilder.append(itemDesc[i]).append("、");
                    } else {
                        stringBuilder.append(itemDesc[i]);
                    }
                }
                String tips = ResManager.loadKDString("可选项：{0}，多个选项以“,”分隔。","ExportWriterBuilder_18","opmc-epa-business",  new Object[]{stringBuilder.toString()});
                property.put("InputDesc", tips);
            }
        } catch (Throwable e) {
            log.error(e);
            throw new KDBizException("get combo item list ".concat(prop.getDisplayName().getLocaleValue()).concat(
                    "'s failed'：key=").concat(prop.getName()));
        }
    }

    /**
     * Null gives an empty string and "id" gives the localized ID label. A blank display name falls
     * back to the property's key, and any other property returns its display name text.
     */
    private String getDisplayName(IDataEntityProperty prop) {
        if (prop == null) {
            return "";
        }
        if ("id".equals(prop.getName())) {
            return this.kdId;
        }
        LocaleString displayName = prop.getDisplayName();
        if (StringUtils.isBlank(displayName)) {
            return prop.getName();
        }

        return displayName.toString();
    }


    /**
     * 默认的字段名
     */
    private Map<String, String> getDefaultFieldNameMap() {
        // Maps the standard keys id, name and number to their localized labels.
        Map<String, String> map = new HashMap<>(10);
        map.put("id", this.kdId);
        map.put("name", this.kdName);
        map.put("number", this.kdCode);
        return map;
    }

}
