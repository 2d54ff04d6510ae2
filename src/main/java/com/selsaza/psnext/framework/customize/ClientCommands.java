/*
 * Gives each base client command a fixed Long id and keeps one shared instance of each command in
 * StaticContainer's sharedProperties, keyed by that id. registerCommands fills those entries, and
 * the other static methods read them: getCommand fetches one command by id, and
 * getCommandsByProvider scans every stored value for commands with a given field data provider id.
 * Because the lookups only read the shared map, registerCommands has to run before callers can get
 * these commands back. LoginCommand is the one command defined here; the rest come from the
 * planner, resource and setup classes.
 */
package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.BaselineDialog;
import com.selsaza.psnext.projectplanner.ResourceRequestToolBar;
import com.selsaza.psnext.projectplanner.TaskGrid;
import com.selsaza.psnext.projectplanner.actions.ActivateProjectAction;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.CloseAllAction;
import com.selsaza.psnext.projectplanner.actions.DeactivateProjectAction;
import com.selsaza.psnext.projectplanner.actions.LogCaptureAction;
import com.selsaza.psnext.projectplanner.actions.NewAction;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.projectplanner.actions.SaveAllAction;
import com.selsaza.psnext.projectplanner.actions.SaveAsAction;
import com.selsaza.psnext.projectplanner.actions.SavePublishAction;
import com.selsaza.psnext.resourcemgr.ContractToolBar;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.setup.PurgePlugin;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ClientCommands
{
    public ClientCommands() {
        super();
    }
    
    
    /**
      * Base client command ids.
      */
    public static final Long NO_COMMAND = new Long(0L);
    /**
     * Like NO_COMMAND, ids 1 and 2 get no entry from registerCommands, so getCommand for them
     * returns only whatever else has been put under those keys.
     */
    public static final Long RESERVED_CODE_1 = new Long(1L);
    public static final Long RESERVED_CODE_2 = new Long(2L);
    /**
     * The ids are boxed Longs, and Long compares and hashes by value, so a caller can look up a
     * command with any Long of the same value, not just these constants.
     */
    public static final Long SAVE = new Long(3L);
    public static final Long PUBLISH = new Long(4L);
    public static final Long SAVE_ALL = new Long(5L);
    public static final Long SAVE_PUBLISH = new Long(6L);
    public static final Long SAVE_BASELINE = new Long(7L);
    public static final Long DEACTIVATE_PROJECT = new Long(8L);
    public static final Long ACTIVATE_PROJECT = new Long(9L);
    public static final Long PURGE_PROJECT = new Long(10L);
    public static final Long PUBLISH_RESOURCE = new Long(11L);
    public static final Long PURGE_RESOURCE = new Long(12L);
    public static final Long REMOVE_BASELINE = new Long(13L);
    public static final Long SAVE_AS = new Long(14L);
    public static final Long NEW = new Long(15L);
    public static final Long OPEN = new Long(16L);
    public static final Long CLOSE = new Long(17L);
    public static final Long CLOSE_ALL = new Long(18L);
    public static final Long APPROVE_REQUEST = new Long(19L);
    public static final Long SUBMIT_REQUEST = new Long(20L);
    public static final Long REWORK_REQUEST = new Long(21L);
    public static final Long RECALL_REQUEST = new Long(22L);
    public static final Long REVISE_REQUEST = new Long(23L);
    public static final Long TRUNCATE_REQUESTS = new Long(24L);
    public static final Long SUBMIT_CONTRACT = new Long(25L);
    public static final Long REWORK_CONTRACT = new Long(26L);
    public static final Long RECALL_CONTRACT = new Long(27L);    
    public static final Long LOG_CAPTURE = new Long(28L);  // log capture on / off command
    public static final Long INSERT_TEMPLATE = new Long(29L);  // insert template command
    public static final Long LOGIN = new Long(30L);  // log in command
   
    /**
      * Static method use to register all the commands
      */
    public static final void registerCommands() {
        // Puts one command under each id from SAVE (3) to LOGIN (30), 28 entries in all. Each
        // constructor runs ClientCommand's constructor, which calls initialize with
        // Util.getSandbox(), so the sandbox has to be available when this method runs.
        SaveAction.MyCommand command = new SaveAction.MyCommand();        
        // The key here is only what getCommand looks up. ClientCommand.execute uses the command's
        // own getCommandId for the custom event lookup, and that id comes from the command class,
        // not from this key.
        StaticContainer.getInstance().sharedProperties.put(SAVE, command);

        PublishAction.MyCommand command1 = new PublishAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(PUBLISH, command1);
 
        SaveAllAction.MyCommand command2 = new SaveAllAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(SAVE_ALL, command2);

        SavePublishAction.MyCommand command3 = new SavePublishAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(SAVE_PUBLISH,command3);
        
        BaselineDialog.SaveBaselineCommand command4 = new BaselineDialog.SaveBaselineCommand();
        StaticContainer.getInstance().sharedProperties.put(SAVE_BASELINE,command4);
                
        BaselineDialog.RemoveBaselineCommand command5 = new BaselineDialog.RemoveBaselineCommand();
        StaticContainer.getInstance().sharedProperties.put(REMOVE_BASELINE,command5);
             
        ActivateProjectAction.MyCommand command6 = new ActivateProjectAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(ACTIVATE_PROJECT,command6); 
        
        DeactivateProjectAction.MyCommand command7 = new DeactivateProjectAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(DEACTIVATE_PROJECT,command7);
        
        PurgePlugin.PurgeProjectCommand command8 = new PurgePlugin.PurgeProjectCommand();
        StaticContainer.getInstance().sharedProperties.put(PURGE_PROJECT,command8);
       
        PurgePlugin.PurgeResourceCommand command9 = new PurgePlugin.PurgeResourceCommand();
        StaticContainer.getInstance().sharedProperties.put(PURGE_RESOURCE,command9);
       
        ResourceMgr.PublishResourceCommand command10 = new ResourceMgr.PublishResourceCommand();
        StaticContainer.getInstance().sharedProperties.put(PUBLISH_RESOURCE,command10);

        SaveAsAction.MyCommand command11 = new SaveAsAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(SAVE_AS, command11);

        NewAction.MyCommand command12 = new NewAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(NEW, command12);

        OpenAction.MyCommand command13 = new OpenAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(OPEN, command13);

        CloseAction.MyCommand command14 = new CloseAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(CLOSE, command14);

        CloseAllAction.MyCommand command15 = new CloseAllAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(CLOSE_ALL, command15);

        ResourceRequestToolBar.ApproveAction.MyCommand command16 = new ResourceRequestToolBar.ApproveAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(APPROVE_REQUEST, command16);

        ResourceRequestToolBar.SubmitAction.MyCommand command17 = new ResourceRequestToolBar.SubmitAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(SUBMIT_REQUEST, command17);

        ResourceRequestToolBar.RecallAction.MyCommand command18 = new ResourceRequestToolBar.RecallAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(RECALL_REQUEST, command18);

        ResourceRequestToolBar.ReworkAction.MyCommand command19 = new ResourceRequestToolBar.ReworkAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(REWORK_REQUEST, command19);

        ResourceRequestToolBar.ReviseAction.MyCommand command20 = new ResourceRequestToolBar.ReviseAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(REVISE_REQUEST, command20);

        ResourceRequestToolBar.TruncateRequestsAction.MyCommand truncateRequestsCommand = new ResourceRequestToolBar.TruncateRequestsAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(TRUNCATE_REQUESTS, truncateRequestsCommand);

        ContractToolBar.SubmitAction.MyCommand truncateContractCommand = new ContractToolBar.SubmitAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(SUBMIT_CONTRACT, truncateContractCommand);

        ContractToolBar.RecallAction.MyCommand recallCommand = new ContractToolBar.RecallAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(RECALL_CONTRACT, recallCommand);

        ContractToolBar.ReworkAction.MyCommand reworkCommand = new ContractToolBar.ReworkAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(REWORK_CONTRACT, reworkCommand);
        
        // LoginCommand is registered like the others, so it is returned by getCommand(LOGIN) and
        // by getCommandsByProvider(-1).
        LoginCommand loginCommand = new LoginCommand();
        StaticContainer.getInstance().sharedProperties.put(LOGIN, loginCommand);
        
		LogCaptureAction.MyCommand logCaptureCommand = new LogCaptureAction.MyCommand();
        StaticContainer.getInstance().sharedProperties.put(LOG_CAPTURE, logCaptureCommand);

        TaskGrid.InsertTemplateCommand insertTemplateCommand = new TaskGrid.InsertTemplateCommand();
        StaticContainer.getInstance().sharedProperties.put(INSERT_TEMPLATE, insertTemplateCommand);
    
    }
    
    /**
     * A null from the map comes back as null, because casting null succeeds. A stored value that
     * is not a ClientCommand throws ClassCastException here.
     */
    public static final ClientCommand getCommand(final Long n) {
        return (ClientCommand) StaticContainer.getInstance().sharedProperties.get(n);
    }
    
    /**
     * A command that cannot be shown in a menu or tool bar; it carries its id, name and field data
     * provider id of -1.
     */
    public static class LoginCommand extends ClientCommand
    {
        /**
         * ClientCommand's constructor still runs first and calls initialize, which this class
         * overrides to do nothing, so no field setup happens for this command.
         */
        public LoginCommand() {
        
        }

        @Override
        public String getCommandName() {
            // The name is read from the resource bundle key "login" on every call, and the
            // inherited toString returns this name.
            return Util.getResources().getString("login");
        }
        @Override
        public void initialize(Sandbox sandbox) { }
        /**
         * Overriding getCommandId also fixes getCommandCode, which calls getCommandId, so both
         * return LOGIN (30) instead of calling each other.
         */
        @Override
        public Long getCommandId() { return LOGIN; }
        /**
         * With both visibility methods returning false, the inherited isInteractive returns false
         * for this command.
         */
        @Override
        public boolean isVisibleInMenu() { return false; }
        @Override
        public boolean isVisibleInToolBar() { return false; }
        @Override
        public boolean isEnabled() { return true; }
        /**
         * No other value in this file is -1, so getCommandsByProvider(-1) matches this command and
         * any registered command that also reports -1.
         */
        @Override
        public int getFieldDataProviderId() { return -1; }
        
    }

    /**
      * Returns all the registered commands with the given field data provider id.
      */
    public static final List<ClientCommand> getCommandsByProvider(final int n) {
        // A new list is built on every call, so a caller may change it without touching the
        // registry.
        final List<ClientCommand> list = new ArrayList<ClientCommand>();
        final Collection<Object> values = StaticContainer.getInstance().sharedProperties.values();
        final Iterator<Object> iterator = values.iterator();
        while (iterator.hasNext()) {
            // Every value in sharedProperties is cast to ClientCommand, so a value of any other
            // type throws ClassCastException, and a null value fails on the next line.
            final ClientCommand clientCommand = (ClientCommand) iterator.next();
            // Plain int equality. For example, n = -1 keeps LoginCommand, while a command
            // reporting 5 is skipped.
            if (clientCommand.getFieldDataProviderId() == n) {
                list.add(clientCommand);
                    }
            }
        return list;
    }
    
    /**
      * Tells whether any registered command has the given field data provider id.
      */
    public static final boolean hasCommandsForProvider(final int n) {
        // Builds the whole matching list only to test its size, so it returns false when no
        // command matches, including when nothing has been registered.
        return getCommandsByProvider(n).size() > 0;
    }
    
}
