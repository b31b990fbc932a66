// Plain stand-in of the host platform: a text field with its length limits (0 for none).
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private final int minLenth;

    private final int maxLenth;

    public TextProp(String name, String displayName, int minLenth, int maxLenth) {
        super(name, displayName);
        this.minLenth = minLenth;
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
