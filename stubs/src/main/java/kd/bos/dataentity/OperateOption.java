/* Stand-in for the platform's operation options; the code passes fresh, empty ones. */
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
