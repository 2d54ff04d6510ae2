package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.BlobInputStream;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.ServletJobNamedItemList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import java.io.BufferedInputStream;
import java.io.EOFException;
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * Reads and writes configuration (.CFG) files made of the configuration items held in a tree.
 */
public class ConfigItems
{
    /**
     * i18n messages
     */
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("setup.ConfigItems") ;
    
    /** Logger */
    private static Log log = Log.getLoggerFor(ConfigItems.class);

    public static final BitSet allTags = new BitSet(148);

    public static final BitSet linkedTagSet;
    public static final BitSet fieldTagSet;
    public static final BitSet allTagSet;

    /** The data sandbox */
    public Sandbox sandbox = Util.getSandbox();
    /**
    * View preferences that receive the corporate preference sets.
    */
    private ViewPreferences viewPreferences = Client.getClient().getViewPreferences();

    private ServletJobNamedItemList servletJobs = new ServletJobNamedItemList();

    private ConfigItemsTree tree;
    private String message = "";
    private boolean modified = false;
    private String description = "";
    private boolean hasWarnings = false;

    // Objects and data read in from an opened file.
    private Map<Long, String> names = null;
    private FieldSetList fieldSets = null;
    private Map cache = null;
    private String[] extraStrings = null;
    private Map extraMapTwo = null;

    public HashMap extraData = new HashMap();

	public static class TagInfo extends Tag
	{
		public static final long serialVersionUID = -3750338666410379977L;
		private Object value;
		private int index;
		public boolean enabled = false;
		public Version version;

		public TagInfo(int tag_id, Object value, Version ver, int idx, boolean enabled)
		{
 			super(tag_id);
			this.value = value;
			this.index = idx;
			this.enabled = enabled;
			this.version = ver;
		}

		public Object getValue()
		{
			return value;
		}
		
        public Version getVersion()
        {
            return version;
        }
		
		public int getIndex()
		{
			return index;
		}

		@Override
		public String toString()
		{
			return getValue() != null ? getValue().toString() : "NULL";
		}
	}
	
	/**
	 * Get the name of a CFG file configuration tag from its index.
	 * @param tagIndex index of a tag
	 * @return a tag's descriptive name
	 */
	public static String tagName(int tagIndex)
	{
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
        return new TagInfo(-1, "-", PSNextVersions.oldVersion, 0, false);
	}

	/**
	 * Get the internal index of a CFG file configuration tag from its index.
     * @param tagId index of a tag
	 * @return a tag's internal index
	 */
	public static int tagIndex(int tagId)
	{
	    return tagInfo(tagId).getIndex();
	}

