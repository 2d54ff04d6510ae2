/*
 * Holds the fixed catalogue of built-in icon file names, grouped under localized captions, and
 * matches a given icon against it. The static block fills iconGroups once when the class loads,
 * and allIconNames walks every group in order as one flat sequence of names. findBuiltInIcon loads
 * each name through ImageUtil, adds the icons smaller than 20 pixels to a combo box model, and
 * picks the icon that matches by file name or by identical pixels. findIconInModel runs the same
 * two tests against icons already in a model.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.images.ImageUtil;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Model for all built-in icons, grouped into categories
 */
public class BuiltInIconsModel {
	/**
	 * Declared before the static block because static initializers run in textual order, and the
	 * block reads its group captions from this bundle.
	 */
	public static final ResourceBundle bundle = ExtResourceBundle
			.forBaseName("util.BuiltInIconsModel");
	/**
	 * Group order, and the order of names within each array, set the order in which icons are
	 * added to a model. A name listed in two groups, such as projicon1.png, is yielded once per
	 * group.
	 */
	public static final Vector<IconGroup> iconGroups = new Vector<IconGroup>();
	static {
		// Each group pairs a caption looked up in the bundle under a fixed key with the file names
		// passed on to ImageUtil.loadIcon.
		iconGroups
				.add(new IconGroup(bundle.getString("bulletIcons"),
						new String[] { "status0-2.png", "status1-2.png",
								"status2-2.png", "status3-2.png",
								"status0-3.png", "status1-3.png",
								"status2-3.png", "status3-3.png",
								"status0-4.png", "status1-4.png",
								"status2-4.png", "status3-4.png",
								"status4-4.png" }));
		iconGroups
				.add(new IconGroup(bundle.getString("statusIcons"),
						new String[] { "x_black.png", "x_blue.png",
								"x_green.png", "x_red.png", "x_yellow.png",
								"flag_black.png", "flag_blue.png",
								"flag_green.png", "flag_red.png",
								"flag_yellow.png", "check_black.png",
								"check_blue.png", "approve.png", "check_red.png",
								"blacknot.png", "prohibited_blue.png",
								"prohibited_green.png", "prohibited_yellow.png",
								"rednot.png" }));
		iconGroups
				.add(new IconGroup(bundle.getString("expressionIcons"),
						new String[] { "trafficlight_green.png",
								"trafficlight_yellow.png", "trafficlight_red.png",
								"trafficlight.png", "weather_sunny.png",
								"weather_partially_cloudy.png",
								"weather_cloudy.png", "weather_rainy.png",
								"face_happy.png", "face_neutral.png",
								"face_sad.png", "face_angry.png" }));
		iconGroups
				.add(new IconGroup(bundle.getString("miniBulletIcons"),
						new String[] { "greenlight.png", "yellowlight.png",
								"redlight.png", "status0-2.gif", "status1-2.gif",
								"status2-2.gif", "status0-3.gif", "status1-3.gif",
								"status2-3.gif", "status3-3.gif", "status0-4.gif",
								"status1-4.gif", "status2-4.gif", "status3-4.gif",
								"status4-4.gif", "excepttime.gif",
								"worktime.gif", "defaulttime.gif",
								"nonworktime.gif", "approve.gif", "approvedark.gif",
								"blackcheck.gif", "blacknot.gif", "greencheck.gif",
								"rednot.gif" }));
		iconGroups
				.add(new IconGroup(bundle.getString("arrowIcons"), new String[] {
						"actualicon.gif", "nextpage.gif", "previouspage.gif",
						"moveup.gif", "movedown.gif", "arrowup.gif",
						"arrowdown.gif" }));
		iconGroups.add(new IconGroup(bundle.getString("componentIcons"),
				new String[] { "miniresutil.png", "minicostutil.png",
						"projicon1.png", "approvalscomponent.png",
						"upcomingtasks.png", "docfolder.png",
						"collaborationcomponent.png", "reportscomponent.png",
						"userscomponent.png", "reportmaint.png" }));
		// These names carry a flags/ prefix, but the lookups keep only the part of a caller's name
		// after its last slash, such as us.png.
		iconGroups.add(new IconGroup(bundle.getString("flagIcons"), new String[] {
				"flags/ar.png", "flags/au.png", "flags/be.png", "flags/br.png",
				"flags/ca.png", "flags/ch.png", "flags/cn.png", "flags/de.png",
				"flags/es.png", "flags/eu.png", "flags/fr.png", "flags/gb.png",
				"flags/hk.png", "flags/id.png", "flags/il.png", "flags/in.png",
				"flags/it.png", "flags/jp.png", "flags/kr.png", "flags/mx.png",
				"flags/nl.png", "flags/no.png", "flags/pl.png", "flags/ru.png",
				"flags/sa.png", "flags/se.png", "flags/sg.png", "flags/tr.png",
				"flags/tw.png", "flags/us.png", "flags/za.png", "flags/_un.png" }));
		iconGroups.add(new IconGroup(bundle.getString("artIcons"), new String[] {
				"component.gif", "waiting.png", "deskcalendar.gif", "stop.gif",
				"domain.gif", "domainnew2.gif", "domaintestconnect2.gif",
				"exit.gif", "delete.gif", "favorites.gif", "globe.gif",
				"help.gif", "license.gif" }));
		iconGroups.add(new IconGroup(bundle.getString("clipArtIcons"),
				new String[] { "email.gif", "copy.gif", "properties.gif",
						"newproject.gif", "nonproject.gif", "overdue.gif",
						"paperclip.gif", "cut.gif", "pushpin.gif",
						"report.gif", "reportmaint.gif", "savefile.gif",
						"search.gif", "totalsicon.gif", "violations.gif",
						"writable.gif", "aclcorp.gif", "aclres.gif",
						"aclress.gif", "acluser.gif", "aclusers.gif",
						"aclorguser.gif", "orgicon.gif", "orgtreechild.gif",
						"gantt.gif", "assignmentmini.gif",
						"managedtaskmini.gif", "submittasks.gif",
						"submittimesheet.gif", "projecticon.gif", "projicon1.png",
						"wpicon1.png", "resdistr.gif", "reslevel.gif",
						"reslist.gif", "miniasgn.gif", "ptaskicon.gif",
						"taskicon.gif", "tasklink.gif", "tracktaskicon.gif",
						"districon.png", "applymap.png", "applyactuals.png",
						"applyremaining.png", "selsaza.gif" }));
	};

