/*
 * Preference item that carries grid display options and an optional style sheet. It writes both as
 * extra data between the base item's name and internal id, copies them by clone(), and remaps or
 * re-resolves the sheet against a Sandbox. getDisplayOptions caches a merged view: a copy of the
 * options with the sheet applied to it. setStyleSheet, setDisplayOptions and copyFrom clear that
 * cache. The font accessors read and write the raw options instead, so the sheet's fonts do not
 * show through them.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.DefaultWithPageSetupPreferenceItem;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;
import com.selsaza.psnext.spreadsheet.MutableGridStyleProvider;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

abstract public class DefaultWithGridPreferenceItem extends DefaultWithPageSetupPreferenceItem implements MutableGridStyleProvider {

   public static final long serialVersionUID = 1445542917011911290L;
   /** field displayOptions */
   public GridDisplayOptions displayOptions;
   /** field styleSheet */
   public StyleSheet styleSheet;
   /**
    * Merged view of displayOptions with the style sheet applied. setStyleSheet, setDisplayOptions
    * and copyFrom clear it.
    */
   private transient GridDisplayOptions cachedDisplayOptions;

   @Override
   public void setStyleSheet(StyleSheet ss) {
      styleSheet = ss;
      // Dropping the cache makes the next getDisplayOptions rebuild the merged view with the new
      // sheet.
      cachedDisplayOptions = null;
   }

   @Override
   public void setDisplayOptions(GridDisplayOptions gdo) {
      displayOptions = gdo;
      cachedDisplayOptions = null;
   }

   public final void setBoldFont(Font f) {
      // Writes into the raw options, creating them through getDefaultOptions when there are none.
      getDefaultOptions().setHeaderFont(f);
   }

   /**
    * Reads the raw options, not the merged view, and falls back to a new SansSerif bold 12 font
    * when no header font is set.
    */
   public final Font getBoldFont() {
      if (displayOptions != null) {
         Font f = displayOptions.getHeaderFont();
         if (f != null) {
            return f;
         }
      }
      return new Font("SansSerif", Font.BOLD, 12);
   }

   public final void setPlainFont(Font f) {
      getDefaultOptions().setBodyFont(f);
   }

   public final Font getPlainFont() {
      if (displayOptions != null) {
         Font f = displayOptions.getBodyFont();
         if (f != null) {
            return f;
         }
      }
      return new Font("SansSerif", Font.PLAIN, 12);
   }

   public DefaultWithGridPreferenceItem() {
      super();
   }

   public DefaultWithGridPreferenceItem(String name) {
      super(name);
   }

   public DefaultWithGridPreferenceItem(DefaultWithGridPreferenceItem old) {
      super(old);
   }

   public void remapStyleSheets(Sandbox sb, Map map) {

      if (styleSheet != null) {
         styleSheet = sb.remapStyleSheet(styleSheet, map);
      }
   }

   @Override
   public boolean isValid(Sandbox sb) {

      if (styleSheet != null) {
         // Only a positive id is looked up in the sandbox; a sheet with id 0 or below goes
         // straight to prepare.
         if (styleSheet.getInternalId() > 0) {
            // internal id is valid.  Try to resolve it.
            StyleSheet currentStyleSheet = sb.resolveStyleSheet(styleSheet);
            if (currentStyleSheet != null) {
               styleSheet = currentStyleSheet;
               return true;
            }
         }
         // A sheet that fails prepare is dropped, and the item still reports itself valid; every
         // path returns true.
         if (!styleSheet.prepare(sb)) {
            styleSheet = null;
         }
      }
      return true;
   }

   @Override
   public boolean referencesItem(Object psi) {
      return super.referencesItem(psi) || (styleSheet != null && styleSheet.referencesItem(psi));
   }

   // ------------------------------------------
   // copy functionality, &c.
   // ------------------------------------------
   @Override
   public void writeExtraData(ObjectOutput out) throws IOException {
      // Options first, then sheet, the order readExtraData expects; the base readVersioned calls
      // readExtraData only for stream versions above 1.
      out.writeObject(displayOptions);
      out.writeObject(styleSheet);
   }

   @Override
   public void readExtraData(ObjectInput in) throws IOException, ClassNotFoundException {
      this.displayOptions = (GridDisplayOptions) in.readObject();
      this.styleSheet = (StyleSheet) in.readObject();
   }

   @Override
   public void copyFrom(DefaultPreferenceItem old) {

      super.copyFrom(old);
      // Clearing first means a copy from a non-grid item ends with no options or sheet, rather
      // than keeping this item's earlier ones.
      displayOptions = null;
      cachedDisplayOptions = null;
      styleSheet = null;
      if (old instanceof DefaultWithGridPreferenceItem) {
         DefaultWithGridPreferenceItem oldpsi = (DefaultWithGridPreferenceItem) old;
         if (oldpsi.displayOptions != null) {
            this.displayOptions = (GridDisplayOptions) oldpsi.displayOptions.clone();
         }
         if (oldpsi.styleSheet != null) {
            this.styleSheet = (StyleSheet) oldpsi.styleSheet.clone();
         }
      }
   }

   @Override
   public GridDisplayOptions getDefaultOptions() {
      // Returns the raw options and, when none exist, stores new ones, so later font setters
      // persist on the item.
      if (displayOptions != null) {
         return displayOptions;
      } else {
         displayOptions = new GridDisplayOptions(displayOptions);
         return displayOptions;
      }
   }

   @Override
   public GridDisplayOptions getDisplayOptions() {
      // Built once until cleared: with a sheet, the sheet is applied to a copy and displayOptions
      // stays as it was; with no sheet, the cache is displayOptions itself; with neither, it holds
      // fresh defaults that are not stored in displayOptions.
      if (cachedDisplayOptions == null) {
         if (displayOptions != null) {
            if (styleSheet != null) {
               cachedDisplayOptions = new GridDisplayOptions(displayOptions);
               styleSheet.applyDisplayOptions(cachedDisplayOptions);
            } else {
               cachedDisplayOptions = displayOptions;
            }
         } else {
            cachedDisplayOptions = new GridDisplayOptions();
         }
      }
      return cachedDisplayOptions;
   }

   public StyleSheet getStyleSheet() {
      return styleSheet;
   }

   /**
    * The base style of the grid: the item's style sheet (none when no style sheet is set). The
    * sheet renders cells and applies its grid options through its own render/applyDisplayOptions.
    */
   public BasicStyle getBaseStyle() {
      // The final local is captured by the adapter below, so a later setStyleSheet does not change
      // an adapter already handed out.
      final StyleSheet sheet = styleSheet;
      if (sheet == null) {
         return null;
      }
      Object o = sheet;
      // A sheet that is itself a BasicStyle is returned as is; otherwise an adapter forwards
      // render and applyOptions to the sheet.
      if (o instanceof BasicStyle) {
         return (BasicStyle) o;
      }
      return new BasicStyle() {
         @Override
         public void render(Object value, GridCellRendererInfo renderer,
               GridCellBorderInfo info, Map<Long, StyleSheet> styles) {
            sheet.render(value, renderer, info, styles);
         }

         @Override
         public void applyOptions(GridDisplayOptions options) {
            sheet.applyDisplayOptions(options);
         }
      };
   }

   public EditPanel getEditPanel() {
      // Builds a new panel for this item on every call.
      return new GridPropertiesEditPanel(this);
   }

   public class LittleGridPropertiesEditPanel extends ExtJPanel
   {
   }

   /** Puts the item's style sheet, when it has one, into the map under its internal id. */
   public void collectStyleSheets(Sandbox session, Map<Long, StyleSheet> map) {
      // A later sheet with the same internal id replaces an earlier entry in the map.
      if (styleSheet != null)
         map.put(styleSheet.getInternalId(), styleSheet);
   }
}
