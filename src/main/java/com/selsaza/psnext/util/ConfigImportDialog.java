/*
 * Shows a modal dialog with a checkable configuration-item tree on the left and import option
 * sections on the right, and collects the chosen import behaviour into a ConfigImportOptions
 * object. As the tree toggles items it fires property changes; the listener maps each item's kind
 * to a section type. OptionsPanel builds that section the first time it is needed and afterwards
 * only shows or hides it. Each section type maps to one of 27 slots: the panel's button groups sit
 * in the same slots as the shared choices array, so on OK each group's selected value is copied
 * into its slot, and import code later reads it back by type through getChoice. Solution bundles
 * and patches are checked for rights and versions when the solutions section is first built, and
 * those checks can produce warning panels and disable tree nodes.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.CorporatePreferenceSetList;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.ConfigItemsTree;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.workflow.WorkFlowItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * ConfigImportDialog presents a set of options used when importing the configuration items chosen in a
 * ConfigItemsTree. Items that belong to solutions are disabled, and warnings are shown for solutions and patches
 * whose versions conflict with the installed ones.
 */
public class ConfigImportDialog extends ExtJDialog implements ItemListener {
	/**
	 * OptionsPanel and the dialog share this one bundle for titles, labels, button texts and
	 * warning messages.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.ConfigImportDialog");

	/**
	 * ConfigImportOptions contains all the settings for the config import dialog. Its role is to provide an object for import
	 * tasks to query for their options.
	 */
	public static class ConfigImportOptions {
		/**
		 * Indexed by section slot, not by item type. getChoice and setChoice translate a type to
		 * its slot, while OptionsPanel writes slots directly through getChoices. The size of 27
		 * matches OptionsPanel's groups and sectionPanels arrays, whose indices are the same
		 * slots.
		 */
		private int[] choices;
		private String label;
		/**
		 * Null means imported preferences get no target set. The preferences section changes it
		 * through its check box and combo.
		 */
		private CorporatePreferenceSet corpPrefSet;

		public ConfigImportOptions() {
			label = "";
			corpPrefSet = null;						// by default, preferences aren't added to an existing corp pref set
			// Slot 24 is not assigned below, so it keeps Java's default of 0.
			choices = new int[ 27 ];				// one entry per options section
			choices[0] = 1;							// overwrite reports
			choices[1] = 6;							// clear the reserved flag of reports
			choices[2] = 1;							// import report categories
			choices[3] = 1;							// overwrite forms
			// Slots 4 through 16 are the overwrite/skip sections nested in the object tags panel.
			// 0 is the value OptionsPanel binds to their Overwrite button, so an unopened section
			// and a freshly built one agree.
			for ( int i = 4; i <= 16; ++i )
				choices[ i ] = 0;					// overwrite object tag items
			choices[17] = 1;						// overwrite individual emails
			choices[18] = 1;						// solutions
			choices[19] = 1;						// create exposed fields
			choices[20] = 1;						// overwrite scheduled jobs
			choices[21] = 2;						// rename view definitions
			choices[22] = 2;						// rename workflows
			choices[23] = 2;						// rename non solution items
			// 8 is the value bound to the alias map Merge button, which is also the one
			// preselected when that section is built.
			choices[25] = 8;						// merge alias maps
			// Slot 26 is reached only through type 1002 in getChoice and setChoice. No
			// OptionsPanel group occupies slot 26, so the dialog does not write to it.
			choices[26] = 8;
		}

		/**
		 * the default initializer creates a set of options holding the default choices.
		 * @return the newly allocated options object
		 */
		public static final ConfigImportOptions createDefaults() {
			// Each call returns a new object, so callers never share one choices array.
			return new ConfigImportOptions();
		}

		/**
		 * getChoice allows routines performing the import to discover what was chosen for an option.
		 * @param nChoice is the config item type whose choice is desired
		 * @return the integer value representing the choice, or -1 for an unknown type
		 */
		public int getOption(int nChoice) {
			// Gives the same result as getChoice, including -1 for a type that has no slot.
			return getChoice(nChoice);
		}

		/**
		 * Another name for getChoice, with the same -1 result for unknown types.
		 */
		public int getValue(int nChoice) {
			return getChoice(nChoice);
		}

		/** The signer of the imported configuration, which the imported bundles keep as their source. */
		private String signerName;

		/**
		 * Stored as given. getSourceName returns it and stays null until this is called.
		 */
		public void setSignerName(String name) {
			signerName = name;
		}

		public String getSourceName() {
			return signerName;
		}

		/**
		 * Translates a config item type into its slot and returns that slot's value. For example,
		 * type 28 (reports) reads slot 0: that is 1 by default and becomes 2 if Rename was
		 * selected when OK was pressed. A type without a case falls through the switch and yields
		 * -1. No type reaches slots 1, 7, 18 or 24; slot 1 is read through getReserveChoice
		 * instead.
		 */
		public int getChoice(int nChoice) {
			int nRet = -1;
			switch (nChoice) {
			case 21:	nRet = choices[ 9 ]; break;
			case 22:	nRet = choices[ 16 ]; break;
			case 23:	nRet = choices[ 22 ]; break;
			case 24:	nRet = choices[ 5 ]; break;
			case 25:	nRet = choices[ 17 ]; break;
			case 27:	nRet = choices[ 11 ]; break;
			case 28:	nRet = choices[ 0 ]; break;
			case 29:	nRet = choices[ 12 ]; break;
			case 33:	nRet = choices[ 6 ]; break;
			case 34:	nRet = choices[ 15 ]; break;
			case 47:	nRet = choices[ 4 ]; break;
			case 52:	nRet = choices[ 21 ]; break;
			case 55:	nRet = choices[ 20 ]; break;
			case 72:	nRet = choices[ 3 ]; break;
			case 73:	nRet = choices[ 13 ]; break;
			case 74:	nRet = choices[ 10 ]; break;
			case 85:	nRet = choices[ 8 ]; break;
			case 87:	nRet = choices[ 19 ]; break;
			case 92:	nRet = choices[ 25 ]; break;
			case 116:	nRet = choices[ 14 ]; break;
			case 143:	nRet = choices[ 2 ]; break;
			case 1001:	nRet = choices[ 23 ]; break;
			case 1002:	nRet = choices[ 26 ]; break;
			}
			return nRet;
		}

		/**
		 * setChoice allows the stored choices to be updated after option analysis is performed.
		 * @param type is the config item type
		 * @param value is the chosen option value
		 */
		public void setChoice( int type, int value )
		{
			// Uses the same type-to-slot table as getChoice, and an unknown type changes nothing.
			// When a type is added, both switches must be updated together or reads and writes
			// will hit different slots.
			switch (type) {
			case 21:	choices[ 9 ] = value; break;
			case 22:	choices[ 16 ] = value; break;
			case 23:	choices[ 22 ] = value; break;
			case 24:	choices[ 5 ] = value; break;
			case 25:	choices[ 17 ] = value; break;
			case 27:	choices[ 11 ] = value; break;
			case 28:	choices[ 0 ] = value; break;
			case 29:	choices[ 12 ] = value; break;
			case 33:	choices[ 6 ] = value; break;
			case 34:	choices[ 15 ] = value; break;
			case 47:	choices[ 4 ] = value; break;
			case 52:	choices[ 21 ] = value; break;
			case 55:	choices[ 20 ] = value; break;
			case 72:	choices[ 3 ] = value; break;
			case 73:	choices[ 13 ] = value; break;
			case 74:	choices[ 10 ] = value; break;
			case 85:	choices[ 8 ] = value; break;
			case 87:	choices[ 19 ] = value; break;
			case 92:	choices[ 25 ] = value; break;
			case 116:	choices[ 14 ] = value; break;
			case 143:	choices[ 2 ] = value; break;
			case 1001:	choices[ 23 ] = value; break;
			case 1002:	choices[ 26 ] = value; break;
			}
		}

		/**
		 * getReserveChoice reports whether the reserved flag of imported reports should be cleared, set or kept.
		 * @return the reserve option chosen
		 */
		public int getReserveChoice()	{ return choices[ 1 ]; }

		/**
		 * getLabel returns the entry for the label to use for imported documents.
		 * @return the label if one was set, otherwise "" if no label was set.
		 */
		public String getLabel()	{ return label; }

		/**
		 * setLabel allows the label to be set to a specific value.
		 * @param s is the label to use
		 */
		public void setLabel( String s )	{ label = s; }

		/**
		 * getCorpPrefSet allows querying the import options for a designated corporate preferences set into which
		 * preferences should be placed during import.
		 * @return the set to import the preferences into, or null if none was chosen
		 */
		public CorporatePreferenceSet getCorpPrefSet()	{ return corpPrefSet; }

