/*
 * Parses a JSON string into plain Java values by recursive descent over one string with a single
 * shared cursor `pos`. `parse` skips whitespace, reads exactly one value and requires the input to
 * end there. `value` dispatches on the first character to `object`, `array`, `string`, `expect` or
 * `number`, each of which advances the cursor past what it consumed. Objects become
 * insertion-ordered maps, arrays lists, numbers always `Double` and `null` a Java null. The static
 * accessors read that tree and turn a wrong type or a missing map into null or a fallback instead
 * of throwing.
 */
package com.fentador.guanji;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader.
 */
final class WidgetJson {
	private final String source;
	/**
	 * Each reader starts with pos on the first character of its construct and leaves it just past
	 * the last one; err reports the value pos has when it is called.
	 */
	private int pos;

	private WidgetJson(String source) {
		this.source = source;
	}

	public static Object parse(String source) {
		if (source == null) {
			throw new IllegalArgumentException("null json");
		}
		WidgetJson parser = new WidgetJson(source);
		parser.ws();
		Object value = parser.value();
		parser.ws();
		// Only one top-level value is allowed, so "1 2" fails with "trailing" at 2.
		if (parser.pos != parser.source.length()) {
			throw parser.err("trailing");
		}
		return value;
	}

	/**
	 * obj and arr return null on a type mismatch instead of throwing, and str/num/bool accept a
	 * null map, so lookups can be chained without checks.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> obj(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	@SuppressWarnings("unchecked")
	public static List<Object> arr(Object value) {
		return value instanceof List ? (List<Object>) value : null;
	}

	public static String str(Map<String, Object> map, String key, String fallback) {
		Object value = map == null ? null : map.get(key);
		return value instanceof String ? (String)value : fallback;
	}

	public static double num(Map<String, Object> map, String key, double fallback) {
		Object value = map == null ? null : map.get(key);
		// Only Double matches because number() produces nothing else; a JSON 3 arrives as 3.0.
		return value instanceof Double ? (Double)value : fallback;
	}

	public static boolean bool(Map<String, Object> map, String key, boolean fallback) {
		Object value = map == null ? null : map.get(key);
		return value instanceof Boolean ? (Boolean)value : fallback;
	}

	private Object value() {
		if (pos >= source.length()) {
			throw err("eof");
		}
		switch (source.charAt(pos)) {
			case '{':
				return object();
			case '[':
				return array();
			case '"':
				return string();
			case 't':
				expect("true");
				return Boolean.TRUE;
			case 'f':
				expect("false");
				return Boolean.FALSE;
			case 'n':
				expect("null");
				return null;
			// Any unlisted first character falls through to number(), which rejects it with
			// "value" when no numeric character is consumed.
			default:
				return number();
		}
	}

	private Map<String, Object> object() {
		Map<String, Object> result = new LinkedHashMap<>();
		// Callers only enter here with pos on '{'.
		pos++;
		ws();
		if (pos < source.length() && source.charAt(pos) == '}') {
			pos++;
			return result;
		}
		while (true) {
			ws();
			// After a comma, a closing '}' fails this check, so a trailing comma such as {"a":1,}
			// is rejected.
			if (pos >= source.length() || source.charAt(pos) != '"') {
				throw err("key");
			}
			String key = string();
			ws();
			if (pos >= source.length() || source.charAt(pos) != ':') {
				throw err("colon");
			}
			pos++;
			ws();
			// A duplicate key replaces the earlier value but keeps the earlier key's position in
			// the LinkedHashMap.
			result.put(key, value());
			ws();
			if (pos >= source.length()) {
				throw err("eof");
			}
			// pos has already moved past the separator, so a "comma" error reports the position
			// after the offending character.
			char next = source.charAt(pos++);
			if (next == '}') {
				return result;
			}
			if (next != ',') {
				throw err("comma");
			}
		}
	}

	private List<Object> array() {
		ArrayList<Object> result = new ArrayList<>();
		pos++;
		ws();
		if (pos < source.length() && source.charAt(pos) == ']') {
			pos++;
			return result;
		}
		while (true) {
			ws();
			// In "[1,]" the value call sees ']', falls through to number() and fails with "value".
			result.add(value());
			ws();
			if (pos >= source.length()) {
				throw err("eof");
			}
			char next = source.charAt(pos++);
			if (next == ']') {
				return result;
			}
			if (next != ',') {
				throw err("comma");
			}
		}
	}

	private String string() {
		StringBuilder result = new StringBuilder();
		// Skips the opening quote; callers only arrive with pos on '"'.
		pos++;
		while (pos < source.length()) {
			char ch = source.charAt(pos++);
			if (ch == '"') {
				return result.toString();
			}
			if (ch != '\\') {
				result.append(ch);
				continue;
			}
			if (pos >= source.length()) {
				throw err("escape");
			}
			char esc = source.charAt(pos++);
			switch (esc) {
				case '"':
				case '\\':
				case '/':
					result.append(esc);
					break;
				case 'b':
					result.append('\b');
					break;
				case 'f':
					result.append('\f');
					break;
				case 'n':
					result.append('\n');
					break;
				case 'r':
					result.append('\r');
					break;
				case 't':
					result.append('\t');
					break;
				case 'u':
					if (pos + 4 > source.length()) {
						throw err("unicode");
					}
					// Exactly four hex digits become one UTF-16 char; bad digits throw
					// NumberFormatException, which is itself an IllegalArgumentException.
					result.append((char)Integer.parseInt(source.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default:
					throw err("escape");
			}
		}
		// Reached only when the input ends before a closing quote.
		throw err("unterminated string");
	}

	private Double number() {
		int start = pos;
		while (pos < source.length()) {
			char ch = source.charAt(pos);
			// The scan accepts any run of these characters and leaves validation to
			// Double.parseDouble, so "1-2" is consumed whole and then fails with "number".
			if (ch >= '0' && ch <= '9' || ch == '-' || ch == '+' || ch == '.' ||
				ch == 'e' || ch == 'E') {
				pos++;
			} else {
				break;
			}
		}
		if (start == pos) {
			throw err("value");
		}
		try {
			return Double.parseDouble(source.substring(start, pos));
		} catch (NumberFormatException e) {
			throw err("number");
		}
	}

	private void expect(String literal) {
		// "tru" fails here, while "trueX" accepts true and leaves X for the caller to reject.
		if (!source.startsWith(literal, pos)) {
			throw err("literal");
		}
		pos += literal.length();
	}

	private void ws() {
		while (pos < source.length()) {
			char ch = source.charAt(pos);
			if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') {
				pos++;
			} else break;
		}
	}

	private IllegalArgumentException err(String message) {
		return new IllegalArgumentException("json " + message + " at " + pos);
	}
}
