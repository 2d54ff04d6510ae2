package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.CFGLoadInfo;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MutableInternalIdProvider;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemCollection;
import com.selsaza.psnext.util.OverlappedIcon;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MutableComboBoxModel;

/**
 *
 * FieldSetList is a list of FieldSet instances.
 *
 * This class is derived from EditableNamedItemList and supports field index allocation.
 */
public class FieldSetList extends EditableNamedItemList
{
	public static final long serialVersionUID = 1616586888980112763L;

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("fieldengine.FieldSetList");

	/**
	 * Cache of the fields using a field set, filled by FieldSet.cacheFields.
	 */
	public transient Map fieldCache;

	/**
	 * Constructor
	 */
	public FieldSetList()
	{
	}

	/**
	 * Copy constructor
	 */
	public FieldSetList(FieldSetList other)
	{
		copyFrom(other);
	}

	/**
	 * Replaces content of the list with the content of the supplied list. This needs to be explicit and separate the items from the
	 * field index bits.
	 */
	public void copyFrom(FieldSetList other)
	{
		clear();
		ExtIterator e = other.extendedIterator();
		for (e.reset(); e.hasNext();)
		{
			insertSorted((FieldSet)((FieldSet)e.next()).clone());
		}
	}

	/**
	 * @see util.EditableNamedItemList#clone()
	 */
	@Override
	public Object clone()
	{
		return (new FieldSetList(this));
	}

	/**
	 * @see util.NamedItemCollection#findByInternalId(long)
	 */
	@Override
	public FieldSet findByInternalId(long internalId)
	{
		return (FieldSet)super.findByInternalId(internalId);
	}

	/**
	 * When adding an item, if the item is from a solution load context, then we use the field mapping to map the fields
	 * using this set. This is done using a faster field cache method.
	 * 
	 * @see com.selsaza.psnext.util.EditableNamedItemList#addItem(NamedItem,Boolean,CFGLoadInfo)
	 */
	@Override
	public int addItem(NamedItem newItem, Boolean overrideExisting, CFGLoadInfo loadInfo)
	{
		FieldSet oldFieldSet = (FieldSet)getByName(newItem.getName());
		FieldSet newFieldSet = (FieldSet)newItem;

		if (oldFieldSet != null) // Dest item exists?
		{
			boolean fromSolution = (loadInfo != null && loadInfo.sandbox.isSolutionItem((Object)oldFieldSet));

			if (overrideExisting || !fromSolution) // Override?
			{
				if (oldFieldSet instanceof InternalIdProvider && newItem instanceof MutableInternalIdProvider)
				{
					((MutableInternalIdProvider)newItem).setInternalId(((InternalIdProvider)oldFieldSet).getInternalId());
				}

				if (fromSolution && oldFieldSet instanceof SerializableReferenceProvider)
					loadInfo.sandbox.releaseSolutionItem((SerializableReferenceProvider)oldFieldSet);

				// The old set is removed before the new one is inserted, so the list never holds
				// two sets with the same name.
				removeItem(oldFieldSet);
			}
			else
			{
				// Keeping both items is only allowed when import option 1001 equals 2. Otherwise
				// the existing solution item wins and nothing is inserted.
				if (loadInfo.importOptions.getOption(1001) != 2)
				{
					return (-1); // Not overriding
				}
				// A fresh set is created only to get an unused field index for the duplicate. It
				// is never inserted itself.
				oldFieldSet = createFieldSet(newFieldSet.name.getLocalized());
				if (newItem instanceof MutableInternalIdProvider)
				{
					// generate a new id
					((MutableInternalIdProvider)newItem).setInternalId(Client.newInternalId());
				}
				if (!(newItem instanceof MutableNamedItem))
				{
					return (-1);
				}
				((MutableNamedItem)newItem).setName(NamedItemCollection.Utilities.makeUniqueName(this, newItem.getName()));
			}
		}
		else
		// Dest item does not exits
		{
			// This will cause setting a new field index to the item
			oldFieldSet = createFieldSet(newFieldSet.name.getLocalized());
		}

		// From here on loadInfo is dereferenced without a check, so a null loadInfo only works if
		// no branch above returned first. A brand-new name with null loadInfo would fail here.
		Sandbox sandbox = loadInfo.sandbox;

		// Use the field cache of this list
		Map fieldCache = this.fieldCache;
		// An empty map makes every lookup miss, so with no cache no field bits are mapped at all.
		if (fieldCache == null) fieldCache = new HashMap(); // No cache => build a dummy one

		// Walk through all solution fields used in the field mapping
		for (Iterator i = loadInfo.mappings.keySet().iterator(); i.hasNext();)
		{
			AliasMapList.FieldKey key = (AliasMapList.FieldKey)i.next();
			// The cache is keyed by DummyField, so the lookup builds a key from the solution
			// field's provider and field ids; a miss means no cached field of that solution uses
			// any set.
			DummyField f = (DummyField)fieldCache.get(new DummyField(key.getProviderId(), key.getFieldId()));
			if (f != null)
			{
				// The test uses the incoming set's fieldIndex, which is still its index from the
				// solution context, while the bit is set at oldFieldSet's index, which is the
				// index in this list. This is what translates membership from one index space to
				// the other.
				if (f.isIndexSet(newFieldSet.fieldIndex))
				{
					// The solution field has a bit at the new index => set it on the mapped field
					AliasMapList.FieldKey key2 = (AliasMapList.FieldKey)loadInfo.mappings.get(key);
					sandbox.getField(key2.getProviderId(), key2.getFieldId()).setBit(oldFieldSet.fieldIndex);
				}
			}
		}


		// The incoming set takes over the index chosen above: the replaced set's index when
		// overriding, or a newly allocated free index otherwise. This must happen after the
		// mapping loop, because that loop still reads the incoming set's original index.
		newFieldSet.fieldIndex = oldFieldSet.fieldIndex;
		return insertSorted(newFieldSet);
	}

