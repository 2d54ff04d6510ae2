package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoObjectEdit;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**The base class for report blocks that allow grouping.  This core implementation
 * provides settings for spans, groups and fields. */
public class BasicBlock extends PrimitiveBlock implements Externalizable, UndoObjectEdit.ObjectChanger, ItemReferencer, LocalizableProvider {
    
    public static final long serialVersionUID = 248467988464537829L;
    
	/** If set, we treat this block as if built off a different viewId. */
	public int viewOverride = -1;

	/** The block's index among the blocks of its report, -1 while it has none. */
	public int index = -1;

	/** Type of the loop-on entry the block loops over (FieldListProvider.LoopOn), -1 for none. */
	public int loopType = -1;

	/** Holds the field by which data is grouped. */
	public Field groupField = null;

	/** Holds the field by which data is sorted. */
	public Field sortField = null;

	/** Governs how data is grouped. */
	public FieldDataOperator operator = null;
	
  /** Field containing an optional "values" field. */
  public Field valueListField = null;

	/** True if we should force numeric field grouping. */
	public boolean groupNumeric = false;
	
	/** Whether or not to show group headers. */
	public boolean showGroup = true;

	/** Show no group header. */
	public boolean hideGroupHeader = false;

	/**
	 * Flags selecting the block's level (see getLevel).
	 */
	public boolean levelOne = false;

	public boolean levelTwo = false;
	
	/** Show total lines. */
	public boolean showTotals = true;
	
	public boolean levelThree = false;

	/** Minimum level we wish to see. */
	public int minLevel = 1;

	/** Maximum level we wish to see. */
	public int maxLevel = 99;

	/** Do we preserve group sorting rather than reordering. */
	public boolean keepOrder = true;
	
	/** Nesting depth.  Defaults to -1. */
	public int depth = -1;

  /** Specify whether the CustomRange is used instead of standard Min/Max Levels */
  public boolean useCustomRange = false;
    
  /** Field containing start of record set to display at the selected level. */
  public Field startRecField;
  
  /** Field containing max number of records to display at the selected level. */
  public Field maxRecField;

  /** Fixed max number of records to display when maxRecField is not set; -1 or 0 for no limit. */
  public int maxRecords = -1;

	/**
	 * Hidden levels whose properties should not be displayed.  Assume level "1"
	 * is index 0.  Null property or empty set show permit all levels to be
	 * viewed.
	 */
	public BitSet hiddenLevels;

	/** Some flag to say that this is a special block. */
	public boolean special = false;

	/** Indicates whether the 4 offset fields are relevant or not. */
	public boolean spanEnabled;

	/** Numeric value for date range. 0 means current Span. */
	public long spanStartOffset;

	/** Numeric value for date range. 0 means current Span. */
	public long spanEndOffset;

	/** Expression for start of date range. */
	public ExpressionField startSpanFormula = null;

	/** Expression for end of date range. */
	public ExpressionField endSpanFormula = null;

	/** Schedule for date ranges if any. */
	public WorkSchedule schedule;

	/** Visual format for dates if any are present. */	
	public FieldDateData.DateFieldFormat dateFormat = null;

	/** Offset counting scale for this block. */
	public TimeScale timeScale;

	/**
	 * An actual slot with absolute dates embedded determined by the various
	 * start and end terms from elsewhere.
	 */
	public transient Slot slot = null;
	/** Sort order of the grouped/sorted items. */
	public boolean ascending = true;
	/** Read dated (time-phased) values for the block's fields. */
	public boolean useDatedValues = false;
	/** The block uses its own timing (time scale and formulas) instead of the report's. */
	public boolean overrideTime = false;
	/** The block's items are laid out on a time axis. */
	public boolean timeAxis = false;
	/** The loop is grouped by the group field. */
	public boolean groupedLoop = false;
	/** Indexes of the fields/grids whose values are cleared before each pass; null for none. */
	public BitSet clearedFields;
	/** The block loops over a hierarchy (outline) of items. */
	public boolean hierarchical = false;
	/**
	 * Which nodes of the hierarchy are shown: the leaves only, the lowest parents, all levels, or
	 * the nodes at the shown level (minLevel..maxLevel).
	 */
	public boolean leavesOnly = true;
	public boolean lowestParents = false;
	public boolean allLevels = false;
	public boolean matchLevel = false;
	/** The parents are repeated above their children. */
	public boolean repeatParents = true;
	/** The levels of the hierarchy are indented. */
	public boolean indentHierarchy = false;
	/** Output the data of all items (false: leaves only). */
	public boolean dataOutputAll = true;
	/**
	 * When set, the block's time span is cleared back to the default one (no start or end offset,
	 * monthly scale, no calendar of its own) before the span settings are applied.
	 */
	public boolean clearTimeSpan = false;
	/** The level of the loop the block runs (FieldListProvider.LoopOn.level); 0 for no loop. */
	public int loopLevel;

