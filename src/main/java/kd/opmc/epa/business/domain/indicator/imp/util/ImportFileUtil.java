/*
 * Local temporary files of the indicator import: an uploaded workbook is copied to a local file
 * before it is read, and the copy is removed once it has been read.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 导入文件工具
 */
public final class ImportFileUtil {

    private static final Log LOGGER = LogFactory.getLog(ImportFileUtil.class);

    private ImportFileUtil() {
    }

    /**
     * 删除本地临时文件；路径为空或文件不存在时不做处理
     */
    public static void deleteLocalTempFile(String localPath) throws IOException {
        if (localPath == null || localPath.trim().isEmpty()) {
            return;
        }
        if (Files.deleteIfExists(Paths.get(localPath))) {
            LOGGER.info("ImportFileUtil.deleteLocalTempFile: deleted {}", localPath);
        }
    }
}
