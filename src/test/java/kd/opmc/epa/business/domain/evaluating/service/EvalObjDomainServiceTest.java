/*
 * Tests EvalObjDomainService.writeEvalResult, which takes a map of field values for one evaluation
 * object and reports the outcome in a result map. The first test writes an external score with its
 * score system and checks the stored object 1000. The second checks the refusals, which come back
 * under "msg", and that nothing was written.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class EvalObjDomainServiceTest {

    private static void load() throws Exception {
        // Uses the same data file as the score import tests; it holds evaluation object 1000.
        TaskHost.loadData(Paths.get(EvalObjDomainServiceTest.class.getResource("/data/indicator-score-import.json").toURI()));
    }

    @Test
    public void externalScoreBecomesTheFinalScoreOfTheObject() throws Exception {
        load();
        Map<String, Object> param = new HashMap<>();
        param.put("id", 1000L);
        param.put("csop", new BigDecimal("86.5"));
        param.put("fsopscoresystem", 300L);
        // A key that is not a field of the object does not make the call fail.
        param.put("unknownfield", "ignored");

        Map<String, Object> result = new EvalObjDomainService().writeEvalResult(param);

        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(1000L, "epa_actevalobj");
        assertEquals(0, new BigDecimal("86.5").compareTo(obj.getBigDecimal("csop")));
        // The csop value of 86.5 is also stored as fsop.
        assertEquals(0, new BigDecimal("86.5").compareTo(obj.getBigDecimal("fsop")));
        assertEquals(300L, obj.getLong("fsopscoresystem.id"));
    }

    @Test
    public void scoreWithoutScoreSystemOrUnknownObjectIsRefused() throws Exception {
        load();
        EvalObjDomainService service = new EvalObjDomainService();
        Map<String, Object> noSystem = new HashMap<>();
        noSystem.put("id", 1000L);
        noSystem.put("sop", new BigDecimal("70"));
        Map<String, Object> unknown = new HashMap<>();
        unknown.put("id", 999L);
        unknown.put("sop", new BigDecimal("70"));
        unknown.put("fsopscoresystem", 300L);

        // A score without fsopscoresystem is refused, and so is an id with no object, even when
        // both keys are there.
        assertEquals("sop and fsopscoresystem is must input.", service.writeEvalResult(noSystem).get("msg"));
        assertEquals("id:999 is not exist evalobj.", service.writeEvalResult(unknown).get("msg"));
        // sop of object 1000 is still zero after both refused calls.
        assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(1000L, "epa_actevalobj").getBigDecimal("sop")));
    }
}
