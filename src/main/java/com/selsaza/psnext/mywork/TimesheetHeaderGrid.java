/*
 * A header-only grid that sits over a TimesheetGrid and shows three column titles in the active
 * preference's bold font, with no data rows. Its preferred height comes from the visual height of
 * that font. It observes the active preference and clears its cached row heights on each
 * notification. A double click on the header row opens the user options dialog at that preference,
 * and any error there is reported rather than thrown.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

public class TimesheetHeaderGrid extends Grid implements MouseListener, Observer {


	public static ResourceBundle resources = ExtResourceBundle.forBaseName("mywork.TimesheetHeaderGrid");
	public static final String[] columnTitles;
	/**
	 * Titles are loaded once, when the class initializes, and TimesheetHeaderDataModel reads the
	 * same array.
	 */
	static
	{
		columnTitles = new String[] {resources.getString("Task"), resources.getString("Hours"), resources.getString("Details")};        
	}
	public TimesheetHeaderRenderer headerRenderer;

	public TimesheetGrid timesheetGrid;
	public TimesheetPreference.TimesheetPreferenceContainer preferenceContainer;
	public SimpleRowModel rowModel;
	
	public TimesheetHeaderGrid(TimesheetGrid prefsGrid) {
		super(new TimesheetHeaderDataModel(0,3), null, null, false, false);
		headerRenderer = new TimesheetHeaderRenderer();
		timesheetGrid = prefsGrid;
		preferenceContainer = prefsGrid.preferencesContainer;
		rowModel = new SimpleRowModel();
		setRowModel(rowModel);
		// Only the preference active at this moment is observed; a preference that becomes active
		// later is not registered.
		preferenceContainer.getActivePreference().addObserver(this);
		getGridArea().addMouseListener(this);
		setAutoResize(true);
	}

	@Override
	public Color getGridBackground()
	{
		return Color.white;
	}

	@Override
	public boolean isHeaderGrid()
	{
		return true;
	}

    @Override
    public Dimension getPreferredSize()
    {
        // Height is the visual height of an M in the bold font plus 11 pixels, so 9 gives 20; the
        // width is reported as 0. getGraphics must return a context here.
        FontRenderContext fontrendercontext = ((Graphics2D)getGraphics()).getFontRenderContext();
        GlyphVector glyphvector = preferenceContainer.getActivePreference().getBoldFont().createGlyphVector(fontrendercontext, "M");
        int preferredheight = (int)(glyphvector.getVisualBounds().getHeight()) + 11;
        return new Dimension(0, preferredheight);
    }

	/**
	 * Unlike getPreferredSize, this sets the height to the bare glyph height without the 11-pixel
	 * padding and keeps the current width. It does nothing while no graphics context exists.
	 */
	public void refreshHeight()
	{
	    int width = getWidth();
	    Graphics2D graphics = (Graphics2D) getGraphics();
	    if (graphics == null)
	      return;
        FontRenderContext context = graphics.getFontRenderContext();
        GlyphVector vector = preferenceContainer.getActivePreference().getBoldFont().createGlyphVector(context, "M");
        int height = (int)vector.getVisualBounds().getHeight();
        setSize(new Dimension(width, height));
	}
	
    /**
     * The header row (-1) takes the whole component height and every other row 0 pixels, so data
     * rows occupy no space.
     */
    class SimpleRowModel extends DefaultGridRowModel
    {
        public SimpleRowModel()
        {
            invalidateCache();
        }

        @Override
        public void invalidateCache()
        {
            super.invalidateCache();
        }

        @Override
        public boolean isRowHidden(int rowIndex)
        {
            return false;
        }

        @Override
        public int getRowHeight(int rowIndex)
        {
            if(rowIndex == -1)
                return TimesheetHeaderGrid.this.getHeight();
            else
                return 0;
        }
    } // end SimpleRowModel
	/**
	 * Every cell is drawn in the bold font and never highlighted.
	 */
	@Override
	public void configureRenderer(int rowIndex, int columnIndex, GridCellRendererInfo renderInfo) 
	{
		super.configureRenderer(rowIndex, columnIndex, renderInfo);
		renderInfo.setFont(preferenceContainer.getActivePreference().getBoldFont());
		renderInfo.setHighlighted(false);
	}
	
	@Override
	public void update(Observable o, Object arg) {
		rowModel.invalidateCache();
		
	}
	
	@Override
	public GridCellRenderer getCellRenderer(int gridID, int col, Object value) {
		return headerRenderer;
	}
	
	/**
	 * Clears the bottom, right and left borders; the top border stays as the superclass set it.
	 */
	@Override
	public void prepareBorderInfo(int rowIndex, int columnIndex, GridCellBorderInfo borderInfo) {

        super.prepareBorderInfo(rowIndex, columnIndex, borderInfo);
        borderInfo.borderBottom = false;
        borderInfo.borderRight = false;
        borderInfo.borderLeft = false;

    }

	@Override
	public void mouseClicked(MouseEvent arg0)
	{
	}

	@Override
	public void mouseEntered(MouseEvent arg0)
	{
	}

	@Override
	public void mouseExited(MouseEvent arg0)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	/**
	 * Acts only on a multi-click that no other listener consumed and that lands on the header row
	 * (-1). Any Throwable is reported instead of leaving the listener.
	 */
	@Override
	public void mousePressed(MouseEvent evt)
	{
		try
		{
			if(evt.getClickCount() > 1 && !evt.isConsumed() && getRowAtPoint(evt.getPoint()) == -1)
			{
				UserOptionsMasterDialog userSetupDialog = new UserOptionsMasterDialog();
				userSetupDialog.selectNodeByItem(preferenceContainer.getActivePreference());
				userSetupDialog.restoreWindowState();

				repaint();
			}	
		}
		catch(Throwable exception)
		{
			ErrorProcessing.reportWithContext(exception, "Exception caught in TimesheetGrid.mousePressed");
		}		
	}
}
