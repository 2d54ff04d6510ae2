package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.GenerateViewDlg;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.FieldUpdaterDlg;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.LaunchPanel;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.framework.customize.UICommandInfo;
import com.selsaza.psnext.projectplanner.BaselineDialog;
import com.selsaza.psnext.reports.FormsHolder;
import com.selsaza.psnext.reports.PopupCommand;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.ScriptletCommand;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import unnamed.WorkflowActionEvent;

/**
 * The Class WFActionCmdInfo.
 */
public class WFActionCmdInfo implements Externalizable, Cloneable, MutableExpressionProvider, ItemReferencer
{

    /**
     * The Interface NoParamList.
     */
    public interface NoParamList
    {

    }

    /**
     * The Class CloseCommand.
     */
    static public class CloseCommand implements BaseActionCommand, NoParamList
    {

        /*
         * (non-Javadoc)
         * @see com.selsaza.psnext.workflow.
         * BaseActionCommand#validate(com.selsaza.psnext.framework.Sandbox ,
         * unnamed.WorkflowActionEvent)
         */
        @Override
        public boolean validate(Sandbox sandbox, WorkflowActionEvent event) throws ExtException {
            // Closes the active workspace and reports success. No parameters are used.
            Client.closeWorkspace(true);
            return true;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.BaseActionCommand#edit(com.selsaza.psnext.framework.Sandbox
         * , int)
         */
        @Override
        public boolean edit(Sandbox sandbox, int id) {
            return false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.BaseActionCommand#getSummary()
         */
        @Override
        public String getSummary() {
            return resourceBundle.getString("Active_Workspace");
        }

        /*
         * (non-Javadoc)
         * @see com.selsaza.psnext.util.NamedItem#getName()
         */
        @Override
        public String getName() {
            return resourceBundle.getString("Close");
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#isUserCommand()
         */
        @Override
        public boolean isUserCommand() {
            return true;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#hasCustomParams()
         */
        @Override
        public boolean hasCustomParams() {
            return false;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return getName();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#getParams()
         */
        @Override
        public List<CommandParam> getParams() {
            return null;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#setParams(java.util.List)
         */
        @Override
        public void setParams(List<CommandParam> params) {
            // nothing
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#copy()
         */
        @Override
        public CommandInfoProvider copy() {
            // CloseCommand has no state, so a copy is a new empty instance.
            return new CloseCommand(this);
        }

        /*
         * (non-Javadoc)
         * @see com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#
         * resolveAndValidate
         * (com.selsaza.psnext.framework.Sandbox, int, java.util.HashSet)
         */
        @Override
        public boolean resolveAndValidate(Sandbox box, int id, HashSet helper) {
            return true;
        }

        /*
         * (non-Javadoc)
         * @see
         * java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        @Override
        public void writeExternal(ObjectOutput oo) throws IOException {
        }

        /*
         * (non-Javadoc)
         * @see
         * java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        @Override
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
         */
        @Override
        public boolean referencesItem(Object item) {
            return false;
        }

        /**
         * Instantiates a new close command.
         */
        public CloseCommand()
        {

        }

        /**
         * Instantiates a new close command.
         * 
         * @param c
         *            the c
         */
        public CloseCommand(CloseCommand c)
        {

        }

    }

    /**
     * The Interface CommandListProvider.
     */
    static public interface CommandListProvider extends FormsHolder
    {

        /**
         * Gets the mode.
         * 
         * @return the mode
         */
        int getMode();

        /**
         * Gets the command list.
         * 
         * @return the command list
         */
        CommandInfoList getCommandList();

        /**
         * Sets the command list.
         * 
         * @param list
         *            the new command list
         */
        void setCommandList(CommandInfoList list);

        /**
         * Gets the count.
         * 
         * @return the count
         */
        int getCount();

    }

    /**
     * The Interface CommandInfoProvider.
     */
    static public interface CommandInfoProvider extends Externalizable, NamedItem, ItemReferencer
    {

        /**
         * The Interface PossiblyDefaultCommandInfoProvider.
         */
        static public interface PossiblyDefaultCommandInfoProvider
        {

            /**
             * Checks if is default.
             * 
             * @return true, if is default
             */
            boolean isDefault();

            /**
             * Checks if is state change.
             * 
             * @return true, if is state change
             */
            boolean isStateChange();

            /**
             * Checks if is object save.
             * 
             * @return true, if is object save
             */
            boolean isObjectSave();

            /**
             * Gets the name.
             * 
             * @return the name
             */
            String getName();
        }

        List<CommandParam> getParams();

        void setParams(List<CommandParam> params);

        CommandInfoProvider copy();

        /**
         * Resolve and validate.
         * 
         * @param sandbox
         *            the sandbox
         * @param mode
         *            the mode
         * @param dependencies
         *            the dependencies
         * @return true, if successful
         */
        boolean resolveAndValidate(Sandbox sandbox, int mode, HashSet dependencies);

        /**
         * Checks if is user command.
         * 
         * @return true, if is user command
         */
        boolean isUserCommand();

        /**
         * Checks for custom params.
         * 
         * @return true, if successful
         */
        boolean hasCustomParams();

    }

    /**
     * The Class CommandInfoList.
     */
    static public class CommandInfoList extends ArrayList<WFActionCmdInfo> implements Externalizable, ItemReferencer
    {

        private static final long serialVersionUID = 8244148930477342292L;

        private String name = null;

        /**
         * Instantiates a new command info list.
         */
        public CommandInfoList()
        {
            super();
        }

        /**
         * Instantiates a new command info list.
         * 
         * @param other
         *            the list to copy
         */
        public CommandInfoList(CommandInfoList other)
        {
            super();
            // A null source gives an empty, unnamed list. Null entries are dropped, and every
            // other entry is deep-copied through the WFActionCmdInfo copy constructor, so the two
            // lists share no command objects.
            if (other != null) {
                name = other.name;
                for (WFActionCmdInfo a : other) {
                    if (a != null) {
                        this.add(new WFActionCmdInfo(a));
                    }
                }
            }
        }

        /**
         * Removes the by name.
         * 
         * @param box
         *            the box
         * @param commandName
         *            the command name
         * @param destroy
         *            the destroy
         * @return the int
         */
        public int countCommandUsages(Sandbox box, String commandName, boolean destroy) {
            int n = 0;
            Iterator<WFActionCmdInfo> it = this.iterator();
            while (it.hasNext()) {
                WFActionCmdInfo a = (WFActionCmdInfo) it.next();
                // A match needs a non-null entry whose provider's name equals commandName;
                // getName() must not return null here. With destroy true, every match is removed
                // and the count returned. With destroy false, the method stops at the first match
                // and returns 1, leaving the list unchanged.
                if ((a != null) && (a.getCommandProvider() instanceof NamedItem) && a.getCommandProvider().getName().equals(commandName)) {
                    if (destroy) {
                        it.remove();
                        n++;
                    } else {
                        // This is a pure existence check: 1 means at least one command has this
                        // name, 0 means none.
                        return 1;
                    }
                }
            }
            return n;
        }

        /**
         * Remap forms.
         * 
         * @param sandbox
         *            the sandbox
         * @param formNumMap
         *            the form num map
         */
        public void remapForms5(Sandbox sandbox, Map formNumMap) {
            // Unlike the other loops over this list, entries are not null-checked here. A null
            // element would throw when its provider is read.
            for (WFActionCmdInfo a : this) {
                if (a.getCommandProvider() instanceof FormsHolder) {
                    ((FormsHolder) a.getCommandProvider()).remapForms(sandbox, formNumMap);
                }
            }
        }

        /**
         * Validate all.
         * 
         * @param box
         *            the box
         * @param mode
         *            the mode
         * @param dependencies
         *            the dependencies
         * @return always true
         */
        public boolean validateAll(Sandbox box, int mode, HashSet dependencies) {
            // The result of the four-argument overload is discarded, so this overload always
            // returns true. Commands may still have been removed from the list as a side effect.
            validateAll(box, mode, dependencies, null);
            return true;
        }

        /**
         * Validate all.
         * 
         * @param box
         *            the box
         * @param mode
         *            the mode
         * @param dependencies
         *            the dependencies
         * @param modMap
         *            the mod map
         * @return true, if successful
         */
        public boolean validateAll(Sandbox box, int mode, HashSet dependencies, StringBuffer modMap) {
            boolean validated = true;
            // Callers may pass null. A fresh set is used so that validate() and the providers
            // always get a non-null dependency set.
            if (dependencies == null) {
                dependencies = new HashSet();
            }
            for (Iterator<WFActionCmdInfo> it = this.iterator(); it.hasNext();) {
                WFActionCmdInfo act = (WFActionCmdInfo) it.next();
                if (act == null) {
                    continue;
                }
                // A command that fails validation is removed only when the sandbox is in DROP
                // mode. In any other mode it stays in the list, and no message is logged for it.
                boolean ok = act.validate(box, dependencies, mode);
                if (!ok && box.getUnresolvableMode() == UnresolvableMode.DROP) {
                    getLog().warn("Removing command " + act.getCommandProvider().getName() + " from the command list because it did not validate.");
                    it.remove();
                }
                // The method returns false if any non-null element failed to validate.
                if (!ok) {
                    validated = false;
                }
            }
            return validated;
        }

        /*
         * (non-Javadoc)
         * @see com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
         */
        @Override
        public boolean referencesItem(Object item) {
            // Entries are not null-checked here either, although the copy constructor and
            // validateAll skip nulls.
            for (WFActionCmdInfo a : this) {
                if (a.referencesItem(item)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Remaps the forms of the command list of the given provider.
         * 
         * @param holder
         *            the holder
         * @param sandbox
         *            the sandbox
         * @param formNumMap
         *            the form num map
         */
        public static void remapAllForms(CommandListProvider holder, Sandbox sandbox, Map formNumMap) {
            if (holder != null) {
                CommandInfoList commands = holder.getCommandList();
                if (commands != null) {
                    commands.remapForms5(sandbox, formNumMap);
                }
            }
        }

        /**
         * Checks for any custom params.
         * 
         * @return true, if successful
         */
        public boolean hasAnyCustomParams() {
            for (WFActionCmdInfo a : this) {
                if ((a != null) && (a.getCommandProvider() != null) && a.getCommandProvider().hasCustomParams()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Gets the name.
         * 
         * @return the name
         */
        public String getName() {
            // An empty name is reported as null, so callers see "" and null as the same thing.
            return (name != null) && (name.length() > 0) ? name : null;
        }

        /**
         * Sets the name.
         * 
         * @param s
         *            the new name
         */
        public void setName(String s) {
            name = s;
        }

        /*
         * (non-Javadoc)
         * @see
         * java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        @Override
        public void writeExternal(ObjectOutput oo) throws IOException {
            // Layout: a version int (0), the name, the element count, then each element.
            // readExternal reads the same order and ignores the version.
            oo.writeInt(0);
            oo.writeObject(name);
            oo.writeInt(this.size());
            for (Object elem : this) {
                oo.writeObject(elem);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        @Override
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
            oi.readInt(); // version
            name = (String) oi.readObject();
            int n = oi.readInt();
            // The loop runs exactly n times for n >= 0. A negative count would not stop at zero
            // and would keep reading until the stream fails.
            while (n-- != 0) {
                add((WFActionCmdInfo) oi.readObject());
            }
        }

    }

    /**
     * The Class CommandParam.
     */
    static public class CommandParam implements Externalizable, NamedItem
    {

        /** The Constant paramLabels. */
        public final static String paramLabels[] = { resourceBundle.getString("Email"), // 0
                resourceBundle.getString("Data_View"), // 1
                resourceBundle.getString("Start_Date"), // 2
                resourceBundle.getString("Finish_Date"), // 3
                GenerateViewDlg.bundle.getString("Interval"), // 4
                GenerateViewDlg.bundle.getString("Action"), // 5
                GenerateViewDlg.bundle.getString("Filter"), // 6
                GenerateViewDlg.bundle.getString("Preamble"), // 7
                BaselineDialog.messages.getString("BaselinesFieldName"), // 8
                resourceBundle.getString("Task_Filter"), // 9
                resourceBundle.getString("Log_Capture"), // 10
                resourceBundle.getString("Capture_Date"), // 11
                resourceBundle.getString("Name"), // 12
                resourceBundle.getString("ID"), // 13
                resourceBundle.getString("Version"), // 14
                resourceBundle.getString("Background"), // 15
                "", // 16
                resourceBundle.getString("Workspace"), // 17
                resourceBundle.getString("Layout"), // 18
                resourceBundle.getString("Template_Project_ID"), // 19
                resourceBundle.getString("Insert_Before_Task"), // 20
                "", // 21
                resourceBundle.getString("reports"), // 22
                resourceBundle.getString("updateContext")
        // 23
                };

        public final static long serialVersionUID = -1L;

        private int type;

        private Object value;

        /**
         * Instantiates a new command param.
         */
        public CommandParam()
        {

        }

        /**
         * Instantiates a new command param.
         * 
         * @param t
         *            the t
         * @param v
         *            the v
         */
        public CommandParam(int t, Object v)
        {
            type = t;
            value = v;
        }

        /**
         * Gets the type.
         * 
         * @return the type
         */
        public int getType() {
            return type;
        }

        /**
         * Gets the name of.
         * 
         * @return the name of
         */
        @Override
        public String getName() {
            // type indexes paramLabels directly. A value outside 0..23 read from a stream throws
            // ArrayIndexOutOfBoundsException, and types 16 and 21 give an empty label.
            return paramLabels[type];
        }

        /**
         * Gets the value.
         * 
         * @return the value
         */
        public Object getValue() {
            return value;
        }

        /**
         * Sets the value.
         * 
         * @param value
         *            the new value
         */
        public void setValue(Object value) {
            this.value = value;
        }

        /*
         * (non-Javadoc)
         * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        @Override
        public void writeExternal(ObjectOutput oo) throws IOException {
            // Layout: a version int (0), the type, then the value. The value must itself be
            // serializable, for example the updater list for type 16 or a MyLaunchItem for type
            // 21.
            oo.writeInt(0);
            oo.writeInt(type);
            oo.writeObject(value);
        }

        /*
         * (non-Javadoc)
         * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        @Override
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
            oi.readInt();
            type = oi.readInt();
            value = oi.readObject();
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * The Class DefaultCommandInfoProvider.
     */
    static public class DefaultCommandInfoProvider implements CommandInfoProvider, CommandInfoProvider.PossiblyDefaultCommandInfoProvider
    {

        /** The Constant serialVersionUID. */
        public final static long serialVersionUID = -1L;

        /** The labels of the default commands. */
        public final static String stateLabels[] = { resourceBundle.getString("State_Change"), resourceBundle.getString("Object_Save") };

        private int mode;

        /** The display name. */
        public transient String displayName = null;

        /**
         * Instantiates a new default command info provider.
         */
        public DefaultCommandInfoProvider()
        {
        }

        /**
         * Instantiates a new default command info provider.
         * 
         * @param m
         *            the m
         * @param name
         *            the name
         */
        public DefaultCommandInfoProvider(int m, String name)
        {
            mode = m;
            displayName = name;
        }

        /**
         * Instantiates a new default command info provider.
         * 
         * @param m
         *            the m
         */
        public DefaultCommandInfoProvider(int m) {
            this.mode = m;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#copy()
         */
        @Override
        public CommandInfoProvider copy() {
            return new DefaultCommandInfoProvider(mode, displayName);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#getParams()
         */
        @Override
        public List<CommandParam> getParams() {
            return null;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#setParams(java.util.List)
         */
        @Override
        public void setParams(List<CommandParam> params) {
            // nothing
        }

        /*
         * (non-Javadoc)
         * @see com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#
         * resolveAndValidate
         * (com.selsaza.psnext.framework.Sandbox, int, java.util.HashSet)
         */
        @Override
        public boolean resolveAndValidate(Sandbox box, int id, HashSet helper) {
            // Only mode 1 (object save) gets a computed name: the "Save" pattern filled with the
            // object type name, or the "Unknown" label when the sandbox has none.
            if (mode == 1) {
                String name = Global.getViewName(box, id);
                if (name == null) {
                    name = resourceBundle.getString("Unknown");
                }
                displayName = MessageFormat.format(resourceBundle.getString("Save"), name);
            }
            return true;
        }

        /*
         * (non-Javadoc)
         * @see com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#getName()
         */
        @Override
        public String getName() {
            // displayName is transient and not written by writeExternal. After deserialization it
            // is null until resolveAndValidate runs, and getName falls back to stateLabels[mode].
            if (displayName != null) {
                return displayName;
            }
            // mode must be 0 or 1, the only indexes in stateLabels. Any other value throws here.
            return stateLabels[mode];
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return getName();
        }

        /*
         * (non-Javadoc)
         * @see
         * java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        @Override
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
            // The version int is read and ignored; only mode is restored.
            oi.readInt();
            mode = oi.readInt();
        }

        /*
         * (non-Javadoc)
         * @see
         * java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        @Override
        public void writeExternal(ObjectOutput oo) throws IOException {
            oo.writeInt(0);
            oo.writeInt(mode);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#isUserCommand()
         */
        @Override
        public boolean isUserCommand() {
            return false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#hasCustomParams()
         */
        @Override
        public boolean hasCustomParams() {
            return false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider#isDefault()
         */
        @Override
        public boolean isDefault() {
            return true;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider#isStateChange()
         */
        @Override
        public boolean isStateChange() {
            return mode == 0;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider#isObjectSave()
         */
        @Override
        public boolean isObjectSave() {
            return mode == 1;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
         */
        @Override
        public boolean referencesItem(Object item) {
            return false;
        }

    }

    /**
     * The Class MyLaunchItem.
     */
    static public class MyLaunchItem extends ExternalCommandInfo implements BaseActionCommand
    {

        /** The Constant serialVersionUID. */
        public final static long serialVersionUID = -1L;

        /**
         * Instantiates a new my launch item.
         */
        public MyLaunchItem()
        {
            ((UICommandInfo) this).localizedName = new LocalizableString();
        }

        /**
         * Instantiates a new my launch item.
         * 
         * @param item
         *            the item
         */
        public MyLaunchItem(MyLaunchItem item)
        {
            super(item);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#copy()
         */
        @Override
        public CommandInfoProvider copy() {
            return new MyLaunchItem(this);
        }

        @Override
        public Object clone() {
            return new MyLaunchItem(this);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#getParams()
         */
        @Override
        public List<CommandParam> getParams() {
            List<CommandParam> params = new ArrayList<CommandParam>(1);
            // The parameter holds a clone, so editing it does not change this item until setParams
            // copies the fields back.
            params.add(new CommandParam(21, clone()));
            return params;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#setParams(java.util.List)
         */
        @Override
        public void setParams(List<CommandParam> params) {
            // Expects exactly the list built by getParams: element 0 of type 21, holding a
            // MyLaunchItem. An empty list or another value type throws.
            MyLaunchItem item = (MyLaunchItem) params.get(0).getValue();
            commandName = item.getLaunchApp();
            commandArgs = item.getLaunchParam();
            expression = item.getFormula();
            scriptName = item.scriptName;
            helpUrl = item.helpUrl;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return resourceBundle.getString("Launch");
        }

        /*
         * (non-Javadoc)
         * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        @Override
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
            oi.readInt();
            commandName = (String) oi.readObject();
            commandArgs = (String) oi.readObject();
            expression = (ExpressionField) oi.readObject();
            scriptName = (String) oi.readObject();
            helpUrl = (String) oi.readObject();
        }

        /*
         * (non-Javadoc)
         * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        @Override
        public void writeExternal(ObjectOutput oo) throws IOException {
            oo.writeInt(0);
            oo.writeObject(commandName);
            oo.writeObject(commandArgs);
            // The write order must match readExternal exactly: name, args, expression, script,
            // help URL.
            oo.writeObject(expression);
            oo.writeObject(scriptName);
            oo.writeObject(helpUrl);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.BaseActionCommand#edit(com.selsaza.psnext.framework.Sandbox
         * , int)
         */
        @Override
        public boolean edit(Sandbox box, int id) {
            LaunchPanel.LaunchDlg dlg = new LaunchPanel.LaunchDlg(box, null, this, false);
            dlg.show();
            if (dlg.getFieldData()) {
                return true;
            }
            return false;
        }

        /**
         * Gets the summary.
         * 
         * @return the summary
         */
        @Override
        public String getSummary() {
            return resourceBundle.getString("Launch_parameters");
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#isUserCommand()
         */
        @Override
        public boolean isUserCommand() {
            return true;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#hasCustomParams()
         */
        @Override
        public boolean hasCustomParams() {
            return true;
        }

    }

    /**
     * The Class MyFieldUpdaterItem.
     */
    static public class MyFieldUpdaterItem implements BaseActionCommand
    {

        /** The Constant serialVersionUID. */
        public final static long serialVersionUID = -1L;

        private List<FieldUpdater> updaters;

        /**
         * Instantiates a new my field updater item.
         */
        public MyFieldUpdaterItem()
        {
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#copy()
         */
        @Override
        public CommandInfoProvider copy() {
            MyFieldUpdaterItem item = new MyFieldUpdaterItem();
            if (updaters != null) {
                item.updaters = new ArrayList<FieldUpdater>(updaters.size());
                // The new list is separate from the original, but the FieldUpdater objects in it
                // are shared, not copied.
                item.updaters.addAll(updaters);
            }
            return item;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#getParams()
         */
        @Override
        public List<CommandParam> getParams() {
            List<CommandParam> params = new ArrayList<CommandParam>(1);
            params.add(new CommandParam(16, updaters));
            return params;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#setParams(java.util.List)
         */
        @Override
        public void setParams(List<CommandParam> params) {
            // Takes the list from parameter 0 by reference, without copying. Later changes the
            // caller makes to that list change this command.
            updaters = (List<FieldUpdater>) params.get(0).getValue();
        }

        /*
         * (non-Javadoc)
         * @see com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#
         * resolveAndValidate
         * (com.selsaza.psnext.framework.Sandbox, int, java.util.HashSet)
         */
        @Override
        public boolean resolveAndValidate(Sandbox box, int id, HashSet helper) {
            boolean result = true;
            if (updaters != null) {
                if (helper == null) {
                    helper = new HashSet();
                }
                // In DROP mode, unresolved updaters are removed from the live list and the result
                // becomes false. In other modes they stay and the result stays true.
                for (Iterator<FieldUpdater> it = updaters.iterator(); it.hasNext();) {
                    FieldUpdater updater = (FieldUpdater) it.next();
                    if (!updater.resolve(box, helper)) {
                        if (box.getUnresolvableMode() == UnresolvableMode.DROP) {
                            getLog().warn("Removing FieldUpdater from the command list because it did not validate.");
                            it.remove();
                            result = false;
                        }
                    }
                }
            }
            return result;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return resourceBundle.getString("Set_Field_Values");
        }

        /*
         * (non-Javadoc)
         * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        @Override
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
            oi.readInt();
            updaters = (List<FieldUpdater>) oi.readObject();
        }

        /*
         * (non-Javadoc)
         * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        @Override
        public void writeExternal(ObjectOutput oo) throws IOException {
            oo.writeInt(0);
            oo.writeObject(updaters);
        }

        /**
         * Gets the updaters.
         * 
         * @return the updaters
         */
        public List<FieldUpdater> getUpdaters() {
            return updaters;
        }

        /**
         * Sets the updaters.
         * 
         * @param list
         *            the new updaters
         */
        public void setUpdaters(List<FieldUpdater> list) {
            updaters = list;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.BaseActionCommand#validate(com.selsaza.psnext.framework.Sandbox
         * , unnamed.WorkflowActionEvent)
         */
        @Override
        public boolean validate(Sandbox sandbox, WorkflowActionEvent event) {
            FieldUpdater.Context context;
            // An event that can build its own context receives the global field list and the slot.
            // Other events get a plain context built from the provider alone.
            if (event instanceof FieldUpdater.FieldUpdateContextProvider) {
                context = ((FieldUpdater.FieldUpdateContextProvider) event).createContext(event.getProvider(), sandbox.getGlobalFieldListProvider(), event.getSlot());
            } else {
                context = new FieldUpdater.FieldUpdaterContext(event.getProvider());
            }
            // getUpdaters() may be null, for example for the default instance or after reading a
            // null list. In that case there is nothing to update.
            if (getUpdaters() != null) {
                for (FieldUpdater updater : getUpdaters()) {
                    updater.update(sandbox, context, event.getSlot());
                }
            }
            return true;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.BaseActionCommand#edit(com.selsaza.psnext.framework.Sandbox
         * , int)
         */
        @Override
        public boolean edit(Sandbox box, int id) {
            FieldListProvider fld = box.getFieldListProvider(id);

            List<FieldUpdater> updaterList = (List) getParams().get(0).getValue();
            // The dialog edits a Vector copy. The stored list changes only when the dialog reports
            // confirmed data and setParams is called.
            Vector<FieldUpdater> vector = updaterList == null ? new Vector<FieldUpdater>() : new Vector<FieldUpdater>(updaterList);
            FieldListProvider v = fld;
            // Only when a real id is given and the session mode is 128 does the dialog use the
            // global field list as its second provider; otherwise both providers are the same.
            if ((id != -1) && (Util.getCurrentSandbox().sessionMode == 128L)) {
                v = box.getGlobal();
            }
            FieldUpdaterDlg dlg = new FieldUpdaterDlg(box, vector, fld, v, true);
            dlg.show();
            if (dlg.isConfirmed()) {
                List<CommandParam> results = new ArrayList<CommandParam>(1);
                results.add(new CommandParam(16, dlg.updaters));
                setParams(results);
                return true;
            }
            return false;

        }

        /**
         * Gets the summary.
         * 
         * @return the summary
         */
        @Override
        public String getSummary() {
            if ((updaters != null) && (updaters.size() > 0)) {
                // The summary names only the first updater's target field, even when there are
                // several.
                return ((FieldUpdater) updaters.get(0)).targetField.getName();
            }
            return "";
        }

        /*
         * (non-Javadoc)
         * @see com.selsaza.psnext.util.NamedItem#getName()
         */
        @Override
        public String getName() {
            return toString();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#isUserCommand()
         */
        @Override
        public boolean isUserCommand() {
            return true;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.workflow.WFActionCmdInfo.CommandInfoProvider#hasCustomParams()
         */
        @Override
        public boolean hasCustomParams() {
            return false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
         */
        @Override
        public boolean referencesItem(Object item) {
            if (updaters != null) {
                for (FieldUpdater u : updaters) {
                    if (u.referencesItem(item)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * The logger is shared by all nested classes for messages about removed commands.
     */
    public static Log getLog() {
        return log;
    }

    /** The Constant log. */
    private static Log log = Log.getLoggerFor(WFActionCmdInfo.class);
    /**
     * This bundle is read by static initialisers of the nested classes, such as paramLabels and
     * stateLabels. It must load before those classes are used.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("workflow.WFActionCmdInfo");

    // filter -- the conditional expression to evaluate.

    public final static long serialVersionUID = -1L;

    private int type;


    /** The filter. */
    private FilterField filter = null;

    private CommandInfoProvider commandProvider;

    /** The flags. */
    private int flags = 1;


    /** The command label. */
    public final static String commandLabel = resourceBundle.getString("_0_Command");


    /** The UI command label. */
    public final static String uiCommandLabel = resourceBundle.getString("UI_Command");

    /** The system command label. */
    public final static String systemCommandLabel = resourceBundle.getString("System_Command");


    /** The default commands. */
    public static final BaseActionCommand defaultCommands[] = { new ParamDlg.MyEmailNamedItem("", -1), new MyFieldUpdaterItem(), new ParamDlg.MyViewDefItem(-1, ""),
            new ParamDlg.SetComponentItem(0L, ""), new MyLaunchItem(), new ConditionList(), new PopupCommand(0), new ScriptletCommand(), new CloseCommand() };

    /**
     * Instantiates a new WF action cmd info.
     */
    public WFActionCmdInfo()
    {
        super();
    }

    /**
     * Instantiates a new WF action cmd info.
     * 
     * @param t
     *            the t
     * @param action
     *            the action
     * @param filt
     *            the filt
     */
    public WFActionCmdInfo(int t, CommandInfoProvider action, FilterField filt)
    {
        // flags keeps its default of 1; this constructor does not set it.
        super();
        type = t;
        commandProvider = action;
        filter = filt;
    }

    /*
     * (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version 1 means flags follows the filter. readExternal reads flags only for version > 0,
        // so lowering this number or moving writeInt(flags) breaks reading.
        out.writeInt(1);
        out.writeInt(type);
        out.writeObject(commandProvider);
        out.writeObject(filter);
        out.writeInt(flags);
    }

    /*
     * (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Stream layout: version int, type int, command provider, filter, then flags only when
        // version > 0. Streams written with version 0 carry no flags, so flags keeps its field
        // default of 1.
        int version = in.readInt();
        type = in.readInt();
        commandProvider = (CommandInfoProvider) in.readObject();
        filter = (FilterField) in.readObject();
        // Older version-0 streams end after the filter. Reading one more int from them would
        // consume the next object's data.
        if (version > 0) {
            flags = in.readInt();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selsaza.psnext.framework.MutableExpressionProvider#setExpression(com.selsaza.psnext.fieldengine.ExpressionField)
     */
    @Override
    public boolean setExpression(ExpressionField expression) {
        filter = (FilterField) expression;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.selsaza.psnext.framework.MutableExpressionProvider#getExpression()
     */
    @Override
    public ExpressionField getExpression() {
        // setExpression casts any expression to FilterField, which fails for non-filter
        // expressions. The instanceof check here only guards against a null filter.
        if (filter instanceof ExpressionField) {
            return (ExpressionField) filter;
        }
        return null;
    }

    /**
     * Instantiates a copy of the given command info.
     * 
     * @param note
     *            the command info to copy
     */
    public WFActionCmdInfo(WFActionCmdInfo note)
    {
        // copyFrom does not copy flags, so this constructor takes them from the source itself.
        copyFrom(note);
        flags = note.flags;
    }

    /**
     * Copy from.
     * 
     * @param note
     *            the note
     */
    public void copyFrom(WFActionCmdInfo note)
    {
        // flags is not copied. The copy constructor sets flags itself, and copyFrom on an
        // existing object keeps that object's current flags.
        type = note.type;
        // The provider is deep-copied through copy(). Providers whose copy() ignores state, such
        // as CloseCommand, come back in their default state.
        if (note.commandProvider != null) {
            commandProvider = note.commandProvider.copy();
        } else {
            commandProvider = null;
        }
        if (note.filter != null) {
            // A filter with a negative field id is cloned, so the copy can be edited on its own. A
            // filter with a non-negative id is shared by reference between the original and the
            // copy.
            if (note.filter.getFieldId() < 0) {
                filter = (FilterField) note.filter.clone();
            } else {
                filter = note.filter;
            }
        } else {
            filter = null;
        }
    }

    /**
     * Validate.
     * 
     * @param sandbox
     *            the sandbox
     * @param done
     *            the done
     * @param mode
     *            the mode
     * @return true, if successful
     */
    public boolean validate(FieldSandbox sandbox, HashSet<?> done, int mode)
    {
        // Filters with no root are skipped. A filter with field id -1 is validated in place; any
        // other id is replaced by the filter resolved from the sandbox.
        if (filter != null && !filter.hasNoRoot()) {
            if (filter.getFieldId() == -1) {
                if (!filter.validateWith(sandbox, done)) {
                    return false;
                }
            } else {
                filter = (FilterField) filter.resolve((Sandbox) sandbox);
            }
        }
        if (commandProvider != null) {
            CommandInfoProvider newProvider = null;
            // Custom event commands and external commands (other than MyLaunchItem) are resolved
            // into a replacement provider. If resolution yields null, the current provider
            // validates itself instead. When a replacement is found, it is not validated here.
            if (commandProvider instanceof CustomCommandEventInfo) {
                // The casts to Sandbox assume the FieldSandbox argument is also a Sandbox; any
                // other implementation throws ClassCastException.
                newProvider = (CommandInfoProvider) ((CustomCommandEventInfo) commandProvider).resolve((Sandbox) sandbox);
                if (newProvider == null) {
                    return commandProvider.resolveAndValidate((Sandbox) sandbox, mode, done);
                }
                commandProvider = newProvider;
            } else if (commandProvider instanceof ExternalCommandInfo && !(commandProvider instanceof MyLaunchItem)) {
                newProvider = (CommandInfoProvider) ((ExternalCommandInfo) commandProvider).resolve((Sandbox) sandbox);
                if (newProvider == null) {
                    return commandProvider.resolveAndValidate((Sandbox) sandbox, mode, done);
                }
                commandProvider = newProvider;
            } else {
                if (!commandProvider.resolveAndValidate((Sandbox) sandbox, mode, done)) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
     */
    @Override
    public boolean referencesItem(Object item) {
        if (Field.refersTo(filter, item)) {
            return true;
        }
        if (commandProvider != null) {
            // The provider itself counts as a referenced item, as well as anything it reports
            // through its own referencesItem.
            if (item == commandProvider) {
                return true;
            }
            if (commandProvider.referencesItem(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the type.
     * 
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the type.
     * 
     * @param type
     *            the new type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Gets the command provider.
     * 
     * @return the command provider
     */
    public CommandInfoProvider getCommandProvider() {
        return commandProvider;
    }

    /**
     * Sets the command provider.
     * 
     * @param commandProvider
     *            the new command provider
     */
    public void setCommandProvider(CommandInfoProvider commandProvider) {
        this.commandProvider = commandProvider;
    }

    /**
     * Gets the flags.
     * 
     * @return the flags
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets the flags.
     * 
     * @param i
     *            the new flags
     */
    public void setFlags(int i) {
        flags = i;
    }

    /**
     * Checks for flag.
     * 
     * @param flag
     *            the flag
     * @return true, if successful
     */
    public boolean hasFlag(int flag) {
        // Tests whether any bit of the mask is set. With the default flags of 1, hasFlag(1) is
        // true and hasFlag(2) is false.
        return (flags & flag) != 0;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        if (commandProvider != null) {
            return commandProvider.toString() + ":" + getDisplayName();
        }
        return "NULL Command";
    }

    /**
     * Gets the display name.
     * 
     * @return the display name
     */
    public String getDisplayName() {
        // BaseActionCommand providers describe themselves through getSummary(). Other providers
        // are described from their first parameter.
        if (commandProvider instanceof BaseActionCommand) {
            return ((BaseActionCommand) commandProvider).getSummary();
        } else {

            List params = getParams();

            if (params == null) {
                return resourceBundle.getString("N_A");
            }

            // prompt with selected param
            if (((CommandParam) params.get(0)).getValue() != null) {
                Object param = ((CommandParam) params.get(0)).getValue();
                if (param instanceof ParamDlg.MyExpressionFieldProvider) {
                    ExpressionField expr = ((ParamDlg.MyExpressionFieldProvider) param).getExpression();
                    if (expr != null) {
                        String name = expr.getName();
                        // A named expression is shown by its name. An unnamed or empty-named one
                        // falls back to its expression text, rendered against the current sandbox.
                        if (name != null && name.length() > 0) {
                            return name;
                        }
                        return expr.getExpressionText((FieldSandbox) Util.getCurrentSandbox());
                    }
                }
                return param.toString();
            } else {
                // With no value set, the parameter's label is shown; getName() looks the label up
                // in paramLabels by type.
                if (((CommandParam) params.get(0)).getName() != null) {
                    return ((CommandParam) params.get(0)).getName();
                }
            }
        }
        return "";
    }

    /**
     * Gets the params.
     * 
     * @return the params
     */
    public List<CommandParam> getParams() {
        if (commandProvider != null) {
            return commandProvider.getParams();
        }
        return null;
    }

    /**
     * Sets the params.
     * 
     * @param params
     *            the new params
     */
    public void setParams(Object params) {
        if (commandProvider != null) {
            commandProvider.setParams((List<CommandParam>) params);
        }
    }

    /**
     * Passes filter.
     * 
     * @param box
     *            the box
     * @param row
     *            the row
     * @return true, if successful
     */
    public boolean passesFilter(Sandbox box, FieldDataProvider row) {
        // A missing filter, or one with no root, lets every row through; only a rooted filter is
        // evaluated.
        return ((getFilter() == null) || getFilter().hasNoRoot() || getFilter().evaluate(box, row));
    }

    /**
     * Gets the filter.
     * 
     * @return the filter
     */
    public FilterField getFilter() {
        return filter;
    }

    /**
     * Checks if is default.
     * 
     * @return true, if is default
     */
    public boolean isDefault() {
        if (getCommandProvider() instanceof CommandInfoProvider.PossiblyDefaultCommandInfoProvider) {
            return ((CommandInfoProvider.PossiblyDefaultCommandInfoProvider) getCommandProvider()).isDefault();
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WFActionCmdInfo) {
            WFActionCmdInfo other = (WFActionCmdInfo) obj;
            // Filter and provider are compared by identity, not with equals(). Two deep copies
            // from copyFrom are therefore unequal unless the filter was shared and the provider is
            // the same object. hashCode is not overridden to match.
            return ((type == other.type) && (filter == other.filter) && (commandProvider == other.commandProvider));
        }
        return false;
    }

}
