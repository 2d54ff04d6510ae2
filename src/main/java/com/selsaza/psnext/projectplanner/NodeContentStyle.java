package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LineBreak;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Font;
import java.awt.FontMetrics;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

//=============================================================================
/**
 * Stores info about the content of nodes, one set of field slots per field
 * data provider category, and can be externalized.
 * 
 */
public class NodeContentStyle implements Externalizable
{
	//--------------------------------------------------------------------------
	// Fields

	public static final long serialVersionUID = 1443295608841237401L;
	private NodeContentData[] data;
	private int visibleCount;
	private Font font;
	private double heightRatio;
	// index of the label picked while the content is edited, -1 for none
	private transient int selectedIndex = -1;
	private transient boolean editable;

	//--------------------------------------------------------------------------
	// Constructors

	/**
	 * Constructor needed for Externalizable.
	 * 
	 */
	public NodeContentStyle()
	{}

	/**
	 * Constructor.
	 * 
	 * @param sandbox
	 */
	public NodeContentStyle(Sandbox sandbox)
	{
		this(sandbox, new int[] { 2 });
	}

	/**
	 * Constructor.
	 * 
	 * @param sandbox
	 * @param category
	 */
	public NodeContentStyle(Sandbox sandbox, int category)
	{
		this(sandbox, new int[] { category });
	}

	/**
	 * Constructor.
	 * 
	 * @param sandbox
	 * @param categories
	 */
	public NodeContentStyle(Sandbox sandbox, int[] categories)
	{
		this.visibleCount = 5;
		this.font = new Font("SansSerif", Font.PLAIN, 12);
		// Shown in the edit panel as a whole percentage, so 2.50 appears as 250.
		this.heightRatio = 2.50D;
		this.data = new NodeContentData[categories.length];

		for (int i = 0; i < categories.length; i++)
		{
			// 5 rows with room for 3 fields each, which matches the default visibleCount of 5.
			data[i] = new NodeContentData(5, 3);
			populateFields(sandbox, categories[i], i);
		}
	}

	/**
	 * Copy constructor.
	 * 
	 * @param other
	 */
	public NodeContentStyle(NodeContentStyle other)
	{
		data = new NodeContentData[other.data.length];
		for (int i = 0; i < other.data.length; i++)
			data[i] = (NodeContentData)other.data[i].clone();

		visibleCount = other.visibleCount;
		font = other.font;
		heightRatio = other.heightRatio;
		selectedIndex = other.selectedIndex;
		editable = other.editable;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		return new NodeContentStyle(this);
	}

	//--------------------------------------------------------------------------
	// Interface

	public void populateFields(Sandbox sandbox, int category, int index)
	{
		DefaultFieldListProvider provider = sandbox.getFieldListProvider(category);
		// Category 2 puts two fields on rows 0, 3 and 4 and the same field id 4 on rows 1 and 2;
		// the other branches fill all five rows so that every row produces at least one label.
		if (category == 2)
		{
			data[index].addItem(
				provider.findFieldById(0),
				0);
			data[index].addItem(
				provider.findFieldById(2),
				0);
			data[index].addItem(
				provider.findFieldById(4),
				1);
			data[index].addItem(
				provider.findFieldById(4),
				2);
			data[index].addItem(
				provider.findFieldById(14),
				3);
			data[index].addItem(
				provider.findFieldById(15),
				3);
			data[index].addItem(
				provider.findFieldById(6),
				4);
			data[index].addItem(
				provider.findFieldById(19),
				4);
		}
		else if (category == 1)
		{
			data[index].addItem(
				provider.findFieldById(1),
				0);
			data[index].addItem(
				provider.findFieldById(0),
				1);
			data[index].addItem(
				provider.findFieldById(7),
				2);
			data[index].addItem(
				provider.findFieldById(8),
				3);
			data[index].addItem(
				provider.findFieldById(68),
				4);
		}
		else
		{
			Field field = provider.findFieldById(0);
			data[index].addItem(field, 0);
			data[index].addItem(field, 1);
			data[index].addItem(field, 2);
			data[index].addItem(field, 3);
			data[index].addItem(field, 4);
		}
	}

