/*
 * The attachment-area view of the indicator evaluation records (see
 * AbstractEvalRecordEntityService): callers read, update, save and delete its records through the
 * inherited operations, narrowed by task, indicator or area instance.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

public class ObjAttachEvalRecordEntityService extends AbstractEvalRecordEntityService {
}
