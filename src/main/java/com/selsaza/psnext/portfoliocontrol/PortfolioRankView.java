package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.RankingControl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The portfolio ranking view: the ranking of the projects of the selected portfolio folder
 * (the manager ranking, or the user's own), shown in a {@link RankingControl}.
 */
public class PortfolioRankView extends JPanel implements MessageListener, PortUtilities.BestFocusableComponentProvider {
    public static final long serialVersionUID = 1L;

    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("portfoliocontrol.PortfolioRankView");

    /** What the ranking view shows: the folder and whether the manager ranking is shown. */
    public static class Selections implements Serializable {
        public static final long serialVersionUID = 1L;

        public long folderId = -1L;
        public boolean managerRanking;

        public Selections() {
        }
    }

    /** The stored layout of the ranking view: its splitter and its column widths. */
    public static class Options implements Serializable {
        public static final long serialVersionUID = 1L;

        private ExtJSplitPane.SplitterMetrics splitterMetrics;
        private int[] columnWidths;

        public Options() {
        }

        /** The splitter's metrics; until the divider is first moved, the split pane's own (-1). */
        public ExtJSplitPane.SplitterMetrics getSplitterMetrics() {
            if (splitterMetrics == null) {
                splitterMetrics = new ExtJSplitPane.SplitterMetrics(-1, 0);
            }
            return splitterMetrics;
        }

        public void setSplitterMetrics(ExtJSplitPane.SplitterMetrics metrics) {
            splitterMetrics = metrics;
        }

        public int[] getColumnWidths() {
            return columnWidths;
        }

        public void setColumnWidths(int[] widths) {
            columnWidths = widths;
        }
    }

    private final Sandbox sandbox;
    private final RankingDataMap rankingMap;
    private final Selections selections;
    private final long id;
    private Options options;
    private RankingControl control;
    private final JLabel emptyLabel = new JLabel(resourceBundle.getString("No_Ranking"), SwingConstants.CENTER);

    /**
     * The ranking view of a planner scope: it ranks with the planner's ranking map (loaded here) the
     * folder made current in the scope, and follows the folder view (157) and the ranking updates
     * (50, 51).
     */
    public PortfolioRankView(Sandbox sandbox, RankingDataMap rankingMap, Selections selections, long id) {
        super(new BorderLayout());
        this.sandbox = sandbox;
        this.rankingMap = rankingMap;
        this.selections = selections;
        this.id = id;
        rankingMap.loadRankingData();
        showFolder(sandbox.getPortfolioFolder(id).getInternalId(), selections.managerRanking);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        sandbox.getMessageBroker().addListener(this);
    }

    @Override
    public void removeNotify() {
        sandbox.getMessageBroker().removeListener(this);
        super.removeNotify();
    }

    @Override
    public void onMessage(Object source, int type) {
        if (type == 157) {
            showFolder(sandbox.getPortfolioFolder(id).getInternalId(), selections.managerRanking);
        } else if (type == 50 || type == 51) {
            // an edit of the shown ranking only redraws its bins; another ranking rebuilds the view
            RankingBlob blob = selections.folderId >= 0 ? rankingMap.getBlob(selections.folderId, selections.managerRanking) : null;
            if (control != null && blob != null && blob.getRanking() == control.getRanking()) {
                control.refresh();
            } else {
                refresh();
            }
        }
    }

    public Sandbox getSandbox() {
        return sandbox;
    }

    /** The stored layout of the view, kept in the user's portfolio control options. */
    public Options configureSplitter() {
        if (options == null) {
            if (sandbox != null && sandbox.getUserOptions() != null
                    && sandbox.getUserOptions().getPortfolioControlOptions() != null) {
                options = sandbox.getUserOptions().getPortfolioControlOptions().getRankOptions();
            } else {
                options = new Options();
            }
        }
        return options;
    }

    /** Shows the folder's ranking (or says there is none). */
    public void showFolder(long folderId, boolean managerRanking) {
        selections.folderId = folderId;
        selections.managerRanking = managerRanking;
        refresh();
    }

    /** Rebuilds the view from the ranking of the selected folder. */
    public void refresh() {
        removeAll();
        control = null;
        RankingBlob blob = null;
        if (selections.folderId >= 0) {
            blob = rankingMap.getBlob(selections.folderId, selections.managerRanking);
        }
        if (blob != null) {
            // a submitted or approved ranking is shown read-only
            boolean locked = blob.isSubmitted() || blob.isApproved();
            control = new RankingControl(sandbox, this, blob.getRanking(), 19, locked);
            add(control, BorderLayout.CENTER);
        } else {
            add(emptyLabel, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    public RankingControl getRankingControl() {
        return control;
    }

    /** The ranking grid takes the focus given to the view, so typed values reach its cells. */
    @Override
    public Component getFocusComponent() {
        return control != null ? RankingControl.getGrid(control).getGridTable() : this;
    }
}
