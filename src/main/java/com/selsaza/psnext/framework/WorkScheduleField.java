/*
 * Abstract field that carries a work schedule through the field engine. fetchData asks the
 * subclass's getWorkSchedule for a provider's schedule and wraps it in a FieldWorkScheduleData for
 * the given sandbox, and storeData unwraps such data and hands the schedule to putWorkSchedule. In
 * a grid, cells use a combo-box renderer, and the editor lists the names of the schedules in the
 * cell's sandbox. getValueList offers the current sandbox's schedule list.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldWorkScheduleData;
import com.selsaza.psnext.fieldengine.ValueListProvider;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public abstract class WorkScheduleField extends DefaultField 
                                        implements FieldGridCellEditorProvider,
                                                   FieldGridCellRendererProvider,
                                                   ValueListProvider {
    public static ResourceBundle bundle7 = ExtResourceBundle.getBundle("framework.WorkScheduleField");
    /**
     * When true, the editor's name list starts with an empty entry. Only the five-argument
     * constructor sets it; the no-argument constructor leaves it false.
     */
    private boolean allowBlank;
    public static final long serialVersionUID = 145466618509426105L;

    public WorkScheduleField() {
    }

    public WorkScheduleField(Sandbox sb, int fid, int pid,
            XMLFieldItem xf, boolean allowBlank) {
        super(fid, pid, 1, bundle7, "Calendar", xf,
                new FieldWorkScheduleData(sb), FieldDataOperator.getParentOperator());

        this.allowBlank = allowBlank;
    }

    abstract public void putWorkSchedule(FieldDataProvider provider,
            WorkSchedule wsched) throws FieldPutDataException;

    abstract public WorkSchedule getWorkSchedule(FieldDataProvider provider);

    @Override
    public void storeData(FieldSandbox sb, FieldDataProvider p, FieldData data,
            Slot ds, FieldContext fx) throws FieldPutDataException {
        // The cast requires the FieldWorkScheduleData form that fetchData builds; any other
        // FieldData type throws ClassCastException here.
        FieldWorkScheduleData fwdata = (FieldWorkScheduleData) data;

        putWorkSchedule(p, fwdata.getSchedule());
    }

    @Override
    public FieldData fetchData(FieldSandbox sb, FieldDataProvider p, Slot ds) {
        return new FieldWorkScheduleData(sb, getWorkSchedule(p));
    }

    @Override
    public GridCellRenderer getRenderer(FieldCellRendererContainer fcrc) {
        return new GridCellComboBoxRenderer();
    }

    @Override
    public GridCellEditor getEditor(FieldCellEditorContainer fcec) {
        Vector<String> names = new Vector<String>(10);

        // The blank entry goes in before any schedule name, so it is always the first choice, at
        // index 0.
        if (allowBlank)
            names.addElement("");

        // Names are taken from the sandbox of the editor container, not the current sandbox used
        // by getValueList. They are added in the list's iteration order, which is the order the
        // combo box shows.
        ExtIterator iter = fcec.getSandbox().getWorkScheduleList().itemIterator();

        for (iter.reset(); iter.hasNext(); iter.next()) {
            names.addElement(((WorkSchedule)iter.current()).getName());
        }

        DefaultComboBoxModel model = new DefaultComboBoxModel(names);

        return new GridCellComboBoxEditor(model);
    }
    
    @Override
    public List getValueList() {
       // With no current sandbox the result is null rather than an empty list, so callers must
       // check for null.
       if (Util.getCurrentSandbox() != null)
           return Util.getCurrentSandbox().getWorkScheduleList();
        else return null;
    }
    
}
