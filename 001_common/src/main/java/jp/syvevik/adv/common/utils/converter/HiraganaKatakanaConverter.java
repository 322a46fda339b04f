/*
 * Converts between hiragana and katakana by the fixed offset 0x60 between the two Unicode blocks,
 * leaving all other characters unchanged.
 */
package jp.syvevik.adv.common.utils.converter;

public final class HiraganaKatakanaConverter {

  public static char toHiragana(char c) {
    // Maps the range 0x30A1 to 0x30F3 onto 0x3041 to 0x3093; katakana code points above 0x30F3
    // pass through unchanged.
    if (c >= 0x30A1 && c <= 0x30F3) {
      return (char) (c - 0x0060);
    } else {
      return c;
    }
  }

  public static String toHiragana(String src) {
    if (src == null) {
      return src;
    }

    StringBuilder r = new StringBuilder();
    for (int i = 0, length = src.length(); i < length; i++) {
      r.append(toHiragana(src.charAt(i)));
    }
    return r.toString();
  }

  public static char toKatakana(char c) {
    // The exact inverse of toHiragana, so 0x3041 becomes 0x30A1.
    if (c >= 0x3041 && c <= 0x3093) {
      return (char) (c + 0x0060);
    } else {
      return c;
    }
  }

  public static String toKatakana(String src) {
    if (src == null) {
      return src;
    }

    StringBuilder r = new StringBuilder();
    for (int i = 0, length = src.length(); i < length; i++) {
      r.append(toKatakana(src.charAt(i)));
    }
    return r.toString();
  }

}
