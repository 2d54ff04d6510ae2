/*
 * Per-field filters that pin one slot of a FieldIteratorProvider to the first object that passes a
 * boolean filter. Each nested subclass binds a fixed slot index and supplies createIterator, which
 * lists candidate objects, sometimes drawn from objects already placed in other slots. applyFilter
 * keeps the slot's current object if it still passes; otherwise it scans the candidates and stores
 * the first match, or null if none pass. buildPanel rebuilds a list of nine providers in a fixed
 * order, carrying over each old entry's state, and adds one checkbox, text field and button row
 * per provider. The Swing listeners and applyFilter share the enabled flag and the filter
 * reference.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.projectplanner.LaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.NonLaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is a base class for all of the FieldDataProviders that are set to specific objects.
 */
public abstract class SpecificFDPProvider implements Externalizable, ItemReferencer {
	public static final long serialVersionUID = 8028098493654620402L;
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.SpecificFDPProvider");
	/**
	 * When false, applyFilter leaves the slot untouched. The no-arg constructor leaves it false
	 * and readExternal sets it true. The checkbox toggles it, and checkFilter or a failed parse in
	 * updateFilterFromText clears it.
	 */
	public boolean enabled;

	/**
	 * Slot in the FieldIteratorProvider that this provider reads and writes. removeProvider also
	 * matches old entries by it, and other providers' getRequirementError checks it.
	 */
	public int fieldIndex;
	public FilterField filter;

	/**
	 * No-arg form used when restoring through Externalizable; filter stays null until readExternal
	 * fills it.
	 */
	public SpecificFDPProvider() {
		enabled = false;
	}
	
	/**
	 * Candidates may depend on objects already set in other slots of provider; for example,
	 * TaskFDP reads slot 1.
	 */
	public abstract Iterator createIterator(Sandbox sandbox, FieldIteratorProvider provider);
	
	/**
	 * With a null filter, a new boolean filter is built over the sandbox's provider field for this
	 * index, and its default text comes from the bundle pattern filled with that provider's name.
	 * enabled keeps its default of false.
	 */
	public SpecificFDPProvider(int fieldIndex, FilterField filter) {
		this.fieldIndex = fieldIndex;
		if(filter != null) {
			this.filter = filter;
		} else {
			Sandbox sandbox = Util.getSandbox();
			this.filter = FieldBooleanData.createFilter(sandbox, sandbox.getProviderField(fieldIndex));
			this.filter.setDefaultText(MessageFormat.format(bundle.getString("FilterName"), new Object[] { FieldListProvider.providerNames[fieldIndex] }));
		}
	}

	/**
	 * find the requirement provider from the list that guarantees that we won't have no permutations from this provider
	 * defaults to null
	 */
    public String getRequirementError(List l) {
    	// Returning null means no prerequisite is missing; subclasses return a bundle message when
    	// a slot they draw candidates from is not enabled in the list.
    	return null;
    }

	/**
	 * fieldIndex is not copied, so callers pass an entry with the same index, as buildPanel does.
	 * A null other only clears enabled and keeps the filter made by the constructor. The filter is
	 * cloned so later edits here do not change the old entry's filter.
	 */
	public void copyFrom(SpecificFDPProvider other) {
		if(other != null) {
			this.enabled = other.enabled;
			this.filter = (FilterField)other.filter.clone();
		} else {
			this.enabled = false;
		}
	}
	
    @Override
	public void writeExternal(ObjectOutput out) throws IOException {
    	// The order version, filter, index must match readExternal exactly.
    	out.writeInt(0); // version
    	out.writeObject(filter);
    	out.writeInt(fieldIndex);
    }

