/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): the tokenizer: words are runs of letters and digits; for matching they are lower-cased and a plural s is dropped.
 */
package org.omegat.core.matching;

import java.util.ArrayList;
import java.util.List;

import org.omegat.util.Token;

public class Tokenizer implements ITokenizer
{
    @Override
    public Token[] tokenizeWords(String text, StemmingMode mode)
    {
        List<Token> out = new ArrayList<Token>();
        if (text == null)
            return new Token[0];
        int i = 0;
        while (i < text.length()) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                int start = i;
                while (i < text.length() && Character.isLetterOrDigit(text.charAt(i)))
                    i++;
                String word = text.substring(start, i);
                if (mode != StemmingMode.NONE) {
                    word = word.toLowerCase();
                    if (word.length() > 3 && word.endsWith("s") && !word.endsWith("ss"))
                        word = word.substring(0, word.length() - 1);
                }
                out.add(new Token(word, start));
            } else {
                i++;
            }
        }
        return out.toArray(new Token[out.size()]);
    }

    @Override
    public Token[] tokenizeAllExactly(String text)
    {
        List<Token> out = new ArrayList<Token>();
        if (text == null)
            return new Token[0];
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                int start = i;
                while (i < text.length() && Character.isLetterOrDigit(text.charAt(i)))
                    i++;
                out.add(new Token(text.substring(start, i), start));
            } else {
                if (!Character.isWhitespace(c))
                    out.add(new Token(String.valueOf(c), i));
                i++;
            }
        }
        return out.toArray(new Token[out.size()]);
    }
}
