/*
 * Edits one InterLink.Map in a dialog with a name field, two combos for the source and target
 * field list providers, and an InterLinkMapEditPanel that holds the field mappings. The
 * constructor picks each combo's starting provider from the map's first field mapping, builds the
 * edit panel, lays out the form through getFieldData, and only then registers itself as listener.
 * actionPerformed passes combo changes straight to the edit panel. On OK it runs the name,
 * uniqueness, panel and category checks before renaming the map and setting accepted. Callers show
 * the dialog and read getAccepted afterwards.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.InterLinkMapEditPanel;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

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

/**
 * Dialog for editing InterlinkMaps.
 **/
public class InterLinkMapEditDialog extends ExtJDialog implements ActionListener {
   private static ResourceBundle messages = ExtResourceBundle.forBaseName("setup.InterLinkMapEditDialog");

   /**
    * Supplies both field list providers and the map list used for the uniqueness check on OK.
    */
   private Sandbox sandbox;

   /**
    * true if the dialog was accepted by the user, false if cancelled.
    **/
   public boolean accepted;

   /**
    * The map being edited.
    **/
   private InterLink.Map map;

   /**
    * Edit panel that holds the mapping fields.
    **/
   private InterLinkMapEditPanel editPanel;

   /**
    * Holds every row, including the mapping panel and the button row, and fills the centre of the
    * content pane.
    */
   private JPanel formPanel = new JPanel();

   // Name field
   private ExtJLabel nameLabel = new ExtJLabel();
   private PopupMenuTextField nameField = new PopupMenuTextField();

   // source category stuff
   private ExtJLabel fromLabel = new ExtJLabel(messages, "FromCategLabel");
   private ExtJComboBox fromCombo = new ExtJComboBox();

   // target category stuff
   private ExtJLabel toLabel = new ExtJLabel(messages, "ToCategLabel");
   private ExtJComboBox toCombo = new ExtJComboBox();

   private javax.swing.JPanel buttonPanel = new JPanel();
   private ExtGridBagLayout formLayout = new ExtGridBagLayout();
   /**
    * Replaced in getFieldData by a one-row, three-column grid with a 12-pixel horizontal gap.
    */
   public GridLayout buttonLayout = new GridLayout();
   public ExtJButton okButton = new ExtJButton(messages, "OKBtn");
   public ExtJButton cancelButton = new ExtJButton(messages, "CancelBtn");
   public ExtJButton helpButton = new ExtJButton(messages, "HelpBtn");

   /**
    * Constructs a Dialog to edit the passed InterlinkMap.
    * 
    * @param sandbox The current sandbox.
    * @param map The map that is edited; its name is set when the dialog is
    *           accepted.
    * @param readOnly True to open the dialog in inspect mode, where editing is
    *           not allowed.
    **/
   public InterLinkMapEditDialog(Sandbox sandbox, InterLink.Map map, boolean readOnly) {
      // The main frame is the owner and "EditDlg" is the title key; inspect mode later swaps the
      // title to "InspectDlg".
      super(Client.getMainFrame(), messages, "EditDlg", true);

      //
      // Assign fields
      this.sandbox = sandbox;
      this.map = map;

      //
      // Setup the combos based on the current map.
      FieldListProvider source = sandbox.getDefaultFieldListProvider();
      // Both sides start on the default provider and change below only when the map's first
      // mapping points to a different provider id.
      FieldListProvider target = sandbox.getDefaultFieldListProvider();

      // An empty map keeps both combos on the default provider. Only the first mapping is
      // examined, and source and target are compared separately. For example, a source field from
      // another provider with a target on the default one gives alternate in the from combo and
      // default in the to combo.
      if (!map.isEmpty()) {
         InterLink.FieldMap mp = (InterLink.FieldMap) map.getFirst();
         if (mp.getSourceField().getProviderId() != source.getFieldDataProviderId()) {
            source = sandbox.getAlternateFieldListProvider();
         }
         if (mp.getTargetField().getProviderId() != target.getFieldDataProviderId()) {
            target = sandbox.getAlternateFieldListProvider();
         }
      }

      // Both combos offer the same two providers, with the alternate provider listed first.
      Vector categories = new Vector(2);
      categories.add(sandbox.getAlternateFieldListProvider());
      categories.add(sandbox.getDefaultFieldListProvider());
      fromCombo.setModel(new DefaultComboBoxModel(categories));
      // The selection is set before the listeners are added further down, so these calls do not
      // reach actionPerformed.
      fromCombo.setSelectedItem(source);
      toCombo.setModel(new DefaultComboBoxModel(categories));
      toCombo.setSelectedItem(target);

      //
      // Create field edit panel based on provider.
      editPanel = new InterLinkMapEditPanel(sandbox, source, target, this.map);

      //
      // Initialize
      accepted = false;
      // Lays out all components and packs the dialog; it reads no data from the map.
      getFieldData();
      nameField.setText(map.getName());

      nameField.setResourceKey(null);

      //
      // Setup listener
      fromCombo.addActionListener(this);
      toCombo.addActionListener(this);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      helpButton.addActionListener(this);

      //
      // Inspect mode changes
      if (readOnly) {
         setBundleTitle(messages, "InspectDlg");
         okButton.setVisible(false);
         cancelButton.setBundleText(messages, "CloseBtn");
         nameField.setEnabled(false);
         fromCombo.setEnabled(false);
         toCombo.setEnabled(false);
         editPanel.setEnabled(false);
         getRootPane().setDefaultButton(cancelButton);
      }
   }

