package com.selsaza.psnext.reports;

import com.selsaza.psnext.undo.ExtUndoManager;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 
 * BlockFormatInfo object provides all the format information of a block
 * 
 */
public class BlockFormatInfo extends LineFormatInfo
{
  /** Serialization version */
  public static final long serialVersionUID=-3896294246268908545L;

  //block data
  public int borderStyle=1;
  public int borderWidth=0;
  public Color fillColor=Color.white;
  public Color borderColor=Color.blue;

  // row banding: normalRowCount rows in the block colors, then altRowCount rows in the alternate ones
  public int normalRowCount=1;
  public int altRowCount=0;
  public Color altForeground=Color.black;
  public Color altBackground=Color.white;
  // alignment of numbers (SwingConstants code, -1 unset)
  public int numberAlignment=-1;
  // the block's rows are grouped (a grouping level of the report)
  public boolean grouped=false;
    
  /**
   * Writes the fields in this class
   * to an ObjectOutput Stream.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    writeFormatInfo(out);
    // A marker int precedes the line fields: 0 when both lineStart and lineEnd are -1 (line fields
    // omitted), 1 otherwise; readExternal must read the same layout in the same order.
    if((super.lineStart==-1)&&(super.lineEnd==-1))
      out.writeInt(0);
    else
    {
      out.writeInt(1);
      writeLineFields(out);
    }
    out.writeInt(borderStyle);
    out.writeInt(borderWidth);
    out.writeObject(fillColor);
    out.writeObject(borderColor);
    // The banding and number alignment follow, behind a marker so streams without them still read.
    out.writeInt(1);
    out.writeInt(normalRowCount);
    out.writeInt(altRowCount);
    out.writeObject(altForeground);
    out.writeObject(altBackground);
    out.writeInt(numberAlignment);
  }

  /**
   * Reads the fields of this class
   * from an ObjectInput Stream.
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException,
  ClassNotFoundException
  {
    readFormatInfo(in);
    // Any positive marker means the line fields follow; 0 means they were not written and keep
    // their default values.
    if(in.readInt()>0)
      readLineFields(in);
    // The block fields are read in the order writeExternal wrote them: style, width, fill color,
    // border color.
    borderStyle=in.readInt();
    borderWidth=in.readInt();
    fillColor=(Color)in.readObject();
    borderColor=(Color)in.readObject();
    if(in.available()>0&&in.readInt()>0)
    {
      normalRowCount=in.readInt();
      altRowCount=in.readInt();
      altForeground=(Color)in.readObject();
      altBackground=(Color)in.readObject();
      numberAlignment=in.readInt();
    }
  }

  /**
   * Creates and returns a copy of this object
   */
  @Override
  public FormatInfo copy()
  {
    return new BlockFormatInfo(this);
  }

  /**
   * Creates a new BlockFormatInfo with default values
   */
  public BlockFormatInfo()
  {
    // empty
  }

  /**
   * Creates a new BlockFormatInfo and copies the values of the input
   * FormatInfo
   * 
   * @param source source fields
   */
  public BlockFormatInfo(FormatInfo source)
  {
    super(source);
  }

  /**
   * Creates a new BlockFormatInfo and copies the values of the input
   * BlockFormatInfo
   * 
   * @param source source fields
   */
  public BlockFormatInfo(BlockFormatInfo source)
  {
    super(source);
    this.borderStyle=source.borderStyle;
    this.borderWidth=source.borderWidth;
    // Colors are shared by reference with the source, not duplicated.
    this.fillColor=source.fillColor;
    this.borderColor=source.borderColor;
    this.normalRowCount=source.normalRowCount;
    this.altRowCount=source.altRowCount;
    this.altForeground=source.altForeground;
    this.altBackground=source.altBackground;
    this.numberAlignment=source.numberAlignment;
    this.grouped=source.grouped;
  }

  @Override
  public int getRepeatCount1()
  {
    return normalRowCount;
  }

  @Override
  public int getRepeatCount2()
  {
    return altRowCount;
  }

  @Override
  public void setRepeatCount1(int count)
  {
    recordUndo();
    normalRowCount=count;
  }

  @Override
  public void setRepeatCount2(int count)
  {
    recordUndo();
    altRowCount=count;
  }

  @Override
  public Color getForeground2()
  {
    return altForeground;
  }

  @Override
  public void setForeground2(Color c)
  {
    recordUndo();
    altForeground=c;
  }

  @Override
  public Color getBackground2()
  {
    return altBackground;
  }

  @Override
  public void setBackground2(Color c)
  {
    recordUndo();
    altBackground=c;
  }

  @Override
  public int getNumberAlignment()
  {
    return numberAlignment;
  }

  @Override
  public void setNumberAlignment(int align)
  {
    recordUndo();
    numberAlignment=align;
  }


  /**
   * Updates the current object with set values from the given format info
   * 
   * @param frmInfo input format info
   * @return true if all values have been set
   */
  public boolean merge(BlockFormatInfo frmInfo)
  {
    // The undo snapshot is taken before any field is overwritten, even when frmInfo is null.
    recordUndo();

    if(frmInfo!=null)
    {
      // A group is only filled from frmInfo when it is not yet set here, so earlier merges take
      // precedence; the set flag is copied too, so it stays false if frmInfo lacks that group.
      boolean borders=!applyBorders;
      copyFrom(frmInfo,borders,!colorsSet,!fontSet,false,false);
      if(numberAlignment==-1)
        numberAlignment=frmInfo.numberAlignment;
      if(borders)
      {
        // The block border and fill values travel with the border group, so they are only taken
        // over when applyBorders is false.
        borderStyle=frmInfo.borderStyle;
        borderWidth=frmInfo.borderWidth;
        fillColor=frmInfo.fillColor;
        borderColor=frmInfo.borderColor;
      }
    }
    // True only when all groups are set, which tells a caller that further merges can change
    // nothing.
    return(applyBorders&&fontSet&&colorsSet);
  }