	/**
	 * @see java.io.Externalizable#writeExternal(ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Write version (1) and data
		out.writeInt(1);
		out.writeObject(data);

		// Write other data
		out.writeInt(visibleCount);
		out.writeObject(font);
		out.writeDouble(heightRatio);
	}

	/**
	 * @see java.io.Externalizable#readExternal(ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Version 0 streams hold a single NodeContentData for one category; later versions hold an
		// array. writeExternal always writes version 1.
		int version = in.readInt();
		if (version == 0)
		{
			data = new NodeContentData[1];
			data[0] = (NodeContentData)in.readObject();
		}
		else
			data = (NodeContentData[])in.readObject();
		visibleCount = in.readInt();
		// The font read from the stream goes through Util.validateFont before use.
		font = Util.validateFont((Font)in.readObject());
		heightRatio = in.readDouble();
	}

	/**
	 * Query whether any of the fields in the style satisfy the given field.
	 * 
	 * @param field
	 * @return true if an equivalent field is present
	 */
	public boolean containsField(Field field)
	{
		for (int d = 0; d < data.length; d++)
		{
			for (int i = 0; i < data[d].lists.size(); i++)
			{
				ArrayList v = (ArrayList)data[d].lists.get(i);
				for (int j = v.size() - 1; j >= 0; --j)
				{
					Field f = (Field)v.get(j);
					if (f != null && f.isEquivalent(field)) return true;
				}
			}
		}

		return false;
	}

	/**
	 * Collect dependency fields the field objects in this view style needed for
	 * formatting.
	 * 
	 * @param dependency
	 *            kind of dependency to collect
	 * @param result
	 *            set receiving the fields
	 */
	public void collectFields(int dependency, Set result)
	{
		for (int d = 0; d < data.length; d++)
		{
			for (int i = 0; i < data[d].lists.size(); i++)
			{
				ArrayList v = (ArrayList)data[d].lists.get(i);
				for (int j = v.size() - 1; j >= 0; --j)
				{
					Field f = (Field)v.get(j);
					if (f != null) f.collectFields(dependency, result);
				}
			}
		}
	}

	/**
	 * Collect all the field objects in this view style.
	 * 
	 * @param result
	 *            set receiving the fields
	 */
	public void collectFields(Set result)
	{
		for (int d = 0; d < data.length; d++)
		{
			for (int i = 0; i < data[d].lists.size(); i++)
			{
				ArrayList v = (ArrayList)data[d].lists.get(i);
				for (int j = v.size() - 1; j >= 0; --j)
				{
					Field f = (Field)v.get(j);
					if (f != null) f.collectFields(-1, result);
				}
			}
		}
	}

	/**
	 * Ensure there is a field slot data set at index <code>index</code>.
	 * 
	 * @param sandbox
	 * @param category
	 * @param index
	 */
	public void ensureFieldSlot(Sandbox sandbox, int category, int index)
	{
		if (index >= data.length)
		{
			// Slots may only grow one at a time, so a new category index must equal the current
			// length.
			Verify.isTrue(index == data.length);
			NodeContentData[] oldData = data;
			data = new NodeContentData[index + 1];
			System.arraycopy(oldData, 0, data, 0, oldData.length);
			data[index] = new NodeContentData(5, 3);
			this.populateFields(sandbox, category, index);
		}
	}

