/*
 * Writes to out are queued as copies that in reads, blocking while none wait, and appended to the
 * record wire() returns; after close, in gives -1 once its chunk is used.
 */
package speaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Part of the speaker stand-in: one direction of the stand-in's connection, bytes written at one
 * end are read at the other; it keeps a copy of every byte that crossed it.
 */
class Pipe {

    private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    private volatile boolean closed;
    private byte[] chunk = new byte[0];
    private int position;

    final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            synchronized (wire) {
                wire.write(b, off, len);
            }
            chunks.add(Arrays.copyOfRange(b, off, off + len));
        }

        @Override
        public void close() {
            Pipe.this.close();
        }
    };

    final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            while (position == chunk.length) {
                if (closed) {
                    return -1;
                }
                try {
                    chunk = chunks.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                position = 0;
            }
            return chunk[position++] & 0xFF;
        }

        @Override
        public void close() {
            Pipe.this.close();
        }
    };

    private void close() {
        closed = true;
        chunks.add(new byte[0]);
    }

    byte[] wire() {
        synchronized (wire) {
            return wire.toByteArray();
        }
    }
}
