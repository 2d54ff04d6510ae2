package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlot;
import com.selsaza.psnext.fieldengine.DatedSlotListProvider;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.spreadsheet.FieldCostRateSlotEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Stack;

/**
 * This class is the base class for three hierarchical structures: Organization,
 * JobClassification and Skills. A hierarchical category could have any number
 * of sub-categories.
 */
public abstract class HierarchicalCategory extends BasicHierarchicalCategory implements Transferable
{
  public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("framework.HierarchicalCategory");

  public static final long serialVersionUID = -7215266020785424777L;

  /* for import/export */
  public static final XMLFieldItem nameItem = new XMLFieldItem("Name");
  public static final XMLFieldItem descriptionItem = new XMLFieldItem("Description");
  public static final XMLFieldItem costItem = new XMLFieldItem("Cost", "CostFormat");
  public static final DataFlavor dataFlavor = new DataFlavor(HierarchicalCategory.class, "HierarchicalCategory"); 
  private SlotLinkedList costSlots;
  /** time scale applied to cost slots */
  private transient TimeScale timeScale;
  private SlotLinkedList nameSlots;
  private SlotLinkedList descriptionSlots;  
  /* for backward compatibility with pre-version 3 */
  public int categoryVersion;

  /**
   * Default constructor: Called only when loading data.
   * @see UserDataBlock#UserDataBlock()
   * @see BasicHierarchicalCategory#BasicHierarchicalCategory()
   */
  public HierarchicalCategory()
  {
    // Every new category starts with one cost slot of 0.0 covering all time, so setCostAt always
    // finds a slot to update.
    getCostSlots().insert(new DatedDoubleSlot(0, Long.MAX_VALUE, 0.0));
  }

  /**
   * Constructor
   * 
   * @param id the unique id of the add category
   */
  public HierarchicalCategory(FieldSandbox sb, long id)
  {
    super( id);
    getCostSlots().insert(new DatedDoubleSlot(0, Long.MAX_VALUE, 0.0));
   /* Veryify All fields are not null when UserDataBLock or ResourceManager is created */
    if (sb!= null && Util.isDebug()) {
      FieldSandboxUtilities.validateFields(sb, this);
  }
  }

  /**
   * Constructor
   * 
   * @param id the unique id of the add category
   * @param name name of the hierarchical category
   */
  public HierarchicalCategory(FieldSandbox sb, long id, String name)
  {
    this(sb, id);
    setName(name);
  }

  /**
   * Constructor
   * 
   * @param id the unique id of the add category
   * @param name name of the hierarchical category
   * @param cost the cost of the hierarchical category
   * @param scale the time scale of the cost
   */
  public HierarchicalCategory(FieldSandbox sb, long id, String name, double cost, TimeScale scale)
  {
    this(sb, id, name);
    // The cost goes into the slot covering time 0, which is the default all-time slot unless slots
    // were added.
    setCostAt(0, cost);
    setTimeScale(scale);
  }

  /**
   * Constructor for Import/Export Assignments
   * 
   * @param id the unique id of the add category
   * @param name name of the hierarchical category
   * @param description description of the hierarchical category
   * @param parentId unique id of the parent hierarchical category
   */
  public HierarchicalCategory(FieldSandbox sb, long id, String name, String description, long parentId)
  {
    this(sb, id, name);
    setDescription(description);
    setParentId(parentId);
  }

  /**
   * This constructor is used to load data from objects serialized in previous
   * version of PSNext
   */
  public HierarchicalCategory(ObjectOutput out, long id)
  {
    // Only the id is set; the other fields, including cost slots, are expected to be filled by
    // readExternal.
    setInternalId(id);
  }

  /**
   * Resets the cost, name and description slots and the time scale to their defaults.
   */
  @Override
  public void resetFields()
  {
    super.resetFields();

    // The lists are replaced by new empty ones, so the default zero cost slot from the
    // constructors is not kept here.
    setCostSlots(new SlotLinkedList());
    setTimeScale(TimeScale.hour);
    setNameSlots(new SlotLinkedList()); 
    setDescriptionSlots(new SlotLinkedList()); 
  }

  /**
   * @return the cost slots
   */

  public SlotLinkedList getCostSlots()
  {
    return costSlots;
  }

  public void setCostSlots(SlotLinkedList list)
  {
    costSlots = list;
  }

  /**
   * @return a list iterator over the cost slots, or null if there are none
   */
  public ExtListIterator getCostListIterator()
  {
    if (costSlots != null)
      return costSlots.listIterator();
    else
      return null;
  }

