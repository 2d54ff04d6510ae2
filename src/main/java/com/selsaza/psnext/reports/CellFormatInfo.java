package com.selsaza.psnext.reports;

import com.selsaza.psnext.undo.ExtUndoManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CellFormatInfo extends FormatInfo implements Externalizable
{
	/** Label width mode: proportional (preferred size); else fixed (scale in points) or a ratio (scale). */
	public boolean proportional = true;
	public boolean inches = false;
	/** Text alignment (SwingConstants code, -1 unset) and text position relative to the icon (0-3). */
	public int alignment = -1;
	public int position = 0;
	public boolean expandable = true;
	public boolean autoFit = true;
	public boolean autoFormat = true;
	public boolean truncating = false;

	public CellFormatInfo()
	{
	}

	public CellFormatInfo(CellFormatInfo other)
	{
		super(other);
		
		this.ordinal = other.ordinal;
		this.visible = other.visible;
		this.enabled = other.enabled;
		this.scale = other.scale;
		this.span = other.span;
        this.locked = other.locked;
        this.highlighted = other.highlighted;
		this.proportional = other.proportional;
		this.inches = other.inches;
		this.alignment = other.alignment;
		this.position = other.position;
		this.expandable = other.expandable;
		this.autoFit = other.autoFit;
		this.autoFormat = other.autoFormat;
		this.truncating = other.truncating;
	}

	@Override
	public void setAlignment(int align)
	{
		recordUndo2();
		this.alignment = align;
	}

	@Override
	public short getAlignment()
	{
		return (short) alignment;
	}

	public boolean isTruncating()
	{
		return truncating;
	}

	public void setEnabled(boolean enabled)
	{
		recordUndo2();
		this.enabled = enabled;
	}

	/** Its callers (Cell, Line, ReportMatrix) read true as an automatic width, false as a set one. */
	public boolean isFixedWidth()
	{
		return proportional;
	}
	
	/**
	 * The undo snapshot is taken before the copy, so it holds the old settings. Only the four
	 * display settings are copied; ordinal, locked and highlighted stay as they are.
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
		this.span = other.span;
	}
	
	// true when every setting still has its default value
	public boolean isDefault()
	{
	    return (this.ordinal == -1 && this.alignment == -1 && this.position == 0 && this.proportional && !this.inches && this.visible && this.enabled && this.scale == 1 && this.span == 0 && !this.locked && !this.highlighted);
	}
	
    @Override
    public boolean isLocked()
	{
    	return this.locked;
	}
    
    public void setLocked(boolean lock)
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
	
	public boolean isVisible()
	{
		return this.visible;
	}
	
	@Override
	public void setColumnSpan(int span)
	{
		recordUndo2();
		
		this.span = span;
	}
	
	@Override
	public boolean isEnabled()
	{
		return this.enabled;
	}
	
	public int ordinal = -1;
	public boolean visible = true;
	public boolean enabled = true;
	public double scale = 1.0;
	public int span = 0;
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
			
		    this.ordinal = CellFormatInfo.this.ordinal;
		    this.visible = CellFormatInfo.this.visible;
		    this.enabled = CellFormatInfo.this.enabled;
		    this.scale = CellFormatInfo.this.scale;
		    this.span = CellFormatInfo.this.span;
		    this.locked = CellFormatInfo.this.locked;
		    this.highlighted = CellFormatInfo.this.highlighted;
		    this.alignment = CellFormatInfo.this.alignment;
		}
		
		 /**
		  * Undo and redo both exchange every field with the snapshot, so running them in turn
		  * flips between the two states.
		  */
		 private void swapState()
		 {
			 int saveFormatId = CellFormatInfo.this.ordinal; 
			 CellFormatInfo.this.ordinal = this.ordinal;
			 this.ordinal = saveFormatId;
			 
			 boolean saveVisible = CellFormatInfo.this.visible;
			 CellFormatInfo.this.visible = this.visible;
			 this.visible = saveVisible;
			 
             boolean saveEnabled = CellFormatInfo.this.enabled; 
             CellFormatInfo.this.enabled = this.enabled;
             this.enabled = saveEnabled;

			 double saveScale = CellFormatInfo.this.scale;
			 CellFormatInfo.this.scale = this.scale;
			 this.scale = saveScale;
			 
			 int saveDecimals = CellFormatInfo.this.span;
			 CellFormatInfo.this.span = this.span;
			 this.span = saveDecimals;
			 
			 boolean saveLocked = CellFormatInfo.this.locked;
			 CellFormatInfo.this.locked = this.locked;
			 this.locked = saveLocked;
             
             boolean saveHighlighted = CellFormatInfo.this.highlighted;
             CellFormatInfo.this.highlighted = this.highlighted;
             this.highlighted = saveHighlighted;

             int saveAlignment = CellFormatInfo.this.alignment;
             CellFormatInfo.this.alignment = this.alignment;
             this.alignment = saveAlignment;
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
		
		 public int ordinal;
		 public boolean visible;
		 public boolean enabled;
		 public double scale;
		 public int span;
		 public boolean locked;
		 public boolean highlighted;
		 public int alignment;
	}
	 
	 /**
	  * Changing this value makes streams written with the current value unreadable.
	  */
	 public static final long serialVersionUID = 1520591585750654382L;
	
	 @Override
	 public void writeExternal(ObjectOutput out) throws IOException
	 {
	 	super.writeExternal(out);
	 	
	 	// Version 2 stops after span, and version 4 adds locked and highlighted. The two extra
	 	// fields are written only when one of them is set, so a default cell keeps the shorter
	 	// form.
	 	// Version 5 adds the width settings, written only when they are not the defaults.
	 	// Version 6 adds the alignment, position and layout flags, written only when not the defaults.
	 	boolean widthSet = !proportional || inches;
	 	boolean layoutSet = alignment != -1 || position != 0 || !expandable || !autoFit || !autoFormat || truncating;
	 	int iVersion = layoutSet ? 6 : widthSet ? 5 : (locked||highlighted) ? 4:2;
	 	
	 	out.writeInt(iVersion);
		out.writeInt(this.ordinal);
		out.writeBoolean(this.visible);
		out.writeBoolean(this.enabled);
		out.writeDouble(this.scale);
		out.writeInt(this.span);
        if ( iVersion > 2 )
        {
        	out.writeBoolean(this.locked);
        	out.writeBoolean(this.highlighted);
        }
        if ( iVersion > 4 )
        {
        	out.writeBoolean(this.proportional);
        	out.writeBoolean(this.inches);
        }
        if ( iVersion > 5 )
        {
        	out.writeInt(this.alignment);
        	out.writeInt(this.position);
        	out.writeBoolean(this.expandable);
        	out.writeBoolean(this.autoFit);
        	out.writeBoolean(this.autoFormat);
        	out.writeBoolean(this.truncating);
        }
	 }
	 
	 @Override
	 public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	 {
	 	super.readExternal(in);
	 	
	 	// Each version adds one field: 1 adds scale, 2 adds span, 3 adds locked and 4 adds
	 	// highlighted. Fields the stream lacks keep their current values.
	 	int iVersion = in.readInt();
	 	
		this.ordinal = in.readInt();
		this.visible = in.readBoolean();
        this.enabled = in.readBoolean();
        // A version 0 stream holds an object in place of the later fields. It must still be read
        // so the stream stays aligned.
        if ( iVersion > 0 )
        {
			this.scale = in.readDouble();
	        if ( iVersion > 1 )
	        {
				this.span = in.readInt();
		        if ( iVersion > 2 )
		        {
					this.locked = in.readBoolean();
		            if ( iVersion > 3 )
		            {
				        this.highlighted = in.readBoolean();
		            }
		            if ( iVersion > 4 )
		            {
				        this.proportional = in.readBoolean();
				        this.inches = in.readBoolean();
		            }
		            if ( iVersion > 5 )
		            {
				        this.alignment = in.readInt();
				        this.position = in.readInt();
				        this.expandable = in.readBoolean();
				        this.autoFit = in.readBoolean();
				        this.autoFormat = in.readBoolean();
				        this.truncating = in.readBoolean();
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
