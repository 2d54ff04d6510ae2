/*
 * Defines the collaboration type for issues (topics). Each type carries a hide-details flag, a
 * simple-topic flag and an optional set of custom icons, and writes them in a versioned external
 * form that can still read older layouts. The icon getters use a custom ImageIcon when one is set.
 * Otherwise they fall back to built-in images chosen by the simple-topic flag. Nested field
 * classes show the flags and icons as grid columns that read and write the type behind a
 * SettableType.SettableTypeOwner provider. The static syncSpecialIssueFields keeps project and
 * task special-issue fields in step with the issue type list.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.PersistentTypeLists;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.setup.IssueIconDialog;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.IssueWorkFlowACL;
import com.selsaza.psnext.workflow.WorkFlowACL;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Collaboration type describing issues (topics), with their icons and display options.
 */
public class IssueType extends CollabType implements Externalizable {
  public static final long serialVersionUID = 2227802332336422564L;
  
  /**
   * Creates a type that is not yet named. This should only be used prior to reading the external form.
   */
  public IssueType() {
  }

  /**
   * Creates a named type.
   */
  public IssueType(String aName, long aTypeId) {
    // Passes 17 as the provider value; readExternal also stores 17 as fieldDataProviderId and
    // syncSpecialIssueFields reads the type list under 17, so these must agree.
    super(aName, 17, aTypeId);
  }

  @Override
  public SettableType copy() { return new IssueType(this); }
  /**
   * Builds a copy through copyFrom, so every IssueType field copied there also reaches copies made
   * by copy().
   */
  public IssueType(IssueType t) {
    copyFrom(t);
  }
  
  /**
   * The icons get a new IssueIcons built from the source's icons, so the copy and the source never
   * hold the same IssueIcons object; a null source leaves the copy with no custom icons.
   */
  public void copyFrom(IssueType t) {
    super.copyFrom(t);
    hideDetails = t.hideDetails;
    simpleTopic = t.simpleTopic;
    if (t.icons != null) icons = new IssueIcons(t.icons);
    else icons = null;
  }
  
  @Override
  public AccessControlManager getAccessControlManager() { return AccessControlManager.getIssueManager(); }

  @Override
  public void writeExternal(ObjectOutput objectoutput) throws IOException {
    // Writes version 5 before anything else; readExternal reads any version above 3 in exactly
    // this order: super state, hideDetails, simpleTopic, icons.
    objectoutput.writeInt(5);
    super.writeExternal(objectoutput);
    objectoutput.writeBoolean(hideDetails);
    objectoutput.writeBoolean(simpleTopic);
    objectoutput.writeObject(icons);
  }

  @Override
  public void readExternal(ObjectInput objectinput) throws IOException, ClassNotFoundException {
    // The version decides the layout: 4 and up use the current layout, while 0 to 3 use the older
    // inline layout in the else branch.
    int i = objectinput.readInt();
    if (i > 3) {
      super.readExternal(objectinput);
      hideDetails = objectinput.readBoolean();
      simpleTopic = objectinput.readBoolean();
      icons = (IssueIcons)objectinput.readObject();
      ((SettableType)this).fieldDataProviderId = 17;
    } else {
      // Streams up to version 3 keep a type ACL and, from version 2, a state ACL of their own.
      FieldACL typeAcl = null;
      FieldACL stateAcl = null;
      // Older streams keep the name and id inline instead of in the superclass form.
      setName((String)objectinput.readObject());
      setTypeId(objectinput.readLong());
      // A version 0 stream holds only the name and id, so every other field keeps its default,
      // such as hideDetails false and icons null.
      if (i == 0) {
        return;
      }
      workflowId = objectinput.readLong();
      if (i < 5) {
        // Every stream in this branch is below version 5, so this long is always read and dropped
        // to keep the stream position right.
        objectinput.readLong();
      }
      FieldACL acl = (FieldACL)objectinput.readObject();
      workflowName = (String)objectinput.readObject();
      if (i < 5) {
        // The stored binary icon is read and dropped; icons stays null unless a version 3 stream
        // supplies an IssueIcons.
        objectinput.readObject(); // binaryIcon
      }
      hideDetails = objectinput.readBoolean();
      // From version 1 the single ACL read above becomes the type ACL; for version 2 and 3 the
      // next branch also reads a separate state ACL.
      if (i >= 1) {
        typeAcl = acl;
      }
      if (i >= 2) {
        typeAcl = acl;
        stateAcl = (FieldACL)objectinput.readObject();
      } else if (typeAcl instanceof IssueWorkFlowACL) {
        typeAcl = new WorkFlowACL(typeAcl.getName(), 17);
        stateAcl = new WorkFlowACL(typeAcl.getName(), 17, 1);
        WorkFlowSetupObject.splitAcl(acl, typeAcl, stateAcl, -1);
      }
      // Only version 3 streams carry the simple-topic flag and icons; versions 1 and 2 keep the
      // defaults false and null.
      if (i >= 3) {
        simpleTopic = objectinput.readBoolean();
        icons = (IssueIcons)objectinput.readObject();
      }
      // Whatever typeAcl ends up as becomes the permissions ACL; for version 0 this line is never
      // reached.
      permissionsAcl = typeAcl;
      ((SettableType)this).fieldDataProviderId = 17;
    }
  }

