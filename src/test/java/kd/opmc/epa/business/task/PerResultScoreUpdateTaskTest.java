package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class PerResultScoreUpdateTaskTest {

    private static final String DATA = "src/test/resources/data/g10-score-by-form.json";

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static void assertDecimal(String expected, DynamicObject record, String field) {
        assertEquals(field + " of " + record.getPkValue(), 0, new BigDecimal(expected).compareTo(record.getBigDecimal(field)));
    }

    @Test
    public void scoresAreRoundedToTheFormPrecisionAndBackedUp() throws Exception {
        TaskHost.loadData(Paths.get(DATA));

        TaskHost.run(PerResultScoreUpdateTask.class.getName(), Collections.emptyMap());

        // integrated result, form 10: two places, cut off
        DynamicObject result = load(1L, "epa_performanceresult");
        assertDecimal("87.45", result, "score");
        assertDecimal("87.456", result, "scorebak");
        // a historical result and a result already backed up stay as they were
        assertDecimal("87.456", load(2L, "epa_performanceresult"), "score");
        assertDecimal("90.123", load(3L, "epa_performanceresult"), "score");
        // the rounded result is pushed to the hrpi attachment table
        assertEquals(0, new BigDecimal("87.45").compareTo(
                JSON.parseObject(load(1L, "hrpi_perfresult").getString("data")).getBigDecimal("score")));
        assertNull(load(2L, "hrpi_perfresult"));

        // form 11: one place, half up; a zero score is neither rounded nor backed up
        DynamicObject object = load(100L, "epa_actevalobj");
        assertDecimal("80.3", object, "sop");
        assertDecimal("80.25", object, "presop");
        assertDecimal("81.3", object, "fsop");
        assertDecimal("81.34", object, "prefsop");
        assertDecimal("0", object, "cfsop");
        assertDecimal("0", object, "precfsop");
        DynamicObject cut = load(101L, "epa_actevalobj");
        assertDecimal("70.12", cut, "sop");
        assertDecimal("70.99", cut, "cfsop");
        assertDecimal("71.55", cut, "fsop");
        // every score already backed up: left alone
        assertDecimal("60.55", load(102L, "epa_actevalobj"), "sop");
    }

    @Test
    public void aFailingResultStepSkipsTheObjectStep() throws Exception {
        TaskHost.loadData(Paths.get(DATA));
        // the results' form has no rounding way, so their rounding fails
        DynamicObject form = load(10L, "epa_assessform");
        form.set("scaletype", "");
        SaveServiceHelper.save(new DynamicObject[] {form});

        TaskHost.run(PerResultScoreUpdateTask.class.getName(), Collections.emptyMap());

        assertDecimal("80.25", load(100L, "epa_actevalobj"), "sop");
        assertDecimal("0", load(100L, "epa_actevalobj"), "presop");
    }
}
