/*
 * Creates, finds and deletes assessment-object records that tie performance files to a scheme, or
 * to an activity's assessment groups. Storage goes through AssessObjectEntityService, and
 * performance-file reads go through PerffileDomainService. The three save paths work the same way:
 * load the existing objects, key them by a performance-file id, reuse the matches and fill in an
 * empty startcycle, build new rows for the rest, then save new and back-filled rows separately and
 * return existing plus new. Cycle strings are a four-digit year followed by a period tag such as
 * "Y", "H2", "Q3" or "M12". The org-based deletes first expand organisations flagged to include
 * lower levels through the admin-org query service.
 */
package kd.opmc.epa.business.domain.scheme.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.pbs.business.external.haos.IHAOSBatchAdminOrgInfoQueryService;
import kd.opmc.pbs.business.external.haos.impl.HAOSBatchAdminOrgInfoQueryServiceImpl;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

/**
 * @Description 评估对象领域部分
 */
public class AssessObjectDomainService {
    
    /**
     * Projection shared by the scheme and group queries; it carries perfile.sourcevid and the
     * audit fields so callers can read them without a second load.
     */
    private final static String ACTIVITY_SELECT_FIELDS = "id,perfile,perfile.empposrel,perfile.sourcevid,assgroup,startcycle,endcycle,creator,createtime,modifier,modifytime,scheme,lastjoindate,datasource,datasourcetype,employee";

    /**
     * The instance comes from ServiceFactory, but it holds no state: every method builds fresh
     * entity or query services on each call.
     */
    public static AssessObjectDomainService getInstance() {
        return ServiceFactory.getService(AssessObjectDomainService.class);
    }

    /**
     *
     * Description: 保存考核对象单据
     *
     * @param dataEntities
     * @return void
     */
    public void save(final DynamicObject[] dataEntities) {
        final AssessObjectEntityService assessObjectEntityService = new AssessObjectEntityService();
        assessObjectEntityService.save(dataEntities);
    }

    public DynamicObject[] getPerffileListByIds(final List<Long> ids) {
        // Only these performance-file fields are loaded; callers that need others must use
        // PerffileDomainService directly with their own field list.
        final String selectFields = "id,employee,empposorgrel,employee, affiliateadminorg";
        return new PerffileDomainService().getPerffileListByIds(selectFields, ids);
    }

    /**
     *
     * Description: 生成空的动态实体对象
     *
     * @return
     */
    public DynamicObject generateEmpty() {
        // Returns an unsaved template object; the save paths below fill one of these per
        // performance file not yet assessed.
        return new AssessObjectEntityService().generateEmptyDynamicObject();
    }

    /**
     *
     * Description: 保存动态实体对象数组，有id时更新，没有id时新增
     *
     * @param dataEntities
     * @return void
     */
    public void update(final DynamicObject[] dataEntities) {
        final AssessObjectEntityService assessObjectEntityService = new AssessObjectEntityService();
        assessObjectEntityService.updateDatas(dataEntities);
    }

    public DynamicObject[] loadDynamicObjectArrayByIds(final Object[] ids) {
        // The entity name is passed explicitly, so ids of other entity types will not match
        // anything here.
        return new AssessObjectEntityService().loadDynamicObjectArray("epa_assessobject", ids);
    }

    /**
     * 根据方案id查询考核对象列表
     * 
     * @param schemeId
     * @return
     */
    public DynamicObject[] queryListBySchemeId(final Long schemeId) {
        // Uses the shared projection, so the results expose perfile.empposrel and
        // perfile.sourcevid alongside the object's own fields.
        return new AssessObjectEntityService().queryListBySchemeId(
                ACTIVITY_SELECT_FIELDS, schemeId);
    }

    /**
     * 根据考核组id集合查询考核对象
     * 
     * @param assessGroupIdList
     * @return
     */
    public DynamicObject[] queryListByAssessGroupIdList(List<Long> assessGroupIdList){
        return new AssessObjectEntityService().queryListByAssessGroupIdList(
            ACTIVITY_SELECT_FIELDS, assessGroupIdList);
    }

