package com.selsaza.psnext.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * The working data set of a sandbox: the list its users gather items in while they work on it
 * (e.g. a server save collects what the records it updates report).
 */
public class DataSet {
    private final List list = new ArrayList();

    /** The list of the data set. */
    public List getList() {
        return list;
    }
}
