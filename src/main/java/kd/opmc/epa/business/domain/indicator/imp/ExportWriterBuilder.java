/*
 * Lays out the columns of one area's sheet in the indicator import template. The columns are the
 * id (filled for rows that update a stored indicator), then the area configuration's fields in
 * their order, without the fields the area type does not load, and then the columns the
 * configuration implies; TemplateValidator accepts exactly this set. The indicator type is given
 * by number and name (indctrtype.number, indctrtype.name) and the score interval by name
 * (intervalscore.name). A normal indicator area with reverse points and an adjust type other than
 * NORMAL adds the must-fill adjusted score limits; a normal or plus/minus area that scores by
 * option adds the must-fill score interval; outside a flow task the "allow modify" flag is added.
 * A field is must-fill as its area field says, unless the area permission of the page says
 * otherwise, and the weight is never must-fill when scores are averaged by weight. Each column's
 * properties carry its caption, must-fill flag, input type (text, decimal with the import's number
 * accuracy, combo with the entity's options, basedata) and, for split fields, the caption of the
 * whole field.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportHeaderWriterFormat;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;

public class ExportWriterBuilder {

    /**
     * 字段属性键
     */
    public static final String DISPLAY_NAME = "DisplayName";

    public static final String MUST_INPUT = "MustInput";

    public static final String INPUT_TYPE = "InputType";

    public static final String COMBO_ITEMS = "ComboItems";

    public static final String SCALE = "Scale";

    public static final String GROUP_NAME = "GroupName";

    private static final String PROJECT = "opmc-epa-business";

    private final Integer numAccuracy;

    private final String scoreCalcWay;

    public ExportWriterBuilder(Integer numAccuracy, String scoreCalcWay) {
        this.numAccuracy = numAccuracy;
        this.scoreCalcWay = scoreCalcWay;
    }

    /**
     * @param conf       the area configuration (areacustname and its entryentity of area fields)
     * @param entityName the entity the rows are saved to
     * @param areaRegId  the area registration, which decides the fields left out
     * @param areaPerm   the page's permission of this area as JSON, empty for none
     * @param isTask     whether the template is made inside a flow task
     */
    public List<ExportHeaderWriterFormat> build(DynamicObject conf, String entityName, Long areaRegId, String areaPerm,
            boolean isTask) {
        ExportHeaderWriterFormat format = new ExportHeaderWriterFormat(entityName, conf.getString("areacustname"), 0);
        format.setMainEntityFlag(true);
        format.setHasFieldImportDesc(true);
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        Map<Long, Boolean> mustInputPerm = getMustInputPerm(areaPerm);
        Set<String> ignoreFields = getIgnoreFields(areaRegId);
        // 字段顺序
        Set<String> fieldSet = new LinkedHashSet<>();

        addField(format, fieldSet, "id", "id", "ID", false, null);
        for (DynamicObject fieldInfo : conf.getDynamicObjectCollection("entryentity")) {
            String fieldKey = fieldInfo.getString("areafield.number");
            if (StringUtils.isEmpty(fieldKey) || ignoreFields.contains(fieldKey) || fieldSet.contains(fieldKey)) {
                continue;
            }
            String caption = fieldInfo.getString("fieldcustname");
            if (StringUtils.isEmpty(caption)) {
                caption = fieldInfo.getString("areafield.name");
            }
            boolean mustInput = fieldInfo.getBoolean("areafield.ismustinput");
            Boolean permMustInput = mustInputPerm.get(fieldInfo.getLong("areafield.id"));
            if (permMustInput != null) {
                mustInput = permMustInput;
            }
            if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)
                    && FieldEnum.WEIGHT.getValue().equals(fieldInfo.getLong("areafield.id"))) {
                mustInput = false;
            }
            addField(format, fieldSet, fieldKey, fieldKey, caption, mustInput, properties.get(fieldKey));
        }
        // 一般指标：反向计分且调整方式不为常规时需填写调整分上下限
        if (IndAreaRegEnum.GEN_AREA_IND.getAreaRegId().equals(areaRegId) && conf.getBoolean("reversepoints")
                && !AdjustTypeEnum.NORMAL.getValue().equals(conf.getString("adjusttype"))) {
            addField(format, fieldSet, "minevalscore", "minevalscore",
                    ResManager.loadKDString("调整分下限", "ExportWriterBuilder_0", PROJECT), true, properties.get("minevalscore"));
            addField(format, fieldSet, "maxevalscore", "maxevalscore",
                    ResManager.loadKDString("调整分上限", "ExportWriterBuilder_1", PROJECT), true, properties.get("maxevalscore"));
        }
        // 一般指标、加减分指标：评分方式为选项时需填写评分间隔方案
        if ((IndAreaRegEnum.GEN_AREA_IND.getAreaRegId().equals(areaRegId)
                || IndAreaRegEnum.ADDSUB_AREA_IND.getAreaRegId().equals(areaRegId))
                && EvalModeEnum.OPTION.getValue().equals(conf.getString("evalmode"))) {
            if (fieldSet.contains("intervalscore")) {
                format.getProperties().get("intervalscore.name").put(MUST_INPUT, Boolean.TRUE);
            } else {
                addField(format, fieldSet, "intervalscore", "intervalscore",
                        ResManager.loadKDString("评分间隔方案", "ExportWriterBuilder_19", PROJECT), true, null);
            }
        }
        // 流程任务外可设置是否允许修改
        if (!isTask && !fieldSet.contains("iseditable")) {
            addField(format, fieldSet, "iseditable", "iseditable",
                    ResManager.loadKDString("允许修改", "ExportWriterBuilder_2", PROJECT), false, properties.get("iseditable"));
        }
        format.ready(fieldSet);
        return new ArrayList<>(Collections.singletonList(format));
    }

    /**
     * Adds the columns of one field: two for the indicator type (number and name), one for the
     * score interval (name), one for any other field.
     */
    private void addField(ExportHeaderWriterFormat format, Set<String> fieldSet, String fieldKey, String propName,
            String caption, boolean mustInput, IDataEntityProperty property) {
        fieldSet.add(fieldKey);
        if ("indctrtype".equals(fieldKey)) {
            addColumn(format, "indctrtype.number", propName,
                    caption + ResManager.loadKDString("编码", "ExportWriterBuilder_3", PROJECT), mustInput, "basedata", caption);
            addColumn(format, "indctrtype.name", propName,
                    caption + ResManager.loadKDString("名称", "ExportWriterBuilder_4", PROJECT), false, "basedata", caption);
            return;
        }
        if ("intervalscore".equals(fieldKey)) {
            addColumn(format, "intervalscore.name", propName, caption, mustInput, "basedata", null);
            return;
        }
        Map<String, Object> column = addColumn(format, fieldKey, propName, caption, mustInput, "text", null);
        if (property instanceof ComboProp) {
            column.put(INPUT_TYPE, "combo");
            Map<String, String> items = new LinkedHashMap<>(8);
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                items.put(String.valueOf(item.getValue()), item.getName().getLocaleValue());
            }
            column.put(COMBO_ITEMS, items);
        } else if (property instanceof DecimalProp) {
            column.put(INPUT_TYPE, "decimal");
            column.put(SCALE, numAccuracy == null ? ((DecimalProp) property).getScale() : numAccuracy);
        }
    }

    private static Map<String, Object> addColumn(ExportHeaderWriterFormat format, String columnKey, String propName,
            String caption, boolean mustInput, String inputType, String groupName) {
        format.getFields().add(columnKey);
        Map<String, Object> column = new HashMap<>(8);
        column.put(DISPLAY_NAME, caption == null ? columnKey : caption);
        column.put("propName", propName);
        column.put(MUST_INPUT, mustInput);
        column.put(INPUT_TYPE, inputType);
        if (groupName != null) {
            column.put(GROUP_NAME, groupName);
        }
        format.getProperties().put(columnKey, column);
        return column;
    }

    /**
     * Must-fill flags of the area permission by area field id; fields without a flag are absent.
     */
    private static Map<Long, Boolean> getMustInputPerm(String areaPerm) {
        Map<Long, Boolean> mustInputPerm = new HashMap<>(16);
        if (StringUtils.isEmpty(areaPerm)) {
            return mustInputPerm;
        }
        ContentAreaEntryEvaDto areaEntryEvaDto = JSON.parseObject(areaPerm, ContentAreaEntryEvaDto.class);
        if (areaEntryEvaDto == null || areaEntryEvaDto.getContentfieldentry() == null) {
            return mustInputPerm;
        }
        for (ContentFieldEntryEvaDto fieldEntry : areaEntryEvaDto.getContentfieldentry()) {
            if (fieldEntry != null && fieldEntry.getAreaFieldId() != null && fieldEntry.getFieldMustInputItem() != null) {
                mustInputPerm.put(fieldEntry.getAreaFieldId(), fieldEntry.getFieldMustInputItem());
            }
        }
        return mustInputPerm;
    }

    private static Set<String> getIgnoreFields(Long areaRegId) {
        String[] ignore = new String[0];
        if (IndAreaRegEnum.GEN_AREA_IND.getAreaRegId().equals(areaRegId)) {
            ignore = AssessTableConfConstants.GEN_IGNORE_FIELD;
        } else if (IndAreaRegEnum.ADDSUB_AREA_IND.getAreaRegId().equals(areaRegId)) {
            ignore = AssessTableConfConstants.ADD_SUB_IGNORE_FIELD;
        } else if (IndAreaRegEnum.ATTACH_AREA_IND.getAreaRegId().equals(areaRegId)) {
            ignore = AssessTableConfConstants.ATTACH_IGNORE_FIELD;
        }
        return new LinkedHashSet<>(Arrays.asList(ignore));
    }
}
