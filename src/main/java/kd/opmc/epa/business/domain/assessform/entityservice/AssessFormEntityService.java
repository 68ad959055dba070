/*
 * Reads assessment-form records (epa_assessform) through a single helper. Each query method
 * selects only the fields one caller needs: score system, approval-flow entries, calculation
 * settings or area configuration. The two judge methods call queryAssessFormByPk and scan its
 * areaconfentry rows. One checks whether a given area registration is present; the other checks
 * whether any area config of value 2 or 3 is present.
 */
package kd.opmc.epa.business.domain.assessform.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @Description 绩效考核表服务类
 */
public class AssessFormEntityService extends OpmcEntityService {
    /**
     * Shared helper; getServiceHelper returns it so inherited methods work on the same entity.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assessform");


    /**
     * 获取服务实例
     */
    public static AssessFormEntityService getInstance() {
        return ServiceFactory.getService(AssessFormEntityService.class);
    }


    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


    /**
     * 根据考核表查询评分体系
     * @param assessFormId 考核表id
     */
    public DynamicObject queryScoreSystemByAssessForm(Long assessFormId) {
        // Loads by primary key the score-calculation fields, the area-config entry rows and the
        // score system's maximum score.
        return HELPER.queryOne("scorecalcway, areaconfentry, areaconfentry.areaconf," +
                "areaconfentry.areareg, scoresystem, scoresystem.maxscore,hasnotscore", assessFormId);
    }

    /**
     * 根据考核表查询审批流
     * @param assessFormId 考核表id
     */
    public DynamicObject queryAssFlowByAssessForm(Long assessFormId) {
        // Returns the form's id and its flow entry rows, including the enable and default flags,
        // for the single matching id.
        final QFilter qFilter = new QFilter("id", "=", assessFormId);
        return HELPER.queryOne("id, flowentry.flowid, flowentry.flowvid, flowentry.entryboidflow, flowentry.isenable, flowentry.isdefaultflow", new QFilter[] {qFilter});
    }

    /**
     * 查询考核表，为结果算法使用
     */
    public DynamicObject queryAssessFormForCalcResult(long assessFormId){
        // Uses queryOriginalOne rather than queryOne and fetches only precision, scale type and
        // the score system's bounds.
        return HELPER.queryOriginalOne("numaccuracy, scaletype, scoresystem.maxscore, scoresystem.minscore", assessFormId);
    }

    public DynamicObject queryAssessForm(long assessFormId){
        return HELPER.queryOne("sumconf, sumperflevel, numaccuracy, scorecalcway, evalway, scoresystem, assessmode," +
                " hasnotscore, empinfoconf, scaletype, issupcalcsum,activity.id", assessFormId);
    }


    /**
     * 根据pk查询考核表对象
     */
    public DynamicObject queryAssessFormByPk(Long id) {
        String selectFields = "id,scoresystem.maxscore,scoresystem.minscore,evalway,sumperflevel,scorecalcway,issupcalcsum,numaccuracy" +
                ",scaletype,evasumlimit,allowexceedupper,limitmaxscore,allowexceedlower,limitminscore,consistentwitharea,sumconf,areaconfentry.areareg,areaconfentry.areaconf,limitmaxratio,areaweightctrl,indweightctrl";
        QFilter filter = new QFilter("id","=",id);
        return HELPER.queryOne(selectFields,new QFilter[]{filter});
    }

    public DynamicObject[] queryScoreAndLevel(List<Long> assessFormIds){
        // Matches many forms in one query; ids with no form add no row to the result.
        QFilter filter = new QFilter("id","in",assessFormIds);
        return HELPER.query("scoresystem, sumperflevel", new QFilter[]{filter});
    }

    public DynamicObject queryScoreSystem(Long assessFormId) {
        QFilter filter = new QFilter("id","=",assessFormId);
        return HELPER.queryOne("scoresystem",new QFilter[]{filter});
    }

    /**判断考核表域配置是否存在指定域
     *
     * @param assessFormId
     * @param areaConfId
     */
    public boolean judgeIsExistSpecifiedAreaConf(Long assessFormId, Long areaConfId) {
        // Relies on queryAssessFormByPk selecting areaconfentry.areareg; dropping that field there
        // would break this check.
        DynamicObject assessFormDyn = queryAssessFormByPk(assessFormId);
        DynamicObjectCollection areaconfentry = assessFormDyn.getDynamicObjectCollection("areaconfentry");
        if(null != areaconfentry && areaconfentry.size()>0){
            for (DynamicObject areaConf : areaconfentry) {
                // Matches on the entry's areareg id, not its areaconf, and returns true on the
                // first match. long and Long compare by value after unboxing. An empty or missing
                // entry list gives false.
                if(areaConf.getLong("areareg.id")==areaConfId){
                    return true;
                }
            }
        }
        return false;
    }

    /**判断考核表域配置是否存在正常域/子域
     *
     * @param assessFormId
     */
    public boolean judgeIsExistNormalAreaOrSubAreaConf(Long assessFormId) {
        DynamicObject assessFormDyn = queryAssessFormByPk(assessFormId);
        DynamicObjectCollection areaconfentry = assessFormDyn.getDynamicObjectCollection("areaconfentry");
        if(null != areaconfentry && areaconfentry.size()>0){
            for (DynamicObject areaConf : areaconfentry) {
                // Returns true as soon as any entry's areaconf is 2 or 3; entries with other
                // values are skipped.
                if(areaConf.getLong("areaconf")==2||areaConf.getLong("areaconf")==3){
                    return true;
                }
            }
        }
        return false;
    }
}
