package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModelAdapter;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowModelAdapter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.Help;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Month view of a calendar: a month-year selector above a grid of the days of the month.
 */
public class CalendarPanel extends JPanel implements CalendarPanelListener {
   /**
    * firstDayOfWeek and monthOffset use Calendar's 1-based day numbers (1 is Sunday); cell-to-day
    * mapping depends on both.
    */
   public static final long serialVersionUID = 414101055595830576L;
   private static Log log = Log.getLoggerFor(CalendarPanel.class);

   public TimeZone timeZone;

   /** First day of week indicator. */
   private int firstDayOfWeek;

   public boolean showWeekNumbers;

   public MonthYearPanel monthYearPanel;

   /** Grid representing the month view. */
   private WorkScheduleGrid grid;

   /** Data model for the grid. */
   private WorkScheduleDataGridModel dataModel;

   /** WorkSchedule representing the timetable for the panel. */
   public WorkSchedule workSchedule;

   /** Date of the selected month. */
   public PlainDate date;

   /** Day-of-week offset of first day of month in calendar */
   private int monthOffset;


   /** Base font of the day cells. */
   public Font baseFont = null;

   /**
    * Listeners to date changes.
    */
   public ArrayList listeners = new ArrayList();

   /**
    * Class constructor.
    */
   public CalendarPanel() {}

   /**
    * Class constructor.
    */
   public CalendarPanel(TimeZone tz, WorkSchedule timeTable, int firstDayOfWeek, boolean showWeekNumbers) {
      this.timeZone = tz;
      this.showWeekNumbers = showWeekNumbers;

      this.workSchedule = timeTable;

      this.firstDayOfWeek = firstDayOfWeek;


      // Create the data model
      dataModel = new WorkScheduleDataGridModel();

      // Create the grid
      grid = new WorkScheduleGrid(dataModel);
      grid.setRowModel(new WorkScheduleRowModel(grid));
      grid.setColumnModel(new WorkScheduleColumnModel(grid));
      grid.removeDefaultEditor(Object.class);
      grid.setDefaultRenderer(Object.class, new WorkScheduleRenderer());
      grid.setNumColumns(dataModel.getNumColumns());
      grid.setRowCount(dataModel.getNumRows());
      grid.setBorder(BorderFactory.createLoweredBevelBorder());

      // Create the Month-Year panel
      monthYearPanel = new MonthYearPanel();

      monthYearPanel.addPropertyChangeListener("MonthYearPanel.date", new PropertyChangeListener() {
         @Override
         public void propertyChange(PropertyChangeEvent evt) {
            notifyListeners();
         }
      });

      // Layout the panel
      layoutPanel();

      // register as my own listener
      addListener(this);

   }

   /**
    * Notify listeners that this object has changed.
    */
   public void notifyListeners() {
      // The panel registers itself in the constructor, so its own dateChanged runs together with
      // the external listeners, in registration order.
      for (CalendarPanelListener l : (ArrayList<CalendarPanelListener>) listeners) {
         l.dateChanged();
      }
   }

   /**
    * Add the specified CalendarPanelListener to the list of listeners.
    *
    * @param listener - the listener to add
    */
   public void addListener(CalendarPanelListener listener) {
      listeners.add(listener);
   }

   /**
    * Remove the specified CalendarPanelListener from the list of listeners.
    *
    * @param listener - the listener to remove
    */
   public void removeListener(CalendarPanelListener listener) {
      listeners.remove(listener);
   }

   @Override
   public void addNotify() {
      super.addNotify();
      // Preferred size is set here rather than in the constructor, since character-based sizing
      // needs the component to be displayable.
      grid.setPreferredSize(Util.getCharacterSize(24, 14));
   }

