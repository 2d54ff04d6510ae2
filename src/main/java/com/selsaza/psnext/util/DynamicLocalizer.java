package com.selsaza.psnext.util;

import java.awt.Component;
import java.awt.Container;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Localizes the texts of a component tree using a resource bundle
 */
public class DynamicLocalizer {
	
	public ResourceBundle bundle;
	
	/**
	 * @param bundle translation db to use
	 */
	public DynamicLocalizer(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * @param root root component of the tree to localize
	 */
	public void localize (Component root) {
		localizeComponent (root, null);
	}
	
	/**
	 * keys not null means collect mode: tags go into the set and no text is changed.
	 */
	private void localizeComponent(Component c, Set keys) {
		if (c instanceof Container) {
			Container cont = (Container)c;
			int count =cont.getComponentCount();
			for (int i =0; i < count; i++) {
				// Children are visited first, so nested containers are handled before their
				// parent's own texts.
				localizeComponent(cont.getComponent(i), keys);
			}
			// Only Swing components get texts; plain AWT containers are only walked through.
			if (c instanceof JComponent) {

				// Localize border
				if (c instanceof JPanel) {
					Border border = ((JPanel)c).getBorder();
					if (border instanceof TitledBorder) {
						TitledBorder tb = (TitledBorder)border;
						String newName = localizeString(tb.getTitle(), keys);
						if (newName != null)
							tb.setTitle(newName);
					}
				} else if (c instanceof JLabel) {
					JLabel label = (JLabel)c;
					String newLabel = localizeString (label.getText(), keys);
					if (newLabel != null)
						label.setText(newLabel);
				}
				else if (c instanceof AbstractButton) {
					AbstractButton button = (AbstractButton)c;
					String newText = localizeString (button.getText(), keys);
					if (newText != null)
						button.setText(newText);
				}
				else if (c instanceof JComboBox) {
					JComboBox combo = (JComboBox) c;
					ListCellRenderer delegate = combo.getRenderer();
					// The renderer is wrapped, so every cell is localized as it is painted;
					// running localize twice wraps it twice.
					combo.setRenderer(new BundleRenderer (delegate, keys));
				}
				
				// Localize tool tip
				JComponent comp = (JComponent)c;
				String newToolTip = localizeString(comp.getToolTipText(), keys);
				if (newToolTip != null)
					comp.setToolTipText(newToolTip);
				
			}
			
		}
	}

	/**
	 * Localize a string using the bundle if possible
	 * @param tag key of the string in the bundle
	 * @param keys if not null, the tag is only added to this set
	 * @return localized version of the tag, or null if the tag is empty or keys is not null
	 */
	public String localizeString(String tag, Set keys) {
		String newToolTip = null;
		// Null or empty tags return null, so callers keep their current text.
		if (tag != null && tag.length() > 0) {
			if (keys != null) {
				keys.add(tag);
			} else {
				String translation = bundle.containsKey(tag) ? bundle.getString(tag) : null;
				// An empty translation or one starting with '^' counts as unmapped, and the key
				// itself is used as the text.
				if (translation != null && translation.length() != 0 && translation.charAt(0) != '^')
					newToolTip = translation;
				else {
					// Only flags a missing mapping in debug mode; otherwise the key is shown
					// silently.
					Verify.check(!Util.isDebugMode(), "Unmapped string in localization file. Using original key:"+tag);
					newToolTip = tag;
				}
			}
		}
		return newToolTip;
	}
	
	/**
	 * Localizes a component tree with the given localizer.
	 * @param localizer the localizer
	 * @param c root component of the tree to localize
	 * @param specicalKeys if not null, collects the keys instead of localizing
	 */
	public static void localizeWith (DynamicLocalizer localizer, Component c, Set specicalKeys) {
		localizer.localizeComponent (c, specicalKeys);
	}
	
	private class BundleRenderer extends DefaultListCellRenderer {
		public ListCellRenderer delegate;
		public Set keys;

		public BundleRenderer (ListCellRenderer delegate, Set keys) {
			this.delegate = delegate;
			this.keys = keys;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component c;
			if (delegate != null) {
				 c= delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			} else
			{
				c = this;
				// With no delegate the value's toString is shown; a null value would throw here.
				setText(value.toString());
			}
			
			localizeWith (DynamicLocalizer.this, c, keys);
			return c;
		}

	}

}
