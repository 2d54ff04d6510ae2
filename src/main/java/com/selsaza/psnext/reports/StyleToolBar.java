/*
 * Vertical, non-floating toolbar with four icon buttons: insert before, delete, move up and move
 * down. Each click is forwarded with its event to the matching method of an ActionProvider. Each
 * button gets an ExtAction built from the bundle with a tooltip key and icon, then a listener.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JToolBar;

/**
 * Vertical toolbar with buttons to insert, delete and move rows.
 * 
 */

public class StyleToolBar extends JToolBar {

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.StyleToolBar");

	public ExtJButton deleteButton = new ExtJButton();
	public ExtJButton insertButton = new ExtJButton();
	public ExtJButton moveUpButton = new ExtJButton();
	public ExtJButton moveDownButton = new ExtJButton();

	/**
	 * provider is final so the anonymous listeners can use it. It is dereferenced only when a
	 * button is clicked, so a null shows up at click time, not here.
	 */
	public StyleToolBar(final ActionProvider provider) {
		super(JToolBar.VERTICAL);
		ExtAction action;
		// Each action passes an empty string, a tooltip key and an icon to the bundle-based
		// ExtAction, then gets its primary text key set separately.
		action = new ExtAction(resourceBundle, "", "InsertBefore_Tip", ImageUtil
				.loadMenuIcon("insertbefore.png"));
		action.setPrimaryText("tbactionInsertRowBeforeDialog");
		insertButton.installAction(action);

		action = new ExtAction(resourceBundle, "", "ArrowUp_Tip", ImageUtil
				.loadMenuIcon("arrowup.png"));
		action.setPrimaryText("tbactionMoveRowUpDialog");
		moveUpButton.installAction(action);

		action = new ExtAction(resourceBundle, "", "ArrowDown_Tip", ImageUtil
				.loadMenuIcon("arrowdown.png"));
		action.setPrimaryText("tbactionMoveRowDownDialog");
		moveDownButton.installAction(action);

		action = new ExtAction(resourceBundle, "", "Delete_Tip", ImageUtil
				.loadMenuIcon("delete.png"));
		action.setPrimaryText("tbactionDeleteRowDialog");
		deleteButton.installAction(action);

		setFloatable(false);
		// Adding order sets the order on screen from the top, which differs from the order in
		// which the actions were set up.
		add(insertButton);
		add(deleteButton);
		add(moveUpButton);
		add(moveDownButton);
		insertButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				provider.insertRowBefore(event);
			}
		});
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				provider.deleteRow(event);
			}
		});
		moveUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				provider.moveRowUp(event);
			}
		});
		moveDownButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				provider.moveRowDown(event);
			}
		});
	}

	/**
	 * Each method gets only the raw ActionEvent; the toolbar keeps no row selection, so the
	 * implementer must work out which row is meant.
	 */
	public interface ActionProvider {
		public void insertRowBefore(ActionEvent event);
		public void deleteRow(ActionEvent event);
		public void moveRowUp(ActionEvent event);
		public void moveRowDown(ActionEvent event);
	}

}
