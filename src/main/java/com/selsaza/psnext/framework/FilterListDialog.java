/*
 * Lets the user tick and manage filters in a dialog with two groups: user filters from the
 * caller's list, and, when shown, system filters drawn from the provider. The caller's
 * `userFilters` and `selectedFilters` lists are changed in place. Clicks toggle entries in the
 * selected list, and New, Copy, Edit and Delete change the user list, so the caller sees every
 * change even after Cancel. Apply only sets a flag, read through `isApplied` once the dialog
 * closes. `refreshList` rebuilds the list model after each change. The static helpers at the end
 * give outside code access to private fields and actions.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.projectplanner.OpenSaveDialog;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.SeparatorLabel;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FilterListDialog extends ExtJDialog
{
	static public ResourceBundle resources = ExtResourceBundle.getBundle(
		"framework.FilterListDialog");

	private ExtJButton applyButton = new ExtJButton(resources, "Apply_filters_and_close");
	private ExtJButton selectAllButton = new ExtJButton(resources, "Select_All_None");
	private ExtJButton cancelButton = new ExtJButton(resources, "Cancel");
	private ExtJButton helpButton = new ExtJButton(resources, "Help");
	private ExtJButton newButton = new ExtJButton(resources, "New");
	private ExtJButton editButton = new ExtJButton(resources, "Edit");
	private ExtJButton copyButton = new ExtJButton(resources, "Copy");
	private ExtJButton deleteButton = new ExtJButton(resources, "Delete");
	private JScrollPane scrollPane = new JScrollPane();
	private PopupMenuList list = new PopupMenuList();
	private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
	private FlowLayout flowLayout = new FlowLayout(FlowLayout.TRAILING);
	private JPanel buttonPanel = new JPanel();
	/**
	 * Becomes true only through the Apply button or the static `setApplied` helper; Cancel leaves
	 * it false.
	 */
	private boolean applied = false;
	/**
	 * Both lists belong to the caller and are changed directly rather than copied.
	 */
	private ArrayList userFilters;
	private ArrayList selectedFilters;
	private FieldListProvider provider;
	private CheckedListCellRenderer cellRenderer;
	private boolean showSystemFilters = true;

	public FilterListDialog(
		ArrayList userFilters,
		ArrayList selectedFilters,
		FieldListProvider provider,
		boolean readOnly,
		String name)
	{
		// Short form: the filters are editable and system filters are shown.
		this(userFilters, selectedFilters, provider, readOnly, true, name, true);
	}

	public FilterListDialog(
		ArrayList userFilters,
		ArrayList selectedFilters,
		FieldListProvider provider,
		boolean readOnly,
		boolean editable,
		String name,
		boolean showSystem)
	{
		super(Client.getFrame(),
			resources,
			"Set_0_Filter", new Object[] {name},
			true);
		this.userFilters = userFilters;
		this.selectedFilters = selectedFilters;
		this.showSystemFilters = showSystem;

		this.provider = provider;
		// Despite its name, this call builds the layout and wires all listeners; it must run
		// before `refreshList`, which fills the list it places.
		getFieldData();

		// Created before `refreshList`, which installs it as the list renderer; it and the
		// selection model below share the same `selectedFilters` list, so a toggle shows as a
		// check icon on the next paint.
		cellRenderer = new CheckedListCellRenderer(this.selectedFilters);
		list.setSelectionModel(new ToggleSelectionModel(list, this.selectedFilters));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		refreshList();

		// Read-only hides Apply, turns Cancel into Close and disables the list and all action
		// buttons; not editable only disables the four filter-management buttons, so ticking
		// filters still works.
		if (readOnly)
		{
			applyButton.setVisible(false);
			cancelButton.setBundleText(resources, "Close");
			selectAllButton.setEnabled(false);
			newButton.setEnabled(false);
			editButton.setEnabled(false);
			copyButton.setEnabled(false);
			deleteButton.setEnabled(false);
			list.setEnabled(false);
		}

		else if (!editable)
		{
			newButton.setEnabled(false);
			editButton.setEnabled(false);
			copyButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}
	}

	/**
	 * Grid layout: the list's scroll pane spans columns 0–3 and rows 1–4, the New, Copy, Edit and
	 * Delete buttons stack in column 4 on rows 1–4, and the Select All, Apply, Cancel and Help
	 * panel sits on row 5.
	 */
	public void getFieldData()
	{
		buttonPanel.setLayout(flowLayout);
		buttonPanel.add(selectAllButton, null);
		buttonPanel.add(applyButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);
		getContentPane().setLayout(gridBagLayout);
		getContentPane().add(
			buttonPanel,
			new GridBagConstraints(
				1,
				5,
				5,
				1,
				1.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 6, 6),
				0,
				0));
		getContentPane().add(
			scrollPane,
			new GridBagConstraints(
				0,
				1,
				4,
				4,
				1.0,
				1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));

		getContentPane().add(
			newButton,
			new GridBagConstraints(
				4,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 6, 6),
				0,
				0));
		getContentPane().add(
			copyButton,
			new GridBagConstraints(
				4,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 6, 6),
				0,
				0));
		getContentPane().add(
			editButton,
			new GridBagConstraints(
				4,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 6, 6),
				0,
				0));
		getContentPane().add(
			deleteButton,
			new GridBagConstraints(
				4,
				4,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 6, 6),
				0,
				0));
		scrollPane.getViewport().add(getList(), null);

		// A double click opens the editor for the selected filter; `editFilter` itself ignores
		// filters with a non-negative id.
		getList().addMouseListener(new MouseListener()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() > 1)
						editSelected(FilterListDialog.this);
				}

				@Override
				public void mouseEntered(MouseEvent e)
				{
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
				}

				@Override
				public void mousePressed(MouseEvent e)
				{
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
				}
			});

		getList().addListSelectionListener(new ListSelectionListener()
			{
				@Override
				public void valueChanged(ListSelectionEvent e)
				{
					// Acts only when the single selected value is a filter rather than a separator
					// label; when this holds, Copy is enabled unless the provider is an
					// `OpenSaveDialog.ColDefFLP`, and Edit and Delete are enabled only for
					// negative-id user filters.
					boolean enabled =
						getList().getSelectedValue() instanceof FilterField
						&& getList().getSelectedValues().length == 1;
					if (enabled)
					{
						copyButton.setEnabled(
							!(provider instanceof OpenSaveDialog.ColDefFLP));
						editButton.setEnabled(
							((FilterField)getList().getSelectedValue()).getFieldId() < 0);
						deleteButton.setEnabled(
							((FilterField)getList().getSelectedValue()).getFieldId() < 0);
					}
				}
			});

		// Acts as a toggle based on emptiness: with nothing ticked it ticks every user filter and
		// shown system filter, and with anything ticked, even one of five, it clears all.
		selectAllButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// check each item in the list
					if (selectedFilters.isEmpty())
					{
						selectedFilters.addAll(userFilters);
						// The system filters added here use getFilterCriteria and are added only
						// when shown, matching the filters that refreshList lists.
						if (showSystemFilters)
						{
							ExtIterator i = new CriteriaExtIterator(
								provider.getFields(4), getFilterCriteria());
							for (i.reset(); i.hasNext(); )
								selectedFilters.add(i.next());
						}
					}
					else
						selectedFilters.clear();
					// Rebuilds the model so the check icons reflect the new contents of the
					// selected list.
					refreshList();
				}

			});

		applyButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The flag is set before `dispose` so `isApplied` reads true once the dialog
					// has closed.
					applied = true;
					dispose();
				}

			});

		cancelButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Leaves `applied` false, but ticks and edits already made to the caller's
					// lists stay in place.
					dispose();
				}

			});

		helpButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					openHelp("dlgSetFilter");
				}

			});

		newButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					addFilter();
				}

			});

		editButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					editFilter();
				}

			});

		copyButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					copyFilter();
				}

			});

		deleteButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					deleteFilters();
				}

			});

		setSize(600, 400);
	}

	/**
	 * Id -1 and type code 4 match `FilterGridCellEditor.createBlankExpression`; the negative id is
	 * what lets this dialog later edit and delete the filter.
	 */
	public FilterField newFilter()
	{
		return new FilterField(
			Util.getSandbox(),
			provider.getFieldDataProviderId(),
			-1,
			4,
			FieldDataOperator.getDefault());
	}

	private void addFilter()
	{
		FilterField filter = newFilter();
		// The flags from `getFilterFlags` follow the provider id, so the editor is configured the
		// same way as the system filter list.
		FilterEditDialog dialog = new FilterEditDialog(Util.getSandbox(), provider, filter,
			false, getFilterFlags());
		dialog.setValidate(false);
		dialog.setVisible(true);

		// The new filter joins the user list only when the editor returns true; otherwise it is
		// dropped.
		if (dialog.getFieldData())
		{
			userFilters.add(filter);
			refreshList();
		}
	}

	private void copyFilter()
	{
		// Any selected filter can be copied, including a system one; the copy is renamed through
		// the provider's unique-name lookup on the source's base name so it does not clash.
		FilterField source = (FilterField)list.getSelectedValue();
		if (source != null)
		{
			FilterField copy = (FilterField)source.clone();
			copy.setDefaultText(provider.getUniqueName(Util.getSandbox(), source.getBaseName()));
			FilterEditDialog dialog = new FilterEditDialog(Util.getSandbox(), provider, copy,
				false, getFilterFlags());
			dialog.setValidate(false);
			dialog.setVisible(true);

			if (dialog.getFieldData())
			{
				userFilters.add(copy);
				refreshList();
			}
		}
	}

	/**
	 * Edits a clone so that a cancelled dialog leaves the original untouched; on accept,
	 * `copyFrom` writes back into the same object, so references held in `selectedFilters` still
	 * point at it.
	 */
	private void editFilter()
	{
		FilterField source = (FilterField)list.getSelectedValue();
		if (source != null && source.getFieldId() < 0)
		{
			FilterField working = (FilterField)source.clone();
			FilterEditDialog dialog = new FilterEditDialog(Util.getSandbox(), provider, working,
				false, getFilterFlags());
			dialog.setValidate(false);
			dialog.setVisible(true);

			if (dialog.getFieldData())
			{
				source.copyFrom(working);
				source.setDefaultText(working.getBaseName());
				refreshList();
			}
		}
	}

	/**
	 * The local array shadows the field of the same name, hence `this.selectedFilters` below. Only
	 * negative-id filters are removed, from both the user list and the ticked list, so a deleted
	 * filter does not stay selected.
	 */
	private void deleteFilters()
	{
		Object[] selectedFilters = list.getSelectedValues();
		boolean changed = false;
		for (int innerLoop = 0; innerLoop < selectedFilters.length; innerLoop++)
		{
			FilterField source = (FilterField)selectedFilters[innerLoop];
			if (source != null && source.getFieldId() < 0)
			{
				userFilters.remove(source);
				if (this.selectedFilters != null)
					this.selectedFilters.remove(source);
				changed = true;
			}
		}

		// refresh the list
		if (changed)
			refreshList();
	}

	/**
	 * For provider ids 17 and 22, system filters are limited to `FieldTypeCriteria(1048576)`; for
	 * any other id the criteria is null. Keep this in step with `getFilterFlags`.
	 */
	private Criteria getFilterCriteria()
	{
		if (provider.getFieldDataProviderId() == 17
			|| provider.getFieldDataProviderId() == 22)
		{
			return new DefaultFieldListProvider.FieldTypeCriteria(1048576);
		}
		return null;
	}

	/**
	 * Same provider-id test as `getFilterCriteria`; returns 1048576 for ids 17 and 22 and -1
	 * otherwise.
	 */
	private int getFilterFlags()
	{
		if (provider.getFieldDataProviderId() == 17
			|| provider.getFieldDataProviderId() == 22)
		{
			return 1048576;
		}
		return -1;
	}

	/**
	 * Builds one iterator per group, each with a separator label, and chains them through
	 * `SerialIterator` into a new list model.
	 */
	private void refreshList()
	{
		ArrayList model = new ArrayList();
		if (userFilters != null && !userFilters.isEmpty())
		{
			model.add(new OneObjectExtIterator(
				new SeparatorLabel(resources.getString("User_Filters"))));
			model.add(new CollectionExtIterator(userFilters));
		}

		// test see if we have any system filters
		ExtIterator test = new CriteriaExtIterator(
			provider.getFields(4), getFilterCriteria());
		// This iterator is only used to test whether any system filter exists; a fresh one is
		// added to the model so the listing starts from the beginning.
		test.reset();

		if (showSystemFilters && test.hasNext())
		{
			model.add(new OneObjectExtIterator(
				new SeparatorLabel(resources.getString("System_Filters"))));
			model.add(new CriteriaExtIterator(
					provider.getFields(4), getFilterCriteria()));
		}

		// An empty adapter keeps the chained iterator from receiving an empty array when there are
		// no user or system filters.
		if (model.isEmpty())
			model.add(new ExtIteratorAdapter());

		SeparatorLabel.setRendererEnabled(list, true);
		SerialIterator combined = new SerialIterator(
			(ExtIterator[])model.toArray(new ExtIterator[model.size()]));
		list.setModel(new IteratorListModel(combined, false));
		list.setCellRenderer(cellRenderer);

		// disable edit/copy buttons if no filters are selected
		if (selectedFilters == null || selectedFilters.isEmpty())
		{
			editButton.setEnabled(false);
			copyButton.setEnabled(false);
		}
	}


	/*****************************************************
	 * Accessors
	 *****************************************************/
	public boolean isApplied()
	{
		return applied;
	}

	public JList getList()
	{
		return list;
	}


	/*****************************************************
	 * Renders filters with a checked or unchecked icon.
	 *****************************************************/
	public static class CheckedListCellRenderer extends DefaultListCellRenderer
	{
		/**
		 * The same list object the dialog passes in, so it shows the current ticks without needing
		 * to be refreshed.
		 */
		public ArrayList filters = null;

		public CheckedListCellRenderer(ArrayList filters)
		{
			this.filters = filters;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Filters are drawn with the default text and colours plus a check or uncheck icon;
			// any other value, such as a separator label, is itself returned as the cell
			// component, so every non-filter list value must be a `Component`.
			if (value instanceof FilterField)
			{
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setText(((JLabel)c).getText());
				if (filters.contains(value))
					setIcon(ImageUtil.loadIcon("check.gif"));
				else
					setIcon(ImageUtil.loadIcon("uncheck.gif"));
				setForeground(c.getForeground());
				setBackground(c.getBackground());
				return this;
			}
			else
				return (Component)value;
		}
	}


	/*********************************************************
	 * Selection model that toggles the checked state of a filter.
	 *********************************************************/
	public static class ToggleSelectionModel extends DefaultListSelectionModel
	{
		public JList list;
		public ArrayList selected;

		public ToggleSelectionModel(JList list, ArrayList selected)
		{
			this.selected = selected;
			this.list = list;
		}

		@Override
		public void setSelectionInterval(int s, int l)
		{
			// After the normal selection update, the newly selected filter is added to or removed
			// from the ticked list: clicking a ticked filter unticks it, and clicking it again
			// ticks it. Separators are never toggled.
			super.setSelectionInterval(s, l);

			// toggle the selection of the filter
			if (list.getSelectedValue() instanceof FilterField)
			{
				if (selected.contains(list.getSelectedValue()))
					selected.remove(list.getSelectedValue());
				else
					selected.add(list.getSelectedValue());
			}

			// Fires a second change event after the toggle, so listeners and the repaint see the
			// updated ticked list.
			fireValueChanged(s, l);
		}

	}


	/**
	 * These static helpers give outside code access to the dialog's private state and actions;
	 * each one forwards directly to the instance.
	 */
	public static void editSelected(FilterListDialog pFilterListDialog)
	{
		pFilterListDialog.editFilter();
	}

	public static FieldListProvider getProvider(FilterListDialog pFilterListDialog)
	{
		return pFilterListDialog.provider;
	}

	public static ExtJButton getCopyButton(FilterListDialog pFilterListDialog)
	{
		return pFilterListDialog.copyButton;
	}

	public static ExtJButton getEditButton(FilterListDialog pFilterListDialog)
	{
		return pFilterListDialog.editButton;
	}

	public static ExtJButton getDeleteButton(FilterListDialog pFilterListDialog)
	{
		return pFilterListDialog.deleteButton;
	}

	public static ArrayList getSelectedFilters(FilterListDialog pFilterListDialog)
	{
		return pFilterListDialog.selectedFilters;
	}

	public static ArrayList getUserFilters(FilterListDialog pFilterListDialog)
	{
		return pFilterListDialog.userFilters;
	}

	public static void refreshList(FilterListDialog pFilterListDialog)
	{
		pFilterListDialog.refreshList();
	}

	public static boolean setApplied(FilterListDialog pFilterListDialog,
		boolean value)
	{
		// Returns the value just assigned.
		return pFilterListDialog.applied = value;
	}

	public static void addFilter(FilterListDialog pFilterListDialog)
	{
		pFilterListDialog.addFilter();
	}

	public static void copyFilter(FilterListDialog pFilterListDialog)
	{
		pFilterListDialog.copyFilter();
	}

	public static void deleteFilters(FilterListDialog pFilterListDialog)
	{
		pFilterListDialog.deleteFilters();
	}

}
