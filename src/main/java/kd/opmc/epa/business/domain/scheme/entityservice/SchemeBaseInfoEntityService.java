/*
 * Reads evaluation scheme records through an HRBaseServiceHelper bound to the "epa_scheme" entity.
 * All lookups here filter on the primary key, either one id or a list of ids. Most methods fall
 * back to selecting only "id" when no field list is given. Instances come from ServiceFactory, and
 * getServiceHelper hands the same helper to the OpmcEntityService base class.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class SchemeBaseInfoEntityService extends OpmcEntityService {

    /**
     * 方案基本信息实体
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_scheme");

    public static SchemeBaseInfoEntityService getInstance() {
        return ServiceFactory.getService(SchemeBaseInfoEntityService.class);
    }

    /**
     * Lets inherited OpmcEntityService operations act on the scheme entity.
     */
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


    public DynamicObject[] queryListBySchemeId(String selectFields, Long schemePkId){
        // An empty id returns an empty array without querying.
        if (ObjectUtils.isEmpty(schemePkId)) {
            return new DynamicObject[0];
        }
        if (HRStringUtils.isEmpty(selectFields)) {
            selectFields = "id";
        }
        // Filtering on the primary key yields at most one row.
        return HELPER.query(selectFields, new QFilter[]{new QFilter("id", "=", schemePkId)});
    }

    /**
     * 获取评估方案字段信息
     *
     * @param pkId pkId
     * @return DynamicObject
     */
    public DynamicObject[] queryListBySchemeId(Long pkId) {
        // Fixed scheme field list; unlike the two-argument overload, this one does no empty-id
        // check.
        String selectFileds = "ruledatabase, orgbasedata, iscontainlower," +
                " cycletype, startyear, endyear, starttimetag, endtimetag, isdefault";
        QFilter filter = new QFilter("id", "=", pkId);
        return HELPER.query(selectFileds, new QFilter[]{filter});
    }

    /**
     * 通过pkId获取评估方案部分字段
     */
    public DynamicObject queryOneById(String selectFields, Long pkId) {
        if (HRStringUtils.isEmpty(selectFields)) {
            selectFields = "id";
        }
        // Single-record lookup by primary key, returning the requested fields.
        return HELPER.queryOne(selectFields, pkId);
    }

    public DynamicObject[] queryByIds(String selectFields, List<Long> pkIds) {
        if (HRStringUtils.isEmpty(selectFields)) {
            selectFields = "id";
        }
        // Returns one row per stored id found in the list.
        QFilter filter = new QFilter("id", "in", pkIds);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }

}
