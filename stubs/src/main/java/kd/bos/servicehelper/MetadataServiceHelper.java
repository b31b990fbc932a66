// Plain stand-in of the host platform.
package kd.bos.servicehelper;

public class MetadataServiceHelper {
}
