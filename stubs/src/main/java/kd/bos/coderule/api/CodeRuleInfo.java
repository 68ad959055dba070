/* Stand-in for the platform's code rule of an entity: the bos_coderule record that numbers it. */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final long id;

    public CodeRuleInfo(long id) {
        this.id = id;
    }

    /** The id of the rule's bos_coderule record. */
    public long getId() {
        return id;
    }
}
