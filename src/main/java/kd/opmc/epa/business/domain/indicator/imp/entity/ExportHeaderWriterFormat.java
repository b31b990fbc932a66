/*
 * Models header columns as a tree of entity nodes, each listing its field columns, per-field
 * properties and multi-select fields that expand into extra columns. Calling ready on the root
 * resets a static column counter and walks the tree depth-first. Each node takes the current
 * counter as its start column, advances the counter by its own column count, and sorts its fields
 * so priority columns come first. It then drops children with no fields and lays out the rest, so
 * a parent's columns always come before its children's, and sibling subtrees follow the order of
 * next.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Excel模板表头字段列定义工具类
 */
@SdkPublic(scriptName = "Excel模板表头字段列定义工具类")
public class ExportHeaderWriterFormat {

    /**
     * entityNum
     */
    private String entityName;

    /**
     * belongEntityName 表头标题隶属于哪个 entity
     */
    private String belongEntityName;

    /**
     * displayName
     */
    private String displayName;

    /**
     * start column Number of Excel row
     */
    private int startColNumber;
    /**
     * rowStartIndex
     */
    private int rowStartIndex;
    /**
     * dropDownStartIndex
     */
    private int dropDownStartIndex = 6;
    /**
     * has field importDesc
     */
    private boolean hasFieldImportDesc;

    /**
     * mainEntityFlag true:MainEntity, false: SubEntity
     */
    private boolean mainEntityFlag;

    /**
     * entryEntityFlag
     */
    private boolean entryEntityFlag;

    /**
     * fields
     */
    private List<String> fields = new LinkedList<>();

    /**
     * properties
     */
    private Map<String, Map<String, Object>> properties = new ConcurrentHashMap<>(16);

    /**
     * 存放基础资料多选字段 K 基础资料多选Field V (关联引用字段列表)
     */
    private Map<String, List<String>> flexColumn = new ConcurrentHashMap<>(16);

    /**
     * 存放基础资料多选字段 K 基础资料多选Field V (关联引用字段列表Display)
     */
    private Map<String, List<String>> flexColumnDisplay = new ConcurrentHashMap<>(16);

    /**
     * 存放基础资料多选字段 K 基础资料多选Field V (字段示例 tips)
     */
    private Map<String, List<String>> flexColumnDesc = new ConcurrentHashMap<>(16);

    /**
     * list of ExportHeaderWriterFormat
     */
    private List<ExportHeaderWriterFormat> next = new ArrayList<>(2);

    /**
     * Static, so one counter is shared by every instance; its value means something only during or
     * right after a ready pass, which resets it to 0.
     */
    private static int tempParseOffset;

    @SdkInternal
    public ExportHeaderWriterFormat() {
    }

    /**
     * Sets the start column directly; a later ready call overwrites startColNumber with the
     * computed offset.
     */
    @SdkInternal
    public ExportHeaderWriterFormat(String entityName, String displayName, int col) {
        this.entityName = entityName;
        this.displayName = displayName;
        this.startColNumber = col;
    }

    /**
     * get row start index
     *
     * @return int
     */
    public int getRowStartIndex() {
        return rowStartIndex;
    }

    /**
     * get dropDownStartIndex
     *
     * @return int
     */
    public int getDropDownStartIndex() {
        return dropDownStartIndex;
    }

    /**
     * set dropDownStartIndex
     *
     * @param dropDownStartIndex index
     */
    public void setDropDownStartIndex(int dropDownStartIndex) {
        this.dropDownStartIndex = dropDownStartIndex;
    }

    /**
     * set row start index
     *
     * @param rowStartIndex index
     */
    public void setRowStartIndex(int rowStartIndex) {
        this.rowStartIndex = rowStartIndex;
    }

    /**
     * get start column number
     *
     * @return int
     */
    public int getStartColNumber() {
        return startColNumber;
    }

