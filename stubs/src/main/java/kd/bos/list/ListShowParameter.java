// Plain stand-in of the host platform.
package kd.bos.list;

public class ListShowParameter {
}