   /**
    * Gives the components their names and builds a grid on formPanel. Rows 0 to 2 hold label and
    * input pairs. Row 3 holds the mapping panel across both columns. Row 4 holds the buttons,
    * anchored to the east. It ends by packing the dialog.
    */
   public void getFieldData() {
      // Component names
      nameField.setName("tfMapName");
      fromCombo.setName("cbFromCategory");
      toCombo.setName("cbToCategory");

      // Add the components to the content pane.
      this.getContentPane().setLayout(new BorderLayout());

      //
      // Name row
      this.nameLabel.setBundleText(messages, "NameLabel");
      this.nameLabel.setLabelFor(this.nameField);
      this.getContentPane().add(formPanel, BorderLayout.CENTER);

      //
      // First row
      this.fromLabel.setLabelFor(this.fromCombo);

      //
      // Second row
      this.toLabel.setLabelFor(this.toCombo);

      //
      // Add buttons at the end
      formPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
      formPanel.setLayout(formLayout);
      this.buttonLayout = new GridLayout(1, 3, 12, 0);
      this.buttonPanel.setLayout(this.buttonLayout);
      this.buttonPanel.add(this.okButton, null);
      this.buttonPanel.add(this.cancelButton, null);
      this.buttonPanel.add(this.helpButton, null);

      //
      // Add all the pieces
      formPanel.add(this.nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
      formPanel.add(this.nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
      formPanel.add(this.fromLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
      formPanel.add(this.fromCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
      formPanel.add(this.toLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
      formPanel.add(this.toCombo, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
      // This is the only cell with vertical weight 1.0, so any extra height from resizing the
      // dialog goes to the mapping panel.
      formPanel.add(editPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      formPanel.add(this.buttonPanel, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

      // Lets Enter trigger OK in edit mode.
      getRootPane().setDefaultButton(this.okButton);
      pack();
   }

   /**
    * Dispatches on the event source. Combo selections update the edit panel's providers
    * immediately. For OK, each failed check returns early and leaves the dialog open with accepted
    * still false.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == fromCombo) {
         editPanel.setSourceProvider((FieldListProvider) fromCombo.getSelectedItem());
      } else if (e.getSource() == toCombo) {
         editPanel.setTargetProvider((FieldListProvider) toCombo.getSelectedItem());
      } else if (e.getSource() == okButton) {
         //
         // Get name
         String name = nameField.getText().trim();
         if (name.length() == 0) {
            MessageDialog.showError(messages, "BlankFldNameMsg");
            return;
         }

         // If the name is not unique, repost dialog.
         if (sandbox.getInterLinkMaps().findByName(name, map) != null) {
            Object[] arguments = {name};
            MessageDialog.showFormattedError(messages, "UniqueNameMsg", arguments);
            return;
         }

         //
         // OK, validate panel; this will catch field mapping problems.
         if (!editPanel.isDataValid()) {
            //
            // Just get out
            return;
         }

         // Check that the mappings match the selected categories
         int from = ((FieldListProvider) fromCombo.getSelectedItem()).getFieldDataProviderId();
         int to = ((FieldListProvider) toCombo.getSelectedItem()).getFieldDataProviderId();

         if (!map.matchesFieldTypes(from, to)) {
            MessageDialog.showError(messages, "MapDontMatchCategMsg");
            return;
         }

         //
         // OK, accept
         map.setName(name);
         accepted = true;
         dispose();
      } else if (e.getSource() == cancelButton) {
         //
         // Get out with no changes
         dispose();
      } else if (e.getSource() == helpButton) {
         openHelp("dlgEditInterLinkMap");
      }
   }

   /**
    * Meant to be read after the dialog has closed.
    */
   public boolean getAccepted() {
      return accepted;
   }
}
