/*
 * Loads the hrpi_perserlen records of one employee, reading only the properties the caller names.
 */
package kd.opmc.epa.business.domain.interview.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * <p>
 * 包名称：kd.opmc.epa.business.domain.interview.service
 * <p>
 * 类名称： InterviewFormDomainService
 * <p>
 * 类描述： 面谈表领域服务类
 */
public class InterviewFormDomainService {

    /**
     * 获取person
     * @param employee 人员id
     */
    public DynamicObject[] getPersonlenByEmployeeId(Long employee,String queryProperties){
        HRBaseServiceHelper service = new HRBaseServiceHelper("hrpi_perserlen");
        // Every record whose employee field equals the id is returned, so one employee can yield
        // several records.
        QFilter qFilter = new QFilter("employee", "=", employee);
        return service.load(queryProperties, new QFilter[]{qFilter});
    }

}
