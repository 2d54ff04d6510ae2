package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * The TempSetGlobalData operator caches the global var being set, sets it, processes the third
 * parameter and sets the global var back to the original value. It can be used from scripts to set
 * a global var without affecting the existing value of the global var.
 */
public class TempSetGlobalDataOperator extends FieldDataOperator {

  public TempSetGlobalDataOperator(int operatorCode) {
    super(operatorCode);
    initResource(FieldDataOperator.messages, "TempSetGlobalData");
  }

  @Override
  public String getDisplayName() {
    return FieldDataOperator.messages.getString("TempSetGlobalData");
  }

  @Override
  public String getTitle() {
    return "TempSetGlobalData";
  }

  @Override
  public int getOperatorCode() {
    return 3;
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public boolean isLazy() {
    return false;
  }

  @Override
  public FieldData validate(FieldSandbox sandbox, ArrayList fields, FieldDataOperator target) throws Exception {

    Field base = (Field) fields.get(0);
    if ((base instanceof OperatorField)
        && (((OperatorField) base).operator instanceof ReferenceOperator)) {
      ArrayList globalFields = ((OperatorField) base).fields;
      // A reference chain is reduced to its last field, which is the global variable itself.
      base = (Field) globalFields.get(globalFields.size() - 1);
    }

    // check first parameter, the global var being tempSet
    if ((base == null) || (base.getProviderId() != 0) || !base.isOptionEight()
        || !(base instanceof UserField)) {
      // The first parameter must be a global user field: provider id 0, option eight set, of type
      // UserField.
      throw new Exception(MessageFormat.format(
          FieldDataOperator.messages.getString("TempSetGlobalDataP1Error"),
          getDisplayName()));
    }

    FieldData varData = ((Field) fields.get(0)).cloneData(sandbox, target);

    // check second parameter
    FieldData aValue = ((Field) fields.get(1)).cloneData(sandbox, target);
    // The second parameter must convert to the variable's type, or the assignment could not be
    // stored.
    if (aValue.coerceTo(sandbox, varData, false) == null) {
      throw new Exception(MessageFormat.format(
          FieldDataOperator.messages.getString("TempSetGlobalDataP2Error"),
          getDisplayName(), aValue.getText(), varData.getText()));
    }

    // the return type is the same as the third parameter type
    return ((Field) fields.get(2)).cloneData(sandbox, target);

  }

  /**
   * Set the global var to the second parameter, calculate the value of the third parameter and
   * return it.
   */
  @Override
  public FieldData evaluate(FieldSandbox sandbox, ArrayList fields, FieldDataProvider provider, Slot slot,
      ExtIterator iterator, FieldDataOperator target, boolean exception) throws FieldGetDataException {

    // Create a restorer to cache global and set new value
    SetterRestorer restorer = new SetterRestorer((Sandbox) sandbox, fields, provider, slot, iterator, exception);
    // The restorer has already assigned the new value, so the third parameter is evaluated with
    // the temporary value in place.
    try {
      // evaluate third parameter
      return evaluateField(sandbox, (Field) fields.get(2), provider, slot, iterator, null, exception);
    } finally {
      // always restore, even on exception or cancel
      restorer.restore((Sandbox) sandbox);
    }
  }

  @Override
  public Slot mergeSlots(FieldSandbox sandbox, ArrayList fields, FieldDataProvider provider) {
    SetterRestorer restorer = null;
    try {
      // The temporary value is set here as well, so slots are merged under the same global value
      // that evaluate will see.
      restorer = new SetterRestorer((Sandbox) sandbox, fields, provider, null, null, false);
    } catch (FieldGetDataException e) {
      return null;
    }
    try {
      return super.mergeSlots(sandbox, fields, provider);
    } finally {
      // always restore, even on exception or cancel
      restorer.restore((Sandbox) sandbox);
    }
  }

  @Override
  public ExtIterator mergeIterators(FieldSandbox sandbox, ArrayList fields, FieldDataProvider provider) {
    SetterRestorer restorer = null;
    try {
      // Iterators are merged under the temporary value for the same reason. When it cannot be
      // computed, null is returned.
      restorer = new SetterRestorer((Sandbox) sandbox, fields, provider, null, null, false);
    } catch (FieldGetDataException e) {
      return null;
    }
    try {
      return super.mergeIterators(sandbox, fields, provider);
    } finally {
      // always restore, even on exception or cancel
      restorer.restore((Sandbox) sandbox);
    }
  }

  class SetterRestorer {

    public UserField userField;
    public UserData savedData;

    public SetterRestorer(Sandbox sandbox, ArrayList fields, FieldDataProvider provider, Slot slot,
        ExtIterator iterator, boolean exception) throws FieldGetDataException {

      super();

      Field base = (Field) fields.get(0);
      if ((base instanceof OperatorField)
          && (((OperatorField) base).operator instanceof ReferenceOperator)) {
        ArrayList globalFields = ((OperatorField) base).fields;
        base = (Field) globalFields.get(globalFields.size() - 1);
      }

      if ((base instanceof UserField) && (base.getProviderId() == 0)) {
        // The same reference unwrapping as validate is repeated so both resolve to the same field.
        userField = (UserField) base; // already checked to be global in the validate

        // Read the cached value
        UserData cache = userField.getUserData(sandbox.getGlobal());
        if (cache != null) {
          // The current value is cloned before the store below, so restore can put back the old
          // value.
          cache = (UserData) cache.clone();
        }
        // calculate the value to assign
        Global global = sandbox.getGlobal();
        FieldData data = evaluateField(sandbox, (Field) fields.get(1), provider, slot, iterator, null, exception);

        // Assign the global
        try {
          userField.storeData(sandbox, global, data, slot, null);
        } catch (FieldPutDataException e) {
          // A failed store is reported as a read error, because evaluate may only throw
          // FieldGetDataException.
          throw new FieldGetDataException();
        }
        // Save and restore
        savedData = cache;

      } else {
        // Should never get here (verified in validate function)
        Verify.isTrue(false, "Trying to tempSet non global or non UDF.  How did it get through validation?");
      }
    }

    public void restore(Sandbox sandbox) {
      // When the global had no value before, the temporary value is cleared again.
      if (userField != null) {
        // Assigns
        userField.setUserData(sandbox.getGlobal(), savedData);
      }
    }

  }

}
