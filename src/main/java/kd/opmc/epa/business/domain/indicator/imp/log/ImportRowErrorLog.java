/*
 * The errors found in one Excel row of an import sheet; ImportLog keeps one per sheet and row.
 * Validators on several threads may add messages to the same row at once.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 导入行错误日志
 */
public class ImportRowErrorLog {

    private final CopyOnWriteArrayList<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Adds a message; the same message is kept once per row.
     */
    public void addMessage(String message) {
        if (message != null && !message.isEmpty()) {
            messages.addIfAbsent(message);
        }
    }

    public List<String> getMessages() {
        return new ArrayList<>(messages);
    }
}
