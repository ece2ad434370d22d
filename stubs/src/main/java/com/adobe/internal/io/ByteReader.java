/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.io;

import java.io.IOException;

/**
 * A source of bytes for a document.
 */
public interface ByteReader {

    /**
     * Reads every byte of the source and releases it.
     */
    byte[] readFully() throws IOException;
}
