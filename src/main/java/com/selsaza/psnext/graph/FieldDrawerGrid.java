package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.CategoryFieldColumnObjectModel;
import com.selsaza.psnext.framework.ColorDrawerEditor;
import com.selsaza.psnext.framework.ColorDrawerRenderer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.SteppedLineDrawer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.spreadsheet.RowObjectListGrid;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Represents drawers in a grid table.
 */
public abstract class FieldDrawerGrid extends RowObjectListGrid {

    /**
     * Resource Bundle.
     */
    public static ResourceBundle resources = ExtResourceBundle.loadBundle("graph.FieldDrawerGrid");

    /**
     * Creates a new FieldDrawerGrid.
     *
     * @param rows the rows
     */
    public FieldDrawerGrid(List rows) {
        super(rows, true, true);
    }

    /**
     * Removes rows without a field and warns when the fields have different types.
     *
     * @return true if the validation passed
     */
    public boolean validate2() {
        super.stopEditing();
        // -1 marks that no field type has been seen yet; every later field is compared with the
        // first one's type.
        int fieldCode = -1;
        boolean typeError = false;

        Iterator iterator = super.rows.iterator();
        while (iterator.hasNext()) {
            FieldDrawer fieldDrawer = (FieldDrawer) iterator.next();
            if (fieldDrawer.getField() != null) {
                if (fieldCode == -1)
                    fieldCode = fieldDrawer.getField().getTypeCode();
                else if (fieldCode != fieldDrawer.getField().getTypeCode())
                    typeError = true;
            }
            else {
                // Rows without a field are dropped from the grid's row list during validation.
                iterator.remove();
            }
        }

        // Mixed types only produce a notice; validation still returns true.
        if (typeError) {
            MessageDialog.showNotice(this, resources, "DiffTypesMsg");
        }
        return true;
    }

    /**
     * Column object model.
     */
    static class Model implements CategoryFieldColumnObjectModel {

        /**
         * Stores field list providers.
         */
        public FieldListProvider[] providers;

        /**
         * Stores criteria.
         */
        public Criteria criteria = new GraphableFieldCriteria();

        /**
         * Create a new model.
         *
         * @param p providers
         */
        public Model(FieldListProvider[] p) {
            providers = p;
        }

        /**
         * @see CategoryFieldColumnObjectModel#getProviders(java.lang.Object)
         */
        @Override
        public FieldListProvider[] getProviders(Object o) {
            return providers;
        }

        /**
         * @see CategoryFieldColumnObjectModel#getField(java.lang.Object)
         */
        @Override
        public Field getField(Object object) {
            return ((FieldDrawer) object).getField();
        }

        /**
         * @see CategoryFieldColumnObjectModel#setField(java.lang.Object, com.selsaza.psnext.fieldengine.Field)
         */
        @Override
        public void setField(Object object, Field field) {
            ((FieldDrawer) object).setField(field);
        }

        public boolean isEditable(Object o) {
            return true;
        }

        /**
         * @see CategoryFieldColumnObjectModel#createField(java.lang.Object, com.selsaza.psnext.fieldengine.FieldListProvider)
         */
        @Override
        public ExpressionField createField(Object o, FieldListProvider fieldListProvider) {
            return null;
        }

        /**
         * @see CategoryFieldColumnObjectModel#allowsNewField(java.lang.Object)
         */
        @Override
        public boolean allowsNewField(Object o) {
            return false;
        }

        /** A drawer row always draws a field. */
        @Override
        public boolean allowsEmpty(Object o) {
            return false;
        }

        /**
         * @see CategoryFieldColumnObjectModel#getCriteria(java.lang.Object)
         */
        @Override
        public Criteria getCriteria(Object o) {
            return criteria;
        }
    }

    /**
     * A CategoryColumn represents a column of the field drawing categories.
     */
    public static class CategoryColumn extends CategoryFieldColumnObjectModel.CategoryColumn {

        /**
         * Contruct a CategoryColumn instance.
         *
         * @param providers   A FieldListProvider array to store the categories and fields of columns.
         * @param initialCategory     The initial category of the column.
         */
        public CategoryColumn(FieldListProvider[] providers, String initialCategory) {
            super(resources, "Category", initialCategory, new Model(providers));
        }

        /**
         * Returns true since the field is editable.
         */
        @Override
        public boolean isEditable(Object o) {
            return true;
        }
    }

    /**
     * field column.
     */
    public static class FieldColumn extends CategoryFieldColumnObjectModel.FieldColumn {

