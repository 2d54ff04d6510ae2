/*
 * Shows a read-only network chart of the tasks an iterator supplies, for the reports framework.
 * The constructor keeps the tasks' stored network positions when they all come from one project
 * and at least one has a flagged network node; otherwise it drops them and AutoArrange computes a
 * layout. nodeMap links each task to its ReportNetworkNode, and the grid reaches nodes and
 * successor links through getNodes and getLinks, which keep only tasks whose node has a
 * non-negative position. AutoArrange marks the tasks to lay out with task flag 8, gives each a
 * column level from its links, spreads each column into rows, then shifts the result to the
 * origin.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.nodechart.Connector;
import com.selsaza.psnext.nodechart.DefaultNode;
import com.selsaza.psnext.nodechart.LinkRendererInfo;
import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.nodechart.NodeGrid;
import com.selsaza.psnext.nodechart.NodeRenderer;
import com.selsaza.psnext.projectplanner.NetworkView;
import com.selsaza.psnext.projectplanner.NodeBorderStyle;
import com.selsaza.psnext.projectplanner.NodeColorStyle;
import com.selsaza.psnext.projectplanner.NodeContentStyle;
import com.selsaza.psnext.projectplanner.NodeShapeStyle;
import com.selsaza.psnext.projectplanner.NodeView;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * The Report Network View is a node grid view designed to be
 * used by the Reports framework.  It takes an iterator
 * of Tasks and layers them in the grid.
 */
public class ReportNetworkView extends NodeView implements ActiveItemPreferenceListProvider
{
	// nodes by task
	public HashMap nodeMap = new HashMap();
	
	// the tasks to show
	public ExtIterator taskIterator;
	
	public boolean projectless;					// tasks are not from a single project
	public boolean compactLayout;					// lay out every task, linked or not
	
	// styles of the nodes
	public NetworkView.ViewPreference viewPreference;
	
	/**
	 * The iterator is kept and rewound, not copied, so later layout passes and getNodes read the
	 * same task sequence; preference must be non-null because every style getter and render read
	 * it.
	 */
	public ReportNetworkView(FieldIteratorProvider fip, ExtIterator iterator, 
								NetworkView.ViewPreference preference, boolean projectless, boolean compact)
	{
		super(fip.getSandbox(), fip.getScope());
		
		// No edit flags are set, matching the link methods below that always refuse changes.
		grid.setEditFlags(0);
		
		this.compactLayout = compact;
		this.taskIterator = iterator;
		this.viewPreference = preference;
		this.projectless = projectless;
		project = null;

		// if the tasks share one project, use it as the view's project
	    if (!projectless) {
	        Project viewProject = null;
	        Project currProject = null;
	        boolean found = true;
	        
	        // see if they all belong to the same project
	        iterator.begin();
	        while (iterator.hasNext()) {
	            Task t = (Task) iterator.next();
				// The first task fixes currProject; a task from any other project stops the scan
				// with found false, so stored positions are only used for a single-project set.
				if (t.getProject() != currProject) {
					if (currProject != null) {
						found = false;
						break;
					}
					currProject = t.getProject();
				}
	            // Only flagged tasks get nodes here, placed where their active network node
	            // already sits; unflagged tasks get no node and are filtered out of the view.
	            if (t.isNetworkNodeFlagged()) {
	                nodeMap.put(t, new ReportNetworkNode(t.getActiveNetworkNode()));
	                viewProject = t.getProject();
	            }
	        }
	        // Stored positions are used only if the tasks share one project and at least one has a
	        // flagged node; otherwise the view falls back to automatic layout.
	        if( !found || viewProject == null) {
	            this.projectless = true;
	        } else {
	        	this.project = viewProject;
	        }
	        
	        // Rewinds the shared iterator so the layout pass and getNodes start from the first
	        // task.
	        iterator.begin();
	    }
	    
	    // otherwise lay the tasks out automatically
	    if (this.projectless) {
	    	// Drops any stored-position nodes before selectItems rebuilds every node at (-1, -1)
	    	// and lays them out.
	    	nodeMap.clear();
			selectItems(null);
	    }
	    
	    // Zoom is set from the content style only after the nodes exist, and the grid is then
	    // marked unmodified so the initial layout does not count as a change.
	    refresh();
	    grid.setModified(false);
	    
	}
	
