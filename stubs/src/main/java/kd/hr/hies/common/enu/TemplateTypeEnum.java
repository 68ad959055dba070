/* Stand-in for the HR import/export service's template types: an export template or an import template. */
package kd.hr.hies.common.enu;

public enum TemplateTypeEnum {
    EXPT("EXPT"),
    IMPT("IMPT");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
