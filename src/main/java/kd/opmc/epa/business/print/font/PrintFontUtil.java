/*
 * Fonts of the evaluation-sheet print: the platform's default print font (SimSun) in the body text
 * size, plain for cells and bold for headers and the signature line. Each call gives a new Font,
 * so a caller may change its style or size without affecting other text.
 */
package kd.opmc.epa.business.print.font;

import com.lowagie.text.Font;

/**
 * 打印字体工具
 */
public class PrintFontUtil {

    /**
     * Size of the body text, in points.
     */
    private static final int TEXT_SIZE = 10;

    private PrintFontUtil() {
    }

    /**
     * 宋体正文
     */
    public static Font getSimsunText() {
        return PrintFont.createDefaultFont(Font.NORMAL, TEXT_SIZE);
    }

    /**
     * 宋体正文加粗
     */
    public static Font getSimsunTextBold() {
        return PrintFont.createDefaultFont(Font.BOLD, TEXT_SIZE);
    }
}
