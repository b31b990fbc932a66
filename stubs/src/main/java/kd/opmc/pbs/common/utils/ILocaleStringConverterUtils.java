// Small working replacement of a sibling module.
package kd.opmc.pbs.common.utils;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class ILocaleStringConverterUtils {

    /** A LocaleString holding the same text as the given one (null for null). */
    public static LocaleString ormLocaleStringToLocaleString(ILocaleString value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return LocaleString.fromMap((LocaleString) value);
        }
        return new LocaleString(value.getLocaleValue());
    }

    /** A LocaleString holding the texts of the ORM's localized value (null for null). */
    public static LocaleString getLocaleString(OrmLocaleValue value) {
        return value == null ? null : LocaleString.fromMap(value);
    }
}
