package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterFieldBuilder;
import com.selsaza.psnext.fieldengine.OperatorField;
import com.selsaza.psnext.projectplanner.CostItemFilterCriteria;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectFilterCriteria;
import com.selsaza.psnext.projectplanner.ResourceFilterCriteria;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskFilterCriteria;
import com.selsaza.psnext.projectplanner.TaskIterator;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FDPScrollListener;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog to handle text find/replace in projects, tasks, resources and costs.
 */
public class FindReplaceDialog extends ExtJDialog implements java.awt.event.ActionListener {

    //Resource bundle constants.
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.FindReplaceDialog");

    //Local member variables.
    private Sandbox sandbox;
    private ExtIterator iterator;
    private FieldDataProvider currentProvider;
    private LinkedNodeList scrollListeners;

    //Private member variables.
    private ExtJLabel categoryLabel = new ExtJLabel();
    private ExtJComboBox categoryBox = new ExtJComboBox();
    private JPanel mainPanel = new JPanel();
    private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
    private Border border;
    private FindTab findTab;
    private ReplaceTab replaceTab;

    private long contextId;
    /**
     * Class constructor.
     * @param sandbox the Sandbox instance to use
     * @param contextId the context id to use
     */
    public FindReplaceDialog(Sandbox sandbox, long contextId) {
        super(Client.getMainFrame());

        //Initialize the local members variables.
        this.sandbox = sandbox;
        this.contextId = contextId;
        scrollListeners = new LinkedNodeList();

        //Add the various field categories to the category box.
        LinkedNodeList v = new LinkedNodeList();
        v.add(sandbox.getProjectFields());
        v.add(sandbox.getTaskFields());
        v.add(sandbox.getResourceFields());
        v.add(sandbox.getCostFields());
        categoryBox.setModel(new IteratorListModel(v.extIterator()));

        //Construct the tabs for the dialog.
        findTab = new FindTab();
        replaceTab = new ReplaceTab();

        //Select the task category by default.
        categoryBox.setSelectedItem(sandbox.getTaskFields());
        findTab.setProvider(sandbox.getTaskFields());
        replaceTab.setProvider(sandbox.getTaskFields());

        //Initialize the other local variables.
        iterator = null;
        currentProvider = null;

        //Build the dialog. If something goes wrong, print the exception.
        try {
            buildDialog();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //Add listeners to the category box to update the fields used by the tabs
        //when the type selection changes.
        categoryBox.addActionListener(this);
    }

    /**
     * Builds the dialog.
     * @exception Exception if anything goes wrong building the dialog
     */
    private void buildDialog() throws Exception {
        //Set the overall properties of the dialog.
        setTitleFromBundle(bundle, "FindReplaceTitle");

        //Set the name of the category box.
        categoryBox.setName("cbCategory");

        //Create the border used by the components of the dialog.
        border = BorderFactory.createEmptyBorder(6, 6, 6, 6);
        mainPanel.setBorder(border);

        //Add the main panel to this dialog.
        mainPanel.setLayout(new ExtGridBagLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        //Set the various labels for the components.
        categoryLabel.setBundleText(bundle, "CategoryLbl");
        categoryLabel.setLabelFor(categoryBox);

        //Set the tabs in the tabbed pane.
        tabbedPane.addBundleTab(bundle, "FindTab", findTab);
        tabbedPane.addBundleTab(bundle, "ReplaceTab", replaceTab);
        tabbedPane.setBorder(BorderFactory.createEmptyBorder());

        //Add the components to the main panel.
        mainPanel.add(categoryLabel, new GridBagConstraints(0,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,6,6), 0,0));
        mainPanel.add(categoryBox, new GridBagConstraints(1,0, 1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0,0));
        mainPanel.add(tabbedPane, new GridBagConstraints(0,1, 2,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6,6,6,6), 0,0));
    }

    /**
     * Processes actions fired while the dialog is active.
     * @param event the ActionEvent to process
     */
    public void actionPerformed(ActionEvent event) {
        //If the category box changed, update the fields used by the tabs.
        if (event.getSource() == categoryBox) {
            findTab.setProvider((FieldListProvider)categoryBox.getSelectedItem());
            replaceTab.setProvider((FieldListProvider)categoryBox.getSelectedItem());
            // A new category makes the old iterator and the last found item invalid; clearing them
            // makes the next search start fresh over the new category.
            iterator = null;
            currentProvider = null;
        }
    }

