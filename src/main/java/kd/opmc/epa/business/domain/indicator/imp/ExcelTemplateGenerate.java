/*
 * Builds an Excel workbook of assessment indicators, uploads it to the shared temp file cache and
 * returns its URL. genTemplate loops over the parameter maps, and for each one loads the config
 * record and the area instance, builds header formats with ExportWriterBuilder, and passes them
 * with the entry rows to writerExcel. writerExcel adds one visible sheet and one hidden companion
 * sheet per map, and writes every column's header and data through GenImportTplHeaderWriter.
 * saveAndUploadFile runs once, after all sheets exist, and it disposes the workbook, so nothing
 * can be written to the workbook afterwards. genAreaCusName stands apart and only copies the
 * configured custom name back into the caller's map.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportDataWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportHeaderWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportSheetStyle;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ExcelStyleUtil;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

public class ExcelTemplateGenerate {

    private final static Log log = LogFactory.getLog(ExcelTemplateGenerate.class);

    /**
     * Letters indexed 0 to 25, used by getColumnLabel to turn column digits into letters.
     */
    private static final String[] sources = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Characters removed from the upload file name. Neither '.' nor '_' is in the set, so the
     * extension and separator survive.
     */
    private static Pattern SpecCharPattern = Pattern.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]");

    /**
     * Reads "confid" and "confEntity" from the map, loads that record and stores its
     * "areacustname" back into the same map under that key.
     */
    public static void genAreaCusName(Map<String,Object> param) {
       Long confId = (Long) param.get("confid");
       String entityName = (String)param.get("confEntity");
        HRBaseServiceHelper HELPER = new HRBaseServiceHelper(entityName);
        DynamicObject conf = HELPER.queryOne(confId);
        String customName = conf.getString("areacustname");
        param.put("areacustname",customName);
    }
    /**
     * 根据页面参数生成Excel模板并返回文件URL
     */
    public static String genTemplate(List<Map<String,Object>> param) throws Exception {
        //新建工作簿
        SXSSFWorkbook wb = new SXSSFWorkbook(5000);
        //压缩生成的临时文件
        wb.setCompressTempFiles(true);
        try {
        //构造 exportSheetStyle
        ExportSheetStyle styles = ExcelStyleUtil.getPreViewExportSheetStyle(wb, null);
        // Defaults to import naming when the list is empty. Otherwise each iteration overwrites
        // it, so the last map's processtype decides the file name.
        String processType="importtype";
        for (Map<String,Object> stringObjectMap : param) {
            Long areaRegId = (Long) stringObjectMap.get("arearegid");
            Long confId = (Long)stringObjectMap.get("confid");
            Long areaInsId = (Long)stringObjectMap.get("areaInsId");
            String entityName = (String)stringObjectMap.get("entityName");
            Integer numAccuracy = (Integer)stringObjectMap.get("numaccuracy");
            String scoreCalcWay = (String)stringObjectMap.get("scorecalcway");
            String entityConf = (String) stringObjectMap.get("entityConf");
            HRBaseServiceHelper HELPER = new HRBaseServiceHelper(entityConf);
            DynamicObject conf = HELPER.queryOne(confId);
            // The custom area name becomes the sheet name after legalisation in writerExcel.
            String customName = conf.getString("areacustname");
            ExportWriterBuilder builder = new ExportWriterBuilder(numAccuracy, scoreCalcWay);
            JSONObject pageCustomParams = (JSONObject)stringObjectMap.get("pageCustomParams");
             boolean isGroup = pageCustomParams.getBoolean("isgroup");
            IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
             String billDataEntity;
            // isgroup selects which area instance entity holds the data rows for areaInsId.
            if(isGroup){
                billDataEntity = indAreaRegEnum.getAreaInsEntity();
            }else{
                billDataEntity = indAreaRegEnum.getObjAreaInsEntity();
            }
            processType = pageCustomParams.getString("processtype");
            // Task mode is on whenever pageCustomParams carries any taskId.
            boolean isTask = pageCustomParams.getLong("taskId") ==null ? false:true;
            // A missing areaperm is passed to the builder as an empty string, never null.
            String areaPermStr = stringObjectMap.get("areaperm")==null?"":(String)stringObjectMap.get("areaperm");
            List<ExportHeaderWriterFormat> headerWriterFormats = builder.build(conf, entityName, areaRegId,areaPermStr,isTask);
            HRBaseServiceHelper DataHelper = new HRBaseServiceHelper(billDataEntity);
            DynamicObject areaDataObj = DataHelper.queryOne(areaInsId);
            DynamicObjectCollection datas = areaDataObj.getDynamicObjectCollection("entryentity");
            writerExcel(headerWriterFormats, wb, styles,customName,datas.toArray(new DynamicObject[0]));
        }

        // Only the workbook is passed on, so the upload covers every sheet written above.
        return saveAndUploadFile(wb,processType);
        } catch (Exception e) {
            wb.dispose();
            wb.close();
            throw e;
        }
    }


    /**
     * 获取对应列号的列标 1=A  27=AA
     */
    public static String getColumnLabel(int columnNo) {

        StringBuilder sb = new StringBuilder(5);
        // Takes the last letter first. A remainder of 0 means 'Z', and 26 is then subtracted in
        // place of 0.
        int firstNum = columnNo % 26;
        if (firstNum == 0) {
            sb.append('Z');
            firstNum = 26;
        } else {
            sb.append(sources[firstNum - 1]);
        }
        // Strips the used digit and moves one base-26 place up, with the -1 shifting to zero-based
        // letters. For example, 27 gives 'A', then (27-1)/26-1 = 0 gives 'A', then -1 stops, so
        // the reversed result is "AA". For 52, 'Z' is followed by 'A', giving "AZ". An input of 0
        // yields "Z".
        while ((columnNo = (columnNo - firstNum) / 26 - 1) > -1) {
            firstNum = columnNo % 26;
            sb.append(sources[firstNum]);
        }
        return sb.reverse().toString();
    }


    private static SXSSFWorkbook writerExcel(List<ExportHeaderWriterFormat> headerWriterFormats, SXSSFWorkbook wb,
                                             ExportSheetStyle styles,String sheetName,DynamicObject[] datas) throws ParseException {
        boolean existMergeCol = false;
        String tmpltype = "IMPT";
        String entitytype ="SE";
        if ("SE".equals(entitytype) || "MESS".equals(entitytype)) {
            int headerTotalOffset = 0;
            String name =sheetName ;
            // Passes the name through CommonUtil.getLegalSheetName with the "IMPT" type before
            // sheet creation.
            name = CommonUtil.getLegalSheetName(name, tmpltype);
            SXSSFSheet sheet = wb.createSheet(name);
            // A second sheet, named with a "DDM" suffix, is handed to writeHeader with the main
            // sheet and is hidden once all columns are written.
            SXSSFSheet dropdownSheet = wb.createSheet(name + "DDM");
            // The merge flag must be known before any column is written, because every column's
            // data format and header depend on it.
            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                if (styles.isExistMergeCol(format.getEnityName())) {
                    existMergeCol = true;
                    break;
                }
            }

            for (ExportHeaderWriterFormat format : headerWriterFormats) {

                ExportDataWriterFormat dataWriterFormat = GenImportTplHeaderWriter.createExportDataWriteFormat(format, existMergeCol);

                // writeHeader returns the running column offset, which is fed into the next header
                // and finally gives the sheet width.
                headerTotalOffset = GenImportTplHeaderWriter.writeHeader(wb, sheet, dropdownSheet, styles, format, headerTotalOffset, dataWriterFormat, existMergeCol);

                // The same full row array is written once for each header format, column by
                // column.
                GenImportTplHeaderWriter.writeData(datas, wb, sheet, styles, dataWriterFormat);
            }
            wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);

            CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
            // Sets the sheet's dimension reference from width and row count. For example, an
            // offset of 3 with 10 rows gives "A1:C10". This goes through the underlying XSSF
            // sheet.
            ctSheet.getDimension().setRef("A1:" + getColumnLabel(headerTotalOffset) + sheet.getPhysicalNumberOfRows());

            return wb;
        }
        return wb;
    }


    /**
     * 保存文件并返回URL
     */
    private static  String saveAndUploadFile(SXSSFWorkbook book,String processType) throws IOException {
        // The suffix has no dot. The name only matters for the local temp copy.
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        log.info("saveAndUploadFile_temp.path=" + temp.getPath());
        try(OutputStream fos = new FileOutputStream(temp);
            FileInputStream fis = new FileInputStream(temp)) {
            book.write(fos);
            // The workbook is written to disk and disposed before the input stream reads the file
            // for upload.
            book.dispose();
            book.close();
            LocalDate now = LocalDate.now();
            String fileName = "importtype".equals(processType)? ResManager.loadKDString("评估表指标导入", "ExcelTemplateGenerate_0", "opmc-epa-business", new Object[0]):
                    ResManager.loadKDString("评估表指标导出", "ExcelTemplateGenerate_1", "opmc-epa-business", new Object[0]);
            // Appends a zero-padded month and day, so month 3 day 5 gives "_0305.xlsx".
            fileName =  fileName+"_" .concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())).concat(".xlsx");
            fileName = SpecCharPattern.matcher(fileName).replaceAll("");
            log.info("saveAndUploadFile_fileName=" + fileName);
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String url = tfc.saveAsFullUrl(fileName, fis, (int) 60);
            log.info("saveAndUploadFile_url=" + url);
            return url;
        } finally {

            // Runs on success too, so dispose and close are called a second time after a normal
            // return.
            try {
                if(book != null){
                    book.dispose();
                    book.close();
                }

                if(temp != null) {
                    // The temp file is removed here, or when the JVM exits if that fails.
                    if (!temp.delete()) {
                        temp.deleteOnExit();
                    }
                }
            } catch (IOException ex) {
                // A close failure is logged and swallowed, so the URL or the original exception
                // still propagates.
                log.error(ex);
            }

        }

    }

}
