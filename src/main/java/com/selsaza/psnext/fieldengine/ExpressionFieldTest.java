/*
 * Before each test, builds a fresh Sandbox with a generic unit group, a length unit group and a
 * monthly fiscal time scale. It also builds a list that pairs type ids with one FieldData sample
 * of each kind, and an ExpressionFieldBuilder bound to the sandbox's expression context. The
 * nested classes give tests small field data providers and field list providers. They also give a
 * field sandbox that finds providers in its own list, and three reference fields that follow a
 * TestFdp's parent, children or associate link. setUp must run before any of these fields are
 * read, and tearDown clears the exclusive container that setUp may create.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.DefaultUnit;
import com.selsaza.psnext.framework.DefaultUnitGroup;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.TestCase;

public class ExpressionFieldTest extends TestCase {
	public Sandbox sandbox;
	/**
	 * Pairs of type id and sample FieldData built in setUp; ids 12, 15, 16 and 17 each appear
	 * twice, once per unit group or list element type, so the list cannot be treated as keyed by
	 * id.
	 */
	public ArrayList idFieldDatas;
	/**
	 * Recreated empty in every setUp so results never carry over between tests.
	 */
	public ArrayList results;
	public ExpressionFieldBuilder builder;
	public GenericUnitGroup genericUnitGroup;
	public DefaultUnitGroup defaultUnitGroup;

	/**
	 * Class IdFieldData
	 */
	class IdFieldData {
		/**
		 * Type id the sample stands for; the same id can appear on more than one entry.
		 */
		public int id;
		public FieldData data;

		public IdFieldData(int id, FieldData data) {
			this.id = id;
			this.data = data;
		}
	}

	/*
	 * @see TestCase#setUp()
	 */
	public void setUp() throws Exception {
		// The exclusive container is created, and its errorCount set to 1, only when no container
		// is current, so an existing container keeps its own count.
		if (StaticContainer.getCurrentContainer() == null) {
			StaticContainer.createExclusiveContainer();
			StaticContainer.getCurrentContainer().errorCount = 1;
		}

		sandbox = new Sandbox();
		// The data manager is initialized before any unit group, time scale or field data is
		// attached to this sandbox.
		sandbox.getDataManager().initialize();

		genericUnitGroup = new GenericUnitGroup();
		sandbox.getUnitGroups().add(genericUnitGroup);

		// Inch, with factor 1.0, is the only unit added with true; foot and yard are given as
		// multiples of it, so 2 yards give 2 × 36 = 72 inches, or 72 / 12 = 6 feet.
		defaultUnitGroup = new DefaultUnitGroup(123456000, "Length");
		DefaultUnit unit1 = new DefaultUnit(123456001, "inch", "inch", 1.0,
				"1");
		defaultUnitGroup.addUnit(unit1, true);
		DefaultUnit unit2 = new DefaultUnit(123456002, "foot", "foot", 12.0,
				"12");
		defaultUnitGroup.addUnit(unit2, false);
		DefaultUnit unit3 = new DefaultUnit(123456003, "yard", "yard", 36.0,
				"36");
		defaultUnitGroup.addUnit(unit3, false);
		sandbox.getUnitGroups().add(defaultUnitGroup);

		// Monthly fiscal scale with a fixed internal id, registered in the sandbox's time scales
		// before the fiscal scale sample that wraps it is built.
		FiscalTimeScale fiscalScale = new FiscalTimeScale("fiscal1",
				TimeScale.month);
		fiscalScale.setInternalId(192837);
		sandbox.getTimeScales().add(fiscalScale);

		idFieldDatas = new ArrayList();
		idFieldDatas.add(new IdFieldData(0, new FieldIntegerData(sandbox)));
		idFieldDatas.add(new IdFieldData(1, new FieldDoubleData(sandbox)));
		idFieldDatas.add(new IdFieldData(2, new FieldStringData(sandbox)));
		idFieldDatas.add(new IdFieldData(3, new FieldBooleanData(sandbox)));
		idFieldDatas.add(new IdFieldData(4,
				new FieldDateData(sandbox, 1000000L)));
		idFieldDatas.add(new IdFieldData(5, new FieldDurationData(sandbox)));
		idFieldDatas.add(new IdFieldData(6, new FieldRateData(sandbox)));
		idFieldDatas.add(new IdFieldData(7, new FieldEffortData(sandbox)));
		idFieldDatas.add(new IdFieldData(8, new FieldCostData(sandbox)));
		idFieldDatas.add(new IdFieldData(9, new FieldCostRateData(sandbox)));
		idFieldDatas
				.add(new IdFieldData(10, new FieldTimeData(sandbox, 10000L)));
		// The work schedule sample wraps the sandbox's own schedule rather than a new one.
		idFieldDatas.add(new IdFieldData(13, new FieldWorkScheduleData(sandbox,
				sandbox.getWorkSchedule())));
		idFieldDatas.add(new IdFieldData(16, new FieldUnitData(sandbox,
				genericUnitGroup)));
		idFieldDatas.add(new IdFieldData(16, new FieldUnitData(sandbox,
				defaultUnitGroup)));
		idFieldDatas.add(new IdFieldData(17, new FieldUnitRateData(sandbox,
				genericUnitGroup)));
		idFieldDatas.add(new IdFieldData(17, new FieldUnitRateData(sandbox,
				defaultUnitGroup)));
		idFieldDatas.add(new IdFieldData(15, new FieldCostPerUnitData(sandbox,
				genericUnitGroup)));
		idFieldDatas.add(new IdFieldData(15, new FieldCostPerUnitData(sandbox,
				defaultUnitGroup)));
		idFieldDatas.add(new IdFieldData(18, new FieldFiscalScaleData(sandbox,
				fiscalScale)));

		// Each list sample gets an element prototype plus one item, the integer 123 here and the
		// string "abc" below, so the two id 12 entries differ only by element type.
		FieldListData intFld = new FieldListData(sandbox, new FieldIntegerData(
				sandbox));
		intFld.addItem(new FieldIntegerData(sandbox, 123));
		idFieldDatas.add(new IdFieldData(12, intFld));

		FieldListData strFld = new FieldListData(sandbox, new FieldStringData(
				sandbox));
		strFld.addItem(new FieldStringData(sandbox, "abc"));
		idFieldDatas.add(new IdFieldData(12, strFld));

		results = new ArrayList();

		// Built last, after all unit groups and the time scale have been added to the sandbox.
		builder = new ExpressionFieldBuilder(sandbox, sandbox.getExpressionContext());
	}

	/*
	 * @see TestCase#tearDown()
	 */
	public void tearDown() throws Exception {
		// Runs after every test, pairing with the container that setUp may have created.
		StaticContainer.clearExclusiveContainer();
	}

	/**
	 * Value key of four ids; equals and hashCode use exactly the same four fields, so equal pairs
	 * always hash alike.
	 */
	static class FieldDataPair {
		public int rowId;
		public long internalId;
		public int version;
		public long otherInternalId;

		/*
		 * @see Object#hashCode()
		 */
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + rowId;
			// Folds the 64-bit id into 32 bits by xoring its high and low halves; with all four
			// fields zero the hash is 1 × 31⁴ = 923521.
			result = PRIME * result
					+ (int) (internalId ^ (internalId >>> 32));
			result = PRIME * result + version;
			result = PRIME * result
					+ (int) (otherInternalId ^ (otherInternalId >>> 32));
			return result;
		}

		/*
		 * @see Object#equals(Object)
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requires an exact class match, so an instance of a subclass never equals a
			// FieldDataPair.
			if (getClass() != obj.getClass())
				return false;
			final FieldDataPair other = (FieldDataPair) obj;
			if (rowId != other.rowId)
				return false;
			if (internalId != other.internalId)
				return false;
			if (version != other.version)
				return false;
			if (otherInternalId != other.otherInternalId)
				return false;
			return true;
		}

	}

	/**
	 * Keeps the list used by getFieldListProvider2 (providers) apart from the real sandbox's
	 * providers returned by getProviderIterator; tests set both fields before use.
	 */
	static class TestSandbox extends EmptyFieldSandbox {
		public Sandbox sandbox;
		public ArrayList providers;

		/*
		 * @see EmptyFieldSandbox#getProviderIterator()
		 */
		public ExtIterator getProviderIterator() {
			return sandbox.getProviderIterator();
		}

		public ExtIterator getProviderIterator2() {
			return new CollectionExtIterator(providers);
		}

		/*
		 * @see EmptyFieldSandbox#getFieldListProvider2(int)
		 */
		public FieldListProvider getFieldListProvider2(int fdpId) {
			// Linear scan from a reset iterator: the first provider whose id matches wins, and
			// null means none matched.
			ExtIterator providerIt = getProviderIterator2();
			providerIt.reset();
			while (providerIt.hasNext()) {
				FieldListProvider flp = (FieldListProvider) providerIt.next();
				if (flp.getFieldDataProviderId() == fdpId)
					return flp;

			}
			return null;
		}

		/*
		 * @see EmptyFieldSandbox#getUnitGroupIterator()
		 */
		public ExtIterator getUnitGroupIterator() {
			// Returns a new ExtIteratorAdapter on each call instead of the sandbox's unit groups.
			return new ExtIteratorAdapter();
		}

	}

	/**
	 * Provider whose parent, associate and children are plain fields that tests fill in; the
	 * reference fields below reach them by casting to TestFdp.
	 */
	static class TestFdp implements FieldDataProvider {
		public int providerId;
		public UserDataBlock userDataBlock;
		public FieldDataProvider parent;
		public FieldDataProvider associate;
		public ArrayList children;

		/*
		 * @see FieldDataProvider#getFieldDataProviderId()
		 */
		public int getFieldDataProviderId() {
			return providerId;
		}

		/*
		 * @see FieldDataProvider#getInternalId()
		 */
		public long getInternalId() {
			// Every instance reports internal id 0, so this id cannot tell two TestFdp objects
			// apart.
			return 0;
		}

		/*
		 * @see FieldDataProvider#getFieldListProvider(FieldSandbox)
		 */
		public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
			// Finds the list provider through FieldSandboxUtilities by this provider's id.
			return FieldSandboxUtilities.findProvider(sandbox, providerId);
		}

		/*
		 * @see FieldDataProvider#getSummaryIterator()
		 */
		public ExtIterator getSummaryIterator() {
			// With no children set, the result is null rather than an empty iterator.
			if (children != null)
				return new CollectionExtIterator(children);
			return null;
		}

		/*
		 * @see FieldDataProvider#isUndoable()
		 */
		public boolean isUndoable() {
			return false;
		}

		/*
		 * @see FieldDataProvider#getUserDataBlock()
		 */
		public UserDataBlock getUserDataBlock() {
			return userDataBlock;
		}

	}

	/**
	 * List provider with a settable id and no initialization work, ready to be placed in
	 * TestSandbox.providers.
	 */
	static class TestFieldListProvider extends DefaultFieldListProvider {

		public int providerId;

		/**
		 * Constructor TestFieldListProvider
		 */
		public TestFieldListProvider() {
		}

		/*
		 * @see FieldListProvider#getFieldDataProviderId()
		 */
		public int getFieldDataProviderId() {
			return providerId;
		}

		/*
		 * @see FieldListProvider#initialize(Sandbox)
		 */
		public void initialize(Sandbox sandbox) {
		}

	}

	/**
	 * Class ParentRefField
	 */
	static class ParentRefField extends ReferenceField {
		/**
		 * Provider id whose field list getIterator returns; a provider with this id must be
		 * findable in the sandbox passed in.
		 */
		public int providerId4;

		/*
		 * @see ReferenceField#resolveTarget(FieldSandbox, FieldDataProvider)
		 */
		public Object resolveTarget(FieldSandbox sandbox,
				FieldDataProvider fieldDataProvider) {
			// Accepts only a TestFdp; the target is its parent, which stays null if never set.
			return ((TestFdp) fieldDataProvider).parent;
		}

		/*
		 * @see ReferenceField#getIterator(FieldSandbox)
		 */
		public ExtIterator getIterator(FieldSandbox sandbox) {
			FieldListProvider provider = FieldSandboxUtilities.findProvider(
					sandbox, providerId4);
			return provider.getFieldIterator();
		}

		/*
		 * @see Field#isLoop()
		 */
		public boolean isLoop() {
			return false;
		}

	}

	/**
	 * Class ChildrenRefField
	 */
	static class ChildrenRefField extends ReferenceField {
		/**
		 * Provider id whose field list getIterator returns for the children's fields.
		 */
		public int providerId3;

		/*
		 * @see ReferenceField#resolveTarget(FieldSandbox, FieldDataProvider)
		 */
		public Object resolveTarget(FieldSandbox sandbox,
				FieldDataProvider fieldDataProvider) {
			// Unlike the parent and associate fields, the target is an iterator over all children,
			// matching isLoop returning true.
			return new CollectionExtIterator(((TestFdp) fieldDataProvider).children);
		}

		/*
		 * @see ReferenceField#getIterator(FieldSandbox)
		 */
		public ExtIterator getIterator(FieldSandbox sandbox) {
			FieldListProvider provider = FieldSandboxUtilities.findProvider(
					sandbox, providerId3);
			return provider.getFieldIterator();
		}

		/*
		 * @see Field#isLoop()
		 */
		public boolean isLoop() {
			return true;
		}

	}

	/**
	 * Class AssociateRefField
	 */
	static class AssociateRefField extends ReferenceField {
		/**
		 * Provider id whose field list getIterator returns for the associate's fields.
		 */
		public int providerId2;

		/*
		 * @see ReferenceField#resolveTarget(FieldSandbox, FieldDataProvider)
		 */
		public Object resolveTarget(FieldSandbox sandbox,
				FieldDataProvider fieldDataProvider) {
			return ((TestFdp) fieldDataProvider).associate;
		}

		/*
		 * @see ReferenceField#getIterator(FieldSandbox)
		 */
		public ExtIterator getIterator(FieldSandbox sandbox) {
			FieldListProvider provider = FieldSandboxUtilities.findProvider(
					sandbox, providerId2);
			return provider.getFieldIterator();
		}

		/*
		 * @see Field#isLoop()
		 */
		public boolean isLoop() {
			return false;
		}

	}

	/**
	 * Class TestField
	 */
	static class TestField extends UserField {

		/**
		 * Constructor TestField
		 */
		public TestField() {
		}

	}

	/**
	 * Class ValidResultsMap
	 */
	class ValidResultsMap extends HashMap {

		/**
		 * Constructor
		 */
		public ValidResultsMap() {
		}

	}
}
