package com.selsaza.psnext.framework;

import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.ForumThreadSearchResult;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.mail.BatchAsgnSumPerson;
import com.selsaza.psnext.mail.BatchIssueSumPerson;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.AsgnSummaryPerson;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;

import java.util.Collection;
import java.util.ResourceBundle;

/**
 * Provides data for email text substitution, based on a FieldDataProvider.
 */
public class EmailProvider implements Header.HeaderDataProvider
{
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.Header");
    /**
     * The logger is registered under Header rather than this class.
     */
    private static Log log = Log.getLoggerFor(Header.class);

    /** the sandbox */
	private Sandbox sandbox;

    /** the object that gives field data values */
	private FieldDataProvider dataProvider;

	/** for getting links from the email URL */
	private EmailSetupObject setupObject;

    /** when false, icon suffixes are appended to collaboration links */
    private boolean showIcons;

    /**
     * Empty provider
     */
    public EmailProvider()
    {
        showIcons = false;
    }

    /**
     * constructor
     * @param sandbox the sandbox
     * @param setupObject contains the email URL
     * @param dataProvider the object that gives field data values
     */
    public EmailProvider(Sandbox sandbox,EmailSetupObject setupObject,FieldDataProvider dataProvider)
    {
        this.sandbox = sandbox;
		this.setupObject = setupObject;
        setDataProvider(dataProvider);

        showIcons = false;
    }

    /**
     * When false, icon suffixes are appended to collaboration links
     * @param showIcons the showIcons to set
     */
    public void setShowIcons(boolean showIcons)
    {
        this.showIcons = showIcons;
    }

    /**
     * Plain text output cannot show icons, so its collaboration links get the icon suffixes;
     * HTML output shows the icons.
     * @param plainText whether the e-mail is sent as plain text
     */
    public void setPlainText(boolean plainText)
    {
        setShowIcons(!plainText);
    }

    /**
     * Set the data provider and prepare it for use with the sandbox.
     * @param object
     */
    public void setDataProvider(FieldDataProvider object)
    {
        dataProvider = object;

        // Each branch prepares its object's references in the sandbox before substitution; sandbox
        // must already be set, which is why the constructor assigns it before calling this.
        if (object instanceof ForumFile)
        {
            // A project id of 0 or below means the file has no project, so none is loaded or
            // created.
            if (((ForumFile)object).getProjectId() > 0)
            {
                ((ForumFile)object).getOrCreateProject(sandbox);
            }

            ((ForumFile)object).loadReferences(sandbox);
            ((ForumFile)object).refreshOwner(sandbox);
        }
        else if (object instanceof IssueObject)
        {
            if(((IssueObject)object).getProjectId() > 0)
            {
                ((IssueObject)object).loadProject(sandbox);
            }

            ((IssueObject)object).resolveReferences(sandbox);
            ((IssueObject)object).refreshOwner(sandbox);
        }
        else if (object instanceof PortfolioFolder)
        {
            PortfolioFolder foldObj = (PortfolioFolder)object;
            PortfolioFolder sandboxFolder = sandbox.findPortfolioFolder(foldObj.getInternalId());
            // The sandbox's own folder with the same internal id is overwritten with the given
            // folder's data, and must exist in the sandbox.
            sandboxFolder.copyFieldsFrom(foldObj);
        }
        else if (object instanceof ViewFieldDataProvider)
        {
            ((ViewFieldDataProvider)object).initialize(sandbox);

            // Only context 1 is handled here; its holder is a project holder, and the matching
            // project is added to the sandbox when not found and the code is not running headless.
            if (((ViewFieldDataProvider)object).contextId == 1)
            {
                FDPHolder.ProjectHolder ph = (FDPHolder.ProjectHolder)((ViewFieldDataProvider)object).createHolder(sandbox);
                long projectId = ph.getProjectID();
                int version = ph.getVersion();
                com.selsaza.psnext.projectplanner.Project p = sandbox.findProject(projectId, version);
                if (p == null && !Util.isHeadless())
                {
                    p = new com.selsaza.psnext.projectplanner.Project(sandbox);
                    p.setSessionInfo(projectId,version);
                    sandbox.addProject(p);
                }
            }
        }
        else if (object instanceof com.selsaza.psnext.projectplanner.Project)
        {
            // A project without access rights is prepared for the sandbox first.
            if (!((Project)object).hasAccessRights())
            {
                ((Project)object).prepareForSandbox(sandbox);
            }
        }
        else if (object instanceof com.selsaza.psnext.projectplanner.Task)
        {
            if (!((Task)object).isInProject())
            {
                ((Task)object).refreshFromSandbox(sandbox);
            }
        }
        else if (object instanceof com.selsaza.psnext.resourcemgr.LaborResource)
        {
            //nop
        }
        else if (object instanceof com.selsaza.psnext.costmgr.Cost)
        {
            // nop
        }
        else if (object instanceof ApprovalPerson)
        {
            // nop
        }
        else if (object instanceof com.selsaza.psnext.mywork.CalendarInputs)
        {
            // nop
        }
        else if (object instanceof AsgnSummaryPerson)
        {
            // nop
        }
        else if (object instanceof ResourceRequest)
        {
            ((ResourceRequest)object).reloadSandbox(sandbox);
        }
    }

