package flex.acrobat.pdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageTree;
import com.adobe.internal.pdftoolkit.services.xobjhandler.PageContentXObject;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectApplyOptions;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectContentType;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectUseOptions;

import java.io.InputStream;

/**
 * This class allows you to stamp a PDF document with the appropriate watermark.
 * 
 *
 */
public final class Watermark extends AbstractHelper {

    /**
     * Package-private; in this package it is only created by XFAHelper.saveAllowed.
     */
    Watermark() {
    }

    /**
     * This helper only stamps other documents; its own copy of the resource is never written.
     */
    protected boolean saveAllowed() {
        // You never need to save from this helper
        return false;
    }

    /**
     * Apply the watermark page to a document.
     * 
     * @param originalDocument
     *            the document that will be stamped with the watermark.
     * @return <code>true</code> if the watermark was stamped correctly on this
     *         document, <code>false</code> otherwise.
     */
    synchronized boolean applyWatermark(PDFDocument originalDocument) {
        // The outer finally always closes the watermark document, including on the early false
        // return.
        try {
            InputStream in = null;
            // Any failure loading or opening the resource, including a null stream, yields false
            // rather than an exception.
            try {
                // Load the watermark resource with the same classloader as this class.
                in = getClass().getClassLoader().getResourceAsStream("flex/acrobat/pdf/resource");
                // Make the watermark document available to super class.
                open(in);
            } catch (Throwable t) {
                // Nothing of severity occurred here, just no watermark this time 'round.
                return false;
            }

            // this is the stamping page from the watermark document
            PDFPage stampPage = pdfDocument.requirePages().getPage(0);
            PDFPage pdfPage = null;
            PDFPageTree pages = originalDocument.requirePages();
            // A document with zero pages is left unstamped, yet the method still returns true.
            int pageCount = pages.getNumPages();

            // loop through each page of the original document and stamp on
            // it. The currently open pdfDocument is merely the watermark source
            // that we will be stamping on originalDocument.

            for (int p = 0; p < pageCount; p++) {
                pdfPage = pages.getPage(p);

                // Decide how the xobject (the stamp page) is positioned and
                // how it is used, then pass that to the call that applies it
                // to the desired page.

                XObjectApplyOptions applyOptions = new XObjectApplyOptions();
                // decrease the opacity to say 20%
                applyOptions.setOpacity(.2);
                // A scale of 1 at position 0,0 places the stamp page at full size at the page
                // origin.
                applyOptions.setVScale(1);
                applyOptions.setHScale(1);
                applyOptions.setPosition(0, 0);

                // Tell the xobject infrastructure that this content
                // should be used as a watermark.

                XObjectUseOptions useOptions = new XObjectUseOptions();

                // Foreground places the stamp over the existing page content rather than beneath
                // it.
                useOptions.setContentType(XObjectContentType.Watermark);
                useOptions.makeForeground();

                // Now make the apply call for this particular page.
                PageContentXObject.applyPageContent(pdfPage, stampPage, applyOptions, useOptions);
            }
            // Reaching this point means every page was stamped. Toolkit errors raised while
            // stamping become PDFException rather than false.
            return true;
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } catch (PDFInvalidParameterException e) {
            throw new PDFException(e);
        } catch (PDFIOException e) {
            throw new PDFException(e);
        } finally {
            // Releases only the watermark source; originalDocument stays open and now carries the
            // stamps.
            close();
        }
    }
}
