/*
 * Defines the shared time scales from unit through year, each with an ordinal that is both its
 * position in the static scales list and its index into the tick-length Vector kept in the current
 * StaticContainer's recentFiles field. Tick lengths start from built-in working-time defaults (an
 * 8-hour day, 5-day week, 21-day month), filled lazily on first use. apply replaces them when a
 * persisted TimeScale record is loaded through loadPersistent, reload or loadFromDatabase. Rate
 * pairs two scales into an effort-per-period unit whose int key packs both ordinals, and the
 * static rates Vector lists the allowed pairs. Subclasses supply floor, ceil and roundToUnit on
 * PlainDate, while the base class provides labels, code and keyword lookup, neighbour navigation,
 * and an iterator that can skip the unit scale.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <p>Base class of the time scales.</p>
 */
@SuppressWarnings("unchecked")
public abstract class TimeScale implements Externalizable, Unit {
    public static final long serialVersionUID = 8368972715069371670L;

    /**
     * Pairs a numerator scale (from) with a period scale (to); both ordinals are packed into one
     * int key, from in the low two digits.
     */
    public static class Rate {
        public Rate(TimeScale a, TimeScale b) {
            this.from = a;
            this.to = b;
        }
        /**
         * Rebuilds a rate from its key: the low two digits give from and the rest give to, so key
         * 403 gives from = hour (3) and to = day (4). Digits with no listed scale fall back to
         * noOverride via forOrdinal.
         */
        public Rate(int key) {
            int quotient;

            quotient = key / 100;

            this.from = forOrdinal(key % 100);
            this.to = forOrdinal(quotient);
        }
        public TimeScale from, to;
        public static int encode(int from, int to)
        {
            // Example: encode(3, 4) = 3 + 400 = 403. Keys stay distinct only while from is below
            // 100, which holds for the ordinals 0..8 in scales.
            return from + 100 * to;
        }
        public int getKey() {
            return encode(this.from.getOrdinal(), this.to.getOrdinal());
        }
        @Override
        public String toString() {
            // A target of unit or noOverride gets a fixed text from the class bundle; otherwise
            // the plural label of from, the bundle's slash text and the singular label of to are
            // joined.
            if (this.to == unit) {
                return resources.getString("_scaleless_");
            }
            else if (this.to == noOverride) {
                return resources.getString("_No_override_");
            }
            else {
                return this.from.getLabel(true) + resources.getString("slash") + this.to.getLabel(false);
            }
        }
        public static int decodeFrom(int key) {
            return key % 100;
        }
        public static int decodeTo(int key) {
            return key / 100;
        }
        @Override
        public boolean equals(Object other) {
            // Rates compare by their two scales; an Integer is compared with the packed key, so
            // the hour-per-day rate equals Integer 403.
            if (other instanceof Rate) {
                return this.from.equals(((Rate)other).from) && this.to.equals(((Rate)other).to);
            }
            else if (other instanceof Integer) {
                return this.from.getOrdinal() + this.to.getOrdinal() * 100 == ((Integer)other).intValue();
            }
            return false;
        }
    }

    /**
     * Free text per scale set through setOriginalText; apply fills it from the persisted record's
     * tick text. It is not part of the externalized form.
     */
    private String unitName;
    /**
     * Bundle for the fixed texts used by Rate.toString.
     */
    public static ResourceBundle resources =
        ExtResourceBundle.forBaseName("framework.TimeScale");


    /**
     * Ordered list from unit to year; each scale sits at the index equal to its ordinal, which
     * forOrdinal, the rate loop and the tick-length Vector rely on. none and noOverride are not
     * added to it.
     */
    static public final LinkedNodeList scales = new LinkedNodeList();

    /**
     * none has ordinal -1, so getTickLength gives it 1 and getInternalId gives it 0.
     */
    static public final TimeScale none = new NoneTimeScale(-1);
    static public final TimeScale noOverride = new NooverrideTimeScale();
    static public final TimeScale unit = new UnitTimeScale(0);
    static public final TimeScale second = new SecondTimeScale(1);
    static public final TimeScale minute = new MinuteTimeScale(2);
    static public final TimeScale hour = new HourTimeScale(3);
    static public final TimeScale day = new DayTimeScale(4);
    static public final TimeScale week = new WeekTimeScale(5);
    static public final TimeScale month = new MonthTimeScale(6);
    static public final TimeScale quarter = new QuarterTimeScale(7);
    static public final TimeScale year = new YearTimeScale(8);

