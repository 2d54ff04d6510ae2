/*
 * Shows a modal dialog that gathers settings for inserting buffers into a project and stores them
 * when OK is pressed. The constructor loads the inner Options object from the project and hands it
 * to a BufferCalculationPanel, which reads and edits it through the BufferCalculationPanel.Options
 * interface. The constructor then builds the components with getFieldData and picks a
 * dangling-chain radio button from the project with initSelection. On OK, onOk copies the options
 * and the connect flag into the project, while the dialog keeps the two check-box choices and the
 * accepted flag for its getters. Passing hide leaves the dangling-chain panel and the
 * remove-existing check box out of the layout.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.criticalchain.BufferCalculationPanel;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * This is a dialog used to insert buffers. It has options that are common to all methods of
 * calculating buffer sizes.
 */
public class InsertBuffersDialog extends ExtJDialog {
  /**
   * Shared by every instance, and also passed to the calculation panel so that it takes its labels
   * from the same bundle.
   */
  public static ResourceBundle resources = ExtResourceBundle.forBaseName("projectplanner.InsertBuffersDialog");

  /**
   * Both check-box results start false and change only in onOk, so after Cancel the getters still
   * report false.
   */
  private boolean removeExistingBuffers;
  private boolean resolveResourceContention;
  private boolean hideDanglingChains = false;

  private Project project;
  private boolean accepted = false;

  public JPanel contentPanel = new JPanel();
  public ExtGridBagLayout contentLayout = new ExtGridBagLayout();
  
  /**
   * Holds a working copy of the project's buffer settings, so the calculation panel can edit
   * values without touching the project until OK. Each interface accessor maps onto one field
   * under a different name: buffer type to calculationMethod, pct of safety to projectBufferSize,
   * pct of duration to feedingBufferSize, additive constant to bufferDuration, and round-up unit
   * to timeScale.
   */
  class Options implements BufferCalculationPanel.Options {
    public int calculationMethod;
    public double projectBufferSize;
    public double feedingBufferSize;
    public long bufferDuration;
    public TimeScale timeScale;

    /**
     * With no project, readFrom is never called, so the numeric fields keep their zero defaults
     * and the round-up unit stays at days.
     */
    public Options() {
      this.timeScale = TimeScale.day;
    }

    /**
     * Pulls the five settings from the project, one project getter per field; writeTo sets the
     * same five in the same pairing.
     */
    public void readFrom(Project project) {
      calculationMethod = project.getChainMode();
      projectBufferSize = project.getBufferPctOfSafety();
      feedingBufferSize = project.getBufferPctOfDuration();
      bufferDuration =  project.getBufferAdditiveConst();
      timeScale = project.getTimeScale();
    }

    public void writeTo(Project project) {
      project.setChainMode(calculationMethod);
      project.setBufferPctOfSafety(projectBufferSize);
      project.setBufferPctOfDuration(feedingBufferSize);
      project.setBufferAdditiveConst(bufferDuration);
      project.setTimeScale(timeScale);
    }

    @Override
    public void setBufferType(int bufferType) {
      calculationMethod = bufferType;
    }

    @Override
    public int getBufferType() {
      return calculationMethod;
    }

    @Override
    public void setPctOfSafety(double pctOfSafety) {
      projectBufferSize = pctOfSafety;
    }

    @Override
    public double getPctOfSafety() {
      return projectBufferSize;
    }

    @Override
    public void setPctOfDuration(double pctOfDuration) {
      feedingBufferSize = pctOfDuration;
    }

    @Override
    public double getPctOfDuration() {
      return feedingBufferSize;
    }

    @Override
    public void setAdditiveConst(long additiveConst) {
      bufferDuration = additiveConst;
    }

    @Override
    public long getAdditiveConst() {
      return bufferDuration;
    }

    @Override
    public void setRoundUpUnit(TimeScale roundUpUnit) {
      timeScale = roundUpUnit;
    }

    @Override
    public TimeScale getRoundUpUnit() {
      return timeScale;
    }
  }

  /**
   * The calculation panel gets this same instance in the constructor, so edits made in that panel
   * show up here without any extra copying.
   */
  public Options options = new Options();

  public BufferCalculationPanel calculationPanel;