	/**
	 * Resolve the field objects in this view style against the given sandbox,
	 * dropping those that cannot be resolved.
	 * 
	 * @param fieldSandbox
	 *            sandbox to resolve against
	 */
	public boolean resolveFields(FieldSandbox fieldSandbox)
	{
		for (int d = 0; d < data.length; d++)
		{
			for (int i = 0; i < data[d].lists.size(); i++)
			{
				ArrayList v = (ArrayList)data[d].lists.get(i);
				// Iterating from the end lets remove(j) run without skipping the next element.
				for (int j = v.size() - 1; j >= 0; --j)
				{
					Field f = (Field)v.get(j);
					if (f != null)
					{
						Field rf = (Field)f.resolveSelf(fieldSandbox);
						if (rf == null)
							v.remove(j);
						else
							v.set(j, rf);
					}
				}

				// A row emptied by unresolvable fields gets a single null, so it still produces
				// one label and keeps later rows aligned.
				if (v.isEmpty())
				{
					// null is a placeholder for a field that is not present
					v.add(null);
				}
			}
		}

		return true;
	}

	/**
	 * Build labels in preparation for formatting field data and instantiate
	 * them.
	 * 
	 * @param parent
	 *            panel to hold labels.
	 */
	public void buildLabels(JPanel parent, int visibleCount)
	{
		buildLabels(parent, visibleCount, 0);
	}

	public void buildLabels(JPanel parent, int visibleCount, int dataIndex)
	{
		parent.removeAll();

		final int cc = visibleCount;
		// With visibleCount 5 each row gets at most (5 - 1) / 2 + 1 = 3 labels. fillLabels relies
		// on the same formula to match labels to fields.
		final int rc = (cc - 1) / 2 + 1;

		parent.setLayout(new NodeLayout(cc, rc));

		for (int c = 0; c < cc; ++c)
		{
			// Assumes data[dataIndex] holds at least visibleCount rows; otherwise get throws.
			ArrayList fl = (ArrayList)data[dataIndex].lists.get(c);

			for (int r = 0; r < Math.min(rc, fl.size()); ++r)
			{
				JLabel label = new JLabel();
				label.setFont(font);
				parent.add(label, new NodeLayout.Constraint(c));
			}
		}

		parent.validate();
	}

	/**
	 * Format field data and fill in labels on parent panel to build object
	 * image.
	 * 
	 * @param parent
	 *            panel containing labels
	 * @param sandbox
	 *            sandbox for ID fields
	 * @param fdp
	 *            object for which data is to be formatted
	 */
	public void fillLabels(
			JPanel parent,
			Sandbox sandbox,
			FieldDataProvider fdp,
			ExtIterator ii)
	{
		fillLabels(parent, sandbox, fdp, ii, 0);
	}

