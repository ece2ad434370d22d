/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.io;

import java.io.IOException;

/**
 * A target for the bytes of a saved document.
 */
public interface ByteWriter {

    void write(byte[] bytes) throws IOException;

    void close() throws IOException;
}
