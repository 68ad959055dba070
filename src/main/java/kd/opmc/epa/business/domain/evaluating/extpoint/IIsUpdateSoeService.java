package kd.opmc.epa.business.domain.evaluating.extpoint;

/**
 * @classname  是否更新被评价对象SOE Service接口定义
 * @description 扩展插件决定评价提交后是否更新被评价对象的汇总结果(SOE)，无扩展时由默认实现决定
 **/
public interface IIsUpdateSoeService {

    /***
     * 是否更新被评价对象的SOE
     * @return true:更新 false:不更新
     */
    boolean isUpdateSoe();
}
