/*
 * Provides a PDF export file type with a localized options dialog whose page size and margin
 * fields are shown in a unit set by a resource bundle. createOptionPanel wraps the caller's
 * properties over the PDF graphics defaults. It then puts a page group (layout and margins) next
 * to the format, preview, background, image and font panels, with a document-info panel below.
 * applyChangedOptions applies edits through the same kind of wrapper and copies them back to the
 * caller's properties only when something changed. The two nested panels store sizes and margins
 * as integers and convert them to and from display values with the shared toTwips factor and
 * DecimalFormat, swapping values for Landscape. They also keep their preset combo boxes in step
 * with the typed numbers.
 */
package com.selsaza.psnext.freehep;

import com.selsaza.psnext.util.DynamicLocalizer;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.FontConstants;
import org.freehep.graphicsio.PageConstants;
import org.freehep.graphicsio.exportchooser.BackgroundPanel;
import org.freehep.graphicsio.exportchooser.FontPanel;
import org.freehep.graphicsio.exportchooser.ImageTypePanel;
import org.freehep.graphicsio.exportchooser.InfoPanel;
import org.freehep.graphicsio.exportchooser.OptionCheckBox;
import org.freehep.graphicsio.exportchooser.OptionComboBox;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsbase.util.UserProperties;

/**
 * Extends PDFExportFileType to provide localized option panel
 *
 */
public class PDFExportFileType extends org.freehep.graphicsio.pdf.PDFExportFileType {
	/**
	 * Declared before the static blocks because static initializers run in textual order, so the
	 * block that reads the digit and unit factor keys finds it already set.
	 */
	public static ResourceBundle res = ExtResourceBundle.forBaseName("freehep.dialogText"); 	
	
	/**
	 * Prefix for the page size, orientation and custom size keys of PageLayoutPanel; it equals the
	 * key createOptionPanel uses for the info and background panels.
	 */
	private static final String rootKey = org.freehep.graphicsio.pdf.PDFGraphics2D.class.getName();
	
	/**
	 * Stored value = display value × toTwips. With a resource factor of 100 it is 7200.0 / 100 =
	 * 72, the same as the fallback; a factor of 0 gives infinity rather than an exception, since
	 * the division is in doubles.
	 */
	public static double toTwips;
	/**
	 * Shared by every field formatter to parse and print values, and to compare fields with
	 * presets at the configured number of fraction digits.
	 */
	public static DecimalFormat df;
	
	/** Names of all known versions */
	public static final String[] versionList;
	
	/** Well known page sizes.*/
	public static final String[] localizedPageSizes;
	static {
		String[] sizeList = PageConstants.getSizeList();						
		// One extra slot holds "Custom", so its index equals the size list length; PageLayoutPanel
		// uses that index to mean a custom size.
		localizedPageSizes = new String[PageConstants.getSizeList().length+1];
		for(int i = 0; i < sizeList.length; i++)
			localizedPageSizes[i] = sizeList[i];
		localizedPageSizes[sizeList.length] = "Custom";
	}
	
	/** Well known page orientations. */
	public static final String[] localizedPageOrientations = PageConstants.getOrientationList();
	
	public static final String[] embedFontAsTypes = FontConstants.getEmbedFontsAsList();
	
	/** Well known page margins.*/		
	public static final String[] pageMarginList;
	
	static {
		versionList = new String[]
		{
			"Acrobat Reader 4.x",
			"Acrobat Reader 5.x",
		};
		// Index 0 is "Custom"; PageMarginPanel treats index 0 as "no preset" and only looks up
		// margins for indexes 1 and up.
		pageMarginList = new String[]{"Custom", "Small", "Medium", "Large"};		
		
		// A missing key or a non-integer value throws out of this block, and the catch falls back
		// to one fraction digit and a factor of 72.
		try{
			df=new DecimalFormat(); 
			df.setMaximumFractionDigits(Integer.parseInt(res.getString("maximumDecimalDigits")));
			toTwips=7200.0/Integer.parseInt(res.getString("unitsPerHundredInchesFactor"));
		} catch (Throwable e) { 
        	//set the values to english values in case obtaining localized values fails
			df.setMaximumFractionDigits(1);  			
			toTwips=72.0;  			
		}					
	}
	      		
	/** Get an instance of a localizer for dynamically translated enumerated values */
    private static final DynamicLocalizer dynamicLocalizer = new DynamicLocalizer(res);