	/**
	 * Creates a new field set instance and allocates an empty field mask.
	 * 
	 * @param name the name of the FieldSet
	 * @return the created FieldSet object
	 */
	public FieldSet createFieldSet(String name)
	{
		// Every set's index and name is collected so the new set gets the lowest free index and a
		// name that is not already taken.
		BitSet usedIds = new BitSet();
		TreeSet usedNames = new TreeSet(Util.NAME_COMPARATOR);
		long newInternalId = -1;
		for (Iterator i = iterator(); i.hasNext();)
		{
			FieldSet fs = (FieldSet)i.next();
			usedNames.add(fs.getName());
			usedIds.set(fs.fieldIndex);
			// Internal ids start at -1 and go one below the smallest id in the list, so new
			// unsaved sets get distinct negative ids. For example, with ids 5, -1 and -3 the new
			// id is -4.
			if (fs.internalId <= newInternalId)
				newInternalId = fs.internalId - 1;
		}

		// make sure that name is unique
		if (usedNames.contains(name))
		{
			// Trailing digits are stripped before numbering, so a name like "Set3" becomes "Set2",
			// then "Set3", and so on until a free one is found. Numbering always starts at 2.
			int i = name.length() - 1;
			while (i >= 0 && Character.isDigit(name.charAt(i)))
				i--;
			String s = name.substring(0, i + 1);
			i = 2;
			name = s + Integer.toString(i++);
			while (usedNames.contains(name))
				name = s + Integer.toString(i++);
		}

		// nextClearBit(0) returns the lowest index that no set uses. For example, with indexes 0,
		// 1 and 3 in use, the new set gets 2. The flags start at 0, so the set applies to no
		// provider as a whole.
		return new FieldSet(new LocalizableString(name), usedIds.nextClearBit(0), 0, newInternalId);
	}

