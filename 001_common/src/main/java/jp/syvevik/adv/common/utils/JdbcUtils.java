package jp.syvevik.adv.common.utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import jp.syvevik.adv.common.utils.date.DateTimeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBCユーティリティクラス。<br/>
 * 
 */
public abstract class JdbcUtils {

    /**
     * 指定Result Setを閉じる。<br/>
     * 
     * @param rs rs
     */
    public static void closeQuietly(final ResultSet rs) {
        // Each closeQuietly logs a failure instead of throwing, so it can be used in a finally
        // block without hiding an earlier exception.
        if (rs == null) {
            return;
        }
        try {
            rs.close();
        } catch (SQLException ex) {
            LOGGER.warn("failed to close result set", ex);
        }
    }

    /**
     * 指定{@link Statement}を閉じる。<br/>
     * 
     * @param stmt stmt
     */
    public static void closeQuietly(final Statement stmt) {
        if (stmt == null) {
            return;
        }
        try {
            stmt.close();
        } catch (SQLException ex) {
            LOGGER.warn("failed to close statement", ex);
        }
    }

    /**
     * 指定された{@link PreparedStatement}を閉じる。<br/>
     * 
     * @param pstmt pstmt
     */
    public static void closeQuietly(final PreparedStatement pstmt) {
        if (pstmt == null) {
            return;
        }
        try {
            pstmt.close();
        } catch (SQLException ex) {
            LOGGER.warn("failed to close prepared statement", ex);
        }
    }

