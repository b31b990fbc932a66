// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.flowscan.enums;

public class TaskStatusEnum {
}
