package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A field whose value is computed by an operator from its sub-fields.
 *
 * @bundle com.selsaza.psnext.fieldengine.OperatorField
 */
public class OperatorField extends Field implements Externalizable
{
    /** The message bundle of this class. */
    public static ResourceBundle bundle3 = ExtResourceBundle.getBundle("fieldengine.OperatorField"); //$NON-NLS-1$
    /** Serial version id. */
    public static final long serialVersionUID = 4589265379506131271L;
	/** The operator. */
	public FieldDataOperator operator;
	/** The fields. */
	public ArrayList<Field> fields;
	/** The cached range kind, -99 until computed. */
	private transient int cachedValidCount = -99;

	/** Instantiates a new operator field.
	 * @see java.io.Externalizable
	 */
	public OperatorField()
	{
		this(null, null);
	}

	/**
	 * Initialize the OperatorField with the given FieldSandbox and FieldDataOperator
	 * @param field FieldSandbox
	 * @param user FieldDataOperator
	 */
    public OperatorField(FieldSandbox field, FieldDataOperator user)
    {
        // Sub-fields hold two slots up front, the usual count for a binary operator.
        super(-1, -1, 0, null);
        operator = user;
        fields = new ArrayList<Field>(2);
    }

	/** Instantiates a new operator field. Copy constructor to operator field
	 *
	 * @param other the other
	 */
	public OperatorField(OperatorField other)
	{
        super(other);
        operator = other.operator;
        // Sub-fields are deep-copied, so editing the copy's tree leaves the source alone; the
        // operator is shared.
        fields = new ArrayList<Field>(other.fields.size());
        for (Field f : other.fields)
        	fields.add(f != null ? f.copy() : null);
	}

