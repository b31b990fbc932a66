// Small working replacement of a sibling module.
package kd.hr.hbp.common.cache;

public class IHRAppCache {
}
