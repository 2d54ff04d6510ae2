package com.selsaza.psnext.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * This class holds a bundle base name and a key, and resolves the key's
 * String from that bundle.
 * 
 */
public class BundleString implements Externalizable {
	public static final long serialVersionUID = 1;
	private String bundleName;
	private String key;
	/**
	 * The bundle and forgiving flag are transient and are not written by writeExternal. After
	 * deserialization, the bundle is reloaded lazily from bundleName and forgiving is false.
	 */
	private transient ResourceBundle bundle = null;
	private transient boolean forgiving = false;

	/**
	 * Constructor that creates an empty shell (can be serialized). Should not be
	 * used by regular code
	 */
	public BundleString() {
	}

	/**
	 * Constructor that assigns a bundle base name and key name. The bundle is
	 * loaded lazily from the base name.
	 * 
	 * @param bundleName
	 *            The simple bundle base name to be used
	 * @param key
	 *            The key in this bundle
	 */
	public BundleString(String bundleName, String key) {
		this.bundleName = bundleName;
		this.key = key;
	}

	/**
	 * Constructor that assigns a bundle and key name, taking the base name
	 * from the given bundle.
	 * 
	 * @param bundle
	 *            The bundle to be used
	 * @param key
	 *            The key in this bundle
	 */
	public BundleString(ResourceBundle bundle, String key) {
		this.bundle = bundle;
		// The given bundle must be an ExtResourceBundle.ForgivingResourceBundle. Any other
		// ResourceBundle throws ClassCastException.
		this.bundleName = ((ExtResourceBundle.ForgivingResourceBundle) bundle).baseName;
		this.key = key;
	}

	/**
	 * Constructor that assigns a bundle and key name, taking the base name
	 * from the given bundle.
	 * 
	 * @param bundle
	 *            The bundle to be used
	 * @param key
	 *            The key in this bundle
	 * @param forgiving
	 *            The retrieval behavior for the String corresponding to the given key
	 */
	public BundleString(ResourceBundle bundle, String key, boolean forgiving) {
		this.bundle = bundle;
		this.bundleName = ((ExtResourceBundle.ForgivingResourceBundle) bundle).baseName;
		this.key = key;
		this.forgiving = forgiving;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Reads the leading int that writeExternal writes as 0. The fields are read in the same
		// order they are written.
		in.readInt();
		bundleName = (String) in.readObject();
		key = (String) in.readObject();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		out.writeObject(bundleName);
		out.writeObject(key);
	}

	/**
	 * Gets the bundle name.
	 * 
	 * @return the bundle name
	 */
	public String getBundleName() {
		return bundleName;
	}

	/**
	 * Gets the bundle.
	 * 
	 * @return the bundle
	 */
	public ResourceBundle getBundle() {
		if (bundle == null)
			bundle = ExtResourceBundle.forBaseName(bundleName);
		return bundle;
	}

	/**
	 * Gets the key.
	 * 
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * get the retrieval option for the String corresponding to the given key
	 * 
	 * @return forgiving retrieval option
	 */
	/** The id of the bundle (its base name) by which help texts are looked up. */
	public String getBundleId() {
		return bundleName;
	}

	/** Without a bundle the key is the text itself. */
	public boolean isLiteral() {
		return bundleName == null;
	}

	public boolean isForgiving() {
		return forgiving;
	}

	/**
	 * Gets the string.
	 * 
	 * @return the string
	 */
	public String toString() {
		// Loads the bundle on first use, including after deserialization. A missing key behaves
		// however that bundle's getString does.
		if (isLiteral())
			return key;
		if (bundle == null)
			bundle = ExtResourceBundle.forBaseName(bundleName);
		return bundle.getString(key);
	}
}
