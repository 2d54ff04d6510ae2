/*
 * Keeps a list of named "How To" guides, each an outline of steps, and lets the user create, copy,
 * edit, inspect and delete them from a setup panel. The panel's actions change the in-memory
 * NamedItemList and set loaded. onApply, onDiscard, onFinish and onRemove save or reload that list
 * through the static PersistentHowToList shared by every panel instance. Each step is a
 * HowToElement holding a styled description document and an optional Command, and every persisted
 * type writes a leading int before its fields. Editing goes through HowToEditDialog, which works
 * on a clone, shows its outline in a HowToGrid and copies the clone back into the original only
 * when OK is pressed.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.collaboration.ForumDocumentIOWrapper;
import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.framework.PersistentSetupList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyledDocumentToolBar;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.DefaultOutlineListNode;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.OutlineList;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.OutlinerIterator;
import com.selsaza.psnext.util.UndoOperationException;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;

/**
 * Setup panel whose list actions are wired in addNotify and whose lifecycle callbacks move the
 * shared howToList to and from remote storage.
 */
public class HowToPanel extends ItemListPanelSetupAdapter implements ActionListener
{
   /**
    * Static and loaded once per class; the listeners read the "How_To" and "_Copy" strings from it
    * to build default and copied names.
    */
   public static ResourceBundle resourceBundle = ExtResourceBundle.load( "setup.HowToPanel" );
   private static final HelpEditInfo helpEditInfo = new HelpEditInfo( resourceBundle, "PanelName" );

   public static final String panelName = helpEditInfo.name;
   /**
    * One static list shared by every HowToPanel, so onApply, onDiscard, onFinish and onRemove on
    * any instance act on the same data.
    */
   public static PersistentHowToList howToList = new PersistentHowToList();

   /**
    * Dereferenced in onApply and handed to every HowToEditDialog, so it must hold a Sandbox before
    * either runs.
    */
   public Sandbox sandbox;

   /**
    * The listeners below cast nodeList to a NamedItemList and use this getter for every
    * insertSorted, remove and makeUniqueName call.
    */
   public NamedItemList getNamedItemList() { return (NamedItemList) nodeList; }

   /**
    * Runs after super.addNotify so the actions exist. Edit and Inspect share the EditListener
    * class, which a single readOnly flag tells apart.
    */
   public void addNotify()
   {
      super.addNotify();
      getNewAction().addListener(new NewListener());
      getEditAction().addListener(new EditListener(false));
      getInspectAction().addListener(new EditListener(true));
      getCopyAction().addListener(new CopyListener());
      getDeleteAction().addListener(new DeleteListener());
   }

   public HelpEditInfo getHelpInfo() { return helpEditInfo; }
   public String toString() { return helpEditInfo.name; }
   public String getTitle() { return helpEditInfo.name; }

   /**
    * The sandbox is notified only after saveRemote(true) returns, so an exception from the save
    * skips the notification.
    */
   public void onApply() throws Throwable
   {
      howToList.saveRemote(true);
      sandbox.notifySetupChanged();
   }
   /**
    * Passes false to saveRemote, unlike onApply, and does not notify the sandbox.
    */
   public void onDiscard() throws Throwable
   {
      howToList.saveRemote(false);
   }
   /**
    * Releases this client's lock first. Only when hasChanges reports edits are the internal
    * version set to -1 and the list reloaded; reloadModel runs in either case.
    */
   public void onFinish() throws Throwable
   {
      howToList.setMyLock(false);
      if(hasChanges())
      {
         howToList.setInternalVersion(-1);
         howToList.loadRemote(false, true);
      }
      reloadModel();
   }
   /**
    * Reloads the shared list with both flags true before rebuilding the panel's model.
    */
   public void onRemove() throws Throwable
   {
      howToList.loadRemote(true, true);
      reloadModel();
   }
   public void refresh()
   {
      reloadModel();
   }

   //------------------------------------------------------------------

   class NewListener extends ItemListActionListner
   {
      public void actionPerformed(ActionEvent evt)
      {
         // The new guide gets a unique name built from the bundle's base string. It is inserted
         // only if the dialog is accepted, so cancelling drops the object.
         HowTo howTo = new HowTo(getNamedItemList().makeUniqueName(resourceBundle.getString("How_To")));
         HowToEditDialog dialog = new HowToEditDialog(sandbox, howTo, false);
         dialog.show();
         // getFieldData returns the dialog's accepted flag, which only the OK button sets. The
         // modal show call has returned by the time this line runs.
         if(dialog.getFieldData())
         {
            getNamedItemList().insertSorted(howTo);
            listModel.update();
            loaded = true;
         }
      }
   }

   //------------------------------------------------------------------

   class CopyListener extends ItemListWithSelectionActionListner
   {
      public void actionPerformed(ActionEvent evt)
      {
         // Clones the selected guide through HowTo's copy constructor, which clones each element.
         // The copy is renamed with the "_Copy" suffix and passed through makeUniqueName, so
         // repeated copies do not collide.
         HowTo howTo = (HowTo) getList().getSelectedValue();
         if(howTo != null)
         {
            HowTo copy = howTo.clone();
            copy.setName(getNamedItemList().makeUniqueName(copy.getName() + resourceBundle.getString("_Copy")));
            getNamedItemList().insertSorted(copy);
            listModel.update();
            loaded = true;
         }
      }
   }

