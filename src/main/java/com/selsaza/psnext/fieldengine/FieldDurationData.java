/*
 * Holds a duration as a long tick count plus a TimeScale, and lets the field engine serialize,
 * parse, format and combine it with other field values. Parsing in parse2 reads a number and an
 * optional unit suffix, then turns the number into ticks using the scale's tick length; the nested
 * format classes and the shared formats list decide how the value is printed. Arithmetic and
 * comparison methods switch on the operand's integer type code (5 for this class, 7 for effort, 4
 * for date, among others) and cast the operand to the matching class. Serialization writes a
 * version int, the superclass state, the tick count and then the scale ordinal, and reading must
 * follow the same order.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.SimpleTypeContainer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class FieldDurationData extends FieldData{
	
	/**
	 * Shared by every instance; getText looks up its "duration" key.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("fieldengine.FieldDurationData");
	
	/**
	 * Reuses the effort format for durations: the constructors only forward to it, the TimeScale
	 * overloads pass the scale's ordinal, and the three-argument one sets clockStyle to 0.
	 */
	public static class durationFormat extends FieldEffortData.effortFormat{
		
		public durationFormat() {
			super();
		}
		
		public durationFormat(int scale, int precision, boolean kind, int clockStyle){
			super(scale, precision, kind, clockStyle);
		}
		
		public durationFormat(TimeScale scale, int precision, boolean kind, int clockStyle){
			super(scale.getOrdinal(), precision, kind, clockStyle);
		}
		
		public durationFormat(TimeScale scale, int precision, boolean kind){
			this(scale, precision, kind, 0);
		}
		
		public static final long serialVersionUID = -7255704104336693147L;
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
	        // Version 1 marks streams written here; readExternal compares against it to adjust
	        // older data.
	        int version = 1;
	        out.writeInt(version);
	        super.writeExternal(out);
	    }
		
		@Override
	    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	        // The version must be read before the base state because writeExternal wrote it first.
	        int version = in.readInt();
	        super.readExternal(in);
	        // Only streams tagged version 0 that stored a precision of 1 are changed, and they
	        // come back with precision 0; version 1 streams keep their stored precision.
	        if (version == 0 && precision == 1)
	           precision = 0;
	     }
		
		@Override
		public FieldFormat withPrecision(int newPrec, int newScale){
	    	return new durationFormat(newScale, newPrec, isGrouped(), precision);
	    }	
	}
	
	/**
	 * Prints durations as a plain number with two decimals in US notation, followed directly by
	 * the scale's label key, and supplies the starting scale when parse2 is given this format.
	 */
	public static class XMLUnitlessEnFormat extends FieldFormat{
		/**
		 * Built by initFormat, which the constructor calls.
		 */
		private transient NumberFormat decimalFormat;
		/**
		 * Starting scale for parse2; format ignores it and uses the data's own scale instead.
		 */
		public TimeScale scale = null;
		
		public XMLUnitlessEnFormat() {
			this(TimeScale.day);
		}
		
		public XMLUnitlessEnFormat(TimeScale scale) {
			super(8);
			this.scale = scale;
			initFormat();
		}
		
		public NumberFormat getDecimalFormat(){
			return decimalFormat;
		}
		
		private void initFormat(){
			// The 0.00 pattern always shows two decimals and at least one integer digit, so 0.5
			// prints as 0.50, and Locale.US fixes the decimal point regardless of the default
			// locale.
			decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		}
		
		@Override
		public boolean accepts(FieldData data){
			// format casts its argument to FieldDurationData, so only duration data is accepted.
			return (data instanceof FieldDurationData);
		}
		
		@Override
	    public String format(FieldData data){
			FieldDurationData dData = (FieldDurationData)data;
			TimeScale sc = timeScaleOf(dData);
			long ticks = durationOf(dData);
			// The division is done in floating point, so with a tick length of 8,
			// 20 ticks prints as 2.50.
			double num = (double) ticks / sc.getTickLength();
			String r = decimalFormat.format(num);
			// The label key is appended with no space between it and the number.
			r += sc.getLabelKey(); 
			return r;
		}
	}
	
	/**
	 * Accepts any data and returns itself for any precision change; its flag only changes how
	 * parse2 reads the text that follows the number.
	 */
	public static class Format extends FieldFormat {
		public Format() {
			super(8);
		}
		
		@Override
		public FieldFormat withPrecision(int newDisplayPrec, int newScale) {
			return this;
		}
		
		@Override
	    public boolean accepts(FieldData data){
	        return true;
	    }
	    
	    /**
	     * When true, parse2 skips a single 'e' that comes directly after the number before looking
	     * for a unit.
	     */
	    private boolean flag = false;

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			int version = 0;
			out.writeInt(version);
			super.writeExternal(out);
			// The flag is written after the base state, and readExternal reads it back in that
			// same position.
			out.writeBoolean(flag);
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// The version is read only to keep the stream aligned; the layout does not depend on
			// it.
			int version = in.readInt();
			super.readExternal(in);
			flag = in.readBoolean();
		}
		
		public void setFlag(boolean f) {
			flag = f;
		}
		
		public boolean getFlag() {
			return flag;
		}
		
		public static final long serialVersionUID = (long) -6565608883761881928L;
	}

	/**
	 * Shared list returned by getChoices, filled once by the static block with two hour formats at
	 * precision 2 that differ only in the boolean kind argument.
	 */
	public static final LinkedNodeList formats = new LinkedNodeList();
	
	public static final long serialVersionUID = 5367764325410871348L;
	
	static{
		formats.add(new durationFormat(TimeScale.hour, 2, true));
		formats.add(new durationFormat(TimeScale.hour, 2, false));
	}
	
	public FieldDurationData(){
		// The cast selects the FieldSandbox constructor; a bare null would match the copy
		// constructor as well and would not compile.
		this((FieldSandbox)null);
	}
	
	/**
	 * Length in ticks of timeScale; parse2 multiplies the parsed number by the tick length, so 2.5
	 * at a tick length of 8 is stored as 20.
	 */
	private long duration;
	/**
	 * Despite the transient mark, writeValue writes it as an ordinal and readValue restores it, so
	 * it is part of the external form.
	 */
	private transient TimeScale timeScale = TimeScale.day;
	
	public FieldDurationData(FieldSandbox sb){
		super(sb);
		// resetState only zeroes the duration, so timeScale keeps its day default.
		resetState();
	}
	
	public FieldDurationData(FieldSandbox sb, long value, TimeScale timeScale){
		super(sb);
		this.duration = value;
		this.timeScale = timeScale;
	}
	
	public FieldDurationData(FieldDurationData duration){
		super(duration);
		// The tick count is copied and the same TimeScale reference is shared with the source.
		this.duration = duration.duration;
		this.timeScale = duration.timeScale;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
        int version = 0;
        out.writeInt(version);
		super.writeExternal(out);
		// After the version and base state come the long duration and then the int scale ordinal,
		// which readExtra and readValue read in that order.
		writeFields(out);
	}

	public void writeFields(ObjectOutput out) throws IOException {
		out.writeLong(duration);
		writeValue(out);
	}
	
	@Override
	public void writeValue(ObjectOutput out) throws IOException {
		out.writeInt(timeScale.getOrdinal());
	}

	@Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version is consumed but not checked.
        int version = in.readInt();
		super.readExternal(in);
		readExtra(in);
	}
    
	@Override
    public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
        duration = in.readLong();
        readValue(in);
    }
    
	@Override
	public void readValue(ObjectInput in) throws IOException, ClassNotFoundException {
		// Restores the scale from the ordinal written by writeValue.
		timeScale = TimeScale.forOrdinal(in.readInt());
	}
	
	// type code of duration data
	@Override
	public int getTypeCode(){
		// Code 5 is the value that the switches in this class, and those of other field types, use
		// to recognise durations.
		return 5;
	}
	
	@Override
	public String getText() {
		return bundle.getString("duration");
	}
	
	public long getDuration(){
		return duration;
	}
	
	@Override
	public double getDoubleValue(){
		// Returns raw ticks, not a value converted to any unit.
		return (double) duration;
	}
	
	@Override
	public void setDoubleValue(double val){
		// The cast truncates toward zero, so 2.9 is stored as 2 ticks.
		this.duration = (long) val;
	}
	
	@Override
	public TimeScale getTimeScale(){
		return timeScale;
	}
	
	/** Sets the duration (in the stored unit, as setDuration). */
	public void setValue(long duration){
		setDuration(duration);
	}

	public void setDuration(long duration){
		this.duration = duration;
	}
	
	@Override
	public double getNumericValue(FieldFormat format){
		// The raw tick count is handed to the format, which performs any unit conversion.
		return format.convertValue((double)getDuration());
	}
	
	/**
	 * Reads the same field as getTimeScale; copyFrom uses it.
	 */
	public TimeScale getTimeScale2(){
		return timeScale;
	}
	
	@Override
	public void scaleTo(TimeScale newScale){
		timeScale = newScale;
	}
	
	@Override
	public void copyFrom(FieldData source){
		// Only the scale is taken from the source, and the tick count is left unchanged; sources
		// that are not durations are ignored.
		if (source instanceof FieldDurationData)
			scaleTo(((FieldDurationData)source).getTimeScale2());
	}

	@Override
	public int parse2(String text, FieldFormat format){
		// Sets duration, and possibly timeScale, from text and returns the number of characters
		// consumed; the kind of format decides which branch parses it.
		int length = 0;
		if (format instanceof XMLUnitlessEnFormat){
			// The format's scale is used until a number is found, after which the text's suffix
			// code replaces it.
			timeScale = ((XMLUnitlessEnFormat)format).scale;
			SimpleTypeContainer numContainer = new SimpleTypeContainer();
			int parsedChars = FieldDoubleData.parseNumber(text, numContainer, format);
			if (numContainer.value != null){
				// The rest of the text is taken as a scale code, and its length is added to
				// the returned count.
				String str = text.substring(parsedChars);
				timeScale = TimeScale.fromCode(str);
				// A 3-character number followed by a 1-character suffix returns 4, because the
				// whole remainder counts as the suffix.
				length += parsedChars + str.length();
				duration = (long)((Double)numContainer.value * timeScale.getTickLength());
			}
			else
				duration = 0;
		}
		else if (format instanceof FieldEffortData.XMLEffortFormat){
			// parseDuration yields ticks directly, so no tick-length conversion happens, and on
			// success the entire text counts as consumed.
			Long dur = ((FieldEffortData.XMLEffortFormat)format).parseDuration(text);
			if (dur != null){
				duration = dur;
				length = text.length();
			}
			else{
				duration = 0;
				length = 0;
			}
		}
		else{
		
			// Any other format, or none, goes through the number parser and then an optional unit
			// word.
			SimpleTypeContainer numContainer = new SimpleTypeContainer();
			int parsedChars = FieldDoubleData.parseNumber(text, numContainer, format);
			if (numContainer.value != null){
				String str = text.substring(parsedChars);
				length += parsedChars;
				if ((format instanceof Format)
			        && (((Format)format).getFlag())
			        && str.length() > 0
				    && (str.charAt(0) == 'e')){
					// The skipped 'e' is added to the consumed count, so it is not mistaken for
					// the start of a unit.
					str = str.substring(1);
					length++;
				}
				
				// A positive score means a unit was recognised; the score is added to the consumed
				// count, and that unit's scale becomes timeScale.
				TimeScale.ParseInfo tiInfo = TimeScale.parse(str, false);
				TimeScale scale = timeScale;
				if (tiInfo.getScore() > 0) {
					length += tiInfo.getScore();
					timeScale = tiInfo.getScale();
					scale = timeScale;
				}
				else if (format != null
						&& format instanceof FieldEffortData.effortFormat
						&& ((FieldEffortData.effortFormat)format).getScaleIndex() != -1)
					scale = ((FieldEffortData.effortFormat)format).getFormatScale();
		
				// For example, the number 2 at a tick length of 8 gives 16 ticks; fractional
				// results are truncated.
				duration = (long)((Double)numContainer.value * scale.getTickLength());
			}
			else
				duration = 0;
		}
		return length;
	}
	
	@Override
	public String format2(FieldFormat format){
		// Falls back to getDefaultFormat when no format is given.
		if (format != null)
			return format.format(this);
		return getDefaultFormat().format(this);
	}
	
	@Override
	public void resetState(){
		duration = 0;
	}
	
	@Override
	public boolean isEditable(){
		return duration == 0;
	}
	
	@Override
	public FieldFormat getDefaultFormat(){
		// getDefaultFormat and getEffectiveFormat both use noOverride at precision 2, and they
		// differ only in the kind flag (true here, false in the effective format).
		return new durationFormat(TimeScale.noOverride, 2, true);
	}

	@Override
	public FieldFormat getEffectiveFormat(){
		return new durationFormat(TimeScale.noOverride, 2, false);
	}

	@Override
	public Object clone(){
		// Delegates to the copy constructor, so the clone keeps this sandbox and scale.
		return new FieldDurationData(this);
	}
	
	@Override
	public FieldData negate(FieldSandbox sandbox) throws FieldOperateException{
		return new FieldDurationData(sandbox, Math.abs(duration), timeScale);
	}
	
	@Override
	public FieldData multiply(FieldSandbox sandbox, FieldData aOperand) throws FieldOperateException{
		// A null operand yields a copy of this value.
		if(aOperand == null)
			return (FieldData)clone();
		switch(aOperand.getTypeCode()){
			case 4 : // date
				return new FieldDateData(sandbox, duration + ((FieldDateData)aOperand).getLongValue(), ((FieldDateData)aOperand).usesLocalCalendar());
			case 5 : // duration
				// Every duration result here takes this value's scale, not the operand's.
				return new FieldDurationData(sandbox, duration + ((FieldDurationData)aOperand).duration, this.timeScale);
			case 7 : // effort
				return new FieldDurationData(sandbox, duration + (long)((FieldEffortData)aOperand).getHours(), this.timeScale);
			default :
				throw(new FieldOperateException());
		}
	}
	
	@Override
	public FieldData divide(FieldSandbox sandbox, FieldData aOperand) throws FieldOperateException{
		if(aOperand == null)
			return new FieldDurationData(sandbox, -duration, this.timeScale);
		switch(aOperand.getTypeCode()){
			case 5 : // duration
				return new FieldDurationData(sandbox, duration - ((FieldDurationData)aOperand).duration, this.timeScale);
			case 7 : // effort
				return new FieldDurationData(sandbox, duration - (long)((FieldEffortData)aOperand).getHours(), this.timeScale);
			default :
				throw(new FieldOperateException());
		}
	}
	
	@Override
	public FieldData modulo(FieldSandbox sandbox, FieldData aOperand) throws FieldOperateException {
		switch (aOperand.getTypeCode()) {
			case 0 : // integer
				// The integer branch keeps exact long arithmetic; the double and cost branches
				// truncate the product to long.
				return new FieldDurationData(sandbox, duration * ((FieldIntegerData)aOperand).getIntValue(), this.timeScale);
			case 1 : // double
				return new FieldDurationData(sandbox, (long)(duration * ((FieldDoubleData)aOperand).getDoubleValue()), this.timeScale);
			case 8 : // cost
				return new FieldDurationData(sandbox, (long)(duration * ((FieldCostData)aOperand).getValue()), this.timeScale);
			case 9 : // cost rate
				return new FieldCostData(sandbox, duration * ((FieldCostRateData)aOperand).getRate());
			case 6 : // rate
				return new FieldEffortData(sandbox, duration * ((FieldRateData)aOperand).getRate(), ((FieldRateData)aOperand).getEffortScale());
			case 17 : // unit rate
				FieldUnitRateData urd = (FieldUnitRateData)aOperand;
				return new FieldUnitData(sandbox, duration * urd.getRate(), urd.getUnitGroup(), urd.getUnit());
			default :
				throw(new FieldOperateException());
		}
	}
	
	@Override
	public FieldData power(FieldSandbox sandbox, FieldData aOperand) throws FieldOperateException{
		switch(aOperand.getTypeCode()){
			case 5 : // duration
				long op = ((FieldDurationData)aOperand).getDuration();
				// The two tick counts give a plain ratio as a double, so 30 over 12 yields 2.5; a
				// zero divisor returns 0 instead of dividing, and the other branches follow the
				// same rule.
				return new FieldDoubleData(sandbox, op == 0 ? 0 : ((double)duration)/op);
			case 7 : // effort
				FieldEffortData aFEffData = (FieldEffortData)aOperand;
				double hours = aFEffData.getHours();
				return new FieldRateData(sandbox, hours == 0 ? 0.0 : (long)(duration/hours), 
										timeScale, aFEffData.getTimeScale3());
			case 6 : // rate
				double rate = ((FieldRateData)aOperand).getRate();
				return new FieldEffortData(sandbox, rate == 0 ? 0.0 : (long)(duration/rate), timeScale);
			case 0 : // integer
				int eo = ((FieldIntegerData)aOperand).getIntValue();
				return new FieldDurationData(sandbox, eo == 0 ? 0 : (long)(((double)duration)/eo), this.timeScale);
			case 1 : // double
				double eod = ((FieldDoubleData)aOperand).getDoubleValue();
				return new FieldDurationData(sandbox, eod == 0 ? 0 : (long)(duration/eod), this.timeScale);
			case 8 : // cost
				return new FieldDurationData(sandbox, ((FieldCostData) aOperand).getValue() == 0 ? 0 : (long)(duration/((FieldCostData) aOperand).getValue()), this.timeScale);
			default :
				throw(new FieldOperateException());
		}
	}
	
	@Override
	public boolean isTypeCompatible(FieldData operand, boolean strict){
		// The base class answer is checked first; otherwise only durations and efforts are
		// compatible.
		if (super.isTypeCompatible(operand, strict))
			return true;
		switch(operand.getTypeCode()){
			case 5 : // duration
				return true;
			case 7 : // effort
				return true;
			default : 
				return false;
		}
	}

	@Override
	public FieldData coerceTo(FieldSandbox sandbox, FieldData operand, boolean strict) {
		FieldData coerced = super.coerceTo(sandbox, operand, strict);
		if (coerced != null)
			return coerced;
		switch (operand.getTypeCode()) {
			case 5 : // duration
				return new FieldDurationData(this);
			case 7 : // effort
				// The raw tick count and scale are passed unchanged into the effort value.
				return new FieldEffortData(sandbox, duration, timeScale);
			default :
				return null;
		}
	}
	
	@Override
	public boolean acceptsOperand(FieldData operand){
		switch(operand.getTypeCode()){
			case 5 : // duration
				return true;
			case 7 : // effort
				return true;
			default : 
				return false;
		}
	}

	@Override
	public int hashCode(){
		// The long is widened to a double, and the bits of that double are folded into 32 bits by
		// XORing the high and low halves, so equal tick counts always hash equally.
		long longValue = Double.doubleToLongBits(duration);
		return (int)(longValue ^ (longValue >>> 32));
	}
	
	@Override
	public int compareValues(FieldSandbox sandbox, FieldData otherData){
		// Only the sign of the difference is returned, so any gap collapses to 1, -1 or 0.
		long delta;
		switch (otherData.getTypeCode()) {
			case 5 : // duration
				delta = duration - ((FieldDurationData)otherData).duration;
				break;
			case 7 : // effort
				delta = duration - (long)((FieldEffortData)otherData).getHours();
				break;
			default :
				// For other types, data that is not editable is ordered by the difference in type
				// codes, while editable data is compared with this duration as if it were zero.
				if (!otherData.isEditable())
					return getTypeCode() - otherData.getTypeCode();
				
				delta = duration;
		}
		
		return delta > 0 ? 1 : delta < 0 ? -1 : 0;
	}
	
	@Override
	public FieldData assign(FieldSandbox sandbox, FieldData operand) throws FieldOperateException{
		if (getTypeCode() == operand.getTypeCode()){
			// Keeps the smaller of the two tick counts and returns this instance after changing it
			// in place.
			if (duration > ((FieldDurationData)operand).duration)
				duration = ((FieldDurationData)operand).duration;
			return this;
		}
		else
			throw(new FieldOperateException());
	}
	
	@Override
	public FieldData append(FieldSandbox sandbox, FieldData operand) throws FieldOperateException{
		if (getTypeCode() == operand.getTypeCode()){
			// Keeps the larger of the two tick counts, again changing this instance in place.
			if (duration < ((FieldDurationData)operand).duration)
				duration = ((FieldDurationData)operand).duration;
			return this;
		}
		else
			throw(new FieldOperateException());
	}
	
	@Override
	public FieldData increment(FieldSandbox sandbox, FieldData operand) throws FieldOperateException {
		if (getTypeCode() == operand.getTypeCode()) {
			// Adds the operand's ticks to this instance in place; the scale does not change.
			duration += ((FieldDurationData)operand).duration;
			return this;
		}
		else     
			throw(new FieldOperateException());
	}
	
	@Override
	public LinkedNodeList getChoices(){
		// Returns the shared static list itself, so changes made to it affect every duration.
		return formats;
	}
	
	@Override
	public int getScaleKind(FieldFormat fmt){
		return 1;
	}
	
	@Override
	public int getDecimalPlaces(FieldFormat fmt){
		return 3;
	}
	
	/**
	 * These static accessors let XMLUnitlessEnFormat.format read the private scale and tick count.
	 */
	public static TimeScale timeScaleOf(FieldDurationData src){
		return src.timeScale;
	}
	
	public static long durationOf(FieldDurationData src){
		return src.duration;
	}

}
