/*
 * Slider that shows its current value in a small popup while the user drags it, and joins the help
 * and tooltip system like the other Ext components. A change listener added by every constructor
 * shows the popup while the model reports an adjusting value and hides it once adjusting stops;
 * showPopup, off by default, decides whether it appears at all. bindBundle sets the help key and
 * name, and addNotify registers with Help once and adds at most one edit listener.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.help.ToolTipProvider;

import java.awt.Point;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.BoundedRangeModel;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExtJSlider extends JSlider implements ToolTipProvider {
	public JToolTip toolTip = null;
    public String helpName = null;
	public String bundleName = null;
	public String helpKey = "";
 	public boolean helpPending = true;
	public PopupFactory popupFactory;
	public Popup popup;
	public JLabel popupLabel;
	public boolean showPopup;

	// shows the current value in a popup at the given screen position, if enabled
	public void showValuePopup(int x, int y) {

		String text = formatValue(getValue());

		popupLabel.setText(text);

		if (showPopup) {
			// The popup is built once per drag at the first position passed in and reused after
			// that, so later calls only update the label text; hidePopup clears it so the next
			// drag builds a new one.
			if (popup == null) {
				popup = popupFactory.getPopup(this, popupLabel, x, y);
			}
			popup.show();
		}
	}

	public void hidePopup() {

		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}

	public void setPopupEnabled(boolean showPopup) {
		this.showPopup = showPopup;
	}

	// called for popups - allow subclasses to change format
	public String formatValue(int newValue) {
		return Integer.toString(newValue);
	}

    public ExtJSlider() {
        super();
        initPopup();
    }

    public ExtJSlider(BoundedRangeModel brm) {
        super(brm);
        initPopup();
    }

	public ExtJSlider(int value1, int value2, int value3) {
		super(value1, value2, value3);
        initPopup();
	}

	private void initPopup() {

		// Each slider uses the shared PopupFactory, and popupLabel is the single label reused by
		// every popup this slider shows.
		this.popupFactory = PopupFactory.getSharedInstance();
		this.popup = null;
		this.popupLabel = new JLabel();
		this.showPopup = false;

		addChangeListener(
			new ChangeListener() {
	            public void stateChanged(ChangeEvent e) {
	            	// value popup
	        		if (getModel().getValueIsAdjusting()) {

	        			Point screenPoint = getLocationOnScreen();
	        			int x = (int)screenPoint.getX();
	        			int y = (int)screenPoint.getY();

	        			// The popup is anchored at the slider's minimum end: the bottom edge for
	        			// an upright vertical slider, the right edge for an inverted horizontal
	        			// one, and the top-left corner otherwise.
	        			if (getOrientation() == VERTICAL  &&  ! getInverted() ) {
	        				y += getHeight();
	        			} else if (getOrientation() == HORIZONTAL  && getInverted()) {
	        				x += getWidth();
	        			}

	        			showValuePopup(x, y);
	        		}
	        		else {
	        			hidePopup();
	        		}
	            }
	        }
		);

    }

    /* (non-Javadoc)
	 * @see java.awt.Component#setName(java.lang.String)
	 */
	@Override
	public void setName(String name) {
		super.setName(name);
    }

    public void bindBundle(ResourceBundle bundle, String key) {
       	helpKey = key;
     	bundleName = ((ExtResourceBundle.ForgivingResourceBundle)bundle).baseName;
		// Clearing any explicit tooltip makes getToolTipText fall back to the bundle lookup under
		// the new key.
		setToolTipText(null);
		setName( key );

    }

	@Override
	public void addNotify() {
		super.addNotify();

		// This listener is added only if one is not already present, so repeated add and
		// remove does not stack duplicates.
		if (Util.isHelpEditAllowed() && Util.isHelpEditMode() && !hasHelpEditListener())
			addMouseListener(new PopupHelpEditListener());

		if (helpPending) {
		    Help.getInstance().registerComponent(this);
		    helpPending = false;
		}
    }

	private boolean hasHelpEditListener() {
		for (MouseListener l : getMouseListeners()) {
			if (l instanceof PopupHelpEditListener) return true;
		}
		return false;
	}

	@Override
	public String getBundleName() { return bundleName; }

	@Override
	public String getHelpParam() { return null; }

	@Override
	public String getHelpAlt() { return null; }

	@Override
	public void setHelpText(String helpText) { }

   // Lazily gets a tooltip object to pass
	@Override
	public JToolTip createToolTip() {
		if (toolTip == null) {
			toolTip = new JCustomToolTip(this, true);
		}
		return toolTip;
	}

    // returns tooltip in-bundle key
    @Override
    public String getTipTitle() {
        // For helpKey "zoom" this gives "zoom_Tip"; with neither a key nor a name it returns null.
        if (helpKey != null && helpKey.length() > 0) {
        	return helpKey + "_Tip";
		} else if (getName() != null && getName().length() > 0 ) {
        	return getName() + "_Tip";
		} else {
			return null;
		}
    }

    @Override
    public String getToolTipText() {
        String text = super.getToolTipText();
        if (text == null || text.length() <= 0) {
        	text = Help.getToolTipText(bundleName,getTipTitle());
        }
        return text;
    }

    // sets tooltip in-bundlekey
	@Override
	public void setTipTitle(String value) {
		setToolTipText(value);
	}

    // sets tooltip TEXT
    @Override
    public void setToolTipText(String value) {
        // Stores the text under the client property that the inherited getToolTipText reads, so an
        // explicit value takes precedence over the bundle lookup.
        putClientProperty("ToolTipText", value);
    }
}
