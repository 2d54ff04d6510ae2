/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): splits a paragraph into sentences: after . ! or ? followed by a blank and an upper-case letter or digit.
 */
package org.omegat.core.segmentation;

import java.util.ArrayList;
import java.util.List;

import org.omegat.util.Language;

public final class Segmenter
{
    private Segmenter()
    {
    }

    /**
     * The sentences of the paragraph; spaces and brakes, when lists are given, receive the blank
     * text found between sentences and a true for each break.
     */
    public static List<String> segment(Language lang, String paragraph, List<StringBuffer> spaces, List<Boolean> brakes)
    {
        List<String> out = new ArrayList<String>();
        if (paragraph == null)
            return out;
        int start = 0;
        int i = 0;
        while (i < paragraph.length()) {
            char c = paragraph.charAt(i);
            if ((c == '.' || c == '!' || c == '?') && i + 2 < paragraph.length()
                    && Character.isWhitespace(paragraph.charAt(i + 1))) {
                int next = i + 1;
                while (next < paragraph.length() && Character.isWhitespace(paragraph.charAt(next)))
                    next++;
                if (next < paragraph.length() && (Character.isUpperCase(paragraph.charAt(next))
                        || Character.isDigit(paragraph.charAt(next)))) {
                    out.add(paragraph.substring(start, i + 1));
                    if (spaces != null)
                        spaces.add(new StringBuffer(paragraph.substring(i + 1, next)));
                    if (brakes != null)
                        brakes.add(Boolean.TRUE);
                    start = next;
                    i = next;
                    continue;
                }
            }
            i++;
        }
        if (start < paragraph.length())
            out.add(paragraph.substring(start));
        return out;
    }
}
