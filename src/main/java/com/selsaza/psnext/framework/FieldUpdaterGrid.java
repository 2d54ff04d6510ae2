/*
 * Edits rows of FieldUpdater objects, each pairing a target field, a source field and a summary
 * operator. The nested column classes read and write those three members through model objects.
 * TargetModel limits targets to settable fields through Settable criteria, SourceModel limits
 * sources with a DataCompatableWithTarget built from the row's current target, and
 * SourceSummaryColumn offers operators derived from the target's field data. A row's target should
 * be chosen first: without it every source is rejected and the summary column stays read-only.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.ExpressionFieldBuilder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.spreadsheet.DefaultRowObjectListGrid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;

import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * This class is the grid for viewing of FieldUpdater objects.
 **/
public class FieldUpdaterGrid extends DefaultRowObjectListGrid {
  /**
   * The columns and the row list are handed straight to the list grid, which owns them from then
   * on.
   */
  public FieldUpdaterGrid(List columns, List fieldUpdaters) {
    super(columns, fieldUpdaters);

    // Set the ID for this grid.
    setGridId("gridFieldUpdater");
  }

  @Override
  public Object createRowObject() {
    // New rows start as an empty FieldUpdater, with no target, no source and no operator, until
    // the columns fill them in.
    return new FieldUpdater();
  }

  /** Decorate CategoryFieldColumnObjectModel with provider and criteria support. **/
  public static abstract class FLPModel implements CategoryFieldColumnObjectModel {
    /**
     * Holds one provider array and one criteria, returned unchanged for every row object;
     * subclasses only supply access to the row's field.
     */
    public FLPModel(FieldListProvider[] fps, Criteria crit) {
      providers = fps;
      criteria = crit;
    }

    @Override
    public FieldListProvider[] getProviders(Object obj) {
      return providers;
    }

    @Override
    public Criteria getCriteria(Object obj) {
      return criteria;
    }

    /**
     * Public and shared by all rows, so replacing either value affects every row at once.
     */
    public FieldListProvider[] providers;
    public Criteria criteria;
  }

  /** Criteria template that only accepts settable fields. **/
  public static class Settable implements Criteria {
    /**
     * A null wrapped criteria means any field that passes the field checks below is accepted.
     */
    public Settable(Criteria crit) {
      criteria = crit;
    }

    @Override
    public boolean accepts(Object obj) {
      // Objects that are not a Field skip the field checks and go straight to the wrapped
      // criteria.
      if (obj instanceof Field) {
        Field field = (Field)obj;

        // Fields flagged by isOptionOne are rejected before the data type checks and before the
        // wrapped criteria are consulted.
        if (field.isOptionOne()) {
          return false;
        }

        int state = field.getDataType();
        // Data type 12 is accepted only when flag 8 is set, and this result is returned directly,
        // without the wrapped criteria. Types -1 (no data) and 13 are always rejected. Any other type
        // falls through to the wrapped criteria.
        if (state == 12) {
          return field.hasFlags(8);
        } else if (state == -1 || state == 13) {
          return false;

        }
      }

      // With no wrapped criteria, anything that got this far is accepted.
      if (criteria != null) {
        return criteria.accepts(obj);
      } else {
        return true;
      }
    }

    @Override
    public Object clone() {
      // The clone shares the same wrapped criteria instance rather than copying it.
      return new Settable(criteria);
    }

    public Criteria criteria;
  }

  /** FieldListProvider/Settable criteria model for target fields. **/
  public static class TargetModel extends FLPModel {
    public TargetModel(FieldListProvider[] providers, int fieldType) {
      // A target must first pass the Settable checks and only then the field-type criteria that
      // Settable wraps.
      super(providers, new Settable(new DefaultFieldListProvider.FieldTypeCriteria(fieldType)));
    }

    public TargetModel(FieldListProvider[] providers) {
      // 8203 is the same field type value that DataCompatableWithTarget uses for its default
      // criteria.
      this(providers, 8203);
    }

    @Override
    public Field getField(Object obj) {
      return ((FieldUpdater)obj).targetField;
    }

    @Override
    public void setField(Object obj, Field fld) {
      ((FieldUpdater)obj).targetField = fld;
    }

    @Override
    public boolean allowsNewField(Object obj) {
      // Targets must be existing fields: no new expression can be created, which is why
      // createField returns null and an empty choice is refused.
      return false;
    }

