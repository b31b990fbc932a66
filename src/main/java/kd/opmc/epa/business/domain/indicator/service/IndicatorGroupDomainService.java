/*
 * Domain service of the indicator groups of an activity (epa_indicatorgroup) and of their area
 * instances. A group carries its activity and one "indareaconfentry" row per area: area (the area
 * registration, the pks of AssessRuleConstants), areaconf (the form's configuration of that area)
 * and areainstance (the group-level instance: epa_genareainstance, epa_addsubareains,
 * epa_attachareains or epa_customareag, with the indicator rows in "entryentity"). Evaluation
 * objects use a group through their "indigroup" field and hold their own copies of the instances
 * (epa_objgenareains, ... through "areaentry": areareg, areaconf, areains).
 *
 * The indicator rows of a group instance mirror the rows of the indicator entities the import
 * saves (epa_genareaindicator, epa_addsubareaind, epa_attachareaind with "instanceid"): a row is
 * added, changed and removed under the indicator's own id, so a row id names one indicator.
 * updateEvalObjByIndicGroupId spreads a group to its objects: every object gets, per area of the
 * group, a copy of the group instance (its indicators, weights and scores) in its own instance of
 * the same area and configuration, after which the objects' real weights and area totals are
 * recomputed. The average-weight members go through the ActEvalObjIndicatorAvgWeightExtPlugin
 * extension point with its default implementation.
 *
 * Values: the code leaves open what counts as "in process or distributed" (assessstaus in hand,
 * "20", or a unified distribution started, startstatus "10" or "20" as UnifiedDistTask sets it),
 * the name a copy gets (the source name with a "-副本" suffix, numbered while the name is taken),
 * what copyIndicatorGroup answers besides the new id (per copied area a map of areareg, areaconf,
 * areainstance and sourceareainstance, and the custom names of the areas the target activity's
 * form has no configuration for), which rows checkNameIndicatorAreaEntry compares (indctrname,
 * keyactname in the attachment area) and the entity of the indicator guide ("epa_indicatorguide").
 */
package kd.opmc.epa.business.domain.indicator.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.ActEvalObjIndicatorServiceImpl;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.sdk.opmc.epa.business.extpoint.ActEvalObjIndicatorAvgWeightExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.AvgWeightCommonEventArgs;

/**
 * Manages indicator groups and the per-area instances they own. It queries groups, forms and
 * guides, creates, copies and deletes group area instances, edits their indicator rows, and
 * spreads a group's instances to the evaluation objects that use it. Every area-instance operation
 * first resolves the instance service from the area registration id through
 * ActivityEvaluationObjectDomainService.groupAreaInsService, so callers always pass that id along
 * with instance or row ids. Copying and spreading save the area instances before the group or
 * objects that point at them. Weights and scores are recomputed afterwards, and average-weight
 * work is handed to a plugin proxy.
 */
public class IndicatorGroupDomainService {

    private static final String ENTRY = "entryentity";

    private static final String GROUP_AREA_ENTRY = "indareaconfentry";

    private static final String OBJ_AREA_ENTRY = "areaentry";

    /**
     * The method name is appended to this prefix to form the extension point key in
     * avgWeightProxy, for example the prefix followed by "onAvgWeightForEvalObjByGroup".
     */
    private static final String AVG_WEIGHT_EXT_POINT =
            "kd.sdk.opmc.epa.business.extpoint.ActEvalObjIndicatorAvgWeightExtPlugin#";

    public DynamicObject queryOne(Object pk) {
        return new IndicatorGroupEntityService().queryOne(pk);
    }

    public DynamicObject[] queryIndicatorGroups(String selectProperties, QFilter[] filters, String orderBys) {
        return new IndicatorGroupEntityService().query(selectProperties, filters, orderBys);
    }

    public DynamicObject[] queryIndicatorGroups(List<Object> pkIds) {
        return new IndicatorGroupEntityService().loadDynamicObjectArray(pkIds.toArray());
    }

    public DynamicObject queryAssessForm(Object pk) {
        return new AssessFormEntityService().queryOne(pk);
    }

    /**
     * 活动的考核表
     */
    public DynamicObject queryAssessFormByActivityId(Long activityId) {
        // The activity query only supplies the form reference; the form is then loaded in full by
        // id, so callers such as copyIndicatorGroup can read its "areaconfentry" rows.
        DynamicObject activity = new AssessActivityEntityService().queryAssessFormByActivity(activityId);
        return new AssessFormEntityService().queryOne(activity.getLong("assessform.id"));
    }

