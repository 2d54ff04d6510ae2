package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.Iterator;
import java.util.List;
import java.util.ArrayList;

public class FieldSandboxUtilities 
{
	/**
	 * finds a field list provider of the given ID
	 *
	 * @param context
	 *            context for field list locations
	 * @param providerId
	 *            field list ID
	 * @return field list from given context
	 */
	public static FieldListProvider findProvider(FieldSandbox context, int providerId) 
	{
		if (context != null) 
		{
			// Ids of zero or more name built-in providers; negative ids name views.
			if (providerId >= 0)
			{
				return context.getFieldListProvider2(providerId);
			}

			// A negative id resolves only when the context is a full Sandbox, otherwise null is
			// returned.
			if (context instanceof Sandbox) 
			{
				// search for global view
				final Sandbox ps = (Sandbox) context;
				return ps.getViewFieldListProvider(providerId);
			}
		}
		return null;
	}

	/**
	 * finds a field list provider with the given name
	 *
	 * @param providers
	 *            context for field list locations
	 * @param name
	 *            field list name
	 * @return field list with given name
	 */
	public static FieldListProvider findProviderByName(final ExtIterator providers, final String name) 
	{
		providers.reset();
		while (providers.hasNext()) 
		{
			final FieldListProvider flp = (FieldListProvider) providers.next();
			if (flp.toString().equalsIgnoreCase(name)) 
			{
				return flp;
			}
		}
		return null;
	}

	/**
	 * describes the given provider
	 *
	 * @param context
	 *            sandbox to look views up in (may be null)
	 * @param flp
	 *            field list ID
	 * @return description of given list location
	 */
	public static String describeProvider(final Sandbox context, final int flp) 
	{
		// Known built-in ids map to a fixed name; non-negative ids past the table give "unknown".
		if (flp >= 0 && flp < FieldListProvider.PROVIDER_NAMES.length)
		{
			return FieldListProvider.PROVIDER_NAMES[flp];
		}
		else if (flp < 0) 
		{
			Sandbox c = context;
			if (c == null) 
			{
				// With no sandbox given, the current one is used to look up the view name.
				c = Util.getCurrentSandbox();
			}
			if (c != null) 
			{
				final ViewFieldListProvider f = c.getViewFieldListProvider(flp);
				if (f != null) 
				{
					return f.toString();
				}
				else 
				{
					return "unknown view " + Integer.toString(flp);
				}
			}
		}
		return "unknown";
	}

	/**
	 * describes a given field list ID
	 *
	 * @param flp
	 *            field list ID
	 * @return description of given list ID
	 */
	public static String describeProviderId(final int flp) 
	{
		return describeProvider((Sandbox) null, flp);
	}

	/**
	 * finds a field in the given list with the given name
	 *
	 * @param flistI
	 *            field list iterator
	 * @param fname
	 *            the field name to look for
	 * @param fNot
	 *            the field to exclude (may be null)
	 * @return first field in list with given name (or null)
	 */

