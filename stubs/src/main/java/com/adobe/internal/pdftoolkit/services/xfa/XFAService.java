/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 * The work is handed to Apache PDFBox.
 */
package com.adobe.internal.pdftoolkit.services.xfa;

import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Works on the XFA form of a document.
 */
public class XFAService {

    private static final String DATA_NAMESPACE = "http://www.xfa.org/schema/xfa-data/1.0/";
    private static final String DATASETS = "datasets";

    private XFAService() {
    }

    /**
     * Replaces the datasets packet of the document's XFA form with the xfa:datasets document
     * read from the stream. The XFA form is either an array of named packets or one stream
     * holding the whole XDP.
     */
    public static void importDataset(PDFDocument document, InputStream dataset)
            throws PDFIOException, PDFInvalidDocumentException, PDFSecurityException,
            PDFInvalidXMLException {
        PDDocument pd = document.getPDDocument();
        PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
        if (form == null || form.getXFA() == null) {
            throw new PDFInvalidDocumentException("the document has no XFA form");
        }
        try {
            byte[] bytes = new InputStreamByteReader(dataset).readFully();
            Element datasets = parse(new ByteArrayInputStream(bytes)).getDocumentElement();
            if (!DATASETS.equals(datasets.getLocalName())
                    || !DATA_NAMESPACE.equals(datasets.getNamespaceURI())) {
                throw new PDFInvalidXMLException("the data set is not an xfa:datasets element");
            }

            COSBase xfa = form.getXFA().getCOSObject();
            if (xfa instanceof COSArray) {
                COSArray packets = (COSArray) xfa;
                COSStream packet = pd.getDocument().createCOSStream();
                OutputStream out = packet.createOutputStream();
                out.write(bytes);
                out.close();
                for (int i = 0; i + 1 < packets.size(); i += 2) {
                    if (DATASETS.equals(((COSString) packets.getObject(i)).getString())) {
                        packets.set(i + 1, packet);
                        return;
                    }
                }
                // no datasets packet yet: add one before the last packet (the postamble)
                int at = Math.max(packets.size() - 2, 0);
                packets.add(at, new COSString(DATASETS));
                packets.add(at + 1, packet);
            } else {
                COSStream stream = (COSStream) xfa;
                Document xdp = form.getXFA().getDocument();
                Element root = xdp.getDocumentElement();
                for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (DATASETS.equals(n.getLocalName()) && DATA_NAMESPACE.equals(n.getNamespaceURI())) {
                        root.removeChild(n);
                        break;
                    }
                }
                root.appendChild(xdp.importNode(datasets, true));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xdp),
                        new StreamResult(out));
                OutputStream streamOut = stream.createOutputStream();
                streamOut.write(out.toByteArray());
                streamOut.close();
            }
        } catch (IOException e) {
            throw new PDFIOException(e);
        } catch (SAXException e) {
            throw new PDFInvalidXMLException(e);
        } catch (ParserConfigurationException e) {
            throw new PDFInvalidXMLException(e);
        } catch (TransformerException e) {
            throw new PDFInvalidXMLException(e);
        }
    }

    private static Document parse(InputStream in)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }
}
