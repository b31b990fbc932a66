/*
 * Area-field numbers that the indicator import template and the print of an evaluation object
 * leave out, one list per indicator area (normal, plus/minus, attachment). They are the fields an
 * evaluator fills in during evaluation, which an indicator sheet does not carry.
 *
 * Values: the code leaves the lists open; the chosen numbers are the evaluation fields named in the
 * code: evaluation score and description and the adjusted value for the normal and plus/minus
 * areas, and for the attachment area the evaluation score and description with the actual finish
 * date, quality result and finish description of the attachment evaluation record.
 */
package kd.opmc.epa.common.constants;

public interface AssessTableConfConstants {

    String[] GEN_IGNORE_FIELD = {"soe", "evaldesc", "adjustval"};

    String[] ADD_SUB_IGNORE_FIELD = {"soe", "evaldesc", "adjustval"};

    String[] ATTACH_IGNORE_FIELD = {"soe", "evaldesc", "realfinishdate", "qualityres", "finishdesc"};
}
