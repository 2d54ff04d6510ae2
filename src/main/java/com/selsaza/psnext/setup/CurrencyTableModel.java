/*
 * Backs a spreadsheet grid that lists the sandbox's currency formats, one costFormat per row, and
 * lets the user edit each format's name, currency source, code, icon, factor, rate, pattern and
 * sample. The grid reads cells through getCellValue and writes them through setCellValue. Writes
 * check that names and codes stay unique, update the costFormat in place and set the shared
 * modified flag. Row numbers are mapped onto the sandbox list with list slot 1 skipped. The static
 * headers and country tables are built once, by the first constructor call. The rate column's
 * button opens a dated-rate dialog for the row that prepareEditor last recorded.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostData.costFormat;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDoubleData.doubleFormat;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.UserDatedDataEditDialog;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellIconChooserEditor;
import com.selsaza.psnext.spreadsheet.GridCellIconChooserRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;

/*
 * Data Model for the Currency Table; manages information about currencies.
 */
public class CurrencyTableModel extends Object implements com.selsaza.psnext.spreadsheet.GridDataModel {
  /**
   * Resource bundle for this class.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.CurrencyTableModel");

  // Combo box contents for currency names
  public final static String customComboItem = bundle.getString("CustomComboItem");
  /**
   * Combo label for variable, ISO-coded currencies; getCellValue shows it for formats where
   * isVariable is true, and choosing it gives type "V".
   */
  public final static String variantComboItem = bundle.getString("VariantComboItem");

  // Combo box contents for factor column
  public final static String factorMultComboItem = bundle.getString("FactorMultComboItem");
  /**
   * Second factor-type label; it holds the divide choice, while factorMultComboItem holds the
   * multiply choice.
   */
  public final static String factorDivComboItem = bundle.getString("FactorDivComboItem");
  /**
   * Array of info about the column headers.
   */
  private static GridColHeaderInfo columnHeaders[] = null;
  /**
   * Maps a country code to its display name; it is filled once from the available locales and read
   * by getCellValue for country-based rows.
   */
  public static final Hashtable countryNames = new Hashtable();
  /**
   * Maps a country display name to its code, sorted by Util.stringComparator, so the currency
   * combo lists countries in that order. setCellValue turns a chosen name back into a code here.
   */
  public static final SortedMap countryCodes = new TreeMap(Util.stringComparator); // country-specific currencies

  
  /**
   * When true, isCellEditable returns false for every cell.
   */
  public boolean readOnly = true;
  /**
   * Set by every accepted edit, row removal aside, and by a confirmed rate dialog; it is never
   * cleared here.
   */
  public boolean modified = false;

  private Grid grid;
  public Sandbox sandbox = Util.getSandbox();

  // Editors and renderers
  public GridCellComboBoxEditor factorTypeEditor = null;
  public GridCellComboBoxEditor currencyEditor = null;
  public GridCellWithButtonEditor rateEditor = null;
  public GridCellRenderer comboRenderer = null;
  public GridCellRenderer buttonTextRenderer = null;
  public GridCellWithButtonRenderer iconButtonRenderer = null;
  public GridCellWithButtonEditor iconEditor = null;
  /**
   * Row of the last rate edit; prepareEditor records it so the button listener knows which format
   * to edit.
   */
  public int currentRow;

  public PlainDate primaryDate = new PlainDate();
  public PlainDate secondaryDate = new PlainDate();
  /**
   * Chooses which of the two dates getDate hands to the rate column.
   */
  public boolean usePrimaryDate = true;

