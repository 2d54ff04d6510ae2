/*
 * Shows two checkboxes in a titled panel that control whether the report generator's layout
 * extends to the horizontal and vertical edges. The constructor copies the current extendWidth and
 * extendHeight flags into the boxes. applyChanges writes both back through setExtend; nothing
 * changes on the generator until it is called.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;

public class ExtendPanel extends ExtJTitledPanel {

    /**
     * The checkbox texts always come from this bundle, even when a different xBundle is given for
     * the title.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ExtendPanel"); /* NOI18N */

    private ExtJCheckBox horizontalBox;
    private ExtJCheckBox verticalBox;
    public MasterReport.ReportGenerator generator;

    public ExtendPanel(MasterReport.ReportGenerator generator) {
        this(generator, bundle, "Extend_to_edge"); /* NOI18N */
    }

    public ExtendPanel(MasterReport.ReportGenerator generator, ResourceBundle xBundle, String xKey) {
        super(new ExtGridBagLayout());
        setTitleFromBundle(xBundle, xKey);
        setOpaque(false);
        horizontalBox = new ExtJCheckBox();
        verticalBox = new ExtJCheckBox();
        horizontalBox.setTextFromBundle(bundle, "Horizontal_Automatically"); /* NOI18N */
        verticalBox.setTextFromBundle(bundle, "Vertical_Automatically_reset"); /* NOI18N */

        this.generator = generator;
        // generator must be non-null. The constraint is read once here, so later changes to it do
        // not show in the boxes.
        ReportLayout.ReportLayoutConstraint layoutConstraint = generator.getLayoutConstraint();

        horizontalBox.setSelected(layoutConstraint.extendWidth);
        verticalBox.setSelected(layoutConstraint.extendHeight);

        add(horizontalBox, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
        add(verticalBox, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
        // This empty label takes all extra space through its 1.0 weights, which keeps the two
        // checkboxes packed at the top left.
        add(new JLabel(), new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
    }

    public boolean applyChanges() {
        // The constraint is fetched again at call time, so the change goes to whatever constraint
        // the generator holds then. The method always returns true.
        generator.getLayoutConstraint().setExtend(horizontalBox.isSelected(), verticalBox.isSelected());
        return true;
    }
}
