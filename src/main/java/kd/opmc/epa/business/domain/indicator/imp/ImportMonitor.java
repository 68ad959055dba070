/*
 * Run statistics of one indicator import: how long each stage and each kind of task took (total,
 * count and longest call) and how many items each stage received. Stages report from several
 * threads; IndImportStart logs the summary when the import ends.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

/**
 * 导入监控
 */
public class ImportMonitor {

    private final Map<String, LongAdder> expenseTotal = new ConcurrentHashMap<>(16);

    private final Map<String, LongAdder> expenseCount = new ConcurrentHashMap<>(16);

    private final Map<String, LongAccumulator> expenseMax = new ConcurrentHashMap<>(16);

    /**
     * Names of the whole-stage timings (as opposed to per-task timings).
     */
    private final Map<String, Boolean> stageNames = new ConcurrentHashMap<>(8);

    private final Map<String, AtomicLong> otherData = new ConcurrentHashMap<>(8);

    /**
     * 记录耗时
     *
     * @param name    统计项
     * @param millis  耗时（毫秒）
     * @param isStage 是否为整个阶段的耗时
     */
    public void addExpenseStatistics(String name, long millis, boolean isStage) {
        expenseTotal.computeIfAbsent(name, key -> new LongAdder()).add(millis);
        expenseCount.computeIfAbsent(name, key -> new LongAdder()).increment();
        expenseMax.computeIfAbsent(name, key -> new LongAccumulator(Math::max, 0L)).accumulate(millis);
        if (isStage) {
            stageNames.put(name, Boolean.TRUE);
        }
    }

    /**
     * 记录数量
     */
    public void addOtherListData(String name, int count) {
        otherData.computeIfAbsent(name, key -> new AtomicLong()).addAndGet(count);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(256);
        for (Map.Entry<String, LongAdder> entry : new TreeMap<>(expenseTotal).entrySet()) {
            String name = entry.getKey();
            text.append(stageNames.containsKey(name) ? "stage " : "task ").append(name)
                    .append(": total=").append(entry.getValue().sum()).append("ms")
                    .append(", count=").append(expenseCount.get(name).sum())
                    .append(", max=").append(expenseMax.get(name).get()).append("ms; ");
        }
        for (Map.Entry<String, AtomicLong> entry : new TreeMap<>(otherData).entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue().get()).append("; ");
        }
        return text.toString();
    }
}
