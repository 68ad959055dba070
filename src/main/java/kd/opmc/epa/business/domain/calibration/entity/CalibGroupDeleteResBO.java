/*
 * Outcome of deleting one calibration group: the group, whether it was deleted, and why not.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;

public class CalibGroupDeleteResBO implements Serializable {

    private static final long serialVersionUID = 3376150249681230774L;

    private Long id;//校准组id
    private String name;//校准组名称
    private boolean deleteSuccess;//是否删除成功
    private String message;//提示信息

    public CalibGroupDeleteResBO() {
    }

    public CalibGroupDeleteResBO(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDeleteSuccess(boolean deleteSuccess) {
        this.deleteSuccess = deleteSuccess;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
