/*
 * Normalizes a katakana string in two passes so that spelling variants compare alike. The first
 * pass replaces each character found in NONE_RETROSPECT with its mapped character. The second
 * walks that result and rewrites a long-vowel mark ー, or an オ, according to the character before
 * it, using RETROSPECT_2 or RETROSPECT_1. Both lookups are binary searches, so all three tables
 * must be sorted by their first column, which the static block does once at class load.
 */
package jp.syvevik.adv.common.utils.converter;

import java.util.Arrays;
import java.util.Comparator;

public final class KatakanaConverter {

    /**
     * Rows are {from, to}, and each from is one character replaced wherever it appears; for
     * example ッ becomes ツ and ヴ becomes ブ.
     */
    private static String[][] NONE_RETROSPECT = new String[][] {
            { "ァ", "ア" }, {"ィ","イ"}, {"ゥ","ウ"},
            {"ェ","エ"},{"ォ","オ"},{"ッ","ツ"},
            {"ャ","ヤ"},{"ュ","ユ"},{"ョ","ヨ"},
            {"ヮ", "ワ"},
            //カー
            {"ヵ", "カ"},
            //ケー
            {"ヶ", "ケ"},
            //オー
            {"ヲ", "オ"},
            //ジー
            {"ヂ", "ジ"},
            //ズー
            {"ヅ", "ズ"},
            //ブー
            {"ヴ", "ブ"},
    };
    /**
     * Used only when the current character is オ: the row keyed by the preceding character gives
     * the replacement, so ト followed by オ becomes トウ.
     */
    private static String[][] RETROSPECT_1 = new String[][] {
            //オー
            {"オ", "ウ"}, {"コ", "ウ"}, {"ソ", "ウ"}, {"ト", "ウ"},
            {"ノ", "ウ"}, {"ホ", "ウ"}, {"モ", "ウ"}, {"ヨ", "ウ"},{"ロ", "ウ"},
            {"ゴ", "ウ"}, {"ゾ", "ウ"}, {"ド", "ウ"}, {"ボ", "ウ"}, {"ポ", "ウ"},
    };
    /**
     * Used only when the current character is ー, keyed by the preceding character: a kana gives
     * its vowel (カー becomes カア), and a half- or full-width digit gives a hyphen (1ー becomes 1-).
     */
    private static String[][] RETROSPECT_2 = new String[][] {
            //数字ーはー
            {"0","-"},{"1","-"},{"2","-"},{"3","-"},{"4","-"},
            {"5","-"},{"6","-"},{"7","-"},{"8","-"},{"9","-"},
            {"０","-"},{"１","-"},{"２","-"},{"３","-"},{"４","-"},
            {"５","-"},{"６","-"},{"７","-"},{"８","-"},{"９","-"},

            //「アー」
            {"ア", "ア"}, {"カ", "ア"}, {"サ", "ア"}, {"タ", "ア"},
            {"ナ", "ア"}, {"ハ", "ア"}, {"マ", "ア"}, {"ヤ", "ア"},{"ラ", "ア"},{"ワ", "ア"},
            //イー
            {"イ", "イ"}, {"キ", "イ"}, {"シ", "イ"}, {"チ", "イ"},
            {"ニ", "イ"}, {"ヒ", "イ"}, {"ミ", "イ"}, {"リ", "イ"},
            //ウー
            {"ウ", "ウ"}, {"ク", "ウ"}, {"ス", "ウ"}, {"ツ", "ウ"},
            {"ヌ", "ウ"}, {"フ", "ウ"}, {"ム", "ウ"}, {"ユ", "ウ"},{"ル", "ウ"},
            //エー
            {"エ", "エ"}, {"ケ", "エ"}, {"セ", "エ"}, {"テ", "エ"},
            {"ネ", "エ"}, {"ヘ", "エ"}, {"メ", "エ"}, {"レ", "エ"},
            //オ
            {"オ", "ウ"}, {"コ", "ウ"}, {"ソ", "ウ"}, {"ト", "ウ"},
            {"ノ", "ウ"}, {"ホ", "ウ"}, {"モ", "ウ"}, {"ヨ", "ウ"},{"ロ", "ウ"},
            {"ガ", "ア"},{"ザ", "ア"},{"ダ", "ア"},{"バ", "ア"},{"パ", "ア"},
            {"ギ", "イ"},{"ジ", "イ"},{"ビ", "イ"},{"ピ", "イ"},
            {"グ", "ウ"},{"ズ", "ウ"},{"ブ", "ウ"},{"プ", "ウ"},
            {"ゲ", "エ"},{"ゼ", "エ"},{"デ", "エ"},{"ベ", "エ"},{"ペ", "エ"},
            {"ゴ", "ウ"},{"ゾ", "ウ"},{"ド", "ウ"},{"ボ", "ウ"},{"ポ", "ウ"}
    };

