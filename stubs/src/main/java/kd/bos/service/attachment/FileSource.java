// Plain stand-in of the host platform.
package kd.bos.service.attachment;

public class FileSource {
}
