/*
 * Shows and edits the system-administration user list as an organized grid, and supplies the data
 * model and grid that the grid view uses. When the view is added, it registers four commands with
 * the manager's action list: import users from resources, auto-reset passwords by e-mail, set one
 * password, and clear locks. The commands read the current selection through the static grid and
 * data-model getters, and they save changes through UserProcessor. The password commands take each
 * user's lock before changing that user. The nested ViewPreference and ViewPreferenceList hold the
 * saved column layout and user filter, and each writes a leading version int when serialized. The
 * preference plugin and the list send message 24 on apply, reset or refresh, which onMessage turns
 * into a row refresh and a column reapply. TokenPanel is a toolbar item that shows two counts and
 * reloads them on messages 110 and 120, and registerListeners sends message 120.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPODefinitionView;
import com.selsaza.psnext.framework.OrganizedPOGrid;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.SecurityObject;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.EmailMsgDialog;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.ToolBarItem;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UserDefinitionView extends OrganizedPODefinitionView
{
    /**
     * The manager passed in is what getMgr() returns later: addNotify uses it to register the
     * commands, and createIterators uses it to build the print copy.
     */
    public UserDefinitionView(SysAdmin mgr)
    {
        super(mgr);
    }

    /**
     * Static so that ViewPreferencePlugin.getPreferenceKey can use the same key without a view
     * instance.
     */
    public static String getUsersTitle()
    {
        return "Users";
    }

    @Override
    public long getViewId()
    {
        // The same value 512 is returned by ViewPreference.getTabId, ViewPreference.getViewId and
        // ViewPreferencePlugin.getPreferenceId, so these must change together.
        return 512L;
    }

    @Override
    public OrganizedPOGridDataModel createDataModel()
    {
        // createGrid casts whatever model it receives to UserGridDataModel, so this method must
        // keep returning that type.
        return new UserGridDataModel(this);
    }

    @Override
    public OrganizedPOGrid createGrid(OrganizedPOGridDataModel dataModel)
    {
        // Passing a model that createDataModel did not make fails here with a ClassCastException.
        return new UserGrid(this, (UserGridDataModel)dataModel);
    }

    @Override
    public void initActions()
    {
        // Only sends message 27 with this view as the source; the command listeners themselves are
        // added in addNotify.
        Util.getSandbox().getMessageDispatcher().sendMessage(this, 27);
    }

    @Override
    public int getViewFlags()
    {
        return 3;
    }

    @Override
    public String getHelpKey()
    {
        return messages.getString("Log_Capture_Selected_Users");
    }

    @Override
    public String getLabelFor(int selectedCount)
    {
        // The count is boxed as an Integer for the bundle pattern; for example, selectedCount 3 is
        // formatted as "3" into the pattern's placeholder.
        return MessageFormat.format(messages.getString("_0_Users_logged_"), new Object[] { new Integer(selectedCount) });
    }

    @Override
    public String getSuccessMessage()
    {
        return messages.getString("_1_User_logged_");
    }

    @Override
    public String getDialogTitle()
    {
        return "dlgUsersLogged";
    }

    @Override
    public int getCurrentVersion()
    {
        return -1;
    }

    @Override
    public void saveItem(OrganizedPO po) throws Throwable
    {
        // Clears the internal lock field first so the saved record carries lock 0; the auto-reset
        // command does the same before its own unlock save, but passes false instead of true.
        po.setInternalLock(0L);
        // As in the resource and cost definition views, a save from the grid suppresses the
        // per-user warnings.
        UserProcessor.saveUserInteractive((User)po, true);
    }

    @Override
    public void onMessage(Object msg, int msgId)
    {
        // Ids 24, 109 and 170 share one branch; 24 is also the id that
        // ViewPreferencePlugin.onApply and ViewPreferenceList.reset/refresh send, so applying
        // user-grid options ends up here.
        switch(msgId)
        {
            case 24:
            case 109:
            case 170:
                getGrid().rowModel.refreshRows();
                applyColumnModel();  // removes the deleted field if it was current
                break;
            case 34:
                // Only the side effects of isValid are wanted here; its boolean result is dropped.
                getPreferenceList().isValid(Util.getSandbox());
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the view and every nested class, including the static ones, for labels, warnings
     * and formatted messages.
     */
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("sysadmin.SysAdmin");

    
    /**
     * Releases the locks held by each selected user after a yes/no confirmation, then reports the
     * total number of locks cleared.
     */
    class ClearLocksCommand extends ExtActionListenerAdapter
    {
        public ClearLocksCommand()
        {
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            // The iterator covers the users of the selected rows; reset rewinds it before the
            // emptiness check.
            ExtIterator it = getClearLocksActionModel(UserDefinitionView.this).getSelectedItems(getClearLocksActionGrid(UserDefinitionView.this).getSelectedRows(false), false);
            it.reset();
            if (!it.hasNext())
            {
                // When nothing is selected, the command warns and stops without asking for
                // confirmation.
                MessageDialog.showWarning(messages, "No_users_selected_");
                return;
            }

            // confirm
            if (MessageDialog.showYesNo(messages, "Clearing_locks_may_result", "Clear_Locks1",
                    "dlgClearLocks") == 1)
            {
                // An answer of 1 from the yes/no dialog cancels the command before any lock is
                // released.
                return;
            }

            // Sums the counts returned by SysAdmin.releaseUserLocks; for example, two users
            // holding 3 and 2 locks give 5.
            int numLocksCleared = 0;
            while (it.hasNext())
            {
                // for each selected user...
                User user = (User)it.next();
                try
                {
                    numLocksCleared += SysAdmin.releaseUserLocks(user);
                }
                catch (ExtException e)
                {
                    ErrorProcessing.report(e);
                    // The first failure is reported and stops the loop, so later users keep their
                    // locks, and the count shown below covers only the users handled before the
                    // failure.
                    break;
                }
            }
            MessageDialog.showFormattedMessage(messages, "_0_locks_cleared_", new Object[] { new Integer(numLocksCleared) }, "dlgLocksCleared");
        }

        @Override
        public void applyEnabled(ExtAction action)
        {
            // The action is enabled exactly when at least one user is selected; the single next()
            // call only probes and does not change the outcome.
            ExtIterator it = getClearLocksModel(UserDefinitionView.this).getSelectedItems(getClearLocksGrid(UserDefinitionView.this).getSelectedRows(false), false);
            it.reset();
            boolean needsToEnable = false;
            if (it.hasNext())
            {
                it.next();
                needsToEnable = true;
            }
            action.setEnabled(needsToEnable);
        }

        @Override
        public Component getFocusComponent()
        {
            return UserDefinitionView.this;
        }

        @Override
        public Container getContainer()
        {
            return UserDefinitionView.this;
        }
    }
    
    /**
     * Changes the password of one selected user after taking that user's lock.
     */
    class SetPasswordCommand extends ExtActionListenerAdapter
    {
        public SetPasswordCommand()
        {
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            ExtIterator it = getSetPasswordActionModel(UserDefinitionView.this).getSelectedItems(getSetPasswordActionGrid(UserDefinitionView.this).getSelectedRows(false), false);
            it.reset();
            if (it.hasNext())
            {
                // peek reads the first selected user without advancing. applyEnabled allows the
                // action only for a one-user selection, but the action itself uses the first user
                // if more are selected.
                User user = (User)it.peek();
                // If the lock cannot be taken, the password dialog never opens and only a log line
                // records it; the user sees no message.
                if(Locker.Helper.tryLock(user))
                {
                    if (SysAdmin.changePassword(user))
                    {
                        // On a true result the data model is told this user changed and the edit
                        // is ended so the grid shows the change; when changePassword returns
                        // false, the model is not notified.
                        getUserDataModel(UserDefinitionView.this).onPOChanged(user);
                        getUserActionModel(UserDefinitionView.this).endEdit();
                    }
                }
                else
                {
                    logger.error("Error locking user: " + user.getDescription());
                }
            }
            else
            {
                MessageDialog.showWarning(messages, "You_must_first_select_a_user");
            }
        }

        @Override
        public void applyEnabled(ExtAction action)
        {
            boolean enabled = false;
            // Requires the canSetPasswords right and exactly one selected user: hasNext proves
            // there is at least one, and after one next() a false hasNext proves there is no
            // second. For example, two selected rows leave the action disabled.
            if (Util.getUserRights().canSetPasswords)
            {
                ExtIterator it = getSetPasswordEnableModel(UserDefinitionView.this).getSelectedItems(getSetPasswordGrid(UserDefinitionView.this).getSelectedRows(false), false);
                it.reset();
                enabled = it.hasNext();
                if(enabled)
                {
                    it.next();
                    enabled = !it.hasNext();
                }
            }
            action.setEnabled(enabled);
        }

        @Override
        public Component getFocusComponent()
        {
            return UserDefinitionView.this;
        }

        @Override
        public Container getContainer()
        {
            return UserDefinitionView.this;
        }
    }
    
    /**
     * Creates users from the resources chosen in a dialog and then reloads the whole data model.
     */
    class ImportFromResourcesCommand extends ExtActionListenerAdapter
    {
        public ImportFromResourcesCommand()
        {
        }

        @Override
        public void applyEnabled(ExtAction action)
        {
            action.setEnabled(!Util.isOfflineMode());
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            try
            {
                // The wait cursor is pushed before the dialog opens and popped in finally, so it
                // is restored even when the dialog or the user creation throws.
                CursorMgr.pushWaitCursor();
                LinkedNodeList persons;
                ImportResourceDialog dlog = new ImportResourceDialog(Client.getBaseFrame(), messages, "Select_Resources", true);
                dlog.setDialogName("dlgSelectResources");
                dlog.show();
                persons = (LinkedNodeList)dlog.getNodeList();
                // A null or empty selection creates nothing and skips the refresh.
                if (persons != null && (!persons.isEmpty()))
                {
                    // When no role is chosen in the dialog, 0 is passed as the role id and stored
                    // on every person.
                    createUsersFromPersons(persons, (dlog.getSelectedRole() != null ? dlog.getSelectedRole().getInternalId() : 0L));
                    getDataModel(UserDefinitionView.this).refreshAll();
                }
            }
            catch (Throwable t)
            {
                // Any Throwable, errors included, is reported with context instead of propagating
                // out of the action handler.
                ErrorProcessing.reportWithContext(t, "Import from Resource Action in SysAdmin");
            }
            finally
            {
                CursorMgr.popCursor();
            }
        }

        @Override
        public Component getFocusComponent()
        {
            return UserDefinitionView.this;
        }

        @Override
        public Container getContainer()
        {
            return UserDefinitionView.this;
        }
    }

    /**
     * Sends password-reset e-mails to the selected users who have a usable address and whose lock
     * can be taken, then sets their lock back to 0 and saves them again.
     */
    class AutoResetPasswordsCommand extends ExtActionListenerAdapter
    {
        public AutoResetPasswordsCommand()
        {
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            // Its overrideUserOptions flag is passed to each person's e-mail options to decide
            // whether an address counts as available.
            EmailSetupObject emailSetupObject = Util.getSandbox().getEmailSetup();

            // If no row is selected, this stays null and the whole method does nothing.
            LinkedNodeList invalidEmailList = null; // reset ID list

            ExtIterator it = getAutoResetActionModel(UserDefinitionView.this).getSelectedItems(getAutoResetActionGrid(UserDefinitionView.this).getSelectedRows(false),
                    false);

            it.reset();
            if (it.hasNext())
            {
                // Initialize error lists for Emailing
                Vector invalidMailUserList = new Vector();
                // invalidMailUserList first holds the names of users without a usable address and
                // is later cleared and reused for names whose unlock save failed. invalidEmailList
                // holds the Long internal ids handed to the reset. failedToUnlockUserList holds
                // the users locked here, and each of them is unlocked at the end.
                Vector lockedUserList = new Vector();
                invalidEmailList = new LinkedNodeList();
                Vector failedToUnlockUserList = new Vector();

                // build a list of internal IDs of users to auto-reset their password
                while (it.hasNext())
                {
                    // Each user lands in exactly one group: reset plus unlock lists (address
                    // usable and lock taken), locked names, or invalid-address names. For example,
                    // five users with one locked and one without an address leave three ids to
                    // reset.
                    User user = (User)it.next();

                    Person person = user.getPerson();
                    if (person.getEmailOptions().hasAvailableEmail(emailSetupObject.overrideUserOptions()))
                    {
                        // a user that can't be locked here can't get an automatic password reset
                        if (Locker.Helper.tryLock(user))
                        {
                            // add to the auto-reset email list, for processing in below loop
                            invalidEmailList.add(new Long(user.getInternalId()));
                            // add to the list for unlocking later
                            failedToUnlockUserList.add(user);
                        }
                        else
                        {
                            // user is locked, warn UI-client that we can't reset his password
                            lockedUserList.add(user.getName());
                        }
                    }
                    else
                    {
                        // user's e-mail is invalid
                        invalidMailUserList.add(user.getName());
                    }
                }

                // prepare to display the error messages
                String errMsg = messages.getString("Locked_users_");
                // Each name is appended with a newline after the bundle heading, so the dialog
                // lists one user per line.
                for(int index = 0; index < lockedUserList.size(); index++)
                {
                    errMsg += (String)lockedUserList.get(index) + "\n";
                }

                String invalidEmailMsg = messages.getString("Invalid_email_for_users_");
                for(int index = 0; index < invalidMailUserList.size(); index++)
                {
                    invalidEmailMsg += (String)invalidMailUserList.get(index) + "\n";
                }

                int result = 0;
                // result stays 0 when no dialog is shown. A non-zero answer to the locked-users
                // dialog suppresses both the invalid-address dialog and the reset.
                if (lockedUserList.size() > 0)
                {
                    result = MessageDialog.showOkCancel(errMsg, messages.getString("Locked_users_detected"), "dlgLockedUsers");
                }
                // display the list of users with invalid eMail addresses
                if(result == 0 && invalidMailUserList.size() > 0)
                {
                    result = MessageDialog.showOkCancel(invalidEmailMsg, messages.getString("Invalid_addresses_detected"), "dlgInvalidAddresses");
                }

                // proceed only if there are valid users
                if(invalidEmailList.size() > 0 && result == 0)
                {
                    // Reached only when at least one user was locked here and neither warning
                    // dialog returned a non-zero answer; the security setup supplies the default
                    // reset subject and message for the dialog.
                    SecurityObject securityObject = Util.getSandbox().getSecurityObject();

                    // show a dialog for the reset mail parameters
                    EmailMsgDialog emailDialog = new EmailMsgDialog(Client.getBaseFrame(), messages, "Auto_Reset_Password_Email",
                            securityObject.getResetSubject(), securityObject.getResetMessage());
                    emailDialog.setName("dlgAutoResetPasswordEmail");
                    emailDialog.show();

                    int ret = emailDialog.getResult();
                    // Only a dialog result of 1 sends anything; the subject, the body and the
                    // force-change flag are read back from the dialog.
                    if (ret == 1)
                    {
                        String subject = emailDialog.getSubject();
                        String body = emailDialog.getContent();
                        boolean changePasswordOnLogin = emailDialog.isForcePasswordChange();

                        // A null or empty body skips the reset even after the dialog was
                        // confirmed; the subject is not checked.
                        if (body != null && body.length() > 0)
                        {
                            try
                            {
                                UserProcessor.autoResetUserPasswords(subject, body, changePasswordOnLogin, invalidEmailList);
                            }
                            catch (Throwable t)
                            {
                                // A failure in the reset is reported and does not stop the unlock
                                // loop below.
                                ErrorProcessing.report(t);
                            }
                        }
                    }
                }

                // Try to unlock all users
                invalidMailUserList.clear();
                // Runs whatever happened above, so each user locked in the first loop has lock 0
                // saved back, including when a dialog was cancelled.
                for (int index = 0; index < failedToUnlockUserList.size(); index++)
                {
                    User u = (User)failedToUnlockUserList.get(index);
                    u.setInternalLock(0L);
                    try
                    {
                        UserProcessor.saveUserInteractive(u, false);
                    }
                    catch (Throwable t)
                    {
                        // A failed unlock save adds the name to the reused list and moves on to
                        // the next user.
                        invalidMailUserList.add(u.getName());
                        ErrorProcessing.reportWithContext(t, "Failed to unlock");
                    }
                }
                // prepare to display the error messages
                String lockMsg = messages.getString("failed_to_unlock_users_");
                // The assembled message is shown only when at least one unlock save failed.
                for (int index = 0; index < invalidMailUserList.size(); index++)
                {
                    lockMsg += (String)invalidMailUserList.get(index) + "\n";
                }
                // Inform the user about what happened
                if (invalidMailUserList.size() > 0)
                {
                    // display the list of users that were not unlocked
                    MessageDialog.showMessage(lockMsg);
                }
            }
        }

        @Override
        public void applyEnabled(ExtAction action)
        {
            // Enabled when the user has canResetPasswords, e-mail is enabled in the setup and at
            // least one row is selected; unlike set password, several users may be selected.
            ExtIterator it = getAutoResetModel(UserDefinitionView.this).getSelectedItems(getAutoResetGrid(UserDefinitionView.this).getSelectedRows(false), false);
            it.reset();
            boolean needsToEnable = false;
            if(Util.getUserRights().canResetPasswords)
            {
                if(Util.getSandbox().getEmailSetup().isEmailEnabled())
                {
                    if(it.hasNext())
                    {
                        needsToEnable = true;
                        it.next();
                    }
                }
            }
            action.setEnabled(needsToEnable);
        }

        @Override
        public Container getContainer()
        {
            return UserDefinitionView.this;
        }

        @Override
        public Component getFocusComponent()
        {
            return UserDefinitionView.this;
        }
    }

    /**
     * Toolbar panel with two read-only, right-aligned fields of fixed width, each with a bundle
     * label; their text comes from the current StaticContainer.
     */
    public static class TokenPanel extends JPanel implements MessageListener, ToolBarItem
    {
        private static final long serialVersionUID = 1L;
        private FlowLayout layout = new FlowLayout();
        private ExtJLabel totalLabel = new ExtJLabel();
        private ExtJLabel usedLabel = new ExtJLabel();
        public PopupMenuTextField totalTokensField = new PopupMenuTextField();
        public PopupMenuTextField usedTokensField = new PopupMenuTextField();

        public TokenPanel()
        {
            buildLayout();
        }

        public void buildLayout()
        {
            totalTokensField.setName("tfTotalTokens");
            usedTokensField.setName("tfUsedTokens");

            totalLabel.setBundleText(messages, "Total_Tokens");
            totalLabel.setLabelFor(totalTokensField);
            totalTokensField.setEditable(false);
            totalTokensField.setHorizontalAlignment(JTextField.RIGHT);

            // The width is fixed at 60 while the height keeps the field's own preferred height;
            // setting minimum, preferred and maximum to the same size keeps the layout from
            // resizing the field.
            int numberFieldHeight = totalTokensField.getPreferredSize().height;
            totalTokensField.setMinimumSize(new Dimension(60, numberFieldHeight));
            totalTokensField.setPreferredSize(new Dimension(60, numberFieldHeight));
            totalTokensField.setMaximumSize(new Dimension(60, numberFieldHeight));

            totalTokensField.setResourceKey("fldUsers.DomainTokens");

            usedLabel.setBundleText(messages, "Used_Tokens");
            usedLabel.setLabelFor(usedTokensField);
            usedTokensField.setEditable(false);
            usedTokensField.setHorizontalAlignment(JTextField.RIGHT);

            numberFieldHeight = usedTokensField.getPreferredSize().height;
            usedTokensField.setMinimumSize(new Dimension(60, numberFieldHeight));
            usedTokensField.setPreferredSize(new Dimension(60, numberFieldHeight));
            usedTokensField.setMaximumSize(new Dimension(60, numberFieldHeight));

            usedTokensField.setResourceKey("fldUsers.UsedTokens");

            add(totalLabel);
            add(totalTokensField);
            add(usedLabel);
            add(usedTokensField);

            layout.setAlignment(FlowLayout.LEFT);
            layout.setHgap(4);
            setLayout(layout);

            // The counts are filled once here at build time and again on each message 110 or 120.
            updateTokenCounts();

            totalTokensField.setOutlined(true);
            usedTokensField.setOutlined(true);
        }

        public void updateTokenCounts()
        {
            // The total field shows the container's pageIndex and the used field shows its
            // pageCount, both as decimal text.
            totalTokensField.setText(Integer.toString(StaticContainer.getCurrentContainer().pageIndex));
            usedTokensField.setText(Integer.toString(StaticContainer.getCurrentContainer().pageCount));
        }

        @Override
        public void onMessage(Object msgData, final int msgId)
        {
            switch (msgId)
            {
                case 110:
                case 120:
                    updateTokenCounts();
                    break;
                default:
                    break;
            }
        }

        @Override
        public String getLabel()
        {
            return messages.getString("Token_usage");
        }

        @Override
        public Icon getIcon()
        {
            return ImageUtil.loadMenuIcon("textlabel.png");
        }

        @Override
        public String getCommand()
        {
            return null;
        }

        @Override
        public void addNotify()
        {
            // Registering in addNotify and removing in removeNotify ties the dispatcher's hold on
            // the panel to its time in a displayable hierarchy, so a removed panel gets no further
            // updates.
            super.addNotify();
            Util.getSandbox().getMessageDispatcher().addListener(this);
        }

        @Override
        public void removeNotify()
        {
            super.removeNotify();
            Util.getSandbox().getMessageDispatcher().removeListener(this);
        }
    }
    
    // -------------------------------------------------------------------------------------------
    //  ---- start "class ViewPreference" ----
    // -------------------------------------------------------------------------------------------
    
    public static class ViewPreference extends OrganizedPODefinitionView.ViewPreference
       implements ViewPreferences.IndexProvider
    {
        /**
         * Public no-arg constructor as Externalizable requires; the filter list starts empty until
         * readExternal fills it.
         */
        public ViewPreference()
        {
        }

        public ViewPreference(Sandbox sandbox, String myViewName)
        {
            // Passes the value 3 and the default fields of the user, person and organization
            // providers to the superclass.
            super(sandbox, myViewName, 3,
               sandbox.getUserFieldProvider().defaultField, 
               sandbox.getPersonFieldProvider().defaultField, 
               sandbox.getOrganizationFieldProvider().defaultField); 
            // create default view
            int myGridColumnsScreen[] = { 0, 4, 5, 6, 32, 26, 7, 8, 1, 2, 3, 9, 12, 10, 11, 13, 14, 15, 16, 34, 19, 18, 44, 23, 24, 25 }; 
            // The default column model gets its initial columns as indexes into the user field
            // provider.
            DefaultFieldGridColumnModel fieldGridColModel = new DefaultFieldGridColumnModel(sandbox.getUserFieldProvider(), 
               myGridColumnsScreen);
            this.setColumnModel(fieldGridColModel);
        }
        
        @Override
        public UserOptionsDialogPlugin getDialogPlugin() {
           return new ViewPreferencePlugin(this);
        }
        
        @Override
        public Object clone() {
            // Clones through the copy constructor, so the clone gets its own copy of the filter
            // list rather than sharing it.
            return new ViewPreference(this);
        }
        
        @Override
        public void copyFrom(DefaultPreferenceItem other) {
            super.copyFrom(other);
            // The cast assumes other is a ViewPreference; any other DefaultPreferenceItem throws
            // ClassCastException after the superclass part has already been copied.
            filterList = (FilterList)((ViewPreference)other).filterList.clone();
        }
        

        public ViewPreference(ViewPreference other)
        {
            super(other);
            this.filterList = (FilterList)other.filterList.clone();
        }
        
        /**
         * Field initializers run right after super(...) returns, so every constructor starts with
         * an empty list before its body replaces it.
         */
        private FilterList filterList = new FilterList();
        
        public static final long serialVersionUID = 3444275237520844415L;
        /**
         * -1 means this object was not read from a stream; readExternal stores the stream's format
         * version here.
         */
        private transient int version = -1;
        
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Format 2 writes the version int, then the superclass data, then the FilterList
            // object; readExternal reads them back in the same order.
            int version = 2;
            out.writeInt(version);
            super.writeExternal(out);
            out.writeObject(filterList);
        }
        
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int version = in.readInt();
            super.readExternal(in);
            this.version = version;
            // A version below 1 ends after the superclass data and keeps the empty filter list;
            // isLegacyVersion then reports true.
            if(version < 1) return;
            
            // Version 1 stored a plain NamedItemList, which is wrapped into a FilterList; version
            // 2 and later store the FilterList itself.
            if(version == 1)
                filterList = new FilterList((NamedItemList)in.readObject());
            else // (version >= 2)
                filterList = (FilterList)in.readObject();
        }

        
        /**
         * Item type and index are both 25, the same value UserDefinitionView.getIndex returns.
         */
        @Override
        public int getItemType() { return getIndex(); }

        @Override
        public int getIndex() { return 25; }

        @Override
        public long getTabId() {
           return 512L;
        }

        public boolean isLegacyVersion() {
            // True only after reading a stream whose version is below 1; a fresh object (-1) and
            // one after markVersionOne (1) both give false.
            return version > -1 && version < 1;
        }
        
        public void markVersionOne() {
            version = 1;
        }
        
        @Override
        public boolean acceptsField(Field field) {
            // A field is accepted when the superclass accepts it or when the filter list refers to
            // it.
            if(super.acceptsField(field)) return true;
            
            if(filterList != null && filterList.containsFieldReference(field))
                return true;
            
            return false;
        }

        @Override
        public boolean isValid(Sandbox sandbox) {
            // The filter's field references are updated against this sandbox before the superclass
            // check runs.
            if(filterList != null)
                filterList.updateFieldReferences(sandbox);
            return super.isValid(sandbox);
        }
        
        @Override
        public FilterList getFilterList() {
            return filterList;
        }

        @Override
        public ActiveFilterDialog.Options getOptions() {
            // Filter options come from the client-wide filter settings, not from this preference.
            return Client.getFilterSettings().getActiveFilterOptions();
        }
        
        @Override
        public SampleFieldListProvider getFieldListProvider(Sandbox sandbox) {
            return sandbox.getUserFieldProvider();
        }

        @Override
        public boolean isOptionA() {
            // All five option flags read false, and their setters below do nothing.
            return false;
        }
        
        @Override
        public boolean isOptionB() {
            return false;
        }
        
        @Override
        public boolean isOptionC() {
            return false;
        }

        @Override
        public boolean isOptionD() { 
            return false;
        }
        
        @Override
        public boolean isOptionE() {
            return false;
        }
        
        @Override
        public void setOptionA(boolean value) { }
        @Override
        public void setOptionB(boolean value) { }
        @Override
        public void setOptionC(boolean value) { }
        @Override
        public void setOptionD(boolean value) { }
        @Override
        public void setOptionE(boolean value) { }

        @Override
        public String getName2() {
            return messages.getString("User");
        }

        /** The id of the view this preference belongs to (see UserDefinitionView.getViewId()). */
        public int getViewId() {
            return 512;
        }

        @Override
        public SampleFieldListProvider createFieldListProvider(Sandbox sandbox) {
            // Ignores its argument and uses the current sandbox, whereas getFieldListProvider uses
            // the sandbox it is given.
            return Util.getSandbox().getUserFieldProvider();
        }

        @Override
        public boolean accepts2(Field field) {
            return filterList.containsFieldReference(field);
        }

        @Override
        public boolean accepts(Object o) {
            // Objects that are not a User pass unfiltered; a User passes only if the filter list
            // matches it in the current sandbox.
            if(!(o instanceof User))
                return true;
            return filterList.matches(Util.getSandbox(), (User)o);
        }
    }
    
    // -------------------------------------------------------------------------------------------
    //  ---- end "class ViewPreference"; start "class ViewPreferencePlugin" ----
    // -------------------------------------------------------------------------------------------
    
    static class ViewPreferencePlugin extends OrganizedPODefinitionView.ViewPreferencePlugin
    {
       
       public ViewPreferencePlugin() { super(); }
       
       public ViewPreferencePlugin(ViewPreference pref) {
           // Binds the plugin to the preference it edits.
           super(pref);
       }
       
       @Override
        public FieldListProvider getFieldListProvider() {
            return Util.getSandbox().getUserFieldProvider();
        }

        @Override
        public long getPreferenceId() {
            // Same id 512 as UserDefinitionView.getViewId and ViewPreference.getTabId.
            return 512L;
        }
        @Override
        public String getPreferenceName() {
            return "gridSysAdminFieldGridColModel";
        }
        @Override
        public String getPreferenceKey() {
            return UserDefinitionView.getUsersTitle ();
        }
        @Override
        public BundleString getTitleString() {
            return new BundleString(messages, "User_Spreadsheet");
        }
        /**
         * Message 24 reaches UserDefinitionView.onMessage, which refreshes the rows and reapplies
         * the column model.
         */
        @Override
        public void onApply() {
            // notify All views to refresh
            Util.getSandbox().getMessageDispatcher().sendMessage(this, 24);
        }
        @Override
        public Component asComponent() { return this; }
        
        @Override
        public String getHelpKey(UserOptionsTreeNode preferenceNode) {
            // getLabel returns null, so the help key is null as well.
            return getLabel();
        }
        @Override
        public boolean isAvailable() { return true; }

        @Override
        public String getLabel() {
            return null;
        }
        @Override
        public boolean allowsEmpty() { return false; }

        @Override
        public void onOptionChanged(UserOptionItem currentItem) {
            // The title is refreshed on every option change.
            refreshTitle();
        }
    }  
    
    // -------------------------------------------------------------------------------------------
    //  ---- end "class ViewPreferencePlugin" ----
    // -------------------------------------------------------------------------------------------

    
    // -------------------------------------------------------------------------------------------
    //  ---- start "class ViewPreferenceList" ----
    // -------------------------------------------------------------------------------------------
    
    public static class ViewPreferenceList extends OrganizedPODefinitionView.ViewPreferenceList {
       
       /**
        * Loaded once when the class loads, from the same bundle as messages; used as the list name
        * on construction and after every readExternal.
        */
       public static final String userTitle = ExtResourceBundle.forBaseName("sysadmin.SysAdmin").getString("User");
       
       public static final long serialVersionUID = -3744441320973020791L;
       
       /**
        * Transient, and left null by the no-arg constructor, so a list read from a stream has no
        * sandbox until isValid stores one; createItem, reset and refresh dereference it and need
        * it set first.
        */
       private transient Sandbox sandbox;
       
       public ViewPreferenceList() {
           super();
       }
       
       public ViewPreferenceList(Sandbox sandbox) {
           super(userTitle);
           this.sandbox = sandbox;
       }
       
       public ViewPreferenceList(ViewPreferenceList copyFrom, Criteria criteria, boolean displayOnly) {
          super(copyFrom, criteria, displayOnly);
          // The filtered copy shares the source list's sandbox.
          this.sandbox = copyFrom.sandbox;
      }
      
      @Override
      public PreferenceList copyFiltered(Criteria criteria, boolean displayOnly) {
          return new ViewPreferenceList(this, criteria, displayOnly);
      }

      @Override
      public String getEditorTitle(UserOptionsMasterDialog masterDialog, UserOptionsTreeNode preferenceNode)
      {
         return "dlgOptions.cmpUsers.ModUsers.ItemList";
      }

      @Override
      public void writeExternal(ObjectOutput out) throws IOException
      {
          // Writes a format int of 0 ahead of the superclass data; readExternal reads it and
          // discards it.
          out.writeInt(0);
          super.writeExternal(out);
      }
      
      @Override
      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
      {
          in.readInt();
          super.readExternal(in);
          // The name read from the stream is replaced with the current bundle title.
          setName(userTitle);
      }
      
      @Override
      public boolean isValid(Sandbox sandbox2)
      {
          this.sandbox = sandbox2;
          return super.isValid(sandbox2);
      }
      
      @Override
      public PreferenceItem createItem() {
          // Each new item gets a unique name from this list and is built with the sandbox stored
          // by the constructor or by isValid.
          return new ViewPreference(sandbox, this.createUniqueName((String)null));
      }
     
      @Override
      public boolean insertItem(PreferenceItem nwItem) {

            // Opens a new options master dialog on the new item; when its node uses a
            // ViewPreferencePlugin, index 0 is selected there. The method returns true whether or
            // not a node is found.
            UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
            UserOptionsTreeNode preferenceNode = dialog.selectNodeByItem(nwItem); 
            if(preferenceNode != null && (preferenceNode.getDialogPlugin() instanceof ViewPreferencePlugin))
            {
                ViewPreferencePlugin pref = (ViewPreferencePlugin)preferenceNode.getDialogPlugin();
                pref.setSelectedIndex(0);
            }
            dialog.restoreWindowState();
            
            return true;
      }
      
      @Override
      public void reset() {
          // reset and refresh only send message 24; the view's onMessage does the actual
          // reloading.
          sandbox.getMessageDispatcher().sendMessage(this, 24);
      }
      
      @Override
      public void refresh() {
          sandbox.getMessageDispatcher().sendMessage(this, 24);
      }
    
    }
    
    // -------------------------------------------------------------------------------------------
    //  ---- end "class ViewPreferenceList" ----
    // -------------------------------------------------------------------------------------------

    
    public static OrganizedPOGridDataModel getDataModel(UserDefinitionView view) {
        // Each static getter below returns the given view's grid or data model; the commands call
        // them with the outer view, so every command reads the same selection.
        return view.getDataModel();
    }
    public static OrganizedPOGrid getSetPasswordGrid(UserDefinitionView view) {
        return view.getGrid();
    }
    public static OrganizedPOGridDataModel getSetPasswordEnableModel(UserDefinitionView view) {
        return view.getDataModel();
    }
    public static OrganizedPOGrid getSetPasswordActionGrid(UserDefinitionView view) {
        return view.getGrid();
    }
    public static OrganizedPOGridDataModel getSetPasswordActionModel(UserDefinitionView view) {
        return view.getDataModel();
    }
    public static OrganizedPOGridDataModel getUserDataModel(UserDefinitionView view) {
        return view.getDataModel();
    }
    public static OrganizedPOGridDataModel getUserActionModel(UserDefinitionView view) {
        return view.getDataModel();
    }
    public static OrganizedPOGrid getAutoResetGrid(UserDefinitionView view) {
        return view.getGrid();
    }
    public static OrganizedPOGridDataModel getAutoResetModel(UserDefinitionView view) {
        return view.getDataModel();
    }
    public static OrganizedPOGrid getAutoResetActionGrid(UserDefinitionView view) {
        return view.getGrid();
    }
    public static OrganizedPOGridDataModel getAutoResetActionModel(UserDefinitionView view) {
        return view.getDataModel();
    }
    public static OrganizedPOGrid getClearLocksGrid(UserDefinitionView view) {
        return view.getGrid();
    }
    public static OrganizedPOGridDataModel getClearLocksModel(UserDefinitionView view) {
        return view.getDataModel();
    }
    public static OrganizedPOGrid getClearLocksActionGrid(UserDefinitionView view) {
        return view.getGrid();
    }
    public static OrganizedPOGridDataModel getClearLocksActionModel(UserDefinitionView view) {
        return view.getDataModel();
    }

    /**
     * Used by SetPasswordCommand when a user's lock cannot be taken.
     */
    public static final Log logger = Log.getLogger(UserDefinitionView.class);

    @Override
    public void addNotify()
    {
        super.addNotify();
        // Each command is registered with the manager under its action id; the commands act on
        // this view through their outer reference.
        getActionListenerList().add(getMgr(), ExtActionIDs.importFromResources, new ImportFromResourcesCommand());
        getActionListenerList().add(getMgr(), ExtActionIDs.autoResetPasswords, new AutoResetPasswordsCommand());
        getActionListenerList().add(getMgr(), ExtActionIDs.setPassword, new SetPasswordCommand());
        getActionListenerList().add(getMgr(), ExtActionIDs.clearLocks, new ClearLocksCommand());
    }

    @Override
    public void registerListeners()
    {
        // After the superclass registration, message 120 makes any listening TokenPanel reload its
        // counts.
        super.registerListeners();
        
        // request updated license info
        Util.getSandbox().getMessageDispatcher().sendMessage(this, 120);
        // Force calculation of used tokens count
        if(StaticContainer.getCurrentContainer().canEdit)
        {
            // SysAdmin.updateUserLicenses is called only when the current container allows
            // editing.
            SysAdmin.updateUserLicenses();
        }
    }

    @Override
    public boolean canRemove()
    { 
        // Always true here, since isReadOnly returns false.
        return !isReadOnly();
    }


    @Override
    public int getIndex()
    {
        return 25;
    }

    @Override
    public void reloadData()
    {
        // Reloading is requested by sending message 21 rather than done directly.
        Util.getSandbox().getMessageDispatcher().sendMessage(this, 21);
    }

    /** The off-screen dialog that lays out the copy of the view for printing. */
    private JDialog printDialog;
    /** The copy of the view in printDialog; its listeners are removed at the next print. */
    private UserDefinitionView printView;

    @Override
    public PrintPageIterator[] createIterators(PageSetupPreference pageSetup)
    {
        // Only one print copy is kept: the previous dialog is disposed and its view's listeners
        // removed before a new one is built.
        if (printDialog != null)
        {
            printDialog.dispose();
            printView.unregisterListeners();
        }
        printDialog = new JDialog();
        ViewPreferenceList printList = new ViewPreferenceList();
        // The preference is cloned and the clone's internal id set to -1 before it goes into a new
        // list; the stored preference is not changed.
        ViewPreference printPreference = (ViewPreference)getPreferenceItem().clone();
        printPreference.setInternalId(-1L);
        printList.addItem(printPreference);

        // build a hidden copy of this view to print from
        printView = new UserDefinitionView((SysAdmin)getMgr());
        // The copy registers its own listeners, which also sends message 120 and may update
        // licences; they stay registered until the next print call removes them.
        printView.registerListeners();
        printDialog.getContentPane().add(printView);
        // Showing and then hiding a zero-sized dialog makes the copy displayable and laid out
        // without it staying on screen, so its grid can be paged.
        printDialog.setSize(0, 0);
        printDialog.show();
        printDialog.hide();
        // The copy's print settings are taken from this view's grid, and its iterator is returned
        // as the only page iterator.
        printView.getGrid().getPrintPageIterator().copySettingsFrom(getGrid().getPrintPageIterator());
        return new PrintPageIterator[] { printView.getGrid().getPrintPageIterator() };
    }

    @Override
    public String getTypeName()
    {
        return messages.getString("User");
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    /**
     * Creates one user for each person whose organization allows user creation, skipping persons
     * that already have a user. It then saves all new users in one call and reports refused and
     * duplicate persons.
     */
    public void createUsersFromPersons(LinkedNodeList persons, long roleId)
    {
        if (persons == null)
        {
            return;
        }
        boolean failed = false;
        Client.prepareServerCall();

        ExtIterator it = persons.extIterator();
        it.reset();
        LinkedNodeList failedPersonList = new LinkedNodeList();
        LinkedNodeList usersToSave = new LinkedNodeList();

        // One timestamp is used for every resolveReferences call and for the organization names in
        // the refusal messages.
        long tm = Util.getTimestamp();
        while (it.hasNext())
        {
            Person p = (Person)it.next();
            if (p.getOrganization().canCreateUsers())
            {
                // have permission to create user
                p.setUserRoleId(roleId);
                User user = new User(Util.getSandbox(), p);
                // The user object is built, and the role id stored on the person, before the
                // duplicate check; a person whose id already has a user sets failed and is neither
                // cached nor saved.
                if (Util.getSandbox().getUserList().getUserById(p.getPersonId()) != null)
                {
                    failed = true;
                    continue;
                }
                user.resolveReferences(true, tm);
                // The person's DB state is read before the user's state is set to 2, and is then
                // written back to the user's person.
                int state = p.getDBstate();
                user.setDBstate(2);
                user.getPerson().setDBstate(state);

                // for cache only
                Util.getSandbox().addToCache(user, false);

                // for save
                usersToSave.add(user);
            }
            else
            {
                // don't have permission to create user
                failedPersonList.add(p);
            }
        }

        // One message dialog is shown per refused person, with the display name and the
        // organization's full name, before the save runs.
        for (Iterator iterator = failedPersonList.iterator(); iterator.hasNext();)
        {
            Person person = (Person)iterator.next();
            MessageDialog.showFormattedMessage(messages, "You_do_not_have1", new Object[] { person.getPersonName().getDisplayName(), person.getOrganization().getFullName(tm) },
                    "dlgNoPermissionToCreateUsers");

        }
        // for save
        try
        {
            if (usersToSave.size() > 0)
            {
                // All new users go to UserProcessor.saveUsers in one call; a failure is reported
                // and the duplicate warning below is still shown, and the users stay in the cache
                // either way.
                UserProcessor.saveUsers(Client.getDBReqHeader(), Client.getSessionData(), usersToSave);
            }
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }

        // One warning covers any number of duplicate persons.
        if (failed)
        {
            MessageDialog.showWarning(messages, "Some_of_the_selected_resources");
        }
    }
}