	/** Fields of the group label, total and count lines. */
	public Field labelField;
	public Field totalField;
	public Field countField;
	/** Sort, group and order settings carried from a template block to its expansions. */
	public Object sortSettings;
	public Object groupSettings;
	public Object orderSpec;
	/** Settings of the time scale; cleared when the scale is forced to a fixed one. */
	public Object timeScaleSettings;
	/** Space in pixels kept around the block's items when they are drawn in a view. */
	public int margin;

	/** @return the level of the loop the block runs */
	public int getLoopLevel() {
		return loopLevel;
	}

	public void setLoopLevel(final int level) {
		loopLevel = level;
	}

	/** Whether the block runs the loop of a hierarchy (outline) of items. */
	public boolean matchesHierarchy(int levels) {
		return hierarchical;
	}

	/** Whether the block counts its items at the given level: when it has a count field. */
	public boolean hasCounter(int level) {
		return countField != null;
	}

	/** Whether the data is already shown by an enclosing block; a basic block has none. */
	public boolean isInheritedFrom(Object data) {
		return false;
	}

	/**
	 * A block created this way has view definition id 0.
	 */
	public BasicBlock() {
		this(0);
	}

	/**
	 * Construct a block with the given ID.
	 */
	public BasicBlock(final int id) {
		super();
		viewDefinitionId = id;
	}

	/**
	 * Clone constructor
	 */
	public BasicBlock(final BasicBlock src) {
		super(src);
		
		if (src.groupField != null) {
		  // clone the field if it is a temporary expression field
		  if (src.groupField.getFieldId() < 0 && src.groupField instanceof ExpressionField)
        setGroupField((Field) src.groupField.clone());
		  else
		    setGroupField(src.groupField);
		}
		if (src.sortField != null) {
      // clone the field if it is a temporary expression field
      if (src.sortField.getFieldId() < 0 && src.sortField instanceof ExpressionField) {
        setSortField((Field) src.sortField.clone());
      }
      else {
        setSortField(src.sortField);
      }
    }
		
		if (src.valueListField != null) {
      // clone the field if it is a temporary expression field
      if (src.valueListField.getFieldId() < 0 && src.valueListField instanceof ExpressionField)
        valueListField = (Field) src.valueListField.clone();
      else
        valueListField = src.valueListField;
		}
		
		
		startRecField = src.startRecField;
    maxRecField = src.maxRecField;		
    showGroup = src.showGroup;
    groupNumeric = src.groupNumeric;
    operator = src.operator;
    
		// Display flags are only copied for flagged view definitions; otherwise
		// they are reset to their defaults.
    if(src.getViewDefinitionId()<34&&DefaultFieldListProvider.isFlagged(src.getViewDefinitionId())) {
  		hideGroupHeader = src.hideGroupHeader;
  		levelOne = src.levelOne;
  		levelTwo = src.levelTwo;
  		showTotals = src.showTotals;
  		levelThree = src.levelThree;
  		minLevel = src.minLevel;
  		maxLevel = src.maxLevel;
  		keepOrder = src.keepOrder;
      useCustomRange = src.useCustomRange;      
    } else {
  		hideGroupHeader = false;
  		levelOne = false;
  		levelTwo = false;
  		showTotals = true;
  		levelThree = false;
  		minLevel = 1;
  		maxLevel = 99;
  		keepOrder = true;
      useCustomRange = false;      
    }
    
		spanEnabled = src.spanEnabled;
		special = src.special;
		// Span settings are only carried over when spans are enabled or the block is special.
		// Otherwise they keep this object's defaults, even though spanEnabled and special are
		// copied.
		if (spanEnabled || special) {
  		spanStartOffset = src.spanStartOffset;
  		spanEndOffset = src.spanEndOffset;
  		if (src.startSpanFormula != null)
  			startSpanFormula = (ExpressionField) src.startSpanFormula.clone();
  		if (src.endSpanFormula != null)
  			endSpanFormula = (ExpressionField) src.endSpanFormula.clone();
  		timeScale = src.timeScale;
  		timeScaleSettings = src.timeScaleSettings;
  		dateFormat = src.dateFormat;
  		schedule = src.schedule;
		}
		viewOverride = src.viewOverride;
		depth = src.depth;
    startRecField = src.startRecField;
    maxRecField = src.maxRecField;
    maxRecords = src.maxRecords;
		loopType = src.loopType;
		loopLevel = src.loopLevel;
		hiddenLevels = src.hiddenLevels;
		ascending = src.ascending;
		useDatedValues = src.useDatedValues;
		overrideTime = src.overrideTime;
		timeAxis = src.timeAxis;
		groupedLoop = src.groupedLoop;
		clearedFields = src.clearedFields != null ? (BitSet) src.clearedFields.clone() : null;
		hierarchical = src.hierarchical;
		leavesOnly = src.leavesOnly;
		lowestParents = src.lowestParents;
		allLevels = src.allLevels;
		matchLevel = src.matchLevel;
		repeatParents = src.repeatParents;
		indentHierarchy = src.indentHierarchy;
		dataOutputAll = src.dataOutputAll;
	}