    public DynamicObject queryIndicatorGuide(Long pkId) {
        return new HRBaseServiceHelper("epa_indicatorguide").queryOne(pkId);
    }

    /**
     * 新建指标组的区域实例
     *
     * @param areaReg 区域注册
     * @param confId 区域配置id
     * @return 区域实例id
     */
    public Long initIndicatorArea(DynamicObject areaReg, long confId) {
        // The service is chosen from the registration id, so the entity type of the new instance
        // follows the area.
        BaseOpmcEntityService insService = ActivityEvaluationObjectDomainService.groupAreaInsService(areaReg.getLong("id"));
        // The new instance gets only its configuration and no indicator rows; the id is read after
        // saveOne, so it is the id the stored instance carries.
        DynamicObject areaIns = insService.generateEmptyDynamicObject();
        areaIns.set("areaconf", confId);
        insService.saveOne(areaIns);
        return areaIns.getLong("id");
    }

    /**
     * 删除指标组及其区域实例
     */
    public void deleteIndicatorGroup(DynamicObject dy) {
        // Each area instance is deleted through the service of its own area before the group
        // itself is deleted.
        for (DynamicObject areaRow : dy.getDynamicObjectCollection(GROUP_AREA_ENTRY)) {
            ActivityEvaluationObjectDomainService.groupAreaInsService(areaRow.getLong("area.id")).deleteOne(areaRow.getLong("areainstance"));
        }
        new IndicatorGroupEntityService().deleteOne(dy.getPkValue());
    }

    /**
     * 指标组是否被考核对象引用
     */
    public boolean isRefActevalObj(Object pkId) {
        // Any evaluation object referencing the group counts here, whatever its status.
        return new ActivityEvaluationObjectEntityService().isExists(
                new QFilter[] {new QFilter("indigroup", QCP.equals, pkId)});
    }

    /**
     * 指标组是否被流程中或者已派发的考核对象引用
     */
    public boolean isProcessOrDistrActevalObj(Object pkId) {
        // An object matches when it is in hand, or when startstatus is "10" or "20" whatever its
        // assessstaus; the OR is nested inside the AND, so the group condition holds for both
        // branches.
        QFilter inProcess = new QFilter("assessstaus", QCP.equals, AssessStausEnum.HAVE_IN_HAND.getStatus())
                .or(new QFilter("startstatus", QCP.in, Arrays.asList("10", "20")));
        QFilter filter = new QFilter("indigroup", QCP.equals, pkId).and(inProcess);
        return new ActivityEvaluationObjectEntityService().isExists(new QFilter[] {filter});
    }