    /**
     * Register a listener for scroll requests selection.
     * @param listener the listener to add
     */
    public void addScrollListener(FDPScrollListener listener) {
        scrollListeners.addLast2(listener);
    }

    /**
     * Gets an ExtIterator over the items in the currently selected category.
     * @return the ExtIterator; null for an unsupported category
     */
    public ExtIterator createIterator() {
        //Holds the iterator to return.
        ExtIterator result = null;

        //Construct an appropriate iterator for the currently selected category
        //(1: projects, 2: tasks, 6: resources, 11: costs).
        FieldListProvider category = (FieldListProvider)categoryBox.getSelectedItem();
        // The filter manager and the iterator built below both depend on the provider id; only ids
        // 1, 2, 6 and 11 produce an iterator, and any other id returns null, which the find
        // methods treat as nothing found.
        InstanceState.FilterManager manager = sandbox.getInstanceState().getFilterManager(category.getFieldDataProviderId());
        switch (category.getFieldDataProviderId()) {
        case 1:
            result = new CriteriaExtIterator(sandbox.getContextProjects(contextId), new ProjectFilterCriteria(sandbox, contextId, null, manager));
            break;
        case 2:
            result = new TaskIterator(sandbox.getContextProjects(contextId), new TaskFilterCriteria(sandbox,manager,contextId));
            break;
        case 6:
            // Resources and costs are limited to the performing organisations of the context
            // projects.
            PerformingOrgs resourceOrgs = PerformingOrgs.collectProjectOrgs(sandbox.getContextProjects(contextId));
            result = new CriteriaExtIterator(sandbox.getResourceManager().getAll(), new ResourceFilterCriteria(sandbox, manager, resourceOrgs, contextId));
            break;
        case 11:
            PerformingOrgs costOrgs = PerformingOrgs.collectProjectOrgs(sandbox.getContextProjects(contextId));
            result = new CriteriaExtIterator(sandbox.getCostManager().getAll(), new CostItemFilterCriteria(sandbox, manager, costOrgs, contextId));
            break;
        default:
            break;
        }

        //Reset the iterator to the start. Return its value.
        if (result != null) {
            // reset runs here so every new iterator starts at its first item.
            result.reset();
        }
        return result;
    }

    /**
     * Gets the update type for the current category.
     * @return the update type
     */
    public int getUpdateType() {
        //Return the update type for the current provider.
        FieldListProvider category = (FieldListProvider)categoryBox.getSelectedItem();
        // The codes returned here are used as the transaction and update-notification type for
        // replacements; -1 means the category is not supported.
        switch (category.getFieldDataProviderId()) {
        case 1:
            return 102;
        case 2:
            return 101;
        case 6:
            return 19;
        case 11:
            return 17;
        default:
            break;
        }
        return -1;
    }

    /**
     * Updates the sandbox and notifies listeners of an updated selection.
     * @param provider the field data provider to select
     * @param field the field to scroll into view
     */
    public void selectProvider(FieldDataProvider provider, Field field) {
        //Verify that no transaction is in progress.
        Verify.check(!sandbox.getTransactionManager().isInTransaction());

        //Update the sandbox to select the found provider.
        switch (provider.getFieldDataProviderId()) {
        case 1:
            Project project = (Project)provider;
            // For a project match any selected task is cleared first, so the selection does not
            // keep a task from a different project.
            sandbox.setSelectedObject(2, null);
            sandbox.setContextProject(contextId, project);
            sandbox.getUpdateNotifier().fireUpdate(this, 107);
           break;
        case 2:
            //The task's project becomes the context project before the task is selected.
            Task task = (Task)provider;
            // The task's project becomes the context project before the task is selected, so the
            // selection lands in the right project.
            sandbox.setContextProject(contextId, task.getProject());
            sandbox.setSelectedObject(2, task);
            sandbox.getUpdateNotifier().fireUpdate(this, 105);
            break;
        case 6:
            LaborResource resource = (LaborResource)provider;
            sandbox.getResourceManager().select(resource);
            sandbox.getUpdateNotifier().fireUpdate(this, 106);
            break;
        case 11:
            Cost cost = (Cost)provider;
            sandbox.getCostManager().select(cost);
            sandbox.getUpdateNotifier().fireUpdate(this, 108);
            break;
        default:
            break;
        }

        //Notify listeners of the update scroll request.
        ExtIterator listeners = scrollListeners.extIterator();
        for (listeners.reset(); listeners.hasNext(); ) {
            FDPScrollListener listener = (FDPScrollListener)listeners.next();
            listener.scrollTo(provider.getFieldDataProviderId(), field);
        }
    }

