/*
 * Builds PDF fonts for printing from the platform default font, loading each BaseFont from
 * simsun.ttc in the provider's font directory and caching it in a static map keyed by font name.
 * loadFont returns a cached entry, hands the default font to loadDefaultFont, or loads the file
 * and falls back to the default font on failure. loadDefaultFont copies simsun.ttc from the
 * classpath when the file is missing. A font file that fails with an IOException is deleted so
 * that a later call fetches it again.
 */
package kd.opmc.epa.business.print.font;

import com.google.common.collect.Maps;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.service.PrtFont;
import kd.bos.print.service.provider.FontServiceProvider;

/**
 * @Description 重写字体
 */
public class PrintFont {

    private static final Log LOG = LogFactory.getLog(PrintFont.class);

    /**
     * 字体缓存
     */
    private static Map<String, BaseFont> cacheFont = Maps.newHashMap();

    private static final FontServiceProvider FONT_SERVICE_PROVIDER = new FontServiceProvider();

    /**
     * 根据style和字体大小，生成字体
     */
    public static Font createDefaultFont(int style, int size) {
        // Style and size go straight to the Font constructor, and the base font is always the
        // provider's default.
        PrtFont defaultFont = FONT_SERVICE_PROVIDER.getDefaultFont();
        BaseFont font = loadFont(defaultFont);
        return new Font(font, size, style);
    }

    private static synchronized BaseFont loadFont(PrtFont prtFont) {
        PrtFont defaultFont = FONT_SERVICE_PROVIDER.getDefaultFont();
        String name = prtFont.getFontName();
        BaseFont baseFont = null;
        // A cache hit returns at once, so a name keeps whatever BaseFont was first stored for it,
        // including the default font that is cached below as a fallback.
        if (cacheFont.containsKey(name)) {
            LOG.info("从缓存中取了字体：{}", cacheFont.get(name).getPostscriptFontName());
            return cacheFont.get(name);
        }
        if (StringUtils.equals(defaultFont.getFontName(), name)) {
            return loadDefaultFont();
        }
        String fileName = prtFont.getFontFileName();
        LOG.info("字体名称：{}", fileName);
        //只用系统默认字体
        fileName = "simsun.ttc";
        // The requested font's file name is only logged; the path always points at simsun.ttc in
        // the font directory.
        String fileFullName = FONT_SERVICE_PROVIDER.getFontFilesDir() + File.separator + fileName;
        LOG.info("字体全路径fullFontPath：{}", fileFullName);
        File fontFile = new File(fileFullName);
        boolean fontExist = fontFile.exists();
        if (!fontExist) {
            // A missing file triggers a download through the provider, and whether the result
            // exists decides if creation is attempted.
            fontFile = FONT_SERVICE_PROVIDER.downloadFont(prtFont);
            fontExist = fontFile.exists();
        }
        if (fontExist) {
            try {
                // ',0' selects the first face of the TrueType collection, IDENTITY_H gives
                // horizontal Unicode encoding, and EMBEDDED embeds the font into the PDF.
                baseFont = BaseFont.createFont(fileFullName + ",0", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                cacheFont.put(name, baseFont);
                LOG.info("换缓存中取的字体：{}", cacheFont.toString());
            } catch (DocumentException | IOException e) {
                LOG.error("创建字体失败: {}", e.getMessage());
                if (e instanceof IOException) {
                    // A file that raised an IOException is deleted, so the next load finds it
                    // missing and fetches it again.
                    if (fontFile.exists() && !fontFile.delete()) {
                        LOG.info("异常字体删除失败：{}", fontFile.getAbsolutePath());
                    }
                }
            }

        }
        if (baseFont != null) {
            return baseFont;
        } else {
            // When no font was created, the default font is also stored under the requested name,
            // so later lookups skip the file work.
            BaseFont font = loadDefaultFont();
            cacheFont.put(name, font);
            return font;
        }
    }

    private static synchronized BaseFont loadDefaultFont() {
        BaseFont font = null;
        PrtFont defaultFont = FONT_SERVICE_PROVIDER.getDefaultFont();
        String name = defaultFont.getFontName();
        if (cacheFont.containsKey(name)) {
            LOG.info("从缓存中取了字体：{}", cacheFont.get(name).getPostscriptFontName());
            return cacheFont.get(name);
        }
        String fileName = defaultFont.getFontFileName();
        LOG.info("字体名称：{}", fileName);
        fileName = "simsun.ttc";
        String fullFontPath = FONT_SERVICE_PROVIDER.getFontFilesDir() + File.separator + fileName;
        LOG.info("字体全路径fullFontPath：{}", fullFontPath);
        File fontFile = new File(fullFontPath);
        try {
            if (!fontFile.exists()) {
                InputStream ios = null;
                try {
                    ios = PrintFont.class.getClassLoader().getResourceAsStream(fileName);
                    // The classpath copy runs only if the file was newly created here and the
                    // resource exists. Otherwise the error is logged, and createFont below still
                    // runs against whatever is on disk.
                    boolean createSus = fontFile.createNewFile();
                    if (createSus && ios != null) {
                        try (FileOutputStream fos = new FileOutputStream(fontFile)) {
                            //设置缓存
                            byte[] bytes = new byte[1024];
                            int index = 0;
                            //读取到输出流
                            while ((index = ios.read(bytes)) != -1) {
                                fos.write(bytes, 0, index);
                                fos.flush();
                            }
                        }
                    } else {
                        LOG.error("打印：从磁盘加载字体加载失败，磁盘目录: {}", fontFile.getPath());
                    }
                } catch (Exception e) {
                    LOG.error(e);
                } finally {
                    if (ios != null) {
                        safeClose(ios);
                    }
                }
            }
            font = BaseFont.createFont(fullFontPath + ",0", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            cacheFont.put(name, font);
            // The font is stored under both the default name and its font code, so a lookup by
            // either key hits the cache.
            cacheFont.put(defaultFont.getFontCode(), font);
            LOG.info("已放入字体缓存，缓存：{}", cacheFont);
        } catch (DocumentException | IOException e) {
            LOG.error("打印：从磁盘加载字体加载失败，磁盘目录: {}", e.getMessage());
            LOG.error(e);
            if (e instanceof IOException) {
                if (fontFile.exists() && !fontFile.delete()) {
                    LOG.info("异常字体删除失败：{}", fontFile.getAbsolutePath());
                }
            }
        }

        // Null when the font could not be created.
        return font;
    }


    private static void safeClose(InputStream ios) {
        if (ios != null) {
            try {
                ios.close();
            } catch (Exception e) {
                LOG.error(e);
            }
        }
    }
}
