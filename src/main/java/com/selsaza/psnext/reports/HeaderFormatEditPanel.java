/*
 * Edits the header format of a report Cell in a Swing panel: text content, header position, font,
 * color, alignment, position relative to the icon, and width (automatic, fixed or percent). The
 * constructor reads the cell's CellFormatInfo, field and labelFlags into the widgets, and
 * applyFormat writes the widget state back into that same cell. The getter and setter pairs at the
 * end work directly on cell.getFormat() and keep no copy of their own. Listeners keep the width
 * fields, the position combo and the alignment combo consistent while the user edits. Widget
 * events reach the caller only through forwardingListener, once a delegate is assigned.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ColorUpdatePanel;
import com.selsaza.psnext.util.EnumCombo;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

/**
 * The panel keeps no copy of the format: each accessor casts cell.getFormat() to CellFormatInfo
 * when it is called, so the cell's format must be that type, or the casts throw
 * ClassCastException.
 */
public class HeaderFormatEditPanel extends JPanel {
   public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.HeaderFormatEditPanel");

   // Field data
   public Cell cell;
   /**
    * Read once in the constructor to choose between fullModel and fieldOnlyModel for the content
    * combo.
    */
   public boolean includeTimeField = false;

   /**
    * Chooses the pattern of fieldNameItem in the constructor: "{0}:" when true, null when false.
    */
   public boolean useColonSuffix = true;

   public Sandbox sandbox;
   
   /**
    * The choices for the header position relative to the icon.
    */
   public EnumCombo.EnumItem iconPositionItems[] = {
      new EnumCombo.EnumItem(bundle.getString("Trailing"), 0),
         new EnumCombo.EnumItem(bundle.getString("Leading"), 1),
         new EnumCombo.EnumItem(bundle.getString("Top"), 2),
         new EnumCombo.EnumItem(bundle.getString("Bottom"), 3)};

   /**
    * The int values are what setAlignment stores in fi.alignment; the position listener selects 0,
    * 4 or 2 (Center, Right, Left) by value.
    */
   public EnumCombo.EnumItem alignmentItems[] = {
         new EnumCombo.EnumItem(bundle.getString("Left"), 2),
         new EnumCombo.EnumItem(bundle.getString("Center"), 0),
         new EnumCombo.EnumItem(bundle.getString("Right"), 4),
         new EnumCombo.EnumItem(bundle.getString("Leading"), 10),
         new EnumCombo.EnumItem(bundle.getString("Trailing"), 11)};

   private ExtJLabel previewLabel = new ExtJLabel();

   /**
    * The panel for choosing the font.
    */
   private FontPanel fontPanel;

   /**
    *  The panel that holds the width options.
    */
   private ExtJTitledPanel widthPanel;

   /**
    * The color panel
    */
   private ColorUpdatePanel colorPanel;

   /**
    * The combos for icon position and alignment.
    */
   private EnumCombo iconPositionCombo;

   private EnumCombo alignmentCombo;

   /**
    * The shared field-name choice; applyFormat tests for it by identity (==), not by equals.
    */
   private FieldNameField fieldNameItem;

   private Field timeHeaderField;

   private ExtJComboBox contentCombo;

   /**
    * fullModel lists fieldNameItem then timeHeaderField; fieldOnlyModel lists fieldNameItem alone.
    */
   private DefaultComboBoxModel fullModel;

   private DefaultComboBoxModel fieldOnlyModel;

   /**
    * The combo for the header position.
    */
   private ExtJComboBox positionCombo = new ExtJComboBox(ReportInputField.headerPositions);

   /**
    * Text label for the width units.
    */
   private ExtJLabel unitsLabel = new ExtJLabel();

   /**
    * These three radios are put in one ButtonGroup in the constructor, so at most one is selected
    * at a time.
    */
   private ExtJRadioButton automaticRadio = new ExtJRadioButton(bundle, "Automatic");

   private ExtJRadioButton fixedRadio = new ExtJRadioButton(bundle, "Fixed_");

   private ExtJRadioButton percentRadio = new ExtJRadioButton(bundle, "Percent_");

   /**
    * The fields for the width value text fields.
    */
   private ExtJTextField fixedWidthField = new ExtJTextField();

