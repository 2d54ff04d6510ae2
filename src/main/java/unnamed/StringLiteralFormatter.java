package unnamed;

/**
 * Writes strings as Java string literals for generated script.
 */
public class StringLiteralFormatter implements Formatter {

    /**
     * Formats one array element; null is written as the literal null.
     */
    @Override
    public String format(Object obj) {
        return obj == null ? "null" : quote(obj.toString());
    }

    /**
     * Returns the literal for text, or null written as the literal null.
     */
    public static String format(String text) {
        return text == null ? "null" : quote(text);
    }

    /**
     * Puts text in double quotes, escaping backslashes, quotes and control characters.
     */
    public static String quote(String text) {
        StringBuilder buf = new StringBuilder(text.length() + 2);
        buf.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"': buf.append("\\\""); break;
            case '\\': buf.append("\\\\"); break;
            case '\n': buf.append("\\n"); break;
            case '\r': buf.append("\\r"); break;
            case '\t': buf.append("\\t"); break;
            case '\b': buf.append("\\b"); break;
            case '\f': buf.append("\\f"); break;
            default:
                if (c < 0x20 || c > 0x7e) buf.append(String.format("\\u%04x", (int) c));
                else buf.append(c);
            }
        }
        buf.append('"');
        return buf.toString();
    }
}