    // The names other classes use for the scales above.
    static public final TimeScale SECOND = second;
    static public final TimeScale MINUTE = minute;
    static public final TimeScale HOUR = hour;
    static public final TimeScale DAY = day;
    static public final TimeScale WEEK = week;
    static public final TimeScale MONTH = month;
    static public final TimeScale QUARTER = quarter;
    static public final TimeScale YEAR = year;
    /** The default scale of durations (lags, task durations): days, as in DefaultTimeScaleOptions. */
    static public final TimeScale DEFAULT_DURATION_SCALE = day;
    /** The default scale of efforts (work, leads): hours, as in DefaultTimeScaleOptions. */
    static public final TimeScale DEFAULT_EFFORT_SCALE = hour;
    /** The default period of rates (effort per period): days, as in FieldRateData.rateFormat. */
    static public final TimeScale DEFAULT_RATE_SCALE = day;
    static public final TimeScale f = second;
    static public final TimeScale g = minute;
    static public final TimeScale h = hour;
    static public final TimeScale i = day;

    /**
     * Allowed rate pairs, built once in the static block; element 0 is the no-override pair and
     * element 1 the scaleless unit pair.
     */
    static public final Vector rates = new Vector();

    static {
        // Adding in ordinal order keeps list position equal to ordinal; reordering these lines
        // would break scales.get(from) below and every forOrdinal lookup.
        scales.addLast2(unit);
        scales.addLast2(second);
        scales.addLast2(minute);
        scales.addLast2(hour);
        scales.addLast2(day);
        scales.addLast2(week);
        scales.addLast2(month);
        scales.addLast2(quarter);
        scales.addLast2(year);

        rates.addElement(new Rate(noOverride, noOverride)); // 0
        rates.addElement(new Rate(unit, unit));

        // pairs from minute to year, skipping quarters, by resolutions of 1 to 4
        for (int from = minute.getOrdinal(); from < year.getOrdinal(); from++) {
            if (from != quarter.getOrdinal()) {
                for (int to = from + 1; to < from + 5 && to <= year.getOrdinal(); to++) {
                    if (to != quarter.getOrdinal())
                        rates.addElement(new Rate((TimeScale) scales.get(from),
                                                  (TimeScale) scales.get(to)));
                }
            }
        }
    }



    /**
     * Fills the container's Vector with default lengths in milliseconds, sized 9 so each ordinal
     * 0..8 has a slot. Every caller runs it only when the Vector is empty.
     */
    private static void getUnitList() {
        // stuff unit of time in, in Milliseconds
        StaticContainer.getCurrentContainer().recentFiles = new Vector(year.getOrdinal() + 1);
        // setSize pads with nulls so the setElementAt calls below have slots; setElementAt on a
        // shorter Vector throws.
        StaticContainer.getCurrentContainer().recentFiles.setSize(year.getOrdinal() + 1);

        // should always be present
        StaticContainer.getCurrentContainer().recentFiles.
            setElementAt(new Long(1), TimeScale.unit.getOrdinal());

        // these default values are replaced by the stored TimeScale
        // definition, if any
        StaticContainer.getCurrentContainer().recentFiles.
            setElementAt(new Long(1000), TimeScale.second.getOrdinal()); // Second
        StaticContainer.getCurrentContainer().recentFiles.
            setElementAt(new Long(60 * 1000), TimeScale.minute.getOrdinal()); // Minute
        StaticContainer.getCurrentContainer().recentFiles.
            setElementAt(new Long(60 * 60 * 1000), TimeScale.hour.getOrdinal()); // Hour
        // A day is 480 working minutes (8 hours) = 28,800,000 ms; week, month, quarter and year
        // are 5, 21, 63 and 252 such days.
        StaticContainer.getCurrentContainer().recentFiles.
            setElementAt(new Long(480 * 60 * 1000), TimeScale.day.getOrdinal()); // Day
        StaticContainer.getCurrentContainer().recentFiles.
            setElementAt(new Long(5 * 480 * 60 * 1000), TimeScale.week.getOrdinal()); // Week
        StaticContainer.getCurrentContainer().recentFiles.
            setElementAt(new Long(21 * 480 * 60 * 1000), TimeScale.month.getOrdinal()); // Month
        StaticContainer.getCurrentContainer().recentFiles.
            setElementAt(new Long(63 * 480 * 60 * 1000), TimeScale.quarter.getOrdinal()); // Quarter
        // 252L forces long arithmetic: 252 × 480 × 60 × 1000 = 7,257,600,000 exceeds the int
        // maximum, while the quarter's 1,814,400,000 still fits.
        StaticContainer.getCurrentContainer().recentFiles.
            setElementAt(new Long(252L * 480 * 60 * 1000), TimeScale.year.getOrdinal()); // Year
    }


