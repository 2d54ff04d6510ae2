/*
 * Node style preference built from a color style, a border style and a shape style, each holding
 * one set at index 0 that every accessor addresses. The no-argument constructor creates those sets
 * with border defaults, and the four create*Style factories start from it and override colors,
 * shape type and border settings. Some names map onto differently named fields: border type is
 * stored as the border style's width, border width as border set 0's mode, and shape type as shape
 * set 0's mode.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.NetworkView;
import com.selsaza.psnext.projectplanner.NodeBorderStyle;
import com.selsaza.psnext.projectplanner.NodeColorStyle;
import com.selsaza.psnext.projectplanner.NodeShapeStyle;

import java.awt.Color;
import java.io.Externalizable;

import javax.swing.UIManager;

public class WFNodeStyleData extends NetworkView.ViewPreference implements Externalizable, Cloneable {
	public static final long serialVersionUID = 1L;
	public static final Color defaultBorderColor = new Color(196,196,196);

	/**
	 * Read once at class load from the current look and feel; UIManager.getColor returns null when
	 * the key is absent.
	 */
	public static final Color selectionColor = UIManager.getColor("textHighlight");

	/**
	 * Unlike the no-argument constructor, this one creates no color, border or shape sets of its
	 * own.
	 */
	public WFNodeStyleData(Sandbox sandbox, String name) {
		super(sandbox, name);
	}
	
    /**
     * Contructor
     */
    public WFNodeStyleData()
    {
        // Each style gets exactly one set, at the index 0 every accessor uses; the border starts
        // enabled, with width 3, which getBorderType reports as type 3, and defaultBorderColor as
        // highlight.
        super();
        colorStyle = new NodeColorStyle();
        colorStyle.addColorSet(new NodeColorStyle.ColorSet(), 0);
        borderStyle = new NodeBorderStyle();
        borderStyle.addBorderSet(new NodeBorderStyle.BorderSet(), 0);
        borderStyle.setEnabled(true);
        borderStyle.setWidth(3);
        borderStyle.setHighlightColor(defaultBorderColor);
        shapeStyle = new NodeShapeStyle();
        shapeStyle.addShapeSet(new NodeShapeStyle.ShapeSet(), 0);
    }

	/**
	 * Contructor
	 */
	public WFNodeStyleData(WFNodeStyleData nsd)
	{
		super();
		copyFrom(nsd);
	}

	public static WFNodeStyleData createGreenStyle() {
		WFNodeStyleData nsd = new WFNodeStyleData();
		nsd.setBorderColor(new Color(91, 167, 22));
		nsd.setFillColor(new Color(240, 255, 197));
		nsd.setTextColor(new Color(0, 0, 0));
		// Writes border set 0's mode, not the border style's width, so it leaves the border type
		// set below untouched.
		nsd.setBorderWidth(0);
		nsd.setShapeType(7); // Narrow rectangle
		nsd.setBorderVisible(true);
		// setBorderType re-derives visibility from its argument, so the earlier
		// setBorderVisible(true) holds only because 4 is nonzero; a type of 0 would hide the
		// border.
		nsd.setBorderType(4);
		nsd.setBorderLineColor(new Color(196, 196, 196));
		return nsd;
	}

	public static WFNodeStyleData createBlueStyle() {
		WFNodeStyleData nsd = new WFNodeStyleData();
		nsd.setBorderColor(new Color(3, 104, 154));
		nsd.setFillColor(new Color(239, 242, 255));
		nsd.setTextColor(new Color(0, 0, 0));
		nsd.setBorderWidth(0);
		nsd.setShapeType(6); //Rectangle
		nsd.setBorderVisible(true);
		nsd.setBorderType(4);
		nsd.setBorderLineColor(new Color(196, 196, 196));
		return nsd;
	}

	public static WFNodeStyleData createYellowStyle() {
		WFNodeStyleData nsd = new WFNodeStyleData();
		nsd.setBorderColor(new Color(183, 183, 0)); 
		nsd.setFillColor(new Color(255, 255, 222));
		nsd.setTextColor(new Color(0, 0, 0));
		nsd.setBorderWidth(0);
		nsd.setShapeType(5); // Diamond
		nsd.setBorderVisible(true);
		nsd.setBorderType(4);
		nsd.setBorderLineColor(new Color(196, 196, 196));
		return nsd;
	}

	public static WFNodeStyleData createRedStyle() {
		WFNodeStyleData nsd = new WFNodeStyleData();
		nsd.setBorderColor(new Color(204, 0, 0));
		nsd.setFillColor(new Color(255, 220, 220));
		nsd.setTextColor(new Color(0, 0, 0));
		nsd.setBorderWidth(0);
		nsd.setShapeType(7); // Narrow rectangle
		nsd.setBorderVisible(true);
		nsd.setBorderType(4);
		nsd.setBorderLineColor(new Color(196, 196, 196));
		return nsd;
	}

	public Color getTextColor() {
		return colorStyle.getColorSet(0).getPrimaryColor();
	}

	public Color getBorderColor() {
		return colorStyle.getColorSet(0).getSecondaryColor();
	}

	public Color getFillColor() {
		return colorStyle.getColorSet(0).getTertiaryColor();
	}

	public int getBorderWidth() {
		// The "border width" is stored in the border set's mode field.
		return borderStyle.getBorderSet(0).getMode();
	}

	public int getShapeType() {
		return shapeStyle.getPrimaryShapeSet(0).getMode();
	}

	public boolean isBorderVisible() {
		return borderStyle.isEnabled();
	}

	public int getBorderType() {
		return borderStyle.getWidth();
	}

	/**
	 * @return the border highlight color, or the default border color if none is set
	 */
	public Color getBorderLineColorOrDefault() {
		// A null highlight color falls back to defaultBorderColor, (196, 196, 196).
		Color color = borderStyle.getHighlightColor();
    	if (color == null) {
    		color = defaultBorderColor;
    	}
    	return color;
	}

	public Color getShadowColor() {
		return borderStyle.getColor();
	}

	public void setBorderColor(Color c) {
		colorStyle.getColorSet(0).setPrimaryColor(c);
	}

	public void setFillColor(Color c) {
		colorStyle.getColorSet(0).setSecondaryColor(c);
	}

	public void setTextColor(Color c) {
		colorStyle.getColorSet(0).setTertiaryColor(c);
	}

	public void setBorderWidth(int i) {
		borderStyle.getBorderSet(0).setMode(i);
	}

	public void setShapeType(int i) {
		shapeStyle.getPrimaryShapeSet(0).setMode(i);
	}

	public void setBorderVisible(boolean b) {
		borderStyle.setEnabled(b);
	}

	/**
	 * A border type of 0 also hides the border.
	 * @param i
	 */
	public void setBorderType(int i) {
		// Visibility is set before the width: 0 hides the border, and any other value, negative
		// included, shows it.
		setBorderVisible(i != 0);
		borderStyle.setWidth(i);
	}

	public void setBorderLineColor(Color c) {
		borderStyle.setHighlightColor(c);
	}
}
