/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 * The work is handed to Apache PDFBox.
 */
package com.adobe.internal.pdftoolkit.pdf.page;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * The pages of a document.
 */
public class PDFPageTree {

    private PDDocument document;

    public PDFPageTree(PDDocument document) {
        this.document = document;
    }

    public int getNumPages() {
        return document.getNumberOfPages();
    }

    public PDFPage getPage(int index) {
        return new PDFPage(document, document.getPage(index));
    }
}
