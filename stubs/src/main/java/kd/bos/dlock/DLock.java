/*
 * Stand-in for the platform's distributed lock, in-process: one lock per key for the whole
 * process. lock() waits while another holder has the key; close() gives the key back if this
 * holder has it. A holder is not reentrant across instances: a second DLock on the same key waits
 * even in the same thread.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class DLock implements AutoCloseable {
    private static final Map<String, Semaphore> KEYS = new ConcurrentHashMap<>();
    private final String key;
    private boolean held;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the key, waiting until its present holder gives it back. */
    public synchronized void lock() {
        if (held) {
            return;
        }
        KEYS.computeIfAbsent(key, k -> new Semaphore(1)).acquireUninterruptibly();
        held = true;
    }

    /** Gives the key back if this holder has it. */
    @Override
    public synchronized void close() {
        if (held) {
            held = false;
            KEYS.get(key).release();
        }
    }
}