    /**
     * Creates a new TimeScale without keys and ordinal.
     */
    public TimeScale() {
        this(null, null, -1, null);
    }

    /**
     * The description key is stored as name, which toString, getDescription and getLabel(false)
     * use; pluralKey stays null here.
     */
    public TimeScale(String descriptionKey, String shortLabelKey, int ord, String labelKey) {
        this.name = descriptionKey;
        this.shortKey = shortLabelKey;
        this.ordinal = ord;
        this.labelKey = labelKey;
    }

    /**
     * Constructs a TimeScale with the given keys and the given ordinal.
     */
    public TimeScale(String name, String nameKey, String shortKey, int ord, String labelKey) {
        this(name, shortKey, ord, labelKey);
        // The second argument becomes the plural key read by getLabel(true).
        this.pluralKey = nameKey;
    }


    /**
     * Copy constructor.
     */
    public TimeScale(TimeScale ref) {
        // Copies the keys and ordinal but not unitName, so the copy's original text starts null.
        this.name = ref.name;
        this.shortKey = ref.shortKey;
        this.ordinal = ref.ordinal;
        this.labelKey = ref.labelKey;
        this.pluralKey = ref.pluralKey;
    }


    /**
     * The new scale carries only the ordinal; resolve3 maps that ordinal back to the shared scale.
     */
    public TimeScale toDummy() {
        return new DummyTimeScale(this.ordinal);
    }


    /**
     * Ignores its argument and returns the shared scale at this ordinal, or none for an ordinal
     * outside the list, such as -1.
     */
    public TimeScale resolve3(FieldSandbox dummy) {
        return forOrdinalOrNone(this.getOrdinal());
    }

    /** The sandbox's scale of the same ordinal (see {@link #resolve3(FieldSandbox)}). */
    public TimeScale resolve(FieldSandbox sandbox) {
        return resolve3(sandbox);
    }

    /** The length of one unit of this scale in milliseconds (see {@link #getTickLength()}). */
    public long getLength() {
        return getTickLength();
    }


    public static TimeScalePersistentObject loadPersistent(boolean locked) throws Throwable {
        TimeScalePersistentObject old_ptso = null;
        try
        {
            // Off the client nothing is read and null is returned, which apply treats as no
            // change.
            if (Util.isClient()) {
                DBMetaData md = Client.getDatabase().getMetaData();

                String selectJoin =
                    "WHERE " + SetUpTableDef.typeColumn.getFullName(md) +
                    " = " + PersistentObject.jdbcQuote("TimeScale");

                ServletConnection scon = PersistentObject.beginRemoteBlobSelect(Client.getSession(),
                                                                                Client.getDatabase(),
                                                                                SetUpTableDef.setupObjColumn,
                                                                                selectJoin,
                                                                                locked);
                try {
                // should get only one record, but we'll be paranoid and wrap this
                // in a while loop
                TimeScalePersistentObject cur_ptso = (TimeScalePersistentObject)PersistentObject.getNextRemoteBlobRecord(scon);
                old_ptso = cur_ptso;
                while (cur_ptso != null) {
                    cur_ptso = (TimeScalePersistentObject)PersistentObject.getNextRemoteBlobRecord(scon);
                }
                } finally {
                    // In a finally block, so the remote select is ended even when reading a record
                    // throws.
                    PersistentObject.endRemoteBlobSelect(scon);
                }

                // if desired, verify lock
                if (locked && old_ptso != null && !old_ptso.isLockedByCurrentUser()) {
                    throw new LockException(old_ptso);
                }
            }

            return old_ptso;
        }
        finally
        {
            // The return value was already evaluated, so clearing the local here does not change
            // what the caller gets.
            old_ptso = null;
        }
    }