   /**
    * Serves both Edit (readOnly false) and Inspect (readOnly true). The same dialog is opened in
    * either case, but the list is re-sorted only for Edit.
    */
   class EditListener extends ItemListActionListner
   {
      private boolean readOnly;
      public EditListener(boolean readOnly)
      {
         this.readOnly = readOnly;
      }

      /**
       * Enabled whenever a guide is selected and either this is the Inspect action or the panel
       * itself is not read-only. Inspect therefore stays usable on a read-only panel.
       */
      public void applyEnabled(ExtAction action)
      {
         HowTo howTo = (HowTo) getList().getSelectedValue();
         action.setEnabled(howTo != null && (readOnly || !isReadOnly()));
      }

      public void actionPerformed(ActionEvent evt)
      {
         HowTo howTo = (HowTo) getList().getSelectedValue();
         if(howTo != null)
         {
            HowToEditDialog dialog = new HowToEditDialog(sandbox, howTo, readOnly);
            dialog.show();
            // On OK the dialog has already copied its working copy into howTo in place, so here
            // the guide only needs to be repositioned.
            if(dialog.getFieldData() && !readOnly)
            {
               // Removing and re-inserting keeps the list sorted after a rename; a guide renamed
               // from "Zeta" to "Alpha" moves ahead of "Beta".
               getNamedItemList().remove(howTo);
               getNamedItemList().insertSorted(howTo);
               listModel.update();
               loaded = true;
            }
         }
      }
   }

   //------------------------------------------------------------------

   class DeleteListener extends ItemListWithSelectionActionListner
   {
      public void actionPerformed(ActionEvent evt)
      {
         // Removes only the single selected value, without asking the user, and marks the list as
         // loaded just as New and Copy do.
         HowTo howTo = (HowTo) getList().getSelectedValue();
         if(howTo != null)
         {
            getNamedItemList().remove(howTo);
            listModel.update();
            loaded = true;
         }
      }
   }

   //================================================================

   public static class Command implements Externalizable
   {
      public static final long serialVersionUID = 1L;

      /**
       * The text shown in the command combo box through toString. It stays null when the
       * no-argument constructor is used for deserialization.
       */
      public String text;

      public Command()
      {
      }

      public Command(String text)
      {
         this.text = text;
      }

      /**
       * Returns a new Command with the same text. Command does not override equals, so two
       * Commands with equal text are still different objects.
       */
      public Object clone()
      {
         return new Command(text);
      }

      /**
       * Writes an int 0 ahead of the text; readExternal reads and discards that int, so both
       * methods must keep the same order.
       */
      public void writeExternal(ObjectOutput out) throws IOException
      {
         out.writeInt(0);
         out.writeObject(text);
      }

      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
      {
         in.readInt();
         text = (String) in.readObject();
      }

      public String toString()
      { return text; }

   } // Command

   //================================================================

   /** Node that represents an outline element in the How To list */
   public static class HowToElement extends DefaultOutlineListNode implements Externalizable
   {
      public static final long serialVersionUID = 1L;

      /**
       * Rich-text description of the step. It is null after the no-argument constructor until
       * readExternal or setDocument assigns it.
       */
      public ExtForumPostDocument document;

      /**
       * Optional action for a leaf step; HowToElementList.recordUndo clears it on any node that
       * has children.
       */
      public Command command;

      /**
       * Not written by writeExternal, so an element read back from a stream starts with completed
       * false.
       */
      public transient boolean completed;

      public HowToElement()
      {
      }

      /**
       * Builds a fresh document and inserts the text at offset 0. Offset 0 is valid for an empty
       * Swing document, so the ignored BadLocationException is not expected. The command stays
       * null.
       */
      public HowToElement(String text)
      {
         document = new ExtForumPostDocument();
         try
         {
            document.insertString(0, text, null);
         }
         catch(BadLocationException e) {}
      }

      /**
       * The copy gets its own document from createDocument, while the Command object is shared by
       * reference and completed is copied as is.
       */
      public HowToElement(HowToElement elem)
      {
         this.document = elem.document.createDocument();
         this.command = elem.command;
         this.completed = elem.completed;
         this.getChildIndex(elem.getOutlineLevel());
      }

      public HowToElement clone()
      {
         return new HowToElement(this);
      }

      /**
       * Order on the stream: int 0, the outline node state from the superclass, the document
       * wrapped in ForumDocumentIOWrapper, then the command. readExternal reads the same four
       * items in the same order.
       */
      public void writeExternal(ObjectOutput out) throws IOException
      {
         out.writeInt(0);
         super.writeExternal(out);
         out.writeObject(new ForumDocumentIOWrapper(this.document));
         out.writeObject(this.command);
      }

      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
      {
         in.readInt();
         super.readExternal(in);
         this.document = ((ForumDocumentIOWrapper) in.readObject()).getDocument();
         this.command = (Command) in.readObject();
      }

      public boolean isCompleted()
      {
         return completed;
      }

      /**
       * Displays the document's plain text; it needs document to be non-null.
       */
      public String toString()
      {
         return document.getPlainText();
      }

