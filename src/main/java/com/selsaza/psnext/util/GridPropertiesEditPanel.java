/*
 * Edits the spreadsheet style of a MutableGridStyleProvider. A style sheet chooser sits above a
 * grid display options panel, and both are seeded from the provider. Nothing is written back until
 * apply, which stores the chosen sheet and then the options on the provider.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.StyleSheetChooserPanel;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;
import com.selsaza.psnext.spreadsheet.GridDisplayOptionsPanel;
import com.selsaza.psnext.spreadsheet.MutableGridStyleProvider;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;

public class GridPropertiesEditPanel
    extends ExtJPanel implements EditPanel
{
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("util.DefaultWithGridPreferenceItem");
    
    
    public StyleSheetChooserPanel styleSheetChooser;
    public GridDisplayOptionsPanel displayOptionsPanel;
    public MutableGridStyleProvider styleProvider;
    
    public GridPropertiesEditPanel(MutableGridStyleProvider styleProvider) {
        
        this.setLayout(new ExtGridBagLayout());
        
        this.styleProvider=styleProvider;
        
        // The provider's style sheet: a grid preference item keeps it, other providers give it as
        // their base style when they have one.
        Object baseStyle = styleProvider instanceof DefaultWithGridPreferenceItem
                ? ((DefaultWithGridPreferenceItem) styleProvider).getStyleSheet() : styleProvider.getBaseStyle();
        // A base style that is not a StyleSheet, including null, leaves the chooser without an
        // initial sheet.
        styleSheetChooser = new StyleSheetChooserPanel(Util.getSandbox(), baseStyle instanceof StyleSheet ? (StyleSheet) baseStyle : null);
        displayOptionsPanel = new GridDisplayOptionsPanel( styleProvider.getDefaultOptions() );
  
        this.add(styleSheetChooser
                , new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,GridBagConstraints.WEST,
                       GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
        
        
        this.add(displayOptionsPanel
                , new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,GridBagConstraints.WEST,
                       GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));

        // An empty label in column 1 takes all the spare weight, so the two real panels stay
        // packed at their preferred sizes in the top-left.
        this.add(new JLabel()
                , new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,GridBagConstraints.WEST,
                       GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

    }
    
    public ResourceBundle getResourceBundle() {
        return bundle;
    }
    
    public String getTitle() {
        // Returns the same fixed string every time; it is not looked up in bundle here.
        return "Spreadsheet_Style";
    }
    
    public void apply() {

        // The sheet and the options go to the provider as two separate calls, the sheet first.
        styleProvider.setStyleSheet(styleSheetChooser.getSelectedSheet());
        GridDisplayOptions options = displayOptionsPanel.getOptions();

        // Options equal to the defaults are passed to the provider as null rather than as an
        // options object.
        if (options.isDefault()) {
        	options = null;
        }
        
        styleProvider.setDisplayOptions(options);
    }
    
      

}
