/*
 * Converts between small and large kana by looking up each character in a fixed list of pairs.
 * toBig reads the list left to right and toLittle right to left. Characters without a pair pass
 * through, and null is returned as null.
 */
package jp.syvevik.adv.common.utils.converter;

public final class LittleBigConverter {

    /**
     * Pairs are {small, large}, and the scan stops at the first match. The last pair is a
     * half-width one.
     */
    private static final char[][] LITTLE_BIG = new char[][] {
        {'ァ', 'ア'},
        {'ィ', 'イ'},
        {'ゥ', 'ウ'},
        {'ェ', 'エ'},
        {'ォ', 'オ'},
        {'ッ', 'ツ'},
        {'ャ', 'ヤ'},
        {'ュ', 'ユ'},
        {'ョ', 'ヨ'},
        {'ヮ', 'ワ'},
        {'ヵ', 'カ'},
        {'ヶ', 'ケ'},
        {'ｭ', 'ﾕ'},
    } ;

    /**
     * 小カナを大カナに変更する。
     *
     * @param src 対象文字列
     * @return 変換結果
     */
    public static String toBig(String src){
        if(src == null)
            return src ;

        StringBuilder r = new StringBuilder() ;
        for(int i = 0, z = src.length(); i < z; i++){
            char c = src.charAt(i) ;

            boolean converted = false ;
            // This is a linear scan over the pairs; for example ッキョ becomes ツキヨ.
            for(int j = 0; j < LITTLE_BIG.length; j++){
                if(c == LITTLE_BIG[j][0]){
                    r.append(LITTLE_BIG[j][1]) ;
                    converted = true ;
                    break ;
                }
            }

            if(!converted){
                r.append(c) ;
            }
        }
        return r.toString() ;
    }

    /**
     * 大カナを小カナに変更する。
     *
     * @param src 対象文字列
     * @return 変換結果
     */
    public static String toLittle(String src){
        if(src == null)
            return src ;

        StringBuilder r = new StringBuilder() ;
        for(int i = 0, z = src.length(); i < z; i++){
            char c = src.charAt(i) ;

            boolean converted = false ;
            for(int j = 0; j < LITTLE_BIG.length; j++){
                // Matches on the large column, so every large kana in the list is shrunk; for
                // example カ becomes ヵ.
                if(c == LITTLE_BIG[j][1]){
                    r.append(LITTLE_BIG[j][0]) ;
                    converted = true ;
                    break ;
                }
            }

            if(!converted){
                r.append(c) ;
            }
        }
        return r.toString() ;
    }
}
