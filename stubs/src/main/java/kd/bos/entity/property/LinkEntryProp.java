/* Stand-in for the platform's linked-entry property: an entry whose rows link to another bill's rows. */
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
    private static final long serialVersionUID = 1L;
}
