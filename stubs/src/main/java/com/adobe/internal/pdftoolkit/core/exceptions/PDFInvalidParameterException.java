/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFInvalidParameterException extends Exception {

    private static final long serialVersionUID = 1L;
}
