/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 * The work is handed to Apache PDFBox.
 */
package com.adobe.internal.pdftoolkit.pdf.page;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * One page of a document, with the document it belongs to.
 */
public class PDFPage {

    private PDDocument document;
    private PDPage page;

    PDFPage(PDDocument document, PDPage page) {
        this.document = document;
        this.page = page;
    }

    public PDDocument getPDDocument() {
        return document;
    }

    public PDPage getPDPage() {
        return page;
    }
}
