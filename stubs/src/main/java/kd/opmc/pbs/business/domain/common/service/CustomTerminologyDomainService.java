/*
 * Stand-in for the performance-base module's custom terminology: a tenant may rename the standard
 * terms shown in texts (for example "制定对象"). Each renaming is a record of entity
 * pbs_customterminology (originalterm, customterm) in the store.
 */
package kd.opmc.pbs.business.domain.common.service;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class CustomTerminologyDomainService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_customterminology");

    /**
     * The text with every standard term replaced by its custom term. Longer terms are replaced
     * first, so a term that contains a shorter one keeps its own renaming.
     */
    public String getCusTerminology(String text) {
        if (HRStringUtils.isEmpty(text)) {
            return text;
        }
        DynamicObject[] terms = HELPER.queryOriginalArray("originalterm,customterm", null);
        Arrays.sort(terms, Comparator.comparingInt((DynamicObject term) -> length(term.getString("originalterm"))).reversed());
        String result = text;
        for (DynamicObject term : terms) {
            String original = term.getString("originalterm");
            String custom = term.getString("customterm");
            if (HRStringUtils.isNotEmpty(original) && custom != null) {
                result = result.replace(original, custom);
            }
        }
        return result;
    }

    private static int length(String text) {
        return text == null ? 0 : text.length();
    }
}
