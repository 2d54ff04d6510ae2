/*
 * Report generator that places a task Gantt view, a grid beside a chart, inside a master report.
 * The persisted state is the view preference, two filtering blocks, the layout constraint and an
 * optional preference name; writeExternal and readExternal move it through a stream. The live
 * TaskGanttView is built in createPanel, which needs loadContext to have set the sandbox and
 * rebuilt the preference list first, as buildPanel does. For printing, applyPageSetup hands the
 * pager two wrappers that share the size field: the gantt wrapper's setupPage computes it and both
 * wrappers scale against it.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.GanttLegend;
import com.selsaza.psnext.projectplanner.TaskGanttView;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HTMLOutputObject;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActivePreferenceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JPanel;

public class ReportGantt implements Externalizable, MasterReport.ReportGenerator {
  public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportGantt");

  public static final long serialVersionUID = 6162730804199219859L;
  /**
   * Null until createPanel runs. updateField checks for null, but setEditable4, applyPageSetup and
   * both print wrappers dereference it, so they need createPanel to have run first.
   */
  public transient TaskGanttView ganttView;
  public transient TaskGanttView.ViewPreferenceList preferenceList;
  /**
   * The only chart setting that is persisted; loadContext wraps it in a fresh preferenceList after
   * deserialization.
   */
  public TaskGanttView.ViewPreference viewPreference;
  /**
   * When non-empty, createPanel looks up a sandbox view preference with this name and makes it the
   * active one in place of viewPreference.
   */
  public String preferenceName;
  public BasicBlock basicBlock;
  public PrimitiveBlock primitiveBlock;
  public JPanel panel;
  public ReportLayout.ReportLayoutConstraint layoutConstraint;
  /**
   * Position is -1 until setPosition is called. Because an Externalizable object is rebuilt
   * through the no-arg constructor, the initializer runs again and a read object starts back at
   * -1.
   */
  private transient int pageIndex = -1;
  /**
   * Written by MyGanttWrapper.setupPage and read by the scale methods of both wrappers.
   * writeExternal does not store it.
   */
  public Dimension size;
  public transient Sandbox sandbox;

  /**
   * Externalizable needs a public no-arg constructor. Objects made here have no sandbox or
   * preferenceList until loadContext runs.
   */
  public ReportGantt() {
  }

  public ReportGantt(Sandbox sandbox) {
    this.sandbox = sandbox;
    this.layoutConstraint = new ReportLayout.ReportLayoutConstraint(100, 100);
    // The list uses scope 128 and holds one default item, which becomes viewPreference under the
    // localized custom name.
    this.preferenceList = new TaskGanttView.ViewPreferenceList(sandbox, 128L);
    preferenceList.createDefaultItem();
    viewPreference = (TaskGanttView.ViewPreference) preferenceList.getSelected();
    viewPreference.setName(resourceBundle.getString("_Custom_"));
    this.primitiveBlock = new PrimitiveBlock();
    this.basicBlock = new BasicBlock(2);
  }

  /**
   * Copy constructor
   *
   * @param obj source object
   */
  public ReportGantt(ReportGantt obj) {
    this.sandbox = obj.sandbox;
    this.layoutConstraint = (ReportLayout.ReportLayoutConstraint) obj.layoutConstraint.clone();
    this.preferenceList = new TaskGanttView.ViewPreferenceList(sandbox, 128L);
    preferenceList.createDefaultItem();
    viewPreference = (TaskGanttView.ViewPreference) preferenceList.getSelected();
    // The new preference takes its settings from whatever the source's list has selected, not from
    // the source's viewPreference field.
    TaskGanttView.ViewPreference originalObj = (TaskGanttView.ViewPreference) obj.preferenceList.getSelected();
    viewPreference.copyFrom(originalObj);
    viewPreference.setName(resourceBundle.getString("_Custom_1"));
    // Uses the same -1 internal id that readExternal sets on a read preference.
    viewPreference.setInternalId(-1L);
    this.primitiveBlock = new PrimitiveBlock(obj.primitiveBlock);
    this.basicBlock = new BasicBlock(obj.basicBlock);
  }

  @Override
  public MasterReport.ReportGenerator copy() {
    return new ReportGantt(this);
  }

  @Override
  public void collectReports(FieldIteratorProvider provider, java.util.List reports) {
    // Nothing to collect
  }

  @Override
  public JPanel buildPanel(FieldIteratorProvider provider, java.util.List reports) {
    // An empty, fresh context is passed in, so the blocks are remapped against it. loadContext
    // must come before createPanel because createPanel reads the sandbox and preferenceList it
    // sets.
    MasterReport.ContextProvider context = new MasterReport.ContextProvider();
    this.loadContext(provider.getSandbox(), context);
    return createPanel(provider);
  }

  @Override
  public void writeExternal(ObjectOutput stream) throws IOException {
    // Version 0 is written, but readExternal reads the int and ignores it. The five objects after
    // it must stay in the same order in both methods.
    stream.writeInt(0); // version
    stream.writeObject(layoutConstraint);
    stream.writeObject(viewPreference);
    stream.writeObject(basicBlock);
    stream.writeObject(primitiveBlock);
    stream.writeObject(preferenceName);
  }

  @Override
  public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
    stream.readInt();
    Object o = stream.readObject();
    // The first object may also be a plain Rectangle. It is then wrapped in a new constraint with
    // both flags false.
    if (!(o instanceof ReportLayout.ReportLayoutConstraint)) {
      layoutConstraint = new ReportLayout.ReportLayoutConstraint((Rectangle) o, false, false);
    }
    else {
      layoutConstraint = (ReportLayout.ReportLayoutConstraint) o;
    }
    viewPreference = (TaskGanttView.ViewPreference) stream.readObject();
    viewPreference.setInternalId(-1L);
    basicBlock = (BasicBlock) stream.readObject();
    primitiveBlock = (PrimitiveBlock) stream.readObject();
    preferenceName = (String) stream.readObject();
  }

  @Override
  public void collectItems(Sandbox sandbox, Collection out) {
    // Nothing to collect
  }

  @Override
  public boolean usesField(Field field) {
    if (basicBlock != null && basicBlock.matchesField(field)) {
      return true;
    }
    if (primitiveBlock != null && primitiveBlock.matchesField(field)) {
      return true;
    }
    return viewPreference.acceptsField(field);
  }

  @Override
  public void collectFields(Sandbox sandbox, int max, Set out) {
    // Gathers fields from both blocks, then from each column of the preference's grid column
    // model, passing the same max and output set to every step.
    basicBlock.collectReferencedFields(sandbox, max, out);
    primitiveBlock.collectFields(sandbox, max, out);
    FieldGridColumnModel cmodel = viewPreference.getFieldGridColumnModel();
    for (int index = 0; index < cmodel.getFieldCount(); ++index) {
      Cell.collectFieldsOf(cmodel.getField(index), max, out);
    }
  }

  @Override
  public void collectIds(Set out) {
    basicBlock.collectIds(out);
    primitiveBlock.collectIds(out);
    FieldGridColumnModel cmodel = viewPreference.getFieldGridColumnModel();
    // Column references go into the same set as the blocks' ids, so duplicates collapse when the
    // set is a java.util.Set with normal equality.
    for (int index = 0; index < cmodel.getFieldCount(); ++index) {
      Cell.collectFieldRefs(cmodel.getField(index), out);
    }
  }

  @Override
  public void propagate(Sandbox sandbox, MasterReport owner) {
    // Nothing to propagate
  }

  @Override
  public void collectProjects(FieldIteratorProvider provider, Collection out) {
    FilterField ff = primitiveBlock.getFilterField();
    // Adds the primitive block's filter field only when its provider id is 2 and bit 0x40000 of
    // its flags is set.
    if (ff != null && ff.getProviderId() == 2 && (ff.getFlags() & 0x40000) != 0) {
      out.add(ff);
    }
  }

  @Override
  public void applyIterator(FieldIteratorProvider provider) {
    // Here the test reads the basic block's filter field, and the resulting SQL clause comes from
    // that field.
    FilterField ff = basicBlock.getFilterField();
    if (ff != null && ff.getProviderId() == 2 && (ff.getFlags() & 0x40000) != 0) {
      Sandbox sb = provider.getSandbox();
      ExtIterator iterator = provider.projectIterator();
      Slot slot = null;

      // When the primitive block has an expression or filter field, the project iterator is
      // wrapped so its criteria apply before the SQL filter is added.
      if (primitiveBlock.getExpressionField() != null || primitiveBlock.getFilterField() != null) {
        iterator = new CriteriaExtIterator(iterator, primitiveBlock.getCriteria(sb));
      }

      sb.getQueryManager()
        .applyFilter(iterator, ff.toSqlClause(sb, 2, slot));
    }
  }

  @Override
  public void loadContext(Sandbox sandbox, MasterReport.ContextProvider provider) {
    this.sandbox = sandbox;
    // Each call replaces the list with a new one that holds only viewPreference, so any item added
    // by createPanel from an earlier call is dropped.
    preferenceList = new TaskGanttView.ViewPreferenceList(sandbox, 128L);
    preferenceList.add(viewPreference);
    preferenceList.isValid(this.sandbox);
    basicBlock.remapProvider(this.sandbox, provider);
    primitiveBlock.remapProvider(this.sandbox, provider);
  }

  @Override
  public boolean referencesItem(Object obj) {
    // Short-circuits on the first part that references the object; null parts count as not
    // referencing.
    return (viewPreference != null && viewPreference.referencesItem(obj)) ||
           (basicBlock != null && basicBlock.referencesItem(obj)) ||
           (primitiveBlock != null && primitiveBlock.referencesItem(obj));

  }

  @Override
  public boolean isVisible() {
    return true;
  }

  @Override
  public void setIndex(int index) {
    // Nothing to do
  }

  @Override
  public int getPosition() {
    // Returns whatever setPosition stored, or -1.
    return pageIndex;
  }

  @Override
  public void setPosition(int index) {
    pageIndex = index;
  }

  @Override
  public ReportLayout.ReportLayoutConstraint getLayoutConstraint() {
    return layoutConstraint;
  }

  @Override
  public String getTitleText() {
    return resourceBundle.getString("GANTT");
  }

  @Override
  public Color getBackground2() {
    return Color.GREEN;
  }

  @Override
  public Color getForeground() {
    return Color.black;
  }

  @Override
  public boolean isCompatible(Sandbox sandbox, ReportComponent p) {
    // Creating and packing the edit dialog happen between incrementGuard and decrementGuard.
    // Showing it happens after the guard is released, and the method returns the dialog's
    // confirmed flag as read after show() returns.
    ExtUndoManager.incrementGuard();
    ReportEditGantt dlg = new ReportEditGantt(this, sandbox, p);
    dlg.pack();
    ExtUndoManager.decrementGuard();
    dlg.setLevelFieldsEnabled(Client.isLevelingEnabled());
    dlg.show();
    return dlg.confirmed;
  }

  @Override
  public void setEditable4(boolean edit) {
    // An editable report passes false to flatten, and a read-only one passes true.
    ganttView.flatten(!edit);
  }


  @Override
  public void updateField(FieldSandbox sandbox, FieldDataProvider provider, EditableFieldModel model) {
    if (ganttView != null) {
      ganttView.refreshView();
    }
  }

  @Override
  public void setOwner(MasterReport report) {
    // Nothing to set here.
  }

  @Override
  public JPanel createPanel(FieldIteratorProvider provider) {
    panel = new JPanel();
    panel.setLayout(new BorderLayout());
    // The stored preference becomes active first, so it stays in use when no name is set or the
    // name is not found.
    preferenceList.setActiveItem((PreferenceItem) viewPreference);
    if (preferenceName != null && preferenceName.length() > 0) {
      // get the preference item
      long prefine = 4L;
      // The preference list is looked up with 4 unless the provider's sandbox scope is 32.
      if (provider.getSandbox().activeScope == 32L) {
        prefine = 32L;
      }
      TaskGanttView.ViewPreference tp = (TaskGanttView.ViewPreference)
        sandbox.getViewPreferences().getPreferenceList(1, prefine).getItemByName(preferenceName);
      if (tp != null) {
        // If an entry with the same name exists but is a different object, it is replaced rather
        // than added, so the list never holds two items under that name.
        TaskGanttView.ViewPreference existingPreference = (TaskGanttView.ViewPreference) preferenceList.findByName(preferenceName);
        if (existingPreference == null) {
          preferenceList.add(tp);
        }
        else if (tp != existingPreference) {
          preferenceList.replace(existingPreference, tp);
        }
        preferenceList.setActiveItem((PreferenceItem) tp);
      }
    }

    // Scope 32 uses the My Gantt constructor: no dockable, the current user's id.
    if (provider.getSandbox().activeScope == 32L) {
      // Both branches subclass the view so that it follows the message dispatcher of this report's
      // sandbox field, which is not necessarily the provider's sandbox.
      ganttView = new TaskGanttView(null, Client.getInstance().getInternalId(), provider, new ListPreferenceManager(preferenceList), primitiveBlock, basicBlock) {
        // register properly the task gantt view with its own sandbox
        @Override
        public void addNotify() {
          super.addNotify();
          // Registration happens only while the view is in a component hierarchy, and removeNotify
          // undoes it.
          sandbox.getMessageDispatcher().addListener(this);
        }

        @Override
        public void removeNotify() {
          super.removeNotify();
          // removeNotify unregisters the listener, so the view stops getting messages after it
          // leaves the hierarchy.
          sandbox.getMessageDispatcher().removeListener(this);
        }
      };
    }
    else {
      ganttView = new TaskGanttView(provider, new ListPreferenceManager(preferenceList), primitiveBlock, basicBlock) {
        // register properly the task gantt view with its own sandbox
        @Override
        public void addNotify() {
          super.addNotify();
          sandbox.getMessageDispatcher().addListener(this);
        }

        @Override
        public void removeNotify() {
          super.removeNotify();
          sandbox.getMessageDispatcher().removeListener(this);
        }
      };
    }

    // The view fills the panel through BorderLayout.CENTER. validate() lays it out before the
    // panel is returned.
    panel.add(ganttView, BorderLayout.CENTER);
    panel.validate();
    return panel;
  }

  @Override
  public void layoutPanel() {
  }

  @Override
  public JPanel getPanel() {
    return panel;
  }

  @Override
  public void refresh4() {
    // After this, getPanel returns null until createPanel builds a new panel.
    panel = null;
  }

  @Override
  public FormatInfo getFormat() {
    return null;
  }

  @Override
  public double getScale() {
    return layoutConstraint.x + layoutConstraint.y * 100000.0 + 5 * 100000.0 * 100000.0;
  }


  // Labels
  @Override
  public void getLocalizableItems(Object instance, long eb_id, String eb_path, List<LocalizableItem> out) {
  }

  /**
   * For page setup reports just add 2 items to the collection: a wrapper that will wrap the Grid and the GanttView
   *
   * @param v_pageVector the page items to add to
   * @param psp the page setup, may be null
   */
  @Override
  public void applyPageSetup(Collection v_pageVector, PageSetupPreference psp) {
    // this is just a wrapper to make pager to use another MasterReport's renderer   ( that's the grid)
    v_pageVector.add(new MyGridWrapper());
    // The grid wrapper goes in before the gantt wrapper, so the pager meets the grid first.
    v_pageVector.add(new MyGanttWrapper());

    // add the legend
    if (psp != null && psp.scale == 1) {
      // The legend is added only when a page setup is given and its scale equals 1. It uses the
      // view's currently selected preference.
      v_pageVector.add(new GanttLegend((TaskGanttView.ViewPreference) ganttView.getPreferenceList().getSelected(), Rights.reportsLabel));
    }
  }

  class MyGridWrapper extends Grid.GridPPIWrapper implements PrintPageIterator.ConstraintsProvider {
    public MyGridWrapper() {
      // Reuses the grid's own page iterator and adds the report's constraint and a scale limit.
      super(ganttView.getGrid());
    }

    @Override
    public Rectangle getConstraints() {
      return layoutConstraint;
    }

    @Override
    public double scale(double gridTotalWidth, double gridTotalHeight, PageSetupPreference psp) {
      // size has been set in the MyGanttWrapper object
      if (size != null && size.height > 0 && size.width > 0) {
        // Fits the grid into the printed size without ever enlarging. For example, totals of
        // 500x300 against a size of 1000x600 give 0.5 on both axes, so 0.5. A size of 400x200
        // gives 1.25 and 1.5, capped to 1. A null or empty size also gives 1.
        double scaleY = gridTotalHeight / (size.getHeight());
        double scaleX = gridTotalWidth / (size.getWidth());
        double minScale = Math.min(scaleX, scaleY);
        double scale = Math.min(1, minScale);
        return scale;
      }
      return 1;
    }
  }

  class MyGanttWrapper implements PrintPageIterator, PagePrinter.PrintFDPProvider, PrintPageIterator.ConstraintsProvider {
    public PrintPageIterator delegate;

    public MyGanttWrapper() {
      // Each print call is forwarded to the chart's view pane. getFieldData needs that pane to
      // also be a PrintFDPProvider.
      delegate = ganttView.getGantt().getViewPane();
    }

    @Override
    public Rectangle getConstraints() {
      // A null constraint leaves the placement on the page to the gantt view.
      return null;// let the gantt view decide what portion goes on this report
    }

    @Override
    public double scale(double gridTotalWidth, double gridTotalHeight, PageSetupPreference psp) {
      // size has been set in setupPage
      if (size != null && size.height > 0 && size.width > 0) {
        double scaleY = gridTotalHeight / (size.getHeight());
        double scaleX = gridTotalWidth / (size.getWidth());
        double minScale = Math.min(scaleX, scaleY);
        double scale = Math.min(1, minScale);
        return scale;
      }
      return 1;
    }

    @Override
    public FieldDataProvider getFieldData(int index) {
      return ((PagePrinter.PrintFDPProvider) delegate).getFieldData(index);
    }

    @Override
    public void beginPrint(PageSetupPreference psp) {
      delegate.beginPrint(psp);
    }

    @Override
    public void endPrint(PageSetupPreference psp) {
      delegate.endPrint(psp);
    }

    @Override
    public boolean fitsOnPage(PageSetupPreference psp, Dimension size, boolean horiz) {
      return delegate.fitsOnPage(psp, size, horiz);
    }

    @Override
    public boolean fitsOnPageScaled(PageSetupPreference psp, Dimension size, boolean horiz) {
      return delegate.fitsOnPageScaled(psp, size, horiz);
    }

    @Override
    public Dimension computePageSize(PageSetupPreference psp, Dimension maxSize, boolean horiz, boolean vert) {
      return delegate.computePageSize(psp, maxSize, horiz, vert);
    }

    @Override
    public void paintPage(Graphics g, Dimension scaledSize) {
      delegate.paintPage(g, scaledSize);
    }

    @Override
    public void writeHtmlPage(HTMLOutputObject o, Dimension scaledSize) {
      delegate.writeHtmlPage(o, scaledSize);
    }

    @Override
    public boolean hasMorePages() {
      return delegate.hasMorePages();
    }

    @Override
    public boolean isDone() {
      return delegate.isDone();
    }

    @Override
    public void setupPage(PageSetupPreference psp) {
      delegate.setupPage(psp);
      // The size is the grid's preferred size, widened by the chart's extra width. The grid
      // wrapper reads the same value, so its scale is 1 until this has run.
      size = ganttView.getGrid().getPreferredGridSize();
      // include the extra width of the gantt chart
      size.width += ganttView.getGantt().getExtraWidth();
    }

    @Override
    public void finishPrinting() {
      delegate.finishPrinting();
    }
  }

  ////////////////////////////
  // Undo/Redo
  ////////////////////////////
  public void recordEdit() {
    // An undo entry is recorded only inside an active undo sequence; otherwise the call does
    // nothing.
    if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
      ExtUndoManager.getActiveManager().addUndo(new UndoReportGanttEdit("ReportGantt edit"));
    }
  }

  class UndoReportGanttEdit extends ExtUndo {
    public String name;
    public BasicBlock basicBlock;
    public PrimitiveBlock primitiveBlock;
    public TaskGanttView.ViewPreference viewPreference;

    public UndoReportGanttEdit(String description) {
      super(description);
      this.name = preferenceName;
      this.basicBlock = ReportGantt.this.basicBlock;
      this.primitiveBlock = ReportGantt.this.primitiveBlock;
      // The blocks are kept by reference, while the view preference is cloned, so its later
      // in-place edits do not reach the saved copy.
      this.viewPreference = (TaskGanttView.ViewPreference) ReportGantt.this.viewPreference.clone();
    }

    @Override
    public void undo() {
      super.undo();

      // Undo and redo run the same swaps. Each call exchanges the saved state with the live state,
      // so alternating calls go back and forth between them.
      String tmp = preferenceName;
      preferenceName = name;
      name = tmp;

      BasicBlock tmp2 = ReportGantt.this.basicBlock;
      ReportGantt.this.basicBlock = basicBlock;
      basicBlock = tmp2;

      PrimitiveBlock tmp3 = ReportGantt.this.primitiveBlock;
      ReportGantt.this.primitiveBlock = primitiveBlock;
      primitiveBlock = tmp3;

      TaskGanttView.ViewPreference tmp4 = ReportGantt.this.viewPreference;
      ReportGantt.this.viewPreference = viewPreference;
      viewPreference = tmp4;
    }

    @Override
    public void redo() {
      super.redo();

      String tmp = preferenceName;
      preferenceName = name;
      name = tmp;

      BasicBlock tmp2 = ReportGantt.this.basicBlock;
      ReportGantt.this.basicBlock = basicBlock;
      basicBlock = tmp2;

      PrimitiveBlock tmp3 = ReportGantt.this.primitiveBlock;
      ReportGantt.this.primitiveBlock = primitiveBlock;
      primitiveBlock = tmp3;

      TaskGanttView.ViewPreference tmp4 = ReportGantt.this.viewPreference;
      ReportGantt.this.viewPreference = viewPreference;
      viewPreference = tmp4;
    }
  }

  /** The report's gantt chooses its preference from the report's own list (not the sandbox's). */
  static class ListPreferenceManager implements ActivePreferenceManager {
    /**
     * Every method passes straight through to this list, the same one that createPanel fills and
     * activates.
     */
    private final TaskGanttView.ViewPreferenceList list;

    ListPreferenceManager(TaskGanttView.ViewPreferenceList list) {
      this.list = list;
    }

    public PreferenceItem getActiveItem() {
      return list.getActiveItem();
    }

    public void setActiveItem(PreferenceItem item) {
      list.setActiveItem(item);
    }

    public PreferenceItem addItem(PreferenceItem item, boolean makeCurrent) {
      return list.addItem(item, makeCurrent);
    }

    public void save() {
      list.save();
    }

    public void reload() {
      list.reload();
    }

    public ActiveItemPreferenceList getList() {
      return list;
    }
  }
}
