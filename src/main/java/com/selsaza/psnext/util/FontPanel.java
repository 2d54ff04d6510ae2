/*
 * Lets the user pick a font family, size, bold and italic through two combo boxes and two toggle
 * buttons. The constructor copies the start font into the family, size, bold and italic fields,
 * fills the combos and selects the matching entries. It attaches the combo listeners only
 * afterwards, so those first selections do not reach the handlers. Each handler updates one field
 * and calls updateFont, which rebuilds a Font from all four fields and, if it differs from the
 * stored one, stores it and fires a "font" property change through the panel's own change support.
 * setSelectedFont pushes a font back into both the fields and the controls.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.images.ImageUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;

/**
 * FontPanel is a simple widget for selecting a Font.
 * 
 */
public class FontPanel extends ExtJTitledPanel
{
    public static final long serialVersionUID = -5185950231252188209L;

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("util.FontPanel");
    

    class FontControlSet
    {

	}
	private Font font;
	private String family;
	private int size;
	private boolean bold;
	private boolean italic;
	/**
	 * Created lazily by getChangeSupport; listeners registered through addPropertyChangeListener
	 * live here, apart from the Component's own listener list.
	 */
	private PropertyChangeSupport changeSupport;
	
    public ExtJComboBox faceCombo = new ExtJComboBox();
    private ExtJComboBox sizeCombo = new ExtJComboBox();
    private ExtJToggleButton boldToggle = new ExtJToggleButton();
    private ExtJToggleButton italicToggle = new ExtJToggleButton();

    private ExtGridBagLayout layout = new ExtGridBagLayout();
    private ExtJLabel faceLabel = new ExtJLabel();
    private ExtJLabel sizeLabel = new ExtJLabel();
	/**
	 * Construct this panel with a default font.
	 */
	public FontPanel()
	{
		this(new Font("SansSerif", Font.PLAIN, 12));
	}
	
	/**
	 * Construct this font panel with the specified font.
	 */
	public FontPanel(Font startFont)
	{
	    this(startFont,true);
	}
	
	/**
	 * Read by layoutControls to decide whether the Font and Size labels are added. Field
	 * initialisers run before the constructor body, so the value assigned in the two-argument
	 * constructor replaces this default before layoutControls reads it.
	 */
	public boolean showLabels=true;
	
	/**
	 * Creates the support on first use, so every caller, including addPropertyChangeListener, gets
	 * the same instance no matter which call comes first.
	 */
	public PropertyChangeSupport getChangeSupport()
	{
	    if (changeSupport == null)
		{
	        changeSupport = new PropertyChangeSupport(this);   
		}
		return changeSupport;
	}
	
