/*
 * The score-record service under its domain-service name. It covers the same entity,
 * "epa_objsetscorerecord", as ObjsetscorerecordEntityService, and its callers need only what that
 * class already offers (query, save, deleteByFilter), so it extends it and adds nothing.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

public class ObjsetScoreRecordDomainService extends ObjsetscorerecordEntityService {
}
