// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.assessnode.enums;

public class NodeTabMapEnum {
}
