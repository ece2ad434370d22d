/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.pdftoolkit.services.xobjhandler;

/**
 * How stamped content is used: its content type, and whether it goes over or under the page.
 */
public class XObjectUseOptions {

    XObjectContentType contentType;
    boolean foreground;

    public XObjectUseOptions() {
    }

    public void setContentType(XObjectContentType contentType) {
        this.contentType = contentType;
    }

    public void makeForeground() {
        foreground = true;
    }
}