  public IssueIcons getIcons() { return icons; }

  /**
   * A custom icon is used only when it is set and its wrapped Icon is an ImageIcon. Otherwise
   * simple topics get readnotes.png and other issues get issueopen.png.
   */
  public ImageIcon getOpenIcon() {
    if (icons != null && icons.getOpenIcon() != null) {
      Icon i = icons.getOpenIcon().getIcon();
      if (i != null && i instanceof ImageIcon)
        return (ImageIcon)i;
    }
    return (simpleTopic) ? ImageUtil.loadIcon("readnotes.png") : ImageUtil.loadIcon("issueopen.png"); 
  }
  
  /**
   * The custom branch returns the custom open icon. Without one, simple topics get newnotes.png
   * and other issues get newissue.png.
   */
  public ImageIcon getNewIcon() {
    if (icons != null && icons.getOpenIcon() != null) {
      Icon i = icons.getOpenIcon().getIcon();
      if (i != null && i instanceof ImageIcon)
        return (ImageIcon)i;
    }
    return (simpleTopic) ? ImageUtil.loadIcon("newnotes.png") : ImageUtil.loadIcon("newissue.png");  
  }
  
  /**
   * Without a custom ImageIcon, simple topics get unreadnotes.png and other issues get
   * issueoverdue.png.
   */
  public ImageIcon getOverdueIcon() {
    if (icons != null && icons.getOverdueIcon() != null) {
      Icon i = icons.getOverdueIcon().getIcon();
      if (i != null && i instanceof ImageIcon)
        return (ImageIcon)i;
    }
    return (simpleTopic) ? ImageUtil.loadIcon("unreadnotes.png") : ImageUtil.loadIcon("issueoverdue.png"); 
  }
  
  /**
   * Without a custom ImageIcon, simple topics fall back to readnotes.png, the same image
   * getOpenIcon uses for them.
   */
  public ImageIcon getClosedIcon() {
    if (icons != null && icons.getClosedIcon() != null) {
      Icon i = icons.getClosedIcon().getIcon();
      if (i != null && i instanceof ImageIcon)
        return (ImageIcon)i;
    }
    return (simpleTopic) ? ImageUtil.loadIcon("readnotes.png") : ImageUtil.loadIcon("issueclosed.png"); 
  }

  public void setIcons(IssueIcons icons) { this.icons = icons; } 

  @Override
  public boolean resolveReferences(Sandbox sandbox) {
      boolean rc = super.resolveReferences(sandbox);

      return rc;
  }

  /**
   * @return true if the details (description, etc) of topics of this type are hidden
   */
  public boolean getHideDetails() { return hideDetails; }

  public void setHideDetails(boolean v) { hideDetails = v; }
  
  /**
   * Set to true by SimpleTopicField whenever a type is marked simple.
   */
  private boolean hideDetails = false;
  
  public boolean getSimpleTopic() { return simpleTopic; }
  
  public void setSimpleTopic(boolean v) { simpleTopic = v; }
  
  private boolean simpleTopic = false;
  
  /**
   * Null means no custom icons, and every icon getter then uses its built-in fallback.
   */
  private IssueIcons icons = null;

