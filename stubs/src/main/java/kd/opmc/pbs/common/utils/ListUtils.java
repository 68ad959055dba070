/* Stand-in for the performance-base module's list helper: work on a list in batches. */
package kd.opmc.pbs.common.utils;

import java.util.List;
import java.util.function.Consumer;

public final class ListUtils {

    private ListUtils() {
    }

    /** Hands the list to the action in consecutive sublists of at most batchSize elements. */
    public static <T> void excute(List<T> list, int batchSize, Consumer<List<T>> action) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int size = Math.max(1, batchSize);
        for (int start = 0; start < list.size(); start += size) {
            action.accept(list.subList(start, Math.min(start + size, list.size())));
        }
    }
}