  public ExtJTitledPanel danglingChainsPanel = new ExtJTitledPanel();
  public ExtJTitledPanel optionsPanel = new ExtJTitledPanel();

  public ExtGridBagLayout bufferLayout = new ExtGridBagLayout();
  public ExtGridBagLayout danglingChainsLayout = new ExtGridBagLayout();
  public ExtGridBagLayout calculationLayout = new ExtGridBagLayout();
  public ExtGridBagLayout detailLayout = new ExtGridBagLayout();

  public ExtJCheckBox removeExistingCheckBox = new ExtJCheckBox();
  public ExtJCheckBox resolveContentionCheckBox = new ExtJCheckBox();
  public ExtJRadioButton connectToProjectBufferRadio = new ExtJRadioButton();
  public ExtJRadioButton insertProjectBuffersRadio = new ExtJRadioButton();

  public ButtonGroup radioGroup = new ButtonGroup();

  public JPanel buttonPanel = new JPanel();
  public ExtJButton okButton = new ExtJButton();
  public ExtJButton cancelButton = new ExtJButton();
  public ExtJButton helpButton = new ExtJButton();
  public GridLayout buttonLayout = new GridLayout();
  public ExtGridBagLayout optionsPanelLayout = new ExtGridBagLayout();
  public JPanel extraPanel = new JPanel();

  /**
   * Creates a new buffer insertion dialog for the given project
   *
   * @param project       The project into which buffers will be inserted
   * @param hide          When true, hides the dangling chains options and the option to remove
   *                      existing buffers.
   */
  public InsertBuffersDialog(Project project, boolean hide) {
    super(Client.getMainFrame(), true);
    hideDanglingChains  = hide;
    this.project = project;

    // A null project is allowed: options keep their defaults, the panel receives a null sandbox,
    // and onOk skips writing back.
    if (project != null) {
       options.readFrom(project);
    }

    calculationPanel = new BufferCalculationPanel(project != null ? project.getSandbox() : null, InsertBuffersDialog.resources, 
                                                  "Calculation_Method", options);

    this.setTitleFromBundle(resources, "Insert_Buffers");
    this.setHelpPage("dlgInsertBuffers");

    this.resolveResourceContention = false;
    this.removeExistingBuffers = false;

    // An exception thrown while building the layout is reported rather than propagated, so the
    // dialog may still be constructed with an incomplete layout.
    try {
      this.getFieldData();
      this.pack();
      initSelection();
    } catch (Exception e) {
      ErrorProcessing.reportWithContext(e, "Initialization error in InsertBuffersDialog");
    }
  }

