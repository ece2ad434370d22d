/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.pdftoolkit.services.xobjhandler;

/**
 * What stamped content is used as.
 */
public final class XObjectContentType {

    /** Stamped content marked as a watermark artifact. */
    public static final XObjectContentType Watermark = new XObjectContentType();

    private XObjectContentType() {
    }
}
