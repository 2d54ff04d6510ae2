package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

/**
 * The persons (users) of a sandbox, in the order of its user list.
 */
public class PersonList extends LinkedNodeList {
    private static final long serialVersionUID = 1L;

    public PersonList() {
    }

    /** The users the sandbox has loaded. */
    public PersonList(Sandbox sandbox) {
        if (sandbox.getUserList() != null)
            for (ExtIterator it = sandbox.getUserList().iterator(); it.hasNext();)
                addLast2(it.next());
    }
}
