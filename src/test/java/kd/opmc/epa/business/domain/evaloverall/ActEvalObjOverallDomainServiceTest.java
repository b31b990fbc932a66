/*
 * Checks the overall-evaluation domain service against SEED, which the adjustment tests extend. It
 * covers per-node grid columns and permission flags from dynamic permission 30, and saving summary
 * records once per task. It also covers task checks and state changes, level bands and score
 * ranges from the assessment form, and the records carried from earlier roles. SEED is written
 * with single quotes and converted to JSON in one step, and perm() nests a node's configuration
 * inside it as an escaped string. ids() and flags() turn service results into short strings and
 * are shared with the adjustment tests.
 */
package kd.opmc.epa.business.domain.evaloverall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.util.Pair;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.evaloverall.entity.EvalRecordwithPrevTaskDto;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;

public class ActEvalObjOverallDomainServiceTest {

    /*
     * Activity 10 (form 20) runs objects 51 and 52 through processes 100 and 101 with the nodes
     * self (3001), manager (3002) and HR (3003); tasks 150/160 (self) are processed, 151/161
     * (manager) are the current user's, 152 (HR) is another user's. The manager node sees the
     * sum area (ose required, ole read-only, eval hidden), the name and number of the employee
     * area, and the scores of its own and earlier nodes; the self node's sum area is hidden. The
     * self role carries its grade to the next role but not its evaluation. Process 101 is stopped.
     */
    public static final String SEED = ("{'$refs':{'flowrutask':'pbs_flowrutask','flowruproc':'pbs_flowruproc',"
            + "'flowrunode':'pbs_flowrunode','flowrurole':'pbs_flowrurole','activity':'epa_activity'},"
            + "'epa_activity':[{'id':10,'assessform':20,'dynamicpermission':30},{'id':11,'assessform':21}],"
            + "'epa_assessform':[{'id':20,'numaccuracy':2,'scaletype':'30','evalway':'10','sumconf':600,'sumperflevel':700,"
            + "'scoresystem':800,'empinfoconf':500,'evasumlimit':'30','limitmaxscore':100,'limitminscore':10},"
            + "{'id':21,'scoresystem':800,'sumperflevel':700,'evasumlimit':'20'},{'id':22,'scoresystem':801,'sumperflevel':700}],"
            + "'epa_sumconf':[{'id':600,'entryentity':[{'areafield':{'id':1006,'number':'ose','max':100,'min':0},'fieldcustname':'Total'},"
            + "{'areafield':{'id':1007,'number':'ole'},'fieldcustname':'Grade'},"
            + "{'areafield':{'id':1008,'number':'eval','max':500,'min':0},'fieldcustname':'Comment'}]}],"
            + "'epa_areafieldreg':[{'id':1006,'number':'ose'},{'id':1007,'number':'ole'},{'id':1008,'number':'eval'},"
            + "{'id':7001,'number':'name','index':1},{'id':7002,'number':'number','index':2},{'id':7003,'number':'position','index':3}],"
            + "'pbs_perflevel':[{'id':700,'entryentity':[{'levelname':'A','seq':1},{'levelname':'B','seq':2},{'levelname':'C','seq':3}],"
            + "'scoremapentryentity':[{'scoresystem':800,'levelscoremap':'10','scoresubentryentity':["
            + "{'seq':1,'minscore':90,'scoreminoperation':'20'},"
            + "{'seq':2,'maxscore':90,'scoremaxoperation':'10','minscore':60,'scoreminoperation':'20'},"
            + "{'seq':3,'maxscore':60,'scoremaxoperation':'10'}]}]}],"
            + "'pbs_scoresystem':[{'id':800,'maxscore':120,'minscore':0},{'id':801,'maxscore':5,'minscore':0}],"
            + "'epa_dynamicpermission':[{'id':30,'perconfigentry':["
            + perm(3002, "{'areapageInsId':600,'areaDisplay':true,'fieldEntries':["
                    + "{'areaFieldId':1006,'fieldDisplay':true,'fieldModify':true,'fieldMustInput':true},"
                    + "{'areaFieldId':1007,'fieldDisplay':true,'fieldMustInput':true},"
                    + "{'areaFieldId':1008,'fieldModify':true,'fieldMustInput':true}]}") + ","
            + perm(3002, "{'areapageInsId':500,'areaDisplay':true,'fieldEntries':[{'areaFieldId':7002,'fieldDisplay':true},"
                    + "{'areaFieldId':7001,'fieldDisplay':true,'fieldMustInput':true},{'areaFieldId':7003}]}") + ","
            + perm(3002, "{'scoreContentId':1,'scoreShowAreaId':2}") + ","
            + perm(3002, "{'scoreContentId':3,'scoreShowAreaId':4}") + ","
            + perm(3001, "{'areapageInsId':600,'fieldEntries':[{'areaFieldId':1006,'fieldDisplay':true}]}") + "]}],"
            + "'epa_scorecontent':[{'id':1,'number':'sum'},{'id':3,'number':'anonymous'}],"
            + "'epa_scoreshowarea':[{'id':2,'number':'show_selfandpre'},{'id':4,'number':'show_self'}],"
            + "'pbs_flowruproc':[{'id':100,'actevalobj':51,'procstatus':'10'},{'id':101,'actevalobj':52,'procstatus':'30'}],"
            + "'pbs_flowrunode':[{'id':110,'flowruproc':100,'activity':10,'index':1,'name':'Self','flownodedef':{'id':3001,'nodename':'Self'}},"
            + "{'id':111,'flowruproc':100,'activity':10,'index':2,'name':'Manager','flownodedef':{'id':3002,'nodename':'Manager'}},"
            + "{'id':112,'flowruproc':100,'activity':10,'index':3,'name':'HR','flownodedef':{'id':3003,'nodename':'HR'}},"
            + "{'id':120,'flowruproc':101,'activity':10,'index':1,'name':'Self','flownodedef':{'id':3001,'nodename':'Self'}},"
            + "{'id':121,'flowruproc':101,'activity':10,'index':2,'name':'Manager','flownodedef':{'id':3002,'nodename':'Manager'}}],"
            + "'pbs_flowrurole':[{'id':130,'flowrunode':110,'turnoversort':1,'flowdefrole':140},"
            + "{'id':131,'flowrunode':111,'turnoversort':1,'flowdefrole':141},{'id':133,'flowrunode':112,'turnoversort':1,'flowdefrole':143},"
            + "{'id':135,'flowrunode':120,'turnoversort':1,'flowdefrole':140},{'id':136,'flowrunode':121,'turnoversort':1,'flowdefrole':141}],"
            + "'pbs_flowdefrole':[{'id':140,'confjson':'{\\'isgradenext\\':true}'},"
            + "{'id':141,'confjson':'{\\'isgradenext\\':true,\\'isevaluatenext\\':true}'},{'id':143,'confjson':'{}'}],"
            + "'pbs_flowrutask':["
            + "{'id':150,'flowruproc':100,'flowrunode':110,'flowrurole':130,'activity':10,'handler':{'id':1},'taskstatus':'30',"
            + "'iscotask':false,'modifytime':'2024-01-01 10:00:00'},"
            + "{'id':151,'flowruproc':100,'flowrunode':111,'flowrurole':131,'activity':10,'handler':{'id':1},'taskstatus':'25',"
            + "'iscotask':false,'isrollbacked':true,'modifytime':'2024-01-02 10:00:00'},"
            + "{'id':152,'flowruproc':100,'flowrunode':112,'flowrurole':133,'activity':10,'handler':{'id':2},'taskstatus':'20',"
            + "'iscotask':false,'modifytime':'2024-01-02 11:00:00'},"
            + "{'id':160,'flowruproc':101,'flowrunode':120,'flowrurole':135,'activity':10,'handler':{'id':1},'taskstatus':'30',"
            + "'iscotask':false,'modifytime':'2024-01-01 12:00:00'},"
            + "{'id':161,'flowruproc':101,'flowrunode':121,'flowrurole':136,'activity':10,'handler':{'id':1},'taskstatus':'20',"
            + "'iscotask':false,'modifytime':'2024-01-02 12:00:00'}],"
            + "'pbs_batchtaskmap':[{'id':191,'batchtask':190,'rutask':151},{'id':192,'batchtask':190,'rutask':152}],"
            + "'epa_actevalobj':[{'id':51,'activity':10},{'id':52,'activity':10},{'id':53,'activity':11}],"
            + "'epa_objnoderes':[{'id':180,'actevalobj':51,'flowruproc':100,'flowrunode':110,'sont':85.456},"
            + "{'id':181,'actevalobj':51,'flowruproc':100,'flowrunode':111,'sont':88},"
            + "{'id':182,'actevalobj':52,'flowruproc':101,'flowrunode':120,'sont':70.004},"
            + "{'id':183,'actevalobj':52,'flowruproc':101,'flowrunode':121,'sont':75}],"
            + "'epa_evalsumareains':[{'id':170,'flowrutask':150,'actevalobj':51,'activity':10,'ose':85,'ole':'2','eval':'good',"
            + "'modifytime':'2024-01-01 10:00:00'},{'id':171,'flowrutask':160,'actevalobj':52,'activity':10,'ose':70,'ole':'2',"
            + "'eval':'ok','modifytime':'2024-01-01 12:00:00'}],"
            + "'epa_genarearecord':[{'id':440,'actevalobj':51,'flowrutask':150,'flowrurole':130,'modifytime':'2024-01-01 10:00:00'},"
            + "{'id':441,'actevalobj':51,'flowrutask':151,'flowrurole':131,'modifytime':'2024-01-02 10:00:00'}],"
            + "'epa_objadjrecord':[{'id':450,'actevalobj':51,'flowrutask':150,'flowruproc':100,'atcs':86,'modifytime':'2024-01-01 10:00:00'}],"
            + "'epa_objgenareains':[{'id':400,'entryentity':[{'id':401,'evalmode':'10','indctrname':'Sales','indctrscore':60,'seq':1},"
            + "{'id':402,'evalmode':'20','indctrname':'Auto','seq':2},{'id':403,'evalmode':'10','indctrname':'Quality','indctrscore':40,'seq':3}]}],"
            + "'epa_objgennoderes':[{'id':410,'area':400,'flowruproc':100,'actevalobj':51,'indicator':{'id':401},'flowrunode':110,'son':50},"
            + "{'id':411,'area':400,'flowruproc':100,'actevalobj':51,'indicator':{'id':403},'flowrunode':110,'son':30},"
            + "{'id':412,'area':400,'flowruproc':100,'actevalobj':51,'indicator':{'id':401},'flowrunode':111,'son':55}],"
            + "'epa_normalconf':[{'id':420,'entryentity':[{'areafield':{'number':'indctrname'},'fieldcustname':'Indicator'},"
            + "{'areafield':{'number':'indctrscore'},'fieldcustname':'Score'}]}]}").replace('\'', '"');