    @Override
    public ExpressionField createField(Object obj, FieldListProvider provider) {
      return null;
    }

    @Override
    public boolean allowsEmpty(Object obj) {
      return false;
    }
  }

  /** FieldListProvider criteria model for source fields.
    * The source fields are filtered by the target field.
    **/
  public static class SourceModel extends FLPModel {
    public SourceModel(FieldSandbox sb) {
      // Only this constructor sets the sandbox, which createField passes to the expression
      // builder.
      super(null, null);
      sandbox = sb;
    }

    public SourceModel(FieldListProvider[] providers) {
      super(providers, null);
    }

    @Override
    public Field getField(Object obj) {
      return ((FieldUpdater)obj).sourceField;
    }

    @Override
    public void setField(Object obj, Field fld) {
      ((FieldUpdater)obj).sourceField = fld;
    }

    /** Restrict the usable fields by comparing with the target data. **/
    @Override
    public Criteria getCriteria(Object obj) {
      // A new criteria is built for each call and bound to this row, and it reads the row's target
      // only when accepts runs. A target changed after the call is therefore still taken into
      // account.
      return new DataCompatableWithTarget((FieldUpdater)obj);
    }

    @Override
    public boolean allowsNewField(Object obj) {
      return true;
    }

    @Override
    public ExpressionField createField(Object obj, FieldListProvider provider) {
      ExpressionFieldBuilder efb = new ExpressionFieldBuilder(sandbox, provider);

      LinkedNodeList parameters = new LinkedNodeList();

      // Show the target field data.
      FieldUpdater updater = (FieldUpdater)obj;

      // The new expression's only parameter is a constant shaped like the target's data, so the
      // builder starts from the target's data type.
      FieldData data;
      if (updater.targetField != null) {
        data = updater.targetField.createFieldData();
        // Cleared so that only the type of the target's data is carried into the constant, not a
        // value.
        data.clear();
      } else {
        // With no target yet, an integer constant of 0 stands in as the parameter.
        data = new FieldIntegerData(sandbox, 0);
      }
      parameters.add(new ConstantField(data));

      // The returned expression becomes the candidate source field for this row.
      return efb.build(null, ExpressionField.bracketFormulaName(),
                       -1, 2,
                       parameters, FieldDataOperator.getParentOperator());
    }

    @Override
    public boolean allowsEmpty(Object obj) {
      return false;
    }

    public FieldSandbox sandbox;
  }

  /** Column for target categories. **/
  public static class TargetCategoryColumn extends CategoryFieldColumnObjectModel.CategoryColumn {
    public TargetCategoryColumn(CategoryFieldColumnObjectModel model, String id) {
      // The column label comes from the key "TargCategCol" in the shared bundle.
      super(FieldUpdaterGrid.bundle, "TargCategCol", id, model);
    }

    public TargetCategoryColumn(FieldListProvider[] providers, String id) {
      // Uses TargetModel's default field type for the providers.
      this(new TargetModel(providers), id);
    }

    @Override
    public boolean isEditable(Object obj) {
      return true;
    }
  }

  /** Column for target fields. **/
  public static class TargetFieldColumn extends CategoryFieldColumnObjectModel.FieldColumn {
    public TargetFieldColumn(Sandbox sb, CategoryFieldColumnObjectModel model, String id) {
      super(sb, FieldUpdaterGrid.bundle, "TargFieldCol", id, model);
    }

    public TargetFieldColumn(Sandbox sb, FieldListProvider[] providers, String id) {
      this(sb, new TargetModel(providers), id);
    }

    @Override
    public boolean isEditable(Object obj) {
      return true;
    }
  }

  /** Column for source categories. **/
  public static class SourceCategoryColumn extends CategoryFieldColumnObjectModel.CategoryColumn {
    public SourceCategoryColumn(CategoryFieldColumnObjectModel model, String id) {
      super(FieldUpdaterGrid.bundle, "FromCategCol", id, model);
    }

    public SourceCategoryColumn(FieldListProvider[] providers, String id) {
      // Builds its own SourceModel, so the source criteria follow each row's target.
      super(FieldUpdaterGrid.bundle, "FromCategCol", id, new SourceModel(providers));
    }
  }

