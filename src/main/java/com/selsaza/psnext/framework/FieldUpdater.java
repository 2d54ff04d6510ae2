/*
 * Copies a value from a source field on one data provider into a target field on another, and
 * reports which fields an updater refers to. A caller builds a Context holding the source and
 * target providers, an optional iterator and operator, then calls update. update checks the
 * context with isValid and checks that the target is writable, then hands each slot to the
 * context's copyField. Targets of range kind 1 or 2 are copied one slot at a time over the source
 * field's iterator. That iterator may be clipped to a given slot and to one period of a time
 * scale, while other targets are copied once. Snapshot classes read and store values through a
 * provider's UserDataBlock.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TimePeriodExtIterator;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoObjectEdit;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;

/**
 * {@link com.selsaza.psnext.fieldengine.Field} updater.  Handles
 * updating of a field on a {@link com.selsaza.psnext.fieldengine.FieldDataProvider}
 * from another field on another FieldDataProvider.
 * 
 */
public class FieldUpdater implements Externalizable, UndoObjectEdit.ObjectChanger, ItemReferencer
{
	public static final long serialVersionUID = -6631135833938374020L;

	/**
	 * Field written by update; resolve replaces it with the instance the sandbox resolves it to.
	 */
	public Field targetField;
	public Field sourceField;
	/**
	 * Serialized by its code, but update never reads it: copies use the context's operator
	 * instead.
	 */
	public FieldDataOperator operator;
	
	/**
	 * Public no-argument constructor required by Externalizable, so readExternal can fill the
	 * fields afterwards.
	 */
	public FieldUpdater()
	{
		targetField = null;
		sourceField = null;
		operator = null;
	}
	
