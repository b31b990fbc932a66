// Small working replacement of a sibling module: the event of the evaluation page render extension
// point, carrying the entry grid just built so an extension plugin may change it.
package kd.sdk.opmc.epa.business.extpoint.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.form.control.EntryAp;

public class AfterCreateEvalEntryApEventArgs {

    private LoadCustomControlMetasArgs loadCustomControlMetasArgs;
    private EntryAp entryAp;
    private Long areaReg;
    private DynamicObject formConf;

    public void setLoadCustomControlMetasArgs(LoadCustomControlMetasArgs loadCustomControlMetasArgs) {
        this.loadCustomControlMetasArgs = loadCustomControlMetasArgs;
    }

    public void setEntryAp(EntryAp entryAp) {
        this.entryAp = entryAp;
    }

    public void setAreaReg(Long areaReg) {
        this.areaReg = areaReg;
    }

    public void setFormConf(DynamicObject formConf) {
        this.formConf = formConf;
    }
}
