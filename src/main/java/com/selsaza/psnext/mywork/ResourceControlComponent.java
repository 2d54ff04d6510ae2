package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.PersonLinkList;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.approval.ApprovalPerson;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * A single control panel that holds a ComboBox and two buttons, allowing
 * the user to move between a list of resources.
 * 
 */

public class ResourceControlComponent extends JPanel {
	public static final long serialVersionUID = -253695179321949475L;

	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.ResourceControlComponent");
	
	private ExtJLabel label = new ExtJLabel();
	private PopupMenuComboBox resourceCombo = new PopupMenuComboBox();	
	private ExtJButton nextButton = new ExtJButton();		
	private ExtJButton prevButton = new ExtJButton();
	private PersonLinkList people;

	private ResourceControlComponent.NextResAction nextAction = null;
	private ResourceControlComponent.PrevResAction prevAction = null;
	
	private MyWorkPlugin plugin = null;

	private boolean initFlag = true;
	/**
	 * Default constructor.
	 */
	public ResourceControlComponent(MyWorkPlugin plugin, boolean popupTopFlag) {
		super();
		this.plugin = plugin;
		initFlag = popupTopFlag;
		setName("rcc" + getIdPrefix());
		// the controls stay disabled until the combo box has been populated
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);

		nextAction = new ResourceControlComponent.NextResAction();
		prevAction = new ResourceControlComponent.PrevResAction(); 
		
		
		label.setBundleText(resourceBundle, "Resource_");
		resourceCombo.setMinimumSize(new Dimension(150,24));
		resourceCombo.setPreferredSize(new Dimension(150,24));
		resourceCombo.setMaximumSize(new Dimension(150,24));
		resourceCombo.setName("cb" + getIdPrefix());

		label.setLabelFor(resourceCombo);

