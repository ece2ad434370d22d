package flex.acrobat.pdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.services.xfa.XFAService;

import flex.messaging.MessageBroker;
import flex.messaging.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XFAHelper contains the methods for adding an XFA dataset to a form and saving
 * the newly tagged xfa form. Forms can be opened from a {@link File}, an
 * {@link InputStream}, a location or a byte array.
 * 
 */
public class XFAHelper extends AbstractHelper implements XFAConstants {
    /**
     * Message code for a datasets root in the XFA data namespace whose prefix is not "xfa".
     */
    private static final int INVALID_PREFIX = 12001;

    public XFAHelper() {
        super();
    }

    public void importDataset(InputStream dataSetStream) {
        // The stream is closed in finally whether the import succeeds or fails, so the caller must
        // not reuse it.
        try {
            XFAService.importDataset(pdfDocument, dataSetStream);
        } catch (PDFIOException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        } catch (PDFInvalidXMLException e) {
            throw new PDFException(e);
        } finally {
            if (dataSetStream != null) {
                try {
                    dataSetStream.close();
                } catch (IOException e) {
                    /* no op */
                }
            }
        }
    }

    /**
     * The Document may be modified in place, because its root can be wrapped in xfa:datasets.
     */
    public void importDataset(Document dataset) {
        importDataset(getDatasetAsStream(dataset));
    }

    /**
     * Open the XFA document pointed to by file.
     * 
     * @param file
     *            A {@link File} object representing the underlying document to be
     *            used for further actions such as adding datasets, saving etc..
     * @throws IOException
     *             if the underlying PDF doc cannot be opened
     * @see java.io.File
     */
    public void open(File file) throws IOException {
        // These overrides only delegate. The save methods and saveAllowed are final, so subclasses
        // keep the licence and watermark rule.
        super.open(file);
    }

    /**
     * Open the XFA document read through the input stream.
     * 
     * @param in
     *            An {@link InputStream} object containing an underlying document to
     *            be used for further actions such as adding datasets, saving
     *            etc..
     * @throws IOException
     *             if the underlying PDF doc cannot be opened
     * @see java.io.InputStream
     */
    public void open(InputStream in) throws IOException {
        super.open(in);
    }

    /**
     * Open the XFA document pointed to by location.
     * 
     * @param location
     *            A String pointing to the document location.
     * @throws IOException
     *             if the underlying PDF doc cannot be opened
     */
    public void open(String location) throws IOException {
        super.open(location);
    }

    /**
     * Open the XFA document read from the byte array.
     * 
     * @param bytes
     *            A byte array containing the document contents
     */
    public void openFromByteArray(byte[] bytes) {
        super.openFromByteArray(bytes);
    }

    /**
     * Saves a full xfa document to the specified file descriptor.
     * 
     * @param file
     *            file descriptor to save to.
     * @throws IOException
     *             throws IOException for now, but can throw a more descriptive
     *             error if necessary
     */
    public final void save(File file) throws IOException {
        super.save(file);
    }

    /**
     * Saves the XFA document to the stream pointed to by out.
     * 
     * @param out
     *            An {@link OutputStream} object containing the modified PDF
     *            document contents.
     * @throws IOException
     *             throws IOException for now, but can throw a more descriptive
     *             error if necessary
     */
    public final void save(OutputStream out) throws IOException {
        super.save(out);
    }

    /**
     * Saves a full xfa document to the specified location. Be careful when
     * specifying save locations since you must have the appropriate permissions
     * to create the directory structure and the underlying files.
     * 
     * @param location
     *            location to save to.
     * @throws IOException
     *             throws IOException with the appropriate description
     */
    public final void save(String location) throws IOException {
        super.save(location);
    }

    /**
     * Saves the XFA document to the byte array
     * 
     * @return A byte array containing the modified document contents.
     */
    public final byte[] saveToByteArray() {
        return super.saveToByteArray();
    }

    public void close() {
        super.close();
    }

    /**
     * Without a licence this stamps pdfDocument every time it runs, so each save call adds another
     * watermark.
     */
    protected final boolean saveAllowed() {
        boolean allowed = false;
        try {
            // First, check if we have a license to let us build pdf documents
            // if we do, we "allow" saving.
            MessageBroker broker;
            // Any failure, including a missing broker or licence service, ends in false.
            broker = MessageBroker.getMessageBroker(null);
            if (broker != null && broker.getLicenseService() != null
                    && broker.getLicenseService().isPDFGenerationEnabled()) {
                allowed = true;
            } else if (this.getClass() == XFAHelper.class) {
                // Only build a watermark for the plain XFAHelper (not XDPXFAHelper subclass)
                Watermark watermark = new Watermark();
                // false if the watermark resource could not be loaded, so nothing is saved.
                allowed = watermark.applyWatermark(pdfDocument);
            } // else not allowed and no watermark
        } catch (Throwable t) {
            // if anything went wrong, just don't allow saving.
        	allowed = false;
        }
        return allowed;
    }

