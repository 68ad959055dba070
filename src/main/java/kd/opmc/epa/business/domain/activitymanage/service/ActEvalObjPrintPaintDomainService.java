/*
 * Builds one PDF containing an evaluation sheet for each selected evaluation object, uploads it
 * and returns a preview URL. buildIndicatorPrintPdf binds a PdfWriter to a PrintFileOutputStream
 * and opens the document. It then runs paintPdf, which queries the objects, sets the storage path
 * on the shared PrintContext and adds one page per object. Each page holds a title, a base-info
 * table, the indicator-area tables and a signature line. After the document and writer are closed,
 * the buffered stream is uploaded, using the path the painting step stored in the context.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaBO;
import kd.opmc.epa.business.domain.activitymanage.entity.IndicatorPrintAreaConfBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.print.PrintContext;
import kd.opmc.epa.business.print.PrintFileOutputStream;
import kd.opmc.epa.business.print.font.PrintFontUtil;

/**
 * 活动考核对象打印-绘制内容
 */
public class ActEvalObjPrintPaintDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjPrintPaintDomainService.class);

    /**
     * Instances come from ServiceFactory rather than direct construction.
     */
    public static ActEvalObjPrintPaintDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjPrintPaintDomainService.class);
    }

    /**
     * 考核对象打印pdf
     * @param objIds 考核对象id
     * @return pdf预览地址
     */
    public String buildIndicatorPrintPdf(Object[] objIds) {
        // The context is shared by the output stream and paintPdf. paintPdf fills in the storage
        // path that the upload later reads.
        PrintContext context = new PrintContext();
        PrintFileOutputStream printOutputStream = new PrintFileOutputStream(context);
        final Document document = createPrintDocument();
        PdfWriter writer = null;
        boolean closed = false;

        try {
            // The writer must be bound to the stream before open(), so that everything the
            // document emits goes into printOutputStream.
            writer = PdfWriter.getInstance(document, printOutputStream);
            document.open();
            // A DocumentException here is only logged. The upload below still runs on whatever was
            // written.
            paintPdf(document, objIds, context);
        } catch (DocumentException e) {
            LOG.error("print pdf file upload fail：", e);
        } finally {
            // The document is closed before the writer so that its remaining content is flushed
            // into the stream before upload.
            try {
                document.close();
                if (writer != null) {
                    writer.close();
                }
                closed = true;
            } catch (RuntimeException e) {
                LOG.error("print pdf document close fail：", e);
            }
        }
        // A document that could not be closed, e.g. one without pages, is not uploaded.
        if (!closed) {
            printOutputStream.close();
            return null;
        }

        String path = null;
        try {
            String tableNameSuffix = ResManager.loadKDString("考核表.pdf", "ActEvalObjPrintPaintDomainService_0", "opmc-epa-business");
            // The localized file name is URL-encoded as UTF-8 before it is handed to the upload.
            String encodeTableNameSuffix = URLEncoder.encode(tableNameSuffix, StandardCharsets.UTF_8.toString());

            path = printOutputStream.uploadFileAndGetPreviewUrl(encodeTableNameSuffix);
        } catch (Exception e) {
            LOG.error("print pdf file upload fail!", e);
        } finally {
            printOutputStream.close();
        }

        // Stays null when the upload threw.
        return path;
    }

    /**
     * 创建打印文档
     * @return document
     */
    private Document createPrintDocument() {
        // A4 turned to landscape. The arguments are left, right, top and bottom margins, and the
        // negative side margins widen the usable width past the page edges.
        return new Document(
                PageSize.A4.rotate(),
                -50,
                -50,
                20 ,
                20 );
    }

    /**
     * Stamps the creation date and uses the same localized file name as the PDF title.
     */
    private void setDocumentMetaInfo(Document document) {
        document.addCreationDate();
        String tableNameSuffix = ResManager.loadKDString("考核表.pdf", "ActEvalObjPrintPaintDomainService_0", "opmc-epa-business");
        document.addTitle(tableNameSuffix);

    }

    /**
     * The heading is the period name followed by a localized suffix, in bold 18pt centered text,
     * with 18pt of space below it.
     */
    private Paragraph setTitle(String cycleName) {
        String tableNameSuffix = ResManager.loadKDString("考核表", "ActEvalObjPrintPaintDomainService_1", "opmc-epa-business");
        Font font = new Font(PrintFontUtil.getSimsunText());
        font.setStyle(Font.BOLD);
        font.setSize(18);
        Paragraph paragraph = new Paragraph(cycleName + tableNameSuffix, font);
        paragraph.setAlignment(Paragraph.ALIGN_CENTER);
        paragraph.setSpacingAfter(18);
        return paragraph;
    }

    /**
     * Draws a gray title bar and then an eight-column grid. Each tuple fills two adjacent cells, a
     * label and its value, so one row holds four pairs.
     */
    private void setBaseInfo(Document document, List<Tuple<String, Object>> empBaseInfoList) throws DocumentException {
        String baseInfoName = ResManager.loadKDString("基本信息", "ActEvalObjPrintPaintDomainService_2", "opmc-epa-business");
        paintTableTitle(document, baseInfoName);

        PdfPTable baseInfoTable = new PdfPTable(8);

        for (Tuple<String, Object> empBaseInfo: empBaseInfoList) {
            baseInfoTable.addCell(createPdfCell(empBaseInfo.item1, false));
            // The value is rendered through toString(), so each tuple's item2 must be non-null.
            baseInfoTable.addCell(createPdfCell(empBaseInfo.item2.toString(), false));
        }

        int diffCellNum = (8 - empBaseInfoList.size() * 2 % 8) % 8;
        while(diffCellNum-- > 0) {
            baseInfoTable.addCell(createPdfCell("",false));
        }
        document.add(baseInfoTable);
    }

    /**
     * Header cells use the bold font and all other cells the regular one. Every cell is centered
     * and has all four borders.
     */
    private PdfPCell createPdfCell(String text, boolean isHeader) {
        Font simSunText = null;
        if (isHeader) {
            simSunText = PrintFontUtil.getSimsunTextBold();
        } else {
            simSunText = PrintFontUtil.getSimsunText();
        }
        Paragraph paragraph = new Paragraph(text, simSunText);
        paragraph.setAlignment(Paragraph.ALIGN_CENTER);
        PdfPCell cell = new PdfPCell(paragraph);
        cell.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT);
        return cell;
    }

    /**
     * Wraps the name in a one-column table, so the title bar spans the full table width above the
     * grid that follows.
     */
    private void paintTableTitle(Document document, String name) throws DocumentException {
        PdfPTable pdfPTable = new PdfPTable(1);
        pdfPTable.addCell(createTableTitleCell(name));
        document.add(pdfPTable);
    }

    private PdfPCell createTableTitleCell(String text) {
        Paragraph paragraph = new Paragraph(text, PrintFontUtil.getSimsunTextBold());
        paragraph.setAlignment(Paragraph.ALIGN_CENTER);
        PdfPCell cell = new PdfPCell(paragraph);
        cell.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT);
        cell.setBackgroundColor(Color.LIGHT_GRAY);
        return cell;
    }

    /**
     * Each area becomes a titled table whose column count comes from the area. The first row holds
     * the indicator names and the following rows hold the value grid flattened row by row.
     */
    private void setIndicatorArea(Document document, List<IndicatorPrintAreaBO> indicatorAreaPrintBOS) throws DocumentException {
        for (IndicatorPrintAreaBO areaPrintBO : indicatorAreaPrintBOS) {
            if (areaPrintBO.getIndicatorConf() == null) {
                continue;
            }
            paintTableTitle(document, areaPrintBO.getAreaName());

            PdfPTable pdfPTable = new PdfPTable(areaPrintBO.getAreaColumn());
            IndicatorPrintAreaConfBO indicatorConf = areaPrintBO.getIndicatorConf();

            // item2 of each name tuple is the header text. The header row is complete only when
            // the number of names equals getAreaColumn().
            indicatorConf.getIndicatorName().forEach(indConf -> pdfPTable.addCell(createPdfCell(indConf.item2, true)));

            List<List<String>> indicatorValue = areaPrintBO.getIndicatorValue();
            //如果指标都没有对应指标值，需要手动补齐
            if (HRCollUtil.isNotEmpty(indicatorValue)) {
                indicatorValue.forEach(ind -> ind.forEach(indValue ->
                        pdfPTable.addCell(createPdfCell(indValue, false))));
            } else {
                // When there are no values, one blank cell per indicator name adds a single empty
                // row under the headers.
                indicatorConf.getIndicatorName().forEach(indConf ->pdfPTable.addCell(createPdfCell(" ", false)));
            }


            document.add(pdfPTable);
        }
    }

    /**
     * Adds a right-aligned bold line with blank space for a signature and a date, 18pt below the
     * last table.
     */
    private void setIndicatorSignature(Document document) throws DocumentException {
        Paragraph paragraph = new Paragraph();
        Font simSunText = PrintFontUtil.getSimsunTextBold();
        paragraph.setAlignment(Paragraph.ALIGN_RIGHT);
        String signatureContent = ResManager.loadKDString("签字：                 日期：                                ", "ActEvalObjPrintPaintDomainService_3", "opmc-epa-business");
        Chunk signature = new Chunk(signatureContent, simSunText);
        paragraph.add(signature);
        paragraph.setSpacingBefore(18);

        document.add(paragraph);
    }

    private void paintPdf(Document document, Object[] objIds, PrintContext context) throws DocumentException {
        DynamicObject[] evalObjValue = new ActivityEvaluationObjectEntityService()
                .queryAreaByPkValues(objIds);

        // With no matching objects, nothing is painted and the caller closes and uploads an empty
        // document.
        if (evalObjValue.length <= 0) {
            LOG.error("no eval object to paint pdf, selected objIds:{}", Arrays.toString(objIds));
            return;
        }

        // The period and activity id are taken from the first object only, so every page's title
        // and the storage path use that activity.
        String periodName = evalObjValue[0].getString("activity.period");
        String actId = evalObjValue[0].getString("activity.id");
        // The storage path is built from the activity id and read later by the upload through the
        // shared context.
        context.setAppFormPkIdStr("epa/epa_activity/" + actId + "/");
        setDocumentMetaInfo(document);

        // Both maps are keyed by the evaluation object's id, which is looked up per page below.
        Map<Long, List<Tuple<String, Object>>> empBaseInfoMap = new ActEvalObjPrintDomainService()
                .queryBaseInfoByObjIds(evalObjValue);
        Map<Long, List<IndicatorPrintAreaBO>> indicatorAreaPrintBOS = new ActEvalObjPrintDomainService()
                .queryIndicatorAreas(evalObjValue);

        try {
            for(DynamicObject evalObj: evalObjValue) {
                Long evalObjId = evalObj.getLong("id");
                document.add(setTitle(periodName));

                setBaseInfo(document, empBaseInfoMap.get(evalObjId));
                setIndicatorArea(document, indicatorAreaPrintBOS.get(evalObjId));
                setIndicatorSignature(document);
                // Starts a new page so that each evaluation object prints on its own page.
                document.newPage();
            }
        } catch(Exception e) {
            // A failure stops the remaining objects. Pages already added stay in the document, and
            // both source maps are logged for diagnosis.
            LOG.error("paint pdf fail ! base info area：{}; indicator area:{}, exception:{}", empBaseInfoMap,
                    indicatorAreaPrintBOS, e);
        }

    }
}