        /**
         * Creates a new FieldColumn instance.
         *
         * @param sandbox                The Sandbox object.
         * @param providers              The FieldListProvider array used to store the fields and categories of the column's
         *                               values.
         * @param initialField           The initial Field shown in the panel.
         */
        public FieldColumn(Sandbox sandbox, FieldListProvider[] providers, String initialField) {
            super(sandbox, resources, "Field", initialField, new Model(providers));
        }

        /**
         * Returns whether the field is editable.
         *
         * @param object the object being edited.
         * @return true if editable
         */
        @Override
        public boolean isEditable(Object object) {
            return true;
        }
    }

    /**
     * Style column renderer.
     */
    public static class StyleColumn extends RowObjectGrid.ColumnObject {

        /**
         * Store grid cell as button renderer.
         */
        public GridCellWithButtonRenderer renderer;

        /**
         * Color/Line style for the grid cell to be edit.
         */
        public GridCellWithButtonEditor editor;

        /**
         * Create a new StyleColumn instance.
         *
         * @param initialDefaultColName the initial default column name.
         */
        public StyleColumn(String initialDefaultColName) {
            super(resources, "Style", initialDefaultColName);
        }

        /**
         * @see ColumnObject#setValue(java.lang.Object,
         *      java.lang.Object)
         */
        @Override
        public boolean setValue(Object o, Object obj) {
            if (obj instanceof ColorDrawer) {
                ((FieldDrawer) o).setColorDrawer((ColorDrawer) obj);
                return true;
            }
            return false;
        }

        /**
         * @see ColumnObject#getValue(java.lang.Object)
         */
        @Override
        public Object getValue(Object o) {
            // A null row shows an empty string instead of a drawer.
            return o != null ? (Object) ((FieldDrawer) o).getColorDrawer() : "";
        }

        /**
         * @see ColumnObject#createCellRenderer(com.selsaza.psnext.spreadsheet.RowObjectGrid, int, int, java.lang.Object)
         */
        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object object) {
            // One renderer and editor are created lazily and shared by every cell of the column.
            if (renderer == null)
                renderer = new GridCellWithButtonRenderer(new ColorDrawerRenderer());

            return renderer;
        }

        /**
         * @see ColumnObject#createCellEditor(com.selsaza.psnext.spreadsheet.RowObjectGrid, int, int, java.lang.Object)
         */
        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int column, Object object) {
            if (editor == null) {
                // Black samples offered as bar styles; the color is presumably chosen later in the
                // editor.
                ColorDrawer[] barDrawers = new ColorDrawer[]{
                        new BarDrawer.Solid(Color.black, null),
                        new BarDrawer.BackHatch(Color.black, null),
                        new BarDrawer.ForeHatch(Color.black, null),
                        new BarDrawer.CrossHatch(Color.black, null),
                        new BarDrawer.HorzHatch(Color.black, null),
                        new BarDrawer.VertHatch(Color.black, null),
                        new BarDrawer.GridHatch(Color.black, null),
                        new BarDrawer.Shiny(Color.black, null),
                        new BarDrawer.SmoothShiny(Color.black, null),
                        new BarDrawer.InverseGradient(Color.black, null)
                };

                ColorDrawer[] lineDrawers = new ColorDrawer[]{
                        new SteppedLineDrawer(Color.BLACK, 0),
                        new SteppedLineDrawer(Color.BLACK, 1),
                        new SteppedLineDrawer(Color.BLACK, 2)
                };

                ColorDrawerEditor colorDrawerEditor = new ColorDrawerEditor(null, resources, "Style", barDrawers,
                        lineDrawers, false);

                colorDrawerEditor.setTitle("dlgStyle");

                editor = new GridCellWithButtonEditor(colorDrawerEditor);
                // The editor listens to its own button so a click opens the style dialog.
                editor.getButton().addActionListener(colorDrawerEditor);
            }
            return editor;
        }
    }

    /**
     * Accepts the fields that can be graphed.
     **/
    public static class GraphableFieldCriteria implements Criteria {
        @Override
        public boolean accepts(Object object) {
            if (object instanceof Field) {
                Field field = (Field) object;
                // Only fields carrying these flags are graphable, and only the type codes listed
                // below.
                if (field.hasFlags(8203)) {
                    int typeCode = field.getTypeCode();
                    return (
                            typeCode == 0 ||
                                    typeCode == 1 ||
                                    typeCode == 5 ||
                                    typeCode == 6 ||
                                    typeCode == 7 ||
                                    typeCode == 8 ||
                                    typeCode == 9 ||
                                    typeCode == 15 ||
                                    typeCode == 16 ||
                                    typeCode == 17);
                }

            }

            return false;

        }

        @Override
        public Object clone() {
            return new GraphableFieldCriteria();
        }
    }
}
