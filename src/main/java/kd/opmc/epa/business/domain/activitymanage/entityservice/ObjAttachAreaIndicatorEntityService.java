/*
 * Reads indicator values of the epa_objattachareaind entity for given instance ids. The columns
 * are chosen at runtime from the system-preset fields of the area identified by ATTACH_AREA_PK.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description: 附加地区考核对象专用实体
 */
public class ObjAttachAreaIndicatorEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objattachareaind");

    @SdkDeprecated
    public static ObjAttachAreaIndicatorEntityService getInstance() {
        return ServiceFactory.getService(ObjAttachAreaIndicatorEntityService.class);
    }
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 获取附加地区考核对象下挂指标实例全量指标值数据
     * @param ids 地区实例id
     * @return DynamicObject[] 指标值数据
     *
     */
    public DynamicObject[] queryAllIndicatorInfoByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("instanceid", QCP.in, ids);
        // Re-reads the preset fields on every call through a new AreaFieldEntityService, so the
        // selected columns follow the current field definitions.
        DynamicObject[] areaFields = new AreaFieldEntityService().querySysPresetFieldsByAreaId(AssessRuleConstants.ATTACH_AREA_PK);
        // Joins the field numbers with commas: numbers f1 and f2 give the select list
        // instanceid,f1,f2. instanceid always comes first so each row can be matched back to its
        // instance.
        String selectFields = Arrays.stream(areaFields)
                .map(field -> field.getString("number"))
                .collect(Collectors.joining(","));

        return query("instanceid," + selectFields, new QFilter[]{qFilter});

    }
}
