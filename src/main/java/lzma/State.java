/*
 * Computes LZMA's next coder state from the current one and the kind of symbol just decoded. The
 * state is a plain int passed in and returned, so the caller holds it.
 */
package lzma;

/**
 * LZMA's coder state. States 0..6 follow a literal, 7..11 a match, a rep or a short rep.
 */
public class State {

  public static int init() {
    return 0;
  }

  public static boolean isCharState(int state) {
    return state < 7;
  }

  public static int updateChar(int state) {
    if (state < 4) {
      return 0;
    }
    // Example: 9, after a short rep, becomes 6.
    if (state < 10) {
      return state - 3;
    }
    // 10 and 11 become 4 and 5.
    return state - 6;
  }

  public static int updateMatch(int state) {
    return state < 7 ? 7 : 10;
  }

  public static int updateRep(int state) {
    return state < 7 ? 8 : 11;
  }

  public static int updateShortRep(int state) {
    return state < 7 ? 9 : 11;
  }

  /**
   * Match lengths 2, 3 and 4 pick position-slot coders 0, 1 and 2; longer ones pick coder 3.
   */
  public static int getLenToPosState(int len) {
    return Math.min(len - 2, 3);
  }
}