	/**
	 * Both overloads build this package's PDFGraphics2D, not the library class of the same name.
	 */
	public VectorGraphics getGraphics(OutputStream out, Component component) throws IOException
	{
		return new PDFGraphics2D(out, component);
	}
	public VectorGraphics getGraphics(OutputStream out, Dimension dim) throws IOException
	{
		return new PDFGraphics2D(out, dim);
	}
	
	/**
	 * Builds the full panel, then hands it to the shared localizer backed by res to translate its
	 * texts.
	 */
	public JPanel createLocalizedOptionPanel(Properties properties) {
		JPanel panel = createOptionPanel(properties);
		dynamicLocalizer.localize(panel);
		return panel;
	} 
	
	@Override
	public boolean applyChangedOptions(JPanel panel, Properties oldProperties)
	{		
		// The wrapper lets unset keys resolve to the PDF graphics defaults while the panel applies
		// its options.
		UserProperties uproperties=new UserProperties(oldProperties,org.freehep.graphicsio.pdf.PDFGraphics2D.getDefaultProperties());			
		boolean changed=super.applyChangedOptions(panel,uproperties);
		
		// Only after a change is every key the wrapper enumerates put into oldProperties,
		// overwriting earlier values.
		if (changed) {
			Enumeration enumeration = uproperties.keys();
			while(enumeration.hasMoreElements()) {
				Object key = enumeration.nextElement();			
				oldProperties.put(key,uproperties.get(key));
			}					
		}		
		
		return changed;
	}
		
	
	public JPanel createOptionPanel(Properties options)
	{
		UserProperties uproperties=new UserProperties(options,org.freehep.graphicsio.pdf.PDFGraphics2D.getDefaultProperties());
	
		OptionPanel format = new OptionPanel("Format");
		
		OptionComboBox versionComboBox = new OptionComboBox(uproperties, org.freehep.graphicsio.pdf.PDFGraphics2D.VERSION, versionList);
		
		format.add("0 * [5 15 5 15] r", new JLabel("PDF Version"));
		format.add("1 * [5 15 5 15] lw", versionComboBox);
		format.add("0 * * 1 [5 15 5 15] w", new OptionCheckBox(uproperties, org.freehep.graphicsio.pdf.PDFGraphics2D.COMPRESS, "Compress"));
		
		OptionPanel preview = new OptionPanel("Preview");
		
		OptionCheckBox thumbnails = new OptionCheckBox(uproperties, org.freehep.graphicsio.pdf.PDFGraphics2D.THUMBNAILS,
								 "Include Thumbnail");
		thumbnails.setToolTipText("Thumbnails are automatically generated by Acrobat Reader 5");
		
		preview.add("0 * * 1 [5 15 5 15] w", thumbnails);
		
		// Links the thumbnail check box to selection of the first version entry through the combo
		// box's selects mechanism.
		versionComboBox.selects(versionList[0].toString(),thumbnails);
		String key=org.freehep.graphicsio.pdf.PDFGraphics2D.class.getName();
		// Document info fields are stored under the PDF graphics class name, the same prefix as
		// rootKey.
		InfoPanel panel2 = new InfoPanel(uproperties,key, new String[]{ "Author", "Title", "Subject", "Keywords" });
	
		String vectorKey=AbstractVectorGraphicsIO.class.getName();
		
		OptionPanel pageOptionPanel= new OptionPanel();
		// This key reaches PageLayoutPanel as vectorKey and only prefixes its FitToPage option;
		// its size keys come from rootKey.
		pageOptionPanel.add("0 * wt",new PageLayoutPanel(uproperties,key));
		pageOptionPanel.add("0 * wt",new PageMarginPanel(uproperties,key));
		pageOptionPanel.add("0 * wh",new JLabel());
		// Both page panels are built and filled from the properties, but every component inside
		// them is left disabled.
		Util.setEnabledRecursively(false,pageOptionPanel);
		
		OptionPanel optionPanel2=new OptionPanel();
		optionPanel2.add("0 * wt", format);
		optionPanel2.add("0 * wt", preview);  
		optionPanel2.add("0 * wt", new BackgroundPanel(uproperties,key,true));
		optionPanel2.add("0 * wt", new ImageTypePanel(uproperties,key, new String[]{ "Smallest Size", "ZLIB", "JPG" }));
		optionPanel2.add("0 * wt",new FontPanel(uproperties,key,vectorKey));
		optionPanel2.add("0 * wh", new JLabel());
				
		OptionPanel container = new OptionPanel();
		
        
		// Page options go in the left column and format options in the right on the first row; the
		// info panel takes the next row across two columns, and an empty label absorbs leftover
		// height.
		container.add("0 0 [5 5 5 5] wt",pageOptionPanel);		
		container.add("1 0 [5 5 5 5] wt",optionPanel2);
		container.add("0 1 2 1 [5 5 5 5] wt", panel2);
		container.add("0 * wh", new JLabel());

		return container;
	}
	
