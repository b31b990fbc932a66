// Small working replacement of a sibling module.
package kd.hr.hbp.business.service.operatelog;

public class OperateLogService {
}
