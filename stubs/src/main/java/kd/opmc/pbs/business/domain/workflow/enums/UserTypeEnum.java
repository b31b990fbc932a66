// Small working replacement of a sibling module: the kinds of users a workflow check looks at.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum UserTypeEnum {
    /** users of the platform ("bos_user") */
    PLATFORM_USER
}
