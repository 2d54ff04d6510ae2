package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PolygonPanel;
import com.selsaza.psnext.util.Verify;

import java.awt.geom.Point2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * NodeShapeStyle changes the shape of nodes based on values of their task
 * data, to help visualize project realities.
 */
public class NodeShapeStyle implements Externalizable {
  /**
   * The shape codes 0 to 4 index shapeVertices and shapeInsets. No other code has an entry, and
   * the arrays are not bounds-checked.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.load("projectplanner.NodeShapeStyle");
  /**
   * The serial version UID.
   */
  public static final long serialVersionUID = 1L;

  //
  // Here are the definitions of the shapes.
  //

  /**
   * The shape vertices for <code>NodeShapeStyle</code>.
   */
  private static final Point2D.Float shapeVertices[][] = new Point2D.Float[5][];

  /**
   * The shape insets for <code>NodeShapeStyle</code>.
   */
  private static final PolygonPanel.Insets2D shapeInsets[] = new PolygonPanel.Insets2D[5];

  static { // static block
    // INDENT is a fraction of the unit square. For example, a 200-pixel-wide node is slanted or
    // notched by 18 pixels on each side.
    float INDENT = 0.09F;

    //
    // Rectangle
    //

    shapeVertices[0] = new Point2D.Float[5];
    // Vertices lie in the unit square. The last point repeats the first, which closes the polygon.
    shapeVertices[0][0] = new Point2D.Float(0.0F, 0.0F);
    shapeVertices[0][1] = new Point2D.Float(1.0F, 0.0F);
    shapeVertices[0][2] = new Point2D.Float(1.0F, 1.0F);
    shapeVertices[0][3] = new Point2D.Float(0.0F, 1.0F);
    shapeVertices[0][4] = new Point2D.Float(0.0F, 0.0F);
    shapeInsets[0] = new PolygonPanel.Insets2D(0.0F, 0.0F, 0.0F, 0.0F);

    //
    // Parallelogram
    //

    shapeVertices[1] = new Point2D.Float[5];
    shapeVertices[1][0] = new Point2D.Float(INDENT, 0.0F);
    shapeVertices[1][1] = new Point2D.Float(1.0F, 0.0F);
    shapeVertices[1][2] = new Point2D.Float(1.0F - INDENT, 1.0F);
    shapeVertices[1][3] = new Point2D.Float(0.0F, 1.0F);
    shapeVertices[1][4] = new Point2D.Float(INDENT, 0.0F);
    // The left and right insets equal INDENT, which keeps content out of the slanted edges. The
    // top and bottom insets are zero.
    shapeInsets[1] = new PolygonPanel.Insets2D(0.0F, INDENT, 0.0F, INDENT);

    //
    // Mirrored parallelogram
    //

    shapeVertices[2] = new Point2D.Float[5];
    shapeVertices[2][0] = new Point2D.Float(0.0F, 0.0F);
    shapeVertices[2][1] = new Point2D.Float(1.0F - INDENT, 0.0F);
    shapeVertices[2][2] = new Point2D.Float(1.0F, 1.0F);
    shapeVertices[2][3] = new Point2D.Float(INDENT, 1.0F);
    shapeVertices[2][4] = new Point2D.Float(0.0F, 0.0F);
    shapeInsets[2] = new PolygonPanel.Insets2D(0.0F, INDENT, 0.0F, INDENT);

    //
    // Hexagon
    //

    shapeVertices[3] = new Point2D.Float[7];
    shapeVertices[3][0] = new Point2D.Float(INDENT, 0.0F);
    shapeVertices[3][1] = new Point2D.Float(1.0F - INDENT, 0.0F);
    shapeVertices[3][2] = new Point2D.Float(1.0F, 0.5F);
    shapeVertices[3][3] = new Point2D.Float(1.0F - INDENT, 1.0F);
    shapeVertices[3][4] = new Point2D.Float(INDENT, 1.0F);
    shapeVertices[3][5] = new Point2D.Float(0.0F, 0.5F);
    shapeVertices[3][6] = new Point2D.Float(INDENT, 0.0F);
    shapeInsets[3] = new PolygonPanel.Insets2D(0.0F, INDENT, 0.0F, INDENT);

    //
    // Notched on both sides
    //

    shapeVertices[4] = new Point2D.Float[7];
    shapeVertices[4][0] = new Point2D.Float(0.0F, 0.0F);
    shapeVertices[4][1] = new Point2D.Float(1.0F, 0.0F);
    shapeVertices[4][2] = new Point2D.Float(1.0F - INDENT, 0.5F);
    shapeVertices[4][3] = new Point2D.Float(1.0F, 1.0F);
    shapeVertices[4][4] = new Point2D.Float(0.0F, 1.0F);
    shapeVertices[4][5] = new Point2D.Float(INDENT, 0.5F);
    shapeVertices[4][6] = new Point2D.Float(0.0F, 0.0F);
    shapeInsets[4] = new PolygonPanel.Insets2D(0.0F, INDENT, 0.0F, INDENT);
  }