  /** Column for source fields. **/
  public static class SourceFieldColumn extends CategoryFieldColumnObjectModel.FieldColumn {
    public SourceFieldColumn(Sandbox sb, CategoryFieldColumnObjectModel model, String id) {
      super(sb, FieldUpdaterGrid.bundle, "FromFieldCol", id, model);
    }

    public SourceFieldColumn(Sandbox sb, FieldListProvider[] providers, String id) {
      // Builds its own SourceModel from the providers, as the source category column does.
      super(sb, FieldUpdaterGrid.bundle, "FromFieldCol", id, new SourceModel(providers));
    }

    /** Create and return the cell editor. **/
    @Override
    public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int col, Object obj) {
      // Fetch the target field data, if any.
      FieldData fieldData = null;
      if (obj instanceof FieldUpdater && ((FieldUpdater)obj).targetField != null) {
        // A FieldUpdater row with no target field leaves fieldData null.
        fieldData = ((FieldUpdater)obj).targetField.getFieldData();
      }

      // The editor receives the model's criteria for this row; with SourceModel that is the
      // target-compatibility check, and the target's field data is passed along when present.
      FieldListProvider flp = providerFor(obj, model);

      return new ExpressionGridCellEditor(sandbox,
                                          flp,
                                          new CategoryFieldColumnObjectModel.FieldColumn.ExpressionProvider(obj),
                                          model.getCriteria(obj),
                                          fieldData,
                                          false
                                         );
    }
  }

  /** Column for the summary operator. **/
  public static class SourceSummaryColumn extends RowObjectGrid.ColumnObject {
    /**
     * The renderer starts null and is created on first use, then shared by every cell.
     */
    public SourceSummaryColumn(Sandbox sb, String id) {
      super(FieldUpdaterGrid.bundle, "SummaryCol", id);

      sandbox = sb;
      renderer = null;
    }

    @Override
    public boolean isEditable(Object obj) {
      FieldUpdater updater = (FieldUpdater)obj;
      if (updater != null && updater.targetField != null && updater.sourceField != null) {
        int pidTarget = updater.targetField.getProviderId();
        int pidSource = updater.sourceField.getProviderId();

        // Editable only when both fields are set and the sandbox reports relation -1 between the
        // target's and the source's provider ids.
        return sandbox.getProviderRelation(pidTarget, pidSource) == -1;
      }

      return false;
    }

    /** Set the summary operator. **/
    @Override
    public boolean setValue(Object obj, Object value) {
      // Matching is by toString name against the operators available for this row. A null value or
      // an unknown name returns false and leaves the operator as it was.
      if (value != null) {
        String name = value.toString();

        FieldUpdater fu = (FieldUpdater)obj;

        Vector operators = getAvailableOperators(fu);
        // The first operator whose name matches wins.
        for (int i=0; i< operators.size(); ++i) {
          Object op = operators.get(i);

          if (op.toString().equals(name)) {
            fu.operator = (FieldDataOperator)op;
            return true;
          }
        }
      }

      return false;
    }

    /** Get the summary operator. **/
    @Override
    public Object getValue(Object obj) {
      // Reading has a side effect: an editable row with no operator gets a default stored in it.
      // An aggregatable target gets sum and any other gets max. Rows that are not editable return
      // "" and their operator is left untouched.
      if (isEditable(obj)) {
        FieldUpdater updater = (FieldUpdater)obj;

        if (updater.operator == null) {
          FieldData data = updater.targetField.getFieldData();
          if (data.isAggregatable()) {
            updater.operator = FieldDataOperator.getSumOperator();
          } else {
            updater.operator = FieldDataOperator.getMaxOperator();
          }
        }

        return updater.operator;
      }

      return "";
    }

    /**
     * Keeps a row's operator consistent after its fields change. Example: the operator is sum, and
     * the target becomes non-aggregatable; sum drops out of the list, setValue fails, the operator
     * is cleared, and getValue then stores max.
     */
    public void validateOperator(Object obj) {
      // Replace an operator that is not in the list of available operators
      // with a valid one.
      if (obj != null) {
        FieldUpdater fu = (FieldUpdater)obj;

        Object op = getValue(obj);

        // An empty string means the row is not editable, so any stored operator is dropped.
        if (op.toString().length() == 0) {
          // Attempted to remove the operator.
          fu.operator = null;
        } else if (!setValue(obj, op)) {
          // If the name was not found in our list, ignore it.
          fu.operator = null;
          // Called only to store the default operator in the row; the return value is not needed.
          getValue(obj);
        }
      }
    }

    /** Create and return the cell renderer. **/
    @Override
    public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int col, Object obj) {
      // Use the same renderer for all the cells.
      if (renderer == null) {
        renderer = new GridCellComboBoxRenderer();
      }

      return renderer;
    }

    /** Create and return the cell editor. **/
    @Override
    public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int col, Object obj) {
      FieldUpdater fu = (FieldUpdater)obj;

      Vector operators = getAvailableOperators(fu);

      // A fresh combo model is built on each edit, so the choices reflect the row's fields at that
      // moment.
      DefaultComboBoxModel dcbm = new DefaultComboBoxModel(operators);

      return new GridCellComboBoxEditor(dcbm);
    }

    /** Construct and return a vector of assignment operators based on selected fields. **/
    private Vector getAvailableOperators(FieldUpdater fu) {
      // Choices are added in a fixed order: sum, min, max, avg, then the list operator and
      // operator 74 for data type 2. The list is empty when there is no target, which leaves
      // nothing to pick.
      Vector operators = new Vector();

      // Logic to generate the list of available summary operator choices.
      if (fu != null && fu.targetField != null) {
        FieldData data = fu.targetField.getFieldData();

        if (data.isAggregatable()) {
          operators.add(FieldDataOperator.getSumOperator());
        }

        // Min and max are both gated by the same type check of the data against itself.
        if (data.isTypeCompatible(data, false)) {
          operators.add(FieldDataOperator.getMinOperator());
        }

        if (data.isTypeCompatible(data, false)) {
          operators.add(FieldDataOperator.getMaxOperator());
        }

        if (data.isAggregatable()) {
          operators.add(FieldDataOperator.getAvgOperator());
        }

        if (data.getType() == 2) {
          operators.add(FieldDataOperator.getListOperator());
          operators.add(FieldDataOperator.getOperator(74));
        }
      }

      return operators;
    }

    public Sandbox sandbox;
    public GridCellComboBoxRenderer renderer;
  }

  /** Restrict the source fields by the target data. **/
  public static class DataCompatableWithTarget implements Criteria {
    public DataCompatableWithTarget(FieldUpdater target) {
      this.target = target;
    }

    /**
     * Compares the source data with the target data by the target's type. A target of type -1
     * rejects everything. Types 0, 1, 2 and 12 need assignability in both directions. Types 5 and
     * 7 accept each other, so a type 7 source is allowed for a type 5 target. The remaining listed
     * types need an identical type, and any type not listed accepts every source.
     */
    public boolean isCompatible(FieldData targetData, FieldData data) {
      int targetType = targetData.getType();
      switch (targetType) {
        case -1:
          return false;

        case 0:
        case 1:
        case 2:
        case 12:
          // Be fussy.
          return targetData.isAssignableFrom(data) && data.isAssignableFrom(targetData);

        case 3:
        case 4:
        case 6:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
          // Be strict, same types supported.
          return data.getType() == targetType;

        case 5:
        case 7:
          // Be less strict.
          return data.getType() == 5 || data.getType() == 7;

        default:
          // Be loose.
          return true;

      }
    }

    @Override
    public boolean accepts(Object obj) {
      // With no target set, everything is rejected, including objects that are not fields.
      if (target.targetField != null) {
        if (obj instanceof Field) {
          // Only Field objects are checked for data compatibility; other objects go straight to
          // the extra criteria.
          if (!isCompatible(target.targetField.getFieldData(), ((Field)obj).getFieldData())) {
            return false;
          }
        }

        if (criteria != null) {
          return criteria.accepts(obj);
        } else {
          return true;
        }
      }

      return false;
    }

    @Override
    public Object clone() {
      // The clone shares the same FieldUpdater, but its criteria goes back to the default rather
      // than copying a replaced one.
      return new DataCompatableWithTarget(target);
    }

    /**
     * An extra filter applied after the compatibility check; it is public, so it can be replaced
     * or set to null to skip it.
     */
    public Criteria criteria = new DefaultFieldListProvider.FieldTypeCriteria(8203);
    public FieldUpdater target;
  }

  /**
   * Loaded once when the class initialises, and used by every column here to look up its label.
   */
  public static ResourceBundle bundle = ExtResourceBundle.loadBundle("framework.FieldUpdaterGrid");
}
