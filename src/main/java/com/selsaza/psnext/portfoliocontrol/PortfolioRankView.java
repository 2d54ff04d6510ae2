package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.RankingControl;

import java.awt.BorderLayout;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The portfolio ranking view: the ranking of the projects of the selected portfolio folder
 * (the manager ranking, or the user's own), shown in a {@link RankingControl}.
 */
public class PortfolioRankView extends JPanel {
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

        public ExtJSplitPane.SplitterMetrics getSplitterMetrics() {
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
    private final Selections selections;
    private Options options;
    private RankingControl control;
    private final JLabel emptyLabel = new JLabel(resourceBundle.getString("No_Ranking"), SwingConstants.CENTER);

    public PortfolioRankView(Sandbox sandbox) {
        this(sandbox, new Selections());
    }

    public PortfolioRankView(Sandbox sandbox, Selections selections) {
        super(new BorderLayout());
        this.sandbox = sandbox;
        this.selections = selections;
        refresh();
    }

    public Sandbox getSandbox() {
        return sandbox;
    }

    public Selections getSelections() {
        return selections;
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
        if (sandbox != null && selections.folderId >= 0 && sandbox.getRankingData() != null) {
            SandboxRankingData data = sandbox.getRankingData();
            data.ensureRankingMap();
            blob = data.getRankingMap().getBlob(selections.folderId, selections.managerRanking);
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
}
