// Small working replacement of a sibling module.
package kd.opmc.pbs.business.application.impl.mq;

public class StartProcessPublisher {
}
