/*
 * Shows a project's task outline as a node chart. The project and its tasks become nodes, and the
 * parent–child outline becomes links, so adding or removing a link indents or outdents a task. The
 * view takes its colours, shapes, borders, content and filters from the active ViewPreference,
 * which a per-view preference manager supplies and which ViewPreferencePlugin edits through a
 * draft copy in the options dialog. Preference changes travel as notifier messages 126 and 143,
 * which onMessage answers by re-activating the preference and repainting the grid. The static
 * layoutNodes and rearrange give each node a row and a level, and rearrange wraps that work in one
 * named action.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.DefaultWithPageSetupPreferenceItem;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FieldUser;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.MessageNotifyHelper;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.nodechart.Connector;
import com.selsaza.psnext.nodechart.LinkRendererInfo;
import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.nodechart.NodeGrid;
import com.selsaza.psnext.nodechart.NodeRenderer;
import com.selsaza.psnext.spreadsheet.FiltersAndSortingOptionsPanel;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.SerializableMatcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OutlineView
	extends NodeView
	implements ActiveItemPreferenceListProvider, ViewPreferences.IndexProvider, ActivePreferenceItemProvider, PagePrinter.PageSetupOwnerProvider
{
	/**
	 * Set by setActivePreferenceItem and read by the style getters, rendering and filtering, so it
	 * must be set before any of them run.
	 */
	public ViewPreference viewPreference;
	public InstanceState.PreferenceManager preferenceManager = null;
	public InstanceState.FilterManager filterManager3 = null;
	public long projectId;

	public OutlineView(Sandbox sandbox, ExtActionDelegator owner, long activeWindow) 
	{
		super(sandbox, owner, activeWindow);
		// The window id given to the constructor doubles as the id of the project this view shows,
		// and it is used for filter checks and for new tasks.
		projectId = activeWindow;
		setName(getViewName());

		InstanceState instanceState = ((DockableComponent)owner).getInstanceState();
		// Index 3 matches getIndex and ViewPreference.getIndex, so the manager serves this view's
		// preference items.
		preferenceManager = instanceState.createPreferenceManager(3, activeWindow);
		filterManager3 = instanceState.createFilterManager(2);

		// This has to come before the two lines below, because viewPreference stays null until an
		// item is activated.
		setActivePreferenceItem(preferenceManager.getActiveItem());

		grid.setBackgroundColor(viewPreference.borderStyle.getColor());
		setZoom(viewPreference.contentStyle.getVisibleCount());
	}
	
	public String getViewName()
	{
		return "vwOutline";
	}

	@Override
	public ActiveItemPreferenceList getPreferenceList() { return preferenceManager.getList(); }
	@Override
	public void setActivePreferenceItem(PreferenceItem item)
	{
		viewPreference = (ViewPreference)item;
	}
	@Override
	public PreferenceItem getActivePreferenceItem() { return viewPreference; }

	@Override
	public PagePrinter.PageSetupOwner getPageSetupOwner()
	{
		return viewPreference;
	}
	
	@Override
	public void applyPreferenceItem()
	{
		// Message 126 comes back to onMessage, which re-activates the preference and reapplies the
		// background and zoom.
		super.sandbox.getNotifier().sendMessage(this, 126);
	}

	/**
	 * Tells MessageNotifyHelper whether a changed field matters to this view: it does if the
	 * project's filter manager, the border, colour or shape style, or the active preference's
	 * filters refer to it.
	 */
	class FiltersUseField implements FieldUser
	{
		@Override
		public boolean acceptsField(Field field)
		{
			return filterManager3.usesField(field, projectId) || getBorderStyle().containsField(field) ||
				getColorStyle().containsField(field) || getShapeStyle().containsField(field) ||
				((ViewPreference)getActivePreferenceItem()).accepts2(field)
				;
		}
	}
	
	@Override
	public void onMessage(Object source, int messageType)
	{
		// The cases fall into three groups: field changes that repaint only when FiltersUseField
		// accepts a field, data changes that refresh commands and repaint, and preference events
		// that re-activate the view preference.
		switch(messageType)
		{
			case 4:
			case 12:
			case 16:
			case 105:
			case 106:
			case 108:
			case 210:
			case 212:
			case 213:
			case 214:
			case 215:
			case 216:
			{
				if (MessageNotifyHelper.affectsFields(super.sandbox, new FiltersUseField(), messageType))
				{
					this.grid.revalidate();
					this.grid.repaint();
				}
				break;
			}
			case 101:
			case 102:
			case 103:
			case 104:
			case 107:
			case 113:
			case 158:
			case 164:
			case 218:
			{
				// Messages this view sends itself, such as 158 from addLinkToNew, are ignored
				// here.
				if((source != this))
				{
					updateCommandStates();
					this.grid.revalidate();
					this.grid.repaint();
				}
				break;
			}
			case 109:
			case 110:
			case 126:
			case 143:
			{
				// After activation a different ViewPreference may be active, so the background
				// colour and zoom are read from it again before the repaint.
				ActivatePreferenceHelper.activate(this, this, messageType, 143);
				grid.setBackgroundColor(viewPreference.borderStyle.getColor());
				setZoom(getContentStyle().getVisibleCount());
				grid.revalidate();
				grid.repaint();
				break;
			}
		}
	}

	@Override
	public int getIndex()
	{
		return 3;
	}

	@Override
	public int getStyleId(int level)
	{
		// Level 2 uses style slot 0 and every other level uses slot 1, which fits the default
		// levels array {2, 1}. For example, getStyleId(2) gives 0 and getStyleId(1) gives 1.
		return level == 2 ? 0 : 1;
	}
	
	@Override
	public boolean isSelectable(Object node)
	{
		return ((NodeDataProvider)node).isShown();
	}

	/**
	 * The arguments go to NodeDataProvider.setPosition unchanged, and layoutNodes uses the same
	 * call with row first and outline level second.
	 */
	@Override
	public void placeItem(Object node, int x, int y)
	{
		((NodeDataProvider)node).setPosition(x, y);
	}

	@Override
	public Point getItemLocation(Object node)
	{
		// Hidden nodes have no place on the grid, so they return null.
		if(((NodeDataProvider)node).isShown())
		{
			return grid.getNodeBounds(((NodeDataProvider)node).getNode(), null).getLocation();
		}
		else
			return null;
	}

	@Override
	public int getEventId()
	{
		return 126;
	}

	@Override
	public String getTypeKey()
	{
		return bundle.getString("Outline");
	}

	@Override
	public NodeColorStyle getColorStyle()
	{
		return viewPreference.colorStyle;
	}

	@Override
	public NodeShapeStyle getShapeStyle()
	{
		return viewPreference.shapeStyle;
	}

	@Override
	public NodeBorderStyle getBorderStyle()
	{
		return viewPreference.borderStyle;
	}

	@Override
	public NodeContentStyle getContentStyle()
	{
		return viewPreference.contentStyle;
	}

    /**
     * Gives node and its subtree a row and a level, returning the first free row after the
     * subtree. Leaves take one row each at the next level, and each parent is centred on the rows
     * its subtree used. In packed mode, when no child has children of its own, the leaves share
     * one row at rising levels instead. Example, unpacked: a node at row 0, level 0 with three
     * leaves puts them at (0,1), (1,1), (2,1), puts itself at (1,0) and returns 3. Packed: the
     * leaves go to (0,1), (0,2), (0,3), the node goes to (0,0) and 1 is returned.
     */
    public static int layoutNodes(NodeDataProvider node, int row, int layoutLevel, boolean packed)
	{
		int firstRow = row;
		int firstLayoutLevel = layoutLevel;
		boolean usePacked = packed;

		ExtIterator childIter = node.getChildren();
		if(childIter != null)
		{
			// Packing is dropped for this level as soon as any child has children of its own,
			// though the original flag is still passed down to the subtrees.
			if(packed)
			{
				childIter.reset();
				while(childIter.hasNext())
				{
					NodeDataProvider child = (NodeDataProvider)childIter.next();
					if(child.hasChildren())
					{
						usePacked = false;
						break;
					}
				}
			}
			childIter.reset();
			while(childIter.hasNext())
			{
				NodeDataProvider child = (NodeDataProvider)childIter.next();
				if(child.hasChildren())
					row = layoutNodes(child, row, layoutLevel + 1, packed);
				else
				{
					if(usePacked)
					{
						// Packed leaves stay on the current row and step up one level each, so row
						// does not advance for them.
						layoutLevel++;
						child.setPosition(row, layoutLevel);
					}
					else
					{
						child.setPosition(row, layoutLevel + 1);
						row++;
					}
				}
			}
		}

		// The centre is taken from the first row and the first free row after the subtree. In
		// packed mode row has not moved yet, so the parent lands on firstRow.
		node.setPosition((firstRow + row) / 2, firstLayoutLevel);
		// A node that used no rows (no children, or only packed leaves) still takes one, so the
		// next sibling subtree starts below it.
		if(row == firstRow) row++;

		return row;
	}

	/**
	 * Lays out the whole outline inside one "Rearrange_Tasks" action. With resetSavedPositions the
	 * project itself is the root and gets a position. Otherwise outline levels are refreshed
	 * first, and each level-0 task subtree is stacked after the last one, so the rows keep
	 * counting up.
	 */
	public static void rearrange(Project project, boolean firstOutlineLevel, boolean resetSavedPositions)
	{
		if(project != null)
		{
			project.getSandbox().getActionManager().beginAction("Rearrange_Tasks", 101);
			
			int initialRow = 0, initialLevel = 0;

			if(resetSavedPositions)
			{
				layoutNodes(project, initialRow, initialLevel, firstOutlineLevel);
			}
			else
			{
				project.updateOutlineLevels();
				// lay out each top-level task subtree one after another
				int row = initialRow;
				ExtIterator i = project.getTaskListIterator();
				i.reset();
				while(i.hasNext())
				{
					NodeDataProvider node = (NodeDataProvider)i.next();
					// Only level-0 tasks start a subtree, because layoutNodes reaches deeper tasks
					// through getChildren.
					if(node.getOutlineLevel() == 0)
						row = layoutNodes(node, row, initialLevel, firstOutlineLevel);
				}
			}

			project.getSandbox().getActionManager().endAction();
		}
	}

	@Override
	public void selectItems(ExtIterator iterator)
	{
		if(super.project != null)
		{
			// Rearranging is offered through a dialog for the current project, and nothing happens
			// when no project is set.
			OutlineRearrangeDialog dlg = new OutlineRearrangeDialog(super.project);
			dlg.show();
		}
	}

	/**
	 * Decides whether a node appears in the chart. Hidden nodes are refused. A task must pass both
	 * the filter manager, which also looks at its summary tasks, and the active preference's
	 * filters. Shown nodes that are not tasks, such as the project, always pass.
	 */
	class OnOutlineCriteria implements Criteria
	{
		@Override
		public boolean accepts(Object node)
		{
			if (((NodeDataProvider)node).isShown())
			{
				if (node instanceof Task)
				{
					Task task = (Task) node;
					return filterManager3.acceptsInIteration(OutlineView.super.sandbox, task, task.getSummaryIterator(), projectId) && (
							(ViewPreference)getActivePreferenceItem()).accepts(task);
				}
				else
					return true;
			}
			else
				return false;
		}
		@Override
		public Object clone() { return new OnOutlineCriteria(); }
	}
	@Override
	public ExtIterator getNodes()
	{
		if(super.project != null)
		{
			// The project node comes first, followed by every task. The list is then filtered by
			// OnOutlineCriteria and each item is mapped to its chart Node.
			SerialIterator nodes = new SerialIterator(new ExtIterator[] {
				new OneObjectExtIterator(super.project),
				super.project.getTaskListIterator()
			});
			Criteria criteria = new OnOutlineCriteria();
			return new IndirectExtIterator(
				new CriteriaExtIterator(nodes, criteria))
			{
				@Override
				public Object map(Object o)
				{
					return ((NodeDataProvider)o).getNode();
				}
			};
		}
		else
			return new ExtIteratorAdapter();
	}

	public interface NodeDataProvider
	{
		boolean isShown();
		void setPosition(int x, int y);
		Node getNode();
		boolean hasChildren();
		ExtIterator getChildren();
		int getOutlineLevel();
	}

	@Override
	public ExtIterator getLinks(Node node)
	{
		if(node instanceof OutlineNodeProvider)
		{
			// Links go from an outline node to each of its children that passes OnOutlineCriteria,
			// so a hidden or filtered child also loses its link.
			ExtIterator childIter = ((OutlineNodeProvider)node).getOutlineNode().getChildren();
			if(childIter != null)
			{
				Criteria criteria = new OnOutlineCriteria();
				return new IndirectExtIterator(
					new CriteriaExtIterator(childIter, criteria))
				{
					@Override
					public Object map(Object o)
					{
						return ((NodeDataProvider)o).getNode();
					}
				};
			}
		}

		return new ExtIteratorAdapter();
	}

	public interface OutlineNodeProvider
	{
		OutlineNode getOutlineNode();
	}

	/**
	 * Builds the polyline for one outline link as a list of Points. It starts at the parent's
	 * centre, drops (cellHeight - 3) / 2 pixels, then runs across to the child's column. When the
	 * two nodes are more than one position apart on the Y axis, it stops (cellWidth - 3) / 2
	 * pixels short of that column and goes down to the child's height. Example: with a cell height
	 * of 23 the first drop is 10 pixels.
	 */
	public ArrayList buildLinkPoints(LinkRendererInfo info)
	{
		ArrayList path = new ArrayList();

		NodeGrid g = info.grid;

		Point from = g.getNodeCenter(info.from);
		Point to = g.getNodeCenter(info.to);

		int deltaY = Math.abs(info.from.getPosY() - info.to.getPosY());

		// start box base center
		path.add(from.clone());
		from.y += (g.getCellHeight() - 3) / 2;
		// The shared Point is changed after each add, so a clone is stored every time to keep the
		// earlier corners fixed.
		path.add(from.clone());

		from.x = to.x;
		if(deltaY <= 1)
		{
			path.add(from.clone());
		}
		else
		{
			// draw from horizontal bar
			from.x -= (g.getCellWidth() - 3) / 2;
			path.add(from.clone());
			from.y = to.y;

			// draw from vertical bar
			path.add(from.clone());
		}

		// The last point is read from the connector's end as it stands after the target renderer's
		// drawConnector call, not from the child's centre.
		Connector connector = new Connector();
		connector.setStart(from);
		connector.setEnd(to);
		NodeRenderer renderer = g.getNodeRenderer(info.to);
		Rectangle bounds = g.getNodeBounds(info.to, null);
		renderer.drawConnector(info.to, bounds, connector);

		// Arrow target
		path.add(new Point((int)connector.getX2(), (int)connector.getY2()));

		return path;
	}

	@Override
	public boolean addLink(Node superordinate, Node subordinate)
	{
		// Linking a node under a task indents it, and linking under the project node goes through
		// indentNode. Any other parent refuses the link.
		if(superordinate instanceof Task.OutlineNode)
			return ((Task.OutlineNode)superordinate).indent(subordinate);
		else
		if(superordinate instanceof Project.ProjectOutlineNode)
			return ((Project.ProjectOutlineNode)superordinate).indentNode(subordinate);
		else
			return false;
	}

	/**
	 * Creates a task and links it under target as one "Place_Task" action. Nothing is created
	 * unless the view's project exists and target is a task outline node. The new task is put
	 * before the target's task in the task list and registered with the sandbox before its outline
	 * node is made. It returns whether the link succeeded, which can be false even when the task
	 * was created.
	 */
	@Override
	public boolean addLinkToNew(Node target, int x, int y)
	{
		boolean linked = false;

		Task newTask = null;
		Project project = super.sandbox.getProject(projectId);

		if(project != null && target instanceof Task.OutlineNode)
		{
			newTask = new Task(super.sandbox, project);

			super.sandbox.getActionManager().beginAction("Place_Task", 101);
			
			project.addTaskBefore(newTask, ((Task.OutlineNode)target).getTask());
			project.updateTaskOrder();

			super.sandbox.addItem(2, newTask);
			addNode(x, y);

			Task.OutlineNode subordinate = newTask.getOrCreateOutlineNode(true);
			if(subordinate != null)
			{
				linked = addLink(target, subordinate);
			}

			super.sandbox.getActionManager().endAction();
			
			// Sent after endAction, so listeners see the finished action. onMessage skips it for
			// this view because the source is this.
			super.sandbox.getNotifier().sendMessage(this, 158);
			
			project.commitChanges();
		}
		
		return linked;
	}

	@Override
	public boolean removeLink(Node superordinate, Node subordinate)
	{
		// Removing a link under a task outdents the child. Under the project node the removal goes
		// to rejectLinkDelete, and any other parent returns false.
		if(superordinate instanceof Task.OutlineNode)
			return ((Task.OutlineNode)superordinate).outdent(subordinate);
		else
		if(superordinate instanceof Project.ProjectOutlineNode)
			return ((Project.ProjectOutlineNode)superordinate).rejectLinkDelete(subordinate);
		else
			return false;
	}

	@Override
	public void render(LinkRendererInfo info, Graphics graphics)
	{
		Connector connector = new Connector();
		ArrayList path = buildLinkPoints(info);

		// Active links are drawn in blue and the rest in black.
		graphics.setColor(info.active ? Color.BLUE : Color.BLACK);
		Point lastPoint = null;
		for(int i = 0; i < path.size(); i++)
		{
			Point point = (Point) path.get(i);
			if(lastPoint != null)
			{
				connector.setStart(lastPoint);
				connector.setEnd(point);
				// The arrow flag is set only for the last segment, and only when the content
				// style's visible count is above 1.
				connector.drawConnector(graphics, i == path.size() - 1 && viewPreference.contentStyle.getVisibleCount() > 1);
			}
			lastPoint = point;
		}
	}
	
	/**
	 * Returns the smallest distance, cut to an int, from target to any segment of the same
	 * polyline render draws. The path always has at least four points, so the Integer.MAX_VALUE
	 * start value is always replaced.
	 */
	@Override
	public int hitTest(LinkRendererInfo info, Point target)
	{
		int testMinimum = Integer.MAX_VALUE;
		Connector connector = new Connector();
		ArrayList path = buildLinkPoints(info);

		Point lastPoint = null;
		for(int i = 0; i < path.size(); i++)
		{
			Point point = (Point) path.get(i);
			if(lastPoint != null)
			{
				connector.setStart(lastPoint);
				connector.setEnd(point);
				testMinimum = Math.min(testMinimum, 
					(int)connector.ptSegDist(target.getX(), target.getY()));
			}
			lastPoint = point;
		}
		
		return testMinimum;
	}

	/**
	 * The list of outline view preferences. The sandbox is transient, so it is bound again by the
	 * sandbox constructor, the filtering copy and isValid.
	 */
	public static class ViewPreferenceList extends ActiveItemPreferenceList
	{
		public ViewPreferenceList() { }
		public ViewPreferenceList(Sandbox sandbox)
		{
			super(outlineName);
			this.sandbox = sandbox;
		}

		public ViewPreferenceList(ViewPreferenceList source, Criteria criteria, boolean asClone)
		{
			super(source, criteria, asClone);
			this.sandbox = source.sandbox;
		}

		@Override
		public PreferenceList copyFiltered(Criteria criteria, boolean useClones)
		{
			return new ViewPreferenceList(this, criteria, useClones);
		}

		@Override
		public void setName8(String value)
		{
			super.setName8(value);
		}
		
		@Override
		public String getEditorTitle(UserOptionsMasterDialog owner, UserOptionsTreeNode parent)
		{
			return "dlgOptions.cmpPlanner.modOutline.ItemList";
		}

		@Override
		public void writeExternal(ObjectOutput writer) throws IOException
		{
			// A leading version number 0 is written before the base data, and readExternal reads
			// it back and ignores it.
			writer.writeInt(0);
			super.writeExternal(writer);
		}

		@Override
		public void readExternal(ObjectInput reader) throws IOException, ClassNotFoundException
		{
			reader.readInt();
			super.readExternal(reader);
			// After loading, the list's name is set again to the localised outline name from the
			// resource bundle.
			setName8(outlineName);
		}

		@Override
		public boolean isValid(Sandbox sandbox)
		{
			this.sandbox = sandbox;
			return super.isValid(sandbox);
		}
		
		@Override
		public PreferenceItem createItem()
		{
			// New items get a name that is unique in this list and are tied to the list's sandbox.
			return new ViewPreference(sandbox, createUniqueName((String)null));
		}

		/**
		 * The proposed item is shown in a new options dialog, opened on its node, and the method
		 * reports true.
		 */
		@Override
		public boolean insertItem(PreferenceItem proposedItem)
		{
			{
				UserOptionsMasterDialog masterDialog = new UserOptionsMasterDialog();
				masterDialog.selectNodeByItem(proposedItem);
				masterDialog.restoreWindowState();
			}
			return true;
		}

		@Override
		public void reset()
		{
			// Reset and refresh become messages 126 and 143, which OutlineView.onMessage handles
			// by activating and reapplying the preference.
			sandbox.getNotifier().sendMessage(this, 126);
		}

		@Override
		public void refresh()
		{
			sandbox.getNotifier().sendMessage(this, 143);
		}

		private transient Sandbox sandbox;
		
		public static final long serialVersionUID = 8934758730987238979L;
		public static final String outlineName = ExtResourceBundle.forBaseName(
			"projectplanner.OutlineView").getString("Outline");
	}

	/**
	 * One named outline preference holding colour, shape, border and content styles, the task
	 * filters and a page setup. The styles are built for the levels array, which is {2, 1} unless
	 * setLevels picks a single level.
	 */
	public static class ViewPreference
		extends DefaultWithPageSetupPreferenceItem
		implements Externalizable, ViewPrefFilterListProvider, Criteria, ViewPreferences.IndexProvider, ItemReferencer
	{
		public NodeColorStyle colorStyle;
		public NodeShapeStyle shapeStyle;
		public NodeBorderStyle borderStyle;
		public NodeContentStyle contentStyle;
		/**
		 * Not written by writeExternal, so an item read from a stream keeps the {2, 1} set by the
		 * no-argument constructor.
		 */
		public transient int[] levels;
		/**
		 * The settings an edit of the preference changes, compared to tell a named preference
		 * from an edited copy: the node content (columns), the node look (colours and borders)
		 * and the filters. Kept in step with the styles by updateSettings.
		 */
		public transient Object columnSettings;
		public transient Object layoutSettings;
		public transient Object sortSettings;

		/**
		 * Must run after any style or filter field is replaced, because the three settings fields
		 * point at those objects.
		 */
		private void updateSettings()
		{
			columnSettings = contentStyle;
			layoutSettings = Arrays.asList(colorStyle, borderStyle);
			sortSettings = filters;
		}

		public ViewPreference()
		{
			levels = new int []{ 2, 1 };
		}

		public ViewPreference(Sandbox sandbox, String name)
		{
			super(name);
			this.sandbox = sandbox;
			
			levels = new int []{ 2, 1 };
			this.colorStyle = new NodeColorStyle(sandbox, levels);
			this.borderStyle = new NodeBorderStyle(sandbox, levels);
			this.shapeStyle = new NodeShapeStyle(sandbox, levels);
			this.contentStyle = new NodeContentStyle(sandbox, levels);
			updateSettings();
		}

		public ViewPreference(Sandbox sandbox, String name, int level)
		{
			super(name);
			this.sandbox = sandbox;
			resetStyles(level);
		}

		public void resetStyles(int newLevel)
		{
			setLevels(newLevel);
			this.colorStyle = new NodeColorStyle(sandbox, levels);
			this.shapeStyle = new NodeShapeStyle(sandbox, levels);
			this.borderStyle = new NodeBorderStyle(sandbox, levels);
			this.contentStyle = new NodeContentStyle(sandbox, levels);
			updateSettings();
		}

		public void setLevels(int newLevel)
		{
			// Only level 2 gets a second entry. For example, setLevels(2) gives {2, 1} and
			// setLevels(3) gives {3}.
			if(newLevel == 2)
				levels = new int []{ newLevel, 1 };
			else
				levels = new int []{ newLevel };
		}

		public int getLevel()
		{
			return levels[0];
		}

		public ViewPreference(ViewPreference preference)
		{
			copyFrom(preference);
		}

		/**
		 * A deep copy: each style and the filter list is cloned and the levels array copied, so
		 * editing the copy never changes the source. The sandbox reference is shared.
		 */
		public void copyFrom(ViewPreference preference)
		{
			super.copyFrom(preference);

			sandbox = preference.sandbox;
			this.colorStyle = (NodeColorStyle)preference.colorStyle.clone();
			this.shapeStyle = (NodeShapeStyle)preference.shapeStyle.clone();
			this.borderStyle = (NodeBorderStyle)preference.borderStyle.clone();
			this.contentStyle = (NodeContentStyle)preference.contentStyle.clone();
			levels = new int [preference.levels.length];
			System.arraycopy(preference.levels, 0, levels, 0, preference.levels.length);

			filters = (FilterList)preference.filters.clone();
			updateSettings();
		}

		@Override
		public UserOptionsDialogPlugin getDialogPlugin()
		{
			return new ViewPreferencePlugin(this);
		}

		@Override
		public Object clone()
		{
			// The copy is made between incrementGuard and decrementGuard, so the two calls must
			// stay paired around it.
			ExtUndoManager.incrementGuard();
			ViewPreference copy = new ViewPreference(this);
			ExtUndoManager.decrementGuard();

			return copy;
		}

		// Externalizable

		@Override
		public void writeExternal(ObjectOutput writer) throws IOException
		{
			// Format version 2. readExternal must read the objects in the same order: colour,
			// border, content, shape, filters.
			writer.writeInt(2);
			super.writeExternal(writer);
			writer.writeObject(colorStyle);
			writer.writeObject(borderStyle);
			writer.writeObject(contentStyle);
			writer.writeObject(shapeStyle);
			writer.writeObject(filters);
		}

		@Override
		public void readExternal(ObjectInput reader) throws IOException, ClassNotFoundException
		{
			int version = reader.readInt();
			super.readExternal(reader);
			colorStyle = (NodeColorStyle)reader.readObject();
			borderStyle = (NodeBorderStyle)reader.readObject();
			contentStyle = (NodeContentStyle)reader.readObject();
			// Version 0 streams have no shape style, which leaves it null until isValid creates
			// one. Streams older than version 2 keep the empty filter list from the field's
			// initialiser.
			if(version >= 1)
				shapeStyle = (NodeShapeStyle)reader.readObject();
			if(version >= 2)
				filters = (FilterList)reader.readObject();
			updateSettings();
		}

		// ViewPreferences.IndexProvider

		@Override
		public int getIndex()
		{
			return 3;
		}

		/** The view this item belongs to: its index. */
		@Override
		public int getItemType() {
		    return getIndex();
		}

		@Override
		public long getTabId()
		{
			// The tab id (4) and the index (3) are separate numbers, and the index matches
			// OutlineView.getIndex.
			return 4;
		}

		/**
		 * Gathers the references the four styles make into output, first limited by topLevelCount,
		 * then in the overload below without that limit.
		 */
		public void collectReferences(int topLevelCount, Set output)
		{
			colorStyle.applyFieldSetAt(topLevelCount, output);
			shapeStyle.applyFilterSet(topLevelCount, output);
			borderStyle.applyFieldSetAt(topLevelCount, output);
			contentStyle.collectFields(topLevelCount, output);
		}

		public void collectReferences(Set output)
		{
			colorStyle.applyFieldSet(output);
			shapeStyle.applyFilters(output);
			borderStyle.applyFieldSet(output);
			contentStyle.collectFields(output);
		}

		/**
		 * Binds the transient sandbox again, fills in any missing style entries, and then drops
		 * references the sandbox cannot resolve. Because of &&, once one pruning step returns
		 * false the later ones are not called. The filters are always resolved, and that does not
		 * change the result.
		 */
		@Override
		public boolean isValid(Sandbox sandbox)
		{
			this.sandbox = sandbox;
			boolean valid = true;
			colorStyle.ensureColorSet(sandbox, 1, 1);
			
			if (shapeStyle == null)
				shapeStyle = new NodeShapeStyle(sandbox, levels);
			else
				shapeStyle.ensureShapeSet(sandbox, 1, 1);
			
			borderStyle.ensureBorderSet(sandbox, 1, 1);
			contentStyle.ensureFieldSlot(sandbox, 1, 1);
			valid = valid && colorStyle.removeUnresolved(sandbox);
			valid = valid && shapeStyle.pruneShapeSets(sandbox);
			valid = valid && borderStyle.removeUnresolved(sandbox);
			valid = valid && contentStyle.resolveFields(sandbox);
			filters.resolveAll(sandbox);

			return valid;
		}

		// FieldUser
		@Override
		public boolean acceptsField(Field field)
		{
			return referencesItem(field);
		}
		
		// ItemReferencer
		@Override
		public boolean referencesItem(Object item)
		{
			// The base class is asked first. Only for a Field are the styles, filters and content
			// checked as well.
			boolean references = super.referencesItem(item);
			if(!references && item instanceof Field)
			{
				Field field = (Field)item;
				references =
					colorStyle.containsField(field) ||
					shapeStyle.containsField(field) ||
					borderStyle.containsField(field) ||
					filters.containsFieldReference(field) ||
					contentStyle.containsField(field)
					;
			}
			
			return references;
		}

		// ViewPrefFilterListProvider
		
		@Override
		public FilterList getFilterList()
		{
			return filters;
		}

		@Override
		public ActiveFilterDialog.Options getOptions()
		{
			return sandbox.getUserOptions().getActiveFilterOptions();
		}
		
		/**
		 * Used by OutlineView.FiltersUseField to see whether this preference's filters refer to a
		 * field.
		 */
		@Override
		public boolean accepts2(Field field)
		{
			return filters.containsFieldReference(field);
		}

		// ViewPrefFilterListProvider
		
		@Override
		public String getName2()
		{
			return bundle.getString("Task");
		}

		@Override
		public SampleFieldListProvider createFieldListProvider(Sandbox sandbox)
		{
			return sandbox.getTaskFields();
		}
		
		// Criteria
		
		@Override
		public boolean accepts(Object item)
		{
			// Only tasks are filtered. Any other item, such as the project, is accepted.
			if(item instanceof Task)
			{
				Task task = (Task)item;
				return filters.accepts(sandbox, task);
			}
			else
				return true;
		}

		// data members
		
		public transient Sandbox sandbox;
		private FilterList filters = new FilterList();

		public static final long serialVersionUID = 1237845789674568978L;
	}

	/**
	 * The options-dialog editor for one ViewPreference. The tabs edit a cloned draft, and the
	 * original changes only when reset copies the draft back.
	 */
	static public class ViewPreferencePlugin extends ExtJTabbedPane implements UserOptionsDialogPlugin
	{
		public ViewPreferencePlugin(ViewPreference original)
		{
			this.original = original;
			draft = (ViewPreference)original.clone();
			Sandbox sandbox = draft.sandbox;

			// The panels are given the draft's style objects and levels array directly, so they
			// must be rebuilt whenever those objects are replaced.
			styleEditPanel = new NodeStyleEditPanel(sandbox,
				draft.colorStyle, draft.shapeStyle, draft.borderStyle, draft.levels);
			contentEditPanel = new NodeContentEditPanel(sandbox,
				draft.contentStyle, draft.levels);
			ViewPrefFilterListProvider[] viewArray =
			{
				draft
			};
			filtersPanel = new FiltersAndSortingOptionsPanel(sandbox, null, viewArray);
			pageSetupPanel = new PageSetupChooserPanel(null, draft.getPageSetupPreference());
			addBundleTab(bundle, "Style", styleEditPanel);
			addBundleTab(bundle, "Content", contentEditPanel);
			addBundleTab(bundle, "Filters", filtersPanel);
			addBundleTab(bundle, "Page_Setup", pageSetupPanel);

			addChangeListener(new ChangeListener() { @Override public void stateChanged(ChangeEvent e) { refreshTitle(); }});
		}

		/**
		 * Changing the level throws away the draft's styles, so the style and content panels are
		 * replaced at the same tab positions. Nothing happens when the level is unchanged.
		 */
		public void setLevel(int newLevel)
		{
			if(draft.levels[0] != newLevel)
			{
				draft.resetStyles(newLevel);

				Sandbox sandbox = draft.sandbox;
				final int styleTabIndex = indexOfComponent(styleEditPanel);
				styleEditPanel = new NodeStyleEditPanel(sandbox,
					draft.colorStyle, draft.shapeStyle, draft.borderStyle, draft.levels);
				setComponentAt(styleTabIndex, styleEditPanel);
				final int contentTabIndex = indexOfComponent(contentEditPanel);
				contentEditPanel = new NodeContentEditPanel(sandbox,
					draft.contentStyle, draft.levels);
				setComponentAt(contentTabIndex, contentEditPanel);
			}
		}

		/**
		 * Loads another preference into the draft and rebuilds the style and content panels on the
		 * draft's new style objects.
		 */
		public void applyPreference(ViewPreference pref)
		{
			draft.copyFrom(pref);

			Sandbox sandbox = draft.sandbox;
			final int styleTabIndex = indexOfComponent(styleEditPanel);
			styleEditPanel = new NodeStyleEditPanel(sandbox,
				draft.colorStyle, draft.shapeStyle, draft.borderStyle, draft.levels);
			setComponentAt(styleTabIndex, styleEditPanel);
			final int contentTabIndex = indexOfComponent(contentEditPanel);
			contentEditPanel = new NodeContentEditPanel(sandbox,
				draft.contentStyle, draft.levels);
			setComponentAt(contentTabIndex, contentEditPanel);
		}

		@Override
		public void attachDialog(UserOptionsMasterDialog dialog)
		{
			this.dialog = dialog;
			getModel().setSelectedIndex(0);
			refreshTitle();
		}
		
		@Override
		public boolean isAvailable() { return true; }
		
		/**
		 * Commits the edit. It pulls the panel values into the draft, keeps the original's name
		 * string and copies the draft into the original. The original is marked changed only when
		 * it is stored and its serialised form differs from the draft's. Message 126 then makes
		 * the views reapply it.
		 */
		@Override
		public void reset()
		{
			styleEditPanel.isAllValid();
			contentEditPanel.applyNodeSettings();
			draft.setPageSetup(pageSetupPanel.getSelectedPreference());
			draft.setLocalizableString(original.getLocalizableString());
			if(draft.sandbox.isStored((Object)original))
			{
				if(!SerializableMatcher.isSerializedEqual(original, draft))
					draft.sandbox.markChanged(original);
			}
			original.copyFrom(draft);
			
			original.sandbox.getNotifier().sendMessage(this, 126);
		}

		@Override
		public Component asComponent()
		{
			return this;
		}
		
		@Override
		public String getHelpKey(UserOptionsTreeNode parent)
		{
			return getTabKey();
		}
		
		@Override
		public void onOptionChanged(UserOptionItem origin)
		{
			refreshTitle();
		}

		// helpers

		public void refreshTitle()
		{
			if(dialog != null)
				dialog.setHelpPage(getTabKey());
		}

		/**
		 * Only the style and content tabs have help keys. The filters and page setup tabs return
		 * null.
		 */
		public String getTabKey()
		{
			if(getSelectedComponent() == styleEditPanel)
				return "dlgOptions.cmpPlanner.modOutline.tabStyle";
			else
			if(getSelectedComponent() == contentEditPanel)
				return "dlgOptions.cmpPlanner.modOutline.tabContent";
			else
				return null;
		}

		private ViewPreference draft;
		private ViewPreference original;
		private NodeStyleEditPanel styleEditPanel;
		private NodeContentEditPanel contentEditPanel;
		private FiltersAndSortingOptionsPanel filtersPanel;
		private PageSetupChooserPanel pageSetupPanel;
		private UserOptionsMasterDialog dialog = null;
	}

	/**
	 * Loaded once per class and shared by the view, its preference items and the options panel for
	 * their labels.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.OutlineView");
}
