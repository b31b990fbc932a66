// Plain stand-in of the host platform: an attachment field (a plain bean).
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<AttachmentField> {

    private int maxAtmCount;
    private String tableName;

    public void setMaxAtmCount(int maxAtmCount) {
        this.maxAtmCount = maxAtmCount;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
