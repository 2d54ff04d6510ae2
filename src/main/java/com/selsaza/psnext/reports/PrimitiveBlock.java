package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.dbinterface.ViewDefinitionDlg;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrimitiveBlock
  implements Externalizable, FieldIteratorProvider.FieldIteratorFilterProvider,  ItemReferencer
  {
    public static final long serialVersionUID = 475298908099864322L;

    // Data
    public Field filterField;
    public Field formulaField;
    public int viewDefinitionId;  // Id of the data provider the block works on
    public boolean enabled = false;  // Whether the filter is active

    // Methods
    public PrimitiveBlock()
    {
    }

    public PrimitiveBlock(PrimitiveBlock fromCopy)
    {
      viewDefinitionId = fromCopy.viewDefinitionId;

      // Embedded filter fields are cloned, others are shared
      if ( fromCopy.filterField != null && fromCopy.filterField.getFieldId() < 0 )
        filterField = (Field)(fromCopy.filterField).clone();
      else
        filterField = fromCopy.filterField;

      // The formula is always cloned when present, and the clone is cast to ExpressionField, so a
      // non-expression formula field would fail here.
      if ( fromCopy.formulaField != null )
        formulaField = (ExpressionField)(fromCopy.formulaField).clone();

      enabled = fromCopy.enabled;
    }


    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
      // Version
      out.writeInt(1);
      // Version 1 layout: int version, int viewDefinitionId, filter field, formula field, boolean
      // enabled. readExternal depends on this exact order.
      out.writeInt(viewDefinitionId);
      // Fields are written in storable form and read back as plain Field objects, so readExternal
      // does not reverse this conversion.
      out.writeObject( DummyField.toStorable(filterField));
      out.writeObject( DummyField.toStorable(formulaField));
      out.writeBoolean(enabled);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
      int version = in.readInt();
      viewDefinitionId = in.readInt();

      filterField = (Field)in.readObject();
      formulaField = (Field)in.readObject();
      // Streams with version 0 carry no enabled flag, so enabled keeps its initial false when
      // reading them.
      if ( version > 0)
        enabled = in.readBoolean();
    }

    @Override
    public boolean isActive() { return enabled;  }

    /**
     * Returns true if this block depends on the given field.
     **/
    public boolean matchesField( Field testField )
    {
      if ( filterField != null && (filterField).isSameAs(testField) )
      {
        return true;
      }

      if ( formulaField != null && (formulaField).isSameAs(testField) )
      {
        return true;
      }

      if ( testField instanceof Global.CurrentField )
      {
        int fieldDefn = ((Global.CurrentField)testField).getViewId();

        if ( isViewAllowed(fieldDefn) )
        {
          return FieldIteratorProvider.isCompatible(viewDefinitionId, fieldDefn);
        }
      }

      if ( testField instanceof Global.SelectedField )
      {
        int fieldDefn = ((Global.SelectedField)testField).getViewId();
        return FieldIteratorProvider.isCompatible(viewDefinitionId, fieldDefn);
      }

      return false;
    }


    /**
    * Whether a current field of the given definition may be matched against this block.
    */
   public boolean isViewAllowed(int fieldDefn)
   {
     return true;
   }


  /*  SETTING FORMULA, FILTERS, & DEFINITIONS **/

   public FieldListProvider createView(Sandbox s)
   {
     // Positive modes build a new view definition. Modes below -100 are used as an existing
     // provider id directly. Any other mode yields null.
     if ( getMode() > 0 )
     {
       try
       {
         // View definitions are locked before editing. A LockException is reported to the user,
         // and null is returned.
         s.lock(537133056L);

         //  Prep a new ViewDefinition, add the defaultFields, and add the viewFields.
         String name = ViewDefinition.makeSafeTableName(s, MessageFormat.format(Report.strings.getString("CreatedViewDefaultName"),
                                                                                s.getTableName(getMode())) );
         ViewDefinition newViewDef = new ViewDefinition( getMode(), name, name);
         newViewDef.addDefaultFields(true);
         newViewDef.addViewFields( buildViewFields(s, name, newViewDef) );

         // Have the user select the appropriate fields for the View.
         ViewDefinitionDlg vdd = new ViewDefinitionDlg(s, newViewDef, false);
         vdd.show();

         if ( !vdd.isAccepted() )
         {
           // Cancelling the dialog releases the lock without saving.
           s.releaseViewDefinitions(false);
           return null;
         }

         newViewDef = vdd.getViewDefinition();
         newViewDef.resolveAllReferences(s);
         // The depth limit is 4 here and 2 in editViewDefinition. resetDepth is called after the
         // tables are created.
         newViewDef.updateMaxDepth(4);

         List unusedFields = new ArrayList();
         List vdefs = new ArrayList();
         vdefs.add( newViewDef);

         if (!ViewDefinition.createTables( unusedFields, vdefs) )
         {
           MessageDialog.showNotice(Report.strings, "could_not_create");
           s.releaseViewDefinitions(false);
           return null;
         }
         else // Add it to the vdList.
         {
           newViewDef.resetDepth();
           s.getViewDefinitionList().addDefinition( newViewDef);
           s.storeViewDefinitions(true);
           s.fireViewDefinitionsChanged();
           // The returned provider is the one for the newly registered definition's internal id.
           return s.getFieldListProvider((int )newViewDef.getInternalId());
         }
       }
       catch (LockException le)
       {
         le.showMessage(Report.strings.getString("View_Definitions"));
       }
       catch (Throwable t)
       {
         ErrorProcessing.reportWithContext(t, "Problems loading Data View definitions.\n" +
                                             "  Cannot generate the new data view def.");
         try
         {
           s.releaseViewDefinitions(false);
         }
         catch (Throwable t2)
         {
           Verify.reportException(t2, "Problems trying to unlock/reload Data View definitions.");
         }
       }
     }
     else if ( getMode() < -100 )
       return s.getFieldListProvider( getMode());

     return null;
   }


   /**
    * Creates a ViewField for each field referenced by this block, for the given view definition.
    */
   public LinkedNodeList buildViewFields( Sandbox s, String report_name, ViewDefinition builtViewDef)
   {
     return collectViewFields(s, report_name, -1, new LinkedNodeList(), new HashMap(), null, builtViewDef );
   }

   /**
    * Creates a ViewField for each field referenced by this block, for the given provider id.
    * The createdViewFields are NOT added an editor list.
    */
   public LinkedNodeList buildViewFieldsWithId( Sandbox s, String report_name, int currId)
   {
     return collectViewFields(s, report_name, currId,
                              new LinkedNodeList(),
                              new HashMap(),
                              null, null );
   }


   public LinkedNodeList buildViewFieldsFromProvider( Sandbox s, String report_name, FieldListProvider flp)
   {
     ViewDefinition lastViewDef = s.getViewDefinition((long )flp.getFieldDataProviderId());
     Map originalMap = buildFieldMap(s, flp);
     return collectViewFields(s, report_name, flp.getFieldDataProviderId(), lastViewDef.copyViewFields(), originalMap, originalMap, lastViewDef );
   }

   /**
    * Creates ViewFields for the referenced fields, skipping those already added or to be eliminated.
    */
   private LinkedNodeList collectViewFields( Sandbox s, String view_name, int fieldDefnId, List result, Map addedFields, Map eliminateFields, ViewDefinition builtViewDef)
   {
     ViewDefinition definedViewDef = null;
     LinkedNodeList createdFields = new LinkedNodeList();

     //* 1) Load a container for all "viewable" fields.
     Set fields = new HashSet();
     // -1 is passed as the provider id to collect fields of every provider.
     collectReferencedFields( s, -1, fields );

     for ( Iterator i = fields.iterator(); i.hasNext(); )
     {
       Field f = (Field) i.next();

       if (f instanceof ViewField )
       {
         ViewField vf = (ViewField) f;

         // A view field of another provider is replaced by its underlying field
         if ( f.getProviderId() != fieldDefnId )
         {
           if (builtViewDef == null)
             f = vf.getField();
           else
           {
             // Look up the ViewDefinition if it's null or does not match vf.getProviderId().
             if ( definedViewDef == null || definedViewDef.getInternalId() != vf.getProviderId())
               definedViewDef = s.getViewDefinition((long )vf.getProviderId());

             // Unwrapping happens only when both view definitions have the same type; otherwise
             // the foreign view field is kept as it is.
             if ( builtViewDef.getType() == definedViewDef.getType() )
               f = vf.getField();
           }
         }
       }

       // Fields whose provider id is zero or negative are skipped entirely.
       if ( f.getProviderId() > 0 )
       {
         if ( f.getFieldId() < 0 && f instanceof ExpressionField )
         {
           ExpressionField ef = (ExpressionField )f;

           // Create the key for the field
           String key = Integer.toString( ef.getProviderId()) + "%%" +
             ef.getExpressionText((FieldSandbox) s);

           if ( addedFields.containsKey(key))
             continue;

           // The cached clone is the one that gets renamed below, so the block's own formula keeps
           // its default text.
           f = (ExpressionField)(f).clone();
           addedFields.put(key, f);
           // Prepend field expr with @ to indicate that this is a formula field
           String baseName = f.getBaseName();
           // Only unnamed formulas, or formulas still using the default formula name, get the "@"
           // text. User-given names are left alone.
           if ((baseName == null || baseName.length() == 0) || baseName.equals( ExpressionField.defaultFormulaName()))
             ((ExpressionField)f).setDefaultText( "@" + ((ExpressionField)f).getExpressionText((FieldSandbox) s));
         }

         // eliminateFields uses the same keys as buildFieldMap, so fields already present in the
         // provider are not added twice.
         if ( eliminateFields != null && eliminateFields.containsKey(f) )
           continue;

         ViewField newField = new ViewField( f, view_name, result );
         createdFields.add(newField);

         // The new field is also appended to the caller's list, unless that list is the created
         // list itself, which would otherwise add it twice.
         if ( result != createdFields )
           result.add(newField);
       }
     }

     return createdFields;
   }

   public boolean editViewDefinition(Sandbox s, LinkedNodeList createdFields )
   {
     try
     {
       s.lock(537133056L);

       // Edits the existing definition of the current mode in place. Only an accepted dialog with
       // successfully created tables returns true.
       ViewDefinition vd = s.getViewDefinition((long )getMode());
       vd.addViewFields( createdFields);

       ViewDefinitionDlg vdd = new ViewDefinitionDlg(s, vd, false);
       vdd.show();

       if ( vdd.isAccepted() )
       {
         ViewDefinition newVD = vdd.getViewDefinition();
         newVD.resolveAllReferences(s);
         newVD.updateMaxDepth(2);

         List vdefs = new ArrayList();
         List unusedTables = new ArrayList();
         vdefs.add(newVD);

         if (!ViewDefinition.createTables( unusedTables, vdefs) )
         {
           MessageDialog.showNotice(Report.strings, "could_not_create");
         }
         else // Add it to the vdList.
         {
           newVD.resetDepth();
           s.storeViewDefinitions(true);
           s.fireViewDefinitionsChanged();
           return true;
         }
       }
     }
     catch (LockException le)
     {
       le.showMessage(Report.strings.getString("View_Definitions"));
       return false;
     }
     catch (Throwable t)
     {
       ErrorProcessing.reportWithContext(t, "Problems loading Data View definitions.\n" +
                                           "  Cannot generate a new data view def.");
     }

     // No change has been committed: unlock and reload the view definitions.
     // In the unlikely event that something goes wrong here don't allow the exception to prevent the user
     // from moving on.
     try
     {
       s.releaseViewDefinitions( false );
       s.reloadViewDefinitions( false);
       s.unlock( 537133056L );
     }
     catch (Throwable t)
     {
       Verify.reportException(t, "Problems trying to unlock/reload Data View definitions.");
     }

     return false;
   }


   /**
    * Initialize the block from the provided FieldListProvider and remap its fields to the provider's fields.
    */
   public void loadFromProvider( Sandbox s, FieldListProvider selectedFLP )
   {
     // The undo snapshot is taken before the provider id and fields change, so undo restores the
     // previous provider.
     saveUndoState();
     viewDefinitionId = selectedFLP.getFieldDataProviderId();
     resolveFields(s, buildFieldMap(s, selectedFLP));
   }


   /**
    * Returns the field, or null after a message if it is not compatible with the expected provider.
    */
   public Field validateField( Sandbox s, int expectedFDPId, String msg, Field f)
   {
     if ( f != null )
     {
       if ( f.getProviderId() != expectedFDPId)
       {
         MessageDialog.showMessage( msg + Report.strings.getString("not_view_compatible") );
         return null;
       }

       // An expression field can match on provider id and still be rejected by isEquivalentTo.
       if ( f instanceof ExpressionField && !((ExpressionField)f).isEquivalentTo(s) )
       {
         MessageDialog.showMessage( msg + Report.strings.getString("not_view_compatible") );
         return null;
       }
     }

     return f;
   }


  /** Uses the field definition to generate the Key for each field. */
  public Map<Object, Field> buildFieldMap( Sandbox s, FieldListProvider selectedFLP )
  {
    Map originalMap = new HashMap();

    ExtIterator iter = selectedFLP.fieldIterator();
    iter.reset();
    while ( iter.hasNext() )
    {
      Object field = iter.next();

      // Only view fields are mapped
      if ( field instanceof ViewField )
      {
        ViewField vf = (ViewField ) field;
        Field f = vf.getField();
        Object key;

        // Create the key for the field
        if ( f.getFieldId() < 0 )
          key = Integer.toString(f.getProviderId()) + "%%" +
            ((ExpressionField )f).getExpressionText((FieldSandbox) s);
        else
          key = f;
        originalMap.put(key, vf );
      }
    }

    return originalMap;
  }

   /** Copies the field list to the memos internal fields */
   public void resolveFields(Sandbox s, Map<Object, Field> fieldMap )
   {
     // Fields are first mapped to the new provider, then validated against viewDefinitionId. Any
     // that do not fit become null after a message.
     formulaField = Cell.remapExpressionField(
       s, Report.strings.getString("Loop_filter_formula"), getMode(), formulaField, fieldMap, true );

     filterField = Cell.remapExpressionField(s, Report.strings.getString("Loop_filter"),
                                                   getMode(), filterField, fieldMap, true );

     filterField = validateField( s, viewDefinitionId, Report.strings.getString("Loop_filter"), filterField);
     formulaField = validateField( s, viewDefinitionId, Report.strings.getString("Loop_filter_formula"), formulaField);
   }


  public void collectReferencedFields( Sandbox s, int fdpId, Set<Field> outputFields )
  {
    // collect the preset filter Field.
    Cell.collectFieldsOf(filterField, fdpId, outputFields);

    // collect the user defined filter Field.
    Cell.collectFieldsOf(formulaField, fdpId, outputFields);
  }

  /** Same as matchesField: whether the block refers to the field. */
  public boolean usesField( Field field )
  {
    return matchesField( field );
  }

  /** Same as collectReferencedFields: the fields of the block bound to the given provider. */
  public void collectFields( Sandbox s, int fdpId, Set<Field> outputFields )
  {
    collectReferencedFields( s, fdpId, outputFields );
  }

  /** Same as remapProvider: resolves the block's fields against the sandbox. */
  public void loadContext( Sandbox s, MasterReport.ContextProvider contextProvider )
  {
    remapProvider( s, contextProvider );
  }

  public void collectIds( Set<Long> outputFields )
  {
    // Only ids below -1 or in the range 1 to 33 are recorded. For example, -5 and 12 are added,
    // while -1, 0 and 34 are not.
    if ( viewDefinitionId < -1 || viewDefinitionId > 0 && viewDefinitionId < 34 )
      outputFields.add( new Long(viewDefinitionId) );

    Cell.collectFieldRefs(filterField, outputFields);
    Cell.collectFieldRefs(formulaField, outputFields);
  }

  public Criteria getCriteria( Sandbox s )
  {
    return new SimpleFFCriteria(s);
  }

  /** Accepts the data providers for which the block's filter (or else its formula) evaluates to true. */
  class SimpleFFCriteria implements Criteria
  {
    public Sandbox sandbox;

    public SimpleFFCriteria(Sandbox sandbox)
    {
      this.sandbox = sandbox;
    }

    @Override
    public Object clone()
    {
      return new SimpleFFCriteria(sandbox);
    }

    @Override
    public boolean accepts(Object obj)
    {
      if ( obj instanceof FieldDataProvider )
      {
        try
        {
          FieldDataProvider fdp = (FieldDataProvider) obj;
          // When a filter exists, it alone decides, and the formula is ignored. Anything that is
          // not boolean true, or any data error, rejects the object.
          if ( getFilterField() != null )
          {
            FieldData data = getFilterField().getData(sandbox, fdp, getSlot(), null, null);
            if ( data instanceof FieldBooleanData && ((FieldBooleanData) data).isTrue() )
              return true;
            return false;
          }

          Field field = getExpressionField();
          if ( field == null )
            return false;

          FieldData data = field.getData(sandbox, fdp, getSlot(), null, null);
          if ( !(data instanceof FieldBooleanData) || !((FieldBooleanData) data).isTrue() )
            return false;
          return true;
        }
        catch (FieldGetDataException e)
        {
          return false;
        }
      }
      return false;
    }
  }

  @Override
  public boolean acceptsObject(Object obj)
  {
    return false;
  }

  @Override
  public boolean acceptsLevel( int level )
  {
    return false;
  }

  /**
   * Translate ids in the block so that they match the given sandbox.
   * @param s
   * @param contextProvider supplies the map from virtual loop ids to real ids.
   */
  public void remapProvider( Sandbox s, MasterReport.ContextProvider contextProvider )
  {
    if ( viewDefinitionId < -1 )
    {
      if ( contextProvider.loopMap != null )
      {
        // Ids below -1 are virtual loop ids. They are replaced only when the loop map has an entry
        // for them; otherwise the id stays unchanged.
        Long newDataViewDef = ( Long) contextProvider.loopMap.get( Util.toKey((long) viewDefinitionId) );
        if ( newDataViewDef != null )
          viewDefinitionId = (int )newDataViewDef.longValue();
      }
    }

    if ( filterField != null )
    {
      // Embedded expressions (negative field id) are validated against the context, while stored
      // fields are resolved by reference, and the message includes the field's text.
      if ( filterField.getFieldId() < 0 )  // Embedded expressions are validated, other fields resolved.
        filterField = Cell.validateExpressionField( Report.strings.getString("Loop_filter"), s, filterField, contextProvider);
      else
        filterField = Cell.resolveField(Report.strings.getString("Loop_filter") + " " + filterField.toString(), s, filterField, contextProvider );
    }

    if ( formulaField != null )
      formulaField = Cell.validateExpressionField( Report.strings.getString("Loop_filter_formula"), s, formulaField, contextProvider);
  }


  @Override
  public boolean referencesItem( Object item )
  {
    if ( item instanceof ViewDefinition )
    {
      ViewDefinition vd = (ViewDefinition) item;
      // The block refers to a view definition whose internal id equals its mode.
      if ( vd.getInternalId() == getMode() )
        return true;
    }

    // Other types of references go down to the fields
    return  Field.refersTo( filterField, item ) || Field.refersTo( formulaField, item );
  }


  @Override
  public FilterField getFilterField() {
    // These casts throw if the stored fields are of another type.
    return (FilterField) filterField;
  }

  @Override
  public ExpressionField getExpressionField() {
    return (ExpressionField) formulaField;
  }

  @Override
  public boolean acceptsIndex( int index )
  {
      return false;
  }

  @Override
  public boolean acceptsType( int ftype )
  {
      // getFilterType always returns 0, so this always returns false.
      return getFilterType() != 0;
  }

  @Override
  public boolean hasFilterValues() { return false; }

  @Override
  public int getFilterType() { return 0; }
  @Override
  public int getLevel() {  return 1; }
  @Override
  public int getDepth() { return 99; }
  /** Whether a custom range of levels is used instead of the min/max levels; none here. */
  public boolean isUseCustomRange() { return false; }
  /** 0-based index of the first level shown: getLevel() - 1. */
  public int getMinIndex() { return getLevel() - 1; }
  /** 0-based index of the last level shown: getDepth() - 1. */
  public int getMaxIndex() { return getDepth() - 1; }
  @Override
  public Slot getSlot() { return null;  }

  /**
   * Returns the id of the data provider the block works on.
   */
  @Override
  public int getMode() { return viewDefinitionId;  }

  /** The block's formula field. */
  public Field getFilter() { return formulaField; }

  public int getViewDefinitionId() { return viewDefinitionId;  }

  @Override
  public boolean accepts3(Sandbox s, FieldDataProvider fdp) { return true; }



  /*
   ============= UNDO/REDO ====================
  */
  public void saveUndoState()
  {
    // Undo is recorded only while an undo sequence is active. Otherwise the edit cannot be undone.
    if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive())
    {
      ExtUndo undo = new UndoPrimitiveBlockEdit("PrimitiveBlock edit");
      ExtUndoManager.getActiveManager().addUndo(undo);
    }
  }

  class UndoPrimitiveBlockEdit extends ExtUndo
  {
    public int savedViewDefinitionId;
    public Field savedFilterField;
    public Field savedFormulaField;
    public boolean savedEnabled;

    public UndoPrimitiveBlockEdit(String strUndo)
    {
      super(strUndo);

      savedViewDefinitionId = viewDefinitionId;
      savedFilterField = filterField;
      savedFormulaField = formulaField;
      savedEnabled = enabled;
    }

    /**
     * Swapping the current and saved values makes the same method serve both undo and redo. Each
     * call toggles between the two states.
     */
    private void swapState()
    {
      int tmp0 = viewDefinitionId;
      viewDefinitionId = savedViewDefinitionId;
      savedViewDefinitionId = tmp0;

      Field tmp1 = filterField;
      filterField = savedFilterField;
      // These casts throw if the current field is not of the cast type.
      savedFilterField = (FilterField) tmp1;

      Field tmp2 = formulaField;
      formulaField = savedFormulaField;
      savedFormulaField = (ExpressionField) tmp2;

      boolean tmp3 = enabled;
      enabled = savedEnabled;
      savedEnabled = tmp3;
    }

    @Override
    public void undo()
    {
      super.undo();
      swapState();
    }


    @Override
    public void redo()
    {
      super.redo();
      swapState();
    }

  }

 }
