/*
 * Defines user-defined fields: a base UserField plus nested subclasses that the static create
 * factory picks from the data type code, the range type and some parse-flag bits. Values live per
 * provider in that provider's UserDataBlock, one UserData object per field, and fetchData falls
 * back first to the optional formula and then to a reset copy of the field's template data.
 * References to users, labor resources, organizations and pick-list entries are kept as text plus
 * id, and resolved against the sandbox when stored, checked for compatibility or validated.
 * Classes that override writeExternal write their own version int before calling super, so a
 * stream opens with the outermost subclass's version. Grid cells get renderers and editors whose
 * buttons open chooser dialogs, and the result is written back through storeData or set as the
 * field's default provider.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.BasicUserProvider;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.HierarchicalCategoryPickList;
import com.selsaza.psnext.framework.MemoFieldGridCellEditor;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SelectResFromOrgsDialog;
import com.selsaza.psnext.framework.SelectUserFromOrgsDialog;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.URLCellEditor;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.UnitProvider;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.UserDatedDataEditDialog;
import com.selsaza.psnext.projectplanner.UserDistrDataEditDialog;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.SpecialTextFieldGridTextEditor;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.setup.ValueListDialog;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridSpecialTextRenderer;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellRichTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextAreaRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.dbinterface.ColDef;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import lombok.SneakyThrows;

/**
 *
 * A user defined field: i.e. a dynamic field.
 */
public class UserField extends DefaultField implements ComparingField {

	/**
	 * Bundle for the error texts, dialog titles and labels used throughout this file, read by key
	 * with getString.
	 */
	public static ResourceBundle messages = ExtResourceBundle.getBundle("fieldengine.UserField");

	public static final long serialVersionUID = 1709869364599050596L;

	/** A second formula held with the field; a copy of the field gets its own clone of it. */
	public ExpressionField secondaryFormula;

	/**
	 * Holds the tooltip text. getTooltip and setTooltip read and write it, and it is copied and
	 * serialized together with the formula.
	 */
	private String label3;
	/**
	 * Optional expression that supplies the value when a provider has no stored data (see
	 * fetchData). setFormula rejects incompatible or self-referencing formulas, and validateWith
	 * may drop or replace it.
	 */
	public ExpressionField  formula;
	/**
	 * Caption set through setCaption. getKey2 returns it when it is set, and it is the last item
	 * writeExternal writes (stream version 3).
	 */
	private String			 customName;

	/**
	  * Returns a data block, used to store the user data for any Field.
	  *
	  * @param fdp The provider for this Field.
	  * @return Data block for this Field, associated to a given provider.
	  */
	 public UserDataBlock getDataBlock ( FieldDataProvider fdp ) {
	 	// A null provider yields null, so every caller that goes through here must cope with a
	 	// missing block.
	 	return ( fdp != null ? fdp.getUserDataBlock() : null );
	 }

	/**
	  * Constructs an empty UserField.
	  */
	 public UserField () {
	 	// Externalizable needs a public no-argument constructor; this one passes ids -1, flags 0,
	 	// and no data or operator, and readExternal fills in the state later.
	 	this(-1, -1, 0, null, null);
	 }

	 public UserField (int objectId, int extentId, int parseFlags,
	                           FieldData fieldData, FieldDataOperator operator ) {
	    // Null is passed for two DefaultField arguments. The default text starts empty, and the
	    // field starts with no formula.
	    super( objectId, extentId, parseFlags, null, null,
	           fieldData, operator );
		setDefaultText("");
		this.label3  = "";
		this.formula = null;
	 }

	 /**
	  * Copy constructor.
	  *
	  * @param source The source for a copy.
	  */
	 public UserField (UserField source) {
	 	// Beyond what super copies, this copies only the tooltip and a clone of the formula, so
	 	// later edits to the copy's formula do not reach the source. copyTo carries more settings.
	 	super(source);
	 	label3 = source.label3;
	 	if ( source.formula != null ) {
	 		formula = (ExpressionField) source.formula.clone();
	 	}
	 }

	 /**
	  * A caption that is set is the key. Without one, a provider id below -1 or a field id of
	  * 100000000 or more returns the caption, which is then null; any other field uses the
	  * inherited key. Example: provider id -2 with no caption gives null, and provider id 5 with
	  * field id 42 gives super.getKey2().
	  */
	 @Override
	 public String getKey2 () {
	 	if( customName==null )
	 		if( getProviderId() < -1 || getFieldId()>= 100000000 )
	 			return customName;
	 		else
	 			return super.getKey2 ();
	 	return customName;
	 }

	 /**
	  * Stores the caption only, without passing it to DefaultField; getKey2, copyTo and
	  * writeExternal read it back.
	  */
	 @Override
	 public void setCaption(String title) {
		 customName = title;
	 }

	 @Override
	public void setDefaultText(String defaultText) {
		super.setDefaultText(defaultText);
	}

	@Override
	public Object clone () {
	 	// The copy is built through the create factory, so it gets the subclass that fits its type
	 	// code and range. This field's own field id is passed as the extent.
	 	UserField rc = create( getProviderId(), getFieldId(), getFlags(),
	 							getDataCopy(), getRangeType(),
	 							getDefaultOperator() );
	 	// copyTo then puts this field's own settings on the new instance: tooltip, caption,
	 	// formula, format, default provider, extension, pick list and secondary formula.
	 	copyTo( rc );
	 	return rc;
	 }

	 @SneakyThrows
	 public void copyTo (UserField rc) {
	 	rc.label3  = label3;
	 	rc.customName = customName;
	 	if ( formula != null ) {
	 		rc.formula = (ExpressionField) formula.clone();
	 	}
	 	// The copy's default text is set to this field's base name, not to this field's default
	 	// text.
	 	rc.setDefaultText(getBaseName());
	 	// When the format is marked as cloned, the copy gets no format of its own. Otherwise it
	 	// gets a clone of the format, or null when there is none.
	 	if ( ! isFormatCloned() ) {
	 		FieldFormat format = getFormat();
	 		if ( format != null ) { format = (FieldFormat) format.clone(); }
		 	rc.setFormat( format );
		} else {
			rc.setFormat((FieldFormat) null);
		}

	 	// The default value provider is cloned, so editing the copy's default leaves this field's
	 	// default unchanged.
	 	if ( getDefaultProvider() != null ) {
	 		rc.setDefaultProvider((DefaultValueProvider) getDefaultProvider().clone());
	 	}
	 	if ( getExtension() != null ) {
	 		// The copy gets the same extension column.
	 		rc.applyExtension(getExtension());
	 	}
	 	// Both sides must take pick lists. The copy receives whatever getPickList returns, and
	 	// nothing here clones it.
	 	if ( this instanceof EditablePickListProvider && rc instanceof EditablePickListProvider ) {
	 		((EditablePickListProvider) rc).setPickList(((EditablePickListProvider) this).getPickList());
	 	}
		// The secondary formula is cloned like the main formula, so the two fields hold separate
		// instances.
		if ( secondaryFormula != null ) {
			rc.secondaryFormula = (ExpressionField) secondaryFormula.clone();
		}
	 }

	 /**
	  * Fields whose string values can be checked against a pick list. UserListField and
	  * UserStringField implement it, and copyTo and validateWith use it to move the pick list
	  * between fields and sandboxes.
	  */
	 public static interface EditablePickListProvider
	 		extends FieldStringData.EnumValueProvider {

	 	void setPickList ( BasicPickList pickList );

	 	BasicPickList getPickList ();

	 	String getName();

	 	/**
	 	 * False means the field keeps free values even when it holds a pick list; validateWith
	 	 * copies the list into the sandbox only when this is true.
	 	 */
	 	public boolean usesPickList();

		/**
		 * Matches the field data against the pick list entries.
		 *
		 * @throws FieldPutDataException
		 */
		Object matchPickListEntry ( FieldSandbox sandbox,
						  FieldData data ) throws FieldPutDataException;
	 }

	 @Override
	 public void writeExternal (ObjectOutput out) throws IOException {
	 	// Stream layout: version int, superclass state, tooltip, formula, then the caption (the
	 	// '$' stamp only sets the caption; it writes nothing). Subclasses write their own version
	 	// int in front of all of this. readExternal must read the fields back in the same order.
	 	out.writeInt(3);	// Version
	 	super.writeExternal(out);
	 	out.writeObject(label3);
	 	out.writeObject(formula);
	 	writeStamp(out, '$');
	 	out.writeObject(customName);
	 }

