/*
 * Builds a Swing panel with a toolbar above a WorkFlowNetworkView that draws the states of one
 * workflow. The constructor stores the workflow, sandbox, optional parent panel and read-only
 * flag, creates the network view, routes the button events to actionPerformed, installs the
 * toolbar actions, and then lays everything out in initComponents. Without a parent the panel runs
 * in compact mode and shows only the zoom and arrange buttons. Deleting states goes through
 * deleteSelectedStates, which checks isInUse and may open the history dialog. Four style toggle
 * buttons hold node styles; the selected one feeds applySelectedStyle and getSelectedStyle.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.GlobalUserOptions;
import com.selsaza.psnext.framework.PersistentTypeLists;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.nodechart.NodeGrid;
import com.selsaza.psnext.projectplanner.NetworkView;
import com.selsaza.psnext.projectplanner.NodeBorderStyle;
import com.selsaza.psnext.projectplanner.NodeColorStyle;
import com.selsaza.psnext.projectplanner.NodeShapeStyle;
import com.selsaza.psnext.setup.WFStateHistoryDlg;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtTitledBorder;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PolygonPanel;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;

/**
 *  WorkFlow state node drawing panel
 */
public class WFDrawPanel extends JPanel implements ActionListener, ExtActionDelegator {
    /**
     * Shared by the panel, its zoom actions and its message dialogs for tooltips, accelerators and
     * message text.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("workflow.WFDrawPanel");

    /**
     *  Workflow data
     */
    public WorkFlowItem workFlow;

    /**
     *  State definition panel -- This is the parent panel, which may be null.
     */
    public WFStateDefPanel stateDefPanel;

    /**
     *  Active Sandbox
     */
    public Sandbox sandbox;

    // UI

    private ExtJToolBar toolBar = new ExtJToolBar();
    private ExtJButton insertButton = new ExtJButton();
    private ExtJButton deleteButton = new ExtJButton();
    private ExtJButton zoomInButton = new ExtJButton();
    private ExtJButton zoomOutButton = new ExtJButton();
    private ExtJButton autoArrangeButton = new ExtJButton();
    private ExtJButton historyButton = new ExtJButton();
    private ExtJButton backgroundColorButton = new ExtJButton();
    private JPanel buttonPanel = new JPanel();
    private WFStyleButton styleButton1 = new WFStyleButton();
    private WFStyleButton styleButton2 = new WFStyleButton();
    private WFStyleButton styleButton3 = new WFStyleButton();
    private WFStyleButton styleButton4 = new WFStyleButton();
    /**
     * Set to the second style button only in full mode; in compact mode it stays null, so
     * hasSelectedStyle returns false and getSelectedStyle falls back to a fresh default style.
     */
    private WFStyleButton selectedStyleButton;
    /**
     * Filled only in full mode, in button order, so index i lines up with the i-th stored global
     * node style and with the entries of getStyles.
     */
    private List styleButtons = new ArrayList();

    private ExtJButton extraButton = new ExtJButton();

    public WorkFlowNetworkView networkView;

    private boolean compactMode = false;
    private boolean readOnly = true;

