package kd.opmc.epa.business.domain.scheme.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class AssessGroupDomainServiceTest {

    private static boolean isDefault(long group) {
        return BusinessDataServiceHelper.loadSingle(group, "epa_assessgroup").getBoolean("isdefault");
    }

    /** The chosen group becomes the scheme's default and the former default stops being one; other schemes keep theirs. */
    @Test
    public void changeDefaultGroup() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/scheme-setup.json").toURI()));

        new AssessGroupDomainService().changeDefaultGroup(81L, 60L);

        assertTrue(isDefault(81L));
        assertFalse(isDefault(80L));
        assertTrue(isDefault(82L));
    }
}
