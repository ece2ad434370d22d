/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 * The work is handed to Apache PDFBox.
 */
package com.adobe.internal.pdftoolkit.services.xobjhandler;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;

import java.io.IOException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

/**
 * Stamps the content of one page onto another page as a form XObject.
 */
public class PageContentXObject {

    private PageContentXObject() {
    }

    /**
     * Copies the source page into the target page's document as a form XObject and draws it
     * on the target page, over its content if the use options say foreground, else under it.
     */
    public static void applyPageContent(PDFPage target, PDFPage source, XObjectApplyOptions apply,
            XObjectUseOptions use) throws PDFInvalidParameterException, PDFIOException,
            PDFInvalidDocumentException, PDFSecurityException {
        PDDocument document = target.getPDDocument();
        try {
            PDFormXObject form = new LayerUtility(document).importPageAsForm(source.getPDDocument(),
                    source.getPDPage());
            PDExtendedGraphicsState state = new PDExtendedGraphicsState();
            state.setStrokingAlphaConstant(new Float(apply.opacity));
            state.setNonStrokingAlphaConstant(new Float(apply.opacity));

            PDPageContentStream content = new PDPageContentStream(document, target.getPDPage(),
                    use.foreground ? PDPageContentStream.AppendMode.APPEND
                            : PDPageContentStream.AppendMode.PREPEND, true, true);
            if (use.contentType == XObjectContentType.Watermark) {
                content.beginMarkedContent(COSName.ARTIFACT);
            }
            content.saveGraphicsState();
            content.setGraphicsStateParameters(state);
            content.transform(new Matrix((float) apply.hScale, 0, 0, (float) apply.vScale,
                    apply.x, apply.y));
            content.drawForm(form);
            content.restoreGraphicsState();
            if (use.contentType == XObjectContentType.Watermark) {
                content.endMarkedContent();
            }
            content.close();
        } catch (IOException e) {
            throw new PDFIOException(e);
        }
    }
}
