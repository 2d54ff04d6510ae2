/*
 * Toggles a collaboration document between checked out and checked in, reading the selected
 * document from the shared CollaborationDataCache. applyEnabled relabels and enables the given
 * action according to who holds the file and the current user's permission level. actionPerformed
 * repeats the same tests before calling ForumFilePanel, so the two methods must stay in step. An
 * owner id above zero marks the file as checked out.
 */
package unnamed;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.ForumFilePanel;
import com.selsaza.psnext.collaboration.ForumTreeNode;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Action to Check Out/Check In a Collaboration document.
 */
public class CheckOutAction extends ExtAction
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("collaboration.actions.CollabActionStrings");
	
	/**
	 * Both icons are loaded once here, and applyEnabled swaps them onto the button.
	 */
	private ImageIcon checkOutIcon;
	private ImageIcon checkInIcon;
	private CollaborationDataCache dataCache;

	public CheckOutAction(final CollaborationDataCache pDataCache)
	{
		super(bundle, "Check_Out_Check_In", "Check_Out_Check_In_Tip", ImageUtil.loadMenuIcon("checkout_action.png"), null);
		checkOutIcon = ImageUtil.loadMenuIcon("checkout_action.png");
		checkInIcon = ImageUtil.loadMenuIcon("checkin_action.png");
		dataCache = pDataCache;
		setResourceKey("CollabCheckoutAction");
	}

	@Override
	public void applyEnabled(ExtAction pAction)
	{
		// Four outcomes follow. Held by the current user gives an enabled check in. Held by
		// someone else gives a disabled check out. Free with permission level 2 or more gives an
		// enabled check out. Free with level 0 or 1 gives a disabled check out with the
		// no-permission tip.
		if(pAction == null) return;

		ForumTreeNode ftn = dataCache.getDocumentNode();

		if(ftn != null && ftn.file != null)
		{
			if(ftn.file.getOwnerUserId() > 0)	/* Check to see if the file is already checked out. */
			{
				if(ftn.file.getOwnerUserId() == Client.getCurrentUser().getInternalID())
				{
					// Button text and icon are set only when the action has a button; menu text,
					// tooltip and enabled state are set in every case.
					if(pAction.getButton() != null)
					{
						pAction.getButton().setIcon(checkInIcon); 
						pAction.getButton().setText(bundle.getString("Check_In"));
					}

					pAction.setLocalizedText(bundle, "Check_In_");
					pAction.setLocalizedToolTip(bundle, "Check_In_Cur_Doc_Tip");
					pAction.setEnabled(true);
				}
				else
				{
					if(pAction.getButton() != null)
					{
						pAction.getButton().setIcon(checkOutIcon);
						pAction.getButton().setText(bundle.getString("Check_Out"));
					}
					
					pAction.setLocalizedText(bundle, "Check_Out_");
					pAction.setLocalizedToolTip(bundle, "Checked_Out_By_Another_User_Tip");
					pAction.setEnabled(false);
				}
			}
			else
			{
				if(ftn.file.getEffectivePermissionLevel() > 1)
				{
					if(pAction.getButton() != null)
					{
						pAction.getButton().setIcon(checkOutIcon);
						pAction.getButton().setText(bundle.getString("Check_Out"));
					}
					
					pAction.setLocalizedText(bundle, "Check_Out_");
					pAction.setLocalizedToolTip(bundle, "Check_Out_Cur_Doc_Tip");
					pAction.setEnabled(true);
				}
				else
				{
					if(pAction.getButton() != null)
					{
						pAction.getButton().setIcon(checkOutIcon);
						pAction.getButton().setText(bundle.getString("Check_Out"));
					}
					
					pAction.setLocalizedText(bundle, "Check_Out_");
					pAction.setLocalizedToolTip(bundle, "Check_Out_No_Permissions_Tip");
					pAction.setEnabled(false);
				}
			}
		}
		else
		{
			if(pAction.getButton() != null)
			{
				pAction.getButton().setIcon(checkOutIcon);
				pAction.getButton().setText(bundle.getString("Check_Out"));
			}
			
			// With no selected document, the strings are resolved here and set directly, instead
			// of through the localized setters the other branches use.
			pAction.setMenuText(bundle.getString("Check_Out_"));
			pAction.setToolTip(bundle.getString("Check_Out_No_Cur_Doc_Tip"));
			pAction.setEnabled(false);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent pEvent)
	{
		ForumTreeNode ftn = dataCache.getDocumentNode();

		if(ftn != null && ftn.file != null)
		{
			// A file held by another user fails both tests, so nothing runs apart from the
			// superclass call.
			if(ftn.file.getOwnerUserId() > 0)	// Check to see if the file is already checked out.
			{
				if(ftn.file.getOwnerUserId() == Client.getCurrentUser().getInternalID())	// If file is checked out to me, then this is a check in operation.
				{
					ForumFilePanel.checkInFile(ftn.file, dataCache);
				}
			}
			else
			{
				if(ftn.file.getEffectivePermissionLevel() > 1)	// If file is not checked out, then this is a check out operation.
					ForumFilePanel.checkOutFile(ftn.file, dataCache);
			}
		}

		super.actionPerformed(pEvent);
	}
}
