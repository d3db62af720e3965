package com.android.volley.toolbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes to a pooled byte array stream, so that writing does not require
 * allocating and reclaiming byte array resources.
 * <p>
 * This requires a byte array pool so that
 * ByteArrayOutputStream#buf can point to a borrowed byte array.
 * </p>
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    /** The pool to borrow from and return byte arrays to. */
    private final ByteArrayPool pool;

    /**
     * At least 256 bytes are requested, even when a smaller size is asked for.
     */
    public PooledByteArrayOutputStream(final ByteArrayPool pool, final int size) {
        this.pool = pool;
        buf = this.pool.getBuf(Math.max(size, 256));
    }

    private void ensureCapacity(final int additionalCapacity) {
        // The request is twice the needed size. For example, a count of 300 plus 100 more requests
        // 800. The old contents are copied before the old array goes to pool.returnBuf and is
        // replaced.
        if (count + additionalCapacity > buf.length) {
            byte[] newbuf = pool.getBuf((count + additionalCapacity) * 2);
            System.arraycopy(buf, 0, newbuf, 0, count);
            pool.returnBuf(buf);
            buf = newbuf;
        }
    }

    @Override
    public void close() throws IOException {
        pool.returnBuf(buf);
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        pool.returnBuf(buf);
    }

    @Override
    public synchronized void write(int oneByte) {
        // Capacity is ensured first, so super.write never has to grow buf on its own.
        ensureCapacity(1);
        super.write(oneByte);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }
}