  /**
   * get the cost value at the specified time
   * 
   * @param when the input time we use to find the cost
   * @return the cost, or 0 if no slot covers that time
   */
  public double getCostAt(long when) {
    if (costSlots == null) {
      return 0.0;
    }
    // A null iterator or no slot covering 'when' gives 0.0, the same as having no cost list.
    ExtIterator it = costSlots.iteratorAt(when);
    if (it!= null && it.current()!= null) {
      return ((DatedDoubleSlot)it.current()).getValue();
    } else {
      return 0.0;
    }
  }

  /**
   * Set the cost value at the specified time.
   * 
   * @param when the input time we use to find the cost
   * @param cost the cost value we are going to put it in the 'when' slot
   * @param scale the time scale of the cost
   */
  public void setCostAt(long when, double cost, TimeScale scale) {
    if (getCostSlots()!= null) {
      ExtIterator it = getCostSlots().iteratorAt(when);
      // Updates the value of the slot already covering 'when'; no new slot is created, so the slot
      // dates stay as they are.
      if(it!= null) {
        ((DatedDoubleSlot)it.current()).setValue(cost);          
      }
    }
    // A null scale leaves the current time scale unchanged.
    if(scale!= null) {
      setTimeScale(scale);
    }
  }

  /**
   * Put the cost value at the specified time.
   * 
   * @param when the time of the cost slot
   * @param cost the cost value we are going to put it in the 'when' slot
   */
  public void setCostAt(long when, double cost)
  {
    setCostAt(when, cost, null);    
  }

  /**
   * @return the time scale of the cost
   */
  public TimeScale getTimeScale()
  {
    return timeScale;
  }

  /**
   * @param scale
   */
  public void setTimeScale(TimeScale scale)
  {
    timeScale = scale;
  }

  /**
   * Drops what is cached from this category's slots (the linked children of this subtree) and
   * tells the sandbox that categories of this kind changed, so their views are refreshed.
   */
  public void invalidate()
  {
    invalidate(getSandbox());
  }

  /**
   * @param sandbox the sandbox whose views show this category tree
   * @see #invalidate()
   */
  public void invalidate(Sandbox sandbox)
  {
    clearCaches();
    if (sandbox != null)
      sandbox.invalidate(getClass());
  }

  /**
   * Formats before 5 stored an active flag; an inactive category now hangs under the inactive
   * root (id -99999), so a false flag moves the category's parent id there.
   */
  public void setActive(boolean active)
  {
    if (!active)
      setParentId(-99999L);
  }

  /**
   * @param scale
   */
  public void setTimeScaleOrdinal(int scale)
  {
    this.setTimeScale(TimeScale.forOrdinalOrNone(scale));
  }

  /**
   * @return the name slots
   */
  public SlotLinkedList getNameSlots()
  {
    return nameSlots;
  }

  /**
   * Clears the name and description slots of this category and of all its descendants.
   */
  public void clearSlots() {
    // Both lists are cleared and then filled again from the plain name and description at time 0,
    // so each ends with one slot covering all time; the same is done for every descendant, depth
    // first.
    invalidate();

    // change the value of the name and the description at the design time;
    getNameSlots().clear();
    getDescriptionSlots().clear();
  
    // this is a direct (un-synchronized) way of updating the slots...
    updateName(0); 
    updateDescription(0);

    Iterator descendants = getChildren();
  
    if (descendants !=null) {    
      while (descendants.hasNext())
        ((HierarchicalCategory)descendants.next()).clearSlots();  
    }
  }

  /**
   * use the current value of the basic name in order to fill the name at the design time
   * @param when the design time
   */
  public boolean updateName(long when) {
    String name = getNameForSlot(when);
    // A slot is added only when the name recorded for 'when' differs from the plain name, ignoring
    // case; a difference in case alone adds no slot.
    if (name== null || !name.equalsIgnoreCase(getName())) {
      // we use a very basic approach to recuperate the sandbox
      // if no slots from infinite to infinite
      if(nameSlots.isEmpty2()) {
        DatedFieldDataSlot fs = new DatedFieldDataSlot(0, when, (new FieldStringData(getSandbox(), name)));
        getNameSlots().insert(fs);       
      }
      
      addNameSlot(when, getName());
      return true;
    } else {
      return false;
    }
  }

  /**
   * set the name slots for the current category
   * @param c the SlotLinkedList budy to contain the slots of the name
   */
  public void setNameSlots(SlotLinkedList c)
  {
    nameSlots = c;
  }

