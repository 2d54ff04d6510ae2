/*
 * Builds a two-dimensional bubble chart for a group-by report from three summed values per point.
 * ChartParams holds the settings: series, bubble styles, title, formats, axes, grid and legend
 * options, workflow commands and an optional group field. It serializes them with a version number
 * so older saved data still loads. To draw, buildProcessor runs a TripleFieldProcessor over the
 * provider's data: each block or group item sums its series values, is filed under the first
 * bubble style whose filter matches, and widens the running minimum and maximum, which are then
 * padded for the axes. A Bubble2DProvider turns the processor into a Swing panel, either at once
 * or later from processors queued by collectReports, while most other report methods delegate to
 * the params.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoArrayList;
import com.selsaza.psnext.util.ExtBackgroundColor;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Represents a Bubble Chart for a group-by report.
 */

public class ReportBubble2D extends AbstractReportGenerator implements FormsHolder
{
  public static final long serialVersionUID = -5381850781249613566L;
  /**
   * Localized strings for the default title, the stub series name, the component name and the
   * labels passed to field resolution are looked up here.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportBubble2D");

  /**
   * Iterator provider last used for collecting data; buildProcessor and buildPanel set it, the
   * Sandbox and copy constructors seed it, and initPanel falls back to it when given null.
   */
  private FieldIteratorProvider provider;
  /**
   * Chart settings; the delegating methods below dereference it directly, while toString and
   * referencesItem check it for null first.
   */
  private ChartParams params;

  /**
   * Parameters for the report.
   */

  public static class ChartParams extends BasicBlock implements Externalizable, WFActionCmdInfo.CommandListProvider, ItemReferencer
  {

    public static final long serialVersionUID = -8205971364259160055L;

    /** List of the series to draw. */

    public UndoArrayList seriesList;
    
    /** List of the styles to use. */

    public UndoArrayList bubbleStyles;

    /** Main Title. */
    
    public LocalizableString title;

    // format for labels
    
    public FormatInfo labelFormat;
    public int labelMode;
    
    // format for values

    public FormatInfo valueFormat;
    
    /**
     * X axis formatting with row options; the copy constructor copies it deeply and readExternal
     * substitutes a default row axis when none was stored.
     */
    public AxisFormatInfo.WithRowOptions xAxisFormat;
    public AxisFormatInfo yAxisFormat;

//Rendering options for the Chart panel.
    
    public Color fillColor;

    /**
     * Grid and axis selector: 1 enables both grids and both axes, 2 only the x grid and first
     * axis, 3 only the y grid and second axis, and any other value neither.
     */
    public int scaleMode = 1;
   
    public ExtBackgroundColor background;
    
    public Color borderColor;

    /**
     * Read only from stored data of version 7 or later; older data leaves it at 0.
     */
    public int precision;

    // Legend display: visibility, text color and item limit

    public boolean legendVisible = false;
    public Color foregroundColor;
    /**
     * Starts at -1 and is read from stored data only when the version is above 4.
     */
    public int limit = -1;
    
    /**
     * Show counts by style.
     */

    public int columnMode;
    public FormatInfo countFormat;
    
    /** Scaling factor for bubbles. */

    public float bubbleScale;
    
    /**
     *  Show sizes by style.
     */

    public int sizeMode;
    public FormatInfo sizeFormat;

    /**
     * Workflow commands; the titled and copy constructors always create a list, and readExternal
     * creates an empty one for data older than version 6, but the no-argument constructor leaves
     * it null.
     */
    private WFActionCmdInfo.CommandInfoList commandList = null;

    /** Optional group-by field. */

    public Field groupField;
    /** Settings the chart takes from the block it is drawn for; copies share them (see the copy constructor). */
    public Object blockSettings;

    public ChartParams()
    {
    }

    /**
     * Default chart: three stub series, matching the three values the processor sums, one blue
     * style of size 2 and default axes. Because 2 is below 3, adjustAxisRanges uses the wider
     * compact margin for this default.
     */
    public ChartParams(String title)
    {
      this.title = new LocalizableString(title);
      labelMode = 1;
      columnMode = 1;
      sizeMode = 0;
      bubbleScale = 0.7f;
      viewDefinitionId = 1;

      seriesList = new UndoArrayList(3);

      for (int i = 0; i < 3; i++)
      {
        // Each series gets its own StubField instance, so one can be replaced without affecting
        // the others.
        seriesList.add5(new SeriesParams(bundle.getString("StubFieldName"), createStubField(), null));
      }
      
      bubbleStyles = new UndoArrayList(1);
      bubbleStyles.add5(new BubbleStyle(null, Color.BLUE, null, 2));

      xAxisFormat = new AxisFormatInfo.WithRowOptions();
      yAxisFormat = new AxisFormatInfo();

      commandList = new WFActionCmdInfo.CommandInfoList();
    }

    /**
     * Deep copy used by ReportBubble2D's copy constructor: series, styles, title, formats, axes
     * and command list are copied, while colors, background and blockSettings are shared
     * references with the original.
     */
    public ChartParams(ChartParams other)
    {
      super(other);
      
      if (other.groupField != null)
      {
        // Group fields with a negative id are cloned for the copy; any other group field is shared
        // between original and copy.
        if (other.groupField.getId() < 0)
        {
          groupField = (Field) other.groupField.clone();
        }
        else
        {
          groupField = other.groupField;
        }
      }
      else
      {
        groupField = null;
      }

      seriesList = new UndoArrayList(other.seriesList.size5());

      for (int i = 0; i < other.seriesList.size5(); i++)
      {
        seriesList.add5(new SeriesParams(other.getSeries(i)));
      }
      
      bubbleStyles = new UndoArrayList(other.bubbleStyles.size5());
      for (int i = 0; i < other.bubbleStyles.size5(); i++)
      {
        bubbleStyles.add5(new BubbleStyle(other.getBubbleStyle(i)));
      }
      
      fillColor = other.fillColor;

      scaleMode = other.scaleMode;
      background = other.background; 
      borderColor = other.borderColor;

      legendVisible = other.legendVisible ;
      foregroundColor = other.foregroundColor ;
      limit = other.limit;
      
      precision = other.precision;
      bubbleScale = other.bubbleScale;
      blockSettings = other.blockSettings;

      title = new LocalizableString(other.title);   
      
      // A null format in the original stays null in the copy; the same holds for the value, count
      // and size formats and both axes below.
      if (other.labelFormat != null)
      {
        labelFormat = new FormatInfo(other.labelFormat);
      }
      labelMode = other.labelMode;
     
      if (other.valueFormat != null)
      {
        valueFormat = new FormatInfo(other.valueFormat);
      }
      columnMode = other.columnMode;
      
      if (other.countFormat != null)
      {
        countFormat = new FormatInfo(other.countFormat);
      }
      sizeMode = other.sizeMode;
      
      if (other.sizeFormat != null)
      {
        sizeFormat = new FormatInfo(other.sizeFormat);
      }
      bubbleScale = other.bubbleScale;
      
      if (other.xAxisFormat != null)
      {
        xAxisFormat = new AxisFormatInfo.WithRowOptions(other.xAxisFormat);
      }
      
      if (other.yAxisFormat != null)
      {
        yAxisFormat = new AxisFormatInfo(other.yAxisFormat);
      }

      commandList = new WFActionCmdInfo.CommandInfoList(other.commandList);
    }

