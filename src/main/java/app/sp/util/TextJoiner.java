/*
 * Small string helpers: joining tokens with a separator, and converting a CharSequence to a
 * String, optionally trimmed, with null passed through as null.
 */
package app.sp.util;

public final class TextJoiner {

	/**
	 * The separator goes only between tokens, and each token is appended as String.valueOf renders
	 * it: join(", ", 1, null, "a") gives "1, null, a", and no tokens gives "".
	 */
	public static String join(CharSequence separator, Object...tokens) {
		StringBuilder s = new StringBuilder();
		final int n = tokens.length;
		for (int i = 0; i < n; i ++) {
			if (i > 0) {
				s.append(separator);
			}
			s.append(tokens[i]);
		}
		return s.toString();
	}

	public static String joinWithSpaces(Object...tokens) {
		return join(" ", tokens);
	}

	public static String joinWithChar(char separator, Object...tokens) {
		return join(Character.toString(separator), tokens);
	}

	public static String toTrimmedString(CharSequence s, boolean trim) {
		if (s == null) return null;
		return (trim) ? s.toString().trim() : s.toString();
	}

	public static String toPlainString(CharSequence s) {
		return toTrimmedString(s, false);
	}

}