		this.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));		
		setMaximumSize(getPreferredSize());
		setMinimumSize(getPreferredSize());
		
		resourceCombo.setHelpId("tbactionApprovalsResourceList");
		
	}
	
	public String getIdPrefix() {
		return this.plugin.getPluginName() + "ResCntrl";
	}

	public void addControls(ExtJToolBar toolbar) {
		toolbar.add(label);
		toolbar.attachAction(prevAction, prevButton);
		toolbar.add(resourceCombo);
		toolbar.attachAction(nextAction, nextButton);
	}
	
	public long getSelectedId() {
		Person p = getSelectedPerson();
		// Returns -1 when no list is loaded or nothing is selected, so callers can test for that
		// value instead of null.
		return p == null ? -1L : p.getPersonId();
	}
	
	public Person getSelectedPerson() {
		if (hasNoPeople()) {
			return null;
		}
		
		if (resourceCombo.getSelectedIndex() >= 0){
			// The combo is filled from people in list order by populate, so a combo index is also
			// an index into people.
			return (Person) people.get(resourceCombo.getSelectedIndex());
		}

		return null;
	}
	
	public void selectPersonByName(String id) {
		if (hasNoPeople()) return;
		
		for (Person p: people) {
			// Compares case-insensitively and picks the first match; an external id that is null
			// would throw here. When no one matches, the selection stays as it was.
			if (p.getExternalId().equalsIgnoreCase(id)) {
				resourceCombo.setSelectedItem(p);				
				break;
			}
		}		
	}
	
	public boolean hasNoPeople() {
		if (people == null || people.isEmpty()) {
			return true;
		}
		return false;
	}

	/** Read only while no resource is selected: there is no one to add work for. */
	public boolean isReadOnly() {
		return getSelectedPerson() == null;
	}

	/**
	 * The result type a review/rework of the selected resource's period takes: 4 (review) when
	 * the period stands submitted (status 3, the state the review button accepts), else 2 (rework).
	 */
	public int getSubmitType() {
		Person p = getSelectedPerson();
		if (p instanceof ApprovalPerson) {
			ApprovalPerson ap = (ApprovalPerson) p;
			if (ap.getStartDate2() != null && ap.getEndDate2() != null && ap.getPeriodMaxValue() == 3)
				return 4;
		}
		return 2;
	}

	public void addSelectionListener(ActionListener listener) {
		resourceCombo.addActionListener(listener);
	}
	

	public boolean isPopupVisible() {
		return resourceCombo.isPopupVisible();
	}
	
	/**
	 * populate, and pick the correct resource
	 * 
	 * @param people2 the available resources
	 * @param i the index of the resource to select
	 */
	public void populate(PersonLinkList people2, int i) {
		// Item removal and selection changes below happen with the updating flag set, and it is
		// cleared only at the end.
		this.resourceCombo.setUpdating(true);
		this.resourceCombo.removeAllItems();
		
		this.people = people2;
		if (hasNoPeople()) {
			this.prevButton.setEnabled(false);
			this.nextButton.setEnabled(false);
		} else {
			this.prevButton.setEnabled(true);
			this.nextButton.setEnabled(true);

			for (Person r : people) {
				resourceCombo.addItem(r);
			}
			
			// An index past the end is ignored, and the combo then keeps whatever it chose while
			// items were added. A negative index is passed through to the combo as is.
			if (i < resourceCombo.getModel().getSize()) {
				resourceCombo.setSelectedIndex(i);
			}
		}
				
		this.resourceCombo.setUpdating(false);
	}
			
	public void setPerson(Person p) {
		// Wraps one person in a new list, so the arrows stay enabled while stepping around a list
		// of one.
		PersonLinkList peopleEntries = new PersonLinkList();
		peopleEntries.add(p);
		populate(peopleEntries, 0);
	}
			
	/**
	 * populate all, and select the input resource
	 * 
	 * @param people the available resources
	 * @param newSelection the selected resource
	 */	
	public void populateAndSelect(PersonLinkList people, Person newSelection) {
		this.people = people;
		int i = 0;
		// select the newSelection
		for (Person r : people) {
			// Matches on person id, not object identity. newSelection must not be null, and people
			// must not be null either, because it is iterated before populate's empty check.
			if (r.getPersonId() == newSelection.getPersonId()) {
				break;
			}
			++i;
		}
		
		// drop out of range
		if (i >= people.size()) {
			i = 0;
		}
		
		// just call populate with the index to the selected person
		populate(people, i);		
	}

	/**
	 * This method is called from the next button
	 */
	private void selectNext(ActionEvent e) {
		int i = resourceCombo.getSelectedIndex();
		int totalRes = resourceCombo.getItemCount();
		
		// Wraps from the last item to the first, so 3 items go 0, 1, 2, 0. With no selection (-1)
		// the step goes to index 0.
		if (++i == totalRes ) {
			i = 0;
		}
		
		resourceCombo.setSelectedIndex(i);
	}

	private void selectPrevious(ActionEvent e) {
		int i = resourceCombo.getSelectedIndex();
		int totalRes = resourceCombo.getItemCount();
		
		// Wraps from the first item to the last, so 3 items go 0, 2, 1, 0. With no selection (-1)
		// the step also lands on the last item.
		if (--i < 0) {
			i = totalRes -1;
		}
		
		resourceCombo.setSelectedIndex(i);
	}
	
	static public void invokeNext(ResourceControlComponent rcc, ActionEvent e) {
		rcc.selectNext(e);
	}

	static public void invokePrevious(ResourceControlComponent rcc, ActionEvent e) {
		rcc.selectPrevious(e);		
	}
	

	class NextResAction extends ExtAction {
		
		public NextResAction()
		{
			super(
					resourceBundle,	
					"", 
					"NextRes_Tip", // tooltip
					ImageUtil.loadMenuIcon("forward.png"), 
					null);		
			// The key includes the plugin's help key, so each plugin that shows this control gets
			// its own next action.
			setResourceKey("Next" + getIdPrefix());
			setPrimaryText("tbactionApprovalsResourceList");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			invokeNext(ResourceControlComponent.this, e);
		}

	}	
	
	class PrevResAction extends ExtAction {
		
		public PrevResAction()
		{
			super(
					resourceBundle,	
					"", 
					"PrevRes_Tip", // tooltip
					ImageUtil.loadMenuIcon("back.png"), 
					null);
			// The key includes the plugin's help key, so each plugin that shows this control gets
			// its own previous action.
			setResourceKey("Prev" + getIdPrefix());
			setPrimaryText("tbactionApprovalsResourceList");
		}

		@Override
		public void actionPerformed(ActionEvent e) {	
			invokePrevious(ResourceControlComponent.this, e);
		}
	}	

}