	/**
	 * Edits the four page margins, stored as integer Insets under key + ".PageMargins" and shown
	 * divided by toTwips, with a preset combo that fills the fields and follows edits.
	 */
	public static class PageMarginPanel extends OptionPanel 
	{
		private String key;
		private String orientationkey;
		private Insets initialMargins;
		private JComboBox pageMarginCombo;
		private JFormattedTextField top;
		private JFormattedTextField left;
		private JFormattedTextField bottom;
		private JFormattedTextField right;
		
		public PageMarginPanel(Properties options, String key)
		{
	          super("Page_Margins");
	          // Margin and orientation keys are built from the constructor argument, unlike
	          // PageLayoutPanel, which uses rootKey.
	          this.key=key+"."+"PageMargins";
	          this.orientationkey=key+"."+"Orientation";
	          UserProperties uproperties=new UserProperties(options);
		
	          // Used only to fill the fields here; applyChangedOptions rereads the stored margins
	          // before comparing.
	          initialMargins=uproperties.getPropertyInsets(this.key);
	          
			pageMarginCombo=new JComboBox<Object>(pageMarginList);     
			add("0 * [5 15 5 15] r", new JLabel("Preset Margins"));
			add("1 * [5 15 5 15] lw", pageMarginCombo);									
			
			add("0 * [5 15 5 15] r", new JLabel("Top"));
			top= new JFormattedTextField(new TextFieldFormatter());
			top.setColumns(10);
			add("1 * [5 15 5 15] lw", top);
			
			add("0 * [5 15 5 15] r", new JLabel("Left"));
			left= new JFormattedTextField(new TextFieldFormatter());
			left.setColumns(10);
			add("1 * [5 15 5 15] lw", left);
			
			
			add("0 * [5 15 5 15] r", new JLabel("Bottom"));
			bottom= new JFormattedTextField(new TextFieldFormatter());
			bottom.setColumns(10);
			add("1 * [5 15 5 15] lw", bottom);
			
			add("0 * [5 15 5 15] r", new JLabel("Right"));
			right= new JFormattedTextField(new TextFieldFormatter());
			right.setColumns(10);
			add("1 * [5 15 5 15] lw", right);
						
			//fill the fields when a preset margin is chosen.			
			pageMarginCombo.addItemListener(new ComboListener());
        
			// isLandscape is true for any orientation other than "Landscape"; then the stored
			// insets fill the fields directly, otherwise they are rotated: top shows left, left
			// shows bottom, bottom shows right, right shows top.
			boolean isLandscape=!uproperties.getProperty(orientationkey).equals("Landscape");
			
			//initialize the fields, values converted from twips.		
			if(isLandscape){    				
				top.setValue(new Double((double)initialMargins.top/toTwips));
				bottom.setValue(new Double((double)initialMargins.bottom/toTwips));
				left.setValue(new Double((double)initialMargins.left/toTwips));
				right.setValue(new Double((double)initialMargins.right/toTwips));
			}else{    				
				//switch margins
				top.setValue(new Double((double)initialMargins.left/toTwips));
				left.setValue(new Double((double)initialMargins.bottom/toTwips));
				bottom.setValue(new Double((double)initialMargins.right/toTwips));
				right.setValue(new Double((double)initialMargins.top/toTwips));    				
			}		    	
			
			// A fresh formatter is used only to run updateCombo, which reads the panel's four
			// fields rather than its own; selecting a matching preset fires ComboListener, which
			// writes the same preset values back.
			new TextFieldFormatter().updateCombo();				
        
		}	
		
		/** Get right in UserProperties Units */
		public int getRightTwips() {
			// Values are rounded to the nearest stored unit when converted back.
			return (int)Math.round(((Number)right.getValue()).doubleValue() * toTwips);
		}
		
