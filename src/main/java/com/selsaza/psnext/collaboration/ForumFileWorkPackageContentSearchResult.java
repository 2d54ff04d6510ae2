/*
 * Work package file hit that also reads the indexed text from FileSearchTable.fileContent, after
 * every superclass column. fileContent is already in the base stream, so no stream methods are
 * overridden.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class ForumFileWorkPackageContentSearchResult extends ForumFileWorkPackageSearchResult {

    public ForumFileWorkPackageContentSearchResult() {
        super();
    }

    @Override
    public void processColumns(ProcessColControl c) throws DBInterfaceException {
        super.processColumns(c);
        fileContent		    = processColumn(c, FileSearchTable.fileContent, fileContent,		false);
    }
}
