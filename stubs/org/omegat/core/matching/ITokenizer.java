/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): splits a text into words (tokens).
 */
package org.omegat.core.matching;

import org.omegat.util.Token;

public interface ITokenizer
{
    /** NONE: words as they are; MATCHING: words reduced for fuzzy matching; GLOSSARY likewise. */
    public static enum StemmingMode { NONE, MATCHING, GLOSSARY }

    /** The words of the text (letters and digits), without the other characters. */
    public Token[] tokenizeWords(String text, StemmingMode mode);

    /** Every token of the text: words, and each other character but blanks on its own. */
    public Token[] tokenizeAllExactly(String text);
}
