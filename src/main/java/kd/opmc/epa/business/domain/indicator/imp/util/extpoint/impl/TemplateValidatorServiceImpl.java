/*
 * Default template check of an indicator import workbook: the built-in TemplateValidator (sheet
 * count and names against the areas, entity numbers, required and unknown columns, empty workbook).
 */
package kd.opmc.epa.business.domain.indicator.imp.util.extpoint.impl;

import java.util.List;
import java.util.Map;

import kd.opmc.epa.business.domain.indicator.imp.util.extpoint.ITemplateValidatorService;
import kd.opmc.epa.business.domain.indicator.imp.validators.TemplateValidator;

import org.springframework.util.MultiValueMap;

/**
 * 导入模板校验默认实现
 */
public class TemplateValidatorServiceImpl implements ITemplateValidatorService {

    @Override
    public String validate(List<Map<String, Object>> param, MultiValueMap<String, Map<Integer, String>> data, List<String> realSheetNames) {
        return new TemplateValidator(realSheetNames).validate(data, param);
    }
}
