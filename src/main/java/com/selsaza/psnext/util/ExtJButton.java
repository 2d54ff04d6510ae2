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
import java.awt.Insets;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;

import javax.swing.JToolTip;
import javax.swing.KeyStroke;

/**
 * Extensions to JButton: a button bound to an ExtAction or to a bundle text, taking part in help.
 */

public class ExtJButton extends JButton implements ToolTipProvider {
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

	public ExtJButton() { super(); }
	public ExtJButton(Icon icon) { super(icon); }

	/** Lays the button out again for the icon just set (its size may differ) and repaints it. */
	public void refreshIcon() {
		revalidate();
		repaint();
	}
	public ExtJButton(String text) { super(); setMnemonicText(text); }

	public ExtJButton(ResourceBundle bundle, String key) {
		super();
		setBundleText(bundle, key);
	}

	public ExtJButton(ExtAction action) {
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
	
	public void installAction(ExtAction action) {
		bindAction(action);
	}

	public void setExtAction(ExtAction action) {
		bindAction(action);
	}

	// ---- texts from bundles ----

	/** Sets the text, a '&' in it marking the mnemonic. */
	public void setMnemonicText(String label) {
		if (label == null) {
			setText(null);
			return;
		}
		int macIndex = label.indexOf('&');
		if (macIndex > -1 && macIndex < label.length() - 1) {
			label = label.substring(0, macIndex) + label.substring(macIndex + 1);
			setText(label);
			setMnemonic(label.charAt(macIndex));
			setDisplayedMnemonicIndex(macIndex);
		} else {
			setText(label);
		}
	}

	private static String baseNameOf(ResourceBundle bundle) {
		if (bundle instanceof ExtResourceBundle.ForgivingResourceBundle)
			return ((ExtResourceBundle.ForgivingResourceBundle) bundle).baseName;
		return null;
	}

	/**
	 * Sets the text (with its mnemonic) from the bundle; the key names the button and is its help
	 * section.
	 */
	public void setBundleText(ResourceBundle bundle, String key) {
		helpGroup = baseNameOf(bundle);
		fallbackKey = key;
		setMnemonicText(bundle.getString(key));
		setName(key);
	}

	public void setLocalizedText(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void setResourceText(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void bindText(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void setTextFromBundle(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void initText(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void setLocalizedLabel(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void setTextKey(ResourceBundle bundle, String key) { setBundleText(bundle, key); }
	public void initFromBundle(ResourceBundle bundle, String key) { setBundleText(bundle, key); }

	/**
	 * For a button without text (an icon): the key names the button, and its tool tip is the
	 * bundle's text of the key.
	 */
	public void setNameFromBundle(ResourceBundle bundle, String key) {
		helpGroup = baseNameOf(bundle);
		fallbackKey = key;
		setName(key);
		setToolTipText(bundle.getString(key));
	}

	public void setBundleKey(ResourceBundle bundle, String key) { setNameFromBundle(bundle, key); }
	public void setBundleName(ResourceBundle bundle, String key) { setNameFromBundle(bundle, key); }

	/** Sets the tool tip from the bundle. */
	public void setTipFromBundle(ResourceBundle bundle, String key) {
		if (helpGroup == null)
			helpGroup = baseNameOf(bundle);
		tipKey = key;
		setToolTipText(bundle.getString(key));
	}

	public void setLocalizedToolTipText(ResourceBundle bundle, String key) { setTipFromBundle(bundle, key); }

	// ---- looks ----

	/** Highlights the button while the mouse is over it. */
	public void setHighlighted(boolean highlighted) {
		setRolloverEnabled(highlighted);
	}

	/** Paints the border only while the mouse is over the button. */
	public void enableHoverEffect() {
		setBorderPainted(false);
		removeMouseListener(borderRolloverListener);
		addMouseListener(borderRolloverListener);
	}

	/** The flat look of tool bar buttons. */
	public void initAppearance() {
		setContentAreaFilled(false);
		setFocusPainted(false);
		setRolloverEnabled(true);
	}

	/** Makes the button look and behave like a tool bar button. */
	public void setToolBarStyle() {
		setFocusable(false);
		setMargin(new Insets(0, 0, 0, 0));
		initAppearance();
		enableHoverEffect();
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
			ErrorProcessing.reportError(t , "Error from ExtJButton actionPerformed()");
		}
	}

	// ignore Alt key bindings for buttons without label text, so toolbar buttons
	// are not triggered by mnemonic key hits
	@Override
	public boolean processKeyBinding(
			KeyStroke ks, KeyEvent ev, int condition, boolean pressed) {
		// Only label-less buttons drop Alt strokes; the other bindings still go through.
		if ((0 != (ev.getModifiers() & InputEvent.ALT_MASK)) && (getText() == null || getText().length() == 0))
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

	/** The name the button goes by in help: its action's key, else its name. */
	public String getKeyName() {
		return getActionName();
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
			// The marker goes just before the mnemonic character, wherever it is.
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
		// Only an ExtAction carries a tip key; other Action types are passed over.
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