		/**
		 * setCorpPrefSet sets the destination for imported preferences.
		 * @param ps is the preference set to set for imported preferences
		 */
		public void setCorpPrefSet( CorporatePreferenceSet ps )	{ corpPrefSet = ps; }

		/**
		 * getChoices provides direct access to the options array.
		 * @return the array of options
		 */
		public static int[] getChoices( ConfigImportOptions rbo ) {
			// Returns the live array rather than a copy, so writes through it change the options
			// object directly. applyChoices relies on this to store values by slot.
			return rbo.choices;
		}
	}

	/**
	 * OptionsPanel is the right-side panel whose option sections show up as item types are checked in the tree.
	 */
	private class OptionsPanel extends ExtJPanel {
		/**
		 * Maps each radio button's helpKey to the integer stored for it on OK. Buttons from
		 * different sections that share a resource key (Import_cat, Delete_cat, Overwrite, Skip)
		 * share one entry, and each such key is put with the same value everywhere, so the shared
		 * entry stays consistent.
		 */
		private HashMap<String, Integer> choiceValues;
		private HashMap<DefaultMutableTreeNode, ExtJTitledPanel> nodePanels;
		/**
		 * One ButtonGroup per slot, null until that section is first built. A non-null entry marks
		 * the section as built, so later calls only toggle visibility. applyChoices skips null
		 * entries, which leaves the option's existing value in that slot.
		 */
		private ButtonGroup[] groups;
		/**
		 * One titled panel per slot, created hidden in buildPanels. Slots 4 to 16 are nested
		 * inside objectTagsPanel, slot 24 holds the preference controls and slot 18 the solution
		 * and patch warnings.
		 */
		private ExtJTitledPanel[] sectionPanels;
		/**
		 * Parent of slots 4 to 16. It is shown when one of those children is shown, and hidden
		 * only once all of them are hidden.
		 */
		private ExtJTitledPanel objectTagsPanel;

		private ConfigItemsTree itemTree;
		/**
		 * Version and patch warning panels built for the solutions section, each tied to its tree
		 * node.
		 */
		private ArrayList<CollectionWarning> warnings;
		/**
		 * Set once any solution bundle fails the rights check. It then keeps the solutions section
		 * visible even when no bundle is checked.
		 */
		private boolean hasSolutionWarnings;

		/**
		 * Ties a version or patch warning panel to the tree node it describes, so the panel can
		 * follow that node's checked state.
		 */
		private class CollectionWarning {
			public ConfigItemsTree.NodeData collection;
			public ExtJTitledPanel warningPanel;

			public CollectionWarning( ConfigItemsTree.NodeData theCollection, ExtJTitledPanel warningPanel )
			{ collection = theCollection; this.warningPanel = warningPanel; }

			/**
			 * Called only when the solutions section is shown as checked. It hides the warning of
			 * a bundle or patch that is not checked and shows the others.
			 */
			public void refresh() {
				warningPanel.setVisible( collection.isChecked() );
			}
		}

		/**
		 * Only allocates the containers. The section panels are created by buildPanels, which must
		 * run before any setSectionVisible call indexes sectionPanels.
		 */
		public OptionsPanel() {
			choiceValues = new HashMap<String, Integer>();
			nodePanels = new HashMap<DefaultMutableTreeNode, ExtJTitledPanel>();
			groups = new ButtonGroup[ 27 ];
			sectionPanels = new ExtJTitledPanel[ 27 ];
			objectTagsPanel = new ExtJTitledPanel();
			warnings = new ArrayList<CollectionWarning>();
			hasSolutionWarnings = false;
		}

