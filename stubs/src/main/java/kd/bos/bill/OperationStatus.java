/* Stand-in for the platform's status a bill form opens in: viewing only, or editing. */
package kd.bos.bill;

public enum OperationStatus {
    VIEW,
    EDIT
}
