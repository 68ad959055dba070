/*
 * Runs ActEvalObjGenBatchDataDomainService.generateBatchData on lists of maps, each pairing an
 * actEvalObjId with a taskId. It checks the rows the service writes for each flow task: one
 * epa_genarearecord, one epa_evalsumareains and one epa_objcustomareains. load reads the
 * indicator-formulate data and then adds a custom area, registration 6 with area config 890, to
 * form 200. The task therefore has both a normal-indicator area and a custom area. The tests cover
 * the record's links and values, a second run replacing rows rather than adding them, and sums
 * kept apart per object.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.DataStore;
import standin.TaskHost;

public class ActEvalObjGenBatchDataDomainServiceTest {

    /**
     * Collections.singletonList is immutable, so a caller that needs a longer batch copies it
     * first.
     */
    private static List<Map<String, Object>> objectOfTask() {
        Map<String, Object> objTask = new HashMap<>();
        objTask.put("actEvalObjId", 1000L);
        objTask.put("taskId", 640L);
        return Collections.singletonList(objTask);
    }

    /**
     * Loads only the ids of an entity's rows whose flowrutask is 640; callers reload a row by id
     * to read any other field.
     */
    private static DynamicObject[] ofTask(String entity) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter("flowrutask", "=", 640L)}, null);
    }

    /** Object 1000 (task 640) with a normal-indicator area of two indicators; its form also has a custom area. */
    private static void load() throws Exception {
        TaskHost.loadData(Paths.get(ActEvalObjGenBatchDataDomainServiceTest.class.getResource("/data/indicator-formulate-flow.json").toURI()));
        // A bare epa_areareg with id 6 is built straight from metadata and saved in the same call
        // as the form whose new area row refers to it by id.
        DynamicObject customReg = new DynamicObject(EntityMetadataCache.getDataEntityType("epa_areareg"));
        customReg.set("id", 6L);
        DynamicObject form = BusinessDataServiceHelper.loadSingle(200L, "epa_assessform");
        DynamicObject customArea = form.getDynamicObjectCollection("areaconfentry").addNew();
        customArea.set("areareg", 6L);
        customArea.set("areaconf", 890L);
        SaveServiceHelper.save(new DynamicObject[] {customReg, form});
    }

    @Test
    public void evaluationRecordsStartForEveryAreaOfTheTask() throws Exception {
        load();

        // One object of task 640 yields exactly one generation record, tied to area instance 700
        // and node 610.
        new ActEvalObjGenBatchDataDomainService().generateBatchData(objectOfTask());

        DynamicObject[] genRecords = ofTask("epa_genarearecord");
        assertEquals(1, genRecords.length);
        DynamicObject genRecord = BusinessDataServiceHelper.loadSingle(genRecords[0].getLong("id"), "epa_genarearecord");
        assertEquals(700L, genRecord.getLong("area"));
        assertEquals(1000L, genRecord.getLong("actevalobj.id"));
        assertEquals(610L, genRecord.getLong("flowrunode.id"));
        // compareTo is used because BigDecimal.equals also compares scale, so 2 and 2.00 would
        // count as different.
        assertEquals(0, new BigDecimal(2).compareTo(genRecord.getBigDecimal("ssr")));
        DynamicObjectCollection areaRows = BusinessDataServiceHelper.loadSingle(700L, "epa_objgenareains").getDynamicObjectCollection("entryentity");
        DynamicObjectCollection rows = genRecord.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        // Each record row refers to the matching row of area instance 700 by that row's id, so the
        // second record row holds the id of the instance's second row.
        assertEquals(areaRows.get(1).getLong("id"), rows.get(1).getLong("indicator"));
        assertEquals(0, BigDecimal.ONE.compareTo(rows.get(1).getBigDecimal("soe")));
        DynamicObject sum = BusinessDataServiceHelper.loadSingle(ofTask("epa_evalsumareains")[0].getLong("id"), "epa_evalsumareains");
        assertEquals(0, new BigDecimal(2).compareTo(sum.getBigDecimal("ose")));
        // The custom area added in load gets its own instance, holding areaconf 890.
        DynamicObject custom = BusinessDataServiceHelper.loadSingle(ofTask("epa_objcustomareains")[0].getLong("id"), "epa_objcustomareains");
        assertEquals(890L, custom.getLong("areaconf"));
    }

    @Test
    public void runningTheBatchAgainReplacesTheRecordsOfTheTask() throws Exception {
        load();
        ActEvalObjGenBatchDataDomainService service = new ActEvalObjGenBatchDataDomainService();

        service.generateBatchData(objectOfTask());
        // The second run removes the first run's records for task 640, so each entity still has
        // one row for the task.
        service.generateBatchData(objectOfTask());

        assertEquals(1, ofTask("epa_genarearecord").length);
        assertEquals(1, ofTask("epa_evalsumareains").length);
        assertEquals(1, ofTask("epa_objcustomareains").length);
    }

    @Test
    public void eachObjectsSumCountsOnlyItsOwnAreas() throws Exception {
        load();
        // object 1001 (task 641) has a normal-indicator area of one indicator
        DataStore.get().loadJson("{\"pbs_flowrutask\": [{\"id\": 641, \"flowruproc\": 600, \"flowrunode\": 610,"
                + " \"flowrurole\": 630, \"activity\": 100, \"handler\": 1, \"taskstatus\": \"20\"}],"
                + " \"epa_objgenareains\": [{\"id\": 701, \"areaconf\": 800, \"areareg\": 2,"
                + "   \"entryentity\": [{\"indctrname\": \"Cost\", \"indctrscore\": 100, \"weight\": 100}]}],"
                + " \"epa_actevalobj\": [{\"id\": 1001, \"activity\": 100, \"person\": 401,"
                + "   \"areaentry\": [{\"areareg\": 2, \"areains\": 701, \"areaconf\": 800}]}]}");
        // Copied into an ArrayList because the list from objectOfTask can't grow.
        List<Map<String, Object>> batch = new ArrayList<>(objectOfTask());
        Map<String, Object> second = new HashMap<>();
        second.put("actEvalObjId", 1001L);
        second.put("taskId", 641L);
        batch.add(second);

        new ActEvalObjGenBatchDataDomainService().generateBatchData(batch);

        // A null filter reads every sum, and sorting by actevalobj puts object 1000 first. Its two
        // indicator rows give ose 2, and object 1001's single row gives 1, so neither sum includes
        // the other object's area.
        DynamicObject[] sums = BusinessDataServiceHelper.load("epa_evalsumareains", "actevalobj,ose", null, "actevalobj");
        assertEquals(2, sums.length);
        assertEquals(0, new BigDecimal(2).compareTo(sums[0].getBigDecimal("ose")));
        assertEquals(0, BigDecimal.ONE.compareTo(sums[1].getBigDecimal("ose")));
    }
}