	// register with the view manager
	@Override
	public void addNotify() {
		super.addNotify();
		// Registered only while the component is in a hierarchy, after super.addNotify, and
		// removed before super.removeNotify, so the listener never outlives the component.
		sandbox.getMessageManager().addListener(this);
	}
	
	// unregister from the view manager
	@Override
	public void removeNotify() {
		sandbox.getMessageManager().removeListener(this);
		super.removeNotify();
	}

	/**
	 * Refreshes the zoom level.
	 */
	public void refresh() {
		setZoom(getContentStyle().getVisibleCount());
	}
	
	// iterator over the nodes of the visible tasks
	@Override
	public ExtIterator getNodes() {
		// With no task iterator the view shows an empty chart.
		if (taskIterator == null)
			return new ExtIteratorAdapter();
		else {
		    // Works on a clone of the task iterator so the grid's walk does not move the cursor
		    // the layout code uses, keeps tasks that OnViewCriteria accepts, and maps each to its
		    // node.
		    return new IndirectExtIterator(
		        new CriteriaExtIterator(
		            (ExtIterator) taskIterator.clone(),
			        new OnViewCriteria()
		        )
		    ) {
	        	@Override
	        	public Object map(Object obj) {
	        		return getNode(obj);
	        	}
		    };	        
		}
	}
	
	// returns, for a given node, the nodes of its successors
	@Override
	public ExtIterator getLinks(Node n) {
	    // Only links whose successor is placed in the grid are drawn; the node passed in must be a
	    // ReportNetworkNode.
	    return new IndirectExtIterator(
	        new CriteriaExtIterator (
		        ((ReportNetworkNode)n).task.getSuccessorLinks(),
		        new OnViewCriteria()
	        )
	    ) {
        	@Override
        	public Object map(Object obj) {
        		TaskLink l = (TaskLink) obj;
        		return getNode(l.getSuccessor());
        	}
	    };
	}
	
	// event id of this view
	@Override
	public int getEventId() {
		return 125;
	}

	// There is no editing interaction in this view
	// so use the View Preference exclusively
	@Override
	public NodeColorStyle getColorStyle() {
		// The style getters ignore any interactive setting and read the report's fixed preference,
		// so viewPreference must be set before the first paint.
		return viewPreference.colorStyle;
	}
	
	@Override
	public NodeShapeStyle getShapeStyle() {
		return viewPreference.shapeStyle;
	}
	
	@Override
	public NodeBorderStyle getBorderStyle() {
		return viewPreference.borderStyle;
	}
	
	@Override
	public NodeContentStyle getContentStyle() {
		return viewPreference.contentStyle;
	}


	// render the task links
	@Override
	public void render(LinkRendererInfo linkInfo, Graphics g) {		

		NodeGrid grid = linkInfo.grid;
		
		// The connector runs from the centre of the source node to the centre of the target node;
		// the target's renderer then works on it with the target's bounds before it is drawn.
		Connector connector = new Connector();
		connector.setStart(grid.getNodeCenter(linkInfo.from));
		connector.setEnd(grid.getNodeCenter(linkInfo.to));
		
		NodeRenderer renderer = grid.getNodeRenderer(linkInfo.to);
		Rectangle bounds = grid.getNodeBounds(linkInfo.to, null);
		renderer.drawConnector(linkInfo.to, bounds, connector);
		
        String label = connector.getLabel(linkInfo, viewPreference);
        
        // An active link is drawn blue, any other black; the flag passed to drawConnector is true
        // only when the content style shows more than one item.
        g.setColor(linkInfo.active ? Color.BLUE : Color.BLACK);
		connector.drawConnector(g, viewPreference.contentStyle.getVisibleCount() > 1);

		// A link is labelled only when the connector yields text for this preference.
		if (label != null)
			connector.drawLabel(g, 
					label, grid.getBackgroundColor(), viewPreference.getFont(),
					viewPreference.contentStyle.getVisibleCount());
	}
	
	// hit testing for links
	@Override
	public int hitTest(LinkRendererInfo linkInfo, Point pt) {
		NodeGrid grid = linkInfo.grid;
		
		Connector connector = new Connector();
		connector.setStart(grid.getNodeCenter(linkInfo.from));
		connector.setEnd(grid.getNodeCenter(linkInfo.to));
		
		// The result is the distance from the point to the straight segment between the two
		// centres, truncated to int, so a click 2.7 units away reports 2.
		return (int) connector.ptSegDist(pt.getX(), pt.getY());
	}
	
