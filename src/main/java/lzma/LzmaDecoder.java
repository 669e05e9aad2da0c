/*
 * Decodes a raw LZMA stream. setDecoderProperties must run first; it parses the 5-byte header into
 * the lc/lp/pb counts and the dictionary size, and sizes the literal coders, length decoders and
 * output window. code then resets every probability model and loops: an isMatch bit chooses
 * between a literal byte and a match. A match either reuses one of four recent distances or
 * decodes a new one through a position slot. All output passes through OutWindow, and code returns
 * false for a distance that reaches before the start of the output or past the dictionary.
 */
package lzma;

import codec.compression.lz.OutWindow;
import melnetix.BitTreeDecoder;
import melnetix.RangeDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The decoder.
 */
public class LzmaDecoder {

  class LiteralDecoder {
    class LiteralCoder {
      /**
       * 0x300 = 768 models: indices 1–255 for plain decoding, and 0x100–0x2FF for the two sets
       * chosen by the matching byte's current bit.
       */
      short[] probs = new short[0x300];

      public void init() {
          RangeDecoder.initBitModels(probs);
      }

      public byte decodeNormal(RangeDecoder rangeDecoder) throws IOException {
        // Symbol starts at 1 as a sentinel; after eight bits it lies in 0x100–0x1FF, and the byte
        // cast drops that top bit.
        int symbol = 1;
        do {
          symbol = (symbol << 1) | rangeDecoder.decodeBit(probs, symbol);
        } while (symbol < 0x100);
        return (byte) symbol;
      }

      /**
       * Uses the byte at distance rep0 as context, most significant bit first, while decoded bits
       * agree with it, then falls back to the plain tree.
       */
      public byte decodeWithMatchByte(RangeDecoder rangeDecoder, byte matchByte) throws IOException {
        int symbol = 1;
        do {
          int matchBit = (matchByte >> 7) & 1;
          matchByte <<= 1;
          int bit = rangeDecoder.decodeBit(probs, ((1 + matchBit) << 8) + symbol);
          symbol = (symbol << 1) | bit;
          // After the first disagreement the match byte predicts nothing, so the remaining bits
          // use the plain models.
          if (matchBit != bit) {
            while (symbol < 0x100) {
              symbol = (symbol << 1) | rangeDecoder.decodeBit(probs, symbol);
            }
            break;
          }
        } while (symbol < 0x100);
        return (byte) symbol;
      }
    }

    LiteralCoder[] coders;
    int prevBits;
    int posBits;
    int posMask;

    /**
     * Reallocation is skipped when the counts are unchanged; numPosBits is lp and numPrevBits is
     * lc, so lc=3, lp=0 gives 8 coders.
     */
    public void create(int numPosBits, int numPrevBits) {
      if (coders != null && prevBits == numPrevBits && posBits == numPosBits) {
        return;
      }
      posBits = numPosBits;
      posMask = (1 << numPosBits) - 1;
      prevBits = numPrevBits;
      int numStates = 1 << (prevBits + posBits);
      coders = new LiteralCoder[numStates];
      for (int i = 0; i < numStates; i++) {
        coders[i] = new LiteralCoder();
      }
    }

    public void reset(){
      int numStates = 1 << (prevBits + posBits);
      for (int i = 0; i < numStates; i++) {
        coders[i].init();
      }
    }

    LiteralCoder getSubcoder(int pos, byte prevByte) {
      // Low position bits form the high part of the index and the top lc bits of the previous byte
      // form the low part; lc=3, lp=0, prevByte 0xE5 picks coder 7.
      return coders[((pos & posMask) << prevBits) + ((prevByte & 0xFF) >>> (8 - prevBits))];
    }
  }

  class LenDecoder {
    /**
     * Two choice bits select the range: low (0–7), mid (8–15) or high (16–271).
     */
    short[] choice = new short[2];
    BitTreeDecoder[] lowCoder = new BitTreeDecoder[16];
    BitTreeDecoder[] midCoder = new BitTreeDecoder[16];
    BitTreeDecoder highCoder = new BitTreeDecoder(8);
    int numPosStates = 0;

    public void create(int numPosStates) {
      // Grows only, allocating trees for posStates not yet built; pb is at most 4, so at most 16
      // are needed.
      for (; this.numPosStates < numPosStates; this.numPosStates++) {
        lowCoder[this.numPosStates] = new BitTreeDecoder(3);
        midCoder[this.numPosStates] = new BitTreeDecoder(3);
      }
    }

