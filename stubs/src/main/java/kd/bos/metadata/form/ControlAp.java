// Plain stand-in of the host platform: the designer metadata of a control (a plain bean);
// createControl gives its properties as the map the client would be sent.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T extends ControlAp<?>> {

    private String id;
    private String key;
    private LocaleString name;
    private String lock;
    private String visible;
    private LocaleString width;
    private LocaleString ctlTips;
    private Style style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public LocaleString getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(LocaleString ctlTips) {
        this.ctlTips = ctlTips;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The control as the client would get it: its properties by name. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("name", name);
        control.put("lock", lock);
        control.put("visible", visible);
        control.put("width", width);
        control.put("ctlTips", ctlTips);
        control.put("style", style);
        return control;
    }
}