    /**
     * 复制指标组到活动：区域按目标活动考核表的区域配置对应（同一配置或由其复制而来的配置），
     * 每个区域复制一份区域实例及其指标；目标考核表没有对应配置的区域不复制。
     *
     * @param selectIndicatorGroup 源指标组
     * @param isExistNames 目标活动已有的指标组名称，新名称加入其中
     * @param activityId 目标活动
     * @return 新指标组id，以及（复制的区域，未复制的区域名称）
     */
    public Tuple<Long, Tuple<List<Map<String, Object>>, List<String>>> copyIndicatorGroup(
            DynamicObject selectIndicatorGroup, Set<String> isExistNames, Long activityId) {
        IndicatorGroupEntityService groupService = new IndicatorGroupEntityService();
        DynamicObject source = groupService.loadSingle(selectIndicatorGroup.getPkValue());
        DynamicObject assessForm = queryAssessFormByActivityId(activityId);
        // Maps a configuration id to the target form's area row. Each row goes in under its own
        // configuration and, via putIfAbsent, under its source configuration (0 means none). A
        // row's own entry always beats another row's source entry in either order: rows A(areaconf
        // 7, source 5) and B(areaconf 5) give 7→A and 5→B.
        Map<Long, DynamicObject> formAreaByConf = new HashMap<>(16);
        for (DynamicObject formArea : assessForm.getDynamicObjectCollection("areaconfentry")) {
            formAreaByConf.put(formArea.getLong("areaconf"), formArea);
            if (formArea.getLong("source") != 0L) {
                formAreaByConf.putIfAbsent(formArea.getLong("source"), formArea);
            }
        }

        DynamicObject copy = groupService.generateEmptyDynamicObject();
        // Everything but the area rows, activity and name is copied; the area rows are rebuilt
        // below because the source rows hold the source's instance ids.
        HRDynamicObjectUtils.copy(source, copy, new HashSet<>(Arrays.asList(GROUP_AREA_ENTRY, "activity", "name")));
        copy.set("activity", activityId);
        // getCopyName adds the new name to isExistNames, so repeated copies into the same set get
        // distinct names.
        copy.set("name", getCopyName(source.getString("name"), isExistNames));
        DynamicObjectCollection copyAreaRows = copy.getDynamicObjectCollection(GROUP_AREA_ENTRY);
        List<Map<String, Object>> copiedAreas = new ArrayList<>(10);
        List<String> skippedAreas = new ArrayList<>(10);
        for (DynamicObject areaRow : source.getDynamicObjectCollection(GROUP_AREA_ENTRY)) {
            Long areaRegId = areaRow.getLong("area.id");
            // Looked up by the source's configuration, which matches either a target area with the
            // same configuration or one copied from it.
            DynamicObject formArea = formAreaByConf.get(areaRow.getLong("areaconf"));
            BaseOpmcEntityService insService = ActivityEvaluationObjectDomainService.groupAreaInsService(areaRegId);
            // Areas without a matching configuration or instance service are reported by their
            // custom name and nothing is created for them.
            if (formArea == null || insService == null) {
                skippedAreas.add(areaRow.getString("areaconf.areacustname"));
                continue;
            }
            long sourceInsId = areaRow.getLong("areainstance");
            // The new instance and row take the target form's configuration id, so an area matched
            // through its source ends up bound to the target's configuration.
            long areaConfId = formArea.getLong("areaconf");
            long newInsId = copyGroupAreaIns(insService, areaRegId, sourceInsId, areaConfId);
            DynamicObject copyAreaRow = copyAreaRows.addNew();
            copyAreaRow.set("area", areaRegId);
            copyAreaRow.set("areaconf", areaConfId);
            copyAreaRow.set("areainstance", newInsId);
            Map<String, Object> copiedArea = new HashMap<>(8);
            copiedArea.put("areareg", areaRegId);
            copiedArea.put("areaconf", areaConfId);
            copiedArea.put("areainstance", newInsId);
            copiedArea.put("sourceareainstance", sourceInsId);
            copiedAreas.add(copiedArea);
        }
        // The group is saved last, after every new instance exists, and its id is read after the
        // save for the result.
        groupService.saveOne(copy);
        return new Tuple<>(copy.getLong("id"), new Tuple<>(copiedAreas, skippedAreas));
    }

    private static String getCopyName(String name, Set<String> isExistNames) {
        // With the default suffix, "Sales" gives "Sales-副本"; if that and "Sales-副本1" are taken,
        // the loop yields "Sales-副本2", since the number is appended directly and starts at 1.
        String baseName = name + ResManager.loadKDString("-副本", "IndicatorGroupDomainService_0", "opmc-epa-business");
        String copyName = baseName;
        int i = 1;
        while (isExistNames.contains(copyName)) {
            copyName = baseName + i++;
        }
        isExistNames.add(copyName);
        return copyName;
    }