	// lays out the tasks automatically
	@Override
	public void selectItems(ExtIterator iterator) {
		// The argument is ignored: the whole task list is laid out, always with left-to-right
		// levels.
		AutoArrange arrange = new AutoArrange();
		
		if (taskIterator != null)
			arrange.arrange(taskIterator, true, compactLayout);
	}
	
	// access to the node
	public Node getNode(Object obj) {
		// Returns null for a task without a node, so the position wrappers below need a task that
		// is in nodeMap.
		return (Node) nodeMap.get(obj);
	}
	
	// is an item tagged for layout? (flag 8 of the task)
	public boolean isTagged(Object obj) {
		// Flag 8 set means the task takes part in automatic layout.
		return ((Task) obj).hasFlags(8);
	}
	
	// clears the layout flag of the task
	public void setTagged(Object obj) {
		((Task) obj).clearFlags(8);
	}
	
	// sets the layout flag of the task
	public void clearTagged(Object obj) {
		((Task) obj).setFlags(8);
	}
	

	// wrapper function for getting x/getting node
	public int getX2(Object obj) {
		// The node's x position holds the task's level while AutoArrange runs, and
		// Integer.MAX_VALUE means not yet assigned.
		return getNode(obj).getPosX();
	}
	
	// wrapper function for setting x/getting node
	public void setX(Object obj, int x) {
		Node n = getNode(obj);
		n.setPosition(x,  n.getPosY());
	}
	
	// wrapper function for getting y/getting node
	public int getY2(Object obj) {
		return getNode(obj).getPosY();
	}
	
	// wrapper function for setting y/getting node
	public void setY(Object obj, int y) {
		Node n = getNode(obj);
		n.setPosition(n.getPosX(), y);
	}

	// is the item placed in the grid?
	@Override
	public boolean isSelectable(Object obj) {
		Node n = getNode(obj);
		// Nodes parked at (-1, -1) by the layout are treated as not in the view.
		return n != null && n.getPosX() >= 0 && n.getPosY() >= 0;
	}
	
	// wrapper function to get the node location/dims
	@Override
	public Point getItemLocation(java.lang.Object obj) {
		// Location comes from the grid's bounds for the node, or null for an unplaced task.
		return isSelectable(obj) ? grid.getNodeBounds(getNode(obj), null).getLocation() : null;
	}	
	
	// place the item
	@Override
	public void placeItem(Object obj, int x, int y) {
		// Throws if the task has no node, since the node from getNode is used directly.
		getNode(obj).setPosition(x, y);
	}
	
	// cannot add links
	@Override
	public boolean addLink(Node src, Node dst) {
		// The report chart is read-only, so every link change is refused.
		return false;
	}
	
	@Override
	public boolean addLinkToNew(Node src, int x, int y) {
		return false;
	}
	
	@Override
	public boolean removeLink(Node src, Node dst) {
		return false;
	}
	
	// no preference list
	@Override
	public ActiveItemPreferenceList getPreferenceList() {
	    return null;
	}
	
	// static setters for the view's project, used by AutoArrange
	public static Project setProject(ReportNetworkView reportNetworkView, Project project) {
		// Both setters assign the same field; AutoArrange uses them to set the view's project to
		// the shared project or to null.
		return reportNetworkView.project = project;
	}
  
	public static Project setViewProject(ReportNetworkView reportNetworkView, Project project) {
		return reportNetworkView.project = project;
	}
	
	class AutoArrange {
		/**
		 * Index i counts the tasks at level i, for levels 0 to 1000.
		 */
		public int[] levelCounts = new int[1001];
		/**
		 * One flag per row 0 to 200 of the level currently being spread.
		 */
		public boolean[] slotUsed = new boolean[201];
		/**
		 * First level, in scan direction, holding more than one task; Integer.MAX_VALUE if none.
		 */
		public int firstCrowdedLevel;
		/**
		 * Largest number of tasks on any single level, used to space crowded levels evenly.
		 */
		public int maxLevelCount;

		public AutoArrange() { }
		
