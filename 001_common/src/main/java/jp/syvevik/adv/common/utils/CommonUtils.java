package jp.syvevik.adv.common.utils;

/**
 * 一般ユーティリティクラス。<br/>
 * 
 */
public abstract class CommonUtils {

    /**
     * {@link String}を{@link Integer}に変換。<br/>
     * 
     * @param value 変換対象文字列値
     * @param defaultValue 失敗時のデフォルト値
     * @return 変換結果の数値、このメソッドの仕様として、失敗することがない。代わりに<br/>
     *         {@code defaultValue}が返される
     * @see #parseLong(String, Long)
     */
    public static Integer parseInt(String value, Integer defaultValue) {
        try {
            // Null, blank, non-numeric and out-of-range text such as "2147483648" all fall through
            // to defaultValue.
            return Integer.valueOf(value);
        } catch (Exception e) {
            // Any exception is caught here, so a failed parse cannot be told apart from input that
            // equals defaultValue.
            return defaultValue;
        }
    }

    /**
     * {@link String}を{@link Long}に変換。<br/>
     * 
     * @param value 変換対象文字列値
     * @param defaultValue 失敗時のデフォルト値
     * @return 変換結果の数値、このメソッドの仕様として、失敗することがない。代わりに<br/>
     *         {@code defaultValue}が返される
     * @see #parseInt(String, Integer)
     */
    public static Long parseLong(String value, Long defaultValue) {
        try {
            // Surrounding spaces are not trimmed, so " 1" gives defaultValue.
            return Long.valueOf(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * {@link String#split(String)}の薄いラッパー。
     * 
     * @param s s
     * @param regex regex
     * @return {@link String#split(String)}の結果、nullを指定された場合は、NPEの代わりにnullを返す
     */
    public static final String[] split(final String s, final String regex) {
        // Only s is checked; a null regex is passed on to String.split.
        if (s == null) {
            return null;
        }
        // String.split drops trailing empty strings, so split("a,,", ",") gives ["a"].
        return s.split(regex);
    }

    /**
     * 指定された{@code s}を、指定の{@code separator}ごとに連結。<br/>
     * 
     * @param s s
     * @param separator separator
     * @return 連結結果、nullを指定された場合は、NPEの代わりにnullを返す
     */
    public static final String join(final String[] s, final String separator) {
        if (s == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        // A separator goes only between elements, so ["a","b"] joined with "-" gives "a-b". A null
        // element is appended as "null", and an empty array gives "".
        for (int i = 0; i < s.length; i++) {
            sb.append(s[i]);
            if (i < s.length - 1) {
                // A null separator is treated as "", so the elements are joined with nothing
                // between them.
                sb.append((separator == null) ? "" : separator);
            }
        }
        return sb.toString();
    }

    /**
     * 文字列の左右に指定文字が存在していたら削除。
     * <p>
     * <b>注：</b> {@code StringUtils#trim(String)} は前後の空白をトリムするだけである。<br/>
     * このメソッドは任意の指定文字をトリムできる。
     * </p>
     * 
     * @param src src
     * @param padding padding
     * @return "src"で渡された元文字、もし"src"がnullの場合は、NPEではなく、nullを返している
     */
    public static String trim(final String src, final char padding) {
        // The left trim runs first, and a null input stays null through both steps.
        return rightTrim(leftTrim(src, padding), padding);
    }

    /**
     * 文字列の左右に指定文字が存在していたら削除し、空になった場合はnullを返す。<br/>
     * 
     * @param src src
     * @param padding padding
     * @return 削除後の文字列、"src"がnullまたは削除後に空の場合はnull
     * @see #trim(String, char)
     */
    public static String trimToNull(final String src, final char padding) {
        final String r = trim(src, padding);
        // A string made only of padding, such as "xxx" with 'x', trims to "" and so gives null.
        return (r == null || r.equals("")) ? null : r;
    }

    /**
     * 文字列の左(先頭)に指定文字が存在していたら削除。
     * <p>
     * <b>注：</b> {@code StringUtils#trim(String)} は前後の空白をトリムするだけである。<br/>
     * このメソッドは任意の指定文字をトリムできる。
     * </p>
     * 
     * @param src src
     * @param padding padding
     * @return "src"で渡された元文字、もし"src"がnullの場合は、NPEではなく、nullを返している
     */
    public static String leftTrim(final String src, final char padding) {
        if (src == null) {
            return null;
        }
        int index = 0;
        final int length = src.length();
        // index ends at the first character that is not padding, or at length if every character
        // is padding.
        while (index < length && (src.charAt(index) == padding)) {
            index++;
        }

        // Every character was padding, or src was empty.
        if (index >= src.length()) {
            return "";
        }
        return src.substring(index);
    }

    /**
     * 文字列の右（後ろ）に指定文字が存在していたら削除。
     * <p>
     * <b>注：</b> {@code StringUtils#trim(String)} は前後の空白をトリムするだけである。<br/>
     * このメソッドは任意の指定文字をトリムできる。
     * </p>
     * 
     * @param src src
     * @param padding padding
     * @return "src"で渡された元文字、もし"src"がnullの場合は、NPEではなく、nullを返している
     */
    public static String rightTrim(final String src, final char padding) {
        if (src == null) {
            return null;
        }
        int index = src.length() - 1;
        // The scan goes from the end toward the start; "ab00" with '0' stops at index 1 and gives
        // "ab".
        while (index >= 0 && (src.charAt(index) == padding)) {
            index--;
        }
        if (index < 0) {
            return "";
        }
        // index is the last kept character, so the end of the substring is index + 1.
        return src.substring(0, index + 1);
    }

    /**
     * 数字を、指定の桁数になるまで指定の文字を左(先頭)に付加して文字列にする。<br/>
     * 
     * @param src src
     * @param length src付加後のサイズ
     * @param padding padding
     * @return src付加後のこの文字列
     */
    public static final String leftAppend(int src, int length, char padding) {
        // A negative number keeps its minus sign inside the text, so -5 with length 3 and '0'
        // gives "0-5".
        return leftAppend(String.valueOf(src), length, padding);
    }

    /**
     * 文字列を、指定の桁数になるまで指定の文字を左(先頭)に付加して文字列にする。<br/>
     * (nullは空文字として扱う)<br/>
     * 
     * @param src src
     * @param length srcの付加後の文字列のsize
     * @param padding padding
     * @return src付加後のこの文字列
     */
    public static final String leftAppend(String src, int length, char padding) {

        // Longer input is rejected rather than cut, so leftAppend("123", 2, '0') throws.
        if (src != null && src.length() > length) {
            throw new IllegalArgumentException("invalid parameter, src: " + src + ", length: " + length);
        }

        src = (src == null) ? "" : src;
        final StringBuilder sb = new StringBuilder(length);
        // The number of padding characters is length minus src.length(); "7" with length 3 and '0'
        // gives "007".
        for (int i = src.length(); i < length; i++) {
            sb.append(padding);
        }
        sb.append(src);
        return sb.toString();
    }

    /**
     * 数字を、指定の桁数になるまで指定の文字を右(末端)に付加して文字列にする。<br/>
     * 
     * @param src src
     * @param length src付加後の文字列のsize
     * @param padding padding
     * @return src付加後のこの文字列
     */
    public static final String rightAppend(int src, int length, char padding) {
        return rightAppend(String.valueOf(src), length, padding);
    }

    /**
     * 文字列を、指定の桁数になるまで指定の文字を右(末端)に付加して文字列にする(nullは空文字として扱う)。<br/>
     * 
     * @param src src
     * @param length src付加後の文字列のsize
     * @param padding padding
     * @return src付加後のこの文字列
     */
    public static final String rightAppend(String src, int length, char padding) {

        // src longer than length is rejected, matching leftAppend.
        if (src != null && src.length() > length) {
            throw new IllegalArgumentException(
                    "invalid parameter, src's length: " + src + ", length: " + length);
        }

        src = (src == null) ? "" : src;
        final StringBuilder sb = new StringBuilder(length);
        sb.append(src);
        // The padding goes after src; "ab" with length 4 and '_' gives "ab__".
        for (int i = src.length(); i < length; i++) {
            sb.append(padding);

        }
        return sb.toString();
    }
}
