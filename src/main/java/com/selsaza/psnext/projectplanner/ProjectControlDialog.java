/*
 * Shows a modal dialog with one tab per template master report of a project, each tab a
 * PlannerProjectPane that edits that project's fields. The constructor builds the layout and
 * buttons through getFieldData, then fills the tabbed pane. Tabs that are MessageListeners are
 * registered with the sandbox's message dispatcher when added and unregistered in dispose, so
 * every way of closing the dialog has to go through dispose. The dialog key joins the base key
 * with the project id, so each project gets its own key.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.FormHelper;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;

public class ProjectControlDialog extends ExtJDialog
{

	/**
	 * A master report tab bound to one project; it serves as its own EditableFieldModel and
	 * supplies the project as the field data provider.
	 */
	public static class PlannerProjectPane extends MasterReportCargoProvider.ProjectImpl implements EditableFieldModel
	{
		private static final long serialVersionUID = 1L;
		
		private Project project = null;
		
		public PlannerProjectPane(Sandbox sandbox, MasterReport masterReport, long projectID)
		{
			super(sandbox, masterReport, projectID);
			// Field initializers run only after super() returns, so the project is looked up here
			// once the base part is built.
			ensureProject();
		}
		
		/**
		 * Fetches the project from the sandbox by the field provider's scope only while none is
		 * held, so repeated calls reuse the same object.
		 */
		private void ensureProject()
		{
			if(project == null)
			{
				project = sandbox.getProject(fieldProvider.getScope());
			}
		}

		@Override
		public boolean isEditable(FieldSandbox sandbox, FieldDataProvider data, Field field, Slot slot)
		{
			// Editability depends only on the field's write rule for this data; the slot argument
			// is dropped and null is passed for both slot and context.
			return field.isWritable(sandbox, data, (Slot) null, (FieldContext) null);
		}

		@Override
		public EditableFieldModel getFieldModel()
		{
			return this;
			
		}

		@Override
		public FieldDataProvider createProvider()
		{
			ensureProject();
			// Stores the project in the field provider's context under key 1 before returning it,
			// so fields reading that context see the same project that serves as the data
			// provider.
			fieldProvider.putContext(1, (Object) project);
			return project;
		}
		
	}

	public static ResourceBundle bundle = ExtResourceBundle.getBundle("projectplanner.ProjectControlDialog");
	public boolean loading = false;
	public boolean windowShown = false;


	// variable declarations
	private javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
	/**
	 * Tab container that stays out of focus traversal until the window has opened, and registers
	 * each MessageListener tab with the sandbox dispatcher as it is added.
	 */
	private ExtJTabbedPane tabbedPane = new ExtJTabbedPane() {
		public boolean isFocusable()
		{
			return windowShown;
		}
		
   	public Component add(String title, Component component) {
   		if(component instanceof MessageListener)
   		{
   			// Uses the outer dialog's sandbox field; tabs are added only after the constructor has
   			// set it.
   			sandbox.getMessageDispatcher().addListener((MessageListener)component);
   		}
   		return super.add(title, component);
   	}
	};
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();
	private javax.swing.border.Border emptyBorder;
	public ExtGridBagLayout contentLayout = new ExtGridBagLayout();
	public java.awt.GridLayout buttonLayout = new java.awt.GridLayout();


	public String sessionKey;
	
	public Sandbox sandbox;



	public ProjectControlDialog(Sandbox sandbox, long projectId) throws java.awt.HeadlessException
	{
		super(Util.getMainFrame(), true, true);

		this.sandbox = sandbox;

		this.setName("dlgProjectControl");
		this.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);

		try {
			// super.getDialogKey() gives the base key, because this class's override returns
			// sessionKey; appending the id turns, for example, a base key K and project 42 into
			// "K42".
			sessionKey = super.getDialogKey().toString() + Long.toString(projectId);

			// Builds the layout and buttons before any tab is added, so the tabbed pane is already
			// placed in the content pane.
			getFieldData();

			// set the initial dialog things	
			loading = true;
			// One tab per template master report of the project: each is duplicated for this
			// sandbox, wrapped in a pane, then released, so the tab keeps only the duplicate.
			for (TemplateSetup.TemplateMasterReport tmr : (ArrayList<TemplateSetup.TemplateMasterReport>) FormHelper.getMasterReports(sandbox, sandbox.getProject(projectId), projectId))
			{
				MasterReport mr = tmr.duplicate(sandbox);
				PlannerProjectPane masterReportPane =
					new PlannerProjectPane(sandbox, mr, projectId);
				tmr.release();
				// The tab title comes from the template's toString.
				tabbedPane.add(tmr.toString(), masterReportPane);
				loading = false;
			}

			addWindowListener(new WindowAdapter() {
				public void windowOpened(WindowEvent e) {
					// Lets the tabbed pane become focusable from here on; see isFocusable above.
					windowShown = true;
				}

			});

			// Packs, validates, and then sizes the dialog to its preferred size.
			pack();
			validate();
			setSize(this.getPreferredSize());

		} catch (Exception e) {
			// Any failure during setup is reported, and the dialog keeps whatever tabs were added
			// before it.
			ErrorProcessing.reportWithContext(e, "Initialization error in ProjectControlDialog");
		}
	}


	@Override
	public Object getDialogKey()
	{
		// Returns the per-project key built in the constructor; it is null until that assignment
		// runs.
		return sessionKey;
	}


	// do all the initialization stuff
	private void getFieldData() throws Exception
	{

		emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);

		// Grid bag layout: the tabbed pane at cell (0,0) spans two columns and fills both ways
		// with full weight, and the button panel sits at cell (1,3), anchored south-east without
		// stretching.
		this.getContentPane().setLayout(contentLayout);
		// okButton
		okButton.setBundleText(bundle, "OKBtn");
		okButton.setName("bOK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				onOk(evt);
			}

		});

		// Pressing Enter in the dialog fires OK.
		this.getRootPane().setDefaultButton(okButton);

		// cancelButton
		cancelButton.setBundleText(bundle, "CancelBtn");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				onCancel(evt);
			}

		});

		// helpButton
		helpButton.setBundleText(bundle, "HelpBtn");
		helpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				onHelp(evt);
			}

		});

		this.setModal(true);
		this.setBundleTitle(bundle, "ProjInfoDlg");

		tabbedPane.setBorder(emptyBorder);
		buttonPanel.setForeground(Color.black);
		buttonPanel.setDebugGraphicsOptions(0);
		buttonPanel.setLayout(buttonLayout);
		// A one-row grid with 12-pixel gaps, so the three buttons get equal widths side by side.
		buttonLayout.setHgap(12);
		buttonLayout.setRows(1);
		buttonLayout.setVgap(0);
		this.getContentPane().add(buttonPanel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);
		this.getContentPane().add(tabbedPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	}






	/* Button Handlers **************************************************************/
	public void onOk(java.awt.event.ActionEvent evt)
	{
		loading = true;
		this.dispose();
	}


	public void onCancel(java.awt.event.ActionEvent evt)
	{
		this.dispose();
	}

	
	/**
	 * Unregisters every MessageListener tab from the sandbox dispatcher before the window is
	 * disposed, matching the registration in the tabbed pane's add; OK, Cancel and closing the
	 * window all end here.
	 */
	public void dispose() 
  {
    for(int i =0; i<tabbedPane.getComponentCount();i++)
    {
  		Component c = tabbedPane.getComponent(i);
  		if (c instanceof MessageListener)
  		{
  			sandbox.getMessageDispatcher().removeListener((MessageListener) c);
  		}
    }
    super.dispose();
	}
	


	public void onHelp(java.awt.event.ActionEvent evt)
	{
		// Opens the help topic keyed "dlgProjectInformation".
		openHelp("dlgProjectInformation");
	}

}