	/**
	 * @see util.EditableNamedItemCollection#createItem(Sandbox,Object)
	 */
	@Override
	public MutableNamedItem createItem(Sandbox sandbox, Object pickerDeprecated)
	{
		return (createFieldSet(bundle.getString("DefaultFieldSetName")));
	}

	/**
	 * @see util.EditableNamedItemCollection#storeItem(Sandbox,MutableNamedItem,boolean)
	 */
	@Override
	public boolean storeItem(Sandbox sandbox, MutableNamedItem item, boolean deprecated)
	{
		if (deprecated) return (false);
		boolean needCleanup;
		FieldSet fieldSet = (FieldSet)item;
		int oldFieldIndex;
		BitSet used = new BitSet();
		long newInternalId = -1;

		// since we may need to generate a new field index, we will need to check
		// what are the used bits in the list
		{// save a temp scope
			// get all used indexes
			needCleanup = false;
			for (Iterator i1 = iterator(); i1.hasNext();)
			{
				FieldSet existingSet = (FieldSet)i1.next();
				used.set(existingSet.fieldIndex);
				// A different set object sharing this set's index means the item is a copy of an
				// existing set and needs its own index. The last match in iteration order decides.
				if (existingSet.fieldIndex == fieldSet.fieldIndex)
				{
					needCleanup = (fieldSet != existingSet);
				}
				if (existingSet.internalId <= newInternalId)
					newInternalId = existingSet.internalId - 1;
			}
		}

		// Do reallocation for copies of existing FieldSets.
		if (needCleanup)
		{
			oldFieldIndex = fieldSet.fieldIndex;
			// The copy gets the lowest free index and a fresh negative id, computed the same way
			// as in createFieldSet.
			fieldSet.fieldIndex = used.nextClearBit(0);
			fieldSet.internalId = newInternalId;

			// Field membership is copied for every valid index, including bit 0.
			if (oldFieldIndex >= 0)
			{
				// Walk through all (file) providers
				ExtIterator f = sandbox.getFieldListProviders();
				for (f.reset(); f.hasNext();)
				{
					FieldListProvider provider = (FieldListProvider)f.next();
					// Remap the new field index bit if 
					// 1. field group uses a flag for a data provider
					// 2. field has the old index bit set
					if (fieldSet.hasFlag(provider.getFieldDataProviderId()))
					{
						ExtIterator i = provider.fieldIterator();
						for (i.reset(); i.hasNext();)
						{
							Field field = (Field)i.next();
							if (field.isIndexSet(oldFieldIndex))
							{
								// Fields of flagged providers that had the original set's bit also
								// get the copy's bit, so the copy starts with the same members.
								field.setBit(fieldSet.fieldIndex);
							}
						}
					}
				}
			}
		}

		FieldSetDialog fsd = new FieldSetDialog(fieldSet, -1);
		fsd.show();
		// The result reports whether the dialog was applied. Changes made to indexes and field
		// bits above remain even when the dialog is cancelled.
		return (fsd.applied);
	}

	/**
	 * @see util.EditableNamedItemCollection#saveItem(Sandbox,MutableNamedItem)
	 */
	@Override
	public int saveItem(Sandbox sandbox, MutableNamedItem item)
	{
		int n = 0;
		FieldSet set = (FieldSet)item;
		ExtIterator e = sandbox.getFieldListProviders();
		for (e.reset(); e.hasNext();)
		{
			FieldListProvider provider = (FieldListProvider)e.next();
			ExtIterator i = provider.fieldIterator();
			boolean all = set.hasFlag(provider.getFieldDataProviderId());

			for (i.reset(); i.hasNext();)
			{
				Field field = (Field)i.next();
				// When the set is flagged for a provider, every field of that provider counts and
				// has its bit cleared. Otherwise only fields holding the bit count.
				if (!field.isIndexSet(set.fieldIndex) && !all)
					continue;
				n++;
				field.clearBit(set.fieldIndex);
			}
		}
		// The returned value is the number of fields whose bit was cleared or visited.
		return (n);
	}

