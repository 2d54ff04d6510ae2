/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): marks the tokens of a match by how they differ from the query.
 */
package org.omegat.core.matching;

import java.util.HashSet;
import java.util.Set;

import org.omegat.util.Token;

public final class FuzzyMatcher
{
    /** The token is not in the query. */
    public static final byte UNIQ = 1;
    /** The token is in the query, but its neighbours there differ. */
    public static final byte PAIR = 2;

    private FuzzyMatcher()
    {
    }

    /** One flag byte per token of the match (UNIQ, PAIR, or 0 where it stands as in the query). */
    public static byte[] buildSimilarityData(Token[] query, Token[] match)
    {
        Set<Token> inQuery = new HashSet<Token>();
        Set<String> pairs = new HashSet<String>();
        for (int i = 0; i < query.length; i++) {
            inQuery.add(query[i]);
            if (i + 1 < query.length)
                pairs.add(query[i].toString().toLowerCase() + "\u0000" + query[i + 1].toString().toLowerCase());
        }
        byte[] result = new byte[match.length];
        for (int i = 0; i < match.length; i++) {
            if (!inQuery.contains(match[i])) {
                result[i] = UNIQ;
                continue;
            }
            boolean before = i > 0 && pairs.contains(match[i - 1].toString().toLowerCase() + "\u0000" + match[i].toString().toLowerCase());
            boolean after = i + 1 < match.length && pairs.contains(match[i].toString().toLowerCase() + "\u0000" + match[i + 1].toString().toLowerCase());
            if (match.length > 1 && !before && !after)
                result[i] = PAIR;
        }
        return result;
    }
}
