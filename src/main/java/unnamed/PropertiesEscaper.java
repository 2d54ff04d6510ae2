package unnamed;

/**
 * Converts values to and from the escaped form of a .properties file.
 */
public class PropertiesEscaper {

    /**
     * Escapes a value as Properties.store writes it: backslash, the separators '=' and ':', the
     * comment marks '#' and '!', control characters and leading blanks get a backslash; characters
     * outside printable ASCII become \\uXXXX.
     */
    public static String escape(String value) {
        if (value == null) return null;
        StringBuilder buf = new StringBuilder(value.length() * 2);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': buf.append("\\\\"); break;
            case '\t': buf.append("\\t"); break;
            case '\n': buf.append("\\n"); break;
            case '\r': buf.append("\\r"); break;
            case '\f': buf.append("\\f"); break;
            case '=': case ':': case '#': case '!':
                buf.append('\\').append(c); break;
            case ' ':
                if (i == 0) buf.append('\\');
                buf.append(c);
                break;
            default:
                if (c < 0x20 || c > 0x7e) buf.append(String.format("\\u%04X", (int) c));
                else buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Reverses escape: \\uXXXX and \\t, \\n, \\r, \\f become their characters, and a backslash
     * before any other character is dropped.
     */
    public static String unescape(String value) {
        if (value == null) return null;
        StringBuilder buf = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\\' || i + 1 >= value.length()) {
                buf.append(c);
                continue;
            }
            c = value.charAt(++i);
            switch (c) {
            case 't': buf.append('\t'); break;
            case 'n': buf.append('\n'); break;
            case 'r': buf.append('\r'); break;
            case 'f': buf.append('\f'); break;
            case 'u':
                if (i + 4 < value.length()) {
                    try {
                        buf.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    } catch (NumberFormatException e) {
                        // not an escape: keep the text as it is
                    }
                }
                buf.append(c);
                break;
            default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
