package com.selsaza.psnext.util;

import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.setup.CFGLoadInfo;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.ServletJobSetup;

import java.util.ResourceBundle;

/**
 * A list of servlet job definitions that handles duplicates when jobs are added.
 */
public class ServletJobNamedItemList extends NamedItemList
{
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("util.ServletJobNamedItemList");
	
	private static Log log = Log.getLoggerFor(ServletJobNamedItemList.class);
	
	/** 
	 * Whether to suppress the duplicate server job prompt and behaviour or not
	 */
	public boolean suppressDuplicatePrompt = false;
	
	/**
	 * The action to take for duplicates 0 = Add, 1 = Overwrite and 2 = Skip
	 */
	public transient int duplicateAction  = -1;
	
	/**
	 * Reset the duplicate action to undecided
	 */
	public void resetDuplicateAction()
	{
		this.duplicateAction = -1;
	}

	/** Whether the jobs were read from the database already (they are read once). */
	private transient boolean loaded = false;

	/** The id the next new job gets; new jobs count down from it. */
	private transient long nextId = ServletJobSetup.FAKE_DATABASE_ID_FOR_NEW_JOBS;

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public void setNextId(long nextId)
	{
		this.nextId = nextId;
	}

	public long getNextId()
	{
		return nextId;
	}
	
	/**
	 * Returns the name of the servlet job setup.
	 */
	@Override
	public String toString()
	{
		return ServletJobSetup.helpKey;
	}
	
	/**
	 * Adds a servlet job definition, resolving a duplicate name by adding,
	 * replacing or skipping.
	 */
	@Override
    public int addItem(NamedItem item, Boolean overWriteFlag, CFGLoadInfo loadInfo)
    {
    	if(!(item instanceof ServletJobDefinition))
    		return -1;
    	
    	NamedItem existingItem = findDuplicate(item);
    	
    	if (overWriteFlag != null && overWriteFlag.booleanValue())
        {
    		// An explicit overwrite request replaces the duplicate
    		this.duplicateAction = 1;
        }
        else if (loadInfo != null)
        {        	
        	int duplicateJobRowBehaviour = loadInfo.importOptions.getOption(55);
			
			switch(duplicateJobRowBehaviour){
				case 1:
					if(loadInfo.sandbox.contains(existingItem)){
						int duplicateRowBehaviour = loadInfo.importOptions.getOption(1001);
						switch(duplicateRowBehaviour){
							case 2:
								this.duplicateAction = 0; //add
								break;
							case 3:
								this.duplicateAction = 2; //skip
								break;
							}					
					}
					else {
						this.duplicateAction = 1; //overwrite
					}
					break;
				case 2:
					this.duplicateAction = 0; //add
					break;
				case 3:
					this.duplicateAction = 2; //skip
					break;
			}
        }
    	
        if (existingItem != null)
        {        	
        	if(this.duplicateAction == -1){
        		if(Util.areDialogsEnabled())
            	{
					String[] options = {"Add", "Replace", "Skip"};
					
					this.duplicateAction = ExtJOptionPane.showBundleOptionDialogWithHelp
                    (null, resources, "Duplicate_Prompt", "Duplicate_Title",
                     1, 3, null, options, 0, "dlgDupSchedJobsFound");
					
					if (this.duplicateAction < 0 )
					{	
						this.duplicateAction = 0;		
					}	
            	}
            	else
            	{
            		ServletJobNamedItemList.log.info(ServletJobNamedItemList.resources.getString("Duplicate_Prompt") + " : defaulting to Add due to dialog suppression");
            		this.duplicateAction = 0;			
            	}
            }
        	
			if (this.duplicateAction == 0)
			{                                                    
				((ServletJobDefinition)item).internalId = 0;
				
				if(this.getByName(item.getName()) != null)
				{
					((ServletJobDefinition)item).setName(makeUniqueName(item.getName()));					
					if (item instanceof LocalizableNamedItem)
					{
						NamedItemCollection.Utilities.registerLocalizableString(this, (LocalizableNamedItem)item);
					}
				}

				((ServletJobDefinition)item).setDBstate(2);
				return insertSorted(item);
			}
			else if (this.duplicateAction == 1)
			{
				if (loadInfo != null)
				{
					if (loadInfo.sandbox.contains(existingItem))
					{
						if (overWriteFlag != null && ! overWriteFlag.booleanValue())
                        {
                        	return -1;
                        }
						loadInfo.sandbox.releaseReference((SerializableReferenceProvider)existingItem);
					}
				}
				((ServletJobDefinition)item).internalId = ((ServletJobDefinition)existingItem).internalId;
				((ServletJobDefinition)item).setDBstate(2);
				remove(existingItem);
				
				if (item instanceof LocalizableNamedItem)
				{
					NamedItemCollection.Utilities.registerLocalizableString(this, (LocalizableNamedItem)item);
				}
				
				return insertSorted(item);
			}

			return -1;
		}
		else
		{
			((ServletJobDefinition)item).internalId = 0;
			
			if(this.getByName(item.getName()) != null)
			{
				((ServletJobDefinition)item).setName(makeUniqueName(item.getName()));
				if (item instanceof LocalizableNamedItem)
				{
					NamedItemCollection.Utilities.registerLocalizableString(this, (LocalizableNamedItem)item);
				}
			}
			((ServletJobDefinition)item).setDBstate(2);			
			return insertSorted(item);
		}
    }

	/**
     * Returns the job in this list with the same name as the given job, or null.
     */
    public NamedItem findDuplicate(NamedItem item)
    {
        ExtIterator iter = getExtIterator();
        iter.reset();
        while (iter.hasNext())
        {
            NamedItem e = (NamedItem)iter.current();
            if (Util.stringsEqual(((ServletJobDefinition)item).getName(), ((ServletJobDefinition)e).getName()))
            {
                return e;
            }
            iter.next();
        }
        return null;
    }

    
    /**
     * Returns true if a servlet job with a different uid has the given name
     * in the given locale.
     */
    public boolean hasDuplicateName(LocalizableItem item, String name, String locale)
    {
    	if ((name == null) || name.isEmpty()) // use the default value
    	{
    		name = item.getLocalizableString().getBase();
    	}

    	ExtIterator i = getExtIterator();
        i.reset();
        while (i.hasNext())
        {
            Object o = i.current();
            if ((o instanceof NamedItemList) == true)
            {
                for (Object k : (NamedItemList) o)
                {
                    if ((k instanceof ServletJobDefinition) == true)
                    {
                        LocalizableString sjdLocalizableString = ((ServletJobDefinition)k).getLocalizableString();
                        if (!sjdLocalizableString.getUid().equals( (item.getLocalizableString()).getUid())
                            && Util.stringsEqual(sjdLocalizableString.getForLocale(locale), name))
                        {
                            return true;
                        }
                    }
                }
            }
            i.next();
        }
        return false;
    }
    
    /**
	 * @param suppress true to suppress the duplicate prompt
	 */
	public void setSuppressDuplicatePrompt(boolean suppress)
	{
		this.suppressDuplicatePrompt = suppress;		
	}
	
	/**
	 * @return true if the duplicate prompt is suppressed
	 */
	public boolean getSuppressDuplicatePrompt()
	{
		return this.suppressDuplicatePrompt;		
	}
}
