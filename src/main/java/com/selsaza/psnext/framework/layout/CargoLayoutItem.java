/*
 * Holds one saved workspace layout: port data, per-cargo and active preference entries, filter
 * entries, icons, a title and pinned, visible and enabled flags for one context. An instance is
 * built in one of three ways: from UserOptions for a tab key, by copying another layout, or by
 * reading it back from a stream. The version number written first tells readExternal which fields
 * to expect. Before use, isValid(Sandbox) resolves the entries against a sandbox.
 * refreshActiveItems and syncCargoEntries then push the entries into a component's instance state,
 * reusing or adding items by name.
 */
package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.Port;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.OrgTreeView;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.images.CustomOrBuiltinIcon;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.resourcemgr.ResourceOrgTreeView;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.util.ImageReflector;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Serialized through writeExternal and readExternal, copied through copyFrom, and referenced
 * through LayoutItem.SerializableResolver.
 */
public class CargoLayoutItem extends LayoutItem implements InternalIdProvider, ItemReferencer, MutableTabIdProvider {
	public static final long serialVersionUID = 1L;
	
	/**
	 * Written first by writeExternal; readExternal compares against it to skip fields an older
	 * stream lacks. From 7 on, portData is stored as an object instead of raw bytes. Raising it
	 * needs a matching branch in readExternal.
	 */
	private static final int FILE_VERSION = 7;
	
	private boolean pinned;
	/**
	 * Set false when the options constructor finds no stored bytes for the tab, or when
	 * loadPortData cannot parse them.
	 */
	private boolean valid;
	/**
	 * Null when no bytes were stored or parsing failed.
	 */
	private Port.Data portData;
	/**
	 * Entries keyed by cargo key; syncCargoEntries matches them to cargos through findEntry.
	 */
	private LinkedNodeList prefEntries;
	/**
	 * Entries applied to the whole instance state by refreshActiveItems; the options constructor
	 * creates them with a null key.
	 */
	private LinkedNodeList activePrefEntries;
	private LinkedNodeList filterEntries;
	private CustomOrBuiltinIcon customIcon;
	/**
	 * Serves as the tab key for updateEnabled and as the tab id; setTabId also copies it into
	 * every entry's option flag.
	 */
	private long contextId;
	private String title;
	private CustomOrBuiltinIcon primaryIcon = null;
	private CustomOrBuiltinIcon secondaryIcon = null;
	private boolean visible = true;
	/**
	 * 1 is enabled and 0 is disabled. isEnabled tests for greater than zero, so -1 reads as
	 * disabled until isValid recomputes it.
	 */
	private int enabledState;      // -1 means we haven't computed the correct state yet
	
	/**
	 * Loaded once by getDefaultIcon and shared by all instances.
	 */
	public static Icon placeholderIcon = null;

	/**
	 * Binds a preference slot and option flag to a PreferenceItem, with an optional key that ties
	 * the entry to one cargo.
	 */
	public static class PrefEntry implements Externalizable {
		public static final long serialVersionUID = 1L;
		
		private boolean active = false;
		private Object key;   // key used to lookup the owning Cargo (optional, may be null)
		private String label;
		private int slot;
		private long optionFlag;
		private PreferenceItem item;	
		/**
		 * Field initializers also run for the public no-arg constructor used by Externalizable, so
		 * a read entry starts bound. isValid clears it when no same-named item exists in the
		 * sandbox list, and referencesItem then looks inside the item.
		 */
		public transient boolean bound = true;

		public PrefEntry() { 
			// for Externalizable
		}

		/**
		 * Takes the item from the instance state's slot. With no instance state, Verify.check
		 * reports the failure and item stays null.
		 */
		public PrefEntry(InstanceState is, String label, int slot, long optionFlag) {
			this.key = null;
			this.label = label;
			this.slot = slot;
			this.optionFlag = optionFlag;
			if (is != null) {
				item = is.getPreference(slot);
			} else {
				Verify.check(false, "Not an active item list!");
			}
		}

		/**
		 * A null key means findEntry never matches this entry to a cargo.
		 */
		public PrefEntry(Object key, String label, int slot, long optionFlag, PreferenceItem item) {
			this.key = key;
			this.label = label;
			this.slot = slot;
			this.optionFlag = optionFlag;
			this.item = item;
		}

		/**
		 * Shallow copy: the copy shares the same PreferenceItem object, so copies made through
		 * copyFrom share items with the source.
		 */
		public PrefEntry(PrefEntry source) {
			active = source.active;
			key = source.key;
			label = source.label;
			slot = source.slot;
			optionFlag = source.optionFlag;
			item = source.item;
		}

