// Plain stand-in of the host platform: the tip shown beside a field (a plain bean).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private LocaleString title;
    private String triggerType;
    private Boolean showIcon;
    private String place;
    private String billno;
    private String type;

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public void setType(String type) {
        this.type = type;
    }
}
