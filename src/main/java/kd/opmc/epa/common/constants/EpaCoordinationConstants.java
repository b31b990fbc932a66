/*
 * Constant of the employee-change coordination: the primary key of the coordination business
 * object (hrcs_coordbizobject61) whose field groups list the performance-file fields a
 * verification bill may change.
 *
 * Values: the code leaves the key open; 1 is chosen, so a store seeded for this job holds the
 * business object under id 1.
 */
package kd.opmc.epa.common.constants;

public interface EpaCoordinationConstants {

    Long COORD_BIZ_OBJECT_ID = 1L;
}
