/*
 * Stand-in for the platform's transaction handle. The in-memory store has no rollback; a handle
 * records whether the caller marked it for rollback.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.end(this);
    }
}
