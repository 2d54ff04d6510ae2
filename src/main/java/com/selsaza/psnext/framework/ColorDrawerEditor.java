/*
 * Edits a ColorDrawer value held in a grid cell. It shows the value through a ColorDrawerRenderer
 * and changes it only through a modal-style dialog opened by an action event. prepareEditor styles
 * the renderer and loads the value through setValue3, which accepts either a bare drawer or a
 * FieldObjectData wrapper; getValue3 wraps the result again when a sandbox was supplied.
 * actionPerformed hands the renderer's drawer and the available bar and line drawers to
 * ColorDrawerEditDialog, and copies the dialog's drawer back only when OK was pressed. Inside the
 * dialog, each control change rebuilds a working copy through updateDrawer from the chosen
 * pattern, the rounded-corners box, the fill color and, in fill mode, the optional border color.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.projectplanner.FieldObjectData;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTipProviderPanel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MutableBorderColor;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Implements ActionListener so that an action event sent to this object opens the edit dialog; the
 * cell itself is never edited in place.
 */
public class ColorDrawerEditor extends AbstractGridCellEditor
   implements ActionListener {
//-------------------------------- STATICS --------------------------------


    public static ResourceBundle resourceBundle =
            ExtResourceBundle.forBaseName("framework.ColorDrawerEditor");

//-------------------------------- VARIABLES --------------------------------

   private FieldSandbox sandbox;
   /**
    * Text source built from the given bundle and base name, passed to the dialog's constructor.
    */
   private BundleString bundleString;
   /**
    * Help page name handed to the dialog; it stays null until setTitle is called.
    */
   private String title = null;
   /**
    * Choices offered in the dialog's bar combo; when the cell has no drawer, the dialog clones
    * entry 0, so this array must not be empty in that case.
    */
   public ColorDrawer[] barDrawers;
   public ColorDrawer[] lineDrawers;
   /**
    * Passed to the dialog as fillMode, which adds the border-color row and switches the color
    * label text.
    */
   private boolean withBorder = false;
   /**
    * Serves both as the component returned by prepareEditor and as the holder of the value being
    * edited.
    */
   public ColorDrawerRenderer renderer;

//-------------------------------- CONSTRUCTORS --------------------------------

    public ColorDrawerEditor(FieldSandbox sandbox,
                             ResourceBundle bundle,
                             String baseName,
                             ColorDrawer[] barDrawers,
                             ColorDrawer[] lineDrawers,
                             boolean withBorder) {
        super();
        this.sandbox = sandbox;
        bundleString = new BundleString(bundle, baseName);
        this.barDrawers = barDrawers;
        this.lineDrawers = lineDrawers;
        this.withBorder = withBorder;
        renderer = new ColorDrawerRenderer();
    }
//-------------------------------- GETTERS / SETTERS --------------------------------

    public void setTitle(String title) {
        this.title = title;
    }

//-------------------------------- ABSTRACTCELLEDITOR --------------------------------

    @Override
    public Component prepareEditor(GridCellEditorInfo gridCellEditorInfo, Object object) {
        // Styles the shared renderer for this cell before its value is replaced.
        GridCellComponent.applyStyle(gridCellEditorInfo, renderer);
        // Routed through setValue3 so that both bare and wrapped values are accepted.
        this.setValue3(object);

        return renderer;
    }

    @Override
    public Object getValue3() {
      // The returned type follows the constructor: a FieldObjectData wrapping the drawer when a
      // sandbox was given, otherwise the bare drawer, which may be null.
      if (sandbox != null)
         return new FieldObjectData(sandbox,renderer.getDrawer());
      else
         return renderer.getDrawer();
    }

    @Override
    public void setValue3(Object object) {
      // Any other type, null included, leaves the renderer's current drawer unchanged.
      if (object instanceof ColorDrawer)
           renderer.setDrawer((ColorDrawer)object);
      else if (object instanceof FieldObjectData) {
         // Wrapped values are only expected when the editor was built with a sandbox, because
         // getValue3 needs that sandbox to rewrap them.
         Verify.isTrue(sandbox!=null);
         renderer.setDrawer((ColorDrawer)((FieldObjectData)object).getValue());
      }
    }

    @Override
    public boolean canEditCell(GridCellEditorInfo gridCellEditorInfo, int col, int row) {
        // Always false, so changes reach the value only through the dialog in actionPerformed.
        return false;
    }

    /**
     * Nothing to focus, because the editor never edits in place.
     */
    @Override
    public void focusEditor(EventObject eventObject, Component component, GridCellEditorInfo gridCellEditorInfo) {
    }

//-------------------------------- INTERFACE ACTIONLISTENER --------------------------------

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The renderer's drawer may be null; the dialog then starts from a blue clone of the first
        // bar drawer.
        ColorDrawerEditDialog dialog = new ColorDrawerEditDialog(bundleString, renderer.getDrawer(), barDrawers, lineDrawers, this.withBorder);
        dialog.setHelpPage(this.title);

        dialog.show();
        // True only if OK closed the dialog; Cancel leaves the renderer's drawer untouched and
        // editing is not stopped.
        if (dialog.getFieldData()) {
            renderer.setDrawer(dialog.getCurrentDrawer());
            stopEditing();
        }
        // Runs in both outcomes, and runs after stopEditing when the change was confirmed.
        fireEditingStarted();
    }

