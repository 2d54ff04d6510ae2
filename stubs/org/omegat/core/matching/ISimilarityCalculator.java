/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): the distance between two token sequences.
 */
package org.omegat.core.matching;

import org.omegat.util.Token;

public interface ISimilarityCalculator
{
    /** The number of token edits (insertions, deletions, replacements) from one to the other. */
    public int compute(Token[] a, Token[] b);
}