    /**
     * Writes version 9 when a group field is present and 8 otherwise, so readExternal knows
     * whether a trailing group field follows; that field is written last for this reason. The
     * order of writes must match readExternal exactly.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
      super.writeExternal(out);
      out.writeInt(groupField != null ? 9 : 8);
      
      // Series and styles are written as typed arrays, which readExternal casts back to
      // SeriesParams[] and BubbleStyle[] before rebuilding the undo lists.
      SeriesParams __seriesList[] = new SeriesParams[seriesList.size5()]; 

      seriesList.toArray(__seriesList);
      
      BubbleStyle __bubbleStyles[] = new BubbleStyle[bubbleStyles.size5()];
      
      bubbleStyles.toArray(__bubbleStyles);

      out.writeObject(__seriesList);
      out.writeObject(__bubbleStyles);
      
      out.writeObject(title);
      out.writeObject(labelFormat);
      out.writeInt(labelMode);
      
      out.writeObject(valueFormat);
      out.writeFloat(bubbleScale);
      out.writeInt(columnMode);
  
      out.writeObject(countFormat);

      out.writeInt(scaleMode);

      out.writeObject(background);
      out.writeObject(borderColor);
      
      out.writeInt(sizeMode);
      out.writeObject(sizeFormat);
      
      out.writeObject(xAxisFormat);
      out.writeObject(yAxisFormat);

      out.writeObject(fillColor);
      out.writeBoolean(legendVisible);
      out.writeObject(foregroundColor);
      out.writeInt(limit);
      out.writeObject(commandList);
      out.writeInt(precision);
      
      if (groupField != null)
      {
        // Wrapped through DummyField before writing, the same way series and style fields are
        // written.
        out.writeObject(DummyField.wrap(groupField));
      }
    }

    /**
     * Reads data written by any version from 0 upward: version checks skip fields older writers
     * did not produce. Fields no longer written (a master report, expressions, a form id, an
     * expression group field, an update vector and an email flag) are read only for versions below
     * 6 and converted into command infos.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
      super.readExternal(in);
      int version = in.readInt();

      SeriesParams[] __seriesList = (SeriesParams [])in.readObject();
      BubbleStyle __bubbleStyles[] = (BubbleStyle [])in.readObject();
      
      seriesList = new UndoArrayList(__seriesList.length);
      for (int i = 0; i < __seriesList.length; i++)
      {
        seriesList.add5(__seriesList[i]);
      }
      
      bubbleStyles = new UndoArrayList(__bubbleStyles.length);
      for (int i = 0; i < __bubbleStyles.length; i++)
      {
    	  bubbleStyles.add5(__bubbleStyles[i]);
      }

      // Older data stored the title as a plain String, which is wrapped into a LocalizableString
      // through setTitle.
      Object titleObj = in.readObject();

      if (titleObj instanceof String)
      {
        setTitle((String)titleObj);
      }
      else
      {
        title = (LocalizableString)titleObj;
      }

      labelFormat = (FormatInfo)in.readObject();
      labelMode = in.readInt();
      
      valueFormat = (FormatInfo)in.readObject();
      bubbleScale = in.readFloat(); 
      columnMode = in.readInt();
      
      countFormat = (FormatInfo)in.readObject();
      scaleMode = in.readInt();
      
      // Before version 8 the background was stored as a start color, end color, the border color
      // and then a direction; they are rebuilt into an ExtBackgroundColor in that exact read
      // order.
      if (version < 8)
      {
        // legacy formats
     
        background = new ExtBackgroundColor();
        
        background.startColor = (Color)in.readObject();
        background.endColor = (Color)in.readObject();
        borderColor = (Color)in.readObject();
        background.direction = in.readInt();
      }
      else
      {
        background = (ExtBackgroundColor)in.readObject();
        borderColor = (Color)in.readObject();
      }
    
      MasterReport report = null;
      String expr = null, exprNl = null;
      String formId = null;
      
      // This local shadows the groupField member; it only feeds the legacy command conversion, and
      // the real group field is assigned through this.groupField at the end.
      ExpressionField groupField = null;
      
      Vector updates = null;
      boolean sendEmail = false;
      
      if (version < 6)
      {
        report = (MasterReport)in.readObject();
        expr = (String)in.readObject();
        exprNl = (String)in.readObject();
        formId = (String)in.readObject();
        groupField = (ExpressionField)in.readObject();
      }
      
      // Nested checks: size settings exist from version 1, axis formats from 2, fill color from 3,
      // the update vector and email flag only in versions 4 and 5, and legend settings from 5.
      if (version > 0)
      {
        sizeMode = in.readInt();
        sizeFormat = (FormatInfo)in.readObject();
        
        if (version > 1)
        {
          xAxisFormat = (AxisFormatInfo.WithRowOptions)in.readObject();
          yAxisFormat = (AxisFormatInfo)in.readObject();
          if (version > 2)
          {
            fillColor = (Color) in.readObject();
            if (version > 3 && version < 6)
            {
              updates = (Vector) in.readObject();
              sendEmail = in.readBoolean();
            }
            if (version > 4)
            {
              legendVisible = in.readBoolean();
              foregroundColor = (Color)in.readObject();
              limit = in.readInt();
            }
          }
        }
      }
      if (version > 5)
      {
        commandList = (WFActionCmdInfo.CommandInfoList)in.readObject();
      }
      else
      {
        commandList = new WFActionCmdInfo.CommandInfoList();
      }

      if (version > 6)
      {
        precision = in.readInt();
      }
   
      // some fields are optional
      
      if (xAxisFormat == null)
      {
        // Data older than version 2, or data that stored null, gets default axes here.
        xAxisFormat = AxisFormatInfo.WithRowOptions.createRowDefault();
      }
      if (yAxisFormat == null)
      {
        yAxisFormat = AxisFormatInfo.createDefault();
      }

      // build (old-style) command info objects from previous settings.
      if (version < 6)
      {
        // Turns the legacy update, email, report, expression, form and group settings into entries
        // of the empty command list created above.
        MasterReport.CommandInfoListHelper.buildCommandInfo(commandList, updates, null, report, sendEmail, exprNl, groupField, formId, expr);
      }
      
      // Version 9 is written only when a group field exists, so this read matches the trailing
      // object writeExternal appended.
      if (version > 8)
      {
        this.groupField = (Field) in.readObject();
      }
    }

    /**
     * The grid lines shown, from scaleMode (the grid combo: none, full, horizontal only, vertical
     * only), read the same way as ChartProvider.ChartParams reads its grid combo index.
     */
    public boolean getXGridLines()
    {
      // Example: scaleMode 2 gives true here while getYGridLines gives false.
      return scaleMode == 1 || scaleMode == 2;
    }

    /**
     * True for scaleMode 1 or 3; the same test as useSecondAxis.
     */
    public boolean getYGridLines()
    {
      return scaleMode == 1 || scaleMode == 3;
    }

    /**
     * Creates an empty title on first use so callers never receive a null from an unset title
     * object.
     */
    public String getTitle()
    {
      if (title == null)
      {
        title = new LocalizableString();
      }
      return title.getLocalized();
    }

    /**
     * Changes the existing LocalizableString in place through setValue rather than replacing it,
     * which is why UndoChartParamsEdit clones the title instead of keeping its reference.
     */
    public void setTitle(String title)
    {
      if (this.title == null)
      {
        this.title = new LocalizableString();
      }
      
      this.title.setValue(title);
    }

    public SeriesParams getSeries(int index)
    {
      return (SeriesParams)seriesList.get4(index);
    }

    public BubbleStyle getBubbleStyle(int index)
    {
      return (BubbleStyle)bubbleStyles.get4(index);
    }

    // check if the block, series, styles, group field or commands use a given field
    
    @Override
    public boolean usesField(Field field)
    {
      // Returns on the first match; the group field is matched with isEquivalent, not by identity.
      if (super.usesField(field))
      {
        return true;
      }
      for (int i = 0; i < seriesList.size5(); i++)
      {
        if (getSeries(i).usesField(field))
        {
          return true;
        }
      }
      for (int i = 0; i < bubbleStyles.size5(); i++)
      {
        if (getBubbleStyle(i).usesField(field))
        {
          return true;
        }
      }
      if (groupField != null && groupField.isEquivalent(field))
      {
        return true;
      }
      return MasterReport.CommandInfoListHelper.usesField(commandList, field);
    }

