/*
 * Stand-in for the platform's cached loader of referenced base data. The stand-in's store reads
 * every reference fresh, so there is no reference cache to bypass: the switch is only recorded for
 * the calling thread.
 */
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {
    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private CachedLoadReferenceObjectManager() {
    }

    /** Turns the reference cache off (true) or on for the calling thread. */
    public static void disableRefBasedataCache(boolean disable) {
        DISABLED.set(disable);
    }
}
