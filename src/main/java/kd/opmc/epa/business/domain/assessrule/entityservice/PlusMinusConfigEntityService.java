/*
 * Reads and writes the plus/minus area configurations of assessment forms (epa_plusminusconf):
 * participation flag, score limits, score system and the configured fields. Lookups by a list of
 * ids return either the participation flag or the custom area name.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 加减分区域配置EntityService
 */
public class PlusMinusConfigEntityService extends AbstractAreaConfigEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_plusminusconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据id获取加减分区域配置是否参与计分
     *
     * @param pks 加减分区域配置id
     * @return id, ispartin
     */
    public DynamicObject[] queryOriginalConfByPks(List<Long> pks) {
        QFilter qFilter = new QFilter("id", QCP.in, pks);
        return queryOriginalArray("id, ispartin", new QFilter[] {qFilter});
    }

    /**
     * 根据id获取加减分区域名称
     *
     * @param pks 加减分区域配置id
     * @return id, areacustname
     */
    public DynamicObject[] queryConfNameByPks(List<Long> pks) {
        QFilter qFilter = new QFilter("id", QCP.in, pks);
        return query("id, areacustname", new QFilter[] {qFilter});
    }
}