    /** A row of a dynamic permission: the entry of a flow node definition, as JSON. */
    public static String perm(long nodeDefId, String json) {
        // Single quotes inside json become \' here, and the quote swap on SEED turns them into \",
        // so the configuration stays one JSON string value inside the outer document. The confjson
        // entries use the same escape written by hand.
        return "{'flowdefnodeid':" + nodeDefId + ",'mainconfiguration':'" + json.replace("'", "\\'") + "'}";
    }

    public static String ids(List<Map<String, Object>> fields) {
        // Yields each field's "id" in result order, printed as a list, such as "[ose, ole]".
        return fields.stream().map(f -> String.valueOf(f.get("id"))).collect(Collectors.toList()).toString();
    }

    /** display, must-input and modify flags of one field of a permission map as 0/1 */
    public static String flags(Map<String, Object> permMap, String key) {
        // A missing flag counts as 0 just like false, since only Boolean.TRUE gives 1, but the
        // entry for key must be present in permMap.
        Map<?, ?> flags = (Map<?, ?>) permMap.get(key);
        return key + ":" + Arrays.asList("fielddisplayitem", "fieldmustinputitem", "fieldmodifyitem").stream()
                .map(f -> Boolean.TRUE.equals(flags.get(f)) ? "1" : "0").collect(Collectors.joining());
    }