	/** Field count.
	 *
	 * @return the int
	 */
	public int fieldCount()
	{
		return fields.size();
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.Field#clone()
	 */
	@Override
	public Object clone()
	{
		return new OperatorField(this);
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.Field#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other)
	{
		if (this == other) return true;

		// this condition will test for type
		if (other instanceof OperatorField && super.equals(other))
		{
			OperatorField of = (OperatorField) other;

			// Assumes both operators are non-null.
			if (!operator.equals(of.operator) || fields.size() != of.fields.size())
				return false;

			Iterator<Field> f1 = fields.iterator();
			Iterator<Field> f2 = of.fields.iterator();

			while (f1.hasNext())
			{
				Field fields1 = f1.next();
				// Both lists have the same size here, so f2 never runs out.
				Field fields2 = f2.next();
				if (fields1 != null)
				{
					if (!fields1.isEqualTo(fields2))
						return false;
				}
				else if (fields2 != null)
					return false;
			}

			return true;
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public Field copy()
	{
		return new OperatorField(this);
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.Field#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out)
	throws IOException
	{
		// Version 1 is written when there are no sub-fields and carries only the op code; version
		// 2 adds the field list.
		int version = fields.size() == 0 ? 1 : 2;
		out.writeInt(version);
		out.writeInt(operator.getOpCode());
		if (version > 1)
			ExpressionField.writeFieldList(out, fields, null);
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.Field#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		// Version 0 also holds the base Field state before the op code, so it must be read first.
		if (version == 0)
			super.readExternal(in);

		operator = FieldDataOperator.getOperator(in.readInt());

		if (version != 1)
		{
			Object obj = in.readObject();
			// A stored ArrayList replaces the list; any other collection is appended to the
			// existing one.
			if (obj instanceof ArrayList<?>)
				fields = (ArrayList<Field>) obj;
			else if (obj instanceof Collection<?>)
				for (Field f : (Collection<Field>) obj)
					fields.add(f);
		}
	}

	/**
	 * Gets the operator.
	 *
	 * @return the operator
	 */
	public FieldDataOperator getOperator()
	{
		return operator;
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.Field#cloneData(com.selsaza.psnext.fieldengine.FieldSandbox, com.selsaza.psnext.fieldengine.FieldDataOperator)
	 */
	@Override
	public FieldData cloneData(FieldSandbox sb, FieldDataOperator myOperator)
	throws Exception
	{
		// Make sure there are enough field arguments
		if (!operator.matchesCode(fields.size()))
			throw new Exception(java.text.MessageFormat.format(bundle3.getString("BadNumArguments"), //$NON-NLS-1$
																   new Object[]{operator.getDisplayName()}));
		FieldData fd;
		try
		{
			fd = operator.validate(sb, fields, myOperator);
            // The validated type is kept as this field's data and later passed to short-circuit
            // evaluation.
            setFieldData(fd);
            return fd;
		}
		catch (FieldOperateException e1)
		{
			// Operator-level errors are reported as a bad argument to this operator.
			throw new Exception(java.text.MessageFormat.format(bundle3.getString("BadOpArgument"), //$NON-NLS-1$
																new Object[]{operator.getDisplayName()}));
		}
	}

	/** {@inheritDoc} */
	@Override
	public FieldData fetchCached(FieldSandbox mySandbox, FieldDataProvider instance, Slot slot, boolean isRollup)
	throws FieldGetDataException
	{
		return getDataOver(mySandbox, instance, slot, null, null, isRollup);
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.Field#getDataOver(com.selsaza.psnext.fieldengine.FieldSandbox, com.selsaza.psnext.fieldengine.FieldDataProvider, com.selsaza.psnext.util.Slot, com.selsaza.psnext.util.ExtIterator, com.selsaza.psnext.fieldengine.FieldDataOperator, boolean)
	 */
	@Override
	public FieldData getDataOver(FieldSandbox mySandbox, FieldDataProvider provider, Slot slot,
			ExtIterator iter, FieldDataOperator chainOperator, boolean isRollup)
	throws FieldGetDataException
	{
		// The parent operator ends any chain, so sub-field evaluation starts without one.
		if (chainOperator == FieldDataOperator.getParentOperator())
			chainOperator = null;	// the parent operator starts no new chain

		FieldData fd;
		// Short-circuit operators also get the validated data, presumably to return a typed result
		// without evaluating every operand.
		if (operator instanceof CanShortCircuit)
			fd = ((CanShortCircuit) operator).executeShortCircuit(mySandbox, fields, provider, slot, iter, chainOperator, isRollup, getFieldData());
		else
			fd = operator.evaluateInSlot(mySandbox, fields, provider, slot, iter, chainOperator, isRollup);
		return fd;
	}

	@Override
	public FieldData fetchData(FieldSandbox fs, FieldDataProvider field, Slot myslot)
	{
        try
		{
			return getDataOver(fs, field, myslot, null, null, false);
		}
		catch (FieldGetDataException e)
		{
			// Evaluation failure is not expected here; it trips a check and the default value is
			// returned.
			Verify.check(false);
			return getDefaultValue(fs, (FieldDataOperator) null);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final String getBaseName()
	{
		return operator.getDisplayName();
	}

	/** {@inheritDoc} */
	@Override
	public final String getLabelName(boolean arabic)
	{
		return operator.getTitle();
	}

	/**
	 * Clear fields.
	 */
	public void clearFields()
	{
		fields.clear();
	}

	/**
	 * add a field to the operator field.
	 *
	 * @param f the field
	 */
	public void addField(Field f)
	{
		fields.add(f);
	}

	/**
	 * get the base field.
	 *
	 * @param index the index
	 * @return the field
	 */
	public Field getField(int index)
	{
		// Returns null for an out-of-range index instead of throwing.
		return (0 <= index && index < fields.size()) ? fields.get(index) : null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean matchesProvider(int prov)
	{
		for (Field f : fields)
			if (f != null && f.matchesProvider(prov))
				return true;

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasOption(int option)
	{
		for (Field f : fields)
			if (f != null && f.hasOption(option))
				return true;
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean matchesId(int providerId, int fieldId)
	{
		for (Field f : fields)
			if (f != null && f.getFieldId() == fieldId && f.getProviderId() == providerId)
				return true;

		return false;
	}

	/**
	 * Traverse the expression tree and collect all identifiable Fields in the expression.
	 *
	 * @param mode the collection mode
	 * @param fieldSet A set to collect Field objects into.
	 */
	@Override
	public void collectFields(int mode, Set<Field> fieldSet)
	{
		for (Field f : fields)
		{
			// For operator 14 in mode -1 the sub-fields are collected once through a rebuilt
			// expression and the loop ends after the first field.
			if (mode == -1 && operator.getOpCode() == 14)
			{
				// collect through an expression rebuilt from all sub-fields
				if (!(f instanceof Global.GlobalReferenceField))
					buildExpression(f.getProviderId()).collectFields(mode, fieldSet);
				break;
			}

			if (f != null)
				f.collectFields(mode, fieldSet);
		}
	}

	/**
	 * @param providerId
	 * @return expression field that joins the sub-fields with operator 14.
	 */
	private ExpressionField buildExpression(int providerId)
	{
		Sandbox sb = Util.getSandbox();
		ExpressionFieldBuilder efb = new ExpressionFieldBuilder(sb, sb.getProviderType(providerId));
		// build a postfix list: field, operator, field, ...
		LinkedNodeList<Object> postfix = new LinkedNodeList<Object>();
		// Operands alternate with operator 14, so fields a, b, c give a, 14, b, 14, c.
		for (Iterator<Field> i = fields.iterator(); i.hasNext();)
		{
			postfix.add(i.next());
			if (i.hasNext())
				postfix.add(efb.operatorNode(14));
		}

		return efb.build(null, null, -99, 0, postfix, FieldDataOperator.getParentOperator());
	}

    /**
     * Resolve from map.
     *
     * @param map the map
     * @return the field
     */
    public Field resolveFromMap(Map<Object, Field> map)
	{
    	// Only operator 14 fields can be replaced whole; every other operator returns null so the
    	// caller recurses.
    	if (operator.getOpCode() == 14)
    	{
    		Field fj = fields.get(0);
    		if (fj instanceof Global.GlobalReferenceField)
    			return this;

			int provId = fj.getProviderId();
    		// The map key is the provider id, "%%", then the rebuilt expression text.
    		if (provId > 0 || Util.getSandbox().getProviderType(provId) != null)
    		{
    	    	ExpressionField ef = buildExpression(provId);
    			return map.get(Integer.toString(ef.getProviderId()) + "%%" + ef.getExpressionText((FieldSandbox) Util.getSandbox())); //$NON-NLS-1$
    		}
    	}

		return null;
	}

	/**
	 * substitute the fields of an operator field with fields in the map.
	 *
	 * @param map the map
	 */
	public void substituteFields(Map<Object, Field> map)
	{
		for (ListIterator<Field> i = fields.listIterator(); i.hasNext();)
		{
			Field field = i.next();
			if (field instanceof OperatorField)
			{
				Field newField = ((OperatorField) field).resolveFromMap(map);
				// A nested operator field is replaced whole when the map has its expression,
				// otherwise its own sub-fields are substituted.
				if (newField != null)
					i.set(newField);
				else
					((OperatorField) field).substituteFields(map);
			}
			else
			{
		        // Assumes no null sub-field, since the map is looked up with the field itself.
		        Field newField = map.get(field);
		        // Identity mappings are skipped so the list is not rewritten needlessly.
		        if (newField != null && newField != field)
		        	i.set(newField);
			}
		}
	}

	/** Substitute nested for all fields in the sub-field list.
	 *
	 * @param map the map
	 */
	public void substituteNested(Map<Object, Field> map)
	{
		// Unlike substituteFields, nested operator fields are never replaced whole, only their
		// leaves.
		for (ListIterator<Field> i = fields.listIterator(); i.hasNext();)
		{
			Field field = i.next();
			if (field instanceof OperatorField)
				((OperatorField) field).substituteNested(map);
			else
			{
		        Field newField = map.get(field);
		        if (newField != null && newField != field)
		        	i.set(newField);
			}
		}
	}

	/**
	 * Collect keys.
	 *
	 * @param desiredKeys the desired keys
	 */
	@Override
	public void collectKeys(Set<Long> desiredKeys)
	{
		for (Field f : fields)
		{
			if (f != null)
				f.collectKeys(desiredKeys);
		}
	}

	/**
	 * Tests to see if this field is synthetic i.e. exists only during evaluation phase.
	 * all of the inputs must be synthetic.
	 *
	 * @return true, if the field is synthetic
	 */
	@Override
	public boolean isSynthetic()
	{
		for (Field f : fields)
			if (f != null && !f.isSynthetic())
				return false;

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasProviderId(int providerId)
	{
		for (Field f : fields)
			if (f != null && f.hasProviderId(providerId))
				return true;

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSameField(Field otherField)
	{
		// tests for field identity using only operator ids.
		if (this.operator != null && otherField instanceof OperatorField)
		{
			OperatorField thatField = (OperatorField) otherField;
			return (thatField.operator != null && thatField.operator.getOpCode() == operator.getOpCode());
		}

		return false;
	}

	/**
	 * Tests to see if this field contains a field equivalent to otherField.
	 *
	 * @param otherField the other field
	 * @param breaker the breaker
	 * @return true, if successful
	 */
	public boolean containsField(Field otherField, HashSet<Field> breaker)
	{
		for (Field f : fields)
		{
			if (f == null)
				continue;

			// A direct match is tried before the recursive checks.
			if (f.equals(otherField))
				return true;

			boolean sameField;

			if (f instanceof ExpressionField)
				sameField = f.isSameField(otherField) || ((ExpressionField) f).dependsOn(otherField, breaker);
			else if (f instanceof OperatorField)
				sameField = f.isSameField(otherField) || ((OperatorField) f).containsField(otherField, breaker);
			else
				sameField = f.isEquivalent(otherField);

			if (sameField)
				return true;
		}

		return false;
	}

	/**
	 * Tests whether this represents an alias for the provided Field. This match is not commutative => A contains B does not imply B contains A.
	 * The behavior is identical to containsField.
	 * @see #containsField(Field, HashSet)
	 * @return true if this is an alias for the provided field
	 */
	@Override
	public boolean isAliasOf(Field otherField)
	{
		return containsField(otherField, null);
	}

	/**
	 * Tests to see if this valueObj is referenced by the expression (nested referencing of another expression counts as a reference).
	 *
	 * @param valueObj the value obj
	 * @param breaker the breaker
	 * @return true, if successful
	 */
	public boolean containsValue(Object valueObj, HashSet<Object> breaker)
	{
		for (Field f : fields)
		{
			if (f == null)
				continue;

			boolean sameField = false;

			if (f instanceof ExpressionField)
				sameField = ((ExpressionField) f).containsValue(valueObj, breaker);
			else if (f instanceof OperatorField)
				sameField = ((OperatorField) f).containsValue(valueObj, breaker);
			else if (f.referencesObject(valueObj))
				return true;

			if (sameField)
				return true;
		}

		return false;
	}

	/**
	 * Tests whether this Field object references the given object.
	 *
	 * @param value the value
	 * @return true, if successful
	 */
	@Override
	public boolean referencesObject(Object value)
	{
		return containsValue(value, new HashSet<Object>());
	}

	/** {@inheritDoc} */
	@Override
	public boolean remapIds(Map idMap, Set remappedProviderIds)
	{
		if (super.remapIds(idMap,remappedProviderIds))
		{
			for (Field f : fields)
				if (f != null)
					f.remapIds(idMap, remappedProviderIds);

			return true;
		}
		else
			return false;
	}

    /** {@inheritDoc} */
    @Override
	public void remapProvider(int oldProviderId, int newProviderId)
    {
		super.remapProvider(oldProviderId, newProviderId);
			// Sub-fields are remapped even when the base field did not change, unlike remapIds.
			for (Field f : fields)
				if (f != null)
					f.remapProvider(oldProviderId, newProviderId);
    }

	/* Operator calls for interface to Loops */

	/**
	 * Gets the reference field.
	 *
	 * @return the reference field
	 */
	public Field getReferenceField()
	{
		// For grouped operators the last sub-field is the reference the loop evaluates.
		if (operator.isGrouped() && fields.size() > 0)
		{
			return fields.get(fields.size()-1);
		}

		return null;
	}

    /**
     * Iterate.
     *
     * @param sandbox the sandbox
     * @param provider the provider
     * @param iter the iter
     * @param slot the slot
     * @return the object
     */
    public Object iterate(FieldSandbox sandbox, FieldDataProvider provider, ExtIterator iter,
								  Slot slot)
	{
		return operator.resolve(sandbox, fields, provider, iter, null, slot);
	}

	/* Operator calls for dependencies */

	/** {@inheritDoc} */
	@Override
	public boolean canRead(FieldSandbox fs, FieldDataProvider provider, Slot slot)
	{
		return operator.anyMatch(fs, fields, provider, slot);
	}

	/** {@inheritDoc} */
	@Override
	public Slot getSlot(FieldSandbox fs, FieldDataProvider provider)
	{
		return operator.mergeSlots(fs, fields, provider);
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.Field#getIterator(com.selsaza.psnext.fieldengine.FieldSandbox, com.selsaza.psnext.fieldengine.FieldDataProvider)
	 */
	@Override
	public ExtIterator getIterator(FieldSandbox fs, FieldDataProvider provider)
	{
		return operator.mergeIterators(fs, fields, provider);
	}
	/**
	 * Gets the cached valid range kind.
	 * <p>
	 * NOTE: THIS METHOD MEANS THAT YOU CANNOT REUSE OPERATORFIELD OBJECTS FOR DIFFERENT PROVIDER TYPES
	 *
	 * @return the cached valid range kind
	 */
	@Override
	public int getRangeKind()
	{
		// Computed once and kept, so a field reused for another provider type keeps a stale range
		// kind.
		if (cachedValidCount == -99)
			cachedValidCount = operator.getCombinedMode(fields);

		return cachedValidCount;
	}

	/** {@inheritDoc} */
	@Override
	public Object resolveSelf(FieldSandbox sb)
	{
		// Reference operators are wrapped so loop callers can use the reference interface; a field
		// already wrapped is returned as is.
		if (operator instanceof ReferenceOperatorInterface && !(this instanceof WithReferenceInterface))
			return new WithReferenceInterface(this);

		return this;
	}

	/**
	 * Resolves and validates the sub-fields, then caches the range kind.
	 *
	 * @param field1 the fields already validated
	 * @return false if the operator is missing or a sub-field cannot be resolved or validated
	 */
	@Override
	public boolean validateWith(FieldSandbox sb, HashSet<Field> field1)
	{
		ListIterator<Field> liField;
		// Without an operator the base range kind is cached and validation fails.
		if (operator == null)
		{
			if (cachedValidCount == -99)
				cachedValidCount = super.getRangeKind();
			return false;
		}
		if (operator.getOperatorCode() >= 0)
		{
			// A grouped operator with no sub-fields is valid and uses the base range kind.
			if (operator.isGrouped() && fields.size() == 0)
			{
	    		cachedValidCount = super.getRangeKind();
	    		return true;
			}
			// Fields already validated are skipped, which also stops endless recursion on cycles.
			if (containsExact(field1))
			    return true;

			// Cleared so the cached range kind is not used mid-validation.
			cachedValidCount = 0;
			for (liField = fields.listIterator(); liField.hasNext();)
			{
				Field fx = liField.next();
				if (fx == null)
					continue;
				Field tempField = (Field) fx.resolveSelf(sb);
				if (tempField == null)
				{
					if (Util.isDebug())
						ExpressionField.log3.debug(getName() + ":: cannot resolve field : [" + fx.getProviderId() + "] " + fx.getName());
					return false;
				}
				boolean success;
				if (tempField != fx)
				{
					// The resolved field takes the original's place in the list, keeping argument
					// order.
					liField.remove();
					liField.add(tempField);
					success = tempField.validateWith(sb, field1);
					if (!success)
					{
						if (Util.isDebug())
							ExpressionField.log3.debug(getName() + ":: cannot validate field: [" + tempField.getProviderId() + "] " + tempField.getName());
						return false;
					}
				}
				else
				{
					success = fx.validateWith(sb, field1);
					if (!success)
					{
						if (Util.isDebug())
							ExpressionField.log3.debug(getName() + ":: cannot validate field: " + fx.getName());
						return false;
					}
				}
			}
	    	// Recorded only after every sub-field validated, so a failure is retried next time.
	    	addExact(field1);
		}
		else
			Verify.check(fields == null || fields.size() == 0, "Items in fieldList for operator, but minValidFieldCount says we shouldn't have any. Operator = " + this); //$NON-NLS-1$

    	// The range kind is computed from the resolved sub-fields.
    	cachedValidCount = operator.getCombinedMode(fields);

		return true;
	}

	/** The Class WithReferenceInterface. */
	public static class WithReferenceInterface extends OperatorField implements ReferenceInterface
	{
	    /** Serial version id. */
	    public static final long serialVersionUID = -725860763128829044L;

		public String referenceName;
		/* (non-Javadoc)
		 * @see com.selsaza.psnext.fieldengine.ReferenceInterface#getCustomName()
		 */
		@Override
		public String getCustomName()
		{
			return referenceName;
		}

		/** {@inheritDoc} */
		@Override
		public void setHint(String name)
		{
			referenceName = name;
		}

		/** Instantiates a new with reference interface. */
		public WithReferenceInterface()
		{
			super();
		}

		/**
		 * Instantiates a new with reference interface.
		 *
		 * @param field the field
		 * @param user the user
		 */
		public WithReferenceInterface(FieldSandbox field, FieldDataOperator user)
		{
			super(field, user);
		}

		/**
		 * Instantiates a new with reference interface.
		 *
		 * @param field the field
		 */
		public WithReferenceInterface(OperatorField field)
		{
			super(field);
		}

		/** {@inheritDoc} */
		@Override
		public boolean isLoop()
		{
			// Only valid for operators implementing ReferenceOperatorInterface, which resolveSelf
			// ensures when wrapping.
			return ((ReferenceOperatorInterface) operator).hasLoop(fields);
		}

		/** {@inheritDoc} */
		@Override
		public Object resolve2(FieldSandbox sb, FieldDataProvider provider, Slot slot)
		{
			return ((ReferenceOperatorInterface) operator).evaluate(fields, sb, provider, slot);
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.fieldengine.ReferenceInterface#getReferenceIterator(com.selsaza.psnext.fieldengine.FieldSandbox)
		 */
		@Override
		public ExtIterator getIterator(FieldSandbox session)
		{
			return ((ReferenceOperatorInterface) operator).getIterator(fields, session);
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.fieldengine.OperatorField#clone()
		 */
		@Override
		public Object clone()
		{
			// Clone and copy keep the subclass so the reference interface survives copying.
			return new WithReferenceInterface(this);
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.fieldengine.OperatorField#copy()
		 */
		@Override
		public Field copy()
		{
			return new WithReferenceInterface(this);
		}
	}
}	// End of OperatorField class
