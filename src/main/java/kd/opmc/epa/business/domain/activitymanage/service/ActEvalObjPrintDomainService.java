/*
 * Builds the print data for a batch of evaluation objects: for each object, its indicator areas
 * with column captions and formatted cell rows, and a list of labelled employee base-info values.
 * queryIndicatorAreas reads the area configuration from the first object only. It then collects
 * the area instance ids of every object by area kind, loads them in three batch queries and groups
 * the rows by instance id. setIndicatorArea turns each area's rows into string cells in the
 * configured column order, using the field list built by queryIndicatorAreaConfig.
 * queryBaseInfoByObjIds finds the employee-info configuration through the first object's
 * assessment form and fills each visible field from the object or from assignment card fields
 * fetched in one batch. Both public methods index element 0, so an empty array throws, and both
 * key their results by each object's "id".
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaBO;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaConfBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.external.hrpi.IOPMCAssignmentService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCAssignmentServiceImpl;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class ActEvalObjPrintDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjPrintDomainService.class);

    /**
     * The instance comes from ServiceFactory rather than a constructor call, so callers should use
     * this accessor.
     */
    public static ActEvalObjPrintDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjPrintDomainService.class);
    }

    /**
     * Two passes over the same objects: the first only gathers instance ids so each area kind
     * needs one query for the whole batch, and the second builds the per-object lists.
     * Entries whose "areaconf" is not among the configs loaded from evalObj[0] are skipped in the
     * second pass; the batch is assumed to share the first object's area layout.
     */
    public Map<Long, List<IndicatorPrintAreaBO>> queryIndicatorAreas(DynamicObject[] evalObj) {
        Map<Long, List<IndicatorPrintAreaBO>> ret = Maps.newHashMapWithExpectedSize(evalObj.length);

        // These lists span all objects and may hold duplicate ids when objects share an instance;
        // the batch queries receive them as they are.
        List<Long> normIns = Lists.newArrayListWithExpectedSize(10);
        List<Long> plusMinusIns = Lists.newArrayListWithExpectedSize(10);
        List<Long> attachIns = Lists.newArrayListWithExpectedSize(10);

        //查询首个考核对象关联的区域配置
        List<IndicatorPrintAreaConfBO> indicatorAreaPrintBOS = queryIndicatorAreaConfig(evalObj[0]);

        //获取所有指标的实例ID
        Arrays.stream(evalObj).forEach(object -> {
            // Entries whose "areareg.id" maps to none of the three area kinds are ignored here and
            // in the second pass, so they neither add ids nor appear in the output.
            DynamicObjectCollection areaEntry = object.getDynamicObjectCollection("areaentry");
            areaEntry.forEach(area -> {
                AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id"));
                Long areaIns = area.getLong("areains");
                if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                    normIns.add(areaIns);
                } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                    plusMinusIns.add(areaIns);
                } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                    attachIns.add(areaIns);
                }
            });
        });

        // Each query returns indicator rows; several rows can share one "instanceid", and each
        // such row later becomes one printed row of that area.
        DynamicObject[] genAreaInsList = new ObjGenAreaIndicatorEntityService().queryAllIndicatorInfoByIds(normIns);
        DynamicObject[] addSubAreaInsList = new ObjAddSubAreaIndicatorEntityService().queryAllIndicatorInfoByIds(plusMinusIns);
        DynamicObject[] attachAreaInsList = new ObjAttachAreaIndicatorEntityService().queryAllIndicatorInfoByIds(attachIns);

        //获取区域配置的ID和实例值
        Map<Long, List<DynamicObject>> genAreaGroup = Arrays.stream(genAreaInsList).collect(Collectors.groupingBy(gen -> gen.getLong("instanceid")));
        // The maps go from instance id to its indicator rows. An instance with no rows has no key,
        // so the later get returns null, and setIndicatorArea treats that as an empty area.
        Map<Long, List<DynamicObject>> addSubAreaGroup = Arrays.stream(addSubAreaInsList).collect(Collectors.groupingBy(gen -> gen.getLong("instanceid")));
        Map<Long, List<DynamicObject>> attachAreaGroup = Arrays.stream(attachAreaInsList).collect(Collectors.groupingBy(gen -> gen.getLong("instanceid")));
        // If the config list holds the same id twice (for example two entries using areaconf 7),
        // the merge function keeps the later one. Configs are looked up by id, not by position.
        Map<Long, IndicatorPrintAreaConfBO> areaConfigMap = indicatorAreaPrintBOS.stream().collect(Collectors.toMap(IndicatorPrintAreaConfBO::getId, ind -> ind, (v1, v2) -> v2));

        LOG.info("考核表打印，获取所有的区域配置的信息: {}", areaConfigMap);

        // Output order per object follows that object's "areaentry" collection order, not the
        // "seq" sort used when the configs were loaded.
        Arrays.stream(evalObj).forEach(object -> {
            DynamicObjectCollection areaEntry = object.getDynamicObjectCollection("areaentry");
            List<IndicatorPrintAreaBO> indicatorInsPerObj = Lists.newArrayListWithExpectedSize(areaEntry.size());

            areaEntry.forEach(area -> {
                // A BO is created for every entry, but only entries of a known area kind are added
                // to the list.
                IndicatorPrintAreaBO indicatorAreaPrintBO = IndicatorPrintAreaBO.create();
                AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id"));
                Long areaIns = area.getLong("areains");
                Long areaConf = area.getLong("areaconf");
                if (!areaConfigMap.containsKey(areaConf)) {
                    return;
                }

                if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                    setIndicatorArea(genAreaGroup.get(areaIns), areaConfigMap.get(areaConf), indicatorAreaPrintBO);
                    indicatorInsPerObj.add(indicatorAreaPrintBO);
                } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                    setIndicatorArea(addSubAreaGroup.get(areaIns), areaConfigMap.get(areaConf), indicatorAreaPrintBO);
                    indicatorInsPerObj.add(indicatorAreaPrintBO);
                } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                    setIndicatorArea(attachAreaGroup.get(areaIns), areaConfigMap.get(areaConf), indicatorAreaPrintBO);
                    indicatorInsPerObj.add(indicatorAreaPrintBO);
                }
            });
            // A later object with the same id replaces the earlier list.
            ret.put(object.getLong("id"), indicatorInsPerObj);
        });
        return ret;
    }

    /**
     * Fills one area BO from its config and its instance rows. The caption and column count are
     * set before the empty check, so an area without instances still carries its header, but its
     * row count and values stay unset.
     */
    private void setIndicatorArea(List<DynamicObject> areaInsList, IndicatorPrintAreaConfBO indicatorConf, IndicatorPrintAreaBO indicatorAreaPrintBO) {
        // Column count equals the number of configured non-ignored fields. For example, a config
        // listing four fields gives four columns, even if some fields are missing on the instance.
        indicatorAreaPrintBO.setAreaColumn(indicatorConf.getIndicatorName().size());
        indicatorAreaPrintBO.setAreaName(indicatorConf.getAreaName());
        indicatorAreaPrintBO.setIndicatorConf(indicatorConf);

        // Covers both a missing group (null from the map lookup) and an empty list.
        if (HRCollUtil.isEmpty(areaInsList)) {
            LOG.info("这个区域没有实例 ，区域配置id ：{}", indicatorConf.getId());
            return;
        }

        List<List<String>> indicatorInsValue = Lists.newArrayListWithExpectedSize(areaInsList.size());
        areaInsList.forEach(areains -> {
            List<String> indicatorInsItem = Lists.newArrayListWithExpectedSize(indicatorConf.getFieldCount());
            // item1 is the field number used to read the instance and item2 is the caption, so
            // cells come out in the same order as the config's field list.
            indicatorConf.getIndicatorName().forEach(conf -> {
                try {
                    // If the instance type lacks the field, an empty cell is added and only
                    // logged, which keeps every row aligned with the column captions.
                    if (areains.getDynamicObjectType().getProperties().containsKey(conf.item1)) {
                        Object value = areains.get(conf.item1);
                        // These two combo fields are resolved to their display text through the
                        // "epa_normindctrarea" metadata for every area kind, not only the normal
                        // indicator area.
                        if ("evaltype".equals(conf.item1) || "evalmode".equals(conf.item1)) {
                            //普通的指标的输出
                            String evalTypeValue = EntityMetaDataUtils.getEntityComboFieldItemName("epa_normindctrarea", conf.item1, areains.getString(conf.item1));
                            indicatorInsItem.add(evalTypeValue);
                        } else {
                            if (value instanceof BigDecimal) {
                                // Decimals print without trailing zeros or exponent: 85.50 gives
                                // "85.5", and 100.00 strips to 1E+2 and then toPlainString gives
                                // "100".
                                indicatorInsItem.add(((BigDecimal) value).stripTrailingZeros().toPlainString());
                            } else if (value instanceof Timestamp) {
                                indicatorInsItem.add(HRDateTimeUtils.format((Timestamp) value, "yyyy-MM-dd"));
                            } else if (value instanceof DynamicObject) {
                                // Reference fields print the referenced object's "name" instead of
                                // its id.
                                indicatorInsItem.add(((DynamicObject) value).getString("name"));
                            } else {
                                indicatorInsItem.add(areains.getString(conf.item1));
                            }
                        }
                    } else {
                        indicatorInsItem.add("");
                        LOG.error("Indicator instance[{}] have no field [{}] in the indicator area config[{}].", areains.get("id"), conf.item1, indicatorConf.getId());
                    }
                } catch (Exception exception) {
                    LOG.error("Indicator instance[{}] have no field [{}] in the indicator area config[{}].  exception msg: {}", areains.get("id"), conf.item1, indicatorConf.getId(), exception);
                    // Any failure while reading a cell aborts the whole print with a system-error
                    // KDBizException instead of leaving a partial row.
                    throw new KDBizException(exception, BosErrorCode.systemError);
                }
            });
            indicatorInsValue.add(indicatorInsItem);
        });

        // Row count is the number of instance rows. For example, three rows under one instance id
        // print as a 3 × N block, where N is the column count.
        indicatorAreaPrintBO.setAreaRow(areaInsList.size());
        indicatorAreaPrintBO.setIndicatorValue(indicatorInsValue);
    }


    /**
     * Loads one config BO per area of the given object, in ascending "seq" order. Each element
     * returned by queryOriginAreaConfByPkt carries one field through its "entryentity.*" values,
     * so one area config turns into one caption plus an ordered field list.
     */
    private List<IndicatorPrintAreaConfBO> queryIndicatorAreaConfig(DynamicObject evalObjSingle) {
        DynamicObjectCollection areaEntry = evalObjSingle.getDynamicObjectCollection("areaentry").stream().sorted(Comparator.comparing(area -> area.getInt("seq"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
        List<IndicatorPrintAreaConfBO> ret = Lists.newArrayListWithExpectedSize(areaEntry.size());

        for (DynamicObject area : areaEntry) {
            IndicatorPrintAreaConfBO tempIapbo = new IndicatorPrintAreaConfBO();

            AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id"));
            Long areaconf = area.getLong("areaconf");
            // Stays null for unknown area kinds, so the check below skips those areas, as well as
            // configs that return no rows.
            DynamicObject[] areaConfig = null;

            if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                areaConfig = new NormalConfigEntityService().queryOriginAreaConfByPkt(areaconf);
            } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                areaConfig = new PlusMinusConfigEntityService().queryOriginAreaConfByPkt(areaconf);
            } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                areaConfig = new AttachConfigEntityService().queryOriginAreaConfByPkt(areaconf);
            }

            if ((areaConfig != null) && (areaConfig.length > 0)) {

                tempIapbo.setId(areaconf);
                // The first row supplies the area caption; the area-level value is read from that
                // one row only.
                tempIapbo.setAreaName(areaConfig[0].getString("areacustname"));

                // Each area kind has its own set of field numbers that are never printed; the
                // filter picks the set by areaReg. Only attach areas reach the final branch,
                // because other kinds left areaConfig null.
                Set<String> genNotLoadFiled = Arrays.stream(AssessTableConfConstants.GEN_IGNORE_FIELD).collect(Collectors.toSet());
                Set<String> addNotLoadFiled = Arrays.stream(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD).collect(Collectors.toSet());
                Set<String> attNotLoadFiled = Arrays.stream(AssessTableConfConstants.ATTACH_IGNORE_FIELD).collect(Collectors.toSet());
                // Keeps each remaining field as (field number, custom caption), in query result
                // order; setIndicatorArea uses this order for both its column count and its cell
                // order.
                List<Tuple<String, String>> indicatorName = Arrays.stream(areaConfig).filter(notLoad -> {
                    if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                        return !(genNotLoadFiled.contains(notLoad.getString("entryentity.areafield.number")));
                    } else if (AreaRegEnum.PLUS_MINUS_AREA == areaReg) {
                        return !(addNotLoadFiled.contains(notLoad.getString("entryentity.areafield.number")));
                    }
                    return !(attNotLoadFiled.contains(notLoad.getString("entryentity.areafield.number")));
                }).map(normal -> Tuple.create(normal.getString("entryentity.areafield.number"), normal.getString("entryentity.fieldcustname"))).collect(Collectors.toList());

                tempIapbo.setIndicatorName(indicatorName);
                ret.add(tempIapbo);
            }
        }
        return ret;
    }

    /**
     * Returns, per object id, an ordered list of (caption, value) pairs for the employee info
     * block. The info configuration is resolved only from the first object's activity assessment
     * form, so the whole batch is assumed to use that form.
     */
    public Map<Long, List<Tuple<String, Object>>> queryBaseInfoByObjIds(DynamicObject[] evalObjValue) {
        Map<Long, List<Tuple<String, Object>>> ret = Maps.newHashMapWithExpectedSize(evalObjValue.length);

        long assessFormId = evalObjValue[0].getDynamicObject("activity").getLong("assessform.id");
        DynamicObject assessForms = new AssessFormEntityService().queryAssessForm(assessFormId);
        DynamicObject empInfoConf = new AssessRuleDomainService().queryEmpInfoConfigByPk(assessForms.getLong("empinfoconf"));

        DynamicObjectCollection entryEntity = empInfoConf.getDynamicObjectCollection("entryentity");
        // Only fields flagged "isshow" are kept, "headsculpture" is always excluded, and the rest
        // are sorted by "seq", which sets the printed order.
        List<DynamicObject> empBaseInfoConf = entryEntity.stream().filter(emp -> emp.getBoolean("isshow"))
                .filter(emp -> !emp.getString("areafield.number").equals("headsculpture"))
                .sorted(Comparator.comparing(emp -> emp.getInt("seq"))).collect(Collectors.toList());

        // All assignment ids go to one queryCardFields call. "superior", "workyear" and
        // "entservicelen" read from that result instead of querying per object.
        List<Long> assignmentIds = Arrays.stream(evalObjValue).map(obj -> obj.getLong("perffilev.assignment.id")).collect(Collectors.toList());
        IOPMCAssignmentService assignmentService = new OPMCAssignmentServiceImpl();
        Map<Long, Map<String, Object>> serviceCardFields = assignmentService.queryCardFields(assignmentIds);
        for (DynamicObject evlObj : evalObjValue) {

            Long objId = evlObj.getLong("id");
            Long assignmentId = evlObj.getLong("perffilev.assignment.id");
            List<Tuple<String, Object>> baseInfoList = Lists.newArrayListWithExpectedSize(empBaseInfoConf.size());

            for (DynamicObject baseInfoConf : empBaseInfoConf) {

                String number = baseInfoConf.getString("areafield.number");
                // Field numbers not handled by the switch keep this empty default.
                String baseValue = "";
                try {
                    switch (number) {
                        case "name":
                            baseValue = evlObj.getString("employee.name");
                            break;
                        case "number":
                            baseValue = evlObj.getString("employee.empnumber");
                            break;
                        case "company":
                            baseValue = evlObj.getString("perffilev.company.name");
                            // Company, position, job, job level, job sequence, finish date,
                            // superior and entry time print "-" when blank; name, number and admin
                            // org are left as read, and a null becomes "" when the pair is built.
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "position":
                            baseValue = evlObj.getString("perffilev.position.name");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "job":
                            baseValue = evlObj.getString("perffilev.job.name");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "joblevel":
                            baseValue = evlObj.getString("perffilev.joblevel.name");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "jobseq":
                            baseValue = evlObj.getString("perffilev.jobseq.name");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "finishdate":
                            baseValue = HRDateTimeUtils.format(evlObj.getDate("perffilev.finishdate"), "yyyy-MM-dd");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "superior":
                            // The superior name comes from the nested "superiorinfo" map of the
                            // card fields; a missing assignment, key or map ends as "-".
                            Map<String, Object> assignmentSuperiorInfoMap = serviceCardFields.get(assignmentId);
                            if (assignmentSuperiorInfoMap != null && assignmentSuperiorInfoMap.containsKey("superiorinfo")) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> superiprInfoMap = (Map<String, Object>) assignmentSuperiorInfoMap.get("superiorinfo");
                                baseValue = (superiprInfoMap == null || superiprInfoMap.get("name") == null ? "" : String.valueOf(superiprInfoMap.get("name")));
                            }
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "entrytime":
                            baseValue = HRDateTimeUtils.format(evlObj.getDate("perffilev.employedate"), "yyyy-MM-dd");
                            if (HRStringUtils.isEmpty(baseValue)) {
                                baseValue = "-";
                            }
                            break;
                        case "adminorg":
                            baseValue = evlObj.getString("perffilev.adminorg.name");
                            break;
                        case "workyear":
                            Map<String, Object> assignmentFieldCardMap = serviceCardFields.get(assignmentId);
                            if (assignmentFieldCardMap != null && assignmentFieldCardMap.containsKey("workyear")) {
                                // A null work-year value prints "0", and a value such as 3.50
                                // prints "3.5". If the card map lacks the key, the default ""
                                // stays and is not replaced with "-".
                                BigDecimal socialWorkAge = (BigDecimal) assignmentFieldCardMap.get("workyear");
                                baseValue = (socialWorkAge == null ? "0" : socialWorkAge.stripTrailingZeros().toPlainString());
                            }
                            break;
                        case "entservicelen":
                            Map<String, Object> entSerivceLenMap = serviceCardFields.get(assignmentId);
                            // Same rule as work year, but reading the "comserviceyear" card field.
                            if (entSerivceLenMap != null && entSerivceLenMap.containsKey("comserviceyear")) {
                                BigDecimal socialWorkAge = (BigDecimal) entSerivceLenMap.get("comserviceyear");
                                baseValue = (socialWorkAge == null ? "0" : socialWorkAge.stripTrailingZeros().toPlainString());
                            }
                            break;
                    }

                } catch (Exception exception) {
                    LOG.error("There is an exception when get basic information values from the evaluation object[{}]. You should check the value of the performance file.", objId);
                    // Any read or cast failure stops the whole batch; the log names the failing
                    // object id.
                    throw new KDBizException(exception, BosErrorCode.systemError);
                }

                // The caption is the configured field's "areafield.name", and a null value becomes
                // "" so every pair carries a string.
                Tuple<String, Object> fieldValue = Tuple.create(baseInfoConf.getString("areafield.name"), baseValue == null ? "" : baseValue);
                baseInfoList.add(fieldValue);
            }
            ret.put(objId, baseInfoList);
        }
        return ret;
    }
}
