/*
 * Holds a user-entered cost distributed over time slots, together with the currency its stored
 * rates are in. getData sums the amount inside a slot, either in the stored currency or weighted
 * by a cost format's dated rates. putData keeps the stored currency, converts all stored rates to
 * the incoming currency, or drops the write. The currency is serialized after the list data.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UserDistrCostData extends DistrDoubleSlotList
  implements UserData {
  public static final long serialVersionUID = 8388429540132436404L;

  public String currency;

  public UserDistrCostData() {
    setReadOnly(true);
  }

  public UserDistrCostData(UserDistrCostData other) {
    super(other);
    setReadOnly(other.isReverse());
    currency = other.currency;
  }

  public Object clone() {
    return new UserDistrCostData(this);
  }

  public boolean isEmpty() {
    return count() == 0;
  }

  public String getCurrency() {
    return currency;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeObject(currency);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
    int version = readVersioned(in);
    // Streams of version 0 or 3 carry no currency. For version 1, a failed read of it is tolerated
    // and the currency stays as it was.
    if (version != 0 && version != 3) {
      try {
        currency = (String) in.readObject();
      } catch (IOException e) {
        if (version != 1)
          throw e;
      }
    }
  }

  public FieldData getData(FieldSandbox fs, Slot dateTimeSlot) {
    if (dateTimeSlot instanceof FieldCostData.CostFormatProvider) {
      FieldCostData.costFormat cf = ((FieldCostData.CostFormatProvider) dateTimeSlot).getCostFormat();
      // Intersecting the stored slots, the format's rate slots and the requested slot yields each
      // overlapping stretch, with ranges[0] and ranges[1] on the slots covering it.
      ExtIterator[] ranges = {iterator(), cf.iterateSlots(), new OneObjectExtIterator(dateTimeSlot)};
      SlotIntersectionIterator sii = new SlotIntersectionIterator(ranges);
      double amount = 0.0;
      sii.reset();
      while (sii.hasNext()) {
        DistrDoubleSlot dds = (DistrDoubleSlot) ranges[0].current();
        DatedDoubleSlot rs = (DatedDoubleSlot) ranges[1].current();
        Slot s = (Slot) sii.next();
        // For example, if amountBetween gives 50 for the stretch and the rate is 2, the stretch
        // adds 100.
        amount += dds.amountBetween(s.getStart(), s.getEnd()) * rs.getValue();
      }
      return new FieldCostData(fs, amount, cf.currencyCode);
    }
    return new FieldCostData(fs, super.getAmountIn(dateTimeSlot), currency);
  }

  public boolean putData(FieldSandbox fs, FieldData theData, Slot dateTimeSlot)
    throws FieldPutDataException {
    return putData(fs, theData, dateTimeSlot, null);
  }

  public boolean putData(
    FieldSandbox fs,
    FieldData theData,
    Slot dateTimeSlot,
    FieldFormat costFormat
  )
    throws FieldPutDataException {
    // option 0 makes the incoming currency win, so stored rates are converted. Option 1 keeps the
    // stored currency and converts the incoming value. Any other value from confirmCurrencyChange
    // drops the write.
    int option = 0;
    FieldCostData theCost = (FieldCostData) theData;
    if (costFormat instanceof FieldCostData.costFormat) {
      FieldCostData.costFormat cf = (FieldCostData.costFormat) costFormat;
      String theCurrency = (cf.storageCode != null) ?
        cf.storageCode :
        "";
      // A storage code other than K keeps the stored currency, except when the stored currency
      // differs from the code and the incoming cost is already in it. An empty list adopts the
      // storage code.
      if (!"K".equals(theCurrency)) {
        option = 1;
        if (count() == 0)
          currency = cf.storageCode;
        else if (
          !FieldCostData.equalCurrencies(currency, theCurrency)
            && FieldCostData.equalCurrencies(
              theCost.currencyCode,
              theCurrency
            )
        )
          option = 0;
      }
    }
    if (option == 0 && count() == 0)
      currency = theCost.currencyCode;
    if (!theCost.isSameCurrency(currency)) {
      if (dateTimeSlot != null && option == 0)
        option = theCost.confirmCurrencyChange(currency);
      if (option == 0) {
        // convert the stored rates to the new currency
        String newCurrency = theCost.currencyCode;
        ExtIterator sei = iterator();
        sei.reset();
        while (sei.hasNext()) {
          DistrDoubleSlot rse = (DistrDoubleSlot) sei.current();
          double rate = rse.getRate();
          rse.setRate(
            FieldCostData.convertValue(
              (Sandbox) fs,
              currency,
              rate,
              newCurrency
            )
          );
          sei.next();
        }
        currency = newCurrency;
      } else if (option != 1)
        return true;
    }
    // valueIn(currency) expresses the incoming cost in the stored currency, which after a
    // conversion is its own.
    super.putData(theCost.valueIn(currency), dateTimeSlot, theCost);
    return true;
  }

  public boolean isCompatible(
    FieldSandbox fs,
    FieldDataProvider data,
    Field field
  ) {
    //
    // DistrCost data can only be associated with 'lump' fields
    //
    return field.getRangeKind() == 1;
  }

  public void validate(FieldSandbox fs, ValidateRequirements defaults) {
  }
}