    /**
     *  Constructor for the WFDrawPanel object
     */
    public WFDrawPanel(Sandbox sandbox, WorkFlowItem workFlowItem, WFStateDefPanel parent, boolean readOnly) {
        super();
        this.workFlow = workFlowItem;
        this.stateDefPanel = parent;
        this.sandbox = sandbox;
        this.readOnly = readOnly;
        // Created before the zoom actions because their constructors bind keys on this view's
        // grid.
        this.networkView = new WorkFlowNetworkView(sandbox, workFlowItem, this, parent, readOnly);

        // if we weren't given a parent, go into compact mode
        if (parent == null) {
            // Compact mode also skips the double-click listener, whose handler calls methods on
            // stateDefPanel.
            compactMode = true;
        }

        // register listeners to handle the various buttons on this panel
        insertButton.addActionListener(this);
        deleteButton.addActionListener(this);
        zoomInButton.addActionListener(this);
        zoomOutButton.addActionListener(this);
        autoArrangeButton.addActionListener(this);
        historyButton.addActionListener(this);
        extraButton.addActionListener(this);
        backgroundColorButton.addActionListener(this);
        styleButton1.addActionListener(this);
        styleButton2.addActionListener(this);
        styleButton3.addActionListener(this);
        styleButton4.addActionListener(this);

        styleButton1.bindResource(resourceBundle, "Style_tip");
        styleButton2.bindResource(resourceBundle, "Style_tip");
        styleButton3.bindResource(resourceBundle, "Style_tip");
        styleButton4.bindResource(resourceBundle, "Style_tip");

        styleButton1.setOutlined(true);
        styleButton2.setOutlined(true);
        styleButton3.setOutlined(true);
        styleButton4.setOutlined(true);

        ExtAction insertAction = new ExtAction(resourceBundle, "", "Insert_tip", ImageUtil.getIcon("insertbefore.png"));
        insertAction.setResourceKey("InsertBefore");
        insertAction.setPrimaryText("tbactionInsertWorkflowState");
        insertButton.installAction(insertAction);

        ExtAction deleteAction = new ExtAction(resourceBundle, "", "Delete_tip", ImageUtil.getIcon("delete.png"));
        deleteAction.setResourceKey("Delete");
        deleteAction.setPrimaryText("tbactionDeleteWorkflowState");
        deleteButton.installAction(deleteAction);

        ZoomInAction zoomInAction = new ZoomInAction(networkView.getGrid());
        zoomInButton.installAction(zoomInAction);

        ZoomOutAction zoomOutAction = new ZoomOutAction(networkView.getGrid());
        zoomOutButton.installAction(zoomOutAction);

        ExtAction autoArrangeAction = new ExtAction(resourceBundle, "", "AutoArrange_tip", ImageUtil.getIcon("rearrangenodes.png"));
        autoArrangeAction.setResourceKey("AutoArrange");
        autoArrangeAction.setPrimaryText("tbactionWorkflowAutoArrange");
        autoArrangeButton.installAction(autoArrangeAction);

        ExtAction historyAction = new ExtAction(resourceBundle, "", "History_tip", ImageUtil.getIcon("addsuccessor.png"));
        historyAction.setResourceKey("ViewDeletedStateHistory");
        historyAction.setPrimaryText("tbactionWorkflowViewDeletedStateHistory");
        historyButton.installAction(historyAction);

        ExtAction backgroundAction = new ExtAction(resourceBundle, "", "BackgroundColor_tip", ImageUtil.getIcon("bgcolor.png"));
        backgroundAction.setResourceKey("BackgroundColor");
        backgroundAction.setPrimaryText(null);
        backgroundColorButton.installAction(backgroundAction);

        // In read only mode, all buttons are disabled
        insertButton.setEnabled(!readOnly);
        deleteButton.setEnabled(!readOnly);
        zoomInButton.setEnabled(!readOnly);
        zoomOutButton.setEnabled(!readOnly);
        autoArrangeButton.setEnabled(!readOnly);
        historyButton.setEnabled(!readOnly);
        extraButton.setEnabled(!readOnly);
        backgroundColorButton.setEnabled(!readOnly);
        styleButton1.setEnabled(!readOnly);
        styleButton2.setEnabled(!readOnly);
        styleButton3.setEnabled(!readOnly);
        styleButton4.setEnabled(!readOnly);

        // Layout runs last, so the toolbar receives buttons that already have their actions and
        // enabled state.
        initComponents();
    }

