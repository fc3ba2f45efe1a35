package unnamed;

/**
 * Symmetric byte cipher for the saved login rows and the lite session request: XTEA (32 cycles)
 * in CBC mode with a zero IV and PKCS#5 padding, so the output is 1 to 8 bytes longer than the
 * input. The 128-bit XTEA key is folded from the key bytes (repeated when shorter than 16 bytes,
 * XORed in when longer). The same data and key always give the same output.
 */
public final class Cipher {

    private static final int DELTA = 0x9E3779B9;
    private static final int ROUNDS = 32;

    public static byte[] encrypt(byte[] data, byte[] key) {
        int[] k = expandKey(key);
        // A whole block of padding is added when the length is already a multiple of 8: 13 bytes
        // give pad 3 and 16 bytes out, while 16 bytes give pad 8 and 24 bytes out.
        int pad = 8 - (data.length & 7);
        byte[] out = new byte[data.length + pad];
        System.arraycopy(data, 0, out, 0, data.length);
        for (int i = data.length; i < out.length; i++) {
            out[i] = (byte) pad;
        }
        // The IV is zero, so the first block is XORed with nothing and equal leading plaintext
        // blocks give equal leading cipher text.
        int prev0 = 0;
        int prev1 = 0;
        int[] block = new int[2];
        for (int off = 0; off < out.length; off += 8) {
            block[0] = readInt(out, off) ^ prev0;
            block[1] = readInt(out, off + 4) ^ prev1;
            encipher(block, k);
            prev0 = block[0];
            prev1 = block[1];
            writeInt(out, off, prev0);
            writeInt(out, off + 4, prev1);
        }
        return out;
    }

    /**
     * Undoes {@link #encrypt}. Data whose length is not a positive multiple of 8 or whose padding
     * is wrong (a wrong key, as a rule) is refused with IllegalArgumentException.
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        if (data.length == 0 || (data.length & 7) != 0) {
            throw new IllegalArgumentException("bad cipher text length " + data.length);
        }
        int[] k = expandKey(key);
        byte[] plain = new byte[data.length];
        int prev0 = 0;
        int prev1 = 0;
        int[] block = new int[2];
        for (int off = 0; off < data.length; off += 8) {
            int c0 = readInt(data, off);
            int c1 = readInt(data, off + 4);
            block[0] = c0;
            block[1] = c1;
            decipher(block, k);
            writeInt(plain, off, block[0] ^ prev0);
            writeInt(plain, off + 4, block[1] ^ prev1);
            // Chaining uses the cipher text read before deciphering, because block is overwritten
            // in place.
            prev0 = c0;
            prev1 = c1;
        }
        // The byte widens with its sign, so a value above 127 becomes negative and fails the range
        // check.
        int pad = plain[plain.length - 1];
        if (pad < 1 || pad > 8) {
            throw new IllegalArgumentException("bad padding");
        }
        for (int i = plain.length - pad; i < plain.length; i++) {
            if (plain[i] != pad) {
                throw new IllegalArgumentException("bad padding");
            }
        }
        byte[] out = new byte[plain.length - pad];
        System.arraycopy(plain, 0, out, 0, out.length);
        return out;
    }

    private static int[] expandKey(byte[] key) {
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("empty key");
        }
        byte[] folded = new byte[16];
        for (int i = 0; i < 16; i++) {
            // A short key repeats: a 5-byte key fills bytes 0 to 4, 0 to 4, 0 to 4, 0.
            folded[i] = key[i % key.length];
        }
        for (int i = 16; i < key.length; i++) {
            // Each key byte past 16 is XORed onto position i mod 16.
            folded[i & 15] ^= key[i];
        }
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            k[i] = readInt(folded, i << 2);
        }
        return k;
    }

    private static void encipher(int[] v, int[] k) {
        int v0 = v[0];
        int v1 = v[1];
        int sum = 0;
        for (int i = 0; i < ROUNDS; i++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
        }
        v[0] = v0;
        v[1] = v1;
    }

    private static void decipher(int[] v, int[] k) {
        int v0 = v[0];
        int v1 = v[1];
        // This is the sum after 32 rounds; int overflow wraps in both directions, so it matches
        // encipher.
        int sum = DELTA * ROUNDS;
        for (int i = 0; i < ROUNDS; i++) {
            // These steps undo encipher's steps in reverse order.
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
        }
        v[0] = v0;
        v[1] = v1;
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
