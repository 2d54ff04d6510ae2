package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.SuppressableValues;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.BaseActionCommand;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSigner;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import unnamed.WorkflowActionEvent;

/**
 * This class represents the persistent information on a custom command.
 */
public class CustomCommandEventInfo
    extends CustomEventInfo
    implements Externalizable, IconProvider, BaseActionCommand, SolutionItem
{

    // This is the tag for the Logger for this class.
    private static Log log = Log.getLoggerFor(CustomCommandEventInfo.class);

    public static final long serialVersionUID = 1L;
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.customize.CustomCommandEventInfo");
    
    public static final Icon defaultIcon = ImageUtil.loadIcon("defaultcommand.png");

    private String jarUrl;
    private String iconPath;
    private String tooltip;
    private String label;
    private BitSet flags;
    private LinkedNodeList referencedFields;
    private long scopeId;
    private boolean readOnly = false;
    private boolean restricted = false;
    private boolean disabled = false;
    private transient URL resolvedUrl;
    private transient URL connectionContext;
    private transient Icon iconCache = null;
    private AvailableComponents suppressable = new AvailableComponents();
    // The menu the command is shown in, as an index of ExternalCommandInfo's menus (2 by default);
    // menuPath is the menu's path as old versions stored it.
    private int location;
    private transient String menuPath;
    private int listenerType;
    private boolean listenerEnabled;

    /**  Default constructor */
    public CustomCommandEventInfo() {
    }

    /**
     * Creates a new command with the given ID.
     */
    public CustomCommandEventInfo(long i_id) {
        setInternalId(i_id);
        localizedName = new LocalizableString();
        referencedFields = new LinkedNodeList<>();
        // The BitSet holds the three flags read by isFirstFlag, isSecondFlag and isThirdFlag (bits
        // 0, 1 and 2).
        flags = new BitSet(3);
        scopeId = 0;
        // default location
        location = 2;
    }

    /**
     * Copy constructor; the copy gets the ID -1.
     */
    public CustomCommandEventInfo(CustomCommandEventInfo orig) {

        // The copy starts unsaved with ID -1. copy() restores the original ID when an identical
        // identity is needed.
        setInternalId(-1);
        localizedName = new LocalizableString(orig.localizedName);

        jarUrl = orig.jarUrl;
        name = orig.name;
        iconPath = orig.iconPath;
        tooltip = orig.tooltip;
        label = orig.label;
        suppressable.setBits(orig.suppressable.getBits());
        // The flags are cloned so that edits to the copy do not change the original's bits.
        flags = (BitSet)orig.flags.clone();
        scopeId = orig.scopeId;
        readOnly = orig.readOnly;
        restricted = orig.restricted;
        disabled = orig.disabled;
        location = orig.location;
        listenerType = orig.listenerType;
        listenerEnabled = orig.listenerEnabled;
        connectionContext = orig.connectionContext;

        /*
         * Copy the referenced fields into a new list.
         */
        referencedFields = new LinkedNodeList<>();
        // The list is new, but the Field entries themselves are shared with the original.
        referencedFields.addAll(orig.referencedFields);

    }

    @Override
    public Object clone() {

        //Create a new Clone
        final CustomCommandEventInfo i_clone = new CustomCommandEventInfo(this);
        return i_clone;
    }

    /**
     * Resolve the given path against the server's base URL.
     */
    public static String resolvePath(String path) {
        return Util.resolveUrl(path, Util.getServerInfo().getCodeBase());
    }

    /**
     * @return the jar URL resolved against the server's base URL
     */
    public String getResolvedJarUrl() {
        return connectionContext != null ? Util.resolveUrl(jarUrl, connectionContext) : resolvePath(jarUrl);
    }

    /**
     * Sets the base URL of the session the command was defined in; the jar path is then resolved
     * against it instead of the server info's code base.
     */
    public void setConnectionContext(URL context) {
        connectionContext = context;
        resolvedUrl = null;
    }

    public URL getConnectionContext() {
        return connectionContext;
    }

    /**
     * Checks that the jar URL can be resolved, opened and read.
     */
    private void validateUrl()
        throws ExtException {

        // Check for potential problems with the jar file:
        // Throws a 'be nice' exception with a text specific to all cases
        // Do not re-run if we already have identified a URL reference

        if (resolvedUrl == null && jarUrl != null && jarUrl.length() > 0) {
            String url = null;
            try {
                url = getResolvedJarUrl();
                resolvedUrl = new URL(url);
            }
            catch (MalformedURLException mfe) {
                throw new ExtException(mfe, MessageFormat.format(bundle.getString("MalError"), url));
            }

            URLConnection conn;
            try {
                conn = resolvedUrl.openConnection();
            }
            catch (IOException ioe) {
                // The cached URL is cleared on every failure path, so the next call retries the
                // whole check instead of trusting a half-validated URL.
                resolvedUrl = null;
                throw new ExtException(ioe, MessageFormat.format(bundle.getString("ConnectionError"), url));
            }
            try {
                // Fetching the content is what proves the jar is reachable. Opening the connection
                // alone does not contact the server.
                Object content = conn.getContent();
                if (content instanceof InputStream) {
                    ((InputStream) content).close();
                }
            }
            catch (IOException ioe) {
                resolvedUrl = null;
                throw new ExtException(ioe, MessageFormat.format(bundle.getString("ContentError"), url));
            }
        }
    }

    /**
     * Create a custom listener
     * @return the listener, loaded on first use
     */
    @Override
    public EventListener createListener()
        throws ExtException {

        // Test for jar exceptions first (throws ExtException)
        validateUrl();

    	// Load listener, if not already loaded
        if (listener == null) {
            // Loaded through this class's own class loader, so the listener class must be visible
            // to it. The result is cached in listener for later calls.
            listener =  loadListener(name, getClass().getClassLoader());

            //Trigger Icon being reloaded in case it cannot be loaded from a disconnected state
            if (listener != null && iconCache == defaultIcon && iconPath != null && iconPath.length() >0) {
                 iconCache = null;
            }
        }
        return listener;
    }

    public static EventListener loadListener(String className, ClassLoader classLoader)
         throws ExtException {
        EventListener listener = null;
        try {
            Class<?> clazz = (Class<?>) classLoader.loadClass(className);
            Object obj = clazz.newInstance();
            listener = (EventListener)obj;	//not statically resolvable, so we must instantiate dynamically
        }
        catch (ClassNotFoundException e) {
            throw new ExtException(MessageFormat.format(bundle.getString("ClassNotFoundException_trying"), className));
        }
        catch (ClassCastException ce) {
            throw new ExtException(MessageFormat.format(bundle.getString("ClassCastException_trying"), className));
        }
        catch (Throwable e) {
            //getting some reflection exceptions here
            throw ExtException.wrap(e, "Failed while creating custom listener " + className + " (PSServletListener.getListener()).");
        }
        return listener;
    }

    @Override
    public Icon getIcon() {

    	//minimize overhead for returning quick
        if (iconCache != null) { return iconCache; }

        if (disabled || iconPath == null || iconPath.length() < 1) {
            iconCache = defaultIcon;
        }
        else {
            //work around case where icon cache can't be created when disconnected from the server
            //only load if we have an accessible jar, and only right after jar is accessible
            try {
                // A jar problem here leaves the default icon in place rather than failing icon
                // display.
                validateUrl();

                if(Client.getInstance().getUserOptions().getGlobalOptions().isSkipBlank()){
                    //Look for xxx-large.png instead of xxx.png
                    int index = iconPath.lastIndexOf('.');
                    if (index > 0) {
                        String largeIconPath = iconPath.substring(0, index) + "-large" + iconPath.substring(index);
                        URL iconUrl = getClass().getClassLoader().getResource(largeIconPath);
                        if (iconUrl != null) {
                            iconCache = new ImageIcon(iconUrl);
                        }
                    }
                }

                // Reached when large icons are off or no large variant was found, so the plain
                // icon path is the fallback.
                if (iconCache == null) {
                    URL iconUrl = getClass().getClassLoader().getResource(iconPath);
                    if (iconUrl != null) {
                        iconCache = new ImageIcon(iconUrl);
                    }
                    else {
                        iconCache = defaultIcon;
                    }
                }
            }
            catch (ExtException ext) {
                iconCache =  defaultIcon;
            }
        }
        return iconCache;
    }

    /**
     * Write the object to the external stream.
     * This routine intentionally omits the listener and the transient fields
     */
    @Override
    public void writeExternal(ObjectOutput xterno)
        throws IOException {

        // current format version
        xterno.writeInt(7);

        // The write order is the stream format. Any new field must be appended after the last one,
        // and the version above must be bumped, with readExternal gating its read on that version.
        xterno.writeObject(localizedName);
        xterno.writeInt(listenerType);
        xterno.writeObject(name);
        xterno.writeBoolean(listenerEnabled);
        xterno.writeLong(getInternalId());

        xterno.writeObject(jarUrl);
        xterno.writeObject(iconPath);
        xterno.writeObject(tooltip);
        xterno.writeObject(label);
        xterno.writeObject(referencedFields);
        // The suppressable state is stored as a plain long of bits, not as an object, and
        // readExternal rebuilds it with setBits.
        xterno.writeLong(suppressable.getBits());
        xterno.writeObject(flags);
        xterno.writeLong(scopeId);
        xterno.writeBoolean(readOnly);

        // new for version 3
        xterno.writeInt(location);
        
        // new for version 6
        xterno.writeBoolean(restricted);
        
        // new for version 7
        xterno.writeBoolean(disabled);

    }

    /**
     * Read the object from the external stream.
     */
    @Override
    public void readExternal(ObjectInput xterno)
        throws IOException, ClassNotFoundException {

        // version indicator
        int version = xterno.readInt();

        // action command UI
        Object tmp = xterno.readObject();
        if (tmp instanceof LocalizableString) {
            localizedName = (LocalizableString)tmp;
        } else {
            localizedName = new LocalizableString((String)tmp);
        }
        listenerType = xterno.readInt();

        // custom
        name = (String)xterno.readObject();
        listenerEnabled = xterno.readBoolean();
        setInternalId(xterno.readLong());

        jarUrl = (String)xterno.readObject();
        iconPath = (String)xterno.readObject();
        tooltip = (String)xterno.readObject();
        label = (String)xterno.readObject();
        referencedFields = (LinkedNodeList)xterno.readObject();

        long v = xterno.readLong();
        if (version < 2 && v > 0) {
            // Version 0 and 1 streams predate the current bit layout, so a non-zero mask is
            // widened by OR-ing in the extra bits; a stored 0 stays 0.
            v |= -32774L;
        }
        suppressable.setBits(v);
        // Streams older than version 5 get their suppression defaults reset after the bits are
        // applied, so these defaults override what was read.
        if (version < 5) {
            suppressable.keepOnlyBaseComponents();
        }

        flags = (BitSet)xterno.readObject();
        scopeId = xterno.readLong();
        readOnly = xterno.readBoolean();

        // The field order here must mirror writeExternal. Version 0 has no location at all and
        // falls back to the default 2, and versions 1 and 2 store a menu path that is turned into
        // a location index.
        if (version == 0) {
            location = 2;
        }
        else if (version > 0 && version < 3 ) {
            menuPath = (String)xterno.readObject();
            location = ExternalCommandInfo.indexOfMenu(menuPath);
        }
        else {
            //>= version 3
            location = xterno.readInt();
        }
        // The restricted flag exists only from version 6 and disabled only from version 7. Older
        // streams keep the field initializers (false).
        if (version > 5) {
            restricted = xterno.readBoolean();
        }
        if (version > 6) {
            disabled = xterno.readBoolean();
        }

    }
    
    /**
     * Contains references to any field?
     * 
     * @param fieldKey fieldKey
     * @return true if referenced
     */
    @Override
    public boolean referencesItem(Object fieldKey) {
    	
	    ExtIterator iterator = referencedFields.extIterator();
	    iterator.reset();
	    while (iterator.hasNext()) {
	        Field field = (Field)iterator.next();
	
	        // Resolve to the given fields
	        if (field.getFieldId() > 0 && Field.refersTo(field, fieldKey) ) {
	            return true;
	        }
	    }
	    return false;
    }

    /**
     * Resolve self (CustomCommandEventInfo) fields, and all referenced fields
     *
     * @param sb Sandbox, with available resolver
     */
    @Override
    public boolean resolveAndValidate(Sandbox sb, int ru, HashSet sh) {

        // Copies every setting from the command registered under the same ID. It returns false
        // when that command is missing or is a different command type.
        final UICommandInfo resolvedObj = sb.getUICommands().findByInternalId(getInternalId());
        
        if (resolvedObj == null || !(resolvedObj instanceof CustomCommandEventInfo)) {
            return false;
        }
        
        final CustomCommandEventInfo resolvedCommand = (CustomCommandEventInfo)resolvedObj;
        jarUrl = resolvedCommand.jarUrl;
        name = resolvedCommand.name;
        iconPath = resolvedCommand.iconPath;
        tooltip = resolvedCommand.tooltip;
        label = resolvedCommand.label;
        // The list is shared with the resolved command, not copied, so later edits to either list
        // affect both.
        referencedFields = resolvedCommand.referencedFields;
        suppressable.setBits(resolvedCommand.suppressable.getBits());
        flags = (BitSet)resolvedCommand.flags.clone();
        scopeId = resolvedCommand.scopeId;
        readOnly = resolvedCommand.readOnly;
        restricted = resolvedCommand.restricted;
        disabled = resolvedCommand.disabled;

        //note: the LOCATION of the object is NOT affected
        menuPath = resolvedCommand.menuPath;

        /*
         * Every referenced field with a positive ID must resolve in the sandbox.
         */
        final ExtIterator iterator = referencedFields.extIterator();

        // Resolution fails as a whole if any positive-ID field does not resolve in the sandbox.
        // The copied fields above stay overwritten even when it returns false.
        for (iterator.reset(); iterator.hasNext(); ) {

            final Field field = (Field)iterator.next();

            if (field.getFieldId() > 0) {
                final Field resolvedField = (Field)field.resolveSelf(sb);

                /*
                 * The referenced objects must be in the proper Sandbox.
                 * If the object reference is unresolvable for some reason,
                 * the whole operation for importing is a complete failure
                 * for this object.
                 */
                if (resolvedField == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * @return Returns the referencedFields.
     */
    public LinkedNodeList getReferencedFields() {
        return referencedFields;
    }

    /**
     * @param referencedFields The referencedFields to set.
     */
    public void setReferencedFields(LinkedNodeList referencedFields) {
        this.referencedFields = referencedFields;
    }

    /**
     * are all fields of this type?
     *
     * @param type provider type to compare with
     */
    public boolean allFieldsHaveType(int type) {

        ExtIterator iterator = referencedFields.extIterator();
        iterator.reset();
        while (iterator.hasNext()) {
            Field field = (Field)iterator.next();
            // A null entry makes the answer false. An empty list returns true.
            if (field == null) {
                return false;
            }
            if (field.getProviderId() != type) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return Returns the jarUrl.
     */
    public String getJarUrl() {
        return jarUrl;
    }

    /**
     * @param jarUrl The jarUrl to set.
     */
    public void setJarUrl(String jarUrl) {
        this.jarUrl = jarUrl;
    }

    public String getJarName(boolean withExtension) {
        String jarName = "";
        if (jarUrl != null && jarUrl.length() > 0) {
            int startIndex = jarUrl.lastIndexOf("/") + 1;
            if (withExtension) {
                jarName = jarUrl.substring(startIndex);
            }
            else {
                // This assumes the URL contains ".jar". Without it endIndex is -1 and substring
                // throws.
                int endIndex = jarUrl.lastIndexOf(".jar");
                jarName = jarUrl.substring(startIndex, endIndex);
            }
        }
        return jarName;

    }

    public String getBaseUrl(String serverUrl)
    	throws ExtException {

    	String baseUrl = "";
         if (this.getJarUrl() != null && jarUrl.length() > 0) {
        	String url  = null;
        	try {
                url = Util.resolveUrl(this.getJarUrl(), new URL(serverUrl));
                baseUrl = url.substring(0, url.lastIndexOf("/"));
        	}
        	catch (MalformedURLException mfe) {
                throw new ExtException(mfe, MessageFormat.format(bundle.getString("MalError"), url));
            }
        }
        return baseUrl;
    }

    /**
     * Build and return an HREF string (for embedding in jnlp's)
     */
    public String buildExtensionHref(String serverUrl)
        throws ExtException {
        String href = null;
        String url = null;
        if (this.getJarUrl() != null && jarUrl.length() > 0) {
        	try {
                url = Util.resolveUrl(this.getJarUrl(), new URL(serverUrl));
                URL jarUrl = new URL(url);
                String port = "";
                // The port segment is empty when the URL has no explicit port, which gives a
                // doubled slash, for example "extensions/h//path.jnlp".
                if (jarUrl.getPort() > -1) {
                    port = new Integer(jarUrl.getPort()).toString();
                }
                // The ".jar" suffix is swapped for ".jnlp", for example "/ext/a.jar" becomes
                // "/ext/a.jnlp". A path without ".jar" throws.
                String extensionPath = jarUrl.getPath().substring(0, jarUrl.getPath().lastIndexOf(".jar"));
                // Returns null when no jar URL is set.
                href = "<extension href=\"extensions/" + jarUrl.getHost() + "/" + port + extensionPath + ".jnlp\" download=\"lazy\"/>";
        	}
        	catch (MalformedURLException mfe) {
                throw new ExtException(mfe, MessageFormat.format(bundle.getString("MalError"), url));
            }
        }
        return href;
    }

    private transient boolean unreachable = false;
    private transient boolean unsigned = false;

    public boolean isUnreachable() {
        return unreachable;
    }

    public boolean hasJarProblem() {
        return unreachable || unsigned;
    }

    public boolean verifyJarAccess(URL baseContextUrl) {

        // Both problem flags are reset on each check. They only become true when this call changes
        // the disabled or restricted state.
        unreachable = false;
        unsigned = false;

        if (jarUrl == null || jarUrl.length() == 0) {
            // With no jar, the command is re-enabled. unreachable becomes true only if this
            // changed the disabled flag.
            unreachable |= updateDisabled(false);
        }
        else {
            // check access to JAR file
            try {
                URLConnection connection  = openJarConnection(jarUrl, baseContextUrl);
            	// The 5-second timeouts keep an unreachable server from blocking this check
            	// indefinitely.
            	connection.setConnectTimeout(5000);
            	connection.setReadTimeout(5000);
            	connection.getContent();  // tests throws IOException on unavailable URL, or file

            	boolean[] results = inspectJar(connection, name, null);
                // A jar that lacks the listener class is handled like an unreachable jar, through
                // the same IOException path.
                if (! results[0]) { //missing class?
                    throw new IOException();
                }

            	unreachable |= updateDisabled(false);
                // An unsigned listener class marks the command restricted. As with unreachable,
                // unsigned is true only when the restricted state actually changed.
                if (results[1]) { //signed?
                    unsigned |= updateRestricted(false);
                }
                else {
                	unsigned |= updateRestricted(true);
                }
            }
            catch (IOException e) {
                // Any failure disables the command, and unreachable reports whether that was a
                // change.
                unreachable |= updateDisabled(true);
            	if (Util.isDebugMode()) {
            		e.printStackTrace(System.out);
            	} else {
            		log.error("Error in verifyJarAccessibility", e);
            	}
            }
        }
        return hasJarProblem();
    }

    public static URLConnection openJarConnection(String jarUrl, URL baseContextUrl)
    	throws IOException {

	    String url = null;
        try {
            url = Util.resolveUrl(jarUrl, baseContextUrl);
            URL jar = new URL(url);
            return jar.openConnection();
        }
        catch (IOException e) {
            if (Util.isDebugMode()) {
                e.printStackTrace(System.out);
            } else {
                log.error("Error in getHttpConnection", e);
            }
            // The failure is logged here and rethrown, so callers also see it.
            throw e;
        }
    }

    public static boolean[] inspectJar(URLConnection connection, String contentToCheck, String sourceToCheck) {

        CodeSigner[] signers = null;
        boolean hasClass = false;
        boolean hasSource = false;

        try {
	        if (sourceToCheck != null && sourceToCheck.length() > 0) {
	            //formats the package to be consistent with values from Jar entries
	            //(from the last period to the end of the String, no change)
	            //(from the beginning of the string to the last period, '.' -> '/')
	            int javaExtension = sourceToCheck.lastIndexOf('.');
	            
	            String sourceExtension = sourceToCheck.substring(javaExtension);
                // Only the part before the last dot has dots turned into slashes, so "a.b.C.java"
                // becomes "a/b/C.java". A name with no dot throws StringIndexOutOfBoundsException.
                String format = sourceToCheck.substring(0, javaExtension).replace('.', '/');
                sourceToCheck = format + sourceExtension;
	        }
	        // Class names map to entry paths, for example "a.b.C" becomes "a/b/C.class". The
	        // matching ignores case.
	        String classToCheck = contentToCheck.replace(".", "/") + ".class";

	        JarInputStream jarInputStream = null;
	        try {
	        	jarInputStream = new JarInputStream(connection.getInputStream());
	            JarEntry entry = jarInputStream.getNextJarEntry();

	            while (entry != null) {
	                byte[] buffer = new byte[8192];
	                int bytesRead = 0;
	                // Each entry must be read to its end before getCodeSigners returns the
	                // signers, so the body is drained here.
	                while (jarInputStream.read(buffer, 0, buffer.length) > -1) {
	                    //continue looping until file fully loaded!
	                }

	                if (entry.getName().equalsIgnoreCase(classToCheck)) {
	                    signers = entry.getCodeSigners();
	                    hasClass = true;
                    }
                    else if (sourceToCheck != null && sourceToCheck.length() > 0 && entry.getName().equalsIgnoreCase(sourceToCheck)) {
                        hasSource = true;
                    }
                    // Scanning stops early only when both a source and a class are found. With no
                    // source requested, the whole jar is read.
                    if (hasSource && hasClass) {
	                    break;
	                }
	                entry = jarInputStream.getNextJarEntry();
	            }
	        }
	        finally {
	        	if (jarInputStream != null) { jarInputStream.close(); }
	        }
        }
        catch (IOException e) {
            if (Util.isDebugMode()) {
                e.printStackTrace(System.out);
            } else {
                log.error("Error in checkJarContent", e);
            }
        }

        // Result layout: [0] class found, [1] class entry signed, [2] source found.
        boolean[] results = new boolean[3];
        results[0] = hasClass;
        results[1] = signers != null && signers.length > 0;
        results[2] = hasSource;

        return results;
    }

    /**
     * @return Returns the iconname.
     */
    public String getIconPath() {
        return iconPath;
    }
    /**
     * @param iconName The iconname to set.
     */
    public void setIconPath(String iconName) {
        this.iconPath = iconName;
    }
    /**
     * @return Returns the tooltip.
     */
    public String getTooltip() {
        return tooltip;
    }
    /**
     * @param workflowaction The tooltip to set.
     */
    public void setTooltip(String workflowaction) {
        this.tooltip = workflowaction;
    }

    /**
     * @return the label as set
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return Returns the label, or else the command's name
     */
    public String getDisplayLabel() {
        // An empty label counts as unset and falls back to the display name.
        if (label != null && label.length() > 0) {
            return label;
        }
        else {
            return localizedName.getText();
        }
    }

    public void setLabel(String serializeReasonLabel) {
        this.label = serializeReasonLabel;
    }

    /**
     * Prefixes the name with the disabled and restricted markers
     */
    @Override
    public String toString() {
        return MessageFormat.format("{0}{1}{2}",
                isDisabled() ? (CustomCommandEditDialog.bundle.getString("disabled") + " ") : "",
                isRestricted() ? (CustomCommandEditDialog.bundle.getString("restricted") + " ") : "",
                localizedName.getText());
    }

    /**
     * @return the first flag
     */
    public boolean isFirstFlag() {
        return flags.get(0);
    }

    /**
     * @return the second flag
     */
    public boolean isSecondFlag() {
        return flags.get(1);
    }

    /**
     * @return the third flag
     */
    public boolean isThirdFlag() {
        return flags.get(2);
    }

    public void setFirstFlag(boolean b) {
        flags.set(0, b);
    }

    public void setSecondFlag(boolean b) {
        flags.set(1, b);
    }

    public void setThirdFlag(boolean b) {
        flags.set(2, b);
    }

    /**
     * clear the flags
     */
    public void clearFlags() {
        flags.clear();
    }

    /**
     * @return scopeID
     */
    public long getScopeId () { return scopeId; }

    /**
     * Set scope ID
     */
    public void setScopeId (long scopeId) { this.scopeId = scopeId; }

    /**
     * @return whether a scope ID is set
     */
    public boolean hasScopeId () { return scopeId != 0; }

    /**
     * @return suppressed commandIds
     */
    public String getSuppressedList() { return suppressable.describe(); }

    /**
     * @param suppressedIds suppressed commandIds
     */
    public void setSuppressedSet(HashSet suppressedIds) {
        suppressable.setSuppressed(suppressedIds);
    }

    /**
     * @return suppressed object
     */
    public SuppressableValues getSuppressableValues() {
        return suppressable;
    }

    /**
     * @return whether suppressed
     */
    public boolean isSuppressed(long locationToTest) {
        return !suppressable.isAvailable(locationToTest);
    }

    /**
     * Return true if this object is available in a given location.
     * Returns true if it has no scope ID and is NOT suppressed there.
     *
     * @param loc location
     */
    @Override
    public boolean isAvailableIn(long loc) {
        // Any non-zero scope ID makes the command unavailable everywhere, regardless of
        // suppression.
        return !hasScopeId() && !isSuppressed(loc);
    }

    
    
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean b) {
        readOnly = b;
    }

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * @return whether the value changed
     */
    public boolean updateRestricted(boolean b) {
    	boolean changed = false;
    	// Returns true only on an actual change. verifyJarAccess relies on this to report state
    	// transitions.
    	if (restricted != b) { changed = true; }
    	restricted = b;
    	return changed;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * @return whether the value changed
     */
    public boolean updateDisabled(boolean b) {
    	boolean changed = false;
    	// Returns true only on an actual change. verifyJarAccess relies on this to report state
    	// transitions.
    	if (disabled != b) { changed = true; }
    	disabled = b;
    	return changed;
    }

	/**
     * @return copy of this item, (w/ same ID)
     */
    @Override
    public CustomCommandEventInfo copy () {
        // clone() gives the copy ID -1, so the original ID is restored here.
        final CustomCommandEventInfo newItem = (CustomCommandEventInfo)clone();
        newItem.setInternalId(getInternalId());
        return newItem;
    }

    @Override
    public List<WFActionCmdInfo.CommandParam> getParams() {
        // No parameters
        return null;
    }

    @Override
    public void setParams(List<WFActionCmdInfo.CommandParam> params) {
        // No parameters
    }

    @Override
    public boolean validate(Sandbox sb, WorkflowActionEvent e)
        throws ExtException {

        NewUICommandExtAction action = new NewUICommandExtAction(this, sb);
        action.actionPerformed(null);
        return true;
    }

    @Override
    public boolean edit(Sandbox sb, final int binding) {
        return false;
    }

    @Override
    public String getSummary() {
        return WFActionCmdInfo.resourceBundle.getString("N_A");
    }

    @Override
    public boolean isUserCommand() {
        return true;
    }

    @Override
    public boolean hasCustomParams() {
        return true;
    }

    @Override
    public SerializableReferenceProvider getSerializableReference() {
        // The reference carries only the name and ID. Everything else is rebuilt by resolve.
        CustomCommandEventInfo clone = new CustomCommandEventInfo();
        clone.localizedName = this.localizedName;
        clone.setInternalId(getInternalId());
        return clone;
    }

    @Override
    public SerializableReferenceProvider resolve(Sandbox sb) {
        SerializableReferenceProvider resolved = null;
        // Looks up by ID or by name according to the sandbox mode. In KEEP mode an unresolved
        // reference returns itself instead of null.
        Object found;
        if (sb.getResolveMode() == ResolveMode.BY_ID) {
            found = sb.getUICommands().findByInternalId(getInternalId());
        }
        else {
            found = sb.getCommandByName(this.getName());
        }
        if (found instanceof CustomCommandEventInfo) {
            resolved = (CustomCommandEventInfo) found;
        }
        if (sb.getUnresolvableMode() == UnresolvableMode.KEEP && resolved == null) {
            resolved = this;
        }
        return resolved;
    }

}
