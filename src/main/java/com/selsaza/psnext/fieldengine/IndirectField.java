package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.ResourceBundle;

/**
 * IndirectField delegates its functionality to another field, called
 * the <i>base field</i>.  A provider of the IndirectField is mapped to a
 * provider of the base field, which is then read from or written to.
 * <p>
 * If there is no mapping for a provider, reading returns the reset default
 * data and the match tests return false.
 *
 */
public abstract class IndirectField extends DefaultField {
	private static final long serialVersionUID = -3700242030989417139L;

	/**
	 * Base field for storage and retrieval.
	 */
	public Field baseField;

	/**
	 * Default constructor for serialization.
	 */
	public IndirectField() { }


	public IndirectField(
			final int projectId,
			final int fieldCode,
			final int displayHint,
			final ResourceBundle bundle,
			final String resourceTag,
			final Field baseField,
			final FieldDataOperator operator) {
		super(projectId,fieldCode, displayHint, bundle, resourceTag,
				baseField.getDataCopy(),operator);
		this.baseField = baseField;
	}

	public IndirectField(
			final int projectId,
			final int fieldCode,
			final int displayHint,
			final ResourceBundle bundle,
			final String resourceTag,
			final XMLFieldItem item,
			final Field baseField,
			final FieldDataOperator operator) {
		super(projectId,fieldCode, displayHint, bundle, resourceTag,
				item,baseField.getDataCopy(),operator);
		this.baseField = baseField;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// A leading int is written before the superclass state so the stream layout matches what
		// readExternal expects.
		out.writeInt(0);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in)
		throws IOException, ClassNotFoundException {
		// The leading int is read and discarded; it must stay to keep the stream aligned.
		in.readInt();
		super.readExternal(in);
	}

	/**
	 * @param from - a FieldDataProvider on the IndirectField
	 * @return the FieldDataProvider for the base field, or null if none.
	 */
	abstract public FieldDataProvider mapProvider(final FieldDataProvider from);

	/** Recover a FieldDataProvider for the indirect field out of a base field
	 *  FDP and a known indirect field provider.
	 *
	 * @param indirectFDP
	 * @param baseFDP
	 * @return the FieldDataProvider for the indirect field.
	 */
	abstract public FieldDataProvider combineProvider(final FieldDataProvider indirectFDP,
		final FieldDataProvider baseFDP) throws FieldPutDataException;

	/**
	 * Iterates the base field providers for a provider of the IndirectField.
	 *
	 * @param sandbox The sandbox context of the request
	 * @param data The provider on the IndirectField.
	 * @return An iterator.
	 */
	abstract public ExtIterator iterate(final FieldSandbox sandbox, final FieldDataProvider data);


	@Override
	public boolean hasProviderId(final int id) {
		// Provider ids of the base field count as this field's own.
		return super.hasProviderId(id) ||
			(baseField!=null && baseField.hasProviderId(id));
	}

	/**
	 * Tests whether a field is an alias for this field.
	 */
	@Override
	public boolean isAliasOf(final Field f) {
		return baseField != null &&
			(baseField==f || baseField.isEquivalent(f));
	}

	/**
	 * Gets the data stored in the base field for the mapped provider.
	 * @param sandbox
	 * @param than
	 * @return the data stored in this field.
	 */
	@Override
	public FieldData fetchCached(final FieldSandbox sandbox,
			final FieldDataProvider than, final Slot onlySlot, final boolean checkAccess) throws FieldGetDataException {

		if (checkAccess)
			checkPermission(sandbox, (Object) than);
		// figure out if it is a behavior on one of ours.
		FieldDataProvider fdp = mapProvider(than);
		// With no mapping, a copy of this field's data with its state reset is returned instead of
		// reading the base field.
		if (fdp != null) {
			// fdp maps in a provider for which we can get their data.
			return baseField.fetchCached(sandbox, fdp, onlySlot, checkAccess);
		}
		// reset the field data's information
		FieldData out = getDataCopy();
		out.resetState();
		return out;
	}

	@Override
	public FieldData fetchData(final FieldSandbox sandbox, final FieldDataProvider than, final Slot onlySlot) {
		try {
			return fetchCached(sandbox,than, onlySlot, false);
		} catch(FieldGetDataException fge) {
			// Access is not checked on this path, so the exception is not expected.
			Verify.check(false); // SHOULD NEVER OCCUR
			return getDefaultValue(sandbox, (FieldDataOperator) null);
		}
	}