		@Override
		public Object clone() {
			return new PrefEntry(this);
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Version 0 is written; readExternal reads the number and discards it.
			final int fileVersion = 0;
			out.writeInt(fileVersion);
			out.writeBoolean(active);
			out.writeObject(key);
			out.writeObject(label);
			out.writeInt(slot);
			out.writeLong(optionFlag);
			out.writeObject(item);
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();    // file version
			active = in.readBoolean();
			key = in.readObject();
			label = (String) in.readObject();
			slot = in.readInt();
			optionFlag = in.readLong();
			item = (PreferenceItem) in.readObject();
			
			// if key is empty string, that means it needs to be null
			if ("".equals(key))
				key = null;
		}
		
		/**
		 * Inactive entries reference nothing. Otherwise the match is by identity, and an unbound
		 * item that is itself an ItemReferencer is also asked whether it references the target.
		 */
		public boolean referencesItem(Object item) {
			  if (active) {
				    if (this.item == item) {
				    	return true;
				    }
				    if (!bound) {
					    if ((this.item instanceof ItemReferencer) && ((ItemReferencer) this.item).referencesItem(item)) {
					    	return true;
					    }
				    }
			  }
			  return false;
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public Object getKey() {
			return key;
		}

		public void setKey(Object key) {
			this.key = key;
		}

		public String getLabel() {
			return label;
		}

		public int getSlot() {
			return slot;
		}

		public long getOptionFlag() {
			return optionFlag;
		}

		public void setOptionFlag(long optionFlag) {
			this.optionFlag = optionFlag;
		}

		public void setItem(PreferenceItem item) {
			this.item = item;
		}

		public PreferenceItem getItem() {
			return item;
		}

	}
	
	/**
	 * Holds a filter category and a list of fields; the first field acts as the entry's
	 * expression.
	 */
	public static class FilterEntry implements Externalizable, MutableExpressionProvider {
		public static final long serialVersionUID = 1L;

		private boolean active = false;
		private int category;
		private ArrayList fields;

		public FilterEntry() { 
			fields = new ArrayList();
		}

		/**
		 * Copies the list contents, so later changes to the source list do not reach this entry;
		 * the field objects themselves are shared.
		 */
		public FilterEntry(int category, ArrayList source) {
			this.category = category;
			fields = new ArrayList();
			fields.addAll(source);
		}

		/**
		 * Each element is cast to FilterField, so the source list must hold only FilterFields. The
		 * fields are shared, not cloned.
		 */
		public FilterEntry(FilterEntry source) {
			active = source.active;
			this.category = source.category;
			fields = new ArrayList();
			for (Object o : source.fields) {
				FilterField ff = (FilterField) o;
				fields.add(ff);
			}
		}
		
		@Override
		public Object clone() {
			return new FilterEntry(this);
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Version 1 writes a count and then each field. Fields with a negative id are written
			// whole; the rest are written as their getReference value, which refreshFields later
			// resolves.
			final int fileVersion = 1;
			out.writeInt(fileVersion);
			out.writeBoolean(active);
			out.writeInt(category);
			int fieldCount = fields.size();
			out.writeInt(fieldCount);
			for (int pos = 0; pos < fieldCount; ++pos) {
				Field  f = (Field) fields.get(pos);
				out.writeObject((f.getFieldId() < 0) ? f : f.getReference());
			}
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int fileVersion = in.readInt();
			active = in.readBoolean();
			category = in.readInt();
			fields = new ArrayList();
			// Version 0 streams held a single, possibly null, FilterField instead of a counted
			// list.
			if (fileVersion < 1) {
				FilterField f = (FilterField) in.readObject();
				if (f != null) {
					fields.add(f);
				}
			} else {
				int fieldCount = in.readInt();
				for (int pos = 0; pos < fieldCount; ++pos) {
					fields.add(in.readObject());
				}
			}
		}
		
		/**
		 * Walks backwards so that removing index pos never shifts an element not yet visited. For
		 * example, with three fields, removing index 2 still leaves indexes 1 and 0 in place. A
		 * negative-id field is kept only if it is a FilterField valid in the sandbox. Any other
		 * field is resolved and kept only if the result is a FilterField. Returns true in every
		 * case.
		 */
		public boolean refreshFields(Sandbox sandbox) {
			if (fields != null) {
				for (int pos = fields.size() - 1; pos >= 0; --pos) {
					Field f = (Field) fields.get(pos);
					if (f.getFieldId() < 0) {
						if (f instanceof FilterField) {
							if (!f.isValid(sandbox)) {
								fields.remove(pos);
							}
						} else {
							fields.remove(pos);
						}
					} else {
						Field field = (Field) f.resolve(sandbox);
						if (field instanceof FilterField) {
							fields.set(pos, (FilterField) field);
						} else {
							fields.remove(pos);
						}
					}
				}
			}
			return true;
		}
		
