/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 * The work is handed to Apache PDFBox.
 */
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageTree;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * An open PDF document, held as a PDFBox document.
 */
public class PDFDocument {

    private PDDocument document;

    /**
     * Wraps a PDFBox document; used by the other stand-ins.
     */
    public PDFDocument(PDDocument document) {
        this.document = document;
    }

    /**
     * Reads all bytes of the reader and parses them as a PDF.
     */
    public static PDFDocument newInstance(ByteReader reader, PDFOpenOptions options)
            throws PDFIOException, PDFInvalidDocumentException, PDFSecurityException {
        byte[] bytes;
        try {
            bytes = reader.readFully();
        } catch (IOException e) {
            throw new PDFIOException(e);
        }
        try {
            return new PDFDocument(PDDocument.load(bytes));
        } catch (InvalidPasswordException e) {
            throw new PDFSecurityException(e);
        } catch (IOException e) {
            throw new PDFInvalidDocumentException(e);
        }
    }

    /**
     * The PDFBox document; used by the other stand-ins.
     */
    public PDDocument getPDDocument() {
        return document;
    }

    public PDFPageTree requirePages() {
        return new PDFPageTree(document);
    }

    /**
     * Writes the whole document to the writer.
     */
    public void saveFull(ByteWriter writer) throws PDFIOException, PDFSecurityException,
            PDFInvalidParameterException, PDFInvalidDocumentException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            writer.write(out.toByteArray());
        } catch (IOException e) {
            throw new PDFIOException(e);
        }
    }

    public void close() throws PDFIOException, PDFSecurityException, PDFInvalidDocumentException {
        try {
            document.close();
        } catch (IOException e) {
            throw new PDFIOException(e);
        }
    }
}