	public static Field findFieldByNameExcept(final ExtIterator flistI, final String fname, final Field fNot) 
	{
		if (fname != null) 
		{
			flistI.reset();
			while (flistI.hasNext()) 
			{
				final Field f = (Field) flistI.next();
				// The names are compared ignoring case; fields with a null name are skipped.
				if (f != fNot && f.getName() != null && f.getName().equalsIgnoreCase(fname)) 
				{
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * finds a field in the given list with the given name
	 *
	 * @param flistI
	 *            field list iterator
	 * @param fname
	 *            the field name to look for
	 * @return first field in list with given name (or null)
	 */

	public static Field findFieldByName(final ExtIterator flistI, final String fname) 
	{
		return findFieldByNameExcept(flistI, fname, null);
	}

	/**
	 * finds a field in the given list with the given name
	 *
	 * @param flp
	 *            field list provider
	 * @param fname
	 *            the field name to look for
	 * @param fNot
	 *            the field to exclude (may be null)
	 * @return first field in list with given name (or null)
	 */
	public static Field findProviderFieldByNameExcept(final FieldListProvider flp, final String fname, final Field fNot) 
	{
		return flp != null ? findFieldByNameExcept(flp.getFieldIterator(), fname, fNot) : null;
	}

	/**
	 * finds a field in the given list with the given name
	 *
	 * @param flp
	 *            field list provider
	 * @param fname
	 *            the field name to look for
	 * @return first field in list with given name (or null)
	 */

	public static Field findProviderFieldByName(final FieldListProvider flp, final String fname) 
	{
		return findProviderFieldByNameExcept(flp, fname, null);
	}

	/**
	 * finds a field in the given list with the given name
	 *
	 * @param context
	 *            context for field list locations
	 * @param fieldListId
	 *            field list ID to look in
	 * @param fname
	 *            the field name to look for
	 * @return first field in list with given name (or null)
	 */
	public static Field findFieldByNameInView(final FieldSandbox context, final int fieldListId, final String fname) 
	{
		return findProviderFieldByNameExcept(findProvider(context, fieldListId), fname, null);
	}

	/**
	 * finds a field in the given list with the given base name
	 *
	 * @param context
	 *            context for field list locations
	 * @param fieldListId
	 *            field list ID to look in
	 * @param fnameId
	 *            the base name to look for
	 * @return first field in list with given base name (or null)
	 */
	public static Field findFieldByExactName(final FieldSandbox context, final int fieldListId, final String fnameId) 
	{
		// Only non-negative provider ids are searched, and the base name must match exactly, case
		// included.
		if (fieldListId >= 0 && fnameId != null) 
		{
			final FieldListProvider fl = findProvider(context, fieldListId);
			if (fl != null) 
			{
				final Iterator i = fl.getFieldIterator();
				while (i.hasNext()) 
				{
					final Field fr = (Field) i.next();
					if (fr.getBaseName().equals(fnameId)) 
					{
						return fr;
					}
				}
			}
		}
		return null;
	}

	/**
	 * finds a field in the given provider with the given field ID
	 *
	 * @param flp
	 *            field list provider
	 * @param fieldId
	 *            the field id to look for
	 * @return field with the given ID (or null)
	 */
	public static Field getFieldById(final FieldListProvider flp, final int fieldId) 
	{
		return flp != null ? flp.getFieldById(fieldId) : null;
	}

	/**
	 * finds a field in the given list with the given list and field
	 * enumerator/ID
	 *
	 * @param context
	 *            context for field list locations
	 * @param fieldListId
	 *            field list ID to look in
	 * @param fieldId
	 *            the field id to look for
	 * @return first field in list with given enumeration/ID (or null)
	 */
	public static Field findField(final FieldListProvider flp, final int fieldId) 
	{
		return getFieldById(flp, fieldId);
	}

	public static Field findField(final ExtIterator flistI, final String fname) 
	{
		return findFieldByName(flistI, fname);
	}

	public static FieldListProvider getFieldListProvider(final FieldSandbox context, final int providerId) 
	{
		return findProvider(context, providerId);
	}

	public static Field findFieldByIds(final FieldSandbox context, final int fieldListId, final int fieldId) 
	{
		return getFieldById(findProvider(context, fieldListId), fieldId);
	}

	public static Field resolveMatchingField(final FieldSandbox sandbox, final Field ref) 
	{
		// A negative field id, or a null ref, returns ref unchanged.
		if (ref != null && ref.getFieldId() >= 0) 
		{
			if (ref.getProviderId() < 0) 
			{
				final FieldListProvider flp = sandbox.getViewFieldListProvider(ref.getProviderId());
				if (flp != null) 
				{
					Field f = flp.getFieldById(ref.getFieldId());
					if (f != null) 
					{
						// A ref with type code -1, no flags and an empty base name matches by id
						// alone.
						if (ref.getTypeCode() == -1 && ref.getFlags() == 0 && ref.getBaseName()
								.length() == 0) 
						{
							return f;
						}
						else if ((f.getFlags() & ref.getFlags() & 0x203f) == 0 || ref.getTypeCode() != f.getTypeCode()) 
						{
							f = null;
						}
					}
					if (f == null) 
					{
						// If the id does not match, the view is searched by base name under the
						// same checks.
						f = flp.lookupField(ref.getBaseName(), null);
						if (f != null) 
						{
							if ((f.getFlags() & ref.getFlags() & 0x203f) == 0 || ref.getTypeCode() != f.getTypeCode()) 
							{
								f = null;
							}
						}
					}
					return f;
				}
				else 
				{
					if (Util.isDebugEnabled()) 
					{
						Field.log.debug("View no longer exists for field " + ref + " [" + ref.getProviderId() + "]/ID=" + ref
								.getFieldId());
					}
				}
				return null;
			}
			Field atAll = null;

			// Clone mode is on unless the id is 100000000 or more and flag 33 is clear; in that
			// case matching is done by compatibility and base name.
			final boolean cloneMode = !(ref.getFieldId() >= 100000000 && !ref.hasFlag(33));

			final FieldListProvider flp = findProvider(sandbox, ref.getProviderId());
			if (flp instanceof DefaultFieldListProvider) 
			{
				final Field f = ((DefaultFieldListProvider) flp).getFieldOf(ref);
				if (f != null) 
				{
					if (ref.getTypeCode() == -1 && ref.getFlags() == 0 && ref.getBaseName().length() == 0) 
					{
						return f;
					}
					else if (ref.getTypeCode() == f.getTypeCode() && (cloneMode == false && ref.getBaseName().length() != 0
							? ref.getBaseName().equals(f.getBaseName())
							: true)) 
					{
						return f;
					}
				}
			}

			if (flp != null) 
			{
				final Iterator i = flp.getFieldIterator();
				while (i.hasNext()) 
				{
					final Field f = (Field) i.next();
					try 
					{
						if ((f.getFlags() & ref.getFlags() & 0x203f) == 0) 
						{
							continue;
						}
						else if (cloneMode)
						{
							// An equal id wins at once; a field with the same type, range kind
							// (-99 means any) and base name is kept as a fallback.
							if (f.getFieldId() == ref.getFieldId())
							{
								return f;
							}
							else if (ref.getTypeCode() == f.getTypeCode() && (ref.getRangeKind() == -99 || ref
									.getRangeKind() == f.getRangeKind()) && ref.getBaseName()
											.equals(f.getBaseName())) 
							{
								// A later candidate overwrites an earlier one, so the last one
								// found is used.
								atAll = f;
							}
						}
						else if (!ref.isCompatibleWith(f))
						{
							continue;
						}
						else if (!ref.getBaseName().equals(f.getBaseName()))
						{
							// A compatible field whose name differs is a fallback only when both
							// id and type code match.
							if (f.getFieldId() == ref.getFieldId() && ref.getTypeCode() == f.getTypeCode()) 
							{
								atAll = f;
							}
						}
						else 
						{
							return f; // this is the one !!
						}
					}
					catch (final Throwable e) 
					{
						// A failure on one field is reported and the search goes on with the next.
						Verify.reportException(e);
					}
				}
			}
			if (atAll != null) 
			{
				Field.log.debug("****getMatchingField: Using fallback:" + atAll + " /ID: " + Integer.toString(atAll
						.getFieldId()) + " / was looking for : " + ref + " /ID: [" + Integer.toString(ref.getProviderId()) + "] " + Integer
								.toString(ref.getFieldId()));
			}
			else
			{
				Field.log.warn("****get MatchingField: Did not find field: " + ref + " /ID: [" + Integer.toString(ref
						.getProviderId()) + "] " + Integer.toString(ref.getFieldId()));
			}

			// May be null; a warning has already been logged.
			return atAll;
		}
		else 
		{
			return ref;
		}
	}

	public static boolean containsField(final FieldListProvider fieldListProvider, final Field field) 
	{
		final ExtIterator fields = fieldListProvider.getFieldIterator();
		fields.reset();
		while (fields.hasNext()) 
		{
			// This tests identity, not equals().
			if (field == fields.next()) 
			{
				return true;
			}
		}
		return false;
	}

	public static Unit findUnit(final FieldSandbox context, final long unitId) 
	{
		final ExtIterator i = context.getUnitGroupIterator();
		i.reset();
		while (i.hasNext()) 
		{
			final UnitGroup group = (UnitGroup) i.next();
			// The first group holding the id wins, and null means no group has it.
			final Unit unit = group.getUnitById(unitId);
			if (unit != null)
			{
				return unit;
			}
		}
		return null;
	}

	/**
	 * Triggers a validation on all fields of the given provider and sandbox.
	 *
	 * @param sandbox
	 * @param itemFieldProvider
	 */
	public static void validateFields(final FieldSandbox sandbox, final FieldDataProvider itemFieldProvider) 
	{
		validateFieldsIn(sandbox, itemFieldProvider, itemFieldProvider.getFieldListProvider(sandbox)
				.getFieldIterator());
	}

	/**
	 * Triggers a validation on specified fields of the given provider and sandbox.
	 *
	 * @param sandbox
	 * @param itemFieldProvider
	 * @param fields
	 */
	public static void validateFieldsIn(final FieldSandbox sandbox, final FieldDataProvider itemFieldProvider, final ExtIterator fields) 
	{
		// Dialogs stay off for the whole loop; the finally block turns them back on even when a
		// call throws.
		MessageDialog.suppressDialogs();
		// Every field is allowed to be written, so only isWritable limits the stores.
		final AllowWriteProvider allowWriteProvider = new AllowWriteProvider() 
		{
			@Override
			public boolean allowWrite(Field field) 
			{
				return true;
			}
		};
		try 
		{
			fields.reset();
			while (fields.hasNext()) 
			{
				final Field f = (Field) fields.next();
				// Each computed value is stored back, so derived fields are refreshed.
				final FieldData data = f.computeData(sandbox);
				if (data != null) 
				{
					if (f.getTypeCode() == data.getTypeCode()) 
					{
						if (f.isWritable(sandbox, itemFieldProvider, null, allowWriteProvider)) 
						{
							try 
							{
								f.storeData(sandbox, itemFieldProvider, data, null, allowWriteProvider);
							}
							catch (FieldPutDataException e) 
							{
							}
						}
					}
					else 
					{
						// A computed value whose type code differs from its field's is treated as
						// a broken invariant.
						Verify.assertTrue(false);
					}
				}
			}
		}
		finally 
		{
			MessageDialog.resumeDialogs();
		}
	}

	/**
	 * getExposedFields method returns exposed fields of the specified
	 * field list provider
	 *
	 * @param id field list ID
	 * @return List that contains exposed fields
	 */
	public static List getExposedFields(final Sandbox sandbox, final int id) 
	{
		final List<Project.ExposedFieldSurrogate> result = new LinkedNodeList<Project.ExposedFieldSurrogate>();
		// The id must resolve to a provider; a null here throws NullPointerException.
		for (final Iterator iter = findProvider(sandbox, id).getFieldIterator(); iter.hasNext();) 
		{
			final Object obj = iter.next();
			if (!(obj instanceof DefaultField)) 
			{
				continue;
			}
			final DefaultField defaultField = (DefaultField) obj;
			if (defaultField.getExposedColumn() != null) 
			{
				final Project.ExposedFieldSurrogate efs = new Project.ExposedFieldSurrogate(defaultField);
				result.add(efs);
			}
		}
		return result;
	}

	/**
	 * Gives a newly created object the default values of the fields of its kind that have a
	 * default value provider.
	 */
	public static void applyDefaultValues(final Sandbox sandbox, final FieldDataProvider fdp)
	{
		final FieldListProvider flp = findProvider(sandbox, fdp.getFieldDataProviderId());
		if (flp == null)
			return;
		final List fields = new ArrayList();
		for (final Iterator iter = flp.getFieldIterator(); iter.hasNext();)
		{
			final Object obj = iter.next();
			if (obj instanceof DefaultField && ((DefaultField) obj).getDefaultProvider() != null)
				fields.add(obj);
		}
		applyDefaultValues(sandbox, fdp, fields);
	}

	/**
	 * Stores in the object the default value each of the fields' default value providers gives
	 * for it; a field without a provider or a provider without a value leaves the object as it is.
	 */
	public static void applyDefaultValues(final Sandbox sandbox, final FieldDataProvider fdp, final List fields)
	{
		for (final Iterator iter = fields.iterator(); iter.hasNext();)
		{
			final Object obj = iter.next();
			if (!(obj instanceof DefaultField))
				continue;
			final DefaultField field = (DefaultField) obj;
			final DefaultValueProvider provider = field.getDefaultProvider();
			if (provider == null)
				continue;
			final FieldData value = provider.getValueFor(sandbox, fdp);
			if (value == null)
				continue;
			try
			{
				field.storeData(sandbox, fdp, value, null, null);
			}
			catch (final FieldPutDataException e)
			{
				Field.log.warn("default value of " + field.getName() + " not applied: " + e.getMessage());
			}
		}
	}
}
