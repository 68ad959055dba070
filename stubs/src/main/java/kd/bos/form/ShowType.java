/* Stand-in for the platform's form show types; the code opens its lists as modal dialogs. */
package kd.bos.form;

public enum ShowType {
    Modal
}
