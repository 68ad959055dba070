/* Stand-in for the platform's simple (single-valued, non-reference) property interface. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