	/**
	 * The field set type.
	 */
	public static class FieldSet implements EditableNamedItem, Externalizable, Comparable, IconProvider, Criteria, SolutionItem
	{
		public static final long serialVersionUID = -5016405917345365587L;

		public static final Icon folderIcon = ImageUtil.loadIcon("closedfolder.png");

		public LocalizableString name;
		public int fieldIndex;
		public int flags;
		public long internalId;

		//
		// Constructors
		//
		/**
		 * Constructor
		 */
		public FieldSet()
		{
		}

		/**
		 * Constructor
		 */
		public FieldSet(LocalizableString nm, int fi, int f, long internalId)
		{
			if (nm == null)
				name = null;
			else
				name = new LocalizableString(nm);
			fieldIndex = fi;
			flags = f;
			this.internalId = internalId;
		}

		/**
		 * Puts a dummy copy of every field using this set into the field cache of the sandbox's field set list.
		 */
		public void cacheFields(Sandbox sandbox)
		{
			if (sandbox.getFieldSetList().fieldCache == null)
			{
				sandbox.getFieldSetList().fieldCache = new HashMap();
			}
			Map cache = sandbox.getFieldSetList().fieldCache;
			ExtIterator i = sandbox.getFieldListProviders();
			for (i.reset(); i.hasNext();)
			{
				FieldListProvider fp = (FieldListProvider)i.next();
				ExtIterator fi = fp.fieldIterator();
				for (fi.reset(); fi.hasNext();)
				{
					Field f = (Field)fi.next();
					// A field is cached only once, and only when both of its ids are non-negative,
					// because the cache key is built from those ids.
					if (f.isIndexSet(fieldIndex)
						// field has a bit at this index
						&& !cache.containsKey(f)
						// field is not in the cache yet
						&& (f.getProviderId() >= 0) && (f.getFieldId() >= 0))
					{
						DummyField df;
						// Field ids of 100000000 and above also keep their name, type and kind in
						// the cached copy. Ids below that keep only the ids.
						if (f.getFieldId() < 100000000)
						{
							df = new DummyField(f.getProviderId(), f.getFieldId());
						}
						else 
						{
							df = new DummyField.WithName(f.getProviderId(), f.getFieldId(), 
								f.getFlags(), f.getFieldName(),
								f.getDataType(), f.getRangeKind());
						}
						df.copyOptions(f);
						cache.put(df, df);
					}
				}
			}
		}

		@Override
		public void setName(String value)
		{
			if (name == null)
			{
				name = new LocalizableString();
			}
			name.setValue(value);
		}

		@Override
		public Object clone()
		{
			return (new FieldSet(name, fieldIndex, flags, internalId));
		}

		public void copyFrom(FieldSet other)
		{
			if (other.name == null)
				name = null;
			else
				name = new LocalizableString(other.name);
			fieldIndex = other.fieldIndex;
			flags = other.flags;
		}

		@Override
		public void setParentItem(EditableNamedItem parent)
		{
			copyFrom((FieldSet)parent);
		}

		public boolean hasFlag(int providerId)
		{
			// providerId is used as a shift count on an int, so only ids 0 to 31 map to distinct
			// bits. Java takes the shift count modulo 32.
			return (0 != (flags & (1 << providerId)));
		}

		public void setFlag(boolean on, int providerId)
		{
			if (on)
				flags = flags | (1 << providerId);
			else
				flags = flags & ~(1 << providerId);
		}

		public void applyToField(Field field)
		{
			field.toggleBit(fieldIndex);
		}

		@Override
		public boolean accepts(Object o)
		{
			// The set filters only fields of providers it is flagged for. Any other object or
			// field is accepted.
			if (o instanceof Field && hasFlag(((Field)o).getProviderId()))
				return (((Field)o).isIndexSet(fieldIndex));
			else return (true);
		}

