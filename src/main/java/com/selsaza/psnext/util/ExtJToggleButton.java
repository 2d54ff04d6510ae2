package com.selsaza.psnext.util;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.help.ToolTipProvider;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;

/**
 * Extensions to JToggleButton. 
 * See ExtJButton for more details. 
 */

public class ExtJToggleButton extends JToggleButton implements ToolTipProvider {
	private boolean outlined = false;
	private JToolTip toolTip = null;

	private String actionName = null;
	private String helpGroup = null;
	private String fallbackKey = null;
	private String tipKey = null;
	private boolean helpRegistered = false;
	private MouseListener helpEditListener = null;

	// paints the button border only while the mouse is over it
	private static final MouseListener borderRolloverListener = new MouseAdapter() {
		@Override
		public void mouseEntered(MouseEvent event) {
			((JButton) event.getSource()).setBorderPainted(true);
		}

		@Override
		public void mouseExited(MouseEvent event) {
			((JButton) event.getSource()).setBorderPainted(false);
		}
	};

	public ExtJToggleButton() { super(); }
	public ExtJToggleButton(Icon icon) { super(icon); }
	public ExtJToggleButton(Icon icon, boolean selected) { super(icon, selected); }

	public ExtJToggleButton(ExtAction action) {
		super();
		bindAction(action);
	}

	// ---- Popup help ----

	@Override
	public void addNotify() {
		super.addNotify();
		if (Util.isPopupHelpEnabled() && Util.isHelpEditMode() && helpEditListener == null) {
			helpEditListener = new PopupHelpEditListener();
			addMouseListener(helpEditListener);
		}
		// register with help only once
		if (!helpRegistered) {
			Help.getInstance().register(this);
			helpRegistered = true;
		}
	}
	
	public void installAction(ExtAction action) {
		bindAction(action);
	}

	public void bindAction (ExtAction action) {
		super.setAction(action);
		// make sure the action is pointing to this button object for updates
		action.setButton(this);
		// name the button after the action's resource key
		String key = action.getResourceKey();
		// Prefix "b" keeps the button name apart from the bare key; key "Save" names it "bSave".
		if (key != null) setName("b" + key);
		// set up the label, turning an '&' marker into the mnemonic
		if (!action.isKeepFocus()) {
			// no text label for this action
			setText("");
		} else {
			String label = action.getLabel();
			// One '&' marks the mnemonic; "&Open" becomes "Open" with mnemonic 'O' at index 0. A
			// trailing '&' is left in the label.
			int macIndex = label.indexOf('&');
			if (macIndex > -1 && macIndex < label.length() - 1) {
				label = label.substring(0 , macIndex) + label.substring(macIndex + 1);
				// The cleaned label is written back so the action no longer carries the marker.
				action.setLabel(label);
				setMnemonic(label.charAt(macIndex));
				setDisplayedMnemonicIndex(macIndex);
			}
			setText(label);
		}
	}
	
	/** A highlighted button shows the roll-over effect, as ExtJButton does. */
	public void setHighlighted(boolean highlighted) {
		setRolloverEnabled(highlighted);
	}

	public ExtAction getExtAction() {
		return (ExtAction)getAction();
	}


	public void setOutlined(boolean outline) {
		outlined = outline;
	}

	public boolean isOutlined() {
		return outlined;
	}

	@Override
	public void paintComponent(Graphics g) {
		if (outlined) Util.setAntialiasing(g, true);
		super.paintComponent(g);
	}

	@Override
	public void fireActionPerformed(ActionEvent event) {
		try {
			super.fireActionPerformed(event);
		} catch (Throwable t) {
			// Exceptions from listeners are reported and not passed on.
			ErrorProcessing.reportError(t , "Error from ExtJToggleButton actionPerformed()");
		}
	}

	// ignore Alt key bindings for buttons without label text, so toolbar buttons
	// are not triggered by mnemonic key hits
	@Override
	public boolean processKeyBinding(
			KeyStroke ks, KeyEvent ev, int condition, boolean pressed) {
		// Only label-less buttons drop Alt strokes; the other bindings still go through.
		if ((0 != (ev.getModifiers() & InputEvent.ALT_MASK)) && getText().length() == 0)
			return false;
		else
			return super.processKeyBinding(ks, ev, condition, pressed);
	}

