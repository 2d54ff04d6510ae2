/*
 * Holds one English label ending in a colon; any other key is resolved through the parent bundle.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.MyTaskInputs.
 */
public class MyTaskInputs_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "_MyTask_", "My Task:" },
    };
}
