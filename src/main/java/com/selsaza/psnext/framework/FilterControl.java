/*
 * Shows a labelled, editable combo of filters and an edit button for one field data provider. The
 * combo lists a header and the user filters, then a header and the system filters, and edits a
 * selection list that it shares with its caller. Picking an item, typing a filter expression,
 * pressing Escape or applying the edit dialog all go through selectFilter or editFilters, which
 * update that list, rebuild the model and then notify listeners. Notification fires a property
 * change first and then a message-center message. Other controls receive that message in onMessage
 * and rebuild when it matches their provider. The rebuilding flag is set by rebuildModel and read
 * by FilterCombo.configureEditor, which turns auto completion off while the model is replaced.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionProvider;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.SeparatorLabel;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.ToolBarItem;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Filter combo box used in tool bars.
 *
 * When the selection changes, a changed value is set on the FilterControl, which can be listened to for any
 * relevant object that needs to perform an action when the selection changes.
 */
public class FilterControl extends JPanel implements ActionListener, MessageListener, ToolBarItem, ExtActionProvider
{
	/**
	 * Loaded once and shared by all instances; it supplies the label, section header texts, the
	 * "_Multiple_" placeholder and the provider-suffixed combo and button keys.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.load("framework.FilterControl");
	private FieldListProvider fieldProvider;
	private List selection;	 // The current selection that this filter control displays and allows editing for.
	public String title;	   // To support ToolBarItem interface
	public Icon icon;
	/**
	 * Listed first in the combo. selectFilter moves a negative-id filter to its front, and
	 * editFilters replaces its contents in place, so a caller holding the same list sees those
	 * changes.
	 */
	private ArrayList userFilters;
	private ExtJLabel label = new ExtJLabel();
	private FilterCombo combo = new FilterCombo();
	private ExtJButton editButton = new ExtJButton();
	/**
	 * Cache for the OR-combined filter built by getSelectedFilter. Every path that changes the
	 * selection through this class sets it back to null, so the next read rebuilds it.
	 */
	private transient FilterField combinedFilter = null;
	private boolean notificationsEnabled =  true; // Allow to disable firing messages when selection changes.
	/**
	 * Created only by the toolbar constructor, so getExtAction returns null on instances built
	 * with the grid layout.
	 */
	public MyAction action;
	private String emptyText = "";
	public FilterField temporaryFilter = null; // last temporary filter added by selectProjectFilter or selectTaskFilter
	public boolean rebuilding = false; // set while the model is rebuilt, turns off auto completion in configureEditor

	public FilterControl(DockableComponent owner, long id, int dataProviderType)
	{
		// The provider must be resolved first, because getDialogOptions, the title, the icon name
		// and the resource keys in buildToolBar all read its id.
		this.fieldProvider = FieldSandboxUtilities.getFieldListProvider((FieldSandbox) Util.getSandbox(), dataProviderType);
		this.userFilters = getDialogOptions().getFilters();
		// Shares the filter list the owner keeps for this data provider type.
		this.selection = owner.getInstanceState().getFilters(dataProviderType);
		this.title = MessageFormat.format(resourceBundle.getString("0_Filter_Control"), FieldListProvider.PROVIDER_NAMES[fieldProvider.getFieldDataProviderId()]);
		this.icon = ImageUtil.getIcon(getIconName());
		this.action = new MyAction();
		buildToolBar();
		Dimension d = getPreferredSize();
		// The preferred width is 50 pixels plus the width of a 23-digit string in the panel's
		// font. For example, with 7-pixel digits it is 50 + 161 = 211, and the maximum set below
		// is twice that, 422.
		d.width = 50 + getFontMetrics(getFont()).stringWidth("12345678901234567890123");
		combo.setPreferredSize(d);
		// The maximum height is 8 pixels less than the panel's preferred height, measured after
		// the toolbar was added.
		combo.setMaximumSize(new Dimension(d.width * 2, d.height - 8));
	}

	public void setNotificationsEnabled(boolean enabled)
	{
		// When false, fireSelectionChanged sends neither the property change nor the message, but
		// the selection and the model are still updated.
		notificationsEnabled = enabled;
	}

	/**
	 * Highlight a project field filter.
	 *
	 * @param projectName
	 */
	public void addTemporaryProjectFilter(String projectName)
	{
		// The control must serve provider id 1, because selectProjectFilter builds its expression
		// from a project field.
		Verify.check(fieldProvider.getFieldDataProviderId() == 1, "Expected project field data provider in filter control when calling addTemporaryProjectFilter!");
		combo.selectProjectFilter(projectName);
	}