  /**
   * Returns the fill color of the block; 
   * 
   * @return fill color
   */
  @Override
  public Color getFillColor()
  {
    return(fillColor);
  }
  
  /**
   * Returns the border color of the block; 
   * 
   * @return border color
   */
  @Override
  public Color getBorderColor()
  {
    return(borderColor);
  }

  /**
   * Sets the block's fill color
   * 
   * @param color fill color to set
   */
  @Override
  public void setFillColor(Color color)
  {
    recordUndo();
    this.fillColor=color;
  }

  /**
   * Sets the block's border color
   * 
   * @param color border color to set
   */
  @Override
  public void setBorderColor(Color color)
  {
    recordUndo();
    this.borderColor=color;
  }

  /**
   * Returns the block's border style
   * 
   * @return border style
   */
  @Override
  public int getBorderStyle()
  {
    return(borderStyle);
  }

  /**
   * Returns block's border width
   * 
   * @return width
   */
  @Override
  public int getBorderWidth()
  {
    return(borderWidth);
  }

  /**
   * Sets the border style; 
   * @param style style to set
   */
  @Override
  public void setBorderStyle(int style)
  {
    recordUndo();
    borderStyle=style;
  }
  
  /**
   * Sets border width
   * 
   * @param value border width to set
   */
  @Override
  public void setBorderWidth(int value)
  {
    recordUndo();
    borderWidth=value;
  }

  
  /**
   * Adds the current format info properties to the undo manager before a change happens
   */
  public void recordUndo()
  {
    // Edits are recorded only inside an active sequence of the active manager; otherwise changes
    // are made without an undo entry.
    if((ExtUndoManager.getActiveManager()!=null)&&ExtUndoManager.getActiveManager().isSequenceActive())
      ExtUndoManager.getActiveManager().addEdit(new UndoBlockFormatInfoEdit("BlockFormatInfo edit data"));
  }

  /**
   * Class used to define an undo/redo object to be performed on this 
   * object; it extends the FormatInfo edit to which it adds the block
   * specific format elements
   */
  class UndoBlockFormatInfoEdit extends FormatInfo.UndoFormatInfoEdit
  {
    //original data
    public int savedBorderStyle;
    public int savedBorderWidth;
    public Color savedFillColor;
    public Color savedBorderColor;
    public int savedNormalRowCount;
    public int savedAltRowCount;
    public Color savedAltForeground;
    public Color savedAltBackground;
    public int savedNumberAlignment;
    
    /**
     * Creates a new undo object
     * 
     * @param name
     *          name of the action
     */
    public UndoBlockFormatInfoEdit(String name)
    {
      super(name);
      // The constructor runs before the change, so these fields hold the values to return to on
      // undo.
      this.savedBorderStyle=borderStyle;
      this.savedBorderWidth=borderWidth;
      this.savedFillColor=fillColor;
      this.savedBorderColor=borderColor;
      this.savedNormalRowCount=normalRowCount;
      this.savedAltRowCount=altRowCount;
      this.savedAltForeground=altForeground;
      this.savedAltBackground=altBackground;
      this.savedNumberAlignment=numberAlignment;
    }

    /**
     * Swaps the block data with the saved values
     */
    private void swapValues()
    {
      // Swapping rather than assigning lets the same edit serve both undo and redo: after each
      // call the saved fields hold the values that the opposite call must restore.
      int endStyle=borderStyle;
      borderStyle=this.savedBorderStyle;
      this.savedBorderStyle=endStyle;
      
      int endWidth=borderWidth;
      borderWidth=this.savedBorderWidth;
      this.savedBorderWidth=endWidth;
      
      Color endFillColor=fillColor;
      fillColor=this.savedFillColor;
      this.savedFillColor=endFillColor;
      
      Color endBorderColor=borderColor;
      borderColor=this.savedBorderColor;
      this.savedBorderColor=endBorderColor;

      int endCount=normalRowCount;
      normalRowCount=this.savedNormalRowCount;
      this.savedNormalRowCount=endCount;
      endCount=altRowCount;
      altRowCount=this.savedAltRowCount;
      this.savedAltRowCount=endCount;
      Color endColor=altForeground;
      altForeground=this.savedAltForeground;
      this.savedAltForeground=endColor;
      endColor=altBackground;
      altBackground=this.savedAltBackground;
      this.savedAltBackground=endColor;
      int endAlign=numberAlignment;
      numberAlignment=this.savedNumberAlignment;
      this.savedNumberAlignment=endAlign;
    }
    
    /**
     * Performs the undo
     */
    @Override
    public void undo()
    {
      // The inherited format fields are restored first, then the block specific ones.
      super.undo();
      swapValues();
    }

    /**
     * Performs the redo
     */
    @Override
    public void redo()
    {
      super.redo();
      swapValues();
    }
  
  }  
}