		/**
		 * True as soon as Field.refersTo reports a match for any field.
		 */
		public boolean referencesItem(Object item) {
			for (Object obj : fields) {
				FilterField ff = (FilterField) obj;
				if (Field.refersTo(ff, item)) {
					return true;
				}
			}
			return false;
		}
		
		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public int getCategory() {
			return category;
		}

		public ArrayList getFields() {
			return fields;
		}

		/**
		 * Maps the category number to one filter options group of the sandbox's user options.
		 * Categories not listed, and a group that is missing, give null.
		 */
		public ArrayList getOptionList(Sandbox sandbox) {
			UserOptions options = sandbox.getUserOptions();
			ActiveFilterDialog.Options opt = null;
			switch (getCategory()) {
			case 1:    opt = options.getPrimaryFilterOptions();    break;
			case 2:    opt = options.getSecondaryFilterOptions();  break;
			case 5:    opt = options.getTertiaryFilterOptions();   break;

			case 6:    opt = options.getExtraFilterOptions9();      break;
			case 10:   opt = options.getExtraFilterOptions4();    break;
			case 11:   opt = options.getExtraFilterOptions3();     break;
			case 12:   opt = options.getExtraFilterOptions10();      break;
				
			case 17:   opt = options.getExtraFilterOptions1();      break;
			case 20:   opt = options.getExtraFilterOptions2();   break;
			case 21:   opt = options.getExtraFilterOptions5();    break;
			case 22:   opt = options.getExtraFilterOptions6();         break;
			}
			
			return (opt != null) ? opt.getActiveFilters() : null;
		}
		
		public void setFilter(FilterField filter) {
			setExpression(filter);
		}
		
		public FilterField getFilter() {
			return (FilterField) getExpression();
		}

		/**
		 * Implement MutableExpressionProvider
		 */
		@Override
		public ExpressionField getExpression() {
			// Null when the list is null or empty.
			return (fields != null && !fields.isEmpty()) ? (FilterField) fields.get(0) : null;
		}

		/**
		 * Implement MutableExpressionProvider
		 */
		@Override
		public boolean setExpression(ExpressionField ef) {
			// A null expression clears the list, and a FilterField replaces the whole list with
			// just that field. Any other type returns false and leaves the list untouched.
			if ((ef == null || ef instanceof FilterField) && fields == null) {
				fields = new ArrayList();
			}
			
			if (ef == null) {
				fields.clear();
				return true;
			}
			
			if (ef instanceof FilterField) {
				fields.clear();
				fields.add(ef);
				return true;
			}
			
			return false;
		}

	}
	
	/**
	 * Starts valid and enabled, with three empty lists.
	 */
	public CargoLayoutItem() {
		pinned = false;
		valid = true;
		prefEntries = new LinkedNodeList();
		activePrefEntries = new LinkedNodeList();
		filterEntries = new LinkedNodeList();
		enabledState = 1;
	}

	/**
	 * The layout id becomes the internal id and the context becomes contextId.
	 */
	public CargoLayoutItem(long layoutId, long context) {
		this();
		setInternalId(layoutId);
		this.contextId = context;
	}
	
	/**
	 * A visible layout shows the reflected form of its icon.
	 */
	public Icon getDisplayIcon() {
		return getSelectedIcon(isVisible());
	}

	@Override
	public Icon getSelectedIcon(boolean showReflected) {
		CustomOrBuiltinIcon coi = null;
		if (getSecondaryIcon() != null) {
			coi = getSecondaryIcon();
		} else if (getPrimaryIcon() != null) {
			coi = getPrimaryIcon();
		}
		if (coi == null || coi.getIcon() == null) {
			return null;
		}
		if (showReflected) {
			ImageReflector refl = new ImageReflector(true, true, 0.65f, 1, 0.3f, 1, 0, 0, 0);
			if (coi.getIcon() != null) {
				if (coi.getIcon() instanceof ImageIcon) {
					ImageIcon ii = (ImageIcon) coi.getIcon();
					BufferedImage bi = refl.reflect(ii.getImage(), null);
					ImageIcon imageIcon = new ImageIcon();
					imageIcon.setDescription("Refl: " + ii.getDescription());
					imageIcon.setImage(bi);
					return imageIcon;
				} else {
					return coi.getIcon();
				}
			} else {
				return coi.getIcon();
			}
		} else {
			return coi.getIcon();
		}
	}
	
	/**
	 * Does not call this(); the three lists come from copyFrom, which creates them because the
	 * source is a CargoLayoutItem.
	 */
	public CargoLayoutItem(CargoLayoutItem source) {
		copyFrom(source);
	}

