/*
 * The employee-info and sum settings of an assessment form: the employee-info configuration, the
 * employee-info area page and the sum configuration, in that constructor order.
 */
package kd.opmc.epa.common.vo;

import kd.bos.dataentity.entity.DynamicObject;

public class EmpSumBO {

    private final DynamicObject empInfoDynamicObject;

    private final DynamicObject areaPageDynamicObject;

    private final DynamicObject sumConfDynamicObject;

    public EmpSumBO(DynamicObject empInfoDynamicObject, DynamicObject areaPageDynamicObject,
            DynamicObject sumConfDynamicObject) {
        this.empInfoDynamicObject = empInfoDynamicObject;
        this.areaPageDynamicObject = areaPageDynamicObject;
        this.sumConfDynamicObject = sumConfDynamicObject;
    }

    public DynamicObject getSumConfDynamicObject() {
        return sumConfDynamicObject;
    }

    public DynamicObject getEmpInfoDynamicObject() {
        return empInfoDynamicObject;
    }
}
