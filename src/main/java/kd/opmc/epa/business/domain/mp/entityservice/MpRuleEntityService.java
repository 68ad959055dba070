/*
 * Persists and loads the rule records of the epa_mprule entity through one shared static helper.
 * saveByVo builds a new header object and its entry rows from a view object, removes the old rule
 * when asked, and saves the result. queryOne reads a rule back by id.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class MpRuleEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_mprule");

    public static MpRuleEntityService getInstance() {
        return ServiceFactory.getService(MpRuleEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 通过实体字段儿生成的VO保存到数据库，ruleId不为0时先删除原规则
     */
    public DynamicObject saveByVo(MpRuleSetVO mpRuleSetVO,Long ruleId) {

        // A new empty object is built every time. A rule is therefore replaced by deleting the old
        // one and saving a new one, not edited in place.
        DynamicObject dyn = HELPER.generateEmptyDynamicObject();
        dyn.set("mpmode", mpRuleSetVO.getMpmode());
        dyn.set("erdealrule", mpRuleSetVO.getErdealrule());
        dyn.set("mpformula", mpRuleSetVO.getMpformulaForSave());
        // The displayed name takes the plain formula, while mpformula stores the save form from
        // getMpformulaForSave.
        dyn.set("name", mpRuleSetVO.getMpformula());

        DynamicObjectCollection coll = new DynamicObjectCollection();
        List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
        for (MpRuleSetEntryVO vo : entryentities) {
            DynamicObject entry = HELPER.generateEmptyEntryDynamicObject("entryentity");
            // A timetag longer than 8 characters is cut to its first 8. For example, a
            // 10-character tag keeps 8, while an 8-character tag is kept whole.
            entry.set("timetag", vo.getTimetag().length() > 8 ? vo.getTimetag().substring(0, 8) : vo.getTimetag());
            entry.set("weight", vo.getWeight());
            // When calcitem is null the field is left unset on the entry.
            if (vo.getCalcitem() != null)
                entry.set("calcitem", vo.getCalcitem());
            coll.add(entry);
        }
        dyn.set("entryentity", coll);
        // The ruleId is unboxed for the comparison. The delete runs just before the new rule is
        // saved.
        if (ruleId!= 0){
            HELPER.deleteOne(ruleId);
        }
        return (DynamicObject)HELPER.saveOne(dyn);
    }


    public DynamicObject queryOne(Long ruleId){
        return HELPER.queryOne(ruleId);
    }

}
