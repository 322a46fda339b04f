package jp.syvevik.adv.common.net.mail.pop3;

import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public final class Pop3Utils {
	public static String decode(String s, String transferEncoding,
			String charset) throws Exception {
		if (s == null) {
			return s;
		}

		try {
			byte[] bytes = null;

			if ("base64".equalsIgnoreCase(transferEncoding)) {
				// Base64 input is taken from the platform default encoding of s; any other
				// transfer encoding is used as raw bytes without decoding.
				bytes = Base64.decodeBase64(s.getBytes());
			} else {
				bytes = s.getBytes();
			}

			if (charset == null || "".equals(charset.trim())) {
				// A missing or blank charset falls back to the platform default charset.
				return new String(bytes);
			} else {
				return new String(bytes, charset);
			}
		} catch (Exception e) {
			// Any decoding failure, such as an unknown charset, returns the input unchanged.
			return s;
		}
	}

	public static String decode(InputStream is, String charset)
			throws Exception {
		// The stream is read to its end before the content is converted.
		byte[] bytes = IOUtils.toByteArray(is);

		if (charset == null || "".equals(charset.trim())) {
			return new String(bytes);
		} else {
			return new String(bytes, charset);
		}
	}

	public static String encodeBase64(InputStream is) throws Exception {
		byte[] buf = IOUtils.toByteArray(is);

		String s = new String(Base64.encodeBase64(buf));

		int length = s.length();
		// Encoded text is broken into lines of 72 characters; for example 150 characters give
		// lines of 72, 72 and 6, each ending in a newline.
		int max = 72;

		StringBuilder r = new StringBuilder();
		for (int start = 0; start < length; start += max) {
			int end = start + max;
			if (end > length) {
				end = length;
			}

			r.append(s.substring(start, end)).append("\n");
		}

		return r.toString();
	}

	/**
	 * Parses the string s to a integer.
	 * 
	 * @param s
	 * @return null if fail to parse
	 */
	public static Integer parseInteger(String s) {
		if (s == null) {
			return null;
		}

		try {
			return new Integer(s);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses the string s to a long.
	 * 
	 * @param s
	 * @return null if fail to parse
	 */
	public static Long parseLong(String s) {
		if (s == null) {
			return null;
		}

		try {
			return new Long(s);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses the string s to a date.
	 * 
	 * @param s
	 * @param pattern
	 * @return null if fail to parse
	 */
	public static Timestamp parseDate(String s, String pattern) {
		// English is tried before Japanese, so month and day names in either language parse; null
		// is returned if neither matches.
		Locale[] locales = new Locale[] { Locale.ENGLISH, Locale.JAPANESE };

		for (int i = 0; i < locales.length; i++) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern, locales[i]);
				Date date = sdf.parse(s);
				return new Timestamp(date.getTime());
			} catch (ParseException e) {
				continue;
			}
		}

		return null;
	}

	/**
	 * Parses the string s to a timestamp.
	 * 
	 * @param s
	 *            It must have the form of yyyy-mm-dd hh:mm:ss.[fraction], the
	 *            fraction parameter can be omitted
	 * @return null if fail to parse
	 */
	public static Timestamp parseTimestamp(String s) {
		try {
			return Timestamp.valueOf(s);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
