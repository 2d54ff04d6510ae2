/*
 * Edits whether a provider uses a manual date range, and the start and finish formulas of that
 * range. It does this in a titled panel holding a check box, two text fields and buttons beside
 * each field. The constructor builds the layout, loads the provider's flag and formula texts into
 * the controls, and then listens to its own controls. A calendar button fills its field with a
 * picked date. Only for providers tagged as able to use formulas, a second button opens an
 * expression editor on a cloned expression. Nothing reaches the provider until applyValues copies
 * the check box and both field texts back.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.ExpressionDateRange;
import com.selsaza.psnext.framework.PopupMenuCheckBox;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * <CODE>ManualDateRangePanel</CODE> provides an interface for editing the
 * manual date range in a generic collection of objects.
 **/
public class ManualDateRangePanel extends ExtJTitledPanel implements ActionListener {
  /**
   * Resources collecting messages specific to this class
   */
  public static ResourceBundle resources = ExtResourceBundle.loadBundle("projectplanner.ManualDateRangePanel");
  /**
   * Supplies the default calendar, the field list provider and new expressions; the formula
   * branches also cast it to FieldSandbox.
   */
  private Sandbox sandbox;

  /**
   * Source of the initial values and target of applyValues; its type also decides in buildLayout
   * whether formula buttons exist.
   */
  private ManualDateRangeProvider provider;
  private PopupMenuCheckBox useManualRangeCheckBox = new PopupMenuCheckBox();
  private ExtJLabel startLabel = new ExtJLabel();
  private ExtGridBagLayout layout = new ExtGridBagLayout();
  private ExtJLabel finishLabel = new ExtJLabel();
  private PopupMenuTextField startRangeField = new PopupMenuTextField();
  private PopupMenuTextField finishRangeField = new PopupMenuTextField();
  private ExtJButton startCalendarButton = new ExtJButton();
  private ExtJButton finishCalendarButton = new ExtJButton();
  /**
   * Created only by buildLayout when the provider implements CanUseFormulas, and left null
   * otherwise; both formula buttons are created together, so the code tests only the start one.
   */
  private ExtJButton startFormulaButton;
  private ExtJButton finishFormulaButton;

  /**
   * Expression edited by the start formula dialog; when null, the start formula branch builds an
   * empty one and keeps it only if that dialog is confirmed.
   */
  private ExpressionField startExpression;

  private ExpressionField finishExpression;

  public ManualDateRangePanel(Sandbox sandbox, ManualDateRangeProvider provider) {
    this.sandbox = sandbox;
    this.provider = provider;
    // buildLayout must run first: it creates the formula buttons that the null test below relies
    // on, and it sets the text and icons of the controls.
    buildLayout();
    useManualRangeCheckBox.setSelected(provider.isUseManualDateRange());
    startRangeField.setText(provider.getDateRange().getStartFormula());
    finishRangeField.setText(provider.getDateRange().getEndFormula());
    // Syncs the enabled state to the loaded flag before listeners are attached, so an unchecked
    // range starts with its fields and buttons disabled.
    updateEnabledState();
    useManualRangeCheckBox.addActionListener(this);
    startCalendarButton.addActionListener(this);
    finishCalendarButton.addActionListener(this);
    // add listeners if the fx buttons are present...
    if (startFormulaButton != null) {
      startFormulaButton.addActionListener(this);
      finishFormulaButton.addActionListener(this);
    }
    ExpressionDateRange expressionDateRange = provider.getDateRange();
    // The formula dialogs edit these clones; applyValues writes back only the field texts, never
    // these expressions.
    startExpression = (ExpressionField) expressionDateRange.getStartExpression().clone();
    // The finish field starts as a clone of the end expression, so finishExpression begins with
    // the end expression.
    finishExpression = (ExpressionField) expressionDateRange.getEndExpression().clone();
  }

