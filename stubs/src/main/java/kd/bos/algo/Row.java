// Plain stand-in of the host platform.
package kd.bos.algo;

public class Row {
}
