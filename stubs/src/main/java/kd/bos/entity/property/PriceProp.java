/*
 * Stand-in for the platform's unit-price field: a decimal whose display precision comes from the
 * currency record named by the control property (its "priceprecision").
 */
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    private static final long serialVersionUID = 1L;
}
