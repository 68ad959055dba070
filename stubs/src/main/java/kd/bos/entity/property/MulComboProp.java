/*
 * Stand-in for the platform's multi-select drop-down field: holds the chosen items' values as
 * one String, separated by commas (e.g. "1,3").
 */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    private static final long serialVersionUID = 1L;
}
