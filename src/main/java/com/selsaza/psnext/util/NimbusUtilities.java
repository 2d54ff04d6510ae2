/*
 * Holds one shared PainterProvider whose fields keep the current Nimbus painter overrides, with
 * static methods that delegate to it. initCustomNimbus loads a version-specific customization
 * class reflectively and passes the provider to it as a callback, so that class can fill the
 * setters while application code reads the painters through the static getters. The text-field
 * painters set that way are applied per component through Nimbus client-property overrides. The
 * remaining static helpers derive colours from UIManager keys, build gradients reflectively and
 * interpolate ARGB colours.
 */
package com.selsaza.psnext.util;

import com.selsaza.customnimbus.common.PainterProvider;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Paint;
import java.lang.reflect.Constructor;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Utilities that help in dealing with the "Nimbus" LookAndFeel 
 * in swing.
 */
public class NimbusUtilities {
	
	/* the helper object that will carry out the interface to Nimbus */
	public static final PainterProvider painterProvider = new PainterProvider() {
		
		/* internal variables that hold the current "overrides": painters 
		 * that are applied to Nimbus components
		 */
		private HeaderPainter columnsHeaderPainter = null;
		// Header and button painters start as null, and their getters return null until the
		// matching setter has been called.
		private HeaderPainter rowsHeaderPainter = null;
		private ButtonPainter mouseOverButtonPainter = null;
		private ButtonPainter pressedButtonPainter = null;
		// These six painters are read only by setTextFieldOverrides.
		private Object disabledBackgroundPainter = null;
		private Object enabledBackgroundPainter = null;
		private Object selectedBackgroundPainter = null;
		private Object disabledBorderPainter = null;
		private Object focusedBorderPainter = null;
		private Object enabledBorderPainter = null;
		
		@Override
		public void initCustomNimbus(double javaVersion) {
			// getDeclaredMethod plus invoke with a null target means init must be a static method
			// declared on that class taking (Map, PainterProvider); the look-and-feel defaults are
			// passed as the Map.
			try {
				String className;
				
				/* decide which Nimbus implementation needs to be used */ 
				if (javaVersion<1.7) {
					// Below 1.7 picks the j6 class, e.g. 1.6; 1.7, 1.8 and higher pick j7. Any
					// Throwable from loading or invoking is caught and only reported.
					className = "com.selsaza.customnimbus.j6.CustomNimbus";
				}
				else {
					className = "com.selsaza.customnimbus.j7.CustomNimbus";
				}
				
				/* load the implementation class and run its "init" method, 
				 * passing a set of default values and this helper object as the callback
				 */ 
				Class.forName(className)
					.getDeclaredMethod("init", new Class<?>[] {
						Map.class,
						PainterProvider.class,
						})
					.invoke(null, new Object[] {
						UIManager.getLookAndFeelDefaults(),
						this,
						});
			}
			catch (Throwable t) {
				/* there was a problem; abort */
				ErrorProcessing.reportWithContext(t, "Selsaza specific Nimbus customizations could not be applied.\n(This does not affect functionality.)");
			}
		}

		@Override
		public HeaderPainter getOverrideHeaderPainterForColumns() {
			return columnsHeaderPainter;
		}

		@Override
		public void setOverrideHeaderPainterForColumns(HeaderPainter columnsHeaderPainter) {
			this.columnsHeaderPainter = columnsHeaderPainter;
		}

		@Override
		public HeaderPainter getOverrideHeaderPainterForRows() {
			return rowsHeaderPainter;
		}

		@Override
		public void setOverrideHeaderPainterForRows(HeaderPainter rowsHeaderPainter) {
			this.rowsHeaderPainter = rowsHeaderPainter;
		}

		@Override
		public ButtonPainter getOverrideMouseOverButtonPainter() {
			return mouseOverButtonPainter;
		}
	
		@Override
		public void setOverrideMouseOverButtonPainter(ButtonPainter mouseOverButtonPainter) {
			this.mouseOverButtonPainter = mouseOverButtonPainter;
		}
	
		@Override
		public ButtonPainter getOverridePressedButtonPainter() {
			return pressedButtonPainter;
		}
	
		@Override
		public void setOverridePressedButtonPainter(ButtonPainter pressedButtonPainter) {
			this.pressedButtonPainter = pressedButtonPainter;
		}

		@Override
		public void setbackgroundDisabledPainter(Object object) {
			this.disabledBackgroundPainter = object;
		}

		@Override
		public void setbackgroundEnabledPainter(Object object) {
			this.enabledBackgroundPainter = object;
		}

		@Override
		public void setbackgroundSelectedPainter(Object object) {
			this.selectedBackgroundPainter = object;
		}

		@Override
		public void setborderDisabledPainter(Object object) {
			this.disabledBorderPainter = object;
		}

		@Override
		public void setborderFocusedPainter(Object object) {
			this.focusedBorderPainter = object;
		}

		@Override
		public void setborderEnabledPainter(Object object) {
			this.enabledBorderPainter = object;
		}
	
	
		@Override
		public void setTextFieldOverrides(JComponent field) {
			// With InheritDefaults set, Nimbus layers the per-component UIDefaults over its own
			// defaults instead of replacing them.
			field.putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.TRUE);
			UIDefaults d = new UIDefaults();
			
			// The content margins are applied whether or not painters have been supplied.
			d.put("TextField.contentMargins", new Insets(3,4,3,4));

			// The disabled background painter alone decides whether all six painters are put; the
			// other five go in as they are.
			if (disabledBackgroundPainter != null) {
				d.put("TextField[Disabled].backgroundPainter", disabledBackgroundPainter);
				d.put("TextField[Enabled].backgroundPainter", enabledBackgroundPainter);
				d.put("TextField[Selected].backgroundPainter", selectedBackgroundPainter);
				d.put("TextField[Disabled].borderPainter", disabledBorderPainter);
				d.put("TextField[Focused].borderPainter", focusedBorderPainter);
				d.put("TextField[Enabled].borderPainter", enabledBorderPainter);
			}
			field.putClientProperty("Nimbus.Overrides", d); 
			// updateUI rebuilds the UI delegate so it picks up the new overrides.
			field.updateUI();
		}
	};

	/**
	 * These getters return whatever the customization stored, or null if initCustomNimbus has not
	 * run or did not set them.
	 */
	public static PainterProvider.HeaderPainter getColumnHeaderPainter() {
		return painterProvider.getOverrideHeaderPainterForColumns();
	}

	/** The painter of header backgrounds (the column header painter). */
	public static PainterProvider.HeaderPainter getHeaderPainter() {
		return getColumnHeaderPainter();
	}

	public static PainterProvider.HeaderPainter getRowHeaderPainter() {
		return painterProvider.getOverrideHeaderPainterForRows();
	}

	public static PainterProvider.ButtonPainter getMouseOverButtonPainter() {
		return painterProvider.getOverrideMouseOverButtonPainter();
	}

	public static PainterProvider.ButtonPainter getPressedButtonPainter() {
		return painterProvider.getOverridePressedButtonPainter();
	}

	public static void initCustomNimbus(double version) {
		painterProvider.initCustomNimbus(version);
	}

	public static void setTextFieldOverrides(JComponent p) {
		painterProvider.setTextFieldOverrides(p);
	}
	
	public static void setContentMargins(JComponent field, Insets i) {
		// Does nothing unless Util.isLookAndFeel(4) returns true.
		if (Util.isLookAndFeel(4)) {
			String uiClassID = field.getUIClassID();
			// Strips the trailing "UI" from the class ID, e.g. "TextFieldUI" becomes "TextField",
			// giving the key "TextField.contentMargins". This replaces any earlier
			// Nimbus.Overrides on the component, including one set by setTextFieldOverrides.
			String prefix = uiClassID.substring(0, uiClassID.length() - 2);
			UIDefaults d = new UIDefaults();
			field.putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.TRUE);
			d.put(prefix + ".contentMargins", i);
			field.putClientProperty("Nimbus.Overrides", d); 
			field.updateUI();
		}
	}
	
    public static Color deriveColor(String nimbusKey, float hShift, float sShift, float bShift, int aShift) {
        // Returns null when the key has no colour in UIManager.
        Color origColor = UIManager.getColor(nimbusKey);
        Color result = null;
        
        if ( origColor != null ) {
	            
            float[] hsb = Color.RGBtoHSB(origColor.getRed(), origColor.getGreen(), origColor.getBlue(), null);
            // Each HSB shift is clamped separately, e.g. brightness 0.9 with bShift 0.2 becomes
            // 1.0.
            hsb[0] = clampUnit( hsb[0] + hShift );
            hsb[1] = clampUnit( hsb[1] + sShift );
            hsb[2] = clampUnit( hsb[2] + bShift );
            
            int alpha = clampAlpha( origColor.getAlpha() + aShift);
            
            // HSBtoRGB sets the top byte to opaque, so it is masked off before the clamped alpha
            // is placed there; & binds tighter than |.
            int rgb = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) & 0x00FFFFFF | (alpha << 24);
            result =new Color(rgb, true);
            
        }
        
        return result;
    }

    // adjusts the hsb values to be within bounds
    public static float clampUnit( float edge ) {
        // E.g. -0.1 becomes 0 and 1.3 becomes 1; values inside 0..1 pass unchanged.
        if ( edge < 0 ) {
            edge = 0;
        }
        else if ( edge > 1 ) {
            edge = 1;
        }
        return edge;
    }

    // adjusts the alpha values to be within bounds
    public static int clampAlpha( int edge ) {
        // E.g. alpha 200 with aShift 100 gives 300, clamped to 255.
        if ( edge < 0 ) {
            edge = 0;
        }
        else if ( edge > 255 ) {
            edge = 255;
        }
        return edge;
    }
	
    public static final Paint createLinearGradientPaint(float f1, float f2, float f3, float f4, float[] afloat, Color[] acolor) {
    	try {
    		// LinearGradientPaint rejects identical start and end points, so the end y is nudged
    		// when they coincide.
    		if (f1 == f3 && f2 == f4) {
    			f4 += 0.00001f; // gradient must have non-zero length
    		}
            // Created through reflection; any exception from lookup or construction ends in the
            // null return below.
            Class<?> linerGradientPaintclass = Class.forName("java.awt.LinearGradientPaint");
            if (linerGradientPaintclass == null) {
                return null;
            }
            Constructor<?> con = linerGradientPaintclass.getConstructor(new Class[] { Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, float[].class, Color[].class });
            return (Paint)con.newInstance(new Object[] {
            		new Float(f1), 
            		new Float(f2), 
            		new Float(f3), 
            		new Float(f4), 
            		afloat,
            		acolor
            		});
        }
        catch(Exception exception) {
            return null;
        }
    }

    public static final Color interpolateColor(Color color, Color color1, float f1) {
        // A null input gives plain white rather than an interpolated colour.
        if(color == null || color1 == null)
            return Color.white;
        return new Color(interpolateRgb(color, color1, f1), true);
    }

    public static int interpolateRgb(Color color, Color color1, float f1) {
	// Each channel moves by the difference times f1, rounded half up; e.g. red 0 to 255 at f1 =
	// 0.5 gives 0 + (int)(127.5 + 0.5) = 128.
	int i = color.getRed() + (int)((float)(color1.getRed() - color.getRed()) * f1 + 0.5F);
	int k = color.getGreen() + (int)((float)(color1.getGreen() - color.getGreen()) * f1 + 0.5F);
	int l = color.getBlue() + (int)((float)(color1.getBlue() - color.getBlue()) * f1 + 0.5F);
	int i1 = color.getAlpha() + (int)((float)(color1.getAlpha() - color.getAlpha()) * f1 + 0.5F);
        // Packs the four channels as ARGB, each masked to 8 bits.
        return (i1 & 0xff) << 24 | (i & 0xff) << 16 | (k & 0xff) << 8 | l & 0xff;
    }
}
