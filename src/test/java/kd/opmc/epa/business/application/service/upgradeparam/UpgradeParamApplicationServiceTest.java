/*
 * Loads two epa_upgradeparam rows, numbered dynperm and perffile-r1, and checks that
 * getUpgradeParam on the UpgradeParamApplicationService singleton returns the dynperm row, which
 * is also the first, with its own id and its isupgrade value "1".
 */
package kd.opmc.epa.business.application.service.upgradeparam;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.TaskHost;

public class UpgradeParamApplicationServiceTest {

    @Test
    public void theParameterOfTheDynamicPermissionUpgradeIsRead() {
        TaskHost.loadDataText("{\"epa_upgradeparam\": ["
                + "{\"id\": 1972597508609672192, \"number\": \"dynperm\", \"isupgrade\": \"1\"},"
                + "{\"id\": 2147113246103056384, \"number\": \"perffile-r1\", \"isupgrade\": \"0\"}]}");

        DynamicObject param = UpgradeParamApplicationService.getInstance().getUpgradeParam();

        assertEquals(1972597508609672192L, param.getLong("id"));
        assertEquals("1", param.getString("isupgrade"));
    }
}