	@Override
	public void copyFrom(DefaultPreferenceItem source) {
		// Base state is copied first. The three entry lists are rebuilt from clones of each entry,
		// while portData and the icons are shared with the source.
		super.copyFrom(source);
		if (source instanceof CargoLayoutItem) {
			CargoLayoutItem srcLayoutItem = (CargoLayoutItem) source;
			
			valid = srcLayoutItem.valid;
			portData = srcLayoutItem.portData;
			
			prefEntries = new LinkedNodeList();
			ExtIterator prefIt = srcLayoutItem.prefEntries.extIterator();
			prefIt.reset();
			while (prefIt.hasNext()) {
				PrefEntry pe = (PrefEntry) prefIt.next();
				prefEntries.add(pe.clone());
			}
	
			activePrefEntries = new LinkedNodeList();
			ExtIterator activeIt = srcLayoutItem.activePrefEntries.extIterator();
			activeIt.reset();
			while (activeIt.hasNext()) {
				PrefEntry pe = (PrefEntry) activeIt.next();
				activePrefEntries.add(pe.clone());
			}
	
			filterEntries = new LinkedNodeList();
			ExtIterator filterIt = srcLayoutItem.filterEntries.extIterator();
			filterIt.reset();
			while (filterIt.hasNext()) {
				FilterEntry fe = (FilterEntry) filterIt.next();
				filterEntries.add(fe.clone());
			}
	
			customIcon = srcLayoutItem.customIcon;
			contextId = srcLayoutItem.contextId;
			
			primaryIcon = srcLayoutItem.primaryIcon;
			secondaryIcon = srcLayoutItem.secondaryIcon;
			visible = srcLayoutItem.visible;
			title = srcLayoutItem.title;
			
			pinned = srcLayoutItem.pinned;
			enabledState = srcLayoutItem.enabledState;
		}
	}
	
	/**
	 * A parse failure sets portData to null and clears valid. Null bytes only clear portData and
	 * leave valid as it was.
	 */
	private void loadPortData(byte[] bytes) {
		if (bytes != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ExtObjectInputStream ois = null;
			try {
				ois = new ExtObjectInputStream(bis);
				portData = new Port.Data();
				portData.readFrom(null, ois);
			} catch(Exception ex) {
				portData = null;
				valid = false;
			}
		} else {
			portData = null;
		}
	}

	/**
	 * Each known tab key reads the enabled flag of one options group. An unknown key gives 0. For
	 * most keys a missing group counts as enabled, but the branches that test for a non-null group
	 * count it as disabled: tab key 131072 without getDocumentsOptions gives 0, while tab key 1
	 * without getResourceMgrOptions gives 1.
	 */
	private void updateEnabled(UserOptions options, long tabKey) {
		boolean enabled = false;
		if (tabKey == 1L) {
			enabled = (options.getResourceMgrOptions() == null) || options.getResourceMgrOptions().isEnabled();
		} else if (tabKey == 8L) {
			enabled = (options.getCostMgrOptions() == null) || options.getCostMgrOptions().isEnabled();
		} else if (tabKey == 32768L) {
			enabled = (options.getPortfolioControlOptions() == null) || options.getPortfolioControlOptions().getEnabled();
		} else if (tabKey == 2L) {
			enabled = (options.getProjectControlOptions() == null) || options.getProjectControlOptions().getEnabled();
		} else if (tabKey == 4L) {
			enabled = (options.getViewMetrics() == null) || options.getViewMetrics().getEnabled();
		} else if (tabKey == 16L) {
			enabled = (options.getApprovalOptions() == null) || options.getApprovalOptions().isEnabled();
		} else if (tabKey == 32L) {
			enabled = (options.getMyWorkOptions() == null) || options.getMyWorkOptions().isVisible();
		} else if (tabKey == 131072L) {
			enabled = (options.getDocumentsOptions() != null) && options.getDocumentsOptions().isEnabled();
		} else if (tabKey == 64L) {
			enabled = (options.getCollaborationOptions() != null) && options.getCollaborationOptions().isVisible2();
		} else if (tabKey == 512L) {
			enabled = (options.getSysAdminOptions() == null) || options.getSysAdminOptions().isEnabled();
		}
		enabledState = enabled ? 1 : 0;
	}

