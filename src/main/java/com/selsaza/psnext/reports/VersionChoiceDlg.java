/*
 * A dialog that shows one checkbox per project version in the registry and returns the chosen
 * versions as a bitmask. The constructor takes a starting mask and ticks each box whose version's
 * hasFlags check passes for it. OK ORs together the masks of the ticked boxes, stores the result
 * in selectedVersions and sets confirmed. Cancel closes without touching either value. The caller
 * constructs the dialog, shows it, and then reads isConfirmed() and selectedVersions.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VersionChoiceDlg extends ExtJDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by every instance for the button captions and the empty-choice notice; the per-dialog
     * resources field is used only for the dialog itself and its message label.
     */
    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("reports.VersionChoiceDlg");
    private ExtJButton cancelButton = new ExtJButton(bundle, "Cancel");
    private ExtJButton okButton = new ExtJButton(bundle, "OK");
    private ExtJButton helpButton = new ExtJButton(bundle, "Help");
    /**
     * Holds only the version checkboxes, in registry order; the OK handler walks its children to
     * rebuild the mask.
     */
    private JPanel versionPanel;
    
    /**
     * Becomes true only when OK is pressed with at least one non-zero mask ticked; stays false
     * after Cancel or when the window is closed.
     */
    private boolean confirmed = false;
    
    /**
     * Input mask before the dialog is shown, and the chosen mask afterwards; it is left unchanged
     * unless the choice is confirmed.
     */
    public int selectedVersions = 0;
    public String message;
    public ResourceBundle resources = null;

    public VersionChoiceDlg(ResourceBundle resources, String title, String message, int selectedVersions) {
      super(Client.getMainFrame(), resources, title, true);
      this.message = message;
      this.resources = resources;
      this.selectedVersions = selectedVersions;
      // getFieldData reads message, resources and selectedVersions, so it must run after they are
      // assigned.
      getFieldData();
      // pack runs after getFieldData, so the window ends at the layout's preferred size rather
      // than the 300 by 300 set there.
      pack();
    }
    
    public void getFieldData() {
        versionPanel = new JPanel(new ExtGridBagLayout());
        versionPanel.setBorder(BorderFactory.createEtchedBorder());
        int ypos = 0;
        // Rows follow the iteration order of the registry's values.
        for (Iterator i = Project.registry.values().iterator(); i.hasNext(); ) {
            Project.ProjectVersion v = (Project.ProjectVersion)i.next();
            boolean selected = (v.hasFlags(selectedVersions));
            // Each checkbox gets its own grid row (ypos counts 0, 1, 2, ...) and stretches across
            // the panel's single column.
            versionPanel.add(new ProjectVersionCheckBox(v, selected), new GridBagConstraints(0, ypos++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 6, 1, 6), 0, 0) );
        }
        this.getContentPane().setLayout(new ExtGridBagLayout());
        // Rows 0 and 1 span all four columns so the message and the version panel sit above the
        // button row.
        this.getContentPane().add(new ExtJLabel(resources, message), new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 6, 3, 6), 0, 0));
        this.getContentPane().add(versionPanel, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 6, 3, 6), 0, 0));
        // An empty label with both weights at 1.0 takes up the spare width and height, which
        // pushes OK, Cancel and Help into columns 1 to 3 at the right.
        this.getContentPane().add(new JLabel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 3, 6, 3), 0, 0));
        this.getContentPane().add(okButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 3, 6, 3), 0, 0));
        this.getContentPane().add(cancelButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 3, 6, 3), 0, 0));
        this.getContentPane().add(helpButton, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 3, 6, 3), 0, 0));
        helpButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent event){
                showHelp();
            }
        });
        cancelButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent event){
                // Disposing here leaves confirmed false and selectedVersions at its starting
                // value, so the caller sees no choice.
                dispose();
            }
        });
        okButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent event){
                // Worked example: if the ticked versions have masks 1 and 4, chosen becomes 1 | 4
                // = 5.
                int chosen = 0;
                for (int i = 0; i < versionPanel.getComponentCount(); i++) {
                    Component c = versionPanel.getComponent(i);
                    // The type check skips any other component that may sit in the panel.
                    if (c instanceof ProjectVersionCheckBox) {
                        ProjectVersionCheckBox checkbox = (ProjectVersionCheckBox)c;
                        if (checkbox.isSelected()) {
                            chosen |= checkbox.version.getMask();
                        }
                    }
                }
                
                // Zero means no box was ticked, or only boxes with a zero mask; the dialog then
                // stays open and shows a notice, so a confirmed result is never an empty mask.
                if (chosen != 0) {
                		selectedVersions = chosen;
                		confirmed = true;
                		dispose();
                } else {
                		MessageDialog.showNotice(bundle, "At_least_one_version_must");
                }
            }
        });
        this.setSize(300, 300);
    }
    
    /**
     * Callers should check this before reading selectedVersions, because a cancelled dialog still
     * holds the starting mask there.
     */
    public boolean isConfirmed() {
    	return confirmed;
    }

    /**
     * A checkbox that keeps its version so the OK handler can read the version's mask; the caption
     * comes from the version's toString.
     */
    static class ProjectVersionCheckBox extends ExtJCheckBox {
        private static final long serialVersionUID = 1L;
        public Project.ProjectVersion version;
        
        public ProjectVersionCheckBox(Project.ProjectVersion version, boolean selected) {
            super(version.toString(), selected);
            this.version = version;
        }
    }
}