		// create the nodes and mark the tasks to be laid out
		public void prepareNodes(ExtIterator items, boolean compact) {
			// Counts are cleared so a second layout in the same instance starts from zero.
			for (int i = 0; i <= 1000; ++i) 
				levelCounts[i] = 0;
			
			Project viewProject = null;
		    items.begin();
		    while(items.hasNext()) {
		        Task t = (Task) items.next();
		        // Every listed task and its predecessors are first untagged, so a predecessor
		        // outside the list never takes part in the layout.
		        setTagged(t);
		        nodeMap.put(t, new ReportNetworkNode(t));
		        
				// The view's project becomes the first task's project and is set to null as soon
				// as a task from another project appears.
				if (t.getProject() != viewProject) {
					if (viewProject == null) {
						viewProject = t.getProject();
						setProject(ReportNetworkView.this, viewProject);
					} else {
						setViewProject(ReportNetworkView.this, null);
					}
				}

                // same for the predecessors
                ExtIterator links = t.getPredecessorLinks();
	            links.begin();
		        while (links.hasNext()) {
		            TaskLink l = (TaskLink) links.next();
		            setTagged(l.getPredecessor());
		        }
		    }
		    
			// compact: flag every task; otherwise only tasks
		    // linked to a predecessor among the nodes
		    items.begin();
		    while (items.hasNext()) {
		    	Task t = (Task) items.next();
				// Compact mode tags every task; otherwise a task is tagged only when linked to a
				// predecessor that has a node, and that predecessor is tagged too, so isolated
				// tasks stay parked.
				if (compact) {
					clearTagged(t);
				} else {
					ExtIterator deps = t.getPredecessorLinks();
					deps.begin();
			        while (deps.hasNext()) {
			        	TaskLink link = (TaskLink) deps.next();
			        	Task other = link.getPredecessor();
			        	
						if (nodeMap.containsKey(other)) {
							clearTagged(t);
							clearTagged(other);
						}
			        }
				}
		    }
		}

		// Resets the slot allocation area for you
		public void resetSlots()
		{
			// Called before each level is spread, so rows are shared only within one level.
			for (int i = 0; i <= 200; ++i)
				slotUsed[i] = false;
		}
		
		// Recursive level assignment 
		public int assignLevel(Task t, boolean leftSide) {

				// Untagged tasks are parked at (-1, -1) and report -1.
				if (isTagged(t) == false) {
					placeItem(t, -1, -1);
					return -1;
				}
				
				// A level already computed is reused, so each task is placed once however many
				// links reach it.
				if (getX2(t) != Integer.MAX_VALUE)
					return getX2(t);
				
				// compute level based on left/right preference
				int level;
				// Left side: a task sits one level past its deepest tagged predecessor, e.g. A
				// with no predecessors is 0, B after A is 1, C after A and B is 2.
				if (leftSide) {
					level = 0;
					ExtIterator pred = t.getPredecessorLinks();
					pred.begin();
					while (pred.hasNext()) {							
						TaskLink link = (TaskLink) pred.next();
						if (isTagged(link.getPredecessor())) {
							level = Math.max(level, 1 + assignLevel(link.getPredecessor(), leftSide));
						}
					}
				}
				else {
					// Right side mirrors this from level 1000 down: a task with no tagged
					// successors is 1000, one before it 999, and a successor parked at -1 pushes
					// this task to -2.
					level = 1000;
					ExtIterator succ = t.getSuccessorLinks();
					succ.begin();
					while (succ.hasNext()) {
						TaskLink link = (TaskLink) succ.next();
						if (isTagged(link.getSuccessor())) {
							level = Math.min(level, -1 + assignLevel(link.getSuccessor(), leftSide));
						}
					}									
				}
				
				// if outside level range, leave alone
				if (level < 0 || level > 1000) {
					setTagged(t);
					placeItem(t, -1, -1);
					return -1;
				}
				
				levelCounts[level]++;
				setX(t, level);
				return level;	
		}
		
		public void assignLevels(boolean leftSide) {
		    
			// mark the levels of tagged tasks as not yet assigned
			taskIterator.begin();
			while (taskIterator.hasNext()) {
				Task task = (Task) taskIterator.next();
				if (isTagged(task)) {
					// Integer.MAX_VALUE marks a tagged task's level as not yet computed for
					// assignLevel.
					setX(task, Integer.MAX_VALUE);						
				}
			}
			// iterate along the left/right side
			if (leftSide) {
				taskIterator.begin();
				while (taskIterator.hasNext())
					assignLevel((Task) taskIterator.next(), leftSide);
			}
			else {
				// Right-side layout walks the tasks from the end backwards.
				taskIterator.end();
				while (taskIterator.hasPrevious()) 
					assignLevel((Task) taskIterator.previous(), leftSide);
			}
		}
		
