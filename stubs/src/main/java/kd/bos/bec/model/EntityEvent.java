// Plain stand-in of the host platform: a business event about saved or deleted rows of an entity.
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {

    private static final long serialVersionUID = 1L;

    private List<String> businesskeys = new ArrayList<>();

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }
}