	/**
	 * Format field data and fill in labels on parent panel to build object
	 * image.
	 * 
	 * @param parent
	 *            panel containing labels
	 * @param sandbox
	 *            sandbox for ID fields
	 * @param fdp
	 *            object for which data is to be formatted
	 */
	public void fillLabels(
			JPanel parent,
			Sandbox sandbox,
			FieldDataProvider fdp,
			ExtIterator ii,
			int dataIndex)
	{
		JLabel prevLabel = null;
		Field prevField = null;
		String prevString = null;
		LineBreak lineBreak = null;
		ParsePosition pp = null;
		FontMetrics fm = null;

		int c;
		int r;
		int componentIndex = 0;
		final int rc = (visibleCount - 1) / 2 + 1;

		// Rows per column come from visibleCount: (visibleCount - 1) / 2 + 1, so 5 gives 3 and 1
		// gives 1. Extra fields in a row are skipped, matching how buildLabels created the labels.
		for (c = 0; c < Math.min(visibleCount, data[dataIndex].lists.size()); ++c)
		{
			ArrayList fl = (ArrayList)data[dataIndex].lists.get(c);

			for (r = 0; r < Math.min(rc, fl.size()); ++r)
			{
				// Field containing data to format
				Field field = (Field)fl.get(r);

				// Determine if label being processed is part of a multi-line
				// break
				JLabel label = (JLabel)parent.getComponent(componentIndex++);
				if (editable && componentIndex - 1 == selectedIndex)
					label.setBorder(new LineBorder(parent.getForeground(), 1));
				else
					label.setBorder(new EmptyBorder(1, 1, 1, 1));

				// Ensure label is using correct font
				label.setFont(font);
				label.setForeground(parent.getForeground());

				// Consecutive fields with the same id in one row share one string: each extra
				// label takes the next wrapped line of the previous text, and the last label of
				// the run later receives whatever text remains after pp.
				if (prevField != null
						&& field != null
						&& field.getFieldId() == prevField.getFieldId())
				{
					if (lineBreak == null)
					{
						lineBreak = new LineBreak();
						fm = prevLabel.getFontMetrics(font);
						pp = new ParsePosition(0);
					}

					// The width passed is the current label's width minus 2, which makes up for
					// the 1-pixel empty border set on each side.
					prevLabel.setText(lineBreak.nextLine(
						fm,
						prevString,
						label.getWidth() - 2,
						pp));
				}
				else
				{
					if (prevLabel != null)
					{
						if (pp != null) // is there more to the prev label?
							prevLabel.setText(prevString.substring(Math.min(
								pp.getIndex(),
								prevString.length())));
						else
							prevLabel.setText(prevString);
					}

					// Set text only for labels that are relevant to the
					// sandbox
					// and provider
					if (field != null
							&& field.getProviderId() == fdp.getFieldDataProviderId())
					{
						prevString = field.formatData(
							(FieldSandbox)sandbox,
							fdp,
							(Slot)null,
							ii,
							(FieldFormat)null);
					}
					else
					{
						prevString = "";
					}

					// No more multi-line break
					lineBreak = null;
					pp = null;
				}

				prevLabel = label;
				prevField = field;
			}
		}

		// Take care of last label
		if (prevLabel != null)
		{
			if (pp != null) // is there more to the prev label?
				prevLabel.setText(prevString.substring(Math.min(
					pp.getIndex(),
					prevString.length())));
			else
				prevLabel.setText(prevString);
		}
	}

	/**
	 * Set the label texts to field names - useful for editing/design-time
	 * views.
	 * 
	 * @param panel
	 *            containing labels
	 * @param category
	 *            index of the field slot data set to use
	 */
	public void setLabelTexts(JPanel panel, int category)
	{
		int componentIndex = 0;

		for (int c = 0; c < data[category].lists.size(); ++c)
		{
			ArrayList fl = (ArrayList)data[category].lists.get(c);

			for (int r = 0; r < fl.size(); ++r)
			{
				// Field containing data to format
				Field field = (Field)fl.get(r);
				JLabel label = (JLabel)panel.getComponent(componentIndex++);
				label.setText(field != null ? field.getName() : "");
			}
		}
	}

