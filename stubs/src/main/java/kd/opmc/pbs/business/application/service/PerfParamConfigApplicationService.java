// Small working replacement of a sibling module.
package kd.opmc.pbs.business.application.service;

public class PerfParamConfigApplicationService {
}
