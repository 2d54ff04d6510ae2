/*
 * Shows a fixed list of ColoredString values as one Form each, wrapped in padded panels and
 * stacked inside a MultiFormPanel that sits in a scroll pane. The same scroll pane serves as both
 * the cell renderer and the cell editor once the cell's style is applied to it. The value and
 * focus hooks do nothing, so the cell value never changes the forms.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Grid editor to display a list of forms in a scrollable panel.
 */
public class GridFormEditor extends AbstractGridCellEditor implements GridCellRenderer {

    public MultiFormPanel formPanel;
    public JScrollPane scrollPane;

    public GridFormEditor(ArrayList<ColoredString> list) {
        formPanel = new MultiFormPanel();
        scrollPane = new JScrollPane(formPanel);

        // A null list leaves the panel empty; otherwise forms are added in list order.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                formPanel.add(new BorderPanel(new Form(list.get(i))));
            }
        }
    }

    class BorderPanel extends JPanel {
        public BorderPanel(Component component) {
            // A 2-pixel empty border on every side keeps neighbouring forms apart, and the centred
            // BorderLayout lets each form fill its panel.
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            setLayout(new BorderLayout());
            add(component, BorderLayout.CENTER);
        }
    }

    @Override
    public void setValue3(Object object) {
    }

    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object value) {
        // Renderer and editor share one scroll pane, so the last applied style is what shows; the
        // value argument is ignored.
        GridCellComponent.applyStyle(info, scrollPane);
        return scrollPane;
    }

    @Override
    public Component prepareEditor(GridCellEditorInfo info, Object value) {
        GridCellComponent.applyStyle(info, scrollPane);
        return scrollPane;
    }

    @Override
    public Object getValue3() {
        // The editor reports no value back to the grid.
        return null;
    }

    @Override
    public void focusEditor(EventObject evt, Component component, GridCellEditorInfo info) {
    }
}