  /*
   * @return the hierarchical level of this category. The top level (which has
   * no parent) has a level of "0".
   */
  public int getLevel(long when)
  {
    int level = 0;
    BasicHierarchicalCategory p = this;

    // Counts the ancestors at time 'when'; the root has level 0.
    while (p.getParentAt(when) != null)
    {
      p = p.getParentAt(when);
      level++;
    }

    return level;
  }

  /**
   * Returns s String of the form level0.level1...levelj, where j is the parent
   * of this BasicHierarchicalCategory. Only those levels between
   * <code>fromLevel</code> and <code>toLevel</code>, >=0, are returned. If
   * this object does not contain the indicated levels (all levels being zero
   * indexed) an empty string is returned.
   * 
   * @param fromLevel the lowest level index to be included in the returned
   *          String
   * @param toLevel the highest level index to be included in the returned
   *          String
   * @return the requested section of the hierarchical path, or an empty string
   *         if out of bounds.
   */
  
  public String getPathRange(int fromLevel, int toLevel, long when)
  {
    StringBuffer classLevel;
    HierarchicalCategory curNode;
    Stack stack;
    HierarchicalCategory parent;

    // A negative fromLevel skips range handling and returns only this node's own name.
    if (fromLevel < 0)
      return getNameForSlot(when);

    // default "to the bottom"
    if (toLevel < 0)
      toLevel = getLevel(when);

    // Example: at level 3, getPathRange(1, 2, t) first walks up to the level-2 ancestor, stacks
    // nodes until level 1, and returns "level1name.level2name".
    if (toLevel < fromLevel || getLevel(when) < fromLevel)
      return new String("");

    // Walks up to the ancestor whose level equals toLevel; the loop body is empty on purpose.
    for (curNode = this; curNode.getLevel(when) > toLevel; curNode = (HierarchicalCategory) curNode.getParentAt(when));

    stack = new Stack();

    // Nodes are pushed from the bottom up, so popping below yields the names in root-to-leaf
    // order.
    for (; curNode.getLevel(when) > fromLevel; curNode = (HierarchicalCategory) parent)
    {
      parent = (HierarchicalCategory) curNode.getParentAt(when);
      stack.push(curNode);
    }

    classLevel = new StringBuffer(curNode.getNameForSlot(when));

    while (!stack.isEmpty())
    {
      classLevel.append('.');
      classLevel.append(((HierarchicalCategory) stack.pop()).getNameForSlot(when));
    }

    return classLevel.toString();
  }

  /**
   * get the name for a specific time; only organizations keep dated names
   */
  @Override
  public String getNameForSlot(long when)
  {
    // Only Organization reads names from the dated slots; every other kind ignores 'when' and
    // returns the plain name.
    if(!(this instanceof Organization)) {
      return getName();
    } else {
      // A null slot list or a time that no slot covers gives an empty string, not null.
      if(nameSlots == null) {
        return "";
      }
      ExtIterator it = nameSlots.iteratorAt(when);
  
      if (it != null && it.current() != null)
        return ((FieldStringData) ((DatedFieldDataSlot) it.current()).getData()).getString();
      else
        return "";
    }
  }

  /**
   * Add a Name and the associated start time
   * @param when the start time for this named
   * @param name the name that is valid from 'when'
   */
  public void addNameSlot(long when, String name) {
    if (getNameSlots() != null) {
      // The new slot runs from 'when' to Long.MAX_VALUE; how it overlaps existing slots is up to
      // SlotLinkedList.insert.
      DatedFieldDataSlot ds =new DatedFieldDataSlot(when, Long.MAX_VALUE, new FieldStringData(Util.getCurrentSandbox(), name));
      getNameSlots().insert(ds);
    }
  }
  
  /**
   * use the current value of the basic decription at the current time in order to fill the name at the design time
   * @param when the design time
   */
  public boolean updateDescription(long when) {
    String descr = getDescriptionFor(when);
    if (descr == null || !descr.equalsIgnoreCase(getDescription())) {
      // there is no slot at infinite --> create one! 
      // NOTE.. will you ever clear it? .. so leave it there
      
      // we use a very basic approach to recuperate the sandbox
      if(descriptionSlots.isEmpty2()) {
        DatedFieldDataSlot fs = new DatedFieldDataSlot(0, when, (new FieldStringData(getSandbox(), descr)));
        getDescriptionSlots().insert(fs);
      }
      
      addDescriptionSlot(when, getDescription());
      return true;
    } else {
      return false;
    }
  }

