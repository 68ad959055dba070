/*
 * Serializable carrier for one evaluation object's result: the object id, a BigDecimal score ocsop
 * with its score system id and level id, a text value oclop, and a separate flag ocsopIsNull. The
 * accessors only pass values through, and nothing ties the fields to one another.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.math.BigDecimal;

public class CalibGroupObjOCResultBo implements Serializable {

    private static final long serialVersionUID = -822986994696417251L;
    /**
     * Primitive flag that defaults to false; no setter links it to ocsop, so a caller that clears
     * ocsop must set this flag as well.
     */
    private boolean ocsopIsNull;
    private BigDecimal ocsop;
    private String oclop;
    private Long ocsopScoreSystemId;
    private Long ocsopLevelId;
    private Long evaObjId;

    public boolean isOcsopIsNull() {
        return ocsopIsNull;
    }

    public void setOcsopIsNull(boolean ocsopIsNull) {
        this.ocsopIsNull = ocsopIsNull;
    }

    public BigDecimal getOcsop() {
        return ocsop;
    }

    public void setOcsop(BigDecimal ocsop) {
        this.ocsop = ocsop;
    }

    public String getOclop() {
        return oclop;
    }

    public void setOclop(String oclop) {
        this.oclop = oclop;
    }

    public Long getOcsopScoreSystemId() {
        return ocsopScoreSystemId;
    }

    public void setOcsopScoreSystemId(Long ocsopScoreSystemId) {
        this.ocsopScoreSystemId = ocsopScoreSystemId;
    }

    public Long getOcsopLevelId() {
        return ocsopLevelId;
    }

    public void setOcsopLevelId(Long ocsopLevelId) {
        this.ocsopLevelId = ocsopLevelId;
    }

    public Long getEvaObjId() {
        return evaObjId;
    }

    public void setEvaObjId(Long evaObjId) {
        this.evaObjId = evaObjId;
    }
}