    /**
     * 指定{@link Connection}を閉じる。<br/>
     * 
     * @param connection connection
     */
    public static void closeQuietly(final Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException ex) {
            LOGGER.warn("failed to close connection", ex);
        }
    }

    /**
     * 文字列として取得。<br/>
     * 
     * @param rs rs 結果セット
     * @param row row 列名
     * @return 取得文字列
     * @throws SQLException throw with error cause
     */
    public static String getString(final ResultSet rs, final String row) throws SQLException {
        // row is the column label used for the lookup.
        final String r = rs.getString(row);
        // The wasNull check makes a driver's placeholder value for SQL NULL come back as null.
        return (rs.wasNull()) ? null : r;
    }

    /**
     * {@link String}を{@link Character}に変換。<br/>
     * 
     * @param rs rs
     * @param row row
     * @return 変換文字
     * @throws SQLException throw with error cause
     * @see #getString(ResultSet, String)
     */
    public static Character getStringAsChar(final ResultSet rs, final String row)
            throws SQLException {

        final String r = getString(rs, row);
        if (r == null) {
            return null;
        }
        // An empty string in the column throws StringIndexOutOfBoundsException here; only the
        // first character is kept.
        return Character.valueOf(r.charAt(0));
    }

    /**
     * {@link String}を{@link Date}に変換。<br/>
     * 
     * @param rs rs
     * @param row row
     * @param pattern パターン
     * @return 変換日付
     * @throws SQLException throw with error cause
     * @see #getString(ResultSet, String)
     */
    public static Date getStringAsDate(
            final ResultSet rs, final String row, final String pattern) throws SQLException {

        final String r = getString(rs, row);
        if (r == null) {
            return null;
        }

        // The date is parsed with DateTimeUtils using the given pattern; what happens on text that
        // does not match depends on that method.
        return DateTimeUtils.parse(pattern, r);
    }

    /**
     * {@link Integer}を取得する。<br/>
     * 
     * @param rs rs
     * @param row row
     * @return 取得整数値
     * @throws SQLException throw with error cause
     */
    public static Integer getInteger(final ResultSet rs, final String row) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is the only way to tell NULL from a real 0.
        final int r = rs.getInt(row);
        return (rs.wasNull()) ? null : Integer.valueOf(r);
    }

    /**
     * {@link BigDecimal}を取得する。<br/>
     * 
     * @param rs rs
     * @param row row
     * @return 取得double値
     * @throws SQLException throw with error cause
     */
    public static BigDecimal getDoubleAsBigDecimal(final ResultSet rs, final String row)
            throws SQLException {
        final double r = rs.getDouble(row);
        // The decimal is built from the double's shortest text form, so 0.1 becomes exactly 0.1
        // rather than the long binary expansion.
        return (rs.wasNull()) ? null : new BigDecimal(String.valueOf(r));
    }

    /**
     * {@link PreparedStatement}に、整数値を設定する。<br/>
     * 
     * @param pstmt pstmt
     * @param index index
     * @param value value
     * @throws SQLException throw with error cause
     */
    public static void setInt(
            final PreparedStatement pstmt, int index, final Integer value) throws SQLException {
        if (value == null) {
            // The SQL type passed to setNull tells the driver the column type, since there is no
            // value to infer it from.
            pstmt.setNull(index, Types.INTEGER);
            return;
        }

        pstmt.setInt(index, value.intValue());
    }

    /**
     * {@link PreparedStatement}に、文字列を設定する。<br/>
     * 
     * @param pstmt pstmt
     * @param index index
     * @param value value
     * @throws SQLException throw with error cause
     */
    public static void setString(
            final PreparedStatement pstmt, int index, final Character value) throws SQLException {
        if (value == null) {
            pstmt.setNull(index, Types.VARCHAR);
            return;
        }

        // The single character is sent as a one-character VARCHAR string.
        pstmt.setString(index, String.valueOf(value));
    }

    /**
     * {@link PreparedStatement}に、文字列を設定する。<br/>
     * 
     * @param pstmt pstmt
     * @param index index
     * @param value value
     * @throws SQLException throw with error cause
     */
    public static void setString(
            final PreparedStatement pstmt, int index, final String value) throws SQLException {
        if (value == null) {
            pstmt.setNull(index, Types.VARCHAR);
            return;
        }

        pstmt.setString(index, value);
    }

    /**
     * {@link PreparedStatement}に、日付をフォーマットして設定する。<br/>
     * 引数がnullの場合はNULLを設定。<br/>
     * 
     * @param pstmt pstmt
     * @param index index
     * @param value value
     * @param pattern pattern
     * @throws SQLException throw with error cause
     * @see DateTimeUtils
     */
    public static void setString(
            PreparedStatement pstmt, int index, final Date value, final String pattern)
    throws SQLException {
        if (value == null) {
            pstmt.setNull(index, Types.VARCHAR);
            return;
        }

        // The date is stored as text in the given pattern, so reading it back needs the same
        // pattern in getStringAsDate.
        pstmt.setString(index, DateTimeUtils.format(value, pattern));
    }

    /**
     * {@link PreparedStatement}に、doubleを設定する。<br/>
     * 
     * @param pstmt pstmt
     * @param index index
     * @param value value
     * @throws SQLException throw with error cause
     */
    public static void setDouble(
            final PreparedStatement pstmt, final int index, final BigDecimal value)
    throws SQLException {
        if (value == null) {
            pstmt.setNull(index, Types.DOUBLE);
            return;
        }

        // Converting to double can lose precision for values with many digits; setBigDecimal keeps
        // the exact value.
        pstmt.setDouble(index, value.doubleValue());
    }

    /**
     * {@link PreparedStatement}に、{@link BigDecimal}を設定する。<br/>
     * 
     * @param pstmt pstmt
     * @param index index
     * @param value value
     * @throws SQLException throw with error cause
     */
    public static void setBigDecimal(
            final PreparedStatement pstmt, final int index, final BigDecimal value)
    throws SQLException {
        if (value == null) {
            pstmt.setNull(index, Types.NUMERIC);
        } else {
            pstmt.setBigDecimal(index, value);
        }
    }

    /**
     * {@link PreparedStatement}に、timestampを設定する。<br/>
     * 引数がnullの場合はNULLを設定。<br/>
     * 
     * @param pstmt pstmt
     * @param index index
     * @param time time
     * @throws SQLException throws with causeInfo
     * @see PreparedStatement#setTimestamp(int, Timestamp)
     */
    public static void setTimestamp(
            final PreparedStatement pstmt, final int index, final Date time)
    throws SQLException {
        if (time == null) {
            pstmt.setNull(index, Types.TIMESTAMP);
            return;
        }

        // Only the milliseconds are carried over into the Timestamp.
        pstmt.setTimestamp(index, new Timestamp(time.getTime()));
    }

    /**
     * {@link PreparedStatement}に、timestampを設定する。<br/>
     * 引数がnullの場合はNULLを設定。<br/>
     * 
     * @param pstmt pstmt
     * @param index index
     * @param timestamp timestamp
     * @throws SQLException throws with causeInfo
     * @see PreparedStatement#setTimestamp(int, Timestamp)
     */
    public static void setTimestamp(
            final PreparedStatement pstmt, final int index, final Timestamp timestamp)
    throws SQLException {
        if (timestamp == null) {
            pstmt.setNull(index, Types.TIMESTAMP);
            return;
        }

        pstmt.setTimestamp(index, timestamp);
    }

    /**
     * ロガーインスタンス。<br/>
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(JdbcUtils.class);

}
