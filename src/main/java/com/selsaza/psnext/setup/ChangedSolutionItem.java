/*
 * Stores which setup item a solution has changed, as one row per solution id, item type code and
 * item id, with the item's serializable reference kept in a large object column. The type code is
 * the position in itemClasses of the first class the item's class is assignable to, and the item
 * id comes from itemIdOf. Stored codes therefore stay valid only while the array order and the id
 * scheme stay the same. processColumns maps the two fields to the columns of the nested TableDef,
 * and writeExternal and readExternal give the same data a stream form. resolve turns the stored
 * reference back into an item within a given sandbox.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.RangedStatusIconMap;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.DefaultUnitGroup;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.LogPreference;
import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.importexport.ExportScenario;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.projectplanner.ProjectValidationRule;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Tiny class used to persist a reference to an item in setup that has been
 * changed in a solution.
 */
public class ChangedSolutionItem extends PersistentObject implements Externalizable {

  public static final long serialVersionUID = 1L;

  /**
   * The constructor fills the static column handles that processColumns reads, so a TableDef must
   * be built before any row is read or written; each new TableDef replaces the handles.
   */
  public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef {

    public static String getTableName49() {
      return "ChangedSolItems";
    }
    public static ColDef solutionIdCol;
    public static ColDef typeCol;
    public static ColDef idCol;
    public static ColDef itemObjCol;

    public TableDef() {
      super(getTableName49());
      solutionIdCol = addKeyColumn("SolutionID", 3, 19);
      typeCol = addPrimaryKeyColumn("Type", 4);
      idCol = addKeyColumn("ID", 3, 19);
      // Holds the serialized reference that processColumns writes and reads back as the item.
      itemObjCol = addColumnWithLength("ItemObj", 2004, 100000, 0);
    }

    @Override
    public boolean isLegacyTable() {
      return false;
    }

    /**
     * No extra indexes are created for this table.
     */
    @Override
    public void makeTableIndexes() {
    }
  }
  /**
   * The solution the change belongs to; with the item's type code and id it keys the row.
   */
  public long solutionId;
  /**
   * Null until setSolutionItem or a read fills it; writing a row, resolving and computing the id
   * all need it set.
   */
  public SerializableReferenceProvider item;

  
  public void setSolutionItem(long solutionId, SerializableReferenceProvider item) {
    this.solutionId = solutionId;
    this.item = item;
  }
  /**
   * Scanned in order by indexOfItemType and itemTypeOf, so the first assignable entry wins. A
   * class listed a second time never matches at its later position, and moving an entry changes
   * the code stored for existing rows.
   */
  public static Class[] itemClasses;

  /**
   * Builds the array on first use; each lookup calls this before scanning.
   */
  private static void initItemClasses() {
    if (itemClasses == null) {
      itemClasses = new Class[]{
                Field.class,
                PreferenceItem.class,
                WorkSchedule.class,
                WorkFlowItem.class,
                Workspace.class,
                LayoutItem.class,
                LogPreference.class,
                FiscalTimeScale.class,
                InterLink.Map.class,
                EmailNamedItem.class,
                CorporatePreferenceSet.class,
                DefaultUnitGroup.class,
                MasterReport.class,
                MatrixLookup.class,
                UserRoleObject.class,
                PermRolesSetupItem.RoleItem.class,
                StyleSheet.class,
                CannedReportObject.CFG.class,
                Portfolio.class,
                ExportScenario.class,
                MatrixLookup.class,
                WorkFlowItem.class,
                ExternalCommandInfo.class,
                CustomCommandEventInfo.class,
                ProjectValidationRule.class,
                CostCategory.class,
                DefaultUnitGroup.class,
                SettableType.class,
                ViewDefinition.class,
                ServletJobDefinition.class,
                CustomEmail.class,
                FieldSetList.FieldSet.class,
                RangedStatusIconMap.class,
                FieldACL.class,
                NamedPickList.class,
                AliasMapList.AliasMap.class,
                MasterReport.class,
                TemplateSetup.TemplateMasterReport.class,
                MasterReport.ReportCategory.class
      };
    }
  }