		// decide what the dense levels are
		public void computeLevelRange(boolean leftSide) {			
			firstCrowdedLevel = Integer.MAX_VALUE;
			maxLevelCount = 0;
			if (leftSide) {
				for (int level = 0; level <= 1000; ++level) {
					// Scans in the same direction as the layout, so firstCrowdedLevel is the
					// crowded level nearest the start.
					if (levelCounts[level] > 1) {
						if (firstCrowdedLevel == Integer.MAX_VALUE)
							firstCrowdedLevel = level;
					}
					maxLevelCount = Math.max(maxLevelCount, levelCounts[level]);
				}			
			}
			else {
				for (int level = 1000; level >= 0; --level) {
					if (levelCounts[level] > 1) {
						if (firstCrowdedLevel == Integer.MAX_VALUE)
							firstCrowdedLevel = level;
					}
					maxLevelCount = Math.max(maxLevelCount, levelCounts[level]);
				}			
			}			
		}
		// reserve the given slot or the nearest free one
		public int allocateSlot(int slot) {
			// Returns -1, reserving nothing, for a slot outside 0..200 or when no row is free.
			int result = -1;
			if (slot >= 0 && slot <= 200) {
				if (slotUsed[slot]) {
					int count = 1;
					boolean found = false;
					while (!found) {
						// Searches outward one step at a time, trying the higher row before the
						// lower; e.g. slot 5 taken with 6 taken and 4 free gives 4.
						if (slot + count > 200 && slot - count < 0)
							found = true;
						else if (slot + count <= 200 && slotUsed[slot + count] == false) {
							found = true;
							result = slot + count;						
						} else if (slot - count >= 0 && slotUsed[slot - count] == false) {
							found = true;
							result = slot - count;
						}
						count++;
					}
				}
				else {
					result = slot;
				}
				
				if (result != -1)
				{
					slotUsed[result] = true;
				}
			}
			
			return result;
		}
		
		public void spreadLevels(boolean leftSide) {
			// Starting true lets the first level run; the loop stops after a level at which no
			// tagged task lies further on.
			boolean modifiedLevel = true;
			int cleared = 0;
			
			computeLevelRange(leftSide);
			
			if (leftSide) {				
				for (int level = 0; level <= 1000 && modifiedLevel; ++level) {
					cleared = 0;
					modifiedLevel = false;
					taskIterator.begin();
					while (taskIterator.hasNext()) {
						Task task = (Task) taskIterator.next();
						if (isTagged(task)) {
							if (getX2(task) == level) {
								// Rows are cleared on the first task found at this level, so each
								// level starts with every row free.
								if (cleared == 0)
									resetSlots();
								
								cleared++;
								
								if (getX2(task) <= firstCrowdedLevel) {
									// Up to the first crowded level tasks are spaced evenly: with
									// maxLevelCount 4 and two tasks here, rows 4/2-1=1 and
									// 2*4/2-1=3.
									int slot = cleared * maxLevelCount / levelCounts[level] - 
											   maxLevelCount / levelCounts[level] / 2;
									setY(task, allocateSlot(slot));
								}
								else {
									// Later tasks sit near the integer mean row of their tagged
									// predecessors, summing only rows 0..200 while counting every
									// tagged predecessor.
									int avgpred = 0;
									int cnt = 0;								
									ExtIterator it = task.getPredecessorLinks();
									it.begin();
									while (it.hasNext()) {
										TaskLink link = (TaskLink) it.next();
										if (isTagged(link.getPredecessor())) {
											Verify.check(getX2(link.getPredecessor()) < level);
											cnt++;
											int y = getY2(link.getPredecessor());
											if (y >= 0 && y <= 200)
												avgpred += y;
										}								
									}
									
									if (cnt > 0) {
										int slot = avgpred / cnt;
										setY(task, allocateSlot(slot));
									}
									else
										Verify.check(false, "Tagged tasks must have predecessors?!");
								}
							}
							else if (getX2(task) > level) {
								// A tagged task beyond this level means another pass is needed.
								modifiedLevel = true;
							}
						}
					}				
				}
			}
			else {
				for (int level = 1000; level >= 0 && modifiedLevel; --level) {
					cleared = 0;
					modifiedLevel = false;
					// Rows are reset for every level here, as well as at the first task found on
					// it.
					resetSlots();
					taskIterator.end();
					while (taskIterator.hasPrevious()) {
						Task task = (Task) taskIterator.previous();
						if (isTagged(task)) {
							if (getX2(task) == level) {
								if (cleared == 0)
									resetSlots();
								
								cleared++;
								
								// Mirrored rule: on the right side levels from the first crowded
								// one downward to 1000 are spaced evenly, and earlier ones follow
								// their successors.
								if (getX2(task) >= firstCrowdedLevel) {
									int slot = cleared * maxLevelCount / levelCounts[level] - 
											   maxLevelCount / levelCounts[level] / 2;
									setY(task, allocateSlot(slot));
								}
								else {
									int avgpred = 0;
									int cnt = 0;								
									ExtIterator it = task.getSuccessorLinks();
									it.begin();
									while (it.hasNext()) {
										TaskLink link = (TaskLink) it.next();
										if (link.getSuccessor().hasFlags(8)) {
											Verify.check(link.getSuccessor().getNetworkNodeFirst() > level);
											cnt++;
											int y = getY2(link.getSuccessor());
											if (y >= 0 && y <= 200)
												avgpred += y;
										}								
									}
									
									if (cnt > 0) {
										int slot = avgpred / cnt;
										setY(task, allocateSlot(slot));
									}
									else
										Verify.check(false, "Tagged tasks must have successors?!");
								}
							}
							else if (getX2(task) < level) {
								modifiedLevel = true;
							}
						}
					}				
				}				
			}		
		}

