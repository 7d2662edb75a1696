// Stands in for the app's server (not reachable here): the stub backend's small JSON writer and reader.
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes maps, collections, numbers, booleans and null as JSON text, and anything else as an
 * escaped string; reads back each brace pair that has no brace inside it as a map whose values
 * stay strings, with simple backslash escapes undone.
 */
final class Json {
	private static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)\\}");
	private static final Pattern PAIR = Pattern
			.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

	private Json() {
	}

	/** Maps, collections, numbers, booleans, null and strings (anything else as its toString). */
	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		put(b, v);
		return b.toString();
	}

	private static void put(StringBuilder b, Object v) {
		if (v == null || v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else if (v instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(sep);
				str(b, e.getKey().toString());
				b.append(':');
				put(b, e.getValue());
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (v instanceof Collection) {
			String sep = "[";
			for (Object o : (Collection<?>) v) {
				b.append(sep);
				put(b, o);
				sep = ",";
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else {
			str(b, v.toString());
		}
	}

	private static void str(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		b.append('"');
	}

	/** The flat objects of a JSON array such as [{"name":"x","num":2}], values as strings. */
	static List<Map<String, String>> objects(String json) {
		List<Map<String, String>> list = new ArrayList<>();
		Matcher o = OBJECT.matcher(json);
		while (o.find()) {
			Map<String, String> m = new LinkedHashMap<>();
			Matcher p = PAIR.matcher(o.group(1));
			while (p.find()) {
				m.put(unescape(p.group(1)), p.group(3) != null ? unescape(p.group(3)) : p.group(2));
			}
			list.add(m);
		}
		return list;
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 == s.length()) {
				b.append(c);
				continue;
			}
			char n = s.charAt(++i);
			if (n == 'u' && i + 4 < s.length()) {
				b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
			}
		}
		return b.toString();
	}
}
