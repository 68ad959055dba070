/*
 * Supports import validation. It maps an import type to a permission item and asks remote
 * permission and base-data services for data rules, blocked fields and main-organization filters.
 * It also turns numbered error types into localized row messages written to an ImportLog. Most
 * lookups pass the current user from RequestContext, and getDataRule and getPermMainBUQFilter
 * first derive the application id through getBizAppId. No state is shared apart from the logger,
 * so the methods can be called in any order.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 新增导入校验共通帮助类
 */
public class DataValidateServiceHelper {

    /**
     * Used by writeRowErrorLog to trace each call's arguments and the message it builds.
     */
    private static final Log LOG = LogFactory.getLog(DataValidateServiceHelper.class);

    /**
     * @param importType
     * @description:获取权限状态
     */
    public static String getPermissionStatus(final String importType) {

        String permissionStatus;

        // Any value other than "update" or "delete", including unknown types, falls to the default
        // identifier; a null importType makes the string switch throw NullPointerException.
        switch (importType) {
            case "update":
                permissionStatus = "4715a0df000000ac";
                break;
            case "delete":
                permissionStatus = "4715e1f1000000ac";
                break;
            default:
                permissionStatus = "47156aff000000ac";
        }
        return permissionStatus;
    }

    /**
     * @param permissionStatus：权限项标识
     * @param entityFormId              ；当前操作的实体标识
     * @param appId                     ；当前实体所属的应用标识
     * @description:获得数据权限规则对应的脚本表达式（数据权限规则中全部条件组合起来的表达式）
     */
    public static BOSExpression getDataRuleScript(final String permissionStatus, final String entityFormId,
                                                  final String appId) {

        // The remote PermissionService returns the combined rule as script text, which is wrapped
        // in a BOSExpression; a fresh empty HashMap fills the last argument slot.
        return new BOSExpression((String) DispatchServiceHelper.invokeBOSService("bos", "PermissionService",
                "getDataRuleScript", new Object[]{RequestContext.get().getCurrUserId(), appId, entityFormId,
                        permissionStatus, Maps.newHashMap()}));
    }