    @Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	// The version number is read and not checked.
    	in.readInt(); // version
		filter = (FilterField)in.readObject();
		fieldIndex = in.readInt();
		// enabled is not written, so every restored provider comes back enabled.
		enabled = true;
    } 
    
	public boolean checkFilter(Sandbox sandbox) {
	    // An invalid filter also disables the provider, so applyFilter will skip it until it is
	    // checked again.
	    if (!filter.isValid(sandbox)) {
	        enabled = false;
	        return false;
	    }
	    return true;
	}
    
    @Override
	public boolean referencesItem(Object o) {
    	// Reports whether the filter mentions o, so callers can detect dependencies before
    	// removing an item.
    	return Field.refersTo(filter, o);
    }

	public void applyFilter(Sandbox sandbox, FieldIteratorProvider fip, Slot slot) {
		if(enabled) {
			// If the slot already holds an object that passes, it is kept and no scan is done.
			FieldDataProvider provider = fip.getProvider(fieldIndex);
			if(provider != null) {
				try {
					if(((FieldBooleanData)filter.getDataForced(sandbox, provider, slot, null, null)).getValue() == true) {
						fip.setProvider(fieldIndex, provider);
						return;
					}
				} catch (FieldGetDataException e) {
					// treated as no match
				}
			}
			
			// For slots that derive candidates from others, such as task from project, the result
			// depends on what those slots hold at this moment; an empty slot yields no candidates.
			Iterator iterator = createIterator(sandbox, fip);
			
			while(iterator.hasNext()) {
				FieldDataProvider currentProvider = (FieldDataProvider)iterator.next();
				try {
					// The first passing candidate wins; later candidates are not examined.
					if(((FieldBooleanData)filter.getDataForced(sandbox, currentProvider, slot, null, null)).getValue() == true) {
						fip.setProvider(fieldIndex, currentProvider);
						return;
					}
				} catch (FieldGetDataException e) {
	                // treated as no match
				}
			}
			
			// if we get this far and haven't had a match, set the field to null!
			fip.setProvider(fieldIndex, (Object) null);
		}
	}

	/**
	 * Does nothing when the text matches the current filter text, even if the provider is
	 * disabled. New text is parsed into a clone, so a failed parse leaves the existing filter
	 * intact while unchecking the box and disabling the provider.
	 */
	public void updateFilterFromText(final JTextField field, final JCheckBox box) {
		Sandbox sandbox = Util.getSandbox();
        if (!filter.getFilterText((FieldSandbox) sandbox).equals(field.getText())) {
			FilterField clonedFilter = (FilterField)filter.clone();
			if (clonedFilter.parseFilterText(sandbox, sandbox.getProviderField(fieldIndex), field.getText()))
				filter = clonedFilter;
			else {
				box.setSelected(false);	
				enabled = false;
			}
		}
	}

	public void addControls(final JPanel panel, int row) {
        final Sandbox sandbox = Util.getSandbox();
		// Label comes from providerNames at this index, and the initial check state mirrors
		// enabled.
		final JCheckBox box = new JCheckBox(FieldListProvider.providerNames[fieldIndex], enabled);
		final JTextField field = new JTextField(filter.getFilterText((FieldSandbox) sandbox));
		final JButton button = new JButton();

		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateFilterFromText(field, box);
			}
		});
		field.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			// Reparsing on focus loss is skipped for disabled rows; pressing Enter in the field
			// reparses regardless.
			public void focusLost(FocusEvent e) {
				if(enabled)
					updateFilterFromText(field, box);
			}
		});
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// enabled is set before parsing, so checking the box with unparsable text is
				// immediately reverted by updateFilterFromText.
				enabled = box.isSelected();
				updateFilterFromText(field, box);
			}
		});

		// Small padding around the icon so the button stays compact beside the text field.
		Insets zero = new Insets(2, 1, 2, 1);
		button.setIcon(ImageUtil.getIcon("dotdotdot.gif"));
		button.setMargin(zero);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog is given the current filter; only when getFieldData returns true is
				// the text field refreshed from this.filter.
				FilterEditDialog dialog = new FilterEditDialog(sandbox, sandbox.getProviderField(fieldIndex), filter);
				dialog.show();
				if (dialog.getFieldData())
					field.setText(filter.getFilterText((FieldSandbox) sandbox));
			}
		});

		// Three columns per row: checkbox in column 0, text field in column 1 taking all
		// horizontal slack (weightx 1), button in column 2.
		panel.add(box, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
		panel.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		panel.add(button, new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 7), 0, 0));
	}
	
	public static SpecificFDPProvider removeProvider(int fieldIndex, LinkedNodeList list) {
		// Only the first entry with a matching index is removed and returned, so each old entry is
		// reused at most once; null means there was no entry.
		Iterator iterator = list.iterator();
		while(iterator.hasNext()) {
			SpecificFDPProvider currentProvider = (SpecificFDPProvider)iterator.next();
			if(currentProvider.fieldIndex == fieldIndex) {
				iterator.remove();
				return currentProvider;
			}
		}
		return null;
	}

	public static void buildPanel(JPanel panel, LinkedNodeList associatedList, int row) {
		// The old entries are copied first because associatedList is emptied and refilled below.
		LinkedNodeList oldList = new LinkedNodeList(associatedList);
		associatedList.clear();
		
		SpecificFDPProvider fdp;
		
        // The same four steps repeat for nine providers: build with a fresh filter, overwrite from
        // the old entry with the same index if one exists, add a row, and append. The rows and
        // list order are therefore project, task, labor assignment, non-labor assignment, cost,
        // organization, job classification, skill, resource. Old entries with any other index are
        // dropped.
        fdp = new ProjectFDP(null);	
        fdp.copyFrom(removeProvider(fdp.fieldIndex, oldList));
        fdp.addControls(panel, row++);
        associatedList.add(fdp);
        
        fdp = new TaskFDP(null);
        fdp.copyFrom(removeProvider(fdp.fieldIndex, oldList));
        fdp.addControls(panel, row++);
        associatedList.add(fdp);

        fdp = new LaborAssignmentFDP(null);
        fdp.copyFrom(removeProvider(fdp.fieldIndex, oldList));
        fdp.addControls(panel, row++);
        associatedList.add(fdp);

        fdp = new NonLaborAssignmentFDP(null);
        fdp.copyFrom(removeProvider(fdp.fieldIndex, oldList));
        fdp.addControls(panel, row++);
        associatedList.add(fdp);
        
        fdp = new CostFDP(null);
        fdp.copyFrom(removeProvider(fdp.fieldIndex, oldList));
        fdp.addControls(panel, row++);
        associatedList.add(fdp);
        
        fdp = new OrganizationFDP(null);
        fdp.copyFrom(removeProvider(fdp.fieldIndex, oldList));
        fdp.addControls(panel, row++);
        associatedList.add(fdp);        
        
        fdp = new JobClassFDP(null);
        fdp.copyFrom(removeProvider(fdp.fieldIndex, oldList));
        fdp.addControls(panel, row++);
        associatedList.add(fdp);        
        
        fdp = new SkillFDP(null);
        fdp.copyFrom(removeProvider(fdp.fieldIndex, oldList));
        fdp.addControls(panel, row++);
        associatedList.add(fdp);        
        
        fdp = new ResourceFDP(null);
        fdp.copyFrom(removeProvider(fdp.fieldIndex, oldList));
        fdp.addControls(panel, row++);
        associatedList.add(fdp);        
    }
    
    static class ProjectFDP extends SpecificFDPProvider {
		public static final long serialVersionUID = -1069872580273602113L;

		public ProjectFDP() {
        	super();
        }
    
        public ProjectFDP(FilterField fltr) {
            super(1, fltr);
        }
        
		/**
		 * Each BasicProject in sandbox.projects is mapped to its Project through
		 * getProject(sandbox, true) only as the scan reaches it; remove passes through to the
		 * underlying list iterator.
		 */
		public Iterator createIterator(final Sandbox sandbox, FieldIteratorProvider provider) {
			if (sandbox.projects != null) {
				final Iterator projects = sandbox.projects.iterator();
				return new Iterator() {
					public boolean hasNext() {
						return projects.hasNext();
					}
					public Object next() {
						return ((BasicProject)projects.next()).getProject(sandbox, true);
					}
					public void remove() {
						projects.remove();
					}
				};
			} else {
				// When the sandbox has no project list, a new ExtIteratorAdapter is returned in
				// place of the mapping iterator.
				return new ExtIteratorAdapter();
			}
		}
    }

    static class TaskFDP extends SpecificFDPProvider {
		public static final long serialVersionUID = -2666632680857993030L;

		public TaskFDP() {
        	super();
        }
    
        public TaskFDP(FilterField fltr) {
            super(2, fltr);
        }
        
		public Iterator createIterator(Sandbox sandbox, FieldIteratorProvider provider) {
			// Candidates are the tasks of the project held in slot 1; with slot 1 empty, an empty
			// iterator is returned, so the task slot ends up null.
			Project project = (Project)provider.getProvider(1);
			if(project != null) {
				ExtIterator projectIterator = project.taskIterator();
				projectIterator.reset();
				return projectIterator;
			} else {
				return (new LinkedList()).iterator();
			}
		}

		/**
		 * find the requirement provider from the list that guarantees that we won't have no permutations from this provider
		 */
        public String getRequirementError(List l) {
        	// Accepts the list only when it holds an enabled entry with index 1. For example, a
        	// list whose project entry is disabled returns the bundle message.
        	Iterator iterator = l.iterator();
        	while(iterator.hasNext()) {
				SpecificFDPProvider provider = (SpecificFDPProvider)iterator.next();
				if(provider.fieldIndex == 1 && provider.enabled) {
					return null;
				}
        	}
        	return bundle.getString("A_Specific_Task_requires_that");
        }
    }

    static class ResourceFDP extends SpecificFDPProvider {
		public static final long serialVersionUID = 6555864766375034348L;

		public ResourceFDP(){
        	super();
        }
    
        public ResourceFDP(FilterField fltr) {
            super(6, fltr);
        }
        
		public Iterator createIterator(Sandbox sandbox, FieldIteratorProvider provider) {
			// Resources come from the whole sandbox, regardless of other slots.
			ExtIterator resourceIterator = sandbox.getResources().extIterator();
			resourceIterator.reset();
			return resourceIterator;
		}
    }

    static class CostFDP extends SpecificFDPProvider {
		public static final long serialVersionUID = -8713993614601648278L;

		public CostFDP(){
        	super();
        }
    
        public CostFDP(FilterField fltr) {
            super(11, fltr);
        }
        
		public Iterator createIterator(Sandbox sandbox, FieldIteratorProvider provider) {
			ExtIterator costIterator = sandbox.getCosts().extIterator();
			costIterator.reset();
			return costIterator;
		}
    }

    static class OrganizationFDP extends SpecificFDPProvider {
		public static final long serialVersionUID = 4103312410524237337L;

		public OrganizationFDP(){
        	super();
        }
    
        public OrganizationFDP(FilterField fltr) {
            super(7, fltr);
        }
        
		public Iterator createIterator(Sandbox sandbox, FieldIteratorProvider provider) {
			// Organizations, job classifications and skills are scanned through their subtree
			// iterators, independent of other slots.
			return sandbox.getOrganizations().getSubtreeIterator();
		}
    }

    static class JobClassFDP extends SpecificFDPProvider {
		public static final long serialVersionUID = -7388868449275346578L;

		public JobClassFDP(){
        	super();
        }
    
        public JobClassFDP(FilterField fltr) {
            super(8, fltr);
        }
        
		public Iterator createIterator(Sandbox sandbox, FieldIteratorProvider provider) {
			return sandbox.getJobClassifications().getSubtreeIterator();
		}
    }

    static class SkillFDP extends SpecificFDPProvider {
		public static final long serialVersionUID = 9051783293210410453L;

		public SkillFDP(){
        	super();
        }
    
        public SkillFDP(FilterField fltr) {
            super(9, fltr);
        }
        
		public Iterator createIterator(Sandbox sandbox, FieldIteratorProvider provider) {
			return sandbox.getSkills().getSubtreeIterator();
		}
    }

    static class LaborAssignmentFDP extends SpecificFDPProvider {
		public static final long serialVersionUID = 3296904224197125080L;

		public LaborAssignmentFDP(){
        	super();
        }
    
        public LaborAssignmentFDP(FilterField fltr) {
            super(5, fltr);
        }
        
		public Iterator createIterator(Sandbox sandbox, FieldIteratorProvider provider) {
			// Candidates are chosen by the first non-empty slot in this order: task (2), project
			// (1), resource (6), organization (7), job classification (8), skill (9). For example,
			// with both task and resource set, only the task's labor assignments are scanned. With
			// none set, an empty iterator is returned.
			ExtIterator assignmentIterator = null;
			Task task = (Task)provider.getProvider(2);
			if(task != null) {
				assignmentIterator = task.laborAssignmentIterator();
			} else {
				Project project = (Project)provider.getProvider(1);
				if(project != null) {
	                // Walks the labor assignments of all the project's tasks with no organization,
	                // job classification or skill restriction.
	                assignmentIterator = new LaborAssignmentIterator(project.taskIterator(), (Organization) null, (JobClassification) null, (Skill) null);
				} else {
					LaborResource resource = (LaborResource)provider.getProvider(6);
					if(resource != null) {
	                	assignmentIterator = ProjectHash.loadAllAssignments(sandbox, resource);
					} else {
						Organization organization = (Organization)provider.getProvider(7);
						if(organization != null) {
	                    	// The organization is expanded to its scope in the sandbox before
	                    	// assignments are gathered through the organization index.
	                    	assignmentIterator = ProjectHash.assignmentsForOrganizations(sandbox, sandbox.getOrganizationScope(organization), sandbox.organizationIndex);
						} else {
							JobClassification jobclass = (JobClassification)provider.getProvider(8);
							if(jobclass != null) {
		    					assignmentIterator = ProjectHash.loadAllAssignments(sandbox, jobclass);
							} else {
								Skill skill = (Skill)provider.getProvider(9);
								if(skill != null) {
                					assignmentIterator = ProjectHash.loadAllAssignments(sandbox, skill);
								} else {
									return (new LinkedList()).iterator();
								}
							}
						}
					}
				}
			}
			assignmentIterator.reset();
			return assignmentIterator;
		}
		
		/**
		 * find the requirement provider from the list that guarantees that we won't have no permutations from this provider
		 */
        public String getRequirementError(List l) {
        	// Only enabled project (1), task (2) or resource (6) entries satisfy the requirement;
        	// an enabled organization, job classification or skill entry alone still returns the
        	// message.
        	Iterator iterator = l.iterator();
        	while(iterator.hasNext()) {
				SpecificFDPProvider provider = (SpecificFDPProvider)iterator.next();
				if(provider.fieldIndex == 1 && provider.enabled) {
					return null;
				}
				if(provider.fieldIndex == 2 && provider.enabled) {
					return null;
				}
				if(provider.fieldIndex == 6 && provider.enabled) {
					return null;
				}
        	}
        	return bundle.getString("A_Specific_Labor_Assignment");
        }
    }

    static class NonLaborAssignmentFDP extends SpecificFDPProvider {
		public static final long serialVersionUID = -86467965925293637L;

		public NonLaborAssignmentFDP(){
        	super();
        }
    
        public NonLaborAssignmentFDP(FilterField fltr) {
            super(12, fltr);
        }
        
		public Iterator createIterator(Sandbox sandbox, FieldIteratorProvider provider) {
			// Same precedence scheme for non-labor assignments: task (2), then project (1), then
			// cost (11), and otherwise an empty iterator.
			ExtIterator assignmentIterator = null;
			Task task = (Task)provider.getProvider(2);
			if(task != null) {
				assignmentIterator = task.nonLaborAssignmentIterator();
			} else {
				Project project = (Project)provider.getProvider(1);
				if(project != null) {
	                assignmentIterator = new NonLaborAssignmentIterator(project.taskIterator(), null, null);
				} else {
					Cost cost = (Cost)provider.getProvider(11);
					if(cost != null) {
	                	assignmentIterator = ProjectHash.loadAllAssignments(sandbox, cost);
					} else {
						return (new LinkedList()).iterator();
					}
				}
			}
			assignmentIterator.reset();
			return assignmentIterator;
		}

		/**
		 * find the requirement provider from the list that guarantees that we won't have no permutations from this provider
		 */
        public String getRequirementError(List l) {
        	// Satisfied by an enabled project (1), task (2) or cost (11) entry, matching the slots
        	// createIterator can draw from.
        	Iterator iterator = l.iterator();
        	while(iterator.hasNext()) {
				SpecificFDPProvider provider = (SpecificFDPProvider)iterator.next();
				if(provider.fieldIndex == 1 && provider.enabled) {
					return null;
				}
				if(provider.fieldIndex == 2 && provider.enabled) {
					return null;
				}
				if(provider.fieldIndex == 11 && provider.enabled) {
					return null;
				}
        	}
        	return bundle.getString("A_Specific_Cost_Assignment");
        }
    }
}
