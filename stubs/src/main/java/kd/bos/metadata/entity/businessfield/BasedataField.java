// Plain stand-in of the host platform: a basedata field and the entity it refers to (a plain bean).
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataField> {

    private String baseEntityNumber;
    private String baseEntityId;
    private boolean viewDetail;

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }
}
