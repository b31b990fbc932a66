// Small working replacement of a sibling module.
package kd.hr.hies.api;

public class HRImExptTaskServiceHelper {
}
