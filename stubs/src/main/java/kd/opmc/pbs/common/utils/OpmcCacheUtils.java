// Small working replacement of a sibling module: names of the cache regions of the suite's modules.
package kd.opmc.pbs.common.utils;

public class OpmcCacheUtils {

    /** The region name of the performance-appraisal module's cache ("epa_" + key; the project's code leaves the form open). */
    public static String getEPACacheKey(String key) {
        return "epa_" + key;
    }
}
