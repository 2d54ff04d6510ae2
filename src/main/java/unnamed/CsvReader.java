package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CsvReader {

    private BufferedReader reader;
    /**
     * Becomes false for good once the underlying reader returns null; after that readNext keeps
     * returning null.
     */
    private boolean hasMore = true;
    private char separator;
    private char quote;
    private int skipLines;
    private boolean linesSkipped;
    private String lastLine;

    /*
    *   Construit un parser CSV avec une virgule comme séparateur
    *   @param reader        l'objet Reader à lire
    */
    public CsvReader(Reader reader) {
        this(reader, ',');
    }

    /*
    *   Construit un parser CSV avec un séparateur spécifique
    *   @param reader        l'objet Reader à lire
    *   @param separator     séparateur de champ utilisé
    */
    public CsvReader(Reader reader, char separator) {
        this(reader, separator, '"');
    }

    public CsvReader(Reader reader, char separator, char quote) {
        this(reader, separator, quote, 0);
    }

    /**
     * The line argument gives how many leading lines are skipped once, before the first read.
     */
    public CsvReader(Reader reader, char separator, char quote, int line) {
        this.reader = new BufferedReader(reader);
        this.separator = separator;
        this.quote = quote;
        this.skipLines = line;
    }

    /*
    *   Lit la ligne tokenisé suivant
    *   @throws IOException
    */
    public String[] readNext() throws IOException {
        String nextLine = readLine();
        this.lastLine = nextLine;
        // lastLine keeps the first physical line only; for a quoted field that spans lines, the
        // continuation lines are not included.
        return hasMore ? parseLine(nextLine) : null;
    }

    /*
    *   Lit la ligne suivante du reader
    *   @throws IOException
    */
    private String readLine() throws IOException {
        String line = null;
        if (!linesSkipped) {
            for (int i = 0; i < skipLines; i++) {
                reader.readLine();
            }
            linesSkipped = true;
        }
        line = reader.readLine();
        if (line == null) {
            hasMore = false;
        }

        return hasMore ? line : null;
    }

    /*
    *   Parsing de la ligne en paramètre
    *   @param nextLine ligne à parser
    *   @throws IOException
    */
    private String[] parseLine(String nextLine) throws IOException {
        if (nextLine == null) {
            return null;
        }

        List tokensOnThisLine = new ArrayList();
        StringBuffer sb = new StringBuffer();
        boolean inQuotes = false;
        do {
            if (inQuotes) {
                // continuing a quoted section, reappend newline
                sb.append("\n");
                // A quoted field that is still open at end of line pulls in the next physical
                // line. If input ends inside quotes, the partial token is returned as it stands.
                nextLine = readLine();
                if (nextLine == null)
                    break;
            }
            for (int i = 0; i < nextLine.length(); i++) {
                char c = nextLine.charAt(i);
                if (c == quote) {
                    // this gets complex... the quote may end a quoted block, or escape another quote.
                    // do a 1-char lookahead:
                    if (inQuotes  // we are in quotes, therefore there can be escaped quotes in here.
                            && nextLine.length() > (i + 1)  // there is indeed another character to check.
                            && nextLine.charAt(i + 1) == quote) { // ..and that char. is a quote also.
                        /*
                         * we have two quote chars in a row == one quote char, so consume them both and
                         * put one on the token. we do *not* exit the quoted text.
                        */
                        sb.append(nextLine.charAt(i + 1));
                        i++;
                    } else {
                        // The i > 0 check means a quote at the very start of the line is never
                        // kept literally.
                        inQuotes = !inQuotes;
                        // the tricky case of an embedded quote in the middle: a,bc"d"ef,g
                        if (i > 0 //not on the begining of the line
                                && nextLine.charAt(i - 1) != this.separator //not at the begining of an escape sequence
                                && nextLine.length() > (i + 1) &&
                                nextLine.charAt(i + 1) != this.separator //not at the	end of an escape sequence
                                ) {
                            // A quote in the middle of a token, as in bc"d"ef, is kept literally
                            // as well as toggling quote mode, so that token gives bc"d"ef.
                            sb.append(c);
                        }
                    }
                } else if (c == separator && !inQuotes) {
                    tokensOnThisLine.add(sb.toString());
                    sb = new StringBuffer(); // start work on next token
                } else {
                    sb.append(c);
                }
            }
        } while (inQuotes);
        // The last token is always added, so an empty line gives one empty string and a trailing
        // separator gives a final empty token.
        tokensOnThisLine.add(sb.toString());
        return (String[]) tokensOnThisLine.toArray(new String[0]);

    }

    /*
    *   Fermeture du parser BufferedReader
    *   @throws IOException
    */
    public void close() throws IOException {
        reader.close();
    }
}