	/**
	 * The stream format is versioned. Version 6 is written when no field newer than version 6
	 * holds a non-default value, so such blocks stay readable by readers that stop at version 6.
	 * Anything else is written as version 10 with the extra trailing entries (13 with a loop level).
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		int version = (loopType != -1 || maxRecords > 0) ? 11 : 10;
    if (loopType == -1 && maxRecords <= 0 && !useCustomRange && (hiddenLevels == null || hiddenLevels.isEmpty()) && valueListField == null && maxRecField == null && startRecField == null)
      version = 6;
    if (!ascending || useDatedValues || overrideTime || timeAxis || groupedLoop || clearedFields != null || hierarchical
        || !leavesOnly || lowestParents || allLevels || matchLevel || !repeatParents || indentHierarchy || !dataOutputAll)
      version = 12;
    if (loopLevel != 0)
      version = 13;

		out.writeInt(version);
		out.writeInt(viewOverride);
		out.writeObject(DummyField.toSerializable(groupField));
		out.writeObject(DummyField.toSerializable(sortField));
		out.writeBoolean(showGroup);
		out.writeBoolean(hideGroupHeader);
		out.writeBoolean(levelOne);
		out.writeBoolean(levelTwo);
		out.writeBoolean(showTotals);
		out.writeBoolean(levelThree);
		out.writeInt(minLevel);
		out.writeInt(maxLevel);
		out.writeBoolean(keepOrder);
		out.writeBoolean(spanEnabled);
		out.writeLong(spanStartOffset);
		out.writeLong(spanEndOffset);
		out.writeObject(schedule);
		out.writeObject(dateFormat);
		out.writeBoolean(special);
		out.writeObject(DummyField.toSerializable(startSpanFormula));
		out.writeObject(DummyField.toSerializable(endSpanFormula));
		out.writeObject(operator);
		out.writeInt(depth);
		out.writeBoolean(groupNumeric);
		out.writeObject(timeScale != null ? timeScale.toDummy() : null);
		// These five entries must stay in this order and must be read back the same way in
		// readExternal, after the timeScale entry.
		if (version > 6) {
		  out.writeBoolean(useCustomRange);
	    out.writeObject(hiddenLevels);
	    out.writeObject(DummyField.toSerializable(valueListField));
      out.writeObject(DummyField.toSerializable(startRecField));
      out.writeObject(DummyField.toSerializable(maxRecField));
	  }
		if (version > 10) {
			out.writeInt(loopType);
			out.writeInt(maxRecords);
		}
		if (version > 11) {
			out.writeBoolean(ascending);
			out.writeBoolean(useDatedValues);
			out.writeBoolean(overrideTime);
			out.writeBoolean(timeAxis);
			out.writeBoolean(groupedLoop);
			out.writeObject(clearedFields);
			out.writeBoolean(hierarchical);
			out.writeBoolean(leavesOnly);
			out.writeBoolean(lowestParents);
			out.writeBoolean(allLevels);
			out.writeBoolean(matchLevel);
			out.writeBoolean(repeatParents);
			out.writeBoolean(indentHierarchy);
			out.writeBoolean(dataOutputAll);
		}
		if (version > 12)
			out.writeInt(loopLevel);
	}

	/**
	 * Every read must match writeExternal in order and type, each one gated on the version that
	 * introduced it. Fields absent from older streams keep their constructor defaults unless a
	 * default is set explicitly below.
	 */
	@Override
	public void readExternal(final ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		final int version = in.readInt();
		viewOverride = in.readInt();
		groupField = (Field) in.readObject();
		sortField = (Field) in.readObject();
		showGroup = in.readBoolean();
		hideGroupHeader = in.readBoolean();
		levelOne = in.readBoolean();
		levelTwo = in.readBoolean();
		showTotals = in.readBoolean();
		levelThree = in.readBoolean();
		minLevel = in.readInt();
		maxLevel = in.readInt();
		keepOrder = in.readBoolean();
		spanEnabled = in.readBoolean();
		spanStartOffset = in.readLong();
		spanEndOffset = in.readLong();
		// Streams older than version 6 stored the time scale as an int ordinal at this position.
		// Newer streams store it as an object near the end.
		if (version < 6)
		  timeScale = TimeScale.forOrdinalOrNone(in.readInt());
		schedule = (WorkSchedule) in.readObject();
		// The object is always consumed to keep the stream aligned. It is only assigned when the
		// version is above 1.
		final Object spanFormat = in.readObject();
		if (version > 1) 
      dateFormat = (FieldDateData.DateFieldFormat) spanFormat;
		if (version > 0) 
		  special = in.readBoolean();
		if (version > 1) {
			startSpanFormula = (ExpressionField) in.readObject();
			endSpanFormula = (ExpressionField) in.readObject();
		}
		if (version > 2)
			operator = (FieldDataOperator) in.readObject();
		else
			operator = null;
		if (version > 3)
			depth = in.readInt();
		else
			depth = -1;
		// A version 5 stream has no groupNumeric entry and is always treated as numeric grouping.
		// From version 6 on, the flag is read explicitly.
		if (version == 5)
			groupNumeric = true;
		if (version > 5) {
			groupNumeric = in.readBoolean();
			timeScale = (TimeScale) in.readObject();
		}
		if (version > 6) {
		  useCustomRange = in.readBoolean();
		}
		if (version > 7) {
			hiddenLevels = (BitSet) in.readObject();
		}
  	if (version > 8) {
      valueListField = (Field) in.readObject();
    }
  	if (version > 9) {
      startRecField = (Field) in.readObject();
      maxRecField = (Field) in.readObject();
    }
		if (version > 10) {
			loopType = in.readInt();
			maxRecords = in.readInt();
		}
		if (version > 11) {
			ascending = in.readBoolean();
			useDatedValues = in.readBoolean();
			overrideTime = in.readBoolean();
			timeAxis = in.readBoolean();
			groupedLoop = in.readBoolean();
			clearedFields = (BitSet) in.readObject();
			hierarchical = in.readBoolean();
			leavesOnly = in.readBoolean();
			lowestParents = in.readBoolean();
			allLevels = in.readBoolean();
			matchLevel = in.readBoolean();
			repeatParents = in.readBoolean();
			indentHierarchy = in.readBoolean();
			dataOutputAll = in.readBoolean();
		}
		if (version > 12)
			loopLevel = in.readInt();
	}