	/**
     * Substitute the rows of a loop in the document, depending on the
     * text id range and the type of the data provider.
	 *
	 * @param document the document we are substituting
	 * @param emailInf
	 * @param textId the ID that matches the tag
	 * @return TRUE if any substitutions were made.
	 */
    @Override
    public boolean substituteLoop(ExtForumPostDocument document,Collection emailInf,int textId)
    {
		boolean did_substitution = false;

        if (dataProvider == null)
            return false;

        // Each tag family takes three consecutive ids, and each is handled only by the matching
        // provider type; any other id or type gives false.
        if (textId >= 80 && textId <= 82)
        {
            // A Project that is also an AsgnSummaryPerson is kept out of the assignment loop.
            if (!(dataProvider instanceof Project) && dataProvider instanceof AsgnSummaryPerson)
                did_substitution = ((AsgnSummaryPerson)dataProvider).replaceAsgnLoop(sandbox,document,emailInf,this);
        }
        else if (textId >= 90 && textId <= 92)
        {
            if (dataProvider instanceof BatchAsgnSumPerson)
                did_substitution = ((BatchAsgnSumPerson)dataProvider).replaceDueLoop(sandbox,document,emailInf,this);
        }
        else if (textId >= 93 && textId <= 95)
        {
            if (dataProvider instanceof BatchAsgnSumPerson)
                did_substitution = ((BatchAsgnSumPerson)dataProvider).replaceOverdueLoop(sandbox,document,emailInf,this);
        }
        else if (textId >= 96 && textId <= 98)
        {
            if (dataProvider instanceof BatchAsgnSumPerson)
                did_substitution = ((BatchAsgnSumPerson)dataProvider).replaceHeader(sandbox,document,emailInf,this);
        }
        else if (textId >= 100 && textId <= 102)
        {
            if (dataProvider instanceof BatchIssueSumPerson)
                did_substitution = ((BatchIssueSumPerson)dataProvider).replaceIssueDueLoop(sandbox,document,emailInf,this);
        }
        else if (textId >= 103 && textId <= 105)
        {
            if (dataProvider instanceof BatchIssueSumPerson)
                did_substitution = ((BatchIssueSumPerson)dataProvider).replaceAsgnOverdueLoop(sandbox,document,emailInf,this);
        }
        else if (textId >= 106 && textId <= 108)
        {
            if (dataProvider instanceof BatchIssueSumPerson)
                did_substitution = ((BatchIssueSumPerson)dataProvider).replaceHeaders(sandbox,document,emailInf,this);
        }

        return did_substitution;
    }