	/**
	 * return an iterator over all icon names
	 * 
	 * @return iterator with all icons names
	 */
	private static Iterator<String> allIconNames() {
		// currentGroup and index mark the next name to return; a fresh iterator starts with
		// currentGroup null, before the first group.
		Iterator<String> allItems = new Iterator<String>() {
			public Iterator<IconGroup> groupIterator = iconGroups.iterator();
			public IconGroup currentGroup = null;
			public int index = 0;

			public boolean hasNext() {
				boolean found = false;
				// The iterator moves to a new group only when there is none yet or the current one
				// is used up, and it skips groups with empty arrays. Example: with groups of 2, 0
				// and 3 names, after the second name it lands on index 0 of the third group.
				if (currentGroup == null || index >= currentGroup.items.length) {
					boolean done = false;
					while (!done) {
						boolean hasNext = groupIterator.hasNext();
						if (hasNext) {
							currentGroup = groupIterator.next();
							index = 0;
							if (index < currentGroup.items.length)
								found = true;
						}
						// The loop stops once a non-empty group is found or the groups run out, so
						// hasNext is false only when no later group holds a name.
						done = found || !hasNext;
					}
				} else
					found = true;
				return found;
			}

			public String next() throws NoSuchElementException {
				String result;
				boolean found = false;
				// next repeats the same advance, so it works without a prior hasNext call, and it
				// throws NoSuchElementException with a localized message once every name is used.
				if (currentGroup == null || index >= currentGroup.items.length) {
					boolean done = false;
					while (!done) {
						boolean hasNext = groupIterator.hasNext();
						if (hasNext) {
							currentGroup = groupIterator.next();
							index = 0;
							if (index < currentGroup.items.length)
								found = true;
						}
						done = found || !hasNext;
					}
					if (found)
						result = currentGroup.items[index++];
					else
						throw new NoSuchElementException(
								bundle.getString("No_icon_found"));
				} else
					result = currentGroup.items[index++];

				return result;
			}

			public void remove() {
			}
		};
		return allItems;
	}