      public ExtForumPostDocument getDocument() { return document; }
      public void setDocument(ExtForumPostDocument document) { this.document = document; }
      public Command getCommand() { return command; }
      public void setCommand(Command command) { this.command = command; }
   } // HowToElement

   //================================================================

   /** Outline list extended to protect parent nodes from having a
    * command. */
   public static class HowToElementList extends OutlineList implements Externalizable
   {
      public static final long serialVersionUID = 1L;

      public void writeExternal(ObjectOutput out) throws IOException
      {
         // Only adds a leading int 0 around the OutlineList state, which readExternal skips before
         // delegating.
         out.writeInt(0);
         super.writeExternal(out);
      }

      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
      {
         in.readInt();
         super.readExternal(in);
      }

      /** Ensures that parents don't end up with a command; asks the user
       * before removing one. */
      public void recordUndo() throws UndoOperationException
      {
         // Checks every node in the list, not only the ones just moved. If node A says yes and a
         // later node B says no, A's command has already been cleared when the exception is
         // thrown.
         ExtIterator i = extListIterator();
         for(i.rewind(); i.hasNext();)
         {
            HowToElement node = (HowToElement) i.next();

            // A node only loses its command when it has children and still holds a command; leaves
            // and command-free parents pass unchanged.
            if(node.hasChildren() && node.getCommand() != null)
            {
               if(MessageDialog.showConfirm(
                  MessageFormat.format("The How To element \"{0}\" currently has a command associated with it.  This command will be removed when this item becomes a parent.  Do you want to continue?",
                  new Object[] { node.getDocument().getPlainText() })) == JOptionPane.NO_OPTION)
               {
                  // Only an explicit NO_OPTION aborts. Any other result, such as closing the
                  // dialog, falls through and clears the command.
                  throw new UndoOperationException();
               }
               node.setCommand(null);
            }
         }
      }
   } // HowToElementList

   //================================================================

   public static class HowTo implements MutableNamedItem, Externalizable
   {
      public static final long serialVersionUID = 1L;

      /**
       * Display name; setName changes it, and the panel re-sorts the list afterwards.
       */
      private String name;
      private HowToElementList elements;

      /**
       * Leaves name and elements null for deserialization; readExternal fills both.
       */
      public HowTo()
      {
      }

      public HowTo(String name)
      {
         this.name = name;
         this.elements = new HowToElementList();
      }

      public HowTo(HowTo h)
      {
         copyFrom(h);
      }

      public HowTo clone()
      {
         return new HowTo(this);
      }

      public void writeExternal(ObjectOutput out) throws IOException
      {
         out.writeInt(0);
         out.writeObject(name);
         out.writeObject(elements);
      }

      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
      {
         in.readInt();
         name = (String) in.readObject();
         elements = (HowToElementList) in.readObject();
      }

      /**
       * Replaces the elements field with a new list rather than changing the old one. Anything
       * holding the previous list, such as a grid, stops seeing this guide's steps. Each element's
       * Command is shared with h, because HowToElement.clone does not copy it.
       */
      public void copyFrom(HowTo h)
      {
         this.name = h.name;
         this.elements = new HowToElementList();
         ExtIterator i = h.elements.extIterator();
         for(i.rewind(); i.hasNext();)
         {
            HowToElement element = (HowToElement) i.next();
            // Each clone is passed to insertAfter with a null anchor, in the order h's iterator
            // yields them.
            elements.insertAfter(element.clone(), null);
         }
         // Called once after all inserts so the outline structure is rebuilt for the whole list.
         elements.updateHierarchy();
      }

      public void setName(String name) { this.name = name; }
      public String getName() { return name; }
      public String toString() { return getName(); }
      public HowToElementList getElements() { return elements; }

   } // HowTo

   //================================================================

   public static class PersistentHowToList extends PersistentSetupList
   {
      /**
       * The type string "HowToList" doubles as the list's name.
       */
      public String getType() { return "HowToList"; }
      public String getName() { return getType(); }
      /**
       * Returns a new, empty PersistentHowToList rather than a copy of the current contents.
       */
      public Object clone() { return new PersistentHowToList(); }

      public NamedItemList createItemList()
      {
         return new NamedItemList();
      }

      public void resetVolatileData()
      {
         // empty
      }

      /**
       * Delegates wholly to applyTandem from the base class.
       */
      public boolean apply(Sandbox sandbox, Sandbox.Tandem tandem)
      {
         return applyTandem(sandbox, tandem);
      }

      public long getFlag()
      {
         return 0;
      }
   }

   //================================================================

   public static class HowToEditDialog extends ExtJDialog implements ActionListener, FocusListener, GridSelectionListener
   {
      /**
       * original is the caller's guide and is written only by the OK button. workingCopy is the
       * clone that the grid and editors change.
       */
      private Sandbox sandbox;
      private HowTo original;
      private HowTo workingCopy;
      private boolean readOnly;
      /**
       * Row and element whose edits the lower pane currently holds; selectElement writes back into
       * selectedElement before switching rows.
       */
      public int selectedRow = -1;
      public HowToElement selectedElement;

