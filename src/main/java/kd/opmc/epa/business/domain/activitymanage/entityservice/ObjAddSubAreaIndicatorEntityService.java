/*
 * Reads and writes the plus/minus indicator rows of evaluation objects (epa_objaddsubareaind).
 * Each row belongs to one plus/minus area instance through instanceid. Besides the base lookups it
 * loads the rows of given area instances for printing and for clearing their scores.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * 评估对象加减分指标EntityService
 */
public class ObjAddSubAreaIndicatorEntityService extends AbstractAreaIndicatorEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objaddsubareaind");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The indicator rows of the given area instances with every preset field of the plus/minus
     * area, for printing.
     */
    public DynamicObject[] queryAllIndicatorInfoByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("instanceid", QCP.in, ids);
        DynamicObject[] areaFields = new AreaFieldEntityService().querySysPresetFieldsByAreaId(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        String selectFields = Arrays.stream(areaFields)
                .map(field -> field.getString("number"))
                .collect(Collectors.joining(","));
        return query(selectFields.isEmpty() ? "instanceid" : "instanceid," + selectFields, new QFilter[] {qFilter});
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