//-------------------------------- INNER CLASS --------------------------------

   public static class ColorDrawerEditDialog extends ExtJDialog {
        /**
         * Working copy shown in the sample and returned by getCurrentDrawer; updateDrawer always
         * stores a fresh clone here, so later edits do not touch the drawer passed to the
         * constructor.
         */
        public ColorDrawer currentDrawer;
        /**
         * When true, the border-color row is laid out and updateDrawer sets or clears the border
         * color of MutableBorderColor drawers.
         */
        private boolean fillMode = false;
        /**
         * Set only by OKAction, and read through getFieldData after the dialog closes.
         */
        public boolean confirmed;
        private ExtGridBagLayout layout = new ExtGridBagLayout();
        public ExtJComboBox lineCombo = new ExtJComboBox();
        private JPanel buttonPanel = new JPanel();
        private ExtJButton okButton = new ExtJButton();
        private ExtJButton cancelButton = new ExtJButton();
        private ExtJButton helpButton = new ExtJButton();
        private GridLayout buttonLayout = new GridLayout();
        public ExtJRadioButton barButton = new ExtJRadioButton();
        /**
         * Enabled only while bar mode is active; updateDrawer applies its state to BarDrawer
         * copies only.
         */
        public ExtJCheckBox roundedCorners = new ExtJCheckBox(ColorDrawerEditor.resourceBundle,"RoundedCornersBox");
        public ExtJRadioButton lineButton = new ExtJRadioButton();
        public ExtJComboBox barCombo = new ExtJComboBox();
        public ExtJLabel colorLabel = new ExtJLabel();
        /**
         * Its background is the store for the chosen fill color, which updateDrawer reads back.
         */
        public ExtJTipProviderPanel fillPanel = new ExtJTipProviderPanel();
        private ExtJButton fillButton = new ExtJButton();
        /**
         * Laid out only in fill mode; when checked, updateDrawer copies borderPanel's background
         * as the border color, and otherwise sets the border color to null.
         */
        public ExtJCheckBox useBorderColor = new ExtJCheckBox();
        public ExtJTipProviderPanel borderPanel = new ExtJTipProviderPanel();
        public ExtJButton borderButton = new ExtJButton();
        /**
         * Makes the bar and line radio buttons mutually exclusive.
         */
        private ButtonGroup buttonGroup = new ButtonGroup();
        private ExtJTitledPanel samplePanel = new ExtJTitledPanel();
        public ColorDrawerRenderer sampleRenderer = new ColorDrawerRenderer();
        private BorderLayout sampleLayout = new BorderLayout();

//-------------------------------- CONSTRUCTORS --------------------------------

        public ColorDrawerEditDialog(BundleString bundleText,
                                     ColorDrawer initialDrawer,
                                     ColorDrawer[] availableBarDrawers,
                                     ColorDrawer[] availableLineDrawers,
                                     boolean fillMode) {
            // Parented to the client's main frame, with the bundle text used for the dialog's own
            // strings.
            super(Client.getMainFrame(), bundleText, true);
            try {
                this.fillMode = fillMode;
                confirmed = false;
                currentDrawer = initialDrawer;
                // With no drawer to edit, the dialog starts from a clone of the first bar pattern
                // colored blue; an empty bar array throws here.
                if (currentDrawer == null) {
                    currentDrawer = (ColorDrawer)availableBarDrawers[0].clone();
                    currentDrawer.setColor(Color.BLUE);
                }
                sampleRenderer.setDrawer(currentDrawer);

// create a base drawer with border color
                ColorDrawer baseDrawer = (ColorDrawer)currentDrawer.clone();
                baseDrawer.setColor(Color.BLACK);
                if (fillMode && baseDrawer instanceof MutableBorderColor)
                    ((MutableBorderColor)baseDrawer).setBorderColor(Color.BLACK);

// default value of rounded corners is false
                if (baseDrawer instanceof BarDrawer) ((BarDrawer)baseDrawer).setRounded(false);

// setup bar combo
                barCombo.setModel(new DefaultComboBoxModel(availableBarDrawers));
                barCombo.setSelectedItem(baseDrawer);
                // If baseDrawer matches no entry, the non-editable combo keeps its previous item
                // and equals fails; for example, a line drawer leaves barCombo disabled and
                // barButton unselected.
                barCombo.setEnabled(baseDrawer.equals(barCombo.getSelectedItem()));
                barButton.setSelected(baseDrawer.equals(barCombo.getSelectedItem()));
                // Read from initialDrawer, because baseDrawer's rounding was forced off; a null or
                // non-bar initial drawer leaves the box unchecked.
                roundedCorners.setSelected((initialDrawer instanceof BarDrawer) && ((BarDrawer)initialDrawer).isRounded());
                roundedCorners.setEnabled(barButton.isSelected());

// setup line combo
                lineCombo.setModel(new DefaultComboBoxModel(availableLineDrawers));
                lineCombo.setSelectedItem(baseDrawer);
                lineCombo.setEnabled(baseDrawer.equals(lineCombo.getSelectedItem()));
                lineButton.setSelected(baseDrawer.equals(lineCombo.getSelectedItem()));

// setup border color
                if (fillMode && currentDrawer instanceof MutableBorderColor)
                    useBorderColor.setSelected(((MutableBorderColor)currentDrawer).getBorderColor() != null);

               // A layout failure is reported and then ignored, so the dialog is still built
               // without it.
               try {
                    layoutComponents();
                }
                catch(Exception initializationException) {
                    ErrorProcessing.reportWithContext(initializationException,
                                                      "Initialization error in ColorDrawerEditDialog");
                }

                // Seeds the fill swatch that updateDrawer later reads the fill color from.
                fillPanel.setBackground(currentDrawer.getColor());
                fillPanel.bindResource(resourceBundle,"panelFillColor");

// setup border color
                if (fillMode && currentDrawer instanceof MutableBorderColor) {
                    Color borderColor = ((MutableBorderColor)currentDrawer).getBorderColor();
                    // A missing border color is shown as black, and that black becomes the border
                    // color if the box is later checked without choosing a color.
                    borderPanel.setBackground(borderColor != null ? borderColor : Color.black);
                } else {
                    borderPanel.setBackground(Color.black);
                }
                borderPanel.bindResource(resourceBundle,"panelBorderColor");

// add action listeners
                okButton.addActionListener(new OKAction());
                cancelButton.addActionListener(new CancelAction());
                helpButton.addActionListener(new HelpAction());
                barButton.addActionListener(new BarButtonAction());
                roundedCorners.addActionListener(new RoundedBarAction());
                lineButton.addActionListener(new LineButtonAction());
                barCombo.addActionListener(new BarComboAction());
                lineCombo.addActionListener(new LineComboAction());
                fillButton.addActionListener(new FillButtonAction());
                useBorderColor.addActionListener(new UseBorderColorAction());
            } catch (Throwable thrown) {
                // Any failure, such as an empty bar array, leaves the constructor unchanged and
                // unwrapped.
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public void addNotify() {
          // The swatch sizes are taken from this dialog's font once it is connected to its native
          // resources.
          super.addNotify();
          FontMetrics fm = getFontMetrics(getFont());
          // Example: with 'G' 8 px wide and a line height of 15 px, the swatches measure 40 x 20
          // (4 * 15 / 3 = 20) and the sample measures 80 x 30.
          Dimension panelSize = new Dimension(5 * fm.charWidth('G'),4 * fm.getHeight() / 3);
          // Each combo entry is drawn as a pattern swatch of the same size as the color panels.
          barCombo.setRenderer(new ColorDrawerRenderer(panelSize));
          lineCombo.setRenderer(new ColorDrawerRenderer(panelSize));
          fillPanel.setPreferredSize(panelSize);
          borderPanel.setPreferredSize(panelSize);
          sampleRenderer.setPreferredSize(new Dimension(10 * fm.charWidth('G'),2 * fm.getHeight()));
        }

        /**
         * Lays out a three-column grid: row 0 sample, 1 bar, 2 rounded corners, 3 line, 4 fill
         * color, 5 border color (fill mode only), 6 buttons.
         */
        private void layoutComponents() throws Exception {
          barButton.setName("rbBar");
          barCombo.setBundle(resourceBundle, "cbBarPattern");
          roundedCorners.setName("chkRoundedCorners");
          lineButton.setName("rbLine");
          lineCombo.setBundle(resourceBundle, "cbLineStyle");
          fillButton.setName("bSelectColor");
          getContentPane().setLayout(layout);
          colorLabel.setBundleText(resourceBundle, (fillMode ? "FillLabel" : "ColorLabel"));
          fillButton.setBundleText(resourceBundle, "SelectBtn");
          okButton.setBundleText(resourceBundle, "OKBtn");
          // Enter triggers OK.
          getRootPane().setDefaultButton(okButton);
          cancelButton.setBundleText(resourceBundle, "CancelBtn");
          helpButton.setBundleText(resourceBundle, "HelpBtn");
          buttonPanel.setLayout(buttonLayout);
          buttonLayout.setHgap(12);
          barButton.bindBundle(resourceBundle, "BarBtn");
          lineButton.bindBundle(resourceBundle, "LineBtn");
          samplePanel.setTitleFromBundle(resourceBundle, "SampleBox");
          samplePanel.setLayout(sampleLayout);
          buttonPanel.add(okButton, null);
          buttonPanel.add(cancelButton, null);
          buttonPanel.add(helpButton, null);
          getContentPane().add(samplePanel, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0
              ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
          getContentPane().add(barButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
          getContentPane().add(barCombo, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0
                  ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
          getContentPane().add(roundedCorners, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                  ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 22, 6, 6), 0, 0));
          getContentPane().add(lineButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
          getContentPane().add(lineCombo, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
          getContentPane().add(colorLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
          getContentPane().add(fillPanel, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
          getContentPane().add(fillButton, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
          // The border row and the borderButton listener exist only in fill mode; without them,
          // the border color is never changed by the user.
          if (fillMode) {
              useBorderColor.setTextFromBundle(resourceBundle,"BorderLabel");
              borderButton.setBundleText(resourceBundle, "S_elect_");
              borderButton.addActionListener(new BorderButtonAction());
              getContentPane().add(useBorderColor, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
                  ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
              getContentPane().add(borderPanel, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
                  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
              getContentPane().add(borderButton, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
                  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
          }
          getContentPane().add(buttonPanel, new GridBagConstraints(0, 6, 3, 1, 0.0, 0.0
              ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
          samplePanel.add(sampleRenderer, BorderLayout.CENTER);
          // Without this group, both radio buttons could be checked at once while each disables
          // the other's combo.
          buttonGroup.add(barButton);
          buttonGroup.add(lineButton);
          // pack makes the dialog displayable, so addNotify runs and sets the swatch and sample
          // sizes before the dialog size is computed.
          pack();
        }

        /**
         * Builds the working drawer from newDrawer's pattern plus the dialog's current controls;
         * passing currentDrawer keeps the pattern and only reapplies the controls.
         */
        public void updateDrawer(ColorDrawer newDrawer) {
            try {
        // make a copy of the new drawer
                currentDrawer = (ColorDrawer)newDrawer.clone();
        // apply the rounded-corners choice to bars
                if (currentDrawer instanceof BarDrawer)
                    ((BarDrawer)currentDrawer).setRounded(roundedCorners.isSelected());
        // set fill color
                currentDrawer.setColor(fillPanel.getBackground());
        // set border color
                if (fillMode && currentDrawer instanceof MutableBorderColor) {
                    // Unchecking the box clears the border color rather than keeping the last
                    // chosen one.
                    if (useBorderColor.isSelected()) {
                        ((MutableBorderColor)currentDrawer).setBorderColor(borderPanel.getBackground());
                    } else {
                        ((MutableBorderColor)currentDrawer).setBorderColor(null);
                    }
                }
        // set new sample renderer drawer
                sampleRenderer.setDrawer(currentDrawer);
                // Repaints so the sample shows the new copy at once.
                sampleRenderer.repaint();
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        class OKAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set before dispose so getFieldData reports the confirmation once the dialog
                // closes.
                confirmed = true;
                dispose();
            }
        }

        class CancelAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Leaves confirmed false, so the caller discards currentDrawer.
                dispose();
            }
        }

        class HelpAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
              showHelp();
            }
        }

        /**
         * Switching to bars enables the bar controls, disables the line combo, and rebuilds from
         * the bar selection, so the current fill color and border settings carry over.
         */
        class BarButtonAction implements ActionListener {
                @Override
                public void actionPerformed(ActionEvent e) {
                barCombo.setEnabled(true);
                roundedCorners.setEnabled(true);
                lineCombo.setEnabled(false);
                updateDrawer((ColorDrawer) barCombo.getSelectedItem());
            }
        }

        class RoundedBarAction implements ActionListener {
                @Override
                public void actionPerformed(ActionEvent e) {
                // Rebuilds from the bar selection so the new rounding state is applied; the box is
                // only clickable in bar mode.
                updateDrawer((ColorDrawer) barCombo.getSelectedItem());
            }
        }

        class LineButtonAction implements ActionListener {
                @Override
                public void actionPerformed(ActionEvent e) {
                barCombo.setEnabled(false);
                // The checkbox keeps its checked state while disabled, but updateDrawer ignores it
                // for non-bar drawers.
                roundedCorners.setEnabled(false);
                lineCombo.setEnabled(true);
                updateDrawer((ColorDrawer) lineCombo.getSelectedItem());
            }
        }


        class BarComboAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Applies the newly selected pattern with the current fill, rounding and border
                // settings.
                updateDrawer((ColorDrawer) barCombo.getSelectedItem());
            }
        }

        class LineComboAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateDrawer((ColorDrawer) lineCombo.getSelectedItem());
            }
        }

        class FillButtonAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser starts at the current fill color; a null result means it was
                // cancelled, and nothing changes.
                Color newColor = ExtJColorChooser.chooseColor(ColorDrawerEditDialog.this, resourceBundle.getString("ChooseColorDlg"), currentDrawer.getColor());
                if (newColor != null) {
                    fillPanel.setBackground(newColor);
                    // Keeps the current pattern and applies the new fill color read back from
                    // fillPanel.
                    updateDrawer(currentDrawer);
                }
            }
        }

        class UseBorderColorAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Keeps the border Select button usable only while a border color is in use.
                borderButton.setEnabled(useBorderColor.isSelected());
                updateDrawer(currentDrawer);
            }
        }

        class BorderButtonAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Drawers without a mutable border color ignore this button.
                if (currentDrawer instanceof MutableBorderColor) {
                    MutableBorderColor mutCurrentDrawer = (MutableBorderColor) currentDrawer;
                    Color newColor = ExtJColorChooser.chooseColor(ColorDrawerEditDialog.this,
                            resourceBundle.getString("ChooseColorDlg"),
                            mutCurrentDrawer.getBorderColor());
                    if (newColor != null) {
                        borderPanel.setBackground(newColor);
                        updateDrawer(currentDrawer);
                    }
                }
            }
        }

        /**
         * True only after OK; false after Cancel or any other close.
         */
        public boolean getFieldData() {
            return confirmed;
        }

        /**
         * Returns the working copy as last rebuilt, or the initial drawer if nothing was changed.
         */
        public ColorDrawer getCurrentDrawer() {
            return currentDrawer;
        }

        // rethrows any throwable, checked or not, without wrapping it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is unchecked, so after erasure this is a plain throw of the argument; the
            // RuntimeException return type lets callers write throw sneakyThrow(...).
            throw (T) thrown;
        }

   }

}