      public HowToGrid grid;
      public ExtJButton okButton        = new ExtJButton("OK");
      public ExtJButton cancelButton    = new ExtJButton("Cancel");
      public ExtJButton helpButton      = new ExtJButton("Help");

      private ExtJLabel nameLabel = new ExtJLabel("Name:");
      private ExtJTextField nameField   = new ExtJTextField();

      private ExtJToolBar elementToolBar = new ExtJToolBar();
      private ExtJButton insertBeforeButton = new ExtJButton();
      private ExtJButton insertAfterButton = new ExtJButton();
      private ExtJButton deleteButton = new ExtJButton();
      private ExtJButton indentButton = new ExtJButton();
      private ExtJButton outdentButton = new ExtJButton();
      private ExtJButton moveUpButton = new ExtJButton();
      private ExtJButton moveDownButton = new ExtJButton();

      public StyledDocumentToolBar descriptionToolBar = new StyledDocumentToolBar(63);
      public JLabel descriptionLabel = new JLabel("Description:");
      public ExtJTextPane descriptionPane = new ExtJTextPane();
      public JLabel commandLabel = new JLabel("Command:");
      public JComboBox commandBox = new JComboBox();

      /**
       * Set only by the OK branch of actionPerformed and read through getFieldData.
       */
      public boolean accepted;

      //------------------------------------------------------------------

      public HowToEditDialog(Sandbox sandbox, HowTo original, boolean readOnly)
      {
         // Modal over the client's main frame, so the caller's show call blocks until this dialog
         // is disposed.
         super(Client.getMainFrame(), "Edit How To", true);

         this.sandbox = sandbox;
         this.original = original;
         // Editing happens on a clone, so Cancel leaves the caller's guide untouched.
         this.workingCopy = original.clone();
         this.readOnly = readOnly;

         accepted = false;
         nameField.setText(original.getName());

         ExtAction action;

         action = new ExtAction("", null, ImageUtil.getIcon("insertbefore.png"));
         action.setPrimaryText("tbactionInsertRowBeforeDialog");
         insertBeforeButton.installAction(action);

         action = new ExtAction("", null, ImageUtil.getIcon("insertafter.png"));
         action.setPrimaryText("tbactionInsertRowAfterDialog");
         insertAfterButton.installAction(action);

         action = new ExtAction("", null, ImageUtil.getIcon("arrowup.png"));
         action.setPrimaryText("tbactionMoveUpPickList");
         moveUpButton.installAction(action);

         action = new ExtAction("", null, ImageUtil.getIcon("arrowdown.png"));
         action.setPrimaryText("tbactionMoveDownPickList");
         moveDownButton.installAction(action);

         action = new ExtAction("", null, ImageUtil.getIcon("delete.png"));
         action.setPrimaryText("tbactionDeleteRowDialog");
         deleteButton.installAction(action);

         action = new ExtAction("", null, ImageUtil.getIcon("indent.png"));
         action.setPrimaryText("tbactionIndentPickList");
         indentButton.installAction(action);

         action = new ExtAction("", null, ImageUtil.getIcon("outdent.png"));
         action.setPrimaryText("tbactionOutdentPickList");
         outdentButton.installAction(action);

         elementToolBar.add(insertBeforeButton);
         elementToolBar.add(insertAfterButton);
         elementToolBar.add(deleteButton);
         elementToolBar.addSeparator();
         elementToolBar.add(moveUpButton);
         elementToolBar.add(moveDownButton);
         elementToolBar.add(outdentButton);
         elementToolBar.add(indentButton);

         // The grid keeps a reference to the working copy's element list and iterates it for every
         // row lookup.
         grid = new HowToGrid(workingCopy.getElements());
         grid.setPreferredSize(Util.textSize(40,10));

         // Starts on an empty placeholder document until a row is selected. The focus listener
         // commits typed text back to the element when the pane loses focus.
         descriptionPane.setDocument(new ExtForumPostDocument());
         descriptionPane.setPreferredSize(Util.textSize(40,5));
         descriptionPane.addFocusListener(this);
         descriptionToolBar.setTextPane(descriptionPane);

         // Index 0 is an empty string that means "no command". selectElement stores null for any
         // selection that is not a Command, so choosing it clears the element's command.
         commandBox.setModel(new DefaultComboBoxModel(new Object[] {
            "",
            new Command("Go to Planner"),
            new Command("Display the Task Utilization view"),
            new Command("Edit Preferences")
         }));

         //--------------------------------------------------
         {
            JPanel panel = new JPanel();
            panel.setBorder(new TitledBorder("Create/delete/move elements"));
            panel.setLayout(new ExtGridBagLayout());

            // The upper titled panel stacks the element toolbar over the grid. The lower one holds
            // the rich-text editor and the command row, and a vertical split pane holds both.
            panel.add(elementToolBar, new GridBagConstraints(
               0,0,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,
               new Insets(0,6,0,6),0,0));
            panel.add(grid, new GridBagConstraints(
               0,1,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.BOTH,
               new Insets(3,6,0,6),0,0));

            JPanel panel2 = panel;

            panel = new JPanel();
            panel.setBorder(new TitledBorder("Edit selected element"));
            panel.setLayout(new ExtGridBagLayout());

            panel.add(descriptionToolBar, new GridBagConstraints(
               0,0,2,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,
               new Insets(0,6,0,6),0,0));
            panel.add(new JScrollPane(descriptionPane), new GridBagConstraints(
               0,1,2,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.BOTH,
               new Insets(3,6,6,6),0,0));
            panel.add(commandLabel, new GridBagConstraints(
               0,2,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,
               new Insets(6,6,0,6),0,0));
            panel.add(commandBox, new GridBagConstraints(
               1,2,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,
               new Insets(6,6,0,6),0,0));

            ExtJSplitPane pane = new ExtJSplitPane(JSplitPane.VERTICAL_SPLIT, true);
            pane.add(panel2, "top");
            pane.add(panel, "bottom");

            //--------------------------------------------------

            panel = new JPanel();
            panel.setLayout(new GridLayout(1, 3, 12, 12));
            panel.add(okButton);
            panel.add(cancelButton);
            panel.add(helpButton);

            setLayout(new ExtGridBagLayout());

            add(nameLabel, new GridBagConstraints(
                 0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,
               new Insets(6,6,6,6),0,0));
            add(nameField, new GridBagConstraints(
                 1,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
               new Insets(6,6,6,6),0,0));
            add(pane, new GridBagConstraints(
               0,1,2,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,
               new Insets(6,6,6,6),0,0));
            add(panel, new GridBagConstraints(
               0,2,2,1,1,0,GridBagConstraints.SOUTHEAST,GridBagConstraints.NONE,
               new Insets(6,6,6,6),0,0));
         }

         //--------------------------------------------------

         pack();

         // Listeners are attached after pack, so the layout pass does not reach these handlers.
         okButton.addActionListener(this);
         cancelButton.addActionListener(this);
         helpButton.addActionListener(this);

         insertBeforeButton.addActionListener(this);
         insertAfterButton.addActionListener(this);
         deleteButton.addActionListener(this);
         indentButton.addActionListener(this);
         outdentButton.addActionListener(this);
         moveUpButton.addActionListener(this);
         moveDownButton.addActionListener(this);
         commandBox.addActionListener(this);

         grid.addSelectionListener(this);

         // Sets the initial enabled state from the current selection and readOnly before the
         // dialog is shown.
         updateButtons();
      }

