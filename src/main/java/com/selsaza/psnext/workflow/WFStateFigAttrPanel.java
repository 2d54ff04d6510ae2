package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.NodeBorderStyle;
import com.selsaza.psnext.projectplanner.NodeStyleEditPanel;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJSpinner;
import com.selsaza.psnext.util.ExtJTipProviderPanel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PolygonPanel;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WFStateFigAttrPanel extends WFPanel implements ActionListener, ChangeListener
{
   /** 
    * The resource bundle of this panel. 
    */
   public static ResourceBundle bundle = ExtResourceBundle.getResourceBundle("workflow.WFStateFigAttrPanel");

   /** 
    * The localized "Figure attributes" title. 
    */
   public static final String figureAttributesTitle = bundle.getString("Figure_attributes");

   /** 
    * The parent component. 
    */
   private Component parentComponent;
   /** 
    * The sandbox, if given. 
    */
   private Sandbox sandbox;
   /** 
    * The node being modified. 
    */
   public WorkFlowNode node;
   /** 
    * A flag indicating whether the editor is read-only. 
    */
   private boolean readOnly;
   /** 
    * The index of the panel. 
    */
   private int index;

   /** 
    * A layout manager for the top-level panel. 
    */
   private ExtGridBagLayout mainLayout = new ExtGridBagLayout();

   /** 
    * The associated network view. 
    */
   private WorkFlowNetworkView networkView;
   /** 
    * The associated state tree. 
    */
   public WFStateTreePanel treePanel;
   
   /** 
    * The style for the node edited by this panel. 
    */
   private WFNodeStyleData styleData;

   /** 
    * A panel for holding the figure-related controls. 
    */
   private ExtJTitledPanel figurePanel = new ExtJTitledPanel();
   /** 
    * A layout manager for the figure panel. 
    */
   private ExtGridBagLayout figureLayout = new ExtGridBagLayout();
   /** 
    * A label for the shape combo box. 
    */
   private ExtJLabel shapeLabel = new ExtJLabel();
   /** 
    * A combo box for the shape type. 
    */
   private PopupMenuComboBox shapeCombo = new PopupMenuComboBox();
   /** 
    * A vector of all shape types. 
    */
   private Vector shapeItems;

   /** 
    * A panel for containing the fill color. 
    */
   private ExtJTipProviderPanel fillColorPanel = new ExtJTipProviderPanel();
   /** 
    * A label for the fill color. 
    */
   private ExtJLabel fillColorLabel = new ExtJLabel();
   /** 
    * A button for selecting the fill color. 
    */
   private ExtJButton fillColorButton = new ExtJButton();

   /** 
    * A panel for containing the text color. 
    */
   private ExtJTipProviderPanel textColorPanel = new ExtJTipProviderPanel();
   /** 
    * A label for the text color. 
    */
   private ExtJLabel textColorLabel = new ExtJLabel();
   /** 
    * A button for selecting the color of the text. 
    */
   private ExtJButton textColorButton = new ExtJButton();


   /** 
    * A label for the border style; it is visible on the border panel. 
    */
   private ExtJLabel borderStyleLabel = new ExtJLabel();
   /** 
    * A panel for containing the border color; it is visible on the border panel. 
    */
   private ExtJTipProviderPanel borderColorPanel = new ExtJTipProviderPanel();
   /** 
    * A label for the border color; it is visible on the border panel. 
    */
   private ExtJLabel borderColorLabel = new ExtJLabel();
   /** 
    * A button for selecting the border color; it is visible on the border panel. 
    */
   private ExtJButton borderColorButton = new ExtJButton();

   /** 
    * A panel for holding border-style controls. 
    */
   private ExtJTitledPanel borderPanel = new ExtJTitledPanel();
   /** 
    * A layout manager for the border panel. 
    */
   private ExtGridBagLayout borderLayout = new ExtGridBagLayout();
   /** 
    * A combo box for the border style; it is visible on the border panel. 
    */
   private PopupMenuComboBox borderStyleCombo = new PopupMenuComboBox();
   /** 
    * A vector of border styles. 
    */
   private Vector borderStyles;

   /** 
    * A panel for containing the shadow setup. 
    */
   private ExtJTitledPanel shadowPanel = new ExtJTitledPanel();
   /** 
    * A check box for enabling or disabling shadows. 
    */
   private ExtJCheckBox dropShadowCheckBox = new ExtJCheckBox();

   /** 
    * A label for the shadow depth. 
    */
   private ExtJLabel depthLabel = new ExtJLabel(); 
   /** 
    * The depth for the shadow.
    */
   private ExtJSpinner depthSpinner;
   /** 
    * A model for accessing the depth spinner. 
    */
   private SpinnerModel depthModel;

   /** 
    * A panel for containing the shadow color. 
    */
   private ExtJTipProviderPanel shadowColorPanel = new ExtJTipProviderPanel();
   /** 
    * A label for the shadow color. 
    */
   private ExtJLabel shadowColorLabel = new ExtJLabel();
   /** 
    * A button for selecting a shadow color. 
    */
   private ExtJButton shadowColorButton = new ExtJButton();
   
   /** 
    * A panel for containing the background setup. 
    */
   private ExtJTitledPanel backgroundPanel = new ExtJTitledPanel();
   /**
    * A check box for overriding the background style. 
    */
   private ExtJCheckBox overrideBackgroundCheckBox = new ExtJCheckBox();

   /**
    * A panel for containing the background color. 
    */
   private JPanel backgroundColorPanel = new JPanel();
   /**
    * A button for selecting a background color. 
    */
   private ExtJButton backgroundColorButton = new ExtJButton();
    
   /**
    * A panel for containing the update button. 
    */
   private JPanel updatePanel = new JPanel();
   /** 
    * A layout for the update panel. 
    */
   private GridLayout updateLayout = new GridLayout();
   /** 
    * A button for applying this style through the network view. 
    */
   private ExtJButton updateButton = new ExtJButton();
   
   /** 
    * A flag indicating whether the background should be shown. 
    */
   private boolean showBackground = false;

   /**
    * Constructor.
    * 
    * @param parentComponent The parent component. 
    * @param treePanel The tree panel. 
    * @param sandbox The sandbox. 
    * @param node The node being modified. 
    * @param index The index of the panel. 
    * @param readOnly A flag indicating whether the panel is read-only.
    */
   public WFStateFigAttrPanel(Component parentComponent, WFStateTreePanel treePanel, Sandbox sandbox, WorkFlowNode node, int index, boolean readOnly)
   {
      this.parentComponent = parentComponent;
      this.treePanel = treePanel;
      this.sandbox = sandbox;
      this.node = node;
      // Without a node, the panel edits a new style bound to the sandbox, so the controls still
      // have colors to show during initComponents.
      if (node != null)
      {
         this.styleData = node.getStyle();
      }
      else
      {
         this.styleData = new WFNodeStyleData(sandbox, "");
      }
      this.readOnly = readOnly;
      this.index = index;
      // The components must exist before updateFromStyle, which sets their selections, colors and
      // enabled state.
      initComponents();
      updateFromStyle();
      validate();
      repaint();
   }

   /**
    * Constructs the user-interface components. 
    */
   public void initComponents()
   {
      this.setName("panelWFStateFigAttr"); 

      fillColorButton.setNameFromBundle(bundle, "bFillColor");
      textColorButton.setNameFromBundle(bundle, "bFgColor");
      borderColorButton.setNameFromBundle(bundle, "bBorderColor");
      shadowColorButton.setNameFromBundle(bundle, "bShadowColor");
      
      // the panels
      fillColorPanel.bindResource(bundle, "panelFillColor");
      textColorPanel.bindResource(bundle, "panelFgColor");
      borderColorPanel.bindResource(bundle, "panelBorderColor");
      shadowColorPanel.bindResource(bundle, "panelShadowColor");
      shapeCombo.setName("cbFigShape");
      borderStyleCombo.setName("cbBorder");

      this.setLayout(mainLayout);

      shapeLabel.setBundleText(bundle, "Shape_");
      shapeLabel.setLabelFor(shapeCombo);
      // the shape type
      shapeItems = new Vector();
      // The combo index equals the shape type. Item i is the parameters of shape i, so
      // getSelectedIndex can be stored directly as the shape type.
      for (int i = 0 ; i < 14; i++)
      {
         shapeItems.addElement(WFNodeShapeStyle.getPolygonParameters(i));
      }
      shapeCombo.setModel(new DefaultComboBoxModel(shapeItems));
      shapeCombo.setRenderer(new WFShapeRenderer());

      fillColorLabel.setBundleText(bundle, "Fill_color_");
      fillColorLabel.setLabelFor(fillColorButton);
      Color bgColor = styleData.getFillColor();
      fillColorPanel.setBackground(bgColor);
      fillColorPanel.setBorder(BorderFactory.createEtchedBorder());
      fillColorPanel.setPreferredSize(new Dimension(56, 28));
      fillColorButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      fillColorButton.setPreferredSize(new Dimension(28, 28));

      textColorLabel.setBundleText(bundle, "Text_color_");
      textColorLabel.setLabelFor(textColorButton);
      Color fgColor = styleData.getFillColor();
      textColorPanel.setBackground(fgColor);
      textColorPanel.setBorder(BorderFactory.createEtchedBorder());
      textColorPanel.setPreferredSize(new Dimension(56, 28));
      textColorButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      textColorButton.setPreferredSize(new Dimension(28, 28));

      figurePanel.setTitleFromBundle(bundle, "Figure");
      figurePanel.setLayout(figureLayout);
      figurePanel.add(shapeLabel, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 2, 6), 0, 0));
      figurePanel.add(shapeCombo, new GridBagConstraints(0, 1, 2, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 6, 6, 6), 0, 0));
      figurePanel.add(fillColorLabel, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 2, 6), 0, 0));
      figurePanel.add(fillColorPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 6, 6, 0), 0, 0));
      figurePanel.add(fillColorButton, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 1, 6, 6), 0, 0));
      figurePanel.add(textColorLabel, new GridBagConstraints(0, 4, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 2, 6), 0, 0));
      figurePanel.add(textColorPanel, new GridBagConstraints(0, 5, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 6, 6, 0), 0, 0));
      figurePanel.add(textColorButton, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 1, 6, 6), 0, 0));
      figurePanel.add(new ExtJLabel(), new GridBagConstraints(0, 6, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 5), 0, 0));
      
      borderStyleLabel.setBundleText(bundle, "Style_");
      borderStyleLabel.setLabelFor(borderStyleCombo);
      borderStyles = new Vector();
      // Each sample border is drawn in black and only shows the style. The index i is what gets
      // stored as the border width, not the color.
      for (int i = 0 ; i < 4; i++)
      {
         borderStyles.add(NodeBorderStyle.createBorder(Color.BLACK, i));
      }
      borderStyleCombo.setModel(new DefaultComboBoxModel(borderStyles));
      borderStyleCombo.setRenderer(new NodeStyleEditPanel.BorderRenderer());

      borderColorLabel.setBundleText(bundle, "Color_");
      borderColorLabel.setLabelFor(borderColorButton);
      Color borderColor = styleData.getBorderColor();
      borderColorPanel.setBackground(borderColor);
      borderColorPanel.setBorder(BorderFactory.createEtchedBorder());
      borderColorPanel.setPreferredSize(new Dimension(56, 28));
      borderColorButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      borderColorButton.setPreferredSize(new Dimension(28, 28));

      borderPanel.setTitleFromBundle(bundle, "Border");
      borderPanel.setLayout(borderLayout);
      borderPanel.add(borderStyleLabel, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 2, 6), 0, 0));
      borderPanel.add(borderStyleCombo, new GridBagConstraints(0, 1, 2, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 6, 6, 6), 0, 0));
      borderPanel.add(borderColorLabel, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 2, 6), 0, 0));
      borderPanel.add(borderColorPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 6, 6, 0), 0, 0));
      borderPanel.add(borderColorButton, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 1, 6, 6), 0, 0));
      borderPanel.add(new ExtJLabel(), new GridBagConstraints(0, 4, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));

      dropShadowCheckBox.setTextFromBundle(bundle, "Enable_drop_shadows");
      dropShadowCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
      dropShadowCheckBox.setAlignmentX(JPanel.LEFT_ALIGNMENT);
      
      // depth label and spinner
      depthLabel.setBundleText(bundle, "Depth_");
      // Initial depth 3, range 0 to 20, step 1. The text field is made non-editable below, so
      // values can only be changed with the arrows and always stay within this range.
      depthModel = new SpinnerNumberModel(3, 0, 20, 1);
      depthSpinner = new ExtJSpinner(depthModel);
      // The change listener is attached during construction. updateFromStyle detaches it around
      // its own setValue call, so that call does not go through stateChanged.
      depthSpinner.addChangeListener(this);
      depthSpinner.bindBundle(bundle, "spinShadow");
      depthLabel.setLabelFor(depthSpinner);
      ((JSpinner.DefaultEditor)depthSpinner.getEditor()).getTextField().setEditable(false);
      depthSpinner.setPreferredSize(new Dimension(56, 28));

      shadowColorLabel.setBundleText(bundle, "Color2_");
      shadowColorLabel.setLabelFor(shadowColorButton);
      Color shadowColor = styleData.getBorderLineColorOrDefault();
      shadowColorPanel.setBackground(shadowColor);
      shadowColorPanel.setBorder(BorderFactory.createEtchedBorder());
      shadowColorPanel.setPreferredSize(new Dimension(56, 28));
      shadowColorButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      shadowColorButton.setPreferredSize(new Dimension(28, 28));

      shadowPanel.setTitleFromBundle(bundle, "Shadows");
      shadowPanel.setLayout(new ExtGridBagLayout());
      shadowPanel.add(depthLabel, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 2, 6), 0, 0));
      shadowPanel.add(depthSpinner, new GridBagConstraints(0, 1, 2, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 6, 6, 6), 0, 0));
      shadowPanel.add(shadowColorLabel, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 2, 6), 0, 0));
      shadowPanel.add(shadowColorPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 6, 6, 0), 0, 0));
      shadowPanel.add(shadowColorButton, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 1, 6, 6), 0, 0));
      shadowPanel.add(new ExtJLabel(), new GridBagConstraints(0, 4, 3, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));

      add(figurePanel,     new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
      add(borderPanel,     new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
      add(shadowPanel,     new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
      int newRow = 1;
      
      // showBackground is initialised to false and this method reads it before anything else could
      // change it, so the background panel is built only when the field's initial value is
      // changed. newRow then keeps the update panel on the row below it.
      if (showBackground)
      {
         // set up the top-level panel
         backgroundPanel.setTitleFromBundle(bundle, "Background");
         backgroundPanel.setLayout(new ExtGridBagLayout());
   
         // set up the check box
         overrideBackgroundCheckBox.setTextFromBundle(bundle, "Override_background_color");
         overrideBackgroundCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
         overrideBackgroundCheckBox.setAlignmentX(JPanel.LEFT_ALIGNMENT);
   
         // configure the color panel and button
         backgroundColorPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
         backgroundColorButton.setMargin(new Insets(0,2,0,2));
         backgroundColorButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
   
         backgroundPanel.add(overrideBackgroundCheckBox, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 6, 2, 2), 0, 0));
         backgroundPanel.add(backgroundColorPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 6, 2, 6), 0, 0));
         backgroundPanel.add(backgroundColorButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 6, 2, 6), 0, 0));
   
         // A null color here means no override: the check box is cleared and the panel shows the
         // default background color instead.
         Color stateColor = styleData.getShadowColor();
         overrideBackgroundCheckBox.setSelected(stateColor != null);
         if (stateColor == null)
         {
            stateColor = Util.getDefaultBackgroundColor();
         }
         backgroundColorPanel.setBackground(stateColor);
   
         add(backgroundPanel, new GridBagConstraints(0, newRow++, 3, 1, 1.0, 0.1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      }
      
      // the update button sits in its own panel
      updateButton.setBundleText(bundle, "Update_Style");
      // A two-column grid that holds one button keeps the button at half the width of the update
      // panel.
      updatePanel.setLayout(updateLayout);
      updateLayout.setColumns(2);
      updateLayout.setHgap(5);
      updatePanel.add(updateButton, null);
      add(updatePanel, new GridBagConstraints(0, newRow++, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

      fillColorButton.addActionListener(this);
      textColorButton.addActionListener(this);
      borderColorButton.addActionListener(this);
      shadowColorButton.addActionListener(this);
      updateButton.addActionListener(this);

      shapeCombo.addActionListener(this);
      borderStyleCombo.addActionListener(this);
   }

   /**
    * Updates panel style from data. 
    */
   public void updateFromStyle()
   {
      // Editing is allowed only when the panel is not read-only and a node is present. The update
      // button additionally needs a network view whose style updater reports that it can update.
      boolean enabled = !readOnly;
      if (node == null)
      {
         enabled = false;
      }
      Util.setEnabledRecursive(enabled, this);
      updateButton.setEnabled(enabled && networkView != null && networkView.getNodeCount() > 0);

      // Both combo box listeners are detached while the selections are set from the style, so that
      // setSelectedIndex does not come back through actionPerformed and write the loaded values
      // back into the node as if the user had picked them. They are attached again at 506 and 507,
      // and every exit from this block must keep that pairing.
      shapeCombo.removeActionListener(this);
      borderStyleCombo.removeActionListener(this);
      if (styleData != null)
      {
         Color borderColor = styleData.getBorderColor();
         borderColorPanel.setBackground(borderColor);
         Color bgColor = styleData.getFillColor();
         fillColorPanel.setBackground(bgColor);
         Color fgColor = styleData.getTextColor();
         textColorPanel.setBackground(fgColor);
         Color shadowColor = styleData.getBorderLineColorOrDefault();
         shadowColorPanel.setBackground(shadowColor);
         // The combo item positions match the style values directly. The shape index lies between
         // 0 and 13, because 14 shape entries are built in initComponents, and the border width
         // index lies between 0 and 3, because there are 4 border entries.
         shapeCombo.setSelectedIndex(styleData.getShapeType());
         borderStyleCombo.setSelectedIndex(styleData.getBorderWidth());
         depthSpinner.removeChangeListener(this);
         depthSpinner.setValue(styleData.getBorderType());
         depthSpinner.addChangeListener(this);
      }
      else
      {
         // With no style, the controls show the values of a default style, but that style is not
         // stored. The depth spinner is left at its current value in this case.
         WFNodeStyleData defStyle = new WFNodeStyleData();

         Color borderColor = defStyle.getBorderColor();
         borderColorPanel.setBackground(borderColor);
         Color bgColor = defStyle.getFillColor();
         fillColorPanel.setBackground(bgColor);
         Color fgColor = defStyle.getTextColor();
         textColorPanel.setBackground(fgColor);
         Color shadowColor = defStyle.getBorderLineColorOrDefault();
         shadowColorPanel.setBackground(shadowColor);
         shapeCombo.setSelectedIndex(defStyle.getShapeType());
         borderStyleCombo.setSelectedIndex(defStyle.getBorderWidth());
      }
      shapeCombo.addActionListener(this);
      borderStyleCombo.addActionListener(this);
      // This runs after the recursive enabling, so the panel's own enabled flag follows readOnly
      // alone, even when there is no node.
      setEnabled(!readOnly);
      repaint();
   }

   public void setNetworkView(WorkFlowNetworkView networkView)
   {
      this.networkView = networkView;
   }


   /**
    * Reload the style from the node. 
    */
   public void reloadStyle()
   {
      if (node != null)
      {
         styleData = node.getStyle();
      }
      else
      {
         styleData = null;
      }
      updateFromStyle();
   }

   @Override
   public void onNodeChanged(WorkFlowNode node)
   {
      // The node can change while the panel is open, so the style is reloaded from the new node
      // and the controls are refreshed. A null node disables editing.
      this.node = node;
      if (this.node != null)
      {
         styleData = this.node.getStyle();
      }
      else
      {
         styleData = null;
      }
      updateFromStyle();
   }

   /**
    * A method of the <code>ActionListener</code> interface. 
    * 
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {
      // With no node there is nothing to write a style into, so every control event is ignored.
      if (node == null)
      {
         return;
      }
      if (e.getSource() == fillColorButton)
      {
         Color curColor = fillColorPanel.getBackground();
         Color color = ExtJColorChooser.chooseColor(fillColorButton, bundle.getString("Select_fill_color"), curColor);
         // A cancelled chooser (null) or an unchanged color leaves the style, the node and the
         // view untouched. The same rule holds for the text, border and shadow color branches
         // below.
         if (color != null && !color.equals(curColor))
         {
            // getStyleData creates the style object when it is null. node.setStyle is then passed
            // the styleData field, which by this point is always non-null.
            getStyleData().setFillColor(color);
            node.setStyle(styleData);

            fillColorPanel.setBackground(color);
            fillColorPanel.repaint();
            networkView.repaint(networkView.getGrid().getNodeBounds(node, null));
         }
      }
      else if (e.getSource() == textColorButton)
      {
         Color curColor = textColorPanel.getBackground();
         Color color = ExtJColorChooser.chooseColor(textColorButton, bundle.getString("Select_text_color"), curColor);
         if (color != null && !color.equals(curColor))
         {
            getStyleData().setTextColor(color);
            node.setStyle(styleData);

            textColorPanel.setBackground(color);
            textColorPanel.repaint();
            networkView.repaint(networkView.getGrid().getNodeBounds(node, null));
         }
      }
      else if (e.getSource() == borderColorButton || e.getSource() == borderColorPanel)
      {
         Color curColor = borderColorPanel.getBackground();
         Color color = ExtJColorChooser.chooseColor(borderColorButton, bundle.getString("Select_border_color"), curColor);
         if (color != null && !color.equals(curColor))
         {
            getStyleData().setBorderColor(color);
            node.setStyle(styleData);

            borderColorPanel.setBackground(color);
            borderColorPanel.repaint();
            networkView.repaint(networkView.getGrid().getNodeBounds(node, null));
         }
      }
      else if (e.getSource() == shadowColorButton)
      {
         Color curColor = shadowColorPanel.getBackground();
         Color color = ExtJColorChooser.chooseColor(shadowColorButton, bundle.getString("Select_shadow_color"), curColor);
         if (color != null && !color.equals(curColor))
         {
            getStyleData().setBorderLineColor(color);
            node.setStyle(styleData);

            shadowColorPanel.setBackground(color);
            shadowColorPanel.repaint();
            networkView.repaint(networkView.getGrid().getNodeBounds(node, null));
         }
      }
      else if (e.getSource() == shapeCombo)
      {
         getStyleData().setShapeType(shapeCombo.getSelectedIndex());
         node.setStyle(styleData);
         networkView.repaint(networkView.getGrid().getNodeBounds(node, null));
      }
      else if (e.getSource() == borderStyleCombo)
      {
         getStyleData().setBorderWidth(borderStyleCombo.getSelectedIndex());
         node.setStyle(styleData);
         networkView.repaint(networkView.getGrid().getNodeBounds(node, null));
      }
      else if (e.getSource() == updateButton)
      {
         if (networkView != null)
         {
            // A copy of the current style is handed to the style updater, so later edits in this
            // panel do not change the style that was applied.
            networkView.applyStyleToAll(new WFNodeStyleData(getStyleData()));
         }
      }
   }
   
   /**
    * A method of the {@link ChangeListener} interface. 
    * 
    * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
    */
   @Override
   public void stateChanged(ChangeEvent e)
   {
      // The spinner model is a SpinnerNumberModel built from integers (3, 0, 20, 1), so its value
      // is an Integer between 0 and 20. The spinner value is stored as the border type of the
      // style, and updateFromStyle reads it back from the same getter.
      int size = ((Integer)((JSpinner)e.getSource()).getValue()).intValue();
      getStyleData().setBorderType(size);
      node.setStyle(styleData);
      
      // the rendered area needs to be invalidated a bit further
      Rectangle r = networkView.getGrid().getNodeBounds(node, null);
      r.width += 3;
      r.height += 3;
      networkView.repaint(r);
   }

   /**
    * Returns the style of the edited node. 
    * If the style is null, a new style data object is created and returned. 
    * 
    * @return The style from the node or the new style data. 
    * 
    * @see WFStateFigAttrPanel#styleData
    */
   public WFNodeStyleData getStyleData()
   {
      if (styleData == null)
      {
         styleData = new WFNodeStyleData();
      }
      return styleData;
   }
   
   /**
    * Stores the current style in the edited node. 
    * 
    * @return A boolean value indicating whether saving current contents is 
    * successful. 
    */
   @Override
   public boolean save()
   {
      boolean success = true;
      if (node != null)
      {
         node.setStyle(styleData);
      }
      return success;
   }
   
   /**
    * A renderer for the shape style combo box. 
    */
   public static class WFShapeRenderer extends JPanel implements ListCellRenderer, GridCellRenderer
   {
      public WFShapeRenderer()
      {
         super();
         this.setLayout(new ExtGridBagLayout());
         this.setPreferredSize(new Dimension(32, 24));
      }

      private JPanel createPolygonPanel(PolygonPanel.Parameters polygon)
      {
         // The previous polygon is removed so that only the current cell's shape is shown.
         removeAll();
         PolygonPanel panel = new PolygonPanel(polygon);
         panel.setBorder(new NodeBorderStyle.SolidBorder(Color.BLACK, 1));
         panel.setPreferredSize(new Dimension(32, 17));
         add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
         validate();
         return panel;
      }

      /* (non-Javadoc)
       * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
       */
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
         JPanel panel = null;
         // Values that are not shape parameters get a blank panel. That panel is only colored and
         // never added, so the cell shows this panel's background alone.
         if (value instanceof PolygonPanel.Parameters)
         {
            panel = createPolygonPanel((PolygonPanel.Parameters)value);
         }
         else
         {
            panel = new JPanel();
         }
         if (isSelected)
         {
            // Both the outer panel and the polygon panel take the selection color so the cell is
            // highlighted as a whole.
            setBackground(list.getSelectionBackground());
            panel.setBackground(list.getSelectionBackground());
         }
         else
         {
            setBackground(list.getBackground());
            panel.setBackground(list.getBackground());
         }
         setEnabled(list.isEnabled());
         setOpaque(true);
         return this;
      }
      
      /* (non-Javadoc)
       * @see com.selsaza.psnext.spreadsheet.GridCellRenderer#prepareRenderer(com.selsaza.psnext.spreadsheet.GridCellRendererInfo, java.lang.Object)
       */
      @Override
      public java.awt.Component prepareRenderer(GridCellRendererInfo rendererInfo, Object value)
      {
         // The grid style is applied first so that the polygon panel's own colors, set below, are
         // not overwritten by it.
         GridCellComponent.applyStyle(rendererInfo, this);
         if (value instanceof PolygonPanel.Parameters)
         {
            JPanel panel = createPolygonPanel((PolygonPanel.Parameters)value);
            panel.setForeground(rendererInfo.getForeground());
            panel.setBackground(rendererInfo.getBackground());
         }
         return this;
      }
   }
   
}
