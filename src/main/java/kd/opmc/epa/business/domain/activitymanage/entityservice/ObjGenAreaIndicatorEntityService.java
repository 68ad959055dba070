/*
 * Reads and writes the normal-indicator rows of evaluation objects (epa_objgenareaind). Each row
 * belongs to one normal-indicator area instance through instanceid. Besides the base lookups it
 * loads the rows of given area instances for printing, for clearing their scores, and for the
 * imported (system-input) indicators whose score comes from an import.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * 评估对象常规指标EntityService
 */
public class ObjGenAreaIndicatorEntityService extends AbstractAreaIndicatorEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objgenareaind");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The indicator rows of the given area instances with every preset field of the
     * normal-indicator area, for printing.
     */
    public DynamicObject[] queryAllIndicatorInfoByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("instanceid", QCP.in, ids);
        DynamicObject[] areaFields = new AreaFieldEntityService().querySysPresetFieldsByAreaId(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        String selectFields = Arrays.stream(areaFields)
                .map(field -> field.getString("number"))
                .collect(Collectors.joining(","));
        return query(selectFields.isEmpty() ? "instanceid" : "instanceid," + selectFields, new QFilter[] {qFilter});
    }

    /**
     * The system-input indicators of the given area instances with the fields their score is
     * calculated from.
     */
    public DynamicObject[] queryImportIndByAreaIds(Set<Long> areaIds) {
        QFilter qFilter = new QFilter("instanceid", QCP.in, areaIds)
                .and("evalmode", QCP.equals, EvalModeEnum.SYS_INPUT.getCode());
        return query("instanceid, realweight, iecs, ies, soi, modifier, modifytime", new QFilter[] {qFilter});
    }

    /**
     * The indicator rows of the given area instances with their score fields, so that the scores
     * can be cleared and the rows saved.
     */
    public DynamicObject[] queryScoreByActObjId(List<Long> areaInsIds) {
        QFilter qFilter = new QFilter("instanceid", QCP.in, areaInsIds);
        return query("instanceid, soi, iecs, ies", new QFilter[] {qFilter});
    }
}