	public boolean isUsingDatedValues() {
		return useDatedValues;
	}

	public boolean isSpanEnabled() {
		return spanEnabled;
	}

	/**
	 * Lazily defaults to month and stores it, so later reads and serialization see month rather
	 * than null.
	 */
	public TimeScale getTimeScale() {
		if (timeScale == null) {
			timeScale = TimeScale.month;
		}
		return timeScale;
	}

	/**
	 * When several flags are set, the highest level wins. For example, levelOne and levelThree
	 * both true gives 3. No flag set gives 0.
	 */
	@Override
  public int getLevel() {
		if (levelThree) {
			return 3;
		} else if (levelTwo) {
			return 2;
		} else if (levelOne) {
			return 1;
		}
		return 0;
	}

  @Override
  public boolean isUseCustomRange() {
    return useCustomRange;
  }

	/**
	 * Keeps at most one level flag set. Any input other than 1, 2 or 3, including 0 and negatives,
	 * clears all three.
	 */
	public void setLevel(final int userInput) {
		switch (userInput) {
		default:
			levelOne = false;
			levelTwo = false;
			levelThree = false;
			break;

		case 1:
			levelOne = true;
			levelTwo = false;
			levelThree = false;
			break;

		case 2:
			levelOne = false;
			levelTwo = true;
			levelThree = false;
			break;

		case 3:
			levelOne = false;
			levelTwo = false;
			levelThree = true;
			break;
		}
	}

	/**
	 * Converts the 1-based minLevel to a 0-based index, clamping to 0. For example, minLevel 1
	 * gives 0, and 0 or -5 also give 0.
	 */
	@Override
  public int getMinIndex() {
		return minLevel > 0 ? minLevel - 1 : 0;
	}

	/**
	 * Converts to a 0-based index without clamping. The default 99 gives 98, and maxLevel 0 gives
	 * -1.
	 */
	@Override
  public int getMaxIndex() {
		return maxLevel - 1;
	}

	public boolean isHideGroupHeader() {
		return hideGroupHeader;
	}

	/**
	 * Set the view ID. 
	 * @param id
	 */
	public void setViewDefinitionId(final int id) {
		viewDefinitionId = id;
	}

	public void setMargin(final int margin) {
		this.margin = margin;
	}

	public int getMargin() {
		return margin;
	}

	@Override
  public int getViewDefinitionId() {
		return viewDefinitionId;
	}
	
	/**
	 * Override the current viewId. Allow user to temporarily map this view as
	 * though it were based on a different viewId.
	 * 
	 * @param viewId
	 */
	public void setViewOverride(final int viewId) {
		viewOverride = viewId;
		special = viewOverride == 103;
	}

	/**
	 * This returns the view we're acting as if we were on.
	 */
	public int getEffectiveViewId() {
		return (viewOverride == -1 ? getViewDefinitionId() : viewOverride);
	}

	/**
	 * Id of the data provider the block loops over: the view override, a custom view (ids below
	 * -1) the block is built on, else the kind of data of its loop level when one is set, else its view.
	 */
	public int getDataProviderId() {
		if (viewOverride == -1 && getViewDefinitionId() >= -1 && getLoopLevel() != 0)
			return getLoopLevel();
		return getEffectiveViewId();
	}

	/** The context the block's current item is put under while the block is processed. */
	public int getContextId() {
		return getDataProviderId();
	}

	public int getProviderId() {
		return getDataProviderId();
	}

	public int getLoopOnId() {
		return getDataProviderId();
	}

	public int getLoopProviderId() {
		return getDataProviderId();
	}

	public Field getGroupByField() {
		return getGroupField();
	}

	public void setGroupByField(Field f) {
		setGroupField(f);
	}

	public Field getSortByField() {
		return getSortField();
	}

	public void setSortByField(Field f) {
		setSortField(f);
	}

	/** What the block iterates: the data provider id. */
	public int getSource() {
		return getDataProviderId();
	}

