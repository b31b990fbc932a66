/*
 * Builds the metadata for the evaluation page's dynamic parts: the grid columns of an area's
 * entry, or a panel of full-line fields for a custom area. Both are pushed as control maps into
 * the LoadCustomControlMetasArgs items list. customDrawArea reads the area registration id, a
 * Base64-serialized area configuration and a JSON permission DTO from the form's custom params. It
 * then builds one column per permitted configuration row, adds a combo column and score-adjustment
 * columns for some areas, and runs the afterCreateEntryAp extension point. Every field-building
 * path reads the "numaccuracy" custom param as a decimal string, so that param must be present.
 */
package kd.opmc.epa.business.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldgroupPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.userconfig.GridConfigDAO;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.outservice.impl.EvalPageRenderExtPluginImpl;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.common.enums.FieldTypeEnum;
import kd.sdk.opmc.epa.business.extpoint.EvalPageRenderExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.AfterCreateEvalEntryApEventArgs;

/**
 * Stateless static helpers; the only shared state is the constants below.
 */
public class EvaluteDrawEntryEntityUtils {
    /**
     * Lock-state list that makes a column read-only in every state listed; NORMAL_LOCK_STR leaves
     * out new and edit, so those columns stay editable while a bill is being created or edited.
     */
    private static final String ALL_LOCK_STR = "new,edit,view,submit,audit";
    private static final String NORMAL_LOCK_STR = "view,submit,audit";
    /**
     * Key of the score column, which the combo and adjustment logic locate by this key or id.
     */
    private static final String SOE = "soe";
    /**
     * Id of the title control that receives the area's custom caption.
     */
    private static final String AREA_ID = "areatitle";
    /**
     * Boolean property on the area configuration; when false, the score column is dropped from the
     * indicator area.
     */
    private static final String IS_ALLOW_EVAL = "isalloweval";

    private static final Log LOGGER = LogFactory.getLog(EvaluteDrawEntryEntityUtils.class);

    /**
     * Maps configuration field numbers to grid column keys, and doubles as a membership set for
     * the assessment fields. Only evalscore is renamed (to soe); the other entries map to
     * themselves. The map is wrapped unmodifiable, so callers cannot change it.
     */
    public static final Map<String, String> ASSESS_FORM_FILED_MAP = Collections.unmodifiableMap(new HashMap<String, String>(16) {
        {
            put("realfinishdate", "realfinishdate");
            put("qualityres", "qualityres");
            put("finishdesc", "finishdesc");
            put("evalscore", "soe");
            put("evaldesc", "evaldesc");
        }
    });

