package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.FDPIdsComboPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class NodeContentEditPanel extends JPanel implements ActionListener
{
	//--------------------------------------------------------------------------
	// FIELDS

	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.NodeContentEditPanel");

	private Sandbox sandbox;
	private NodeContentStyle style;
	private int[] categoryIds;
	private int selectedCategory;

	private FDPIdsComboPanel categoryCombo;

	// Panels
	private JScrollPane scrollPane = new JScrollPane();
	private ExtGridBagLayout layout = new ExtGridBagLayout();

	// Content node and fields list
	private ContentNode contentNode = new ContentNode();
	private ExtJList fieldList = new ExtJList();

	// Buttons
	private ExtJButton addBeforeButton = new ExtJButton();
	private ExtJButton addAfterButton = new ExtJButton();
	private ExtJButton removeButton = new ExtJButton();
	private ExtJButton replaceButton = new ExtJButton();

	// Font
	private FontPanel fontPanel;

	// Node width percentage
	private ExtJTitledPanel widthPanel = new ExtJTitledPanel();
	private ExtJLabel percentLabel = new ExtJLabel();
	private ExtJTextField widthField = new ExtJTextField();

	//--------------------------------------------------------------------------
	// CONSTRUCTOR

	public NodeContentEditPanel(Sandbox s, NodeContentStyle style)
	{
		// Without a category, 2 is used, the same default as NodeContentStyle(Sandbox).
		this(s, style, 2);
	}

	public NodeContentEditPanel(Sandbox s, NodeContentStyle style, int categoryId)
	{
		this(s, style, new int[] { categoryId });
	}

	public NodeContentEditPanel(Sandbox s, NodeContentStyle style, int[] categoryIds)
	{
		this.sandbox = s;
		this.style = style;
		this.categoryIds = categoryIds;
		this.selectedCategory = 0;

		// fontPanel and categoryCombo are built here, not at declaration, because they depend on
		// the constructor arguments, and layoutComponents needs them.
		this.fontPanel = new FontPanel(style.getFont());
		this.categoryCombo = 
			new FDPIdsComboPanel(resourceBundle, "_Category_", categoryIds);

		// Build content node labels
		refreshContent();

		// Select first label
		contentNode.selectIndex(0);

		// Layout components
		layoutComponents();
		// The width field is shown as a whole percentage of the height ratio: 2.5 becomes 250, and
		// the result is rounded to the nearest whole percent.
		widthField.setText(Integer.toString((int) Math.round(style.getHeightRatio() * 100D)));

		// Fill fields list model and set fields list selection mode
		fieldList.setModel(new IteratorListModel(sandbox.getFieldListProvider(categoryIds[selectedCategory])
				.getFieldsOfType(8203)));
		fieldList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fieldList.setSelectedIndex(0);

		// Add listeners
		categoryCombo.getIdCombo().addActionListener(this);
		addBeforeButton.addActionListener(this);
		addAfterButton.addActionListener(this);
		removeButton.addActionListener(this);
		replaceButton.addActionListener(this);
	}

	//--------------------------------------------------------------------------
	// INTERFACE

	/**
	 * Image of the content node content. That is, a "box" with a grid of
	 * several cells containing labels (JLabel instances).
	 * 
	 */
	class ContentNode extends JPanel implements MouseListener
	{
		public JLabel selectedLabel = null;

		public ContentNode()
		{
			addMouseListener(this);

			setBorder(new LineBorder(Color.black, 1));
			setBackground(Color.white);
		}

		public void mouseClicked(MouseEvent e)
		{}

		public void mouseEntered(MouseEvent e)
		{}

		public void mouseExited(MouseEvent e)
		{}

		public void mousePressed(MouseEvent e)
		{
			// Picks the deepest component under the press; a press that lands on no JLabel leaves
			// the current selection as it is.
			selectLabel(SwingUtilities.getDeepestComponentAt(this, e.getX(), e.getY()));
		}

		public void mouseReleased(MouseEvent e)
		{}

		public int indexOfSelected()
		{
			// This reads the outer panel's contentNode rather than this, so it gives the right
			// answer only for the contentNode instance.
			for (int i = 0; i < getContentNode(NodeContentEditPanel.this).getComponentCount(); ++i)
			{
				if (getContentNode(NodeContentEditPanel.this).selectedLabel == getContentNode(NodeContentEditPanel.this)
						.getComponent(i)) return i;
			}
			return -1;
		}

		public void selectIndex(int index)
		{
			selectLabel(getComponent(index));
		}

		private void selectLabel(Component component)
		{
			if (component instanceof JLabel)
			{
				if (selectedLabel != null)
				{
					selectedLabel.setBorder(new LineBorder(Color.black, 1));
				}

				selectedLabel = (JLabel)component;
				selectedLabel.setBorder(new LineBorder(Color.blue, 2));

				repaint();
			}
		}
	}

	//--------------------------------------------------------------------------
	// SETUP

	/**
	 * Lays out various components.
	 * 
	 */
	public void layoutComponents()
	{
		// Layout this class with a GridBagLayout
		setLayout(layout);

		// Set up buttons
		addBeforeButton.setBundleText(resourceBundle, "Add_before_");
		addAfterButton.setBundleText(resourceBundle, "Add_after_");
		removeButton.setBundleText(resourceBundle, "_Remove");
		replaceButton.setBundleText(resourceBundle, "_Replace_");

		// Set node sizes
		contentNode.setMinimumSize(Util.scaledDimension(30, 6));
		contentNode.setPreferredSize(Util.scaledDimension(30, 6));

		// Set up node width field
		widthField.setName("tfNodeWidth");
		widthPanel.setLayout(new ExtGridBagLayout());

		percentLabel.setBundleText(resourceBundle, "Percent_of_node_height_");
		percentLabel.setLabelFor(widthField);
		
		// Add Font Panel Title
		fontPanel.setTitleFromBundle(resourceBundle, "Font");
		
		// Set node width panel title
		widthPanel.setTitleFromBundle(resourceBundle, "Node_width");

		// Add components to width panel
		widthPanel.add(percentLabel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

		widthPanel.add(widthField, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6),
				0, 0));

		// Add list to scroll pane
		scrollPane.getViewport().add(fieldList, null);

		// Add components to NodeContentEditPanel
		if (categoryIds.length > 1)
		{
			add(
				categoryCombo,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		}

		add(
			scrollPane,
			new GridBagConstraints(0, 1, 1, 4, 1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		add(
			replaceButton,
			new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 6), 0, 0));
		add(
			addBeforeButton,
			new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 6), 0, 0));
		add(
			addAfterButton,
			new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 6), 0, 0));
		add(
			removeButton,
			new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 6), 0, 0));
		add(
			contentNode,
			new GridBagConstraints(2, 1, 1, 4, 1.0, 1.0, GridBagConstraints.NORTH,
					GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		add(
			fontPanel,
			new GridBagConstraints(0, 5, 2, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		add(
			widthPanel,
			new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
	}

	/**
	 * Surrounds labels in a panel with a border.
	 * 
	 * @param panel
	 */
	private void outlineLabels(JPanel panel)
	{
		for (int i = 0; i < panel.getComponentCount(); ++i)
		{
			((JLabel)panel.getComponent(i)).setBorder(new LineBorder(Color.black, 1));
		}
	}

	/**
	 * Rebuilds labels in the content node appropriate for the field data
	 * provider chosen by user.
	 * 
	 */
	private void refreshContent()
	{
		// The selection is remembered by position because buildLabels replaces every label object;
		// if the new layout has fewer labels, nothing stays selected.
		int index = contentNode.indexOfSelected();

		// Build labels
		style.buildLabels(contentNode, 5, selectedCategory);
		// This cast works only because buildLabels adds nothing but JLabels to the content node.
		outlineLabels(contentNode);

		// Set label text
		style.setLabelTexts(contentNode, selectedCategory);

		// Select a content node label
		if (index != -1 && index < contentNode.getComponentCount())
		{
			contentNode.selectIndex(index);
		}
		else
		{
			contentNode.selectedLabel = null;
		}
	}

	/**
	 * Applies settings specified by user for node width percentage and content
	 * node font to the node content style.
	 * 
	 * @return true if settings are valid, false if they aren't.
	 */
	public boolean applyNodeSettings()
	{
		String text = widthField.getText();

		try
		{
			int percent = Integer.parseInt(text);

			// Values under 100 go through the same catch as unparsable text, so they show the same
			// notice and leave the style unchanged.
			if (percent < 100) throw new NumberFormatException();

			// Store new node ratio in style object
			style.setHeightRatio(percent / 100D);
		}
		catch (NumberFormatException nfe)
		{
			MessageDialog.showNotice(this, resourceBundle, "Bad_percentage_value_Please");
			return false;
		}

		// Store new font in style object
		style.setFont(fontPanel.getCurrentFont());
		return true;
	}

	//--------------------------------------------------------------------------
	// ACTION EVENT HANDLING METHODS

	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == categoryCombo.getIdCombo())
		{
			// User has selected different category, so update field list
			selectedCategory = categoryCombo.getIdCombo().getSelectedIndex();
			// The field list and the labels must both switch to the new category before a button
			// uses selectedCategory again.
			fieldList.setModel(new IteratorListModel(
					sandbox.getFieldListProvider(categoryIds[selectedCategory])
							.getFieldsOfType(8203)));

			// Rebuild labels for the new category
			refreshContent();

			contentNode.repaint();
		}
		else if (event.getSource() == addBeforeButton)
		{
			if (style.insertField(
				contentNode,
				contentNode.selectedLabel,
				(Field)fieldList.getSelectedValue(),
				false,
				selectedCategory))
			{
				refreshContent();
			}
		}
		else if (event.getSource() == addAfterButton)
		{
			if (style.insertField(
				contentNode,
				contentNode.selectedLabel,
				(Field)fieldList.getSelectedValue(),
				true,
				selectedCategory))
			{
				refreshContent();
			}
		}
		else if (event.getSource() == removeButton)
		{
			if (style.removeField(contentNode, contentNode.selectedLabel, selectedCategory))
			{
				refreshContent();
			}
		}
		else if (event.getSource() == replaceButton)
		{
			if (style.replaceField(
				contentNode,
				contentNode.selectedLabel,
				(Field)fieldList.getSelectedValue(),
				selectedCategory))
			{
				refreshContent();
			}
		}
	}

	public static ContentNode getContentNode(NodeContentEditPanel _this)
	{
		return _this.contentNode;
	}

}
