package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.images.CustomOrBuiltinIcon;
import com.selsaza.psnext.images.ImageUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.freehep.graphicsio.ImageGraphics2D;

/**
 * This class represents a custom icon. It is persistent, i.e. the class is stored in the database using the PersistentObject API,
 * in a table of its own.
 */

@SuppressWarnings("unused")
public class CustomIcon extends PersistentObject 
						implements Externalizable, Icon 
{
	/**
	 * Part of the stored form of this class; changing it breaks reading previously serialized
	 * instances.
	 */
	public static final long serialVersionUID = 1202558132262013159L;
	public static final ResourceBundle resources = ExtResourceBundle.forBaseName("util.CustomIcon");

	/**
	 * an icon can be in these 4 states:
	 * New Icon - manually added since the last save
	 * Current Icon - the default state
	 * Deleted New Icon - an icon that has been removed though it has not been saved to the dbinterface
	 * Deleted Current Icon - an icon that has been removed from the collection but exists in the dbinterface
	 */
	enum IconStatus { NEW_ICON, CURRENT_ICON, DELETED_NEW_ICON, DELETED_CURRENT_ICON }

	public CustomOrBuiltinIcon thumbnailIcon;
	public CustomOrBuiltinIcon imageIcon;
	public boolean useThumbnail;
	public Date dateModified;
	public IconStatus status;
	public int position;
	public String name;
	public String description;
	
	/**
	 * ctor
	 * leaves icons un-initialized
	 */
	public CustomIcon() {
		initDefaults();
	}
	
	/**
	 * ctor
	 * initializes to just one icon
	 * @param iconValue
	 */
	public CustomIcon(Icon iconValue) {
		// Both fields point at the same wrapper, so the thumbnail and the full image are one
		// object until either setter replaces one.
		this();
		CustomOrBuiltinIcon thumbnailValue;
		if (!(iconValue instanceof CustomOrBuiltinIcon)) {
			thumbnailValue = new CustomOrBuiltinIcon();
			thumbnailValue.setIcon(iconValue);
		}
		else
			thumbnailValue = (CustomOrBuiltinIcon)iconValue;
		
		thumbnailIcon = thumbnailValue;
		imageIcon = thumbnailValue;
		
		// False because there is no separate thumbnail; resolveImageIcon only looks up the
		// database when this is true.
		useThumbnail = false;
	}
	
	/**
	 * ctor
	 * initializes to a thumbnail and and image
	 * @param thumbnailValue
	 * @param imageValue
	 */
	public CustomIcon(Icon thumbnailValue, Icon imageValue) {
		this();

		CustomOrBuiltinIcon thumbnail = null;
		CustomOrBuiltinIcon image = null;

		if (!(thumbnailValue instanceof CustomOrBuiltinIcon)) {
			thumbnail = new CustomOrBuiltinIcon();
			thumbnail.setIcon(thumbnailValue);
		}
		else
			thumbnail = (CustomOrBuiltinIcon)thumbnailValue;
		
		if (!(imageValue instanceof CustomOrBuiltinIcon)) {
			image = new CustomOrBuiltinIcon();
			image.setIcon(imageValue);
		}
		else
			image = (CustomOrBuiltinIcon)imageValue;
		
		thumbnailIcon = thumbnail;
		imageIcon = image;

		// True marks that thumbnail and image are distinct; a null imageIcon may later be filled
		// in from the database by name.
		useThumbnail = true;
	}

	public CustomOrBuiltinIcon getThumbnailIcon() {
		return thumbnailIcon;
	}
	public CustomOrBuiltinIcon getImageIcon() {
		return imageIcon;
	}
	public boolean isUseThumbnail() {
		return useThumbnail;
	}
	public Date getDateModified() {
		return dateModified;
	}
	public IconStatus getStatus() {
		return status;
	}
	public String getIconName() {
		return name;
	}

	public void setThumbnailIcon(CustomOrBuiltinIcon iconValue) {
		thumbnailIcon = iconValue;
	}
	public void setImageIcon(CustomOrBuiltinIcon iconValue) {
		imageIcon = iconValue;
	}
	public void setDateModified(Date dateModifiedValue) {
		dateModified = dateModifiedValue;
	}
	public void setPosition(int positionValue) {
		position = positionValue;
	}
	public void setName(String nameValue) {
		name = nameValue;
	}
	public void setDescription(String descriptionValue) {
		description = descriptionValue;
	}
	/**
	 * sets the status to NEW_ICON
	 */
	public void markNew() {
		status = IconStatus.NEW_ICON;
	}
	/**
	 * sets the status to CURRENT_ICON
	 */
	public void markCurrent() {
		status = IconStatus.CURRENT_ICON;
	}	
	/**
	 * marks the current Icon for deletion
	 */
	public void markDeleted() {
		// Any other status, including one already deleted, is left unchanged, so calling this
		// twice is harmless.
		if (status == IconStatus.CURRENT_ICON) {
			status = IconStatus.DELETED_CURRENT_ICON;
		} else if (status == IconStatus.NEW_ICON) {
			status = IconStatus.DELETED_NEW_ICON;
		}
	}		

/////////////////////////////////////////////////////////////////////////////
/////// START DBINTERFACE SPECIFIC METHODS  /////////////////////////////////
/////////////////////////////////////////////////////////////////////////////
	/**
	 * writes itself to an external object output stream.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
	    // write the version number 
	    final int VERSION_NUM = 1;

	    // The version must be written first; readExternal reads it before anything else to choose
	    // the layout of the icon fields.
	    out.writeInt(VERSION_NUM);
	    // Stored as an int rather than a boolean to match the layout readExternal expects.
	    out.writeInt(useThumbnail ? 1 : 0);
	    out.writeObject(name);
	    out.writeObject(description);
	    out.writeObject(dateModified);
	    out.writeObject(status);
	    out.writeInt(position);

	    // The icons go last and in this order, thumbnail then image, because readExternal reads
	    // them in that order.
	    out.writeObject(thumbnailIcon);

	    out.writeObject(imageIcon);
	}
	/**
	 * reads itself from an external input stream containing this data written in writeExternal()
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The initial value is overwritten at once; only the value read from the stream counts.
        int version = 1;
        version = in.readInt();
		int buf[];
		int sizeX;
		int sizeY;
		String classBuf;
		// Only version 0 gets the legacy decoding below; any other number, including unknown
		// future ones, is read with the version 1 layout.
		boolean oldVersion = (version == 0);

	    useThumbnail = (in.readInt() != 0);
	    
	    name = (String)in.readObject();
	    description = (String)in.readObject();
	    dateModified = (Date)in.readObject();
	    status = (IconStatus)in.readObject();
	    position = in.readInt();
	    Object icon1Obj = in.readObject();

	    if (oldVersion) {
	    //version 0
		    thumbnailIcon = new CustomOrBuiltinIcon();
	    	// In version 0 a raw pixel array is followed in the stream by its width, height and a
	    	// class name, which must be consumed here so the following fields line up.
	    	if (icon1Obj instanceof int[]) {
		    	buf = (int[])icon1Obj;
		    	
		    	sizeX = in.readInt();
		    	sizeY = in.readInt();
		    	classBuf = (String)in.readObject();
		    	
		    	thumbnailIcon.setIcon(ImageUtil.createIcon(classBuf, sizeX, sizeY, buf));
		    } else {
		    	// A version 0 entry that is not a pixel array is assumed to be an Icon; anything
		    	// else causes a ClassCastException.
		    	thumbnailIcon.setIcon((Icon)icon1Obj);
		    }
	    } else {
	    //version 1+
	    	thumbnailIcon = (CustomOrBuiltinIcon)icon1Obj;
	    }
	    
	    // Read only after the thumbnail's trailing fields have been consumed, since both use the
	    // same sequential stream.
	    Object icon2Obj = in.readObject();

	    if (oldVersion) {
	    //version 0
		    imageIcon = new CustomOrBuiltinIcon();
	    	if (icon2Obj instanceof int[]) {
		    	buf = (int[])icon2Obj;
		    	
		    	sizeX = in.readInt();
		    	sizeY = in.readInt();
		    	classBuf = (String)in.readObject();
		    	
		    	imageIcon.setIcon(ImageUtil.createIcon(classBuf, sizeX, sizeY, buf));
		    } else {
		    	imageIcon.setIcon((Icon)icon2Obj);
		    }
	    } else {
		//version 1+
		    imageIcon = (CustomOrBuiltinIcon)icon2Obj;
	    }
	   
	}
	
	@Override
	public void processColumns(ProcessColControl pc) throws DBInterfaceException 
	{	
		int useBit = 0;
		// The order of these calls follows the column order set up in CustomImageTableDef, and
		// CustomIconSmall repeats the same order.
		name = (String)processColumn(pc, CustomImageTableDef.nameColumn, name, true);
		position = ((Integer)processColumn(pc, CustomImageTableDef.positionColumn, position, false)).intValue();
		dateModified = (Date)processColumnWithDST(pc, CustomImageTableDef.dateModifiedColumn, dateModified, false);
		description = (String)processColumn(pc, CustomImageTableDef.descriptionColumn, description, true);
		useBit = (useThumbnail ? 1 : 0);
		// The flag is carried as an Integer column, so it is converted to 0/1 for the column and
		// back to a boolean afterwards.
		useBit = ((Integer)processColumn(pc, CustomImageTableDef.useThumbnailColumn, useBit, true)).intValue();
		useThumbnail = ((useBit != 0));
		
		Object iconObject = processColumn(pc, CustomImageTableDef.thumbnailColumn, thumbnailIcon, true);
		// A plain Icon from the column is wrapped so the field always holds a CustomOrBuiltinIcon;
		// any other result, including null, leaves the field unchanged.
		if (iconObject instanceof CustomOrBuiltinIcon) {
			thumbnailIcon = (CustomOrBuiltinIcon)iconObject;
		} 
		else if (iconObject instanceof Icon) {
			thumbnailIcon = new CustomOrBuiltinIcon();
			thumbnailIcon.setIcon((Icon)iconObject);
		}		

		iconObject = processColumn(pc, CustomImageTableDef.imageColumn, imageIcon, true);
		if (iconObject instanceof CustomOrBuiltinIcon) {
			imageIcon = (CustomOrBuiltinIcon)iconObject;
		}
		else if (iconObject instanceof Icon) {
			imageIcon = new CustomOrBuiltinIcon();
			imageIcon.setIcon((Icon)iconObject);
		}
		
		// Anything built from database columns is by definition already stored, so it is current
		// rather than new.
		status = IconStatus.CURRENT_ICON; //since from database
	}
	
/////////////////////////////////////////////////////////////////////////////
/////// END DBINTERFACE SPECIFIC METHODS  //////////////////////////////////
/////////////////////////////////////////////////////////////////////////////	


	/////////////////////////////////////////////////////////////////////////////
	/////// START ICON INTERFACE METHODS  ///////////////////////////////////////	
/////////////////////////////////////////////////////////////////////////////

	public int getIconHeight()
	{
		// With no thumbnail the icon reports zero size and paints nothing, instead of throwing.
		return (thumbnailIcon == null) ? 0 : thumbnailIcon.getIconHeight();
	}

	public int getIconWidth()
	{
		return (thumbnailIcon == null) ? 0 : thumbnailIcon.getIconWidth();
	}

	public void paintIcon(Component component, Graphics graphics, int x, int y) 
	{
		if (thumbnailIcon != null)
			thumbnailIcon.paintIcon(component, graphics, x, y);
	}

	/////////////////////////////////////////////////////////////////////////////
	/////// END ICON INTERFACE METHODS  ////////////////////////////////////////	
	/////////////////////////////////////////////////////////////////////////////

	public CustomOrBuiltinIcon resolveImageIcon() {
		CustomOrBuiltinIcon resolvedIcon = null;
		// Looks up the database only when a separate image is expected but not loaded, for example
		// after loading through CustomIconSmall. Returns null whenever no lookup happens, even if
		// imageIcon is already set.
		if (imageIcon == null && useThumbnail) {
			CustomIcon icon = findByName(name);
			if (icon != null) {
				resolvedIcon = icon.getImageIcon();
				setImageIcon(resolvedIcon);
			}
		}
		return resolvedIcon;
	}
	
	/**
	 * compare this icon with another one. Compares by name when both names are non-null,
	 * otherwise by thumbnail icon.
	 * @param obj
	 * @return
	 */
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj instanceof CustomIcon) {
			CustomIcon icon = (CustomIcon)obj;
			String objName = icon.getIconName();
			// Named icons compare by name alone; the thumbnail comparison is only used when either
			// name is null. hashCode is not overridden to match.
			if (name == null || objName == null) {
				CustomOrBuiltinIcon programaticIcon = getThumbnailIcon();
				CustomOrBuiltinIcon objProgramaticIcon = icon.getThumbnailIcon();
				// When both thumbnails are CustomOrBuiltinIcon, they are compared as ImageIcon; a
				// failed cast or a null inner icon makes them unequal.
				if (programaticIcon instanceof CustomOrBuiltinIcon && objProgramaticIcon instanceof CustomOrBuiltinIcon) {
					try {
						ret = 
							((ImageIcon)((CustomOrBuiltinIcon)programaticIcon).getIcon()).equals((ImageIcon)((CustomOrBuiltinIcon)objProgramaticIcon).getIcon());			
					}
					catch (Exception e) {
						ret = false;
					}
				}
				else {
					// Reached when either thumbnail is null; a null thumbnail on this side makes
					// them unequal.
					ret = (programaticIcon != null && programaticIcon.equals(objProgramaticIcon));
				}
			}
			else {
				ret = (name.equals(objName));
			}
		}
		return ret;
	}
	
	private void initDefaults() {
		// imageIcon is not set here, so it stays null until a constructor or loader assigns it.
		setThumbnailIcon((CustomOrBuiltinIcon)null);
		setDateModified(new Date());
		// A fresh instance counts as already stored; callers adding a new icon must call markNew
		// so saving inserts it.
		markCurrent();
		setPosition(0);
		setName("");
		setDescription("");
	}
	