    /**
     * Database-side counterpart of loadPersistent: reads straight from the given database, applies
     * only the first matching row, and reports failures through Verify instead of throwing; with
     * no row the tick lengths are left as they are.
     */
    public static void loadFromDatabase(Database database)
    {
        ResultSet rs = null;
        try
        {
            String selectJoin =
                "WHERE " + SetUpTableDef.typeColumn.getFullName(database.getMetaData()) +
                " = " + PersistentObject.jdbcQuote("TimeScale");

            rs = PersistentObject.blobSelect(database, selectJoin, SetUpTableDef.setupObjColumn);

            if (rs.next()) apply((TimeScalePersistentObject)PersistentObject.loadFromBlobResultSet(rs, SetUpTableDef.setupObjColumn, database.getMetaData()));
        }
        catch (Throwable e)
        {
            Verify.error(e, "Could not get timescale data.");
        }
        finally
        {
            try
            {
                // Closing runs even after a failed select; a failure to close is only logged as a
                // warning.
                PersistentObject.close(rs);
            }
            catch (Throwable e)
            {
                Verify.warning(e, "Could not close result set");
            }
        }
    }


    public static void reload(boolean locked) throws Throwable {
        TimeScalePersistentObject ptso = null;

        try
        {
            ptso = loadPersistent(locked);
        }
        finally
        {
			// If loadPersistent throws, ptso is still null, so apply changes nothing and the
			// exception propagates to the caller.
			apply(ptso);
        }
    }


	/**
	 * Apply a persistent object to the transient store.
	 * @param ptso
	 * @throws Throwable
	 */
	public static void apply(TimeScalePersistentObject ptso) throws Throwable {
		// A null record leaves every stored length and text unchanged.
		if (ptso != null) {
			// Fills the defaults first so the Vector has the 9 slots setElementAt needs; the unit
			// slot keeps its default of 1 since nothing below overwrites it.
			if (StaticContainer.getCurrentContainer().recentFiles.size() == 0) {
				getUnitList();
			}
			StaticContainer.getCurrentContainer().recentFiles.
			setElementAt(new Long(ptso.getSecondWorkTicks()), second.getOrdinal()); // Second
			StaticContainer.getCurrentContainer().recentFiles.
			setElementAt(new Long(ptso.getMinuteWorkTicks()), minute.getOrdinal()); // Minute
			StaticContainer.getCurrentContainer().recentFiles.
			setElementAt(new Long(ptso.getHourWorkTicks()), hour.getOrdinal()); // Hour
			StaticContainer.getCurrentContainer().recentFiles.
			setElementAt(new Long(ptso.getDayWorkTicks()), day.getOrdinal()); // Day
			StaticContainer.getCurrentContainer().recentFiles.
			setElementAt(new Long(ptso.getWeekWorkTicks()), week.getOrdinal()); // Week
			StaticContainer.getCurrentContainer().recentFiles.
			setElementAt(new Long(ptso.getMonthWorkTicks()), month.getOrdinal()); // Month
			StaticContainer.getCurrentContainer().recentFiles.
			setElementAt(new Long(ptso.getQuarterWorkTicks()), quarter.getOrdinal()); // Quarter
			StaticContainer.getCurrentContainer().recentFiles.
			setElementAt(new Long(ptso.getYearWorkTicks()), year.getOrdinal()); // Year

			// The persisted text of each length is kept next to the number; getOriginalText
			// returns it.
			TimeScale.second.setOriginalText(ptso.getSecondWorkTicksText() );
			TimeScale.minute.setOriginalText(ptso.getMinuteWorkTicksText() );
			TimeScale.hour.setOriginalText(ptso.getHourWorkTicksText() );
			TimeScale.day.setOriginalText(ptso.getDayWorkTicksText() );
			TimeScale.week.setOriginalText(ptso.getWeekWorkTicksText() );
			TimeScale.month.setOriginalText(ptso.getMonthWorkTicksText() );
			TimeScale.quarter.setOriginalText(ptso.getQuarterWorkTicksText() );
			TimeScale.year.setOriginalText(ptso.getYearWorkTicksText() );

			// The record's minimum days in the first week and its week start go into the current
			// container's threadPoolSize and maxRetries fields.
			StaticContainer.getCurrentContainer().threadPoolSize = ptso.getMinDaysInFirstWeek();
			StaticContainer.getCurrentContainer().maxRetries = ptso.getWeekStart();
		}
	}


