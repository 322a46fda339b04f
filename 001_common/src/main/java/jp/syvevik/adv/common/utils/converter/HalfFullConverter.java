/*
 * Converts text between half-width and full-width forms for ASCII-range Latin characters and for
 * katakana with its punctuation. Latin characters shift by the fixed offset 0xFEE0, with the space
 * handled on its own; kana go through two lookup tables. The two-character table, a base kana
 * followed by a voiced or semi-voiced mark, is checked before the one-character table. toFullWidth
 * and toHalfWidth chain the Latin and kana steps on a whole string.
 */
package jp.syvevik.adv.common.utils.converter;

public final class HalfFullConverter {

  /**
   * Pairs of half-width and full-width forms, scanned linearly in both directions; a character
   * matching no row is copied unchanged.
   */
  private static final char[][] KANA_HAN_ZEN_1 =
      {{'ｱ', 'ア'}, {'ｲ', 'イ'}, {'ｳ', 'ウ'}, {'ｴ', 'エ'}, {'ｵ', 'オ'}, {'ｶ', 'カ'}, {'ｷ', 'キ'}, {'ｸ', 'ク'}, {'ｹ', 'ケ'},
          {'ｺ', 'コ'}, {'ｻ', 'サ'}, {'ｼ', 'シ'}, {'ｽ', 'ス'}, {'ｾ', 'セ'}, {'ｿ', 'ソ'}, {'ﾀ', 'タ'}, {'ﾁ', 'チ'}, {'ﾂ', 'ツ'},
          {'ﾃ', 'テ'}, {'ﾄ', 'ト'}, {'ﾅ', 'ナ'}, {'ﾆ', 'ニ'}, {'ﾇ', 'ヌ'}, {'ﾈ', 'ネ'}, {'ﾉ', 'ノ'}, {'ﾊ', 'ハ'}, {'ﾋ', 'ヒ'},
          {'ﾌ', 'フ'}, {'ﾍ', 'ヘ'}, {'ﾎ', 'ホ'}, {'ﾏ', 'マ'}, {'ﾐ', 'ミ'}, {'ﾑ', 'ム'}, {'ﾒ', 'メ'}, {'ﾓ', 'モ'}, {'ﾔ', 'ヤ'},
          {'ﾕ', 'ユ'}, {'ﾖ', 'ヨ'}, {'ﾗ', 'ラ'}, {'ﾘ', 'リ'}, {'ﾙ', 'ル'}, {'ﾚ', 'レ'}, {'ﾛ', 'ロ'}, {'ﾜ', 'ワ'}, {'ｦ', 'ヲ'},
          {'ﾝ', 'ン'}, {'ｧ', 'ァ'}, {'ｨ', 'ィ'}, {'ｩ', 'ゥ'}, {'ｪ', 'ェ'}, {'ｫ', 'ォ'}, {'ｬ', 'ャ'}, {'ｭ', 'ュ'}, {'ｮ', 'ョ'},
          {'ｯ', 'ッ'}, {'｡', '。'}, {'｢', '「'}, {'｣', '」'}, {'､', '、'}, {'･', '・'}, {'ｰ', 'ー'}};

  // half-width kana followed by a (semi-)voiced sound mark, and the full-width result
  private static final char[][] KANA_HAN_ZEN_2 =
      {{'ｶ', 'ﾞ', 'ガ'}, {'ｷ', 'ﾞ', 'ギ'}, {'ｸ', 'ﾞ', 'グ'}, {'ｹ', 'ﾞ', 'ゲ'}, {'ｺ', 'ﾞ', 'ゴ'},
          {'ｻ', 'ﾞ', 'ザ'}, {'ｼ', 'ﾞ', 'ジ'}, {'ｽ', 'ﾞ', 'ズ'}, {'ｾ', 'ﾞ', 'ゼ'}, {'ｿ', 'ﾞ', 'ゾ'}, {'ﾀ', 'ﾞ', 'ダ'},
          {'ﾁ', 'ﾞ', 'ヂ'}, {'ﾂ', 'ﾞ', 'ヅ'}, {'ﾃ', 'ﾞ', 'デ'}, {'ﾄ', 'ﾞ', 'ド'}, {'ﾊ', 'ﾞ', 'バ'}, {'ﾋ', 'ﾞ', 'ビ'},
          {'ﾌ', 'ﾞ', 'ブ'}, {'ﾍ', 'ﾞ', 'ベ'}, {'ﾎ', 'ﾞ', 'ボ'}, {'ﾊ', 'ﾟ', 'パ'}, {'ﾋ', 'ﾟ', 'ピ'}, {'ﾌ', 'ﾟ', 'プ'},
          {'ﾍ', 'ﾟ', 'ペ'}, {'ﾎ', 'ﾟ', 'ポ'}, {'ｳ', 'ﾞ', 'ヴ'}};

