package com.selsaza.psnext.spreadsheet;

import java.awt.Component;

/**
 * Field grid text renderer that can show a fixed text in place of the cell value.
 */
public class FieldGridSpecialTextRenderer extends FieldGridTextRenderer
{

	// renders static text in all cells
	public String text = null;

	public void setStaticText(String theText)
	{
		text = theText;
	}

	/** Sets the text shown in place of the cell's value (as setStaticText). */
	public void setText(String theText)
	{
		setStaticText(theText);
	}

	public String getStaticText()
	{
		return text;
	}

	/**
	 * Performs the field specific formatting.
	 * @return Component
	 */
	@Override
	public Component prepareRenderer(GridCellRendererInfo info, Object data)
	{
		// The superclass prepares the component first; static text then replaces only its
		// displayed value.
		Component c = super.prepareRenderer(info, data);

		if (getStaticText() != null)
		{
			if (c instanceof GridCellTextAreaRenderer)
			 {((GridCellTextAreaRenderer) c).setValue((Object) getStaticText()); 
			 }
			else if (c instanceof GridCellLabelRenderer)
			{
				((GridCellLabelRenderer) c).setLabelValue(getStaticText());

				// The info icon is reapplied after the label text is replaced.
				if (info.getIcon() != null)
				{
					((GridCellLabelRenderer) c).setIcon(info.getIcon());
				}
			}
			else if (c instanceof GridCellWordWrapRenderer)
				 {((GridCellWordWrapRenderer) c).setText(getStaticText()); 
				 }
			else if (c instanceof FieldGridSpecialTextRenderer)
					{return super.prepareRenderer(info, getStaticText()); 
					}
				}

				// When no static text is set this is exactly the superclass result.
				return c;
			}
				
}
