/* Stand-in for the platform's field-handle interface: whether a field takes part in import and export. */
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isImportable();

    boolean isExportable();
}