  public static String toFullWidth(String s) {
    return toFullWidthKana(toFullWidthLatin(s));
  }

  public static String toHalfWidth(String s) {
    return toHalfWidthKana(toHalfWidthLatin(s));
  }

  public static char toFullWidthLatin(char c) {
    if (c == ' ') {
      // The space is special-cased to the ideographic space 0x3000, because 0x20 plus 0xFEE0 would
      // give 0xFF00 rather than a full-width space.
      return (char) 0x3000;
    } else if (c >= 0x0021 && c <= 0x007E) {
      // Covers every printable ASCII character from '!' to '~': for example, 'A' at 0x41 becomes
      // 0xFF21.
      return c += 0xFEE0;
    } else {
      return c;
    }
  }

  public static String toFullWidthLatin(String src) {
    if (src == null) {
      return src;
    }

    StringBuilder r = new StringBuilder();
    for (int i = 0, length = src.length(); i < length; i++) {
      r.append(toFullWidthLatin(src.charAt(i)));
    }
    return r.toString();
  }

  public static char toHalfWidthLatin(char c) {
    // The inverse of the full-width mapping: 0xFF01 minus 0xFEE0 gives 0x21, and 0xFF5E gives
    // 0x7E.
    if (c == (char) 0x3000) {
      return ' ';
    } else if (c >= 0xFF01 && c <= 0xFF5E) {
      return c -= 0xFEE0;
    } else {
      return c;
    }
  }

  public static String toHalfWidthLatin(String src) {
    if (src == null) {
      return src;
    }

    StringBuilder r = new StringBuilder();
    for (int i = 0, len = src.length(); i < len; i++) {
      r.append(toHalfWidthLatin(src.charAt(i)));
    }
    return r.toString();
  }

  public static String toFullWidthKana(String src) {
    if (src == null) {
      return src;
    }

    StringBuilder r = new StringBuilder();
    for (int i = 0, length = src.length(); i < length; i++) {
      char c = src.charAt(i);
      boolean converted = false;
      // Checking pairs first makes a base kana followed by its voiced mark become one voiced kana,
      // not a plain kana plus a leftover mark. The i < length - 1 check stops a trailing base kana
      // from reading past the end.
      for (int j = 0; j < KANA_HAN_ZEN_2.length; j++) {
        if (c == KANA_HAN_ZEN_2[j][0] && i < length - 1 && src.charAt(i + 1) == KANA_HAN_ZEN_2[j][1]) {
          r.append(KANA_HAN_ZEN_2[j][2]);
          converted = true;
          // Skips the mark just consumed, so the outer loop resumes after the pair.
          i++;
          break;
        }
      }
      if (!converted) {
        // A mark without a matching base kana has no row in either table and is copied unchanged.
        for (int j = 0; j < KANA_HAN_ZEN_1.length; j++) {
          if (c == KANA_HAN_ZEN_1[j][0]) {
            r.append(KANA_HAN_ZEN_1[j][1]);
            converted = true;
            break;
          }
        }
        if (!converted) {
          r.append(c);
        }
      }
    }
    return r.toString();
  }

  public static String toHalfWidthKana(String src) {
    if (src == null) {
      return src;
    }

    StringBuilder r = new StringBuilder();
    for (int i = 0, length = src.length(); i < length; i++) {
      char c = src.charAt(i);
      boolean converted = false;
      for (int j = 0; j < KANA_HAN_ZEN_2.length; j++) {
        // One full-width voiced kana becomes two half-width characters, so the output can be
        // longer than the input.
        if (c == KANA_HAN_ZEN_2[j][2]) {
          r.append(KANA_HAN_ZEN_2[j][0]);
          r.append(KANA_HAN_ZEN_2[j][1]);
          converted = true;
          break;
        }
      }
      if (!converted) {
        for (int j = 0; j < KANA_HAN_ZEN_1.length; j++) {
          if (c == KANA_HAN_ZEN_1[j][1]) {
            r.append(KANA_HAN_ZEN_1[j][0]);
            converted = true;
            break;
          }
        }
        if (!converted) {
          r.append(c);
        }
      }
    }
    return r.toString();
  }

}