	/**
	 * Construct this font panel with the specified font.
	 */
	public FontPanel(Font startFont, boolean showLabels)
	{
	    this.showLabels = showLabels;
	    
        // The font field keeps the caller's value, even null; the SansSerif 12 fallback below only
        // seeds the size, style and family fields and the controls, so getCurrentFont returns that
        // null until a first change.
        font = startFont;
        
        if (startFont == null)
        {
            startFont = new Font("SansSerif", Font.PLAIN, 12);
        }
        
        size = startFont.getSize();
        bold = startFont.isBold();
        italic = startFont.isItalic();
		
        changeSupport = getChangeSupport(); // make sure its initialized
        
        // The listener is attached after setSelectedItem, so the initial selection does not call
        // onFaceChanged.
        populateFontFaces(faceCombo);
        family = startFont.getFamily();
        faceCombo.setSelectedItem(family);
        faceCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) { onFaceChanged(e); }
            }
        );
        faceCombo.setName("cbFontFace");
        
        populateFontSizes(sizeCombo);
        // The model holds Integer objects, so the size is wrapped before selecting it; as with the
        // face combo, the listener comes after this first selection.
        sizeCombo.setSelectedItem(new Integer(size));
        sizeCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) { onSizeChanged(e); }
            }
        );
        sizeCombo.setName("cbFontSize");
        
        layoutControls();
        
        // The bold and italic fields already hold these values, so the toggles only need to
        // display them.
        boldToggle.setSelected(startFont.isBold());
        italicToggle.setSelected(startFont.isItalic());
	}

	
	/**
	 * Assigns all four fields before touching the combos, so if a combo's action listener runs
	 * during setSelectedItem, updateFont builds from the new values instead of a mix of old and
	 * new. A null argument fails at getSize.
	 */
	public void setSelectedFont(Font newFont) {
	    font = newFont;
        size = font.getSize();
        bold = font.isBold();
        italic = font.isItalic();
          
        family = font.getFamily();
        faceCombo.setSelectedItem(family);
        sizeCombo.setSelectedItem(new Integer(size));
        boldToggle.setSelected(font.isBold());
        italicToggle.setSelected(font.isItalic());
	}
	
	/**
	 * Layout control sets for display.
	 */
	public void layoutControls()
	{
        faceCombo.setBundle(bundle,"cbFontFace");
        sizeCombo.setBundle(bundle,"cbFontSize");

		// Install layout
		this.setLayout(layout);
    
    
        boldToggle.setMargin(new Insets(0,0,0,0));
        // Clicks on the toggle reach onBoldChanged through this action, which bindAction attaches
        // to the button; the italic toggle below is wired the same way.
        ExtAction boldAction=new ExtAction(bundle,"","Bold_Tip",ImageUtil.loadIcon("i18bold.png"))
            {
                public void actionPerformed( ActionEvent actionEvent)
                {
                    onBoldChanged( actionEvent);
                }
            };
        boldAction.setPrimaryText("tbactionFontBold");
        
        boldToggle.bindAction(boldAction);
    
        italicToggle.setMargin(new Insets(0,0,0,0));
        ExtAction italicAction=new ExtAction(bundle,"","Italic_Tip",ImageUtil.loadIcon("i18italic.png"))
            {
                public void actionPerformed( ActionEvent actionEvent)
                {
                    onItalicChanged( actionEvent);
                }
            };
        italicAction.setPrimaryText("tbactionFontItalic");
        
        italicToggle.bindAction(italicAction);
        // With showLabels false, row 0 stays empty and the combos and toggles in row 1 make up the
        // whole panel.
        if(showLabels) {
          faceLabel.setBundleText(bundle, "Font_"); //$NON-NLS-1$
          faceLabel.setLabelFor(faceCombo);
          add(faceLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(6, 6, 0, 6), 0, 0));
        
          sizeLabel.setBundleText(bundle, "Size_"); //$NON-NLS-1$
          sizeLabel.setLabelFor(sizeCombo);
          add(sizeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(6, 6, 0, 6), 0, 0));
        }          
        
		// Row 1: the face combo takes all horizontal weight and stretches, the size combo spans
		// two rows at its preferred size, and the bold and italic toggles sit in columns 2 and 3
		// with no side insets so they touch.
		add(faceCombo,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 6, 0), 0, 0));
	   add(sizeCombo,
			new GridBagConstraints(1, 1, 1, 2, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
	   add(boldToggle, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
	            GridBagConstraints.CENTER, GridBagConstraints.NONE,
	            new Insets(6, 0, 6, 0), 0, 0));
	   add(italicToggle, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
	            GridBagConstraints.CENTER, GridBagConstraints.NONE,
	            new Insets(6, 0, 6, 0), 0, 0));
	   
	}

	/**
	 * @see java.awt.Component#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		// Listeners added here hear only the "font" events that updateFont fires through the
		// panel's own support, not the Component's built-in bound properties.
		getChangeSupport().addPropertyChangeListener(l);
	}

    @Override
    public void setEnabled(boolean e)
    {
        super.setEnabled(e);
        
        // Swing does not pass enablement down to children, so each direct child is enabled or
        // disabled here too; components nested inside a child are left to that child.
        for(int i=0;i<this.getComponentCount();++i)
        {
            this.getComponent(i).setEnabled(e);
        }
        
    }

    @Override
    public void addNotify(){
        super.addNotify();

        // Runs when the panel becomes displayable. The face combo keeps its preferred height, but
        // its width becomes that of twenty digits in the panel's font, so long family names do not
        // widen the layout.
        FontMetrics fm = this.getFontMetrics(this.getFont());

        Dimension d = faceCombo.getPreferredSize();
        d.width=fm.stringWidth("12345678901234567890");
        faceCombo.setPreferredSize(d);

    }

	/**
	 * @return Returns the current font.
	 */
	public Font getCurrentFont()
	{
		// Returns the last font built by updateFont, or the start font passed to the constructor
		// if no control has changed since.
		return font;
	}	
	
	private Font buildFont()
	{
		// Combines the style flags into a bit mask: bold and italic together give Font.BOLD |
		// Font.ITALIC, that is 1 | 2 = 3; neither flag leaves 0, which is Font.PLAIN.
		int style = 0;
		if (bold)
		{
			style = style | Font.BOLD;
		}
		if (italic)
		{
			style = style | Font.ITALIC;
		}
		
		return new Font(family, style, size);
	}
	
	private void updateFont() {
	    Font tryFont = buildFont();	
	    // Fires only when the rebuilt font differs, so reselecting the same face or size raises no
	    // event; oldFont is null the first time if the panel started with no font.
	    if(font==null || !font.equals(tryFont)) {
	        Font oldFont = font;
	        font = tryFont;
	        getChangeSupport().firePropertyChange("font", oldFont, font);
	    }
	}
	
	public void onFaceChanged( ActionEvent evt)
	{
		// The combo items are the family names added by populateFontFaces, so toString yields the
		// family name.
		family = faceCombo.getSelectedItem().toString();
		updateFont();
	}
	
	public void onSizeChanged( ActionEvent evt)
	{
		int newSize;
		
		try
		{
			// Parses the text of the selected item. Sizes below 4, the smallest listed entry, are
			// ignored and keep the previous size; for example 3 leaves size unchanged and fires
			// nothing.
			newSize = Integer.parseInt(sizeCombo.getSelectedItem().toString());
			if (newSize >= 4)
			{
				size = newSize;
				updateFont();
			}
		}
		catch (NumberFormatException exc)
		{
			// restore to previous size
			sizeCombo.setSelectedItem(Integer.toString(size));
		}
	}
	
	public void onBoldChanged( ActionEvent evt)
	{
		// Reads the toggle's state after the click, so the field matches what the button shows.
		bold = boldToggle.isSelected();
		updateFont();
	}
	
	public void onItalicChanged( ActionEvent evt)
	{
		italic = italicToggle.isSelected();
		updateFont();
	}
	
	/**
	 * Get a complete list of known font faces (families)
	 * and add them to the specified combo.
	 */
    public static void populateFontFaces(ExtJComboBox combo)
    {
        // Appends every family name the local graphics environment reports, without clearing the
        // combo first.
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String families[] = env.getAvailableFontFamilyNames();
        for (int i = 0; i < families.length; i++)
        {
            combo.addItem(families[i]);
        }        
    }
    
	/**
	 * Get a list of standard font sizes
	 * and add them to the specified combo.
	 */
    public static void populateFontSizes(ExtJComboBox combo)
    {
        // Nineteen sizes from 4 to 72. The model is replaced rather than appended to, and it holds
        // Integer objects, which the constructor and setSelectedFont select with Integer values.
        int sizes[] = {4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48, 72};
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (int i = 0; i < sizes.length; i++) {
            model.addElement(new Integer(sizes[i]));
        }        
        combo.setModel(model);
    }
}
