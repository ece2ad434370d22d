/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileByteReader implements ByteReader {

    private RandomAccessFile file;

    public RandomAccessFileByteReader(RandomAccessFile file) {
        this.file = file;
    }

    /**
     * Reads the whole file and closes it.
     */
    public byte[] readFully() throws IOException {
        try {
            byte[] bytes = new byte[(int) file.length()];
            file.seek(0);
            file.readFully(bytes);
            return bytes;
        } finally {
            file.close();
        }
    }
}
