/*
 * Renders the issue link button in a grid cell, choosing the button's icon from the issue's state.
 * The icon is chosen once, when the button is built from the container's data provider.
 * prepareRenderer only restyles the button, so the icon does not change between renders of the
 * same renderer. An issue that has a type uses that type's icons; otherwise the built-in link
 * images loaded as static fields are used. The tooltip is the same resource text for every cell.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ExtJButton;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class IssueLinkCellRenderer extends GridButtonRenderer {
    /**
     * Loaded once when the class initialises and shared by all buttons whose issue has no type.
     */
    public static final ImageIcon openIcon = ImageUtil.loadIcon ("linkissueopen.png");
    public static final ImageIcon closedIcon = ImageUtil.loadIcon ("linkissueclosed.png");
    public static final ImageIcon overdueIcon = ImageUtil.loadIcon ("linkissueoverdue.png");
    public boolean active = false;
    /**
     * Never shown. It only receives the grid style so that its background can be copied to the
     * button.
     */
    public JPanel panel = new JPanel (); 
    public FieldCellRendererContainer container;

    public static class IssueLinkButton extends ExtJButton {
        public IssueLinkButton (FieldCellRendererContainer container) {
            super ();
            
            // The content area is not filled but the button is opaque, so the background colour
            // set during preparation is what shows.
            setContentAreaFilled (false);
            setOpaque (true);
            setIcon (null);
            setPressedIcon (null);
            // If the provider is not an issue, the button keeps no icon and no border.
            if (container.getDataProvider() != null && container.getDataProvider() instanceof IssueObject) {
                IssueObject info = (IssueObject) container.getDataProvider();
                int statusCode = info.getStatusCode (container.getSandbox());
                Date current = new Date ();
                IssueType typeInfo = info.getIssueType(container.getSandbox());
                if (typeInfo != null) {
                    // For typed issues that are not simple topics, status code 0 means open. An
                    // open issue whose due date has passed gets the overdue icon; for example,
                    // status 0 with a due date of yesterday is overdue. Any other status gets the
                    // closed icon, whatever the date.
                    if (!typeInfo.getSimpleTopic()) {
                        if (statusCode == 0) {
                            if (current.getTime () > info.getDueDate().getTime ()) {
                                setIcon (typeInfo.getOverdueIcon());
                            } else {
                                setIcon (typeInfo.getOpenIcon());
                            }
                        } else {
                            setIcon (typeInfo.getClosedIcon());                    
                        }
                    } else {
                        // Simple topics ignore the status code and never get the closed icon.
                        // Their state comes from a start date held in the client's date cache.
                        Date startDate = Client.getServices().getCacheManager().getDateCache().getStartDate(info.getInternalId());
                        if (startDate != null) {
                            long secsAfterCertainDay = 0;
                            long certainDayInMillis = info.getDueDate().getTime ();
                            
                            Date date = startDate;                  
                            long millis = date.getTime();
                            // Overdue only when the start date is before the due date and the
                            // delay is positive. For example, a start before the due date with a
                            // delay of 2 is overdue, but a start on or after the due date is open
                            // even with a delay.
                            if (millis < certainDayInMillis && info.getDelay () > 0) {
                                
                                setIcon(typeInfo.getOverdueIcon());
                            }
                            else {
                                setIcon(typeInfo.getOpenIcon());
                            }
                        }
                        else {
                                                    // Without a cached start date, a positive delay
                                                    // alone makes the issue overdue.
                                                    if (info.getDelay () > 0) {
                                setIcon(typeInfo.getOverdueIcon());
                            }
                            else {
                                setIcon(typeInfo.getOpenIcon());
                            }
                            
                        }
                    } 
                } else {
                    // Untyped issues follow the same open, overdue and closed rule as typed
                    // non-simple issues, but use the built-in icons.
                    if (statusCode == 0) {
                        if (current.getTime () > info.getDueDate().getTime ()) {
                            setIcon (overdueIcon);
                        } else {
                            setIcon (openIcon);
                        }
                    } else {
                            setIcon (closedIcon);
                    }
                }
                // The raised bevel is added only for issue providers, whether or not an icon was
                // set.
                setBorder (BorderFactory.createRaisedBevelBorder());
            }
        }
    }

    public IssueLinkCellRenderer (FieldCellRendererContainer container) {
        super (new IssueLinkButton (container));
        this.container = container;
    }

    /**
	 * prepareRenderer
	 *
	 * @param info GridCellRendererInfo
	 * @param value Object
	 * @return Component
     */
	@Override
	public Component prepareRenderer(GridCellRendererInfo info, Object value) {
        // The button takes the cell's styled background, and both the button and the renderer are
        // opaque unless the cell is transparent. The renderer itself, not the bare button, is
        // returned.
        GridCellComponent.applyStyle (info, panel);
        getButton ().setBackground (panel.getBackground ());
        getButton ().setOpaque (!info.isTransparent());
        setOpaque (!info.isTransparent());
		return this;
	}

    @Override
    public String getToolTipText (MouseEvent event) {
    	// Returns the same tooltip whatever the mouse position or issue.
    	return CollaborationUtilities.resourceBundle.getString ("LinkFieldTooltip");
    }
 
}
