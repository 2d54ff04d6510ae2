/*
 * Holds the settings of one shape drawn in a report (outline type, background with optional
 * gradient, edge and shadow width and colour) and turns them into a painted panel or an editing
 * form. The inner edit panel reads these fields to set up its widgets, and validateInput writes
 * the widget values back into the same fields. createPanel builds a generated panel together with
 * a PolygonPanel stored in polygon; the panel's inset, paint and mouse methods all work through
 * that polygon, so it has to exist before the panel is laid out or painted. writeExternal and
 * readExternal keep the fields in one fixed order behind a leading version number.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.NodeBorderStyle;
import com.selsaza.psnext.projectplanner.NodeStyleEditPanel;
import com.selsaza.psnext.util.ColorUpdatePanel;
import com.selsaza.psnext.util.ExtBackgroundColor;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJSpinner;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PolygonPanel;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WFNodeShapeStyle;
import com.selsaza.psnext.workflow.WFStateFigAttrPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class ReportShapeObject extends ReportUIObject.AbstractSubObject {
    /**
     * Supplies the localised texts for the shape's name, the gradient choices and the form labels.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("reports.ReportShapeObject");

    private static final long serialVersionUID = 2280229850663889890L;

    /**
     * Index into the 14 outline parameter sets from WFNodeShapeStyle.getPolygonParameters; it is
     * also used directly as the selected index of the shape combo box.
     */
    public int shapeType = 6;
    /**
     * Its direction value is -1 for a plain fill; any other value makes the polygon fill with a
     * gradient paint.
     */
    public ExtBackgroundColor background = new ExtBackgroundColor(Color.WHITE);
    public Color foreground = Color.black;
    public Color edgeColor = Color.black;
    public Color shadowColor = Color.black;
    /**
     * Border style index handed to NodeBorderStyle.createBorder; the edge combo offers 0 to 3, and
     * -1 stands for its blank first entry.
     */
    public int edgeWidth = 3;
    /**
     * Offset of the drop shadow in pixels; 0 draws no shadow, and the form limits it to 0 to 20.
     */
    public int shadowWidth = 0;

    /**
     * Rebuilt on each createPanel call and not serialized, so it is null until a panel has been
     * created.
     */
    public transient PolygonPanel polygon;
    /**
     * Holds the edit panel most recently returned by createEditPanel.
     */
    public ReportShapeObjectEditPanel editPanel;

    public ReportShapeObject() {
    }

    @Override
    public String toString() {
        return resourceBundle.getString("Shape");
    }

    /**
     * Copies the shape's settings; the background gets its own ExtBackgroundColor so that editing
     * the copy leaves the source's background unchanged.
     */
    public ReportShapeObject(ReportShapeObject other) {
        shapeType = other.shapeType;
        background = new ExtBackgroundColor(other.background);
        edgeWidth = other.edgeWidth;
        edgeColor = other.edgeColor;
        shadowColor = other.shadowColor;
        shadowWidth = other.shadowWidth;
    }

    @Override
    public ReportUIObject.SubObject copy() {
        return new ReportShapeObject(this);
    }

    /**
     * Edit panel class
     */
    class ReportShapeObjectEditPanel extends ReportUIObject.ReportSubObjectEditPanel {
        private PopupMenuComboBox shapeCombo;
        private PopupMenuComboBox edgeCombo;
        private ColorUpdatePanel backgroundPanel;
        private ColorUpdatePanel edgePanel;
        private ColorUpdatePanel shadowPanel;
        private ColorUpdatePanel gradientPanel;

        public JSpinner shadowSpinner;
        public ExtJComboBox gradientCombo;

        /**
         * The combos are created before buildGUI because buildGUI fills their models and attaches
         * the listener to them.
         */
        public ReportShapeObjectEditPanel() {
            super(new ExtGridBagLayout());

            shapeCombo = new PopupMenuComboBox();
            edgeCombo = new PopupMenuComboBox();

            gradientCombo = new ExtJComboBox( new String[]{
                    resourceBundle.getString("None"),
                    resourceBundle.getString("Horizontal"),
                    resourceBundle.getString("Vertical"),
                    resourceBundle.getString("Diagonal")
            });

            buildGUI();
        }

        /**
         * Build GUI.
         */
        private void buildGUI() {
            int row = 0;

            // set border
            setBorder(BorderFactory.createTitledBorder(null, "", TitledBorder.CENTER, TitledBorder.TOP));

            // ////////////////////////////////////////////////////
            // Shape and color
            // ////////////////////////////////////////////////////
            Vector vect = new Vector();

            // One entry per outline parameter set, 0 to 13, so a combo index equals a shapeType
            // value.
            for (int i = 0; i < 14; i++) {
                vect.addElement(WFNodeShapeStyle.getPolygonParameters(i));
            }

            shapeCombo.setModel(new DefaultComboBoxModel(vect));
            shapeCombo.setRenderer(new WFStateFigAttrPanel.WFShapeRenderer());
            shapeCombo.setSelectedIndex(shapeType);
            shapeCombo.addActionListener(listener);

            // Edge thickness
            vect = new Vector();
            // The blank first entry moves every border style up by one: edge width w sits at index
            // w + 1, so the default width 3 selects index 4 and the blank entry maps back to -1.
            vect.add("");

            for (int i = 0; i < 4; i++)
                vect.addElement(NodeBorderStyle.createBorder(Color.BLACK, i));

            edgeCombo.setModel(new DefaultComboBoxModel(vect));
            edgeCombo.setRenderer(new NodeStyleEditPanel.BorderRenderer());
            edgeCombo.setSelectedIndex(edgeWidth + 1);
            edgeCombo.addActionListener(listener);

            // Gradient
            gradientCombo.setSelectedIndex(background.direction + 1);
            gradientCombo.addActionListener(listener);

            JLabel lblFigure = new ExtJLabel(resourceBundle, "Figure_");
            add(lblFigure, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
            shapeCombo.setName("cbShape");
            lblFigure.setLabelFor(shapeCombo);
            add(shapeCombo, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 7, 5, 0), 0, 0));
            backgroundPanel = new ColorUpdatePanel(background.startColor, listener);
            add(backgroundPanel, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 30, 0));
            row++;

            JLabel lblGradient = new ExtJLabel(resourceBundle, "Gradient_");
            add(lblGradient, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
            gradientCombo.setName("cbGradient");
            lblGradient.setLabelFor(gradientCombo);
            add(gradientCombo, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 7, 5, 0), 0, 0));
            gradientPanel = new ColorUpdatePanel(background.getEndColor(), listener);
            add(gradientPanel, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 30, 0));
            row++;

            JLabel lblEdge = new ExtJLabel(resourceBundle, "Edge_");
            add(lblEdge, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 6, 5, 0), 0, 0));
            edgeCombo.setName("cbEdge");
            lblEdge.setLabelFor(edgeCombo);
            add(edgeCombo, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 7, 5, 0), 0, 0));
            edgePanel = new ColorUpdatePanel(edgeColor, listener);
            add(edgePanel, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
            row++;

            JLabel lblShadow = new ExtJLabel(resourceBundle, "Shadow_");
            add(lblShadow, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 6, 5, 0), 0, 0));
            // Starts at the current shadow width and allows 0 to 20 in steps of 1.
            SpinnerNumberModel model = new SpinnerNumberModel(shadowWidth, 0, 20, 1);

            shadowSpinner = new ExtJSpinner(model);
            shadowSpinner.setName("spShadow");
            lblShadow.setLabelFor(shadowSpinner);
            shadowSpinner.addChangeListener(listener);
            add(shadowSpinner, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 7, 5, 0), 20, 0));
            shadowPanel = new ColorUpdatePanel(shadowColor, listener);
            add(shadowPanel, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 20, 0));
            row++;

            // Last panel to fill everything
            add(new JLabel(""), new GridBagConstraints(99, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));

        }

        @Override
        public ReportUIObject.SubObject getSubObject() {
            return ReportShapeObject.this;
        }

        @Override
        public boolean validateInput() {

            Object value;

            background.startColor = backgroundPanel.getColor();

            background.direction = gradientCombo.getSelectedIndex() - 1;
            background.endColor = gradientPanel.getColor();

            edgeColor = edgePanel.getColor();
            shadowColor = shadowPanel.getColor();

            shapeType = shapeCombo.getSelectedIndex();

            edgeWidth = edgeCombo.getSelectedIndex() - 1;

            value = shadowSpinner.getValue();

            // A non-numeric spinner value leaves the previous shadow width unchanged.
            if (value instanceof Number)
                shadowWidth = ((Number) value).intValue();

            return true;
        }
    }

    @Override
    public ReportUIObject.ReportSubObjectEditPanel createEditPanel(Sandbox sandbox, int level) {
        return editPanel = new ReportShapeObjectEditPanel();
    }

    @Override
    public ReportUIObject.ReportSubObjectGeneratedPanel createPanel(FieldIteratorProvider context) {
        panel = new ReportUIObject.ReportSubObjectGeneratedPanel(context) {
            @Override
            public Insets getContentInsets() {
                // Sizes the polygon to the panel before asking for insets, so the content insets
                // follow the outline at the panel's current size.
                polygon.setSize(getWidth(), getPaintedHeight());
                Insets insets = polygon.getInsets(getInsets());
                return insets;
            }

            @Override
            public void paintComponent(Graphics pGraphics) {
                // Draws on a copy of the graphics context so rendering hints and paint changes do
                // not reach the caller; the copy is disposed in the finally block.
                Graphics2D graphics2 = (Graphics2D) pGraphics.create();

                try {
                    Util.setRenderingQuality(graphics2, true);

                    boolean bOpaque = isOpaque();
                    // make sure panel is transparent
                    setOpaque(false);

                    int w = getWidth();
                    int h = getPaintedHeight();

                    // Clamps the painted shadow to a fifth of the painted height, leaving the
                    // shape's own setting as it is; with h = 50 a shadow of 20 is painted as 10.
                    int shadowWidth = ReportShapeObject.this.shadowWidth;
                    if (shadowWidth > 0.2 * h) shadowWidth = (int) (0.2 * h);
                    // Shrinking the polygon by the shadow width leaves room for the offset shadow
                    // inside the panel: w = 100, h = 50 and a clamped shadow of 10 give a 90 by 40
                    // outline.
                    Dimension dim = new Dimension(w - shadowWidth, h - shadowWidth);
                    polygon.setSize(dim);

                    if (shadowWidth > 0) {
                        // A missing shadow colour is replaced with black in the shape's own field;
                        // the painted copy gets alpha 200 so what lies behind shows through
                        // faintly.
                        if(shadowColor == null) shadowColor = Color.black;
                        Color shadowColor2 = new Color(shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue(), 200);
                        graphics2.setColor(shadowColor2);
                        Shape shape = polygon.createShape(0, shadowWidth, shadowWidth);
                        graphics2.fill(shape);
                    }
                    
                    // Painted after the shadow so the outline covers it.
                    polygon.paintShaped(graphics2, 0, 0, 0);
                    polygon.setLocation(0, 0);
                    setOpaque(bOpaque);

                    Util.resetRenderingQuality(pGraphics, true);
                } finally {
                    graphics2.dispose();
                }
            }

            // make sure cursor changes appropriately
            @Override
            public void mouseMoved(MouseEvent e) {
                if (hasCommands()) {
                    Shape shape;

                    // Uses the shape's stored shadow width, not the clamped one from painting; the
                    // hand cursor appears when no shape can be built or the pointer lies inside
                    // it.
                    if ((shape = polygon.createShape(0, shadowWidth, shadowWidth)) == null || shape.contains(e.getPoint()))
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }
        }; // end of panel definition

        polygon = new PolygonPanel(WFNodeShapeStyle.getPolygonParameters(shapeType)) {
            @Override
            public void applyBackground(Graphics2D g2d) {
                // Direction -1 means no gradient, so the polygon's normal background applies; any
                // other direction uses the gradient paint over the polygon's bounds.
                if (background.direction != -1)
                    g2d.setPaint(background.createPaint(getBounds()));
                else
                    super.applyBackground(g2d);
            }
        }; // end of polygon definition

        polygon.setBackground(background.startColor);
        polygon.setForeground(foreground);
        polygon.setBorder(NodeBorderStyle.createBorder(edgeColor, edgeWidth));

        return panel;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Format version 1; readExternal reads the fields back in exactly this order.
        out.writeInt(1);
        out.writeObject(background);
        out.writeObject(edgeColor);
        out.writeObject(shadowColor);

        out.writeInt(shapeType);

        out.writeInt(edgeWidth);
        out.writeInt(shadowWidth);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();

        Object bg = in.readObject();

        // A bare Color is wrapped as a plain background; in a version 0 stream an
        // ExtBackgroundColor is copied through its copy constructor, and from version 1 on it is
        // used as read.
        if (bg instanceof Color)
            background = new ExtBackgroundColor((Color) bg);
        else if (version < 1)
            background = new ExtBackgroundColor((ExtBackgroundColor) bg);
        else
            background = (ExtBackgroundColor) bg;

        edgeColor = (Color) in.readObject();
        shadowColor = (Color) in.readObject();

        shapeType = in.readInt();

        edgeWidth = in.readInt();
        shadowWidth = in.readInt();
    }
}
