/*
 * A scope (visibility) entry of a dynamic permission for one flow node: which score content is
 * shown in which show area, and its order.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;

public class ScopeAreaEntry implements Serializable {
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
