/*
 * A Swing panel that lets the user pick how a holder shows a picture: no picture, an icon file, a
 * status bar icon, or, when status icons are enabled, an icon chosen by status through a
 * StatusIconMap. The constructor lays out radio buttons that share one ButtonGroup.
 * syncControlsFromHolder reads the holder's icon into the radios and preview. When the holder is a
 * Cell, it also reads the cell format's status map into the combo. applyToHolder writes the
 * selected option back, while chooseIcon and the combo listener update the holder or cell format
 * immediately. The nested DoNothingStatusIconMap subclasses act as markers inside a cell format
 * for "no icon" and "use the field default".
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.StatusIconMap;
import com.selsaza.psnext.fieldengine.StatusIconMapCriteria;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.CustomOrBuiltinIcon;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconChooserDialog;
import com.selsaza.psnext.util.ImageHolder;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class ImageChooserPanel extends ExtJTitledPanel
{
  /**
   * Shared by all instances; the radio and sample labels are always bound from this bundle, even
   * when the constructor is given a different bundle for the title.
   */
  public static final ResourceBundle cellDialogBundle = ExtResourceBundle.forBaseName("reports.ReportEditCellDlg"); //$NON-NLS-1$
  
  private ExtJRadioButton noPictureRadio = new ExtJRadioButton(); 
  private ExtJRadioButton useIconRadio = new ExtJRadioButton(); 
  private ExtJRadioButton statusBarRadio = new ExtJRadioButton(); 
  private ExtJRadioButton byStatusRadio = new ExtJRadioButton(); 
  private ExtJLabel samplePictureLabel = new ExtJLabel();
  
  /**
   * The holder that is read and written; cell refers to the same object only when it is a Cell,
   * and stays null otherwise, which turns off all status-map handling and leaves the combo and
   * by-status radio disabled.
   */
  public ImageHolder holder; 
  public Cell cell;
  private ExtJLabel pictureLabel = new ExtJLabel();
  private ExtJLabel statusBarLabel = new ExtJLabel(" ");
  private ExtJComboBox statusIconCombo = new ExtJComboBox();
  private ExtJButton browseButton = new ExtJButton();
  
  private ExtJTextField iconNameField = new ExtJTextField();
  
  /**
   * iconName and iconPath are set only by chooseIcon; applyToHolder copies them to the holder only
   * when iconName is non-null, so they stay null until an icon has been picked here.
   */
  public String iconName;
  public String iconPath;
  /**
   * One adapter instance is used both as the preview and as the icon written to the holder for the
   * status bar option; syncControlsFromHolder recognises that option by type, not by identity.
   */
  private Cell.BarIconAdapter barIcon = new Cell.BarIconAdapter(.5);
  private Border etchedBorder;
  public boolean withPreview;
  public boolean statusIconsEnabled;
  
  public Sandbox sandbox = Util.getSandbox();

  /**
   * Minimal ImageHolder that keeps the icon, description and file name in fields and does nothing
   * else.
   */
  class IconHolder implements ImageHolder
  {

    private String iconName;
    private String iconPath;
    private Icon icon;
    
    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.ImageHolder#setIcon(javax.swing.Icon)
     */
    public void setIcon(Icon icon)
    {
      this.icon = icon;
    }
    
    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.ImageHolder#getIcon()
     */
    public Icon getIcon()
    {
      return icon;
    }
    
    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.ImageHolder#setDescription(java.lang.String)
     */
    public void setDescription(String name)
    {
      iconName = name;
      
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.ImageHolder#getDescription()
     */
    public String getDescription()
    {
      return iconName;
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.ImageHolder#setFileName(java.lang.String)
     */
    public void setFileName(String fileName)
    {
      iconPath = fileName;
      
    }
    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.ImageHolder#getFileName()
     */
    public String getFileName()
    {
      return iconPath;
    }
    // implement ImageHolder
    
  }
  
  
  
  /**
   * Constructor for ImageChooserPanel.
   */
  public ImageChooserPanel(ImageHolder holder, boolean withPreview, boolean statusIconsEnabled)
  {
    // Delegates with the cell dialog bundle as title bundle and "Picture" as the title key.
    this(holder, cellDialogBundle, "Picture", withPreview, statusIconsEnabled);
  }

  public ImageChooserPanel(ImageHolder holder, ResourceBundle resourceBundle, String titlePropertyName, boolean withPreview, boolean statusIconsEnabled)
  {
    super(new ExtGridBagLayout());
    
    this.withPreview = withPreview;
    this.statusIconsEnabled = statusIconsEnabled;
    
    this.holder = holder;
    // Only a Cell holder gets status-map editing, because the combo listener and applyToHolder
    // change the cell's format directly.
    if (holder instanceof Cell)
    {
      cell = (Cell) holder;
    }
    // Layout must come after the field assignments, since buildLayout reads withPreview,
    // statusIconsEnabled and cell.
    buildLayout(resourceBundle, titlePropertyName);
  }

  /**
   * Adds the controls row by row with a running row counter, so each optional status row pushes
   * the rows below it down by one, and then wires the listeners.
   */
  public void buildLayout(ResourceBundle resourceBundle, String titlePropertyName)
  {
    ButtonGroup group = new ButtonGroup();
    ExtJTitledPanel parent = this;
    parent.setTitleFromBundle(resourceBundle, titlePropertyName);

    useIconRadio.bindBundle(cellDialogBundle, "useIconRadioButton_Text");
    statusBarRadio.bindBundle(cellDialogBundle, "Status_Bar");
    byStatusRadio.bindBundle(cellDialogBundle, "By_Status");
    noPictureRadio.bindBundle(cellDialogBundle, "noPictureRadioButton_Text");
    
    noPictureRadio.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ignored)
      {
        clearPreview();
      }
    });
    
    // Narrow horizontal margins keep the browse button about the size of its icon.
    Insets i = new Insets(0, 1, 0, 1);
    browseButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
    browseButton.setMargin(i);
    browseButton.setText("");
    etchedBorder = BorderFactory.createEtchedBorder();
    pictureLabel.setBorder(etchedBorder);
    pictureLabel.setHorizontalTextPosition(SwingConstants.LEADING);
    pictureLabel.setVerticalAlignment(SwingConstants.TOP);
    pictureLabel.setVerticalTextPosition(SwingConstants.TOP);
    samplePictureLabel.setBundleText(cellDialogBundle, "samplePictureLabel_Text");
    // Hidden, and placed in the same grid cell as the preview label.
    samplePictureLabel.setVisible(false);
    iconNameField.setColumns(12);
    iconNameField.setEnabled(false);
    
    int row = 0;
    if (statusIconsEnabled)
    {
      // The radios and combo are filled before the combo listener is attached further down, so
      // this first fill does not write to the cell format; when status icons are disabled, this
      // path never syncs and no radio starts selected.
      syncControlsFromHolder();
      //////////////////////////////////////////////////
      // row 0 
      //        | by status | combo
      //////////////////////////////////////////////////
  
      parent.add(byStatusRadio, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3,3,3,0), 0, 0));
      byStatusRadio.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ignored)
        {
          clearPreview();
        }
      });
      
      parent.add(statusIconCombo, new GridBagConstraints(2, row, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,0), 0, 0));
      row++;
    }
    //////////////////////////////////////////////////
    // row 0 (or 1)
    //        | no picture | 
    //////////////////////////////////////////////////

    parent.add(noPictureRadio, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3,3,3,3), 0, 0));
    row++;
    
    //////////////////////////////////////////////////
    // row 1 (or 2)
    //        | use icon | field name | browse button 
    //////////////////////////////////////////////////

    parent.add(useIconRadio, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3,3,3,0), 0, 0));
    parent.add(iconNameField, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3,3,3,0), 0, 0));
    parent.add(browseButton, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    row++;

    //////////////////////////////////////////////////
    // row 2 (or 3)
    //        | status bar | status bar icon 
    //////////////////////////////////////////////////

    if (statusIconsEnabled)
    {
      statusBarLabel.setIcon(barIcon);
      // when status bar is selected, show the bar in the preview
      statusBarRadio.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ignored)
        {
          clearPreview();
        }
      });
      parent.add(statusBarRadio, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3,3,3,0), 0, 0));
      parent.add(statusBarLabel, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3,5,3,0), 0, 0));  
   
      row++;
    }
    //////////////////////////////////////////////////
    // row 2 or 3
    //        | FILLER | FILLER
    //        | picture label | 
    //////////////////////////////////////////////////
    
    if (withPreview)
    {
      // The preview starts at grid row 1 and spans row rows; with status icons the counter ends at
      // 4, so it covers rows 1 to 4, and without them it ends at 2, covering rows 1 and 2. Weights
      // of 1.0 give it the spare space.
      parent.add(pictureLabel, new GridBagConstraints(4, 1, 1, row, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3,5,5,7), 0, 0));
      parent.add(samplePictureLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
    }
    else
    {
      // Invisible filler with weights of 1.0 that absorbs the spare space when there is no
      // preview.
      parent.add(new JLabel(), new GridBagConstraints(row, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3,5,5,7), 0, 0));  
    }
    
    // group means: at most one of the above is selected
    group.add(noPictureRadio); 
    group.add(useIconRadio);
    if (statusIconsEnabled)
    {
      group.add(byStatusRadio);
      group.add(statusBarRadio);
    }

    useIconRadio.addActionListener(new ActionListener()  
        {
          public void actionPerformed(ActionEvent ignored)
          {
            // Selecting the icon option only clears the preview, so any earlier icon disappears
            // from the preview until chooseIcon is run.
            onRadioAction(ignored);
          }
        });

    browseButton.addActionListener(new ActionListener()  
        {
          public void actionPerformed(ActionEvent ignored)
          {
            // Selecting the icon option first makes applyToHolder treat the outcome as an icon
            // choice.
            useIconRadio.setSelected(true);
            chooseIcon();
          }
        });
    // must maintain the state
    statusIconCombo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ignored)
      {
        // Edits the cell format as soon as the selection changes, without waiting for
        // applyToHolder. If the cell has no format, it gets a clone of the field's default format,
        // or failing that the field data's default format. The leading string entry is not a
        // StatusIconMap, so choosing it sets a UseDefaultStatusIconMap, but only when a format
        // already exists.
        if (cell != null)
        {
          Object selected = statusIconCombo.getSelectedItem();
          if (selected instanceof StatusIconMap)
          {
            if (cell.format == null)
            { 
              if (((Cell) cell).field.getDefaultFormat() != null)
                cell.format = (FieldFormat) ((Cell) cell).field.getDefaultFormat().clone();
              else
                cell.format = ((Cell) cell).field.getFieldData().getDefaultFormat();
            }
            
            cell.format.setStatusIconMap((StatusIconMap) selected);
            byStatusRadio.setSelected(true);
          }
          else
          {
            if (cell.format != null)
              cell.format.setStatusIconMap(new UseDefaultStatusIconMap());
          }
        }
      }
    });

    
  }
  
	/**
	 * Returns the selected map for the by-status option, a UseDefaultStatusIconMap when the combo
	 * shows its leading string entry, a NullStatusIconMap for no picture, and null for any other
	 * selection.
	 */
	public StatusIconMap getStatusIconMap()
	{
		if (byStatusRadio.isSelected())
		{
			Object selected = statusIconCombo.getSelectedItem();
			if (selected instanceof StatusIconMap)
				return (StatusIconMap) selected;
			else
				return new UseDefaultStatusIconMap();
		}
		
		if (this.noPictureRadio.isSelected())
		{
			return new NullStatusIconMap();
		}
		
		return null;
	}
	
	/**
	 * Picks the radio from the holder's icon. A null icon gives no picture, except for a Cell
	 * whose format map is not a NullStatusIconMap, which gives by status. A bar adapter gives
	 * status bar, and any other icon gives the icon option. It then refills the combo when the
	 * holder is a Cell on a DefaultField.
	 */
	public void syncControlsFromHolder()
	{
    Icon icon = holder.getIcon();
    
    if (icon == null)
    {
    	if (cell != null)
    	{
    		StatusIconMap statusMap = null;
    		if (cell.format != null)
    			statusMap = cell.format.getStatusIconMap();
    		
    		if (statusMap instanceof NullStatusIconMap)
    		{
    			noPictureRadio.setSelected(true);
    		}
    		else
    		{
    			byStatusRadio.setSelected(true);
    		}
    	}
    	else
    	{
    		noPictureRadio.setSelected(true);
    	}
    	
    	// An empty preview also drops its border.
    	pictureLabel.setIcon(null);
    	pictureLabel.setBorder(null);
    }
    else if (icon instanceof Cell.BarIconAdapter)
    {
      statusBarRadio.setSelected(true);
      pictureLabel.setIcon(barIcon);
      pictureLabel.setBorder(etchedBorder);
    }
    else
    {
      useIconRadio.setSelected(true);
      iconNameField.setText(holder.getDescription());
      pictureLabel.setIcon(icon);
      pictureLabel.setBorder(etchedBorder);
    }
    
    // Stays false for holders that are not a Cell on a DefaultField, which disables the combo and
    // the by-status radio.
    boolean hasItems = false;
    if (this.cell != null && ((Cell) cell).field instanceof DefaultField)
    {
      DefaultComboBoxModel model = new DefaultComboBoxModel();
      
      FieldFormat defaultFormat = ((DefaultField) ((Cell) cell).field).getDefaultFormat();
      if (defaultFormat != null && defaultFormat.getStatusIconMap() != null)
        model.addElement("*" + defaultFormat.getStatusIconMap().toString());
      else
        model.addElement(cellDialogBundle.getString("_None"));

      if (((Cell) cell).field.getFieldData() != null)
      {
        // Lists only the sandbox maps that the criteria accept for this field's data.
        ExtIterator iter = new CriteriaExtIterator(sandbox.getStatusIconMapList().extendedIterator(), new StatusIconMapCriteria(((Cell) cell).field.getFieldData()));
        
        // The iterator is reset before it is walked.
        iter.reset();
        while (iter.hasNext())
          model.addElement(iter.next());
      }
    
      StatusIconMap selectedItem = null;
      if (cell.format != null)
      {
        selectedItem = cell.format.getStatusIconMap();
        // NullStatusIconMap and UseDefaultStatusIconMap both extend DoNothingStatusIconMap, so all
        // three marker types fall back to selecting the first entry.
        if (selectedItem instanceof DoNothingStatusIconMap)
          selectedItem = null;
      }
      
      if (selectedItem != null)
      {
        model.setSelectedItem(selectedItem);
      }
      else if (model.getSize() > 0)
      {
      	model.setSelectedItem(model.getElementAt(0));
      }
        
      statusIconCombo.setModel(model);
      // The branch always adds the leading entry, so this is true whenever the model is built.
      hasItems = model.getSize() > 0;
    }
    
    statusIconCombo.setEnabled(hasItems);
		byStatusRadio.setEnabled(hasItems);

	
	}
	
	/**
	 * Writes the selected radio back. Each option sets or clears the holder's icon and
	 * description, and no picture and by status also change the cell's status map.
	 */
	public void applyToHolder()
	{
    if (noPictureRadio.isSelected())
    {
      holder.setIcon(null);
      holder.setDescription(null);
      
      if (cell != null && cell.format != null)
      	cell.format.setStatusIconMap(new NullStatusIconMap());	// explicitly set the format for this cell set to no icon
    }
    else if (statusBarRadio.isSelected())
    {
      // The holder receives the shared bar adapter itself.
      holder.setIcon(barIcon);
      holder.setDescription(null);
    }
    else if (useIconRadio.isSelected())
    {
      // Takes whatever icon the preview label holds, which chooseIcon or syncControlsFromHolder
      // last set.
      holder.setIcon(pictureLabel.getIcon());
      // With no icon picked in this panel, the holder keeps its existing description and file
      // name.
      if (iconName != null)
      {
        holder.setDescription(iconName);
        holder.setFileName(iconPath);
      }
    }
    else if (byStatusRadio.isSelected())
    {
      holder.setIcon(null);
      holder.setDescription(null);
      
      Object selected = statusIconCombo.getSelectedItem();
      // Unlike the combo listener, this replaces cell.format with a fresh default format every
      // time a real map is selected, even when a format already exists.
      if (selected instanceof StatusIconMap)
      {
      	if (((Cell) cell).field.getDefaultFormat() != null)
        {
          cell.format = (FieldFormat) ((Cell) cell).field.getDefaultFormat().clone();
        }
        else
        {
          cell.format = ((Cell) cell).field.getFieldData().getDefaultFormat();
        }
        
        cell.format.setStatusIconMap((StatusIconMap) selected);
        byStatusRadio.setSelected(true);
      }
      else
      {
        if (cell.format != null)
          cell.format.setStatusIconMap(new UseDefaultStatusIconMap());
      }
    }
	}
	
  /**
   * Does nothing without a preview; the status bar option shows the bar, and every other option
   * empties the preview and the name field.
   */
  public void clearPreview()
  {   
  	if (withPreview)
    {
  		if (statusBarRadio.isSelected())
      {
    		iconNameField.setText("");
        pictureLabel.setIcon(barIcon);
        pictureLabel.setBorder(etchedBorder);
      }
    	else// empty preview
    	{
        iconNameField.setText("");

    	  pictureLabel.setIcon(null);
    	  pictureLabel.setBorder(null);
    	}
    }
  }

	public void onRadioAction(ActionEvent event)
	{
		clearPreview();
	}
	
	/**
	 * Opens the dialog pre-selected with the holder's current icon, unless it is the bar adapter.
	 * A plain Icon is wrapped in a CustomOrBuiltinIcon first. The holder's description goes into
	 * fileName and its file name into tooltip, mirroring how they are read back after acceptance,
	 * so the pair round-trips.
	 */
	public void chooseIcon()
	{
    IconChooserDialog dialog = new IconChooserDialog();
    CustomOrBuiltinIcon cobi = null;
    Icon icon = holder.getIcon();
    
    if (icon != null && !(icon instanceof Cell.BarIconAdapter))
    {
      if (icon instanceof CustomOrBuiltinIcon)
        cobi = (CustomOrBuiltinIcon) icon;
      else
      {
        cobi = new CustomOrBuiltinIcon();
        cobi.setIcon(icon);
      }
      
      cobi.fileName = holder.getDescription();
      cobi.tooltip = holder.getFileName();
      
      dialog.setSelectedIcon(cobi);
    }

    dialog.show5();

    if (dialog.isAccepted())
    {
      // An accepted dialog that returns no icon clears the holder and the preview, while a
      // cancelled dialog leaves everything unchanged.
      cobi = dialog.getFieldData();
      if (cobi != null)
      {
        icon = cobi.getIcon();
        pictureLabel.setIcon(icon);
        pictureLabel.setBorder(etchedBorder);
        iconName = cobi.fileName; // not really a name: it's a path
        iconPath = cobi.tooltip; // . . unless it's a built-in icon
        // Writes to the holder immediately, so the choice takes effect even before applyToHolder
        // runs.
        holder.setIcon(cobi);
        holder.setDescription(iconName);
        holder.setFileName(iconPath);
        iconNameField.setText(iconName);
      }
      else
      {
  
        holder.setIcon(null);
        holder.setDescription(null);
        holder.setFileName(null);
        iconNameField.setText("");
        pictureLabel.setIcon(null);
        pictureLabel.setBorder(null);
      }
    }
    
	}

	/**
	 * A status map that yields no icon, has a count of 0, applies to no list and returns itself
	 * from clone. Its externalization writes and reads nothing, so only the concrete class
	 * survives serialization. That class is what the panel checks to tell an explicit no-picture
	 * map from a use-default map.
	 */
	private static class DoNothingStatusIconMap implements StatusIconMap, Externalizable
	{
		public static final long serialVersionUID = -8936292645341393936L;

    public DoNothingStatusIconMap() {}
    
    public void setParentItem(EditableNamedItem parent) {}
    public String getName() { return ""; }
    public void setName(String name) {}
		public Icon getIcon(FieldData value) { return null; }
		public int getCount() { return 0; }
		public FieldData getValue() { return null; }
		public boolean appliesTo(NamedItemList idList) { return false; }
		public Object clone() { return this; }
		public void writeExternal(ObjectOutput out) throws IOException {}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {}
	}

	static class NullStatusIconMap extends DoNothingStatusIconMap
	{
		public static final long serialVersionUID = 3214372269968533987L;

    public NullStatusIconMap() {}
	}
	
  static class UseDefaultStatusIconMap extends DoNothingStatusIconMap
  {
		public static final long serialVersionUID = 3214372269968533988L;

		public StatusIconMap delegate;

	  public UseDefaultStatusIconMap() {}

    /**
     * Takes the delegate from the field's default format; a null field or a null default format
     * leaves the current delegate unchanged.
     */
    public void setDelegateFromField(Field field)
    {
      if (field != null)
      {
        FieldFormat defaultFormat = field.getDefaultFormat();
        if (defaultFormat != null)
          delegate = defaultFormat.getStatusIconMap();
      }
    }
    
    /**
     * Forwards to the delegate. The delegate is not written by the inherited empty
     * externalization, so after a round trip it is null until setDelegateFromField is called
     * again.
     */
    public Icon getIcon(FieldData value)
    {
      if (delegate != null)
        return delegate.getIcon(value);
      else
        return null;
    }

    public int getCount()
    {
      if (delegate != null)
        return delegate.getCount();
      else
        return 0;
    }
    
    /**
     * The copy starts with no delegate.
     */
    public Object clone()
    {
    	return new UseDefaultStatusIconMap();
    }
  }
}
