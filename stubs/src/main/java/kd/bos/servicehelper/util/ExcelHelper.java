/* Stand-in for the platform's Excel helper: compares POI cell types. */
package kd.bos.servicehelper.util;

import org.apache.poi.ss.usermodel.CellType;

public class ExcelHelper {
    private ExcelHelper() {
    }

    public static boolean cellEqual(CellType cellType, CellType expected) {
        return cellType == expected;
    }
}
