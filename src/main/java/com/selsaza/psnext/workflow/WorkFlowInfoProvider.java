/*
 * Declares how a data provider exposes its workflow item, current state, node, assignees and
 * action permissions, along with static helpers that drive workflow actions. sendAction and
 * triggerStateChange start or advance an item's state, triggerWorkFlowStatus re-sends the event
 * for the latest transition, and refreshStates runs that over many providers before optionally
 * firing a change. Actions go out as WorkflowActionEvent objects handed to a sandbox command
 * executor. An ExtException is shown in a message dialog on some paths and thrown to the caller on
 * others.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ResponsiblePeopleProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowState.WorkFlowNodeState;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import unnamed.WorkflowActionEvent;

//	Used to retrieve the current state of a provider's WorkFlow object.
public interface WorkFlowInfoProvider {
	public WorkFlowItem getItem(Sandbox psnSandbox);
	public WorkFlowState getState(Sandbox psnSandbox);	
	public WorkFlowNode getNode(Sandbox psnSandbox);	
	public List getAssignees(Sandbox psnSandbox);
	public Boolean isActive3();
	//Using (a possibly) existing state, can the named action be performed?
	public boolean isActionAllowed(Sandbox psnSandbox, int actionType);
	String getLabel();

	/**
	 * Stateless helpers that take a sandbox and the provider's item and state as arguments.
	 */
	public static class Utilities {
		public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("workflow.WorkFlowInfoProvider");
		/**
		 * Returns false when the item or state is missing, or when the state is dirty and
		 * refreshAll is false. Otherwise it sends the item's default action under the given
		 * actionID and returns true, even if the executor threw and the error was shown in a
		 * dialog.
		 */
		public static boolean sendAction(Sandbox psnSandbox, WorkFlowInfoProvider aProvider, int actionID, long actionDate, boolean refreshAll) {
			WorkFlowItem item = aProvider.getItem(psnSandbox);
			WorkFlowState currItemState = aProvider.getState(psnSandbox);
			if (item == null || currItemState == null)
				return false;
			if (currItemState.isDirty() && refreshAll == false) // do not allow calling action on the item before refreshing the work flow state
				return false;

			// use the item's default action
			WorkFlowAction fAction = item.getDefaultAction();

			//find a WorkFlow command executor and give it the event to process
			try {
				psnSandbox.getCommandExecutor().handle(
					new WorkflowActionEvent(actionID, psnSandbox, (FieldDataProvider) aProvider, fAction, actionDate));
			} catch (ExtException e) {
				MessageDialog.showMessage(resourceBundle.getString("Exception_sending_work_flow")
					+ e.getMessage(), 1);
			}
			return true;
		}
	
		/**
		 * Finds the node the current user can move the item to and the action leading there. If
		 * there is no such node and the state still sits undirtied at the start node, the default
		 * action is used instead. The result is true only if the chosen action has commands.
		 */
		public static boolean isActionAvailable(WorkFlowItem item, WorkFlowState currItemState)
		{
			if (item == null || currItemState == null)
				return false;
			
			WorkFlowAction aAction = null;
			 //verify that a state has been initiated, or find current active step
			 WorkFlowNode newTarget = item.findTargetNode(currItemState, Client.getCurrentUser().getPersonID());
			 
			 if (newTarget != null)
				 aAction = item.findActionByTarget(currItemState, newTarget.getStateId());
			 else if (currItemState.getLatestNodeId() == item.getStartNode().getStateId()
							&& currItemState.isDirty() == false)
					aAction = item.getDefaultAction();
			 if (aAction != null)
				 return aAction.hasCommands();
			 return false;			 
		}
		
		public static boolean triggerStateChange(Sandbox psnSandbox, FieldDataProvider dataProvider, WorkFlowItem item,
				WorkFlowState currItemState, long actionDate) {
				boolean didAction = false;	
				if (item == null || currItemState == null)
					return didAction;
											
	
				// The target node is resolved for the current client user's person id.
				WorkFlowNode newTarget = item.findTargetNode(currItemState, Client.getCurrentUser().getPersonID());
				if (newTarget == null) { // couldn't find an active step, if no state has been initiated, do initial action
					if (currItemState.getLatestNodeId() == item.getStartNode().getStateId()
						&& currItemState.isDirty() == false) {
						WorkFlowAction fAction = item.getDefaultAction();
						try {
							// didAction is set before handle runs, so a failed send still reports
							// true.
							didAction = true;
							Util.getActiveSandbox().getCommandExecutor().handle(new WorkflowActionEvent(
									36,
									psnSandbox,
									dataProvider,
									fAction,
									actionDate));
						} catch (ExtException e) {
							MessageDialog.showMessage(
								resourceBundle.getString("TriggerInitiErrMsg")
									+ e.getMessage(),
								1);
						}
					}					
				}
				else { //found a full workflow item with the active step, perform the action
					WorkFlowAction fAction = item.findActionByTarget(currItemState,newTarget.getStateId());
					if (fAction != null) {
						try {
							// advance moves the state in place using the current user's id and the
							// action's index. dataProvider must also implement
							// ResponsiblePeopleProvider, or the cast throws ClassCastException.
							didAction = currItemState.advance(Client.getCurrentUser().getPersonID(), fAction.getActionIndex(), fAction, item,
										(ResponsiblePeopleProvider)dataProvider, dataProvider, 4L);
						} catch (ExtException e) {
							MessageDialog.showMessage(
								resourceBundle.getString("TriggerStateChangeErrMsg")
									+ e.getMessage(),
								1);
						}
					}
				}				
				return didAction;
			}
		
			  /**
			   * Re-sends the event behind the latest transition. For type 0 it sends an event for
			   * every action of the preceding node whose target matches the latest node, so it may
			   * send none or several. For types 1 and 4 it sends the default action if the latest
			   * node is the start node. Other types send nothing.
			   */
			  public static void triggerWorkFlowStatus(Sandbox psnSandbox, FieldDataProvider dataProvider, WorkFlowItem item,
	                    WorkFlowState currItemState, long actionDate) throws ExtException
			  {
			      if (item == null || currItemState == null)
			          return;
			      
				  //get current info about the state the item is in, and the state it was in
				  WorkFlowNodeState currItemStateInfo = currItemState.getLatestState();
				  
				  //Retrieve information about the action that caused this state change
				  if (currItemStateInfo.getType() == 0) {
					// With no preceding state, or a source node that is not found, nothing is
					// sent; an exception on this path goes to the caller.
					WorkFlowNodeState precedingState = currItemState.getPreviousState();
					if (precedingState != null)
					  {
						  WorkFlowNode sourceNode = item.findNodeById(precedingState.getNodeId());						  
						  if (sourceNode != null)
						  {	/* find action that leads to the newState */
							  LinkedNodeList actions = sourceNode.getActions();
							  for (Iterator itr = actions.iterator(); itr.hasNext();)
							  {
								 WorkFlowAction action = (WorkFlowAction)itr.next();
								 WorkFlowNode target = action.getNode();
								 if (target.getStateId() == currItemStateInfo.getNodeId())
								 {
									 psnSandbox.getCommandExecutor().handle(new WorkflowActionEvent(
												37,
												psnSandbox,
												dataProvider,
												action,
												actionDate));      
								 }
							  }
						  }				  
					  }
				  }
				  else if (currItemStateInfo.getType() == 1
		                  || currItemStateInfo.getType() == 4) {
		              if (currItemState.getLatestState().getNodeId() == item.getStartNode().getStateId()) {
		                WorkFlowAction fAction = item.getDefaultAction();
		                try {
		                  psnSandbox.getCommandExecutor().handle(new WorkflowActionEvent(
	                              37,
	                              psnSandbox,
	                              dataProvider,
	                              fAction,
	                              actionDate));
		                }
		                catch(ExtException e) {
		                    // On this path the exception is shown to the user instead of being
		                    // thrown.
		                    MessageDialog.showMessage(
		                        resourceBundle.getString("TriggerWFStatusErrMsg")
		                            +e.getMessage(), 1);
		                }
		              }
		            }
	
			  }
			  
			  /**
			   * Each provider must also be a FieldDataProvider for the cast below. An exception
			   * from triggerWorkFlowStatus stops the loop and skips the change dispatch; a
			   * propagationType of -1 skips the dispatch too.
			   */
			  public static void refreshStates(Sandbox psnSandbox, Collection<WorkFlowInfoProvider> providers, long actionDate, int propagationType)
			    throws ExtException
			  {
				if (providers == null || providers.isEmpty())
				  return;
					
				Iterator itr = providers.iterator();
				while(itr.hasNext()) {
					WorkFlowInfoProvider wip = (WorkFlowInfoProvider)itr.next();
					WorkFlowItem item = wip.getItem(psnSandbox);
					WorkFlowState currItemState = wip.getState(psnSandbox);

					Utilities.triggerWorkFlowStatus(psnSandbox,(FieldDataProvider) wip, item,
					currItemState, actionDate);
					
				}

				// propagate change to listeners if specified to do so
				if (propagationType != -1)
					psnSandbox.getChangeDispatcher().fireChange(null, propagationType);				
			  }
		} 
	}