    public void reset() {
      RangeDecoder.initBitModels(choice);
      for (int posState = 0; posState < numPosStates; posState++) {
        lowCoder[posState].reset();
        midCoder[posState].reset();
      }
      highCoder.reset();
    }

    public int decode(RangeDecoder rangeDecoder, int posState) throws IOException {
      if(rangeDecoder.decodeBit(choice, 0) == 0) {
        return lowCoder[posState].decode(rangeDecoder);
      }
      int symbol = 8;
      if(rangeDecoder.decodeBit(choice, 1) == 0) {
        symbol += midCoder[posState].decode(rangeDecoder);
      } else {
        // The high tree has 8 levels, so the result is 16–271, and the caller's +2 makes lengths
        // 2–273.
        symbol += 8 + highCoder.decode(rangeDecoder);
      }
      return symbol;
    }
  }

  OutWindow outWindow = new OutWindow();
  RangeDecoder rangeDecoder = new RangeDecoder();

  /**
   * 192 = 12 states × 16 position states, indexed by (state << 4) + posState.
   */
  short[] isMatch = new short[192];
  short[] isRep = new short[12];
  short[] isRepG0 = new short[12];
  short[] isRepG1 = new short[12];
  short[] isRepG2 = new short[12];
  short[] isRep0Long = new short[192];

  BitTreeDecoder[] posSlotDecoders = new BitTreeDecoder[4];
  /**
   * Holds the reverse trees for position slots 4–13, addressed by offset through reverseDecodeAt.
   */
  short[] posDecoders = new short[114];
  BitTreeDecoder alignDecoder = new BitTreeDecoder(4);

  LenDecoder lenDecoder = new LenDecoder();
  LenDecoder repLenDecoder = new LenDecoder();
  LiteralDecoder literalDecoder = new LiteralDecoder();

  /**
   * Starting at -1 makes the first setDictionarySize call always create the window.
   */
  int dictionarySize = -1;
  int dictionarySizeCheck = -1;

  int posStateMask;

  public LzmaDecoder() {
    for (int i = 0; i < 4; i++) {
      posSlotDecoders[i] = new BitTreeDecoder(6);
    }
  }

  boolean setDictionarySize(int dictionarySize) {
    if (dictionarySize < 0) {
      return false;
    }
    if (this.dictionarySize != dictionarySize) {
      this.dictionarySize = dictionarySize;
      dictionarySizeCheck = Math.max(this.dictionarySize, 1);
      // The window is at least 4096 bytes even for a dictionary size of 0.
      outWindow.create(Math.max(dictionarySizeCheck, (1 << 12)));
    }
    return true;
  }

  boolean setLcLpPb(int lc, int lp, int pb) {
    // lc above 8, or lp or pb above 4, is rejected before any decoder is resized.
    if (lc > 8 || lp > 4 || pb > 4) {
      return false;
    }
    literalDecoder.create(lp, lc);
    int numPosStates = 1 << pb;
    lenDecoder.create(numPosStates);
    repLenDecoder.create(numPosStates);
    posStateMask = numPosStates - 1;
    return true;
  }

  /**
   * Every model is reset here, so each call to code starts from a fresh probability state.
   */
  void init() throws IOException {
    outWindow.init(false);

    RangeDecoder.initBitModels(isMatch);
    RangeDecoder.initBitModels(isRep0Long);
    RangeDecoder.initBitModels(isRep);
    RangeDecoder.initBitModels(isRepG0);
    RangeDecoder.initBitModels(isRepG1);
    RangeDecoder.initBitModels(isRepG2);
    RangeDecoder.initBitModels(posDecoders);

    literalDecoder.reset();
    for (int i = 0; i < 4; i++) {
      posSlotDecoders[i].reset();
    }
    lenDecoder.reset();
    repLenDecoder.reset();
    alignDecoder.reset();

    rangeDecoder.init();
  }