    // collect referenced fields by view

    @Override
    public void collectFields(Sandbox sandbox, int view, Set set)
    {
      // Block fields, the group field, every series and style, and finally the command list all
      // add into the same set for the given view.
      super.collectFields(sandbox, view, set);
      Cell.collectFieldsOf(groupField, view, set);
      for (int i = 0; i < seriesList.size5(); i++)
      {
        getSeries(i).collectCells(sandbox, view, set);
      }
      for (int i = 0; i < bubbleStyles.size5(); i++)
      {
        getBubbleStyle(i).collectCells(sandbox, view, set);
      }

      MasterReport.CommandInfoListHelper.collectFieldIds(commandList, sandbox, view, set);
    }

    // collect referenced fields

    @Override
    public void collectIds(Set set)
    {
      super.collectIds(set);
      Cell.collectFieldRefs(groupField, set);
      for (int i = 0; i < seriesList.size5(); i++)
      {
        getSeries(i).collectCells(set);
      }
      for (int i = 0; i < bubbleStyles.size5(); i++)
      {
        getBubbleStyle(i).collectCells(set);
      }
      MasterReport.CommandInfoListHelper.collectFields(commandList, set);
    }

    // resolve derived custom series fields against the sandbox
    
    public void resolveSeriesFields(Sandbox sandbox)
    {
      // Only series whose field has subtype -1 are replaced by that field's resolveSelf result;
      // other series keep their field. buildPanel calls this before drawing from a collected
      // processor.
      for (int i = 0; i < seriesList.size5(); i++)
      {
        Field field = getSeries(i).field;
        
        if (field.getSubtype() == -1)
        {
          getSeries(i).field = (Field)field.resolveSelf(sandbox);
        }
      }
    }
    
    // resolve field references

    @Override
    public void loadContext(Sandbox sandbox, MasterReport.ContextProvider context)
    {
      // Binds stored field references to the sandbox after loading; each resolution is given a
      // label built from a localized prefix and the field's text.
      super.loadContext(sandbox, context);
      
      if (groupField != null)
      {
        // The label passed to resolveField is the localized Group_Field string, a space and the
        // field's toString.
        groupField = (Field) Cell.resolveField(Report.strings.getString("Group_Field")+" "+groupField.toString(), sandbox, groupField, context);
      }

      for (int i = 0; i < seriesList.size5(); i++)
      {
        getSeries(i).resolveFields(sandbox, context);
      }
      for (int i = 0; i < bubbleStyles.size5(); i++)
      {
        getBubbleStyle(i).resolveFields(sandbox, context);
      }

      if (xAxisFormat != null)
      {
        xAxisFormat.resolveTimeScales(sandbox);
      }

      // Launch items are resolved against this block's viewDefinitionId, the same value getMode
      // reports.
      MasterReport.CommandInfoListHelper.resolveLaunchItems(commandList, sandbox, viewDefinitionId, context);
      
      if (labelFormat != null)
      {
        labelFormat.loadContext(sandbox, context);
      }
      if (valueFormat != null)
      {
        valueFormat.loadContext(sandbox, context);
      }
      if (sizeFormat != null)
      {
        sizeFormat.loadContext(sandbox, context);
      }
      if (countFormat != null)
      {
        countFormat.loadContext(sandbox, context);
      }
    }

    // see if a given item is referenced by the chart parameters
    
    @Override
    public boolean referencesItem(Object item)
    {
   
      // Series and styles are checked first, then the block, the group field, the commands and
      // each non-null format, returning on the first hit.
      for(int i = 0; i < seriesList.size5(); i++)
      {
        if (getSeries(i).referencesItem(item))
        {
          return true;
        }
      }
     
      for(int i = 0; i < bubbleStyles.size5(); i++)
      {
        if (getBubbleStyle(i).referencesItem(item))
        {
          return true;
        }
      }
      
      return super.referencesItem(item) ||
        Field.refersTo(groupField, item) ||
        commandList != null && commandList.referencesItem(item) ||
        labelFormat != null && labelFormat.referencesItem(item) ||
        valueFormat != null && valueFormat.referencesItem(item) ||
        sizeFormat != null && sizeFormat.referencesItem(item) ||
        countFormat != null && countFormat.referencesItem(item);
    }

    /**
     * Same test as getXGridLines: scaleMode 1 or 2.
     */
    public boolean useFirstAxis()
    {
      return scaleMode == 1 || scaleMode == 2;
    }

    public boolean useSecondAxis()
    {
      return scaleMode == 1 || scaleMode == 3;
    }

    // WFActionCmdInfo.CommandListProvider:
    
    @Override
    public int getMode()
    {
      // The command list mode is this block's viewDefinitionId.
      return viewDefinitionId;
    }
    
    @Override
    public WFActionCmdInfo.CommandInfoList getCommandList()
    {
      return commandList;
    }
    
    @Override
    public void setCommandList(WFActionCmdInfo.CommandInfoList commandList)
    {
      this.commandList = commandList;
    }
    
    @Override
    public int getCount()
    {
      return 0;
    }

    // register an undo edit holding the current settings
    
    public void recordUndoEdit()
    {
      // Call before changing settings: the edit captures the current values when constructed, and
      // nothing is recorded when there is no active manager or it is not recording.
      if (ExtUndoManager.getActive() != null && ExtUndoManager.getActive().isRecording())
      {
        ExtUndoManager.getActive().addEdit(new UndoChartParamsEdit("ReportBubble2D.ChartParams edit data"));
      }
    }

    @Override
    public void remapForms(Sandbox sandbox, Map map)
    {
      WFActionCmdInfo.CommandInfoList.remapAllForms(this, sandbox, map);
    }

    /**
     * Adds the title only when it has text, then lets every series and style add its own items
     * under the same base key.
     */
    @Override
    public void getLocalizableItems(Object object, long viewDefinitionId, String base, List<LocalizableItem> accum)
    {
      if (title != null && !title.isEmpty4())
      {
        accum.add(new LocalizableItem(object, viewDefinitionId, base+".Title", title, false));
      }
      for (int i = 0; i < seriesList.size5(); i++)
      {
        getSeries(i).getLocalizableItems(object, viewDefinitionId, base, accum);
      }
      for (int i = 0; i < bubbleStyles.size5(); i++)
      {
        getBubbleStyle(i).getLocalizableItems(object, viewDefinitionId, base, accum);
      }
    }
    
    /**
     * Static accessors to the private command list, used by the undo edit and by the outer report.
     */
    public static WFActionCmdInfo.CommandInfoList getCommandList(ChartParams p)
    {
      return p.commandList;
    }

    public static WFActionCmdInfo.CommandInfoList setCommandList(ChartParams p, WFActionCmdInfo.CommandInfoList c)
    {
      p.commandList = c;
      return c;
    }

    /**
     * Placeholder series field; always returns a copy of its default data.
     */
    
    protected static class StubField extends DefaultField
    {
      public static final long serialVersionUID = -6770620904390321975L;

      public StubField()
      {
        super(0, -1, 0, null, ReportBubble2D.bundle.getString("StubFieldName"), new FieldDoubleData(), null, null);
      }

      /**
       * Ignores the sandbox, object and slot: every fetch returns getDataCopy() of the default
       * FieldDoubleData the constructor supplied.
       */
      @Override
      public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider object, Slot slot)
      {
        return getDataCopy();
      }
    }

    /**
     * Used by the titled constructor and by SeriesParams.resolveFields when a series field
     * resolves to null.
     */
    public static Field createStubField()
    {
      return new StubField();
    }

    // for undo operations
    
