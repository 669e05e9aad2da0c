/*
 * putByte is the only writer and advances pos. flush sends the bytes from streamPos to pos, wraps
 * pos to 0 once it has reached windowSize, and moves streamPos up to pos. getByte and copyBlock
 * index back from pos, adding windowSize when the index falls below 0. create must come before the
 * first put, and setStream before the first flush.
 */
package codec.compression.lz;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The dictionary: a circular window over the last decoded bytes. What it holds is written to the
 * stream each time the window fills and on flush.
 */
public class OutWindow {
  byte[] buffer;
  int windowSize;
  /**
   * The next byte goes to pos; the bytes from streamPos up to pos are not written yet.
   */
  int pos;
  int streamPos;
  OutputStream stream;

  public void create(int windowSize) {
    if (buffer == null || this.windowSize != windowSize) {
      buffer = new byte[windowSize];
    }
    this.windowSize = windowSize;
    pos = 0;
    streamPos = 0;
  }

  /**
   * A solid stream keeps the window of the stream before it.
   */
  public void init(boolean solid) {
    if (!solid) {
      pos = 0;
      streamPos = 0;
    }
  }

  public void setStream(OutputStream stream) {
    this.stream = stream;
  }

  public void releaseStream() {
    stream = null;
  }

  public void flush() throws IOException {
    if (pos > streamPos) {
      stream.write(buffer, streamPos, pos - streamPos);
    }
    if (pos >= windowSize) {
      pos = 0;
    }
    streamPos = pos;
  }

  public void putByte(byte b) throws IOException {
    buffer[pos++] = b;
    if (pos >= windowSize) {
      flush();
    }
  }

  /**
   * Distance 0 is the last byte put.
   */
  public byte getByte(int distance) {
    // Example: with windowSize 8, pos 1 and distance 3, the index is 1-3-1 = -3, which wraps to 5.
    int i = pos - distance - 1;
    if (i < 0) {
      i += windowSize;
    }
    return buffer[i];
  }

  /**
   * Repeats len bytes from distance back; the copy may overlap what it writes.
   */
  public void copyBlock(int distance, int len) throws IOException {
    int from = pos - distance - 1;
    if (from < 0) {
      from += windowSize;
    }
    for (; len > 0; len--) {
      // The source wraps on its own, because it can reach the buffer's end while the writes have
      // already restarted at 0.
      if (from >= windowSize) {
        from = 0;
      }
      putByte(buffer[from++]);
    }
  }
}
