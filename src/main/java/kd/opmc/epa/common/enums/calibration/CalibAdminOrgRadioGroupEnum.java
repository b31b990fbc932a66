/*
 * Choice made when calibration groups are created per administrative organisation. With
 * BY_ADMINORG the evaluation objects of the calibration activity are placed into the new groups of
 * their organisations. The enum is compared by identity and carries no code.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibAdminOrgRadioGroupEnum {
    BY_ADMINORG,
    ;
}
