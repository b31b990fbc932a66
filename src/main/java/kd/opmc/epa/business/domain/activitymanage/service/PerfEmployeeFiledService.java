/*
 * Supplies person data for evaluation pages. It fills a caller's map with job level, job sequence,
 * direct superiors and finish date, all read from an evaluation object's performance file. It
 * decides whether a person-info hover tip is needed, based on the employee info configuration of
 * an assessment form. It also finds an evaluation object's assessment form through its activity.
 * Missing superiors or finish dates are shown as a hyphen, and superiors come from an external
 * superior-relation service, called once per evaluation object.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.Tips;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.pbs.business.external.hrpi.IOPMCHRPIEmpSupRelService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCHRPIEmpSupRelServiceImpl;

public class PerfEmployeeFiledService {
	
	private static final Log LOG = LogFactory.getLog(PerfEmployeeFiledService.class);
	
	/**
	 * Placeholder text shown when there is no finish date or no superior to display.
	 */
	private static final String HORIZONTAL_LINE = "-";
	
	/**
	 * This shared static formatter turns dates into year-month-day strings for the finishdate
	 * entry.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	
    /**
     * Writes into the caller's map and overwrites existing keys. An empty evalObj or a null map
     * leaves the map untouched.
     */
    public void setPerfEmployeeFiled(DynamicObject evalObj,Map<String, Object> evalFieldConfMap) {
        if (HRObjectUtils.isEmpty(evalObj) || null == evalFieldConfMap) {
            return;
        }

        // 员工职级，取自绩效档案
        evalFieldConfMap.put("joblevel", evalObj.getString("perffilev.joblevel.name"));
        // 员工职位序列，取自绩效档案
        evalFieldConfMap.put("jobseq", evalObj.getString("perffilev.jobseq.name"));
        // 直接上级，需外部服务获取
        String superiorNames = new PerfEmployeeFiledService().getSuperiorUserIdsByPersonIds(evalObj.getLong("perffilev.employee.id"));
        evalFieldConfMap.put("superior", superiorNames);
        
        Date finishDate = evalObj.getDate("perffilev.finishdate");
        if (finishDate != null) {
        	synchronized (format) {
        		evalFieldConfMap.put("finishdate", format.format(finishDate));
        	}
		}else {
			 // 无任期结束日期时显示横线
			evalFieldConfMap.put("finishdate", HORIZONTAL_LINE);
		}
    }
    
    /*
     * @description: 查询员工上级信息
     * @param employeeId:员工id
     * @return {*}
     */    
    public String getSuperiorUserIdsByPersonIds(Long employeeId) {
        // Any exception from the superior service is logged and rethrown as KDBizException with
        // systemError, so a service failure reaches the caller as a business error rather than as
        // a hyphen.
        Map<Long, List<Map<String, Object>>> directSuperior = null;
        String superiorSbStr;
        try {
            // 获取员工上级服务
            IOPMCHRPIEmpSupRelService empSupRelService = new OPMCHRPIEmpSupRelServiceImpl();
            directSuperior = empSupRelService.queryDirectSuperior(Collections.singletonList(employeeId),null);
        } catch (Exception e) {
            LOG.error("PerfPersonFiledService Excp :" + e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        // A null result, or no list for this employee, gives the hyphen.
        if(directSuperior == null) {
            return HORIZONTAL_LINE;
        }
        List<Map<String, Object>> superiorList = directSuperior.get(employeeId);

        if ( HRObjectUtils.isEmpty(superiorList)){
            return HORIZONTAL_LINE;
        }
        StringBuilder superiorSb = new StringBuilder();
        int i = 0;
        for (Map<String, Object> superiorInfo : superiorList){
            String superiorName = (String)superiorInfo.get("employee.name");
            String superiorNumber = (String)superiorInfo.get("employee.number");
            // Output is capped at 10 superiors. Only entries with a non-empty name count toward
            // the cap, so unnamed entries are skipped without using a slot.
            if(i >= 10) {
                break;
            }
            
            if (HRStringUtils.isNotEmpty(superiorName)) {
                // Each superior is formatted as name（number）; using full-width parentheses, which
                // builds strings such as "A（001）;B（002）;".
                superiorSb.append(superiorName).append("（").append(superiorNumber).append("）").append(";");
                i++;
            }
        }
       
        superiorSbStr = superiorSb.toString();
        if (superiorSbStr.isEmpty()) {
            return HORIZONTAL_LINE;
        }
        
        // Drops the trailing semicolon, so "A（001）;B（002）;" becomes "A（001）;B（002）".
        return superiorSbStr.substring(0,superiorSbStr.length()-1);
    }
    
    /*
     * @description: 是否显示人员信息tips
     * @param assessformDy:评估表单
     * @return {*}：需展示时返回tips，否则为null
     */    
    public Tips showPersonInfoTips(DynamicObject assessformDy) {
    	
    	// Loads the employee info configuration that the form's empinfoconf field references.
    	EmpInfoConfigEntityService empInfoConfigEntityService = new EmpInfoConfigEntityService();
    	
    	DynamicObject empInfoConfDy = empInfoConfigEntityService.queryOne(assessformDy.getLong("empinfoconf"));
    	
    	// 获取人员信息配置的分录，若分录中有黑名单外的字段需要显示，则显示Tip，否则不显示
    	DynamicObjectCollection empInfoConfEntry  = empInfoConfDy.getDynamicObjectCollection("entryentity");
    	
    	// 定义黑名单
    	List<String> blackList = Arrays.asList("headsculpture","name","number");
    	
    	// 黑名单中的字段即使设置为显示也不参与判断
    	boolean isShowPersonInfoTips = false;
    	for(DynamicObject empInfo : empInfoConfEntry){
    		
    		// Entries with no areafield are ignored.
    		DynamicObject field = empInfo.getDynamicObject("areafield");
    		if( field ==null){
    			continue;
    		}
    		String fieldKey = field.getString("number");
    		// Fields named headsculpture, name or number never turn the tip on. The first other
    		// field with isshow set ends the loop and enables the tip.
    		if(!blackList.contains(fieldKey)){
    			
    			Boolean isShow = empInfo.getBoolean("isshow");
    			if(isShow){
    				isShowPersonInfoTips = true;
					break;
    			}
    		}
    	}
    	
    	// Stays null when no qualifying field is found, so callers must read null as "no tip".
    	Tips tips = null;
    	if (isShowPersonInfoTips) {
    		
            // 显示
        	tips = new Tips();
    		// 1、hr的tips不需要使用title
			tips.setTitle(null);
			// 2、triggertype为悬浮
			tips.setTriggerType("hover");
			// 3、showIcon为设置为false时不显示图标
			tips.setShowIcon(Boolean.FALSE);
			// 4、tip的展示方向，设置为bottom
			tips.setPlace("bottom");
			// 5、billno需传入标识符
			tips.setBillno("epa_personinfo");
			// 6、type为bill
			tips.setType("bill");
		} 
		return tips;
    }
    
    /**
     * 根据评估对象查询其所属活动的评估表单
     * @param actEvalObjId 评估对象id
     */
    public DynamicObject requireAssessForm(Long actEvalObjId) {
        // Follows the chain evaluation object, then its activity, then the activity's assessment
        // form. If either of the first two lookups finds nothing, the method returns null.
        ActEvalObjAdjApplicationService evalService = new ActEvalObjAdjApplicationService();

        DynamicObject actEvalObj = evalService.queryActEvalObjById(actEvalObjId);
        if (HRObjectUtils.isEmpty(actEvalObj)) {
            return null;
        }
        Long activityId = actEvalObj.getLong("activity.id");

        ActEvalObjDetailApplicationService actService = new ActEvalObjDetailApplicationService();
        DynamicObject activityObj = actService.queryActivityById(activityId);
        if (HRObjectUtils.isEmpty(activityObj)) {
            return null;
        }

        // The form query's result is returned as is, so whatever that query yields for this id
        // reaches the caller.
        long assessFormId = activityObj.getLong("assessform.id");

        // 查询评估表单
        DynamicObject assessFormDynObj = actService.queryExecuteAssessForm(assessFormId);

        return assessFormDynObj;
    }
    
     
}
