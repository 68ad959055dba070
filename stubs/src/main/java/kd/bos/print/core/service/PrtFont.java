/* Stand-in for the platform's print font: its name, code and font file name. */
package kd.bos.print.core.service;

public class PrtFont {
    private final String fontName;
    private final String fontCode;
    private final String fontFileName;

    public PrtFont(String fontName, String fontCode, String fontFileName) {
        this.fontName = fontName;
        this.fontCode = fontCode;
        this.fontFileName = fontFileName;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontCode() {
        return fontCode;
    }

    public String getFontFileName() {
        return fontFileName;
    }
}
