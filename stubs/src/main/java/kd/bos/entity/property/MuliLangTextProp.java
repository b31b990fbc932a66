// Plain stand-in of the host platform: a multi-language text field.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp(String name, String displayName, int minLenth, int maxLenth) {
        super(name, displayName, minLenth, maxLenth);
    }
}
