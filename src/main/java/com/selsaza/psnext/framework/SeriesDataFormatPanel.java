/*
 * Edits a data field's display format with three combo boxes in one row: format, decimal precision
 * and time scale. Values are read and written only through the Accessor supplied by the owner. Any
 * combo action first writes the current selections into the field format with applySelectedFormat
 * and then rebuilds all three combo models with refreshModels, so the lists always match the
 * format just applied. When there is no field data, only a disabled N/A entry is shown.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

//===============================================================
public class SeriesDataFormatPanel extends JPanel
{
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.SeriesDataFormatPanel");

   /**
    * The accessor must be set before any combo fires, because every handler calls straight into
    * it.
    */
   public SeriesDataFormatPanel(Accessor accessor, ResourceBundle label_bundle, String label_key)
   {
      this.accessor = accessor;
      setLayout(new ExtGridBagLayout());
      // Setup labels of combo comboBoxes
      label.setBundleText(label_bundle, label_key);
      formatCombo.setBundle(bundle, "cbSeriesFieldFormat");
      // Ties the caller-supplied label to the format combo, which is the only combo that stays
      // visible when no field data exists.
      label.setLabelFor(formatCombo);
      precisionCombo.setBundle(bundle, "cbPercisionFormat");
      timescaleCombo.setBundle(bundle, "cbTimescale");

      // Everything sits in grid row 1, with the label in column 0 and the format, precision and
      // time-scale combos in columns 1 to 3.
      add(label, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      add(formatCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
         GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
      add(precisionCombo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
         GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
      add(timescaleCombo, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
         GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));

      // Format changes pass applyDefault=false, while precision and time-scale changes pass true;
      // see applySelectedFormat for how this changes the result.
      formatCombo.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onFormatChanged(e);
         }
      });
      precisionCombo.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onPrecisionChanged(e);
         }
      });
      timescaleCombo.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onTimescaleChanged(e);
         }
      });
   }
   // Interface to receive results from panel
   public interface Accessor
   {
      public FieldData getFieldData();

      public FieldFormat getFieldFormat();

      public void setFieldFormat(FieldFormat fmt);
   }

   //-------------------------------------------------------------
   public Accessor accessor;
   private ExtJLabel label = new ExtJLabel();
   private PopupMenuComboBox formatCombo = new PopupMenuComboBox();
   private PopupMenuComboBox precisionCombo = new PopupMenuComboBox();
   private PopupMenuComboBox timescaleCombo = new PopupMenuComboBox();

   public PopupMenuComboBox getFormatCombo()
   {
      return formatCombo;
   }

   public PopupMenuComboBox getPrecisionCombo()
   {
      return precisionCombo;
   }

   public PopupMenuComboBox getTimescaleCombo()
   {
      return timescaleCombo;
   }

   //--------------------------------------------------------------
   public void refreshModels()
   {
      // Builds the models from the field's current format. The format model is asked for its
      // no-format variant when getFieldFormat returns null.
      FieldData fieldData = accessor.getFieldData();
      if (fieldData != null)
      {
         FieldFormat field = accessor.getFieldFormat();
         formatCombo.setModel(fieldData.getFormatModel(field, field == null));
         // A combo is hidden unless its model has more than one entry, since a single choice
         // leaves nothing to pick.
         formatCombo.setVisible(formatCombo.getModel().getSize() > 1);
         formatCombo.setEnabled(true);

         precisionCombo.setModel(fieldData.getPrecisionModel(field));
         precisionCombo.setVisible(precisionCombo.getModel().getSize() > 1);

         timescaleCombo.setModel(fieldData.getTimescaleModel(field));
         timescaleCombo.setVisible(timescaleCombo.getModel().getSize() > 1);
      }
      else
      {
         // With no field data, the format combo shows one disabled N/A item from the bundle, and
         // the other two combos are hidden.
         DefaultComboBoxModel model = new DefaultComboBoxModel();
         model.addElement(bundle.getString("N_A"));
         formatCombo.setModel(model);
         formatCombo.setVisible(true);
         formatCombo.setEnabled(false);
         precisionCombo.setVisible(false);
         timescaleCombo.setVisible(false);
      }
   }

// update the data field format from the dialog combo boxes:
//   Format, Precision, Time Scale
   private void applySelectedFormat(boolean applyDefault)
   {
      FieldData field = accessor.getFieldData();

      //
      //  Isolate the selected format index and get the format object. Set the format in field.
      //
      FieldFormat selFormat = null;
      // Index 0 is treated as "no explicit format". It yields null, or the field's default format
      // when applyDefault is true.
      if (formatCombo.getSelectedIndex() > 0)
      {
         selFormat = (FieldFormat)formatCombo.getSelectedItem();
      }
      else if (applyDefault)
      {
         selFormat = field.getDefaultFormat();
      }

      // The accessor is updated even when selFormat is null, so choosing entry 0 in the format
      // combo clears the field's format.
      accessor.setFieldFormat(selFormat);
      if (selFormat != null)
      {
         int numOfDecimals = 0;
         int selTimeScale = 0;

         //
         //  Isolate the selected numOfDecimals and get the format object. Set the numOfDecimals in field.
         //
         Object item = precisionCombo.getSelectedItem();

         // A format not in the field's own list takes the precision combo's index as its decimal
         // count, so the third entry (index 2) gives 2 decimals. A listed format takes the
         // decimals of the selected doubleFormat item, or else the default format's decimals.
         if (field.getFormatIndex(selFormat) < 0)
         {
            numOfDecimals = precisionCombo.getSelectedIndex();
         }
         else if (item instanceof FieldDoubleData.doubleFormat)
         {
            FieldDoubleData.doubleFormat newFormat = (FieldDoubleData.doubleFormat)item;
            numOfDecimals = newFormat.getDecimals();
         }
         else
         {
            numOfDecimals = field.getDefaultFormat().getDecimals();
         }

         //
         //  Isolate the selected time scale and get the format object. Set the time scale in field.
         //
         item = timescaleCombo.getSelectedItem();

         // A selected TimeScaleItem supplies its scale; any other item falls back to the field
         // default format's time scale.
         if (item instanceof FieldData.TimeScaleItem)
         {
            FieldData.TimeScaleItem newFormat = (FieldData.TimeScaleItem)item;
            selTimeScale = newFormat.getScale();
         }
         else
         {
            selTimeScale = field.getDefaultFormat().getTimeScale();
         }

         // Decimals and time scale are written together onto the chosen format object, which was
         // already handed to the accessor above.
         selFormat.setPrecision(numOfDecimals, selTimeScale);
      }
   }

//-------------------------------------------------------------------
   public void onFormatChanged(ActionEvent e)
   {
      // Applies the selection before rebuilding, so the new models come from the format just
      // stored.
      applySelectedFormat(false);
      refreshModels();
   }

//-------------------------------------------------------------------
   public void onPrecisionChanged(ActionEvent e)
   {
      // With applyDefault=true, a change of precision when no format is chosen still applies the
      // field's default format.
      applySelectedFormat(true);
      refreshModels();
   }

//-------------------------------------------------------------------
   public void onTimescaleChanged(ActionEvent e)
   {
      // Same order as the precision handler: store the selection first, then rebuild the combo
      // models.
      applySelectedFormat(true);
      refreshModels();
   }

}
