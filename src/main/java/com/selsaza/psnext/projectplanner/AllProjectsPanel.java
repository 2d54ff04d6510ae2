/*
 * Shows two radio buttons in a titled box that choose between current projects only and all
 * projects, backed by a Pref object. The constructor lays out the controls, then selects the
 * button that matches prefs.isShowAllProjects(). Nothing is written back until savePreference
 * runs, which stores whether the all-projects button is selected.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class AllProjectsPanel extends JPanel {
    public AllProjectsPanel(Pref prefs) {
        this.prefs = prefs;
        layoutControls();
        // Both buttons are set explicitly from the same preference, so exactly one starts
        // selected.
        currentProjectsButton.setSelected(!prefs.isShowAllProjects());
        allProjectsButton.setSelected(prefs.isShowAllProjects());
    }

    public void layoutControls() {
        currentProjectsButton.setBundleText(AllProjectsPanel.bundle,
                "CurrProjBtn");
        allProjectsButton.setBundleText(AllProjectsPanel.bundle, "AllProjBtn");
        // The shared group keeps the two choices mutually exclusive.
        buttonGroup.add(currentProjectsButton);
        buttonGroup.add(allProjectsButton);
        ExtJTitledPanel panel = new ExtJTitledPanel();
        panel.setTitleFromBundle(AllProjectsPanel.bundle, "ProjectsBox");
        panel.setLayout(radioLayout);
        panel.add(currentProjectsButton, null);
        panel.add(allProjectsButton, null);
        setLayout(new ExtGridBagLayout());
        add(
                panel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.NORTHEAST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
    }

    public void savePreference() {
        prefs.setShowAllProjects(allProjectsButton.isSelected());
    }

    // Attributes
    private Pref prefs;

    private ButtonGroup buttonGroup = new ButtonGroup();

    private ExtJRadioButton currentProjectsButton = new ExtJRadioButton();
    private ExtJRadioButton allProjectsButton = new ExtJRadioButton();

    /**
     * Two rows and one column, one button per row.
     */
    private GridLayout radioLayout = new GridLayout(2, 1);

    public static ResourceBundle bundle = ExtResourceBundle.getBundle("projectplanner.AllProjectsPanel");

    /**
     * Any object that exposes this flag can back the panel.
     */
    public interface Pref {
        public boolean isShowAllProjects();

        public void setShowAllProjects(boolean b);
    }
}
