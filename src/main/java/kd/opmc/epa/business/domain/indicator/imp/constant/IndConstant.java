/*
 * Constants shared by the indicator import: the separator placed after each message of a template
 * check, so that several messages collected for one workbook read as separate lines.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * 指标导入常量
 */
public final class IndConstant {

    /**
     * 校验信息换行符
     */
    public static final String LINE_SEPARATOR = "\n";

    private IndConstant() {
    }
}