    /**
     * 动态绘制字段及布局
     * 绘制指定区域分录内容
     * @param args                   LoadCustomControlMetasArgs对象
     * @param ignoreFields          不可修改时不加载的字段标识
     */
    public static void customDrawArea(LoadCustomControlMetasArgs args, String[] ignoreFields ) {
        // The custom params must hold "areareg" as a Long, "conf" as a Base64-serialized
        // DynamicObject and "permcontent" as JSON for ContentAreaEntryEvaDto; each one is cast or
        // parsed without a check.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long areaRegId = (Long) formShowParameter.getCustomParam("areareg");
        DynamicObject conf =
                (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("conf"));
        String permContentStr = (String) formShowParameter.getCustomParam("permcontent");
        ContentAreaEntryEvaDto areaEntryEvaDto = JSON.parseObject(permContentStr,ContentAreaEntryEvaDto.class);
        List<ContentFieldEntryEvaDto> contentFieldEntry = areaEntryEvaDto.getContentfieldentry();
        // The page id chosen for this area registration is also the form whose saved grid settings
        // get cleared next.
        String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfEval();
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Uses the same entry key "entryentity" as the grid drawn below, so the saved per-user
        // column settings for that grid are removed before the new columns are sent.
        gridConfigDAO.deleteGridConfig(formId, "entryentity"); // 清除用户级显示隐藏的个性化设置
        // Columns come out in configuration-row order, already filtered by the display, modify and
        // ignore rules.
        EntryAp entryAp = createEntryAp(args, conf, ignoreFields, areaRegId, contentFieldEntry);
        // 指标区域或正负面区域，评价方式为"20"时在分值列后增加下拉列

        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
            String evalMode = conf.getString("evalmode");
            if ("20".equals(evalMode)) {
                List<ControlAp<?>> items = entryAp.getItems();
                int soeIndex = -1;
                EntryFieldAp soeControlAp = null;
                if (items != null) {
                    // The loop has no break, so if several items had the key soe, the last one
                    // would win.
                    for (int i = 0; i < items.size(); i++) {
                        ControlAp<?> controlAp = items.get(i);
                        if (controlAp != null) {
                            String key = controlAp.getKey();
                            if (SOE.equals(key)) {
                                soeIndex = i;
                                soeControlAp = (EntryFieldAp) controlAp;
                            }
                        }
                    }
                }
                // The combo column copies the score column's caption, lock, width, freeze, tips
                // and visibility, and its must-input and allow-null flags. It is inserted directly
                // after the score column; for example, soe at index 3 puts soecombo at 4. No
                // ComboItem is added to this field here.
                if (soeIndex != -1 && soeControlAp != null) {
                    EntryFieldAp entryFieldAp = new EntryFieldAp();
                    entryFieldAp.setId("soecombo");
                    entryFieldAp.setKey("soecombo");
                    entryFieldAp.setFireUpdEvt(true);
                    entryFieldAp.setHyperlink(false);
                    entryFieldAp.setNoDisplayScaleZero(soeControlAp.isNoDisplayScaleZero());
                    entryFieldAp.setLock(soeControlAp.getLock());
                    entryFieldAp.setName(soeControlAp.getName());
                    entryFieldAp.setWidth(soeControlAp.getWidth());
                    entryFieldAp.setFreeze(soeControlAp.isFreeze());
                    entryFieldAp.setCtlTips(soeControlAp.getCtlTips());
                    entryFieldAp.setVisible(soeControlAp.getVisible());
                    Field<?> field = soeControlAp.getField();
                    ComboField comboField = new ComboField();
                    comboField.setId("soecombo");
                    comboField.setKey("soecombo");
                    comboField.setMustInput(field.isMustInput());
                    comboField.setName((field.getName()));
                    comboField.setEnableNull(field.isEnableNull());
                    entryFieldAp.setField(comboField);
                    entryAp.getItems().add(soeIndex + 1, entryFieldAp);
                }
            }
        }
        // The argument 1 is passed as given; its effect comes from EntryAp.
        entryAp.setOrderAndFilter(1);
        // Order matters: the adjustment columns go in before soe only after soecombo is placed, so
        // both shift right together. The extension plugin runs last and sees the final column
        // list.
        afterCreateEntryAp(args, entryAp, areaRegId, conf, contentFieldEntry);
        afterCreateEntryByOutService(args, entryAp, areaRegId, conf);
        // Only the generated "columns" and "selchexkbox" parts are sent under id entryentity,
        // which updates the existing grid with that key rather than adding a new control.
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);
    }

    /**
     * Wraps the page args, built entry, area id and configuration into event args, then calls
     * afterCreateEntryAp through HRPluginProxy. EvalPageRenderExtPluginImpl is handed to the proxy
     * as the default implementation. Plugins may change the EntryAp in place before customDrawArea
     * serializes it.
     */
    private static void afterCreateEntryByOutService(LoadCustomControlMetasArgs args, EntryAp entryAp, Long areaReg, DynamicObject conf) {
        AfterCreateEvalEntryApEventArgs afterCreateEvalEntryApEventArgs = new AfterCreateEvalEntryApEventArgs();
        afterCreateEvalEntryApEventArgs.setLoadCustomControlMetasArgs(args);
        afterCreateEvalEntryApEventArgs.setEntryAp(entryAp);
        afterCreateEvalEntryApEventArgs.setAreaReg(areaReg);
        afterCreateEvalEntryApEventArgs.setFormConf(conf);
        EvalPageRenderExtPlugin evalPageRenderExtPlugin = new EvalPageRenderExtPluginImpl();
        HRPluginProxy<EvalPageRenderExtPlugin> proxy = new HRPluginProxy<>(evalPageRenderExtPlugin, EvalPageRenderExtPlugin.class,
                "kd.sdk.opmc.epa.business.extpoint.EvalPageRenderExtPlugin#afterCreateEntryAp", (PluginFilter) null);
        proxy.callReplaceIfPresent(plugin -> {
            plugin.afterCreateEntryAp(afterCreateEvalEntryApEventArgs);
            // The extension method returns nothing, so the lambda returns null only to satisfy the
            // proxy's function signature.
            return null;
        });
    }

    /**
     * entryAp 构建后处理 主要用于指标区域加调整分
     *
     * @param args             args
     * @param entryAp          entryAp
     * @param areaReg          区域
     * @param conf             conf
     * @param fieldEntryEvaDtos 权限
     */
    public static void afterCreateEntryAp(LoadCustomControlMetasArgs args, EntryAp entryAp, Long areaReg, DynamicObject conf, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // Scans configuration rows for the first score field, soe or evalscore, and takes its
        // modify and must-input permissions. If no such row exists, both flags stay true. Null
        // permission flags count as false.
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Boolean fieldModifyItem = true;
        Boolean fieldMustInputItem = true;
        // Keyed by area field id, the same key the rows are looked up with below.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);
        for (DynamicObject fieldInfo : entryEntity) {
            if (null == fieldInfo) {
                continue;
            }
            String fieldKey = fieldInfo.getString("areafield.number");
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            if (permFileDto == null) {
                continue;
            }
            if (SOE.equals(fieldKey) || "evalscore".equals(fieldKey)) {
                // 可修改
                fieldModifyItem = permFileDto.getFieldModifyItem() == null ? false : permFileDto.getFieldModifyItem();
                // 必填
                fieldMustInputItem = permFileDto.getFieldMustInputItem() == null ? false : permFileDto.getFieldMustInputItem();
                // Stops at the first score row, so later duplicates never override its
                // permissions.
                break;
            }
        }

        // Adjustment columns are added only in the indicator area, and only when
        // ObjEvaluationUtils reports that score adjustment is open for this configuration.
        if (areaReg != null && areaReg.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK) && ObjEvaluationUtils.isOpenAdjustScore(conf)) {
            // 待插入的调整列
            List<ControlAp<?>> addItems = new ArrayList<>(10);

            // 调整前分值
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            entryFieldAp.setId("beforeadjust");
            entryFieldAp.setKey("beforeadjust");
            entryFieldAp.isFireUpdEvt();
            entryFieldAp.setNoDisplayScaleZero(false);
            String msgTips = ResManager.loadKDString("调整前分值", "EvaluteDrawEntryEntityUtils_0", "opmc-epa-formplugin", new Object[0]);
            entryFieldAp.setName(new LocaleString(msgTips));
            // 默认不可编辑
            entryFieldAp.setLock(ALL_LOCK_STR);
            FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
            // 小数位精度
            int numAccuracy  = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
            DecimalField decimalField = new DecimalField();
            decimalField.setPrecision(numAccuracy + 13);
            decimalField.setScale(numAccuracy);
            decimalField.setZeroShow(true);
            decimalField.setId("beforeadjust");
            decimalField.setKey("beforeadjust");
            decimalField.setName(new LocaleString(msgTips));
            entryFieldAp.setField(decimalField);
            entryFieldAp.setWidth(new LocaleString("100px"));
            addItems.add(entryFieldAp);

            // 调整分值
            String adjustTips = ResManager.loadKDString("可调整分值", "EvaluteDrawEntryEntityUtils_1", "opmc-epa-formplugin", new Object[0]);
            EntryFieldAp entryFieldAp1 = new EntryFieldAp();
            entryFieldAp1.setId("adjustval");
            entryFieldAp1.setKey("adjustval");
            entryFieldAp1.setFireUpdEvt(true);
            entryFieldAp1.setNoDisplayScaleZero(false);
            entryFieldAp1.setName(new LocaleString(adjustTips));
            // Editable in new and edit, unless the score permission turns out to be non-modifiable
            // further down.
            entryFieldAp1.setLock(NORMAL_LOCK_STR);
            DecimalField decimalField1 = new DecimalField();
            decimalField1.setPrecision(numAccuracy + 13);
            decimalField1.setScale(numAccuracy);
            decimalField1.setZeroShow(true);
            decimalField1.setId("adjustval");
            decimalField1.setKey("adjustval");
            decimalField1.setName(new LocaleString(adjustTips));
            // 必填与分值字段的必填权限一致
            decimalField1.setMustInput(fieldMustInputItem);
            decimalField1.setEnableNull(true);
            // The default value is only logged for diagnosis and then discarded.
            BigDecimal defValue = decimalField1.getDefValue();
            LOGGER.info("adjustval defaValue:{}", defValue);
            // 调整项默认值改为空
            decimalField1.setDefValue(null);

            String afterTips = ResManager.loadKDString("调整后分值", "EvaluteDrawEntryEntityUtils_2", "opmc-epa-formplugin", new Object[0]);

            String adjustDetailMsg = ResManager.loadKDString("调整说明", "EvaluteDrawEntryEntityUtils_3", "opmc-epa-formplugin", new Object[0]);

            String scoreColName = ResManager.loadKDString("基础分值", "EvaluteDrawEntryEntityUtils_4", "opmc-epa-formplugin", new Object[0]);
            // The score column is found by id here, while customDrawArea matches by key;
            // createEntryAp sets both to the same value, so the two searches agree.
            int soeIndex = -1;

            // A single pass renames three columns: the score column becomes the after-adjustment
            // score, evaldesc becomes the adjustment note, and indctrscore becomes the base score.
            List<ControlAp<?>> items = entryAp.getItems();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    ControlAp<?> item = items.get(i);
                    if (item != null) {
                        String id = item.getId();
                        if (SOE.equals(id)) {
                            soeIndex = i;
                            item.setName(new LocaleString(afterTips));
                            // Once adjustment is on, the score column is locked in every state.
                            item.setLock(ALL_LOCK_STR);

                            EntryFieldAp item1 = (EntryFieldAp) item;
                            Field<?> field = item1.getField();
                            if (field != null) {
                                // 调整后分值，不是必填
                                field.setMustInput(false);
                                // Because the score column now carries ALL_LOCK_STR, this copies a
                                // full lock onto adjustval, so users without modify rights cannot
                                // edit the adjustment either.
                                if (!fieldModifyItem) {
                                    // 权限不可修改 与调整后分值 保持一致
                                    entryFieldAp1.setLock(item.getLock());
                                }
                            }

                            // Tips inherited from the score configuration are cleared once the
                            // column shows the after-adjustment value.
                            item1.setCtlTips(null);

                        }
                        // 修改调整说明字段名
                        if ("evaldesc".equals(id)) {
                            item.setName(new LocaleString(adjustDetailMsg));
                        }

                        // 修改基础分值字段名
                        if ("indctrscore".equals(id)) {
                            item.setName(new LocaleString(scoreColName));
                        }
                    }
                }
                // The field is attached only here, after the scan, and the column is queued after
                // beforeadjust.
                entryFieldAp1.setField(decimalField1);
                addItems.add(entryFieldAp1);
                // 调整列插入在分值列前面
                if (soeIndex != -1) {
                    items.addAll(soeIndex, addItems);
                }
            }
        }
    }

    /**
     * Pushes the area caption first, then builds one column for each configuration row that passes
     * the permission filters. The grid has no sequence column, no selection checkbox, no
     * multi-select, and rows grow to fit their content.
     */
    private static EntryAp createEntryAp(LoadCustomControlMetasArgs args, DynamicObject conf, String[] ignoreFields, Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        setAreaNameByConfDynObj(args, conf);
        // ignoreFields must be a non-null array; stream() on null throws.
        Set<String> notLoadFields = Arrays.stream(ignoreFields).collect(Collectors.toSet());

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");

        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setShowSeq(false);
        entryAp.setShowSelChexkbox(false);
        // 多选
        entryAp.setMulti(false);
        // 自适应行高
        entryAp.setAutoRowHeight(true);

        // Rows with no matching permission entry are skipped entirely.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);
        for (DynamicObject fieldInfo : entryEntity) {
            if (null == fieldInfo) {
                continue;
            }
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");
            if (fieldKey == null) {
                continue;
            }
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            if (permFileDto == null) {
                continue;
            }
            // A missing display or modify flag is read as false, so an incomplete permission hides
            // the column or locks it.
            Boolean displayItem = permFileDto.getFieldDisplayItem() == null ? false : permFileDto.getFieldDisplayItem();

            Boolean fieldModifyItem = permFileDto.getFieldModifyItem() == null ? false : permFileDto.getFieldModifyItem();
            // 自定义字段：附件区域按是否显示过滤；其他区域可修改时必须展示，不可修改时按是否显示及忽略字段过滤
            if (fieldKey.startsWith("customfield")
                    || fieldKey.equals("customfield")) {
                if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaReg)) {
                    if (!displayItem) {
                        continue;
                    }
                } else {
                    if (!fieldModifyItem) {
                        if (!displayItem || notLoadFields.contains(fieldKey)) {
                            continue;
                        }
                    }
                }
            } else {
                // 不显示，或不可修改且在忽略字段中，则不加载
                if (!displayItem || !fieldModifyItem && notLoadFields.contains(fieldKey)) {
                    continue;
                }
            }

            // 指标区域未开放评分时不加载分值字段
            if (ASSESS_FORM_FILED_MAP.containsKey(fieldKey)) {
                // Renaming happens before the check, so a row numbered evalscore is also tested as
                // soe.
                fieldKey = ASSESS_FORM_FILED_MAP.get(fieldKey);
                // areaReg must be non-null here, since equals is called on it.
                if (areaReg.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK) && fieldKey.equals(SOE) && !conf.getBoolean(IS_ALLOW_EVAL)) {
                    continue;
                }
            }

            // Modifiable fields lock only in view, submit and audit; the rest lock everywhere.
            if (fieldModifyItem) {
                entryFieldAp.setLock(NORMAL_LOCK_STR);
            } else {
                entryFieldAp.setLock(ALL_LOCK_STR);
            }
            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);

            // Indicator name and key action name columns get their hyperlink turned off.
            if (HRStringUtils.equals(fieldKey, "indctrname") || HRStringUtils.equals(fieldKey, "keyactname")) {
                entryFieldAp.setHyperlink(false);
            }

            // 分值特殊处理
            if (SOE.equals(fieldKey)) {
                entryFieldAp.setNoDisplayScaleZero(false);
            } else {
                entryFieldAp.setNoDisplayScaleZero(true);
            }
            // The caption comes from the configuration's custom name, not from the area field
            // itself.
            entryFieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            boolean mustInput = false;
            Boolean fieldMustInputItem = permFileDto.getFieldMustInputItem() == null ? false : permFileDto.getFieldMustInputItem();
            mustInput = fieldMustInputItem;
            // The field gets the same mapped key as the column, so the column and its field share
            // one id.
            entryFieldAp.setField(assembleField(fieldInfo, (FormShowParameter) args.getSource(), mustInput));

            entryAp.getItems().add(entryFieldAp);
        }
        return entryAp;
    }

    /**
     * Indexes permission DTOs by area field id. A null list gives an empty map and null elements
     * are skipped. With duplicate ids, the later DTO replaces the earlier one, because HashMap.put
     * overwrites.
     */
    public static Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        if (fieldEntryEvaDtos != null) {
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null) {
                    continue;
                }
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }
        return filePermMap;
    }

    /**
     * Adds a caption update for the areatitle control, using the configuration's areacustname.
     * Both the grid path and the custom-panel path call this.
     */
    private static void setAreaNameByConfDynObj(LoadCustomControlMetasArgs args, DynamicObject conf) {
        Object customName = conf.get("areacustname");
        Map<String, Object> mapAreaName = new HashMap<>(16);
        mapAreaName.put("id", AREA_ID);
        mapAreaName.put("caption", customName);
        args.getItems().add(mapAreaName);
    }

    /**
     * Builds the typed field for a grid column and gives it the mapped key and the custom caption.
     * mustInput can only turn the flag on; when false, the field keeps whatever createField set.
     */
    private static Field assembleField(DynamicObject fieldInfo, FormShowParameter formShowParameter, boolean mustInput) {
        // 小数位精度
        int numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        Field field = createField(areaField, numAccuracy);
        // 字段标识按映射表转换

        String fieldKey = areaField.getString("number");
        if (ASSESS_FORM_FILED_MAP.containsKey(fieldKey)) {
            fieldKey = ASSESS_FORM_FILED_MAP.get(fieldKey);
        }
        field.setId(fieldKey);
        field.setKey(fieldKey);
        field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));

        if (mustInput) {
            field.setMustInput(Boolean.TRUE);
        }

        return field;
    }

    /**
     * Picks the field class from the area field's proptype. max and min are read for every type
     * but used only by the text-like types. Decimal fields take their scale from numAccuracy. An
     * enum value not listed below throws KDBizException.
     */
    private static Field createField(DynamicObject areaField, int numAccuracy) {
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldPropEnum(areaField.getString("proptype"));
        int max = areaField.getInt("max");
        int min = areaField.getInt("min");
        String dataScope = areaField.getString("datascope");
        switch (fieldTypeEnum) {
            case MuliLangText:
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                muliLangTextField.setMutiLine(false);
                muliLangTextField.setMaxLength(max);
                muliLangTextField.setMinLength(min);
                return muliLangTextField;
            case Text:
                TextField textField = new TextField();
                textField.setMaxLength(max);
                textField.setMinLength(min);
                return textField;
            // Only the evaltype combo gets items, with values "10" and "20"; other combo fields
            // are returned with no items.
            case Combo:
                ComboField comboField = new ComboField();
                String key = areaField.getString("number");
                if (HRStringUtils.equals(key, "evaltype")) {
                    addItem(comboField,
                            ResManager.loadKDString("定性", "EvaluteDrawEntryEntityUtils_5", "opmc-epa-formplugin", new Object[0]), "10");
                    addItem(comboField,
                            ResManager.loadKDString("定量", "EvaluteDrawEntryEntityUtils_6", "opmc-epa-formplugin", new Object[0]), "20");
                }
                return comboField;
            case Date:
                return new DateField();
            case Boolean:
                return new CheckBoxField();
            case Decimal:
                DecimalField decimalField = new DecimalField();
                // With numAccuracy 4, precision is 17 and scale 4.
                decimalField.setPrecision(numAccuracy + 13);
                decimalField.setScale(numAccuracy);
                decimalField.setDataScope(dataScope);
                decimalField.setZeroShow(true);
                return decimalField;
            case TextAreaProp:
                TextAreaField textAreaField = new TextAreaField();
                textAreaField.setMaxLength(max);
                textAreaField.setMinLength(min);
                return textAreaField;
            case MuliLangGlTextProp:
                MuliLangTextField mumuliLangTextField = new MuliLangTextField();
                mumuliLangTextField.setMutiLine(true);
                mumuliLangTextField.setMaxLength(max);
                mumuliLangTextField.setMinLength(min);
                return mumuliLangTextField;
            case LargeTextProp:
                LargeTextField largeTextField = new LargeTextField();
                // The grid path builds a LargeTextField in largeText editing mode;
                // createCustomField maps this type to TextAreaField instead.
                largeTextField.setEditingMode("largeText");
                largeTextField.setMaxLength(max);
                largeTextField.setMinLength(min);
                return largeTextField;
            case Basedata:
                // Every basedata field binds to pbs_indicatortype, whatever area field it came
                // from.
                BasedataField basedataField = new BasedataField();
                basedataField.setBaseEntityNumber("pbs_indicatortype");
                basedataField.setBaseEntityId("pbs_indicatortype");
                basedataField.setViewDetail(false);
                return basedataField;
            case MulComboProp:
                return new MulComboField();
            case DateTimeProp:
                return new DateTimeField();
            case Attachment:
                AttachmentField attachmentField = new AttachmentField();
                // Attachments are capped at 20 per field.
                attachmentField.setMaxAtmCount(20);
                attachmentField.setTableName("");
                return attachmentField;
            case Long:
                return new BigIntField();
            case Integer:
                return new IntegerField();
            default:
                throw new KDBizException(
                        ResManager.loadKDString("出现未知的字段类型，请联系管理员。", "EvaluteDrawEntryEntityUtils_7", "opmc-epa-formplugin", new Object[0]));
        }
    }

    /**
     * Appends one item with the given caption and stored value; it relies on getItems returning a
     * mutable list.
     */
    private static void addItem(ComboField comboField, String caption, String value) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(caption));
        comboItem.setValue(value);
        comboField.getItems().add(comboItem);
    }

    /**
     * Lays out every configuration row as a full-line field inside a field-group panel, not as
     * grid columns. Unlike createEntryAp, it applies no permission filtering and no key mapping,
     * and it does not skip null rows. Only the panel's "items" are sent, under the id
     * custompanelap.
     */
    public static void drawCustomField(LoadCustomControlMetasArgs args, DynamicObject conf) {
        setAreaNameByConfDynObj(args, conf);
        FlexPanelAp fieldOfRuleAp = new FieldgroupPanelAp();
        fieldOfRuleAp.setKey("custompanelap");

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        for (DynamicObject fieldInfo : entryEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);
            fieldAp.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
            // Every custom-area field fires update events and keeps NoDisplayScaleZero off.
            fieldAp.setFireUpdEvt(true);
            fieldAp.setNoDisplayScaleZero(false);
            fieldAp.setField(assembleCustomAreaField(fieldInfo, (FormShowParameter) args.getSource()));
            setCustomAreaFieldStyle(fieldAp, fieldInfo);
            fieldOfRuleAp.getItems().add(fieldAp);
        }
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", fieldOfRuleAp.getKey());
        mapEntry.put("items", fieldOfRuleAp.createControl().get("items"));
        args.getItems().add(mapEntry);
    }

    /**
     * Uses the raw area field number as the key, without ASSESS_FORM_FILED_MAP, and never sets
     * must-input.
     */
    private static Field assembleCustomAreaField(DynamicObject fieldInfo, FormShowParameter source) {
        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        // 小数位精度
        int numAccuracy =
                Integer.parseInt((String) source.getCustomParam("numaccuracy"));
        Field field = createCustomField(areaField, numAccuracy);
        String fieldKey = areaField.getString("number");
        field.setId(fieldKey);
        field.setKey(fieldKey);
        field.setName(new LocaleString(fieldInfo.getString("fieldcustname")));
        return field;
    }

    /**
     * Every custom field spans the full line. Attachments get zero left and right padding. The
     * three multi-line text types get field style 2 and default text alignment.
     */
    private static void setCustomAreaFieldStyle(FieldAp fieldAp, DynamicObject fieldInfo) {
        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
        FieldTypeEnum fieldTypeEnum =
                FieldTypeEnum.getFieldPropEnum(areaField.getString("proptype"));
        fieldAp.setFullLine(true);
        if (FieldTypeEnum.Attachment.equals(fieldTypeEnum)) {
            Style style = new Style();
            Padding padding = new Padding();
            padding.setLeft("0px");
            padding.setRight("0px");
            style.setPadding(padding);
            fieldAp.setStyle(style);
        }
        if (FieldTypeEnum.TextAreaProp.equals(fieldTypeEnum)
                || FieldTypeEnum.MuliLangGlTextProp.equals(fieldTypeEnum)
                || FieldTypeEnum.LargeTextProp.equals(fieldTypeEnum)) {
            // 多行文本类字段调整标签布局
            fieldAp.setFieldStyle(2);
            fieldAp.setTextAlign("default");
        }
    }

    /**
     * Mirrors createField, with these differences: an evalmode combo also gets fixed items "10"
     * and "20"; LargeTextProp shares the TextAreaField branch; attachments get no table name; and
     * an unsupported type is logged before the exception.
     */
    private static Field createCustomField(DynamicObject areaField, int numAccuracy) {
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldPropEnum(areaField.getString("proptype"));
        String dataScope = areaField.getString("datascope");
        int max = areaField.getInt("max");
        int min = areaField.getInt("min");
        switch (fieldTypeEnum) {
            case MuliLangText:
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                muliLangTextField.setMutiLine(false);
                muliLangTextField.setMaxLength(max);
                muliLangTextField.setMinLength(min);
                return muliLangTextField;
            case Text:
                TextField textField = new TextField();
                textField.setMaxLength(max);
                textField.setMinLength(min);
                return textField;
            case Combo:
                ComboField comboField = new ComboField();
                String key = areaField.getString("number");
                if (HRStringUtils.equals(key, "evaltype")) {
                    addItem(comboField, ResManager.loadKDString("定性", "DrawAreaUtils_4", "opmc-epa-formplugin", new Object[0]), "10");
                    addItem(comboField, ResManager.loadKDString("定量", "DrawAreaUtils_5", "opmc-epa-formplugin", new Object[0]), "20");
                }
                if (HRStringUtils.equals(key, "evalmode")) {
                    addItem(comboField, ResManager.loadKDString("评分", "DrawAreaUtils_6", "opmc-epa-formplugin", new Object[0]), "10");
                    addItem(comboField, ResManager.loadKDString("后台录入", "DrawAreaUtils_7", "opmc-epa-formplugin", new Object[0]), "20");
                }
                return comboField;
            case Date:
                return new DateField();
            case Boolean:
                return new CheckBoxField();
            case Decimal:
                DecimalField decimalField = new DecimalField();
                decimalField.setPrecision(numAccuracy + 13);
                decimalField.setScale(numAccuracy);
                decimalField.setDataScope(dataScope);
                decimalField.setZeroShow(true);
                return decimalField;
            case TextAreaProp:
            case LargeTextProp:
                TextAreaField textAreaField = new TextAreaField();
                textAreaField.setMaxLength(max);
                textAreaField.setMinLength(min);
                return textAreaField;
            case MuliLangGlTextProp:
                MuliLangTextField mumuliLangTextField = new MuliLangTextField();
                mumuliLangTextField.setMutiLine(true);
                mumuliLangTextField.setMaxLength(max);
                mumuliLangTextField.setMinLength(min);
                return mumuliLangTextField;
            case Basedata:
                BasedataField basedataField = new BasedataField();
                basedataField.setBaseEntityNumber("pbs_indicatortype");
                basedataField.setBaseEntityId("pbs_indicatortype");
                basedataField.setViewDetail(false);
                return basedataField;
            case MulComboProp:
                return new MulComboField();
            case DateTimeProp:
                return new DateTimeField();
            case Attachment:
                AttachmentField attachmentField = new AttachmentField();
                attachmentField.setMaxAtmCount(20);

                return attachmentField;
            case Long:
                return new BigIntField();
            case Integer:
                return new IntegerField();
            default:
                // Calls name() on the enum, so this log line itself needs a non-null value.
                LOGGER.error("not supported field type : " + fieldTypeEnum.name());
                throw new KDBizException(ResManager.loadKDString("出现未知的字段类型，请联系管理员。", "EvaluteDrawEntryEntityUtils_7", "opmc-epa-formplugin", new Object[0]));
        }
    }

}
