/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.pdftoolkit.services.xobjhandler;

/**
 * How stamped content is placed: opacity, scale and position (in points from the page origin).
 */
public class XObjectApplyOptions {

    double opacity = 1;
    double vScale = 1;
    double hScale = 1;
    int x;
    int y;

    public XObjectApplyOptions() {
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public void setVScale(double vScale) {
        this.vScale = vScale;
    }

    public void setHScale(double hScale) {
        this.hScale = hScale;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
