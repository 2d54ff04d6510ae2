package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Preference list of user-defined Header objects, holding either headers or
 * footers.
 */
public class HeaderPreferenceList extends ActiveItemPreferenceList {

  public static final long serialVersionUID = -3744441320973020791L;
  public boolean footers = false;  // is this a footers object?
 
  private transient Sandbox sandbox;

  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.HeaderPreferenceList");

  public HeaderPreferenceList() {
  }
  
  //Constructors

  /**
   * Instantiate this list as a Header list.
   */
  public HeaderPreferenceList(Sandbox sandbox) {
    super(resourceBundle.getString("Headers"));
    this.sandbox = sandbox;
  }
  
  /**
   * Instantiate this list as either a Header or Footers list.
   */
  public HeaderPreferenceList(Sandbox sandbox, boolean footers) {
    // The superclass gets the "Footers" name first, and this is replaced with "Headers" when
    // footers is false.
    super(resourceBundle.getString("Footers"));
    this.sandbox = sandbox;
    this.footers = footers;
    if (!footers) setName8(resourceBundle.getString("Headers"));
  }

  /**
   * Copy a HeaderPreferenceList with a filter.
   * 
   * @param source The source report preference list.
   * @param criteria The criteria used to filter the elements.
   * @param zeroSizeIfEmpty passed on to the superclass copy constructor
   */
  public HeaderPreferenceList(HeaderPreferenceList source, Criteria criteria, boolean zeroSizeIfEmpty) {
    super(source, criteria, zeroSizeIfEmpty);
    this.footers = source.footers;
    this.sandbox = source.sandbox;
  }

  //ActiveItemPreferenceList method implementations

  /**
   * {@inheritDoc} 
   * Returns a new HeaderPreferenceList instance.
   */
  public PreferenceList copyFiltered(Criteria criteria, boolean zeroSizeIfEmpty) {
    return new HeaderPreferenceList(this, criteria, zeroSizeIfEmpty);
  }

  /**
   * {@inheritDoc}
   */
  public String getEditorTitle(UserOptionsMasterDialog dialog, UserOptionsTreeNode tested) {
    return this.footers ? "dlgOptions.cmpGlobal.modFooters.ItemList" :
    						"dlgOptions.cmpGlobal.modHeaders.ItemList";
  }

  /**
   * {@inheritDoc} 
   */
  public PreferenceItem createItem() {
    if (footers) {
      return new Header(makeUniqueName(resourceBundle.getString("Footer")), true);
    } else {
      return new Header(makeUniqueName(resourceBundle.getString("Header")), false);
    }
  }

  /**
   * {@inheritDoc} 
   */
  public PreferenceItem createDefaultItem() {
  	// A default item is created only when the list is empty. Otherwise the result is null.
  	if (getItemCount() > 0) return null;
  	
  	PreferenceItem item = createItem();
  	addItem(item);
  	if (this.getActiveItem() == null) this.setActiveItem(item);
  	return item;
  }
  
  /**
   * {@inheritDoc} Create a {@link Header} unique name.
   */
  public String makeUniqueName(final String defaultName) {
  	// Calling putItem with a null value is used as a lookup for an existing item with that name.
  	// For example, with "Header" and "Header 1" already taken, the result is "Header 2". The loop
  	// ends only when a free name is found.
  	if (this.putItem(defaultName, null) == null) {
  		// No item found with the same name. Use the name as is. 
  		return defaultName;
  	}
  	for (int i = 1; true; ++i) {
      String name = defaultName + " " + i;
  	  if (this.putItem(name, null) == null) {
  	    return name;
  	  }
    }
  }

  //Externalizable methods

  /**
   * {@inheritDoc} 
   */
  public void writeExternal(final ObjectOutput out) throws IOException {
    // The version int is written first and the footers flag last. readExternal() must read them in
    // the same order.
    out.writeInt(0); // version
	  super.writeExternal(out);
	  out.writeBoolean(footers);
  }
  
  /**
   * {@inheritDoc} 
   */
  public void readExternal(final ObjectInput in)
      throws IOException, ClassNotFoundException {
    in.readInt(); // version
	  super.readExternal(in);
	  footers = in.readBoolean();
	  // On read, the list name is set again from the bundle. A footers list uses the "Footers1"
	  // key, and every item is cast to Header and marked wide.
	  if (footers) {
	    setName8(resourceBundle.getString("Footers1"));
	    Iterator it = iterator();
	    Header footer;
	    while(it.hasNext()) {
	      footer = (Header) it.next();
	      footer.setWide(true);
	    }
	  } else {
	    setName8(resourceBundle.getString("Headers"));
	  }
  }

  //Simple methods
  /**
   * {@inheritDoc} 
   */
  public boolean isValid(Sandbox sandbox) {
    // The sandbox is transient, so it has to be set again here after deserialization before
    // reset() or apply() can lock. The result of the superclass check is returned.
    this.sandbox = sandbox;
    return super.isValid(sandbox);
  }

  /**
   * {@inheritDoc} 
   */
  public boolean insertItem(PreferenceItem item) {
	// The item passed in is not used. A new dialog only restores its saved window state, and the
	// method returns true.
	UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
	dlg.restoreWindowState();
	return true;
  }
  
  /**
   * {@inheritDoc} 
   */
  public void reset() {
	  // Nothing is announced when no sandbox has been set. This happens with the no-argument
	  // constructor, or after deserialization before isValid() is called.
	  if (sandbox != null) {
		sandbox.getEventManager().fireEvent(this, 133);	  	
	  }
  }

  /**
   * {@inheritDoc} 
   */
  public void refresh() {
	  if (sandbox != null) {
		sandbox.getEventManager().fireEvent(this, 133);	  	
	  }
  }

}
