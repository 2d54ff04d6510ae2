/*
 * Holds one table report: a master Block of lines plus name, order, zoom, outline level, format,
 * frozen panes, cache size and optional per-field data providers, and shows it as a ReportGrid
 * when a panel is requested. The ReportGenerator calls drive it. createPanel or buildPanel make a
 * grid active, and layoutPanel applies the format and reloads it. refresh4 drops the grid again,
 * and printing goes through the MyPPIWrapper that applyPageSetup adds. Column widths come from the
 * block through rebuildSizes and are stored divided by dpi. The report is saved in a versioned
 * Externalizable format, and an edit can be undone by swapping in a snapshot taken by recordUndo.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.workflow.ParamDlg;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class Report implements Externalizable, MasterReport.ReportGenerator, StyleSheet.StyleSheetProvider, FormsHolder {
   public static final ResourceBundle strings = ExtResourceBundle.forBaseName("reports.Report");
   private transient ReportGrid grid; // Null means not active
   private transient Sandbox sandbox = null;   // The current Sandbox, used to read values
   /**
    * Set from the block's highest line value or from what fillGrid returns, and reset to 0 when
    * read from a stream.
    */
   private int depth = 0;
   /**
    * Column widths divided by dpi, with index 0 reserved for the outline column; while this is
    * null, getColumnCount reports 0.
    */
   public transient Vector<Double> columnSizes = null;
   public transient Grid.MultiColMap columnMap = new Grid.MultiColMap();
   /**
    * Position set through setPosition; it stays -1 until then and is not saved.
    */
   private transient int index = -1;
   private Block block;   // The master block
   public String name = strings.getString("Default_Name");
   public int zoom = 0;
   public int level = 0;
   public BlockFormatInfo formatInfo;
   public int order = 0;
   public LinkedNodeList<SpecificFDPProvider> specificProviders = null;
   public ReportLayout.ReportLayoutConstraint layout;
   /**
    * Pixels per unit of columnSizes; the print wrapper sets it back to 72.
    */
   public int dpi = 72;
   /** Rows and columns kept in place while the table scrolls. */
   public int frozenRows = 0;
   public int frozenColumns = 0;
   /** Rows whose values the grid keeps in memory (0: no cache). */
   public int cacheSize = 0;
   /** Information kept about the report's data fields, by field; a copied report gets its own copy. */
   public transient HashMap<Object, Object> dataFieldInfo = new HashMap<Object, Object>();

   /** Whether the column is one of the frozen columns. */
   public boolean isFixedColumn(int col) {
      // Columns count from 0, so with frozenColumns at 2 only columns 0 and 1 are fixed.
      return col < frozenColumns;
   }

   /** The number of grid columns: the outline column plus those fillGrid laid out (see rebuildSizes). */
   public int getColumnCount() {
      return columnSizes != null ? depth : 0;
   }

   public boolean hasColumnSize(int col) {
      // False for indexes outside the vector and for slots that fillGrid left null.
      return columnSizes != null && col >= 0 && col < columnSizes.size() && columnSizes.elementAt(col) != null;
   }

   public int getSizeInPixels(int col) {
      // Converts the stored width back to pixels, truncating; for example 0.5 at 72 dpi gives 36.
      return hasColumnSize(col) ? (int) (columnSizes.elementAt(col) * dpi) : -1;
   }

   public Report() {
   }

   public Report(String name, Block block) {
      this.name = name;
      // The depth starts as the block's highest line value, truncated to an int.
      depth = (int) block.getMaxLineValue();
      layout = new ReportLayout.ReportLayoutConstraint(100, 100);
      this.block = block;
      // The block must already be set, because setFormatInfo also writes the format into the
      // block.
      setFormatInfo(new BlockFormatInfo());
   }

   public Report(Sandbox sb) {
      sandbox = sb;
      // Starts from the block that DefaultReports.noneReport builds for the sandbox, with a fresh
      // format.
      block = DefaultReports.noneReport(sb);
      setFormatInfo(new BlockFormatInfo());
   }

   public Report(Report report, TimeZone tz, Slot slot, boolean sorted, TimeScale scale, WorkSchedule workSchedule) {
      super();
      // Builds a new block from the source block for the given time zone, sorting, slot, time
      // scale and work schedule. copyFrom then takes the source's other settings, and rebuildSizes
      // lays out the columns of the new block.
      block = new Block(report.sandbox, tz, report.block, sorted, slot, scale, workSchedule, null);
      copyFrom(report);
      rebuildSizes();
      // The new block gets the same owning report as the source block.
      block.report = report.block.report;
   }

   public void rebuildSizes() {  // Recompute the column sizes from the block
      // Slot 0 is reserved for the outline column before fillGrid adds the block's widths and
      // returns the depth.
      columnSizes=new Vector<Double>();
      columnSizes.add(null);
      columnMap.clear();
      depth=block.fillGrid(columnSizes, columnMap, 0);
      // If fillGrid filled slot 0, the outline column gets the plus icon's width plus 2 pixels,
      // otherwise 5 pixels, divided by dpi; a 9-pixel icon at 72 dpi gives 11/72.
      if (columnSizes.get(0)!=null) columnSizes.set(0,new Double((plusIcon.getIconWidth()+2.0)/dpi));
      else columnSizes.set(0,new Double(5.0/dpi));
   }

   public Report(Block block) {
      this("", block);
   }

   public Report(Report rpt) { // Used for copying a report: blocks are not shared
      // Unlike copyFrom, this copy gets its own block, layout, format and provider list objects.
      // Its name is built from the ReportCopyName pattern around the source name.
      block = new Block(rpt.block);
      name = MessageFormat.format(strings.getString("ReportCopyName"), rpt.name);
      depth = rpt.depth;
      order = rpt.order;
      layout = (ReportLayout.ReportLayoutConstraint) rpt.layout.clone();
      setFormatInfo(new BlockFormatInfo(rpt.formatInfo));
      zoom = rpt.zoom;
      level = rpt.level;
      if (rpt.specificProviders != null) specificProviders = (LinkedNodeList) rpt.specificProviders.clone();
      frozenRows = rpt.frozenRows;
      frozenColumns = rpt.frozenColumns;
      cacheSize = rpt.cacheSize;
      if (rpt.dataFieldInfo != null) dataFieldInfo = new HashMap<Object, Object>(rpt.dataFieldInfo);
   }

   /**
    * Shares the source's layout, format, provider list and sandbox objects, so later changes to
    * them show in both reports; the block and column sizes are left as they are.
    */
   public void copyFrom(Report rpt) {
      name = rpt.name;
      depth = rpt.depth;
      order = rpt.order;
      layout = rpt.layout; // Not cloned
      setFormatInfo(rpt.formatInfo);
      zoom = rpt.zoom;
      level = rpt.level;
      specificProviders = rpt.specificProviders;
      sandbox = rpt.sandbox;
      frozenRows = rpt.frozenRows;
      frozenColumns = rpt.frozenColumns;
      cacheSize = rpt.cacheSize;
   }

   public void setFormatInfo(BlockFormatInfo fi) {
      formatInfo = fi;
      // Every format change should go through here so the block's inherited format stays the same
      // object as formatInfo; block must not be null.
      block.inheritedFormat = fi;
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // Picks the stream version: 5 when frozen panes or a cache size are set, else 4 when there
      // is at least one provider, else 2. Versions 4 and 5 write the provider list first, and in
      // version 5 it may be null.
      if (frozenRows != 0 || frozenColumns != 0 || cacheSize != 0) {
         out.writeInt(5);
         out.writeObject(specificProviders);
      } else if (specificProviders != null && specificProviders.size() > 0) {
         out.writeInt(4);
         out.writeObject(specificProviders);
      } else out.writeInt(2); // Version
      out.writeObject(name);
      // Order is written negated, and readExternal negates it back.
      out.writeInt(-order);
      out.writeObject(block);
      out.writeObject(layout);
      out.writeInt(zoom);
      out.writeInt(level);
      out.writeObject(formatInfo);
      // Same test as the version choice, so these three ints are present exactly when version 5
      // was written.
      if (frozenRows != 0 || frozenColumns != 0 || cacheSize != 0) {
         out.writeInt(frozenRows);
         out.writeInt(frozenColumns);
         out.writeInt(cacheSize);
      }
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // Versions: 0 has no zoom, level or format. 1 has zoom and level and one unused object. 2
      // adds the format. 3 stores the providers at the end. 4 stores them first. 5 adds the frozen
      // rows and columns and the cache size at the end.
      int version = in.readInt();
      // Versions 4 and 5 carry the provider list before everything else, and undo is switched on
      // for a list read here.
      if (version > 3) {
         specificProviders = (LinkedNodeList<SpecificFDPProvider>) in.readObject();
         if (specificProviders!=null) specificProviders.setUndoEnabled(true);
      }
      name = (String) in.readObject();
      // Reverses the negation from writeExternal and clamps negative results to 0: a stored -3
      // gives 3, while a stored 4 gives 0.
      order = -in.readInt();
      depth = 0;
      if (order < 0) order = 0;
      // The block is read before any setFormatInfo call, which needs it.
      block = (Block) in.readObject();
      Object obj = in.readObject();
      // An older stream may hold a bare Rectangle, which is wrapped in a constraint with both
      // flags false.
      if (!(obj instanceof ReportLayout.ReportLayoutConstraint)) layout =
         new ReportLayout.ReportLayoutConstraint((Rectangle) obj, false, false);
      else layout = (ReportLayout.ReportLayoutConstraint) obj;
      // Version 0 stops here, so zoom and level keep their defaults and formatInfo stays null.
      if (version > 0) {
         zoom = in.readInt();
         level = in.readInt();
         if (version > 1) {
            setFormatInfo((BlockFormatInfo) in.readObject());
            if (version == 3) {
               specificProviders = (LinkedNodeList<SpecificFDPProvider>) in.readObject();
               if (specificProviders!=null) specificProviders.setUndoEnabled(true);
            }
            if (version > 4) {
               frozenRows = in.readInt();
               frozenColumns = in.readInt();
               cacheSize = in.readInt();
            }
         } else{
            in.readObject(); // skipped
            // Version 1 has no stored format, so a fresh one is installed.
            setFormatInfo(new BlockFormatInfo());
         }
      }
   }

   @Override
   public void setIndex(int i) {
      // Only renames the active grid; unlike setPosition, this does not store the index.
      if (grid != null) grid.setGridId("gridReport" + Integer.toString(i));
   }

   @Override
   public int getPosition() {
      return index;
   }

   @Override
   public void setPosition(int i) {
      index = i;
   }

   @Override
   public ReportLayout.ReportLayoutConstraint getLayoutConstraint() {
      return layout;
   }

   @Override
   public String getTitleText() {
      return strings.getString("Report_Text");
   }

   @Override
   public Color getBackground2() {
      // Falls back to white here, and to black in getForeground, when there is no format.
      return formatInfo != null ? formatInfo.background : Color.WHITE;
   }

   @Override
   public Color getForeground() {
      return formatInfo != null ? formatInfo.foreground : Color.BLACK;
   }

   @Override
   public void setOwner(MasterReport report) {
      block.report = report;
   }

   @Override
   public JPanel createPanel(FieldIteratorProvider provider) {
      // Keeps the provider's sandbox for later updates and makes the report active with a new grid
      // bound to it.
      sandbox = provider.getSandbox();
      grid = new ReportGrid(provider);
      grid.setReport(this);
      return grid;
   }

   @Override
   public void layoutPanel() {
      if (grid != null) {
         // All changes sit between beginUpdate and endUpdate, and the finally block makes
         // endUpdate run even if a step throws.
         grid.beginUpdate();
         try {
            if (formatInfo != null) {
               // Each format aspect is applied only when the format marks it as set, and a font is
               // applied only if one is present.
               if (((FormatInfo) formatInfo).applyBorders) grid.setBorder(new ReportComponentBorder(formatInfo));
               if (formatInfo.colorsSet) {
                  grid.setBackground(getBackground2());
                  grid.setForeground(getForeground());
               }
               if (formatInfo.fontSet && formatInfo.font != null) grid.setFont(formatInfo.font);
            }
            grid.layoutColumns(grid.getReport().columnMap);
            // The grid's outline level is one more than the report's level.
            grid.setOutlineLevel(level + 1);
            grid.setFrozenRows(frozenRows);
            grid.refreshData();
         } finally {
            grid.endUpdate(this);
         }
      }
   }

   @Override
   public void collectReports(FieldIteratorProvider provider, List list) {
      // Builds a fully expanded model and walks every row. The field-updater commands on each
      // row's cells are evaluated into a per-row snapshot provider, which is stored on the row
      // before the model state is saved into list.
      ReportGrid.ReportFieldDataModel model = new ReportGrid.ReportFieldDataModel(provider);
      model.setReport(this);
      model.setExpandAll(true);
      FieldUpdater updater = new FieldUpdater();
      for (int r = 0; r < model.getNumRows(); r++) {
         int cnt = 0;
         ReportGrid.ReportRowData rowData = model.getHelperAt(r).getCurrentRow();
         FieldUpdater.SnapshotFDP provider1 = null;
         // c moves one cell at a time while cnt adds each cell's span, so a row ends once the
         // spans cover all columns; with 3 columns and a first cell spanning 2, only cells 0 and 1
         // are visited.
         for (int c = 0; cnt < model.getNumColumns(); c++) {
            Cell cell = model.getCell(r, c);
            boolean done = cell == null || cell.getCommandList() == null || cell.getCommandList().isEmpty();
            if (!done) {
               for (WFActionCmdInfo ci : cell.getCommandList()) {
                  if (ci != null) {
                     WFActionCmdInfo.CommandInfoProvider cip = ci.getCommandProvider();
                     if (cip instanceof WFActionCmdInfo.MyFieldUpdaterItem) {
                        // Created lazily, so a row where no updater command is found keeps a null
                        // provider.
                        if (provider1 == null) provider1 = new FieldUpdater.SnapshotFDP();
                        Slot s = model.getSlot(r, c);
                        FieldDataProvider creator = model.getProvider(r);
                        FieldUpdater.SimpleContext simple =
                           new FieldUpdater.SimpleContext(creator, provider1, s) {
                              @Override
                              public boolean isValid(FieldSandbox sandbox, FieldUpdater item, Slot slot) {
                                 // Accepts an updater only when its source reads from the
                                 // context's source provider and its target is a snapshot field.
                                 return item.sourceField.getProviderId() == sourceProvider.getFieldDataProviderId()
                                    && item.targetField instanceof FieldUpdater.SnapshotField;
                              }
                           };
                        for (FieldUpdater update1 : ((WFActionCmdInfo.MyFieldUpdaterItem) cip).getUpdaters()) {
                           // Only updaters whose target has provider id 0 are run. The one shared
                           // updater is refilled each time, and its target is redirected to a
                           // snapshot for column c, so results land in provider1.
                           if (update1.targetField.getProviderId() == 0) {
                              updater.sourceField = update1.sourceField;
                              updater.operator = update1.operator;
                              updater.targetField = new FieldUpdater.SnapshotField(c, update1.targetField);
                              // Uses the report's sandbox field, not the provider's sandbox.
                              updater.update(sandbox, simple, s);
                           }
                        }
                     } else if (cip instanceof ParamDlg.SetComponentItem) {
                        // A set-component command ends the scan of this cell's commands.
                        break;
                     }
                  }
               }
            }
            // Each visited cell's value is read, whether or not it had commands.
            model.getCellValue(r, c);
            cnt += model.computeSpan(r, c, -1);
         }
         rowData.provider = provider1;
      }
      model.saveStateTo(list);
   }

   @Override
   public JPanel buildPanel(FieldIteratorProvider provider, List list) {
      sandbox = provider.getSandbox();
      // Makes the report active with a grid built from the given list and this report.
      grid = new ReportGrid(provider, list, this);
      return grid;
   }

   @Override
   public JPanel getPanel() {
      return grid;
   }

   @Override
   public FormatInfo getFormat() {
      return formatInfo;
   }

   @Override
   public double getScale() {
      // Packs layout y and x into one number, (500000 + y) * 100000 + x; with y 2 and x 3 this
      // gives 50000200003. For values from 0 to 99999, a larger y always gives a larger result,
      // and x only breaks ties.
      return (5.0 * 100000.0 + layout.y) * 100000.0 + layout.x;
   }

   @Override
   public void applyPageSetup(Collection out, PageSetupPreference header) {
      out.add(new MyPPIWrapper());
   }

   @Override
   public void propagate(Sandbox sandbox, MasterReport masterReport) {
      block.setReport(masterReport);
   }

   @Override
   public void collectItems(Sandbox sandbox, Collection out) {
      block.collectItems(sandbox, out);
   }

   private void refreshGrid() {
      // Does nothing while inactive; otherwise it binds the cleared model to this report again,
      // reapplies the layout and reloads the data.
      if (grid != null) {
         grid.clearModel();
         grid.setReport(this);
         layoutPanel();
         grid.refreshData();
      }
   }

   class MyPPIWrapper extends Grid.GridPPIWrapper implements PrintPageIterator.ConstraintsProvider,
      PagePrinter.Accessor {
      public MyPPIWrapper() {
         // Wraps the grid that is active when it is created, and each method below looks the grid
         // up again through getGrid.
         super(Report.getGrid(Report.this));
      }

      @Override
      public void setupPage(PageSetupPreference info) {
         // dpi is set to 72 both before and after printing, so column pixel widths are computed at
         // 72.
         Report.getGrid(Report.this).getReport().dpi = 72;
         Report.getGrid(Report.this).getPrintWrapper().setupPage(info);
      }

      @Override
      public void finishPrinting() {
         Report.getGrid(Report.this).getReport().dpi = 72;
         Report.getGrid(Report.this).getPrintWrapper().finishPrinting();
      }

      @Override
      public Rectangle getConstraints() {
         return layout;
      }

      @Override
      public double scale(double dx, double dy, PageSetupPreference info) {
         Dimension d = Report.getGrid(Report.this).getPrintSize();
         // Returns the fit factor for a print area of dx by dy, capped at 1 so the report is never
         // enlarged. For example, a print size of 1000x400 on a 500x800 area gives min(0.5, 2) =
         // 0.5; without a positive print size it returns 1.
         if (d != null && d.height > 0 && d.width > 0) {
            double sy = dy / d.getHeight();
            double sx = dx / d.getWidth();
            return Math.min(1.0, Math.min(sx, sy));
         }
         return 1.0;
      }

      @Override
      public void accept(PagePrinter p) {
         Report.getGrid(Report.this).getPrintWrapper().accept(p);
      }
   }

   @Override
   public void updateField(FieldSandbox sb, FieldDataProvider provider, EditableFieldModel m) {
      refreshGrid();
   }

   @Override
   public void setEditable4(boolean b) {
      if (grid != null) grid.setAllRowsHidden(b);
   }

   @Override
   public boolean isCompatible(Sandbox sandbox, ReportComponent narrow) {
      // The dialog is built between incrementGuard and decrementGuard and then shown modally, so
      // this call blocks until the dialog closes and returns its changed flag.
      ExtUndoManager.incrementGuard();
      ReportEditTableDlg dlg = new ReportEditTableDlg(Client.getMainFrame(), sandbox, this, narrow);
      dlg.setModal(true);
      ExtUndoManager.decrementGuard();
      dlg.show();
      return dlg.changed;
   }

   @Override
   public MasterReport.ReportGenerator copy() {
      return new Report(this);
   }

   @Override
   public String toString() {
      return name;
   }

   @Override
   public boolean usesField(Field field) {
      return (formatInfo != null && formatInfo.usesField(field)) || block.isExcluded(field);
   }

   @Override
   public void collectFields(Sandbox sandbox, int yaxis, Set out) {
      block.collectFields(sandbox, yaxis, out);
      if (formatInfo != null) formatInfo.collectFields(yaxis, out);
   }

   @Override
   public void collectIds(Set out) {
      block.collectIds(out);
      if (formatInfo != null) formatInfo.collectIds(out);
   }

   @Override
   public void applyIterator(FieldIteratorProvider iterator) {
      block.applyIterator(iterator);
   }

   @Override
   public void collectProjects(FieldIteratorProvider provider, Collection col) {
      block.collectProjects(provider, col);
   }

   @Override
   public BasicStyle getBaseStyle() {
      return formatInfo != null
         ? formatInfo.getStyleSheet()
         : null;
   }

   @Override
   public void collectStyleSheets(Sandbox sandbox, Map<Long, StyleSheet> map) {
      if (formatInfo != null) formatInfo.collectStyleSheets(map);
      block.collectStyleSheets(sandbox, map);
   }

   @Override
   public void applyMap(Sandbox sandbox, Map map) {
      if (formatInfo != null) formatInfo.mapItems(sandbox, map);
      block.applyMap(sandbox, map);
   }

   @Override
   public void remapForms(Sandbox sandbox, Map idToGridMapping) {
      block.resolveReferences(sandbox, idToGridMapping);
   }

   @Override
   public void loadContext(Sandbox item, MasterReport.ContextProvider contextProvider) {
      sandbox = item;
      block.loadContext(sandbox, contextProvider);
      if (formatInfo != null) formatInfo.loadContext(sandbox, contextProvider);
      if (specificProviders != null) {
         for (SpecificFDPProvider p : specificProviders) {
            // A failing filter is recorded on the context provider as an error naming the field's
            // view and the filter text, and loading goes on.
            if (!p.checkFilter(sandbox)) contextProvider.recordError(MessageFormat.format(
                  strings.getString("BadSpecificDataFilter"), new String[] {
                     getGlobalLabel(p.fieldIndex),
                     p.filter.getDisplayText((FieldSandbox) sandbox)}), (ExpressionField) null, (Exception) null);
         }
      }
   }

   @Override
   public boolean referencesItem(Object item) {
      if (specificProviders != null) {
         for (SpecificFDPProvider p : specificProviders) {
            // Providers are checked first, then the block, then the format.
            if (p.referencesItem(item)) return true;
         }
      }
      return block.referencesItem(item) || formatInfo != null && formatInfo.referencesItem(item);
   }

   @Override
   public boolean isEditable() {
      return true;
   }

   @Override
   public void refresh4() {
      if (grid != null) grid.reset();
      grid = null;
   }

   public int getDepth() {
      return depth;
   }

   public Block getBlock() {
      return block;
   }

   public void setBlock(Block val) {
      block = val;
   }

   public static String getGlobalLabel(int value) {
      // 99 is treated as 0 before the view name is looked up.
      if (value == 99) value = 0;
      return Global.getViewName(null, value);
   }

   public static String getLoopLabel(int id, int rowId) {
      if (rowId == 99 && id == -1) rowId = 0;
      // Ids above 34 are looked up among FieldListProvider.loopOns by loop type; with no match, or
      // for smaller ids, the global label of rowId is used.
      if (id > 34) {
         for (int i = 0; i < FieldListProvider.loopOns.length; i++) {
            FieldListProvider.LoopOn f = FieldListProvider.loopOns[i];
            if (f.loopType == id) return f.toString();
         }
      }
      return getGlobalLabel(rowId);
   }

   public static Slot computeSlot(PlainDate date, PlainDate date2, TimeScale timeScale, WorkSchedule workSchedule) {
      // Both dates are changed in place: date2 is moved on by timeScale.ceil, and date ends at the
      // last boundary reached.
      long startDate = date.getMillis();
      long endDate = date2.getMillis();
      long prevDate;
      // For an empty range, date2 is stepped until hasWorkBefore reports work between the previous
      // and the new end.
      if (startDate == endDate) {
         timeScale.ceil(date2);
         endDate = date2.getTimeInMillis();
         prevDate = startDate;
         while (!workSchedule.hasWorkBefore(prevDate, endDate)) {
            prevDate = endDate;
            timeScale.ceil(date2);
            endDate = date2.getMillis();
         }
      }
      // Keeps stepping, moving date to each end, until a step again has work. The slot runs from
      // the original start to the boundary where that step begins, so steps without work are
      // absorbed into it.
      do {
         date.setTimeInMillis(endDate);
         prevDate = endDate;
         timeScale.ceil(date2);
         endDate = date2.getMillis();
      } while (!workSchedule.hasWorkBefore(prevDate, endDate));
      return new Slot(startDate, prevDate);
   }

   /**
    * Snapshot of order, zoom, level, name, block, format and providers, taken when it is created.
    * Undo and redo both swap it with the live state, so each call flips between the two states.
    * Layout, frozen panes and cache size are not part of it.
    */
   class UndoReportEdit extends ExtUndo {
      public int savedOrder, savedZoom, savedLevel;
      public String savedName;
      public Block savedBlock;
      public BlockFormatInfo savedFormatInfo;
      public LinkedNodeList savedProviders;

      public UndoReportEdit(String s) {
         super(s);
         savedOrder = order;
         savedZoom = zoom;
         savedLevel = level;
         savedName = name;
         savedBlock = getBlockOf(Report.this);
         savedFormatInfo = formatInfo;
         savedProviders = specificProviders;
      }

      private void swapState() {
         int i = order;
         order = savedOrder;
         savedOrder = i;
         i = zoom;
         zoom = savedZoom;
         savedZoom = i;
         i = level;
         level = savedLevel;
         savedLevel = i;
         String s = name;
         name = savedName;
         savedName = s;
         Block b = getBlockOf(Report.this);
         setBlockOf(Report.this, savedBlock);
         savedBlock = b;
         BlockFormatInfo fi = formatInfo;
         // Set through setFormatInfo so the block's inherited format follows the restored format.
         setFormatInfo(savedFormatInfo);
         savedFormatInfo = fi;
         LinkedNodeList nl = specificProviders;
         specificProviders = savedProviders;
         savedProviders = nl;
      }

      @Override
      public void undo() {
         super.undo();
         swapState();
      }

      @Override
      public void redo() {
         super.redo();
         swapState();
      }
   }

   public static final long serialVersionUID = -1958209432381259294L;

   public void recordUndo() {
      // Records only inside an active undo sequence, and it captures the current state, so it has
      // to be called before the edit.
      if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
         ExtUndoManager.getActiveManager().addUndo(new UndoReportEdit("Report edit"));
      }
   }

   interface TextBlockElement {
      String getText();

      void setText(String val);

      FormatInfo getFormat();

      void setFormat(FormatInfo info, boolean size, boolean style, boolean align, boolean color, boolean bg);

      int getIndent();
   }
   @Override
   public void getLocalizableItems(Object me, long xkind, String title, List<LocalizableItem> out) {
      block.getLocalizableItems(me, xkind, title, out);
   }
   /**
    * Also used by rebuildSizes to size the outline column.
    */
   public static final ImageIcon plusIcon = ImageUtil.loadIcon("plussign.gif");
   public static final ImageIcon minusIcon = ImageUtil.loadIcon("minussign.gif");

   public static ReportGrid getGrid(Report report) {
      return report.grid;
   }

   public static Block getBlockOf(Report report) {
      return report.block;
   }

   /** The report's top block (the one holding all its lines). */
   public Block getRootBlock() {
      return block;
   }

   public static Block setBlockOf(Report report, Block block) {
      report.block = block;
      return block;
   }
}