   private ExtJTextField percentWidthField = new ExtJTextField();

   /**
    * Font checkbox
    */
   private ExtJCheckBox fontCheckBox = new ExtJCheckBox();

   /**
    * The units factor.
    */
   private double unitsFactor;

   /**
    * The last non-empty text of each width field, kept so that switching radios away and back
    * restores what the user typed.
    */
   private String fixedWidthText;

   private String percentWidthText;

   /**
    * Whether fields can be edited.
    */
   public boolean editable = true;

   /**
    * Stays null until the caller assigns it, so events fired while the constructor builds the
    * widgets are dropped.
    */
   public ReportUIObject.ReportSubObjectEditPanel.SuperListener delegate = null;

   /**
    * Forwards all events to the delegate, if one is set.
    */
   public ReportUIObject.ReportSubObjectEditPanel.SuperListener forwardingListener = new ReportUIObject.ReportSubObjectEditPanel.SuperListener() {
      // Each override forwards only when delegate is non-null; onChanged below is never forwarded.
      @Override
      public void stateChanged(ChangeEvent event) {
         if (delegate != null)
            delegate.stateChanged(event);
      }

      @Override
      public void focusGained(FocusEvent event) {
         if (delegate != null)
            delegate.focusGained(event);
      }

      @Override
      public void focusLost(FocusEvent event) {
         if (delegate != null)
            delegate.focusLost(event);
      }

      @Override
      public void propertyChange(PropertyChangeEvent pce) {
         if (delegate != null)
            delegate.propertyChange(pce);
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         if (delegate != null)
            delegate.actionPerformed(event);
      }

      @Override
      public void itemStateChanged(ItemEvent event) {
         if (delegate != null)
            delegate.itemStateChanged(event);
      }

      @Override
      public void onChanged() {}
   };

   /**
    * Converts a fixed width value in points to pixels.
    * @return the value in pixels.
    */
   public double getFixedWidthPixels() {
      // Points to pixels at 96 per 72: a stored 72 points gives 96.0 pixels; when the width is not
      // fixed, getFixedWidthPoints returns 1.0, so this gives about 1.333.
      return getFixedWidthPoints() * 96.0/ 72.0;
   }

   /**
    * Applies the format of the panel to the cell.
    * @param fld the new field, or null if the field and position don't change.
    */
   public void applyFormat(Field fld) {
      // Writes the widgets into the cell in a set order: width, icon position, alignment, color,
      // font, then content and position only when fld is given.
      CellFormatInfo fi = (CellFormatInfo) cell.getFormat();
      // Apply the width.
      try {
         // An empty or non-numeric width text makes Double.parseDouble throw
         // NumberFormatException; the catch then sets proportional back to true and leaves
         // fi.scale unchanged.
         if (automaticRadio.isSelected()) {
            fi.proportional = true;
         } else if (fixedRadio.isSelected()) {
            fi.proportional = false;
            // The text is in display units, so dividing by unitsFactor gives pixels; with a factor
            // of 1.0, "96" becomes 96 pixels, stored by setFixedWidthPixels as 72 points with
            // inches set.
            setFixedWidthPixels(Double.parseDouble(fixedWidthField.getText()) / unitsFactor);
         } else {
            // Percent text is whole percent: "50" is stored as a scale of 0.5 with inches cleared.
            setPercentWidth(Double.parseDouble(percentWidthField.getText()));
            fi.proportional = false;
         }
      } catch (NumberFormatException nfe) {
         // Fall back to automatic width.
         fi.proportional = true;
      }

      setRelativeIconPosition(iconPositionCombo.getSelectedValue());
      setAlignment(alignmentCombo.getSelectedValue());

      // setColor also sets colorsSet, so every apply marks the color as set, even when it was not
      // changed.
      setColor(colorPanel.getColor());

      // Apply the font.
      if (fontCheckBox.isSelected()) {
         applyFont(fontPanel.getCurrentFont());
      } else {
         // Leaves the stored font values in place and only clears fontSet, so readFont returns
         // null for this cell afterwards.
         fi.fontSet = false;
      }

      // Apply the position and the field
      if (fld != null) {
         Object fmt = contentCombo.getSelectedItem();

         // The field-name choice is replaced only when the current field is not a FieldNameField
         // for fld with an equal pattern, so an unchanged choice keeps the existing field object.
         if (fmt == fieldNameItem) {
            if (getField() == null || !(getField() instanceof FieldNameField) ||
                  ((FieldNameField)getField()).field != fld ||
                  !Objects.equals(((FieldNameField)getField()).pattern, fieldNameItem.pattern)) {

               setField(new FieldNameField(fld, fieldNameItem.pattern));
            }
         } else {

            int ind = -1;

            if (fmt instanceof String) {
               // Typed text that contains Cell.fieldNameHeader becomes a field-name pattern: each
               // occurrence is replaced by "{0}". String.replaceAll reads that token as a regular
               // expression.
               ind = ((String) fmt).indexOf(Cell.fieldNameHeader);
            }

            if (ind != -1) {
               String fiel = ((String) fmt).replaceAll(Cell.fieldNameHeader, "{0}");
               setField(new FieldNameField(fld, fiel));

            } else {
               // A current field with id -99 has its value updated in place with the text; any
               // other field is replaced by a new constant field built from the selection.
               if (getField() != null && getField().getFieldId() == -99) {
                  getField().getFieldData().setValue(fmt.toString(), null);
               } else {
                  setField(Cell.createConstantField(fmt));
               }
            }
         }

         // Update the position flags stored in this cell.
         setStoredPositionIndex(positionCombo.getSelectedIndex());
      }
   }