	/**
	 * Get the item URL for the given reference.
	 *
	 * @param textId the ID that matches the tag
	 * @param reference a user-provided reference (NOT USED)
	 * @return the URL, or a blank string if reference not found
	 */
    @Override
    public String getSubstitutionText(int textId,String reference)
    {
		if (dataProvider != null)
		{
			String sub = "";
			// Only ids 50 to 69 give link text; any other id returns an empty string.
			if (textId >= 50 && textId <= 69)
			{
				String emailURL = setupObject.getEmailURL();
				String linkPrefix = emailURL + "?LinkData=";
				if (dataProvider instanceof com.selsaza.psnext.projectplanner.Project)
				{
					com.selsaza.psnext.projectplanner.Project proj = (com.selsaza.psnext.projectplanner.Project)dataProvider;

					// Project links default to the view link; 51 builds the same link and 52 swaps
					// in a date view link.
					sub = linkPrefix + LinkData.buildViewLink(1,10,proj.getId());
					if (textId == 51)
					{
						sub = linkPrefix + LinkData.buildViewLink(1,10,proj.getId());
					}
					else if (textId == 52)
					{
						sub = linkPrefix + LinkData.buildDateViewLink(sandbox,13,-1L);
					}
				}
		        else if (dataProvider instanceof PortfolioFolder)
		        {
		            PortfolioFolder foldObj = (PortfolioFolder)dataProvider;
			        PortfolioFolder sandboxFolder = sandbox.findPortfolioFolder(foldObj.getInternalId());

					sub = linkPrefix + LinkData.buildPortfolioLink(sandboxFolder.getPath());
		        }
		        else if (dataProvider instanceof ResourceRequest)
				{
					ResourceRequest request = (ResourceRequest)dataProvider;
					if (textId == 51)
					{
						if (request.getProject() != null)
						{
							sub = linkPrefix + LinkData.buildViewLink(4,10,request.getProject().getId());
						}
						else
						{
							sub = linkPrefix + LinkData.buildPlannerPath(4);
						}
					}
					else if (textId == 55)
					{
						sub = linkPrefix + LinkData.buildResourcePath(16);
					}
				}
				else if (dataProvider instanceof ForumFile)
				{
					ForumFile file = (ForumFile)dataProvider;
					sub = linkPrefix + LinkData.buildDocumentLink(5,file.getFileId());
				}
				else if (dataProvider instanceof IssueObject)
				{
					IssueObject issue = (IssueObject)dataProvider;
					long seq = issue.getSequenceNumber();
					if(seq != -1L)
					{
						// A sequence number of -1 means no topic, so the link points at the issue
						// type in collaboration instead.
						sub = linkPrefix + LinkData.buildIssueTopicLink(issue.getIssueTypeId(),seq);
					}
					else
					{
						sub = linkPrefix + LinkData.buildCollaborationLink(6,issue.getIssueTypeId());
					}
				}
		        else if (dataProvider instanceof ApprovalPerson)
		        {
                    // -1 (the default date) is the starting value, replaced by the start date
                    // when the approval person has one.
                    long startDate = -1L;
                    sandbox.getSession().refresh();
		            ApprovalPerson apPer = (ApprovalPerson)dataProvider;
                    if (apPer.getStartDate2() != null)
                    {
					    startDate = apPer.getStartDate2().getMillis();
                    }
				    String user = null;
				    if (textId == 52)
				    {
				        sub = linkPrefix + LinkData.buildDateViewLink(sandbox,10,startDate);
				    }
                    else if(textId == 57)
                    {
				        sub = linkPrefix + LinkData.buildDateResourceLink(sandbox,10,startDate,user);
                    }
		        }
				else if (dataProvider instanceof CalendarInputs)
                {
				    String user = ((CalendarInputs)dataProvider).getOwnerExposedId(sandbox);
				    if (textId == 52)
				    {
				        sub = linkPrefix + LinkData.buildDateViewLink(sandbox,12,-1L);
				    }
	                else if(textId == 57)
                    {
                        sub = linkPrefix + LinkData.buildDateResourceLink(sandbox,12,-1L,user);
                    }
		        }
		        else if (dataProvider instanceof LaborResource)
                {
			        sub = linkPrefix + LinkData.buildResourcePath(15);
		        }
        		else if (dataProvider instanceof User)
                {
                    sub = linkPrefix + LinkData.buildUserPath(24);
		        }
		        else if (dataProvider instanceof Cost)
                {
				    Cost cost = (Cost)dataProvider;
	                sub = linkPrefix + LinkData.buildCostPath(22);
		        }
		        else if (dataProvider instanceof AsgnSummaryPerson)
		        {
		            AsgnSummaryPerson asp = (AsgnSummaryPerson)dataProvider;
	                sub = linkPrefix + LinkData.buildDateViewLink(sandbox,13,-1L);
		        }
				else if (dataProvider instanceof BatchAsgnSumPerson)
				{
					BatchAsgnSumPerson bocp = (BatchAsgnSumPerson)dataProvider;
					sub = linkPrefix + LinkData.buildDateViewLink(sandbox,13,-1L);
				}
				else if (dataProvider instanceof BatchIssueSumPerson)
				{
					BatchIssueSumPerson bocp = (BatchIssueSumPerson)dataProvider;
					ForumThreadSearchResult topic = bocp.getSearchResult();

					if (topic != null)
					{
						if (textId == 60)
						{
							sub = linkPrefix + LinkData.buildCollaborationLink(6,topic.getInternalKey());
							// With showIcons false, ids 60 and 61 get their own icon suffix after
							// the link.
							if (!showIcons)
								sub += ".ICON60";
						}
						else if (textId == 61)
						{

							sub = linkPrefix + LinkData.buildCollaborationLink(6,topic.getInternalKey());
							if (!showIcons)
								sub += ".ICON61";
						}
						else
						{
							sub = linkPrefix + LinkData.buildCollaborationLink(6,topic.getInternalKey());
						}
					}
					else
					{
						// just link to collaboration
						sub = linkPrefix + LinkData.getCollaborationTabName();
					}
				}
		        else if (textId == 52)
		        {
		            // A provider type not listed above still gets a date view link for id 52.
		            sub = linkPrefix + LinkData.buildDateViewLink(sandbox,13,-1L);
		        }
			}

			// Non-empty links are escaped for URL use; an empty result is returned as it is.
			if (sub.length() > 0)
				sub = Util.escapeUrl(sub);	// this is a URL, so escape characters as necessary
			return sub;
		}
		else
 			return "";
    }

