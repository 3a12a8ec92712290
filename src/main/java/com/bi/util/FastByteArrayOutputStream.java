package com.bi.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unsynchronized in-memory output stream whose bytes can be read back without copying.
 */
public class FastByteArrayOutputStream extends OutputStream {
    private byte[] buf = new byte[1024];
    private int size;

    private void ensureCapacity(int capacity) {
        if (capacity > buf.length) {
            byte[] b = new byte[Math.max(capacity, buf.length * 2)];
            System.arraycopy(buf, 0, b, 0, size);
            buf = b;
        }
    }

    @Override
    public void write(int b) {
        ensureCapacity(size + 1);
        buf[size++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensureCapacity(size + len);
        System.arraycopy(b, off, buf, size, len);
        size += len;
    }

    /**
     * Reads the bytes written so far from the shared buffer; later writes are not seen.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(buf, 0, size);
    }
}
