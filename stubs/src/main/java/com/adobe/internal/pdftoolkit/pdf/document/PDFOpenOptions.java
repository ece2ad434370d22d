/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.pdftoolkit.pdf.document;

/**
 * Options for opening a document; the stand-in has none.
 */
public class PDFOpenOptions {

    private PDFOpenOptions() {
    }

    public static PDFOpenOptions newInstance() {
        return new PDFOpenOptions();
    }
}
