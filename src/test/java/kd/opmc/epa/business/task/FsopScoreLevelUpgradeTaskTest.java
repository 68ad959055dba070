package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class FsopScoreLevelUpgradeTaskTest {

    private static long node(long recordId) {
        return BusinessDataServiceHelper.loadSingle(recordId, "epa_objsetscorerecord").getLong("assessnode.id");
    }

    @Test
    public void objectsGetTheFormScoreSystemAndLevelAndOldRecordsANode() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g10-fsop-upgrade.json"));

        TaskHost.run(FsopScoreLevelUpgradeTask.class.getName(), Collections.emptyMap());

        // no score system nor level yet: both from the form of the activity's execute scheme
        DynamicObject upgraded = BusinessDataServiceHelper.loadSingle(100L, "epa_actevalobj");
        assertEquals(90L, upgraded.getLong("fsopscoresystem.id"));
        assertEquals(90L, upgraded.getLong("cfsopscoresystem.id"));
        assertEquals(80L, upgraded.getLong("floplevel.id"));
        assertEquals(80L, upgraded.getLong("cfloplevel.id"));
        // a score system already set: not an upgrade row
        DynamicObject kept = BusinessDataServiceHelper.loadSingle(101L, "epa_actevalobj");
        assertEquals(91L, kept.getLong("fsopscoresystem.id"));
        assertEquals(0L, kept.getLong("floplevel.id"));

        // scored before the object's confirmation record: evaluation node
        assertEquals(4L, node(11L));
        // scored after it: confirmation node
        assertEquals(8L, node(12L));
        // no confirmation record: evaluation node
        assertEquals(4L, node(13L));
        // a record with a node keeps it
        assertEquals(6L, node(14L));
    }
}