    /**
     * Gets the default field for the given field data provider type used by
     * the dialog.
     * @param fdp the field data provider
     * @return the default field for the given field data provider type
     */
    public Field getFieldFor(FieldListProvider fdp) {
        //Return the default field for the given field data provider type.
        switch (fdp.getFieldDataProviderId()) {
        case 1:
            return sandbox.getProjectFields().nameField;
        case 2:
            return sandbox.getTaskFields().nameField;
        case 6:
            return sandbox.getResourceFields().nameField;
        case 11:
            return sandbox.getCostFields().descriptionField;
        default:
            break;
        }
        return null;
    }

    /**
    * Tab that searches the items of the selected category for the next item
    * that matches a conditional expression used to evaluate each item. Search
    * matches are notified via the FDPScrollListener interface.
    */
    class FindTab extends JPanel implements ActionListener, DocumentListener {

        //Local member variables.
        private Vector operatorNames;
        private Field field;
        private FieldListProvider provider;
        private FilterField filter;

        //Private member variables.
        private ExtGridBagLayout layout = new ExtGridBagLayout();
        private ExtJLabel fieldLabel = new ExtJLabel();
        private ExtJLabel testLabel = new ExtJLabel();
        private ExtJComboBox fieldBox = new ExtJComboBox();
        private ExtJComboBox testBox = new ExtJComboBox();
        private ExtJLabel findLabel = new ExtJLabel();
        private ExtJTextField findField = new ExtJTextField();
        private JPanel buttonPanel = new JPanel();
        private ExtJButton findButton = new ExtJButton();
        private GridLayout buttonLayout = new GridLayout();
        private ExtJButton closeButton = new ExtJButton();
        private ExtJButton helpButton = new ExtJButton();