      //------------------------------------------------------------------

      private void updateButtons()
      {
         // Both read-only mode and the grid's selection row decide every control below; read-only
         // disables them all.
         nameField.setEnabled(!readOnly);

         int row = grid.ClearSelection();

         // Insertion needs a selected row, except on an empty list, where both insert buttons stay
         // enabled so the first step can be added. For example, with no steps and row -1, both
         // insert buttons are on and delete is off.
         insertBeforeButton.setEnabled(!readOnly && (row >= 0 || workingCopy.getElements().isEmpty()));
         insertAfterButton.setEnabled(!readOnly && (row >= 0 || workingCopy.getElements().isEmpty()));
         deleteButton.setEnabled(!readOnly && row >= 0);
         indentButton.setEnabled(!readOnly && row >= 0);
         outdentButton.setEnabled(!readOnly && row >= 0);
         moveUpButton.setEnabled(!readOnly && row >= 0);
         moveDownButton.setEnabled(!readOnly && row >= 0);

         // The description toolbar follows readOnly only, while the pane and combo box also need a
         // selected row.
         Util.setEnabledAll(!readOnly, descriptionToolBar);
         descriptionPane.setEnabled(!readOnly && row >= 0);
         commandBox.setEnabled(!readOnly && row >= 0);
      }

      //------------------------------------------------------------------

      private ArrayList getSelectedElements()
      {
         // Maps each selected grid row to the element at that index of the working copy's list.
         ArrayList elements = new ArrayList();
         int[] rows = grid.getSelectedRows(false);
         for(int i = 0; i < rows.length; i++)
         {
            elements.add(workingCopy.getElements().get(rows[i]));
         }
         return elements;
      }

      //------------------------------------------------------------------
      // FocusListener
      //------------------------------------------------------------------

      public void focusGained(FocusEvent e)
      {
      }

      /**
       * Only the description pane is watched; leaving it commits the text into the selected
       * element.
       */
      public void focusLost(FocusEvent e)
      {
         if(e.getComponent() == descriptionPane)
         {
            // Row -1 commits the current edits without loading another element.
            selectElement(-1);

            grid.refreshRows(true);
            grid.repaint();
         }
      }

      //------------------------------------------------------------------
      // ActionListener
      //------------------------------------------------------------------

