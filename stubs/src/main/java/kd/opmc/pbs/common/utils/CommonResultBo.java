// Small working replacement of a sibling module: the result of a workflow call.
package kd.opmc.pbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonResultBo implements java.io.Serializable {

    private int code;
    private List<Long> idList = new ArrayList<>();
    private Map<Long, Long> resultMap = new HashMap<>();

    public void setCode(int code) {
        this.code = code;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public Map<Long, Long> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<Long, Long> resultMap) {
        this.resultMap = resultMap;
    }
}
