/*
 * Finds the process-management page-tab objects an activity page needs, and forwards per-tab count
 * queries. Tab objects come first from a list the caller supplies and then from
 * ProcessManageApEnum. Tab lists for a label combine the enum's built-in tabs with extra tabs from
 * the caller's list.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.outservice.entity.ProcessManageApBo;

public class ActAddPageTabAppService {


    /**
     * Returns the first list entry whose tab name equals tab. If the list is null, empty or has no
     * match, it builds a new object from the enum entry for that tab.
     */
    public ProcessManageApBo reqProcessManageABoByTab(String tab,List<ProcessManageApBo> processManageApBoList) {
        if(!CollectionUtils.isEmpty(processManageApBoList))
        {
            for (ProcessManageApBo processManageApBo : processManageApBoList) {
                if(HRStringUtils.equals(processManageApBo.getTabName(),tab))
                {
                    return processManageApBo;
                }
            }
        }
        ProcessManageApEnum processManageApEnum=ProcessManageApEnum.getProcessManageApByTab(tab);
        return new ProcessManageApBo(processManageApEnum.getTab(),processManageApEnum.getLabId(),processManageApEnum.getFormId());
    }

    /**
     * The enum's tabs for labId come first, followed by each supplied object's tab name whose
     * label matches, in list order. No de-duplication is done, so a tab in both sources appears
     * twice.
     */
    public List<String> getTabsByLabId(String labId, List<ProcessManageApBo> processManageApBoList) {
        List<String> tabs= ProcessManageApEnum.getTabsByLabId(labId);
        if(CollectionUtils.isEmpty(processManageApBoList))
        {
            return tabs;
        }
        else {
            for (ProcessManageApBo processManageApBo : processManageApBoList) {
                if(HRStringUtils.equals(processManageApBo.getLabId(),labId))
                {
                    tabs.add(processManageApBo.getTabName());
                }
            }
        }
        return tabs;
    }

    /**
     * A new domain service is created per call; the map is returned exactly as the domain service
     * builds it.
     */
    public Map<String, Integer> assemblePageTabCount(Long activityId, DynamicObjectCollection entryEntity) {
        ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
        Map<String, Integer> joinInCountMap = actEvalObjManageDomainService.queryJoinInCountByActId(activityId,entryEntity);
        return joinInCountMap;
    }

}
