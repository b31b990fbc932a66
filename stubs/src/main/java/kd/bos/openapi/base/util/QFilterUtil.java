// Plain stand-in of the host platform: filter helpers.
package kd.bos.openapi.base.util;

import kd.bos.orm.query.QFilter;

public class QFilterUtil {

    /** A filter made like a QFilter. */
    public static class Filter extends QFilter {

        private static final long serialVersionUID = 1L;

        public Filter(String property, String cp, Object value) {
            super(property, cp, value);
        }
    }
}
