package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.OKCancelHelpPanel;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * This dialog lets the user choose which of the clipboard's data flavors
 * to paste into a grid. The method for creating this dialog 
 * is the <code>create()</code> static method.
 */
public class PasteSpecialDialog extends ExtJDialog implements ActionListener
{
    /** A listing of the resource bundles associated with this dialog. */
    public static ResourceBundle resources = 
                                      ExtResourceBundle.loadBundle("framework.PasteSpecialDialog");
                                      //$NON-NLS-1$
    
    /** Set to true when the dialog is closed by hitting the OK button. */
    private boolean      confirmed    = false;
    /** The Panel containing all of the components in the dialog. */
    private JPanel       panel        = new JPanel();
    /** The label above the list of data flavors. */
    private ExtJLabel    label        = new ExtJLabel(resources, "Paste_Data_"); //$NON-NLS-1$
    /** The list of data flavors from which to choose to paste special */
    private ExtJList     flavorList   = new ExtJList();
    /** The OKCancel and Help buttons along the bottom of the dialog. */
    private OKCancelHelpPanel buttonPanel  = new OKCancelHelpPanel();
    
    /**
     * Creates and shows a new modal PasteSpecialDialog.
     * 
     * @param grid    the grid in which the paste special occurred
     * @return        the new PasteSpecialDialog, or null if the grid has
     *                no Dialog or Frame ancestor
     */
    public static PasteSpecialDialog create(Grid grid)
    {
        // Use the nearest Dialog ancestor as parent, or else the nearest Frame.
        Dialog d = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class,grid);
        // A Dialog ancestor is preferred over a Frame so the dialog stays above an enclosing
        // dialog; with neither, no dialog is built and null is returned.
        if (d != null) {
            return new PasteSpecialDialog(d, grid);
        }
        else {
            Frame f = (Frame)SwingUtilities.getAncestorOfClass(Frame.class,grid);
            if (f != null) {
                return new PasteSpecialDialog(f, grid);
            }
        }
        return null;
    }
    
    /**
     * Creates a new <code>PasteSpecialDialog</code> with the specified parent.
     * @param par the parent to the component
     * @param grid the grid from which to paste special
     */
    private PasteSpecialDialog(Dialog par, Grid grid)
    {
        super(par);
        // init shows the modal dialog, so the constructor does not return until the user closes
        // it, and create returns an already closed dialog that only holds the result.
        this.init(grid);
    }
    
    /**
     * Creates a new <code>PasteSpecialDialog</code> with the specified parent.
     * @param par the parent to the component
     * @param grid the grid from which to paste special
     */
    private PasteSpecialDialog(Frame par, Grid grid)
    {
        super(par);
        this.init(grid);
    }

    /**
     * Sets up and shows the dialog.
     * @param grid    the grid from which to paste special
     */
    private void init(Grid grid) {
    // Initialize the resource bundle
        this.setTitleFromBundle(resources, "Paste_Special");
        
    // Set up the dialog as a modal dialog
        this.setModal(true);
        
    // Get the data flavors  
        Clipboard cb = this.getToolkit().getSystemClipboard();
        // Reads the system clipboard as it is when the dialog opens; later clipboard changes are
        // not reflected in the list.
        Transferable t = cb.getContents(this);
        DataFlavor[] flavors = t.getTransferDataFlavors();
        
    // Build the list of grid-compatible data flavors
        ArrayList acceptableFlavorList = new ArrayList();
        // One reusable transferable holds a single flavor at a time, so canPaste answers for each
        // clipboard flavor on its own; the array slot is overwritten each loop.
        SingleTransferable st = new SingleTransferable();
        for (int j = 0; j < flavors.length; j++) {
            st.flavors[0] = flavors[j];
            if (grid.acceptsTransferable(st)) {
                acceptableFlavorList.add(flavors[j]);
            }
        }
        
    // Load the data flavors into a list
        this.flavorList.setVisibleRowCount(5);
        this.flavorList.setModel(new IteratorListModel(new CollectionExtIterator(acceptableFlavorList)));
        // With no pasteable flavor OK is disabled, so getFieldData can only return a selected
        // flavor or null.
        if (acceptableFlavorList.isEmpty()) {
            this.buttonPanel.okButton.setEnabled(false);
        }
        else {
            // Selecting the first row means OK always confirms some flavor when the list is not
            // empty.
            this.flavorList.setSelectedIndex(0);
            // The renderer is set only when the list has entries; an empty list never needs it.
            this.flavorList.setCellRenderer(new FlavorRenderer());
        }
        
        this.layoutComponents();
        this.pack();
        
    // Add the listeners
        this.buttonPanel.okButton.addActionListener(this);
        this.buttonPanel.cancelButton.addActionListener(this);
        this.buttonPanel.helpButton.addActionListener(this);
        
    // Show the dialog
        this.show();
    } // init(Grid)
    
    /**
     * Lays out the components.
     */
    private void layoutComponents() {
        this.getContentPane().add(this.panel);
        this.panel.setLayout(new ExtGridBagLayout());
        this.panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // Enter in the dialog acts as OK.
        this.getRootPane().setDefaultButton(this.buttonPanel.okButton);
        
        this.panel.add(this.label,
               new GridBagConstraints(0, 0, 1, 1, 0, 0, 
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.NONE,
                                      new Insets(6, 6, 6, 6), 0, 0));
        this.panel.add(new JScrollPane(this.flavorList),
               new GridBagConstraints(0, 1, 1, 1, 1, 1, 
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.BOTH,
                                      new Insets(0, 6, 6, 6), 0, 0));
				// The button row spans three columns and keeps a zero vertical weight, so extra
				// height goes to the flavor list.
				this.panel.add(this.buttonPanel,
							         new GridBagConstraints(0, 2, 3, 1, 1, 0, 
									                                GridBagConstraints.EAST,
									                                GridBagConstraints.NONE,
									                                new Insets(6, 6, 6, 6), 0, 0));
    } // layoutComponents() 
    
    /**
     * An event handler to react to the user clicking on the buttons.
     * @param ev   the event indicating that an action occurred.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == this.buttonPanel.okButton) {
            // confirmed is set before dispose so getFieldData sees it once the modal show returns.
            this.confirmed = true;
            this.dispose();
        }
        else if (ev.getSource() == this.buttonPanel.cancelButton) {
            this.dispose();
        }
        else if (ev.getSource() == this.buttonPanel.helpButton) {
            this.openHelp("dlgPasteSpecial"); //$NON-NLS-1$
        }
    } // actionPerformed(ActionEvent)
    
    /**
     * Returns the data flavor selected by the user or returns null if the 
     * user did not confirm with OK.
     * @return the confirmed data flavor
     */
    public DataFlavor getFieldData() {
        // Cancel and closing the window both leave confirmed false, giving null.
        if (this.confirmed)
            return (DataFlavor)this.flavorList.getSelectedValue();
        return null;
    } // getFieldData
    
    /**
     * Formats the data flavor's values in the list so that the String flavor
     * is shown with the "Text_data" resource text instead of verbatim.
     */
    class FlavorRenderer extends DefaultListCellRenderer {
        /**
         * Creates a new <code>FlavorRenderer</code>.
         */
        public FlavorRenderer() {
            super();
        }
        
        /**
         * Overrides <code>DefaultListCellRenderer.getListCellRendererComponent</code>
         * to format the values appropriately.
         * @return the List Cell Renderer Component
         */
        @Override
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // Only the plain string flavor is renamed; every other flavor is drawn by its own
            // toString.
            if (value.equals(DataFlavor.stringFlavor)) {
                value = PasteSpecialDialog.resources.getString("Text_data"); //$NON-NLS-1$
            }
            return super.getListCellRendererComponent(list, 
                                                      value, 
                                                      index, 
                                                      isSelected,
                                                      cellHasFocus);
        } // getListCellRendererComponent
    } // class FlavorRenderer 
    
    /**
     * A transferable object that supports only one data flavor.  The data
     * is unneeded because all we want to know is whether the data is 
     * acceptable by the consumer or not.
     */
    class SingleTransferable implements Transferable {
        /** Storage for the flavor this transferable supports. */
        public DataFlavor[] flavors = new DataFlavor[1];
        
        /**
         * Creates a new Transferable that supports only one data flavor.
         */
        public SingleTransferable() {
            super();
        }
        
        /**
         * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
         */
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return this.flavors;
        }
        
        /**
         * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
         */
        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Compares against the single held flavor; this is only meaningful after the slot has
            // been filled.
            return (this.flavors[0].equals(flavor));
        }
        
        /**
         * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
         */
        @Override
        public Object getTransferData(DataFlavor flavor)
                                      throws UnsupportedFlavorException, IOException {
            // No data is ever supplied, since this transferable is only used to ask whether a
            // flavor could be pasted.
            return null;
        }
    } // class SingleTransferable

}
