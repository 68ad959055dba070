package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import standin.TaskHost;

public class PresetPermissionUtilsTest {

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/dynpermission-preset.json").toURI()));
    }

    private static List<Long> areaIds(List<ContentAreaEntry> areas) {
        return areas.stream().map(ContentAreaEntry::getAreapageId).collect(Collectors.toList());
    }

    private static List<Long> fieldIds(ContentAreaEntry area) {
        return area.getFieldEntries().stream().map(ContentFieldEntry::getAreaFieldId).collect(Collectors.toList());
    }

    /** Scope and content areas per flow node, keyed by node, node type and node parameter, from the preset settings. */
    @Test
    public void presetsFillEveryNodeOfTheSchemeWorkflow() {
        DynamicPermissionConfigVO vo = PresetPermissionUtils.setDynamicPermissionConfigVO(
            BusinessDataServiceHelper.loadSingle(910L, "epa_executescheme"));

        assertEquals("方案一", vo.getPermissionName());
        assertTrue(vo.getPermissionNumber().startsWith("910-1-"));
        assertEquals(200L, vo.getAssessForm().getLong("id"));

        // scope: audit node whose reviewer can edit (parameter 2), cross-score node (4), result confirmation (8)
        ScopeAreaEntry audit = vo.getScopeAreaEntriesMap().get(6001L).get(0);
        assertEquals(1L, audit.getScoreContentId().longValue());
        assertEquals(11L, audit.getScoreShowAreaId().longValue());
        assertEquals(10, audit.getSeq().intValue());
        assertEquals(12L, vo.getScopeAreaEntriesMap().get(6101L).get(0).getScoreShowAreaId().longValue());
        assertEquals(13L, vo.getScopeAreaEntriesMap().get(8L).get(0).getScoreShowAreaId().longValue());
        assertEquals(new HashSet<>(Arrays.asList(6001L, 6101L, 8L)), vo.getScopeAreaEntriesMap().keySet());

        // content: indicator area at the audit node, with only its preset field
        ContentAreaEntry normal = vo.getContentAreaEntriesMap().get(6001L).get(0);
        assertEquals(2L, normal.getAreapageId().longValue());
        assertEquals(260L, normal.getAreapageInsId().longValue());
        assertEquals("指标区", normal.getAreapageInsname());
        assertTrue(normal.getAreaDisplay() && normal.getAreaModify());
        assertEquals(Arrays.asList(202L), fieldIds(normal));
        assertEquals(2601L, normal.getFieldEntries().get(0).getAreaFieldInsId().longValue());
        assertEquals("epa_genarearecord", normal.getFieldEntries().get(0).getEntityName());
        // cross-score node: indicator area with both fields; the plus/minus area without cross score has no preset
        assertEquals(Arrays.asList(2L), areaIds(vo.getContentAreaEntriesMap().get(6101L)));
        assertEquals(Arrays.asList(202L, 201L), fieldIds(vo.getContentAreaEntriesMap().get(6101L).get(0)));
        // plain evaluation node: employee area with its shown field only
        ContentAreaEntry emp = vo.getContentAreaEntriesMap().get(6102L).get(0);
        assertEquals(1L, emp.getAreapageId().longValue());
        assertEquals("人员信息区", emp.getAreapageInsname());
        assertEquals(1, emp.getSeq().intValue());
        assertFalse(emp.getAreaModify());
        assertEquals(Arrays.asList(101L), fieldIds(emp));
        ContentFieldEntry empField = emp.getFieldEntries().get(0);
        assertTrue(empField.getFieldDisplay() && !empField.getFieldModify() && !empField.getFieldMustInput());
        // result confirmation: employee area, then the summary detail area (summary node shown)
        assertEquals(Arrays.asList(1L, 1960097310314606592L), areaIds(vo.getContentAreaEntriesMap().get(8L)));
        // evaluation completed: summary area with its shown field, then the summary detail area
        List<ContentAreaEntry> completed = vo.getContentAreaEntriesMap().get(9L);
        assertEquals(Arrays.asList(5L, 1960097310314606592L), areaIds(completed));
        assertEquals(Arrays.asList(501L), fieldIds(completed.get(0)));
        assertEquals(100, completed.get(0).getSeq().intValue());
    }

    /** Without a shown indicator or evaluation node only the summary detail areas are preset. */
    @Test
    public void workflowWithoutIndicatorOrEvaluationGetsSummaryAreasOnly() {
        DynamicPermissionConfigVO vo = PresetPermissionUtils.setDynamicPermissionConfigVO(
            BusinessDataServiceHelper.loadSingle(911L, "epa_executescheme"), 510L, 0L);

        assertNull(vo.getAssessForm());
        assertTrue(vo.getScopeAreaEntriesMap().isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(8L, 9L)), vo.getContentAreaEntriesMap().keySet());
        ContentAreaEntry completed = vo.getContentAreaEntriesMap().get(9L).get(0);
        assertEquals(1960097310314606592L, completed.getAreapageId().longValue());
        assertEquals(1, completed.getSeq().intValue());
        assertEquals("2", completed.getAreaDisplaySetting());
        assertFalse(completed.getAreaModify());
    }

    /** The areas of one node without the summary detail area; the node's scope is added when it has none. */
    @Test
    public void excludeSummaryBuildsTheNodeAreasAndAddsMissingScope() {
        DynamicPermissionConfigVO vo = new DynamicPermissionConfigVO();

        List<ContentAreaEntry> areas = PresetPermissionUtils.processResultAndCompleteContentAreaExcludeSummary(vo, 200L, 8L);

        assertEquals(Arrays.asList(1L), areaIds(areas));
        assertEquals(Arrays.asList(101L), fieldIds(areas.get(0)));
        assertEquals(13L, vo.getScopeAreaEntriesMap().get(8L).get(0).getScoreShowAreaId().longValue());
    }

    /** A batch adjustment node shows the overall score of the summary area as the adjust score field. */
    @Test
    public void batchAdjustNodeShowsTheOverallScoreAsTheAdjustScore() {
        EmpSumBO empSumBO = PresetUtils.setEmpAndSum(BusinessDataServiceHelper.loadSingle(200L, "epa_assessform"));
        List<ContentAreaEntry> areas = new ArrayList<>();

        ContentAreaUtils.processEmpAndSumArea(areas, empSumBO, 5L, 2030L, 0L, Collections.emptyMap(), Collections.emptyMap());

        assertEquals(Arrays.asList(5L), areaIds(areas));
        assertEquals(Arrays.asList(504L), fieldIds(areas.get(0)));
    }
}
