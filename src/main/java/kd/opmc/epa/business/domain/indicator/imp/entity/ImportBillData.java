/*
 * Carries one imported bill between import steps: the target entity id, the source sheet name,
 * three position indexes, the field data as a fastjson object, and an operation type that starts
 * as "new". A separate baseDataJson map holds extra values by key through the get, set and clear
 * methods. That map is left out of JSON output from both Jackson and fastjson, so it does not
 * travel with the serialized data.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * @description: 导入过程标准数据交换协议工具类
 */

@SdkPublic(scriptName = "导入过程标准数据交换协议工具类")
public class ImportBillData implements Serializable {

    private static final long serialVersionUID = -3420743111826729527L;

    /**
     * Defaults to "new"; neither constructor changes it, so only setOpType does.
     */
    private String opType = "new";

    private String mainEntityId;

    private String sheetName;

    /**
     * Null until setPkId is called; neither constructor sets it.
     */
    private Object pkId;

    private int billIndex;

    private int startIndex;

    private int endIndex;

    private JSONObject data;

    /**
     * Created empty here so the accessors below never meet null; there is no setter for the whole
     * map, so it is only changed through its contents.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private JSONObject baseDataJson = new JSONObject();

    @SdkInternal
    public ImportBillData() {
    }

    /**
     * Stores the indexes as given, without checking that start does not exceed end.
     */
    @SdkInternal
    public ImportBillData(String mainEntityId, JSONObject data, String sheetName, int billIndex, int startIndex, int endIndex) {
        this.mainEntityId = mainEntityId;
        this.data = data;
        this.sheetName = sheetName;
        this.billIndex = billIndex;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public void setMainEntityId(String mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    @SdkInternal
    @JsonIgnore
    @JSONField(serialize = false)
    public JSONObject getAllBaseDataJson() {
        // Returns the live map, so changes made through it show up in getBaseDataJson.
        return baseDataJson;
    }

    @SdkInternal
    public Object getBaseDataJson(String key) {
        // Null when the key was never set.
        return this.baseDataJson.get(key);
    }

    @SdkInternal
    public void setBaseDataJson(String key, Object value) {
        // Putting an existing key replaces its previous value.
        this.baseDataJson.put(key, value);
    }

    @SdkInternal
    public void clearBaseDataJson() {
        this.baseDataJson.clear();
    }
}
