/*
 * Builds a read-only text field that shows an item's workflow history as a log of dated entries.
 * fetchData walks the node states in the provider's WorkFlowState, writing one entry for each
 * dated node state of types 1 to 5 and then one for each recorded action inside the requested
 * slot. getSlot computes the time bounds of that history, and canRead checks whether any event
 * falls inside a slot. The grid editor shows the text in a non-editable field with a button that
 * opens a dialog holding fetchData's output for the whole history. The field-engine and grid
 * methods work only when the provider is a WorkFlowInfoProvider; otherwise they return empty text,
 * null, false or a null-provider editor.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.TextAreaDialog;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowState.RecordedAction;
import com.selsaza.psnext.workflow.WorkFlowState.WorkFlowNodeState;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class WorkFlowHistoryField extends DefaultField implements FieldGridCellEditorProvider {
	public static final long serialVersionUID = 0x1L;
	public WorkFlowHistoryField() {
	}
	/**
	 * Shared bundle that supplies every message fragment and the "WorkflowHistoryFormat" pattern
	 * passed to MessageFormat.
	 */
	public static ResourceBundle resourceBundle =
		ExtResourceBundle.forBaseName("workflow.WorkFlowHistoryField");

	/**
	 * Passes the field ids, the bundle, the name key, an empty FieldStringData default value and
	 * the sum operator to DefaultField.
	 */
	public WorkFlowHistoryField(Sandbox psnSandbox, int fieldDBID, int libraryID) {
		super(
			fieldDBID,
			libraryID,
			536870913,
			resourceBundle,
			"WorkFlowHistoryFld",
			new FieldStringData(psnSandbox),
			FieldDataOperator.getSumOperator());
	}

	/**
	 * Empty hook; fetchData calls it with onSave false before it reads any state.
	 */
	public void prepare(Sandbox sandbox, FieldDataProvider provider, boolean onSave) {
	}

	@Override
	public FieldData fetchData(FieldSandbox psnSandbox, FieldDataProvider provider, Slot slot) {
		if (provider instanceof WorkFlowInfoProvider) {
			WorkFlowInfoProvider wfp = (WorkFlowInfoProvider) provider;
			prepare((Sandbox) psnSandbox, provider, false);
			long start;
			long end;
			// A null slot means the whole history, so the range covers every long value.
			if (slot != null) {
				start = slot.getStart();
				end = slot.getEnd();
			}
			else {
				start = Long.MIN_VALUE;
				end = Long.MAX_VALUE;
			}
			StringBuffer dataOut = new StringBuffer();
			//verify that a state exists
			WorkFlowState currentState = wfp.getState((Sandbox) psnSandbox);
			// An item with no workflow state yields empty text rather than an error.
			if (currentState == null)
				return new FieldStringData(psnSandbox, "");
			List history = currentState.getHistory();
			if(history == null) {
				// Verify.check(false, ...) reports the unexpected null, and the method still
				// returns empty text.
				Verify.check(false, "Expected non-null history during call for get history.");
				return new FieldStringData(psnSandbox, "");
			}
			
			//traverse the history data collecting information for the slot range.
			WorkFlowNodeState nState = null;
			Iterator itrHist = history.iterator();
			boolean done = false;
			boolean first = true;
			// Set when the last action of a node state is followed by another node state; that
			// next node state is read early to name the resulting state. The flag makes the next
			// pass reuse it without advancing the iterator and without writing its own entry,
			// going straight to its actions.
			boolean useOldNState = false;
			while (itrHist.hasNext() || useOldNState) {
				if (useOldNState) {
					useOldNState = false;
				}
				else {
					nState = (WorkFlowNodeState) itrHist.next();
					// Node-state entries are not compared with the slot; only actions are filtered
					// by start and end. Node states without a date add no entry, but their actions
					// are still scanned.
					if (nState.getDate() != null) {
					long timeInMs = nState.getDate().getMillis();

					// Node states of type 1, 2 and 3 name the user who caused them
					// and are included in the history log.
					if (nState.getType() == 3 
							|| nState.getType() == 2
							|| nState.getType() == 1) {
						// identify the user who caused the node state
						BasicUser user =
							((Sandbox) psnSandbox).getUserDirectory().findUser(nState.getUserId());
						String userName;
						// For an unknown user id the name becomes the bundle fragment, the raw id
						// and a closing ")".
						if (user == null)
							userName =
								resourceBundle.getString("An_unknown_user_reference") + nState.getUserId() + ")";
						else
							userName = user.getDisplayName2();
						if (!first)
							dataOut.append("; ");

						if (nState.getType() == 1) {
							String msg =
								resourceBundle.getString("Created_by") + userName + ".\n";
							// The pattern gets the event time as a Date and the message text as
							// its two arguments.
							String entry =
								MessageFormat.format(
									resourceBundle.getString("WorkflowHistoryFormat"),
									new Date(timeInMs),
									msg);
							dataOut.append(entry);
						}
						if (nState.getType() == 2) {
							String msg = resourceBundle.getString("Forced_into_state")+nState.getStateName()+resourceBundle.getString("by")+ userName + ".\n";
							String entry =
								MessageFormat.format(
									resourceBundle.getString("WorkflowHistoryFormat"),
									new Date(timeInMs),
									msg);
							dataOut.append(entry);
						}						
						if (nState.getType() == 3) {
							// The type name is the part before the "/@/" marker
							int migrationIdx = nState.getDetail().indexOf("/@/");
							String typeName = nState.getDetail().substring(0, migrationIdx);
							String msg = resourceBundle.getString("Type_changed_to") + typeName + resourceBundle.getString("by") + userName + resourceBundle.getString("_migrating_the_state_to")+nState.getStateName()+".\n";
							String entry = MessageFormat.format(resourceBundle.getString("WorkflowHistoryFormat"), new Date(timeInMs), msg);
							dataOut.append(entry);
						}
					}
					
					// Node states of type 4 are recorded with the 
					// "Automatically updated" message.
					if (nState.getType() == 4) {
						String msg =
							resourceBundle.getString("Automatically_updated")+nState.getStateName()+resourceBundle.getString("to_reflect_a_new_workflow");
						String entry =
							MessageFormat.format(
								resourceBundle.getString("WorkflowHistoryFormat"),
								new Date(timeInMs),
								msg);
						dataOut.append(entry);						
					}
					
					// Node states of type 5 are recorded with the 
					// "Automatically updated" message.
					if (nState.getType() == 5) {
						String msg =
							resourceBundle.getString("Automatically_updated")+nState.getStateName()+resourceBundle.getString("to_match_changes_made_to_the");
						String entry =
							MessageFormat.format(
								resourceBundle.getString("WorkflowHistoryFormat"),
								new Date(timeInMs),
								msg);
						dataOut.append(entry);						
					}					
					
					}
				}

				// A null action list ends the whole traversal, and the text gathered so far is
				// returned.
				List actionHist = nState.getActions();
				if (actionHist == null)
					break;
				Iterator itrActionHist = actionHist.iterator();
				while (itrActionHist.hasNext()) {
					RecordedAction actionState =
						(RecordedAction) itrActionHist.next();
					long currTimeInMs = actionState.getDate().getMillis();
					// Actions are read in list order, and the first one later than end stops both
					// loops. Example: for slot [100, 200] with actions at 150 and 250, the one at
					// 150 is logged and the one at 250 ends the scan.
					if (currTimeInMs > end) {
						done = true;
						break;
					}
					// Actions earlier than start are skipped, but the scan goes on.
					if (currTimeInMs >= start) {
						if (!first)
							dataOut.append("; ");
						//identify the user who performed the action.
						BasicUser user =
							((Sandbox) psnSandbox).getUserDirectory().findUser(actionState.getActionId());
						String userName;
						if (user == null)
							userName =
								resourceBundle.getString("An_unknown_user_reference") + actionState.getActionId() + ")";
						else
							userName = user.getDisplayName2();
						String act = userName +resourceBundle. getString("performed_") + actionState.getDetail()+ resourceBundle.getString("_action");
						// If the action resulted in a state change, display the state change
						if (!itrActionHist.hasNext() && itrHist.hasNext()) {
							nState = (WorkFlowNodeState)itrHist.next();
							useOldNState = true;
							act += resourceBundle.getString("_changing_state_to")+nState.getStateName();
						}
						String msg = act+".\n";
						String entry =
							MessageFormat.format(
								resourceBundle.getString("WorkflowHistoryFormat"),
								new Date(currTimeInMs),
								msg);
						dataOut.append(entry);
					}
				}
				if (done)
					break;
			}
			return new FieldStringData(psnSandbox, dataOut.toString());
		}
		else
			//if not part of the workflow provider, do nothing
			return new FieldStringData(psnSandbox, "");
	}

	@Override
	public Slot getSlot(FieldSandbox psnSandbox, FieldDataProvider provider) {
		if (provider instanceof WorkFlowInfoProvider) {
			WorkFlowInfoProvider wfp = (WorkFlowInfoProvider) provider;
			// -55 marks a bound that was not found; if either bound keeps it, Verify.check reports
			// it and null is returned. A real timestamp of -55 would be handled the same way.
			long startT = -55;
			long endT = -55;
			WorkFlowState currentState = wfp.getState((Sandbox) psnSandbox);
			if (currentState == null
				|| currentState.getHistory() == null
				|| currentState.getHistory().size() <= 0) {
				//nothing found
			}
			else {
				//Determine the bounding dates
				WorkFlowNodeState nodeState = (WorkFlowNodeState) currentState.getHistory().get(0);
				// The start is the first node state's date only if its type is 1; otherwise a
				// warning is raised, the start stays unset and no slot is returned.
				if (nodeState.getType() == 1)
					startT = nodeState.getDate().getMillis();
				else {
					Verify.warn(false, "Expected STATE_INITIAL as first history event.");
				}
				nodeState =
					(WorkFlowNodeState) currentState.getHistory().get(currentState.getHistory().size() - 1);
				// The end is the last action of the last node state. Without actions it is that
				// node state's own date, and without a date it comes from the second-to-last node
				// state.
				if (nodeState.getActions() != null && nodeState.getActions().size() > 0) {
					RecordedAction actionState =
						(RecordedAction) nodeState.getActions().get(nodeState.getActions().size() - 1);
					endT = actionState.getDate().getMillis();
				}
				else {
					if(nodeState.getDate() != null) {
						endT = nodeState.getDate().getMillis();
					}
					else {
						//need to note when the last state change was made
						nodeState =
							(WorkFlowNodeState) currentState.getHistory().get(currentState.getHistory().size() - 2);
						// If the second-to-last node state has no actions, the check is reported
						// and its own date, if any, becomes the end.
						if(nodeState.getActions().size() == 0) {
							Verify.check(false, "Expected action history in second to last node state history.");
							if(nodeState.getDate() != null) {
								endT = nodeState.getDate().getMillis();
							}
						}
						else {
						// Otherwise the end is the last recorded action of this node state.
						RecordedAction actionState =
							(RecordedAction) nodeState.getActions().get(nodeState.getActions().size() - 1);
						endT = actionState.getDate().getMillis();						
						}
					}
				}
			}
			if (startT == -55 || endT == -55) {
				Verify.check(false, "Wasn't expecting malformed slot.");
			}
			else {
				Slot slot = new Slot(startT, endT);
				return slot;
			}
		}
		//used when the provider has no workflow
		return null;
	}

	@Override
	public boolean canRead(FieldSandbox psnSandbox, FieldDataProvider provider, Slot slot) {
		// With no slot, the field is readable exactly when a state exists and its history is not
		// empty.
		if(slot == null) {
			if (provider instanceof WorkFlowInfoProvider) {
				//verify that a state exists
				WorkFlowState currentState =
					((WorkFlowInfoProvider) provider).getState((Sandbox) psnSandbox);
				if (currentState == null
					|| currentState.getHistory() == null
					|| currentState.getHistory().size() <= 0) {
					return false;
				}
				else
					return true;
			}
			else
				return false;
		}
		else {
			if (provider instanceof WorkFlowInfoProvider) {
				WorkFlowInfoProvider wfp = (WorkFlowInfoProvider) provider;
				long start;
				long end;
				if (slot != null) {
					start = slot.getStart();
					end = slot.getEnd();
				}
				else {
					start = Long.MIN_VALUE;
					end = Long.MAX_VALUE;
				}
				WorkFlowState currentState = wfp.getState((Sandbox) psnSandbox);
				if (currentState == null)
					return false;
				List history = currentState.getHistory();
				if(history == null) {
					Verify.check(false, "Expected non-null history during call for get history.");
					return false;
				}	
	
				//traverse the history data collecting information for the slot range.
				Iterator itrHist = history.iterator();
				boolean done = false;
				// Returns true at the first node date or action inside [start, end] and false at
				// the first one past end. Unlike fetchData, node dates are checked against the
				// range here. Example: for slot [100, 200], a node dated 50 with actions at 80 and
				// 120 is skipped at 50 and 80 and returns true at 120; a node dated 250 returns
				// false without looking at its actions.
				while (itrHist.hasNext()) {
					WorkFlowNodeState nState = (WorkFlowNodeState) itrHist.next();

					//initial entry date
					if (nState.getDate() != null) {
						long timeInMs = nState.getDate().getMillis();
						if (timeInMs > end) {
							done = true;
							return false;
						}
						else if (timeInMs >= start) {
							return true;
						}
					}
	
					List actionHist = nState.getActions();
					// As in fetchData, a null action history ends the loop.
					if (actionHist == null)
						break;
					Iterator itrActionHist = actionHist.iterator();
					while (itrActionHist.hasNext()) {
						RecordedAction actionState = (RecordedAction) itrActionHist.next();
						long timeInMs = actionState.getDate().getMillis();
						if (timeInMs > end) {
							done = true;
							break;
						}
						if (timeInMs >= start) {
							return true;
						}
					}
					if (done)
						return false;
				}
				return false;
			}
			else
				return false;
		}
	}

	@Override
	public boolean isWritable(FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext fieldContext) {
	    // Writable only when the base check passes and the provider has a non-null state.
	    if(super.isWritable(sandbox, provider, slot, fieldContext) == false)
	        return false;
	    if(provider instanceof WorkFlowInfoProvider) {
	        WorkFlowState state = ( (WorkFlowInfoProvider)provider).getState((Sandbox) sandbox);
	        return (state != null);
	    }
	    return false;
	}	

	@Override
	public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
		FieldDataProvider provider = container.getDataProvider();
		// The button renderer is used only when a workflow state exists; otherwise no renderer is
		// supplied.
		if (provider instanceof WorkFlowInfoProvider
			&& ((WorkFlowInfoProvider) provider).getState(container.getSandbox()) != null) {
			return new GridCellWithButtonRenderer(
				new GridCellTextRenderer(),
				1);
		}
		else
			return null;
	}

	@Override
	public GridCellEditor getEditor(FieldCellEditorContainer container) {
		Sandbox psnSandbox = container.getSandbox();
		FieldDataProvider provider = container.getDataProvider();
		if (provider instanceof WorkFlowInfoProvider) {
			//get the current state
			WorkFlowState currentState = ((WorkFlowInfoProvider) provider).getState(psnSandbox);
			FieldGridTextEditor editor = new FieldGridTextEditor(psnSandbox);
			// The text field cannot be edited in either branch.
			editor.getTextField().setEditable(false);
			if (currentState != null) {
				final GridCellWithButtonEditor buttonEditor =
					new GridCellWithButtonEditor(editor, false);
				buttonEditor.getButton().addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						// The dialog shows fetchData with a null slot, which is the whole history,
						// and its title is the field name; finishEditing is called once show
						// returns.
						TextAreaDialog text2display = new TextAreaDialog(
							Client.getMainFrame(),
							getName() + ":",
							fetchData((FieldSandbox) psnSandbox, provider, null).toString());
						text2display.setName("dlgCollabFldWorkflowHistory");
						text2display.setTitle(getName());
						text2display.setHelpTopic("dlgCollaborationWorkflowHistory");
						text2display.configureCloseOnly();
						text2display.setSize(400, 400);
						text2display.show();
						buttonEditor.finishEditing();
					}
				});
				buttonEditor.setEditable3(false);
				return buttonEditor;
			}
			else {
				// Without a state there is no button, only a read-only text editor.
				editor.setReadOnly(true);
				return editor;
			}
		}
		else
			return new NullFDPGridCellTextEditor();
	}

	@Override
	public int getRangeKind() {
		return 2;
	}	
}