		// shift the layout to the origin
		public void normalizeCoordinates() {
			// Only coordinates inside the level and row ranges count, so parked tasks at -1 keep
			// their position.
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			
			taskIterator.begin();
			while (taskIterator.hasNext()) {
				Task t = (Task) taskIterator.next();

				if (getX2(t) >= 0 && getX2(t) <= 1000)
					minX = Math.min(minX, getX2(t));				
				if (getY2(t) >= 0 && getY2(t) <= 200)
					minY = Math.min(minY, getY2(t));			
			}
			
			// Shifts only when some level is in range and the layout does not already start at 0,
			// e.g. levels 3 to 5 become 0 to 2.
			if (minX != Integer.MAX_VALUE && (minX > 0 || minY > 0)) {
				taskIterator.begin();
				while (taskIterator.hasNext()) {
					Task t = (Task) taskIterator.next();
			
					if (getX2(t) >= 0 && getX2(t) <= 1000)
						setX(t, getX2(t) - minX);
					
					if (getY2(t) >= 0 && getY2(t) <= 200)
						setY(t, getY2(t) - minY);			
				}
			}
		}

		public void arrange(ExtIterator taskIterator, boolean showOverallStructure, boolean compact) {		
			// Order matters: tags and nodes come first, levels fill levelCounts for spreading, and
			// the shift comes last; prepareNodes walks the argument while the later steps walk the
			// taskIterator field, which selectItems passes in.
			prepareNodes(taskIterator, compact);
			assignLevels(showOverallStructure);
			spreadLevels(showOverallStructure);
			normalizeCoordinates();
		}
	}
	
	class OnViewCriteria
		implements Criteria
	{
		public OnViewCriteria()
		{	    
		}
	
		@Override
		public boolean accepts(Object obj)
		{
			// A link is judged by its successor; any other kind of object is rejected.
			Task t = null;
			if (obj instanceof Task) {
				t = ((Task) obj);
			} else
			if (obj instanceof TaskLink) {
				t = ((TaskLink) obj).getSuccessor();
			} else
				return false;
			return isSelectable(t);
		}
	
		@Override
		public Object clone()
		{
			// Holds no state, so a fresh instance is an exact copy.
			return new OnViewCriteria();
		}
	}
	
	class ReportNetworkNode
		extends DefaultNode
		implements FieldDataProviderProvider
	{
		// task of the node
		public Task task;

		// construct
		public ReportNetworkNode(Object t) {
			// Starts unplaced at (-1, -1) until the automatic layout positions it.
			super(-1, -1);
			this.task = (Task) t;
		}
		
		// construct
		public ReportNetworkNode(Task.TaskNode tn) {
			// Takes the position already stored on the task's network node.
			super(tn.getPosX(), tn.getPosY());
			this.task = tn.getTask();
		}

		@Override
		public int getFieldDataProviderId() {
			// Provider id 2 with the task itself as provider supplies the node's field content.
			return 2;
		}

		@Override
		public FieldDataProvider getFieldDataProvider() {
			return task;
		}

	}

}
