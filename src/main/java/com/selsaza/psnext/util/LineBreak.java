package com.selsaza.psnext.util;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

/**
 * Breaks a text into lines that fit a width: at blanks where it can, inside a word that is wider
 * than the width, and at every line feed.
 */
public class LineBreak
{
    public LineBreak()
    {
    }

    /**
     * The next line of the text from the parse position, which is moved past it (and the blanks
     * after it).
     */
    public String nextLine(FontMetrics fm, String text, int width, ParsePosition pp)
    {
        int start = Math.min(pp.getIndex(), text.length());
        int end = start;
        int lastBlank = -1;
        while (end < text.length()) {
            char c = text.charAt(end);
            if (c == '\n')
                break;
            if (fm.stringWidth(text.substring(start, end + 1)) > width && end > start) {
                if (lastBlank > start)
                    end = lastBlank;
                break;
            }
            if (c == ' ')
                lastBlank = end;
            end++;
        }
        String line = text.substring(start, end);
        int next = end;
        if (next < text.length() && text.charAt(next) == '\n')
            next++;
        while (next < text.length() && text.charAt(next) == ' ')
            next++;
        pp.setIndex(next);
        return line;
    }

    /** The lines of the whole text. */
    public List<String> lines(FontMetrics fm, int width, String text)
    {
        List<String> lines = new ArrayList<String>();
        if (text == null)
            return lines;
        ParsePosition pp = new ParsePosition(0);
        while (pp.getIndex() < text.length())
            lines.add(nextLine(fm, text, Math.max(1, width), pp));
        return lines;
    }

    /** The width of the widest line and the height of all lines. */
    public Dimension measureText(FontMetrics fm, int width, String text)
    {
        List<String> lines = lines(fm, width, text);
        int w = 0;
        for (String l : lines)
            w = Math.max(w, fm.stringWidth(l));
        return new Dimension(w, lines.size() * fm.getHeight());
    }

    public Dimension measureSize(FontMetrics fm, int width, String text)
    {
        return measureText(fm, width, text);
    }

    public int measureHeight(FontMetrics fm, int width, String text)
    {
        return measureText(fm, width, text).height;
    }

    /**
     * Draws every line of the text from the top, each placed across the width as the alignment
     * (a SwingConstants value, as the cells' and ErrorProcessing's callers give it) says;
     * justified lines (all but the last) spread their words over the width.
     */
    public void drawText(Graphics g, int x, int y, int width, String text, int alignment, boolean justify)
    {
        FontMetrics fm = g.getFontMetrics();
        List<String> lines = lines(fm, width, text);
        int n = lines.size();
        int baseline = y + fm.getAscent();
        for (int i = 0; i < n; i++, baseline += fm.getHeight()) {
            String line = lines.get(i);
            String[] words = line.trim().split(" +");
            if (justify && i < lines.size() - 1 && words.length > 1) {
                int wordsWidth = 0;
                for (String w : words)
                    wordsWidth += fm.stringWidth(w);
                double gap = (width - wordsWidth) / (double) (words.length - 1);
                double wx = x;
                for (String w : words) {
                    g.drawString(w, (int) Math.round(wx), baseline);
                    wx += fm.stringWidth(w) + gap;
                }
            } else {
                int free = width - fm.stringWidth(line);
                boolean right = alignment == SwingConstants.RIGHT || alignment == SwingConstants.TRAILING;
                g.drawString(line, x + (right ? free : alignment == SwingConstants.CENTER ? free / 2 : 0), baseline);
            }
        }
    }
}
