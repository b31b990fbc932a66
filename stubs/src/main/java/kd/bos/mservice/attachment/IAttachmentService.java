// Plain stand-in of the host platform: the attachment service's name.
package kd.bos.mservice.attachment;

public interface IAttachmentService {
}
