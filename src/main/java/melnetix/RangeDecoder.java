/*
 * Decodes by narrowing an interval: range is its width and code is the input's offset within it.
 * decodeBit splits range by a probability and updates that probability, while decodeDirectBits
 * halves range. Both refill one input byte whenever range drops below 2^24. setStream, then init,
 * must come before any decode.
 */
package melnetix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * LZMA's range decoder: bits decoded against 11-bit probabilities that adapt as they are used,
 * and direct bits of equal probability.
 */
public class RangeDecoder {
  static final int TOP_VALUE = 1 << 24;
  static final int NUM_BIT_MODEL_TOTAL_BITS = 11;
  static final int BIT_MODEL_TOTAL = 1 << NUM_BIT_MODEL_TOTAL_BITS;
  static final int NUM_MOVE_BITS = 5;

  /**
   * Both hold unsigned 32-bit values.
   */
  int range;
  int code;
  InputStream stream;

  public void setStream(InputStream stream) {
    this.stream = stream;
  }

  public void releaseStream() {
    stream = null;
  }

  /**
   * Reads the stream's first five bytes: a zero byte, then the first 32 bits of the code.
   */
  public void init() throws IOException {
    code = 0;
    // -1 is 0xFFFFFFFF read as unsigned, the widest range.
    range = -1;
    for (int i = 0; i < 5; i++) {
      // The first byte's bits are shifted out of the int by the four bytes after it.
      code = (code << 8) | stream.read();
    }
  }

  private void normalize() throws IOException {
    if (Integer.compareUnsigned(range, TOP_VALUE) < 0) {
      range <<= 8;
      code = (code << 8) | stream.read();
    }
  }

  /**
   * Decodes one bit with probs[index], the chance of a 0 out of 2048, and moves that chance a
   * thirty-second of the way towards the bit decoded.
   */
  public int decodeBit(short[] probs, int index) throws IOException {
    int prob = probs[index];
    // Example: range 0xFFFFFFFF and prob 1024 give bound 0x1FFFFF * 1024 = 0x7FFFFC00, about half
    // the range.
    int bound = (range >>> NUM_BIT_MODEL_TOTAL_BITS) * prob;
    int bit;
    if (Integer.compareUnsigned(code, bound) < 0) {
      range = bound;
      // A 0 moves prob up by (2048 - prob) >>> 5, so 1024 becomes 1056.
      probs[index] = (short) (prob + ((BIT_MODEL_TOTAL - prob) >>> NUM_MOVE_BITS));
      bit = 0;
    } else {
      range -= bound;
      code -= bound;
      probs[index] = (short) (prob - (prob >>> NUM_MOVE_BITS));
      bit = 1;
    }
    normalize();
    return bit;
  }

  /**
   * Decodes count bits of equal probability, most significant first.
   */
  public int decodeDirectBits(int count) throws IOException {
    int result = 0;
    for (; count > 0; count--) {
      range >>>= 1;
      int bit = Integer.compareUnsigned(code, range) < 0 ? 0 : 1;
      if (bit == 1) {
        code -= range;
      }
      result = (result << 1) | bit;
      normalize();
    }
    return result;
  }

  /**
   * Sets every probability to one half.
   */
  public static void initBitModels(short[] probs) {
    Arrays.fill(probs, (short) (BIT_MODEL_TOTAL >>> 1));
  }
}