    /**
     * 批量查询指定的行政组织集合的所有子级
     * 
     * @param orgIdList
     * @param dateParam
     * @return
     */
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIdList, Date dateParam){
        // Callers in this class read each returned map's "orgId" entry as the organisation id.
        IHAOSBatchAdminOrgInfoQueryService adminOrgInfoQueryService = new HAOSBatchAdminOrgInfoQueryServiceImpl();
        return adminOrgInfoQueryService.batchGetAllSubOrg(orgIdList,dateParam);
    }

    /**
     * Narrow projection used only for matching: id, the perfile and perffilev references, and
     * startcycle, which is enough to key by version and spot an empty start cycle.
     */
    public DynamicObject[] queryPerffileBySchemeId(Long schemeId) {
        return new AssessObjectEntityService().queryListBySchemeId(
                "id,perfile,perffilev,startcycle", schemeId);
    }

    public DynamicObject[] saveAssessObject(Long schemeId, DynamicObjectCollection assessObjectColl, DynamicObject activity) {
        // An empty update flag makes new rows get both startcycle and endcycle.
        return saveAssessObjectDetail(schemeId,assessObjectColl,activity,"");
    }

    /**
     * 保存考核对象明细
     *
     * @param schemeId
     * @param assessObjectColl
     * @param activity
     * @return
     */
    public DynamicObject[] saveAssessObjectWithInput(Long schemeId, DynamicObjectCollection assessObjectColl, DynamicObject activity) {
        // Flag "1" leaves startcycle and endcycle unset on new rows; existing matched rows still
        // have an empty startcycle filled in.
        return saveAssessObjectDetail(schemeId, assessObjectColl, activity, "1");
    }

    /**
     * 保存考核对象明细
     *
     * @param schemeId
     * @param assessObjectColl
     * @param activity
     * @return
     */
    private DynamicObject[] saveAssessObjectDetail(Long schemeId, DynamicObjectCollection assessObjectColl, DynamicObject activity, String updateFlag) {
        // A null or zero scheme id switches to the activity-group path, which reads the activity's
        // assgroupentry, so activity must be non-null in that case.
        if(schemeId==null || schemeId==0L){
            return saveAssessObjectForIndependent(assessObjectColl,activity,updateFlag);
        }
        // 查询方案cycletype,starttimetag,endtimetag三个字段
        DynamicObject scheme = new SchemeBaseInfoDomainService().queryCycleInfoById(
                schemeId);
        // A missing scheme returns null rather than an empty array, so callers must check for
        // null.
        if (HRObjectUtils.isEmpty(scheme)) {
            return null;
        }
        // 查询条件方案下所有的考核对象
        DynamicObject[] savedAssessObject = queryPerffileBySchemeId(schemeId);
        // key == perffile(外部任职经历id0 value ==考核对象
        Map<Long, DynamicObject> assessObjectIdDynObjMap = Arrays
                .stream(savedAssessObject)
                .collect(Collectors.toMap(pf -> pf.getLong("perffilev.id"), pf -> pf, (x, y) -> x));
        // The map above keys saved objects by perffilev.id and keeps the first one when keys
        // repeat; incoming rows are looked up by their perffile.sourcevid. These lists hold, in
        // order, the new rows, the matched rows whose start cycle was filled in, and the ids of
        // all matched rows.
        List<DynamicObject> tempList = new ArrayList<>(10);
        List<DynamicObject> updatateCycleList = new ArrayList<>(10);
        List<Long> savedAssessObjectIdList = new ArrayList<>(10);
        // 考核起始日期
        String startCycle =  activity == null ?  (HRDateTimeUtils.format(
                scheme.getDate("startyear"), "yyyy") + scheme.getDynamicObject(
                "starttimetag").getString("name")) : getStartYearByActivity(scheme, activity);
        // startCycle is the scheme's start year plus the starttimetag name when there is no
        // activity (start year 2024 with tag "H1" gives "2024H1"); otherwise
        // getStartYearByActivity derives it from the activity.
        for (DynamicObject assessDynObj : assessObjectColl) {
            // 判断是否存在 通过perffile(外部任职经历id） 查询
            DynamicObject savedAssessObjectDynObj = assessObjectIdDynObjMap.get(assessDynObj.getLong("perffile.sourcevid"));
            // A match is never recreated; its id is kept so it can be reloaded, and only an empty
            // startcycle is filled, so an existing start cycle, group or endcycle is never
            // overwritten.
            if (savedAssessObjectDynObj != null) {
                savedAssessObjectIdList.add(savedAssessObjectDynObj.getLong("id"));
                // 更新 考核起始日期
                if (HRStringUtils.isEmpty(savedAssessObjectDynObj.getString("startcycle"))) {
                    savedAssessObjectDynObj.set("startcycle", startCycle);
                    updatateCycleList.add(savedAssessObjectDynObj);
                }
                continue;
            }
            // Everything from here on runs only for performance-file versions with no saved object
            // in this scheme.
            DynamicObject tmpAssessObject = this.generateEmpty();
            tmpAssessObject.set("scheme", schemeId);
            tmpAssessObject.set("perfile", assessDynObj.get("perffile"));
            tmpAssessObject.set("perffilev", assessDynObj.get("perffile.sourcevid"));
            tmpAssessObject.set("assgroup", assessDynObj.get("group"));
            // Any value other than "1", including the empty string from saveAssessObject, writes
            // the cycle fields.
            if(!HRStringUtils.equals(updateFlag,"1")){
                tmpAssessObject.set("startcycle", startCycle);
                // 考核结束日期
                String endCycle = "";
                // With no scheme end year, endcycle stays an empty string even when an activity is
                // given; with one, the activity path still formats the scheme's end year.
                if (scheme.getDate("endyear") != null) {
                    endCycle =  activity == null ? (HRDateTimeUtils.format(
                            scheme.getDate("endyear"), "yyyy") + scheme.getDynamicObject(
                            "endtimetag").getString("name")) : getEndYearByActivity(scheme, activity);
                }
                tmpAssessObject.set("endcycle", endCycle);
            }
            // lastjoindate records the time this row was built, not any date taken from the
            // performance file.
            tmpAssessObject.set("lastjoindate", new Date());
            tmpAssessObject.set("employee", assessDynObj.get("employee"));
            // datasource is "10" without an activity and "20" with one; datasourcetype is always
            // "10".
            String source =  activity == null ? "10" : "20";
            tmpAssessObject.set("datasource", source);
            tmpAssessObject.set("datasourcetype", "10"); //设置为人员导入-系统维护
            tempList.add(tmpAssessObject);
        }
        List<DynamicObject> returnDataList = new ArrayList<>(10);
        // Matched objects are reloaded by id through loadDynamicObjectArray rather than returned
        // from the narrow matching query.
        if (!savedAssessObjectIdList.isEmpty()) {
            final DynamicObject[] savedAssessObjectArr = new AssessObjectEntityService().loadDynamicObjectArray(savedAssessObjectIdList.toArray());
            returnDataList.addAll(Arrays.asList(savedAssessObjectArr));
        }
        final DynamicObject[] saveData = tempList.toArray(new DynamicObject[0]);
        // New rows and back-filled rows are saved in two separate calls; only the first call's
        // return value is added to the result.
        final DynamicObject[] save = (DynamicObject[]) new AssessObjectEntityService().save(saveData);
        new AssessObjectEntityService().save(updatateCycleList.toArray(new DynamicObject[0]));
        returnDataList.addAll(Arrays.asList(save));
        // The result lists the matched existing objects first, then the newly saved ones.
        return returnDataList.toArray(new DynamicObject[0]);
    }

    /**
     * 非方案情况下，保存评估对象明细
     *
     * @param assessObjectColl
     * @param activity
     * @param updateFlag
     * @return
     */
    private DynamicObject[] saveAssessObjectForIndependent(DynamicObjectCollection assessObjectColl, DynamicObject activity, String updateFlag) {
        // 查询活动考核组下所有的考核对象
        DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
        // Group ids come from the activity's assgroupentry rows; an activity with no rows leads to
        // an empty lookup and every incoming row is created new.
        List<Long> groupIds = assgroupentry.stream().map(data -> data.getLong("assgroup.id")).collect(Collectors.toList());

        // Existing objects are found by assessment group rather than by scheme, because no scheme
        // id is available on this path.
        DynamicObject[] savedAssessObject = this.queryPerffileByGroupIds(groupIds);
        // key == perffile(外部任职经历id0 value ==考核对象
        Map<Long, DynamicObject> assessObjectIdDynObjMap = Arrays
            .stream(savedAssessObject).collect(Collectors
                .toMap(pf -> pf.getLong("perffilev.id"), pf -> pf, (x, y) -> x));
        // Start cycle is empty when the activity has no year; otherwise it is the year plus the
        // timetag name if there is one (2024 with "Q2" gives "2024Q2", with no tag just "2024").
        String startCycle = "";
        if (activity.getDate("year") != null) {
            String timetagName = activity.getString("timetag.name");
            startCycle = HRDateTimeUtils.format(activity.getDate("year"), "yyyy") + (HRStringUtils.isEmpty(timetagName) ? "" : timetagName);
        }
        List<DynamicObject> tempList = new ArrayList<>(10);
        List<DynamicObject> updatateCycleList = new ArrayList<>(10);
        List<Long> savedAssessObjectIdList = new ArrayList<>(10);
        // Matching and start-cycle back-fill work as in the scheme path, keyed the same way by
        // perffilev.id against perffile.sourcevid.
        for (DynamicObject assessDynObj : assessObjectColl) {
            // 判断是否存在 通过perffile(外部任职经历id） 查询
            DynamicObject savedAssessObjectDynObj = assessObjectIdDynObjMap
                .get(assessDynObj.getLong("perffile.sourcevid"));
            if (savedAssessObjectDynObj != null) {
                savedAssessObjectIdList.add(savedAssessObjectDynObj.getLong("id"));
                // 更新 考核起始日期
                if (HRStringUtils.isEmpty(savedAssessObjectDynObj.getString("startcycle"))) {
                    savedAssessObjectDynObj.set("startcycle", startCycle);
                    updatateCycleList.add(savedAssessObjectDynObj);
                }
                continue;
            }
            // New rows on this path get no scheme value, only the performance file, version, group
            // and employee.
            DynamicObject tmpAssessObject = this.generateEmpty();
            tmpAssessObject.set("perfile", assessDynObj.get("perffile"));
            tmpAssessObject.set("perffilev", assessDynObj.get("perffile.sourcevid"));
            tmpAssessObject.set("assgroup", assessDynObj.get("group"));
            // Start and end cycle are set to the same value, so an independent activity covers a
            // single period.
            if (!HRStringUtils.equals(updateFlag, "1")) {
                tmpAssessObject.set("startcycle", startCycle);
                // 考核结束日期
                tmpAssessObject.set("endcycle", startCycle);
            }
            tmpAssessObject.set("lastjoindate", new Date());
            tmpAssessObject.set("employee", assessDynObj.get("employee"));
            // datasource is always "20" here, since this path is only reached with an activity.
            tmpAssessObject.set("datasource", "20");
            tmpAssessObject.set("datasourcetype", "10");        //设置为人员导入-系统维护
            tempList.add(tmpAssessObject);
        }
        List<DynamicObject> returnDataList = new ArrayList<>(10);
        // Matched objects are reloaded by id, and are placed ahead of the new rows in the result,
        // as in the scheme path.
        if (!savedAssessObjectIdList.isEmpty()) {
            final DynamicObject[] savedAssessObjectArr = new AssessObjectEntityService()
                .loadDynamicObjectArray(savedAssessObjectIdList.toArray());
            returnDataList.addAll(Arrays.asList(savedAssessObjectArr));
        }
        final DynamicObject[] saveData = tempList.toArray(new DynamicObject[0]);
        final DynamicObject[] save = (DynamicObject[]) new AssessObjectEntityService().save(saveData);
        new AssessObjectEntityService().save(updatateCycleList.toArray(new DynamicObject[0]));
        returnDataList.addAll(Arrays.asList(save));
        return returnDataList.toArray(new DynamicObject[0]);
    }

    /**
     * A null or empty group list returns an empty array without running the "in" query.
     */
    private DynamicObject[] queryPerffileByGroupIds(List<Long> groupIds) {
        if(groupIds == null || groupIds.isEmpty()){
            return new DynamicObject[0];
        }

        // Uses the same narrow projection as queryPerffileBySchemeId so the matching code can read
        // perffilev.id and startcycle.
        QFilter groupFilter = new QFilter("assgroup","in",groupIds);
        return new AssessObjectEntityService().query("id,perfile,perffilev,startcycle",new QFilter[]{groupFilter});
    }

    /**
     * Adds performance files to a scheme by their ids. Each new object goes into the scheme's
     * default assessment group and takes its cycles only from the scheme's years and tags. A
     * missing scheme returns null.
     */
    public DynamicObject[] saveJoinSchemeAssessObject(List<Long> perFileIds, Long schemeId) {
        // 查询方案cycletype,starttimetag,endtimetag三个字段
        DynamicObject scheme = new SchemeBaseInfoDomainService().queryCycleInfoById(
                schemeId);
        if (HRObjectUtils.isEmpty(scheme)) {
            return null;
        }
        // 查询默认考核组
        DynamicObject defaultAssessGroup = new AssessGroupEntityService().queryDefaultGroup(schemeId);
        // 查询条件方案下所有的考核对象
        DynamicObject[] savedAssessObject = queryPerffileBySchemeId(schemeId);
        // key == perffile(外部任职经历id) value ==考核对象
        Map<Long, DynamicObject> assessObjectIdDynObjMap = Arrays
                .stream(savedAssessObject)
                .collect(Collectors.toMap(pf -> pf.getLong("perfile.id"), pf -> pf, (v1,v2)->v2));
        // Unlike the other save paths, the map above is keyed by perfile.id and keeps the later
        // object when keys repeat; incoming files are matched on their own id.
        List<DynamicObject> tempList = new ArrayList<>(10);
        List<DynamicObject> updatateCycleList = new ArrayList<>(10);
        List<Long> savedAssessObjectIdList = new ArrayList<>(10);
        // 考核起始日期
        String startCycle = HRDateTimeUtils
                .format(scheme.getDate("startyear"), "yyyy")
                + scheme.getDynamicObject("starttimetag").getString("name");
        // selectors
        String selectors = "employee,empposrel,empentryentity.empposorgrel,affiliateadminorg,startdate,enddate,pmdorg";
        // 通过Perfile查询考核对象
        DynamicObject[] assessObjectJoinInCol = new PerffileDomainService()
                .getPerffileListByIds(selectors,
                        perFileIds);
        // The loaded performance files are wrapped in a collection so the loop can share its shape
        // with the other save paths; ids with no file simply add no row.
        DynamicObjectCollection assessObjectColl = new DynamicObjectCollection();
        assessObjectColl.addAll(Arrays.asList(assessObjectJoinInCol));
        for (DynamicObject assessDynObj : assessObjectColl) {
            // 判断是否存在 通过perffile(外部任职经历id） 查询
            DynamicObject savedAssessObjectDynObj = assessObjectIdDynObjMap
                    .get(assessDynObj.getLong("id"));
            if (savedAssessObjectDynObj != null) {
                savedAssessObjectIdList.add(savedAssessObjectDynObj.getLong("id"));
                // 更新 考核起始日期
                if (HRStringUtils.isEmpty(savedAssessObjectDynObj.getString("startcycle"))) {
                    savedAssessObjectDynObj.set("startcycle", startCycle);
                    updatateCycleList.add(savedAssessObjectDynObj);
                }
                continue;
            }
            // 设置需要保存到考核对象实体的DynamicObject
            DynamicObject tmpAssessObject = this.generateEmpty();
            tmpAssessObject.set("scheme", schemeId);
            // Only the perfile reference is set here; perffilev is left unset on rows created by
            // this path.
            tmpAssessObject.set("perfile", assessDynObj.getLong("id"));
            tmpAssessObject.set("assgroup", defaultAssessGroup);
            tmpAssessObject.set("startcycle", startCycle);
            // 考核结束日期
            String endCycle = "";
            // A scheme with no end year leaves endcycle as an empty string.
            if (scheme.getDate("endyear") != null) {
                endCycle = HRDateTimeUtils
                        .format(scheme.getDate("endyear"), "yyyy")
                        + scheme.getDynamicObject("endtimetag").getString("name");
            }
            tmpAssessObject.set("endcycle", endCycle);
            tmpAssessObject.set("lastjoindate", new Date());
            tmpAssessObject.set("employee", assessDynObj.get("employee"));
            // datasource "10" marks these rows as personnel import, the same value the scheme path
            // uses when no activity is given.
            tmpAssessObject.set("datasource", "10"); //设置为人员导入
            tmpAssessObject.set("datasourcetype", "10"); //设置为人员导入-系统维护
            tempList.add(tmpAssessObject);
        }
        List<DynamicObject> returnDataList = new ArrayList<>(10);
        if (!savedAssessObjectIdList.isEmpty()) {
            final DynamicObject[] savedAssessObjectArr = new AssessObjectEntityService().loadDynamicObjectArray(savedAssessObjectIdList.toArray());
            returnDataList.addAll(Arrays.asList(savedAssessObjectArr));
        }
        final DynamicObject[] saveData = tempList.toArray(new DynamicObject[0]);
        final DynamicObject[] save = (DynamicObject[]) new AssessObjectEntityService().save(saveData);
        // Back-filled start cycles are saved after the new rows, and the matched objects were
        // reloaded before that save.
        new AssessObjectEntityService().save(updatateCycleList.toArray(new DynamicObject[0]));
        returnDataList.addAll(Arrays.asList(save));
        return returnDataList.toArray(new DynamicObject[0]);
    }

    /**
     * Gives the last period of the assessment cycle in the scheme's end year. The cycle type comes
     * from the first periodconfentity row when isperiodassess is set, so that entry must be
     * non-empty; otherwise it comes from the scheme's cycletype. Only the first letter of the
     * execute scheme's timetag counts, e.g. "M5" with the id marked quarterly gives endyear +
     * "Q4".
     */
    private String getEndYearByActivity(DynamicObject schemeDynObj, DynamicObject activityDynObj) {
        String executeSchemeTimeTagName = activityDynObj.getString("executescheme.timetag.name");
        DynamicObject cycleTypeDynObj;
        if (schemeDynObj.getBoolean("isperiodassess")) {
            DynamicObjectCollection periodConfEntry = schemeDynObj.getDynamicObjectCollection("periodconfentity");
            cycleTypeDynObj = periodConfEntry.get(0).getDynamicObject("pcycletype");
        } else {
            cycleTypeDynObj = schemeDynObj.getDynamicObject("cycletype");
        }
        // 执行方案为月考核
        if (executeSchemeTimeTagName.startsWith("M")) {
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            // 年
            if (1363179570613844992L == cycleTypeId) {
                return formatEndPeriodYear(schemeDynObj, "Y");
                    // 半年
            } else if (1363179723043240960L == cycleTypeId) {
                return formatEndPeriodYear(schemeDynObj, "H2");
                // 季度
            } else if (1363180109330260992L == cycleTypeId) {
                return formatEndPeriodYear(schemeDynObj, "Q4");
                // 月
            } else {
                return formatEndPeriodYear(schemeDynObj, "M12");
            }
        } else if (executeSchemeTimeTagName.startsWith("Q")) {
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            // 年
            if (1363179570613844992L == cycleTypeId) {
                return formatEndPeriodYear(schemeDynObj, "Y");
                    // 半年
            } else if (1363179723043240960L == cycleTypeId) {
                return formatEndPeriodYear(schemeDynObj, "H2");
                // 季度
            } else {
                return formatEndPeriodYear(schemeDynObj, "Q4");
            }
        } else if (executeSchemeTimeTagName.startsWith("H")) {
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if (cycleTypeId == 1363179723043240960L) {
                return formatEndPeriodYear(schemeDynObj, "H2");
            }
            return formatEndPeriodYear(schemeDynObj, "Y");
        }
        return formatEndPeriodYear(schemeDynObj, "Y");
    }

    /**
     * Gives the period of the cycle that contains the activity's own execute period, using the
     * activity's year rather than the scheme's. The cycle type is chosen as in
     * getEndYearByActivity, and the timetag name must be non-null and start with a letter followed
     * by digits when it begins with M or Q.
     */
    private String getStartYearByActivity(DynamicObject schemeDynObj, DynamicObject activityDynObj) {
        String executeSchemeTimeTagName = activityDynObj.getString("executescheme.timetag.name");
        // 考核周期
        DynamicObject cycleTypeDynObj;
        if (schemeDynObj.getBoolean("isperiodassess")) {
            DynamicObjectCollection periodConfEntry = schemeDynObj.getDynamicObjectCollection("periodconfentity");
            cycleTypeDynObj = periodConfEntry.get(0).getDynamicObject("pcycletype");
        } else {
            cycleTypeDynObj = schemeDynObj.getDynamicObject("cycletype");
        }
        // 方案执行为月考核
        if (executeSchemeTimeTagName.startsWith("M")) {
            // The digits after "M" are parsed as the month, e.g. "M8" gives 8; a non-numeric
            // suffix throws NumberFormatException.
            int month = Integer.parseInt(executeSchemeTimeTagName.substring(1));
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            // 考核周期-年
            if (1363179570613844992L == cycleTypeId) {
                return formatStartPeriodYear(activityDynObj, "Y");
                // 考核周期-半年
            } else if (1363179723043240960L == cycleTypeId) {
                // Months 7 to 12 fall in H2 and 1 to 6 in H1, so month 8 gives year + "H2".
                if (month > 6) {
                    return formatStartPeriodYear(activityDynObj, "H2");
                } else {
                    return formatStartPeriodYear(activityDynObj, "H1");
                }
                // 考核周期-季度
            } else if (1363180109330260992L == cycleTypeId) {
                // Months are grouped three per quarter: 8 is above 6 and at most 9, so "M8" gives
                // year + "Q3".
                if (month <= 3) {
                    return formatStartPeriodYear(activityDynObj, "Q1");
                } else if (month <= 6) {
                    return formatStartPeriodYear(activityDynObj, "Q2");
                } else if (month <= 9) {
                    return formatStartPeriodYear(activityDynObj, "Q3");
                } else {
                    return formatStartPeriodYear(activityDynObj, "Q4");
                }
                // 考核周期-月
            } else {
                // For a monthly or unrecognised cycle id the execute tag itself is used, e.g.
                // "2024M8".
                return formatStartPeriodYear(activityDynObj, executeSchemeTimeTagName);
            }
        } else if (executeSchemeTimeTagName.startsWith("Q")) {
            // The digits after "Q" are the quarter; quarters 3 and 4 map to H2 and 1 and 2 to H1
            // for the half-year id.
            int quarter = Integer.parseInt(executeSchemeTimeTagName.substring(1));
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            // 考核周期-年
            if (1363179570613844992L == cycleTypeId) {
                return formatStartPeriodYear(activityDynObj, "Y");
                // 考核周期-半年
            } else if (1363179723043240960L == cycleTypeId) {
                if (quarter > 2) {
                    return formatStartPeriodYear(activityDynObj, "H2");
                } else {
                    return formatStartPeriodYear(activityDynObj, "H1");
                }
            } else {
                // Any id other than yearly or half-yearly keeps the quarter tag itself, e.g.
                // "2024Q3".
                return formatStartPeriodYear(activityDynObj, executeSchemeTimeTagName);
            }
        } else if (executeSchemeTimeTagName.startsWith("H")) {
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            // A half-yearly execution keeps its own tag only for the half-year cycle id; otherwise
            // the whole year "Y" is used, as for any other prefix.
            if (cycleTypeId == 1363179723043240960L) {
                return formatStartPeriodYear(activityDynObj, executeSchemeTimeTagName);
            }
            return formatStartPeriodYear(activityDynObj, "Y");
        }
        return formatStartPeriodYear(activityDynObj, "Y");
    }

    /**
     * Joins the four-digit end year with the period tag, e.g. an end date in 2025 with "Q4" gives
     * "2025Q4".
     */
    private String formatEndPeriodYear(DynamicObject schemeDynObj, String period) {
        return HRDateTimeUtils.format(schemeDynObj.getDate("endyear"), "yyyy") + period;
    }

    /**
     * Same format, but the year comes from the activity's year field.
     */
    private String formatStartPeriodYear(DynamicObject activityDynObj, String period) {
        return HRDateTimeUtils.format(activityDynObj.getDate("year"), "yyyy" ) + period;
    }

    public DynamicObject[] queryListByIds(List<Long> ids) {
        return new AssessObjectEntityService().queryListByIds(ids);
    }


    /**
     * Each map value says whether an organisation's lower levels are included: true ids are
     * expanded into all their sub-organisations as of now, false ids are used as they are.
     * Assessment objects of the scheme found for the combined id list are then deleted by primary
     * key.
     */
    public void deleteAssObjByOrgNSchemeId(long schemeId, Map<Long, Boolean> delOrg){
        List<Long> delOrgIds = new ArrayList<>(delOrg.size());
        List<Long> containLowerOrgIds = new ArrayList<>(delOrg.size());
        for (Map.Entry<Long, Boolean> org : delOrg.entrySet()) {
            if (org.getValue()){
                containLowerOrgIds.add(org.getKey());
            }else {
                delOrgIds.add(org.getKey());
            }
        }
        IHAOSBatchAdminOrgInfoQueryService adminOrgInfoQueryService = new HAOSBatchAdminOrgInfoQueryServiceImpl();
        List<Map<String, Object>> resultList = adminOrgInfoQueryService.batchGetAllSubOrg(containLowerOrgIds,new Date());
        // The raw List cast lets the "orgId" values join the Long list without a type check, so
        // each must really be a Long for later use.
        delOrgIds.addAll((List) resultList.stream().map(map -> map.get("orgId")).collect(Collectors.toList()));
        DynamicObject[] assObj = new AssessObjectEntityService().queryListBySchemeIdNOrg(schemeId, delOrgIds);
        new AssessObjectEntityService().delete(Arrays.stream(assObj).map(DataEntityBase::getPkValue).toArray());
    }

    public DynamicObject[] queryAllObjByIds(List<Long> ids){
        return new AssessObjectEntityService().queryAllObjByIds(ids);
    }

    /**
     * Expands the flagged organisations the same way, then passes the combined list to
     * queryListNotContainOrg instead of queryListBySchemeIdNOrg and deletes whatever it returns by
     * primary key.
     */
    public void deleteOrgLowerAssObjByOrgNSchemeId(Long schemeId, Map<Long,Boolean> orgMap){
        List<Long> notContainLowerOrgIds = new ArrayList<>(orgMap.size());
        List<Long> containLowerOrgIds = new ArrayList<>(orgMap.size());
        for (Map.Entry<Long, Boolean> org : orgMap.entrySet()) {
            if (org.getValue()){
                containLowerOrgIds.add(org.getKey());
            }else {
                notContainLowerOrgIds.add(org.getKey());
            }
        }
        IHAOSBatchAdminOrgInfoQueryService adminOrgInfoQueryService = new HAOSBatchAdminOrgInfoQueryServiceImpl();
        List<Map<String, Object>> resultList = adminOrgInfoQueryService.batchGetAllSubOrg(containLowerOrgIds, new Date());
        notContainLowerOrgIds.addAll((List) resultList.stream().map(map -> map.get("orgId")).collect(Collectors.toList()));
        DynamicObject[] assObj = new AssessObjectEntityService().queryListNotContainOrg(schemeId, notContainLowerOrgIds);
        new AssessObjectEntityService().delete(Arrays.stream(assObj).map(DataEntityBase::getPkValue).toArray());
    }

    /**
     * Counts performance-file records in pmd_perffile, not assessment objects, that match all the
     * given filters.
     */
    public int countNoJoinObj(List<QFilter> dataFilters) {
        return new PerffileEntityService().count("pmd_perffile", dataFilters.toArray(new QFilter[0]));
    }

    /**
     * Counts assessment objects in epa_assessobject that match all the given filters.
     */
    public int countJoinObj(List<QFilter> dataFilters) {
        return new AssessObjectEntityService().count("epa_assessobject", dataFilters.toArray(new QFilter[0]));
    }


    public void deleteAssessObjectByPerfFileIdList(long schemeId, List<Long> perfFileIdList){
        // Deletes in a single filtered call; the filter is limited to the given scheme so the same
        // performance files in other schemes are kept.
        QFilter qFilter = new QFilter("perfile","in",perfFileIdList);
        qFilter.and("scheme","=",schemeId);
        new AssessObjectEntityService().deleteByFilter(qFilter.toArray());
    }

    public DynamicObject[] queryByFilters(QFilter[] qFilters) {
        // The projection includes perffilev.bsled, which deduplicateByPerffile reads when picking
        // the newest version.
        String selectProperties = "perfile,perfile.bsed,perfile.bsled,perfile.archivesstatus,perfile.affiliateadminorg,perfile.startdate,perfile.enddate,pmdorg,employee,resperson,assgroup,employee,startcycle,endcycle,perffilev,perffilev.bsled";
        return new AssessObjectEntityService().query(selectProperties, qFilters);

    }

    /**
     * Keeps one object per perfile.id, choosing the one whose performance-file version has the
     * latest bsled date, in first-seen order. A null or single-element input is returned as the
     * same array.
     */
    public DynamicObject[] deduplicateByPerffile(DynamicObject[] assessObjects) {
        if (assessObjects == null || assessObjects.length <= 1) {
            return assessObjects;
        }
        Map<Long, DynamicObject> latestByPerffile = new LinkedHashMap<>();
        for (DynamicObject obj : assessObjects) {
            long perfileId = obj.getLong("perfile.id");
            DynamicObject existing = latestByPerffile.get(perfileId);
            if (existing == null) {
                latestByPerffile.put(perfileId, obj);
            } else {
                Date existingBsled = getBsledFromPerffilev(existing);
                Date currentBsled = getBsledFromPerffilev(obj);
                // A candidate replaces the kept object only when its date is non-null and the kept
                // date is null or strictly earlier; equal dates keep the first. For example, bsled
                // dates of January and March for one file keep the March object.
                if (currentBsled != null && (existingBsled == null || currentBsled.after(existingBsled))) {
                    latestByPerffile.put(perfileId, obj);
                }
            }
        }
        return latestByPerffile.values().toArray(new DynamicObject[0]);
    }

    /**
     * Reads the flattened "perffilev.bsled" value first, then falls back to the referenced
     * perffilev object's bsled, and returns null when neither is a date.
     */
    private Date getBsledFromPerffilev(DynamicObject obj) {
        Object bsledValue = obj.get("perffilev.bsled");
        if (bsledValue instanceof Date) {
            return (Date) bsledValue;
        }
        Object perffilevObj = obj.get("perffilev");
        if (perffilevObj instanceof DynamicObject) {
            return ((DynamicObject) perffilevObj).getDate("bsled");
        }
        return null;
    }
}
