/*
 * Shows the attachments of a message being edited and lets the user open, save or delete the
 * selected one. The list model is built from an iterator over the shared LinkedNodeList, so a list
 * index maps straight to links.get(index). Each action finds the ForumAttachmentPanel for the
 * selected link through the edit dialog's findPanel and hands the work to that panel. The dialog
 * itself only reads links. After a delete, the list model is rebuilt so the list follows the
 * current contents of links.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

public class ForumAttachmentManageDialog extends ExtJDialog
{

    /**
     * Supplies the localized title, button and label texts through the keys used below.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.ForumAttachmentManageDialog"); //$NON-NLS-1$
    /**
     * @uml.property name="contentBorder"
     * @uml.associationEnd
     */
    public Border contentBorder;
    /**
     * @uml.property name="contentPanel"
     * @uml.associationEnd
     */
    public JPanel contentPanel = new JPanel();
    /**
     * @uml.property name="panelBorder"
     * @uml.associationEnd
     */
    public Border panelBorder;
    /**
     * @uml.property name="contentLayout"
     * @uml.associationEnd
     */
    public ExtGridBagLayout contentLayout = new ExtGridBagLayout();
    /**
     * @uml.property name="attachmentPanel"
     * @uml.associationEnd
     */
    public JPanel attachmentPanel = new JPanel();
    /**
     * @uml.property name="attachmentLayout"
     * @uml.associationEnd
     */
    public ExtGridBagLayout attachmentLayout = new ExtGridBagLayout();
    /**
     * @uml.property name="buttonPanel"
     * @uml.associationEnd
     */
    public JPanel buttonPanel = new JPanel();
    /**
     * @uml.property name="helpButton"
     * @uml.associationEnd
     */
    public ExtJButton helpButton = new ExtJButton();
    /**
     * @uml.property name="closeButton"
     * @uml.associationEnd
     */
    public ExtJButton closeButton = new ExtJButton();
    /**
     * @uml.property name="attachmentList"
     * @uml.associationEnd
     */
    public ExtJList attachmentList = new ExtJList();
    /**
     * @uml.property name="actionPanel"
     * @uml.associationEnd
     */
    public JPanel actionPanel = new JPanel();
    /**
     * @uml.property name="openButton"
     * @uml.associationEnd
     */
    public ExtJButton openButton = new ExtJButton();
    /**
     * @uml.property name="saveAsButton"
     * @uml.associationEnd
     */
    public ExtJButton saveAsButton = new ExtJButton();
    /**
     * @uml.property name="actionLayout"
     * @uml.associationEnd
     */
    public ExtGridBagLayout actionLayout = new ExtGridBagLayout();
    /**
     * @uml.property name="deleteButton"
     * @uml.associationEnd
     */
    public ExtJButton deleteButton = new ExtJButton();
    /**
     * @uml.property name="attachmentsLabel"
     * @uml.associationEnd
     */
    public ExtJLabel attachmentsLabel = new ExtJLabel(false);
    /**
     * @uml.property name="links"
     * @uml.associationEnd
     */
    public LinkedNodeList links;
    /**
     * @uml.property name="editDialog"
     * @uml.associationEnd
     */
    public ForumMessageEditDialog editDialog;
    /**
     * @uml.property name="buttonLayout"
     * @uml.associationEnd
     */
    public GridLayout buttonLayout = new GridLayout();

    public ForumAttachmentManageDialog(Frame frame, ForumMessageEditDialog editDialog, LinkedNodeList al)
    {
	// The dialog title comes from the "Manage_Attachments" key of this bundle.
	super(frame, resourceBundle, "Manage_Attachments", true);
	try
	{
	    // links and editDialog are set before jbInit and the model setup. A null list makes
	    // extIterator throw, and that exception is reported below instead of propagating.
	    links = al;
	    this.editDialog = editDialog;
	    jbInit();
	    ExtIterator it = links.extIterator();
	    IteratorListModel ilm = new IteratorListModel(it);
	    attachmentList.setModel(ilm);
	    // Single selection keeps each action tied to exactly one link.
	    attachmentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    attachmentList.setBorder(BorderFactory.createLoweredBevelBorder());
	} catch (Exception ex)
	{
	    // Any setup failure is reported here rather than thrown, so the caller still gets a dialog
	    // that may be only partly built.
	    ErrorProcessing.report(ex);
	}
    }

    private void jbInit() throws Exception
    {
	contentBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
	panelBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);

	// The 12-pixel empty border pads all four sides of the content.
	contentPanel.setBorder(panelBorder);
	contentPanel.setLayout(contentLayout);
	attachmentPanel.setLayout(attachmentLayout);
	buttonPanel.setLayout(buttonLayout);

	// Making the close button the default button lets Enter close the dialog.
	getRootPane().setDefaultButton(closeButton);

	helpButton.setName("bHelp"); //$NON-NLS-1$
	helpButton.setBundleText(resourceBundle, "Help"); //$NON-NLS-1$
	helpButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		onHelp(e);
	    }
	});
	closeButton.setName("bOK"); //$NON-NLS-1$
	closeButton.setBundleText(resourceBundle, "Close"); //$NON-NLS-1$
	closeButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		onClose(e);
	    }
	});
	openButton.setName("bOpen"); //$NON-NLS-1$
	openButton.setBundleText(resourceBundle, "Open"); //$NON-NLS-1$
	openButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		onOpen(e);
	    }
	});
	saveAsButton.setName("bSaveAs"); //$NON-NLS-1$
	saveAsButton.setBundleText(resourceBundle, "Save_As_"); //$NON-NLS-1$
	saveAsButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		onSaveAs(e);
	    }
	});
	actionPanel.setLayout(actionLayout);
	deleteButton.setName("bDelete"); //$NON-NLS-1$
	deleteButton.setBundleText(resourceBundle, "Delete"); //$NON-NLS-1$
	deleteButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		onDelete(e);
	    }
	});
	attachmentsLabel.setName("labelAttachments"); //$NON-NLS-1$
	attachmentsLabel.setBundleText(resourceBundle, "Attachments_"); //$NON-NLS-1$
	attachmentsLabel.setLabelFor(attachmentList);
	attachmentList.setName("listAttach"); //$NON-NLS-1$
	buttonLayout.setHgap(12);
	buttonLayout.setVgap(0);
	getContentPane().add(contentPanel, BorderLayout.CENTER);
	// contentPanel stacks the label in row 0, the list area in row 1 and the buttons in row 4.
	// Only row 1 takes extra height.
	contentPanel.add(attachmentPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
		, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	// The list fills column 0 and takes all spare space, with a 12-pixel gap to its right and
	// below it.
	attachmentPanel.add(attachmentList, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
		, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 12, 12), 0, 0));
	// The action buttons sit in column 1 at their preferred size, pinned to the top.
	attachmentPanel.add(actionPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
		, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	actionPanel.add(openButton, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0
		, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 0, 0));
	actionPanel.add(saveAsButton, new GridBagConstraints(0, 1, 1, 1, 0.1, 0.0
		, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 0, 0));
	actionPanel.add(deleteButton, new GridBagConstraints(0, 2, 1, 1, 0.1, 0.0
		, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	// Close and Help share a GridLayout with a 12-pixel horizontal gap and stay at the right edge.
	contentPanel.add(buttonPanel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
		, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	buttonPanel.add(closeButton, null);
	buttonPanel.add(helpButton, null);
	contentPanel.add(attachmentsLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
		, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	// A minimum size of 74 by 26 pixels applies to both bottom buttons.
	closeButton.setMinimumSize(new Dimension(74, 26));
	helpButton.setMinimumSize(new Dimension(74, 26));
    }

    public void onClose(ActionEvent evt)
    {
	// Closes the dialog without changing links or the edit dialog.
	dispose();
    }

    public void onHelp(ActionEvent e)
    {
	// Opens the help topic for this dialog by its fixed key.
	openHelp("dlgCollaborationNewEditPost_dlgManageAttachments");
    }

    public void onOpen(ActionEvent e)
    {
	// With nothing selected, the index is -1 and the action does nothing.
	int idx = attachmentList.getSelectedIndex();
	if (idx == -1)
	    return;

	// The selected index is used directly on links, because the list model was built from this
	// same list in the same order.
	ForumAttachmentLink fal = (ForumAttachmentLink) links.get(idx);
	ForumAttachmentPanel panel = editDialog.findPanel(fal);
	// A link with no matching panel is logged to standard output, and the action is dropped.
	if (panel == null)
	{
	    System.out.println("(Debug) Was unable to find panel for link!");
	    return;
	}

	// Opening is left entirely to the panel that shows this attachment.
	panel.openAttachment();
    }

    public void onSaveAs(ActionEvent e)
    {
	int idx = attachmentList.getSelectedIndex();
	if (idx == -1)
	    return;

	ForumAttachmentLink fal = (ForumAttachmentLink) links.get(idx);
	ForumAttachmentPanel panel = editDialog.findPanel(fal);
	if (panel == null)
	{
	    System.out.println("(Debug) Was unable to find panel for link!");
	    return;
	}
	// Saving is delegated to the panel in the same way as opening.
	panel.saveAttachmentAs();
    }

    public void onDelete(ActionEvent evt)
    {
	int idx = attachmentList.getSelectedIndex();
	if (idx == -1)
	    return;
	ForumAttachmentLink fal = (ForumAttachmentLink) links.get(idx);
	ForumAttachmentPanel panel = editDialog.findPanel(fal);
	if (panel == null)
	{
	    System.out.println("(Debug) Was unable to find panel for link!");
	    return;
	}

	// Deletion goes through the panel; the dialog does not remove the link from links itself.
	panel.requestDelete();

	// update the list
	ExtIterator it = links.extIterator();
	// A new model built from a fresh iterator replaces the old one, so the list shows links as it
	// stands after requestDelete.
	IteratorListModel ilm = new IteratorListModel(it);
	attachmentList.setModel(ilm);
    }
}
