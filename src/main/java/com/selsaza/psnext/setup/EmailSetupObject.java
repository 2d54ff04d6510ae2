/*
 * Holds the outgoing-mail settings and three groups of notification emails: batch items
 * (batchList), triggered items (customList) and template lists keyed by an integer workflow type
 * (templateHash), plus per-language copies of each group. Static factory methods build the
 * built-in emails from resource-bundle text and sandbox field tags, then append them through the
 * add methods, which make names unique. Imports and loads (addReplaceOrSkipItems, mergeFrom, the
 * cfgLoad methods) share the transient dupPrompt choice; each load saves it first and restores it
 * afterwards, so one user answer can cover a whole merge. Switching language swaps the live lists
 * with copies kept in the language maps, and the inner LocalizableSubject and LocalizableContent
 * classes read and write those copies per locale. The object is stored as a blob in the setup
 * table, and the static convert methods rewrite older stored message forms into the current lists.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterFieldBuilder;
import com.selsaza.psnext.fieldengine.OperatorField;
import com.selsaza.psnext.fieldengine.WhiteSpaceField;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.CustomEmailNamedItem;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.EmailNamedItemList;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Header;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.mail.MailClientProcessor;
import com.selsaza.psnext.mail.MailServerProcessor;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJOptionPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;

/**
 * This class manages the information necessary to send the email items to
 * specified users.
 */
public class EmailSetupObject extends PersistentObject implements Cloner, ItemReferencer, LocalizableProvider
{
	/**
	 * Fixed so that blob-stored instances still deserialize after the class gains or loses
	 * members; changing it makes every stored setup unreadable by standard Java serialization.
	 */
	public static final long serialVersionUID = 9064969670037615529L;

    /**
     * Bundle for all user-visible text built here: the default subjects and bodies, built-in item
     * names, the copy suffix used by the unique-name helpers, the validation messages and the
     * dialog strings.
     */
    public static ResourceBundle res = ExtResourceBundle.forBaseName("setup.EmailSetupObject");
    /**
     * Bundle that supplies the field-group prefixes and the loop and link markers used when old
     * token-style messages are rewritten into tag form.
     */
    public static ResourceBundle header = ExtResourceBundle.forBaseName("framework.Header");
	/**
	 * Used only to record that a duplicate prompt was answered automatically because dialogs are
	 * suppressed.
	 */
	private static Log log = Log.getLoggerFor(EmailSetupObject.class);
	
	/** duplicate handling choice, DUP_NONE until the user has been asked */
	public transient int dupPrompt = DUP_NONE;
    
    // legacy message objects, kept for upgrades
    private Vector actionMessages;
    /**
     * Read by getBatchMessages, getBatchEmailItem, getEmailItem and the batch conversion; the
     * conversion clears it and sets it to null when it finishes, so a second conversion returns at
     * once.
     */
    private Vector batchMessages;
    
    // legacy template lists, kept for upgrades
    private Vector templateLists;
    
   	/**
   	 * Vector of CustomEmail sent as batch notifications. It may be null until getBatchList or
   	 * addBatchList creates it, so methods that read the field directly guard against null, while
   	 * getBatchList never returns null.
   	 */
   	private Vector batchList;
	/**
	 * Vector of CustomEmail sent when triggered; it follows the same null rules as batchList and
	 * has its own lazy getter, getCustomList.
	 */
	private Vector customList;
	/**
	 * Maps an Integer workflow type to an EmailNamedItemList of templates. It is created lazily,
	 * with three default keys, by addTemplateHash, or with only the requested key by
	 * getFdpTemplateList; after a language switch it can be the very map stored in
	 * templateLangMap.
	 */
	private HashMap templateHash;
	/**
	 * Consulted only by getEmailItem, as the fallback when no entry of batchMessages has the
	 * requested name.
	 */
	private EmailDetailsItem batchSummaryItem;
	private long nextId = 1L;
	/**
	 * Lock token persisted through internalLockColumn in processColumns; a forced saveNoSync
	 * resets it to 0 before saving.
	 */
	private long internalLock = 0L;
	
    private String protocol;
    /**
     * Together with port, this decides isEmailEnabled: both must be non-empty strings for email to
     * count as configured.
     */
    private String server;
    private String port;
    private String admin;
    private String jndiLookupName;
    private boolean useServerValues;
    /**
     * Starts as an empty string, like the other text properties, so equals can call equals on it
     * without meeting null in a new object.
     */
    private String charset = "";
    private String authId;
    private String authPswd;
    /**
     * An empty value means getEmailURL derives the URL from the client's server base URL; a
     * non-empty value is normalized by getEmailURL to end with the main page file.
     */
    private String emailURL;
    /**
     * Client locale string. checkForLocaleChange compares it, case-insensitively, with the current
     * client locale, and getLangSet falls back to it when langSet is empty.
     */
    private String locale = "";
    /**
     * Language whose texts are currently held in the live lists. Copies for other languages live
     * in the three language maps, and an empty value makes getLangSet return locale instead.
     */
    private String langSet = "";
    /**
     * One of the ENCRYPTION_ constants. mergeFrom treats ENCRYPTION_NONE as unset and fills it
     * from the source setup.
     */
    private int encryption = 0;
    private boolean overrideUserOptions;
	
    // copies of the email lists per language
    private HashMap<String, Vector> batchLangMap;
    /**
     * Language string mapped to a Vector of CustomEmail copies of the triggered items. A copy is
     * matched to its live item by equal localized name or equal name uid, and by internal id when
     * loading or removing.
     */
    private HashMap<String, Vector> customLangMap;
    /**
     * Language string mapped to a whole copy of templateHash, with the same Integer keys and
     * EmailNamedItemList values, created by setLangMapFromEmailLists or by cfgLoadEmail.
     */
    private HashMap<String, HashMap> templateLangMap;

    
	/**
	 * These values also index the Encryption label array below, so the order of the constants and
	 * of the labels must stay the same.
	 */
	public static final int ENCRYPTION_NONE = 0;
	public static final int ENCRYPTION_SSLTLS = 1;
	public static final int ENCRYPTION_STARTTLS = 2;
	
    /** List of encryption methods supported by the protocol. */
    public static final String[] Encryption = 
    { 
    	res.getString("Encryption_None"), 
    	res.getString("Encryption_SSLTLS"), 
    	res.getString("Encryption_STARTTLS")
    };
    
    /** The EMAIL_SETUP_COL_ID is for SetUp.type of corresponding entry. */
    public static final String EMAIL_SETUP_COL_ID = "Email";
    /**
     * getEmailURL appends this file name, so a base ending in "/mail" becomes
     * ".../mail/Index.htm", and getDefaultEmailURL adds it after the server base URL.
     */
    public static final String EMAIL_URL_MAIN_PAGE = "Index.htm";
    public static final String EMAIL_URL_SUBST_TAG = "<EmailLink>";

	// Types of action messages.
    // Used as index into a vector so values are sequential
    public static final int	ACTION_NEW_ASSIGNMENT 		= 0;
	/**
	 * convertActionMsgsTo30TriggeredMsgs switches on the position in actionMessages using these
	 * values: position 0 feeds the new-assignments item, 1 the project initiation item, 2 the
	 * timesheet rework item and 3 the new issue item.
	 */
	public static final int	ACTION_INITIATE_PROJECT 	= 1;
	public static final int	ACTION_REWORK_STATUS 		= 2;
	public static final int	ACTION_ASSIGN_ISSUE 		= 3;

    // Constants for Action Message types
    public static final String ACTION_NEW_ASSIGNMENT_NAME = "NewAssignment";
    public static final String ACTION_INITIATE_PROJECT_NAME = "InitiateProject";
    public static final String ACTION_REWORK_STATUS_NAME = "ReworkStatus";
    public static final String ACTION_ASSIGN_ISSUE_NAME = "AssignIssue";

    public static final int	ACTION_MESSAGE_COUNT = 4;
	
	// Types of batch messages.
	public static final int	BATCH_TASK_COMPLETION_DUE		= 0;
	/**
	 * convertBatchMsgsTo30BatchMsgs switches on the position in batchMessages with these values,
	 * feeding the four built-in batch items in this order.
	 */
	public static final int	BATCH_TASK_COMPLETION_OVERDUE	= 1;
	public static final int	BATCH_ISSUE_DUE					= 2;
	public static final int	BATCH_ISSUE_OVERDUE				= 3;

	// Constants for batch message names.
	public static final String BATCH_TASK_COMPLETION_DUE_NAME = "TaskCompletionDue";
	public static final String BATCH_TASK_COMPLETION_OVERDUE_NAME = "TaskCompletionOverdue";
	public static final String BATCH_ISSUE_DUE_NAME = "StatusUpdateDue";
	public static final String BATCH_ISSUE_OVERDUE_NAME = "StatusUpdateOverdue";
	public static final String BATCH_SUMMARY_NAME = "BatchSummay";

	public static final int	BATCH_MESSAGE_COUNT = 4;
	
	public static final String TAG_INPUT = "%INPUT%";
	public static final String TAG_SKIP = "#SKIP#";
	
	public static final int	BATCH_LIST = 0;
	public static final int	TRIGGERED_LIST = 1;
	
	public static final int OLD_WORKFLOW_DOCUMENT_INDEX = 0;
	public static final int OLD_WORKFLOW_ISSUE_INDEX = 1;
	public static final int OLD_WORKFLOW_PROJECT_INDEX = 2;
	
	// control import dialog processing
	public static final int DUP_NONE = -1;
	/**
	 * The values equal the button positions "Add", "Replace", "Skip" in getUserDupResponse,
	 * because the dialog result index is stored directly as the duplicate choice.
	 */
	public static final int DUP_ADD = 0;
	public static final int DUP_REPLACE = 1;
	public static final int DUP_SKIP = 2;
	
    /**
     * Every text property is set to an empty string, so isEmailEnabled, equals and mergeFrom see
     * "" rather than null in a new object; the lists and maps stay null until first use.
     */
    public EmailSetupObject()
    {
    	super();
    	
    	protocol = "";
    	server = "";
    	port = "";
    	admin = "";
    	jndiLookupName = "";
    	useServerValues = false;
    	charset = "";
    	authId = "";
    	authPswd = "";
    	
    	emailURL = "";
   		overrideUserOptions = false;

   		locale = "";
       	
       	//default
       	encryption = ENCRYPTION_NONE;
       		
        nextId = 1;
    }

    /**
     * Copies the properties and the list contents of org through copyFrom. The new lists hold the
     * same CustomEmail and template list objects as org, and the language maps are shared by
     * reference.
     */
    public EmailSetupObject(EmailSetupObject org)
    {
    	super();
    	
       	this.copyFrom(org);
    }

    /**
     * Constructor.
     * @param org - setup object to copy
     * @param copyItems - set false if you just want properties
     */
    public EmailSetupObject(EmailSetupObject org, boolean copyItems)
    {
    	super();
    	
    	if(copyItems)
    		this.copyFrom(org);
    	else
    		this.copyPropsOnlyFrom(org);
    }

	/**
	 * This method adds a default due date batch to the
	 * batch list.
	 */
	public static CustomEmail addBatchAsgnSumDueDefault
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		AccessControlList acl; 
		AccessControlList accessList; 
		String curText;

		CustomEmail cust;
		String subject;
		
		// The recipient list holds only the batch-assignment owner field, so each owner receives a
		// summary of their own rows; the access list is left null for this batch item.
		acl = new AccessControlList();
		acl.addItem(new AccessItem(sandbox.getBatchAsgnFields().ownerField));
		accessList = null;
		
		subject = res.getString("Batch_Asgn_Due_subject");
		
