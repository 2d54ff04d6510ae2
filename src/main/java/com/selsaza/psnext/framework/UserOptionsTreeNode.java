/*
 * Backs one node of a Swing options tree, where a type code picks the node's icon and the editor
 * panel it shows. Nodes built from a PreferenceList take an option type, and by default get one
 * named child per preference item. The first onSelect creates a dialog plugin, attaches it to the
 * master dialog and caches it. Later calls reuse that plugin, and onActivate, onDeactivate and
 * onOK forward to it. The master dialog recorded by onSelect is also what getHelpID passes to the
 * preference list.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Help;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class UserOptionsTreeNode extends DefaultMutableTreeNode {

	public static final long serialVersionUID = 7539818777983018927L;

	public static ResourceBundle res = ExtResourceBundle.forBaseName("framework.UserOptionsTreeNode");

	// ********
	// node types
	static public final int TYPE_COMPONENT = 0;
	static public final int TYPE_CATEGORY = 1;
	static public final int TYPE_OPTION = 2;
	static public final int TYPE_OPTION_ACTIVE = 3;	
	static public final int TYPE_NAMED = 4;
	
	/**
	 * One of the TYPE_ constants, set by every constructor; it decides the getIcon branch and the
	 * plugin kind in onSelect.
	 */
	public int mType = -1;
	public UserOptionItem mOptionItem = null;
	/**
	 * Values of zero or below count as unset, so getTabIdFromTree then looks to the ancestors.
	 */
	public long tabId;
	public String mLabel;

	public PreferenceList mPrefList = null;
	public int mViewId = -1;
	private boolean mGlobalOptionsNode = false;

	/**
	 * Null until the first onSelect that builds one; until then onOK and onActivate do nothing and
	 * onDeactivate returns true.
	 */
	private UserOptionsDialogPlugin mDialogPlugin = null;
    /**
     * Not serialized; set on every onSelect and read by getHelpID and the active-item branch.
     */
    private transient UserOptionsMasterDialog masterParent = null;


	public boolean isGlobalOptionsNode()
	{
		return mGlobalOptionsNode;
	}
	
	
	public void setGlobalOptionsNode( boolean flag )
	{
		mGlobalOptionsNode = flag;
	}
	
	public UserOptionsTreeNode( int type, String label, UserOptionItem optionItem, int viewId, long tabId  )
	{
		mType = type;
		mOptionItem = optionItem;
		mLabel = label;
		mViewId = viewId;
		this.tabId = tabId;
	}

	
	/**
	 * Leaves mOptionItem null, so onSelect returns null for such a node of component, category or
	 * named type.
	 */
	public UserOptionsTreeNode( int type, String label,  long tabId  )
	{
		mType = type;
		mLabel = label;
		mViewId = -1;
		this.tabId = tabId;
	}
	
	public UserOptionsTreeNode( String label, PreferenceList prefList, int viewId, long tabId, boolean createItemNodes )
	{
		// The list's runtime class picks the type: an ActiveItemPreferenceList gives
		// TYPE_OPTION_ACTIVE, any other list gives TYPE_OPTION.
		mType = prefList instanceof ActiveItemPreferenceList? 
				TYPE_OPTION_ACTIVE : TYPE_OPTION;
		mPrefList = prefList;
		mViewId = viewId;
		mLabel = label;
		this.tabId = tabId;

		// Runs after the fields are set, because createItemNodes iterates mPrefList and checks
		// viewId against mViewId.
		if ( createItemNodes )
			createItemNodes( viewId, tabId );
	}

	public UserOptionsTreeNode( String label, PreferenceList prefList, int viewId, long tabId )
	{
		this( label, prefList, viewId, tabId, true );
	}

	public UserOptionsTreeNode( PreferenceList prefList, int viewId, long tabId )
	{
		this(prefList, viewId, tabId, true );
	}
	
	public UserOptionsTreeNode( PreferenceList prefList, int viewId, long tabId, boolean createItemNodes )
	{
		this(prefList.getName(), prefList, viewId, tabId, createItemNodes );
	}

	private void createItemNodes( int viewId, long tabId )
	{
		Verify.check( viewId == mViewId );
		
		for( Iterator i = mPrefList.iterator(); i.hasNext(); )
		{
			PreferenceItem item = (PreferenceItem) i.next();
			// Adds one TYPE_NAMED child per item, in iterator order, labelled with the item's name
			// and holding the item as its option item.
			add( new UserOptionsTreeNode(TYPE_NAMED, item.getName(), item, viewId, tabId) );
		}
	}
	
	public void recreateItemNodes( int viewId, long tabId )
	{
		// Clearing first keeps a second call from duplicating the children.
		removeAllChildren();
		createItemNodes( viewId, tabId );
	}

	
	
	@Override
	public String toString()
	{
		String value = mLabel;
		
		return value;
	}

	// returns the first positive tab id found on this node or its ancestors
	public long getTabIdFromTree(){
		// Walks from this node up through parents; for example, a child with tabId 0 under a
		// parent with tabId 5 yields 5.
		TreeNode node = this;
		while (node != null) {
			if (node instanceof UserOptionsTreeNode)
				if (((UserOptionsTreeNode)node).tabId > 0)
					return ((UserOptionsTreeNode)node).tabId;
			node = node.getParent();
		}
		return 0;
	}

	
	public PreferenceList getPrefList()
	{
		if ( ! isOptionNode() && ! isOptionActiveNode() )
			return null;
		
		return mPrefList;
	}
	


	public ActiveItemPreferenceList getActiveItemPrefList()
	{
		if ( isOptionActiveNode() )
			return (ActiveItemPreferenceList) mPrefList;
		
		return null;
	}
	
	public boolean isComponentNode()
	{
		return mType == TYPE_COMPONENT; 	
	}

	public boolean isCategoryNode()
	{
		return mType == TYPE_CATEGORY; 
	}
	
	public boolean isOptionNode()
	{
		return mType == TYPE_OPTION; 
	}

	public boolean isOptionActiveNode()
	{
		return mType == TYPE_OPTION_ACTIVE; 
	}
	
	public boolean isNamedNode()
	{
		return mType == TYPE_NAMED; 
	}
	

	
	public void onOK()
	{
		if (mDialogPlugin != null)
			mDialogPlugin.reset();
	}


	public void onActivate()
	{
		if (mDialogPlugin != null)
			mDialogPlugin.onOptionChanged(mOptionItem);
	}
	
	
	
	public boolean onDeactivate()
	{
		boolean ok = true;
		
		if (mDialogPlugin != null)
			ok = mDialogPlugin.isAvailable();

		return ok;
	}
	
    public Component onSelect(Sandbox model, UserOptionsMasterDialog parent, UserOptionsTreeNode node)
    { 
    	this.masterParent = parent;
    	
		// Each branch creates the plugin only once, then passes it the option item of the node
		// argument, which need not be this node.
		switch( mType )
		{
	    	case TYPE_COMPONENT:
	    	case TYPE_CATEGORY:
			case TYPE_NAMED:
			{
				if ( mDialogPlugin == null )
				{
					// a node without an option item has no plugin to show
					if ( mOptionItem == null )
						return null;

					mDialogPlugin = mOptionItem.getDialogPlugin();
					mDialogPlugin.attachDialog(parent);
				}

				mDialogPlugin.onOptionChanged(node.getOptionItem());
				return mDialogPlugin.asComponent();
			}
	    		
	    	case TYPE_OPTION:
	   		{
	   			if ( mDialogPlugin == null )
				{
					// Plain option nodes get a list plugin with no sibling model.
					mDialogPlugin = new UserOptionsActiveItemListPlugin(model, this, null);
					mDialogPlugin.attachDialog(parent);
				}

				mDialogPlugin.onOptionChanged(node.getOptionItem());
				return mDialogPlugin.asComponent();
	    	}
	   		
	 		case TYPE_OPTION_ACTIVE:
	 		{
	    		if ( mDialogPlugin == null )
    			{
					mDialogPlugin = new UserOptionsActiveItemListPlugin(model, this,
							masterParent.createSiblingModel(node.getActiveItemPrefList()));
					mDialogPlugin.attachDialog(parent);
    			}

    			mDialogPlugin.onOptionChanged(node.getOptionItem());

	    		return mDialogPlugin.asComponent();
	 		}
			    		
			default:
				break;
		}
		
		return null;
    }		
	
	
	public String getHelpID()
	{
		// The preference list takes precedence over the plugin, and Help.DEFAULT_HELP_ID is the
		// fallback when the node has neither.
		if ( mPrefList != null )
		{
		    return mPrefList.getEditorTitle(masterParent, this);
		}
		else if (mDialogPlugin != null)
		{
		    return mDialogPlugin.getHelpKey(this);
		}
	       
		return Help.DEFAULT_HELP_ID;
	}


	
	public UserOptionItem getOptionItem() {
		return mOptionItem;
	}


	public UserOptionsDialogPlugin getDialogPlugin() {
		return mDialogPlugin;
	}


	// ********************************************************
	// icons
	
	public static Icon componentNodeIcon;
	public static Icon categoryNodeIcon;
	public static Icon optionNodeIcon;
	public static Icon namedLockedNodeIcon;
	public static Icon namedNodeIcon;

	public Icon getIcon()
	{
		Icon icon = null;
		
		// All five icons load together on the first call, so a null componentNodeIcon stands for
		// all of them.
		if (componentNodeIcon == null)
		{
			componentNodeIcon = ImageUtil.loadIcon("componenttab.png");
			categoryNodeIcon = ImageUtil.loadIcon("category.png");
			optionNodeIcon = ImageUtil.loadIcon("objects.png");
			namedLockedNodeIcon = ImageUtil.loadIcon("objectlocked.png");
			namedNodeIcon = ImageUtil.loadIcon("object.png");
		}
		
		if (isComponentNode())
			icon = componentNodeIcon;
		else if (isOptionNode() || isOptionActiveNode())
			icon = optionNodeIcon;
		else if (isCategoryNode())
			icon = categoryNodeIcon;
		else if (isNamedNode())
		{
			// Named nodes whose item is absent or visible get the plain icon, and the rest get the
			// locked icon.
			if (mOptionItem == null || mOptionItem.isVisible())
				icon = namedNodeIcon;
			else
				icon = namedLockedNodeIcon;
		}
		
		return icon;
	}

}
