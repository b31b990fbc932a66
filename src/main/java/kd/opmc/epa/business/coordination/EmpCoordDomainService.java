/*
 * Applies one performance coordination verify bill to the employee's pmd_perffile record and
 * reports the outcome in a map with "success" and "message" keys, never by throwing. It first
 * resolves the bill's change category to a change event and refuses the bill when no event is
 * found. It then takes a per-employee distributed lock, loads or creates the perf file matched by
 * position relation and pmd org, and copies fields listed on a coordination business object.
 * Finally it runs the perffilesave operation in-process.
 */
package kd.opmc.epa.business.coordination;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.constants.EpaCoordinationConstants;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

/**
 * <p>任务领域服务类<br/>
 */
public class EmpCoordDomainService {

    /**
     * Used only to log warnings when the save path throws.
     */
    private static final Log LOG = LogFactory.getLog(EmpCoordDomainService.class);

    /**
     * 操作员工绩效档案
     *
     * @param verifyBill  绩效协同校验单
     * @return 结果
     */
    public Map<String, Object> saveBizObject(DynamicObject verifyBill) {
        // The map starts as success; each failure branch sets success to false and adds a message.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        // 获取变动事件ID
        Map<Long,Long> billIdAndChgEventIdMap = getChgEventId(Collections.singletonList(verifyBill));
        // Bills whose category has no usable event are left out of the returned map, so the 0
        // default means "not found".
        long chgEventId = billIdAndChgEventIdMap.getOrDefault(verifyBill.getLong("id"), 0L);
        // This check runs before the lock is taken, so a bill with no event never blocks the
        // employee's lock.
        if (chgEventId == 0) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("找不到变动类型。", "EmpCoordDomainService_0", "opmc-epa-business"));
            return result;
        }
        long employeeId = verifyBill.getLong("employeev.id");
        // The key is per employee id, so bills for the same employee are handled one at a time.
        // Try-with-resources releases the lock on every return and exception path.
        try (DLock lock = DLock.create("opmc/epa/CoordinationTask-" + employeeId)) {
            // Waits up to 30000 ms. On timeout the else branch reports a busy message instead of
            // saving.
            if (lock.tryLock(30000L)) {
                // 忽略不专管员工
                String unPriEmpAssess = verifyBill.getString("unpriempassess_r62");
                boolean isPrimary = verifyBill.getBoolean("empposorgrel.isprimary");
                // Proceeds when the relation is primary, or when unpriempassess_r62 is anything
                // other than "0", including null. A non-primary relation with "0" saves nothing,
                // and the map still says success true with no message.
                if (isPrimary || !"0".equals(unPriEmpAssess)) {
                    // 修改绩效档案
                    long empposrelId = verifyBill.getLong("empposorgrel.id");
                    long pmdOrgId = verifyBill.getLong("pmdorg_r61.id");
                    // 获取绩效档案
                    DynamicObject existPerfFile =
                        new PerffileDomainService().getPerfFileByEmpposrelAndPmdOrg(empposrelId, pmdOrgId);
                    // With no matching file, an empty pmd_perffile object is filled, so
                    // perffilesave creates a record instead of updating one.
                    if (null == existPerfFile) {
                        HRBaseServiceHelper helper = new HRBaseServiceHelper("pmd_perffile");
                        existPerfFile = helper.generateEmptyDynamicObject();
                    }
                    // 设置字段值
                    setChangedFields(verifyBill, existPerfFile);
                    // 操作
                    OperateOption option = OperateOption.create();
                    // Runs the save locally on the single perf file, passing the option variables
                    // set below.
                    OperationServiceImpl operationService = new OperationServiceImpl();
                    option.setVariableValue("ishasright", "true");
                    option.setVariableValue("skipCheckDataPermission", "true");
                    OperationResult operationResult = operationService.localInvokeOperation("perffilesave",
                        new DynamicObject[] {existPerfFile}, option);
                    String message = operationResult.getMessage();
                    if (!operationResult.isSuccess()) {
                        // On failure, the first error of the first validation result replaces the
                        // operation's general message when such an error exists. Otherwise the
                        // general message is kept.
                        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
                        if (!ObjectUtils.isEmpty(validateErrors)) {
                            List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
                            message =
                                ObjectUtils.isEmpty(allErrorInfo) ? message : allErrorInfo.get(0).getMessage();
                        }
                    }
                    result.put("success", operationResult.isSuccess());
                    result.put("message", message);
                    return result;
                }
            } else {
                result.put("success", false);
                result.put("message", ResManager.loadKDString("该员工有正在处理中的协同任务，请稍后重试。",
                    "EmpCoordDomainService_1", "opmc-epa-business"));
            }
        } catch (KDBizException kdBizException) {
            LOG.warn("OPMC-EPA saveBizObject.fail.kdBizException.warn", kdBizException);
            result.put("success", false);
            result.put("message", kdBizException.getMessage());
        } catch (Exception exception) {
            LOG.warn("OPMC-EPA saveBizObject.fail.warn", exception);
            result.put("success", false);
            result.put("message", ResManager.loadKDString("处理异常，请联系系统管理员。", "EmpCoordDomainService_2",
                "opmc-epa-business"));
        }
        // Reached after a lock timeout, a caught exception, or a skipped non-primary bill.
        return result;
    }

    /**
     * 设置变更值
     *
     * @param verifyBill      校验对象
     * @param existPerfFile   员工绩效档案
     */
    private void setChangedFields(DynamicObject verifyBill, DynamicObject existPerfFile) {
        // 设置协同对象字段
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_coordbizobject61");
        // Loads the coordination business object by a fixed id. Its fieldgroupentry rows configure
        // which perf file fields the bill may change.
        DynamicObject bizObject = helper.loadSingle(EpaCoordinationConstants.COORD_BIZ_OBJECT_ID);
        DynamicObjectCollection groups = bizObject.getDynamicObjectCollection("fieldgroupentry");
        // Picks the group numbered pmd_perffile, and its fieldentry gives the field names to copy.
        DynamicObject group = groups.stream().filter(
                dy -> "pmd_perffile".equals(dy.getString("groupnumber"))
        ).findFirst().orElse(null);
        // 设置字段值
        DynamicObjectCollection fields = group.getDynamicObjectCollection("fieldentry");
        List<String> fieldList = fields.stream().map(
                col -> col.getString("fieldnumber")
        ).collect(Collectors.toList());
        // Each configured field is read from the bill property with the same name plus "_r61". For
        // example, a field "abc" gets the bill's "abc_r61" value, overwriting what an existing
        // file held.
        fieldList.forEach(field -> existPerfFile.set(field, verifyBill.get(field + "_r61")));
        // 人员任职ID
        existPerfFile.set("empposrel", verifyBill.get("empposorgrel"));
        // 任职经历
        existPerfFile.set("assignment", verifyBill.get("assignment"));
        // 员工ID
        existPerfFile.set("employee", verifyBill.get("coordruleparam.employee"));
        // 是否托管,归属部门和职位管理部门相同则置为否，不同则置为是
        String affiliateAdminOrgId = existPerfFile.getString("affiliateadminorg.id");
        String adminOrgId = existPerfFile.getString("adminorg.id");
        // Compared after the copy, so if the configured fields include affiliateadminorg or
        // adminorg, the bill's new values decide isescrow.
        if(StringUtils.equals(affiliateAdminOrgId, adminOrgId)){
            existPerfFile.set("isescrow", false);
        }else {
            existPerfFile.set("isescrow", true);
        }


    }

    /**
     * 根据绩效协同校验单，获取变动记录变动事件ID
     *
     * @param verifyBillList     绩效协同校验单列表
     * @param idOrNumber  校验单ID字段
     * @param chgCategoryIdOrNumber  变动类型ID字段
     * @return key：校验单ID， value：变动事件ID
     */
    private Map<Long,Long> getChgEventId(List<DynamicObject> verifyBillList, String idOrNumber, String chgCategoryIdOrNumber) {
        // A null or empty list gives an empty map without querying.
        if (ObjectUtils.isEmpty(verifyBillList)) {
            return Collections.emptyMap();
        }
        // 1.获取绩效协同校验单ID--变动类别ID map
        Map<Long, Long> billIdAndCategoryIdMap = verifyBillList.stream().collect(Collectors.toMap(
                dy -> dy.getLong(idOrNumber),
                dy -> dy.getLong(chgCategoryIdOrNumber),
                (oldValue, newValue) -> newValue));
        // 2.获取变动类型set
        Set<Long> chgCategorySet = new HashSet<>(billIdAndCategoryIdMap.values());
        // 3.查询所有变动类型对应的变动事件ID
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgcategory");
        // A single batch read of id and chgevent.id from hpfs_chgcategory for those categories.
        DynamicObjectCollection categoryDyList = helper.queryOriginalCollection(
                "id,chgevent.id",
                new QFilter[]{ new QFilter("id","in", chgCategorySet) });
        // 4.返回校验单ID--变动事件ID map
        Map<Long,Long> billIdAndChgEventIdMap = new HashMap<>(16);
        // 5.变动类型id--变动事件id
        Map<Long, Long> categoryIdAndChgEventIdMap = categoryDyList.stream().collect(Collectors.toMap(
                dy -> dy.getLong("id"),
                dy -> dy.getLong("chgevent.id"),
                (oldValue, newValue) -> newValue));
        // Only bills whose category maps to a non-null, non-zero event are added. For example, a
        // bill with category 9 whose event id reads 0 is omitted, and the caller then sees its 0
        // default.
        for (Map.Entry<Long,Long> entry : billIdAndCategoryIdMap.entrySet()) {
            Long categoryId = entry.getValue();
            Long chgEventId = categoryIdAndChgEventIdMap.get(categoryId);
            if (chgEventId != null && chgEventId != 0) {
                // 变动事件
                billIdAndChgEventIdMap.put(entry.getKey(),chgEventId);
            }
        }
        return billIdAndChgEventIdMap;
    }
    /**
     * 根据绩效协同校验单，获取变动记录变动事件
     *
     * @param verifyBillList     绩效协同校验单列表
     * @return key：校验单ID， value：变动事件ID
     */
    private Map<Long,Long> getChgEventId(List<DynamicObject> verifyBillList) {
        // Reads the bill id from "id" and the category from the rule param's chgcategory_z.
        return getChgEventId(verifyBillList, "id", "coordruleparam.chgcategory_z.id");
    }
}