    /**
     * Builds a summary row whose activity is a nested object with id 10, where the adjustment rows
     * set the activity as a plain long.
     */
    private static DynamicObject row(long taskId, long objId, String ose, String ole, String eval) {
        DynamicObject task = new DynamicObject();
        task.set("id", taskId);
        DynamicObject obj = new DynamicObject();
        obj.set("id", objId);
        DynamicObject activity = new DynamicObject();
        activity.set("id", 10L);
        obj.set("activity", activity);
        DynamicObject row = new DynamicObject();
        row.set("flowrutask", task);
        row.set("actevalobj", obj);
        row.set("ose", new BigDecimal(ose));
        row.set("ole", ole);
        row.set("eval", eval);
        return row;
    }

    @Test
    void gridColumnsFollowTheNodesPermissionsAndScoreScope() {
        Store.seedJson(SEED);
        ActEvalObjOverallDomainService service = new ActEvalObjOverallDomainService();

        // Task 151 runs on node 3002, where eval is not displayed, so only ose and ole come back.
        List<Map<String, Object>> sumFields = service.querySumConf(151L);
        assertEquals("[ose, ole]", ids(sumFields));
        // The names are the custom names from sum config 600. ose is open and required, ole is
        // locked, and ole's combo lists the three levels A, B and C of perf level 700.
        assertEquals("Total false true 15 Grade true 3", sumFields.get(0).get("name") + " " + sumFields.get(0).get("lock") + " "
                + sumFields.get(0).get("mustinput") + " " + sumFields.get(0).get("precision") + " " + sumFields.get(1).get("name")
                + " " + sumFields.get(1).get("lock") + " " + ((List<?>) sumFields.get(1).get("comboitem")).size());
        // the self node's sum area is hidden
        assertEquals("[]", ids(service.querySumConf(150L)));
        // two scored nodes, both kept by "own and earlier nodes" for the manager's node 2
        assertEquals("[node1, node2]", ids(service.queryEvalObjNodes(Arrays.asList(
                Collections.singletonMap("taskId", 151L), Collections.singletonMap("taskId", 161L)))));
        // Node results of each task's process are keyed by process id and rounded to the form's
        // two decimals, so 85.456 becomes 85.46 and 70.004 becomes 70.00.
        assertEquals("{100=[85.46, 88.00], 101=[70.00, 75.00]}", new TreeMap<>(service.queryObjNodeResRecordByTaskIdList(Arrays.asList(151L, 161L))).toString());
        // two tasks of one process give no scores
        assertEquals("{100=[]}", service.queryObjNodeResRecordByTaskIdList(Arrays.asList(150L, 151L)).toString());
        // Name and number come in index order without the undisplayed position, followed by
        // adminorgst and positionindex.
        assertEquals("[name, number, adminorgst, positionindex]", ids(service.queryOverallPersonInfoFields(151L)));

        // Columns come from normal config 420's custom names plus one per scoring node, named
        // after the node with 得分 appended. Rows keep only indicators of evalmode "10", so the
        // automatic 402 is dropped, and 403 has no result from node 111, so its son2 is null.
        Map<String, Object> grid = service.getGenEvalNodeSon(51L, 151L, 400L, 420L, "10");
        assertEquals("{id=id, indctrname=Indicator, indctrscore=Score, son1=Self得分, son2=Manager得分}", grid.get("columns").toString());
        assertEquals("[{id=401, indctrname=Sales, weight=null, indctrscore=60, son1=50, son2=55}, "
                + "{id=403, indctrname=Quality, weight=null, indctrscore=40, son1=30, son2=null}]", grid.get("dataSource").toString());
    }

