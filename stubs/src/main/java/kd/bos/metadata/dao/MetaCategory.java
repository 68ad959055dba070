/* Stand-in for the platform's metadata categories; the code reads entity metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