    /**
     * Orders rows by their first column only, which is the order the binary searches assume.
     */
    private static Comparator<String[]> SORT_COMPARATOR = new Comparator<String[]>() {
        @Override
        public int compare(String[] lhs, String[] rhs) {
            return lhs[0].compareTo(rhs[0]);
        }
    };

    static {
        // This block must stay below the table and SORT_COMPARATOR declarations, because static
        // initializers run in text order and the comparator would otherwise still be null here.
        Arrays.sort(NONE_RETROSPECT, SORT_COMPARATOR);
        Arrays.sort(RETROSPECT_1, SORT_COMPARATOR);
        Arrays.sort(RETROSPECT_2, SORT_COMPARATOR);
    }

    /**
     * Compares a table row, passed first, against the searched single-character key, passed
     * second, which is the order in which Arrays.binarySearch calls it.
     */
    private static Comparator<Object> SEARCH_COMPARATOR = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            String[] strLhs = (String[])lhs ;
            String strRhs = (String)rhs ;

            return strLhs[0].compareTo(strRhs);
        }
    };

    public static String convert(String raw) {
        // Null and empty input are returned unchanged.
        if (raw == null || raw.equals("")) return raw;

        StringBuilder sb = new StringBuilder();
        int index;
        // 非語尾伸ばし変換
        int length = raw.length();
        for (int i = 0; i < length; i++) {
            String cur = raw.substring(i,i+1);
            index = Arrays.binarySearch(NONE_RETROSPECT, cur, SEARCH_COMPARATOR);
            if (index >= 0) {
                sb.append(NONE_RETROSPECT[index][1]);
            } else {
                sb.append(cur);
            }
        }

        // Every mapped value is a single character, so the length is kept and positions line up
        // with the second pass.
        raw = sb.toString();
        sb = new StringBuilder();

        // 語尾伸ばし変換
        if (raw.length() >= 1){
            // The first character has nothing before it, so it is copied as is.
            sb.append(raw.charAt(0));
        }
        // pre holds the character the next lookup keys on: the previous output character after a
        // replacement, otherwise the previous input character, reloaded whenever pre is null.
        String pre = null;
        String cur = null;
        length = raw.length();
        for (int i = 1; i < length; i++) {
            if (pre == null) {
                pre = raw.substring(i-1,i);
            }
            cur = raw.substring(i,i+1);

            String[][] table = null;
            if (cur.equals("オ")) {
                table = RETROSPECT_1;
            } else if (cur.equals("ー")) {
                table = RETROSPECT_2;
            }

            if (table != null) {
                index = Arrays.binarySearch(table, pre, SEARCH_COMPARATOR);
                if (index >= 0) {
                    // The replacement itself becomes pre, so runs chain: コーー gives コウウ, because コ
                    // maps ー to ウ and ウ then maps the next ー to ウ. A hyphen is not a key, so 1ーー
                    // gives 1-ー.
                    sb.append(table[index][1]);
                    pre = table[index][1];
                } else {
                    // With no row for pre the mark is kept, and pre is reset so the next step keys
                    // on this raw character.
                    sb.append(cur);
                    pre = null;
                }
            } else {
                sb.append(cur);
                pre = null;
            }
        }

        return sb.toString();
    }
}
