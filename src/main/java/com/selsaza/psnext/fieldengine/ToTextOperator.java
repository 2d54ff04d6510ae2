package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.Slot;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Formats the given field's data based on the given format. If no format is given, the field's
 * default formatting is used. Formatting is similar to the java SimpleDateFormat formatting for
 * dates or DecimalFormat for numeric data; other types are formatted with MessageFormat. ToText
 * accepts list fields: if no delimiter is provided, the result is a text list field with each list
 * item formatted. If a list delimiter is provided as third parameter, the result is a single text
 * field where the formatted items are separated by the delimiter.
 */
public class ToTextOperator extends FieldDataOperator {

  public ToTextOperator(int operatorCode) {
    super(operatorCode);
    initResource(FieldDataOperator.messages, "ToText");
  }

  @Override
  public String getTitle() {
    return "ToText";
  }

  @Override
  public int getOperatorCode() {
    return 1;
  }

  @Override
  public boolean matchesCode(int probe) {
    // Accepts one to three parameters: the value, an optional format and an optional list
    // delimiter.
    return (probe > 0) && (probe < 4);
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public FieldData validate(FieldSandbox sandbox, ArrayList fields, FieldDataOperator target) throws Exception {
    FieldData result = ((Field) fields.get(0)).cloneData(sandbox, target);
    if (fields.size() > 1) {
      FieldData format = ((Field) fields.get(1)).cloneData(sandbox, target);
      if (format.getTypeCode() != 2) {
        String msg = MessageFormat.format(FieldDataOperator.messages.getString("SecondParamFuncXText"), getDisplayName());
        throw new Exception(msg);
      }

      // test the validity of the format
      if (fields.get(1) instanceof ConstantField) {
        FieldData field = result;
        // support field lists
        if (field instanceof FieldListData) {
          field = ((FieldListData) field).getTemplate();
        }

        // Numeric and duration types are tested against DecimalFormat, and date and time types (4
        // and 10) against SimpleDateFormat. Other types are not tested.
        switch (field.getTypeCode()) {
        case 0:
        case 1:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 15:
        case 16:
        case 17:
          try {
            new DecimalFormat(format.toString());
          } catch (Exception e) {
            String msg = MessageFormat.format(FieldDataOperator.messages.getString("ToTextPatternError"), getDisplayName(), e.getMessage());
            throw new Exception(msg);
          }
          break;
        case 4:
        case 10:
          try {
            new SimpleDateFormat(format.toString());
          } catch (Exception e) {
            String msg = MessageFormat.format(FieldDataOperator.messages.getString("ToTextPatternError"), getDisplayName(), e.getMessage());
            throw new Exception(msg);
          }
          break;
        default:
          break;
        }
      }

      // test the validity of the additional delimiter format
      if (fields.size() > 2) {
        ((Field) fields.get(2)).cloneData(sandbox, target);
      }
    }

    // if a list is passed without delimiter, then returns a list
    if ((result instanceof FieldListData) && (fields.size() < 3)) {
      return new FieldListData(sandbox, new FieldStringData());
    }
    // otherwise returns a string
    return new FieldStringData();
  }

  @Override
  public FieldData evaluate(FieldSandbox sandbox, ArrayList fields, FieldDataProvider provider, Slot slot,
      ExtIterator iterator, FieldDataOperator target, boolean exception) throws FieldGetDataException {
    // get given field's data
    FieldData value = evaluateField(sandbox, (Field) fields.get(0), provider, slot, iterator, null, exception);

    // if list -> returns a list, or a single text when a delimiter is given
    if (value instanceof FieldListData) {
      FieldListData result = new FieldListData(sandbox, new FieldStringData(sandbox, ""));
      // any format given?
      String format = null;
      if (fields.size() > 1) {
        format = ((Field) fields.get(1)).formatData(sandbox, provider, slot, iterator, (FieldFormat) null);
      }

      // for each list item
      Iterator iter = ((FieldListData) value).getIterator();
      while (iter.hasNext()) {
        FieldData data = (FieldData) iter.next();
        String formattedValue = null;
        // An empty or failing format falls back to the item's toString, so every item produces
        // some text.
        if ((format != null) && (format.length() > 0)) {
          formattedValue = formatValue(data, format);
        }
        if (formattedValue == null) {
          formattedValue = data.toString();
        }
        result.add(new FieldStringData(sandbox, formattedValue));
      }

      // if separator is given, separate each item with it
      if ((fields.size() == 3) && (result.size() == 0)) {
        return new FieldStringData(sandbox, "");
      }
      if ((fields.size() == 3) && (result.size() > 0)) {
        String additionalDelimiter = ((Field) fields.get(2)).formatData(sandbox, provider, slot, iterator, (FieldFormat) null);
        ExtIterator li = result.getIterator();
        li.reset();
        // The first item is written without a delimiter. For example, items a, b, c with ";" give
        // "a;b;c".
        StringBuffer sb = new StringBuffer((li.next()).toString());
        while (li.hasNext()) {
          sb.append(additionalDelimiter);
          sb.append(li.next());
        }
        return new FieldStringData(sandbox, sb.toString());
      }

      return result;
    }

    if (fields.size() == 1) {
      return new FieldStringData(sandbox, ((Field) fields.get(0)).formatData(sandbox, provider, slot, iterator, (FieldFormat) null));
    }
    // else, format data
    String format = ((Field) fields.get(1)).formatData(sandbox, provider, slot, iterator, (FieldFormat) null);

    String formatted = formatValue(value, format);
    // When formatValue fails, the field's default formatting is used instead.
    if (formatted == null) {
      return new FieldStringData(sandbox, ((Field) fields.get(0)).formatData(sandbox, provider, slot, iterator, (FieldFormat) null));
    }

    return new FieldStringData(sandbox, formatted);
  }

  private static String formatValue(FieldData fdata, String format) {
    String formatted = null;
    try {
      // on errors, returns null
      switch (fdata.getTypeCode()) {
      case -1:
      case 2:
      case 3:
      case 11:
      case 12:
      case 13:
      case 14:
      case 18:
        formatted = fdata.toString();
        if (format.length() != 0) {
          // Text-like types are passed as argument {0} of a MessageFormat pattern.
          formatted = MessageFormat.format(format, formatted);
        }
        break;
      case 0:
      case 1:
      case 6:
      case 8:
      case 15:
      case 16:
        formatted = new DecimalFormat(format).format(fdata.getDoubleValue());
        break;
      case 4:
        final FieldDateData dateData = (FieldDateData) fdata;
        formatted = new ExtSimpleDateFormat(format).format(new Date(dateData.getLongValue()));
        break;
      case 5:
      case 7:
        // Types 5 and 7 have their value divided by 3600000 before formatting. For example,
        // 7200000 formats as 2.
        formatted = new DecimalFormat(format).format(fdata.getDoubleValue() / 3600000);
        break;
      case 9:
      case 17:
        // Types 9 and 17 have their value multiplied by 3600000 before formatting, the reverse of
        // types 5 and 7.
        formatted = new DecimalFormat(format).format(fdata.getDoubleValue() * 3600000);
        break;
      case 10:
        // Format time like date
        formatted = new ExtSimpleDateFormat(format).format(new Date(((FieldTimeData) fdata).getTime()));
        break;
      default:
        break;
      }

    } catch (RuntimeException e) {
    }

    return formatted;
  }
}
