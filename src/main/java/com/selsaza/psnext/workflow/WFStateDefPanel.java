/*
 * Lays out a state tree beside a card panel and keeps the two in step while a workflow item is
 * edited. The constructor builds twelve WFPanel cards that share one tree panel and registers each
 * under a name in both the card layout and cardMap. It starts on the setup properties card. Before
 * moving to another card or tree node, the active panel is saved; a false result keeps the current
 * card or node. Otherwise the node is passed to the active card and to the actions card.
 * ValidationDocument keeps state names unique by checking the text each edit would produce against
 * the item's nodes.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class WFStateDefPanel extends JPanel implements ActionListener {
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("workflow.WFStateDefPanel");

  private Component owner;
  private Sandbox sandbox;
  public WorkFlowItem workFlowItem;
  public WorkFlowNode node;
  public WFStateTreePanel treePanel;
  private boolean readOnly;
  private int mode;

  private ExtGridBagLayout layout = new ExtGridBagLayout();

  private WFSetupPropsPanel setupPropsPanel;
  private WFSetupPermissionsPanel setupPermissionsPanel;
  private WFSetupResponsiblesPanel setupResponsiblesPanel;
  private WFSetupFormsPanel setupFormsPanel;
  private WFSetupCmdsPanel setupCmdsPanel;
  private WFStatePropsPanel statePropsPanel;
  private WFStatePermissionsPanel statePermissionsPanel;
  private WFStateResponsiblesPanel stateResponsiblesPanel;
  private WFStateFormsPanel stateFormsPanel;
  private WFStateFigAttrPanel stateFigAttrPanel;
  private WFActionsPanel actionsPanel;
  private WFActionPanel actionPanel;

  private CardLayout cardLayout = new CardLayout();
  public JPanel cardPanel = new JPanel();
  public List itemList = new ArrayList();
  public String currentCard = "";            // name of currently active card
  public HashMap cardMap = new HashMap();    // name-Card hashmap
  public WFPanel activePanel = null;          // currently active panel

  public WFStateDefPanel(Component owner, Sandbox inSandbox, WorkFlowItem item, boolean readOnly) {
    this.owner = owner;
    sandbox = inSandbox;
    workFlowItem = item;
    this.readOnly = readOnly;
    // The owner must be a WorkFlowDialog, because its entity type becomes the mode given to every
    // card.
    this.mode = ((WorkFlowDialog)owner).getEntityType();

    // The tree panel is created first because every card constructor below takes it.
    treePanel = new WFStateTreePanel(inSandbox, this, readOnly);
    // instantiate all the panels
    setupPropsPanel = new WFSetupPropsPanel(owner, treePanel, inSandbox, item, mode, readOnly);
    setupPermissionsPanel = new WFSetupPermissionsPanel(owner, treePanel, inSandbox, item, mode, readOnly);
    setupResponsiblesPanel = new WFSetupResponsiblesPanel(owner, treePanel, inSandbox, item, mode, readOnly);
    setupFormsPanel = new WFSetupFormsPanel(owner, treePanel, inSandbox, item, mode, readOnly);
    setupCmdsPanel = new WFSetupCmdsPanel(owner, treePanel, inSandbox, item, mode, readOnly);
    statePropsPanel = new WFStatePropsPanel(owner, treePanel, inSandbox, item, mode, readOnly);
    statePermissionsPanel = new WFStatePermissionsPanel(owner, treePanel, inSandbox, item, mode, readOnly);
    stateResponsiblesPanel = new WFStateResponsiblesPanel(owner, treePanel, inSandbox, item, mode, readOnly);
    stateFormsPanel = new WFStateFormsPanel(owner, treePanel, inSandbox, null, mode, readOnly);
    stateFigAttrPanel = new WFStateFigAttrPanel(owner, treePanel, inSandbox, null, mode, readOnly);
    actionsPanel = new WFActionsPanel(owner, inSandbox, item, treePanel, readOnly, mode);
    // The action card starts on the item's default action; updateActionPanel later swaps in other
    // actions.
    actionPanel = new WFActionPanel(owner, inSandbox, item.getDefaultAction(), mode, treePanel, readOnly);

    // buildCards sets activePanel, which commitActive dereferences, so it must run before any node
    // or card selection.
    buildCards();

    refreshActions();     // rebuild action nodes in treeview

    // display the trees
    treePanel.selectStateProperties();

    // show the contents
    validate();
    repaint();
  }

  /**
   * Build the cards in the cardpanel
   */
  private void buildCards() {
    setLayout(layout);
    cardPanel.setLayout(cardLayout);
    // Each card is added to the layout and to cardMap under the same name: showCard uses the
    // layout to display the card and the map to find the WFPanel to notify.
    cardPanel.add(setupPropsPanel, "SETUP_PROPERTIES");
    cardMap.put("SETUP_PROPERTIES", setupPropsPanel);
    cardPanel.add(setupPermissionsPanel, "SETUP_PERMISSIONS");
    cardMap.put("SETUP_PERMISSIONS", setupPermissionsPanel);
    cardPanel.add(setupResponsiblesPanel, "SETUP_RESPONSIBLES");
    cardMap.put("SETUP_RESPONSIBLES", setupResponsiblesPanel);
    cardPanel.add(setupFormsPanel, "SETUP_FORMS");
    cardMap.put("SETUP_FORMS", setupFormsPanel);
    cardPanel.add(setupCmdsPanel, "SETUP_COMMANDS");
    cardMap.put("SETUP_COMMANDS", setupCmdsPanel);

    cardPanel.add(statePropsPanel, "STATE_PROPERTIES");
    cardMap.put("STATE_PROPERTIES", statePropsPanel);
    cardPanel.add(statePermissionsPanel, "STATE_PERMISSIONS");
    cardMap.put("STATE_PERMISSIONS", statePermissionsPanel);
    cardPanel.add(stateResponsiblesPanel, "STATE_RESPONSIBLES");
    cardMap.put("STATE_RESPONSIBLES", stateResponsiblesPanel);
    cardPanel.add(stateFormsPanel, "STATE_FORMS");
    cardMap.put("STATE_FORMS", stateFormsPanel);
    cardPanel.add(stateFigAttrPanel, "STATE_FIGATTR");
    cardMap.put("STATE_FIGATTR", stateFigAttrPanel);
    cardPanel.add(actionsPanel, "ACTIONS");
    cardMap.put("ACTIONS", actionsPanel);
    cardPanel.add(actionPanel, "ACTION");
    cardMap.put("ACTION", actionPanel);

    // set state selected panel
    activePanel = setupPropsPanel;
    // currentCard must name activePanel's card so that showCard can recognise a request for the
    // card already shown.
    currentCard = "SETUP_PROPERTIES";
    // The tree takes 0.15 of the extra width and the cards 0.85, and both stretch to the full
    // height.
    add(treePanel, new GridBagConstraints(0, 0, 1, 1, 0.15, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 6), 0, 0));
    add(cardPanel, new GridBagConstraints(1, 0, 1, 1, 0.85, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 4, 0, 0), 0, 0));
  }

  /**
   * Assign the network View to all the appropriate dialog panels
   */
  public void onNetworkViewChanged(WorkFlowNetworkView view) {
    // Only these three cards receive the network view.
    actionsPanel.setNetworkView(view);      // actions
    statePropsPanel.setNetworkView(view);     // props
    stateFigAttrPanel.setNetworkView(view);   // figattr
  }

  /**
   * Selects a tree node
   */
  public void selectNode(Node node) {
    int index = 1;
    // If the active card fails to save, the node stays unchanged and the network view's selection
    // moves back to the node still being edited.
    if (commitActive()) {
      this.node = (WorkFlowNode) node;
      treePanel.setState(this.node);
      activePanel.onNodeChanged(this.node);
      // The actions card follows the selected node even when hidden; when it is the active card,
      // the call above has already notified it.
      if (activePanel != actionsPanel)
        actionsPanel.onNodeChanged(this.node);
      refreshActions();       // rebuild action nodes in treeview
    } else if (owner instanceof WorkFlowDialog) {
      ((WorkFlowDialog) owner).drawPanel.networkView.selectNode(this.node, false);
    }
  }

  /**
   * Refreshes the selection in the tree panel.
   */
  public void refreshAll() {
    treePanel.selectFigAttrNode();
  }

  /**
   * Called when an action is selected in the treePanel
   */
  public void showAction(WorkFlowAction action) {
    treePanel.selectAction(action);
  }

  /**
   * Causes the action panel to update its contents from the action model
   */
  public void updateActionPanel(WorkFlowAction action) {
    actionPanel.setAction(action);
  }

  /**
   * Called when an action is removed by the ActionsPanel
   */
  public void removeAction(WorkFlowAction action) {
    treePanel.rebuildActionNodes(action);
  }

  /**
   * Selects a card from the cardpanel
   */
  public boolean showCard(String cardName) {
    boolean ok = true;

    // do not switch if there's no change
    if (!cardName.equalsIgnoreCase(currentCard)) {
      // do not switch if the active panel contents are invalid
      if ((activePanel != null) && (activePanel != null) && (activePanel.save() == false)) {
        // A failed save leaves currentCard and activePanel as they were, and the false result
        // tells the caller that no switch happened.
        ok = false;
      } else {
        // set new panel
        currentCard = cardName;
        // The check above ignores case but this lookup does not, so cardName must match a key from
        // buildCards exactly; with no match, activePanel becomes null and the visible card stays
        // as it was.
        activePanel = (WFPanel) cardMap.get(cardName);
        if (activePanel != null) {
          cardLayout.show(cardPanel, cardName);
          // The newly shown card gets the current node, which may have changed while another card
          // was active.
          activePanel.onNodeChanged(this.node);
        }
      }
    }
    return ok;
  }

  /**
   * Reloads the styles
   */
  public void refreshFigAttr() {
    if (activePanel == stateFigAttrPanel)
      stateFigAttrPanel.reloadStyle();
  }

  /**
   * Refreshes the state of the actions panel
   */
  public void refreshActions() {
    int ia = 0, id = 0;
    actionsPanel.refreshState();
  }

  /**
   * Commit the current contents of the active panel
   */
  public boolean commitActive() {
    // selectNode uses this save result to decide whether to move to the new node.
    return activePanel.save();
  }

  /**
   * Listens to all actions performed on this dialog subclass
   */
  @Override
  public void actionPerformed(ActionEvent evt) {

    // instanceof is false for a null activePanel, so events arriving with no active card are
    // dropped.
    if (activePanel instanceof WFPanel) {
      activePanel.actionPerformed(evt);
    }
  }

  /**
   * Document that rejects edits which would produce a duplicate state name.
   */
  public class ValidationDocument extends PlainDocument {
    private WFStateDefPanel panel = WFStateDefPanel.this;

    /**
     * Overrides of insert string.
     */
    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
      // The candidate text is the current content with str spliced in at offset. For content
      // "Rvw", offset 1 and str "e" it is "Revw"; both branches build prefix + str + suffix.
      String text = "";
      if (offset > 0) {
        text = getContent().getString(0, offset);
        text = text + str;
        text = text + getContent().getString(offset, getLength() - offset);
      } else {
        text = str + getContent().getString(offset, getLength() - offset);
      }
      // reject the insertion if another node already has this name
      if (panel.workFlowItem.findNodeByName(text, panel.node) != null) {
        Toolkit.getDefaultToolkit().beep();
        MessageDialog.showNotice(WFStateDefPanel.bundle, "State_names_must_be_unique_0",
          new Object[]{text});
        // Returning without calling super leaves the content unchanged and throws nothing, so the
        // caller sees the edit simply not take effect.
        return;
      }
      super.insertString(offset, str, attr);
    }

    /**
     * replace
     */
    @Override
    public void replace(int offset, int length, String replacement, AttributeSet attrs)
      throws BadLocationException {
      // The candidate keeps the text before offset and the text after offset + length, with the
      // replacement placed between. Replacing 3 characters at offset 0 of "OldName" with "New"
      // gives "NewName".
      String txt = getContent().getString(offset, length);
      String text = "";
      if (offset > 0) {
        text = getContent().getString(0, offset);
        text = text + replacement;
        text = text + getContent().getString(offset + length, getLength() - offset - length);
      } else {
        text = replacement + getContent().getString(offset + length, getLength() - offset - length);
      }
      if (panel.workFlowItem.findNodeByName(text, panel.node) != null) {
        Toolkit.getDefaultToolkit().beep();
        MessageDialog.showNotice(WFStateDefPanel.bundle, "State_names_must_be_unique_0",
          new Object[]{text});
        return;
      }
      // AbstractDocument carries out replace by calling remove and then insertString, so the
      // overrides in this class also check the intermediate text, with the old characters removed.
      super.replace(offset, length, replacement, attrs);
    }

    /**
     * Remove
     */
    @Override
    public void remove(int offset, int len) throws BadLocationException {
      // The candidate is the content with len characters cut at offset. Deleting the last "s" of
      // "Drafts" checks "Draft", so a deletion that would produce an existing state's name is also
      // refused.
      String txt = getContent().getString(offset, len);
      String text = getContent().getString(0, offset);
      text = text + getContent().getString(offset + len, getLength() - offset - len);
      if (panel.workFlowItem.findNodeByName(text, panel.node) != null) {
        Toolkit.getDefaultToolkit().beep();
        MessageDialog.showNotice(WFStateDefPanel.bundle, "State_names_must_be_unique_0",
          new Object[]{text});
        return;
      }
      super.remove(offset, len);
    }
  }
}
