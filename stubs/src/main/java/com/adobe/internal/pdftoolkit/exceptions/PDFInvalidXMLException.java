/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.pdftoolkit.exceptions;

public class PDFInvalidXMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public PDFInvalidXMLException(String message) {
        super(message);
    }

    public PDFInvalidXMLException(Throwable cause) {
        super(cause);
    }
}
