/*
 * Builds the tooltip page of the user options dialog: an enable checkbox and three delay fields in
 * a titled panel. The constructor snapshots the option values and fills the controls before
 * layout. isAvailable moves the checkbox state and the parsed delays into the options, stopping at
 * the first invalid delay. reset reads only the options, never the fields, so field edits reach it
 * only through an earlier successful isAvailable. It then marks the options changed against the
 * snapshot, applies them through Help and records the tooltip switch in the saved properties.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.HelpContainer;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class GlobalUserHelpOptionDialogPlugin extends JPanel implements UserOptionsDialogPlugin, HelpContainer {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.GlobalUserHelpOptionDialogPlugin");
    private GlobalUserHelpOptions options;
    private ExtJCheckBox enableTooltipsCheck = new ExtJCheckBox();
    private ExtJLabel initialDelayLabel = new ExtJLabel();
    private ExtJLabel dismissDelayLabel = new ExtJLabel();
    private ExtJLabel reshowDelayLabel = new ExtJLabel();
    private ExtJTextField initialDelayField = new ExtJTextField();
    private ExtJTextField dismissDelayField = new ExtJTextField();
    private ExtJTextField reshowDelayField = new ExtJTextField();
    private ExtGridBagLayout layout = new ExtGridBagLayout();
    private ExtJTitledPanel tooltipPanel = new ExtJTitledPanel();
    private BorderLayout borderLayout = new BorderLayout();
    private ExtGridBagLayout panelLayout = new ExtGridBagLayout();
    /**
     * The -1 defaults are always replaced by the constructor; these values are the baseline reset
     * compares against.
     */
    public boolean savedTooltips = false;
    public int savedInitialDelay = -1;
    public int savedDismissDelay = -1;
    public int savedReshowDelay = -1;

    public GlobalUserHelpOptionDialogPlugin(GlobalUserHelpOptions options) {
        this.options = options;
        savedTooltips = this.options.isEnabled();
        savedInitialDelay = this.options.getInitialDelayMs();
        savedDismissDelay = this.options.getDisplayDurationMs();
        // The field labelled Reshow_Delay shows and stores the hide delay, and Dismiss_Delay the
        // display duration; isAvailable writes them back through the matching setters.
        savedReshowDelay = this.options.getHideDelayMs();

        enableTooltipsCheck.setSelected(savedTooltips);
        initialDelayField.setText(Integer.toString(savedInitialDelay));
        dismissDelayField.setText(Integer.toString(savedDismissDelay));
        reshowDelayField.setText(Integer.toString(savedReshowDelay));

        try {
            // A layout failure is reported and not rethrown, so construction still completes.
            buildLayout();
        } catch (Throwable t) {
            ErrorProcessing.report(t);
        }
    }

    public void buildLayout() throws Exception {
        this.setName("panelGlobalUserHelpOptionsPlugin");
        initialDelayField.setName("tfInitialDelay");
        dismissDelayField.setName("tfDismissDelay");
        reshowDelayField.setName("tfReshowDelay");
        this.setLayout(borderLayout);
        // Placing the titled panel at NORTH keeps it at its preferred height at the top instead of
        // stretching it over the whole page.
        this.add(tooltipPanel, BorderLayout.NORTH);
        tooltipPanel.setLayout(new ExtGridBagLayout());
        tooltipPanel.setTitleFromBundle(resourceBundle, "Tooltips");
        enableTooltipsCheck.setTextFromBundle(resourceBundle, "Enable_Tooltips");
        initialDelayLabel.setBundleText(resourceBundle, "Initial_Delay");
        initialDelayLabel.setLabelFor(initialDelayField);
        dismissDelayLabel.setBundleText(resourceBundle, "Dismiss_Delay");
        dismissDelayLabel.setLabelFor(dismissDelayField);
        reshowDelayLabel.setBundleText(resourceBundle, "Reshow_Delay");
        reshowDelayLabel.setLabelFor(reshowDelayField);

        // The checkbox spans both columns on row 0; labels below sit in column 0 with weight 0 and
        // fields in column 1 with weightx 1, so only the fields widen.
        tooltipPanel.add(enableTooltipsCheck,
            new GridBagConstraints(0, 0, 2, 1, 0, 0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 0), 0, 0));
        tooltipPanel.add(initialDelayLabel,
            new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));
        tooltipPanel.add(initialDelayField,
            new GridBagConstraints(1, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));
        tooltipPanel.add(dismissDelayLabel,
            new GridBagConstraints(0, 2, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));
        tooltipPanel.add(dismissDelayField,
            new GridBagConstraints(1, 2, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));
        tooltipPanel.add(reshowDelayLabel,
            new GridBagConstraints(0, 3, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));
        tooltipPanel.add(reshowDelayField,
            new GridBagConstraints(1, 3, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));
    }

    @Override
    public void attachDialog(UserOptionsMasterDialog dialog) {
    }

    /**
     * Validates the delay fields as non-negative integers and stores them in the options.
     */
    @Override
    public boolean isAvailable() {
        //set enableTooltips
        options.setEnabled(enableTooltipsCheck.isSelected());
        //get first delay time
        String delayTime = initialDelayField.getText();
        // Starting at -1 sends both a parse failure and a negative entry down the same error path.
        int num = -1;
        try {
            num = Integer.parseInt(delayTime);
        } catch (NumberFormatException e) {
            ;//leave num=-1 to trigger the error message below
        }
        // "0" and "500" are stored; "-1", an empty field or "0.5" show Invalid_delay_input and
        // focus the field.
        if (num >= 0) {
            options.setInitialDelayMs(num);
        } else {
            MessageDialog.showMessage(resourceBundle, "Invalid_delay_input",
                JOptionPane.ERROR_MESSAGE);
            initialDelayField.requestFocus();
            // The enabled flag and any earlier delays are already stored in options when a later
            // field fails.
            return false;
        }
        //get second delay time
        delayTime = dismissDelayField.getText();
        num = -1;
        try {
            num = Integer.parseInt(delayTime);
        } catch (NumberFormatException e) {
            ;//leave num=-1 to trigger the error message below
        }
        if (num >= 0) {
            options.setDisplayDurationMs(num);
        } else {
            MessageDialog.showMessage(resourceBundle, "Invalid_delay_input",
                JOptionPane.ERROR_MESSAGE);
            dismissDelayField.requestFocus();
            return false;
        }
        //get third delay time
        delayTime = reshowDelayField.getText();
        num = -1;
        try {
            num = Integer.parseInt(delayTime);
        } catch (NumberFormatException e) {
            ;//leave num=-1 to trigger the error message below
        }
        if (num >= 0) {
            options.setHideDelayMs(num);
        } else {
            MessageDialog.showMessage(resourceBundle, "Invalid_delay_input",
                JOptionPane.ERROR_MESSAGE);
            reshowDelayField.requestFocus();
            return false;
        }
        return true;

    }

    @Override
    public void reset() {

        // getVisible is ORed in so a flag set by an earlier reset stays set; for example turning
        // tooltips on when the snapshot had them off makes modified true.
        boolean modified =
            options.getVisible() ||
                (savedTooltips != options.isEnabled()) ||
                (savedInitialDelay != options.getInitialDelayMs()) ||
                (savedDismissDelay != options.getDisplayDurationMs()) ||
                (savedReshowDelay != options.getHideDelayMs());

        options.setVisible(modified);
        // The options are applied on every reset, whether or not anything changed.
        Help.applyOptions(options);
        // Update object and properties
        Properties props = Util.loadProperties();
        // The whole property set is loaded, only ToolTips is rewritten as "true" or "false" from
        // the options, and the set is saved back.
        props.setProperty("ToolTips", options.isEnabled() ? "true" : "false");
        Util.saveProperties(props);
    }

    @Override
    public Component asComponent() {
        return this;
    }

    @Override
    public String getHelpKey(UserOptionsTreeNode node) {
        // The same help key is returned whatever node is passed.
        return "dlgOptions.cmpGlobal.Help";
    }

    @Override
    public void onOptionChanged(UserOptionItem newOption) {
    }
}
