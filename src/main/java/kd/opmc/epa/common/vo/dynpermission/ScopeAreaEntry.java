/*
 * Scope permission of one score content for one node: the score-content id and the id of the show
 * area that says whose results of that content the node sees.
 */
package kd.opmc.epa.common.vo.dynpermission;

public class ScopeAreaEntry {

    private Long scoreContentId;

    private Long scoreShowAreaId;

    public Long getScoreContentId() {
        return scoreContentId;
    }

    public Long getScoreShowAreaId() {
        return scoreShowAreaId;
    }

    public void setScoreContentId(Long scoreContentId) {
        this.scoreContentId = scoreContentId;
    }

    public void setScoreShowAreaId(Long scoreShowAreaId) {
        this.scoreShowAreaId = scoreShowAreaId;
    }
}
