package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtException;

import unnamed.WorkflowActionEvent;

/**
 * Contract shared by workflow action commands: a command can veto an action in validate, be edited
 * in place by index, and describe itself in one line for list displays.
 */
public interface BaseActionCommand extends WFActionCmdInfo.CommandInfoProvider {

	/**
	 * Validate this action
	 * 
	 * @param sandbox the sandbox
	 * @param msg The workflow action event for this validation
	 * @return true - valid, false - aborted
	 * @throws ExtException in case of an error to abort
	 */
	boolean validate(Sandbox sandbox, WorkflowActionEvent msg) throws ExtException;

	/**
	 * Edit this item 
	 * @param index Index of this item
	 * @return true if edit is successful. Otherwise, returns false. 
	 */
	boolean edit(Sandbox sandbox, int index);

	/**
	 * 
	 * @return a one line summary string describing this command
	 */
	String getSummary();
	
	/**
	 * Marker sub-interface with no members of its own; implementing it only tags a command as a
	 * BaseActionCommand of this kind.
	 */
	interface EditorProvider extends BaseActionCommand {
	}
}
