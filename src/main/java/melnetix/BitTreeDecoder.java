/*
 * Decodes fixed-width symbols by walking a binary tree of probability models, one decodeBit per
 * level, with the path so far as the model index. decode yields the most significant bit first;
 * reverse decoding yields the least significant bit first. reverseDecodeAt does the same reverse
 * walk over a caller's shared array at an offset.
 */
package melnetix;

import java.io.IOException;

public class BitTreeDecoder {
  short[] probs;
  int numBitLevels;

  public BitTreeDecoder(int numBitLevels) {
    this.numBitLevels = numBitLevels;
    probs = new short[1 << numBitLevels];
  }

  public void reset() {
      RangeDecoder.initBitModels(probs);
  }

  public int decode(RangeDecoder rangeDecoder) throws IOException {
    int m = 1;
    for (int bitIndex = numBitLevels; bitIndex != 0; bitIndex--) {
      m = (m << 1) + rangeDecoder.decodeBit(probs, m);
    }
    // m ends at 2^n plus the symbol; for 3 levels, m = 13 returns 5.
    return m - (1 << numBitLevels);
  }

  public int reverseDecode(RangeDecoder rangeDecoder) throws IOException {
    int m = 1;
    int symbol = 0;
    for (int bitIndex = 0; bitIndex < numBitLevels; bitIndex++) {
      int bit = rangeDecoder.decodeBit(probs, m);
      m <<= 1;
      m += bit;
      symbol |= (bit << bitIndex);
    }
    return symbol;
  }

  public static int reverseDecodeAt(short[] models, int startIndex, RangeDecoder rangeDecoder, int numBitLevels) throws IOException {
    int m = 1;
    int symbol = 0;
    for (int bitIndex = 0; bitIndex < numBitLevels; bitIndex++) {
      // The same bit order as reverseDecode, reading models[startIndex + m] instead of this tree's
      // own array.
      int bit = rangeDecoder.decodeBit(models, startIndex + m);
      m <<= 1;
      m += bit;
      symbol |= (bit << bitIndex);
    }
    return symbol;
  }
}
