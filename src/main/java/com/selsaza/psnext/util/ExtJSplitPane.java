package com.selsaza.psnext.util;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JSplitPane;

/*
 * Split pane with a thin divider. The {@link #getSplitterMetrics()} and {@link #applySplitterMetrics(SplitterMetrics)}
 * API can be used to get / set the splitter; a divider placed at the right-hand edge of the pane is kept there.
 */

public class ExtJSplitPane extends JSplitPane
{
	public ExtJSplitPane()
	{
		super();
		configureSplitter();
	}
	
	public ExtJSplitPane(int newOrientation)
	{
		super(newOrientation);
		configureSplitter();
	}
	
	public ExtJSplitPane(int newOrientation, boolean newContinuousLayout)
	{
		super(newOrientation, newContinuousLayout);
		configureSplitter();
	}    
	
	private void configureSplitter()
	{
		setOneTouchExpandable(false);
		// A 5-pixel divider with no one-touch arrows gives the thin splitter.
		setDividerSize(5);		
	}

	public static boolean isDividerProperty(String name)
	{
		// Both the current and the last divider location count as divider changes.
		return name.equals("dividerLocation") || name.equals("lastDividerLocation");
	}
		
	public static boolean isDividerChange(PropertyChangeEvent e)
	{
		return isDividerProperty( e.getPropertyName() );
	}
		
	public static boolean isDividerEvent(PropertyChangeEvent e)
	{
		return isDividerChange(e);
	}

	/**
	 * Externalizable snapshot of the divider location and the last divider location of a split pane.
	 */
	public static class SplitterMetrics implements Externalizable
	{
		public static final long serialVersionUID = 958985689145245151L;

		// dividerLocation may be Integer.MAX_VALUE, meaning the divider sits at the right-hand edge
		// of the pane.
		private int dividerLocation;
		private int lastDividerLocation;

		public SplitterMetrics()
		{
			this( 0, 0 );
		}

		public SplitterMetrics( int dividerLocation, int lastDividerLocation )
		{
			this.dividerLocation = dividerLocation;
			this.lastDividerLocation = lastDividerLocation;
		}

		public SplitterMetrics( SplitterMetrics r )
		{
			this( r.dividerLocation, r.lastDividerLocation );
		}

		/**
		 * @see java.io.Externalizable#readExternal(ObjectInput)
		 */
		@Override
		public void readExternal( ObjectInput arg0 ) throws IOException, ClassNotFoundException
		{
			// leading entry is unused
			arg0.readInt();
			
			dividerLocation = arg0.readInt();
			lastDividerLocation = arg0.readInt();
		}

		/**
		 * @see java.io.Externalizable#writeExternal(ObjectOutput)
		 */
		@Override
		public void writeExternal( ObjectOutput arg0 ) throws IOException
		{
			// see above in readExternal()
			arg0.writeInt(0);
			
			arg0.writeInt( dividerLocation );
			arg0.writeInt( lastDividerLocation );
		}

		/**
		 * Returns the divider location.
		 */
		public int getDividerLocation2()
		{
			return dividerLocation;
		}
		
		/**
		 * Returns the last divider location.
		 */
		public int getLastDividerLocation2()
		{
			return lastDividerLocation;
		}
	}
	
	public SplitterMetrics getSplitterMetrics()
	{
		int location = getDividerLocation();
		// A location within one divider width of the far edge is treated as the edge itself, so
		// it survives a change in pane size.
		if ( location >= ( ( getOrientation() == VERTICAL_SPLIT ? getHeight() : getWidth() ) - getDividerSize() ) )
		{
			// divider at the right-hand edge: store it as Integer.MAX_VALUE
			location = Integer.MAX_VALUE;
		}
		
		return new SplitterMetrics( location, getLastDividerLocation() );
	}

	public void applySplitterMetrics( SplitterMetrics metrics )
	{
		// Integer.MAX_VALUE stands for the right-hand edge of the pane.
		// lastDividerLocation is saved and restored around setDividerLocation() so that
		// the stored last location is applied afterwards.
		
		int last = lastDividerLocation;
		lastDividerLocation = getDividerLocation();

		int location = metrics.getDividerLocation2();
		// Negative locations have no pixel meaning and fall back to a proportional split at the
		// middle.
		if (location >= 0)
		{
			if( location == Integer.MAX_VALUE )
			{
				// For example, with width 800 and divider size 5 the divider is put at 795.
				location = ( getOrientation() == VERTICAL_SPLIT ? getHeight() : getWidth() ) - getDividerSize();
			}

			setDividerLocation( location );
		}
		else
		{
			// undefined, force it to default
			setDividerLocation( 0.5 );			
		}

		lastDividerLocation = last;
		setLastDividerLocation( metrics.getLastDividerLocation2() );
	}

	public SplitterMetrics getMetrics()
	{
		return getSplitterMetrics();
	}

	public void applyMetrics( SplitterMetrics metrics )
	{
		applySplitterMetrics( metrics );
	}
}
