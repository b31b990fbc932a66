// Small working replacement of a sibling module.
package kd.sdk.annotation;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SdkInternal {
}
