/*
 * Result of deleting one calibration group: its id and name, whether it was deleted, and the
 * message when it was not. A group that is no longer stored is reported deleted with only its id.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;

public class CalibGroupDeleteResBO implements Serializable {

    private static final long serialVersionUID = -2470983158227745513L;

    private Long id;

    private String name;

    private boolean deleteSuccess;

    /**
     * 删除失败的原因
     */
    private String message;

    public CalibGroupDeleteResBO() {
    }

    public CalibGroupDeleteResBO(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public boolean isDeleteSuccess() {
        return deleteSuccess;
    }

    public void setDeleteSuccess(boolean deleteSuccess) {
        this.deleteSuccess = deleteSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
