/* Stand-in for the platform's database service: id generation. */
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }
}
