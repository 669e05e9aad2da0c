/*
 * Unpacks a .lzma file. The five property bytes and the eight-byte unpacked size at its start are
 * read here, and LzmaDecoder decodes the rest from the same buffered stream into the output file.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import lzma.LzmaDecoder;

/**
 * Decodes a .lzma file into another: java -cp target/classes examples/DecodeLzma.java IN OUT
 */
public class DecodeLzma {
  public static void main(String[] args) throws Exception {
    try (InputStream in = new BufferedInputStream(new FileInputStream(args[0]));
         OutputStream out = new BufferedOutputStream(new FileOutputStream(args[1]))) {
      byte[] properties = new byte[5];
      new DataInputStream(in).readFully(properties);
      long size = 0;
      for (int i = 0; i < 8; i++) {
        // The size is little-endian, with byte i landing at bits 8i to 8i+7.
        size |= (long) in.read() << (8 * i);
      }
      LzmaDecoder decoder = new LzmaDecoder();
      if (!decoder.setDecoderProperties(properties) || !decoder.code(in, out, size)) {
        throw new IllegalStateException("not a valid .lzma stream: " + args[0]);
      }
    }
  }
}
