/*
 * Models one action that a workflow node offers: a localizable name, an assignee type, an ordered
 * list of commands and an optional list of conditions that can gate it. Constructors seed default
 * commands, isSatisfied and describeConditions evaluate the conditions against field data, and
 * prepareCommands records the action's position and validates conditions and commands before use.
 * The action is written as a versioned stream, and readExternal upgrades older layouts, turning a
 * stored name string into a localizable name and an old email item into an email command. There
 * are two copy styles: copyFrom duplicates the node, while copyFields shares it.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableString;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class WorkFlowAction implements Externalizable, Cloneable, WFActionCmdInfo.CommandListProvider, LocalizableProvider, ItemReferencer
{
    public static ResourceBundle bundle = ExtResourceBundle.getBundle("workflow.WorkFlowAction");
    public static final long serialVersionUID = 1812345768910817454L;

    /**
     * getAssigneeName indexes this array, so it accepts only assignee types 0 and 1.
     */
    public static final String[] assigneeTypeNames =  {bundle.getString("Everyone"), bundle.getString("Anyone")};
    /**
     * The first two choices are the localized names, followed by the strings 2 to 30.
     */
    public static final String[] assigneeChoices = {bundle.getString("Everyone"), bundle.getString("Anyone"), "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30"};
    
    private WorkFlowNode node;
    /**
     * Starts as the localized default action name; the node constructor replaces it.
     */
    private LocalizableString name = new LocalizableString(bundle.getString("Action_Name"));
    private int assigneeType = 1;  // index into assigneeTypeNames
    private int actionIndex = 0;
    /**
     * Set to a list by every constructor; readExternal of a version 4 or later stream replaces it
     * with the stored list.
     */
    private WFActionCmdInfo.CommandInfoList commandInfos = null;
    /**
     * Stays null until setConditions, a copy or a version 4 stream supplies a list; while null,
     * the action counts as satisfied.
     */
    private ConditionList conditions = null;
    private boolean conditionsEnabled = false;

    /**
     * Not written to the stream; it is -1 until prepareCommands stores the action's position.
     */
    private transient int index = -1;
        
    @SuppressWarnings("unused")
    public WorkFlowAction()
    {
        this(null, 0);
    }
    
    public WorkFlowAction(WorkFlowNode node, int actionIndex)
    {
        this.node = node;
        commandInfos = new WFActionCmdInfo.CommandInfoList();
        // With a node, the name becomes the default prefix followed by the node's name, the action
        // index is kept, and a default command from provider 0 goes first; without a node the
        // index stays 0.
        if (node != null)
        {
            this.setName(bundle.getString("Default_action_name_prefix") + node.getName());
            this.actionIndex = actionIndex;
            commandInfos.add(new WFActionCmdInfo(
                    0,
                    new WFActionCmdInfo.DefaultCommandInfoProvider(0),
                    null));
        }
        // Every action ends with a default command from provider 1, so an action with a node
        // starts with two commands and one without a node starts with one.
        commandInfos.add(new WFActionCmdInfo(
                0,
                new WFActionCmdInfo.DefaultCommandInfoProvider(1),
                null));
    }
    
    public WorkFlowAction(WorkFlowAction orig)
    {
        copyFrom(orig);
    }
    
    public WorkFlowAction(WorkFlowAction orig, HashMap map)
    {
        copyFields(orig, map);
    }
    
    public int getIndex()
    {
        return index;
    }

    /** The command list mode of the action's commands: its index. */
    @Override
    public int getMode()
    {
        return index;
    }
    
    public void setIndex(int index)
    {
        this.index = index;
    }
    
    public int getActionIndex()
    {
        return actionIndex;
    }
    
    public WorkFlowNode getNode()
    {
        return node;
    }
    public void setNode(WorkFlowNode nodeIn)
    {
        node = nodeIn;
    }
     
    public String getName()
    {
        return name.getLocalized();
    }
    
   @Override
   public String toString()
    {
        return getName();
    }

    public void setName(String sciName)
    {
        // Recreated when null, so the value can always be set.
        if (name == null)
            name = new LocalizableString();
        name.setValue(sciName);
    }
    
    public int getAssigneeType()
    {
        return assigneeType;
    }
    
    public String getAssigneeName()
    {
        return assigneeTypeNames[assigneeType];
    }

    public void setAssigneeType(int assigneeType)
    {
        this.assigneeType = assigneeType;
    }
    
    @Override
    public WFActionCmdInfo.CommandInfoList getCommandList()
    {
        return commandInfos;
    }

    @Override
    public void setCommandList(WFActionCmdInfo.CommandInfoList commandList)
    {
        this.commandInfos = commandList;
    }

    @Override
    public int getCount()
    {
        // An action always reports one command list.
        return 1;
    }
    
    public List<WFActionCondition> getConditions()
    {
        return conditions;
    }
    
    /**
     * When conditions is still null, an empty list is created first and conds is then copied
     * into it.
     */
    public void setConditions(List<WFActionCondition> conds)
    {
        if (conditions == null)
            conditions = new ConditionList();
        // A null argument leaves the current list as it is, and an equal list skips the copy;
        // otherwise the entries of conds are copied in, so later additions to conds are not seen
        // here.
        if (conds != null && !conditions.equals(conds))
        {
           conditions.clear();
           conditions.addAll(conds);
        }
    }
    
    public boolean isConditionsEnabled()
    {
        return conditionsEnabled;
    }
    
    public void setConditionsEnabled(boolean enabled)
    {
        conditionsEnabled = enabled;
    }
    
	public boolean isSatisfied(Sandbox sb, FieldDataProvider fdp)
	{
		// Disabled or absent conditions count as satisfied; the conditions are evaluated against
		// the field data only when they are both enabled and present.
		if (conditionsEnabled && conditions != null)
		{
			return conditions.evaluate(sb, fdp);
		}
        return true;
	}
	
	public String describeConditions(Sandbox sb, FieldDataProvider fdp)
	{
	    // Describes whatever conditions exist, even when they are disabled, and gives an empty
	    // string when there are none.
	    if (conditions != null)
	        return conditions.getResultHtml(sb, fdp);
	    else
	        return "";
	}

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        int version = 5;
        
        // readExternal reads these values in this order and branches on the version, so a new
        // field has to go at the end under a higher version.
        out.writeInt(version);
        out.writeObject(node);
        out.writeObject(name);
        out.writeInt(assigneeType);
        out.writeInt(actionIndex);
        // Command list
        out.writeObject(commandInfos);
        // Conditions
        out.writeObject(conditions);
        out.writeBoolean(conditionsEnabled);
    }
        
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        int version = in.readInt();
        node = (WorkFlowNode) in.readObject();
        Object loadedName = in.readObject();
        // A stream may hold the name as a plain String; it is wrapped into a localizable name
        // through setName.
        if (loadedName instanceof String) // name string is upgrade to its localized version.
            this.setName((String)loadedName);
        else
            name = (LocalizableString)loadedName;
        assigneeType = in.readInt();

        List command = null;
        // Version 0 has no action index and version 1 adds it. Version 2 stores one email item and
        // version 3 a list of them. Versions 4 and 5 store commands, conditions and the enabled
        // flag in the same layout.
        if (version >= 1)
        {
            actionIndex = in.readInt();
        }
        if (version == 2)
        {
           EmailNamedItem enl = (EmailNamedItem) in.readObject();
           command = new ArrayList();
           command.add(enl);
        }
        if (version == 3)
        {
           command = (List) in.readObject();
        }
        if (version >= 4)
        {
            commandInfos = (WFActionCmdInfo.CommandInfoList)in.readObject();
            List conds = (List) in.readObject();
            // Conditions saved as a plain list are copied into a new ConditionList, and a null
            // entry becomes an empty one, so conditions is not null after a version 4 or later
            // read.
            if (conds instanceof ConditionList)
            {
                this.conditions = (ConditionList)conds;
            }
            else
            {
                this.conditions = new ConditionList();
                if (conds != null)
                    this.conditions.addAll((List)conds);
            }
            conditionsEnabled = in.readBoolean();
        }
        else
        {
            // attempt to come up with command info from mail list
            if ((version > 1) && (command != null) && (command.size() > 0) && (command.get(0) != null))
            {
                // create a new emailNamedItem that is non-proxy
                EmailNamedItem enl = (EmailNamedItem) command.get(0);
                // Before version 4, the first stored email item, if any, is copied into a new
                // item, wrapped, and appended as a type 2 command after the default command the
                // no-arg constructor added. Versions 0 and 1 add nothing and leave conditions
                // null.
                EmailNamedItem newEnl = new EmailNamedItem(enl);
                ParamDlg.MyEmailNamedItem mnEnl = new ParamDlg.MyEmailNamedItem(newEnl);
                WFActionCmdInfo cmdInfo = new WFActionCmdInfo(2, mnEnl, null);
                this.commandInfos.add(cmdInfo);
            }
        }
    }
    
    /**\brief Adds an email command after the 'object save' command if found, in the list.
     * 
     * This method adds an email command after the 'object save' in the action's command list.
     * If no such command is found, the email command is not added, and the call fails.
     * If a successful command is added, then a proxy named item is made, added to the
     * action's command list, and true is returned.
     * @param enl EmailNamedItem to add
     * @return true if successful
     */
    public boolean addEmailCommand(EmailNamedItem enl)
    {
        if (commandInfos == null)
            return false;
        for(int i = 0; i < commandInfos.size(); i++)
        {
            WFActionCmdInfo cmdInfo = commandInfos.get(i);
            // Only the first default command whose provider reports an object save is used; its
            // provider is cast, so a default command's provider is expected to be a
            // PossiblyDefaultCommandInfoProvider.
            if (cmdInfo != null && cmdInfo.isDefault() && ((WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider)cmdInfo.getCommandProvider()).isObjectSave())
            {
                // create a new proxy and add to the command list
                ParamDlg.MyEmailNamedItem mnEnl = new ParamDlg.MyEmailNamedItem(enl);
                WFActionCmdInfo newCmdInfo = new WFActionCmdInfo(2, mnEnl, null);
                // Inserting at i+1 places the email right after the save; for example, a save at
                // position 1 puts the email at 2 and shifts later commands by one.
                commandInfos.add(i+1, newCmdInfo);
                return true;
            }
        }
        return false;
    }
    
    public boolean prepareCommands(Sandbox sb, int index, HashSet map, StringBuffer errorText)
    {
        // The index is stored before validation, so getMode already returns it while the
        // conditions and command list are checked.
        this.index = index;
        if (conditions != null)
            conditions.resolveAndValidate(sb, index, map);
        if (commandInfos != null)
        {
            commandInfos.validateAll(sb, index, map, errorText);
        }
        // Always returns true, whatever validation finds; the command list receives errorText for
        // its messages.
        return true;
    }
    
    // Check to see if this item references another item
    @Override
    public boolean referencesItem(Object item)
    {
        // Conditions are checked before commands, and a match in either makes the action a
        // referencer.
        if (conditions != null && conditions.referencesItem(item))
            return true;
        if (commandInfos != null && commandInfos.referencesItem(item))
            return true;
        return false;
    }
    
    //-------------------------------------------------------------------------
    //  Cloneable member functions
    //-------------------------------------------------------------------------

    @Override
    public Object clone()
    {
        // Goes through copyFrom, so a clone gets its own copy of the node.
        return new WorkFlowAction(this);
    }
    
    //-------------------------------------------------------------------------
    //  Object member functions
    //-------------------------------------------------------------------------

    public void copyFrom(WorkFlowAction orig)
    {
        // Unlike copyFields, this builds a new node from the original's, and the name is set from
        // the original's localized text.
        node = new WorkFlowNode(orig.node);
        setName(orig.getName());
        assigneeType = orig.assigneeType;
        actionIndex = orig.actionIndex;
        // New lists are made and filled with the original's entries, so adding or removing entries
        // on one action leaves the other's list alone, while the entries themselves are shared.
        commandInfos = new WFActionCmdInfo.CommandInfoList();
        if (orig.commandInfos != null)
            commandInfos.addAll(orig.commandInfos);
        conditions = new ConditionList();
        if (orig.conditions != null)
            conditions.addAll(orig.conditions);
        conditionsEnabled = orig.conditionsEnabled;
    }
    public WorkFlowAction copyWithMap(HashMap map)
    {
        return new WorkFlowAction(this, map);
    }
    public void copyFieldsFrom(WorkFlowAction orig)
    {
        // Delegates with an empty map.
        copyFields(orig, new HashMap());
    }
    
    public void copyFields(WorkFlowAction orig, HashMap map)
    {
        // The node reference is shared with orig, while the name and both lists are built anew
        // from the original's.
        node = orig.node;
        this.name = new LocalizableString(orig.name);
        assigneeType = orig.assigneeType;
        actionIndex = orig.actionIndex;
        commandInfos = new WFActionCmdInfo.CommandInfoList(orig.commandInfos);
        conditions = new ConditionList(orig.conditions);
        conditionsEnabled = orig.conditionsEnabled;
    }

    @Override
    public void remapForms(Sandbox sb, Map map)
    {
        WFActionCmdInfo.CommandInfoList.remapAllForms(this, sb, map);
    }
    
    /**\brief Check to see if there are any command-targeted fields
     * @return True if there is at least one command-targeted field defined, false otherwise
     */
    public boolean hasCommands()
    {
        // A null command list counts as having no commands.
        if (commandInfos != null)
        {
            return commandInfos.hasAnyCustomParams();
        }
        else
            return false;
    }

    @Override
    public void getLocalizableItems(Object requester, long appSpecificRef, String prefix, List<LocalizableItem> items)
    {
        // Keys follow the action index; for example, prefix Node with action index 2 gives
        // Node.Action2.Name, and the conditions register under Node.Action2.
        items.add(new LocalizableItem(requester, appSpecificRef, prefix+".Action"+actionIndex+".Name", name, false));
        if (conditions != null)
            conditions.getLocalizableItems(requester, appSpecificRef, prefix+".Action"+actionIndex, items);
    }

}
