/*
 * A workflow action command that holds a ReportUIObject and shows it in a modal dialog when the
 * action is validated. In client mode, validate runs MyRunnable on the event dispatch thread,
 * which builds MyPopupDialog, blocks in show until the dialog is disposed, and records whether OK
 * was pressed; outside client mode no dialog appears and the command counts as confirmed. While
 * the dialog is open, it listens to the sandbox data manager and refreshes the report fields on
 * some messages, and it stops listening in dispose. Externalized state is a version int followed
 * by the report object, and both methods use that order.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.BaseActionCommand;
import com.selsaza.psnext.workflow.WFActionCmdInfo;
import com.selsaza.psnext.framework.SandboxMessenger;
import com.selsaza.psnext.util.MessageListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import unnamed.WorkflowActionEvent;

/**
 * Workflow action command that shows a report in a modal dialog.
 */
public class PopupCommand implements BaseActionCommand, FormsHolder
{
    private static final long serialVersionUID = 6865698328771260850L;
    public ReportUIObject reportObject;

    /**
     * default ctor
     */
    public PopupCommand()
    {
        // A command built without an index uses report index 0.
        this.reportObject = new ReportUIObject(0);
    }

    public PopupCommand(int reportIndex)
    {
        this.reportObject = new ReportUIObject(reportIndex);
    }

    /**
     * Copy ctor.
     */
    public PopupCommand(PopupCommand old)
    {
        // The copy gets its own ReportUIObject built from the old command's object, and copy()
        // returns such a copy.
        this.reportObject = new ReportUIObject(old.reportObject);
    }

    //
    // BaseActionCommand methods
    //
    @Override
    public String getSummary()
    {
        return reportObject.toString();
    }

    @Override
    public String toString()
    {
        // The display string is the localized label, while getSummary and getName use the report
        // object's text.
        return bundle.getString("Popup");
    }

    @Override
    public String getName()
    {
        // The name and the summary are the same text.
        return getSummary();
    }

    @Override
    public void remapForms(Sandbox gPJ, Map mFmMap)
    {
        if (reportObject != null)
        {
            reportObject.remapForms(gPJ, mFmMap);
        }
    }


    @Override
    public boolean edit(Sandbox gPJ, int typeMask)
    {
        MasterReport report = new MasterReport();
        // Edits the report object against a new MasterReport; the result is true whatever the edit
        // did.
        reportObject.editAt(gPJ, report, typeMask);
        return true;
    }


    /**
     * Static, so it is set when the class loads and is ready before toString or the dialog reads
     * it.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.PopupCommand");

    /**
     * This runnable is invoked on the EDT and will create the popup dialog.
     */
    public class MyRunnable implements Runnable
    {
        private final Sandbox sandbox;
        private final FieldDataProvider fieldDataProvider;
        /**
         * Set by run on the event dispatch thread and read by validate only after run has
         * returned, or directly when no dialog is shown.
         */
        private boolean confirmed;

        public MyRunnable(Sandbox sandbox, FieldDataProvider fieldDataProvider)
        {
            this.sandbox = sandbox;
            this.fieldDataProvider = fieldDataProvider;
        }

        @Override
        public void run()
        {
            // Swing components must be built on the event dispatch thread; this holds only when
            // assertions are enabled.
            assert SwingUtilities.isEventDispatchThread() : "Not in the EDT";

            MyPopupDialog popupDlg = new MyPopupDialog(sandbox, fieldDataProvider, reportObject);
            // The dialog is modal, so show returns only after OK, Cancel or closing has disposed
            // it, and okPressed is final by then.
            popupDlg.show();
            confirmed = popupDlg.okPressed;
        }
    }

    /**
     * Shows the popup dialog and returns whether OK was pressed.
     */
    @Override
    public boolean validate(Sandbox mainPJ, WorkflowActionEvent event)
    {
        MyRunnable runnable = new MyRunnable(mainPJ, event.getProvider());
        // The dialog appears only in client mode.
        if (Util.isClientMode())
        { // if in client mode,
            // test if running in the EDT.
            if (!SwingUtilities.isEventDispatchThread())
            {
                try
                {
                    // Blocks the calling thread until run completes; if this throws, the error is
                    // reported and confirmed stays false, so validation fails.
                    SwingUtilities.invokeAndWait(runnable);
                }
                catch (Exception ex)
                {
                    ErrorProcessing.report(ex);
                }
            }
            else
            {
                // invokeAndWait throws if called from the event dispatch thread itself, so run is
                // called directly here.
                runnable.run(); // already on the EDT
            }

        }
        else
        { // we're not in client mode, just simulate the click on the OK button
            // With no user to answer, the action is treated as confirmed.
            runnable.confirmed = true;
        }
        return runnable.confirmed;
    }

    @Override
    public WFActionCmdInfo.CommandInfoProvider copy()
    {
        return new PopupCommand(this);
    }

    @Override
    public List<WFActionCmdInfo.CommandParam> getParams()
    {
        return null;
    }

    @Override
    public void setParams(List<WFActionCmdInfo.CommandParam> params)
    {
    }

    @Override
    public boolean isUserCommand()
    {
        return false;
    }

    @Override
    public boolean hasCustomParams()
    {
        return true;
    }