		@Override
		public String getName()
		{
			if (name == null) return (null);
			return (name.getLocalized());
		}

		@Override
		public String toString()
		{
			return (getName());
		}

		@Override
		public void writeExternal(ObjectOutput output) throws IOException
		{
			// The stream format is version 2: index, name, flags, then id. readExternal depends on
			// this order.
			output.writeInt(2);
			output.writeInt(fieldIndex);
			output.writeObject(name);
			output.writeInt(flags);
			// Writing gives a set with a negative, unsaved id a real id when running on the
			// client. This changes the object as a side effect of serializing it.
			if (internalId < 0 && Util.isClient())
				internalId = Client.newInternalId();
			output.writeLong(internalId);
		}

		@Override
		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
		{
			int version = input.readInt();
			fieldIndex = input.readInt();
			// Version 0 and 1 streams stored the name as a plain String. Version 0 streams have no
			// internal id, so a version 0 set keeps its current id.
			if (version < 2)
			{
				String tempName = (String)input.readObject();
				if (tempName == null)
					name = null;
				else
					name = new LocalizableString(tempName);
			}
			else if (version >= 2)
			{
				name = (LocalizableString)input.readObject();
			}
			flags = input.readInt();
			if (version > 0)
			{
				internalId = input.readLong();
			}
		}

		@Override
		public int compareTo(Object other)
		{
			return (Util.NAME_COMPARATOR.compare(this, other));
		}

		@Override
		public boolean equals(Object other)
		{
			if (other instanceof FieldSet)
				return (name.getLocalized().equalsIgnoreCase(other.toString()));
			return (false);
		}

		@Override
		public int hashCode()
		{
			return name.toString().hashCode();
		}

		@Override
		public Icon getIcon()
		{
			return (folderIcon);
		}

		@Override
		public long getInternalId()
		{
			return (internalId);
		}

		@Override
		public void setInternalId(long value)
		{
			internalId = value;
		}

		@Override
		public LocalizableString getLocalizableString()
		{
			return name;
		}

		@Override
		public void getLocalizableItems(Object owner, long identifier, String message, List<LocalizableItem> result)
		{
			result.add(new LocalizableItem(this, identifier, message + ".Name", getLocalizableString()));
		}


		@Override
		public SerializableReferenceProvider getSerializableReference()
		{
			// The reference carries only the name and id, which is enough to resolve by either
			// mode.
			FieldSet that = new FieldSet();
			that.name = new LocalizableString(this.name);
			that.internalId = this.internalId;

			return that;
		}

		@Override
		public SerializableReferenceProvider resolve(Sandbox sandbox)
		{
			UnresolvableMode unresolvableMode = sandbox.getUnresolvableMode();
			ResolveMode resolveMode = sandbox.getResolveMode();

			SerializableReferenceProvider resultItem = null;

			// first looking using the resolveMode
			if (resolveMode == ResolveMode.BY_NAME)
			{
				for (Iterator i = sandbox.getFieldSetList().iterator(); i.hasNext();)
				{
					Object item = i.next();
					if (item instanceof FieldSet && ((FieldSet)item).getName().equals(this.getName()))
					{
						resultItem = (SerializableReferenceProvider)item;
						break;
					}
				}
			}
			else if (resolveMode == ResolveMode.BY_ID)
			{
				for (Iterator i = sandbox.getFieldSetList().iterator(); i.hasNext();)
				{
					Object item = i.next();
					if (item instanceof FieldSet && ((FieldSet)item).getInternalId() == this.getInternalId())
					{
						resultItem = (SerializableReferenceProvider)item;
						break;
					}
				}
			}
			else
			{
				// default is by internalId
				for (Iterator i = sandbox.getFieldSetList().iterator(); i.hasNext();)
				{
					Object item = i.next();
					if (item instanceof FieldSet && ((FieldSet)item).getInternalId() == this.getInternalId())
					{
						resultItem = (SerializableReferenceProvider)item;
						break;
					}
				}
			}

			// check unresolvableMode
			if (resultItem == null)
			{
				// With DROP, or any mode other than KEEP, an unresolved reference returns null.
				if (unresolvableMode == UnresolvableMode.DROP)
				{
					// drop reference from result Collection
					// resultItem is already null
				}
				else if (unresolvableMode == UnresolvableMode.KEEP)
				{
					// With KEEP, the reference itself stands in for the missing set.
					resultItem = this;
				}

			}

			return resultItem;
		}