      public void actionPerformed(ActionEvent evt)
      {
         // Commits the open element's edits first, so text still in the lower pane is included.
         // Then it applies the name and copies the whole working copy into original. accepted is
         // set in this same handler, before the caller's show returns.
         if(evt.getSource() == okButton)
         {
            selectElement(-1);
            workingCopy.setName(nameField.getText());
            original.copyFrom(workingCopy);

            this.dispose();
            accepted = true;
         }
         else if(evt.getSource() == cancelButton)
         {
            // The working copy is simply discarded, leaving original as it was.
            this.dispose();
         }
         else if(evt.getSource() == helpButton)
         {
         }
         else if(evt.getSource() == insertBeforeButton)
         {
            // The new "Step" goes in with the selected element as the following node. When the
            // list is empty, the following node is null.
            int row = grid.ClearSelection();
            if(row >= 0 || workingCopy.getElements().isEmpty())
            {
               HowToElement elem = new HowToElement("Step");
               HowToElement nextChild = row >= 0 ? (HowToElement) workingCopy.getElements().get(row) : null;
               workingCopy.getElements().insertNode(elem, nextChild);

               grid.refreshRows(true);
               grid.repaint();

               updateButtons();
            }
         }
         else if(evt.getSource() == insertAfterButton)
         {
            // The new "Step" is passed to insertChild with the selected element as the parent
            // argument, or with null when the list is empty.
            int row = grid.ClearSelection();
            if(row >= 0 || workingCopy.getElements().isEmpty())
            {
               HowToElement elem = new HowToElement("Step");
               HowToElement parent = row >= 0 ? (HowToElement) workingCopy.getElements().get(row) : null;
               workingCopy.getElements().insertChild(elem, parent);

               grid.refreshRows(true);
               grid.repaint();

               updateButtons();
            }
         }
         else if(evt.getSource() == deleteButton)
         {
            // All targets are collected before any removal, so deleting one does not shift the row
            // indexes of the rest.
            ArrayList elements = getSelectedElements();
            for(Iterator i = elements.iterator(); i.hasNext();)
            {
               HowToElement elem = (HowToElement) i.next();
               workingCopy.getElements().remove(elem);
            }

            // Passes false, so the row-height cache is not invalidated here, unlike after inserts
            // and indents.
            grid.refreshRows(false);
            grid.repaint();

            updateButtons();
         }
         else if(evt.getSource() == indentButton)
         {
            ArrayList elements = getSelectedElements();
            try
            {
               // A refused change, such as the user saying no in recordUndo, is swallowed here,
               // and the grid is refreshed either way.
               workingCopy.getElements().indentAll(new CollectionExtIterator(elements));
            }
            catch(UndoOperationException e)
            {
            }

            grid.refreshRows(true);
            grid.repaint();

            updateButtons();
         }
         else if(evt.getSource() == outdentButton)
         {
            ArrayList elements = getSelectedElements();
            try
            {
               workingCopy.getElements().outdentAll(new CollectionExtIterator(elements));
            }
            catch(UndoOperationException e)
            {
            }

            grid.refreshRows(true);
            grid.repaint();

            updateButtons();
         }
         else if(evt.getSource() == moveUpButton)
         {
         }
         else if(evt.getSource() == moveDownButton)
         {
         }
         else if(evt.getSource() == commandBox)
         {
            // Writes the new combo choice into the selected element, then repaints so the Perform
            // button's visibility follows the new command.
            selectElement(-1);
            grid.repaint();
         }
      }

      /** Stores the edits into the current element and, for a row >= 0,
       * loads that row's element into the editors. */
      private void selectElement(int row)
      {
         // Always committed before any switch, so moving to another row never drops edits. The
         // pane's document object itself becomes the element's document.
         if(selectedElement != null)
         {
            // The row is invalidated so its auto-sized height is measured again for the changed
            // text.
            selectedElement.setDocument((ExtForumPostDocument) descriptionPane.getDocument());
            Object selected = commandBox.getSelectedItem();
            selectedElement.setCommand(selected instanceof Command ? (Command) selected : null);

            ((DefaultGridRowModel.WithAutosizing) grid.getRowModel()).invalidateRow(selectedRow);
         }

         // For row -1 nothing is loaded, and selectedRow and selectedElement keep pointing at the
         // last element. A later commit therefore writes to it again. For example, select row 2,
         // type, then leave the pane: the text is committed to row 2. Selecting row 0 next commits
         // row 2 once more, then loads row 0.
         if(row >= 0)
         {
            selectedRow = row;
            selectedElement = (HowToElement) grid.indexer.getItem(row);
            // When the indexer yields null for the row, the editors are cleared and
            // selectedElement becomes null, so the next commit is skipped.
            if(selectedElement != null)
            {
               descriptionPane.setDocument(selectedElement.getDocument());
               if(selectedElement.getCommand() != null)
               {
                  commandBox.setSelectedItem(selectedElement.getCommand());
               }
               else
               {
                  commandBox.setSelectedIndex(0);
               }
            }
            else
            {
               descriptionPane.setText("");
               commandBox.setSelectedItem(null);
            }
         }
      }

      //------------------------------------------------------------------
      // GridSelectionListener
      //------------------------------------------------------------------

      public void onSelectionChanged(GridSelectionEvent evt)
      {
         // Only selection events whose type is 1 move the editors to a new row and refresh the
         // buttons.
         if(evt.type == 1)
         {
            selectElement(evt.row);
            updateButtons();
         }
      }

      //------------------------------------------------------------------

      public boolean getFieldData() { return accepted; }

      //------------------------------------------------------------------
      //------------------------------------------------------------------
      //------------------------------------------------------------------

      static class HowToGrid extends Grid implements OutlineAdjustmentListener
      {
         /**
          * iterator and indexer are created lazily by the first refreshRows call, which the data
          * model's constructor makes. The indexer maps grid row numbers to the nodes the outliner
          * iterator yields.
          */
         public HowToElementList elements;
         public Outliner outliner;
         public OutlinerIterator iterator;
         public IteratorIndexer indexer;
         public OutlineNodeRenderer renderer;
         public OutlineNodeEditor editor;

