/*
 * A scope (visibility) row of a dynamic permission as stored in JSON in the permission bill
 * (epa_dynamicpermission.perconfigentry.mainconfiguration): which score content shows in which
 * show area, and its order.
 */
package kd.opmc.epa.common.bo;

import java.io.Serializable;

public class ScopeAreaBo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long scoreContentId;
    private Long scoreShowAreaId;
    private Integer seq;

    public Long getScoreContentId() {
        return scoreContentId;
    }

    public void setScoreContentId(Long scoreContentId) {
        this.scoreContentId = scoreContentId;
    }

    public Long getScoreShowAreaId() {
        return scoreShowAreaId;
    }

    public void setScoreShowAreaId(Long scoreShowAreaId) {
        this.scoreShowAreaId = scoreShowAreaId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
