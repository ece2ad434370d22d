/*
 * Opens an XDP form and turns it into a shell PDF through XDPService.createShellPDF, storing it in
 * the inherited pdfDocument so that importDataset, save and close from XFAHelper and
 * AbstractHelper act on it. The four open variants differ only in how the ByteReader is built: a
 * read-only RandomAccessFile for a File or path, a stream reader, or an in-memory byte reader. One
 * of them must run before importing data or saving, since those methods use pdfDocument directly.
 * Because this class is not XFAHelper itself, XFAHelper.saveAllowed never watermarks it, so saving
 * goes ahead only when the license service enables PDF generation.
 */
package flex.acrobat.pdf;

import com.adobe.internal.io.ByteArrayByteReader;
import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.io.RandomAccessFileByteReader;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFConfigurationException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.services.xdp.XDPService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Being final, it can be told apart from the plain helper by the exact getClass() comparison in
 * XFAHelper.saveAllowed.
 */
public final class XDPXFAHelper extends XFAHelper {

    /**
     * A missing or unreadable file raises FileNotFoundException from RandomAccessFile directly,
     * since none of the catches below handle it; only toolkit failures are wrapped.
     */
    public void open(File file) throws IOException {
        try {
            RandomAccessFile fs = new RandomAccessFile(file, "r");
            ByteReader reader = new RandomAccessFileByteReader(fs);
            pdfDocument = XDPService.createShellPDF(reader, PDFOpenOptions.newInstance());
        } catch (PDFIOException e) {
            // Every checked toolkit exception becomes a PDFException, so callers see one type
            // whether parsing, XML, configuration or security failed.
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } catch (PDFInvalidParameterException e) {
            throw new PDFException(e);
        } catch (PDFInvalidXMLException e) {
            throw new PDFException(e);
        } catch (PDFConfigurationException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        }
    }

    /**
     * The stream is read through InputStreamByteReader and is not closed here, so the caller keeps
     * ownership of it.
     */
    public void open(InputStream in) throws IOException {
        try {
            ByteReader reader = new InputStreamByteReader(in);
            pdfDocument = XDPService.createShellPDF(reader, PDFOpenOptions.newInstance());
        } catch (PDFIOException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } catch (PDFInvalidParameterException e) {
            throw new PDFException(e);
        } catch (PDFInvalidXMLException e) {
            throw new PDFException(e);
        } catch (PDFConfigurationException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        }
    }

    public void open(String location) throws IOException {
        try {
            RandomAccessFile fs = new RandomAccessFile(location, "r");
            ByteReader reader = new RandomAccessFileByteReader(fs);
            pdfDocument = XDPService.createShellPDF(reader, PDFOpenOptions.newInstance());
        } catch (PDFIOException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } catch (PDFInvalidParameterException e) {
            throw new PDFException(e);
        } catch (PDFInvalidXMLException e) {
            throw new PDFException(e);
        } catch (PDFConfigurationException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        }
    }

    /**
     * No IOException is declared because the data is already in memory; failures surface only as
     * PDFException.
     */
    public void openFromByteArray(byte[] bytes) {
        try {
            ByteReader reader = new ByteArrayByteReader(bytes);
            pdfDocument = XDPService.createShellPDF(reader, PDFOpenOptions.newInstance());
        } catch (PDFIOException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } catch (PDFInvalidParameterException e) {
            throw new PDFException(e);
        } catch (PDFInvalidXMLException e) {
            throw new PDFException(e);
        } catch (PDFConfigurationException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        }
    }
}
