/*
 * Base of the workbook template checks. A template validator gets the first rows of every sheet
 * (row 1 onwards: entity row, instructions, field descriptions, field keys, captions, the column
 * count and the first data rows) together with the area configurations, and returns the collected
 * error text, empty when the workbook fits. addErrMsg turns an error code and the names it concerns
 * into one message line:
 *   "-2" the sheet lacks the template's header rows,
 *   "-6" the entity number in the sheet is not the area's entity,
 *   "2"  required field columns are missing,
 *   "3"  columns the area does not configure are present.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;

import org.springframework.util.MultiValueMap;

/**
 * 模板校验器
 */
public abstract class AbstractTemplateValidator {

    /**
     * @param data  sheet名称 -> 前几行数据（列号 -> 单元格文本）
     * @param param 区域配置
     * @return 错误信息，无错误时为空字符串
     */
    public abstract String validate(MultiValueMap<String, Map<Integer, String>> data, List<Map<String, Object>> param);

    /**
     * Appends one message line for the code.
     *
     * @param code      错误类型
     * @param errMsg    错误信息
     * @param sheetName 工作表名称
     * @param rowNum    Excel行号（从1开始）
     * @param errInfo   涉及的字段或值
     */
    public void addErrMsg(String code, StringBuilder errMsg, String sheetName, int rowNum, List<String> errInfo) {
        String items = errInfo == null ? "" : String.join("、", errInfo);
        String message;
        switch (code) {
            case "-2":
                message = ResManager.loadKDString("工作表“{0}”缺少模板表头，数据须从第{1}行开始填写，请使用下载的模板导入。",
                        "AbstractTemplateValidator_0", "opmc-epa-business", sheetName, String.valueOf(rowNum));
                break;
            case "-6":
                message = ResManager.loadKDString("工作表“{0}”第{1}行的实体编码“{2}”与评估表单区域不一致。",
                        "AbstractTemplateValidator_1", "opmc-epa-business", sheetName, String.valueOf(rowNum), items);
                break;
            case "2":
                message = ResManager.loadKDString("工作表“{0}”第{1}行缺少必录字段：{2}。",
                        "AbstractTemplateValidator_2", "opmc-epa-business", sheetName, String.valueOf(rowNum), items);
                break;
            case "3":
                message = ResManager.loadKDString("工作表“{0}”第{1}行存在区域未配置的字段：{2}。",
                        "AbstractTemplateValidator_3", "opmc-epa-business", sheetName, String.valueOf(rowNum), items);
                break;
            default:
                message = ResManager.loadKDString("工作表“{0}”第{1}行模板有误：{2}。",
                        "AbstractTemplateValidator_4", "opmc-epa-business", sheetName, String.valueOf(rowNum), items);
                break;
        }
        errMsg.append(message).append(IndConstant.LINE_SEPARATOR);
    }
}
