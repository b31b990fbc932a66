/*
 * The area configurations of an assessment form, loaded per area kind: normal indicator,
 * attachment, plus/minus and custom configurations, in that constructor order.
 */
package kd.opmc.epa.common.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The constructor takes the arrays in the order normal, attach, plus, custom, while the getters
 * are declared normal, plus, attach, custom, so callers must follow the constructor order. Each
 * array is kept as given and returned as is, with no copy and no null check. Whatever a caller
 * does to an array or its elements is seen by every other holder of this object.
 */
public class AreaCollBO {

    private final DynamicObject[] normalCollection;

    private final DynamicObject[] attachCollection;

    private final DynamicObject[] plusCollection;

    private final DynamicObject[] customCollection;

    public AreaCollBO(DynamicObject[] normalCollection, DynamicObject[] attachCollection,
            DynamicObject[] plusCollection, DynamicObject[] customCollection) {
        this.normalCollection = normalCollection;
        this.attachCollection = attachCollection;
        this.plusCollection = plusCollection;
        this.customCollection = customCollection;
    }

    public DynamicObject[] getNormalCollection() {
        return normalCollection;
    }

    public DynamicObject[] getPlusCollection() {
        return plusCollection;
    }

    public DynamicObject[] getAttachCollection() {
        return attachCollection;
    }

    public DynamicObject[] getCustomCollection() {
        return customCollection;
    }
}
