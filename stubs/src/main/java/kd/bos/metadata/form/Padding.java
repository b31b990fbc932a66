// Plain stand-in of the host platform.
package kd.bos.metadata.form;

public class Padding {
}
