package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Slot;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;
import java.util.List;

/** 
 * Base class for reports that show tasks in a node grid.
 */
public abstract class ReportNodeGrid extends AbstractReportGenerator
{
    public static final long serialVersionUID = 2069655985969088456L;
    
    // subpanels
    public PrimitiveBlock primitiveBlock;
    public BasicBlock     basicBlock;
    
    // title of grid
    public String title;  
    
    public ReportNodeGrid() { 
        super();
    }
    
    // copy constructor
    public ReportNodeGrid(ReportNodeGrid source) {
        super(source);
    }

    // collects the print page iterator
    @Override
    public void applyPageSetup(Collection components, PageSetupPreference pref)
    {
        // follow the first child down to the print page iterator
        Component c = panel.getComponent(0);
        // Only the first child is followed at each depth; the walk stops at the first
        // PrintPageIterator or at a leaf component, and nothing is added if no such iterator is
        // found.
        while(true) {
            if (c instanceof PrintPageIterator) {
                if (c instanceof PrintPageIterator.SettableConstraintsProvider) {
                    ((PrintPageIterator.SettableConstraintsProvider) c).setConstraints(layoutConstraint);
                }
                components.add(c);
                break;
            } else 
            if (c instanceof Container) {
                if (((Container) c).getComponentCount() > 0)
                    c = ((Container) c).getComponent(0);
                else
                    break;
            } else {
                break;
            }
        }
    }
    
    // creates the panel
    @Override
    public void initPanel(FieldIteratorProvider fip)
    {
        createPanel(fip);
    }
    
    // collects the controlled filter field
    @Override
    public void collectReports(FieldIteratorProvider fip, List controlledReportFields) {
		FilterField f = primitiveBlock.getFilterField();
		// Only a filter field with provider id 2 and flag 0x40000 set is handed on to the
		// controlling report.
		if( f != null && 
			f.getProviderId() == 2 &&
			(f.getFlags() & 0x40000) != 0) 
		{
		    controlledReportFields.add(f);
		}
    }
    
    // applies iterator
    @Override
    public void applyIterator(FieldIteratorProvider fip) 
    {
        FilterField f = basicBlock.getFilterField();
        // The same test as in collectReports, but here made on the basic block's filter field.
        if (f != null && 
            f.getProviderId() == 2 && 
            (f.getFlags() & 0x40000) != 0) 
        {
    		Sandbox sb = fip.getSandbox();
    		Slot slot = null;
    
            // build the iterator
            ExtIterator ei = fip.projectIterator();            
            // The primitive block's criteria narrow the project iterator only when it defines a
            // formula or a filter field.
            if (primitiveBlock.getFilter() != null || primitiveBlock.getFilterField() != null) {
           		ei = new CriteriaExtIterator(ei, primitiveBlock.getCriteria(sb));
            }
            
    		// slot is passed as null to toSqlClause.
    		sb.getQueryEngine().loadTasks(ei, f.toSqlClause(sb, 2, slot));            
        }
    }
    
}