		/**
		 * buildPanels creates all the section panels ahead of time, hidden, and places the sections listed by the
		 * tree. Any selection will then cause a section to be set visible if required.
		 * @param tree is the tree scanned for enabled types
		 */
		@SuppressWarnings("unchecked")
		public void buildPanels( ConfigItemsTree tree ) {
			// Kept for the solutions section, which later reads the bundles node, the patches node
			// and the sandbox from this tree.
			itemTree = tree;
			setLayout(new ExtGridBagLayout());
			// Every slot gets a hidden panel even if its section is never placed, so
			// setSectionVisible can index any slot without a null check.
			for ( int i = 0; i < sectionPanels.length; ++i ) {
				sectionPanels[ i ] = new ExtJTitledPanel();
				sectionPanels[ i ].setVisible( false );
			}

			objectTagsPanel.setName( "panelObjectTagOptions" );
			objectTagsPanel.setVisible( false );
			objectTagsPanel.setTitleFromBundle( resourceBundle, "OptionTitle_Object_Tags" );
			objectTagsPanel.setLayout( new ExtGridBagLayout() );

			int row = 0;
			// The tree supplies slot indices, not item types: each value indexes sectionPanels
			// directly, and the sections get rows in the order returned.
			ArrayList<Integer> types = tree.getSectionIds();
			for ( int i = 0; i < types.size(); ++i ) {
				addSection( types.get( i ).intValue(), row );
				++row;
			}
			// the object tags panel follows the sections, then one blank panel fills the rest.
			add( objectTagsPanel, new GridBagConstraints( 0, row, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
					GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			++row;
			// A y weight of 1.0 lets this blank panel take all spare height, which keeps the
			// visible sections packed at the top.
			add( new JPanel(), new GridBagConstraints( 0, row, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START,
					GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		}

		/**
		 * addSection adds the specified section to the right panel
		 * @param section is the index of the section panel to place
		 * @param row is the row to put this section into to behave correctly with layout
		 */
		private void addSection( int section, int row ) {
			// Slots 4 to 16 go into objectTagsPanel and reuse the outer row number, which still
			// keeps their order within that panel. Other slots go directly on this panel.
			if ( section >= 4 && section <= 16 )
				objectTagsPanel.add( sectionPanels[ section ], new GridBagConstraints(0, row, 1, 1, 1, 0,
						GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			else add( sectionPanels[ section ], new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
					GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			// Slot 23 is the non-solution items panel. It is built and shown as soon as it is
			// placed, using the 1001 case of setSectionVisible.
			if ( section == 23 )
				setSectionVisible( 1001, true );
		}

		/**
		 * setSectionVisible is called when a config item type gets checked off
		 * @param section is the type of config item
		 * @param checked indicates whether the type has been checked or not
		 */
		@SuppressWarnings("unchecked")
		private void setSectionVisible( int section, boolean checked ) {
			// panel, group and title are set only by the plain overwrite/skip cases, and only on
			// their first call. The shared code after the switch then builds those sections. Every
			// other case builds its own content and leaves panel null, which ends the method after
			// the object tags step.
			ExtJTitledPanel panel = null;
			ButtonGroup group = null;
			String title = null;
			boolean objectTag = false;
			// Most cases follow one pattern. If the slot's group already exists, the case only
			// toggles visibility. Otherwise it builds the radio buttons, registers their values in
			// choiceValues, preselects the button that matches the slot's default and shows the
			// panel according to checked.
			switch ( section ) {
			case 7: {		// preferences
				ExtJTitledPanel prefPanel = sectionPanels[ 24 ];
				// This section is built only once. The component count serves as the marker
				// because slot 24 never gets a ButtonGroup, so its outcome lives in
				// options.corpPrefSet rather than in the choices array.
				if ( prefPanel.getComponentCount() == 0 ) {
					CorporatePreferenceSetList cpsl = Util.getSandbox().getViewPreferences().getCorporateSets();
					// When the sandbox has no corporate sets, nothing is added, the slot stays
					// empty and corpPrefSet stays null.
					if ( !cpsl.getItems().isEmpty() ) {
						prefPanel.setLayout( new ExtGridBagLayout() );
						prefPanel.setTitleFromBundle( resourceBundle, "Preferences" );
						final ExtJCheckBox box = new ExtJCheckBox( resourceBundle, "AddToCorpPrefSet" );
						final ExtJComboBox combo = new ExtJComboBox( new IteratorListModel( new CollectionExtIterator( cpsl.getItems() ), false ) );
						box.setSelected( true );
						// Unchecking the box disables the combo and clears the target set in
						// options. Checking it again takes the combo's current item.
						box.addActionListener( new ActionListener() {
							public void actionPerformed( ActionEvent e ) {
								combo.setEnabled( box.isSelected() );
								if ( box.isSelected() )
									options.setCorpPrefSet( (CorporatePreferenceSet) combo.getSelectedItem() );
								else options.setCorpPrefSet( (CorporatePreferenceSet) null );
							}
						});
						combo.addActionListener( new ActionListener() {
							public void actionPerformed( ActionEvent e ) {
								options.setCorpPrefSet( (CorporatePreferenceSet) combo.getSelectedItem() );
							}
						});
						// The first entry is selected after both listeners are attached, so any
						// action event this raises records that set in options, matching the
						// preselected box.
						combo.setSelectedIndex( 0 );
						prefPanel.add( box, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
						prefPanel.add( combo, new GridBagConstraints( 1, 0, 1, 1, 1, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
					}
				}
				// Shown or hidden on every call, even when the panel was left empty.
				prefPanel.setVisible( checked );
				break;
			}
			case 21:		// permission roles
				objectTag = true;
				// A section that is already built only changes visibility here. Breaking with
				// panel still null skips the shared build below, but the object tags parent is
				// still updated because objectTag is set.
				if ( groups[ 9 ] != null ) {
					sectionPanels[ 9 ].setVisible( checked );
					break;
				}
				sectionPanels[ 9 ].setName( "panelPermRoles" );
				panel = sectionPanels[ 9 ];
				// Assigning the group marks the section as built. Its buttons are added to the
				// group by the shared code after the switch.
				group = groups[ 9 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 22:		// time tracking
				objectTag = true;
				if ( groups[ 16 ] != null ) {
					sectionPanels[ 16 ].setVisible( checked );
					break;
				}
				sectionPanels[ 16 ].setName( "panelTimeTracking" );
				panel = sectionPanels[ 16 ];
				group = groups[ 16 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 23: {		// workflows
				if ( groups[ 22 ] != null ) {
					sectionPanels[ 22 ].setVisible( checked );
					break;
				}
				ExtJTitledPanel workflowPanel = sectionPanels[ 22 ];
				workflowPanel.setName( "panelWorkflows" );
				workflowPanel.setLayout( new ExtGridBagLayout() );
				workflowPanel.setTitleFromBundle( resourceBundle, "OptionTitle_Workflow" );
				ExtJRadioButton renameForm = new ExtJRadioButton( resourceBundle, "Rename_Workflow" );
				ExtJRadioButton OverwriteForm = new ExtJRadioButton( resourceBundle, "Replace_Workflow" );
				ExtJRadioButton skipForm = new ExtJRadioButton( resourceBundle, "Skip_Workflow" );
				// On OK these store 1 for replace, 2 for rename and 3 for skip. Rename is
				// preselected, matching the default of 2 in slot 22.
				choiceValues.put( skipForm.helpKey, Integer.valueOf( 3 ) );
				choiceValues.put( OverwriteForm.helpKey, Integer.valueOf( 1 ) );
				choiceValues.put( renameForm.helpKey, Integer.valueOf( 2 ) );
				skipForm.setName("rbSkip" + workflowPanel.getName());
				OverwriteForm.setName("rbOverwrite" + workflowPanel.getName());
				renameForm.setName("rbRename" + workflowPanel.getName());
				ButtonGroup workflowGroup = groups[ 22 ] = new ButtonGroup();
				workflowGroup.add( skipForm ); workflowGroup.add( OverwriteForm ); workflowGroup.add( renameForm );
				renameForm.setSelected( true );
				workflowPanel.add( renameForm, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				workflowPanel.add( OverwriteForm, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				workflowPanel.add( skipForm, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				workflowPanel.setVisible( checked );
				break;
			}
			case 24:		// currency
				objectTag = true;
				if ( groups[ 5 ] != null ) {
					sectionPanels[ 5 ].setVisible( checked );
					break;
				}
				sectionPanels[ 5 ].setName( "panelCurrency" );
				panel = sectionPanels[ 5 ];
				group = groups[ 5 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 25:		// email
				// Email sits in slot 7 inside objectTagsPanel, so it takes part in the object tag
				// visibility step.
				objectTag = true;
				if ( groups[ 7 ] != null ) {
					sectionPanels[ 7 ].setVisible( checked );
					break;
				}
				sectionPanels[ 7 ].setName( "panelEmail" );
				panel = sectionPanels[ 7 ];
				group = groups[ 7 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 27:		// RBS
				objectTag = true;
				if ( groups[ 11 ] != null ) {
					sectionPanels[ 11 ].setVisible( checked );
					break;
				}
				sectionPanels[ 11 ].setName( "panelRBS" );
				panel = sectionPanels[ 11 ];
				group = groups[ 11 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 28: {		// reports and their reserved flag
				// Reports own two slots, 0 for the conflict choice and 1 for the reserved flag, so
				// both are shown and hidden together.
				if ( groups[ 0 ] != null ) {
					sectionPanels[ 0 ].setVisible( checked );
					sectionPanels[ 1 ].setVisible( checked );
					break;
				}
				ExtJTitledPanel reportPanel = sectionPanels[ 0 ];
				reportPanel.setName( "panelReports" );
				reportPanel.setLayout( new ExtGridBagLayout() );
				reportPanel.setTitleFromBundle( resourceBundle, "OptionTitle_Reports" );
				ExtJRadioButton rename = new ExtJRadioButton( resourceBundle, "Rename_report" );
				ExtJRadioButton overwrite = new ExtJRadioButton( resourceBundle, "Overwrite_report" );
				ExtJRadioButton prompt = new ExtJRadioButton( resourceBundle, "Prompt_report" );
				ExtJRadioButton delete = new ExtJRadioButton( resourceBundle, "Delete_report" );
				// Delete maps to 0 and Prompt to 4. Overwrite (1) is preselected, matching slot
				// 0's default.
				choiceValues.put( rename.helpKey, Integer.valueOf( 2 ) );
				choiceValues.put( overwrite.helpKey, Integer.valueOf( 1 ) );
				choiceValues.put( prompt.helpKey, Integer.valueOf( 4 ) );
				choiceValues.put( delete.helpKey, Integer.valueOf( 0 ) );
				rename.setName("rbRename" + reportPanel.getName());
				overwrite.setName("rbOverwrite" + reportPanel.getName());
				prompt.setName("rbPrompt" + reportPanel.getName());
				delete.setName("rbDeleteAll" + reportPanel.getName());
				ButtonGroup reportGroup = groups[ 0 ] = new ButtonGroup();
				reportGroup.add( rename ); reportGroup.add( overwrite ); reportGroup.add( prompt ); reportGroup.add( delete );
				overwrite.setSelected( true );
				reportPanel.add( overwrite, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				reportPanel.add( rename, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				reportPanel.add( prompt, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				reportPanel.add( delete, new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );

				ExtJTitledPanel reservePanel = sectionPanels[ 1 ];
				reservePanel.setName( "panelReportReserve" );
				reservePanel.setLayout( new ExtGridBagLayout() );
				reservePanel.setTitleFromBundle( resourceBundle, "OptionTitle_Reports_Reserve" );
				ExtJRadioButton clear = new ExtJRadioButton( resourceBundle, "Reserved_Clear" );
				ExtJRadioButton set = new ExtJRadioButton( resourceBundle, "Reserved_Set" );
				ExtJRadioButton keep = new ExtJRadioButton( resourceBundle, "Reserved_Keep" );
				// Clear (6) is preselected, matching slot 1's default that getReserveChoice
				// returns; Set stores 5 and Keep stores 7.
				choiceValues.put( clear.helpKey, Integer.valueOf( 6 ) );
				choiceValues.put( set.helpKey, Integer.valueOf( 5 ) );
				choiceValues.put( keep.helpKey, Integer.valueOf( 7 ) );
				clear.setName("rbSkip" + reservePanel.getName());
				set.setName("rbOverwrite" + reservePanel.getName());
				keep.setName("rbDeleteAll" + reservePanel.getName());
				ButtonGroup reserveGroup = groups[ 1 ] = new ButtonGroup();
				reserveGroup.add( clear ); reserveGroup.add( set ); reserveGroup.add( keep );
				clear.setSelected( true );
				reservePanel.add( clear, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				reservePanel.add( set, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				reservePanel.add( keep, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				sectionPanels[ 0 ].setVisible( checked );
				sectionPanels[ 1 ].setVisible( checked );
				break;
			}
			case 29: {		// old report categories
				// Uses the same import/delete pair as case 143, but keeps it in slot 12, so the
				// two category types are stored and read separately (types 29 and 143).
				if ( groups[ 12 ] != null ) {
					sectionPanels[ 12 ].setVisible( checked );
					break;
				}
				ExtJTitledPanel categoryPanel = sectionPanels[ 12 ];
				categoryPanel.setName( "panelReportCategoriesOld" );
				categoryPanel.setLayout( new ExtGridBagLayout() );
				categoryPanel.setTitleFromBundle( null, ConfigItems.tagName( section ) );
				ExtJRadioButton importCat = new ExtJRadioButton( resourceBundle, "Import_cat" );
				ExtJRadioButton delCat = new ExtJRadioButton( resourceBundle, "Delete_cat" );
				choiceValues.put( importCat.helpKey, Integer.valueOf( 1 ) );
				choiceValues.put( delCat.helpKey, Integer.valueOf( 0 ) );
				importCat.setName("rbImport" + categoryPanel.getName());
				delCat.setName("rbDeleteAll" + categoryPanel.getName());
				ButtonGroup categoryGroup = groups[ 12 ] = new ButtonGroup();
				categoryGroup.add( importCat ); categoryGroup.add( delCat );
				importCat.setSelected( true );
				categoryPanel.add( importCat, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				categoryPanel.add( delCat, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				categoryPanel.setVisible( checked );
				break;
			}
			case 33:		// documents
				objectTag = true;
				if ( groups[ 6 ] != null ) {
					sectionPanels[ 6 ].setVisible( checked );
					break;
				}
				sectionPanels[ 6 ].setName( "panelDocs" );
				panel = sectionPanels[ 6 ];
				group = groups[ 6 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 34:		// time
				objectTag = true;
				if ( groups[ 15 ] != null ) {
					sectionPanels[ 15 ].setVisible( checked );
					break;
				}
				sectionPanels[ 15 ].setName( "panelTime" );
				panel = sectionPanels[ 15 ];
				group = groups[ 15 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 47:		// assignment options
				objectTag = true;
				if ( groups[ 4 ] != null ) {
					sectionPanels[ 4 ].setVisible( checked );
					break;
				}
				sectionPanels[ 4 ].setName( "panelAssignmentOptions" );
				panel = sectionPanels[ 4 ];
				group = groups[ 4 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 52: {		// view definitions
				if ( groups[ 21 ] != null ) {
					sectionPanels[ 21 ].setVisible( checked );
					break;
				}
				ExtJTitledPanel viewPanel = sectionPanels[ 21 ];
				viewPanel.setName( "panelViewDefs" );
				viewPanel.setLayout( new ExtGridBagLayout() );
				viewPanel.setTitleFromBundle( resourceBundle, "OptionTitle_Data_Views" );
				ExtJRadioButton renameForm = new ExtJRadioButton( resourceBundle, "Rename_DataView" );
				ExtJRadioButton OverwriteForm = new ExtJRadioButton( resourceBundle, "Replace_DataView" );
				ExtJRadioButton updateForm = new ExtJRadioButton( resourceBundle, "Update_DataView" );
				ExtJRadioButton skipForm = new ExtJRadioButton( resourceBundle, "Skip_DataView" );
				// Update maps to 8, the same value the alias map Merge button uses. Rename (2) is
				// preselected, matching slot 21's default.
				choiceValues.put( renameForm.helpKey, Integer.valueOf( 2 ) );
				choiceValues.put( skipForm.helpKey, Integer.valueOf( 3 ) );
				choiceValues.put( OverwriteForm.helpKey, Integer.valueOf( 1 ) );
				choiceValues.put( updateForm.helpKey, Integer.valueOf( 8 ) );
				renameForm.setName("rbRename" + viewPanel.getName());
				skipForm.setName("rbSkip" + viewPanel.getName());
				OverwriteForm.setName("rbOverwrite" + viewPanel.getName());
				updateForm.setName("rbUpdate" + viewPanel.getName());
				ButtonGroup viewGroup = groups[ 21 ] = new ButtonGroup();
				viewGroup.add( renameForm ); viewGroup.add( skipForm ); viewGroup.add( OverwriteForm ); viewGroup.add( updateForm );
				renameForm.setSelected( true );
				viewPanel.add( renameForm, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				viewPanel.add( OverwriteForm, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				viewPanel.add( updateForm, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				viewPanel.add( skipForm, new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				viewPanel.setVisible( checked );
				break;
			}
			case 72: {		// forms
				if ( groups[ 3 ] != null ) {
					sectionPanels[ 3 ].setVisible( checked );
					break;
				}
				ExtJTitledPanel formPanel = sectionPanels[ 3 ];
				// Slot 3 defaults to Rename (2) here, while the options constructor starts slot 3
				// at 1. Until the forms section has been built once, getChoice(72) therefore
				// returns 1.
				formPanel.setName( "panelForms" );
				formPanel.setLayout( new ExtGridBagLayout() );
				formPanel.setTitleFromBundle( resourceBundle, "OptionTitle_Forms" );
				ExtJRadioButton renameForm = new ExtJRadioButton( resourceBundle, "Rename_form" );
				ExtJRadioButton skipForm = new ExtJRadioButton( resourceBundle, "Skip_form" );
				ExtJRadioButton OverwriteForm = new ExtJRadioButton( resourceBundle, "Overwrite_form" );
				ExtJRadioButton delForm = new ExtJRadioButton( resourceBundle, "Delete_form" );
				choiceValues.put( renameForm.helpKey, Integer.valueOf( 2 ) );
				choiceValues.put( skipForm.helpKey, Integer.valueOf( 3 ) );
				choiceValues.put( OverwriteForm.helpKey, Integer.valueOf( 1 ) );
				choiceValues.put( delForm.helpKey, Integer.valueOf( 0 ) );
				renameForm.setName("rbRename" + formPanel.getName());
				skipForm.setName("rbSkip" + formPanel.getName());
				OverwriteForm.setName("rbOverwrite" + formPanel.getName());
				delForm.setName("rbDeleteAll" + formPanel.getName());
				ButtonGroup formGroup = groups[ 3 ] = new ButtonGroup();
				formGroup.add( renameForm ); formGroup.add( skipForm ); formGroup.add( OverwriteForm ); formGroup.add( delForm );
				renameForm.setSelected( true );
				formPanel.add( renameForm, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				formPanel.add( OverwriteForm, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				formPanel.add( skipForm, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				formPanel.add( delForm, new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				formPanel.setVisible( checked );
				break;
			}
			case 73:		// resource leveling
				objectTag = true;
				if ( groups[ 13 ] != null ) {
					sectionPanels[ 13 ].setVisible( checked );
					break;
				}
				sectionPanels[ 13 ].setName( "panelResourceLeveling" );
				panel = sectionPanels[ 13 ];
				group = groups[ 13 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 74:		// pooled risk
				objectTag = true;
				if ( groups[ 10 ] != null ) {
					sectionPanels[ 10 ].setVisible( checked );
					break;
				}
				sectionPanels[ 10 ].setName( "panelPooledRisk" );
				panel = sectionPanels[ 10 ];
				group = groups[ 10 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 85:		// over allocation
				objectTag = true;
				if ( groups[ 8 ] != null ) {
					sectionPanels[ 8 ].setVisible( checked );
					break;
				}
				sectionPanels[ 8 ].setName( "panelOverAllocation" );
				panel = sectionPanels[ 8 ];
				group = groups[ 8 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 87: {		// exposed fields
				// Slot 19 defaults to Create (1); No create stores 3 and Ask stores 4.
				if ( groups[ 19 ] != null )
					sectionPanels[ 19 ].setVisible( checked );
				else {
					ExtJTitledPanel fieldPanel = sectionPanels[ 19 ];
					fieldPanel.setName( "panelExposedFields" );
					fieldPanel.setLayout( new ExtGridBagLayout() );
					fieldPanel.setTitleFromBundle( resourceBundle, "OptionTitle_Exposed_Fields" );
					ExtJRadioButton create = new ExtJRadioButton( resourceBundle, "exposed_create" );
					ExtJRadioButton noCreate = new ExtJRadioButton( resourceBundle, "exposed_no_create" );
					ExtJRadioButton ask = new ExtJRadioButton( resourceBundle, "exposed_ask" );
					choiceValues.put( create.helpKey, Integer.valueOf( 1 ) );
					choiceValues.put( noCreate.helpKey, Integer.valueOf( 3 ) );
					choiceValues.put( ask.helpKey, Integer.valueOf( 4 ) );
					create.setName("rbSkip" + fieldPanel.getName());
					noCreate.setName("rbOverwrite" + fieldPanel.getName());
					ask.setName("rbRename" + fieldPanel.getName());
					ButtonGroup fieldGroup = groups[ 19 ] = new ButtonGroup();
					fieldGroup.add( create ); fieldGroup.add( noCreate ); fieldGroup.add( ask );
					create.setSelected( true );
					fieldPanel.add( create, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
					fieldPanel.add( noCreate, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
					fieldPanel.add( ask, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
					fieldPanel.setVisible( checked );
				}
				// falls through: exposed fields also toggle the scheduled jobs section
			}
			// Reached directly for job items and also through the exposed fields case, with the
			// same checked flag both ways. Rename (2) is preselected to match slot 20's default.
			case 55: {		// scheduled jobs
				if ( groups[ 20 ] != null ) {
					sectionPanels[ 20 ].setVisible( checked );
					break;
				}
				ExtJTitledPanel jobPanel = sectionPanels[ 20 ];
				jobPanel.setName( "panelSchedJobs" );
				jobPanel.setLayout( new ExtGridBagLayout() );
				jobPanel.setTitleFromBundle( resourceBundle, "OptionTitle_SchedJobs" );
				ExtJRadioButton renameForm = new ExtJRadioButton( resourceBundle, "schedJobs_rename" );
				ExtJRadioButton OverwriteForm = new ExtJRadioButton( resourceBundle, "schedJobs_overwrite" );
				ExtJRadioButton skipForm = new ExtJRadioButton( resourceBundle, "schedJobs_skip" );
				choiceValues.put( skipForm.helpKey, Integer.valueOf( 3 ) );
				choiceValues.put( OverwriteForm.helpKey, Integer.valueOf( 1 ) );
				choiceValues.put( renameForm.helpKey, Integer.valueOf( 2 ) );
				skipForm.setName("rbSkip");
				OverwriteForm.setName("rbOverwrite" + jobPanel.getName());
				renameForm.setName("rbRename" + jobPanel.getName());
				ButtonGroup jobGroup = groups[ 20 ] = new ButtonGroup();
				jobGroup.add( skipForm ); jobGroup.add( OverwriteForm ); jobGroup.add( renameForm );
				renameForm.setSelected( true );
				jobPanel.add( renameForm, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				jobPanel.add( OverwriteForm, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				jobPanel.add( skipForm, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				jobPanel.setVisible( checked );
				break;
			}
			case 92: {		// alias maps
				if ( groups[ 25 ] != null ) {
					sectionPanels[ 25 ].setVisible( checked );
					break;
				}
				ExtJTitledPanel aliasPanel = sectionPanels[ 25 ];
				aliasPanel.setName( "panelAliasMaps" );
				aliasPanel.setLayout( new ExtGridBagLayout() );
				aliasPanel.setTitleFromBundle( resourceBundle, "OptionTitle_Alias_Maps" );
				// Merge (8) is preselected, matching slot 25's default; overwrite stores 1 and
				// skip stores 3.
				ExtJRadioButton merge = new ExtJRadioButton( resourceBundle, "am_merge" );
				ExtJRadioButton overwrite = new ExtJRadioButton( resourceBundle, "am_overwrite" );
				ExtJRadioButton skip = new ExtJRadioButton( resourceBundle, "am_skip" );
				choiceValues.put( skip.helpKey, Integer.valueOf( 3 ) );
				choiceValues.put( overwrite.helpKey, Integer.valueOf( 1 ) );
				choiceValues.put( merge.helpKey, Integer.valueOf( 8 ) );
				skip.setName("rbSkip" + aliasPanel.getName());
				overwrite.setName("rbOverwrite" + aliasPanel.getName());
				merge.setName("rbMerge" + aliasPanel.getName());
				ButtonGroup aliasGroup = groups[ 25 ] = new ButtonGroup();
				aliasGroup.add( merge ); aliasGroup.add( overwrite ); aliasGroup.add( skip );
				merge.setSelected( true );
				aliasPanel.add( new ExtJLabel( resourceBundle, "am_description" ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				aliasPanel.add( merge, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				aliasPanel.add( overwrite, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				aliasPanel.add( skip, new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				aliasPanel.setVisible( checked );
				break;
			}
			case 116:		// security
				objectTag = true;
				if ( groups[ 14 ] != null ) {
					sectionPanels[ 14 ].setVisible( checked );
					break;
				}
				sectionPanels[ 14 ].setName( "panelSecurity" );
				panel = sectionPanels[ 14 ];
				group = groups[ 14 ] = new ButtonGroup();
				title = ConfigItems.tagName( section );
				break;
			case 139: {		// solution bundles
				if ( groups[ 18 ] != null ) {
					// After the first build only visibility and warnings change. Rights warnings
					// keep the section shown even when unchecked, and the version and patch
					// warnings are refreshed only when it is checked.
					sectionPanels[ 18 ].setVisible( checked || hasSolutionWarnings );
					if ( checked )
						for ( CollectionWarning cw : warnings )
							cw.refresh();
					break;
				}
				ExtJTitledPanel solutionPanel = sectionPanels[ 18 ];
				solutionPanel.setName( "panelSolutions" );
				solutionPanel.setLayout( new ExtGridBagLayout() );
				solutionPanel.setTitleFromBundle( null, ConfigItems.tagName( section ) );
				int row = 0;

				// If a bundle contains either of these report classes and the user lacks right 14,
				// the bundle gets a rights warning and its node is disabled.
				HashSet ttypes = new HashSet();
				ttypes.add( MasterReport.class );
				ttypes.add( TemplateSetup.TemplateMasterReport.class );

				// handle any warnings about missing rights or version numbers
				Enumeration bundles = itemTree.getBundlesNode().children();
				// Only SolutionBundle children are examined; any other child of the bundles node
				// is skipped.
				while ( bundles.hasMoreElements() ) {
					ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) bundles.nextElement()).getUserObject();
					if ( !( nd.getObject() instanceof SolutionBundle ) )
						continue;
					SolutionBundle sb = (SolutionBundle) nd.getObject();
					ExtJLabel slab = null, warning = null;
					if ( sb.containsType(ttypes, true) && !Client.getUserRights().hasRight(14) ) {
						warning = new ExtJLabel();
						warning.setBundleText( resourceBundle, "Solution_Rights_Warning" );
					}
					// The version check runs only when no rights warning was raised, so a bundle
					// gets at most one of the two warnings.
					if ( warning == null )
						for ( Iterator sbiter = itemTree.getSandbox().getSolutionBundles().iterator(); sbiter.hasNext(); ) {
							SolutionBundle sb2 = (SolutionBundle) sbiter.next();
							if ( sb.getName().equals( sb2.getName() ) ) {
								// Compares major version, then minor version, then item count
								// against the installed bundle with the same name. For example,
								// importing 2.3 with 5 items over an installed 2.3 with 7 items
								// warns. Importing 2.4 over an installed 2.3 does not.
								if ( sb.getMajorVersion() < sb2.getMajorVersion() ||
										(sb.getMajorVersion() == sb2.getMajorVersion() &&
												sb.getMinorVersion() < sb2.getMinorVersion()) ||
										(sb.getMajorVersion() == sb2.getMajorVersion() &&
												sb.getMinorVersion() == sb2.getMinorVersion() &&
												sb.getItemCount() < sb2.getItemCount()) ) {
									// warn - the version to import is older than the installed one
									slab = new ExtJLabel();
									slab.setFormattedText( resourceBundle, "Solution_Version_Warning",
											new Object[] { sb.getName(), sb2.getLabel(), sb.getLabel() } );
								}
								// Stops at the first installed bundle with a matching name,
								// whether or not a warning was made.
								break;
							}
						}
					if ( warning != null ) {
						// the rights warning is always shown and the solution cannot be imported
						ExtJTitledPanel tp_ = new ExtJTitledPanel();
						tp_.setName("panelCollectionRightsWarning");
						tp_.setLayout( new ExtGridBagLayout() );
						tp_.setTitleWithArgs( resourceBundle, "OptionTitle_Solution", new Object[] { sb.getName() } );
						ExtJLabel icon = new ExtJLabel( ImageUtil.loadIcon( "warnovl.png" ) );
						tp_.add( icon, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
								GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
						tp_.add( warning, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
								GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
						solutionPanel.add( tp_, new GridBagConstraints( 0, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
								GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
						++row;
						icon.setVisible( true );
						warning.setVisible( true );
						tp_.setVisible( true );
						hasSolutionWarnings = true;
						// Disabling the node and clearing its selected-child flag is what the
						// enable checks after both loops look at.
						nd.setEnabled( false );
						nd.setHasSelectedChild( false );
					}
					if ( slab != null ) {
						ExtJTitledPanel tp_ = new ExtJTitledPanel();
						tp_.setName("panelCollectionWarning");
						tp_.setLayout( new ExtGridBagLayout() );
						tp_.setTitleWithArgs( resourceBundle, "OptionTitle_Solution", new Object[] { sb.getName() } );
						tp_.add( new ExtJLabel( ImageUtil.loadIcon( "warnovl.png" ) ),
								new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
								GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
						tp_.add( slab, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
								GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
						solutionPanel.add( tp_, new GridBagConstraints( 0, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
								GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
						++row;
						// A version warning starts visible only for a checked bundle. It is
						// recorded so that refresh can follow later toggles.
						tp_.setVisible( nd.isChecked() );
						warnings.add( new CollectionWarning( nd, tp_ ) );
					}
				}

				// handle any patches encountered in the solution bundles...
				bundles = itemTree.getPatchesNode().children();
				// Every patch gets an info panel, with or without errors. The panel is registered
				// like the version warnings, so it follows the patch's checked state.
				while (bundles.hasMoreElements()) {
					ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) bundles.nextElement()).getUserObject();
					SolutionBundle sb = (SolutionBundle) nd.getObject();

					ExtJTitledPanel tp_ = new ExtJTitledPanel();
					tp_.setName("panelPatchInfo");
					tp_.setLayout(new ExtGridBagLayout());
					tp_.setTitleWithArgs(resourceBundle, "OptionTitle_Patch", new Object[] {sb.getName()});
					int tempRow = 0;

					tp_.add(new ExtJLabel(resourceBundle, "patchesCollections"), new GridBagConstraints(0, tempRow, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
					++tempRow;

					boolean displayError = false;
					// For each patched collection, a line with its range is added, followed by
					// either the installed version or a not-installed notice.
					for (SolutionBundle.PatchedCollection pc : sb.getPatchedCollections()) {
						ExtJLabel col = new ExtJLabel();
						col.setFormattedText(resourceBundle, "version", new Object[] {pc.getSolutionName(), Integer.valueOf(pc.getStartIndex()),
								Integer.valueOf(pc.getEndIndex())});

						SolutionBundle sb2 = itemTree.getSandbox().getSolutionBundle(pc.getSolutionName());
						// A collection is flagged when the installed version lies past the patch
						// range: a major version above the start index, or an equal major version
						// with a minor version above the end index. For example, with a range of 3
						// to 1, an installed 3.2 is flagged because 2 > 1, while an installed 3.1
						// is not. Nothing is flagged for a solution that is not installed.
						if (sb2 != null && (sb2.getMajorVersion() > pc.getStartIndex() || (sb2.getMajorVersion() == pc.getStartIndex() && sb2.getMinorVersion() > pc.getEndIndex()))) {
							displayError = true;
							tp_.add(new ExtJLabel(ImageUtil.loadIcon("warnovl.png")), new GridBagConstraints(0, tempRow, 1, 1, 0.0, 0.0,
									GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
							tp_.add(col, new GridBagConstraints(1, tempRow, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
									new Insets(2, 2, 2, 2), 0, 0));
							++tempRow;
						}
						else {
							tp_.add(col, new GridBagConstraints(1, tempRow, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
									GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
							++tempRow;
						}

						if (sb2 != null) {
							ExtJLabel qCol = new ExtJLabel();
							qCol.setFormattedText(resourceBundle, "installedVersion", new Object[] {Integer.valueOf(sb2.getMajorVersion()),
									Integer.valueOf(sb2.getMinorVersion())});
							tp_.add(qCol, new GridBagConstraints(1, tempRow, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
									new Insets(2, 2, 2, 2), 0, 0));
							++tempRow;
						}
						else {
							ExtJLabel qCol = new ExtJLabel();
							qCol.setBundleText(resourceBundle, "notInstalled");
							tp_.add(qCol, new GridBagConstraints(1, tempRow, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
									new Insets(2, 2, 2, 2), 0, 0));
							++tempRow;
						}
					}

					// One patch warning line closes the panel if any collection was flagged.
					if (displayError) {
						tp_.add(new ExtJLabel(ImageUtil.loadIcon("warnovl.png")), new GridBagConstraints(0, tempRow, 1, 1, 0.0, 0.0,
								GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
						ExtJLabel fix = new ExtJLabel(resourceBundle.getString("patchWarning"));

						tp_.add(fix, new GridBagConstraints(1, tempRow, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
								new Insets(2, 2, 2, 2), 0, 0));
						++tempRow;
					}

					solutionPanel.add(tp_, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
							new Insets(2, 2, 2, 2), 0, 0));
					++row;
					tp_.setVisible(nd.isChecked());
					warnings.add(new CollectionWarning(nd, tp_));
				}

				if ( hasSolutionWarnings ) {
					// disable the solutions node and the root when none of their children is still enabled
					boolean enableFlag = false;
					Enumeration children = itemTree.getBundlesNode().children();
					while ( children.hasMoreElements() ) {
						ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) children.nextElement()).getUserObject();
						if ( nd.isEnabled() ) {
							enableFlag = true;
							break;
						}
					}
					if ( !enableFlag ) {
						ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) itemTree.getBundlesNode().getUserObject();
						nd.setEnabled( false );
						nd.setHasSelectedChild( false );
					}
					// The same test one level up: if no top-level node is still enabled, the root
					// itself is disabled.
					enableFlag = false;
					children = ( (DefaultMutableTreeNode) itemTree.getModel().getRoot() ).children();
					while ( children.hasMoreElements() ) {
						ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) children.nextElement()).getUserObject();
						if ( nd.isEnabled() ) {
							enableFlag = true;
							break;
						}
					}
					if ( !enableFlag ) {
						ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ( (DefaultMutableTreeNode) itemTree.getModel().getRoot() ).getUserObject();
						nd.setEnabled( false );
						nd.setHasSelectedChild( false );
					}
				}

				// show warnings and propagate visible settings... group needs no settings
				ExtJLabel fix = new ExtJLabel( resourceBundle, "Solution_Warning" );
				// The general solution warning line goes below all bundle and patch panels when
				// the section is built.
				solutionPanel.add( new ExtJLabel( ImageUtil.loadIcon( "warnovl.png" ) ),
						new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				solutionPanel.add( fix, new GridBagConstraints( 1, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				++row;
				// An empty group marks the section as built. With no buttons in it, applyChoices
				// leaves slot 18 at its existing value.
				groups[ 18 ] = new ButtonGroup();
				solutionPanel.setVisible( checked || hasSolutionWarnings );

				break;
			}
			case 143: {		// report categories
				if ( groups[ 2 ] != null ) {
					sectionPanels[ 2 ].setVisible( checked );
					break;
				}
				ExtJTitledPanel categoryPanel = sectionPanels[ 2 ];
				categoryPanel.setName( "panelReportCategories" );
				categoryPanel.setLayout( new ExtGridBagLayout() );
				categoryPanel.setTitleFromBundle( null, ConfigItems.tagName( section ) );
				ExtJRadioButton importCat = new ExtJRadioButton( resourceBundle, "Import_cat" );
				ExtJRadioButton delCat = new ExtJRadioButton( resourceBundle, "Delete_cat" );
				choiceValues.put( importCat.helpKey, Integer.valueOf( 1 ) );
				choiceValues.put( delCat.helpKey, Integer.valueOf( 0 ) );
				importCat.setName("rbImport" + categoryPanel.getName());
				delCat.setName("rbDeleteAll" + categoryPanel.getName());
				ButtonGroup categoryGroup = groups[ 2 ] = new ButtonGroup();
				categoryGroup.add( importCat ); categoryGroup.add( delCat );
				importCat.setSelected( true );
				categoryPanel.add( importCat, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				categoryPanel.add( delCat, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				categoryPanel.setVisible( checked );
				break;
			}
			case 1000: {		// individual emails
				if ( groups[ 17 ] != null ) {
					sectionPanels[ 17 ].setVisible( checked );
					break;
				}
				ExtJTitledPanel emailPanel = sectionPanels[ 17 ];
				emailPanel.setName( "panelEmailIndividual" );
				emailPanel.setLayout( new ExtGridBagLayout() );
				emailPanel.setTitleFromBundle( resourceBundle, "OptionTitle_Email" );
				ExtJRadioButton renameForm = new ExtJRadioButton( resourceBundle, "email_rename" );
				ExtJRadioButton OverwriteForm = new ExtJRadioButton( resourceBundle, "email_overwrite" );
				ExtJRadioButton skipForm = new ExtJRadioButton( resourceBundle, "email_skip" );
				choiceValues.put( skipForm.helpKey, Integer.valueOf( 3 ) );
				choiceValues.put( OverwriteForm.helpKey, Integer.valueOf( 1 ) );
				choiceValues.put( renameForm.helpKey, Integer.valueOf( 2 ) );
				skipForm.setName("rbSkip" + emailPanel.getName());
				OverwriteForm.setName("rbOverwrite" + emailPanel.getName());
				renameForm.setName("rbRename" + emailPanel.getName());
				ButtonGroup emailGroup = groups[ 17 ] = new ButtonGroup();
				emailGroup.add( skipForm ); emailGroup.add( OverwriteForm ); emailGroup.add( renameForm );
				renameForm.setSelected( true );
				emailPanel.add( renameForm, new GridBagConstraints( 0, 0, 1, 1, 1, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				emailPanel.add( OverwriteForm, new GridBagConstraints( 0, 1, 1, 1, 1, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				emailPanel.add( skipForm, new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				emailPanel.setVisible( checked );
				break;
			}
			case 1001: {		// non solution items
				// Reached from addSection when slot 23 is placed. Rename (2) is preselected,
				// matching slot 23's default.
				ExtJTitledPanel nonSolutionPanel = sectionPanels[ 23 ];
				nonSolutionPanel.setName( "panelNonSolutionItems" );
				nonSolutionPanel.setLayout( new ExtGridBagLayout() );
				nonSolutionPanel.setTitleFromBundle( resourceBundle, "OptionTitle_NonSolutionItems" );
				ExtJRadioButton renameForm = new ExtJRadioButton( resourceBundle, "Rename_NonSolutionItem" );
				ExtJRadioButton OverwriteForm = new ExtJRadioButton( resourceBundle, "Skip_NonSolutionItem" );
				// OverwriteForm holds the Skip button here, which stores 3.
				choiceValues.put( OverwriteForm.helpKey, Integer.valueOf( 3 ) );
				choiceValues.put( renameForm.helpKey, Integer.valueOf( 2 ) );
				OverwriteForm.setName("rbSkip" + nonSolutionPanel.getName());
				renameForm.setName("rbRename" + nonSolutionPanel.getName());
				ButtonGroup nonSolutionGroup = groups[ 23 ] = new ButtonGroup();
				nonSolutionGroup.add( OverwriteForm ); nonSolutionGroup.add( renameForm );
				renameForm.setSelected( true );
				ExtJLabel nsDescrip = new ExtJLabel( resourceBundle, "OptionDescription_NonSolutionItems" );
				nsDescrip.setName("labelNonSolutionDescrip");
				nonSolutionPanel.add( nsDescrip, new GridBagConstraints( 0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				nonSolutionPanel.add( renameForm, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				nonSolutionPanel.add( OverwriteForm, new GridBagConstraints( 1, 1, 1, 1, 1, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
				nonSolutionPanel.setVisible( checked );
				break;
			}
			}

			// objectTag is set only by the types nested in the object tags panel. Hiding one of
			// them hides the parent only when every slot from 4 to 16 is hidden, and showing one
			// shows the parent.
			if ( !checked && objectTag ) {
				// check to see if all are not visible, then we can hide the parent object tags panel
				boolean allHidden = true;
				for ( int i = 4; i <= 16; ++i ) {
					if ( sectionPanels[ i ].isVisible() ) {
						allHidden = false;
						break;
					}
				}
				if ( allHidden )
					objectTagsPanel.setVisible( checked );
			}
			else if ( checked && objectTag )
				objectTagsPanel.setVisible( checked );

			// only a new overwrite/skip section still needs its panel built here
			if ( panel == null )
				return;
			// This is the shared build for the plain sections. Overwrite stores 0 and Skip stores
			// 3, with Overwrite preselected to match the 0 defaults of slots 4 to 16.
			panel.setLayout( new ExtGridBagLayout() );
			panel.setTitleFromBundle( null, title );
			ExtJRadioButton overwrite = new ExtJRadioButton( resourceBundle, "Overwrite" );
			ExtJRadioButton skip = new ExtJRadioButton( resourceBundle, "Skip" );
			choiceValues.put( overwrite.helpKey, Integer.valueOf( 0 ) );
			choiceValues.put( skip.helpKey, Integer.valueOf( 3 ) );
			overwrite.setName("rbOverwrite" + panel.getName());
			skip.setName("rbSkip" + panel.getName());
			group.add( overwrite ); group.add( skip );
			overwrite.setSelected( true );
			panel.add( overwrite, new GridBagConstraints( 0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
			panel.add( skip, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets( 2, 2, 2, 2 ), 0, 0 ) );
			panel.setVisible( checked );
			// Every section built here, email too, is nested in the object tags parent, so the
			// parent is shown with it.
			if ( checked )
				objectTagsPanel.setVisible( checked );
		}

		/**
		 * applyChoices retrieves all the options choices and stuffs them into an options structure
		 */
		private void applyChoices( ConfigImportDialog.ConfigImportOptions opts ) {
			// Walks every slot. For each built group, the value of its first selected button is
			// written into the same slot of opts. Slots without a group keep whatever opts already
			// held.
			for ( int i = 0; i < groups.length; ++i ) {
				if ( groups[ i ] == null ) continue;
				for ( Enumeration e = groups[ i ].getElements(); e.hasMoreElements(); ) {
					ExtJRadioButton btn = (ExtJRadioButton) e.nextElement();
					if ( btn.isSelected() ) {
						int[] choices = ConfigImportDialog.ConfigImportOptions.getChoices( opts );
						// For example, in the forms section (slot 3), selecting Skip looks up that
						// button's helpKey, finds 3 and sets choices[3] to 3, which getChoice(72)
						// then returns. The lookup finds a value because every grouped button had
						// its key put when it was created.
						choices[ i ] = ( (Integer) choiceValues.get( btn.helpKey ) ).intValue();
						break;
					}
				}
			}
		}

		/**
		 * setSection allows the caller to set a specific section (enabled or disabled). This pushes the panel
		 * construction logic into the options panel itself.
		 * @param obj is the options panel object to manipulate
		 * @param section is the section type that has been or should be enabled
		 * @param enabled indicates whether the section is visible
		 */
		public static void setSection( OptionsPanel obj, int section, boolean enabled ) {
			// This is the dialog's entry point into the panel. It builds the section on first use
			// and afterwards only shows or hides it.
			obj.setSectionVisible( section, enabled );
		}

		/**
		 * applyOptions allows the caller to grab the current options choices out of the options panel.
		 * @param obj is the options panel object to get choices from
		 * @param opts is the options structure to store choices into
		 */
		public static void applyOptions( OptionsPanel obj, ConfigImportDialog.ConfigImportOptions opts ) {
			// Copies the current radio selections into opts slot by slot.
			obj.applyChoices( opts );
		}
	}

	//	 ============================================== end options panel =====================================

	// options data
	public ConfigImportOptions options;

	/**
	 * 1 after OK and 0 after Cancel. Before either, it holds Java's default of 0.
	 */
	private int result;
	/**
	 * Read once, by initLayout during construction, to disable OK and make Cancel the default
	 * button. Assigning it later does not change the buttons.
	 */
	public boolean viewOnly;
	public boolean changed;

	// components
	private ExtJPanel mainPanel = new ExtJPanel();
	private ExtJSplitPane splitPane = new ExtJSplitPane();
	private Border mainBorder;
	private ExtJLabel warningLabel = new ExtJLabel();
	private ExtJPanel treePanel = new ExtJPanel();
	private JScrollPane treeScroll = new JScrollPane();
	private ExtJTree configTree;
	private ExtJCheckBox addItemsCheckBox = new ExtJCheckBox();
	private JScrollPane optionsScroll = new JScrollPane();
	/**
	 * Created with the dialog but holds no sections until initLayout calls buildPanels with the
	 * tree.
	 */
	private OptionsPanel optionsPanel = new OptionsPanel();
	private FlowLayout buttonFlowLayout = new FlowLayout();
	private ExtJPanel buttonPanel = new ExtJPanel();
	private Border buttonBorder;
	private ExtJPanel buttonHolder = new ExtJPanel();
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();
	private GridLayout buttonGridLayout = new GridLayout();

	/**
	 * Builds the whole dialog at once. The tree must be a ConfigItemsTree, because initLayout
	 * casts it without checking.
	 */
	public ConfigImportDialog(
		Frame frame, ResourceBundle bundle, String title, ExtJTree ifTree) {
		super(frame, bundle, title, true);
		options = new ConfigImportOptions();
		configTree = ifTree;
		viewOnly = false;
		changed = false;
		getFieldData();
	}

	/**
	 * Same as the other constructor, but also passes messageArgs to the superclass together with
	 * the title.
	 */
	public ConfigImportDialog(
		Frame frame, ResourceBundle bundle, String title, Object[] messageArgs, ExtJTree ifTree) {
		super(frame, bundle, title, messageArgs, true);
		options = new ConfigImportOptions();
		configTree = ifTree;
		viewOnly = false;
		changed = false;
		getFieldData();
	}

	/**
	 * Any exception thrown while building the layout is reported and not rethrown, so the
	 * constructor can return a dialog that is only partly built.
	 */
	public void getFieldData() {
		setName("dlgConfigImport");
		try {
			initLayout();
			pack();
		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e, "Initialization error in ConfigImportDialog");
		}
	}

	private void initLayout() throws Exception {

		// Make decisions about enabled status of nodes that contain items in solutions
		Enumeration nodes = ( (DefaultMutableTreeNode) configTree.getModel().getRoot() ).breadthFirstEnumeration();
		// Walks every node breadth-first, the root included. Items already contained in some
		// bundle are disabled; bundle nodes themselves are left alone.
		while ( nodes.hasMoreElements() ) {
			ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ( (DefaultMutableTreeNode) nodes.nextElement() ).getUserObject();
			Object obj = nd.getObject();
			if ( obj instanceof SolutionBundle ) continue;
			if (((ConfigItemsTree) configTree).isInOtherBundle(obj, null)) {			// then this is included in a collection
				nd.setEnabled( false );
			}
		}
		// Runs after the disabling pass, so branches left with no enabled items are disabled as
		// well.
		ConfigItemsTree.disableEmptyBranches((DefaultMutableTreeNode) configTree.getModel().getRoot());

		// Reacts to two tree events: one for each toggled leaf and one when a toggle pass ends.
		configTree.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange( PropertyChangeEvent evt ) {
				// For a leaf toggle, the event's new value is the tree node itself, and its user
				// object is a NodeData.
				if ( evt.getPropertyName().equals("configTreeLeafToggled") ) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getNewValue();
					ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) node.getUserObject();
					// When an unchecked leaf still has checked siblings and has no tag id, its
					// section stays as it is. A bundle is the exception: it calls the solutions
					// section as checked so its warnings can follow the new state.
					if ( !nd.isChecked() && ConfigItemsTree.hasCheckedSiblings( node, 0 ) &&
							nd.getTagId() == -1) {
						// an unchecked item: only a solution bundle needs its section refreshed
						Object obj = nd.getObject();
						if ( obj instanceof SolutionBundle )
							OptionsPanel.setSection( optionsPanel, 139, true );
					}
					else {
						// Otherwise the checked state drives the section chosen by the item's
						// kind, tested in this order. Anything unmatched falls back to its tag id
						// as the section type. For example, a checked ViewDefinition calls
						// setSection(52, true), which builds or shows slot 21.
						boolean flag = nd.isChecked();
						if (nd.isReport())
							OptionsPanel.setSection( optionsPanel, 28, flag );
						else if (nd.isForm())
							OptionsPanel.setSection(optionsPanel, 72, flag);
						else if ( nd.getObject() instanceof MasterReport.ReportCategory )
							OptionsPanel.setSection( optionsPanel, 143, flag );
						else if (nd.getObject() instanceof CustomEmail
								|| nd.getObject() instanceof EmailNamedItem
								|| nd.getObject() instanceof EmailSetupObject.CfgEmail)
							OptionsPanel.setSection( optionsPanel, 1000, flag );
						else if ( nd.getObject() instanceof SolutionBundle )
							OptionsPanel.setSection( optionsPanel, 139, flag );
						else if (nd.isField())
							OptionsPanel.setSection(optionsPanel, 87, flag);
						else if ( nd.getObject() instanceof ServletJobDefinition )
							OptionsPanel.setSection( optionsPanel, 55, flag );
						else if (nd.getObject() instanceof ViewDefinition)
							OptionsPanel.setSection(optionsPanel, 52, flag);
						else if (nd.getObject() instanceof WorkFlowItem)
							OptionsPanel.setSection(optionsPanel, 23, flag);
						else if ( nd.getObject() instanceof AliasMapList.AliasMap )
							OptionsPanel.setSection( optionsPanel, 92, flag );			// displays the AM section
						else OptionsPanel.setSection( optionsPanel, nd.getTagId(), flag );
					}
				}
				else if ( evt.getPropertyName().equals("doneToggling") ) {
					// After a toggle pass, the preferences section follows whether the options
					// node has any selected child. If there is no options node, nothing changes.
					DefaultMutableTreeNode node = ((ConfigItemsTree) getConfigTree( ConfigImportDialog.this )).getOptionsNode();
					if ( node != null ) {
						ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) node.getUserObject();
						OptionsPanel.setSection( optionsPanel, 7, nd != null ? nd.hasSelectedChild() : false );
					}
				}
			}
		});
		addItemsCheckBox.setName("chkEnforceRI");
		this.getContentPane().setLayout( new BorderLayout() );
		this.getContentPane().add( mainPanel, BorderLayout.CENTER );
		mainBorder = BorderFactory.createEmptyBorder( 12, 12, 12, 12 );
		mainPanel.setBorder( mainBorder );
		mainPanel.setLayout( new BorderLayout() );
		mainPanel.add( buttonPanel, BorderLayout.SOUTH );
		mainPanel.add( splitPane, BorderLayout.CENTER );
		splitPane.add( treePanel, JSplitPane.LEFT );
		treePanel.setLayout( new BorderLayout() );
		treePanel.add( treeScroll, BorderLayout.CENTER );
		treeScroll.getViewport().add( configTree, null );
		treePanel.add( addItemsCheckBox, BorderLayout.SOUTH );
		addItemsCheckBox.setTextFromBundle( resourceBundle, "Add_Items_Used" );
		addItemsCheckBox.setHorizontalAlignment( SwingConstants.LEFT );
		addItemsCheckBox.setAlignmentX( 0.0F );
		addItemsCheckBox.addItemListener( this );
		splitPane.add( optionsScroll, JSplitPane.RIGHT );
		warningLabel.setBundleText( resourceBundle, "OptionsWarnings" );
		warningLabel.setLabelFor( optionsPanel );
		optionsScroll.setColumnHeaderView( warningLabel );
		// Must come before the closing setSection call, because it creates the section panels and
		// stores the tree that the solutions section reads.
		optionsPanel.buildPanels( (ConfigItemsTree) configTree );
		optionsScroll.setPreferredSize( new Dimension( 600, 500 ) );
		optionsScroll.getViewport().add( optionsPanel, null );
		buttonFlowLayout.setAlignment( FlowLayout.RIGHT );
		buttonFlowLayout.setHgap( 0 );
		buttonFlowLayout.setVgap( 0 );
		buttonPanel.setLayout( buttonFlowLayout );
		buttonBorder = BorderFactory.createEmptyBorder( 2, 0, 0, 0 );
		buttonPanel.setBorder( buttonBorder );
		buttonHolder.add( okButton, null );
		buttonHolder.add( cancelButton, null );
		buttonHolder.add( helpButton, null );
		buttonGridLayout.setHgap( 5 );
		buttonHolder.setLayout( buttonGridLayout );
		buttonPanel.add( buttonHolder, null );
		okButton.setBundleText( resourceBundle, "OK" );
		okButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOk(e);
			}
		} );
		cancelButton.setBundleText( resourceBundle, "Cancel" );
		cancelButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		} );
		helpButton.setBundleText( resourceBundle, "_Help" );
		helpButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onHelp(e);
			}
		} );
		// Sets which button Enter triggers. The solutions section is then built hidden, which runs
		// the bundle and patch checks and can disable tree nodes before the dialog is shown.
		if( viewOnly ) {
			okButton.setEnabled( false );
			this.getRootPane().setDefaultButton( cancelButton );
		}
		else {
			this.getRootPane().setDefaultButton( okButton );
		}

		// initially these are not visible
		OptionsPanel.setSection( optionsPanel, 139, false );
	}

	public void onOk(ActionEvent e) {
		// save data
		OptionsPanel.applyOptions( optionsPanel, options );
		// The choices are copied into options before the result is set and the dialog disposed, so
		// callers can read both after the modal call returns.
		result = 1;
		dispose();
	}

	public void onHelp(ActionEvent e) {
		showHelp();
	}

	public void onCancel(ActionEvent e) {
		// Does not call applyChoices, so no radio selection reaches the choices array. A
		// preference set picked in the combo is still recorded in options.
		result = 0;
		dispose();
	}

	public int getResult() {
		return result;
	}

	/**
	 * itemStateChanged is only matched against the 'addItemsCheckBox', which toggles the edit mode of the
	 * configuration items tree.
	 * @param e is the event to process, the state change for the checkbox
	 */
	@Override
	public void itemStateChanged( ItemEvent e ) {
		// Only addItemsCheckBox is handled. Selecting it turns the tree's edit mode on and
		// deselecting it turns it off; either way the tree is repainted, and a tree that is not a
		// ConfigItemsTree is only repainted.
		if ( e.getItemSelectable() == addItemsCheckBox ) {
			if ( e.getStateChange() == ItemEvent.SELECTED ) {
				if ( configTree instanceof ConfigItemsTree )
					((ConfigItemsTree) configTree).applyEditMode( true, true );
			}
			else if ( e.getStateChange() == ItemEvent.DESELECTED ) {
				if ( configTree instanceof ConfigItemsTree )
					((ConfigItemsTree) configTree).applyEditMode( false, true );
			}
			configTree.repaint();
		}
	}

	/**
	 * Static accessor for the dialog's options panel.
	 */
	public static ConfigImportDialog.OptionsPanel getOptionsPanel( ConfigImportDialog obj ) {
		return obj.optionsPanel;
	}

	/**
	 * Static accessor used by the tree listener to reach the options node after a toggle pass.
	 */
	public static ExtJTree getConfigTree( ConfigImportDialog obj ) {
		return obj.configTree;
	}
}