  /**
   * Creates a style with no shape sets.
   */
  public NodeShapeStyle() {
    super();
  }

  /**
   * Creates a style with a single shape set using the default filter code
   * from the given sandbox.
   *
   * @param sandbox the given sandbox to take the filter from.
   */
  public NodeShapeStyle(Sandbox sandbox) {
    // One node type, whose single shape set uses filter code 2.
    this(sandbox, new int[] {2});
  }

  /**
   * Given a number of filter codes, creates a node style.
   *
   * @param sandbox the given sandbox to apply to the filter set.
   * @param codeSet the filter codes.
   */
  public NodeShapeStyle(Sandbox sandbox, int[] codeSet) {
    // One list per filter code, and each list starts with one shape set.
    this.shapeSets = new LinkedNodeList[codeSet.length];
    for (int i = 0; i < shapeSets.length; i++) {
      shapeSets[i] = new LinkedNodeList();
      shapeSets[i].add(new ShapeSet(sandbox, codeSet[i]));
    }
  }

  /**
   * Creates a copy of <code>shapeStyle</code>, cloning all of the <code>ShapeSet</code>
   * elements.
   *
   * @param shapeStyle the shape style to clone.
   */
  public NodeShapeStyle(NodeShapeStyle shapeStyle) {
    // The lists are new, and each ShapeSet is cloned. A ShapeSet clone still shares its Field with
    // the original.
    this.shapeSets = new LinkedNodeList[shapeStyle.shapeSets.length];
    for (int i = 0; i < shapeSets.length; i++) {
      shapeSets[i] = new LinkedNodeList<Object>();
      ExtIterator it = shapeStyle.shapeSets[i].extIterator();
      for (it.first(); it.hasNext(); ) {
        shapeSets[i].add(((ShapeSet) it.next()).clone());
      }
    }
  }

  /**
   * Returns a copy of this shape style, cloning all of the <code>ShapeSet</code>
   * elements.
   *
   * @return a copy of this shape style.
   */
  @Override
  public Object clone() {
    return new NodeShapeStyle(this);
  }

  /**
   * Writes this NodeShapeStyle into the specified ObjectOutput stream for persistence.
   *
   * @param out  The stream to write the NodeShapeStyle to.
   *
   * @exception  IOException	Includes any I/O exceptions that may occur.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Version 1 writes the whole array of lists. Version 0 held a single list, and readExternal
    // wraps that list into a one-element array.
    out.writeInt(1);
    out.writeObject(shapeSets);
  }

  /**
   * Reads a NodeShapeStyle from the specified ObjectInput stream.
   *
   * @param in  The stream to read the NodeShapeStyle from.
   *
   * @exception  IOException                This will include native I/O exceptions.
   * @exception  ClassNotFoundException     This will indicate that the class could not
   *            be found in the class path.
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    if (version < 1) {
      // support old configurations
      shapeSets = new LinkedNodeList[1];
      shapeSets[0] = (LinkedNodeList<?>) in.readObject();
    } else {
      shapeSets = (LinkedNodeList[])in.readObject();
    }
  }

  /**
   * Returns the shape vertices.
   *
   * @param shapeCode the shape code.
   * @return the shape vertices.
   */
  public static Point2D.Float[] getVertices (int shapeCode) {
    return shapeVertices[shapeCode];
  }

  /**
   * Returns the polygon parameters of the given shape.
   *
   * @param shapeCode the shape code.
   * @return the vertices and insets of the shape.
   */
  public static PolygonPanel.Parameters getPolygonParameters (int shapeCode) {
    return new PolygonPanel.Parameters(shapeVertices[shapeCode], shapeInsets[shapeCode]);
  }

  //
  // The Shape Set Accessor Members Are Below.
  //

  /**
   * The shape set lists, one per node type.
   */
  public LinkedNodeList[] shapeSets;

