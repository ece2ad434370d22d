/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteArrayByteWriter implements ByteWriter {

    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    public ByteArrayByteWriter() {
    }

    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public void close() throws IOException {
    }
}