	/**
	 * Highlight a WP field filter.
	 *
	 * @param wpName
	 */
	public void addTemporaryTaskWPFilter(String wpName)
	{
		// The control must serve provider id 2, because selectTaskFilter builds its expression
		// from a task field.
		Verify.check(fieldProvider.getFieldDataProviderId() == 2, "Expected task field data provider in filter control when calling addTemporaryTaskWPFilter!");
		combo.selectTaskFilter(wpName);
	}

	public FilterControl(FieldListProvider fieldProvider, List selection, ArrayList filters)
	{
		this(fieldProvider, selection, filters, null);
	}

	public FilterControl(FieldListProvider fieldProvider, List selection, ArrayList filters, String filterLabelText)
	{
		// Passes a null bundle, so a non-null filterLabelText is shown as literal text rather than
		// looked up.
		this(fieldProvider, selection, filters, null, filterLabelText);
	}

	/**
	 * @param filterLabelText Label for the combo. When null, the default "Filter" label is shown.
	 */
	public FilterControl(FieldListProvider fieldProvider, List selection, ArrayList filters, ResourceBundle labelBundle, String filterLabelText)
	{
		// Grid-layout constructor. The caller's selection and filter lists are kept by reference
		// and modified in place by this control.
		this.fieldProvider = fieldProvider;
		this.userFilters = filters;
		this.selection = selection;
		// The selection must not be null, because updateEditorText, selectFilter and
		// getSelectedFilter call methods on it without checks.
		Verify.isTrue(selection != null);

		// Text is taken from the bundle only when both the bundle and the key are given. A bare
		// text is used as it is, and when no text is given the default "Filter" key is used.
		if (labelBundle != null && filterLabelText != null)
		{
			label.setBundleText(labelBundle, filterLabelText);
		}
		else if (filterLabelText != null)
		{
			label.setText(filterLabelText);
		}
		else
		{
			label.setBundleText(resourceBundle, "Filter" /* NOI18N */);
		}

		buildGridLayout();
	}

	/**
	 * Used only by the toolbar constructor. The resource keys carry the provider id as a suffix,
	 * so provider 2 reads "cbFilterControl2" and "bFilterControl2".
	 */
	private void buildToolBar()
	{
		ExtJToolBar toolBar = ExtJToolBar.createToolBar();
		combo.setBundle(resourceBundle, "cbFilterControl" + fieldProvider.getFieldDataProviderId());
		editButton.setBundleText(resourceBundle, "bFilterControl" + fieldProvider.getFieldDataProviderId());
		label.setLabelFor(combo);
		toolBar.add(label);

		toolBar.add(combo);

		toolBar.add(editButton);
		combo.setAutoComplete(true);
		// The model is filled before this control registers as a listener, so the selection set
		// while filling it does not reach actionPerformed.
		rebuildModel();
		combo.addActionListener(this);
		combo.setEnabled(true);
		editButton.setMargin(new Insets(0, 0, 0, 0));
		editButton.addActionListener(this);
		editButton.setIcon(ImageUtil.getIcon(getIconName()));
		editButton.setToolBarStyle();

		// A line-axis BoxLayout holds only the toolbar; the three items sit inside the toolbar.
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		this.add(toolBar);

		// Align the horizontal mid-points of the components
		toolBar.setAlignmentX(CENTER_ALIGNMENT);
		combo.setAlignmentX(CENTER_ALIGNMENT);
		editButton.setAlignmentX(CENTER_ALIGNMENT);
		label.setAlignmentX(CENTER_ALIGNMENT);

		toolBar.setBorder(BorderFactory.createEmptyBorder());
		setBorder(BorderFactory.createEmptyBorder());
	}

