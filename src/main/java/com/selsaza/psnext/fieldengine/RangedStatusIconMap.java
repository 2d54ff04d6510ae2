/*
 * Chooses an icon for a field value from an ordered list of boundary/icon pairs. The pair at index
 * 0 carries no boundary and acts as the fallback. In ascending mode getIcon returns the icon of
 * the last pair whose boundary does not exceed the value; otherwise it returns the first pair
 * whose boundary equals the value. The map is stored in a versioned external format, and
 * FDIconPair writes image icons as raw pixels. getSerializableReference keeps only the name and
 * internal id, and resolve looks the full map up again in the sandbox's status icon map list.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.StatusIconMapEditDialog;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.Util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An icon map that uses a field whose values can be one of a list 
 * of values to determine which image to show.
 */
public class RangedStatusIconMap implements StatusIconMap, Externalizable, SolutionItem {

	public static final long serialVersionUID = 7950828287300089286L;
	/**
	 * May be null; getName then returns an empty string.
	 */
	public LocalizableString localizedName;
	/**
	 * -1 means no id is assigned, and resolve then looks the map up by name.
	 */
	public long internalId = -1;
	public FieldData dataField;
	/**
	 * Returned by getCount; maps built from a name start at 11.
	 */
	public int type;
	/**
	 * FDIconPair entries. getIcon reads boundaries only from index 1 onward, so index 0 may have a
	 * null boundary.
	 */
	public ArrayList pairs;
	/**
	 * Selects the lookup rule in getIcon and whether edit sorts the pairs.
	 */
	public boolean ascending;
	/** Where the pair's caption is drawn beside the icon (a SwingConstants position); -1 for no text. */
	public int textPosition = -1;

	public RangedStatusIconMap(String name, FieldData field) {
		pairs = new ArrayList();
		if ( name == null ) {
			localizedName = null;
		} else {
			localizedName = new LocalizableString( name );
		}
		ascending = true;
		type = 11;
		dataField = field;
		// Every new map starts with one pair that has no boundary; getIcon falls back to it at
		// index 0.
		pairs.add(new FDIconPair(null, ImageUtil.loadIcon("greenlight.png")));
	}

	/** */
	public RangedStatusIconMap() {
	}

	/** */
	@Override
	public Object clone() {
		return new RangedStatusIconMap(this);
	}

	public RangedStatusIconMap(RangedStatusIconMap other) {
		copyFrom( other );
	}

	/**
	 * Makes this icon map identical to other.
	 */
	public void copyFrom(RangedStatusIconMap other) {
		if ( other.localizedName == null ) {
			localizedName = null;
		} else {
			// internalId is not part of the copy, so a copy-constructed map keeps its initial -1.
			localizedName = new LocalizableString( other.localizedName );
		}
		// The field data is shared by reference between source and copy.
		dataField = other.dataField;
		type = other.type;
		ascending = other.ascending;
		textPosition = other.textPosition;
		// The list and each pair are new objects, but the copied pairs share their boundaries and
		// icons with the source.
		pairs = new ArrayList();
		for (Iterator iter = other.pairs.iterator(); iter.hasNext();) {
			pairs.add(new FDIconPair((FDIconPair) iter.next()));
		}
	}

	/** */
	@Override
	public void setParentItem(EditableNamedItem newParent) {
		// Replaces this map's content with newParent's content; any other item type fails the cast
		// with ClassCastException.
		copyFrom((RangedStatusIconMap)newParent);
	}

	/** */
	@Override
	public void setName(String newName) {
		if (localizedName == null) {
			// Created on first use, so a map built with a null name can still be named.
			localizedName = new LocalizableString();
		}
		localizedName.setValue(newName);
	}

	/** */
	@Override
	public String getName() {
		if (localizedName != null)
		    return localizedName.getLocalized();
		else
		    return "";
	}

	/** */
	public boolean isAscending() {
		return ascending;
	}

	/** */
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int getTextPosition() {
		return textPosition;
	}

