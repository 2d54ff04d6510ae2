package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.FindReplaceDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FDPScrollListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action which opens the Find/Replace dialog.
 * 
 */
public class FindReplaceAction extends ExtAction {

	/** A resource bundle containing action string localization data */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.actions.FindReplaceAction");

	/**
	 * Sandbox passed to the dialog.
	 */
	public Sandbox sandbox;
	
	/**
	 * Supplies the open views that are searched for scroll listeners.
	 */
	public CargoProviderPort cargoProvider;
	
	public long projectHandle;

	/**
	 * Constructor
	 * 
	 * @param sand
	 *            pointer to the Sandbox instance
	 * @param projects
	 *            the provider of the open views
	 * @param projectHandle
	 *            the project handle
	 */
	public FindReplaceAction(Sandbox sand, CargoProviderPort projects, long projectHandle) {
		super(resourceBundle, "FindReplaceMnu", "FindReplaceDesc", ImageUtil
				.loadMenuIcon("search.png"));
		this.sandbox  = sand;
        this.cargoProvider = projects;
		this.projectHandle = projectHandle;
		setPrimaryText("tbactionFindReplace");
	}

	/**
	 * Shows the Find/Replace dialog, registering every view that can scroll
	 * to a found item.
	 * 
	 * @param e
	 *            the action event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// A new dialog is built each time the action runs, so listeners never carry over between
		// uses.
		FindReplaceDialog find = new FindReplaceDialog(sandbox, projectHandle);		
		ExtIterator it = cargoProvider.getCargoIterator();
		// The iterator is reset first so that every view is visited, even if the iterator was used
		// before.
		for (it.reset(); it.hasNext();) {
			Cargo cargo = (Cargo) it.next();
			Component comp = cargo.getComponent();
			// Only views that can scroll to a found item are registered; the others are ignored.
			if (comp instanceof FDPScrollListener) {
				find.addScrollListener((FDPScrollListener) comp);
			}
		}
		// Shown only after all listeners have been added.
		find.show();
	}
	
}