    @Test
    void permissionMapsGiveThreeFlagsPerSummaryField() {
        Store.seedJson(SEED);
        ActEvalObjOverallDomainService service = new ActEvalObjOverallDomainService();

        // ose gets all three flags, ole lacks modify, and eval keeps only modify.
        Map<String, Object> perm = service.querySumPermMap(151L);
        // eval is hidden, so it is not required though its setting says so
        assertEquals("ose:111 ole:110 eval:001", flags(perm, "ose") + " " + flags(perm, "ole") + " " + flags(perm, "eval"));
        // Node 110's permission sets no areaDisplay, so every flag is 0, even for the ose field it
        // marks as displayed.
        Map<String, Object> selfPerm = service.querySumMapByRunnode(110L);
        assertEquals("ose:000 ole:000 eval:000", flags(selfPerm, "ose") + " " + flags(selfPerm, "ole") + " " + flags(selfPerm, "eval"));
        // Must-input follows the flags above, so eval's own setting is overruled by its hidden
        // state.
        assertEquals("{eval=false, ole=true, ose=true}", new TreeMap<>(service.querySumMustInputMap(151L)).toString());
        // Custom names are given for all three fields, hidden or not.
        assertEquals("{eval=Comment, ole=Grade, ose=Total}", new TreeMap<>(service.querySumCustNameMap(151L)).toString());
        assertEquals("[eval, ole, ose]", new TreeMap<>(service.querySumConfigByTaskId(151L)).keySet().toString());
        // Besides node and scopes, this map carries role 131 of the task and its turnover order 1.
        assertEquals("{anonymous=show_self, flowrunodeId=111, flowrunodeIndex=2, flowruroleId=131, sum=show_selfandpre, turnoversort=1}",
                new TreeMap<>(service.queryPermissionConfig(151L)).toString());
        // Both tasks run on definition 3002, so the batch result has one entry holding its two
        // scopes.
        Map<?, ?> scope = (Map<?, ?>) service.queryBatchProcessPermSettingScope(Arrays.asList(151L, 161L)).get(3002L);
        assertEquals("{anonymous=show_self, sum=show_selfandpre}", new TreeMap<>(scope).toString());
    }

