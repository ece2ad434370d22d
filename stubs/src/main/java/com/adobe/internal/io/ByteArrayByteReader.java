/*
 * Stand-in for the PDF toolkit, which is not served; only the members the PDF helpers call.
 */
package com.adobe.internal.io;

public class ByteArrayByteReader implements ByteReader {

    private byte[] bytes;

    public ByteArrayByteReader(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] readFully() {
        return bytes;
    }
}
