/*
 * Row error log of one indicator import: the messages of every failing Excel row, grouped by sheet
 * name and then by row number. A bill whose row range contains a logged row is not saved. Written by
 * validators and save tasks on several threads at once.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 导入日志
 */
public class ImportLog {

    private final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>(8);

    /**
     * Logs a message for an Excel row of a bill. A row number outside the bill's range (for example
     * 0 when a row carries no number) is logged against the bill's first row, so the bill is still
     * recognised as failed.
     *
     * @param sheetName  工作表名称
     * @param startIndex 单据起始行
     * @param endIndex   单据结束行
     * @param rowIndex   出错行
     * @param message    错误信息
     */
    public void writeRowLog(String sheetName, int startIndex, int endIndex, int rowIndex, String message) {
        int row = rowIndex < startIndex || rowIndex > endIndex ? startIndex : rowIndex;
        rowErrors.computeIfAbsent(sheetName, key -> new ConcurrentHashMap<>(16))
                .computeIfAbsent(row, key -> new ImportRowErrorLog())
                .addMessage(message);
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }
}
