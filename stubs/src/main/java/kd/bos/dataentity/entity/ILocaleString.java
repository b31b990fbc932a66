// Plain stand-in of the host platform: a text with per-language values.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    String getLocaleValue_zh_CN();

    void setLocaleValue(String value);
}