  /**
   * Reads the issue types from the given sandbox, but reads and changes the fields of the sandbox
   * from Util.getSandbox(). Each type not removed from unusedIssues by either loop gets one new
   * project field and one new task field. Example: with types A and B and one project field for A,
   * the loops remove A, so B gets both fields while A gets no new task field.
   */
  public static void syncSpecialIssueFields(Sandbox issueSandbox) {
    PersistentTypeLists.TypeList types = issueSandbox.getTypeList(17);
    Set unusedIssues = new HashSet();
    unusedIssues.addAll(types);

    // A field with id -1 is matched by name and given the type's id. A field with a known id gets
    // its name refreshed from the type, or is removed when no type has that id.
    for (Iterator i = Util.getSandbox().getProjectFields().fieldIterator(); i.hasNext();) {
      Field f = (Field)i.next();
      if (! (f instanceof Project.SpecialIssuesField)) continue;

      IssueType issue;
      Project.SpecialIssuesField specialIssuesField = (Project.SpecialIssuesField)f;
      // When the name lookup finds no type, the field keeps id -1 and is left in place for a later
      // pass.
      if (specialIssuesField.typeId == -1) {
        // the field was converted from a field based on the name to a field based on the id
        issue = (IssueType)types.findByName(specialIssuesField.typeName);
        if (issue != null) {
          specialIssuesField.typeId = issue.getTypeId();
          specialIssuesField.setIssueName(issue.getName());
          unusedIssues.remove(issue);
        }
      } else {
        issue = (IssueType)types.findById(specialIssuesField.typeId);
        if (issue != null) {
          unusedIssues.remove(issue);
          specialIssuesField.setIssueName(issue.getName());
        } else {
          // The field manager is refreshed after each removal so it reflects the smaller project
          // field list.
          Util.getSandbox().getProjectFields().removeField(f);
          Util.getSandbox().getFieldManager().refresh(Util.getSandbox());
        }
      }
    }

    // Repeats the project-field logic for task fields and shares the same unusedIssues set, so a
    // type matched here also counts as used.
    for (Iterator i = Util.getSandbox().getTaskFields().fieldIterator(); i.hasNext();) {
      Field f = (Field)i.next();
      if (! (f instanceof Task.SpecialIssuesField)) continue;

      IssueType issue;
      Task.SpecialIssuesField specialIssuesField = (Task.SpecialIssuesField)f;
      if (specialIssuesField.typeId == -1) {
        // the field was converted from a field based on the name to a field based on the id
        issue = (IssueType)types.findByName(specialIssuesField.typeName);
        if (issue != null) {
          specialIssuesField.typeId = issue.getTypeId();
          specialIssuesField.setIssueName(issue.getName());
          unusedIssues.remove(issue);
        }
      } else {
        issue = (IssueType)types.findById(specialIssuesField.typeId);
        if (issue != null) {
          unusedIssues.remove(issue);
          specialIssuesField.setIssueName(issue.getName());
        } else {
          Util.getSandbox().getTaskFields().removeField(f);
          Util.getSandbox().getFieldManager().refresh(Util.getSandbox());
        }
      }
    }

    // Each new field takes its id from nextFieldId on the list it is added to, after any removals
    // above.
    for (Iterator i = unusedIssues.iterator(); i.hasNext();) {
      IssueType issue = (IssueType)i.next();
      Util.getSandbox().getProjectFields().addField(new Project.SpecialIssuesField(issue.getName(), issue.getTypeId(), Util.getSandbox().getProjectFields().nextFieldId(), Util.getSandbox()));
      Util.getSandbox().getTaskFields().addField(new Task.SpecialIssuesField(issue.getName(), issue.getTypeId(), Util.getSandbox().getTaskFields().nextFieldId(), Util.getSandbox()));
    }
  }

  @Override
  public void addDefaultPairs(Vector<SettableType.FieldDataPair> targetVector) {
    super.addDefaultPairs(targetVector);
    // The simple-topic pair carries the current flag, while the icons pair always carries an empty
    // string, matching what IconsField.fetchData returns.
    targetVector.add(new SettableType.FieldDataPair(new SimpleTopicField(), new FieldBooleanData(null, simpleTopic)));
    targetVector.add(new SettableType.FieldDataPair(new IconsField(), new FieldStringData(null, "")));
  }

  @Override
  public void beforeSetPairs(Vector<SettableType.FieldDataPair> pairs) {
    super.beforeSetPairs(pairs);
    int found = 0;
    for (Iterator i = pairs.iterator(); i.hasNext();) {
      if (found >= 2) break;
      SettableType.FieldDataPair p = (SettableType.FieldDataPair)i.next();
      Field f = p.getField();
      if (f instanceof SimpleTopicField || f instanceof IconsField) {
        i.remove();
        found++;
      }
    }
  }

