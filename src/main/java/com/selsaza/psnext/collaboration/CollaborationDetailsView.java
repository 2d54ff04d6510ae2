package com.selsaza.psnext.collaboration;

import com.selsaza.customnimbus.common.PainterProvider;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.NimbusUtilities;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CollaborationDetailsView extends javax.swing.JPanel implements SandboxProvider, PortUtilities.BestFocusableComponentProvider, Plugin, MessageListener
{
	public boolean ready = false;
	public DockableComponent dockable;
	public CollaborationDataCache dataCache = null;
	public JPanel placeholderPanel = new JPanel();
	public int rowIndex = -1;
	public JScrollPane scrollPane;
	public ForumIssuePanel issuePanel;
	public ForumFilePanel filePanel;
	public CollaborationDetailsScrollablePanel scrollablePanel;
	
	public boolean forumMode;

	
	 
    
	/**
	 * forumMode picks which tree node the cache hands back for display and which message ids
	 * trigger a refresh.
	 */
	public CollaborationDetailsView(DockableComponent dockableComponent, CollaborationDataCache sharedCache, boolean forumMode)
	{
		setBackground(Color.white);
                
		this.dockable = dockableComponent;
		
		dataCache = sharedCache;
		
		ready = true;
				
		this.forumMode = forumMode;
		
		// set our layout
		setLayout(new ExtGridBagLayout());
		
		// Put the details panel in a scroll pane
		scrollPane = new JScrollPane();
		scrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
		add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
				0, 0));

		// The scrollable panel reads dockable and dataCache from this view, so both have to be
		// assigned before this line.
		scrollablePanel = new CollaborationDetailsScrollablePanel(this, scrollPane);
		scrollPane.getViewport().add(scrollablePanel, null);
		/* Set scroll pane background color to white */ 
		scrollPane.getViewport().setBackground(Color.white);

		validate();
   
    	
	}

    
   
    
    
    public void refresh() {
    	
    	rebuildDetails();
    }
    
    /**
   	 * Get the sandbox this view is using.
   	 * 
   	 * @return the sandbox this view is using
   	 */
   	public Sandbox getSandbox()
   	{
   		return Util.getSandbox();
   	}

   	public void addNotify()
   	{
   		super.addNotify();
   		// Takes focus as soon as the component is added to a hierarchy, so its key bindings work.
   		getFocusComponent().requestFocus(); // make sure we get key binding
   											// work
   	}

   	// here we need a specific version of get focus component
   	/**
   	 * @return the Component that needs to get focus in using the tab key
   	 */
   	public Component getFocusComponent()
   	{
   		return this;
   	}

   	/**
   	 * Plugin interface
   	 */
   	public void init()
   	{
   		// init the selection listener by adding it to the sandbox
   		Util.getSandbox().getMessageManager().addMessageListener(this);
   		
   		
   		refresh();
   	}

   	/**
   	 * Plugin interface
   	 */
   	public boolean isEnabled3()
   	{
   		return true;
   	}

   	/**
   	 * Plugin interface
   	 */
   	public void start()
   	{
   		// Despite its name, start() removes the message listener that init() added.
   		Util.getSandbox().getMessageManager().removeMessageListener(this);

   	}

   	/**
   	 * Plugin interface
   	 */

   	public boolean isActive()
   	{
   		return true;
   	}

   	/**
   	 * Plugin interface
   	 */
   	public void stop()
   	{
   	}

   	 /**
   		 * Plugin interface
   		 */
   		public void unload()
   		{
   			refresh();
   						
   			
   		}
   		
   		
   		
       /** A standard message interface. 
        */
       public void onMessage(Object object, int id)
       {
			// Forum mode and documents mode listen to separate sets of message ids; every id in
			// either set does the same full refresh.
			if (forumMode)
			{
				switch (id)
				{
					case 191:
						refresh();
						break;
	
					case 193:
					case 197:
						refresh();
						break;
	
					case 194:
					case 195:
						refresh();
						break;
	
					case 200:
						refresh();
						break;
				}
			}else{  /* in the docs mode */
				switch (id)
				{
					case 179:
						refresh();
						break;
	
					case 181:
					case 185:
						refresh();
						break;
	
					case 182:
					case 183:
						refresh();
						break;
	
					case 188:
						refresh();
						break;
				}
               
			}
       }
   		


       
       
     
       
   	
   	
       
       /**
        * Rebuild the details display panel for the selected node.
        */
       public void rebuildDetails () {
           
           // Clear the scrollable panel for reuse
   		scrollablePanel.clearContent();
   		
   		// get the node
   		ForumTreeNode node =  dataCache.getNodeForFlag(forumMode);
   		
   		// If the node is not null, display the issue's details
   		if ( node != null ){
   		
   			// Only a node of type 2 gets an issue panel; any other issue node leaves the details
   			// area empty.
   			if (node.issue != null)
   			{
   			   // display the issue details
   			   if (node.issue.getKind() == 2 )
   				{
   				issuePanel = scrollablePanel.addIssuePanel(node.issue);
   				}else{
   				issuePanel = null;
   				}
   			   filePanel = null;
   			} else if ( node.file != null){
   	           
   			   // display the selected file details
   				filePanel = scrollablePanel.addFilePanel(node.file);
   	           issuePanel = null;
   	           
   	          
   		  }
   			
   			
   			}
   		scrollablePanel.revalidate();
   		scrollablePanel.repaint();
   		scrollPane.repaint();
		// The newly added panel is validated once the content change is done, so its layout is
		// laid out and painted.
		if ( filePanel!= null )
		{ 
			filePanel.validate();
			filePanel.repaint();
		}
		if (issuePanel!= null)
		{
			issuePanel.validate();
			issuePanel.repaint();
		}
		
   		
      
       } 
       
       public static class DetailsHeaderPanel extends JPanel
       {
           public PainterProvider.HeaderPainter headerPainter = NimbusUtilities.getHeaderPainter();

           public boolean enabled = false;

           

           public void paintComponent(Graphics g2)
           {
               if (headerPainter == null)
               {
                   super.paintComponent(g2);
               }
               else
               {
                   // Header painting is skipped while the error processor is in an error state.
                   if (!ErrorProcessing.isHandlingError())
                   {
                       try
                       {
                           Graphics2D g = (Graphics2D) g2;
                           headerPainter.paintHeader(g, this, 
                               0);
                       }
                       catch (Throwable t)
                       {
                           // Errors thrown while painting are only logged, so one failed paint
                           // cannot break the repaint cycle.
                           ErrorProcessing.logError(t, "Error during MyTaskHeaderPanel paint operation.");
                       }
                   }
               }
           }
       }  	
       
}
