package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.help.ToolTipProvider;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * The model for a column header used by Grid
 */
public class GridColHeaderInfo implements ToolTipProvider {

  public ResourceBundle bundle = null;
  public String key = null;
  public String tipKey = null;  // tooltip key in resource bundle

  public String text = null;  // text for text header
  public String tooltip = null; // Tooltip of text header

  public GridColHeaderInfo(ResourceBundle bundle, String key) {
    this.bundle = bundle;
    this.key = key;
    // Both the text and the tip key must exist in the bundle.
    this.text = bundle.getString(key);
    // tip key is derived from the key
    this.tipKey = key + "_Tip";
    // a value wrapped in ^ means no tooltip
    String tipText = bundle.getString(tipKey);
    // Example: "^none^" leaves tooltip null; "^none" is kept, because it needs a caret at both
    // ends.
    if (!tipText.startsWith("^") || !tipText.endsWith("^")) {
      tooltip = tipText;
    }
  }

  public GridColHeaderInfo(ResourceBundle bundle, String key, String tipKey) {
    this.bundle = bundle;
    this.key = key;
    this.tipKey = tipKey;
    // A null or empty key leaves the text null.
    if (key != null && key.length() > 0) {
      this.text = bundle.getString(key);
    }
    // a value wrapped in ^ means no tooltip
    String tipText = bundle.getString(tipKey);
    if (!tipText.startsWith("^") || !tipText.endsWith("^")) {
      tooltip = tipText;
    }
  }

  public GridColHeaderInfo(final RowObjectGrid.ColumnObject colObject) {
    this.bundle = colObject.getBundle();
    this.key = colObject.getKey();
    // Help text with no dot is used as the tip key; otherwise the key plus "_Tip" is used.
    if (colObject.getHelpText() != null && colObject.getHelpText().length() > 0 && !colObject.getHelpText().contains(".")) {
      this.tipKey = colObject.getHelpText();
    } else {
      this.tipKey = this.key + "_Tip";
    }
    if (key != null && key.length() > 0) {
      this.text = bundle.getString(key);
    }

    // a value wrapped in ^ means no tooltip
    String tipText = bundle.getString(tipKey);
    if (!tipText.startsWith("^") || !tipText.endsWith("^")) {
      this.tooltip = tipText;
    }
  }

  @Override
  public String getBundleName() {
    // The bundle must be an ExtResourceBundle.ForgivingResourceBundle, or this cast throws.
    return ((ExtResourceBundle.ForgivingResourceBundle) bundle).getBaseName();
  }

  @Override
  public String getKey() {
    return this.key;
  }

  @Override
  public String getText() {
    // Returns null without a bundle or key, even if text was set.
    if (bundle == null || key == null)
      return null;

    if (text != null)
      return text;

    return bundle.getString(key);
  }

  @Override
  public void setText(String text) {
    this.text = text;
  }

  public String getTipTitle() {
    return tipKey;
  }

  public String getToolTipText() {
    if (bundle == null || tipKey == null)
      return null;

    // The first tip looked up is cached; later calls skip the bundle.
    if (tooltip != null)
      return tooltip;

    // a value wrapped in ^ means no tooltip
    String tipText = bundle.getString(tipKey);
    if (tipText.startsWith("^") && tipText.endsWith("^"))
      return null;

    tooltip = tipText;

    return tooltip;
  }
  
  @Override
  public void setTipTitle(String tipText) {
    // This sets the tooltip text, not the tip key returned by getTipTitle.
    this.tooltip = tipText;
    
  }
}
