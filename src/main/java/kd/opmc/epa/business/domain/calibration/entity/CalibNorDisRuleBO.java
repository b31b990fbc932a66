/*
 * Serializable rule row holding a list of levels and an expression built from a type, two
 * operators and two numbers. It also holds planned and real employee counts and a map of counts
 * per level. It only stores these values and never evaluates the expression, so the meaning of
 * expType, opeOne and opeTwo is decided by the code that reads them.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CalibNorDisRuleBO implements Serializable {
    private static final long serialVersionUID = 1902425939411648948L;
    /**
     * 等级
     */
    private List<String> mulScoreLevels;
    /**
     * Kept separately from mulScoreLevels and never derived from it, so the two can disagree if
     * only one is updated.
     */
    private String mulScoreLevelsName;

    /**
     * 表达式类型
     */
    private String expType;
    /**
     * 第一个数
     */
    private int numOne;
    /**
     * 第一个操作符
     */
    private String opeOne;
    /**
     * 第二个操作符
     */
    private String opeTwo;
    /**
     * 第二个数
     */
    private int numTwo;


    /**
     * 绩效等级序号集合
     */
    private List<Integer> perfLevelSeqList;

    /**
     * 计划人数
     */
    private Integer employeeCountOne;

    /**
     * 计划人数
     */
    private Integer employeeCountTwo;

    /**
     * 实际人数
     */
    private Integer realEmployeeCount;

    /**
     * 等级与人数的映射
     */
    private Map<String, Integer> levelIdCountMap;

    public List<String> getMulScoreLevels() {
        return mulScoreLevels;
    }

    public void setMulScoreLevels(List<String> mulScoreLevels) {
        this.mulScoreLevels = mulScoreLevels;
    }

    public String getMulScoreLevelsName() {
        return mulScoreLevelsName;
    }

    public void setMulScoreLevelsName(String mulScoreLevelsName) {
        this.mulScoreLevelsName = mulScoreLevelsName;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    /**
     * numOne and numTwo are primitive int, so an unset number reads as 0 and cannot be told apart
     * from an explicit 0. The employee counts are Integer and read as null when unset.
     */
    public int getNumOne() {
        return numOne;
    }

    public void setNumOne(int numOne) {
        this.numOne = numOne;
    }

    public String getOpeOne() {
        return opeOne;
    }

    public void setOpeOne(String opeOne) {
        this.opeOne = opeOne;
    }

    public String getOpeTwo() {
        return opeTwo;
    }

    public void setOpeTwo(String opeTwo) {
        this.opeTwo = opeTwo;
    }

    public int getNumTwo() {
        return numTwo;
    }

    public void setNumTwo(int numTwo) {
        this.numTwo = numTwo;
    }

    public List<Integer> getPerfLevelSeqList() {
        return perfLevelSeqList;
    }

    public void setPerfLevelSeqList(List<Integer> perfLevelSeqList) {
        this.perfLevelSeqList = perfLevelSeqList;
    }

    /**
     * Unboxing a null count into int throws NullPointerException, so check for null when a count
     * may be unset.
     */
    public Integer getEmployeeCountOne() {
        return employeeCountOne;
    }

    public void setEmployeeCountOne(Integer employeeCountOne) {
        this.employeeCountOne = employeeCountOne;
    }

    public Integer getEmployeeCountTwo() {
        return employeeCountTwo;
    }

    public void setEmployeeCountTwo(Integer employeeCountTwo) {
        this.employeeCountTwo = employeeCountTwo;
    }

    public Integer getRealEmployeeCount() {
        return realEmployeeCount;
    }

    public void setRealEmployeeCount(Integer realEmployeeCount) {
        this.realEmployeeCount = realEmployeeCount;
    }

    /**
     * Returns the stored map itself, so callers that add entries change this rule's counts.
     */
    public Map<String, Integer> getLevelIdCountMap() {
        return levelIdCountMap;
    }

    public void setLevelIdCountMap(Map<String, Integer> levelIdCountMap) {
        this.levelIdCountMap = levelIdCountMap;
    }
}