  public boolean code(InputStream inStream, OutputStream outStream, long outSize) throws IOException {
    rangeDecoder.setStream(inStream);
    outWindow.setStream(outStream);
    init();

    int state = State.init();
    int rep0 = 0, rep1 = 0, rep2 = 0, rep3 = 0;

    long nowPos64 = 0;
    byte prevByte = 0;
    // A negative outSize means the length is unknown, and decoding runs until the end marker.
    while (outSize < 0 || nowPos64 < outSize) {
      int posState = (int)nowPos64 & posStateMask;
      if (rangeDecoder.decodeBit(isMatch, (state << 4) + posState) == 0) {
        LiteralDecoder.LiteralCoder subCoder = literalDecoder.getSubcoder((int)(nowPos64), prevByte);
        // When State.isCharState reports false, the byte at rep0 is used as context for the
        // literal.
        if (!State.isCharState(state)) {
          prevByte = subCoder.decodeWithMatchByte(rangeDecoder, outWindow.getByte(rep0));
        } else {
          prevByte = subCoder.decodeNormal(rangeDecoder);
        }
        outWindow.putByte(prevByte);
        state = State.updateChar(state);
        nowPos64++;
      } else {
        int len;
        if (rangeDecoder.decodeBit(isRep, state) == 1) {
          len = 0;
          if (rangeDecoder.decodeBit(isRepG0, state) == 0) {
            // A zero bit here is a short rep: one byte copied from distance rep0, with len fixed
            // at 1.
            if (rangeDecoder.decodeBit(isRep0Long, (state << 4) + posState) == 0) {
              state = State.updateShortRep(state);
              len = 1;
            }
          } else {
            // The chosen older distance moves to rep0 and the ones before it shift down one place.
            int distance;
            if (rangeDecoder.decodeBit(isRepG1, state) == 0) {
              distance = rep1;
            } else {
              if (rangeDecoder.decodeBit(isRepG2, state) == 0) {
                distance = rep2;
              } else {
                distance = rep3;
                rep3 = rep2;
              }
              rep2 = rep1;
            }
            rep1 = rep0;
            rep0 = distance;
          }
          if (len == 0) {
            len = repLenDecoder.decode(rangeDecoder, posState) + 2;
            state = State.updateRep(state);
          }
        } else {
          // A new match pushes the history down, and rep0 is overwritten below with the decoded
          // distance.
          rep3 = rep2;
          rep2 = rep1;
          rep1 = rep0;
          len = 2 + lenDecoder.decode(rangeDecoder, posState);
          state = State.updateMatch(state);
          // State.getLenToPosState maps the length to one of four slot decoders.
          int posSlot = posSlotDecoders[State.getLenToPosState(len)].decode(rangeDecoder);
          if (posSlot >= 4) {
            // Example: posSlot 9 gives 3 direct bits and a base of (2|1) << 3 = 24, so the
            // distance is 24–31.
            int numDirectBits = (posSlot >> 1) - 1;
            rep0 = ((2 | (posSlot & 1)) << numDirectBits);
            if (posSlot < 14) {
              // The offset base - posSlot - 1 is combined with m, which starts at 1 inside
              // reverseDecodeAt.
              rep0 += BitTreeDecoder.reverseDecodeAt(posDecoders,
                  rep0 - posSlot - 1, rangeDecoder, numDirectBits);
            } else {
              // Large slots read their middle bits directly from the range coder and their low 4
              // bits through the align tree.
              rep0 += (rangeDecoder.decodeDirectBits(numDirectBits - 4) << 4);
              rep0 += alignDecoder.reverseDecode(rangeDecoder);
              // A distance of -1 (all bits set) is the end marker and ends the loop normally; any
              // other negative value fails.
              if (rep0 < 0) {
                if (rep0 == -1) {
                  break;
                }
                return false;
              }
            }
          } else {
            rep0 = posSlot;
          }
        }
        // rep0 is the distance minus one, so rep0 equal to nowPos64 would reach one byte before
        // the first output byte.
        if (rep0 >= nowPos64 || rep0 >= dictionarySizeCheck) {
          return false;
        }
        outWindow.copyBlock(rep0, len);
        nowPos64 += len;
        // The last copied byte becomes the context for the next literal.
        prevByte = outWindow.getByte(0);
      }
    }
    // Only a normal finish flushes the window and releases both streams; the false returns skip
    // this.
    outWindow.flush();
    outWindow.releaseStream();
    rangeDecoder.releaseStream();
    return true;
  }

  public boolean setDecoderProperties(byte[] properties) {
    if (properties.length < 5) {
      return false;
    }
    // Example: 0x5D = 93 gives lc = 3, remainder 10, lp = 0, pb = 2.
    int val = properties[0] & 0xFF;
    int lc = val % 9;
    int remainder = val / 9;
    int lp = remainder % 5;
    int pb = remainder / 5;
    int dictionarySize = 0;
    // The dictionary size is stored little-endian in bytes 1–4.
    for (int i = 0; i < 4; i++) {
      dictionarySize += (properties[1 + i] & 0xFF) << (i * 8);
    }
    if (!setLcLpPb(lc, lp, pb)) {
      return false;
    }
    // A size with its top bit set wraps negative and is rejected.
    return setDictionarySize(dictionarySize);
  }
}
