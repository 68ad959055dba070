/*
 * Stand-in for the platform's form-side mutex helper: releases the network-control lock a form
 * operation took on a record, through the in-process data mutex (kd.bos.mutex.DataMutex).
 */
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;

public class MutexHelper {
    private MutexHelper() {
    }

    /** Releases the lock on the record taken for the operation; false when there was none. */
    public static boolean release(String entityKey, String operationKey, String dataObjId) {
        return DataMutex.create().release(entityKey, dataObjId, operationKey);
    }
}
