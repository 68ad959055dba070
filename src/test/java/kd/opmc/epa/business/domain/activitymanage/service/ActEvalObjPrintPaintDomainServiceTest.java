/*
 * Builds the print PDF for evaluation objects 1000 and 1001 from the print-eval-sheet data and
 * reads it back to check the layout. One page per object shows that object's base information and
 * indicator table. The returned URL points into the attachments of activity 100 and carries a
 * kd_cs_ticket query.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import standin.TaskHost;

/**
 * The print font is the Chinese print font when the system has one (see the stand-in
 * FontServiceProvider) and the PDF default font otherwise, so only the layout and the Latin
 * texts are asserted.
 */
public class ActEvalObjPrintPaintDomainServiceTest {

    @Test
    public void onePagePerObjectWithBaseInfoAndIndicatorTable() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/print-eval-sheet.json").toURI()));

        String url = new ActEvalObjPrintPaintDomainService().buildIndicatorPrintPdf(new Object[] {1000L, 1001L});

        assertNotNull(url);
        assertTrue(url, url.contains("/epa/epa_activity/100/attachments/") && url.contains("&kd_cs_ticket="));
        // Cutting at the first '?' drops the query, leaving a file URI whose path PdfReader can
        // open.
        PdfReader reader = new PdfReader(new File(new URI(url.substring(0, url.indexOf('?')))).getPath());
        assertEquals(2, reader.getNumberOfPages());
        PdfTextExtractor text = new PdfTextExtractor(reader);
        String first = text.getTextFromPage(1);
        // A missing position prints as "-", as page 2 shows, and each page lists only its own
        // object's indicators.
        assertTrue(first, first.contains("Name Li Number P001 Position Engineer"));
        assertTrue(first, first.contains("Indicator Score Weight\nSales 60 60.5\nQuality 40 39.5"));
        assertFalse(first, first.contains("Rating"));
        String second = text.getTextFromPage(2);
        assertTrue(second, second.contains("Name Wang Number P002 Position -"));
        assertTrue(second, second.contains("Delivery 100 100"));
        assertFalse(second, second.contains("Sales"));
    }
}