    /**
     * Let's do panel layout
     */
    private void initComponents() {
        setName("panelWFDraw");
        setLayout(new BorderLayout());

        new ExtTitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), "");
        ExtTitledBorder b2 = new ExtTitledBorder(BorderFactory.createLineBorder(new Color(148, 145, 140)), "");
        Util.checkLookAndFeel("");
        new ExtTitledBorder(BorderFactory.createLineBorder(new Color(148, 145, 140)), "");
        // Only the line border held in b2 is applied to the panel.
        setBorder(b2);

        // setup toolbar
        toolBar.setRequestFocusEnabled(false);
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);

        // In compact mode the style buttons are neither added to styleButtons nor given stored
        // styles, so getStyles returns an empty list.
        if (compactMode) {
            toolBar.add(zoomInButton);
            toolBar.add(zoomOutButton);
            toolBar.add(autoArrangeButton);
        } else {
            toolBar.add(insertButton);
            toolBar.add(deleteButton);
            toolBar.add(zoomInButton);
            toolBar.add(zoomOutButton);
            toolBar.add(autoArrangeButton);
            toolBar.add(historyButton);
            toolBar.add(extraButton);
            toolBar.addSeparator();

            toolBar.add(backgroundColorButton);
            toolBar.addSeparator();

            toolBar.getMargin();
            // A fixed 50x30 size gives each style swatch room to paint its node preview.
            styleButton1.setPreferredSize(new Dimension(50, 30));
            styleButton2.setPreferredSize(new Dimension(50, 30));
            styleButton3.setPreferredSize(new Dimension(50, 30));
            styleButton4.setPreferredSize(new Dimension(50, 30));
            styleButtons.add(styleButton1);
            styleButtons.add(styleButton2);
            styleButtons.add(styleButton3);
            styleButtons.add(styleButton4);

            // a double click on a style button notifies the state definition panel
            MouseAdapter l = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        // stateDefPanel is never null here, because this branch runs only when a
                        // parent was given. The check fires on the press of the second click.
                        stateDefPanel.refreshAll();
                    }
                }
            };
            styleButton1.addMouseListener(l);
            styleButton2.addMouseListener(l);
            styleButton3.addMouseListener(l);
            styleButton4.addMouseListener(l);

            // get global user options to see if the styles are there already

            UserOptions userOptions = Client.getUserOptions();

            // With no user options the buttons keep null style data and paint the default style.
            if (userOptions != null) {
                GlobalUserOptions globalOptions = userOptions.getGlobalUserOptions();

                if (globalOptions.getNodeStyles() != null) {
                    // The i-th stored style goes to the i-th button, so the stored list must hold
                    // no more than four entries.
                    for (int i = 0; i < globalOptions.getNodeStyles().size(); i++) {
                        ((WFStyleButton) styleButtons.get(i)).setStyleData((WFNodeStyleData) globalOptions.getNodeStyles().get(i));
                    }
                }
            }

            // toggle flips the button's own pressed flag from false to true and selects it, so the
            // second style starts as the current one.
            selectedStyleButton = styleButton2;
            selectedStyleButton.toggle();

            toolBar.add(styleButton1);
            toolBar.add(styleButton2);
            toolBar.add(styleButton3);
            toolBar.add(styleButton4);

            // The group makes the four toggles mutually exclusive; it is built after the initial
            // selection.
            ButtonGroup group = new ButtonGroup();
            group.add(styleButton1);
            group.add(styleButton2);
            group.add(styleButton3);
            group.add(styleButton4);
        }

        GridBagLayout layout = new GridBagLayout();
        buttonPanel.setLayout(layout);
        // The toolbar sits in column 0 with zero weight, while the filler in column 2 takes weight
        // 1.0. The toolbar therefore stays pinned to the top left however wide the panel is.
        buttonPanel.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

        // add empty panel to take up right side row
        buttonPanel.add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));

        add(buttonPanel, BorderLayout.PAGE_START);

        // Keeps the drawing area at least 200x200 pixels when space is tight.
        networkView.setMinimumSize(new Dimension(200, 200));
        networkView.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        add(networkView, BorderLayout.CENTER);
    }

    /**
     *  See if any item currently uses this workflow.
     *
     */
    public boolean isInUse() {
        // search the sandbox type list for an item that refers to this workflow
        PersistentTypeLists.TypeList t = sandbox.getTypeList(workFlow.getKind());

        // An item counts as a user only when its workflow id equals this workflow's internalId and
        // is not -1. For example, internalId 42 and an item id of 42 give true. Items whose id is
        // -1 never match, even if internalId is -1.
        if (t.size() > 0) {
            for (SettableType item : (Iterable<SettableType>) t) {
                if (workFlow.internalId == item.getWorkFlowItemId() && item.getWorkFlowItemId() != -1L) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Delete the selected states, asking for confirmation when the workflow is in use
     */
    public void deleteSelectedStates() {
        // Does nothing in read-only mode.
        if (!readOnly) {
            int selectedCount = networkView.getNodeCount();
            int activeCount = networkView.countValidNodes();

            // Deletes directly when the workflow is unused and its kind is not 1, when
            // getNodeCount is zero or less, or when it does not exceed countValidNodes. Otherwise
            // it takes the guarded path below. For example, an in-use workflow with counts 3 and 1
            // is guarded.
            if ((!isInUse() && workFlow.getKind() != 1) || (selectedCount <= 0) || (selectedCount <= activeCount)) {
                // just pass the event to the underlying network view
                networkView.deleteSelection();
            } else {
                // Refuses when the count reaches the workflow's total node count. For example, 5
                // selected out of 5 nodes shows the Cannot_remove_all message.
                if (selectedCount >= workFlow.getNodes().size()) {
                    MessageDialog.showInfo(resourceBundle, "Cannot_remove_all");
                } else if (MessageDialog.showConfirm(resourceBundle.getString("In_use_delete_msg"), "dlgWantDelWorkflowStates") == 0) {
                    // The workflow is marked modified before the dialog, so the change is flagged
                    // even if the dialog is later declined.
                    workFlow.setModified(true);

                    // record the deleted states in the history
                    networkView.removeInvalidNodes();

                    // The dialog works on the workflow's own history and node targets, into which
                    // removeInvalidNodes has just written entries.
                    WFStateHistoryDlg wfStateHistoryDlg = new WFStateHistoryDlg(sandbox, workFlow.getHistory(), workFlow.getNodeTargets(), false, false);

                    wfStateHistoryDlg.show();

                    // Deletes only when the dialog reports true; otherwise the pending history
                    // entries are dropped so no trace of the cancelled deletion stays.
                    if (wfStateHistoryDlg.getFieldData()) {
                        networkView.deleteSelection();
                    } else {
                        // remove trace that was added at workflow level
                        workFlow.removePendingHistory();
                    }
                }
            }
        }
    }

    /**
     * Handles button presses
     */
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the identity of the event source. Each toolbar and style button registered
        // this panel as its listener in the constructor.
        if (e.getSource() == insertButton) {
            networkView.placeAtFreePosition();
        } else if (e.getSource() == deleteButton) {
            deleteSelectedStates();
        } else if (e.getSource() == backgroundColorButton) {
            // open the color chooser relative to the button
            Color color = ExtJColorChooser.chooseColor(backgroundColorButton, resourceBundle.getString("Background_color"), workFlow.color);

            // A null result or the same colour leaves the workflow and view untouched; a new
            // colour is stored, pushed to the grid and redrawn.
            if (color != null && !color.equals(workFlow.color)) {
                workFlow.color = color;
                networkView.setGridBackground(workFlow.color);
                networkView.refresh();
            }
        } else if (e.getSource() == autoArrangeButton) {
            // Lays out all nodes again through the network view.
            networkView.arrangeAll();
        } else if (e.getSource() == historyButton) {
            // A missing or empty history shows an information message instead of an empty dialog.
            if ((workFlow.history == null) || (workFlow.history.size() <= 0)) {
                MessageDialog.showInfo(resourceBundle, "No_history");
            } else {
                List history = workFlow.history;

                // Opens the same dialog used by deletion, here only to view the history.
                WFStateHistoryDlg wfStateHistoryDlg = new WFStateHistoryDlg(sandbox,
                        workFlow.getHistory(),
                        workFlow.getNodeTargets(),
                        false,
                        false);
                wfStateHistoryDlg.show();
            }
        } else if (e.getSource() == extraButton) {
            // the extra button has no action
        }
        // style buttons select the current style; with Shift or Ctrl held the style is also applied
        else if (e.getSource() == styleButton1 || e.getSource() == styleButton2 || e.getSource() == styleButton3
                || e.getSource() == styleButton4) {

            // A plain click only changes which style is current.
            if ((WFStyleButton) e.getSource() != selectedStyleButton) {
                selectedStyleButton = (WFStyleButton) e.getSource();
            }

            // The modifier bits are tested one by one, so either Shift or Ctrl is enough to apply
            // the style.
            if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0 || (e.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
                applySelectedStyle();
            }
        }
    }

    /**
     * Pass the selected style to the network view
     */
    public void applySelectedStyle() {
        // Applies the style to every node. When no style button is selected, a default style is
        // used.
        networkView.applyStyleToAll(getSelectedStyle());
    }

    /**
     * Registrations are ignored; the panel keeps no listeners of its own.
     */
    @Override
    public void addListener(Integer id, ExtActionListener listener) {
    }

    @Override
    public void removeListener(Integer id, ExtActionListener listener) {
    }

    /**
     * Requires a selected button, which exists only in full mode. setStyleData also repaints the
     * swatch.
     */
    public void setStyle(WFNodeStyleData data) {
        selectedStyleButton.setStyleData(data);
    }

    public boolean hasSelectedStyle() {
        return (selectedStyleButton != null);
    }

    /**
     * Returns a new list in button order; entries may be null for buttons that were never given
     * data nor painted.
     */
    public List getStyles() {
        List styleArray = new ArrayList();

        // convert styles to list
        for (int i = 0; i < styleButtons.size(); i++) {
            styleArray.add(((WFStyleButton) styleButtons.get(i)).getStyleData());
        }

        return styleArray;
    }

    public WFNodeStyleData getSelectedStyle() {
        // The fallback default is returned but not stored on any button.
        return (selectedStyleButton != null) ? selectedStyleButton.getStyleData() : new WFNodeStyleData();
    }

    /**
     * A toggle button that paints a small preview of the node shape, colours, border and shadow of
     * its style.
     */
    public class WFStyleButton extends ExtJToggleButton {
        private static final long serialVersionUID = 1L;
        private WFNodeStyleData styleData;
        /**
         * Tracked separately from the button's selected state; only toggle changes it.
         */
        private boolean pressed = false;

        public WFStyleButton() {
            super();

            super.getPreferredSize();
        }

        public void setStyleData(WFNodeStyleData styleData) {
            this.styleData = styleData;
            repaint();
        }

        public WFNodeStyleData getStyleData() {
            return styleData;
        }

        public void toggle() {
            pressed = !pressed;
            setSelected(pressed);
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Drawing happens on a copy, so the antialiasing and colour changes below do not leak
            // into the caller's Graphics, which is why the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();

            if (isOutlined()) {
                Util.setAntialiasing(g2, true);
            }

            isOpaque();
            // Turning opacity off keeps later paints from filling the background behind the node
            // preview.
            setOpaque(false);

            Insets border = getInsets();
            int dx = border.left;
            int dy = border.top;
            int w = getWidth();
            int h = getHeight();
            final int PAD = 2;
            dx += PAD;
            // The preview is inset by the border insets plus a 2-pixel pad on the left and top,
            // and by the same amount on the other sides through the 2 * dx and 2 * dy below.
            dy += PAD;

            if (styleData == null) {
                // A button without data adopts a default style on first paint, so getStyleData is
                // no longer null after that.
                styleData = new WFNodeStyleData();
            }

            // Each style is read at index 0, its first set. The colour style is reached through
            // the ViewPreference type.
            NodeColorStyle.ColorSet colorSet = ((NetworkView.ViewPreference) styleData).colorStyle.getColorSet(0);
            NodeShapeStyle.ShapeSet shapeSet = styleData.shapeStyle.getPrimaryShapeSet(0);
            NodeBorderStyle.BorderSet borderSet = styleData.borderStyle.getBorderSet(0);
            // The border type also serves as the shadow offset in pixels.
            int shadowSize = styleData.getBorderType();

            // the shadow takes at most a fifth of the height
            final double MAX_SHADOW_SIZE = 0.2;
            int width = w - 2 * dx;
            int height = h - 2 * dy;

            // Example: insets of 3 give dx = dy = 5, so a 50x30 button yields width 40 and height
            // 20. The cap is then 0.2 * 20 = 4, so a border type of 6 draws a 4-pixel shadow.
            if (shadowSize > MAX_SHADOW_SIZE * height) {
                shadowSize = (int) (MAX_SHADOW_SIZE * height);
            }

            // Shape mode 0 is used when the style has no primary shape set.
            PolygonPanel panel = new PolygonPanel(WFNodeShapeStyle.getPolygonParameters(shapeSet != null ? shapeSet.getMode() : 0));

            // The shape is shrunk by the shadow size so the shifted shadow still fits inside the
            // padded area.
            panel.setSize(new Dimension(width - shadowSize, height - shadowSize));

            // Colours are set only when a colour set exists. A border also needs a border set and
            // takes its offsets from dx and dy.
            if (colorSet != null) {
                panel.setBackground(colorSet.getSecondaryColor());
                panel.setForeground(colorSet.getTertiaryColor());

                if (borderSet != null) {
                    panel.setBorder(NodeBorderStyle.createBorderWithOffsets(colorSet.getPrimaryColor(), borderSet.getMode(), dx, dy));
                }
            }
            if (shadowSize > 0) {
                Color c = styleData.getBorderLineColorOrDefault();
                // The shadow reuses the border line colour with alpha 200, so it is slightly
                // see-through.
                Color shadow = new Color(c.getRed(), c.getGreen(), c.getBlue(), 200);
                g2.setColor(shadow);
                // The shadow is the same shape moved right and down by shadowSize.
                g2.fill(panel.createShape(0, dx + shadowSize, dy + shadowSize));
            }
            // The node is painted after the shadow so it sits on top of it.
            panel.paintShaped(g2, 0, dx, dy);
            g2.dispose();
        }

        public Dimension getPreferredSize() {
            return super.getPreferredSize();
        }
    }

    class ZoomInAction extends ExtAction {
        public ZoomInAction(NodeGrid grid) {
            // The accelerator comes from the ZoomIn_accel key of the bundle.
            super(resourceBundle, "ZoomIn_accel", "ZoomIn_tip", ImageUtil.getIcon("zoomin.png"));
            setResourceKey("ZoomIn");
            setPrimaryText("tbactionWorkflowZoomIn");

            // bind the action to the grid's key bindings
            grid.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke) getValue(Action.ACCELERATOR_KEY), getResourceKey());
            grid.getActionMap().put(getResourceKey(), this);
        }

        public void actionPerformed(ActionEvent e) {
            // Delegates to the enclosing panel's network view, not to the grid passed in.
            networkView.zoomIn();
        }
    }

    class ZoomOutAction extends ExtAction {
        public ZoomOutAction(NodeGrid grid) {
            // The accelerator comes from the ZoomOut_accel key of the bundle.
            super(resourceBundle, "ZoomOut_accel", "ZoomOut_tip", ImageUtil.getIcon("zoomout.png"));
            setResourceKey("ZoomOut");
            setPrimaryText("tbactionWorkflowZoomOut");

            // bind the action to the grid's key bindings
            grid.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke) getValue(Action.ACCELERATOR_KEY), getResourceKey());
            grid.getActionMap().put(getResourceKey(), this);
        }

        public void actionPerformed(ActionEvent e) {
            // Delegates to the enclosing panel's network view.
            networkView.zoomOut();
        }
    }
}