	/**
	 * Adds all small built-in icons to the given iconModel and looks up the
	 * built-in icon matching the given icon, by file name or pixel comparison.
	 * 
	 * @param icon
	 *            icon to lookup in iconModel
	 * @param iconName
	 *            name of icon to lookup in iconModel
	 * @param iconModel
	 *            system icons model
	 * @return {@link ImageIcon} found in model for <code>icon</code>
	 */
	public static Object findBuiltInIcon(DefaultComboBoxModel iconModel, Icon icon,
			String iconName) {
		ImageIcon iconToFind = null;
		ImageIcon factoryIcon = null;
		ImageIcon modelIcon;
		String iconFileName = null;
		int[] pixels;
		int[] factoryPixels = null;

		// An ImageIcon with no iconName is matched by its description, or by pixels when it has
		// none. A given iconName takes precedence over the icon. In any other case both keys stay
		// null and the loop only fills the model.
		if (icon instanceof ImageIcon && iconName == null) {
			iconToFind = (ImageIcon) icon;
			iconFileName = iconToFind.getDescription();
			// Keeps the lowercased text after the last slash; lastIndexOf gives -1 when there is
			// no slash, so +1 keeps the whole string. Example: "img/Flags/US.png" gives "us.png".
			if (iconFileName != null)
				iconFileName = iconFileName.substring(iconFileName
						.lastIndexOf("/") + 1).toLowerCase();
			else {
				int w, h;
				w = iconToFind.getIconWidth();
				h = iconToFind.getIconHeight();
				Image image = iconToFind.getImage();
				pixels = new int[w * h];
				// Grabs w by h pixels row by row with scan size w, so pixel (x, y) sits at y*w +
				// x; a 16 by 16 icon gives 256 ints.
				PixelGrabber grabber = new PixelGrabber(image, 0, 0, w, h, pixels, 0,
						w);
				try {
					grabber.grabPixels();
					// Set only after a successful grab, so an interrupted grab leaves
					// factoryPixels null and skips the pixel test.
					factoryPixels = pixels;
				} catch (InterruptedException e) {
				}
			}
		} else if (iconName != null)
			iconFileName = iconName.substring(iconName.lastIndexOf("/") + 1)
					.toLowerCase();
		for (Iterator iconNames = allIconNames(); iconNames.hasNext();) {
			modelIcon = ImageUtil.loadIcon((String) iconNames.next());
			// avoid big images
			if (modelIcon.getIconHeight() >= 20 || modelIcon.getIconWidth() >= 20)
				continue;
			// The icon is added before any matching, so the model gets every icon under 20 by 20
			// pixels (16 by 16 is kept, 32 by 16 is skipped). Each call appends, so a second call
			// on the same model lists the icons twice.
			iconModel.addElement(modelIcon);
			// The name test is a suffix test on the loaded icon's description, and a later match
			// replaces an earlier one. The continue keeps the pixel test from running once a name
			// is known.
			if (iconFileName != null) {
				if (modelIcon.getDescription().endsWith(iconFileName))
					factoryIcon = modelIcon;
				continue;
			}
			// Pixel comparison runs only while nothing has matched, so the first identical icon
			// wins. It also requires equal width and height, which keeps both arrays the same
			// length.
			if (factoryPixels != null && factoryIcon == null
					&& iconToFind.getIconHeight() == modelIcon.getIconHeight()
					&& iconToFind.getIconWidth() == modelIcon.getIconWidth()) {
				int w, h;
				w = iconToFind.getIconWidth();
				h = iconToFind.getIconHeight();
				Image image = modelIcon.getImage();
				pixels = new int[w * h];
				PixelGrabber grabber = new PixelGrabber(image, 0, 0, w, h, pixels, 0,
						w);
				try {
					grabber.grabPixels();
					int i;
					// Advances i while the pixels agree. With 256 equal ints, i reaches 256 and
					// this icon is picked; a difference at index 40 stops i at 40.
					for (i = 0; i < factoryPixels.length && factoryPixels[i] == pixels[i]; i++)
						;
					if (i == factoryPixels.length)
						factoryIcon = modelIcon;
				} catch (InterruptedException e) {
				}
			}
		}
		// Returns null when the icon is not an ImageIcon and no iconName was given, or when nothing
		// matched.
		return factoryIcon;
	}

	/**
	 * 
	 * find Icon in given model
	 * 
	 * @param iconModel
	 *            system icons model
	 * @param icon
	 *            icon to look up
	 * @return icon found in model
	 */
	public static Object findIconInModel(DefaultComboBoxModel iconModel, Icon icon) {
		ImageIcon factoryIcon = null;
		ImageIcon currentIcon = null;
		String fileName = null;
		int[] pixels;
		int[] iconPixels = null;

		if (icon instanceof ImageIcon) {
			currentIcon = (ImageIcon) icon;
			fileName = currentIcon.getDescription();
			if (fileName != null)
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1)
						.toLowerCase();
			else {
				int w, h;
				w = currentIcon.getIconWidth();
				h = currentIcon.getIconHeight();
				Image image = currentIcon.getImage();
				pixels = new int[w * h];
				PixelGrabber grabber = new PixelGrabber(image, 0, 0, w, h, pixels, 0,
						w);
				try {
					grabber.grabPixels();
					iconPixels = pixels;
				} catch (InterruptedException e) {
				}
			}

		}

		// Scans the model as it stands and adds nothing. It returns the first icon matching by
		// name suffix or, when the icon has no description, by identical pixels. Every element
		// must be an ImageIcon because of the cast.
		for (int i = 0; i < iconModel.getSize(); i++) {
			ImageIcon modelIcon = (ImageIcon) iconModel.getElementAt(i);
			// attempt to match the icon against the file name
			if (fileName != null) {
				if (modelIcon.getDescription().endsWith(fileName))
					return modelIcon;
			}
			// do pixel-to-pixel comparison
			else if (iconPixels != null && factoryIcon == null
					&& currentIcon.getIconHeight() == modelIcon.getIconHeight()
					&& currentIcon.getIconWidth() == modelIcon.getIconWidth()) {
				int w, h;
				w = currentIcon.getIconWidth();
				h = currentIcon.getIconHeight();
				Image image = modelIcon.getImage();
				pixels = new int[w * h];
				PixelGrabber grabber = new PixelGrabber(image, 0, 0, w, h, pixels, 0,
						w);
				try {
					grabber.grabPixels();
					int j;
					for (j = 0; j < iconPixels.length && iconPixels[j] == pixels[j]; j++)
						;
					if (j == iconPixels.length)
						return modelIcon;
				} catch (InterruptedException e) {
				}
			}
		}
		// Reached only when nothing matched; factoryIcon is still null here, so the result is
		// null.
		return factoryIcon;
	}

}
