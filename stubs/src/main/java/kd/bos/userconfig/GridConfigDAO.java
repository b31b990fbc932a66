// Plain stand-in of the host platform.
package kd.bos.userconfig;

public class GridConfigDAO {
}
