// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.timetag.entityservice;

public class TimeTagEntityService {
}
