package flex.acrobat.pdf;

import com.adobe.internal.io.ByteArrayByteReader;
import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.io.RandomAccessFileByteReader;
import com.adobe.internal.io.RandomAccessFileByteWriter;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Base class defining all the methods needed by a XFA or PDF helper class.
 *
 */
public abstract class AbstractHelper {

    /**
     * Message code handed to PDFException.setMessage when a file at the save target still exists
     * after deletion.
     */
    private static final int DELETE_FAILED = 12000;

    /**
     * Holds the open document. Whether saving is permitted is left to each subclass's saveAllowed.
     */
    protected AbstractHelper() {
    }

    /**
     * Open the PDF document pointed to by file.
     * 
     * @param file
     *            A {@link File} object representing the underlying PDF to be
     *            used for further actions such as adding datasets, saving etc..
     * @throws IOException
     *             if the underlying PDF doc cannot be opened
     * @see java.io.File
     */
    public void open(File file) throws IOException {
        // Only the toolkit's checked exceptions are wrapped in PDFException; a missing or
        // unreadable file surfaces as the plain IOException thrown by RandomAccessFile. Any
        // previously held document reference is overwritten, so call close first to release it.
        try {
            RandomAccessFile fs = new RandomAccessFile(file, "r");
            ByteReader reader = new RandomAccessFileByteReader(fs);
            pdfDocument = PDFDocument.newInstance(reader, PDFOpenOptions.newInstance());
        } catch (PDFIOException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        }
    }

    /**
     * Open the PDF document read through the input stream.
     * 
     * @param in
     *            An {@link InputStream} object containing an underlying PDF to
     *            be used for further actions such as adding datasets, saving
     *            etc..
     * @throws IOException
     *             if the underlying PDF doc cannot be opened
     * @see java.io.InputStream
     */
    public void open(InputStream in) throws IOException {
        try {
            // Unlike the File and String overloads, no RandomAccessFile is opened here, so every
            // failure that is wrapped comes from the toolkit.
            ByteReader reader = new InputStreamByteReader(in);
            pdfDocument = PDFDocument.newInstance(reader, PDFOpenOptions.newInstance());
        } catch (PDFIOException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        }
    }

    /**
     * Open the PDF document pointed to by location.
     * 
     * @param location
     *            A String pointing to the pdf location.
     * @throws IOException
     *             if the underlying PDF doc cannot be opened
     */
    public void open(String location) throws IOException {
        try {
            // Same as open(File), but the path string is resolved here; a bad path fails with
            // FileNotFoundException before the toolkit is reached.
            RandomAccessFile fs = new RandomAccessFile(location, "r");
            ByteReader reader = new RandomAccessFileByteReader(fs);
            pdfDocument = PDFDocument.newInstance(reader, PDFOpenOptions.newInstance());
        } catch (PDFIOException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        }
    }

    /**
     * Open the PDF document read from the byte array.
     * 
     * @param bytes
     *            A byte array containing the PDF document contents
     */
    public void openFromByteArray(byte[] bytes) {
        // There is no throws clause, so every failure reaches the caller as the unchecked
        // PDFException.
        try {
            ByteReader reader = new ByteArrayByteReader(bytes);
            pdfDocument = PDFDocument.newInstance(reader, PDFOpenOptions.newInstance());
        } catch (PDFIOException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        }
    }

    /**
     * Saves a full pdf document to the specified location. Be careful when
     * specifying save locations since you must have the appropriate permissions
     * to create the directory structure and the underlying files.
     * 
     * @param location
     *            location to save to.
     * @throws IOException
     *             throws IOException with the appropriate description
     */
    public void save(String location) throws IOException {

        // If we aren't allowed to save, bail.
        if (!saveAllowed())
            return;

        // Stays null until getByteWriter returns, so the finally block only closes a writer that
        // was actually created.
        ByteWriter writer = null;
        try {
            // getByteWriter deletes any existing file at this location first, so a save that fails
            // later can leave no file there at all.
            writer = getByteWriter(location);
            // Writes the whole document rather than an incremental update.
            pdfDocument.saveFull(writer);

        } catch (PDFIOException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        } catch (PDFInvalidParameterException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } finally {
            // Close the writer if it was opened.
            if (writer != null) {
                try {
                    // Close errors are swallowed so they never replace an exception thrown by
                    // saveFull.
                    writer.close();
                } catch (IOException e) {
                    /* no op */
                }
            }
        }
    }

