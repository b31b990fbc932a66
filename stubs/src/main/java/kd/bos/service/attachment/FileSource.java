// Plain stand-in of the host platform: where an uploaded file comes from.
package kd.bos.service.attachment;

public enum FileSource {
    PRINT_TPL
}