    @Test
    void summaryRecordsAreSavedOncePerTask() {
        Store.seedJson(SEED);
        ActEvalObjOverallDomainService service = new ActEvalObjOverallDomainService();

        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Neither task has a summary record yet (170 and 171 belong to tasks 150 and 160), so this
        // save adds two.
        rows.add(row(151L, 51L, "88", "2", "fine"));
        rows.add(row(161L, 52L, "72", "2", "fair"));
        service.saveSumRecord(rows);
        // the same task again updates its record; a new task gets one
        service.saveSumObj(row(151L, 51L, "91", "1", "great"));
        service.saveSumObj(row(152L, 51L, "80", "2", "hr"));

        // Two seeded records, two from saveSumRecord and one for task 152 make 5, since the second
        // save for 151 changed its record in place.
        assertEquals(5, Store.query("epa_evalsumareains", null).size());
        // The application service returns that record with the second save's values, and the
        // object id is taken from the row.
        DynamicObject record = new ActEvalObjOverallApplicationService().querySumAreaEvalRecord(151L);
        assertEquals("91 1 great 51", record.getBigDecimal("ose").stripTrailingZeros().toPlainString() + " " + record.getString("ole")
                + " " + record.getString("eval") + " " + record.getLong("actevalobj"));
        // The activity of the new record comes from the row's nested activity object.
        assertEquals(10L, service.querySumAreaEvalRecord(152L).getLong("activity"));
        // Saving clears the rollback flag that task 151 carries in the seed.
        assertFalse(Store.get("pbs_flowrutask", 151L).getBoolean("isrollbacked"));
    }

    @Test
    void tasksAreCheckedHandledSubmittedRejectedAndListedInBatches() {
        Store.seedJson(SEED);
        ActEvalObjOverallDomainService service = new ActEvalObjOverallDomainService();

        // Task 151 is the current user's, 152 belongs to handler 2, and 161's process has status
        // 30. The message for 152 differs from the adjustment service's wording.
        Pair<Boolean, String> own = service.checkTaskInfo(151L);
        Pair<Boolean, String> othersTask = service.checkTaskInfo(152L);
        Pair<Boolean, String> stopped = service.checkTaskInfo(161L);
        assertEquals("true|false 任务信息不存在|false 评估流程的状态为“已暂停”，评估流程恢复正常后将发送通知消息给您，之后您可再评估。",
                own.getKey() + own.getValue() + "|" + othersTask.getKey() + " " + othersTask.getValue() + "|" + stopped.getKey()
                        + " " + stopped.getValue());
        // Processing moves task 161 from status 20 to 25.
        service.processTask(Collections.singletonList(161L));
        assertEquals("25", Store.get("pbs_flowrutask", 161L).getString("taskstatus"));
        // The unknown task 159 yields false rather than an error.
        assertEquals("{151=true, 159=false}", new TreeMap<>(service.submitTask(Arrays.asList(151L, 159L))).toString());
        // The rejection leaves the validate map empty, sets task 161 to 40 and stores the reason
        // given.
        assertEquals("{}", service.rejectTask(Collections.singletonList(161L), "redo").getValidateMap().toString());
        assertEquals("{151=30, 161=40}", new TreeMap<>(service.queryTaskStatusMap(Arrays.asList(151L, 161L))).toString());
        assertEquals("redo", Store.get("pbs_flowrutask", 161L).getString("rollbackreason"));

        // batch 190 maps to task 151: the user's manager tasks of the activity; its details skip the other user's task
        assertEquals("[151:51, 161:52]", service.getBatchTaskList(190L, null).stream()
                .map(t -> t.get("taskId") + ":" + t.get("actEvaObjId")).collect(Collectors.toList()).toString());
        assertEquals("[151]", service.getBatchTaskDetails(190L).stream().map(t -> t.get("taskId")).collect(Collectors.toList()).toString());
    }

