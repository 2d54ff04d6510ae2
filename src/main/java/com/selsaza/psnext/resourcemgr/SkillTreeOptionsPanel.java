/*
 * Builds a sorting panel with a field combo box and an ascending checkbox, seeded from a
 * SkillTreeView.ViewPreference, and writes the choices back into that preference only when
 * applyPreferences is called. The constructor runs initLayout, which creates one SortComponents.
 * The SortComponents constructor fills its controls and adds them to the shared titledPanel, so
 * titledPanel must exist before it runs. Until applyPreferences runs, edits stay in the widgets
 * and the preference is unchanged.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class SkillTreeOptionsPanel extends JPanel {
	/**
	 * One bundle shared by every instance; the "Sorting", "_Skill_" and "_Ascending" keys are
	 * looked up in it.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("resourcemgr.SkillTreeOptionsPanel"); //$NON-NLS-1$
	private SkillTreeView.ViewPreference preference;
    public SortComponents sortComponents;
	/**
	 * Created as a field initializer, so it already exists when initLayout builds SortComponents,
	 * whose constructor adds its widgets into this panel.
	 */
	private ExtJTitledPanel titledPanel = new ExtJTitledPanel();
	
	public static final long serialVersionUID = -6984791137471732401L;

	public SkillTreeOptionsPanel(SkillTreeView.ViewPreference pref) {
		preference = pref;
		initLayout();
	}
	
	/**
	 * The cast holds because the combo's model is built from the provider's field iterator, so its
	 * items are Field objects; a null selection is passed on unchanged.
	 */
	public void applyPreferences() {
		preference.setField((Field) sortComponents.combo.getSelectedItem());
		preference.setAscending(sortComponents.ascendingBox.isSelected());
	}

	private void initLayout() {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
	    titledPanel.setLayout(new ExtGridBagLayout());
		titledPanel.setLocalizedTitle(resourceBundle, "Sorting"); //$NON-NLS-1$
		
		// Row index 2 puts the label, combo and checkbox on grid row 2 of titledPanel; the combo
		// lists fields of the sandbox's sample skill and starts on the preference's current field
		// and direction.
		sortComponents = new SortComponents(Util.getSandbox().getSampleSkill(), preference.getField(), preference.getAscending(), 2);
		sortComponents.label.setLocalizedText(resourceBundle, "_Skill_"); //$NON-NLS-1$
		sortComponents.combo.setName("cbSkill");
		sortComponents.label.setLabelFor(sortComponents.combo);
		sortComponents.ascendingBox.setLocalizedLabel(resourceBundle, "_Ascending"); //$NON-NLS-1$
		
		// NORTH keeps the titled panel at its preferred height at the top instead of stretching it
		// over the whole panel.
		add(titledPanel, BorderLayout.NORTH);
	}
	
	/**
	 * Non-static, because its constructor adds to the enclosing panel's titledPanel.
	 */
	class SortComponents {
		public ExtJLabel label = new ExtJLabel();
		public ExtJComboBox combo = new ExtJComboBox();
		public ExtJCheckBox ascendingBox = new ExtJCheckBox();
		
		public SortComponents(FieldListProvider provider, Field defaultField, boolean ascending, int rowIndex) {
			label.setLabelFor(combo);
			// The combo model wraps the iterator the provider returns for the argument 8203.
			combo.setModel(new IteratorListModel(provider.getFieldIterator(8203)));
			combo.setSelectedItem(defaultField);
			ascendingBox.setSelected(ascending);
			
			titledPanel.add(label, new GridBagConstraints(0, rowIndex, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			titledPanel.add(combo, new GridBagConstraints(1, rowIndex, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
			// Only the checkbox column has weightx 1.0, so it takes all extra width and the label
			// and combo keep their preferred widths.
			titledPanel.add(ascendingBox, new GridBagConstraints(2, rowIndex, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		}
	}
}