        /**
         * Class constructor.
         */
        public FindTab() {
            //Initialize the local members.
            filter = null;

            //Add the FilterField operators to the operator box.
            operatorNames = new Vector();
            for (int i = 0; i < FilterField.filterOperatorCodes.length; i++) {
                operatorNames.add(FieldDataOperator.getOperator(FilterField.filterOperatorCodes[i]));
            }
            testBox.setModel(new DefaultComboBoxModel(operatorNames));

            //Initialie the field box with the active field.
            field = (Field)fieldBox.getSelectedItem();

            //Build the tab. If something goes wrong, print the exception.
            try {
                buildTab();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Add listeners to the components that update the search instructions.
            fieldBox.addActionListener(this);
            testBox.addActionListener(this);
            findField.getDocument().addDocumentListener(this);

            //Add listeners to the tab buttons.
            findButton.addActionListener(this);
            closeButton.addActionListener(this);
            helpButton.addActionListener(this);
        }

        /**
         * Adds the tab component to the dialog's hierarchy.
         */
        public void addNotify() {
            super.addNotify();
            findField.requestFocus();
        }

        /**
         * Builds the tab.
         * @exception Exception if anything goes wrong building the dialog
         */
        private void buildTab() throws Exception {
            //Set the name of the components for help.
            fieldBox.setName("cbField");
            testBox.setName("cbTest");
            findField.setName("tfFind");

            //Set the layout of the tab.
            setLayout(layout);

            //Set the properties of the labels and buttons.
            fieldLabel.setBundleText(bundle, "FldLbl");
            fieldLabel.setLabelFor(fieldBox);
            testLabel.setBundleText(bundle, "TestLbl");
            testLabel.setLabelFor(testBox);
            findLabel.setBundleText(bundle, "FindLbl");
            findLabel.setLabelFor(findField);
            findButton.setBundleText(bundle, "FindBtn");
            closeButton.setBundleText(bundle, "CloseBtn");
            helpButton.setBundleText(bundle, "HelpBtn");

            //Set the layout of the button panel.
            buttonLayout.setColumns(2);
            buttonLayout.setHgap(12);
            buttonPanel.setLayout(buttonLayout);

            //Add the buttons to the button panel.
            buttonPanel.add(findButton, null);
            buttonPanel.add(closeButton, null);
            buttonPanel.add(helpButton, null);

            //Add the components to the tab panel.
            add(fieldLabel, new GridBagConstraints(0,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,0,6), 0,0));
            add(testLabel, new GridBagConstraints(1,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,0,6), 0,0));
            add(fieldBox, new GridBagConstraints(0,1, 1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0,0));
            add(testBox, new GridBagConstraints(1,1, 1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0,0));
            add(findLabel, new GridBagConstraints(0,2, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,0,6), 0,0));
            add(findField, new GridBagConstraints(0,3, 3,1, 0,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0,0));
            add(buttonPanel, new GridBagConstraints(0,4, 3,1, 1,1, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6,6,6,6), 0,0));
        }

        /**
         * Processes actions fired while this tab is active.
         * @param event the ActionEvent to process
         */
        public void actionPerformed(ActionEvent event) {
            //Update the filter field used to filter items shown.
            if (event.getSource() == fieldBox) {
                field = (Field)fieldBox.getSelectedItem();
                // Any change to the field, operator or text throws away the cached filter and the
                // last match, so the next Find rebuilds the filter from the current inputs.
                filter = null;
                currentProvider = null;
            } else if (event.getSource() == testBox) {
                filter = null;
                currentProvider = null;

            //Find the next matching item.
            } else if (event.getSource() == findButton) {
                currentProvider = findNext();
                if (currentProvider != null) {
                    selectProvider(currentProvider, field);
                } else {
                    MessageDialog.showNotice(this, bundle, "ItemNotFoundMsg");
                }

            //Show help documentation for this dialog.
            } else if (event.getSource() == helpButton) {
                openHelp("dlgFindReplace");

            //Dismiss the dialog.
            } else if (event.getSource() == closeButton) {
                dispose();
            }
        }

        /**
         * Processes notifications that the document has changed.
         * @param event a DocumentEvent describing the change
         */
        public void changedUpdate(DocumentEvent event) {
            filter = null;
            currentProvider = null;
        }

        /**
         * Processes notifications that a string has been added to the document.
         * @param event a DocumentEvent describing the change
         */
        public void insertUpdate(DocumentEvent event) {
            filter = null;
            currentProvider = null;
        }

        /**
         * Processes notifications that a string has been removed from the document.
         * @param event a DocumentEvent describing the change
         */
        public void removeUpdate(DocumentEvent event) {
            filter = null;
            currentProvider = null;
        }

        /**
         * Sets the field data provider type used for the search. The currently
         * selected field is set to the default field for the provider's type.
         * @param listProvider the field data provider to set
         */
        public void setProvider(FieldListProvider listProvider) {
            provider = listProvider;
            field = null;
            filter = null;

            //Update the search field to the default for this provider.
            fieldBox.setModel(new IteratorListModel(listProvider.getFields(8203)));
            fieldBox.setSelectedItem(getFieldFor(listProvider));
        }

        /**
         * Finds the field data type that best parses the given string.
         * @param text the constant string that the value should match
         * @return the field data that best matches the input for comparison tests
         */
        private FieldData findMatchingData(String text) {
            //Try parsing the input using all of the field data types.
            int parsed = 0;
            int best = 0;
            FieldData match = null;
            ExtIterator types = sandbox.getFieldDataTypes();
            for (types.reset(); types.hasNext(); ) {
                FieldData fieldData = (FieldData)types.next();
                parsed = fieldData.tryParse(text, fieldData.getEffectiveFormat());
                // Strictly greater keeps the first type that reaches the best character count, so
                // the order of sandbox.getFieldDataTypes decides ties.
                if (parsed > best) {
                    match = fieldData;
                    best = parsed;
                }

                // also try the value wrapped as list data
                fieldData = new FieldListData(sandbox, fieldData);
                parsed = fieldData.tryParse(text, fieldData.getEffectiveFormat());
                if (parsed > best) {
                    match = fieldData;
                    best = parsed;
                }
            }

            //Test the parsing character count for a full string match. If
            //not matched, null the data.
            if ((match != null) && (text.substring(best).trim().length() > 0)) {
                match = null;
            }
            return match;
        }

        /**
         * Constructs the field filter used to determine a match.
         * @return the filter field to use for comparison
         */
        private FilterField createFilter() {
            //Create the constant data to test.
            FilterField result = null;
            FieldData editData = findMatchingData(findField.getText());
            if (editData == null) {

                // try interpreting it as a text string
                editData = findMatchingData("\"" + findField.getText() + "\"");
            }
            if (editData != null) {

                //Create the filter data used for each element tested.
                FilterFieldBuilder ffb = new FilterFieldBuilder(sandbox, (DefaultFieldListProvider)provider);
                LinkedNodeList v = new LinkedNodeList();
                v.add(field);
                v.add(new OperatorField(sandbox, (FieldDataOperator)testBox.getSelectedItem()));
                v.add(new ConstantField(editData));
                // buildFilter returns null when the operator does not fit the field and constant
                // types; that case is reported separately from an unparseable value.
                result = ffb.buildFilter(null, null, -1, 4, v, FieldDataOperator.getParentOperator());
                if (result == null) {
                    MessageDialog.showNotice(this, bundle, "NotValidTestOperationMsg");
                }
            } else {
                MessageDialog.showNotice(this, bundle, "BadFindValueMsg");
            }
            return result;
        }

        /**
         * Gets the next field data matching the criteria specified.
         * @return the field data provider selected; null if no match is found
         */
        public FieldDataProvider findNext() {
            //Set the iterator if none is set.
            if (iterator == null) {
                iterator = createIterator();
            }

            //Find the next provider in the iterator.
            if (iterator != null) {
                //Construct a field filter if one is not present.
                if (filter == null) {
                    filter = createFilter();
                }

                //Find the next matching field data provider.
                if (filter != null) {
                    for (; iterator.hasNext(); ) {
                        FieldDataProvider candidate = (FieldDataProvider)iterator.next();
                        try {
                            // A FilterField evaluates to a FieldBooleanData; anything else, or a
                            // false value, is a non-match. Items whose evaluation throws are
                            // skipped so one bad item does not stop the search.
                            FieldData data = filter.getDataForced(sandbox, candidate, null, candidate.getSummaryIterator(), null);
                            if ((data instanceof FieldBooleanData) && ((FieldBooleanData)data).getValue()) {
                                return candidate;
                            }
                        } catch (FieldGetDataException e) {
                            //Ignore the error with the field filter.
                        }
                    }
                }

                //Reset the iterator to the beginning.
                iterator.reset();
            }
            return null;
        }
    }

    /**
    * Tab that replaces text in the value of a field of the items in the
    * selected category.
    */
    class ReplaceTab extends JPanel implements ActionListener, DocumentListener {

        //Local member variables.
        private Field field;

        //Private member variables.
        private ExtGridBagLayout layout = new ExtGridBagLayout();
        private ExtJLabel fieldLabel = new ExtJLabel();
        private ExtJComboBox fieldBox = new ExtJComboBox();
        private ExtJLabel findLabel = new ExtJLabel();
        private ExtJTextField findField = new ExtJTextField();
        private ExtJLabel replaceLabel = new ExtJLabel();
        private ExtJTextField replaceField = new ExtJTextField();
        private JPanel buttonPanel = new JPanel();
        private ExtJButton findButton = new ExtJButton();
        private GridLayout buttonLayout = new GridLayout();
        private ExtJButton helpButton = new ExtJButton();
        private ExtJButton closeButton = new ExtJButton();
        private ExtJButton replaceButton = new ExtJButton();
        private ExtJButton replaceAllButton = new ExtJButton();
        private ExtJCheckBox ignoreCaseBox = new ExtJCheckBox();
        private ExtJCheckBox matchWholeBox = new ExtJCheckBox();
        private ExtJCheckBox limitToFindBox = new ExtJCheckBox();

        /**
         * Class constructor.
         */
        public ReplaceTab() {
            //Initialize the field box with the active field.
            field = (Field)fieldBox.getSelectedItem();

            //Build the tab. If something goes wrong, print the exception.
            try {
                buildTab();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Add listeners to the components that update the search instructions.
            fieldBox.addActionListener(this);
            findField.getDocument().addDocumentListener(this);

            //Add listeners to the dialog's buttons.
            findButton.addActionListener(this);
            helpButton.addActionListener(this);
            closeButton.addActionListener(this);
            replaceButton.addActionListener(this);
            replaceAllButton.addActionListener(this);

            //Give the find field the focus.
            findField.requestFocus();
        }

        /**
         * Builds the tab.
         * @exception Exception if anything goes wrong building the tab
         */
        private void buildTab() throws Exception {
            //Set the name of the components for help.
            fieldBox.setName("cbField");
            findField.setName("tfFind");
            replaceField.setName("tfReplace");

            //Set the layout of the panel.
            setLayout(layout);

            //Set the properties of the labels and buttons.
            fieldLabel.setBundleText(bundle, "FldLbl");
            fieldLabel.setLabelFor(fieldBox);
            findLabel.setBundleText(bundle, "FindTextLabel");
            findLabel.setLabelFor(findField);
            replaceLabel.setBundleText(bundle, "ReplaceWithLabel");
            replaceLabel.setLabelFor(replaceField);
            ignoreCaseBox.setBundleText(bundle, "IgnoreCaseBtn");
            ignoreCaseBox.setBorder(BorderFactory.createEmptyBorder());
            matchWholeBox.setBundleText(bundle, "MatchWholeBtn");
            matchWholeBox.setBorder(BorderFactory.createEmptyBorder());
            limitToFindBox.setBundleText(bundle, "LimitToFindCriteria");
            limitToFindBox.setBorder(BorderFactory.createEmptyBorder());
            replaceButton.setBundleText(bundle, "ReplaceBtn");
            replaceAllButton.setBundleText(bundle, "ReplaceAllBtn");
            findButton.setBundleText(bundle, "FindBtn");
            closeButton.setBundleText(bundle, "CloseBtn");
            helpButton.setBundleText(bundle, "HelpBtn");

            //Set the layout of the button panel.
            buttonLayout.setColumns(4);
            buttonLayout.setHgap(12);
            buttonPanel.setLayout(buttonLayout);

            //Add the buttons to the button panel.
            buttonPanel.add(replaceButton, null);
            buttonPanel.add(replaceAllButton, null);
            buttonPanel.add(findButton, null);
            buttonPanel.add(closeButton, null);
            buttonPanel.add(helpButton, null);

            //Add the components to the main dialog panel.
            add(fieldLabel, new GridBagConstraints(0,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,0,6), 0,0));
            add(fieldBox, new GridBagConstraints(0,1, 1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0,0));
            add(findLabel, new GridBagConstraints(0,2, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,0,6), 0,0));
            add(findField, new GridBagConstraints(0,3, 3,1, 0,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0,0));
            add(replaceLabel, new GridBagConstraints(0,4, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,0,6), 0,0));
            add(replaceField, new GridBagConstraints(0,5, 3,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0,0));
            add(ignoreCaseBox, new GridBagConstraints(0,6, 3,1, 0,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,6,6,6), 0,0));
            add(matchWholeBox, new GridBagConstraints(0,7, 3,1, 0,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,6,6,6), 0,0));
            add(limitToFindBox, new GridBagConstraints(0,8, 3,1, 0,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12,6,6,6), 0,0));
            add(buttonPanel, new GridBagConstraints(0,9, 3,1, 1,1, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6,6,6,6), 0,0));
        }

        /**
         * Processes actions fired while this tab is active.
         * @param event the ActionEvent to process
         */
        public void actionPerformed(ActionEvent event) {
            //Update the field used for the replacement.
            if (event.getSource() == fieldBox) {
                field = (Field)fieldBox.getSelectedItem();
                // Changing the field forgets the last found item, so Replace will not act on an
                // item that was found through a different field.
                currentProvider = null;

            //Find the next matching item.
            } else if (event.getSource() == findButton) {
                currentProvider = findNext();
                if (currentProvider != null) {
                    selectProvider(currentProvider, field);
                } else {
                    MessageDialog.showNotice(this, bundle, "ItemNotFoundMsg");
                }

            //Replace the value in the current item.
            } else if (event.getSource() == replaceButton) {
                int udpateType = FindReplaceDialog.this.getUpdateType();
                StringBuffer buffer = new StringBuffer();
                // Each replace runs inside its own transaction under the category's update type;
                // on failure it is rolled back and then ended, and error text is shown only if
                // some was gathered.
                sandbox.getTransactionManager().begin("FindReplace", udpateType);
                // This replaces only in the item found last; if nothing was found, currentProvider
                // is null, nothing is replaced, and the transaction is rolled back.
                if (replaceInProvider(currentProvider, buffer)) {
                    sandbox.getTransactionManager().end();
                    sandbox.getRecalculator().refreshAll();
                    sandbox.getUpdateNotifier().fireUpdate(this, udpateType);
                } else {
                    sandbox.getTransactionManager().rollback();
                    sandbox.getTransactionManager().end();
                    if (buffer.length() > 0) {
                        MessageDialog.showNotice(this, buffer.toString());
                    }
                }

            //Replace the value in all matching items.
            } else if (event.getSource() == replaceAllButton) {
                int udpateType = FindReplaceDialog.this.getUpdateType();
                sandbox.getTransactionManager().begin("FindReplaceAll", udpateType);
                int count = replaceAll();
                // When nothing was replaced, the empty transaction is rolled back, and no
                // recalculation or update is fired; the count message is shown either way,
                // including 0.
                if (count == 0) {
                    sandbox.getTransactionManager().rollback();
                    sandbox.getTransactionManager().end();
                } else {
                    sandbox.getTransactionManager().end();
                    // The selection change happens after end() because selectProvider checks that
                    // no transaction is in progress.
                    if (currentProvider != null) {
                        selectProvider(currentProvider, field);
                        currentProvider = null;
                    }
                    sandbox.getRecalculator().refreshAll();
                    sandbox.getUpdateNotifier().fireUpdate(this, udpateType);
                }
                MessageDialog.showFormattedNotice(this, bundle, "ReplacementCountMsg", new Object[] {Integer.toString(count)});

                //Show help documentation for this dialog.
            } else if (event.getSource() == helpButton) {
                openHelp("dlgFindReplace");

                //Dismiss the dialog.
            } else if (event.getSource() == closeButton) {
                dispose();
            }
        }

        /**
         * Processes notifications that the document has changed.
         * @param event a DocumentEvent describing the change
         */
        public void changedUpdate(DocumentEvent event) {
            currentProvider = null;
        }

        /**
         * Processes notifications that a string has been added to the document.
         * @param event a DocumentEvent describing the change
         */
        public void insertUpdate(DocumentEvent event) {
            currentProvider = null;
        }

        /**
         * Processes notifications that a string has been removed from the document.
         * @param event a DocumentEvent describing the change
         */
        public void removeUpdate(DocumentEvent event) {
            currentProvider = null;
        }

        /**
         * Sets the field data provider type used for the replacement. The currently
         * selected field is set to the default field for the provider's type.
         * @param listProvider the field data provider to set
         */
        public void setProvider(FieldListProvider listProvider) {
            field = null;
            fieldBox.setModel(new IteratorListModel(listProvider.getFields(8203)));
            fieldBox.setSelectedItem(getFieldFor(listProvider));
        }

        /**
         * Performs a replacement in the given text based on current dialog settings.
         * @param text the string to be examined
         * @return the text after replacement; null if a whole match is required
         *         and the lengths differ
         */
        private String replaceIn(String text) {
            String find = findField.getText();
            // With "match whole" on, only a value of exactly the find text's length qualifies, for
            // example find "ab" on value "abc" returns null; the replacement itself is still done
            // by replaceStrings, with case folding if it is selected.
            if (matchWholeBox.isSelected() && find.length() != text.length()) {
                return null;
            }
            return Util.replaceStrings(new String[][] {{find, replaceField.getText()}}, text,
                    ignoreCaseBox.isSelected());
        }

        /**
         * Gets the next field data matching the criteria specified.
         * @return the field data provider selected; null if no match is found
         */
        public FieldDataProvider findNext() {
            //If the option to limit to the find criteria is selected, use
            //the find tab to get the next matching item.
            if (limitToFindBox.isSelected()) {
                return findTab.findNext();

            //Otherwise, find the next matching item.
            } else {
                //Set the iterator if none is set.
                if (iterator == null) {
                    iterator = createIterator();
                }

                //Find the next provider in the iterator.
                if (iterator != null) {
                    //Find the next matching field data provider.
                    for (; iterator.hasNext(); ) {
                        FieldDataProvider candidate = (FieldDataProvider)iterator.next();
                        String value = field.formatData(sandbox, candidate, null, null, field.getDefaultFormat());
                        String replaced = replaceIn(value);
                        // Reference inequality is the change test: a new string is treated as
                        // proof that a replacement happened, so an unchanged value must come back
                        // as the same instance for this to reject it.
                        if ((replaced != null) && (replaced != value)) {
                            return candidate;
                        }
                    }

                    //Reset the iterator to the beginning.
                    iterator.reset();
                }
            }
            return null;
        }

        /**
         * Performs a replacement for the given field for the given field data owner.
         * @param provider the field data provider to match
         * @param error a buffer for error messages; may be null
         * @return true if a replacement was made, otherwise false
         */
        private boolean replaceInProvider(FieldDataProvider provider, StringBuffer error) {
            //Perform a replacement on the current provider.
            boolean result = false;
            // An empty find string never replaces anything, which keeps an empty pattern away from
            // replaceStrings.
            if ((field != null) && (provider != null) && (findField.getText().length() > 0)) {
                //If the field is editable, try to perform the replacement.
                if (field.isWritable(sandbox, provider, null, null)) {
                    String value = field.formatData(sandbox, provider, null, null, field.getDefaultFormat());
                    String replaced = replaceIn(value);
                    // Same rule as findNext, using reference inequality to mean the text actually
                    // changed; the NoMatchMsg branch relies on it.
                    if ((replaced != null) && (replaced != value)) {
                        try {
                            field.putData(sandbox, provider, replaced, null, field.getDefaultFormat());
                            result = true;
                        } catch (FieldPutDataException ex) {
                            if ((ex.getMessage() != null) && (error != null)) {
                                error.append(ex.getMessage());
                            }
                        }
                    } else if (error != null) {
                        error.append(bundle.getString("NoMatchMsg"));
                    }
                } else if (error != null) {
                    error.append(bundle.getString("FieldNotEditableMsg"));
                }
            }
            return result;
        }

        /**
         * Performs a replacement in all matching items.
         * @return the number of replacements made
         */
        private int replaceAll() {
            //Perform a replacement on all matching items.
            int index = 0;
            if ((field != null) && (findField.getText().length() > 0)) {
                //Reset the current provider.
                currentProvider = null;
                iterator = null;

                //Replace all matching items for the given field.
                FieldDataProvider next;
                // findNext resets the shared iterator when it runs off the end, so this loop stops
                // at the first exhausted pass instead of wrapping around; replaceAll clears the
                // iterator first so the pass starts at the beginning of the category.
                while ((next = findNext()) != null) {
                    // A candidate that findNext reports can still fail here, for example when the
                    // field is not writable or putData throws; such items are skipped silently
                    // because no error buffer is passed, and they are not counted.
                    if (replaceInProvider(next, null)) {
                        // Only the last item actually changed is remembered, so after the
                        // transaction ends the dialog selects and scrolls to that item.
                        currentProvider = next;
                        index++;
                    }
                }
            }
            return index;
        }
    }
}
