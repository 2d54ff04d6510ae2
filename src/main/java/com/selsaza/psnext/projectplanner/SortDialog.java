/*
 * Lets the user edit a list of sort fields in a dialog and, on OK, writes the edits back into the
 * caller's SortOptions. The constructor clones the caller's options into a working copy, builds a
 * SortOptionsPanel over that copy, and then packs and shows the dialog. Edits made in the panel's
 * grid change only the copy. OK copies the copy over the original with copyFrom and sets the
 * accepted flag, while Cancel only disposes. The nested Options class is a SortOptions that also
 * acts as a grid comparator and reports its first entry as the primary sort field and order.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class SortDialog
	extends ExtJDialog
	implements ActionListener
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.SortDialog");

	public static class Options
		extends SortOptions
		implements FieldGridComparator
	{
		public static final long serialVersionUID = 961018212461266638L;

		public Options()
		{
		}

		public Options(Sandbox sandbox, Field field)
		{
			super(sandbox, field);
		}

		public Options(Options options)
		{
			super(options);
		}

		public Object clone()
		{
			return new Options(this);
		}

		public void writeExternal(ObjectOutput output) throws IOException
		{
			// Writes its own version 1 ahead of the SortOptions data, which carries its own
			// version number after it; readExternal reads this leading int to choose the format.
			output.writeInt(1);		// version
			super.writeExternal(output);
		}

		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
		{
			// stream written before version 1?
			if (input.readInt() < 1)
			{
				// Streams older than version 1 hold the raw field and ascending arrays as two
				// objects, and setFields pairs them up to the shorter length; for example, three
				// fields with two flags give two sort entries.
				Field[] fields = (Field[])input.readObject();
				boolean[] ascendings = (boolean[])input.readObject();
				setFields(fields, ascendings);
			}
			else
			{
				// The leading int has already been consumed here, so the super method starts
				// reading at the version number that SortOptions wrote.
				super.readExternal(input);
			}
		}

		/**
		 * @return true if this sort is ascending, false if it is descending.  Returns true if
		 *         this sort contains no fields.
		 */
		public boolean isAscending()
		{
			return (getOptionCount() > 0) ? getOption(0).isAscending() : true;
		}

		/**
		 * @return The current field being used for sorting, or null if no fields have been added.
		 */
		public Field getSortField()
		{
			return (getOptionCount() > 0) ? getOption(0).getField() : null;
		}

		/** The primary sort field (same as getSortField). */
		@Override
		public Field getField()
		{
			return getSortField();
		}
	}

	private Sandbox sandbox;
	private FieldListProvider fieldProvider;
	private SortOptions options;
	private SortOptions workingOptions;
	private boolean accepted = false;
	private JPanel centerPanel = new JPanel();
	private SortOptionsPanel optionsPanel;
	private JPanel buttonPanel = new JPanel();
	private ExtGridBagLayout centerLayout = new ExtGridBagLayout();
	private GridLayout buttonLayout = new GridLayout();
	private ExtJButton helpButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton okButton = new ExtJButton();

	public SortDialog(Sandbox sandbox, FieldListProvider fieldProvider, SortOptions options)
	{
		super(Client.getMainFrame(), bundle, "Sort", true);

		setName("dlgSort");

		this.sandbox = sandbox;
		this.fieldProvider = fieldProvider;
		this.options = options;
		// Edits go to this clone, so Cancel leaves the caller's options untouched; only OK copies
		// the edits back.
		workingOptions = (SortOptions)options.clone();

		getFieldData();

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);

		pack();
		show();
	}

	public void getFieldData()
	{
		getContentPane().setLayout(new BorderLayout());

		// The provider's first field becomes the field of each row added through the panel's
		// insert button.
		optionsPanel = new SortOptionsPanel(sandbox,
											workingOptions,
											fieldProvider,
											fieldProvider.getField(0),
											false,
											"fldOther.dlgSort.Field",
											"fldOther.dlgSort.Ascending");

		getContentPane().add(centerPanel, BorderLayout.CENTER);
		centerPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		centerPanel.setLayout(centerLayout);

		okButton.setBundleText(bundle, "OK");
		cancelButton.setBundleText(bundle, "Cancel");
		helpButton.setBundleText(bundle, "Help");

		getRootPane().setDefaultButton(okButton);

		// GridLayout keeps its default row count of one, and a nonzero row count makes the column
		// count ignored, so the three buttons sit in one row of equal-width cells with 12-pixel
		// gaps.
		buttonLayout.setColumns(2);
		buttonLayout.setHgap(12);

		buttonPanel.setLayout(buttonLayout);

		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);

		centerPanel.add(optionsPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
														, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		centerPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
														, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton)
		{
			// copyFrom replaces the caller's list with clones of each working entry, so later
			// changes to workingOptions don't reach the caller.
			options.copyFrom(workingOptions);
			accepted = true;
			dispose();
		}
		else if (e.getSource() == cancelButton)
			dispose();
		else if (e.getSource() == helpButton)
		{
			openHelp("dlgSort");
		}
	}

	public boolean isAccepted()
	{
		return accepted;
	}


}
