/* Stand-in for the platform's marker of fields that reference base data of another entity. */
package kd.bos.entity.property;

public interface IBasedataField {
    String getBaseEntityId();
}