  /**
   * Add columns for the hide_details, simple_topic and icons fields
   */
  public static void addColumns(int columnStyle, DefaultFieldGridColumnModel cm) {
    CollabType.addColumns(columnStyle, cm);
    // Widths are fixed: 84 for each boolean column and 94 for the icons column, which also needs
    // room for its cell button.
    cm.addColumnWithWidth(new HideDetailsField(), 84);
    cm.addColumnWithWidth(new SimpleTopicField(), 84);
    cm.addColumnWithWidth(new IconsField(), 94);
  } 

  /**
   * Grid field for the hide-details flag. fetchData returns null unless the provider is a
   * SettableTypeOwner whose type is an IssueType. storeData ignores any data that is not
   * FieldBooleanData.
   */
  static protected class HideDetailsField extends DefaultField {
    public static final long serialVersionUID = 1L;

    public HideDetailsField() {
      super(-1, -1, 0, resources, "Hide_Details", new FieldBooleanData(), FieldDataOperator.getParentOperator());
    }
    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext context) {
      return true;
    }
    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
      if (provider instanceof SettableType.SettableTypeOwner) {
        SettableType t = ((SettableType.SettableTypeOwner)provider).getType(sandbox);
        if (t instanceof IssueType) 
          return new FieldBooleanData(sandbox, ((IssueType)t).getHideDetails());
      }
      return null;
    }
   
    @Override
    public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
      if (provider instanceof SettableType.SettableTypeOwner) {
        SettableType t = ((SettableType.SettableTypeOwner)provider).getType(sandbox);
        if (t instanceof IssueType && data instanceof FieldBooleanData) 
          ((IssueType)t).setHideDetails(((FieldBooleanData)data).getValue());
      }
    }
  }
  /**
   * Grid field for the simple-topic flag; reads and writes the same way as HideDetailsField.
   */
  static protected class SimpleTopicField extends DefaultField {
    public static final long serialVersionUID = 1L;

    public SimpleTopicField() {
      super(-1, -1, 0, resources, "Simple_Topic", new FieldBooleanData(), FieldDataOperator.getParentOperator());
    }
    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext context) {
      return true;
    }
    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
      if (provider instanceof SettableType.SettableTypeOwner) {
        SettableType t = ((SettableType.SettableTypeOwner)provider).getType(sandbox);
        if (t instanceof IssueType) 
          return new FieldBooleanData(sandbox, ((IssueType)t).getSimpleTopic());
      }
      return null;
    }
   
    @Override
    public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
      if (provider instanceof SettableType.SettableTypeOwner) {
        SettableType t = ((SettableType.SettableTypeOwner)provider).getType(sandbox);
        if (t instanceof IssueType && data instanceof FieldBooleanData) {
          boolean simple = ((FieldBooleanData)data).getValue();
          ((IssueType)t).setSimpleTopic(simple);
          // Marking a type simple also hides its details. Clearing the flag leaves hideDetails as
          // it is, so details stay hidden until that flag is cleared on its own.
          if (simple) {
            ((IssueType)t).setHideDetails(true);
          }
        }
      }
    }
  }
  /**
   * Grid field for the custom icons. Its cell shows the resolved icons and has a button that opens
   * IssueIconDialog. The cell value itself is always an empty string.
   */
  public static class IconsField extends DefaultField implements FieldGridCellEditorProvider {
    private static final long serialVersionUID = -6819221799493701139L;

    public IconsField() {
      super(-1, -1, 0, resources, "Icons", new FieldStringData(), FieldDataOperator.getParentOperator());
    }
    
    @Override
    public GridCellRenderer getRenderer(FieldCellRendererContainer cm) {
      GridCellRenderer renderer = new IconsRenderer(cm.getFieldDataProvider());
      return new GridCellWithButtonRenderer(renderer);
    }

    @Override
    public GridCellEditor getEditor(FieldCellEditorContainer cm) {
      IconsEditor tce = new IconsEditor(cm.getFieldDataProvider());
      GridCellWithButtonEditor ce = new GridCellWithButtonEditor(tce);
      // The inner editor also listens to the button, so a click reaches
      // IconsEditor.actionPerformed.
      ce.getButton().addActionListener(tce);
      return ce;
    }
    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext context) {     
      return true;
    }
    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
      if (provider instanceof SettableType.SettableTypeOwner) {
      }
      return new FieldStringData(sandbox, "");
    }

    @Override
    public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
    }
  }

  /**
   * Label that shows a type's open and overdue icons side by side, plus the closed icon unless the
   * type is simple. issueType stays null when the provider does not resolve to an IssueType.
   */
  public static class IconsRenderer extends JLabel implements GridCellRenderer {
    public IssueType  issueType = null;
    public IconsRenderer() {
      setOpaque(true);
      setDoubleBuffered(false);
    }
    public IconsRenderer(FieldDataProvider fdp) {
      this();
      if (fdp instanceof SettableType.SettableTypeOwner) {
        SettableType settableType = ((SettableType.SettableTypeOwner)fdp).getType(Util.getSandbox());
        if (settableType instanceof IssueType) {
          issueType = (IssueType)settableType;
        }
      }
    }
    
    @Override
    public Dimension getPreferredSize() {
      // Widens the label's own preferred size to fit the icons. Each icon adds its width plus 4
      // after a 4-pixel start, and the height becomes the tallest icon or the label height, plus
      // 4. Example: three 16x16 icons on a 12-pixel label give 4+20+20+20 = 64 by 16+4 = 20.
      Dimension d = super.getPreferredSize();
      ImageIcon open = issueType.getOpenIcon();
      ImageIcon overdue = issueType.getOverdueIcon();
      ImageIcon close = issueType.getClosedIcon();
      if(open != null && overdue != null && close != null){   
      double h = d.getHeight(), w = 4; 
      w = w + open.getIconWidth() + 4;
      if (open.getIconHeight() > h)
        h = open.getIconHeight();
      w = w + overdue.getIconWidth() + 4;
      if (overdue.getIconHeight() > h)
        h = overdue.getIconHeight();
      if (!issueType.getSimpleTopic()) {
        w = w + close.getIconWidth() + 4;
        if (close.getIconHeight() > h)
          h = close.getIconHeight();
      }
      d.setSize(w, h + 4);
      }
      return d;
    }
    
   
    @Override
    public void paint(Graphics g) {
      super.paint(g);
      
      ImageIcon open = issueType.getOpenIcon();
      ImageIcon overdue = issueType.getOverdueIcon();
      ImageIcon close = issueType.getClosedIcon();

      // The clip area is filled white before the icons are drawn, covering what super.paint drew
      // there.
      if(open != null && overdue != null && close != null){   
        Rectangle rect = null;
        if (g != null)
          rect = g.getClipBounds();
        g.setColor(Color.white);
        Graphics2D g2d = (Graphics2D)g;
        g.fillRect(rect.x, rect.y, rect.width, rect.height);

        // Icons start at x 4 and y 1, and each following icon moves right by the previous width
        // plus 4, the same spacing getPreferredSize reserves.
        int startx = 4, starty = 1;
        // draw icons
        int w = open.getIconWidth();
        g2d.drawImage(open.getImage(), startx, starty,null);  
        startx = startx + w + 4; // add an extra pixel to keep spaces
        w = overdue.getIconWidth();
        g2d.drawImage(overdue.getImage(), startx, starty, null);
        if (!issueType.getSimpleTopic()) {
          startx = startx + w + 4;
          g2d.drawImage(close.getImage(), startx, starty,null);
        }
      }
    }
    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object value) {
      GridCellComponent.applyStyle(info, this);
      int alignment = info.getAlignment();
      // An alignment of -1 falls back to left alignment.
      if(alignment == -1){
        alignment = JLabel.LEFT;
      }
      setHorizontalAlignment(alignment);
      return this;
    }
    
  }
  /**
   * Editor that shows an IconsRenderer and changes icons only through the cell button; getValue3
   * always returns null and setValue3 ignores its argument.
   */
  public static class IconsEditor extends AbstractGridCellEditor  implements ActionListener {
    public IconsRenderer renderer;
    public IconsEditor(FieldDataProvider fdp) {
      renderer = new IconsRenderer(fdp);
    }       
    @Override
    public Component prepareEditor(GridCellEditorInfo info, Object value) {
      GridCellComponent.applyStyle(info, renderer);
      int alignment = info.getAlignment();
      if(alignment == -1){
        alignment = JLabel.LEFT;
      }
      renderer.setHorizontalAlignment(alignment);
      return renderer;
    }
    
    @Override
    public Object getValue3() { return null; }
    @Override
    public void focusEditor(EventObject event, Component component, GridCellEditorInfo info) { }
    @Override
    public void setValue3(Object value) { }
    @Override
    public boolean canEditCell(GridCellEditorInfo info, int row, int column) {
      return true;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
      // The dialog opens only when the renderer resolved an IssueType, but editing is marked as
      // started either way.
      if(renderer.issueType != null){
        IssueIconDialog iconDlg = new IssueIconDialog(renderer.issueType);
        iconDlg.show();
      }
      fireEditingStarted();     
    }
  }
}
