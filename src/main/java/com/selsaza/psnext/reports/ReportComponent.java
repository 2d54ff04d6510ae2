/*
 * Shows one report generator's output as a movable, resizable panel on a report design panel, and
 * keeps the generator's layout constraint in step with the panel's bounds. regenerate builds the
 * content through generator.createPanel, and paintComponent draws it through a CellRendererPane
 * inside a 12-pixel margin. updateBounds turns the layout constraint into component bounds: pixels
 * in constrained layout, percentages of the parent otherwise. placeComponentSnapped runs the other
 * way, turning requested bounds back into the constraint. The iterator provider is marked active
 * only while content is generated or painted. The format setters write into the generator's
 * FormatInfo, when there is one, and then regenerate.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class ReportComponent extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Taken from the design panel's selection, so every component built on the same panel shares
     * this list; paintBorder reads its size and its first element.
     */
    public ReportComponentList componentList;
    public ReportDesignPanel designPanel;
    /**
     * Changed through select and deselect; the border is painted only while this is true and more
     * than one component is in the selection.
     */
    public boolean selected = false;
    public boolean dirty = false;
    public MasterReport.ReportGenerator generator;
    public Field field = null;
    public String name = null;
    /**
     * Read by ReportComponentBorder.syncFormat to pick which sides of the border to draw.
     */
    public boolean drawTop = true;
    public boolean drawLeft = true;
    public boolean drawRight = true;
    public boolean drawBottom = true;
    /**
     * Set by updateBounds in percentage mode to the design panel parent's size minus BORDER_SIZE;
     * placeComponentSnapped needs it for clipping and for the percentage conversion, so
     * updateBounds must have run before a placement in that mode.
     */
    public Dimension parentSize;
    /**
     * Snapshot taken by saveBounds; mapBounds scales from it, and the move/size undo edit swaps
     * the component bounds with it.
     */
    public Rectangle savedBounds;
    /**
     * Content is drawn BORDER_TO_CONTENT_OFFSET (6) pixels in from each edge, so the component is
     * always 12 pixels wider and taller than its content.
     */
    private static final int BORDER_SIZE = 12;
    private static final int BORDER_TO_CONTENT_OFFSET = BORDER_SIZE / 2;
    public CellRendererPane rendererPane = null;
    public JPanel content = null;
    public Integer gridSize = new Integer(8);
    public FieldIteratorProvider iteratorProvider;
    /**
     * Stays false until a regenerate completes layout and bounds, so if either throws, the next
     * paint tries to generate again.
     */
    public boolean generated = false;

    public ReportComponent(ReportDesignPanel designPanel, MasterReport.ReportGenerator generator) {
        this.designPanel = designPanel;
        this.componentList = designPanel.selection;
        this.savedBounds = new Rectangle();
        // The provider is chosen in order: the design panel's own, then its sandbox's, then a new
        // one for that sandbox and its iteratorContext, and Util.getSandbox() only when the panel
        // has no sandbox.
        if (designPanel.fieldIteratorProvider != null) {
            this.iteratorProvider = designPanel.fieldIteratorProvider;
        } else {
            if (designPanel.sandbox != null) {
                if (designPanel.sandbox.iteratorProvider != null) {
                    this.iteratorProvider = designPanel.sandbox.iteratorProvider;
                } else {
                    this.iteratorProvider = new FieldIteratorProvider(designPanel.sandbox, designPanel.sandbox.iteratorContext);
                }
            } else {
                this.iteratorProvider = new FieldIteratorProvider(Util.getSandbox());
            }
        }
        this.generator = generator;
        name = generator.getTitleText(); // Refreshed again in toString
        // A font failure is reported rather than thrown, so construction still finishes.
        try {
            initFont();
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Initialization of ReportComponent failed");
        }
        rendererPane = new CellRendererPane();
        // The content panel is hosted in the renderer pane and painted from there, not added to
        // this panel.
        add(rendererPane);
        // Thickness 2 with component sync, so the drawTop, drawLeft, drawRight and drawBottom
        // flags decide which sides are drawn.
        setBorder(new ReportComponentBorder(2));
        setBackground(generator.getBackground2());
        setForeground(generator.getForeground());
        setOpaque(false);
    }

    /**
     * @return - true if the current reports is locked from editing.
     */
    public boolean isLocked() {
        return ((MasterReport) designPanel.report).locked;
    }

    /**
     * Fetch a new copy of the displayed data and regenerate the report
     * component.
     */
    public void refresh() {
        regenerate(true);
    }

    /**
     * paintComponent passes false because it paints the new content right after this call.
     */
    public void regenerate(boolean repaintNow) {
        // The undo guard is raised while the content is rebuilt so changes made during generation
        // are not recorded as user edits; it is lowered after layout and bounds, also when they
        // throw.
        ExtUndoManager.incrementGuard();

        // The previous panel is removed first so the renderer pane never holds more than the
        // latest content.
        if (content != null) {
            rendererPane.remove(content);
        }

        try {
            // The finally block clears the flag even when generation fails.
            iteratorProvider.active = true;
            generator.setOwner(getReport());
            content = generator.createPanel(iteratorProvider);
        } catch (Throwable e) {
            ErrorProcessing.report(e);
            content = new JPanel(new BorderLayout());
            content.setOpaque(true);
            content.setBackground(Color.WHITE);
            content.add(new JLabel(ReportDisplayPanel.bundle.getString("CouldNotGenerate")), BorderLayout.NORTH);
        } finally {
            iteratorProvider.active = false;
        }

        rendererPane.add(content);

        try {
            generator.layoutPanel();
            // Passing null makes updateBounds measure the real parent.
            updateBounds((Dimension) null);

            if (repaintNow) {
                repaint();
            }
        } finally {
            ExtUndoManager.decrementGuard();
        }
        generated = true;
    }

    /**
     * In constrained layout the constraint is in pixels, and the extend flags stretch it to the
     * parent edge. For example, with parent width 500, lc.x 40 and extendWidth, newWidth is 500 -
     * 12 - 40 = 448 and the bounds width is 460, ending exactly at 500.
     */
    public void updateBounds(Dimension newParentSize) {
        Rectangle lc = generator.getLayoutConstraint();
        int newWidth, newHeight;

        if (designPanel.constrainedLayout) {
            newWidth = lc.width;
            newHeight = lc.height;

            // Special cases where the size extends to the edge of the parent
            if (lc instanceof ReportLayout.ReportLayoutConstraint) {
                ReportLayout.ReportLayoutConstraint rlc = (ReportLayout.ReportLayoutConstraint) lc;
                if (rlc.extendWidth) {
                    if (newParentSize != null || getParent() != null) {
                        if (newParentSize == null) {
                            Component c = getParent();
                            // The larger of actual and preferred width is used, so a parent that
                            // has not been laid out yet (width 0) still gives a usable size.
                            int minWidth = (int) (c.getPreferredSize().getWidth());
                            int width = c.getWidth() > minWidth ? c.getWidth() : minWidth;
                            newWidth = width - BORDER_SIZE - lc.x;
                        } else {
                            newWidth = (int) (newParentSize.getWidth()) - BORDER_SIZE - lc.x;
                        }
                    }
                    // Any width of 10 or less falls back to 100. This covers a narrow parent or an
                    // lc.width that is too small when there is no parent to measure.
                    if (newWidth <= 10) {
                        newWidth = 100;
                    }
                }
                if (rlc.extendHeight) {
                    if (newParentSize != null || getParent() != null) {
                        if (newParentSize == null) {
                            Component c = getParent();
                            int minHeight = (int) (c.getPreferredSize().getHeight());
                            int height = c.getHeight() > minHeight ? c.getHeight() : minHeight;
                            newHeight = height - BORDER_SIZE - lc.y;
                        } else {
                            newHeight = (int) (newParentSize.getHeight()) - BORDER_SIZE - lc.y;
                        }
                    }
                    if (newHeight <= 10) {
                        newHeight = 100;
                    }
                }
            }

            // Negative origins are pinned to 0 before the bounds are set.
            if (lc.x < 0) {
                lc.x = 0;
            }
            if (lc.y < 0) {
                lc.y = 0;
            }
            // The constraint holds the content size, so the border margin is added back here.
            setBounds(lc.x, lc.y, newWidth + BORDER_SIZE, newHeight + BORDER_SIZE);
        } else {
            // Bounds are stored as percentages of the parent size
            parentSize = designPanel.getParent().getSize();
            parentSize.width -= BORDER_SIZE;
            parentSize.height -= BORDER_SIZE;

            // Example: a parent of 812x612 gives parentSize 800x600, and lc (10, 20, 50, 25) gives
            // bounds at (80, 120) with size 412x162. Integer division truncates.
            newWidth = lc.width * parentSize.width / 100;
            newHeight = lc.height * parentSize.height / 100;
            setBounds(lc.x * parentSize.width / 100, lc.y * parentSize.height / 100, newWidth + BORDER_SIZE, newHeight + BORDER_SIZE);
        }

        // Keeps the content's bounds the same as this component's after each change.
        if (content != null) {
            content.setBounds(getBounds());
        }
    }

    private void initFont() throws Exception {
        setFont(new Font("Monospaced", Font.BOLD | Font.ITALIC, 14));
    }

    /** The sandbox of the design panel the component is on. */
    public Sandbox getSandbox() {
        return designPanel == null ? null : designPanel.sandbox;
    }

    public MasterReport.ReportGenerator getGenerator() {
        return generator;
    }

    public MasterReport getReport() {
        if (designPanel != null) {
            return designPanel.getReport();
        }
        return null;
    }

    public void saveBounds() {
        savedBounds = getBounds();
    }

    public String toString() {
        // The name is re-read from the generator on every call; a field's text takes precedence,
        // and the empty string is returned when neither is set.
        name = generator.getTitleText();
        if (field != null) {
            return field.toString();
        }
        if (name != null) {
            return name;
        }
        return "";
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        try {
            iteratorProvider.active = true;
            // Content is generated lazily on the first paint. regenerate's finally clears the
            // active flag, so it is set again before painting.
            if (!generated) {
                regenerate(false);
                iteratorProvider.active = true;
            }
            // The content is painted into the area inset 6 pixels on each side; the final true
            // asks the renderer pane to validate the content before painting.
            rendererPane.paintComponent(g, content, this, BORDER_TO_CONTENT_OFFSET, BORDER_TO_CONTENT_OFFSET, getWidth() - BORDER_SIZE, getHeight() - BORDER_SIZE, true);
        } finally {
            iteratorProvider.active = false;
        }
    }

    public void paintBorder(Graphics g) {
        Border b = getBorder();

        if (b != null) {
            // The first element of the selection list gets a black border and the others light
            // gray; a border of another type is painted without a colour change.
            if (selected && this.componentList.size() > 1) {
                if (b instanceof ReportComponentBorder) {
                    Color color = Color.LIGHT_GRAY;
                    if (this == this.componentList.firstElement()) {
                        color = Color.black;
                    }
                    ((ReportComponentBorder) b).setColor(color);
                }
                // Drawn from offset 5, one pixel outside the content inset. For a component 112
                // wide, the border spans x 5 to 106 with width 102.
                b.paintBorder(this, g, BORDER_TO_CONTENT_OFFSET - 1, BORDER_TO_CONTENT_OFFSET - 1, getWidth() - (BORDER_TO_CONTENT_OFFSET - 1) * 2, getHeight() - (BORDER_TO_CONTENT_OFFSET - 1) * 2);
            }
        }
    }

    /**
     * Scales savedBounds, not the current bounds, from oldBounds to newBounds, so saveBounds must
     * be called before the resize starts. Example: saved (106,106,112,62), old (100,100,200,100),
     * new (100,100,400,200) gives scale 2. The content corner (112,112) becomes (124,124), so the
     * outer corner is (118,118) and the size is 212x112, which is then snapped.
     */
    public boolean mapBounds(Rectangle oldBounds, Rectangle newBounds) {
        double scaleX = (double) newBounds.width / (double) oldBounds.width;
        double scaleY = (double) newBounds.height / (double) oldBounds.height;

        Rectangle oldRect = savedBounds;
        Point p = new Point(oldRect.getLocation());
        p.translate(BORDER_TO_CONTENT_OFFSET, BORDER_TO_CONTENT_OFFSET);
        p.translate(-oldBounds.x, -oldBounds.y);
        p.x = (int) (scaleX * p.x + 0.5);
        p.y = (int) (scaleY * p.y + 0.5);
        p.translate(newBounds.x, newBounds.y);
        p.translate(-BORDER_TO_CONTENT_OFFSET, -BORDER_TO_CONTENT_OFFSET);
        int width = (int) ((oldRect.getWidth() - BORDER_SIZE) * scaleX + 0.5) + BORDER_SIZE;
        int height = (int) ((oldRect.getHeight() - BORDER_SIZE) * scaleY + 0.5) + BORDER_SIZE;
        return placeComponentSnapped(p.x, p.y, width, height, true, true);
    }

    /**
     * Unsnapped placement; bounds are in outer component coordinates.
     */
    public boolean placeComponent(int x, int y, int width, int height) {
        return placeComponentSnapped(x, y, width, height, false, false);
    }

    /**
     * Takes outer bounds and works in content coordinates (inset 6, size minus 12). It optionally
     * snaps, applies the extend cases, writes the layout constraint, then sets the outer bounds.
     * It always returns true.
     */
    public boolean placeComponentSnapped(int x, int y, int width, int height, boolean snapToGrid, boolean retainWidth) {
        int g;
        Rectangle oldRect = getBounds();
        boolean moveX, moveY, changeHeight, changeWidth;

        // Save what we were trying to change
        moveX = (x != oldRect.x);
        moveY = (y != oldRect.y);
        changeHeight = (height != oldRect.height);
        changeWidth = (width != oldRect.width);

        // These are now the coordinates of the content
        x += BORDER_TO_CONTENT_OFFSET;
        y += BORDER_TO_CONTENT_OFFSET;
        width -= BORDER_SIZE;
        height -= BORDER_SIZE;

        // Snapping divides by g, so it needs a grid size of at least 1.
        g = (int) designPanel.gridSize;

        // Snapping needs both the design panel setting and the caller's request.
        if (designPanel.snapToGrid && snapToGrid) {

            // Set a valid x & y based on translated content
            if (x >= BORDER_TO_CONTENT_OFFSET) {
                // This gives back the outer origin. A negative outer origin is pinned to 0; with
                // retainWidth the size grows to x + width so the far edge stays put. For example,
                // content x 2 and width 100 gives x 0 and width 102.
                x -= BORDER_TO_CONTENT_OFFSET;
            } else {
                if (retainWidth) {
                    width = x + width;
                }
                x = 0;
            }

            if (y >= BORDER_TO_CONTENT_OFFSET) {
                y -= BORDER_TO_CONTENT_OFFSET;
            } else {
                if (retainWidth) {
                    height = y + height;
                }
                y = 0;
            }

            // The most trouble to figure out here is the end points - where they will be by rounding, and how that will change the width.

            if (!designPanel.constrainedLayout) {
                if (parentSize != null) {
                    if (x + width > parentSize.width) {
                        width = parentSize.width - x;
                        if (width < designPanel.gridSize) {
                            width = (int) (2 * designPanel.gridSize);
                            x = parentSize.width - width;
                        }
                    }
                    if (y + height > parentSize.height) {
                        height = parentSize.height - y;
                        if (height < designPanel.gridSize) {
                            height = (int) (2 * designPanel.gridSize);
                            y = parentSize.height - height;
                        }
                    }
                }
            }

            // Go into the realm of rounded points
            int rx = x + width;
            int ry = y + height;

            // Snap to closest grid line
            if (moveX) {
                // Rounds to the nearest grid line with ties going down: with g 8, x 13 becomes 16
                // and x 12 becomes 8.
                x = ((x + (g - 1) / 2) / g) * g;
            }
            if (moveY) {
                y = ((y + (g - 1) / 2) / g) * g;
            }

            // These are a bit tricky. We don't want to move the x or y, but we want
            // to move the corners - either keeping them together or one or the other
            // moving along with x or y changes. And no matter what, if they are within
            // a grid unit of the parent border, we just cap them there.
            if (parentSize != null && parentSize.width - rx < g) {
                rx = parentSize.width;
            } else {
                // Without retainWidth the edge follows the snapped origin, which keeps the width.
                // With retainWidth the edge is rounded only for a pure right-edge resize and
                // otherwise stays where it was.
                if (retainWidth && !moveX && changeWidth) {
                    rx = ((rx + (g - 1) / 2) / g) * g;
                } else {
                    if (!retainWidth) {
                        rx = x + width;
                    }
                }
            }
            if (parentSize != null && parentSize.height - ry < g) {
                ry = parentSize.height;
            } else {
                if (retainWidth && !moveY && changeHeight) {
                    ry = ((ry + (g - 1) / 2) / g) * g;
                } else {
                    if (!retainWidth) {
                        ry = y + height;
                    }
                }
            }

            // Each size is at least one grid unit; adding the offset returns to content
            // coordinates for the checks below.
            width = Math.max(g, rx - x);
            height = Math.max(g, ry - y);
            x += BORDER_TO_CONTENT_OFFSET;
            y += BORDER_TO_CONTENT_OFFSET;
        }

        // Fix up special cases
        if (designPanel.constrainedLayout && generator.getLayoutConstraint().extendWidth) {
            // With extendWidth the content reaches the parent width minus 6, and x is pulled back
            // so at least 12 pixels remain: with parent width 500 and x 200, the width is 294.
            Component c = getParent();
            if (c != null) {
                int cw = c.getWidth() - BORDER_TO_CONTENT_OFFSET;
                if (cw - x < BORDER_SIZE) {
                    x = cw - BORDER_SIZE;
                }
                width = cw - x;
            }
        } else {
            if (width < BORDER_SIZE) {
                width = BORDER_SIZE;
            }
        }

        if (designPanel.constrainedLayout && generator.getLayoutConstraint().extendHeight) {
            Component c = getParent();
            if (c != null) {
                int h = c.getHeight() - BORDER_TO_CONTENT_OFFSET;
                if (h - y < BORDER_SIZE) {
                    y = h - BORDER_SIZE;
                }
                height = h - y;
            }
        } else {
            if (width < BORDER_SIZE) {
                width = BORDER_SIZE;
            }
        }
        // Content height never falls below BORDER_SIZE.
        if (height < BORDER_SIZE) {
            height = BORDER_SIZE;
        }

        // Convert these corner coordinates back to the actual components;

        x -= BORDER_TO_CONTENT_OFFSET;
        y -= BORDER_TO_CONTENT_OFFSET;

        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        // In constrained layout the content origin and size are stored in pixels as they are.
        if (designPanel.constrainedLayout) {
            generator.getLayoutConstraint().editBounds(x, y, width, height);
        } else {
            // scale the bounds into percentages of the parent size
            int pw = parentSize.width;
            int ph = parentSize.height;

            // Check yet again to be sure we can not run off the parent edge
            if (x + width > pw) {
                x = pw - width;
            }
            if (y + height > ph) {
                y = ph - height;
            }
            // Each edge is converted before subtracting, so the stored size matches the truncated
            // edges: with pw 800, x 80 and width 400, the stored x is 10 and the width 50.
            int x1 = x * 100 / pw;
            int y1 = y * 100 / ph;
            int x2 = (x + width) * 100 / pw;
            int y2 = (y + height) * 100 / ph;
            generator.getLayoutConstraint().editBounds(x1, y1, x2 - x1, y2 - y1);
        }

        // The outer size gets the border margin back.
        setLocation(x, y);
        setSize(width + BORDER_SIZE, height + BORDER_SIZE);
        return true;
    }

    /**
     * Repaints only when the state actually changes; deselect does the same.
     */
    public void select() {
        if (!selected) {
            selected = true;
            repaint();
        }
    }

    public void deselect() {
        if (selected) {
            selected = false;
            repaint();
        }
    }

    public void moveToX(int x) {
        // This and the other align, move and size helpers keep every other dimension and place
        // without snapping. For example, alignCenterX(200) with width 101 puts x at 150.
        placeComponent(x, getY(), getWidth(), getHeight());
    }

    public void alignRight(int right) {
        placeComponent(right - getWidth(), getY(), getWidth(), getHeight());
    }

    public void alignCenterX(int center) {
        placeComponent(center - getWidth() / 2, getY(), getWidth(), getHeight());
    }

    public void moveToY(int y) {
        placeComponent(getX(), y, getWidth(), getHeight());
    }

    public void alignBottom(int bottom) {
        placeComponent(getX(), bottom - getHeight(), getWidth(), getHeight());
    }

    public void alignCenterY(int center) {
        placeComponent(getX(), center - getHeight() / 2, getWidth(), getHeight());
    }

    public void changeWidth(int width) {
        placeComponent(getX(), getY(), width, getHeight());
    }

    public void changeHeight(int height) {
        placeComponent(getX(), getY(), getWidth(), height);
    }

    public void changeSize(int width, int height) {
        placeComponent(getX(), getY(), width, height);
    }

    /**
     * One shared instance, returned whenever a generator has no format, so the getters below never
     * see null.
     */
    public static final FormatInfo defaultFormat = new FormatInfo();

    public FormatInfo getFormat() {
        FormatInfo format = generator.getFormat();
        if (format == null) {
            return defaultFormat;
        }
        return format;
    }

    /**
     * Returns null when the format sets no font, leaving the choice to the caller.
     */
    public Font getFormatFont() {
        FormatInfo format = getFormat();
        if (format.fontSet) {
            return format.font;
        }
        return null;
    }

    public void setBold(boolean isBold) {
        FormatInfo format = generator.getFormat();
        if (format != null) {
            format.setBold(isBold);
            setFont(format.font);
        }
        // setBold and setItalic regenerate even without a format; setUnderline regenerates only
        // when there is one.
        refresh();
    }

    public void setItalic(boolean isItalic) {
        FormatInfo format = generator.getFormat();
        if (format != null) {
            format.setItalic(isItalic);
            setFont(format.font);
        }
        refresh();
    }

    public void setUnderline(boolean isUnderline) {
        FormatInfo format = generator.getFormat();
        if (format != null) {
            format.setUnderlined(isUnderline);
            setFont(format.font);
            refresh();
        }
    }

    public void setFontSize(int size) {
        FormatInfo format = generator.getFormat();
        if (format != null) {
            // Skips the regeneration when both the stored size and the current font already match.
            if (format.fontSize != size || getFont().getSize() != size) {
                format.setFontSize(size);
                setFont(format.font);
                refresh();
            }
        }
    }

    public void setFontName(String fontName) {
        FormatInfo format = generator.getFormat();
        if (format != null) {
            if (!format.fontName.equals(fontName) || !getFont().getFontName().equals(fontName)) {
                format.setFontName(fontName);
                setFont(format.font);
                refresh();
            }
        }
    }

    public void setForegroundColor(Color color) {
        FormatInfo format = generator.getFormat();
        if (format != null) {
            // Marks the colours as explicitly set; the component colour changes even when the
            // generator has no format.
            format.colorsSet = true;
            format.foreground = color;
        }
        setForeground(color);
        refresh();
    }

    public void setBackgroundColor(Color color) {
        FormatInfo format = generator.getFormat();
        if (format != null) {
            format.colorsSet = true;
            format.background = color;
        }
        setBackground(color);
        refresh();
    }

    public boolean isOutlined() {
        return getFormat().borderVisible;
    }

    public boolean isItalic() {
        return getFormat().italic;
    }

    public boolean isUnderlined() {
        return getFormat().underlined;
    }

    public Color getForegroundColor() {
        Color color = getFormat().foreground;
        return color;
    }

    public Color getBackgroundColor() {
        Color color = getFormat().background;
        return color;
    }

    /**
     * Records an edit only while the active manager has a sequence open. The edit keeps the
     * rectangle from the last saveBounds, so call saveBounds before the move and this after it.
     */
    public void addMoveSizeUndo() {
        if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
            UndoComponentMoveSize undo = new UndoComponentMoveSize("ReportComponent Move/Size edit");
            ExtUndoManager.getActiveManager().addUndo(undo);
        }
    }

    /**
     * The edit's savedBounds field hides the component's field of the same name inside this class.
     */
    class UndoComponentMoveSize extends ExtUndo {

        public UndoComponentMoveSize(String msg) {
            super(msg);
            savedBounds = ReportComponent.this.savedBounds;
        }

        /**
         * The component takes the stored bounds, and the stored rectangle is overwritten in place
         * with the bounds it replaced, so each undo or redo swaps them back again. The component's
         * own savedBounds changes as well while it still refers to the same rectangle.
         */
        private void swapBounds() {
            Rectangle oldBounds = getBounds();
            setBounds(savedBounds);
            savedBounds.setBounds(oldBounds);
            componentList.clearComponents();
        }

        @Override
        public void undo() {
            super.undo();
            swapBounds();
        }

        @Override
        public void redo() {
            super.redo();
            swapBounds();
        }

        public Rectangle savedBounds;
    }
}