  /**
   * Get the description slots of the hierarchy
   * @return the slots
   */
  public SlotLinkedList getDescriptionSlots() {
    return descriptionSlots;
  }
  
  /**
   * Set the description slots of the hierarchy
   * @param c the Slot linked list 
   */
  public void setDescriptionSlots(SlotLinkedList c) {
    this.descriptionSlots = c;
  }
  
 /**
   * get the description for a specific time
   */
  @Override
  public String getDescriptionFor(long when)
  {
    if(descriptionSlots == null) {
      return "";
    }
    
    ExtIterator it = descriptionSlots.iteratorAt(when);

    if (it != null && it.current() != null)
      return ((FieldStringData) ((DatedFieldDataSlot) it.current()).getData()).getString();
    else
      return ""; 
  }

  /**
   * 
   * @param when
   * @param descr the description
   */
  public void addDescriptionSlot(long when, String descr) {
    if (getDescriptionSlots() != null) {
      DatedFieldDataSlot ds =new DatedFieldDataSlot(when, Long.MAX_VALUE, new FieldStringData(Util.getCurrentSandbox(), descr));
      getDescriptionSlots().insert(ds);
    }
  }

  /**
   * Writes the cost slots, the time scale and the name and description slots.
   * 
   * @param sout referenced ma ObjectOutput class
   * @throws IOException if I/O error occurs
   */
  @Override
  public void writeExternal(ObjectOutput sout) throws IOException
  {
    super.writeExternal(sout);

    // The category format number written here is read back as categoryVersion in readExternal; a
    // value above 2 tells the reader that name and description slot lists follow the time scale.
    sout.writeInt(8);

    sout.writeObject(getCostSlots());
    // getTimeScale() must not be null here or writing fails; resetFields and the cost constructor
    // set it, but the loading constructors do not.
    sout.writeInt(getTimeScale().getOrdinal());

    sout.writeObject(getNameSlots());
    sout.writeObject(getDescriptionSlots());
  }

  /**
   * Reads the category, supporting the older serialized formats.
   * 
   * @param reader referenced to ObjectInput class
   * @throws IOException if I/O error occurs
   * @throws ClassNotFoundException if cannot find the class correspond to the object
   */
  @Override
  public void readExternal(ObjectInput reader) throws IOException, ClassNotFoundException
  {
    super.readExternal(reader);

    // to read in the old start date
    if (formatVersion < 5)
    {
      if (formatVersion > 2)
      {
        setCostSlots((SlotLinkedList) reader.readObject());
        setTimeScale(TimeScale.forOrdinalOrNone(reader.readInt()));

      }
      setInternalId(reader.readLong());

     setInternalLock(reader.readLong());

      setName((String) reader.readObject());
      setDescription((String) reader.readObject());
      setParentId(reader.readLong());
      userVersion = reader.readLong();
      setActive(reader.readBoolean());
      addLinkedChild((UserDataBlock)reader.readObject());
    }
    else
    {
      categoryVersion = reader.readInt();
      setCostSlots((SlotLinkedList) reader.readObject());
      setTimeScale(TimeScale.forOrdinalOrNone(reader.readInt()));
      // Category format 2 or lower has no dated name and description lists, so each is rebuilt
      // with one slot starting at 0 from the plain name and description.
      if(categoryVersion > 2) {
        setNameSlots((SlotLinkedList) reader.readObject());
        setDescriptionSlots((SlotLinkedList) reader.readObject());
      } else {
        // creates an empty slot
        setNameSlots(new SlotLinkedList());
        setDescriptionSlots(new SlotLinkedList());
        
        // much happier if there is atleast on thing in there?
        addNameSlot(0, getName());
        addDescriptionSlot(0, getDescription());
      }
    }
    // Loading is not an edit, so the block is marked unmodified after every field has been set.
    setModified(false);
  }

  /**
   * Returns the kind of hierarchy this category belongs to.
   */
  @Override
  public int getCategoryType()
  {
    // The codes are 0 Organization, 1 ReOrganization, 2 JobClassification, 3 Skill and -1
    // otherwise. ReOrganization is checked before Organization, so a subclass of Organization gets
    // its own code.
    if (this instanceof JobClassification)
      return 2;
    else if (this instanceof ReOrganization)
      return 1;
    else if (this instanceof Organization)
      return 0;
    else if (this instanceof Skill)
      return 3;
    else
      return -1;
  }

