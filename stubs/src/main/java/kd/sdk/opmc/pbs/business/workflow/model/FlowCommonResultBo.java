// Small working replacement of a sibling module: the answer of a workflow check, with messages
// per evaluation object.
package kd.sdk.opmc.pbs.business.workflow.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowCommonResultBo implements java.io.Serializable {

    private String code;
    private Long dataId;
    private String message;
    private Map<Long, List<Map<Long, String>>> msgMap = new HashMap<>();
    private Map<Long, List<Map<Long, String>>> corssNodemsgMap = new HashMap<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Map<Long, List<Map<Long, String>>> getMsgMap() {
        return msgMap;
    }

    public Map<Long, List<Map<Long, String>>> getCorssNodemsgMap() {
        return corssNodemsgMap;
    }

    /** The id a single check result is about. */
    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
