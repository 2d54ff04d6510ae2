package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;

import java.awt.Component;

/**
 * Selects the renderer for a field grid cell from its field and data.
 */
public class FieldGridRenderer implements GridCellRenderer
{

	public FieldGridTextRenderer textRenderer = new FieldGridTextRenderer();
	public FieldGridCheckBoxRenderer checkBoxRenderer = new FieldGridCheckBoxRenderer();
	/**
	 * The combo and button renderers wrap their own text renderers, separate from textRenderer, so
	 * their state is not shared.
	 */
	public GridCellComboBoxRenderer comboBoxRenderer = new GridCellComboBoxRenderer(new FieldGridTextRenderer());
	public GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(new FieldGridTextRenderer());
	public GridCellCostRenderer costRenderer = new GridCellCostRenderer();

	/**
	 * Creates new FieldGridRenderer
	 */
	public FieldGridRenderer(Sandbox p_uob)
	{
	}

	/**
	 * Extends the component with other components/functions
	 * based on the current grid properties.
	 */
	public Component wrapComponent(Component theRenderer, Field theField, FieldDataProvider fdp)
	{
		// Subclasses override this to decorate every renderer returned by prepareRenderer.
		return theRenderer;
	}

	/**
	 * Prepares the renderer based on the grid renderer info and object data.
	 */
	@Override
	public Component prepareRenderer(GridCellRendererInfo info, Object data)
	{
		Component renderer = null;

		GridDataModel model = info.getGrid().getDataModel();
		FieldGridDataModel fm = null;
		FieldDataProvider fdp = null;
		Field field = null;

		if (model instanceof FieldGridDataModel)
		{
			fm = (FieldGridDataModel) model;
			// Data provider and field are only resolved for field grid models; for other models
			// field stays null and text renders with no field alignment.
			fdp = fm.getDataProvider(info.getRow(), info.getColumn(), false);
			field = fm.getField(info.getRow(), info.getColumn(), fdp);

			// check for a button (elipsis) cell that we
			// are editing so display the text in the editor
			if (info.isEditing() && fm.isCellEditable(info.getRow(), info.getColumn()))
			{
				// An editable category 4 cell being edited shows the button renderer before any
				// type code check.
				if (field != null && field.getCategory() == 4)
				{
					return wrapComponent(buttonRenderer.prepareRenderer(info, data), field, fdp);
				}
			}
		}
		// Use the data to select the renderer.
		if (data instanceof FieldData)
		{
			FieldData fd = (FieldData) data;
			switch (fd.getTypeCode())
			{
				case 2 :
				case 12 :
					{
						renderer = textRenderer.renderWithField(info, data, field);
						break;
					}

				case 3 :
					{
						renderer = checkBoxRenderer.prepareRenderer(info, data);
						break;
					}

				case 4 :
					{
						// Type code 4 outside editing leaves renderer null, so it falls through to
						// disabled text.
						if (info.isEditing())
						{
							renderer = buttonRenderer.prepareRenderer(info, data);
						}
						break;
					}

				case 8 :
					{
						renderer = costRenderer.prepareRenderer(info, data);
						break;
					}
			}
		}

		// If we haven't chosen the renderer yet,
		// assume this is only text and can't change
		if (renderer == null)
		{
			// Any type code not handled above is shown as disabled text.
			info.setEnabled(false);
			renderer = textRenderer.renderWithField(info, data, field);
		}

		return wrapComponent(renderer, field, fdp);
	} // prepareRenderer
} // class FieldGridRenderer
