/* Stand-in for the platform's database facade: global id generation. */
package kd.bos.db;

import kd.bos.id.ID;

public class DB {
    private DB() {
    }

    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }
}