         //------------------------------------------------------------------

         public HowToGrid(HowToElementList elements)
         {
            super(null, null, null);

            this.elements = elements;

            setHeaderMode(4);
            setSelectionMode(1);
            setFixedColumnCount(0);

            // One outliner is shared by the renderer, the editor and the row iterator.
            outliner = new DefaultOutliner();

            // Returns no icons at all, so nodes are drawn without expand or collapse images.
            OutlineNodeIconProvider iconProvider = new OutlineNodeIconProvider()
            {
               public Icon getExpandedIcon(Object node) { return null; }
               public Icon getCollapsedIcon(Object node) { return null; }
               public Icon getIcon4(Object node) { return null; }
               public boolean hasIcons() { return false; }
            };

            // Both the renderer and the editor are built with editable set to false.
            // isEditStart therefore always refuses inline editing, and editing happens in the
            // lower pane instead.
            renderer = new OutlineNodeRenderer(new HowToEditor(false));
            renderer.getNodePanel().setIconProvider(iconProvider);
            renderer.setOutliner(outliner);

            editor = new OutlineNodeEditor(new HowToEditor(false));
            editor.getNodePanel().setIconProvider( iconProvider);
            editor.setOutliner(outliner);
            // Expand and collapse clicks in the editor reach adjustmentChanged below.
            editor.addAdjustmentListener(this);

            // The row model must be set before the data model, because HowToDataModel's
            // constructor calls refreshRows(true), which casts getRowModel() to WithAutosizing.
            setRowModel(new DefaultGridRowModel.WithAutosizing(this));
            setDataModel(new HowToDataModel());

            initGrid();

            // Auto-sized row heights depend on the width, so any resize drops the cached heights.
            addComponentListener(new ComponentAdapter()
            {
               public void componentResized(ComponentEvent evt)
               {
                  ((DefaultGridRowModel.WithAutosizing) getRowModel()).invalidateCache();
               }
            });

         }

         /**
          * The first call binds the iterator to the elements list given to the constructor; later
          * calls only reset the indexer so it re-walks that list. Passing true also drops the
          * cached row heights.
          */
         public void refreshRows(boolean a4DataModelChanged)
         {
            if(iterator == null)
            {
               iterator = new OutlinerIterator(outliner, new CollectionExtIterator(elements), null, true);
               indexer = new IteratorIndexer(iterator);
            }
            else
            {
               indexer.reset();
            }

            if(a4DataModelChanged)
            {
               ((DefaultGridRowModel.WithAutosizing) getRowModel()).invalidateCache();
            }
         }

         //------------------------------------------------------------------

         class HowToDataModel implements GridDataModel
         {
            public HowToDataModel()
            {
               refreshRows(true);
            }

            public boolean clear(int r, int c)
            {
               return false;
            }

            public Object getCellValue(int r, int c)
            {
               return indexer.getItem(r);
            }

            public HelpInfo getColumnHeaderHelpInfo(int c)
            {
               return null;
            }

            public Object getColumnHeaderValue(int c)
            {
               Object value = null;
               switch(c)
               {
               case 0:
                  value = "Element";
                  break;
               }
               return value;
            }

            public int getNumColumns()
            {
               return 1;
            }

            public int getNumRows()
            {
               // Reports one row more than the indexer holds.
               return indexer.size() + 1;
            }

            public Object getRowHeaderValue(int r)
            {
               return null;
            }

            /**
             * Every cell claims to be editable, but HowToEditor.isEditStart returns false, so no
             * inline edit starts.
             */
            public boolean isCellEditable(int r, int c)
            {
               return true;
            }

            /**
             * Ignores the value; element data changes only through the dialog's lower pane.
             */
            public boolean setCellValue(Object value, int r, int c)
            {
               return true;
            }
         }

         /**
          * A single editor instance is reused for every row and re-pointed at that row's element
          * on each call. Any column other than 0 gets no editor.
          */
         public GridCellEditor getCellEditor(int r, int c, Object value)
         {
            GridCellEditor ce;

            switch(c)
            {
            case 0:
               HowToElement element = (HowToElement) indexer.getItem(r);
               editor.setNodeValue(element);
               ce = editor;
               break;
            default:
               ce = null;
            }

            return ce;
         }

         /**
          * Like the editor, one renderer is shared and reconfigured for the row being painted.
          */
         public GridCellRenderer getCellRenderer(int r, int c, Object value)
         {
            GridCellRenderer cr;

            switch(c)
            {
            case 0:
               HowToElement element = (HowToElement) indexer.getItem(r);
               renderer.setNode(element);
               cr = renderer;
               break;
            default:
               cr = null;
            }

            return cr;
         }

         public void configureEditor(int r, int c, EventObject anEvent, GridCellEditorInfo ce, Object value)
         {
            super.configureEditor(r, c, anEvent, ce, value);

            // Lets the row grow to fit the panel, whose height depends on the description text and
            // on which buttons are visible.
            ce.setAutoSize(true);
         }

