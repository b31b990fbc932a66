// Plain stand-in of the host platform.
package kd.bos.dataentity.entity;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SimplePropertyAttribute {
}