		/** Get left in UserProperties Units */
		public int getLeftTwips() {
			// Example: a field showing 0.5 with toTwips 72 gives Math.round(36.0) = 36.
			return (int)Math.round(((Number)left.getValue()).doubleValue() * toTwips);			
		}
		
		/** Get top in UserProperties Units */
		public int getTopTwips() {
			return (int)Math.round(((Number)top.getValue()).doubleValue() * toTwips);			
		}
		
		/** Get bottom in UserProperties Units */
		public int getBottomTwips() {
			return (int)Math.round(((Number)bottom.getValue()).doubleValue() * toTwips);			
		}	
		
		@Override
		public boolean applyChangedOptions(Properties options) 
		{
			boolean changed = false;
			Insets insets;
			
			// Landscape builds Insets(top = right field, left = top field, bottom = left field,
			// right = bottom field), the inverse of the constructor's rotation, so an unedited
			// panel reproduces the stored margins.
			if (options.getProperty(orientationkey).equals("Landscape")) {
				insets=new Insets(getRightTwips(), getTopTwips(), getLeftTwips(), getBottomTwips());
			} else {
				insets=new Insets(getTopTwips(), getLeftTwips(), getBottomTwips(), getRightTwips());
			}			

			// The cast requires options to be a UserProperties; the stored margins are reread so
			// the property is written only when the computed insets differ from the current value.
			initialMargins=((UserProperties) options).getPropertyInsets(this.key);
			if (!insets.equals(initialMargins)) {
				UserProperties.setProperty(options, key, insets);
				changed = true;
			}
			return changed;
		}
		
		/**
		 * Index 0 ("Custom") leaves the fields as typed; any other preset writes its margins
		 * divided by toTwips, without the Landscape rotation used at construction. ItemListener
		 * fires for both deselection and selection, and writing the same values twice is harmless.
		 */
		private class ComboListener implements ItemListener {
			public void itemStateChanged(ItemEvent e) {
				//calculate insets
				int selectedIndex=pageMarginCombo.getSelectedIndex();
				if(selectedIndex!=0){				
					Insets insets=PageConstants.getMargins(pageMarginList[selectedIndex]);		    			     			
					top.setValue(new Double((double)insets.top/toTwips));
					bottom.setValue(new Double((double)insets.bottom/toTwips));
					left.setValue(new Double((double)insets.left/toTwips));
					right.setValue(new Double((double)insets.right/toTwips));
				}			
			}
		}
		
		/**
		 * Parses and prints field text with df and resyncs the preset combo after each parse;
		 * field is set by install and cleared by uninstall.
		 */
		private class TextFieldFormatter extends JFormattedTextField.AbstractFormatter{
			public JFormattedTextField field;

			public void install(JFormattedTextField tf) {
				super.install(tf);
				field=tf;
			}

			public void uninstall() {
				field=null;
			}				
	    
			public Object stringToValue(String text) throws ParseException 
			{
				Object returnval;
				try {
					// A NumberFormatException keeps the field's current value; a ParseException
					// from df propagates to the caller.
					returnval=df.parse(text);
				} catch (NumberFormatException e) {
					returnval=field.getValue();
				}					
				
				// The field gets the value before updateCombo so the combo is matched against the
				// newly typed number.
				field.setValue(returnval);
        
				updateCombo();
				return returnval;
			}    
			
			public void updateCombo(){
				// Starts at 1 to skip "Custom" and selects the first preset whose four margins
				// print the same as the fields; comparing df strings means, with one digit, 0.54
				// and 0.5 both print "0.5" and match.
				for (int i=1; i<pageMarginList.length; i++)
				{
					Insets insets=PageConstants.getMargins(pageMarginList[i]);		
					if(df.format(top.getValue()).equals(df.format(insets.top/toTwips))
							&&df.format(bottom.getValue()).equals(df.format(insets.bottom/toTwips))
							&&df.format(left.getValue()).equals(df.format(insets.left/toTwips))
							&&df.format(right.getValue()).equals(df.format(insets.right/toTwips))){
					
						// Selecting only when the index differs avoids firing ComboListener again
						// for no change.
						if(pageMarginCombo.getSelectedIndex()!=i)
							pageMarginCombo.setSelectedIndex(i);
						return;
					}
				}		
				//select custom
				if(pageMarginCombo.getSelectedIndex()!=0)
					pageMarginCombo.setSelectedIndex(0);
			}
      
			public String valueToString(Object value) throws ParseException 
			{
				// A null value displays as "0".
				if (value==null)
					return "0";
				else
					return df.format(value);
			}
		}			
    }
	
