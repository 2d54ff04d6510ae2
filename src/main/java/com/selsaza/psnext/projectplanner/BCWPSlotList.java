package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtIterator;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Cost-specific slot list based on RateWSSlotList.
 */
public class BCWPSlotList 
		extends RateWSSlotList
		implements AbsoluteSlots
{
	// Serialization
	public static final long serialVersionUID = -1764478029557136251L;
	
	public static interface FixedCostProvider
	{
		FieldCostData getCostData();
	}
	
	private transient FixedCostProvider costProvider = null;
	public Sandbox sandbox;
	public String costFieldName;
	
	/**
	 * Undo entry that also swaps the cost field name, so undo and redo restore the currency along
	 * with the data the parent undo handles.
	 */
	class UndoAbsoluteDateSlotListEdit extends ExtUndo
	{
		public String savedCostField;
		
		public UndoAbsoluteDateSlotListEdit(String name) 
		{
			super(name);

			// Captured at creation, so recordUndo has to run before costFieldName changes.
			this.savedCostField = costFieldName;
		}
		
		private void
		swapCostField()
		{
			String cost = costFieldName; 
			costFieldName = savedCostField;
			this.savedCostField = cost;
		}
		
		/**
		 * Undo the change.
		 */
		@Override
		public void
		undo()
		{
			super.undo();
		
			swapCostField();
		}	
		
		/**
		 * Redo the change.
		 */
		@Override
		public void
		redo()
		{
			super.redo();
					
			swapCostField();
		}		
	}	

	/**
	 * Create a dummy empty slot list
	 */
	public BCWPSlotList()
	{		
	}
	
	/**
	 * Create a slot list using given slot list to copy data
	 */
	public BCWPSlotList(BCWPSlotList src)
	{
		super(src);
		// The cost provider is not copied; the copy falls back to a zero fixed cost until one is
		// set.
		sandbox = src.sandbox;
		costFieldName = src.costFieldName;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// write version number first
		out.writeInt(0);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// read version number first
		in.readInt();
		super.readExternal(in);		
	}

	@Override
	public Object clone() 
	{
		return new BCWPSlotList(this);
	}
	
	@Override
	public boolean initialize(Sandbox sb, AbsoluteSlotWorkScheduleList clist)
	{
		sandbox = sb;
		return super.initialize(sb, clist);
	}
	
	public void setCostProvider(FixedCostProvider cp)
	{
		costProvider = cp;
	}

	public boolean
	changeCostField(FieldCostData costData, boolean confirm)
	{
		// Same currency means there is nothing to convert.
		if (costData.isSameCurrency(costFieldName))
		{
			return true;
		}

		// 0 converts the rates, 1 keeps them unchanged, anything else cancels
		int btnConfirm = 0;

		if (confirm) 
		{
		    btnConfirm = costData.confirmCurrencyChange(costFieldName);
		}
		
		if (btnConfirm == 0) 
		{
			// The undo is recorded before the rates and field name change so it captures the old
			// currency.
			recordUndo("BCWPSlotList");

			String newFieldName = costData.getCurrencyCode();
			
			ExtIterator it = iterator();
			it.moveToStart();
			while(it.hasNext())
			{
				RateSlot slot = (RateSlot)it.next();
				double oldRate = slot.getRate();
				// Each rate is converted from the old currency to the new one before the field
				// name is switched.
				double newRate = FieldCostData.convertValue(costData.getSandbox2(), costFieldName, oldRate, newFieldName);
				slot.setRate(newRate);
			}

			costFieldName = newFieldName;
		} 
		else if (btnConfirm != 1) 
		{
			return false;
		}
		
		return true;
	}

	public FieldCostData
	getFixedCost()
	{
		if (costProvider != null)
			return costProvider.getCostData();
		else
			// no provider set: use a zero cost
			return new FieldCostData(sandbox, (double)0); 
	}

	/**
	 * Return the total cost of the slot list, possibly including the fixed cost.
	 */
	public FieldCostData
	getTotalCost(boolean includeFixed)
	{
		double rate = super.getTotalWork();
		
		// Fixed cost is added only when the list is not empty.
		if (includeFixed && !isEmpty2())
			rate += getFixedCost().valueIn(costFieldName);
		
		return new FieldCostData(sandbox, rate, costFieldName);
	}

	/**
	 * Returns the total cost of the slot list.
	 * The overridden implementation includes the fixed cost.
	 */
	@Override
	public FieldCostData
	getCost()
	{
		return getTotalCost(true);
	}
	
	/**
	 * Returns the cost within the given time range.
	 */
	public FieldCostData
	getCostBetween(long start, long end, boolean includingFixed)
	{
		double rate = getWorkBetween(start, end);

		if (includingFixed && !isEmpty2())
		{
			// The fixed cost is counted in the range containing the list's start time, using a
			// half-open range from start up to, but not including, end.
			long finish = getStart();
			if (start <= finish && finish < end)
				rate += getFixedCost().valueIn(costFieldName);			
		}
		
		return new FieldCostData(sandbox, rate, costFieldName);
	}	

	/**
	 * Returns the cost within the given time range.
	 * The overridden implementation includes the fixed cost.
	 */
	@Override
	public FieldCostData
	getCostBetween(long start, long end)
	{		
		return getCostBetween(start, end, true);
	}

	public long
	getSlotTime(long startTime, double rate)
	{
		return findFinishTime(startTime, rate);
	}
	
	public void recordUndo(String undoName)
	{
		if (ExtUndoManager.getActiveManager() != null &&
			ExtUndoManager.getActiveManager().isSequenceActive())
		{
			ExtUndoManager.getActiveManager().addUndo(new UndoAbsoluteDateSlotListEdit(undoName));
		}
	}	
}
