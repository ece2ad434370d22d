/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileByteWriter implements ByteWriter {

    private RandomAccessFile file;

    public RandomAccessFileByteWriter(RandomAccessFile file) {
        this.file = file;
    }

    public void write(byte[] bytes) throws IOException {
        file.write(bytes);
    }

    public void close() throws IOException {
        file.close();
    }
}