  /**
   * Returns the ShapeSet at the given position for a given node type.
   *
   * @param shapeSetIndex the given index.
   * @param nodeType the given node type.
   * @return the ShapeSet, or null if the position is past the end of the list.
   */
  public ShapeSet getShapeSet(int shapeSetIndex, int nodeType) {
    // A past-the-end index gives null rather than an exception. A nodeType outside the array still
    // throws.
    if (shapeSetIndex < shapeSets[nodeType].size()) {
      return (ShapeSet) shapeSets[nodeType].get(shapeSetIndex);
    }
    return null;
  }

  /**
   * Returns the primary shape set.
   *
   * @param shapeSetIndex the given shape set index.
   * @return the primary shape set.
   */
  public ShapeSet getPrimaryShapeSet(int shapeSetIndex) {
    return getShapeSet(shapeSetIndex, 0);
  }

  /**
   * Adds a shape set for the given node type, creating the list if needed.
   *
   * @param shapeSet the shape set to add.
   * @param nodeType the given node type.
   */
   public void addShapeSet(ShapeSet shapeSet, int nodeType) {
    // The array is created only when it is null. An existing array is not grown, so nodeType must
    // already fit in it.
    if (shapeSets == null) {
      shapeSets = new LinkedNodeList[1+nodeType];
    }
    if (shapeSets[nodeType] == null) {
      shapeSets[nodeType] = new LinkedNodeList();
    }
    shapeSets[nodeType].add(shapeSet);
  }

  /**
   * Appends a shape set to the list of the given node type.
   *
   * @param shapeSet the shape set to append.
   * @param nodeType the node type.
   */
  public void appendShapeSet(ShapeSet shapeSet, int nodeType) {
    shapeSets[nodeType].add(shapeSet);
  }

  /**
   * Inserts a shape set at the given position for the given node type.
   *
   * @param position the position where the shape set is to be placed.
   * @param shapeSet the shape set to insert.
   * @param nodeType the given node type.
   */
  public void insertShapeSet(int position, ShapeSet shapeSet, int nodeType) {
    // Negative positions are clamped to 0, which inserts at the front.
    shapeSets[nodeType].add(Math.max(position, 0), shapeSet);
  }

  /**
   * Removes the shape set at a given position within a given node grouping index.
   *
   * @param position the given position index.
   * @param nodeType the given node type.
   */
  public void removeShapeSet(int position, int nodeType) {
    // A position past the end is ignored.
    if (position < shapeSets[nodeType].size()) {
      shapeSets[nodeType].remove(position);
    }
  }

  /**
   * Returns the number of shape sets for the given node type.
   *
   * @param nodeType the given node type.
   * @return the number of shape sets for the given node type.
   */
  public int getShapeSetCount(int nodeType) {
    return shapeSets[nodeType].size();
  }

  /**
   * Find the first matching shape filter based on what node type is passed
   * in, and return it.  Also, plugs in a field data provider when it
   * applies, otherwise, constant values shall be returned.
   *
   * @param sandbox the given sandbox.
   * @param dataProvider the field data provider to plug in if it applies.
   * @param itr the given iterator.
   * @param offsetIndex the given position index.
   * @return the first matching shape filter.
   */
  public ShapeSet findMatchingShapeSet(FieldSandbox sandbox, FieldDataProvider dataProvider, ExtIterator itr, int offsetIndex) {
    //
    // The entries are tested from the last one backwards; the first match wins.
    //

    ExtIterator tempItr = shapeSets[offsetIndex].extIterator();
    // The walk goes from the last entry back to the first, so later entries take precedence.
    for (tempItr.last(); tempItr.hasPrevious(); ) {
      ShapeSet nodeContextPart = (ShapeSet) tempItr.previous();
      try {
        FieldBooleanData contextResult;
        // A filter is evaluated only if it exists and either no provider is given or the provider
        // ids match. Otherwise the set counts as matching unconditionally.
        if (
          (nodeContextPart.getFilter() != null) && ((dataProvider == null) ||
          (nodeContextPart.getFilter().getProviderId() == dataProvider.getFieldDataProviderId())
        )) {
          contextResult = (FieldBooleanData) nodeContextPart.getFilter().getDataForced(sandbox, dataProvider, null, itr, null);
        } else {
          contextResult = new FieldBooleanData(sandbox, true);
        }
        if (contextResult != null) {
          if (contextResult.getValue()) {
            return nodeContextPart;
          }
        }
      } catch (FieldGetDataException fx) {
        // a filter that cannot be evaluated does not match
      }
    }
    // Null means no shape set matched, including when the list is empty.
    return null;
  }

