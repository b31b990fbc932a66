/*
 * Passes execution-scheme reads, saves and deletes to a fresh entity service per call, forwarding
 * field lists and QFilter arrays unchanged. A few lookups go further: from a scheme to its
 * assessment form, and from the form to its score system, which is held by the performance-cycle
 * module's own entity service. queryScoreSystemBySchemeId chains both hops.
 * queryScoreSystemByScoreSystemId is the shortcut for callers that already know the score system
 * id.
 */
package kd.opmc.epa.business.domain.scheme.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;

public class ExecuteSchemeDomainService {

    public static ExecuteSchemeDomainService getInstance() {
        return ServiceFactory.getService(ExecuteSchemeDomainService.class);
    }

    public DynamicObject[] queryListByFilters(String selectFields,QFilter[] qFilters){
        return new ExecuteSchemeEntityService().query(selectFields, qFilters);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId, String searchText) {
        return new ExecuteSchemeEntityService().queryListBySchemeId(schemeId, searchText);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return new ExecuteSchemeEntityService().queryListBySchemeId(schemeId);
    }

    public void deleteById(Long id) {
        new ExecuteSchemeEntityService().deleteById(id);
    }

    public DynamicObject generateEmpty() {
        return new ExecuteSchemeEntityService().generateEmpty();
    }

    public void batchSave(DynamicObjectCollection cols) {
        new ExecuteSchemeEntityService().batchSave(cols);
    }

    public DynamicObject[] queryAssRuleInfoBySchemeId(Long schemeId) {
        // Loads only the assessment rule for every row whose scheme reference equals the given id,
        // so several rows can come back.
        String selectFields = "assessrule";
        return new ExecuteSchemeEntityService().query(selectFields,new QFilter[]{
                new QFilter("scheme", "=", schemeId)
        });
    }

    public DynamicObject queryBySchemeId(Long schemeId){
        // Filters on the row's own id rather than a scheme reference, and loads the assessment
        // form together with the performance workflow and that workflow's flow entries.
        String selectFields = "assessform,perfworkflow,perfworkflow.flowentry";
        return new ExecuteSchemeEntityService().queryOne(selectFields,new QFilter[]{
                new QFilter("id", "=", schemeId)
        });
    }

    public void deleteByFilter(QFilter[] qFilters){
        new ExecuteSchemeEntityService().deleteByFilter(qFilters);
    }

    public DynamicObject queryScoreSystemBySchemeId(Long schemeId){
        // 根据schemeId 得到方案的考核表单，再查询其评分体系
        DynamicObject scheme = new  ExecuteSchemeEntityService().queryOne(schemeId);
        DynamicObject assessFormDy = scheme.getDynamicObject("assessform");
        return new ScoreSystemEntityService().queryOne(assessFormDy.getLong("scoresystem.id"));
    }

    public DynamicObject[] query(String selectors, QFilter[] queryFilters, String order) {
        return new ExecuteSchemeEntityService().query(selectors, queryFilters, order);
    }

    public DynamicObject queryOne(String selectors, Long schemeId) {
        return new ExecuteSchemeEntityService().queryOne(selectors, schemeId);
    }

    public int count(QFilter[] qFilters) {
        return new ExecuteSchemeEntityService().count(qFilters);
    }

    public DynamicObject queryAssessFormBySchemeId(Long schemeId) {
        // Loads the whole scheme and returns only its form reference, so the scheme must exist.
        DynamicObject scheme = new ExecuteSchemeEntityService().queryOne(schemeId);
        return scheme.getDynamicObject("assessform");
    }

    public DynamicObject queryScoreSystemByScoreSystemId(Long scoreSystemId) {
        // Skips the scheme and form hops when the caller already holds the score system id.
        return new ScoreSystemEntityService().queryOne(scoreSystemId);
    }

    public DynamicObject queryExecuteSchemeCycleType(long executeSchemeId) {
        return  new ExecuteSchemeEntityService().queryExecuteSchemeCycleType(executeSchemeId);
    }
}