	// ---- setup of the button -----

	@Override
	public void setName(String nm) {
		super.setName(nm);
		// Registers again on every rename, besides the one-time registration in addNotify.
		Help.getInstance().register(this);
	}

	public String getActionName() {
		if (getAction() instanceof ExtAction) return getExtAction().getResourceKey();
		return getName();
	}

	@Override
	public String getHelpGroup() {
		if (getAction() != null && getAction() instanceof ExtAction)
			return ((ExtAction)getAction()).getBundleName();
		else return helpGroup;
	}

	@Override
	public String getHelpSection() { 
		if (getAction() != null && getAction() instanceof ExtAction)
			return ((ExtAction)getAction()).getNameKey();
		else if (fallbackKey != null) return fallbackKey;
		else return getActionName();
	}

	@Override
	public String getHelpTopic() {
		// the action provides the help text if there is one
		if (getAction() != null && getAction() instanceof ExtAction)
			return ((ExtAction)getAction()).getHelpText();
		// otherwise use the button text, with the mnemonic marked by '&'
		else {
			String actionName = getText();
			int i = this.getDisplayedMnemonicIndex();
			// The marker is inserted before the mnemonic character, including the last one.
			if (i > -1 && i < actionName.length())
				actionName = actionName.substring(0 , i) + '&' + actionName.substring(i);
			return actionName;
		}			
	}

	@Override
	public void setHelpTitle(String s) {
		// set button text if there is no action or the action shows text
		if ((getExtAction() == null) || (getExtAction() != null && getExtAction().isKeepFocus()))
			setText(s);
	}

	@Override
	public JToolTip createToolTip() {
		if (toolTip == null)
			toolTip = new JCustomToolTip(this , true);
		return toolTip;
	}

	@Override
	public String getTipTitle() {
		if (tipKey != null) 
			return tipKey;
		// Only an ExtAction supplies a tip key; other Action types use the fallbacks.
		if (getAction() instanceof ExtAction && ((ExtAction)getAction()).getTipKey() != null) 
			return ((ExtAction)getAction()).getTipKey();
		// Explicit tipKey is returned as is, while the fallbacks get the "_Tip" suffix.
		if (fallbackKey != null) return fallbackKey + "_Tip";
		else return getActionName() + "_Tip";
	}

	@Override
	public String getToolTipText() {
		// a tooltip that was set explicitly wins
		final String s = super.getToolTipText();
		if (s != null && s.length() > 0) return s;
		// look in multiple places for tip/help info
		String text = null;
		// check action if it exists
		if (getAction() != null) {
			// The long description is preferred; the short one is only used when it is absent.
			text = (String)getAction().getValue(AbstractAction.LONG_DESCRIPTION);
			if (text == null) text = (String)getAction().getValue(AbstractAction.SHORT_DESCRIPTION);
			if (text != null) return text;
		}
		// if all else fails, consult help
		return Help.getText(helpGroup, getTipTitle());
	}

	@Override
	public void setTipTitle(String s) {
		if (getAction() != null) getAction().putValue(AbstractAction.SHORT_DESCRIPTION, s);
		else setToolTipText(s);
	}

	public void bindResource(ResourceBundle bundle, String key) {
		// The bundle must be a ForgivingResourceBundle; the same text goes into both descriptions
		// so either lookup in getToolTipText finds it.
		helpGroup = ( (ExtResourceBundle.ForgivingResourceBundle)bundle).baseName;
		// get tooltip text in there for both kinds...
		if (getAction() != null) {
			tipKey = key;
			((ExtAction)getAction()).setShortDescription(bundle.getString(tipKey));
			((ExtAction)getAction()).setLongDescription(bundle.getString(tipKey));
		} else {
			tipKey = key;
			setToolTipText(bundle.getString(tipKey));
		}
	}	

	@Override
	public void setToolTipText(String text) {
		putClientProperty("ToolTipText" , text);
	}		
}
