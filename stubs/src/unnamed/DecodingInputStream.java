package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the outside gzip decoder the program uses for content-encoded response bodies
 * (TransferListener.readBody). It hands the decoding on to java.util.zip and counts the encoded
 * bytes it has taken from the connection.
 */
public final class DecodingInputStream extends InputStream {

    /** Counts the bytes read from the encoded stream. */
    private final CountingStream source;
    private final InputStream decoder;

    /**
     * @param in      the encoded stream
     * @param bufSize the size of the input buffer
     * @param mode    the decoder mode; 1 inflates
     * @param gzip    true for the gzip format, false for the zlib format
     */
    public DecodingInputStream(InputStream in, int bufSize, int mode, boolean gzip) throws IOException {
        this.source = new CountingStream(in);
        if (bufSize <= 0) {
            bufSize = 512;
        }
        if (gzip) {
            this.decoder = new GZIPInputStream(this.source, bufSize);
        } else {
            this.decoder = new InflaterInputStream(this.source, new java.util.zip.Inflater(), bufSize);
        }
    }

    public int read() throws IOException {
        return this.decoder.read();
    }

    public int read(byte[] b) throws IOException {
        return this.decoder.read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return this.decoder.read(b, off, len);
    }

    public int available() throws IOException {
        return this.decoder.available();
    }

    public void close() throws IOException {
        this.decoder.close();
    }

    /** The number of encoded bytes taken from the underlying stream so far. */
    public long getBytesConsumed() {
        return this.source.count;
    }

    private static final class CountingStream extends FilterInputStream {
        long count;

        CountingStream(InputStream in) {
            super(in);
        }

        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                this.count++;
            }
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                this.count += n;
            }
            return n;
        }

        public long skip(long n) throws IOException {
            long k = super.skip(n);
            if (k > 0) {
                this.count += k;
            }
            return k;
        }
    }
}