    /**
     * <p>Save a TimeScale.</p>
     */
    public static void save(long baseRecordId, boolean sync) {
        // Only a client saves; elsewhere the call returns without writing.
        if (!Util.isClient()) return;

        TimeScalePersistentObject ptso = new TimeScalePersistentObject(baseRecordId, -99);
        ptso.setDBstate(3);

        POSaver saver = new POSaver(ptso);
        saver.save();

        if (sync) {
            // Sandbox.notifyChanged receives the TimeScale type name only when sync is set.
            Sandbox.notifyChanged("TimeScale");
        }
    }


    public long getTickLength() {
        // Ordinal -1 (none, or a scale built with the no-argument constructor) has no slot, so it
        // counts as 1 ms.
        if (this.ordinal == -1) return 1;

        // Lazy fill on first use; lengths are read from the current container, so they can differ
        // between containers.
        if (StaticContainer.getCurrentContainer().recentFiles.size() == 0)
            getUnitList();

        return ((Long) StaticContainer.getCurrentContainer().recentFiles.
                elementAt(this.getOrdinal())).longValue();
    }

    /**
     * Same fields as the copy constructor; unitName is left as it was.
     */
    public void copyFrom(TimeScale ref) {
        this.name = ref.name;
        this.shortKey = ref.shortKey;
        this.ordinal = ref.ordinal;
        this.labelKey = ref.labelKey;
        this.pluralKey = ref.pluralKey;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version 1 marks that labelKey follows; pluralKey and unitName are not written, and
        // readExternal does not restore them.
        out.writeInt(1); // externalization version
        out.writeObject(name);
        out.writeObject(shortKey);
        out.writeInt(ordinal);
        out.writeObject(labelKey);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads must follow writeExternal's order: version, name, shortKey, ordinal, then labelKey
        // only when version is above 0.
        int version = in.readInt(); // <= 0 => old version, no labelKey
        name = (String) in.readObject();
        shortKey = (String) in.readObject();
        ordinal = in.readInt();
        if (version > 0) {
            labelKey = (String) in.readObject();
        }
        else {
            // old external representation has no labelKey
            labelKey = shortKey;
        }
    }


    public int getOrdinal() {
        return this.ordinal;
    }


