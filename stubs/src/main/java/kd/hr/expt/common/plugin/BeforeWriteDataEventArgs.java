/* Stand-in for the HR export service's event before rows are written: the export's extra parameters (JSON text). */
package kd.hr.expt.common.plugin;

public class BeforeWriteDataEventArgs {
    private final String extParams;

    public BeforeWriteDataEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }
}