	/*
	 * The panel refreshes the page width and height in the field when the page size combo box is changed.
	 */
	public static class PageLayoutPanel extends OptionPanel 
	{
		/**
		 * Stays null until the constructor creates it; updateCombo checks for null before using
		 * the combos.
		 */
		private OptionComboBox pageSizeCombo = null;
		private OptionComboBox pageOrientationCombo = null;
		private String key;
		private String sizekey;
		private String orientationkey;
		private JFormattedTextField width;
		private JFormattedTextField height;
		
		public Properties options;
		/**
		 * The orientation the width and height fields currently reflect; ComboListener compares it
		 * with the new selection to decide whether to swap a custom size.
		 */
		public String lastTime;
		
		public PageLayoutPanel(Properties options, String vectorKey)
		{
        	super("Page_Layout");
        	this.options=options;
        	        	        	        	        	        	        	
        	// All three keys come from rootKey, not from the constructor argument.
        	this.key=rootKey+".CustomPageSize";        
        	this.sizekey=rootKey+"."+"PageSize";
        	this.orientationkey=rootKey+"."+"Orientation";        	       		                	      
        	
			pageSizeCombo = new OptionComboBox(options, sizekey, localizedPageSizes);
        	// Preselects "Custom", the last entry, before any listener is attached, so this does
        	// not rewrite the fields.
        	pageSizeCombo.setSelectedIndex(PageConstants.getSizeList().length);			        	        		        		                
        	add("0 * [5 15 5 15] r", new JLabel("Size:"));
        	add("1 * [5 15 5 15] lw", pageSizeCombo);            
			
        	pageOrientationCombo = new OptionComboBox(options, orientationkey, localizedPageOrientations);        
        	add("0 * [5 15 5 15] r", new JLabel("Orientation:"));
        	add("1 * [5 15 5 15] lw", pageOrientationCombo);          	
        		            	            		            		            	   		          
        	add("0 * [5 15 5 15] r", new JLabel("Width:"));        	        	
        	width=new JFormattedTextField(new TextFieldFormatter());
			width.setColumns(10);
    		add("1 * [5 15 5 15] lw", width);
        	
			add("0 * [5 15 5 15] r", new JLabel("Height:"));
			height=new JFormattedTextField(new TextFieldFormatter());
			height.setColumns(10);
    		add("1 * [5 15 5 15] lw", height);
    		      		
    		
    		// A stored custom size wins; otherwise the size named by the size property is looked
    		// up. The cast requires a UserProperties.
    		Dimension dim=((UserProperties)options).getPropertyDimension(key);
    		if(dim==null) {
    			dim=PageConstants.getSize(options.getProperty(sizekey));
    		}
    		
    		lastTime=options.getProperty(orientationkey);        		        	        	       				
			
	    												
			// In Landscape the stored width is shown as height and vice versa; stored 612 × 792
			// with toTwips 72 shows width 11 and height 8.5.
			if(lastTime.equals("Landscape")){
				height.setValue(new Double((double)dim.width/toTwips));
				width.setValue(new Double((double)dim.height/toTwips));        		
			}else{
				width.setValue(new Double((double)dim.width/toTwips));
				height.setValue(new Double((double)dim.height/toTwips));				   									        		
			}   																	
			
			// Listeners are attached only after the fields hold values, since the listener reads
			// them through the twips getters.
			pageSizeCombo.addItemListener(new ComboListener());
        	
			pageOrientationCombo.addItemListener(new ComboListener());

			// Stored under the constructor argument plus ".FitToPage".
			OptionCheckBox fitToPageCheckBox = new OptionCheckBox(options,vectorKey+"."+"FitToPage", "Fit to Page");
			add("0 * * 1 [5 15 5 15] w", fitToPageCheckBox);

		}
		
		/** Get Height Value in UserProperties Units */
		public int getHeightTwips() {
			return (int)Math.round(((Number)height.getValue()).doubleValue() * toTwips);
		}
		
		/** Get Width Value in UserProperties Units */
		public int getWidthTwips() {
			return (int)Math.round(((Number)width.getValue()).doubleValue() * toTwips);
		}