    class UndoChartParamsEdit extends UndoBasicBlockEdit
    {
      /**
       * Snapshot fields paired with the ChartParams settings of the same names; swapValues
       * exchanges each pair.
       */
      public LocalizableString savedTitle;
      public FormatInfo savedLabelFormat;
      public int savedLabelMode;
      public FormatInfo savedValueFormat;
      public float savedBubbleScale;
      public int savedColumnMode;
      public FormatInfo savedCountFormat;
      public Color savedFillColor;
      public int savedScaleMode;
      public ExtBackgroundColor savedBackground;
      public Color savedBorderColor;
      public int savedSizeMode;
      public FormatInfo savedSizeFormat;
      public AxisFormatInfo.WithRowOptions savedXAxisFormat;
      public AxisFormatInfo savedYAxisFormat;
      public boolean savedLegendVisible;
      public Color savedForegroundColor;
      public int savedLimit;
      public WFActionCmdInfo.CommandInfoList savedCommandList;
      public Field savedGroupField;
      public Object savedBlockSettings;
      public int savedPrecision;
      
      /**
       * Captures the current values when created; the title is cloned because setTitle mutates it
       * in place, while formats, axes, colors, group field and command list are kept by reference.
       */
      public UndoChartParamsEdit(String title)
      {
        super(title);
        savedTitle = (LocalizableString)ChartParams.this.title.clone();
        savedLabelFormat = labelFormat;
        savedLabelMode = labelMode;
        savedValueFormat = valueFormat;
        savedBubbleScale = bubbleScale;
        savedColumnMode = columnMode;
        savedCountFormat = countFormat;
        savedFillColor = fillColor;
        savedScaleMode = scaleMode;
        savedBackground = background;
        savedBorderColor = borderColor;
        savedSizeMode = sizeMode;
        savedSizeFormat = sizeFormat;
        savedXAxisFormat = xAxisFormat;
        savedYAxisFormat = yAxisFormat;
        savedLegendVisible = legendVisible ;
        savedForegroundColor = foregroundColor;
        savedLimit = limit;
        savedCommandList = getCommandList(ChartParams.this);
        savedGroupField = groupField;
        savedBlockSettings = blockSettings;
        savedPrecision = precision;
      }

      /** Swaps the chart's block settings with the saved ones (the block's own values are swapped by the block's edit). */
      private void swapBlockValues()
      {
        Object tmp = blockSettings;
        blockSettings = savedBlockSettings;
        savedBlockSettings = tmp;
      }

      /**
       * Exchanges every current value with its saved counterpart, so one call undoes and a second
       * call redoes; afterwards the saved side holds the values the next swap restores.
       */
      private void swapValues()
      {
        swapBlockValues();
        LocalizableString templz = title;
        title = savedTitle;
        savedTitle = templz;
        FormatInfo tmplf = labelFormat;
        labelFormat = savedLabelFormat;
        savedLabelFormat = tmplf;
        int tmplm = labelMode;
        labelMode = savedLabelMode;
        savedLabelMode = tmplm;
        FormatInfo tmpvf = valueFormat;
        valueFormat = savedValueFormat;
        savedValueFormat = tmpvf;
        float tmpbs = bubbleScale;
        bubbleScale = savedBubbleScale;
        savedBubbleScale = tmpbs;
        int tmpckm = columnMode;
        columnMode = savedColumnMode;
        savedColumnMode = tmpckm;
        FormatInfo tmpcafi = countFormat;
        countFormat = savedCountFormat;
        savedCountFormat = tmpcafi;
        Color tmpbk = fillColor;
        fillColor = savedFillColor;
        savedFillColor = tmpbk;
        
        int tmpsc = scaleMode;
        scaleMode = savedScaleMode;
        savedScaleMode = tmpsc;
        ExtBackgroundColor tmpbc = background;
        background = savedBackground;
        savedBackground = tmpbc;
        Color tmpbl = borderColor;
        borderColor = savedBorderColor;
        savedBorderColor = tmpbl;
        boolean tmplpos = legendVisible;
        legendVisible = savedLegendVisible;
        savedLegendVisible = tmplpos;
        Color tmpspc = foregroundColor ;
        foregroundColor = savedForegroundColor;
        savedForegroundColor = tmpspc;
        int tmplim = limit;
        limit = savedLimit;
        savedLimit = tmplim;
        int tmpsp = sizeMode;
        sizeMode = savedSizeMode;
        savedSizeMode = tmpsp;
        FormatInfo tmpsa = sizeFormat;
        sizeFormat = savedSizeFormat;
        savedSizeFormat = tmpsa;
        AxisFormatInfo.WithRowOptions tmpxl = xAxisFormat;
        xAxisFormat = savedXAxisFormat;
        savedXAxisFormat = tmpxl;
        AxisFormatInfo tmpyl = yAxisFormat;
        yAxisFormat = savedYAxisFormat;
        savedYAxisFormat = tmpyl;
        WFActionCmdInfo.CommandInfoList tmpcl = getCommandList(ChartParams.this);
        setCommandList(ChartParams.this, savedCommandList);
        savedCommandList = tmpcl;
        Field tmpfi = groupField;
        groupField = savedGroupField;
        savedGroupField = tmpfi;
        int tmppr = precision;
        precision = savedPrecision;
        savedPrecision = tmppr;
      }
      
      @Override
      public void undo()
      {
        // The base block edit handles the block's own values first, then this edit swaps the
        // chart's values.
        super.undo();
        swapValues();
      }