    /**
     * Ordinals inside the list map to its scale; anything negative or past the list's end gives
     * noOverride.
     */
    static public TimeScale forOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < scales.size() ? (TimeScale) scales.get(ordinal) : noOverride;
    }


    /**
     * Like forOrdinal, but the fallback is none instead of noOverride.
     */
    static public TimeScale forOrdinalOrNone(int ordinal) {
        return ordinal >= 0 && ordinal < scales.size() ? (TimeScale) scales.get(ordinal) : none;
    }


    /**
     * Minute is "n" because "m" is month. The empty code gives none, any unrecognized code falls
     * back to day, and a null code throws NullPointerException.
     */
    static public TimeScale fromCode(String theCode) {
        if (theCode.equals(""))  return none;
        if (theCode.equals("u")) return unit;
        if (theCode.equals("s")) return second;
        if (theCode.equals("n")) return minute;
        if (theCode.equals("h")) return hour;
        if (theCode.equals("d")) return day;
        if (theCode.equals("w")) return week;
        if (theCode.equals("m")) return month;
        if (theCode.equals("q")) return quarter;
        if (theCode.equals("y")) return year;
        return day;
    }


    public String getLabelKey() {
        return labelKey;
    }


    /**
     * The PlainDate is changed in place by the subclass's floor and read back as milliseconds;
     * ceilTime does the same with ceil.
     */
    public long floorTime(TimeZone z, long millis) {
        PlainDate p = new PlainDate(z, millis);
        floor(p);
        return p.getMillis();
    }


    public long ceilTime(TimeZone z, long millis) {
        PlainDate p = new PlainDate(z, millis);
        ceil(p);
        return p.getMillis();
    }


    /**
     * Result of parse: the best-matching scale and its score; a null scale with score 0 means
     * nothing matched.
     */
    public static class ParseInfo {
        private TimeScale scale;
        private int score;

        public ParseInfo() {
            scale = null;
            score = 0;
        }

        public TimeScale getScale() {
            return this.scale;
        }

        public void setScale(TimeScale scale) {
            this.scale = scale;
        }

        public int getScore() {
            return this.score;
        }

        public void setScore(int score) {
            this.score = score;
        }

    }



    public abstract void floor(PlainDate p);
    public abstract void ceil(PlainDate p);

    public abstract void roundToUnit(PlainDate d);

    /**
     * The base class has no bundle, so the label methods below return their keys unchanged; a
     * subclass returning a bundle turns each key into its text, and a missing key throws
     * MissingResourceException.
     */
    public ResourceBundle getBundle() {
        return null;
    }

    @Override
    public String toString() {
        if (this.getBundle() != null) {
            return this.getBundle().getString(this.name);
        }
        return this.name;
    }

    public String getLabel(boolean pluralized) {
        // Picks the plural key or the description key; without a bundle, getLabel(true) returns
        // null when no plural key was given.
        String s = pluralized ? this.pluralKey : this.name;
        if (this.getBundle() != null) {
            return this.getBundle().getString(s);
        }
        return s;
    }

    public String getShortLabel() {
        if(this.getBundle() != null) {
            return this.getBundle().getString(this.shortKey);
        }
        return this.shortKey;
    }

    @Override
    public String getDescription() {
        if (this.getBundle() != null) {
            return this.getBundle().getString(this.name);
        }
        return this.name;
    }

    @Override
    public void setDescription(String s) {
        this.name = s;
    }

    /**
     * A DateLabelPattern formats the whole start-to-finish range; any other pattern formats start
     * alone through FieldDateData, ignoring finish.
     */
    public String formatLabel(TimeZone z, long start, long finish, Object pattern) {
        if (pattern instanceof DateLabelPattern) {
            return ((DateLabelPattern)pattern).format(z, start, finish);
        } else {
            return FieldDateData.formatDate(z, start, pattern);
        }
    }

    /**
     * Walks the shared list to this scale and returns the entry after it; when the iterator finds
     * no later entry, the scale returns itself rather than null.
     */
    public TimeScale getNext() {
        ExtIterator it = TimeScale.scales.extIterator();
        it.rewind();
        it.seek(this);
        if (it.hasNext()) {
            it.next();
            if (it.hasNext()) {
                return (TimeScale)it.peekNext();
            }
        }
        return this;
    }

    /**
     * Returns the entry before this scale, or the scale itself when the iterator has nothing
     * before it.
     */
    public TimeScale getPrevious() {
        ExtIterator it = TimeScale.scales.extIterator();
        it.rewind();
        it.seek(this);
        return it.hasPrevious() ? (TimeScale)it.peekPrevious() : this;
    }

    /**
     * The flag only decides whether rewind skips unit: false starts at second, true includes unit.
     * Both modes step forward with next.
     */
    public static ExtIterator iterator(boolean reverse) {
        return new ScaleIterator(TimeScale.scales, reverse);
    }

    static class ScaleIterator extends ExtIteratorAdapter {
        public boolean reverse;
        public ExtIterator inner;

        public ScaleIterator(LinkedNodeList scales, boolean reverse) {
            this.reverse = reverse;
            this.inner = scales.extIterator();
        }

        public ScaleIterator(ScaleIterator si) {
            this.reverse = si.reverse;
            this.inner = (ExtIterator)si.inner.clone();
        }

        @Override
        public void rewind() {
            // Without reverse, the first element, unit, is consumed so iteration begins at second.
            inner.rewind();
            if (!reverse) {
                inner.next(); // skip unit
            }
        }

        @Override
        public boolean hasPrevious() {
            // Reports false once the previous entry is unit, in both modes, so stepping back stops
            // before unit.
            return inner.hasPrevious() && inner.peekPrevious() != TimeScale.unit;
        }

        @Override
        public Object previous() {
            return inner.previous();
        }

        @Override
        public Object peekPrevious() {
            return inner.peekPrevious();
        }

        @Override
        public boolean hasNext() {
            return inner.hasNext();
        }

        @Override
        public Object next() {
            return inner.next();
        }

        @Override
        public Object peekNext() {
            return inner.peekNext();
        }

        @Override
        public Object clone() {
            // Clones the inner iterator so the copy moves independently of this one.
            return new ScaleIterator(this);
        }

    }

    /**
     * Keeps the scale with the highest match score (over its labels, plural, short label and
     * code); ties keep the earlier scale. When nothing scores above 0, the scale stays null.
     */
    public static ParseInfo parse(String keyword, boolean all) {
        ParseInfo info = new ParseInfo();
        // all is passed as the iterator flag, so true also matches the unit scale and false starts
        // at second.
        ExtIterator it = TimeScale.iterator(all);
        it.rewind();

        while (it.hasNext()) {
            TimeScale scale = (TimeScale) it.next();
            // the label values are shown with, its plural, its short label and its short code ("d")
            for (String label : new String[] {scale.getUnitLabel(), scale.getLabel(true), scale.getShortLabel(), scale.getLabelKey()}) {
                int itScore = FieldData.matchKeyword(keyword, label);
                if (itScore > info.getScore()) {
                    info.setScore(itScore);
                    info.setScale(scale);
                }
            }
        }

        return info;
    }


    @Override
    public long getInternalId() {
        // Negated ordinal capped at 0: hour (3) gives -3, unit (0) gives 0, and none (-1) gives
        // min(1, 0) = 0.
        return Math.min(this.ordinal * -1, 0);
    }

    /**
     * Ids are derived from the ordinal, so a new id is ignored.
     */
    @Override
    public void setInternalId(long newID) {

    }

    @Override
    public String getLabel() {
        return this.getShortLabel();
    }

    @Override
    public void setLabel(String theLabel) {
        // Replaces the short key, so getLabel and getShortLabel return the new value, looked up in
        // the bundle when a subclass supplies one.
        this.shortKey = theLabel;
    }


    @Override
    public double getBaseValue() {
        // The tick length in milliseconds as a double, e.g. 28,800,000 for day with the default
        // lengths.
        return getTickLength();
    }

    @Override
    public void setBaseValue(double newTick) {

        if (StaticContainer.getCurrentContainer().recentFiles.size() == 0)
            getUnitList();

        // The value is truncated to long and stored in the shared slot for this ordinal, so every
        // user of this scale in the current container sees it. The ordinal must be 0..8; -1 has no
        // slot.
        StaticContainer.getCurrentContainer().recentFiles.setElementAt(new Long((long) newTick), this.getOrdinal());

    }

    @Override
    public void setOriginalText(String newText) {
        // Holds text only; it does not change the tick length.
        this.unitName = newText;
    }

    @Override
    public String getOriginalText() {
        return this.unitName;
    }

    /**
     * Resource keys rather than texts; they are returned as they are while getBundle is null.
     */
    private String name,  pluralKey, shortKey, labelKey;

    /**
     * Position in scales and index into the tick-length Vector; -1 marks a scale with no slot.
     */
    private int ordinal;

    // The forms other classes use for the methods above.

    public static TimeScale fromOrdinal(int ordinal) {
        // All three aliases behave as forOrdinal, so an unknown ordinal yields noOverride, not
        // none.
        return forOrdinal(ordinal);
    }

    public static TimeScale fromId(int ordinal) {
        return forOrdinal(ordinal);
    }

    public static TimeScale fromUnit(int ordinal) {
        return forOrdinal(ordinal);
    }

    /** Moves the date one unit of this scale forward. */
    public void increment(PlainDate date) {
        ceil(date);
    }

    /** Moves the date one unit of this scale back. */
    public void decrement(PlainDate date) {
        roundToUnit(date);
    }

    public void previous(PlainDate date) {
        // Same call as decrement: both hand the date to roundToUnit.
        roundToUnit(date);
    }

    /** Moves the date to the start of its unit of this scale. */
    public void truncate(PlainDate date) {
        floor(date);
    }

    public void alignToStart(PlainDate date) {
        // Same as truncate; both hand the date to floor, as floorTime does.
        floor(date);
    }

    public String getUnitName() {
        // getUnitName and getUnitLabel both give the singular label; parse matches against
        // getUnitLabel first.
        return getLabel(false);
    }

    public String getUnitLabel() {
        return getLabel(false);
    }

    public String getAbbreviation() {
        // getAbbreviation and getSuffix both return the short label, which setLabel can replace.
        return getShortLabel();
    }

    public String getSuffix() {
        return getShortLabel();
    }

    public String getDisplayName() {
        // Same text as toString and getDescription.
        return getDescription();
    }

    public int getIndex() {
        // getIndex and getKind both return the ordinal, so either can index scales and the
        // tick-length Vector.
        return getOrdinal();
    }

    public int getKind() {
        return getOrdinal();
    }
}