    /**
     * set start column number
     *
     * @param startColNumber start col
     */
    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }

    /**
     * getEntityName
     *
     * @return String
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * setEntityName
     *
     * @param entityName entityName
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * getDisplayName
     *
     * @return String
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * setDisplayName
     *
     * @param displayName displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * getHasFieldImportDesc
     *
     * @return boolean
     */
    public boolean getHasFieldImportDesc() {
        return hasFieldImportDesc;
    }

    /**
     * setHasFieldImportDesc
     *
     * @param hasFieldImportDesc 是否需要填写字段描述信息
     */
    public void setHasFieldImportDesc(boolean hasFieldImportDesc) {
        this.hasFieldImportDesc = hasFieldImportDesc;
    }

    public boolean isMainEntityFlag() {
        return mainEntityFlag;
    }

    public void setMainEntityFlag(boolean mainEntityFlag) {
        this.mainEntityFlag = mainEntityFlag;
    }

    public boolean getEntryEntityFlag() {
        return entryEntityFlag;
    }

    public void setEntryEntityFlag(boolean entryEntityFlag) {
        this.entryEntityFlag = entryEntityFlag;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }

    public void setFlexColumn(Map<String, List<String>> flexColumn) {
        this.flexColumn = flexColumn;
    }

    public Map<String, List<String>> getFlexColumnDisplay() {
        return flexColumnDisplay;
    }

    public void setFlexColumnDisplay(Map<String, List<String>> flexColumnDisplay) {
        this.flexColumnDisplay = flexColumnDisplay;
    }

    public Map<String, List<String>> getFlexColumnDesc() {
        return flexColumnDesc;
    }

    public void setFlexColumnDesc(Map<String, List<String>> flexColumnDesc) {
        this.flexColumnDesc = flexColumnDesc;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public void setProperties(Map<String, Map<String, Object>> properties) {
        this.properties = properties;
    }

    public void setNext(List<ExportHeaderWriterFormat> next) {
        this.next = next;
    }

    public String getBelongEntityName() {
        return belongEntityName;
    }

    public void setBelongEntityName(String belongEntityName) {
        this.belongEntityName = belongEntityName;
    }

    /**
     * Exposes the shared counter; after ready on a root, it equals the total column count of the
     * whole tree.
     */
    public static int getTempParseOffset() {
        return tempParseOffset;
    }

    public static void setTempParseOffset(int tempParseOffset) {
        ExportHeaderWriterFormat.tempParseOffset = tempParseOffset;
    }

    /**
     * set ready
     *
     * @param fieldset fields
     * @return ExportHeaderWriterFormat
     */
    @SdkInternal
    public ExportHeaderWriterFormat ready(Set<String> fieldset) {
        synchronized (ExportHeaderWriterFormat.class) {
            // Resetting to 0 here is what makes the root start at column 0; without it, build would
            // continue from the previous run's total.
            tempParseOffset = 0;
            return build(fieldset);
        }
    }

    private synchronized ExportHeaderWriterFormat build(Set<String> fieldset) {
        // The start column is taken before the counter moves, so it points at this node's first
        // column. For example, a root with 3 fields starts at 0 and leaves the counter at 3; its
        // first child with 2 fields then starts at 3 and leaves 5.
        startColNumber = tempParseOffset;
        // The column count is computed before sorting, which only reorders fields and so does not
        // change the count.
        tempParseOffset += (fields.size() + countSplitColumn());

        // With a null or empty fieldset, the fields keep their existing order.
        if (fieldset != null && !fieldset.isEmpty()) {
            fields.sort((s1, s2) -> {
                // Any field ending in .id is ranked first; for example, fields [name, org.id]
                // become [org.id, name].
                if (s1 != null && s1.endsWith(".id")) {
                    return -1;
                }
                if (s2 != null && s2.endsWith(".id")) {
                    return 1;
                }

                // Otherwise the fieldset is scanned in its own iteration order, and the first
                // entry matching either field decides the result, so earlier entries rank higher.
                for (String str : fieldset) {
                    if (str != null) {
                        // For the indctrtype and intervalscore entries, the .number subfield and
                        // then the .name subfield are pulled ahead of other fields, so .number
                        // always precedes .name.
                        if (HRStringUtils.equalsIgnoreCase(str, "indctrtype") || HRStringUtils.equalsIgnoreCase(str, "intervalscore")) {
                            if ((str + ".number").equals(s1)) {
                                return -1;
                            }
                            if ((str + ".number").equals(s2)) {
                                return 1;
                            }
                            if ((str + ".name").equals(s1)) {
                                return -1;
                            }
                            if ((str + ".name").equals(s2)) {
                                return 1;
                            }
                        }
                        if (str.equals(s1)) {
                            return -1;
                        }
                        if (str.equals(s2)) {
                            return 1;
                        }
                    }
                }
                // Returning 0 leaves the pair in place; List.sort is stable, so unmatched fields
                // keep their original relative order.
                return 0;
            });
        }

        // An explicit iterator lets empty children be removed from next during the loop; removed
        // children get no start column and add nothing to the counter.
        Iterator<ExportHeaderWriterFormat> iter = next.iterator();
        while (iter.hasNext()) {
            ExportHeaderWriterFormat w = iter.next();
            if (w.fields.size() == 0) {
                iter.remove();
            } else {
                // The recursive call passes the same fieldset, so every level sorts by the same
                // priorities.
                w.build(fieldset);
            }
        }
        return this;
    }

    /**
     * 多选字段拆分出的额外列数，减去已在 fields 中计数的字段
     */
    private int countSplitColumn() {

        // For example, flexColumn {tags: [t1, t2, t3]} with tags also in fields gives split 3 and
        // repeat 1, so 2 extra columns; the node then spans fields.size() + 2 columns.
        int split = 0;
        int repeat = 0;
        for (Map.Entry<String, List<String>> splitCols : flexColumn.entrySet()) {
            if (fields.contains(splitCols.getKey())) {
                repeat++;
            }
            split += splitCols.getValue().size();
        }
        // When the lists hold no entries at all, the result is 0, even if some flex keys appear in
        // fields.
        return split > 0 ? split - repeat : 0;
    }

}
