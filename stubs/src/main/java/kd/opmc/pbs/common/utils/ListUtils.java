// Small working replacement of a sibling module.
package kd.opmc.pbs.common.utils;

public class ListUtils {
}
