// Small working replacement of a sibling module.
package kd.opmc.pmd.business.application.service;

public class PerffileApplicationService {
}
