package com.dravilio.net;

/**
 * The wire protocol: text lines over TCP, fields separated by spaces, the first field naming the
 * message.
 *
 * <p>Client to server:
 * <pre>
 * HELLO version name                            protocol version and player name
 * IN seq mx mz yaw pitch flags slot drops       one input command
 * SAY text                                      one chat line
 * PONG token                                    echo of a ping
 * PING token                                    ping
 * </pre>
 */
public final class Wire {

	/** The protocol version. */
	public static final int VERSION = 1;

	public static final int DEFAULT_PORT = 7777;

	/** The longest name kept by {@link #cleanName}. */
	public static final int MAX_NAME = 16;

	/** The longest chat line kept by {@link #cleanChat}. */
	public static final int MAX_CHAT = 120;

	/** The longest allowed line. */
	public static final int MAX_LINE = 512;

	private Wire() {
	}

	/**
	 * Appends a float as a signed fixed-point number with three decimal places; a non-finite value is
	 * written as zero.
	 */
	public static StringBuilder fixed(StringBuilder sb, float v) {
		if (!Float.isFinite(v)) v = 0f; // never send NaN or infinity
		long scaled = Math.round((double) v * 1000.0);
		// The sign is written separately so both parts come from a non-negative value; e.g. -0.05
		// gives scaled 50 and "-0.050". A value rounding to zero, such as -0.0004, prints as
		// "0.000".
		if (scaled < 0) {
			sb.append('-');
			scaled = -scaled;
		}
		sb.append(scaled / 1000).append('.');
		long frac = scaled % 1000;
		// Pad the fraction to three digits, so 3.007 has frac 7 and prints as 3.007, not 3.7.
		if (frac < 100) sb.append('0');
		if (frac < 10) sb.append('0');
		return sb.append(frac);
	}

	/**
	 * Reduces a raw name to ASCII A-Z, 0-9, hyphen and underscore, folded to upper case, at most
	 * {@link #MAX_NAME} characters. Anything left empty is {@code null}.
	 */
	public static String cleanName(String raw) {
		if (raw == null) return null;
		StringBuilder sb = new StringBuilder(MAX_NAME);
		for (int i = 0; i < raw.length() && sb.length() < MAX_NAME; i++) {
			// Upper-casing happens before the test, so lower-case letters are kept as capitals;
			// e.g. " ab c!d" gives "ABCD". The limit counts kept characters, not raw ones.
			char c = Character.toUpperCase(raw.charAt(i));
			if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') sb.append(c);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/** Like {@link #cleanName} for chat lines: printable ASCII, single spaces, at most {@link #MAX_CHAT}. */
	public static String cleanChat(String raw) {
		if (raw == null) return null;
		StringBuilder sb = new StringBuilder(Math.min(raw.length(), MAX_CHAT));
		boolean space = true; // a leading run of separators is dropped outright
		for (int i = 0; i < raw.length() && sb.length() < MAX_CHAT; i++) {
			char c = raw.charAt(i);
			// Runs of spaces and tabs collapse to one space. Other control and non-ASCII
			// characters are dropped without separating their neighbours, so "\t hi   there "
			// gives "hi there".
			if (c == ' ' || c == '\t') {
				if (!space) { sb.append(' '); space = true; }
			} else if (c > 0x20 && c < 0x7F) {
				sb.append(c); space = false;
			}
		}
		while (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') sb.setLength(sb.length() - 1);
		// A trailing separator, including one kept just as the limit was reached, is trimmed
		// before the empty check.
		return sb.length() == 0 ? null : sb.toString();
	}

	/** A space-separated field cursor over one line; a stand-in for {@code split(" ")}. */
	public static final class Tokens {
		private String line = "";
		private int pos, start, end;

		public Tokens reset(String s) {
			line = s;
			pos = start = end = 0;
			return this;
		}

		/** Advances to the next field; returns whether one was left. */
		public boolean next() {
			// Only ' ' separates fields; a tab stays inside one.
			int n = line.length();
			while (pos < n && line.charAt(pos) == ' ') pos++;
			if (pos >= n) {
				// On exhaustion the field is empty, so string() gives "" and is() fails for any
				// non-empty keyword.
				start = end = n;
				return false;
			}
			start = pos;
			while (pos < n && line.charAt(pos) != ' ') pos++;
			end = pos;
			return true;
		}

		public boolean is(String keyword) {
			// Compares in place without building a substring.
			return end - start == keyword.length() && line.regionMatches(start, keyword, 0, keyword.length());
		}

		public String string() {
			return line.substring(start, end);
		}

		/** Everything after the current field, trimmed, for free-text tails such as chat. */
		public String rest() {
			// Before any next(), this is the whole line, trimmed.
			return line.substring(Math.min(end, line.length())).trim();
		}

		/** Bounded parse: only an optionally signed run of digits, within int range; otherwise 0. */
		public int nextInt() {
			// The field is consumed even when it fails to parse, so later fields keep their
			// places.
			if (!next()) return 0;
			int i = start;
			boolean neg = false;
			if (i < end && (line.charAt(i) == '-' || line.charAt(i) == '+')) {
				neg = line.charAt(i) == '-';
				i++;
			}
			long v = 0;
			for (; i < end; i++) {
				char c = line.charAt(i);
				if (c < '0' || c > '9') return 0;
				v = v * 10 + (c - '0');
				// The magnitude is capped at Integer.MAX_VALUE, so -2147483648 reads as 0. A bare
				// sign also reads as 0.
				if (v > Integer.MAX_VALUE) return 0;
			}
			return (int) (neg ? -v : v);
		}

		public boolean nextBool() {
			// Any non-zero number is true. An unparseable or missing field is false.
			return nextInt() != 0;
		}

		/** Bounded parse: an optionally signed decimal with at most one point, never an exponent; otherwise 0. */
		public float nextFloat() {
			if (!next()) return 0f;
			int i = start;
			boolean neg = false;
			if (i < end && (line.charAt(i) == '-' || line.charAt(i) == '+')) {
				neg = line.charAt(i) == '-';
				i++;
			}
			// scale holds the place value of the next fraction digit, so "12.34" adds 0.3 then
			// 0.04 to 12. A bare "." and "1." are accepted.
			double v = 0, scale = 0;
			for (; i < end; i++) {
				char c = line.charAt(i);
				if (c == '.') {
					if (scale != 0) return 0f;
					scale = 1;
				} else if (c < '0' || c > '9') return 0f;
				else if (scale == 0) v = v * 10 + (c - '0');
				else v += (c - '0') * (scale *= 0.1);
			}
			float f = (float) (neg ? -v : v);
			// A value beyond float range, e.g. from a long run of digits, becomes 0 rather than
			// infinity.
			return Float.isFinite(f) ? f : 0f;
		}

		public String nextString() {
			return next() ? string() : "";
		}
	}
}