	/**
	 * Get the sandbox.
	 */
	public Sandbox getSandbox()
	{
		return sandbox;
	}

	/**
	 * Get the data provider.
	 *
	 * @return the data provider
	 */
	public FieldDataProvider getDataProvider()
	{
		return dataProvider;
	}

	/**
	 * Get the field data provider for the given field type.
	 *
	 * @param getFieldType the field type
	 * @return part of the FDP that it was created with, or null if there is none
	 */
	@Override
	public FieldDataProvider getFieldDataProvider(int getFieldType)
	{
		if (dataProvider != null)
		{
			// The part to use is resolved from the data provider for the field type; with no data
			// provider the result is null.
			return FieldIteratorProvider.resolveFieldDataProvider(sandbox,dataProvider,getFieldType);
		}
		else
			return null;
	}
	/**
	 * Get the total number of pages.
	 *
	 * @return 0 -- no info
	 */
	@Override
	public int getTotalPages()
	{
		// The email provider has no paging, so this and the page, row and column getters below all
		// return 0.
		return 0;		// no info
	}

	/**
	 * Get the page we are on.
	 *
	 * @return
	 */
	@Override
	public int getPage()
	{
		return 0;		// no info
	}

	/**
	 * Get the header row we are on.
	 *
	 * @return
	 */
	@Override
	public int getRow()
	{
		return 0;		// no info
	}

	/**
	 * Get the header column we are on.
	 */
	@Override
	public int getCol()
	{
		return 0;		// no info
	}

}
