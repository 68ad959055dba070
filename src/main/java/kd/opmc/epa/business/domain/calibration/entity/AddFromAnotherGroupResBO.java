/*
 * Result of adding calibration objects to a group from other groups: how many source groups were
 * read, how many objects were added and how many were refused, with one message per refusal.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.util.List;

public class AddFromAnotherGroupResBO implements Serializable {

    private static final long serialVersionUID = -1760432918307746411L;

    private int groupCount;//来源校准组数
    private int successCount;//成功数
    private int failCount;//失败数
    private List<String> failMsg;//失败信息

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public void setFailMsg(List<String> failMsg) {
        this.failMsg = failMsg;
    }
}
