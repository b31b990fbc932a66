/*
 * End marker of an import queue. A worker puts one after its last bill; the next worker drops it
 * from its batch and ends once it has passed everything before it on.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

public class FinishedDataPackage extends ImportBillData {

    private static final long serialVersionUID = 4129873920561738402L;

    public FinishedDataPackage() {
        super();
    }
}
