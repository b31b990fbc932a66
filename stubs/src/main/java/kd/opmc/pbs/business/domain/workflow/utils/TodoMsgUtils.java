// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.workflow.utils;

public class TodoMsgUtils {
}
