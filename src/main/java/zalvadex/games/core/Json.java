/*
 * Converts between JSON text and plain Java values. stringify walks maps, iterables, arrays and
 * scalars recursively. parse runs a single-pass recursive-descent Parser that yields LinkedHashMap
 * objects with key order kept, ArrayList arrays, String, Boolean, null, and Long or Double
 * numbers; it rejects trailing data and nesting deeper than 40. object, str and num read a parsed
 * object with type checks and fallbacks.
 */
package zalvadex.games.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public final class Json {
    /**
     * Map keys are written through toString. Primitive int, long and boolean arrays are not
     * Object[], so each gets its own branch, and any other type throws.
     */
    public static String stringify(Object value) {
        if (value == null) return "null";
        if (value instanceof String text) return '"' + escape(text) + '"';
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (value instanceof Map<?, ?> map) {
            StringJoiner joiner = new StringJoiner(",", "{", "}");
            map.forEach((key, item) -> joiner.add(stringify(key.toString()) + ":" + stringify(item)));
            return joiner.toString();
        }
        if (value instanceof Iterable<?> list) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            list.forEach(item -> joiner.add(stringify(item)));
            return joiner.toString();
        }
        if (value instanceof int[] list) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (int item : list) joiner.add(Integer.toString(item));
            return joiner.toString();
        }
        if (value instanceof long[] list) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (long item : list) joiner.add(Long.toString(item));
            return joiner.toString();
        }
        if (value instanceof boolean[] list) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (boolean item : list) joiner.add(Boolean.toString(item));
            return joiner.toString();
        }
        // Object arrays such as String[] are written through the Iterable branch.
        if (value instanceof Object[] list) return stringify(Arrays.asList(list));
        throw new IllegalArgumentException("Unsupported JSON value: " + value.getClass());
    }

    public static Object parse(String text) {
        Parser parser = new Parser(text);
        Object value = parser.value(0);
        // Trailing whitespace is allowed; anything else after the value is an error.
        parser.ws();
        if (parser.pos != text.length()) throw new IllegalArgumentException("JSON trailing data");
        return value;
    }

    public static Map<String, Object> object(String text) {
        Object value = parse(text);
        if (!(value instanceof Map<?, ?> map)) throw new IllegalArgumentException("JSON object required");
        @SuppressWarnings("unchecked")
        Map<String, Object> cast = (Map<String, Object>) map;
        return cast;
    }

    /**
     * Returns fallback when the key is missing or its value is not a String.
     */
    public static String str(Map<String, Object> map, String key, String fallback) {
        Object value = map.get(key);
        return value instanceof String text ? text : fallback;
    }

    /**
     * Parsed numbers are Long or Double; intValue truncates a Double and keeps only the low 32
     * bits of a large Long.
     */
    public static int num(Map<String, Object> map, String key, int fallback) {
        Object value = map.get(key);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char value : text.toCharArray()) {
            switch (value) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (value < 0x20) out.append(String.format("\\u%04x", (int) value));
                    else out.append(value);
                }
            }
        }
        return out.toString();
    }

    /**
     * Cursor parser: pos always points at the next unread character, and each method leaves it
     * just past what it consumed.
     */
    private static final class Parser {
        final String text;
        int pos;

        Parser(String text) { this.text = text; }

        void ws() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
        }

        char next() {
            if (pos >= text.length()) throw new IllegalArgumentException("Unexpected JSON end");
            return text.charAt(pos++);
        }

        Object value(int depth) {
            // Each nested object or array adds one to depth, bounding recursion on deeply nested
            // input.
            if (depth > 40) throw new IllegalArgumentException("JSON too deep");
            ws();
            char value = next();
            return switch (value) {
                case '{' -> object(depth);
                case '[' -> array(depth);
                case '"' -> string();
                // A t, f or n that is not followed by the rest of its literal falls through to
                // number, which rejects it as a bad number.
                case 't' -> {
                    if (expect("rue")) yield true;
                    yield number(value);
                }
                case 'f' -> {
                    if (expect("alse")) yield false;
                    yield number(value);
                }
                case 'n' -> {
                    if (expect("ull")) yield null;
                    yield number(value);
                }
                default -> number(value);
            };
        }

        private Map<String, Object> object(int depth) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            ws();
            // The empty object is handled before the loop so the loop can demand a key each time;
            // as a result, a trailing comma fails with "JSON key".
            if (pos < text.length() && text.charAt(pos) == '}') {
                pos++;
                return map;
            }
            while (true) {
                ws();
                if (next() != '"') throw new IllegalArgumentException("JSON key");
                String key = string();
                ws();
                if (next() != ':') throw new IllegalArgumentException("JSON colon");
                // A duplicate key replaces the earlier value but keeps that key's original
                // position.
                map.put(key, value(depth + 1));
                ws();
                char value = next();
                if (value == '}') return map;
                if (value != ',') throw new IllegalArgumentException("JSON object");
            }
        }

        private List<Object> array(int depth) {
            ArrayList<Object> list = new ArrayList<>();
            ws();
            // The empty array is handled up front, so a trailing comma makes value read ']' and
            // fail as a number.
            if (pos < text.length() && text.charAt(pos) == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value(depth + 1));
                ws();
                char value = next();
                if (value == ']') return list;
                if (value != ',') throw new IllegalArgumentException("JSON array");
            }
        }

        // Consumes the rest of a literal if it follows; otherwise leaves the position unchanged.
        private boolean expect(String rest) {
            if (!text.startsWith(rest, pos)) return false;
            pos += rest.length();
            return true;
        }

        private Object number(char first) {
            // The first character was already consumed by next(), so the number starts one back.
            // The scan takes a loose character set and the regex then validates it strictly:
            // "-12.5e3" becomes a Double and "42" a Long, while "012", "1." or "--1" throw.
            // Long.valueOf throws NumberFormatException on overflow.
            int start = pos - 1;
            while (pos < text.length() && "0123456789.eE+-".indexOf(text.charAt(pos)) >= 0) pos++;
            String value = text.substring(start, pos);
            if (!value.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                throw new IllegalArgumentException("JSON number");
            }
            if (value.contains(".") || value.contains("e") || value.contains("E")) return Double.valueOf(value);
            return Long.valueOf(value);
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            while (true) {
                char value = next();
                if (value == '"') return out.toString();
                // Raw control characters must be escaped inside strings.
                if (value < 0x20) throw new IllegalArgumentException("JSON control character");
                if (value != '\\') {
                    out.append(value);
                    continue;
                }
                value = next();
                switch (value) {
                    case '"', '\\', '/' -> out.append(value);
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        if (pos + 4 > text.length()) throw new IllegalArgumentException("JSON unicode");
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> throw new IllegalArgumentException("JSON escape");
                }
            }
        }
    }
}
