/*
 * Provides a modal dialog for choosing what a column displays. In one mode it shows a single field
 * coloured through a filtered colour list. In the other mode it shows a graph built from a list of
 * field drawers. The constructor inspects the incoming object, prepares working copies for both
 * modes, and builds the radio buttons, the field combo, the colour panel and two tabs that share
 * one Pref wrapper over the drawer list. Pressing OK runs apply() on the colour panel, the graph
 * panel and the option panel, sets the confirmed flag, and closes the dialog. Callers then check
 * getFieldData() and read getResult(), which builds a result for whichever mode is selected.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.FilteredColorList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.graph.BarStylePanel;
import com.selsaza.psnext.graph.DefaultFieldDrawer;
import com.selsaza.psnext.graph.FieldDrawer;
import com.selsaza.psnext.graph.FieldDrawerGrid;
import com.selsaza.psnext.graph.FieldDrawerList;
import com.selsaza.psnext.graph.FieldDrawerPanel;
import com.selsaza.psnext.graph.FormatFieldDrawerList;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class DefaultFieldDrawerDialog extends ExtJDialog implements ActionListener {
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.DefaultFieldDrawerDialog");
	
	private JPanel contentPanel = new JPanel();
	private ButtonGroup modeGroup = new ButtonGroup();
	private ExtJRadioButton fieldRadio;
	private ExtJComboBox fieldCombo;
	private FilteredColorsPanel colorsPanel;
	private ExtJRadioButton graphRadio;
	private ExtJTabbedPane tabs = new ExtJTabbedPane();
	private JPanel buttonPanel = new JPanel();
	private ExtJButton okButton = new ExtJButton(resourceBundle, "OKBtn");
	private ExtJButton cancelButton = new ExtJButton(resourceBundle, "CancelBtn");
	private ExtJButton helpButton = new ExtJButton(resourceBundle, "Help");
	
	/**
	 * Set only when OK is pressed, so Cancel or closing the window leaves it false.
	 */
	private boolean confirmed = false;
	public Sandbox sandbox;
	public FieldListProvider[] providers;
	/**
	 * Working font for graph mode. The option panel reads it when built and writes it back in
	 * apply(); getResult() stamps it onto the drawer list.
	 */
	public Font font;
	
	private GraphPanel graphPanel;
	private OptionPanel optionPanel;
    private FilteredColorList filteredColors;
    private FormatFieldDrawerList drawerList;
	
	public DefaultFieldDrawerDialog(Sandbox sb, FieldListProvider[] providers, Object obj) {
		super(Client.getMainFrame(), resourceBundle, "FieldTitle", true);
		this.sandbox = sb;
		this.providers = providers;

		Field field = null;
		FieldListProvider provider = null;
		
		fieldRadio = new ExtJRadioButton(resourceBundle, "FieldBtn");
		// The radio matching the incoming object's type is preselected. For an object of any other
		// type, neither radio is selected.
		fieldRadio.setSelected(obj instanceof FilteredColorField);
		if(obj instanceof FilteredColorField) {
			field = ((FilteredColorField)obj).getField();
			provider = sb.getFieldListProvider(field.getProviderId());
			// Field mode: the combo lists the fields of the provider that owns the current field,
			// and the current field is selected.
			fieldCombo = new ExtJComboBox(new IteratorListModel(provider.getFields(8203)));
			fieldCombo.setSelectedItem(field);
            // The colour list is cloned so that the dialog edits a working copy.
            filteredColors = (FilteredColorList)((FilteredColorField)obj).getColorList().clone();
            // A starter drawer list, holding one red solid bar for the same field in its default
            // format, gives the graph tab content if the user switches modes.
            drawerList = new FormatFieldDrawerList();
            drawerList.add(new DefaultFieldDrawer(field, new BarDrawer.Solid(Color.RED, null)));
            drawerList.setFormat(field.getDefaultFormat());
            font = drawerList.getFont();
	    } else if(obj instanceof FormatFieldDrawerList) {
            // Graph mode: the provider is found through the graph field built from the list. The
            // combo starts on its first entry.
            provider = sb.getFieldListProvider(((FormatFieldDrawerList)obj).buildGraphField().getProviderId());
            fieldCombo = new ExtJComboBox(new IteratorListModel(provider.getFields(8203)));
            fieldCombo.setSelectedIndex(0);
            // The drawer list is cloned, and an empty colour list is supplied for the field mode.
            drawerList = (FormatFieldDrawerList)((FormatFieldDrawerList)obj).clone();
            font = drawerList.getFont();
            filteredColors = new FilteredColorList();
	    } else {
	    	// For any other object, the combo is empty and no colour list is given to the colour
	    	// panel.
	    	fieldCombo = new ExtJComboBox();
            filteredColors = null;
	    }
        colorsPanel = new FilteredColorsPanel(sb, filteredColors, provider);
		
        graphRadio = new ExtJRadioButton(resourceBundle, "GraphBtn");
		graphRadio.setSelected(obj instanceof FormatFieldDrawerList);
		
		fieldRadio.setName("rbField");
		fieldCombo.setBundle(resourceBundle, "cbField");
		graphRadio.setName("rbGraph");
		
        // One Pref wraps the drawer list and is shared by both tabs, so edits from the data tab
        // and the options tab land in the same list.
        Pref pref = new Pref(drawerList);
        graphPanel = new GraphPanel(pref);
        optionPanel = new OptionPanel(pref);
        
        tabs.addBundleTab(resourceBundle, "GraphDataTab", graphPanel);
        tabs.addBundleTab(resourceBundle, "OptionsTab", optionPanel);

		modeGroup.add(fieldRadio);
		modeGroup.add(graphRadio);
		
		buttonPanel.setLayout(new GridLayout(1, 3, 12, 0));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(helpButton);

		contentPanel.setLayout(new ExtGridBagLayout());
		contentPanel.add(fieldRadio, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));
		contentPanel.add(fieldCombo, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 24, 6, 6), 0, 0));
		contentPanel.add(colorsPanel, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 24, 6, 6), 0, 0));
		contentPanel.add(graphRadio, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));
		contentPanel.add(tabs, new GridBagConstraints(0, 4, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 24, 6, 6), 0, 0));
		contentPanel.add(buttonPanel, new GridBagConstraints(0, 5, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(contentPanel, BorderLayout.CENTER);

		// Sets the initial enabled state from the preselected radio before packing.
		updateEnabledState();
		
		pack();
		
		// Listeners are attached after construction is complete. The two radios share the same
		// handler, which falls through to updateEnabledState.
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
		fieldRadio.addActionListener(this);
		graphRadio.addActionListener(this);
	}
    
    private void updateEnabledState() {
        // Only the controls of the selected mode are enabled. The field combo and colour panel
        // follow the field radio, and both graph tabs follow the graph radio.
        fieldCombo.setEnabled(fieldRadio.isSelected());
        Util.setEnabledRecursively(fieldRadio.isSelected(),colorsPanel);
        graphPanel.setEnabled(graphRadio.isSelected());
        Util.setEnabledRecursively(graphRadio.isSelected(),optionPanel);
    }

	public boolean getFieldData() {
		// True only if the dialog was closed with OK.
		return confirmed;
	}
    
	public Object getResult() {
		// Field mode wraps the chosen field in a new FilteredColorField, together with the same
		// colour list instance that was handed to the colour panel.
		if(fieldRadio.isSelected()) {
            FilteredColorField ffc = new FilteredColorField((Field)fieldCombo.getSelectedItem());
            ffc.setColorList(filteredColors);
            return ffc;
		} else if(graphRadio.isSelected()) {
            // Graph mode returns the drawer list held by the shared Pref, stamped with the font
            // that the options tab applied.
            FormatFieldDrawerList list = (FormatFieldDrawerList)graphPanel.getPref().getDrawers();
            list.setFont(font);
            return list;
		}
		
		// Reached when neither radio is selected.
		return null;
	}
    
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == okButton) {
            // The three apply calls must run before confirmed is set and the dialog is disposed,
            // because getResult() reads the state they write, including the font.
            colorsPanel.apply();
            graphPanel.apply();
            optionPanel.apply();
            confirmed = true;
            this.dispose();
		} else if(e.getSource() == cancelButton) {
			this.dispose();
		} else if(e.getSource() == helpButton) {
			openHelp("dlgField");
		} else {
			// Any other source is one of the two radios.
			updateEnabledState();
		}
	}
	
	/**
	 * A drawer editor over the shared Pref whose grid uses the dialog's providers. Its extra
	 * control is hidden.
	 */
	class GraphPanel extends FieldDrawerPanel {	    
	    public GraphPanel(FieldDrawerPanel.Pref pref) {
	        super(pref, new DefaultFieldDrawerGrid(pref.getDrawers(), providers));
	        extraControl.setVisible(false);
	    }
	    
	    /**
	     * New drawers start with no field and a red solid bar.
	     */
	    public FieldDrawer createDrawer() {
	        return new DefaultFieldDrawer(null, new BarDrawer.Solid(Color.RED, null));
	    }
	    
	    /**
	     * Overridden so that enabling or disabling also reaches every child control.
	     */
	    public void setEnabled(boolean v) {
	        Util.setEnabledRecursively(v,this);
	    }
	}	
    
    class DefaultFieldDrawerGrid extends FieldDrawerGrid {
		/**
		 * Column objects in display order. A category column comes first only when there is more
		 * than one provider.
		 */
		public ArrayList columns = new ArrayList();
        
		public DefaultFieldDrawerGrid(FieldDrawerList drawers, FieldListProvider[] providers) {
			super(drawers);            
			if(providers.length > 1) {
				// With one provider, the columns are Field and Style (two). With several
				// providers, they are Category, Field and Style (three).
				columns.add(new CategoryColumn(providers, "fldOther.dlgFilter.Category"));
			}
			columns.add(new FieldColumn(sandbox, providers, "fldOther.dlgFilter.Field"));
			columns.add(new StyleColumn("fldOther.dlgFilter.Style"));
			GridColumnModel columnModel = getGridColumnModel();
			// Fixes the first two columns at 120 pixels each; with a single provider those are
			// Field and Style.
			columnModel.setColumnWidth(0, 120);
			columnModel.setColumnWidth(1, 120);
			setVisibleColumnCount(3);
            setPreferredRowCount(4);
		}

		public ColumnObject getColumnObject(int pos) {
			ColumnObject result = null;
			// Positions at or beyond the number of columns yield null.
			if(pos < columns.size()) {
				result = (ColumnObject)columns.get(pos);
			}
			return result;
		}

		public int getNumColumns() {
			return columns.size();
		}

		public Object createRowObject() {
            // Rows added in the grid use the same default as createDrawer: no field and a red
            // solid bar.
            return new DefaultFieldDrawer(null, new BarDrawer.Solid(Color.RED, null));
		}
	}
    
	/**
	 * The options tab, which combines a font chooser seeded from the dialog's font with the bar
	 * style settings stored through the shared Pref.
	 */
	class OptionPanel extends JPanel {
		private BarStylePanel barStylePanel;
        private FontPanel fontPanel;
        
        public OptionPanel(BarStylePanel.Pref pref) {
            setLayout(new ExtGridBagLayout());
            barStylePanel = new BarStylePanel(pref);
            fontPanel = new FontPanel(font, false);
            fontPanel.setBorderTitle(resourceBundle, "FontBorder");
            add(fontPanel, new GridBagConstraints(0,0,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(6,6,0,6),0,0));
            add(barStylePanel, new GridBagConstraints(0,1,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(6,6,6,6),0,0));
        }
        
		public void apply() {
            // Writes the chosen font back to the dialog, where getResult() picks it up.
            font = fontPanel.getCurrentFont();
            barStylePanel.save();
		}
	}
    
    /**
     * Adapts the drawer list to both panel preference interfaces. The scaled setting maps to the
     * list's index axis and the style maps to its precision. Cumulative is always reported false,
     * and attempts to set it are ignored.
     */
    static class Pref implements FieldDrawerPanel.Pref, BarStylePanel.Pref {
        private FormatFieldDrawerList drawerList;
        
        public Pref(FormatFieldDrawerList drawerList) {
            this.drawerList = drawerList;
        }
        
        public FieldDrawerList getDrawers() {
            return drawerList;
        }
        
        public void setFormat(FieldFormat format) {
            this.drawerList.setFormat(format);
        }
        
        public FieldFormat getFormat() {
            return this.drawerList.getFormat();
        }
        
        public boolean isCumulative() {
            return false;
        }
        
        public boolean isScaled() {
            return this.drawerList.isIndexAxis();
        }

        public void setCumulative(boolean value) {}

        public void setScaled(boolean value) {
            this.drawerList.setIndexAxis(value);
        }

        public int getStyle() {
            return this.drawerList.getPrecision();
        }

        public void setStyle(int value) {
            this.drawerList.setPrecision(value);
        }
        
    }
}
