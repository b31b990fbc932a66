/*
 * Assessment nodes (epa_passessnode) the preset dynamic permission fills without a flow of their
 * own: result confirmation and the completion check. getValue gives the node id, the same ids as
 * PassNodeConstants.
 *
 * Values: result confirmation is PassNodeConstants.CONFIRM_PERFRESULT (8); the code leaves the
 * completion check open and 9, the next free node id, is chosen.
 */
package kd.opmc.epa.common.enums.per;

import kd.opmc.epa.common.constants.PassNodeConstants;

public enum PassessNodeEnum {
    RESULT_CONFIRMATION(PassNodeConstants.CONFIRM_PERFRESULT),
    COMPLETE_CHECK(9L),
    ;

    private final Long value;

    PassessNodeEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