	/**
	 * The target field and operator are the same objects as in src, so changes made to those
	 * objects show in both updaters.
	 */
	public FieldUpdater(FieldUpdater src)
	{
		targetField = src.targetField;
		// Source fields with a negative id are cloned, the others are shared
		sourceField = (src.sourceField == null || src.sourceField.getFieldId() >= 0) ? src.sourceField : (Field)src.sourceField.clone();
		operator = src.operator;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException 
	{  
		// The format version is written first; readExternal reads and ignores it, so the order
		// int, target, source, operator code must match there.
		out.writeInt(0);
		out.writeObject(targetField);
		out.writeObject(sourceField);
		// -1 means no operator; on reading -1, readExternal leaves operator at its default null.
		if (operator != null)
			out.writeInt(operator.getCode());
		else
			out.writeInt(-1);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		in.readInt(); // version
		targetField = (Field)in.readObject();
		sourceField = (Field)in.readObject();
		int code = in.readInt();
		if (code != -1)
			operator = FieldDataOperator.fromCode(code);
	}

	// Resolve field, return true if OK
	public boolean resolve(FieldSandbox sb, HashSet dropped)
	{
		// The target and any non-negative-id source are swapped for their resolved instances,
		// while a negative-id source is validated in place. A failed validation fails only when
		// the sandbox's unresolvable mode is DROP, and then the source is cleared. Even after
		// resolving, the result is false unless both fields and their field data exist and the
		// target data accepts the source data as an operand.
		boolean ok = true;
		if (targetField != null)
			targetField = (Field)targetField.resolveSelf(sb);
		if (sourceField != null)
		{
			if (sourceField.getFieldId() < 0)
				ok = sourceField.validateWith(sb, dropped) || sb.getUnresolvableMode() != UnresolvableMode.DROP;
			else
				sourceField = (Field)sourceField.resolveSelf(sb);
			if (!ok)
				sourceField = null;
		}
		// Example: a negative-id source that fails validation under DROP gives ok false and this
		// check is skipped; under another mode ok stays true, but a null source data still makes
		// it false here.
		if (ok && (targetField == null || sourceField == null ||
				targetField.getFieldData() == null || sourceField.getFieldData() == null ||
				!targetField.getFieldData().acceptsOperand(sourceField.getFieldData())))
			ok = false;
		return (ok);
	}
	
	/**
	 * Finds the owning project from an assignment through its task, from a task directly, or from
	 * the provider itself; any other provider, including null, marks nothing.
	 */
	public static void markProjectChanged(FieldDataProvider provider)
	{
		Project proj = null;
		if (provider instanceof Assignment)
			proj = ((Assignment)provider).getTask().getProject();
		else if (provider instanceof Task)
			proj = ((Task)provider).getProject();
		else if (provider instanceof Project)
			proj = (Project)provider;
		if (proj != null)
			proj.markChanged();
	}
	
	public boolean update(FieldSandbox sb, Context ctx, Slot slot)
	{
		boolean changed = false;
		// Unless the context accepts this updater for the slot and the target is writable on the
		// provider the context picks for it, nothing is copied and false is returned.
		if (ctx.isValid(sb, this, slot) && targetField.isWritable(sb, ctx.getTargetProvider(targetField), slot, ctx.fieldContext))
		{
			ExtIterator iter = null;
			// Targets with range kind 2 or 1 are copied slot by slot over the source's iterator
			if (targetField.getRangeKind() == 2 || targetField.getRangeKind() == 1)
			{
				// The context's iterator and operator shape the source iterator; a null result
				// falls through to the single copy at the end.
				iter = sourceField.computeIterator(sb, ctx.sourceProvider, ctx.iterator, ctx.operator);
				if (iter != null)
				{	
					// clear the existing target values over the whole range first
					if (ctx.clearDistrTrgField())
					{
						try
						{
							// Putting the current data over slot 0 to Long.MAX_VALUE covers the
							// whole range, and changed is set before any slot is copied.
							targetField.putCurrentData(sb, ctx.getTargetProvider(targetField), new Slot(0L, Long.MAX_VALUE), ctx.fieldContext);
							changed = true;
						}
						catch (FieldPutDataException e) 
						{
							// the target keeps its values
						}
					}
					
					// With a slot given, only the parts of the source slots that meet it are
					// visited; a null slot keeps the full source range.
					if (slot != null)
						iter = new SlotIntersectionIterator(new ExtIterator[] { iter, new OneObjectExtIterator(slot)});
					// Need to clip the iterator to the first summary period
					if (sourceField.getRangeKind() == 1 && ctx.getTimeScale() != null)
					{
						TimeScale sc = ctx.getTimeScale();
						// The reset is needed before reading the first slot, whose start anchors
						// the time-period iterator.
						iter.reset();
						if (iter.hasNext())
						{
							Slot s = (Slot)iter.next();
							iter = new SlotIntersectionIterator(new ExtIterator[] { iter, new TimePeriodExtIterator(sc, sb.getTimeZone(), s.getStart())});
						}
					}
					// Reset again, since the first slot was already read above.
					iter.reset();
					while (iter.hasNext())
					{
						Slot s = (Slot)iter.next();
						// One successful slot is enough for a true result; slots whose copy fails
						// are skipped silently.
						if (ctx.copyField(sb, sourceField, targetField, s))
							changed = true;
					}
				}
			}
			// Without an iterator the value is copied for the given slot
			if (iter == null && ctx.copyField(sb, sourceField, targetField, slot))
				changed = true;
		}
		return (changed);
	}

	/**
	 * Only Field items are checked; any other object, including null, gives false.
	 */
	public boolean referencesItem(Object item)
	{
		if (item instanceof Field)
			return (referencesField((Field)item));
		return (false);
	}
	
	/**
	 * Matches by isEquivalent rather than identity, source field first, then target field.
	 */
	public boolean referencesField(Field field)
	{
		if (sourceField != null && sourceField.isEquivalent(field))
			return (true);
		if (targetField != null && targetField.isEquivalent(field))
			return (true);
		return (false);
	}
	
	/**
	 * True when either field matches the given provider id through matchesProvider.
	 */
	public boolean referencesFieldId(int fieldId)
	{
		if (sourceField != null && sourceField.matchesProvider(fieldId))
			return (true);
		if (targetField != null && targetField.matchesProvider(fieldId))
			return (true);
		return (false);
	}

	public String toString()
	{
		// Shows the source name, else the target name, else an empty string when both fields are
		// null.
		return ((sourceField != null) ? sourceField.getName() : ((targetField != null) ? targetField.getName() : ""));
	}		
	
	/**
	 * Reads from sourceProvider and writes to targetProvider with no iterator or operator; the
	 * slot parameter is not stored.
	 */
	public static class SimpleContext extends Context
	{
		public SimpleContext(FieldDataProvider sourceProvider, FieldDataProvider targetProvider, Slot slot)
		{
			iterator = null;
			operator = null;
			this.sourceProvider = sourceProvider;
			this.targetProvider = targetProvider;
		}
		
		/**
		 * Accepts only an updater whose source belongs to this source provider and whose target
		 * has provider id 0; the slot is not checked.
		 */
		public boolean isValid(FieldSandbox sb, FieldUpdater updater, Slot slot)
		{
			return (updater.sourceField.getProviderId() == sourceProvider.getFieldDataProviderId() &&
					updater.targetField.getProviderId() == 0);
		}
	}

	public static class SimpleDistrContext extends SimpleContext
	{
		/**
		 * When non-null, update clips the copy of a range-kind-1 source to the period that holds
		 * its first slot.
		 */
		public TimeScale timeScale;
		
		public SimpleDistrContext(FieldDataProvider sourceProvider, FieldDataProvider targetProvider, Slot slot, TimeScale ts)
		{
			super(sourceProvider, targetProvider, slot);
			timeScale = ts;
		}

		public TimeScale getTimeScale()
		{
			return (timeScale);
		}
	}
	
	/**
	 * Holds the providers, iterator, operator and field context used by one update call;
	 * subclasses decide which updaters apply and may pick providers per field.
	 */
	public static abstract class Context
	{
		public FieldDataProvider sourceProvider = null;
		public ExtIterator iterator = null;
		public FieldDataOperator operator = null;
		public FieldDataProvider targetProvider = null;
		public FieldContext fieldContext = null;

		public void setIterator(ExtIterator iter)
		{
			iterator = iter;
		}
		
		public abstract boolean isValid(FieldSandbox sb, FieldUpdater updater, Slot slot);

		/**
		 * Reads the source value through the context's iterator and operator, coerces it to the
		 * target's data type and stores it on the provider chosen for the target, then marks that
		 * provider's project changed. It returns false when coercion gives null or when the read
		 * or the store throws.
		 */
		public boolean copyField(FieldSandbox sb, Field sourceField, Field targetField, Slot s)
		{
			try
			{
				FieldData fdata = sourceField.getDataForced(sb, getSourceProvider(sourceField), s,
						iterator, operator).coerceTo(sb, targetField.getFieldData(), false);
				if (fdata != null)
				{
					FieldDataProvider targetProvider = getTargetProvider(targetField);
					targetField.storeData(sb, targetProvider, fdata, s, fieldContext );
					markProjectChanged(targetProvider);
					return (true);
				}
				return (false);
			}
			catch (FieldGetDataException e)
			{
				return (false);
			}
			catch (FieldPutDataException e)
			{
				return (false);
			}
		}

		/**
		 * Null means update does no period clipping.
		 */
		public TimeScale getTimeScale()
		{
			return (null);
		}
		
		/**
		 * Return true to clear the existing target values over the whole range
		 * before copying values slot by slot
		 */
		public boolean clearDistrTrgField()
		{
			return false;
		}

		/*
		 * Returns the provider the given source field is read from.
		 */
		public FieldDataProvider getSourceProvider(Field field)
		{
			return (sourceProvider);
		}
		
		/*
		 * Returns the provider the given target field is written to.
		 */
		public FieldDataProvider getTargetProvider(Field field)
		{
			return (targetProvider);
		}
	}
	
	/**
	 * Uses one provider for both source and target, with fields of provider id 0 sent to the
	 * sandbox's global provider.
	 */
	public static class FieldUpdaterContext extends Context
	{
		public FieldUpdaterContext(FieldDataProvider provider)
		{
			sourceProvider = provider;
			targetProvider = provider;
		}
		
		public boolean isValid(FieldSandbox sb, FieldUpdater updater, Slot slot)
		{
			// Each field must belong to this provider or have provider id 0.
			return ((updater.sourceField.getProviderId() == sourceProvider.getFieldDataProviderId() ||
					 updater.sourceField.getProviderId() == 0) &&
					(updater.targetField.getProviderId() == targetProvider.getFieldDataProviderId() ||
					 updater.targetField.getProviderId() == 0));
		}
		
		/**
		 * Fields with provider id 0 are read from the global provider
		 */
		public FieldDataProvider getSourceProvider(Field field)
		{
			// The global provider comes from Util.getCurrentSandbox, not from a passed sandbox, so
			// that current sandbox must be set when this runs.
			if(field.getProviderId() == 0)
				return(Util.getCurrentSandbox().getGlobalProvider());
			return super.getSourceProvider(field);
		}
		/**
		 * Fields with provider id 0 are written to the global provider
		 */
		public FieldDataProvider getTargetProvider(Field field)
		{
			if(field.getProviderId() == 0)
				return(Util.getCurrentSandbox().getGlobalProvider());
			return super.getTargetProvider(field);
		}
	}
	
	/**
	 * Provides the contexts used to copy fields from a source provider
	 * to a target provider.
	 *
	 */
	public static interface FieldUpdateContextProvider
	{
		/**
		 * Returns the context used to copy fields between the given providers.
		 *
		 * @param sourceProvider provider the data is read from
		 * @param targetProvider provider the data is written to
		 * @param slot Slot for storing data in the target 
		 * @return context describing the method of access to data
		 */
		public FieldUpdater.Context createContext(FieldDataProvider sourceProvider, FieldDataProvider targetProvider, Slot slot);
	}

	/**
	 * Copies into the target a value read from sourceProvider through a snapshot field built with
	 * index; unlike the base copy it does not mark any project changed.
	 */
	public static class SnapshotContext extends SimpleContext
	{
		public int index;
		
		public SnapshotContext(FieldDataProvider sourceProvider, FieldDataProvider targetProvider, Slot slot, int index)
		{
			super(sourceProvider, targetProvider, slot);
			this.index = index;
		}
		
		public boolean isValid(FieldSandbox sb, FieldUpdater updater, Slot slot)
		{
			// Only the target's provider is checked, because copyField here never reads the
			// updater's source field.
			return (updater.targetField.getProviderId() == targetProvider.getFieldDataProviderId());
		}

		public boolean copyField(FieldSandbox sb, Field sourceField, Field targetField, Slot s)
		{
			try
			{
				// The snapshot field is built from index and the target's id, flags, data type,
				// range kind, base name and field data.
				SnapshotField sf = new SnapshotField(index, targetField);
				FieldData fdata = sf.getDataForced(sb, super.sourceProvider, s,
						iterator, operator).coerceTo(sb, targetField.getFieldData(), false);
				if (fdata != null)
				{
					// Stores on the targetProvider member given at construction, not through
					// getTargetProvider.
					targetField.storeData(sb, targetProvider, fdata, s, fieldContext );
					return (true);
				}
				return (false);
			}
			catch (FieldGetDataException e)
			{
				return (false);
			}
			catch (FieldPutDataException e)
			{
				return (false);
			}
		}
	}
	
	/**
	 * A standalone provider whose only state is a UserDataBlock. Its provider and internal ids are
	 * both -1, it offers no field list or summary iterator, and it reports itself as not undoable;
	 * only the data block is serialized.
	 */
	public static class SnapshotFDP implements FieldDataProvider, Externalizable
	{
		public UserDataBlock dataBlock = new UserDataBlock();
		
		public int getFieldDataProviderId() { return (-1); } 

		public UserDataBlock getUserDataBlock() { return (dataBlock); }

		public FieldListProvider getFieldListProvider(FieldSandbox sb) { return (null); }

		public ExtIterator getSummaryIterator() { return (null); }
		
		public long getInternalId() { return (-1); }
		
		public boolean isUndoable() { return false; }

		public void writeExternal(ObjectOutput out) throws IOException 
		{  
			out.writeObject(dataBlock);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			dataBlock = (UserDataBlock)in.readObject();
		}
	}
	
	/**
	 * Reads and writes its values in the UserDataBlock of whatever provider it is given.
	 */
	public static class SnapshotField extends DummyField.WithName
	{
		public SnapshotField(int id, Field src)
		{
			super(id, src.getFieldId(), src.getFlags(), src.getDataType(), src.getRangeKind(), src.getBaseName());
			if (src.getProviderId() != 0)
				new UnsupportedOperationException("Snapshots are only for setting global fields");
			setFieldData(src.getFieldData());
		}

		public UserDataBlock getDataBlock(FieldDataProvider provider)
		{
			return (provider != null ? provider.getUserDataBlock() : null);
		}
		
		/**
		 * Returns null when the provider or its data block is null.
		 */
		public FieldData fetchData(FieldSandbox sb, FieldDataProvider provider, Slot slot)
		{
			FieldData fd = null;
			if (provider != null)
			{
				UserDataBlock dataBlock = getDataBlock(provider);
				if (dataBlock != null)
					fd = dataBlock.getFieldData(sb, this, slot);
			}
			return (fd);
		}
		
		public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData fd, Slot slot, FieldContext fieldContext) throws FieldPutDataException
		{
			UserDataBlock dataBlock = getDataBlock(provider);
			// A false from putFieldData becomes FieldPutDataException, while a provider without a
			// data block stores nothing and does not throw.
			if (dataBlock != null && !dataBlock.putFieldData(sb, this, provider, fd, slot))
				throw new FieldPutDataException();
		}
	}
	
	/* UndoObjectEdit.ObjectChanger: the changed object is the source field */
	public Object get(int index) { return sourceField; }

	/**
	 * Together with get, lets an UndoObjectEdit read and put back sourceField; index is ignored.
	 */
	public void set(int index, Object value) { sourceField = (Field)value; }
	
	public void setSourceField(Field newSource)
	{
		// Assigning the same reference does nothing and records no edit. The edit is built before
		// the assignment, while get still returns the old source, and only while the active undo
		// manager has a sequence open.
		if (newSource != sourceField)
		{
			if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive())
				ExtUndoManager.getActiveManager().addEdit(new UndoObjectEdit(this, "Field Updater source edit"));
			sourceField = newSource;
		}
	}    
}