    /**
     * 复制一个指标组区域实例及其指标（指标实体中的行随之复制，id 与实例分录行一致）
     */
    private static long copyGroupAreaIns(BaseOpmcEntityService insService, Long areaRegId, long sourceInsId,
            long areaConfId) {
        DynamicObject sourceIns = insService.loadSingle(sourceInsId);
        DynamicObject newIns = insService.generateEmptyDynamicObject();
        // The full copy includes the entry rows; the loop below pairs new and source rows by
        // index, so it relies on the copy keeping the source's row order.
        HRDynamicObjectUtils.copy(sourceIns, newIns);
        newIns.set("areaconf", areaConfId);
        // The instance is saved before the indicator loop, so the new rows already carry the ids
        // read there.
        insService.saveOne(newIns);
        IndAreaRegEnum indAreaReg = IndAreaRegEnum.get(areaRegId);
        // Only areas known to IndAreaRegEnum have an indicator entity; for the others only the
        // instance is copied.
        if (indAreaReg != null) {
            HRBaseServiceHelper indHelper = new HRBaseServiceHelper(indAreaReg.getAreaIndEntity());
            DynamicObjectCollection sourceRows = sourceIns.getDynamicObjectCollection(ENTRY);
            DynamicObjectCollection newRows = newIns.getDynamicObjectCollection(ENTRY);
            for (int i = 0; i < sourceRows.size(); i++) {
                // A row's id is also its indicator's id; a row with no indicator record is
                // skipped, leaving the new row without a counterpart.
                DynamicObject sourceInd = indHelper.loadSingle(sourceRows.get(i).getLong("id"));
                if (sourceInd == null) {
                    continue;
                }
                DynamicObject newInd = indHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(sourceInd, newInd);
                // The copied indicator takes the id of the matching new row and points to the new
                // instance, keeping the rule that a row id names one indicator.
                newInd.set("id", newRows.get(i).getLong("id"));
                newInd.set("instanceid", newIns.getLong("id"));
                indHelper.saveOne(newInd);
            }
        }
        return newIns.getLong("id");
    }

    /**
     * 在指标组区域实例中加入一个指标（分录行取指标的 id）
     */
    public void addObjIndicatorAreaEntry(Long areaRegId, Long areaId, DynamicObject indicatorAreaEntry) {
        BaseOpmcEntityService insService = ActivityEvaluationObjectDomainService.groupAreaInsService(areaRegId);
        DynamicObject areaIns = insService.loadSingle(areaId);
        DynamicObject row = areaIns.getDynamicObjectCollection(ENTRY).addNew();
        // instanceid is left out because the instance rows do not carry it; the row id is set to
        // the indicator's pk so the later lookups by row id find it.
        HRDynamicObjectUtils.copy(indicatorAreaEntry, row, new HashSet<>(Arrays.asList("instanceid")));
        row.set("id", indicatorAreaEntry.getPkValue());
        insService.saveOne(areaIns);
    }

