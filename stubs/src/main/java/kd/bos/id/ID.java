/* Stand-in for the platform's id generator: increasing long ids, above every id the store has seen. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong LAST = new AtomicLong(1_000_000L);

    private ID() {
    }

    public static long genLongId() {
        return LAST.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    /** Makes sure no later id repeats one that is already in use. */
    public static void observe(long usedId) {
        LAST.accumulateAndGet(usedId, Math::max);
    }
}