	/**
	 * The internal id starts at -1 and contextId is the tab key. Each branch takes the stored byte
	 * array from the options group matching the key.
	 */
	public CargoLayoutItem(UserOptions options, long tabKey) {
		this(-1, tabKey);
		
		byte[] bytes = null;
        
		if (tabKey == 1L) {
			if (options.getResourceMgrOptions() != null) {
				bytes = options.getResourceMgrOptions().getExtraData();
			}
		} else if (tabKey == 8L) {
			if (options.getCostMgrOptions() != null) {
				bytes = options.getCostMgrOptions().getData();
			}
		} else if (tabKey == 32768L) {
			if (options.getPortfolioControlOptions() != null) {
				bytes = options.getPortfolioControlOptions().getData();
			}
		} else if (tabKey == 2L) {
			if (options.getProjectControlOptions() != null) {
				bytes = options.getProjectControlOptions().getData();
			}
		} else if (tabKey == 4L) {
			if (options.getViewMetrics() != null) {
				bytes = options.getViewMetrics().getLayoutData();
			}
		} else if (tabKey == 16L) {
			if (options.getApprovalOptions() != null) {
				bytes = options.getApprovalOptions().getData();
			}
		} else if (tabKey == 32L) {
			if (options.getMyWorkOptions() != null) {
				bytes = options.getMyWorkOptions().getGridState();
			}
		} else if (tabKey == 131072L) {
			if (options.getDocumentsOptions() != null) {
				bytes = options.getDocumentsOptions().getData();
			}
		} else if (tabKey == 64L) {
			if (options.getCollaborationOptions() != null) {
				bytes = options.getCollaborationOptions().getLayoutData();
			}
		} else if (tabKey == 512L) {
			if (options.getSysAdminOptions() != null) {
				bytes = options.getSysAdminOptions().getLayoutData();
			}
		}

		// A tab without stored bytes stays invalid; loadPortData may still clear valid if the
		// bytes fail to parse.
		valid = (bytes != null);
		if (valid) {
			loadPortData(bytes);	
		}
		
		updateEnabled(options, tabKey);

		customIcon = new CustomOrBuiltinIcon();
		customIcon.setIcon(Client.getTabIcon(tabKey));
		
		// Filter kinds 0 to 33 are checked. Each kind that has a filter list for this tab becomes
		// an active FilterEntry whose category is the kind index.
		for (int pos = 0; pos < 34; ++pos) {
			ActiveFilterDialog.Options opts = options.getFilterOptionsByKind(pos);
			if (opts != null) {
				ArrayList fields = opts.getFilterList(tabKey);
				if (fields != null) {
					FilterEntry fe = new FilterEntry(pos, fields);
					fe.setActive(true);
					filterEntries.add(fe);
				}
			}
		}

		// Slots 0 to 34 are checked. Only an ActiveItemPreferenceList with a non-null active item
		// yields an active entry, which has a null key, an empty label and the tab key as option
		// flag.
		for (int slot = 0; slot < 35; ++slot) {
			PreferenceList al = options.getViewPreferences().getPreferenceList(slot, tabKey);
			if (al instanceof ActiveItemPreferenceList) {
				PreferenceItem item = ((ActiveItemPreferenceList) al).getActiveItem();
				if (item != null) {
					PrefEntry pe = new PrefEntry(null, "", slot, tabKey, item);
					pe.setActive(true);
					activePrefEntries.add(pe);
				}
			}
		}
	}
	
	@Override
	public Object clone() {
		// Produces a copy through copyFrom, so the entry lists hold cloned entries.
		return new CargoLayoutItem(this);
	}
	
