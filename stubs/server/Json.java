// Stand-in for the IxbeNia backend, which can't be had: the tiny JSON writer and reader its
// answers and the app's JSON bodies go through. Plain JDK only, so it runs inside Robolectric and
// on a plain JVM alike. Objects are Maps, arrays Lists, numbers Long or Double.
package server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private Json() {
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                string(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) v) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : String.valueOf(d));
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            string(sb, v.toString());
        }
    }

    private static void string(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /** Parses one JSON value; throws IllegalArgumentException on malformed text. */
    static Object parse(String text) {
        Json.Reader r = new Json.Reader(text);
        Object v = r.value();
        r.skipSpace();
        if (r.mPos != text.length()) {
            throw r.error();
        }
        return v;
    }

    private static final class Reader {
        private final String mText;
        private int mPos;

        Reader(String text) {
            mText = text;
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + mPos);
        }

        void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        char peek() {
            skipSpace();
            if (mPos >= mText.length()) {
                throw error();
            }
            return mText.charAt(mPos);
        }

        void expect(char c) {
            if (peek() != c) {
                throw error();
            }
            mPos++;
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                mPos++;
                if (peek() == '}') {
                    mPos++;
                    return map;
                }
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next('}'));
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                mPos++;
                if (peek() == ']') {
                    mPos++;
                    return list;
                }
                do {
                    list.add(value());
                } while (next(']'));
                return list;
            } else if (c == '"') {
                return string();
            } else if (mText.startsWith("true", mPos)) {
                mPos += 4;
                return Boolean.TRUE;
            } else if (mText.startsWith("false", mPos)) {
                mPos += 5;
                return Boolean.FALSE;
            } else if (mText.startsWith("null", mPos)) {
                mPos += 4;
                return null;
            }
            int start = mPos;
            // The number is taken as the longest run of the characters +-0123456789.eE and given
            // to Long.parseLong or Double.parseDouble, so forms the JSON grammar does not allow,
            // such as "+5" (read as 5.0) or "01" (read as 1), are accepted here. A whole number
            // too large for a long, such as twenty nines, matches the integer pattern, fails
            // Long.parseLong and becomes an error, although the JSON grammar allows integers of
            // any length.
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            String number = mText.substring(start, mPos);
            try {
                if (number.matches("-?\\d+")) {
                    return Long.parseLong(number);
                }
                return Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        /** After an element: true on ',', false on the closing bracket. */
        boolean next(char close) {
            char c = peek();
            mPos++;
            if (c == ',') {
                return true;
            }
            if (c != close) {
                throw error();
            }
            return false;
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (mPos < mText.length()) {
                char c = mText.charAt(mPos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    if (mPos >= mText.length()) {
                        break;
                    }
                    char e = mText.charAt(mPos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            if (mPos + 4 > mText.length()) {
                                throw error();
                            }
                            sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                            mPos += 4;
                            break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            throw error();
        }
    }
}