	/** A block with a time span gets the date range of its items. */
	public boolean isDateBlock() {
		return isSpanEnabled();
	}

	/** Narrows the slot to the block's span (see applySpan). */
	public void initRange(Sandbox sandbox, Slot range, boolean save) {
		applySpan(sandbox, range, save);
	}

	public boolean isGrouped() {
		return hasGroupField();
	}

	public Field getGroupBy() {
		return getGroupField();
	}

	public Field getSortBy() {
		return getSortField();
	}

	/** The field whose value selects the group (the group field). */
	public Field getSelectionField() {
		return getPrimaryField();
	}

	/** Whether the block has a filter of its own. */
	public boolean usesBlockFilter() {
		return filterField != null;
	}

	public boolean isBlockFilterActive() {
		return isActive();
	}

	@Override
  public Slot getSlot() {
		return slot;
	}

	public Field getGroupField() {
		return groupField;
	}

	/**
	 * Requires a non-null groupField whenever groupNumeric is true.
	 */
	public boolean isRangeGroup() {
		return (groupNumeric) && groupField.getRangeKind() == 2;
	}
	
  public Field getPrimaryField() {
	  return getGroupField();
	}

	// Set the group by field.
	public void setGroupField(final Field f) {
		groupField = f;
	}

	public boolean hasGroupField() {
		return null != groupField;
	}

	public Field getSortField() {
		return sortField;
	}
	
	public Field getValueListField() {
	  return valueListField;
	}

	// Set the sort field.
	public void setSortField(final Field f) {
		sortField = f;
	}

	/**
	 * Bit i of hiddenLevels stands for level i + 1. For example, bits {0, 2} clear the contexts
	 * for levels 1 and 3.
	 */
	public void clearHiddenLevels(final FieldIteratorProvider fic) {
		if (hiddenLevels != null && !hiddenLevels.isEmpty()) {
			for (int level = hiddenLevels.nextSetBit(0); level >= 0; level = hiddenLevels
					.nextSetBit(level + 1)) {
				fic.putContext(level + 1, (Object) null);
			}
		}
	}

	/**
	 * Levels of 0 or below, and a null or empty hiddenLevels, are always allowed. Otherwise level
	 * n is hidden when bit n - 1 is set.
	 */
	@Override
  public boolean isViewAllowed(final int level) {
    if (level > 0 && hiddenLevels != null && !hiddenLevels.isEmpty())
      return !hiddenLevels.get(level - 1);
    
		return true;
	}

  /**
   * True if the superclass matches, or if any of the block's own fields or span formulas is
   * equivalent to field. Null fields are skipped.
   */
  @Override
  public boolean matchesField(final Field field) {
    if (super.matchesField(field))
      return true;

    if (groupField != null && groupField.isEquivalent(field))
      return true;
    if (sortField != null && sortField.isEquivalent(field))
      return true;
    if (valueListField != null && valueListField.isEquivalent(field))
      return true;
    if (startRecField != null && startRecField.isEquivalent(field))
      return true;
    if (maxRecField != null && maxRecField.isEquivalent(field))
      return true;
    if (startSpanFormula != null && startSpanFormula.isEquivalent(field))
      return true;
    if (endSpanFormula != null && endSpanFormula.isEquivalent(field))
      return true;
    
    return false;
  }

  /**
   * Reports every field and span formula the block uses, in the given view, into result.
   */
  @Override
  public void collectReferencedFields(final Sandbox sandbox, final int viewId,
      final Set<Field> result) {
    super.collectReferencedFields(sandbox, viewId, result);
    Cell.collectFieldsOf(groupField, viewId, result);
    Cell.collectFieldsOf(sortField, viewId, result);
    Cell.collectFieldsOf(valueListField, viewId, result);
    Cell.collectFieldsOf(startSpanFormula, viewId, result);
    Cell.collectFieldsOf(endSpanFormula, viewId, result);
    Cell.collectFieldsOf(startRecField, viewId, result);
    Cell.collectFieldsOf(maxRecField, viewId, result);
  }

  /**
   * Fields are remapped through master first and then validated against the block's own view
   * definition. Validation runs on the remapped values.
   */
  @Override
  public void resolveFields(final Sandbox sandbox, final Map<Object, Field> master) {
	  super.resolveFields(sandbox, master);
    setFields(
        Cell.remapExpressionField(sandbox, Report.strings.getString("Group_Field"), getViewDefinitionId(), groupField, master, false),
        Cell.remapExpressionField(sandbox, Report.strings.getString("Sort_Field"), getViewDefinitionId(), sortField, master, false));
    groupField = validateField(sandbox, viewDefinitionId, Report.strings.getString("Group_Field"), groupField);
    sortField = validateField(sandbox, viewDefinitionId, Report.strings.getString("Sort_Field"), sortField);
  }
  

  /**
   * Keys 2 and 3 are the ids that setFields passes to UndoObjectEdit. The undo framework reads and
   * writes the fields through these, so the numbers must stay in step.
   */
  @Override
  public Object get(final int p) {
    switch (p) {
    case 2:
      return groupField;
    case 3:
      return sortField;
    }

    return null;
  }

