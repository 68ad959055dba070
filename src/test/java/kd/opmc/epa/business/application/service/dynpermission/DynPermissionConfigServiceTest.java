/*
 * Tests DynPermissionConfigService, which keeps dynamic permission settings as
 * epa_dynamicpermission bills. Each bill has perconfigentry rows that carry a flow node id, a
 * config type ("1" for scope rows and "2" for content rows in these checks), a pass node id, flow
 * ids, and JSON held in mainconfiguration and fieldconfiguration_tag. Every test loads
 * dynpermission.json first, and the preset tests load dynpermission-preset.json on top of it. The
 * tests cover migration of old settings, reading a bill into a DynamicPermissionConfigVO, insert,
 * update, batch save and copy. They also cover getDynamicPermissionsWithNode, which takes a VO
 * from the EPA common cache region by key, fills its empty nodes from presets and writes it back.
 */
package kd.opmc.epa.business.application.service.dynpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;
import standin.DataStore;
import standin.TaskHost;

public class DynPermissionConfigServiceTest {

    private final DynPermissionConfigService service = new DynPermissionConfigService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/dynpermission.json").toURI()));
    }

    /**
     * Groups a bill's rows by flowdefnodeid, so the key set is the set of nodes that have rows.
     * size() therefore counts nodes, not rows, as in the copy test where source bill 400 still has
     * two nodes.
     */
    private static Map<Long, List<DynamicObject>> rowsByNode(long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "epa_dynamicpermission");
        return bill.getDynamicObjectCollection("perconfigentry").stream()
            .collect(Collectors.groupingBy(row -> row.getLong("flowdefnodeid")));
    }

    /** Current and activity-referenced old settings become bills along the workflow walk. */
    @Test
    public void migrateConvertsOldSettingsAlongTheWorkflow() {
        // One call migrates the whole data set. Its output is then read back as bills 300, 301 and
        // 302.
        service.migratePermissionData();

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(300L, "epa_dynamicpermission");
        assertEquals("P300", bill.getString("number"));
        assertEquals("1", bill.getString("bindtype"));
        assertEquals(200L, bill.getLong("assessform.id"));
        Map<Long, List<DynamicObject>> rows = rowsByNode(300L);
        // the row of node 9999, which is not in the workflow, is dropped
        assertEquals(new HashSet<>(Arrays.asList(6001L, 6101L, 8L)), rows.keySet());

        // Node 6001 carries a scope row. Its mainconfiguration is a JSON object, and parsing it
        // gives scoreContentId 71.
        DynamicObject scope = rows.get(6001L).get(0);
        assertEquals("1", scope.getString("configtype"));
        assertEquals(1L, scope.getLong("passnodeid"));
        assertEquals(700L, scope.getLong("flowvid"));
        assertEquals(7000L, scope.getLong("flowid"));
        assertEquals(71L, JSON.parseObject(scope.getString("mainconfiguration")).getLongValue("scoreContentId"));

        // Node 6101 carries a content row. The area ids sit in the mainconfiguration object, and
        // the per-field settings are a JSON array in fieldconfiguration_tag, one element per field
        // in order.
        DynamicObject content = rows.get(6101L).get(0);
        assertEquals("2", content.getString("configtype"));
        assertEquals(4L, content.getLong("passnodeid"));
        JSONObject area = JSON.parseObject(content.getString("mainconfiguration"));
        assertEquals(41L, area.getLongValue("areapageId"));
        assertEquals(260L, area.getLongValue("areapageInsId"));
        JSONArray fields = JSON.parseArray(content.getString("fieldconfiguration_tag"));
        // field 61 is a field of the form's indicator configuration: its entry row id is taken
        assertEquals(2601L, fields.getJSONObject(0).getLongValue("areaFieldInsId"));
        // Each field's settings are stored as the integer buttonSets and the digit string
        // viewSets, not as separate flags.
        assertEquals(5, fields.getJSONObject(0).getIntValue("buttonSets"));
        assertEquals("123", fields.getJSONObject(0).getString("viewSets"));
        // field 62 is not: it keeps its name
        assertEquals("备注", fields.getJSONObject(1).getString("areaFieldName"));
        assertEquals(2, fields.getJSONObject(1).getIntValue("buttonSets"));

        // Node 8 has flow version 0 and its own id as pass node, unlike the workflow nodes, which
        // have version 700. Its field still gets an entry row id, 2501.
        DynamicObject custom = rows.get(8L).get(0);
        assertEquals(8L, custom.getLong("passnodeid"));
        assertEquals(0L, custom.getLong("flowvid"));
        assertEquals(2501L, JSON.parseArray(custom.getString("fieldconfiguration_tag")).getJSONObject(0).getLongValue("areaFieldInsId"));

        // 301 is referenced by an activity, 302 neither current nor referenced
        assertEquals(Collections.singleton(6102L), rowsByNode(301L).keySet());
        // A source that is neither current nor referenced produces no bill, so loading id 302
        // gives null.
        assertNull(BusinessDataServiceHelper.loadSingle(302L, "epa_dynamicpermission"));
    }

    /** A whole bill gives its header and its rows split by node; a node filter matching nothing gives null. */
    @Test
    public void getDynamicPermissionsSplitsTheRowsByNode() {
        // A null node filter returns the whole bill, with the header filled in and the rows of
        // every node.
        DynamicPermissionConfigVO vo = service.getDynamicPermissions(400L, null);
        assertEquals("方案权限", vo.getPermissionName());
        assertEquals(500L, vo.getPerfWorkflow().getLong("id"));
        // Scope rows and content rows go into two separate maps keyed by flow node id. The same
        // node can appear in both maps or in only one.
        assertEquals(81L, vo.getScopeAreaEntriesMap().get(6001L).get(0).getScoreShowAreaId().longValue());
        ContentAreaEntry area = vo.getContentAreaEntriesMap().get(6101L).get(0);
        assertEquals(260L, area.getAreapageInsId().longValue());
        ContentFieldEntry field = area.getFieldEntries().get(0);
        assertTrue(field.getFieldDisplay() && field.getFieldMustInput() && !field.getFieldModify());
        assertEquals("2", field.getFieldUpdateSetting());
        // The VO also maps each flow node to its pass node; here node 6101 maps to pass node 4.
        assertEquals(4L, vo.getFlowNodeWithAssnodeMap().get(6101L).longValue());

        // With a node filter the permission id stays null, and the two maps together hold two node
        // entries.
        DynamicPermissionConfigVO filtered = service.getDynamicPermissions(400L, Collections.singletonList(6101L));
        assertNull(filtered.getPermissionId());
        assertEquals(2, filtered.getScopeAreaEntriesMap().size() + filtered.getContentAreaEntriesMap().size());
        // A filter whose nodes match no row gives null, not an empty VO.
        assertNull(service.getDynamicPermissions(400L, Collections.singletonList(12345L)));
    }

    /**
     * Each call builds a new VO, so one test can set an id on it without touching another, and the
     * array insert gets two separate objects. It puts a scope entry at node 6102 and the same
     * content area at nodes 6001, 9 and 12345.
     */
    private static DynamicPermissionConfigVO newConfig() {
        DynamicPermissionConfigVO vo = new DynamicPermissionConfigVO();
        vo.setPermissionName("新权限");
        vo.setPermissionNumber("DP-NEW");
        vo.setAssessForm(BusinessDataServiceHelper.loadSingle(200L, "epa_assessform"));
        vo.setPerfWorkflow(BusinessDataServiceHelper.loadSingle(500L, "epa_perfworkflow"));
        ScopeAreaEntry scope = new ScopeAreaEntry();
        scope.setScoreContentId(71L);
        scope.setScoreShowAreaId(81L);
        scope.setSeq(1);
        vo.getScopeAreaEntriesMap().put(6102L, Collections.singletonList(scope));
        // Flags: display true, modify true, must-input false. Settings: display "1", update "1",
        // required "2". The insert test checks how these are stored and how they read back.
        ContentFieldEntry field = new ContentFieldEntry();
        field.setAreaFieldId(61L);
        field.setFieldDisplay(true);
        field.setFieldModify(true);
        field.setFieldMustInput(false);
        field.setFieldDisplaySetting("1");
        field.setFieldUpdateSetting("1");
        field.setFieldRequiredSetting("2");
        ContentAreaEntry area = new ContentAreaEntry();
        area.setAreapageId(41L);
        area.setAreapageInsId(260L);
        area.setAreaDisplay(true);
        area.setFieldEntries(Collections.singletonList(field));
        vo.getContentAreaEntriesMap().put(6001L, Collections.singletonList(area));
        // Node 12345 is neither a workflow node nor a custom node. The insert and update tests
        // expect it to get no row.
        vo.getContentAreaEntriesMap().put(9L, Collections.singletonList(area));
        vo.getContentAreaEntriesMap().put(12345L, Collections.singletonList(area));
        return vo;
    }

    /** A VO becomes a bind-type "1" bill; nodes of the workflow and the custom nodes get rows, others none. */
    @Test
    public void insertWritesOneRowPerAreaOfEachNode() {
        // The single-VO overload returns the new bill's id, which is used below to load the bill.
        Long id = service.insertDynamicPermission(newConfig());

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "epa_dynamicpermission");
        assertEquals("DP-NEW", bill.getString("number"));
        assertEquals("1", bill.getString("bindtype"));
        Map<Long, List<DynamicObject>> rows = rowsByNode(id);
        assertEquals(new HashSet<>(Arrays.asList(6102L, 6001L, 9L)), rows.keySet());
        assertEquals("1", rows.get(6102L).get(0).getString("configtype"));
        // The VO set no pass node for node 6102, yet the stored scope row has pass node 4, the
        // value the workflow gives that node.
        assertEquals(4L, rows.get(6102L).get(0).getLong("passnodeid"));
        // Workflow node 6001 gets flow version 700, while custom node 9 gets 0, matching migrated
        // node 8.
        assertEquals(700L, rows.get(6001L).get(0).getLong("flowvid"));
        assertEquals(0L, rows.get(9L).get(0).getLong("flowvid"));
        JSONObject field = JSON.parseArray(rows.get(6001L).get(0).getString("fieldconfiguration_tag")).getJSONObject(0);
        // The expected viewSets "112" lines up with the display, update and required settings "1",
        // "1", "2" set in newConfig, in that order.
        assertEquals(3, field.getIntValue("buttonSets"));
        assertEquals("112", field.getString("viewSets"));

        // read back through the VO, the field flags come out as they went in
        ContentFieldEntry back = service.getDynamicPermissions(id, null).getContentAreaEntriesMap().get(6001L).get(0)
            .getFieldEntries().get(0);
        // Reading back with a null filter turns buttonSets into the same three booleans and keeps
        // the required setting "2".
        assertTrue(back.getFieldDisplay() && back.getFieldModify() && !back.getFieldMustInput());
        assertEquals("2", back.getFieldRequiredSetting());

        // A null VO returns 0. The array overload returns the number inserted, 2 here, and a null
        // array returns 0. The total of 4 is the one bill in the data set plus the three inserted
        // here, which agrees with the count of 2 in the batch test after one new bill.
        assertEquals(0L, service.insertDynamicPermission((DynamicPermissionConfigVO) null).longValue());
        assertEquals(2L, service.insertDynamicPermission(new DynamicPermissionConfigVO[] {newConfig(), newConfig()}).longValue());
        assertEquals(0L, service.insertDynamicPermission((DynamicPermissionConfigVO[]) null).longValue());
        assertEquals(4, DataStore.get().count("epa_dynamicpermission", null));
    }

    /** Update keeps the header and replaces every row. */
    @Test
    public void updateReplacesTheRowsOfTheBill() {
        DynamicPermissionConfigVO vo = newConfig();
        vo.setPermissionId(400L);
        // Update is keyed by the permission id, 400. The null call that follows must not throw.
        service.updateDynamicPermission(vo);
        service.updateDynamicPermission(null);

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(400L, "epa_dynamicpermission");
        // The number stays "DP400" rather than "DP-NEW", so update leaves the header alone. The
        // rows match newConfig: the old node 6101 is gone, and 12345 is dropped again.
        assertEquals("DP400", bill.getString("number"));
        assertEquals(new HashSet<>(Arrays.asList(6102L, 6001L, 9L)), rowsByNode(400L).keySet());
        // Before the update, bill 400 held a scope row at node 6001 (scoreShowAreaId 81). Node
        // 6001 now holds the content row from the VO.
        assertEquals("2", rowsByNode(400L).get(6001L).get(0).getString("configtype"));
    }

    /** A scheme with a bill for the same form and workflow gets its rows replaced; another gets a new bill. */
    @Test
    public void batchSaveUpdatesExistingBillsAndCreatesTheOthers() {
        // One VO is shared by every scheme in the batch. Each BatchPermissionProperInfo supplies
        // only a scheme plus a name and number.
        DynamicPermissionBatchVo batch = new DynamicPermissionBatchVo();
        batch.setPermissionConfigVO(newConfig());
        BatchPermissionProperInfo existing = new BatchPermissionProperInfo();
        existing.setExecuteScheme(BusinessDataServiceHelper.loadSingle(910L, "epa_executescheme"));
        // Scheme 910 already has bill 400. This name is not applied: the check below still finds
        // "方案权限".
        existing.setPermissionName("不用");
        BatchPermissionProperInfo fresh = new BatchPermissionProperInfo();
        fresh.setExecuteScheme(BusinessDataServiceHelper.loadSingle(911L, "epa_executescheme"));
        fresh.setPermissionName("方案二权限");
        fresh.setPermissionNumber("DP-ES2");
        batch.setProperInfos(Arrays.asList(existing, fresh));

        service.batchSave(batch);
        // A null batch and a batch without infos must both pass without changing anything. The
        // final count of 2 confirms that neither added a bill.
        service.batchSave(null);
        service.batchSave(new DynamicPermissionBatchVo());

        DynamicObject updated = BusinessDataServiceHelper.loadSingle(400L, "epa_dynamicpermission");
        assertEquals("方案权限", updated.getString("name"));
        assertEquals(new HashSet<>(Arrays.asList(6102L, 6001L, 9L)), rowsByNode(400L).keySet());
        // The new bill is found by its scheme reference 911, since its id is not returned.
        DynamicObject[] created = DataStore.get().load("epa_dynamicpermission",
            new QFilter[] {new QFilter("excutescheme.id", "=", 911L)}, null, -1);
        assertEquals(1, created.length);
        assertEquals("DP-ES2", created[0].getString("number"));
        assertEquals("方案二权限", created[0].getString("name"));
        assertEquals(new HashSet<>(Arrays.asList(6102L, 6001L, 9L)), rowsByNode(created[0].getLong("id")).keySet());
        // Two bills in total: bill 400, updated in place, and the one created for scheme 911.
        assertEquals(2, DataStore.get().count("epa_dynamicpermission", null));
    }

    /** The copy is a new bill with the source's header and rows. */
    @Test
    public void createNewObjFromSourceObjCopiesTheBill() {
        // The returned id is a new bill id, neither the source's 400 nor 0.
        Long id = service.createNewObjFromSourceObj(400L);

        assertTrue(id != 400L && id != 0L);
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(id, "epa_dynamicpermission");
        assertEquals("方案权限", copy.getString("name"));
        // The scheme reference is copied too, so two bills now point at scheme 910.
        assertEquals(910L, copy.getLong("excutescheme.id"));
        assertEquals(new HashSet<>(Arrays.asList(6001L, 6101L)), rowsByNode(id).keySet());
        // The source bill keeps its two nodes after the copy.
        assertEquals(2, rowsByNode(400L).size());
    }

    /**
     * Cache region named through OpmcCacheUtils.getEPACacheKey("commonRegion"). The tests put VOs
     * here and read back the service's results from it.
     */
    private static DistributeSessionlessCache commonRegion() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
    }

    /** Puts a VO of the bill with the given empty (or filled) node lists into the cache under the key. */
    private static void cacheConfig(String key, long billId, Map<Long, List<ContentAreaEntry>> content, Map<Long, Long> nodes) {
        // The VO is cached as a JSON string under the key. The node map pairs each flow node with
        // its pass node.
        DynamicPermissionConfigVO vo = new DynamicPermissionConfigVO();
        vo.setPermissionId(billId);
        vo.setContentAreaEntriesMap(content);
        vo.getFlowNodeWithAssnodeMap().putAll(nodes);
        commonRegion().put(key, JSON.toJSONString(vo));
    }

    private static DynamicPermissionConfigVO cached(String key) {
        // Parses the cached JSON back into a VO, so a test can see what the service wrote.
        return JSON.parseObject(commonRegion().get(key), DynamicPermissionConfigVO.class);
    }

    /** Nodes without content areas get the preset scope and content areas; configured nodes keep theirs. */
    @Test
    public void getDynamicPermissionsWithNodeFillsEmptyNodesFromThePresets() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/dynpermission-preset.json").toURI()));
        ContentAreaEntry configured = new ContentAreaEntry();
        configured.setAreapageId(2L);
        Map<Long, List<ContentAreaEntry>> content = new HashMap<>();
        // Nodes 6001, 6102 and 8 have empty lists and should receive presets. Node 6101 already
        // holds one area (areapageId 2) and should be left alone.
        content.put(6001L, new ArrayList<>());
        content.put(6102L, new ArrayList<>());
        content.put(6101L, new ArrayList<>(Collections.singletonList(configured)));
        content.put(8L, new ArrayList<>());
        // Pass nodes per flow node: 6001→1, 6102→4, 6101→4, 8→8.
        Map<Long, Long> nodes = new HashMap<>();
        nodes.put(6001L, 1L);
        nodes.put(6102L, 4L);
        nodes.put(6101L, 4L);
        nodes.put(8L, 8L);
        cacheConfig("perm-1", 400L, content, nodes);

        // This overload takes only the key, and the presets come from bill 400.
        DynamicPermissionConfigVO vo = service.getDynamicPermissionsWithNode("perm-1");

        // audit node whose reviewer can edit: its scope and its indicator area with the preset field
        assertEquals(11L, vo.getScopeAreaEntriesMap().get(6001L).get(0).getScoreShowAreaId().longValue());
        ContentAreaEntry normal = vo.getContentAreaEntriesMap().get(6001L).get(0);
        assertEquals(260L, normal.getAreapageInsId().longValue());
        assertEquals(202L, normal.getFieldEntries().get(0).getAreaFieldId().longValue());
        // evaluation node: the employee area
        assertEquals(1L, vo.getContentAreaEntriesMap().get(6102L).get(0).getAreapageId().longValue());
        // configured node untouched
        assertEquals(1, vo.getContentAreaEntriesMap().get(6101L).size());
        // A node that already has content gets no preset scope either, so its scope entry stays
        // null.
        assertNull(vo.getScopeAreaEntriesMap().get(6101L));
        // result confirmation: employee and summary detail areas, scope under the node
        assertEquals(Arrays.asList(1L, 1960097310314606592L), vo.getContentAreaEntriesMap().get(8L).stream()
            .map(ContentAreaEntry::getAreapageId).collect(Collectors.toList()));
        assertEquals(13L, vo.getScopeAreaEntriesMap().get(8L).get(0).getScoreShowAreaId().longValue());
        // written back to the cache
        assertEquals(1, cached("perm-1").getContentAreaEntriesMap().get(6001L).size());
    }

    /** With a form given, presets come from that form; an average-weight form hides and locks the weight field. */
    @Test
    public void getDynamicPermissionsWithNodeForAFormLocksTheWeightOfAverageForms() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/dynpermission-preset.json").toURI()));
        Map<Long, List<ContentAreaEntry>> content = new HashMap<>();
        content.put(6101L, new ArrayList<>());
        // Only node 6101 is cached, with pass node 4 and an empty area list.
        cacheConfig("perm-2", 400L, content, Collections.singletonMap(6101L, 4L));

        // The form is passed as the string "201" together with pass node 4. Field 201 comes second
        // and is the weight field locked below.
        DynamicPermissionConfigVO vo = service.getDynamicPermissionsWithNode("perm-2", "201", 4L);

        List<ContentFieldEntry> fields = vo.getContentAreaEntriesMap().get(6101L).get(0).getFieldEntries();
        assertEquals(Arrays.asList(202L, 201L), fields.stream().map(ContentFieldEntry::getAreaFieldId).collect(Collectors.toList()));
        assertTrue(fields.get(0).getFieldDisplay() && fields.get(0).getFieldMustInput());
        ContentFieldEntry weight = fields.get(1);
        assertTrue(!weight.getFieldDisplay() && !weight.getFieldModify() && !weight.getFieldMustInput());
        assertEquals("3", weight.getFieldDisplaySetting());
        assertEquals("0", weight.getFieldUpdateSetting());
        // the average-weight form leaves the weight out of the scope contents
        assertEquals(Collections.singletonList(3L), vo.getScopeAreaEntriesMap().get(6101L).stream()
            .map(ScopeAreaEntry::getScoreContentId).collect(Collectors.toList()));
    }

    /** A bill without a form, and no form given, gets only the summary information area at the node. */
    @Test
    public void getDynamicPermissionsWithNodeWithoutFormAddsTheSummaryArea() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/dynpermission-preset.json").toURI()));
        Map<Long, List<ContentAreaEntry>> content = new HashMap<>();
        content.put(9L, new ArrayList<>());
        // Bill 401 with an empty node map. An empty form string and node 9 are passed explicitly.
        cacheConfig("perm-3", 401L, content, Collections.emptyMap());

        // The return value is not used. The result is checked through the cache, so this also
        // confirms the write-back when a node is given.
        service.getDynamicPermissionsWithNode("perm-3", "", 9L);

        // Node 9 gets one area with display setting "2" and no field entries.
        ContentAreaEntry summary = cached("perm-3").getContentAreaEntriesMap().get(9L).get(0);
        assertEquals(1960097310314606592L, summary.getAreapageId().longValue());
        assertEquals("2", summary.getAreaDisplaySetting());
        assertTrue(summary.getAreaDisplay());
        assertTrue(summary.getFieldEntries().isEmpty());
    }
}
