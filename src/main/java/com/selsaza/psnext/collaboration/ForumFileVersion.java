/*
 * Models one stored version of a forum file, with the poster's name joined from PersonTable,
 * loaded by processColumns and sent over streams by writeExternal and readExternal. The nested
 * ForumFileVersionBaseField turns a ForumFile's version list into a dated grid field. Its data
 * methods first call the file's loadVersions and then read file.versions. getData returns the text
 * of the latest version dated at or before a given time, getSlot spans the first to the last
 * version date, and getIterator yields one dated slot per version. getEditor puts a button beside
 * a read-only cell that opens a UserDatedDataEditDialog, and variant picks which version property
 * becomes the text.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlot;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.UserDatedDataEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.Slot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.ResourceBundle;

public class ForumFileVersion extends PersistentObject implements Externalizable {
    public static final long serialVersionUID = -1777777777777777774L;
    private long internalId;
    private long binaryFileId;
    /**
     * InternalID of the CollabFile row this version belongs to; ForumFileVersionCleanupR4 selects
     * versions by it.
     */
    private long fileId;
    /**
     * Stored in an INTEGER column but held here as a long.
     */
    private long version;
    private String notes;

    private Date versionDate;
    private long posterId;
    private String versionFilename;
    /**
     * Read from the single-character Rolledback column; when true, variant 1 puts the
     * Rolled_back_to text before the version number.
     */
    private boolean rolledBack = false;
    private boolean renamed = false;
    /**
     * Filled in place by setPoster and processColumns; readExternal swaps in a new object.
     */
    private PersonName poster = new PersonName();
    private int segmentCount;
    private long fileSize;

    public ForumFileVersion() {
    }

    public long getInternalId() {
        return internalId;
    }

    public long getBinaryFileId() {
        return binaryFileId;
    }

    public long getFileId() {
        return fileId;
    }

    public long getPosterId() {
        return posterId;
    }

    public String getVersionFilename() {
        return versionFilename;
    }

    public String getNotes() {
        return notes;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    public long getVersion() {
        return version;
    }

    public boolean isRolledBack() {
        return rolledBack;
    }

    public boolean isRenamed() {
        return renamed;
    }

    public String getPosterName() {
        return poster.getDisplayName();
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /********************************
     * Mutator methods
     ********************************/
    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }

    public void setBinaryFileId(long binaryFileId) {
        this.binaryFileId = binaryFileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setPosterId(long posterId) {
        this.posterId = posterId;
    }

    public void setVersionFilename(String versionFilename) {
        this.versionFilename = versionFilename;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setVersionDate(Date date) {
        this.versionDate = date;
    }

    public void setRolledBack(boolean b) {
        this.rolledBack = b;
    }

    public void setSegmentCount(int number) {
        this.segmentCount = number;
    }

    /**
     * Updates the parts of the existing PersonName, so getPosterName reflects them at once.
     */
    public void setPoster(String newFirst, String newMiddle, String newLast, String newID) {
        poster.setFirst(newFirst);
        poster.setMiddle(newMiddle);
        poster.setLast(newLast);
        poster.setID(newID);
    }

    /********************************
     * Database related methods
     ********************************/
    @Override
    public void processColumns(ProcessColControl c) throws DBInterfaceException {
        // Reads the version columns, then the joined PersonTable name, then size and segment
        // count, so rows must come from a query that joins PersonTable.
        internalId       = processColumn( c, ForumFileVersionTable.internalId,       internalId,       true);
        version          = processColumn( c, ForumFileVersionTable.version,          version,          false);
        binaryFileId     = processColumn( c, ForumFileVersionTable.binaryFileId,     binaryFileId,     false);
        fileId           = processColumn( c, ForumFileVersionTable.fileId,           fileId,           false);
        posterId         = processColumn( c, ForumFileVersionTable.posterId,         posterId,         false);
        versionFilename  = processColumn( c, ForumFileVersionTable.versionFilename,  versionFilename,  false);
        notes            = processColumn( c, ForumFileVersionTable.notes,            notes,            false);
        versionDate      = processColumnWithDST( c, ForumFileVersionTable.versionDate,      versionDate,      false);
        // rolledBack and renamed come from CHAR(1) columns; the boolean overload of processColumn
        // does the mapping.
        rolledBack       = processColumn( c, ForumFileVersionTable.rolledBack,       rolledBack,       false);
        renamed          = processColumn( c, ForumFileVersionTable.renamed,          renamed,          false);
        poster.setFirst(processColumn( c, PersonTable.firstName,  poster.getFirst(),  true));
        poster.setMiddle(processColumn( c, PersonTable.middleName,  poster.getMiddle(),  true));
        poster.setLast(processColumn( c, PersonTable.lastName,  poster.getLast(),  true));
        poster.setID(processColumn( c, PersonTable.personId,  poster.getID(),  true));
        fileSize		 = processColumn( c, ForumFileVersionTable.fileSize,		 fileSize,			false);
        segmentCount	 = processColumn( c, ForumFileVersionTable.segmentCount,	 segmentCount,		false);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes a 0, the superclass data, then the fields. This order, not the one in
        // processColumns, is what readExternal must mirror, for example segmentCount as an int
        // before fileSize as a long.
        out.writeInt(0); // version
        super.writeExternal(out);
        out.writeLong(internalId);
        out.writeLong(version);
        out.writeLong(binaryFileId);
        out.writeLong(fileId);
        out.writeLong(posterId);
        out.writeObject(versionFilename);
        out.writeObject(notes);
        out.writeObject(versionDate);
        out.writeBoolean(rolledBack);
        out.writeBoolean(renamed);
        out.writeObject(poster);
        out.writeInt(segmentCount);
        out.writeLong(fileSize);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The leading int is read and ignored, but it must be consumed before the superclass data.
        in.readInt(); // version
        super.readExternal(in);
        internalId = in.readLong();
        version = in.readLong();
        binaryFileId = in.readLong();
        fileId = in.readLong();
        posterId = in.readLong();
        versionFilename = (String) in.readObject();
        notes = (String) in.readObject();
        versionDate =  (Date) in.readObject();
        rolledBack = (boolean) in.readBoolean();
        renamed = (boolean) in.readBoolean();
        // Replaces poster, dropping the object that setPoster had filled.
        poster = (PersonName) in.readObject();
        segmentCount = in.readInt();
        fileSize = in.readLong();
    }
    /**
     * Reads the private versionDate of any version; the nested field uses it to compare and span
     * dates.
     */
    public static Date getVersionDateOf(ForumFileVersion version) {
        return version.versionDate;
    }
    /**
     * Grid field that shows one property of a file's versions over time, and only for ForumFile
     * providers. Any other provider gets empty text from getData, a null slot, false from hasData,
     * a NullFDPGridCellTextEditor and a null iterator.
     */
    static class ForumFileVersionBaseField extends DefaultField implements FieldGridCellEditorProvider
    {
        public static final long serialVersionUID = 7031630862526065043L;
        /**
         * Selects the text: 0 is the file name, 1 the version number, 3 the poster name and 4 the
         * notes; 2 and any other value give an empty string.
         */
        public int variant;
        public ForumFileVersionBaseField() {}


        /**
         * Passes an empty FieldStringData and the sum operator to DefaultField and marks the field
         * as dated, so getRangeKind returns 2.
         */
        public ForumFileVersionBaseField(Sandbox sbox, int variant, ResourceBundle rsb, String text, int tablePosition, int fieldPosition) {
            super(tablePosition, fieldPosition,
                    1, rsb, text, new FieldStringData(sbox), FieldDataOperator.getSumOperator());
            this.variant = variant;

            setDated(true);
        }

        /**
         * Example: with versions dated 10, 20 and 30 and a slot starting at 25, the loop keeps the
         * version at 20 and stops at 30. A start of 20 also gives that version, since only a
         * strictly later date ends the loop, and a start of 5 gives the empty string.
         */
        @Override
        public FieldData getData(FieldSandbox sb, FieldDataProvider provider, Slot slot) {
            if (provider instanceof ForumFile) {
                ForumFile file = (ForumFile) provider;

                long date = 0;
                if (slot == null) {
                    // Without a slot, the sandbox's current date is used, and sb must then be a
                    // Sandbox or the cast throws.
                    date = ((Sandbox)sb).getCurrentDate();
                }
                else {
                    date = slot.getStart();
                }
                // loadVersions is called before file.versions is read, as in getSlot and
                // getIterator.
                file.loadVersions(sb);
                ForumFileVersion last = null;
                // The early break yields the latest version at or before date only when
                // file.versions is in ascending date order.
                for (ForumFileVersion version : (LinkedNodeList<ForumFileVersion>) file.versions) {
                    if (getVersionDateOf(version).getTime() > date) {
                        // cuts the loop
                        break;
                    }
                    else {
                        last = version;
                    }
                }
                if (last != null) {
                    return toFieldData(sb, last);
                }
            }
            // Also returned when no version is dated at or before the date.
            return new FieldStringData(sb, "");
        }

        public FieldData toFieldData(FieldSandbox sb, ForumFileVersion fv)
        {
            return new FieldStringData(sb, describeVersion(variant, fv));
        }

        private String describeVersion(int i, ForumFileVersion v)
        {
            switch(i) {
                case 0:
                    return v.getVersionFilename();

                case 1:
                {
                    if (v.isRolledBack()) {
                        // Example: a rolled-back version 3 shows the bundle's Rolled_back_to text
                        // directly followed by 3, with no space added here.
                        return ForumHistoryGridDataModel.resourceBundle.getString("Rolled_back_to") + Long.toString(v.getVersion());
                    }
                    else {
                        return Long.toString(v.getVersion());
                    }
                }

                case 3:
                    return v.getPosterName();

                case 4:
                    return v.getNotes();
            }
            return "";
        }

        /**
         * Takes the first and last entries of file.versions as the earliest and latest dates,
         * again assuming ascending order. Returns null when the provider is not a ForumFile or
         * when versions is still null after loadVersions.
         */
        @Override
        public Slot getSlot(FieldSandbox sb, FieldDataProvider f)
        {
            if ((f instanceof ForumFile) && (f instanceof ForumFile)) {
                ForumFile file = (ForumFile) f;
                file.loadVersions(sb);
                if (file.versions != null) {
                    ForumFileVersion first = (ForumFileVersion) file.versions.getFirst();
                    ForumFileVersion last  = (ForumFileVersion) file.versions.getLast();

                    return new Slot(getVersionDateOf(first).getTime(),
                            getVersionDateOf(last).getTime());
                }
            }
            return null;
        }

        /**
         * Example: versions spanning 10 to 30 overlap a slot from 25 to 40, so there is data. sl
         * is only read when a range exists.
         */
        @Override
        public boolean hasData(FieldSandbox sbox, FieldDataProvider f, Slot sl)
        {
            Slot range = getSlot(sbox, f);
            if (range != null) {
                return range.overlaps(sl.getStart(), sl.getEnd());
            }
            return false;
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer cellRendererContainer) {
            return new GridCellWithButtonRenderer(new GridCellTextRenderer(), 1);
        }

        /**
         * The cell's text field is read-only, so values change only through the dialog the button
         * opens. Once the dialog's show call returns, stopEditing ends the cell edit.
         */
        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer cec) {
            final Sandbox sb = cec.getSandbox();
            final FieldDataProvider provider = cec.getProvider();
            if (provider instanceof ForumFile) {
                FieldGridTextEditor textEditor = new FieldGridTextEditor(sb);
                textEditor.getTextField().setEditable(false);
                final GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor(textEditor, false);
                buttonEditor.getButton().addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        (new UserDatedDataEditDialog(sb, provider, cec.getField())).show();
                        buttonEditor.stopEditing();
                    }
                });
                return buttonEditor;
            } else {
                return new NullFDPGridCellTextEditor();
            }
        }

        /**
         * Calls loadVersions and wraps the versions' iterator so each element comes out as a dated
         * slot; other providers get null.
         */
        @Override
        public ExtIterator getIterator(FieldSandbox sb, FieldDataProvider provider) {
            if (provider instanceof ForumFile ) {
                ForumFile file = (ForumFile) provider;
                file.loadVersions((Sandbox) sb);
                return new MySlotIterator(sb, file.versions.extIterator());
            }
            else {
                return null;
            }
        }

        /**
         * Maps each version to a DatedFieldDataSlot that starts and ends at the version date and
         * carries the text chosen by the outer field's variant. Other elements map to null.
         */
        class MySlotIterator extends IndirectExtIterator {
            public FieldSandbox sandbox;
            public MySlotIterator(FieldSandbox sb, ExtIterator iter) {
                super(iter);
                sandbox = sb;
            }

            @Override
            public Object map(Object element) {
                if (element instanceof ForumFileVersion) {
                    ForumFileVersion fv = (ForumFileVersion) element;
                    long versionDate = getVersionDateOf(fv).getTime();
                    return new DatedFieldDataSlot(
                            versionDate,
                            versionDate,
                            toFieldData(sandbox, fv));
                } else {
                    return null;
                }
            }
        }

        /** Whether the value depends on time (range kind 2, dated); set by the constructor. */
        private boolean dated;

        public void setDated(boolean dated)
        {
            this.dated = dated;
        }

        /**
         * Without setDated(true), the DefaultField range kind applies.
         */
        @Override
        public int getRangeKind()
        {
            return dated ? 2 : super.getRangeKind();
        }


    }



}