	@Override
	public CargoLayoutItem getCargoItem() {
		return this;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order here must match readExternal exactly: version, base state, valid, portData,
		// the three counted lists, and then the fields that readExternal gates by version.
		out.writeInt(FILE_VERSION);
		super.writeExternal(out);
		out.writeBoolean(valid);
		out.writeObject(portData);
		out.writeInt(prefEntries.size());
		for (Object o : prefEntries) {
			out.writeObject(o);
		}
		out.writeInt(activePrefEntries.size());
		for (Object o : activePrefEntries) {
			out.writeObject(o);
		}
	    out.writeInt(filterEntries.size());
	    for (Object o : filterEntries) {
	    	out.writeObject(o);
	    }
	    out.writeObject(customIcon);
	    out.writeLong(contextId);
	    out.writeObject(title);
	    out.writeBoolean(pinned);
	    out.writeObject(primaryIcon);
	    out.writeObject(secondaryIcon);
	    out.writeBoolean(visible);
	    out.writeInt(enabledState);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version is read before the base state because writeExternal writes it before calling
		// super.
		int fileVersion = in.readInt();
		super.readExternal(in);
		valid = in.readBoolean();
		// Streams before version 7 held raw bytes, which go through loadPortData and can clear
		// valid.
		if (fileVersion >= 7) {
			portData = (Port.Data) in.readObject();
		} else {
			byte[] bytes = (byte []) in.readObject();
			loadPortData(bytes);	
		}
		// Entries are appended to the lists created by the no-arg constructor.
		int prefCount = in.readInt();
		for (int pos = 0; pos < prefCount; ++pos) {
			prefEntries.add(in.readObject());
		}
		int activeCount = in.readInt();
		for (int pos = 0; pos < activeCount; ++pos) {
			activePrefEntries.add(in.readObject());
		}
		int filterCount = in.readInt();
		for (int pos = 0; pos < filterCount; ++pos) {
			filterEntries.add(in.readObject());
		}
	    // the following fields depend on the stored format version
		if (fileVersion >= 1) {
			// Before version 5 a plain icon was stored and is wrapped here. A version 0 stream
			// ends after the filters, so everything below keeps its default, apart from
			// enabledState, which becomes -1.
			if (fileVersion < 5) {
				Icon icon = (Icon) ImageUtil.readIcon(in);
				customIcon = new CustomOrBuiltinIcon();
				customIcon.setIcon(icon);
			} else {
				customIcon = (CustomOrBuiltinIcon) in.readObject();
			}
			contextId = in.readLong();
			if (fileVersion < 4) {
				setInternalId(in.readLong());    // older versions stored the internal id here
			}
			title = (String) in.readObject();
		}
		if (fileVersion >= 2) {
		    // Example with version 3: the icon, contextId, an internal id, title, pinned and
		    // primaryIcon are read; secondaryIcon and visible keep their defaults and enabledState
		    // becomes -1.
		    pinned = in.readBoolean();
		}
		if (fileVersion >= 3) {
			primaryIcon = (CustomOrBuiltinIcon) in.readObject();
		}
		if (fileVersion >= 5) {
			secondaryIcon = (CustomOrBuiltinIcon) in.readObject();
			visible = in.readBoolean();
		}
		if (fileVersion >= 6) {
			enabledState = in.readInt();
		} else {
			// Setting -1 makes isValid recompute the state from the sandbox's options.
			enabledState = -1;
		}
	}
	
	/** 
	 * Resolves the port data, preference entries and filter entries against the given sandbox.
	 */
	@Override
	public boolean isValid(Sandbox sandbox) {
		// On the client, a negative internal id, such as the -1 from the options constructor, is
		// replaced with a fresh one.
		if (Util.isClient() && (getInternalId() < 0)) {
			setInternalId(Client.nextInternalId());
		}
		
		if (portData != null) {
			portData.checkSandbox(sandbox);
		}
		
		// match preference entries against the sandbox preference lists
		ExtIterator it = new SerialIterator(new ExtIterator[] { prefEntries.extIterator(), activePrefEntries.extIterator() });
		// Both entry lists are walked in sequence, the per-cargo list first.
		it.reset();
		while (it.hasNext()) {
			PrefEntry pe = (PrefEntry) it.next();
			PreferenceItem pi = pe.getItem();
			if (pi != null) {
				// The slot list is selected by the entry's slot and option flag.
				PreferenceList slotList = sandbox.getUserOptions().getViewPreferences().getPreferenceList(pe.getSlot(), pe.getOptionFlag());
				// pi keeps the item from before the conversion, so the containsItem test below
				// uses the old item while the name lookup uses the converted one.
				if (pe.getItem() instanceof ResourceOrgTreeView.ViewPreference) { 
					// convert resource view preferences to org tree view preferences
					pe.setItem(new OrgTreeView.ViewPreference(Util.getSandbox(), (ResourceOrgTreeView.ViewPreference) pe.getItem()));
				}
				// With no list for the slot, the entry is cleared and deactivated.
				if (slotList == null) {
					pe.setItem(null);
					pe.setActive(false);
				} else if (!slotList.containsItem(pi)) {
					// check if we can match the name, and find that in the sandbox
					PreferenceItem found = slotList.getByName(pe.getItem().getName());
					// A same-named item in the sandbox list takes the place of the stored item.
					if (found != null) {  
						pe.setItem(found);
						pe.bound = true;
						pi = found;
					} else {
						// An unbound entry keeps its own item, and referencesItem then also asks
						// that item.
						pe.bound = false;
					}
					if (pi instanceof MutableTabIdProvider) {
						((MutableTabIdProvider) pi).setTabId(pe.getOptionFlag());
					}
					// An item that fails validation is dropped and its entry deactivated. Entries
					// whose item the slot list already contains skip this whole block.
					if (!pi.isValid(sandbox)) {
						pe.setItem(null);
						pe.setActive(false);
					}
				}
			}
		}
		
		ExtIterator filterIt = filterEntries.extIterator();
		filterIt.reset();
		while (filterIt.hasNext()) {
			FilterEntry fe = (FilterEntry) filterIt.next();
			// An entry is dropped only when refreshFields reports false.
			if (!fe.refreshFields(sandbox)) {
				filterIt.remove();
			}
		}
		
		// Only a state left at -1 by readExternal is recomputed, with contextId as the tab key.
		if (enabledState < 0) {
			updateEnabled(sandbox.getUserOptions(), contextId);
		}
		
		return true;
	}
	