      @Override
      public void redo()
      {
        super.redo();
        swapValues();
      }
    }
  }

  /**
   * Characteristics of the chart series.
   * These are stored with the parent ChartParams.
   */

  public static class SeriesParams implements Externalizable, ItemReferencer, LocalizableProvider
  {
    public static final long serialVersionUID = 1930579148436282862L;

    // Display name for the series; if null, use field name
    public LocalizableString label;
    
    /** 
     * identifies the field to use as the series data.
     */
    
    public Field field;

    /**
     * Optional filter.
     */
    
    public Field filterField;
    
    /**
     * Optional derived data formula.
     */
    
    public Field formulaField;

    /**
     * Optional operator to consolidate series values on group-by.
     * May be null.
     */

    public FieldDataOperator operator;
    
    /**
     * Optional preferred format for the series values.
     * May be null to use the current format for the series field (usually).
     */
    
    private FieldFormat format;
    
    /**
     * Working copy of the format used while collecting data; not serialized.
     */
    
    public transient FieldFormat cachedFormat;
    
    public SeriesParams()
    {
    }
    
    /**
     * Create a series parameters object for report use.
     * 
     * @param name The default (localized) display name.
     * @param field The field to use for this series.
     * @param operator The operator to use for field; may be null.
     */
    
    public SeriesParams(String name, Field field, FieldDataOperator operator)
    {
      this.field = field;
      this.operator = operator;
      label = new LocalizableString(name);
    }

    /**
     * The label is copied when present; field, filter field, operator and format are shared with
     * the original apart from the -98 cases below.
     */
    public SeriesParams(SeriesParams other)
    {
      this.field = other.field;
      this.operator = other.operator;
      if (other.label != null)
      {
        this.label = new LocalizableString(other.label);
      }
      else
      {
        this.label = null;
      }
      this.format = other.format;
      
      // fields with id -98 get their own copy
      
      if (field != null && field.getId() == -98)
      {
        // Cloned from other.field, the same object field referred to before this line.
        this.field = (Field) other.field.clone();
      }
      
     
      this.filterField = other.filterField;
      this.formulaField = other.formulaField;
      // A formula field with id -98 gets its own copy as well.
      if (formulaField != null && formulaField.getId() == -98)
      {
        this.formulaField = (ExpressionField)other.formulaField.clone();
      }
    }

    /**
     * Format version 0: fields go through DummyField.wrap, and the operator is stored by id with
     * -1 meaning none.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
      out.writeInt(0);
      
      out.writeObject(label);
      out.writeObject(DummyField.wrap(field));
      out.writeObject(format);
      out.writeObject(DummyField.wrap(filterField));
      out.writeObject(DummyField.wrap(formulaField));
      out.writeInt(operator != null ? operator.getId() : -1);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
      // The version is read but not used; writeExternal only produces 0.
      in.readInt();

      Object labelObj = in.readObject();
      
      // Older data stored the label as a plain String, which is wrapped into a LocalizableString.
      if (labelObj instanceof String)
      {
        this.label = new LocalizableString((String)labelObj);
      }
      else
      {
        this.label = (LocalizableString)labelObj;
      }

      field = (Field)in.readObject();
      format = (FieldFormat)in.readObject();
      // The filter is read back as an ExpressionField, the same type as the formula field.
      filterField = (ExpressionField)in.readObject();
      formulaField = (ExpressionField)in.readObject();
      int id = in.readInt();

      // -1 leaves operator null, matching how writeExternal encodes a missing operator.
      if (id != -1)
      {
        operator = FieldDataOperator.getOperator(id);
      }
    }

    public boolean usesField(Field item)
    {
      if (field != null && field.isEquivalent(item))
      {
        return true;
      }
      if (filterField != null && filterField.isEquivalent(item))
      {
        return true;
      }
      if (formulaField != null && formulaField.isEquivalent(item))
      {
        return true;
      }
      return false;
    }
    
    public void collectCells(Sandbox sandbox, int view, Set set)
    {
      Cell.collectFieldsOf(field, view, set);
      Cell.collectFieldsOf(filterField, view, set);
      Cell.collectFieldsOf(formulaField, view, set);
    }

    public void collectCells(Set set)
    {
      Cell.collectFieldRefs(field, set);
      Cell.collectFieldRefs(filterField, set);
      Cell.collectFieldRefs(formulaField, set);
    }

    /**
     * Binds this series to the sandbox: the format is resolved and attached, each field is
     * resolved with a label made of a localized prefix and its name, and a field that ends up null
     * becomes a stub, so field is non-null afterwards.
     */
    public void resolveFields(Sandbox sandbox, MasterReport.ContextProvider context)
    {
      if (format != null)
      {
        format = format.resolve(sandbox);
    
        if (format != null)
        {
          format.attachSandbox(sandbox);
        }
      }
      
      if (field != null)
      {
        // A field with id 0, form id 0 and subtype 1 is given field id -1 before it goes to
        // resolveField.
        if (field.getId() == 0 && field.getFormId() == 0 && field.getSubtype() == 1)
        {
          field.setFieldId(-1);
        }
   
        field = (Field)Cell.resolveField(bundle.getString("Bubble_series_field")+field.getName(), sandbox, field, context);
      }
      
      if (field == null)
      {
        field = ChartParams.createStubField();
      }
      
      if (filterField != null)
      {
        filterField = (Field)Cell.resolveField(bundle.getString("Bubble_series_filter")+filterField.getName(), sandbox, filterField, context);
      }
      if (formulaField != null)
      {
        formulaField = (Field)Cell.resolveField(bundle.getString("Bubble_series_formula")+formulaField.getName(), sandbox, formulaField, context);
      }
    }
    
    @Override
    public boolean referencesItem(Object item)
    {
      return format != null && format.referencesItem(item) ||
        Field.refersTo(field, item) ||
        Field.refersTo(filterField, item) ||
        Field.refersTo(formulaField, item);
    }
    
    /**
     * Falls back from a non-empty localized label to the field name, then to the EmptySeriesName
     * string; an empty label counts as missing.
     */
    public String getDisplayName()
    {
      if (label != null)
      {
        String sdn = label.getLocalized();
        
        if (sdn != null && !sdn.isEmpty())
        {
          return sdn;
        }
      }
      if (field != null)
      {
        return field.getName();
      }
      return bundle.getString("EmptySeriesName");
    }
    
    public void setFormat(FieldFormat format)
    {
      this.format = format;
    }

    /**
     * True when no explicit format is set, so getDefaultFormat falls back to the field's format.
     */
    public boolean isFormatUnset()
    {
      return format == null;
    }
    
    /**
     * During collection buildProcessor stores a reset clone of the default format in cachedFormat,
     * so collection works on the clone; without one the default format is returned.
     */
    public FieldFormat getEffectiveFormat()
    {
      if (cachedFormat != null)
      {
        return cachedFormat;
      }
      
      return getDefaultFormat();
    }
    
    /**
     * Explicit format first; otherwise the field's own format, except that subtype 2 fields yield
     * null until buildProcessor gives them a ChartingFieldFormat.
     */
    public FieldFormat getDefaultFormat()
    {
      if (format != null)
      {
        return format;
      }
      
      if (field != null && field.getSubtype() != 2)
      {
        return field.getFormat();
      }
      else
      {
        return null;
      }
    }
    
    @Override
    public void getLocalizableItems(Object object, long viewDefinitionId, String base, List<LocalizableItem> accum)
    {
      if (label != null)
      {
        accum.add(new LocalizableItem(object, viewDefinitionId, base+".LabelName", label, false));
      }
    }
    
    /**
     * Undo edit for one series: series names the target and the saved fields hold the other state;
     * undo and redo both swap, so they alternate between the two states.
     */
    class UndoReportBubble2DSeriesParamsEdit extends ExtUndo
    {
      public LocalizableString savedLabel;
      public Field savedField;
      public FieldFormat savedFormat;
      public Field savedFilterField;
      public Field savedFormulaField;
      public FieldDataOperator savedOperator;
      public SeriesParams series;
      
      private void swapState()
      {
        LocalizableString tmplo = series.label;
        
        series.label = savedLabel;
        
        savedLabel = tmplo;
        Field tmpfi = series.field;
        series.field = savedField;
        savedField = tmpfi;
        FieldFormat tmpfo = getFormat(series);
        setFormat(series, savedFormat);
        savedFormat = tmpfo;
        Field tmpfo2 = series.filterField;
        series.filterField = savedFilterField;
        savedFilterField = (ExpressionField)tmpfo2;
        Field tmpfo3 =  series.formulaField;
        series.formulaField = savedFormulaField;
        savedFormulaField = (ExpressionField)tmpfo3;
        FieldDataOperator tmpop = series.operator;
        series.operator = savedOperator;
        savedOperator = tmpop;
      }
    
      @Override
      public void undo()
      {
        super.undo();
        swapState();
      }
    
      @Override
      public void redo()
      {
        super.redo();
        swapState();
      }
    }
    
    /**
     * Static accessors for the private format, used by the undo edit's swap.
     */
    public static FieldFormat getFormat(SeriesParams params)
    {
      return params.format;
    }

    public static FieldFormat setFormat(SeriesParams params, FieldFormat r)
    {
      params.format = r;
      return r;
    }
  }


  /**
   * Characteristics of the bubble styles.
   */

  public static class BubbleStyle implements Externalizable, ItemReferencer, LocalizableProvider
  {
    public static final long serialVersionUID = 8656423196766758350L;

    // Display name for the label
    private LocalizableString name;

    // Filter--should trigger on a single, true branch.
    public Field filter;
    
    // Color for the label bubbles.
    public Color color;
    
    // Size setting for the bubbles.
    public int size;
    
    public BubbleStyle()
    {
    }
    
    /**
     * filter may be null; the default style created by ChartParams has no filter and a null name
     * value.
     */
    public BubbleStyle(String name, Color color, FilterField filter, int size)
    {
      this.name = new LocalizableString(name);
      this.filter = filter;
      this.color = color;
      this.size = size;
    }

    /**
     * The name is copied when present and stays null otherwise; color and size are taken over, a
     * filter with a negative id is cloned and any other filter is shared.
     */
    public BubbleStyle(BubbleStyle other)
    {
      if (other.name != null)
      {
        this.name = new LocalizableString(other.name);
      }
      this.color = other.color;
      this.size = other.size;
      
      if (other.filter != null && other.filter.getId() < 0)
      {
        this.filter = (FilterField) other.filter.clone();
      }
      else
      {
        this.filter = other.filter;
      }
    }

    /**
     * Version 1 no longer writes the object that version 0 stored between filter and color;
     * readExternal skips it for old data.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
      out.writeInt(1);
      out.writeObject(name);
      out.writeObject(DummyField.wrap(filter));
      out.writeObject(color);
      out.writeInt(size);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
      int version = in.readInt();

      Object nameObj = in.readObject();
      
      if (nameObj instanceof String)
      {
        setName((String)nameObj);
      }
      else
      {
        this.name = (LocalizableString)nameObj;
      }
      
      filter = (Field)in.readObject();

      // Version 0 data has an extra object here that is read and discarded to keep the stream
      // aligned.
      if (version < 1)
      {
        in.readObject();
      }
      
      color = (Color)in.readObject();
      size = in.readInt();
    }

    /**
     * Only the filter can use a field; a style without one uses none.
     */
    public boolean usesField(Field item)
    {
      if (filter != null)
      {
        return filter.isEquivalent(item);
      }
      return false;
    }
    
    public void collectCells(Sandbox sandbox, int view, Set set)
    {
      Cell.collectFieldsOf(filter, view, set);
    }

    public void collectCells(Set set)
    {
      Cell.collectFieldRefs(filter, set);
    }

    public void resolveFields(Sandbox sandbox, MasterReport.ContextProvider context)
    {
      if (filter != null)
      {
        filter = Cell.resolveField(bundle.getString("Bubble_style_filter")+filter.getName(), sandbox, filter, context);
      }
    }

    @Override
    public boolean referencesItem(Object item)
    {
      return Field.refersTo(filter, item);
    }

    /**
     * index is the style's position, used for a generic label when there is neither a non-empty
     * name nor a named filter.
     */
    public String getDisplayName(int index)
    {
      if (name != null)
      {
        String sdn = (String)name.getLocalized();
        
        if (sdn != null && !sdn.isEmpty())
        {
          return sdn;
        }
      }
      if (filter != null && filter.getName() != null && filter.getName().length() > 0)
      {
        return filter.getName();
      }
      else
      {
        return Report.getGlobalLabel(index);
      }
    }
    
    public void setName(String newName)
    {
      if (name == null)
      {
        name = new LocalizableString();
      }
      
      name.setValue(newName);
    }

    /**
     * Returns a filter for the given form, replacing the current one with a fresh filter whenever
     * it is null or belongs to another form.
     */
    public FilterField getFilter(Sandbox s, int formId)
    {
      if (filter == null || filter.getFormId() != formId)
      {
        FieldListProvider flp = s.getFieldListProvider(formId);
       
        // Without a field list for that form, a new report field list initialized on the sandbox
        // is used instead.
        if (flp == null)
        {
          ReportFieldListProvider p = new ReportFieldListProvider();
          flp = p;
          p.initialize(s);
        }
        filter = FieldBooleanData.createFilter(s, flp);
      }
      return (FilterField)filter;
    }

    
    @Override
    public void getLocalizableItems(Object object, long viewDefinitionId, String base, List<LocalizableItem> accum)
    {
      if (name != null && !name.isEmpty4())
      {
        accum.add(new LocalizableItem(object, viewDefinitionId, base+".SeriesName", name, false));
      }
    }
    
    /**
     * Undo edit for one style, swapping size, name, color and filter with the saved values on both
     * undo and redo.
     */
    class UndoReportBubble2DBubbleStyleEdit extends ExtUndo
    {
      public int savedSize;
      public LocalizableString savedName;
      public Color savedColor;
      public Field savedFilter;
      public BubbleStyle style;
      
      private void swapState()
      {
        int temp = style.size;
        
        style.size = savedSize;
        
        savedSize = temp;

        LocalizableString tmplo = getName(style);
        
        setName(style, savedName);
        
        savedName = tmplo;     
        Color tmpbk = style.color;
        style.color = savedColor;
        savedColor = tmpbk;
        
        Field tempField = style.filter;
        style.filter = savedFilter;
        savedFilter = tempField;
      }
    
      @Override
      public void undo()
      {
        super.undo();
        swapState();
      }
    
      @Override
      public void redo()
      {
        super.redo();
        swapState();
      }
    }
    
    public static LocalizableString getName(BubbleStyle bs)
    {
      return bs.name;
    }
    
    public static LocalizableString setName(BubbleStyle bs, LocalizableString ls)
    {
      bs.name = ls;
      return ls;
    }
  }

  /**
   * Intermediate data point group.
   */

  static class DataEntry implements Externalizable
  {
    // point object
    public Object source;
    
    // any label to show on top, or null for auto
    public String label;

    // point slot
    public Slot slot;
    
    // collected point values
    public double values[];

    public DataEntry()
    {
    }

    /**
     * values is copied because the processor passes its live sums array and clears it right after
     * adding the entry.
     */
    public DataEntry(Object source, String label, Slot slot, double values[])
    {
      this.source = source;
      this.values = new double[values.length];
      System.arraycopy(values, 0, this.values, 0, values.length);
      this.slot = slot;
      this.label = label;
    }

    /**
     * Uses the explicit label, else the source's text; for group items the source is the group-by
     * data, so its text labels the bubble.
     */
    public String getLabel()
    {
      return label != null ? label : source.toString();
    }

    // externalization

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
      // Only the source's text is written, so after readExternal source is a String; label is not
      // written, so getLabel then returns that text.
      out.writeInt(0);
      out.writeObject(source.toString());
      out.writeObject(slot);
      out.writeObject(values);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
      in.readInt();
      source = in.readObject();
      slot = (Slot)in.readObject();
      values = (double[])in.readObject();
    }
  }

  /**
   * Processor for field parsing and data point grouping.
   */

  public static class TripleFieldProcessor implements FieldIteratorProvider.DataLoopProcessor, Externalizable
  {
    public static final long serialVersionUID = 4082590531L;
    
    // reference to our parent parameter block
    public ChartParams params;
    
    // field provider
    public FieldIteratorProvider provider;

    // data groupings organized by series
    public ArrayList entries[];
    
    // data being collected for last entry point
    public double sums[];

    // minimum point values
    public double mins[];
    
    // maximum point values
    public double maxs[];
    
    // true if we have yet to see any data (used to initialize mins/maxs).
    public boolean first = true;

    /**
     * Sizes the arrays for three values and one entry list per bubble style; loops bounded by
     * sums.length read series 0 to 2, so params must hold at least three series.
     */
    public TripleFieldProcessor(ChartParams params, FieldIteratorProvider provider)
    {
      this.params = params;
      this.provider = provider;
      sums = new double[3];
      mins = new double[3];
      maxs = new double[3];
      entries = new ArrayList[params.bubbleStyles.size5()];
      for (int i = 0; i < params.bubbleStyles.size5(); i++)
      {
        entries[i] = new ArrayList();
      }
    }

    public TripleFieldProcessor()
    {
    }

    /**
     * Version 1 appends, per series, the labels of a ChartingFieldFormat or null, so readExternal
     * reads exactly one object per series in the same order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
      out.writeInt(1);     
      out.writeObject(sums);
      out.writeObject(entries);
      out.writeObject(mins);
      out.writeObject(maxs);
      out.writeObject(params);
      out.writeBoolean(first);
      // write massaged labels for each series
      for (int i = 0; i < params.seriesList.size5(); i++)
      {
        FieldFormat fmt = params.getSeries(i).getDefaultFormat();
        if (fmt instanceof FieldStringData.ChartingFieldFormat)
        {
          out.writeObject(((FieldStringData.ChartingFieldFormat)fmt).getLabels());
        }
        else
        {
          out.writeObject(null);
        }
      }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
      int version = in.readInt();
      sums = (double[])in.readObject();
      entries = (ArrayList[])in.readObject();
      mins = (double[])in.readObject();
      maxs = (double[])in.readObject();
      params = (ChartParams)in.readObject();
      first = in.readBoolean();

      // Version 0 data carries no labels. The object is read for every series even when its format
      // is of another type, keeping the stream aligned.
      if (version > 0)
      {
        for (int i = 0; i < params.seriesList.size5(); i++)
        {
          Object massagerLabels = in.readObject();
          FieldFormat fmt = params.getSeries(i).getDefaultFormat();
          if (fmt instanceof FieldStringData.ChartingFieldFormat)
          {
            ((FieldStringData.ChartingFieldFormat)fmt).addItems(massagerLabels);
          }
        }
      }
    }

    public void adjustAxisRanges()
    {
 
      // use a wider margin when any bubble style has a size below 3
      
      boolean compactChart = false;
      
      for (int i = 0; i < params.bubbleStyles.size5(); i++)
      {
        if (params.getBubbleStyle(i).size < 3)
        {
          compactChart = true;
          break;
        }
      }
      
      // Only value indexes 0 and 1 are padded; index 2 keeps the range collected in addEntry.
      adjustRange(compactChart, 0);
      adjustRange(compactChart, 1);
    }

    // adjust the ranges for a given axis
    
    public void adjustRange(boolean compactChart, int axis)
    {
        
      // widen the range by a fraction of its span;
      // keep the maximum at 1 or more and the span at least 1
      
      double cellMargin = maxs[axis] - mins[axis];

      // With min 10 and max 60 the span is 50: the normal margin of 2 gives 8 to 62, while the
      // compact margin of about 7.14 gives about 2.86 to 67.14.
      if (!compactChart)
      {
        mins[axis] -= cellMargin / 25.0;
        maxs[axis] = Math.max(maxs[axis] + cellMargin / 25.0, 1);
      }
      else
      {
        mins[axis] -= cellMargin / 7.0;
        maxs[axis] = Math.max(maxs[axis] + cellMargin / 7.0, 1);
      }
      
      // A span under 1 is snapped to whole numbers. Min = max = 5 keeps max at 5 and span 0, so it
      // becomes floor(4.5) = 4 to ceil(5.5) = 6; min = max = 0.3 raises max to 1, span 0.7, giving
      // 0 to 1.
      if (maxs[axis] - mins[axis] < 1)
      {
        if (mins[axis] == maxs[axis])
        {
          mins[axis] = Math.floor(mins[axis] -0.5);
          maxs[axis] = Math.ceil(maxs[axis]+0.5);
        }
        else
        {
          mins[axis] = Math.floor(mins[axis]);
          maxs[axis] = Math.ceil(maxs[axis]);
        }
      }
    }

    /**
     * Called per item: adds each series value, fetched with that series' operator, to sums through
     * its effective format, letting any massager see the raw data first, then works out an
     * optional group label and files the point.
     */
    @Override
    public void onBlockItem(FieldIteratorProvider itprovider, FieldDataProvider object, Slot slot, BasicBlock view)
    {
      for (int i = 0; i < sums.length; i++)
      {
        FieldData data = itprovider.getFieldData(object, params.getSeries(i).field, slot, params.getSeries(i).operator, view, null);

        if (data != null)
        {
          FieldFormat format = params.getSeries(i).getEffectiveFormat();
          
          if (format.getMassager() != null)
          {
            format.getMassager().collect(object, data);
          }
          
          sums[i] += data.getNumericValue(format);
        }
      }

      String label = null;

      if (params.groupField != null)
      {
        try
        {
          // A data error becomes the label through its display text instead of stopping the chart.
          FieldData data = params.groupField.getDataChecked(provider.getSandbox(), object, slot);
          if (data != null)
          {
            label = data.toString();
          }
        }
        catch (FieldGetDataException x)
        {
          label = x.getDisplayText();
        }
      }
      addEntry(object, label, slot, view);
    }

    // search through bubble style filters to determine which group to place point
    
    public int findSeriesIndex(Object obj, Slot slot, BasicBlock view)
    {
        
      // Tests the filters of all styles but the last, in order, and returns the first whose filter
      // belongs to the object's form and evaluates to true; otherwise, and for objects that are
      // not FieldDataProviders, the last style. The last style's filter is never evaluated.
      if (obj instanceof FieldDataProvider)
      {
        int i;
        for (i = 0; i < params.bubbleStyles.size5()-1; i++)
        {
          Field filter = params.getBubbleStyle(i).filter;
          if (filter != null && filter.getFormId() == ((FieldDataProvider)obj).getFieldDataProviderId())
          {
            FieldData filterData = provider.getFieldData((FieldDataProvider)obj, filter, slot, null, view, null);
            if (filterData instanceof FieldBooleanData && ((FieldBooleanData)filterData).getValue())
            {
              return i;
            }
          }
        }
        
        // When nothing matched, i has reached the last style's index.
        return i;
      }
      else
      {
        return params.bubbleStyles.size5()-1;
      }
    }

    /**
     * Stores a copy of sums under the chosen style, updates mins and maxs with the first entry
     * setting both, and clears sums for the next point. Entries whose first values are 4 then 9
     * leave mins[0] at 4 and maxs[0] at 9.
     */
    public void addEntry(Object obj, String label, Slot slot, BasicBlock view)
    {
      entries[findSeriesIndex(obj, slot, view)].add(new DataEntry(obj, label, slot, sums));

      // collect limits
      
      for (int i = 0; i < sums.length; i++)
      {
        if (first)
        {
          mins[i] = (double)sums[i];
          maxs[i] = (double)sums[i];
        }
        else
        {
          if (sums[i] < mins[i])
          {
            mins[i] = (double)sums[i];
          }
          if (sums[i] > maxs[i])
          {
            maxs[i] = (double)sums[i];
          }
        }
        sums[i] = 0.0;
      }
      first = false;
    }

    /**
     * The group-by provider is set on itprovider only while the group value and series data are
     * fetched, and is cleared in finally even when a fetch throws. The group value becomes the
     * entry's source with a null label, so its text names the bubble.
     */
    @Override
    public void onGroupItem(FieldIteratorProvider itprovider, FieldDataProvider object, Slot slot, BasicBlock view, ExtIterator groupBy)
    {
      // push the label we are going to use
      itprovider.groupBy = new ReportGraph.OneFieldProcessor.GraphGroupByProvider(view.groupField.getFormId(), groupBy);
      FieldData final_data;

      // compute data for group-by value
      try
      {
        final_data = itprovider.getFieldData(object, view.groupField, slot, null, view, groupBy);

        for (int i = 0; i < sums.length; i++)
        {
          FieldData data = itprovider.getFieldData(object, params.getSeries(i).field, slot, params.getSeries(i).operator, view, groupBy);

          if (data != null)
          {
            FieldFormat format = params.getSeries(i).getEffectiveFormat();
            
            if (format.getMassager() != null)
            {
              format.getMassager().collect(object, data);
            }
            
            sums[i] += data.getNumericValue(format);
          }
        }
     }
      finally
      {
        itprovider.groupBy = null;
      }

      // If final_data is not a FieldDataProvider, findSeriesIndex puts the point in the last
      // style.
      addEntry(final_data, null, slot, view);
    }

    /**
     * For each series whose massager is active, maps that series' value in every entry, plus its
     * min and max, through the massager, then finishes it.
     */
    @Override
    public void done()
    {
      for (int i = 0; i < sums.length; i++)
      {
        FieldFormat.Massager m = params.getSeries(i).getEffectiveFormat().getMassager();
       
        if (m != null && m.isActive())
        {
          for (int j = 0; j < entries.length; j++)
          {            
            ListIterator li = entries[j].listIterator();
           
            while(li.hasNext())
            {
              DataEntry de = (DataEntry)li.next();
              de.values[i] = m.massage(de.values[i]);
            }
          }
          
          // adjust ranges if necessary
          
          maxs[i] = m.massage(maxs[i]);
          mins[i] = m.massage(mins[i]);
          
          m.finish();
        }
      }
    }
  }
  
  /**
   * Returns the chart title, or the default text when there is none.
   */

  @Override
  public String toString()
  {
    if (params == null || params.title == null)
    {
      return super.toString();
    }
    return params.title.getLocalized();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Version 0: the layout constraint and then the params, read back in the same order by
    // readExternal.
    out.writeInt(0);
    
    out.writeObject(super.layoutConstraint);
    out.writeObject(params);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    in.readInt();
    
    setConstraint(in.readObject());
    params = (ChartParams)in.readObject();
  }

  @Override
  public String getTitleText()
  {
    return bundle.getString("BubbleComponentName");
  }

  // data collector method
  
  private TripleFieldProcessor buildProcessor(FieldIteratorProvider sp)
  {
    // Kept so initPanel can rebuild later. Each series' format is prepared, then the processor
    // runs over params through the provider, and ranges are padded only when processBlock returns
    // true.
    provider = sp;
    TripleFieldProcessor work = new TripleFieldProcessor(params, provider);
    for (int i = 0; i < params.seriesList.size5(); i++)
    {
      SeriesParams field = params.getSeries(i);
      
      field.cachedFormat = null;
      
      // Subtype 2 fields get a new ChartingFieldFormat as their stored format, which
      // getDefaultFormat then returns; other series collect into a reset clone, leaving the stored
      // format as it was.
      if (field.field != null && field.field.getSubtype() == 2)
      {
        field.setFormat(new FieldStringData.ChartingFieldFormat());
      }
      else
      {
        field.cachedFormat = field.getDefaultFormat();
        
        if (field.cachedFormat != null)
        {
          field.cachedFormat = (FieldFormat) field.cachedFormat.clone();
          field.cachedFormat.reset();
        }
      }
    }
    if (provider.processBlock(params, work))
    {
      work.adjustAxisRanges();
    }

    return work;
  }
  
  @Override
  public JPanel createPanel2(FieldIteratorProvider sp)
  {
    Bubble2DProvider lp = new Bubble2DProvider(sp, params);
    try
    {
      // The sandbox's current iterator provider points at sp only while data is collected and the
      // chart panel built; finally clears it on every exit.
      sp.getSandbox().currentIteratorProvider = sp;

      return lp.createChartPanel(buildProcessor(sp));
    }
    finally
    {
      sp.getSandbox().currentIteratorProvider = null;
    }
  }

  // collect data for later panel building
  
  @Override
  public void collectReports(FieldIteratorProvider sp, List vector)
  {
    // Appends one processor; buildPanel takes processors from the front of the list, so each call
    // is matched by a buildPanel in the same order.
    vector.add(buildProcessor(sp));
  }
  
  // build the panel from a local data collection
  
  @Override
  public JPanel buildPanel(FieldIteratorProvider sp, List reports)
  {
    // One wrapper panel is reused across rebuilds and emptied first; the chart panel is added in
    // the center only when one was created.
    provider = sp;
    provider.commitSchedule();
    
    if (panel == null)
    {
      panel = new JPanel(new BorderLayout())
      {
        private static final long serialVersionUID = 1L;

        @Override
        public void paint(Graphics g)
        {
          super.paint(g);
        }
      };
    }
    else
    {
      panel.removeAll();
    }
    // Consumes the first collected processor; the list must not be empty.
    TripleFieldProcessor work = (TripleFieldProcessor)reports.remove(0);
    
    // Series fields of subtype -1 are resolved before the chart is drawn from the processor.
    params.resolveSeriesFields(provider.getSandbox());

    Bubble2DProvider soloProvider = new Bubble2DProvider(provider, params);
    JPanel cp = soloProvider.createChartPanel(work);
    if (cp != null)
    {
      panel.add(cp, BorderLayout.CENTER);
      panel.validate();
    }
    return panel;
  }
  
  // shows the modal edit dialog; returns the dialog's changed flag
  
  @Override
  public boolean isCompatible(Sandbox s, ReportComponent source)
  {
    // Only the dialog's construction runs between incrementGuard and decrementGuard; show then
    // blocks until the modal dialog closes, after which changed is read.
    ExtUndoManager.incrementGuard();
    ReportEditBubbleDlg dlg = new ReportEditBubbleDlg(s, params, source);
    dlg.setModal(true);
    ExtUndoManager.decrementGuard();
    dlg.show();
    return dlg.changed;
  }

  @Override
  public void applyPageSetup(Collection c, PageSetupPreference s)
  {
    // Uses the panel's first child, the chart panel buildPanel added; if it accepts constraints it
    // gets this report's layout constraint before being collected.
    Component comp = (Component)panel.getComponent(0);
    
    if (comp instanceof PrintPageIterator.SettableConstraintsProvider)
    {
      ((PrintPageIterator.SettableConstraintsProvider)comp).setConstraints(layoutConstraint);
    }
    c.add(comp);
  }

  @Override
  public void propagate(Sandbox s, MasterReport source)
  {
    // Applies the source report to the command list, reached through the static accessor.
    MasterReport.CommandInfoListHelper.applyReport(ChartParams.getCommandList(params), source);
  }

  @Override
  public void collectItems(Sandbox sandbox, Collection collection)
  {
    MasterReport.CommandInfoListHelper.collectReportItems(ChartParams.getCommandList(params), sandbox, collection);
  }

  @Override
  public void initPanel(FieldIteratorProvider provider)
  {
    // Falls back to the provider remembered from the last build and does nothing when neither
    // exists.
    if (provider == null)
    {
      provider = this.provider;
    }
    if (provider != null)
    {
      createPanel(provider);
    }
  }

  @Override
  public void getLocalizableItems(Object object, long viewDefinitionId, String base, List<LocalizableItem> accum)
  {
    params.getLocalizableItems(object, viewDefinitionId, base, accum);
  }

  @Override
  public boolean usesField(Field item)
  {
    return params.usesField(item);
  }

  @Override
  public void collectFields(Sandbox sandbox, int view, Set set)
  {
    params.collectFields(sandbox, view, set);
  }

  @Override
  public void collectIds(Set list)
  {
    params.collectIds(list);
  }

  @Override
  public void collectProjects(FieldIteratorProvider provider, Collection collection)
  {
    params.collectProjects(provider, collection);
  }

  @Override
  public void applyIterator(FieldIteratorProvider provider)
  {
    params.applyIterator(provider);
  }

  @Override
  public void loadContext(Sandbox sandbox, MasterReport.ContextProvider context)
  {
    params.loadContext(sandbox, context);
  }

  @Override
  public boolean referencesItem(Object item)
  {
    // A report without params references nothing.
    return params != null && params.referencesItem(item);
  }

  @Override
  public MasterReport.ReportGenerator copy()
  {
    // The copy shares the provider but deep-copies params through the ChartParams copy
    // constructor.
    return new ReportBubble2D(this);
  }

  /** Creates an empty report. */
  
  public ReportBubble2D()
  {
  }

  /**
   * Create with default options
   */
  
  public ReportBubble2D(Sandbox s)
  {
    // Starts from the sandbox's default provider and the default parameter set with the localized
    // default title.
    provider = s.defaultIteratorProvider;
    params = new ChartParams(bundle.getString("DefaultTitle"));
  }

  public ReportBubble2D(ReportBubble2D rpt)
  {
    super(rpt);
    provider = rpt.provider;
    params = new ChartParams(rpt.params);
  }
  
  @Override
  public void remapForms(Sandbox sandbox, Map remap)
  {
    // Form remapping only touches the command list, through CommandInfoList.remapAllForms.
    params.remapForms(sandbox, remap);
  }
}
