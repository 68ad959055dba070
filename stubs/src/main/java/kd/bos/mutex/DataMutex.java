/*
 * Stand-in for the platform's data mutex (network control), in-process: at most one lock per
 * record (entity, record id) and mutex group; the default group is "default_netctrl". A lock
 * records its holder; a second user is refused while the first holds it, the holder itself may
 * take it again. The lock info read back is a map with "userid", "entitykey", "dataobjid",
 * "groupid", "operationkey" and "locktime" (all strings).
 */
package kd.bos.mutex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex {
    /** The group of the operations that exclude each other by default. */
    public static final String DEFAULT_GROUP = "default_netctrl";
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String lockKey(String entityKey, String dataObjId, String groupId) {
        return entityKey + '|' + dataObjId + '|' + groupId;
    }

    /**
     * Locks the record for the operation in the default group for the current user. False when
     * another user holds the lock.
     */
    public boolean require(String entityKey, String dataObjId, String operationKey) {
        String user = RequestContext.get().getUserId();
        Map<String, String> info = new HashMap<>();
        info.put("userid", user);
        info.put("entitykey", entityKey);
        info.put("dataobjid", dataObjId);
        info.put("groupid", DEFAULT_GROUP);
        info.put("operationkey", operationKey);
        info.put("locktime", String.valueOf(System.currentTimeMillis()));
        Map<String, String> holder = LOCKS.merge(lockKey(entityKey, dataObjId, DEFAULT_GROUP),
                Collections.unmodifiableMap(info), (present, mine) -> user.equals(present.get("userid")) ? mine : present);
        return user.equals(holder.get("userid"));
    }

    /** Releases the record's lock taken for the operation, whoever holds it. */
    public boolean release(String entityKey, String dataObjId, String operationKey) {
        String key = lockKey(entityKey, dataObjId, DEFAULT_GROUP);
        Map<String, String> info = LOCKS.get(key);
        return info != null && operationKey.equals(info.get("operationkey")) && LOCKS.remove(key, info);
    }

    /** The lock on the record in the group, or null when it is not locked. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return LOCKS.get(lockKey(entityKey, dataObjId, groupId));
    }
}
