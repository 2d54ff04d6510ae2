/*
 * Deserializes objects as ObjectInputStream does, but may replace each class descriptor read from
 * the stream with the local one. An entry in the static classOverrides map takes priority.
 * Otherwise a local class named under com.selsaza is used only if it is Externalizable. On a debug
 * client, resolveClass also records application classes that are not Externalizable or lack a
 * declared serialVersionUID.
 */
package com.selsaza.psnext.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;

/*****  
 *****  This class does the same as ObjectInputStream, except that
 *****  readClassDescriptor substitutes local descriptors for overridden
 *****  and Externalizable application classes, and resolveClass records
 *****  audit information on application classes.
 */
public class ExtObjectInputStream extends ObjectInputStream {

	/**
	 * Shared by every stream. It maps a class name from the stream to the Class whose local
	 * descriptor replaces it, and is set through setClassOverrides.
	 */
	static public HashMap	classOverrides = null;
	public InputStream source;

	/**
	 * Creates a stream without an underlying source.
	 */
	public ExtObjectInputStream() throws IOException, SecurityException
	{
	}

	public ExtObjectInputStream(InputStream in) throws IOException
	{
		super(in);
		this.source = in;
	}
	
	public InputStream getSource() {
		return source;
	}

	public ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
	{
		ObjectStreamClass classDesc = super.readClassDescriptor();

		String className = classDesc.getName();
		Class optimizedDesc = null;
		if (classOverrides != null)
			optimizedDesc = (Class)classOverrides.get(className);

		if (optimizedDesc == null && className.startsWith("com.selsaza"))
		{
			// Throws ClassNotFoundException when the class is not present locally, and that ends
			// the read.
			optimizedDesc = Class.forName(className);

			if (optimizedDesc != null)
			{
				boolean isExt = Externalizable.class.isAssignableFrom(optimizedDesc);
				if (!isExt)
					optimizedDesc = null;
			}
		}

		if (optimizedDesc != null)
		{
			// lookup returns null for a class that is not Serializable, and in that case the
			// descriptor read from the stream is kept.
			ObjectStreamClass substDesc = ObjectStreamClass.lookup(optimizedDesc);
			if (substDesc != null)
				classDesc = substDesc;
		}

		return classDesc;
	}

	public Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		Class cls = super.resolveClass(desc);
		
		// Records application classes that are not Externalizable or have no serialVersionUID
		if (Util.isDebug() && Util.isClient() && cls != null && cls.getName().startsWith("com.selsaza"))
		{
			if (!Externalizable.class.isAssignableFrom(cls))
			{
				PerformanceAuditor.NotExternalizableRecorder.record(cls.getName());
			}
			// getDeclaredField throws NoSuchFieldException instead of returning null, so a missing
			// serialVersionUID is recorded in the catch branch.
			try {
				 if (cls.getDeclaredField("serialVersionUID") == null)
				 {
					  PerformanceAuditor.NoSVUIDRecorder.record(cls.getName());
				 }
			} catch (Exception e) {
				  PerformanceAuditor.NoSVUIDRecorder.record(cls.getName());
			}
		}

		return cls;
	}

	static public void setClassOverrides(HashMap classOverrides) {
		ExtObjectInputStream.classOverrides = classOverrides;
	}

}
