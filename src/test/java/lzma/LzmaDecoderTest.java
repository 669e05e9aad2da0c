/*
 * Decodes a sample .lzma resource with LzmaDecoder and compares it with the text that sample()
 * rebuilds, once to the end marker and once to a given size. It also checks that bad property
 * bytes and an impossible first match make the decoder return false.
 */
package lzma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class LzmaDecoderTest {

    /** The text that sample.txt.lzma holds, made by xz --format=lzma: size -1, then an end marker. */
    static byte[] sample() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            text.append("page ").append(i % 17).append(" of book ").append(i % 5).append('\n');
        }
        return text.toString().getBytes();
    }

    static byte[] decode(long outSize) throws IOException {
        try (InputStream in = LzmaDecoderTest.class.getResourceAsStream("sample.txt.lzma")) {
            LzmaDecoder decoder = new LzmaDecoder();
            assertTrue(decoder.setDecoderProperties(in.readNBytes(5)));
            // The header's size field is skipped, and outSize is passed in its place.
            in.readNBytes(8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertTrue(decoder.code(in, out, outSize));
            return out.toByteArray();
        }
    }

    @Test
    public void decodesToTheEndMarkerOrTheGivenSize() throws IOException {
        assertArrayEquals(sample(), decode(-1));
        assertArrayEquals(sample(), decode(sample().length));
    }

    @Test
    public void refusesBadPropertiesAndDistances() throws IOException {
        LzmaDecoder decoder = new LzmaDecoder();
        // 225 is 9*5*5, one past 224, the highest value that (pb*5+lp)*9+lc reaches with pb and lp
        // up to 4 and lc up to 8.
        assertFalse(decoder.setDecoderProperties(new byte[] {(byte) 225, 0, 0, 1, 0}));
        // 0x5D is lc 3, lp 0 and pb 2. The last four bytes give the dictionary size little-endian,
        // here 0x80000000, which the decoder refuses.
        assertFalse(decoder.setDecoderProperties(new byte[] {0x5D, 0, 0, 0, (byte) 0x80}));

        assertTrue(decoder.setDecoderProperties(new byte[] {0x5D, 0, 0, 1, 0}));
        // The code 0x80000000 makes the first symbol a match, whose distance reaches before any output.
        byte[] stream = new byte[32];
        stream[1] = (byte) 0x80;
        assertFalse(decoder.code(new ByteArrayInputStream(stream), new ByteArrayOutputStream(), -1));
    }
}
