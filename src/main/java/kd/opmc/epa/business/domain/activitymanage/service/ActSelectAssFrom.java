/*
 * Form plugin on the screen where an evaluation activity picks its assessment form. It registers
 * itself as the F7 listener on the "assessform" field. Before the lookup opens, and before a save,
 * it checks the activity permission and cancels with an error notification when the check fails.
 * The lookup is limited to forms visible under the control strategy of the user's permitted
 * organizations and not yet bound to an activity. After a successful save, the chosen form's id
 * goes back to the parent view and this view closes.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @description: 考核活动选择考核表界面插件
 */
public class ActSelectAssFrom extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration, beforeF7Select below would never be called for the field.
        BasedataEdit assessformEdit = this.getView().getControl("assessform");
        assessformEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        // Only the save operation is gated. Other operations pass through unchecked.
        if("save".equals(source.getOperateKey())){
            //验证活动修改绩效流程权限
            boolean actPerm = checkActivityPermission(this.getView());
            if(!actPerm){
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        if("save".equals(source.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()){
            // Reads the form chosen in the F7 field. Its id is the only value handed back.
            DynamicObject assessFormDy = (DynamicObject)this.getModel().getValue("assessform");
            Map<String,Long> returnData = new HashMap<String,Long>(16);
            returnData.put("assessFormId",assessFormDy.getLong("id"));
            // The parent receives a map whose key is "assessFormId". Closing afterwards ends the
            // selection dialog.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = ((Control)beforeF7SelectEvent.getSource()).getKey();
        // Events from other fields are ignored, and neither the check nor the filter applies to
        // them.
        if("assessform".equals(fieldKey)){
            //验证活动修改绩效流程权限
            boolean actPerm = checkActivityPermission(this.getView());
            if(!actPerm){
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Filters are added only after the permission check passes, because a cancelled lookup
            // never opens.
            this.setF7Filter(beforeF7SelectEvent,"epa_assessform");
        }
    }

    /**
     * 过滤考核表F7
     */
    private void setF7Filter(BeforeF7SelectEvent beforeF7SelectEvent,String entityId) {
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // 清除已有的控制策略过滤条件
        qFilters.removeIf(filter1 -> "ctrlstrategy".equals(filter1.getProperty()));
        String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
        // Collects the organizations the current user is permitted for on epa_activity. The
        // arguments are passed through unchanged.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),"36",appId,"epa_activity","47150e89000000ac");
        // 控制策略
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityId,result.getHasPermOrgs(),true);
        // 添加自定义过滤条件
        beforeF7SelectEvent.getCustomQFilters().add(filter);

        //增加过滤条件 未没有绑定有效活动考核表
        QFilter qFilter = new QFilter("activity", "is null",null).
                or(new QFilter("activity","=",0));
        // A form counts as free when its activity reference is null or 0. Forms already bound to
        // an activity are excluded.
        beforeF7SelectEvent.getCustomQFilters().add(qFilter);
    }

    /**
     * 验证修改绩效流程权限
     */
    public boolean checkActivityPermission(IFormView formView){
        //验证活动修改绩效流程权限
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0","epa_activity","41QGVNN=M9PQ");
        if(!isPass){
            formView.showErrorNotification(ResManager.loadKDString("无“考核活动”的“修改绩效流程”权限，请联系管理员。", "ActSelectAssFrom_0", "opmc-epa-business"));
        }
        return isPass;
    }


}
