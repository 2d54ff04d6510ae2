package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

import java.util.ArrayList;

/**
 * Provides history for project publish.
 */
public class PublishHistory extends PersistentObject {
    /**
     * user id
     */
    public long userId;
    /**
     * the publish history
     */
    public ArrayList history;

    /**
     * Creates a publish history without a user id.
     */
    public PublishHistory() {
        // -1 marks a history that belongs to no user.
        this(-1);
    }

    /**
     * Creates a publish history for the given user id.
     */
    public PublishHistory(long userId) {
        this.userId = userId;
        this.history = new ArrayList();
    }

    /**
     * Processes all columns to maintain serialization.
     *
     * @param pcc  process column control.
     */
    @Override
    public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
        // The same method reads or writes depending on pcc, so the column order here must match
        // the table definition.
        userId = processColumn(pcc, TableDef.userIdColumn, userId, true);
        history = (ArrayList)processColumn(pcc, TableDef.historyColumn, history, false);
    }

    /**
     * Table definition for the table PubHistory.
     */
    public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef {
        public static String tableName() {
            return "PubHistory";
        }

        // --- The column definitions ---
        public static ColDef userIdColumn;
        public static ColDef historyColumn;

        /**
         * Constructs the table definition.
         */
        public TableDef() {
            super(tableName());
            userIdColumn = addKeyColumn("UserID", 3, 19);
            historyColumn = addColumnWithLength("HistoryObj", 2004, 100000, 8);
        }
    }
}