	/**
	 * Items not held by the sandbox's slot list get the prefix once. With prefix "X: ", the name
	 * "Plan" becomes "X: Plan", and a second call leaves it alone because of the startsWith test.
	 */
	public void prefixNames(Sandbox sandbox, String prefix) {
		ExtIterator it = new SerialIterator(new ExtIterator[] { prefEntries.extIterator(), activePrefEntries.extIterator() });
		it.reset();
		while (it.hasNext()) {
			PrefEntry pe = (PrefEntry) it.next();
			PreferenceItem pi = pe.getItem();
			if (pi != null) {
				PreferenceList slotList = sandbox.getUserOptions().getViewPreferences().getPreferenceList(pe.getSlot(), pe.getOptionFlag());
				if (slotList != null && !slotList.containsItem(pi)) {
					if (!pi.getName().startsWith(prefix)) {
						pi.setName(prefix + pi.getName());
					}
				}
			}
			// we want to deal with old views that got prefixed with PORTFOLIO
			if (pe.getKey() instanceof String) {
				// Key renaming runs for every entry, whether or not it has an item.
				String value = (String) pe.getKey();
				if (value.equals("PORTFOLIOGANTT_VIEW")) {
					pe.setKey("TASKGANTT_VIEW");
				} else if (value.equals("PORTFOLIOPROJLIST_VIEW")) {
					pe.setKey("PROJLIST_VIEW");
				}
			}
		}
	}
	
	@Override
	public boolean referencesItem(Object item) {
		if ((portData != null) && (portData.referencesItem(item))) {
			return true;
		}

		ExtIterator prefIt = prefEntries.extIterator();
		prefIt.reset();
		while (prefIt.hasNext()) {
			PrefEntry prefEntry = (PrefEntry) prefIt.next();
			if (prefEntry.referencesItem(item)) {
				return true;
			}
		}
		ExtIterator activeIt = activePrefEntries.extIterator();
		activeIt.reset();
		while (activeIt.hasNext()) {
			PrefEntry prefEntry = (PrefEntry) activeIt.next();
			if (prefEntry.referencesItem(item)) {
				return true;
			}
		}
		ExtIterator filterIt = filterEntries.extIterator();
		filterIt.reset();
		while (filterIt.hasNext()) {
			FilterEntry filterEntry = (FilterEntry) filterIt.next();
			if (filterEntry.referencesItem(item))
				return true;
		}

		return false;
	}

	public boolean isEnabled() {
		// -1 counts as disabled.
		return enabledState > 0;
	}

	public void setEnabled(boolean enabled) {
		enabledState = enabled ? 1 : 0;
	}
	
