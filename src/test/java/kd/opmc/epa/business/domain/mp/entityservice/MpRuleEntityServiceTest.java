/*
 * Tests MpRuleEntityService: saveByVo builds an epa_mprule record with entry rows from an
 * MpRuleSetVO and removes the rule whose id is passed, while queryOne loads a rule by id and gives
 * null once it is gone. The final count through DataStore shows that an id of 0 removes nothing.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import standin.DataStore;
import standin.TaskHost;

public class MpRuleEntityServiceTest {

    /**
     * Builds one rule entry; the weight is parsed exactly from a string, and the calc item may be
     * null.
     */
    private static MpRuleSetEntryVO entry(String timetag, String weight, Long calcItem) {
        MpRuleSetEntryVO entry = new MpRuleSetEntryVO();
        entry.setTimetag(timetag);
        entry.setWeight(new BigDecimal(weight));
        entry.setCalcitem(calcItem);
        return entry;
    }

    /** A rule is saved from the VO (long time tags cut to 8 characters); a given rule id is replaced. */
    @Test
    public void saveByVo() {
        // Seeds rule 50 so the save can be shown to remove it.
        TaskHost.loadDataText("{\"epa_mprule\": [{\"id\": 50, \"name\": \"旧规则\"}]}");
        MpRuleSetVO vo = new MpRuleSetVO();
        vo.setMpmode("1");
        vo.setErdealrule("2");
        vo.setMpformula("Q1*40%+Q2*60%");
        vo.setMpformulaForSave("{Q1}*0.4+{Q2}*0.6");
        // "2024Q2-extra" has 12 characters and is stored as its first 8, "2024Q2-e"; the second
        // entry has no calc item.
        vo.setEntryentities(Arrays.asList(entry("2024Q1", "40", 7L), entry("2024Q2-extra", "60", null)));
        MpRuleEntityService service = new MpRuleEntityService();

        DynamicObject saved = service.saveByVo(vo, 50L);

        // Rule 50 is gone and the saved rule has a new id.
        assertNull(service.queryOne(50L));
        DynamicObject rule = service.queryOne(saved.getLong("id"));
        // The display formula becomes the rule's name, while mpformula holds the form used for
        // saving.
        assertEquals("Q1*40%+Q2*60%", rule.getString("name"));
        assertEquals("{Q1}*0.4+{Q2}*0.6", rule.getString("mpformula"));
        assertEquals("1", rule.getString("mpmode"));
        DynamicObjectCollection rows = rule.getDynamicObjectCollection("entryentity");
        assertEquals("2024Q1", rows.get(0).getString("timetag"));
        assertEquals(7L, rows.get(0).getLong("calcitem"));
        assertEquals("2024Q2-e", rows.get(1).getString("timetag"));
        assertEquals(0, new BigDecimal("60").compareTo(rows.get(1).getBigDecimal("weight")));

        // With id 0 nothing is removed, so this second save adds a rule: two in all.
        service.saveByVo(vo, 0L);
        assertEquals(2, DataStore.get().count("epa_mprule", null));
    }
}
