/*
 * Stand-in for the HR platform's history model, over the store. A business object keeps one
 * current record, whose id is the business object id ("boid"), and one version record per saved
 * version (its own id, the same boid). Saving a version:
 *   - the business object is the record's boid, else its id, else a new id;
 *   - the current record is written with id = boid, "iscurrentversion" set, "datastatus" "1"
 *     when empty, "hisversion" the version number ("V0001", "V0002", ...) and "sourcevid"
 *     pointing at the new version record;
 *   - the version record is a copy of it (entry rows too) with a new id, "iscurrentversion"
 *     cleared and "sourcevid" its own id;
 *   - on the time line (SAVE_VERSION through hisVersionChange) a version without "bsed" takes
 *     effect today (it must name "bsed" when it is not effective immediately), and earlier
 *     versions still open on that day end ("bsled") the day before.
 * Fields the entity's metadata lacks are left out; an entity without "boid" keeps no versions,
 * only its records. With atomicTrans every record is checked before any is saved.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import standin.DataStore;

public class HisModelController {
    private static final HisModelController INSTANCE = new HisModelController();

    private HisModelController() {
    }

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /** Saves the records as new versions; SAVE_VERSION keeps the time line, NO_TIME_SAVE_VERSION does not. */
    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo param) {
        return change(param, EnumHisOperateType.SAVE_VERSION.getType().equals(param.getOperateType()));
    }

    /** Saves the records as new versions without a time line. */
    public HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo param) {
        return change(param, false);
    }

    private synchronized HisResponse<VersionChangeRespData> change(HisVersionParamBo param, boolean timeLine) {
        String entity = param.getEntityNumber();
        if (entity == null || entity.trim().isEmpty()) {
            throw new KDBizException("history model: no entity number");
        }
        if (!EnumHisOperateType.SAVE_VERSION.getType().equals(param.getOperateType())
                && !EnumHisOperateType.NO_TIME_SAVE_VERSION.getType().equals(param.getOperateType())) {
            throw new KDBizException("history model: unknown operate type " + param.getOperateType());
        }
        DynamicObject[] records = param.getHisDyns() == null ? new DynamicObject[0] : param.getHisDyns();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject record : records) {
            if (!entity.equals(record.getDataEntityType().getName())) {
                throw new KDBizException("history model: a record of " + record.getDataEntityType().getName()
                        + " is no record of " + entity);
            }
            if (timeLine && !param.isEffImmediately() && has(type, "bsed") && record.getDate("bsed") == null) {
                throw new KDBizException("history model: a version not effective immediately needs its effective date (bsed)");
            }
        }
        List<DynamicObject> pending = new ArrayList<>();
        for (DynamicObject record : records) {
            List<DynamicObject> toSave = newVersion(entity, type, record, timeLine);
            if (param.isAtomicTrans()) {
                pending.addAll(toSave);
            } else {
                DataStore.get().save(toSave.toArray(new DynamicObject[0]));
            }
        }
        DataStore.get().save(pending.toArray(new DynamicObject[0]));
        return new HisResponse<>(EnumResponseCode.SUCCESS.getCode(), new VersionChangeRespData(records));
    }

    /** Makes the record the current one of its business object; returns what to save. */
    private static List<DynamicObject> newVersion(String entity, DynamicObjectType type, DynamicObject record, boolean timeLine) {
        List<DynamicObject> toSave = new ArrayList<>(3);
        if (!has(type, "boid")) {
            toSave.add(record);
            return toSave;
        }
        long boId = record.getLong("boid");
        if (boId == 0L) {
            boId = toLong(record.getPkValue());
        }
        if (boId == 0L) {
            boId = ID.genLongId();
        }
        record.set("id", boId);
        record.set("boid", boId);
        QFilter versionsOfObject = new QFilter("boid", "=", boId).and(new QFilter("id", "!=", boId));
        DynamicObject[] earlier = DataStore.get().load(entity, new QFilter[] {versionsOfObject}, null, -1);
        if (has(type, "hisversion")) {
            record.set("hisversion", String.format("V%04d", earlier.length + 1));
        }
        if (has(type, "datastatus") && isBlank(record.get("datastatus"))) {
            record.set("datastatus", "1");
        }
        if (timeLine && has(type, "bsed")) {
            if (record.getDate("bsed") == null) {
                record.set("bsed", today());
            }
            if (has(type, "bsled")) {
                Date dayBefore = addDays(record.getDate("bsed"), -1);
                for (DynamicObject version : earlier) {
                    Date end = version.getDate("bsled");
                    if (end == null || !end.before(record.getDate("bsed"))) {
                        version.set("bsled", dayBefore);
                        toSave.add(version);
                    }
                }
            }
        }
        setFlag(type, record, "iscurrentversion", true);
        long versionId = ID.genLongId();
        if (has(type, "sourcevid")) {
            record.set("sourcevid", versionId);
        }
        DynamicObject version = record.copy(true, false);
        version.set("id", versionId);
        setFlag(type, version, "iscurrentversion", false);
        toSave.add(version);
        toSave.add(record);
        return toSave;
    }

    private static boolean has(DynamicObjectType type, String field) {
        return type.getProperty(field) != null;
    }

    private static void setFlag(DynamicObjectType type, DynamicObject record, String field, boolean on) {
        if (has(type, field)) {
            record.set(field, type.getProperty(field) instanceof BooleanProp ? (Object) on : (on ? "1" : "0"));
        }
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static Date today() {
        return addDays(new Date(), 0);
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