  /**
   * Collects the fields of the given type referenced by the filters
   * of all shape sets into the given set.
   *
   * @param fieldType the filter type.
   * @param fieldSet the filter set.
   */
  public void applyFilterSet(int fieldType, Set fieldSet) {
    for (int i = 0; i < shapeSets.length; i++) {
      ExtIterator it = shapeSets[i].extIterator();
      for (it.first(); it.hasNext(); ) {
        ((ShapeSet) it.next()).applyFilterSet(fieldType, fieldSet);
      }
    }
  }

  /**
   * Apply my filters to this set.
   *
   * @param filterSet the filter set.
   */
  public void applyFilters(Set filterSet) {
    for (int i = 0; i < shapeSets.length; i++) {
      ExtIterator it = shapeSets[i].extIterator();
      for (it.first(); it.hasNext(); ) {
        ((ShapeSet) it.next()).applyFilters(filterSet);
      }
    }
  }

  /**
   * Returns TRUE if this NodeShapeStyle contains the given field.
   *
   * @param field the given field.
   * @return TRUE if this NodeShapeStyle contains the given field.
   */
  public boolean containsField(Field field) {
    for (int i = 0; i < shapeSets.length; i++) {
      ExtIterator it = shapeSets[i].extIterator();
      for (it.first(); it.hasNext(); ) {
        if (((ShapeSet) it.next()).referencesField(field)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Ensures that a shape set list exists for the given <code>offsetIndex</code>,
   * appending one with a default shape set if the index is just past the end.
   *
   * @param sandbox the given sandbox.
   * @param DEFAULT_FILTER_CODE the default filter code.
   * @param offsetIndex the given offset index.
   */
  public void ensureShapeSet(Sandbox sandbox, int DEFAULT_FILTER_CODE, int offsetIndex) {
    if (offsetIndex >= shapeSets.length) {
      // Only one list can be added per call, so the index may exceed the current length by exactly
      // one.
      Verify.isTrue(offsetIndex == shapeSets.length);
      LinkedNodeList[] newSets = shapeSets;
      shapeSets = new LinkedNodeList[offsetIndex+1];
      System.arraycopy(newSets, 0, shapeSets, 0, newSets.length);
      shapeSets[offsetIndex] = new LinkedNodeList();
      shapeSets[offsetIndex].add(new ShapeSet(sandbox, DEFAULT_FILTER_CODE));
    }
  }

  /**
   * Refreshes all filters against the given sandbox and removes the shape
   * sets whose filter no longer resolves.
   *
   * @param sandbox the given sandbox.
   * @return always <code>true</code>.
   */
  public boolean pruneShapeSets(FieldSandbox sandbox) {
    boolean allContextsValid = true;
    for (int i = 0; i < shapeSets.length; i++) {
      ExtIterator it = shapeSets[i].extIterator();
      for (it.first(); it.hasNext(); ) {
        // A set whose filter no longer resolves is dropped. A set with no filter is always kept.
        if (!((ShapeSet) it.next()).refresh(sandbox)) {
          it.remove();
        }
      }
    }
    // allContextsValid is never changed, so the return value is always true.
    return allContextsValid;
  }

  /**
   * Returns TRUE if this does in fact equal another Object.
   *
   * @param obj the other object.
   * @return TRUE if this does in fact equal another Object.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof NodeShapeStyle) {
      NodeShapeStyle other = (NodeShapeStyle) obj;
      // Arrays of different lengths are unequal. Each list is compared element by element, and a
      // list that is longer than its counterpart makes the styles unequal.
      if (shapeSets.length == other.shapeSets.length) {
        for (int i = 0; i < shapeSets.length; i++) {
          ExtIterator it = shapeSets[i].extIterator();
          it.first();
          ExtIterator jt = other.shapeSets[i].extIterator();
          jt.first();
          while (it.hasNext() && jt.hasNext()) {
            ShapeSet ss = (ShapeSet) it.next();
            ShapeSet os = (ShapeSet) jt.next();
            if (!ss.equals(os)) {
              return false;
            }
          }
          // test that the shape sets lengths are equal
          if (it.hasNext() != jt.hasNext()) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * ShapeSet pairs a filter with a mode; nodes matching the filter
   * take the shape of this set.
   */
  public static class ShapeSet implements Externalizable {
    /**
     * The shape set serial UID.
     */
    public static final long serialVersionUID = 899655444434667847L;

    /**
     * The filter.
     */
    public Field field = null;

    /**
     * The mode.
     */
    private int mode = 0;

    /**
     * Default constructor. Sets the receiver's filter to null, and its mode to 0.
     */
    public ShapeSet() {
    }

    /**
     * Constructs a ShapeSet with the default filter from <code>sandbox</code> and a mode of 0.
     *
     * @param sandbox the sandbox that will contain the receiver.
     */
    public ShapeSet(Sandbox sandbox) {
      // The mode is set to 0 after the delegated constructor has already done so.
      this(sandbox, 2);
      mode = 0;
    }

    /**
     * Constructs a ShapeSet with the filter from <code>sandbox</code> whose code is DEFAULT_FILTER_CODE.
     * The mode is also set 0.
     *
     * @param sandbox the sandbox that will contain the receiver.
     * @param DEFAULT_FILTER_CODE code of the filter that will become the receiver's filter.
     */
    public ShapeSet(Sandbox sandbox, int DEFAULT_FILTER_CODE) {
      // Filter code 2 is the default. The bundle string is what getFilterField receives as its
      // fallback name.
      field = (FilterField) sandbox.getFilterField(DEFAULT_FILTER_CODE, resourceBundle.getString("_No_Filter_"));
      mode = 0;
    }

    /**
     * Constructor which creates a copy of the other shape set.
     *
     * @param other the shape set to copy.
     */
    public ShapeSet(ShapeSet other) {
      this.field = other.field;
      this.mode = other.mode;
    }

    /**
     * Returns a copy of this instance.
     *
     * @return a copy of this instance.
     */
    @Override
    public Object clone() {
      return new ShapeSet(this);
    }

    /**
     * Saves the persistent state of this object, preceded by a version number.
     *
     * @param out ObjectOutput stream to save the shape set into.
     * @exception IOException       if an I/O error occurs while writing the output stream.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      // The version int is written for format checks, but readExternal reads it and ignores it.
      out.writeInt(0);
      out.writeObject(field);
      out.writeInt(mode);
    }

    /**
     * Restores the persistent state of this object.
     *
     * @param in ObjectInput stream from which to get the shape set.
     * @exception IOException if an I/O error occurs while reading the input stream.
     * @exception ClassNotFoundException if any of the classes serialized as part of the object were not found.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // The version is ignored; only one format is read.
      in.readInt();
      field = (Field) in.readObject();
      mode = in.readInt();
    }

    /**
     * Returns the filter of the shape set.
     *
     * @return the filter of the shape set.
     */
    public FilterField getFilter() {
      return (FilterField) field;
    }

    /**
     * Sets the receiver's filter.
     *
     * @param filter the filter
     */
    public void setFilter(FilterField filter) {
      this.field = filter;
    }

    /**
     * Returns the mode.
     *
     * @return the mode.
     */
    public int getMode() {
      return mode;
    }

    /**
     * Sets the mode.
     *
     * @param index the mode.
     */
    public void setMode(int index) {
      this.mode = index;
    }

    /**
     * Returns <code>TRUE</code> if the filter references the given field.
     *
     * @param field the given field.
     * @return <code>TRUE</code> if the filter references the given field.
     */
    public boolean referencesField(Field field) {
      if (this.field != null) {
        return this.field.isEquivalent(field);
      }
      return false;
    }

    /**
     * Collects the fields of the given type referenced by the filter into the field set.
     *
     * @param fieldType the given field type.
     * @param fieldSet the field set.
     */
    public void applyFilterSet(int fieldType, Set fieldSet) {
      if (field != null) {
        field.collectFields(fieldType, fieldSet);
      }
    }

    /**
     * Applies the receiver's filter to this set.
     *
     * @param filterSet the filter set.
     */
    public void applyFilters(Set filterSet) {
      if (field != null) {
        field.collectKeys(filterSet);
      }
    }

    /**
     * Refreshes the filter against the given sandbox.
     *
     * @param sandbox the sandbox that now contains the filter.
     * @return <code>false</code> if the filter no longer resolves, <code>true</code> otherwise.
     */
    public boolean refresh(FieldSandbox sandbox) {
      if (field != null) {
        // resolveSelf may return null, and then the filter is cleared and the set is reported
        // invalid.
        field = (Field) field.resolveSelf(sandbox);
        return (field != null);
      }
      return true;
    }

    /**
     * Determines whether <code>obj</code> is the same shape set as this. Both shapes
     * are the same if they have the same mode and equal filters.
     *
     * @param obj the object to test.
     * @return <code>true</code> if <code>obj</code> is equivalent to this, <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ShapeSet) {
        ShapeSet other = (ShapeSet) obj;
        return (mode == other.mode) && (field == null ? other.field == null : field.equals(other.field));
      }
      return false;
    }
  }
}
