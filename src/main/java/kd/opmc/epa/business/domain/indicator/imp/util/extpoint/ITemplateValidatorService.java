/*
 * Extension point of the template check of an indicator import workbook: gets the area
 * configurations, the first rows of every sheet and the names of the sheets, and returns the error
 * text (empty when the workbook fits the assess form's areas).
 */
package kd.opmc.epa.business.domain.indicator.imp.util.extpoint;

import java.util.List;
import java.util.Map;

import org.springframework.util.MultiValueMap;

/**
 * 导入模板校验扩展
 */
public interface ITemplateValidatorService {

    /**
     * @param param          区域配置
     * @param data           sheet名称 -> 前几行数据
     * @param realSheetNames Excel中的sheet名称（不含下拉数据页）
     * @return 校验信息，为空表示通过
     */
    String validate(List<Map<String, Object>> param, MultiValueMap<String, Map<Integer, String>> data, List<String> realSheetNames);
}
