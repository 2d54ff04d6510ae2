package com.selsaza.psnext.framework;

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

/**
 * This class is the options panel used by the OrgTreeView class.
 */
public class OrgTreeOptionsPanel extends JPanel {

	/** Serial version for object serialization. */
	public static final long serialVersionUID= -6984791137471732401L;

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.OrgTreeOptionsPanel");

	private OrgTreeView.ViewPreference viewPreference;

	/** Panel for arranging UI elements. */
	private ExtJTitledPanel titledPanel= new ExtJTitledPanel();

	class SortComponents {
		public ExtJLabel label= new ExtJLabel();
		public ExtJComboBox comboBox= new ExtJComboBox();
		public ExtJCheckBox checkBox= new ExtJCheckBox();

		/**
		 * Constructor for initializing the UI elements of the sort panel.
		 *
		 * @param fieldProvider The field list provider for populating the combo box
		 * @param defaultField  The field chosen to start with
		 * @param ascSelected   Initial state of the ascending checkbox
		 * @param rowIndex      Position of UI elements in grid layout
		 */
		public SortComponents( FieldListProvider fieldProvider, Field defaultField, boolean ascSelected, int rowIndex)
		{
			label.setLabelFor( comboBox );
			comboBox.setModel(new IteratorListModel( fieldProvider.getFieldIterator(8203)));
			// Initialize values.
			comboBox.setSelectedItem( defaultField);
			checkBox.setSelected( ascSelected );

			// Add the components to the panel.
			titledPanel.add( label,
					new GridBagConstraints( 0, rowIndex,
						1, 1,
						0,0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets( 6, 6, 6, 6),
						0, 0
						)
					);
			titledPanel.add( comboBox,
					new GridBagConstraints(1, rowIndex,
						1, 1,
						0,0,
						GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL,
						new Insets( 6, 6, 6, 6),
						0, 0
						)
					);
			titledPanel.add( checkBox,
					new GridBagConstraints(2, rowIndex,
						1, 1,
						1.0,0,
						GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL,
						new Insets( 6, 6, 6, 6),
						0, 0
						)
					);
		}
	}

	/** UI components for the sort panel. */
	public SortComponents sortComponents;

	/**
	 * Constructor for the panel.
	 *
	 * @param viewPreference The view preference to update.
	 */
	public OrgTreeOptionsPanel( OrgTreeView.ViewPreference viewPreference )
	{
		this.viewPreference= viewPreference;
		initLayout();
	}

	/**
	 * Apply the preferences for what the user has selected for the sort field and sort
	 * order.
	 */
	public void applyPreferences() {

		// Apply the changes back to the view-preference.
		this.viewPreference.setField( (Field)sortComponents.comboBox.getSelectedItem() );
		this.viewPreference.setFieldVisible( sortComponents.checkBox.isSelected() );
	}

	/**
	 * Initializes the layout of the panel.
	 */
	private void initLayout() {

		this.setLayout(new BorderLayout());	// use the full panel
		this.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));	// padding the entire contents of the panel

		// titledPanel
		titledPanel.setLayout(new ExtGridBagLayout());
		titledPanel.setCompoundTitle(bundle, "Sorting");

			// Sorting portion.
			sortComponents= new SortComponents(
					Util.getClientContext().getFieldListProvider(),	// field list provider
					this.viewPreference.getField(),	// default field
					this.viewPreference.isFieldVisible(),	// default ascending order boolean
					0 /* first row */ );

			sortComponents.label.setBundleText(bundle, "Organizations_");
			sortComponents.comboBox.setName("cbOrgSort");
			sortComponents.label.setLabelFor(sortComponents.comboBox);

			sortComponents.checkBox.setTextFromBundle( bundle, "Ascending1");
			sortComponents.checkBox.setName("chkOrgSortAscending");


		add(titledPanel, BorderLayout.NORTH);

	}

} // OrgTreeOptionsPanel
