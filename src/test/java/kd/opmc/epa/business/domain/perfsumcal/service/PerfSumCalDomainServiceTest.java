/*
 * Tests PerfSumCalDomainService. ruleCalPerfSumData recomputes one object's summary score from the
 * mode and items in a PerfSumRuleCalBo and returns an error text, or "" on success.
 * batchSumCalTaskExe and threadSumCalTask run the stored summary tasks and record their errors.
 * perfsum-cal.json is reloaded before each test, so tests do not affect each other.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumRuleCalBo;
import standin.TaskHost;

/** Recalculation of one object by hand-picked items, and the background task runs. */
public class PerfSumCalDomainServiceTest {

    private final PerfSumCalDomainService service = new PerfSumCalDomainService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/perfsum-cal.json").toURI()));
    }

    /** The request as the summary form hands it on (JSON into the bean's fields). */
    private static PerfSumRuleCalBo request(String json) {
        // Feature.SupportNonPublicField lets fastjson fill private fields, so the JSON keys must
        // match the field names exactly.
        return JSON.parseObject(json, PerfSumRuleCalBo.class, Feature.SupportNonPublicField);
    }

    @Test
    public void ruleCalPerfSumDataWeighsTheChosenItems() {
        // Item 91 is Q2 at weight 30 and item 92 is Q1 at weight 70.
        String error = service.ruleCalPerfSumData(request("{\"acticityId\": 100, \"evalObjId\": 14, \"mpModeEnum\": \"CUSTOM_PROPORTION\","
                + " \"mpCalcItemList\": [{\"id\": 91, \"timeFlag\": \"Q2\", \"weight\": 30}, {\"id\": 92, \"timeFlag\": \"Q1\", \"weight\": 70}]}"));

        assertEquals("", error);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(14L, "epa_actevalobj");
        // 0.3 x 90 + 0.7 x 80 = 83, below the 85 of level 1.
        assertEquals(0, obj.getBigDecimal("mpsop").compareTo(new BigDecimal("83")));
        assertEquals("2", obj.getString("mplop"));
        // The time flags are stored in request order, Q2 then Q1, not sorted.
        assertEquals("Q2,Q1", obj.getString("mpsopflag"));
    }

    @Test
    public void ruleCalPerfSumDataInAverageModeIgnoresTheWeights() {
        service.ruleCalPerfSumData(request("{\"acticityId\": 100, \"evalObjId\": 14, \"mpModeEnum\": \"AVG_WEIGHT\","
                + " \"mpCalcItemList\": [{\"id\": 91, \"timeFlag\": \"Q2\", \"weight\": 30}, {\"id\": 92, \"timeFlag\": \"Q1\", \"weight\": 70}]}"));

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(14L, "epa_actevalobj");
        // The weights are ignored: (90 + 80) / 2 = 85, which reaches the 85 bound, so level "1" is
        // reached at the bound itself.
        assertEquals(0, obj.getBigDecimal("mpsop").compareTo(new BigDecimal("85")));
        assertEquals("1", obj.getString("mplop"));
    }

    @Test
    public void ruleCalPerfSumDataRejectsAMissingRuleOrNoItems() {
        // A null request and an empty item list each return a message instead of throwing.
        assertEquals("汇总规则不能为空。", service.ruleCalPerfSumData(null));
        assertEquals("至少保留一条汇总数据。", service.ruleCalPerfSumData(
                request("{\"acticityId\": 100, \"evalObjId\": 14, \"mpModeEnum\": \"AVG_WEIGHT\", \"mpCalcItemList\": []}")));
    }

    @Test
    public void batchSumCalTaskExeRunsEveryWaitingTask() {
        // An empty parameter map; the service picks the tasks from stored data.
        service.batchSumCalTaskExe(RequestContext.get(), Collections.emptyMap());

        assertEquals("40", BusinessDataServiceHelper.loadSingle(61L, "epa_perfsumcaltask").getString("taskstatus"));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(62L, "epa_perfsumcaltask").getString("taskstatus"));
        // Tasks 61 and 62 end at status "40", while 63 is left at "30".
        assertEquals("30", BusinessDataServiceHelper.loadSingle(63L, "epa_perfsumcaltask").getString("taskstatus"));
        // Object 11 is marked as calculated by the batch run.
        assertTrue(BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj").getBoolean("ismpcalc"));
    }

    @Test
    public void threadSumCalTaskReportsTheErrorsOfItsTask() {
        Map<Long, PerfSumCalResultBo> results = new HashMap<>();
        // Runs only task 62 and fills the map keyed by task id.
        service.threadSumCalTask(RequestContext.get(), 62L, results);

        assertEquals("40", BusinessDataServiceHelper.loadSingle(62L, "epa_perfsumcaltask").getString("taskstatus"));
        // The task still ends at "40" with one error, for the missing Q3 data.
        assertEquals(1, results.get(62L).getErrorInfoList().size());
        assertEquals("汇总计算失败，未获取到“Q3”的结果数据。", results.get(62L).getErrorInfoList().get(0).getErrorMsg());
    }

    @Test
    public void threadSumCalTaskOfADeletedObjectStillEnds() {
        // Deleting object 12 first: the task still ends and reports no errors, so a missing object
        // is skipped rather than listed.
        new ActivityEvaluationObjectEntityService().deleteOne(12L);
        Map<Long, PerfSumCalResultBo> results = new HashMap<>();
        service.threadSumCalTask(RequestContext.get(), 62L, results);

        assertEquals("40", BusinessDataServiceHelper.loadSingle(62L, "epa_perfsumcaltask").getString("taskstatus"));
        assertTrue(results.get(62L).getErrorInfoList().isEmpty());
    }
}
