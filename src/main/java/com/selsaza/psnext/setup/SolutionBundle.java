package com.selsaza.psnext.setup;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.ConfigItemDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.util.CheckBoxList;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableNamedItem;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.UnresolvableMode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ListModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class SolutionBundle extends Object
	implements ItemReferencer, Externalizable, NamedItem, LocalizableNamedItem, LocalizableProvider, MemoryManagedFieldDataProvider, FieldDataProviderProvider
	{
	public static final long serialVersionUID = 1L;
	private BaseSolution solution;
	private HashSet<BaseSolution> solutions;
	private Sandbox sandbox;
	private HashSet<PatchedCollection> patchedCollections;

	/**
	 * Constructs an empty SolutionBundle.
	 */
	public SolutionBundle()
		{
		}

	/**
	 * Constructs a SolutionBundle.
	 * @param name The solution name.
	 * @param description The solution description.
	 * @param sandbox The sandbox
	 */
	public SolutionBundle (String name, String description, Sandbox sandbox)
		{
		solution = new BaseSolution(name, description, sandbox);
		solution.localizedName.setValue(name);
		this.sandbox = sandbox;
		}
	
	/**
	 * Constructs a SolutionBundle as a copy of another one.
	 * @param bundle The solution bundle to copy.
	 */
	public SolutionBundle (SolutionBundle bundle)
		{
		solution = new BaseSolution(bundle.solution);
		// The referenced solutions are shared between the two bundles; only the set holding them
		// is new.
		solutions = new HashSet<BaseSolution>();
		if (bundle.solutions != null)
			solutions.addAll(bundle.solutions);
		sandbox = bundle.sandbox;
		}

	/**
	 * Constructs a SolutionBundle combining the items and solutions of other bundles.
	 * @param name The solution name.
	 * @param description The solution description.
	 * @param sandbox The sandbox
	 * @param solutions The bundles to combine
	 */
	public SolutionBundle (String name, String description, Sandbox sandbox, SolutionBundle[] solutions)
		{
		this.solution = new BaseSolution(name, description, sandbox);
		// solutions is always null at this point in a new object, so a fresh set is always
		// created.
		if (this.solutions == null)
			this.solutions = new HashSet<BaseSolution>();

		for (SolutionBundle solution : solutions)
			{
			// Items of every combined bundle are merged into this base solution; getItemSet
			// creates the base solution if it is still null.
			getItemSet().addAll(solution.getItemSet());
			if (solution.solutions != null)
				for (BaseSolution subsolution : solution.solutions)
					this.solutions.add(subsolution);
			}
		this.sandbox = sandbox;
		// The localized name is set after merging, as in the three-argument constructor.
		this.solution.localizedName.setValue(name);
		}

	public static SolutionBundle copyBundle(SolutionBundle from)
		{
		if (from == null)
			return null;

		SolutionBundle copy = new SolutionBundle();
		// Unlike the copy constructor, this uses BaseSolution.copyOf for the base solution; in
		// both, the referenced solutions are shared, not copied.
		copy.solution = BaseSolution.copyOf(from.solution);
		copy.solutions = new HashSet<BaseSolution>();
		if (from.solutions != null)
			copy.solutions.addAll(from.solutions);
		copy.sandbox = from.sandbox;
		return copy;
		}

	public static SolutionBundle cloneBundle(SolutionBundle from)
		{
		if (from == null)
			return null;

		return new SolutionBundle(from);
		}

	/**
	 * Updates the selected and enabled states of the tree nodes and of the bundle list
	 * from the references of the given bundle.
	 *
	 * @param sbundle The bundle whose references are shown
	 * @param tree The tree of configuration items
	 * @param bundleList The list of solution bundles
	 * @param _new The enabled state applied to entries that can be changed
	 */
	public static void applySelection(SolutionBundle sbundle, ConfigItemsTree tree, CheckBoxList bundleList, boolean _new)
		{
		if (tree != null)
			{
			TreeModel model = tree.getModel();
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
			Enumeration en = root.preorderEnumeration();

			while (en.hasMoreElements())
				{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)(en.nextElement());
				ConfigItemsTree.NodeData data = (ConfigItemsTree.NodeData)node.getUserObject();
				// Every node is reset first so no state from an earlier bundle survives this pass.
				data.setSelected(false);
				data.setHasSelectedChild(false);
				data.setChanged(false);

				if (node.isLeaf() && sbundle != null)
					{
					Object referenced = data.getItem();

					if (referenced instanceof SolutionBundle)
						{
						// The bundle itself is neither selected nor enabled
						if (referenced == sbundle)
							{
							data.setSelected(false);
							data.setEnabled(false);
							continue;
							}

						data.setEnabled(_new);
						if (sbundle.referencesItem(referenced))
							data.setSelected(true);
						}
					else
						{
						boolean found = false;
						if (sbundle.referencesItem(referenced))
							{
							data.setSelected(true);
		
							if (referenced instanceof SerializableReferenceProvider)
								{
								SerializableReferenceProvider prov = (SerializableReferenceProvider)referenced;

								// Items with recorded changes are flagged and the node is
								// repainted through the tree model.
								if (sbundle.hasProvider(prov))
									{
									data.setChanged(true);
									TreeModel ptm = tree.getModel();
									if (ptm instanceof DefaultTreeModel)
										((DefaultTreeModel) ptm).nodeChanged(node);
									}
								}

							data.setEnabled(_new);
							found = true;
							}
						// An item not referenced directly may still come from an included
						// solution; such items are shown selected but are locked.
						if (!found && sbundle.solutions != null && !sbundle.solutions.isEmpty())
							{
							for (BaseSolution sol : sbundle.solutions)
								{
								// Items of an included solution are selected and cannot be changed
								if (sol.referencesItem(referenced))
									{
									data.setEnabled(false);
									data.setSelected(true);
									found = true;
									break;
									}
								}
							}
						if (!found)
							data.setEnabled(_new);
						}

					// If a leaf node is selected, flag all its parent folders
					if (data.isSelected())
						{
						DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)node.getParent();
						while (parentnode != null)
							{
							ConfigItemsTree.NodeData parentdata = (ConfigItemsTree.NodeData)parentnode.getUserObject();
							parentdata.setHasSelectedChild(true);
							if (data.isChanged())
								{
								parentdata.setChanged(true);
								TreeModel ptm = tree.getModel();
								if (ptm instanceof DefaultTreeModel)
									((DefaultTreeModel) ptm).nodeChanged(parentnode);
								}
							parentnode = (DefaultMutableTreeNode)parentnode.getParent();
							}
						}
					}
				else
					{
					// Folders and other non-leaf nodes are enabled only when a bundle is shown.
					if (sbundle != null)
						data.setEnabled(_new);
					else
						data.setEnabled(false);
					}
				}

			// Reached only when tree is not null; sbundle must then not be null when _new is true,
			// or hasPatchedCollections throws NullPointerException.
			if (_new && !sbundle.hasPatchedCollections())
				tree.refreshSelections();
			}


	   if (bundleList != null)
		   {
		   ListModel model = bundleList.getModel();

			// One selected state and one enabled state per list entry, indexed the same as the
			// list model.
			boolean[] states = new boolean[model.getSize()];
			boolean[] enables = new boolean[model.getSize()];

			for (int i = 0; i < model.getSize(); i++)
				{
				// Select the current bundle items
				if (sbundle != null && sbundle.solutions != null)
					{
					if (model.getElementAt(i) != null && sbundle.referencesItem(model.getElementAt(i)))
						states[i] = true;
					else
						states[i] = false;

					// Check for circular dependencies
					if (((SolutionBundle)model.getElementAt(i)).referencesItem(sbundle))
						enables[i] = false;
					else
						enables[i] = _new;
					}

				else
					{
					// No selected items
					states[i] = false;

					// Enable all
					enables[i] = _new;
					}
				}
			bundleList.setSelectedStates(states);
			bundleList.setEnabledStates(enables);
			}
		} 

	/**
	 * Returns the base solution.
	 * @return The base solution.
	 */
	public BaseSolution getSolution()
		{
		return solution;
		}

	/**
	 * Returns the set of solutions referenced in this bundle.
	 * @return The referenced solutions, without the bundle's own solution.
	 */
	public HashSet<BaseSolution> getSolutions()
		{
		// Strip out self reference
		if (solutions != null && solutions.contains(solution))
			solutions.remove(solution);
		return solutions;
		}
		
	/**
	 * Sets solution name.
	 * @param name The solution name.
	 */
	public void setName (String name)
		{
		solution.setName(name);
		}

	/**
	 * Gets solution name.
	 * @return The solution name.
	 */
	@Override
	public String getName ()
		{
		return solution.getName();
		}

	/**
	 * Sets solution description.
	 * @param description The solution description.
	 */
	public void setDescription (String description)
		{
		solution.setCode(description);
		}

	/**
	 * Returns the solution description.
	 * @return The solution description.
	 */
	public String getDescription ()
		{
		return solution.getCode();
		}

	/**
	 * Sets the solution version major number.
	 * @param majorVersion The solution version major number.
	 */
	public void setMajorVersion (int majorVersion)
		{ 
		solution.setMajor(majorVersion);
		}

	/**
	 * Returns the solution version major number.
	 * @return the solution version major number.
	 */
	public int getMajorVersion()
		{
		return solution.getMajor();
		}

	/**
	 * Sets the solution version minor number.
	 * @param minorVersion The solution version minor number.
	 */
	public void setMinorVersion (int minorVersion)
		{ 
		solution.setMinor(minorVersion);
		}

	/**
	 * Returns the solution version minor number.
	 * @return the solution version minor number.
	 */
	public int getMinorVersion()
		{
		return solution.getMinor();
		}

	/**
	 * Sets the solution revision number.
	 * @param _revision the revision
	 */
	public void setRevision(int _revision)
		{
		solution.setCachedMajor(_revision);
		}
		
	/**
	 * Returns the solution revision number.
	 * @return the revision
	 */
	public int getRevision()
		{
		return solution.getEffectiveMajor();
		}

	/**
	 * Sets the solution build number.
	 * @param _buildnumber the build number
	 */
	public void setBuildNumber(int _buildnumber)
		{
		solution.setCachedMinor(_buildnumber);
		}
		
	/**
	 * Returns the solution build number.
	 * @return the build number
	 */
	public int getBuildNumber()
		{
		return solution.getEffectiveMinor();
		}

	/**
	 * Returns the version as a string.
	 * @return the version string
	 */
	public String getLabel()
		{
		return solution.getVersionString();
		}
			
	/**
	 * Sets the solution active status.
	 * @param active The solution is active
	 */
	public void setActive (boolean active)
		{
		solution.setModifiable(active);
		}

	/**
	 * Returns the solution active status.
	 * @return The active status
	 */
	public boolean isActive()
		{
		return solution.isModifiable();
		}

	/**
	 * Sets the locked status for the solution.
	 * @param locked The locked status
	 */
	public void setLocked (boolean locked)
		{
		solution.setExportable(locked);
		}

	/** Determines whether a given item is referenced by the solution.
	 * @param obj The item.
	 * @return TRUE if the item is referenced by the solution.
	 */
	@Override
	public boolean referencesItem(Object obj)
		{
		boolean founditem = false;
		// A bundle or base solution other than this bundle's own is looked up among the referenced
		// solutions; passing this bundle or its own solution falls through to the base solution's
		// own item check, as do all other objects.
		if (obj instanceof SolutionBundle && (((SolutionBundle) obj).solution != solution) && solutions != null)
			founditem = solutions.contains(((SolutionBundle)obj).getSolution());
		else if (obj instanceof BaseSolution && (BaseSolution)obj != solution && solutions != null)
			founditem = solutions.contains(obj);
		else
			founditem = solution.referencesItem(obj);
		return founditem;
		}

	/** Determines whether a given item is in the items list of the bundle.
	 * @param obj The item.
	 * @return TRUE if the item is in the items list of the current bundle.
	 */
	public boolean containsItem(Object obj)
		{
		if (solution!=null)
			return solution.containsEquivalent(obj);
		else
			return false;
		}

	/**
	 * Adds the given item to the solution.
	 *
	 * @param obj The item.
	 * @return TRUE if operation succeeded.
	 */
	public boolean addReference (Object obj)
		{
		boolean innerbundle = false;
		if (solutions == null)
			solutions = new HashSet<BaseSolution>();

		if (obj instanceof SolutionBundle)
			{
			SolutionBundle bundle = (SolutionBundle)obj;

			// A bundle is never added as a reference to itself; its nested solutions are copied in
			// as well, except this bundle's own solution, so the referenced set is kept flat.
			if (bundle.solution != solution)
				{
				solutions.add(bundle.solution);
				if (bundle.solutions != null)
					for (BaseSolution subsolution : bundle.solutions)
						if (solution != subsolution)
							solutions.add(subsolution);
				innerbundle = true;
				}
			}
		else if (obj instanceof BaseSolution)
			{
			// Returns false if the solution was already referenced, because HashSet.add reports
			// only new entries.
			if ((BaseSolution)obj != solution)
				innerbundle = solutions.add((BaseSolution)obj);
			}
		else
			innerbundle = solution.addReference(obj);
		return innerbundle;
		}
	
	/**
	 * Updates the solution item list by removing the given item.
	 *
	 * @param obj The item.
	 * @return TRUE if operation succeeded.
	 */
	public boolean removeReference (Object obj)
		{
		if (obj instanceof SolutionBundle)
			{
			if (solutions == null)
				return false;
			// Only the bundle's own solution is removed; nested solutions that were copied in by
			// addReference stay referenced.
			return solutions.remove(((SolutionBundle) obj).solution);
			}
		else
			return solution.removeReference(obj);
		}

	public boolean hasReference (Object obj)
		{
		if (obj == null)
			return false;

		if (obj instanceof SolutionBundle)
			{
			if (solutions == null)
				return false;
			return solutions.contains(((SolutionBundle) obj).solution);
			}
		return solution.isReferenced(obj);
		}


	/**
	 * @return whether the base solution has role items
	 */
	public boolean isDirty()
		{
		return solution.hasRoleItems();
		}

	/**
	 * Uninstalls the solution unless another loaded bundle references it, and removes
	 * it from the loaded bundles.
	 *
	 * @param sandbox The sandbox.
	 * @param option Uninstall option.
	 * @param version The version to uninstall.
	 * @return The resulting version, or the given version if another bundle references this one.
	 * @throws Throwable If something goes wrong in the database.
	 */
	public long uninstall (Sandbox sandbox, SolutionSetup.UninstallOptions option, long version)
			throws Throwable {

		// Skip if still referenced by another loaded bundle
		for (SolutionBundle bundle : (Iterable<SolutionBundle>) sandbox.getSolutionBundles())
			{
			if (bundle != this && bundle.referencesItem(this))
				return version;
			}
		long newversion = solution.uninstall(sandbox, option, version);

		// The loaded bundle found by this bundle's name is removed, which may be a different
		// instance if two bundles share a name.
		sandbox.getSolutionBundles().remove(sandbox.getSolutionBundle(getName()));

		return newversion;
		}
		
	/**
	 * Prunes the items shared with the target set from the solution.
	 *
	 * @param sandbox The sandbox.
	 * @param target The target item set.
	 * @return TRUE if operation succeeded.
	 */
	public boolean loadItems (Sandbox sandbox, SolutionItemSet target)
		{
		return solution.pruneSharedItems(sandbox, target);
		}

	/**
	 * Processes the given items of the solution with the load information.
	 *
	 * @param ldinfo The load information.
	 * @param toload The items to load.
	 * @return The result of the base solution.
	 */
	public long importConfig (CFGLoadInfo ldinfo, SolutionItemSet toload)
		throws Throwable
		{
		return solution.uninstallItems(ldinfo, toload);
		}


	/**
	 * Returns whether the base solution is enabled.
	 *
	 * @return Whether it is enabled.
	 */
	public boolean isPublished()
		{
		return solution.isEnabled();
		}

	/**
	 * Returns the string form of the base solution.
	 *
	 * @return The string
	 */
	@Override
	public String toString()
		{
		return solution.toString();
		}

	/**
	 * Sets a digest of the creator id to identify the originator
	 *
	 * @param _id The name of the creator
	 */
	public void setCreator(String _id)
		{
		solution.encodeDigest(_id);
		}


	/**
	 * Returns true if the creator id matches the digest of the originator
	 *
	 * @param creator The name of the creator to be tested
	 * @return whether the ids match
	 */
	public boolean isCreatedBy(String creator)
		{
		return solution.verifyDigest(creator);
		}

      ////////////////////////////////////////////
      //
      // Externalizable methods
      //
      ////////////////////////////////////////////

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
		{
		// Stream format version; readExternal reads the patched collections only when this is
		// above 0, so raise it when fields are appended and keep the older branches readable.
		output.writeInt(1);
		output.writeObject(solution);

		// Save serializable references of the referenced solutions
		HashSet<BaseSolution> strippedsolutions = new HashSet<BaseSolution>();
		if (solutions != null)
			{
			Iterator<BaseSolution> it = solutions.iterator();
			
			while (it != null && it.hasNext())
				{
				BaseSolution sol = it.next();
				// Only the serializable reference of each referenced solution is written, not the
				// full solution; resolve or resolveTypes must be called after reading to turn
				// these back into live solutions.
				strippedsolutions.add((BaseSolution)sol.getSerializableReference());
				}
			}
		// An empty set is written when there are no referenced solutions, so a read-back bundle
		// has a non-null, possibly empty, solutions set even if it started with null.
		output.writeObject(strippedsolutions);
		// Written as is, so null round-trips as null and hasPatchedCollections stays false after
		// reading.
		output.writeObject(patchedCollections);
		}

	@Override
	public void readExternal(ObjectInput input)
		throws IOException, ClassNotFoundException
		{
		int version = input.readInt();

		solution = (BaseSolution)input.readObject();
		solutions = (HashSet<BaseSolution>)input.readObject();
		// Stream version 0 held only the solution and the referenced solutions, so
		// patchedCollections is read only when the version is above 0; writeExternal writes 1.
		if (version > 0)
			patchedCollections = (HashSet<PatchedCollection>)input.readObject();
		else
			patchedCollections = null;
		}

	/**
	 * Called to replace temporary internal ids with their actual values.
	 *
	 * @param newsandbox The sandbox
	 * @param oldconfigitems The old configuration items
	 * @param oldfields The old fields
	 */
	public void remap(Sandbox newsandbox, Map oldconfigitems, HashMap oldfields)
		{
		solution.remapInternalIds(newsandbox, oldconfigitems, oldfields);
		}

	public void resolve(Sandbox newSandbox)
		{
		// The base solution is attached before the referenced solutions and patches are resolved
		// against the same sandbox.
		solution.attach(newSandbox);

		if (solutions!=null)
			{
			HashSet<BaseSolution> newsolutions = new HashSet<BaseSolution>();
			for (BaseSolution sol : solutions)
				{
				// A solution that cannot be resolved comes back null and is left out, so the
				// referenced set can shrink after resolving.
				BaseSolution tmpsol = (BaseSolution)sol.resolve(newSandbox);

				// Don't add unresolvable solutions
				if (tmpsol != null)
					newsolutions.add(tmpsol);
				}
			solutions = newsolutions;
			}

		// If the base solution of a patch is missing, drop the patch if requested
		ArrayList<PatchedCollection> patchstoremove = new ArrayList<PatchedCollection>();

		if (patchedCollections != null)
			{
			for (PatchedCollection patch : patchedCollections)
				{
				patch.resolve(newSandbox);

				// A patch whose base solution did not resolve is dropped only in DROP mode; in any
				// other mode it is kept with a null solution, and getSolutionName then returns an
				// empty string.
				if (patch.solution == null && newSandbox.getUnresolvableMode() == UnresolvableMode.DROP)
					patchstoremove.add(patch);
				}
			}

		// Remove the dropped patches from the main Set
		for (PatchedCollection patchtoremove  : patchstoremove)
			{
			patchedCollections.remove(patchtoremove);
			}
		}

	/**
	 * Resolves the references for the given item types
	 * @param newSandbox The sandbox
	 * @param types list of item types to be resolved
	 */
	public void resolveTypes(Sandbox newSandbox, HashSet<Class> types)
		{
		solution.attachForTypes(newSandbox, types);

		// The referenced solutions and patches are resolved only when BaseSolution is among the
		// requested types; other types touch only the base solution.
		if (solutions!=null && types.contains(BaseSolution.class))
			{
			HashSet<BaseSolution> newsolutions = new HashSet();
			for (BaseSolution sol : solutions)
				{
				BaseSolution newsol = (BaseSolution)sol.resolve(newSandbox);

				// Don't add unresolvable solutions
				if (newsol != null)
					newsolutions.add(newsol);
				}
			solutions = newsolutions;
			}

		// If the base solution of a patch is missing, drop the patch if requested
		ArrayList<PatchedCollection> patchstoremove = new ArrayList<PatchedCollection>();

		if (patchedCollections != null && types.contains(BaseSolution.class))
			{
			for (PatchedCollection patch : patchedCollections)
				{
				patch.resolve(newSandbox);

				if (patch.solution == null && newSandbox.getUnresolvableMode() == UnresolvableMode.DROP)
					patchstoremove.add(patch);
				}
			}

		// Remove the dropped patches from the main Set
		for (PatchedCollection patchtoremove  : patchstoremove)
			{
			patchedCollections.remove(patchtoremove);
			}
		}

	/**
	 * Returns true if any item in the collection matches one of the types in the list
	 * @param types The list of item types
	 * @param expand Whether to also check the referenced solutions
	 * @return whether a matching item was found
	 */
	public boolean containsType(HashSet<Class> types, boolean expand)
		{
		if (solution.containsTypes(types))
			return true;

		if (expand && solutions != null)
			{
			for (BaseSolution subsol : solutions)
				{
				if (subsol.containsTypes(types))
					return true;
				}
			}

		return false;
		}
		
	/**
	 * Returns the localizable name of the solution.
	 *
	 * @return The localizable name.
	 */
	@Override
	public LocalizableString getLocalizableString()
		{
		return solution.localizedName;
		}

	/**
	 * Retrieves the localizable items within this node.
	 *
	 * @param parent The parent item.
	 * @param parentId The id of the parent for translations.
	 * @param prefix The first part of the key.
	 * @param list The list to which to add the items.
	 */
	@Override
	public void getLocalizableItems(Object parent, long parentId, String prefix, List<LocalizableItem> list)
		{
		list.add(new LocalizableItem(this, parentId, prefix+".Name", getLocalizableString()));
		}
	
	/////////////////////////////
	//
	// Provider implementation
	//
	/////////////////////////////
	
	public int getItemCount()
		{
		return solution.getRevision();
		}
	
	public void reset()
		{
		solution.incrementRevision();
		}

	public void compact()
		{
		solution.resetRevision();
		}
	
	/**
	 * Records the time stamp for a list.
	 * @param _ts The time stamp
	 */
	public void setTimestamp(long _ts)
		{
		solution.setFlags(_ts);
		}
	
	/**
	 * Returns the time stamp for a list.
	 * @return the time stamp
	 */
	public long getTimestamp()
		{
		return solution.getFlags();
		}

	/**
	 * Sets whether the solution has been modified
	 * @param modified The modified state
	 */
	public void setTemporary(boolean modified)
		{
		solution.setModified(modified);
		}

	/**
	 * @return whether the solution has been modified
	 */
	public boolean isTemporary()
		{
		return solution.isModified();
		}

	public boolean isDeleted()
		{
		return solution.hasPendingChanges();
		}

	////////////////////////////////////////
	//
	// SerializableReferenceProvider features
	//
	////////////////////////////////////////

	public void addProvider(SerializableReferenceProvider modr)
		{
		solution.recordChange(modr);
		}

	public void resolveReferences(Class bycontainers, HashMap<SerializableReferenceProvider, Boolean> collector)
		{
		solution.saveChanges(bycontainers, collector);
		}

	public void prepareForClass(Class cls)
		{
		solution.flushChanges(cls);
		}

	public void resetState()
		{
		solution.deleteChangedItems();
		}

	public void clearClass (Class clearbyclass)
		{
		solution.discardChanges(clearbyclass);
		}

	public boolean hasProvider(SerializableReferenceProvider modr)
		{
		return solution.isChangedItem(modr);
		}
	
	public void flush()
		{
		solution.loadChangedItems();
		}

	@Override
	public long getInternalId()
		{
		return solution.getInternalId();
		}

	/**
	 * Sets the version of the solution.
	 * @param version The version
	 */
	public void setVersion(Version version)
		{
		solution.setVersion(version);
		}

	/**
	 * Returns list of calculated field definitions in this solution.
	 *
	 * @return List of expression field definitions.
	 */
	public List<ExpressionField> getExpressionFields()
		{
		return solution.getExpressionFields();
		}

	/**
	 * Sets list of calculated fields for this solution.
	 *
	 * @param fields List of expression field definitions.
	 */
	public void setExpressionFields(List<ExpressionField> fields)
		{
		solution.setExpressionFields(fields);
		}

	/**
	 * Returns the expression fields collected by the solution.
	 *
	 * @return List of expression field definitions.
	 */
	public List<ExpressionField> getDerivedFields()
		{
		return solution.collectExpressionFields();
		}

	/**
	 * Returns the configuration items in the solution.
	 *
	 * @return Configuration items.
	 */
	public ArrayList<ConfigItemDataProvider> getDataProviders()
		{
		return solution.getConfigItemData();
		}

	/////////////////////////////////////////
	//
	// FieldData metadictionary features
	//
	/////////////////////////////////////////
	
	@Override
	public int getFieldDataProviderId()
		{
		// Provider id that the field classes below pass as their first constructor argument.
		return 32;
		}
	
	@Override
	public UserDataBlock getUserDataBlock()
		{
		return null;
		}

	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox)
		{
		return ((Sandbox)sandbox).getFieldListProvider();
		}

	@Override
	public ExtIterator getSummaryIterator()
		{
		return null;
		}

	@Override
	public boolean isUndoable()
		{
		return false;
		}

	@Override
	public FieldDataProvider getFieldDataProvider()
		{
		return this;
		}
	
	@Override
	public FieldDataProviderProvider getFDPHolder(Sandbox sandbox)
		{
		return this;
		}
	
	public static BaseSolution getBaseSolution(SolutionBundle bundle)
		{
		return bundle.solution;
		}
	
	/**
	 * @return whether the bundle holds permission roles, which are loaded with the role setup
	 */
	public boolean usesPermRoles()
		{
		return solution.hasRoleItems();
		}

	/**
	 * Returns the set of items for the solution.
	 * @return The set of items.
	 */
	public SolutionItemSet getItemSet()
		{
		// Creates an empty base solution when none exists, so the no-argument constructor can be
		// followed by item access.
		if (solution == null)
			solution = new BaseSolution();
		return solution.getMembers();
		}
		
	public String getCategory()
		{
		return solution.getNote();
		}
		
	public void setFolder(String foldername)
		{
		solution.setNote(foldername);
		}

	/** Whether the bundle is a patch of collections (see hasPatchedCollections). */
	public boolean isCollectionPatch()
		{
		return hasPatchedCollections();
		}

	/**
	 * @return whether the bundle has patched collections
	 */
	public boolean hasPatchedCollections()
		{
		// True whenever the set exists, even if it is empty; clearPatchedCollections sets it back
		// to null.
		if (patchedCollections == null)
			return false;
		return true;
		}

	/**
	 * @param bundle The bundle to test
	 * @return whether the calling definition has the specified bundle as a patch component
	 */
	public boolean patchesBundle(SolutionBundle bundle)
		{
		if (patchedCollections == null)
			return false;

		for (PatchedCollection pcoll : patchedCollections)
			if (pcoll.matchesBundle(bundle))
				return true;

		return false;
		}

	/**
	 * Empties the set of patched collections, if any
	 */
	public void clearPatchedCollections()
		{
		patchedCollections = null;
		}

	/**
	 * Adds a collection to the calling definition, with the location of the
	 * patch within the super-definition
	 *
	 * @param bundle The collection bundle to add
	 * @param startidx The starting index
	 * @param endidx The ending index
	 */
	public void addPatchedCollection(SolutionBundle bundle, int startidx, int endidx)
		{
		if (patchedCollections == null)
			patchedCollections = new HashSet<PatchedCollection>();

		// Only the bundle's base solution is kept, so later matches go by that instance.
		patchedCollections.add(new PatchedCollection(bundle.solution, startidx, endidx));
		}

	/**
	 * Returns the start index of the first collection matching the bundle, or -1 if not found
	 *
	 * @param bundle The collection bundle whose start index is required
	 * @return the start index of the patch bundle
	 */
	public int getPatchStart(SolutionBundle bundle)
		{
		if (patchedCollections == null)
			return -1;

		// Iteration order of the HashSet is not fixed, so with several matching patches the
		// "first" one is arbitrary.
		for (PatchedCollection pcoll : patchedCollections)
			if (pcoll.matchesBundle(bundle))
				return pcoll.startIndex;

		return -1;
		}

	/**
	 * Returns the end index of the first collection matching the bundle, or -1 if not found
	 *
	 * @param bundle the patch bundle whose end index is required
	 * @return the end index of the patch bundle
	 */
	public int getPatchEnd(SolutionBundle bundle)
		{
		if (patchedCollections == null)
			return -1;

		for (PatchedCollection pcoll : patchedCollections)
			if (pcoll.matchesBundle(bundle))
				return pcoll.endIndex;

		return -1;
		}

	/**
	 * @return the patched collections
	 */
	public HashSet<PatchedCollection> getPatchedCollections()
		{
		return patchedCollections;
		}

	/////////////////////////////////////////
	//
	// Inner classes
	//
	/////////////////////////////////////////

	/**
	 * Accepts the bundles that reference the given object
	 */
	public static class ContainsObjectCriteria implements Criteria
		{
		public Object object;

		public ContainsObjectCriteria(Object obj)
			{
			// A data provider is replaced by its configuration item, since bundles reference the
			// item, not the provider.
			if (obj instanceof ConfigItemDataProvider)
				object = ((ConfigItemDataProvider)obj).getConfigItem();
			else
				object = obj;
			}

		@Override
		public boolean accepts(Object obj)
			{
			if (obj instanceof SolutionBundle)
				return ((SolutionBundle)obj).referencesItem(object);
			else
				return false;
			}

		@Override
		public Object clone()
			{
			// The criteria is returned itself rather than copied.
			return this;
			}
		}


	/*
	 * The base solution of a patch bundle with its index range
	 */
	public static class PatchedCollection implements Externalizable
		{
		public static final long serialVersionUID = 1L;
		public BaseSolution solution;
		public int startIndex;
		public int endIndex;
		
		public PatchedCollection()
			{
			}
		
		public PatchedCollection(BaseSolution _sol, int start, int end)
			{
			solution = _sol;
			startIndex = start;
			endIndex = end;
			}
		
		public boolean matchesBundle(SolutionBundle compareto)
			{
			// Matches by identity of the base solution, not by name or equality.
			if (SolutionBundle.getBaseSolution(compareto) == solution)
				return true;
			return false;
			}

		public String getSolutionName()
			{
			if (solution == null)
				return "";

			return solution.getName();
			}

		public int getStartIndex()
			{
			return startIndex;
			}

		public int getEndIndex()
			{
			return endIndex;
			}

		@Override
		public void writeExternal(ObjectOutput output) throws IOException
			{
			output.writeInt(0);
			// A patch left unresolved outside DROP mode is written with a null solution.
			output.writeObject(solution == null ? null : (BaseSolution)solution.getSerializableReference());
			output.writeInt(startIndex);
			output.writeInt(endIndex);
			}
		
		@Override
		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
			{
			int version = input.readInt();
			
			solution = (BaseSolution)input.readObject();
			startIndex = input.readInt();
			endIndex = input.readInt();
			}
		
		public void resolve(Sandbox newSandbox)
			{
			if (solution != null)
				{
				solution = (BaseSolution)solution.resolve(newSandbox);
				}
			}
		}
	
	public static class NameField extends DefaultField 
		{
		public NameField()
			{
			}

		public NameField (Sandbox sandbox)
			{
         // Constructor arguments are (provider id 32, field index 0, 1, ...); the 32 matches
         // getFieldDataProviderId, and the index is 0 here, 1 for major, 2 for minor, 3 for build
         // and 4 for last-modified-by.
         super(32, 0, 1,
					ConfigItemDataProvider.resourceBundle, "Name", (XMLFieldItem) null,
					new FieldStringData(sandbox), FieldDataOperator.getParentOperator(), (FieldFormat) null);
			}

      @Override
      public FieldData fetchData (FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
         {
         if (fdp instanceof SolutionBundle)
            {
            SolutionBundle bundle = (SolutionBundle) fdp;
            BaseSolution sol = SolutionBundle.getBaseSolution(bundle);
            return new FieldStringData(sandbox, sol.getName());
            }
         else
            {
            return new FieldStringData(sandbox, "");
            }
         }
		}
	
	public static class BuildField extends DefaultField 
		{
		public BuildField()
			{
			}
		
		public BuildField (Sandbox sandbox)
			{
	        super(32, 3, 1,
					ConfigItemDataProvider.resourceBundle, "Build", (XMLFieldItem) null,
					new FieldIntegerData(sandbox), FieldDataOperator.getParentOperator(), (FieldFormat) null);
			}

      @Override
      public FieldData fetchData (FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
         {
         if (fdp instanceof SolutionBundle)
            {
            SolutionBundle bundle = (SolutionBundle) fdp;
            BaseSolution sol = SolutionBundle.getBaseSolution(bundle);
            return new FieldIntegerData(sandbox, sol.getRevision());
            }
         else
            {
            return new FieldIntegerData(sandbox);
            }
         }
		}
	
	public static class MinorVersionField extends DefaultField 
		{
		public MinorVersionField()
			{
			}
		
		public MinorVersionField (Sandbox sandbox)
			{
	        super(32, 2, 1,
					ConfigItemDataProvider.resourceBundle, "MinVersion", (XMLFieldItem) null,
					new FieldIntegerData(sandbox), FieldDataOperator.getParentOperator(), (FieldFormat) null);
			}

      @Override
      public FieldData fetchData (FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
         {
         if (fdp instanceof SolutionBundle)
            {
            SolutionBundle bundle = (SolutionBundle) fdp;
            BaseSolution sol = SolutionBundle.getBaseSolution(bundle);
            return new FieldIntegerData(sandbox, sol.getMinor());
            }
         else
            {
            return new FieldIntegerData(sandbox);
            }
         }
		}
	
	public static class MajorVersionField extends DefaultField 
		{
		public MajorVersionField()
			{
			}
		
		public MajorVersionField (Sandbox sandbox)
			{
	        super(32, 1, 1,
					ConfigItemDataProvider.resourceBundle, "MajVersion", (XMLFieldItem) null,
					new FieldIntegerData(sandbox), FieldDataOperator.getParentOperator(), (FieldFormat) null);
			}

      @Override
      public FieldData fetchData (FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
         {
         if (fdp instanceof SolutionBundle)
            {
            SolutionBundle bundle = (SolutionBundle) fdp;
            BaseSolution sol = SolutionBundle.getBaseSolution(bundle);
            return new FieldIntegerData(sandbox, sol.getMajor());
            }
         else
            {
            return new FieldIntegerData(sandbox);
            }
         }
		}
	
	public static class LastModifiedByField extends DefaultField 
		{
		public LastModifiedByField()
			{
			}
		
		public LastModifiedByField (Sandbox sandbox)
			{
	        super(32, 4, 1,
					ConfigItemDataProvider.resourceBundle, "LastModBy", (XMLFieldItem) null,
					new FieldStringData(sandbox), FieldDataOperator.getParentOperator(), (FieldFormat) null);
			}

      @Override
      public FieldData fetchData (FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
         {
         if (fdp instanceof SolutionBundle)
            {
            SolutionBundle bundle = (SolutionBundle) fdp;
            BaseSolution sol = SolutionBundle.getBaseSolution(bundle);
            // The last-modified-by value is read from the solution code, the same value
            // getDescription returns.
            return new FieldStringData(sandbox, sol.getCode());
            }
         else
            {
            // Non-bundle providers get an empty string value.
            return new FieldStringData(sandbox, "");
            }
         }

		}
	
	}
