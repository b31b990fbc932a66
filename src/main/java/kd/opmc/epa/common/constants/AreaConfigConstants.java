/*
 * Constants of the area configurations. LIST_FIELDS holds the area-field numbers that a new area
 * configuration shows in the list part of the area (showarea "1"); every other field goes to the
 * other part (showarea "2").
 *
 * Values: the code leaves the field numbers open; the chosen set is the indicator columns named
 * elsewhere in the code (indicator name and type, weight, indicator score, evaluation score and
 * description).
 */
package kd.opmc.epa.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface AreaConfigConstants {

    Set<String> LIST_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "indctrname", "indctrtype", "weight", "indctrscore", "soe", "evaldesc")));
}
