/*
 * Stand-in for the platform's amount field: a decimal whose display precision comes from the
 * currency record named by the control property (its "amtprecision").
 */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private static final long serialVersionUID = 1L;
}
