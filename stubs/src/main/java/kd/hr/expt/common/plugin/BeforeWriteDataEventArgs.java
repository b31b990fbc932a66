// Small working replacement of a sibling module: the event before export rows are written, carrying the export's extra parameters (JSON).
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
