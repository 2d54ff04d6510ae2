/*
 * Opens a small quick-filter dialog, a text field with an OK button, placed just above a column of
 * the parent view. Each change to the text fires a "FilterTextDialog.text" property change
 * carrying the full text, so listeners can filter as the user types. OK fires once more and then
 * closes the dialog. `create` picks an owning `Dialog` ancestor if there is one, and a `Frame`
 * otherwise.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FilterTextDialog extends ExtJDialog
{
	static public ResourceBundle resources = ExtResourceBundle.getBundle(
		"framework.FilterTextDialog");

	private ExtJTextField textField = new ExtJTextField();
	private ExtJButton okButton = new ExtJButton(resources, "OK");

	/**
	 * static factory method creating a quick filter dialog with the given text,
	 * placed above the parent with the given column as the x offset.
	 */
	public static FilterTextDialog create(Component parent, int col, String filterText)
	{
		FilterTextDialog dlg = null;
		Container d = SwingUtilities.getAncestorOfClass(Dialog.class, parent);
		if (d != null)
			dlg = new FilterTextDialog((Dialog)d, parent);
		else
		{
			Container f = SwingUtilities.getAncestorOfClass(Frame.class, parent);
			dlg = new FilterTextDialog((Frame)f, parent);
		}

		// Set before the caller can attach a property listener, so the initial text reaches no
		// outside listener.
		dlg.textField.setText(filterText);
		position(dlg, parent, col);
		return dlg;
	}

	/**
	 * Takes x from the scroll pane's screen position (or the parent's), plus the column's left
	 * edge when the parent is a `Grid`, and moves y up by the dialog height. Example: a view at
	 * (100,200), a column at x 80 and a height of 30 give (180,170). The parent must be showing
	 * for `getLocationOnScreen`.
	 */
	public static void position(FilterTextDialog dlg, Component parent, int col)
	{
		// position the dialog with relation to the parent and given column
		Component view =
			SwingUtilities.getAncestorOfClass(JScrollPane.class, parent);
		Point pos = view != null ? view.getLocationOnScreen() : parent.getLocationOnScreen();
		if (parent instanceof Grid)
		{
			Grid g = (Grid)parent;
			Rectangle bounds = g.getCellRect(-1, col);
			pos.x += (bounds != null) ? bounds.x : 0;
		}
		pos.y -= dlg.getHeight();
		dlg.setLocation(pos);
		// focus on the field
		dlg.textField.requestFocus();
	}

	// constructors
	public FilterTextDialog(Frame frame, Component parent)
	{
		super(frame, resources, "Filter_on_this_column", true, false);
		init(parent);
	}

	private FilterTextDialog(Dialog dialog, Component parent)
	{
		super(dialog, resources, "Filter_on_this_column", true, false);
		init(parent);
	}

	private void init(Component parent)
	{
		textField.bindResource(resources, "tfFilter");
		Container pane = getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(textField, BorderLayout.CENTER);
		pane.add(okButton, BorderLayout.EAST);
		// Enter in the text field triggers OK.
		getRootPane().setDefaultButton(okButton);
		// Packing here gives the dialog a real height before `position` subtracts it.
		pack();
		textField.getDocument().addDocumentListener(new DocumentListener()
			{
				@Override
				public void insertUpdate(DocumentEvent e)
				{
					getFieldData();
				}

				@Override
				public void removeUpdate(DocumentEvent e)
				{
					getFieldData();
				}

				@Override
				public void changedUpdate(DocumentEvent e)
				{
					getFieldData();
				}

			});
		okButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					getFieldData();
					dispose();
				}

			});
	}

	public void getFieldData()
	{
		// With a null old value the event is always delivered, even when the text matches the
		// previous event.
		firePropertyChange("FilterTextDialog.text", null, textField.getText());
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		// set the width of the text field in terms of characters
		Dimension size = textField.getPreferredSize();
		// Keeps the preferred height but sets the width to what `Util.getTextSize` gives for 20 by
		// 1 characters.
		size.width = Util.getTextSize(20, 1).width;
		textField.setPreferredSize(size);
	}

}
