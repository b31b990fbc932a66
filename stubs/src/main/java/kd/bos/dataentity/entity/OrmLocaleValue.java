// Plain stand-in of the host platform: the localized value of a multi-language field as the ORM holds it.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
