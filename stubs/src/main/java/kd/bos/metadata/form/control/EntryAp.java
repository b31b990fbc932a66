// Plain stand-in of the host platform: the designer metadata of an entry grid and its columns (a
// plain bean); createControl gives the columns as the maps of their controls.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {

    private final List<ControlAp<?>> items = new ArrayList<>();
    private boolean showSeq;
    private boolean showSelChexkbox;
    private boolean multi;
    private boolean autoRowHeight;
    private int orderAndFilter;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setAutoRowHeight(boolean autoRowHeight) {
        this.autoRowHeight = autoRowHeight;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("columns", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        control.put("showSeq", showSeq);
        control.put("selchexkbox", showSelChexkbox);
        control.put("multi", multi);
        control.put("autoRowHeight", autoRowHeight);
        control.put("orderAndFilter", orderAndFilter);
        return control;
    }
}
