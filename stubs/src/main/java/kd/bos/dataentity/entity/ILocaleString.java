// Plain stand-in of the host platform: a text with per-language values.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
