// Plain stand-in of the host platform: the base of data entities, which carry a primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
