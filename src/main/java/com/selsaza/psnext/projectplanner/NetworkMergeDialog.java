package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

/**
 * Dialog class for merging work packages nodes in the NET Chart view.
 */
public class NetworkMergeDialog extends ExtJDialog implements ActionListener {
  public static ResourceBundle resources = ExtResourceBundle.loadBundle("projectplanner.NetworkMergeDialog");

  private Project project;
  private JPanel contentPanel = new JPanel();
  private ExtGridBagLayout layout = new ExtGridBagLayout();
  private JScrollPane scrollPane = new JScrollPane();
  private JPanel buttonPanel = new JPanel();
  private ExtJLabel workPackagesLabel = new ExtJLabel();
  private ExtJList workPackageList = new ExtJList();
  private ExtJButton okButton = new ExtJButton();
  private GridLayout buttonLayout = new GridLayout();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtJButton helpButton = new ExtJButton();
  private Border border;
  private boolean confirmed = false;

  public NetworkMergeDialog(Project project) {
    super(Util.getActiveFrame());
    this.project = project;
    buildLayout();
    pack();

    // The list is filled only for template projects; otherwise it stays empty and OK merges
    // nothing.
    if (project.isTemplateFlag()) {
      workPackageList.setModel(new IteratorListModel(new CriteriaExtIterator(project.getTaskListIterator(),
        new Task.IsWorkPackageParentCriteria())));
    }

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);
  }

  private void buildLayout() {
    border = BorderFactory.createEmptyBorder(6, 6, 6, 6);
    contentPanel.setLayout(layout);
    workPackagesLabel.setBundleText(resources, "WorkPackagesLbl");
    workPackageList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    okButton.setBundleText(resources, "OK");
    buttonPanel.setLayout(buttonLayout);
    cancelButton.setBundleText(resources, "Cancel");
    helpButton.setBundleText(resources, "Help");
    buttonLayout.setColumns(2);
    buttonLayout.setHgap(12);
    setTitleFromBundle(resources, "MergeNetPositions");
    contentPanel.setBorder(border);

    getContentPane().add(contentPanel);
    contentPanel.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(6, 6, 6, 6), 0, 0));
    contentPanel.add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE,
      new Insets(6, 6, 6, 6), 0, 0));
    contentPanel.add(workPackagesLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
      new Insets(0, 6, 0, 6), 0, 0));
    scrollPane.getViewport().add(workPackageList, null);

    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      // merge!
      Object[] items = workPackageList.getSelectedValues();
      if (items.length > 0) {
        // FIRST PASS: clear network positions for all work package nodes.
        for (int i = 0; i < items.length; ++i) {
          // get the work package rows...
          ExtIterator writeIter = ((Task) items[i]).getWorkPackageTasks();
          // clear their nodes
          writeIter.reset();
          while (writeIter.hasNext()) {
            Task task = (Task) writeIter.next();
            task.clearCriticalNetworkNode();
          }
        }

        // move each work package to the first free (available) spot.
        for (int i = 0; i < items.length; ++i) {
          // get the work package rows...
          ExtIterator writeIter = ((Task) items[i]).getWorkPackageTasks();
          // find the first free spot and move the work package children there
          Point newPos = findFreePosition(project, writeIter, new WPNetXY());
          if (newPos != null) {
            moveTasks(writeIter, newPos, new WPNetXY());
          }
        }
        // notify project of change
        project.getSandbox().getEventManager().fireEvent(this, 101);
      }
      // OK counts as confirmed even with an empty selection.
      confirmed = true;
      dispose();
    } else if (e.getSource() == cancelButton) {
      dispose();
    } else if (e.getSource() == helpButton) {
      openHelp("dlgMergeWorkPackagesNetworkPositions");
    }
  }

  public boolean getFieldData() {
    return confirmed;
  }

  /**
   * Interface used to fetch from a task the x and y position of the link node being used.
   * The implementations provided are the regular project network node position and the work package
   * network node view.
   */
  interface XYProvider {
    int getX(Task task);

    int getY(Task task);
  }

  /**
   * Regular network nodes in the project.
   */
  static class ProjNetXY implements XYProvider {
    public ProjNetXY() {
    }

    @Override
    public int getX(Task task) {
      return task.getNetworkNodeFirst();
    }

    @Override
    public int getY(Task task) {
      return task.getNetworkNodeSecond();
    }
  }

  /**
   * Work package network node on a private network view.
   */
  static class WPNetXY implements XYProvider {
    public WPNetXY() {
    }

    @Override
    public int getX(Task task) {
      Node node = task.getActiveNetworkNode();
      // -1 marks a task with no node; callers skip any negative coordinate.
      return node != null ? node.getPosX() : -1;
    }

    @Override
    public int getY(Task task) {
      Node node = task.getActiveNetworkNode();
      return node != null ? node.getPosY() : -1;
    }
  }

  /**
   * Method to find the first position we can use for it.
   *
   * @param project the Project (used for the nodes not to reuse)
   * @param tasks the iterator for the tasks whose nodes we want to place.
   * @param xyProvider the accessor for the shape.
   * @return a suitable position (as in, an offset to apply to the set above) otherwise null if it can't be done.
   */
  public static Point findFreePosition(Project project, ExtIterator tasks, XYProvider xyProvider) {
    // Algorithm:
    // put all used network nodes in a hashset,
    // compute the min x and y of children of selection
    // compute the difference
    // loop over all candidates, if position+delta is available, we take it. If y reaches 500,
    // increment x and go over y again. If x reaches 2000, give up.
    HashSet<Point> known = new HashSet<Point>();
    // enter the known positions...
    ExtIterator knownPos = project.getTaskListIterator();
    knownPos.reset();
    while (knownPos.hasNext()) {
      Task task = (Task) knownPos.next();
      int x = task.getNetworkNodeFirst();
      int y = task.getNetworkNodeSecond();
      // Negative coordinates mean the node is not placed, so they never block a spot.
      if (x < 0 || y < 0)
        continue; // not used.

      known.add(new Point(x, y));
    }
    if (xyProvider == null) {
      xyProvider = new ProjNetXY();
    }
    // gather statistics from selection
    int minx = Integer.MAX_VALUE;
    int miny = Integer.MAX_VALUE;
    int maxx = Integer.MIN_VALUE;
    int maxy = Integer.MIN_VALUE;
    tasks.reset();
    while (tasks.hasNext()) {
      Task task = (Task) tasks.next();
      int x = xyProvider.getX(task);
      int y = xyProvider.getY(task);
      if (x < 0 || y < 0)
        continue;
      minx = Math.min(minx, x);
      miny = Math.min(miny, y);
      maxx = Math.max(maxx, x);
      maxy = Math.max(maxy, y);
    }
    // No placed task in the set means no offset can be found.
    if (minx == Integer.MAX_VALUE) {
      return null; // no positioned items to look at.
    }
    Point source = new Point(-minx, -miny);
    while (true) {
      // evaluate actual position:
      boolean ok = true;
      tasks.reset();
      while (tasks.hasNext()) {
        Task task = (Task) tasks.next();
        int x = xyProvider.getX(task);
        int y = xyProvider.getY(task);
        if (x < 0 || y < 0)
          continue; // skip unpositioned nodes.
        // we have a position, is it already taken?
        Point tst = new Point(x + source.x, y + source.y);
        if (known.contains(tst)) {
          ok = false;
          break;
        }
      }
      if (ok) {
        return source;
      }
      // try again at next position
      if (source.y + maxy < 500) {
        // try on the next y for the same x
        source.y++;
      } else if (source.x + maxx < 2000) {
        // go on next x and reset y.
        source.y = -miny;
        source.x++;
      } else {
        // no more spots of the wanted size are left.
        return null;
      }
    }
  }

  /**
   * Use the task and xyProvider, if they work, to move them to the provided point.
   *
   * @param iterator the iterator for the tasks
   * @param destination the offset to apply to the positions
   * @param provider the XYProvider used to read the positions
   */
  public static void moveTasks(ExtIterator iterator, Point destination, XYProvider provider) {
    iterator.reset();
    while (iterator.hasNext()) {
      Task task = (Task) iterator.next();
      int x = provider.getX(task);
      int y = provider.getY(task);
      // Unplaced tasks keep their negative coordinates and are not shifted.
      if (x < 0 || y < 0)
        continue;
      task.setNetworkNodeFirst(x + destination.x);
      task.setNetworkNodeSecond(y + destination.y);
    }
  }
}
