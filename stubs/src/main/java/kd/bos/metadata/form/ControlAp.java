// Plain stand-in of the host platform: the designer metadata of a control, known by its key.
package kd.bos.metadata.form;

public class ControlAp<T extends ControlAp<?>> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
