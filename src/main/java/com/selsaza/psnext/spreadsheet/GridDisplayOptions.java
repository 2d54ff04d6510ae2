/*
 * Holds the fonts, colors, row background mode and visibility flags that govern how a grid is
 * drawn, and persists them through Externalizable. The no-argument constructor supplies SansSerif
 * 12 fonts, and every other field takes its default from its initializer. isDefault tests each of
 * those fields against the same values. copyFrom copies field by field and backs both the copy
 * constructor and clone. writeExternal and readExternal must keep the same field order, and a
 * leading version number lets readExternal skip the later fields in older streams.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GridDisplayOptions implements Externalizable
{
	public static final long serialVersionUID = 3444222232220822215L;

	/**
	 * Both defaults are shared with isDefault, which compares by equals, so changing either value
	 * also changes what counts as default; white.darker() scales each channel by 0.7, giving
	 * (178,178,178).
	 */
	public static final Color defaultAltBgColor = new Color(242, 242, 242);
	public static final Color defaultGradientColor = Color.white.darker();

	public Font headerFont;
	public Font bodyFont;

	public Color bodyFgColor = Color.black;
	public Color bodyBgColor = Color.white;
	public Color altBgColor = defaultAltBgColor;
	public Color gradientColor = defaultGradientColor;
	/**
	 * isTransparent reports value 1 and isAlternateRows reports value 2, while the options panel
	 * writes 0 for a solid background; any other value matches neither test.
	 */
	public int rowBackgroundMode = 0;
	public boolean overrideGradient = false;
	public boolean borderShadow = true;
	private boolean rowHeadersVisible = true;
	private boolean columnHeadersVisible = true;
	private boolean printGridLines = false;
	private boolean showFocusRect = true;
	/** Whether the day columns of a timesheet keep a width each; false: moving one sizes them all. */
	private boolean individualDayWidths = false;
	/**
	 * This is read once per instance at construction, and isDefault compares it against a fresh
	 * Util.getDefaultColor() call.
	 */
	private Color defaultColor = Util.getDefaultColor();

	public Color gridLineColor = Color.gray;

	public GridDisplayOptions()
	{
		headerFont = new Font("SansSerif", Font.BOLD, 12);
		bodyFont = new Font("SansSerif", Font.PLAIN, 12);
	}

	/**
	 * This constructor does not run the no-argument constructor, so with null both fonts stay null
	 * while the other fields keep their initializer values; isDefault treats null fonts as
	 * default.
	 */
	public GridDisplayOptions(GridDisplayOptions options)
	{
		if (options != null)
			copyFrom(options);
	}

	/**
	 * A null font counts as default, and a non-null font counts only when its family, size and
	 * style all match the values the no-argument constructor uses. The color checks call equals on
	 * each field, so those fields must be non-null here.
	 */
	public boolean isDefault()
	{
		boolean isDefault = ((headerFont == null)
			|| ((headerFont.getFamily().equals("SansSerif") && (headerFont.getSize() == 12) && (headerFont.getStyle() == Font.BOLD))));

		isDefault = isDefault && ((bodyFont == null)
			|| ((bodyFont.getFamily().equals("SansSerif") && (bodyFont.getSize() == 12) && (bodyFont.getStyle() == Font.PLAIN))));

		isDefault = isDefault && bodyFgColor.equals(Color.black) && bodyBgColor.equals(Color.white) && altBgColor.equals(defaultAltBgColor)
			&& gradientColor.equals(defaultGradientColor) && gridLineColor.equals(Color.gray) && (rowBackgroundMode == 0) && !overrideGradient && borderShadow
			&& rowHeadersVisible && isColumnHeadersVisible() && !isPrintGridLines() && isShowFocusRect() && getDefaultColor().equals(Util.getDefaultColor());

		return isDefault;
	}

	public boolean isValid()
	{
		return true;
	}

	/**
	 * The argument must be non-null. Font and Color references are shared rather than duplicated;
	 * both AWT types are immutable, so a later setter on either object only replaces its own
	 * reference.
	 */
	public void copyFrom(GridDisplayOptions options)
	{
		headerFont = options.headerFont;
		bodyFont = options.bodyFont;

		bodyFgColor = options.bodyFgColor;
		bodyBgColor = options.bodyBgColor;
		rowBackgroundMode = options.rowBackgroundMode;
		altBgColor = options.altBgColor;
		gradientColor = options.gradientColor;
		gridLineColor = options.gridLineColor;
		overrideGradient = options.overrideGradient;
		borderShadow = options.borderShadow;

		rowHeadersVisible = options.rowHeadersVisible;
		setColumnHeadersVisible(options.isColumnHeadersVisible());
		setPrintGridLines(options.isPrintGridLines());
		setShowFocusRect(options.isShowFocusRect());
		setDefaultColor(options.getDefaultColor());
		individualDayWidths = options.individualDayWidths;
	}

	public boolean isIndividualDayWidths()
	{
		return individualDayWidths;
	}

	/**
	 * Built through the copy constructor instead of Object.clone, so no CloneNotSupportedException
	 * can arise.
	 */
	@Override
	public Object clone()
	{
		return new GridDisplayOptions(this);
	}

	public boolean isOverrideGradient()
	{
		return overrideGradient;
	}

	public void setOverrideGradient(boolean overrideGradient)
	{
		this.overrideGradient = overrideGradient;
	}

	public void setRowBackgroundMode(int rowBackgroundMode)
	{
		this.rowBackgroundMode = rowBackgroundMode;
	}

	public boolean isBorderShadow()
	{
		return borderShadow;
	}

	public void setBorderShadow(boolean borderShadow)
	{
		this.borderShadow = borderShadow;
	}

	public Font getHeaderFont()
	{
		return headerFont;
	}

	public void setHeaderFont(Font headerFont)
	{
		this.headerFont = headerFont;
	}

	public Font getBodyFont()
	{
		return bodyFont;
	}

	public void setBodyFont(Font bodyFont)
	{
		this.bodyFont = bodyFont;
	}

	public Color getBodyFgColor()
	{
		return bodyFgColor;
	}

	public Color getBodyBgColor()
	{
		return bodyBgColor;
	}

	public void setBodyBgColor(Color bodyBgColor)
	{
		this.bodyBgColor = bodyBgColor;
	}

	/**
	 * With overrideGradient set, the stored gradient color is returned unchanged. Otherwise the
	 * luma of the body background uses the 0.299/0.587/0.114 weights. White gives 255, which is at
	 * least 170, so darker() yields (178,178,178); (64,64,64) gives 64, below 170, so it is
	 * brightened instead.
	 */
	public Color getContrastColor()
	{
		if (overrideGradient)
			return gradientColor;

		Color bgColor = bodyBgColor;
		double lum = 0.299 * bgColor.getRed() + 0.587 * bgColor.getGreen() + 0.114 * bgColor.getBlue();

		if (lum < 170)
			return bgColor.brighter();

		return bgColor.darker();
	}

	public void setGradientColor(Color gradientColor)
	{
		this.gradientColor = gradientColor;
	}

	public Color getAltBgColor()
	{
		return altBgColor;
	}

	public Color getGridLineColor()
	{
		return gridLineColor;
	}

	public void setGridLineColor(Color gridLineColor)
	{
		this.gridLineColor = gridLineColor;
	}

	public boolean isAlternateRows()
	{
		return rowBackgroundMode == 2;
	}

	public boolean isTransparent()
	{
		return rowBackgroundMode == 1;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		// Version 1 means the visibility flags and default color follow borderShadow; readExternal
		// reads them only for versions above 0.
		output.writeInt(1); // version

		output.writeObject(headerFont);
		output.writeObject(bodyFont);

		output.writeObject(bodyFgColor);
		output.writeObject(bodyBgColor);
		output.writeInt(rowBackgroundMode);
		output.writeObject(altBgColor);
		output.writeObject(gradientColor);
		output.writeObject(gridLineColor);
		output.writeBoolean(overrideGradient);
		output.writeBoolean(borderShadow);
		output.writeBoolean(rowHeadersVisible);
		output.writeBoolean(isColumnHeadersVisible());
		output.writeBoolean(isPrintGridLines());
		output.writeBoolean(isShowFocusRect());
		output.writeObject(getDefaultColor());
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// Values are read in exactly the order writeExternal writes them, so reordering either
		// side misaligns every value after that point.
		int version = input.readInt();

		headerFont = Util.resolveFont((Font) input.readObject());
		bodyFont = Util.resolveFont((Font) input.readObject());

		bodyFgColor = (Color) input.readObject();
		bodyBgColor = (Color) input.readObject();
		rowBackgroundMode = input.readInt();
		altBgColor = (Color) input.readObject();
		gradientColor = (Color) input.readObject();
		gridLineColor = (Color) input.readObject();
		overrideGradient = input.readBoolean();
		borderShadow = input.readBoolean();

		// A version-0 stream ends after borderShadow, so the remaining fields keep their
		// construction-time values.
		if (version > 0)
		{
			rowHeadersVisible = input.readBoolean();
			setColumnHeadersVisible(input.readBoolean());
			setPrintGridLines(input.readBoolean());
			setShowFocusRect(input.readBoolean());
			setDefaultColor((Color) input.readObject());
		}
	}

	public void setRowHeadersVisible(boolean headersVisible)
	{
		this.rowHeadersVisible = headersVisible;
	}

	public boolean isRowHeadersVisible()
	{
		return rowHeadersVisible;
	}

	public void setColumnHeadersVisible(boolean columnnHeadersVisible)
	{
		this.columnHeadersVisible = columnnHeadersVisible;
	}

	public boolean isColumnHeadersVisible()
	{
		return columnHeadersVisible;
	}

	public void setPrintGridLines(boolean printGridLines)
	{
		this.printGridLines = printGridLines;
	}

	public boolean isPrintGridLines()
	{
		return printGridLines;
	}

	public void setShowFocusRect(boolean showFocusRect)
	{
		this.showFocusRect = showFocusRect;
	}

	public boolean isShowFocusRect()
	{
		return showFocusRect;
	}

	public void setDefaultColor(Color defaultColor)
	{
		this.defaultColor = defaultColor;
	}

	public Color getDefaultColor()
	{
		return defaultColor;
	}
}
