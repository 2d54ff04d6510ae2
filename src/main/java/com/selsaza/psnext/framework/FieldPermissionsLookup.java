/*
 * Answers whether a user may read or write a field, caching the answers by provider id. On the
 * first lookup for a provider, it takes the user's access item from the access control list and
 * records each explicit field access for that provider. Each remaining field of the provider then
 * gets the values of the first field set access whose set accepts it. Later lookups for that
 * provider read only the cache, whatever list or user is passed, until clearCache or setSandbox
 * empties it.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Verify;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FieldPermissionsLookup {
	//------------------------------------------------------------
	// DATA
	//--------------------------------------------------------------

	public class AllowReadWrite implements Cloneable {
		
		//--------------------------------------------------------------
		// DATA
		//--------------------------------------------------------------
		
		public boolean read, write;
		
		//--------------------------------------------------------------
		// LIFE CYCLE
		//--------------------------------------------------------------
		
		public AllowReadWrite(BaseAccessItem.FieldAccess fa) {
			// Visible maps to read and editable to write.
			read = fa.isVisible();
			write = fa.isEditable();
		}
		public AllowReadWrite(BaseAccessItem.FieldSetAccess fsa) {
			// A field set access maps inherited to read and locked to write.
			read = fsa.isInherited();
			write = fsa.isLocked();
		}
		public AllowReadWrite(AllowReadWrite that) {
			this.read = that.read;
			this.write = that.write;
		}
		@Override
		public Object clone() {
			return new AllowReadWrite(this);
		}
		
		//--------------------------------------------------------------
		// ACCESS
		//--------------------------------------------------------------
		
		/**
		 * Returns true if this user has the given permission on this field
		 * (0 for read, 1 for write; a field can be viewable but uneditable).
		 */
		public boolean hasPermission(int permissionId) {
			// An id other than 0 or 1 fails the Verify check and yields false.
			if (permissionId == 0) {
				return read; 
			} else if (permissionId == 1) {
				return write;
			}
			Verify.isTrue(false, "permissionId must be READ or WRITE");
			return false;
		}
	}
	
	public FieldSandbox sandbox;
	public HashMap permissionCache;
	
	//--------------------------------------------------------------
	// LIFE CYCLE
	//--------------------------------------------------------------
	
	public FieldPermissionsLookup(FieldSandbox sandbox) {
		this.sandbox = sandbox;
		permissionCache = new HashMap();
	}
	
	/**
	 * Deep copy: each provider map and each AllowReadWrite is cloned, so changing a copy's entries
	 * leaves the source untouched; the sandbox is shared.
	 */
	public FieldPermissionsLookup(FieldPermissionsLookup that) {
		this.sandbox = that.sandbox;
		permissionCache = new HashMap();
		Iterator it = that.permissionCache.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			HashMap fieldsMap = (HashMap) entry.getValue();
			HashMap clonedMap = new HashMap();
			Iterator it2 = fieldsMap.entrySet().iterator();
			while (it2.hasNext()) {
				Map.Entry entry2 = (Map.Entry) it2.next();
				clonedMap.put(entry2.getKey(), ((AllowReadWrite) entry2.getValue()).clone());
			}
			permissionCache.put(entry.getKey(), clonedMap);
		}
	}
	
	@Override
	public Object clone() {
		return new FieldPermissionsLookup(this);
	}
	
	//--------------------------------------------------------------
	// ACCESS
	//--------------------------------------------------------------
	
	/**
	 * Clears the cached permissions.
	 */
	public void clearCache() {
		permissionCache.clear();
	}
	
	/**
	 * Looks up the user's permissions on the field, computing and caching
	 * them per provider on first use. Explicit field accesses take precedence
	 * over field set accesses.
	 */
	public AllowReadWrite lookupPermission(AccessControlList acl, User user, Field field) {
		int providerId = field.getProviderId();
		// The key is the provider id alone, so the list and user passed on the first call decide
		// the cached values.
		Integer key = new Integer(providerId);
		HashMap fieldsMap = (HashMap) permissionCache.get(key);
		if (fieldsMap == null) {
			fieldsMap = new HashMap();
			// The empty map is stored before it is filled, so when the user has no access item it
			// stays empty and every field of that provider returns null.
			permissionCache.put(key, fieldsMap);
			AccessItem item = acl.findItemForUser(user);
			if (item != null) {
				if (item.getFieldAccesses() != null) {
					Iterator it = item.getFieldAccesses().iterator();
					while (it.hasNext()) {
						BaseAccessItem.FieldAccess fa = (BaseAccessItem.FieldAccess) it.next();
						if (fa.getClassId() == providerId) {
							Integer fieldId = fa.getFieldId();
							// When one field has several accesses, the first one listed wins.
							if (!fieldsMap.containsKey(fieldId)) {
								fieldsMap.put(fieldId, new AllowReadWrite(fa));
							}						
						}
					}
				}
				// Fields that no provider lists here get no field set permission.
				FieldListProvider provider = FieldSandboxUtilities.findProvider(sandbox, providerId);
				if (provider != null) {
					ExtIterator it = provider.getFields();
					for (it.reset(); it.hasNext(); ) {
						Field providedField = (Field) it.next();
						Integer fieldId = providedField.getFieldId();
						// Explicit field accesses were stored first, so this check makes them win
						// over field sets; field 1 with its own access keeps it even if a set
						// accepts it too.
						if (!fieldsMap.containsKey(fieldId)) {
							if (item.getFieldSetAccesses() != null) {
								Iterator it2 = item.getFieldSetAccesses().iterator();
								while (it2.hasNext()) {
									BaseAccessItem.FieldSetAccess fsa = (BaseAccessItem.FieldSetAccess) it2.next();
									if (fsa.getFieldSet() == null) {
										// Field sets are resolved against the sandbox only when
										// first needed.
										fsa.resolve((Sandbox) sandbox);
									}
									if (fsa.getFieldSet() != null && fsa.getFieldSet().accepts(providedField)) {
										fieldsMap.put(fieldId, new AllowReadWrite(fsa));
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		// Null when neither an explicit access nor any field set covers the field.
		return (AllowReadWrite) fieldsMap.get(field.getFieldId());
	}
	
	public void setSandbox(Sandbox sandbox) {
		// Cached results depend on the sandbox's providers, so the cache is emptied.
		this.sandbox = sandbox;
		permissionCache.clear();
	}
}
