package com.selsaza.psnext.framework;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.Util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Interface that must be expressed by an object that is contained in a folder
 * hierarchy. Each object has a specific place in the tree hierarchy, given by
 * a '/' separated folder path.
 */
public interface FolderProvider extends Comparable {
	/**
	 * Return the folder that the object is located in.
	 * 
	 * @return null if the object is in the root directory, or a string
	 *         expressing its folder location below the root
	 */
	String getPath();

	/** @return the folder path, "" for none. */
	default String getFolderPath() {
		String path = getPath();
		return path != null ? path : "";
	}

	/**
	 * Utility class used to insert an object into a folder hierarchy.
	 */
	public static class Builder {
		/**
		 * Insert FolderProvider objects in the module provided in the top node
		 * (which is assumed to be empty).
		 * 
		 * @param a
		 *            list of FolderProviders
		 * @param top
		 *            top node of tree
		 */
		public static void buildTree(List a, DefaultMutableTreeNode top) {
			// Folders are TreeMaps keyed by name and leaves map a provider to itself. The hash
			// table caches each full path to its folder map, so that objects sharing a path parse
			// it only once.
			Iterator itr = a.iterator();
			Map inserted = new TreeMap(pathComparator);
			Map hash = new HashMap();
			// A null path is turned into "", so the empty path is bound to the root map and root
			// items skip parsing.
			hash.put("", inserted);
			while (itr.hasNext()) {
				FolderProvider fnp = (FolderProvider) itr.next();
				insertProvider(fnp, inserted, hash, false);
			}

			addNodes(top, inserted);
		}

		/**
		 * Instantiate a top node and build the folder tree according to the the
		 * FolderProvider list.
		 * 
		 * @param a
		 *            of FolderProviders
		 * @return top node of tree
		 */
		public static MutableTreeNode createTree(List a) {
			DefaultMutableTreeNode top = new DefaultMutableTreeNode();
			buildTree(a, top);
			return top;
		}

		private static void addNodes(DefaultMutableTreeNode top, Map a) {
			// folders are added first, the leaf items after them
			LinkedList b = new LinkedList();
			Iterator entries = a.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry m = (Map.Entry) entries.next();
				// Only folder entries hold a Map value. Leaves hold the provider, which becomes
				// the node's user object.
				boolean isFolder = m.getValue() instanceof Map;
				DefaultMutableTreeNode node;
				if (isFolder) {
					node = new TreeNodeWithIcon(m.getKey());
					// Recursion fills a folder node before it is attached. The depth matches the
					// number of path segments.
					addNodes(node, (Map) m.getValue());
					top.add(node);
				} else {
					b.add(new DefaultMutableTreeNode(m.getValue()));
				}
			}
			// Leaves gathered in b are added after the loop, so every folder of a level comes
			// before its leaves. Within each group the pathComparator order is kept.
			Iterator listTop = b.iterator();
			while (listTop.hasNext()) {
				DefaultMutableTreeNode fp = (DefaultMutableTreeNode) listTop.next();
				top.add(fp);
			}
		}

		static class TreeNodeWithIcon extends DefaultMutableTreeNode implements IconProvider {
			public static final Icon closedFolderIcon = ImageUtil.loadIcon("closedfolder.png");

			public TreeNodeWithIcon(Object userObject) {
				super(userObject);
			}

			@Override
			public Icon getIcon() {
				return closedFolderIcon;
			}
		}

		/**
		 * Insert a FolderProvider object into the tree hierarchy - it is the
		 * lowest level method that can be used if you want to handle your own
		 * tree hierarchy. The inserted map stores the items added and provides
		 * a structure that is easy to build a tree out of.
		 * 
		 * @param fnp
		 *            the object to be inserted
		 * @param inserted
		 *            the map where to insert the items
		 * @param hash
		 *            table mapping a folder directly to its representation
		 * @param dryInsertion
		 *            do not insert the item if this is set to true (folders are
		 *            added though)
		 */
		public static void insertProvider(FolderProvider fnp, Map inserted, Map hash, boolean dryInsertion) {
			String fullPath = fnp.getPath();
			if (fullPath == null)
				fullPath = "";

			// parse directions in the folder name
			Map current = (Map) hash.get(fullPath);
			// On a cache miss the path is split on '/' and any missing folders are created. For
			// "a/b" the segments are "a" then "b". A doubled or trailing separator gives an empty
			// folder name.
			if (current == null) {
				int pos = 0;
				int newPos = -1;
				current = inserted; // root
				final char separator = '/';
				do {
					newPos = fullPath.indexOf(separator, pos);
					String folder;
					if (newPos == -1)
						folder = fullPath.substring(pos);
					else {
						folder = fullPath.substring(pos, newPos);
						// This steps past the separator, so the next segment starts after it.
						// newPos stays -1 only for the last segment, which ends the loop.
						newPos++;
					}

					Map nextMap = (Map) current.get(folder);
					if (nextMap == null) {
						// need to insert a folder
						nextMap = new TreeMap(pathComparator);
						current.put(folder, nextMap);
					}
					current = nextMap;
					pos = newPos;
				} while (newPos != -1);
				// Every path that has been parsed is cached, including paths seen only in a dry
				// insertion.
				hash.put(fullPath, current);
			}
			// The provider is its own key, so a second provider that compares equal under
			// pathComparator replaces the first.
			if (!dryInsertion)
				current.put(fnp, fnp);
		}

		/**
		 * Special comparator that discriminates between Strings and other
		 * Comparables - the latter always go first
		 */
		public final static Comparator pathComparator = new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				try {
					// Folder names are Strings and providers are Comparable. A provider placed
					// against a name sorts first, and a name placed against a provider sorts after
					// it.
					if (!(arg0 instanceof String)) {
						if (arg0 instanceof Comparable) {
							if (!(arg1 instanceof Comparable) || arg1 instanceof String) {
								return -1;
							}
							return ((Comparable) arg0).compareTo(arg1);
						}
						if (arg1 instanceof Comparable) {
							return 1;
						}
					} else if (arg1 instanceof Comparable && !(arg1 instanceof String)) {
						return 1;
					}
				} catch (Exception e) {
					// fall back to the default comparison
				}
				// Two Strings, or a comparison whose compareTo threw, fall back to
				// Util.stringComparator.
				return Util.stringComparator.compare(arg0, arg1);
			}

		};
	}
}