  @Override
  public void set(final int p, final Object value) {
    switch (p) {
    case 2:
      groupField = (Field) value;
      break;

    case 3:
      sortField = (Field) value;
    }
  }

	/**
	 * Each change is registered with the active undo manager before assignment, but only while an
	 * undo sequence is active. Outside a sequence, the field is replaced without an undo record.
	 */
	public void setFields(final Field pGroupField, final Field pSortField) {
		if (pGroupField != this.groupField || this.groupField != null) {
			if (ExtUndoManager.getActiveManager() != null
					&& ExtUndoManager.getActiveManager().isSequenceActive()) {
				ExtUndoManager.getActiveManager().addUndo(
						new UndoObjectEdit(this, "Block groupField edit", 2));
			}
			this.groupField = pGroupField;
		}
		if (pSortField != this.sortField || this.sortField != null) {
			if (ExtUndoManager.getActiveManager() != null
					&& ExtUndoManager.getActiveManager().isSequenceActive()) {
				ExtUndoManager.getActiveManager().addUndo(
						new UndoObjectEdit(this, "Block sortField edit", 3));
			}
			this.sortField = pSortField;
		}
	}

  /**
   * Gathers reference ids from every field and span formula this block holds, in addition to the
   * superclass ones.
   */
  @Override
  public void collectIds(final Set<Long> result) {
    super.collectIds(result);

    Cell.collectFieldRefs(groupField, result);
    Cell.collectFieldRefs(sortField, result);
    Cell.collectFieldRefs(valueListField, result);
    Cell.collectFieldRefs(startSpanFormula, result);
    Cell.collectFieldRefs(endSpanFormula, result);
    Cell.collectFieldRefs(startRecField, result);
    Cell.collectFieldRefs(maxRecField, result);
  }

  /**
   * Adds the block's filter only for view 1, when the filter's provider is also 1 and it has the
   * 0x40000 flag bit set. Otherwise result is left untouched.
   */
  public void collectFilterField(final FieldIteratorProvider fip, final Collection<FilterField> result) {
    if (getViewDefinitionId() != 1)
      return;
    final FilterField filter = getFilterField();

    if (filter == null ||
        filter.getProviderId() != 1 || 
        (filter.getFlags() & 0x40000) == 0)
      return;

    result.add(filter);
  }

  /**
   * Only for view 2, with a provider-2 filter carrying the 0x40000 flag bit. The filter is turned
   * into an SQL clause with no slot and applied to the sandbox's project iterator.
   */
  public void applySortFilter(final FieldIteratorProvider fip) {
    if (getViewDefinitionId() != 2)
      return;
    
    final FilterField filter = getFilterField();

    if (filter == null ||
        filter.getProviderId() != 2 ||
        (filter.getFlags() & 0x40000) == 0)
      return;
    final Sandbox sb = fip.getSandbox();
    final ExtListIterator iterator = fip.projectIterator();
    sb.getFilterEngine().applyFilter(iterator, filter.toSqlClause(sb, 2, (Slot) null));
  }
  
	/**
	 * The loop control is always cleared in finally, even if resolving a field throws. The time
	 * scale is resolved only after that, outside the try.
	 */
	@Override
  public void remapProvider(final Sandbox sandbox,
			final MasterReport.ContextProvider cp) {
    cp.setLoopControl(this);
    
    try {
      super.remapProvider(sandbox, cp);

      if (schedule != null)
        schedule = (WorkSchedule) schedule.resolve(sandbox);

      if (groupField != null)
        groupField = Cell.resolveField(Report.strings.getString("Group_Field") + " " + groupField.toString(), sandbox, groupField, cp);
      if (sortField != null)
        sortField = Cell.resolveField(Report.strings.getString("Sort_Field") + " " + sortField.toString(), sandbox, sortField, cp);
      if (valueListField != null) {
        valueListField = Cell.resolveField(Report.strings.getString("ValueListField") + " " + valueListField.toString(), sandbox, valueListField, cp);
      }
      if (startRecField != null) {
        startRecField = Cell.resolveField(Report.strings.getString("StartRecField") + " " + startRecField.toString(), sandbox, startRecField, cp);
      }
      if (maxRecField != null) {
        maxRecField = Cell.resolveField(Report.strings.getString("MaxRecField") + " " + maxRecField.toString(), sandbox, maxRecField, cp);
      }
  
      if (startSpanFormula != null)
        startSpanFormula = (ExpressionField) Cell.validateExpressionField(Report.strings.getString("Start_span_formula"), sandbox, startSpanFormula, cp);
      if (endSpanFormula != null)
        endSpanFormula = (ExpressionField) Cell.validateExpressionField(Report.strings.getString("End_span_formula"), sandbox, endSpanFormula, cp);
    } finally {
  		cp.setLoopControl((BasicBlock) null);
    }
    
		if (timeScale != null)
			timeScale = timeScale.resolve3(sandbox);
	}