	/**
	 * Puts the label, combo and button in row 0. Only the combo has weightx 1 and fills
	 * horizontally, so it takes all extra width.
	 */
	private void buildGridLayout()
	{
		combo.setBundle(resourceBundle, "cbFilterControl" + fieldProvider.getFieldDataProviderId());
		editButton.setBundleText(resourceBundle, "bFilterControl" + fieldProvider.getFieldDataProviderId());
		label.setLabelFor(combo);
		setLayout(new ExtGridBagLayout());

		int column = 0;
		add(label, new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST /* SPELLCHECKER: disable-line */, GridBagConstraints.NONE, new Insets(2, 2, 3, 0), 0, 0));
		add(combo, new GridBagConstraints(column++, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
		add(editButton, new GridBagConstraints(column++, 0, 1, 1, 0, 0, GridBagConstraints.WEST /* SPELLCHECKER: disable-line */, GridBagConstraints.NONE, new Insets(2, 3, 3, 0), 0, 0));

		combo.setAutoComplete(true);
		rebuildModel();
		combo.addActionListener(this);
		combo.setEnabled(true);
		editButton.setMargin(new Insets(0, 0, 0, 0));
		editButton.addActionListener(this);
		editButton.setIcon(ImageUtil.getIcon(getIconName()));
		editButton.setToolBarStyle();

		// Uses the same width rule as the toolbar constructor, but the maximum height keeps the
		// combo's full preferred height.
		Dimension d = combo.getPreferredSize();
		d.width = 50 + getFontMetrics(getFont()).stringWidth("12345678901234567890123");
		combo.setPreferredSize(d);
		combo.setMaximumSize(new Dimension(d.width * 2, d.height));
	}

	public List getSelection()
	{
		// This is the live list, not a copy. Editing it directly leaves combinedFilter and the
		// combo text unchanged until the next setSelection, reset or rebuild.
		return selection;
	}

	/** Sets a new filters list and selection and rebuilds the model. */
	/** @return the selection list that tracks the filters this control applies. */
	public List getTrackedFilters()
	{
		// Returns the same list object as getSelection.
		return selection;
	}

	public void setSelectionAndFilters(List list, ArrayList filters)
	{
		// Both references are replaced; from now on the caller's lists are the ones this control
		// edits.
		this.userFilters = filters;
		setSelection(list);
		rebuildModel();
	}

	/** Sets a new selection and rebuilds the model. */
	public void setSelection(List list)
	{
		// The list is kept by reference. The cache is cleared because the combined filter depends
		// on the old contents.
		this.selection = list;
		combinedFilter = null;
		rebuildModel();
	}

	public void reset(FieldListProvider fieldProvider, List selection, ArrayList filters)
	{
		// Swaps the provider as well, so later ids, criteria, dialog options and messages follow
		// the new one. The title, icons and resource texts set during construction stay as they
		// were.
		this.fieldProvider = fieldProvider;
		this.userFilters = filters;
		this.selection = selection;
		combinedFilter = null;
		rebuildModel();
	}

	@Override
	public ExtAction getExtAction()
	{
		return action;
	}

	@Override
	public String getCommand()
	{
		return null;
	}

	@Override
	public String getLabel()
	{
		// Both the title and the icon are set only by the toolbar constructor, so this returns
		// null for grid-layout instances.
		return title;
	}

	@Override
	public Icon getIcon()
	{
		// Returns a fixed image, not the provider-specific icon from getIconName.
		return ImageUtil.getIcon("combobox.png");
	}

	@Override
	public void setEnabled(boolean b)
	{
		// isEnabled is read later by editFilters, which passes it inverted to the dialog.
		super.setEnabled(b);
		combo.setEnabled(b);
		editButton.setEnabled(true);
		label.setEnabled(b);
	}

	/**
	 *
	 * @return criteria restricting the listed system filters, or null when all are listed
	 */
	private Criteria createCriteria()
	{
		// rebuildModel and editFilters both call this, so the dialog offers the same system
		// filters as the combo does.
		Criteria criteria = null;
		// Only the providers 17 and 22 restrict the system filters by field type.
		if (fieldProvider.getFieldDataProviderId() == 17
				|| fieldProvider.getFieldDataProviderId() == 22)
		{
			criteria = new DefaultFieldListProvider.FieldTypeCriteria(1048576);
		}
		return criteria;
	}

	public void rebuildModel()
	{
		// While this flag is true, FilterCombo.configureEditor turns auto completion off, so
		// replacing the model does not complete text in the editor.
		rebuilding = true;
		boolean hasHeaders = false;
		// Sections are chained in order. For example, 2 user filters and 3 system filters give 7
		// entries: a header, 2 filters, a header and 3 filters.
		ArrayList models = new ArrayList();

		if (userFilters != null && !userFilters.isEmpty())
		{
			String headerText = resourceBundle.getString("User_Filters" /* NOI18N */);
			models.add(new OneObjectExtIterator(new SeparatorLabel(headerText)));
			hasHeaders = true;
			models.add(new CollectionExtIterator(userFilters));
		}

		Criteria criteria = createCriteria();

		// This iterator only probes whether any system filter passes the criteria. The model gets
		// its own fresh iterator, so the probe's position does not matter.
		CriteriaExtIterator it = new CriteriaExtIterator(fieldProvider.getFields(4), criteria);
		it.reset();
		if (it.hasNext())
		{
			String headerText = resourceBundle.getString("System_Filters");
			models.add(new OneObjectExtIterator(new SeparatorLabel(headerText)));
			hasHeaders = true;
			models.add(new CriteriaExtIterator(fieldProvider.getFields(4), criteria));
		}
		if (models.isEmpty())
		{
			// With no user filters and no system filters, an empty adapter still gives
			// SerialIterator one element.
			models.add(new ExtIteratorAdapter());
		}
		SerialIterator iterator = new SerialIterator((ExtIterator[]) models.toArray(new ExtIterator[models.size()]));
		combo.setModel(new IteratorListModel(iterator, true));
		// Separator rendering is turned on only when at least one header was added.
		SeparatorLabel.setRendererEnabled(combo, hasHeaders);

		// Runs after setModel, so the editor shows the stored selection rather than whatever the
		// new model selects.
		updateEditorText();
		rebuilding = false;
	}

	private void updateEditorText()
	{
		// No selection shows no item, one selected filter is shown as itself, and two or more show
		// the "_Multiple_" text.
		if (selection.isEmpty())
		{
			combo.setSelectedItem(null);
		}
		else if (selection.size() == 1)
		{
			combo.setSelectedItem(selection.get(0));
		}
		else if (selection.size() > 1)
		{
			// Assumes the editor document is ExtJComboBox's auto-complete document, since only it
			// offers completeText.
			ExtJComboBox.AutoCompleteDocument document = (ExtJComboBox.AutoCompleteDocument) ((JTextComponent) combo.getEditor().getEditorComponent()).getDocument();
			try
			{
				document.completeText(resourceBundle.getString("_Multiple_"));
			}
			catch (BadLocationException ignored)
			{
			}

			// Writing the placeholder fires insertUpdate, which sets textChanged. Clearing it here
			// stops EditorVerifier from parsing "_Multiple_" as a new filter when focus leaves.
			combo.textChanged = false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		// Selections made by code, such as in updateEditorText, are skipped, so rebuildModel does
		// not loop back into selectFilter.
		if (source == combo && !combo.isSelectingProgrammatically())
		{
			Object value = combo.getSelectedItem();
			if (value instanceof FilterField)
			{
				selectFilter((FilterField) value);
			}
			else if (value instanceof SeparatorLabel)
			{
				updateEditorText();
			}
			// Empty text clears the filter.
			else if (value == null || value.toString().trim().length() == 0)
			{
				// Other values, such as typed text that is not a filter, are ignored here and
				// handled by applyTypedText on Enter or on focus loss.
				selectFilter((FilterField) null);
			}
		}
		else if (source == editButton)
		{
			editFilters();
		}
	}

	public void removeUserFilter(FilterField filterField)
	{
		// Removes at most one entry. A filter with a non-blank name matches by trimmed name, so
		// "Late " removes "Late", and a blank name falls back to equals.
		for (Iterator it = userFilters.iterator(); it.hasNext(); )
		{
			FilterField field = (FilterField) it.next();
			String filterName = filterField.getName().trim();
			if (filterName.length() > 0 && field != null)
			{
				if (filterName.equals(field.getName().trim()))
				{
					it.remove();
					break; // end the for loop
				}
			}
			else
			{
				// Unnamed filters are matched by equality.
				if (filterField.equals(field))
				{
					it.remove();
					break;  // end the for loop
				}
			}
		}
	}

	public void selectFilter(FilterField filter)
	{
		// Listeners are notified only when the selection actually changed.
		boolean changed = false;
		if (filter == null)
		{
			if (!selection.isEmpty())
			{
				selection.clear();
				combinedFilter = null;
				changed = true;
			}
		}
		else
		{
			// The value -2 is the one getSelectedFilter passes when it builds the combined filter,
			// so such a filter is never selected here.
			if (filter.getFilterId() == -2)
			{
				return;
			}

			// There is no change only when the selection is exactly [filter]. For example, [A]
			// with A picked again stays quiet, but [A, B] with A picked becomes [A] and notifies.
			if (selection.isEmpty() || !selection.contains(filter) || selection.size() != 1)
			{
				combinedFilter = null;

				Object initial = null;
				if (!selection.isEmpty())
				{
					initial = (FilterField) selection.get(0);
				}

				selection.clear();
				selection.add(filter);

				// A negative-id filter replaces any user filter with the same name and goes to the
				// front, so it appears first in the user section after the rebuild.
				if (userFilters != null && filter != null && filter.getFilterId() < 0)
				{
					removeUserFilter(filter);
					userFilters.add(0, filter);
				}
				changed = true;
			}
		}
		if (changed)
		{
			// The model is rebuilt before notifying, so listeners that read the combo see the new
			// selection.
			rebuildModel();
			fireSelectionChanged();
		}
	}

	/**
	 * Maps a provider id to the message id sent on a selection change. onMessage checks the same
	 * pairs, so provider 2 sends 164, and 164 rebuilds other provider-2 controls. Any other id
	 * returns -1.
	 */
	public static int messageIdFor(int fieldProviderType)
	{
		switch (fieldProviderType)
		{
			case 1:
				return 163;
			case 2:
				return 164;
			case 5:
				return 169;
			case 6:
				return 165;
			case 10:
				return 170;
			case 11:
				return 166;
			case 12:
				return 171;
			case 17:
				return 190;
			case 20:
				return 167;
			case 21:
				return 168;
			case 22:
				return 189;
			case 23:
				return 178;
		}
		return -1;
	}


	public int getMessageId()
	{
		return messageIdFor(fieldProvider.getFieldDataProviderId());
	}

	private void fireSelectionChanged()
	{
		if (notificationsEnabled)
		{
			// The property change is fired first, as handlers of the message read the selected filter.
			firePropertyChange("filtercombo.filter", null, this.getSelectedFilter());
			// The message names this control as sender, and onMessage ignores such messages, so
			// only other controls rebuild.
			Util.getSandbox().getMessageCenter().send(this, getMessageId());
		}
	}

	/**
	 * @return the selected filter, or a filter combining all selected filters with an OR when several are selected.
	 */
	public FilterField getSelectedFilter()
	{
		// The cached combined filter is reused until the selection changes through this class.
		if (selection.isEmpty())
		{
			return null;
		}
		if (selection.size() == 1)
		{
			return (FilterField) selection.get(0);
		}
		else if (combinedFilter == null)
		{
			// Built step by step. For A, B and C it parses A, then "(A)op(B)", then "(that
			// result)op(C)", where op is the symbol of operator 30 and each step uses the
			// expression of the result so far.
			FilterField combined = new FilterField(Util.getSandbox(), fieldProvider.getFieldDataProviderId(), -2, 4, FieldDataOperator.getDefault());
			for (Iterator p = selection.iterator(); p.hasNext(); )
			{
				FilterField filter = (FilterField) p.next();
				String queryText = null;
				String combinedString = combined.getExpression((FieldSandbox) Util.getSandbox());
				if (combinedString.length() > 0)
				{
					queryText = "(" + combinedString + ")" +
							FieldDataOperator.getOperator(30).getSymbol() + "(" +  // NOI18N
							filter.getExpression((FieldSandbox) Util.getSandbox()) + ")";  // NOI18N
				}
				else
				{
					queryText = filter.getExpression((FieldSandbox) Util.getSandbox()); // first filter
				}
				try
				{
					combined.parse(Util.getSandbox(), fieldProvider, queryText);
				}
				catch (Exception e)
				{
					// A parse failure is passed to Verify.unexpected, and the loop goes on with
					// whatever the combined filter last held.
					Verify.unexpected(e);
				}
			}
			combinedFilter = combined;
		}
		return combinedFilter;
	}

	public String getIconName()
	{
		// Used for both the toolbar icon and the edit button icon; unlisted ids get the generic
		// image.
		switch (fieldProvider.getFieldDataProviderId())
		{
			case 1:
				return "prjfilter.png";  // NOI18N
			case 2:
				return "tskfilter.png";  // NOI18N
			case 5:
				return "labasgnfilter.png";  // NOI18N
			case 6:
				return "resfilter.png";  // NOI18N
			case 10:
				return "userfilter.png";  // NOI18N
			case 11:
				return "cstfilter.png";  // NOI18N
			case 12:
				return "costasgnfilter.png";  // NOI18N
			case 17:
				return "issuefilter.png";  // NOI18N
			case 20:
				return "resrequestfilter.png";  // NOI18N
			case 21:
				return "rescommitfilter.png";  // NOI18N
			case 22:
				return "docfilter.png";  // NOI18N
			case 23:
				return "filterfields.png";  // NOI18N
			default:
				return "setfilter.png";  // NOI18N
		}
	}

	public ActiveFilterDialog.Options getDialogOptions()
	{
		int kind = fieldProvider.getFieldDataProviderId();
		// Ids 1 to 22 that appear in this switch read per-kind user options, id 23 reads the field
		// manager's options, and any other id returns null.
		switch (kind)
		{
			case 1:
			case 2:
			case 5:
			case 6:
			case 10:
			case 11:
			case 12:
			case 17:
			case 20:
			case 21:
			case 22:
				return Client.getUserOptions().getFilterOptionsByKind(kind);
			case 23:
				return Client.getInstance().getFieldManager().getFilterOptions();
			default:
				return null;
		}
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		combo.addNotify();
		// Only toolbar-layout instances, whose first child is the toolbar, rebuild each time they
		// are shown, so filter changes made while hidden appear.
		if (getComponentCount() > 0)
		{
			if (getComponent(0) instanceof ExtJToolBar)
			{
				rebuildModel();
			}
		}
		// Registration happens on every addNotify and is undone in removeNotify, so only displayed
		// controls receive messages.
		Util.getSandbox().getMessageCenter().addListener(this);
	}

	@Override
	public void removeNotify()
	{
		super.removeNotify();
		combo.removeNotify();
		Util.getSandbox().getMessageCenter().removeListener(this);
	}

	public FilterField createFilter(Sandbox sandbox, FieldListProvider fieldProvider)
	{
		// Builds an empty filter for this provider with the values -1 and 4; the caller fills it
		// with tryParse.
		return new FilterField(Util.getSandbox(), fieldProvider.getFieldDataProviderId(), -1, 4, FieldDataOperator.getDefault());
	}

	/**
	 *
	 * @return true if user selects ok from set filter dialog
	 */
	public boolean editFilters()
	{
		// The dialog edits clones of the user filters, so cancelling leaves both the user list and
		// the selection untouched.
		ArrayList modifiedFilters = new ArrayList();
		ArrayList modifiedSelection = new ArrayList();

		Iterator it = userFilters.iterator();
		while (it.hasNext())
		{
			FilterField filter = (FilterField) it.next();
			FilterField copy = (FilterField) filter.clone();
			// Membership is tested against the original filter, but the clone is what enters the
			// new selection.
			if (selection.contains(filter))
			{
				modifiedSelection.add(copy);
			}
			// Temporary filters are left out of the new list. When the dialog is applied they drop
			// out of the user filters but can stay selected.
			if (!copy.isTemporary())
			{
				modifiedFilters.add(copy);
			}
		}

		Criteria criteria = createCriteria();

		CriteriaExtIterator systemCopy = new CriteriaExtIterator(fieldProvider.getFields(4), criteria);
		systemCopy.reset();
		if (systemCopy.hasNext())
		{
			// System filters are not cloned; only the ones already selected go into the new
			// selection, as the same objects.
			CriteriaExtIterator systemIterator = new CriteriaExtIterator(fieldProvider.getFields(4), criteria);
			while (systemIterator.hasNext())
			{
				Field copy = (Field) systemIterator.next();
				if (selection.contains(copy))
				{
					modifiedSelection.add(copy);
				}
			}
		}

		// A disabled control passes true here, using the provider's display name for the dialog.
		FilterListDialog dlg = new FilterListDialog(modifiedFilters, modifiedSelection, fieldProvider, !isEnabled(), FieldListProvider.PROVIDER_NAMES[fieldProvider.getFieldDataProviderId()]);
		dlg.setVisible(true);

		// The lists are cleared and refilled in place rather than replaced, so owners that share
		// them see the result.
		if (dlg.isApplied())
		{
			selection.clear();
			combinedFilter = null;
			selection.addAll(modifiedSelection);
			userFilters.clear();
			userFilters.addAll(modifiedFilters);
			rebuildModel();
			fireSelectionChanged();
		}
		return dlg.isApplied();
	}

	@Override
	public void onMessage(Object sender, int message)
	{
		// Ignores this control's own messages, which fireSelectionChanged has already acted on.
		if (sender == this)
		{
			return;
		}
		switch (message)
		{
			// Message 110 rebuilds every control. Each other case rebuilds only the provider that
			// messageIdFor pairs with that message id.
			case 110:
				rebuildModel();
				break;
			case 163:
				if (fieldProvider.getFieldDataProviderId() == 1)
				{
					rebuildModel();
				}
				break;
			case 164:
				if (fieldProvider.getFieldDataProviderId() == 2)
				{
					rebuildModel();
				}
				break;
			case 165:
				if (fieldProvider.getFieldDataProviderId() == 6)
				{
					rebuildModel();
				}
				break;
			case 166:
				if (fieldProvider.getFieldDataProviderId() == 11)
				{
					rebuildModel();
				}
				break;
			case 167:
				if (fieldProvider.getFieldDataProviderId() == 20)
				{
					rebuildModel();
				}
				break;
			case 168:
				if (fieldProvider.getFieldDataProviderId() == 21)
				{
					rebuildModel();
				}
				break;
			case 169:
				if (fieldProvider.getFieldDataProviderId() == 5)
				{
					rebuildModel();
				}
				break;
			case 170:
				if (fieldProvider.getFieldDataProviderId() == 10)
				{
					rebuildModel();
				}
				break;
			case 171:
				if (fieldProvider.getFieldDataProviderId() == 12)
				{
					rebuildModel();
				}
				break;
			case 178:
				if (fieldProvider.getFieldDataProviderId() == 23)
				{
					rebuildModel();
				}
				break;
			case 189:
				if (fieldProvider.getFieldDataProviderId() == 22)
				{
					rebuildModel();
				}
				break;
			case 190:
				if (fieldProvider.getFieldDataProviderId() == 17)
				{
					rebuildModel();
				}
				break;
			default:
				break;
		}
	}

	class MyAction extends ExtAction
	{
		public MyAction()
		{
			// An action with no name or icon; it exists so toolbar code can obtain an ExtAction
			// from this item.
			super(null, "", "", null);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Editable filter combo. On ENTER, or when focus leaves after editing, the text in the text field is compared to
	 * all the filters in the model and a match is selected; text without a match is parsed as a new filter.
	 * ESCAPE clears the filter.
	 */
	class FilterCombo extends ExtJComboBox implements DocumentListener, PopupMenuListener, ActionListener
	{
		/**
		 * Set by any document edit and cleared by action events, a cancelled popup and
		 * updateEditorText. EditorVerifier applies the typed text only while it is true.
		 */
		public boolean textChanged;

		/**
		 * Construct a new combo instance.
		 *
		 */
		public FilterCombo()
		{
			super();
			setEditable(true);
			textChanged = false;

			JTextComponent editorComponent = (JTextComponent) getEditor().getEditorComponent();
			// The verifier applies typed text when focus leaves, and the document listener tracks
			// edits for textChanged.
			editorComponent.setInputVerifier(new EditorVerifier());
			editorComponent.getDocument().addDocumentListener(this);

			InputMap iMap = editorComponent.getInputMap(WHEN_FOCUSED);
			ActionMap aMap = editorComponent.getActionMap();

			// Enter and Escape are bound on the editor itself with WHEN_FOCUSED, so they act only
			// while typing in the field.
			bindKey(new EnterAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), iMap, aMap);
			bindKey(new EscapeAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), iMap, aMap);
			addActionListener(this);
			addPopupMenuListener(this);
		}

		private void applyTypedText()
		{
			JTextComponent editorComponent = (JTextComponent) getEditor().getEditorComponent();

			// Filters are matched by toString in model order and the first match wins. Matching
			// ignores case, so "late tasks" selects "Late Tasks".
			String text = editorComponent.getText().trim();

			// Select the filter whose text matches the typed text; empty text matches a filter with empty text.
			ComboBoxModel model = getModel();
			for (int i = 0; i < model.getSize(); i++)
			{
				Object obj = model.getElementAt(i);
				if (obj == null || !(obj instanceof FilterField))
				{
					continue;
				}
				if (text.length() == 0)
				{
					if (obj.toString().length() == 0)
					{
						setSelectedItem(obj);
						// Moves the caret to the start so a long expression is shown from its
						// beginning.
						editorComponent.setCaretPosition(0);
						return;
					}
				}
				else
				{
					if (obj.toString().equalsIgnoreCase(text))
					{
						setSelectedItem(obj);
						editorComponent.setCaretPosition(0);
						return;
					}
				}
			}

			// Non-empty text with no match is parsed as a new filter. Empty text with no
			// empty-named filter clears the selection.
			if (text.length() > 0)
			{
				// No match, so the typed text is parsed as a new filter
				FilterField filter = createFilter(Util.getSandbox(), getProvider(FilterControl.this));
				if (filter.tryParse(Util.getSandbox(), getProvider(FilterControl.this), text))
				{
					selectFilter(filter);
				}
				else
				{ // re-sets the text back to current filter selection, or blank
					refreshEditorText(FilterControl.this);
				}
			}
			else
			{
				selectFilter(null);
			}
		}

		/**
		 * Selects a filter on the given project name, creating it when the model has none.
		 *
		 * @param projectName
		 */
		public void selectProjectFilter(String projectName)
		{
			// For example, a name field called Name and the project Alpha give (Name = "Alpha").
			// An equal existing item is only selected in the combo; selectFilter is not called on
			// it directly.
			String text = "(" + Util.getSandbox().getProjectFields().nameField.getName() +
					" = \"" + projectName + "\")";  // NOI18N

			ComboBoxModel model = getModel();
			for (int i = 0; i < model.getSize(); i++)
			{
				Object obj = model.getElementAt(i);
				if (obj == null || !(obj instanceof FilterField))
				{
					continue;
				}
				if (obj.toString().equalsIgnoreCase(text))
				{
					setSelectedItem(obj);
					return;
				}
			}


			// Not in the model, so create a new filter
			FilterField filter = createFilter(Util.getSandbox(), getProvider(FilterControl.this));
			if (filter.tryParse(Util.getSandbox(), getProvider(FilterControl.this), text))
			{
				selectFilter(filter);
				// Only a newly created filter is kept in temporaryFilter. An existing match is just
				// selected.
				temporaryFilter = filter;
			}
			else
			{ // re-sets the text back to current filter selection, or blank
				refreshEditorText(FilterControl.this);
			}
		}

		/**
		 * Selects a filter on the given WP name, creating it when the model has none.
		 */
		public void selectTaskFilter(String aWPName)
		{
			// Builds the same pattern as selectProjectFilter, but from the task work-package id
			// field.
			String text = "(" + Util.getSandbox().getTaskFields().workPackageIdField.getName() +
					" = \"" + aWPName + "\")";  // NOI18N

			ComboBoxModel model = getModel();
			for (int i = 0; i < model.getSize(); i++)
			{
				Object obj = model.getElementAt(i);
				if (obj == null || !(obj instanceof FilterField))
				{
					continue;
				}
				if (obj.toString().equalsIgnoreCase(text))
				{
					setSelectedItem(obj);
					return;
				}
			}


			// Not in the model, so create a new filter
			FilterField filter = createFilter(Util.getSandbox(), getProvider(FilterControl.this));
			if (filter.tryParse(Util.getSandbox(), getProvider(FilterControl.this), text))
			{
				selectFilter(filter);
				temporaryFilter = filter;
			}
			else
			{ // re-sets the text back to current filter selection, or blank
				refreshEditorText(FilterControl.this);
			}
		}

		@Override
		public void configureEditor(ComboBoxEditor editor, Object value)
		{
			// The combo field is null while this FilterCombo is still being constructed, because
			// it is assigned only after the constructor returns; the null checks cover calls made
			// during construction.
			if (getCombo(FilterControl.this) != null && FilterControl.this.rebuilding)
			{
				getCombo(FilterControl.this).setAutoComplete(false);
			}

			super.configureEditor(editor, value);
			if (getCombo(FilterControl.this) != null)
			{
				// Auto completion is turned back on after every call, including those made during
				// a rebuild.
				getCombo(FilterControl.this).setAutoComplete(true);
			}
		}

		private void bindKey(Action action, KeyStroke key, InputMap inputMap, ActionMap actionMap)
		{
			// The action's NAME is the key that links the input map to the action map, so each
			// bound action needs its own name.
			Object K = action.getValue(Action.NAME);
			inputMap.put(key, K);
			actionMap.put(K, action);
		}

		private class EnterAction extends AbstractAction
		{
			public EnterAction()
			{
				putValue(Action.NAME, "filtertextfield.enter"); // NOI18N
			}

			public void actionPerformed(ActionEvent e)
			{
				// Enter applies the typed text whether or not it changed.
				FilterCombo.applyEditorText(FilterCombo.this);
			}
		}

		private class EscapeAction extends AbstractAction
		{
			public EscapeAction()
			{
				putValue(Action.NAME, "filtertextfield.escape"); // NOI18N
			}

			public void actionPerformed(ActionEvent e)
			{
				// Escape clears the selection whatever text is typed.
				selectFilter(null);
			}
		}

		class EditorVerifier extends InputVerifier
		{
			/**
			 * Blocks reentry while typed text is being applied, since applying it can trigger more
			 * verification.
			 */
			private boolean verifying = false;

			public EditorVerifier()
			{
			}

			public boolean verify(JComponent input)
			{
				if (!verifying)
				{
					verifying = true;

					if (FilterCombo.this.textChanged)
					{
						try
						{
							// While the popup is open, focus changes do not apply the text; a
							// cancelled popup restores it instead.
							if (!FilterCombo.this.isPopupVisible())
							{
								FilterCombo.applyEditorText(FilterCombo.this);
							}
						}
						catch (Throwable pe)
						{
							// Any error is reported and not thrown, and verify still returns true.
							ErrorProcessing.reportWithContext(pe, "Error from GridCellComboBoxEditor.GridCellEditorVerifier verify()" /* NOI18N */);
						}
					}
					verifying = false;
				}
				// Always true, so focus is never kept in the editor.
				return true;
			}
		}

		// An action event means the text now matches the selection.
		public void actionPerformed(ActionEvent e)
		{
			textChanged = false;
		}

		public void changedUpdate(DocumentEvent e)
		{
			// Any edit sets the flag, including text written by updateEditorText, which is why
			// that method clears it afterwards.
			textChanged = true;
		}

		public void insertUpdate(DocumentEvent e)
		{
			textChanged = true;
		}

		public void removeUpdate(DocumentEvent e)
		{
			textChanged = true;
		}

		// The list pops up over the typed text; typed text is applied on ENTER or focus loss, so
		// opening and closing the list leave it alone.
		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
		}

		// A cancelled list drops the typed text: the editor shows the current selection again.
		public void popupMenuCanceled(PopupMenuEvent e)
		{
			refreshEditorText(FilterControl.this);
			textChanged = false;
		}

		public static void applyEditorText(FilterCombo filterCombo)
		{
			// Shared entry point for EnterAction and EditorVerifier.
			filterCombo.applyTypedText();
		}
	}


	/* These static methods give other classes access to private members. */
	public static FieldListProvider getProvider(FilterControl filterControl)
	{
		return filterControl.fieldProvider;
	}

	public static void refreshEditorText(FilterControl filterControl)
	{
		filterControl.updateEditorText();
	}

	public static FilterCombo getCombo(FilterControl filterControl)
	{
		// Returns null while the combo is being constructed; configureEditor relies on that to
		// skip its auto-complete toggling.
		return filterControl.combo;
	}
}
