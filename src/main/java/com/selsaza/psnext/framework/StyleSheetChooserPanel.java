package com.selsaza.psnext.framework;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

/**
 * Model for a panel in which a StyleSheet is chosen - add this to a dialog to allow style editing
 */
public class StyleSheetChooserPanel extends ExtJPanel {
   /**
    * Combo layout: index 0 is an empty "none" entry; index 1 holds the custom sheet once one is
    * added; session sheets follow.
    */
   public static ResourceBundle resources = ExtResourceBundle.load("spreadsheet.GridFontEditPanel"); //$NON-NLS-1$
   private ExtJLabel label = new ExtJLabel(resources, "Style_Sheet");
   private ExtJComboBox comboBox = new ExtJComboBox();
   private ExtJButton button = new ExtJButton();
   public boolean customSheetAdded = false;

   /**
    * the constructor parameters are the initial selected style sheet, the label text and whether or not to show the editButton for the style sheet
    * @see #getSelectedSheet()
    */
   public StyleSheetChooserPanel(Sandbox session, StyleSheet selectedStyleSheet, String labelText, boolean editButton) {
      this(session, selectedStyleSheet);
      button.setVisible(editButton);
      label.setText(labelText);
   }

   /**
    * Constructor parameters are the initial selected style sheet
    * @see #getSelectedSheet()
    */
   public StyleSheetChooserPanel(final Sandbox session, final StyleSheet selectedStyleSheet) {
      comboBox.setName("cbStyle"); //$NON-NLS-1$
      button.setLocalizedText(resources, "bDotDotDot"); //$NON-NLS-1$
      label.setLabelFor(comboBox);

      DefaultComboBoxModel boxModel = (DefaultComboBoxModel) comboBox.getModel();
      button.setIcon(ImageUtil.getImageIcon("dotdotdot.gif"));
      Iterator iterator = session.getStyleSheets().iterator();
      // Blank first entry stands for "no sheet"; getSelectedSheet returns null for it.
      boxModel.addElement("<HTML></HTML>"); 
      while (iterator.hasNext()) {
         boxModel.addElement(iterator.next());
      }
      
      select(selectedStyleSheet);

      button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Edits a copy so the session's sheets stay unchanged. The copy is renamed "Custom"
            // unless the selected entry is already the custom sheet at index 1.
            StyleSheet sheet = getSelectedSheet();

            StyleSheet styleSheet = null;
            if (sheet == null) {
               styleSheet = StyleSheet.create(session, resources.getString("Custom")); 
            }
            else {
               styleSheet = new StyleSheet(sheet);
               if (!customSheetAdded || comboBox.getSelectedIndex() != 1) {
                  styleSheet.setName(resources.getString("Custom")); 
               }
            }
            StyleSheetEditDlg ssDialog = new StyleSheetEditDlg(session, styleSheet, session.getStyleSheets(),
                  false);
            ssDialog.show();

            // Only on confirm: the first time, the custom sheet is inserted at index 1; after
            // that, the existing entry takes the new contents through copyFrom.
            if (ssDialog.getFieldData()) {
               DefaultComboBoxModel boxModel = (DefaultComboBoxModel) comboBox.getModel();
               if (!customSheetAdded) {
                  boxModel.insertElementAt(styleSheet, 1); // 0 is the ""string
                  customSheetAdded = true;
               }
               else {
                  ((StyleSheet) boxModel.getElementAt(1)).copyFrom(styleSheet);
               }
               comboBox.setSelectedIndex(1);
            }
         }
      });
      setLayout(new ExtGridBagLayout());
      add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      add(comboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
      add(button, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
      label.setLabelFor(comboBox);
   }

   /**
    * What label should be used for the combo box? Can use this to assign a Mnemonic
    * @return Label
    */
   public JLabel getLabel() {
      return label;
   }

   /**
    * Select or deselect a particular style sheet
    */
   public void select(StyleSheet styleSheet) {
      // Null selects the blank entry; a sheet not in the list is inserted at index 1 as the custom
      // entry.
      DefaultComboBoxModel boxModel = (DefaultComboBoxModel) comboBox.getModel();
      int index = 0;
      if (styleSheet != null) {
         index = boxModel.getIndexOf(styleSheet);
         if (index == -1) {
            // An earlier custom entry at index 1 is replaced, so only one custom entry remains.
            if (customSheetAdded) {
               boxModel.removeElementAt(1);
            }
            boxModel.insertElementAt(styleSheet, 1); // 0 is the ""string
            customSheetAdded = true;
            index = 1;
         }
      }
      comboBox.setSelectedIndex(index);
   }

   public void addSelectionListener(ActionListener listener) {
      comboBox.addActionListener(listener);
   }

   public StyleSheet getSelectedSheet() {
      Object value = comboBox.getSelectedItem();
      if (value instanceof StyleSheet) {
         return (StyleSheet) value;
      }
      return null; // " None " selected
   }
}