	/**
	 * Matches the schedule by identity, and fields through Field.refersTo, after the superclass
	 * check.
	 */
	@Override
  public boolean referencesItem(final Object item) {
		if (super.referencesItem(item))
			return true;

		if (item instanceof WorkSchedule && (WorkSchedule) item == schedule)
			return true;

    if (Field.refersTo(groupField, item) || 
        Field.refersTo(sortField, item) ||
        Field.refersTo(valueListField, item) || 
        Field.refersTo(startRecField, item) ||
        Field.refersTo(maxRecField, item) ||
        Field.refersTo(startSpanFormula, item) ||
        Field.refersTo(endSpanFormula, item))
			return true;

		return false;
	}

	public void applySpan(final Sandbox sandbox, final Slot rawSlot) {
		applySpan(sandbox, rawSlot, false);
	}

	/**
	 * Narrows rawSlot in place. A positive offset replaces the start or end, and 0 or a negative
	 * value leaves it unchanged. The formulas run afterwards, so they take precedence over the
	 * offsets. The end formula is evaluated against the slot as the start step left it. A formula
	 * that fails, or yields something other than a date, leaves that bound as it was. With save
	 * set, a fresh copy of the final bounds is kept in slot.
	 */
	public void applySpan(final Sandbox sandbox, final Slot rawSlot, final boolean save) {
		if (spanStartOffset > 0)
			rawSlot.setStart(spanStartOffset);
		if (spanEndOffset > 0)
			rawSlot.setEnd(spanEndOffset);

		if (startSpanFormula != null) {
			try {
				final FieldData fd = startSpanFormula.getDataChecked(sandbox, sandbox
						.getEvaluationContext(), rawSlot);
				if (fd instanceof FieldDateData) {
					final FieldDateData fdd = (FieldDateData) fd;
					rawSlot.setStart(fdd.getLongValue());
				}
			} catch (final FieldGetDataException e) {
				// do nothing. leave it as-is.
			}
		}

		if (endSpanFormula != null) {
			try {
				final FieldData fd = endSpanFormula.getDataChecked(sandbox, sandbox
						.getEvaluationContext(), rawSlot);
				if (fd instanceof FieldDateData) {
					final FieldDateData fdd = (FieldDateData) fd;
					rawSlot.setEnd(fdd.getLongValue());
				}
			} catch (final FieldGetDataException e) {
				// do nothing. leave it as-is.
			}
		}

		if (save) {
			slot = new Slot(rawSlot.getStart(), rawSlot.getEnd());
		}
	}

  /** The report part's project filters: the block's filter field (see collectFilterField). */
  public void collectProjects(final FieldIteratorProvider provider, final Collection out) {
    collectFilterField(provider, out);
  }

  /** Narrows the provider's projects by the block's filter (see applySortFilter). */
  public void applyIterator(final FieldIteratorProvider provider) {
    applySortFilter(provider);
  }

  /** Narrows the provider's time range by the block's own span, when the block has one. */
  public void bindIterator(final FieldIteratorProvider provider) {
    final Slot range = provider.getSlot();
    if (range != null && (spanEnabled || special))
      applySpan(provider.getSandbox(), range, true);
  }

  /**
   * Records a whole-block snapshot only while the active undo manager has a sequence open.
   * Otherwise nothing is recorded.
   */
  public void recordUndo() {
    if (ExtUndoManager.getActiveManager() != null
        && ExtUndoManager.getActiveManager().isSequenceActive()) {
      ExtUndoManager.getActiveManager().addUndo(
          new UndoBasicBlockEdit("BasicBlock edit data"));
    }
  }

	/**
	 * Snapshot of the block's editable state, taken when constructed. Undo and redo both swap the
	 * current and saved values, so repeated undo/redo alternates between the two states.
	 */
	class UndoBasicBlockEdit extends PrimitiveBlock.UndoPrimitiveBlockEdit {
		public int savedViewOverride;

		public Field savedGroupField;

		public Field savedSortField;

		public Field savedValueListField;

		public Field savedStartRecField;

		public Field savedMaxRecField;

		public boolean savedShowGroup;

		public boolean savedGroupNumeric;

		public boolean savedHideGroupHeader;

		public boolean savedLevelOne;

		public boolean savedLevelTwo;

		public boolean savedShowTotals;

		public boolean savedLevelThree;

		public int savedMinLevel;

		public int savedMaxLevel;

		public boolean savedKeepOrder;

    public boolean savedUseCustomRange;

		public boolean savedSpanEnabled;

		public long savedSpanStartOffset;

		public long savedSpanEndOffset;

		public WorkSchedule savedSchedule;

		public FieldDateData.DateFieldFormat savedDateFormat;

		public boolean savedSpecial;

		public ExpressionField savedStartSpanFormula;

		public ExpressionField savedEndSpanFormula;

		public FieldDataOperator savedOperator;
    
    public int depth;

    public BitSet hiddenLevels;

