/*
 * Tests XFAHelper and XDPXFAHelper with no licence present. Each PDF test builds a two-page PDF
 * with PDFBox whose form holds a template packet and an empty datasets packet. It opens the PDF
 * with the helper, imports data, saves, and checks the reloaded result for a watermark on every
 * page and for the imported data. One test expects the helper to refuse datasets that carry a
 * different prefix. The XDP test expects that saving writes no file and returns no bytes.
 */
package flex.acrobat.pdf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDXFAResource;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import static org.junit.Assert.*;

public class XFAHelperTest {

    /**
     * A complete datasets packet in the XFA data namespace under the xfa prefix. It is imported as
     * a stream, and with its prefix rewritten it is the refused input.
     */
    private static final String DATASETS = "<xfa:datasets xmlns:xfa=\"" + XFAConstants.XFA_DATA_NAMESPACE
            + "\"><xfa:data><form1><name>Ann</name></form1></xfa:data></xfa:datasets>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A two-page PDF whose XFA form is a template packet and an empty datasets packet. */
    private File xfaPdf() throws Exception {
        PDDocument pd = new PDDocument();
        pd.addPage(new PDPage());
        pd.addPage(new PDPage());
        PDAcroForm form = new PDAcroForm(pd);
        pd.getDocumentCatalog().setAcroForm(form);
        COSArray packets = new COSArray();
        // Packet names and packet XML alternate, so the loop steps by two and adds each pair as a
        // COSString name followed by a stream holding the UTF-8 XML.
        String[] xfa = {"template", "<template xmlns=\"" + XFAConstants.XFA_TEMPLATE_NAMESPACE + "\"/>",
                "datasets", "<xfa:datasets xmlns:xfa=\"" + XFAConstants.XFA_DATA_NAMESPACE + "\"/>"};
        for (int i = 0; i < xfa.length; i += 2) {
            COSStream s = pd.getDocument().createCOSStream();
            OutputStream out = s.createOutputStream();
            out.write(xfa[i + 1].getBytes("UTF-8"));
            out.close();
            packets.add(new COSString(xfa[i]));
            packets.add(s);
        }
        form.setXFA(new PDXFAResource(packets));
        File f = tmp.newFile();
        pd.save(f);
        pd.close();
        return f;
    }

    /**
     * Namespace awareness is chosen per call: off for the plain data document, on for the prefix
     * test, so that the rewritten prefix is bound to the data namespace.
     */
    private static Document parse(String xml, boolean namespaceAware) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** Asserts that every page carries the watermark and that the XFA data holds the name. */
    private static void assertStampedWithData(PDDocument pd) throws Exception {
        // Whitespace is removed first so the word is still found if the stripper breaks it up.
        // With a limit of -1, split keeps trailing empty pieces, so pieces minus one counts
        // occurrences: "aUNLICENSEDbUNLICENSED" gives 3 pieces, which is 2 stamps.
        String text = new PDFTextStripper().getText(pd).replaceAll("\\s", "");
        assertEquals(2, text.split("UNLICENSED", -1).length - 1);
        String xfa = new String(pd.getDocumentCatalog().getAcroForm().getXFA().getBytes(), "UTF-8");
        // (?s) lets .* cross line breaks. [ >] matches the xfa:data element itself but not
        // xfa:datasets.
        assertTrue(xfa, xfa.matches("(?s).*<xfa:data[ >].*<form1><name>Ann</name></form1>.*"));
        // Closes the document the caller loaded, so each call site passes a fresh load.
        pd.close();
    }

    @Test
    public void importsDataAndSavesWatermarkedWithoutLicence() throws Exception {
        // a plain data document is wrapped in xfa:datasets/xfa:data; saved to a file
        XFAHelper helper = new XFAHelper();
        helper.open(xfaPdf());
        helper.importDataset(parse("<form1><name>Ann</name></form1>", false));
        // The out folder does not exist yet, so the save has to create it for the load below to
        // succeed.
        File saved = new File(tmp.getRoot(), "out/saved.pdf");
        helper.save(saved);
        helper.close();
        assertStampedWithData(PDDocument.load(saved));

        // a full xfa:datasets stream; saved to bytes
        helper = new XFAHelper();
        helper.openFromByteArray(java.nio.file.Files.readAllBytes(xfaPdf().toPath()));
        helper.importDataset(new ByteArrayInputStream(DATASETS.getBytes("UTF-8")));
        byte[] bytes = helper.saveToByteArray();
        helper.close();
        assertStampedWithData(PDDocument.load(bytes));
    }

    @Test
    public void refusesDatasetsWithWrongPrefix() throws Exception {
        XFAHelper helper = new XFAHelper();
        helper.open(xfaPdf());
        try {
            // The namespace URI stays the same and only the prefix becomes x, which the helper
            // refuses with fault 12001.
            helper.importDataset(parse(DATASETS.replace("xmlns:xfa", "xmlns:x").replace("xfa:", "x:"), true));
            fail();
        } catch (PDFException e) {
            assertEquals("12001", e.createErrorMessage().faultCode);
        }
        helper.close();
    }

    @Test
    public void xdpHelperDoesNotSaveWithoutLicence() throws Exception {
        File xdp = tmp.newFile("form.xdp");
        FileOutputStream out = new FileOutputStream(xdp);
        // An XDP file that holds only an empty template in the template namespace.
        out.write(("<xdp><template xmlns=\"" + XFAConstants.XFA_TEMPLATE_NAMESPACE + "\"/></xdp>").getBytes("UTF-8"));
        out.close();
        XDPXFAHelper helper = new XDPXFAHelper();
        helper.open(xdp);
        helper.importDataset(new ByteArrayInputStream(DATASETS.getBytes("UTF-8")));
        File saved = new File(tmp.getRoot(), "saved.pdf");
        helper.save(saved);
        // Without a licence the XDP helper leaves no file behind and returns null instead of
        // bytes.
        assertFalse(saved.exists());
        assertNull(helper.saveToByteArray());
        helper.close();
    }
}