  /**
   * Constructs the data model for the currency table.
   *
   */
  public CurrencyTableModel(Grid grid) {
    // The grid is kept for repaints after edits and for the refresh done when the rate dialog
    // closes.
    this.grid = grid;

    // The headers and both country maps are static, so only the first model built fills them;
    // later instances reuse them.
    if (columnHeaders == null) {
      columnHeaders = new GridColHeaderInfo[8];
      columnHeaders[0] = new GridColHeaderInfo(bundle, "Name");
      columnHeaders[1] = new GridColHeaderInfo(bundle, "Format");
      columnHeaders[2] = new GridColHeaderInfo(bundle, "Code");
      columnHeaders[4] = new GridColHeaderInfo(bundle, "Formula");
      columnHeaders[5] = new GridColHeaderInfo(bundle, "Factor");
      columnHeaders[6] = new GridColHeaderInfo(bundle, "Pattern");
      columnHeaders[7] = new GridColHeaderInfo(bundle, "Sample");
      // Slot 3 is filled last, but the array still runs Name, Format, Code, Icon, Formula, Factor,
      // Pattern, Sample, which matches the column numbers used below.
      columnHeaders[3] = new GridColHeaderInfo(bundle, "Icon");

      // Build the managed data structures, unique codes by country.
      Locale[] availLocales = FieldCostData.getAvailableLocales();
      for (int index = 0; index < availLocales.length; index++) {
        final Locale l = availLocales[index];
        final String name = l.getDisplayCountry();
        final String code = l.getCountry();
        // Only locales with a country and no variant are kept. When two locales share a country,
        // the later one's display name replaces the earlier one.
        if (code.length() > 0 && l.getVariant().length()==0) {
          countryNames.put(code, name);
          countryCodes.put(name, code);
        }
      }
    }

    // Initialize the column editors and renderers
    Vector countryNames = new Vector();
    // This local Vector hides the static map of the same name. It holds the combo items: the
    // custom and variant entries first, then the sorted country names.
    countryNames.addElement(customComboItem);
    countryNames.addElement(variantComboItem);
    countryNames.addAll(countryCodes.keySet());
    String[] factorTypes = {factorMultComboItem, factorDivComboItem};

    factorTypeEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel(factorTypes));
    currencyEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel(countryNames));

    comboRenderer = new GridCellComboBoxRenderer();
    buttonTextRenderer = new GridCellWithButtonRenderer(new GridCellTextRenderer());
    iconButtonRenderer = new GridCellWithButtonRenderer(new GridCellIconChooserRenderer());
    // layoutButton is called once, here, on the shared icon renderer.
    iconButtonRenderer.layoutButton();
    iconEditor = new GridCellIconChooserEditor();

    rateEditor = new GridCellWithButtonEditor(new GridCellTextEditor()) {
      @Override
      public Component prepareEditor(GridCellEditorInfo wh, Object str) {
        currentRow = wh.getRow();
        return super.prepareEditor(wh, str);
      }
    };
    rateEditor.getButton().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Initialize and show the Dated Rate Dialog
        UserField pseudoDated;
        // A throwaway dated double field, not tied to any real field, that gives the dialog a
        // value format to edit rates in.
        pseudoDated = new UserField.UserDatedDoubleField(-1, -1, 0, new FieldDoubleData(sandbox), null);
        pseudoDated.setFormat(new doubleFormat(12, true));
        LinkedNodeList data = null;
        costFormat format = null;
        // If the recorded row is past the end, the dialog opens with no data and its result is
        // dropped, because format stays null.
        if (currentRow < getNumRows()) {
          format = getFormat(currentRow );
          data = format.toSlotList(sandbox);
        }
        UserDatedDataEditDialog d = new UserDatedDataEditDialog(CurrencyTableModel.this.sandbox, pseudoDated, data, true);
        d.show();
        if (d.isConfirmed() && format != null) {
          format.setSlots(d.getFieldData());
          modified = true;
        }
        // The refresh runs whether the dialog was confirmed or cancelled.
        getGrid(CurrencyTableModel.this).refresh();
      }
    });
  }

  /**
   * Columns without a special renderer get null; the icon column shares the button renderer only
   * with the rate column's text-and-button renderer being separate.
   */
  public GridCellRenderer getCellRenderer(int row, int col, Object value) {
    switch (col) {
      case 1: return comboRenderer;
      case 3: return iconButtonRenderer;
      case 4: return comboRenderer;
      case 5: return buttonTextRenderer;
      default: return null;
    }
  }

  /**
   * Column 4 gets a fresh combo on each call, because its choices depend on the row being edited.
   */
  public GridCellEditor getCellEditor(int row, int col, Object s) {
    switch (col) {
      case 1: return currencyEditor;
      case 3: return iconEditor;
      case 5: return rateEditor;
      case 4:
        costFormat thisFormat = getFormat(row);
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        Iterator e = getFormats().iterator();
        while (e.hasNext()) {
          costFormat nextFormat = (costFormat) e.next();
          // Candidate bases are formats with no base of their own, whose code is not "I", other
          // than this row's format. Each adds two choices, multiply then divide.
          if ((nextFormat.baseFormat == null) && !"I".equals(nextFormat.currencyCode) && (nextFormat != thisFormat)) {
            FactorWrapper sf = new FactorWrapper(nextFormat, true, thisFormat);
            model.addElement(sf);
            sf = new FactorWrapper(nextFormat, false, thisFormat);
            model.addElement(sf);
          }
        }
        factorTypeEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel(new String[] {factorMultComboItem, factorDivComboItem}));
        // The choices are FactorWrapper items; their equals lets the value from getCellValue
        // select the matching entry.
        return new GridCellComboBoxEditor(model);
      default:
        return null;
    }
  }

  public boolean isCellEditable(int row, int col) {
    if (readOnly) {return false;}
    final costFormat format = getFormat(row);
    switch (col) {
      case 0:
        return true;
      case 1:
        return true;
      case 2:
        // A code can be typed only for formats shown as custom (percent) or variant; country rows
        // take their code from the country combo.
        return format.isPercent() || format.isVariable();
      case 3:
        return true;
      case 5:
        // Row 0 is the reference currency, so its factor and rate cannot be edited.
        return row != 0;
      case 4:
        return row != 0;
      case 6:
        return format.isPercent();
      case 7:
        return false;
    }
    // Only columns above 7 reach this line; every column from 0 to 7 returns from the switch.
    return true;
  }

  /**
   * The count depends only on whether the static headers exist, which any constructor call makes
   * true.
   */
  public int getNumColumns() {
    if (columnHeaders != null) {
      return 8;
    } else {
      return 0;
    }
  }

  public Object getColumnHeaderValue(int col) {
    if (col < 0 || col >= getNumColumns()) {return null;}
    return columnHeaders[col].text;
  }

  public HelpInfo getColumnHeaderHelpInfo(int col) {
    if (col < 0 || col >= getNumColumns()) {return null;}
    return new HelpInfo(columnHeaders[col]);
  }

  public Object getRowHeaderValue(int row) {
    return "";
  }

  public boolean clear(int row, int col) {
    return false;
  }

  // safe getDate uses primary or secondary date
  public PlainDate getDate(boolean showNoError) {
    if (usePrimaryDate) {
      return primaryDate;
    } else if (showNoError) {
      return null;
    } else {
      return secondaryDate;
    }
  }

  public Object getCellValue(int row, int col) {
    // Rows past the end, such as a blank entry row, show as empty.
    if (row >= getNumRows()) {return null;}
    final costFormat cf = getFormat(row);
    switch (col) {
      case 0:
        return cf.getDisplayName();
      case 1:
        // Country-based rows store the country code as currencyCode, so the name is found through
        // countryNames. An unknown code shows as an empty string.
        if (cf.isCreditCard()) {
          final String s = (String) countryNames.get(cf.currencyCode);
          if (s != null) {return s;}
          return "";
        } else if (cf.isVariable()) {
          return variantComboItem;
        } else if (cf.isPercent()) {
          return customComboItem;
        }
        // A format that is neither country, variable nor percent gets no combo value.
        return null;
      case 2: return cf.currencyCode;
      case 3:
        return cf.getIcon();

      case 4:
        if (row == 0) { // reference currency
          return bundle.getString("Ref");
        } else {
          costFormat bf = cf.baseFormat;
          // A null base means the row is relative to the reference currency in row 0. setCellValue
          // stores that case as null too.
          if (bf == null) {bf = getFormat(0);}
          return new FactorWrapper( bf, cf.multiply, cf);
        }

      case 5:
        final DecimalFormat sidePattern = new DecimalFormat();
        sidePattern.setMaximumFractionDigits(10);
        // The rate is shown with up to 10 fraction digits, at the date getDate(false) picks. For
        // example, 0.125 shows as "0.125" in the default locale's grouping style.
        return sidePattern.format(cf.getRateOn(getDate(false)));
      case 6:
        if (!cf.isPercent()) {
          return "";
        } else {
          return cf.pattern;
        }
      case 7:
        return cf.toString();
      default:
        return null;
    }
  }

  // helper for name uniqueness
  private boolean isNameTaken(final String name, final int skip) {
    // Index counts raw list positions, so skip has to be a list index for the match to be skipped.
    // Callers pass grid rows, which equal list indexes only at row 0. A skip of -1 checks every
    // entry.
    int index = 0;
    final Iterator it = getFormats().iterator();
    while (it.hasNext()) {
      final costFormat cf = (costFormat) it.next();
      if (index != skip && cf.getDisplayName().equals(name)) {
        return true;
      }
      index++;
    }

    return false;
  }

  // helper for code uniqueness
  private boolean isCodeTaken(final String name, final int skip) {
    // Same scan as isNameTaken, but it compares currencyCode exactly and is case-sensitive.
    int index = 0;
    final Iterator it = getFormats().iterator();
    while (it.hasNext()) {
      final costFormat cf = (costFormat) it.next();
      if (index != skip && cf.currencyCode.equals(name)) {
        return true;
      }
      index++;
    }

    return false;
  }

  public boolean setCellValue(Object s, int row, int col) {
    // A write past the last row changes nothing, yet it is still reported as accepted and marks
    // the model modified.
    if (row >= getNumRows()) {
      modified = true;
      return true;
    }
    // A null value becomes an empty string for the text columns; the currency and icon columns
    // look at s itself.
    final String value = s != null ? s.toString() : "";
    final costFormat cf = getFormat(row);
    int index;
    switch (col) {
      case 0:  // name
        // A duplicate name is rejected with a notice, and the cell keeps its old value.
        if (isNameTaken(value, row)) {
          MessageDialog.showNotice(bundle, "CurrencyNameUniqueError");
          return false;
        }
        cf.setName5(value);
        break;
      case 1: // currency
        final String newType;

        String newCode = null;
        String newPattern = null;

        if (s.equals(customComboItem)) {
          newCode = cf.currencyCode;
          newType = "P";
          // if this doesn't look like a valid code
          if (newCode.length() < 5 || isCodeTaken(newCode, row)) {
            newCode = "CUSTM1"; // new default code
            index = 1;
            for (; isCodeTaken(newCode, row); newCode = "CUSTM" + Integer.toString(index)) {
              index++;
            }
          }
          newPattern = cf.pattern;
          // With no stored pattern, the pattern of the format's number format is used. That format
          // is cast to DecimalFormat.
          if (newPattern == null || newPattern.length()==0) {
            newPattern = ((DecimalFormat) cf.numberFormat).toPattern();
          }
        } else if (s.equals(variantComboItem)) {
          newType = "V";
          final SingleInputDialog dig = new SingleInputDialog(Client.getFrame(), bundle, "Add_ISO_4071_currency", "Please_enter_the_ISO_4071");
          dig.setHelpPage("dlgAddISO4217Currency");
          // The prompt repeats until a code passes every check; cancelling returns false and
          // leaves the row unchanged.
          while (newCode==null) {
            dig.show();
            newCode = dig.getValue();
            if (newCode == null) {return false;} // cancel
            if (newCode.length() < 3) {
              MessageDialog.showNotice(bundle, "ISO_4071_codes_are_three_characters");
              newCode = null;
            } else if (isCodeTaken(newCode, row)) {
              MessageDialog.showNotice(bundle, "CodeUniqueError");
              newCode = null;
            }
            if (newCode != null) {
              try {
                // Currency.getInstance throws for an unknown ISO 4217 code, so only the first
                // three characters have to name a real currency. Any extra characters are kept in
                // the code.
                Currency.getInstance(newCode.substring(0, 3));
              } catch (final RuntimeException e) {
                MessageDialog.showMessage(newCode + bundle.getString("was_not_found_nIt_must_be"));
                newCode = null;
              }
            }
          }
        } else {
          newType = "CC";
          // The chosen item is a country display name and is mapped back to its country code.
          newCode = (String) countryCodes.get(s);
          // paranoia
          if (newCode == null) {
            Verify.check(false, "Country " + s + " Not found");
            return false;
          }
          if (isCodeTaken(newCode, row)) {
            MessageDialog.showNotice(bundle, "CountryUniqueError");
            return false;
          }
        }

        // Type, code and pattern are applied together. The whole row is repainted, since the name,
        // code, pattern and sample may all change.
        cf.updatePattern(newType, newCode, newPattern);
        grid.repaintCells(row, -1, row, -1);
        break;
      case 2: // code
        if (isCodeTaken(value, row)) {
          MessageDialog.showNotice(bundle, "CodeUniqueError");
          return false;
        }
        if (value.length() < 3) {
          MessageDialog.showNotice(bundle, "CurrencyCodeLengthError");
          return false;
        }
        // For variable formats the first three characters must be a known currency, and
        // currencyCode is not assigned directly here. Either way, the value goes to updatePattern.
        if (cf.isVariable()) {
          try {Currency.getInstance(value.substring(0, 3)); // ensure it exists
          } catch (final RuntimeException e) {
            MessageDialog.showMessage(value + bundle.getString("was_not_found_nIt_must_be"));
            return false;
          }
        } else {
          cf.currencyCode = value;
        }
        cf.updatePattern(cf.type, value, cf.pattern);
        // show changes in sample
        grid.repaintCells(row, 7, row, 7);
        break;
      case 3:
        // A null icon is accepted and passed on, which clears the icon; any other non-Icon value
        // is rejected.
        if (s instanceof Icon || s == null) {
          cf.setIcon2((Icon) s);
        } else {
          return false;
        } // paranoia
        break;
      case 4:
        if ( s instanceof FactorWrapper) {
          FactorWrapper fw = (FactorWrapper) s;
          cf.baseFormat = fw.baseFormat;
          // Choosing row 0's format as the base is stored as null, the same form getCellValue
          // reads as relative to the reference currency.
          if (cf.baseFormat == getFormat(0)) {
            cf.baseFormat = null;
          }
          cf.multiply = fw.isMultiply;
        }
        break;
      case 5:
        try {
          double rate;
          final DecimalFormat reverse = new DecimalFormat();
          reverse.setMaximumFractionDigits(10);
          // DecimalFormat.parse reads the longest leading number, so "2.5x" gives 2.5. Text with
          // no leading number throws, and the catch turns that into the number notice.
          rate = reverse.parse(value).doubleValue();
          if (rate <= 0) {
            MessageDialog.showNotice(bundle, "RateGT0Error");
            return false;
          }
          // getDate(false) gives the primary or secondary date in use, the same date the rate
          // column displays.
          final PlainDate pd = getDate(false);
          cf.setRateOn(rate, pd);
          // Column 4 is repainted after a rate change, so the factor cell's display updates with
          // it.
          grid.repaintCells(row, 4, row, 4);
        } catch (Throwable e) {
          MessageDialog.showNotice(bundle, "RateNumberError");
          return false;
        }
        break;
      case 6:
        // Editing the pattern also sets the format's type to "P" and keeps its code.
        cf.updatePattern("P", cf.currencyCode, value);
        grid.repaintCells(row, 7, row, 7); // show changes in sample
        break;
      default:
    }
    modified = true;
    return true;

  }

  public LinkedNodeList getFormats() {
    return sandbox.getCurrencyFormats();
  }

  public costFormat getFormat(int row) {
    // Grid row 0 is list slot 0, and grid row n is slot n+1; slot 1 is never shown. For example,
    // row 2 reads slot 3.
    return (costFormat) getFormats().get( row == 0 ? 0 : row + 1);
  }

  public void removeFormat(int row) {
    // Uses the same offset as getFormat, so it is only right for rows above 0; removeRow blocks
    // row 0.
    getFormats().remove(row + 1);
  }

  public void addFormat(Object o) {
    getFormats().add(o);
  }

  public int getNumRows() {
    // Slot 1 is not shown, so a list of 5 formats gives 4 rows.
    return getFormats() != null ? getFormats().size()-1 : 0;
  }

  public void removeRow(int row) {
    final costFormat cf = getFormat(row);
    if (row == 0) {
      MessageDialog.showNotice(bundle, "Base_currency_cannot_be_removed_");
      return;
    }
    if (cf.preset) {
      // The preset flag of a removed row passes to the reference currency in row 0.
      getFormat(0).preset = true;
    }
    removeFormat(row);
    // Everything from the removed row to the end is repainted, because the later rows move up.
    grid.repaintCells(row, -1, -1, -1);
  }

  public void addCustomCurrency() {
    final String baseName = bundle.getString("Custom");

    String nextName = baseName + "1";
    int index = 1;
    // Name and code searches are kept apart: each starts at suffix 1 and rises until it finds an
    // unused value, against every existing entry.
    for (; isNameTaken(nextName, -1); nextName = baseName + Integer.toString(index)) {
      index++;
    }
    final String baseCode = "CUSTM";
    String nextCode = baseCode + "1";
    index = 1;
    for (; isCodeTaken(nextCode, -1); nextCode = baseCode + Integer.toString(index)) {
      index++;
    }
    // The row count is read before the add, so it becomes the new row's number, but only while the
    // list has at least two entries.
    final int i = getNumRows();
    // A new custom format starts at rate 1.0, type "P" and pattern "$#,##0.00".
    addFormat(new costFormat(nextName, 1.0D, nextCode, "P", "$#,##0.00", false));
    grid.repaintCells(i, -1, i, -1);
  }

  /** Item of the factor combo box: a base currency and whether its rate is multiplied or divided. */
  class FactorWrapper {
    public costFormat baseFormat;
    public boolean isMultiply;
    public FactorWrapper(costFormat baseFormat, boolean isMultiply, costFormat f) {
      this.baseFormat = baseFormat;
      this.isMultiply = isMultiply;
      // The clone is a copy of the edited row's format set to this base and direction, leaving the
      // row's own format unchanged.
      adjustedFormat = (costFormat) f.clone();
      adjustedFormat.baseFormat = this.baseFormat;
      adjustedFormat.multiply = isMultiply;
      formatter.setMaximumFractionDigits(6);
    }

    public costFormat adjustedFormat;
    public DecimalFormat formatter = new DecimalFormat();

    @Override
    public String toString() {
      final String format;
      if (isMultiply) {
        // The multiply and divide choices use two different bundle messages; the base currency's
        // code fills placeholder {0}.
        format = bundle.getString("_0_Factor");
      } else {
        format = bundle.getString("_0_Factor1");
      }

      return MessageFormat.format(format, new Object[] {baseFormat.currencyCode});
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof FactorWrapper) {
        final FactorWrapper fw = (FactorWrapper) o;
        // Bases are compared by identity, so the match works only with the same costFormat objects
        // from the sandbox list.
        return (fw.baseFormat == baseFormat) && (fw.isMultiply == isMultiply);
      } else {
        return false;
      }
    }
  }

  /**
   * Static accessor, used inside the anonymous listener to reach this model's private grid.
   */
  public static Grid getGrid(CurrencyTableModel m) {
    return m.grid;
  }
}