    public static QFilter getDataRuleForBdProp(final String entityFormId, final String appId, final String propKey,
                                               final String permItemId) {
        // Delegates to the hrcs data permission service for the rule on the base-data property
        // propKey under permItemId; the trailing null fills the last argument slot.
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRuleForBdProp",
                new Object[]{RequestContext.get().getCurrUserId(), appId, entityFormId, propKey, permItemId, null});
    }

    public static QFilter getBaseDataQFilter(String baseDataEntityNumber, Long useOrgId) {

        // The bos base-data service builds the filter for baseDataEntityNumber records as seen
        // from useOrgId; the untyped result is cast to QFilter.
        return (QFilter) DispatchServiceHelper.invokeBOSService("bos", "IBaseDataService", "getBaseDataFilter",
                new Object[]{baseDataEntityNumber, useOrgId});
    }



        /**
     * @description: 获取字段禁止权限集合
     * @param appId
     * @param entityFormId
     */
    public static Set<String> getFieldControlRules(String appId, String entityFormId) {
        // Unreadable and unwritable fields are merged into one set, so callers cannot tell which
        // kind of ban applies.
        FieldControlRules fieldControlRules = (FieldControlRules) DispatchServiceHelper.invokeBOSService("bos", "PermissionService",
                "getFieldControlRules", new Object[]{RequestContext.get().getCurrUserId(), appId, entityFormId});
        // No rules object and an empty rule list both return null, not an empty set, so callers
        // must check for null before using the result.
        if (fieldControlRules == null || fieldControlRules.getFieldControlRuleDtos().size() <= 0){
            return null;
        }
        List<FieldControlRuleDto> fieldControlRuleDtos = fieldControlRules.getFieldControlRuleDtos();
        //不可编辑字段，不可见字段集合
        final Set<String> nonFieldPermSet = Sets.newHashSetWithExpectedSize(fieldControlRuleDtos.size());
        // Because the result is a set, a field banned for both reading and writing, or by several
        // rules, appears once.
        fieldControlRuleDtos.forEach(fieldControlRuleDto -> {
            final FieldControlRule fieldControlRule = fieldControlRuleDto.getFieldControlRule();
            nonFieldPermSet.addAll(fieldControlRule.getCanNotReadFields());
            nonFieldPermSet.addAll(fieldControlRule.getCanNotWriteFields());
        });
        return nonFieldPermSet;
    }

    /**
     * @param type
     * @param importLog
     * @param sheetName
     * @param startIndex
     * @param endIndex
     * @param params
     * @description:写入错误信息
     */
    public static void writeRowErrorLog(int type, final ImportLog importLog, final String sheetName,
                                        final int startIndex, final int endIndex, int errorIndex, final Object... params) {
        // Logging comes first so that every call is traced, even one whose type matches no
        // template or whose params are null.
        LOG.info("=====sheetName:{},  startIndex:{},  endIndex:{}, errorIndex:{},type:{}", sheetName, startIndex,
                endIndex, errorIndex, type);
        LOG.info("=====params:{}",params);
        String errorInfo = "";
        // type selects the template and params fill %1$s to %4$s in order. For example, type 5
        // with params (3, "Email", "abc") gives the column-3 message that value abc of field Email
        // was not matched. Types 8 to 11 and 20 use no params. Types 18 and 19 have no
        // placeholders, so String.format ignores any params. Unknown types leave errorInfo empty.
        switch (type) {
            case 0:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的必录字段“%2$s”无数据，请维护数据后上传。","DataValidateServiceHelper_0","opmc-epa-business"), params);
                break;
            case 1:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段“%2$s”，存在数据错误。","DataValidateServiceHelper_1","opmc-epa-business"), params);
                break;
            case 2:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的字段“%2$s”维护的数据“%3$s”邮箱格式有误，请维护正确的格式。","DataValidateServiceHelper_2","opmc-epa-business"), params);
                break;
            case 3:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的字段“%2$s”维护的数据“%3$s”格式有误，请维护正确的格式。","DataValidateServiceHelper_3","opmc-epa-business"), params);
                break;
            case 4:
                errorInfo = String.format(ResManager.loadKDString("第“%1$s”列字段“%2$s”：无该字段的“引入”权限，请联系管理员。","DataValidateServiceHelper_4","opmc-epa-business"), params);
                break;
            case 5:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段“%2$s”维护的数据“%3$s”未在系统中匹配到，请检查数据。","DataValidateServiceHelper_5","opmc-epa-business"), params);
                break;
            case 6:
                errorInfo = String.format(ResManager.loadKDString("第“%1$s”列字段“%2$s”：维护的数据“%3$s”在系统中匹配到多条，请检查数据。","DataValidateServiceHelper_6","opmc-epa-business"), params);
                break;
            case 7:
                errorInfo = String.format(ResManager.loadKDString("无第%1$s列字段“%2$s”维护的数据“%3$s”的引入权限，如需继续引入，请联系系统管理员。","DataValidateServiceHelper_7","opmc-epa-business"), params);
                break;
            case 8:
                errorInfo = ResManager.loadKDString("该行在系统中未匹配到数据，无法更新，请检查数据。","DataValidateServiceHelper_8","opmc-epa-business");
                break;
            case 9:
                errorInfo = ResManager.loadKDString("该行在系统中匹配到多条数据，无法更新，请检查数据。","DataValidateServiceHelper_9","opmc-epa-business");
                break;
            case 10:
                errorInfo = ResManager.loadKDString("无该行数据的删除权限，如需继续删除，请联系系统管理员。","DataValidateServiceHelper_10","opmc-epa-business");
                break;
            case 11:
                errorInfo = ResManager.loadKDString("无该行数据的引入权限，如需继续引入，请联系系统管理员。","DataValidateServiceHelper_11","opmc-epa-business");
                break;
            case 12:
                errorInfo = String.format(ResManager.loadKDString("填写了“开始日期”，则第“%1$s”列的字段“%2$s”为必录，请检查数据。","DataValidateServiceHelper_12","opmc-epa-business"), params);
                break;
            case 13:
                errorInfo = String.format(ResManager.loadKDString("填写了“结束日期”，则第“%1$s”列的字段“%2$s”为必录，请检查数据。","DataValidateServiceHelper_13","opmc-epa-business"),params);
                break;
            case 14:
                errorInfo = String.format(ResManager.loadKDString("第“%1$s”列的字段“开始日期”应小于或等于第“%2$s”列的字段“结束日期”，请检查数据。","DataValidateServiceHelper_14","opmc-epa-business"), params);
                break;
            case 15:
                errorInfo = String.format(ResManager.loadKDString("填写了字段“开始时间”，则第“%1$s”列的字段“%2$s”为必录，请检查数据。","DataValidateServiceHelper_15","opmc-epa-business"), params);
                break;
            case 16:
                errorInfo = String.format(ResManager.loadKDString("已填写结束时间，第%1$s列字段“%2$s”为必录，请检查数据。","DataValidateServiceHelper_16","opmc-epa-business"), params);
                break;
            case 17:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列开始时间不能大于第%2$s列结束时间，请检查数据。","DataValidateServiceHelper_17","opmc-epa-business"), params);
                break;
            case 18:
                errorInfo = String.format(ResManager.loadKDString("该行在系统中未匹配到数据，无法删除。","DataValidateServiceHelper_18","opmc-epa-business"), params);
                break;
            case 19:
                errorInfo = String.format(ResManager.loadKDString("该行在系统中匹配到多条数据，无法删除，请检查数据。","DataValidateServiceHelper_19","opmc-epa-business"), params);
                break;
            case 20:
                errorInfo = ResManager.loadKDString("该行分录在系统中未匹配到数据，无法更新，请检查数据。","DataValidateServiceHelper_20","opmc-epa-business");
                break;
            case 21:
                // Type 21 is the only template with a fourth slot, the length limit, so callers
                // must pass four params for it.
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的字段“%2$s”维护的数据“%3$s”输入长度超过限定范围%4$s，请检查数据。","DataValidateServiceHelper_21","opmc-epa-business"), params);
                break;
            case 22:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段“%2$s”维护的数据“%3$s”填写错误，请检查数据。","DataValidateServiceHelper_22","opmc-epa-business"), params);
                break;
            case 23:
                errorInfo = String.format(ResManager.loadKDString("仅当更新分录数据才需填写%1$s列“%2$s”字段。","DataValidateServiceHelper_23","opmc-epa-business"), params);
                break;
            case 24:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段“%2$s”维护的数据没有引入权限，请检查数据。","DataValidateServiceHelper_24","opmc-epa-business"), params);
                break;
            default:
                break;
        }
        // The final message is logged at warn level whether or not it reaches the import log.
        LOG.warn("============errorInfo========={}================", errorInfo);

        // A null params array ends the call here, so only the log line above records the message
        // and the import log gets no row entry.
        if (params == null) {
            return;
        }
        // The sheet name, row range and errorIndex are passed to the import log unchanged,
        // together with the message.
        importLog.writeRowLog(sheetName, startIndex, endIndex, errorIndex, errorInfo);
    }

    /**
     * @param entityNumber
     * @param permItemId
     * @description:获取data rule
     */
    public static QFilter getDataRule(String entityNumber, String permItemId, Map<String, Object> customParam) {

        // Unlike getDataRuleForBdProp, the application id is derived from the entity through
        // getBizAppId, which adds a metadata read to each call.
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule",
                new Object[]{RequestContext.get().getCurrUserId(), getBizAppId(entityNumber), entityNumber, permItemId,
                        customParam});
    }

    /**
     * 获取主业务单元的权限过滤条件
     *
     * @param entityNumber ；实体编码
     * @return ；权限过滤条件
     */
    public static QFilter getPermMainBUQFilter(final String entityNumber) {

        // Null is returned instead of a filter in three cases: the entity is not base-data
        // controlled, it has no main organization field, or the user holds permission on every
        // organization.
        final boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);

        if (!isBaseDataCtrl) {
            return null;
        }

        // The main organization property read here is both the second early-exit check and the
        // field the final filter compares against.
        final MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);

        if (StringUtils.isBlank(entityType.getMainOrg())) {
            return null;
        }

        final String appId = getBizAppId(entityNumber);

        // The organization view scheme comes from the entity, so the permitted organizations are
        // resolved within that view.
        final String orgViewType = PermCommonUtil.getPermOrgViewScheme(entityNumber);

        // The permission item id is a fixed constant here and does not depend on
        // getPermissionStatus or the import type.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                orgViewType, appId, entityNumber, "47150e89000000ac");

        if (result.hasAllOrgPerm()) {
            return null;
        }

        // For example, if the permitted organizations are 100 and 200, the filter becomes
        // mainOrgField in (100, 200).
        return new QFilter(entityType.getMainOrg(), "in", result.getHasPermOrgs());
    }

    /**
     * Description: 根据实体标识获取所属的应用标识
     */
    public static String getBizAppId(String entityNumber) {

        // An empty string is returned when none of the three sources below yields an application.
        String bizAppIdStr = "";
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
        PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();

        if (Objects.nonNull(permissionDimension) && HRStringUtils.isNotEmpty(permissionDimension.getPublishApps())) { // 从实体发布的应用中获取（取首个）
            // publishApps is held as list text. Stripping brackets and quotes and then splitting
            // on commas keeps the first entry, so ["app1","app2"] becomes app1.
            String appString = permissionDimension.getPublishApps().replace("[", "").replace("]", "").replace("\"",
                    "");
            bizAppIdStr = appString.split(",")[0];
        }

        // Fallback when the entity publishes no application: the form metadata row with the same
        // number supplies bizappid.
        if (HRStringUtils.isEmpty(bizAppIdStr)) {
            QFilter[] filterArray = {new QFilter("number", "=", entityNumber)};
            DynamicObject formDynamic = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_formmeta", "id,bizappid", filterArray);
            // If no form row matches, bizAppIdStr stays empty and is returned as is.
            if (Objects.nonNull(formDynamic)) {
                String formId = formDynamic.getString("id");
                bizAppIdStr = formDynamic.getString("bizappid");
                if (HRStringUtils.isEmpty(bizAppIdStr)) { // 若formMeta的bizappid为空，则使用单元中的关联视图元数据的应用
                    bizAppIdStr = getAppIdByFormId(formId);
                }
            }
        }
        return bizAppIdStr;
    }

    /**
     * Description: 根据页面标识获取应用
     */
    private static String getAppIdByFormId(String formId) {
        // Only the first unit-link row for the form is read, so a form linked to several units
        // gives just one of their applications.
        QFilter[] filters = { new QFilter("form", "=", formId) };
        DynamicObject unitRelForm = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp", filters);
        // 页面未关联到单元时无应用
        if (unitRelForm == null) {
            return "";
        }
        String bizAppId = unitRelForm.getString("bizapp");
        // May still be empty or null when the linked row has no bizapp value; callers of
        // getBizAppId receive it unchanged.
        return bizAppId;
    }

}
