// Plain stand-in of the host platform: a localized text, answered as given.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {

    private final String text;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
    }

    /** The text, answered as given like ResManager. */
    public String loadKDString() {
        return text;
    }
}
