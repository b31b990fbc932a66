// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.msg.service;

public class MsgSendDomainService {
}
