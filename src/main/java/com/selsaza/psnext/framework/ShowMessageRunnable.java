/*
 * Shows the message field in a MessageDialog when run; set message first.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.MessageDialog;

public final class ShowMessageRunnable implements Runnable{

    public void run()
    {
        MessageDialog.showMessage(message);
    }

    public String message;
}
