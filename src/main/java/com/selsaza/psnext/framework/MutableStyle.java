package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;

import java.util.Map;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;

/**
 * A style that can be put in a style sheet: a primitive style (a color, a font ...) or a whole style sheet.
 * The value methods belong to the primitive styles; a style sheet has no single value, so their defaults show
 * its name and have no editor.
 */
public interface MutableStyle extends Comparable {
    /** @return an independent copy of this style. */
    MutableStyle copy();


    String getName();

    /** The folder the style is listed under in the style selector. */
    default String getFolder() {
        return "";
    }

    default String getValueText() {
        return getName();
    }

    default Object getValue() {
        return getValueText();
    }

    default void setValue(Object value) {
    }

    default GridCellRenderer getRenderer() {
        return null;
    }

    default GridCellEditor getEditor(Grid grid) {
        return null;
    }

    default GridCellEditor createEditor(Grid grid) {
        return getEditor(grid);
    }

    /** A description of the style's settings. */
    default String describeStyles() {
        return getValueText();
    }

    /** The style itself, as a style of a style sheet. */
    default MutableStyle asStyle() {
        return this;
    }

    /**
     * Applies the style to a cell being rendered (target is the row object). styles maps style
     * sheet ids to the sheets standing in for them (see StyleSheet.render, StyleSheetOverrider).
     * A style that does not change how cells look keeps this default.
     */
    default void render(Object target, GridCellRendererInfo rendererInfo, GridCellBorderInfo borderInfo,
            Map<Long, StyleSheet> styles) {
    }

    /** Applies the style to a grid's display options; a style without grid-wide effect keeps this default. */
    default void applyDisplayOptions(GridDisplayOptions options) {
    }
}
