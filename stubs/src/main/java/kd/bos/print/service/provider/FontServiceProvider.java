/*
 * Stand-in for the platform's print font service. Its fonts live in a local folder
 * (kd.bos.fileservice.FileService's folder, "fonts/"); the default font is the Chinese print
 * font "SimSun" in the file "simsun.ttc", a TrueType collection iText reads as "simsun.ttc,0".
 * Fetching a font into the folder (downloadFont, and getFontFilesDir for the default font when
 * the folder lacks it) copies the first TrueType collection of the system's font folders whose
 * first face has Chinese glyphs (for example the one of the Debian package fonts-wqy-microhei or
 * fonts-wqy-zenhei). Without such a font nothing is copied and the font file stays missing.
 */
package kd.bos.print.service.provider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

import kd.bos.fileservice.FileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.service.PrtFont;

public class FontServiceProvider {
    private static final Log LOG = LogFactory.getLog(FontServiceProvider.class);
    private static final PrtFont DEFAULT_FONT = new PrtFont("SimSun", "simsun", "simsun.ttc");
    /** Text the served font must be able to draw. */
    private static final String CHINESE_SAMPLE = "考核表";
    private static final String[] SYSTEM_FONT_DIRS = {"/usr/share/fonts", "/usr/local/share/fonts",
            System.getProperty("user.home") + "/.local/share/fonts", System.getProperty("user.home") + "/.fonts"};

    public PrtFont getDefaultFont() {
        return DEFAULT_FONT;
    }

    /** The local font folder, holding the default font once a system font can supply it. */
    public String getFontFilesDir() {
        File dir = fontDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LOG.warn("cannot create font folder {}", dir);
        }
        if (!new File(dir, DEFAULT_FONT.getFontFileName()).exists()) {
            downloadFont(DEFAULT_FONT);
        }
        return dir.getPath();
    }

    /** Fetches the font's file into the local font folder and returns it (missing when no system font fits). */
    public File downloadFont(PrtFont font) {
        File target = new File(fontDir(), font.getFontFileName());
        Path source = findChineseCollection();
        if (source == null) {
            LOG.warn("no TrueType collection with Chinese glyphs in {}; font {} is not available", String.join(", ", SYSTEM_FONT_DIRS), font.getFontName());
            return target;
        }
        try {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(source, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOG.info("font {} fetched from {}", font.getFontName(), source);
        } catch (IOException e) {
            LOG.error("cannot fetch font {} from {}: {}", font.getFontName(), source, e.getMessage());
        }
        return target;
    }

    private static File fontDir() {
        return new File(FileService.localRoot(), "fonts");
    }

    private static Path findChineseCollection() {
        List<Path> collections = new ArrayList<>();
        for (String dir : SYSTEM_FONT_DIRS) {
            Path root = Paths.get(dir);
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                collections.addAll(files.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".ttc"))
                        .collect(Collectors.toList()));
            } catch (IOException e) {
                LOG.warn("cannot read font folder {}: {}", dir, e.getMessage());
            }
        }
        Collections.sort(collections);
        for (Path collection : collections) {
            try {
                BaseFont font = BaseFont.createFont(collection + ",0", BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED, false, null, null);
                if (CHINESE_SAMPLE.codePoints().allMatch(font::charExists)) {
                    return collection;
                }
            } catch (DocumentException | IOException e) {
                LOG.warn("font {} is not readable: {}", collection, e.getMessage());
            }
        }
        return null;
    }
}