    /**
     * Get version a CFG file configuration tag from its index.
     * @param tagIndex index of a tag
     * @return a tag's version
     */
    public static Version tagVersion(int tagIndex)
    {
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
        PreferenceList pl = node.getPrefList();
        if (pl != null)
        {
            long tab = node.getTabIdFromTree();
            int index = 0;
            for (TagInfo info: (ArrayList<TagInfo>) StaticContainer.getCurrentContainer().pendingEvents)
            {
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


	public static InputStream openConfigData(InputStream inStream) throws IOException
	{
        InputStream stream = null;
        JarInputStream jarStream = null;

        inStream.mark(4096);
        jarStream = new JarInputStream(inStream);

        boolean first = true;
        while (stream == null) {
        JarEntry entry = (JarEntry) jarStream.getNextEntry();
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
                    
                    if (version < 4)
                        {
                        Object obj;

                        while ((obj = inputFile.readObject()) != null)
                        {
                            // Deal with older config format by taking only the low level data objects
                            if (version < 2 && obj instanceof com.selsaza.psnext.framework.UserOptionsTreeNode)
                            {
                                obj = ((com.selsaza.psnext.framework.UserOptionsTreeNode)obj).getOptionItem();
                            }
                            list.add(obj);
                            log.debug("reading " + obj);
                        }
                        }
                    else // (version >= 4)
                        {
                        int tagId = inputFile.readInt();
                        List objects = new ArrayList();
                        
                        description = null;
                        
                        while (tagId != -1)
                            {
                            objects.clear();

                            Version sectionVersion = tagVersion(tagId);
                            Object data = inputFile.readObject();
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
                                if (description == null)
                                    description = MessageFormat.format(messages.getString("One_or_more_CFG_sections_have"), new Object[] { writerVersion.getName() });

                                String str = MessageFormat.format(messages.getString("CFG_section_0_skipped_"), new Object[] { tagName(tagId), tagVersion(tagId).getName(), PSNextVersions.hotfixVersion.getName() });
                                description += str;
                                hasWarnings = true;
                                }
                            tagId = inputFile.readInt();
                            }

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
                       if (version >= 3)
                            ErrorProcessing.reportWithContext(ex, "CFG read error");
                     }
                    catch (Throwable t) { 
                        ErrorProcessing.reportWithContext(t, "CFG read error");
                    }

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
        if (confirmLinkedReports())
            writeFile(fileName);
    }
    
    public void writeFile(String fileName)
    {
        FileOutputStream fileOut = null;
        JarOutputStream jarStream = null;
    
        try {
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
        ObjectOutput outputFile = null;
        try {
            sandbox.getFieldSets().fieldCache = null;
            sandbox.getAliasMapList().aliasesByField = null;
            TreeModel model = tree.getModel();
            
            outputFile = new ObjectOutputStream(ostream);
            
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
            Enumeration nodes = root.preorderEnumeration();

            Tag tag = null;
            ConfigItemsTree.NodeData data;
            Version fileVersion = PSNextVersions.oldVersion;
            int fileFormat = 4;
      
            while (nodes.hasMoreElements())
            {
                data = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode)nodes.nextElement()).getUserObject();
                if (data != null)
                {
                    if (data.isTagObject())
                    {
                        tag = (Tag) data.getObject();
                        
                    }

                    if (data.isChecked() && data.isDefaultEnabled())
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

            outputFile.writeInt(fileFormat);
            outputFile.writeLong(993540144L);
            outputFile.writeObject(fileVersion);
            outputFile.writeObject(PSNextVersions.hotfixVersion);

            BlobOutputStream blobStream = null;
            Tag currentTag = null;
            nodes = root.preorderEnumeration();
            while (nodes.hasMoreElements())
            {
                data = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode)nodes.nextElement()).getUserObject();

                if (data != null && data.isTag())
                {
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
                              
                if (data != null && data.isTagObject())
                {
                    currentTag = (Tag) data.getObject();
                }
                               
                if (data != null && data.isChecked() && (data.isDefaultEnabled()))
                {
                    if (data.isTagObject())
                        {
                        Tag newTag = (Tag) data.getObject();
                        
                        if (data.isObjectTag()) {
                            ((ObjectTag)newTag).loadValue(sandbox);
                        }
                        
                        Verify.check(blobStream == null, "Writing a new tag without having dumped previous data.");
                        blobStream = BlobOutputStream.create(true);
                        }

                    if (blobStream == null)
                        {
                        blobStream = BlobOutputStream.create(true);
                        if (currentTag != null && currentTag.isObjectTag()) {
                        	((ObjectTag)currentTag).loadValue(sandbox);
                        }
                        blobStream.writeObject(currentTag);
                        }
                 
                    data.prepareForSave(sandbox);
                    blobStream.writeObject(data.getObject());
                    data.discardChanges();
                }
            }
            if (blobStream != null && currentTag != null)
                {
                outputFile.writeInt(currentTag.tagId);
                blobStream.writeObject(null);
                outputFile.writeObject(blobStream.getBytes());
                }
            
            outputFile.writeInt(-1);
            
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

            outputFile.writeInt(-99);

            }
        catch (java.io.IOException fe) {
            if (Util.isDebugMode()) {
                MessageDialog.showMessage(fe.toString(), 0);
                log.debug(fe.getStackTrace().toString());
            }
            
            if (Util.isTracingEnabled() && Util.isIoTracingEnabled()) {
                ErrorProcessing.reportWithContext(fe, "IO error");
            }
        } 
        catch (Throwable t) { 
            ErrorProcessing.reportWithContext(t, "write error");
            }
        finally {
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
        AliasMapList.FieldKey oldKey = new AliasMapList.FieldKey(field);
        field.setId(id);
        AliasMapList.FieldKey newKey = new AliasMapList.FieldKey(field);
        extraData.put(oldKey, newKey);
    }
  
        private void addPreferenceItem(PreferenceItem prefItem)
    {
        long mask = (long)0x80000000 << 32;
        for (int index = 0; index < 64; ++index)
        {
            // Is it present in this set
            if ((prefItem.getSortIndex() & mask) != 0)
            {
                // Get the set using its internal id.
                CorporatePreferenceSet relation = viewPreferences.getCorporateSets().findByInternalId((long)(index+1));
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
                relation.getItemIds().add(prefItem);
            }
            
            mask = mask >>> 1;
        }
    
    }
    
}
