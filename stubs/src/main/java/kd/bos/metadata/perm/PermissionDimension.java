/* Stand-in for the platform's permission dimension of an entity: the applications it is published to, as JSON list text. */
package kd.bos.metadata.perm;

public class PermissionDimension {
    private final String publishApps;

    public PermissionDimension(String publishApps) {
        this.publishApps = publishApps;
    }

    /** The applications, e.g. ["app1","app2"]. */
    public String getPublishApps() {
        return publishApps;
    }
}
