/* Stand-in for the HR platform's export column: the key a row's value is read under and the column title. */
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private final String key;
    private final String name;

    public HRExportHeadObject(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