  /**
   * Fetches a node in this hierarchy which has the full name specified. Full names are constructed using dot
   * ("."). For example, if an OrgUnit object "o" is defined with the name
   * "small", and has an ancestor with the name "large" then "o.getFullName()"
   * would return the String "large.small".
   * 
   * @param fullname the fully qualifying name of the requested node
   * @return the requested node in the hierarchy
   */
  public Object findByFullName(String fullname, long when)
  {
    HierarchicalCategory o;

    // Depth-first search: this node is checked first, then each child subtree in order; the first
    // match wins and null means no node in this subtree matches.
    if (getFullName(when).equals(fullname))
      return this;
    else if (hasChildren())
    {
      ExtIterator i = getChildren();
      i.reset();

      while (i.hasNext())
      {
        o = (HierarchicalCategory) ((HierarchicalCategory) i.next()).findByFullName(fullname, when);

        if (o != null)
          return o;
      }
      return null;
    }
    else
      return null;
  }

  /**
   * Returns the dot separated names of the ancestors and of this category.
   */
  public String getFullName(long when)
  {
    Stack stack = new Stack();
    BasicHierarchicalCategory curNode;
    StringBuffer strBuf;

    for (curNode = getParentAt(when); curNode != null; curNode = curNode.getParentAt(when))
      stack.push(curNode.getNameForSlot(when));

    strBuf = new StringBuffer();

    while (!stack.isEmpty())
    {
      strBuf.append((String) stack.pop());

      // Once the buffer holds text a dot follows each ancestor name, so a root with an empty name
      // adds no leading dot.
      if (strBuf.length() > 0)
        strBuf.append(".");
    }

    strBuf.append(getNameForSlot(when));

    return strBuf.toString();
  }

  /**
   * Same as {@link #getFullName(long)}.
   */
  public String getQualifiedName(long when)
  {
    return getFullName(when);
  }

  // Deep clone!
  @Override
  public void copyFieldsFrom(BasicHierarchicalCategory o)
  {
    copyCategoryFrom(o, -1L);
  }

  // Deep clone!
  public void copyCategoryFrom(BasicHierarchicalCategory o, long when)
  {
    if (o == null)
      return;

    super.copyFieldsFrom(o);
    // if the o.costSlots is not empty..
    if (((HierarchicalCategory) o).getCostSlots() != null)
    {
      // Each cost slot is copied into a new object, so later edits on the source do not affect
      // this copy. The slots are added to the existing list, including its default zero slot.
      ExtIterator it = ((HierarchicalCategory) o).getCostSlots().iterator();
      if (it != null)
      {
        it.reset();
        while (it.hasNext())
          getCostSlots().insert(new DatedDoubleSlot((DatedDoubleSlot) it.next()));
      }
    }

    setTimeScale(((HierarchicalCategory) o).getTimeScale());
    // A negative 'when' (as passed by copyFieldsFrom) copies every dated name and description
    // slot; otherwise only one slot at 'when' is added from the plain name and description already
    // copied by super.
    if(when < 0)  {
      if (((HierarchicalCategory) o).getNameSlots() != null) {
        ExtIterator it = ((HierarchicalCategory) o).getNameSlots().iterator();
        if (it != null) {
          it.reset();
          while (it.hasNext()) {
            getNameSlots().insert(new DatedFieldDataSlot((DatedFieldDataSlot) it.next()));
          }
        }
      }

      if (((HierarchicalCategory) o).getDescriptionSlots() != null) {
        ExtIterator it = ((HierarchicalCategory) o).getDescriptionSlots().iterator();
        if (it != null) {
          it.reset();
          while (it.hasNext()) {
            getDescriptionSlots().insert(new DatedFieldDataSlot((DatedFieldDataSlot) it.next()));
          }
        }
      }      
  } else {
      this.updateName(when);
      this.updateDescription(when);
    }
  }

  /** Returns the data flavor used for cloning copy/pasting category (aka all hierarchies) 
   * @return an object which represents this DataFlavor
   */
  public static DataFlavor getCategoryDataFlavor() {
    return dataFlavor;
  }
  
  /**
   * The DataFlavors specifiying which forms the user defined block is
   * represented
   * @return the user defined block data flavor
   */
  @Override
  public DataFlavor[] getTransferDataFlavors() {
    DataFlavor[] flavors = new DataFlavor[1];
    flavors[0] = getCategoryDataFlavor();
    return flavors;
  }

