package com.selsaza.psnext.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * <p>
 * A sidebar panel for collapsable tool bars.
 * Place a sidebar to the left or right within a borderLayout for
 * maximum effectiveness.
 * <p>
 * On a click of the toggle button it collapses or expands the content.
 */
public class SideBar extends JPanel implements ActionListener
{

	public static ResourceBundle resources = ExtResourceBundle.forBaseName("util.SideBar");

	/** The content panel that is collapsable by clicking. */
	public Component content;
	/** The toggle button. */
	public JButton toggleButton;
	/** True if the panels are currently collapsed */
	public boolean collapsed;
	/** icons to switch between states */
	public Icon collapsedIcon;
	public Icon expandedIcon;

	/**
	 * Set the sidebar to the state of the content.
	 */
	private void updateState()
	{
		collapsed = !content.isVisible();
		toggleButton.setIcon(collapsed ? collapsedIcon : expandedIcon);
		toggleButton.setToolTipText(collapsed ? resources.getString("Show_sidebar") : resources.getString("Hide_sidebar"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		collapsed = !collapsed;
		content.setVisible(!collapsed);
		toggleButton.setIcon(collapsed ? collapsedIcon : expandedIcon);
		setSize(0,0);
	}

	public static void updateSideBar(SideBar bar)
	{
		bar.updateState();
	}

	public static class ContentVisibilityListener extends ComponentAdapter
	{
		public SideBar sideBar;

		@Override
		public void componentHidden(ComponentEvent e)
		{
			SideBar.updateSideBar(this.sideBar);
		}

		@Override
		public void componentShown(ComponentEvent e)
		{
			SideBar.updateSideBar(this.sideBar);
		}
	}
}
