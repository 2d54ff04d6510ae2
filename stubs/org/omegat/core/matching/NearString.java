/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): a fuzzy match of a segment: the entry, its scores, the flags of its tokens and where it came from.
 */
package org.omegat.core.matching;

import org.omegat.core.data.StringEntry;

public class NearString
{
    public StringEntry str;
    public int score;
    public int scoreNoStem;
    public int adjustedScore;
    public byte[] attr;
    public String proj;

    public NearString(StringEntry str, int score, int scoreNoStem, int adjustedScore, byte[] attr, String proj)
    {
        this.str = str;
        this.score = score;
        this.scoreNoStem = scoreNoStem;
        this.adjustedScore = adjustedScore;
        this.attr = attr;
        this.proj = proj;
    }
}