//////////////////////////////////////////////////////////////////////////	
///////// START STATIC METHODS /////////////////////////////////
//////////////////////////////////////////////////////////////////////////
	/**
	 * returns a thumbnail of the specified icon with dimension specified by thumbnailDim.
	 * It does this by rendering the icon wrapped by an ExtJLabel, which is then
	 * written to an Image by ImageGraphics2D. This Image is then wrapped by a ImageIcon,
	 * which is then returned.
	 * @param icon
	 * @param thumbnailDim
	 * @return
	 */
	public static ImageIcon createThumbnail(Icon icon, Dimension thumbnailDim) {
		ImageIcon thumbnailIcon = null;
		try {
			ExtJLabel base = null;
			base = new ExtJLabel(icon);
			// The label is sized to the icon's natural size so the whole icon is rendered before
			// being scaled to thumbnailDim.
			base.setSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
			BufferedImage thumb = ImageGraphics2D.generateThumbnail(base, thumbnailDim);
			thumbnailIcon = new ImageIcon(thumb);
		}
		catch (Exception e) {
			// Any rendering failure returns null rather than throwing, so callers must check the
			// result.
			thumbnailIcon = null;
		}
		
		return thumbnailIcon;
	}
	
	/**
	 * returns a vector of all the programatic icons in the database, ordered by
	 * column position
	 * @return
	 */
	public static Vector<CustomIcon> getAllIcons() {
		Vector<CustomIcon> iconVector = null;
		List<CustomIcon> iconList = loadIconsOrdered(null);
		iconVector = new Vector<CustomIcon>(iconList);
		return iconVector;
	}	
	
	/**
	 * returns a CustomIcon by name from the database
	 * @param name
	 * @return
	 */
	public static CustomIcon findByName(String name) {
		CustomIcon ret = null;
		List<CustomIcon> icons = null;
		icons = loadIconsByName(name, null);
		// Results are ordered by date modified ascending, so this returns the oldest matching row;
		// null when nothing matches or loading failed.
		if (icons != null && icons.size() > 0) {
			ret = (CustomIcon)icons.get(0);
		}
		return ret;
	}
	
	/**
	 * saves the icons in the database
	 * @param iconList
	 * @return
	 */
	public static boolean saveIcons(List<CustomIcon> iconList) {
		boolean worked = false;
		// Set but never read.
		int mode = 0; //means simple save/replace
		//get begin and save on other thread
		worked = saveAllIcons(iconList);

		return worked;
	}

	public static Date getLatestDateModified() {
		Date dateModified = null;
		// Sorted descending, so the first row holds the newest date; null when the table is empty.
		List<CustomIcon> iconList = loadIcons(null, CustomImageTableDef.dateModifiedColumn, false);
		if (iconList.size() > 0) {
			dateModified = iconList.get(0).getDateModified();
		}
		return dateModified;
	}
	
	/**
	 * helper method for creating worker threads to access the database
	 * @param caption
	 * @param sql
	 * @param iconList
	 * @return
	 */
	private static WorkerThreadManager createWorkerManager(String caption, String sql, boolean isSave, List<CustomIcon> iconList) {
		// Defaults to the small variant, so icons loaded this way carry no full image.
		return createWorkerManager(caption, sql, isSave, iconList, false);
	}
	
	/**
	 * helper method for creating worker threads to access the database
	 * @param caption
	 * @param sql
	 * @param iconList
	 * @return
	 */
	private static WorkerThreadManager createWorkerManager(String caption, String sql, boolean isSave, final List<CustomIcon> iconList, final boolean fullIcon) {
		WorkerThreadManager mgr = null;
		
		// The list passed in decides the mode: null means select, non-null means save the given
		// icons.
		mgr = new WorkerThreadManager(10000, caption, sql, iconList) {
            public Object doWork(WorkerThreadManager workerMgr) {
            	DBWorkerStatus retVal = new DBWorkerStatus();
            	List paramList = null;
                try {
            	    final String caption = (String) workerMgr.getFirstParam();
            	    String sql = (String) workerMgr.getSecondParam();
            	    List<CustomIcon> iconList = (List)workerMgr.getThirdParam();
            	    
            	    // set the log message
                    workerMgr.setStatusMessage(caption);
                    
                    if (iconList == null) {
		                ServletConnection conn;
	            	    String name = null;

            	    	// The class named here decides which processColumns fills the rows: the
            	    	// full one reads both images, CustomIconSmall reads the thumbnail only.
            	    	if (fullIcon) {
                    		name = "com.selsaza.psnext.util.CustomIcon";
            	    	}
            	    	else {
                    		name = "com.selsaza.psnext.util.CustomIconSmall";
            	    	}

                    	conn = beginRemoteSelect(Client.getSessionContext(), Client.getDBInterface(), name, sql, paramList);
                        try {
                            retVal.data = (ArrayList)getRemoteSelectList(conn);
                        }
                        finally {
                            retVal.errors = endRemoteSelect(conn);
                        }
                    }
                    else {
			        	// saving the list of icons
				        boolean allowDuplicateNames = false;
				        boolean ignoreExtendedWhiteSpace = false;
				        List saveErrors = null;
            	    	PersistentObject obj = new CustomIcon();
				        Iterator iter = iconList.iterator();
				        workerMgr.setStatusMessage(caption);
				        RemoteSaveSession rs = null;
				        int currPos = 0;
				        List removeList = new ArrayList();
                    	try {
    				        // An empty list opens no save session and saves nothing, but still
    				        // reports success.
    				        if (iconList.size() > 0) {
	    				        rs = obj.beginRemoteSave(Client.getSessionContext(), Client.getDBInterface(), allowDuplicateNames, ignoreExtendedWhiteSpace, saveErrors);
                            	
					            while (iter.hasNext()) {
                                	CustomIcon icon = (CustomIcon)(iter.next());
							        // Deleted icons are removed from the list only after the save
							        // ends, because removing them during iteration would break the
							        // iterator.
							        if (icon.getStatus().equals(IconStatus.DELETED_CURRENT_ICON)) {
					                    // deletes it from the database
									    icon.remoteDelete(rs);
									    removeList.add(icon);
            							continue;
								    } 
								    else if (icon.getStatus().equals(IconStatus.DELETED_NEW_ICON)) {
									    // never saved, only removed from the list
									    removeList.add(icon);
            							continue;
								    }
								    else if (icon.getStatus().equals(IconStatus.NEW_ICON)) {
									    // inserts it into the database
									    icon.remoteInsert(rs, saveErrors);
            							continue;
								    }
								    else {
								    	// Only current icons are renumbered, so positions count
								    	// consecutively over the remaining current icons in list
								    	// order. New icons keep the position they already have.
								    	icon.setPosition(currPos++);
								    	icon.remoteUpdate(rs, saveErrors);
								    }
							    }
							    RemoteSaveSession openSession = rs;
							    rs = null;
							    retVal.errors = obj.endRemoteSave(openSession);
							    // remove CustomIcon's marked for delete
							    iconList.removeAll(removeList);
    						}
                    	}
					    catch (DBInterfaceException dbie) {
						    // A database exception here is printed and stored in retVal, so
						    // runWorker reports a failure; an open save session is ended.
						    dbie.printStackTrace();
						    retVal.failure = dbie;
						    if (rs != null)
						    	obj.endRemoteSave(rs);
					    }
                    }
                }
                catch (Throwable t) {
                	retVal.failure = t;
                }
                return retVal;
            }
        };
		return mgr;
	}
	
	/**
	 * loads the requested icons from the database
	 * @param iconList
	 * @return
	 */
	private static List<CustomIcon> loadIconsByName(String name, List<CustomIcon> iconList) {
		List<CustomIcon> dbList = null;

		// set up the sql
	    DBMetaData md = Client.getDBInterface().getMetaData();
	    StringBuffer sqlBuf = new StringBuffer("WHERE ");
	    sqlBuf.append(CustomImageTableDef.nameColumn.getFullName(md));
	    sqlBuf.append("=");
	    sqlBuf.append("\'");
	    // quotes in the name are doubled so the value stays a single SQL literal
	    sqlBuf.append(name == null ? null : name.replace("'", "''"));
	    sqlBuf.append("\' ");
	    sqlBuf.append("ORDER BY ");
	    sqlBuf.append(CustomImageTableDef.dateModifiedColumn.getFullName(md));
	    String sql = sqlBuf.toString();

	    // create the worker thread
		WorkerThreadManager mgr = 
			createWorkerManager(resources.getString("Retrieving_Icons"), sql, false, iconList, true);

		DBWorkerStatus workerStat = runWorker(mgr);
		
		if (workerStat.succeeded) {
			if (iconList != null) {
				dbList = iconList;
				// The caller's list is cleared and refilled in place so existing references to it
				// see the loaded icons.
				iconList.removeAll(iconList);
				iconList.addAll((ArrayList)workerStat.data);
			}
			else {
				dbList = (ArrayList)workerStat.data;
			}
		}
		// A failed or empty load always returns an empty list, never null.
		if (dbList == null) {
			dbList = new ArrayList<CustomIcon>();
		}
		return dbList;
	}

	/**
	 * loads the requested icons from the database
	 * @param iconList
	 * @return
	 */
	private static List<CustomIcon> loadIconsOrdered(List<CustomIcon> iconList) {
		return loadIcons(iconList, CustomImageTableDef.positionColumn, true);
	}

	/**
	 * loads the requested icons from the database
	 * @param iconList
	 * @return
	 */
	private static List<CustomIcon> loadIcons(List<CustomIcon> iconList, ColDef col, boolean asc) {
		List<CustomIcon> dbList = null;

		// set up the sql
	    DBMetaData md = Client.getDBInterface().getMetaData();
	    StringBuffer sqlBuf = new StringBuffer("ORDER BY ");
	    sqlBuf.append(col.getFullName(md));
	    if (!asc)
		    sqlBuf.append(" DESC");
	    String sql = sqlBuf.toString();

	    // create the worker thread
		WorkerThreadManager mgr = 
			createWorkerManager(resources.getString("Retrieving_Icons"), sql, false, iconList);

		DBWorkerStatus workerStat = runWorker(mgr);
		
		if (workerStat.succeeded) {
			if (iconList != null) {
				dbList = iconList;
				iconList.removeAll(iconList);
				// Unlike loadIconsByName, null data is handled here, so a successful load with no
				// rows leaves the list empty.
				if (workerStat.data != null)
					iconList.addAll((ArrayList)workerStat.data);
			}
			else {
				dbList = (ArrayList)workerStat.data;
			}
		}
		if (dbList == null) {
			dbList = new ArrayList<CustomIcon>();
		}
		return dbList;
	}

	/**
	 * saves the icons in the database
	 * @param iconList
	 * @return
	 */
	private static boolean saveAllIcons(List<CustomIcon> iconList) {
		boolean dbList = false;

		// set up the sql
	    DBMetaData md = Client.getDBInterface().getMetaData();
	    // The ORDER BY text is handed to the worker but is not used on the save path.
	    StringBuffer sqlBuf = new StringBuffer("ORDER BY ");
	    sqlBuf.append(CustomImageTableDef.dateModifiedColumn.getFullName(md));
	    String sql = sqlBuf.toString();

	    // create the worker thread
		WorkerThreadManager mgr = 
			createWorkerManager(resources.getString("Saving_Icons"), sql, true, iconList);

		DBWorkerStatus workerStat = runWorker(mgr);
		
		if (workerStat.succeeded) {
			dbList = workerStat.succeeded;
		}
		return dbList;
	}
	
	private static DBWorkerStatus runWorker(WorkerThreadManager manager) {
		// run the worker thread and process the results
		String msg = "";
		DBWorkerStatus workerStat = new DBWorkerStatus();
		boolean goodStatus = true;

		if (manager != null) {
		    manager.executeDefault();
		    
	        // A cancelled run returns a fresh status with succeeded false, so callers treat it as
	        // a failure.
	        if (manager.isCancelled())
	        	return workerStat;
	
	        workerStat = (DBWorkerStatus) manager.getResult();
	
	        ArrayList errors = workerStat.errors;
	        if (errors != null && !errors.isEmpty()) {
	        	// Both concurrency errors and a thrown failure are reported to the user here, and
	        	// either one makes the result unsuccessful.
	        	ErrorProcessing.showConcurrencyWarnings(Client.getMainWindow(), msg, msg, errors);
	        	goodStatus = false;
	        }
	        if (workerStat.failure != null) {
	        	ErrorProcessing.report(workerStat.failure);
	        	goodStatus = false;
	        }
	        workerStat.succeeded = goodStatus;
		}

        return workerStat;
	}

//////////////////////////////////////////////////////////////////////////	
///////// END STATIC METHODS ///////////////////////////////////
//////////////////////////////////////////////////////////////////////////
}
