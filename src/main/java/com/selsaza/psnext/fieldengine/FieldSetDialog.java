/*
 * Runs a modal dialog that edits one field set: its name and, for each field list provider,
 * whether all fields or only checked fields belong to it. The constructor works on a copy of the
 * given set, and initComponents seeds each field's optionTwo flag from its bit at the set's
 * fieldIndex. That flag is the shared scratch state which the checkbox list, the Go and Clear All
 * buttons and the filter radios all read and toggle. Choosing a category rebuilds the list through
 * refreshList and updateSelectionState. OK copies the working set back and writes optionTwo into
 * field bits, or, in category mode, collects the checked fields for getFieldData.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBoxListCellRenderer;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OKCancelHelpPanel;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FieldSetDialog extends ExtJDialog {
	/**
	 * Static, so it is already loaded when instance field initializers such as the add/clear combo
	 * below read strings from it.
	 */
	public static ResourceBundle messages = ExtResourceBundle.getBundle("fieldengine.FieldSetDialog"); //NOTRANS
	private JPanel				mainPanel = new JPanel();
	private ExtJLabel			nameLabel = new ExtJLabel();
	public ExtJTextField		nameField = new ExtJTextField();
	private ExtJLabel	   		categoryLabel = new ExtJLabel();
	public ExtJComboBox			categoryCombo = new ExtJComboBox();
	private JScrollPane			scrollPane = new JScrollPane();
	/**
	 * A CheckBoxList, whose mouse handler toggles a field's optionTwo flag instead of relying on
	 * list selection.
	 */
	private JList				fieldList = new CheckBoxList();
	private ExtJButton			clearAllButton = new ExtJButton();
	public ExtJComboBox			criteriaCombo = new ExtJComboBox();
	/**
	 * Index 0 is Add and index 1 is Clear; the Go handler tests for index 0.
	 */
	public ExtJComboBox			addClearCombo = new ExtJComboBox(new String[] { messages.getString("Add"), messages.getString("Clear") });
	private ExtJLabel			fieldsLabel = new ExtJLabel();
	private ExtJButton			goButton = new ExtJButton();
	public ExtJRadioButton		showAllRadio = new ExtJRadioButton();
	public ExtJRadioButton		memberOnlyRadio = new ExtJRadioButton();
	public ExtJRadioButton		nonMemberOnlyRadio = new ExtJRadioButton();
	private JPanel				criteriaPanel = new JPanel();
	public ExtJRadioButton		includeAllRadio = new ExtJRadioButton();
	private ExtJRadioButton		includeSelectedRadio = new ExtJRadioButton();
	private OKCancelHelpPanel 	buttonPanel = new OKCancelHelpPanel();

	public boolean				categoryMode = false;
	/**
	 * Null until a provider is given or the category combo selects one; updateSelectionState and
	 * the button handlers dereference it.
	 */
	public FieldListProvider	currentProvider; //the list provider that is currently under edit
	/**
	 * Working copy that all widgets edit; the set that was passed in is touched only when OK
	 * succeeds.
	 */
	public FieldSetList.FieldSet	fieldSet = null;
	public FieldSetList.FieldSet	originalFieldSet = null;
	/**
	 * Set true only on a successful OK; Cancel leaves it false.
	 */
	public boolean				applied = false;
	/**
	 * Value -1 means no starting provider; in category mode the value also chooses the provider
	 * group through getProviders.
	 */
	public int  				providerIndex = -1;
	public Sandbox            sandbox;
	/**
	 * In category mode, the fields that start checked, and after OK the fields the user checked;
	 * it may be null on entry.
	 */
	public List					selectedFields = null;

	/**
	 * Opens in normal mode with no preselected field list.
	 */
	public FieldSetDialog(FieldSetList.FieldSet fieldSet, int providerIndex) {
		this(fieldSet, providerIndex, false, null);
	}

	public FieldSetDialog(FieldSetList.FieldSet fieldSet, int providerIndex, boolean categoryMode, List selectedFields) {
		super(Util.getFrame(), messages, "Field_Set_Properties", true); //NOTRANS

		this.sandbox = Util.getSandbox();

        // Stored before initComponents runs, because that method reads all three.
        this.categoryMode = categoryMode;
        this.providerIndex = providerIndex;
        this.selectedFields = selectedFields;

		String propKey = "Field_Set_Properties"; //NOTRANS
		setHelpPage("dlgFieldSetProperties"); //NOTRANS

        if (categoryMode) {
            propKey = "Field_Access"; //NOTRANS
            setHelpPage("dlgFieldAccess"); //NOTRANS
            // Assigns the parameter, so any set passed in is ignored in category mode and a fresh
            // set from the sandbox's list supplies the fieldIndex.
            fieldSet = sandbox.getFieldSetList().createFieldSet("XXXTEMPXXX"); //NOTRANS
            FieldListProvider[] fieldListProviders = getProviders(sandbox, this.providerIndex);
            for (int i = 0; i < fieldListProviders.length; i++) {
                for (ExtIterator iter = fieldListProviders[i].getFields(); iter.hasNext(); ) {
                    Field field = (Field) iter.next();

                    // Listed fields start checked with their bit set, and every other field has
                    // both cleared, so the checkboxes start exactly at the given list.
                    if ((selectedFields != null) && selectedFields.contains(field)) {
                        field.setOptionTwo(true);
                        field.setBit(fieldSet.fieldIndex);
                    }
                    else  {
                        field.setOptionTwo(false);
                        field.clearBit(fieldSet.fieldIndex);
                    }
                }
            }
        }

        setBundleTitle(messages, propKey);

        // The parameter is now either the caller's set or the temporary one; this.fieldSet becomes
        // an independent copy that the dialog edits.
        originalFieldSet = fieldSet;
        this.fieldSet = new FieldSetList.FieldSet();
        this.fieldSet.copyFrom(originalFieldSet);

		try {
			// With -1 the provider stays null here and is chosen by the category combo's listener
			// during initComponents.
			if (providerIndex != -1)
                currentProvider = sandbox.getFieldListProvider(providerIndex);

			// initialize widget components
			initComponents();

			// basic initialization
			nameField.setText(this.fieldSet.getName());

            // Category mode has no include-all option, so only-selected is always in effect.
            if (categoryMode)
                // in category mode, force this
                includeSelectedRadio.setSelected(true);
            else {
                // select initial radio button based on currentProvider
                boolean result = fieldSet.hasFlag(currentProvider.getFieldDataProviderId());
                includeSelectedRadio.setSelected(result);
                includeAllRadio.setSelected(!result);
            }
			// trigger initial state
			updateSelectionState();

			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initComponents() throws Exception {
		// init components
        categoryCombo.setName("cbCategory");
        criteriaCombo.setBundle(messages, "cbFiledsChooser");
        addClearCombo.setBundle(messages, "cbAddClear");
        nameField.setName("tfName");
        nameLabel.setBundleText(messages, "Field_Set_name_");
        nameLabel.setLabelFor(nameField);
        categoryLabel.setBundleText(messages, "Category_");
        categoryLabel.setLabelFor(categoryCombo);
        fieldsLabel.setBundleText(messages, "fields_for_this_category_");
        goButton.setBundleText(messages, "Go");
        // Applies the chosen criteria to the current provider only; for example Add with a
        // Criteria item checks every matching field, while a non-Criteria item applies the action
        // to all of the provider's fields.
        goButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ExtIterator fields;
                Object criteria = criteriaCombo.getSelectedItem();
                if (criteria instanceof Criteria)
                    fields = new CriteriaExtIterator(currentProvider.getFields(), (Criteria) criteria);
                else
                    fields = currentProvider.getFields();
                boolean set = (addClearCombo.getSelectedIndex() == 0);
                // The iterator is reset before use because the provider may hand out an iterator
                // that has already been walked.
                for (fields.reset(); fields.hasNext(); ) {
                    Field field = (Field) fields.next();
                    field.setOptionTwo(set);
                }
                // Keeps the existing model, since only check states changed.
                refreshList(true);
            }
        });
        showAllRadio.bindBundle(messages, "Show_all_fields");
        // Shared by all three filter radios and fires on every state change; setFilterMode ignores
        // repeats of the current mode.
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
				if (nonMemberOnlyRadio.isSelected())
                    setFilterMode(2);
				else if (memberOnlyRadio.isSelected())
                    setFilterMode(1);
                else
                    setFilterMode(0);
			}
        };
        showAllRadio.addChangeListener(changeListener);
        memberOnlyRadio.bindBundle(messages, "Show_member_fields_only");
        memberOnlyRadio.addChangeListener(changeListener);
        nonMemberOnlyRadio.bindBundle(messages, "Show_non_member_fields_only");
        nonMemberOnlyRadio.addChangeListener(changeListener);
        buttonPanel.helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openHelp(getHelpPage());
			}
        });
        buttonPanel.cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
			}
        });
        buttonPanel.okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The name is written into the working copy before either branch, so the duplicate
                // check below sees the edited name.
                fieldSet.setName(nameField.getText());

                if (categoryMode) {
                	if (selectedFields == null)
                		selectedFields = new ArrayList();
                	// The caller's list object is reused and emptied, so afterwards it holds
                	// exactly the checked fields.
                	selectedFields.clear();

                    // Walks every provider in the group, not only the visible one, because checks
                    // made under other categories persist in optionTwo.
                    FieldListProvider[] fieldListProviders = getProviders(sandbox, providerIndex);
                    for (int i = 0; i < fieldListProviders.length; i++) {
                        ExtIterator iter = fieldListProviders[i].getFields();
                        for (iter.reset(); iter.hasNext(); ) {
                            Field field = (Field) iter.next();
                            if (field.isOptionTwo())
                            	selectedFields.add(field);
                        }
                    }
                    applied = true;
                    dispose();
                    return;
                }
                else {
	                // Rejects an empty name, or a name that getByName resolves to a set with a
	                // different fieldIndex; keeping the set's own current name passes because the
	                // lookup returns a set with the same index.
	                if ((fieldSet.getName().length() == 0) || ((sandbox.getFieldSetList().getByName(fieldSet.getName()) != null) &&
	                (((FieldSetList.FieldSet) sandbox.getFieldSetList().getByName(fieldSet.getName())).fieldIndex != fieldSet.fieldIndex))) {
	                     MessageDialog.showNotice(messages, "Name_is_empty_or_a_duplicate");
	                     return;
	                }
	                else {
	                    // Copies the edited name and include flags back into the caller's set
	                    // before the bits are rewritten.
	                    originalFieldSet.copyFrom(fieldSet);
	                    // update set on all fields in all fields lists based on flags
	                    ExtIterator iter = sandbox.getFieldListProviders();
	                    for (iter.reset(); iter.hasNext(); ) {
	                        DefaultFieldListProvider flp = (DefaultFieldListProvider) iter.next();
	
	                        // Only providers in only-selected mode get their bits rewritten from
	                        // optionTwo; fields of include-all providers keep whatever bits they
	                        // had.
	                        if (fieldSet.hasFlag(flp.getFieldDataProviderId())) {
	                            ExtIterator iter2 = flp.getFields();
	                            for (iter2.reset(); iter2.hasNext(); ) {
	                                Field f = (Field) iter2.next();
	                                if (f.isOptionTwo())
	                                    f.setBit(fieldSet.fieldIndex);
	                                else
	                                    f.clearBit(fieldSet.fieldIndex);
	                            }
	                        }
	                    }
                    }
                }
                // Reached only by the normal-mode path after validation passed.
                applied = true;
                dispose();
            }
        });
        clearAllButton.setBundleText(messages, "Clear_All");
        clearAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Unchecks only the fields of the currently shown category.
                ExtIterator iter = currentProvider.getFields();
                for (iter.reset(); iter.hasNext();) {
                    Field aField = (Field) iter.next();
                    aField.setOptionTwo(false);
                }
                refreshList(true);
            }
        });
        scrollPane.getViewport().add(fieldList, null);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		// load categories
		FieldListProvider localProvider = null;
		// Preference for the first category shown: the provider given by index, else the first
		// provider whose flag is set in the set, else the first entry.
		if (currentProvider != null)
			localProvider = currentProvider;

        Vector types;
        // Category mode lists only the group's providers and leaves optionTwo as the constructor
        // seeded it from selectedFields.
        if (categoryMode) {
            FieldListProvider[] fieldListProviders = getProviders(sandbox, this.providerIndex);
            types = new Vector(fieldListProviders.length);
            for (int i = 0; i < fieldListProviders.length; i++) {
                types.addElement(fieldListProviders[i]);
            }
        }
        else {
           	// collect types into a list
            types = new Vector(34);
            ExtIterator iter = sandbox.getFieldListProviders();
            for (iter.reset(); iter.hasNext();) {
                DefaultFieldListProvider flp = (DefaultFieldListProvider) iter.next();

                if (localProvider == null)
                    if (fieldSet.hasFlag(flp.getFieldDataProviderId()))
                        localProvider = flp;

                // initialize the selection states of this provider's fields
                ExtIterator iter2 = flp.getFields();
                for (iter2.reset(); iter2.hasNext(); ) {
                    Field field = (Field) iter2.next();
                    // Seeds every provider's checkboxes from the stored bit, so switching
                    // categories later shows each provider's saved membership.
                    field.setOptionTwo(fieldSet != null && field.isIndexSet(fieldSet.fieldIndex));
                }
                types.addElement(flp);
            }
        }
		// The model also fixes the combo's popup height to show every provider without scrolling.
		categoryCombo.setModel(new DefaultComboBoxModel(types));
		categoryCombo.setMaximumRowCount(types.size());
		// Added before the selection below, so that selection fires it and builds the first list
		// model and sets currentProvider.
		categoryCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				currentProvider = (FieldListProvider) categoryCombo.getSelectedItem();
                refreshList(false);
			}
		});
		if (localProvider != null)
			categoryCombo.setSelectedItem(localProvider);
		else
			categoryCombo.setSelectedIndex(0);

		// init criteria items
		DefaultComboBoxModel cModel = new DefaultComboBoxModel();
		// Items that implement Criteria act as filters for Go; any other item makes Go act on all
		// fields.
		sandbox.getFieldSetList().populateModel(cModel);
		criteriaCombo.setModel(cModel);

		String label = "Include_all_fields_in_this"; //NOTRANS
        // Category mode uses different wording for the include-all radio.
        if (categoryMode) label = "Include_all_fields_in_this_category"; //NOTRANS

		includeAllRadio.bindBundle(messages, label);
        includeSelectedRadio.bindBundle(messages, "Include_only_selected_fields");

        // Both include radios share this listener, so clicking either one re-runs
        // updateSelectionState.
        ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				updateSelectionState();
			}
        };
		includeAllRadio.addActionListener(actionListener);
		includeSelectedRadio.addActionListener(actionListener);

		// add criteria panel components
		criteriaPanel.setLayout(new ExtGridBagLayout());
		criteriaPanel.add(addClearCombo, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
		criteriaPanel.add(criteriaCombo, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
		criteriaPanel.add(fieldsLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
		criteriaPanel.add(goButton, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

		ExtJTitledPanel titledPanel = new ExtJTitledPanel();
		titledPanel.setTitleFromBundle(messages, "For_the_list_above_"); //NOTRANS
		titledPanel.setLayout(new ExtGridBagLayout());
		titledPanel.add(showAllRadio, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		titledPanel.add(memberOnlyRadio, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		titledPanel.add(nonMemberOnlyRadio, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// add components to main panel
		mainPanel.setLayout(new ExtGridBagLayout());
		// Advanced only when a row is placed, so the rows hidden in category mode leave no gaps in
		// the grid.
		int row = 0;
		mainPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3),
                                               BorderFactory.createCompoundBorder(
                                                           BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(3, 5, 3, 5))));

		// The name row is hidden in category mode because that mode neither shows nor checks a
		// name.
		if (!categoryMode) {
			mainPanel.add(nameLabel, 		new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 		new Insets(0, 0, 	0, 0), 0, 0));
			mainPanel.add(nameField, 		new GridBagConstraints(1, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new Insets(0, 3, 	0, 0), 0, 0));
		}
		mainPanel.add(categoryLabel, 	new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 		new Insets(3, 0, 	0, 0), 0, 0));
		mainPanel.add(categoryCombo, 	new GridBagConstraints(1, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 	new Insets(3, 3, 	0, 0), 0, 0));
        if (!categoryMode) {
            // Category mode also hides the include radios, since only-selected is forced there.
            mainPanel.add(includeAllRadio, new GridBagConstraints(0, row++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 		new Insets(0, 0, 	0, 0), 0, 0));
            mainPanel.add(includeSelectedRadio, new GridBagConstraints(0, row++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 		new Insets(0, 0, 	0, 0), 0, 0));
        }
		mainPanel.add(scrollPane, 	 	new GridBagConstraints(0, row++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 		new Insets(3, 0, 	0, 0), 0, 0));
		mainPanel.add(criteriaPanel, 	new GridBagConstraints(0, row++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 		new Insets(3, 0, 	0, 0), 0, 0));
		mainPanel.add(titledPanel, 		new GridBagConstraints(0, row++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 		new Insets(3, 0, 	0, 0), 0, 0));

        ButtonGroup filterGroup = new ButtonGroup();
        filterGroup.add(showAllRadio);
        filterGroup.add(memberOnlyRadio);
        filterGroup.add(nonMemberOnlyRadio);
        // Mode 0 is already the default, so the resulting change events leave the list as built.
        showAllRadio.setSelected(true);

        // No default is chosen here; the constructor and refreshList set these radios from the
        // provider's flag.
        ButtonGroup includeExcludeGroup = new ButtonGroup();
        includeExcludeGroup.add(includeAllRadio);
        includeExcludeGroup.add(includeSelectedRadio);

		// lay out main components
		getContentPane().setLayout(new ExtGridBagLayout());
		getContentPane().add(mainPanel, 	  new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,  new Insets(3, 3, 	3, 3), 0, 0));
		// button panel
		getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
	}

	/**
	 * Meaningful after OK in category mode; it is null if no list was passed in and OK was never
	 * pressed.
	 */
	public List getFieldData() {
		return selectedFields;
	}

	/**
	 * 0 shows all fields, 1 only members and 2 only non-members, as judged by
	 * FieldMembersCriteria.
	 */
	public int filterMode = 0;

	/**
	 * Rebuilds the model only on a real change, because the shared change listener fires
	 * repeatedly.
	 */
	public void setFilterMode(int mode) {
		if (mode != filterMode) {
			filterMode = mode;
			refreshList(false);
		}
	}

	/**
	 * Requires currentProvider to be set: the choice is recorded as the working copy's flag for
	 * that provider, so each category keeps its own mode.
	 */
	public void updateSelectionState() {
		boolean selected = includeSelectedRadio.isSelected();
		Util.setComponentsEnabled(selected, criteriaPanel);
		fieldList.setEnabled(selected);
		fieldSet.setFlag(selected, currentProvider.getFieldDataProviderId());

        // Null before the first refreshList; a refresh is needed because the member filter and the
        // renderer both read includeAllRadio, so switching it changes which fields count as
        // members.
        if (listModel != null) {
            listModel.refresh();
            fieldList.repaint();
        }
    }

	/**
	 * Wraps the current provider's iterator, filtered or not; CheckBoxList refreshes it after
	 * every toggle.
	 */
	public IteratorListModel listModel = null;

	/**
	 * True keeps the current model after check changes; false builds a new model from
	 * currentProvider and resets the include radios from its flag.
	 */
	public void refreshList(boolean retainCategory) {
		if (retainCategory) {
			// Without a filter the model's contents do not depend on checks, so a repaint is
			// enough.
			if (filterMode != 0)
				listModel.refresh();

			fieldList.repaint();
		}
		else {
			// Nothing happens while no category is selected.
			if (currentProvider != null) {
				ExtIterator fields;
				if (filterMode == 1)
					fields = new CriteriaExtIterator(currentProvider.getFields(), new FieldMembersCriteria(true));
				else if (filterMode == 2)
					fields = new CriteriaExtIterator(currentProvider.getFields(), new FieldMembersCriteria(false));
				else
					fields = currentProvider.getFields();
				listModel = new IteratorListModel(fields);
                // Restores the radios from the stored flag, so switching categories shows each
                // provider's own include mode.
                boolean includeSelected = fieldSet.hasFlag(currentProvider.getFieldDataProviderId());
                if (categoryMode)
                    // in category mode, forced to "include only selected"
                    includeSelected = true;
                includeAllRadio.setSelected(!includeSelected);
                includeSelectedRadio.setSelected(includeSelected);
				fieldList.setModel(listModel);
				// Writes the same flag back and enables or disables the list and criteria row to
				// match the radios just set.
				updateSelectionState();
			}
		}
	}

	/**
	 * A field counts as a member if it is checked or include-all is selected; for example, with
	 * include-all on, mode 2 shows an empty list and mode 1 shows every field.
	 */
	class FieldMembersCriteria implements Criteria {
		public boolean members = false;
		public FieldMembersCriteria(boolean members) {
			this.members = members;
		}
		public boolean accepts(Object obj) {
			boolean isMember = ((Field) obj).isOptionTwo() || includeAllRadio.isSelected();
			return members == isMember;
		}
		/**
		 * Copies the member/non-member choice into a new criteria object.
		 */
		public Object clone() {
			return new FieldMembersCriteria(members);
		}
	}

	/**
	 * Checkbox list whose ticks mirror each field's optionTwo flag rather than the list's
	 * selection.
	 */
	public class CheckBoxList extends ExtJList {
		public CheckBoxList() {
			setCellRenderer(new CellRenderer());
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// Toggles the clicked field's flag and refreshes the dialog's shared model,
					// which is the model this list shows, so filtered views drop or add the field
					// at once.
					int index = locationToIndex(e.getPoint());
					if (index != -1) {
						Field value = (Field)getModel().getElementAt(index);
						value.setOptionTwo(!value.isOptionTwo());
						listModel.refresh();
					}
				}
			});
			// Only one row can be highlighted at a time; highlighting is separate from the checked
			// state.
			setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		}

		protected class CellRenderer extends ExtJCheckBoxListCellRenderer {
			public CellRenderer() {
			}

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Draws every box checked while include-all is selected, regardless of the field's
				// own flag.
				setSelected((includeAllRadio.isSelected() || ((Field)value).isOptionTwo()));
				return this;
			}
		}
	}

    /**
     * With index 1 it returns six providers, with 2 the same list without the primary provider,
     * and with any other index the single provider at that index; category mode calls it from the
     * constructor, initComponents and OK, so all three see the same group.
     */
    public static FieldListProvider[] getProviders(Sandbox sandbox, int providerIndex)
    {
        FieldListProvider[] fieldListProviders = null;
        if (providerIndex == 1) {
            fieldListProviders = new FieldListProvider[6];
            fieldListProviders[0] = sandbox.getPrimaryFieldListProvider();
            fieldListProviders[1] = sandbox.getSharedFieldListProvider();
            fieldListProviders[2] = sandbox.getAuxiliaryFieldListProvider();
            fieldListProviders[3] = sandbox.getSupplementalFieldListProvider();
            fieldListProviders[4] = sandbox.getAdditionalFieldListProvider();
            fieldListProviders[5] = sandbox.getExtendedFieldListProvider();
        }
        else if (providerIndex == 2) {
            fieldListProviders = new FieldListProvider[5];
            fieldListProviders[0] = sandbox.getSharedFieldListProvider();
            fieldListProviders[1] = sandbox.getAuxiliaryFieldListProvider();
            fieldListProviders[2] = sandbox.getSupplementalFieldListProvider();
            fieldListProviders[3] = sandbox.getAdditionalFieldListProvider();
            fieldListProviders[4] = sandbox.getExtendedFieldListProvider();
        }
        else {
            fieldListProviders = new FieldListProvider[1];
            fieldListProviders[0] = sandbox.getFieldListProvider(providerIndex);
        }
        return fieldListProviders;
    }

}