  /**
   * Check to see if the input <code>DataFlavor</code> is supported by this
   * <code>Transferable</code> object.
   * 
   * @param flavor to check
   * @return true if the <code>DataFlavor</code> is supported
   */
  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return flavor.equals(getCategoryDataFlavor());
  }

  /**
   * Returns the transferable object.
   * 
   * @param flavor get a representation of the <code>Transferable</code>
   *          object.
   * @throws UnsupportedFlavorException if this flavor is not supported
   * @throws IOException if an io error occurs
   * @return the required object
   */
  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    // Only the category flavor is supported, and the category itself is returned, not a copy.
    if (flavor.equals(getCategoryDataFlavor())) {
      return this;
    }
    throw new UnsupportedFlavorException(flavor);
  }
  
  /*------------------------------------------------------------------------------------
   * 
   * Field Definition
   * 
   *------------------------------------------------------------------------------------*/
  
  /**
   *  A field used by a hierarchical field to indicate a reference 
   *  to a resource.
   */  
  protected abstract static class ResourceReferenceField extends ReferenceField
  {
    public static final long serialVersionUID = 6685711004329789592L;

    public ResourceReferenceField()
    { 
    } 

    public ResourceReferenceField(int offset,
      int id,
      Sandbox project,
      ResourceBundle resourceBundle,
      String fieldName)
    {
      super(offset,
        id,
        16,
        resourceBundle,
        fieldName,
        new FieldReferenceData(project),
        FieldDataOperator.getParentOperator());
    }

    @Override
    public boolean isLoop()
    {
      return true;
    }

    @Override
    public abstract Object resolveTarget(FieldSandbox fs, FieldDataProvider fdp);

    @Override
    public ExtIterator getIterator(FieldSandbox fs)
    {
    // Only a project Sandbox can list resources; any other field sandbox gives null.
    if (fs instanceof Sandbox)
      return ((Sandbox)fs).getResourceManager().resourceIterator();
    else
      return null;  
    }
  }


  /**
   *  Field used to point to all of the resources of the project/
   */
  public static class AllResourceReferenceField extends ResourceReferenceField implements AllReferenceField
  {
    public static final long serialVersionUID = -362475026146414958L;

    public AllResourceReferenceField()
    { 
    } 

    public AllResourceReferenceField(int offset,
      int id,
      Sandbox project)
    {
      super(offset,
        id,
        project,
        resourceBundle,
        "AllResourceRefFld");
    }

    @Override
    public String getLabelName(boolean longForm)
    {
      return "[AllResources]";
    }

    @Override
    public Object resolveTarget(FieldSandbox fs, FieldDataProvider fdp)
    {
      if (fs instanceof Sandbox)
        return ((Sandbox)fs).getAllResources(fdp);
      else
        return null;  
    }
  }

  /**
   *  Dull marker interface so that we can recognize resource
   *  hierarchical fields that can point to all resources. 
   *  like resource pool members.
   */  
  public interface AllReferenceField
  {  
  }  