         public void configureRendererWithValue(int r, int c, GridCellRendererInfo cri, Object value)
         {
            super.configureRendererWithValue(r, c, cri, value);

            cri.setAutoSize(true);
         }

         /**
          * Toggles expansion of the clicked node and re-indexes the rows, since the set of visible
          * rows changes. Row heights are kept, because refreshRows receives false.
          */
         public void adjustmentChanged(OutlineAdjustmentEvent evt)
         {
            if(evt.getSource() instanceof HowToElement)
            {
               HowToElement element = (HowToElement) evt.getSource();
               element.setExpanded( !element.isExpanded());
               refreshRows(false);
               repaint();
            }
         }

         //------------------------------------------------------------------

         class HowToEditor extends AbstractGridCellEditor implements GridCellRenderer
         {
            /**
             * A single panel serves every cell that this editor renders or edits, and setElement
             * reloads it each time.
             */
            public MyPanel panel = new MyPanel();
            public boolean editable;

            public HowToEditor(boolean editable)
            {
               this.editable = editable;
            }

            /**
             * Applies the grid's cell style and then loads the element, so colours pass through
             * MyPanel's setBackground and setForeground overrides.
             */
            public Component prepareRenderer(GridCellRendererInfo params, Object value)
            {
               GridCellComponent.applyStyle(params, panel);

               // use this to set the component's state
               setElement(value);

               return panel;
            }

            public Component prepareEditor(GridCellEditorInfo params, Object value)
            {
               GridCellComponent.applyStyle(params, panel);

               // use this to set the component's state
               setElement(value);

               return panel;
            }

            public Object getValue3()
            {
               return null;
            }

            //------------------------------------------------------------------
            // Overrides of method in base class
            //------------------------------------------------------------------

            public void focusEditor(EventObject anEvent, Component renderer, GridCellEditorInfo params)
            {
            }

            /**
             * Inline editing starts only when editable is true.
             */
            public boolean isEditStart(GridCellEditorInfo params, int row, int col, Rectangle cellRect)
            {
               return editable;
            }

            //------------------------------------------------------------------

            public void setElement(Object value)
            {
               panel.setElement(value);
            }

            public void setValue3(Object value)
            {
               setElement(value);
            }

            //==================================================================

            class MyPanel extends JPanel implements ActionListener
            {
               /**
                * Guards the colour overrides: the JPanel constructor may call setBackground or
                * setForeground before the child components are created.
                */
               public boolean initialized = false;
               public ExtJTextPane descriptionPane;
               public ExtJButton performButton;
               public ExtJCheckBox completedBox;

               //------------------------------------------------------------------

               public MyPanel()
               {
                  setLayout(new ExtGridBagLayout());

                  descriptionPane = new ExtJTextPane();
                  descriptionPane.setEditable(false);
                  descriptionPane.setFocusable(false);
                  descriptionPane.setAlignmentX(0);

                  performButton = new ExtJButton("Perform");
                  performButton.setAlignmentX(0);

                  completedBox = new ExtJCheckBox("Completed");
                  completedBox.setAlignmentX(0);

                  add(descriptionPane, new GridBagConstraints(
                     0,0,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,
                     new Insets(0,6,0,6),0,0));

                  add(performButton, new GridBagConstraints(
                     0,1,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
                     new Insets(6,24,0,6),0,0));

                  add(completedBox, new GridBagConstraints(
                     0,2,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
                     new Insets(6,24,0,6),0,0));

                  initialized = true;

                  // A press on the read-only description ends any grid edit in progress.
                  descriptionPane.addMouseListener(new MouseAdapter()
                  {
                     public void mousePressed(MouseEvent e)
                     {
                        HowToGrid.this.stopEditing();
                     }
                  });

                  performButton.addActionListener(this);
                  completedBox.addActionListener(this);
               }

               /**
                * Requires a HowToElement value. Perform shows only for a leaf that has a command,
                * and the Completed box is hidden for any node with children.
                */
               public void setElement(Object value)
               {
                  HowToElement element = (HowToElement) value;
                  descriptionPane.setDocument(element.getDocument());
                  performButton.setVisible(!element.hasChildren() && element.getCommand() != null);
                  completedBox.setSelected(element.isCompleted());
                  completedBox.setVisible(!element.hasChildren());
               }

               public void setBackground(Color color)
               {
                  super.setBackground(color);
                  if(initialized)
                  {
                     descriptionPane.setBackground(color);
                     performButton.setBackground(color);
                     completedBox.setBackground(color);
                  }
               }

               public void setForeground(Color color)
               {
                  super.setForeground(color);
                  if(initialized)
                  {
                     descriptionPane.setForeground(color);
                     performButton.setForeground(color);
                     completedBox.setForeground(color);
                  }
               }

               /**
                * Each control only shows a message dialog, and any active grid edit is stopped
                * afterwards.
                */
               public void actionPerformed(ActionEvent evt)
               {
                  if(evt.getSource() == performButton)
                  {
                     JOptionPane.showMessageDialog(this, "Perform");
                  }
                  else if(evt.getSource() == completedBox)
                  {
                     JOptionPane.showMessageDialog(this, "Completed");
                  }

                  HowToGrid.this.stopEditing();
               }
            }
         }
      }
   }
}