		public UndoBasicBlockEdit(final String name) {
			super(name);
			savedViewOverride = viewOverride;
			savedGroupField = groupField;
			savedSortField = sortField;
			savedValueListField = valueListField;
      savedStartRecField = startRecField;
      savedMaxRecField = maxRecField;
			savedShowGroup = showGroup;
			savedGroupNumeric = groupNumeric;
			savedHideGroupHeader = hideGroupHeader;
			savedLevelOne = levelOne;
			savedLevelTwo = levelTwo;
			savedShowTotals = showTotals;
			savedLevelThree = levelThree;
			savedMinLevel = minLevel;
			savedMaxLevel = maxLevel;
			savedKeepOrder = keepOrder;
      savedUseCustomRange = useCustomRange;
			savedSpanEnabled = spanEnabled;
			savedSpanStartOffset = spanStartOffset;
			savedSpanEndOffset = spanEndOffset;
			savedSchedule = schedule;
			savedDateFormat = dateFormat;
			savedSpecial = special;
			savedStartSpanFormula = startSpanFormula;
			savedEndSpanFormula = endSpanFormula;
			savedOperator = operator;
      depth = BasicBlock.this.depth;
      hiddenLevels = BasicBlock.this.hiddenLevels;
		}

		private void swapState() {
			int _viewOverride = viewOverride;
			viewOverride = savedViewOverride;
			savedViewOverride = _viewOverride;
			Field _groupField = groupField;
			groupField = savedGroupField;
			savedGroupField = _groupField;
			Field _sortField = sortField;
			sortField = savedSortField;
			savedSortField = _sortField;
			Field _valueListField = valueListField;
			valueListField = savedValueListField;
			savedValueListField = _valueListField;
			Field _startRecField = startRecField;
      startRecField = savedStartRecField;
      savedStartRecField = _startRecField;
      Field _maxRecField = maxRecField;
      maxRecField = savedMaxRecField;
      savedMaxRecField = _maxRecField;
      boolean _showGroup = showGroup;
			showGroup = savedShowGroup;
			savedShowGroup = _showGroup;
			boolean _groupNumeric = groupNumeric;
			groupNumeric = savedGroupNumeric;
			savedGroupNumeric = _groupNumeric;
			boolean _hideGroupHeader = hideGroupHeader;
			hideGroupHeader = savedHideGroupHeader;
			savedHideGroupHeader = _hideGroupHeader;
			boolean _levelOne = levelOne;
			levelOne = savedLevelOne;
			savedLevelOne = _levelOne;
			boolean _levelTwo = levelTwo;
			levelTwo = savedLevelTwo;
			savedLevelTwo = _levelTwo;
			boolean _showTotals = showTotals;
			showTotals = savedShowTotals;
			savedShowTotals = _showTotals;
			boolean _levelThree = levelThree;
			levelThree = savedLevelThree;
			savedLevelThree = _levelThree;
			int _minLevel = minLevel;
			minLevel = savedMinLevel;
			savedMinLevel = _minLevel;
			int _maxLevel = maxLevel;
			maxLevel = savedMaxLevel;
			savedMaxLevel = _maxLevel;
			boolean _keepOrder = keepOrder;
			keepOrder = savedKeepOrder;
			savedKeepOrder = _keepOrder;
			boolean _useCustomRange = useCustomRange;
      useCustomRange = savedUseCustomRange;
      savedUseCustomRange = _useCustomRange;
			boolean _spanEnabled = spanEnabled;
			spanEnabled = savedSpanEnabled;
			savedSpanEnabled = _spanEnabled;
			long _spanStartOffset = spanStartOffset;
			spanStartOffset = savedSpanStartOffset;
			savedSpanStartOffset = _spanStartOffset;
			long _spanEndOffset = spanEndOffset;
			spanEndOffset = savedSpanEndOffset;
			savedSpanEndOffset = _spanEndOffset;
			WorkSchedule _schedule = schedule;
			schedule = savedSchedule;
			savedSchedule = _schedule;
			FieldDateData.DateFieldFormat _dateFormat = dateFormat;
			dateFormat = savedDateFormat;
			savedDateFormat = _dateFormat;
			boolean _special = special;
			special = savedSpecial;
			savedSpecial = _special;
			ExpressionField _startSpanFormula = startSpanFormula;
			startSpanFormula = savedStartSpanFormula;
			savedStartSpanFormula = _startSpanFormula;
			ExpressionField _endSpanFormula = endSpanFormula;
			endSpanFormula = savedEndSpanFormula;
			savedEndSpanFormula = _endSpanFormula;
			FieldDataOperator _operator = operator;
			operator = savedOperator;
			savedOperator = _operator;
      int _depth = depth;
      depth = BasicBlock.this.depth;
      BasicBlock.this.depth = _depth;
      BitSet _levels = hiddenLevels;
      hiddenLevels = BasicBlock.this.hiddenLevels;
      BasicBlock.this.hiddenLevels = _levels;
		}

		private void exchange() {
			swapState();
		}

		@Override
		public void undo() {
			super.undo();
			exchange();
		}

		@Override
		public void redo() {
			super.redo();
			exchange();
		}

	}

	@Override
  public void getLocalizableItems(final Object user, final long reportId, final String reportTitle, final List<LocalizableItem> items) {
	  // none in this class
	}
}// end class BasicBlock
