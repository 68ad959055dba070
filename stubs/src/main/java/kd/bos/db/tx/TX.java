/* Stand-in for the platform's transaction scope: hands out plain handles (the store does not roll back). */
package kd.bos.db.tx;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TX {
    private static final Log LOG = LogFactory.getLog(TX.class);

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    static void end(TXHandle handle) {
        if (handle.isRollback()) {
            LOG.warn("transaction marked for rollback; the in-memory store keeps what was written");
        }
    }
}
