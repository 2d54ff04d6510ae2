/*
 * Asks for a topic name and, on Create, builds a new ForumTreeNode in memory and stores it in
 * createdNode before closing. Cancel or closing the window leaves createdNode null. The three
 * buttons reach onCreate, onCancel and onHelp through small listener classes that hold the dialog.
 * Create is the default button, so Enter runs onCreate.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LimitedJTextField;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog for creating a new topic in the forum tree.
 */
public class ForumNewTopicDialog extends ExtJDialog {

  public static ResourceBundle resourceBundle = ExtResourceBundle
      .forBaseName("collaboration.ForumNewTopicDialog");

  /**
   * Creates ForumNewTopicDialog
   */
  public ForumNewTopicDialog() {
    // The title comes from the "New_Topic" bundle key.
    super(Client.getMainFrame(), resourceBundle, "New_Topic", true);
    setName("dlgCollabNewTopic");
    nameField = new LimitedJTextField(255);
    nameField.setName("tfCollabTopicName");
    ExtJLabel nameLabel = new ExtJLabel(false);
    nameLabel.setBundleText(resourceBundle, "Name_");

    ExtJButton createButton = new ExtJButton();
    createButton.setBundleText(resourceBundle, "Create");
    createButton.setName("bCreate");
    createButton.addActionListener(new CreateListener(this));
    ExtJButton cancelButton = new ExtJButton();
    cancelButton.setBundleText(resourceBundle, "Cancel");
    cancelButton.setName("bCancel");
    cancelButton.addActionListener(new CancelListener(this));
    ExtJButton helpButton = new ExtJButton();
    helpButton.setBundleText(resourceBundle, "Help");
    helpButton.setName("bHelp");
    helpButton.addActionListener(new HelpListener(this));

    // The label sits left of the stretching name field, and the buttons are right-aligned below,
    // inside a 12-pixel empty border.
    JPanel namePanel = new JPanel(new BorderLayout(6, 0));
    namePanel.add(nameLabel, BorderLayout.WEST);
    namePanel.add(nameField, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(createButton);
    buttons.add(cancelButton);
    buttons.add(helpButton);
    JPanel content = new JPanel(new BorderLayout(0, 12));
    content.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
    content.add(namePanel, BorderLayout.NORTH);
    content.add(buttons, BorderLayout.SOUTH);
    getContentPane().add(content);
    getRootPane().setDefaultButton(createButton);
  }

  public void show() {
    // Fixed 350x160 size, centered on the screen because there is no reference component.
    setSize(350, 160);
    setLocationRelativeTo( null);
    super.show();
  }

  /**
   * Validates the entered name and creates the topic node.
   */
  public void onCreate(ActionEvent actionevent) {
    String name = this.nameField.getText();
    // Only an empty name is rejected. A name of two spaces has length 2 and is accepted.
    if (name.length() == 0) {
      MessageDialog.showMessage(
          resourceBundle.getString("You_need_to_enter_a"),
          resourceBundle.getString("Invalid_Name"),
          JOptionPane.OK_OPTION);
      return;
    }

    // The node gets a fresh IssueObject, the current time, and the entered name. The current
    // person's id is used as both item id and author id, and the node does not allow children.
    this.createdNode = new ForumTreeNode();
    this.createdNode.nodeKind = 0;
    this.createdNode.issue = new IssueObject();

    Date creationDate = new Date();

    this.createdNode.setDate( creationDate);
    this.createdNode.setName( name);
    this.createdNode.setItemId( Client.getCurrentUser().getPersonID());
    this.createdNode.getIssue().setAuthorId( Client.getCurrentUser().getPersonID());
    this.createdNode.setChildrenAllowed(false);
    // createdNode is already set when the dialog closes.
    this.dispose();
  }

  /**
   * Closes the dialog without creating a topic.
   */
  public void onCancel(ActionEvent actionevent) {
    dispose();
  }

  /**
   * Opens the help page of this dialog.
   */
  public void onHelp(ActionEvent actionevent) {

    openHelp("dlgCollaborationNewTopic");
  }

  public LimitedJTextField nameField;
  /**
   * Null until onCreate succeeds.
   */
  public ForumTreeNode createdNode;

  /**
   * Each listener holds the owning dialog and forwards its event to the matching handler.
   */
  public static class CreateListener implements ActionListener {

    public ForumNewTopicDialog dialog;

    CreateListener(ForumNewTopicDialog owner) {
      dialog = owner;
    }

    public void actionPerformed(ActionEvent event) {
      dialog.onCreate(event);
    }
  }

  public static class CancelListener implements ActionListener {

    public ForumNewTopicDialog dialog;

    CancelListener(ForumNewTopicDialog owner) {
      dialog = owner;
    }

    public void actionPerformed(ActionEvent event) {
      dialog.onCancel(event);
    }
  }

  public static class HelpListener implements ActionListener {

    public ForumNewTopicDialog dialog;

    HelpListener(ForumNewTopicDialog owner) {
      dialog = owner;
    }

    public void actionPerformed(ActionEvent event) {
      dialog.onHelp(event);
    }
  }
}