    @Test
    void levelsFollowTheBandsAndRangesTheFormsLimit() {
        Store.seedJson(SEED);
        ActEvalObjOverallDomainService service = new ActEvalObjOverallDomainService();

        // Form 20 maps scores through score system 800's bands: 95 is 1, 85 lies in 60 up to 90
        // and is 2, and 12 is 3. A null score gives an empty string.
        assertEquals("1 2 3 ", service.calculateLevel(20L, new BigDecimal("95")) + " " + service.calculateLevel(20L, new BigDecimal("85"))
                + " " + service.calculateLevel(20L, new BigDecimal("12")) + " " + service.calculateLevel(20L, null));
        // the level has no mapping for form 22's score system
        assertNull(service.calculateLevel(22L, new BigDecimal("85")));
        // Form 20 sets evasumlimit 30 with its own limits, while form 21's evasumlimit 20 takes
        // score system 800's range.
        assertEquals("{maxscore=100, minscore=10}", new TreeMap<>(service.getScoreRangeMap(51L)).toString());
        assertEquals("{maxscore=120, minscore=0}", new TreeMap<>(service.getScoreRangeMap(53L)).toString());
    }

    @Test
    void earlierRolesCarryTheirGradeAndRecordsAreShownToLaterRoles() {
        Store.seedJson(SEED);
        ActEvalObjOverallDomainService service = new ActEvalObjOverallDomainService();

        // Role 140 of task 150 has isgradenext, so the grade source of task 151 is 150. It lacks
        // isevaluatenext, so 151 has no evaluation source.
        assertEquals(150L, service.queryPreRoleLastTaskOfNextGrade(151L));
        assertNull(service.queryPreRoleLastTaskOfNextEval(151L));
        // the self task is first: nothing before it
        assertNull(service.queryPreRoleLastTaskOfNextGrade(150L));
        // The grade fields of record 170 arrive without its eval.
        DynamicObject carried = service.querySumAreaEvalRecordOfPreRoleLastTask(151L);
        assertEquals("85 2 null", carried.getString("ose") + " " + carried.getString("ole") + " " + carried.getString("eval"));
        // Each task's grade record is its process's self-task record: 170 for 151 and 171 for 161.
        // No evaluation record is carried.
        Map<Long, EvalRecordwithPrevTaskDto> prev = service.queryPrevEvalTasks(Arrays.asList(151L, 161L));
        assertEquals("170 171 null", prev.get(151L).getPrevGradeRecord().getLong("id") + " "
                + prev.get(161L).getPrevGradeRecord().getLong("id") + " " + prev.get(151L).getPrevEvalRecord());

        // Viewed from task 151, only record 170 is returned; for object 52 without a task, its
        // record 171.
        assertEquals("[170]", Arrays.stream(service.querySumRecordByActEvalObjId(51L, 151L)).map(r -> r.getString("id"))
                .collect(Collectors.toList()).toString());
        assertEquals("[171]", Arrays.stream(service.querySumRecordByActEvalObjId(52L)).map(r -> r.getString("id"))
                .collect(Collectors.toList()).toString());
        // Both node results of object 51, 180 and 181, come back.
        assertEquals(2, service.queryNdrRecordByActEvalObjId(51L).length);
        // the manager's own general-area record is not processed yet
        assertEquals("[440]", Arrays.stream(service.queryGenRecordByActEvalObjId(51L, 151L)).map(r -> r.getString("id"))
                .collect(Collectors.toList()).toString());
        // Adjustment record 450 of task 150 carries atcs 86.
        assertEquals("[86]", Arrays.stream(service.queryAdjRecordByActEvalObjId(51L, 151L)).map(r -> r.getString("atcs"))
                .collect(Collectors.toList()).toString());
    }
}
