/*
 * Checks that chosen text fields hold plain decimal numbers whenever the evaluation type is "20".
 * This happens in three places: on a field change (validate), before an operation over the whole
 * field set (opValidate), and on a change of an entry row's qualityres
 * (opValidateEntryQualityRes). All three use one regex in validateNumber. The two
 * removeNotValidateField overloads drop from a field list the fields returned by the
 * INotValidateIndFieldService extension point, when such a plugin replaces the default.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.NotValidateIndFieldService;

public class NumberValidateUtils {

    private static final Log LOGGER = LogFactory.getLog(NumberValidateUtils.class);

    /**
     * 校验只能输入数字类型的字段
     * @param name
     * @param view
     * @param validateNumberFiled
     */
    public static void validate(String name, IFormView view, Set<String> validateNumberFiled){
        // Acts only when the form's evaltype is "20" and the changed field is in the set; an empty
        // value passes, and a non-numeric one is cleared and reported.
        String evalType = (String)view.getModel().getValue("evaltype");
        if(HRStringUtils.equals(evalType,"20") && validateNumberFiled.contains(name)){
            String value = (String)view.getModel().getValue(name);
            if(ObjectUtils.isEmpty(value )){
                return ;
            }
            if(!validateNumber(value)){
                view.getModel().setValue(name,null);
                view.showErrorNotification(ResManager.loadKDString("只允许输入数字","NumberValidateUtils_0","opmc-epa-business", new Object[0]));
            }
        }
    }

    /**
     * 保存前校验,不能为非数子类型
     * @param view
     * @param validateNumberFiled
     * @return
     */
    public static boolean opValidate(IFormView view, Set<String> validateNumberFiled){
        String evalType = (String)view.getModel().getValue("evaltype");
        if(!HRStringUtils.equals(evalType,"20")){
            return true;
        }
        // Works on a copy so the caller's set is untouched; at the end the copy holds only failing
        // fields. Example: {a,b,c} with a="", b="1.5", c="x" leaves {c}, and the message lists c's
        // display name.
        Set<String> filedSet = new HashSet<>(validateNumberFiled);
        for(String filed : validateNumberFiled){
            String value = (String) view.getModel().getValue(filed);
            if(ObjectUtils.isEmpty(value)){
                filedSet.remove(filed);
                continue;
            }
            if(validateNumber(value)){
                filedSet.remove(filed);
            }
        }

        if(!ObjectUtils.isEmpty(filedSet)){
            String filedStr = Arrays.toString(filedSet.stream().map(filed -> view.getModel().getProperty(filed).getDisplayName().getLocaleValue()).toArray());
            String validateMsg = ResManager.loadKDString("{0}只能输入数字","NumberValidateUtils_1","opmc-epa-business",new Object[]{filedStr});
            view.showErrorNotification(validateMsg);
            return false;
        }
        return true;
    }

    /**
     * 数字校验，可以是整数，负数，小数和零
     * @param value
     * @return
     */
    private static boolean validateNumber(String value){
        // Accepts an optional minus, then 0, an integer without leading zeros, a decimal with
        // digits after the point, or 0 followed by fraction digits. For example "12", "-0.5",
        // "0.00", "1.0" and "-0" pass, while "012", "1.", ".5", "+1" and "1e3" fail.
        return value.matches("^-?([1-9]\\d*\\.\\d+|0\\.\\d*[1-9]\\d*|0\\.0+|[1-9]\\d*|0)$");
    }

    /**
     * 校验分录中的实际完成值只能输入数字
     * @param view
     * @param changeData
     * @return
     */
    public static boolean opValidateEntryQualityRes(IFormView view, ChangeData changeData){
        // A cleared value is always accepted.
        if(HRStringUtils.isEmpty((String) changeData.getNewValue())){
            return true;
        }
        //当前指标考核类型为20时才校验数字
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        // The evaluation type is read from the indicator on the changed row, not from the form, so
        // each row is judged by its own indicator.
        DynamicObject indRecordDy = (DynamicObject) entryEntity.get(changeData.getRowIndex());
        String evalType = indRecordDy.getString("indicator.evaltype");
        if(!HRStringUtils.equals(evalType,"20") || validateNumber((String) changeData.getNewValue())){
            return true;
        }
        // The cache key joins the row index and the rejected value. When the page cache holds
        // "true" under it, the key is removed and the old value restored without a tip; otherwise
        // a tip is shown and the old value restored. Both paths return false.
        String showTipsTag = "qualityres"+changeData.getRowIndex()+changeData.getNewValue();
        String isShowTips = view.getPageCache().get(showTipsTag);
        if(HRStringUtils.equals(isShowTips,"true")){
            view.getPageCache().remove(showTipsTag);
            view.getModel().setValue("qualityres",changeData.getOldValue(),changeData.getRowIndex());
            return false;
        }
        String validateMsg = ResManager.loadKDString("指标“{0}”的“实际完成值”：须输入数字。","NumberValidateUtils_2","opmc-epa-business",new Object[]{indRecordDy.getString("indicator.indctrname")});
        view.showTipNotification(validateMsg);
        LOGGER.info("after show tips oldValue:{}, newValue",changeData.getOldValue());
        view.getModel().setValue("qualityres",changeData.getOldValue(),changeData.getRowIndex());
        return false;
    }

    /**
     * Returns a new filtered array when the extension yields a non-empty field set; otherwise it
     * returns the same array. Only the first result of the proxy call is used.
     */
    public static String[] removeNotValidateField(String[] validateNumberFiled){
        INotValidateIndFieldService notValidateService = new NotValidateIndFieldService();
        HRPluginProxy<INotValidateIndFieldService> proxy = HRPlugInProxyFactory.create(notValidateService, INotValidateIndFieldService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService#getNotValidateField", (PluginFilter) null);
        List<Object> result = proxy.callReplaceIfPresent(INotValidateIndFieldService::getNotValidateField);

        if(!ObjectUtils.isEmpty(result)){
            Set<String> notValidateFields = (Set<String>) result.get(0);
            if(!ObjectUtils.isEmpty(notValidateFields)){
                return Arrays.stream(validateNumberFiled).filter(field -> !notValidateFields.contains(field)).toArray(String[]::new);
            }
        }
        return validateNumberFiled;
    }

    /**
     * Removes the extension's fields from the given set in place, so the set must be mutable; the
     * caller's set is changed and nothing is returned.
     */
    public static void removeNotValidateField(Set<String> validateNumberFiled){
        INotValidateIndFieldService notValidateService = new NotValidateIndFieldService();
        HRPluginProxy<INotValidateIndFieldService> proxy = HRPlugInProxyFactory.create(notValidateService, INotValidateIndFieldService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService#getNotValidateField", (PluginFilter) null);
        List<Object> result = proxy.callReplaceIfPresent(INotValidateIndFieldService::getNotValidateField);
        if(!ObjectUtils.isEmpty(result)){
            Set<String> notValidateFields = (Set<String>) result.get(0);
            if(!ObjectUtils.isEmpty(notValidateFields)){
                validateNumberFiled.removeAll(notValidateFields);
            }
        }
    }
}