	/**
	 * Insert a field or move field up/down the list.
	 * 
	 * @param panel
	 *            content node panel.
	 * @param selectedLabel
	 *            JLabel in panel to which buttons refer.
	 * @param field
	 *            field to be inserted.
	 * @param after
	 *            whether field is to be inserted after selectedLabel field or
	 *            before.
	 */
	public boolean insertField(
			JPanel panel,
			JLabel selectedLabel,
			Field field,
			boolean after,
			int category)
	{
		// The label is located by walking rows and fields in the same order buildLabels added
		// them, so component index and slot stay in step only if every field in a row got a label.
		if (selectedLabel != null && field != null)
		{
			int componentIndex = 0;

			for (int c = 0; c < data[category].lists.size(); ++c)
			{
				ArrayList fl = (ArrayList)data[category].lists.get(c);

				for (int r = 0; r < fl.size(); ++r)
				{
					JLabel label = (JLabel)panel.getComponent(componentIndex++);

					if (label == selectedLabel)
					{
						Field selectedField = (Field)fl.get(r);

						// A null slot or the -97 placeholder counts as empty and is replaced in
						// place. Otherwise a new field is inserted only while the row holds fewer
						// than 3 fields, but true is returned either way, so the caller rebuilds
						// even when nothing changed.
						if (selectedField == null
								|| selectedField.getFieldId() == -97)
						{
							// Replace empty content with field
							fl.set(r, field);
						}
						else
						{
							// Add field to list
							if (fl.size() < 3)
							{
								// Insert after the selected field if requested
								if (after) r++;

								// Insert field
								fl.add(r, field);
							}
						}

						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Remove a field.
	 * 
	 * @param panel
	 *            content node panel.
	 * @param selectedLabel
	 *            JLabel in panel to which buttons refer.
	 */
	public boolean removeField(JPanel panel, JLabel selectedLabel, int category)
	{
		if (selectedLabel != null)
		{
			int componentIndex = 0;

			for (int c = 0; c < data[category].lists.size(); ++c)
			{
				ArrayList fl = (ArrayList)data[category].lists.get(c);

				for (int r = 0; r < fl.size(); ++r)
				{
					JLabel label = (JLabel)panel.getComponent(componentIndex++);

					if (label == selectedLabel)
					{
						// Remove selected item
						if (fl.size() > 1)
						{
							fl.remove(r);
						}
						else
						{
							// Replace with an empty constant placeholder
							fl.set(
								r,
								new ConstantField(
										-97,
										new FieldStringData(null, "")));
						}

						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Replace a field.
	 * 
	 * @param panel
	 *            content node panel.
	 * @param selectedLabel
	 *            JLabel in panel to which buttons refer.
	 */
	public boolean replaceField(JPanel panel, JLabel selectedLabel, Field replacement, int category)
	{
		if (selectedLabel != null)
		{
			int componentIndex = 0;

			for (int c = 0; c < data[category].lists.size(); ++c)
			{
				ArrayList fl = (ArrayList)data[category].lists.get(c);

				for (int r = 0; r < fl.size(); ++r)
				{
					JLabel label = (JLabel)panel.getComponent(componentIndex++);

					if (label == selectedLabel)
					{
						// Replace selected
						fl.set(r, replacement);
						return true;
					}
				}
			}
		}

		return false;
	}

	//--------------------------------------------------------------------------
	// ACCESSOR METHODS

	public boolean increaseVisibleCount()
	{
		// The limit is the row count of the first category only.
		if (visibleCount < data[0].lists.size())
		{
			++visibleCount;
			return true;
		}
		return false;
	}

	public boolean decreaseVisibleCount()
	{
		if (visibleCount > 1)
		{
			--visibleCount;
			return true;
		}
		return false;
	}

	public void setVisibleCount(int visibleCount)
	{
		if (visibleCount > 0)
		{
			if (visibleCount > data[0].lists.size())
			{
				this.visibleCount = data[0].lists.size();
			}
			else
			{
				this.visibleCount = visibleCount;
			}
		}
	}

	public int getVisibleCount()
	{
		return visibleCount;
	}

	public Font getFont()
	{
		return font;
	}

	public void setFont(Font font)
	{
		this.font = font;
	}

	public void setSelectedIndex(int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public void enable()
	{
		editable = true;
	}

	public void disable()
	{
		editable = false;
	}

	public void enableEditing()
	{
		enable();
	}

	public void disableEditing()
	{
		disable();
	}

	public boolean isEditable()
	{
		return editable;
	}

	public double getHeightRatio()
	{
		return heightRatio;
	}

	public void setHeightRatio(double heightRatio)
	{
		this.heightRatio = heightRatio;
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object o)
	{
		if (o instanceof NodeContentStyle)
		{
			NodeContentStyle other = (NodeContentStyle)o;
			// heightRatio is compared with ==, so any difference, however tiny, makes two styles
			// unequal.
			if (data.length == other.data.length
					&& font.equals(other.font)
					&& visibleCount == other.visibleCount
					&& heightRatio == other.heightRatio)
			{
				for (int i = 0; i < data.length; i++)
				{
					if (!data[i].equals(other.data[i]))
						return false;
				}
				return true;
			}
		}
		return false;
	}
}
