/*
 * Stand-in for the platform's base-data service. An entity is under base-data control when its
 * metadata has a control-strategy field ("ctrlstrategy"); its records belong to the org in the
 * entity's main-org field (metadata "mainOrg"). The records an org may use are those of that
 * org; records without an org are shared by all orgs. getBaseDataFilter(String, Long) is the
 * remote "IBaseDataService" call handed on by kd.bos.servicehelper.DispatchServiceHelper.
 */
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    private static final String CTRL_STRATEGY_FIELD = "ctrlstrategy";

    private BaseDataServiceHelper() {
    }

    public static boolean checkBaseDataCtrl(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperty(CTRL_STRATEGY_FIELD) != null;
    }

    /**
     * The filter of the entity's records the orgs may use: those of the orgs, and with
     * includeShared also those without an org. An entity without a main-org field is not
     * divided by org, so all its records pass.
     */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeShared) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String orgField = type.getMainOrg();
        if (orgField == null || orgField.trim().isEmpty()) {
            return new QFilter("id", "is not null", null);
        }
        QFilter filter = new QFilter(orgField, "in", orgIds);
        if (includeShared) {
            filter.or(new QFilter(orgField, "is null", null));
        }
        return filter;
    }

    /** The filter of the entity's records the org may use, shared ones included. */
    public static QFilter getBaseDataFilter(String entityNumber, Long useOrgId) {
        return getBaseDataFilter(entityNumber, Collections.singletonList(useOrgId), true);
    }
}