   /**
    * Layout all the elements on the panel.
    */
   public void layoutPanel() {
      this.setName("panelCalendar");
      this.setLayout(new ExtGridBagLayout());

      this.add(monthYearPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      this.add(grid, new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
   }

   /**
    * Sets the date of the panel.
    *
    * @param dt - the date to set
    * @param selectDate - whether date should be selected
    */
   public void setDate(PlainDate dt, boolean selectDate) {

      this.date = (PlainDate) dt.clone();
      this.date.truncateToMonth();

      // Dates before the epoch are replaced by the month of the epoch in this time zone.
      if (date.getMillis() < 0) {
         date = new PlainDate(timeZone, -timeZone.getRawOffset());
      }

      monthOffset = date.getDayOfWeek();

      grid.setSelection(-1, -1, -1, -1);

      // Update month-year display
      monthYearPanel.setDate(date);

      if (selectDate) {
         // The month count in offset is computed but not used for the selection below.
         PlainDate tdt = new PlainDate(timeZone, -timeZone.getRawOffset());
         int offset = 0;

         // Count the months from the epoch up to the displayed month
         while (tdt.getMonth() != date.getMonth() || tdt.getYear() != date.getYear()) {
            tdt.addMonths(1);
            offset++;
         }

         // Same start offset as in getDayForCell. Example: first day Sunday (1) and the month
         // starting on Wednesday (4) gives -3, so day 1 lands in cell 1 - (-3) = 4, row 0, column
         // 4.
         int offSet = firstDayOfWeek - monthOffset;
         if (offSet > 1) {
            offSet -= 7;
         }

         // Row is the cell index divided by 7 and column its remainder.
         int cellIndex = dt.getDayOfMonth() - offSet;
         int dayOfWeekIndex = cellIndex / 7;
         int dayIndex = cellIndex % 7;

         grid.selectCell(dayOfWeekIndex, dayIndex);
      }

   }

   /**
    * Returns the day corresponding cell being rendered.
    *
    * @param row - the row index being rendered
    * @param column - the column index being rendered
    */
   public int getDayForCell(int row, int column) {
      // Day number shown in cell (0,0); kept at 1 or less so day 1 always falls in the first row.
      int offSet = firstDayOfWeek - monthOffset;
      if (offSet > 1) {
         offSet -= 7;
      }

      int day = row * 7 + column + offSet;

      // Cells before day 1 or after the last day of the month return -1 and are drawn blank.
      if (day < 1 || day > date.getDaysInMonth()) {
         return -1;
      }

      return day;
   }

   /**
    * This method will return a value 0-6, with 0 being Sunday and 6 being Saturday, regardless
    * of what the first calendar day of the week is.
    *
    * @param column - the column being rendered
    */
   public int getWeekdayColumn(int column) {
      // Example: with Monday first (2), column 6 gives 8, which wraps to 1, so the result is 0
      // (Sunday).
      int answer = column + firstDayOfWeek;

      if (answer > 7) {
         answer -= 7; // wrap around past Saturday
      }
      return answer - 1;
   }

   /**
    * This method will return the first day of the week, as a zero-based index.
    */

   public int getFirstDayIndex() {
      return firstDayOfWeek - 1;
   }

   /**
    * Set the work schedule shown by the panel and repaint the grid.
    *
    * @param workSchedule - the work schedule to show
    */
   public void setWorkSchedule(WorkSchedule workSchedule) {
      this.workSchedule = workSchedule;
      grid.repaint();
   }

   /**
    * Get the date value from this panel. This date will always be the first day of the month.
    */
   public PlainDate getDate() {
      return date;
   }

   /**
    * Returns the grid associated to this panel.
    */
   public WorkScheduleGrid getGrid() {
      return grid;
   }


   /**
    * Data model for the grid.
    */
   class WorkScheduleDataGridModel implements GridDataModel {

      /** Short weekday names. */
      private String[] weekdayNames = new DateFormatSymbols().getShortWeekdays();

      /**
       * Class constructor.
       */
      public WorkScheduleDataGridModel() {
      }

      @Override
      public int getNumRows() {
         // Six rows of seven cells always hold a month, whatever its length and starting weekday.
         return 6;
      }

      @Override
      public int getNumColumns() {
         return 7;
      }

      @Override
      public Object getRowHeaderValue(int row) {
         if (showWeekNumbers) {
            // Adding the row to the first week number is cheap but wrong across a year boundary,
            // so from 53 on the week is recomputed on a date copy.
            int wk = date.get(Calendar.WEEK_OF_YEAR) + row;
            if (wk >= 53) {
               PlainDate d = (PlainDate) date.clone();
               d.add(Calendar.WEEK_OF_YEAR, row);
               wk = d.get(Calendar.WEEK_OF_YEAR);
            }
            return Integer.toString(wk);
         } else {
            return "";
         }
      }

      @Override
      public Object getColumnHeaderValue(int col) {
         // column is offset by first day of week
         return weekdayNames[getWeekdayColumn(col) + 1].substring(0, 1); // names are 1-based
      }

      @Override
      public HelpInfo getColumnHeaderHelpInfo(int col) {
         return Help.nullInfo;
      }

      @Override
      public Object getCellValue(int row, int col) {
         row = getDayForCell(row, col);
         return (row > 0) ? ("" + row) : "";
      }

      /**
       * This model is not editable.
       */
      @Override
      public boolean isCellEditable(int row, int col) {
         return false;
      }

      /**
       * This model is not editable.
       */
      @Override
      public boolean setCellValue(Object value, int row, int column) {
         return false;
      }

      /**
       * This table supports no dirty flags.
       */
      @Override
      public boolean clear(int row, int column) {
         return false;
      }
   }

   /**
    * Set the colors as per their availability of workhours.
    */
   class WorkScheduleRenderer extends GridCellLabelRenderer {

      public WorkScheduleRenderer() {
      }

      @Override
      public Component prepareRenderer(GridCellRendererInfo info, Object value) {

         // set the current date
         PlainDate currentDate = new PlainDate(timeZone, System.currentTimeMillis());

         // Today's date is drawn bold; baseFont records the first plain font so a cell reused for
         // another day returns to normal weight.
         JLabel label = (JLabel) super.prepareRenderer(info, value);

         if (info.isHighlighted()) {
            int select = getDayForCell(info.getRow(), info.getColumn());
            if (select > 0) {
               PlainDate selectDate = new PlainDate(date);
               selectDate.setDayOfMonth(select);

               if (selectDate.getYear() == currentDate.getYear() && selectDate.getMonth() == currentDate.getMonth() && selectDate.getDayOfMonth() == currentDate.getDayOfMonth()) {

                  if (baseFont == null) {
                     baseFont = label.getFont();
                  }
                  label.setFont(baseFont.deriveFont(Font.BOLD));
               }

               else {
                  if (baseFont == null) {
                     baseFont = label.getFont();
                  } else {
                     label.setFont(baseFont);
                  }
               }
            }

         }

         if (info.getRow() > -1 && info.getColumn() > -1 && !info.isHighlighted()) {

            Color foreground = Color.black;
            int day = getDayForCell(info.getRow(), info.getColumn());
            if (day > 0) {
               PlainDate cellDay = new PlainDate(date);
               cellDay.setDayOfMonth(day);

               if (cellDay.getYear() == currentDate.getYear() && cellDay.getMonth() == currentDate.getMonth() && cellDay.getDayOfMonth() == currentDate.getDayOfMonth()) {

                  if (baseFont == null) {
                     baseFont = label.getFont();
                  }
                  label.setFont(baseFont.deriveFont(Font.BOLD));
               }

               else {
                  if (baseFont == null) {
                     baseFont = label.getFont();
                  } else {
                     label.setFont(baseFont);
                  }
               }

               long millis = cellDay.getMillis();

               // A day with no work in the default schedule is dark, one with exception hours is
               // light gray, any other day white. The range is 24 hours from the cell's start in
               // milliseconds.
               if (workSchedule.workMillisBetweenDefault(millis, millis + 24 * 60 * 60 * 1000) == 0) {
                  label.setBackground(Color.darkGray);
                  foreground = Color.white;
               } else if (workSchedule.getExceptionMillis(millis, millis + 24 * 60 * 60 * 1000) > 0) {
                  label.setBackground(Color.lightGray);
               } else {
                  label.setBackground(Color.white);
               }
            } else {
               // Blank cells outside the month are shaded by the weekday's usual work hours, so
               // non-working columns look continuous.
               if (workSchedule.getDayWorkMillis(timeZone, getWeekdayColumn(info.getColumn())) == 0) {
                  label.setBackground(Color.darkGray);
                  foreground = Color.white;
               } else {
                  label.setBackground(Color.white);
               }
            }

            label.setForeground(foreground);
         }

         return label;
      }
   }

   /**
    * Custom Column Model.
    */
   class WorkScheduleColumnModel extends GridColumnModelAdapter {

      /** Associated grid. */
      private WorkScheduleGrid grid;

      /**
       * Class constructor.
       */
      public WorkScheduleColumnModel(WorkScheduleGrid grid) {
         this.grid = grid;
      }

      /** The seven weekday columns are always shown (the grid gives a hidden column no width). */
      @Override
      public boolean isColumnVisible(int column) {
         return column >= 0;
      }

      /**
       * Make columns not moveable.
       */
      @Override
      public void moveColumn(int from, int to) {
      }

      /**
       * Returns the width to use for the specified column. The list of columns in the grid always begins with the row header column, <code>-1</code>.
       *
       * @param column - the index of the column
       */
      @Override
      public int getColumnWidth(int column) {
         // Index -1 is the row header: 24 pixels wide with week numbers, otherwise hidden.
         if (column == -1) {
            return showWeekNumbers ? 24 : 0;
         }

         Insets insets = grid.getInsets();
         double avgWidth = (grid.getSize().width - getColumnWidth(-1) - insets.left - insets.right) / 7d;

         // Each width is the difference of rounded cumulative edges, so the seven widths add up to
         // the available width. Example: 100 pixels gives 14,14,15,14,14,15,14.
         return (int) ((column + 1) * avgWidth) - (int) (column * avgWidth);
      }
   }

   /**
    * Custom row model.
    */
   class WorkScheduleRowModel extends GridRowModelAdapter {

      /** Associated grid. */
      private WorkScheduleGrid grid;

      /**
       * Class constructor.
       */
      public WorkScheduleRowModel(WorkScheduleGrid grid) {
         this.grid = grid;
      }

      /**
       * No row is hidden.
       */
      @Override
      public boolean isRowHidden(int row) {
         return false;
      }

      @Override
      public boolean isCellEnabled(int row, int column) {
         return false;
      }

      @Override
      public void setRowHeight(int row, int height) {
      }

      /**
       * Returns the row height at the specified row index.
       *
       * @param row - the index of the row
       */
      @Override
      public int getRowHeight(int row) {
         Insets insets = grid.getInsets();
         // The height is split in 7 (header row plus six week rows) with the same cumulative
         // rounding as the columns.
         double avgHeight = (grid.getSize().height - insets.top - insets.bottom) / 7d;

         return (int) ((row + 1) * avgHeight) - (int) (row * avgHeight);
      }

      @Override
      public void onRowChanged(int row, Grid thisGrid) {
      }
   }

   /**
    * The grid responsible for rendering the calendar.
    */
   public class WorkScheduleGrid extends Grid {

      public CalendarHeaderRenderer headerRenderer = new CalendarHeaderRenderer();

      /**
       * Class constructor.
       */
      public WorkScheduleGrid(GridDataModel model) {
         super(model, null, null, false, false);
         setGridName("gridCalendar");
         // days are picked as cells and ranges of cells (getSelectedItems reads cell rectangles)
         setSelectionMode(5);
      }

      /**
       * Returns the header renderer for every index.
       *
       * @param column - the column index
       */
      @Override
      public GridCellRenderer getHeaderRenderer(int column, Object value) {
         return headerRenderer;
      }
   }

   /**
    * See {@link CalendarPanelListener#dateChanged()}.
    */

   @Override
   public void dateChanged() {

      // Only month and year are copied; the day stays at 1, and the start offset is recomputed for
      // the new month.
      PlainDate newDate = monthYearPanel.getDate();
      date.setMonth(newDate.getMonth());
      date.setYear(newDate.getYear());
      monthOffset = date.getDayOfWeek();

      grid.repaint();

   }
}
