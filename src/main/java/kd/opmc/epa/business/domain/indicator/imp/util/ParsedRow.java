/*
 * One row of a sheet as the streaming reader parsed it: its 0-based row number and the text of its
 * non-empty cells by 0-based column index, in column order.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * 解析行
 */
public class ParsedRow {

    private final int rowNum;

    private final Map<Integer, String> data = new TreeMap<>();

    public ParsedRow(int rowNum) {
        this.rowNum = rowNum;
    }

    public int getRowNum() {
        return rowNum;
    }

    /**
     * The text of the cell in the column, or null when the cell is empty.
     */
    public String get(int column) {
        return data.get(column);
    }

    public Map<Integer, String> getData() {
        return data;
    }

    public void put(int column, String value) {
        data.put(column, value);
    }
}
