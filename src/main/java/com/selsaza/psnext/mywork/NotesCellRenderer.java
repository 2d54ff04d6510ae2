/*
 * Renders a notes cell as a button whose icon pair shows the notes state. prepareRenderer styles a
 * helper panel to get the cell's background, passes the cell value to NotesButton.setNotesState
 * and returns the renderer itself. NotesButton turns a FieldIntegerData or a numeric String into a
 * state and picks the new, read or unread icons for states 0, 1 and 2.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ExtJButton;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class NotesCellRenderer extends GridButtonRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * The icons are loaded once for the class and shared by every renderer and button.
	 */
	public static final ImageIcon newNotesIcon = ImageUtil.loadIcon("newnotes.png"); //$NON-NLS-1$
	public static final ImageIcon newNotesPressedIcon = ImageUtil.loadIcon("newnotesd.png"); //$NON-NLS-1$
	public static final ImageIcon unreadNotesIcon = ImageUtil.loadIcon("unreadnotes.png"); //$NON-NLS-1$
	public static final ImageIcon unreadNotesPressedIcon = ImageUtil.loadIcon("unreadnotesd.png"); //$NON-NLS-1$
	public static final ImageIcon readNotesIcon = ImageUtil.loadIcon("readnotes.png"); //$NON-NLS-1$
	public static final ImageIcon readNotesPressedIcon = ImageUtil.loadIcon("readnotesd.png"); //$NON-NLS-1$

	/**
	 * The panel is only used to work out the background that GridCellComponent.applyStyle gives
	 * the cell; it is never returned.
	 */
	public JPanel panel = new JPanel();

	public NotesCellRenderer() {
		super(new NotesButton());
	}

	/**
	 * {@inheritDoc}
	 * @see com.selsaza.psnext.spreadsheet.GridButtonRenderer#prepareRenderer(
	 * com.selsaza.psnext.spreadsheet.GridCellRendererInfo,
	 * java.lang.Object)
	 */
    @Override
	public Component prepareRenderer(GridCellRendererInfo info, Object value) {
    	GridCellComponent.applyStyle(info, panel);
        ((NotesButton)getButton()).setNotesState(value);
        getButton().setBackground(panel.getBackground());
        // A transparent cell makes both the button and the renderer non-opaque, so the grid behind
        // them shows through.
        getButton().setOpaque(!info.isTransparent());
        this.setOpaque(!info.isTransparent());
    	return this;
    }



    public static class NotesButton extends ExtJButton {
		private static final long serialVersionUID = 1L;
		/**
		 * This is only the starting background; prepareRenderer replaces it with the cell's styled
		 * background.
		 */
		public Color highlightColor = new Color(195, 222, 255);

		public NotesButton() {
			super();
			setContentAreaFilled(false);
			setOpaque(true);
			setIcon(null);
			setContentAreaFilled(false);
			setPressedIcon(null);
			setBackground(highlightColor);
			// raised bevel gives the button a 3D look
			setBorder(BorderFactory.createRaisedBevelBorder());
		}

		public void setNotesState(Object value)
		{
			// Any other value type, including null, keeps the state at 0.
			int state = 0;
			if (value instanceof FieldIntegerData)
			{
				if (value != null) {
					FieldIntegerData integerData = (FieldIntegerData)value;
					state = integerData.getIntValue();
				}
			}
			else if (value instanceof String) try {
				// For example, "2" selects the unread icons, while "abc" fails to parse and shows
				// the new icons.
				state = Integer.valueOf((String) value).intValue();
			} catch (NumberFormatException e1) {
				// Nothing to do if string isn't a number: it stays at state=0
			}
			// A state outside 0 to 2 matches no case, so the button keeps the icons from the
			// previous call.
			switch(state){
				case 0: //New
					setPressedIcon(newNotesPressedIcon);
					setIcon(newNotesIcon);
					break;
				case 1: //Read
					setPressedIcon(readNotesPressedIcon);
					setIcon(readNotesIcon);
					break;
				case 2: //Unread
					setPressedIcon(unreadNotesPressedIcon);
					setIcon(unreadNotesIcon);
					break;
			}
		}
	}
}
