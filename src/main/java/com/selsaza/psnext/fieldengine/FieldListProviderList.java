/*
 * Holds a domain's field list providers together with five shared lists (status icon maps, field
 * ACLs, field sets, pick lists and alias maps), and keeps per-language field names and tooltips in
 * the alias maps. Fast lookup by provider id works only after validate has run, because validate
 * fills the id-indexed array and then checks every provider in two passes. The shared-lists dialog
 * edits the five lists under a saved snapshot that is restored on cancel. On OK it reports what
 * was edited or deleted through sandbox caches. Localization goes through two inner
 * LocalizableString kinds that read and write the alias maps, and updateItem checks a proposed new
 * name against them.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.fieldengine.AliasMapList.AliasMap;
import com.selsaza.psnext.framework.ConvertableStyledDocument;
import com.selsaza.psnext.framework.NamedItemListTabbedDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProviderOwner;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.text.BadLocationException;

@SuppressWarnings({ "serial", "deprecation" })
public class FieldListProviderList extends LinkedNodeList implements FieldReferenceValidater, Externalizable, LocalizableProviderOwner
{
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("fieldengine.FieldListProviderList");
    public static final long serialVersionUID = 2119317485107982353L;

    public static Log log = Log.getLoggerFor(FieldListProviderList.class);

    private StatusIconMapList statusIconMaps;
    private FieldACLList fieldACLs;
    private FieldSetList fieldSets;
    private PickListCollection pickLists;
    private AliasMapList aliasMaps;

	// Slot i holds the provider whose id is i. Only validate fills it, so it is null before then,
	// and its length equals the list size at that time; providers with ids at or above that size
	// are found only by the scan in findProviderById.
	public FieldListProvider[] providersById = null;
	
    public FieldListProviderList()
    {
        statusIconMaps = new StatusIconMapList();
        fieldACLs = new FieldACLList();
        fieldSets = new FieldSetList();
        pickLists = new PickListCollection();
        // Only the alias maps start with default contents. readExternal clears them for streams of
        // version 5 or later, while older streams keep the defaults and fill the global alias from
        // the fields' custom names.
        aliasMaps = AliasMapList.createDefaultList();
        // A new list (a new domain's) is shown by the same names as one read back.
        pickLists.setName4(resourceBundle.getString("Pick_Lists"));
        fieldSets.setName4(resourceBundle.getString("Field_Sets"));
        statusIconMaps.setName4(resourceBundle.getString("Icons"));
        fieldACLs.setName4(resourceBundle.getString("ACLs"));
        aliasMaps.setName4(resourceBundle.getString("Alias_Maps"));
    }
	
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The superclass's data comes first and the version int follows; readExternal reads in the
        // same order, so the five lists must keep this sequence on both sides.
        super.writeExternal(out);

        // readExternal branches on this number, so raising it needs a matching branch there.
        out.writeInt(8); // version id
        statusIconMaps.writeExternal(out);
        fieldACLs.writeExternal(out);
        fieldSets.writeExternal(out);
        pickLists.writeExternal(out);
        aliasMaps.writeExternal(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);

        // Each version adds lists to the stream: 1 adds icon maps, 2 adds ACLs, 3 adds field sets
        // and pick lists, and 5 adds alias maps; a list absent from an older stream keeps its
        // constructor contents. A version 4 stream reads the first four lists and rebuilds aliases
        // from custom names, while a version 6 stream reads all five and runs normalizeKinds and
        // syncInternalIds but not repairSpecialAliases.
        int id = in.readInt();

        if (id >= 1) statusIconMaps.readExternal(in);
        if (id >= 2) fieldACLs.readExternal(in);
        if (id >= 3)
        {
            fieldSets.readExternal(in);
            pickLists.readExternal(in);
        }
        
        if (id >= 5)
        {
            // Drops the constructor's default maps so only the stream's maps remain.
            aliasMaps.clear();
            aliasMaps.readExternal(in);
            // The repairs add up by version: 5 gets all three, 6 the last two, 7 only
            // syncInternalIds, and 8 none.
            if (id == 5)
            {
            	aliasMaps.repairSpecialAliases();
            }
            if (id < 7)
            {
	            aliasMaps.normalizeKinds();
            }
            if (id < 8) 
            	aliasMaps.syncInternalIds();
        }
        else
		{
        	// Streams before version 5 hold no alias maps, so the default list's global alias is
        	// filled from the providers' field custom names.
        	populateAliases(aliasMaps.getGlobalAlias());
		}
		
        // Set after reading, so the names come from the bundle whatever each list's own
        // readExternal left.
        pickLists.setName4(resourceBundle.getString("Pick_Lists"));
        fieldSets.setName4(resourceBundle.getString("Field_Sets"));
        statusIconMaps.setName4(resourceBundle.getString("Icons"));
        fieldACLs.setName4(resourceBundle.getString("ACLs"));
        aliasMaps.setName4(resourceBundle.getString("Alias_Maps"));
    }

	/**
	 * Return the field data provider object with the passed field data provider id.
	 * @param fieldDataProviderID
	 * @return the field data provider object, null if it doesn't exist.
	 */
	public FieldListProvider findProviderById(int fieldDataProviderID)
	{
	    // Fast path: the id must lie inside the array and its slot must be filled. Otherwise, for
	    // example before validate or for an id at least the list size, a linear scan compares each
	    // provider's id. With an array of length 4, id 2 with a filled slot returns at once, while
	    // id 9 or -1 goes to the scan, which returns null if nothing matches.
	    if (providersById != null 
	    		&& fieldDataProviderID > -1
	    		&& fieldDataProviderID < providersById.length 
	    		&& providersById[fieldDataProviderID] != null)
	    {
    		return providersById[fieldDataProviderID]; 
	    }
        else
        {
            ExtIterator pit = extendedIterator();
            pit.reset();
            while (pit.hasNext())
            {
                FieldListProvider p = (FieldListProvider)pit.next();
                if (p.getFieldDataProviderId() == fieldDataProviderID)
                    return p;
            }

            return null;
        }
	}

	// Rebuilds the id index and validates every provider, returning false if any provider fails;
	// the same alreadyValidated set is passed to every provider call.
	public boolean validate(FieldSandbox sb, HashSet alreadyValidated)
    {
        boolean ok = true;

        // A fresh array on each call, sized to the current list; any earlier index is discarded.
        providersById = new FieldListProvider[this.size()];
        
        // The alias maps and pick list categories are prepared against the sandbox before any
        // provider is validated.
        aliasMaps.bindSandbox((Sandbox) sb);
        pickLists.ensureCategoryLists((Sandbox) sb);

        ExtIterator pit = extendedIterator();
        pit.reset();
        while (pit.hasNext())
        {
            FieldListProvider p = (DefaultFieldListProvider)pit.next();
            
            // Ids outside 0 to size-1 are not indexed; such providers are still validated and stay
            // reachable through the scan.
            if (p.getFieldDataProviderId() > -1
            		&& p.getFieldDataProviderId() < providersById.length)
            	providersById[p.getFieldDataProviderId()] = p;
            
            // The call comes before &&, so every provider is validated even after an earlier
            // failure; ok only records whether any failed.
            ok = p.validate(sb, alreadyValidated) && ok;
        }

        // validateAll runs in a second pass, so it starts only after every provider has been
        // through validate and been indexed.
        pit.reset();
        while (pit.hasNext())
        {
            DefaultFieldListProvider p = (DefaultFieldListProvider)pit.next();
            ok = p.validateAll(sb, alreadyValidated) && ok;
        }

        if (log.isDebugEnabled()) log.debug("# validated items: " + alreadyValidated.size());

        // Sorting comes last; the id index does not depend on list order, so reordering this list
        // leaves it valid.
        statusIconMaps.sortItems();
        fieldACLs.sortItems();
        fieldSets.sortItems();
        pickLists.sortItems();
        
        Collections.sort(this, Util.comparator);
        return ok;
    }

    // Takes the clone's five shared lists by reference, so both objects then share the same lists.
    // Each provider here then merges from the clone's provider with the same id, found through the
    // clone's findProviderById.
    public void mergeFrom(Sandbox sb, FieldListProviderList clone, boolean flag)
    {
        fieldSets = clone.fieldSets;
        pickLists = clone.pickLists;
        aliasMaps = clone.aliasMaps;
        statusIconMaps = clone.statusIconMaps;
        fieldACLs = clone.fieldACLs;

        log.debug("merging field list provider lists");

        ExtIterator pit = extendedIterator();
        pit.reset();
        while (pit.hasNext())
        {
            SampleFieldListProvider p = (SampleFieldListProvider)pit.next();
            DefaultFieldListProvider fp = (DefaultFieldListProvider)clone.findProviderById(p.getFieldDataProviderId());
            p.mergeFrom(fp);
        }
    }

    public StatusIconMapList getStatusIconMaps()
    {
        return statusIconMaps;
    }

    public FieldACLList getFieldACLs()
    {
        return fieldACLs;
    }

    public FieldSetList getFieldSets()
    {
        return fieldSets;
    }

    public PickListCollection getPickLists()
    {
        return pickLists;
    }

    public AliasMapList getAliasMaps() {
		return aliasMaps;
	}

	@SuppressWarnings("unchecked")
    private Object snapshot(NamedItemList nil)
    {
        Map saved = new LinkedHashMap();
        for (MutableNamedItem item: (Iterable<MutableNamedItem>) nil)
            saved.put(item, item.clone());
        return saved;
    }

    // Snapshots the five lists onto a stack in a fixed order; restoreState pops them in reverse,
    // so the two orders must change together.
    public Object saveState()
    {
        Stack ss = new Stack();
        ss.push(snapshot(fieldSets));
        ss.push(snapshot(pickLists));
        ss.push(snapshot(aliasMaps));
        ss.push(snapshot(statusIconMaps));
        ss.push(snapshot(fieldACLs));
        return ss;
    }

    public void restoreState(Object tmp)
    {
        Stack ss = (Stack)tmp;
        // fieldACLs was pushed last, so it comes off first.
        restoreList(fieldACLs, ss.pop());
        restoreList(statusIconMaps, ss.pop());
        restoreList(aliasMaps, ss.pop());
        restoreList(pickLists, ss.pop());
        restoreList(fieldSets, ss.pop());
    }

    @SuppressWarnings({ "unchecked" })
    public void restoreList(EditableNamedItemList el, Object tmp)
    {
        Map saved = (Map)tmp;
        el.clear();
        Iterator it = saved.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            EditableNamedItem item = (EditableNamedItem)entry.getKey();
            item.setParentItem((EditableNamedItem)entry.getValue());
            el.add(item);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public boolean editSharedFieldLists()
    {
        NamedItemListTabbedDialog dlg = new NamedItemListTabbedDialog(FieldListProviderList.resourceBundle, "Shared_Field_Lists");
        Object oldState = saveState();

        dlg.addTab(fieldSets, "dlgSharedFieldAttributes");
        dlg.addTab(pickLists, "dlgSharedFieldAttributes");
        dlg.addTab(aliasMaps, "dlgSharedFieldAttributes");
        dlg.addTab(statusIconMaps, "dlgSharedFieldAttributes");
        dlg.addTab(fieldACLs, "dlgSharedFieldAttributes");
       
        dlg.pack();
        dlg.show();

        // On cancel, the snapshot is restored only when the dialog reports a change.
        if (!dlg.isOkPressed())
        {
            if (dlg.isChanged())
            {
                restoreState(oldState);
            }
            return false;
        }

        ArrayList el = (ArrayList) dlg.getEditedItems();
        ArrayList el2 = new ArrayList();
        // Deleted items are collected only when the dialog reports an edit; otherwise el2 stays
        // empty.
        if (dlg.isEdited())
            el2 = (ArrayList) dlg.getDeletedItems();
        
        // One map per item type: m1 for field sets, m2 for icon maps, m3 for ACLs, m4 for pick
        // lists and m5 for alias maps; items of any other type are skipped.
        HashMap m1 = new HashMap();
        HashMap m2 = new HashMap();
        HashMap m3 = new HashMap();
        HashMap m4 = new HashMap();
        HashMap m5 = new HashMap();

        Iterator it = el.iterator();
        while (it.hasNext())
        {
            Object o = (Object) it.next();

            if (o instanceof FieldSetList.FieldSet)
            {
                m1.put((FieldSetList.FieldSet)o, Boolean.FALSE);
            }
            else if (o instanceof RangedStatusIconMap)
            {
                m2.put((RangedStatusIconMap)o, Boolean.FALSE);
            }
            else if (o instanceof FieldACL)
            {
                m3.put((FieldACL)o, Boolean.FALSE);
            }
            else if (o instanceof NamedPickList)
            {
                m4.put((NamedPickList)o, Boolean.FALSE);
            }
            else if (o instanceof AliasMapList.AliasMap)
            {
                m5.put((AliasMapList.AliasMap)o, Boolean.FALSE);
            }
        }
        // Deleted items are marked TRUE after edited ones are marked FALSE, so an item found in
        // both lists ends up TRUE.
        it = el2.iterator();
        while (it.hasNext())
        {
            Object o = (Object) it.next();

            if (o instanceof FieldSetList.FieldSet)
            {
                m1.put((FieldSetList.FieldSet)o, Boolean.TRUE);
            }
            else if (o instanceof RangedStatusIconMap)
            {
                m2.put((RangedStatusIconMap)o, Boolean.TRUE);
            }
            else if (o instanceof FieldACL)
            {
                m3.put((FieldACL)o, Boolean.TRUE);
            }
            else if (o instanceof NamedPickList)
            {
                m4.put((NamedPickList)o, Boolean.TRUE);
            }
            else if (o instanceof AliasMapList.AliasMap)
            {
                m5.put((AliasMapList.AliasMap)o, Boolean.TRUE);
            }
        }
        // Each map is stored in the sandbox cache under its item class, where later code can read
        // which items were edited or deleted.
        Util.getSandbox().putCache(FieldSetList.FieldSet.class,m1);
        Util.getSandbox().putCache(RangedStatusIconMap.class,m2);
        Util.getSandbox().putCache(FieldACL.class,m3);
        Util.getSandbox().putCache(NamedPickList.class,m4);
        Util.getSandbox().putCache(AliasMapList.AliasMap.class,m5);
        
        return true;
    }

    private void populateAliases(AliasMap gd)
    {
	    ExtIterator pit = extendedIterator();
	    pit.reset();
	    while (pit.hasNext())
	    {
	        DefaultFieldListProvider p = (DefaultFieldListProvider)pit.next();
	
	        ExtIterator fit = p.getFields();
	        fit.reset();
	        while (fit.hasNext())
	        {
	            Field f = (Field)fit.next();
	            
	            if (f.getCustomName() != null)
	            	gd.setText(f, f.getCustomName());
	        }
	    }
	}

    public void applyAliasMap(AliasMap map)
    {
        // Only the map's kind is used: it selects which pick lists become active.
        pickLists.activateLists(map.kind);
    }

    // A field's caption as a LocalizableString whose per-language overrides are the texts in the
    // alias map named by that language.
    class LocalizableFieldName extends LocalizableString
    {
        public Field field;

        public LocalizableFieldName(Field f)
        {
            field = f;
        }

        public boolean isEmpty4()
        {
            return false;
        }

        public String getOverride(String language)
        {
            // No alias map for the language, or no text for the field, both give an empty string.
            AliasMap gd = aliasMapsFrom(FieldListProviderList.this).findByName(language);
            if (gd != null)
            {
                String ret = gd.getText(field);
                
                if (ret != null)
                    return ret;
            }

            return "";
        }

        public void setOverride(String language, String value)
        {
            AliasMap gd = aliasMapsFrom(FieldListProviderList.this).findByName(language);
            // A language without an alias map gets a new one, inserted in sorted position, before
            // the text is stored.
            if (gd == null)
            {
                gd = new AliasMap(language);
                aliasMapsFrom(FieldListProviderList.this).insertSorted((NamedItem) gd);
            }
            gd.setText(field, value);
        }

        public void setValue(String value)
        {
            setOverride(Util.getDefaultLanguage(), value);
        }

        /**
         * Blanks the field's text in each configured language that already has an alias map; no
         * map is created here.
         */
        public void clearOverrides()
        {
            for (int i = 0; i < Util.getLanguages().length; i++)
            {
                String lang = Util.getLanguages()[i];
                AliasMap gd = aliasMapsFrom(FieldListProviderList.this).findByName(lang);
                if (gd == null) continue;

                gd.setText(field, "");
            }
        }

        public String getUid()
        {
            return field.getKey2();
        }

        public void reset()
        {
            resetWithBase(true);
        }

        /**
         * Only the field's caption is cleared; the alias map texts are not touched.
         */
        public void resetWithBase(boolean everyLanguage)
        {
            field.setCaption((String) null);
        }

        public String getBase()
        {
            return field.getBaseName();
        }

        public void setBase(String str)
        {
            field.setDefaultText(str);
        }

        public Object clone()
        {
            return new LocalizableFieldName(field);
        }
    }

    // Static accessor the inner classes use to reach the outer list's alias maps.
    public static AliasMapList aliasMapsFrom(FieldListProviderList fieldListProviderList) {
		return fieldListProviderList.aliasMaps;
	}

	// A field's tooltip as a LocalizableString. It is stored as a ConvertableStyledDocument per
	// field in each language's alias map, with the global alias holding the base text.
	class LocalizableTooltip extends LocalizableString implements LocalizableString.DocumentContainer
    {
        public Field field;

        public LocalizableTooltip(Field f)
        {
            field = f;
        }

        public boolean isEmpty4()
        {
            return false;
        }

        public String getOverride(String language)
        {
            AliasMap gd = aliasMapsFrom(FieldListProviderList.this).findByName(language);
            // Either no map or no document for the field gives an empty string.
            if (gd != null && gd.getDocument(field) != null)
            {
                String ret = gd.getDocument(field).toText(Util.getSandbox());
                
                if (ret != null)
                    return ret;
            }

            return "";
        }

        public void setOverride(String language, String value)
        {
            // The document is fetched with create set, so even an empty value first creates a
            // missing alias map and document, which the branch below then clears again.
            ConvertableStyledDocument doc = (ConvertableStyledDocument)findDocument(language, true);

            // An empty value drops the field's document from the language's alias map instead
            // of writing the value.
            if (value.length() == 0)
            {
                AliasMap gd = aliasMapsFrom(FieldListProviderList.this).findByName(language);
                if (gd != null)
                    gd.clearDocument(field);                    
            }
            else if (doc.isHtml())
            {
                try
                {
                    doc.insertString(0, value, null);
                }
                catch (BadLocationException e)
                {
                }
            }
            else
            {
                doc.setHtml(value, false);
            }
        }

        public void setValue(String value)
        {
            setOverride(Util.getDefaultLanguage(), value);
        }

        /**
         * Only languages listed by Util.getLanguages that already have a map are touched.
         */
        public void clearOverrides()
        {
            for (int i = 0; i < Util.getLanguages().length; i++)
            {
                String lang = Util.getLanguages()[i];
                AliasMap gd = aliasMapsFrom(FieldListProviderList.this).findByName(lang);
                if (gd == null) continue;

                gd.clearDocument(field);
            }
        }

        public String getUid()
        {
            return field.getKey2();
        }

        public void reset()
        {
            resetWithBase(true);
        }

        public void resetWithBase(boolean everyLanguage)
        {
            field.setCaption((String) null);
        }

        public String getBase()
        {
            // The base text is the global alias's document for the field, or an empty string when
            // there is none.
            AliasMap gd = aliasMapsFrom(FieldListProviderList.this).getGlobalAlias();
            if (gd != null)
            {
                ConvertableStyledDocument doc = (ConvertableStyledDocument)gd.getDocument(field);
                if (doc != null)
                {
                    String ret = doc.toText(Util.getSandbox());
                    if (ret != null) return ret;
                }
            }

            return "";
        }

        public void setBase(String value)
        {
            // Follows the same rules as setOverride but on the global alias. A missing document is
            // created and stored first, an empty value clears it, and nothing happens when there
            // is no global alias.
            AliasMap gd = aliasMapsFrom(FieldListProviderList.this).getGlobalAlias();
            if (gd != null)
            {
                ConvertableStyledDocument doc = (ConvertableStyledDocument)gd.getDocument(field);
                if (doc == null)
                {
                    doc = new ConvertableStyledDocument();
                    gd.putDocument(field, doc);
                }
                
                if (value.length() == 0)
                {
                    gd.clearDocument(field);                    
                }
                else if (doc.isHtml())
                {
                    try
                    {
                        doc.insertString(0, value, null);
                    }
                    catch (BadLocationException e)
                    {
                    }
                }
                else
                {
                    doc.setHtml(value, false);
                }
            }
        }

        public Object clone()
        {
            return new LocalizableTooltip(field);
        }
        public void attachDocument(Sandbox sb, String language)
        {
        }

        public ExtForumPostDocument findDocument(String language, boolean create)
        {
            // An empty language means the global alias. A missing map is created under the
            // language name and inserted sorted even when create is false. A missing document is
            // created only when create is true; otherwise null is returned.
            AliasMap gd;
            if (language.isEmpty())
            {
                gd = aliasMapsFrom(FieldListProviderList.this).getGlobalAlias();
            }
            else
                gd = aliasMapsFrom(FieldListProviderList.this).findByName(language);
            
            if (gd == null)
            {
                gd = new AliasMap(language);
                aliasMapsFrom(FieldListProviderList.this).insertSorted((NamedItem) gd);
            }
            
            ConvertableStyledDocument doc = (ConvertableStyledDocument) gd.getDocument(field);

            if (doc == null && create)
            {
                doc = new ConvertableStyledDocument();
                
                // Only a non-empty image set from an HTML global document is carried over; a
                // document for the global alias itself starts without images.
                if (!language.isEmpty())
                {
                    // let's copy images from the global alias
                    ConvertableStyledDocument globald = (ConvertableStyledDocument) aliasMapsFrom(FieldListProviderList.this).getGlobalAlias().getDocument(field);
                    
                    if (globald != null && globald.isHtml() && globald.getImages() != null && globald.getImages().size() > 0)
                    {
                        doc.setImages(globald.getImages());
                    }
                }
                
                gd.putDocument(field, doc);
            }

            return doc;
        }

        public String getDocumentName()
        {
            // The title is the bundle's TooltipDlgTitle pattern with the field's label filled in.
            return MessageFormat.format(FieldDefinitionGrid.bundle.getString("TooltipDlgTitle"), field.getLabelName(false));
        }
    }

	@SuppressWarnings({ "deprecation", "rawtypes" })
	public void getLocalizableItems (Object owner, long flags, String path, List<LocalizableItem> out)
	{
		ExtIterator pit =  Util.getSandbox().getProviderIterator();
		pit.reset();
		while (pit.hasNext())
		{
			FieldListProvider p = (FieldListProvider)pit.next();
            
            // Providers that fail supportsField(8) or have id 13 contribute nothing.
            if (!p.supportsField(8)
            		|| p.getFieldDataProviderId() == 13)
            	continue;
            
           	long moreFlags = 262144L;

           	// Providers with a negative id get the extra flag bit on top of the base flags.
           	if (p.getFieldDataProviderId() < 0)
           		moreFlags |= 0x20000000L;
			
			Iterator fit = p.getFields();
			while (fit.hasNext())
			{
				Field f = (Field)fit.next();
            
	            // A field is kept only when its id is at least 100000000 or its provider id is
	            // below -1, and it lacks flags 17. So field 5 of provider 2 is skipped, while
	            // field 100000005 without those flags is kept.
	            if ((f.getFieldId() < 100000000
	            		&& f.getProviderId() >= -1)
	            		|| f.hasFlags(17))
	            	continue;
	            
	            Object key;
	            // Fields of a view provider all use the view definition as their key, so every
	            // item of that view refers to one object.
	            if (p instanceof ViewFieldListProvider)
	            {
	            	key = ((ViewFieldListProvider)p).viewDefinition;
	            }
	            else
	            	key = f;  // otherwise the field itself is the key

				out.add(new LocalizableItem(key, this, moreFlags,path+"."+p.toString()+"."+f.getLabelName(false)+".name",new LocalizableFieldName(f), true));
				out.add(new LocalizableItem(key, this, moreFlags,path+"."+p.toString()+"."+f.getLabelName(false)+".tooltip",new LocalizableTooltip(f), true));
			}
		}
	}

   /**
    * IMPLEMENTATION of LocalizableProviderOwner
    * Check if a localization change can be applied.
    *
    * @param item, the item being changed
    * @param newValue, the update to the item identified by item
	* @param language, the language in which this change is being applied
    */
	public boolean updateItem (LocalizableItem item, String newValue, String language) 
	{
		Field f = ((LocalizableFieldName)(item.getLocalizableString())).field;
		AliasMap gd = aliasMapsFrom(this).findByName(language);
		
		if (gd != null)
		{
			// Accepted at once when the language's alias map already resolves newValue for this
			// field, which it shows by returning something other than -1.
			int uid = gd.findFieldTypeForText(f, newValue);
	
			if (uid != -1)
			{
				return true;
			}
		}
		
		// Otherwise the field's provider is asked for another field with that name. The change is
		// accepted when such a field exists and the language has no map or no text for it; every
		// other case, including an unknown provider, returns false.
		FieldListProvider provider = findProviderById(f.getProviderId());
		
		if (provider != null)
		{
			Field otherField = provider.findOtherFieldByName(newValue, f);
			
			if (otherField != null && (gd == null || gd.getText(otherField) == null))
				return true;
		}
			
		return false;
	}
	
}
