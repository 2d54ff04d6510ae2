/*
 * Tests whether the nodes given by one field lie in the outline subtree of the nodes given by
 * another. evaluateArguments passes both fields to evaluateDescendant. That method first turns the
 * parent field's value into one outline entry or an iterator of candidate nodes, then checks the
 * child nodes against it through containsAnyNode and isSelfOrAncestor. A node counts as its own
 * descendant, because the ancestor walk starts at the node itself.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class IsDescendantOf extends FieldDataOperator
{
	public IsDescendantOf(int _typecode)
	{
		super(_typecode);
		loadResources(messages, "isDescendantOf");  //$NON-NLS-1$
	}
	
	@Override
	public String getDisplayName()
	{
		return messages.getString("isDescendantOf");  //$NON-NLS-1$
	}
	@Override
	public String getTitle() {
		return "IsDescendantOf"; //$NON-NLS-1$
	}

	@Override
	public int getOperatorCode()
	{
		return 2;
	}
	
	@Override
	public boolean isLazy()
	{
		return true;
	}
	
    @Override
	public FieldData validate(FieldSandbox _sandbox, ArrayList _params, FieldDataOperator _theOperator) throws Exception
    {
    	return checkDescendant((Field) _params.get(0), (Field) _params.get(0));    	
    }

    /**
     * Gives validation a boolean result type without evaluating either field.
     */
    public final FieldData checkDescendant(Field _child, Field _parent)
	{
		return new FieldBooleanData();
	}
	
    @Override
	public FieldData evaluateArguments(FieldSandbox  _sandbox, 
    		ArrayList _params, FieldDataProvider  _object, 
    		Slot  _slot, ExtIterator _xtraRef, FieldDataOperator _theOperator,
    		boolean isLocalOverrideEnabled) throws FieldGetDataException
	{
    	return evaluateDescendant((Field)_params.get(0), (Field)_params.get(1), _sandbox, _object, _slot, _xtraRef, _theOperator, isLocalOverrideEnabled);
	}
	
	public final FieldData evaluateDescendant(Field _child, Field _parent, FieldSandbox  _sandbox, 
    		FieldDataProvider  _object, 
    		Slot  _slot, ExtIterator _xtraRef, FieldDataOperator _theOperator,
    		boolean isLocalOverrideEnabled) throws FieldGetDataException
	{
		// Holds one outline entry or an ExtIterator over candidate ancestors; if it stays null,
		// there are no candidates and the result is false.
		Object parent = null;
		// The parent field is evaluated first, into childData, so the child field is evaluated
		// only when some candidate ancestor exists.
		FieldData childData = evaluateField(_sandbox, _parent, _object, _slot, _xtraRef, _theOperator,isLocalOverrideEnabled);
		if (childData instanceof FieldListData)
		{
			// A list is flattened: hierarchy entries and every row of each reference element go
			// into one node list, and other element types are dropped.
			LinkedNodeList parents = new LinkedNodeList();
			ExtIterator it = ((FieldListData)childData).elements();
			while (it.hasNext())
			{
				Object curdata = it.next();
				if (curdata instanceof FieldHierarchyStringData)
				{
					parents.add(((FieldHierarchyStringData)curdata).entry);
				}
				else if (curdata instanceof FieldReferenceData)
				{
					FieldReferenceData refData = (FieldReferenceData)curdata;
					ExtIterator iterxx = refData.iterate();
					iterxx.moveToStart();
					while (iterxx.hasNext())
						parents.add((FieldDataProvider)iterxx.next());
				}						
			}
			if (!parents.isEmpty())
				parent = parents.extIterator();
		}
		else if (childData instanceof FieldHierarchyStringData)
			parent = ((FieldHierarchyStringData)childData).entry;
		else if (childData instanceof FieldReferenceData)
			parent = ((FieldReferenceData)childData).iterate();
		
		// An empty iterator, such as a reference with no rows, is treated like a missing parent.
		if (parent instanceof ExtIterator)
		{
			((ExtIterator)parent).moveToStart();
			if (!((ExtIterator)parent).hasNext())
				parent = null;
		}
		
		boolean result = false;
		if (parent != null)
		{
			childData = evaluateField(_sandbox, _child, _object, _slot, _xtraRef, _theOperator,isLocalOverrideEnabled);
			// For a list, the result starts true only if the list has elements. It turns false on
			// the first element that is neither a hierarchy string nor a reference, or that holds
			// a node outside the parent subtrees.
			if (childData instanceof FieldListData)
			{
				ExtIterator it = ((FieldListData)childData).elements();
				result = it.hasNext();
				while (it.hasNext() && result)
				{
					Object curdata = it.next();
					if (curdata instanceof FieldHierarchyStringData)
					{
						if (!containsAnyNode(((FieldHierarchyStringData)curdata).entry, parent))
							result = false;						
					}				
					else if (curdata instanceof FieldReferenceData)
					{
						FieldReferenceData refData = (FieldReferenceData)curdata;
						ExtIterator iterxx = refData.iterate();
						iterxx.moveToStart();
						while (iterxx.hasNext() && result)
							if (!containsAnyNode(iterxx.next(), parent))
								result = false;
					}
					else
						result = false;
				}
			}	
			else if (childData instanceof FieldHierarchyStringData)
			{
				if (containsAnyNode(((FieldHierarchyStringData)childData).entry, parent))
					result = true;
			}
			else if (childData instanceof FieldReferenceData)
			{
				// A single reference fails as soon as one of its rows is outside the parents; a
				// reference with no rows leaves the result true.
				result = true;
				FieldReferenceData refData = (FieldReferenceData)childData;
				ExtIterator iterxx = refData.iterate();
				iterxx.moveToStart();
				while (iterxx.hasNext() && result)
					if (!containsAnyNode(iterxx.next(), parent))
						result = false;
			}
		}
		
		return new FieldBooleanData(_sandbox, result);
	}

	/**
	 * Returns true when _child is an outline node at or under _parent, or under any node that
	 * _parent iterates; a child that is not a node gives false. The iterator is rewound on each
	 * call, so one parent iterator serves every child. For example, child C with chain C, B, A
	 * against parents {X, A} returns true when the walk reaches A.
	 */
	public boolean containsAnyNode(Object _child, Object _parent)
	{
		if (_child instanceof OutlineNode)
		{
			if (_parent instanceof ExtIterator)
			{
				ExtIterator it = (ExtIterator)_parent;
				it.moveToStart();
				while (it.hasNext())
					if (isSelfOrAncestor((OutlineNode)_child, it.next()))
						return true;
			}
			else if (_parent == null)
				;
			else if (isSelfOrAncestor((OutlineNode)_child, _parent))
				return true;
		}
		return false;
	}

	/**
	 * Compares by reference identity while climbing through getParent2, so an equal but distinct
	 * object never matches; a null parent ends the walk with false.
	 */
	public boolean isSelfOrAncestor(OutlineNode _child, Object _parent)
	{
		while (_child != null)
		{
			if (_child == _parent)
				return true;
			_child = _child.getParent2();
		}
		return false;
	}
}
