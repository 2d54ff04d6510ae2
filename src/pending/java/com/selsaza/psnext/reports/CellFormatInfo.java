package com.selsaza.psnext.reports;

import com.selsaza.psnext.undo.ExtUndoManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CellFormatInfo extends FormatInfo implements Externalizable
{
	/** Width mode: automatic; else fixed (width in points) or a fraction of the line (width). */
	public boolean autoWidth = true;
	public boolean fixedWidth = false;
	public double width = 1.0;

	public CellFormatInfo()
	{
	}

	public CellFormatInfo(CellFormatInfo other)
	{
		super(other);
		
		this.formatId = other.formatId;
		this.visible = other.visible;
		this.enabled = other.enabled;
		this.scale = other.scale;
		this.decimals = other.decimals;
        this.locked = other.locked;
        this.highlighted = other.highlighted;
		this.autoWidth = other.autoWidth;
		this.fixedWidth = other.fixedWidth;
		this.width = other.width;
	}

	public boolean isFixedWidth()
	{
		return !autoWidth && fixedWidth;
	}
	
	/**
	 * The undo snapshot is taken before the copy, so it holds the old settings. Only the four
	 * display settings are copied; formatId, locked and highlighted stay as they are.
	 */
	public void assign(CellFormatInfo other)
	{
		recordUndo2();
		
		copyDisplaySettings(other);
	}
	
	/**
	 * Takes from the fallback format the settings this one leaves unset: borders, font and
	 * colors each come over only when not set here.
	 */
	public void mergeFrom(CellFormatInfo fallback)
	{
		if (fallback == null)
			return;
		copyFrom(fallback, !applyBorders && fallback.applyBorders, !colorsSet && fallback.colorsSet, !fontSet && fallback.fontSet, false, false);
	}

	public void copyDisplaySettings(CellFormatInfo other)
	{
		this.visible = other.visible;
		this.enabled = other.enabled;
		this.scale = other.scale;
		this.decimals = other.decimals;
	}
	
	// true when every setting still has its default value
	public boolean isDefault()
	{
	    return (this.formatId == -1 && this.visible && this.enabled && this.scale == 1 && this.decimals == 0 && !this.locked && !this.highlighted);
	}
	
    @Override
    public boolean isLocked()
	{
    	return this.locked;
	}
    
    /**
     * Sets the locked field, the one that isLocked returns.
     */
    @Override
    public void setBorders(boolean lock)
    {
    	this.locked = lock;
    }

    public boolean isHighlighted()
    {
        return highlighted;
    }

	@Override
	public FormatInfo copy()
	{
		return new CellFormatInfo(this);
	}
	
	public boolean isEnabled6()
	{
		return this.enabled;
	}
	
	/**
	 * The span is stored in formatId, the same field that getFontHeight returns.
	 */
	@Override
	public void setColumnSpan(int span)
	{
		recordUndo2();
		
		this.formatId = span;
	}
	
	@Override
	public int getFontHeight()
	{
		return this.formatId;
	}
	
	/**
	 * Returns the visible field; isEnabled6 returns enabled.
	 */
	@Override
	public boolean isEnabled()
	{
		return this.visible;
	}
	
	public int formatId = -1;
	public boolean visible = true;
	public boolean enabled = true;
	public double scale = 1.0;
	public int decimals = 0;
    public boolean locked = false;
    public boolean highlighted = false;
		
	public void recordUndo2()
	{
		if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive())
		{
			ExtUndoManager.getActiveManager().addUndo(new UndoCellFormatInfoEdit("CellFormatInfo edit data"));
		}
	}
	
	 class UndoCellFormatInfoEdit extends UndoFormatInfoEdit
	 {
		public UndoCellFormatInfoEdit(String name)
		{
			super(name);
			
		    this.formatId = CellFormatInfo.this.formatId;
		    this.visible = CellFormatInfo.this.visible;
		    this.enabled = CellFormatInfo.this.enabled;
		    this.scale = CellFormatInfo.this.scale;
		    this.decimals = CellFormatInfo.this.decimals;
		    this.locked = CellFormatInfo.this.locked;
		    this.highlighted = CellFormatInfo.this.highlighted;
		}
		
		 /**
		  * Undo and redo both exchange every field with the snapshot, so running them in turn
		  * flips between the two states.
		  */
		 private void swapState()
		 {
			 int saveFormatId = CellFormatInfo.this.formatId; 
			 CellFormatInfo.this.formatId = this.formatId;
			 this.formatId = saveFormatId;
			 
			 boolean saveVisible = CellFormatInfo.this.visible;
			 CellFormatInfo.this.visible = this.visible;
			 this.visible = saveVisible;
			 
             boolean saveEnabled = CellFormatInfo.this.enabled; 
             CellFormatInfo.this.enabled = this.enabled;
             this.enabled = saveEnabled;

			 double saveScale = CellFormatInfo.this.scale;
			 CellFormatInfo.this.scale = this.scale;
			 this.scale = saveScale;
			 
			 int saveDecimals = CellFormatInfo.this.decimals;
			 CellFormatInfo.this.decimals = this.decimals;
			 this.decimals = saveDecimals;
			 
			 boolean saveLocked = CellFormatInfo.this.locked;
			 CellFormatInfo.this.locked = this.locked;
			 this.locked = saveLocked;
             
             boolean saveHighlighted = CellFormatInfo.this.highlighted;
             CellFormatInfo.this.highlighted = this.highlighted;
             this.highlighted = saveHighlighted;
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
		
		 public int formatId;
		 public boolean visible;
		 public boolean enabled;
		 public double scale;
		 public int decimals;
		 public boolean locked;
		 public boolean highlighted;
	}
	 
	 /**
	  * Changing this value makes streams written with the current value unreadable.
	  */
	 public static final long serialVersionUID = 1520591585750654382L;
	
	 @Override
	 public void writeExternal(ObjectOutput out) throws IOException
	 {
	 	super.writeExternal(out);
	 	
	 	// Version 2 stops after decimals, and version 4 adds locked and highlighted. The two extra
	 	// fields are written only when one of them is set, so a default cell keeps the shorter
	 	// form.
	 	// Version 5 adds the width settings, written only when they are not the defaults.
	 	boolean widthSet = !autoWidth || fixedWidth || width != 1.0;
	 	int iVersion = widthSet ? 5 : (locked||highlighted) ? 4:2;
	 	
	 	out.writeInt(iVersion);
		out.writeInt(this.formatId);
		out.writeBoolean(this.visible);
		out.writeBoolean(this.enabled);
		out.writeDouble(this.scale);
		out.writeInt(this.decimals);
        if ( iVersion > 2 )
        {
        	out.writeBoolean(this.locked);
        	out.writeBoolean(this.highlighted);
        }
        if ( iVersion > 4 )
        {
        	out.writeBoolean(this.autoWidth);
        	out.writeBoolean(this.fixedWidth);
        	out.writeDouble(this.width);
        }
	 }
	 
	 @Override
	 public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	 {
	 	super.readExternal(in);
	 	
	 	// Each version adds one field: 1 adds scale, 2 adds decimals, 3 adds locked and 4 adds
	 	// highlighted. Fields the stream lacks keep their current values.
	 	int iVersion = in.readInt();
	 	
		this.formatId = in.readInt();
		this.visible = in.readBoolean();
        this.enabled = in.readBoolean();
        // A version 0 stream holds an object in place of the later fields. It must still be read
        // so the stream stays aligned.
        if ( iVersion > 0 )
        {
			this.scale = in.readDouble();
	        if ( iVersion > 1 )
	        {
				this.decimals = in.readInt();
		        if ( iVersion > 2 )
		        {
					this.locked = in.readBoolean();
		            if ( iVersion > 3 )
		            {
				        this.highlighted = in.readBoolean();
		            }
		            if ( iVersion > 4 )
		            {
				        this.autoWidth = in.readBoolean();
				        this.fixedWidth = in.readBoolean();
				        this.width = in.readDouble();
		            }
		        }
	        }
        }
        else
        {
        	// the object stored here is read and ignored
        	in.readObject();
        }
	 }
}