    /*
     * This function checks the top level node in the xfa document. If it is a
     * datasets node with the xfa xmlns prefix the document is left unchanged;
     * a datasets node with any other prefix is rejected. Otherwise it will
     * retrofit the document to match the above requirements, this includes: -
     * wrapping the entire document in a xfa:datasets node - including the xfa
     * namespace declaration on the datasets node - and, putting an xfa:data
     * node in the datasets node.
     */
    private static InputStream getDatasetAsStream(Document doc) {
        ByteArrayInputStream inputStream = null;
        String docString = null;

        Element root = doc.getDocumentElement();
        if (root != null) {
            String namespaceURI = root.getNamespaceURI();
            String localName = root.getLocalName();

            // These stay null for nodes built without namespace awareness, which then fall through
            // to the node-name test below.
            if (namespaceURI != null && localName != null) {
                // First, check that this is a datasets node.
                if (localName.equals(XFADATA_DATASETS_NODE)
                        && namespaceURI.equals(XFA_DATA_NAMESPACE)) {
                    // check the prefix for correctness.
                    String prefix = root.getPrefix();
                    // For example, a root written as <foo:datasets xmlns:foo="...xfa-data/1.0/">
                    // is rejected, even though its namespace is correct.
                    if (!XFADATA_PREFIX.equals(prefix)) {
                        // In this case we got a prefix value anything
                        // other than "xfa". Throw an exception.
                        PDFException e = new PDFException();
                        e.setMessage(INVALID_PREFIX);
                        throw e;
                    }
                } else {
                    // Now we have a good node, but not a datasets node so wrap
                    // it in xfa:datasets node
                    wrapDocumentInDataset(doc, root);
                }
            } else {
                // Namespace and/or localName is null look at the full node name
                String name = root.getNodeName();
                // This is a suffix test: roots named "datasets", "xfa:datasets" or "mydatasets"
                // are all left unwrapped.
                if (name != null && !name.endsWith(XFADATA_DATASETS_NODE)) {
                    // if this node is not named datasets then wrap the doc
                    // in datasets.
                    wrapDocumentInDataset(doc, root);
                }
            }
        }

        // Now that we are positive we have a well formed doc let's create an
        // input stream.
        try {
            docString = XMLUtil.documentToString(doc);
        } catch (IOException dontCare) {
        }

        try {
            // UTF-8 is always supported by the JVM, so the catch below is never reached.
            byte[] bytes = docString.getBytes("UTF-8");
            inputStream = new ByteArrayInputStream(bytes);
        } catch (UnsupportedEncodingException dontCare) {
        }

        return inputStream;
    }

    /**
     * This method wraps the doc within xfa:datasets and xfa:data elements
     * 
     * @param doc
     *            The entire document
     * @param root
     *            The first node
     */
    private static void wrapDocumentInDataset(Document doc, Element root) {
        // Create an xfa:datasets element
        Element dataSetElement = doc.createElement(XFADATA_DATASETS_QUALIFIED_NODE);
        // add the xfa namespace declaration to the datasets element
        dataSetElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"
                + XFADATA_PREFIX, XFA_DATA_NAMESPACE);

        // add the datasets node as the root i.e. replace root with datasets
        // node then add root as a child of datasets node
        doc.replaceChild(dataSetElement, root);

        // add the xfa:data node as a child
        Element dataElement = doc.createElement(XFADATA_DATA_QUALIFIED_NODE);
        // Set with a namespace so it serialises as xfa:dataNode="dataGroup". The resulting shape
        // is <xfa:datasets xmlns:xfa=...><xfa:data xfa:dataNode="dataGroup"><original
        // root/></xfa:data></xfa:datasets>.
        dataElement.setAttributeNS(XFA_DATA_NAMESPACE, XFADATA_DATANODE_QUALIFIED_ATTR,
                XFADATA_DATANODE_ATTR_VALUE);
        // appendChild moves root from the document into xfa:data; it is not copied.
        dataSetElement.appendChild(dataElement);

        // finally add original root as a child of this dataelement
        dataElement.appendChild(root);
    }
}
