/*
 * Abstract field that shows and edits a workflow reference as the workflow's name. fetchData turns
 * the workflow returned by getWorkFlow into string data. storeData looks the typed name up in the
 * sandbox's workflow list for the provider and passes the match to setWorkFlow. Grid cells use a
 * combo box renderer and an editor listing the provider id's workflows, filtered by the current
 * workspace when one is set. getValueList and getValueMap expose the same list through the global
 * sandbox, and subclasses decide where a provider keeps its workflow.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class WorkFlowField
	extends DefaultField
	implements FieldGridCellEditorProvider, 
		FieldGridCellRendererProvider,
		ValueMapProvider
{

	public static ResourceBundle bundle = ExtResourceBundle
			.forBaseName("workflow.WorkFlowField");
	public static final long serialVersionUID = 7120619545641210084L;

    public WorkFlowField()
    {
    }

	/**
	 * Values are created as FieldStringData for the given sandbox, which the string casts in
	 * storeData and fetchData depend on.
	 */
	public WorkFlowField(Sandbox sandbox, int propertyId, int providerType, ResourceBundle bundle,
		String resource, XMLFieldItem xmlItem)
	{
		super(propertyId, providerType, 1, bundle, resource, xmlItem,
			new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
	}

	public abstract WorkFlowItem getWorkFlow(FieldDataProvider provider);

	public abstract void setWorkFlow(FieldDataProvider provider, WorkFlowItem workflow);
	
	@Override
	public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData value, Slot slot, FieldContext ctx)
			throws FieldPutDataException
	{
		// value must be FieldStringData; a blank or all-space name clears the workflow instead of
		// looking one up.
		String workflowName = ((FieldStringData)value).toString().trim();
		if(workflowName.length() == 0)
		{
			// Workflow field unset
			setWorkFlow(provider, (WorkFlowItem)null);
		}
		else
		{
			// The list is chosen by the provider's own id, while getEditor and the value methods
			// use getProviderId.
			WorkFlowItemList workflowList = ((Sandbox)sandbox).getWorkFlowItemList(provider
					.getFieldDataProviderId());
	
			// An unknown name throws with a bundle message and leaves the provider's workflow
			// unchanged, since setWorkFlow is never called.
			WorkFlowItem workflow = (WorkFlowItem)workflowList.getByName(workflowName);
			if(workflow != null)
				setWorkFlow(provider, workflow);
			else
				throw new FieldPutDataException(bundle.getString("Work_flow_not_found_"));
		}
	}

	@Override
	public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot dataSlot)
	{
		WorkFlowItem workflow = getWorkFlow(provider);
		// A provider with no workflow gives an empty string, which storeData turns back into null,
		// so the two methods round-trip.
		return new FieldStringData(sandbox, workflow != null ? workflow.getName() : "");
	}

	@Override
	public GridCellRenderer getRenderer(FieldCellRendererContainer container)
	{
		return new GridCellComboBoxRenderer();
	}

	@Override
	public GridCellEditor getEditor(FieldCellEditorContainer container)
	{
		Sandbox sandbox = container.getSandbox();

		// Only workflows kept by the current workspace's filter are offered; with no workspace the
		// whole list is used.
		ExtIterator iter = sandbox.getWorkFlowItemList(getProviderId()).extendedIterator();
		Workspace workspace = sandbox.getCurrentWorkspace();
		if(workspace != null)
			iter = workspace.filterIterator(sandbox, iter);

		return new GridCellComboBoxEditor(new IteratorListModel(iter, true));
	}

	@Override
	public List getValueList()
	{
		// With no global sandbox there is no list, and null is returned.
		if(Util.getSandbox() != null)
			return Util.getSandbox().getWorkFlowItemList(getProviderId());
		return null;
	}

	@Override
	public Map getValueMap()
	{
	    // The map is never null: it is empty when there is no sandbox or list, and otherwise its
	    // keys are internal ids boxed as Long with names as values, so a repeated id keeps the
	    // last name.
	    Map workflowMap = new HashMap();
	    if(Util.getSandbox() != null)
	    {
	    	List workflowList = Util.getSandbox().getWorkFlowItemList(getProviderId());
	        if(workflowList != null) 
	        {
	        	for(Iterator it = workflowList.iterator(); it.hasNext();)
	        	{
	        		WorkFlowItem workflow = (WorkFlowItem)it.next();
	        		workflowMap.put(new Long(workflow.getInternalId()), workflow.getName());
	        	}
	        }
	    }

	    return workflowMap;
	}

}
