package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LimitedJTextField;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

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

  }

  public void show() {
    // A fixed size is set each time the dialog is shown, replacing any earlier resize.
    setSize(350, 160);
    // A null argument centers the dialog on the screen.
    setLocationRelativeTo( null);
    super.show();
  }

  /**
   * Validates the entered name and creates the topic node.
   */
  public void onCreate(ActionEvent actionevent) {
    // nameField must have been set before this runs; it is not created by this class.
    String name = this.nameField.getText();
    // Only an empty name is refused; a name of spaces is accepted.
    if (name.length() == 0) {
      MessageDialog.showMessage(
          resourceBundle.getString("You_need_to_enter_a"),
          resourceBundle.getString("Invalid_Name"),
          JOptionPane.OK_OPTION);
      return;
    }

    this.createdNode = new ForumTreeNode();
    // Node kind 0 marks the topic node; createdNode stays null if the user cancels.
    this.createdNode.nodeKind = 0;
    this.createdNode.issue = new IssueObject();

    Date creationDate = new Date();

    this.createdNode.setDate( creationDate);
    this.createdNode.setName( name);
    // The item id and the author are both the current person's id.
    this.createdNode.setItemId( Client.getCurrentUser().getPersonID());
    this.createdNode.getNodeData().setAuthorId( Client.getCurrentUser().getPersonID());
    // A topic node is created without child nodes allowed.
    this.createdNode.setChildrenAllowed(false);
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
   * Set only by onCreate; null after a cancel or an empty name.
   */
  public ForumTreeNode createdNode;
}
