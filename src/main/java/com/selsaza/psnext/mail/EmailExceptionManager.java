package com.selsaza.psnext.mail;

import java.util.HashSet;
import java.util.Set;

/**
 * The objects of a sandbox that triggered e-mails are not sent for: the server sets the object ids
 * the client passed with a send request (see MailServerProcessor.doSendCustomEmailsReq).
 */
public class EmailExceptionManager {

    private final Set<Long> excludedIds = new HashSet<Long>();

    /** Replaces the excluded object ids with the given ones (none when null). */
    public synchronized void setExcludedIds(long[] ids) {
        excludedIds.clear();
        if (ids != null) {
            for (int i = 0; i < ids.length; i++)
                excludedIds.add(Long.valueOf(ids[i]));
        }
    }

    /** @return true when no e-mail is to be sent for the object with this id */
    public synchronized boolean isExcluded(long id) {
        return excludedIds.contains(Long.valueOf(id));
    }
}
