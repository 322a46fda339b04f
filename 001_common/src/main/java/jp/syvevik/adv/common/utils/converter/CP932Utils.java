/*
 * Translates single characters and whole strings between seven CP932-specific code points and
 * their JIS counterparts, leaving every other character unchanged. The char methods hold two
 * switch tables, one the inverse of the other, and the String methods apply them character by
 * character.
 */
package jp.syvevik.adv.common.utils.converter;

public final class CP932Utils {

  // maps CP932-specific code points to their JIS counterparts
  public static final char toJis(char c) {

    // For example, 0xff5e becomes 0x301c here, and fromJis turns 0x301c back into 0xff5e.
    switch (c) {
      case (char) 0xff5e:
        c = (char) 0x301c;
        break;
      case (char) 0xff0d:
        c = (char) 0x2212;
        break;
      case (char) 0xffe0:
        c = (char) 0x00a2;
        break;
      case (char) 0xffe1:
        c = (char) 0x00a3;
        break;
      case (char) 0xffe2:
        c = (char) 0x00ac;
        break;
      case (char) 0xff3c:
        c = (char) 0x005c;
        break;
      case (char) 0x2225:
        c = (char) 0x2016;
        break;
      default:
        break;
    }

    return c;
  }

  // maps JIS code points back to their CP932-specific counterparts
  public static final char fromJis(char c) {

    // Because the JIS values are also accepted as input by toJis and left unchanged there, toJis
    // followed by fromJis is not an identity: 0x005c passes toJis untouched but becomes 0xff3c
    // here.
    switch (c) {
      case (char) 0x301c:
        c = (char) 0xff5e;
        break;
      case (char) 0x2212:
        c = (char) 0xff0d;
        break;
      case (char) 0x00a2:
        c = (char) 0xffe0;
        break;
      case (char) 0x00a3:
        c = (char) 0xffe1;
        break;
      case (char) 0x00ac:
        c = (char) 0xffe2;
        break;
      case (char) 0x005c:
        c = (char) 0xff3c;
        break;
      case (char) 0x2016:
        c = (char) 0x2225;
        break;
      default:
        break;
    }
    return c;
  }

  public static String toJis(String s) {
    // Null is returned as is, and an empty string gives an empty string.
    if (s == null) {
      return s;
    }

    // Characters are copied into an array and converted into a second array of the same length, so
    // the output always keeps the input length.
    char[] cp932 = new char[s.length()];
    s.getChars(0, s.length(), cp932, 0);

    char[] jis = new char[cp932.length];
    for (int i = 0; i < cp932.length; i++) {
      jis[i] = toJis(cp932[i]);
    }

    return new String(jis);
  }

  public static String fromJis(String s) {
    if (s == null) {
      return s;
    }

    char[] jis = new char[s.length()];
    s.getChars(0, s.length(), jis, 0);

    char[] cp932 = new char[jis.length];
    for (int i = 0; i < jis.length; i++) {
      cp932[i] = fromJis(jis[i]);
    }

    return new String(cp932);
  }

  /**
   * Prints the seven pairs, each as its JIS character followed by its CP932 counterpart.
   */
  public static void main(String[] args) {
    char[][] table =
        {{(char) 0x005c, (char) 0xff3c}, {(char) 0x301c, (char) 0xff5e}, {(char) 0x2016, (char) 0x2225},
            {(char) 0x2212, (char) 0xff0d}, {(char) 0x00a2, (char) 0xffe0}, {(char) 0x00a3, (char) 0xffe1},
            {(char) 0x00ac, (char) 0xffe2}};
    for (int i = 0; i < table.length; i++) {
      System.out.println(table[i][0] + " -> " + table[i][1]);
    }
  }

}
