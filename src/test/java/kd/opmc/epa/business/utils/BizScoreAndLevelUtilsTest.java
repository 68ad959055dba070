package kd.opmc.epa.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class BizScoreAndLevelUtilsTest {

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/score-level.json").toURI()));
    }

    private static List<Long> levelIds(long node, long activity) {
        return BizScoreAndLevelUtils.getPerfLevelByNodeIdAndActivityId(node, activity).stream()
            .map(level -> level.getLong("id")).collect(Collectors.toList());
    }

    /** Evaluation takes the form's level, summary the workflow's (custom) or the form's, calibration the objects' levels. */
    @Test
    public void levelsPerNodeOfAnActivity() {
        assertEquals(Arrays.asList(950L), levelIds(4L, 100L));
        assertEquals(Arrays.asList(951L), levelIds(5L, 100L));
        assertEquals(Arrays.asList(952L, 953L), levelIds(6L, 100L));
        // level set "same as the form", and level exchange off
        assertEquals(Arrays.asList(950L), levelIds(5L, 101L));
        assertTrue(levelIds(5L, 102L).isEmpty());
        assertTrue(levelIds(4L, 999L).isEmpty());
    }

    /** All levels of an activity's nodes, each as a map of two of its entry fields. */
    @Test
    public void levelSeqToNameMapsOfAnActivity() {
        Map<Long, Map<String, String>> maps = BizScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(100L, "seq", "levelname");

        assertEquals(new HashSet<>(Arrays.asList(950L, 951L, 952L, 953L)), maps.keySet());
        assertEquals(Arrays.asList("1", "2", "3"), maps.get(950L).keySet().stream().collect(Collectors.toList()));
        assertEquals("良", maps.get(950L).get("2"));
        assertEquals("S", maps.get(953L).get("1"));

        DynamicObject level = BusinessDataServiceHelper.loadSingle(951L, "pbs_perflevel");
        assertEquals("不合格", BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(level, "seq", "levelname").get("2"));
        assertTrue(BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(null, "seq", "levelname").isEmpty());
    }

    /** The seq of the first score range holding the score; bounds strict (10) or inclusive (20). */
    @Test
    public void calculateLevelPicksTheRangeOfTheScore() {
        assertEquals("1", BizScoreAndLevelUtils.calculateLevel(900L, 950L, new BigDecimal("95")));
        assertEquals("1", BizScoreAndLevelUtils.calculateLevel(900L, 950L, new BigDecimal("90")));
        assertEquals("2", BizScoreAndLevelUtils.calculateLevel(900L, 950L, new BigDecimal("89.9")));
        assertEquals("2", BizScoreAndLevelUtils.calculateLevel(900L, 950L, new BigDecimal("60")));
        assertEquals("3", BizScoreAndLevelUtils.calculateLevel(900L, 950L, new BigDecimal("59")));
        // by the assess form's score system and level
        assertEquals("2", BizScoreAndLevelUtils.calculateLevel(200L, new BigDecimal("75")));
    }

    /** A score outside every range, a default mapping or a score system without mapping give no level. */
    @Test
    public void calculateLevelWithoutAMatchGivesNoLevel() {
        assertEquals("", BizScoreAndLevelUtils.calculateLevel(900L, 951L, new BigDecimal("50")));
        assertEquals("", BizScoreAndLevelUtils.calculateLevel(900L, 951L, new BigDecimal("100.5")));
        assertEquals("", BizScoreAndLevelUtils.calculateLevel(901L, 950L, new BigDecimal("95")));
        assertEquals("", BizScoreAndLevelUtils.calculateLevel(999L, 950L, new BigDecimal("95")));
    }
}
