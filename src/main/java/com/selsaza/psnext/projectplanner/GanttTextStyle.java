package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Font;
import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class GanttTextStyle implements Externalizable, StyleSheet.StyleSheetProvider, ItemReferencer
{
	/**
	 * The data for each level.
	 */
	public static class LevelStyle implements Externalizable
	{
		private Font font;
		private Color color;
		private Color backgroundColor;
		
		public static final long serialVersionUID = -4952832886874921659L;
	
		/**
		 * Create the style for this level.
		 */
		public LevelStyle()
		{
			this(10);
		}
		public LevelStyle(int fontSize)
		{
			font = null;
			createFont(fontSize);
			color = Color.black;
			backgroundColor = Color.white;
		}
		public LevelStyle(LevelStyle other)
		{
			// Font and colors are shared with the other style rather than rebuilt.
			font = other.font;
			color = other.color;
			backgroundColor = other.backgroundColor;
		}
		/**
		 * Instantiate the font with the given font size,
		 * if graphics are enabled.
		 */
		private void createFont(int fontSize)
		{
			if (Util.isGraphicsEnabled())
				font = new Font("SansSerif", Font.PLAIN, fontSize);
		}
		
		public boolean equals(Object object)
		{
			if (!(object instanceof LevelStyle)) return false;

			LevelStyle other = (LevelStyle)object;

			if (!color.equals(other.color)) return false;
			if (!backgroundColor.equals(other.backgroundColor)) return false;
			// A null font equals only another null font, so styles created without graphics still
			// compare equal to each other.
			if (font == null) return (other.font == null);
			return font.equals(other.font);
		}
	
		public Object clone()
		{
			return new LevelStyle(this);
		}
		
		/**
		 * Save the settings onto the stream.
		 *
		 * @param   out        Save the settings onto this stream.
		 */
		public void writeExternal(ObjectOutput out)
			throws java.io.IOException
		{
			int version = 0;
			out.writeInt(version); 	// version number
			out.writeObject(font);
			out.writeObject(color);
			out.writeObject(backgroundColor);
		}
		
		/**
		 * Read the settings from the stream.
		 *
		 * @param   in        Read the settings from this stream.
		 */
		public void readExternal(ObjectInput in)
			throws java.io.IOException, java.lang.ClassNotFoundException
		{
			in.readInt(); 	// version number
			// The stored font goes through Util.resolveFont before use; it may be null when the
			// writer had no graphics.
			font = Util.resolveFont((Font)in.readObject());
			color = (Color)in.readObject();
			backgroundColor = (Color)in.readObject();
		}
		
		public String toString()
		{
			// This throws when font is null, for example on a headless system.
			return font.getFontName() + " " + font.getSize();
		}
		
		public Color getBackgroundColor() { return backgroundColor; }
		/**
		 * This creates a 10 point font on first access when none was made at construction.
		 */
		public Font getFont() { if (font==null) createFont(10); return font; }
		public Color getColor() { return color; }
		public void setBackgroundColor(Color c) { backgroundColor = c; }
		public void setFont(Font f) { font = f; }
		public void setColor(Color c) { color = c; }
	}
	
	public static final long serialVersionUID = -2162553331749241191L;
	
	private LevelStyle[] levelStyles;
	public StyleSheet styleSheet;
	
	public GanttTextStyle()
	{
		levelStyles = new LevelStyle[10];
		// Sizes step down by two per level and stop at 8: level 0 gets 14, level 1 gets 12, level
		// 2 gets 10, and levels 3 to 9 get 8.
		for (int i=0; i<10; i++)
			levelStyles[i] = new LevelStyle(Math.max(14-i*2, 8));
	}
	
	public GanttTextStyle(GanttTextStyle other)
	{
		levelStyles = new LevelStyle[10];
		// Exactly ten levels are copied, so other must hold at least ten.
		for (int i=0; i<10; i++)
			levelStyles[i] = (LevelStyle)other.levelStyles[i].clone();
		// The style sheet is shared, not copied.
		styleSheet = other.styleSheet;
	}
	
	public Object clone()
	{
		return new GanttTextStyle(this);
	}
	
	/**
	 * Save the settings onto the stream.
	 *
	 * @param   out        Save the settings onto this stream.
	 */
	public void writeExternal(ObjectOutput out)
		throws java.io.IOException
	{
		int version = 1;
		out.writeInt(version); 	// version number
		out.writeObject(levelStyles);
		out.writeObject(styleSheet);
	}
	
	/**
	 * Read the settings from the stream.
	 *
	 * @param   in        Read the settings from this stream.
	 */
	public void readExternal(ObjectInput in)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		int version = in.readInt(); 	// version number
		levelStyles = (LevelStyle[])in.readObject();
		// The style sheet is read only from version 1 on; a version 0 stream leaves it null.
		if (version > 0)
			styleSheet = (StyleSheet)in.readObject();
	}
	
	public boolean resolveStyleSheet(Sandbox sandbox)
	{
		if (styleSheet != null) {
			// For a saved stylesheet, use the instance the sandbox returns
			if (styleSheet.getInternalId() > 0) {
				StyleSheet foo = sandbox.findStyleSheet(styleSheet);
				if (foo != null) {
					styleSheet = foo;
					return true;
				}
			}
			if (!styleSheet.prepare(sandbox))
				styleSheet = null;
		}
		// This always returns true, even after the sheet has been dropped.
		return true;
	}
	
	/**
	 * @return true if this structure references the indicated item
	 */
	public boolean referencesItem(Object boss)
	{
		return (styleSheet == boss);
	}

	public BasicStyle getBaseStyle() { return styleSheet; }

	/**
	 * Puts the style sheet of the text styles, under its id, into the map.
	 */
	public void collectStyleSheets(Sandbox sandbox, Map<Long, StyleSheet> map)
	{
		if (styleSheet != null)
			map.put(styleSheet.getInternalId(), styleSheet);
	}
	
	public void remapStyleSheet(Sandbox sandbox, Map remap)
	{
		if (styleSheet != null)
			styleSheet = sandbox.remapStyleSheet(styleSheet, remap);
	}
	
	public LevelStyle getLevelStyle(int level)
	{
		// level must be between 0 and the array length minus one.
		return levelStyles[level];
	}
}