	 /**
	  * Reads back what writeExternal wrote. Each later item is read only when the stored version
	  * is high enough, so a version 1 stream leaves the formula and caption as the constructor set
	  * them. A subclass must read its own version int before calling this.
	  */
	 @Override
	 public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
	 	final int version = in.readInt();
	 	super.readExternal(in);
		if (version >= 1 )	{ label3 = (String) in.readObject();	}
		if (version >= 2 )	{ formula = (ExpressionField) in.readObject(); }
		if (version >= 3 )	{ customName = (String) in.readObject(); }
	 }

	 /**
	  * Return this Field as a UnitGroup.Provider, or null if not supported.
	  */
	 public UnitGroup.Provider getUnitGroupProvider () {
	 	// Returns this field when its runtime class implements UnitGroup.Provider, so callers need
	 	// no instanceof check.
	 	return ( this instanceof UnitGroup.Provider ?
	 	 		 (UnitGroup.Provider) this : null );
	 }

	 /**
	 * Tests if this Field has the input provider ID either as a direct or
	 * indirect reference.
	 *
	 * @param eid The reference to look for.
	 * @return True if found.
	 */
	@Override
	public boolean hasProviderId(int eid) {
		// A reference counts as found when the inherited check finds it, or when the formula
		// refers to that provider.
		if (super.hasProviderId(eid))
			return true;
		if (formula != null) {
			return formula.hasProviderId(eid);
		}
		return false;
	}


	/**
	 * Asks the formula whether it aliases fld while the formula carries this field's id for the
	 * moment. The finally block restores the formula's own id even when isAliasOf throws. Without
	 * a formula, no field is an alias.
	 */
	@Override
	public boolean isAliasOf ( Field fld ) {
		if ( formula != null ) {
			final int fid = formula.getFieldId();
			try {
				formula.setFieldId(getFieldId());
				return formula.isAliasOf(fld);
			} finally {
				formula.setFieldId(fid);
			}
		} else {
			return false;
		}
	}

	/**
	 * A field is referenced when it is equivalent to this one or when the formula depends on it.
	 * Here a non-Field object is never referenced; subclasses add their pick lists.
	 */
	@Override
	public boolean referencesItem( Object object ) {
		if ( object instanceof Field ) {
			return isEquivalent((Field) object) ||
				   (formula != null && formula.dependsOn((Field) object, null));
		} else {
			return false;
		}
	 }

	/**
	 * Beyond the inherited check, the provider's owner decides. A Project answers with isEditable;
	 * a labor resource, cost or user answers with the matching permission of its organization. A
	 * missing organization, a null provider or any other provider type leaves the field writable.
	 */
	@Override
	public boolean isWritable(
			FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext ctx ) {
		if ( !super.isWritable(sandbox, provider, slot, ctx) ) {
			return false;
		} else if ( provider == null ) {
			return true;
		}  else if ( provider instanceof Project ) {
			return ((Project) provider).isEditable();
		} else if ( provider instanceof LaborResource ) {
			final Organization org = ((LaborResource) provider).getOrganization();
			return ( org == null ? true : org.isEditable() );
		} else if ( provider instanceof Cost ) {
			final Organization org = ((Cost) provider).getOrganization();
			return ( org == null ? true : org.areCostsEditable() );
		} else if ( provider instanceof User ) {
			final Organization org = ((User) provider).getOrganization();
			return ( org == null ? true : org.areUsersEditable() );
		} else {
			return true;
		}
	}

	@Override
	public String getTooltip () 			{ return label3; }
	@Override
	public void   setTooltip (String label) { label3 = label; }

	/**
	 * Sets or clears flag 524288, the same bit that isOverridable tests.
	 */
	public void setOverridable (boolean ovr)  {
		if ( ovr ) {
			addParseFlags(524288);
		} else {
			clearFlags(524288);
		}
	}

	public boolean isOverridable()	{ return hasFlags(524288); }

	/**
	 * The extension column of the field: the column of its object's table its values are saved in
	 * (its column definition), null when its values live only in the user data blocks.
	 */
	public ColDef getExtension() {
		return getColDef();
	}

	/** Makes the given extension column the one the field's values are saved in. */
	public void applyExtension(ColDef extension) {
		setColDef(extension);
	}

	public ExpressionField getFormula ()	{ return formula; }

	/**
	 * Checks a new formula before storing it: its data must be compatible with this field's data,
	 * and it must not alias this field. Either failure throws with a message from the bundle and
	 * keeps the old formula. A null formula is always accepted and removes the current one.
	 */
	public void setFormula (ExpressionField formula) throws Exception {
		if ( formula != null ) {
			if ( !(getFieldData().isCompatibleWith(formula.getFieldData())) ) {
				throw new Exception(messages.getString("BadFormulaTypeMsg"));
			} else if ( formula.isAliasOf(this) ) {
				throw new Exception(messages.getString("SelfRefError"));
			}
		}
		this.formula = formula;
	}

	/** The type code of the field's data (getRangeType asks this, so it cannot answer with the range type). */
	public int getDataType () {
		return super.getDataType();
	}

	/**
	 * The formula is remapped only when the inherited remap reports success, and the method
	 * returns that inherited result.
	 */
	@Override
	public boolean remapIds ( Map oldToNewMap, Set residue ) {
		if ( super.remapIds(oldToNewMap, residue) ) {
			if ( formula != null ) {
				formula.remapIds(oldToNewMap, residue);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Provider ids are remapped in both the field and its formula, with no condition.
	 */
	@Override
	public void remapProvider ( int oldPid, int newPid ) {
		super.remapProvider(oldPid, newPid);
		if ( formula!= null ) {
			formula.remapProvider(oldPid, newPid);
		}
	}

	/**
	 * Rebinds this field to a sandbox. deps holds the fields already validated: when this field is
	 * in it the work is skipped, and at the end it is added, so each field is processed once per
	 * pass. The inherited check runs with no dependency set, and false from it stops here.
	 */
	@Override
	public boolean validateWith ( FieldSandbox sandbox, HashSet deps ) {
		if ( containsExact(deps) ) {
			return true;
		} else if ( super.validateWith(sandbox, (HashSet) null) ) {
			if ( formula != null ) {
				// A formula with a negative field id is validated in place. A formula with an id
				// is first swapped for the sandbox's own resolved copy, and only when there is
				// none is it validated in place. A failure on either path drops the formula.
				if ( formula.getFieldId() < 0 ) {
					if ( ! formula.validateWith(sandbox, deps) ) {
						formula = null;
					}
				} else {
					ExpressionField nuff = (ExpressionField) formula.resolveSelf(sandbox);
					if ( nuff != null ) {
						formula = nuff;
					} else if ( ! formula.validateWith(sandbox, deps) ) {
						formula = null;
					}
				}
				// A formula that now aliases this field would make the field refer to itself, so
				// it is removed.
				if ( formula != null && formula.isAliasOf(this) ) {
					formula = null;
				}
			}
			// The pick list is replaced by its copy for the sandbox, so its entries belong to the
			// sandbox being validated.
			if ( this instanceof EditablePickListProvider && ((EditablePickListProvider) this).usesPickList() ) {
				BasicPickList temp_deps = ((EditablePickListProvider) this).getPickList();
				if ( temp_deps != null ) {
					((EditablePickListProvider) this).setPickList
						(temp_deps.copyFor(sandbox));
				}
			}
			addExact(deps);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps the inherited resolution only when it finds a field with the same getDataType2.
	 * Otherwise the sandbox's unresolvable mode decides: keep this field, return a dummy, or
	 * return null.
	 */
	@Override
	public Object resolveSelf ( FieldSandbox sandbox ) {
		Field topField = (Field) super.resolveSelf(sandbox);
		if ( topField != null && getDataType2() == topField.getDataType2()) {
			return topField;
		} else if ( sandbox.getUnresolvableMode() == UnresolvableMode.KEEP ) {
			return this;
		} else if ( sandbox.getUnresolvableMode() == UnresolvableMode.SET_TO_RESOLVABLE_OBJECT ) {
			return createDummy();
		} else {
			return null;
		}
	 }


	/**
	 * Factory that picks the subclass from the data type code, the range type and some parse-flag
	 * bits. Range 1 gives the distributed subclasses (range kind 1) and range 2 the dated ones
	 * (range kind 2). A combination the switch does not match falls to the end: range 0 gives a
	 * plain UserField, range -1 a UserListField, and any other range null.
	 */
	public static UserField create ( int objectId, int extentId, int parseFlags,
		    FieldData fieldData, int rangeType, FieldDataOperator operator ) {

		switch (fieldData.getTypeCode()) {

		case 0:	// integer
			if ( rangeType == 2 ) {
				return
				  new UserDatedIntegerField(objectId, extentId,
				      parseFlags, fieldData, operator);
			}
			break;

		case 1:	// double
			switch ( rangeType ) {
			case 1:
				return
				 new UserDistrDoubleField(objectId, extentId,
				 	parseFlags, fieldData, operator);
			case 2:
				return
				  new UserDatedDoubleField(objectId, extentId,
				      parseFlags, fieldData, operator);
			default: ;
			}
			break;

		case 2:	// string
			switch ( rangeType ) {

			case 0:
				// For single strings, flags 0x200, 0x800 and 0x4000 choose a user, resource or
				// organization reference, tested in that order. Those subclasses build their own
				// data and ignore fieldData. Example: flags 0x800 | 0x200 still give a
				// UserUserField.
				if ( (parseFlags & 0x200) != 0 ) {
					return new UserUserField(objectId, extentId,
					      parseFlags, operator);
				} else if ( (parseFlags & 0x800) != 0 ) {
					return new UserResField(objectId, extentId,
					        parseFlags, operator);
				} else if ( (parseFlags & 0x4000) != 0 ) {
					return new UserOrgField(objectId, extentId,
					        parseFlags, operator);
				} else if ( (parseFlags & 0x80000000) != 0 ) {
					return new UserStringField(objectId, extentId,
							          parseFlags, new FieldRichTextData(),
							          operator);
				}
				return
				  new UserStringField( objectId, extentId,
				      parseFlags, fieldData, operator);

			case 2:
				// A dated string is made only when none of the mask bits are set. Otherwise
				// control breaks out, and because range 2 is neither 0 nor -1, create returns
				// null. The mask includes the reference bits, the rich-text bit and 0x100.
				if ( (parseFlags & 0x98004b00) == 0 ) {
					return
					 new UserDatedStringField( objectId, extentId,
					  parseFlags, fieldData, operator);
				}
				break;
			default: ;
			}
			break;

		case 3:	// boolean
			if ( rangeType == 2 ) {
				return
				  new UserDatedBooleanField(objectId, extentId,
				      parseFlags, fieldData, operator);
			}
			break;

		case 4:	// date
			switch ( rangeType ) {
			case 2:
				return new UserDatedDateField(objectId, extentId,
				      parseFlags, fieldData, operator);
			default: ;
			}
			break;

		case 5:	// duration
			switch ( rangeType ) {
			case 0:
				return new UserDurationField(objectId, extentId,
				      parseFlags, fieldData, operator);
			case 2:
				return
				  new UserDatedDurationField(objectId, extentId,
				      parseFlags, fieldData, operator);
			default: ;
			}
			break;

		case 6:	// rate
			switch ( rangeType ) {
			case 0:
				return
				 new UserRateField(objectId, extentId,
				 	parseFlags, fieldData, operator);
			case 2:
				return
				  new UserDatedRateField(objectId, extentId,
				      parseFlags, fieldData, operator);
			default: ;
			}
			break;

		case 7:	// effort
			switch ( rangeType ) {
			case 0:
				return
				 new UserEffortField(objectId, extentId,
				 	parseFlags, fieldData, operator);
			case 1:
				return
				 new UserDistrEffortField(objectId, extentId,
				 	parseFlags, fieldData, operator);
			case 2:
				return
				  new UserDatedEffortField(objectId, extentId,
				      parseFlags, fieldData, operator);
			default: ;
			}
			break;

		case 8:	// cost
			switch ( rangeType ) {
			case 0:
				return
				 new UserCostField(objectId, extentId,
				 	parseFlags, fieldData, operator);
			case 1:
				return
				 new UserDistrCostField(objectId, extentId,
				 	parseFlags, fieldData, operator);
			case 2:
				return
				  new UserDatedCostField(objectId, extentId,
				      parseFlags, fieldData, operator);
			default: ;
			}
			break;

		case 9:	// cost rate
			switch ( rangeType ) {
			case 0:
				return
				 new UserCostRateField(objectId, extentId,
				 	parseFlags, fieldData, operator);
			case 2:
				return
				  new UserDatedCostRateField(objectId, extentId,
				      parseFlags, fieldData, operator);
			default: ;
			}
			break;

		case 10:	// time
			if ( rangeType == 2 ) {
				return new UserDatedTimeField(objectId, extentId,
				      parseFlags, fieldData, operator);
			}
			break;

		case 15:	// cost per unit
			switch ( rangeType ) {
			case 0:
				return
				 new UserCostPerUnitField(objectId, extentId,
				 	parseFlags, fieldData, operator);
			case 2:
				return
				  new UserDatedCostPerUnitField(objectId, extentId,
				      parseFlags, fieldData, operator);
			default: ;
			}
			break;

		case 16:	// unit
			switch ( rangeType ) {
			case 0:
				return
				 new UserUnitField(objectId, extentId,
				 	parseFlags, fieldData, operator);
			case 1:
				return
				 new UserDistrUnitField(objectId, extentId,
				 	parseFlags, fieldData, operator);
			case 2:
				return
				  new UserDatedUnitField(objectId, extentId,
				      parseFlags, fieldData, operator);
			default: ;
			}
			break;

		case 17:	// unit rate
			switch ( rangeType ) {
			case 0:
				return
				 new UserUnitRateField(objectId, extentId,
				 	parseFlags, fieldData, operator);
			case 2:
				return
				  new UserDatedUnitRateField(objectId, extentId,
				      parseFlags, fieldData, operator);
			default: ;
			}
			break;

		default: ;
		}
		// Example: an integer (type 0) with range 0 has no match above, breaks out and becomes a
		// plain UserField. With range -1, the UserListField constructor wraps the given data in
		// list data.
		if ( rangeType == 0 ) {
			return new UserField(objectId, extentId,
			      parseFlags, fieldData, operator);
		} else if ( rangeType == -1 ) {
			return new UserListField( fieldData.sandbox,
				      objectId, extentId, parseFlags, fieldData, operator);
		} else {
			return null;
		}
	}

	 /**
	  * Convert to appropriate subclass if needed. May return null, in which
	  * case the input is used.
	  */
	 @Override
	 public Field resolveIn( FieldSandbox sandbox ) {
	 	// Only a single-valued field whose data has type 15 (cost per unit) is replaced, and only
	 	// when it is not already a UserCostPerUnitField. The new instance is built with flags 8
	 	// and then gets this field's settings through copyTo. Every other field returns null, so
	 	// the caller keeps this one.
	 	Field rc = null;
	 	if ( getRangeKind() == 0 ) {
	 		if ( getFieldData().getTypeCode() == 15 ) {
	 			if ( ! (this instanceof UserCostPerUnitField) ) {
	 				rc = new UserCostPerUnitField(
						  getProviderId(), getFieldId(),
				      8, getFieldData(), getDefaultOperator() );
			 		copyTo( (UserCostPerUnitField) rc );
	 			}
	 		}
	 	 }
		return rc;
	 }

	 /**
	  * Assigns the current value of this field for the provider to the new
	  * value before it is put.
	  */
	 @Override
	 public void beforePut ( FieldSandbox sandbox, FieldDataProvider provider,
   							FieldFormat format, FieldData newValue ) {
	 	// The current value is read without a slot and assigned into newValue before the put goes
	 	// ahead.
	 	final FieldData	targData = fetchData(sandbox, provider, (Slot) null);
		 newValue.assign(sandbox, targData);
   }

    /**
     * Only a provider that already holds data for this field is touched. For range kinds other
     * than 1 and 2, or when the held data is empty, the entry is removed from the block. Only
     * non-empty distributed or dated data reaches the inherited put.
     */
    @Override
    public void putCurrentData( FieldSandbox sandbox, FieldDataProvider provider,
			  Slot slot, FieldContext ctx ) throws FieldPutDataException {
		final UserDataBlock	udb = getDataBlock(provider);
		if ( udb != null ) {
			final UserData data = udb.getUserData((Field) this);
			if ( data != null ) {
				final int rangeKind = getRangeKind();
				if ( (rangeKind != 2 && rangeKind != 1) || data.isEmpty() ) {
					udb.removeUserData(this);
				} else {
					super.putCurrentData(sandbox, provider, slot, ctx);
				}
			}
		}
	 }

	 /**
	  * Lookup order: the provider's stored value for this field and slot, then the formula's value
	  * coerced to this field's data type, then a fresh default. A null provider skips the store.
	  * Example: with no stored value and no formula, the result is a reset copy of the template
	  * data.
	  */
	 @Override
	 public FieldData fetchData( FieldSandbox sandbox, FieldDataProvider provider, Slot slot ) {
	 	FieldData rc = null;
	 	if (provider != null) {
	 		final UserDataBlock udb = getDataBlock(provider);
	 		if (udb != null) {
	 			rc = udb.getData(sandbox, this, slot);
	 		}
	 	}
	 	if (rc == null) {
	 		if (formula != null) {
		 		rc = formula.fetchData(sandbox, provider, slot).coerceTo(
	 						sandbox, getFieldData(), false );
	 		} else {
		 		rc = createDefaultData(provider);
	 		}
	 	}
	 	return rc;
	 }

	/**
	 * Without a data block the value is dropped with no error. A block that rejects the value
	 * raises Bad_data_format; on success, a provider that tracks modifications is marked modified.
	 */
	@Override
	public void storeData(	FieldSandbox sandbox, FieldDataProvider provider,
									FieldData newValue, Slot slot,
									FieldContext ctx ) throws FieldPutDataException {
		final UserDataBlock udb = getDataBlock(provider);
		if (udb != null) {
			if (!udb.storeData(sandbox, this, provider, newValue, slot, ctx) ) {
				throw new FieldPutDataException(messages.getString("Bad_data_format"));
			} else if ( provider instanceof ModifyTracker ) {
				((ModifyTracker) provider).markModified();
			}
		}
	 }

	 /**
	  * Builds a fresh value as a copy of the field's template data with resetState applied. The
	  * provider argument is not used here; unit-group subclasses override this to attach their
	  * group.
	  */
	 public FieldData createDefaultData ( FieldDataProvider provider ) {
	 	final FieldData rc = getDataCopy();
	 	rc.resetState();
	 	return rc;
	 }

	/**
	 * A base field keeps one plain value per provider, wrapped in UserFieldData. Subclasses return
	 * slot lists or resolving data types instead.
	 */
	@Override
	public UserData getUserValue( FieldSandbox sandbox, FieldDataProvider provider) {
		return new UserFieldData
						(createDefaultData(provider));
	}

	 /**
	  * Gives raw access to the provider's stored entry, without the formula or default fallback of
	  * fetchData. Returns null when there is no block or no entry.
	  */
	 public UserData getUserData ( FieldDataProvider fdp ) {
	 	final UserDataBlock udb = getDataBlock(fdp);
	 	return ( udb != null ? udb.getUserData((Field) this) : null );
	}

	/**
	 * The slot comes from the provider's block; a null block gives null.
	 */
	@Override
	public Slot getSlot ( FieldSandbox sandblock, FieldDataProvider fdp ) {
	 	final UserDataBlock udb = getDataBlock(fdp);
	 	return ( udb != null ? udb.getSlot(sandblock, this) : null );
	}

	/**
	 * Replaces the provider's entry for this field; with no block the call does nothing.
	 */
	public void setUserData( FieldDataProvider provider, UserData newData) {
		final UserDataBlock	udb = getDataBlock(provider);
		if ( udb != null ) {
			udb.setUserData(this, newData);
		}
	}

	/** The provider's time-phased values of the field, when they are kept as a slot list. */
	public SlotLinkedList getSlotList( FieldDataProvider provider ) {
		final UserData data = getUserData(provider);
		return ( data instanceof SlotLinkedList ? (SlotLinkedList) data : null );
	}

	/** Gives the provider a new empty value of the field (getUserValue) and returns its slot list. */
	public SlotLinkedList createSlotList( FieldSandbox sandbox, FieldDataProvider provider ) {
		final UserData data = getUserValue(sandbox, provider);
		setUserData(provider, data);
		return ( data instanceof SlotLinkedList ? (SlotLinkedList) data : null );
	}

	/**
	 * Same as setUserData.
	 */
	public void storeUserData( FieldDataProvider fdp, UserData newData) {
		setUserData( fdp, newData );
	}

	 /**
	  * Compare the current values.
	  *
	  * @param lhs
	  * @param e True for ascending order.
	  * @param rhs
	  */
	 @Override
	 public int compare ( FieldDataProvider lhs, boolean e, FieldDataProvider rhs ) {
	 	// A null provider sorts before any other in ascending order and after it in descending
	 	// order, and two nulls are equal. Otherwise both values are fetched without a slot in the
	 	// current sandbox and compared, and descending order negates the result. Example: lhs
	 	// null, rhs set and e true give -1; e false gives 1.
	 	if ( lhs == null ) {
	 		return (rhs == null ? 0 : (e ? -1 : 1));
	 	} else if ( rhs == null ) {
	 		return (e ? 1 : -1);
	 	}
	 	final Sandbox sandbox = Util.getSandbox();
	 	final int rc = (fetchData((FieldSandbox) sandbox, lhs, (Slot) null).compareTo(sandbox,
	 					 						   fetchData((FieldSandbox) sandbox, rhs, (Slot) null)));
	 	return (e ? rc : -rc);
	 }


	/**
	 * Single-valued duration field. It differs from UserField only in its class, its clone and the
	 * extra version int in the stream.
	 */
	private static class UserDurationField extends UserField {
		public static final long serialVersionUID = -5781158554015445051L;

			public UserDurationField ( ) {
				super();
			}

			public UserDurationField (
				int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator ) {
				super(objectId, extentId, parseFlags,
				      fieldData, operator);
			}

		public UserDurationField (UserDurationField rhs) {
			super( rhs );
		}

		@Override
		public Object clone () {
			return new UserDurationField (this);
		}

		/**
		 * Writes its own version 0 ahead of the UserField data. readExternal reads that int and
		 * discards it, so the two methods must stay in step.
		 */
		@Override
		public void writeExternal (ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}
	}


	/**
	 * Single-valued effort field. Like the duration field, it adds only its class, its clone and
	 * an extra version int.
	 */
	private static class UserEffortField extends UserField {
		public static final long serialVersionUID = -5340077253899238078L;

			public UserEffortField ( ) {
				super();
			}

			public UserEffortField (
				int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator ) {
				super(objectId, extentId, parseFlags,
				      fieldData, operator);
			}

		public UserEffortField (UserEffortField rhs) {
			super( rhs );
		}

		@Override
		public Object clone () {
			return new UserEffortField (this);
		}

		@Override
		public void writeExternal (ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}
	}


	/**
	 * User data for any field with a unit group.
	 */
	static class UnitGroupUserField extends UserField
			implements UnitGroup.MutableProvider {
		public static final long serialVersionUID = -1L;
		/**
		 * The group the values are measured in. After readExternal it is a DummyUnitGroup carrying
		 * only the id, until validateWith looks up the real group. A group with the placeholder id
		 * -99 makes values use the provider's own group (see usesProviderUnitGroup).
		 */
		private UnitGroup unitGroup;

		public UnitGroupUserField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
			// Starts with a generic group, so getInternalId works before any group has been set.
			unitGroup = new GenericUnitGroup();
		}

		/**
		 * Constructs a copy of a subclass instance.
		 *
		 * @param rhs
		 */
		public UnitGroupUserField(UnitGroupUserField rhs) {
			super(rhs);
			// The copy holds the same group object as the source.
			unitGroup = rhs.unitGroup;
		}

		/**
		 * Stream layout: version 1, everything the superclasses write, then the group's internal
		 * id as a long. Example for UserUnitField: int 1, UserField's int 3 and its state, then
		 * the id.
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(1); // version > 0
			super.writeExternal(out);
			out.writeLong(unitGroup.getInternalId());
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			final int version = in.readInt();
			super.readExternal(in);
			// Version 0 streams carry no id. The group is then taken from the field data, which
			// must implement UnitGroup.Provider.
			if (version >= 1) { // version > 0
				unitGroup = new UnitGroup.DummyUnitGroup(in.readLong());
			} else {
				unitGroup = ((UnitGroup.Provider) getFieldData()).getUnitGroup();
			}
		}

		@Override
		public boolean validateWith(FieldSandbox sandbox, HashSet deps) {
			// Before the common validation runs, the stored group, possibly a dummy holding only
			// an id, is replaced by the sandbox's group with that id. A generic group is used when
			// the sandbox has none.
			unitGroup = sandbox.getUnitGroup(unitGroup.getInternalId());
			if (unitGroup == null) {
				unitGroup = new GenericUnitGroup();
			}
			return super.validateWith(sandbox, deps);
		}

		/**
		 * The default value gets this field's unit group and its base unit, or the provider's
		 * group and unit when the placeholder is in use.
		 */
		@Override
		public FieldData createDefaultData(FieldDataProvider provider) {
			final FieldData rc = super.createDefaultData(provider);
			setUnitGroupOf(unitGroup, provider, rc);
			return rc;
		}

		@Override
		public UnitGroup getUnitGroup() {
			return unitGroup;
		}

		@Override
		public void setUnitGroup(UnitGroup unitGroup) {
			this.unitGroup = unitGroup;
		}

	}

	/**
	 * User defined field where the value is a Unit instance.
	 */
	private static class UserUnitField extends UserField.UnitGroupUserField {

		public static final long serialVersionUID = -1L;

		public UserUnitField() {
			super(-1, -1, 0, null, null);
		}

		public UserUnitField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		public UserUnitField(UserField.UserUnitField rhs) {
			super( rhs );
		}

		@Override
		public Object clone () {
			return new UserField.UserUnitField(this);
		}
	}

	/**
	 * User defined field where the value is a unit rate.
	 */
	private static class UserUnitRateField extends UserField.UnitGroupUserField {

		public static final long serialVersionUID = -1L;

		public UserUnitRateField() {
			super(-1, -1, 0, null, null);
		}

		public UserUnitRateField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		public UserUnitRateField(UserField.UserUnitRateField rhs) {
			super( rhs );
		}

		@Override
		public Object clone () {
			return new UserField.UserUnitRateField(this);
		}
	}

	/**
	 * User defined field where the value is a cost per unit.
	 */
	public static class UserCostPerUnitField extends UserField.UnitGroupUserField {

		public static final long serialVersionUID = -1L;

		public UserCostPerUnitField() {
			super(-1, -1, 0, null, null);
		}

		public UserCostPerUnitField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		public UserCostPerUnitField(UserField.UserCostPerUnitField rhs) {
			super( rhs );
		}

		@Override
		public Object clone () {
			return new UserField.UserCostPerUnitField(this);
		}
	}


	/**
	 * Single-valued cost rate field. Only its class, its clone and the extra version int set it
	 * apart from UserField.
	 */
	private static class UserCostRateField extends UserField {
		public static final long serialVersionUID = -5031193988460937190L;

			public UserCostRateField ( ) {
				super();
			}

			public UserCostRateField (
				int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator ) {
				super(objectId, extentId, parseFlags,
				      fieldData, operator);
			}

		public UserCostRateField (UserCostRateField rhs) {
			super( rhs );
		}

		@Override
		public Object clone () {
			return new UserCostRateField (this);
		}

		@Override
		public void writeExternal (ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}
	}


	/**
	 * User defined field where the value is a rate.
	 */
	private static class UserRateField extends UserField {
		public static final long serialVersionUID = -644609202470009712L;

		/**
		 * For externalization.
		 */
		public UserRateField() {
			super(-1, -1, 0, null, null);
		}

		/**
		 * General constructor.
		 */
		public UserRateField(	int objectId, int extentId, int parseFlags,
							FieldData fieldData, FieldDataOperator operator ) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		/**
		 * Copy constructor
		 */
		public UserRateField( UserRateField rhs ) { super(rhs); }

		@Override
		public Object clone () {
			return new UserRateField(this);
		}

		@Override
		public void writeExternal (ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}
	}



	/**
	 * Multi-valued field whose data is a FieldListData. Flags 512, 2048 or 16384 make its elements
	 * references to users, labor resources or organizations. Otherwise they are strings that may
	 * be checked against a pick list, or plain values edited in a value list dialog. storeData and
	 * UserListData resolve names to ids, and resolve2 turns elements back into objects.
	 */
	public static class UserListField extends UserField
			implements FieldGridCellEditorProvider,
					   FieldGridCellRendererProvider,
					   UserField.EditablePickListProvider,
					   ReferenceInterface {
		public static final long serialVersionUID = 2841825894081825697L;

		/**
		 * Pick list of the allowed element names. A new list field starts with an empty
		 * NamedPickList, and copies share the same list object.
		 */
		private BasicPickList pickList;

			public UserListField ( ) {
				super();
			}

			public UserListField ( FieldSandbox sandbox,
				int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator ) {
				// The element template passed in as fieldData is wrapped in list data here, which
				// is what the casts to FieldListData in this class expect for fields built this
				// way.
				super(objectId, extentId, parseFlags,
				      new FieldListData(sandbox, fieldData), operator);
					  this.pickList = new NamedPickList();
			}

			/**
			 * Maps a name to the matching pick-list entry's internal id as a Long. An unknown name
			 * gives NO_MATCH, and a missing or empty pick list gives null, so the text is not
			 * treated as enumerated.
			 */
			@Override
			public Object parseValue ( FieldSandbox sandbox, String rhs ) {
					if ( this.pickList != null && ! this.pickList.isEmpty() ) {
						final BasicPickListEntry entry =
								(BasicPickListEntry) this.pickList.getByName(rhs);
						if ( entry != null ) {
							return new Long(entry.getInternalId());
						} else {
							return FieldStringData.EnumValueProvider.NO_MATCH;
						}
				} else {
					return null;
				}
			}

		 /**
		  * Reverses parseValue: a Long id becomes the entry's name. Any other value, or an unknown
		  * id, gives null.
		  */
		 @Override
		 public String formatValue ( FieldSandbox sandbox, Object rhs ) {
		   	if ( pickList != null && rhs instanceof Long ) {
				 final BasicPickListEntry entry =
				 				pickList.getEntryById(((Long) rhs).longValue());
		   		if ( entry != null ) {
		   			return entry.getName();
		   		}
		   	}
		   	return null;
		}

		/**
		 * Each provider's value is wrapped in UserListData, which resolves element references when
		 * compatibility is checked.
		 */
		@Override
		public UserData getUserValue( FieldSandbox sandbox, FieldDataProvider provider) {
			return new UserField.UserListData
							(createDefaultData(provider));
		}

		public UserListField (UserField.UserListField rhs) {
			super( rhs );
			this.pickList = rhs.pickList;
		}

		@Override
		public Object clone () {
			return new UserField.UserListField(this);
		}

		/**
		 * Version 2 streams store the BasicPickList object itself. Older ones held a plain List,
		 * which readExternal wraps in a NamedPickList.
		 */
		@Override
		public void writeExternal (ObjectOutput out) throws IOException {
			out.writeInt(2);
			super.writeExternal(out);
			out.writeObject(this.pickList);
		}

		@Override
		public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
			final int readVersion = in.readInt();
			super.readExternal(in);
			if ( readVersion > 1 ) {
				this.pickList = (BasicPickList) in.readObject();
			} else {
				this.pickList = new NamedPickList((List) in.readObject());
			}
		}

		/**
		 * The pick list is used only when none of the mask bits are set and the elements are
		 * strings (type code 2). The mask is the int form of 0x98004b00 from create and covers the
		 * reference flags.
		 */
		@Override
		public boolean usesPickList() {
			return ! hasFlags(-1744811264) &&
						(((FieldListData) getFieldData()).getElementData().getTypeCode()
									== 2);
		}

		@Override
		public void setPickList ( BasicPickList rhs ) {
			this.pickList = rhs;
		}

		@Override
		public BasicPickList  getPickList( ) { return pickList; }

		/**
		 * The field's own pick list, compared by identity, also counts as a referenced item.
		 */
		@Override
		public boolean referencesItem( Object object ) {
			if ( super.referencesItem(object) ) { return true; }
			if ( object instanceof NamedPickList && pickList == object ) { return true; }
			return false;
		}

		/**
		 * Elements are matched against the pick list in storeData, so the data is returned
		 * unchanged here.
		 */
		@Override
		public Object matchPickListEntry( FieldSandbox sandbox, FieldData targ ) throws FieldPutDataException {
			return targ;
		}

		/**
		 * Effort lists require edit permission on permission providers.
		 */
		@Override
		public boolean isWritable(
				FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext ctx ) {
			// On top of the inherited rules, a list whose elements have type code 8 (cost) needs
			// permission 3 from a provider that checks permissions. Other lists and providers keep
			// the inherited answer.
			if ( !super.isWritable(sandbox, provider, slot, ctx) ) {
				return false;
			} else if ( ((FieldListData) getFieldData()).elementTemplate.getTypeCode()
					== 8
					&& provider instanceof PermissionProvider ) {
				return ((PermissionProvider) provider).hasPermission(3);
			} else {
				return true;
			}
		}

		/**
		 * Check the permissions of the fetched data if appropriate.
		 *
		 * @param sandbox
		 * @param obj
		 * @throws FieldSecurityException
		 */
		@Override
		public void checkPermission( FieldSandbox sandbox, Object obj ) throws FieldSecurityException {
			// Reading a cost list (element type 8) from a permission provider needs permission 2;
			// without it, FieldSecurityException is thrown after the inherited check has passed.
			super.checkPermission(sandbox, obj);
			if ( ((FieldListData) getFieldData()).elementTemplate.getTypeCode()
					== 8 && obj instanceof PermissionProvider ) {
				if ( ! ((PermissionProvider) obj).hasPermission(2) ) {
					throw new FieldSecurityException();
				}
			}
		}

		/**
		 * Organization lists (flag 16384) show the leaf names of the stored elements joined by the
		 * list separator, with the list's full text as the tooltip. Every other list uses a plain
		 * text renderer with a button. With no provider or no stored entry, the special renderer
		 * gets no text.
		 */
		@Override
		public GridCellRenderer getCellRenderer ( FieldCellRendererContainer container ) {
			final GridCellRenderer rc;
			if ( hasFlags(16384) ) {
				FieldGridSpecialTextRenderer btr = new FieldGridSpecialTextRenderer();
				rc = new GridCellWithButtonRenderer(btr, 1);
				final FieldDataProvider fdp = container.getFieldDataProvider();
				if ( fdp != null ) {
					final UserData ud = getUserData(fdp);
					if ( ud != null ) {
						final FieldListData flb =
						 				(FieldListData) ud.getData
						 					((FieldSandbox) container.getSandbox(), (Slot) null);
						final ExtIterator iter = flb.elements();
						iter.reset();
						final StringBuffer buff = new StringBuffer();
						while ( iter.hasNext() ) {
							if ( buff.length() > 0 ) {
								buff.append(FieldListData.SEPARATOR);
							}
							final Object obj = iter.next();
							// Hierarchy strings show only their last level. Example: an element
							// whose hierarchy ends in level C is shown as C.
							if ( obj instanceof FieldHierarchyStringData ) {
								buff.append(
									((FieldHierarchyStringData) obj).getLeafName());
							} else {
								buff.append(obj.toString());
							}
						}
						btr.setText(buff.toString());
						((GridCellWithButtonRenderer) rc).setToolTipText(flb.toString());
					}
				}
			} else {
				rc = new GridCellWithButtonRenderer(
						 			new GridCellTextRenderer(),
						 			1 );
			}
			return rc;
		}

		/**
		 * An expression field with data type 12 keeps the inherited editor. Every other list gets
		 * a text editor with a button. The button loads the current list, opens the chooser that
		 * fits the flags, and stores the chosen list when the dialog is accepted.
		 */
		@Override
		public GridCellEditor getCellEditor(FieldCellEditorContainer container) {
	 		if ( getExpressionField() != null && getExpressionField().getDataType2() == 12 ) {
	 			return super.getCellEditor( container );
	 		}
			final MyGridListEditor cem = new MyGridListEditor();
			cem.getButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					boolean fromGrid = false;
					final Sandbox sandbox = Util.getSandbox();
					FieldDataProvider fdp = container.getFieldDataProvider();
					// With no provider, a field grid is asked for the provider of the editing cell
					// with allocation forced. fromGrid records that the change came through the
					// grid model.
					if ( fdp == null && container.getGrid() instanceof FieldGrid ) {
						//
						// Force a slot allocation.
						//
						final FieldGrid fdg = (FieldGrid) container.getGrid();
						final GridDataModel gdm = fdg.getDataModel();
						if ( gdm instanceof FieldGridDataModel ) {
							fdp =
									((FieldGridDataModel) gdm).getProvider
											(fdg.getEditingRow(), fdg.getEditingColumn(), true);
							fromGrid = true;
						}
					}
					FieldData newData = null;
					if ( fdp != null ) {
						newData = fetchData( container.getSandbox(), fdp, container.getSlot() );
					} else if ( container.getGrid() instanceof FieldDefinitionGrid ) {
						// The field definition grid has no provider, so the value being edited is
						// the field's computed default, or a reset template when none is computed.
						newData = container.getField().computeData(sandbox);
						if ( newData == null ) {
							newData = container.getField().getDataCopy();
							newData.resetState();
						}
					}
					if ( newData instanceof FieldListData ) {
						final LinkedNodeList toSelect = new LinkedNodeList();
						FieldListData selState = null;
						final FieldListData curState = ((FieldListData) newData);
						final ExtIterator ei =	curState.elements();
						final FieldData temp = (curState.getElementData());
						ei.reset();
						// Users: every current element whose id resolves to a user is preselected
						// in the dialog.
						if ( hasFlags(512)) {
							while ( ei.hasNext() ) {
								final FieldStringData fsd = (FieldStringData) ei.next();
								final BasicUser userTest = sandbox.getUserManager()
															   .getUserById(fsd.getId());
								if ( userTest != null ) { toSelect.add(userTest); }
							}

							// Users are sorted by name. A hidden root receives the organization
							// tree plus an all-users node.
							final TreeSet temp2 = new TreeSet(Util.BY_NAME);
		        			temp2.addAll(sandbox.getUserManager().getAll());

		        			final DefaultMutableTreeNode temp3 =
		        					new DefaultMutableTreeNode("");
		        			final DefaultMutableTreeNode allUserNode =
		        					new DefaultMutableTreeNode(new IconProvider() {
										@Override
										public Icon getIcon() {
											return ImageUtil.loadIcon("aclusers.png");
										}
										@Override
										public String toString() {
											return AccessItem.allUsersName();
										}
									} );

		        			DefaultMutableTreeNode temp4;
		        			final Map counterParts = new HashMap();
							// Organization nodes are keyed by internal id, so each child can find
							// its parent's node. A node whose parent has not been placed yet goes
							// directly under the hidden root.
							final Iterator organization_iter = sandbox.getOrganization().subtreeIterator();
				    		while(organization_iter.hasNext()){
								final Organization org = (Organization)(organization_iter.next());
								final DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(org);
								final DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)
											counterParts.get(new Long(org.getParentId()));

								if(parentNode == null){
									temp4 = temp3;
								}else{
									temp4 = parentNode;
								}
								temp4.add(newNode);
								counterParts.put(new Long(org.getInternalId()), newNode);
						  	}

		        			ExtIterator userIter = new CollectionExtIterator(temp2);
		        			// When the validator criteria exist, they filter which users are
		        			// offered.
		        			final Criteria crit = createValidatorCriteria();
		        			if ( crit != null ) {
		        				userIter = new CriteriaExtIterator(userIter, crit);
		        			}
		        			userIter.reset();
		        			while ( userIter.hasNext() ) {
		        				final BasicUser user = (BasicUser) userIter.next();
		        				final DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(user);
		        				final DefaultMutableTreeNode parentNode =
		        						(user.getOrganization() != null ) ?
		        							(DefaultMutableTreeNode) counterParts.get(
		        									new Long(user.getOrganization().getInternalId())) : null;

		        				if ( parentNode == null) {
		        					temp4 = temp3;
		        				} else {
		        					temp4 = parentNode;
		        				}
		        				// Each user appears twice: in a new node under its organization
		        				// (or under the root when it has none), and under the all-users
		        				// node.
		        				temp4.add(new DefaultMutableTreeNode(user));
		        				allUserNode.add(newNode);
		        			}

		        			temp3.add(allUserNode);

							if ( temp3.getChildCount() != 0 ) {
								final CategoryTreeBrowseDialog dialog = new CategoryTreeBrowseDialog( true,
																									 true,
																									 true,
																									 temp3,
																									 toSelect,
																									 messages.getString("Users"), 0, false ) {
																									   // Only users can be selected; organization nodes and
																									   // the all-users node just give the tree its
																									   // structure.
																									   @Override
																									   public boolean canSelect(boolean full_selection, Object obj) {
																										 return obj instanceof BasicUser;
																									 }
																								   };
								dialog.setHelpKey("dlgUsers");
								dialog.setEnabled(cem.isCellEnabled());
								dialog.pack();
								final JTree tree = dialog.getTree();
								// Row 0 is collapsed and the all-users branch is expanded, so the
								// dialog opens on the flat user list.
								tree.collapseRow(0);
								final TreePath tp = new TreePath(allUserNode.getPath());
								tree.expandPath(tp);
								dialog.show();
								if ( ! dialog.isCancelled() ) {
									BasicUser user;
									// Each selected user becomes a string element carrying the
									// user's internal id, and the new list is built on the list's
									// element template.
									selState = new FieldListData(container.getSandbox(), temp);
									ExtIterator selected = dialog.selectionIterator();
									for( selected.reset(); selected.hasNext(); ) {
										user = (BasicUser) selected.next();
										selState.addElement(
												new FieldStringData.WithID
													(sandbox, user.toString(), user.getInternalId()));
									}
								}
							}
						} else if ( hasFlags(2048)) {
							// Resources are offered as a flat, name-sorted list under the root,
							// filtered by the validator criteria just like users.
							while ( ei.hasNext() ) {
								final FieldStringData fsd = (FieldStringData) ei.next();
								final LaborResource userTest = sandbox.getResourceManager()
																   .getResourceById(fsd.getId());
								if ( userTest != null ) { toSelect.add(userTest); }
							}
							final TreeSet temp2 = new TreeSet(Util.BY_NAME);
							temp2.addAll(sandbox.getResourceManager().getAll());

		        			final DefaultMutableTreeNode temp3 =
		        					new DefaultMutableTreeNode("");

		        			ExtIterator laborIter = new CollectionExtIterator(temp2);
		        			final Criteria crit = createValidatorCriteria();
		        			if ( crit != null ) {
		        				laborIter = new CriteriaExtIterator(laborIter, crit);
		        			}
		        			laborIter.reset();
		        			while ( laborIter.hasNext() ) {
		        				temp3.add(
		        						new DefaultMutableTreeNode(laborIter.next()));
		        			}

							if ( temp3.getChildCount() != 0 ) {
								final CategoryTreeBrowseDialog dialog = new CategoryTreeBrowseDialog(
																									true,
																									false,
																									true,
																									temp3,
																									toSelect,
																									messages.getString("Labor_Resources"), 0, false );
								dialog.setHelpKey("dlgLaborResources");
								dialog.setEnabled(cem.isCellEnabled());
								dialog.pack();
								dialog.show();
								if ( ! dialog.isCancelled() ) {
									LaborResource user;
									selState = new FieldListData(container.getSandbox(), temp);
									ExtIterator selected = dialog.selectionIterator();
									for( selected.reset(); selected.hasNext(); ) {
										user = (LaborResource) selected.next();
										selState.addElement(new FieldStringData.WithID(sandbox, user.getName(), user.getInternalId()));
									}
								}
							}
						} else if ( hasFlags(16384)) {
							// Organizations are chosen straight from the sandbox's organization
							// tree, and each selection is stored as a hierarchy string.
							while ( ei.hasNext() ) {
								final FieldStringData fsd = (FieldStringData) ei.next();
								final Organization orgTest =
										(Organization) sandbox.getOrganization()
											.getChildById(fsd.getId(), true);
								if ( orgTest != null ) { toSelect.add(orgTest); }
							}

							final CategoryTreeBrowseDialog dialog = new CategoryTreeBrowseDialog( true,
																								  false,
																								  true,
																								  Util.getSandbox().getOrganization(),
																								  toSelect,
																								  messages.getString("Organization_chooser"), 0 );
							dialog.setHelpKey("dlgOrganizationChooser");
							dialog.setEnabled(cem.isCellEnabled());
							dialog.pack();
							dialog.show();
							if ( ! dialog.isCancelled() ) {
								selState = new FieldListData(container.getSandbox(), temp);
								Organization org;
								final ExtIterator iter = dialog.selectionIterator();
								for( iter.reset(); iter.hasNext(); ) {
									org = (Organization) iter.next();
									selState.addElement(new FieldHierarchyStringData(sandbox, org));
								}
							}
						} else if ( usesPickList() && getPickList() != null && ! getPickList().isEmpty() ) {
							// Pick-list values: current elements are matched by name to entries
							// for preselection. Branches can be selected only when the list is
							// hierarchical.
							while ( ei.hasNext() ) {
								final FieldStringData fsd = (FieldStringData) ei.next();
								final BasicPickListEntry ple =
											(BasicPickListEntry) pickList.getByName(fsd.toString());
								if ( ple != null ) { toSelect.add(ple); }
							}
			            	final boolean branchesAllowed = getPickList() instanceof HierarchicalCategoryPickList;
			            	final CategoryTreeBrowseDialog dialog =
			            				new CategoryTreeBrowseDialog(
			            					true,
			            					false,
			            					true,
			            					getPickList().asTree(),
			            					toSelect,
			            					container.getField().getName(),
			            					branchesAllowed );
			            dialog.setHelpKey("dlgHierarchicalPickList");
			            dialog.setEnabled(cem.isCellEnabled());
			            dialog.pack();
			            dialog.show();
			            if ( !dialog.isCancelled() ) {
			            	selState = new FieldListData(container.getSandbox(), temp);
							BasicPickListEntry ple ;
			            	final ExtIterator iter = dialog.selectionIterator();
			            	for( iter.reset(); iter.hasNext(); ) {
			            		ple = (BasicPickListEntry) iter.next();
			            		selState.addElement(ple.toHierarchyString(sandbox));
			            	}
			            }
						} else {
							// Plain values: each current element is paired with its position and
							// edited in a value list dialog, which opens only when there is an
							// element template. After the dialog is accepted, the pairs in
							// toSelect, as the dialog left them, become the new list.
							int counter = 0;
							while ( ei.hasNext() ) {
								FieldData fd = (FieldData) ei.next();
								toSelect.add(new ValueListDialog.ValuePair(fd, counter++));
							}
							if ( temp != null ) {
								final ValueListDialog vep = new ValueListDialog(container.getSandbox(), messages, "Values_for",
																				new Object[] { getName() },
																				toSelect,
																				temp,
																				getFormat(),
																				! cem.isCellEnabled());
								vep.setHelpPage("dlgHierarchicalPickList");
								vep.showRelativeTo(Client.getMainFrame());
								if ( vep.isAccepted() ) {
										selState = new FieldListData(container.getSandbox(), temp);
									for ( final Iterator i = toSelect.iterator(); i.hasNext(); )	{
										final ValueListDialog.ValuePair vp = (ValueListDialog.ValuePair) i.next();
										selState.addElement(vp.getValue());
									}
								}
							}
						}
						// Nothing changes when the dialog was cancelled. With a provider, the new
						// list goes through storeData, so names still get resolved; a rejected
						// value is ignored, yet the change is still fired. Without a provider, the
						// list becomes the field's default value.
						if ( selState != null ) {
							if ( fdp != null ) {
								try {
									storeData( container.getSandbox(), fdp,
														selState, container.getSlot(),
														null );
								} catch ( FieldPutDataException e3 ) {
									// ignored
								}
							 	container.fireChanged(fromGrid);
							} else {
								container.getField().setDefaultProvider(
										(DefaultValueProvider) selState);
							}

						}
					}
					// Editing ends whether or not anything was chosen.
					container.finishEditing();
				}
			});
			return cem;
		}

		/**
		 * Resolves the ids of list entries that are only given by name before
		 * the data is stored.
		 *
		 * @param provider The data provider.
		 * @param data The data found.
		 */
		@Override
		public void storeData( FieldSandbox sandbox, FieldDataProvider provider,
		 					   FieldData data, Slot slot,
		 					   FieldContext ctx ) throws FieldPutDataException {

			// Only string elements are checked, and only in reference lists (18944 is 512 | 2048 |
			// 16384) or in lists with a used, non-empty pick list. Elements that already carry an
			// id are left alone. Each other element is matched by name and replaced by an
			// id-bearing or hierarchy string; an unknown name throws, with that name in the
			// message, before anything is stored.
			if ( data instanceof FieldListData ) {
				final boolean enumeratedState =
					usesPickList() && getPickList() != null && ! getPickList().isEmpty();
				final FieldListData	listData = (FieldListData) data;
				if ( (hasFlags(18944) || enumeratedState )
				  && listData.getElementData() instanceof FieldStringData ) {
					for ( int counter = 0; counter < listData.elementCount(); ++counter ) {
						final FieldStringData fsd = (FieldStringData)
								listData.getElement(counter);
						// Example: a user list element holding the name of a known user, with id
						// -1, gets that user's internal id, either set in place or through a new
						// WithID element.
						if ( fsd.getId() == -1L ) {
							if ( hasFlags(512) ) {
								final BasicUser userTest =
									sandbox.getUserList()
									       .getUserByName(fsd.toString());
								if ( userTest != null ) {
									if ( fsd instanceof FieldStringData.WithID ) {
										((FieldStringData.WithID) fsd).setId(userTest.getInternalId());
									} else {
										listData.setElement(counter,
												new FieldStringData.WithID
												(fsd, userTest.getInternalId()));
									}
								} else { //no such user
									throw new FieldPutDataException
										(MessageFormat.format
											(messages.getString("Bad_data_format3"),
											new Object[] { fsd.toString() }));
								}
							} else if ( hasFlags(2048) ) {
								final LaborResource userTest =
										sandbox.getLaborResourceList()
											   .getResourceByName(fsd.toString());
								if ( userTest != null ) {
									if ( fsd instanceof FieldStringData.WithID ) {
										((FieldStringData.WithID) fsd).setId(userTest.getInternalId());
									} else {
										listData.setElement(counter,
												new FieldStringData.WithID
												(fsd, userTest.getInternalId()));
									}
								} else { //no such resource
									throw new FieldPutDataException
										(	MessageFormat.format
											(messages.getString("Bad_data_format4"),
											new Object[] { fsd.toString() }));
								}
							} else if ( hasFlags(16384) ) {
								final Organization orgAdd =
									(Organization) sandbox.getOrganization()
										.findByPath(fsd.toString());
								if ( orgAdd != null ) {
									listData.setElement(counter,
											orgAdd.toHierarchyString(sandbox));
								} else { //no such organization
									throw new FieldPutDataException
										(	MessageFormat.format
											(messages.getString("Bad_data_format5"),
											new Object[] { fsd.toString() }));
								}
							} else if ( enumeratedState ) {
								final BasicPickListEntry ple =
									(BasicPickListEntry) pickList.getByName(fsd.toString());
								if ( ple != null ) {
									listData.setElement(counter,
											ple.toHierarchyString(sandbox));
								} else {
									throw new FieldPutDataException
									(	MessageFormat.format
										(messages.getString("Bad_data_format2"),
										new Object[] { fsd.toString() }));
								}
							}
						}
					}
				}
			}
			// The common store runs only after every element has been resolved.
			super.storeData( sandbox, provider, data, slot, ctx );
		 }

		 /**
		  * Turns each element back into the object it refers to: users and resources by id,
		  * organizations from the hierarchy string's entry. Elements that do not resolve are
		  * skipped, and a value that is not a list gives null. The result is an iterator over the
		  * objects found.
		  */
		 @Override
		 public Object resolve2 ( FieldSandbox sandbox, FieldDataProvider provider, Slot slot ) {
		 	final Object rc;
		 	final FieldData data = fetchData(sandbox, provider, slot);
		 	if ( data instanceof FieldListData ) {
		 		final LinkedNodeList rcList = new LinkedNodeList();
		 		final ExtIterator iter = ((FieldListData) data).elements();
		 		PersistentObject po = null;
		 		while ( iter.hasNext() ) {
		 			final FieldStringData fsd =
		 				(FieldStringData) iter.next();
		 			if ( hasFlags(512) ) {
		 				po = sandbox.getUserList()
						   .getUserById(fsd.getId());
				  	} else if ( hasFlags(2048) ) {
				  		po =  sandbox.getLaborResourceList()
											   .getResourceById(fsd.getId());
		 			} else if ( hasFlags(16384) ) {
		 				po =  (Organization)
		 					((FieldHierarchyStringData) fsd).entry;
		 			}
		 			if ( po != null ) {
		 				rcList.add(po);
		 			}
		 		}
		 		rc = rcList.extIterator();
		 	} else {
		 		rc = null;
		 	}
		 	return rc;
		 }

		 /** A direct reference to a user, resource or organization never leads back to itself. */
		 @Override
		 public boolean isLoop ( ) {
		 	return false;
		 }

		 /**
		  * Returns the candidate objects for the reference type given by the flags, or null for
		  * lists that refer to no users, resources or organizations.
		  */
		 @Override
		 public ExtIterator getIterator ( FieldSandbox sandblock ) {
		 	if ( hasFlags(512) ) {
		 		return ((Sandbox) sandblock).getUserList().iterator();
		 	} else if ( hasFlags(2048) ) {
		 		return ((Sandbox) sandblock).getResourceList().allItems();
		 	} else if ( hasFlags(16384) ) {
		 		return ((Sandbox) sandblock).getOrganizationRoot().getSubtreeIterator();
		 	} else {
		 		return null;
		 	}
		 }

		/**
		 * True for lists of users, resources or organizations, that is, when any of flags 512,
		 * 2048 or 16384 is set.
		 */
		public boolean isReferenceList () {
			return hasFlags(18944);
		}

		@Override
		public boolean isMultiValued ( ) { return true; }

		/**
		 * Exposes the editor's enabled state, so dialogs opened from its button can be made
		 * read-only when the cell is disabled.
		 */
		static class MyGridListEditor extends GridCellWithButtonEditor {
			public MyGridListEditor ( ) {
				super(new GridCellTextEditor(), false);
			}

			@Override
			public boolean isCellEnabled () { return cellEnabled; }
		}
	}

	/**
	 * Stored value of a list field. It records the field's flags while resolving, so
	 * validate can later tell which kind of reference the elements are.
	 */
	public static class UserListData extends UserFieldData {
		public static final long serialVersionUID = 5085682998446909733L;

		/**
		 * Flags of the field last passed to isCompatible. validate reads the reference bits 0x200
		 * and 0x800 from them, so they stay 0 until isCompatible has run.
		 */
		public int flags;

		public UserListData() {
		}

		public UserListData(FieldData fd) {
			super(fd);
		}

		@Override
		public int getKind() {
			return 6;
		}

		@Override
		public Object clone() {
			// The copy is built from the same data reference and starts with flags 0.
			return new UserListData(super.data);
		}

		/**
		 * Records the field's flags. When the inherited check passes and the elements are strings,
		 * it resolves each element in place: users and resources get their ids when missing,
		 * organizations become hierarchy strings tied to the organization, and pick-list fields
		 * map through resolvePickListEntry. It returns true whatever the inherited check said.
		 */
		@Override
		public boolean isCompatible( FieldSandbox sandbox, FieldDataProvider provider, Field field ) {
			flags = field.getFlags();
			if ( super.isCompatible(sandbox, provider, field) ) {
				final FieldData rhs = super.data;
				if ( rhs instanceof FieldListData ) {
					if ( ((FieldListData) rhs).getElementData().getTypeCode()
							!= 2 ) {
						return true;
					}
					final ExtListIterator iter =
								(ExtListIterator) ((FieldListData) rhs).elements();
					while ( iter.hasNext() ) {
						final FieldStringData fsd = (FieldStringData) iter.next();
						if ( field.hasFlags(512) ) {
							if ( sandbox.getUserList()
									!= null ) {
								final BasicUser userTest =
									sandbox.getUserList()
									       .resolveUser(fsd);
								if ( fsd.getId() == -1L && userTest != null ) {
									iter.set(new FieldStringData.WithID(fsd, userTest.getInternalId()));
								}
							}
						} else if ( field.hasFlags(2048) ) {
							if ( sandbox.getLaborResourceList()
									!= null ) {
								final LaborResource userTest =
									sandbox.getLaborResourceList()
									       .resolveResource(fsd);
								if ( fsd.getId() == -1L && userTest != null ) {
									iter.set(new FieldStringData.WithID(fsd, userTest.getInternalId()));
								}
							}
						} else if ( field.hasFlags(16384) ) {
							if ( sandbox.getOrganization()
									!= null ) {
								final Organization orgTest =
									UserOrgField.findOrganization(sandbox, fsd);
								if ( orgTest != null ) {
									if ( fsd instanceof FieldHierarchyStringData ) {
										((FieldHierarchyStringData) fsd).setEntry(orgTest);
									} else {
										iter.set(new FieldHierarchyStringData(sandbox, orgTest));
									}
								}
							}
						} else if ( field instanceof EditablePickListProvider ) {
							iter.set(UserStringData.resolvePickListEntry(sandbox, field, fsd));
						}
					}

				}
			}
			return true;
		}

		@Override
		public void validate( FieldSandbox		sandbox,
					   ValidateRequirements	reqList
		) {
			// Only string lists are checked. Each element whose id the sandbox cannot find, or any
			// id when there is no sandbox, is added to the requirements so it can be loaded: users
			// through addIdOne and resources through addIdTwo.
			if ( ! (super.data instanceof FieldListData) ||
					 ((FieldListData) super.data).getElementData().getTypeCode()
							!= 2 ) { return; }

			final ExtIterator iter = ((FieldListData) super.data).elements();
			while ( iter.hasNext() ) {

				final FieldStringData fsd = (FieldStringData) iter.next();
				if ( ( flags & 0x200 ) != 0 ) {
					if ( fsd.getId() != -1L &&
						 (sandbox == null ||
						  sandbox.getUserList()
							     .getCachedUser(fsd.getId()) == null) ) {
						reqList.addIdOne(fsd.getId());
					}
				} else if ( (flags & 0x800) != 0 ) {
					if ( fsd.getId() != -1L &&
						 (sandbox == null ||
						  sandbox.getLaborResourceList()
							   .getResourceById(fsd.getId()) == null) ) {
						reqList.addIdTwo(fsd.getId());
					}
				} else if ( (flags & 0x4000) != 0 ) {

				}
			}
	 	}

	}


	/**
	 * Single-valued cost field. A permission provider must grant permission 3 for writing and
	 * permission 2 for reading.
	 */
	private static class UserCostField extends UserField {
		public static final long serialVersionUID = 2841825894081825696L;

			public UserCostField ( ) {
				super();
			}

			public UserCostField (
				int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator ) {
				super(objectId, extentId, parseFlags,
				      fieldData, operator);
			}

		public UserCostField (UserCostField rhs) {
			super( rhs );
		}

		@Override
		public Object clone () {
			return new UserCostField (this);
		}

		@Override
		public void writeExternal (ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		/**
		 * Requires edit permission on permission providers.
		 */
		@Override
		public boolean isWritable(
				FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext ctx ) {
			if ( !super.isWritable(sandbox, provider, slot, ctx) ) {
				return false;
			} else if ( provider instanceof PermissionProvider ) {
				return ((PermissionProvider) provider).hasPermission(3);
			} else {
				return true;
			}
		}

		/**
		 * Check the permissions of the fetched data if appropriate.
		 *
		 * @param sandbox
		 * @param obj
		 * @throws FieldSecurityException
		 */
		@Override
		public void checkPermission( FieldSandbox sandbox, Object obj ) throws FieldSecurityException {
			super.checkPermission(sandbox, obj);
			if ( obj instanceof PermissionProvider ) {
				if ( ! ((PermissionProvider) obj).hasPermission(2) ) {
					throw new FieldSecurityException();
				}
			}
		}
	}

	/**
	 * Single value that refers to a labor resource. Its data is a string with an id; UserResData
	 * resolves names to resources when storing and checking, and the editor opens a resource
	 * chooser.
	 */
	public static class UserResField extends UserField
			implements FieldGridCellEditorProvider,
					   FieldGridCellRendererProvider,
					   ReferenceInterface,
					   FieldStringData.EnumValueProvider {
		public static final long serialVersionUID = 2567581881017708578L;

			public UserResField ( ) {
				super();
			}

		/**
		 * Looks up the resource by name and returns its id as a Long. An unknown name gives
		 * NO_MATCH, and a sandbox without a resource list gives null.
		 */
		@Override
		public Object parseValue ( FieldSandbox sandbox, String rhs ) {
			if ( sandbox.getLaborResourceList() != null ) {
				final LaborResource resource = sandbox.getLaborResourceList().getResourceByName(rhs);
				if ( resource != null ) {
					return new Long(resource.getInternalId());
				} else {
					return FieldStringData.EnumValueProvider.NO_MATCH;
				}
			} else {
				return null;
			}
		}

		@Override
		public String formatValue ( FieldSandbox sandbox, Object rhs ) {
			// rhs must be a Long id; an unknown id gives null.
			final LaborResource resource =
					sandbox.getLaborResourceList().getResourceById(((Long) rhs).longValue());
			return ( resource != null ? resource.getName() : null );
		}

		@Override
		public void writeExternal (ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

			/**
			 * No data argument is taken: the field always starts with an empty string-with-id.
			 */
			public UserResField ( int objectId, int extentId, int parseFlags,
				FieldDataOperator operator ) {
				super(objectId, extentId, parseFlags,
				      new FieldStringData.WithID(), operator);
			}

		public UserResField (UserField.UserResField rhs) {
			super( rhs );
		}

		@Override
		public Object clone () {
			return new UserField.UserResField(this);
		}

		@Override
		public UserData getUserValue( FieldSandbox sandbox, FieldDataProvider provider) {
			return new UserResData(createDefaultData(provider));
		}

		@Override
		public boolean isMultiValued ( ) { return false; }

		/** A direct reference to a user, resource or organization never leads back to itself. */

		@Override

		public boolean isLoop ( ) {

			return false;

		}


		@Override
		public ExtIterator getIterator ( FieldSandbox sandblock ) {
			if ( sandblock instanceof Sandbox ) {
				return ((Sandbox) sandblock).getResourceList().allItems();
			}
			return null;
		}

		/**
		 * Returns the resource cached in the stored UserResData. A provider with no data or other
		 * data, or no provider at all, gives null, and there is no formula fallback.
		 */
		public LaborResource getResource ( FieldDataProvider provider ) {
			if ( provider != null ) {
				final UserData ud = getUserData(provider);
				if ( ud instanceof UserResData ) {
					return ((UserResData) ud).resource;
				}
			}
			return null;
		}

		@Override
		public Object resolve2 ( FieldSandbox sandbox, FieldDataProvider provider, Slot slot ) {
			return getResource(provider);
		}

		@Override
		public GridCellRenderer getCellRenderer ( FieldCellRendererContainer container ) {
			final GridCellTextRenderer btr = new GridCellTextRenderer();
			return new GridCellWithButtonRenderer(btr, 1);
		}

		/**
		 * The button opens a resource chooser that starts at the current resource and is filtered
		 * by the validator criteria. A choice is stored on the provider, which is allocated from a
		 * field grid when needed; in the field definition grid the choice becomes the field's
		 * default instead. Cancelling only finishes editing.
		 */
		@Override
		public GridCellEditor getCellEditor ( FieldCellEditorContainer container ) {
			final GridCellWithButtonEditor cem =
					new GridCellWithButtonEditor(new GridCellTextEditor(), false);
			cem.getButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final SelectResFromOrgsDialog dialog = new SelectResFromOrgsDialog(Client.getMainFrame(), messages,
							"Select_Resource", true, getResource(container.getFieldDataProvider()),
							createValidatorCriteria());
					dialog.setHelpPage("dlgLaborResources");
					dialog.setEnabled(cem.isCellEnabled());
					dialog.showRelativeTo(Client.getMainFrame());
					if ( dialog.getSelectedResource() != null ) {
						boolean fromGrid = false;
						FieldDataProvider fdp = container.getFieldDataProvider();
						if ( fdp == null && container.getGrid() instanceof FieldGrid ) {
							final FieldGrid fdg = (FieldGrid) container.getGrid();
							final GridDataModel gdm = fdg.getDataModel();
							if ( gdm instanceof FieldGridDataModel ) {
								fdp = ((FieldGridDataModel) gdm).getProvider
										(fdg.getEditingRow(), fdg.getEditingColumn(), true);
								fromGrid = true;
							}
						}
						if ( fdp != null ) {
							setResource(container.getSandbox(), fdp, dialog.getSelectedResource());
							container.refreshCell();
							container.fireChanged(fromGrid);
						} else if ( container.getGrid() instanceof FieldDefinitionGrid ) {
							final LaborResource resource = dialog.getSelectedResource();
							container.getField().setDefaultProvider( resource != null
									? (DefaultValueProvider) new FieldStringData.WithID(container.getSandbox(),
											resource.getName(), resource.getInternalId())
									: (DefaultValueProvider) null );
						}
					}
					container.finishEditing();
				}
			});
			return cem;
		}

		/**
		 * Stores the resource as its name plus id; a rejection from storeData is swallowed.
		 */
		public void setResource ( FieldSandbox sandbox, FieldDataProvider provider, LaborResource resource ) {
			final FieldStringData.WithID newValue =
					new FieldStringData.WithID(sandbox, resource.getName(), resource.getInternalId());
			try {
				storeData(sandbox, provider, newValue, null, null);
			} catch ( FieldPutDataException e ) {}
		}

		/**
		 * Stored resource value that also keeps the resolved LaborResource, set by putData and
		 * isCompatible, so getResource needs no lookup.
		 */
		public static class UserResData extends UserFieldData {
			public static final long serialVersionUID = 5085682998446909733L;

			public LaborResource resource;

			public UserResData() {
			}

			public UserResData(FieldData fd) {
				super(fd);
			}

			@Override
			public int getKind() {
				return 4;
			}

			@Override
			public Object clone() {
				final UserResData rc = new UserResData(super.data);
				rc.resource = resource;
				return rc;
			}

			/**
			 * Empty values are stored as given and leave the cached resource unchanged. Example: a
			 * value whose id no longer exists but whose text names a resource is stored with that
			 * resource's name and current id, and the resource is cached. An unknown value with a
			 * sandbox throws Bad_data_format4.
			 */
			@Override
			public boolean putData( FieldSandbox sandbox, FieldData newValue, Slot slot ) throws FieldPutDataException {
				if ( newValue.isEmpty() ) {
					super.putData(sandbox, newValue, slot);
					return true;
				}
				LaborResource found = null;
				// An id is tried first, then the text as a name in case the id is stale. With no
				// sandbox and no match, the raw value is stored unresolved. Both lookups need a
				// sandbox.
				if ( sandbox != null && newValue instanceof FieldStringData && ((FieldStringData) newValue).getId() != -1L ) {
					found = sandbox.getLaborResourceList().getResourceById(((FieldStringData) newValue).getId());
					if ( found == null ) {
						found = sandbox.getLaborResourceList().getResourceByName(newValue.toString());
					}
				} else if ( sandbox != null ) {
					found = sandbox.getLaborResourceList().getResourceByName(newValue.toString());
				}
				if ( found != null ) {
					final FieldStringData.WithID idData =
							new FieldStringData.WithID(sandbox, found.getName(), found.getInternalId());
					this.resource = found;
					return super.putData(sandbox, idData, slot);
				}
				if ( sandbox == null ) {
					return super.putData(sandbox, newValue, slot);
				}
				throw new FieldPutDataException(MessageFormat.format(messages.getString("Bad_data_format4"),
						newValue.toString()));
			}

			/**
			 * Resolves the stored value to a resource and adds the id when it was missing. Returns
			 * true whatever the inherited check said.
			 */
			@Override
			public boolean isCompatible( FieldSandbox sandbox, FieldDataProvider provider, Field field ) {
				if ( super.isCompatible(sandbox, provider, field) && super.data instanceof FieldStringData
						&& sandbox.getLaborResourceList() != null ) {
					final FieldStringData fsd = (FieldStringData) super.data;
					this.resource = sandbox.getLaborResourceList().resolveResource(fsd);
					if ( fsd.getId() == -1L && this.resource != null ) {
						super.data = new FieldStringData.WithID(fsd, this.resource.getInternalId());
					}
				}
				return true;
			}

			/**
			 * An id the sandbox cannot find, or any id when there is no sandbox, is reported
			 * through addIdTwo so that resource can be loaded.
			 */
			@Override
			public void validate( FieldSandbox sandbox, ValidateRequirements reqList ) {
				if ( super.data instanceof FieldStringData ) {
					final FieldStringData fsd = (FieldStringData) super.data;
					if ( fsd.getId() != -1L &&
						 (sandbox == null || sandbox.getLaborResourceList().getResourceById(fsd.getId()) == null) ) {
						reqList.addIdTwo(fsd.getId());
					}
				}
			}
		}
	}

	/**
	 * Single value that refers to a user, stored as text plus id and resolved through
	 * UserUserData. lookupUser also reads the formula when nothing is stored.
	 */
	public static class UserUserField extends UserField
			implements FieldGridCellEditorProvider,
					   FieldGridCellRendererProvider,
					   BasicUserProvider,
					   ReferenceInterface {
		public static final long serialVersionUID = 2567581881017708577L;

			public UserUserField ( ) {
				super();
			}

		/**
		 * Finds the user by name with findUserByName and returns the user's id as a Long. An
		 * unknown name gives NO_MATCH, and a sandbox without a user list gives null.
		 */
		@Override
		public Object parseValue ( FieldSandbox sandbox, String rhs ) {
			if ( sandbox.getUserList() != null ) {
				final BasicUser user = sandbox.getUserList().findUserByName(rhs);
				if ( user != null ) {
					return new Long(user.getInternalId());
				} else {
					return FieldStringData.EnumValueProvider.NO_MATCH;
				}
			} else {
				return null;
			}
		}

		@Override
		public String formatValue ( FieldSandbox sandbox, Object rhs ) {
			final BasicUser user = sandbox.getUserList().getUserById(((Long) rhs).longValue());
			return ( user != null ? user.getName() : null );
		}

		@Override
		public void writeExternal (ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

			public UserUserField ( int objectId, int extentId, int parseFlags,
				FieldDataOperator operator ) {
				super(objectId, extentId, parseFlags,
				      new FieldStringData.WithID(), operator);
			}

		public UserUserField (UserField.UserUserField rhs) {
			super( rhs );
		}

		@Override
		public Object clone () {
			return new UserField.UserUserField(this);
		}

		@Override
		public UserData getUserValue( FieldSandbox sandbox, FieldDataProvider provider) {
			return new UserUserData(createDefaultData(provider));
		}

		/**
		 * Stores the user's display text and id; a rejected value is ignored.
		 */
		public void setUser ( FieldSandbox sandbox, FieldDataProvider provider, BasicUser user ) {
			final FieldStringData.WithID newValue =
					new FieldStringData.WithID(sandbox, user.toString(), user.getInternalId());
			try {
				storeData(sandbox, provider, newValue, null, null);
			} catch ( FieldPutDataException e ) {}
		}

		/**
		 * With a stored UserUserData, the cached user is returned. With no stored entry, the
		 * formula's value is used: first its id, then its text as a user name, and empty text
		 * gives null. Any other stored data, no formula or no provider gives null.
		 */
		@Override
		public BasicUser lookupUser ( FieldSandbox sandbox, FieldDataProvider provider ) {
			if ( provider != null ) {
				final UserData ud = getUserData(provider);
				if ( ud == null ) {
					if ( formula != null ) {
						final FieldData value = formula.fetchData(sandbox, provider, (Slot) null);
						if ( value instanceof FieldStringData && ((FieldStringData) value).getId() != -1L ) {
							return sandbox.getUserList().getUserById(((FieldStringData) value).getId());
						}
						if ( value.toString().length() > 0 ) {
							return sandbox.getUserList().getUserByName(value.toString());
						}
						return null;
					}
				} else if ( ud instanceof UserUserData ) {
					return ((UserUserData) ud).user;
				}
			}
			return null;
		}

		/**
		 * Works like lookupUser but on a full Sandbox. Without a stored entry it takes the
		 * provider's cached formula value, or else fetches the value, calculating a Project first;
		 * it then resolves by id and falls back to the name, and logs an unresolved non-empty
		 * value at debug level. Stored data whose user is unresolved and whose data has no sandbox
		 * is resolved now through isCompatible.
		 */
		@Override
		public BasicUser lookupUserInSandbox ( Sandbox sandbox, FieldDataProvider provider ) {
			if ( provider != null ) {
				final UserData ud = getUserData(provider);
				if ( ud == null ) {
					FieldData value = null;
					if ( provider instanceof FormulaCacher ) {
						value = ((FormulaCacher) provider).getCachedValue(sandbox, this, null);
					}
					if ( value == null ) {
						if ( provider instanceof Project ) {
							((Project) provider).ensureCalculated();
						}
						value = fetchData((FieldSandbox) sandbox, provider, (Slot) null);
					}
					if ( value != null && ! value.isEmpty() ) {
						BasicUser user = null;
						if ( value instanceof FieldStringData && ((FieldStringData) value).getId() != -1L ) {
							user = sandbox.getUserManager().getUserById(((FieldStringData) value).getId());
						}
						if ( user == null && value.toString().length() > 0 ) {
							user = sandbox.getUserManager().getUserByName(value.toString());
						}
						if ( user != null ) {
							return user;
						}
						Field.log.debug("Couldn't find resolved user " + value);
					}
				} else if ( ud instanceof UserUserData ) {
					final UserUserData uud = (UserUserData) ud;
					if ( uud.user == null && ((FieldData) ((UserFieldData) uud).data).sandbox == null ) {
						uud.isCompatible(sandbox, provider, this);
					}
					return uud.user;
				}
			}
			return null;
		}

		@Override
		public boolean isMultiValued ( ) { return false; }

		/** A direct reference to a user, resource or organization never leads back to itself. */

		@Override

		public boolean isLoop ( ) {

			return false;

		}


		@Override
		public ExtIterator getIterator ( FieldSandbox sandblock ) {
			if ( sandblock instanceof Sandbox ) {
				return ((Sandbox) sandblock).getUserList().iterator();
			}
			return null;
		}

		@Override
		public Object resolve2 ( FieldSandbox sandbox, FieldDataProvider provider, Slot slot ) {
			return lookupUser(sandbox, provider);
		}

		@Override
		public GridCellRenderer getCellRenderer ( FieldCellRendererContainer container ) {
			final GridCellTextRenderer btr = new GridCellTextRenderer();
			return new GridCellWithButtonRenderer(btr, 1);
		}

		/**
		 * Follows the same flow as the resource editor: the dialog starts at the looked-up user,
		 * and a choice is stored on the provider or becomes the field definition's default.
		 */
		@Override
		public GridCellEditor getCellEditor ( FieldCellEditorContainer container ) {
			final GridCellWithButtonEditor cem =
					new GridCellWithButtonEditor(new GridCellTextEditor(), false);
			cem.getButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final SelectUserFromOrgsDialog dialog = new SelectUserFromOrgsDialog(Client.getMainFrame(), messages,
							"Select_User_Dlg_Title", true,
							lookupUser((FieldSandbox) container.getSandbox(), (FieldDataProvider) container.getFieldDataProvider()),
							createValidatorCriteria());
					dialog.setHelpPage("dlgSelectUser");
					dialog.setEnabled(cem.isCellEnabled());
					dialog.showRelativeTo(Client.getMainFrame());
					if ( dialog.getSelectedUser() != null ) {
						boolean fromGrid = false;
						FieldDataProvider fdp = container.getFieldDataProvider();
						if ( fdp == null && container.getGrid() instanceof FieldGrid ) {
							final FieldGrid fdg = (FieldGrid) container.getGrid();
							final GridDataModel gdm = fdg.getDataModel();
							if ( gdm instanceof FieldGridDataModel ) {
								fdp = ((FieldGridDataModel) gdm).getProvider
										(fdg.getEditingRow(), fdg.getEditingColumn(), true);
								fromGrid = true;
							}
						}
						if ( fdp != null ) {
							setUser(container.getSandbox(), fdp, dialog.getSelectedUser());
							container.refreshCell();
							container.fireChanged(fromGrid);
						} else if ( container.getGrid() instanceof FieldDefinitionGrid ) {
							final BasicUser user = dialog.getSelectedUser();
							container.getField().setDefaultProvider( user != null
									? (DefaultValueProvider) new FieldStringData.WithID(container.getSandbox(),
											user.getName(), user.getInternalId())
									: (DefaultValueProvider) null );
						}
					}
					container.finishEditing();
				}
			});
			return cem;
		}

		/**
		 * Stored user value that also caches the resolved BasicUser.
		 */
		public static class UserUserData extends UserFieldData {
			public static final long serialVersionUID = 5085682998446909733L;

			public BasicUser user;

			public UserUserData() {
			}

			public UserUserData(FieldData fd) {
				super(fd);
			}

			@Override
			public int getKind() {
				return 3;
			}

			@Override
			public Object clone() {
				final UserUserData rc = new UserUserData(super.data);
				rc.user = user;
				return rc;
			}

			/**
			 * With a sandbox, a non-empty value is resolved by id through lookupUser and then by
			 * name. It is stored as the user's full name plus id; when no user matches,
			 * Bad_data_format3 is thrown. Empty values, and any value without a sandbox, are
			 * stored as given.
			 */
			@Override
			public boolean putData( FieldSandbox sandbox, FieldData newValue, Slot slot ) throws FieldPutDataException {
				if ( ! newValue.isEmpty() && sandbox != null ) {
					BasicUser found;
					if ( newValue instanceof FieldStringData && ((FieldStringData) newValue).getId() != -1L ) {
						found = sandbox.getUserList().lookupUser(((FieldStringData) newValue).getId());
						if ( found == null ) {
							found = sandbox.getUserList().getUserByName(newValue.toString());
						}
					} else {
						found = sandbox.getUserList().getUserByName(newValue.toString());
					}
					if ( found != null ) {
						final FieldStringData.WithID idData =
								new FieldStringData.WithID(sandbox, found.getFullName(), found.getInternalId());
						this.user = found;
						return super.putData(sandbox, idData, slot);
					}
					throw new FieldPutDataException(MessageFormat.format(messages.getString("Bad_data_format3"),
							newValue.toString()));
				}
				super.putData(sandbox, newValue, slot);
				return true;
			}

			/**
			 * Resolves the user for the stored value and adds a missing id. Always returns true.
			 */
			@Override
			public boolean isCompatible( FieldSandbox sandbox, FieldDataProvider provider, Field field ) {
				if ( super.isCompatible(sandbox, provider, field) && super.data instanceof FieldStringData
						&& sandbox.getUserList() != null ) {
					final FieldStringData fsd = (FieldStringData) super.data;
					this.user = sandbox.getUserList().resolveUser(fsd);
					if ( fsd.getId() == -1L && this.user != null ) {
						super.data = new FieldStringData.WithID(fsd, this.user.getInternalId());
					}
				}
				return true;
			}

			/**
			 * User ids that getCachedUser cannot find, or any id when there is no sandbox, go to
			 * addIdOne.
			 */
			@Override
			public void validate( FieldSandbox sandbox, ValidateRequirements reqList ) {
				if ( super.data instanceof FieldStringData ) {
					final FieldStringData fsd = (FieldStringData) super.data;
					if ( fsd.getId() != -1L &&
						 (sandbox == null || sandbox.getUserList().getCachedUser(fsd.getId()) == null) ) {
						reqList.addIdOne(fsd.getId());
					}
				}
			}
		}
	}

	/**
	 * Single value that refers to an organization, held as a hierarchy string. It takes part in
	 * hierarchy masking and sorts in organization order.
	 */
	protected static class UserOrgField extends UserField
			implements FieldGridCellEditorProvider,
					   FieldGridCellRendererProvider,
					   HierarchyMaskingField,
					   ReferenceInterface,
					   ComparingField,
					   FieldStringData.EnumValueProvider {
		public static final long serialVersionUID = 384129796017380099L;

			public UserOrgField ( ) {
				super();
			}

			public UserOrgField ( int objectId, int extentId, int parseFlags,
				FieldDataOperator operator ) {
				// Flag 0x4000 is always added, so a field built directly still carries the
				// organization bit that create tests.
				super(objectId, extentId, parseFlags | 0x4000,
				      new FieldHierarchyStringData(), operator);
			}

		public UserOrgField (UserField.UserOrgField rhs) {
			super( rhs );
		}

		@Override
		public Object clone () {
			return new UserField.UserOrgField(this);
		}

		@Override
		public UserData getUserValue( FieldSandbox sandbox, FieldDataProvider provider) {
			return new UserOrgData(createDefaultData(provider));
		}

		@Override
		public void writeExternal (ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		/**
		 * Looks up the organization by name with getOrganizationByName and returns its id as a
		 * Long. An unknown name gives NO_MATCH, and a sandbox without an organization tree gives
		 * null.
		 */
		@Override
		public Object parseValue ( FieldSandbox sandbox, String rhs ) {
			if ( sandbox.getOrganization() != null ) {
				final Organization org = sandbox.getOrganizationByName(rhs);
				if ( org != null ) {
					return new Long(org.getInternalId());
				} else {
					return FieldStringData.EnumValueProvider.NO_MATCH;
				}
			} else {
				return null;
			}
		}

		/**
		 * Formats an id as the organization's full path, or null when the id is unknown.
		 */
		@Override
		public String formatValue ( FieldSandbox sandbox, Object rhs ) {
			final Organization org = sandbox.getOrganizationById(((Long) rhs).longValue());
			return ( org != null ? org.getFullPath() : null );
		}

		@Override
		public boolean isMultiValued ( ) { return false; }

		/** A direct reference to a user, resource or organization never leads back to itself. */

		@Override

		public boolean isLoop ( ) {

			return false;

		}


		@Override
		public ExtIterator getIterator ( FieldSandbox sandblock ) {
			if ( sandblock instanceof Sandbox ) {
				return ((Sandbox) sandblock).getOrganizationRoot().getSubtreeIterator();
			}
			return null;
		}

		@Override
		public Object resolve2 ( FieldSandbox sandbox, FieldDataProvider provider, Slot slot ) {
			return getOrganization(sandbox, provider);
		}

		/**
		 * Reads the organization from the stored UserOrgData, which may resolve it on first use.
		 * With no stored entry, the formula's value is resolved through findOrganization; other
		 * stored data gives null.
		 */
		public Organization getOrganization ( FieldSandbox sandbox, FieldDataProvider provider ) {
			if ( provider != null ) {
				final UserData ud = getUserData(provider);
				if ( ud instanceof UserOrgData ) {
					return ((UserOrgData) ud).getOrganization(sandbox);
				}
				if ( ud == null && formula != null ) {
					return findOrganization(sandbox, formula.fetchData(sandbox, provider, (Slot) null));
				}
			}
			return null;
		}

		/**
		 * Adds nothing to the inherited rule.
		 */
		@Override
		public boolean isWritable(
				FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext ctx ) {
			if ( !super.isWritable(sandbox, provider, slot, ctx) ) {
				return false;
			}
			return true;
		}

		public void setOrganization ( FieldSandbox sandbox, FieldDataProvider provider, Organization org ) {
			final FieldHierarchyStringData newValue = new FieldHierarchyStringData(sandbox, org);
			try {
				storeData(sandbox, provider, newValue, null, null);
			} catch ( FieldPutDataException e ) {}
		}

		/**
		 * Always rebuilds the value from getOrganization: an empty string when no organization is
		 * found, otherwise a new hierarchy string for it. The default fallback of
		 * UserField.fetchData is not used.
		 */
		@Override
		public FieldData fetchData( FieldSandbox sandbox, FieldDataProvider provider, Slot slot ) {
			final Organization org = getOrganization(sandbox, provider);
			if ( org == null ) {
				return new FieldStringData(sandbox, "");
			}
			return new FieldHierarchyStringData(sandbox, org);
		}

		/**
		 * The text part shows the organization's display path, and the button opens the
		 * organization tree with the current organization preselected. The first selection, or
		 * null when none was made, is stored; the grid cell is updated when the provider came from
		 * the grid model. In the field definition grid the selection becomes the default, and the
		 * editor then refreshes its text.
		 */
		@Override
		public GridCellEditor getCellEditor ( FieldCellEditorContainer container ) {
			final Sandbox sandbox = container.getSandbox();
			final SpecialTextFieldGridTextEditor textEditor =
					new SpecialTextFieldGridTextEditor(sandbox, getDisplayPath(container.getFieldDataProvider(), (Slot) null));
			final GridCellWithButtonEditor cem = new GridCellWithButtonEditor(textEditor, false);
			cem.getButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					FieldDataProvider fdp = container.getFieldDataProvider();
					final LinkedNodeList toSelect = new LinkedNodeList();
					final Organization current = getOrganization(sandbox, fdp);
					if ( current != null ) {
						toSelect.add(current);
					}
					final CategoryTreeBrowseDialog dialog = new CategoryTreeBrowseDialog(false, false,
							sandbox.getOrganization(), toSelect,
							messages.getString("Organization_chooser"), 0);
					dialog.setHelpKey("dlgOrganizationChooser");
					dialog.setEnabled(cem.isCellEnabled());
					dialog.show();
					if ( ! dialog.isCancelled() ) {
						boolean fromGrid = false;
						final Grid grid = container.getGrid();
						if ( fdp == null && grid instanceof FieldGrid ) {
							final GridDataModel gdm = grid.getDataModel();
							if ( gdm instanceof FieldGridDataModel ) {
								fdp = ((FieldGridDataModel) gdm).getProvider
										(grid.getEditingRow(), grid.getEditingColumn(), true);
								fromGrid = true;
							}
						}
						final ExtIterator iter = dialog.selectionIterator();
						iter.reset();
						Organization selected = null;
						if ( iter.hasNext() ) {
							selected = (Organization) iter.next();
						}
						if ( fdp != null ) {
							setOrganization(container.getSandbox(), fdp, selected);
							if ( fromGrid ) {
								((FieldGridDataModel) grid.getDataModel()).updateCell
										(fdp, grid.getEditingRow(), grid.getEditingColumn());
							}
							container.fireChanged(fromGrid);
						} else if ( container.getGrid() instanceof FieldDefinitionGrid ) {
							container.getField().setDefaultProvider( selected != null
									? (DefaultValueProvider) selected.toHierarchyString((FieldSandbox) container.getSandbox())
									: (DefaultValueProvider) null );
						}
						cem.refreshValue();
					}
					container.finishEditing();
				}
			});
			return cem;
		}

		/**
		 * Shows the organization's own name with its display path as the tooltip; a missing
		 * organization leaves the text empty.
		 */
		@Override
		public GridCellRenderer getCellRenderer ( FieldCellRendererContainer container ) {
			final FieldGridSpecialTextRenderer btr = new FieldGridSpecialTextRenderer();
			final GridCellWithButtonRenderer rc = new GridCellWithButtonRenderer(btr, 1);
			final FieldDataProvider fdp = container.getFieldDataProvider();
			if ( getOrganization(container.getSandbox(), fdp) != null ) {
				btr.setText(getOrganization(container.getSandbox(), fdp).getName());
			}
			rc.setToolTipText(getDisplayPath(fdp, (Slot) null));
			return rc;
		}

		@Override
		public boolean isHierarchical ( ) {
			return true;
		}

		@Override
		public String getDisplayPath ( FieldDataProvider provider, Slot slot ) {
			final Organization org = getOrganization(Util.getSandbox(), provider);
			return ( org != null ? org.getPathName() : null );
		}

		/**
		 * A missing organization sorts first in ascending order, compareWith orders the rest, and
		 * descending order negates. Unlike UserField.compare, null providers are passed to
		 * getOrganization, which returns null for them.
		 */
		@Override
		public int compare ( FieldDataProvider lhs, boolean e, FieldDataProvider rhs ) {
			final Sandbox sandbox = Util.getSandbox();
			final Organization lhsOrg = getOrganization(sandbox, lhs);
			final Organization rhsOrg = getOrganization(sandbox, rhs);
			final int rc;
			if ( lhsOrg == null ) {
				rc = ( rhsOrg == null ? 0 : -1 );
			} else if ( rhsOrg == null ) {
				rc = 1;
			} else {
				rc = lhsOrg.compareWith(getOrganization(sandbox, rhs), this, e);
			}
			return (e ? rc : -rc);
		}

		/**
		 * Prefers the global sandbox and falls back to the sandbox of the field's data when that
		 * is a full Sandbox.
		 */
		private FieldSandbox currentSandbox ( ) {
			final Sandbox sandbox = Util.getSandbox();
			if ( sandbox != null ) {
				return sandbox;
			}
			final FieldData data = getFieldData();
			if ( data.sandbox instanceof Sandbox ) {
				return data.sandbox;
			}
			return null;
		}

		/**
		 * Returns the label for the given hierarchy level of the provider's organization, or an
		 * empty string when it has none.
		 */
		@Override
		public String maskLabel ( FieldDataProvider provider, int nodeType, int nodeId ) {
			final Organization org = getOrganization(currentSandbox(), provider);
			return ( org != null ? org.getLevelText(nodeType, nodeId) : "" );
		}

		@Override
		public int getLevel ( FieldDataProvider provider ) {
			final Organization org = getOrganization(currentSandbox(), provider);
			return ( org != null ? org.getLevel() : 0 );
		}

		/**
		 * Resolution order: an organization already attached to a hierarchy string, then the id
		 * looked up in the sandbox, then the text as a path. Without a sandbox only the first step
		 * can succeed, and null data or empty text gives null.
		 */
		public static Organization findOrganization ( FieldSandbox sandbox, FieldData data ) {
			if ( data instanceof FieldHierarchyStringData
					&& ((FieldHierarchyStringData) data).entry instanceof Organization ) {
				return (Organization) ((FieldHierarchyStringData) data).entry;
			}
			if ( sandbox != null ) {
				if ( data instanceof FieldStringData && ((FieldStringData) data).getId() != -1L ) {
					final Organization org = sandbox.getOrganizationById(((FieldStringData) data).getId());
					if ( org != null ) {
						return org;
					}
				}
				if ( data != null && data.toString().length() > 0 ) {
					return (Organization) sandbox.getOrganization().findByPath(data.toString());
				}
			}
			return null;
		}

		public static class UserOrgData extends UserFieldData {
			public static final long serialVersionUID = 5085682998446909733L;

			public UserOrgData() {
			}

			public UserOrgData(FieldData fd) {
				super(fd);
			}

			/**
			 * Data read from storage may have no sandbox. The first call with a sandbox resolves
			 * it, attaching the organization to a hierarchy string or replacing the data, so later
			 * calls skip the lookup. Only a hierarchy string whose entry is an Organization yields
			 * a result.
			 */
			public Organization getOrganization ( FieldSandbox sandbox ) {
				if ( ((FieldData) this.data).sandbox == null && this.data instanceof FieldStringData
						&& sandbox != null && sandbox.getOrganization() != null ) {
					final FieldStringData fsd = (FieldStringData) this.data;
					final Organization org = UserField.UserOrgField.findOrganization(sandbox, fsd);
					if ( org != null ) {
						if ( fsd instanceof FieldHierarchyStringData ) {
							((FieldHierarchyStringData) fsd).setEntry(org);
						} else {
							this.data = new FieldHierarchyStringData(sandbox, org);
							((FieldData) this.data).sandbox = sandbox;
						}
					}
				}
				if ( this.data instanceof FieldHierarchyStringData ) {
					final BasicPickListEntry entry = ((FieldHierarchyStringData) this.data).entry;
					if ( entry instanceof Organization ) {
						return (Organization) entry;
					}
				}
				return null;
			}

			@Override
			public int getKind() {
				return 5;
			}

			@Override
			public Object clone() {
				return new UserOrgData(data);
			}

			/**
			 * A non-empty value with a sandbox must name an organization and is stored as that
			 * organization's hierarchy string; otherwise Bad_data_format5 is thrown. Empty values,
			 * or a missing sandbox, store the value as given.
			 */
			@Override
			public boolean putData( FieldSandbox sandbox, FieldData newValue, Slot slot ) throws FieldPutDataException {
				if ( ! newValue.isEmpty() && sandbox != null ) {
					final Organization org = UserField.UserOrgField.findOrganization(sandbox, newValue);
					if ( org != null ) {
						return super.putData(sandbox, new FieldHierarchyStringData(sandbox, org), slot);
					}
					throw new FieldPutDataException(MessageFormat.format(messages.getString("Bad_data_format5"),
							newValue.toString()));
				}
				super.putData(sandbox, newValue, slot);
				return true;
			}

			/**
			 * Attaches the organization to the stored value when it can be found. Always returns
			 * true.
			 */
			@Override
			public boolean isCompatible( FieldSandbox sandbox, FieldDataProvider provider, Field field ) {
				if ( super.isCompatible(sandbox, provider, field) && this.data instanceof FieldStringData
						&& sandbox.getOrganization() != null ) {
					final FieldStringData fsd = (FieldStringData) this.data;
					final Organization org = UserField.UserOrgField.findOrganization(sandbox, fsd);
					if ( org != null ) {
						if ( fsd instanceof FieldHierarchyStringData ) {
							((FieldHierarchyStringData) fsd).setEntry(org);
						} else {
							this.data = new FieldHierarchyStringData(sandbox, org);
						}
					}
				}
				return true;
			}

			@Override
			public void validate( FieldSandbox sandbox, ValidateRequirements reqList ) {}
		}
	}

	/**
	 * Single string field that can be limited to a pick list, hold URLs (flag 256) or hold rich
	 * text (Integer.MIN_VALUE). The pick list and most of the behavior live in a PickListHelper,
	 * which converts values on store and supplies renderers, editors and mask labels.
	 */
	public static class UserStringField extends UserField
		implements HierarchyMaskingField,
		       	   FieldGridCellEditorProvider,
		       	   FieldGridCellRendererProvider,
		       	   UserField.EditablePickListProvider {
		public static final long serialVersionUID = 2567581881017708576L;

		/**
		 * Created for every instance, including one built by the no-argument constructor before
		 * readExternal sets the pick list.
		 */
		private UserField.EnumeratedValuesHelper valueHelper =
									new UserField.PickListHelper(this);

			public UserStringField ( ) {
				super();
			}

			public UserStringField ( int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator ) {
				super(objectId, extentId, parseFlags,
				      fieldData, operator);
			}

		public UserStringField (UserField.UserStringField rhs) {
			super( rhs );
			// The copy holds the source's pick list object.
			setPickList( rhs.getPickList() );
		}

			/**
			 * Enumerated parsing applies only when there is text and a non-empty pick list. Then
			 * the matching entry's id, or NO_MATCH, is returned; otherwise the result is null.
			 */
			@Override
			public Object parseValue ( FieldSandbox sandbox, String rhs ) {
				if ( valueHelper != null &&
					 valueHelper.getPickList() != null &&
				   	 rhs != null  &&
					 ! valueHelper.getPickList().isEmpty() ) {
					final BasicPickListEntry entry =
							(BasicPickListEntry)
							valueHelper.getPickList()
								.getByName(rhs);
					if ( entry != null ) {
						return new Long(entry.getInternalId());
					} else {
						return FieldStringData.EnumValueProvider.NO_MATCH;
					}
				} else {
					return null;
				}
			}

		 /**
		  * An id is formatted as the entry's hierarchy string, built without a sandbox.
		  */
		 @Override
		 public String formatValue ( FieldSandbox sandbox, Object rhs ) {
		   	if ( valueHelper.getPickList() != null && rhs instanceof Long ) {
				 final BasicPickListEntry entry =
				 				valueHelper.getPickList()
				 					.getEntryById(((Long) rhs).longValue());
		   		if ( entry != null ) {
		   			return entry.toHierarchyString(null).toString();
		   		}
		   	}
		   	return null;
		}

		@Override
		public Object clone () {
			return new UserField.UserStringField(this);
		}

		/**
		 * Version 2 layout: superclass data, the pick list, then a boolean. This writer always
		 * writes false, and readExternal clears the format only when it reads true.
		 */
		@Override
		public void writeExternal (ObjectOutput out) throws IOException {
			out.writeInt(2);
			super.writeExternal(out);
			out.writeObject(getPickList());
			boolean hasFmt = false;
			out.writeBoolean(hasFmt);
		}

		@Override
		public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
			final int readVersion = in.readInt();
			super.readExternal(in);
			final Object pickList = in.readObject();
			if ( readVersion > 1 ) {
				this.setPickList( (BasicPickList) pickList );
			} else {
				this.setPickList( new NamedPickList((List) pickList) );
			}

			// Version 0 streams hold no boolean, so it is read only from version 1 on.
			if ( readVersion >= 1 && in.readBoolean() ) {
				setFormat((FieldFormat) null);
			}

			// When flag 1073741824 is set on data of kind 22 and Integer.MIN_VALUE is not set, the
			// first flag is replaced by Integer.MIN_VALUE, the flag the rich-text renderer and
			// editor test.
			if ( hasFlags(1073741824) &&
					   getFieldData()
						  .getKindCode() == 22 &&
					   	   	 ! hasFlags(Integer.MIN_VALUE) ) {
				clearFlags(1073741824);
				addParseFlags(Integer.MIN_VALUE);
			}
		}

		/**
		 * Each provider gets a UserStringData; unlike in UserField, no default data is passed in.
		 */
		@Override
		public UserData getUserValue( FieldSandbox sandbox, FieldDataProvider provider) {
			return new UserStringData();
		}

		/**
		 * Values pass through the helper first: pick-list text becomes the entry's hierarchy
		 * string, URLs may gain a scheme, and other text may be adjusted. An unknown pick-list
		 * name or a bad URL throws before anything is stored.
		 */
		@Override
		public void storeData(	FieldSandbox sandbox, FieldDataProvider provider,
							  	FieldData newValue, Slot slot,
							  	FieldContext ctx ) throws FieldPutDataException {
			super.storeData(sandbox, provider,
					valueHelper.toStorageData( sandbox, newValue ),
					slot, ctx );
		}

		/**
		 * True unless one of the mask bits (0x98004b00 as an int) is set. Unlike the list field,
		 * this does not check the element type.
		 */
		@Override
		public boolean usesPickList() {
			return ! ( hasFlags(-1744811264) );
		}

		@Override
		public Object matchPickListEntry( FieldSandbox sandbox, FieldData targ ) throws FieldPutDataException {
			return valueHelper.toPickListEntry( sandbox, targ );
		}

		@Override
		public void setPickList ( BasicPickList rhs ) {
			valueHelper.setPickList(rhs);
		}

		@Override
		public BasicPickList  getPickList( ) {
			return (valueHelper.getPickList());
		}

		@Override
		public boolean referencesItem( Object object ) {
			if ( super.referencesItem(object) ) { return true; }
			if ( object instanceof NamedPickList && valueHelper.getPickList() == object ) { return true; }
			return false;
		}

		/**
		 * Without a usable pick list, the inherited renderer is preferred. The helper's renderer
		 * is used when there is a pick list, or when the inherited one is null.
		 */
		@Override
		public GridCellRenderer getCellRenderer ( FieldCellRendererContainer container ) {
			if ( valueHelper.getPickList() == null ||
			   	 valueHelper.getPickList().isEmpty() ) {
				final GridCellRenderer rc = super.getCellRenderer(container);
				if ( rc != null ) { return rc; }
			}
			return valueHelper.getRenderer(container);
		}

		/**
		 * Chooses the editor the same way as getCellRenderer chooses the renderer: the inherited
		 * editor first when there is no pick list, otherwise the helper's.
		 */
		@Override
		public GridCellEditor getCellEditor ( FieldCellEditorContainer container ) {
			if ( valueHelper.getPickList() == null ||
			   	 valueHelper.getPickList().isEmpty() ) {
				final GridCellEditor rc = super.getCellEditor(container);
				if ( rc != null ) { return rc; }
			}
			return valueHelper.getEditor(container);
		}

		@Override
		public String maskLabel ( FieldDataProvider provider, int nodeType, int nodeId ) {
				return valueHelper.maskLabel(provider, nodeType, nodeId);
		}

		@Override
		public int getLevel ( FieldDataProvider provider ) {
				return valueHelper.getLevel(provider);
		}


	}

	/**
	 * Shared logic for string fields with enumerated values. It holds the pick list and the owning
	 * field, converts entered values, and builds grid renderers and editors from the field's
	 * flags. Flag 256 takes precedence, then Integer.MIN_VALUE, then a non-empty pick list.
	 */
	public static class PickListHelper implements EnumeratedValuesHelper {
		public BasicPickList pickList;
		public DefaultField field;

		public PickListHelper ( DefaultField field ) {
			this.field = field;
		}

		@Override
		public void setPickList ( BasicPickList pickList ) {
			this.pickList = pickList;
		}

		@Override
		public BasicPickList getPickList ( ) {
			return pickList;
		}

		/**
		 * The provider must not be null; the call dereferences it directly.
		 */
		public UserDataBlock blockOf ( FieldDataProvider provider ) {
			return provider.getUserDataBlock();
		}

		/**
		 * Pick-list text is replaced by the entry's hierarchy string. For every other outcome, the
		 * data is returned, possibly edited in place by toPickListEntry.
		 */
		@Override
		public FieldData toStorageData ( FieldSandbox sandbox, FieldData data ) throws FieldPutDataException {
			final Object entry = toPickListEntry(sandbox, data);
			if ( entry instanceof BasicPickListEntry ) {
				data = ((BasicPickListEntry) entry).toHierarchyString(sandbox);
			}
			return data;
		}

		@Override
		public Object toPickListEntry ( FieldSandbox sandbox, FieldData data ) throws FieldPutDataException {
			if ( data instanceof FieldStringData ) {
				if ( field.hasFlags(256) ) {
					final String text = data.format((FieldFormat) null).trim();
					if ( text.length() == 0 ) {
						return null;
					}
					try {
						new URL(text);
					} catch ( MalformedURLException e ) {
						final String withScheme = "http://" + text;
						try {
							new URL(withScheme);
						} catch ( MalformedURLException e1 ) {
							throw new FieldPutDataException(messages.getString("Bad_data_format1"));
						}
						data.setText(withScheme, null);
					}
					return null;
				}
			} else {
				// Non-string data only fails the Verify check, and processing then continues.
				Verify.check(false, "This should be a string field:" + (data == null ? "NULL" : data.getTypeName()));
			}
			if ( pickList != null && ! pickList.isEmpty() ) {
				if ( data instanceof FieldStringData ) {
					((FieldStringData) data).trimValue();
				} else {
					Verify.check(false, "This should be a string field");
				}
				final String text = data.format((FieldFormat) null);
				if ( text.length() == 0 ) {
					return null;
				}
				Object entry = null;
				if ( pickList instanceof NamedPickList ) {
					entry = ((NamedPickList) pickList).findByTitle(text);
				}
				if ( entry == null ) {
					entry = pickList.getByName(text);
				}
				if ( entry == null ) {
					throw new FieldPutDataException(MessageFormat.format(messages.getString("Bad_data_format2"), text));
				}
				return entry;
			}
			final String text = data.format((FieldFormat) null);
			final String adjusted = field.adjustText(text);
			// setText runs only when adjustText returns a different String object from the one it
			// was given.
			if ( text != adjusted ) {
				data.setText(adjusted, null);
			}
			return null;
		}

		/**
		 * URL fields get a renderer whose button icon depends on the value. Rich-text fields show
		 * the value's document, pick-list fields get a combo renderer with status icons, and any
		 * other field gets plain text with a button.
		 */
		@Override
		public GridCellRenderer getRenderer ( FieldCellRendererContainer container ) {
			if ( field.hasFlags(256) ) {
				return new URLRenderer();
			}
			if ( field.hasFlags(Integer.MIN_VALUE) ) {
				// Rich-text data is shown with its own document, so its formatting is kept; other
				// values are shown as plain text.
				final GridCellTextAreaRenderer textRenderer = new GridCellTextAreaRenderer() {
					@Override
					public void setValue ( Object value ) {
						if ( value instanceof FieldRichTextData ) {
							((JTextPane) getTextComponent()).setDocument(((FieldRichTextData) value).getDocument());
						} else if ( value != null ) {
							getTextComponent().setText(value.toString());
						} else {
							getTextComponent().setText("");
						}
					}

					@Override
					public void setContent ( Object value, SimpleAttributeSet set ) {
						if ( value instanceof FieldRichTextData ) {
							((JTextPane) getTextComponent()).setDocument(((FieldRichTextData) value).getDocument());
						} else {
							super.setContent(value, set);
						}
					}
				};
				return new GridCellWithButtonRenderer(textRenderer);
			}
			if ( pickList != null && ! pickList.isEmpty() ) {
				final GridCellComboBoxRenderer comboRenderer = new GridCellComboBoxRenderer(new FieldGridTextRenderer());
				installStatusIcons(comboRenderer);
				return new PickListRenderer(comboRenderer);
			}
			return new PickListRenderer(true);
		}

		/**
		 * Shows the status icons of the field format in the combo box entries.
		 */
		public void installStatusIcons ( JComboBox box ) {
			final FieldFormat format = field.getFormat();
			final StatusIconMap iconMap = ( format != null ? format.getStatusIconMap() : null );
			if ( iconMap != null ) {
				box.setRenderer(new DefaultListCellRenderer() {
					@Override
					public Component getListCellRendererComponent ( JList list, Object value, int index,
							boolean isSelected, boolean cellHasFocus ) {
						final Component rc = super.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
						// The status code comes from a pick-list entry or from the code-carrying
						// string that PickListRenderer builds. Values without a code keep the
						// default look.
						String code = null;
						if ( value instanceof EditablePickListEntry ) {
							code = ((EditablePickListEntry) value).getCode();
						} else if ( value instanceof FieldStringDataWithCode ) {
							code = ((FieldStringDataWithCode) value).getCode();
						}
						if ( code != null ) {
							final JLabel label = (JLabel) rc;
							label.setIcon(iconMap.getIcon(new FieldStringData(null, code)));
							// The map's text position is passed on to JLabel's text position
							// setters; -1 clears the text, so only the icon is shown.
							switch ( iconMap.getTextPosition() ) {
								case -1:
									setText("");
									break;
								case 1:
									label.setVerticalTextPosition(1);
									label.setHorizontalTextPosition(0);
									break;
								case 3:
									label.setVerticalTextPosition(3);
									label.setHorizontalTextPosition(0);
									break;
								case 10:
									label.setVerticalTextPosition(0);
									label.setHorizontalTextPosition(10);
									break;
								case 11:
									label.setVerticalTextPosition(0);
									label.setHorizontalTextPosition(11);
									break;
								default:
									break;
							}
						}
						return rc;
					}
				});
			}
		}

		/**
		 * Uses the same precedence as getRenderer. The pick-list editor is a non-editable combo
		 * over the entries, plus a button that opens the tree chooser with the current value
		 * preselected. Choosing commits the entry's text, or empty text when nothing was chosen,
		 * and cancelling cancels the edit. Without a pick list, a memo editor is used.
		 */
		@Override
		public GridCellEditor getEditor ( FieldCellEditorContainer container ) {
			if ( this.field.hasFlags(256) ) {
				return new URLCellEditor(container, this.field);
			}
			if ( this.field.hasFlags(Integer.MIN_VALUE) ) {
				return new GridCellRichTextEditor(container, this.field);
			}
			if ( this.pickList != null && ! this.pickList.isEmpty() ) {
				final GridCellComboBoxEditor comboEditor =
						new GridCellComboBoxEditor(new IteratorListModel(this.pickList.iterator2(), true));
				installStatusIcons(comboEditor.getComboBox());
				comboEditor.setEditable(false);
				final GridCellWithButtonEditor cem = new GridCellWithButtonEditor(comboEditor, false);
				cem.getButton().addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						final LinkedNodeList toSelect = new LinkedNodeList();
						final FieldDataProvider fdp = container.getFieldDataProvider();
						final FieldStringData current;
						// With no provider, the field's computed default stands in for the current
						// value.
						if ( fdp != null ) {
							current = (FieldStringData) PickListHelper.this.field.fetchData(
									(FieldSandbox) container.getSandbox(), fdp, (Slot) null);
						} else {
							current = (FieldStringData) PickListHelper.this.field.computeData(container.getSandbox());
						}
						if ( current != null ) {
							final BasicPickListEntry ple =
									(BasicPickListEntry) PickListHelper.this.pickList.getByName(current.toString());
							if ( ple != null ) {
								toSelect.add(ple);
							}
						}
						final boolean branchesAllowed = PickListHelper.this.pickList instanceof HierarchicalCategoryPickList;
						final CategoryTreeBrowseDialog dialog = new CategoryTreeBrowseDialog(false, false, true,
								PickListHelper.this.pickList.asTree(), toSelect,
								container.getField().getName(), branchesAllowed);
						dialog.setHelpKey("dlgHierarchicalPickList");
						dialog.setEnabled(cem.isCellEnabled());
						dialog.show();
						if ( ! dialog.isCancelled() ) {
							final Iterator selection = dialog.selectionIterator();
							final BasicPickListEntry ple = selection.hasNext() ? (BasicPickListEntry) selection.next() : null;
							comboEditor.setValue3(ple == null ? "" : ple.toString());
							cem.commitEdit();
						} else {
							cem.cancelEdit();
						}
					}
				});
				return cem;
			}
			return new MemoFieldGridCellEditor(container, this.field);
		}

		/**
		 * The value comes from a FieldCacher's cached value when there is one, else from the
		 * provider's data block. A value whose id is found in the pick list yields the entry's
		 * text for the requested level; otherwise the whole value text is returned, or an empty
		 * string when there is no value.
		 */
		@Override
		public String maskLabel ( FieldDataProvider provider, int nodeType, int nodeId ) {
			FieldData data = null;
			if ( provider instanceof FieldCacher ) {
				data = ((FieldCacher) provider).getCachedValue(field.getFieldData().getSandbox(), field, null);
			}
			if ( data == null ) {
				final UserDataBlock udb = blockOf(provider);
				if ( udb != null ) {
					data = udb.getData(null, field, null);
				}
			}
			if ( pickList != null && data instanceof FieldStringData ) {
				final long id = ((FieldStringData) data).getId();
				if ( id != -1L ) {
					final BasicPickListEntry entry = pickList.getEntryById(id);
					if ( entry != null ) {
						return entry.substring(nodeType, nodeId);
					}
				}
			}
			if ( data != null ) {
				return data.toString();
			}
			return "";
		}

		/**
		 * Level of the stored value's pick-list entry, read from the data block only, without the
		 * cache. Returns 0 when there is no block, value, id or entry.
		 */
		@Override
		public int getLevel ( FieldDataProvider provider ) {
			final UserDataBlock udb = blockOf(provider);
			if ( udb != null ) {
				final FieldData data = udb.getData(null, field, null);
				if ( pickList != null && data instanceof FieldStringData ) {
					final long id = ((FieldStringData) data).getId();
					if ( id != -1L ) {
						final BasicPickListEntry entry = pickList.getEntryById(id);
						if ( entry != null ) {
							return entry.getLevel();
						}
					}
				}
			}
			return 0;
		}
	}

	/**
	 * The button shows dotdotdot.gif for an empty cell that can be edited and go.png for any other
	 * cell. A cell counts as editable when the grid is enabled and its model allows editing the
	 * cell, and always when there is no grid.
	 */
	public static class URLRenderer extends GridCellWithButtonRenderer {
		public URLRenderer ( ) {
			super(new GridCellTextRenderer(), 1);
		}

		@Override
		public Component prepareRenderer ( GridCellRendererInfo info, Object value ) {
			boolean editable = true;
			if ( info.getGrid() != null ) {
				editable = info.getGrid().isEnabled()
						&& info.getGrid().getDataModel().isCellEditable(info.getRow(), info.getColumn());
			}
			if ( editable && (value == null || value.toString().length() == 0) ) {
				button.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
			} else {
				button.setIcon(ImageUtil.loadIcon("go.png"));
			}
			return super.prepareRenderer(info, value);
		}
	}

	/**
	 * List values are flattened into one text. A hierarchy string is shown by its leaf name, with
	 * the entry's code (or the leaf name when there is no entry), which the status icon renderer
	 * reads.
	 */
	public static class PickListRenderer extends GridCellWithButtonRenderer {
		private static final long serialVersionUID = 1L;

		public PickListRenderer ( boolean plainText ) {
			this(plainText ? new GridCellTextRenderer() : new GridCellComboBoxRenderer(new FieldGridTextRenderer()));
		}

		public PickListRenderer ( GridCellRenderer renderer ) {
			super(renderer, 1);
		}

		@Override
		public Component prepareRenderer ( GridCellRendererInfo info, Object value ) {
			if ( value instanceof FieldListData ) {
				value = FieldHierarchyStringData.flatten((FieldListData) value);
			} else if ( value instanceof FieldHierarchyStringData ) {
				final FieldHierarchyStringData fhsd = (FieldHierarchyStringData) value;
				value = new FieldStringDataWithCode(fhsd.getSandbox(), fhsd.getLeafName(),
						fhsd.entry != null ? fhsd.entry.getCode() : fhsd.getLeafName());
			}
			return super.prepareRenderer(info, value);
		}
	}

	/**
	 * String data carrying the status code that installStatusIcons looks up in the icon map.
	 */
	static class FieldStringDataWithCode extends FieldStringData {
		public String code;

		public FieldStringDataWithCode ( FieldSandbox sandbox, String text, String code ) {
			super(sandbox, text);
			this.code = code;
		}

		public String getCode ( ) {
			return code;
		}
	}

	protected static class PickList extends NamedPickList {
		public static final long serialVersionUID = -6451416768229671765L;

			public PickList ( ) {
				super();
			}

	}


	/**
	 * asEntry returns a plain EditablePickListEntry built from this entry.
	 */
	protected static class PickListEntry extends EditablePickListEntry {
		public static final long serialVersionUID = 4726641928915535252L;

		public PickListEntry () {
			super();
		}

		@Override
		public EditablePickListEntry asEntry () {
			return new EditablePickListEntry(this);
		}
	}


	/**
	 * Base for distributed user fields.
	 */
	public abstract static class UserDistrField extends UserField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider {
		public static final long serialVersionUID = -6474615873938514364L;

		public UserDistrField() {
			this(-1, -1, 0, null, null);
		}

		/**
		 * The operator argument is ignored: distributed fields always use the parent operator.
		 */
		public UserDistrField(int objectId, int extentId, int parseFlags,
								FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, FieldDataOperator.getParentOperator());
		}

		public UserDistrField(UserDistrField	rhs) {
			super(rhs);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		abstract public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider);


		/**
		 * Without a slot the value is readable. With a slot, a stored slot list must hold values
		 * in the slot's start-to-end range; with no stored list the formula decides, and with
		 * neither nothing is readable.
		 */
		@Override
		public boolean canRead(
				FieldSandbox sandbox,
				FieldDataProvider provider,
				Slot slot
				) {
			if ( slot == null ) {
				return true;
			} else {
				SlotLinkedList	list = (SlotLinkedList) getUserData(provider);
				if ( list == null && formula != null ) {
					return formula.canRead(sandbox, provider, slot);
				} else {
					return ( list != null && list.countInRange(slot.getStart(),
													slot.getEnd()) > 0L);
				}
			}
	 	}

		/**
		 * A null provider makes the field read-only, because the values live in the provider's
		 * slot list.
		 */
		@Override
		public boolean isWritable(
				FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext ctx ) {
			if ( provider == null ) {
				return false;
			} else {
				return super.isWritable(sandbox, provider, slot, ctx);
			}
	 	}

		/**
		 * Only the total cell, which has a provider and no slot, gets a renderer with a button.
		 * Every other case returns null.
		 */
		@Override
		public GridCellRenderer getCellRenderer(FieldCellRendererContainer container) {
			GridCellRenderer rc;
			if ( container.getFieldDataProvider() == null ) {
				rc = null;
			} else if ( container.getSlot() == null )	{
				rc = new GridCellWithButtonRenderer(new GridCellTextRenderer(), 1);
			} else {
				rc = null;
			}

			return rc;
		}

		/**
		 * No provider: a NullFDP text editor. Total cell: a button-only editor whose listener
		 * opens the distribution dialog. Per-slot cells: null.
		 */
		@Override
		public GridCellEditor getCellEditor(FieldCellEditorContainer container) {
			GridCellEditor rc;
			if ( container.getFieldDataProvider() == null ) {
				rc = new NullFDPGridCellTextEditor();
			} else if ( container.getSlot() == null )	{
				final GridCellWithButtonEditor cem =
				new GridCellWithButtonEditor(new GridCellTextEditor(), false);
				cem.getButton().addActionListener(
					new UserField.DistrFieldListener(container, this, cem)
				);
				cem.setButtonOnly(true);
				rc = cem;
			} else {
				rc = null;
			}
			return rc;
		}

		@Override
		public int getRangeKind () { return 1; }

	 	/**
	 	 * Spans the stored list from its start time to its end time, or null for an empty list.
	 	 * Without a stored list it uses the formula's slot, or returns null.
	 	 */
	 	@Override
	 	public Slot getSlot( FieldSandbox sandbox, 	FieldDataProvider provider) {
	 		final SlotLinkedList list = (SlotLinkedList) getUserData(provider);
	 		if( list == null ) {
		 		if ( formula != null ) {
		 			return formula.getSlot(sandbox, provider);
		 		} else {
		 			return null;
		 		}
		 	 } else {
		 		 return (list.slotCount() == 0 ? null : new Slot(list.getStartTime(), list.getEndTime()));
		 	 }
	 	}

		/**
		 * Iterates the stored slots, or the formula's slots, or an empty adapter when there is
		 * neither.
		 */
		@Override
		public ExtIterator getIterator(FieldSandbox sandbox, FieldDataProvider provider) {
	 		final SlotLinkedList list =
	 				(SlotLinkedList) getUserData(provider);
	 		if( list == null ) {
		 		if ( formula != null ) {
		 			return formula.getIterator(sandbox, provider);
		 		} else {
		 			return new ExtIteratorAdapter();
		 		}
		 	 } else {
		 		 return list.slots();
		 	 }
	 	}

	}


	/**
	 * Base for dated user fields.
	 */
	public abstract static class UserDatedField extends UserField
			implements FieldGridCellEditorProvider, FieldGridCellRendererProvider, DatedSlotListProvider {
		public static final long serialVersionUID = -4835228537633425594L;

		public UserDatedField() {
			this(-1, -1, 0, null, null);
		}

		/**
		 * As with distributed fields, the given operator is replaced by the parent operator.
		 */
		public UserDatedField(int objectId, int extentId, int parseFlags,
								FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, FieldDataOperator.getParentOperator());
		}

		public UserDatedField(UserDatedField rhs) {
			super(rhs);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		abstract public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider);

		/**
		 * Without a provider, a plain text renderer; otherwise text with a button.
		 */
		@Override
		public GridCellRenderer getCellRenderer(FieldCellRendererContainer container) {
			if ( container.getFieldDataProvider() == null ) {
				return new GridCellTextRenderer();
			}
			return new GridCellWithButtonRenderer(new GridCellTextRenderer(), 1);
		}

		/**
		 * Without a provider, a NullFDP text editor; otherwise a button-only editor whose listener
		 * opens the dated data dialog.
		 */
		@Override
		public GridCellEditor getCellEditor(FieldCellEditorContainer container) {
			if ( container.getFieldDataProvider() == null ) {
				return new NullFDPGridCellTextEditor();
			}
			final GridCellWithButtonEditor cem =
				new GridCellWithButtonEditor(new GridCellTextEditor(), false);
			cem.getButton().addActionListener(
				new UserField.DatedFieldListener(container, this, cem)
			);
			cem.setButtonOnly(true);
			return cem;
		}

		@Override
		public int getRangeKind () { return 2; }

		/**
		 * Casts the stored entry directly, so for a dated field it must be a
		 * DatedFieldDataSlotList or absent.
		 */
		@Override
		public SlotLinkedList getSlotList ( FieldDataProvider provider ) {
			return (DatedFieldDataSlotList) getUserData(provider);
		}

		/**
		 * Spans the stored list from its start time to its end time; an empty list gives null, and
		 * a missing list falls back to the formula's slot or null.
		 */
		@Override
		public Slot getSlot( FieldSandbox sandbox, FieldDataProvider provider) {
			final DatedFieldDataSlotList list = (DatedFieldDataSlotList) getUserData(provider);
			if( list == null ) {
				if ( formula != null ) {
					return formula.getSlot(sandbox, provider);
				}
			} else if ( list.slotCount() != 0 ) {
				return new Slot(list.getStartTime(), list.getEndTime());
			}
			return null;
		}

		@Override
		public ExtIterator getIterator(FieldSandbox sandbox, FieldDataProvider provider) {
			final DatedFieldDataSlotList list = (DatedFieldDataSlotList) getUserData(provider);
			if( list == null ) {
				if ( formula != null ) {
					return formula.getIterator(sandbox, provider);
				}
				return new ExtIteratorAdapter();
			}
			return list.slots();
		}
	}


	/**
	 * User defined field where the value is a double value. The value is
	 * entered through a grid.
	 */
	public static class UserDistrDoubleField extends UserDistrField {
		public static final long serialVersionUID = -1199733096588287598L;

		public UserDistrDoubleField() {
			super(-1, -1, 0, null, null);
		}

		public UserDistrDoubleField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		/**
		 * A fresh UserDistrDoubleData holds the provider's distributed values; the sandbox and
		 * provider are not used.
		 */
		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new UserDistrDoubleData();
		}
	}

	/**
	 * User defined field where the value is a effort value. The value is
	 * entered through a grid.
	 */
	public static class UserDistrEffortField extends UserDistrField {
		public static final long serialVersionUID = -2002900692562721729L;

		public UserDistrEffortField() {
			super(-1, -1, 0, null, null);
		}

		public UserDistrEffortField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new UserDistrEffortData();
		}
	}

	public static class UserDistrCostField extends UserDistrField
	{
		public static final long serialVersionUID = -6857878592323623930L;

			public UserDistrCostField()  {
				super( -1, -1, 0, null, null );
			}

			public UserDistrCostField(
					int objectId, int extentId,
					int		   parseFlags,
					FieldData   fieldData,
					FieldDataOperator operator)   {
				super( objectId, extentId, parseFlags, fieldData, operator );
				}

			@Override
			public void writeExternal(ObjectOutput objectoutput) throws IOException {
				objectoutput.writeInt(0);
				super.writeExternal(objectoutput);
			}

			@Override
			public void readExternal(ObjectInput objectinput) throws IOException, ClassNotFoundException  {
				objectinput.readInt();
				super.readExternal(objectinput);
			}

			@Override
			public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
				return new UserDistrCostData();
			}

		/**
		 * Requires edit permission on permission providers.
		 */
		@Override
		public boolean isWritable(
				FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext ctx ) {
			// On top of the inherited rules, a permission provider must grant permission 3 for
			// writing, and checkPermission below requires permission 2 for reading.
			if ( !super.isWritable(sandbox, provider, slot, ctx) ) {
				return false;
			} else if ( provider instanceof PermissionProvider ) {
				return ((PermissionProvider) provider).hasPermission(3);
			} else {
				return true;
			}
		}

		/**
		 * Check the permissions of the fetched data if appropriate.
		 *
		 * @param sandbox
		 * @param obj
		 * @throws FieldSecurityException
		 */
		@Override
		public void checkPermission( FieldSandbox sandbox, Object obj ) throws FieldSecurityException {
			super.checkPermission(sandbox, obj);
			if ( obj instanceof PermissionProvider ) {
				if ( ! ((PermissionProvider) obj).hasPermission(2) ) {
					throw new FieldSecurityException();
				}
			}
		}
	}



	public static class UserDistrUnitField extends UserDistrField
					implements UnitGroup.MutableProvider {
		public static final long serialVersionUID = -2002900692562721729L;
		/**
		 * Plays the same role as in UnitGroupUserField: a generic group at first, a dummy holding
		 * only the id after reading, and the sandbox's group after validateWith.
		 */
		private UnitGroup unitGroup ;

		public UserDistrUnitField() {
			super(-1, -1, 0, null, null);
		}

		public UserDistrUnitField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
			unitGroup = new GenericUnitGroup();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(1);
			super.writeExternal(out);
			out.writeLong(unitGroup.getInternalId());
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int version = in.readInt();
			super.readExternal(in);
			// Version 1 streams carry the group id after the superclass data. Version 0 takes the
			// group from the field data, which must then be FieldUnitData.
			if ( version >= 1 )	{
				unitGroup = new UnitGroup.DummyUnitGroup(in.readLong());
			} else {
				unitGroup = ((FieldUnitData) getFieldData()).getUnitGroup();
			}
		}

		@Override
		public boolean validateWith(FieldSandbox sandbox, HashSet deps) {
			unitGroup = sandbox.getUnitGroup(unitGroup.getInternalId());
			if ( unitGroup == null ) {
				unitGroup = new GenericUnitGroup();
			}
			return super.validateWith(sandbox, deps);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			// The distributed data gets the field's group, or the provider's group when the
			// placeholder is in use.
			return new UserDistrUnitData(getUnitGroupOf(unitGroup, provider));
		}

		@Override
		public FieldData createDefaultData(FieldDataProvider provider) {
			final FieldData rc = super.createDefaultData(provider);
			setUnitGroupOf(unitGroup, provider, rc);
			return rc;
		}

		@Override
		public UnitGroup getUnitGroup() {
			return unitGroup;
		}

		@Override
		public void setUnitGroup(UnitGroup unitGroup) {
			this.unitGroup = unitGroup;
		}
	}

	/**
	 * User defined field where the value is a datedDouble value. A grid is
	 * needed to view and edit the data of this field.
	 */
	public static class UserDatedDoubleField extends UserDatedField {
		public static final long serialVersionUID = 4290636776301188463L;

		public UserDatedDoubleField() {
			super(-1, -1, 0, null, null);
		}

		public UserDatedDoubleField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox);
		}

		/**
		 * Slot list whose new slots hold double data. Each dated field type has its own nested
		 * list, and these lists differ only in what createDefaultData builds.
		 */
		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = 1169894753433135247L;

			public DatedUserData(){
				super();
			}

			public DatedUserData(FieldSandbox sandbox) {
				super(sandbox);
			}

			public DatedUserData (DatedUserData src) {
				super(src);
			}

			@Override
			public Object clone () {
				return new DatedUserData(this);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
			  	return new FieldDoubleData(sandbox);
			}
		}
	}

	/**
	 * User defined field where the value is a datedCost value. A grid is
	 * needed to view and edit the data of this field.
	 */
	public static class UserDatedCostField extends UserDatedField {
		public static final long serialVersionUID = 1719074955293402853L;

		public UserDatedCostField() {
			super(-1, -1, 0, null, null);
		}

		public UserDatedCostField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox);
		}

		/**
		 * Requires edit permission on permission providers.
		 */
		@Override
		public boolean isWritable(
				FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext ctx ) {
			// A permission provider must grant permission 3 for writing; reading needs permission
			// 2 (checkPermission below).
			if ( !super.isWritable(sandbox, provider, slot, ctx) ) {
				return false;
			} else if ( provider instanceof PermissionProvider ) {
				return ((PermissionProvider) provider).hasPermission(3);
			} else {
				return true;
			}
		}

		/**
		 * Check the permissions of the fetched data if appropriate.
		 *
		 * @param sandbox
		 * @param obj
		 * @throws FieldSecurityException
		 */
		@Override
		public void checkPermission( FieldSandbox sandbox, Object obj ) throws FieldSecurityException {
			super.checkPermission(sandbox, obj);
			if ( obj instanceof PermissionProvider ) {
				if ( ! ((PermissionProvider) obj).hasPermission(2) ) {
					throw new FieldSecurityException();
				}
			}
		}

		/**
		 * Slot list for dated costs; each new slot holds FieldCostData.
		 */
		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = 8541396881465486198L;

			public DatedUserData(){
				super();
			}

			public DatedUserData(FieldSandbox sandbox) {
				super(sandbox);
			}

			public DatedUserData (DatedUserData src) {
				super(src);
			}

			@Override
			public Object clone () {
				return new DatedUserData(this);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				return new FieldCostData(sandbox);
			}
		}
	}

	/**
	 * User defined field where the value is a datedEffort value. A grid is
	 * needed to view and edit the data of this field.
	 */
	public static class UserDatedEffortField extends UserDatedField {
		public static final long serialVersionUID = -3076137892727591786L;

		public UserDatedEffortField() {
			super(-1, -1, 0, null, null);
		}

		public UserDatedEffortField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox);

		}

		/**
		 * Slot list for dated effort; each new slot holds FieldEffortData.
		 */
		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = -3291718277691933271L;

			public DatedUserData(){
				super();
			}

			public DatedUserData(FieldSandbox sandbox) {
				super(sandbox);
			}

			public DatedUserData (DatedUserData src) {
				super(src);
			}

			@Override
			public Object clone () {
				return new DatedUserData(this);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				return new FieldEffortData(sandbox);
			}
		}
	}

	/**
	 * User defined field where the value is a datedDate value. A grid is
	 * needed to view and edit the data of this field.
	 */
	public static class UserDatedDateField extends UserDatedField {
		public static final long serialVersionUID = 1111111888776666666L;

		public UserDatedDateField() {
			super( -1, -1, 0, null, null);
		}

		public UserDatedDateField(int objectId, int extentId, int parseFlags,
									FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox);
		}

		/**
		 * Slot list for dated dates; each new slot holds FieldDateData.
		 */
		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = -118886654545545L;

			public DatedUserData(){
				super();
			}

			public DatedUserData(FieldSandbox sandbox) {
				super(sandbox);
			}

			public DatedUserData (DatedUserData src) {
				super(src);
			}

			@Override
			public Object clone () {
				return new DatedUserData(this);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				return new FieldDateData(sandbox);
			}
		}
	}
	/**
	 * User defined field where the value is a datedBoolean value. A grid is
	 * needed to view and edit the data of this field.
	 */
	public static class UserDatedBooleanField extends UserDatedField {
		public static final long serialVersionUID = 1L;

		public UserDatedBooleanField() {
			super(-1, -1, 0, null, null);
		}

		public UserDatedBooleanField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox);
		}

		/**
		 * Slot list for dated booleans; each new slot holds FieldBooleanData.
		 */
		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = 1L;

			public DatedUserData(){
				super();
			}

			public DatedUserData(FieldSandbox sandbox) {
				super(sandbox);
			}

			public DatedUserData (DatedUserData src) {
				super(src);
			}

			@Override
			public Object clone () {
				return new DatedUserData(this);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				return new FieldBooleanData(sandbox);
			}
		}
	}

	/**
	 * User defined field where the value is a datedInteger value. A grid is
	 * needed to view and edit the data of this field.
	 */
	public static class UserDatedIntegerField extends UserDatedField {
		public static final long serialVersionUID = 1L;

		public UserDatedIntegerField() {
			super(-1, -1, 0, null, null);
		}

		public UserDatedIntegerField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox);
		}

		/**
		 * Slot list for dated integers; each new slot holds FieldIntegerData.
		 */
		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = 1L;

			public DatedUserData(){
				super();
			}

			public DatedUserData(FieldSandbox sandbox) {
				super(sandbox);
			}

			public DatedUserData (DatedUserData src) {
				super(src);
			}

			@Override
			public Object clone () {
				return new DatedUserData(this);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				return new FieldIntegerData(sandbox);
			}
		}
	}

	/**
	 * User defined field where the value is a datedString value. A grid is
	 * needed to view and edit the data of this field.
	 */
	public static class UserDatedStringField extends UserDatedField {
		public static final long serialVersionUID = 2222222222222666666L;

		public UserDatedStringField() {
			super( -1, -1, 0, null, null);
		}

		public UserDatedStringField(int objectId, int extentId, int parseFlags,
									FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox);
		}

		/**
		 * Slot list for dated strings; each new slot holds FieldStringData.
		 */
		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = -222222222545545L;

			public DatedUserData(){
				super();
			}

			public DatedUserData(FieldSandbox sandbox) {
				super(sandbox);
			}

			public DatedUserData (DatedUserData src) {
				super(src);
			}

			@Override
			public Object clone () {
				return new DatedUserData(this);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				return new FieldStringData(sandbox);
			}
		}
	}

	/**
	 * User defined field where the value is a dated duration.
	 */
	public static class UserDatedDurationField extends UserDatedField {
		public static final long serialVersionUID = 1L;

		/**
		 * Constructs a UserDatedDurationField with the default attributes.
		 */
		public UserDatedDurationField() {
			super( -1, -1, 0, null, null);
		}

		/**
		 * Constructs a UserDatedDurationField with the given attributes.
		 */
		public UserDatedDurationField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		/**
		 * Serialization function to write this UserDatedDurationField to a stream.
		 *
		 * @param out
		 *            the stream where the serialized form should be written.
		 *
		 * @throws IOException
		 *             if a problem occurs writing to the stream.
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		/**
		 * Deserialization function to read this UserDatedDurationField from a
		 * stream.
		 *
		 * @param in
		 *            the stream where the serialized form is found.
		 *
		 * @throws ClassNotFoundException
		 *             if a problem occurs trying to resolve the object referred
		 *             to in the serialized form.
		 * @throws IOException
		 *             if a problem occurs reading the stream.
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox);
		}

		/**
		 * Slot list for dated durations; each new slot holds FieldDurationData.
		 */
		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = -118886654545545L;

			public DatedUserData(){
				super();
			}

			public DatedUserData(FieldSandbox sandbox) {
				super(sandbox);
			}

			public DatedUserData (DatedUserData src) {
				super(src);
			}

			@Override
			public Object clone () {
				return new DatedUserData(this);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				return new FieldDurationData(sandbox);
			}
		}
	}

	/**
	 * User defined field where the value is a dated rate.
	 */
	public static class UserDatedRateField extends UserDatedField {
		public static final long serialVersionUID = 1L;

		/**
		 * Constructs a UserDatedRateField with the default attributes.
		 */
		public UserDatedRateField() {
			super( -1, -1, 0, null, null);
		}

		/**
		 * Constructs a UserDatedRateField with the given attributes.
		 */
		public UserDatedRateField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		/**
		 * Serialization function to write this UserDatedRateField to a stream.
		 *
		 * @param out
		 *            the stream where the serialized form should be written.
		 *
		 * @throws IOException
		 *             if a problem occurs writing to the stream.
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		/**
		 * Deserialization function to read this UserDatedRateField from a
		 * stream.
		 *
		 * @param in
		 *            the stream where the serialized form is found.
		 *
		 * @throws ClassNotFoundException
		 *             if a problem occurs trying to resolve the object referred
		 *             to in the serialized form.
		 * @throws IOException
		 *             if a problem occurs reading the stream.
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox);
		}

		/**
		 * Slot list for dated rates; each new slot holds FieldRateData.
		 */
		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = -118886654545545L;

			public DatedUserData(){
				super();
			}

			public DatedUserData(FieldSandbox sandbox) {
				super(sandbox);
			}

			public DatedUserData (DatedUserData src) {
				super(src);
			}

			@Override
			public Object clone () {
				return new DatedUserData(this);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				return new FieldRateData(sandbox);
			}
		}
	}

	/**
	 * User defined field where the value is a dated cost rate.
	 */
	public static class UserDatedCostRateField extends UserDatedField {
		public static final long serialVersionUID = 1L;

		/**
		 * Constructs a UserDatedCostRateField with the default attributes.
		 */
		public UserDatedCostRateField() {
			super( -1, -1, 0, null, null);
		}

		/**
		 * Constructs a UserDatedCostRateField with the given attributes.
		 */
		public UserDatedCostRateField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		/**
		 * Serialization function to write this UserDatedCostRateField to a stream.
		 *
		 * @param out
		 *            the stream where the serialized form should be written.
		 *
		 * @throws IOException
		 *             if a problem occurs writing to the stream.
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		/**
		 * Deserialization function to read this UserDatedCostRateField from a
		 * stream.
		 *
		 * @param in
		 *            the stream where the serialized form is found.
		 *
		 * @throws ClassNotFoundException
		 *             if a problem occurs trying to resolve the object referred
		 *             to in the serialized form.
		 * @throws IOException
		 *             if a problem occurs reading the stream.
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox);
		}

		/**
		 * Slot list for dated cost rates; each new slot holds FieldCostRateData.
		 */
		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = -118886654545545L;

			public DatedUserData(){
				super();
			}

			public DatedUserData(FieldSandbox sandbox) {
				super(sandbox);
			}

			public DatedUserData (DatedUserData src) {
				super(src);
			}

			@Override
			public Object clone () {
				return new DatedUserData(this);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				return new FieldCostRateData(sandbox);
			}
		}
	}

	/**
	 * User defined field where the value is a dated unit value.
	 */
	public static class UserDatedUnitField extends UnitGroupUserDatedField {
		public static final long serialVersionUID = 1L;

		/**
		 * Constructs a UserDatedUnitField with the default attributes.
		 */
		public UserDatedUnitField() {
			super(-1, -1, 0, null, null);
		}

		/**
		 * Constructs a UserDatedUnitField with the given attributes.
		 */
		public UserDatedUnitField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		/**
		 * Copy constructor.
		 *
		 * @param rhs
		 */
		public UserDatedUnitField(UserDatedUnitField rhs) {
			super(rhs);
		}

		@Override
		public Object clone() {
			return new UserDatedUnitField(this);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox, getUnitGroupOf(getUnitGroup(), provider));
		}

		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = 1L;

			private UnitGroup unitGroup;

			public DatedUserData() {
				super();
			}

			/**
			 * The list is built with false and the default slot is added only after unitGroup is
			 * set, because createDefaultData builds the slot's value from unitGroup.
			 */
			public DatedUserData(FieldSandbox sandbox, UnitGroup unitGroup) {
				super(sandbox, false);
				this.unitGroup = unitGroup;
				addDefaultSlot(sandbox);
			}

			public DatedUserData(DatedUserData src) {
				super(src);
				unitGroup = src.unitGroup;
			}

			@Override
			public Object clone() {
				return new DatedUserData(this);
			}

			@Override
			public boolean isCompatible(FieldSandbox sandbox,
					FieldDataProvider provider, Field field) {
				// The group is recomputed from the field and provider before the inherited check,
				// so default data created afterwards uses the current group.
				this.unitGroup =
					getUnitGroupOf(((UserDatedUnitField) field).getUnitGroup(),
							provider);
				return super.isCompatible(sandbox, provider, field);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				return new FieldUnitData(sandbox, unitGroup);
			}
		}
	}

	/**
	 * User defined field where the value is a time value. The value is entered
	 * through a grid.
	 */
	public static class UserDatedTimeField extends UserDatedField {
		public static final long serialVersionUID = 1L;

		public UserDatedTimeField() {
			super( -1, -1, 0, null, null);
		}

		public UserDatedTimeField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox);
		}

		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = 1L;

			public DatedUserData(){
				super();
			}

			public DatedUserData(FieldSandbox sandbox) {
				super(sandbox);
			}

			public DatedUserData (DatedUserData src) {
				super(src);
			}

			@Override
			public Object clone () {
				return new DatedUserData(this);
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				return new FieldTimeData(sandbox);
			}
		}
	}

	/**
	 * Tests if the unit group is a placeholder for the provider's own unit group.
	 */
	public static boolean usesProviderUnitGroup(UnitGroup unitGroup, FieldDataProvider provider) {
		// Example: a field whose group has id -99, read for a provider that is a
		// UnitGroup.Provider, takes that provider's group. The same field on any other provider
		// keeps the placeholder group.
		return unitGroup.getInternalId() == -99L
		&& provider instanceof UnitGroup.Provider;
	}

	/**
	 * Only user fields that hold a mutable unit group can use the provider's group.
	 */
	public static boolean fieldUsesProviderUnitGroup(Field field, FieldDataProvider provider) {
		if ( field instanceof UserField && field instanceof UnitGroup.MutableProvider ) {
			final UnitGroup ug =
				((UnitGroup.MutableProvider) field).getUnitGroup();
			return usesProviderUnitGroup(ug, provider);
		} else {
			return false;
		}
	}

	/**
	 * Walks the fields and, for each one that uses the provider's unit group, sets the unit on the
	 * provider's stored value: a single value, every slot of a dated list, or user data that is
	 * itself a unit provider. Fields with no stored value are skipped. The iterator is reset first
	 * and must yield Field objects.
	 */
	public static void applyUnit(ExtIterator iter, FieldDataProvider provider, Unit unit) {
		for (iter.reset(); iter.hasNext(); ) {
			final Field field = (Field) iter.next();
			if ( fieldUsesProviderUnitGroup(field, provider)) {
				UserData	userData = ((UserField) field).getUserData(provider);
				if ( userData instanceof UserFieldData ) {
					final FieldData data = ((UserFieldData) userData).getData();
					if (data instanceof UnitProvider) {
						((UnitProvider) data).setUnit(unit);
					}
				} else if ( userData instanceof DatedFieldDataSlotList ) {
					final ExtIterator tempIter =
								((DatedFieldDataSlotList) userData).slots();
					for ( tempIter.reset(); tempIter.hasNext(); ) {
						final FieldData tempData =
								((DatedFieldDataSlot) tempIter.next()).getData();
						if ( tempData instanceof UnitProvider ) {
							((UnitProvider) tempData).setUnit(unit);
						}
					}
				} else if ( userData instanceof UnitProvider ) {
					((UnitProvider) userData).setUnit(unit);
				}
			}
		}
	}

	/**
	 * Gives data the field's group and its base unit, or, when the placeholder applies, the
	 * provider's group and (for a UnitProvider) the provider's unit. data must implement both
	 * UnitGroup.MutableProvider and UnitProvider. The base unit is read from the given group even
	 * when the provider's group is used instead.
	 */
	public static void setUnitGroupOf(UnitGroup unitGroup,
			FieldDataProvider provider, FieldData data) {

		UnitGroup newGroup = unitGroup;
		Unit newUnit = unitGroup.getBaseUnit();

		if (usesProviderUnitGroup(unitGroup, provider)) {
			newGroup = ((UnitGroup.Provider) provider).getUnitGroup();
			if (provider instanceof UnitProvider) {
				newUnit = ((UnitProvider) provider).getUnit();
			}
		}
		((UnitGroup.MutableProvider) data).setUnitGroup(newGroup);
		((UnitProvider) data).setUnit(newUnit);
	}

	/**
	 * Returns the provider's group when the placeholder applies, and the given group otherwise.
	 */
	public static UnitGroup getUnitGroupOf(UnitGroup unitGroup,
			FieldDataProvider provider) {
		if (usesProviderUnitGroup(unitGroup, provider)) {
			return ((UnitGroup.Provider) provider).getUnitGroup();
		}
		return unitGroup;
	}

	/**
	 * Dated counterpart of UnitGroupUserField, with the same stream layout (version 1, superclass
	 * data, group id) and the same rebinding of the group in validateWith.
	 */
	abstract static class UnitGroupUserDatedField extends UserDatedField
			implements	UnitGroup.MutableProvider {

		public static final long serialVersionUID = -1L;
		private UnitGroup unitGroup;

		public UnitGroupUserDatedField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
			unitGroup = new GenericUnitGroup();
		}

		/**
		 * Constructs a copy of a subclass instance.
		 *
		 * @param rhs
		 */
		public UnitGroupUserDatedField(UnitGroupUserDatedField rhs) {
			super(rhs);
			unitGroup = rhs.unitGroup;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(1); // version > 0
			super.writeExternal(out);
			out.writeLong(unitGroup.getInternalId());
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			final int version = in.readInt();
			super.readExternal(in);
			if (version >= 1) { // version > 0
				unitGroup = new UnitGroup.DummyUnitGroup(in.readLong());
			} else {
				unitGroup = ((UnitGroup.Provider) getFieldData()).getUnitGroup();
			}
		}

		@Override
		abstract public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider);

		@Override
		public boolean validateWith(FieldSandbox sandbox, HashSet deps) {
			unitGroup = sandbox.getUnitGroup(unitGroup.getInternalId());
			if (unitGroup == null) {
				unitGroup = new GenericUnitGroup();
			}
			return super.validateWith(sandbox, deps);
		}

		@Override
		public FieldData createDefaultData(FieldDataProvider provider) {
			final FieldData rc = super.createDefaultData(provider);
			setUnitGroupOf(unitGroup, provider, rc);
			return rc;
		}

		@Override
		public UnitGroup getUnitGroup() {
			return unitGroup;
		}

		@Override
		public void setUnitGroup(UnitGroup unitGroup) {
			this.unitGroup = unitGroup;
		}
	}

	/**
	 * User defined field where the value is a dated unit rate.
	 */
	public static class UserDatedUnitRateField extends UnitGroupUserDatedField {

		public static final long serialVersionUID = 1L;

		public UserDatedUnitRateField() {
			super(-1, -1, 0, null, null);
		}

		public UserDatedUnitRateField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		/**
		 * Copy constructor.
		 *
		 * @param rhs
		 */
		public UserDatedUnitRateField(UserDatedUnitRateField rhs) {
			super(rhs);
		}

		@Override
		public Object clone() {
			return new UserDatedUnitRateField(this);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox, getUnitGroupOf(getUnitGroup(), provider));
		}

		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = 1L;

			private UnitGroup unitGroup;

			public DatedUserData() {
				super();
			}

			public DatedUserData(FieldSandbox sandbox, UnitGroup unitGroup) {
				super(sandbox, false);
				this.unitGroup = unitGroup;
				addDefaultSlot(sandbox);
			}

			public DatedUserData(DatedUserData src) {
				super(src);
				unitGroup = src.unitGroup;
			}

			@Override
			public Object clone() {
				return new DatedUserData(this);
			}

			@Override
			public boolean isCompatible(FieldSandbox sandbox,
					FieldDataProvider provider, Field field) {
				this.unitGroup =
					getUnitGroupOf(((UserDatedUnitRateField) field).getUnitGroup(),
							provider);
				final boolean rc = super.isCompatible(sandbox, provider, field);
				return rc;
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				// New unit rate values start at 0.0 in the group's base unit per day.
				return new FieldUnitRateData(sandbox, 0.0,
						unitGroup, unitGroup.getBaseUnit(),
						TimeScale.day);
			}
		}
	}
	/**
	 * User defined field where the value is a dated cost per unit.
	 */
	public static class UserDatedCostPerUnitField extends UnitGroupUserDatedField {

		public static final long serialVersionUID = 1L;

		public UserDatedCostPerUnitField() {
			super(-1, -1, 0, null, null);
		}

		public UserDatedCostPerUnitField(int objectId, int extentId, int parseFlags,
				FieldData fieldData, FieldDataOperator operator) {
			super(objectId, extentId, parseFlags, fieldData, operator);
		}

		/**
		 * Copy constructor.
		 *
		 * @param rhs
		 */
		public UserDatedCostPerUnitField(UserDatedCostPerUnitField rhs) {
			super(rhs);
		}

		@Override
		public Object clone() {
			return new UserDatedCostPerUnitField(this);
		}

		@Override
		public UserData getUserValue(FieldSandbox sandbox, FieldDataProvider provider) {
			return new DatedUserData(sandbox, getUnitGroupOf(getUnitGroup(), provider));
		}

		static class DatedUserData extends DatedFieldDataSlotList {
			public static final long serialVersionUID = 1L;

			private UnitGroup unitGroup;

			public DatedUserData() {
				super();
			}

			public DatedUserData(FieldSandbox sandbox, UnitGroup unitGroup) {
				super(sandbox, false);
				this.unitGroup = unitGroup;
				addDefaultSlot(sandbox);
			}

			public DatedUserData(DatedUserData src) {
				super(src);
				unitGroup = src.unitGroup;
			}

			@Override
			public Object clone() {
				return new DatedUserData(this);
			}

			@Override
			public boolean isCompatible(FieldSandbox sandbox,
					FieldDataProvider provider, Field field) {
				unitGroup = getUnitGroupOf
						(((UserDatedCostPerUnitField) field)
								.getUnitGroup(), provider);
				final boolean rc = super.isCompatible(sandbox, provider, field);
				return rc;
			}

			@Override
			public FieldData createDefaultData(FieldSandbox sandbox) {
				// New cost-per-unit values carry the group set by the constructor or by
				// isCompatible.
				return new FieldCostPerUnitData(sandbox, unitGroup);
			}
		}
	}

	/**
	 * Opens the edit dialog of a distributed field.
	 */
	static class DistrFieldListener implements ActionListener {
		/**
		 * The cell container, field and editor this listener was built for; the editor's enabled
		 * state decides whether the dialog allows editing.
		 */
		public final FieldCellEditorContainer container;
		public final Field field;
		public final GridCellWithButtonEditor editor;

		public DistrFieldListener ( FieldCellEditorContainer container, Field field, GridCellWithButtonEditor editor ) {
			this.container = container;
			this.field = field;
			this.editor = editor;
		}

		@Override
		public void actionPerformed ( ActionEvent e ) {
			// The edit is recorded and its side effects are bracketed. Both are closed after the
			// dialog, in the reverse order they were opened.
			container.getSandbox().getEditRecorder().beginEdit("Edit_Planner_Field", field.getName(), 101);
			ExtUndoManager.beginSideEffects();
			final FieldDataProvider fdp = container.getFieldDataProvider();
			final UserDistrDataEditDialog dialog =
					new UserDistrDataEditDialog(container.getSandbox(), fdp, (UserField) field, editor.isCellEnabled());
			dialog.show();
			// Only a confirmed dialog marks the provider modified and fires the change; editing
			// ends in either case.
			if ( dialog.isConfirmed() ) {
				if ( fdp instanceof ModifyTracker ) {
					((ModifyTracker) fdp).markModified();
				}
				container.fireChanged(false);
			}
			container.finishEditing();
			ExtUndoManager.endSideEffects();
			container.getSandbox().getEditRecorder().endEdit();
		}
	}

	/**
	 * Opens the edit dialog of a dated field.
	 */
	static class DatedFieldListener implements ActionListener {
		/**
		 * Does the same job as DistrFieldListener for dated fields, but without edit recording or
		 * the side-effect bracket.
		 */
		public final FieldCellEditorContainer container;
		public final UserField field;
		public final GridCellWithButtonEditor editor;

		public DatedFieldListener ( FieldCellEditorContainer container, UserField field, GridCellWithButtonEditor editor ) {
			this.container = container;
			this.field = field;
			this.editor = editor;
		}

		@Override
		public void actionPerformed ( ActionEvent e ) {
			final FieldDataProvider fdp = container.getFieldDataProvider();
			final UserDatedDataEditDialog dialog =
					new UserDatedDataEditDialog(container.getSandbox(), fdp, field, editor.isCellEnabled());
			dialog.show();
			if ( dialog.isConfirmed() ) {
				if ( fdp instanceof ModifyTracker ) {
					((ModifyTracker) fdp).markModified();
				}
				container.fireChanged(false);
			}
			container.finishEditing();
		}
	}

	/**
	 * Contract the string field delegates to: converting values on store, holding the pick list,
	 * and supplying the renderer, editor and mask label of the grid providers and
	 * HierarchyMaskingField.
	 */
	public interface EnumeratedValuesHelper extends HierarchyMaskingField, FieldGridCellRendererProvider,
			FieldGridCellEditorProvider {
		FieldData toStorageData ( FieldSandbox sandbox, FieldData data ) throws FieldPutDataException;

		Object toPickListEntry ( FieldSandbox sandbox, FieldData data ) throws FieldPutDataException;

		BasicPickList getPickList ( );

		void setPickList ( BasicPickList pickList );
	}
}