/**
   *  Field used to point to the direct resources of the project/
   */
  public static class DirectResourceReferenceField extends ResourceReferenceField
  {
    public static final long serialVersionUID = -6615071481748618194L;

    public DirectResourceReferenceField()
    { 
    } 

    public DirectResourceReferenceField(int offset,
      int id,
      Sandbox project)
    {
      super(offset,
        id,
        project,
        resourceBundle,
        "DirectResourceRefFld");
    }

    @Override
    public String getLabelName(boolean longForm)
    {
      return "[DirectResources]";
    }

    @Override
    public Object resolveTarget(FieldSandbox fs, FieldDataProvider fdp)
    {
      if (fs instanceof Sandbox)
        return ((Sandbox)fs).getDirectResources(fdp);
      else
        return null;  
     
    }
  }
  /**
    * Name field that returns the name valid at the start of the given slot
    */
  public static class NameField extends BasicHierarchicalCategory.BasicNameField {
    @Override
    public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot slot)
    {
      if(slot== null) {
        return super.fetchData(fs, fdp, slot);
      }
      // With a slot, the name is read at the slot's start; with no slot, the inherited behaviour
      // applies.
      return new FieldStringData(fs, ((HierarchicalCategory)fdp).getNameForSlot(slot.getStart()));
    }
    public static final long serialVersionUID = 675648166178174725L;

    /** default constructor */
    public NameField(){}
    /** 
     * constructor
     * @param id id of the field
     * @param attr "attribute" of the field
     * @param name name of the field
     * @param fs the underlying field sandbox (project)
     */
    public NameField(int id, int attr, int name, Sandbox fs)
    {
      this(id, attr, name, fs, nameItem);
    }

    /**
     * constructor
     */
    public NameField(int id, int attr, int name, Sandbox fs, XMLFieldItem xf)
    {
      super(id, attr, name, fs, xf);
    }

  }

  /**
   * Description field that returns the description valid at the start of the given slot
   */
  public static class DescriptionField extends BasicHierarchicalCategory.BasicDescriptionField {
 
    public static final long serialVersionUID = 4487385369720112715L;

    /** default constructor */
    public DescriptionField(){}  
     
    /** 
     * constructor
     * @param id id of the field
     * @param attr "attribute" of the field
     * @param name name of the field
     * @param sb the underlying sandbox
     */
    public DescriptionField(int id, int attr, int name, Sandbox sb)
    {
      this(id, attr, name, sb, descriptionItem);
    }
    
    /** 
     * constructor
     * @param id id of the field
     * @param fieldAttributes "attribute" of the field
     * @param resLabel name of the field
     * @param fSandBox the underlying sandbox
     * @param item xml field item
     */
    public DescriptionField(int id, int fieldAttributes, int resLabel, Sandbox fSandBox, XMLFieldItem item) {
      super(id, fieldAttributes, resLabel, fSandBox, item);
    }

    @Override
    public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot it)
    {
      if(it== null) {
        return super.fetchData(fs, fdp, it);
      }
      // With a slot, the description is read at the slot's start; with no slot, the inherited
      // behaviour applies.
      return new FieldStringData(fs, ((HierarchicalCategory)fdp).getDescriptionFor(it.getStart()));
    } 
  }

  /**
   * Field for cost rate
   */
  public static class CostRateField extends DefaultField 
     implements FieldGridCellEditorProvider, FieldGridCellRendererProvider, 
     ComparingField, DefaultFieldWidthProvider, DatedSlotListProvider {

    public static final long serialVersionUID = -1918849164084867429L;
    /** Default constructor. */
    public CostRateField()
    {
    }
    
    public CostRateField(int id, int attr, int name, Sandbox fs)
    {
      super(id, 
        attr, 
        name, 
        resourceBundle, 
        "Cost",
        costItem, 
        new FieldCostRateData(fs),
        FieldDataOperator.getParentOperator());
    }    
    
    @Override
    public void storeData(FieldSandbox fsd, FieldDataProvider fdp, FieldData fd, Slot it, FieldContext fc) throws FieldPutDataException {
      FieldCostRateData fcrd = (FieldCostRateData)fd;
      // Negative rates are rejected, and so are unit-based scales, since a cost rate here must be
      // tied to time.
      if(fcrd.getRate() >=0) {
        if (fcrd.getScale()== TimeScale.unit ) {
          throw new FieldPutDataException(resourceBundle.getString("Unit_based_cost_can"));
        }
        HierarchicalCategory hc = (HierarchicalCategory) fdp;
        // With no slot the rate updates the slot covering the sandbox's current date; with a slot
        // a new cost slot with that slot's start and end is inserted.
        if( it== null) {
          hc.setCostAt(((Sandbox)fsd).getCurrentDate(), fcrd.getRate(), fcrd.getScale());
        } else {
          DatedDoubleSlot newSlot = new DatedDoubleSlot(it.getStart(), it.getEnd(), fcrd.getRate());
          hc.getCostSlots().insert(newSlot);
        }
        hc.invalidate();
        // The category is invalidated and marked dirty and modified after every accepted store.
        hc.markDirty(false);
        hc.markModified();
      } else {
        throw new FieldPutDataException(resourceBundle.getString("Cost_cannot_be"));
      }
    }
    

    @Override
    public FieldData fetchData(
      FieldSandbox fsD, 
      FieldDataProvider fdp, 
      Slot slot) {
  
      if(slot== null) {
        // With no slot, the cost is read at the sandbox's current date.
        slot = new Slot(((Sandbox)fsD).getCurrentDate(), Long.MAX_VALUE);
      }
      return new FieldCostRateData(fsD, ((HierarchicalCategory)fdp).getCostAt(slot.getStart()), ((HierarchicalCategory)fdp).getTimeScale());
    }
    
    @Override
    public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
      if( container.getFieldDataProvider() == null)
        return new FieldGridTextRenderer();
      else
        return new GridCellWithButtonRenderer(new FieldGridTextRenderer(), 1);  
    }


    @Override
    public GridCellEditor getEditor(FieldCellEditorContainer container) {
      final FieldGridTextEditor textEditor = new FieldGridTextEditor(container.getSandbox());
      
      if (container.getFieldDataProvider()== null) {
        return new NullFDPGridCellTextEditor();
      } else {
        final GridCellWithButtonEditor pe = new GridCellWithButtonEditor(textEditor, false);
  
        pe.getButton().addActionListener(
          new ActionListener() 
          {
            @Override
            public void actionPerformed(ActionEvent e) 
            { 
              FieldDataProvider fdp = container.getFieldDataProvider();
              Organization orgUnit = null;
              Object ou = null;
              ExtListIterator iterator = ((HierarchicalCategory)fdp).getCostListIterator();
              TimeScale ts   = ((HierarchicalCategory)fdp).getTimeScale();
              FieldCostRateSlotEditDialog ed = new FieldCostRateSlotEditDialog(container.getSandbox(), iterator, ts, getDefaultFormat());
              ed.setEnabled(pe.isCellEnabled());
              ed.show();
  
              // Editing stops only when the dialog reports that data was accepted; the cell is
              // refreshed in every case.
              if(ed.getFieldData())
              {        
                container.setEditing(false);
              }             
              container.refresh();
              
            }
          });
          pe.setButtonEnabled(true);
          return pe;
      }
    }
    
    @Override
    public int compare(FieldDataProvider data1, boolean isAscending, FieldDataProvider data2){
      // Only categories are compared; any other pair counts as equal. A descending sort just flips
      // the sign.
      if((data1 instanceof BasicHierarchicalCategory) && (data2 instanceof BasicHierarchicalCategory))
      {
        HierarchicalCategory ou1 = (HierarchicalCategory)data1;
        HierarchicalCategory ou2 = (HierarchicalCategory)data2;
        // Costs are compared as of the current time.
        double d1 = ou1.getCostAt(System.currentTimeMillis());
        double d2 = ou2.getCostAt(System.currentTimeMillis());
       
        double val = d1 - d2;
        if(val < 0) {
          return (isAscending ? -1 : 1);
        } else if(val > 0) {
          return (isAscending ? 1 : -1);
        } else {
          return 0;
        }  
      }
      return 0;
    }
    
    @Override
    public int getWidth() {
      return 100;
    }

    @Override
    public int getRangeKind() {
      return 2;
    }

    @Override
    public SlotLinkedList getSlotList(FieldDataProvider fdp) {
      return ((HierarchicalCategory)fdp).getCostSlots();
    }
    
    @Override
    public Slot getSlot(FieldSandbox fs, FieldDataProvider fdp) {
      if (!(fdp instanceof HierarchicalCategory)) {return null;}
      SlotLinkedList cat = ((HierarchicalCategory)fdp).getCostSlots();
      if (cat == null || cat.count() == 0) {return null;}
      // The returned range runs from the start of the first slot to the start of the last slot,
      // not to its end; with a single slot both bounds are equal.
      return new Slot(cat.first().getStart(), cat.last().getStart());
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.fieldengine.DatedSlotListProvider#getIterator(com.selsaza.psnext.fieldengine.FieldSandbox, com.selsaza.psnext.fieldengine.FieldDataProvider)
     */
    @Override
    public ExtIterator getIterator(FieldSandbox fs, FieldDataProvider fdp) {
      // Unlike getCostAt, this assumes the cost list is not null.
      return ((HierarchicalCategory)fdp).getCostSlots().iterator();
    }
  }
  
  /**
   * Field to peform "all children" refs to fields
   */
  public static class AllChildrenReferenceField extends BasicHierarchicalCategory.AllChildrenReferenceField {
    
    public static final long serialVersionUID = 6685711004329789592L;
    
    public AllChildrenReferenceField() {
    }
    
    public AllChildrenReferenceField(FieldSandbox sb, int offset, int id) {
      super(sb, offset, id);
    }
  }
  
  /**
   * Field to peform "children" refs to fields
   */
  public static class DirectChildrenReferenceField extends BasicHierarchicalCategory.DirectChildrenReferenceField {
    
    public static final long serialVersionUID = 6685711004329789592L;
    
    public DirectChildrenReferenceField() {
    }
    
    public DirectChildrenReferenceField(FieldSandbox sb, int offset, int id) {
      super(sb, offset, id);
    }
  }
  
  /**
   * Field to peform "parent" refs to fields
   */
  public static class ParentReferenceField extends BasicHierarchicalCategory.ParentReferenceField {
    
    public static final long serialVersionUID = 6685711004329789592L;
    
    public ParentReferenceField() {
    }
    
    public ParentReferenceField(FieldSandbox sb, int offset, int id) {
      super(sb, offset, id);
    }
  }
} //CLASS
