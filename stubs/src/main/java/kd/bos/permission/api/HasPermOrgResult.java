/* Stand-in for the platform's answer which organizations a user has a permission in. */
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    /** Whether the permission holds in every organization. */
    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The ids of the organizations named by the user's grants. */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
