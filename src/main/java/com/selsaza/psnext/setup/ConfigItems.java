/*
 * Reads and writes configuration (CFG) files and imports their items into the sandbox. A
 * ConfigItems instance pairs one ConfigItemsTree with a table of TagInfo entries, kept in
 * StaticContainer's pendingEvents list and indexed by tag id, that gives each section its label or
 * target collection, its minimum version and its lock group. writeConfig walks the tree in
 * preorder and writes a header, one blob per tag section, a -1 end marker and typed trailer blocks
 * ending with -99; readConfig turns this back into a flat item list that the tree then loads.
 * applyTree replays selected items into a fresh EmptySandbox, while importConfig locks each area
 * on first use, merges items into the live sandbox, then commits, runs saveItems and unlocks in a
 * finally block.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.DocumentType;
import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.dbinterface.BlobInputStream;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.GenerateView;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.TableColumnProcessor;
import com.selsaza.psnext.dbinterface.TableIndexProcessor;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.RangedStatusIconMap;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.ConfigItemDataProvider;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.CorporatePreferenceSetList;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.DefaultUnitGroup;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.EmailPropertiesNamedItem;
import com.selsaza.psnext.framework.EmptySandbox;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.IssuesField;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.LogPreference;
import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TimeScalePersistentObject;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.importexport.ExportScenario;
import com.selsaza.psnext.projectplanner.GenerateProjectDataJob;
import com.selsaza.psnext.projectplanner.OverAllocationSearchDialog;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectType;
import com.selsaza.psnext.projectplanner.ProjectValidationRule;
import com.selsaza.psnext.projectplanner.ResourceLevel;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.FormsHolder;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.resourcemgr.RbsFormat;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.util.CFGMapObjectProcessor;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IdentityHashSet;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableNamedItem;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableInternalIdProvider;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemCollection;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletJobNamedItemList;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.ViewDefNamedItemList;
import com.selsaza.psnext.workflow.WorkFlowACL;
import com.selsaza.psnext.workflow.WorkFlowItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * Each instance owns one ConfigItemsTree, and the constructor used decides whether the tree is
 * built from the live sandbox, from a CFG file or stream, or from report nodes. Import state such
 * as loadedItems, itemsToSave and extraData lives on the instance and is filled as importConfig
 * runs.
 */
public class ConfigItems
{
	/**
	 * Public and static so the nested classes and the static saveItems format their messages from
	 * the same bundle.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("setup.ConfigItems");
	private static Log log = Log.getLoggerFor(ConfigItems.class);

	/**
	 * Four fixed tag-id filters built once at class load; code tests a tag against one with
	 * Tag.isInSet, which reads the bit at the tag's id. allTags marks ids 1, 2, 3 and 32, the ids
	 * isSimpleType accepts, plus 87 to 92.
	 */
	public static final BitSet allTags;
	public static final BitSet linkedTagSet;
	public static final BitSet fieldTagSet;
	public static final BitSet allTagSet;
	static
	{
		// The argument only sizes the initial storage; a BitSet grows, so it does not limit the
		// ids that can be set.
		allTags = new BitSet(148);
		allTags.set(1);
		allTags.set(2);
		allTags.set(32);
		allTags.set(3);
		allTags.set(87);
		allTags.set(88);
		allTags.set(89);
		allTags.set(90);
		allTags.set(91);
		allTags.set(92);

		// Every id set here except 5, 7 and 128 also passes Tag.hasFieldTag; the rest of the ids
		// are preference tags.
		linkedTagSet = new BitSet();
		linkedTagSet.set(128);
		linkedTagSet.set(7);
		linkedTagSet.set(8);
		linkedTagSet.set(9);
		linkedTagSet.set(10);
		linkedTagSet.set(11);
		linkedTagSet.set(5);
		linkedTagSet.set(13);
		linkedTagSet.set(14);
		linkedTagSet.set(15);
		linkedTagSet.set(16);
		linkedTagSet.set(17);
		linkedTagSet.set(18);
		linkedTagSet.set(19);
		linkedTagSet.set(20);
		linkedTagSet.set(30);
		linkedTagSet.set(31);
		linkedTagSet.set(36);
		linkedTagSet.set(37);
		linkedTagSet.set(38);
		linkedTagSet.set(39);
		linkedTagSet.set(48);
		linkedTagSet.set(49);
		linkedTagSet.set(53);
		linkedTagSet.set(54);
		linkedTagSet.set(56);
		linkedTagSet.set(57);
		linkedTagSet.set(58);
		linkedTagSet.set(59);
		linkedTagSet.set(60);
		linkedTagSet.set(61);
		linkedTagSet.set(62);
		linkedTagSet.set(63);
		linkedTagSet.set(64);
		linkedTagSet.set(83);
		linkedTagSet.set(65);
		linkedTagSet.set(66);
		linkedTagSet.set(67);
		linkedTagSet.set(68);
		linkedTagSet.set(69);
		linkedTagSet.set(70);
		linkedTagSet.set(71);
		linkedTagSet.set(76);
		linkedTagSet.set(77);
		linkedTagSet.set(78);
		linkedTagSet.set(79);
		linkedTagSet.set(80);
		linkedTagSet.set(102);
		linkedTagSet.set(103);
		linkedTagSet.set(104);
		linkedTagSet.set(81);
		linkedTagSet.set(82);
		linkedTagSet.set(84);
		linkedTagSet.set(105);
		linkedTagSet.set(106);
		linkedTagSet.set(107);
		linkedTagSet.set(108);
		linkedTagSet.set(109);
		linkedTagSet.set(110);
		linkedTagSet.set(111);
		linkedTagSet.set(112);
		linkedTagSet.set(113);
		linkedTagSet.set(114);
		linkedTagSet.set(115);
		linkedTagSet.set(93);
		linkedTagSet.set(94);
		linkedTagSet.set(95);
		linkedTagSet.set(96);
		linkedTagSet.set(97);
		linkedTagSet.set(98);
		linkedTagSet.set(99);
		linkedTagSet.set(100);
		linkedTagSet.set(101);
		linkedTagSet.set(119);
		linkedTagSet.set(120);
		linkedTagSet.set(121);
		linkedTagSet.set(122);
		linkedTagSet.set(123);
		linkedTagSet.set(124);
		linkedTagSet.set(125);
		linkedTagSet.set(126);
		linkedTagSet.set(129);
		linkedTagSet.set(130);
		linkedTagSet.set(131);
		linkedTagSet.set(132);
		linkedTagSet.set(133);
		linkedTagSet.set(134);
		linkedTagSet.set(135);
		linkedTagSet.set(136);
		linkedTagSet.set(137);
		linkedTagSet.set(138);
		linkedTagSet.set(146);
	
		// The four parser tags, 41 to 44, which isSubType also reports and which applyTree maps to
		// parser lists 0, 2, 1 and 3.
		fieldTagSet = new BitSet();
		fieldTagSet.set(41);
		fieldTagSet.set(42);
		fieldTagSet.set(43);
		fieldTagSet.set(44);
	
		// set(0, 149) sets bits 0 through 148 because the end index is exclusive, so this covers
		// one more id than the 148 TagInfo entries (0 to 147); importConfig reads bit 148 of a
		// tree's itemTypeSet when it chooses how forms are loaded.
		allTagSet = new BitSet(149);
		allTagSet.set(0, 149);
	}

	/**
	 * Taken from Util.getSandbox() when the object is created; importConfig and writeConfig work
	 * on this sandbox even though applyTree temporarily makes another sandbox current.
	 */
	public Sandbox sandbox = Util.getSandbox();
	/**
	 * Field initializers run before any constructor body, so this field, the staging lists below
	 * and servletJobs exist by the time initTagInfos stores them in the tag table.
	 */
	private ViewPreferences viewPreferences = Client.getInstance().getViewPreferences();

	/**
	 * Staging list for canned report configurations (tag 50). importConfig fills it from the
	 * database on first use, the overridden addItem settles name clashes as items from the file
	 * arrive, and saveItems later saves every entry whose DB state is not 1.
	 */
	private NamedItemList reportItems = new NamedItemList()
	{
		// forOverwrite is unboxed, so callers must pass a non-null Boolean. Returns -1 when the
		// item is rejected, otherwise whatever insertSorted returns.
		@Override
		public int addItem(NamedItem item, Boolean forOverwrite, CFGLoadInfo info)
		{
			// Only a name clash needs a decision; a report with a new name is cleared to internal
			// id 0 and DB state 2 in the last branch.
			NamedItem old = getByName(item.getName());
			if (old != null)
			{
				// True only when info is present and its sandbox holds the clashing report. With a
				// null info this is false, so the replace branch runs, and the else branch, which
				// reads info, is only reached when info is set.
				boolean fromDifferentSandbox = info != null && info.sandbox.containsItem(old);
				if (forOverwrite || !fromDifferentSandbox)
				{
					// On replacement the incoming report takes the existing report's internal id,
					// is marked DB state 3, and the old entry is removed from this list.
					if (old instanceof InternalIdProvider && item instanceof MutableInternalIdProvider)
					{
						((MutableInternalIdProvider)item).setInternalId( ((InternalIdProvider)old).getInternalId() );
					}
					// The displaced report is recorded as a reference in the load info's sandbox
					// when that sandbox held it and it can act as a reference provider.
					if (fromDifferentSandbox && old instanceof SerializableReferenceProvider)
					{
						info.sandbox.addReference((SerializableReferenceProvider)old);
					}
					((CannedReportObject)item).setDBstate(3);
					removeItem(old);
				}
				else
				{
					// Keeping both copies is allowed only when import choice 1001 is 2; for any
					// other choice the incoming report is dropped with -1.
					if (info.importOptions.getChoice(1001) != 2) return -1;
					// Example: a clashing report named Budget under choice 2 gets a new internal
					// id and a name made unique within this list, then DB state 2 so it is saved
					// as an addition.
					if (item instanceof MutableInternalIdProvider) ((MutableInternalIdProvider)item).setInternalId( Client.newInternalId() );
					if (!(item instanceof MutableNamedItem)) return -1;
					((MutableNamedItem)item).setName( NamedItemCollection.Utilities.makeUniqueName(this, item.getName()) );	// change name so that we add new report
					((CannedReportObject)item).setDBstate(2);
				}
			}
			else
			{
				((CannedReportObject)item).setInternalId(0L);
				((CannedReportObject)item).setDBstate(2);
			}
			if (item instanceof LocalizableNamedItem) NamedItemCollection.Utilities.registerLocalizableString(this, (LocalizableNamedItem) item);
			return insertSorted(item);
		}
		@Override
		public String toString() { return CannedReportPanel.helpName; }
	};

	/**
	 * Staging list for matrix lookup tables (tag 35). importConfig copies the sandbox's plans map
	 * into it when it locks that area, items from the file are merged here, and the result is
	 * copied back into the plans map near the end of the import.
	 */
	private NamedItemList matrixLookupItems = new NamedItemList() 
		{
			@Override
			public int addItem(NamedItem item, Boolean forOverwrite, CFGLoadInfo info)
			{
				// Same clash rules as the report list with one extra rule: a table whose
				// definition does not match the existing table of the same name is refused with a
				// notice, whatever the overwrite flag or import choice.
				MatrixLookup old = (MatrixLookup) getByName(item.getName());
				
				if (old != null) // if another table with the same name was already loaded
				{
					if (!old.matchesDefinition( (MatrixLookup) item))
					{	//they're incompatible
						MessageDialog.showNotice(ConfigItems.messages, "IncompitableTableDef",new Object[] { item });
						return -1;
					}
					// True only when info exists and its sandbox already holds the old table; this
					// picks replace versus keep-both.
					boolean fromDifferentSandbox = info != null && info.sandbox.containsItem(old);

					if (forOverwrite || !fromDifferentSandbox) // if forced or from the same sandbox, then remove existing table
					{
						if (old instanceof InternalIdProvider && item instanceof MutableInternalIdProvider)
						{
							((MutableInternalIdProvider)item).setInternalId( old.getInternalId() );
						}
						if (fromDifferentSandbox && old instanceof SerializableReferenceProvider)
						{
							info.sandbox.addReference(old);
						}
						removeItem(old);
					}
					else
					{
						// Under choice 2 the new table gets a fresh internal id and a unique name;
						// any other choice rejects it. Unlike the report list, no DB state is set
						// here.
						if (info.importOptions.getChoice(1001) != 2) return -1;
						if (item instanceof MutableInternalIdProvider)
							 ((MutableInternalIdProvider)item).setInternalId( Client.newInternalId() );

						if (!(item instanceof MutableNamedItem)) return -1;
						((MutableNamedItem)item).setName( NamedItemCollection.Utilities.makeUniqueName(this, item.getName()) );	// change name so that we add new table
					}
				}
				if (item instanceof LocalizableNamedItem) NamedItemCollection.Utilities.registerLocalizableString(this, (LocalizableNamedItem)item);
				return insertSorted(item);
			}
			
			/** @return Name to display when we are queried as part of a NamedItemCollection **/
			@Override
			public String toString() { return MatrixLookupListPanel.listTitle; }
		};

	/**
	 * Staging list for style sheets (tag 127), filled from the sandbox when importConfig locks
	 * that area and copied back to the sandbox at the end of the import.
	 */
	private NamedItemList styleSheetItems = new NamedItemList()
	{
		@Override
		public int addItem(NamedItem item, Boolean forOverwrite, CFGLoadInfo info)
		{
			StyleSheet styleSheet = (StyleSheet) item;

			// Clashes follow the same replace or keep-both rules as the other staging lists,
			// except that the old id is not carried across.
			StyleSheet old = (StyleSheet) getByName(styleSheet.getName());
			if (old != null)
			{
				boolean fromDifferentSandbox = info != null && info.sandbox.containsItem(old);
				if (forOverwrite || !fromDifferentSandbox)
				{
					if (fromDifferentSandbox && old instanceof SerializableReferenceProvider)
					{
						info.sandbox.addReference((SerializableReferenceProvider)old);
					}
					removeItem(old);
				}
				else
				{
					if (info.importOptions.getChoice(1001) != 2) return -1;
					if (!(item instanceof MutableNamedItem)) return -1;
					((MutableNamedItem)item).setName( NamedItemCollection.Utilities.makeUniqueName(this, item.getName()) );	// change name so that we add new style sheet
				}
			}
			// Every accepted style sheet gets a brand new internal id, whether it replaced another
			// or not. The id it had in the file becomes its key in loadedItems: a sheet saved as
			// 500 is stored under 500 with its new id, and getStyleSheets then maps 500 to it so
			// reports and providers that refer to 500 can be pointed at the new sheet.
			long oldIntId = styleSheet.getInternalId();
			styleSheet.setInternalId( Client.newInternalId() );

			NamedItemCollection.Utilities.registerLocalizableString(this, styleSheet);
			ConfigItems.this.loadedItems.addItem(Long.valueOf(oldIntId), styleSheet);
			return insertSorted(styleSheet);
		}

		@Override
		public String toString() { return StyleSheetPanel.title; }
	};

	/**
	 * Staging list for servlet job definitions (tag 55); importConfig loads the saved jobs into it
	 * once, and saveItems writes every entry whose state is not 1.
	 */
	private ServletJobNamedItemList servletJobs = new ServletJobNamedItemList();

	/**
	 * Null when a file or stream could not be read, because those constructors return before
	 * creating it.
	 */
	private ConfigItemsTree tree;
	/**
	 * Error text shown by showLoadError; empty means no load error was recorded.
	 */
	private String message = "";
	/**
	 * Set whenever loading fails; isLoaded reports it.
	 */
	private boolean modified = false;
	/**
	 * Warning text built while reading sections that are skipped for version reasons; readConfig
	 * sets it to null at the start of the sections of a format 4 or later file.
	 */
	private String description = "";
	/**
	 * Set together with description when a section is skipped, so showLoadWarnings only shows real
	 * warnings.
	 */
	private boolean hasWarnings = false;
	/**
	 * Maps a view definition's saved internal id to its table name, read from the file's -2
	 * trailer block; importConfig uses it to remap view definitions and to resolve negative kinds
	 * on workflow and email items.
	 */
	private Map<Long,String> names = null;
	/**
	 * Field sets read from the -3 trailer block.
	 */
	private FieldSetList fieldSets = null;
	/**
	 * Field cache read from the -4 trailer block; importConfig installs it as the sandbox field
	 * set list's fieldCache for tags 88 to 92 and clears it again in its finally block.
	 */
	private Map cache = null;
	/**
	 * The first object of the -5 trailer block when it is a String array; the second object of
	 * that block goes to extraMapTwo.
	 */
	private String[] extraStrings = null;
	private Map extraMapTwo = null;

	/**
	 * Maps a field's old AliasMapList.FieldKey to its new key, one entry per renumberField call;
	 * NeedsFieldRemap items receive it to follow field id changes.
	 */
	public HashMap extraData = new HashMap();
	
	/**
	 * Set by importConfig when it passes a field leaf that is not selected; applyFieldRemaps then
	 * lines up the unselected fields with the sandbox's ids.
	 */
	public boolean changed = false;

	/**
	 * Saved internal id from the file mapped to the objects loaded under it, at most one per
	 * class; used to remap style sheets, workspaces, user roles and preference sets.
	 */
	public CfgLoadedMap loadedItems = new CfgLoadedMap();
	/**
	 * Items that need work after every item has been added, such as remapping, report loading or
	 * bundle application.
	 */
	public CfgLoadedList itemsToSave = new CfgLoadedList();
	
	/**
	 * Choices for the import, keyed by tag id or by special keys such as 1001; importConfig
	 * creates defaults when none were set.
	 */
	public ConfigImportDialog.ConfigImportOptions importOptions;
	
	public boolean isLoaded()
	{
		// Reports the modified flag, which loading sets when the file could not be read; callers
		// show the load error when it is true.
		return modified;
	}

	/**
	 * Null until a file with a -2 trailer block has been read; loadFile and readConfig reset it
	 * first.
	 */
	public Map<Long,String> getNames()
	{
		return names;
	}

	/**
	 * When true, importConfig takes extra sandbox locks for tags 22, 27, 47 and 116 before merging
	 * them.
	 */
	public static boolean isBhEnabled()
	{
		return StaticContainer.getInstance().bhEnabled;
	}
	
	/** Bits 1..63 of the value as a BitSet (bit 0 is ignored). **/
	public static BitSet toBitSet(long val)
	{
		// The top bit is copied too, so toBitSet(-1L) sets bits 1 through 63.
		BitSet bitset = new BitSet(64);
		// Starts at 1, so bit 0 of the value is never copied; for example 0b1011 gives bits {1, 3}.
		for (int i = 1; i < 64; i++)
			if ( (val & (((long)1L)<<i)) != 0 ) bitset.set(i);
		return bitset;
	}
	

	public ConfigItems()
	{
		this(new BitSet());
	}

	/**
	 * Builds the tree from the sandbox with an empty root tag set; mode 1 is passed to setViewMode
	 * unchanged and any other value becomes 0, so mode 2 gives view mode 0.
	 */
	public ConfigItems(int mode)
	{
		// initTagInfos must run before the tree is built or loaded because tag lookups read the
		// table it stores.
		initTagInfos();
		tree = new ConfigItemsTree(new BitSet());
		if (mode == 1)
                    tree.setViewMode(mode);
                else tree.setViewMode(0);
		tree.buildTree();
	}

	public ConfigItems(BitSet selectedRootTagSet)
	{
		initTagInfos();
		tree = new ConfigItemsTree(selectedRootTagSet);
                tree.setViewMode(0);
		tree.buildTree();
	}

	/**
	 * If loadFile returns null, modified is already true and message holds the reason, and tree
	 * stays null; callers check isLoaded and call showLoadError.
	 */
	public ConfigItems(String filePath, BitSet allowedTags)
	{
		initTagInfos();
		ArrayList items = loadFile(filePath);
		if (items == null) return;
		tree = new ConfigItemsTree(allowedTags, this);
		tree.loadItems(items);
	}

	/**
	 * The stream is read directly by readConfig, without openConfigData, so it must already be
	 * positioned at the config data; it is closed here whether reading worked or not.
	 */
	public ConfigItems(InputStream input, BitSet allowedTags)
	{
		initTagInfos();
                ArrayList items = readConfig(input);
		try{ input.close(); } catch(IOException e){ErrorProcessing.reportWithContext(e, "CFG file close error");}
		if (items == null) return;
                tree = new ConfigItemsTree(allowedTags, this);
		tree.loadItems(items);
	}

	public ConfigItems(String filePath)
	{
            this(filePath, new BitSet());
	}

	/**
	 * Builds a tree holding only the given reports, without reading the sandbox's other setup.
	 */
	public ConfigItems(LinkedNodeList reportNodes)
	{
		initTagInfos();
		tree = new ConfigItemsTree();
		tree.addReports(reportNodes);
	}

	/**
	 * Warns about linked reports that are not part of the selection.
	 * @return false if the user cancelled
	 */
	private boolean confirmLinkedReports()
	{
		// Collects the reports selected in the tree, then every project those reports link to.
		Collection selection = tree.collectSelectedReports(new HashSet());
		HashSet linkedItems = new HashSet();
		for (Iterator itr=selection.iterator(); itr.hasNext(); )
		{
			((MasterReport)itr.next()).collectProjects(sandbox, (Collection)linkedItems);
		}
		// Linked items that are already selected need no warning, so they are removed; the loop
		// stops as soon as nothing is left.
		if (!linkedItems.isEmpty())
		{
			for (Iterator itr=selection.iterator(); itr.hasNext(); )
			{
				linkedItems.remove( itr.next() );
				if (linkedItems.isEmpty()) break;
			}
		}
		if (!linkedItems.isEmpty())
		{
			// The dialog lists the remaining linked names one per line. Answer 0 selects them as
			// well before saving, answer 2 cancels the save, and any other answer saves without
			// them.
			StringBuffer projectNames = new StringBuffer(messages.getString("The_following_linked_reports"));
			for (Iterator itr=linkedItems.iterator(); itr.hasNext(); )
			{
				projectNames.append(itr.next().toString());
				if (itr.hasNext()) projectNames.append("\n ");
			}
			switch( MessageDialog.showAlertConfirm(projectNames.toString()) )
			{
				case 0: tree.selectReports(linkedItems); break;
				case 2: return false;
				default: break;
			}
		}
		return true;
	}

