/* Stand-in for the platform's metadata interface: anything that has a name. */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