		@Override
		public boolean applyChangedOptions(Properties options) {
			// The superclass result is kept and set to true if the custom size below also changes.
			boolean fitTo = super.applyChangedOptions(options);			
			
			Dimension dim;
			
			// Landscape stores height as width, the inverse of the constructor's swap.
			if(options.getProperty(orientationkey).equals("Landscape")){                        
				dim=new Dimension(getHeightTwips(), getWidthTwips());
			}else{
				dim=new Dimension(getWidthTwips(), getHeightTwips());
			}
			
			// The custom size is written only when it differs from the stored one; a missing
			// stored size compares unequal, so it is written.
			if (!dim.equals(((UserProperties) options).getPropertyDimension(key))) {
				UserProperties.setProperty(options, key, dim);
				fitTo=true;
			}			
			return fitTo;
		}
		
		/**
		 * Same parse and print rules as the margin formatter, but resyncs the page size combo.
		 */
		private class TextFieldFormatter extends JFormattedTextField.AbstractFormatter{
			public JFormattedTextField field;

			public void install(JFormattedTextField tf) {
				super.install(tf);
				field=tf;
			}

			public void uninstall() {
				field=null;
			}
	    
			public Object stringToValue(String text) throws ParseException 
			{
				Object returnval;
				try {
					returnval=df.parse(text);
				} catch (NumberFormatException e) {
					returnval=field.getValue();
				}					
        
				field.setValue(returnval);
				updateCombo();
				
				return returnval;
			}    
			
			/**
			 * Tries each named size in the selected orientation and selects the first whose width
			 * and height print the same as the fields; with no match it selects the "Custom"
			 * index, the size list length.
			 */
			private void updateCombo(){
				if(pageSizeCombo!=null){
					String selectedOrientation=pageOrientationCombo.getSelectedItem().toString();
					// All sizes from index 0 to the size list length minus one are tried against
					// the fields; if none matches, the combo goes to "Custom".
					for (int i=0; i<PageConstants.getSizeList().length; i++)
					{
						Dimension dim=PageConstants.getSize(PageConstants.getSizeList()[i], selectedOrientation);		
						if(df.format(width.getValue()).equals(df.format(dim.width/toTwips))
								&&df.format(height.getValue()).equals(df.format(dim.height/toTwips))){
						
							// Setting only a different index avoids firing ComboListener again
							// without need.
							if(pageSizeCombo.getSelectedIndex()!=i)
								pageSizeCombo.setSelectedIndex(i);
							return;
						}
					}		
					//select custom
					if(pageSizeCombo.getSelectedIndex()!=PageConstants.getSizeList().length)
						pageSizeCombo.setSelectedIndex(PageConstants.getSizeList().length);					
				}
			}
      
			public String valueToString(Object value) throws ParseException {
							
				// A null value displays as "0".
				if (value==null)
					return "0";
				else
					return df.format(value);
				
			}
		}
      
		/**
		 * Handles changes of both size and orientation: a named size rewrites the fields, while a
		 * size with no dimensions keeps the typed values and only swaps them when the orientation
		 * changes.
		 */
		private class ComboListener implements ItemListener {
			public void itemStateChanged(ItemEvent e) {
				String selectedOrientation=pageOrientationCombo.getSelectedItem().toString();
				Dimension dim=PageConstants.getSize(pageSizeCombo.getSelectedItem().toString());
				if(dim!=null){
					lastTime=selectedOrientation; 
					if(lastTime.equals("Landscape")){
						// Comparing rounded twips first avoids rewriting a field that already
						// shows this size.
						if(getHeightTwips()!=dim.width){
							height.setValue(new Double((double)dim.width/toTwips));
						}
						if(getWidthTwips()!=dim.height){
							width.setValue(new Double((double)dim.height/toTwips));
						}
					}else{
						if(getWidthTwips()!=dim.width){
							width.setValue(new Double((double)dim.width/toTwips));
						}
						if(getHeightTwips()!=dim.height){
							height.setValue(new Double((double)dim.height/toTwips));
						}					
					}	        			     			
				}else{					
					// Example: with "Custom", fields 8.5 × 11 and lastTime Portrait, choosing
					// Landscape gives width 11 and height 8.5; lastTime is updated, so the second
					// event of the same change does nothing.
					if(!selectedOrientation.equals(lastTime)){
						//swap fields
						if(!width.getValue().equals(height.getValue())){
							Object temp=width.getValue();
							width.setValue(height.getValue());
							height.setValue(temp);				        	
						}            			        	
						//use present page orientation
						lastTime=selectedOrientation;
					}	        		        	
				}	     			
			}
		}
    }	

}