	/**
	 * Applies the active preference entries to the instance state of the given component.
	 * @param source
	 * @param refresh - whether the preference manager is refreshed after applying the item
	 */
	public void refreshActiveItems(DockableComponent source, boolean refresh) {
		// For each active entry that has an item, an existing same-named item in the manager's
		// list is reused so the instance keeps its own object. Otherwise the entry's item is
		// added, and then it is made the active item.
		InstanceState is = source.getInstanceState();
		ExtIterator it = activePrefEntries.extIterator();
		it.reset();
		while (it.hasNext()) {
			PrefEntry pe = (PrefEntry) it.next();
			if (pe.isActive() && (pe.getItem() != null)) {
				InstanceState.PreferenceManager pm = is.createPreferenceManager(pe.getSlot(), pe.getOptionFlag());
				// Without a preference manager for the slot, the entry is skipped.
				if (pm != null) {
					ActiveItemPreferenceList list = pm.getList();
					PreferenceItem match = (PreferenceItem) list.findByName(pe.getItem().getName());
					if (match != null) {   // reuse the item on this instance
						pe.setItem(match);
					} else { // reset the internal id so the item is added to the list
						pe.getItem().setInternalId(-1);
						list.addItem(pe.getItem());
					}
					pm.setActiveItem(pe.getItem());
					if (refresh) {
						pm.fireItemChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first entry whose key equals the given key, or null.
	 */
	private static PrefEntry findEntry(LinkedNodeList nodeList, Object key) {
		ExtIterator it = nodeList.extIterator();
		it.reset();
		while (it.hasNext()) {
			PrefEntry pe = (PrefEntry) it.next();
			// Entries without a key (e.g. read with an empty-string key) never match a cargo.
			if (pe.getKey() != null && pe.getKey().equals(key)) {
				return pe;
			}
		}
		return null;
	}
	
	/**
	 * Applies the preference entries to the cargos of the given provider.
	 * @param source
	 */
	public void syncCargoEntries(DockableComponent source, CargoProviderPort cargoProvider, boolean refresh) {
		// Matched entries are removed from this copy, so two cargos with the same key get only one
		// entry: the first cargo takes it and the second finds nothing. Inactive entries are
		// skipped, and a matched active entry must carry an item, because its name is read.
		LinkedNodeList toRemove = (LinkedNodeList) prefEntries.clone();
		InstanceState is = source.getInstanceState();
		
		ExtIterator it = cargoProvider.cargoIterator();
		it.reset();
		while (it.hasNext()) {
			// for each cargo
			Cargo cargo = (Cargo) it.next();
			Component comp = cargo.getComponent();
			PrefEntry pe = findEntry(toRemove, cargo.getKey());
			if (pe != null && pe.isActive()) {
				toRemove.remove(pe);
				InstanceState.PreferenceManager pm = is.createPreferenceManager(pe.getSlot(), pe.getOptionFlag());
				if (pm != null) {
					ActiveItemPreferenceList list = pm.getList();
					PreferenceItem match = (PreferenceItem) list.findByName(pe.getItem().getName());
					if (match != null) {   // reuse the item on this instance
						pe.setItem(match);
					} else { // reset the internal id so the item is added to the list
						pe.getItem().setInternalId(-1);
						list.addItem(pe.getItem());
					}

					// A component that provides ActivePreferenceItemProvider receives the item
					// directly; for any other component, the preference manager is updated
					// instead.
					if (comp instanceof ActivePreferenceItemProvider) {
						((ActivePreferenceItemProvider) comp).setActivePreferenceItem(pe.getItem());
						if (refresh) {
							((ActivePreferenceItemProvider) comp).applyPreferenceItem();
						}
					} else {			
						pm.setActiveItem(pe.getItem());
						if (refresh) {			
							pm.fireItemChanged();
						}
					}
				}
			} 
		}
	}

	@Override
	public SerializableReferenceProvider getSerializableReference() {
		return new LayoutItem.SerializableResolver(this);
	}

	public static Icon getDefaultIcon() {
		// Loaded on first call and reused afterwards.
		if (placeholderIcon == null) {
			placeholderIcon = ImageUtil.loadMenuIcon("layouts.png");
		}
		return placeholderIcon;
	}
	
	@Override
	public Icon getIcon() {
		// The custom icon is returned directly as the Icon.
		return (customIcon != null) ? customIcon : getDefaultIcon();
	}

	public CustomOrBuiltinIcon getCustomIcon() {
		return customIcon;
	}

	public void setCustomIcon(CustomOrBuiltinIcon customIcon) {
		this.customIcon = customIcon;
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public long getContextId() {
		return contextId;
	}

	/** The workspace tab the layout belongs to: the context setTabId gave it. */
	@Override
	public long getTabId() {
		return contextId;
	}

	@Override
	public void setTabId(long contextId) {
		this.contextId = contextId;
		
		ExtIterator it = new SerialIterator(new ExtIterator[] { prefEntries.extIterator(), activePrefEntries.extIterator() });
		it.reset();
		while (it.hasNext()) {
			PrefEntry pe = (PrefEntry) it.next();
			pe.setOptionFlag(contextId);
			PreferenceItem pi = pe.getItem();
			if (pi instanceof MutableTabIdProvider) {
				((MutableTabIdProvider) pi).setTabId(contextId);
			}
		}
	}
	
	public CustomOrBuiltinIcon getPrimaryIcon() {
		return primaryIcon;
	}

	public void setPrimaryIcon(CustomOrBuiltinIcon primaryIcon) {
		this.primaryIcon = primaryIcon;
	}

	public CustomOrBuiltinIcon getSecondaryIcon() {
		return secondaryIcon;
	}

	public void setSecondaryIcon(CustomOrBuiltinIcon secondaryIcon) {
		this.secondaryIcon = secondaryIcon;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Reports only the stored flag; unlike isValid(Sandbox), it resolves nothing.
	 */
	public boolean isValid() {
		return valid;
	}
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	@Override
	public Port.Data getPortData() {
		return portData;
	}

	public void setPortData(Port.Data portData) {
		this.portData = portData;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by the caller affect this layout.
	 */
	public LinkedNodeList getPrefEntries() {
		return prefEntries;
	}

	public LinkedNodeList getActivePrefEntries() {
		return activePrefEntries;
	}

	public LinkedNodeList getFilterEntries() {
		return filterEntries;
	}
}