    /**
     * 指标是否已在某个指标组区域实例中
     */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, DynamicObject indicatorAreaEntry) {
        // The search spans every instance of that area type: true when any instance holds a row
        // with the indicator's id.
        return ActivityEvaluationObjectDomainService.groupAreaInsService(areaRegId).isExists(
                new QFilter[] {new QFilter("entryentity.id", QCP.equals, indicatorAreaEntry.getPkValue())});
    }

    /**
     * 用指标的当前值更新其所在区域实例中的分录行
     */
    public void updateObjIndicatorAreaEntry(Long areaRegId, DynamicObject indicatorAreaEntry) {
        BaseOpmcEntityService insService = ActivityEvaluationObjectDomainService.groupAreaInsService(areaRegId);
        Object entryId = indicatorAreaEntry.getPkValue();
        // Every instance holding the row is loaded, its matching rows overwritten, and each saved.
        for (DynamicObject areaIns : insService.loadDynamicObjectArray(
                new QFilter[] {new QFilter("entryentity.id", QCP.equals, entryId)})) {
            for (DynamicObject row : areaIns.getDynamicObjectCollection(ENTRY)) {
                // toLong turns the Object pk into a long, so the ids compare by value.
                if (row.getLong("id") == DynamicObject.toLong(entryId)) {
                    HRDynamicObjectUtils.copy(indicatorAreaEntry, row, new HashSet<>(Arrays.asList("instanceid")));
                }
            }
            insService.saveOne(areaIns);
        }
    }

    /**
     * 从所在区域实例中删除指标分录行
     */
    public void deleteObjIndicatorAreaEntry(Long areaRegId, Long areaEntryId) {
        BaseOpmcEntityService insService = ActivityEvaluationObjectDomainService.groupAreaInsService(areaRegId);
        for (DynamicObject areaIns : insService.loadDynamicObjectArray(
                new QFilter[] {new QFilter("entryentity.id", QCP.equals, areaEntryId)})) {
            // The Long argument is unboxed against the long row id, so rows compare by value.
            areaIns.getDynamicObjectCollection(ENTRY).removeIf(row -> row.getLong("id") == areaEntryId);
            insService.saveOne(areaIns);
        }
    }

    /**
     * 从区域实例中删除指标分录行，其余行的 entryseq 按顺序重排为 1..n
     */
    public void deleteAndUpdateSeqObjIndicatorAreaEntry(Long areaRegId, Long areaId, Long areaEntryId) {
        BaseOpmcEntityService insService = ActivityEvaluationObjectDomainService.groupAreaInsService(areaRegId);
        DynamicObject areaIns = insService.loadSingle(areaId);
        DynamicObjectCollection rows = areaIns.getDynamicObjectCollection(ENTRY);
        // Renumbering runs even if no row was removed; rows with seq 1, 2, 3 lose row 2 and end as
        // 1, 2.
        rows.removeIf(row -> row.getLong("id") == areaEntryId);
        int seq = 1;
        for (DynamicObject row : rows) {
            row.set("entryseq", seq++);
        }
        insService.saveOne(areaIns);
    }

    /**
     * 更新区域实例的一个字段
     */
    public void updateObjIndicatorArea(Long areaRegId, Long areaId, String name, Object value) {
        BaseOpmcEntityService insService = ActivityEvaluationObjectDomainService.groupAreaInsService(areaRegId);
        DynamicObject areaIns = insService.loadSingle(areaId);
        // Any property name is accepted and the instance is saved at once.
        areaIns.set(name, value);
        insService.saveOne(areaIns);
    }

    /**
     * 区域实例中是否已有同名指标（附件区域比较 keyactname，其余比较 indctrname）
     */
    public boolean checkNameIndicatorAreaEntry(Long areaRegId, Long areaId, String name) {
        // The attachment area stores its name in keyactname; every other area compares indctrname.
        String nameField = AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId) ? "keyactname" : "indctrname";
        DynamicObject areaIns = ActivityEvaluationObjectDomainService.groupAreaInsService(areaRegId).loadSingle(areaId);
        return areaIns.getDynamicObjectCollection(ENTRY).stream()
                .anyMatch(row -> HRStringUtils.equals(row.getString(nameField), name));
    }

    /**
     * 考核对象层的指标分录行：普通指标区与加减分区，按分录行 id
     */
    public Map<Long, DynamicObject> queryObjIndicatorAreaEntry(List<Long> objGenIndicatorIds,
            List<Long> objAddsubIndicatorIds) {
        // Both areas fill one map keyed by row id; if an id is in both lists, the add/sub row wins
        // because it is put second.
        Map<Long, DynamicObject> rowMap = new HashMap<>(16);
        putObjIndicatorRows(rowMap, new ObjGenAreaInsEntityService(), objGenIndicatorIds);
        putObjIndicatorRows(rowMap, new ObjAddSubAreaInsEntityService(), objAddsubIndicatorIds);
        return rowMap;
    }

    private static void putObjIndicatorRows(Map<Long, DynamicObject> rowMap, BaseOpmcEntityService insService,
            List<Long> rowIds) {
        // The filter returns instances containing any of the ids, but those instances also hold
        // other rows, hence the check below.
        for (DynamicObject areaIns : insService.query(new QFilter[] {new QFilter("entryentity.id", QCP.in, rowIds)})) {
            for (DynamicObject row : areaIns.getDynamicObjectCollection(ENTRY)) {
                if (rowIds.contains(row.getLong("id"))) {
                    rowMap.put(row.getLong("id"), row);
                }
            }
        }
    }

    /**
     * 把指标组的区域实例（指标、权重与分值）下发到使用该指标组的考核对象，再重算对象的实际权重与区域合计
     */
    public void updateEvalObjByIndicGroupId(long indicGroupId) {
        ActivityEvaluationObjectDomainService evalObjService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjs = evalObjService.queryEvalObjsByIndicGroupId(indicGroupId);
        // With no objects using the group, the group is not even loaded.
        if (evalObjs.length == 0) {
            return;
        }
        DynamicObject group = queryOne(indicGroupId);
        for (DynamicObject areaRow : group.getDynamicObjectCollection(GROUP_AREA_ENTRY)) {
            Long areaRegId = areaRow.getLong("area.id");
            BaseOpmcEntityService groupInsService = ActivityEvaluationObjectDomainService.groupAreaInsService(areaRegId);
            BaseOpmcEntityService objInsService = ActivityEvaluationObjectDomainService.objAreaInsService(areaRegId);
            // An area whose group or object instance service is missing is skipped for all
            // objects.
            if (groupInsService == null || objInsService == null) {
                continue;
            }
            // The group instance is loaded once per area and copied into each object.
            DynamicObject groupIns = groupInsService.loadSingle(areaRow.getLong("areainstance"));
            long areaConfId = areaRow.getLong("areaconf");
            for (DynamicObject evalObj : evalObjs) {
                spreadGroupAreaIns(evalObj, areaRegId, areaConfId, groupIns, objInsService);
            }
        }
        // Objects are saved only after all their area rows are updated; weights and scores are
        // recomputed afterwards from their ids.
        evalObjService.saveEvaluationObject(evalObjs);
        evalObjService.batchUpdateWeightAndIndctrScore(
                Arrays.stream(evalObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList()));
    }

    private static void spreadGroupAreaIns(DynamicObject evalObj, Long areaRegId, long areaConfId,
            DynamicObject groupIns, BaseOpmcEntityService objInsService) {
        DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection(OBJ_AREA_ENTRY);
        // A row must match both the registration and the configuration; the first match wins, and
        // a row of the same area with another configuration is not reused.
        DynamicObject areaRow = areaEntry.stream()
                .filter(row -> areaRegId.equals(row.getLong("areareg.id")) && row.getLong("areaconf") == areaConfId)
                .findFirst().orElse(null);
        // A missing row or an instance that cannot be loaded both lead to a new instance; in the
        // second case the existing row is repointed to it.
        DynamicObject objIns = areaRow == null ? null : objInsService.loadSingle(areaRow.getLong("areains"));
        if (objIns == null) {
            objIns = objInsService.generateEmptyDynamicObject();
        }
        // The owner fields are left out and set to this object and its activity; all else,
        // indicator rows included, is overwritten from the group.
        HRDynamicObjectUtils.copy(groupIns, objIns, new HashSet<>(Arrays.asList("areaactevalobj", "areaactivity")));
        objIns.set("areaconf", areaConfId);
        objIns.set("areaactevalobj", evalObj.getLong("id"));
        objIns.set("areaactivity", evalObj.getLong("activity.id"));
        objInsService.saveOne(objIns);
        if (areaRow == null) {
            areaRow = areaEntry.addNew();
            areaRow.set("areareg", areaRegId);
            areaRow.set("areaconf", areaConfId);
        }
        // Only the in-memory row changes here; the caller persists it with saveEvaluationObject.
        areaRow.set("areains", objIns.getLong("id"));
    }

    /**
     * 保存考核对象（调用方已改好的分值与流程字段）
     */
    public void updateEvalScore(DynamicObject[] evalObjArr) {
        // Nothing is recomputed here; the objects are saved as given.
        new ActivityEvaluationObjectEntityService().save(evalObjArr);
    }

    /**
     * 平均分配指标组普通指标区的权重
     */
    public void updateIndicatorGroupAvgWeight(Long indicatorGroupId) {
        AvgWeightCommonEventArgs args = new AvgWeightCommonEventArgs();
        args.setIndicatorGroupId(indicatorGroupId);
        // The weights are spread by the proxy's implementation of onAvgWeghtForGroup; this method
        // only fills the group id into the args.
        avgWeightProxy("onAvgWeghtForGroup").callReplaceIfPresent(plugin -> {
            plugin.onAvgWeghtForGroup(args);
            return null;
        });
    }

    /**
     * 平均分配使用该指标组的各考核对象普通指标区的权重
     */
    public void updateObjAvgWeightByGroup(Long indicatorGroupId) {
        AvgWeightCommonEventArgs args = new AvgWeightCommonEventArgs();
        args.setIndicatorGroupId(indicatorGroupId);
        // The method string passed to avgWeightProxy must name the same method the lambda calls,
        // since it forms the extension point key.
        avgWeightProxy("onAvgWeightForEvalObjByGroup").callReplaceIfPresent(plugin -> {
            plugin.onAvgWeightForEvalObjByGroup(args);
            return null;
        });
    }

    private static HRPluginProxy<ActEvalObjIndicatorAvgWeightExtPlugin> avgWeightProxy(String method) {
        // A new proxy and default implementation are built on every call;
        // ActEvalObjIndicatorServiceImpl serves as the default.
        return HRPlugInProxyFactory.create(new ActEvalObjIndicatorServiceImpl(),
                ActEvalObjIndicatorAvgWeightExtPlugin.class, AVG_WEIGHT_EXT_POINT + method, null);
    }
}