  private void buildLayout() {
    useManualRangeCheckBox.setName("chkUseManualDateRange");
    startRangeField.setName("tfStartRange");
    finishRangeField.setName("tfFinishRange");
    useManualRangeCheckBox.setTextFromBundle(resources, "UseDateRangeBtn");
    startLabel.setBundleText(resources, "StartLbl");
    startLabel.setLabelFor(startRangeField);
    setLayout(layout);
    finishLabel.setBundleText(resources, "FinishLbl");
    finishLabel.setLabelFor(finishRangeField);
    setTitleFromBundle(resources, "DateRangeBox");

    //common layout ...
    Insets insets = new Insets(2,1,2,1);
    ImageIcon iconCalendar = ImageUtil.loadIcon("calendar.png");
    ImageIcon iconDotDotDot = ImageUtil.loadIcon("dotdotdot.gif");

    // The provider type alone picks the layout. With the CanUseFormulas tag, each row gets a
    // calendar-icon button plus a formula button in column 3. Otherwise the single calendar button
    // per row shows the dotdotdot icon.
    boolean showFxButtons = provider instanceof ManualDateRangeProvider.CanUseFormulas;

    if (showFxButtons) {

      startFormulaButton = new ExtJButton();
      startFormulaButton.setNameFromBundle(resources, "bStartCalFormula");
      finishFormulaButton = new ExtJButton();
      finishFormulaButton.setNameFromBundle(resources, "bFinishCalFormula");
      startFormulaButton.setIcon(iconDotDotDot);
      startFormulaButton.setMargin(insets);
      finishFormulaButton.setIcon(iconDotDotDot);
      finishFormulaButton.setMargin(insets);
      //special layout
      startCalendarButton.setMargin(new Insets(0,1,0,1));
      startCalendarButton.setIcon(iconCalendar);
      finishCalendarButton.setMargin(new Insets(0,1,0,1));
      finishCalendarButton.setIcon(iconCalendar);
    } else {
      //standard layout
      startCalendarButton.setMargin(insets);
      startCalendarButton.setIcon(iconDotDotDot);
      finishCalendarButton.setMargin(insets);
      finishCalendarButton.setIcon(iconDotDotDot);
    }

    startCalendarButton.setBundleKey(resources, "bHelpStartCal");
    finishCalendarButton.setBundleKey(resources, "bHelpFinishCal");

    //add all
    add(startLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(3, 18, 3, 3), 0, 0));
    add(finishLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(3, 18, 3, 3), 0, 0));
    // Column 1 holds the fields with weightx 1.0, so they take all extra width while labels in
    // column 0 and buttons in columns 2 and 3 keep their preferred size; the labels' left inset of
    // 18 indents them under the check box.
    add(startRangeField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(3, 3, 3, 0), 0, 0));
    add(finishRangeField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(3, 3, 3, 0), 0, 0));
    add(startCalendarButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    add(finishCalendarButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    // The check box sits alone in row 0 and spans 4 columns, covering the formula column even when
    // no formula buttons are added.
    add(useManualRangeCheckBox, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 3, 3, 3), 0, 0));
    if (showFxButtons) {
      add(startFormulaButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
      add(finishFormulaButton, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
    }
  }

  /**
   * Every editing control follows the check box: unchecking disables the fields and all buttons
   * but keeps their text, which applyValues still writes back.
   */
  private void updateEnabledState() {
    boolean enabled = useManualRangeCheckBox.isSelected();
    startRangeField.setEnabled(enabled);
    finishRangeField.setEnabled(enabled);
    startCalendarButton.setEnabled(enabled);
    finishCalendarButton.setEnabled(enabled);

    //if exists set same as above ...
    if (startFormulaButton != null) {
      startFormulaButton.setEnabled(enabled);
      finishFormulaButton.setEnabled(enabled);
    }
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // Dispatches on the identity of the event source; when the formula buttons are null their
    // branches cannot match, because an event source is never null.
    if (ae.getSource() == useManualRangeCheckBox) {
      updateEnabledState();
    } else if (ae.getSource() == startCalendarButton) {
      CalendarDialog cal;
      // The dialog opens on the current field text with the sandbox default calendar; if
      // getFormattedDate returns null afterwards, the field keeps its old text.
      cal = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultCalendar(), startRangeField.getText());
      cal.show();
      if (cal.getFormattedDate() != null) {
        startRangeField.setText(cal.getFormattedDate());
      }
    } else if (ae.getSource() == finishCalendarButton) {
      CalendarDialog cal;
      cal = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultCalendar(), finishRangeField.getText());
      cal.show();
      if (cal.getFormattedDate() != null) {
        finishRangeField.setText(cal.getFormattedDate());
      }
    } else if (ae.getSource() == startFormulaButton) {
      boolean needNullingOfExpression = false;
      // With no expression yet, an empty one is built for the dialog and flagged so it is dropped
      // again if the dialog is not confirmed; cancelling a first edit thus leaves startExpression
      // null.
      if (startExpression == null) {
        startExpression = new ExpressionField(sandbox, 0, -1, 2,
                FieldDataOperator.getParentOperator());
        startExpression.setDefaultText("");
        needNullingOfExpression = true;
      }
      ExpressionEditDialog dialog = new ExpressionEditDialog(sandbox,
              sandbox.getDefaultFieldListProvider(), startExpression, false, true, new FieldDateData());
      dialog.show();
      if (dialog.isConfirmed()) {
        // On confirm, the field shows the text of the edited expression, which applyValues later
        // stores as the start formula; the cast requires the sandbox to be a FieldSandbox.
        startRangeField.setText(startExpression.getExpressionText((FieldSandbox) sandbox));
      } else if (needNullingOfExpression) {
        startExpression = null;
      }
    } else if (ae.getSource() == finishFormulaButton) {
      // Same flow as the start formula branch, applied to finishExpression and the finish field.
      boolean needNullingOfExpression = false;
      if (finishExpression == null) {
        finishExpression = new ExpressionField(sandbox, 0, -1, 2,
                FieldDataOperator.getParentOperator());
        finishExpression.setDefaultText("");
        needNullingOfExpression = true;
      }
      ExpressionEditDialog dialog = new ExpressionEditDialog(sandbox,
              sandbox.getDefaultFieldListProvider(), finishExpression, false, true, new FieldDateData());
      dialog.show();
      if (dialog.isConfirmed()) {
        finishRangeField.setText(finishExpression.getExpressionText((FieldSandbox) sandbox));
      } else if (needNullingOfExpression) {
        finishExpression = null;
      }
    }
  }

  /**
   * Apply the values in the various components to the target.
   * @return true if it has been applied
   */
  public boolean applyValues() {
    // Writes the flag and both texts whatever the check box state, so disabled fields still
    // overwrite the provider's formulas; the result is always true.
    provider.setUseManualDateRange(useManualRangeCheckBox.isSelected());
    provider.getDateRange().setStartFormula(startRangeField.getText());
    provider.getDateRange().setEndFormula(finishRangeField.getText());
    return true;
  }

}