		// Each argument fills one numbered placeholder of the bundle text: the loop and line
		// markers stay literal, and each field argument is the group tag from Header.getTagForId
		// followed by the field's tag name. The bundle text therefore has to use placeholders {0}
		// to {10} in this order.
		Object[] msgArgs = {
			"&ASGNDUELOOPBEGIN",
			"&PROJLINEBEGIN",
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().projNameField).getTagName(false, true),
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().projStartDateField).getTagName(false, true),
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().projFinishDateField).getTagName(false, true),
			"&PROJLINEEND",
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().taskNameField).getTagName(false, true),
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().asgnDaysFromTodayField).getTagName(false, true),
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().asgnFinishDateField).getTagName(false, true),
			"&ASGNDUELOOPEND",
			"&MYWORKURLLINK"
		};
		curText = MessageFormat.format(res.getString("Batch_Asgn_Due_content"), msgArgs);
		// The formatted text goes into a fresh document at offset 0, which is always a valid
		// position in an empty document, so the ignored BadLocationException is not expected here.
		ExtForumPostDocument doc = new ExtForumPostDocument();
		try {
			doc.insertString(0, curText, null);
		} catch (BadLocationException ignore) {}
		// parseSubject and parseBodyKeysDefault run after the subject and body are in place, so
		// they work on the finished text rather than on the raw bundle string.
		EmailItem emailItem = new EmailItem(-1L, 26, null, acl, accessList, subject, false, doc);
		emailItem.parseSubject(sandbox);
		emailItem.parseBodyKeysDefault(sandbox);
		String name = res.getString("BuiltIn_Batch_Asgn_Due");
		
		cust = new CustomEmail(26, name, null, null, 
				emailItem, false, true, true);
		// addBatchItem makes the name unique, so calling this twice gives a second item with the
		// copy suffix instead of two items with the same name; the item is returned so the
		// conversion code can overwrite its texts.
		email.addBatchItem(cust);
		
		return cust;
	}

	/**
	 * This method adds a default overdue batch to the
	 * batch list.
	 */
	public static CustomEmail addBatchAsgnSumOverdueDefault
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		AccessControlList acl; 
		AccessControlList accessList; 
		String curText;

		CustomEmail cust;
		String subject;
		
		acl = new AccessControlList();
		acl.addItem(new AccessItem(sandbox.getBatchAsgnFields().ownerField));
		accessList = null;
		
		subject = res.getString("Batch_Asgn_Overdue_subject");
		
		// Same layout as the due-date summary, but with the overdue loop markers and the overdue
		// bundle texts, so the two built-in items select different rows.
		Object[] msgArgs = {
			"&ASGNOVERDUELOOPBEGIN",
			"&PROJLINEBEGIN",
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().projNameField).getTagName(false, true),
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().projStartDateField).getTagName(false, true),
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().projFinishDateField).getTagName(false, true),
			"&PROJLINEEND",
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().taskNameField).getTagName(false, true),
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().asgnDaysFromTodayField).getTagName(false, true),
			Header.getTagForId(26) + ((DefaultField)sandbox.getBatchAsgnFields().asgnFinishDateField).getTagName(false, true),
			"&ASGNOVERDUELOOPEND",
			"&MYWORKURLLINK"
		};
		curText = MessageFormat.format(res.getString("Batch_Asgn_Overdue_content"), msgArgs);
		ExtForumPostDocument doc = new ExtForumPostDocument();
		try {
			doc.insertString(0, curText, null);
		} catch (BadLocationException ignore) {}
		EmailItem emailItem = new EmailItem(-1L, 26, null, acl, accessList, subject, false, doc);
		emailItem.parseSubject(sandbox);
		emailItem.parseBodyKeysDefault(sandbox);
		String name = res.getString("BuiltIn_Batch_Asgn_Overdue");
		
		cust = new CustomEmail(26, name, null, null, 
				emailItem, false, true, true);
		email.addBatchItem(cust);
		
		return cust;
	}

	/**
	 * This method adds a default issue due date batch to the
	 * batch list.
	 */
	public static CustomEmail addBatchIssueSumDueDefault
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		AccessControlList acl; 
		AccessControlList accessList; 
		String curText;

		CustomEmail cust;
		String subject;
		
		acl = new AccessControlList();
		// Issue summaries address the batch-issue owner field and use the issue field group tag,
		// with location grouping markers in place of the project line markers.
		acl.addItem(new AccessItem(sandbox.getBatchIssueFields().ownerField));
		accessList = null;
		
		subject = res.getString("Batch_Issue_Due_subject");
		
		// Thirteen arguments fill placeholders {0} to {12}; the literal icon-link marker sits
		// between the due-date field and the type field in the body.
		Object[] msgArgs = {
			"&ISSUEDUELOOPBEGIN",
			"&LOCLINEBEGIN",
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().locationField).getTagName(false, true),
			"&LOCLINEEND",
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().titleField).getTagName(false, true),
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().deltaDaysField).getTagName(false, true),
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().dueDateField).getTagName(false, true),
			"&ISSUEOPENICONLINK",
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().typeNameField).getTagName(false, true),
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().priorityField).getTagName(false, true),
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().descriptionField).getTagName(false, true),
			"&ISSUEDUELOOPEND",
			"&ISSUEURLLINK"
		};
		curText = MessageFormat.format(res.getString("Batch_Issue_Due_content"), msgArgs);
		ExtForumPostDocument doc = new ExtForumPostDocument();
		try {
			doc.insertString(0, curText, null);
		} catch (BadLocationException ignore) {}
		EmailItem emailItem = new EmailItem(-1L, 27, null, acl, accessList, subject, false, doc);
		emailItem.parseSubject(sandbox);
		emailItem.parseBodyKeysDefault(sandbox);
		String name = res.getString("BuiltIn_Batch_Issue_Due");
		
		cust = new CustomEmail(27, name, null, null, 
				emailItem, false, true, true);
		email.addBatchItem(cust);
		
		return cust;
	}

	/**
	 * This method adds a default issue overdue batch to the
	 * batch list.
	 */
	public static CustomEmail addBatchIssueSumOverdueDefault
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		AccessControlList acl; 
		AccessControlList accessList; 
		String curText;

		CustomEmail cust;
		String subject;
		
		acl = new AccessControlList();
		acl.addItem(new AccessItem(sandbox.getBatchIssueFields().ownerField));
		accessList = null;
		
		subject = res.getString("Batch_Issue_Overdue_subject");
		
		Object[] msgArgs = {
			"&ISSUEOVERDUELOOPBEGIN",
			"&LOCLINEBEGIN",
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().locationField).getTagName(false, true),
			"&LOCLINEEND",
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().titleField).getTagName(false, true),
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().deltaDaysField).getTagName(false, true),
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().dueDateField).getTagName(false, true),
			"&ISSUEOVERDUEICONLINK",
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().typeNameField).getTagName(false, true),
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().priorityField).getTagName(false, true),
			Header.getTagForId(27) + ((DefaultField)sandbox.getBatchIssueFields().descriptionField).getTagName(false, true),
			"&ISSUEOVERDUELOOPEND",
			"&ISSUEURLLINK"
		};
		curText = MessageFormat.format(res.getString("Batch_Issue_Overdue_content"), msgArgs);
		ExtForumPostDocument doc = new ExtForumPostDocument();
		try {
			doc.insertString(0, curText, null);
		} catch (BadLocationException ignore) {}
		EmailItem emailItem = new EmailItem(-1L, 27, null, acl, accessList, subject, false, doc);
		emailItem.parseSubject(sandbox);
		emailItem.parseBodyKeysDefault(sandbox);
		String name = res.getString("BuiltIn_Batch_Issue_Overdue");
		
		cust = new CustomEmail(27, name, null, null, 
				emailItem, false, true, true);
		email.addBatchItem(cust);
		
		return cust;
	}

	/**
	 * This method adds a default project initiation email to the triggered list.
	 */
	public static CustomEmail addProjInitTriggeredDefault
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		AccessControlList acl; 
		AccessControlList accessList; 
		String curText;

		CustomEmail cust;
		String subject;
		
		acl = new AccessControlList();
		// manager fields of the project
		acl.addItem(new AccessItem(sandbox.getProjectFields().manager1Field));
		// All three manager fields of the project are recipients, so every filled manager slot
		// receives the initiation mail; the access list here is an empty list rather than null.
		acl.addItem(new AccessItem(sandbox.getProjectFields().manager2Field));
		acl.addItem(new AccessItem(sandbox.getProjectFields().manager3Field));
		accessList = new AccessControlList();
		
		// The subject itself is formatted with the project name tag, so parseSubject sees a tag to
		// resolve.
		subject = MessageFormat.format(res.getString("Project_initiate_subject"),
				Header.getTagForId(1) + ((DefaultField)sandbox.getProjectFields().nameField).getTagName(false, true));
		
		Object[] msgArgs = {
			Header.getTagForId(1) + ((DefaultField)sandbox.getProjectFields().nameField).getTagName(false, true),
			Header.getTagForId(1) + ((DefaultField)sandbox.getProjectFields().scheduledStartField).getTagName(false, true),
			Header.getTagForId(1) + ((DefaultField)sandbox.getProjectFields().scheduledFinishField).getTagName(false, true),
			Header.getTagForId(1) + ((DefaultField)sandbox.getProjectFields().manager1Field).getTagName(false, true),
			Header.getTagForId(1) + ((DefaultField)sandbox.getProjectFields().manager2Field).getTagName(false, true),
			Header.getTagForId(1) + ((DefaultField)sandbox.getProjectFields().manager3Field).getTagName(false, true),
			"&PLANNERURLLINK"
		};
		curText = MessageFormat.format(res.getString("Project_initiate_content"), msgArgs);
		ExtForumPostDocument doc = new ExtForumPostDocument();
		try {
			doc.insertString(0, curText, null);
		} catch (BadLocationException ignore) {}
		EmailItem emailItem = new EmailItem(-1L, 1, null, acl, accessList, subject, false, doc);
		emailItem.parseSubject(sandbox);
		emailItem.parseBodyKeysDefault(sandbox);
		String name = res.getString("BuiltIn_Project_Initiate");
		
		// default filter: project field equal to 1
		FilterFieldBuilder builder = new FilterFieldBuilder(sandbox, sandbox.getProjectFields());
		// The nodes are appended in reading order (field, blank, operator, blank, constant) and
		// FilterFieldBuilder parses that sequence into one FilterField; reordering the nodes
		// changes or breaks the filter.
		LinkedNodeList lnl = new LinkedNodeList();
		lnl.add(sandbox.getProjectFields().initiated);
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(7)));
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(new ConstantField(new FieldIntegerData(sandbox, 1)));

		FilterField filterField = builder.buildFilter(null,
			null, -1, 4, lnl, FieldDataOperator.getParentOperator());

		// A triggered item needs at least one set bit: validateLists reports a triggered entry
		// whose recipient bits are null or empty.
		BitSet b = new BitSet();
		b.set(1, true);

		cust = new CustomEmail(1, name, 
				filterField, b, emailItem, false, true, false);
		email.addCustomItem(cust);
		
		return cust;
	}

	/**
	 * This method adds a default publish new assignment to the triggered list.
	 */
	public static CustomEmail addProjPubNewAsgnsTriggeredDefault
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		AccessControlList acl; 
		AccessControlList accessList; 
		String curText;

		CustomEmail cust;
		String subject;
		
		acl = new AccessControlList();
		acl.addItem(new AccessItem(sandbox.getAsgnSummaryFields().ownerField));
		accessList = new AccessControlList();
		
		subject = MessageFormat.format(res.getString("Proj_new_asgns_subject"),
			header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().projNameField.getName());
		
		Object[] msgArgs = {
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().projNameField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().projStartField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().projFinishField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().projMgr1Field).getTagName(false, true),
				"&ASGNLOOPBEGIN",	
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().taskNameField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().asgnStartField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().asgnFinishField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().asgnEffortField).getTagName(false, true),	
				"&ASGNLOOPEND",
				"&MYWORKURLLINK"
		};
		curText = MessageFormat.format(res.getString("Proj_new_asgns_content"), msgArgs);
		ExtForumPostDocument doc = new ExtForumPostDocument();
		try {
			doc.insertString(0, curText, null);
		} catch (BadLocationException ignore) {}
		EmailItem emailItem = new EmailItem(-1L, 25, null, acl, accessList, subject, false, doc);
		emailItem.parseSubject(sandbox);
		emailItem.parseBodyKeysDefault(sandbox);
		String name = res.getString("BuiltIn_New_Project_Asgns");
		
		// The item is constructed without a filter and its filter is added afterwards with
		// addFilter, because the filter is built over the assignment fields rather than the
		// summary fields used by the email body.
		Field f = null;
		BitSet b = new BitSet();
		b.set(18, true);
		cust = new CustomEmail(25, name, 
				f, b, emailItem, false, true, false);
		// The node sequence compares the assignment version id with the project version id through
		// the project reference, so it mixes assignment and project fields in one expression.
		FilterFieldBuilder builder = new FilterFieldBuilder(sandbox, sandbox.getAssignmentFields());
		LinkedNodeList lnl = new LinkedNodeList();
		lnl.add(sandbox.getAssignmentFields().versionIdField);
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(10)));
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(sandbox.getAssignmentFields().projectReferenceField);
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(14)));
		lnl.add(sandbox.getProjectFields().versionIdField);
		FilterField filter = builder.buildFilter(null, null, -1, 4, lnl, FieldDataOperator.getParentOperator());
		cust.addFilter(filter);

		email.addCustomItem(cust);
		
		return cust;
	}

	/**
	 * This method adds a default publish changed assignment to the triggered list.
	 */
	public static CustomEmail addProjPubChangedAsgnsTriggeredDefault
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		AccessControlList acl; 
		AccessControlList accessList; 
		String curText;

		CustomEmail cust;
		String subject;
		
		acl = new AccessControlList();
		acl.addItem(new AccessItem(sandbox.getAsgnSummaryFields().ownerField));
		accessList = new AccessControlList();
		
		subject = MessageFormat.format(res.getString("Proj_mod_asgns_subject"),
			header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().projNameField.getName());
		
		Object[] msgArgs = {
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().projNameField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().projStartField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().projFinishField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().projMgr1Field).getTagName(false, true),
				"&ASGNLOOPBEGIN",	
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().taskNameField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().asgnStartField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().asgnFinishField).getTagName(false, true),
				Header.getTagForId(25) + ((DefaultField)sandbox.getAsgnSummaryFields().asgnEffortField).getTagName(false, true),	
				"&ASGNLOOPEND",
				"&MYWORKURLLINK"
		};
		curText = MessageFormat.format(res.getString("Proj_mod_asgns_content"), msgArgs);
		ExtForumPostDocument doc = new ExtForumPostDocument();
		try {
			doc.insertString(0, curText, null);
		} catch (BadLocationException ignore) {}
		EmailItem emailItem = new EmailItem(-1L, 25, null, acl, accessList, subject, false, doc);
		emailItem.parseSubject(sandbox);
		emailItem.parseBodyKeysDefault(sandbox);
		String name = res.getString("BuiltIn_Mod_Project_Asgns");
		
		Field f = null;
		BitSet b = new BitSet();
		b.set(18, true);
		cust = new CustomEmail(25, name, 
				f, b, emailItem, false, true, false);
		FilterFieldBuilder builder = new FilterFieldBuilder(sandbox, sandbox.getAssignmentFields());
		LinkedNodeList lnl = new LinkedNodeList();
		// Operator 26 opens a group and 27 closes it, the same pairing CustomItemconvertFor35 uses
		// when it groups several conditions. Here a version comparison is combined with a group
		// over the two assignment change fields.
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(26)));
		lnl.add(sandbox.getAssignmentFields().versionIdField);
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(8)));
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(sandbox.getAssignmentFields().projectReferenceField);
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(14)));
		lnl.add(sandbox.getProjectFields().versionIdField);
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(27)));
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(30)));
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(26)));
		// totalEffortChangedField and scheduleChangedField appear in this filter;
		// usingAssignmentChangeFields looks for exactly these fields in the first filter of active
		// special items of type 25.
		lnl.add(sandbox.getAssignmentFields().totalEffortChangedField);
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(31)));
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(sandbox.getAssignmentFields().scheduleChangedField);
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(27)));
		FilterField filter = builder.buildFilter(null, null, -1, 4, lnl, FieldDataOperator.getParentOperator());
		cust.addFilter(filter);

		email.addCustomItem(cust);
		
		return cust;
	}

	/**
	 * This method adds a default timesheet rework email to the triggered list.
	 */
	public static CustomEmail addTimesheetReworkTriggeredDefault
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		AccessControlList acl; 
		AccessControlList accessList; 
		String curText;

		CustomEmail cust;
		String subject;
		
		acl = new AccessControlList();
		// The timesheet's resource internal id field is the only recipient, and the access list is
		// null.
		acl.addItem(new AccessItem(sandbox.getTimesheetFields().resourceInternalIdField));
		accessList = null;
		
		subject = res.getString("TS_rework_subject");
	
		ExtForumPostDocument doc = new ExtForumPostDocument();
		Object[] msgArgs = {
			Header.getTagForId(23) + ((DefaultField)sandbox.getTimesheetFields().startField).getTagName(false, true),
			Header.getTagForId(23) + ((DefaultField)sandbox.getTimesheetFields().finishField).getTagName(false, true),
			"&MYWORKURLLINK"
		};
		curText = MessageFormat.format(res.getString("TS_rework_content"), msgArgs);
		try {
			doc.insertString(0, curText, null);
		} catch (BadLocationException ignore) {}
		EmailItem emailItem = new EmailItem(-1L, 23, null, acl, accessList, subject, false, doc);
		emailItem.parseSubject(sandbox);
		emailItem.parseBodyKeysDefault(sandbox);
		String name = res.getString("BuiltIn_Timesheet_Rework");
		
		// default filter: status equal to rework
		FilterFieldBuilder builder = new FilterFieldBuilder(sandbox, sandbox.getTimesheetFields());
		// The filter compares the timesheet status field with the string constant "rework" using
		// the same node pattern as the project initiation filter.
		LinkedNodeList lnl = new LinkedNodeList();
		lnl.add(sandbox.getTimesheetFields().statusField);
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(7)));
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(new ConstantField(new FieldStringData(sandbox, "rework")));

		FilterField filterField = builder.buildFilter(null,
			null, -1, 4, lnl, FieldDataOperator.getParentOperator());

		// The trigger bit differs per built-in item; the timesheet item sets bit 3.
		BitSet b = new BitSet();
		b.set(3, true);

		cust = new CustomEmail(23, name, 
			filterField, b, emailItem, false, true, false);

		email.addCustomItem(cust);
		
		return cust;
	}
	
	/**
	 * This method adds a default calendar rework email to the triggered list.
	 */
	public static CustomEmail addCalReworkTriggeredDefault
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		AccessControlList acl; 
		AccessControlList accessList; 
		String curText;

		CustomEmail cust;
		String subject;
		
		acl = new AccessControlList();
		// The calendar owner receives the mail, and the body lists the period, status and reason
		// tags.
		acl.addItem(new AccessItem(sandbox.getCalendarFields().ownerField));
		accessList = null;
		
		subject = res.getString("Cal_rework_subject");
	
		ExtForumPostDocument doc = new ExtForumPostDocument();
		Object[] msgArgs = {
			Header.getTagForId(24) + ((DefaultField)sandbox.getCalendarFields().period).getTagName(false, true),
			Header.getTagForId(24) + ((DefaultField)sandbox.getCalendarFields().statusField).getTagName(false, true),
			Header.getTagForId(24) + ((DefaultField)sandbox.getCalendarFields().reasonField).getTagName(false, true),
			"&MYWORKURLLINK"
		};
		curText = MessageFormat.format(res.getString("Cal_rework_content"), msgArgs);
		try {
			doc.insertString(0, curText, null);
		} catch (BadLocationException ignore) {}
		EmailItem emailItem = new EmailItem(-1L, 24, null, acl, accessList, subject, false, doc);
		emailItem.parseSubject(sandbox);
		emailItem.parseBodyKeysDefault(sandbox);
		String name = res.getString("BuiltIn_Calendar_Rework");
		
		// default filter: status equal to rework
		FilterFieldBuilder builder = new FilterFieldBuilder(sandbox, sandbox.getCalendarFields());
		LinkedNodeList lnl = new LinkedNodeList();
		lnl.add(sandbox.getCalendarFields().statusField);
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(7)));
		lnl.add(new WhiteSpaceField(sandbox, " "));
		lnl.add(new ConstantField(new FieldStringData(sandbox, "rework")));

		FilterField filterField = builder.buildFilter(null,
			null, -1, 4, lnl, FieldDataOperator.getParentOperator());

		// The calendar rework item sets bit 4 and uses its own status-equals-"rework" filter over
		// the calendar fields.
		BitSet b = new BitSet();
		b.set(4, true);

		cust = new CustomEmail(24, name, 
			filterField, b, emailItem, false, true, false);

		email.addCustomItem(cust);
		
		return cust;
	}
	
	/**
	 * This method adds a default new issue to the triggered list.
	 */
	public static CustomEmail addNewIssueTriggeredDefault
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		AccessControlList acl; 
		AccessControlList accessList; 
		String curText;

		CustomEmail cust;
		String subject;
		
		acl = new AccessControlList();
		// The responsible field of the issue is the only recipient; the access list is an empty
		// list.
		acl.addItem(new AccessItem(sandbox.getIssueFields().responsible));
		accessList = new AccessControlList();
		
		subject = res.getString("New_issue_subject");
	
		ExtForumPostDocument doc = new ExtForumPostDocument();
		Object[] msgArgs = {
			Header.getTagForId(17) + ((DefaultField)sandbox.getIssueFields().title).getTagName(false, true),
			Header.getTagForId(17) + ((DefaultField)sandbox.getIssueFields().threadLocation).getTagName(false, true),
			Header.getTagForId(17) + ((DefaultField)sandbox.getIssueFields().issueType).getTagName(false, true),
			Header.getTagForId(17) + ((DefaultField)sandbox.getIssueFields().priority).getTagName(false, true),
			Header.getTagForId(17) + ((DefaultField)sandbox.getIssueFields().dueDate).getTagName(false, true),
			Header.getTagForId(17) + ((DefaultField)sandbox.getIssueFields().description).getTagName(false, true),	
			"&ISSUEURLLINK"
		};
		curText = MessageFormat.format(res.getString("New_issue_content"), msgArgs);
		try {
			doc.insertString(0, curText, null);
		} catch (BadLocationException ignore) {}
		EmailItem emailItem = new EmailItem(-1L, 17, null, acl, accessList, subject, false, doc);
		emailItem.parseSubject(sandbox);
		emailItem.parseBodyKeysDefault(sandbox);
		String name = res.getString("BuiltIn_New_Issue");
		
		// No filter is given, so only the trigger bit (12) decides when this item applies.
		Field f = null;
		BitSet b = new BitSet();
		b.set(12, true);
		cust = new CustomEmail(17, name, 
				f, b, emailItem, false, true, false);

		email.addCustomItem(cust);
		
		return cust;
	}
	
	/**
	 * This method inserts all the default built in batch email notification items.
	 */
	public static void addBatchDefaults
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		// Order sets the order in batchList. Each call goes through addBatchItem, so running this
		// on a list that already holds the built-ins adds copy-suffixed items rather than skipping
		// them.
		addBatchAsgnSumDueDefault(sandbox, email);
		addBatchAsgnSumOverdueDefault(sandbox, email);
		addBatchIssueSumDueDefault(sandbox, email);
		addBatchIssueSumOverdueDefault(sandbox, email);
	}

	/**
	 * This method inserts all the default built in triggered email notification items.
	 */
	public static void addTriggeredDefaults
	(
		Sandbox sandbox,
		EmailSetupObject email
	)
	{
		// Adds the six built-in triggered items in this order, each made unique by addCustomItem.
		addProjInitTriggeredDefault(sandbox, email);
		addProjPubNewAsgnsTriggeredDefault(sandbox, email);
		addProjPubChangedAsgnsTriggeredDefault(sandbox, email);
		addTimesheetReworkTriggeredDefault(sandbox, email);
		addCalReworkTriggeredDefault(sandbox, email);
		addNewIssueTriggeredDefault(sandbox, email);
	}
	
	/**
	 * This method creates a new EmailSetupObject
	 * with all supported templates and no batch or triggered items.
	 */
	public static EmailSetupObject getEmailSetupObjectDefault(Sandbox sandbox)
	{
		// The lists stay null; only the template map is filled, with the same three keys (22, 17,
		// 1) that addTemplateHash uses.
		EmailSetupObject email = new EmailSetupObject();
		HashMap templateHash = new HashMap();
		
		// Each list is titled with the field list name of its key followed by the "Workflows"
		// text.
		templateHash.put(22, 
				new EmailNamedItemList(FieldListProvider.listNames[22] + " " + res.getString("Workflows"), 22));
		templateHash.put(17, 
				new EmailNamedItemList(FieldListProvider.listNames[17] + " " + res.getString("Workflows"), 17));
		templateHash.put(1, 
				new EmailNamedItemList(FieldListProvider.listNames[1] + " " + res.getString("Workflows"), 1));
		
        email.setTemplateHashMap(templateHash);
        // The locale is taken from the current client, so the new object starts in the client's
        // language.
        email.setLocale(Util.getLocaleString()); 
    	return email;
	}
	
    /**
     * @return the protocol
     */
    public String getProtocol() 
    {
    	return protocol;
    }

    /**
     * @param protocol the protocol to set
     */
    public void setProtocol(String protocol) 
    {
    	this.protocol = protocol;
    }
	
	/**
	 * @return the server
	 */
	public String getServer() 
	{
		return server;
	}
	
	/**
	 * @param server the server to set
	 */
	public void setServer(String server) 
	{
		this.server = server;
	}

	/**
	 * @return the port
	 */
	public String getPort() 
	{
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(String port) 
	{
		this.port = port;
	}

	/**
	 * @return Returns the encryption type
	 */
	public int getEncryption() 
	{
		return encryption;
	}

	/**
	 * @param encryption the type to set
	 */
	public void setEncryption(int encryption) 
	{
		this.encryption = encryption;
	}

    /**
     * @return the admin
     */
    public String getAdmin()
    {
        return admin;
    }

    /**
     * @param admin the admin to set
     */
    public void setAdmin(String admin) 
    {
    	this.admin = admin;
    }
	
    public String getDefaultEmailURL()
    {
    	//default URL built from the server address
    	String t = "";
		// Only a client knows the server base URL; on the server side the default stays an empty
		// string.
		if(Util.isClientMode())
		{
			t = Util.getServerInfo().getBaseURL().toString();
			// A slash is added only when missing, so a base ending in "/app" and one ending in
			// "/app/" both give ".../app/Index.htm".
			t = t.endsWith("/") ? t : (t + "/");
			t += EMAIL_URL_MAIN_PAGE;
		}
		return t;
    }
    
    public String getEmailURL()
    {
		// An empty stored URL is replaced by the default each time it is read. A stored URL that
		// does not already end in "/Index.htm" is normalized in place: ".../mail" and ".../mail/"
		// both become ".../mail/Index.htm", and the field keeps the new value.
		if(emailURL == null || emailURL.length() == 0)
		{
			return getDefaultEmailURL();
		}
		
		//ensure the URL points to the main page file
		if(!emailURL.endsWith("/" + EMAIL_URL_MAIN_PAGE))
			emailURL = emailURL.endsWith("/") ? (emailURL + EMAIL_URL_MAIN_PAGE) : (emailURL + "/" + EMAIL_URL_MAIN_PAGE);
		return emailURL;
    }
    
    public void setEmailURL(String url)
    {
    	emailURL = url;
    }
    
	public boolean isEmailEnabled()
	{
		// Only server and port are checked; protocol, credentials and encryption do not affect
		// whether email counts as enabled.
		if(server == null || server.length() == 0  || port == null || port.length() == 0)
		{
			return false;
		}
		return true;
	}

    /**
     * @return true if any batch, triggered or template item is present
     */
	public boolean hasEnabledItems()
	{
		// Batch and triggered items count only if active, but templates count whenever any
		// template list is non-empty. hasTemplateListItems goes through getTemplateHash, which
		// creates the default map when it is null.
		return hasEnabledBatchItems() || hasEnabledTriggeredItems() || hasTemplateListItems();
	}
	
	/**
	 * @return the overrideUserOptions flag
	 */
	public boolean overrideUserOptions()
	{
		return overrideUserOptions;
	}

	/**
	 * @param overrideUserOptions the overrideUserOptions to set
	 */
	public void setOverrideUserOptions(boolean overrideUserOptions) 
	{
		this.overrideUserOptions = overrideUserOptions;
	}

	/**
	 * @return the jndiLookupName
	 */
	public String getJNDILookupName() 
	{
		return jndiLookupName;
	}

	/**
	 * @param jndi the jndiLookupName to set
	 */
	public void setJNDILookupName(String jndi) 
	{
		this.jndiLookupName = jndi;
	}

	/**
	 * @return the useServerValues flag
	 */
	public boolean useServerValues()
	{
		return useServerValues;
	}

	/**
	 * @param useServerValues the useServerValues to set
	 */
	public void setUseServerValues(boolean useServerValues) 
	{
		this.useServerValues = useServerValues;
	}

	public Vector getBatchMessages()
	{
		return batchMessages;
	}
	
	public void setBatchMessages(Vector messages)
	{
		batchMessages = messages;
	}
	
	/**
	 * Never returns null: a missing map is replaced by the three default template lists before
	 * returning.
	 */
	public HashMap getTemplateHash()
	{
		//default if empty
		if(templateHash == null)
			addTemplateHash();
		
		return templateHash;
	}
	

	public void setTemplateLists(Vector lists)
	{
		templateLists = lists;
	}
	
	public void setTemplateHashMap(HashMap hash)
	{
		templateHash = hash;
	}
	
	public void setTemplateList(int type, EmailNamedItemList lst)
	{
		// Writes into templateLists by position, so that vector must already exist and have an
		// entry at type; convert30TemplateListsToHashMap later moves these lists into
		// templateHash.
		templateLists.set(type, lst);
	}
	
	public HashMap<String, Vector> getBatchLangMap()
	{
		// Created on first access so callers can put and get without checking for null; the same
		// holds for the other two language-map getters.
		if (batchLangMap == null) { batchLangMap = new HashMap<String, Vector>(); } 
		return batchLangMap;
	}
	
    public HashMap<String, Vector> getCustomLangMap()
	{
		if (customLangMap == null) { customLangMap = new HashMap<String, Vector>(); } 
		return customLangMap;
	}
	
    public HashMap<String, HashMap> getTemplateLangMap()
	{
		if (templateLangMap == null) { templateLangMap = new HashMap<String, HashMap>(); } 
		return templateLangMap;
	}
    
	public void setFdpTemplateList(int type, EmailNamedItemList emailList)
	{
		// Unlike getFdpTemplateList, this does not create the map, so templateHash must already
		// exist.
		templateHash.put(type, emailList);
	}
	
	public EmailNamedItemList getFdpTemplateList(int type)
	{
		// A missing map is created with only the requested type, not the three defaults that
		// addTemplateHash would add.
		if(templateHash == null)
		{
			templateHash = new HashMap();
			templateHash.put(type, new EmailNamedItemList(Global.getViewName(getSandbox(), type) + " " + res.getString("Workflows"), type));
		}
		
		// A type seen for the first time gets an empty list titled from the view name, so this
		// method never returns null and later adds always have a list to go into.
		if(!templateHash.keySet().contains(type))
		{
			templateHash.put(type, new EmailNamedItemList(Global.getViewName(getSandbox(), type) + " " + res.getString("Workflows"), type));
		}
		return (EmailNamedItemList)templateHash.get(type);
	}
	
	/**
	 * Checks all the template lists to determine if any template is present.
	 */
	public boolean hasTemplateListItems()
	{
		// True as soon as one list has an entry; empty lists for known types do not count.
		if (getTemplateHash() != null && getTemplateHash().size() > 0)
		{
			Collection col = getTemplateHash().values();
			Iterator iter = col.iterator();
			while (iter.hasNext())
			{
				EmailNamedItemList lst = (EmailNamedItemList)iter.next();
				if (lst.size() > 0)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * This method adds a new EmailNamedItem to the list of email templates.
	 * Duplicates are handled according to the duplicate response.
	 * @param listType - list type
	 * @param emailItem
	 */
	public void addTemplateItem(int listType, EmailNamedItem emailItem, int duplicateResponse)
	{
		EmailNamedItemList list = getFdpTemplateList(listType);
		// DUP_ADD keeps both items by renaming the new one. A name clash with DUP_REPLACE swaps in
		// the new item; a clash with any other value, including DUP_SKIP and DUP_NONE, drops the
		// new item. With no clash the item is appended under its own name.
		if(duplicateResponse == DUP_ADD)
		{
			addTemplateItem(listType, emailItem);
		}
		else if(templateEmailExists(list, emailItem.getName(), -1))
		{
			if(duplicateResponse == DUP_REPLACE)
			{
				replaceTemplateListItem(list, emailItem);
			}
		}
		else
		{
			//no duplicate
			list.add(emailItem);
		}
	}

	/**
	 * This method adds a new EmailNamedItem to the list of email templates.
	 * Duplicate names are not allowed, the name will be uniquified.
	 * @param listType - list type
	 * @param emailItem
	 */
	public void addTemplateItem(int listType, EmailNamedItem emailItem)
	{
		//try to uniquify the name
		EmailNamedItemList list = getFdpTemplateList(listType);
		String orgName = emailItem.getName();
		// The item's own name is changed before it is stored, so the caller's object shows the
		// final name afterwards.
		emailItem.setName(getUniqueTemplateName(list, orgName));
		getFdpTemplateList(listType).add(emailItem);
	} 
	
	static public String getUniqueTemplateName(EmailNamedItemList list, String orgName)
	{
		// The proposal starts as the unchanged original name, so a name that is free is kept as
		// is. Only when it is taken are numbered copies tried: with copy text C, "Report" gives
		// "Report"+C+"1", then "Report"+C+"2" and so on.
		String proposedName = orgName;
		int num = 1;
		// An existing copy suffix is cut off before numbering, so importing "Report"+C+"3" again
		// yields "Report"+C+"1" (or the next free number) rather than stacking suffixes.
		int orgNum = orgName.lastIndexOf(res.getString("_Copy_"));
		
		// strip an existing copy suffix
		if(orgNum > -1)
		{
			orgName = orgName.substring(0, orgNum);
		}
		
		while(templateEmailExists(list, proposedName, -1))
		{
			proposedName = orgName + res.getString("_Copy_") + (num++);
		}
	
		return proposedName;
	}
	

	/**
	 * This method adds a new EmailNamedItem to the list of email templates, if it is not a duplicate.
	 * @param listType - list type
	 * @param emailItem
	 * @return false if duplicate
	 */
	public boolean addTemplateItemIfNotExists(int listType, EmailNamedItem emailItem)
	{
		// check for duplicates
		if(!templateEmailExists(getFdpTemplateList(listType), emailItem.getName(), -1))
		{
			// Nothing is renamed here: a clash with an existing name makes the method return false
			// and leaves the list unchanged.
			getFdpTemplateList(listType).add(emailItem);
			return true;
		}
		return false;
	}

	/**
	 * Replaces the item with the same name in the given list.
	 */
	private boolean replaceTemplateListItem(EmailNamedItemList list, EmailNamedItem emailItem)
	{
		if (list != null)
		{
			// Only the first item whose name matches is replaced; the new item takes over that
			// item's position in the list.
			for (int i = 0; i < list.size(); i++)
			{
				EmailNamedItem old = (EmailNamedItem)list.get(i);
				if (Util.namesEqual(emailItem.getName(), old.getName()))
				{
					list.set(i, emailItem);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Creates the template hash with entries for the supported template workflow categories.
	 */
	public void addTemplateHash()
	{
		// Does nothing when a map exists, so a map that lacks one of the three default keys is not
		// completed here.
		if(templateHash == null)
		{
			templateHash = new HashMap();
			templateHash.put(22, new EmailNamedItemList(FieldListProvider.listNames[22] + " " + res.getString("Workflows"), 22));
			templateHash.put(17, new EmailNamedItemList(FieldListProvider.listNames[17] + " " + res.getString("Workflows"), 17));
			templateHash.put(1, new EmailNamedItemList(FieldListProvider.listNames[1] + " " + res.getString("Workflows"), 1));
		}
	}
	
	/**
	 * This method returns true if the specified fieldId is in the supported list. 
	 * @param fieldId
	 * @return true if supported
	 */
	public static boolean supportedWorkflowCategory(Sandbox sandbox, int fieldId)
	{
		boolean known = false;
		// Non-negative ids are checked against the workflow setup; ids below -1 must be view tables
		// whose view has a workflow column; -1 is never supported.
		if(fieldId > -1)
		{
			// Non-negative ids are decided entirely by WorkFlowSetupObject; negative ids other
			// than -1 depend on the view provider having a flagged field.
			known = WorkFlowSetupObject.isSupportedFieldId(fieldId);
		}
		else if(fieldId < -1)
		{
			if (sandbox.getViewProvider(fieldId).hasFlaggedField())
			{
				known = true;
			}
		}
		return known;
	}

	/**
	 * @return Returns the batchList.
	 */
	public Vector getBatchList()
	{
		if (batchList == null)
		{
			batchList = new Vector();
		}
		return batchList;
	}
	/**
	 * @param batchList The batchList to set.
	 */
	public void setBatchList(Vector batchList)
	{
		this.batchList = batchList;
	}
	
	public CustomEmail getBatchItem(int index)
	{
		// Reads the field directly, so batchList must be non-null and the index in range, or the
		// Vector access throws.
		return (CustomEmail)batchList.get(index);
	}
	
	public void setBatchItem(int index, CustomEmail email)
	{
		getBatchList().set(index, email);
	}

	/**
	 * This method adds a new batch CustomEmail to the list of batch items.
	 * Duplicates are handled according to the duplicate response.
	 * @param email
	 */
	public void addBatchItem(CustomEmail email, int duplicateResponse)
	{
		// Same duplicate policy as addTemplateItem. The existence check reads batchList directly,
		// which findBatchEmail treats as empty when null, while the append goes through
		// getBatchList so the list is created if needed.
		if(duplicateResponse == DUP_ADD)
		{
			addBatchItem(email);
		}
		else if(batchEmailExists(batchList, email.getName(), -1))
		{
			if(duplicateResponse == DUP_REPLACE)
			{
				replaceBatchItem(email);
			}
		}
		else
		{
			//no duplicate
			getBatchList().add(email);
		}
	}

	/**
	 * This method adds a new batch CustomEmail to the list of batch items.
	 * Duplicate names are not allowed, the name will be uniquified.
	 * @param email
	 */
	public void addBatchItem(CustomEmail email)
	{
		//try to uniquify the name
		String orgName = email.getName();
		// The name is made unique against the current batch items before the item is appended, so
		// the caller's object is renamed.
		email.setName(getUniqueCustomName(batchList, orgName));
		getBatchList().add(email);
	} 
	
	/**
	 * This method adds a new batch email to the list of batch items, if it is not a duplicate.
	 * @param email
	 * @return false if duplicate
	 */
	public boolean addBatchItemIfNotExists(CustomEmail email)
	{
		// check for duplicates
		if(!batchEmailExists(batchList, email.getName(), -1))
		{
			getBatchList().add(email);
			return true;
		}
		return false;
	}

	/**
	 * Replaces the batch item with the same name.
	 */
	private boolean replaceBatchItem(CustomEmail email)
	{
		if (batchList != null)
		{
			for (int i = 0; i < batchList.size(); i++)
			{
				CustomEmail old = (CustomEmail)batchList.get(i);
				if (Util.namesEqual(email.getName(), old.getName()))
				{
					getBatchList().set(i, email);
					return true;
				}
			}
		}
		return false;
	}

	public void addBatchList() 
	{
		if (batchList == null)
		{
			batchList = new Vector();
		}
	}

	/**
	 * @return true if any batch item is active
	 */
	public boolean hasEnabledBatchItems()
	{
		// True if at least one batch item is active; a null or empty list gives false.
		if (batchList != null)
		{
			for (int i = 0; i < batchList.size(); i++)
			{
				CustomEmail cust = (CustomEmail)batchList.get(i);
				if (cust.isActive())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * check on the batch message list if a message of the specified type exists
	 * @param emailType
	 * @return true if a message of the specified type exists
	 */
	public boolean hasBatchTypes(int emailType)
	{
		if (batchList != null)
		{
			for (int i = 0; i < batchList.size(); i++)
			{
				CustomEmail cust = (CustomEmail)batchList.get(i);
				if (cust.getType() == emailType)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * check on the batch message list if an *active* message of the specified type exists
	 * @param emailType
	 * @return true if an active message of the specified type exists
	 */
	public boolean hasEnabledBatchTypes(int emailType)
	{
		if (batchList != null)
		{
			for (int i = 0; i < batchList.size(); i++)
			{
				CustomEmail cust = (CustomEmail)batchList.get(i);
				if (cust.getType() == emailType && cust.isActive())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a list of CustomEmails of the given type.
	 * If no instances are found, null is returned.
	 * @param emailType
	 * @return List of all email items with the given type.
	 */
	public List getBatchTypeList(int emailType)
	{
		// Matches on type only, whether or not the item is active.
		List emailList = new ArrayList();
		if (batchList != null)
		{
			for (int i = 0; i < batchList.size(); i++)
			{
				CustomEmail cust = (CustomEmail)batchList.get(i);
				if (cust.getType() == emailType)
				{
					emailList.add(cust);
				}
			}
		}

		// An empty result is returned as null rather than an empty list, so callers must check for
		// null before iterating.
		if (emailList.size() == 0) { return null; }
		return emailList;
	}

	/**
	 * Returns a list of CustomEmails of the given type that are also ENABLED.
	 * If no instances are found, null is returned.
	 * @param emailType
	 * @return List of all enabled email items with the given type.
	 */
	public List getEnabledBatchTypeList(int emailType)
	{
		List emailList = new ArrayList();
		if (batchList != null)
		{
			for (int i = 0; i < batchList.size(); i++)
			{
				CustomEmail cust = (CustomEmail)batchList.get(i);
				if (cust.getType() == emailType && cust.isActive())
				{
					emailList.add(cust);
				}
			}
		}
		if (emailList.size() == 0) { return null; }
		return emailList;
	}
	
	/**
	 * @return Returns the customList.
	 */
	public Vector getCustomList()
	{
		// Same lazy creation as getBatchList; every write path for triggered items goes through
		// here or creates the list first.
		if (customList == null)
		{
			customList = new Vector();
		}
		return customList;
	}
	/**
	 * @param customList The customList to set.
	 */
	public void setCustomList(Vector customList)
	{
		this.customList = customList;
	}
	
	public CustomEmail getCustomItem(int index)
	{
		// Reads customList directly, so the list must exist and the index must be in range.
		return (CustomEmail)customList.get(index);
	}
	
	public void setCustomItem(int index, CustomEmail email)
	{
		getCustomList().set(index, email);
	}
	
	/**
	 * This method adds a new custom CustomEmail to the list of custom items.
	 * Duplicates are handled according to the duplicate response.
	 * @param email
	 */
	public void addCustomItem(CustomEmail email, int duplicateResponse)
	{
		// Same duplicate policy as addBatchItem, applied to the triggered list.
		if(duplicateResponse == DUP_ADD)
		{
			addCustomItem(email);
		}
		else if(customEmailExists(customList, email.getName(), -1))
		{
			if(duplicateResponse == DUP_REPLACE)
			{
				replaceCustomItem(email);
			}
		}
		else
		{
			//no duplicate
			getCustomList().add(email);
		}
	}

	/**
	 * This method adds a new custom CustomEmail to the list of custom items.
	 * Duplicate names are not allowed, the name will be uniquified.
	 * @param email
	 */
	public void addCustomItem(CustomEmail email)
	{
		//try to uniquify the name
		String orgName = email.getName();
		// The name is made unique against the triggered items only; a batch item with the same
		// name does not count as a clash.
		email.setName(getUniqueCustomName(customList, orgName));
		getCustomList().add(email);
	} 
	
	static public String getUniqueCustomName(Vector something, String orgName)
	{
		// Same naming scheme as getUniqueTemplateName, but checked against a Vector of
		// CustomEmail; used for batch lists, triggered lists and their language copies.
		String proposedName = orgName;
		int num = 1;
		int orgNum = orgName.lastIndexOf(res.getString("_Copy_"));
		
		// strip an existing copy suffix
		if(orgNum > -1)
		{
			orgName = orgName.substring(0, orgNum);
		}
		
		while(customEmailExists(something, proposedName, -1))
		{
			proposedName = orgName + res.getString("_Copy_") + (num++);
		}
	
		return proposedName;
	}
	

	/**
	 * This method adds a new custom email to the list of email items, if it is not a duplicate.
	 * @param email
	 * @return false if duplicate
	 */
	public boolean addCustomItemIfNotExists(CustomEmail email)
	{
		// check for duplicates
		if(!customEmailExists(customList, email.getName(), -1))
		{
			getCustomList().add(email);
			return true;
		}
		return false;
	}

	/**
	 * Replaces the custom item with the same name.
	 */
	private boolean replaceCustomItem(CustomEmail email)
	{
		// Replaces only the first triggered item whose name matches and reports whether one was
		// found.
		if (customList != null)
		{
			for (int i = 0; i < customList.size(); i++)
			{
				CustomEmail old = (CustomEmail)customList.get(i);
				if (Util.namesEqual(email.getName(), old.getName()))
				{
					getCustomList().set(i, email);
					return true;
				}
			}
		}
		return false;
	}

	public void addCustomList() 
	{
		if (customList == null)
		{
			customList = new Vector();
		}
	}

	public boolean hasEnabledTriggeredItems()
	{
		if (customList != null)
		{
			for (int i = 0; i < customList.size(); i++)
			{
				CustomEmail cust = (CustomEmail)customList.get(i);
				if (cust.isActive())
				{
					return true;
				}
			}
		}
		return false;
	}

	//-----------------------------------------------
	// static methods used to manage lists of CustomEmail items 
	//-----------------------------------------------
	/**
	 * Does email with specified name already exist in the list
	 * @param someEmails
	 * @param name
	 * @param skip index to ignore, -1 for none
	 * @return true if found
	 */
	public static boolean batchEmailExists(Vector someEmails, String name, int skip)
	{
		// The skip index lets a caller ignore the item being renamed, so renaming an item to its
		// own current name is not reported as a clash; -1 checks every entry.
		if(findBatchEmail(someEmails, name, skip) != null)
			return true;
		return false;
	}
	
	public static CustomEmail findBatchEmail(Vector someEmails, String name, int skip)
	{
		if (someEmails != null)
		{
			// A null list is treated as empty, so lookups before the list exists simply find
			// nothing.
			for (int i = 0; i < someEmails.size(); i++)
			{
				if(i == skip)
					continue;
					
				CustomEmail email = (CustomEmail)someEmails.get(i);
				if (Util.namesEqual(name, email.getName()))
				{
					return email;
				}
			}
		}
		return null;
	}

	/**
	 * Instance form of the lookup over batchList itself, without a skip index.
	 */
	public CustomEmail findBatchEmail(String name)
	{
		if (batchList != null)
		{
			for (int i = 0; i < batchList.size(); i++)
			{
				CustomEmail email = (CustomEmail)batchList.get(i);
				if (Util.namesEqual(name, email.getName()))
				{
					return email;
				}
			}
		}
		return null;
	}

	/**
	 * @param someEmails
	 * @param name
	 * @return true if found
	 */
	public static boolean templateEmailExists(EmailNamedItemList someEmails, String name, int skip)
	{
		if(findTemplateEmail(someEmails, name, skip) != null)
			return true;
		return false;
	}
	
	/**
	 * @param someEmails
	 * @param name
	 * @return found email item
	 */
	public static EmailNamedItem findTemplateEmail(EmailNamedItemList someEmails, String name, int skip)
	{
		if (someEmails != null)
		{
			for (int i = 0; i < someEmails.size(); i++)
			{
				if(i == skip)
					continue;
					
				EmailNamedItem email = (EmailNamedItem)someEmails.get(i);
				if (Util.namesEqual(name, email.getName()))
				{
					return email;
				}
			}
		}
		return null;
	}
	
    /**
    * Method clearAllGenerateBatchSelect
    */
	public void clearAllGenerateBatchSelect()
	{
		// Clears the triggered flag of every batch item, so no batch item stays marked for a run.
		if (batchList != null)
		{
			for (int i = 0; i < batchList.size(); i++)
			{
				CustomEmail email = (CustomEmail)batchList.get(i);
				email.setTriggered(false);
			}
		}
	}

	/**
	 * Does email with specified name already exist in the list
	 * @param someEmails
	 * @param name
	 * @param skip index to ignore, -1 for none
	 * @return true if found
	 */
	public static boolean customEmailExists(Vector someEmails, String name, int skip)
	{
		if(findCustomEmail(someEmails, name, skip) != null)
			return true;
				
		return false;
	}
	
	public static CustomEmail findCustomEmail(Vector someEmails, String name, int skip)
	{
		if (someEmails != null)
		{
			for (int i = 0; i < someEmails.size(); i++)
			{
				if(i == skip)
					continue;
					
				CustomEmail email = (CustomEmail)someEmails.get(i);
				if (Util.namesEqual(name, email.getName()))
				{
					return email;
				}
			}
		}
		return null;
	}

    public boolean usingAssignmentChangeFields(Sandbox sandbox)
    {
		//loop thru looking for email filters using the assignment change fields
		if(customList != null  && customList.size() > 0)
		{
			// The two change fields are read from the sandbox once, before the loop, and then
			// compared with each item's first filter.
			Field publishedField = sandbox.getAssignmentFields().scheduleChangedField;
			Field progressField = sandbox.getAssignmentFields().totalEffortChangedField;
			FilterField filter;
			for(int i = 0; i < customList.size(); i++)
			{
				CustomEmail email = (CustomEmail)customList.get(i);
				// Only active special items of type 25 are inspected, and only their first filter,
				// so a change field used elsewhere does not count.
				if(email != null && email.isActive() && email.getType() == 25 && email.isSpecialType())
				{
					filter = email.getFirstFilter();
					if(filter != null && (filter.usesField(publishedField) ||
						filter.usesField(progressField)))
					{
						return true;
					}
				}
			}
		}
		return false;
    }
    
	/**
	 * Always returns null.
	 * @param type - the type of email being sent.
	 * @return null
	 */
	public EmailDetailsItem getActionEmailItem(int type)
	{
		return null;
	}

	/**
	 * Gets the email for the specified type.
	 * @param type - the type of email being sent.
	 * @return the email, or null if out of range
	 */
	public EmailDetailsItem getBatchEmailItem(int type)
	{
		// Treats type as a position in batchMessages; the vector must exist, and a type past its
		// end gives null.
		if (type >= batchMessages.size())
			return null;
			
		return (EmailDetailsItem)batchMessages.get(type);
	}

	/**
	 * Gets the email for the specified name.
	 * @param name - the name of the email.
	 * @return the email, or null if not found
	 */
	public EmailDetailsItem getEmailItem(String name)
	{
		// Searches batchMessages by exact, case-sensitive name, then tries batchSummaryItem; both
		// must be non-null for this lookup to run.
		for (int i = 0; i < batchMessages.size(); i++)
		{
			EmailDetailsItem item = (EmailDetailsItem)batchMessages.get(i);
			if (item.getName().equals(name))
			{
				return item;
			}
		}
		if (batchSummaryItem.getName().equals(name))
		{
			return batchSummaryItem;
		}
		return null;
	}

	/**
	 * @return the current value for the character set
	 */
	public String getCharset()
	{
		return charset;
	}

	/**
	 * @param charset the charset to set
	 */
	public void setCharset(String charset)
	{
		this.charset = charset;
	}
	
	/**
	 * @return the current value for the authentication id
	 */
	public String getAuthId()
	{
		return authId;
	}

	/**
	 * @param id - the auth id set
	 */
	public void setAuthId(String id)
	{
		this.authId = id;
	}
	
    /**
	 * @return the current value for the authentication id password
	 */
	public String getAuthPswd()
	{
		return authPswd;
	}

	/**
	 * @param password - the pswd set
	 */
	public void setAuthPswd(String password)
	{
		this.authPswd = password;
	}

	/**
	 * @return the locale
	 */
	public String getLocale()
	{
		return locale;
	}

	/**
	 * @param locale - the locale to set
	 */
	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	/**
	 * @return the current value for the language set, or the locale if none
	 */
	public String getLangSet()
	{
		// A non-empty langSet wins; otherwise the locale stands in for it, so callers always get a
		// language key for the language maps.
		if (langSet != null && langSet.length() != 0)
		{
			return langSet;
		}
		// A null locale is filled from the client, so this getter can change the object's state.
		if (locale == null)
			locale = Util.getLocaleString();
		return locale;
	}

	/**
	 * @param lang - the language set to be used
	 */
	public void setLangSet(String lang)
	{
		// Setting the language is not a plain assignment: langSetChange first stores the current
		// lists under the old language and then loads the copies for the new one.
		langSetChange(lang);
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		// Compares only the connection properties, encryption and locale. useServerValues,
		// emailURL, overrideUserOptions, langSet and all lists are ignored, so two setups with
		// different emails can be equal. Every compared string must be non-null in this object.
		if(obj instanceof EmailSetupObject 
		&& protocol.equals(((EmailSetupObject)obj).getProtocol())
		&& server.equals(((EmailSetupObject)obj).getServer())
		&& port.equals(((EmailSetupObject)obj).getPort())
		&& encryption == ((EmailSetupObject)obj).getEncryption()
		&& admin.equals(((EmailSetupObject)obj).getAdmin())
		&& jndiLookupName.equals(((EmailSetupObject)obj).getJNDILookupName())
		&& charset.equals(((EmailSetupObject)obj).getCharset())
		&& locale.equals(((EmailSetupObject)obj).getLocale())
		&& authId.equals(((EmailSetupObject)obj).getAuthId())
		&& authPswd.equals(((EmailSetupObject)obj).getAuthPswd()))
		{
			return true;
		}
		return false;
	}  
	
	/**
	 * Clone an instance of EmailSetupObject
	 */
	@Override
	public Object clone()
	{
		// The copy constructor shares the email item objects and the language maps, so changing an
		// item in the clone also changes it in this object.
		return new EmailSetupObject(this);
	}
	
	public void resetDupPrompt()
	{
		dupPrompt = DUP_NONE;
	}
	
	/**
	 * @return duplicate response
	 */
	public int getUserDupResponse()
	{
		// The user is asked at most once until resetDupPrompt; every later duplicate reuses the
		// stored answer.
		if(dupPrompt == DUP_NONE)
		{
			if(Util.isDialogAllowed())
			{
				// The button order must match DUP_ADD, DUP_REPLACE and DUP_SKIP, because the
				// returned button index becomes the stored choice.
				String[] btnNames = {"Add", "Replace", "Skip"};
				dupPrompt = ExtJOptionPane.showBundleOptionDialogWithHelp(null, res, 
					"Duplicate_Prompt", "Duplicate_Title", 
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, 
					null, btnNames, DUP_ADD, "dlgDupEmailsFound");
				// A negative result, such as a dialog closed without a choice, is treated as Add,
				// so nothing from the import is silently dropped.
				if(dupPrompt < 0)
					dupPrompt = DUP_ADD;
			}
			else
			{
				// dialogs suppressed
				log.info(res.getString("Duplicate_Prompt") + " : defaulting to Add due to dialog suppression");
				// Without dialogs the answer is always Add, which keeps both items and renames the
				// imported ones.
				dupPrompt = DUP_ADD;
			}
		}
		
		return dupPrompt;
	}
	
    public int addReplaceOrSkipItems(Sandbox sandbox, EmailSetupObject sourceSetup) 
	{
		// The source is converted first so that older stored message forms arrive as normal list
		// items. A failure is reported, and the merge still runs with whatever the source holds.
		try
		{
			// old setups may hold message objects that need converting to the new style
			convertBatchMsgsTo30BatchMsgs(sandbox, sourceSetup);
			convertActionMsgsTo30TriggeredMsgs(sandbox, sourceSetup);
			convert30TemplateListsToHashMap(sandbox, sourceSetup);
		}
		catch(Throwable t)
		{
			ErrorProcessing.reportWithContext(t, "Error converting Pre 3.0 email items and will not be imported.\n");
		}

		// The dialog appears only when at least one name actually clashes; otherwise every item is
		// simply added.
		if(haveDuplicates(sourceSetup))
		{
			dupPrompt = getUserDupResponse();
		}
		else
		{
			//without duplicates this is just an add
			dupPrompt = DUP_ADD;
		}

		mergeFrom(sandbox, sourceSetup, dupPrompt);
		// Always returns 1, whatever the merge did.
		return 1;
	}
    
	public boolean hasLocalizableBatchDuplicate(LocalizableItem item, String thisName, String changed)
	{
		String wkName = null;
		
		// Checks whether renaming item to thisName in locale changed would clash with another
		// batch item in that locale; an empty thisName is replaced by the item's base name.
		if(batchList != null && batchList.size() > 0)
		{
			//use name, if no name use name of original
			if(thisName == null || thisName.isEmpty())
				thisName = item.getLocalizableString().getBase();
			
			for (int i = 0; i < batchList.size(); i++)
			{
				CustomEmail email = (CustomEmail)batchList.get(i);
				LocalizableString ls = email.getLocalizableString();
				// Items with the same uid as the edited item are skipped, so an item never clashes
				// with itself.
				if(!ls.getUid().equals(item.getLocalizableString().getUid()))
				{	
					// The other item's name is read for the locale being edited, so the check
					// works per language and not only on the live names.
					wkName = ls.getForLocale(changed);
					if (Util.namesEqual(wkName, thisName))
						return true;
				}
			}
		}
		return false;
	}

	public boolean hasLocalizableCustomDuplicate(LocalizableItem item, String thisName, String changed)
	{
		String wkName = null;
		
		if(customList != null && customList.size() > 0)
		{
			//use name, if no name use name of original
			if(thisName == null || thisName.isEmpty())
				thisName = item.getLocalizableString().getBase();
			
			for (int i = 0; i < customList.size(); i++)
			{
				CustomEmail email = (CustomEmail)customList.get(i);
				LocalizableString ls = email.getLocalizableString();
				if(!ls.getUid().equals(item.getLocalizableString().getUid()))
				{	
					wkName = ls.getForLocale(changed);
					if (Util.namesEqual(wkName, thisName))
						return true;
				}
			}
		}
		return false;
	}

	public boolean hasLocalizableTemplateDuplicate(LocalizableItem item, int wfc, String thisName, String changed)
	{
		// The int is boxed because the map keys are Integer; with an int key the map lookup would
		// never match.
		Integer listType = wfc;
		String wkName = null;
		
		if(templateHash != null && templateHash.size() > 0)
		{
			// Only the list for this workflow type is searched; templates of other types may share
			// the name.
			EmailNamedItemList somelist = (EmailNamedItemList)templateHash.get(listType);
			if(somelist != null && somelist.size() > 0)
			{
				//use name, if no name use name of original
				if(thisName == null || thisName.isEmpty())
					thisName = item.getLocalizableString().getBase();
				
				for (int i = 0; i < somelist.size(); i++)
				{
					EmailNamedItem email = (EmailNamedItem)somelist.get(i);
					LocalizableString ls = email.getLocalizableString();
					if(!ls.getUid().equals(item.getLocalizableString().getUid()))
					{	
						wkName = ls.getForLocale(changed);
						//a different uid with the same name is a duplicate
						if (Util.namesEqual(wkName, thisName))
							return true;
					}
				}
			}
		}
		return false;
	}

	public boolean haveDuplicates(EmailSetupObject sourceSetup)
    {
		// A duplicate means a source name that already exists in this object's list of the same
		// kind; a null list on either side means no duplicates of that kind.
		if(batchList != null && sourceSetup.batchList != null)
		{
			for(int i = 0; i < sourceSetup.batchList.size(); i++)
			{
				CustomEmail email = (CustomEmail)sourceSetup.batchList.get(i);
				if (batchEmailExists(batchList, email.getName(), -1))
				{
					return true;
				}
			}
		}
		
		if(customList != null && sourceSetup.customList != null)
		{
			for(int i = 0; i < sourceSetup.customList.size(); i++)
			{
				CustomEmail email = (CustomEmail)sourceSetup.customList.get(i);
				if (customEmailExists(customList, email.getName(), -1))
				{
					return true;
				}
			}
		}

		// Template lists are compared key by key, and only keys present in both maps are checked.
		if(templateHash != null && sourceSetup.templateHash != null && sourceSetup.templateHash.size() > 0)
		{
			Set keys = sourceSetup.templateHash.keySet();
			Iterator iter = keys.iterator();
			while(iter.hasNext())
			{
				Object key = iter.next();
				EmailNamedItemList wkList = (EmailNamedItemList)sourceSetup.templateHash.get(key);
				EmailNamedItemList exList = (EmailNamedItemList)templateHash.get(key);
				if(exList != null && wkList != null && wkList.size() > 0)
				{
					for(int i = 0; i < wkList.size(); i++)
					{
						EmailNamedItem email = (EmailNamedItem)wkList.get(i);
						if (templateEmailExists(exList, email.getName(), -1))
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
    /**
     * Merges the properties and all three groups of items from sourceSetup according to
     * dupResponse. The source's own item objects are prepared, possibly renamed and then added, so
     * the source is changed too.
     */
    private void mergeFrom(Sandbox sandbox, EmailSetupObject sourceSetup, int dupResponse) 
	{
		// check main props
		if(dupResponse == DUP_ADD && (server == null || server.length() == 0))
		{
			// With Add, the properties are copied only when this object has no server yet, and
			// then only into fields that are still empty; ENCRYPTION_NONE counts as unset.
			if(server == null || server.length() == 0)
				server = sourceSetup.getServer();
    	
			if(port == null || port.length() == 0)
				port = sourceSetup.getPort();
    	
			if(encryption == ENCRYPTION_NONE)
				encryption = sourceSetup.getEncryption();
    	
			if(admin == null || admin.length() == 0)
				admin = sourceSetup.getAdmin();
    	
    		if(jndiLookupName == null || jndiLookupName.length() == 0)
				jndiLookupName = sourceSetup.getJNDILookupName();
    	
			if(charset == null || charset.length() == 0)
				charset = sourceSetup.getCharset();
    	
			if(authId == null || authId.length() == 0)
				authId = sourceSetup.getAuthId();
    	
			if(authPswd == null || authPswd.length() == 0)
				authPswd = sourceSetup.getAuthPswd();
		}
		
		if(dupResponse == DUP_REPLACE)
		{
			//Forced to replace so all of the props
			protocol = sourceSetup.getProtocol();
			// Replace overwrites every connection and option property. The URL comes through
			// getEmailURL, so it is normalized or defaulted, and the locale is set to the current
			// client locale instead of the source's.
			server = sourceSetup.getServer();
			port = sourceSetup.getPort();
			encryption = sourceSetup.getEncryption();
			admin = sourceSetup.getAdmin();
			jndiLookupName = sourceSetup.getJNDILookupName();
			useServerValues = sourceSetup.useServerValues();
			charset = sourceSetup.getCharset();
			authId = sourceSetup.getAuthId();
			authPswd = sourceSetup.getAuthPswd();
			emailURL = sourceSetup.getEmailURL();
			overrideUserOptions = sourceSetup.overrideUserOptions();
			this.locale = Util.getLocaleString(); // always current client language
		}
		
		// check lists
		if(sourceSetup.batchList != null)
		{
			for(int i = 0; i < sourceSetup.batchList.size(); i++)
			{
				CustomEmail email = (CustomEmail)sourceSetup.batchList.get(i);
				// Each item is prepared against this sandbox before the duplicate rule decides
				// whether it is added, replaces an item or is skipped.
				email.prepareItem(sandbox);
				addBatchItem(email, dupResponse);
			}
		}
		
		if(sourceSetup.customList != null)
		{
			for(int i = 0; i < sourceSetup.customList.size(); i++)
			{
				CustomEmail email = (CustomEmail)sourceSetup.customList.get(i);
				// Triggered items are converted first, so old response bits turn into a filter
				// before the item is prepared and stored.
				CustomItemconvertFor35(sandbox, email);
				email.prepareItem(sandbox);
				addCustomItem(email, dupResponse);
			}
		}

		if(sourceSetup.templateHash != null && sourceSetup.templateHash.size() > 0)
		{
			Set keys = sourceSetup.templateHash.keySet();
			Iterator iter = keys.iterator();
			while(iter.hasNext())
			{
				Integer key = (Integer)iter.next();
				EmailNamedItemList lst = (EmailNamedItemList)sourceSetup.templateHash.get(key);
				if(lst != null && lst.size() > 0)
				{
					for(int i = 0; i < lst.size(); i++)
					{
						EmailNamedItem email = (EmailNamedItem)lst.get(i);
						// Templates are prepared with prepareTemplate and added under the same key
						// they had in the source map.
						email.prepareTemplate(sandbox);
						addTemplateItem(key.intValue(), email, dupResponse);
					}
				}
			}
		}
    }

    /**
     * Asks for the duplicate response and copies the properties.
     * @return always 1
     */
    public int addReplaceOrSkipPropItems(Sandbox sandbox, EmailSetupObject sourceSetup) 
	{
		// The user's answer is stored, but the properties below are copied whatever the answer is.
		dupPrompt = getUserDupResponse();
		copyPropsFrom(sourceSetup);
		return 1;
    }
	
    public void copyPropsOnlyFrom(EmailSetupObject org) 
	{
		copyPropsFrom(org);
    }

    /** 
     * Loads a batch email, handling an existing email with the same name.
     */
    public void cfgLoadBatchEmail(Sandbox sandbox, CustomEmail loadedEmail, boolean dlgModeOn)
	{
		// dupPrompt is saved so that this single load can set its own answer without changing the
		// answer shared by the rest of an import; every exit path restores it.
		int prev = dupPrompt;
		
		// Only a name clash with an existing batch item changes the duplicate handling; without
		// one the saved answer is used, and an unset answer falls through to a plain append
		// because no clash exists.
		CustomEmail stored = findBatchEmail(batchList, loadedEmail.getName(), -1);
		if(stored != null)
		{
			//when using a file dont ask, just replace
			if(dlgModeOn)
			{
				// With dlgModeOn true the existing item is always replaced without asking.
				dupPrompt = DUP_REPLACE;
			}
			else
			{
				//get the users choice
				dupPrompt = getUserDupResponse();
			}
			
			//See if a solution manages the stored item
			if(sandbox.isSolutionManaged(stored))
    		{
    			// When a solution manages the existing item and dlgModeOn is false, the load is
    			// abandoned and the list is left unchanged; with dlgModeOn true the item is
    			// released from its solution first, if it is a SolutionItem.
    			if(!dlgModeOn)
    			{
    				dupPrompt = prev;
    				return;
    			}
    			else if(stored instanceof SolutionItem)
    			{
    				// Releasing the stored item from its solution lets the loaded item replace it.
    				sandbox.releaseFromSolution(stored);
    			}
    		}
    
			//keep the old internal id so the loaded item replaces it
			loadedEmail.setInternalId(stored.getInternalId());
		}
	
		// now manage the list
		loadedEmail.prepareItem(sandbox);
		// The loaded item already carries the stored item's internal id, so a Replace keeps the
		// same id in the list.
		addBatchItem(loadedEmail, dupPrompt);
		// Restoring the saved answer means a later load with no clash behaves as it did before
		// this call.
		dupPrompt = prev;
    }
	
    /** 
     * Loads a triggered email, handling an existing email with the same name.
     */
    public void cfgLoadCustomEmail(Sandbox sandbox, CustomEmail loadedEmail, boolean dlgModeOn)
	{
		int prev = dupPrompt;
		
		// Same flow as cfgLoadBatchEmail, applied to the triggered list.
		CustomEmail stored = findCustomEmail(customList, loadedEmail.getName(), -1);
		if(stored != null)
		{
			//when using a file dont ask, just replace
			if(dlgModeOn)
			{
				dupPrompt = DUP_REPLACE;
			}
			else
			{
				//get the users choice
				dupPrompt = getUserDupResponse();
			}
			
			//See if a solution manages the stored item
			if(sandbox.isSolutionManaged(stored))
    		{
    			if(!dlgModeOn)
    			{
    				dupPrompt = prev;
    				return;
    			}
    			else if(stored instanceof SolutionItem)
    			{
    				sandbox.releaseFromSolution(stored);
    			}
    		}
    
			//keep the old internal id so the loaded item replaces it
			loadedEmail.setInternalId(stored.getInternalId());
		}
	
		// now manage the list
		CustomItemconvertFor35(sandbox, loadedEmail);
		// The response conversion runs before prepareItem, so the item is prepared with its
		// converted filter.
		loadedEmail.prepareItem(sandbox);
		addCustomItem(loadedEmail, dupPrompt);
		dupPrompt = prev;
    }

    /** 
     * Loads a template, handling an existing template with the same name.
     */
    public void cfgLoadTemplateItem(Sandbox sandbox, int listType, EmailNamedItem loadedTempl, boolean dlgModeOn)
	{
		int prev = dupPrompt;
		
		// templateHash itself must exist here; a missing list for listType is treated as empty,
		// and addTemplateItem later creates it through getFdpTemplateList.
		EmailNamedItem stored = findTemplateEmail((EmailNamedItemList)templateHash.get(listType), loadedTempl.getName(), -1);
		if(stored != null)
		{
			//when using a file dont ask, just replace
			if(dlgModeOn)
			{
				dupPrompt = DUP_REPLACE;
			}
			else
			{
				//get the users choice
				dupPrompt = getUserDupResponse();
			}
			
			//See if a solution manages the stored item
			if(sandbox.isSolutionManaged(stored))
    		{
    			if(!dlgModeOn)
    			{
    				dupPrompt = prev;
    				return;
    			}
    			else if(stored instanceof SerializableReferenceProvider)
    			{
    				sandbox.releaseFromSolution(stored);
    			}
    		}
    
			//keep the old internal id so the loaded item replaces it
			loadedTempl.setInternalId(stored.getInternalId());
		}
	
		// now manage the list
		loadedTempl.prepareTemplate(sandbox);
		// The final add uses the same duplicate policy as the batch and triggered loads.
		addTemplateItem(listType, loadedTempl, dupPrompt);
		dupPrompt = prev;
    }
	
	public void copyPropsFrom(EmailSetupObject org)
	{
		protocol = org.getProtocol();
		server = org.getServer();
		port = org.getPort();
		encryption = org.getEncryption();
		admin = org.getAdmin();
		jndiLookupName = org.getJNDILookupName();
		useServerValues = org.useServerValues();
		charset = org.getCharset();
		authId = org.getAuthId();
		authPswd = org.getAuthPswd();
		
		// Copied through the getter, so this object receives the normalized URL, or the server
		// default when org has none.
		emailURL = org.getEmailURL();
		
		overrideUserOptions = org.overrideUserOptions();
		// Read through getLangSet, so an org without a language set passes on its locale, and the
		// copy then holds that locale as its language set.
		langSet = org.getLangSet();
	}

	/**
	 * Copies the properties and the lists of another setup object.
	 */
    public void  copyFrom(EmailSetupObject org)
    {
     	//copy basic props
    	copyPropsFrom(org);
    	
		//copy lists
		if(templateHash == null)
		{
			// Makes sure the target map exists with the default keys before org's lists are put
			// into it.
			this.addTemplateHash();
		}

		// Only non-empty lists of org overwrite this object's lists, and keys that org lacks are
		// kept; the list objects are shared, not copied.
		if(org.getTemplateHash() != null && org.getTemplateHash().size() > 0)
		{
			Set keys = org.templateHash.keySet();
			Iterator iter = keys.iterator();
			while(iter.hasNext())
			{
				Integer key = (Integer)iter.next();
				EmailNamedItemList lst = (EmailNamedItemList)org.templateHash.get(key);
				if(lst != null && lst.size() > 0)
					templateHash.put(key, lst);
			}
		}
    	
		if(batchList == null)
		{
			this.addBatchList();
		}
		
		// The batch list is cleared and refilled only when org's list has entries, so an empty org
		// list leaves this object's batch items in place.
		if(org.getBatchList() != null && org.getBatchList().size() > 0)
		{
			batchList.clear();
			for(int i = 0; i < org.batchList.size(); i++)
			{
				CustomEmail email = (CustomEmail)org.batchList.get(i);
				batchList.add(email);
			}
		}

		if(customList == null)
		{
			this.addCustomList();
		}
		
		if(org.getCustomList() != null && org.getCustomList().size() > 0)
		{
			customList.clear();
			for(int i = 0; i < org.customList.size(); i++)
			{
				CustomEmail email = (CustomEmail)org.customList.get(i);
				customList.add(email);
			}
		}

		// the other languages' copies (their subjects and contents) go with the lists
		batchLangMap = org.batchLangMap;
		// The language maps are shared by reference, so editing a language copy through either
		// object is visible in both.
		customLangMap = org.customLangMap;
		templateLangMap = org.templateLangMap;
    }
    
	/**
	 * Validates all the contents of the lists.
	 * @return Error string if validation fails, otherwise empty.
	 */
	public String validateLists(Sandbox sandbox)
	{
		//-------------
		// check batch
		//-------------	
		if (batchList != null && batchList.size() > 0)
		{
			// Stops at the first problem and returns its message. Positions are 1-based, so a
			// batch item without a name in the third slot gives the "BatchEntryNotNamed" text with
			// "3".
			for (int i = 0; i < batchList.size(); i++)
			{
				CustomEmail email = (CustomEmail)batchList.get(i);
				// An entry is rejected when it is null, has an empty name or has no email content.
				if (email == null) 					{ return java.text.MessageFormat.format(res.getString("BatchEntryInvalid"), new Object[] {Integer.toString(i + 1)}); }
			
				String emailItemName = email.getName();
				if (emailItemName.length() == 0) 	{ return java.text.MessageFormat.format(res.getString("BatchEntryNotNamed"), new Object[] {Integer.toString(i + 1)}); }
			
				EmailItem custEmailContent = email.getEmailItem();
				if (custEmailContent == null) 		{ return java.text.MessageFormat.format(res.getString("BatchEntryNoContent"), new Object[] {Integer.toString(i + 1)}); }
			}
		}
	
		//-------------
		// check custom
		//-------------
		if (customList != null && customList.size() > 0)
		{
			for (int i = 0; i < customList.size(); i++)
			{
				CustomEmail email = (CustomEmail)customList.get(i);
				if (email == null) 					{ return java.text.MessageFormat.format(res.getString("TriggeredEntryInvalid"), new Object[] {Integer.toString(i + 1)}); }
			
				String emailItemName = email.getName();
				if (emailItemName.length() == 0) 	{ return java.text.MessageFormat.format(res.getString("TriggeredEntryNotNamed"), new Object[] {Integer.toString(i + 1)}); }
			
				BitSet bitSet = email.getRecipientBits();
				// Triggered items also need a non-empty recipient bit set; the built-in defaults
				// each set one bit, so they pass.
				if (bitSet == null || bitSet.isEmpty()) { return java.text.MessageFormat.format(res.getString("TriggeredEntryNoTrigger"), new Object[] {Integer.toString(i + 1)}); }
			
				EmailItem custEmailContent = email.getEmailItem();
				if (custEmailContent == null) 		  { return java.text.MessageFormat.format(res.getString("TriggeredEntryNoContent"), new Object[] {Integer.toString(i + 1)}); }
			}
		}

		//-------------
		// check template
		//-------------
		if (templateHash != null && templateHash.size() > 0)
		{
			Set keys = templateHash.keySet();
			Iterator iter = keys.iterator();
			while(iter.hasNext())
			{
				Integer key = (Integer) iter.next();
				EmailNamedItemList lst = (EmailNamedItemList)templateHash.get(key);
				// Template messages name the workflow category from the view name of the key, plus
				// the 1-based position of the entry in that list.
				String workFlowCategory = Global.getViewName(sandbox, key.intValue()) + " " + res.getString("Workflows");
				if(lst != null && lst.size() > 0)
				{
					for (int i = 0; i < lst.size(); i++)
					{
						EmailNamedItem emailItem = (EmailNamedItem)lst.get(i);
						if (emailItem == null) 				{ return java.text.MessageFormat.format(res.getString("TemplateEntryInvalid"), new Object[] {workFlowCategory, Integer.toString(i + 1)}); }
				
						String emailItemName = emailItem.getName();
						if (emailItemName.length() == 0) 	{ return java.text.MessageFormat.format(res.getString("TemplateEntryNotNamed"), new Object[] {workFlowCategory, Integer.toString(i + 1)}); }
					}
				}
			}
		}
		// An empty string means every list passed.
		return "";
	}

	/**
	 * Prepares all batch, triggered and template items for the given sandbox.
	 * @param sandbox
	 */
	public void updateRepairLists(Sandbox sandbox)
	{
		//-------------
		// check batch
		//-------------	
		if (batchList != null && batchList.size() > 0)
		{
			// Null entries are skipped in the batch and triggered lists; template entries are
			// prepared without a null check.
			CustomEmail email = null;
			for (int i = 0; i < batchList.size(); i++)
			{
				email = (CustomEmail)batchList.get(i);
				if(email != null) 					
					email.prepareItem(sandbox);
			}
		}
	
		//-------------
		// check custom
		//-------------
		if (customList != null && customList.size() > 0)
		{
			CustomEmail email = null;
			for (int i = 0; i < customList.size(); i++)
			{
				email = (CustomEmail)customList.get(i);
				if(email != null) 					
					email.prepareItem(sandbox);
			}
		}

		if (templateHash != null && templateHash.size() > 0)
		{
			Set keys = templateHash.keySet();
			Iterator iter = keys.iterator();
			while(iter.hasNext())
			{
				Integer key = (Integer) iter.next();
				EmailNamedItemList lst = (EmailNamedItemList)templateHash.get(key);
				if(lst != null && lst.size() > 0)
				{
					EmailNamedItem emailItem = null;
					for (int i = 0; i < lst.size(); i++)
					{
						emailItem = (EmailNamedItem)lst.get(i);
						emailItem.prepareTemplate(sandbox);
					}
				}
			}
		}
	}
	
	/**
	 * Resolves the field references of the batch and triggered items.
	 */
	public void resolveReferences(Sandbox sandbox)
	{
		//-------------
		// check batch
		//-------------	
		if (batchList != null && batchList.size() > 0)
		{
			// Only batch and triggered items have their field references resolved; templates are
			// not touched here.
			CustomEmail email = null;
			for (int i = 0; i < batchList.size(); i++)
			{
				email = (CustomEmail)batchList.get(i);
				if(email != null) 					
					email.resolveFields(sandbox);
			}
		}

		//-------------
		// check custom
		//-------------
		if (customList != null && customList.size() > 0)
		{
			CustomEmail email = null;
			for (int i = 0; i < customList.size(); i++)
			{
				email = (CustomEmail)customList.get(i);
				if(email != null) 					
					email.resolveFields(sandbox);
			}
		}
	
	}
    
	@Override
	public boolean referencesItem(Object item)
	{
		//-------------
		// check batch
		//-------------	
		if (batchList != null && batchList.size() > 0)
		{
			CustomEmail email = null;
			// True as soon as any batch, triggered or template item references the given object;
			// null entries are skipped.
			for (int i = 0; i < batchList.size(); i++)
			{
				email = (CustomEmail)batchList.get(i);
				if(email != null && email.referencesItem(item)) 					
					return true;
			}
		}

		//-------------
		// check custom
		//-------------
		if (customList != null && customList.size() > 0)
		{
			CustomEmail email = null;
			for (int i = 0; i < customList.size(); i++)
			{
				email = (CustomEmail)customList.get(i);
				if(email != null && email.referencesItem(item)) 					
					return true;
			}
		}

		//-------------
		// check template
		//-------------
		if (templateHash != null && templateHash.size() > 0)
		{
			Set keys = templateHash.keySet();
			Iterator iter = keys.iterator();
			while(iter.hasNext())
			{
				Integer key = (Integer) iter.next();
				EmailNamedItemList lst = (EmailNamedItemList)templateHash.get(key);
				if(lst != null && lst.size() > 0)
				{
					EmailNamedItem emailItem = null;
					for (int i = 0; i < lst.size(); i++)
					{
						emailItem = (EmailNamedItem)lst.get(i);
						if(emailItem != null && emailItem.referencesItem(item))
							return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Adds the name, subject and content of every batch, triggered and template
	 * email to the list of localizable items.
	 */
	@Override
	public void getLocalizableItems(Object id, long itemId, String origname, List<LocalizableItem> vec)
	{
		//-------------
		// batch
		//-------------
		String pathDelim = ".Batch";
		// Each batch item contributes three localizable entries under paths such as origname +
		// ".Batch.Name", ".Subject" and ".Content".
		if (batchList != null && batchList.size() > 0)
		{
			CustomEmail email = null;
			for (int i = 0; i < batchList.size(); i++)
			{
				email = (CustomEmail)batchList.get(i);
				LocalizableString lox = email.getLocalizedName();
				// The name entry wraps the item's own localized string, while the subject and
				// content entries are views that read and write the per-language copies.
				vec.add(new LocalizableItem(email, this, itemId, origname + pathDelim + ".Name", lox, true));
				vec.add(new LocalizableItem(email, this, itemId, origname + pathDelim + ".Subject", new LocalizableSubject(email), false));
				vec.add(new LocalizableItem(email, this, itemId, origname + pathDelim + ".Content", new LocalizableContent(email), false));
			}
		}

		//-------------
		// triggered
		//-------------
		pathDelim = ".Triggered";
		if (customList != null && customList.size() > 0)
		{
			CustomEmail email = null;
			for (int i = 0; i < customList.size(); i++)
			{
				email = (CustomEmail)customList.get(i);
				LocalizableString lox = email.getLocalizedName();
				vec.add(new LocalizableItem(email, this, itemId, origname + pathDelim + ".Name", lox, true));
				vec.add(new LocalizableItem(email, this, itemId, origname + pathDelim + ".Subject", new LocalizableSubject(email), false));
				vec.add(new LocalizableItem(email, this, itemId, origname + pathDelim + ".Content", new LocalizableContent(email), false));
			}
		}

		//-------------
		// template
		//-------------
		pathDelim = ".Template";
		if (templateHash != null && templateHash.size() > 0)
		{
			EmailNamedItem emailItem = null;
			Set keys = templateHash.keySet();
			Iterator iter = keys.iterator();
			while(iter.hasNext())
			{
				Integer key = (Integer) iter.next();
				EmailNamedItemList lst = (EmailNamedItemList)templateHash.get(key);
				if(lst != null && lst.size() > 0)
				{
					for (int i = 0; i < lst.size(); i++)
					{
						emailItem = (EmailNamedItem)lst.get(i);
						// The template item first adds its own entries, passing id through; id is
						// used only for templates.
						emailItem.getLocalizableItems(id, itemId, origname + pathDelim, vec);			
						// The template path includes the type, for example origname +
						// ".Template.Type17.Name", so templates of different types stay apart.
						String typeDelim = ".Type" + emailItem.getType();
						LocalizableString ls = emailItem.getLocalizedName();
						// A template whose localized name has an empty base adds no name, subject
						// or content entries of its own.
						if(ls != null && ls.getBase() != null && ls.getBase().length() > 0)
						{
							vec.add(new LocalizableItem(emailItem, this, itemId, origname + pathDelim + typeDelim + ".Name", ls, true));
							vec.add(new LocalizableItem(emailItem, this, itemId, origname + pathDelim + typeDelim + ".Subject", new LocalizableSubject(emailItem), false));
							vec.add(new LocalizableItem(emailItem, this, itemId, origname + pathDelim + typeDelim + ".Content", new LocalizableContent(emailItem), false));
						}
					}
				}
			}
		}
	}

	/**
	 * Localizable view of the subject of a batch, triggered or template email.
	 */
	class LocalizableSubject extends LocalizableString
	{
		/** only 1 should be set */
		public CustomEmail email;
		/**
		 * Only one of email and templateItem is set; kind records which one, and which lists and
		 * maps are searched.
		 */
		public EmailNamedItem templateItem;

		/** 0 = batch, 1 = triggered, 3 = template */
		public int kind = 0;
		/**
		 * The localized name at construction time; an item in another language's copy is matched
		 * to it by equal localized name or equal uid.
		 */
		public LocalizableString original;
		/**
		 * Uid of the original name; it stays stable when the visible name differs between
		 * languages.
		 */
		public String originalKey;
		
		public LocalizableSubject(CustomEmail aitem)
		{
			email = aitem;
			// Batch items use the batch list and batch language map, and all other CustomEmail
			// items use the triggered ones.
			if (email.isBatch())
				kind = 0;
			else
				kind = 1;
			original = email.getLocalizedName();
			originalKey = email.getLocalizedName().getUid();
		}

		public LocalizableSubject(EmailNamedItem titem)
		{
			templateItem = titem;
			kind = 3;
			original = templateItem.getLocalizedName();
			originalKey = templateItem.getLocalizedName().getUid();
		}

		@Override
		public boolean isEmpty()
		{
			// Always reports non-empty, since the subject is read from the item rather than stored
			// in this object.
			return false;
		}

		@Override
		public String getOverride(String locale)
		{
			// Returns "" when no list exists for the locale or no item matches, so callers never
			// get null.
			String ret = "";
			if(kind == 0 || kind == 1)
			{
				Vector list = null;
				// The live list is used for the language currently loaded; other locales read
				// their stored copy and never create one here.
				if(getLangSet().equals(locale))
				{
					list = (kind == 0 ? batchList : customList);
				}
				else if(kind == 0 && getBatchLangMap().containsKey(locale))
				{
					list = getBatchLangMap().get(locale);
				}
				else if(kind == 1 && getCustomLangMap().containsKey(locale))
				{
					list = getCustomLangMap().get(locale);
				}
	
				if(list != null)
				{
					ListIterator iter = list.listIterator();
					while(iter.hasNext())
					{
						CustomEmail email = (CustomEmail)iter.next();  
						// Matching by uid guards against a name that has been changed in this
						// language; the uid check runs only when both uids are non-null.
						String key = email.getLocalizedName().getUid();
						if (email.getLocalizedName().equals(original) 
							|| (key != null && originalKey != null && email.getLocalizedName().getUid().equals(originalKey)))
						{
							ret = email.getEmailItem().getSubject();
							break;
						}
					}
				}
			}
			else if(kind == 3)
			{
				EmailNamedItemList lst = null;
				HashMap hash = null;
				
				// For templates the locale selects a whole template map, and the list inside is
				// chosen by the template's type.
				if(getLangSet().equals(locale))
				{
					hash = templateHash;
				}
				else
				{
					hash = getTemplateLangMap().get(locale);
				}
				
				if(hash != null)
				{
					lst = (EmailNamedItemList)hash.get(templateItem.getType());
					ListIterator iter = lst.listIterator();
					while(iter.hasNext())
					{
						EmailNamedItem emailitem = (EmailNamedItem)iter.next();  
						if (emailitem.getLocalizedName().equals(original) 
								|| (emailitem.getLocalizedName().getUid().equals(originalKey)))
						{
							ret = emailitem.getSubject();
							break;
						}
					}
				}
			}
			return ret;
		}

		/**
		 * @param locale - a standard locale
		 * @param value - the subject for that locale
		 */
		@Override
		public void setOverride(String locale, String value)
		{
			// Writes the subject into every matching item for the locale, not only the first, and
			// re-parses it against the current sandbox.
			if(kind == 0 || kind == 1)
			{
				Vector list = null;
				if(getLangSet().equals(locale))
				{
					list = (kind == 0 ? batchList : customList);
				}
				else if(kind == 0)
				{
					if(getBatchLangMap().containsKey(locale))
					{
						list = getBatchLangMap().get(locale);
					}
					else
					{
						// A locale with no stored copy first gets a snapshot of all current lists,
						// so the first translation starts from the current texts of every item and
						// not just this one.
						setLangMapFromEmailLists(locale);
						list = getBatchLangMap().get(locale);
					}
				}
				else if(kind == 1)
				{
					if(getCustomLangMap().containsKey(locale))
					{
						list = getCustomLangMap().get(locale);
					}
					else
					{
						setLangMapFromEmailLists(locale);
						list = getCustomLangMap().get(locale);
					}
				}
	
				if(list != null)
				{
					ListIterator iter = list.listIterator();
					while(iter.hasNext())
					{
						CustomEmail email = (CustomEmail)iter.next();  
						if (email.getLocalizedName().equals(original) 
							|| (email.getLocalizedName().getUid().equals(originalKey)))
						{
							// setSubjectAndParse runs with the current sandbox, so tags in the new
							// subject are resolved immediately.
							email.getEmailItem().setSubjectAndParse(Util.getCurrentSandbox(), value, true);
						}
					}
				}
			}
			else if(kind == 3)
			{
				EmailNamedItemList lst = null;
				HashMap hash = null;
				
				if(getLangSet().equals(locale))
				{
					hash = templateHash;
				}
				else
				{
					// Templates follow the same rule: a locale without a stored map first gets a
					// snapshot of the current templates.
					hash = getTemplateLangMap().get(locale);
					if(hash == null)
					{
						setLangMapFromEmailLists(locale);
						hash = getTemplateLangMap().get(locale);
					}
				}
				
				lst = (EmailNamedItemList)hash.get(templateItem.getType());
				ListIterator iter = lst.listIterator();
				while(iter.hasNext())
				{
					EmailNamedItem emailitem = (EmailNamedItem)iter.next();  
					if (emailitem.getLocalizedName().equals(original) 
							|| (emailitem.getLocalizedName().getUid().equals(originalKey)))
					{
						emailitem.setSubjectAndParse(Util.getCurrentSandbox(), value, true);
					}
				}
			}
		}

		@Override
		public void setValue(String value)
		{
			// Plain setValue writes for the current client locale, which can be the loaded
			// language or a stored copy.
			this.setOverride(Util.getLocaleString(), value);
		}

		@Override
		public void clearOverrides()
		{
			// Writes an empty subject for every known locale, including the one that is loaded,
			// whose live items are therefore blanked too.
			for (int i = 0; i < Util.getLocales().length; i++)
			{
				String wk = Util.getLocales()[i];
				this.setOverride(wk, "");
			}
		}

		@Override
		public String getUid()
		{
			// The uid is the item's own localized-name uid, so every view of the same item reports
			// the same identity.
			if(email != null)
			{
				return email.getLocalizedName().getUid();
			}
			return templateItem.getLocalizedName().getUid();
		}

		@Override
		public void reset()
		{
			// A reset always drops existing overrides of the item's name string.
			this.resetWithBase(true);
		}
		
		@Override
		public void resetWithBase(boolean dumpExisting)
		{
			if(email != null)
				email.getLocalizedName().resetWithBase(dumpExisting);
			else
				templateItem.getLocalizedName().resetWithBase(dumpExisting);
		}

		@Override
		public String getBase()
		{
			// This view has no base text; the subject lives in the email items.
			return "";
		}

		@Override
		public void setBase(String value)
		{
			//base is not used for this object
		}

		@Override
		public Object clone()
		{
			if(email != null)
			{
				return new LocalizableSubject(email);
			}
			else 
			{
				return new LocalizableSubject(templateItem);
			}
		}
	}	
    
	/**
	 * Localizable view of the content document of a batch, triggered or template email.
	 */
	public class LocalizableContent extends LocalizableString
		implements LocalizableString.DocumentContainer
	{
		/** only 1 should be set */
		public CustomEmail email;
		/**
		 * Only one of email and templateItem is set, as in LocalizableSubject.
		 */
		public EmailNamedItem templateItem;
		
		/** 0 = batch, 1 = triggered, 3 = template */
		public int kind = 0;
		
		public LocalizableString original;
		public String originalKey;

		/**
		 * The constructors mirror LocalizableSubject, so both views of one item locate the same
		 * copies.
		 */
		public LocalizableContent(CustomEmail aitem)
		{
			email = aitem;
			if (email.isBatch())
				kind = 0;
			else
				kind = 1;
			original = email.getLocalizedName();
			originalKey = email.getLocalizedName().getUid();
		}

		public LocalizableContent(EmailNamedItem titem)
		{
			templateItem = titem;
			kind = 3;
			original = templateItem.getLocalizedName();
			originalKey = templateItem.getLocalizedName().getUid();
		}

		@Override
		public String getDocumentName()
		{
			if(email != null)
				return email.getName();
			else if(templateItem != null)
				return templateItem.getName();
			// Used when neither item is set.
			return res.getString("New_Email_Item");
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}

		@Override
		public String getOverride(String locale)
		{
			String ret = "";
			// Finds the item for the locale the same way as the subject view, then renders its
			// body with the current sandbox instead of returning raw document text.
			if(kind == 0 || kind == 1)
			{
				Vector list = null;
				if(getLangSet().equals(locale))
				{
					list = (kind == 0 ? batchList : customList);
				}
				else if(kind == 0 && getBatchLangMap().containsKey(locale))
				{
					list = getBatchLangMap().get(locale);
				}
				else if(kind == 1 && getCustomLangMap().containsKey(locale))
				{
					list = getCustomLangMap().get(locale);
				}
	
				if(list != null)
				{
					ListIterator iter = list.listIterator();
					while(iter.hasNext())
					{
						CustomEmail ce = (CustomEmail)iter.next();  
						if (ce.getLocalizedName().equals(original) || ((ce.getLocalizedName().getUid().equals(originalKey))))
						{
							ret = ce.getEmailItem().renderBody(Util.getCurrentSandbox());
							break;
						}
					}
				}
			}
			else if(kind == 3)
			{
				EmailNamedItemList lst = null;
				HashMap hash = null;
				
				if(getLangSet().equals(locale))
				{
					hash = templateHash;
				}
				else
				{
					hash = getTemplateLangMap().get(locale);
				}
				
				if(hash != null)
				{
					lst = (EmailNamedItemList)hash.get(templateItem.getType());
					ListIterator iter = lst.listIterator();
					while(iter.hasNext())
					{
						EmailNamedItem emailitem = (EmailNamedItem)iter.next();  
						if (emailitem.getLocalizedName().equals(original) 
								|| (emailitem.getLocalizedName().getUid().equals(originalKey)))
						{
							ret = emailitem.renderBody(Util.getCurrentSandbox());
							break;
						}
					}
				}
			}
			return ret;
		}
		
		/**
		 * Looks up the matching item in the given list and returns its body icons, or null when
		 * nothing matches.
		 */
		public List getEmbeddedImages(Vector list)
		{
			if(list != null)
			{
				ListIterator iter = list.listIterator();
				while(iter.hasNext())
				{
					CustomEmail ce = (CustomEmail)iter.next();  
					if (ce.getLocalizedName().equals(original)
						|| ((ce.getLocalizedName().getUid().equals(originalKey))))
					{
						return ce.getEmailItem().getBody().getIcons();
					}
				}
			}
			return null;
		}
		
		/**
		 * Template counterpart of getEmbeddedImages; the list must be non-null.
		 */
		public List getTemplateEmbeddedImages(EmailNamedItemList lst)
		{
			EmailNamedItem emailitem = null;
			ListIterator iter = lst.listIterator();
			while(iter.hasNext())
			{
				emailitem = (EmailNamedItem)iter.next();  
				if (emailitem.getLocalizedName().equals(original) 
						|| (emailitem.getLocalizedName().getUid().equals(originalKey)))
				{
					return emailitem.getBody().getIcons();
				}
			}
			return null;
		}
		
		/**
		 * Sets the content for the given locale. Embedded images of the primary
		 * language are reused when a translated content refers to them.
		 */
		@Override
		public void setOverride(String locale, String value)
		{
			// True only when writing the loaded language; translations for other locales may then
			// borrow images from the loaded item.
			boolean needsEmbeddServer = false;
			if(kind == 0 || kind == 1)
			{
				Vector list = null;
				if(getLangSet().equals(locale))
				{
					list = (kind == 0 ? batchList : customList);
					needsEmbeddServer = true;
				}
				else if(kind == 0)
				{
					if(!getBatchLangMap().containsKey(locale))
					{
						// A locale with no stored copy first gets a snapshot of every current
						// list, as in the subject view.
						setLangMapFromEmailLists(locale);
					}
					list = getBatchLangMap().get(locale);
				}
				else if(kind == 1)
				{
					if(!getCustomLangMap().containsKey(locale))
					{
						setLangMapFromEmailLists(locale);
					}
					list = getCustomLangMap().get(locale);
				}
	
				if(list != null)
				{
					ListIterator iter = list.listIterator();
					while(iter.hasNext())
					{
						CustomEmail ce = (CustomEmail)iter.next();  
						if (ce.getLocalizedName().equals(original) ||(ce.getLocalizedName().getUid().equals(originalKey)))
						{
							// HTML bodies are parsed together with an icon list so that image
							// references resolve; plain bodies are parsed as text with tag
							// resolution.
							if(!ce.getEmailItem().isPlainFormat())
							{
								List wk = ce.getEmailItem().getBody().getIcons();
								// A translation that refers to embedded images ("cid:IMAGE") but
								// whose own copy has no icons uses the icons of the
								// loaded-language item, so a translated HTML body can keep the
								// original pictures.
								if (value.contains("cid:IMAGE") && !needsEmbeddServer && (wk == null || wk.size() == 0)) {
									wk = getEmbeddedImages(kind == 0 ? batchList : customList);
								}
								ce.getEmailItem().getBody().parseHtml(value, wk);
							}
							else
							{
								ce.getEmailItem().parseBodyText(Util.getCurrentSandbox(), value, true);
							}
						}
					}
				}
			}
			else if(kind == 3)
			{
				EmailNamedItemList lst = null;
				HashMap hash = null;
				
				if(getLangSet().equals(locale))
				{
					hash = templateHash;
					needsEmbeddServer = true;
				}
				else
				{
					hash = getTemplateLangMap().get(locale);
					if(hash == null)
					{
						setLangMapFromEmailLists(locale);
						hash = getTemplateLangMap().get(locale);
					}
				}
				
				lst = (EmailNamedItemList)hash.get(templateItem.getType());
				ListIterator iter = lst.listIterator();
				while(iter.hasNext())
				{
					EmailNamedItem emailitem = (EmailNamedItem)iter.next();  
					if (emailitem.getLocalizedName().equals(original) 
							|| (emailitem.getLocalizedName().getUid().equals(originalKey)))
					{
						if(!emailitem.isPlainFormat())
						{
							List wk = emailitem.getBody().getIcons();
							// Same image rule for templates, taking the icons from the matching
							// item in the live templateHash for this type.
							if (value.contains("cid:IMAGE") && !needsEmbeddServer && (wk == null || wk.size() == 0)) {
								wk = getTemplateEmbeddedImages((EmailNamedItemList)templateHash.get(templateItem.getType()));	
							}
							emailitem.getBody().parseHtml(value, wk);
						}
						else
						{
							emailitem.parseBodyText(Util.getCurrentSandbox(), value, true);
						}
					}
				}
			}
		}
		
		@Override
		public void attachDocument(Sandbox sandbox, String locale)
		{
			//get at *my* item
			EmailItem emi = findEmailItem(locale);
			// No item for the locale means there is nothing to attach, and the call returns
			// quietly.
			if (emi != null) {
				emi.parseBodyKeys(sandbox, true);
			}
		}

		@Override
		public void setValue(String value)
		{
			this.setOverride(Util.getLocaleString(), value);
		}

		@Override
		public void clearOverrides()
		{
			for (int i = 0; i < Util.getLocales().length; i++)
			{
				String wk = Util.getLocales()[i];
				this.setOverride(wk, "");
			}
		}

		@Override
		public String getUid()
		{
			if(email != null)
			{
				return email.getLocalizedName().getUid();
			}
			return templateItem.getLocalizedName().getUid();
		}

		@Override
		public void reset()
		{
			this.resetWithBase(true);
		}
		
		@Override
		public void resetWithBase(boolean dumpExisting)
		{
			if(email != null)
				email.getLocalizedName().resetWithBase(dumpExisting);
			else
				templateItem.getLocalizedName().resetWithBase(dumpExisting);
		}

		@Override
		public String getBase()
		{
			return "";
		}

		@Override
		public void setBase(String value)
		{
			//base is not used for this object
		}

		@Override
		public Object clone()
		{
			if(email != null)
			{
				return new LocalizableContent(email);
			}
			return new LocalizableContent(templateItem);
		}

		@Override
		public ExtForumPostDocument findDocument(String locale, boolean alreadyCreated)
		{
			//get at *my* item
			EmailItem ei = findEmailItem(locale);
			if (ei != null) {
				return ei.getBody();
			}
			return null;
		}

		public EmailItem findEmailItem(String locale)
		{
			// An empty locale never names a list, so it returns null before any lookup.
			if(locale.isEmpty())
			{
				return null;
			}
			if(kind == 0 || kind == 1)
			{
				Vector list = null;
				if(getLangSet().equals(locale))
				{
					list = (kind == 0 ? batchList : customList);
				}
				else if(kind == 0 && getBatchLangMap().containsKey(locale))
				{
					list = getBatchLangMap().get(locale);
				}
				else if(kind == 1 && getCustomLangMap().containsKey(locale))
				{
					list = getCustomLangMap().get(locale);
				}
	
				if(list != null)
				{
					ListIterator iter = list.listIterator();
					while(iter.hasNext())
					{
						CustomEmail ce = (CustomEmail)iter.next();
						String key = ce.getLocalizedName().getUid();
						// Same matching rule as getOverride; the first match is returned and its
						// document is what findDocument and attachDocument work on.
						if (ce.getLocalizedName().equals(original) || (key != null && originalKey != null && ce.getLocalizedName().getUid().equals(originalKey)))
						{
							return ce.getEmailItem();
						}
					}
				}
			}
			else if(kind == 3)
			{
				EmailNamedItemList lst = null;
				HashMap hash = null;
				
				if(getLangSet().equals(locale))
				{
					hash = templateHash;
				}
				else
				{
					hash = getTemplateLangMap().get(locale);
				}
				
				if(hash != null)
				{
					lst = (EmailNamedItemList)hash.get(templateItem.getType());
					ListIterator iter = lst.listIterator();
					while(iter.hasNext())
					{
						EmailNamedItem emailitem = (EmailNamedItem)iter.next();  
						if (emailitem.getLocalizedName().equals(original) 
								|| (emailitem.getLocalizedName().getUid().equals(originalKey)))
						{
							return emailitem;
						}
					}
				}
			}
			return null;
		}
	}	
	//=====================
    // implement cloner
    //=====================
	@Override
	public long getInternalLock()
	{
		// The lock token read and written by processColumns; loadEmailSetup(dest, lock) copies it
		// into the target object.
		return internalLock;
	}
    @Override
	public void setInternalLock(long lockid) 
    {
    	internalLock = lockid;
    }
	@Override
	public void processColumns(ProcessColControl e) throws DBInterfaceException
	{
		// Every setup row of this type holds the constant "Email" in the type column, which the
		// load methods select on.
		processColumn(e, SetUpTableDef.typeColumn, EMAIL_SETUP_COL_ID, true);
        // The whole object is stored in the blob column.
        processBlobColumn(e, SetUpTableDef.setupObjColumn, false);
     
        // processColumn returns the lock value read or written, and it is stored back so the
        // object and the row agree.
        setInternalLock(processColumn(e, SetUpTableDef.internalLockColumn, getInternalLock(), false));
	}

    /**
     * This method saves the setupObject without a synchronized block.
     * Items without an internal id get one before saving.
     **/
    public void saveNoSync(Sandbox sandbox, boolean force) 
    {
    	// A forced save resets the lock token to 0 before the save.
    	if (force)
    		setInternalLock(0);

    	for(int i = 0; i < getBatchList().size(); i++)
    	{
    		// Entries of type CustomEmailNamedItem are turned into CustomEmail in place, so only
    		// CustomEmail objects are stored.
    		if (batchList.get(i) instanceof CustomEmailNamedItem)
    		{
    			CustomEmailNamedItem cei = (CustomEmailNamedItem)batchList.get(i);
    			batchList.set(i, new CustomEmail(cei));
    		}
    		CustomEmail ce = (CustomEmail)batchList.get(i);
    		// Any item still on -1 gets a new id from the client before saving; the language maps
    		// and getCfgEmail later match the copies of an item by this id.
    		if (ce.getInternalId() == -1L)
    			ce.setInternalId(Client.getNextInternalId());
    	}
    	for(int i = 0; i < getCustomList().size(); i++)
    	{
    		if (customList.get(i) instanceof CustomEmailNamedItem)
    		{
    			CustomEmailNamedItem cei = (CustomEmailNamedItem)customList.get(i);
    			customList.set(i, new CustomEmail(cei));
    		}
    		CustomEmail ce = (CustomEmail)customList.get(i);
    		if (ce.getInternalId() == -1L)
    			ce.setInternalId(Client.getNextInternalId());
    	}
		// Templates get ids the same way; getTemplateHash creates the default map first if none
		// exists.
		for (Iterator i = getTemplateHash().entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry)i.next();
			if(entry == null)
			{
				continue;
			}
			EmailNamedItemList lst = (EmailNamedItemList)entry.getValue();
			for (Iterator j = lst.iterator(); j.hasNext();)
			{
				EmailNamedItem ce = (EmailNamedItem)j.next();
				if (ce.getInternalId() == -1L)
					ce.setInternalId(Client.getNextInternalId());
			}
		}
    	
    	setDBstate(3);
    	setInternalVersion(-99);
        // POSaver writes the object, including the blob, so every id change above is stored in the
        // same save.
        new POSaver(this).save();
		
		// recreate the servlet email jobs
    	if (Util.isClientMode())
    	{
    		String serverPath = "";
    		try
    		{
    			// In client mode the server's email jobs are rebuilt after saving; a failure is
    			// only reported, so the save counts as done.
    			MailClientProcessor.recreateServletEmailJobs();
    		}
    		catch (Throwable e)
    		{
    			e.getMessage();
    			ErrorProcessing.reportWithContext(e, "Exception caught in MailClientProcessor.recreateServletEmailJobs");
    		}
    	}
    }
    
    /**
     * Method handles language change at run time
     */
    public void langSetChange(String lang)
    {
    	// The old language is read before langSet changes; its lists are snapshotted only when the
    	// language really differs (case-insensitively), so setting the same language does not
    	// overwrite its stored copy.
    	if(!getLangSet().equalsIgnoreCase(lang))
		{
    		//store the current lists for the previous language
    		setLangMapFromEmailLists(getLangSet());
		}
		// The live lists are refilled from the new language's copies where they exist; with no
		// stored copy for that language the live lists stay as they are.
		setEmailListsFromLangMap(lang);
		// Example: switching from "en" to "fr" stores the current items under "en", loads the "fr"
		// copies into the live lists, and only then sets langSet to "fr".
		langSet = lang;
    }
    
    public void checkForLocaleChange(Sandbox sandbox)
    {
		String langs = Util.getLocaleString();
		// A change in the client locale updates the stored locale and re-prepares every item
		// against the sandbox.
		if (!langs.equalsIgnoreCase(locale))
		{
			locale = langs;
			updateRepairLists(sandbox);
		}
    }
    
    /**
     * Method loads the email lists from the language map of the given language
     */
    public void setEmailListsFromLangMap(String lang)
    {
   		// Each live batch item is replaced in place by its copy for lang, matched by equal
   		// localized name or equal uid; a live item with no match keeps its current object.
   		if(getBatchLangMap().containsKey(lang))
   		{
   			CustomEmail ce = null;
   			CustomEmail ceNew = null;
   			ListIterator iter = batchList.listIterator();
   			ListIterator iter1 = ((Vector)getBatchLangMap().get(lang)).listIterator();
   			while(iter.hasNext())
			{
				ce = (CustomEmail)iter.next();  
				String key = ce.getLocalizedName().getUid();
				while(iter1.hasNext())
				{
					ceNew = (CustomEmail)iter1.next();  
					String key1 = ceNew.getLocalizedName().getUid();
					if ((ce.getLocalizedName().equals(ceNew.getLocalizedName())) 
						|| (key != null && key1 != null && key.equals(key1)))
					{
						iter.set(ceNew);
						break;
					}
				}
			}
		}
   		
   		if(getCustomLangMap().containsKey(lang))
		{
			// Triggered items are matched the same way, searching the whole copy list for each
			// live item.
			Vector lst = (Vector)getCustomLangMap().get(lang);
			CustomEmail ce = null;
			CustomEmail ceOld = null;
			ListIterator emailIter = customList.listIterator();
			while(emailIter.hasNext())
			{
				ce = (CustomEmail)emailIter.next();
				String key = ce.getLocalizedName().getUid();
				for(int i = 0; i < lst.size(); i++)
				{	
					ceOld = (CustomEmail)lst.get(i);
					String key1 = ceOld.getLocalizedName().getUid();
					if ((ce.getLocalizedName().equals(ceOld.getLocalizedName()))
						||(key != null && key1 != null && key.equals(key1)))
					{
						emailIter.set(ceOld);
						break;
					}
				}
			}
		}
		
		if(getTemplateLangMap().containsKey(lang))
		{
			// Each template list of the language copy is matched against the live list of the same
			// key; templateHash must already hold that key.
			HashMap templateLangCopy = (HashMap)getTemplateLangMap().get(lang);
			Set keys = templateLangCopy.keySet();
			Iterator iter = keys.iterator();
			while(iter.hasNext())
			{
				Integer key = (Integer)iter.next();
				EmailNamedItemList lst = (EmailNamedItemList)templateLangCopy.get(key);
				EmailNamedItem emi = null;
				EmailNamedItem emiNew = null;
				EmailNamedItemList value = (EmailNamedItemList)templateHash.get(key);
				ListIterator iter1 = value.listIterator();
				while(iter1.hasNext())
				{
					emi = (EmailNamedItem)iter1.next();
					String key1 = emi.getLocalizedName().getUid();
					if(lst != null && lst.size() > 0)
					{
						for(int i = 0; i < lst.size(); i++)
						{
							emiNew = (EmailNamedItem)lst.get(i);
							String key2 = emiNew.getLocalizedName().getUid();
							if (emi.getLocalizedName().equals(emiNew.getLocalizedName())
								|| (key1 != null && key2 != null && key1.equals(key2)))
							{
								iter1.set(emiNew);
								break;
							}
						}
					}
				}

			}
			
			// After the matching, the live template map becomes the stored map object for this
			// language, so later template edits change that language copy directly.
			templateHash = (HashMap)getTemplateLangMap().get(lang);
		}
    }

	/**
	 * This method loads the langMaps with the current loaded email lists
	 * @param lang
	 */
	public void setLangMapFromEmailLists(String lang)
	{
		// Builds copies of all three groups and stores them under lang, overwriting any copy
		// already stored for that language.
		Vector emailVec = new Vector();
		CustomEmail ce = null;
		
		for(int i = 0; i < getBatchList().size(); i++)
		{
			ce = (CustomEmail)getBatchList().get(i);
			// The copy constructor with true builds separate CustomEmail objects, so editing one
			// language does not change another.
			emailVec.add(new CustomEmail(ce, true));
		}
		
		getBatchLangMap().put(lang, emailVec);
		emailVec = new Vector();
		
		for(int i = 0; i < getCustomList().size(); i++)
		{
			ce = (CustomEmail)getCustomList().get(i);
			emailVec.add(new CustomEmail(ce, true));
		}
		
		getCustomLangMap().put(lang, emailVec);
		EmailNamedItemList lst = null;
		HashMap wkTemplateHash = new HashMap();
		
		if (templateHash != null && templateHash.size() > 0)
		{
			Set keys = templateHash.keySet();
			Iterator iter = keys.iterator();
			while(iter.hasNext())
			{
				Integer key = (Integer)iter.next();
				lst = (EmailNamedItemList)templateHash.get(key);
				// Template lists are copied per key in the same way, so the copy for lang has the
				// same keys as templateHash.
				EmailNamedItemList wkLst = new EmailNamedItemList(lst,true);
				wkTemplateHash.put(key, wkLst);
			}
		}
		getTemplateLangMap().put(lang, wkTemplateHash);
	}
	
	/**
	 * This method removes an email from the langMaps depending on its email type
	 * @param email
	 */
	public void removeLocalizedEmails(CustomEmail email)
	{
		// Only the language copies are searched; the live list entry is left for the caller to
		// remove.
		HashMap<String, Vector> wkMap = null;
		if(email.isBatch())
		{
			wkMap = batchLangMap;
		}
		else
		{
			wkMap = customLangMap;
		}
		
		if(wkMap != null)
		{
			Collection collection = wkMap.values();
			for (Iterator iterator = collection.iterator(); iterator.hasNext();)
			{
				Vector  list = (Vector) iterator.next();
				for (Iterator iterator1 = list.iterator(); iterator1.hasNext();)
				{
					CustomEmail email1 = (CustomEmail) iterator1.next();
				    // Copies are found by internal id, so every language version of the email is
				    // removed, whatever its name in that language.
				    if (email.getInternalId() == email1.getInternalId())
				    {
				    	iterator1.remove();
				    }
				    	
				}
			}
		}
	}

	/**
	 * This method removes a template email by type from the langMaps
	 * @param emailNamedItem
	 */
	public void removeLocalizedEmails(EmailNamedItem emailNamedItem)
	{
		// Only the list for the template's own type is searched in each language map.
		if(templateLangMap != null)
		{
			Collection collection = templateLangMap.values();
			EmailNamedItemList emailNamedItemList = null;
			for (Iterator iterator = collection.iterator(); iterator.hasNext();)
			{
				HashMap wkMap = (HashMap)iterator.next();
				emailNamedItemList = (EmailNamedItemList)wkMap.get(emailNamedItem.getType());
				if(emailNamedItemList != null)
				{
					Iterator iterator1 = emailNamedItemList.iterator();
					EmailNamedItem emailNamedItem1 = null;
					while (iterator1.hasNext())
					{
						emailNamedItem1 = (EmailNamedItem) iterator1.next();
					    if (emailNamedItem.getInternalId() == emailNamedItem1.getInternalId())
					    {
					    	iterator1.remove();
					    }
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing.
	 */
	public void syncEmailLists()
	{
	}

    /**
     * @param lock
     * @return the loaded setup object
     * @throws Throwable
     */
    public static EmailSetupObject loadEmailSetup(boolean lock) throws Throwable
    {
		// Loads without resolving field references.
		return loadEmailSetup(lock, false);
    }
    
    /**
     * @param lock - true for an exclusive edit
     * @param langDefault - if true the field references are resolved
     * @return the loaded setup object
     * @throws Throwable
     */
    public static EmailSetupObject loadEmailSetup(boolean lock, boolean langDefault) throws Throwable
    {
		// Only a client reads the setup through the remote blob select; on the server this returns
		// null, and serverLoad is the server path.
		if(!Util.isClientMode())
		{
			return null;
		}
    	try
        {
            DBMetaData md = Client.getDatabase().getMetaData();
            
            // Selects the rows whose type column equals "Email", the value processColumns writes.
            String whereStr = "WHERE " + SetUpTableDef.typeColumn.getFullName(md) +
                                     " = " + jdbcQuote(EMAIL_SETUP_COL_ID);
            
            ServletConnection rHandle;
            rHandle = beginRemoteBlobSelect(Client.getSession(), Client.getDatabase(),
                                            SetUpTableDef.setupObjColumn,
                                            whereStr, lock);
            
            // Only the first record is used.
            EmailSetupObject emailSetupObj = (EmailSetupObject)getNextRemoteBlobRecord(rHandle);
            // Any further records are read and discarded before the remote select is closed.
            EmailSetupObject skipped = emailSetupObj;
            while (skipped != null)
            {
                skipped = (EmailSetupObject)getNextRemoteBlobRecord(rHandle);
            }
            endRemoteBlobSelect(rHandle);
            
            if(emailSetupObj == null)
            {
            	return null;
            }
            // Null lists are replaced by empty ones and a missing template map by the defaults, so
            // callers can use the fields without checks.
            if(emailSetupObj.templateHash==null)
            {
            	emailSetupObj.addTemplateHash();
            }
            if(emailSetupObj.batchList==null)
            {
            	emailSetupObj.batchList = new Vector();
            }
            if(emailSetupObj.customList==null)
            {
            	emailSetupObj.customList = new Vector();
            }
        	
            // Resolving against the current sandbox prepares the field references of batch and
            // triggered items only.
            if(langDefault)
            	emailSetupObj.resolveReferences(Util.getCurrentSandbox());
            
            // when called with 'lock on' it is an exclusive edit, if lock failed we want exception
            if (emailSetupObj != null && lock && !emailSetupObj.isLockedByCurrentUser())
            {
                throw new LockException(emailSetupObj);
            }

            return emailSetupObj;
        }
        catch (Throwable t)
        {
            // A lock failure is passed to the caller without an error report; any other error is
            // reported and then rethrown.
            if (!(t instanceof LockException))
            {
                ErrorProcessing.report(t);
            }
            throw t;
        }
    }

   /**
    * Loads the setup without locking.
    * 
    * @return the setup object, or null on error
    */
	public static EmailSetupObject loadEmailSetup()
    {
		EmailSetupObject eSO = null;
		
		try
		{
			eSO = loadEmailSetup(false, false);
		}
		catch(Throwable t)
		{
			// Errors are reported and turned into a null result, so this form never throws.
			ErrorProcessing.reportWithContext(t, "Error in EmailSetupObject.loadEmailSetup(): ");
			eSO = null;
		}
		
        return eSO;
    }
    
    /**
     * Loads the stored setup into the given object.
     * 
     * @param dest
     * @param lock
     * @return false if nothing was loaded
     * @throws Throwable
     */
    public static boolean loadEmailSetup(EmailSetupObject dest, boolean lock) throws Throwable
    {
		// Outside client mode nothing is loaded and dest stays unchanged.
		if(!Util.isClientMode())
			return false;
		
        DBMetaData md = Client.getDatabase().getMetaData();
            
        String whereStr = "WHERE " + SetUpTableDef.typeColumn.getFullName(md) +
            " = " + jdbcQuote(EMAIL_SETUP_COL_ID);
        ServletConnection rHandle;

        rHandle = beginRemoteBlobSelect(Client.getSession(), Client.getDatabase(),
        								SetUpTableDef.setupObjColumn,
                                        whereStr, lock);
            
        // The first record is copied into dest; the others are read and discarded.
        EmailSetupObject obj = (EmailSetupObject)getNextRemoteBlobRecord(rHandle);
        EmailSetupObject skipped = obj;
        while (skipped != null)
        {
            skipped = (EmailSetupObject)getNextRemoteBlobRecord(rHandle);
        }
        endRemoteBlobSelect(rHandle);
            
        // when called with 'lock on' it is an exclusive edit, if lock failed we want exception
        if (lock && obj != null && !obj.isLockedByCurrentUser())
        {
        	throw new LockException(obj);
        }
        
        // The lock check runs first, so a locked record throws even though it was found.
        if (obj == null)
            return false;
            
        // dest also gets the lock token and session id, so a later save from dest keeps this
        // load's lock.
        dest.copyFrom(obj);
        dest.setInternalLock(obj.getInternalLock());
        dest.setSessionID(obj.getSessionID());
    	return true;
	}
    
    /**
     * server load of object!
     * @param db
     * @return the setup object, or null if none stored
     * @throws ExtException
     */
    public static EmailSetupObject serverLoad(Database db) throws ExtException
    {
		DBMetaData md = db.getMetaData();
	    String whereStr = "WHERE " + SetUpTableDef.typeColumn.getFullName(md) 
	    		+ " = " + jdbcQuote(EMAIL_SETUP_COL_ID);
	    
	    ResultSet rs = null;
	    try
	    {
	        rs = PersistentObject.blobSelect(db, whereStr, SetUpTableDef.setupObjColumn);
	        
	        // No stored row gives null; only the first row is read.
	        if(!rs.next())
	        {
	            return null;
	        }
		    EmailSetupObject o = 
		    	(EmailSetupObject)PersistentObject.loadFromBlobResultSet(rs, SetUpTableDef.setupObjColumn, 
		    		db.getMetaData());
		    
		    // Only the template map gets a default on the server; the batch and triggered lists
		    // may stay null, which their getters handle.
		    if(o.templateHash == null)
		    	o.addTemplateHash();
		    
		    return o;
	    }
	    catch(Throwable t)
	    {
	        throw ExtException.wrap(t, "Failed during FieldLists.load");
	    }
	    finally
	    {
	        // The result set is closed on every path, including errors.
	        PersistentObject.close(rs);
	    }
    }
	
    /**
     * Converts the old batch and action messages.
     */
    public static void convertMsgsTo30(Sandbox sandbox, EmailSetupObject email) throws ExtException 
    {
    	// Batch messages are converted before action messages.
    	convertBatchMsgsTo30BatchMsgs(sandbox, email);
    	convertActionMsgsTo30TriggeredMsgs(sandbox, email);
    }
    
    /**
     * Converts the old style batch messages into the built in batch emails.
     * 
     * @param email
     */
    public static void convertBatchMsgsTo30BatchMsgs(Sandbox sandbox, EmailSetupObject email) throws ExtException 
    {
    	String curBcc, curTo, curText, newText;
    	String curSub;
    	String newSubject, groupText, itemText, bodyText, loopText, curToken;
    	int begIndex, dataCnt, tokenCnt;
    	EmailDetailsItem curItem;
    	CustomEmail curBatch;
    	
    	// Returns at once when there is nothing to convert, which is also the case on a second
    	// run, because the end of this method nulls the vector.
    	if (email.batchMessages == null || email.batchMessages.size() == 0)
    	{
    		return;
    	}
    	
		// The position in batchMessages selects the built-in item; the switch covers positions 0
		// to 3 and ignores any others.
		for (int j = 0; j < email.batchMessages.size(); j++)
		{
			curItem = (EmailDetailsItem)email.batchMessages.get(j);
		
			curItem.isHtml();
			// The old item's parts take new roles: getTo becomes the new subject, getSubject the
			// group line, getBody the per-row text and getCc the outer body that holds the loop
			// token.
			curTo = curItem.getTo();
			curBcc = curItem.getCc();
    	
			switch (j)
			{
			case 0:
				curSub = curItem.getSubject();
				curText = curItem.getBody();
		    	// An existing built-in item with the standard name is reused; only when none
		    	// exists is a default one added, so converting into a setup that already holds
		    	// defaults does not create copies.
		    	curBatch = findBatchEmail(email.getBatchList(), res.getString("BuiltIn_Batch_Asgn_Due"), -1);
		    	if (curBatch == null)
		    	{
		    		curBatch = addBatchAsgnSumDueDefault(sandbox, email);
		    	}
		    	
		    	// Each old token in the left column is replaced by a group prefix plus the current
		    	// field name before the new texts are built.
		    	String[][] replacements = { 
		    			{"PROJNAME", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().projNameField.getName() },
		    			{"PROJSTART", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().projStartDateField.getName() },
		    			{"PROJFINISH", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().projFinishDateField.getName() },
		    			{"TASKNAME", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().taskNameField.getName() },
		    			{"TASKSTART", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().asgnStartDateField.getName() },
		    			{"TASKFINISH", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().asgnFinishDateField.getName() },
		    			{"DAYS", 		header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().asgnDaysFromTodayField.getName() }
		    		};
		    		newSubject = MailServerProcessor.TokenReplacer.replaceTokens(curTo, replacements);
		    		groupText = MailServerProcessor.TokenReplacer.replaceTokens(curSub, replacements);
		    		itemText = MailServerProcessor.TokenReplacer.replaceTokens(curText, replacements);
		    		bodyText = MailServerProcessor.TokenReplacer.replaceTokens(curBcc, replacements);
		    		newText = "";
		    		// The loop block is the loop markers around the project line (group text) and
		    		// the row text, in the order the built-in body uses.
		    		loopText = "" + header.getString("_AsgnDueLoopBegin");
		    		loopText += header.getString("_ProjLineBegin");
		    		loopText += "\n\n" + groupText + "\n";
		    		loopText += header.getString("_ProjLineEnd");
		    		loopText += "\n" + itemText + "\n";
		    		loopText += header.getString("_AsgnDueLoopEnd");
					begIndex = -1;
					dataCnt = 0;
					tokenCnt = 0;
					curToken = "";
					// replace each %DATALOOP% token by the loop block
					for (int index = bodyText.indexOf("%"); index > -1; index = bodyText.indexOf("%", dataCnt))
					{
						// Each %DATALOOP% token is replaced by the loop block. For "Hi %DATALOOP%
						// bye" the first '%' is at 3 and the second at 12, the token matches, the
						// text becomes "Hi " plus the loop block, the scan resumes at 13, finds no
						// further '%', and " bye" is appended.
						int endIndex = bodyText.indexOf("%", index + 1);
						if (endIndex == -1)
							break;
						if (bodyText.substring(index + 1, endIndex).trim().toUpperCase().equals("DATALOOP"))
						{
							newText = newText + bodyText.substring(dataCnt, index) + loopText;
						}
						dataCnt = endIndex + 1;
					}
					// The text after the last token is appended, followed by the link line.
					newText = newText + bodyText.substring(dataCnt);
					newText = newText + "\n\n" + res.getString("MyGantt_link_") + header.getString("_MyWorkURLLink");
		    		// The converted item is made active and receives the new subject and body
		    		// through send and sendAndCount before releaseItem.
		    		curBatch.setActive(true);
		    		curBatch.send(sandbox, newSubject);
		    		curBatch.sendAndCount(sandbox, newText);
		    		curBatch.releaseItem(sandbox);
					break;
			case 1:
				curSub = curItem.getSubject();
				curText = curItem.getBody();
		    	curBatch = findBatchEmail(email.getBatchList(), res.getString("BuiltIn_Batch_Asgn_Overdue"), -1);
		    	if (curBatch == null)
		    	{
		    		curBatch = addBatchAsgnSumOverdueDefault(sandbox, email);
		    	}
		    	String[][] replacements2 = { 
		    			{"PROJNAME", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().projNameField.getName() },
		    			{"PROJSTART", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().projStartDateField.getName() },
		    			{"PROJFINISH", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().projFinishDateField.getName() },
		    			{"TASKNAME", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().taskNameField.getName() },
		    			{"TASKSTART", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().asgnStartDateField.getName() },
		    			{"TASKFINISH", 	header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().asgnFinishDateField.getName() },
		    			{"DAYS", 		header.getString("_BatchAsgn_") + sandbox.getBatchAsgnFields().asgnDaysFromTodayField.getName() }
		    		};
		    		newSubject = MailServerProcessor.TokenReplacer.replaceTokens(curTo, replacements2);
		    		groupText = MailServerProcessor.TokenReplacer.replaceTokens(curSub, replacements2);
		    		itemText = MailServerProcessor.TokenReplacer.replaceTokens(curText, replacements2);
		    		bodyText = MailServerProcessor.TokenReplacer.replaceTokens(curBcc, replacements2);
		    		newText = "";
		    		loopText = "" + header.getString("_AsgnOverdueLoopBegin");
		    		loopText += header.getString("_ProjLineBegin");
		    		loopText += "\n\n" + groupText + "\n";
		    		loopText += header.getString("_ProjLineEnd");
		    		loopText += "\n" + itemText + "\n";
		    		loopText += header.getString("_AsgnOverdueLoopEnd");
					begIndex = -1;
					dataCnt = 0;
					tokenCnt = 0;
					curToken = "";
					for (int index = bodyText.indexOf("%"); index > -1; index = bodyText.indexOf("%", dataCnt))
					{
						int endIndex = bodyText.indexOf("%", index + 1);
						if (endIndex == -1)
							break;
						if (bodyText.substring(index + 1, endIndex).trim().toUpperCase().equals("DATALOOP"))
						{
							newText = newText + bodyText.substring(dataCnt, index) + loopText;
						}
						dataCnt = endIndex + 1;
					}
					newText = newText + bodyText.substring(dataCnt);
					newText = newText + "\n\n" + res.getString("MyGantt_link_") + header.getString("_MyWorkURLLink");
		    		curBatch.setActive(true);
		    		curBatch.send(sandbox, newSubject);
		    		curBatch.sendAndCount(sandbox, newText);
		    		curBatch.releaseItem(sandbox);
					break;
			case 2:
				curSub = curItem.getSubject();
				curText = curItem.getBody();
		    	curBatch = findBatchEmail(email.getBatchList(), res.getString("BuiltIn_Batch_Issue_Due"), -1);
		    	if (curBatch == null)
		    	{
		    		curBatch = addBatchIssueSumDueDefault(sandbox, email);
		    	}
		    	String[][] replacements3 = { 
		    			{"LOCATION", 	header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().locationField.getName() },
		    			{"NAME", 		header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().titleField.getName() },
		    			{"TYPE", 		header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().typeNameField.getName() },
		    			{"DESCRIPTION", header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().descriptionField.getName() },
		    			{"PRIORITY", 	header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().priorityField.getName() },
		    			{"DUEDATE", 	header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().dueDateField.getName() },
		    			{"DAYS", 		header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().deltaDaysField.getName() },
		    		};
		    		newSubject = MailServerProcessor.TokenReplacer.replaceTokens(curTo, replacements3);
		    		groupText = MailServerProcessor.TokenReplacer.replaceTokens(curSub, replacements3);
		    		itemText = MailServerProcessor.TokenReplacer.replaceTokens(curText, replacements3);
		    		bodyText = MailServerProcessor.TokenReplacer.replaceTokens(curBcc, replacements3);
		    		newText = "";
		    		loopText = "" + header.getString("_IssueDueLoopBegin");
		    		loopText += header.getString("_LocLineBegin");
		    		loopText += "\n\n" + groupText + "\n";
		    		loopText += header.getString("_LocLineEnd");
		    		loopText += "\n" + itemText + "\n";
		    		loopText += header.getString("_IssueDueLoopEnd");
					begIndex = -1;
					dataCnt = 0;
					tokenCnt = 0;
					curToken = "";
					for (int index = bodyText.indexOf("%"); index > -1; index = bodyText.indexOf("%", dataCnt))
					{
						int endIndex = bodyText.indexOf("%", index + 1);
						if (endIndex == -1)
							break;
						if (bodyText.substring(index + 1, endIndex).trim().toUpperCase().equals("DATALOOP"))
						{
							newText = newText + bodyText.substring(dataCnt, index) + loopText;
						}
						dataCnt = endIndex + 1;
					}
					newText = newText + bodyText.substring(dataCnt);
					newText = newText + "\n\n" + res.getString("MyGantt_link_") + header.getString("_MyWorkURLLink");
		    		curBatch.setActive(true);
		    		curBatch.send(sandbox, newSubject);
		    		curBatch.sendAndCount(sandbox, newText);
		    		curBatch.releaseItem(sandbox);
					break;
			case 3:
				curSub = curItem.getSubject();
				curText = curItem.getBody();
		    	curBatch = findBatchEmail(email.getBatchList(), res.getString("BuiltIn_Batch_Issue_Overdue"), -1);
		    	if (curBatch == null)
		    	{
		    		curBatch = addBatchIssueSumOverdueDefault(sandbox, email);
		    	}
		    	String[][] replacements4 = { 
		    			{"LOCATION", 	header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().locationField.getName() },
		    			{"NAME", 		header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().titleField.getName() },
		    			{"TYPE", 		header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().typeNameField.getName() },
		    			{"DESCRIPTION", header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().descriptionField.getName() },
		    			{"PRIORITY", 	header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().priorityField.getName() },
		    			{"DUEDATE", 	header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().dueDateField.getName() },
		    			{"DAYS", 		header.getString("_BatchIssue_") + sandbox.getBatchIssueFields().deltaDaysField.getName() },
		    		};
		    		newSubject = MailServerProcessor.TokenReplacer.replaceTokens(curTo, replacements4);
		    		groupText = MailServerProcessor.TokenReplacer.replaceTokens(curSub, replacements4);
		    		itemText = MailServerProcessor.TokenReplacer.replaceTokens(curText, replacements4);
		    		bodyText = MailServerProcessor.TokenReplacer.replaceTokens(curBcc, replacements4);
		    		newText = "";
		    		loopText = "" + header.getString("_IssueDueLoopBegin");
		    		loopText += header.getString("_LocLineBegin");
		    		loopText += "\n\n" + groupText + "\n";
		    		loopText += header.getString("_LocLineEnd");
		    		loopText += "\n" + itemText + "\n";
		    		loopText += header.getString("_IssueDueLoopEnd");
					begIndex = -1;
					dataCnt = 0;
					tokenCnt = 0;
					curToken = "";
					for (int index = bodyText.indexOf("%"); index > -1; index = bodyText.indexOf("%", dataCnt))
					{
						int endIndex = bodyText.indexOf("%", index + 1);
						if (endIndex == -1)
							break;
						if (bodyText.substring(index + 1, endIndex).trim().toUpperCase().equals("DATALOOP"))
						{
							newText = newText + bodyText.substring(dataCnt, index) + loopText;
						}
						dataCnt = endIndex + 1;
					}
					newText = newText + bodyText.substring(dataCnt);
					newText = newText + "\n\n" + res.getString("MyGantt_link_") + header.getString("_MyWorkURLLink");
		    		curBatch.setActive(true);
		    		curBatch.send(sandbox, newSubject);
		    		curBatch.sendAndCount(sandbox, newText);
		    		curBatch.releaseItem(sandbox);
					break;
			}
		}			
		// Emptying and nulling the old messages makes the conversion one-time.
		if (email.batchMessages != null)
		{
	    	email.batchMessages.clear();
	    	email.batchMessages = null;
		}
    }
    
    /**
     * Converts the old style action messages into the built in triggered emails.
     * 
     * @param email
     */
	public static void convertActionMsgsTo30TriggeredMsgs(Sandbox sandbox, EmailSetupObject email) throws ExtException 
	{
		String curCc, curBcc, curText, newText;
    	String curSub;
    	String newSubject, groupText, itemText, bodyText, loopText, curToken;
    	int begIndex, dataCnt, tokenCnt;
    	EmailDetailsItem curItem;
    	CustomEmail curAction;
    	
    	// Returns at once when there are no action messages, including on a second run.
    	if (email.actionMessages == null || email.actionMessages.size() == 0)
    	{
    		return;
    	}

    	for (int j = 0; j < email.actionMessages.size(); j++)
		{
			curItem = (EmailDetailsItem)email.actionMessages.get(j);
		
			// The old item's isHtml value is later passed to setActive of the converted item.
			boolean isHtml = curItem.isHtml();
			// The old subject becomes the new subject and the old getCc text becomes the body
			// source in every case below.
			curCc = curItem.getSubject();
			curBcc = curItem.getCc();
    	
			switch (j)
			{
			// Position 1 needs no loop: the project tokens are replaced and the planner link is
			// appended.
			case 1:
		    	curAction = findCustomEmail(email.getCustomList(), res.getString("BuiltIn_Project_Initiate"), -1);
		    	if (curAction == null)
		    	{
		    		curAction = addProjInitTriggeredDefault(sandbox, email);
		    	}

		    	String[][] replacements = { 
		    			{"PROJNAME", 	header.getString("_Project_") + sandbox.getProjectFields().nameField.getName() },
		    			{"PROJSTART", 	header.getString("_Project_") + sandbox.getProjectFields().scheduledStartField.getName() },
		    			{"PROJFINISH", 	header.getString("_Project_") + sandbox.getProjectFields().scheduledFinishField.getName() },
		    			{"MGR1", 		header.getString("_Project_") + sandbox.getProjectFields().manager1Field.getName() },
		    			{"MGR2", 		header.getString("_Project_") + sandbox.getProjectFields().manager2Field.getName() },
		    			{"MGR3", 		header.getString("_Project_") + sandbox.getProjectFields().manager3Field.getName() }
		    		};
		    		newSubject = MailServerProcessor.TokenReplacer.replaceTokens(curCc, replacements);
		    		newText = MailServerProcessor.TokenReplacer.replaceTokens(curBcc, replacements);
					newText += "\n\n";
					newText += res.getString("Planner_link_") + header.getString("_PlannerURLLink");
		    		curAction.setActive(isHtml);
		    		curAction.send(sandbox, newSubject);
    				curAction.sendAndCount(sandbox, newText);
		    		curAction.releaseItem(sandbox);
		    		break;
			case 0:
		    	curSub = curItem.getSubject();
				curText = curItem.getBody();
		    	curAction = findCustomEmail(email.getCustomList(), res.getString("BuiltIn_New_Project_Asgns"), -1);
		    	if (curAction == null)
		    	{
		    		curAction = addProjPubNewAsgnsTriggeredDefault(sandbox, email);
		    	}
		    	String[][] replacements1 = { 
		    			{"PROJNAME", 	header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().projNameField.getName() },
		    			{"PROJSTART", 	header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().projStartField.getName() },
		    			{"PROJFINISH", 	header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().projFinishField.getName() },
		    			{"TASKNAME", 	header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().taskNameField.getName() },
		    			{"TASKSTART", 	header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().asgnStartField.getName() },
		    			{"TASKFINISH", 	header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().asgnFinishField.getName() },
		    			{"TASKEFFORT", 	header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().asgnEffortField.getName() },
		    			{"MGR1", 		header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().projMgr1Field.getName() },
		    			{"MGR2", 		header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().projMgr2Field.getName() },
		    			{"MGR3", 		header.getString("_AsgnSummary_") + sandbox.getAsgnSummaryFields().projMgr3Field.getName() }
		    		};
		    		newSubject = MailServerProcessor.TokenReplacer.replaceTokens(curCc, replacements1);
		    		groupText = MailServerProcessor.TokenReplacer.replaceTokens(curSub, replacements1);
		    		itemText = MailServerProcessor.TokenReplacer.replaceTokens(curText, replacements1);
		    		bodyText = MailServerProcessor.TokenReplacer.replaceTokens(curBcc, replacements1);
		    		newText = "";
		    		// The new-assignment message gets the group text first, then the assignment
		    		// loop markers around the row text; the DATALOOP scan below works as in the
		    		// batch conversion.
		    		loopText = groupText + "\n";
		    		loopText += header.getString("_AsgnLoopBegin");
		    		loopText += "\n" + itemText + "\n";
		    		loopText += header.getString("_AsgnLoopEnd");
					begIndex = -1;
					dataCnt = 0;
					tokenCnt = 0;
					curToken = "";
					// replace each %DATALOOP% token by the loop block
					for (int index = bodyText.indexOf("%"); index > -1; index = bodyText.indexOf("%", dataCnt))
					{
						int endIndex = bodyText.indexOf("%", index + 1);
						if (endIndex == -1)
							break;
						if (bodyText.substring(index + 1, endIndex).trim().toUpperCase().equals("DATALOOP"))
						{
							newText = newText + bodyText.substring(dataCnt, index) + loopText;
						}
						dataCnt = endIndex + 1;
					}
					newText = newText + bodyText.substring(dataCnt);
					newText = newText + "\n\n" + res.getString("MyGantt_link_") + header.getString("_MyWorkURLLink");
		    		curAction.setActive(isHtml);
		    		curAction.send(sandbox, newSubject);
    				curAction.sendAndCount(sandbox, newText);
		    		curAction.releaseItem(sandbox);
		    		break;
			case 2:
		    	curAction = findCustomEmail(email.getCustomList(), res.getString("BuiltIn_Timesheet_Rework"), -1);
		    	if (curAction == null)
		    	{
		    		curAction = addTimesheetReworkTriggeredDefault(sandbox, email);
		    	}
		    	String[][] replacements2 = { 
		    			{"START", 	header.getString("_TSSummary_") + sandbox.getTimesheetFields().startField.getName() },
		    			{"FINISH", 	header.getString("_TSSummary_") + sandbox.getTimesheetFields().finishField.getName() }
		    		};
		    		// The timesheet message uses only start and finish tokens, and its subject is
		    		// taken unchanged.
		    		newText = MailServerProcessor.TokenReplacer.replaceTokens(curBcc, replacements2);
					newText += "\n\n";
					newText += res.getString("Timesheet_link_") + header.getString("_MyWorkURLLink");
		    		curAction.setActive(isHtml);
		    		curAction.send(sandbox, curCc);
    				curAction.sendAndCount(sandbox, newText);
		    		curAction.releaseItem(sandbox);
		    		break;
			case 3:
		    	curAction = findCustomEmail(email.getCustomList(), res.getString("BuiltIn_New_Issue"), -1);
		    	if (curAction == null)
		    	{
		    		curAction = addNewIssueTriggeredDefault(sandbox, email);
		    	}
		    	String[][] replacements3 = { 
		    			{"NAME", 		header.getString("_Issue_") + sandbox.getIssueFields().title.getName() },
		    			{"TYPE", 		header.getString("_Issue_") + sandbox.getIssueFields().issueType.getName() },
		    			{"DESCRIPTION", header.getString("_Issue_") + sandbox.getIssueFields().description.getName() },
		    			{"PRIORITY", 	header.getString("_Issue_") + sandbox.getIssueFields().priority.getName() },
		    			{"DUEDATE", 	header.getString("_Issue_") + sandbox.getIssueFields().dueDate.getName() },
		    			{"LOCATION", 	header.getString("_Issue_") + sandbox.getIssueFields().threadLocation.getName() },
		    		};
		    		newText = MailServerProcessor.TokenReplacer.replaceTokens(curBcc, replacements3);
					newText += "\n\n";
					newText += res.getString("Collab_link_") + header.getString("_CollabURLLink");
		    		curAction.setActive(isHtml);
		    		curAction.send(sandbox, curCc);
    				curAction.sendAndCount(sandbox, newText);
		    		curAction.releaseItem(sandbox);
		    		break;
			}
		}
    	// The old action messages are removed so the conversion runs only once.
    	if (email.actionMessages != null)
    	{
	    	email.actionMessages.clear();
	    	email.actionMessages = null;
    	}
	}

    /**
     * Adds the default items and converts the old style messages,
     * reporting progress to the stream when given.
     * 
     * @param os
     * @param email
     * @throws ExtException
     */
    public static void convertFor30(ObjectOutputStream os, Sandbox sandbox, EmailSetupObject email) throws ExtException 
    {
		try
		{
			// When a stream is given, the number of non-empty old collections (0, 1 or 2) is
			// written first as a string, followed by one progress message before each conversion.
			if (os != null)
			{
				int msgCnt = 0;
				if (email.batchMessages != null && email.batchMessages.size() > 0)
				{
					msgCnt++;
				}
				if (email.actionMessages != null && email.actionMessages.size() > 0)
				{
					msgCnt++;
				}
				os.writeObject(String.valueOf(msgCnt));
				os.flush();
			}

	    	// Defaults are added only to an empty list and before the conversion, so the
	    	// conversion finds the built-ins by name and fills them in.
	    	if(email.getBatchList().size() == 0)
	    	{
	    		addBatchDefaults(sandbox, email);
	    	}
			
			if (email.batchMessages != null && email.batchMessages.size() > 0)
			{
				if (os != null)
				{
					os.writeObject(res.getString("30BatchConversion_msg"));
					os.flush();
				}
				convertBatchMsgsTo30BatchMsgs(sandbox, email);
			}
			
	    	// The same rule applies to triggered items before the action messages are converted.
	    	if(email.getCustomList().size() == 0)
	    	{
	    		addTriggeredDefaults(sandbox, email);
	    	}
	    	
			if (email.actionMessages != null && email.actionMessages.size() > 0)
			{
				if (os != null)
				{
					os.writeObject(res.getString("30ActionConversion_msg"));
					os.flush();
				}
				convertActionMsgsTo30TriggeredMsgs(sandbox, email);
			}
		}
		catch (Throwable t)
		{
			throw ExtException.wrap(t, "Failed during EmailSetupObject.convertFor30.");
		}
    }

    /**
     * Replaces the old response trigger bits of a custom item by a filter on the response status.
     */
    public static void CustomItemconvertFor35(Sandbox sandbox, CustomEmail customItem) 
    {
		// Counts which of bits 19, 24 and 25 are set; each becomes one status condition in the new
		// filter.
		int count = 0;
		if(customItem.hasRecipient(19))
		{
			count++;
		}
		if(customItem.hasRecipient(24))
		{
			count++;
		}
		if(customItem.hasRecipient(25))
		{
			count++;
		}
		
		if(count > 0)
		{
	        FilterFieldBuilder builder = new FilterFieldBuilder(sandbox, sandbox.getResponseFields());
	        LinkedNodeList lnl = new LinkedNodeList();
	        
	        boolean use3x = false;
			// With two or more conditions the clauses are wrapped in operators 26 and 27. For bits
			// 19 and 25: count 2 opens the group, the first clause is followed by operator 31 and
			// count drops to 1, bit 25 adds the last clause, and the group is closed.
			if(count > 1)	// several conditions are grouped
			{
				lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(26)));
				use3x = true;
			}
			
			if(customItem.hasRecipient(19))
			{
				// Each converted bit is cleared and bit 30 is set, so a second run finds nothing
				// to convert and leaves the item unchanged.
				customItem.getRecipientBits().set(19, false);
				customItem.getRecipientBits().set(30, true);
				lnl.add(sandbox.getResponseFields().status);
				lnl.add(new WhiteSpaceField(sandbox, " "));
				lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(7)));
				lnl.add(new WhiteSpaceField(sandbox, " "));
		        lnl.add(new ConstantField(new FieldStringData(sandbox, "Ranking Open")));
				
				// A joining operator follows this clause only while more clauses remain; the
				// bit-25 clause is always last, so it never gets one.
				if(count > 1)
				{
					lnl.add(new WhiteSpaceField(sandbox, " "));
					lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(31)));
					lnl.add(new WhiteSpaceField(sandbox, " "));
					--count;
				}
			}
			
			if(customItem.hasRecipient(24))
			{
				customItem.getRecipientBits().set(24, false);
				customItem.getRecipientBits().set(30, true);
				lnl.add(sandbox.getResponseFields().status);
				lnl.add(new WhiteSpaceField(sandbox, " "));
				lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(7)));
				lnl.add(new WhiteSpaceField(sandbox, " "));
				lnl.add(new ConstantField(new FieldStringData(sandbox, "Ranking Closed")));
				
				if(count > 1)
				{
					lnl.add(new WhiteSpaceField(sandbox, " "));
					lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(31)));
					lnl.add(new WhiteSpaceField(sandbox, " "));
					--count;
				}
			}
			
			if(customItem.hasRecipient(25))
			{
				customItem.getRecipientBits().set(25, false);
				customItem.getRecipientBits().set(30, true);
				lnl.add(sandbox.getResponseFields().status);
				lnl.add(new WhiteSpaceField(sandbox, " "));
				lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(7)));
				lnl.add(new WhiteSpaceField(sandbox, " "));
				lnl.add(new ConstantField(new FieldStringData(sandbox, "Published")));
			}
			
			// Closes the group opened when there were several conditions.
			if(use3x)
			{
				lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(27)));
			}
			
			//append the existing filter, if any
			if(customItem.getFilterField() != null && (customItem.getFilterField().fieldIterator().hasNext() == true))
			{
				// An existing filter is kept by appending it, inside its own group, after operator
				// 30, so the old conditions still apply next to the new status conditions.
				lnl.add(new WhiteSpaceField(sandbox, " "));
				lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(30)));
				lnl.add(new WhiteSpaceField(sandbox, " "));
				lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(26)));
				
				//append existing children
				lnl.add(new WhiteSpaceField(sandbox, " "));
				Field cur = null;
	    		ExtIterator tIter = customItem.getFilterField().fieldIterator();
	    		tIter.reset();
	    		while(tIter.hasNext())
	    		{
	    			cur = (Field)tIter.next();
	    			// Fields with negative ids are cloned and operator fields have their children
	    			// cleared, so the builder can rebuild the tree from the flat sequence without
	    			// changing the item's old filter nodes.
	    			if(cur.getFieldId() < 0)
	    				cur = (Field)cur.clone();
	    			
	    			if(cur instanceof OperatorField)
	    				((OperatorField)cur).clearFields();
	    			
	    			lnl.add(cur);
	    		}
	    		lnl.add(new OperatorField(sandbox, FieldDataOperator.getOperator(27)));
			}
			
			// The rebuilt filter replaces the item's field; it is built over the response fields.
			FilterField filter = builder.buildFilter(null, null, -1, 4, lnl, FieldDataOperator.getParentOperator());
			
			customItem.setField(filter);
		}
    }
	
    /**
     * Moves the old template lists into the template hash.
     * 
     * @param email
     * @throws ExtException
     */
    public static void convert30TemplateListsToHashMap(Sandbox sandbox, EmailSetupObject email) throws ExtException 
    {
    	// Position 0 of the old templateLists becomes key 22 and position 1 becomes key 17.
    	int[] listNums = {22, 17};
    	     
    	if (email.templateLists != null && email.templateLists.size() > 0)
		{
    		// The map must exist before the converted lists are put into it.
    		email.addTemplateHash();	//needs to be non-null now!
    		
    		for(int i = 0; i < email.templateLists.size(); i++)
    		{
    			EmailNamedItemList oldList = (EmailNamedItemList)email.templateLists.get(i);
    			EmailNamedItemList newList = null;
    			
    			// Each new list gets the standard title and its items are copies whose type is set
    			// to the new key.
    			String newName = FieldListProvider.listNames[listNums[i]] + " " + res.getString("Workflows");
    			newList = new EmailNamedItemList(newName, listNums[i]);
    			
    			if (oldList != null && oldList.size() > 0)
    			{
    				for (int j = 0; j < oldList.size(); j++)
    				{
    					EmailNamedItem oldItem = (EmailNamedItem)oldList.get(j);
    					EmailNamedItem newItem = new EmailNamedItem(oldItem);
    					newItem.setType(listNums[i]);
    					newList.add(newItem);
    				}
    			}
    			// Only non-empty converted lists replace the map entry, so an empty old list
    			// leaves the default list for that key in place.
    			if (newList != null && newList.size() > 0)
    			{
    				email.templateHash.put(listNums[i], newList);
    			}
    		}
		}
    	
		// The old vector is emptied and nulled so the conversion runs only once.
		if(email.templateLists != null)
		{
	    	email.templateLists.clear();
	    	email.templateLists = null;
		}
    }
    
    /**
     * Converts the triggered items and the template lists.
     * 
     * @param email
     * @throws ExtException
     */
    public static void convertFor35(Sandbox sandbox, EmailSetupObject email) throws ExtException 
    {
		try
		{
	    	// Every triggered item goes through the response-bit conversion, which leaves items
	    	// without those bits unchanged, before the template lists are moved.
	    	if(email.getCustomList() != null && email.getCustomList().size() > 0)
	    	{
		    	for(int i = 0; i < email.getCustomList().size(); i++)
		    	{
		    		CustomItemconvertFor35(sandbox, (CustomEmail)email.getCustomList().get(i));
		    	}
	    	}
	    	
			convert30TemplateListsToHashMap(sandbox, email);
			
		}
		catch (Throwable t)
		{
			throw ExtException.wrap(t, "Failed during EmailSetupObject.convertFor30.");
		}
    }
	
    /**
     * Assigns internal ids to the batch and triggered items that have none.
     * @param database
     * @param sze
     * @throws ExtException
     */
    public void convertFor50(Database database, SessionData sze) throws ExtException
    {
    	// Assigns real ids to batch and triggered items that still have -1; templates are not
    	// included.
    	long internalId = 0;
    	ArrayList arrayList = new ArrayList();
    	
		if(customList != null)
		{
			arrayList.add(new CollectionExtIterator(customList));
		}
		if(batchList != null)
		{
			arrayList.add(new CollectionExtIterator(batchList));
		}
		
		// SerialIterator walks the triggered list and then the batch list as one sequence.
		if(!arrayList.isEmpty()){
			SerialIterator serialIterator = new SerialIterator((ExtIterator[]) arrayList.toArray(new ExtIterator[arrayList.size()]));
	        
	    	try
	    	{
	    		// Two passes: the first counts items on -1, and the second reserves exactly that
	    		// many ids from the database in one call and hands them out in order. For 3
	    		// missing ids and a returned start of 500, the items get 500, 501 and 502.
	    		int stats = 0;
	    		// first pass counts the missing ids, second pass assigns them
		    	for (int i = 0; i < 2; i++)
		    	{
		    		if (i == 1)
		    		{
		    			// When nothing is missing, no ids are requested from the database.
		    			if (stats == 0) 
		    				break;
		    			internalId = NewIDProcessor.getNewIdFromDb(database, sze, stats, "generic");
		    		}
		    		
		    		serialIterator.reset();
		    		
		        	while (serialIterator.hasNext())
		        	{
		        		CustomEmail customEmail = (CustomEmail)serialIterator.next();
		        		
		        		
		        		if (customEmail.getInternalId() == -1L)
		    			{
		        			if (i == 0)
		        				stats = stats + 1;
		        			else
		        				customEmail.setInternalId(internalId++);
		    			}
		        	}
		    	}
	    	}
	    	catch(ExtException extException)
	    	{
	    		throw ExtException.wrap(extException, "Failed during EmailSetupObject.convertFor50");
	    	}
		}
    }
    
	/**
     * Sets the language set if missing and releases all items.
     * 
     * @param email
     * @throws ExtException
     */
    public static void convertTagsFor50(Sandbox sandbox, EmailSetupObject email) throws ExtException 
    {
		try
		{
			// Runs only when no language set is stored, so it happens once per stored setup.
			if (email != null && (email.langSet == null || email.langSet.length() == 0))
			{
				// getLangSet returns the locale here, and storing it makes the current lists
				// belong to that language.
				email.langSet = email.getLangSet();

				if (email.batchList != null && email.batchList.size() > 0)
				{
		    		for(int i = 0; i < email.batchList.size(); i++)
		    		{
						((CustomEmail)email.batchList.get(i)).releaseItem(sandbox);
		    		}
				}
				
				if (email.customList != null && email.customList.size() > 0)
				{
		    		for(int i = 0; i < email.customList.size(); i++)
		    		{
						((CustomEmail)email.customList.get(i)).releaseItem(sandbox);
		    		}
				}
				
				if (email.templateHash != null && email.templateHash.size() > 0)
				{
					Set keys = email.templateHash.keySet();
					Iterator iter = keys.iterator();
					while (iter.hasNext())
					{
						Integer key = (Integer) iter.next();
						EmailNamedItemList list = (EmailNamedItemList)email.templateHash.get(key);
						if (list != null && list.size() > 0)
						{
				    		for(int i = 0; i < list.size(); i++)
				    		{
								((EmailNamedItem)list.get(i)).releaseTemplate(sandbox);
				    		}
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			throw ExtException.wrap(t, "Failed during EmailSetupObject.convertFor30.");
		}
    }

    /**
     * An email with its versions per language.
     */
    public static class CfgEmail implements Externalizable, NamedItem
    {
    	public static final long serialVersionUID = 1L;
    	
    	/**
    	 * Language key to the item version for that language; all values are expected to be the
    	 * same kind of item.
    	 */
    	public HashMap<String, NamedItem> itemsByLang = new HashMap<String, NamedItem>();
    	/**
    	 * Defaults to the first language added when the constructor gave none.
    	 */
    	public String defaultLang;
    	
    	public CfgEmail()
		{
    		super();
		}
    	
    	public CfgEmail(String lang)
    	{
    		this();
    		defaultLang = lang;
    	}
		
		/**
		 * Adding a language that is already present replaces its item.
		 */
		public void addItem(String lang, NamedItem item)
		{
			if(defaultLang == null)
				defaultLang = lang;
			
			if(itemsByLang == null)
				itemsByLang = new HashMap<String, NamedItem>();
			
			itemsByLang.put(lang, item);
		}
		
    	/**
    	 * Packs to stream.
    	 * @param output
    	 */
		@Override
		public void writeExternal(ObjectOutput output) throws IOException
		{
	    	// Layout: version int (0), default language, entry count, then alternating language
	    	// and item objects; readExternal must read them in the same order, and a null map is
	    	// written as count 0.
	    	output.writeInt((int)0);  // version
			output.writeObject(defaultLang);

			if(itemsByLang == null)
			{
				output.writeInt(0);
			}
			else
			{
				output.writeInt(itemsByLang.size());
				Iterator<Map.Entry<String, NamedItem>> iter = itemsByLang.entrySet().iterator();
				while(iter.hasNext())
				{
					Map.Entry<String, NamedItem> e = iter.next();
					output.writeObject(e.getKey());
					output.writeObject(e.getValue());
				}
			}
		}
    	
    	/**
    	 * Reads from stream.
    	 * @param input
    	 */
		@Override
		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
		{
			// The version number is read and ignored.
			input.readInt();	// version
			defaultLang = (String)input.readObject();
			
			// Reads exactly ct language-item pairs, creating the map if needed.
			int ct = input.readInt();
			while(ct > 0)
			{
				String lang = (String)input.readObject();
				NamedItem item = (NamedItem)input.readObject();
				
				if(itemsByLang == null)
					itemsByLang = new HashMap<String, NamedItem>();
				itemsByLang.put(lang, item);
				--ct;
			}
		}
    	
		@Override
		public String toString()
		{
			// Falls back from the setup's current language to the default language and then to any
			// stored item; the last choice follows HashMap order, which is not defined.
			if(itemsByLang != null)
			{
				//try the current language first
				NamedItem item = itemsByLang.get(Util.getCurrentSandbox().getEmailSetup().getLangSet());
				
				if(item == null)
				{
					item = itemsByLang.get(defaultLang);
				}
				
				if(item == null && !itemsByLang.isEmpty())
				{
					item = (NamedItem)itemsByLang.values().toArray()[0];
				}
				
				if(item != null)
				{
					return item.toString();
				}
			}
			return res.getString("No_email_found");
		}
		
		public int getItemType()
		{
			// 0=batch, 1=triggered, 2=template, -1 error
			int ret = -1;
			NamedItem item = null;
			
			// The kind is taken from any one value: 0 for a batch CustomEmail, 1 for another
			// CustomEmail, 2 for a template, and -1 when the map is empty or holds another type.
			if(itemsByLang != null && !itemsByLang.isEmpty())
			{
				item = (NamedItem)itemsByLang.values().toArray()[0];
			}

			if(item != null)
			{
				if(item instanceof CustomEmail)
					ret = (((CustomEmail)item).isBatch() ? 0 : 1);
				else if(item instanceof EmailNamedItem)
					ret = 2;
			}
			return ret;
		}
		
		/**
		 * @see com.selsaza.psnext.util.NamedItem#getName()
		 */
		@Override
		public String getName()
		{
			// Unlike toString, only the current and default languages are tried, and the map must
			// be non-null.
			NamedItem item = itemsByLang.get(Util.getCurrentSandbox().getEmailSetup().getLangSet());
			
			if(item == null)
			{
				item = itemsByLang.get(defaultLang);
			}
			
			if(item != null)
				return item.getName();
			
			return "";
		}
		
		public NamedItem getCurrentItem()
		{
			NamedItem item = itemsByLang.get(Util.getCurrentSandbox().getEmailSetup().getLangSet());
			
			if(item == null)
			{
				item = itemsByLang.get(defaultLang);
			}
			
			return item;
		}
		
		public NamedItem getItem(String lang)
		{
			if(itemsByLang != null)
				return itemsByLang.get(lang);
			return null;
		}
		
		/**
		 * Prefers the default language, then any stored item, and returns null for an empty or
		 * missing map.
		 */
		public NamedItem getDefaultItem()
		{
			NamedItem item = null;
			if(itemsByLang != null)
			{
				item = itemsByLang.get(defaultLang);
				if(item == null && itemsByLang.size() > 0)
					item = (NamedItem)itemsByLang.values().toArray()[0];
			}
			
			return item;
		}
	}
    
	/**
	 * Bundles the live item under the langSet field (not getLangSet) with every copy that shares
	 * its internal id in the batch or triggered language map.
	 */
	public CfgEmail getCfgEmail(CustomEmail baseItem)
	{
		CfgEmail ret = new CfgEmail(langSet);
		ret.addItem(langSet, baseItem);
		
		HashMap<String, Vector> usemap;
		
		if (baseItem.isBatch())
		{
			usemap = batchLangMap;
		}
		else
		{
			usemap = customLangMap;
		}
		
		if (usemap != null)
		{
			Iterator<Map.Entry<String, Vector>> iter = usemap.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<String, Vector> e = iter.next();
				Vector vec = e.getValue();
				
				Iterator<CustomEmail> iter2 = vec.iterator();
				String lang = e.getKey();
				while(iter2.hasNext())
				{
					CustomEmail item = iter2.next();
			        // Matching continues through the whole list, so if one language holds several
			        // copies with this id, the last one found replaces the earlier ones in the
			        // bundle.
			        if(baseItem.getInternalId() == item.getInternalId())
				    {
						ret.addItem(lang, item);
				    }
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Templates are looked up in each language map under the item's type, and the first copy with
	 * the same internal id is taken.
	 */
	public CfgEmail getCfgEmail(EmailNamedItem baseItem)
	{
		CfgEmail ret = new CfgEmail(langSet);
		ret.addItem(langSet, baseItem);
		
		if(templateLangMap != null)
		{
			Iterator<Map.Entry<String, HashMap>> iter = templateLangMap.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<String, HashMap> e = iter.next();
				HashMap map = e.getValue();
				EmailNamedItemList list = (EmailNamedItemList)map.get(baseItem.getType());
				
				if(list != null)
				{
					Iterator<EmailNamedItem> iter2 = list.iterator();
					String lang = e.getKey();
					
					while(iter2.hasNext())
					{
						EmailNamedItem item = iter2.next();
				        if(item.getInternalId() == baseItem.getInternalId())
					    {
							ret.addItem(lang, item);
							break;
					    }
					}
				}
			}
		}
		
		return ret;
	}
	
    /** 
     * Loads an email with all its languages, handling an existing email with the same name.
     */
    public void cfgLoadEmail
    (
    	CfgEmail loaded,
    	CFGLoadInfo packItem,
    	boolean dlgModeOn
   	)
	{
		// dupPrompt is saved and restored at every exit, as in the single-item load methods.
		int prev = dupPrompt;
    	
    	// The version for the current language becomes the live item; when the bundle has none,
    	// the default version is used.
    	NamedItem wk = loaded.getItem(this.getLangSet());
    	if(wk == null)
    	{
    		wk = loaded.getDefaultItem();
    	}
    	
    	// The kind of the bundle selects the branch; -1 reaches the default case and nothing is
    	// loaded.
    	int type = loaded.getItemType();
    	CustomEmail cemail = null;
    	CustomEmail langEmail = null;
    	EmailNamedItem emailNamedItem = null;
    	EmailNamedItem langItem = null;
		CustomEmail stored = null;
		EmailNamedItem stored2 = null; 
    	switch(type)
    	{
	        case 0:   //batch
				cemail = (CustomEmail)wk;
				// A name clash with an existing batch item decides the answer: dlgModeOn replaces
				// without asking, otherwise the user chooses.
				stored = findBatchEmail(batchList, cemail.getName(), -1);
				if(stored != null)
				{
					//when using a file dont ask, just replace
					if(dlgModeOn == true)
					{
						dupPrompt = DUP_REPLACE;
					}
					else
					{
						//get the users choice
						dupPrompt = getUserDupResponse();
					}
					
					//See if a solution manages the stored item
					if(packItem.sandbox.isSolutionManaged(stored))
		    		{
		    			// A solution-managed clash aborts the load when dlgModeOn is false; with
		    			// dlgModeOn true the item is released from its solution first.
		    			if(dlgModeOn == false)
		    			{
		    				dupPrompt = prev;
		    				return;
		    			}
		    			else if(stored instanceof SolutionItem)
		    			{
		    				packItem.sandbox.releaseFromSolution(stored);
		    			}
		    		}
		    
					//keep the old internal id so the loaded item replaces it
					cemail.setInternalId(stored.getInternalId());
				}
			
				// now manage the list
				cemail.prepareItem(packItem.sandbox);
				// With Add the live item gets a unique name. Each other language version is added
				// to that language's copy list under a unique name and with the live item's
				// internal id, so getCfgEmail and removeLocalizedEmails can link them later.
				if(dupPrompt == DUP_ADD)
				{
					cemail.setName(getUniqueCustomName(batchList, cemail.getName()));
					batchList.add(cemail);
					Iterator iter = loaded.itemsByLang.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry en = (Map.Entry)iter.next();
						String lang = (String)en.getKey();
						// The current language is skipped because its version is already the live
						// item; null keys are skipped too.
						if(lang == null || lang.equalsIgnoreCase(this.getLangSet()))
							continue;
						
						langEmail = (CustomEmail)en.getValue();
						Vector langitemlist = (Vector)getBatchLangMap().get(lang);
						if (langitemlist == null)
						{
							langitemlist = new Vector();
							getBatchLangMap().put(lang, langitemlist);
						}
						
						langEmail.setName(getUniqueCustomName(langitemlist, langEmail.getName()));
						langEmail.setInternalId(cemail.getInternalId());
						langitemlist.add(langEmail);
					}
	
				}
				else if(batchEmailExists(batchList, cemail.getName(), -1))
				{
					// Replace swaps every live entry with the same name, not only the first.
					if(dupPrompt == DUP_REPLACE)
					{
						for (int i = 0; i < batchList.size(); i++)
						{
							CustomEmail old = (CustomEmail)batchList.get(i);
							if (Util.namesEqual(cemail.getName(), old.getName()))
							{
								getBatchList().set(i, cemail);
							}
						}
						//get lang items
						Iterator iter = loaded.itemsByLang.entrySet().iterator();
						while(iter.hasNext())
						{
							Map.Entry en = (Map.Entry)iter.next();
							String lang = (String)en.getKey();
							if(lang == null || lang.equalsIgnoreCase(this.getLangSet()))
								continue;
							
							langEmail = (CustomEmail)en.getValue();
							Vector langitemList = (Vector)getBatchLangMap().get(lang);
							if (langitemList == null)
							{
								langitemList = new Vector();
								getBatchLangMap().put(lang, langitemList);
							}
							
							// A language version replaces the copies with its own name in that
							// language, or is appended when none matches, and always takes the
							// live item's internal id.
							boolean match = false;
							for (int i = 0; i < langitemList.size(); i++)
							{
								CustomEmail old = (CustomEmail)langitemList.get(i);
								if (Util.namesEqual(langEmail.getName(), old.getName()))
								{
									langEmail.setInternalId(cemail.getInternalId());
									langitemList.set(i, langEmail);
									match = true;
								}
							}
							
							if (!match)
							{
								langEmail.setInternalId(cemail.getInternalId());
								langitemList.add(langEmail);
							}
						}
					}
				}
				else
				{
					// With no clash the item is appended under its own name, and the language
					// versions are added with unique names.
					getBatchList().add(cemail);
					
					//get lang items
					Iterator iter = loaded.itemsByLang.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry en = (Map.Entry)iter.next();
						String lang = (String)en.getKey();
						if(lang == null || lang.equalsIgnoreCase(this.getLangSet()))
							continue;
						
						langEmail = (CustomEmail)en.getValue();
						Vector langitemlist = (Vector)getBatchLangMap().get(lang);
						if (langitemlist == null)
						{
							langitemlist = new Vector();
							getBatchLangMap().put(lang, langitemlist);
						}
						
						langEmail.setName(getUniqueCustomName(langitemlist, langEmail.getName()));
						langEmail.setInternalId(cemail.getInternalId());
						langitemlist.add(langEmail);
					}
						
	
				}
				break;
	        // Triggered bundles follow the batch flow, using customList and customLangMap, which
	        // is created here when null.
	        case 1:  //custom (trigger type)
	        	cemail = (CustomEmail)wk;
	        	stored = findCustomEmail(customList, cemail.getName(), -1);
				if(stored != null)
				{
					//when using a file dont ask, just replace
					if(dlgModeOn == true)
					{
						dupPrompt = DUP_REPLACE;
					}
					else
					{
						//get the users choice
						dupPrompt = getUserDupResponse();
					}
					
					//See if a solution manages the stored item
					if(packItem.sandbox.isSolutionManaged(stored))
		    		{
		    			if(dlgModeOn == false)
		    			{
		    				dupPrompt = prev;
		    				return;
		    			}
		    			else if(stored instanceof SolutionItem)
		    			{
		    				packItem.sandbox.releaseFromSolution(stored);
		    			}
		    		}
		    
					//keep the old internal id so the loaded item replaces it
					cemail.setInternalId(stored.getInternalId());
				}
			
				// now manage the list
				cemail.prepareItem(packItem.sandbox);
				if(dupPrompt == DUP_ADD)
				{
					cemail.setName(getUniqueCustomName(customList, cemail.getName()));
	                
	                customList.add(cemail);
					Iterator iter = loaded.itemsByLang.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry en = (Map.Entry)iter.next();
						String lang = (String)en.getKey();
						if(lang == null || lang.equalsIgnoreCase(this.getLangSet()))
							continue;
						
						langEmail = (CustomEmail)en.getValue();
						// Creating the map inline has the same effect as getCustomLangMap.
						if (customLangMap == null)
						{
							customLangMap = new HashMap();
						}
						Vector langitemlist = (Vector)customLangMap.get(lang);
						if (langitemlist == null)
						{
							langitemlist = new Vector();
							customLangMap.put(lang, langitemlist);
						}
						langEmail.setName(getUniqueCustomName(langitemlist, langEmail.getName()));
						langEmail.setInternalId(cemail.getInternalId());
						langitemlist.add(langEmail);
					}
				}
				else if(customEmailExists(customList, cemail.getName(), -1))
				{
					if(dupPrompt == DUP_REPLACE)
					{
						for (int i = 0; i < customList.size(); i++)
						{
							CustomEmail old = (CustomEmail)customList.get(i);
							if (Util.namesEqual(cemail.getName(), old.getName()))
							{
								getCustomList().set(i, cemail);
							}
						}

						//get lang items
						Iterator iter = loaded.itemsByLang.entrySet().iterator();
						while(iter.hasNext())
						{
							Map.Entry en = (Map.Entry)iter.next();
							String lang = (String)en.getKey();
							if(lang == null || lang.equalsIgnoreCase(this.getLangSet()))
								continue;
							
							langEmail = (CustomEmail)en.getValue();
							if (customLangMap == null)
							{
								customLangMap = new HashMap();
							}
							Vector langitemList = (Vector)customLangMap.get(lang);
							if (langitemList == null)
							{
								langitemList = new Vector();
								customLangMap.put(lang, langitemList);
							}
							
							boolean match = false;
							for (int i = 0; i < langitemList.size(); i++)
							{
								CustomEmail old = (CustomEmail)langitemList.get(i);
								if (Util.namesEqual(langEmail.getName(), old.getName()))
								{
									langEmail.setInternalId(cemail.getInternalId());
									langitemList.set(i, langEmail);
									match = true;
								}
							}
							if (!match)
							{
								langEmail.setInternalId(cemail.getInternalId());
								langitemList.add(langEmail);
							}
						}
					}
				}
				else
				{
					
	                getCustomList().add(cemail);
	                
					Iterator iter = loaded.itemsByLang.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry en = (Map.Entry)iter.next();
						String lang = (String)en.getKey();
						if(lang == null || lang.equalsIgnoreCase(this.getLangSet()))
							continue;
						
						langEmail = (CustomEmail)en.getValue();
						if (customLangMap == null)
						{
							customLangMap = new HashMap();
						}
						Vector langitemlist = (Vector)customLangMap.get(lang);
						if (langitemlist == null)
						{
							langitemlist = new Vector();
							customLangMap.put(lang, langitemlist);
						}
						langEmail.setName(getUniqueCustomName(langitemlist, langEmail.getName()));
						langEmail.setInternalId(cemail.getInternalId());
						langitemlist.add(langEmail);
					}
				}
				break;
	        // Templates use the list for the item's own type; the map and the list are created
	        // when missing, titled from the view name.
	        case 2:  //template
	            emailNamedItem = (EmailNamedItem)wk;
	            Integer listType = emailNamedItem.getType();
	            
				if(templateHash == null)
				{
					templateHash = new HashMap();
					templateHash.put(listType, new EmailNamedItemList(Global.getViewName(getSandbox(), listType.intValue()) + " " + res.getString("Workflows"), listType.intValue()));
				}
				
				// may never have entered list
				if(!templateHash.keySet().contains(listType))
					templateHash.put(listType, new EmailNamedItemList(Global.getViewName(getSandbox(), listType.intValue()) + " " + res.getString("Workflows"), listType.intValue()));
				
				// The clash check runs only within this template type.
				EmailNamedItemList emailList = (EmailNamedItemList)templateHash.get(listType);
				stored2 = findTemplateEmail(emailList, emailNamedItem.getName(), -1);
				if(stored2 != null)
				{
					//when using a file dont ask, just replace
					if(dlgModeOn == true)
					{
						dupPrompt = DUP_REPLACE;
					}
					else
					{
						//get the users choice
						dupPrompt = getUserDupResponse();
					}
					
					//See if a solution manages the stored item
					if(packItem.sandbox.isSolutionManaged(stored2))
		    		{
		    			if(dlgModeOn == false)
		    			{
		    				dupPrompt = prev;
		    				return;
		    			}
		    			else if(stored2 instanceof SolutionItem)
		    			{
		    				packItem.sandbox.releaseFromSolution(stored2);
		    			}
		    		}
		    
					//keep the old internal id so the loaded item replaces it
					emailNamedItem.setInternalId(stored2.getInternalId());
				}
			
				// now manage the list
				emailNamedItem.prepareTemplate(packItem.sandbox);
				// As with emails, Add renames the live template and each language version within
				// its language's list for the same type.
				if(dupPrompt == DUP_ADD)
				{
					emailNamedItem.setName(getUniqueTemplateName(emailList, emailNamedItem.getName()));
					emailList.add(emailNamedItem);
					Iterator iter = loaded.itemsByLang.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry en = (Map.Entry)iter.next();
						String lang = (String)en.getKey();
						if(lang == null || lang.equalsIgnoreCase(this.getLangSet()))
							continue;						
						
						langItem = (EmailNamedItem)en.getValue();
						if (this.templateLangMap == null)
						{
							templateLangMap = new HashMap();
						}
						HashMap<Integer, EmailNamedItemList> wkMap = (HashMap<Integer, EmailNamedItemList>)templateLangMap.get(lang);
						if (wkMap == null)
						{
							wkMap = new HashMap();
							templateLangMap.put(lang, wkMap);
						}
						EmailNamedItemList wkList = wkMap.get(listType);
						if (wkList == null)
						{
							wkList = new EmailNamedItemList(Global.getViewName(getSandbox(), listType.intValue()) + " " + res.getString("Workflows"), listType.intValue());
							wkMap.put(listType, wkList);
						}
						langItem.setName(getUniqueTemplateName(wkList, langItem.getName()));
						langItem.setInternalId(emailNamedItem.getInternalId());
						wkList.add(langItem);
					}
					
				}
				else if (stored2 != null)
				{
					// Replace swaps only the first live template with the same name, and each
					// language version replaces the first same-name entry or is appended.
					if(dupPrompt == DUP_REPLACE)
					{
						for (int i = 0; i < emailList.size(); i++)
						{
							EmailNamedItem old = (EmailNamedItem)emailList.get(i);
							if (Util.namesEqual(emailNamedItem.getName(), old.getName()))
							{
								emailList.set(i, emailNamedItem);
								break;
							}
						}
					

						Iterator iter = loaded.itemsByLang.entrySet().iterator();
						while(iter.hasNext())
						{
							Map.Entry en = (Map.Entry)iter.next();
							String lang = (String)en.getKey();
							if(lang == null || lang.equalsIgnoreCase(this.getLangSet()))
								continue;							
							
							boolean found = false;
							langItem = (EmailNamedItem)en.getValue();
							if (this.templateLangMap == null)
							{
								templateLangMap = new HashMap();
							}
							HashMap<Integer, EmailNamedItemList> wkMap = (HashMap<Integer, EmailNamedItemList>)templateLangMap.get(lang);
							if (wkMap == null)
							{
								wkMap = new HashMap();
								templateLangMap.put(lang, wkMap);
							}
							EmailNamedItemList wkList = wkMap.get(listType);
							if (wkList == null)
							{
								wkList = new EmailNamedItemList(Global.getViewName(getSandbox(), listType.intValue()) + " " + res.getString("Workflows"), listType.intValue());
								wkMap.put(listType, wkList);
							}
							langItem.setInternalId(emailNamedItem.getInternalId());
							for (int i = 0; i < wkList.size(); i++)
							{
								EmailNamedItem old = (EmailNamedItem)wkList.get(i);
								if (Util.namesEqual(langItem.getName(), old.getName()))
								{
									wkList.set(i, langItem);
									found = true;
									break;
								}
							}
							if (!found)
							{
								wkList.add(langItem);
							}
						}		
					}
				}
				else
				{
					// No clash: the template is appended under its own name, with the language
					// versions renamed to be unique in their lists.
					emailList.add(emailNamedItem);
					Iterator iter = loaded.itemsByLang.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry en = (Map.Entry)iter.next();
						String lang = (String)en.getKey();
						if(lang == null || lang.equalsIgnoreCase(this.getLangSet()))
							continue;						
						
						langItem = (EmailNamedItem)en.getValue();
						if (this.templateLangMap == null)
						{
							templateLangMap = new HashMap();
						}
						HashMap<Integer, EmailNamedItemList> wkMap = (HashMap<Integer, EmailNamedItemList>)templateLangMap.get(lang);
						if (wkMap == null)
						{
							wkMap = new HashMap();
							templateLangMap.put(lang, wkMap);
						}
						EmailNamedItemList wkList = wkMap.get(listType);
						if (wkList == null)
						{
							wkList = new EmailNamedItemList(Global.getViewName(getSandbox(), listType.intValue()) + " " + res.getString("Workflows"), listType.intValue());
							wkMap.put(listType, wkList);
						}
						langItem.setName(getUniqueTemplateName(wkList, langItem.getName()));
						langItem.setInternalId(emailNamedItem.getInternalId());
						wkList.add(langItem);
					}
	
				}
	            
	            break;
	        // An unknown kind leaves every list unchanged.
	        default:
	        	break;
    	}
		
		// The shared answer is restored, so the next load starts from the same state as this one.
		dupPrompt = prev;
    }
}
