/*
 * Built-in tabs of the activity process-management page. Each tab belongs to a node label (the id
 * of the epa_passessnode record the tab shows, so "1" is target formulation) and opens the list
 * form named by formId. Custom tabs supplied by the caller are merged with these.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程管理页签
 */
public enum ProcessManageApEnum {

    /**
     * 目标制定-制定中
     */
    TARGET_FORMULATING("formulating", "1", "epa_formulatinglist"),

    /**
     * 目标制定-已制定
     */
    TARGET_FORMULATED("formulated", "1", "epa_formulatedlist");

    private final String tab;

    private final String labId;

    private final String formId;

    ProcessManageApEnum(String tab, String labId, String formId) {
        this.tab = tab;
        this.labId = labId;
        this.formId = formId;
    }

    /**
     * The built-in tab with the given tab name, or null when no built-in tab has that name.
     */
    public static ProcessManageApEnum getProcessManageApByTab(String tab) {
        for (ProcessManageApEnum processManageAp : values()) {
            if (processManageAp.tab.equals(tab)) {
                return processManageAp;
            }
        }
        return null;
    }

    /**
     * The names of the built-in tabs under the given node label, in declaration order, in a new
     * list the caller may extend.
     */
    public static List<String> getTabsByLabId(String labId) {
        List<String> tabs = new ArrayList<>(values().length);
        for (ProcessManageApEnum processManageAp : values()) {
            if (processManageAp.labId.equals(labId)) {
                tabs.add(processManageAp.tab);
            }
        }
        return tabs;
    }

    public String getTab() {
        return tab;
    }

    public String getLabId() {
        return labId;
    }

    public String getFormId() {
        return formId;
    }
}
