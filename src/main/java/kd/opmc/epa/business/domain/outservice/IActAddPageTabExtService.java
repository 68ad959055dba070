/*
 * Provides the extension point for the tabs of the activity page, with defaults for every method.
 * The lookup methods pass the list from buildProcessManageApList to ActAddPageTabAppService. That
 * list is empty by default, so an implementation adds custom tabs by overriding that one method.
 * The refresh and count hooks do nothing by default and report true. ActAddPageTabExtImpl uses all
 * of these defaults unchanged.
 */
package kd.opmc.epa.business.domain.outservice;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.opmc.epa.business.application.service.activity.ActAddPageTabAppService;
import kd.opmc.epa.business.domain.outservice.entity.ProcessManageApBo;

/**
 * @description: 活动页面页签动态加载
 */
public interface IActAddPageTabExtService {

    /**
     * 组装过程管理页签对应的list，用来实现动态加载页签。
     */
    default List<ProcessManageApBo> buildProcessManageApList(){
        // Returns a new empty list with a capacity of 10. Overriding this method is how the other
        // default methods learn about custom tabs.
        List<ProcessManageApBo> processManageApList = Lists.newArrayListWithExpectedSize(10);
        return processManageApList;
    }

    /**
     * 通过定制的页签查询列表查出所要的页签。
     */
    default ProcessManageApBo reqProcessManageABoByTab(String tab) {
        // The tab list is rebuilt by buildProcessManageApList on every lookup, so an override is
        // called again for each query.
        ActAddPageTabAppService tabAppService = new ActAddPageTabAppService();
        return tabAppService.reqProcessManageABoByTab(tab, buildProcessManageApList());
    }

    /**
     * 获取定制的页签列表的标识。
     */
    default List<String> getTabsByLabId(String labId){
        // Uses the same list source as reqProcessManageABoByTab, so both methods see the same
        // custom tabs.
        ActAddPageTabAppService tabAppService = new ActAddPageTabAppService();
        return tabAppService.getTabsByLabId(labId, buildProcessManageApList());
    }

    default Map<String, Integer> assemblePageTabCount(Long activityId, DynamicObjectCollection entryEntity){
        // Unlike the two lookups above, counting does not use the custom tab list. It passes only
        // the activity id and the entry rows to the app service.
        ActAddPageTabAppService tabAppService = new ActAddPageTabAppService();
        return tabAppService.assemblePageTabCount(activityId, entryEntity);
    }

    default boolean refreshAddTab(IFormView view, Map<String, Integer> joinInCountMap){
        // Boolean.TRUE is unboxed to true. The default does not touch the view or the count map.
        return Boolean.TRUE;
    }

    default boolean refreshTargetFormulateTab(IFormView view, Integer nodeIndex ,String labId) {
        return Boolean.TRUE;
    }

    default boolean refreshTobeEvaluatedTab(IFormView view, Integer nodeIndex, String labId){
        return Boolean.TRUE;
    }

    default boolean refreshPerformSummaryTab(IFormView view, Long preNode, Long currNodeId){
        return Boolean.TRUE;
    }

    default boolean refreshPerfCalibrationTab(IFormView view, Long preNode, Long currNodeId){
        return Boolean.TRUE;
    }

    default boolean refreshConfirmTab(IFormView view, Integer nodeIndex, String labId){
        return Boolean.TRUE;
    }

    /**
     * Like the other refresh hooks, the default makes no change to the view.
     */
    default boolean showOrRefreshRightList(IFormView view){
        return Boolean.TRUE;
    }

    /**
     * Count refresh hooks also default to true without reading the view or the ids.
     */
    default boolean refreshFormulatedCount(IFormView view, Long activityId){
        return Boolean.TRUE;
    }

    default boolean refreshEvaluateCount(IFormView view){
        return Boolean.TRUE;
    }

    default boolean refreshConfirmCount(IFormView view){
        return Boolean.TRUE;
    }

    default boolean refreshPerformSummaryCount(IFormView view, Long preNode, Long activityId){
        return Boolean.TRUE;
    }

    default boolean refreshPerfCalibrationCount(IFormView view, Long preNode, Long activityId){
        return Boolean.TRUE;
    }



}