  /**
   * Returns the type code that processColumns stores. For example, any Field instance matches
   * entry 0 and gets code 0. For an unlisted class, Verify.check reports the class name and -1 is
   * returned if execution goes on.
   */
  public static int indexOfItemType(final Class clazz) {
    initItemClasses();
    for (int i = 0; i < itemClasses.length; ++i) {
      if (itemClasses[i].isAssignableFrom(clazz)) {
        return i;
      }
    }
    Verify.check(false, "Item type not properly accounted for: " + clazz.getName());
    return -1;
  }

  /**
   * Uses the same scan as indexOfItemType but returns the listed class itself, so a subclass maps
   * to its listed type; it returns null for an unlisted class.
   */
  public static Class itemTypeOf(final Class clazz) {
    initItemClasses();
    for (int i = 0; i < itemClasses.length; ++i) {
      if (itemClasses[i].isAssignableFrom(clazz)) {
        return itemClasses[i];
      }
    }
    Verify.check(false, "Item type not properly accounted for: " + clazz.getName());
    return null;
  }

  /**
   * For a Field, typeId 3 and fieldId 42 give 3 * 1000000000 + 42 = 3000000042. The long cast
   * keeps the product from overflowing int, and pairs stay distinct while fieldId is below one
   * billion. Other items must provide an internal id, and item must not be null.
   */
  public static long itemIdOf(final SerializableReferenceProvider item) {
    if (item instanceof Field) {
      final Field f = (Field) item;
      return ((long) f.getTypeId()) * 1000000000
              + ((long) f.getFieldId());
    } else if (item instanceof InternalIdProvider) {
      return ((InternalIdProvider) item).getInternalId();
    } else {
      Verify.check(false, "Item id not properly accounted for: " + item.getClass().getName());
      return -1;
    }
  }

  /**
   * Delegates to the stored reference, so item must be set.
   */
  public SerializableReferenceProvider resolve(final Sandbox sandbox) {
    return item.resolve(sandbox);
  }

  /**
   * The stream layout is int format version 0, the base-class data, solutionId, then the
   * serializable reference or null; readExternal must read in exactly this order.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // format version number
    out.writeInt(0);
    // write the abstract base class
    super.writeExternal(out);
    // our data
    out.writeLong(solutionId);
    out.writeObject(item != null
            ? item.getSerializableReference()
            : null);
  }

  /**
   * The version is read and discarded, so any value is accepted.
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // read the version number
    in.readInt();
    // read the abstract base class
    super.readExternal(in);
    // our data
    solutionId = in.readLong();
    // The item becomes the object getSerializableReference produced, which must itself be a
    // SerializableReferenceProvider for this cast to pass.
    item = (SerializableReferenceProvider) in.readObject();
  }

  @Override
  public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
    // On a write, the Type and ID values are derived from item, so item must be non-null. On a
    // read, zero placeholders are passed and the results dropped, because only solutionId and the
    // item are restored.
    final boolean w = pcc.isWriteOperation();

    solutionId = processColumn(pcc, TableDef.solutionIdCol, solutionId, true);

    processColumn(pcc, TableDef.typeCol, w ? indexOfItemType(item.getClass()) : 0, true);

    processColumn(pcc, TableDef.idCol, w ? itemIdOf(item) : 0L, true);

    // Only a read keeps the returned column value. The else branch writes the reference, or passes
    // null when the operation is not a write.
    if (pcc.isReadOperation()) {
      item = (SerializableReferenceProvider) processColumn(pcc, TableDef.itemObjCol, (Object) null, false, true /*
               * specifyNull
               */);
    } else {
      processColumn(pcc, TableDef.itemObjCol,
              w
              ? item.getSerializableReference()
              : (Object) null, false, true /*
               * specifyNull
               */);
    }
  }

  /**
   * The table has no concurrency columns.
   */
  @Override
  public boolean hasConcurColumns() {
    return false;
  }
}