	public void setTextPosition(int textPosition) {
		this.textPosition = textPosition;
	}

	/**
	 */
	public FieldData getDataField() {
		return dataField;
	}

	/** */
	public void setDataField(FieldData dataField) {
		this.dataField = dataField;
	}

	/**
	 * The kind of value the map holds icons for (its field data): a map is named once per kind, and
	 * a duplicate name is reported with the display name of the kind that holds it.
	 */
	public FieldData getContainer() {
		return dataField;
	}

	@Override
	public String toString() {
		return getName();
	}


	/** */
	public void setType(int type) {
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.StatusIconMap#getCount()
	 */
	@Override
	public int getCount() {
		return type;
	}


	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.StatusIconMap#getValue()
	 */
	@Override
	public FieldData getValue() {
		return dataField;
	}

	/** */
	public FDIconPair getPair(int i) {
		return (FDIconPair)pairs.get(i);
	}

	/** */
	public int pairCount() {
		return pairs.size();
	}

	/** */
	public void clearPairs() {
		pairs.clear();
	}

	/** */
	public Iterator pairIterator() {
		return pairs.iterator();
	}

	/** */
	public void addPair(FDIconPair pair) {
		pairs.add(pair);
	}

	/** */
	public void insertPair(int i, FDIconPair pair) {
		pairs.add(i, pair);
	}

	/** */
	public void removePair(int i) {
		pairs.remove(i);
	}

	/** */
	public void swapPairs(int i0, int i1) {
		// Exchanges two entries in place; either index being out of range throws before anything
		// changes.
		FDIconPair swap = getPair(i0);
		pairs.set(i0, getPair(i1));
		pairs.set(i1, swap);		
	}

	static final int VERSION_INITIAL = 0;
	static final int VERSION_WITH_LOCALIZED_STRING = 1;
	static final int VERSION_WITH_INTERNAL_ID = 2;
	static final int VERSION_WITH_TEXT_POSITION = 3;
	static final int VERSION_BASE = VERSION_WITH_TEXT_POSITION;

    /**
     *  Implements Externalizable
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Always writes the newest version. The field order here must match the order readExternal
        // reads them in.
        out.writeInt(VERSION_BASE);
        out.writeObject(localizedName);
        out.writeObject(dataField);
        out.writeInt(type);
        out.writeObject(pairs);
        out.writeBoolean(ascending);
        out.writeLong(internalId);
        out.writeInt(textPosition);
    }

    /**
     * implements externalizable
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // Version 0 stored the name as a plain String; later versions store a LocalizableString.
        if ( version == VERSION_INITIAL ) {
			String temp = (String)in.readObject();
			if ( temp == null ) {
				localizedName = null;
			} else {
				localizedName = new LocalizableString( temp );			
			}
        } else if ( version > VERSION_INITIAL ) {
            localizedName = (LocalizableString)in.readObject();
        }
        dataField = (FieldData)in.readObject();
        type = in.readInt();
        pairs = (ArrayList)in.readObject();
        ascending = in.readBoolean();
        // internalId exists from version 2 and textPosition from version 3. For older streams,
        // both keep the -1 from their field initializers.
        if ( version > VERSION_WITH_LOCALIZED_STRING ) {
            internalId = in.readLong();
        }
        if ( version >= VERSION_WITH_TEXT_POSITION ) {
            textPosition = in.readInt();
        }
    }


	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.StatusIconMap#getIcon(com.selsaza.psnext.fieldengine.FieldData)
	 */
	@Override
	public Icon getIcon(FieldData fd) {
		// Assumes the pairs are sorted by boundary. Example with pairs [none→A, 10→B, 20→C]: the
		// value 15 first exceeds no boundary at i=1, then 20 compares greater at i=2, so B is
		// returned. The value 5 gives A.
		if (ascending) {
			// take the icon of the last pair whose boundary does not exceed the value
			for (int i = 1; i < pairs.size(); ++i) {
				FieldData boundary = ((FDIconPair)pairs.get(i)).boundary;
				if (!boundary.acceptsOperand(fd)) {
					// A boundary that cannot take this value's type ends the search without an
					// icon.
					return null;
				}
				if (boundary.compareValues(null, fd) > 0) {					
					return ((FDIconPair)pairs.get(i-1)).icon;
				}
			}
			// Reached when no boundary exceeds the value (25 gives C in the example above) or when
			// only the first pair exists. An empty pair list makes get(-1) throw.
			return ((FDIconPair)pairs.get(pairs.size()-1)).icon;
		}
		else /* if (!ascending) */ {
			// Exact match only, and the first equal boundary wins. With [none→A, 10→B, 20→C], the
			// value 20 gives C and 15 falls through to A.
			for (int i = 1; i < pairs.size(); ++i) {
				FieldData boundary = ((FDIconPair)pairs.get(i)).boundary;
				if (!boundary.acceptsOperand(fd)) {
					return null;
				}
				int cmp = boundary.compareValues(null, fd);
				if (cmp == 0) {
					return ((FDIconPair)pairs.get(i)).icon;
				}
			}
			return ((FDIconPair)pairs.get(0)).icon;
		}			
	}

	/** A ranged map belongs in the list of status icon maps. */
	@Override
	public boolean appliesTo(NamedItemList items) {
		return items instanceof StatusIconMapList;
	}

	/**
	 * Opens the editor for this map; the pairs are sorted when an ascending map was changed.
	 */
	public boolean edit(NamedItemList list) {
		Sandbox sandbox = Util.getCurrentSandbox();
		StatusIconMapEditDialog dialog = new StatusIconMapEditDialog(this, sandbox, list, false);
		dialog.show();
		if (dialog.getFieldData()) {
			// A null boundary sorts first in compareTo, so sorting keeps the fallback pair at
			// index 0.
			if (isAscending() && pairs.size() > 1) {
				Collections.sort(pairs);
			}
			return true;
		}
		return false;
	}

	/**
	 * One boundary and the icon it selects, plus a lookup key and caption that copying and
	 * serialization carry along.
	 */
	public static class FDIconPair implements java.io.Externalizable, Comparable {
		public static final long serialVersionUID = 3473673633378379977L;
		public FieldData boundary;
		public Icon icon;
		public String lookupKey = null;
		public String caption = null;

		public FDIconPair(FieldData boundary, Icon icon) {
			this.boundary = boundary;
			this.icon = icon;
		}

		public FDIconPair(FDIconPair other) {
			this.boundary = other.boundary;
			this.icon = other.icon;
			this.lookupKey = other.lookupKey;
			this.caption = other.caption;
		}

		public FDIconPair() {}

		/**
		 * Pairs without a boundary come first, the others are ordered by their boundary.
		 */
		@Override
		public int compareTo(Object o) {
			// Any object other than an FDIconPair compares as equal.
			if (o instanceof FDIconPair) {
				FDIconPair other = (FDIconPair) o;
				if (boundary == null) {
					return -1;
				}
				else if (other.boundary == null) {
					return 1;
				}
				else {
					return boundary.compareValues(null, other.boundary);
				}
			}
			return 0;
		}		
		
		/**
		 * implements externalizable
		 * an image icon is written as its pixels, or as null when they can't be grabbed
		 * @throws IOException 
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Image icons are stored as pixel data and rebuilt by readExternal; any other icon is
			// written as an object.
			if (icon instanceof ImageIcon) {
				Image image = ((ImageIcon)icon).getImage();
				int width = icon.getIconWidth();
				int height = icon.getIconHeight();
				// An image icon without an image is written as a null object.
				int pixels[] = image != null ? new int[width * height] : null;
				if (pixels != null) {
					try {
						PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
						grabber.grabPixels();
						// An aborted or interrupted grab also writes null, so readExternal
						// restores no icon.
						if ((grabber.getStatus() & ImageObserver.ABORT) != 0) {	
							pixels = (int[])null;
						}
					}
					catch (InterruptedException e) {
						pixels = (int[])null;
					}
				}
				if (pixels != null) {
					out.writeObject(pixels);
					out.writeInt(width);
					out.writeInt(height);
					// The icon description follows the dimensions. readExternal passes it to the
					// rebuilt ImageIcon, which is separate from the pair's caption field written
					// below.
					out.writeObject(((ImageIcon)icon).getDescription());
					pixels = (int[])null;
				} else {
					out.writeObject((Object)null);
				}
			} else {
				out.writeObject(icon);
			}
			// These three always follow the icon part, in the order readExternal expects.
			out.writeObject(lookupKey);
			out.writeObject(caption);
			out.writeObject(boundary);
		}

		/**
		 * implements externalizable
		 * reads either a serialized icon or the pixels of an image icon
		 */		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			Object o = in.readObject();
			// An int array marks the pixel form; anything else, including null, is taken as the
			// icon itself.
			if (o instanceof int[]) {
				int pixels[] =  (int[])o;
				int width = in.readInt();
				int height = in.readInt();
				String caption = (String)in.readObject();
				// Any Throwable while rebuilding the image leaves icon unchanged; it stays null
				// for a pair from the no-argument constructor.
				try {
					Toolkit toolkit = Toolkit.getDefaultToolkit();
					ColorModel rgbColors = ColorModel.getRGBdefault();
					// Rows are width ints long starting at offset 0, which matches how
					// writeExternal grabbed them. A 16x16 icon is thus 256 ints.
					Image image = toolkit.createImage(new MemoryImageSource(width, height, rgbColors, pixels, 0, width));
					icon = new ImageIcon(image, caption);
				}
				catch (Throwable t) {
					// the icon stays unset when the image can't be created
				}
			}
			else {
				icon = (Icon)o;
			}
			lookupKey = (String)in.readObject();
			caption = (String)in.readObject();
			boundary = (FieldData)in.readObject();
		}
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.setup.LocalizableItem#getLocalizableString()
	 */
	@Override
	public LocalizableString getLocalizableString() {
		return localizedName;
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.setup.LocalizableItem#getLocalizableItems(java.lang.Object, long, java.lang.String, java.util.List)
	 */
	@Override
	public void getLocalizableItems(Object parent, long fieldTypeId, String baseItemPath, List<LocalizableItem> itemList) {
		// The map contributes one entry, its name, under baseItemPath plus ".Name".
		itemList.add( new LocalizableItem(this, fieldTypeId, baseItemPath + ".Name", getLocalizableString()) ); //$NON-NLS-1$
	}

	@Override
	public SerializableReferenceProvider getSerializableReference() {
		// A bare map with only name and id; its pairs and field data stay unset until resolve
		// finds the live map.
		RangedStatusIconMap serialVersion = new RangedStatusIconMap();
		serialVersion.localizedName = new LocalizableString( this.localizedName );
		serialVersion.internalId = this.internalId;
		return serialVersion;
	}

	@Override
	public SerializableReferenceProvider resolve(Sandbox sandbox) {
		ResolveMode resolveMode = sandbox.getResolveMode();
		RangedStatusIconMap realVersion = null;
		// Looks up by name in BY_NAME mode or when no id is assigned, and by id in BY_ID mode. Any
		// other mode finds nothing.
		if ( resolveMode == ResolveMode.BY_NAME || getInternalId() == -1 ) {
		    realVersion = (RangedStatusIconMap) sandbox.getStatusIconMapList().getByName( getName() );
		} else if ( resolveMode == ResolveMode.BY_ID ) {
		    realVersion = (RangedStatusIconMap) sandbox.getStatusIconMapList().findByInternalId( getInternalId() );
		}
		// When no map matches, this reference object is returned unchanged.
		return realVersion != null ? realVersion : this;
	}

	@Override
	public long getInternalId() {
		return internalId;
	}

	@Override
	public void setInternalId(long longValue) {
		internalId = longValue;
	}

	@Override
	public boolean referencesItem( Object item ) {
	    return false;
	}
}
