/*
 * Shows one forum search hit as an icon button beside an HTML label. One of three fill methods
 * takes a post, thread or file result. It stores the result, records its kind in hitType, adds it
 * to the data cache's search results and builds the label text from resource fragments, escaping
 * each value taken from the hit. Clicking the icon calls openHit, which hands the stored result to
 * the cache's search handler according to hitType. highlight and unhighlight change only the label
 * background.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ForumSearchHitPanel extends JPanel
{
    
    public static final long serialVersionUID = -7349358504129540997L;
    public static ResourceBundle resources
                                         = ExtResourceBundle.forBaseName("collaboration.ForumSearchHitPanel"); 
    /**
     * Must be set before any fill method or openHit is called, since all of them use it. The
     * constructor sets it.
     */
    public CollaborationDataCache dataCache;
    public ExtGridBagLayout layout = new ExtGridBagLayout();
    public ExtJLabel textLabel = new ExtJLabel();
    /**
     * Stays -1 until a fill method runs; then it is 0 for a post, 1 for a thread and 2 for a file.
     * openHit does nothing while it is -1.
     */
    public int hitType=-1;
    public ForumPostSearchResult postResult;
    public ForumThreadSearchResult threadResult;
    public ForumFileSearchResult fileResult;
    public ExtJButton iconButton=new ExtJButton();
    
  
    
    /**
     * Fill pane with the contents of a file search hit 
     * 
     * @param         p_tc      The file search hit to use
     */
    
    public void showFileHit(ForumFileSearchResult p_tc, String p_searchtext)
    {
        fileResult = p_tc;
        hitType=2;
        // Hits on show are kept in the cache, where a changed document drops its stale hit.
        dataCache.getSearchResults().add(p_tc);
        ImageIcon icon = ImageUtil.loadIcon("document.png");
        iconButton.setIcon(icon);

        // Every value taken from the hit is escaped before it goes into the HTML, so markup in
        // names or content shows as text (Solr's marks of the words found excepted).
        String text=resources.getString("_HTML_FONT_FACE_sans")
            +escapeHtml(fileResult.getFilename())
            +resources.getString("_STRONG_BR_FONT_COLOR")
            +escapeHtml(fileResult.getPosterName())
            +resources.getString("_STRONG_BR_Current")
            +Long.toString(fileResult.getVersion())
            +resources.getString("_STRONG_as_of_i_")
            +ExtSimpleDateFormat.getDateTimeFormat(1, 2).format(fileResult.getLastModDate())
            +resources.getString("_i_BR_");
        // Each context line appears only for a non-zero id. An organization line comes first. Then
        // comes either project with work package, when a work package is set, or the project
        // alone, when only a project is set.
        if (fileResult.getOrgId()!=0)
            text += resources.getString("Organization_STRONG_")
                +escapeHtml(fileResult.getOrgName())+resources.getString("_STRONG_");
        if (fileResult.getWorkPackageId()!=0)
            text += resources.getString("Project_STRONG_")
                +escapeHtml(fileResult.getProjectName())+resources.getString("_gt_STRONG_Work")
                +escapeHtml(fileResult.getWorkPackageName())+resources.getString("_STRONG_");
        else
            if (fileResult.getProjectId()!=0)
                text += resources.getString("Project_STRONG_")
                +escapeHtml(fileResult.getProjectName())+resources.getString("_STRONG_");
        // The task line is left out when the task id equals the internal id.
        if (fileResult.taskId!=0 && fileResult.taskId!=fileResult.taskInternalId)
            text += resources.getString("_BR_Task_STRONG_")+escapeHtml(fileResult.taskName)+resources.getString("_STRONG_1");
        // A snippet is added only when the file has content and a search text was given.
        if (fileResult.getFileContent().length()>0 && p_searchtext!=null)
        {
        	String content=fileResult.getFileContent();
            // When the issue type object reports custom icons, the whole content is shown with its
            // bold marks restored. Otherwise a window around the first match is cut out below.
            if (Util.getSandbox().getIssueTypeObject().getCustomIcons())
            {
                // the marks Solr puts around the words found (SolrServerMethods) stay bold
                text+="<BR>  ..."+escapeHtml(content).replace("&lt;B&gt;", "<B>").replace("&lt;/B&gt;", "</B>")+"...";
            } else
            {
                // The search text and the content are both lowercased, so the match ignores
                // case.
                String searchtext = p_searchtext.toLowerCase();
                int occurence = content.toLowerCase().indexOf(searchtext);
                int length = searchtext.length();
                // Whatever is left of 50 characters after the match is split evenly before and
                // after it. Example: a 7-character match leaves 43, which rounds up to 44, giving
                // 22 on each side, each then capped by the text actually available. A match longer
                // than 50 leaves no space.
                int rawMatchSpace = Math.max(0, 50 - length);
    
                // Round up to the nearest even number
                if ((rawMatchSpace % 2) != 0)
                    rawMatchSpace++;
    
                int pre = rawMatchSpace / 2;
                int post = rawMatchSpace / 2;
                // Example: 100 characters of content with an 8-character match at index 10 give 42
                // spaces, 21 per side. After the match 82 characters follow, so post stays 21.
                // Only 10 characters come before the match, so pre drops to 10. The snippet is
                // then characters 0 to 9, the match, and characters 18 to 38.
                int remaining = content.length() - (occurence + length);
                int index = occurence;
    
                if (remaining < post)
                    post = remaining;
    
                if (index < pre)
                    pre = index;
    
                String prestring = content.substring(occurence - pre, occurence);
                String poststring = content.substring(occurence + length, occurence + length + post);
                
                // The match is shown as the search text was typed, not in the content's own case.
                text+="<BR>  ..."+escapeHtml(prestring) +"<STRONG>" + escapeHtml(p_searchtext) + "</STRONG>" + escapeHtml(poststring) + "...";
            }
            
        }
        
        text += resources.getString("_FONT_FONT_HTML_");
        textLabel.setText(text);
    }
    
    /**
     * Fill pane with the contents of a thread search hit 
     * 
     * @param         p_tc      The thread search hit to use
     */
    
        public void showThreadHit(ForumThreadSearchResult p_tc)
    {
        threadResult = p_tc;
        hitType=1;
        dataCache.getSearchResults().add(p_tc);
        // For an issue thread the subject starts with the internal key in brackets, for example
        // [42] for key 42.
        String subject="";
        // status 2 marks an issue thread
        if (threadResult.getStatus()==2)
            subject+="["+Long.toString(threadResult.getInternalKey())+"] ";
        String text=resources.getString("_HTML_FONT_FACE_sans")
            +subject+escapeHtml(threadResult.getTitle());
        // Ordinary threads show owner and posting date. Issue threads show only the date, under
        // the issuePostDateOnly text.
        if (threadResult.getStatus()!=2)
            text += resources.getString("_STRONG_BR_FONT_COLOR1")
            +escapeHtml(threadResult.getOwnerName())
            +resources.getString("_STRONG_BR_on_i_")+ExtSimpleDateFormat.getDateTimeFormat(1, 2).format(threadResult.getPostedDate())
            +resources.getString("_i_BR_");
        else
            text += resources.getString("issuePostDateOnly")
            +ExtSimpleDateFormat.getDateTimeFormat(1, 2).format(threadResult.getPostedDate())
            +resources.getString("_i_BR_");
        if (threadResult.getOrganizationId()!=0)
            text += resources.getString("Organization_STRONG_")
                +escapeHtml(threadResult.getOrganizationName())+resources.getString("_STRONG_");
        // Here the project-with-work-package line is chosen by a non-zero thread id, not by a work
        // package id.
        if (threadResult.getThreadId()!=0)
            text += resources.getString("Project_STRONG_")
                +escapeHtml(threadResult.getProjectName())+resources.getString("_gt_STRONG_Work")
                +escapeHtml(threadResult.getWorkPackageName())+resources.getString("_STRONG_");
        else
            if (threadResult.getProjectId()!=0)
                text += resources.getString("Project_STRONG_")
                +escapeHtml(threadResult.getProjectName())+resources.getString("_STRONG_");
        // The task line is left out when the task id equals the thread id.
        if (threadResult.getTaskId()!=0 && threadResult.getTaskId()!=threadResult.threadId)
            text += resources.getString("_BR_Task_STRONG_1")+escapeHtml(threadResult.getTaskName())+resources.getString("_STRONG_2");
        if (threadResult.getStatus()==2)
        {
            text += resources.getString("_BR_Issue_Type_")+escapeHtml(Util.getSandbox().getIssueTypeObject().getTypeName(threadResult.getReferenceId()));
            // The issue type is looked up in type list 17 by the thread's reference id, the same
            // id that gave the type name above.
            IssueType type=(IssueType)Util.getSandbox().getTypeList(17).findById(threadResult.getReferenceId());
            // With no responsible set on the issue type, or no linked issue, the thread owner is
            // shown as responsible. Otherwise the linked issue supplies the name.
            if (type==null || type.getResponsible()==null || threadResult.issue==null)
                text += resources.getString("_BR_Responsible")+escapeHtml(threadResult.getOwnerName());
            else
                text += resources.getString("_BR_Responsible")+escapeHtml(threadResult.issue.getResponsibleName());
            text +=resources.getString("_BR_Status_");
            ImageIcon icon;
            if (threadResult.issue!=null)
            {
                // A status code of 0 counts as open; any other code counts as closed.
                if (threadResult.issue.getStatusCode(Util.getSandbox())==0)
                {
                    text+=resources.getString("Open");
                    Date d = new Date();
                    // An open issue past its due date gets the overdue icon; one with no due date
                    // shows as open.
                    if (threadResult.getDueDate() != null && d.getTime() > threadResult.getDueDate().getTime())
                       icon= ImageUtil.loadIcon("issueoverdue.png");
                    else
                        icon= ImageUtil.loadIcon("issueopen.png");
                }
                else
                {
                    text+=resources.getString("Closed");
                    icon = ImageUtil.loadIcon("issueclosed.png");
                }
            }
            else
            {
            	// A thread with no linked issue is flagged through Verify and then shown as
            	// closed.
            	Verify.assertTrue(false, "Expected non-null mThread.mLinkedIssue in search hit panel!");
                text+=resources.getString("Closed");
                icon = ImageUtil.loadIcon("issueclosed.png");
            }
            iconButton.setIcon(icon);
        } else
        {
            // Threads that are not issues get the notes icon.
            ImageIcon icon = ImageUtil.loadIcon("readnotes.png");
            iconButton.setIcon(icon);
        }
        text += resources.getString("_FONT_FONT_HTML_");
        textLabel.setText(text);
        
    }
    
    /*Highlight the display of the hit*/
    public void setHighlighted(boolean p_highlight)
    {
        if (!p_highlight)
            unhighlight();
        else
            highlight();
    }
    
    /**
     * Fill pane with the contents of a post search hit 
     * 
     * @param         p_pc      The post search hit to use
     */
    
    public void showPostHit(ForumPostSearchResult p_pc)
    {
        hitType=0;

        this.postResult=p_pc;
        dataCache.getSearchResults().add(p_pc);
        ImageIcon icon = ImageUtil.loadIcon("postunread.png");
        iconButton.setIcon(icon);
        String text=resources.getString("_HTML_FONT_FACE_sans")
            +escapeHtml(p_pc.getPostTitle())
            +resources.getString("_STRONG_BR_FONT_COLOR2")
            +escapeHtml(p_pc.getAuthorName())
            +resources.getString("_STRONG_BR_on_i_")
            +ExtSimpleDateFormat.getDateTimeFormat(1, 2).format(p_pc.getPostDate())
            +resources.getString("_i_BR_");
        // Document posts name their document and other posts name their thread; both names come
        // from the thread title.
        if (p_pc.isDocumentResult())
            text += resources.getString("Doc_STRONG_")
                +escapeHtml(postResult.getThreadTitle())+resources.getString("_STRONG_BR_");
        else
            text += resources.getString("Thread_STRONG_")
                +escapeHtml(postResult.getThreadTitle())+resources.getString("_STRONG_BR_");
        if (postResult.getOrgId()!=0)
            text += resources.getString("Organization_STRONG_")
                +escapeHtml(postResult.getOrgName())+resources.getString("_STRONG_");
        if (postResult.getWorkPackageId()!=0)
            text += resources.getString("Project_STRONG_")
                +escapeHtml(postResult.getProjectName())+resources.getString("_gt_STRONG_Work")
                +escapeHtml(postResult.getWorkPackageName())+resources.getString("_STRONG_");
        else
            if (postResult.getProjectId()!=0)
                text += resources.getString("Project_STRONG_")
                +escapeHtml(postResult.getProjectName())+resources.getString("_STRONG_");
        // The task line is left out when the task id equals the thread id.
        if (postResult.taskId!=0 && postResult.taskId!=postResult.threadId)
            text += resources.getString("_BR_Task_STRONG_2")+escapeHtml(postResult.taskName)+resources.getString("_STRONG_3");
        
        text += resources.getString("_FONT_FONT_HTML_");
        textLabel.setText(text);
    }
    
    /**
     * Collabration Search Hit Panel constructor
     *
     */
    public ForumSearchHitPanel(CollaborationDataCache p_cache)
    {
        super();
        try
        {
            // The cache is stored before the layout is built; the fill methods and openHit use it
            // later.
            dataCache=p_cache;
            buildLayout();
            // With its content area unfilled, the button paints only its icon and no button
            // background.
            iconButton.setContentAreaFilled(false);
        } catch (Exception p_e)
        {
            ErrorProcessing.reportWithContext(p_e, 
               "Initialization of ForumSearchHitPanel failed".intern()); 
        }
    }
    
    public void highlight()
    {
        // The label was made opaque in buildLayout, which is what lets this background show.
        textLabel.setBackground(Color.lightGray);
    }
    
    public void unhighlight()
    {
        textLabel.setBackground(Color.white);
    }
    
    private void buildLayout() throws Exception
    {
        this.setLayout(layout);
        textLabel.setName("labelHit");
        iconButton.setName("bIcon");
        textLabel.setBackground(Color.white);
        // A JLabel that is not opaque paints no background, and highlight would then have no
        // visible effect.
        textLabel.setOpaque(true);
        textLabel.setBorder(null);
        textLabel.setHorizontalAlignment(JLabel.LEFT);
        textLabel.setHorizontalTextPosition(JLabel.LEFT);
        textLabel.setVerticalAlignment(JLabel.TOP);
        this.setBackground(Color.white);
        iconButton.setBackground(Color.white);
        iconButton.setBorder(null);
        // The icon button is held at 20 by 20 pixels, so the label's height and width never
        // stretch it.
        iconButton.setMaximumSize(new Dimension(20, 20));
        iconButton.setMinimumSize(new Dimension(20, 20));
        iconButton.setPreferredSize(new Dimension(20, 20));
        iconButton.setFocusPainted(false);
        iconButton.setVerticalAlignment(JButton.TOP);
        iconButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onIconClicked(e);
            }
        }); 
        // The label takes column 1 and all the extra width. The icon sits in column 0 with zero
        // weight, anchored at the top with a 2-pixel top inset.
        this.add(textLabel, new GridBagConstraints(1, 0, 1, 1, 9.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(iconButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
    }
    
    /*
     * Common work to open the hits
     */
    public void openHit()
    {
        // The wait cursor is popped in finally, so it is restored even when activation throws.
        CursorMgr.pushWaitCursor();
        try
        {
            switch (hitType)
            {
            case 0:
                // A post in a document opens through activatePostResult; other posts open through
                // activatePostInNode with no node given.
                if (postResult.isDocumentResult())
                    dataCache.getSearchHandler().activatePostResult(postResult);
                else
                    dataCache.getSearchHandler().activatePostInNode(postResult, null);
                break;
            case 1:
                dataCache.getSearchHandler().activateThread(threadResult);
                break;
            case 2:
                dataCache.getSearchHandler().activateFile(fileResult);
            default:
                break;
            }
        } finally
        {
            CursorMgr.popCursor();
        }
    }
    
    public void onIconClicked(ActionEvent e)
    {
        openHit();
    }

    /**
     * Replaces &, <, > and the double quote with their entities and copies every other character
     * unchanged. String.valueOf turns null into the text null. Example: a<b & "c" becomes a&lt;b
     * &amp; &quot;c&quot;.
     */
    private static String escapeHtml(Object p_value)
    {
        String s = String.valueOf(p_value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
}
