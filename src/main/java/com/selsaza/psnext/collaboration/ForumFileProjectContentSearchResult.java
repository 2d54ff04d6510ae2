/*
 * Project-scoped file search result that also carries the matched file content, read from the
 * file-search content column after all of its parent's columns.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class ForumFileProjectContentSearchResult extends ForumFileProjectSearchResult
{
    @Override
    public void processColumns(ProcessColControl p) throws DBInterfaceException
    {
        super.processColumns(p);
        this.fileContent = processColumn(p, FileSearchTable.fileContent, this.fileContent, false);
    }
}
