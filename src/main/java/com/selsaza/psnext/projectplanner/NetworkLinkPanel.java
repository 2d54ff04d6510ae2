/*
 * Shows and applies the link options of a network view preference in one column: a link direction
 * sub-panel, a titled group with lead/lag and logic check boxes, and a font chooser. The
 * constructor fills the controls from the preference. apply copies them back and delegates the
 * direction settings to the sub-panel, so the preference does not change until apply runs.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.SwingConstants;

/**
 * The NetworkLinkPanel class contains all link-related options in the network view.
 */
public class NetworkLinkPanel extends ExtJPanel {

  public static ResourceBundle resources =
      ExtResourceBundle.loadBundle("projectplanner.NetworkLinkPanel");

  /**
   * Read in the constructor to fill the controls; apply writes the check box states and font back
   * into this same object.
   */
  private NetworkView.ViewPreference viewPreference;
  private LinkDirectionPanel directionPanel;
  private ExtJTitledPanel linkLabelPanel;
  private ExtJCheckBox    showLeadLagCheckBox;
  private ExtJCheckBox    showLogicCheckBox;
  private FontPanel fontPanel;

  public NetworkLinkPanel(NetworkView.ViewPreference viewPreference) {
    this.viewPreference = viewPreference;

    setLayout(new ExtGridBagLayout());

    // The direction panel reads and writes the view preference itself; apply delegates to it
    // through applyChanges.
    directionPanel = new LinkDirectionPanel(viewPreference);

    linkLabelPanel = new ExtJTitledPanel();
    linkLabelPanel.setLayout(new ExtGridBagLayout());
    linkLabelPanel.setTitleFromBundle(resources, "Link_Label");

    showLeadLagCheckBox = new ExtJCheckBox();
    showLogicCheckBox   = new ExtJCheckBox();

    // The lead/lag box maps to the preference's showLabels flag and the logic box below to
    // showLinks; apply writes them back in the same pairing.
    showLeadLagCheckBox.setSelected(viewPreference.getShowLabels());
    showLeadLagCheckBox.setTextFromBundle(resources, "Show_Lead_Lag");
    showLeadLagCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
    showLeadLagCheckBox.setAlignmentX(0.0f);

    showLogicCheckBox.setSelected(viewPreference.getShowLinks());
    showLogicCheckBox.setTextFromBundle(resources, "Show_Logic");
    showLogicCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
    showLogicCheckBox.setAlignmentX(0.0f);

    fontPanel = new FontPanel(viewPreference.getFont());
    fontPanel.setTitleFromBundle(resources, "Link_Label_Font");

    linkLabelPanel.add(showLeadLagCheckBox,      new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
      GridBagConstraints.WEST, GridBagConstraints.BOTH,
      new Insets(2, 2, 2, 2), 2, 2));
    // Only the logic box has weightx 1.0, so the lead/lag box stays at its preferred width on the
    // left and the rest of the row goes to the logic column.
    linkLabelPanel.add(showLogicCheckBox,        new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
      GridBagConstraints.WEST, GridBagConstraints.BOTH,
      new Insets(2, 2, 2, 2), 2, 2));

    add(directionPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
      new Insets(5, 5, 5, 5), 2, 2));
    add(linkLabelPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
      new Insets(5, 5, 5, 5), 2, 2));
     // Only the font panel has weighty 1.0, but it fills horizontally only and is anchored
     // north-west, so extra height ends up below it and the three groups stay at the top.
     add(fontPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
      new Insets(5, 5, 5, 5), 2, 2));
  }

  public void apply() {
    // Direction settings are applied first, then the two label flags and the font currently chosen
    // in the font panel.
    directionPanel.applyChanges();
    viewPreference.setShowLabels(showLeadLagCheckBox.isSelected());
    viewPreference.setShowLinks(showLogicCheckBox.isSelected());
    viewPreference.setFont(fontPanel.getCurrentFont());
  }
}
