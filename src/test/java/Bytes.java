import java.io.ByteArrayOutputStream;

/** Big-endian byte builder for test data in the layouts of formats.md. */
final class Bytes {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * write keeps only the low 8 bits, so sh can pass v unmasked.
     */
    Bytes b(int... values) {
        for (int v : values)
            out.write(v);
        return this;
    }

    Bytes sh(int v) {
        // High byte first: 0x1234 is written as 0x12, 0x34.
        return b(v >> 8, v);
    }

    // short length + UTF-8; null is written as length 0
    Bytes s(String text) {
        if (text == null)
            return sh(0);
        byte[] utf = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not chars.
        sh(utf.length);
        out.write(utf, 0, utf.length);
        return this;
    }

    byte[] get() {
        return out.toByteArray();
    }
}
