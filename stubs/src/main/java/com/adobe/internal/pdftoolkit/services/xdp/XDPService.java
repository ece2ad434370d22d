/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 * PDFBox cannot lay out an XDP form, so the shell PDF made here is a plain one: one blank page
 * and an XFA form holding the XDP as a single stream.
 */
package com.adobe.internal.pdftoolkit.services.xdp;

import com.adobe.internal.io.ByteReader;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFConfigurationException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDXFAResource;
import org.xml.sax.SAXException;

/**
 * Makes PDF documents from XDP files.
 */
public class XDPService {

    private XDPService() {
    }

    /**
     * Reads an XDP document and returns a one-page PDF whose XFA form is that XDP.
     */
    public static PDFDocument createShellPDF(ByteReader reader, PDFOpenOptions options)
            throws PDFIOException, PDFInvalidDocumentException, PDFInvalidParameterException,
            PDFInvalidXMLException, PDFConfigurationException, PDFSecurityException {
        try {
            byte[] xdp = reader.readFully();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newDocumentBuilder().parse(new ByteArrayInputStream(xdp));

            PDDocument document = new PDDocument();
            document.addPage(new PDPage());
            PDAcroForm form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            COSStream stream = document.getDocument().createCOSStream();
            OutputStream out = stream.createOutputStream();
            out.write(xdp);
            out.close();
            form.setXFA(new PDXFAResource(stream));
            return new PDFDocument(document);
        } catch (SAXException e) {
            throw new PDFInvalidXMLException(e);
        } catch (ParserConfigurationException e) {
            throw new PDFConfigurationException(e);
        } catch (IOException e) {
            throw new PDFIOException(e);
        }
    }
}