		@Override
		public boolean referencesItem(Object item)
		{
			return false;
		}
	}

	/**
	 * Fills the model with "All", the field sets of this list and the predefined field criteria.
	 */
	public void populateModel(MutableComboBoxModel cb)
	{
		cb.addElement(bundle.getString("All"));
		for (Iterator i = this.iterator(); i.hasNext();)
		{
			cb.addElement(i.next());
		}
		cb.addElement(new DefaultFieldListProvider.FieldTypeCriteria(1));
		cb.addElement(new DefaultFieldListProvider.FieldTypeCriteria(2));
		cb.addElement(new DefaultFieldListProvider.FieldTypeCriteria(4));
		cb.addElement(new DefaultFieldListProvider.FieldTypeCriteria(8));
		cb.addElement(new DefaultFieldListProvider.FieldTypeCriteria(8192));
		cb.addElement(new DefaultFieldListProvider.ExposedFieldCriteria());

		cb.addElement(new DefaultFieldListProvider.FieldKindCriteria(2));
		cb.addElement(new DefaultFieldListProvider.FieldKindCriteria(1));
		// 0xFFFFFFFF is -1 as an int, so this adds the kind criteria with all bits set.
		cb.addElement(new DefaultFieldListProvider.FieldKindCriteria(0xFFFFFFFF));

		ComboBoxModel cb2 = FieldData.buildTypeComboModel(Util.getSandbox());
		for (int i = 0; i < cb2.getSize(); i++)
		{
			FieldData.Wrapper tw = (FieldData.Wrapper)cb2.getElementAt(i);
			cb.addElement(new DefaultFieldListProvider.FieldDataTypeCriteria(tw.getType()));
		}

		cb.addElement(new DefaultFieldListProvider.FieldTypeCriteria(256));
		cb.addElement(new DefaultFieldListProvider.FieldTypeCriteria(2048));
		cb.addElement(new DefaultFieldListProvider.FieldTypeCriteria(512));
		cb.addElement(new DefaultFieldListProvider.FieldTypeCriteria(16384));
		cb.addElement(new DefaultFieldListProvider.FieldTypeCriteria(16));
		cb.addElement(new DefaultFieldListProvider.FieldTypeCriteria(Integer.MIN_VALUE));
	}

	/**
	 *
	 * ActionListener wrapper for an ordinary field list menu item.
	 */
	static class FieldSetAction extends ExtAction
	{
		public ActionListener listener;
		public Object value;

		public FieldSetAction(ActionListener lis, Object val)
		{
			super(val.toString(), null, null);
			listener = lis;
			value = val;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			e.setSource(value);
			listener.actionPerformed(e);
		}
	}

	/**
	 * Creates a check box menu item for the value, selected if it equals the current one.
	 */
	public static JMenuItem createMenuItem(ActionListener lis, Object current, Object value)
	{
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(new FieldSetAction(lis, value));
		if (value.equals(current))
		{
			item.setSelected(true);
		}
		return item;
	}

	/**
	 *
	 * Icon for filter set button.
	 */
	public static final Icon filterIcon = ImageUtil.loadIcon("setfilter.png");
	public static final Icon filterOnIcon = new OverlappedIcon(filterIcon, ImageUtil.loadIcon("setfilteron.png"));

