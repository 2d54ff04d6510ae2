/*
 * Produces one stream from a prefix string, byte ranges copied from a file, and a closing tag. If
 * the list's first element is a String, it becomes the prefix and is skipped; the other elements
 * must be Points with ascending offsets. Each beginSection moves to the next range and resets the
 * counters. read then returns the prefix, the range bytes, and possibly following ranges, then the
 * suffix and -1. close leaves the file open; only closeSource closes it.
 */
package com.selsaza.psnext.importexport;

import java.awt.Point;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// Streams the byte ranges (Point x = start, y = end) of a file, wrapped in a synthetic root element.
public class XMLSectionStream extends InputStream
{

    public XMLSectionStream(String s, List list)
    {
        sectionEnd = 0;
        position = 0;
        prefixPos = 0;
        suffixPos = 0;
        sectionStart = 0;
        advanceCount = 0;
        maxAdvances = 99999;
        maxGap = 10000000;
        ranges = list.iterator();
        Object obj = null;
        if(list.size() > 0)
            obj = list.get(0);
        if(obj != null && (obj instanceof String))
        {
            prefix = obj.toString();
            ranges.next();
        } else
        {
            prefix = "";
        }
        prefix += "<XXX>";
        suffix = "</XXX>";
        try
        {
            source = new FileInputStream(s);
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            // With no file, beginSection returns false and read yields just the prefix and suffix,
            // because position can never fall within a range.
            position = 0x7fffffff;
            ranges = Collections.EMPTY_LIST.iterator();
        }
    }

    public boolean beginSection()
    {
        if(loadNextRange())
        {
            sectionStart = position;
            advanceCount = 0;
            prefixPos = 0;
            suffixPos = 0;
            return true;
        } else
        {
            return false;
        }
    }

    private boolean loadNextRange()
    {
        try
        {
            if(!ranges.hasNext())
                return false;
            Point point = (Point)ranges.next();
            sectionEnd = point.y;
            int i = point.x;
            // skip forward to the start of the range
            do
            {
                // The file is only read forward, so a range that starts behind position begins at
                // the current position instead.
                if(position >= i)
                    break;
                position++;
                if(source.read() < 0)
                    return false;
            } while(true);
            return true;
        }
        catch(IOException ioexception)
        {
            throw new RuntimeException(ioexception);
        }
    }

    public int read()
        throws IOException
    {
        if(prefixPos < prefix.length())
            return prefix.charAt(prefixPos++);
        if(position < sectionEnd)
        {
            position++;
            return source.read();
        }
        // Once a range ends, reading runs on into following ranges until maxAdvances read calls
        // have done so, or position is maxGap bytes past sectionStart.
        if(advanceCount < maxAdvances && position - sectionStart < maxGap)
        {
            advanceCount++;
            if(loadNextRange() && position < sectionEnd)
            {
                position++;
                return source.read();
            }
        }
        if(suffixPos < suffix.length())
            return suffix.charAt(suffixPos++);
        else
            return -1;
    }

    public void close()
        throws IOException
    {
    }

    public void closeSource()
        throws IOException
    {
        source.close();
    }

    private InputStream source;
    private Iterator ranges;
    private int sectionEnd;
    /**
     * Counts bytes taken from source; range ends are exclusive against it.
     */
    private int position;
    private String prefix;
    private String suffix;
    private int prefixPos;
    private int suffixPos;
    private int sectionStart;
    private int advanceCount;
    private int maxAdvances;
    private int maxGap;
}
