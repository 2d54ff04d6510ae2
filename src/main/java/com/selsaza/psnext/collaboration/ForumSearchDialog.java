/*
 * Shows a search dialog for forum content with Close and Help buttons. The constructor builds the
 * search panels and adds them as tabs, then getFieldData lays out the window and wires the
 * buttons. In document mode there is a single tab for posts and documents; otherwise there is a
 * posts tab and an issues tab. Any failure while building is reported, and the dialog keeps
 * whatever was built. A custom tab selection model sets the help page each time the selected tab
 * changes, and Help then shows that page.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class ForumSearchDialog extends ExtJDialog
{

    // === Public Constants =================================================================================================
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName( "collaboration.ForumSearchDialog".intern() );

    // === Public Data Members ==============================================================================================
    public DockableComponent dockableComponent;
    public CollaborationDataCache dataCache;
    
    // === Private Data Members =============================================================================================
    private JPanel                  mainPanel = new JPanel();
    private ExtGridBagLayout        mainLayout = new ExtGridBagLayout();
    private ExtGridBagLayout        contentLayout = new ExtGridBagLayout();
    private ExtJTabbedPane          tabbedPane = new ExtJTabbedPane();
    private JPanel                  buttonPanel = new JPanel();
    private ExtJButton              helpButton = new ExtJButton();
    private ExtJButton              closeButton = new ExtJButton();
    private Border                  emptyBorder;
    public ForumGeneralSearchPanel generalSearchPanel = null;
    public ForumIssueSearchPanel   issueSearchPanel = null;
    public GridLayout buttonLayout = new GridLayout();
    public boolean documentMode;
    
    // === Private Member Functions =========================================================================================
    private void getFieldData() throws Exception
    {
        tabbedPane.setName("tbpCollabSearch");
        generalSearchPanel.setName("tabCollabGeneralSearch");
        if (!documentMode)
            issueSearchPanel.setName("tabCollabIssueSearch");
        helpButton.setName("bHelp");
        emptyBorder = BorderFactory.createEmptyBorder(3, 0, 3, 0);
        mainPanel.setLayout(mainLayout);
        getContentPane().setLayout(contentLayout);
        helpButton.setBundleText( resourceBundle, "Help".intern() );
        helpButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                onHelpClicked(e);
            }

        });
        // Close is the default button, so pressing Enter in the dialog closes it.
        super.getRootPane().setDefaultButton( closeButton);
        closeButton.setBundleText( resourceBundle, "Close".intern() );
        closeButton.setName("bCollabSearchClose");
        closeButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCloseClicked(e);
            }

        });
        // GridLayout's default of one row puts Close and Help side by side at equal widths, 12
        // pixels apart.
        buttonPanel.setLayout(buttonLayout); 
        mainPanel.setBorder(emptyBorder);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 12));
        buttonLayout.setHgap(12);
        buttonLayout.setVgap(12);
        // The internal padding of 400 and 300 makes the main panel's minimum size that much wider
        // and taller than its contents.
        this.getContentPane().add(mainPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 400, 300));
        mainPanel.add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
        // The button row takes no extra height and is anchored east without fill. The buttons
        // therefore keep their natural size on the right, while the tabs get all the added space.
        mainPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(closeButton, null);
        buttonPanel.add(helpButton, null);
        // Only outside document mode is there a second tab, so index 1 exists only then.
        if (!documentMode)
        {
            tabbedPane.setSelectedIndex(1);
        }
        // The new model starts with no selection, so selecting index 0 afterwards is a real change
        // and sets the help page.
        tabbedPane.setModel(new TabbedPanelModel());
        tabbedPane.setSelectedIndex(0);
    }
    
    
    /**
     * Ignores a request for the tab already selected. Any real change sets the same help page,
     * whichever tab is chosen.
     */
    private class TabbedPanelModel extends DefaultSingleSelectionModel
    {
        public static final long serialVersionUID = -2551839087513956962L;
        @Override
        public void setSelectedIndex(int row)
        {
            if (row!=getSelectedIndex())
            {
                super.setSelectedIndex(row);
                setHelpPage("dlgCollaborationSearch"); 
            }
        }
    }
    
    // === Public Member Functions ==========================================================================================
    
    public ForumSearchDialog(Frame i_owner, DockableComponent p_dc, CollaborationDataCache p_cache, boolean p_documentMode)
    {
        super( i_owner, false );
        setName("dlgCollabSearch");
        dockableComponent = p_dc;
        dataCache=p_cache;
        documentMode=p_documentMode;
        try
        {
            // The panels are created and added as tabs before getFieldData, which names them and
            // places the tabbed pane.
            generalSearchPanel = new ForumGeneralSearchPanel(this, dataCache, p_documentMode);
            if (p_documentMode)
                tabbedPane.addBundleTab(resourceBundle, "Posts_and_Documents".intern(), generalSearchPanel);
            else
                tabbedPane.addBundleTab(resourceBundle, "Posts".intern(), generalSearchPanel);
            if (!p_documentMode)
            {
                issueSearchPanel  = new ForumIssueSearchPanel(this, dataCache);
                tabbedPane.addBundleTab(resourceBundle, "Issues".intern(), issueSearchPanel);
            }
            // Get components associated with the frame
            getFieldData();
            // Setup frame basic configuration
            setBundleTitle( resourceBundle, "Search".intern() );
        } catch (Exception i_e)
        {
            // The error is reported, not rethrown, so the caller still gets a dialog, possibly
            // with missing tabs or layout.
            ErrorProcessing.reportWithContext(i_e, "Initialization error in ForumSearchDialog".intern());
        }
    }
    
    
    

    // ---- UI Event And Action Handlers -------------------------------------------------------------------------------------
    public void onCloseClicked(ActionEvent i_e)
    {
        this.dispose();
    }
 
    public void onHelpClicked(ActionEvent i_e)
    {
        // Shows whatever help page the tab selection model last set.
        showHelp();
    }

}
