// Plain stand-in of the host platform: an attachment and the bill it belongs to (a plain bean).
package kd.bos.mservice.attachment;

public class AttachmentInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNum;
    private String downloadUrl;
    private FieldType fieldType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }
}