    @Override
    public boolean resolveAndValidate(Sandbox gPJ, int salt, HashSet forms)
    {
        // A new context per call; its form set is replaced only when forms are given, otherwise
        // the context's own default stays.
        MasterReport.ContextProvider context = new MasterReport.ContextProvider();
        if (forms != null)
        {
            context.formSet = forms;
        }
        // Loads the report object against the sandbox and context; the method reports success
        // whatever the load found.
        reportObject.loadContext(gPJ, context);
        return true;
    }


    @Override
    public boolean referencesItem(Object form)
    {
        return reportObject.referencesItem(form);
    }


    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // The version int goes first, and readExternal must read it before the object.
        out.writeInt(0); // this is the major version, 0 = this structure
        out.writeObject(reportObject);
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Consumes the version int so the next read starts at the report object.
        int version = in.readInt();
        reportObject = (ReportUIObject) in.readObject();
    }


    public static class MyPopupDialog extends ExtJDialog implements MessageListener
    {
        private static final long serialVersionUID = 1L;
        public ReportUIObject reportObject;
        public boolean okPressed = false;
        public FieldIteratorProvider iteratorProvider;
        public FieldDataProvider dataProvider;

        public MyPopupDialog(Sandbox sandbox, FieldDataProvider dataProvider, ReportUIObject reportObject)
            throws HeadlessException
        {
            super(Util.getMainFrame(), true, true);
            setPersistBounds(false);
            this.reportObject = reportObject;

            this.dataProvider = dataProvider;
            // The provider's change messages reach onMessage while the dialog is open.
            messenger = sandbox.getDataManager();
            // Registered here and removed in dispose, so messages stop once the dialog is gone.
            messenger.addMessageListener(this);

            // the iterator provider collects the field data from the data provider.
            iteratorProvider = new FieldIteratorProvider(sandbox, sandbox.dataContext);
            // Without a data provider, the iterator provider gets no context and starts no load.
            if (dataProvider != null)
            {
                iteratorProvider.putContext(dataProvider.getFieldDataProviderId(), (Object) dataProvider);
                iteratorProvider.beginLoad(null, true);
            }

            setName("dlgProjectControl");
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            try
            {
                // Builds the content and sizes the window; a failure is reported and the dialog is
                // still returned, possibly incomplete.
                getFieldData();
                pack();
            }
            catch (Exception e)
            {
                ErrorProcessing.reportWithContext(e, "Initialization error in ProjectControlDialog");
            }
        }


        @Override
        public void onMessage(Object listener, int message)
        {

            super.onMessage(listener, message);
            // The four listed codes refresh the report fields from the data provider; all other
            // codes get only the base handling.
            switch (message)
            {
                case 19:
                case 101:
                case 102:
                case 110:
                    reportObject.updateField(iteratorProvider.getSandbox(), dataProvider, null);
                    break;
                default:
                    break;
            } // end switch - FieldDataProvider events.
        }

        private void getFieldData()
            throws Exception
        {
            getContentPane().setLayout(new BorderLayout());
            this.setModal(true);
            setBundleTitle(bundle,"PSNext");
            JPanel buttonsPanel = new JPanel(new ExtGridBagLayout());

            ExtJButton okButton = new ExtJButton();
            ExtJButton cancelButton = new ExtJButton();
            ExtJButton helpButton = new ExtJButton();

            buttonsPanel.add(okButton,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                                       , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                       new Insets(6, 6, 6, 6), 0, 0));
            buttonsPanel.add(cancelButton,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                       , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                       new Insets(6, 6, 6, 6), 0, 0));

            getRootPane().setDefaultButton(okButton);

            okButton.setBundleText(bundle, "OK");
            okButton.setName("bOK");

            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onOk(e);
                }
            });
            getRootPane().setDefaultButton(okButton);

            cancelButton.setBundleText(bundle, "Cancel");
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onCancel(e);
                }
            });

            helpButton.setBundleText(bundle, "Help");
            helpButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onHelp(e);
                }
            });

            JPanel fieldsPanel = this.reportObject.createPanel(iteratorProvider);
            // Only the first child of the fields panel is checked; when it is a generated report
            // panel, its computed size becomes the preferred size that the scroll pane and pack
            // use.
            Component reportPanel = fieldsPanel.getComponent(0);
            if (reportPanel instanceof ReportUIObject.ReportSubObjectGeneratedPanel)
            {
                reportPanel.setPreferredSize((( (ReportUIObject.ReportSubObjectGeneratedPanel) reportPanel)).computePreferredSize());
            }

            JScrollPane scroller = new JScrollPane();
            scroller.getViewport().add(fieldsPanel, null);

            getContentPane().add(scroller, BorderLayout.CENTER);
            getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
        }


        public void onOk(ActionEvent e)
        {
            // Set before dispose, so the show call in MyRunnable sees true once it returns.
            okPressed = true;
            dispose();
        }


        public void onCancel(ActionEvent e)
        {
            // okPressed stays false; closing the window also disposes the dialog with the same
            // result.
            dispose();
        }

        /** The sandbox messenger the dialog listens to while it is open. */
        private SandboxMessenger messenger;

        @Override
        public void dispose()
        {
            // dispose can run more than once, and the null check removes the listener only the
            // first time.
            if (messenger != null)
            {
                messenger.removeMessageListener(this);
                messenger = null;
            }
            super.dispose();
        }


        public void onHelp(ActionEvent e)
        {
        }
    }
}
