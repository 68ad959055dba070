/*
 * Summary (mp) rule as entered on the rule form, before it is stored as an epa_mprule record: the
 * summary mode, the rule for dealing with errors, the formula as shown and as stored, and one entry
 * per time tag with its weight and calculation item.
 */
package kd.opmc.epa.business.domain.scheme.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 汇总规则设置
 */
public class MpRuleSetVO {

    private String mpmode;

    private String erdealrule;

    private String mpformula;

    private String mpformulaForSave;

    private List<MpRuleSetEntryVO> entryentities = new ArrayList<>(16);

    public String getMpmode() {
        return mpmode;
    }

    public void setMpmode(String mpmode) {
        this.mpmode = mpmode;
    }

    public String getErdealrule() {
        return erdealrule;
    }

    public void setErdealrule(String erdealrule) {
        this.erdealrule = erdealrule;
    }

    public String getMpformula() {
        return mpformula;
    }

    public void setMpformula(String mpformula) {
        this.mpformula = mpformula;
    }

    public String getMpformulaForSave() {
        return mpformulaForSave;
    }

    public void setMpformulaForSave(String mpformulaForSave) {
        this.mpformulaForSave = mpformulaForSave;
    }

    public List<MpRuleSetEntryVO> getEntryentities() {
        return entryentities;
    }

    public void setEntryentities(List<MpRuleSetEntryVO> entryentities) {
        this.entryentities = entryentities;
    }
}
