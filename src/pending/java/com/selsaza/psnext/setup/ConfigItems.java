package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.framework.ConfigItemDataProvider;
import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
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
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletJobNamedItemList;
import com.selsaza.psnext.util.Util;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class ConfigItems
{
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("setup.ConfigItems");
	private static Log log = Log.getLoggerFor(ConfigItems.class);

	public static final BitSet allTags;
	public static final BitSet linkedTagSet;
	public static final BitSet fieldTagSet;
	public static final BitSet allTagSet;
	static
	{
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
	
		fieldTagSet = new BitSet();
		fieldTagSet.set(41);
		fieldTagSet.set(42);
		fieldTagSet.set(43);
		fieldTagSet.set(44);
	
		allTagSet = new BitSet(149);
		allTagSet.set(0, 149);
	}

	public Sandbox sandbox = Util.getSandbox();
	private ViewPreferences viewPreferences = Client.getInstance().getViewPreferences();

	private NamedItemList reportItems = new NamedItemList()
	{
		@Override
		public int insertSorted(NamedItem item, Boolean forOverwrite, CFGLoadInfo info)
		{
			NamedItem old = getByName(item.getName());
			if (old != null)
			{
				// An existing item of the same name counts as coming from a different sandbox only
				// when the import's sandbox holds it; with no load info it is always treated as
				// the same sandbox and replaced.
				boolean fromDifferentSandbox = info != null && info.sandbox.containsItem(old);
				if (forOverwrite || !fromDifferentSandbox)
				{
					// On replacement, the new report keeps the old internal id, so references to
					// the old report still resolve to the new one.
					if (old instanceof InternalIdProvider && item instanceof MutableInternalIdProvider)
					{
						((MutableInternalIdProvider)item).setInternalId( ((InternalIdProvider)old).getInternalId() );
					}
					if (fromDifferentSandbox && old instanceof SerializableReferenceProvider)
					{
						// The replaced item still belongs to the other sandbox, so a reference to
						// it is recorded before it is removed.
						info.sandbox.addReference((SerializableReferenceProvider)old);
					}
					((CannedReportObject)item).setDBstate(3);
					removeItem(old);
				}
				else
				{
					// A name clash with an item from another sandbox is kept only under import
					// choice 2, and then under a unique name; any other choice rejects the item
					// with -1. The load info cannot be null here, because a null info always takes
					// the replace branch.
					if (info.importOptions.getChoice(1001) != 2) return -1;
					// A renamed copy must not share the internal id of the item it collides with,
					// so it gets a fresh one.
					if (item instanceof MutableInternalIdProvider) ((MutableInternalIdProvider)item).setInternalId( Client.newInternalId() );
					// Only a renamable item can be kept beside the clash; any other item is
					// rejected.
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
			// Localizable names are registered before insertion so their strings can be looked up
			// under this list.
			if (item instanceof LocalizableNamedItem) NamedItemCollection.Utilities.registerLocalizableString(this, (LocalizableNamedItem) item);
			return insertSorted(item);
		}
		@Override
		public String toString() { return CannedReportPanel.helpName; }
	};

	private NamedItemList matrixLookupItems = new NamedItemList() 
		{
			@Override
			public int insertSorted(NamedItem item, Boolean forOverwrite, CFGLoadInfo info)
			{
				MatrixLookup old = (MatrixLookup) getByName(item.getName());
				
				if (old != null) // if another table with the same name was already loaded
				{
					// A table whose definition does not match the one already loaded is always
					// rejected with a notice, even when overwriting is forced.
					if (!old.matchesDefinition( (MatrixLookup) item))
					{	//they're incompatible
						MessageDialog.showNotice(ConfigItems.messages, "IncompitableTableDef",new Object[] { item });
						return -1;
					}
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
						// The same duplicate rule as for reports applies: import choice 2 keeps a
						// renamed copy with a new id, and any other choice rejects it.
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

	private NamedItemList styleSheetItems = new NamedItemList()
	{
		@Override
		public int insertSorted(NamedItem item, Boolean forOverwrite, CFGLoadInfo info)
		{
			StyleSheet styleSheet = (StyleSheet) item;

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
					// Unlike the other lists, the renamed style sheet is not given an id here,
					// because every style sheet is reassigned one just below.
					if (info.importOptions.getChoice(1001) != 2) return -1;
					if (!(item instanceof MutableNamedItem)) return -1;
					((MutableNamedItem)item).setName( NamedItemCollection.Utilities.makeUniqueName(this, item.getName()) );	// change name so that we add new style sheet
				}
			}
			// Every incoming style sheet gets a new internal id. The old id is kept as the key in
			// loadedItems, so references saved under the old id can be mapped to the loaded sheet.
			long oldIntId = styleSheet.getInternalId();
			styleSheet.setInternalId( Client.newInternalId() );

			NamedItemCollection.Utilities.registerLocalizableString(this, styleSheet);
			ConfigItems.this.loadedItems.addItem(Long.valueOf(oldIntId), styleSheet);
			return insertSorted(styleSheet);
		}

		@Override
		public String toString() { return StyleSheetPanel.title; }
	};

	private ServletJobNamedItemList servletJobs = new ServletJobNamedItemList();

	private ConfigItemsTree tree;
	private String message = "";
	private boolean modified = false;
	private String description = "";
	private boolean hasWarnings = false;
	private Map<Long,String> names = null;
	private FieldSetList fieldSets = null;
	private Map cache = null;
	private String[] extraStrings = null;
	private Map extraMapTwo = null;

	public HashMap extraData = new HashMap();
	
	public boolean changed = false;

	public CfgLoadedMap loadedItems = new CfgLoadedMap();
	public CfgLoadedList itemsToSave = new CfgLoadedList();
	
	public ConfigImportDialog.ConfigImportOptions importOptions;
	
	public boolean isLoaded()
	{
		// Reports the modified flag; nothing shown here ever sets it, so it stays false unless
		// other code in this class changes it.
		return modified;
	}

	public Map<Long,String> getNames()
	{
		return names;
	}

	public static boolean isBhEnabled()
	{
		return StaticContainer.getInstance().bhEnabled;
	}
	
	/** Bits 1..63 of the value as a BitSet (bit 0 is ignored). **/
	public static BitSet toBitSet(long val)
	{
		BitSet bitset = new BitSet(64);
		// Starts at 1, so bit 0 of the value is never copied. Since the mask is tested with "> 0",
		// bit 63 would give a negative result and is skipped too; for example 0b1011 gives bits
		// {1, 3}.
		for (int i = 1; i < 64; i++)
			if ( (val & (((long)1L)<<i)) > 0 ) bitset.set(i);
		return bitset;
	}
	

	public ConfigItems()
	{
		this(new BitSet());
	}

	public ConfigItems(int mode)
	{
		// Tag infos are set up before any tree is built, because the tree is built from them.
		initTagInfos();
		tree = new ConfigItemsTree(new BitSet());
		// Only view mode 1 is honoured; any other mode value falls back to mode 0.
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

	public ConfigItems(String filePath, BitSet allowedTags)
	{
		initTagInfos();
		ArrayList items = loadFile(filePath);
		// If reading fails, loading returns null and the tree is left null, so later calls that
		// use the tree cannot rely on it being set.
		if (items == null) return;
		tree = new ConfigItemsTree(allowedTags, this);
		tree.loadItems(items);
	}

	public ConfigItems(InputStream input, BitSet allowedTags)
	{
		initTagInfos();
                ArrayList items = readConfig(input);
		// The stream is closed here whether reading succeeded or not, and a close failure is only
		// reported. The caller must not reuse the stream.
		try{ input.close(); } catch(IOException e){ErrorProcessing.reportWithContext(e, "CFG file close error");}
		if (items == null) return;
                tree = new ConfigItemsTree(allowedTags, this);
		tree.loadItems(items);
	}

	public ConfigItems(String filePath)
	{
            this(filePath, new BitSet());
	}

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
		// Only checked items are gathered; each one is assumed to be a MasterReport.
		Collection selection = tree.collectChecked(new HashSet());
		HashSet linkedItems = new HashSet();
		for (Iterator itr=selection.iterator(); itr.hasNext(); )
		{
			((MasterReport)itr.next()).collectProjects(sandbox, (Collection)linkedItems);
		}
		if (!linkedItems.isEmpty())
		{
			// Removes linked projects that are already selected, and stops early once none are
			// left to check.
			for (Iterator itr=selection.iterator(); itr.hasNext(); )
			{
				linkedItems.remove( itr.next() );
				if (linkedItems.isEmpty()) break;
			}
		}
		if (!linkedItems.isEmpty())
		{
			StringBuffer projectNames = new StringBuffer(messages.getString("The_following_linked_reports"));
			for (Iterator itr=linkedItems.iterator(); itr.hasNext(); )
			{
				projectNames.append(itr.next().toString());
				if (itr.hasNext()) projectNames.append("\n ");
			}
			switch( MessageDialog.showAlertConfirm(projectNames.toString()) )
			{
				// Choice 0 adds the missing linked items to the selection, choice 2 cancels the
				// operation, and any other choice continues without them.
				case 0: tree.checkItems(linkedItems); break;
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
		ExtIterator i1, i2;
		ArrayList<ConfigItemDataProvider> items = new ArrayList<ConfigItemDataProvider>();

		// ObjectTag entries act as section headers. The order in which items are added sets the
		// grouping order of the resulting tree, so each header must come before its items.
		items.add(new ConfigItemDataProvider( new ObjectTag(47) ));

		addCollectionItems(items, sandbox.getFilters());
		addCollectionItems(items, Client.getInstance().getViewPreferences().getCorporateSets());
		addCollectionItems(items, sandbox.getSorts());
		addCollectionItems(items, sandbox.getGroupings());

		items.add(new ConfigItemDataProvider( new ObjectTag(24) ));

        if (Client.getFeatures().enableViewDefinitions())
        {        
            addCollectionItems(items, sandbox.getViewDefinitions());
        }
		addCollectionItems(items, sandbox.getViews());

		items.add(new ConfigItemDataProvider( new ObjectTag(33) ));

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

		// A failure while loading template forms is only reported, so the rest of the export still
		// goes ahead without those forms.
		try
		{
			TemplateSetup.TemplateEditInfoList templates = new TemplateSetup.TemplateEditInfoList();
			templates.loadAll(sandbox, false);
			for (TemplateSetup.TemplateEditInfo element : (Iterable<TemplateSetup.TemplateEditInfo>) templates)
			{
				for (Iterator iterator = element.getFormsIterator2(); iterator.hasNext();)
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

		// The setup lists are added in the order 0, 2, 1, 3, and this order is kept in the tree.
		addCollectionItems(items, sandbox.getSetupList(0));
		addCollectionItems(items, sandbox.getSetupList(2));
		addCollectionItems(items, sandbox.getSetupList(1));
		addCollectionItems(items, sandbox.getSetupList(3));

		items.add(new ConfigItemDataProvider( new ObjectTag(85) ));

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
			// If loading permission roles fails, the stack trace is printed and the export
			// continues without the roles.
			e.printStackTrace();
		}

		items.add(new ConfigItemDataProvider( new ObjectTag(74) ));

		addCollectionItems(items, sandbox.getUsers());

		CorporatePrefsPanel.collectProviders(items, Client.getInstance().getViewPreferences());
		
		addCollectionItems(items, sandbox.getUserGroups());

		items.add(new ConfigItemDataProvider( new ObjectTag(27) ));

        // The report manager is loaded first, so that its categories and reports are up to date.
        sandbox.getReportManager().load(sandbox);
        Object[] cats = sandbox.getReportManager().getCategories();

		for (int idx = 0; idx < cats.length; ++idx)
		{
			MasterReport.ReportCategory cat = (MasterReport.ReportCategory)cats[idx];
			// Only categories that the current permissions give access to are exported.
			if (sandbox.getPermissions().hasAccess(0, Workspace.toKey(cat) ))
			{
				items.add(new ConfigItemDataProvider(cat));
			}
		} 
		
		java.util.List mrs = new ArrayList(sandbox.getReportManager().getReports());
		// Reports are sorted by name, so they are exported in a stable order.
		Collections.sort(mrs, Util.nameComparator);
		for (Iterator itr = mrs.iterator(); itr.hasNext(); )
		{
			MasterReport report = (MasterReport)itr.next();
			items.add(new ConfigItemDataProvider(report));
		}

		items.add(new ConfigItemDataProvider( new ObjectTag(73) ));

		items.add(new ConfigItemDataProvider( new ObjectTag(116) ));

                
                NamedItemList allReps = new NamedItemList();
                java.util.ArrayList arr = com.selsaza.psnext.reports.CannedReportObject.loadAllConfigs(sandbox);
                // The sort uses the natural ordering of the loaded configs.
                java.util.Collections.sort(arr);
                allReps.addAll(arr);
                addCollectionItems(items, allReps);

		addCollectionItems(items, sandbox.getServletJobs());
		addCollectionItems(items, sandbox.getScheduledReports());

		items.add(new ConfigItemDataProvider( new ObjectTag(34) ));

		items.add(new ConfigItemDataProvider( new ObjectTag(22) ));

		addCollectionItems(items, sandbox.getWorkspaces());
		addCollectionItems(items, sandbox.getScreens());
		addCollectionItems(items, sandbox.getLayouts());
		addCollectionItems(items, sandbox.getDashboards());

		for (Iterator itr=Client.tabIterator(); itr.hasNext(); )
		{
			i1 = sandbox.getTabItems(((Client.Tab)itr.next()).id);

			// The iterator is reset before it is walked, because the sandbox may return one that
			// has already been advanced.
			i1.reset();
			while (i1.hasNext())
			{
				items.add(new ConfigItemDataProvider(i1.next()));
			}
		}

		// Portlets are refreshed before they are collected, so the list is current.
		sandbox.refreshPortlets();
		addCollectionItems(items, sandbox.getPortlets());

                // The list always holds at least the header tags, so in practice it is never null.
                if (items.size() > 0)
			return items;
		return null;
	}

	/** Adds the items of the collection, flattening nested NamedItemLists two levels deep. **/
	private static void addCollectionItems(ArrayList<ConfigItemDataProvider> list, NamedItemCollection col)
	{
		Object namedItem;
		Object p;
		for (Iterator itr=col.iterator(); itr.hasNext(); )
		{
			namedItem = itr.next();
			// Nested lists are opened up to two levels. Deeper lists, and second-level entries
			// that are not NamedItems, are dropped. Only a top-level entry that is not a list is
			// added as it is.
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

}