	/**
	 * @return Criteria
	 */
	public Criteria getWorkspaceCriteria(Sandbox sa)
	{
		// Add the global workspace filter
		Workspace workspace = sa.getWorkspace();
		if (workspace != null) return (workspace.createFieldCriteria());
		return (null);
	}

	/**
	 * Shows popup menu for selecting field sets.
	 */
	public void showPopupMenu(JComponent invoker, ActionListener lis, Object current, int workspace)
	{
		JPopupMenu popup = new JPopupMenu();
		JMenuItem item;
		Sandbox sa = Util.getSandbox();

		// Add the workspace criteria entry first
		if (workspace != 0)
		{
			Criteria workCrit = getWorkspaceCriteria(sa);
			if (workCrit != null)
			{
				// The workspace entry is created with null as the current value, so it is never
				// preselected by equality. It is selected only when current is a workspace
				// criteria.
				item = FieldSetList.createMenuItem(lis, null, workCrit);
				popup.add(item);
				if (current instanceof Workspace.FieldWorkspaceCriteria)
					item.setSelected(true);
			}
		}
		// Add the "All" menu entry
		JCheckBoxMenuItem itemAll = new JCheckBoxMenuItem(new FieldSetAction(lis,
			(workspace == 0) ? bundle.getString("All") : bundle.getString("Normal")));
		// A null current value selects "All" or "Normal", so exactly one entry is checked when no
		// set is active.
		if (current == null) // Check it if there is no current FieldSet.
			itemAll.setSelected(true);
		popup.add(itemAll);

		// Add field sets from list
		for (Iterator i = this.iterator(); i.hasNext();)
		{
			popup.add(FieldSetList.createMenuItem(lis, current, i.next()));
		}

		ExtJMenu subMenu;

		subMenu = new ExtJMenu(bundle.getString("Field_Type"));
		subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldTypeCriteria(1)));
		subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldTypeCriteria(2)));
		// A workspace of 0 shows every entry. Otherwise bits 4, 8 and 0x10 of workspace decide
		// which optional criteria appear.
		if (workspace == 0 || (workspace & 4) != 0)
			subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldTypeCriteria(4)));
		subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldTypeCriteria(8)));
		subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldTypeCriteria(8192)));
		popup.add(subMenu);

		subMenu = new ExtJMenu(bundle.getString("Data_Type"));
		ComboBoxModel cb2 = FieldData.buildTypeComboModel(Util.getSandbox());
		for (int i = 0; i < cb2.getSize(); i++)
		{
			FieldData.Wrapper tw = (FieldData.Wrapper)cb2.getElementAt(i);
			subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldDataTypeCriteria(tw.getType())));
		}
		popup.add(subMenu);

		subMenu = new ExtJMenu(bundle.getString("Data_Kind"));
		subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldKindCriteria(2)));
		subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldKindCriteria(1)));
		subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldKindCriteria(0xFFFFFFFF)));
		popup.add(subMenu);

		subMenu = new ExtJMenu(bundle.getString("Special"));
		if (workspace == 0 || (workspace & 8) != 0)
		{
			subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldTypeCriteria(256)));
			subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldTypeCriteria(Integer.MIN_VALUE)));
			subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldTypeCriteria(2048)));
			subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldTypeCriteria(512)));
			subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldTypeCriteria(16384)));
		}
		if (workspace == 0 || (workspace & 0x10) != 0)
		{
			subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.FieldTypeCriteria(16)));
		}
		subMenu.add(FieldSetList.createMenuItem(lis, current, new DefaultFieldListProvider.ExposedFieldCriteria()));
		popup.add(subMenu);

		// Shows popup menu under supplied invoker
		popup.show(invoker.getParent(), invoker.getX(), invoker.getY() + invoker.getHeight());
	}
}
