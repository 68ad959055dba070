/*
 * A dynamic permission (epa_dynamicpermission) in working form: its header (id, name, number,
 * assessment form, execute scheme, performance workflow) and, per flow-definition node, its scope
 * entries and content areas, plus the assessment node each flow-definition node belongs to.
 * The VO is cached as JSON; the referenced records are not part of the JSON.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.opmc.epa.common.bo.ContentAreaBo;
import kd.opmc.epa.common.bo.ContentFieldBo;

public class DynamicPermissionConfigVO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** configtype of a permission row holding a scope entry. */
    private static final String CONFIG_TYPE_SCOPE = "1";
    /** configtype of a permission row holding a content area and its fields. */
    private static final String CONFIG_TYPE_CONTENT = "2";
    /** Length of viewSets when it holds the three one-character settings. */
    private static final int VIEW_SETS_LENGTH = 3;

    private Long permissionId;
    private String permissionName;
    private String permissionNumber;
    private transient DynamicObject assessForm;
    private transient DynamicObject excuteScheme;
    private transient DynamicObject perfWorkflow;
    private Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
    private Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);
    private Map<Long, Long> flowNodeWithAssnodeMap = new HashMap<>(16);

    public Long getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(Long permissionId) {
        this.permissionId = permissionId;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionNumber() {
        return permissionNumber;
    }

    public void setPermissionNumber(String permissionNumber) {
        this.permissionNumber = permissionNumber;
    }

    public DynamicObject getAssessForm() {
        return assessForm;
    }

    public void setAssessForm(DynamicObject assessForm) {
        this.assessForm = assessForm;
    }

    public DynamicObject getExcuteScheme() {
        return excuteScheme;
    }

    public void setExcuteScheme(DynamicObject excuteScheme) {
        this.excuteScheme = excuteScheme;
    }

    public DynamicObject getPerfWorkflow() {
        return perfWorkflow;
    }

    public void setPerfWorkflow(DynamicObject perfWorkflow) {
        this.perfWorkflow = perfWorkflow;
    }

    /** Scope entries by flow-definition node id (or by assessment node id for the result nodes). */
    public Map<Long, List<ScopeAreaEntry>> getScopeAreaEntriesMap() {
        return scopeAreaEntriesMap;
    }

    public void setScopeAreaEntriesMap(Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap) {
        this.scopeAreaEntriesMap = scopeAreaEntriesMap;
    }

    /** Content areas by flow-definition node id (or by assessment node id for the result nodes). */
    public Map<Long, List<ContentAreaEntry>> getContentAreaEntriesMap() {
        return contentAreaEntriesMap;
    }

    public void setContentAreaEntriesMap(Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap) {
        this.contentAreaEntriesMap = contentAreaEntriesMap;
    }

    /** The assessment node (epa_passessnode id) of each flow-definition node. */
    public Map<Long, Long> getFlowNodeWithAssnodeMap() {
        return flowNodeWithAssnodeMap;
    }

    /**
     * Splits the permission rows of a bill (perconfigentry) by flow-definition node: scope rows
     * (configtype "1") become scope entries, content rows (configtype "2") become content areas with
     * their fields, in row order; each node's assessment node is taken from the rows that carry it.
     * The maps are replaced by the result.
     */
    public void setEntriesGroupByNode(DynamicObjectCollection entries) {
        Map<Long, List<ScopeAreaEntry>> scopeMap = new HashMap<>(16);
        Map<Long, List<ContentAreaEntry>> contentMap = new HashMap<>(16);
        Map<Long, Long> nodeMap = new HashMap<>(16);
        if (entries != null) {
            for (DynamicObject row : entries) {
                Long flowDefNodeId = row.getLong("flowdefnodeid");
                if (row.containsProperty("passnodeid") && row.getLong("passnodeid") != 0L) {
                    nodeMap.put(flowDefNodeId, row.getLong("passnodeid"));
                }
                String mainConfiguration = row.getString("mainconfiguration");
                if (mainConfiguration == null || mainConfiguration.trim().isEmpty()) {
                    continue;
                }
                String configType = row.getString("configtype");
                if (CONFIG_TYPE_SCOPE.equals(configType)) {
                    ScopeAreaEntry scopeAreaEntry = SerializationUtils.fromJsonString(mainConfiguration, ScopeAreaEntry.class);
                    scopeMap.computeIfAbsent(flowDefNodeId, key -> new ArrayList<>(10)).add(scopeAreaEntry);
                } else if (CONFIG_TYPE_CONTENT.equals(configType)) {
                    ContentAreaEntry contentAreaEntry = toContentAreaEntry(
                        SerializationUtils.fromJsonString(mainConfiguration, ContentAreaBo.class),
                        row.containsProperty("fieldconfiguration_tag") ? row.getString("fieldconfiguration_tag") : null);
                    contentMap.computeIfAbsent(flowDefNodeId, key -> new ArrayList<>(10)).add(contentAreaEntry);
                }
            }
        }
        this.scopeAreaEntriesMap = scopeMap;
        this.contentAreaEntriesMap = contentMap;
        this.flowNodeWithAssnodeMap = nodeMap;
    }

    private static ContentAreaEntry toContentAreaEntry(ContentAreaBo areaBo, String fieldConfiguration) {
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        areaEntry.setAreapageId(areaBo.getAreapageId());
        areaEntry.setAreapageInsId(areaBo.getAreapageInsId());
        areaEntry.setAreapageInsname(areaBo.getAreapageInsname());
        areaEntry.setAreaDisplay(areaBo.getAreaDisplay());
        areaEntry.setAreaModify(areaBo.getAreaModify());
        areaEntry.setAreaDisplaySetting(areaBo.getAreaDisplaySetting());
        areaEntry.setAreaUpdateSetting(areaBo.getAreaUpdateSetting());
        areaEntry.setSeq(areaBo.getSeq());
        List<ContentFieldEntry> fieldEntries = new ArrayList<>(10);
        if (fieldConfiguration != null && !fieldConfiguration.trim().isEmpty()) {
            ContentFieldBo[] fieldBos = SerializationUtils.fromJsonString(fieldConfiguration, ContentFieldBo[].class);
            if (fieldBos != null) {
                Arrays.stream(fieldBos).map(DynamicPermissionConfigVO::toContentFieldEntry).forEach(fieldEntries::add);
            }
        }
        areaEntry.setFieldEntries(fieldEntries);
        return areaEntry;
    }

    private static ContentFieldEntry toContentFieldEntry(ContentFieldBo fieldBo) {
        ContentFieldEntry fieldEntry = new ContentFieldEntry();
        fieldEntry.setAreaFieldId(fieldBo.getAreaFieldId());
        fieldEntry.setAreaFieldInsId(fieldBo.getAreaFieldInsId());
        fieldEntry.setAreaFieldName(fieldBo.getAreaFieldName());
        fieldEntry.setSeq(fieldBo.getSeq());
        int buttonSets = fieldBo.getButtonSets() == null ? 0 : fieldBo.getButtonSets();
        fieldEntry.setFieldDisplay((buttonSets & ContentFieldBo.DISPLAY_BIT) != 0);
        fieldEntry.setFieldModify((buttonSets & ContentFieldBo.MODIFY_BIT) != 0);
        fieldEntry.setFieldMustInput((buttonSets & ContentFieldBo.MUST_INPUT_BIT) != 0);
        String viewSets = fieldBo.getViewSets();
        if (viewSets != null && viewSets.length() == VIEW_SETS_LENGTH) {
            fieldEntry.setFieldDisplaySetting(viewSets.substring(0, 1));
            fieldEntry.setFieldUpdateSetting(viewSets.substring(1, 2));
            fieldEntry.setFieldRequiredSetting(viewSets.substring(2, 3));
        }
        return fieldEntry;
    }
}