	/**
	 * conglomerates all those types of setup items which can be exported into
	 * a single ArrayList of ConfigItemDataProviders (NamedItems, reports,
	 * collections) which can be later on passed into ConfigItemsTree constructor.
	 * @return an ArrayList of NamedItems and Reports ready to be added to a new ConfigItemsTree, or null if it is empty
	 */
	public static ArrayList<ConfigItemDataProvider> collectConfigItems(Sandbox sandbox)
	{
		// Items are appended in a fixed order with ObjectTag markers placed between the groups,
		// and the returned list keeps that order.
		ExtIterator i1, i2;
		ArrayList<ConfigItemDataProvider> items = new ArrayList<ConfigItemDataProvider>();

		items.add(new ConfigItemDataProvider( new ObjectTag(47) ));

		addCollectionItems(items, sandbox.getFilters());
		addCollectionItems(items, Client.getInstance().getViewPreferences().getCorporateSets());
		addCollectionItems(items, sandbox.getSorts());
		addCollectionItems(items, sandbox.getGroupings());

		items.add(new ConfigItemDataProvider( new ObjectTag(24) ));

        // View definitions are offered only when the server settings enable them; the other
        // collections here are added without a condition.
        if (Client.getServerSettings().enableViewDefinitions())
        {        
            addCollectionItems(items, sandbox.getViewDefinitions());
        }
		addCollectionItems(items, sandbox.getViews());

		items.add(new ConfigItemDataProvider( new ObjectTag(33) ));

		// Each field of every default field list provider becomes its own entry, ahead of the
		// system fields.
		i1 = sandbox.getFieldListProviders();
		while( i1.hasNext())
		{
			i2 = ((DefaultFieldListProvider)i1.next()).getFields();
			while( i2.hasNext())
			{
			  Field fld = (Field)i2.next();
			 items.add(new ConfigItemDataProvider( fld ) );
			}

		}
		
		addCollectionItems(items, sandbox.getSystemFields());
		
		addCollectionItems(items, sandbox.getFieldSets());
		addCollectionItems(items, sandbox.getLookupTables());
		addCollectionItems(items, sandbox.getFormulas());		
		addCollectionItems(items, sandbox.getColorings());
		addCollectionItems(items, sandbox.getStyleSheets());

		// Template forms are loaded fresh; any failure here is reported and the collection carries
		// on without them.
		try
		{
			TemplateSetup.TemplateEditInfoList templates = new TemplateSetup.TemplateEditInfoList();
			templates.loadAll(sandbox, false);
			for (TemplateSetup.TemplateEditInfo element : (Iterable<TemplateSetup.TemplateEditInfo>) templates)
			{
				for (Iterator iterator = element.getFormsIterator(); iterator.hasNext();)
				{
					Object object = iterator.next();
					items.add(new ConfigItemDataProvider(object));
				}
			}
		}
		catch (Throwable e)
		{
			ErrorProcessing.reportWithContext(e, "Forms could not be loaded.");
		}

		addCollectionItems(items, sandbox.getForms());

		// Setup lists 0, 2, 1 and 3 are added in that order.
		addCollectionItems(items, sandbox.getSetupList(0));
		addCollectionItems(items, sandbox.getSetupList(2));
		addCollectionItems(items, sandbox.getSetupList(1));
		addCollectionItems(items, sandbox.getSetupList(3));

		items.add(new ConfigItemDataProvider( new ObjectTag(85) ));

		// Permission roles are loaded without a lock; any error only prints a stack trace and the
		// roles are left out.
		try
		{
			List[] tmp = PermRolesSetupItem.loadRemote(false).getItemLists();
			if (tmp != null)
			{
				for (int i = 0; i < tmp.length; i++)
				{
					Iterator k = tmp[i].iterator();
					while (k.hasNext())
					{
						items.add(new ConfigItemDataProvider(k.next()));
					}
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		items.add(new ConfigItemDataProvider( new ObjectTag(74) ));

		addCollectionItems(items, sandbox.getUsers());

		CorporatePrefsPanel.collectProviders(items, Client.getInstance().getViewPreferences());
		
		addCollectionItems(items, sandbox.getUserGroups());

		items.add(new ConfigItemDataProvider( new ObjectTag(27) ));

        // The report manager is loaded first; categories are then kept only when the workspace
        // allows them for their key.
        sandbox.getReportManager().load(sandbox);
        Object[] cats = sandbox.getReportManager().getCategories();

		for (int idx = 0; idx < cats.length; ++idx)
		{
			MasterReport.ReportCategory cat = (MasterReport.ReportCategory)cats[idx];
			if (sandbox.getWorkspace().isAllowed(0, Workspace.toKey(cat)))
			{
				items.add(new ConfigItemDataProvider(cat));
			}
		} 
		
		// The reports are copied into a new list before sorting by name, so the report manager's
		// own list is not reordered.
		java.util.List mrs = new ArrayList(sandbox.getReportManager().getReports());
		Collections.sort(mrs, Util.nameComparator);
		for (Iterator itr = mrs.iterator(); itr.hasNext(); )
		{
			MasterReport report = (MasterReport)itr.next();
			items.add(new ConfigItemDataProvider(report));
		}

		items.add(new ConfigItemDataProvider( new ObjectTag(73) ));

		items.add(new ConfigItemDataProvider( new ObjectTag(116) ));

                
                // Canned report configurations are sorted by their natural order and wrapped in a
                // NamedItemList so addCollectionItems can add them.
                NamedItemList allReps = new NamedItemList();
                java.util.ArrayList arr = com.selsaza.psnext.reports.CannedReportObject.loadAllConfigs(sandbox);
                java.util.Collections.sort(arr);
                allReps.addAll(arr);
                addCollectionItems(items, allReps);

		addCollectionItems(items, sandbox.getServletJobs());
		addCollectionItems(items, sandbox.getScheduledReports());

		items.add(new ConfigItemDataProvider( new ObjectTag(34) ));

		items.add(new ConfigItemDataProvider( new ObjectTag(22) ));

		addCollectionItems(items, sandbox.getWorkspaces().getItemList());
		addCollectionItems(items, sandbox.getScreens());
		addCollectionItems(items, sandbox.getLayouts());
		addCollectionItems(items, sandbox.getDashboards());

		// Each client tab contributes its items, read from the sandbox by tab id with the iterator
		// reset before use.
		for (Iterator itr=Client.tabIterator(); itr.hasNext(); )
		{
			i1 = sandbox.getTabItems(((Client.Tab)itr.next()).id);

			i1.reset();
			while (i1.hasNext())
			{
				items.add(new ConfigItemDataProvider(i1.next()));
			}
		}

		sandbox.refreshPortlets();
		addCollectionItems(items, sandbox.getPortlets());

                if (items.size() > 0)
			return items;
		return null;
	}

	/** Adds the items of the collection, flattening nested NamedItemLists two levels deep. **/
	private static void addCollectionItems(ArrayList<ConfigItemDataProvider> list, NamedItemCollection col)
	{
		// Example: a collection holding item A and list L, where L holds item B and list M of
		// items C and D, yields A, B, C and D. A list nested inside M is not expanded, inside a
		// list only NamedItem elements are kept, while top-level elements that are not lists are
		// added whatever their type, and an empty top-level list adds nothing.
		Object namedItem;
		Object p;
		for (Iterator itr=col.iterator(); itr.hasNext(); )
		{
			namedItem = itr.next();
			if (col.size() > 0 && namedItem instanceof NamedItemList)
			{
				NamedItemList nil = (NamedItemList)namedItem;
				if (nil != null  &&  nil.size() > 0)
				{
					for (Iterator nit = nil.iterator(); nit.hasNext();)
					{
						Object o = nit.next();
						if (o instanceof NamedItemList)
						{
							for (Iterator p1itr = ((NamedItemList)o).iterator(); p1itr.hasNext();)
							{
								p = p1itr.next();
								if (p instanceof NamedItem)
								{
									list.add(new ConfigItemDataProvider(p));
								}
							}
						}
						else if (o instanceof NamedItem)
							list.add(new ConfigItemDataProvider(o));
					}
				}
			}
			else
				list.add(new ConfigItemDataProvider(namedItem));
		}
	} 


    /**
     * Metadata for one CFG tag, stored at the position equal to its id. value is the label or the
     * collection that receives the tag's items, version is the lowest hotfix version that may read
     * the section, enabled drives Tag.isVisible and import, and index is the lock group id that
     * importConfig records in itemsToLock; for example tag 23 has index 32 and its lock branch
     * adds 32.
     */
    public static class TagInfo extends Tag {
        public static final long serialVersionUID = -3750338666410379977L;

        private Object value;
        private int index;

        /**
         * Checked by importConfig: an object tag whose info is disabled is still imported unless
         * the tag's import choice is 3.
         */
        public boolean enabled = false;

        public Version version;

        public TagInfo(int id, Object value, Version version, int treeIndex, boolean allow) {
            super(id);
            this.value = value;
            index = treeIndex;
            enabled = allow;
            this.version = version;
        }

        /**
         * Overridden by the entries for tags 88 to 92 so their list is read from the sandbox at
         * call time.
         */
        public Object getValue() {
            return value;
        }

        public Version getVersion() {
            return version;
        }

        /**
         * The lock group id; tagIndex returns it and importConfig compares it with the values
         * already in itemsToLock so an area is locked once.
         */
        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            // For preference tags this is the PreferenceList's own text, which findTagIndex
            // compares with a tree node's label.
            return getValue() != null ? getValue().toString() : "NULL";
        }
    }

    /** Builds the tag info list; the position of each entry equals its tag id. */
    private void initTagInfos() {
        // Replaces the shared list in the current StaticContainer on every call, so lookups made
        // through the static methods see the collections of the most recently built ConfigItems.
        // The position of each entry must equal its tag id; the debug check at the end enforces
        // 148 entries with matching ids.
        StaticContainer.getCurrentContainer().pendingEvents = new ArrayList<>(148);
        // Tag 0 is a placeholder that keeps positions aligned with ids.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(0, "", null, 0, true)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(1, messages.getString("Formulas"), PSNextVersions.oldVersion, 20, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(2, messages.getString("Filters"), PSNextVersions.oldVersion, 20, false)); //$NON-NLS-1$
        // Several tags share one lock group: 1, 2, 3, 32 and 86 to 92 all use index 20, the same
        // group importConfig records when it locks fields.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(3, messages.getString("User_Defined"), new Version(3, 0, '*', 1027), 20, false)); //$NON-NLS-1$
        // Tags 4 to 6 and 72 share group 25; applyTree skips 4 to 6 and importConfig only warns
        // about them.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(4, TemplateSetup.getSetupName(4), PSNextVersions.oldVersion, 25, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(5, TemplateSetup.getSetupName(5), PSNextVersions.oldVersion, 25, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(6, TemplateSetup.getSetupName(6), PSNextVersions.oldVersion, 25, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(7, messages.getString("Preferences"), PSNextVersions.oldVersion, 33, false)); //$NON-NLS-1$
        // Each preference tag's list is chosen by a pair equal to the tag's getMappedId() and
        // getFlagMask(true). For tag 9 that pair is (0, 2), while import looks its list up with
        // getFlagMask(false), giving (0, 4), the pair of tag 8.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(8, viewPreferences.getPreferenceList(0, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(9, viewPreferences.getPreferenceList(0, 2L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(10, viewPreferences.getPreferenceList(1, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(11, viewPreferences.getPreferenceList(1, 32L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(12, "", PSNextVersions.oldVersion, 33, true)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(13, viewPreferences.getPreferenceList(4, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(14, viewPreferences.getPreferenceList(5, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(15, viewPreferences.getPreferenceList(17, 1L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(16, viewPreferences.getPreferenceList(24, 8L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(17, viewPreferences.getPreferenceList(25, 512L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(18, viewPreferences.getHeaderPreferences(), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(19, viewPreferences.getFooterPreferences(), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(20, viewPreferences.getPageSetupPreferences(), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(21, PermRolesSetupPlugin.pluginTitle, PSNextVersions.oldVersion, 34, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(22, TimeTrackingPanel.title, PSNextVersions.oldVersion, 31, false));
        // Workflow items use group 32, which importConfig's tag 23 lock branch records after
        // locking.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(23, sandbox.getWorkFlowList(), PSNextVersions.oldVersion, 32, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(24, CurrencySetup.title, PSNextVersions.oldVersion, 18, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(25, EmailPanel.helpName, PSNextVersions.oldVersion, 19, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(26, sandbox.getPortfolioDefinitions(), PSNextVersions.oldVersion, 24, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(27, RbsFormatPlugin.title, PSNextVersions.oldVersion, 27, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(28, messages.getString("Reports"), PSNextVersions.oldVersion, 11, true)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(29, messages.getString("Report_Categories"), PSNextVersions.oldVersion, 11, true)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(30, viewPreferences.getPreferenceList(2, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(31, viewPreferences.getPreferenceList(3, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(32, messages.getString("Formatting"), PSNextVersions.oldVersion, 20, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(33, CollaborationSetupPlugin.title, PSNextVersions.oldVersion, 16, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(34, TimeScalePlugin.title, new Version(1, 8, '*', 205), 30, false));
        // Tag 35 points at this instance's staging list, not at the sandbox's plans map, so loaded
        // tables collect there first.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(35, matrixLookupItems, new Version(1, 8, '*', 215), 37, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(36, viewPreferences.getPreferenceList(28, 32L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(37, viewPreferences.getPreferenceList(27, 16L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(38, viewPreferences.getPreferenceList(29, 32L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(39, viewPreferences.getPreferenceList(7, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(40, sandbox.getExportScenarios(), new Version(1, 9, '*', 439), 41, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(41, sandbox.getParsers(0), new Version(2, 0, '*', 475), 39, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(42, sandbox.getParsers(2), new Version(2, 0, '*', 475), 39, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(43, sandbox.getParsers(1), new Version(2, 0, '*', 475), 39, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(44, sandbox.getParsers(3), new Version(2, 0, '*', 475), 39, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(45, sandbox.getFiscalPeriods(), new Version(2, 0, '*', 476), 21, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(46, sandbox.getDefaultPermissions(), new Version(2, 5, '*', 867), 38, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(47, AssignmentOptionsPlugin.title, new Version(2, 0, '*', 479), 40, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(48, viewPreferences.getPreferenceList(9, 4L), new Version(2, 0, '*', 479), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(49, viewPreferences.getPreferenceList(8, 4L), new Version(2, 0, '*', 479), 33, true));
        // Tag 50 likewise points at this instance's canned report staging list.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(50, reportItems, new Version(2, 0, '*', 571), 42, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(51, sandbox.getInterLinkMaps(), new Version(2, 0, '*', 588), 44, true));

        ((ViewDefNamedItemList) sandbox.getViewDefinitions()).reset();
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(52, sandbox.getViewDefinitions(), new Version(2, 0, '*', 720), 57, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(53, viewPreferences.getPreferenceList(6, 4L), new Version(2, 5, '*', 767), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(54, viewPreferences.getPreferenceList(26, 16L), new Version(2, 5, '*', 772), 33, true));
        // The servlet job list's duplicate action is reset before the list is registered;
        // saveItems resets it again after saving.
        servletJobs.resetDuplicateAction();
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(55, servletJobs, new Version(2, 5, '*', 772), 43, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(56, viewPreferences.getPreferenceList(11, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(57, viewPreferences.getPreferenceList(12, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(58, viewPreferences.getPreferenceList(10, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(59, viewPreferences.getPreferenceList(13, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(60, viewPreferences.getPreferenceList(14, 4L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(61, viewPreferences.getPreferenceList(0, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(62, viewPreferences.getPreferenceList(1, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(63, viewPreferences.getPreferenceList(7, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(64, viewPreferences.getPreferenceList(6, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(65, viewPreferences.getPreferenceList(11, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(66, viewPreferences.getPreferenceList(12, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(67, viewPreferences.getPreferenceList(10, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(68, viewPreferences.getPreferenceList(13, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(69, viewPreferences.getPreferenceList(9, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(70, viewPreferences.getPreferenceList(8, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(71, viewPreferences.getPreferenceList(14, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(72, "", PSNextVersions.oldVersion, 25, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents
                .add(new TagInfo(73, messages.getString("Resource_Leveling"), new Version(3, 0, '*', 934), 0, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(74, messages.getString("Pooled_Risk"), new Version(3, 0, '*', 934), 0, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(75, sandbox.getAssignmentScopeList(), new Version(3, 0, '*', 960), 26, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(76, viewPreferences.getPreferenceList(18, 1L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(77, viewPreferences.getPreferenceList(4, 1L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(78, viewPreferences.getPreferenceList(15, 131072L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(79, viewPreferences.getPreferenceList(16, 64L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(80, viewPreferences.getPreferenceList(20, 1L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(81, viewPreferences.getPreferenceList(9, 1L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(82, viewPreferences.getPreferenceList(8, 1L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(83, viewPreferences.getPreferenceList(19, 32768L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(84, viewPreferences.getPreferenceList(14, 1L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(85, messages.getString("Over_Alloc"), new Version(3, 0, '*', 934), 0, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents
                .add(new TagInfo(86, messages.getString("Data_View_Based"), new Version(3, 0, '*', 1093), 20, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents
                .add(new TagInfo(87, messages.getString("Shared_Field_Attributes"), new Version(3, 0, '*', 1093), 20, false)); //$NON-NLS-1$

        // The values of these tags are read from the sandbox each time they are requested
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(88, null, new Version(3, 0, '*', 1093), 20, false) {
            // toString also goes through this overridden getValue, so the label and the target
            // collection are the list the sandbox holds at call time.
            @Override
            public Object getValue() {
                return ConfigItems.this.sandbox.getServiceRequestAssignmentList();
            }
        });
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(89, null, new Version(3, 0, '*', 1093), 20, false) {
            @Override
            public Object getValue() {
                return ConfigItems.this.sandbox.getCostActualsList();
            }
        });
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(90, null, new Version(3, 0, '*', 1093), 20, false) {
            @Override
            public Object getValue() {
                return ConfigItems.this.sandbox.getResourceUtilizationList();
            }
        });
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(91, null, new Version(3, 0, '*', 1093), 20, false) {
            @Override
            public Object getValue() {
                return ConfigItems.this.sandbox.getProjectApprovalTaskList();
            }
        });
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(92, null, new Version(3, 0, '*', 1093), 20, false) {
            @Override
            public Object getValue() {
                return ConfigItems.this.sandbox.getProjectCostForecastList();
            }
        });

        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(93, viewPreferences.getPreferenceList(14, 2L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(94, viewPreferences.getPreferenceList(9, 2L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(95, viewPreferences.getPreferenceList(8, 2L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(96, viewPreferences.getPreferenceList(9, 32L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(97, viewPreferences.getPreferenceList(8, 32L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(98, viewPreferences.getPreferenceList(14, 32L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(99, viewPreferences.getPreferenceList(9, 16L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(100, viewPreferences.getPreferenceList(8, 16L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(101, viewPreferences.getPreferenceList(14, 16L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(102, viewPreferences.getPreferenceList(23, 1L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(103, viewPreferences.getPreferenceList(21, 1L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(104, viewPreferences.getPreferenceList(22, 1L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(105, viewPreferences.getPreferenceList(5, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(106, viewPreferences.getPreferenceList(20, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(107, viewPreferences.getPreferenceList(23, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(108, viewPreferences.getPreferenceList(9, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(109, viewPreferences.getPreferenceList(8, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(110, viewPreferences.getPreferenceList(14, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(111, viewPreferences.getPreferenceList(20, 512L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(112, viewPreferences.getPreferenceList(23, 512L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(113, viewPreferences.getPreferenceList(9, 512L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(114, viewPreferences.getPreferenceList(8, 512L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(115, viewPreferences.getPreferenceList(14, 512L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(116, SecurityPlugin.title, PSNextVersions.oldVersion, 2, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(117, TypePlugin.helpName, PSNextVersions.oldVersion, 8, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(118, sandbox.getProjectValidationRules(), PSNextVersions.oldVersion, 10, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(119, viewPreferences.getPreferenceList(30, 4L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(120, viewPreferences.getPreferenceList(20, 4L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(121, viewPreferences.getPreferenceList(21, 4L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(122, viewPreferences.getPreferenceList(22, 4L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(123, viewPreferences.getPreferenceList(30, 32768L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(124, viewPreferences.getPreferenceList(20, 32768L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(125, viewPreferences.getPreferenceList(21, 32768L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(126, viewPreferences.getPreferenceList(22, 32768L), new Version(3, 5, '*', 1570), 33, true));
        // Tag 127 points at the style sheet staging list, group 65.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(127, styleSheetItems, PSNextVersions.oldVersion, 65, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(128, viewPreferences.getServiceAssignmentFileTypes(), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(129, viewPreferences.getPreferenceList(9, 64L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(130, viewPreferences.getPreferenceList(8, 64L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(131, viewPreferences.getPreferenceList(14, 64L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(132, viewPreferences.getPreferenceList(9, 131072L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(133, viewPreferences.getPreferenceList(8, 131072L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(134, viewPreferences.getPreferenceList(14, 131072L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(135, viewPreferences.getPreferenceList(30, 64L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(136, viewPreferences.getPreferenceList(20, 64L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(137, viewPreferences.getPreferenceList(30, 131072L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(138, viewPreferences.getPreferenceList(20, 131072L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(139, messages.getString("Solutions"), new Version(5, 0, '*', 2217), 66, true)); //$NON-NLS-1$
        sandbox.getCalendars().setTitle(messages.getString("Calendars")); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(140, sandbox.getCalendars(), new Version(5, 0, '*', 2252), 15, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(141, sandbox.getCostItemCategories(), new Version(5, 0, '*', 2254), 17, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(142, sandbox.getUnitGroups(), new Version(5, 0, '*', 2254), 17, true));
        StaticContainer.getCurrentContainer().pendingEvents
                .add(new TagInfo(143, messages.getString("Report_Categories"), new Version(5, 0, '*', 2259), 11, true)); //$NON-NLS-1$
        // Tags 21 and 144 share the permission roles title and group 34; only 144 is enabled, so
        // only it is visible.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(144, PermRolesSetupPlugin.pluginTitle, new Version(5, 0, '*', 2259), 34, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(145, Rights.workspacesLabel, new Version(5, 0, '*', 2259), 71, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(146, viewPreferences.getPreferenceList(19, 4L), new Version(5, 0, '*', 2257), 33, true));
        sandbox.getUserRoles().getItemList().setTitle(UserRolesPlugin.title);
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(147, sandbox.getUserRoles().getItemList(), new Version(5, 0, '*', 2344), 70, true));

        // In debug mode, checks that exactly 148 entries exist and that each one's id matches its
        // position.
        if (Util.isDebugMode()) {
            Verify.check(StaticContainer.getCurrentContainer().pendingEvents.size() == 148,
                    "idToTagInfoMap is incorrect.  Expected size => 148 != actual size => "
                    + StaticContainer.getCurrentContainer().pendingEvents.size());
            for (int i = 0; i < 148; i++) {
                Tag tag = (TagInfo) StaticContainer.getCurrentContainer().pendingEvents.get(i);
                Verify.check(tag.tagId == i, "Tag for index " + i + " is incorrect. The id for " + tag + " is " + tag.tagId + " (should match index)");
            }
        }
        sandbox.getMatrixLookups().setTitle(MatrixLookupListPanel.listTitle);
        sandbox.getExportScenarios().setTitle(ExportScenarioPanel.helpName);
        sandbox.getViewDefinitions().setTitle(ViewDefinitionsPanel.helpTitle);
        sandbox.getFiscalPeriods().setTitle(FiscalPeriodPanel.helpTitle);
        sandbox.getInterLinkMaps().setTitle(InterLinkMapPanel.listName);
        sandbox.getDefaultPermissions().setTitle(DefaultPermissionsPanel.helpName);
        sandbox.getPortfolioDefinitions().setTitle(DefinePortfoliosPanel.helpTopic);
        sandbox.getWorkFlowList().setTitle(WorkFlowListPanel.title);
        sandbox.getEmailSettings().setTitle(EmailPanel.helpName);
        sandbox.getStyleSheets().setTitle(StyleSheetPanel.title);
        sandbox.getProjectValidationRules().setTitle(ProjectValidationRuleListPanel.helpKey);
    }

	/**
	 * Get the name of a CFG file configuration tag from its index.
	 * @param tagIndex index of a tag
	 * @return a tag's descriptive name
	 */
	public static String tagName(int tagIndex)
	{
	    // Out-of-range indexes give the label "-" of the placeholder that tagInfo returns.
	    return tagInfo(tagIndex).toString();
	}
	
    /**
     * Get a CFG file configuration tag Info from its index.
     * @param tagIndex index of a tag
     * @return a tag's info
     */
    public static TagInfo tagInfo(int tagIndex)
    {
        // Look up the tag only when the index is within range.
        if (0 <= tagIndex && tagIndex < 148)
        {
            return (TagInfo) StaticContainer.getCurrentContainer().pendingEvents.get(tagIndex);
        }
        // Any id outside 0 to 147 gets a new disabled placeholder with id -1, label "-", the old
        // version and index 0, so callers never receive null; tagIndex then returns 0 and
        // tagVersion the old version.
        return new TagInfo(-1, "-", PSNextVersions.oldVersion, 0, false);
	}

	/**
	 * Get the internal index of a CFG file configuration tag from its index.
     * @param tagId index of a tag
	 * @return a tag's internal index
	 */
	public static int tagIndex(int tagId)
	{
	    // Returns the lock group id; importConfig uses it so that one area is locked only once
	    // however many items of its tags are selected.
	    return tagInfo(tagId).getIndex();
	}

    /**
     * Get version a CFG file configuration tag from its index.
     * @param tagIndex index of a tag
     * @return a tag's version
     */
    public static Version tagVersion(int tagIndex)
    {
        // readConfig skips a section when this version is newer than the running hotfix version.
        return tagInfo(tagIndex).getVersion();
    }

    /**
     * Find the index of the tag whose tab, label and preference list class match the given node.
     *
     * @param node the node to look up
     * @return the tag's index, or -1 if the node has no preference list
     */
    public static int findTagIndex(UserOptionsTreeNode node)
    {
        // Only nodes with a preference list can match; others return -1 at once.
        PreferenceList pl = node.getPrefList();
        if (pl != null)
        {
            long tab = node.getTabIdFromTree();
            // The loop counter stands for the tag id because every entry sits at its id's
            // position.
            int index = 0;
            for (TagInfo info: (ArrayList<TagInfo>) StaticContainer.getCurrentContainer().pendingEvents)
            {
                // A match needs all three: getFlagMask(true) equal to the node's tab id, the label
                // equal ignoring case, and a value that is a PreferenceList of exactly the node
                // list's class. Tag 9, for instance, can only match a node whose tab id is 2; tags
                // without preference lists have mask 0.
                if (info.getFlagMask(true) == tab && info.toString().compareToIgnoreCase(node.mLabel) == 0 && info.getValue() instanceof PreferenceList)
                {
                    PreferenceList pathPL = (PreferenceList) info.getValue();

                    if (pl.getClass() == pathPL.getClass())
                    {
                        return index;
                    }
                }
                index++;
            }
            // No match is passed to Verify.check(false, ...); if that returns, -1 follows.
            Verify.check(false, "can't find node \"" + node.mLabel + ":" + tab + "\" (" + node.getPrefList().getClass() + ") in tag list");
        }
        return -1;
    }
	
	/**
	 * The configuration tree.
	 */
	public ExtJTree getTree()
	{
		return tree;
	}


	/**
	 * Accepts either a JAR written by writeFile or a bare object stream. The caller's stream must
	 * support mark and reset, as the BufferedInputStream from loadFile does.
	 */
	public static InputStream openConfigData(InputStream inStream) throws IOException
	{
        InputStream stream = null;
        JarInputStream jarStream = null;

        // The mark covers the bytes JarInputStream reads while looking for the first entry, so a
        // plain stream can be rewound to its start.
        inStream.mark(4096);
        jarStream = new JarInputStream(inStream);

        boolean first = true;
        // Entries are skipped until the one named CONFIG_DATA, which writeFile writes; the
        // JarInputStream is then returned positioned at that entry's data.
        while (stream == null) {
        JarEntry entry = (JarEntry) jarStream.getNextEntry();
        // No entry on the very first read means the data is not a JAR, so the original stream is
        // rewound and returned for readConfig to read from the start.
        if (entry == null)
            {
        // if there are no entries then probably the stream is not a JAR
        if (first)
            inStream.reset();
        else
            try {
                  jarStream.close();
                  jarStream = null;
                }
            catch (IOException e) { }
                stream = inStream;
            }
        else if (entry.getName().equals("CONFIG_DATA"))
            stream = jarStream;
        else
            jarStream.closeEntry();
    
        first = false;
    }
        return stream;
    }

    /**
     * names is cleared first so nothing from an earlier file carries over. Any exception,
     * including a missing file, records the open error and sets modified, and the result is then
     * null.
     */
    private ArrayList loadFile(String fileName)
    {
		   ArrayList list = null;

           names = null;
            InputStream fio = null;
            InputStream stream = null;
            try {
                    fio = new FileInputStream(new File(fileName));
                    
                    stream = new BufferedInputStream(fio);
                    
                    // skip past any JAR information
                    stream = openConfigData(stream);
                  
                    list = readConfig(stream);

                } 
            catch(Exception ioe) { 
                message = messages.getString("The_file_you_selected_to_open");
                modified = true; 
                }
            finally  { 

                
                    // Both the buffered or JAR stream and the file stream are closed, each with
                    // its own error report.
                    if (stream != null) {
                        try { stream.close(); }
                        catch (IOException ex) 
                        { 
                            ErrorProcessing.reportWithContext(ex, "CFG file close error");
                        }
                    }
                    if (fio != null) {
                        try { fio.close(); }
                        catch (IOException ex) 
                        { 
                            ErrorProcessing.reportWithContext(ex, "CFG file close error");
                        }
                    }
                }
            return list;
    }



    /**
     * The header is an int format version, then from format 3 a signature long, then from format 1
     * two Version objects, the file version and the version of the client that wrote it. Each
     * failure sets modified and message and returns null.
     */
    private ArrayList readConfig(InputStream inStream)
    {
        ArrayList list = null;
        ObjectInput inputFile = null;
        int version = -1;
        long validation = 0L;
        Version fileVersion = null;
        Version writerVersion = null;

        names = null;
            try {
                    try {
                            inputFile = (ObjectInput) new ExtObjectInputStream(inStream);
                            version = inputFile.readInt();
                            if (version >= 3)
                                validation = inputFile.readLong();
                            if (version >= 1)
                                {
                                fileVersion = (Version) inputFile.readObject();
                                writerVersion = (Version) inputFile.readObject();
                                }
                        }
                    catch (IOException ex) {
                        modified = true;
                        message = messages.getString("The_file_you_selected_does");
                        return null;
                    }
                    finally {
                        // The signature is tested in the finally block, after the header reads; a
                        // format 3 or later file whose signature differs from the value
                        // writeConfig writes is refused.
                        if (version >= 3)
                            {
                            // file signature
                            if (validation != 993540144L)
                                {
                                modified = true;
                                message = messages.getString("The_file_you_selected_does");
                                return null;
                                }
                            }
                        }
                        
                       // Files above format 8 are refused when their file version is newer than
                       // this client's hotfix version; writeConfig writes format 4 or 8, so its
                       // own files skip this check.
                       if (version > 8 && PSNextVersions.hotfixVersion.compareTo(fileVersion) < 0)
                       {
                           modified = true;
                           message = MessageFormat.format(messages.getString("The_configuration_file_you"), fileVersion.getName(), PSNextVersions.hotfixVersion.getName());

                           if (writerVersion != null) {
                               log.debug("CFG file could not be read: Created by client version: " + writerVersion.getName());
                           }

                           return null;
                       }                       
                    if (writerVersion != null) {
                        log.debug("CFG file read: Created by client version: " + writerVersion.getName());
                    }
                    list = new ArrayList();
                    
                    // Formats below 4 are a plain object stream ended by null; format 1 files hold
                    // tree nodes, so only their option items are kept.
                    if (version < 4)
                        {
                        Object obj;

                        while ((obj = inputFile.readObject()) != null)
                        {
                            // Deal with older config format by taking only the low level data objects
                            if (version < 2 && obj instanceof UserOptionsTreeNode)
                            {
                                obj = ((UserOptionsTreeNode)obj).getOptionItem();
                            }
                            list.add(obj);
                            log.debug("reading " + obj);
                        }
                        }
                    else // (version >= 4)
                        {
                        // From format 4 the data is a series of sections: a tag id, then a byte
                        // array blob holding the tag object, the section's items and a null
                        // terminator. A tag id of -1 ends the series.
                        int tagId = inputFile.readInt();
                        List objects = new ArrayList();
                        
                        description = null;
                        
                        while (tagId != -1)
                            {
                            // objects is reused per section and only appended to the result after
                            // the whole blob has been read, so a section that fails midway
                            // contributes nothing while earlier and later sections are kept.
                            objects.clear();

                            Version sectionVersion = tagVersion(tagId);
                            Object data = inputFile.readObject();
                            // A section is read only when the running hotfix version is at least
                            // the tag's version; a tag registered with Version(5, 0, '*', 2252),
                            // for example, is skipped by an older client and named in the warning
                            // text.
                            if (sectionVersion != null && PSNextVersions.hotfixVersion.compareTo(sectionVersion) >= 0)
                                {
                                ObjectInput blobStream = BlobInputStream.open((byte[]) data, true);
                                try
                                    {
                                    Object obj;
                 
                                    while ((obj = (Object) blobStream.readObject()) != null)
                                        objects.add(obj);
                        
                                    list.addAll(objects);
                                    }
                                catch (Exception ex) {
                                    String str = MessageFormat.format("CFG section {0} skipped due to errors.", new String[] { tagName(tagId) });
                                    ErrorProcessing.reportWithContext(ex, str);
                                }
                                finally
                                    {
                                    if (blobStream != null)
                                        try { blobStream.close(); }
                                    catch (Throwable _ex) { }
                                    }
                                }
                            else // skip it
                                {
                                // The warning text starts once with the writer's version, then
                                // gets one line per skipped section; hasWarnings makes
                                // showLoadWarnings display it.
                                if (description == null)
                                    description = MessageFormat.format(messages.getString("One_or_more_CFG_sections_have"), new Object[] { writerVersion.getName() });

                                String str = MessageFormat.format(messages.getString("CFG_section_0_skipped_"), new Object[] { tagName(tagId), tagVersion(tagId).getName(), PSNextVersions.hotfixVersion.getName() });
                                description += str;
                                hasWarnings = true;
                                }
                            tagId = inputFile.readInt();
                            }

                        // After the sections come typed trailer blocks, each an int type and a
                        // blob, ending with -99. An EOFException here ends the trailer quietly, so
                        // files that stop after the -1 marker still load.
                        try
                            {
                            while (true)
                                {
                                int type = inputFile.readInt();
                                if (type == -99)
                                    break;
                                                        
                                byte[] data = (byte[]) inputFile.readObject();
                                ObjectInput blobStream = BlobInputStream.open(data, true);
                                Object obj = (Object) blobStream.readObject();
                                // Types -2 to -5 fill names, fieldSets, cache and the two extra
                                // fields; an object of an unexpected class is ignored, and blocks
                                // of unknown types are read and dropped.
                                if (type == -2)
                                    {
                                    if (obj instanceof Map)
                                        names = (Map) obj;
                                    }
                                else if (type == -3)
                                    {
                                    if (obj instanceof FieldSetList)
                                        fieldSets = (FieldSetList) obj;
                                    }
                                else if (type == -4)
                                    {
                                    if (obj instanceof Map)
                                        cache = (Map) obj;
                                    }
                                else if (type == -5)
                                    {
                                    if (obj instanceof String[])
                                        extraStrings = (String[]) obj;
                                    obj = blobStream.readObject();
                                    if (obj instanceof Map)
                                        extraMapTwo = (Map) obj;
                                    }
                                }
                            }
                        catch (EOFException ex) {
                            }
                        }
                 }
                   catch (EOFException ex) {
                       // A premature end of stream is reported only for format 3 and later; older
                       // files end here without a report.
                       if (version >= 3)
                            ErrorProcessing.reportWithContext(ex, "CFG read error");
                     }
                    catch (Throwable t) { 
                        ErrorProcessing.reportWithContext(t, "CFG read error");
                    }

            // An empty result counts as a failure too: if every section was skipped, for instance,
            // the user sees the no-valid-sections error while description still holds the skip
            // details.
            if (list == null || list.isEmpty())
                {
                message = messages.getString("CFG_has_no_valid_sections_");
                modified = true;
                list = null;
                }
            
            return list;
    }
	
    /**
     * Show error messages related to a failure during file open and load.
     */
    public void showLoadError()
    {
        // Does nothing when message is empty, that is when no load error was recorded.
        if (message.length() > 0)
        {
            MessageDialog.showMessage( message, messages.getString("Error_Reading_File"), 0);
        }
    }

    /**
     * Show any problems related to sections omitted or version conflicts that occurred during file open and load.
     */
    public void showLoadWarnings()
    {
        // hasWarnings is tested first, so a null description, as readConfig leaves it when no
        // section of a format 4 or later file was skipped, is never dereferenced.
        if (hasWarnings && description.length() > 0)
        {
	     ErrorProcessing.showErrorDetails( description, messages.getString("CFG_warning_dlg_title"));
        }
    }
	
    /**
     * Save the current configuration tree to the given file, if the linked reports check allows it.
     */
    public void saveIfAllowed(String fileName)
    {
        // The file is written only when confirmLinkedReports returns true; a cancelled dialog
        // writes nothing.
        if (confirmLinkedReports())
            writeFile(fileName);
    }
    
    public void writeFile(String fileName)
    {
        FileOutputStream fileOut = null;
        JarOutputStream jarStream = null;
    
        try {
                // The CFG file is a JAR with one entry, CONFIG_DATA, which openConfigData looks
                // for when reading.
                fileOut = new FileOutputStream(new File(fileName));
                jarStream = new JarOutputStream(fileOut);
                jarStream.putNextEntry(new JarEntry("CONFIG_DATA"));
                writeConfig(jarStream);
                jarStream.closeEntry();
        } catch(Exception ioe) {
            ErrorProcessing.reportWithContext(ioe, "Error creating file.");
        } finally {
                // Close the stream 
                try
                    {
                    // The JAR stream is closed first so the archive is finished; closing it also
                    // closes the file stream beneath it.
                    if (jarStream != null)
                        jarStream.close(); 
                    }
                catch (Exception ex) {
                    }

                try
                    {
                        if (fileOut != null )
                       fileOut.close(); 
                    }
                    
                catch (IOException ex) {
                    }
                }

        }

  /**
     * Save the current configuration tree to the provided stream. Main task is to translate node objects into a file stream.
     * @param ostream stream to write into
     */
    public void writeConfig(OutputStream ostream)
    {
        // Writes the tree in two preorder passes: the first picks the format, the second writes
        // the sections. The stream is flushed but not closed, so the caller keeps ownership;
        // writeFile closes it.
        ObjectOutput outputFile = null;
        try {
            // The field cache and alias map are cleared before writing and again afterwards; the
            // trailer writes them only if they become non-null while the sections are written.
            sandbox.getFieldSets().fieldCache = null;
            sandbox.getAliasMapList().aliasesByField = null;
            TreeModel model = tree.getModel();
            
            outputFile = new ObjectOutputStream(ostream);
            
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
            Enumeration nodes = root.preorderEnumeration();

            // tag tracks the latest tag node seen in preorder, which is the tag of any item node
            // that follows it.
            Tag tag = null;
            ConfigItemsTree.NodeData data;
            Version fileVersion = PSNextVersions.oldVersion;
            int fileFormat = 4;
      
            while (nodes.hasMoreElements())
            {
                data = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode)nodes.nextElement()).getUserObject();
                if (data != null)
                {
                    if (data.isTag())
                    {
                        tag = (Tag) data.getItem();
                        
                    }

                    // Any selected, enabled node under a tag with id 34 or more switches the file
                    // to format 8 with file version Version(1, 8, '*', 206) and ends the scan;
                    // otherwise the file stays format 4 with the old version. A selection holding
                    // only filters (tag 2) writes format 4, while one style sheet (tag 127) makes
                    // it format 8.
                    if (data.isSelected() && data.isDefaultEnabled())
                    {
                        if (tag.tagId >= 34 )
                        {
                            fileVersion = new Version(1, 8, '*', 206);
                            fileFormat = 8;
                            break;
                        }
                    }
                }
               }

            // The header matches what readConfig expects: format, signature, file version, writer
            // version.
            outputFile.writeInt(fileFormat);
            outputFile.writeLong(993540144L);
            outputFile.writeObject(fileVersion);
            outputFile.writeObject(PSNextVersions.hotfixVersion);

            BlobOutputStream blobStream = null;
            Tag currentTag = null;
            nodes = root.preorderEnumeration();
            // A section opens at the first selected, enabled node under a tag and closes when the
            // next tag node is reached, so tags with nothing selected write nothing.
            while (nodes.hasMoreElements())
            {
                data = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode)nodes.nextElement()).getUserObject();

                if (data != null && data.isTag())
                {
                    // Closing a section writes its tag id, then the blob with the null terminator
                    // that readConfig stops at.
                    if (blobStream != null)
                    {
                        Verify.check(currentTag != null, "Trying to write cfg node without an active tag.");
                        
                        if (currentTag != null)
                            {
                            outputFile.writeInt(currentTag.tagId);
                            blobStream.writeObject(null);
                            outputFile.writeObject(blobStream.getBytes());
                            }
                        blobStream = null;
                    }
                }
                              
                // currentTag is updated only after the previous section was closed, so the closing
                // write uses the old tag's id.
                if (data != null && data.isTag())
                {
                    currentTag = (Tag) data.getItem();
                }
                               
                if (data != null && data.isSelected() && (data.isDefaultEnabled()))
                {
                    // A selected tag node starts its blob and is itself written as the first
                    // object by the common write below.
                    if (data.isTag())
                        {
                        Tag newTag = (Tag) data.getItem();
                        
                        // Object tags refresh their value from live sources before being written.
                        if (data.isObjectTag()) {
                            ((ObjectTag)newTag).loadValue(sandbox);
                        }
                        
                        Verify.check(blobStream == null, "Writing a new tag without having dumped previous data.");
                        blobStream = BlobOutputStream.create(true);
                        }

                    // When only items under the tag are selected, the blob is started here and the
                    // tag object written first, so every blob begins with its Tag either way.
                    if (blobStream == null)
                        {
                        blobStream = BlobOutputStream.create(true);
                        if (currentTag != null && currentTag.isObjectTag()) {
                        	((ObjectTag)currentTag).loadValue(sandbox);
                        }
                        blobStream.writeObject(currentTag);
                        }
                 
                    data.prepare(sandbox);
                    blobStream.writeObject(data.getItem());
                    data.release();
                }
            }
            // The last section has no following tag node, so it is closed here.
            if (blobStream != null && currentTag != null)
                {
                outputFile.writeInt(currentTag.tagId);
                blobStream.writeObject(null);
                outputFile.writeObject(blobStream.getBytes());
                }
            
            outputFile.writeInt(-1);
            
            // Every view definition's internal id is mapped to its table name; readConfig stores
            // this map in names and importConfig remaps ids with it.
            Map names = new HashMap();
            Iterator iter = sandbox.getViewDefinitions().iterator();
            while (iter.hasNext())
                {
            	ViewDefinition vd = (ViewDefinition) iter.next();
            	Long vdid = new Long(vd.getInternalId());
                names.put(vdid, vd.getTableName());
                }
            if (!names.isEmpty())
                {
                outputFile.writeInt(-2);
                blobStream = BlobOutputStream.create(true);
                blobStream.writeObject(names);
                outputFile.writeObject(blobStream.getBytes());
                }

            // The -4 field cache block is written only inside the -3 block's branch, so a cache
            // without field sets is not written.
            FieldSetList fieldSets = sandbox.getFieldSets();
            if (! fieldSets.isEmpty())
                {
                outputFile.writeInt(-3);
                blobStream = BlobOutputStream.create(true);
                blobStream.writeObject(fieldSets);
                outputFile.writeObject(blobStream.getBytes());
                if (fieldSets.fieldCache != null && !fieldSets.fieldCache.isEmpty())
                    {
                    outputFile.writeInt(-4);
                    blobStream = BlobOutputStream.create(true);
                    blobStream.writeObject(fieldSets.fieldCache);
                    outputFile.writeObject(blobStream.getBytes());
                    }
                }
            AliasMapList aliasMapList = sandbox.getAliasMapList();
            if (aliasMapList.aliasesByField != null)
                {
                outputFile.writeInt(-5);
                blobStream = BlobOutputStream.create(true);
                blobStream.writeObject(aliasMapList.getAliasNames());
                blobStream.writeObject(aliasMapList.aliasesByField);
                outputFile.writeObject(blobStream.getBytes());
                }

            // -99 ends the trailer; readConfig stops reading there.
            outputFile.writeInt(-99);

            }
        catch (IOException fe) {
            // IO errors are reported with an IO context only when both tracing switches are on; in
            // debug mode the message is also shown in a dialog.
            if (Util.isDebugMode()) {
                MessageDialog.showMessage(fe.toString(), 0);
                log.debug(fe.getStackTrace().toString());
            }
            
            if (Util.isTracingEnabled() && Util.isIoTracingEnabled()) {
                ErrorProcessing.reportWithContext(fe, "IO error");
            } else {
                ErrorProcessing.reportWithContext(fe, "write error");
            }
        } 
        catch (Throwable t) { 
            ErrorProcessing.reportWithContext(t, "write error");
            }
        finally {
            // The finally block clears both fields again and flushes the stream; closing it is
            // left to the caller.
            sandbox.getFieldSets().fieldCache = null;
            sandbox.getAliasMapList().aliasesByField = null;

                // Close the stream 
                try { 
                    if (outputFile != null)
                        outputFile.flush();
                    }
                catch(IOException io) { 
                    ErrorProcessing.reportWithContext(io, "file close error");
                    }
                }
    }

    /**
     * Give a field a new id and remember the mapping from its old key to its new key.
     */
    private void renumberField(Field field, int id)
    {
        // The old key must be built before setId because it is made from the field object; moving
        // a field from id 7 to 12 records key(7) to key(12) in extraData. Passing the field's own
        // id records a pair of equal keys.
        AliasMapList.FieldKey oldKey = new AliasMapList.FieldKey(field);
        field.setId(id);
        AliasMapList.FieldKey newKey = new AliasMapList.FieldKey(field);
        extraData.put(oldKey, newKey);
    }
  
        /**
         * Walks the 64 bits of the item's sort index from the top down; the bit examined at loop
         * index i puts the item into the corporate set with internal id i+1. For example a sort
         * index of 0x4000000000000000 matches at i = 1 and adds the item to set 2.
         */
        private void addPreferenceItem(PreferenceItem prefItem)
    {
        // The int literal 0x80000000 is negative, so the cast sign-extends it to
        // 0xFFFFFFFF80000000 and the shift by 32 leaves only the top bit, 0x8000000000000000.
        long mask = (long)0x80000000 << 32;
        for (int index = 0; index < 64; ++index)
        {
            // Is it present in this set
            if ((prefItem.getSortIndex() & mask) != 0)
            {
                // Get the set using its internal id.
                CorporatePreferenceSet relation = viewPreferences.getCorporateSets().findById((long)(index+1));
                // A missing set is created on the spot with a default name for its position, made
                // unique if that name is taken, and with the id the bit refers to.
                if (relation == null)
                {
                    // generate a default name
                    String defaultName = ViewPreferences.getDefaultSetName(index);

                    // make sure name is unique with respect to existing sets
                    if (viewPreferences.getCorporateSets().getByName(defaultName) != null)
                        defaultName = viewPreferences.getCorporateSets().makeUniqueName(defaultName);
                    
                    relation = new CorporatePreferenceSet(defaultName);
                    relation.setInternalId(index+1);

                    viewPreferences.getCorporateSets().insertSorted(relation);
                }
                
                // insert item
                relation.getItemIds().addId(prefItem);
            }
            
            // The unsigned shift moves the single mask bit down without copying the sign bit.
            mask = mask >>> 1;
        }
    
    }

	/**
	 * Replays the tree into a fresh EmptySandbox instead of the live one: selected items, or all
	 * of them when silent is true, are added to the context, each area touched ORs a bit into
	 * flags, and context.saveChanges(flags) stores them at the end. The current sandbox, the
	 * framework save and keep switches and dialog suppression are swapped for the duration and
	 * restored in the finally block.
	 */
	public void applyTree(boolean silent, final ResolveMode resolveMode, final UnresolvableMode unresolvableMode) throws Throwable {
		// Starts with only the sign bit set; each area adds its own bit.
		long flags = Long.MIN_VALUE;
		@SuppressWarnings("unchecked")
		final Enumeration children = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		// tag carries the last tag node seen; preorder visits a tag before its items, so item
		// nodes are dispatched on their parent tag. It is updated even for tags that are skipped
		// below.
		Tag tag = new Tag(0);
		final LinkedNodeList servletJobs = new LinkedNodeList();
		final LinkedNodeList pendingItems = new LinkedNodeList();
		EmptySandbox context = new EmptySandbox();
		context.setResolveMode(resolveMode);
		context.setUnresolvableMode(unresolvableMode);
		// The context starts with no skills.
		context.getSkills().removeAllChildren();
		final boolean oldFrmwrave = Util.isFrameworkSave();
		final boolean oldFrmwkeep = Util.isFrameworkKeep();
		final Sandbox oldSandbox = Util.getSandbox();
		Util.setFrameworkSave(false);
		Util.setFrameworkKeep(false);
		MessageDialog.suppressDialogs();
		try {
			Util.setCurrentSandbox(context);
			while (children.hasMoreElements()) {
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.nextElement();
				final ConfigItemsTree.NodeData data = (ConfigItemsTree.NodeData) node.getUserObject();
				if (data == null) {
					continue;
				}
				if (data.isTag()) {
					tag = (Tag) data.getItem();
					if (!tag.isObjectTag()) {
						continue;
					}
					// Object tags are applied only when selected, unless silent imports
					// everything.
					if (!(silent || data.isSelected())) {
						continue;
					}
					final ObjectTag objectTag = (ObjectTag) tag;
					switch (tag.tagId) {
						case 4:
						case 5:
						case 6:
						case 21:
						case 74:
							// nothing to import for these tags
							continue;
						// Each object tag replaces one whole setup object in the context and sets
						// its flag bit.
						case 22:
							flags |= 0x100L;
							context.setTimeTrackingObject((TimeTrackingObject) objectTag.getValue());
							break;
						case 24:
							flags |= 0x200000L;
							context.setCurrencies((LinkedNodeList) objectTag.getValue());
							break;
						case 25:
							flags |= 0x400000000L;
							context.getEmailSetup().addReplaceOrSkipItems(context, (EmailSetupObject) objectTag.getValue());
							break;
						case 27:
							flags |= 0x10L;
							context.setRbsFormat((RbsFormat) objectTag.getValue());
							break;
						case 29:
							flags |= 0x20000000000000L;
							context.getReportManager().setCategories((Object[]) objectTag.getValue());
							break;
						case 33:
							flags |= 0x2000000000L;
							context.setIssueTypes((IssueTypeObject) objectTag.getValue());
							break;
						case 34:
							flags |= 0x1000000000L;
							// Tag 34 applies the time scale through TimeScale rather than through
							// the context.
							TimeScale.apply((TimeScalePersistentObject) (objectTag.getValue()));
							break;
						case 47:
							flags |= 0x4000000L;
							final Sandbox.PersistentAssignmentOptions pod = context.getAssignmentOptions();
							final Sandbox.PersistentAssignmentOptions pna = (Sandbox.PersistentAssignmentOptions) objectTag.getValue();
							// The incoming options take the context's lock, session and version
							// before copying, so the values copied for those three are the
							// context's own.
							pna.setInternalLock(pod.getInternalLock());
							pna.setSessionID(pod.getSessionID());
							pna.setInternalVersion(pod.getInternalVersion());
							pod.copyFrom(pna);
							break;
						case 72:
							// Tag 72 only marks its flag bits here; its forms are applied by the
							// isForm branch.
							flags |= 0x6c000000000L;
							break;
						case 73:
							// Tags 73 and 85 copy into the context preferences without a flag bit.
							context.getPreferences().getLevelingPreferences().copyFrom((ResourceLevel.Preference) objectTag.getValue());
							break;
						case 85:
							context.getPreferences().getOverAllocationOptions().copyFrom((OverAllocationSearchDialog.OptionsList) (objectTag.getValue()));
							break;
						case 116:
							flags |= 0x400000000000L;
							context.setSecurity((SecurityObject) objectTag.getValue());
							break;
						default:
							Verify.check(false, "Not processing an item with tag id: " + tag.tagId);
					}
				} else {
					// Items under a tag are considered only when enabled by default and, unless
					// silent, selected.
					if (!data.isDefaultEnabled()) {
						continue;
					}
					if (silent || data.isSelected()) {
						if (data.isField()) {
							// if here then data.getItem() will return a Field
							final DefaultField field = (DefaultField) data.getItem();
							// Fields with flag 1 are skipped; the rest are added to their provider
							// in the context with option two cleared.
							if (field.hasFlags(1)) {
								// flagged fields are skipped
							} else {
								context.getFieldProvider(field.getProviderId()).addField(field);
								field.setOptionTwo(false);
							}

						} else if (data.isNamedItem()) {
							// if here then data.getItem() will return a
							// NamedItem
							final NamedItem item = (NamedItem) data.getItem();
							// Item nodes use the tag of the enclosing tag node; an unknown id
							// reaches Verify.check.
							switch (tag.tagId) {
								case 23:
									flags |= 0x100000L;
									if (item instanceof WorkFlowItem) {
										context.getWorkFlowSetup().getItemList(((WorkFlowItem) item).getKind()).insertSorted(item);
									} else if (item instanceof WorkFlowACL) {
										int type = (((WorkFlowACL) item).getObjectType());
										// ACLs with mode 0 go to the permission list for their
										// object type, all others to the type-one list.
										if (((WorkFlowACL) item).getMode() == 0) {
											context.getWorkFlowSetup().getPermissionList(type).insertSorted(item);
										} else {
											context.getWorkFlowSetup().getTypeOneAclList(type).insertSorted(item);
										}
									}
									break;
								case 25:
									flags |= 0x400000000L;
									if (item instanceof EmailPropertiesNamedItem) {
										context.getEmailSetup().copyPropsFrom((EmailSetupObject) item);
									} else if (item instanceof CustomEmail) {
										CustomEmail email = (CustomEmail) item;
										if (email.isBatch()) {
											// Whether a custom email is also part of another
											// bundle is passed on to the email setup.
											context.getEmailSetup().cfgLoadBatchEmail(context, email, tree.isInOtherBundle(email, null));
										} else {
											context.getEmailSetup().cfgLoadCustomEmail(context, email, tree.isInOtherBundle(email, null));
										}
									} else if (item instanceof EmailNamedItem) {
										EmailNamedItem template = (EmailNamedItem) item;
										context.getEmailSetup().addTemplateHash();
										context.getEmailSetup().cfgLoadTemplateItem(context, template.getType(), template, false);
									} else if (item instanceof EmailSetupObject.CfgEmail) {
										EmailSetupObject.CfgEmail cfh = (EmailSetupObject.CfgEmail) item;
										boolean flag = tree.isInOtherBundle(cfh.getCurrentItem(), null);
										// A wrapped CfgEmail is routed by its item type: 0 batch
										// email, 1 custom email, 2 template; other types are
										// ignored.
										switch (cfh.getItemType()) {
											case 0:
												context.getEmailSetup().cfgLoadBatchEmail(context,
														(CustomEmail) cfh.getCurrentItem(), flag);
												break;
											case 1:
												context.getEmailSetup().cfgLoadCustomEmail(context,
														(CustomEmail) cfh.getCurrentItem(), flag);
												break;
											case 2:
												EmailNamedItem template = (EmailNamedItem) cfh.getCurrentItem();
												context.getEmailSetup().addTemplateHash();
												context.getEmailSetup().cfgLoadTemplateItem(context,
														template.getType(), template, false);
												break;
										}
									}
									break;
								case 26:
									flags |= 0x8000L;
									context.getPortfolioDefinitions().insertSorted(item);
									break;
								case 35:
									context.getPlansMap().add(item);
									break;
								case 40:
									flags |= 0x4000000000000L;
									context.getExportScenarios().insertSorted(item);
									break;
								case 41:
								case 42:
								case 43:
								case 44:
									flags |= 0x1000000L;
									// Parser tags map to sandbox parser lists 41 to 0, 42 to 2, 43
									// to 1 and 44 to 3, the same pairing initTagInfos uses.
									context.getParsers(tag.tagId == 41 ? 0 : tag.tagId == 42 ? 2 : tag.tagId == 43 ? 1 : 3).insertSorted(item);
									break;
								case 45:
									flags |= 4L;
									((NamedItemCollection) context.getFiscalPeriods()).insertSorted(item);
									break;
								case 46:
									flags |= 0x2000000L;
									context.getDefaultPermissions().insertSorted(item);
									break;
								case 50:
									// Canned reports and servlet jobs are only collected here; the
									// servlet jobs are validated after saveChanges.
									pendingItems.add(item);
									break;
								case 51:
									flags |= 0x8000000L;
									context.getInterLinkMaps().insertSorted(item);
									break;
								case 52:
									flags |= 0x20000000L;
									context.getViewDefinitions().insertSorted(item);
									break;
								case 55:
									servletJobs.add(item);
									break;
								case 75:
									flags |= 0x80000000L;
									context.getAssignmentScopeList().insertSorted(item);
									break;
								case 88:
									flags |= 0x40000L;
									context.getServiceRequestAssignmentList().insertSorted(item);
									break;
								case 89:
									flags |= 0x40000L;
									context.getCostActualsList().insertSorted(item);
									break;
								case 90:
									flags |= 0x40000L;
									context.getResourceUtilizationList().insertSorted(item);
									break;
								case 91:
									flags |= 0x40000L;
									context.getProjectApprovalTaskList().insertSorted(item);
									break;
								case 92:
									flags |= 0x40000L;
									context.getProjectCostForecastList().insertSorted(item);
									break;
								case 117:
									flags |= 0x800000000000L;
									if (item instanceof SettableType) {
										context.getSettableTypes(((SettableType) item).getProviderId()).add(item);
									}
									break;
								case 118:
									flags |= 0x1000000000000L;
									context.getProjectValidationRules().insertSorted(item);
									break;
								case 127:
									flags |= 0x2000000000000L;
									context.getStyleSheets().insertSorted(item);
									break;
								case 128:
									flags |= 0x80000000000L;
									context.getPreferences().getPreferenceLists().getUtilityOptions().insert(item);
									break;
								case 139:
									context.getSolutionBundles().add(item);
									break;
								case 140:
									context.getCalendars().add(item);
									break;
								case 141:
									// Cost categories are added through the context and then bound
									// to it.
									context.addCategory((CostCategory) item, true);
									((CostCategory) item).setSandbox(context);
									break;
								case 142:
									context.getUnitGroups().add(item);
									break;
								case 143:
									// append the item to the existing array
									Object[] ob = context.getReportManager().getCategories();
									// Each category is appended to a copy of the array; with two
									// existing categories the new array has three with the new one
									// last, and a null array starts from empty.
									if (ob == null) {
										ob = new Object[0];
									}
									Object[] obs = new Object[ob.length + 1];
									for (int z = 0; z < ob.length; z++) {
										obs[z] = ob[z];
									}
									obs[obs.length - 1] = item;
									context.getReportManager().setCategories(obs);
									break;
								case 144:
									break;
								case 145:
									flags |= 0x80000000000000L;
									context.getWorkspaces().getItemList().insertSorted(item);
									break;
								case 147:
									context.getUserRoles().getItemList().insertSorted(item);
									break;
								default:
									Verify.check(false, "Not processing an item with tag id: " + tag.tagId);
							}
						} else if (data.isReport()) {
							flags |= 0x10000000000000L;
							MasterReport report = (MasterReport) data.getItem();
							context.getReportManager().getReports().add(report);
						} else if (data.isForm()) {
							// Forms take their template definition from the enclosing object tag
							// and are added to the category with that definition's id.
							flags |= 0x6c000000000L;
							TemplateSetup.TemplateSetupDef def = (TemplateSetup.TemplateSetupDef) (((ObjectTag) tag).getValue());
							MasterReport report = (MasterReport) data.getItem();
							context.getTemplateSetup().getEditInfoList().addFormToCategory(def.getId(), report);
						} else {
							// Anything else is a preference item. Its list is looked up with the
							// tag's mapped id and getFlagMask(false); for tag 62 that is (1, 4),
							// the same list tag 10 names. A missing list reaches Verify.check.
							flags |= 0x80000000000L;
							final TagInfo info = (TagInfo) StaticContainer.getCurrentContainer().pendingEvents.get(tag.tagId);
							final PreferenceList list = context.getPreferences().getPreferenceLists()
									.getList(info.getMappedId(), info.getFlagMask(false));
							final PreferenceItem item = (PreferenceItem) data.getItem();
							if (list != null) {
								list.addItem(item);
							} else {
								Verify.check(false, "Can't find list for item: " + item);
							}
						}
					}
				}
			}
			// All collected changes are saved in one call with the accumulated flags.
			context.saveChanges(flags, false, null, null, 0L);

			for (final Iterator it = servletJobs.iterator(); it.hasNext(); ) {
				ServletJobDefinition def = (ServletJobDefinition) it.next();
				// Only servlet jobs with a non-negative internal id are validated against the
				// context.
				if (def.internalId >= 0) {
					def.validate(context);
				}
			}

			// reset option two on every field
			ExtIterator iter = context.getFieldListProviders();
			for (iter.reset(); iter.hasNext(); ) {
				ExtIterator it = ((FieldListProvider) iter.next()).getFields();
				for (it.reset(); it.hasNext(); ) {
					((DefaultField) it.next()).setOptionTwo(false);
				}
			}

		} finally {
			// Dialogs and both framework switches are restored even when the replay throws.
			MessageDialog.resumeDialogs();
			Util.setFrameworkSave(oldFrmwrave);
			Util.setFrameworkKeep(oldFrmwkeep);
			// The sandbox that was current before the import is current again.
			Util.setCurrentSandbox(oldSandbox);
		}
	}

	/**
	 * The options are stored before loading so that importConfig can read them from
	 * importOptions.
	 */
	public void runImport(ConfigImportDialog.ConfigImportOptions opts) throws Throwable {
		importOptions = opts;
		this.importConfig();
	}

  /**
   * Imports the selected tree items into the live sandbox in three phases: selected solution
   * bundles first, then a preorder walk that locks each area on its first item and merges items,
   * and finally post-processing, commit, saveItems and unlockItems. lockMask collects the sandbox
   * lock bits taken, itemsToLock the lock group ids that saveItems and unlockItems act on. The
   * finally block always resets import state and unlocks.
   */
  public void importConfig() throws Throwable {
    if (importOptions == null) {
      importOptions = ConfigImportDialog.ConfigImportOptions.createDefaults();
    }
    long lockMask = 0L;
    boolean forceReloadMetaData = false;
    boolean prefsChanged = false;
    boolean reportsSkipped = false;
    // -2 means no forms choice has been made yet; the first forms tag or form node sets it, and 3
    // stops further forms loading.
    int clientGUIOverride = -2;
    boolean loadIssueTypes = false;
    boolean specialIssues = false;
    boolean loadSecurity = false;
    ScalarArrayList itemsToLock = new ScalarArrayList();
    List toBePostLoaded = new ArrayList<>();
    EmailSetupObject emailObject = null;
    HashMap templateLists = new HashMap<>();
    this.sandbox.getReportManager().resetImportOptions();
    Tag tag = new Tag(0);
    // Holds the lock code of the holder of a lock that could not be taken under the current tag;
    // -99 means none and -98 means it was already reported. While it is set, further lock attempts
    // under the same tag are skipped.
    long hierDragType = -99L;
    int hierDragCount = 0;
    // loadInfo carries the sandbox, options and shared lists to the bundle import, to the staging
    // lists' addItem and to the static saveItems and unlockItems. lockMask is a long passed by
    // value, so the bits ORed into it later are not seen through loadInfo.
    CFGLoadInfo loadInfo = new CFGLoadInfo(this.sandbox, importOptions, itemsToLock, lockMask, null,
      this.servletJobs, this.reportItems, null, new ArrayList(), new ArrayList(), null,
      new HashSet(), this.extraData);
    this.sandbox.setResolveMode(ResolveMode.BY_NAME);
    // usedObjects must hold every object referenced by any selected bundle before the first bundle
    // loads its items.
    SolutionItemSet usedObjects = new SolutionItemSet();

    // collect the objects referenced by the selected solution bundles
    Enumeration bundleNodes = tree.solutionBundlesNode.children();
    while (bundleNodes.hasMoreElements()) {
      ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) bundleNodes.nextElement())
        .getUserObject();
      // Only selected SolutionBundle nodes count.
      if (!(nd.getItem() instanceof SolutionBundle) || !nd.isSelected()) {
        continue;
      }
      for (SerializableReferenceProvider referenced : ((SolutionBundle) nd.getItem()).getItemSet()) {
        // References that no longer resolve in the sandbox are dropped.
        SerializableReferenceProvider tempUsedObj = referenced.resolve(this.sandbox);
        if (tempUsedObj != null) {
          usedObjects.add(tempUsedObj);
        }
      }
    }

    boolean alreadyMappedAllConflicts = false;
    // A second pass over the same bundle nodes imports them, now that usedObjects is complete.
    Enumeration selectedBundleNodes = tree.solutionBundlesNode.children();
    while (selectedBundleNodes.hasMoreElements()) {
      ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) selectedBundleNodes.nextElement())
        .getUserObject();
      if (!(nd.getItem() instanceof SolutionBundle) || !nd.isSelected()) {
        continue;
      }
      // Permission roles are loaded with a lock at most once, when the first bundle that uses them
      // is met, and group 34 is recorded.
      if (loadInfo.permRoles == null && ((SolutionBundle) nd.getItem()).usesPermRoles()) {
        loadInfo.permRoles = PermRolesSetupItem.loadRemote(true);
        itemsToLock.addValue(34L);
      }
      // The sandbox's bundles are locked once, recorded as group 66.
      if (!itemsToLock.containsValue(66L)) {
        this.sandbox.lockSolutionBundles(true, false);
        itemsToLock.addValue(66L);
      }
      SolutionBundle bundle = (SolutionBundle) nd.getItem();
      for (SolutionBundle existingBundle : (Iterable<SolutionBundle>) this.sandbox.getSolutionBundles()) {
        // A selected bundle is merged into an existing bundle of the same name when that bundle
        // can load its items.
        if (existingBundle.getName().equals(bundle.getName()) && existingBundle.loadItems(this.sandbox, usedObjects)) {
          // With choice 1002 set to 8, and only once per import, a full tree is built in view mode
          // 1 and each existing bundle's selection is applied to it; a listener adds every leaf
          // that ends up selected to that bundle's solution references.
          if (!alreadyMappedAllConflicts && importOptions.getChoice(1002) == 8) {
            ConfigItemsTree tree = new ConfigItemsTree(this.sandbox);
            tree.setViewMode(1);
            tree.buildTree();
            for (SolutionBundle sourceBundle : (Iterable<SolutionBundle>) this.sandbox.getSolutionBundles()) {
              PropertyChangeListener propChangeListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                  if (evt.getPropertyName().equals("configTreeLeafToggled")) {
                    ConfigItemsTree.NodeData userObj = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) evt.getNewValue())
                      .getUserObject();
                    if (userObj.isSelected()) {
                      sourceBundle.getSolution().addReference(userObj.getItem());
                    }
                  }
                }
              };
              tree.addPropertyChangeListener(propChangeListener);
              SolutionBundle.applySelection(sourceBundle, tree, null, true);
              // The listener is removed right after, so toggles for one bundle are never added to
              // another.
              tree.removePropertyChangeListener(propChangeListener);
            }
            alreadyMappedAllConflicts = true;
          }
          // The bundle's import returns the lock bits it took, which join lockMask.
          lockMask |= existingBundle.importConfig(loadInfo, usedObjects);
        }
      }
    }

    // A bundle import that recorded report group 11 forces the report metadata reload.
    if (itemsToLock.containsValue(11L)) {
      forceReloadMetaData = true;
    }
    if (itemsToLock.containsValue(19L)) {
      emailObject = this.sandbox.getEmailSetup();
      // Import choice 25 maps to the email duplicate prompt: 1 stays 1, 2 becomes 0, 3 becomes 2,
      // and other choices leave it as it is. The same mapping is repeated for tag 25 below.
      switch (importOptions.getChoice(25)) {
        case 1:
          emailObject.dupPrompt = 1;
          break;
        case 2:
          emailObject.dupPrompt = 0;
          break;
        case 3:
          emailObject.dupPrompt = 2;
          break;
        default:
          break;
      }
    }

    Enumeration allNodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
    try {
      this.sandbox.setResolveMode(ResolveMode.BY_NAME);

      // The walk relies on preorder: each tag node comes before its items, and tag holds the last
      // tag seen.
      while (allNodes.hasMoreElements()) {
        ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) allNodes.nextElement())
          .getUserObject();
        if (nd == null) {
          continue;
        }
        if (nd.isTag()) {
          // A new tag clears the lock failure so one locked area does not block the next tag's
          // items.
          hierDragType = -99L;
          tag = (Tag) nd.getItem();
          if (tag.isObjectTag() && nd.isSelected()) {
            ObjectTag objectTag = (ObjectTag) tag;
            // Object tags are imported when their TagInfo is enabled, or otherwise when the tag's
            // import choice is anything but 3.
            boolean versionOK = ((TagInfo) StaticContainer.getCurrentContainer().pendingEvents.get(objectTag.tagId)).enabled;
            int dupAction = importOptions.getChoice(objectTag.tagId);
            if (versionOK || dupAction != 3) {
              switch (objectTag.tagId) {
                case 4:
                case 5:
                case 6:
                  Verify.warn(false, "Encountered old style Forms nodes -- not processed");
                  break;
                case 21:
                  try {
                    // Tag 21 first takes the remote roles with a lock, then replaces them with the
                    // file's roles; a lock failure records the holder instead.
                    if (loadInfo.permRoles == null) {
                      loadInfo.permRoles = PermRolesSetupItem.loadRemote(true);
                    }
                    loadInfo.permRoles = (PermRolesSetupItem) objectTag.getValue();
                    itemsToLock.addValue(34L);
                    break;
                  } catch (LockException e) {
                    hierDragType = e.getLockCode();
                    break;
                  }
                case 22:
                  {
                    // The extra lock is taken only when isBhEnabled, with the requested 0x100 bit
                    // cleared from the mask passed in. The merge happens only when the current
                    // user holds the time tracking lock; otherwise the holder's lock code is
                    // recorded.
                    if (isBhEnabled()) {
                      lockMask |= this.sandbox.lock(256L, lockMask & ~0x100L);
                    }
                    TimeTrackingObject options = this.sandbox.getTimeTracking();
                    if (options.isLockedByCurrentUser()) {
                      options.mergeFrom((TimeTrackingObject) objectTag.getValue());
                      itemsToLock.addValue(31L);
                      break;
                    }
                    hierDragType = options.getInternalLock();
                    break;
                  }
                case 24:
                  {
                    // The remote currency list is fetched with a lock and put in the sandbox, then
                    // replaced by the file's list; group 18 is recorded so saveItems saves it.
                    CurrencySetup.CurrencyList currencyList = new CurrencySetup.CurrencyList(null);
                    try {
                      currencyList.remoteGet(true);
                      if (currencyList.currencyList != null) {
                        this.sandbox.setCurrencies(currencyList.currencyList);
                      }
                      this.sandbox.setCurrencies((LinkedNodeList) objectTag.getValue());
                      itemsToLock.addValue(18L);
                      break;
                    } catch (LockException le) {
                      hierDragType = le.getLockCode();
                      break;
                    }
                  }
                case 25:
                  try {
                    lockMask |= this.sandbox.lock(17179869184L, lockMask);
                    emailObject = this.sandbox.getEmailSetup();
                    switch (importOptions.getChoice(25)) {
                      case 1:
                        emailObject.dupPrompt = 1;
                        break;
                      case 2:
                        emailObject.dupPrompt = 0;
                        break;
                      case 3:
                        emailObject.dupPrompt = 2;
                        break;
                      default:
                        break;
                    }
                    emailObject.addReplaceOrSkipItems(this.sandbox, (EmailSetupObject) objectTag.getValue());
                    itemsToLock.addValue(19L);
                    break;
                  } catch (LockException e) {
                    hierDragType = e.getLockCode();
                    break;
                  }
                case 27:
                  try {
                    if (isBhEnabled()) {
                      lockMask |= this.sandbox.lock(16L, lockMask);
                    }
                    RbsFormat expenseBreakDownStructureFormat = this.sandbox.getRbsFormat();
                    // The format keeps DB state 2 if it had it, and any other state becomes 3; its
                    // lock field is cleared after the file's data is copied in.
                    int mystate = expenseBreakDownStructureFormat.getDBstate();
                    expenseBreakDownStructureFormat.copyFrom((RbsFormat) objectTag.getValue());
                    if (mystate != 2) {
                      mystate = 3;
                    }
                    expenseBreakDownStructureFormat.setDBstate(mystate);
                    expenseBreakDownStructureFormat.setInternalLock(0L);
                    itemsToLock.addValue(27L);
                    break;
                  } catch (LockException e) {
                    hierDragType = e.getLockCode();
                    break;
                  }
                case 29:
                  // The report manager is loaded once per import, recorded as group 11.
                  if (!itemsToLock.containsValue(11L)) {
                    this.sandbox.getReportManager().ensureLoaded(this.sandbox);
                    itemsToLock.addValue(11L);
                  }
                  // Choice 0 resets the categories and, when that works, falls through to merge
                  // the file's categories as choice 1 does; when the reset fails, reports are
                  // marked skipped and nothing is merged. Other choices leave categories alone.
                  switch (importOptions.getChoice(29)) {
                    case 0:
                      if (!this.sandbox.getReportManager().resetCategories(this.sandbox)) {
                        reportsSkipped = true;
                        break;
                      }
                    case 1:
                      {
                        Object[] selectedCalendars = (Object[]) objectTag.getValue();
                        this.sandbox.getReportManager().mergeCategories(this.sandbox, selectedCalendars);
                        forceReloadMetaData = true;
                        break;
                      }
                    default:
                      break;
                  }
                  // Skipped reports are also taken out of itemsToSave so they are not loaded
                  // later.
                  if (reportsSkipped) {
                    this.itemsToSave.removeReports();
                  }
                  break;
                case 33:
                  // Issue types are loaded with a lock, and the file's types are merged only when
                  // the current user holds that lock.
                  loadInfo.issueType = IssueTypeObject.load(true, false);
                  if (loadInfo.issueType.isLockedByCurrentUser()) {
                    itemsToLock.addValue(16L);
                    IssueTypeObject itso = (IssueTypeObject) objectTag.getValue();
                    loadInfo.issueType.mergeFrom(itso);
                    loadIssueTypes = true;
                    break;
                  }
                  hierDragType = loadInfo.issueType.getInternalLock();
                  break;
                case 34:
                  {
                    TimeScalePersistentObject tspo = TimeScale.loadPersistent(true);
                    // A missing persistent time scale counts as unlocked, so the file's scale is
                    // applied.
                    if (tspo == null || tspo.isLockedByCurrentUser()) {
                      TimeScale.apply((TimeScalePersistentObject) objectTag.getValue());
                      itemsToLock.addValue(30L);
                      break;
                    }
                    hierDragType = tspo.getInternalLock();
                    break;
                  }
                case 47:
                  try {
                    if (isBhEnabled()) {
                      lockMask |= this.sandbox.lock(67108864L, lockMask);
                    }
                    Sandbox.PersistentAssignmentOptions persistentAssignmentOptionsHolder = this.sandbox.getAssignmentOptions();
                    Sandbox.PersistentAssignmentOptions assignmentOptions =
                      (Sandbox.PersistentAssignmentOptions) objectTag.getValue();
                    // The incoming options take the live object's lock, session and version, so
                    // the values copied for those three by copyFrom are the live object's own.
                    assignmentOptions.setInternalLock(persistentAssignmentOptionsHolder.getInternalLock());
                    assignmentOptions.setSessionID(persistentAssignmentOptionsHolder.getSessionID());
                    assignmentOptions.setInternalVersion(persistentAssignmentOptionsHolder.getInternalVersion());
                    persistentAssignmentOptionsHolder.copyFrom(assignmentOptions);
                    itemsToLock.addValue(40L);
                    break;
                  } catch (LockException e) {
                    hierDragType = e.getLockCode();
                    break;
                  }
                case 72:
                  // The forms choice is made once: interactive imports use choice 72, otherwise
                  // bit 148 of the tree's itemTypeSet gives 0 and its absence gives 2. A lock
                  // failure while loading templates sets it to 3, which stops forms from loading.
                  if (clientGUIOverride == -2) {
                    if (Util.isInteractive()) {
                      clientGUIOverride = importOptions.getChoice(72);
                    } else if (tree.itemTypeSet.get(148)) {
                      clientGUIOverride = 0;
                    } else {
                      clientGUIOverride = 2;
                    }
                  }
                  try {
                    loadTemplates(objectTag, templateLists, clientGUIOverride);
                    break;
                  } catch (LockException e) {
                    hierDragType = e.getLockCode();
                    clientGUIOverride = 3;
                    break;
                  }
                case 73:
                  // Resource levelling and over-allocation options go to the client's user
                  // options, not the sandbox, and take no lock.
                  Client.getUserOptions().getResourceLevelPreference().copyFrom((ResourceLevel.Preference) objectTag.getValue());
                  break;
                case 85:
                  Client.getUserOptions().getOverAllocationOptions()
                    .copyFrom((OverAllocationSearchDialog.OptionsList) objectTag.getValue());
                  break;
                case 116:
                  {
                    if (isBhEnabled()) {
                      // As with tag 22, the mask passed to lock omits the bit being requested,
                      // 0x400000000000.
                      lockMask |= this.sandbox.lock(70368744177664L, lockMask & ~0x400000000000L);
                    }
                    SecurityObject securityObject = this.sandbox.getSecurity();
                    if (securityObject.isLockedByCurrentUser()) {
                      securityObject.copyFrom((SecurityObject) objectTag.getValue());
                      itemsToLock.addValue(2L);
                      break;
                    }
                    hierDragType = securityObject.getInternalLock();
                    break;
                  }
                default:
                  break;
              }
            }
          }
        } else if (nd.isDefaultEnabled() && nd.isSelected()) {
          // Item nodes are imported only when enabled by default and selected; fields are handled
          // first.
          if (nd.isField()) {
            // The field area (group 20) is locked once, before the first field, unless a lock
            // already failed under this tag; the import tracker starts tracking fields in the same
            // step even if the lock failed.
            if (!itemsToLock.containsValue(20L) && hierDragType == -99L) {
              try {
                lockMask |= this.sandbox.lock(262144L, lockMask);
                itemsToLock.addValue(20L);
              } catch (LockException ce) {
                hierDragType = ce.getLockCode();
              }
              this.sandbox.getImportTracker().track(this.sandbox, new Class[]{Field.class});
            }
            DefaultField newField = (DefaultField) nd.getItem();
            DefaultFieldListProvider flp = this.sandbox.getFieldListProvider(newField.getProviderId());
            Object fieldValue = null;
            boolean newLoadedField = false;
            // Fields with flag 1 are built-in: the existing field is updated in place instead of
            // being replaced.
            if (newField.hasFlag(1)) {
              // built-in field: update the existing one in place
              Field existingField = FieldSandboxUtilities.findField(flp, newField.getFieldId());
              // A built-in issues field missing by id is looked up by internal name, ignoring
              // case, among the project or task special issues fields; if none matches it is
              // loaded as a new field. Its linkedId is reset to -1 either way, and specialIssues
              // triggers the issue field sync later.
              if (existingField == null && newField instanceof IssuesField) {
                newLoadedField = true;
                if (newField instanceof Project.SpecialIssuesField) {
                  Project.SpecialIssuesField special_newField = (Project.SpecialIssuesField) newField;
                  special_newField.linkedId = -1L;
                  specialIssues = true;
                  Iterator it2 = Util.getSandbox().getProjectFields().fieldIterator();
                  while (it2.hasNext()) {
                    Field defaultExistingField = (Field) it2.next();
                    if (defaultExistingField instanceof Project.SpecialIssuesField
                      && defaultExistingField.getInternalName().compareToIgnoreCase(special_newField.getInternalName()) == 0) {
                      existingField = defaultExistingField;
                      newLoadedField = false;
                      break;
                    }
                  }
                } else if (newField instanceof Task.SpecialIssuesField) {
                  Task.SpecialIssuesField special_newField = (Task.SpecialIssuesField) newField;
                  special_newField.linkedId = -1L;
                  specialIssues = true;
                  Iterator it2 = Util.getSandbox().getTaskFields().fieldIterator();
                  while (it2.hasNext()) {
                    Field defaultExistingField = (Field) it2.next();
                    if (defaultExistingField instanceof Task.SpecialIssuesField
                      && defaultExistingField.getInternalName().compareToIgnoreCase(special_newField.getInternalName()) == 0) {
                      existingField = defaultExistingField;
                      newLoadedField = false;
                      break;
                    }
                  }
                } else {
                  Verify.check(false,
                    "The built-in field '" + newField.getName()
                     + "' must have been deleted from the system.");
                }
              }
              if (existingField != null && existingField.hasFlag(1)) {
                // A non-empty alias is copied only when no other field uses it, otherwise the user
                // is told and the existing alias stays; the locale alias map, when present, is
                // updated too.
                if (newField.getAlias() != null && newField.getAlias().length() > 0) {
                  if (flp.isAliasUsed(newField.getAlias(), existingField)) {
                    Object[] args = {newField.getAlias(), existingField.getInternalName()};
                    MessageDialog.showFormatted(messages, "There_is_already_a_field_called", args);
                  } else {
                    existingField.setAlias(newField.getAlias());
                    AliasMapList.AliasMap map = this.sandbox.getAliasMaps().selectLocaleAlias();
                    if (map != null) {
                      map.put(existingField, newField.getAlias());
                    }
                  }
                }
                // Description, format and, unless the new field uses its built-in default, the
                // default value are copied only when both fields have the same data type.
                if (existingField.getDataType() == newField.getDataType()) {
                  existingField.setDescription(newField.getDescription());
                  existingField.setDisplayFormat(newField.getDisplayFormat());
                  if (!newField.usesBuiltinDefault()) {
                    existingField.setDefaultValue(newField.getDefaultValue());
                  }
                } else {
                  Verify.check(false, "The datatype of the built-in field must have changed.");
                }
                if (existingField instanceof DefaultField) {
                  DefaultField newDefaultField = (DefaultField) existingField;
                  newDefaultField.setAccess(newField.getAccess());
                  // When both fields have an exposed column and the names differ ignoring case,
                  // the user is told and nothing changes; when only the file's field has one, it
                  // may be created.
                  if (newField.getExposedColumn() != null) {
                    if (newDefaultField.getExposedColumn() != null) {
                      if (newDefaultField.getExposedColumn().getUnquotedName()
                        .compareToIgnoreCase(newField.getExposedColumn().getUnquotedName()) != 0) {
                        Object[] args = {flp.getTable().getTableName(), newDefaultField.getInternalName(),
                          newDefaultField.getExposedColumn().getUnquotedName(),
                          newField.getExposedColumn().getUnquotedName()};
                        MessageDialog.showFormatted(messages, "Existing_Exposed_Field", args);
                      }
                    } else {
                      // 0 means the exposed column is created
                      int createColumn = 1;
                      // The column is created without asking when choice 87 is 1 or the field is a
                      // bundle item. Choice 4 in an interactive session asks the user, and a Yes
                      // answer returns JOptionPane.YES_OPTION, which is 0. Any other choice leaves
                      // createColumn at 1, so no column is created.
                      if (importOptions.getChoice(87) != 1 && !tree.isBundleItem(newField)) {
                        if (importOptions.getChoice(87) == 4 && Util.isInteractive()) {
                          Object[] args = {newField.getExposedColumn().getUnquotedName(), flp.getTable().getTableName(),
                            newDefaultField.getInternalName()};
                          String message = MessageFormat.format(messages.getString("Create_Exposed_Col_Builtin"),
                            args) + "\n";
                          createColumn = JOptionPane.showOptionDialog(Client.getFrame(), message,
                            messages.getString("Create_Exposed_Col_Title"), JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, null, null);
                        }
                      } else {
                        createColumn = 0;
                      }
                      if (createColumn == 0) {
                        // The name is accepted only when DefaultField.toColumnName returns it
                        // unchanged apart from case; otherwise the user is told and no column is
                        // set.
                        if (DefaultField.toColumnName(newField.getExposedColumn().getUnquotedName())
                          .compareToIgnoreCase(newField.getExposedColumn().getUnquotedName()) == 0) {
                          newDefaultField.setExposedColumn(newField.getExposedColumn());
                          // loadInfo.items lists columns to add and extraItems the indexed ones;
                          // saveItems alters the tables and creates the indexes from them when
                          // group 20 is saved.
                          loadInfo.items.add(newDefaultField.getExposedColumn());
                          if (newDefaultField.getExposedColumn().isIndexed()) {
                            loadInfo.extraItems.add(newDefaultField.getExposedColumn());
                          }
                        } else {
                          Object[] args = {newField.getExposedColumn().getUnquotedName(), flp.getTable().getTableName(),
                            newDefaultField.getInternalName()};
                          MessageDialog.showFormatted(messages, "Invalid_Exposed_Col_Name", args);
                        }
                      }
                    }
                  }
                }
                // Renumbering to its own id still records an old-to-new key pair in extraData for
                // the remap step.
                renumberField(existingField, existingField.getFieldId());
                if (log.isDebugEnabled()) {}
              }
            } else {
              // Non-built-in fields take one of four paths by internal name: no existing field, so
              // it is added with a new id; a compatible existing field, which it replaces using
              // that id; an in-use field with choice 1001 set to 3, so it is skipped; otherwise a
              // copy is added with a new id and a unique name.
              Field existingField = flp.getFieldByName(newField.getInternalName());
              boolean overrideFlag = tree.isInOtherBundle(newField, null);
              boolean inUse = this.sandbox.isInUse(existingField);
              newLoadedField = true;
              boolean checkColumn = true;
              Object copiedValue = null;
              if (existingField == null) {
                // A name that exists elsewhere in the provider gets the localized Copy suffix,
                // made unique.
                if (flp.nameExists(this.sandbox, newField.getInternalName(), null)) {
                  newField.rename(flp.uniqueName(this.sandbox, newField.getInternalName() + messages.getString("Copy")));
                }
                renumberField(newField, flp.nextFieldId());
                if (log.isDebugEnabled()) {
                  log.debug("adding new field " + flp.toString() + "." + newField);
                }
              } else if ((newField.getFlags() & existingField.getFlags() & 0x203f) != 0
                && existingField.getDataType() == newField.getDataType()
                && (!inUse || overrideFlag)) {
                // Compatible means both fields share at least one bit of 0x203f in their flags,
                // have the same data type, and the existing field is unused or
                // tree.isInOtherBundle reports the new one; the new field then takes the existing
                // id.
                renumberField(newField, existingField.getFieldId());
                // An expression field that others depend on is left in place, and the file's
                // version is not loaded.
                if (existingField instanceof ExpressionField && this.sandbox.hasDependents((ExpressionField) existingField)) {
                  checkColumn = false;
                  newLoadedField = false;
                } else {
                  // Otherwise the old field is removed and its exposed column carried over: a new
                  // column of the same name is kept unless its indexed setting differs, in which
                  // case the existing column is used, and a missing or differently named new
                  // column is replaced by the existing one. No column is created on any of these
                  // paths.
                  flp.removeField(existingField);
                  if (existingField instanceof DefaultField) {
                    ColDef existingColumn = ((DefaultField) existingField).getExposedColumn();
                    if (existingColumn != null) {
                      ColDef newColumn = newField.getExposedColumn();
                      if (newColumn != null && newColumn.getUnquotedName().equals(existingColumn.getUnquotedName())) {
                        checkColumn = false;
                        if (newColumn.isIndexed() != existingColumn.isIndexed()) {
                          newField.setExposedColumn(existingColumn);
                        }
                      } else {
                        newField.setExposedColumn(existingColumn);
                        checkColumn = false;
                      }
                    }
                  }
                  if (log.isDebugEnabled()) {
                    log.debug("replacing field " + flp.toString() + "." + newField
                      + " /ID=" + newField.getFieldId());
                  }
                }
              } else if (inUse && !overrideFlag && importOptions.getChoice(1001) == 3) {
                // In use, not in another bundle, and choice 1001 is 3: the field is skipped.
                checkColumn = false;
                newLoadedField = false;
              } else {
                // The fallback keeps both fields: the new one gets the next id and a unique name
                // with the Copy suffix.
                renumberField(newField, flp.nextFieldId());
                newField.rename(flp.uniqueName(this.sandbox, newField.getName() + messages.getString("Copy")));
                if (log.isDebugEnabled()) {
                  log.debug("adding new field with modified name " + flp.toString() + "." + newField);
                }
              }
              // Column creation follows the same choice 87 rules as for built-in fields, with the
              // other-bundle test in place of the bundle test; a refused or invalid column is
              // removed from the field so it is added without one.
              if (checkColumn && newField.getExposedColumn() != null) {
                // 0 means the exposed column is created
                int createColumn = 1;
                if (importOptions.getChoice(87) != 1 && !overrideFlag) {
                  if (importOptions.getChoice(87) == 4 && Util.isInteractive()) {
                    Object[] args = {newField.getExposedColumn().getUnquotedName(), flp.getTable().getTableName(),
                      newField.getInternalName()};
                    String message = MessageFormat.format(messages.getString("Create_Exposed_Col"), args) + "\n";
                    createColumn = JOptionPane.showOptionDialog(Client.getFrame(), message,
                      messages.getString("Create_Exposed_Col_Title"), JOptionPane.YES_NO_OPTION,
                      JOptionPane.QUESTION_MESSAGE, null, null, null);
                  }
                } else {
                  createColumn = 0;
                }
                if (createColumn == 0) {
                  if (DefaultField.toColumnName(newField.getExposedColumn().getUnquotedName())
                    .compareToIgnoreCase(newField.getExposedColumn().getUnquotedName()) == 0) {
                    loadInfo.items.add(newField.getExposedColumn());
                    if (newField.getExposedColumn().isIndexed()) {
                      loadInfo.extraItems.add(newField.getExposedColumn());
                    }
                  } else {
                    Object[] args = {newField.getExposedColumn().getUnquotedName(),
                      newField.getExposedColumn().getUnquotedTableName(), newField.getInternalName()};
                    MessageDialog.showFormatted(messages, "Invalid_Exposed_Col_Name", args);
                    newField.setExposedColumn((ColDef) null);
                  }
                } else {
                  newField.setExposedColumn((ColDef) null);
                }
              }
            }
            if (newLoadedField) {
              // With view definition data present, names read or group 57 locked, new fields with
              // a provider id of 0 or more and a field id of 100000000 or more are queued so
              // applyFields can remap their ids.
              if ((names != null || itemsToLock.containsValue(57L)) && newField.getProviderId() >= 0
                && newField.getFieldId() >= 100000000) {
                this.itemsToSave.add(newField);
              }
              DefaultField preloadedField = newField;
              // A user-defined global CFG field under a provider whose data provider id is 0 is
              // converted to a UserField before adding. List data of kind 12 is unwrapped to its
              // item data with list index -1, and user data, when present, is moved into the
              // sandbox's user data store.
              if (flp.getFieldDataProviderId() == 0 && newField.isUserDefined()
                && newField instanceof ConfigItemsTree.GlobalCFGField) {
                ConfigItemsTree.GlobalCFGField cfgField = (ConfigItemsTree.GlobalCFGField) newField;
                FieldData fd = cfgField.getFieldData();
                int listIndex = cfgField.dataIndex;
                if (fd.getKind() == 12) {
                  fd = ((FieldListData) fd).getItemData();
                  listIndex = -1;
                }
                preloadedField = UserField.create(cfgField.getProviderId(), -1, cfgField.getFlags(), fd, listIndex,
                  cfgField.getDefaultOperator());
                cfgField.setUserField((UserField) preloadedField);
                preloadedField.setFieldId(cfgField.getFieldId());
                UserData ud = cfgField.getUserData((FieldDataProvider) null);
                if (ud != null) {
                  ((UserField) preloadedField).setUserData(this.sandbox.getUserDataStore(), ud);
                }
              }
              // The field is added and its id reserved with the provider.
              flp.addField(preloadedField);
              flp.reserveFieldId(preloadedField.getFieldId());
            }
          } else if (nd.isNamedItem()) {
            // Each tag's area is locked once per import, on its first item: the test uses the
            // tag's lock group from tagIndex, which each branch below adds to itemsToLock. A first
            // portfolio item (tag 26, group 24) locks portfolios and records 24, and later
            // portfolio items skip this block.
            if (!itemsToLock.containsValue((long) tagIndex(tag.tagId)) && hierDragType == -99L) {
              try {
                switch (tag.tagId) {
                  case 23:
                    {
                      // Workflow lists are refreshed after the lock is taken.
                      lockMask |= this.sandbox.lock(1048576L, lockMask);
                      this.sandbox.getWorkFlowSetup().refreshLists();
                      itemsToLock.addValue(32L);
                      break;
                    }
                  case 25:
                    {
                      lockMask |= this.sandbox.lock(17179869184L, lockMask);
                      emailObject = this.sandbox.getEmailSetup();
                      switch (importOptions.getChoice(25)) {
                        case 1:
                          emailObject.dupPrompt = 1;
                          break;
                        case 2:
                          emailObject.dupPrompt = 0;
                          break;
                        case 3:
                          emailObject.dupPrompt = 2;
                          break;
                        default:
                          break;
                      }
                      itemsToLock.addValue(19L);
                      this.sandbox.getImportTracker().track(this.sandbox,
                        new Class[]{CustomEmail.class, EmailNamedItem.class});
                      break;
                    }
                  case 26:
                    {
                      lockMask |= this.sandbox.lock(32768L, lockMask);
                      itemsToLock.addValue(24L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{Portfolio.class});
                      break;
                    }
                  case 35:
                    {
                      lockMask |= this.sandbox.lock(4194304L, lockMask);
                      // The staging list is refilled from the sandbox's plans map, so items from
                      // the file are merged against the current tables.
                      matrixLookupItems.clear();
                      matrixLookupItems.addAll(this.sandbox.getPlansMap());
                      itemsToLock.addValue(37L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{MatrixLookup.class});
                      break;
                    }
                  case 40:
                    {
                      this.sandbox.lockExportScenarios(true, true);
                      itemsToLock.addValue(41L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{ExportScenario.class});
                      break;
                    }
                  case 41:
                  case 42:
                  case 43:
                  case 44:
                    {
                      lockMask |= this.sandbox.lock(16777216L, lockMask);
                      itemsToLock.addValue(39L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{LogPreference.class});
                      break;
                    }
                  case 45:
                    {
                      lockMask |= this.sandbox.lock(4L, lockMask);
                      itemsToLock.addValue(21L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{FiscalTimeScale.class});
                      break;
                    }
                  case 46:
                    {
                      lockMask |= this.sandbox.lock(33554432L, lockMask);
                      itemsToLock.addValue(38L);
                      loadSecurity = true;
                      break;
                    }
                  case 50:
                    {
                      // Saved canned reports are read into the staging list only when it is empty.
                      if (this.reportItems.isEmpty()) {
                        ArrayList results = CannedReportObject.loadAll(this.sandbox);
                        this.reportItems.clear();
                        this.reportItems.addAll(results);
                      }
                      itemsToLock.addValue(42L);
                      break;
                    }
                  case 51:
                    {
                      lockMask |= this.sandbox.lock(134217728L, lockMask);
                      itemsToLock.addValue(44L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{InterLink.Map.class});
                      break;
                    }
                  case 52:
                    {
                      // View definitions also take the field lock, group 20.
                      if (!itemsToLock.containsValue(20L) && hierDragType == -99L) {
                        try {
                          lockMask |= this.sandbox.lock(262144L, lockMask);
                          itemsToLock.addValue(20L);
                        } catch (LockException ce) {
                          hierDragType = ce.getLockCode();
                        }
                      }
                      this.sandbox.loadViewDefinitions();
                      // The view definition bit is ORed into lockMask directly rather than
                      // returned by a lock call.
                      lockMask |= 0x20000000L;
                      itemsToLock.addValue(57L);
                      ViewDefNamedItemList viewDefinitions = (ViewDefNamedItemList) this.sandbox.getViewDefinitions();
                      // Choice 52 maps to the list's duplicate action: 1 to 1, 2 to 0, 3 to 3 and
                      // 8 to 2.
                      switch (importOptions.getChoice(52)) {
                        case 1:
                          viewDefinitions.setDupAction(1);
                          break;
                        case 2:
                          viewDefinitions.setDupAction(0);
                          break;
                        case 3:
                          viewDefinitions.setDupAction(3);
                          break;
                        case 8:
                          viewDefinitions.setDupAction(2);
                          break;
                        default:
                          break;
                      }
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{ViewDefinition.class, Field.class});
                      break;
                    }
                  case 55:
                    {
                      // Saved jobs are read once. A job is kept when its internal id is 0 or more
                      // and, if it is of type 2, view definitions are enabled; kept jobs are
                      // validated and marked state 1, which saveItems skips when saving.
                      if (!servletJobs.isLoaded()) {
                        ArrayList jobsDatabase = new ArrayList<>();
                        servletJobs.setNextId(ServletJobSetup.FAKE_DATABASE_ID_FOR_NEW_JOBS);
                        PersistentObject.selectFromDB(this.sandbox, jobsDatabase, null,
                          ServletJobDefinition.class.getName());
                        for (ServletJobDefinition job : (ArrayList<ServletJobDefinition>) jobsDatabase) {
                          if (job.internalId >= 0L && (job.jobType != 2
                            || job.jobType == 2 && Client.getServerSettings().enableViewDefinitions())) {
                            job.validate(this.sandbox);
                            job.setDBstate(1);
                            servletJobs.add(job);
                          }
                        }
                        servletJobs.setLoaded(true);
                      }
                      // Choice 55 maps 1 to 1, 2 to 0 and 3 to 2, as for email.
                      switch (importOptions.getChoice(55)) {
                        case 1:
                          servletJobs.duplicateAction = 1;
                          break;
                        case 2:
                          servletJobs.duplicateAction = 0;
                          break;
                        case 3:
                          servletJobs.duplicateAction = 2;
                          break;
                        default:
                          break;
                      }
                      itemsToLock.addValue(43L);
                      break;
                    }
                  case 75:
                    {
                      lockMask |= this.sandbox.lock(2147483648L, lockMask);
                      itemsToLock.addValue(26L);
                      this.sandbox.getImportTracker().track(this.sandbox,
                        new Class[]{CustomCommandEventInfo.class, ExternalCommandInfo.class});
                      break;
                    }
                  case 88:
                  case 89:
                  case 90:
                  case 91:
                  case 92:
                    if (!itemsToLock.containsValue(20L) && hierDragType == -99L) {
                      try {
                        lockMask |= this.sandbox.lock(262144L, lockMask);
                        itemsToLock.addValue(20L);
                        this.sandbox.getImportTracker().track(this.sandbox,
                          new Class[]{AliasMapList.AliasMap.class,
                            FieldSetList.FieldSet.class, RangedStatusIconMap.class,
                            FieldACL.class, NamedPickList.class});
                      } catch (LockException ce) {
                        hierDragType = ce.getLockCode();
                      }
                    }
                    // The file's field cache is installed for these tags; the finally block clears
                    // it.
                    this.sandbox.getFieldSetList().fieldCache = cache;
                    break;
                  case 117:
                    if (!itemsToLock.containsValue(20L) && hierDragType == -99L) {
                      try {
                        lockMask |= this.sandbox.lock(262144L, lockMask);
                        itemsToLock.addValue(20L);
                      } catch (LockException ce) {
                        hierDragType = ce.getLockCode();
                      }
                    }
                    // The type lists are locked, recorded as group 8, unless the current user
                    // already holds them.
                    if (!this.sandbox.getPersistentTypeLists().isLockedByCurrentUser()) {
                      lockMask |= this.sandbox.lock(140737488355328L, lockMask);
                      itemsToLock.addValue(8L);
                    }
                    this.sandbox.getImportTracker().track(this.sandbox,
                      new Class[]{ProjectType.class, DocumentType.class, IssueType.class});
                    break;
                  case 118:
                    {
                      lockMask |= this.sandbox.lock(281474976710656L, lockMask);
                      itemsToLock.addValue(10L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{ProjectValidationRule.class});
                      break;
                    }
                  case 127:
                    // The style sheet staging list is refilled from the sandbox once, on the first
                    // style sheet.
                    if (!itemsToLock.containsValue(65L)) {
                      lockMask |= this.sandbox.lock(562949953421312L, lockMask);
                      styleSheetItems.clear();
                      styleSheetItems.addAll(this.sandbox.getStyleSheets());
                      itemsToLock.addValue(65L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{StyleSheet.class});
                    }
                    break;
                  case 128:
                    if (!itemsToLock.containsValue(33L) && hierDragType == -99L) {
                      try {
                        // Corporate view preferences are fetched with a lock and merged into this
                        // instance's preferences from their first corporate set.
                        ViewPreferences myViewPreferences = ViewPreferences.loadCorporateRemote(true);
                        if (myViewPreferences != null) {
                          this.viewPreferences.mergeFromSet(this.sandbox, myViewPreferences,
                            myViewPreferences.getCorporateSets().getFirst());
                          this.sandbox.setViewPreferences(this.viewPreferences);
                        }
                        itemsToLock.addValue(33L);
                        this.sandbox.getImportTracker().track(this.sandbox, new Class[]{CorporatePreferenceSet.class});
                      } catch (LockException ce) {
                        hierDragType = ce.getLockCode();
                      }
                    }
                    break;
                  case 139:
                    {
                      lockMask |= this.sandbox.lock(18014398509481984L, lockMask);
                      itemsToLock.addValue(66L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{BaseSolution.class});
                      break;
                    }
                  case 140:
                    {
                      lockMask |= this.sandbox.lock(1024L, lockMask);
                      itemsToLock.addValue(15L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{WorkSchedule.class});
                      break;
                    }
                  case 141:
                    // Cost categories and unit groups share group 17 and request the same lock
                    // bit.
                    lockMask |= this.sandbox.lock(2L, lockMask);
                    if (!itemsToLock.containsValue(17L)) {
                      itemsToLock.addValue(17L);
                    }
                    this.sandbox.getImportTracker().track(this.sandbox, new Class[]{CostCategory.class});
                    break;
                  case 142:
                    lockMask |= this.sandbox.lock(2L, lockMask);
                    if (!itemsToLock.containsValue(17L)) {
                      itemsToLock.addValue(17L);
                    }
                    this.sandbox.getImportTracker().track(this.sandbox, new Class[]{DefaultUnitGroup.class});
                    break;
                  case 143:
                    if (!itemsToLock.containsValue(11L)) {
                      this.sandbox.getReportManager().ensureLoaded(this.sandbox);
                      itemsToLock.addValue(11L);
                    }
                    // Choice 0 resets the report categories before the file's categories are
                    // added.
                    if (importOptions.getChoice(143) == 0) {
                      this.sandbox.getReportManager().resetCategories(this.sandbox);
                    }
                    forceReloadMetaData = true;
                    this.sandbox.getImportTracker().track(this.sandbox, new Class[]{MasterReport.ReportCategory.class});
                    break;
                  case 144:
                    try {
                      if (loadInfo.permRoles == null) {
                        loadInfo.permRoles = PermRolesSetupItem.loadRemote(true);
                      }
                      if (!itemsToLock.containsValue(34L)) {
                        itemsToLock.addValue(34L);
                      }
                      break;
                    } catch (LockException ce) {
                      hierDragType = ce.getLockCode();
                      break;
                    }
                  case 145:
                    lockMask |= this.sandbox.lock(36028797018963968L, lockMask);
                    if (!itemsToLock.containsValue(71L)) {
                      itemsToLock.addValue(71L);
                    }
                    this.sandbox.getImportTracker().track(this.sandbox, new Class[]{Workspace.class});
                    break;
                  case 147:
                    if (!itemsToLock.containsValue(70L)) {
                      itemsToLock.addValue(70L);
                      lockMask |= this.sandbox.lock(34359738368L, lockMask);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{UserRoleObject.class});
                    }
                    break;
                  default:
                    Verify.check(false, "You added a new tag, but did not add code to load and lock the data.");
                    break;
                }
              } catch (LockException ce) {
                // Any lock failure in these branches records the holder, which is reported after
                // this node and blocks further locks under the tag.
                hierDragType = ce.getLockCode();
              }
            }
            NamedItemCollection tmpCol = null;
            // Next the target collection is chosen; when it stays null the item is handled by its
            // own branch or only queued. Simple types (1, 2, 3, 32) go to the generic items, types
            // to the list for their provider, and rules to the validation rules.
            if (tag.isSimpleType()) {
              tmpCol = this.sandbox.getGenericItems();
            } else if (tag.tagId == 117) {
              NamedItem typeItem = (NamedItem) nd.getItem();
              if (typeItem instanceof SettableType) {
                SettableType settable = (SettableType) typeItem;
                tmpCol = this.sandbox.getTypeList(settable.getProviderId());
                this.loadedItems.addItem(new Long(settable.getInternalId()), typeItem);
              }
            } else if (tag.tagId == 118) {
              tmpCol = this.sandbox.getValidationRules();
            } else if (tag.tagId == 23) {
              // Workflow items and ACLs are postponed until view definition ids are known;
              // workflow items are also recorded in loadedItems under their saved id.
              NamedItem wfitem = (NamedItem) nd.getItem();
              if (wfitem instanceof WorkFlowItem) {
                toBePostLoaded.add(wfitem);
                this.loadedItems.addItem(Long.valueOf(((WorkFlowItem) wfitem).getInternalId()), wfitem);
              } else if (wfitem instanceof WorkFlowACL) {
                toBePostLoaded.add(wfitem);
              }
            } else if (tag.tagId == 25) {
              // Email items are merged at once into emailObject, which the tag 25 lock branch set.
              NamedItem wfitem = (NamedItem) nd.getItem();
              if (wfitem instanceof EmailPropertiesNamedItem) {
                emailObject.copyPropsFrom((EmailSetupObject) wfitem);
              } else if (wfitem instanceof CustomEmail) {
                CustomEmail mynamedWF = (CustomEmail) wfitem;
                // A custom email is loaded as a copy with a new internal id; list index 0 loads it
                // as a batch email, 1 as a custom email, and other indexes are not loaded.
                CustomEmail myloadedCopy = new CustomEmail(mynamedWF);
                myloadedCopy.setInternalId(Client.nextInternalId());
                if (mynamedWF.getListIndex() == 0) {
                  emailObject.cfgLoadBatchEmail(this.sandbox, myloadedCopy, tree.isInOtherBundle(myloadedCopy, null));
                } else if (mynamedWF.getListIndex() == 1) {
                  emailObject.cfgLoadCustomEmail(this.sandbox, myloadedCopy, tree.isInOtherBundle(myloadedCopy, null));
                }
              } else if (wfitem instanceof EmailNamedItem) {
                toBePostLoaded.add(wfitem);
              } else if (wfitem instanceof EmailSetupObject.CfgEmail) {
                emailObject.cfgLoadEmail((EmailSetupObject.CfgEmail) wfitem, loadInfo,
                  tree.isInOtherBundle(((EmailSetupObject.CfgEmail) wfitem).getCurrentItem(), null));
              }
            } else if (tag.tagId == 128) {
              // Tag 128 and tag 92 items are postponed as well; tags 139 and 143 have no
              // collection and are only queued below.
              toBePostLoaded.add(nd.getItem());
            } else if (tag.tagId != 139 && tag.tagId != 143) {
              if (tag.tagId == 92) {
                toBePostLoaded.add(nd.getItem());
              } else if (tag.tagId == 142) {
                DefaultUnitGroup group = (DefaultUnitGroup) nd.getItem();
                boolean accepted = true;
                // A same-named existing unit group that is referenced and not shared with another
                // bundle blocks the import unless choice 1001 is 2, which renames the new group
                // with a new id. Otherwise the new group takes the existing id and state 3 and
                // replaces it. A group with a new name gets a new id, and accepted groups end with
                // state 2 unless they replaced one.
                UnitGroup existingGroup = (UnitGroup) this.sandbox.findUnitGroup(group.getName());
                if (existingGroup != null) {
                  boolean referenced = loadInfo != null && loadInfo.uniqueKeys.contains(existingGroup);
                  if (!tree.isInOtherBundle(group, null) && referenced) {
                    if (loadInfo.importOptions.getChoice(1001) == 2) {
                      if (group instanceof MutableInternalIdProvider) {
                        group.setInternalId(Client.nextInternalId());
                      }
                      if (group instanceof MutableNamedItem) {
                        group.setName(NamedItemCollection.Utilities.makeUniqueName(this.sandbox.getUnitGroups(), group.getName()));
                      } else {
                        accepted = false;
                      }
                    } else {
                      accepted = false;
                    }
                  } else {
                    group.setInternalId(existingGroup.getInternalId());
                    if (referenced && existingGroup instanceof SerializableReferenceProvider) {
                      loadInfo.uniqueKeys.add((SerializableReferenceProvider) existingGroup);
                    }
                    group.setDBstate(3);
                    this.sandbox.getUnitGroups().remove((NamedItem) existingGroup);
                  }
                } else {
                  group.setInternalId(Client.nextInternalId());
                }
                if (accepted) {
                  this.sandbox.addUnitGroup(group, true);
                  if (group.getDBstate() != 3) {
                    group.setDBstate(2);
                  }
                }
              } else if (tag.tagId == 144) {
                PermRolesSetupItem.RoleItem roleItem = (PermRolesSetupItem.RoleItem) nd.getItem();
                roleItem.setInternalId(-1L);
                boolean accepted = true;
                // Roles are matched by name within the roles at the new role's combined ids.
                List roles = loadInfo.permRoles.getItemsAt(roleItem.combinedIds());
                Iterator roleIterator = roles.iterator();
                roleLoop: while (roleIterator.hasNext()) {
                  PermRolesSetupItem.RoleItem existingRole = (PermRolesSetupItem.RoleItem) roleIterator.next();
                  if (!existingRole.getName().equals(roleItem.getName())) {
                    continue;
                  }
                  boolean referenced = loadInfo != null && loadInfo.uniqueKeys.contains(existingRole);
                  if (!tree.isInOtherBundle(roleItem, null) && referenced) {
                    if (loadInfo.importOptions.getChoice(1001) == 2) {
                      if (roleItem instanceof MutableInternalIdProvider) {
                        roleItem.setInternalId(Client.nextInternalId());
                      }
                      if (roleItem instanceof MutableNamedItem) {
                        // strip a trailing number and append the first free counter
                        String baseName = roleItem.getName();
                        int pos;
                        // Example: "Manager 2" gives the base "Manager " and the first free name
                        // of "Manager 1", "Manager 2" and so on is used; "Lead" becomes "Lead "
                        // and then "Lead 1". A name made only of digits, such as "42", keeps them
                        // and becomes "42 1".
                        for (pos = baseName.length() - 1; pos >= 0
                          && Character.isDigit(baseName.charAt(pos)); pos--) {}
                        if (pos != baseName.length() - 1 && pos > 0) {
                          baseName = baseName.substring(0, pos + 1);
                        } else if (!baseName.endsWith(" ")) {
                          baseName = baseName + " ";
                        }
                        int counter = 1;
                        while (true) {
                          String candidate = baseName + counter;
                          PermRolesSetupItem.RoleItem sameNamed = null;
                          for (PermRolesSetupItem.RoleItem role : (List<PermRolesSetupItem.RoleItem>) roles) {
                            if (candidate.equals(role.getName())) {
                              sameNamed = role;
                            }
                          }
                          if (sameNamed == null) {
                            roleItem.setName(candidate);
                            // After renaming, the scan continues with the remaining roles under
                            // the new name, and the role stays accepted.
                            continue roleLoop;
                          }
                          counter++;
                        }
                      }
                      accepted = false;
                      continue;
                    }
                    accepted = false;
                    continue;
                  }
                  // An unreferenced or bundle-shared clash takes the existing role's id and
                  // removes that role from the list, so the new one replaces it.
                  roleItem.setInternalId(existingRole.getInternalId());
                  if (referenced && existingRole instanceof SerializableReferenceProvider) {
                    loadInfo.uniqueKeys.add(existingRole);
                  }
                  roleIterator.remove();
                  break;
                }
                if (accepted) {
                  // A role still at -1 got no id from a clash, so it gets a new one.
                  if (roleItem.getInternalId() == -1L) {
                    roleItem.setInternalId(Client.nextInternalId());
                  }
                  roles.add(roleItem);
                }
              } else if (tag.tagId == 145) {
                Workspace workspace = (Workspace) nd.getItem();
                boolean accepted = true;
                NamedItemList workspaces = this.sandbox.getWorkspaces().getItemList();
                long old_saved_id = workspace.getInternalId();
                Workspace existingWorkspace = null;
                // A workspace clashes with one of the same name, ignoring case, on the same tab.
                for (Workspace candidate : (Iterable<Workspace>) workspaces) {
                  if (candidate.getName().equalsIgnoreCase(workspace.getName())
                    && candidate.getTabId() == workspace.getTabId()) {
                    existingWorkspace = candidate;
                    break;
                  }
                }
                if (existingWorkspace != null) {
                  boolean referenced = loadInfo != null && loadInfo.uniqueKeys.contains(existingWorkspace);
                  if (!tree.isInOtherBundle(workspace, null) && referenced) {
                    if (loadInfo.importOptions.getChoice(1001) == 2) {
                      workspace.setInternalId(Client.nextInternalId());
                      workspace.setName(NamedItemCollection.Utilities.makeUniqueName(workspaces, workspace.getName()));
                    } else {
                      accepted = false;
                    }
                  } else {
                    workspace.setInternalId(existingWorkspace.getInternalId());
                    if (referenced) {
                      loadInfo.uniqueKeys.add((SerializableReferenceProvider) existingWorkspace);
                    }
                    // The replaced workspace's item keys are kept and added to the new one by
                    // applyWorkspaceSets.
                    this.itemsToSave.addWorkspaceSet(workspace, existingWorkspace.itemKeys);
                    workspaces.remove(existingWorkspace);
                  }
                } else {
                  workspace.setInternalId(Client.nextInternalId());
                }
                if (accepted) {
                  workspaces.add(workspace);
                }
                // The saved id is recorded even when the workspace was rejected.
                this.loadedItems.addItem(Long.valueOf(old_saved_id), workspace);
              } else {
                // Every other tag adds to the collection its TagInfo holds; for tags 35, 50 and
                // 127 that is a staging list, and for 88 to 92 the sandbox list read at this
                // moment.
                tmpCol = (NamedItemCollection) ((TagInfo) StaticContainer.getCurrentContainer().pendingEvents.get(tag.tagId)).getValue();
              }
            }
            NamedItem loadableItem = (NamedItem) nd.getItem();
            boolean overrideFlag = tree.isInOtherBundle(loadableItem, null);
            if (tmpCol != null) {
              if (loadableItem instanceof CannedReportObject.CFG) {
                // The id is captured before addItem because loading may reset it to 0. A reset id
                // is then treated as new: it gets state 2 and a fresh id, and the saved id is
                // mapped to the loaded object.
                long old_saved_id = ((CannedReportObject.CFG) loadableItem).getInternalId();
                tmpCol.addItem(loadableItem, Boolean.valueOf(overrideFlag), loadInfo);
                if (((CannedReportObject) loadableItem).getInternalId() == 0L) {
                  ((CannedReportObject) loadableItem).setDBstate(2);
                  ((CannedReportObject) loadableItem).setInternalId(Client.nextInternalId());
                }
                this.loadedItems.addItem(Long.valueOf(old_saved_id), loadableItem);
              } else if (tmpCol instanceof ViewDefNamedItemList) {
                // View definitions shared with another bundle are added with duplicate action 1,
                // and the list's own action is restored afterwards.
                int originalDupAction = ((ViewDefNamedItemList) tmpCol).getDupAction();
                if (overrideFlag) {
                  ((ViewDefNamedItemList) tmpCol).setDupAction(1);
                }
                tmpCol.addItem(loadableItem, Boolean.valueOf(overrideFlag), loadInfo);
                ((ViewDefNamedItemList) tmpCol).setDupAction(originalDupAction);
              } else if (tag.tagId == 141) {
                // Cost categories are marked state 5 and bound to the sandbox after adding.
                tmpCol.addItem(loadableItem, Boolean.valueOf(overrideFlag), loadInfo);
                if (loadableItem instanceof PersistentObject) {
                  ((PersistentObject) loadableItem).setDBstate(5);
                }
                ((CostCategory) loadableItem).setSandbox(this.sandbox);
              } else if (tag.tagId == 90) {
                // The file's field cache is installed before the field set is added, and the set
                // is recorded under its saved id.
                this.sandbox.getFieldSetList().fieldCache = cache;
                this.loadedItems.addItem(Long.valueOf(((FieldSetList.FieldSet) loadableItem).getInternalId()), loadableItem);
                tmpCol.addItem(loadableItem, Boolean.valueOf(overrideFlag), loadInfo);
              } else {
                tmpCol.addItem(loadableItem, Boolean.valueOf(overrideFlag), loadInfo);
              }
            }
            // These item types hold references that are resolved or remapped by itemsToSave after
            // all items have loaded.
            if (loadableItem instanceof NeedsFieldRemap
              || loadableItem instanceof StyleSheet.StyleSheetProvider
              || loadableItem instanceof FormsHolder
              || loadableItem instanceof SolutionBundle
              || loadableItem instanceof WorkSchedule
              || loadableItem instanceof MasterReport.ReportCategory
              || loadableItem instanceof UserRoleObject) {
              this.itemsToSave.add(loadableItem);
            }
          } else if (nd.isReport()) {
            // Reports are queued for loading and force a metadata reload, unless the categories
            // reset failed earlier.
            if (!reportsSkipped) {
              this.itemsToSave.add(nd.getItem());
              forceReloadMetaData = true;
              this.loadedItems.addItem(Long.valueOf(((MasterReport) nd.getItem()).getInternalId()), nd.getItem());
            }
          } else if (nd.isForm()) {
            // Form nodes make the forms choice as tag 72 does, except that a non-interactive
            // import always uses 2.
            if (clientGUIOverride == -2) {
              if (Util.isInteractive()) {
                clientGUIOverride = importOptions.getChoice(72);
              } else {
                clientGUIOverride = 2;
              }
            }
            if (clientGUIOverride != 3) {
              // The template list is loaded once per tag and cached in templateLists; forms are
              // appended after it, so element 0 is always the TemplateList.
              List l = (List) templateLists.get(tag);
              if (l == null) {
                try {
                  l = loadTemplates((ObjectTag) tag, templateLists, clientGUIOverride);
                } catch (LockException ce) {
                  hierDragType = ce.getLockCode();
                  clientGUIOverride = 3;
                }
              }
              if (l != null) {
                l.add(nd.getItem());
              }
            }
          } else {
            // The target list comes from the tag's mapped id and getFlagMask(false). Items with
            // owner id 0 mark prefsChanged, which saves the view preferences after commit, and
            // same-name clashes follow the unit group rules.
            TagInfo tagInfo = (TagInfo) StaticContainer.getCurrentContainer().pendingEvents.get(tag.tagId);
            PreferenceList prefs = this.sandbox.getPreferences().getPreferenceLists()
              .getList(tagInfo.getMappedId(), tagInfo.getFlagMask(false));
            PreferenceItem prefItem = (PreferenceItem) nd.getItem();
            if (prefItem.getOwnerId() == 0L) {
              prefsChanged = true;
            }
            boolean accepted = true;
            long objectID = prefItem.getInternalId();
            PreferenceItem existingItem = prefs.getByName(prefItem.getName());
            if (existingItem != null) {
              boolean igualTo = loadInfo != null && loadInfo.uniqueKeys.contains(existingItem);
              if (!tree.isInOtherBundle(prefItem, null) && igualTo) {
                if (loadInfo.importOptions.getChoice(1001) == 2) {
                  prefItem.setInternalId(-1L);
                  prefItem.getInternalId();
                  prefItem.setName(NamedItemCollection.Utilities.makeUniqueName(prefs, prefItem.getName()));
                } else {
                  accepted = false;
                }
              } else {
                prefItem.setInternalId(existingItem.getInternalId());
                if (igualTo && existingItem instanceof SerializableReferenceProvider) {
                  loadInfo.uniqueKeys.add((SerializableReferenceProvider) existingItem);
                }
                prefs.removeItem(existingItem);
              }
            } else {
              prefItem.setInternalId(Client.nextInternalId());
            }
            // Accepted items are indexed under the id they had in the file. Items with an owner,
            // or any item when a corporate set was chosen, need the corporate preferences lock,
            // taken once; owned items are then added to the corporate sets named by their sort
            // index bits.
            if (accepted) {
              prefs.addItem(prefItem);
              this.loadedItems.addItem(new Long(objectID), prefItem);
              this.itemsToSave.add(prefItem);
              if (prefItem.getOwnerId() != 0L || importOptions.getCorpPrefSet() != null) {
                if (!itemsToLock.containsValue(33L) && hierDragType == -99L) {
                  try {
                    ViewPreferences myViewPreferences = ViewPreferences.loadCorporateRemote(true);
                    if (myViewPreferences != null) {
                      this.viewPreferences.mergeFromSet(this.sandbox, myViewPreferences,
                        myViewPreferences.getCorporateSets().getFirst());
                    }
                    itemsToLock.addValue(33L);
                  } catch (LockException ce) {
                    hierDragType = ce.getLockCode();
                  }
                }
                if (prefItem.getOwnerId() != 0L) {
                  addPreferenceItem(prefItem);
                }
              }
            }
          }
        } else if (nd.isLeaf() && nd.isField() && !nd.isSelected()) {
          // An unselected field leaf sets changed so applyFieldRemaps realigns the unselected
          // fields' ids.
          changed = true;
        }
        // -99: nothing locked; -98: already reported
        if (hierDragType != -99L && hierDragType != -98L) {
          // The message names the tag and the lock holder's user name, and is shown at most once
          // per tag.
          MessageDialog.showMessage(MessageFormat.format(messages.getString("_0_is_currently_locked_by"),
            tagName(tag.tagId), Util.getSandbox().getUserName(hierDragType)));
          hierDragType = -98L;
        }
      }
      // 0x80000000000000 is the workspace lock bit requested for tag 145 and 0x100000 the workflow
      // bit requested for tag 23; either one refreshes the report manager.
      if ((lockMask & 0x80000000000000L) != 0L || (lockMask & 0x100000L) != 0L) {
        this.sandbox.getReportManager().refresh(this.sandbox);
      }
      // Issue types are loaded without a lock if none were loaded, then the special issues fields
      // are synced.
      if (loadIssueTypes || specialIssues) {
        if (loadInfo.issueType == null) {
          loadInfo.issueType = IssueTypeObject.load(false, false);
        }
        IssueType.syncSpecialIssueFields(this.sandbox);
      }
      ViewDefNamedItemList viewDefinitions = (ViewDefNamedItemList) this.sandbox.getViewDefinitions();
      // View definitions are remapped using the saved id to table name map read from the file.
      if (names != null) {
        viewDefinitions.remapIds(names);
      }
      IdentityHashSet set_view_ids = null;
      // When view definitions were locked, each added definition is remapped with one shared cycle
      // detector, which applyFields reuses, and the view index is rebuilt.
      if (itemsToLock.containsValue(57L)) {
        set_view_ids = new IdentityHashSet<>();
        for (ViewDefinition definition : (List<ViewDefinition>) viewDefinitions.addedItems) {
          definition.remap(viewDefinitions.idRemap, set_view_ids);
        }
        this.sandbox.rebuildViewIndex();
      }
      // From here the order matters: ACLs drop unresolved items, fields are remapped, security is
      // reloaded, and postponed items are added, all before the commit.
      this.itemsToSave.refreshAccessControls();
      this.itemsToSave.applyFields(viewDefinitions, set_view_ids);
      if (loadSecurity) {
        this.sandbox.reloadSecurity();
      }
      // Postponed items are processed in the order they were queued.
      for (Object element : toBePostLoaded) {
        boolean ignore = false;
        if (element instanceof WorkFlowItem) {
          WorkFlowItem abstractWFAction = (WorkFlowItem) element;
          // A negative kind refers to a view by saved id: the table name from names leads to the
          // current provider, whose id replaces the kind; a kind of -5 is looked up as
          // names.get(-5L). A view that cannot be found, or has no flagged field, makes the item
          // be ignored with a console message.
          if (abstractWFAction.getKind() < 0 && names != null) {
            String tableName = names.get(new Long(abstractWFAction.getKind()));
            int id = this.sandbox.resolveTableId(tableName, abstractWFAction.getKind());
            ViewFieldListProvider flp = this.sandbox.getViewProvider(id);
            if (flp != null && flp.hasFlaggedField()) {
              abstractWFAction.setKind(((FieldListProvider.LoopOn) flp).providerId);
            } else {
              ignore = true;
              System.out.println("View not found or does not support workflows for WF Item import, tablename: "
                + tableName);
            }
          }
          if (!ignore) {
            WorkFlowSetupObject workflowManager = this.sandbox.getWorkFlowSetup();
            // Choice 23 maps 1 to 1, 2 to 0 and 3 to 2 for the workflow duplicate choice.
            switch (importOptions.getChoice(23)) {
              case 1:
                workflowManager.duplicateChoice = 1;
                break;
              case 2:
                workflowManager.duplicateChoice = 0;
                break;
              case 3:
                workflowManager.duplicateChoice = 2;
                break;
              default:
                break;
            }
            workflowManager.addItem(this.sandbox, abstractWFAction, tree.isInOtherBundle(abstractWFAction, null));
          }
          continue;
        }
        if (element instanceof WorkFlowACL) {
          WorkFlowACL acl = (WorkFlowACL) element;
          if (acl.getObjectType() < 0 && names != null) {
            String tableName = names.get(new Long(acl.getObjectType()));
            int id = this.sandbox.resolveTableId(tableName, acl.getObjectType());
            ViewFieldListProvider flp = this.sandbox.getViewProvider(id);
            if (flp != null && flp.hasFlaggedField()) {
              acl.setObjectType(((FieldListProvider.LoopOn) flp).providerId);
            } else {
              ignore = true;
              System.out.println("View not found or does not support workflows for WF ACL import, tablename: "
                + tableName);
            }
          }
          if (!ignore) {
            this.itemsToSave.add(element);
            this.sandbox.getWorkFlowSetup().addAcl(this.sandbox, acl, tree.isInOtherBundle(acl, null));
          }
          continue;
        }
        if (element instanceof EmailNamedItem) {
          EmailNamedItem emailNamedItem = (EmailNamedItem) element;
          if (emailNamedItem.getType() < 0 && names != null) {
            String tableName = names.get(new Long(emailNamedItem.getType()));
            int id = this.sandbox.resolveTableId(tableName, emailNamedItem.getType());
            ViewFieldListProvider flp = this.sandbox.getViewProvider(id);
            if (flp != null && flp.hasFlaggedField()) {
              emailNamedItem.setType(((FieldListProvider.LoopOn) flp).providerId);
            } else {
              ignore = true;
              System.out.println("View not found or does not support workflows for WF Email import, tablename: "
                + tableName);
            }
          }
          if (!ignore) {
            emailObject.cfgLoadTemplateItem(this.sandbox, emailNamedItem.getType(), emailNamedItem,
              tree.isInOtherBundle(emailNamedItem, null));
          }
          continue;
        }
        if (element instanceof CorporatePreferenceSet) {
          CorporatePreferenceSet rset = (CorporatePreferenceSet) element;
          boolean accepted = true;
          CorporatePreferenceSetList existing = this.viewPreferences.getCorporateSets();
          // Corporate sets clash by localized name with the same rules as preference items, but a
          // replaced set's items are merged later by mergePreferenceSets, accepted sets always get
          // a unique name, and every set is queued whether accepted or not.
          CorporatePreferenceSet theConflict = (CorporatePreferenceSet) existing.findByLocalizedName(rset.getLocalizableString());
          if (theConflict != null) {
            boolean igualTo = loadInfo != null && loadInfo.uniqueKeys.contains(theConflict);
            if (!tree.isInOtherBundle(rset, null) && igualTo) {
              if (loadInfo.importOptions.getChoice(1001) == 2) {
                rset.setInternalId(-1L);
                rset.getInternalId();
                rset.setName(NamedItemCollection.Utilities.makeUniqueName(existing, rset.getName()));
              } else {
                accepted = false;
              }
            } else {
              rset.setInternalId(theConflict.getInternalId());
              if (igualTo && theConflict instanceof SerializableReferenceProvider) {
                loadInfo.uniqueKeys.add(theConflict);
              }
              existing.removeItem(theConflict);
              this.itemsToSave.addPreferenceSetMapping(rset, theConflict);
            }
          } else {
            rset.setInternalId(-1L);
            rset.getInternalId();
          }
          if (accepted) {
            rset.setName(NamedItemCollection.Utilities.makeUniqueName(existing, rset.getName()));
            existing.insertSorted(rset);
          }
          this.itemsToSave.add(rset);
          continue;
        }
        // Alias maps go to the collection held by tag 92's TagInfo.
        if (element instanceof AliasMapList.AliasMap) {
          ((NamedItemCollection) ((TagInfo) StaticContainer.getCurrentContainer().pendingEvents.get(92)).getValue())
            .addItem((NamedItem) element, Boolean.valueOf(tree.isInOtherBundle(element, null)), loadInfo);
        }
      }
      // Map processors run before field remaps.
      this.itemsToSave.runMapProcessors();
      this.itemsToSave.applyFieldRemaps();
      // Staging lists replace the sandbox's lists only for areas that were locked.
      if (itemsToLock.containsValue(65L)) {
        this.sandbox.getStyleSheets().clear();
        this.sandbox.getStyleSheets().addAll(styleSheetItems);
      }
      if (itemsToLock.containsValue(33L)) {
        this.sandbox.setViewPreferences(this.viewPreferences);
      }
      if (itemsToLock.containsValue(37L)) {
        this.sandbox.getPlansMap().clear();
        this.sandbox.getPlansMap().addAll(matrixLookupItems);
      }
      // replace existing solution bundles by the imported ones
      Iterator importedBundles = this.itemsToSave.solutionBundleIterator();
      // Each imported bundle replaces any existing bundle of the same name and takes the import
      // source name as its description.
      while (importedBundles.hasNext()) {
        SolutionBundle importedBundle = (SolutionBundle) importedBundles.next();
        Iterator it2 = this.sandbox.getSolutionBundles().iterator();
        while (it2.hasNext()) {
          SolutionBundle existingBundle = (SolutionBundle) it2.next();
          if (importedBundle.getName().equals(existingBundle.getName())) {
            it2.remove();
          }
        }
        importedBundle.setDescription(importOptions.getSourceName());
        this.sandbox.getSolutionBundles().add(importedBundle);
      }
      // Report categories are loaded only when a metadata reload was requested.
      this.itemsToSave.loadReports(forceReloadMetaData);
      try {
        // The importing flag brackets key updates, role remaps, commit and forms; it is cleared in
        // the finally block.
        this.sandbox.setImporting(true);
        this.sandbox.updateKeys();
        this.itemsToSave.applyUserRoles();
        if (forceReloadMetaData) {
          this.itemsToSave.applyReportCategories(forceReloadMetaData, loadInfo);
        }
        // Commit uses every lock bit collected.
        this.sandbox.commit(lockMask);
        if (prefsChanged) {
          this.viewPreferences.save(this.sandbox, true);
        }
        // Maps each form's report id from the file to the report now holding it; remapForms,
        // remapForms4 and applySolutionBundles use it.
        Map tempberriesMap = new HashMap<>();
        if (!templateLists.isEmpty()) {
          for (List templateList : (Collection<List>) templateLists.values()) {
            // the template list itself comes first, then its reports
            Iterator it2 = templateList.iterator();
            TemplateSetup.TemplateList existingTemplateList = (TemplateSetup.TemplateList) it2.next();
            if (it2.hasNext()) {
              while (it2.hasNext()) {
                Object report = it2.next();
                this.loadedItems.addItem(new Long(((MasterReport) report).getInternalId()), report);
                if (report instanceof TemplateSetup.TemplateMasterReport) {
                  ((TemplateSetup.TemplateMasterReport) report).resetLoopMap();
                }
                boolean handled = false;
                conflictCheck: {
                  // With forms choice 0 every form is added as new; otherwise the form is compared
                  // by text with the existing forms of its list.
                  if (clientGUIOverride != 0) {
                    Iterator it3 = existingTemplateList.getFormsIterator();
                    MasterReport masterSorceReport;
                    do {
                      if (!it3.hasNext()) {
                        break conflictCheck;
                      }
                      masterSorceReport = (MasterReport) it3.next();
                    } while (!masterSorceReport.toString().equals(report.toString()));
                    int prevClientGUIOverride = clientGUIOverride;
                    // A bundle item overwrites (1); a form in use is renamed and added as new
                    // under choice 1001 of 2, or else skipped (3). Choice 1 copies the file's form
                    // into the existing one and maps the file's id to it; other choices add it
                    // under the first free name of "Name (2)", "Name (3)" and so on, so with
                    // "Budget" and "Budget (2)" present it becomes "Budget (3)".
                    if (tree.isBundleItem(report)) {
                      clientGUIOverride = 1;
                    } else if (this.sandbox.isInUse(masterSorceReport)) {
                      if (importOptions.getChoice(1001) == 2) {
                        if (report instanceof TemplateSetup.TemplateMasterReport) {
                          ((TemplateSetup.TemplateMasterReport) report)
                            .setTitle(TemplateSetup.TemplateList.getUniqueName(existingTemplateList,
                              ((TemplateSetup.TemplateMasterReport) report).getName()));
                        }
                        handled = false;
                        break conflictCheck;
                      }
                      clientGUIOverride = 3;
                    }
                    if (clientGUIOverride == 1) {
                      masterSorceReport.copyFrom((MasterReport) report);
                      tempberriesMap.put(((MasterReport) report).getReportId(), report);
                      ((MasterReport) report).setReportId(masterSorceReport.getReportId());
                      handled = true;
                    } else if (clientGUIOverride == 3) {
                      handled = true;
                    } else {
                      String docName = masterSorceReport.toString();
                      int suf = 2;
                      boolean existingName = true;
                      String tentativeName = null;
                      while (existingName) {
                        tentativeName = MessageFormat.format("{0} ({1})", docName, Integer.toString(suf++));
                        existingName = false;
                        Iterator it3a = existingTemplateList.getFormsIterator();
                        while (it3a.hasNext()) {
                          if (it3a.next().toString().equals(tentativeName)) {
                            existingName = true;
                            break;
                          }
                        }
                      }
                      ((MasterReport) report).setTitle(tentativeName);
                    }
                    // The per-form choice is restored so the next form starts from the import-wide
                    // choice.
                    clientGUIOverride = prevClientGUIOverride;
                  }
                }
                // Style sheet ids from the file are remapped and the report's context resolved.
                if (report instanceof MasterReport) {
                  Map remapMap = this.loadedItems.getStyleSheets();
                  if (remapMap != null) {
                    ((MasterReport) report).applyStyleSheets(this.sandbox, remapMap);
                  }
                  ((MasterReport) report).resolveContext(this.sandbox, new MasterReport.ContextProvider());
                }
                if (!handled) {
                  // Forms not handled are added and given a new report id, mapped from the id they
                  // had in the file.
                  existingTemplateList.addForm(report);
                  long oldID = ((MasterReport) report).getReportId();
                  ((MasterReport) report).setReportId(Client.nextInternalId());
                  tempberriesMap.put(oldID, report);
                }
              }
            }
          }
          // Once all forms are placed, each list remaps its forms' references and is saved.
          for (List templateList : (Collection<List>) templateLists.values()) {
            TemplateSetup.TemplateList templateDir = (TemplateSetup.TemplateList) templateList.iterator().next();
            templateDir.remapForms(this.sandbox, tempberriesMap);
            templateDir.save(true);
          }
        }
        this.itemsToSave.remapForms4(tempberriesMap);
        this.sandbox.updateKeys();
        this.itemsToSave.applySolutionBundles(tempberriesMap);
        this.itemsToSave.addPreferenceItems(importOptions.getCorpPrefSet());
        // A pending reload becomes report group 11 for saveItems, and the flag is cleared so the
        // finally block does not reload everything.
        if (forceReloadMetaData) {
          itemsToLock.addValue(11L);
          forceReloadMetaData = false;
        }
      } finally {
        this.sandbox.setImporting(false);
      }
      // After the commit, style sheets are applied, preference sets merged and workspace keys
      // restored before the saves.
      this.itemsToSave.applyStyleSheets();
      this.itemsToSave.mergePreferenceSets();
      this.itemsToSave.applyWorkspaceSets();
      loadInfo.viewPrefs = this.viewPreferences;
      // saveItems saves each recorded lock group; event 109 is posted when corporate preferences
      // were among them.
      saveItems(loadInfo);
      if (itemsToLock.containsValue(33L)) {
        this.sandbox.getEventDispatcher().post(this, 109);
      }
      this.sandbox.getImportTracker().finish(this.sandbox);
      this.sandbox.completeImport();
    } finally {
      // Cleanup runs even on failure: import state is reset, template locks released, reports
      // reloaded if a reload was still pending, and every area still recorded in itemsToLock
      // unlocked.
      this.sandbox.getReportManager().resetImportOptions();
      this.sandbox.getFieldSetList().fieldCache = null;
      if (this.sandbox.getViewDefinitions() != null) {
        ((ViewDefNamedItemList) this.sandbox.getViewDefinitions()).reset();
      }
      this.sandbox.getEmailSetup().resetDupPrompt();
      boolean destroySession = false;
      if (templateLists != null && !templateLists.isEmpty()) {
        try {
          destroySession = true;
          for (List templateList : (Collection<List>) templateLists.values()) {
            ((TemplateSetup.TemplateList) templateList.get(0)).setMyLock(false);
          }
        } catch (Throwable t) {}
      }
      // forceReloadMetaData is still true here only if the import stopped before it was cleared.
      if (forceReloadMetaData) {
        try {
          destroySession = true;
          this.sandbox.getReportManager().reloadAll(this.sandbox);
        } catch (Throwable t) {}
      }
      unlockItems(loadInfo);
      // The sandbox goes back to resolving by id.
      this.sandbox.setResolveMode(ResolveMode.BY_ID);
    }
  }

    /**
     * Save the items in the loaded list.
     */
    @SuppressWarnings("null")
    public static void saveItems(CFGLoadInfo info) {
        // Saves each lock group recorded in info.scalars, in list order, and removes each id once
        // its save returned. Any exception stops the loop and is reported, so the ids not yet
        // saved stay in the list for unlockItems.
        Sandbox sandbox = info.sandbox;
        ScalarArrayList itemsToSave = info.scalars;
        PermRolesSetupItem permItem = info.permRoles;
        ServletJobNamedItemList servletJobs = info.servletJobs;
        NamedItemList builtinJobs = info.namedItems;
        ViewPreferences viewPreferences = info.viewPrefs;
        IssueTypeObject itemObj = info.issueType;
        HashSet currentRoles = info.uniqueKeys;
        try {
            for (Iterator i = itemsToSave.iterator(); i.hasNext();) {
                long itemId = (Long) i.next();
                if (itemId == 37L) {
                    sandbox.saveResourceRoles(true);
                } else if (itemId == 41L) {
                    sandbox.saveRoleAuthorizations(true);
                }

                else if (itemId == 57L) {
                    // View definitions are saved and their tables created only when the license
                    // enables them; the list is reset in both cases.
                    boolean lock = Client.getLicense().enableViewDefinitions();
                    if (lock) {
                        // only if view definitions are enabled
                        sandbox.saveViewDefinitions(true);
                        ViewDefNamedItemList vdefs = (ViewDefNamedItemList) sandbox.getViewDefinitions();
                        if (!ViewDefinition.createTables(vdefs.removedKeys, vdefs.addedItems)) {
                        }
                    }
                    ((ViewDefNamedItemList) sandbox.getViewDefinitions()).reset();
                }

                else if (itemId == 43L) {
                    // Servlet jobs in state 1 were loaded unchanged and are skipped.
                    boolean updateCodeParts = false;
                    boolean hasActive = false;
                    for (Iterator j = servletJobs.iterator(); j.hasNext();) {
                        ServletJobDefinition servletJobToSave = (ServletJobDefinition) j.next();
                        if (servletJobToSave.getDBstate() == 1) {
                            continue;
                        }
                        // For type 2 jobs each referenced view definition is replaced by the added
                        // one with the same table name, or else the sandbox's; references with
                        // neither are removed from the job.
                        if (servletJobToSave.jobType == 2 && Client.getLicense().enableViewDefinitions()) {
                            for (ListIterator<GenerateView.ViewDefItem> k = ((GenerateView.Params) servletJobToSave.parameters).items.listIterator(); k
                                    .hasNext();) {
                                GenerateView.ViewDefItem item = k.next();
                                ViewDefinition tempDef = item.definition;
                                ViewDefinition def = (ViewDefinition) ((ViewDefNamedItemList) sandbox.getViewDefinitions()).addedByName
                                        .get(tempDef.getTableName());
                                if (def == null) {
                                    def = sandbox.findViewDefinitionByTable(tempDef.getTableName());
                                }
                                if (def == null) {
                                    k.remove(); // remove null view definitions
                                } else {
                                    item.definition = def; // update reference
                                }
                            }
                        }

                        // skip validation while saving
                        sandbox.skipValidation = true;
                        // The flag is cleared in finally even when validate throws.
                        try {
                            servletJobToSave.validate(sandbox);
                        } finally {
                            // turn off skip validation flag
                            sandbox.skipValidation = false;
                        }

                        if (servletJobToSave.save()) {
                            updateCodeParts = true;
                        }
                        if (servletJobToSave.active) {
                            hasActive = true;
                        }
                    }
                    // The jobs are rescanned when any save reported a change; with active jobs and
                    // a scheduled jobs state of 0 the user is warned first.
                    if (updateCodeParts) {
                        if (hasActive) {
                            if (Client.getScheduledJobsState() == 0) {
                                MessageDialog.showMessage(ConfigItems.messages.getString("Jobs_will_not_run"), 2);
                            }
                        }
                        ServletJobDefinition.rescanServletJobs(0L);
                    }
                    servletJobs.resetDuplicateAction();
                } else if (itemId == 42L) {
                    // Canned reports in state 1 are skipped; the rest get the sandbox group tree
                    // and are saved.
                    for (Iterator j = builtinJobs.iterator(); j.hasNext();) {
                        CannedReportObject canned = (CannedReportObject) j.next();
                        if (canned.getDBstate() == 1) {
                            continue;
                        }
                        canned.setGroupTree(sandbox.getGroupTree());
                        canned.save();
                    }
                } else if (itemId == 39L) {
                    sandbox.saveSchedules(true);
                } else if (itemId == 21L) {
                    sandbox.saveTabs(true);
                } else if (itemId == 44L) {
                    sandbox.saveBpoPreferences(true);
                } else if (itemId == 38L) {
                    sandbox.savePlanningRoleUsers(true);

                } else if (itemId == 24L) {
                    sandbox.saveWbsElements(true);
                    // Saving portfolios offers to run the project data generation job.
                    GenerateProjectDataJob.activateWithConfirmation(sandbox,
                            64,
                            ConfigItems.messages.getString("Porfolio_changes_have_been"),
                            ConfigItems.messages.getString("The_Generate_Project_Data"));
                } else if (itemId == 32L) {
                    sandbox.saveReportSettings(true);
                } else if (itemId == 33L) {
                    // A corporate copy of the view preferences (the items of all corporate sets) is
                    // saved, and its lock is cleared before the remote save.
                    ViewPreferences local = new ViewPreferences(viewPreferences, new PreferenceList.CorpCriteria(viewPreferences.getCorporateSets()
                            .createAllSetItemIdSet()), true, true);
                    local.resetTaskGanttIds();
                    local.refreshAll(sandbox, false);
                    local.setInternalLock(0L);
                    local.saveRemote(false);
                } else if (itemId == 20L) {
                    // The collected columns are added to their tables and each error is listed by
                    // code. For every code other than 1 the column's index entry is dropped and
                    // the field's column definition cleared; code 1 keeps the setup.
                    List colErrors = new ArrayList();
                    if (info.items != null && info.items.size() > 0) {
                        colErrors = TableColumnProcessor.alterTableColumns(Util.getConnection(), Util.getSessionData(), info.items,
                                null);
                        if (colErrors != null && !colErrors.isEmpty()) {
                            StringBuilder buf = new StringBuilder(ConfigItems.messages.getString("Exposed_Col_Errors"));
                            for (Iterator iter = colErrors.iterator(); iter.hasNext();) {
                                ColDef def = (ColDef) iter.next();
                                String tabName = def.getUnquotedTableName();
                                String colName = def.getUnquotedName();
                                Object[] args = new Object[] { colName, tabName };

                                switch (def.getErrorCode()) {
                                    case 1:
                                        buf.append(MessageFormat.format(ConfigItems.messages.getString("ALTER_ERROR_INSERT_COL_EXISTS"), args)).append("\n");
                                        break;
                                    case 2:
                                        buf.append(MessageFormat.format(ConfigItems.messages.getString("ALTER_ERROR_INSERT_COL_TYPE_MISMATCH"), args)).append("\n");
                                        break;
                                    case 3:
                                        buf.append(MessageFormat.format(ConfigItems.messages.getString("ALTER_ERROR_INSERT_EXCEPTION"), args)).append("\n");
                                        break;
                                    case 4:
                                        buf.append(MessageFormat.format(ConfigItems.messages.getString("ALTER_ERROR_INSERT_INVALID_TABLE"), args)).append("\n");
                                        break;
                                    default:
                                        buf.append(MessageFormat.format(ConfigItems.messages.getString("ALTER_ERROR_UNKOWN"), args)).append("\n");
                                        break;
                                }
                                // keep the setup when the column already exists
                                if (def.getErrorCode() != 1) {
                                    info.extraItems.remove(def);
                                    DefaultField field = sandbox.getProviderForTable(def.getUnquotedTableName()).findFieldByName(def.getUnquotedName());
                                    if (field != null) {
                                        field.setColDef((ColDef) null);
                                    }
                                }
                            }
                            log.debug(buf.toString());
                            MessageDialog.showError(buf.toString());
                        }
                    }
                    // Indexes are created for the indexed columns that remain, then the exposed
                    // column setup is saved.
                    if (info.extraItems != null && info.extraItems.size() > 0) {
                        TableIndexProcessor.createTableIndexes(Util.getSessionData(), Util.getConnection(), info.extraItems, null);

                    }
                    sandbox.saveExposedColumns(true);
                } else if (itemId == 34L) {
                    permItem.saveItems(true);
                } else if (itemId == 71L) {
                    sandbox.getWorkspaces().saveRemote(true);
                }

                else if (itemId == 31L) {
                    sandbox.saveFieldSetup(true, true);
                } else if (itemId == 2L) {
                    sandbox.saveDepartments(true);
                } else if (itemId == 18L) {
                    (new CurrencySetup.CurrencyList(sandbox.getCurrencies())).save(true);
                } else if (itemId == 19L) {
                    sandbox.saveCurrencySettings(true);
                } else if (itemId == 27L) {
                    RbsFormat rbsFormat = sandbox.getRbsFormat();
                    new POSaver(rbsFormat).save();
                } else if (itemId == 16L) {
                    itemObj.save(true);

                } else if (itemId == 8L) {
                    // The types' ACLs are shared into the lists' ACL sets, the lists saved, then the field
                    // data of the types collected by the save is stored.
                    sandbox.getRates().resolveAllAcls();
                    sandbox.getRates().saveRemote(true);
                    sandbox.getRates().disposePending(sandbox);
                } else if (itemId == 10L) {
                    sandbox.saveStepNames(true);
                } else if (itemId == 30L) {
                    TimeScale.save(0L, false);
                } else if (itemId == 40L) {
                    sandbox.getAssignmentOptions().saveRemote(true);
                } else if (itemId == 26L) {
                    sandbox.savePeriodicities(true);
                } else if (itemId == 65L) {
                    sandbox.saveDynamicDataFilters(true);
                } else if (itemId == 66L) {
                    sandbox.loadSecurityObjects((Class) null);
                    sandbox.savePermissionRoles(true);
                    // Security objects are reloaded, roles saved, and the current roles set from
                    // info.uniqueKeys.
                    sandbox.setCurrentRoles(currentRoles);
                } else if (itemId == 15L) {
                    sandbox.saveStatuses(true);
                } else if (itemId == 17L) {
                    sandbox.saveStepTemplates(true);
                } else if (itemId == 11L) {
                    // do the save.
                    sandbox.getGroupTree().save(sandbox);
                    // The group tree is saved, and unless the group type is 128 it is recalculated
                    // and change 37 announced.
                    if (sandbox.groupType != 128L) {
                        (sandbox.getGroupTree()).recalculate(sandbox, true);
                        sandbox.getNotifier().notifyChange(sandbox, 37);
                    }
                } else if (itemId == 70L) {
                    sandbox.saveDynamicRates(true);
                }
                // Each id is removed after its save, so unlockItems sees only those whose save did
                // not run.
                i.remove();
            }
        } catch (Throwable e) {
            ErrorProcessing.report(e);
        }
    }

    /**
     * Unlock the items in the loaded list.
     */

    public static void unlockItems(CFGLoadInfo info) {
        // Releases the lock of each group still in info.scalars, swallowing errors so one failed
        // unlock does not stop the others. When any id remained, the client is told the
        // configuration changed.
        ScalarArrayList itemsToSave = info.scalars;
        Sandbox sandbox = info.sandbox;
        boolean changedViewPrefs = false;
        if (!itemsToSave.isEmpty()) {
            if (itemsToSave.containsValue(41L)) {
                try {
                    sandbox.unlockRoleAuthorizations(false);
                } catch (Throwable th) {
                }
            }

            if (itemsToSave.containsValue(42L)) {
            }

            if (itemsToSave.containsValue(37L)) {
                try {
                    sandbox.unlockResourceRoles(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(39L)) {
                try {
                    sandbox.unlockSchedules(false);
                } catch (Throwable th) {
                }
            }

            if (itemsToSave.containsValue(21L)) {
                try {
                    sandbox.unlockTabs(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(44L)) {
                try {
                    sandbox.unlockBpoPreferences(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(20L)) {
                try {
                    sandbox.unlockExposedColumns(false);
                } catch (Throwable th) {
                }
            }

            if (itemsToSave.containsValue(38L)) {
                try {
                    sandbox.unlockPlanningRoleUsers(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(24L)) {
                try {
                    sandbox.unlockWbsElements(false);
                } catch (Throwable th) {
                }
            }

            if (itemsToSave.containsValue(32L)) {
                try {
                    sandbox.unlockReportSettings(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(33L)) {
                try {
                    // The corporate preferences lock is released through a corporate copy of
                    // info.viewPrefs.
                    ViewPreferences local = new ViewPreferences(info.viewPrefs, new PreferenceList.CorpCriteria(info.viewPrefs.getCorporateSets().createAllSetItemIdSet()),
                            true, true);
                    local.setMyLock(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(20L)) {
                try {
                    sandbox.unlockExposedColumns(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(34L)) {
                try {
                    info.permRoles.setMyLock(false);
                } catch (ExtException eee) {

                }
            }
            if (itemsToSave.containsValue(31L)) {
                try {
                    sandbox.getFieldSetup().setMyLock(false);
                } catch (ExtException eee) {

                }

            }
            if (itemsToSave.containsValue(18L)) {
                try {
                    // Currencies are unlocked and then saved without a lock.
                    sandbox.unlockCurrencies(false, true);

                    (new CurrencySetup.CurrencyList(sandbox.getCurrencies())).save(false);
                } catch (Throwable th) {
                }

            }
            if (itemsToSave.containsValue(19L)) {
                try {
                    sandbox.unlockCurrencySettings(false);
                } catch (ExtException eee) {

                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(27L)) {
                try {
                    sandbox.getRbsFormat().setMyLock(false);
                } catch (ExtException eee) {

                }
            }
            if (itemsToSave.containsValue(8L)) {
                try {
                    sandbox.getRates().setMyLock(false);
                } catch (ExtException eee) {

                }

            }
            if (itemsToSave.containsValue(10L)) {
                try {
                    sandbox.unlockStepNames(false);
                } catch (ExtException eee) {

                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(16L)) {
                try {
                    info.issueType.setMyLock(false);
                } catch (ExtException eee) {

                }
            }

            if (itemsToSave.containsValue(30L)) {
                try {
                    // The time scale is reloaded and saved without a lock.
                    TimeScale.reload(false);
                    TimeScale.save(0L, false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(40L)) {
                try {
                    sandbox.getAssignmentOptions().setMyLock(false);
                } catch (ExtException eee) {

                }
            }

            if (itemsToSave.containsValue(57L)) {
                try {
                    sandbox.unlockViewDefinitions(false);
                    ((ViewDefNamedItemList) sandbox.getViewDefinitions()).reset();
                } catch (ExtException eee) {

                } catch (Throwable th) {
                }
            }

            if (itemsToSave.containsValue(26L)) {
                try {
                    sandbox.unlockPeriodicities(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(70L)) {
                try {
                    sandbox.unlockDynamicRates(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(15L)) {
                try {
                    sandbox.unlockStatuses(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(66L)) {
                try {
                    sandbox.unlockPermissionRoles(false);
                } catch (Throwable th) {
                }
            }

            // Any remaining id counts as a change.
            changedViewPrefs = true;
        }
        if (changedViewPrefs) {
            Client.fireConfigChanged(true);
        }
    }

    /**
     * Load Templates into a TemplateList and store it for the node.
     * 
     * @param srcNode
     *        contains a template id.
     * @param cachetwo
     *        stores the list holding the TemplateList for the node.
     */
    public List loadTemplates(ObjectTag srcNode, HashMap cachetwo, int doLock) throws Throwable {
        // The template list for the tag's definition is loaded and cached under the tag as the
        // first element of a new list; importConfig appends forms after it and later reads element
        // 0. doLock receives importConfig's clientGUIOverride, and 0 clears the loaded list so the
        // file's forms replace it.
        TemplateSetup.TemplateSetupDef TemplateSetupDef = (TemplateSetup.TemplateSetupDef) srcNode.getValue();

        TemplateSetup.TemplateList templateList = TemplateSetup.loadTemplateList(sandbox, TemplateSetupDef.getId(),
                true, false);

        LinkedNodeList associatedTemplates = new LinkedNodeList();
        associatedTemplates.add(templateList);
        cachetwo.put(srcNode, associatedTemplates);
        if (doLock == 0) {
            templateList.clearAll();
        }

        return associatedTemplates;
    }

    public static ViewPreferences getViewPreferences(ConfigItems items) {
        return items.viewPreferences;
    }

	/**
	 * Inner list of items queued during import; each apply method scans it for one kind of item
	 * and works on the outer instance's sandbox, tree and loadedItems. Items leave it only through
	 * removeReports.
	 */
	private class CfgLoadedList extends ArrayList<Object> {
		public Iterator<SolutionBundle> solutionBundleIterator() {
			return getSolutionBundles().iterator();
		}
		public ArrayList<SolutionBundle> getSolutionBundles() {
			ArrayList<SolutionBundle> a = new ArrayList<SolutionBundle>();
			Iterator it = this.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof SolutionBundle)
					a.add((SolutionBundle)o);
			}
			return a;
		}
		public Object[] getReportCategories() {
			ArrayList a = new ArrayList();
			Iterator it = this.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof MasterReport.ReportCategory) 
					a.add((MasterReport.ReportCategory)o);
			}
			return a.toArray();
		}
				/**
				 * Removes every MasterReport; used when reports were skipped and after
				 * applyReportCategories has loaded them.
				 */
				public void removeReports() {
					Iterator it = this.iterator();
					while (it.hasNext()) {
						Object o = it.next();
						if (o instanceof MasterReport)
							it.remove();
					}
				}
				//works through the items, remapping fields
				public void applyFieldRemaps() {
					// The realignment runs once, at the first NeedsFieldRemap item, and only when
					// changed is set: unselected non-built-in fields whose id differs from the
					// sandbox field of the same name are renumbered, so file id 5 against sandbox
					// id 9 records key(5) to key(9). Every NeedsFieldRemap item then remaps with
					// extraData.
					boolean inside = false;
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof ConfigItems.NeedsFieldRemap) {
							if (!inside) {  //first time, remap the field ids that differ from the sandbox
								inside = true;	
								if (changed) {
									Enumeration enE = ((DefaultMutableTreeNode)tree.getModel().getRoot()).preorderEnumeration();
									while (enE.hasMoreElements()) {
										ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData)((DefaultMutableTreeNode)enE.nextElement()).getUserObject();
										if (nd.isField() && !nd.isSelected()) {
											DefaultField f  = (DefaultField)(nd.getItem());
											if (!f.hasFlag(1)) {
												Field fn = FieldSandboxUtilities.findField(sandbox.getFieldListProvider(f.getProviderId()).fieldIterator(), f.getName());
												if (fn != null  &&  fn.getFieldId() != f.getFieldId()) {
													
													renumberField(f,  fn.getFieldId());
												}
											}
										}
									}
								}
							}
							((NeedsFieldRemap)o).remap(sandbox, extraData);
						}
					}
				}


				//keep track of lists of keys for workspaces
				private Map<Workspace, Set> workspaceSets;
				/**
				 * Remembers the item keys of a replaced workspace, keyed by the workspace that
				 * replaced it.
				 */
				public void addWorkspaceSet(Workspace ws, Set set) {
					if (workspaceSets == null) workspaceSets = new HashMap<Workspace, Set>();  
					workspaceSets.put(ws, set);
				}	

				//remaps the ids for all the fields that are applicable
				public void applyFields(ViewDefNamedItemList vdl, Set cycleDetector) {
					// One cycle detector, created on the first field when none was passed, is
					// shared by all fields.
					boolean inside = false;
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof Field) {
							if (!inside) {
								inside = true;
								if (cycleDetector == null) cycleDetector = new IdentityHashSet();
							}
							((Field)o).remapIds(vdl.idRemap, cycleDetector);
						}
					}
				}
				/**
				 * Each CFGMapObjectProcessor gets loadedItems so it can map saved ids to loaded
				 * objects.
				 */
				public void runMapProcessors() {
					if (loadedItems.getPreferenceSets() == null)  //if it is null, then we don't need to run the processor
						return;
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof CFGMapObjectProcessor) 
							((CFGMapObjectProcessor)o).process(loadedItems);
					}
				}

				/**
				 * Adds the remembered keys to each new workspace; nothing happens when no
				 * workspace was replaced.
				 */
				public void applyWorkspaceSets() {
					if (workspaceSets == null) return; 
					Iterator it = workspaceSets.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry me = (Map.Entry)(it.next());
						((Workspace)me.getKey()).addAllKeys((Set)me.getValue());
					}

				}


				private Map<CorporatePreferenceSet, CorporatePreferenceSet> preferenceSetMappings;
				/**
				 * Keyed by the imported set, with the existing set it replaced as value.
				 */
				public void addPreferenceSetMapping(CorporatePreferenceSet orig, CorporatePreferenceSet remapped) {
					if (preferenceSetMappings == null) preferenceSetMappings = new HashMap<CorporatePreferenceSet, CorporatePreferenceSet>();
					preferenceSetMappings.put(orig, remapped);
				}
				/**
				 * The replaced set's item ids are added to the imported set, so its members are
				 * kept.
				 */
				public void mergePreferenceSets() {
					if (preferenceSetMappings == null) return;
					Iterator it = preferenceSetMappings.keySet().iterator();  
					while (it.hasNext()) {
						CorporatePreferenceSet cps = (CorporatePreferenceSet)(it.next());
						Set s = cps.getItemIds().getIds();
						CorporatePreferenceSet cpsSrc = preferenceSetMappings.get(cps);  //set with the stuff to merge
						Set ids = cpsSrc.getItemIds().getIds();  //items to copy over
						Iterator it2 = ids.iterator();
						while (it2.hasNext()) 
							s.add(it2.next());
					}
				}
				/**
				 * Workflow ACLs drop items that did not resolve.
				 */
				public void refreshAccessControls() {
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof WorkFlowACL)
							((AccessControlList)o).removeUnresolvedItems();
					}
				}
				/**
				 * Style sheet providers are remapped through loadedItems' saved id to sheet map;
				 * when no sheet was loaded nothing changes.
				 */
				public void applyStyleSheets() {
					Map h = loadedItems.getStyleSheets();
					if (h != null) {
						for (int i=0; i < size(); i++) {
							Object o = get(i);
							if (o instanceof StyleSheet.StyleSheetProvider)
								((StyleSheet.StyleSheetProvider)o).applyMap(sandbox, h); 
						}
					}
				}
				/**
				 * Loads queued reports through the config manager. The first report sets up
				 * reportIdMap and, when choice 28 is 0, loads categories and sets the choice to 2
				 * so this happens only once per import.
				 */
				public void applyReportCategories(boolean importReportCategories, CFGLoadInfo cli) {
					boolean inside = false;  //for presetting the categories
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof MasterReport) {
							if (!inside) {
								inside = true;
								sandbox.getConfigManager().reportIdMap = new HashMap();  //old report id -> new report id
								boolean addMiscToUserCategory = true;
								if (importOptions.getChoice(28) == 0) {
									sandbox.getConfigManager().loadCategories(sandbox);  //load it
									importOptions.setChoice(28, 2);
								}
								sandbox.getConfigManager().setImportOptions(importOptions);
							}
							MasterReport mr = (MasterReport)o;
							MasterReport newMr;

							boolean isUnresolved = false;
							// Reports that reach unresolved items load with unresolvedState 1, and
							// the previous state is restored right after.
							boolean reachableUnresolved = tree.reachesUnresolved(mr);
							if (reachableUnresolved) 
								isUnresolved = true;

							int saveunresolved = sandbox.getConfigManager().unresolvedState;
							if (reachableUnresolved) {
								isUnresolved = true;
								sandbox.getConfigManager().unresolvedState = 1;
							}
							// The id is read before and after loading, and the map records old to
							// new.
							long oldrptId = mr.getId();  //remember the old id for the id map
							newMr = (MasterReport)sandbox.getConfigManager().loadReport(cli, mr, isUnresolved);
							sandbox.getConfigManager().unresolvedState = saveunresolved;  //restore the unresolved state

							if (newMr != null) {									
								Map h = loadedItems.getStyleSheets();
								if (h != null)
									newMr.applyStyleSheets(sandbox, h);
								long newrptid = mr.getId();
								sandbox.getConfigManager().reportIdMap.put(new Long(oldrptId), new Long(newrptid));
							}


						}
					}  //end list iteration
					// Loaded reports are removed from the list so they are not loaded again.
					if (inside) //had reports
						removeReports();  //so we don't try to load these again						

				}
				//iterates through the FormsHolders, remapping their forms
				public void remapForms4(Map remapper) {
					for (int i=0; i < size(); i++) {
						Object o = get(i);
						if (o instanceof FormsHolder) {
							FormsHolder mr = (FormsHolder)o;
							mr.remapForms(sandbox, remapper);
						}
					}
				}
				/**
				 * Each bundle is remapped with the form id map and loadedItems.
				 */
				public void applySolutionBundles(final Map tagHandlers) {
					Iterator itr = solutionBundleIterator();
					while (itr.hasNext()) {
						SolutionBundle sb = (SolutionBundle)(itr.next());
						sb.remap(sandbox, tagHandlers, loadedItems);
					}
				}

				/**
				 * User roles remap their workspace ids through loadedItems.
				 */
				public void applyUserRoles() {
					for (int i=0; i < size(); i++) {
						Object o = get(i);  
						if (o instanceof UserRoleObject) {
							((UserRoleObject)o).remapWorkspaceIds(loadedItems);
						}
					}
				}
				/** Adds the loaded PreferenceItems to the current corporate set that has the name of the given one. */
				public void addPreferenceItems(CorporatePreferenceSet addTo) {  
					// Does nothing when no corporate set was chosen; the current set is found by
					// localized name.
					if (addTo == null) return;  

					//get the current one
					CorporatePreferenceSet current = (CorporatePreferenceSet)(getViewPreferences(ConfigItems.this).getCorporateSets().findByLocalizedName(addTo.getLocalizableString()));
					//for each PreferenceItem, add it to the current
					for (int i=0; i < size(); i++) {
						Object o = get(i);  
						if (o instanceof PreferenceItem)
							current.getItemIds().addId((PreferenceItem)o);
					}
				}
				/**
				 * Runs only when a reload was requested and at least one report category was
				 * queued.
				 */
				public void loadReports(boolean doWork) {
					if (!doWork) return;

					Object[] rept = itemsToSave.getReportCategories();
					if (rept == null || rept.length == 0) return;

					sandbox.getConfigManager().loadReportCategories(sandbox, rept);


				}


		}

	/**
	 * Maps an id saved in the file to the objects loaded under it, holding at most one object of
	 * each exact class per id.
	 */
	public static class CfgLoadedMap extends HashMap<Long, ArrayList> {
		/**
		 * Returns null for a missing key.
		 */
		public ArrayList getList(Long key) {  //get the object list, if not a list, return null
			Object o = get(key);
			if (o instanceof ArrayList) return (ArrayList)o;
			return null;
		}

		/**
		 * Builds one CFG map object per preference item under each saved id.
		 */
		public Collection getPreferenceSets() {
			Collection c = new ArrayList();
			//go through and build a PrefSet for each id in the foundmap
			Iterator it = keySet().iterator();
			while (it != null && it.hasNext()) {
				Long id = (Long)(it.next());
				ArrayList o = getList(id);
				for (int i=0; i < o.size(); i++) {
					if (o.get(i) instanceof PreferenceItem)
						c.add(CorporatePreferenceSet.createCFGMapObject(id.longValue(), (PreferenceItem)o.get(i)));
				}
			}
			return c;
		}
		/**
		 * Keeps at most one item per class under a key: a new item replaces the item of its class.
		 * Returns the earlier same-class item, or null when the key had no list or no match.
		 */
		public Object addItem(Long key, Object item) {  //returns the item of the same class already in the list, if any
			// Example: with key 7 holding [sheet A], addItem(7, sheet B) leaves [B] and returns A,
			// and addItem(7, workspace W) then leaves [B, W] and returns null.
			Object o = null;
			ArrayList list = getList(key);
			boolean replaced = false;
			if (list != null) {
				ListIterator it = list.listIterator();
				while (it.hasNext()) {
					Object clsnme = it.next();
					// Matching is by exact runtime class, not instanceof, so a subclass instance
					// never counts as the same kind as its parent. The earlier item is replaced in
					// place by the new one and returned.
					if (clsnme.getClass() == item.getClass()) {
						o = clsnme;
						it.set(item);
						replaced = true;
					}
				}


			} else {
				list = new ArrayList();
			}
			if (!replaced)
				list.add(item);
			put(key, list);
			return o;
		}
		/**
		 * Maps each saved id to the style sheet loaded under it; returns null rather than an empty
		 * map, which callers test for.
		 */
		public Map getStyleSheets() {
			Map h = new HashMap();
			Iterator it = entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry me = (Map.Entry)it.next();
				ArrayList v = (ArrayList)me.getValue();

				for (int i=0; i < v.size(); i++) {
					Object o = v.get(i);
					if (o instanceof StyleSheet)
						h.put(me.getKey(), o);
				}
			}
			if (h.size() > 0) return h;
			return null;
		}
	};



	/**
	 * Implemented by loaded items whose field references must follow renumbered fields; remap
	 * receives extraData's old-to-new key map.
	 */
	public interface NeedsFieldRemap {  //list of items requiring mapping
		public void remap(Sandbox sbx, Map extraData);
	}


	/**
	 * Represents a tag for a config item.
	 */
	public static class Tag implements Externalizable {
		/**
		 * Serialized as a leading int written as 0 and then the id; readExternal reads that int
		 * and ignores it.
		 */
		public static final long serialVersionUID = 503590425805777170L;
		public int tagId;

		/** Public constructor:  required by Externalizable */
		public Tag() {}
		public Tag(int id) {
			tagId = id;
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

			int v = in.readInt();
			tagId = in.readInt();
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			out.writeInt(tagId);

		}

		/**
		 * Tags whose items importConfig adds to the sandbox's generic items.
		 */
		public boolean isSimpleType() {
			return (tagId == 32 ||
					tagId == 1 ||
					tagId == 2 ||
					tagId == 3);
		}
		/**
		 * Scoped tags need license right 14 instead of 13 in requiresPermission.
		 */
		public boolean isScopedType() { 
			return (tagId == 28  ||
					tagId == 29);

		}
		public boolean isObjectTag() { return this instanceof ObjectTag; }

		/**
		 * A tag is shown in the item tree when the TagInfo registered for its id is enabled (for
		 * example tags 21 and 144 share one list and only one of them is enabled).
		 */
		public boolean isVisible() {
			TagInfo info = (TagInfo) StaticContainer.getCurrentContainer().pendingEvents.get(tagId);
			return info.enabled;
		}

		/**
		 * The preference tags plus 12; every id listed here has a case in getMappedId.
		 */
		public boolean hasFieldTag() {
			return  (tagId == 8 || tagId == 9 || tagId == 10 || tagId == 11 || tagId == 13 || tagId == 14
						|| tagId == 17 || tagId == 111 || tagId == 112 || tagId == 18 || tagId == 19 || tagId == 30
						|| tagId == 31 || tagId == 12 || tagId == 80 || tagId == 102 || tagId == 103 || tagId == 104
						|| tagId == 15 || tagId == 76 || tagId == 77 || tagId == 16 || tagId == 106 || tagId == 107
						|| tagId == 105 || tagId == 20 || tagId == 36 || tagId == 37 || tagId == 38 || tagId == 39
						|| tagId == 48 || tagId == 49 || tagId == 53 || tagId == 54 || tagId == 56 || tagId == 57
						|| tagId == 58 || tagId == 59 || tagId == 60 || tagId == 61 || tagId == 62 || tagId == 63
						|| tagId == 64 || tagId == 83 || tagId == 65 || tagId == 66 || tagId == 67 || tagId == 68
						|| tagId == 69 || tagId == 70 || tagId == 71 || tagId == 78 || tagId == 79 || tagId == 81
						|| tagId == 82 || tagId == 84 || tagId == 108 || tagId == 109 || tagId == 110 || tagId == 113
						|| tagId == 114 || tagId == 115 || tagId == 93 || tagId == 94 || tagId == 95 || tagId == 96
						|| tagId == 97 || tagId == 98 || tagId == 99 || tagId == 100 || tagId == 101 || tagId == 119
						|| tagId == 120 || tagId == 121 || tagId == 122 || tagId == 123 || tagId == 124 || tagId == 125
						|| tagId == 126 || tagId == 129 || tagId == 130 || tagId == 131 || tagId == 132 || tagId == 133
						|| tagId == 134 || tagId == 135 || tagId == 136 || tagId == 137 || tagId == 138 || tagId == 146
						);
		}
		/**
		 * Maps the tag id to the id used for the loaded objects; unknown tag ids are reported and map to 0.
		 */
		public int getMappedId() {
			// Tag 12 maps to 0 without a report.
			int id = 0;
			switch (tagId) {
			case 8:
			case 9:
			case 61:
				id = 0;
				break;
			case 10:
			case 11:
			case 62:
				id = 1;
				break;
			case 12:
				break;
			case 13:
			case 77:
				id = 4;
				break;
			case 14:
			case 105:
				id = 5;
				break;
			case 15:
				id = 17;
				break;
			case 16:
				id = 24;
				break;
			case 17:
				id = 25;
				break;
			case 18:
				id = 32;
				break;
			case 19:
				id = 33;
				break;
			case 20:
				id = 34;
				break;
			case 30:
				id = 2;
				break;
			case 31:
				id = 3;
				break;
			case 36:
				id = 28;
				break;
			case 37:
				id = 27;
				break;
			case 38:
				id = 29;
				break;
			case 39:
			case 63:
				id = 7;
				break;
			case 48:
			case 69:
			case 81:
			case 94:
			case 96:
			case 99:
			case 108:
			case 113:
			case 129:
			case 132:
				id = 9;
				break;
			case 49:
			case 70:
			case 82:
			case 95:
			case 97:
			case 100:
			case 109:
			case 114:
			case 130:
			case 133:
				id = 8;
				break;
			case 53:
			case 64:
				id = 6;
				break;
			case 54:
				id = 26;
				break;
			case 56:
			case 65:
				id = 11;
				break;
			case 57:
			case 66:
				id = 12;
				break;
			case 58:
			case 67:
				id = 10;
				break;
			case 59:
			case 68:
				id = 13;
				break;
			case 60:
			case 71:
			case 84:
			case 93:
			case 98:
			case 101:
			case 110:
			case 115:
			case 131:
			case 134:
				id = 14;
				break;
			case 76:
				id = 18;
				break;
			case 78:
				id = 15;
				break;
			case 79:
				id = 16;
				break;
			case 80:
			case 106:
			case 111:
			case 120:
			case 124:
			case 136:
			case 138:
				id = 20;
				break;
			case 83:
			case 146:
				id = 19;
				break;
			case 102:
			case 107:
			case 112:
				id = 23;
				break;
			case 103:
			case 121:
			case 125:
				id = 21;
				break;
			case 104:
			case 122:
			case 126:
				id = 22;
				break;
			case 119:
			case 123:
			case 135:
			case 137:
				id = 30;
				break;
			default:
				Verify.isTrue(false, "Not handling a particular id: " + tagId);
			}	
			return id;
		}

		/**
		 * With ulater true the result equals the second argument initTagInfos passes for each
		 * preference tag; with false, tags 9 and 93 to 95 give 4 instead of 2, and 61 to 71, 83
		 * and 123 to 126 give 4 instead of 32768. Other tags give 0.
		 */
		public long getFlagMask(boolean ulater) {
			long val = 0;
			switch (tagId) {

			case 8:
			case 10:
			case 12:
			case 13:
			case 14:
			case 30:
			case 31:
			case 39:
			case 48:
			case 49:
			case 53:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 119:
			case 120:
			case 121:
			case 122:
			case 146:
				val = 4L;
				break;
			case 9:
			case 93:
			case 94:
			case 95:
				val = ulater ? 2L : 4L;
				break;
			case 11:
			case 36:
			case 38:
			case 96:
			case 97:
			case 98:
				val = 32L;
				break;
			case 15:
			case 76:
			case 77:
			case 80:
			case 81:
			case 82:
			case 84:
			case 102:
			case 103:
			case 104:
				val = 1L;
				break;
			case 16:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
				val = 8L;
				break;
			case 17:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
				val = 512L;
				break;
			case 37:
			case 54:
			case 99:
			case 100:
			case 101:
				val = 16L;
				break;
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 83:
			case 123:
			case 124:
			case 125:
			case 126:
				val = ulater ? 32768L : 4L;
				break;
			case 78:
			case 132:
			case 133:
			case 134:
			case 137:
			case 138:
				val = 131072L;
				break;
			case 79:
			case 129:
			case 130:
			case 131:
			case 135:
			case 136:
				val = 64L;
				break;
			default:
				val = 0;
				break;
			}
			return val;
		}
		public boolean isFlagged() {
			boolean changeFlags = false;
			switch (tagId) {
			case 23:
			case 26:
			case 35:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 50:
			case 51:
			case 52:
			case 55:
			case 75:
			case 127:
			case 139:
			case 140:
				changeFlags = true;
				break;
			default:
				break;
			}
			return changeFlags;
		}
		/**
		 * Parser tags 41 to 44, which share one lock group and differ only in the parser list they
		 * fill.
		 */
		public boolean isSubType() {
			boolean sub = false;
			switch (tagId) {
			case 41:
			case 42:
			case 43:
			case 44:
				sub = true;
				break;
			}
			return sub;
		}

		public int getTemplateKind() {
			return TemplateSetup.mapTypeToId(tagId);
		}

		/**
		 * Scoped tags, and tags whose mapped id is 25, check permission 14; every other tag checks
		 * permission 13.
		 */
		public boolean requiresPermission() {
			if (isScopedType() || getMappedId() == 25)
				return Client.getRights().hasLicenseRight(14);
			else
				return Client.getRights().hasLicenseRight(13);
		}
		//bitmask of ids   
		public boolean isInSet(BitSet set) { 
			return set.get(tagId);
		}

		public int getTagId() { return tagId; }
	};



	/**
	 * Tag that carries a value object, serialized after the tag fields with its own leading 0 int.
	 */
	public static class ObjectTag extends Tag {  //for object types
		public static final long serialVersionUID = 5036782805777170L;
		private Object value;
		public ObjectTag() { super(); }
		public ObjectTag(int id) { super(id); }

		public Object getValue() { return value; }
		public void setValue(Object v) { value = v; }
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			int v = in.readInt();
			value = in.readObject();
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeInt(0);
			out.writeObject(value);
		}
		//load all the objects directly, regardless of namespace
		public void loadValue(Sandbox sbx) throws Throwable {
			// Refreshes the value from live sources just before writeConfig writes it. Tags 22, 25
			// and 116 load their flagged data with the same bits importConfig locks for them,
			// unlisted tags get null, and tag 72 keeps its value, turning a TemplateSetupDef into
			// its Integer id.
			switch (tagId) {
			case 4:
			case 5:
			case 6:
				value = TemplateSetup.loadTemplateList(sbx, getTemplateKind(), false);
				break;  
			case 21:
				value = PermRolesSetupItem.loadRemote(false);   //not the sandbox version
				break;
			case 22:
				sbx.loadFlagged(256L, false);
				value = sbx.getTimeTracking();
				break;
			case 24:
				CurrencySetup.CurrencyList cl = new CurrencySetup.CurrencyList(null); 
				cl.remoteGet(false);
				value = cl.currencyList;
				break;
			case 25:
				sbx.loadFlagged(17179869184L, false);
				value = sbx.getEmailSetup();
				break;
			case 27:
				value = sbx.getRbsFormat();
				break;
			case 29:
				value = sbx.getReportManager().getCategories();
				break;
			case 33:
				value = IssueTypeObject.loadRemote(false, false);
				break;
			case 34:
				value = TimeScale.loadPersistent(false);
				break;
			case 47:
				value = sbx.getAssignmentOptions();
				break;
			case 72:
				if (value instanceof TemplateSetup.TemplateSetupDef)
					value = new Integer(((TemplateSetup.TemplateSetupDef)value).getId());
				break;
			case 73:
				value = Client.getUserOptions().getResourceLevelPreference();
				break;
			case 74:
				value = Client.getUserOptions().getPooledRiskOptions();
				break;
			case 85:
				value = Client.getUserOptions().getOverAllocationOptions();
				break;
			case 116:
				sbx.loadFlagged(70368744177664L, false);
				value = sbx.getSecurity();
				break;
			default:
				value = null;  //get on the next pass...
				break;			
			}
		}
	};

}