    /**
     * Saves a full pdf document to the specified file descriptor.
     * 
     * @param file
     *            file descriptor to save to.
     * @throws IOException
     *             throws IOException for now, but can throw a more descriptive
     *             error if necessary
     */
    public void save(File file) throws IOException {

        // If we aren't allowed to save, bail.
        if (!saveAllowed())
            return;

        ByteWriter writer = null;
        try {
            // Same sequence as save(String): the target is deleted and recreated before writing.
            writer = getByteWriter(file);
            pdfDocument.saveFull(writer);

        } catch (PDFIOException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        } catch (PDFInvalidParameterException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } finally {
            // Close the writer if it was opened.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    /* no op */
                }
            }
        }
    }

    /**
     * Saves the PDF document to the stream pointed to by out.
     * 
     * @param out
     *            An {@link OutputStream} object containing the modified PDF
     *            document contents.
     * @throws IOException
     *             throws IOException for now, but can throw a more descriptive
     *             error if necessary
     */
    public void save(OutputStream out) throws IOException {

        // If we aren't allowed to save, bail.
        if (!saveAllowed())
            return;

        // The whole document is buffered in memory before it is written. The stream is flushed but
        // left open for the caller.
        byte[] bytes = saveToByteArray();
        out.write(bytes);
        out.flush();
    }

    /**
     * Saves the PDF document to the byte array
     * 
     * @return A byte array containing the modified PDF document contents.
     */
    public byte[] saveToByteArray() {

        // If we aren't allowed to save, bail.
        if (!saveAllowed())
            return null;

        // If saveFull throws, the exception propagates, so null is returned only when saving is
        // not allowed.
        ByteArrayByteWriter writer = null;
        byte[] bytes = null;
        try {
            writer = new ByteArrayByteWriter();
            pdfDocument.saveFull(writer);
            bytes = writer.toByteArray();

        } catch (PDFIOException e) {
            throw new PDFException(e);
        } catch (PDFSecurityException e) {
            throw new PDFException(e);
        } catch (PDFInvalidParameterException e) {
            throw new PDFException(e);
        } catch (PDFInvalidDocumentException e) {
            throw new PDFException(e);
        } finally {
            // Close the writer if it was opened.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    /* no op */
                }
            }
        }

        return bytes;
    }

    /**
     * Calling this again does nothing, because pdfDocument is already null.
     */
    public void close() {

        if (pdfDocument != null) {
            try {
                pdfDocument.close();
            } catch (PDFIOException e) {
                // Ignored; the document is released below.
            } catch (PDFSecurityException e) {
                // Ignored; the document is released below.
            } catch (PDFInvalidDocumentException e) {
                // Ignored; the document is released below.
            } finally {
                // Cleared in finally so the helper never keeps a document whose close failed.
                pdfDocument = null;
            }
        }
    }

    /**
     * Checked at the start of every save method. When it returns false, the save methods return
     * without writing and saveToByteArray returns null.
     */
    protected abstract boolean saveAllowed();

    /**
     * A relative fileName is resolved against the working directory, as java.io.File does.
     */
    protected ByteWriter getByteWriter(String fileName) throws IOException {
        return getByteWriter(new File(fileName));
    }

    /**
     * The order matters: delete, verify the file is gone, create parent directories, create the
     * file, then open it "rw". Opening "rw" on a longer existing file would keep its trailing
     * bytes; deleting first prevents that.
     */
    protected ByteWriter getByteWriter(File file) throws IOException {
        // Delete any existing file; fail if it could not be removed.
        file.delete();
        if (file.exists()) {
            PDFException e = new PDFException();
            e.setMessage(DELETE_FAILED);
            throw e;
        }

        // Ensure the parent directory exists
        File parent = file.getParentFile();
        // getParentFile is null for a bare file name, which is then created in the working
        // directory.
        if (parent != null) {
            parent.mkdirs();
        }

        // The boolean result is ignored; opening with mode "rw" creates the file anyway.
        file.createNewFile();

        return new RandomAccessFileByteWriter(new RandomAccessFile(file, "rw"));
    }

    /**
     * Null until an open method succeeds, and null again after close. The save methods assume it
     * is set.
     */
    protected PDFDocument pdfDocument;
}
