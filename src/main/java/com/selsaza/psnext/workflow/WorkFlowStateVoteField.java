/*
 * Workflow state field that records, per user, which action of the latest workflow node that user
 * has chosen. Every method reaches the item and its state through a WorkFlowInfoProvider and
 * starts from the latest node. listStates offers the targets of that node's actions, and setState
 * checks the chosen target's conditions before handing the action index, or -1 to revert, to the
 * provider. getCurrentNode and getExtraText use WorkFlowVoteNodeFinder to show the node the
 * current user already picked and when. Writing also requires the provider to report itself
 * active.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class WorkFlowStateVoteField extends WorkFlowStateField
{
	public static final long serialVersionUID = 1L;
	
	public WorkFlowStateVoteField()
	{
		super();
	}
	
	public WorkFlowStateVoteField (Sandbox sandbox, int objectType, int fieldId, ResourceBundle resourceBundle, String resourceKey)
	{
		super(sandbox, objectType, fieldId, resourceBundle, resourceKey);
		setLabel( (String)null );
	}
	
	public WorkFlowStateVoteField (WorkFlowStateVoteField copy)
	{
		super(copy);
	}
	
	@Override
	public Object clone()
	{
		// Uses the copy constructor so the clone keeps this subclass type.
		return new WorkFlowStateVoteField(this);
	}

	/**
	 * Returns the target node of each action leaving the latest node, in action order, keeping
	 * duplicates. It returns null rather than an empty list when the provider has another type or
	 * the item, state or latest node is missing.
	 */
	@Override
	public List listStates (Sandbox sandbox, FieldDataProvider fdp)
	{
		if (fdp instanceof WorkFlowInfoProvider)
		{
			WorkFlowInfoProvider fiProvider = (WorkFlowInfoProvider) fdp;
			
			WorkFlowItem item = fiProvider.getItem(sandbox);
			WorkFlowState state = fiProvider.getState(sandbox);
			if (item!=null && state!=null)
			{
				WorkFlowNode node = item.findNodeById(state.getLatestNodeId());
				if (node!=null)
				{
					ArrayList<WorkFlowNode> nodeList = new ArrayList<WorkFlowNode>();
					for (WorkFlowAction action : (LinkedNodeList<WorkFlowAction>) node.getActions())
					{
						nodeList.add(action.getNode());
					}
					
					return(nodeList);
				}
			}
		}

		return(null);
	}	
	
	/**
	 * Finds the action that leads to the chosen node's state and, if its conditions hold, passes
	 * its index to the provider. If the user's recorded action already has that index, choosing it
	 * again asks for confirmation and passes -1 instead; declining does nothing. Unmet conditions
	 * throw with their description, and a missing action throws with a bundle message.
	 */
	@Override
	public void setState (Sandbox sandbox, FieldDataProvider fdp, WorkFlowNode node) throws FieldPutDataException
	{
		if (fdp instanceof WorkFlowInfoProvider)
		{
			WorkFlowInfoProvider fiProvider = (WorkFlowInfoProvider) fdp;
			
			WorkFlowItem item = fiProvider.getItem(sandbox);
			WorkFlowState state = fiProvider.getState(sandbox);
			if (item!=null && state!=null && node!=null)
			{
				WorkFlowAction action = item.findActionByTarget(state, node.getStateId());
				if (action!=null)
				{
					if (action.isSatisfied(sandbox, fdp))
					{
						WorkFlowState.RecordedAction recAction = state.getLatestState().findAction(Client.getCurrentUser().getInternalID());
						if (recAction!=null && recAction.getActionType() == action.getActionIndex())
						{
							if (MessageDialog.showConfirm( new BundleString( messages, "Revert_workflow_message" ), new BundleString( messages, "Revert_workflow_title" ) ) == JOptionPane.YES_OPTION)
							{
								fiProvider.isActionAllowed(sandbox, -1);
							}							
						}
						else
						{
							fiProvider.isActionAllowed(sandbox, action.getActionIndex());
						}
					}
					else
					{
						throw new FieldPutDataException(action.describeConditions(sandbox, fdp));
					}
				}
				else
				{
					throw new FieldPutDataException(messages.getString("Action_no_longer_exists"));
				}
				// The valid case must return here so that it does not reach the empty
				// FieldPutDataException thrown for a wrong provider type or a null item, state or
				// node.
				return;
			}
		}
		
		throw new FieldPutDataException();
	}

	/**
	 * Returns the target of the current user's recorded action, or the latest node itself when no
	 * action matches. It returns null for other provider types or when the item, state or node is
	 * missing.
	 */
	@Override
	public WorkFlowNode getCurrentNode (Sandbox sandbox, FieldDataProvider fdp)
	{
		if (fdp instanceof WorkFlowInfoProvider)
		{
			WorkFlowInfoProvider fiProvider = (WorkFlowInfoProvider) fdp;
			return((new WorkFlowVoteNodeFinder(sandbox, fiProvider)).node);
		}
		return(null);
	}
	
	/**
	 * Returns the localized "requested on" message with its date, in bold red HTML, only when the
	 * finder matched a recorded action; otherwise it returns an empty string.
	 */
	@Override
	public String getExtraText (Sandbox sandbox, FieldDataProvider fdp)
	{
		WorkFlowInfoProvider fiProvider = (WorkFlowInfoProvider) fdp;
		
		WorkFlowVoteNodeFinder finder = new WorkFlowVoteNodeFinder(sandbox, fiProvider);
		if (finder.recordedAction != null)
		{
			Date requestedDate = new Date(finder.recordedAction.getDate().getMillis());
			String msg = MessageFormat.format( messages.getString( "_Requested_on_0_" ), new Object[] { ExtSimpleDateFormat.getDateTimeFormat( 1, 0 ).format(requestedDate)} );
			return("<B><FONT COLOR=RED>"+msg+"</FONT></B>");
		}
		
		return("");
	}

	/**
	 * Writable only when the superclass allows it, the provider is a WorkFlowInfoProvider and
	 * isActive3 returns true; a null result counts as false.
	 */
	@Override
	public boolean isWritable (FieldSandbox sandbox, FieldDataProvider fdp, Slot privSlot, FieldContext context)
	{
		if (super.isWritable(sandbox, fdp, privSlot, context))
		{
			if (fdp instanceof WorkFlowInfoProvider)
			{
				WorkFlowInfoProvider fiProvider = (WorkFlowInfoProvider) fdp;
				
				Boolean active = fiProvider.isActive3();
				if (active!=null && active.booleanValue()) return(true);
			}
		}
		return(false);		
	}	
	
	/**
	 * The constructor does all the work: it finds the latest node, the current user's recorded
	 * action on the latest state, and the node's action whose index equals that record's action
	 * type. On a match, node becomes that action's target. The fields stay null when the item,
	 * state or latest node is missing.
	 */
	public static class WorkFlowVoteNodeFinder
	{
		public WorkFlowState.RecordedAction recordedAction;
		public WorkFlowAction action;
		public WorkFlowNode node;
		
		public WorkFlowVoteNodeFinder(Sandbox sandbox, WorkFlowInfoProvider fiProvider)
		{
			WorkFlowItem item = fiProvider.getItem(sandbox);
			WorkFlowState state = fiProvider.getState(sandbox);
			if (item!=null && state!=null)
			{
				node = item.findNodeById(state.getLatestNodeId());
				if (node!=null)
				{
					recordedAction = state.getLatestState().findAction(Client.getCurrentUser().getInternalID());
					if (recordedAction!=null)
					{
						for (Iterator i = node.getActions().iterator(); i.hasNext(); )
						{
							action = (WorkFlowAction) i.next();
							if (recordedAction.getActionType() == action.getActionIndex())
							{
								node = action.getNode();
								return;
							}
						}
						// Without this reset, action would hold the last action iterated and
						// recordedAction a record matching no action, and getExtraText would still
						// print a date.
						recordedAction = null;
						action = null;
					}
				}
			}
		}
	}

	/**
	 * Bundle shared by the dialogs, error messages and date caption above, loaded once at class
	 * initialization.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName( "workflow.WorkFlowStateVoteField" );	
}
