/* Stand-in for the platform's multi-language string interface. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
