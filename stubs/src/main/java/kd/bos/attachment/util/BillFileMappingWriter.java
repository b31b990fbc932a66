// Plain stand-in of the host platform.
package kd.bos.attachment.util;

public class BillFileMappingWriter {
}
