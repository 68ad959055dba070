/*
 * Serializable record of one evaluation object's final calibration data. It holds the final score
 * csop with its score system id, and the final level both as text (clop) and as an id (csopLevel).
 * It also holds the calibration group and activity, each as an id and a name and as a loaded
 * DynamicObject. All fields are set one by one, and nothing keeps the id, name and DynamicObject
 * forms of the same group or activity in step, so the code that fills this object must set them
 * consistently.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class EvalObjCalibrateDataBO implements Serializable {
    private static final long serialVersionUID = -3199379187072204472L;
    private Long evalObjId;//考核对象ID(人)


    private BigDecimal csop; //考核对象最终绩效分
    private String clop; //考核对象最终绩效等级
    private Long csopScoreSystemId;//考核对象最终绩效分对应的计分体制
    private Long csopLevel;//考核对象最终绩效等级
    private Long calibGroupId;//校准分组
    private String calibGroupName;//校准分组
    private Long calibactivityId;//与分组相关的考核校准ID

    private String calibActivityName;//校准活动名称
    private String calibWay; //校准方式

    private DynamicObject calibactivityDy;
    private DynamicObject calibGroupDy;

    /**
     * Primitive flag that defaults to false and is not derived from csop, so a null csop and a
     * false flag can coexist unless callers set both.
     */
    private boolean csopisnull;

    public boolean isCsopisnull() {
        return csopisnull;
    }

    public void setCsopisnull(boolean csopisnull) {
        this.csopisnull = csopisnull;
    }

    public DynamicObject getCalibactivityDy() {
        return calibactivityDy;
    }

    /**
     * Stored as given; calibactivityId is not read from it, so setting one does not update the
     * other.
     */
    public void setCalibactivityDy(DynamicObject calibactivityDy) {
        this.calibactivityDy = calibactivityDy;
    }

    public DynamicObject getCalibGroupDy() {
        return calibGroupDy;
    }

    public void setCalibGroupDy(DynamicObject calibGroupDy) {
        this.calibGroupDy = calibGroupDy;
    }

    public BigDecimal getCsop() {
        return csop;
    }

    public void setCsop(BigDecimal csop) {
        this.csop = csop;
    }

    public String getClop() {
        return clop;
    }

    public void setClop(String clop) {
        this.clop = clop;
    }

    public Long getCsopScoreSystemId() {
        return csopScoreSystemId;
    }

    public void setCsopScoreSystemId(Long csopScoreSystemId) {
        this.csopScoreSystemId = csopScoreSystemId;
    }

    public Long getCsopLevel() {
        return csopLevel;
    }

    public void setCsopLevel(Long csopLevel) {
        this.csopLevel = csopLevel;
    }

    public Long getCalibGroupId() {
        return calibGroupId;
    }

    public void setCalibGroupId(Long calibGroupId) {
        this.calibGroupId = calibGroupId;
    }

    public Long getCalibactivityId() {
        return calibactivityId;
    }

    public void setCalibactivityId(Long calibactivityId) {
        this.calibactivityId = calibactivityId;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public String getCalibGroupName() {
        return calibGroupName;
    }

    public void setCalibGroupName(String calibGroupName) {
        this.calibGroupName = calibGroupName;
    }

    public String getCalibActivityName() {
        return calibActivityName;
    }

    public void setCalibActivityName(String calibActivityName) {
        this.calibActivityName = calibActivityName;
    }

    public String getCalibWay() {
        return calibWay;
    }

    public void setCalibWay(String calibWay) {
        this.calibWay = calibWay;
    }
}