   /**
    * Sets up the panel.
    */
   public HeaderFormatEditPanel(Sandbox sbox, Cell cell) {
      super(new ExtGridBagLayout());

      this.cell = cell;
      this.sandbox = sbox;

      alignmentCombo = new EnumCombo(alignmentItems, getAlignment(), null);
      alignmentCombo.setMaximumRowCount(9);
      alignmentCombo.setName("cbAlignment");

      // fieldNameItem has no field yet; applyFormat passes fld together with its pattern when it
      // builds the real FieldNameField.
      fieldNameItem = new FieldNameField(null, useColonSuffix ? "{0}:" : null);

      timeHeaderField  = TimeHeaderCell.createField(sbox);

      fullModel = new DefaultComboBoxModel(new Object[] {fieldNameItem, timeHeaderField});
      fieldOnlyModel = new DefaultComboBoxModel(new Object[] {fieldNameItem});

      contentCombo = new ExtJComboBox();
      if (!includeTimeField) {
         contentCombo.setModel(fieldOnlyModel);
      } else {
         contentCombo.setModel(fullModel);
      }
      contentCombo.setEditable(true);
      // For a field with id -14, the combo shows fieldNameItem when it matches the field, and
      // otherwise shows the field's text.
      if (getField().getFieldId() == -14) {
         if (fieldNameItem.matchesField(getField())) {
            contentCombo.setSelectedItem(fieldNameItem);
         } else {
            // fieldNameItem holds another pattern only while the field's text is selected; it is
            // then reset to the value it was built with, so later matching and applyFormat see
            // that value.
            fieldNameItem.pattern = "XXXX";
            contentCombo.setSelectedItem(getField().toString());
            fieldNameItem.pattern = (useColonSuffix) ? "{0}:" : null;
         }
      } else {
         contentCombo.setSelectedItem(getField().toString());
      }
      contentCombo.setName("tfHeader");

      // cell.labelFlags is used as a combo index, so it must be a valid index into
      // ReportInputField.headerPositions.
      positionCombo.setSelectedIndex(getStoredPositionIndex());
      positionCombo.setName("cbHeaderPos");

      // This is the list that will line the labels up.
      LinkedNodeList labelList = new LinkedNodeList();

      // rowInd counts rows of this panel (text, width, preview); gridRow counts rows inside the
      // text panel.
      int rowInd = 0;
      int colRange = 1;
      int gridRow;

      // The Data
      // The first panel contains all the options for the top part of the header.
      ExtJTitledPanel datapanel = new ExtJTitledPanel(new ExtGridBagLayout());
      datapanel.setTitleFromBundle(bundle, "Text");
      gridRow = 0;

      // Each label made with createLabel joins labelList, so alignLabelWidths can later give them
      // all the same width.
      ExtJLabel label = createLabel(labelList, bundle, "Content_");
      label.setLabelFor(contentCombo);
      datapanel.add(label,
                  new GridBagConstraints(0, gridRow, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
      datapanel.add(contentCombo,
                  new GridBagConstraints(1, gridRow, 1, 1, 1, 0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
      ExtJLabel poslabel = new ExtJLabel(bundle, "Position_");
      poslabel.setLabelFor(positionCombo);
      datapanel.add(poslabel,
                  new GridBagConstraints(2, gridRow, 1, 1, 0, 0, GridBagConstraints.WEST,
                     GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
      datapanel.add(positionCombo,
             new GridBagConstraints(3, gridRow, 1, 1, 0, 1, GridBagConstraints.WEST,
                   GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));

      gridRow++;
      fontCheckBox.setTextFromBundle(bundle, "Font_");
      // The font checkbox sits in the label column, so it is added to labelList and widened with
      // the labels.
      labelList.add(fontCheckBox);
      datapanel.add(fontCheckBox,
            new GridBagConstraints(0, gridRow, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

      // No stored font: the font panel starts from the preview label's font, with the checkbox
      // cleared and the panel disabled.
      Font fnt = readFont();
      if (fnt == null) {
         fnt = previewLabel.getFont();
         fontCheckBox.setSelected(false);
      } else {
         fontCheckBox.setSelected(true);
      }

      fontPanel = new FontPanel(fnt, false);
      this.fontPanel.setEnabled(fontCheckBox.isSelected());

      fontCheckBox.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            fontPanel.setEnabled(fontCheckBox.isSelected());
         }
      });
      fontPanel.addPropertyChangeListener(forwardingListener);


      JPanel dp = new JPanel(new ExtGridBagLayout());
      dp.add(fontPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 0,0), 0, 0));

      // Done before the color panel is built so it starts from a non-null color; this writes into
      // the cell and sets colorsSet.
      if (getColor() == null) {
        setColor(previewLabel.getForeground());
      }
      colorPanel = new ColorUpdatePanel(getColor(), forwardingListener,
               ImageUtil.loadMenuIcon("font_color.png"), 0);

      dp.add(colorPanel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 20, 0));
      // The font and color sub-panel spans columns 1 to 4, under the content, position label and
      // position combo.
      datapanel.add(dp, new GridBagConstraints(1, gridRow, 4, 1, 1, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));

      gridRow++;
      label = createLabel(labelList, bundle, "Alignment_");
      label.setLabelFor(alignmentCombo);
      datapanel.add(label,
                  new GridBagConstraints(0, gridRow, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
      // Replaces the alignment combo made at the start of the constructor with one that reports
      // changes to forwardingListener; only this instance is added to the panel and given the
      // listener below.
      alignmentCombo = new EnumCombo(alignmentItems, getAlignment(), forwardingListener);
      datapanel.add(alignmentCombo,
             new GridBagConstraints(1, gridRow, 1, 1, 0, 0, GridBagConstraints.WEST,
                   GridBagConstraints.NONE, new Insets(0, 6, 5, 0), 0, 0));
      gridRow++;

      label = createLabel(labelList, bundle, "Relative_to_Icon_");
      iconPositionCombo = new EnumCombo(iconPositionItems, getRelativeIconPosition(),
            forwardingListener);
      iconPositionCombo.setName("cbIconPos");
      label.setLabelFor(iconPositionCombo);
      datapanel.add(label,
                  new GridBagConstraints(0, gridRow, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
      datapanel.add(iconPositionCombo,
            new GridBagConstraints(1, gridRow, 1, 1, 0, 0, GridBagConstraints.WEST,
                  GridBagConstraints.NONE, new Insets(0, 6, 5, 0), 0, 0));
      gridRow++;

      add(datapanel, new GridBagConstraints(0, rowInd++, colRange, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

      // Now the Width panel
      widthPanel = new ExtJTitledPanel(new ExtGridBagLayout());
      widthPanel.setTitleFromBundle(bundle, "Width");

      // A missing key or non-integer value lands in the catch: the label shows "(in)" and the
      // factor is 1.0. A value of "100" gives a factor of 1.0, and "254" gives 2.54.
      try {
         unitsFactor = Integer
               .parseInt(ReportEditCellDlg.messages.getString("unitsPerHundredInchesFactor"))
               / 100.0;
         unitsLabel.setBundleText(ReportEditCellDlg.messages, "unitsLabel_Text");
      } catch (Throwable badResource) {
         unitsLabel.setText("(in)");
         unitsFactor = 1.0; // Default to inches
      }

      DecimalFormat df = new DecimalFormat();
      df.setMaximumFractionDigits(3);
      // Shown with at most three decimals: 96 pixels at a factor of 1.0 gives "96", and an unset
      // width gives "1.333".
      fixedWidthText = df.format(getFixedWidthPixels() * unitsFactor);
      // The stored fraction is shown as a whole percent, rounded: 0.5 gives "50" and 0.333 gives
      // "33". When the width is fixed, the default 0.5 prefills "50".
      percentWidthText = Integer.toString((int) Math.round(getPercentWidth() * 100.0));

      CellFormatInfo fi = (CellFormatInfo) cell.getFormat();
      // The radio is chosen from proportional first and then from inches; only the matching text
      // field is filled, and the others are cleared and disabled.
      if (fi.proportional) {
         automaticRadio.setSelected(true);
         percentRadio.setSelected(false);
         fixedRadio.setSelected(false);
         fixedWidthField.setText("");
         fixedWidthField.setEnabled(false);
         percentWidthField.setText("");
         percentWidthField.setEnabled(false);
      } else if (fi.inches) {
         fixedRadio.setSelected(true);
         percentRadio.setSelected(false);
         automaticRadio.setSelected(false);
         fixedWidthField.setText(fixedWidthText);
         percentWidthField.setText("");
         percentWidthField.setEnabled(false);
      } else {
         percentRadio.setSelected(true);
         automaticRadio.setSelected(false);
         fixedRadio.setSelected(false);
         percentWidthField.setText(percentWidthText);
         fixedWidthField.setText("");
         fixedWidthField.setEnabled(false);
      }

      ButtonGroup group = new ButtonGroup();
      group.add(automaticRadio);
      group.add(fixedRadio);
      group.add(percentRadio);

      fixedWidthField.setColumns(5);
      fixedWidthField.bindResource(bundle, "tfWidthFixed");
      percentWidthField.setColumns(5);
      percentWidthField.bindResource(bundle, "tfWidthPercent");

      widthPanel.setOpaque(false);

      widthPanel.add(automaticRadio, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0,0), 0, 0));
      widthPanel.add(fixedRadio, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0,0), 0, 0));
      widthPanel.add(fixedWidthField, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 5,0), 0, 0));
      widthPanel.add(unitsLabel, new GridBagConstraints(3, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 0, 0));

      widthPanel.add(percentRadio, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0,0), 0, 0));
      widthPanel.add(percentWidthField, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 5,0), 0, 0));
      widthPanel.add(new JLabel("(%)"), new GridBagConstraints(3, 2, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 0, 0));

      add(widthPanel, new GridBagConstraints(0, rowInd++, colRange, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

      add(previewLabel, new GridBagConstraints(0, rowInd, colRange, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));

      alignLabelWidths(labelList);

      // Listener for the automatic/fixed buttons.
      ActionListener al = new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            if (automaticRadio.isSelected()) {
               String text = fixedWidthField.getText();
               if (text.length() > 0) {
                  // Store text for user
                  fixedWidthText = text;
               }
               text = percentWidthField.getText();
               if (text.length() > 0) {
                  // Store text for user
                  percentWidthText = text;
               }
               fixedWidthField.setText("");
               fixedWidthField.setEnabled(false);
               percentWidthField.setText("");
               percentWidthField.setEnabled(false);
            } else if (fixedRadio.isSelected()) {
               String text = percentWidthField.getText();
               if (text.length() > 0) {
                  // Store text for user
                  percentWidthText = text;
               }
               // Restore fixed width text.
               fixedWidthField.setText(fixedWidthText);
               fixedWidthField.setEnabled(true);
               percentWidthField.setText("");
               percentWidthField.setEnabled(false);
            } else if (percentRadio.isSelected()) {
               String text = fixedWidthField.getText();
               if (text.length() > 0) {
                  // Store text for user
                  fixedWidthText = text;
               }
               // Restore percent width text.
               percentWidthField.setText(percentWidthText);
               percentWidthField.setEnabled(true);
               fixedWidthField.setText("");
               fixedWidthField.setEnabled(false);
            }
         }
      };
      automaticRadio.addActionListener(al);
      percentRadio.addActionListener(al);
      fixedRadio.addActionListener(al);

      positionCombo.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            // Kind 1 positions fix the width: alignment values 10, 13 and 17 select Center, Right
            // and Left; other values leave alignment alone. Automatic width is then forced and the
            // width panel disabled.
            if (ReportInputField.headerPositions[positionCombo.getSelectedIndex()].kind == 1) {
               switch (ReportInputField.headerPositions[positionCombo.getSelectedIndex()].alignment) {
                  case 10 : alignmentCombo.selectByValue(0);break;
                  case 13 : alignmentCombo.selectByValue(4);break;
                  case 17 : alignmentCombo.selectByValue(2);break;
                  default : break;
               }
               // setSelected fires no ActionEvent, so the radio listener above does not clear the
               // width fields; their text remains for the else branch below.
               automaticRadio.setSelected(true);
               Util.setEnabledRecursively(false, widthPanel);
            } else {
               // Leaving a kind 1 position picks the radio from the text left in the fields: fixed
               // wins when both have text, and when neither has text automatic stays selected.
               Util.setEnabledRecursively(editable, widthPanel);
               if (!fixedWidthField.getText().isEmpty()) {
                  fixedRadio.setSelected(true);
                  fixedWidthField.setEnabled(editable);
                  percentWidthField.setEnabled(false);
               } else if (!percentWidthField.getText().isEmpty() ) {
                  percentRadio.setSelected(true);
                  percentWidthField.setEnabled(editable);
                  fixedWidthField.setEnabled(false);
               } else {
                  fixedWidthField.setEnabled(false);
                  percentWidthField.setEnabled(false);
               }
            }
         }});

      alignmentCombo.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
           int storedValue = positionCombo.getSelectedIndex();
           ReportInputField.HeaderPosition pos = ReportInputField.headerPositions[storedValue];
           if (pos.kind == 1) {
             // For a kind 1 position, looks up the position with the same kind and side and the
             // new alignment; -1 (none) and the current index leave the combo unchanged.
             int ind = ReportInputField.findHeaderIndex(pos.kind, pos.side, alignmentCombo.getSelectedValue());
             if (ind != -1 && ind != storedValue) {
               positionCombo.setSelectedIndex(ind);
             }
           }
         }
      });
      // Any delegate is installed by the caller after construction.
      delegate = null;
   }

   /**
    * Creates a label and adds it to the list of labels to line up.
    * @param labelList the list of labels.
    * @param bundle the bundle holding the text.
    * @param atText the key of the text.
    */
   static public ExtJLabel createLabel(LinkedNodeList labelList, ResourceBundle bundle, String atText) {
      // The caller must still call alignLabelWidths after all labels are created for the widths to
      // match.
      ExtJLabel lbl = new ExtJLabel(bundle, atText);

      labelList.add(lbl);

      return lbl;
   }

   /**
    * Gives all components in the list the width of the widest one.
    * @param labelList the list of components.
    */
   static public void alignLabelWidths(LinkedNodeList labelList) {
      double ht = 0;

      Iterator<JComponent> it = labelList.iterator();
      while (it.hasNext()) {
         Dimension sz = it.next().getPreferredSize();
         if (sz.getWidth() > ht) {
            ht = sz.getWidth();
         }
      }

      it = labelList.iterator();
      while (it.hasNext()) {
         JComponent comp = it.next();
         Dimension sz = comp.getPreferredSize();
         sz.setSize(ht, sz.getHeight());
         comp.setPreferredSize(sz);
      }
   }


   /**
    * Replaces the cell's field at once; applyFormat calls this only when the content differs from
    * the current field.
    */
   public void setField(Field fld) {
      cell.replaceField(fld);
   }

   public Field getField() {
      return cell.getField();
   }

   /**
    * Returns the editor's current text or item, which can differ from the selected item while the
    * user is still typing.
    */
   public Object getEditedValue() {
     return contentCombo.getEditor().getItem();
   }

   public void updateState(boolean editable, Object value, int labelFlags) {
      // Selecting the index fires the position listener, which can change the alignment, the width
      // radio and the enabled state of the width panel.
      positionCombo.setSelectedIndex(labelFlags);
      contentCombo.setSelectedItem(value);
      // Enabled states are recomputed only when editability changes; re-enabling restores only the
      // text field of the selected width radio and keeps the width panel disabled for kind 1
      // positions.
      if (editable != this.editable) {
         // Update the editability.
         Util.setEnabledRecursively(editable, this);
         if (editable) {
            fixedWidthField.setEnabled(fixedRadio.isSelected());
            percentWidthField.setEnabled(percentRadio.isSelected());
            if (ReportInputField.headerPositions[positionCombo.getSelectedIndex()].kind == 1) {
               Util.setEnabledRecursively(false, widthPanel);
            }
         }
         this.editable = editable;
      }
   }

   public void setColor(Color c) {
     FormatInfo fi = (CellFormatInfo) cell.getFormat();
     fi.foreground = c;
     // Marks the colors as set whatever the color is, including null.
     fi.colorsSet = true;
   }

   public Color getColor() {
     CellFormatInfo fi = (CellFormatInfo) cell.getFormat();
     return fi.foreground;
   }

   /**
    * Copies family, size, bold and italic out of the font next to the Font itself, then sets
    * fontSet; font must be non-null.
    */
   private void applyFont(Font font) {
      FormatInfo fi = (CellFormatInfo) cell.getFormat();
      fi.font = font;
      fi.fontName = font.getFamily();
      fi.fontSize = font.getSize();
      fi.bold = font.isBold();
      fi.italic = font.isItalic();
      fi.fontSet = true;
   }

   /**
    * Returns the stored font only when fontSet is true; a null result makes the constructor use
    * the preview label's font and clear the checkbox.
    */
   private Font readFont() {
      FormatInfo fi = (CellFormatInfo) cell.getFormat();
      // Initialize the font.
      if (fi.fontSet) {
         return fi.font;
      }
      return null;
   }


   public void setStoredPositionIndex(int posIndex) {
      // labelFlags holds the position combo's index directly, with no conversion.
      cell.labelFlags = posIndex;
   }


   public int getStoredPositionIndex() {
      return cell.labelFlags;
   }


   public int getSelectedPositionIndex() {
      return positionCombo.getSelectedIndex();
   }


   public void setAlignment(int alignment) {
      CellFormatInfo fi = (CellFormatInfo) cell.getFormat();
      fi.alignment = alignment;
   }


   public int getAlignment() {
      CellFormatInfo fi = (CellFormatInfo) cell.getFormat();
      return fi.alignment;
   }


   public void setRelativeIconPosition(int relpos) {
      CellFormatInfo fi = (CellFormatInfo) cell.getFormat();
      fi.position = relpos;
   }


   public int getRelativeIconPosition() {
      CellFormatInfo fi = (CellFormatInfo) cell.getFormat();
      return fi.position;
   }


   public void setFixedWidthPixels(double width) {
      CellFormatInfo fi = (CellFormatInfo) cell.getFormat();
      // Pixels back to points at 72 per 96: 96 pixels are stored as 72.0; inches marks the scale
      // as a fixed width.
      fi.scale = width * 72.0 / 96.0;
      fi.inches = true;
   }

   /**
    * Gets the fixed width value in points.
    * @return the value.  If the fixed type is not in effect, returns 1.0.
    */
   public double getFixedWidthPoints() {
      CellFormatInfo fi = (CellFormatInfo) cell.getFormat();
      if (fi.inches) {
         return fi.scale;
      }
      return 1.0;
   }

   public void setPercentWidth(double width) {
      CellFormatInfo fi = (CellFormatInfo) cell.getFormat();
      // Whole percent to a fraction: 50 is stored as 0.5, and inches is cleared so getPercentWidth
      // reads it back.
      fi.scale = width / 100.0;
      fi.inches = false;
   }

   public double getPercentWidth() {
      CellFormatInfo fi = (CellFormatInfo) cell.getFormat();
      // When the width is fixed, fi.scale holds points, so 0.5 (50%) is returned as the default
      // fraction instead.
      if (!fi.inches) {
         return fi.scale;
      }
      return 0.5;
   }
}
