package com.selsaza.psnext.util;

/**
 * Something that shows the progress of a long task: a message and a value out of a maximum.
 */
public interface BasicProgressInterface
{
    public void setMessage(String message);

    public void setProgress(int value, int max);
}
