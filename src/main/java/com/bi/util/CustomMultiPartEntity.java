/*
 * Whenever a listener is set, writeTo wraps the target stream in a counter, so the running byte
 * total of the multipart body is reported after every write. Set the listener before writeTo runs,
 * because with none set the body goes straight to the given stream.
 */
package com.bi.util;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart entity that reports how many bytes have been written while it is sent.
 */
public class CustomMultiPartEntity extends MultipartEntity {
    private ProgressListener listener;

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(listener == null ? outstream : new CountingOutputStream(outstream, listener));
    }

    public interface ProgressListener {
        /**
         * num is the total number of bytes written so far.
         */
        void transferred(long num) throws IOException;
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * Overridden so the chunk goes to out in one call, because FilterOutputStream's default
         * would route each byte through write(int) and report once per byte.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred += len;
            // The total is reported only after out accepted the bytes, and an IOException thrown
            // by the listener propagates out of writeTo.
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