	/**
	 * Stores the field data through the base field, returning the provider
	 * combined from the given provider and the base field's result.
	 *
	 * @param sandbox
	 * @param than - the provider of the IndirectField to store in.
	 * @param fd - the data to store
	 * @param onlySlot - not used here
	 * @param checkAccess - not used here
	 * @return the combined FieldDataProvider.
	 */
	@Override
	public FieldDataProvider storeAndReturn(final FieldSandbox sandbox,
			final FieldDataProvider than, final FieldData fd, final Slot onlySlot,
			final boolean checkAccess) throws FieldPutDataException {

		// Data is stored under every base-field provider that iterate yields for this provider,
		// then combined back into a provider of this field.
		FieldDataProvider parentFDP = baseField.storeAll(
			sandbox, fd, iterate(sandbox, than));

		return combineProvider(than, parentFDP);
	}

	/**
	 * Sets the field data by storing it through the base field.
	 *
	 * @param sandbox
	 * @param fdp
	 * @param fd
	 * @param onlySlot
	 */
	@Override
	public void storeData(final FieldSandbox sandbox,
		final FieldDataProvider fdp,
		final FieldData fd,
		final Slot onlySlot,
		final FieldContext cachedContext)
		throws FieldPutDataException
	{
		// checkAccess is passed as true, though storeAndReturn does not use it.
		storeAndReturn(sandbox, fdp, fd, onlySlot, true);
	}

	/**
	 * Returns the field whose data is aliased
	 * @return the baseField
	 */
	/**
	 * Brings this field in line with its resolved base field after its data was reset from it:
	 * the base field's format is taken over when this field has none, and the data is refreshed.
	 */
	protected void refresh(final FieldSandbox sandbox) {
		if (getFormat() == null && baseField.getFormat() != null)
			setFormat(baseField.getFormatCopy());
		if (getFieldData() != null)
			getFieldData().refresh();
	}

	public Field getBaseField() {
		return baseField;
	}

	@Override
	public boolean validateWith(final FieldSandbox sandbox, final HashSet deps) {
		// When containsExact returns true, validation reports success without resolving the base
		// field again.
		if (containsExact(deps))
			return true;
		// The base field is replaced by its resolved form before validation, and it must validate
		// before this field's data is reset from it.
		baseField = (Field)baseField.resolveSelf(sandbox);
		if (baseField==null || !baseField.validateWith(sandbox,deps))
			return false;

		// reset the field data to its default value.
		this.setFieldData(baseField.getDataCopy());
		refresh(sandbox);
		addExact(deps);

		return true;
	}

	@Override
	public boolean hasAnyMatch(final FieldSandbox sandbox, final FieldDataProvider fdp,
		final Slot onlySlot, final ExtIterator restrict, final FieldDataOperator op) {

		//figure out if it is a behavior on one of ours.
		FieldDataProvider fdpm = null;
		// A provider is mapped only when no restricting iterator is given; otherwise providers are
		// mapped one by one while iterating.
		if (restrict==null) {
			fdpm = mapProvider(fdp);
		}

		if (fdpm==null && restrict==null) {
			return false;
		} else {

			// When an iterator is given, its providers are mapped
			// to base field providers while iterating.
			IndirectExtIterator iei = null;
			if (restrict != null) {
				iei = new IndirectExtIterator(restrict) {
					@Override
					public Object map(final Object o) {
						FieldDataProvider fdp = null;
						// Range-limited entries are unwrapped to their provider before mapping;
						// other objects map from null.
						if (o instanceof Field.RangeLimitedFDP) {
							fdp = ((Field.RangeLimitedFDP)o).getProvider();
						} else if (o instanceof FieldDataProvider) {
							fdp = (FieldDataProvider)o;
						}
						return IndirectField.this.mapProvider(fdp);
					}
				};
			}

			return baseField.hasAnyMatch(sandbox, fdpm, onlySlot, iei, op);
		}
	}

    @Override
	public boolean canRead(final FieldSandbox sandbox, final FieldDataProvider than, final Slot onlySlot) {
		FieldDataProvider fdp = mapProvider(than);
		// An unmapped provider is never readable.
		return fdp != null ? baseField.canRead(sandbox,fdp,onlySlot) : false;
	}
}
