/*
 * Tests how AssessRuleDomainService creates default area configurations and copies and updates
 * them, using scheme-setup.json reloaded before each test. Each default-config method returns a
 * primary key; the test loads that record and compares the field numbers of its entry rows in
 * stored order. The field list depends on the score calculation way and the evaluation way. The
 * copy test checks that a copy is a separate record, so an update to it leaves the source as it
 * was.
 */
package kd.opmc.epa.business.domain.assessrule.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import standin.TaskHost;

public class AssessRuleDomainServiceTest {

    /**
     * JUnit 4 makes a new test class instance for each test method, so each test gets its own
     * service object.
     */
    private final AssessRuleDomainService service = new AssessRuleDomainService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/scheme-setup.json").toURI()));
    }

    /**
     * Collects areafield.number from each entryentity row in stored order, so the assertions check
     * both the order and the contents of the fields.
     */
    private static List<String> fieldNumbers(DynamicObject conf) {
        return conf.getDynamicObjectCollection("entryentity").stream()
            .map(row -> row.getString("areafield.number")).collect(Collectors.toList());
    }

    /** Default area configs get the registry's default fields plus those the scoring and evaluation way need. */
    @Test
    public void defaultConfigs() {
        DynamicObject form = BusinessDataServiceHelper.loadSingle(210L, "epa_assessform");

        // The WEIGHT way puts weight between the name and evalscore; the SUM way below drops
        // weight and appends indctrscore.
        DynamicObject weighted = BusinessDataServiceHelper.loadSingle(
            service.getDefaultNormalConf(form, "指标区", ScoreCalcWayEnum.WEIGHT, EvalWayEnum.SCORE), "epa_normalconf");
        assertEquals(Arrays.asList("indctrname", "weight", "evalscore"), fieldNumbers(weighted));
        assertEquals("指标区", weighted.getString("areacustname"));
        // Both configs built from form 210, this one and the plus-minus one at the end, carry
        // score system 900.
        assertEquals(900L, weighted.getLong("scoresystem.id"));
        // The first entry row is marked with showarea "1".
        assertEquals("1", weighted.getDynamicObjectCollection("entryentity").get(0).getString("showarea"));
        DynamicObject summed = BusinessDataServiceHelper.loadSingle(
            service.getDefaultNormalConf(form, "指标区", ScoreCalcWayEnum.SUM, EvalWayEnum.SCORE), "epa_normalconf");
        assertEquals(Arrays.asList("indctrname", "evalscore", "indctrscore"), fieldNumbers(summed));

        // The boolean and the evaluation way together choose the first field: false with SCORE
        // gives ose, true with LEVEL gives ole, each followed by eval.
        DynamicObject sum = BusinessDataServiceHelper.loadSingle(service.getDefaultSumConf(false, EvalWayEnum.SCORE), "epa_sumconf");
        assertEquals(Arrays.asList("ose", "eval"), fieldNumbers(sum));
        assertEquals("汇总区", sum.getString("areacustname"));
        DynamicObject level = BusinessDataServiceHelper.loadSingle(service.getDefaultSumConf(true, EvalWayEnum.LEVEL), "epa_sumconf");
        assertEquals(Arrays.asList("ole", "eval"), fieldNumbers(level));

        // The employee-info default takes no form; its rows are numbered from 1, so the second row
        // has seq 2.
        DynamicObject emp = BusinessDataServiceHelper.loadSingle(service.getDefaultEmpInfoConf(), "epa_empinfoconf");
        assertEquals(Arrays.asList("name", "adminorg"), fieldNumbers(emp));
        assertEquals(2, emp.getDynamicObjectCollection("entryentity").get(1).getInt("seq"));

        DynamicObject plus = BusinessDataServiceHelper.loadSingle(service.getDefaultPlusMinusConf(form, "加减分区"), "epa_plusminusconf");
        assertEquals(Arrays.asList("plusevalscore"), fieldNumbers(plus));
        assertEquals(900L, plus.getLong("scoresystem.id"));
    }

    /** A copied config is a new record with the source's values and fields; an update is stored. */
    @Test
    public void copyAndUpdateConfigs() {
        DynamicObject form = BusinessDataServiceHelper.loadSingle(210L, "epa_assessform");
        Long source = service.getDefaultNormalConf(form, "指标区", ScoreCalcWayEnum.WEIGHT, EvalWayEnum.SCORE);

        // copyNormalConfigByPk returns the key of the new record, which must differ from the
        // source key.
        Long copy = service.copyNormalConfigByPk(source);

        assertNotEquals(source, copy);
        DynamicObject copied = service.queryNormalConfigByPk(copy);
        assertEquals("指标区", copied.getString("areacustname"));
        assertEquals(Arrays.asList("indctrname", "weight", "evalscore"), fieldNumbers(copied));
        // The source keeps its three fields after copying.
        assertEquals(3, fieldNumbers(service.queryNormalConfigByPk(source)).size());

        copied.set("weight", new BigDecimal("40"));
        service.updateNormalConfig(new DynamicObject[] {copied});
        // The copy's weight of 40 is stored while the source's weight stays zero, so the two
        // records share no values.
        assertEquals(0, new BigDecimal("40").compareTo(service.queryNormalConfigByPk(copy).getBigDecimal("weight")));
        assertEquals(0, BigDecimal.ZERO.compareTo(service.queryNormalConfigByPk(source).getBigDecimal("weight")));

        // This overload takes only the area name, unlike the form-based call in the first test.
        Long plus = service.getDefaultPlusMinusConf("加减分区");
        DynamicObject plusCopy = service.queryPlusMinusConfigByPk(service.copyPlusMinusConfigByPk(plus));
        assertEquals("加减分区", plusCopy.getString("areacustname"));
        plusCopy.set("pluslimit", new BigDecimal("10"));
        service.updatePlusMinusConfig(plusCopy);
        // The plus-minus copy is reloaded by its id, so the check reads the stored pluslimit
        // rather than the object in memory.
        assertEquals(0, new BigDecimal("10").compareTo(service.queryPlusMinusConfigByPk(plusCopy.getLong("id")).getBigDecimal("pluslimit")));
    }
}
