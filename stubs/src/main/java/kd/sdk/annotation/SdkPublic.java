// Small working replacement of a sibling module: marks a type offered to scripts.
package kd.sdk.annotation;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SdkPublic {
    String scriptName() default "";
}