  public void getFieldData() throws Exception {
    contentPanel.setLayout(contentLayout);
    // When hidden, these components get no bundle text and are never added to a panel.
    if (!hideDanglingChains) {
      danglingChainsPanel.setTitleFromBundle(resources, "Dangling_Chains");
      danglingChainsPanel.setLayout(danglingChainsLayout);
      removeExistingCheckBox.setTextFromBundle(resources, "Remove_existing_buffers");
      connectToProjectBufferRadio.bindBundle(resources, "Connect_To_Project_Buffer");
      insertProjectBuffersRadio.bindBundle(resources, "Insert_Additional_Project_Buffers");
    }
    optionsPanel.setTitleFromBundle(resources, "Options");
    optionsPanel.setLayout(optionsPanelLayout);
    resolveContentionCheckBox.setTextFromBundle(resources, "Resolve_resource_contention");
    buttonLayout.setHgap(12);
    buttonLayout.setVgap(12);
    // The radios are grouped even when hidden, so initSelection can still select one and onOk
    // still reads it.
    radioGroup.add(connectToProjectBufferRadio);
    radioGroup.add(insertProjectBuffersRadio);
    buttonPanel.setLayout(buttonLayout);

    okButton.setBundleText(resources, "OK");
    okButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        onOk(e);
      }
    });

    // Pressing Enter anywhere in the dialog fires the OK button.
    getRootPane().setDefaultButton(okButton);

    cancelButton.setBundleText(resources, "Cancel");
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        onCancel(e);
      }
    });

    helpButton.setBundleText(resources, "Help");
    helpButton.addActionListener(new java.awt.event.ActionListener() {

      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        onHelp(e);
      }
    });

    if (!hideDanglingChains) {
      danglingChainsPanel.add(connectToProjectBufferRadio, new GridBagConstraints(0, 0, 1, 1, 1, 0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 12), 0, 0));
      danglingChainsPanel.add(insertProjectBuffersRadio, new GridBagConstraints(0, 1, 1, 1, 1, 0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 12), 0, 0));
    }
    if (!hideDanglingChains) {
      optionsPanel.add(removeExistingCheckBox, new GridBagConstraints(0, 0, 2, 1, 1, 0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 12, 6, 12), 0, 0));
    }
    optionsPanel.add(resolveContentionCheckBox, new GridBagConstraints(0, 1, 2, 1, 0, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 12, 6, 12), 0, 0));
    // The calculation panel sits in column 0 and spans two rows; the right column holds the
    // dangling-chains panel over the options panel, or just the options panel in row 0 when
    // hidden.
    contentPanel.add(calculationPanel, new GridBagConstraints(0, 0, 1, 2, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 6, 6), 0, 0));
    if (!hideDanglingChains) {
      contentPanel.add(danglingChainsPanel, new GridBagConstraints(1, 0, 1, 1, 1, 0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 12, 6, 6), 0, 0));
      contentPanel.add(optionsPanel, new GridBagConstraints(1, 1, 1, 1, 1, 0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 6, 0, 12), 0, 0));
    } else {
      contentPanel.add(optionsPanel, new GridBagConstraints(1, 0, 1, 1, 1, 0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 6, 0, 12), 0, 0));
    }
    // With a vertical weight of 1, this row takes all extra height, and the buttons stay pinned to
    // the bottom-right corner.
    contentPanel.add(buttonPanel, new GridBagConstraints(1, 2, 2, 1, 1, 1,
        GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(16, 6, 6, 6), 0, 0));
    // The default GridLayout has a single row, so the three buttons sit side by side with 12-pixel
    // gaps and equal widths.
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    // Enforce a minimum dialog size of 700x350
    Dimension dim = this.getPreferredSize();
    // For example, a preferred size of 620x410 becomes 700x410, while 800x300 becomes 800x350.
    dim.setSize(Math.max(700, dim.width), Math.max(350, dim.height));
    this.setPreferredSize(dim);

    this.pack();
  }

  /**
   * Matches the radio selection to the project's connect flag; with no project, neither radio is
   * selected.
   */
  public void initSelection() {
    if (project != null) {
      if (project.isConnectToProjectBuffer()) {
        connectToProjectBufferRadio.setSelected(true);
      } else {
        insertProjectBuffersRadio.setSelected(true);
      }
    }
  }

  /**
   * Stores the dialog's choices: option values and the connect flag go to the project, and the two
   * check-box states stay in this dialog.
   */
  public void onOk(ActionEvent event) {
    accepted = true;
    if (project != null) {
      // If the panel rejects its input, the method returns before dispose, leaving the dialog open
      // and nothing written to the project.
      if (! calculationPanel.applyInput()) {
        return;
      }
      
      options.writeTo(project);

      // The selected radio is written back to the project's connect flag.
      project.setConnectToProjectBuffer(connectToProjectBufferRadio.isSelected());
    }
    setResolveResourceContention(resolveContentionCheckBox.isSelected());
    // When hidden, the remove-existing box is never shown, so its state here is whatever it
    // started with.
    setRemoveExistingBuffers(removeExistingCheckBox.isSelected());

    dispose();
  }

  /**
   * Leaves accepted false and writes nothing to the project.
   */
  public void onCancel(ActionEvent event) {
    dispose();
  }

  public void onHelp(ActionEvent event) {
    showHelp();
  }

  public boolean getRemoveExistingBuffers() {
    return removeExistingBuffers;
  }

  public void setRemoveExistingBuffers(boolean removeExistingBuffers) {
    this.removeExistingBuffers = removeExistingBuffers;
  }

  public boolean getResolveResourceContention() {
    return resolveResourceContention;
  }

  public void setResolveResourceContention(boolean resolveResourceContention) {
    this.resolveResourceContention = resolveResourceContention;
  }

  /**
   * True only if OK was pressed.
   */
  public boolean getAccepted() {
    return accepted;
  }
}
