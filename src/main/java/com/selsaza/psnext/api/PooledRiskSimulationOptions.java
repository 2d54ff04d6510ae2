package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.PooledRiskSetUpDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Pooled Risk options.
 * 
 *
 */
public class PooledRiskSimulationOptions {

	public  static ResourceBundle bundle = ExtResourceBundle.loadBundle("projectplanner.PooledRiskSetUpDialog");
	public  static ResourceBundle res = ExtResourceBundle.loadBundle("api.FieldDefinitions");
	public  static ResourceBundle res2 = ExtResourceBundle.loadBundle("api.FieldAccessor");
	public  static ResourceBundle res3 = ExtResourceBundle.loadBundle("api.PooledRiskSimulationOptions");

    /**
     * Simulation limit type - iteration
     */    

    public static final int SIMULATION_LIMIT_TYPE_ITERATION = 0;

    
    /**
     * Simulation limit type - minutes
     */    

    public static final int SIMULATION_LIMIT_TYPE_MINUTES = 1;

	private Sandbox sandbox;
	
	//To manage Risk Simulation options
	public PooledRiskSetUpDialog.Options options = null;
	
	//To manage Level Resource option
	private PooledRiskLevelResourceOptions levelResourceOptions = null;
	
	
	
	/**
	 * Fills in Pooled Risk options with defaults.
	 *
	 * @throws PSException if the default options can't be created.
	 */
	public PooledRiskSimulationOptions() throws PSException {
		try {
			this.sandbox = Util.getSandbox();
			// just reset to defaults
			options = new PooledRiskSetUpDialog.Options(sandbox);
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Returns the simulation options formula.
	 *
	 * @return the simulation options formula.
	 */
	public String getDurationFormula() throws PSException {
		try {
			return options.getFormula().getName();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets the duration formula.
	 * 
	 * @param durationFormula name of the formula to be used as the duration
	 */
	public void setDurationFormula(String durationFormula) throws PSException {
		try {
			// check and see if we have it
			Field f = FieldAccessor.findField(durationFormula, sandbox.getFieldListProvider(2));
			// The field must be an expression field whose data type is 5, or it is refused.
			if (f == null || !(f instanceof ExpressionField))
				throw new PSException(res3.getString("There_is_not_a_Task_formula"));
			if (f.getDataType() != 5)
				throw new PSException(bundle.getString("FormMustBeDuraMsg"));
			options.setFormula((ExpressionField) f);
		} catch (Throwable t) {
			// The PSException thrown above is itself caught here and passed through
			// PSException.wrap.
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Returns the simulation limit type.
	 *
	 * @return the simulation limit type.
	 */
	public int getSimulationLimitType() throws PSException {
		try {
			// Any state other than run for iterations is reported as the minutes limit.
			return options.isRunForIterations() ? SIMULATION_LIMIT_TYPE_ITERATION : SIMULATION_LIMIT_TYPE_MINUTES;
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets the simulation limit type.
	 * 
	 * @param simulationLimitType limit by iterations or minutes
	 * @throws PSException PSException invalid limit type is passed
	 */
	public void setSimulationLimitType(int simulationLimitType) throws PSException {
		try {
			if (simulationLimitType == SIMULATION_LIMIT_TYPE_MINUTES)
				options.setRunForIterations(false);
			else if (simulationLimitType == SIMULATION_LIMIT_TYPE_ITERATION)
				options.setRunForIterations(true);
			else
				throw new PSException(res3.getString("Invalid_simulation_type_"));
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Returns the number of iterations.
	 *
	 * @return the number of iterations.
	 */
	public int getNumberOfIterations() throws PSException {
		try {
			return options.getIterationCount();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets the iteration count.
	 * 
	 * @param numberOfIterations number of iterations the simulation should perform
	 */
	public void setNumberOfIterations(int numberOfIterations) throws PSException {
		// Accepted range is 1 to 1000; the message receives the upper bound as its argument.
		if (numberOfIterations <= 0 || numberOfIterations > 1000)
			throw new PSException(MessageFormat.format(bundle.getString("BadCountMsg"), new Object[] { Integer.toString(1000) }));
		try {
			options.setIterationCount(numberOfIterations);
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Returns the number of minutes.
	 *
	 * @return the number of minutes.
	 */
	public int getNumberOfMinutes() throws PSException {
		try {
			return options.getMinutes();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets the number of minutes.
	 * 
	 * @param numberOfMinutes number of minutes the simulation should run
	 * @throws PSException if the number of minutes is not greater than 0
	 */
	public void setNumberOfMinutes(int numberOfMinutes) throws PSException {
		if (numberOfMinutes <= 0)
			throw new PSException(bundle.getString("BadMinutesMsg"));
		try {
			options.setMinutes(numberOfMinutes);
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Gets the perform resource leveling setting.
	 *
	 * @return the perform resource leveling setting
	 */
	public boolean getPerformResourceLeveling() throws PSException {
		try {
			return options.isResourceLeveling();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets the perform resources leveling setting.
	 * 
	 * @param performResourceLeveling perform resource leveling setting
	 */
	public void setPerformResourceLeveling(boolean performResourceLeveling) throws PSException {
		try {
			options.setResourceLeveling(performResourceLeveling);
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Returns the confidence.
	 *
	 * @return the confidence.
	 */
	public double getConfidence() throws PSException {
		try {
			return options.getConfidence();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets the confidence level.
	 * 
	 * @param confidence confidence level, at least 0 and below 1
	 */
	public void setConfidence(double confidence) throws PSException {
		// Confidence must lie in [0, 1); 1 itself is refused.
		if (confidence < 0 || confidence >= 1)
			throw new PSException(bundle.getString("BadConfidenceMsg"));
		try {
			options.setConfidence(confidence);
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Returns the time interval to which round buffer duration.
	 *
	 * @return the time interval to which round buffer duration.
	 */
	public int getRoundBufferDurationTo() throws PSException {
		try {
			return TimeIntervals.convertTimeScaleToInterval(options.getRoundingScale().getOrdinal());
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets the rounding scale.
	 * 
	 * @param roundingScale time interval to which buffer durations are rounded
	 */
	public void setRoundBufferDurationTo(int roundingScale) throws PSException {
		try {
			options.setRoundingScale(TimeIntervals.convertIntervalToTimeScale(roundingScale));
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets a field to update.
	 * 
	 * @param category the category of the object for both fields
	 * @param targetFieldName the name of the target field to be set/cleared
	 * @param sourceFieldName the name of the source field to be set/cleared
	 * @param isClearedOnResched specifies whether the target field should be cleared or set to the calculated value (if
	 *          true, it is cleared)
	 * @throws PSException if the fields do not exist, do not have the same type or the target is not a calculated field
	 */
	public void addFieldUpdate(int category, String targetFieldName, String sourceFieldName, boolean isClearedOnResched) throws PSException {

		// Only categories 1 and 2 are accepted, and both fields are looked up in that same
		// category's provider.
		if (category != 1 && category != 2)
			throw new InvalidDataException(null, res.getString("The_category_parameter_must"));
		DefaultFieldListProvider de = sandbox.getFieldListProvider(category);
		Field ft = FieldAccessor.findField(targetFieldName, de);
		Field fs = FieldAccessor.findField(sourceFieldName, de);
		if (ft == null)
			throw new PSException(MessageFormat.format(res2.getString("_does_not_exist_in_the_system_"), new Object[] { targetFieldName }));
		if (fs == null)
			throw new PSException(MessageFormat.format(res2.getString("_does_not_exist_in_the_system_"), new Object[] { sourceFieldName }));
		// Source and target must have the same data type, and the target must be a calculated
		// field.
		if (ft.getDataType() != fs.getDataType()) // compare the field type
			throw new PSException(res3.getString("The_target_and_source_fields"));
		if (!ft.isCalculated())
			throw new PSException(res3.getString("The_target_field_must_be_a"));

		PooledRiskSetUpDialog.ClearableFieldUpdater updater = new PooledRiskSetUpDialog.ClearableFieldUpdater();
		// Uses the cleared flag as given: true clears the target on reschedule, false sets it to
		// the source value.
		updater.setCleared(isClearedOnResched); // True means cleared
		updater.sourceField = fs;
		((FieldUpdater) updater).targetField = ft;
		// Unlike the other setters, failures here are not wrapped, and adding the same pair twice
		// adds two updaters.
		options.getUpdaters().add(updater);
	}

	/**
	 * Clears the field updates list.
	 */
	public void clearFieldUpdateList() throws PSException {
		try {
			List updaters = options.getUpdaters();
			// A null updater list is left as is.
			if (updaters != null)
				updaters.clear();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	
	/**
	 * Gets the options for a level resource.
	 *
	 * @return options for a level resource
	 */
	public PooledRiskLevelResourceOptions getLevelResourceOptions() {
		// Stays null until set; the constructor creates no level resource options.
		return levelResourceOptions;
	}

	/**
	 * Sets the options for a level resource.
	 *
	 * @param levelResourceOptions options for a level resource
	 */
	public void setLevelResourceOptions(PooledRiskLevelResourceOptions levelResourceOptions) {
		this.levelResourceOptions = levelResourceOptions;
	}
 
	
	/**
	 * Gets the recalculate buffers flag.
	 *
	 * @return the recalculate buffers flag.
	 */
	public boolean getRecalculateBuffers() throws PSException {
		try {
			return options.isRecalcBufferStart();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets the recalculate buffers flag.
	 * 
	 * @param recalculateBuffers recalculate buffers flag.
	 */
	public void setRecalculateBuffers(boolean recalculateBuffers) throws PSException {
		try {
			options.setRecalcBufferStart(recalculateBuffers);
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Gets the lock buffers flag.
	 * 
	 * @return the lock buffers flag.
	 */
	public boolean getLockBuffers() throws PSException {
		try {
			return options.isLockBuffers();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets the lock buffers flag.
	 * 
	 * @param lockBuffers lock buffers flag.
	 */
	public void setLockBuffers(boolean lockBuffers) throws PSException {
		try {
			options.setLockBuffers(lockBuffers);
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Gets the save buffer expected finish flag.
	 *
	 * @return the buffer expected finish flag.
	 */
	public boolean getSaveBufferExpectedFinish() throws PSException {
		try {
			return options.isBufferExpectedFinish();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets the save buffer expected finish flag.
	 * 
	 * @param saveBufferExpectedFinish save buffer expected finish flag
	 */
	public void setSaveBufferExpectedFinish(boolean saveBufferExpectedFinish) throws PSException {
		try {
			options.setBufferExpectedFinish(saveBufferExpectedFinish);
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}
	
	
	



}
